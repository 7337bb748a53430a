/*
 * Opens a SQLite database file kept per account and creates in it a two-column table of message
 * text and read flag, named by the caller. Helpers built for the same user id but with different
 * table names open the same file.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ConversationsDbHelper extends SQLiteOpenHelper {

	public String tableName;
    
	Context context;
	
	public ConversationsDbHelper(Context context, String tableName) 
	{
		 // The file name ends with AccountCache.userId as read at construction, so each account
		 // gets its own file. Raising 35 makes SQLiteOpenHelper call onUpgrade on files made at a
		 // lower version.
		 super(context, "conversations"+String.valueOf(AccountCache.userId), null, 35);
         this.context = context;
		 this.tableName = tableName;
	}
	
	/**
	 * Because onCreate uses IF NOT EXISTS, a repeat call adds this helper's table only when it is
	 * missing. SQLiteOpenHelper itself runs onCreate only once per file.
	 */
	public void ensureTable(SQLiteDatabase db)
	{
		onCreate(db);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (message TEXT, read INTEGER);");
	}
	 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		if(oldVersion < newVersion)
		{
			context.deleteDatabase("conversations"+String.valueOf(AccountCache.userId));
	        // Only this helper's table is dropped and rebuilt, so its stored messages are cleared
	        // on a version bump.
	        db.execSQL("DROP TABLE IF EXISTS "+tableName+";");
	        db.execSQL("CREATE TABLE "+tableName+" (message TEXT, read INTEGER);");
		}
	}
}
