/*
 * Opens a per-user SQLite file, named from a fixed prefix plus AccountCache.userId, and works on
 * one table that the caller chooses. The helper creates no schema of its own because onCreate is
 * empty. Callers check tableExists and delete rows by id, and deleteRow drops the table once its
 * last row is gone.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class AudioCacheHelper extends SQLiteOpenHelper {
    public String tableName;
    Context context;

    public AudioCacheHelper(Context context, String table_name) {
        // Schema version passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade
        // on the next open, which drops every table in this file.
        super(context, "uns" + String.valueOf(AccountCache.userId), null, 8);
        this.context = context;
        this.tableName = table_name;
    }

    // Deletes one row and drops the table once it is empty; returns the remaining row count
    public int deleteRow(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is compared as a quoted text value; an id with no row deletes nothing, and the
        // count below is still returned.
        db.execSQL("delete from " + tableName + " where id='" + id + "'");
        // Counts the remaining rows by selecting all of them; with 3 rows and one deleted, cnt is
        // 2 and the table stays.
        Cursor cursor = db.rawQuery("select * from " + tableName, null);
        int cnt = cursor.getCount();
        cursor.close();
        if (cnt == 0) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
        db.close();
        return cnt;
    }

    public void createTables(SQLiteDatabase db) {
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops every table of the per-user file; nothing is migrated.
        if (oldVersion < newVersion) {
            VkAccountsHelper.dropAllTables(db);
        }
    }

    public boolean tableExists() {
        boolean exists = false;
        try {
            SQLiteDatabase dB = this.getWritableDatabase();
            // Looks the table name up in sqlite_master; any row in the result means the table is
            // present in this file.
            Cursor cursor = dB.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
            dB.close();
        } catch (Exception ex) {
            // exists stays false on any exception, which is only logged, so a failed lookup reads
            // as a missing table.
            Utils.logError("Error: " + ex.getMessage());
        }
        return exists;
    }
}
