/*
 * Manages cached tracks stored as files in the "music" folder under the app's external files
 * directory. Their rows live in the AudioDatabase music table and in one cache table per album.
 * removeAudio deletes a single track through deleteTrack. removeAlbum walks its album table
 * calling deleteTrack for each row, then drops that table and the album's row. Uploads go to
 * UploaderService with task codes 5 and 6, and addAudioToLibrary makes a network call on its own
 * thread.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.perm.kate.api.Audio;

import java.io.File;

public class MusicCacheManager {
	
	Context context;
	public MusicCacheManager(Context context){
		this.context=context;
	}

	/**
	 * Deletes the file and the row only when hasAudio finds the pair. The ids are placed into the
	 * SQL as numbers.
	 */
	private void deleteTrack(Long id, Long owner_id){
		AudioDatabase dbHelper = new AudioDatabase(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		dbHelper.createTable(db);
		if (dbHelper.hasAudio(id, owner_id)){
			getCachedFile(id, owner_id).delete();
			db.execSQL("DELETE FROM music where id="+id+" and owner_id="+owner_id);
		}
		db.close();
	}

	public File getCachedFile(Long id, Long owner_id){
		File dir=new File(context.getExternalFilesDir(null), "music");
		// For example, owner_id 12 and id 345 give music/12_345.
		return new File(dir, owner_id+"_"+id);
		
	}
	
	public void clearCache() {
		try {
			File dir = new File(context.getExternalFilesDir(null), "music");
			if (dir.isDirectory()) {
				String[] children = dir.list();
				// Only files directly inside music are deleted, and the folder itself remains.
				for (int i = 0; i < children.length; i++) {
					new File(dir, children[i]).delete();
				}
			}
			
			// The whole AlbumsCache database is removed before the music table is dropped. Any
			// exception in this method is swallowed.
			context.deleteDatabase("AlbumsCache");
			AudioDatabase dbHelper = new AudioDatabase(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			dbHelper.createTable(db);
			db.execSQL("drop table if exists music");
			db.close();
			
		} catch (Exception ex2) {
		}
	}

	public void addAudioToLibrary(final Context context, final Audio audio) {
		// new Handler() binds to the calling thread's Looper, so this method must run on a thread
		// that has one, normally the main thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					String s = String.format(context.getString(R.string.audio_added), msg.getData().getString("name"));
					Toast.makeText(context, s,
							Toast.LENGTH_SHORT).show();

				} catch (Exception ex) {
					Utils.logError("Error adding audio " + ex.getMessage());
				}
			}
		};
		Thread thread = new Thread(new Runnable() {
			public void run() {

				com.perm.kate.api.a_2 api2 = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
				try {
					api2.a(Long.valueOf(audio.a), Long.valueOf(audio.b), (Long) null);
					Bundle bundle = new Bundle();
					bundle.putString("name", audio.c + " - " + audio.d);
					Message message = new Message();
					message.setData(bundle);
					// The toast is shown from the handler's thread rather than from this worker
					// thread.
					handler.sendMessage(message);
				}
				catch(Exception ex){
					// On failure the error is only logged, and no toast is shown.
					Utils.logError("Error "+ex.getMessage());
				}
			}
		}
	);
		thread.start();
	}
	
	public void uploadAlbum(com.quavoto.inhalerlite.LastfmApi.Album album){
		Intent i = new Intent(context, UploaderService.class);
		Bundle bb = new Bundle();
		bb.putInt("task", 6);
		// Task 6 carries the album as a Parcelable, while uploadAudio sends task 5 with an Audio.
		bb.putParcelable("album", album);
		i.putExtras(bb);
		context.startService(i);
	}
	
	public void uploadAudio(Audio audio){
		Intent i2 = new Intent(context, UploaderService.class);
		Bundle bb2 = new Bundle();
		bb2.putInt("task", 5);
		bb2.putParcelable("audio", audio);
		i2.putExtras(bb2);
		context.startService(i2);
	}
	
	public boolean removeAlbum(com.quavoto.inhalerlite.LastfmApi.Album album){
		boolean yes=true;
		try{
			AlbumCacheDbHelper dbHelper = new AlbumCacheDbHelper(context, album);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			dbHelper.initTables(db);			
			// Reads every row of the album's cache table and uses its audio_id and audio_owner_id
			// columns.
			Cursor cursor = db.query(dbHelper.getCacheTableName(), null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				int audio_id_index = cursor.getColumnIndex("audio_id");
				int owner_id_index = cursor.getColumnIndex("audio_owner_id");
				do {
					try{
						// A failure on one track is ignored so the remaining tracks are still
						// removed.
						deleteTrack(cursor.getLong(audio_id_index), cursor.getLong(owner_id_index));	
					}
					catch (Exception ex){
					}
				}
				while (cursor.moveToNext());
				cursor.close();
			}
			else{
				cursor.close();
			}
			db.execSQL("DROP TABLE "+dbHelper.getCacheTableName());
			// Single quotes are doubled for SQL, so O'Brien becomes O''Brien.
			db.execSQL("DELETE FROM albums where artist='"+album.artist.name.replace("'", "''")+"' and name='"+album.title.replace("'", "''")+"'");
			dbHelper.close();
		}
		catch (Exception ex){
			// Any failure returns false, but the deletions made before it are not undone.
			yes=false;
		}
		return yes;
	}

	public boolean removeAudio(Audio audio){
		boolean yes=true;
		try{
			deleteTrack(audio.a, audio.b);
			String s = String.format(context.getString(R.string.audio_removed_from_cache), audio.c+" - "+audio.d);
			Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
			// r is cleared only after the delete and the toast have succeeded.
			audio.r=false;
		}
		catch (Exception ex){
			yes=false;
		}
		return yes;
	}

	/**
	 * Gives the same path as getCachedFile for this audio's a and b.
	 */
	public File getAudioFile(Audio audio){
		return getCachedFile(audio.a, audio.b);
	}
}
