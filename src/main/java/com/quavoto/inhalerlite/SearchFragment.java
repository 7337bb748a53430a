/*
 * Drives a search screen with five swipeable pages, for people, groups, music, videos and newsfeed
 * posts, each a nested fragment with its own result list and, on some pages, a filter panel. The
 * outer fragment owns the action-bar search field and the API clients. performSearch starts a
 * SearchTask, which fixes the current pager page in onPreExecute, queries with that page's filter
 * state in the background, and puts the results into that page's static list and a fresh adapter.
 * Pages reach back to the outer fragment through getParentFragment, and a tabCode from the
 * arguments lets one page select itself and search once its view exists. Repost and
 * send-by-message dialogs finish through picker results handled in onActivityResult.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.LastfmApi.Album;
import com.quavoto.inhalerlite.LastfmApi.Artist;
import com.quavoto.inhalerlite.LastfmApi.LastfmClient;
import com.quavoto.inhalerlite.LastfmApi.Track;
import com.quavoto.views.MyViewPager;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Group;
import com.perm.kate.api.User;
import com.perm.kate.api.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Retains its instance across configuration changes (see onCreate), so the pending share fields,
 * the query and the mode flags survive a rotation while views and pages are rebuilt in
 * onCreateView and onViewCreated.
 */
public class SearchFragment extends Fragment {

    /**
     * Set to the hosting activity each time the view is created.
     */
    Context context;

    /**
     * Client built from the cached token and app id on every view creation; SearchTask, LikeTask
     * and MessageTask all make their remote calls through it.
     */
    com.perm.kate.api.a_2 vkApi;
    /**
     * Client used only by the music page, for the tag-based and plain artist and album lookups and
     * the top-track list.
     */
    LastfmClient lastfmApi;
    /**
     * Copied from the edit text on the UI thread in performSearch just before SearchTask starts,
     * so the background work reads a fixed string even if the user keeps typing.
     */
    String searchQuery;
    EditText searchEditText;
    ImageButton searchButton;
    SearchPagerAdapter pagerAdapter;
    MyViewPager viewPager;

    public boolean searchStarted = false;
    /**
     * Query passed in the arguments. performSearch writes it into the edit text once and then
     * clears it; while it is non-null the field does not take focus on view creation.
     */
    String initialQuery = null;
    /**
     * When true, tapping an audio or video finishes the activity with that item as its result
     * instead of opening it, and the pager is locked to one page.
     */
    public boolean pickMode = false;

    /**
     * Set from the arguments; makes the newsfeed page search one wall by uid, pads that page below
     * the toolbar and locks the pager like pickMode.
     */
    protected boolean wallSearch = false;
    /**
     * Wall owner for the wall search; 0 when the argument is absent.
     */
    protected long uid = 0;

    /**
     * Built by showSharePicker for the message option and sent by MessageTask as the only entry of
     * its list argument once a recipient comes back under requestCodeMessage.
     */
    String wallTarget;
    /**
     * Share data held between launching the community picker and receiving its result; the
     * retained instance keeps these values across a rotation while the picker is open.
     */
    long pendingOwnerId;
    long pendingPostId;
    int pendingPostType;

    PeopleFragment peopleFragment;
    GroupsFragment groupsFragment;
    MusicFragment musicFragment;
    VideosFragment videosFragment;
    NewsfeedFragment newsfeedFragment;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Always this instance; kept so code inside inner classes, where this means the inner object,
     * can pass the outer fragment on, as SearchTask does for the newsfeed adapter.
     */
    SearchFragment searchFragment;
    // tab to open and search on start: 1 people, 2 groups, 3 music, 4 videos, 5 newsfeed
    int tabCode;

    /**
     * Used by SearchTask to fade in each page's results after a successful search.
     */
    Animation fadeInAnimation;

    /**
     * onActivityResult switches on the literals 1000 and 2000, so these values and those cases
     * have to change together.
     */
    final int requestCodeMessage = 1000;
    final int requestCodeGroupPick = 2000;

    /**
     * Serves a fixed list of pages. FragmentPagerAdapter attaches each page under a tag built from
     * the pager id and the position, which is what keptPage looks up after the view is rebuilt.
     */
    public class SearchPagerAdapter extends FragmentPagerAdapter {

        /**
         * Order of this list is the page order; position n here is page n in the pager, the tab
         * title for n, and SearchTask case n.
         */
        private List<Fragment> pages;


        public SearchPagerAdapter(FragmentManager manager, List<Fragment> pages) {
            super(manager);
            this.pages = pages;
        }

        /**
         * Maps a page position to its localized, upper-cased title. Positions outside 0 to 4 fall
         * to the default branch and give null, so a sixth page would have no tab title.
         */
        public String getTabTitle(int position) {
            String result = null;
            switch (position) {
                case 0:
                    result = (getActivity().getResources().getString(R.string.people));
                    result = result.toUpperCase();
                    break;
                case 1:
                    result = (getActivity().getResources().getString(R.string.groups));
                    result = result.toUpperCase();
                    break;
                case 2:
                    result = (getActivity().getResources().getString(R.string.music));
                    result = result.toUpperCase();
                    break;
                case 3:
                    result = (getActivity().getResources().getString(R.string.videos));
                    result = result.toUpperCase();
                    break;
                case 4:
                    result = (getActivity().getResources().getString(R.string.newsfeed));
                    result = result.toUpperCase();
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no page is already attached under the
            // position's tag, so after a rebuild the kept page is reused and the pre-built one
            // here is not shown.
            return pages.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }
    }

    /**
     * People page: a contact list plus a filter panel whose widgets SearchTask reads directly in
     * the background, so the field names and the spinner contents here form the query contract.
     */
    public static class PeopleFragment extends Fragment {
        VkContactsAdapter peopleAdapter;
        ListView listView;
        Animation fadeUpAnimation;
        Animation fadeDownAnimation;
        Animation fadeInAnimation;
        Animation fadeOutAnimation;
        Button paramButton;
        public ProgressBar progressBar;
        ViewGroup paramLayout;
        public View shade;
        /**
         * Filled once by CountryLoadTask; the country spinner lists these shifted by one after a
         * placeholder at position 0, so spinner position minus one indexes this list.
         */
        public ArrayList<com.perm.kate.api.q> countries;
        public ArrayAdapter countryAdapter;
        public Spinner countrySpinner;
        public Spinner ageFromSpinner;
        public Spinner ageToSpinner;
        public Spinner relationshipSpinner;
        public CheckBox onlineCheckBox;
        public CheckBox hasPhotoCheckBox;
        public RadioButton anyRadio;
        public RadioButton maleRadio;
        public RadioButton femaleRadio;
        Button cityButton;
        /**
         * Created on the first city click and handed to CityPicker; SearchTask adds its a field as
         * the city only when that field is 0 or more.
         */
        com.perm.kate.api.k selectedCity;
        /**
         * Built lazily on a city click once a real country is chosen, and dropped whenever the
         * country changes or the countries reload.
         */
        CityPicker cityPicker;

        /**
         * Static, so the last results outlive the page's view and instance; SearchTask replaces
         * the whole list rather than adding to it.
         */
        static ArrayList<User> userItems = new ArrayList<User>();
        /**
         * Remembered across view rebuilds so onCreateView can restore the panel state without
         * animation.
         */
        boolean paramsVisible = false;

        /**
         * Shows or hides the filter panel and the shade behind it with animations, then flips the
         * flag. The list is disabled while the panel is open, so item taps do not open profiles
         * behind the shade.
         */
        void toggleParams() {
            if(paramsVisible) {
                paramLayout.setVisibility(View.GONE);
                paramLayout.startAnimation(fadeDownAnimation);
                shade.setVisibility(View.GONE);
                shade.startAnimation(fadeOutAnimation);
                listView.setEnabled(true);
            } else {
                paramLayout.setVisibility(View.VISIBLE);
                paramLayout.startAnimation(fadeUpAnimation);
                shade.setVisibility(View.VISIBLE);
                shade.startAnimation(fadeInAnimation);
                listView.setEnabled(false);
            }
            paramsVisible = !paramsVisible;
        }

        /**
         * Clears the flag first and animates only when the panel is actually showing, so
         * SearchTask can call it at the start of every search without a stray fade-down on an
         * already hidden panel.
         */
        public void hideParams() {
            paramsVisible = false;
            if(paramLayout.getVisibility() == View.VISIBLE) {
                paramLayout.setVisibility(View.GONE);
                paramLayout.startAnimation(fadeDownAnimation);
                shade.setVisibility(View.GONE);
                shade.startAnimation(fadeOutAnimation);
                listView.setEnabled(true);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with no parent, so the root takes no layout params from the container.
            View rootView = inflater.inflate(R.layout.search_page_people, null);
            listView = (ListView)rootView.findViewById(R.id.lvContacts);
            // The adapter wraps the static list, so a view rebuilt after a search shows the
            // previous results at once.
            peopleAdapter = new VkContactsAdapter(getActivity(), userItems, false, false, false, null, false, false);

            ageFromSpinner = (Spinner)rootView.findViewById(R.id.age_from_spinner);
            ageToSpinner = (Spinner)rootView.findViewById(R.id.age_to_spinner);
            countrySpinner = (Spinner)rootView.findViewById(R.id.country_spinner);
            relationshipSpinner = (Spinner)rootView.findViewById(R.id.relationship_spinner);
            anyRadio = (RadioButton)rootView.findViewById(R.id.any_radio);
            femaleRadio = (RadioButton)rootView.findViewById(R.id.female_radio);
            maleRadio = (RadioButton)rootView.findViewById(R.id.male_radio);
            onlineCheckBox = (CheckBox)rootView.findViewById(R.id.only_online_checkbox);
            hasPhotoCheckBox = (CheckBox)rootView.findViewById(R.id.has_photo_checkbox);

            cityButton = (Button) rootView.findViewById(R.id.city_fake_spinner);
            // A city can only be picked after a real country is selected; until then a click may
            // create an empty city object but opens nothing.
            cityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new city object is made only if none exists and is handed to the new
                    // CityPicker, so the object SearchTask later reads is the same one the picker
                    // was given.
                    if(selectedCity == null)
                        selectedCity = new com.perm.kate.api.k();

                    // A picker is built only when countries have loaded and the spinner is past
                    // the placeholder, e.g. position 3 passes the a field of countries.get(2). An
                    // existing picker is reused as is.
                    if(cityPicker == null && countries != null && countrySpinner.getSelectedItemPosition() > 0) {
                        cityPicker = new CityPicker(countries.get(countrySpinner.getSelectedItemPosition() - 1).a,
                                getActivity(), cityButton, selectedCity);
                    }
                    if(cityPicker != null)
                        cityPicker.showCityDialog();
                }
            });

            // Both age spinners get a bare prefix at position 0 followed by ages 14 to 99, 86
            // entries, so position p stands for age p + 13, which is what SearchTask sends:
            // position 1 gives 14 and position 86 gives 99.
            ArrayList<String> ageFromValues = new ArrayList<String>();
            ArrayList<String> ageToValues = new ArrayList<String>();

            String fromPrefix = getString(R.string.from);
            String toPrefix = getString(R.string.to);

            ageFromValues.add(fromPrefix);
            ageToValues.add(toPrefix);
            for(int i=14;i<100;i++) {
                ageFromValues.add(fromPrefix + " " + String.valueOf(i));
                ageToValues.add(toPrefix + " " + String.valueOf(i));
            }

            // The spinners show the plain item layout closed and the dropdown layout when open;
            // both adapters are rebuilt with each view.
            ArrayAdapter<String> adapterFrom = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ageFromValues);
            adapterFrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            ArrayAdapter<String> adapterTo = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ageToValues);
            adapterTo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            ageFromSpinner.setAdapter(adapterFrom);
            ageToSpinner.setAdapter(adapterTo);

            listView.setAdapter(peopleAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The tapped row's user is read back from the list and its a field passed to
                    // Utils.startProfile.
                    User user = (User)listView.getItemAtPosition(position);
                    Utils.startProfile(user.a);
                }
            });

            // The four animations are loaded per view and reused by toggleParams and hideParams.
            fadeDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_down);
            fadeUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_up);
            fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_without_scale);
            fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            paramButton = (Button) rootView.findViewById((R.id.paramButton));
            paramLayout = (ViewGroup)rootView.findViewById(R.id.paramLayout);
            shade = rootView.findViewById(R.id.shade);

            // Restores the panel state kept from before the rebuild, without animation, and keeps
            // the list disabled while the panel is open.
            if(paramsVisible) {
                paramLayout.setVisibility(View.VISIBLE);
                shade.setVisibility(View.VISIBLE);
                listView.setEnabled(false);
            } else {
                paramLayout.setVisibility(View.GONE);
                shade.setVisibility(View.GONE);
                listView.setEnabled(true);
            }
            paramButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleParams();
                }
            });


            // countryAdapter outlives the view, so countries load only once per page instance;
            // later views reattach the same adapter instead of reloading.
            if(countryAdapter == null) {
                // Runs on the thread pool so it does not wait behind other AsyncTasks on the
                // default serial executor.
                new CountryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            else {
                countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                countrySpinner.setAdapter(countryAdapter);
            }

            // A picker kept from an earlier view still holds the old activity and button, so both
            // are pointed at the new ones before it can show a dialog.
            if(cityPicker != null) {
                cityPicker.context = getActivity();
                cityPicker.cityButton = cityButton;
            }

            // A city kept from an earlier view shows its b field on the new button.
            if(selectedCity != null)
                cityButton.setText(selectedCity.b);

            // A different country invalidates the chosen city and its picker. lastCountryIndex
            // starts at -1, so the first selection the spinner reports after the listener is
            // attached also resets the city, unless an earlier view of the same instance already
            // recorded that index.
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(lastCountryIndex != position) {
                        cityPicker = null;
                        selectedCity = null;
                        cityButton.setText(getString(R.string.city));
                        lastCountryIndex = position;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            return  rootView;
        }

        private int lastCountryIndex = -1;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Each page checks tabCode once its view exists. With the outer offscreen limit of 4
            // every page reaches this at start, and performSearch resets tabCode to -1, so only
            // the matching page searches; code 1 selects page 0.
            if(((SearchFragment)getParentFragment()).tabCode == 1) {
                ((SearchFragment)getParentFragment()).viewPager.setCurrentItem(0);
                ((SearchFragment)getParentFragment()).performSearch();
            }
            Utils.logError("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE " + String.valueOf(peopleAdapter.getCount()));
        }

        /**
         * Fetches the country list off the UI thread with its own client. The city button is
         * disabled from the start of the load and is enabled again only after a successful load,
         * so after a failure it stays disabled.
         */
        class CountryLoadTask extends AsyncTask<Void, String, Void> {
            com.perm.kate.api.a_2 api;
            Boolean loadSuccess = true;

            @Override
            protected Void doInBackground(Void... params) {
                api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
                try
                {
                    // Any exception from the call clears loadSuccess, and onPostExecute then
                    // leaves the spinner and button untouched.
                    countries = api.a();

                }

                catch (Exception ex)
                {
                    Utils.logError("Can't send message. " + ex.getMessage());
                    loadSuccess = false;
                }
                return null;
            }

            @Override
            protected void onPreExecute ()
            {
                super.onPreExecute();
                cityButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                try {
                    // Builds the spinner list with the localized placeholder at position 0, then
                    // the b field of each country in order, which keeps spinner position minus one
                    // aligned with countries.
                    if(loadSuccess) {
                        ArrayList<String> countryStrings = new ArrayList<String>();
                        countryStrings.add(getString(R.string.country));
                        for(int i=0;i<countries.size();i++) {
                            countryStrings.add(countries.get(i).b);
                        }

                        countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryStrings);
                        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        countrySpinner.setAdapter(countryAdapter);
                        // Any existing picker is dropped so the next city click builds one for the
                        // country then selected.
                        cityPicker = null;
                        cityButton.setEnabled(true);
                    }
                }

                catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Groups page: a one-column white grid over the static group list, with no filter panel; taps
     * only write the group's a field to the log.
     */
    public static class GroupsFragment extends Fragment {
        /**
         * Static, like the other pages' lists; SearchTask replaces it after each successful
         * search.
         */
        static ArrayList<Group> groupItems = new ArrayList<Group>();

        GridView gridView;
        GroupAdapter2 groupAdapter;
        ProgressBar progressBar;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.grid_view_page, null);

            gridView = (GridView)rootView.findViewById(R.id.lvContacts);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

            gridView.setNumColumns(1);
            gridView.setBackgroundColor(0xFFFFFFFF);

            // The adapter receives the grid itself as well as the static list.
            groupAdapter = new GroupAdapter2(getActivity(), groupItems, true, false, gridView);
            gridView.setAdapter(groupAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Group group = (Group)gridView.getItemAtPosition(position);
                    Utils.logError(group.a);
                }
            });

            final ImageLoader imageLoader = ImageLoader.getInstance();
            // The pause and resume choice is made entirely in the overrides below, which do not
            // call the library's own handlers: image loading resumes when scrolling stops and
            // pauses during both touch scrolling and flinging, and onScroll does nothing.
            com.nostra13.universalimageloader.core.assist.PauseOnScrollListener listener = new com.nostra13.universalimageloader.core.assist.PauseOnScrollListener(imageLoader, true, true) {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            imageLoader.resume();
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            imageLoader.pause();
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            imageLoader.pause();
                            break;
                        default:
                            break;
                    }
                }
            };

            gridView.setOnScrollListener(listener);

            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState){
            super.onViewCreated(view, savedInstanceState);
            // Code 2 selects page 1 and searches.
            if(((SearchFragment)getParentFragment()).tabCode == 2) {
                ((SearchFragment)getParentFragment()).viewPager.setCurrentItem(1);
                ((SearchFragment)getParentFragment()).performSearch();
            }
        }
    }

    /**
     * Music page with three modes held in searchMode: 0 shows audios in the list, 1 artists and 2
     * albums in the grid. latinOnly switches SearchTask from the plain query calls to the
     * tag-based ones and changes the failure message.
     */
    public static class MusicFragment extends Fragment {
        /**
         * The three static lists keep the last results of each mode; when all three are empty the
         * page shows the search hint and start button instead.
         */
        static ArrayList<Audio> audioItems = new ArrayList<Audio>();
        static ArrayList<Artist> artistItems = new ArrayList<Artist>();
        static ArrayList<Album> albumItems = new ArrayList<Album>();

        ListView audioList;
        GridView gridView;
        /**
         * Set only by the mode radios and read both by SearchTask in the background and by the
         * grid click handler here.
         */
        public int searchMode = 0;
        boolean paramsVisible = false;
        boolean latinOnly = false;
        RadioButton audioModeRadio;
        RadioButton artistModeRadio;
        RadioButton albumModeRadio;
        RadioButton latinOnRadio;
        RadioButton latinOffRadio;
        Button paramButton;
        Animation fadeUpAnimation;
        Animation fadeDownAnimation;
        Animation fadeInAnimation;
        Animation fadeOutAnimation;
        ViewGroup paramLayout;
        public ArtistAdapter artistAdapter;
        public AudioAdapter audioAdapter;
        public AlbumListAdapter2 albumAdapter;
        public ProgressBar progressBar;
        View shade;
        TextView emptyText;

        Button startSearchButton;

        void toggleParams() {
            if(paramsVisible) {
                paramLayout.setVisibility(View.GONE);
                paramLayout.startAnimation(fadeDownAnimation);
                shade.setVisibility(View.GONE);
                shade.startAnimation(fadeOutAnimation);
                audioList.setEnabled(true);
                gridView.setEnabled(true);
            } else {
                paramLayout.setVisibility(View.VISIBLE);
                paramLayout.startAnimation(fadeUpAnimation);
                shade.setVisibility(View.VISIBLE);
                shade.startAnimation(fadeInAnimation);
                audioList.setEnabled(false);
                gridView.setEnabled(false);
            }
            paramsVisible = !paramsVisible;
        }

        public void hideParams() {
            paramsVisible = false;
            if(paramLayout.getVisibility() == View.VISIBLE) {
                paramLayout.setVisibility(View.GONE);
                paramLayout.startAnimation(fadeDownAnimation);
                shade.setVisibility(View.GONE);
                shade.startAnimation(fadeOutAnimation);
                audioList.setEnabled(true);
                gridView.setEnabled(true);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.search_page_audios, null);

            fadeDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_down);
            fadeUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_up);
            fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_without_scale);
            fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

            audioList = (ListView)rootView.findViewById(R.id.listView);
            gridView = (GridView)rootView.findViewById(R.id.gridView);

            // With adaptive layout the grid gets a white background and a column count from
            // resources; otherwise the layout's own settings stand.
            if (Lounge.adaptiveLayout) {
                gridView.setBackgroundColor(0xFFFFFFFF);

                gridView.setNumColumns(
                        getActivity().getResources().getInteger(R.integer.groups_col_num_material));
            }

            progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

            paramButton = (Button) rootView.findViewById((R.id.paramButton));
            audioModeRadio = (RadioButton) rootView.findViewById((R.id.radioButton1));
            artistModeRadio = (RadioButton) rootView.findViewById((R.id.radioButton2));
            latinOffRadio = (RadioButton) rootView.findViewById((R.id.radioButton3));
            latinOnRadio = (RadioButton) rootView.findViewById((R.id.radioButton4));
            albumModeRadio = (RadioButton) rootView.findViewById(R.id.radioButton5);
            paramLayout = (ViewGroup)rootView.findViewById(R.id.paramLayout);

            // The album adapter is created only by SearchTask after an album search, so until then
            // albumAdapter is null.
            audioAdapter = new AudioAdapter(getActivity(), audioItems, false);
            artistAdapter = new ArtistAdapter(getActivity(), artistItems);
            shade = rootView.findViewById(R.id.shade);
            emptyText = (TextView) rootView.findViewById(R.id.text);
            startSearchButton = (Button) rootView.findViewById(R.id.button);

            startSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), StepperActivity.class));
                }
            });

            // The hint and the start button show only when no mode has results yet; SearchTask
            // hides both at the start of any music search.
            if(albumItems.size() == 0 &&
                    artistItems.size() == 0 &&
                    audioItems.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(getString(R.string.audio_search_warning1));
                startSearchButton.setVisibility(View.VISIBLE);
            }

            audioList.setAdapter(audioAdapter);
            // Image loading pauses while the grid scrolls or flings and resumes when it stops.
            gridView.setOnScrollListener(new com.nostra13.universalimageloader.core.assist.PauseOnScrollListener(ImageLoader.getInstance(), true, true));

            if(paramsVisible) {
                paramLayout.setVisibility(View.VISIBLE);
                shade.setVisibility(View.VISIBLE);
                audioList.setEnabled(false);
                gridView.setEnabled(false);
            } else {
                paramLayout.setVisibility(View.GONE);
                shade.setVisibility(View.GONE);
                audioList.setEnabled(true);
                gridView.setEnabled(true);
            }

            // Each mode radio sets searchMode only when it becomes checked, so the uncheck event
            // of the previous radio cannot overwrite the new value.
            artistModeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        searchMode = 1;
                }
            });

            audioModeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        searchMode = 0;
                }
            });

            albumModeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        searchMode = 2;
                }
            });

            // latinOnly follows only this radio: it becomes true when this radio loses its check
            // and false when it gains it. The on radio has no listener of its own.
            latinOffRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    latinOnly = !isChecked;
                }
            });

            paramButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleParams();
                }
            });

            // Restores the visible view, the checked radio and the grid adapter for the stored
            // mode. Checking a radio here fires the listeners above, which write back the same
            // mode value.
            if(searchMode == 0) {
                audioList.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                audioModeRadio.setChecked(true);
            }

            else if(searchMode == 1){
                audioList.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                artistModeRadio.setChecked(true);
                gridView.setAdapter(artistAdapter);
            }

            else if(searchMode == 2) {
                audioList.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                albumModeRadio.setChecked(true);
                gridView.setAdapter(albumAdapter);
            }

            // Restoring the latin radios runs the off radio's listener, which writes back the same
            // latinOnly value.
            if(latinOnly)
                latinOnRadio.setChecked(true);
            else
                latinOffRadio.setChecked(true);

            // In pick mode the tapped audio goes back to the calling activity. Otherwise the whole
            // static result list is queued from the tapped position and fragment 27 is opened.
            audioList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Audio audio = (Audio)audioList.getItemAtPosition(position);

                    if(((SearchFragment)MusicFragment.this.getParentFragment()).pickMode) {
                        ((SearchFragment)MusicFragment.this.getParentFragment()).returnAudioResult(audio);
                    }

                    else {
                        Intent intent;
                        intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
                        Utils.playQueue(audioItems, position);
                        intent.putExtra("fragment", 27);
                        startActivity(intent);
                    }
                }
            });

            // In pick mode the toolbar is transparent, so the list is padded to start below it but
            // may scroll under it since clipping to padding is off.
            if(((SearchFragment)getParentFragment()).pickMode) {
                int actionBarSize = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
                audioList.setPadding(0, actionBarSize, 0, 0);
                audioList.setClipToPadding(false);
            }

            audioList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // has is read once when the menu opens, so item 3 caches or removes according
                    // to the state at that moment, and its label is chosen from the same value.
                    final Audio audio = audioAdapter.getItem(position);

                    AudioDatabase audioDatabase = new AudioDatabase(getActivity());
                    final boolean has = audioDatabase.hasAudio(audio.a, audio.b);
                    final MusicCacheManager cacheManager = new MusicCacheManager(getActivity());

                    // The order of these six labels must match the switch cases below: 0 performer
                    // info, 1 search, 2 similar tracks, 3 cache toggle, 4 queue, 5 add to library.
                    String entries[] = {
                            getString(R.string.performer_info),
                            getString(R.string.goToSearch),
                            getString(R.string.similar_tracks),
                            getString(has ? R.string.remove_from_cache : R.string.cache_it),
                            getString(R.string.add_to_queue),
                            getString(R.string.add_to_my_music)
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(entries, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (audio != null) {
                                switch(which) {
                                    // Removing clears the audio's r field and redraws the list
                                    // only when removeAudio reports success; caching leaves the
                                    // list unchanged.
                                    case 3: {
                                        if(!has)
                                            cacheManager.uploadAudio(audio);

                                        else {
                                            if(cacheManager.removeAudio(audio)) {
                                                audio.r = false;
                                                audioAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                    break;

                                    case 4: {
                                        Utils.enqueueAudio(audio);
                                    }
                                    break;

                                    case 5: {
                                        cacheManager.addAudioToLibrary(getActivity(), audio);
                                    }
                                    break;

                                    // Opens MainFragmentActivity with query and tabCode extras,
                                    // the key names this fragment reads from its arguments;
                                    // tabCode 3 aims at the music page and the query is the
                                    // audio's c field.
                                    case 1: {
                                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                        intent.putExtra("fragment", 10);
                                        intent.putExtra("query", audio.c);
                                        intent.putExtra("tabCode", 3);
                                        getActivity().startActivity(intent);
                                    }
                                    break;

                                    // Uses a floating window on tablets and the full-screen
                                    // activity elsewhere, as the video and newsfeed pages do.
                                    case 2: {
                                        Intent intent;
                                        if (Utils.isTablet())
                                            intent = new Intent(getActivity(), FloatingActivity.class);
                                        else
                                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                                        intent.putExtra("fragment", 39);
                                        intent.putExtra("new", true);
                                        // The target joins the b field, an underscore and the a
                                        // field, e.g. b = 10 and a = 20 give "10_20"; the title
                                        // joins c and d with a dash.
                                        intent.putExtra("target", String.valueOf(audio.b) + "_" + String.valueOf(audio.a));
                                        intent.putExtra("title", audio.c + " - " + audio.d);
                                        getActivity().startActivity(intent);
                                    }
                                    break;

                                    case 0: {
                                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                        intent.putExtra("fragment", 33);
                                        intent.putExtra("name", audio.c);
                                        getActivity().startActivity(intent);
                                    }
                                }
                            }
                        }
                    });

                    builder.setTitle(audio.c + " - " + audio.d);
                    builder.show();

                    return true;
                }
            });

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Grid taps act only in modes 1 and 2 and take the item from the adapter of
                    // that mode; in mode 0 the grid is hidden.
                    if(searchMode == 1) {
                        Artist artist = (Artist)artistAdapter.getItem(position);
                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                        intent.putExtra("fragment", 33);
                        intent.putExtra("name", artist.name);
                        getActivity().startActivity(intent);
                    } else if(searchMode == 2) {
                        Album album = albumAdapter.getItem(position);
                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                        intent.putExtra("fragment", 36);
                        intent.putExtra("albumName", album.title);
                        intent.putExtra("artistName", album.artist.name);

                        getActivity().startActivity(intent);
                    }
                }
            });

            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState){
            super.onViewCreated(view, savedInstanceState);
            // Code 3 selects page 2 and searches.
            if(((SearchFragment)getParentFragment()).tabCode == 3) {
                ((SearchFragment)getParentFragment()).viewPager.setCurrentItem(2);
                ((SearchFragment)getParentFragment()).performSearch();
            }
        }
    }

    /**
     * Videos page with a filter panel of two checkboxes and three sort radios. Their states are
     * mirrored into plain fields, which SearchTask reads and which survive view rebuilds.
     */
    public static class VideosFragment extends Fragment {
        static ArrayList<Video> videoItems = new ArrayList<Video>();

        VideoAdapter videoAdapter;
        ListView listView;
        ViewGroup paramLayout;
        CheckBox firstCheckBox;
        CheckBox secondCheckBox;
        RadioButton firstRadio;
        RadioButton secondRadio;
        RadioButton thirdRadio;
        View shade;
        Animation fadeUpAnimation;
        Animation fadeDownAnimation;
        Animation fadeInAnimation;
        Animation fadeOutAnimation;
        Button paramButton;
        ProgressBar progressBar;

        boolean paramsVisible = false;
        /**
         * 0 means no sort, 1 "short" and 2 "long", as mapped in SearchTask.
         */
        int selectedRadio = 0;
        boolean firstCheckBoxChecked = false;
        /**
         * Starts checked; SearchTask passes its inverse, so by default false is sent.
         */
        boolean secondCheckBoxChecked = true;

        void toggleParams() {
            if(paramsVisible) {
                paramLayout.setVisibility(View.GONE);
                paramLayout.startAnimation(fadeDownAnimation);
                shade.setVisibility(View.GONE);
                shade.startAnimation(fadeOutAnimation);
                listView.setEnabled(true);
            } else {
                paramLayout.setVisibility(View.VISIBLE);
                paramLayout.startAnimation(fadeUpAnimation);
                shade.setVisibility(View.VISIBLE);
                shade.startAnimation(fadeInAnimation);
                listView.setEnabled(false);
            }
            paramsVisible = !paramsVisible;
        }

        public void hideParams() {
            paramsVisible = false;
            if(paramLayout.getVisibility() == View.VISIBLE) {
                paramLayout.setVisibility(View.GONE);
                paramLayout.startAnimation(fadeDownAnimation);
                shade.setVisibility(View.GONE);
                shade.startAnimation(fadeOutAnimation);
                listView.setEnabled(true);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.serach_page_videos, null);

            fadeDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_down);
            fadeUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_up);
            fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_without_scale);
            fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

            progressBar = (ProgressBar) rootView.findViewById(R.id.videosProgressBar);
            paramLayout = (ViewGroup)rootView.findViewById(R.id.paramLayout);
            firstCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox1);
            secondCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox2);
            firstRadio = (RadioButton)rootView.findViewById(R.id.radioButton1);
            secondRadio = (RadioButton)rootView.findViewById(R.id.radioButton2);
            thirdRadio = (RadioButton)rootView.findViewById(R.id.radioButton3);
            shade = rootView.findViewById(R.id.shade);
            paramButton = (Button)rootView.findViewById(R.id.paramButton);
            listView = (ListView)rootView.findViewById(R.id.videosListView);

            // The adapter wraps the static list, so earlier results show at once after a rebuild.
            videoAdapter = new VideoAdapter(getActivity(), videoItems);
            listView.setAdapter(videoAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Outside pick mode the video opens as fragment 14, in a floating window on
                    // tablets; in pick mode it is returned to the caller instead.
                    Video video = (Video)listView.getItemAtPosition(position);
                    if(!((SearchFragment)getParentFragment()).pickMode) {
                        Intent intent;
                        if (!Utils.isTablet())
                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                        else
                            intent = new Intent(getActivity(), FloatingActivity.class);
                        intent.putExtra("fragment", 14);
                        intent.putExtra("is_admin", false);
                        intent.putExtra("video", (Parcelable) video);
                        startActivity(intent);
                    } else {
                        ((SearchFragment)getParentFragment()).returnVideoResult(video);
                    }
                }
            });
            // Radios are checked before their listeners are attached, so restoring the state does
            // not run them.
            if(selectedRadio == 0)
                firstRadio.setChecked(true);
            else if(selectedRadio == 1)
                secondRadio.setChecked(true);
            else if(selectedRadio == 2)
                thirdRadio.setChecked(true);

            firstRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        selectedRadio = 0;
                }
            });

            secondRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        selectedRadio = 1;
                }
            });

            thirdRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        selectedRadio = 2;
                }
            });

            paramButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleParams();
                }
            });

            // The checkboxes are likewise restored before their listeners are attached.
            firstCheckBox.setChecked(firstCheckBoxChecked);
            secondCheckBox.setChecked(secondCheckBoxChecked);

            firstCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    firstCheckBoxChecked = isChecked;
                }
            });

            secondCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    secondCheckBoxChecked = isChecked;
                }
            });

            if(paramsVisible) {
                paramLayout.setVisibility(View.VISIBLE);
                shade.setVisibility(View.VISIBLE);
                listView.setEnabled(false);
            } else {
                paramLayout.setVisibility(View.GONE);
                shade.setVisibility(View.GONE);
                listView.setEnabled(true);
            }

            int sidePadding = Utils.dpToPx(3);
            int padMultiplier = getResources().getInteger(R.integer.side_small_cards_padding_multiplier);
            int actionBarSize = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            // Side padding is a third of the action bar height times the resource multiplier, plus
            // 3 dp on phones; e.g. a 168 px bar, multiplier 2 and 3 dp of 9 px give 56 * 2 + 9 =
            // 121 px. Integer division drops any remainder of the third.
            sidePadding = (actionBarSize / 3) * padMultiplier + (Utils.isTablet() ? 0 : sidePadding);
            int bottomPadding = Utils.dpToPx(56);
            // With clipping to padding off, the 56 dp bottom padding lies inside the scrolling
            // area rather than cutting off the last card.
            listView.setClipToPadding(false);

            // In pick mode the list also starts below the transparent toolbar and may scroll under
            // it.
            if(((SearchFragment)getParentFragment()).pickMode) {
                listView.setPadding(sidePadding, actionBarSize, sidePadding, bottomPadding);
                listView.setClipToPadding(false);
            } else
                listView.setPadding(sidePadding, 0, sidePadding, bottomPadding);

            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState){
            super.onViewCreated(view, savedInstanceState);
            // Code 4 selects page 3 and searches.
            if(((SearchFragment)getParentFragment()).tabCode == 4) {
                ((SearchFragment)getParentFragment()).viewPager.setCurrentItem(3);
                ((SearchFragment)getParentFragment()).performSearch();
            }
        }
    }

    /**
     * Newsfeed search page: a card list over the static result holder, with pull-to-refresh
     * switched off since results only come from a search.
     */
    public static class NewsfeedFragment extends Fragment {
        /**
         * Static holder whose a list feeds the adapter; SearchTask replaces the holder after each
         * successful search.
         */
        static com.perm.kate.api.af newsfeedSource = new com.perm.kate.api.af();

        ProfileCardAdapter newsfeedAdapter;
        ListView listView;
        ProgressBar progressBar;
        /**
         * Set by the outer fragment from wallSearch; pads the list below the toolbar and changes
         * which id is sent when a post is opened.
         */
        public boolean hasActionBarPadding = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.vknewsfeedfrag, null);
            listView = (ListView)rootView.findViewById(R.id.vkNewsfeedListView);

            ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container)).setEnabled(false);
            progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
            // Before any search this adapter gets the page itself as its last argument; the one
            // SearchTask builds gets the outer fragment.
            newsfeedAdapter = new ProfileCardAdapter(getActivity(), newsfeedSource.a, false, false, this);
            listView.setAdapter(newsfeedAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {

                }
            });

            // This listener replaces the one set just above, since a list keeps only one item
            // click listener.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The tapped card's fields are passed to fragment 4 as extras, in a floating
                    // window on tablets.
                    com.perm.kate.api.ad item = (com.perm.kate.api.ad) listView.getItemAtPosition(position);
                    Intent intent;
                    if (Utils.isTablet())
                        intent = new Intent (getActivity(), FloatingActivity.class);
                    else
                        intent = new Intent (getActivity(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 4);
                    intent.putExtra("owner_id", item.k);
                    intent.putExtra("first_name", item.l_3);
                    intent.putExtra("last_name", item.m);
                    intent.putExtra("copy_owner_name", item.o);
                    intent.putExtra("group_name", item.p);
                    intent.putExtra("photo_medium_rec", item.n);
                    intent.putExtra("copy_owner_id", item.f);
                    intent.putExtra("unparsed", item.F);
                    intent.putExtra("copy_photo", item.q);
                    intent.putExtra("from_news", true);
                    intent.putExtra("signer_name", item.j);
                    // With the padding flag get_post is set and the w field is sent as post_id;
                    // otherwise the e_3 field is sent and get_post is absent.
                    if(hasActionBarPadding) {
                        intent.putExtra("get_post", true);
                        intent.putExtra("post_id", item.w);
                    }
                    else
                        intent.putExtra("post_id", item.e_3);
                    startActivityForResult(intent, 5000);
                }
            });

            // Pads the list by the action bar height, with clipping off so cards scroll under the
            // toolbar.
            if(hasActionBarPadding) {
                listView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.actionbar_size), 0, 0);
                listView.setClipToPadding(false);
            }
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState){
            super.onViewCreated(view, savedInstanceState);
            // Code 5 selects page 4 and searches.
            if(((SearchFragment)getParentFragment()).tabCode == 5) {
                ((SearchFragment)getParentFragment()).viewPager.setCurrentItem(4);
                ((SearchFragment)getParentFragment()).performSearch();
            }
        }
    }

    /**
     * Runs a search when there is text, when the people page is showing, whose filters work with
     * an empty query, or when an argument query is pending. On other pages an empty field only
     * loses focus.
     */
    public void performSearch() {
        int index = viewPager.getCurrentItem();
        if(searchEditText.getText().length() > 0 ||
                index == 0 ||
                initialQuery != null) {
            // The keyboard is hidden before the task starts so the results are not covered.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            // The pending query is written into the field first so searchQuery picks it up, then
            // cleared so later searches use the typed text.
            if(initialQuery != null)
                searchEditText.setText(initialQuery);
            searchQuery = searchEditText.getText().toString();
            new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            initialQuery = null;
            // Stops every page's onViewCreated from starting another search from the same
            // argument.
            tabCode = -1;
        }
        searchEditText.clearFocus();
    }

    /**
     * Offers three ways to share a post, and the item order sets the cases: 0 asks for a comment
     * and reposts at once, 1 picks a community and completes in onActivityResult under 2000 using
     * the pending fields, 2 picks a message recipient and completes under 1000 using wallTarget.
     */
    public void showSharePicker(final long ownerId, final long postId, final int postType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.share_post))
                .setItems(new String[]{
                        getString(R.string.on_my_wall),
                        getString(R.string.to_my_community),
                        getString(R.string.send_via_message)
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1: {
                                // Stored before launching because the picker result arrives in a
                                // separate callback with only the group id.
                                pendingOwnerId = ownerId;
                                pendingPostId = postId;
                                pendingPostType = postType;
                                Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                intent.putExtra("fragment", 15);
                                intent.putExtra("pick", true);

                                launchForResult(intent, requestCodeGroupPick);
                            }

                            break;

                            case 2: {
                                Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                intent.putExtra("fragment", 6);
                                intent.putExtra("select", true);
                                // e.g. postId 7 and ownerId 5 give "wall7_5".
                                wallTarget = "wall" + String.valueOf(postId) + "_" + String.valueOf(ownerId);
                                launchForResult(intent, requestCodeMessage);
                            }

                            break;

                            case 0: {
                                repost(ownerId, postId, postType, false);
                            }

                            break;

                            default:
                                break;
                        }
                    }
                });
        builder.show();
    }

    /**
     * Asks for an optional comment and, on confirm, starts a LikeTask with 0 as the last argument;
     * cancel only closes the dialog.
     */
    public void repost (final long ownerId, final long postId, final int type, final boolean alreadyLiked) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.reposttitle);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        final EditText input = new EditText(getActivity());

        layout.setPadding(20, 20, 20, 5);

        input.setHint(R.string.addcomment);
        layout.addView(input);
        alert.setView(layout);

        alert.setPositiveButton(R.string.repost, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String comment = input.getText().toString();
                // The trailing (long) 0 and the long ids box to Long and type to Integer, matching
                // the casts in LikeTask.doInBackground; a bare 0 would box to Integer and fail the
                // cast at index 5.
                new LikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postId, ownerId, type, comment, alreadyLiked, (long) 0);
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Started from this fragment, so the result comes back to this fragment's onActivityResult.
     */
    public void launchForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * Hands the audio back as a Parcelable extra under "audio" with RESULT_OK and closes the
     * hosting activity.
     */
    public void returnAudioResult(Audio audio) {
        Intent intent = new Intent();
        intent.putExtra("audio", (Parcelable) audio);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Same as returnAudioResult, under the key "video".
     */
    public void returnVideoResult(Video video) {
        Intent intent = new Intent();
        intent.putExtra("video", (Parcelable) video);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Handles the two pickers started by showSharePicker. A result other than RESULT_OK, a null
     * intent or an id of 0, the getLongExtra default, leaves the screen unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        switch (requestCode) {
            case 1000:
                if (resultCode == Activity.RESULT_OK) {
                    if(returnedIntent != null) {

                        final long chatId =
                                returnedIntent.getLongExtra("chat_id", 0);
                        final long userId =
                                returnedIntent.getLongExtra("user_id", 0);

                        // Either a chat id or a user id is enough to show the compose dialog.
                        if(chatId != 0 || userId != 0) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle(R.string.newmessage);

                            LinearLayout layout = new LinearLayout(getActivity());
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setGravity(Gravity.CENTER_HORIZONTAL);

                            final EditText input = new EditText(getActivity());

                            layout.setPadding(20, 20, 20, 5);

                            input.setHint(R.string.composemessage);
                            layout.addView(input);
                            alert.setView(layout);

                            alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The text, wallTarget and both ids go to MessageTask by
                                    // position; wallTarget is read when the button is pressed,
                                    // from the field showSharePicker set.
                                    new MessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            input.getText().toString(), wallTarget, userId, chatId);
                                }
                            });

                            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });

                            alert.show();
                        }
                    }
                }
                break;

            case 2000:
                if (resultCode == Activity.RESULT_OK) {
                    if(returnedIntent != null) {
                        final long groupId = returnedIntent.getLongExtra("group_id", 0);
                        Utils.logError(String.valueOf(groupId));
                        // A non-zero group id opens the comment dialog; the repost then uses the
                        // ids kept in the pending fields, alreadyLiked true and the group id as
                        // the last argument.
                        if(groupId != 0) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle(R.string.reposttitle);

                            LinearLayout layout = new LinearLayout(getActivity());
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setGravity(Gravity.CENTER_HORIZONTAL);

                            final EditText input = new EditText(getActivity());

                            layout.setPadding(20, 20, 20, 5);

                            input.setHint(R.string.composemessage);
                            layout.addView(input);
                            alert.setView(layout);

                            alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String comment = input.getText().toString();
                                    // pendingPostType is an int and boxes to Integer, and the
                                    // other ids box to Long, as LikeTask's casts require.
                                    new LikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingPostId, pendingOwnerId, pendingPostType, comment, true, groupId);
                                }
                            });

                            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });

                            alert.show();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance outlives activity recreation, which is why the arguments are read here once
        // rather than on every view creation.
        setRetainInstance(true);
        Bundle extras = getArguments();
        if (extras != null) {
            initialQuery = extras.getString("query");
            // Without a tabCode argument getInt gives 0, which matches no page, so nothing is
            // searched automatically; the same holds when there are no arguments at all.
            tabCode = extras.getInt("tabCode");
            pickMode = extras.getBoolean("pick", false);
            wallSearch = extras.getBoolean("wall_search", false);
            uid = extras.getLong("uid", 0);
        }
        searchFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vk_search_fragment, null);
        context = getActivity();

        viewPager = (MyViewPager) view.findViewById(R.id.vkSearchViewPager);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.vkSearchTabStrip);
        // Both clients are rebuilt with each view and pick up the current cached token.
        vkApi = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        lastfmApi = new LastfmClient(AppConfig.appKey, getActivity(), null);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        // Adaptive layout styles the tabs through Utils and may show a shadow; otherwise the tab
        // strip takes the theme's indicator and overlay colors.
        if (Lounge.adaptiveLayout) {
            Utils.styleTabs(tabStrip, false);
            View shadow = view.findViewById(R.id.shadow);
            if (Lounge.legacyEffects && shadow != null)
                shadow.setVisibility(View.VISIBLE);
        } else {
            tabStrip.setIndicatorColor(Lounge.themeManager.indicatorColor);
            tabStrip.setTabBackgroundColor(Lounge.themeManager.overlayAlpha);
        }

        ((AwesomeActivity)getActivity()).getToolbar().setPadding(0, 0, 0, 0);
        return view;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The activity must be an AwesomeActivity with a support action bar; the cast fails
        // otherwise.
        ActionBar actionBar = ((AwesomeActivity)getActivity()).getSupportActionBar();

        super.onViewCreated(view, savedInstanceState);

        String actionBarTitle = getActivity().getResources().getString(R.string.search);

        actionBar.setTitle(actionBarTitle);
        // The title is hidden in favour of the custom search view set below.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.search_layout_actionbar, null);

        searchButton = (ImageButton)customView.findViewById(R.id.actionbarSearchImageButton);
        searchEditText = (EditText)customView.findViewById(R.id.actionbarSearchEditText);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action triggers a search; other actions return false
                // and fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });

        // The button and the keyboard action both lead to performSearch, so its checks apply to
        // both.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                performSearch();
            }
        });

        ((ImageButton) customView.findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // The custom view holds the search field, so searchEditText is replaced on every view
        // creation and performSearch always reads the current one.
        actionBar.setCustomView(customView);

        // New child fragments are created on every view creation of this fragment, unless the
        // child manager brought back the pages of an earlier view (the screen turned); the pager
        // shows those, so they are taken instead. The order here
        // fixes the page indices used everywhere: 0 people, 1 groups, 2 music, 3 videos, 4
        // newsfeed. These match getTabTitle, the SearchTask cases and tabCode minus one.
        peopleFragment = (PeopleFragment) keptPage(0, new PeopleFragment());
        groupsFragment = (GroupsFragment) keptPage(1, new GroupsFragment());
        musicFragment = (MusicFragment) keptPage(2, new MusicFragment());
        videosFragment = (VideosFragment) keptPage(3, new VideosFragment());
        newsfeedFragment = (NewsfeedFragment) keptPage(4, new NewsfeedFragment());
        List<Fragment> fragments = new Vector<Fragment>();

        fragments.add(peopleFragment);
        fragments.add(groupsFragment);
        fragments.add(musicFragment);
        fragments.add(videosFragment);
        fragments.add(newsfeedFragment);

        // Uses the child fragment manager, so the pages belong to this fragment and
        // getParentFragment in each page returns it.
        this.pagerAdapter = new SearchPagerAdapter(this.getChildFragmentManager(), fragments);

        viewPager.setAdapter(this.pagerAdapter);
        // Keeping four pages off screen keeps all five created, so SearchTask can touch any page's
        // views and every page runs its tabCode check at start.
        viewPager.setOffscreenPageLimit(4);

        tabStrip.setViewPager(viewPager);

        // Set on each view creation from the retained flag.
        newsfeedFragment.hasActionBarPadding = wallSearch;

        // Without an argument query the field takes focus for typing.
        if(initialQuery == null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInputFromInputMethod(searchEditText.getWindowToken(),0);
            searchEditText.requestFocus();
        }

        // In pick and wall-search modes the pager cannot be swiped and the tabs are hidden, so the
        // page chosen by tabCode is the only one reachable; the toolbar and container turn
        // transparent and the layout loses its padding.
        if(pickMode || wallSearch) {
            viewPager.setSwipable(false);
            tabStrip.setVisibility(View.GONE);
            ((ViewGroup) view.findViewById(R.id.main_layout)).setPadding(0, 0, 0, 0);
            ((AwesomeActivity) getActivity()).setBusy(false);
            ((AwesomeActivity) getActivity()).getToolbar().setBackgroundColor(Color.TRANSPARENT);
            ((AwesomeActivity) getActivity()).getContainer().setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * The page the child manager holds under the pager's tag for the position, which the pager
     * shows instead of a new one; else the new one.
     */
    Fragment keptPage(int position, Fragment fresh) {
        // The tag format has to match FragmentPagerAdapter's, e.g. a pager with id 42 holds
        // position 2 under "android:switcher:42:2"; viewPager must be found before this is called.
        Fragment kept = getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
        return kept != null ? kept : fresh;
    }

    /**
     * One search for the page current when the task starts. onPreExecute fixes tabIndex and shows
     * that page's progress bar, doInBackground calls the API for that page only and keeps the
     * result in a field, and onPostExecute puts it into the page's static list and a new adapter.
     */
    public class SearchTask extends AsyncTask<Void, String, Void> {
        ArrayList<User> users;
        ArrayList<Audio> audios;
        ArrayList<Artist> artists;
        ArrayList<Album> albums;
        com.perm.kate.api.af feedResult;
        ArrayList<Video> videos;
        ArrayList<Group> groups;
        int tabIndex;
        /**
         * Cleared by any exception in doInBackground and by a null track list; onPostExecute shows
         * results only while it stays true.
         */
        boolean success = true;

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                switch(tabIndex) {
                    case 0: {
                        // An ordered map, so the parameters keep the order they are put in.
                        HashMap<String, String> hashMap = new OrderedMaps.OrderedHashMap<String, String>();
                        hashMap.put("q", searchQuery);
                        // Every people search asks for up to 1000 results.
                        hashMap.put("count", "1000");
                        String sex = "0";

                        // Country is sent only after countries have loaded and a real country is
                        // picked; the entry at position minus one supplies its a field, e.g.
                        // position 3 sends countries.get(2).a.
                        if(peopleFragment.countryAdapter != null && peopleFragment.countrySpinner.getSelectedItemPosition() > 0) {
                            hashMap.put("country", String.valueOf(peopleFragment.countries.get(peopleFragment.countrySpinner.getSelectedItemPosition() - 1).a));
                        }

                        // Male sends "2", female "1" and any "0"; with none checked the default
                        // "0" stays.
                        if(peopleFragment.maleRadio.isChecked())
                            sex = "2";
                        else if(peopleFragment.femaleRadio.isChecked())
                            sex = "1";
                        else if(peopleFragment.anyRadio.isChecked())
                            sex = "0";

                        hashMap.put("sex", sex);

                        // Position 0 of the relationship spinner adds nothing; other positions are
                        // sent unchanged as the status value.
                        if(peopleFragment.relationshipSpinner.getSelectedItemPosition() > 0) {
                            hashMap.put("status", String.valueOf(peopleFragment.relationshipSpinner.getSelectedItemPosition()));
                        }

                        if(peopleFragment.ageFromSpinner.getSelectedItemPosition() > 0) {
                            // Spinner position plus 13 gives the age, e.g. position 7 sends 20;
                            // position 0 is the bare prefix and adds no bound.
                            hashMap.put("age_from", String.valueOf(peopleFragment.ageFromSpinner.getSelectedItemPosition() + 13));
                        }

                        if(peopleFragment.ageToSpinner.getSelectedItemPosition() > 0) {
                            hashMap.put("age_to", String.valueOf(peopleFragment.ageToSpinner.getSelectedItemPosition() + 13));
                        }

                        // online is always sent, as 1 or 0, while has_photo is sent only when
                        // checked.
                        if(peopleFragment.onlineCheckBox.isChecked()) {
                            hashMap.put("online", "1");
                        } else {
                            hashMap.put("online", "0");
                        }

                        if(peopleFragment.hasPhotoCheckBox.isChecked()) {
                            hashMap.put("has_photo", "1");
                        }

                        if(peopleFragment.selectedCity != null &&
                                peopleFragment.selectedCity.a >= 0) {
                            hashMap.put("city", String.valueOf(peopleFragment.selectedCity.a));
                        }

                        // A failed call throws into the catch below, leaving users null and
                        // success false.
                        users = vkApi.a(hashMap);
                    }

                    break;

                    case 1:
                        // Groups use the query with fixed values 1000 and 0.
                        groups = vkApi.a(searchQuery, (long)1000, (long)0);
                        break;

                    case 2:
                        // Mode 0 with latinOnly turns up to 200 top tag tracks into Audio objects
                        // with c from the artist name, d from the title, e from the duration and m
                        // set true; a null track list counts as failure. Without latinOnly the
                        // query goes straight to vkApi with a limit of 300.
                        if(musicFragment.searchMode == 0) {
                            if(musicFragment.latinOnly) {
                                ArrayList<Track> tracks = lastfmApi.getTagTopTracks(searchQuery, 200, null);

                                if(tracks != null) {
                                    audios = new ArrayList<>();
                                    for(int i=0;i<tracks.size();i++) {
                                        Audio audio = new Audio();
                                        Track track = tracks.get(i);
                                        audio.c = track.artist.name;
                                        audio.d = track.title;
                                        audio.m = true;
                                        audio.e = track.duration;
                                        audios.add(audio);
                                    }
                                } else {
                                    success = false;
                                }
                            } else
                                audios = vkApi.a(searchQuery, "0", false, false, (long)300, (long)0);
                        }

                        else if(musicFragment.searchMode == 1) {
                            // Artists and albums come only from the Last.fm client: tag-based when
                            // latinOnly, a plain search otherwise; a null return here does not
                            // clear success.
                            artists = musicFragment.latinOnly ? lastfmApi.getTagArtists(searchQuery) :
                                    lastfmApi.searchArtist(searchQuery);
                        }

                        if(musicFragment.searchMode == 2) {
                            albums = musicFragment.latinOnly ? lastfmApi.getTagTopAlbums(searchQuery, 200, 1) :
                                    lastfmApi.searchAlbum(searchQuery);
                        }

                        break;

                    case 3:
                        String sort;
                        // Radio 1 maps to "short", 2 to "long", and 0 or any other value to null.
                        switch(videosFragment.selectedRadio) {
                            case 0:
                                sort = null;
                                break;

                            case 1:
                                sort = "short";
                                break;

                            case 2:
                                sort = "long";
                                break;

                            default:
                                sort = null;
                                break;
                        }

                        // The first checkbox is passed as is and the second inverted, so its
                        // default checked state sends false; the call asks for 200 items from
                        // offset 0.
                        videos = vkApi.a(searchQuery, 2,
                                videosFragment.firstCheckBoxChecked,
                                videosFragment.secondCheckBoxChecked ? false : true,
                                sort, (long)200, (long)0
                        );
                        break;

                    case 4:
                        // Wall search queries the wall of uid; otherwise the general newsfeed
                        // search is used.
                        if(wallSearch)
                            feedResult = vkApi.c(uid, searchQuery, null, null);
                        else
                            feedResult = vkApi.d(searchQuery, null, null);

                        // fill author and repost source names from the returned profiles and groups
                        for (int i = 0; i < feedResult.a.size(); i++)
                        {
                            // Items whose c is negative are flagged O and later matched against
                            // list c, whose a values are compared after negation; the others are
                            // matched against list b. E.g. c = -42 matches an entry of list c with
                            // a = 42.
                            if (feedResult.a.get(i).c < 0)
                                feedResult.a.get(i).O = true;

                            Utils.logError(String.valueOf(feedResult.b.size()) + " " + String.valueOf(feedResult.c.size()));
                            // For each item, an entry of list b whose a equals c fills l_3, m, n
                            // and L; one whose a equals i sets j to its c and d joined by a space;
                            // one whose a equals a positive f sets o and q. Lookups are linear, so
                            // the cost is items times entries.
                            for (int j = 0; j < feedResult.b.size(); j++)
                            {

                                if ((!feedResult.a.get(i).O) && feedResult.a.get(i).c == feedResult.b.get(j).a)
                                {
                                    feedResult.a.get(i).l_3 = feedResult.b.get(j).c;
                                    feedResult.a.get(i).m = feedResult.b.get(j).d;
                                    feedResult.a.get(i).n = feedResult.b.get(j).j;
                                    feedResult.a.get(i).L = feedResult.b.get(j).g;
                                }

                                if (feedResult.a.get(i).i == feedResult.b.get(j).a)
                                {
                                    feedResult.a.get(i).j = feedResult.b.get(j).c + " " + feedResult.b.get(j).d;
                                }

                                if (feedResult.a.get(i).f > 0 && feedResult.a.get(i).f == feedResult.b.get(j).a)
                                {
                                    feedResult.a.get(i).o = feedResult.b.get(j).c + " " + feedResult.b.get(j).d;
                                    feedResult.a.get(i).q = feedResult.b.get(j).j;
                                }
                            }
                            // Entries of list c fill l_3 and n for flagged items and p and q when
                            // a negative f equals minus their a, e.g. f = -7 matches a = 7.
                            for (int j = 0; j < feedResult.c.size(); j++)
                            {

                                if (feedResult.a.get(i).O && feedResult.a.get(i).c == feedResult.c.get(j).a * -1)
                                {
                                    feedResult.a.get(i).l_3 = feedResult.c.get(j).b;
                                    feedResult.a.get(i).n = feedResult.c.get(j).c;
                                }

                                if (feedResult.a.get(i).f < 0 && feedResult.a.get(i).f == feedResult.c.get(j).a * -1)
                                {
                                    feedResult.a.get(i).p = feedResult.c.get(j).b;
                                    feedResult.a.get(i).q = feedResult.c.get(j).c;
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
            }

            catch (Exception ex)
            {
                // Every exception from the remote calls ends up here. onPostExecute
                // then skips the result.
                success = false;
                Utils.logError("ne mogu poluchit " + ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            try {
                switch(tabIndex) {
                    case 0:
                        if(success) {
                            // Assigning through the instance replaces the static list, so the page
                            // keeps these results after its view is rebuilt; a new adapter is
                            // built because the old one still wraps the previous list.
                            peopleFragment.userItems = users;

                            peopleFragment.peopleAdapter = new VkContactsAdapter(getActivity(),
                                    peopleFragment.userItems, false, false, false, null, false, false);
                            peopleFragment.listView.setAdapter(peopleFragment.peopleAdapter);
                            peopleFragment.listView.setVisibility(View.VISIBLE);
                            peopleFragment.listView.startAnimation(fadeInAnimation);
                        }
                        // The progress bar hides whether or not the search succeeded; on failure
                        // the list stays hidden as onPreExecute left it.
                        peopleFragment.progressBar.setVisibility(View.GONE);
                        break;

                    case 1:
                        if(success) {
                            groupsFragment.groupItems = groups;
                            groupsFragment.groupAdapter = new GroupAdapter2(getActivity(),
                                    groupsFragment.groupItems, true,
                                    false,
                                    groupsFragment.gridView);
                            groupsFragment.gridView.setAdapter(groupsFragment.groupAdapter);
                            groupsFragment.gridView.setVisibility(View.VISIBLE);
                            groupsFragment.gridView.startAnimation(fadeInAnimation);
                        }
                        groupsFragment.progressBar.setVisibility(View.GONE);
                        break;

                    case 2:
                        // The branch follows searchMode as read now, which picks both the list to
                        // fill and the adapter type.
                        if(success) {
                            if(musicFragment.searchMode == 0) {
                                musicFragment.audioItems = audios;
                                musicFragment.audioAdapter = new AudioAdapter(getActivity(), musicFragment.audioItems, false);
                                musicFragment.audioList.setAdapter(musicFragment.audioAdapter);
                                musicFragment.audioList.setVisibility(View.VISIBLE);
                                musicFragment.audioList.startAnimation(fadeInAnimation);
                            }

                            else if(musicFragment.searchMode == 1){
                                musicFragment.artistItems = artists;
                                musicFragment.artistAdapter = new ArtistAdapter(getActivity(), musicFragment.artistItems);
                                musicFragment.gridView.setAdapter(musicFragment.artistAdapter);
                                musicFragment.gridView.setVisibility(View.VISIBLE);
                                musicFragment.gridView.startAnimation(fadeInAnimation);
                            }

                            else if(musicFragment.searchMode == 2) {
                                musicFragment.albumItems = albums;
                                musicFragment.albumAdapter = new AlbumListAdapter2(getActivity(), musicFragment.albumItems,
                                        true);
                                musicFragment.gridView.setAdapter(musicFragment.albumAdapter);
                                musicFragment.gridView.setVisibility(View.VISIBLE);
                                musicFragment.gridView.startAnimation(fadeInAnimation);
                            }
                        } else {
                            // On failure the empty text gives the reason: with latinOnly a hint to
                            // use only Latin letters, otherwise that nothing was found.
                            if(musicFragment.latinOnly)
                                musicFragment.emptyText.setText(getString(R.string.use_only_latin));
                            else
                                musicFragment.emptyText.setText(getString(R.string.nothing_was_found));
                            musicFragment.emptyText.setVisibility(View.VISIBLE);
                        }

                        musicFragment.progressBar.setVisibility(View.GONE);
                        break;

                    case 3:
                        if(success) {
                            videosFragment.videoItems = videos;
                            videosFragment.videoAdapter = new VideoAdapter(getActivity(), videosFragment.videoItems);
                            videosFragment.listView.setAdapter(videosFragment.videoAdapter);
                            videosFragment.listView.setVisibility(View.VISIBLE);
                            videosFragment.listView.startAnimation(fadeInAnimation);
                        }
                        videosFragment.progressBar.setVisibility(View.GONE);
                        break;

                    case 4:
                        if(success) {
                            // The new holder is stored and its list wrapped in an adapter that
                            // gets the outer fragment, not the page, as its last argument.
                            newsfeedFragment.newsfeedSource = feedResult;
                            newsfeedFragment.newsfeedAdapter = new ProfileCardAdapter(getActivity(),
                                    feedResult.a, false, true, searchFragment);
                            newsfeedFragment.listView.setAdapter(newsfeedFragment.newsfeedAdapter);
                            newsfeedFragment.listView.setVisibility(View.VISIBLE);
                            newsfeedFragment.listView.startAnimation(fadeInAnimation);
                        }
                        newsfeedFragment.progressBar.setVisibility(View.GONE);
                        break;


                    default:
                        break;
                }
            } catch (Exception ex) {

            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Read on the UI thread before the background work, so the whole task targets the page
            // showing at the start even if the user swipes meanwhile.
            tabIndex = viewPager.getCurrentItem();

            try {
                switch (tabIndex) {
                    case 0:
                        // Results are hidden and the filter panels are collapsed before the
                        // request. onPostExecute shows the results again only on
                        // success.
                        peopleFragment.listView.setVisibility(View.GONE);
                        // Results are hidden and the progress bar shown before the request; the
                        // filter panel is collapsed as well.
                        peopleFragment.progressBar.setVisibility(View.VISIBLE);
                        peopleFragment.hideParams();
                        break;

                    case 1:
                        // The groups page has no filter panel, so only the grid and progress bar
                        // change.
                        groupsFragment.gridView.setVisibility(View.GONE);
                        groupsFragment.progressBar.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        musicFragment.audioList.setVisibility(View.GONE);
                        musicFragment.gridView.setVisibility(View.GONE);
                        musicFragment.progressBar.setVisibility(View.VISIBLE);
                        // The music hint, start button and any earlier empty message are hidden
                        // along with both result views.
                        musicFragment.hideParams();
                        musicFragment.emptyText.setVisibility(View.GONE);
                        musicFragment.startSearchButton.setVisibility(View.GONE);
                        break;

                    case 3:
                        videosFragment.listView.setVisibility(View.GONE);
                        videosFragment.progressBar.setVisibility(View.VISIBLE);
                        videosFragment.hideParams();
                        break;

                    case 4:
                        newsfeedFragment.listView.setVisibility(View.GONE);
                        newsfeedFragment.progressBar.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Runs the like call in the background and, when it returns an id for a post not already
     * liked, bumps the counters of the card at position in the newsfeed page.
     */
    class LikeTask extends AsyncTask<Object, String, Void>
    {
        private Long itemOwnerId;
        private Long itemId;
        int position;
        String likeType;
        boolean alreadyLiked;
        Long resultId;
        private Long replyId;

        @Override
        protected Void doInBackground(Object... arg0)
        {
            // Arguments are cast by position before the try, as Long, Long, Integer, String,
            // Boolean, Long; a different boxed type at any index throws ClassCastException outside
            // the handler.
            itemOwnerId = (Long)arg0[0];
            itemId = (Long)arg0[1];
            position = (Integer) arg0[2];
            likeType = (String) arg0[3];
            alreadyLiked = (Boolean) arg0[4];
            replyId = (Long) arg0[5];

            try
            {
                // A failure only logs and leaves resultId null, which onPostExecute treats as
                // nothing to update.
                resultId = vkApi.a(itemOwnerId, itemId, replyId, true, likeType, null, null);
            }

            catch (Exception ex)
            {
                Utils.logError("Can't set like. " + ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            try
            {
                // Each counter rises only if its flag was false, and both flags are then set, so
                // the same card cannot be counted twice: u follows v and s follows t. Any
                // exception, such as a position outside the adapter, is caught.
                if(newsfeedFragment != null && resultId != null && newsfeedFragment.newsfeedAdapter != null && !alreadyLiked) {
                    if(!((com.perm.kate.api.ad) newsfeedFragment.newsfeedAdapter.getItem(position)).v)
                        ((com.perm.kate.api.ad) newsfeedFragment.newsfeedAdapter.getItem(position)).u++;
                    if(!((com.perm.kate.api.ad) newsfeedFragment.newsfeedAdapter.getItem(position)).t)
                        ((com.perm.kate.api.ad) newsfeedFragment.newsfeedAdapter.getItem(position)).s++;

                    ((com.perm.kate.api.ad) newsfeedFragment.newsfeedAdapter.getItem(position)).v = true;
                    ((com.perm.kate.api.ad) newsfeedFragment.newsfeedAdapter.getItem(position)).t = true;
                    newsfeedFragment.newsfeedAdapter.notifyDataSetChanged();
                }
            }

            catch (Exception ex) {

            }
        }
    }

    /**
     * Sends the text with target as the single entry of the list argument, then shows a toast on
     * success; a failure is only logged.
     */
    class MessageTask extends AsyncTask<Object, String, Void>
    {
        String text;
        String target;

        Long chatId;
        Long userId;
        ArrayList<String> userIds;
        Boolean success = true;

        @Override
        protected Void doInBackground(Object... arg0)
        {
            // The four arguments are cast before the try, so a value of the wrong type throws
            // outside the handler.
            text = (String)arg0[0];
            target = (String) arg0[1];
            chatId = (Long) arg0[2];
            userId = (Long)arg0[3];
            try
            {
                userIds = new ArrayList<String>();
                userIds.add(target);
                vkApi.a(chatId, userId, text, null, null, userIds, null, null, null, null, null);
            }

            catch (Exception ex)
            {
                Utils.logError("Can't send message. " + ex.getMessage());
                success = false;
            }

            return null;
        }

        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            try
            {
                // The toast needs the activity; any exception here, such as after the fragment is
                // detached, is caught and only logged.
                if(success)
                    Toast.makeText(getActivity(), R.string.messagesent, Toast.LENGTH_SHORT).show();
            }

            catch (Exception ex) {
                Utils.logDebugLine("lol");
            }
        }
    }
}
