/*
 * Opens the vk_groups SQLite database at version 2 and creates a group table whose name each
 * helper instance is given, with columns for id, name, type, photo, start date, member count and
 * admin flag.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class GroupDatabaseHelper extends SQLiteOpenHelper {
   
	String tableName;
public GroupDatabaseHelper(Context context, String tableName) {
		super(context, "vk_groups", null, 2);
		this.tableName=tableName;
	}
/**
 * onCreate runs only when the database file is first created, so a table for another name in an
 * existing file is made by calling this.
 */
public void createTable(SQLiteDatabase db){
	onCreate(db);
}
@Override
public void onCreate(SQLiteDatabase db) {    
   db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+"(gid INTEGER,name TEXT,type TEXT,photo TEXT,start_date INTEGER, members_count INTEGER,is_admin INTEGER)");  
  
}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // An upgrade only creates the table if it is missing; existing tables and rows are kept.
    db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+"(gid INTEGER,name TEXT,type TEXT,photo TEXT,start_date INTEGER,members_count INTEGER,is_admin INTEGER)");  
}
}
