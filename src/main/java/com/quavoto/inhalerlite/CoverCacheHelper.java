/*
 * Opens an SQLite database named Covers at schema version 3, holding one table, arts, with an
 * artist, a title and four cover text columns.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class CoverCacheHelper extends SQLiteOpenHelper {

        public CoverCacheHelper(Context context) {
                super(context, "Covers", null, DB_VERSION);
        }

     
        @Override
        public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS arts (artist TEXT, title TEXT, cover_best TEXT, cover_medium TEXT, cover_low TEXT, cover_small TEXT);");
        }
       
        /**
         * Lets callers rerun the CREATE TABLE IF NOT EXISTS on a database that is already open.
         */
        public void createTables(SQLiteDatabase db) {
            onCreate(db);
        }
        @Override  
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
            // Any version increase drops arts with all its rows and recreates it empty.
            if (newVersion > oldVersion) {  
                    db.execSQL(
                            "DROP TABLE IF EXISTS arts");
                      onCreate(db);  
           }  
        }  

        private static final int DB_VERSION = 3;
}
