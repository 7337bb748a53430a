/*
 * Keeps one Last.fm account per app user in the "accounts" table of the "LastFmAccounts" database,
 * keyed by the vk_user text "user" plus the numeric id. The constructor opens the database and
 * makes sure the table exists. saveAccount replaces any stored row for that user, loadAccount maps
 * the row back into a UserCollection with its User, hasAccount tests for a row and deleteAccount
 * removes it. Any schema version increase recreates the table through onUpgrade.
 */
package com.quavoto.inhalerlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavoto.inhalerlite.LastfmApi.User;
import com.quavoto.inhalerlite.LastfmApi.UserCollection;

public class LastFmAccountsDatabase extends SQLiteOpenHelper {

    private String userTable;

    /**
     * Opening the writable database here runs onCreate or onUpgrade for version 338 as needed;
     * ensureTable then repeats onCreate, which does nothing once the table exists. userTable is
     * set only for a non-null id.
     */
    public LastFmAccountsDatabase(Context context, Long userId) {
        super(context, "LastFmAccounts", null, 338);
        if (userId != null) {
            userTable = tableNameFor(userId);
        }
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db);
    }

    /**
     * For id 42 this gives "user42", the value stored in the vk_user column.
     */
    public static String tableNameFor(long userId) {
        return "user" + String.valueOf(userId);
    }

    public void ensureTable(SQLiteDatabase db) {
        onCreate(db);
    }

    /**
     * Deleting any existing row before the insert keeps at most one row per user, since the table
     * itself has no key. The user's description is stored in the "image" column and loadAccount
     * reads it back into setDescription. Returns false only for a null account.
     */
    public boolean saveAccount(UserCollection account, long userId) {

        boolean result = false;

        if (account != null) {

            Utils.logError("lastfm acc is not null. saving");

            SQLiteDatabase db = getWritableDatabase();

            if (hasAccount(userId)) {
                db.execSQL("DELETE FROM " + ACCOUNTS_TABLE + " where vk_user='" + tableNameFor(userId) + "'");
            }

            ContentValues cv = new ContentValues();

            cv.put("vk_user", tableNameFor(userId));
            cv.put("name", account.getLabel());
            cv.put("sk", account.getCaption());
            cv.put("real_name", account.getUser().getRealName());
            cv.put("url", account.getUser().getUrl());
            cv.put("image", account.getUser().getDescription());
            cv.put("country", account.getUser().getCountry());
            cv.put("age", account.getUser().getAge());
            cv.put("gender", account.getUser().getGender());
            cv.put("subscriber", account.getUser().getSubscriberCount());
            cv.put("playcount", account.getUser().getPlayCount());
            cv.put("playlists", account.getUser().getPlaylistCount());
            cv.put("bootstrap", account.getUser().getBootstrap());
            cv.put("register_time", account.getUser().getRegisteredUnixtime());


            db.insert(ACCOUNTS_TABLE, null, cv);
            db.close();

            result = true;

        } else {
            Utils.logError("account last.fm is null. nothing to save");
        }

        return result;
    }

    /**
     * Returns true for any non-null id, whether or not a row existed; false only when the id is
     * null.
     */
    public boolean deleteAccount(Long userId) {

        boolean result = false;

        if (userId != null) {

            SQLiteDatabase db = getWritableDatabase();

            if (hasAccount(userId)) {
                db.execSQL("DELETE FROM " + ACCOUNTS_TABLE + " where vk_user='" + tableNameFor(userId) + "'");
            }

            result = true;
        }

        return result;
    }

    /**
     * True when at least one row carries this user's vk_user value.
     */
    public boolean hasAccount(long userId) {

        String query = "select * from " + ACCOUNTS_TABLE + " where vk_user='" + tableNameFor(userId) + "'";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        boolean result = cursor.getCount() > 0;

        cursor.close();

        return result;
    }

    /**
     * Returns null when no row matches. If a row exists, an account is returned even when a column
     * read throws, holding whatever was set before the exception. Only the first matching row is
     * read, and its "name" column fills both the account label and the user's name.
     */
    public UserCollection loadAccount(long userId) {

        String query = "select * from " + ACCOUNTS_TABLE + " where vk_user='" + tableNameFor(userId) + "'";

        Utils.logError(query);

        UserCollection account = null;

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        boolean found = cursor.getCount() > 0;

        if (found) {
            account = new UserCollection();

            if (cursor.moveToFirst()) {

                int nameColumn = cursor.getColumnIndex("name"),
                        skColumn = cursor.getColumnIndex("sk"),
                        realNameColumn = cursor.getColumnIndex("real_name"),
                        urlColumn = cursor.getColumnIndex("url"),
                        imageColumn = cursor.getColumnIndex("image"),
                        countryColumn = cursor.getColumnIndex("country"),
                        ageColumn = cursor.getColumnIndex("age"),
                        genderColumn = cursor.getColumnIndex("gender"),
                        subscriberColumn = cursor.getColumnIndex("subscriber"),
                        playCountColumn = cursor.getColumnIndex("playcount"),
                        playlistColumn = cursor.getColumnIndex("playlists"),
                        bootstrapColumn = cursor.getColumnIndex("bootstrap"),
                        registerTimeColumn = cursor.getColumnIndex("register_time");

                try {

                    account.setLabel(cursor.getString(nameColumn));
                    account.setCaption(cursor.getString(skColumn));
                    
                    User user = new User();

                    user.setRealName(cursor.getString(realNameColumn));
                    user.setName(cursor.getString(nameColumn));
                    user.setUrl(cursor.getString(urlColumn));
                    user.setDescription(cursor.getString(imageColumn));
                    user.setCountry(cursor.getString(countryColumn));
                    user.setAge(cursor.getInt(ageColumn));
                    user.setGender(cursor.getString(genderColumn));
                    user.setSubscriberCount(cursor.getInt(subscriberColumn));
                    user.setPlayCount(cursor.getInt(playCountColumn));
                    user.setPlaylistCount(cursor.getInt(playlistColumn));
                    user.setBootstrap(cursor.getInt(bootstrapColumn));
                    user.setRegisteredUnixtime(cursor.getLong(registerTimeColumn));
                    
                    account.setUser(user);

                } catch (Exception ignored) {}
            }

            cursor.close();
            db.close();
        } else {
            cursor.close();
        }
        
        return account;
    }

    static final String ACCOUNTS_TABLE = "accounts";

    /**
     * IF NOT EXISTS makes repeated calls from the constructor and ensureTable leave an existing
     * table and its rows untouched.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String query1 = "CREATE TABLE IF NOT EXISTS " + ACCOUNTS_TABLE + " (";

        query1 += "vk_user TEXT,";
        query1 += "name TEXT,";
        query1 += "sk TEXT,";
        query1 += "real_name TEXT,";
        query1 += "url TEXT,";
        query1 += "image TEXT,";
        query1 += "country TEXT,";
        query1 += "age INTEGER,";
        query1 += "gender TEXT,";
        query1 += "subscriber INTEGER,";
        query1 += "playcount INTEGER,";
        query1 += "playlists INTEGER,";
        query1 += "bootstrap INTEGER,";
        query1 += "register_time INTEGER";

        query1 += ");";
        
        db.execSQL(query1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops the accounts table, so stored accounts do not survive
        // an upgrade.
        if (newVersion > oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + ACCOUNTS_TABLE);
            onCreate(db);
        }
    }
}
