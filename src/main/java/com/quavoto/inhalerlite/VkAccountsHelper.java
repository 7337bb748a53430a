/*
 * Keeps stored accounts in one shared SQLite file, one row per account with its token, name, photo
 * and a set of counters, in a table whose name the caller supplies. onCreate builds that table,
 * and onUpgrade wipes the whole file on any rise in version. dropAllTables is static so that
 * AudioCacheHelper can clear its own per-user file the same way.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

class VkAccountsHelper extends SQLiteOpenHelper {
    public String tableName;
    Context context;

    public VkAccountsHelper(Context context, String table_name) {
        // One fixed file name serves every instance, so helpers with different table names share
        // this file and its version.
        super(context, "vkAccounts", null, 335);
        this.tableName = table_name;
        this.context = context;
    }

    public void createTables(SQLiteDatabase db) {
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets createTables build a second table name in an already created file,
        // where the framework will not call onCreate again.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +
                " (" +
                "token TEXT," +
                "first_name TEXT," +
                "last_name TEXT," +
                "photo TEXT, " +
                "friendsCount INTEGER," +
                "messagesCount INTEGER," +
                "photosCount INTEGER," +
                "videosCount INTEGER," +
                "notesCount INTEGER," +
                "giftsCount INTEGER," +
                "eventsCount INTEGER," +
                "groupsCount INTEGER," +
                "notificationsCount INTEGER" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops every table in the file and recreates only this helper's table, so stored
        // accounts are lost.
        if (newVersion <= oldVersion) {
            return;
        }
        dropAllTables(db);
        onCreate(db);
    }

    static void dropAllTables(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        // Lists only user tables, skipping SQLite's internal tables and the android_metadata table
        // that Android keeps for locale.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
        // All names are read and the cursor is closed before anything is dropped, so sqlite_master
        // is not changed while it is still being read.
        try {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        for (String name : names) {
            // Doubling embedded double quotes keeps the name a single quoted identifier; a table
            // named a"b is dropped as "a""b".
            db.execSQL("DROP TABLE IF EXISTS \"" + name.replace("\"", "\"\"") + "\"");
        }
    }
}
