/*
 * Shows a Last.fm profile screen with the account's avatar, name, play count, recent tracks and
 * top artists. Each section has a load method that shows a spinner and fetches on a new background
 * thread, storing the result in the user field or on the shared AccountCache.lastfmUser. It then
 * sends an empty message to a Handler, which runs the matching populate method to build the views.
 * refresh, the sync menu item and pull-to-refresh run all three loads again, while onViewCreated
 * reuses whatever is already cached. Tapping a track turns the cached list into a play queue and
 * opens the player screen.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.LastfmApi.Artist;
import com.quavoto.inhalerlite.LastfmApi.LastfmClient;
import com.quavoto.inhalerlite.LastfmApi.Track;
import com.quavoto.inhalerlite.LastfmApi.User;
import com.quavoto.views.ArtistView;
import com.quavoto.views.AudioViewLast;
import com.perm.kate.api.Audio;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MyLastFmFragment extends Fragment implements OnRefreshListener {
	Context context;
	private ViewGroup topBar;
	private TextView mainText;
	private TextView playCounter;
	private ImageView avatarView;

	Animation fadeInAnimation;
	Animation fadeOutAnimation;
	LastfmClient api;
	private ScrollView scrollBar;
	private ViewGroup tracksLayout;
	private ViewGroup tracksContent;
	private ProgressBar progressBar;
	private TextView moreTracksView;
	private ProgressBar tracksProgressBar;

	private User user;
	boolean initialized = true;
	boolean refreshing = false;
	/**
	 * True while the profile fetch is running; together with refreshing it decides whether the top
	 * progress bar shows.
	 */
	private boolean userLoading = false;
	private TextView topArtist;
	private ViewGroup artistsLayout;
	private ViewGroup artistsContent;
	private ProgressBar artistsProgressBar;
	private ViewGroup recentlyPlayedTitle;
	private ViewGroup topArtistsTitle;
	private ViewGroup albumsLayout;
	private ViewGroup albumsRow;
	private ViewGroup topAlbumsTitle;
	private ProgressBar albumsProgressBar;
	private TextView moreAlbumsView;


	/**
	 * The Handler is created on the calling thread and uses that thread's Looper, so this must be
	 * called from the main thread for handleMessage to touch views safely.
	 */
	private void loadUser() {
		Utils.logInfo("***********************USER STARTED*******************************");
		userLoading = true;
		updateLoadingIndicator();
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				try {
					if (msg != null) {
						populateUser();
					}
					userLoading = false;
					updateLoadingIndicator();
					Utils.logInfo("***********************USER FINISHED*******************************");
				} catch (Exception ex) {

				}
			}
		};


		final Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					// Needs AccountCache.lastfmUser to be set; if it is null the exception is
					// caught and logged, user keeps its old value and the message below still
					// fires.
					user = api.getUser(AccountCache.lastfmUser.getLabel());

					// populateUser reads the field on the main thread and skips a missing user.

				} catch (Exception ex) {

					Utils.logError("Error " + ex.getMessage());

				}
				// Always sent, so the loading indicator is cleared even after a failed fetch.
				handler.sendEmptyMessage(0);
			}
		};

		Thread thread = new Thread(run);
		thread.start();

	}

	/**
	 * Hides the top-artist label and shows the section spinner before fetching; the handler swaps
	 * them back once the fetch ends, whether or not it succeeded.
	 */
	private void loadArtists() {


		Utils.logInfo("***********************ARTISTS STARTED*******************************");
		topArtist.setVisibility(View.GONE);
		artistsProgressBar.setVisibility(View.VISIBLE);
		artistsLayout.setVisibility(View.VISIBLE);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				try {
					if (msg != null) {
						populateArtists();
					}
					topArtist.setVisibility(View.VISIBLE);
					artistsProgressBar.setVisibility(View.GONE);
					// An empty result collapses the whole artists section instead of leaving an
					// empty block.
					if (AccountCache.lastfmUser.getArtists().size() == 0){
						artistsLayout.setVisibility(View.GONE);

					}
					Utils.logInfo("***********************ARTISTS FINISHED*******************************");
				} catch (Exception ex) {

				}
			}
		};


		final Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					// Stored on the shared cached account, not on the fragment, so a later
					// onViewCreated sees a non-empty list and calls populateArtists without
					// fetching. On failure the previous list is kept.
					AccountCache.lastfmUser.setArtists(api.getUserTopArtists(AccountCache.lastfmUser.getLabel(), "overall", 3, 1));

				} catch (Exception ex) {

					Utils.logError("Error " + ex.getMessage());

				}
				handler.sendEmptyMessage(0);
			}
		};

		Thread thread = new Thread(run);
		thread.start();

	}

	/**
	 * Follows the same pattern as loadArtists, with the recent-tracks section, its spinner and the
	 * more-tracks link.
	 */
	private void loadTracks() {

		Utils.logInfo("***********************AUDIOS STARTED*******************************");
		moreTracksView.setVisibility(View.GONE);
		tracksProgressBar.setVisibility(View.VISIBLE);
		tracksLayout.setVisibility(View.VISIBLE);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				try {
					if (msg != null) {
						populateTracks();
					}
					moreTracksView.setVisibility(View.VISIBLE);
					tracksProgressBar.setVisibility(View.GONE);
					// If no tracks were stored, the recently-played section is hidden completely.
					if (AccountCache.lastfmUser.getTracks().size() == 0){
						tracksLayout.setVisibility(View.GONE);

					}
					Utils.logInfo("***********************AUDIOS FINISHED*******************************");
				} catch (Exception ex) {

				}
			}
		};


		final Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					// The cached track list is also what playTrack and populateTracks read, so a
					// failed fetch leaves the old list in place for both.
					AccountCache.lastfmUser.setTracks(api.getRecentTracks(10, AccountCache.lastfmUser.getLabel(),1));

				} catch (Exception ex) {

					Utils.logError("Error " + ex.getMessage());

				}
				handler.sendEmptyMessage(0);
			}
		};

		Thread thread = new Thread(run);
		thread.start();

	}

	/**
	 * Each artist goes into the FrameLayout at the same index in artistsContent. getChildAt
	 * returns null past the last child, so artists beyond the holder count are skipped, and
	 * holders that get no artist keep their old content.
	 */
	private void populateArtists() {

		if (AccountCache.lastfmUser.getArtists()!=null){
			int count = AccountCache.lastfmUser.getArtists().size();
			// With fewer than three artists the row gets a fixed 110dp height; for example, two
			// artists fill holders 0 and 1 and the row keeps that height.
			if (count<3) artistsContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Utils.dpToPx(110f)));
			for (int i = 0 ; i < count; i++){
				ArtistView artistView = new ArtistView(getActivity(),(Artist) AccountCache.lastfmUser.getArtists().get(i));
				FrameLayout holder = (FrameLayout) artistsContent.getChildAt(i);
				if (holder!=null) {
					holder.removeAllViews();
					holder.addView(artistView);
				}
			}
		}
		
		// Set even when no artists loaded. It opens the grid screen in top-artists mode, using the
		// floating activity on tablets and the main activity otherwise.
		topArtistsTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if( Utils.isTablet()){
					intent = new Intent(getActivity(), FloatingActivity.class);
				}
				else {
					intent = new Intent(getActivity(), MainFragmentActivity.class);	
				}
				intent.putExtra("fragment", 34);
				intent.putExtra("mode",LastfmGridFragment.MODE_TOP_ARTISTS);
				getActivity().startActivity(intent);
			}
		});

	}

	private void populateUser() {
		if (user != null) {
			// The avatar is only requested when the profile has an extra-large image URL;
			// otherwise the oval placeholder from onCreateView stays.
			if (user.extraLargeImage != null) ImageLoader.getInstance().displayImage(user.extraLargeImage, avatarView, Lounge.avatarOptions);
			mainText.setText(user.getName());
			// The plays_count format string gets the play count and the registration time
			// formatted as a date.
			playCounter.setText(String.format(context.getString(R.string.plays_count), user.getPlayCount(), Utils.formatDate(context, user.getRegisteredUnixtime())));
		}

	}
	private void updateLoadingIndicator() {
		// Either flag being set keeps the bar visible, so it hides only when both are false.
		progressBar.setVisibility(refreshing || userLoading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Starts three independent threads, so the sections can finish in any order; each handler
	 * updates only its own section's views.
	 */
	public void refresh() {
		loadUser();
		loadTracks();
		loadArtists();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().invalidateOptionsMenu();
		getArguments();
		// Created here because onCreate runs before onViewCreated, which starts the first loads
		// through this client.
		api = new LastfmClient(AppConfig.appKey, getActivity(),null);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.my_last_fm, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.mylastfm_fragment, null);
		// Kept so populateUser and populateTracks have a Context when they run later from
		// handlers.
		context = (Context) getActivity();
		((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(" ");
		((AwesomeActivity) getActivity()).setBusy(false);

		tracksLayout = (ViewGroup) rootView.findViewById(R.id.tracks_layout);
		tracksContent = (ViewGroup) rootView.findViewById(R.id.tracks_content);
		recentlyPlayedTitle = (ViewGroup) rootView.findViewById(R.id.recently_played_title);
		progressBar = ((ProgressBar) rootView.findViewById(R.id.progressBar));
		tracksProgressBar = ((ProgressBar) rootView.findViewById(R.id.tracks_progress_bar));
		moreTracksView = (TextView) rootView.findViewById(R.id.moreTracks);
		mainText  = (TextView) rootView.findViewById(R.id.main_text);
		playCounter  = (TextView) rootView.findViewById(R.id.playcounter);	
		avatarView  = (ImageView) rootView.findViewById(R.id.avatar);	
		topBar = (ViewGroup) rootView.findViewById(R.id.top_bar);	
		artistsProgressBar = ((ProgressBar) rootView.findViewById(R.id.artists_progress_bar));
		topArtist = (TextView) rootView.findViewById(R.id.top_artist);
		artistsLayout =(ViewGroup) rootView.findViewById(R.id.artists_layout);
		artistsContent =(ViewGroup) rootView.findViewById(R.id.artists_content);
		topArtistsTitle =(ViewGroup) rootView.findViewById(R.id.top_artists_title);
		albumsLayout = (ViewGroup) rootView.findViewById(R.id.albums_layout);
		albumsRow = (ViewGroup) rootView.findViewById(R.id.albumsRow);
		topAlbumsTitle =(ViewGroup) rootView.findViewById(R.id.topAlbumsTitle);
		albumsProgressBar =(ProgressBar) rootView.findViewById(R.id.albums_progress_bar);
		moreAlbumsView = (TextView) rootView.findViewById(R.id.moreAlbums);
		scrollBar = (ScrollView) rootView.findViewById(R.id.scroll_bar);
		
		// Gives the avatar a partly transparent white oval background that stays visible until an
		// image loads.
		ShapeDrawable oval = new ShapeDrawable (new OvalShape());
		oval.getPaint().setColor(0x95ffffff);
		avatarView.setBackground(oval);
		// Under the adaptive layout, the top bar takes the theme's base color, and the shadow view
		// shows only when legacy effects are on.
		if (Lounge.adaptiveLayout) {
			TypedValue tv = new TypedValue();
			int actionBarHeight = 0;
			if(context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
			}
			if (topBar != null) topBar.setBackgroundColor(Lounge.themeManager.baseColor);


			View shadow = rootView.findViewById(R.id.shadow);
			if (Lounge.legacyEffects && shadow !=null) shadow.setVisibility(View.VISIBLE);
		}
		setHasOptionsMenu(true);
		//-----animations------------
		fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		// Only after every view reference above is set.
		initialized = true;
		return rootView;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {   
		// Reloads every section; the item is still passed on to super afterwards.
		case R.id.sync:
			refresh();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
		// Nothing loads without a cached Last.fm account. Tracks are always fetched again, while
		// the profile and artists are reused when already present.
		if (AccountCache.lastfmUser!=null){
			loadTracks();
			try{
				if (user==null) loadUser(); else populateUser();
				
				// If getArtists returns null, the exception is caught and logged here. An
				// exception from the user step also skips this line.
				if (AccountCache.lastfmUser.getArtists().size() == 0) loadArtists(); else populateArtists();
			} catch (Exception ex){
				Utils.logError("Error setting info: " + ex.getMessage());
			}


		}
	}

	/**
	 * position indexes the cached track list, and the queue starts from that entry.
	 */
	void playTrack(int position){
		if (AccountCache.lastfmUser.getTracks()!=null){

			ArrayList<Audio> tracksToPlay = new ArrayList<Audio>();
			for (int i = 0; i < AccountCache.lastfmUser.getTracks().size();i++){

				Audio audio = new Audio();
				Track track = (Track) AccountCache.lastfmUser.getTracks().get(i);
				String cover = null;
				// Prefers the album's extra-large image, then the large one, and leaves cover null
				// when there is no album or neither image. For example, an album with only a large
				// image uses that one.
				if (track.album != null && track.album.imageExtraLarge!=null ) cover = track.album.imageExtraLarge;
				else if (track.album != null && track.album.imageLarge!=null) cover = track.album.imageLarge;

				// Copies the artist name, title, duration and chosen cover from each Track into a
				// new Audio.
				audio.c = track.artist.name;
				audio.d = track.title;
				audio.m = true;
				audio.e = track.duration;
				audio.k = cover;
				
				tracksToPlay.add(audio);

			}
			// The queue is handed over before the player screen opens.
			Utils.playQueue(tracksToPlay, position);	
			Intent intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
			intent.putExtra("fragment", 27);
			this.startActivity(intent);
		}
	}
	
	@Override
	public void onRefreshStarted(View view) {
		refresh();	
	}


	public void populateTracks(){
		// Clearing first keeps repeated refreshes from stacking duplicate rows, and it leaves the
		// list empty when the early return below is taken.
		tracksContent.removeAllViews();
		if (AccountCache.lastfmUser == null || AccountCache.lastfmUser.getTracks() == null) return;
		if( AccountCache.lastfmUser.getTracks().size() >0 ) tracksLayout.setVisibility(View.VISIBLE);
		for (int i = 0; i < AccountCache.lastfmUser.getTracks().size();i++){

			// A per-iteration final copy of i, so each row's click plays the queue starting at its
			// own track.
			final int index = i;
			AudioViewLast music = new AudioViewLast (this.context,(Track) AccountCache.lastfmUser.getTracks().get(i),true);
			music.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {	playTrack(index);}});
			tracksContent.addView(music);

		}
		// Opens the full recent-tracks list, using the same tablet and phone choice of activity as
		// the top-artists title.
		recentlyPlayedTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if( Utils.isTablet()){
					intent = new Intent(getActivity(), FloatingActivity.class);
				}
				else {
					intent = new Intent(getActivity(), MainFragmentActivity.class);	
				}
				intent.putExtra("fragment", 35);
				intent.putExtra("mode",ArtistTracksFragment.MODE_RECENT);
				getActivity().startActivity(intent);
				
			}
		});

	}
}
