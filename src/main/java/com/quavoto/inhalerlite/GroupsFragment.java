/*
 * Shows a user's communities in a ViewPager of child tab fragments: groups and pages, events, and,
 * for the signed-in user's own profile with a positive AccountCache.groupsCount, invites. onCreate
 * reads arguments and saved state, and onCreateView builds the toolbar, tab strip and pager.
 * onViewCreated then may start LoadGroupsTask, which calls api on a thread pool and refills both
 * tab adapters through filterGroups. For the own profile, outside pick mode and publicsOnly,
 * results go to the shared AccountCache.groups and SaveGroupsTask copies them into a per-user
 * SQLite table; in the other modes they stay in the groups field. The child tabs read this
 * fragment's flags through getParentFragment, so they only work as its children, and view-mode
 * changes flow back to them through saveViewMode.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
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
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.Group;
import com.perm.kate.api.a_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The pull-to-refresh callback onRefreshStarted starts the same visible reload that the tabs'
 * swipe gestures start.
 */
public class GroupsFragment extends Fragment implements uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {
    /**
     * Created in onCreate only when AccountCache.token is non-null. Both loading tasks call it
     * inside try blocks, so a failed call ends as a logged failure.
     */
    public a_2 api;

    /**
     * Set from the "uid" argument and then overridden by saved state; it stays 0 when neither is
     * present. Comparing it with AccountCache.userId is the only thing that sets isOwnProfile.
     */
    long userId;
    Boolean loaded = false;
    public Boolean isOwnProfile=false;
    /**
     * Holds results for other profiles, pick mode and publicsOnly, and stays null until a load
     * succeeds or saved state restores it. onViewCreated treats null as "must load".
     */
    ArrayList<Group> groups;
    /**
     * False means a multi-column transparent grid and true means a single white column. It is read
     * from preferences only on phones outside FloatingActivity, so tablets and floating windows
     * start in grid mode.
     */
    boolean viewAsList=false;
    /**
     * When set, tapping an entry returns its a value as the "group_id" result and finishes the
     * activity instead of opening it. It also selects the "moder" argument for the load.
     */
    boolean pickMode=false;
    /**
     * Set only by a non-silent load and cleared at the end of a successful onPostExecute. Tabs
     * laid out while a load is running copy it to show their spinner.
     */
    protected boolean refreshing = false;
    /**
     * Taken from the "search" argument but not from saved state, and cleared after the first menu
     * build, so the search field is expanded at most once.
     */
    boolean searchMode=false;
    /**
     * Gives a single tab with the strip hidden, and makes the load pass "publics".
     */
    boolean publicsOnly=false;

    /**
     * These three fields may hold fragments restored by the child fragment manager rather than new
     * ones; see restoredOr.
     */
    GroupsTabFragment groupsTab;
    EventsTabFragment eventsTab;
    InvitesFragment invitesFragment;

    Context context;
    Animation fadeOut,fadeIn;
    TabsAdapter pagerAdapter;
    ViewPager viewPager;
    PagerSlidingTabStrip tabStrip;

    /**
     * Null until onCreateOptionsMenu runs, which is why updateMenuTitle checks it.
     */
    MenuItem switcherItem;
    /**
     * Must exist before the tabs create their views, because each tab calls attachListView from
     * its own onCreateView. onCreateView builds it before setting the pager adapter.
     */
    protected TabScrollHelper topBarHelper;
    Toolbar toolbar;
    ActionBar actionBar;

    /**
     * Tab at position 0, listing entries whose i starts with "group" or "page". It builds an
     * adapter from data already in memory when its view is created; otherwise LoadGroupsTask
     * creates the adapter after the first load.
     */
    public static class GroupsTabFragment extends Fragment {
        GridView grid;
        SwipeRefreshLayout swipeLayout;
        ImageLoader imageLoader = ImageLoader.getInstance();
        ListAnimator autoLoader;
        GroupAdapter2 adapter;

        /**
         * Does nothing before onCreateView has set grid. Setting the adapter again after changing
         * listMode makes the grid rebuild every item view in the new mode rather than reuse views
         * from the old one.
         */
        public void setListMode(boolean mode){
            int numColumns, screenColor;

            if(grid!=null) {
                if (mode == false) {
                    screenColor = getResources().getColor(android.R.color.transparent);
                    numColumns = getResources().getInteger(R.integer.groups_col_num);
                } else {
                    screenColor = Color.WHITE;
                    numColumns = 1;
                }
                grid.setNumColumns(numColumns);
                grid.setBackgroundColor(screenColor);

                if(adapter!=null) {
                    adapter.listMode=mode;
                    adapter.notifyDataSetChanged();
                    grid.setAdapter(adapter);
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.grid_view_page, null);
            grid = (GridView)rootView.findViewById(R.id.lvContacts);
            autoLoader = new ListAnimator(getActivity(), grid);

            swipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
            // A swipe reloads the whole parent non-silently, so the events tab's spinner turns on
            // too.
            swipeLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((GroupsFragment)getParentFragment()).loadGroups(false);
                }
            });
            swipeLayout.setColorSchemeResources(AppConfig.spinnerColors);

            // Runs once at the first layout and copies the parent's refreshing flag, so a tab
            // created in the middle of a load still shows the spinner. It removes itself so later
            // layouts cannot overwrite a spinner state set by LoadGroupsTask.
            swipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            swipeLayout.setRefreshing(((GroupsFragment) getParentFragment()).refreshing);
                            swipeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
            );


            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Group selectedGroup = (Group)grid.getItemAtPosition(position);

                // In pick mode, the chosen entry's a value is put under "group_id" with RESULT_OK
                // and the host activity closes.
                if(!((GroupsFragment)getParentFragment()).pickMode)
                    Utils.openGroup(selectedGroup.a, view);
                else{
                    Intent data = new Intent();
                    data.putExtra("group_id", selectedGroup.a);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }

                }
            });


            // Own profile outside pick mode and publicsOnly: filled from the cache when it has
            // entries. Other profiles: filled from a restored or loaded groups list. In all
            // remaining cases the adapter stays null here and LoadGroupsTask creates it.
            if(((GroupsFragment)getParentFragment()).isOwnProfile && !((GroupsFragment)getParentFragment()).pickMode && !((GroupsFragment)getParentFragment()).publicsOnly) { // Groups
                if (AccountCache.groups.size() > 0)
                    adapter = new GroupAdapter2(getActivity(), ((GroupsFragment) getParentFragment()).filterGroups(AccountCache.groups, false), true, true, grid);
            }
            else if(!((GroupsFragment)getParentFragment()).isOwnProfile && !((GroupsFragment)getParentFragment()).publicsOnly) {
                if(((GroupsFragment)getParentFragment()).groups!=null)
                    adapter = new GroupAdapter2(getActivity(), ((GroupsFragment) getParentFragment()).filterGroups(((GroupsFragment) getParentFragment()).groups,false), true, true, grid);
            }

            // Applies the parent's current mode and, when an adapter was just built, installs it
            // on the grid.
            setListMode(((GroupsFragment)getParentFragment()).viewAsList);

            // Side padding is a third of actionbar_size times the multiplier, plus dpToPx(3) for
            // phone grids. For example, a 168 px action bar with multiplier 2 gives 56 × 2 = 112
            // px.
            int divider = getResources().getInteger(R.integer.side_small_cards_padding_multiplier);
            int sidePadding=(int) (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3);;
            sidePadding*=divider;
            if (!Utils.isTablet() && !((GroupsFragment)getParentFragment()).viewAsList)
                    sidePadding += Utils.dpToPx(3);

            // Top padding covers the action bar plus the tab strip; in publicsOnly the strip is
            // hidden, so its height is taken back out.
            int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            int actionBarSize = getResources().getDimensionPixelSize(R.dimen.tabstrip_size) + actionBarHeight;
            if(((GroupsFragment)getParentFragment()).publicsOnly){
                actionBarSize-=getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
            }
            int extraOffset = Utils.dpToPx(16);

            // The grid and tablet case adds 16 dp and makes the spinner travel from 40 dp above
            // the padded top down to it. For example, 168 + 144 px of bars plus 48 px gives 360
            // px, with the spinner moving from 240 to 360 px at 3× density. Phone lists use an
            // unscaled spinner offset of bars + 16 dp instead.
            if(Utils.isTablet() || !((GroupsFragment)getParentFragment()).viewAsList) {
                grid.setSelector(android.R.color.transparent);
                actionBarSize+=extraOffset;
                swipeLayout.setProgressViewOffset(true, actionBarSize - Utils.dpToPx(40), actionBarSize);
            }else{
                swipeLayout.setProgressViewOffset(false, 0, actionBarSize + extraOffset);
            }

            // Turning clipToPadding off lets the content scroll underneath the toolbar and tab
            // strip.
            grid.setPadding(sidePadding, actionBarSize, sidePadding, 0);
            grid.setClipToPadding(false);

            ((GroupsFragment)getParentFragment()).topBarHelper.attachListView(grid, swipeLayout, true, actionBarSize, 0); // 0 = groups tab position

            return rootView;
        }
    }


    /**
     * Tab at position 1, listing entries whose i starts with "event". It mirrors the groups tab
     * but has no publicsOnly handling, since onCreateView puts it in the pager only when
     * publicsOnly is false.
     */
    public static class EventsTabFragment extends Fragment {

        GridView grid;
        SwipeRefreshLayout swipeLayout;
        ImageLoader imageLoader = ImageLoader.getInstance();
        GroupAdapter2 adapter;

        public void setListMode(boolean mode){
            int numColumns, screenColor;

            if(grid!=null) {
                if (mode == false) {
                    screenColor = getResources().getColor(android.R.color.transparent);
                    numColumns = getResources().getInteger(R.integer.groups_col_num);
                } else {
                    screenColor = Color.WHITE;
                    numColumns = 1;
                }
                grid.setNumColumns(numColumns);
                grid.setBackgroundColor(screenColor);


                if(adapter!=null) {
                    adapter.listMode=mode;
                    adapter.notifyDataSetChanged();
                    grid.setAdapter(adapter);
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.grid_view_page, null);
            grid = (GridView)rootView.findViewById(R.id.lvContacts);

            swipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((GroupsFragment)getParentFragment()).loadGroups(false);
                }
            });
            swipeLayout.setColorSchemeResources(AppConfig.spinnerColors);

            swipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            swipeLayout.setRefreshing(((GroupsFragment) getParentFragment()).refreshing);
                            swipeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
            );

            // Own profile outside pick mode uses the cache, and other profiles use the groups
            // field. In own-profile pick mode the adapter stays null until LoadGroupsTask creates
            // it.
            if(((GroupsFragment)getParentFragment()).isOwnProfile && !((GroupsFragment)getParentFragment()).pickMode) {
                if(AccountCache.groups.size()>0)
                    adapter = new GroupAdapter2(getActivity(), ((GroupsFragment)getParentFragment()).filterGroups(AccountCache.groups,true), false, true, grid);
            }
            else if(!((GroupsFragment)getParentFragment()).isOwnProfile) {
                if(((GroupsFragment)getParentFragment()).groups!=null)
                    adapter = new GroupAdapter2(getActivity(), ((GroupsFragment)getParentFragment()).filterGroups(((GroupsFragment)getParentFragment()).groups,true), false, true, grid);
            }


            setListMode(((GroupsFragment)getParentFragment()).viewAsList);
            if(adapter!=null)
                grid.setAdapter(adapter);


            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Group selectedGroup = (Group) grid.getItemAtPosition(position);
                    if(!((GroupsFragment)getParentFragment()).pickMode)
                        Utils.openGroup(selectedGroup.a, view);
                    else{
                        Intent data = new Intent();
                        data.putExtra("group_id", selectedGroup.a);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                }
            });

            int divider = getResources().getInteger(R.integer.side_small_cards_padding_multiplier);
            int sidePadding=(int) (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3);;
            sidePadding*=divider;
            if (!Utils.isTablet() && !((GroupsFragment)getParentFragment()).viewAsList)
                sidePadding += Utils.dpToPx(3);

            // The tab strip is always visible while this tab exists, so both bar heights always
            // count toward the top padding.
            int actionBarSize =getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);

            int extraOffset = Utils.dpToPx(16);

            if(Utils.isTablet() || !((GroupsFragment)getParentFragment()).viewAsList) {
                grid.setSelector(android.R.color.transparent);
                actionBarSize+=extraOffset;
                swipeLayout.setProgressViewOffset(true, actionBarSize - Utils.dpToPx(40), actionBarSize);
            }else{
                swipeLayout.setProgressViewOffset(false, 0, actionBarSize + extraOffset);
            }

            grid.setPadding(sidePadding, actionBarSize, sidePadding, 0);
            grid.setClipToPadding(false);

            ((GroupsFragment)getParentFragment()).topBarHelper.attachListView(grid, swipeLayout, true, actionBarSize, 1);

            return rootView;
        }

    }

    /**
     * Shows view_as_list while in grid mode and view_as_grid while in list mode, and does nothing
     * before the menu exists.
     */
    void updateMenuTitle(){
        if(switcherItem!=null) {
            if (viewAsList == false)
                switcherItem.setTitle(getString(R.string.view_as_list));
            else
                switcherItem.setTitle(getString(R.string.view_as_grid));
        }
    }

    /**
     * Third tab, added only for the own profile outside pick mode with AccountCache.groupsCount
     * above zero. It lists AccountCache.publicGroups as returned by api.a(0, 300).
     */
    public static class InvitesFragment extends Fragment implements uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener{
        ListView listView;
        a_2 api;
        ProgressBar progressBar;
        SwipeRefreshLayout swipeLayout;

        GroupListAdapter invitesAdapter;

        /**
         * Delays the first fetch until the swipe layout has been laid out, so the spinner that
         * refreshInvites turns on can appear. The listener removes itself after the first call.
         */
        private void registerLayoutListener(){
            swipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            refreshInvites();
                            swipeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
            );
        }

        /**
         * Each call creates a new task and replaces loadTask. The thread pool lets this fetch run
         * alongside a groups load instead of queuing behind it on AsyncTask's serial executor.
         */
        void refreshInvites(){
            swipeLayout.setRefreshing(true);
            loadTask = new InvitesLoadTask();
            loadTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }

        @Override
        public void onRefreshStarted(View view) {
            refreshInvites();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.vk_friends_page, null);
            listView = (ListView)rootView.findViewById(R.id.lvContacts);

            swipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshInvites();
                }
            });
            swipeLayout.setColorSchemeResources(AppConfig.spinnerColors);

            progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

            // Without a token, api stays null; the call in doInBackground then throws, and the
            // task ends as a logged failure.
            if(AccountCache.token!=null)
                api = new a_2(AccountCache.token,AppConfig.appId);


            // An adapter kept from an earlier view is reused. An empty cache triggers a fetch
            // after layout. A filled cache is shown without any network call.
            if(invitesAdapter!=null) {
                listView.setAdapter(invitesAdapter);
            }
            else if(AccountCache.publicGroups.size()==0) { // invites not loaded yet
                registerLayoutListener();
            } else {
                invitesAdapter = new GroupListAdapter(getActivity(), AccountCache.publicGroups);
                listView.setAdapter(invitesAdapter);
            }


            // This tab uses a quarter of actionbar_size times side_card_padding_multiplier for
            // side padding, and scales the spinner only on tablets.
            int divider = getResources().getInteger(R.integer.side_card_padding_multiplier);
            int sidePadding=(int) (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 4);;
            sidePadding*=divider;

            int actionBarSize =getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);

            listView.setPadding(sidePadding, actionBarSize, sidePadding, 0);
            listView.setClipToPadding(false);
            swipeLayout.setProgressViewOffset(Utils.isTablet(), actionBarSize - Utils.dpToPx(40), actionBarSize);

            ((GroupsFragment)getParentFragment()).topBarHelper.attachListView(listView, swipeLayout, true, actionBarSize, 2);

            // Taps always open the entry and never return a pick result, because this tab is never
            // created in pick mode.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Group selectedGroup = (Group)listView.getItemAtPosition(position);
                    Utils.openGroup(selectedGroup.a, view);
                }
            });
            return rootView;
        }

        InvitesLoadTask loadTask;
        /**
         * On success the whole shared AccountCache.publicGroups list is replaced and a fresh
         * adapter is installed. On failure the previous list and adapter stay, and only the
         * spinner stops.
         */
        class InvitesLoadTask extends AsyncTask<Void, Void, Void> {
            boolean success=true;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    AccountCache.publicGroups = api.a(0, 300);
                } catch (Exception ex) {
                    success=false;
                    Utils.logError("Can't get group invites. " + ex.getMessage());
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // An exception here, such as one from getActivity() after the fragment has
                // detached, is logged instead of propagating. If it is thrown before
                // setRefreshing(false), that call is skipped.
                try {
                    if(success) {
                        invitesAdapter = new GroupListAdapter(getActivity(), AccountCache.publicGroups);
                        listView.setAdapter(invitesAdapter);
                    }
                    swipeLayout.setRefreshing(false);
                } catch (Exception ex) {
                    Utils.logError("Can't set group invites. " + ex.getMessage());
                }
            }
        }

    }


    /**
     * Returns a new list and leaves the input unchanged, and an empty input gives an empty result.
     * For example, types [group, event, page, event] give events [1, 3] and non-events [0, 2];
     * entries whose i matches no prefix appear in neither tab.
     */
    public ArrayList<Group> filterGroups(ArrayList<Group> groups, boolean events){
        ArrayList<Group> filteredGroups = new ArrayList<Group>();
        if(events){
            for (int i=0;i<groups.size(); i++) {
                if(groups.get(i).i.startsWith("event"))
                    filteredGroups.add(groups.get(i));
            }
            // Only events are sorted, and only when the preference is set. Collections.sort is
            // stable, so entries with equal o_3 keep the order the API returned.
            if(AppPreferences.sortEventsByDate){
                Collections.sort(filteredGroups, new GroupDateComparator());
            }
        }
        else{
            for (int i=0;i<groups.size(); i++) {
                if((groups.get(i).i.startsWith("group") || groups.get(i).i.startsWith("page")))
                    filteredGroups.add(groups.get(i));
            }
        }
        return filteredGroups;
    }

    /**
     * Sorts in descending order of o_3, since it compares b with a; for example, values 5, 9 and 7
     * order as 9, 7, 5. Any argument that is not a Group fails the cast.
     */
    public class GroupDateComparator implements Comparator<Object> {

        public int compareByStartDate(Group a, Group b) {
            return b.o_3.compareTo(a.o_3);
        }

        @Override
        public int compare(Object first, Object second) {
            return compareByStartDate((Group)first, (Group)second);
        }

    }

    /**
     * The steps run in this order: the menu title is updated, the mode is committed synchronously
     * to preferences, and then both tabs are re-laid-out. A tab whose view does not exist yet
     * picks up the mode in its own onCreateView instead.
     */
    public void saveViewMode(){
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        updateMenuTitle();
        sharedPref.edit().putBoolean("groups_view_as_list", viewAsList).commit();

        if(groupsTab!=null)
            groupsTab.setListMode(viewAsList);

            if(eventsTab!=null)
                eventsTab.setListMode(viewAsList);
    }

    @Override
    public void onRefreshStarted(View view) {
        loadGroups(false);
    }

    /**
     * Spinner position 1 calls filterFriends(true) on both tab adapters and any other position
     * calls it with false. Adapters that are still null are skipped, so a choice made before they
     * exist is not applied to them later.
     */
    public void setupSpinner(Spinner spinner){
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(groupsTab!=null && groupsTab.adapter!=null)
                    groupsTab.adapter.filterFriends(position == 1);

                if(eventsTab!=null && eventsTab.adapter!=null)
                    eventsTab.adapter.filterFriends(position == 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Copies AccountCache.groups into the table "groups" + AccountCache.userId, giving each
     * account its own table. createTable runs even when the list is null, and in that case the
     * existing rows are left untouched.
     */
    class SaveGroupsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                ContentValues cv = new ContentValues();
                String tableName = "groups"+AccountCache.userId;
                GroupDatabaseHelper dbHelper = new GroupDatabaseHelper(context, tableName);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                dbHelper.createTable(db);
                if(AccountCache.groups!=null) {
                    // Deleting every row first makes each save a full replacement of the stored
                    // list rather than a merge.
                    db.delete(tableName, null, null);
                    for (int i = 0; i < AccountCache.groups.size(); i++) {
                        Group group=AccountCache.groups.get(i);

                        // One ContentValues instance is reused: every put overwrites the same
                        // seven keys, so each insert carries only the current group's values.
                        cv.put("gid", group.a);
                        cv.put("name", group.b);
                        cv.put("type", group.i);
                        cv.put("is_admin", (group.f ? 1 : 0));
                        cv.put("photo", group.k);
                        cv.put("members_count", group.x);
                        cv.put("start_date", group.o_3);

                        db.insert(tableName, null, cv);
                    }
                }
                dbHelper.close();
            }catch(Exception ex){
                Utils.logError("ne mogu zapisat v db "+ex.getMessage());
            }
            return null;
        }
        protected void onSaveFinished(Void result) {
            super.onPostExecute(result);
        }
        @Override
        protected void onPostExecute(Void result) {
            onSaveFinished(result);
        }
    }

    // Loads the groups from the API and fills the tabs
    class LoadGroupsTask extends AsyncTask<Void, Void, Void>
    {
        boolean success=true;
        boolean silent=false;

        /**
         * When silent is true, no spinners turn on and no adapters are refilled. For the own
         * profile the task still replaces the cache, resets the spinner, sets adminLoaded and
         * saves to the database. onViewCreated uses this mode for a cache that is filled but not
         * yet fully loaded.
         */
        public LoadGroupsTask(boolean mode){
            silent=mode;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only visible loads set refreshing, so a tab laid out during a silent load shows no
            // spinner.
            if(!silent) {
                refreshing = true;

                if (groupsTab != null && groupsTab.swipeLayout != null)
                    groupsTab.swipeLayout.setRefreshing(true);

                if(eventsTab!=null && eventsTab.swipeLayout!=null)
                    eventsTab.swipeLayout.setRefreshing(true);
            }
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The own-profile result replaces the shared cache, and other modes fill the
                // groups field. The last argument is "moder" in pick mode, otherwise "publics" in
                // publicsOnly, otherwise null. When the call throws, the assignment never happens
                // and the previous list stays.
                if(isOwnProfile && !pickMode && !publicsOnly)
                    AccountCache.groups = api.b(userId, null, null,  null);
                else
                    groups = api.b(userId, null,null,  pickMode?"moder":publicsOnly?"publics":null);
            } catch (Exception ex) {
                success=false;
                Utils.logError("Can't get wall messages. " + ex.getMessage());
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Visible loads stop both spinners whether the fetch succeeded or not.
                if(!silent) {
                    if (groupsTab != null && groupsTab.swipeLayout != null)
                        groupsTab.swipeLayout.setRefreshing(false);

                    if(eventsTab!=null && eventsTab.swipeLayout!=null)
                        eventsTab.swipeLayout.setRefreshing(false);
                }
                if(success) {
                    if (isOwnProfile && !pickMode && !publicsOnly) {
                        // The listener is removed before the selection is reset to 0, so the reset
                        // does not filter the old adapters. setupSpinner reattaches it once the
                        // refill is done. The cast requires the host to be an AwesomeActivity.
                        Spinner spinner = ((AwesomeActivity) getActivity()).getSpinner();
                        spinner.setOnItemSelectedListener(null);
                        spinner.setSelection(0);

                        if(!silent) {
                            // In grid mode the grid is hidden before the refill, so ListAnimator
                            // can bring the items in after 50 ms. List mode skips both steps.
                            if(viewAsList==false)
                                groupsTab.grid.setVisibility(View.INVISIBLE);

                            // The first load creates and installs an adapter. Later loads clear
                            // and refill the same adapter, so the grid keeps its adapter instance.
                            if(groupsTab.adapter==null){
                                groupsTab.adapter = new GroupAdapter2(getActivity(), filterGroups(AccountCache.groups,false),true,true, groupsTab.grid);
                                groupsTab.grid.setAdapter(groupsTab.adapter);
                            }
                            else{
                                groupsTab.adapter.clear();
                                groupsTab.adapter.addAll(filterGroups(AccountCache.groups,false));
                            }

                            if(viewAsList==false)
                                new ListAnimator(getActivity(), groupsTab.grid).animateWithDelay(50);


                            if(eventsTab.adapter==null){
                                eventsTab.adapter = new GroupAdapter2(getActivity(), filterGroups(AccountCache.groups,true),false,true, eventsTab.grid);
                                eventsTab.grid.setAdapter(eventsTab.adapter);
                            }
                            else{
                                eventsTab.adapter.clear();
                                eventsTab.adapter.addAll(filterGroups(AccountCache.groups,true));
                            }
                        }
                        setupSpinner(spinner);
                        // Set after any successful own-profile load, silent or not, so
                        // onViewCreated stops starting silent loads. The database write then runs
                        // on its own thread.
                        AccountCache.adminLoaded = true;
                        new SaveGroupsTask().executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    } else {
                        // In the other modes, adapters are built with false for both flags,
                        // whereas own-profile adapters get true. A silent load here only updates
                        // the groups field.
                        if (!silent) {
                            if (groupsTab.adapter == null) {

                                if(viewAsList==false)
                                    groupsTab.grid.setVisibility(View.INVISIBLE);

                                groupsTab.adapter = new GroupAdapter2(getActivity(), filterGroups(groups,false),false,false, groupsTab.grid);
                                groupsTab.grid.setAdapter(groupsTab.adapter);

                                if(viewAsList==false)
                                new ListAnimator(getActivity(), groupsTab.grid).animateWithDelay(50);
                            } else {
                                groupsTab.adapter.clear();
                                groupsTab.adapter.addAll(filterGroups(groups, false));
                            }

                            if(eventsTab!=null) {
                                if (eventsTab.adapter == null) {
                                    eventsTab.adapter = new GroupAdapter2(getActivity(), filterGroups(groups, true), false, false, eventsTab.grid);
                                    eventsTab.grid.setAdapter(eventsTab.adapter);
                                } else {
                                    eventsTab.adapter.clear();
                                    eventsTab.adapter.addAll(filterGroups(groups, true));
                                }
                            }
                        }
                    }
                }
                // Cleared after both success and failure, but only when no exception was thrown
                // earlier in this method.
                refreshing = false;
            } catch (Exception ex) {
                Utils.logError("Can't set groups. " + ex.getMessage());
            }
        }
    }

    /**
     * Every call starts a separate task on the thread pool. Overlapping calls run at the same
     * time, and whichever finishes last writes the final list.
     */
    public void loadGroups(boolean mode) {
        new LoadGroupsTask(mode).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Arguments are read first, and saved state then overrides uid, groups, pick and only_publics,
     * so a recreated fragment keeps its restored list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().invalidateOptionsMenu();

        Bundle extras = getArguments();
        if(extras != null){
            userId = extras.getLong("uid");
            pickMode=extras.getBoolean("pick",false);
            searchMode=extras.getBoolean("search");
            publicsOnly=extras.getBoolean("only_publics",false);
        }

        if (savedInstanceState != null) {
            userId = savedInstanceState.getLong("uid", 0);
            groups = savedInstanceState.getParcelableArrayList("groups");
            pickMode = savedInstanceState.getBoolean("pick");
            publicsOnly = savedInstanceState.getBoolean("only_publics",false);
        }

        // isOwnProfile only ever changes from false to true here, so it depends solely on the
        // final userId.
        if(userId==AccountCache.userId)
        {
            isOwnProfile = true;
        }

        if(AccountCache.token!=null)
            api = new a_2(AccountCache.token, AppConfig.appId);
    }

    /**
     * Typing filters both tab adapters locally and ignores any exception, such as one from a tab
     * without an adapter. Submitting opens a full search screen instead. Errors while setting up
     * search are logged, and the view switcher is still configured afterwards.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.vk_groups, menu);
        super.onCreateOptionsMenu(menu, inflater);

        try {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(((AwesomeActivity)getActivity()).getComponentName()));


            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    try{
                        if(groupsTab.adapter!=null)
                            groupsTab.adapter.getFilter().filter(newText);
                        if(eventsTab.adapter!=null)
                            eventsTab.adapter.getFilter().filter(newText);

                    }catch(Exception e){
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    Intent i = new Intent(getActivity(), MainFragmentActivity.class);
                    i.putExtra("fragment", 10); // search
                    i.putExtra("query", query);
                    i.putExtra("tabCode", 2); // search groups
                    getActivity().startActivity(i);
                    return true;
                }
            });

            if(searchMode){
                searchView.setIconified(false);
                menu.findItem(R.id.search).expandActionView();
            }
            // Cleared unconditionally, so later menu rebuilds leave the search field collapsed.
            searchMode=false;
        } catch (Exception ex) {
            Utils.logError("Error: " + ex.getMessage());
        }

        switcherItem = menu.findItem(R.id.swither);
        switcherItem.setVisible(!Utils.isTablet());
        updateMenuTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v;
        // Lounge.adaptiveLayout decides which of the two layouts is inflated; both must contain
        // the pager, strip, top bar and tab views looked up below.
        if(Lounge.adaptiveLayout)
            v = inflater.inflate(R.layout.groups_fragment_material, null);
        else
            v = inflater.inflate(R.layout.vk_groups_fragment, null);

        context = getActivity();
        viewPager = (ViewPager) v.findViewById(R.id.vkGroupsViewPager);
        tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.vkGroupsTabStrip);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Tablets and FloatingActivity hosts ignore the saved preference and stay in grid mode,
        // which matches the switcher being hidden on tablets.
        if(!Utils.isTablet() && !(getActivity() instanceof FloatingActivity))
            viewAsList= sharedPref.getBoolean("groups_view_as_list", false);

        // Setting up the toolbar
        AwesomeActivity mainActivity = (AwesomeActivity) getActivity();
        toolbar = mainActivity.getToolbar();
        mainActivity.setBusy(false);
        actionBar = mainActivity.getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.groups));


        View mainView = v.findViewById(R.id.top_bar);
        mainView.setBackgroundColor(Lounge.themeManager.baseColor);


        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);

        Utils.styleTabs(tabStrip,true);
        View tabLayout = v.findViewById(R.id.tabs_layout);
        View horizontalShadow = v.findViewById(R.id.tabs_shadow);

        // The tab layout and the activity container are registered as headers. The tab layout's
        // flag is the opposite of list mode, and the container's flag is false.
        topBarHelper = new TabScrollHelper(mainView,actionBarHeight);
        topBarHelper.addHeader(tabLayout,!viewAsList,horizontalShadow);
        topBarHelper.addHeader(((AwesomeActivity)getActivity()).getContainer(),false,null);

        // In list mode the tab bar turns white and gets separated from the content by elevation on
        // Lollipop and later, or by the shadow view on older releases.
        if(viewAsList) {
            tabLayout.setBackgroundColor(Color.WHITE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tabLayout.setElevation(7);
            }else{
                horizontalShadow.setVisibility(View.VISIBLE);
            }
        }


        // Only page selection is forwarded, passing the same index each tab gave to
        // attachListView.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                topBarHelper.setCurrentIndex(position);
            }
        });

        // publicsOnly hides the strip and shows the pages title. The own profile instead replaces
        // the title with a two-entry spinner whose position 1 turns on filtering.
        if(publicsOnly){
            tabStrip.setVisibility(View.GONE);
            actionBar.setTitle(getString(R.string.pages));
        }
        else if(isOwnProfile) {
            String categories[] = new String[]{getString(R.string.groups),getString(R.string.management)};
            Spinner spinner = mainActivity.getSpinner();
            spinner.setVisibility(View.VISIBLE);
            mainActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            spinner.setAdapter(new TypefaceSpinnerAdapter(getActivity(),categories, getActivity().getResources().getString(R.string.messages)));

            setupSpinner(spinner);
        }


        setHasOptionsMenu(true);

        fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        // Reuses the tab fragments the pager already restored after recreation, so these fields
        // point at the instances that are actually shown.
        groupsTab = (GroupsTabFragment) restoredOr(0, new GroupsTabFragment());
        eventsTab = (EventsTabFragment) restoredOr(1, new EventsTabFragment());

        Fragment[] tabs;

        // The number of tabs is 1 in publicsOnly, 3 for the own profile outside pick mode with
        // groupsCount > 0, and 2 otherwise. For example, another user's profile gets groups and
        // events.
        if(publicsOnly){
            tabs = new Fragment[1];
        }else {
            if (isOwnProfile && !pickMode) {
                if (AccountCache.groupsCount > 0) {
                    tabs = new Fragment[3];
                    tabs[2] = restoredOr(2, Fragment.instantiate(getActivity(), InvitesFragment.class.getName()));


                    tabStrip.setShouldExpand(false);

                } else {
                    tabs = new Fragment[2];
                }
            } else {
                tabs = new Fragment[2];
            }
            tabs[1] = eventsTab;
        }

        tabs[0] = groupsTab;


        pagerAdapter = new TabsAdapter(getChildFragmentManager(), tabs);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 4 is above the maximum of 3 tabs, so every tab fragment stays created. That
        // lets LoadGroupsTask, search and the spinner reach both tab adapters.
        viewPager.setOffscreenPageLimit(4);
        tabStrip.setViewPager(viewPager);

        // This condition matches the one that created the third tab, so getItem(2) here always
        // returns an InvitesFragment.
        if (isOwnProfile && !pickMode && !publicsOnly && AccountCache.groupsCount > 0) {
            invitesFragment = (InvitesFragment) pagerAdapter.getItem(2);
        }
        return v;

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up the tag FragmentPagerAdapter gives a page by default ("android:switcher:" + pager
     * id + ":" + position). The fresh instance is returned only when no fragment with that tag
     * exists.
     */
    private Fragment restoredOr(int position, Fragment fresh) {
        Fragment existing = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vkGroupsViewPager + ":" + position);
        return existing != null ? existing : fresh;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The switcher flips the mode and saves it. create_group opens fragment code 45 in
        // FloatingActivity on tablets and in MainFragmentActivity elsewhere. Both cases still
        // return the superclass result.
        switch (item.getItemId()) {
            case R.id.swither:
                viewAsList=!viewAsList;
                saveViewMode();
                break;
            case R.id.create_group:

                Intent intent;
                if(Utils.isTablet())
                    intent = new Intent(getActivity(), FloatingActivity.class);
                else
                    intent = new Intent(getActivity(), MainFragmentActivity.class);

                intent.putExtra("fragment", 45);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the same four keys that onCreate restores. A null groups list is saved as null, which
     * makes onViewCreated load again after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("uid", userId);
        outState.putParcelableArrayList("groups", groups);
        outState.putBoolean("pick", pickMode);
        outState.putBoolean("only_publics", publicsOnly);
    }

    /**
     * Own profile outside pick mode with an empty cache starts a visible load. A filled cache that
     * has not been fully loaded starts a silent one; otherwise nothing loads. Other profiles, pick
     * mode and publicsOnly load only when no list was restored from saved state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isOwnProfile && !pickMode && !publicsOnly) {
            if (AccountCache.groups.size() == 0) {
                loadGroups(false);
            } else if(!AccountCache.adminLoaded){
                loadGroups(true);
            }
        } else if(groups==null) {
            loadGroups(false);
        }
    }

    /**
     * Serves a fixed, prebuilt array of fragments, so getItem never creates one lazily, and
     * getCount equals the array length.
     */
    public class TabsAdapter extends FragmentPagerAdapter {
        private Fragment[] fragments;
        private FragmentManager fragmentManager;

        public TabsAdapter(FragmentManager fm, Fragment[] fragments) {
            super(fm);
            this.fragments = fragments;
            this.fragmentManager = fm;
        }

        @Override
        public int getCount() {
            return this.fragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments[position];
        }

        /**
         * Returns the upper-cased resource string (default locale) for positions 0 to 3, and null
         * for any other position.
         */
        public String tabTitle(int position){
            String title=null;

            switch (position) {
                case 0:
                    title = getActivity().getResources().getString(R.string.groups).toUpperCase();
                    break;
                case 1:
                    title = getActivity().getResources().getString(R.string.events).toUpperCase();
                    break;
                case 2:
                    title = getActivity().getResources().getString(R.string.invites).toUpperCase();
                    break;
                case 3:
                    title = getActivity().getResources().getString(R.string.videos).toUpperCase();
                    break;
            }

            return title;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitle(position);
        }

    }
}
