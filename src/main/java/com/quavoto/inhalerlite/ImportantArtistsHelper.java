/*
 * Keeps a table of artists for each account in the "ImportantArtists" SQLite database, with text
 * columns mbid, name and image, and answers whether an artist name is stored.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImportantArtistsHelper extends SQLiteOpenHelper {
	
	String tableName;
	
	public ImportantArtistsHelper(Context context, String accountName) {
		super(context, "ImportantArtists" , null, 1);
		tableName = accountName;
	}
	
	public void createTable(SQLiteDatabase database) {
		// onCreate runs only when the database file is first made, so another account's table
		// needs this explicit call.
		onCreate(database);
	}
	
	public boolean isImportantArtist(String name) {
		boolean isRecord = false;
		try {
			String getCount = "select 1 from " + quotedTableName() + " where name=?";
			Cursor cursor = getWritableDatabase().rawQuery(getCount, new String[] { name });
			// Any matching row gives true; a query error, such as a missing table, gives false.
			isRecord =  cursor.getCount()==0?false:true;
			cursor.close();
		} catch (Exception e) {
			isRecord = false;
		}
		return isRecord;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + quotedTableName() + " ("
				+ "mbid TEXT, "
				+ "name TEXT, "
				+ "image TEXT);");
	}

	private String quotedTableName() {
		// Doubles embedded quotes inside the surrounding quotes; for example, a"b becomes "a""b".
		return "\"" + tableName.replace("\"", "\"\"") + "\"";
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + quotedTableName());
			onCreate(db);
		}
	}
	
}
