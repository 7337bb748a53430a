/*
 * Shows one music genre as a two-tab pager: a track list built from this fragment's arguments, and
 * a grid of artists for the genre. onCreate reads the genre id and title from the arguments and
 * retains the instance. onCreateView builds the tab fragments only once and keeps the adapter for
 * later view recreations. A TabScrollHelper is given the tab header and the activity container and
 * is told which page is selected. The nested ArtistsFragment reaches back to this parent for the
 * genre tag and the scroll helper, and loads its artists on a background thread the first time it
 * has no adapter.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.quavoto.inhalerlite.LastfmApi.Artist;

import java.util.List;
import java.util.Vector;

public class GenreFragment extends Fragment {
    Bundle arguments;
    int genre;
    String title;
    android.support.v4.view.ViewPager viewPager;
    TabsAdapter pagerAdapter;
    PagerSlidingTabStrip tabStrip;
    Animation fadeOutAnimation;
    Animation fadeInAnimation;
    Context context;
    ActionBar actionBar;
    Toolbar toolbar;
    public com.perm.kate.api.a_2 api;
    AudioListFragment3 bridge;
    ArtistsFragment currentFragment;
    protected TabScrollHelper tabsController;

    /**
     * Pager adapter over a fixed list of page fragments; its titles come from string resources,
     * and only positions 0 and 1 have one.
     */
    public class TabsAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public TabsAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        public String titleFor(int position) {
            // Positions above 1 match no case and return a null title.
            String title = null;
            switch (position) {
                case 0:
                    // Titles are read through getActivity(), so they can only be built while the
                    // fragment is attached.
                    title = getActivity().getResources().getString(R.string.top_tracks).toUpperCase();
                    break;
                case 1:
                    title = getActivity().getResources().getString(R.string.top_artists).toUpperCase();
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

    // Maps the genre id passed in the arguments to the tag used for the artist lookup
    public String genreName() {
        // An id with no case, such as 20, or 0 when the "genre" argument is absent, returns the
        // empty string; id 18 is mapped to the empty string explicitly.
        String genreName = "";
        switch (genre) {
            case 1:
                genreName = "rock";
                break;
            case 2:
                genreName = "pop";
                break;
            case 3:
                genreName = "hip hop";
                break;
            case 4:
                genreName = "easy listening";
                break;
            case 5:
                genreName = "dance house";
                break;
            case 6:
                genreName = "instrumental";
                break;
            case 7:
                genreName = "metal";
                break;
            case 8:
                genreName = "dubstep";
                break;
            case 9:
                genreName = "jazz blues";
                break;
            case 10:
                genreName = "drum n bass";
                break;
            case 11:
                genreName = "trance";
                break;
            case 12:
                genreName = "chanson";
                break;
            case 13:
                genreName = "ethnic";
                break;
            case 14:
                genreName = "acoustic";
                break;
            case 15:
                genreName = "reggae";
                break;
            case 16:
                genreName = "classical";
                break;
            case 17:
                genreName = "indie";
                break;
            case 18:
                genreName = "";
                break;
            case 19:
                genreName = "speech";
                break;
            case 21:
                genreName = "alternative";
                break;
            case 22:
                genreName = "disco";
                break;
        }
        return genreName;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields across configuration changes, so onCreate runs once
        // and onCreateView can reuse pagerAdapter and its page fragments.
        setRetainInstance(true);
        // api is created only when the account token is already set; otherwise it stays null.
        if (AccountCache.token != null) {
            api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        }
        // Kept as a field because onCreateView later adds a flag to this bundle and passes it to
        // the track list; it stays null if the fragment was created without arguments.
        arguments = getArguments();
        if (arguments != null) {
            genre = arguments.getInt("genre");
            title = arguments.getString("title");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.music_main_fragment, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflated with no parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.groups_fragment_material, null);
        context = getActivity();
        viewPager = (android.support.v4.view.ViewPager) view.findViewById(R.id.vkGroupsViewPager);

        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.vkGroupsTabStrip);

        // The host must be an AwesomeActivity; its toolbar, action bar and container are all used
        // below.
        AwesomeActivity activity = (AwesomeActivity) getActivity();
        toolbar = activity.getToolbar();
        activity.setBusy(false);
        actionBar = activity.getSupportActionBar();

        final int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        View tabsLayout = view.findViewById(R.id.tabs_layout);
        View tabsShadow = view.findViewById(R.id.tabs_shadow);
        // On API 21 and later the tab bar gets a white background and an elevation shadow; older
        // versions show the separate shadow view instead.
        if (Build.VERSION.SDK_INT >= 21) {
            tabsLayout.setBackgroundColor(Color.WHITE);
            tabsLayout.setElevation(7.0F);
        } else {
            tabsShadow.setVisibility(View.VISIBLE);
        }
        // Uses the toolbar height in pixels, read from the actionbar_size dimension above.
        tabsController = new TabScrollHelper(null, toolbarHeight);
        // Registers both the tab bar and the activity container as headers, so the helper can
        // adjust them together.
        tabsController.addHeader(tabsLayout, false, tabsShadow, true, true);
        tabsController.addHeader(((AwesomeActivity) getActivity()).getContainer(), false, null);

        setHasOptionsMenu(true);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        // Built only on the first view creation; after a configuration change the retained
        // instance reuses the same adapter and page list.
        if (pagerAdapter == null) {
            List<Fragment> fragments = new Vector<Fragment>();
            bridge = new AudioListFragment3();
            // Adds "new_pager" to this fragment's own argument bundle and passes it to the track
            // list on page 0. ArtistsFragment on page 1 gets no arguments and reads its genre from
            // this parent instead.
            arguments.putBoolean("new_pager", true);
            fragments.add(AudioListFragment3.newInstance(arguments));
            fragments.add(Fragment.instantiate(getActivity(), ArtistsFragment.class.getName()));
            // Uses the child fragment manager, so the pages are children of this fragment and
            // getParentFragment() in ArtistsFragment returns it.
            pagerAdapter = new TabsAdapter(getChildFragmentManager(), fragments);
        }

        viewPager.setAdapter(pagerAdapter);
        // With only two pages, a limit of 5 keeps both page fragments alive, so switching tabs
        // does not rebuild the artist grid.
        viewPager.setOffscreenPageLimit(5);

        // Adaptive layout styles the tab strip through Utils and may show an extra shadow;
        // otherwise the indicator and background colours come from the current theme.
        if (Lounge.adaptiveLayout) {
            Utils.styleTabs(tabStrip, true);
            View shadow = view.findViewById(R.id.shadow);
            if (Lounge.legacyEffects && shadow != null) {
                shadow.setVisibility(View.VISIBLE);
            }
        } else {
            tabStrip.setIndicatorColor(Lounge.themeManager.indicatorColor);
            tabStrip.setTabBackgroundColor(Lounge.themeManager.overlayAlpha);
        }

        // The cast relies on the page order built above, where index 1 is the ArtistsFragment;
        // reordering that list would make it fail.
        currentFragment = (ArtistsFragment) pagerAdapter.getItem(1);
        ((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(title);
        tabStrip.setViewPager(viewPager);
        // Only page selection is handled: the scroll helper is told the newly selected index so
        // that it follows that page.
        tabStrip.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                tabsController.setCurrentIndex(i);
            }


        });


        return view;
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
     * Artist grid page for the parent's genre; it must be hosted by GenreFragment, because it
     * casts getParentFragment() both when building its view and when loading.
     */
    public static class ArtistsFragment extends Fragment {

        GridView grid;
        ArtistAdapter adapter;
        ProgressBar progressBar;

        public void loadArtists() {
            // Uses the thread pool executor, so this load does not queue behind other AsyncTasks
            // on the default serial executor.
            new ArtistsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.grid_view_page, null);

            SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            // Pull-to-refresh is turned off; a load only happens when the fragment has no adapter
            // yet.
            swipeLayout.setEnabled(false);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            grid = (GridView) view.findViewById(R.id.lvContacts);
            if (Lounge.adaptiveLayout) {
                grid.setBackgroundColor(Color.WHITE);
                grid.setNumColumns(getActivity().getResources().getInteger(R.integer.groups_col_num_material));
            }
            Resources resources = getResources();
            // 4 dp converted to pixels, used as padding on every side and added to the header
            // height.
            int pixels = Utils.dpToPx(4.0F);
            // Top padding leaves room for the toolbar and tab strip. For example, with
            // actionbar_size 56 px, tabstrip_size 48 px and 4 dp equal to 8 px, headerHeight is
            // 112 px.
            int headerHeight = resources.getDimensionPixelSize(R.dimen.actionbar_size) + resources.getDimensionPixelSize(R.dimen.tabstrip_size) + pixels;
            grid.setPadding(pixels, headerHeight, pixels, pixels);
            // Lets grid items scroll into the padded header area instead of being clipped at the
            // padding edge.
            grid.setClipToPadding(false);
            ((GenreFragment) getParentFragment()).tabsController.attachListView(grid, null, true, headerHeight, 1);
            // When the fragment still holds an adapter from an earlier load, the grid is
            // reattached to it without a new request.
            if (adapter == null) {
                loadArtists();
            } else {
                grid.setAdapter(adapter);
            }

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Clicks before the first load finishes are ignored, because adapter is still
                    // null.
                    if (adapter != null) {
                        Artist artist = adapter.getItem(i);
                        // Each click starts a new activity, and the chosen artist is passed only
                        // by its name.
                        Intent artistIntent = new Intent(getActivity(), MainFragmentActivity.class);
                        artistIntent.putExtra("fragment", 33);
                        artistIntent.putExtra("name", artist.name);
                        getActivity().startActivity(artistIntent);
                    }
                }
            });

            return view;
        }

        /**
         * Loads the genre's artists off the main thread. onPreExecute and onPostExecute run on the
         * main thread and touch the views, while doInBackground only builds the adapter.
         */
        class ArtistsLoadTask extends AsyncTask<Void, Void, Void> {
            com.quavoto.inhalerlite.LastfmApi.LastfmClient api;
            boolean ok = true;
            ArtistAdapter built;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The client is created on the main thread before the background step needs it.
                api = new com.quavoto.inhalerlite.LastfmApi.LastfmClient(AppConfig.appKey, getActivity(), null);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Reads the genre tag from the parent on the background thread; "" is passed
                    // through unchanged for unmapped ids.
                    String genre = ((GenreFragment) getParentFragment()).genreName();
                    // onPostExecute uses the adapter this task builds from its own result.
                    built = new ArtistAdapter(getActivity(), api.getTagArtists(genre));
                } catch (Exception ex) {
                    // Any exception leaves ok false, so onPostExecute only hides the progress bar
                    // and keeps whatever adapter was there before.
                    ok = false;
                    Utils.logError("Can't get audios. " + ex.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Exceptions while updating the views are logged rather than thrown on the main
                // thread.
                try {
                    progressBar.setVisibility(View.GONE);
                    if (ok) {
                        adapter = built;
                        grid.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    Utils.logError("Can't set audios. " + e.getMessage());
                }
            }
        }
    }
}
