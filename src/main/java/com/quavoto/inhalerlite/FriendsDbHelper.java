/*
 * Opens the shared "cfriends" SQLite database and keeps one friends table, named by the caller, in
 * it. When the schema version rises, onUpgrade drops every table whose name starts with "friends"
 * and recreates only this helper's table.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class FriendsDbHelper extends SQLiteOpenHelper{

	Context context;
	String tableName;

	public FriendsDbHelper(Context context, String tableName) {
		super(context, "cfriends", null, 5);
		this.tableName = tableName;
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(uid INTEGER,first_name TEXT,last_name TEXT,online INTEGER,online_mobile INTEGER,online_app INTEGER,photo_medium TEXT,photo_big TEXT,birthdate TEXT,photo_small TEXT,status TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		if (oldVersion < newVersion) {
			// Every account's table lives in this file, so each one is dropped.
			Cursor c = sqLiteDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'friends%'", null);
			// Names are gathered and the cursor closed before any DROP runs, so the schema isn't
			// changed while sqlite_master is still being read.
			ArrayList<String> tables = new ArrayList<String>();
			while (c.moveToNext())
				tables.add(c.getString(0));
			c.close();
			for (String table : tables)
				sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + table);
			onCreate(sqLiteDatabase);
		}
	}

	public void createTable(SQLiteDatabase db) {
		onCreate(db);
	}
}
