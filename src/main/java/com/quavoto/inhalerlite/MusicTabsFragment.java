/*
 * Hosts a four-page music screen: a ViewPager of recommended tracks, top artists, top tracks and
 * genres under a tab strip, with a top bar that a TabScrollHelper moves as the pages scroll. The
 * parent builds the pager, the helper and the toolbar spinner in onCreateView. Each child page
 * later reaches back through getParentFragment to attach its list to that helper, so the helper
 * must exist before the pages create their views. The selected tab is kept in
 * AccountCache.groupOffset, and choosing another spinner entry asks the hosting activity to switch
 * to a different fragment by numeric code. Top artists are loaded from a Last.fm client on a
 * background task and cached in AccountCache.topArtists, while genres are a fixed local list.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.quavoto.inhalerlite.LastfmApi.Artist;
import com.quavoto.inhalerlite.LastfmApi.LastfmClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MusicTabsFragment extends Fragment {
    Context context;
    android.support.v4.view.ViewPager viewPager;
    PagerSlidingTabStrip tabStrip;
    PagerAdapter pagerAdapter;
    ActionBar actionBar;
    Toolbar toolbar;
    ArtistsFragment artistsFragment;
    AudioListFragment4 recommendedFragment;
    FriendsFragment friendsFragment;
    AudioListFragment3 topTracksFragment;
    Animation fadeOutAnimation;
    Animation fadeInAnimation;
    protected TabScrollHelper topBarController;
    /**
     * Read once by ArtistsFragment after its first layout, to start its refresh indicator when the
     * parent marks a load as running.
     */
    boolean refreshing = false;
    public com.perm.kate.api.a_2 api;
    /**
     * The spinner reports the initial selection made by setSelection(2) as an ordinary
     * onItemSelected call. This flag swallows that first call so the screen does not navigate away
     * as soon as it opens.
     */
    boolean skipSpinnerEvent = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().invalidateOptionsMenu();
        // Without a token no client is made and api stays null.
        if (AccountCache.token != null) {
            api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        }
        // 38 is the same code the spinner sends for its position 2, the entry selected when this
        // screen opens. It is saved under "audios_mode" in the default preferences, and commit()
        // writes it synchronously.
        AccountCache.maxLetters = 38;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefs.edit().putInt("audios_mode", AccountCache.maxLetters).commit();
        getArguments();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.music_main_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The material layout is used when Lounge.adaptiveLayout is set, the same switch the album
        // rows use.
        View v = inflater.inflate(Lounge.adaptiveLayout ? R.layout.groups_fragment_material: R.layout.vk_groups_fragment, null);
        context = getActivity();
        viewPager = (android.support.v4.view.ViewPager) v.findViewById(R.id.vkGroupsViewPager);
        tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.vkGroupsTabStrip);
        AwesomeActivity awesomeActivity = ((AwesomeActivity)getActivity());
        toolbar = awesomeActivity.getToolbar();
        awesomeActivity.setBusy(false);
        actionBar = awesomeActivity.getSupportActionBar();
        View topBar = (View) v.findViewById(R.id.top_bar);
        topBar.setBackgroundColor(Lounge.themeManager.baseColor);
        int minToolbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        View tabsLayout = (View) v.findViewById(R.id.tabs_layout);
        View tabsShadow = (View) v.findViewById(R.id.tabs_shadow);
        // On Lollipop and later the tab bar gets an opaque white background (-1 as an ARGB int)
        // and no elevation, and the separate shadow view is used. Older versions hide that shadow
        // view.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            tabsLayout.setBackgroundColor(-1);
            tabsLayout.setElevation(0);
        } else {
            tabsShadow.setVisibility(View.GONE);
        }

        // attach views to a slider
        topBarController = new TabScrollHelper(topBar, minToolbarHeight);
        // The tab bar and the activity's container are registered as headers. The helper is built
        // before the pager gets its adapter because the pages look it up when their views are
        // created.
        topBarController.addHeader(tabsLayout, true, tabsShadow, true, true);
        topBarController.addHeader(((AwesomeActivity)getActivity()).getContainer(), false, null);

        Utils.styleTabs(tabStrip, false);
        setHasOptionsMenu(true);
        fadeOutAnimation= AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeInAnimation= AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        // The page fragments are built once per MusicTabsFragment instance, and when the view is
        // recreated the same adapter and fragments are reused.
        if (pagerAdapter == null) {
            List<Fragment> fragments = new Vector<Fragment>();
            // The order here fixes each page's index: the casts below and getTitleText both rely
            // on recommended, artists, top tracks and genres being at 0 to 3.
            fragments.add(Fragment.instantiate(getActivity(), AudioListFragment4.class.getName()));
            fragments.add(Fragment.instantiate(getActivity(), ArtistsFragment.class.getName()));
            fragments.add(Fragment.instantiate(getActivity(), AudioListFragment3.class.getName()));
            fragments.add(Fragment.instantiate(getActivity(), FriendsFragment.class.getName()));
            pagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);
        }
        viewPager.setAdapter(pagerAdapter);
        // A limit of 6 exceeds the four pages, so every page stays created and each one attaches
        // its list to topBarController, not just the visible page.
        viewPager.setOffscreenPageLimit(6);

        // The casts depend on the insertion order above, and a reordered list would throw
        // ClassCastException here.
        recommendedFragment = (AudioListFragment4)pagerAdapter.getItem(0);
        artistsFragment = (ArtistsFragment) pagerAdapter.getItem(1);
        topTracksFragment = (AudioListFragment3)pagerAdapter.getItem(2);
        friendsFragment = (FriendsFragment) pagerAdapter.getItem(3);

        Spinner spinner = awesomeActivity.getSpinner();
        spinner.setVisibility(View.VISIBLE);
        actionBar.setDisplayShowTitleEnabled(false);
        String[] entries = getActivity().getResources().getStringArray(R.array.music_navigation);
        TypefaceSpinnerAdapter spinnerAdapter = new TypefaceSpinnerAdapter(getActivity(), entries, getActivity().getResources().getString(R.string.messages));
        spinner.setAdapter(spinnerAdapter);
        // Position 2 is this screen's own entry, which maps to code 38 in the switch below.
        spinner.setSelection(2);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                if (skipSpinnerEvent) {
                    skipSpinnerEvent = false;
                } else {
                    Bundle bundle = new Bundle();
                    int fragmentCode = 0;
                    // A position outside 0 to 3 leaves the code at 0.
                    switch (selectedItemPosition) {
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
                    Activity activity = getActivity();
                    // The two host activities read the code under different keys: MainActivity
                    // under "fragmentCode", and MainFragmentActivity under "fragment" together
                    // with the current user id. Any other activity ignores the selection.
                    if (activity instanceof MainActivity) {
                        bundle.putInt("fragmentCode", fragmentCode);
                        ((MainActivity) getActivity()).switchFragment(bundle, false);
                    } else if (activity instanceof MainFragmentActivity) {
                        bundle.putInt("fragment", fragmentCode);
                        bundle.putLong("user_id", AccountCache.userId);
                        ((MainFragmentActivity) getActivity()).showFragment(bundle);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Restores the last tab shown. ViewPager clamps an index beyond the last page to the final
        // page, so a stored 5 opens page 3.
        viewPager.setCurrentItem(AccountCache.groupOffset);
        tabStrip.setViewPager(viewPager);
        // The listener is set on the tab strip after setViewPager, since the strip takes the
        // pager's page events and forwards them here.
        tabStrip.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Saving the index here lets the next opening of this screen return to the same
                // tab, and the helper is told which page's list now drives the bar.
                AccountCache.groupOffset = position;
                topBarController.setCurrentIndex(position);
            }
        });

        return v;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Serves a fixed list of fragments that are already built. FragmentPagerAdapter calls getItem
     * only for pages not yet held by the child fragment manager.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitleText(position);
        }
        /**
         * Titles are uppercased resource strings, and a position outside 0 to 3 yields null.
         */
        public String getTitleText(int position) {
            String titleText = null;
            switch (position) {
                case 0:
                    titleText = getActivity().getResources().getString(R.string.recommended_tracks).toUpperCase();
                    break;
                case 1:
                    titleText = getActivity().getResources().getString(R.string.top_artists).toUpperCase();
                    break;
                case 2:
                    titleText = getActivity().getResources().getString(R.string.top_tracks).toUpperCase();
                    break;
                case 3:
                    titleText = getActivity().getResources().getString(R.string.genres).toUpperCase();
                    break;
            }
            return titleText;
        }
    }

    /**
     * Shows a fixed list of genres, and a tap opens that genre's page in another activity.
     */
    public static class FriendsFragment extends Fragment {

        ListView listView;
        SwipeRefreshLayout refreshLayout;
        ArtistAdapter3 adapter = null;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.vk_friends_page, null);
            listView = (ListView) v.findViewById(R.id.lvContacts);
            refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
            refreshLayout.setEnabled(false);
            // When the fragment instance survives a view rebuild, the existing adapter is
            // reattached instead of rebuilding the list.
            if (adapter != null) {
                listView.setAdapter(adapter);
            } else {
                // genre ids 1..22, without 20
                ArrayList<com.perm.kate.api.s> genres = new ArrayList<>();
                // Ids 1 to 22 with 20 skipped give 21 genres.
                for (int i = 1; i <= 22; i++) {
                    if (i != 20) {
                        com.perm.kate.api.s genre = new com.perm.kate.api.s();
                        genre.a = i;
                        genres.add(genre);
                    }
                }
                adapter = new ArtistAdapter3(getActivity(), genres);
                adapter.setShadowed(true);
                adapter.setShadowed(true);
                listView.setAdapter(adapter);
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (adapter != null) {
                        com.perm.kate.api.s item = adapter.getItem(position);
                        Intent intent;
                        // Phones open the genre in MainFragmentActivity and tablets in
                        // FloatingActivity. Both get fragment code 41, the genre id and its name
                        // from Utils.getGenreName.
                        if (!Utils.isTablet()){
                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                        } else {
                            intent = new Intent(getActivity(), FloatingActivity.class);
                        }
                        intent.putExtra("fragment", 41);
                        intent.putExtra("new", true);
                        intent.putExtra("genre", item.a);
                        intent.putExtra("title", Utils.getGenreName(item.a));
                        getActivity().startActivity(intent);
                    }
                }
            });

            // Side padding is the multiplier times a third of the action bar height, plus 8dp, and
            // the third uses integer division. With a multiplier of 2 and a 168px bar, that is 2 ×
            // 56 = 112px plus 8dp.
            int padding = getResources().getInteger(R.integer.side_card_padding_multiplier) * (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3) + Utils.dpToPx(8.0F);
            // Top padding clears the toolbar and the tab strip plus 8dp, so the first row starts
            // below them. setClipToPadding(false) further down lets rows scroll under the bars.
            int minTabsHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size) + Utils.dpToPx(8.0F);
            int reserveSpace = Utils.dpToPx(22.0F);
            // On phones the pull indicator travels from the top to 22dp below the bars. On tablets
            // it starts 40dp above the bars' lower edge and scales in.
            if (!Utils.isTablet()) {
                refreshLayout.setProgressViewOffset(false, 0, minTabsHeight + reserveSpace);
            } else {
                refreshLayout.setProgressViewOffset(true, minTabsHeight - Utils.dpToPx(40.0F), minTabsHeight + reserveSpace);
            }

            listView.setDrawSelectorOnTop(true);
            ViewGroup ptrLayout = (ViewGroup) v.findViewById(R.id.ptr_layout);
            // A color of 0 makes the pull-to-refresh container transparent.
            ptrLayout.setBackgroundColor(0);
            listView.setPadding(padding, minTabsHeight, padding, 0);
            listView.setClipToPadding(false);
            ((MusicTabsFragment)getParentFragment()).topBarController.attachListView(listView, refreshLayout, true, minTabsHeight, 3);

            return v;
        }


    }

    /**
     * Top artists page: a grid backed by the cached chart list, reloaded from Last.fm on a
     * pull-down or when the cache is empty.
     */
    public static class ArtistsFragment extends Fragment {

        GridView gridView;
        SwipeRefreshLayout refreshLayout;
        ArtistAdapter adapter = null;


        public void reloadArtists() {
            // THREAD_POOL_EXECUTOR lets the load run alongside other AsyncTasks instead of queuing
            // behind them on the serial default executor. Each call starts a new task, so repeated
            // pulls can run loads in parallel.
            new LoadArtistsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.grid_view_page, null);
            gridView = (GridView) v.findViewById(R.id.lvContacts);
            refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reloadArtists();
                }
            });
            refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);

            refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // apply the parent's refresh state once, after the first layout pass,
                            // keeping the indicator of a load that is already running
                            refreshLayout.setRefreshing(refreshLayout.isRefreshing() || ((MusicTabsFragment)getParentFragment()).refreshing);
                            refreshLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });

            if (Lounge.adaptiveLayout) {
                // With the adaptive layout the column count comes from a resource, so it can
                // differ by screen configuration.
                gridView.setNumColumns(getActivity().getResources().getInteger(R.integer.groups_col_num_material));
            }
            // A non-empty cache is shown at once and an existing adapter is kept. An empty cache
            // starts a load and leaves the grid without an adapter until that load finishes.
            if (AccountCache.topArtists.size() > 0) {
                if (adapter == null) adapter = new ArtistAdapter(getActivity(), AccountCache.topArtists);
            } else {
                reloadArtists();
            }
            if (adapter != null){
                gridView.setAdapter(adapter);
            }

            int padding = Utils.dpToPx(4.0F);
            int minToolbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            // Top padding is the action bar plus the tab strip plus the 4dp side padding plus 6dp.
            // The refresh offsets below follow the same phone and tablet rule as the genre page.
            int minTabsHeight = minToolbarHeight + getResources().getDimensionPixelSize(R.dimen.tabstrip_size) + padding + Utils.dpToPx(6.0F);
            int reserveSpace = Utils.dpToPx(22.0F);
            if (!Utils.isTablet()) {
                refreshLayout.setProgressViewOffset(false, 0, minTabsHeight + reserveSpace);
            } else {
                refreshLayout.setProgressViewOffset(true, minTabsHeight - Utils.dpToPx(40.0F), minTabsHeight + reserveSpace);
            }
            gridView.setPadding(padding, minTabsHeight, padding, padding);
            gridView.setClipToPadding(false);
            ((MusicTabsFragment)getParentFragment()).topBarController.attachListView(gridView, refreshLayout, true, minTabsHeight, 1);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    if (adapter != null) {
                        // Opens MainFragmentActivity with fragment code 33 and the artist's name,
                        // and tablets use the same activity here.
                        Artist artist = adapter.getItem(pos);
                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                        intent.putExtra("fragment", 33);
                        intent.putExtra("name", artist.name);
                        getActivity().startActivity(intent);
                    }
                }
            });
            return v;
        }

        /**
         * Loads the chart of top artists. onPreExecute and onPostExecute run on the UI thread and
         * the fetch runs on a worker thread. The result is passed through the shared
         * AccountCache.topArtists field rather than through the task's return value.
         */
        class LoadArtistsTask extends AsyncTask<Void, Integer, Void> {
            boolean success = true;
            LastfmClient api;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The client and the spinner are set up on the UI thread before the fetch begins.
                api = new LastfmClient(AppConfig.appKey, getActivity(), null);
                refreshLayout.setRefreshing(true);
            }

            /**
             * Called from doInBackground on the worker thread, so it must not touch views.
             */
            protected Void fetchInBackground(Void... params) {
                try {
                    // On an exception nothing is assigned, so the previously cached list stays and
                    // success turns false.
                    AccountCache.topArtists = api.getChartTopArtists();
                } catch (Exception e) {
                    success = false;
                    Utils.logError("Can't get audios. " + e.getMessage());
                }

                return null;
            }

            protected void showResult(Void result) {
                super.onPostExecute(result);
                try {
                    // The indicator is hidden whether or not the fetch worked, but the adapter is
                    // replaced only on success. Any exception while updating the views is logged
                    // and not rethrown.
                    refreshLayout.setRefreshing(false);
                    if (success) {
                        adapter = new ArtistAdapter(getActivity(), AccountCache.topArtists);
                        gridView.setAdapter(adapter);
                    }
                } catch (Exception ex) {
                    Utils.logError("Can't set audios. " + ex.getMessage());
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                return fetchInBackground(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                showResult(result);
            }
        }
    }
}
