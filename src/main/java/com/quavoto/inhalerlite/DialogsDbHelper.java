/*
 * Keeps a single fixed-name SQLite database that holds a wide table of dialog rows, with the table
 * name given by the caller.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DialogsDbHelper extends SQLiteOpenHelper {

	String tableName;
	
	public DialogsDbHelper(Context context, String tableName) 
	{
		// The file name does not depend on the account. Raising 25 triggers onUpgrade on files
		// opened at a lower version.
		super(context, "vkDialogs", null, 25); 	
		this.tableName = tableName;
	}
	
	/**
	 * Because of IF NOT EXISTS, this adds a table other than the one created with the file, and
	 * does nothing if the table already exists.
	 */
	public void ensureTable(SQLiteDatabase db)
	{
		onCreate(db);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (mid INTEGER," +
				"first_name TEXT, last_name TEXT,photo TEXT, text TEXT," +
				"date INTEGER,isout INTEGER,readstate INTEGER, uid INTEGER, " +
				" online INTEGER, ischat INTEGER, chat_members_uids TEXT, " +
				"chat_members_photos TEXT, chat_id INTEGER, title TEXT, unread INTEGER);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// An upgrade throws away the cached rows: the table is dropped and then rebuilt from
		// onCreate's schema.
		if(newVersion > oldVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS "+tableName);
	        onCreate(db);
		}
	}
	
}
