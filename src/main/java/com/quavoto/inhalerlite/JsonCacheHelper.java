/*
 * Opens the "Products" SQLite database at version 1 and creates, on demand, a single json TEXT
 * column table named per instance; onCreate, onUpgrade and ensureTable all just create it if
 * missing.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class JsonCacheHelper extends SQLiteOpenHelper {
	

	public String tableName;

	public JsonCacheHelper(Context context, String tableName) {
		super(context, "Products", null, 1);
		this.tableName = tableName;
	}
	
	public void ensureTable(SQLiteDatabase db) {
		onCreate(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (json TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

}
