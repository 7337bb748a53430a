/*
 * Shows a list of audio tracks in one of two modes, chosen by the "new" argument. In the default
 * mode it fills and displays the shared AccountCache.audioQueue, uses pull-to-refresh, and works
 * with a MusicTabsFragment parent for refresh state and the top bar. In custom mode ("new" true)
 * it loads a genre list into its own tracks field, shows a progress bar, and disables
 * pull-to-refresh. Both modes load through AudioLoadTask, which calls api.a(false, genre) off the
 * UI thread and swaps in a new AudioAdapter. Tapping a row starts playback from that row;
 * long-pressing opens a menu of track actions.
 */
package com.quavoto.inhalerlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.perm.kate.api.Audio;
import com.perm.kate.api.a_2;

import java.util.ArrayList;

public class AudioListFragment3 extends Fragment {
	TextView emptyView;
	ArrayList<Audio> tracks;
	a_2 api;
	AudioAdapter adapter;
	ProgressBar progressBar;
	ListView listView;
	SwipeRefreshLayout refreshLayout;
	/**
	 * Set from the "new" argument in onCreate; it selects between the shared queue and the genre
	 * list throughout the class.
	 */
	boolean isCustom=false;
	/**
	 * Left null in the default mode and passed as-is to api.a. In custom mode Bundle.getInt yields
	 * 0 if "genre" is absent.
	 */
	Integer genre=null;
	String title;
	boolean isPager=false;

	public static AudioListFragment3 newInstance(Bundle arguments) {
		AudioListFragment3 f = new AudioListFragment3();
		f.setArguments(arguments);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getArguments();
		if (b != null) {
			isCustom = b.getBoolean("new", false);
			if (isCustom) {
				isPager= b.getBoolean("new_pager", false);
				// Retaining the instance keeps tracks and adapter across configuration changes, so
				// onCreateView can reuse them instead of reloading. Pager children are not
				// retained.
				if (!isPager) setRetainInstance(true);
				genre = b.getInt("genre");
				title= b.getString("title");
			}
		}
		api = new a_2(AccountCache.token, AppConfig.appId, getActivity());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.vk_friends_page, null);

		listView = (ListView) v.findViewById(R.id.lvContacts);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		emptyView=(TextView) v.findViewById(R.id.textView);
		
		refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		refreshLayout.setEnabled(!isCustom);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				loadAudios();
			}
		});
		refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);
		
		if (!isCustom){
		refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Runs once on first layout to adopt a refresh already in progress in the
						// parent, then unregisters itself. This requires the parent to be a
						// MusicTabsFragment in the default mode.
						refreshLayout.setRefreshing(refreshLayout.isRefreshing() || ((MusicTabsFragment) getParentFragment()).refreshing);
						refreshLayout.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				});
		}


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
				// Header rows shift the list positions, so their count is subtracted to get the
				// adapter index. Playback is queued from the adapter's list, not from AccountCache
				// directly.
				Utils.playQueue(adapter.audios,position-listView.getHeaderViewsCount());
				intent.putExtra("fragment", 27);
				startActivity(intent);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Same header offset as the tap handler. Menu item indices 0 to 3 in the switch
				// below follow the order of this items array, not the order of the cases.
				final Audio a = adapter.getItem(position-listView.getHeaderViewsCount());
				String[] items = new String[] {
						getString(R.string.performer_info),
						getString(R.string.goToSearch),
						getString(R.string.similar_tracks),
						getString(R.string.add_to_queue) };

				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (a == null)
							return;
						switch (item) {
						case 3:
							Utils.enqueueAudio(a);
							break;
						case 0:
							Intent intent = new Intent(getActivity(),
									MainFragmentActivity.class);
							intent.putExtra("fragment", 33);
							intent.putExtra("name", a.c);
							getActivity().startActivity(intent);
							break;
						case 1:
							Intent intent2 = new Intent(getActivity(),
									MainFragmentActivity.class);
							intent2.putExtra("fragment", 10);
							intent2.putExtra("query", a.c);
							intent2.putExtra("tabCode", 3);
							getActivity().startActivity(intent2);
							break;
						case 2:
							Intent intent3;
							if (!Utils.isTablet())
								intent3 = new Intent(getActivity(),
										MainFragmentActivity.class);
							else intent3 = new Intent(getActivity(),
									FloatingActivity.class);
							intent3.putExtra("fragment", 39);
							intent3.putExtra("new", true);
							// The target string is formed from fields b and a of the track, joined
							// with an underscore.
							intent3.putExtra("target", a.b + "_"+ a.a);
							intent3.putExtra("title", a.c+" - "+a.d);
							getActivity().startActivity(intent3);
							break;
						}
					}
				});
				adb.setTitle(a.c + " - " + a.d);
				adb.show();
				return true;
			}
		});

		// Side padding is the multiplier times a third of the action bar height. For example, a
		// multiplier of 2 with a 168 px bar gives 2 × 56 = 112 px. The top padding leaves room for
		// both the action bar and the tab strip.
		int padding=getResources().getInteger(R.integer.side_card_padding_multiplier)*(getResources().getDimensionPixelSize(R.dimen.actionbar_size)/3);
		int paddingTop=getResources().getDimensionPixelSize(R.dimen.actionbar_size)+ getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
		
		if (!isCustom) {
			padding += Utils.dpToPx(8);
			paddingTop += Utils.dpToPx(8);

			listView.setDrawSelectorOnTop(true);
			((ViewGroup) v.findViewById(R.id.ptr_layout)).setBackgroundColor(0x00000000);
		}
		int progressOffset=Utils.dpToPx(22);
		// The spinner's end offset is placed 22 dp below the top padding, so it shows beneath the
		// bars. Tablets also scale it and start it 40 dp above that padding.
		if (!Utils.isTablet()) refreshLayout.setProgressViewOffset(false, 0, progressOffset + paddingTop);
		else refreshLayout.setProgressViewOffset(true, paddingTop-Utils.dpToPx(40), progressOffset + paddingTop);
    		
		listView.setPadding(padding, paddingTop, padding, 0);
		// With clipping off, rows scroll up under the padded bar area instead of being cut at the
		// padding edge.
		listView.setClipToPadding(false);
		
		if (!isCustom){
		if (adapter == null) {
			// Reuses an already loaded shared queue and only hits the network when it is empty.
			if (AccountCache.audioQueue.size() > 0) {
				adapter = new AudioAdapter(getActivity(),
						AccountCache.audioQueue, false);
				adapter.setShadowedBackground(true);
				updateEmptyView();
			} else
				loadAudios();
		}
		if (!isPager)((MusicTabsFragment) getParentFragment()).topBarController.attachListView(listView, refreshLayout, true, paddingTop, 2);
		}
		else{
			if (title!=null && !isPager)((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.top_tracks)+" "+title);
		else if (!isPager)((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.top_tracks));
    		
		// Non-null tracks here means a retained instance that already loaded, so no new request is
		// made.
		if (tracks!=null){
			if (adapter == null) {
				adapter = new AudioAdapter(getActivity(), tracks, false);
				updateEmptyView();
			}
		}
		else loadAudios();
		if (isPager)((GenreFragment) getParentFragment()).tabsController.attachListView(listView, refreshLayout, true, paddingTop, 0);
		}

		// The adapter may still be null while a load is running; AudioLoadTask sets it when the
		// load finishes.
		if (adapter != null)
			listView.setAdapter(adapter);
		updateEmptyView();
		
		setHasOptionsMenu(true);
		return v;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
           case R.id.upload:
               // Upload is handled only in the default mode, and requires the parent fragment to
               // be a MusicMainFragment.
               if (!isCustom)((MusicMainFragment) getParentFragment()).openGalleryPicker();
               break;
		}
	      return super.onOptionsItemSelected(item);
	}
	
	

	/**
	 * Shows the empty-list message when there is no adapter yet or it has no rows. Any exception
	 * is swallowed, such as getActivity returning null once the fragment is detached.
	 */
	public void updateEmptyView(){
		try{
		if (adapter!=null){
		if (adapter.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText(getActivity().getResources().getString(R.string.empty_list));
		} else
			emptyView.setVisibility(View.GONE);
		}
		else{
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText(getActivity().getResources().getString(R.string.empty_list));
		}
		}
		catch (Exception ex){}
	}

	class AudioLoadTask extends AsyncTask<Object, Void, Void> {
		/**
		 * Cleared only when the request throws. In that case onPostExecute leaves the current
		 * adapter in place but still hides the loading indicators.
		 */
		boolean succeeded=true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isCustom) progressBar.setVisibility(View.VISIBLE);
			else refreshLayout.setRefreshing(true);
			

		}

		protected Void doInBackground(Object... args) {
			try{
				// Writes either the fragment's tracks or the shared AccountCache.audioQueue from
				// the background thread, depending on the mode.
				if (isCustom) tracks = api.a(false, genre);
				else AccountCache.audioQueue = api.a(false, genre);
			} catch (Exception e) {
				succeeded=false;
				Utils.logError("Can't get audios. " + e.getMessage());
			}

			return null;
		}

		protected void onPostExecute(Void lol) {
			super.onPostExecute(lol);
			// The try block covers UI updates that may run after the fragment's views or activity
			// are gone.
			try{
				if (succeeded){
			if (isCustom)
			adapter = new AudioAdapter(getActivity(),
					tracks, false);
			else // shadow
			{
			adapter = new AudioAdapter(getActivity(),
					AccountCache.audioQueue, false);
			adapter.setShadowedBackground(true);
			refreshLayout.setRefreshing(false);
			}
			listView.setAdapter(adapter);
			updateEmptyView();
				}
			progressBar.setVisibility(View.GONE);
			if (!isCustom) refreshLayout.setRefreshing(false);
			}catch (Exception ex){
				Utils.logError("Can't set audios. " + ex.getMessage());
			}

		}
	}

	public void loadAudios() {
		// THREAD_POOL_EXECUTOR lets this load run in parallel with other AsyncTasks instead of
		// waiting in the serial default queue.
		new AudioLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[])null);
	}

	
	private TextWatcher filterWatcher = new TextWatcher() {public void afterTextChanged(Editable s) {}
	    public void beforeTextChanged(CharSequence s, int start, 
	                                  int count, int after) {
	    }
	    public void onTextChanged(CharSequence s, int start, 
	                              int before, int count) {
	    	try{
	        // Forwards the typed text to the adapter's filter. Exceptions, for example a null
	        // adapter before the first load, are ignored.
	        adapter.getFilter().filter(s);
	    	}
	    	catch (Exception ex){}
	    }
	};

}
