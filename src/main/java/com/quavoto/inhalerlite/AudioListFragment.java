/*
 * Shows two swipeable grid tabs listing the current user's artists and albums, read from per-user
 * SQLite tables, under a collapsing top bar with a navigation spinner in the toolbar. The outer
 * fragment builds a ViewPager whose TabsPagerAdapter holds one ArtistsFragment and one
 * AlbumsFragment, reusing child fragments the pager has already restored, and keeps references to
 * both so refreshAll can reload them. Each child inflates its grid, registers it with the parent's
 * topBarController and calls reload, which rebuilds its adapter from the database. The parent's
 * onCreateView must therefore create topBarController before the pager inflates the children. A
 * pull-to-refresh in either tab reloads both tabs.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.LastfmApi.Album;
import com.quavoto.inhalerlite.LastfmApi.Artist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class AudioListFragment extends Fragment{
	
	ViewPager viewPager;
	PagerSlidingTabStrip tabStrip;
	TabsPagerAdapter pagerAdapter;
	ArtistsFragment artistsFragment;
	AlbumsFragment albumsFragment;
	Animation fadeOutAnimation, fadeInAnimation;
	/**
	 * Created in onCreateView; both child fragments reach it through getParentFragment when their
	 * views are built, so it must exist before the pager lays out its pages.
	 */
	protected TabScrollHelper topBarController;
	Toolbar toolbar;
	ActionBar actionBar;
	Context hostActivity;
	/**
	 * Starts true so that the first selection callback the spinner delivers, such as the one that
	 * can follow setSelection(3) during setup, is swallowed instead of navigating away; after that
	 * every selection navigates.
	 */
	boolean ignoreNextSelection = true;

	/**
	 * Called from both children's pull-to-refresh listeners, so pulling in one tab also re-reads
	 * the other tab's table; relies on onCreateView having assigned both fields from the adapter.
	 */
	public void refreshAll(){
		artistsFragment.reload();
		albumsFragment.reload();
	}
	
	/**
	 * Nested as a static public class so the framework can re-create it by class name through
	 * Fragment.instantiate without an outer instance.
	 */
	public static class ArtistsFragment extends Fragment {
		
		ArtistAdapter artistsAdapter;
		GridView gridView;
		SwipeRefreshLayout refreshLayout;
		
		/**
		 * Reads every row of the per-user table, mapping the mbid, name and image columns into
		 * Artist objects, then sorts them by name ignoring case. For userId 42 the table is
		 * "artists42"; an empty table gives an empty list, and a row that throws while being read
		 * is skipped by the catch rather than aborting the load.
		 */
		public ArrayList<Artist> loadArtists() {

	        ArrayList<Artist> list = new ArrayList<Artist>();
	        String tableName = "artists" + String.valueOf(AccountCache.userId);
	        ImportantArtistsHelper ih = new ImportantArtistsHelper(getActivity(), tableName);
	        SQLiteDatabase db = ih.getWritableDatabase();
	        // The table is created on the open connection before it is queried, so a user with no
	        // stored artists gets an empty result from the query.
	        ih.createTable(db);

	        Cursor cursor = db.query(tableName, null, null, null, null, null, null);
	        if (cursor.moveToFirst()) {
	            int artistMbidColIndex = cursor.getColumnIndex("mbid");
	            int artistNameColIndex = cursor.getColumnIndex("name");
	            int artistImageColIndex = cursor.getColumnIndex("image");

	            do {
	                try {
	                    Artist artist = new Artist();

	                    artist.mbid = cursor.getString(artistMbidColIndex);
	                    artist.name = cursor.getString(artistNameColIndex);
	                    // The table keeps a single image column, so both image sizes receive the
	                    // same value.
	                    artist.imageExtraLarge = cursor.getString(artistImageColIndex);
	                    artist.imageLarge = cursor.getString(artistImageColIndex);

	                    list.add(artist);

	                } catch (Exception ignored) {}

	            } while (cursor.moveToNext());
	            cursor.close();

	        } else {
	            cursor.close();
	        }

	        ih.close();
	        //sorted
	        Collections.sort(list, new Comparator<Artist>() {
	            int compareArtists(Artist o1, Artist o2) {
	                return o1.name.compareToIgnoreCase(o2.name);
	            }

	            @Override
	            public int compare(Artist lhs, Artist rhs) {
	                return compareArtists(lhs, rhs);
	            }
	        });

	        return list;
	    }
		
		/**
		 * Every call re-reads the database and replaces the grid's adapter, then stops the refresh
		 * spinner; it uses gridView and refreshLayout, so it can run only after onCreateView has
		 * assigned them.
		 */
		public void reload() {

	        artistsAdapter = new ArtistAdapter(getActivity(), loadArtists());

	        gridView.setAdapter(artistsAdapter);
	        refreshLayout.setRefreshing(false);
	    }
		
		@Override
	    public void onActivityCreated(Bundle savedInstanceState) {
			
			super.onActivityCreated(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.grid_view_page, null);
		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((AudioListFragment)getParentFragment()).refreshAll();
            }
        });
        refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);

        gridView = (GridView) rootView.findViewById(R.id.lvContacts);

        // In the adaptive layout the grid gets a white background and its column count comes from
        // an integer resource instead of the layout's default.
        if (Lounge.adaptiveLayout) {
            gridView.setBackgroundColor(Color.WHITE);
            gridView.setNumColumns(getActivity().getResources().getInteger(R.integer.groups_col_num_material));
        }

        // Runs after gridView and refreshLayout are assigned, which reload needs.
        reload();

        // Uses integer division: with actionbar_size 168px and a multiplier of 2, the side padding
        // is 2 * (168 / 3) = 112px.
        int padding = getResources().getInteger(R.integer.side_card_padding_multiplier) *
                (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3);

        // The grid starts below both the action bar and the tab strip; with 168px and 120px the
        // top padding is 288px.
        int topPadding = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
        int loaderOffset = Utils.dpToPx(22.0f);

        // On phones the refresh spinner slides from 0 to 22dp below the bars; on tablets it is
        // scaled and starts 40dp above the bars' lower edge.
        if (!Utils.isTablet()) {
            refreshLayout.setProgressViewOffset(false, 0, loaderOffset + topPadding);
        } else {
            refreshLayout.setProgressViewOffset(true, topPadding - Utils.dpToPx(40.0f), loaderOffset + topPadding);
        }

        gridView.setPadding(padding, topPadding, padding, 0);
        // Without clipping, rows scroll through the padded area behind the bars. The grid is then
        // handed to the parent's topBarController with index 0, the same value onPageSelected
        // passes to setCurrentIndex for this tab.
        gridView.setClipToPadding(false);

        //topbar controller
        ((AudioListFragment) getParentFragment()).topBarController.attachListView(
                gridView, refreshLayout, true, topPadding, 0
        );

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens MainFragmentActivity with fragment code 33 and the tapped artist's name;
                // the adapter check skips taps when no adapter has been built.
                if (artistsAdapter != null) {
                    Artist artist = artistsAdapter.getItem(position);
                    Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 33);
                    intent.putExtra("name", artist.name);
                    getActivity().startActivity(intent);
                }
            }
        });
		return rootView;
		}
	}
	
	/**
	 * Built like ArtistsFragment, except it registers with the top-bar controller before loading,
	 * passes index 1, and pauses image loading while the grid scrolls.
	 */
	public static class AlbumsFragment extends Fragment {
		
		AlbumListAdapter2 albumsAdapter;
		GridView gridView;
		SwipeRefreshLayout refreshLayout;
		
		/**
		 * Same contract as the artists reload: a fresh database read each call, so it needs
		 * onCreateView to have run.
		 */
		public void reload() {

	        albumsAdapter = new AlbumListAdapter2(getActivity(), loadAlbums(), true);

	        gridView.setAdapter(albumsAdapter);
	        refreshLayout.setRefreshing(false);
	    }
		
		/**
		 * Reads the per-user "albums" table; the "name" column becomes the album title and the
		 * "artist" column a bare Artist holding only a name. The list is ordered by artist name
		 * ignoring case, not by title; Collections.sort is stable, so albums by the same artist
		 * keep their table order.
		 */
		public ArrayList<Album> loadAlbums(){
			
			ArrayList<Album> list = new ArrayList<Album>();
	        String tableName = "albums" + String.valueOf(AccountCache.userId);
	        ImportantAlbumsHelper ih = new ImportantAlbumsHelper(getActivity(), tableName);
	        SQLiteDatabase db = ih.getWritableDatabase();
	        ih.createTable(db);

	        Cursor cursor = db.query(tableName, null, null, null, null, null, null);
	        if (cursor.moveToFirst()) {
	            int albumMbidColIndex = cursor.getColumnIndex("mbid");
	            int albumTitleColIndex = cursor.getColumnIndex("name");
	            int albumImageColIndex = cursor.getColumnIndex("image");
	            int albumArtistColIndex = cursor.getColumnIndex("artist");

	            do {
	                try {
	                    Album album = new Album();
	                    Artist artist = new Artist();

	                    album.mbid = cursor.getString(albumMbidColIndex);
	                    album.title = cursor.getString(albumTitleColIndex);
	                    album.imageExtraLarge = cursor.getString(albumImageColIndex);
	                    album.imageLarge = cursor.getString(albumImageColIndex);
	                    artist.name = cursor.getString(albumArtistColIndex);
	                    album.artist = artist;

	                    list.add(album);

	                } catch (Exception ignored) {}

	            } while (cursor.moveToNext());
	            cursor.close();
	        } else {
	            cursor.close();
	        }

	        ih.close();
	        //sorted
	        Collections.sort(list, new Comparator<Album>() {
	            int compareAlbums(Album o1, Album o2) {
	                return o1.artist.name.compareToIgnoreCase(o2.artist.name);
	            }

	            @Override
	            public int compare(Album lhs, Album rhs) {
	                return compareAlbums(lhs, rhs);
	            }
	        });

	        return list;
		}
		@Override
	    public void onActivityCreated(Bundle savedInstanceState) {
			
			super.onActivityCreated(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.grid_view_page, null);
		
		gridView = (GridView) rootView.findViewById(R.id.lvContacts);
		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((AudioListFragment) getParentFragment()).refreshAll();
            }
        });
        refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);

        int padding = getResources().getInteger(R.integer.side_card_padding_multiplier) *
                (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3);

        int topPadding = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
        int loaderOffset = Utils.dpToPx(22.0f);

        if (!Utils.isTablet()) {
            refreshLayout.setProgressViewOffset(false, 0, loaderOffset + topPadding);
        } else {
            refreshLayout.setProgressViewOffset(true, topPadding - Utils.dpToPx(40.0f), loaderOffset + topPadding);
        }

        gridView.setPadding(padding, topPadding, padding, 0);
        gridView.setClipToPadding(false);

        //topbar controller
        ((AudioListFragment) getParentFragment()).topBarController.attachListView(
                gridView, refreshLayout, true, topPadding, 1
        );

        //set grid
        if (Lounge.adaptiveLayout) {
            gridView.setBackgroundColor(Color.WHITE);
            gridView.setNumColumns(getActivity().getResources().getInteger(R.integer.groups_col_num_material));
        }

        reload();

        // Both flags true make the image loader pause while the grid is dragged and while it
        // flings.
        gridView.setOnScrollListener(new com.nostra13.universalimageloader.core.assist.PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (albumsAdapter != null) {
                    Album album = albumsAdapter.getItem(position);
                    Intent intent = null;
                    // Tablets show the album in FloatingActivity, phones in MainFragmentActivity;
                    // either way fragment code 36 is sent with the album title and artist name.
                    if (Utils.isTablet()) {
                        intent = new Intent(getActivity(), FloatingActivity.class);
                    } else {
                        intent = new Intent(getActivity(), MainFragmentActivity.class);
                    }
                    intent.putExtra("fragment", 36);
                    intent.putExtra("albumName", album.title);
                    intent.putExtra("artistName", album.artist.name);
                    getActivity().startActivity(intent);
                }
            }
        });
		return rootView;
		}
	}
	
	public com.perm.kate.api.a_2 vkApi;
	

	/**
	 * A non-static inner class so titleFor can reach the outer fragment's getActivity; the order
	 * of the list passed in is the tab order.
	 */
	public class TabsPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;

		public TabsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		/**
		 * Position 0 gives the upper-cased artists string and 1 the albums string; any other
		 * position returns null.
		 */
		public String titleFor(int position){
			
			String title = null;
			
			switch (position) {
			
			case 0:
				title = getActivity().getResources().getString(R.string.artists).toUpperCase();
				break;
			case 1:
				title = getActivity().getResources().getString(R.string.albums).toUpperCase();
				break;
			}
			return title;
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titleFor(position);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		// Asks the host to rebuild its options menu so this fragment's menu entries replace those
		// of the previous screen.
		getActivity().invalidateOptionsMenu();

		// Stays null when there is no token.
		if (AccountCache.token!=null) vkApi = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
		
		// Stores 37 in AccountCache.maxLetters and persists it under "audios_mode"; commit writes
		// synchronously before onCreate continues.
		AccountCache.maxLetters = 37;
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .edit().putInt("audios_mode", AccountCache.maxLetters).commit();
		
		getArguments();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		
		inflater.inflate(R.menu.music_main_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
	
		// The adaptive layout and the older layout must both provide the pager, tab strip, top
		// bar, tabs layout and shadow ids looked up below.
		View rootView = inflater.inflate(Lounge.adaptiveLayout ? R.layout.groups_fragment_material : R.layout.vk_groups_fragment, null);

		
		hostActivity = getActivity();

        viewPager = (ViewPager) rootView.findViewById(R.id.vkGroupsViewPager);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.vkGroupsTabStrip);

        AwesomeActivity aa = ((AwesomeActivity) getActivity());
        toolbar = aa.getToolbar();
        aa.setBusy(false);
        actionBar = aa.getSupportActionBar();

        View topActionBar = rootView.findViewById(R.id.top_bar);
        int topActionBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);

        View tt = rootView.findViewById(R.id.tabs_layout);
        View ts = rootView.findViewById(R.id.tabs_shadow);

        // From API 21 the tab layout casts its own elevation shadow; older releases show the
        // separate shadow view instead.
        if (Build.VERSION.SDK_INT >= 21) {
            tt.setBackgroundColor(Color.WHITE);
            tt.setElevation(7.0f);
        } else {
            ts.setVisibility(View.VISIBLE);
        }

        // The controller moves the top bar, whose height is one action bar, together with the tab
        // layout and the host activity's container registered as headers.
        topBarController = new TabScrollHelper(topActionBar, topActionBarHeight);
        topBarController.addHeader(tt, false, ts, true, true);
        topBarController.addHeader(((AwesomeActivity) getActivity()).getContainer(), false, null);

        //tabs
        Utils.styleTabs(tabStrip, true);


		// Without this flag onCreateOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);

		fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        
        // The adapter and its fragment list are built once per instance, so when the view is
        // re-created the same children are reused rather than new ones added.
        if (pagerAdapter == null) {
            List<Fragment> fragments = new Vector<Fragment>();

            // findOrInstantiate reads viewPager's id, so these calls must stay after viewPager is
            // assigned.
            fragments.add(findOrInstantiate(0, ArtistsFragment.class));
            fragments.add(findOrInstantiate(1, AlbumsFragment.class));

            pagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), fragments);
        }

        viewPager.setAdapter(pagerAdapter);
        // With only two pages, a limit of 4 keeps both alive, so both children have views and
        // refreshAll can reload either tab at any time.
        viewPager.setOffscreenPageLimit(4);
        
        // These casts depend on the list order above: position 0 artists, position 1 albums.
        artistsFragment = (ArtistsFragment) pagerAdapter.getItem(0);
        albumsFragment = (AlbumsFragment) pagerAdapter.getItem(1);

        Spinner spinner = ((AwesomeActivity) getActivity()).getSpinner();
        spinner.setVisibility(View.VISIBLE);
        actionBar.setDisplayShowTitleEnabled(false);

        String[] values = getActivity().getResources().getStringArray(R.array.music_navigation);
        TypefaceSpinnerAdapter sa = new TypefaceSpinnerAdapter(
                getActivity(),
                values,
                getActivity().getResources().getString(R.string.messages)
        );

        spinner.setAdapter(sa);
        // Preselects position 3, which the listener below maps to code 37.
        spinner.setSelection(3);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                
            	if (ignoreNextSelection) {
                    ignoreNextSelection = false;
                } else {
                    // Positions 0 to 3 map to codes 26, 42, 38 and 37; any other position leaves
                    // the code at 0.
                    int fragment = 0;
                    Bundle data = new Bundle();

                    switch (position) {

                        case 0:
                        	fragment = 26;
                        	break;
                        case 1:
                            fragment = 42;
                        	break;
                        case 2:
                            fragment = 38;
                        	break;
                        case 3:
                            fragment = 37;
                    }

                    FragmentActivity activity = getActivity();

                    // MainActivity receives the code under "fragmentCode"; MainFragmentActivity
                    // receives it under "fragment" together with the user id; any other host gets
                    // nothing.
                    if (activity instanceof MainActivity) {
                        data.putInt("fragmentCode", fragment);
                        ((MainActivity) getActivity()).switchFragment(data, false);

                    } else if (activity instanceof MainFragmentActivity) {
                        data.putInt("fragment", fragment);
                        data.putLong("user_id", AccountCache.userId);
                        ((MainFragmentActivity) getActivity()).showFragment(data);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores the last tab shown, saved in AccountCache.noteOffset by onPageSelected, before
        // the tab strip binds to the pager.
        viewPager.setCurrentItem(AccountCache.noteOffset);
        tabStrip.setViewPager(viewPager);

        // The listener is registered on the tab strip, which after setViewPager passes the pager's
        // page events on to it.
        tabStrip.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Remembers the tab for the next time this view is built and tells the top-bar
                // controller which grid is now in front.
                AccountCache.noteOffset = position;
                topBarController.setCurrentIndex(position);
            }
        });

		return rootView;
		
	
	
	}

	/**
	 * FragmentPagerAdapter tags the fragments it adds as "android:switcher:<pager id>:<position>",
	 * so after a restore the child manager already holds them; with a pager id of 5, position 1
	 * looks up "android:switcher:5:1". Reusing the found fragment avoids a second copy; only when
	 * none exists is a new one created from the class name.
	 */
	private Fragment findOrInstantiate(int position, Class<?> cls) {
		Fragment existing = getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
		return existing != null ? existing : Fragment.instantiate(getActivity(), cls.getName());
	}

	@Override
	public void onDestroy(){
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		
		super.onViewCreated(view, savedInstanceState);
	}
}
