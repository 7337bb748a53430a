/*
 * Opens a SQLite database named AlbumsCache, version 1, with a shared albums table of artist, name
 * and image text columns, plus one table per album, named from its artist and title, holding
 * audio_id and audio_owner_id integers. The album given to the constructor or setAlbum decides
 * which per-album table onCreate and getCacheTableName use, so it must be set before either runs.
 * isAlbumCached looks up the shared table by title and artist name.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavoto.inhalerlite.LastfmApi.Album;

public class AlbumCacheDbHelper extends SQLiteOpenHelper {

    Album album;

    public AlbumCacheDbHelper(Context context) {
        super(context, "AlbumsCache", null, 1);
    }

    public AlbumCacheDbHelper(Context context, Album album) {
        super(context, "AlbumsCache", null, 1);
        this.album = album;
    }

    /**
     * Keeps only the ASCII letters and spaces of artist name plus title, drops the spaces,
     * lowercases the rest and prefixes alb; AC/DC with Back in Black gives albacdcbackinblack. Any
     * other character disappears, so names that differ only in such characters share one table,
     * and a null album throws.
     */
    public String getCacheTableName() {
        String result="alb"+(album.artist.name+album.title).replaceAll("[^a-zA-Z ]","").replace(" ","").replace(".","").replace("-","").toLowerCase();
        Utils.logError(result);
        return result;

    }

    public void createAlbumsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "albums" + " ("
                + "artist" + " TEXT, "
                + "name" + " TEXT, "
                + "image" + " TEXT);");
    }

    public void setAlbum(Album album) {
        this.album=album;
    }

    public void initTables(SQLiteDatabase sqLiteDatabase) {
        onCreate(sqLiteDatabase);
        createAlbumsTable(sqLiteDatabase);
    }

    /**
     * Any failure, including opening the database, is reported as not cached.
     */
    public boolean isAlbumCached(Album album) {
        boolean exists=false;
        try {
            String query = "select 1 from " + "albums" + " where " + "name" + "='" + album.title.replace("'", "''") + "'" + " and "+"artist"+"='"+album.artist.name.replace("'","''")+"'";
            //single quotes are doubled so a value containing one doesn't end the SQL literal early
            SQLiteDatabase db=this.getWritableDatabase();
            Cursor cur=db.rawQuery(query,null);
            if(cur.getCount()>0)
                exists=true;
            cur.close();
        } catch (Exception e) {
            exists=false;
        }
        return exists;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        if(album!=null) {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + getCacheTableName() + " ("
                    + "audio_id" + " INTEGER, "
                    + "audio_owner_id" + " INTEGER);");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
        if (i2 > i) {//new version number is bigger than stored version number
            // onCreate then recreates only the current album's table, not albums, which is created
            // by createAlbumsTable.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "albums");
            onCreate(sqLiteDatabase);
        }
    }
}
