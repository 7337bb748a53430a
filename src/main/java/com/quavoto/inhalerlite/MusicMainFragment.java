/*
 * Shows one user's music as four swiped pages: songs, artists, playlists and genres. The page
 * fragments are nested in this fragment and reach back to it through getParentFragment. Each child
 * page sets its loaded flag on its first layout and calls loadIfNeeded, and loadMusic fetches
 * nothing until all four flags are set. The fetch runs on a background thread, and a main-thread
 * Handler then pushes the result into every page. For the signed-in user's own profile the results
 * are copied into AccountCache, which the pages read; for another profile they stay in this
 * fragment's audios and playlists fields, which are also saved across recreation.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.quavoto.views.FloatingActionButton;
import com.perm.kate.api.Audio;
import com.perm.kate.api.AudioAlbum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicMainFragment extends Fragment {

	android.support.v4.view.ViewPager mPager;
	MusicPagerAdapter mAdapter;
	PagerSlidingTabStrip mTabs;
	AudioListFragment2 audiosFragment;
	ArtistsFragment artistsFragment;
	GenresFragment genresFragment;
	PlaylistsFragment playlistsFragment;	
	public FloatingActionButton fab;
	/**
	 * Built in onCreate only when AccountCache.token is non-null, so it stays null if the fragment
	 * is created without a token.
	 */
	public com.perm.kate.api.a_2 vkApi;
	Boolean created = false;
	public Boolean isOwnProfile = false;
	/**
	 * These four flags are set only by the child pages' one-shot global layout listeners.
	 * loadMusic refuses to run until all four are true, which ensures every page's views and
	 * refresh layouts exist before results are delivered to them.
	 */
	public boolean audiosLoaded = false;
	public boolean playlistsLoaded = false;
	public boolean artistsLoaded = false;
	public boolean genresLoaded = false;
	Context context;
	AudioUploadDialog audioPicker;
	/**
	 * Written by ArtistsFragment's background thread and read by its main-thread handler after the
	 * message arrives. Nothing else fills it.
	 */
	ArrayList<com.perm.kate.api.c> artists;
	ArrayList<com.perm.kate.api.s> genres;
	/**
	 * Replaced as a whole by the load thread once parsing finishes, and restored from the saved
	 * state under the key "music".
	 */
	ArrayList<Audio> audios = new ArrayList<Audio>();
	ArrayList<AudioAlbum> playlists = new ArrayList<AudioAlbum>();
	/**
	 * Raw playlist result of the last load. The handler copies it into playlists or into
	 * AccountCache.audioAlbums, depending on whose profile is shown.
	 */
	ArrayList<AudioAlbum> albums;
	/**
	 * Comes from the "user_id" argument or the saved "uid" key. It is compared with
	 * AccountCache.userId to decide isOwnProfile.
	 */
	long userId;
	ActionBar actionBar;
	/**
	 * Set only by applyMusicToViews, so only the other-profile path marks it. It is saved as
	 * "music_get" and stops onViewCreated and loadIfNeeded from reloading.
	 */
	boolean musicLoaded = false;
	/**
	 * Guards against overlapping loads. It is set before the thread starts and cleared by that
	 * thread after it posts its result.
	 */
	boolean loading = false;
	/**
	 * The first selection event fired after the spinner gets its adapter and selection is
	 * swallowed, so opening the music screen does not immediately switch fragments.
	 */
	boolean skipSpinnerEvent = true;
	Toolbar toolbar;
	Animation fadeOutAnimation;
	Animation fadeInAnimation;	
    /**
     * Shared with the child pages, which attach their lists to it with their own page index so
     * that onPageSelected can tell it which list drives the header.
     */
    protected TabScrollHelper scrollHeader;

	/**
	 * Groups audios by their c string, ignoring case, into c entries whose a holds the string of
	 * the first audio seen and whose b is incremented once per matching audio, then sorts them by
	 * a, ignoring case. An empty or null input yields an empty list.
	 */
	public static ArrayList<com.perm.kate.api.c> groupAudiosByArtist(
			ArrayList<Audio> audios) {
		ArrayList<com.perm.kate.api.c> groupedArtists = new ArrayList<com.perm.kate.api.c>();
		try {
			if (audios != null) {
				if (audios.size() > 0) {
					// The list is seeded with the first audio's string. The loop below still
					// starts at i = 0, so that first audio is counted by the match branch like
					// every other audio.
					com.perm.kate.api.c newArtist = new com.perm.kate.api.c();
					newArtist.a = audios.get(0).c;
					groupedArtists.add(newArtist);
					for (int i = 0; i < audios.size(); i++) {
						// Each audio is compared with the entries in order. It either increments
						// the first match or, after reaching the last entry without a match,
						// appends a new entry; both branches break out of the loop. For c values
						// "Muse", "muse" and "Adele" this gives "Muse" incremented twice and
						// "Adele" once, sorted as Adele then Muse.
						for (int j = 0; j < groupedArtists.size(); j++) {
							try {
								if (audios.get(i).c.toLowerCase().equals(
										groupedArtists.get(j).a.toLowerCase())) {
									groupedArtists.get(j).b = groupedArtists
											.get(j).b + 1;
									break;
								} else {
									if (j == groupedArtists.size() - 1) {
										com.perm.kate.api.c newArtist2 = new com.perm.kate.api.c();
										newArtist2.a = audios.get(i).c;
										newArtist2.b = newArtist2.b + 1;
										groupedArtists.add(newArtist2);
										break;
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Raw Comparator, so each argument is cast back to c. The sort runs even when the list is
		// empty.
		Collections.sort(groupedArtists, new Comparator() {
			public int compare(Object string1, Object string2) {
				return ((com.perm.kate.api.c) string1).a
						.compareToIgnoreCase(((com.perm.kate.api.c) string2).a);
			}
		});
		return groupedArtists;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a token no API object is made, and vkApi stays null.
		if (AccountCache.token != null) {
			vkApi = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
		}
		Bundle arguments = getArguments();
		if (arguments != null) {
			userId = arguments.getLong("user_id");
		}
	};

	/**
	 * Used only on the other-profile path. It feeds the fragment's own audios to the genre, artist
	 * and song pages, then rebuilds the playlists page adapter from the playlists field.
	 */
	private void applyMusicToViews() {
		genresFragment.loadGenres(audios);
		artistsFragment.loadArtists(audios);
		audiosFragment.showAudios(audios);
		// Marking the music as loaded here is what keeps onViewCreated and loadIfNeeded from
		// fetching again after recreation, since the flag is saved with the lists.
		musicLoaded = true;
		playlistsFragment.adapter = new ArtistAdapter4(getActivity(),playlists);	
		playlistsFragment.adapter.setShowBackground(true);
		playlistsFragment.listView.setAdapter(playlistsFragment.adapter);
		playlistsFragment.updateEmptyView();
	}

	/**
	 * Resolves a content Uri to the value of the MediaStore DATA column of the first row the query
	 * returns.
	 */
	public String getPathFromUri(Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Audio.Media.DATA };
			cursor = getActivity().getContentResolver().query(contentUri, proj,
					null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Request code 103 is the one onActivityResult matches to turn the picked item into an upload
	 * dialog.
	 */
	public void openGalleryPicker() {
		Intent chooser = null;
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		chooser = Intent.createChooser(intent, "Gallery");
		startActivityForResult(chooser, 103);
	}

	/**
	 * Groups audios by their integer-compared i value into s entries whose a holds the value and
	 * whose b counts the matches. It uses the same seed-then-scan scheme as groupAudiosByArtist,
	 * then sorts by the string Utils.getGenreName returns for a, ignoring case.
	 */
	public ArrayList<com.perm.kate.api.s> groupAudiosByAlbum(
			ArrayList<Audio> audios) {
		ArrayList<com.perm.kate.api.s> newAlbums = new ArrayList<com.perm.kate.api.s>();
		try {
			if (audios != null) {
				if (audios.size() > 0) {
					com.perm.kate.api.s newAlbum = new com.perm.kate.api.s();
					newAlbum.a = audios.get(0).i;
					newAlbums.add(newAlbum);
					for (int i = 0; i < audios.size(); i++) {
						for (int j = 0; j < newAlbums.size(); j++) {
							if (audios.get(i).i == newAlbums.get(j).a) {
								newAlbums.get(j).b = newAlbums
										.get(j).b + 1;
								break;
							} else {
								if (j == newAlbums.size() - 1) {
									com.perm.kate.api.s newAlbum2 = new com.perm.kate.api.s();
									newAlbum2.a = audios.get(i).i;
									newAlbum2.b = newAlbum2.b + 1;
									newAlbums.add(newAlbum2);
									break;
								}
							}
						}
					}
                    // Sorting happens only for a non-empty input and inside the try, so an
                    // exception from getGenreName leaves the list unsorted but still returned.
                    Collections.sort(newAlbums, new Comparator() {
                        public int compare(Object string1, Object string2) {
                            return Utils.getGenreName(((com.perm.kate.api.s) string1).a)
                                    .compareToIgnoreCase(Utils.getGenreName(((com.perm.kate.api.s) string2).a));
                        }
                    });
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		return newAlbums;
	}

    /**
     * Called by each child page after its first layout. For the own profile it reloads only while
     * the AccountCache.audios list is empty; for another profile it reloads only until musicLoaded
     * is set.
     */
    public void loadIfNeeded(){
		if (isOwnProfile) {
			if (AccountCache.audios.size() == 0) {
				loadMusic();
			}
		} else {
			if (!musicLoaded) {
				loadMusic();
			}
		}        
    }

    /**
     * Starts one background fetch when no load is running and all four pages have reported layout.
     * Any call that fails this check, including a pull-to-refresh during a running load, only
     * stops all four refresh spinners.
     */
    public void loadMusic() {
    	if (!loading && audiosLoaded && artistsLoaded && playlistsLoaded && genresLoaded){
		loading = true;
		// Each page's refresh layout may still be null if its view has not been created, hence the
		// null checks.
		if (audiosFragment.refreshLayout != null) {
			audiosFragment.refreshLayout.setRefreshing(true);
		}
		if (artistsFragment.swipeRefresh != null) {
			artistsFragment.swipeRefresh.setRefreshing(true);
		}
		if (genresFragment.swipeRefresh != null) {
			genresFragment.swipeRefresh.setRefreshing(true);
		}
		if (playlistsFragment.swipeRefresh != null) {
			playlistsFragment.swipeRefresh.setRefreshing(true);
		}
        // The Handler is built with the calling thread's looper. loadMusic is reached from layout,
        // refresh and task-completion callbacks, so results are applied on that thread rather than
        // on the worker.
        Handler handler = new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					try {
						if (msg.what != 0) {
							// The load failed, so only the spinners below are stopped.
						} else if (isOwnProfile) {
							// For the own profile the shared cache is cleared and refilled in
							// place, so other holders of these lists see the new contents.
							AccountCache.audios.clear();
							AccountCache.audios.addAll(audios);
							AccountCache.audioAlbums.clear();
							if (albums != null) AccountCache.audioAlbums.addAll(albums);
		                    audiosFragment.showAudios(AccountCache.audios);
		                    artistsFragment.loadArtists(AccountCache.audios);
		                    genresFragment.loadGenres(AccountCache.audios);
		                    // Setting this flag lets later page creation fill from
		                    // AccountCache.audios, and lets onViewCreated skip the load.
		                    AccountCache.videosFlag = true;
							// The playlists page gets a new adapter over the cache list instead of
							// updating its old one.
							playlistsFragment.adapter = new ArtistAdapter4(getActivity(),AccountCache.audioAlbums);	
							playlistsFragment.adapter.setShowBackground(true);
							playlistsFragment.listView.setAdapter(playlistsFragment.adapter);
							playlistsFragment.updateEmptyView();
		                } else {
							// A fresh list is used so the playlists page, whose adapter is rebuilt
							// next, never shares the albums object.
							playlists = new ArrayList<AudioAlbum>();
		                	if (albums != null) playlists.addAll(albums);
							applyMusicToViews();
		                }
						// Spinners are stopped on both success and failure, because every outcome
						// reaches this point.
						if (audiosFragment.refreshLayout != null) {
							audiosFragment.refreshLayout.setRefreshing(false);
						}
						if (artistsFragment.swipeRefresh != null) {
							artistsFragment.swipeRefresh.setRefreshing(false);
						}
						if (genresFragment.swipeRefresh != null) {
							genresFragment.swipeRefresh.setRefreshing(false);
						}
						if (playlistsFragment.swipeRefresh != null) {
							playlistsFragment.swipeRefresh.setRefreshing(false);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return true;
				}
				
			});
		new Thread(new Runnable() {
				@Override
				public void run() {
					// The first page of the response is fetched for the own account id or for the
					// shown user's id.
					loading = true;
	                boolean success = true;
	                AudioDatabase audioDb = new AudioDatabase(getActivity());
	                try {
	                    long oid;
	                    if (isOwnProfile) {
	                    	oid = AccountCache.userId;
	                    } else {
	                    	oid = userId;
	                    }
	                	JSONObject jsonGifts;
	                    // The result is read as a JSON object holding optional "audios" and
	                    // "playlists" objects, each with an "items" array.
	                    jsonGifts = vkApi.d(oid);
	                    if (jsonGifts != null){
	                    	JSONObject jsonGiftsArray = jsonGifts.optJSONObject("audios");
	                    	if (jsonGiftsArray != null){
	                    		// Tracks are collected into a local list and published to the
	                    		// audios field only after every item has parsed. A parse failure
	                    		// then leaves the old list in place.
	                    		ArrayList<Audio> loaded = new ArrayList<Audio>();
                                JSONArray jsonArray = jsonGiftsArray.getJSONArray("items");
                                int count = jsonArray.length();
                                for (int i = 0; i < count; i++) {
                                	Audio audio = Audio.a((JSONObject) jsonArray.get(i));
                                	// The r flag is filled from the local AudioDatabase lookup by
                                	// the audio's a and b values before the audio is shown.
                                	audio.r = audioDb.hasAudio(audio.a, audio.b);
                                	loaded.add(audio);
                                }
                                audios = loaded;
	                    	}
	                    	JSONObject jsonPlaylistsArray = jsonGifts.optJSONObject("playlists");
	                    	if (jsonPlaylistsArray != null){
                                JSONArray jsonArray = jsonPlaylistsArray.getJSONArray("items");
                                if (isOwnProfile) {
                                	// Both branches parse the playlists the same way. Only the
                                	// own-profile branch also sets AccountCache.audioFlag, which
                                	// the playlists page checks when it builds its adapter.
                                	albums = AudioAlbum.a(jsonArray);
                                	AccountCache.audioFlag = true;
                                } else {
                                	albums = AudioAlbum.a(jsonArray);
                                }
	                    	}
	                    }
	                } catch (Exception ex) {
	                    // Any failure, including a null API object or a JSON error, is turned into
	                    // message 1.
	                    success = false;
	                    Utils.logError("Can't get audios. " + ex.getMessage());
	                }
	                // On failure the message only stops the spinners. The lists and the cache keep
	                // whatever they held before.
	                handler.sendEmptyMessage(success ? 0 : 1);
					// The flag is cleared only after the result is posted, so the posted message
					// can be handled while loading is still true.
					loading = false;
				}
			}).start();
    	} else {
			try {
				if (audiosFragment.refreshLayout != null) {
					audiosFragment.refreshLayout.setRefreshing(false);
				}
				if (artistsFragment.swipeRefresh != null) {
					artistsFragment.swipeRefresh.setRefreshing(false);
				}
				if (genresFragment.swipeRefresh != null) {
					genresFragment.swipeRefresh.setRefreshing(false);
				}
				if (playlistsFragment.swipeRefresh != null) {
					playlistsFragment.swipeRefresh.setRefreshing(false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}    		
    	}
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 103:
			if (resultCode == Activity.RESULT_OK) {
				Uri fileUri = data.getData();
                if (fileUri != null) {
                	String position = getPathFromUri(fileUri);
                	if (position != null) {
	                	Utils.logError(position);
	                	// The dialog is kept in a field so that onCreateView can show it again if
	                	// the view is recreated while it is still marked as showing.
	                	audioPicker = new AudioUploadDialog(getActivity(),
									position);
	                	Utils.logError(position);
						audioPicker.showDialog();
                	}
                }
			}
			break;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.music_main_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The keys read here match those written in onSaveInstanceState. Restoring them before
		// isOwnProfile is computed keeps the same user after recreation.
		if (savedInstanceState != null) {
			userId = savedInstanceState.getLong("uid");
			musicLoaded = savedInstanceState.getBoolean("music_get");
			audios = savedInstanceState.getParcelableArrayList("music");
			playlists = savedInstanceState.getParcelableArrayList("playlists");

		}

		// isOwnProfile is recomputed on every view creation from the current AccountCache.userId.
		isOwnProfile = (AccountCache.userId == userId);

		if (isOwnProfile){
			// For the own profile this value is written to the shared "audios_mode" preference
			// with commit, which writes synchronously.
			AccountCache.maxLetters = 26;
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getActivity()
							.getApplicationContext());
			pref.edit().putInt("audios_mode", AccountCache.maxLetters).commit();
		}

		// The layout depends on Lounge.adaptiveLayout, but both variants must contain the pager,
		// tab strip, fab, top bar and tab views looked up below.
		final View rootView = inflater.inflate(Lounge.adaptiveLayout ? R.layout.groups_fragment_material : R.layout.vk_groups_fragment, null);
		context = getActivity();
		mPager = (android.support.v4.view.ViewPager) rootView
				.findViewById(R.id.vkGroupsViewPager);		
		mTabs = (PagerSlidingTabStrip) rootView
					.findViewById(R.id.vkGroupsTabStrip);
		AwesomeActivity activity = (AwesomeActivity) getActivity();
		toolbar = activity.getToolbar();
        activity.setBusy(false);
		actionBar = activity.getSupportActionBar();
		fab = (FloatingActionButton) rootView
				.findViewById(R.id.fab);
		// The shuffle button does nothing while the songs list is empty or its adapter is missing.
		fab.setOnClickListener(new View.OnClickListener() {
		  
			@Override
			public void onClick(View v) {
				if (audiosFragment.adapter != null && audiosFragment.adapter.getCount() > 0){		            
		            Intent intent = new Intent(
		                    getActivity().getApplicationContext(),
		                    MainFragmentActivity.class);
		            intent.putExtra("fragment", 27);
		            startActivity(intent);
		            // A copy is shuffled so that the songs list's own order is not changed.
		            // Playback starts at index 0 of the shuffled copy.
		            ArrayList<Audio> aTmp = new ArrayList<Audio>();
		            aTmp.addAll(audiosFragment.adapter.audios);
					Collections.shuffle(aTmp);
					Utils.playQueue(aTmp, 0);
				}
			}
		  
		  });
		fab.setVisibility(View.VISIBLE);
		fab.setColor(Lounge.themeManager.overlayColor);

		// Tweak for top spacing
        View topBar = rootView.findViewById(R.id.top_bar);
        topBar.setBackgroundColor(Lounge.themeManager.baseColor);
        int topBarHeight = this.getResources().getDimensionPixelSize(R.dimen.actionbar_size);

        View tabLayout = rootView.findViewById(R.id.tabs_layout);
        View tabShadow = rootView.findViewById(R.id.tabs_shadow);

        // From Lollipop on, the tab bar is drawn white with no elevation. Older versions hide the
        // separate shadow view instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tabLayout.setBackgroundColor(0xffffffff);
            tabLayout.setElevation(0);
        } else {
            tabShadow.setVisibility(View.GONE);
        }

        // The helper moves the top bar, which is one action bar high, together with the tab layout
        // and the activity container as lists scroll. The Lollipop branch above runs first because
        // it decides whether the shadow view is passed to the helper visible.
        scrollHeader = new TabScrollHelper(topBar, topBarHeight);
        scrollHeader.addHeader(tabLayout, true, tabShadow);
        scrollHeader.addHeader(((AwesomeActivity)getActivity()).getContainer(), false, null);
        scrollHeader.setScaleFactor(1.20f);

        if (Lounge.adaptiveLayout) {
            TypedValue tv = new TypedValue();
            int actionBarHeight = 0;
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }

            boolean isFloatingActivity = getActivity() instanceof FloatingActivity;

            if (topBar != null && !isFloatingActivity)
                topBar.setBackgroundColor(Lounge.themeManager.baseColor);
            Utils.styleTabs(mTabs, false);
        }
        else {
			mTabs.setIndicatorColor(Lounge.themeManager.indicatorColor);
			mTabs.setTabBackgroundColor(Lounge.themeManager.overlayAlpha);
		}
		setHasOptionsMenu(true);
		fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		// Pages are built only once per fragment instance. The adapter survives view recreation,
		// so the same page fragments are reused.
		if (mAdapter == null){			
			List<android.support.v4.app.Fragment> fragments = new Vector<android.support.v4.app.Fragment>();
			// Position order here fixes the indices used everywhere else: 0 songs, 1 artists, 2
			// playlists, 3 genres. The getItem casts below and the titles in MusicPagerAdapter
			// rely on it.
			fragments.add(findOrInstantiate(0, AudioListFragment2.class));
			fragments.add(findOrInstantiate(1, ArtistsFragment.class));
			fragments.add(findOrInstantiate(2, PlaylistsFragment.class));
			fragments.add(findOrInstantiate(3, GenresFragment.class));
			mAdapter = new MusicPagerAdapter (getChildFragmentManager(), fragments);
		}
		mPager.setAdapter(mAdapter);
		// With four pages, an offscreen limit of 4 keeps every page alive. That is what lets every
		// page lay out and report its loaded flag, and lets every page receive results.
		mPager.setOffscreenPageLimit(4);	
		audiosFragment = (AudioListFragment2) mAdapter
				.getItem(0);	
		audiosFragment.userId = userId;
		// Tells the songs page whether it shows the signed-in user's own list.
		audiosFragment.isOwnPage = (userId == AccountCache.userId) ? true : false;
		artistsFragment = (ArtistsFragment) mAdapter
				.getItem(1);
		genresFragment = (GenresFragment) mAdapter
				.getItem(3);
		playlistsFragment = (PlaylistsFragment) mAdapter
				.getItem(2);
		mTabs.setViewPager(mPager);

		// Reset each time the view is built, because assigning the adapter and selection below
		// fires one selection event that must be ignored.
		skipSpinnerEvent = true;

        if (isOwnProfile) {
			
			Spinner spinner = activity.getSpinner();
	        spinner.setVisibility(View.VISIBLE);
	        actionBar.setDisplayShowTitleEnabled(false);        
	        String[] navSections = getActivity().getResources().getStringArray(R.array.music_navigation);
	        String current = getActivity().getResources().getString(R.string.messages);
	        final TypefaceSpinnerAdapter adapter = new TypefaceSpinnerAdapter(getActivity(), navSections, current);
	        spinner.setAdapter(adapter);
			spinner.setSelection(0);
	        spinner.setOnItemSelectedListener(
	                new AdapterView.OnItemSelectedListener() {
	                    @Override
	                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	                        if(skipSpinnerEvent) {
	                            skipSpinnerEvent = false;
	                            return;
	                        }
	
	                        // Positions 0 to 3 select fragment codes 26, 42, 38 and 37. Any other
	                        // position leaves the code at 0.
	                        Bundle args = new Bundle();
	                        int fragmentCode = 0;
	                        switch (position) {
	                            case 0:
	                                fragmentCode = 26;
	                                break;
	                            case 1:
	                                fragmentCode = 42;
	                                break;
	                            case 2:
	                                fragmentCode = 38;
	                                break;
	                            case 3:
	                                fragmentCode = 37;
	                                break;
	                        }
	
	                        FragmentActivity fragmentActivity = getActivity();
	                        // The two host activities take the code under different extra keys.
	                        // MainFragmentActivity also receives the signed-in user's id.
	                        if(fragmentActivity instanceof MainActivity) {
	                            args.putInt("fragmentCode", fragmentCode);
	                            ((MainActivity) getActivity()).switchFragment(args, false);
	                        } 
	                        else if(fragmentActivity instanceof MainFragmentActivity) {
	                            args.putInt("fragment", fragmentCode);
	                            args.putLong("user_id", AccountCache.userId);
	                            ((MainFragmentActivity) getActivity()).showFragment(args);
	                        }
	                    }
	
	                    @Override
	                    public void onNothingSelected(AdapterView<?> parent) {
	
	                    }
	                }
	        );

	        // Reopens the tab last selected on the own profile, which onPageSelected stores in
	        // AccountCache.giftOffset.
	        mPager.setCurrentItem(AccountCache.giftOffset);
            
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Lounge.appContext);
            // The spinner is opened automatically only once per install, tracked by the
            // "music_spinner_showed" preference.
            if(!pref.getBoolean("music_spinner_showed", false)) {
                // Open spinner once
                spinner.performClick();
                pref.edit().putBoolean("music_spinner_showed", true).commit();
            }
		} else {
			// Another user's music gets a plain title instead of the navigation spinner.
			actionBar.setTitle(context.getResources().getString(R.string.music));
		}
		
		// Re-shows an upload dialog that was open when the previous view was destroyed.
		if (audioPicker != null && audioPicker.dialogShowing){
			audioPicker.showDialog();
		}

		// The listener is set on the tab strip because the strip has taken over the pager's
		// page-change callback since setViewPager.
		mTabs.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageSelected(int arg0) {
					// Only the own profile remembers the tab, so browsing another user's music
					// does not change where the own music screen reopens.
					if (isOwnProfile)
						AccountCache.giftOffset = arg0;

                    // Switches the header helper to the list attached with this index. The pages
                    // attach themselves with indices 1, 2 and 3, matching their positions.
                    scrollHeader.setCurrentIndex(arg0);
				}

			});

		return rootView;
	}

	/**
	 * Looks up a page fragment by the tag FragmentPagerAdapter gives pages in this pager, such as
	 * "android:switcher:<pager id>:2". A page restored by the child FragmentManager is therefore
	 * reused rather than duplicated; only if none exists is a new one created.
	 */
	private Fragment findOrInstantiate(int position, Class<?> cls) {
		Fragment existing = getChildFragmentManager().findFragmentByTag("android:switcher:" + mPager.getId() + ":" + position);
		return existing != null ? existing : Fragment.instantiate(getActivity(), cls.getName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("uid", userId);
		outState.putBoolean("music_get", musicLoaded);
		outState.putParcelableArrayList("music", audios);
		outState.putParcelableArrayList("playlists", playlists);
	}

	@Override
	public void onViewCreated(View arg0, Bundle arg1) {
		super.onViewCreated(arg0, arg1);
		if (isOwnProfile) {
			if (!AccountCache.videosFlag) {
				loadMusic();
			}
		} else {
			if (!musicLoaded) {
				loadMusic();
			}
		}
	}
	
	/**
	 * Artists page: it groups the parent's audio list by artist string off the main thread and
	 * lists the groups. A tap opens the matching tracks.
	 */
	public static class ArtistsFragment extends Fragment {
		ArtistAdapter2 adapter;
		ListView listView;
		TextView emptyView;
		SwipeRefreshLayout swipeRefresh;

		/**
		 * Matches the audio's c string against artist.a, ignoring case. A null list or null artist
		 * gives an empty result.
		 */
		public static ArrayList<Audio> filterAudiosByArtist(
				ArrayList<Audio> audios, com.perm.kate.api.c artist) {
			ArrayList<Audio> artist_audios = new ArrayList<Audio>();
			if (audios != null) {
				if (artist != null) {
					for (int i = 0; i < audios.size(); i++) {
						if (audios.get(i).c.toLowerCase().equals(
								artist.a.toLowerCase())) {
							artist_audios.add(audios.get(i));
						}
					}
				}
			}
			return artist_audios;
		}

		/**
		 * Shows the empty-list text when there is no adapter or it has no rows. Exceptions, such
		 * as those thrown while the view or activity is missing, are swallowed.
		 */
		public void updateEmptyView() {
			try {
				if (adapter != null) {
					if (adapter.getCount() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setText(getActivity().getResources()
								.getString(R.string.empty_list));
					} else {
						emptyView.setVisibility(View.GONE);
					}
				} else {
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText(getActivity().getResources().getString(
							R.string.empty_list));
				}
			} catch (Exception ex) {
				// ignore
			}
		}

		/**
		 * Grouping runs on a new thread that writes the parent's artists field. A Handler on the
		 * calling thread then applies that field to the list.
		 */
		public void loadArtists(final ArrayList<Audio> audios) {
			if (adapter == null) {
				Handler handler = new Handler(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						try {
							// On first use the adapter is built over a copy of the grouped list,
							// so later regrouping replaces the parent's field without touching the
							// rows shown.
							adapter = new ArtistAdapter2(getActivity(),
									new ArrayList<com.perm.kate.api.c>(((MusicMainFragment) getParentFragment()).artists));
							listView.setAdapter(adapter);
							adapter.setShadowed(true);
							updateEmptyView();
							if (swipeRefresh != null) {
								swipeRefresh.setRefreshing(false);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return true;
					}

				});
				new Thread(new Runnable() {
					@Override
					public void run() {
						((MusicMainFragment) getParentFragment()).artists = MusicMainFragment
								.groupAudiosByArtist(audios);
						handler.sendEmptyMessage(0);
					}
				}).start();
			} else {
				// The adapter is cleared at once, so the list stays empty until the regrouped
				// entries arrive through the handler.
				adapter.clear();
				Handler handler = new Handler(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						try {
							adapter.addAll(((MusicMainFragment) getParentFragment()).artists);
							updateEmptyView();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return true;
					}

				});
				new Thread(new Runnable() {
					@Override
					public void run() {
						((MusicMainFragment) getParentFragment()).artists = MusicMainFragment
								.groupAudiosByArtist(audios);
						handler.sendEmptyMessage(0);
					}
				}).start();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle container2) {
			final View rootView = inflater.inflate(
					R.layout.vk_friends_page, null);
			listView = (ListView) rootView.findViewById(R.id.lvContacts);
			emptyView = (TextView) rootView.findViewById(R.id.textView);
			swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
			// A pull-to-refresh asks the parent for a full reload. loadMusic decides whether it
			// actually runs.
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	            @Override
	            public void onRefresh() {
	            	((MusicMainFragment) getParentFragment()).loadMusic();
	            }
	        });	        
			swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
			// Runs once, on the first layout, then removes itself. It marks this page as ready and
			// lets the parent start a load if all pages are now ready.
			swipeRefresh.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					((MusicMainFragment)getParentFragment()).artistsLoaded = true;
					((MusicMainFragment)getParentFragment()).loadIfNeeded(); 
					swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
			// Fills the page from data already available: the cache once an own-profile load has
			// succeeded, or the parent's list for another profile.
			if (AccountCache.videosFlag && ((MusicMainFragment) getParentFragment()).isOwnProfile) {
				loadArtists(AccountCache.audios);
			} else if (!((MusicMainFragment) getParentFragment()).isOwnProfile){
				if (((MusicMainFragment) getParentFragment()).audios != null) {
					loadArtists(((MusicMainFragment) getParentFragment()).audios);
				}
			}
			// The horizontal padding is the multiplier times a third of the action bar size, plus
			// 8dp. Because of integer division, with a 56 px action bar and a multiplier of 2 it
			// is 2 × 18 = 36 px plus 8dp.
			int horizontalPadding = getResources().getInteger(R.integer.side_card_padding_multiplier) * (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3);
            horizontalPadding += Utils.dpToPx(8);
            // The vertical padding clears the action bar and tab strip plus 8dp. The refresh
            // spinner's end offset is 22dp below that.
            int verticalPadding = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
            verticalPadding += Utils.dpToPx(8);

            int progressBgHeight = Utils.dpToPx(22) + verticalPadding;

            // On phones the spinner slides from 0 to that offset. On tablets it scales in,
            // starting 40dp above the padding.
            if (!Utils.isTablet())
                swipeRefresh.setProgressViewOffset(false, 0, progressBgHeight);
            else
                swipeRefresh.setProgressViewOffset(true, verticalPadding - Utils.dpToPx(40), progressBgHeight);
            listView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
            // Turning off clipping lets rows scroll up under the header while the first row starts
            // below it.
            listView.setClipToPadding(false);
            listView.setDrawSelectorOnTop(true);

            ((MusicMainFragment) getParentFragment()).scrollHeader.attachListView(listView, swipeRefresh, true, verticalPadding, 1, null, ((MusicMainFragment) getParentFragment()).fab);

            ((ViewGroup) rootView.findViewById(R.id.ptr_layout)).setBackgroundColor(Color.TRANSPARENT);
			updateEmptyView();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The own profile filters the cached list and another profile filters the
					// parent's list. This matches the source the grouping used.
					com.perm.kate.api.c item = adapter.getItem(position);
					ArrayList<Audio> artist_audios;
					if (((MusicMainFragment) getParentFragment()).isOwnProfile){
						artist_audios = filterAudiosByArtist(AccountCache.audios, item);
					} else {
						artist_audios = filterAudiosByArtist(((MusicMainFragment) getParentFragment()).audios, item);
					}
	            	Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
	                // Opens the filtered tracks through fragment code 31, passing the list and the
	                // artist string as the title.
	                intent.putExtra("fragment", 31);
	                intent.putExtra("new", true);
	                intent.putExtra("audios", artist_audios);
	                intent.putExtra("artists", true);
	                intent.putExtra("title", item.a);
	        		getActivity().startActivity(intent);
				}
			});
			return rootView;
		}
	}
	
	/**
	 * Genres page: it groups the audio list by the integer i value off the main thread and lists
	 * the groups, with names from Utils.getGenreName. A tap opens the matching tracks.
	 */
	public static class GenresFragment extends Fragment {
		ArtistAdapter3 adapter;
		ListView listView;
		TextView emptyView;
		SwipeRefreshLayout swipeRefresh;

		/**
		 * Keeps audios whose i equals artist.a. A null list or null entry gives an empty result.
		 */
		ArrayList<Audio> filterAudiosByGenre(ArrayList<Audio> audios,
				com.perm.kate.api.s artist) {
			ArrayList<Audio> artist_audios = new ArrayList<Audio>();
			if (audios != null) {
				if (artist != null) {
					for (int i = 0; i < audios.size(); i++) {
						if (audios.get(i).i == artist.a) {
							artist_audios.add(audios.get(i));
						}
					}
				}
			}
			return artist_audios;
		}

		/**
		 * Shows the empty-list text when there is no adapter or it has no rows, and swallows any
		 * exception.
		 */
		public void updateEmptyView() {
			try {
				if (adapter != null) {
					if (adapter.getCount() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setText(getActivity().getResources()
								.getString(R.string.empty_list));
					} else {
						emptyView.setVisibility(View.GONE);
					}
				} else {
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText(getActivity().getResources().getString(
							R.string.empty_list));
				}
			} catch (Exception ex) {
				// ignore
			}
		}

		/**
		 * Works like loadArtists: a background thread writes the parent's genres field, and the
		 * handler builds or refills the adapter from it.
		 */
		public void loadGenres(final ArrayList<Audio> audios) {
			if (adapter == null) {
				Handler handler = new Handler(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						try {
							// The first adapter is built over a copy of the grouped list.
							adapter = new ArtistAdapter3(getActivity(),
									new ArrayList<com.perm.kate.api.s>(((MusicMainFragment) getParentFragment()).genres));
							adapter.setShadowed(true);
							listView.setAdapter(adapter);
							updateEmptyView();
							if (swipeRefresh != null) {
								swipeRefresh.setRefreshing(false);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return true;
					}

				});
				new Thread(new Runnable() {
					@Override
					public void run() {
						((MusicMainFragment) getParentFragment()).genres = ((MusicMainFragment) getParentFragment())
								.groupAudiosByAlbum(audios);
						handler.sendEmptyMessage(0);
					}
				}).start();
			} else {
				// Clearing first leaves the list empty until the regrouped entries are added by
				// the handler.
				adapter.clear();
				Handler handler = new Handler(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						try {
							adapter.addAll(((MusicMainFragment) getParentFragment()).genres);
							updateEmptyView();
							// The list is redrawn after the entries are re-added.
							adapter.notifyDataSetChanged();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return true;
					}

				});
				new Thread(new Runnable() {
					@Override
					public void run() {
						((MusicMainFragment) getParentFragment()).genres = ((MusicMainFragment) getParentFragment())
								.groupAudiosByAlbum(audios);
						handler.sendEmptyMessage(0);
					}
				}).start();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle container2) {
			final View rootView = inflater.inflate(
					R.layout.vk_friends_page, null);
			listView = (ListView) rootView.findViewById(R.id.lvContacts);
			swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	            @Override
	            public void onRefresh() {
	            	((MusicMainFragment) getParentFragment()).loadMusic();
	            }
	        });	        
			swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
			// A one-shot listener that marks this page ready and lets the parent load once all
			// four pages are ready.
			swipeRefresh.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					((MusicMainFragment) getParentFragment()).genresLoaded = true;
					((MusicMainFragment) getParentFragment()).loadIfNeeded(); 
					swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
			// Uses the same padding and spinner offset scheme as the artists page, so all pages
			// line up under the shared header.
			int horizontalPadding = getResources().getInteger(R.integer.side_card_padding_multiplier) * (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3);
            horizontalPadding += Utils.dpToPx(8);
            int verticalPadding = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
            verticalPadding += Utils.dpToPx(8);

            int progressBgHeight = Utils.dpToPx(22) + verticalPadding;

            if (!Utils.isTablet())
                swipeRefresh.setProgressViewOffset(false, 0, progressBgHeight);
            else
                swipeRefresh.setProgressViewOffset(true, verticalPadding - Utils.dpToPx(40), progressBgHeight);
            listView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
            listView.setClipToPadding(false);
            listView.setDrawSelectorOnTop(true);

            ((MusicMainFragment) getParentFragment()).scrollHeader.attachListView(listView, swipeRefresh, true, verticalPadding, 3, null, ((MusicMainFragment) getParentFragment()).fab);

            ((ViewGroup) rootView.findViewById(R.id.ptr_layout)).setBackgroundColor(Color.TRANSPARENT);
			// emptyView is looked up only here, after the refresh and padding setup. A load
			// started below reaches updateEmptyView only later, through its handler.
			emptyView = (TextView) rootView.findViewById(R.id.textView);
			if (AccountCache.videosFlag && ((MusicMainFragment) getParentFragment()).isOwnProfile) {
				loadGenres(AccountCache.audios);
			} else if (!((MusicMainFragment) getParentFragment()).isOwnProfile){
				if (((MusicMainFragment) getParentFragment()).audios != null){
					loadGenres(((MusicMainFragment) getParentFragment()).audios);
				}
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tap filters the same source the grouping used: the cache for the own
					// profile, the parent's list otherwise.
					com.perm.kate.api.s item = adapter.getItem(position);
					ArrayList<Audio> artist_audios;
					if (((MusicMainFragment) getParentFragment()).isOwnProfile){
						artist_audios = filterAudiosByGenre(AccountCache.audios, item);
					} else {
						artist_audios = filterAudiosByGenre(((MusicMainFragment) getParentFragment()).audios, item);
					}
	            	Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
	                intent.putExtra("fragment", 31);
	                intent.putExtra("new", true);
	                intent.putExtra("audios", artist_audios);
	                intent.putExtra("genres", true);
	                // The title is the name Utils.getGenreName gives for the entry's a value.
	                intent.putExtra("title", Utils.getGenreName(item.a));
	        		getActivity().startActivity(intent);
				}
			});
			// An adapter kept from an earlier view is shadowed again when the view is recreated.
			if (adapter != null){
				adapter.setShadowed(true);
			}
			return rootView;
		}
	}
	
	/**
	 * Playlists page: it lists AudioAlbum entries, opens a playlist's tracks on tap, and for the
	 * own profile lets the user create playlists and delete them by long press.
	 */
	public static class PlaylistsFragment extends Fragment {

		ArtistAdapter4 adapter;
		ListView listView;
		TextView emptyView;
		SwipeRefreshLayout swipeRefresh;
		
		/**
		 * Keeps audios whose h equals the playlist's a. A null list or null playlist gives an
		 * empty result.
		 */
		ArrayList<Audio> filterAudiosByPlaylist(ArrayList<Audio> audios,
				AudioAlbum playlist) {
			ArrayList<Audio> album_audios = new ArrayList<Audio>();
			if (audios != null) {
				if (playlist != null) {
					for (int i = 0; i < audios.size(); i++) {
						if (audios.get(i).h == playlist.a) {
							album_audios.add(audios.get(i));
						}
					}
				}
			}
			return album_audios;
		}

		/**
		 * Shows the empty-list text when no adapter is set or it has no rows, and swallows any
		 * exception.
		 */
		public void updateEmptyView() {
			try {
				if (adapter != null) {
					if (adapter.getCount() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setText(getActivity().getResources().getString(R.string.empty_list));
					} else {
						emptyView.setVisibility(View.GONE);
					}
				} else {
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText(getActivity().getResources().getString(R.string.empty_list));
				}
			} catch (Exception ex) {
				// ignore
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Registers this page's add menu item with the host.
			setHasOptionsMenu(true);
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // The intro activity starts while the "audio_intro_showed" preference is unset and no
            // instance is already showing. That preference is not written here.
            if(!pref.getBoolean("audio_intro_showed", false) && !SuperDuperDialogActivity.isShowing) {
                Intent intent = new Intent(Lounge.appContext, SuperDuperDialogActivity.class);
                startActivity(intent);
            }
            // When the unlocker is missing, the warning activity is shown once, tracked by the
            // "audio_warning_showed" preference.
            if(!Lounge.unlockerInstalled) {
                if (!pref.getBoolean("audio_warning_showed", false)) {
                    Intent intent = new Intent(Lounge.appContext, AudioWarningActivity.class);
                    startActivity(intent);
                    pref.edit().putBoolean("audio_warning_showed", true).commit();
                }
            }
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.playlists_fragment, menu);
			MenuItem addAlbum = menu.findItem(R.id.add);
			// Only the own profile can add playlists, so the item is hidden for anyone else's
			// music.
			if (!((MusicMainFragment) getParentFragment()).isOwnProfile){
				addAlbum.setVisible(false);
			}
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean consumed = false;
	        switch(item.getItemId()) {
		        // Asks for a name in a dialog and hands the text to CreatePlaylistTask on the
		        // thread pool, which lets it run alongside other tasks.
		        case R.id.add:
		        	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		
		        	alert.setTitle(getString(R.string.new_playlist));

		        	// Set an EditText view to get user input 
		        	final EditText input = new EditText(getActivity());
		        	alert.setView(input);		        	
		
		        	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		new CreatePlaylistTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input.getText().toString());
		        	  }
		        	});
		
		        	alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        	  public void onClick(DialogInterface dialog, int whichButton) {
		        	    // Canceled.
		        	  }
		        	});
		        	alert.show();
		        	consumed = true;
		        	break;
	        }
	        // Unhandled items fall through to the default handling.
	        if(!consumed)
	            consumed = super.onOptionsItemSelected(item);
	        return consumed;			
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle container2) {
			final View rootView = inflater.inflate(
					R.layout.vk_friends_page, null);
			listView = (ListView) rootView.findViewById(R.id.lvContacts);
			swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
			// A pull-to-refresh asks the parent for a full reload.
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	            @Override
	            public void onRefresh() {
	            	((MusicMainFragment) getParentFragment()).loadMusic();
	            }
	        });	        
			swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
			// A one-shot listener that marks this page ready and lets the parent load once all
			// four pages are ready.
			swipeRefresh.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					((MusicMainFragment)getParentFragment()).playlistsLoaded = true;
					((MusicMainFragment)getParentFragment()).loadIfNeeded(); 
					swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
			// Uses the same padding and spinner offset scheme as the other pages.
			int horizontalPadding = getResources().getInteger(R.integer.side_card_padding_multiplier) * (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3);
            horizontalPadding += Utils.dpToPx(8);
            int verticalPadding = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
            verticalPadding += Utils.dpToPx(8);

            int progressBgHeight = Utils.dpToPx(22) + verticalPadding;

            if (!Utils.isTablet())
                swipeRefresh.setProgressViewOffset(false, 0, progressBgHeight);
            else
                swipeRefresh.setProgressViewOffset(true, verticalPadding - Utils.dpToPx(40), progressBgHeight);
            listView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
            listView.setClipToPadding(false);
            ((MusicMainFragment) getParentFragment()).scrollHeader.attachListView(listView, swipeRefresh, true, verticalPadding, 2, null, ((MusicMainFragment) getParentFragment()).fab);
	        listView.setDrawSelectorOnTop(true);

            ((ViewGroup) rootView.findViewById(R.id.ptr_layout)).setBackgroundColor(Color.TRANSPARENT);
			emptyView = (TextView) rootView.findViewById(R.id.textView);
			// The own profile uses the cache only after a load has set audioFlag. Another profile
			// uses the parent's playlists list; otherwise no adapter is set until the parent's
			// handler installs one.
			if (AccountCache.audioFlag && ((MusicMainFragment) getParentFragment()).isOwnProfile){
				adapter = new ArtistAdapter4(getActivity(),AccountCache.audioAlbums);	
			} else if (!((MusicMainFragment) getParentFragment()).isOwnProfile){
				if (((MusicMainFragment) getParentFragment()).playlists != null) {
					adapter = new ArtistAdapter4(getActivity(),((MusicMainFragment) getParentFragment()).playlists);	
				}
			}
			if (adapter != null){
				adapter.setShowBackground(true);
				listView.setAdapter(adapter);				
			}
			updateEmptyView();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tap filters the same source as the page: the cache for the own profile,
					// the parent's list otherwise. The playlist's c string becomes the title.
					AudioAlbum item = adapter.getItem(position);
					ArrayList<Audio> album_audios;
					if (((MusicMainFragment) getParentFragment()).isOwnProfile){
						album_audios = filterAudiosByPlaylist(AccountCache.audios, item);
					} else {
						album_audios = filterAudiosByPlaylist(((MusicMainFragment) getParentFragment()).audios, item);
					}
	            	Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
	                intent.putExtra("fragment", 31);	
	                intent.putExtra("new", true);
	                intent.putExtra("audios", album_audios);
	                intent.putExtra("playlists", true);
	                intent.putExtra("title", item.c);
	        		getActivity().startActivity(intent);
				}
			});
			// The delete menu is offered only when the shown user is the signed-in user.
			if (((MusicMainFragment) getParentFragment()).userId == AccountCache.userId){
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		            @Override
		            public boolean onItemLongClick(AdapterView<?> parent, View view,
		                                           int position, long id) {
		                final AudioAlbum album = adapter.getItem(position);

		                String[] s1 = {getString(R.string.delete)};
		                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		                builder.setItems(s1, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                        if (album != null) {
			                        // The menu has one entry, so id 0 is the only case. The delete
			                        // starts only after a second confirmation dialog.
			                        switch(id) {
			                            case 0:
			                            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			                        		builder.setMessage(getString(R.string.areYouSure));
			                        		builder.setTitle(getString(R.string.delete));
			                        		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			                        			public void onClick(DialogInterface dialog, int which) {
			                        				new DeletePlaylistTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, album);
			                        			}});
			                        		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		                        			public void onClick(DialogInterface dialog, int which) {
		                        				
		                        			}});
			                        		builder.show();
			                            	break;
			                        }
		                        }
		                    }
		                });
		                builder.show();

		                return true;
		            }
		        });
			}
			return rootView;
		}
		
		/**
		 * Creates a playlist named by the first parameter while a spinner dialog blocks the
		 * screen. On success it shows a toast and reloads all music through the parent.
		 */
		class CreatePlaylistTask extends AsyncTask<Object, Object, Void> {
	        String title;
	        ProgressDialog progressDialog;
	        boolean succeeded = true;

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            progressDialog = new ProgressDialog(getActivity());
	            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            progressDialog.setMessage(getString(R.string.plasewait));
	            progressDialog.show();
	        }

	        @Override
	        protected Void doInBackground(Object... params) {
	            title = (String) params[0];
	            try {
	            	((MusicMainFragment) getParentFragment()).vkApi.a(title, (Long) null);
	            } catch (Exception ex) {
	                succeeded = false;
	                Utils.logError("Can't get audios. " + ex.getMessage());
	            }
	            return null;
	        }

	        @Override
	        protected void onPostExecute(Void result) {
	            super.onPostExecute(result);
	            try {
	            	// The dialog is closed whatever the outcome. On failure no message is shown.
	            	progressDialog.cancel();
	            	if (succeeded) {
	            		Toast.makeText(getActivity(), getString(R.string.playlist_created), Toast.LENGTH_SHORT).show();
	            		((MusicMainFragment)getParentFragment()).loadMusic();
	            	}
	            } catch (Exception ex) {
	                Utils.logError("Can't set audios. " + ex.getMessage());
	            }
	        }
	    }
		
		/**
		 * Deletes the AudioAlbum passed as the first parameter, using its a value as a Long. On
		 * success it shows a toast with the playlist's c string and reloads through the parent.
		 */
		class DeletePlaylistTask extends AsyncTask<Object, Object, Void> {
	        AudioAlbum playlist;
	        boolean succeeded = true;

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	        }

	        @Override
	        protected Void doInBackground(Object... params) {
	            playlist = (AudioAlbum) params[0];
	            try {
	            	((MusicMainFragment) getParentFragment()).vkApi.d(Long.valueOf(playlist.a), null);
	            } catch (Exception ex) {
	                succeeded = false;
	                Utils.logError("Can't get audios. " + ex.getMessage());
	            }
	            return null;
	        }

	        @Override
	        protected void onPostExecute(Void result) {
	            super.onPostExecute(result);
	            try {
	            	// The toast and reload happen only after success. Errors here, such as a
	            	// detached fragment, are only logged.
	            	if (succeeded) {
		            	String sAlbumRemoved = String.format(getString(R.string.audio_removed), playlist.c);
		    			Toast.makeText(getActivity(), sAlbumRemoved, Toast.LENGTH_SHORT).show();
	            		((MusicMainFragment)getParentFragment()).loadMusic();
	            	}
	            } catch (Exception ex) {
	                Utils.logError("Can't set audios. " + ex.getMessage());
	            }
	        }
	    }

	}
	
	/**
	 * A non-static inner class, so titleForPosition can read the outer fragment's activity
	 * resources. The pages are the fixed list built in onCreateView, not made on demand.
	 */
	public class MusicPagerAdapter extends FragmentPagerAdapter {
		private List<android.support.v4.app.Fragment> fragments;
		
		public MusicPagerAdapter(FragmentManager fm, List<android.support.v4.app.Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}
		
		/**
		 * The titles follow the page order built in onCreateView. Any position outside 0 to 3
		 * gives null.
		 */
		public String titleForPosition(int position) {
			String title = null;
			switch (position) {
			case 0:
				title = getActivity().getResources().getString(R.string.songs).toUpperCase();
				break;
			case 1:
				title = getActivity().getResources().getString(R.string.artists).toUpperCase();
				break;
			case 2:
				title = getActivity().getResources().getString(R.string.playlists).toUpperCase();
				break;
			case 3:
				title = getActivity().getResources().getString(R.string.genres).toUpperCase();
				break;
			}
			return title;
		}
		
		@Override
		public int getCount() {
			// The page count is the size of the supplied list, four as built in onCreateView.
			return fragments.size();
		}
		
		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titleForPosition(position);
		}
	}

}
