/*
 * Shows a list of audio tracks in one of two modes, chosen by the "new" argument. In the own-list
 * mode the list comes from the shared AccountCache.audioPlaylist and can be refreshed by swiping.
 * In the other mode it is a one-off list for a target passed in the arguments, kept in the audios
 * field of a retained fragment. onCreate reads the arguments and builds the api object,
 * onCreateView lays out the list and wires its listeners, and it either wraps data that is already
 * loaded in an AudioAdapter or starts LoadAudiosTask. The task fetches on a pool thread, then
 * replaces the adapter and refreshes the empty-list text on the UI thread.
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

public class AudioListFragment4 extends Fragment {

	ListView listView;
	ProgressBar progressBar;
	AudioAdapter adapter;
	a_2 api;
	// true when the fragment shows tracks similar to a given target instead of the own list
	boolean newMode=false;
	/**
	 * Passed unchanged to api.c; in the own-list mode both stay null, and when the "targetUID" key
	 * is missing getLong yields 0.
	 */
	String target = null;
	Long targetUid = null;
	/**
	 * Result list for the "new" mode; since that mode retains the instance, the list survives view
	 * recreation and onCreateView can skip reloading.
	 */
	ArrayList<Audio> audios;
	TextView emptyView;
	String title;
	SwipeRefreshLayout swipeRefresh;

	/**
	 * Forwards typed text to the adapter's filter; any exception, including one from a null
	 * adapter before the first load finishes, is swallowed.
	 */
	private TextWatcher filterWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				adapter.getFilter().filter(s);
			} catch (Exception ex) {				
			}
		}
	};

	/**
	 * Shows the empty-list message when there is no adapter yet or it has zero rows, and hides it
	 * otherwise; any exception from the view or resources is ignored.
	 */
	public void updateEmptyView(){
		try {
			if (adapter!=null){
				if (adapter.getCount()==0){
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText(getActivity().getResources().getString(R.string.empty_list));
				}
				else
					emptyView.setVisibility(View.GONE);				
			}
			else {
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText(getActivity().getResources().getString(R.string.empty_list));
			}			
		}
		catch (Exception ex){				
		}
	}
	/**
	 * Uses the thread pool executor so this fetch does not queue behind other AsyncTasks on the
	 * default serial executor.
	 */
	public void loadAudios(){
		new LoadAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = this.getArguments();
		if (arguments != null) {
			newMode = arguments.getBoolean("new", false);
			if (newMode){
				// Retaining the instance keeps audios and adapter across configuration changes, so
				// a rotation reuses the fetched list instead of fetching again.
				setRetainInstance(true);
				target = arguments.getString("target");
				targetUid = arguments.getLong("targetUID");
				title = arguments.getString("title");	
			}
		}
		api= new a_2(AccountCache.token, AppConfig.appId, getActivity());

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vk_friends_page, null);
		listView = (ListView)view.findViewById(R.id.lvContacts);
		progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
		emptyView=(TextView)view.findViewById(R.id.textView);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		// Pull-to-refresh is only allowed for the own list.
		swipeRefresh.setEnabled(!newMode);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadAudios();
            }
        });
		swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
		if (!newMode){	
			// Runs once after the first layout to pick up a refresh the parent MusicTabsFragment
			// already has in progress, then removes itself so later layouts cannot reset the
			// spinner.
			swipeRefresh.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					MusicTabsFragment parent = ((MusicTabsFragment)getParentFragment());
					swipeRefresh.setRefreshing(swipeRefresh.isRefreshing() || parent.refreshing);
					swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);	
				}
			});
			// Side padding is 8dp plus the multiplier times a third of the action bar height, e.g.
			// a multiplier of 0 leaves just 8dp.
			int side_padding = Utils.dpToPx(8)+getResources().getInteger(R.integer.side_card_padding_multiplier)*(getResources().getDimensionPixelSize(R.dimen.actionbar_size)/3);
			// The list starts below the action bar, the tab strip and 8dp; clip-to-padding is
			// turned off so rows still scroll under the bars.
			final int top = getResources().getDimensionPixelSize(R.dimen.actionbar_size)+getResources().getDimensionPixelSize(R.dimen.tabstrip_size)+Utils.dpToPx(8);
			final int padding = Utils.dpToPx(22);
			// On phones the refresh spinner travels from 0 down to 22dp below the bars; on tablets
			// it starts 40dp above that top offset and scales in.
			if (!Utils.isTablet())
				swipeRefresh.setProgressViewOffset(false, 0, top+padding);
			else
				swipeRefresh.setProgressViewOffset(true, top-Utils.dpToPx(40), top+padding);
			// Padding must be set before handing the list to the parent's controller, which
			// receives the same top offset.
			listView.setPadding(side_padding, top, side_padding, 0);
			listView.setClipToPadding(false);
			listView.setDrawSelectorOnTop(true);
			ViewGroup ptr_layout = (ViewGroup) view.findViewById(R.id.ptr_layout);
			ptr_layout.setBackgroundColor(0x00000000);
			MusicTabsFragment parent = (MusicTabsFragment)getParentFragment();
			parent.topBarController.attachListView(listView, swipeRefresh, true, top, 0);
		}
		else{
			((AwesomeActivity)getActivity()).setBusy(true);
			final int top = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
			final int padding = Utils.dpToPx(22);
			swipeRefresh.setProgressViewOffset(false, 0, top+padding);
			listView.setPadding(0, top, 0, 0);
			listView.setClipToPadding(false);
			TabScrollHelper topBarController = new TabScrollHelper(null, top);
			topBarController.addHeader(((AwesomeActivity)getActivity()).getContainer(), false, null);
			topBarController.attachListView(listView, null, true, top, 0);
			swipeRefresh.setEnabled(false);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				Intent intent = new Intent(getActivity().getApplicationContext(),
						MainFragmentActivity.class);
				// Positions include list headers, so subtracting getHeaderViewsCount gives the
				// adapter index, e.g. with one header a tap at position 3 starts the queue at
				// index 2.
				Utils.playQueue(adapter.audios, position - listView.getHeaderViewsCount());
				intent.putExtra("fragment", 27);
				startActivity(intent);
			}
		});


		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Same header offset as the tap handler; the menu items below are ordered to match
				// switch cases 0 to 3.
				final Audio audio=adapter.getItem(position - listView.getHeaderViewsCount());
				String[] items={getString(R.string.performer_info), getString(R.string.goToSearch), getString(R.string.similar_tracks), getString(R.string.add_to_queue)};
				AlertDialog.Builder ab=new AlertDialog.Builder(getActivity());
				ab.setItems(items, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (audio!=null){
							switch (which){
							case 0:
								Intent intentWiki = new Intent(getActivity(), MainFragmentActivity.class);
								intentWiki.putExtra("fragment", 33);
								intentWiki.putExtra("name", audio.c);
								getActivity().startActivity(intentWiki);
								break;
							case 1:
								Intent intentSearch = new Intent(getActivity(), MainFragmentActivity.class);
								intentSearch.putExtra("fragment", 10);
								intentSearch.putExtra("query", audio.c);
								intentSearch.putExtra("tabCode", 3);
								getActivity().startActivity(intentSearch);
								break;
							case 2:
								Intent intentSimilar;
								// Tablets open the similar list in FloatingActivity, phones in
								// MainFragmentActivity.
								if (!Utils.isTablet())
									intentSimilar = new Intent(getActivity(), MainFragmentActivity.class);
								else
									intentSimilar = new Intent(getActivity(), FloatingActivity.class);
								intentSimilar.putExtra("fragment", 39);
								intentSimilar.putExtra("new", true);
								// The target joins audio.b and audio.a with an underscore, e.g. 5
								// and 7 give "5_7"; it is sent with new=true under the same keys
								// onCreate reads.
								intentSimilar.putExtra("target", String.valueOf(audio.b)+"_"+String.valueOf(audio.a));
								intentSimilar.putExtra("title", audio.c+" - "+audio.d);
								getActivity().startActivity(intentSimilar);								
								break;
							case 3:
								Utils.enqueueAudio(audio);
								break;								
							}
						}
					}
				});
				ab.setTitle(audio.c+" - "+audio.d);
				ab.show();
				return true;
			}
		});
		// The own list reuses a non-empty cached playlist to avoid a network call and loads only
		// when the cache is empty.
		if (!newMode){			
			if (adapter==null){
				if (AccountCache.audioPlaylist.size()>0){
					adapter=new AudioAdapter(getActivity(), AccountCache.audioPlaylist, false);
					adapter.setShadowedBackground(true);
					updateEmptyView();
				}
				else
					loadAudios();
			}
		}
		else {
			if (title!=null){
				String newTitle = String.format(getString(R.string.similar_to), title);
				((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(newTitle);
			}
			else
				((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.similar_tracks));
			// A retained instance still has audios after recreation, so only the adapter is built;
			// a null list means nothing was fetched yet.
			if (audios!=null) {
				if (adapter==null) {
					adapter = new AudioAdapter(getActivity(), audios, false);
					updateEmptyView();
				}
			}
			else {
				loadAudios();
			}
		}
		// The adapter can still be null while a load is pending; LoadAudiosTask sets it on the
		// list when it finishes.
		if (adapter!=null) {
			listView.setAdapter(adapter);
		}
		updateEmptyView();
		setHasOptionsMenu(true);
		return view;
	}

	/**
	 * The upload item is handled only in the own-list mode, where it is delegated to the parent
	 * fragment's gallery picker.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case R.id.upload:
				if (!newMode)
					((MusicMainFragment)getParentFragment()).openGalleryPicker();
				break;
		}
		return super.onOptionsItemSelected(item);
	}



	/**
	 * success starts true and is cleared by any exception in doInBackground, so on failure
	 * onPostExecute keeps the old adapter but still hides both progress indicators.
	 */
	class LoadAudiosTask extends AsyncTask<Void, Void, Void> {
		boolean success = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The "new" mode shows the plain progress bar because its swipe layout is disabled.
			if (newMode)
				progressBar.setVisibility(View.VISIBLE);
			else
				swipeRefresh.setRefreshing(true);			
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The own-list result replaces AccountCache.audioPlaylist itself, so every later
				// reader of the cache sees the new list.
				if (newMode)
					audios=api.c(target, targetUid);
				else
					AccountCache.audioPlaylist=api.c(target, targetUid);
			} catch (Exception ex) {
				success = false;
				Utils.logError("Can't get audios. "+ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (success) {
					if (newMode){
						// A fresh adapter is built on each load rather than updating the old one
						// in place.
						adapter = new AudioAdapter(getActivity(), audios, false);						
					}
					else {
						adapter = new AudioAdapter(getActivity(), AccountCache.audioPlaylist, false);
						adapter.setShadowedBackground(true);	
						swipeRefresh.setRefreshing(false);
					}
					listView.setAdapter(adapter);
					updateEmptyView();
				}
				// Both indicators are cleared whatever the mode or outcome; any exception during
				// these UI updates is logged.
				progressBar.setVisibility(View.GONE);
				swipeRefresh.setRefreshing(false);
			} catch (Exception ex) {
				Utils.logError("Can't set audios. "+ex.getMessage());
			}
		}


	}
}
