package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class UsersDbHelper extends SQLiteOpenHelper {
    public UsersDbHelper(Context context) {
        // Raising this number runs onUpgrade on the next open.
        super(context, "vkUsers", null, 334);
    }

    public void createTables(SQLiteDatabase db) {
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS users (uid INTEGER, first_name TEXT, last_name TEXT, photo TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate: the accounts database file is deleted and the users table is
        // dropped and recreated empty.
        Lounge.appContext.deleteDatabase("vkAccounts");
        db.execSQL("DROP TABLE IF EXISTS users;");
        onCreate(db);
    }
}
