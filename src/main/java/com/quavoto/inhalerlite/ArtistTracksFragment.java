/*
 * Shows a list of tracks in one of three modes: an artist's top tracks, the user's recent plays,
 * or an album's audios. The first two are fetched from LastfmClient on a background task, and
 * album audios are read from a local album cache database. Mode, artist name and album come from
 * the arguments, and saved state overrides them and restores loaded tracks or audios, so
 * onCreateView can show them without reloading. Tapping a row builds a play queue and opens
 * MainFragmentActivity. A long press opens a dialog of artist info, search, similar tracks (audio
 * list only) and enqueue actions.
 */
package com.quavoto.inhalerlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quavoto.inhalerlite.LastfmApi.Album;
import com.quavoto.inhalerlite.LastfmApi.Track;
import com.perm.kate.api.Audio;

import java.util.ArrayList;

public class ArtistTracksFragment extends Fragment{
	/**
	 * Values stored under the "mode" argument; onCreateView branches on them, and any other value
	 * leaves the list empty.
	 */
	static public int MODE_TOP_TRACKS = 1;
	static public int MODE_ALBUM = 2;
	static public int MODE_RECENT = 3;
	ProgressBar progressBar;
	com.perm.kate.api.a_2 api;
	/**
	 * Last.fm results for top-tracks and recent modes; null until LoadTracksTask assigns them or
	 * saved state restores them.
	 */
	ArrayList<Track> tracks;
	ListView listView;
	com.quavoto.inhalerlite.LastfmApi.LastfmClient lastfmApi;
	String artistName;
	int mode;
	TrackAdapter adapter;
	Album album;
	/**
	 * Album-mode list; null means loadAudiosFromDb still has to run for this instance.
	 */
	ArrayList<Audio> audios;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId, getActivity());
		lastfmApi = new com.quavoto.inhalerlite.LastfmApi.LastfmClient(AppConfig.appKey, getActivity(), null);
		Bundle args = getArguments();
		if (args!=null){
			artistName = args.getString("name");
			mode = args.getInt("mode");
			this.album = args.getParcelable("album");
		}
		// Saved state is read after the arguments, so restored values win, and restored lists let
		// onCreateView skip loading.
		if (savedInstanceState!=null){
			mode = savedInstanceState.getInt("mode");
			artistName = savedInstanceState.getString("artist_name");
			tracks = savedInstanceState.getParcelableArrayList("tracks");
			audios = savedInstanceState.getParcelableArrayList("audios");
			this.album = savedInstanceState.getParcelable("album");
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.artist_list_fragment, menu);
		// Only album mode shows the info item, because onOptionsItemSelected reads the album's
		// title and artist.
		menu.findItem(R.id.info).setVisible(mode==MODE_ALBUM);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.vk_friends_page, null);
		SwipeRefreshLayout refLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_container);
		// Pull-to-refresh is turned off; each list is loaded once per instance.
		refLayout.setEnabled(false);
        AwesomeActivity act = (AwesomeActivity) getActivity();
        act.getSupportActionBar().setTitle(artistName);
		progressBar = (ProgressBar)layout.findViewById(R.id.progressBar);
		listView = (ListView)layout.findViewById(R.id.lvContacts);
		setHasOptionsMenu(true);
    	((AwesomeActivity)getActivity()).setBusy(true);
    	// The list is padded by the action bar height with clipToPadding off, so the first row
    	// starts below the bar but rows can scroll under it; TabScrollHelper uses the same offset.
    	int top = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
    	Utils.dpToPx(22.0F);
    	listView.setPadding(0, top, 0, 0);
    	listView.setClipToPadding(false);
    	TabScrollHelper scroll = new TabScrollHelper(null, top);
    	scroll.addHeader(((AwesomeActivity)getActivity()).getContainer(), false, null);
    	scroll.attachListView(listView, null, true, top, 0);
		if (mode==MODE_TOP_TRACKS||mode==MODE_RECENT){
			if (mode==MODE_TOP_TRACKS){
				String title = getString(R.string.top_tracks_of);
				String res = String.format(title, artistName);
				act.getSupportActionBar().setTitle(res);
			}else if (mode==MODE_RECENT){
				act.getSupportActionBar().setTitle(getString(R.string.recently_played));
			}
			// A null list means no load has finished yet, so the task runs; otherwise the restored
			// tracks are shown directly.
			if (tracks==null){
				new LoadTracksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
			}else{
				showTracks();
			}
		}else if (mode==MODE_ALBUM){
			if (audios==null){
				loadAudiosFromDb();
			}else{
				showAudios();
			}
			// Album mode needs the album argument with its artist set, since the title is built
			// from both.
			act.getSupportActionBar().setTitle(album.artist.name  + " - " +  album.title);
		}
		return layout;
	}
	/**
	 * Runs on the calling thread and rebuilds the audio list from the album's cache table. Each
	 * row's audio_id and audio_owner_id pair is kept only if AudioDatabase still holds that audio,
	 * in cursor order. For example, three cached rows where one audio is gone give a list of two.
	 * Rows whose read or lookup throws are dropped, and the list is then shown.
	 */
	public void loadAudiosFromDb(){
		audios = new ArrayList<Audio>();
		AlbumCacheDbHelper hp = new AlbumCacheDbHelper(getActivity(), album);
		AudioDatabase base = new AudioDatabase(getActivity());
		SQLiteDatabase write = hp.getWritableDatabase();
		hp.initTables(write);
		base.createTable(base.getWritableDatabase());
		Cursor c = write.query(hp.getCacheTableName(), null, null, null, null, null, null);
		if (c.moveToFirst()){
			int idIndex = c.getColumnIndex("audio_id");
			int ownerIndex = c.getColumnIndex("audio_owner_id");
			do{
				try{
					long audioId = c.getLong(idIndex);				
					long ownerId = c.getLong(ownerIndex);
					if (base.hasAudio(audioId,ownerId)){
						Audio a = base.getAudio(audioId, ownerId);
						audios.add(a);
					}
				}catch(Exception ex){
					// In a do-while, continue jumps to the moveToNext condition, so the cursor
					// still advances past the bad row.
					continue;
				}
			}while(c.moveToNext());
			c.close();
		}else{
			c.close();
		}
		// Both helpers are closed before showAudios, which only needs the in-memory list.
		base.close();
		hp.close();
		showAudios();
	}
	/**
	 * Converts every track into an Audio in the same order, so the tapped list position is also
	 * the queue's start index. The cover is the extra-large album image, else the large one, else
	 * null. Does nothing if tracks is null.
	 */
	void playFrom(int position){
		if (tracks!=null){
			ArrayList<Audio> audios = new ArrayList<Audio>();
			for (int i =0;i<tracks.size();i++){
				Audio a = new Audio();
				Track t = tracks.get(i);
				String image = null;
				if (t.album!=null){
					if (t.album.imageExtraLarge!=null){
						image = t.album.imageExtraLarge;
					}else if (t.album.imageLarge != null){
						image = t.album.imageLarge;
					}
				}
				a.c = t.artist.name;
				a.d = t.title;
				a.m = true; 
				a.e = t.duration;
				a.k = image;
				audios.add(a);
			}
			Utils.playQueue(audios, position);
			Intent intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
			intent.putExtra("fragment", 27);
			startActivity(intent);
		}
	}
	/**
	 * Uses a local AudioAdapter, so the field adapter, which showTracks uses, is left unchanged. A
	 * tap queues the whole album list from the tapped row.
	 */
	public void showAudios(){
		if (audios!=null){
			final AudioAdapter adapter = new AudioAdapter(getActivity(), audios, false);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id){
					Utils.playQueue(audios, position);
					Intent intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
					intent.putExtra("fragment", 27);
					startActivity(intent);
				}
			});
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
				  
				@Override  
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int position, long arg3) {  
					// The dialog's which index follows the order of menuItems, 0 through 3.
					final Audio item = (Audio)adapter.getItem(position);      
					String[] menuItems = {getString(R.string.performer_info), getString(R.string.goToSearch), getString(R.string.similar_tracks), getString(R.string.add_to_queue)};
					AlertDialog.Builder dialogMenu = new AlertDialog.Builder(getActivity());
					 
					dialogMenu.setItems(menuItems, new DialogInterface.OnClickListener() {  
					     @Override  
					     public void onClick(DialogInterface dialog, int which) {  
					    	 if (item!=null){
					    		 switch(which){
					    		 case 0:
					    			 Intent intent = new Intent(getActivity(),MainFragmentActivity.class);
					    			 intent.putExtra("fragment", 33);
					    			 intent.putExtra("name", item.c);
					    			 getActivity().startActivity(intent);
					    			 break;
					    		 case 1:
					    			 Intent intent0 = new Intent(getActivity(),MainFragmentActivity.class);
					    			 intent0.putExtra("fragment", 10);
					    			 intent0.putExtra("query", item.c);
					    			 intent0.putExtra("tabCode", 3);
					    			 getActivity().startActivity(intent0);
					    			 break;
					    		 case 2:
					    			 Intent intent1;
							     	 // Phones open similar tracks in MainFragmentActivity, tablets
							     	 // in FloatingActivity.
							     	 if (!Utils.isTablet()){
							         	intent1 = new Intent(getActivity(), MainFragmentActivity.class);				     	 	
								     }else{
								     	intent1 = new Intent(getActivity(), FloatingActivity.class);
								     }
							     	intent1.putExtra("fragment", 39);	  
										intent1.putExtra("new", true);
										// The target joins the b and a fields with an underscore;
										// b=5 and a=7 give "5_7".
										intent1.putExtra("target", String.valueOf(item.b) + "_"+ String.valueOf(item.a));
									intent1.putExtra("title", item.c + " - " + item.d);
					    			getActivity().startActivity(intent1);
					    			break;
					    		 case 3:
					    			 Utils.enqueueAudio(item);
					    			 break;
					    		 }  
					    	 }    
					     }  
					
					   });  
					dialogMenu.setTitle(item.c + " - " + item.d);    
					
					dialogMenu.show();
				return true;  
				}  
			});  
		}
	}
	/**
	 * Stores the TrackAdapter in the field because the long-press listener reads tracks back from
	 * it.
	 */
	void showTracks(){
		if (tracks!=null){
			adapter = new TrackAdapter(getActivity(), tracks);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id){
					playFrom(position);
				}
			});
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
				  
				@Override  
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int position, long arg3) {  
					// Builds one Audio from the pressed track with the same image fallback as
					// playFrom, for the dialog's actions.
					Audio audio = new Audio();
					final Track item = adapter.getItem(position);      
					ArrayList<Audio> audios_ls = new ArrayList<Audio>();
					String image = null;
					if (item.album!=null){
						if (item.album.imageExtraLarge!=null){
							image = item.album.imageExtraLarge;
						}else if (item.album.imageLarge != null){
							image = item.album.imageLarge;
						}
					}
					audio.c = item.artist.name;
					audio.d = item.title;
					audio.m = true; 
					audio.e = item.duration;
					audio.k = image;
					audios_ls.add(audio);
					final Audio item_c = audio;
					// This menu has no similar-tracks entry, so index 2 here means enqueue.
					String[] menuItems = {getString(R.string.performer_info), getString(R.string.goToSearch), getString(R.string.add_to_queue)};
					AlertDialog.Builder dialogMenu = new AlertDialog.Builder(getActivity());
					 
					dialogMenu.setItems(menuItems, new DialogInterface.OnClickListener() {  
					     @Override  
					     public void onClick(DialogInterface dialog, int which) {  
					    	 if (item_c!=null){
					    		 switch(which){
					    		 case 0:
					    			 Intent intent = new Intent(getActivity(),MainFragmentActivity.class);
					    			 intent.putExtra("fragment", 33);
					    			 intent.putExtra("name", item_c.c);
					    			 getActivity().startActivity(intent);
					    			 break;
					    		 case 1:
					    			 Intent intent0 = new Intent(getActivity(),MainFragmentActivity.class);
					    			 intent0.putExtra("fragment", 10);
					    			 intent0.putExtra("query", item_c.c);
					    			 intent0.putExtra("tabCode", 3);
					    			 getActivity().startActivity(intent0);
					    			 break;
					    		 case 2:
					    			 Utils.enqueueAudio(item_c);
					    			 break;
					    		 }  
					    	 }   
					     }  
					     });
					dialogMenu.setTitle(item_c.c + " - " + item_c.d);    
					dialogMenu.show();
				return true;  
				}  
			});  
		}
	}
	/**
	 * onPreExecute hides the list, shows the progress bar and loads the fade animation.
	 * doInBackground then assigns up to 200 tracks straight to the fragment field. onPostExecute
	 * shows them only if no exception occurred; on failure the progress bar stays visible and the
	 * list stays hidden.
	 */
	class LoadTracksTask extends AsyncTask{
		boolean success = true;
		Animation fadeAnimation;
		@Override
		protected Object doInBackground(Object[] params) {
			try{
				if (mode==MODE_TOP_TRACKS){
					tracks = lastfmApi.getArtistTopTracks(artistName, null, 200);
				}else if (mode==MODE_RECENT){
					// Recent mode reads the label of AccountCache.lastfmUser, which LoginFragment
					// fills with the session name; a missing user throws and is caught below.
					tracks= lastfmApi.getRecentTracks(200, AccountCache.lastfmUser.getLabel(), 0);
				}
			}catch(Exception ex){
				success = false;
				Utils.logError("Can't get audios. " + ex.getMessage());
			}
			return null;
		}
		@Override
		protected void onPostExecute(Object res){
			applyResult((Void) res);
		}
		protected void applyResult(Void res){
			super.onPostExecute(res);
			// Errors while binding the loaded tracks are logged rather than thrown.
			try{
				if (success){
					showTracks();
					listView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					listView.startAnimation(fadeAnimation);
				}
			}catch(Exception ex){
				Utils.logError("Can't set audios. " + ex.getMessage());
			}
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.info:
			Intent intent;
			// Tablets show album info in FloatingActivity, phones in MainFragmentActivity.
			if (Utils.isTablet()){
				intent = new Intent(getActivity(), FloatingActivity.class);
			}else{
				intent = new Intent(getActivity(), MainFragmentActivity.class);
			}
			intent.putExtra("fragment", 36);
			intent.putExtra("albumName", album.title);
			intent.putExtra("artistName", album.artist.name);
			getActivity().startActivity(intent);
			break;
		default:
			break;
		}
		// Every item, including unknown ones, is reported as handled.
		return true;
	}
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putString("artist_name", artistName);
		outState.putParcelableArrayList("tracks", tracks);
		outState.putInt("mode", mode);
		outState.putParcelable("album", album);
		outState.putParcelableArrayList("audios", audios);
	}
}
