/*
 * Opens the SQLite database "VkNewsFeed" at schema version 4 and creates one table whose name the
 * caller supplies. On a version increase, that table is dropped and recreated, discarding its
 * rows.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class NewsFeedDbHelper extends SQLiteOpenHelper {

    String tableName;

    public NewsFeedDbHelper(Context context, String tableName) {
        // parent constructor
        super(context, "VkNewsFeed", null, 4);
        // Set the table name
        this.tableName = tableName;
    }

    /**
     * Lets a caller create this helper's table in a database opened elsewhere, such as a second
     * table in the same file.
     */
    public void createTable(SQLiteDatabase p_db) {
        this.onCreate(p_db);
    }


    /**
     * IF NOT EXISTS lets this run again on a database that already holds the table without
     * failing.
     */
    @Override
    public void onCreate(SQLiteDatabase p_db) {
        // Create the table
        p_db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+"(unparsed TEXT, first_name TEXT, last_name TEXT, photo TEXT, online INTEGER," +
                " copy_owner_name TEXT, group_name TEXT, copy_date INTEGER, copy_photo TEXT, signer_name TEXT);");
    }
    @Override
    public void onUpgrade(
            SQLiteDatabase p_db, int oldVersion, int newVersion) {
        // Only this helper's tableName is dropped; tables created under other names stay in the
        // file.
        if( newVersion > oldVersion ) {
            p_db.execSQL("DROP TABLE IF EXISTS "+tableName);
            this.onCreate(p_db);
        }
    }
}
