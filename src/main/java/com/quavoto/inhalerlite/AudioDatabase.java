/*
 * Keeps a local SQLite database named Cache with one music table, where each row holds the columns
 * read into one Audio object plus a path. hasAudio answers whether a row with a given id and
 * owner_id exists. getAudio rebuilds an Audio from the first such row. Both run a raw query on
 * getWritableDatabase and turn any exception into false or null. createTable reruns the CREATE
 * statement on a database the caller already opened, so readers elsewhere can make sure the table
 * exists before querying it.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.perm.kate.api.Audio;

public class AudioDatabase extends SQLiteOpenHelper {
    public AudioDatabase (Context context) {
        super(context, "Cache", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // IF NOT EXISTS lets createTable run this on an existing table without failing. No column
        // is a key, so two rows may share id and owner_id; getAudio then reads only the first of
        // them.
        String sql = "CREATE TABLE IF NOT EXISTS music (id INTEGER, owner_id INTEGER, artist TEXT, title TEXT, duration INTEGER, url TEXT, lyrics_id INTEGER, album_id INTEGER, genre_id INTEGER, image_url TEXT, small_image_url TEXT, path TEXT);";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The constructor passes version 1, so this runs only after that number is raised; going
        // from 1 to 2, for example, drops every cached row and recreates the empty table.
        if (newVersion > oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS music");
            onCreate(db);
        }
    }

    public Audio getAudio(long id, long owner_id) {
        try {

            String where = "select * from music where id=" + id + " and owner_id=" + owner_id;
            SQLiteDatabase db = getWritableDatabase();
            Cursor mCursor = db.rawQuery(where, null);
            boolean exist = (mCursor.getCount() > 0);
            if (!exist) {
                mCursor.close();
                return null;
            }
            Audio audio = new Audio();
            // If a column read throws, the inner catch keeps the fields filled so far and the
            // object is still returned, with r not set to true if the failure came first.
            if (mCursor.moveToFirst()) {

                int columnId = mCursor.getColumnIndex("id");
                int columnOwnerId = mCursor.getColumnIndex("owner_id");
                int columnArtist = mCursor.getColumnIndex("artist");
                int columnTitle = mCursor.getColumnIndex("title");
                int columnDuration = mCursor.getColumnIndex("duration");
                int columnUrl = mCursor.getColumnIndex("url");
                int columnLyricsId = mCursor.getColumnIndex("lyrics_id");
                int columnAlbumId = mCursor.getColumnIndex("album_id");
                int columnGenreId = mCursor.getColumnIndex("genre_id");
                int columnImageUrl = mCursor.getColumnIndex("image_url");
                int columnSmallImageUrl = mCursor.getColumnIndex("small_image_url");
                int columnPath = mCursor.getColumnIndex("path");
                try {
                    audio.a = mCursor.getLong(columnId);
                    audio.b = mCursor.getLong(columnOwnerId);
                    audio.c = mCursor.getString(columnArtist);
                    audio.d = mCursor.getString(columnTitle);
                    audio.e = mCursor.getInt(columnDuration);
                    audio.f = mCursor.getString(columnUrl);
                    audio.g = mCursor.getLong(columnLyricsId);
                    audio.h = mCursor.getLong(columnAlbumId);
                    audio.i = mCursor.getInt(columnGenreId);
                    audio.k = mCursor.getString(columnImageUrl);
                    audio.l = mCursor.getString(columnSmallImageUrl);
                    audio.n = mCursor.getString(columnPath);
                    audio.r = true;
                } catch (Exception ex) {
                }
            }
            mCursor.close();
            return audio;
        } catch (Exception ex) {
            return null;
        }
    }

    public void createTable(SQLiteDatabase db) {
        onCreate(db);
    }

    public boolean hasAudio(long id, long owner_id) {
        try {
            String where = "select 1 from music where id=" + id + " and owner_id=" + owner_id;
            SQLiteDatabase db = getWritableDatabase();
            Cursor mCursor = db.rawQuery(where, null);
            boolean exist = (mCursor.getCount() > 0);
            mCursor.close();
            return exist;
        } catch (Exception ex) {
            return false;
        }
    }
}
