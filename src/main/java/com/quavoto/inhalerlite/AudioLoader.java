/*
 * Starts audio playback from one of three sources: the in-memory AccountCache.audioPlaylist, the
 * in-memory AccountCache.audios, or every row of the local music table. When a memory list is
 * empty, playAll and play launch an AsyncTask that fills it through the a_2 client and, on
 * success, call the same method again. That second call finds the list non-empty and plays it.
 * playFromDatabase reads the table on a plain thread through AudioDatabase. Each playing branch
 * hands a fresh list, with 0, to Utils.playQueue.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.perm.kate.api.Audio;
import com.perm.kate.api.AudioAlbum;
import com.perm.kate.api.a_2;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioLoader {

    private a_2 api;
    private Context context;
    /**
     * Set true in LoadAudiosTask.onPreExecute and false in its onLoaded; play checks it so that a
     * second call made while the list is still loading starts no second LoadAudiosTask.
     * FetchAudiosTask neither reads nor sets it.
     */
    boolean loading = false;

    public AudioLoader(Context context) {
        this.context = context;
        api = new a_2(AccountCache.token, AppConfig.appId);
    }

    public void playAll() {
        // The list is copied before shuffling so AccountCache.audioPlaylist keeps its own order;
        // when it is empty, FetchAudiosTask fills it and calls playAll back.
        if (AccountCache.audioPlaylist.size() > 0) {
            ArrayList<Audio> playlist = new ArrayList<Audio>();
            playlist.addAll(AccountCache.audioPlaylist);
            Collections.shuffle(playlist);
            Utils.playQueue(playlist, 0);
        } else {
            new FetchAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void play(boolean onlyFromDatabase) {
        if (AccountCache.audios.size() > 0) {
            ArrayList<Audio> playlist = new ArrayList<Audio>();
            playlist.addAll(AccountCache.audios);
            // True shuffles the copy and false keeps the cached order; the same value rides along
            // in LoadAudiosTask and comes back here through play(shuffle).
            if (onlyFromDatabase) {
                Collections.shuffle(playlist);
            }
            Utils.playQueue(playlist, 0);
        } else {
            // If a load is already running, this call does nothing and its onlyFromDatabase value
            // is dropped; playback starts when that task's onLoaded calls play.
            if (!loading)
                new LoadAudiosTask(onlyFromDatabase).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void playFromDatabase(final boolean shuffle) {
        // Runs on a plain Thread, so Utils.playQueue is called off the UI thread here, unlike the
        // calls reached through the tasks' onPostExecute.
        new Thread(new Runnable() {
            public void run() {
                ArrayList<Audio> cacheAudios = new ArrayList<Audio>();
                try {
                    AudioDatabase audioDatabase = new AudioDatabase(context.getApplicationContext());
                    SQLiteDatabase db = audioDatabase.getWritableDatabase();
                    audioDatabase.createTable(db);
                    Cursor mCursor = db.query("music", null, null, null, null, null, null);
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
                        do {
                            try {
                                Audio audio = new Audio();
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
                                cacheAudios.add(audio);
                            } catch (Exception ex) {
                            }
                        } while (mCursor.moveToNext());
                    }
                    mCursor.close();
                    audioDatabase.close();
                } catch (Exception ex) {
                }
                // An exception while reading keeps the rows gathered so far, and an empty list
                // plays nothing. Without shuffle the list is reversed, so rows read as A, B, C are
                // queued C, B, A.
                if (cacheAudios != null && cacheAudios.size() > 0) {
                    if (shuffle) {
                        Collections.shuffle(cacheAudios);
                    } else {
                        Collections.reverse(cacheAudios);
                    }
                    Utils.playQueue(cacheAudios, 0);
                }
            }
        }).start();

    }


    class FetchAudiosTask extends AsyncTask<Object, Void, Void> {

        boolean success = true;

        protected Void fetchInBackground(Object... uri) {
            try {
                AccountCache.audioPlaylist = api.a((String) null, (Long) null, true);
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't get audios. " + ex.getMessage());
            }
            return null;
        }


        protected void onFetched(Void result) {
            super.onPostExecute(result);
            try {

                if (success && AccountCache.audioPlaylist.size() > 0) {
                    // The check above guarantees playAll sees a non-empty playlist and plays it,
                    // so this cannot start another fetch.
                    playAll();
                }
            } catch (Exception ex) {
                Utils.logError("Can't set audios. " + ex.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Object... uri) {
            return fetchInBackground(uri);
        }

        @Override
        protected void onPostExecute(Void result) {
            onFetched(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    class LoadAudiosTask extends AsyncTask<Object, Void, Void> {

        /**
         * This field shadows AudioLoader.loading inside the task: here it is true unless
         * loadInBackground threw, and nothing sets it back to true.
         */
        boolean loading = true;
        boolean shuffle = false;

        public LoadAudiosTask(boolean onlyFromDatabase) {
            this.shuffle = onlyFromDatabase;
        }

        protected Void loadInBackground(Object... uri) {
            AudioDatabase audioDatabase = new AudioDatabase(context.getApplicationContext());
            try {
                JSONObject resp = api.d(AccountCache.userId);
                if (resp != null) {
                    JSONObject jsonAudios = resp.optJSONObject("audios");
                    if (jsonAudios != null) {
                        Audio audio;
                        // Clearing happens only once the response has an audios object, so a null
                        // response, or one without audios, leaves the earlier cache in place.
                        AccountCache.audios.clear();
                        JSONArray jsonArray = jsonAudios.getJSONArray("items");
                        int count = jsonArray.length();
                        for (int i = 0; i < count; i++) {
                            audio = Audio.a((JSONObject) jsonArray.get(i));
                            // Each item costs one hasAudio query; its result goes into r, the same
                            // field getAudio and playFromDatabase set to true for rows read from
                            // the table.
                            audio.r = audioDatabase.hasAudio(audio.a, audio.b);
                            AccountCache.audios.add(audio);
                        }
                        // the cache is filled, as My music's own load marks it
                        AccountCache.videosFlag = true;
                    }

                    JSONObject jsonAlbums = resp.optJSONObject("playlists");
                    if (jsonAlbums != null) {
                        JSONArray jsonArray = jsonAlbums.getJSONArray("items");
                        int count = jsonArray.length();
                        AccountCache.audioAlbums = AudioAlbum.a(jsonArray);
                        // Set only when a playlists object came back, just as videosFlag above
                        // needs an audios object.
                        AccountCache.audioFlag = true;
                    }
                }
            } catch (Exception ex) {
                loading = false;
                Utils.logError("Can't get audios. " + ex.getMessage());
            } finally {
                // Closed in finally so the helper opened for the hasAudio calls is released even
                // when parsing throws.
                audioDatabase.close();
            }
            return null;
        }


        protected void onLoaded(Void result) {
            super.onPostExecute(result);
            try {
                // Cleared whatever the outcome, so a later play call on a still-empty cache, after
                // a failure or an empty result, can start a new load.
                AudioLoader.this.loading = false;
                // Playing only when audios is non-empty means play takes its playing branch and
                // never starts another task, so an empty result ends the cycle instead of looping.
                if (loading && AccountCache.audios.size() > 0) {
                    play(shuffle);
                }
            } catch (Exception ex) {
                Utils.logError("Can't set audios. " + ex.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Object... uri) {
            return loadInBackground(uri);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the calling thread before executeOnExecutor returns, so the
            // flag is already set when play returns and a quick second play call sees it.
            AudioLoader.this.loading = true;
        }
    }
}
