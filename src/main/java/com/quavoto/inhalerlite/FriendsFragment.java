/*
 * Shows the friends of the account whose id is in uid as tabs in a ViewPager: a full grid, a grid
 * of users passing the g check, and a third page that lists requests for the signed-in account or
 * mutual friends for anyone else. onCreateView builds the page list and adapter, and onViewCreated
 * decides whether to start LoadFriendsTask. That task fetches into AccountCache.friends or
 * notFriends, fills the child adapters, sets friendsOffset and refreshes the tab titles. For the
 * signed-in account it then starts SaveFriendsTask to write rows to SQLite. LoadMoreFriendsTask
 * appends later pages from friendsOffset, and the search box and a broadcast receiver re-filter or
 * recount the same adapters.
 */
package com.quavoto.inhalerlite;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.perm.kate.api.User;
import com.perm.kate.api.a_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Owns the child pages and the background tasks; the tasks share state with the UI thread through
 * the loading flags, friendsOffset and the static lists in AccountCache.
 */
public class FriendsFragment extends Fragment {

    public final static String TAG = FriendsFragment.class.getSimpleName();
    /**
     * Direct handles to the pages. onCreateView fills them from the adapter's list, and
     * instantiateItem may replace them with the instances the FragmentManager actually attached.
     */
    FriendsGridFragment allFriendsFragment;
    RequestsGridPage onlineFragment;
    FriendsGridPage mutualFragment;
    FriendsListFragment requestsFragment;
    android.support.v4.view.ViewPager viewPager;
    FriendsPagerAdapter pagerAdapter;
    a_2 apiClient;
    LoadFriendsTask loadTask;
    LoadMoreFriendsTask loadMoreTask;
    /**
     * Set on the worker thread before a full fetch and cleared when that fetch finishes or fails;
     * a second LoadFriendsTask that finds it set skips both its fetch and its UI update.
     */
    boolean loading;
    boolean loadingMore = false;
    boolean hasMore = true;
    int pendingTab = -1;
    /**
     * The account whose friends are shown; it is restored from saved state and compared with
     * AccountCache.userId to decide isMyFriends.
     */
    public long uid;
    /**
     * Becomes true once another user's three pages have been filled.
     */
    public boolean dataReady = false;
    boolean shouldPostLoad = false;
    boolean isMyFriends = true;
    /**
     * Offset of the next page to request. A full load sets it to the list size (say 2000), and
     * each load-more adds the number of users returned, e.g. 2000 + 300 = 2300.
     */
    int friendsOffset;
    /**
     * Count passed to the first fetch; later pages use a fixed count of 300.
     */
    Integer pageSize = 2000;
    /**
     * Tab counters used by getTabTitle only when viewing another user; they are saved and restored
     * with the instance state so titles survive recreation.
     */
    int allFriendsCount = 0;
    int onlineFriendsCount = 0;
    int mutualFriendsCount = 0;
    /**
     * Read from the fragment arguments; either one opens page 2 when the pager is first set up.
     */
    boolean requestsTab = false;
    boolean mutual = false;
    boolean notMyFriendsRefreshed;
    protected TabScrollHelper scrollController;
    protected boolean refreshing = false;
    View topBar;
    Context context;
    /**
     * The viewed user's friend list when it is not the signed-in account. It is reset to an empty
     * list before each full load and is kept across recreation through the saved state.
     */
    ArrayList<User> notFriends;
    FriendsDbHelper friendsDatabase;
    Toolbar toolbar;
    ActionBar actionBar;
    boolean searchOnStart = false;
    /**
     * Builds a new list holding, in their original order, the users whose g flag is true; the
     * input list is left unchanged, and an empty input gives an empty result.
     */
    public ArrayList<User> filterOnline(ArrayList<User> users){

        ArrayList<User> result = new ArrayList<>();

        for(int i = 0; i < users.size(); i++){
            User u = users.get(i);
            if(u.g)
                result.add(u);
        }

        return result;
    }
    protected PagerSlidingTabStrip tabStrip;
    BroadcastReceiver updateReceiver;

    /**
     * A new task is created on every call because an AsyncTask instance can execute only once.
     * Below API 11 it uses plain execute; otherwise it goes to the thread pool through
     * executeTask.
     */
    public void loadFriends(){
        loadTask = new LoadFriendsTask();
        if (Build.VERSION.SDK_INT < 11) {
            loadTask.execute();
        } else {
            executeTask(loadTask);
        }
    }


    /**
     * Runs the stored loadMoreTask only while it is still PENDING, so calls made while a page is
     * loading do nothing. onLoadMoreDone installs a fresh task, which lets the next call start
     * again; the page start comes from friendsOffset.
     */
    public void loadMoreFriends(int offset){


        if(loadMoreTask.getStatus() == AsyncTask.Status.PENDING){
            if (Build.VERSION.SDK_INT < 11) {
                loadMoreTask.execute();
            } else {
                executeTask(loadMoreTask);
            }
        }


    }

    /**
     * executeOnExecutor exists only from API 11, so callers check the SDK level before calling
     * this; the thread pool lets the task run beside other AsyncTasks instead of queuing behind
     * them.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void executeTask(AsyncTask task){
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Serves the fragments from a list built in onCreateView, so getItem returns a fixed instance
     * instead of creating one.
     */
    public class FriendsPagerAdapter  extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        /**
         * Keeps the caller's list itself rather than a copy; removeRequestsTab removes entries
         * from this same list.
         */
        public FriendsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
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
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            if (position == 0)
                allFriendsFragment = (FriendsGridFragment) fragment;
            else if (position == 1)
                onlineFragment = (RequestsGridPage) fragment;
            else if (fragment instanceof FriendsGridPage)
                mutualFragment = (FriendsGridPage) fragment;
            else
                requestsFragment = (FriendsListFragment) fragment;
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }


        /**
         * For the signed-in account the counts are the sizes of the AccountCache lists; for
         * another user they are the stored counters, e.g. allFriendsCount 150 gives "150 "
         * followed by the upper-cased allfriends string. Page 2 of the signed-in account gets a
         * title only while AccountCache.friendsCount is above zero; otherwise, and for positions
         * past 2, the result is null.
         */
        public String getTabTitle(int position){

            String title = null;

            switch(position){

                case 0: title = (!isMyFriends) ? String.valueOf(allFriendsCount) + " " + getResources().getString(R.string.allfriends).toUpperCase() :
                        String.valueOf(AccountCache.friends.size())+" " + getResources().getString(R.string.allfriends).toUpperCase();

                    break;

                case 1: title = (!isMyFriends) ? String.valueOf(onlineFriendsCount) + " " + getResources().getString(R.string.online).toUpperCase() :
                        String.valueOf(AccountCache.onlineFriends.size())+ " "+ getResources().getString(R.string.online).toUpperCase();
                    break;
                case 2:
                    if(isMyFriends){
                        if(AccountCache.friendsCount > 0){
                            title = String.valueOf(AccountCache.friendsCount)+" "+ getResources().getString(R.string.requests).toUpperCase();
                        }

                    }
                    else{
                        title =String.valueOf( mutualFriendsCount)+" "+ getResources().getString(R.string.mutual).toUpperCase();
                    }
                    break;
                default:title = null;
            }

            return title;
        }

    }

    /**
     * Switches to page 0 before dropping index 2 from the shared list, so the current page is not
     * the one removed, then tells both the strip and the adapter that the count changed.
     */
    public void removeRequestsTab(){
        if(requestsFragment != null){
            viewPager.setCurrentItem(0);
           pagerAdapter.fragments.remove(2);
            tabStrip.notifyDataSetChanged();
            pagerAdapter.notifyDataSetChanged();
                     }
    }

    /**
     * Performs a full reload of the first page of friends and then rebuilds every tab from it.
     */
    class LoadFriendsTask extends AsyncTask<Void, List<User>, Void> {

        /**
         * success is cleared when the fetch throws; skipped marks a task that found another load
         * running and must leave the UI alone.
         */
        boolean success = true;
        boolean skipped = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            if(allFriendsFragment != null && allFriendsFragment.swipeRefresh != null)
                allFriendsFragment.swipeRefresh.setRefreshing(true);
            if(onlineFragment != null && onlineFragment.refreshLayout != null)
                onlineFragment.refreshLayout.setRefreshing(true);
            if(mutualFragment != null && mutualFragment.refreshLayout != null)
                mutualFragment.refreshLayout.setRefreshing(true);


            // A fresh empty list means a failed fetch leaves notFriends empty rather than holding
            // stale users.
            if(!isMyFriends)
                notFriends = new ArrayList<>();

        }


        /**
         * Runs on the worker thread. It fetches from offset 0 with pageSize and stores the result
         * in AccountCache.friends for the signed-in account or in notFriends otherwise. On an
         * exception it clears loading itself and marks the task as failed.
         */
        protected Void loadFriendsInBackground(Void... params){
            // load all friends
            if(!loading) {
               try{
                   loading = true;
                   if(isMyFriends){
                       AccountCache.friends = apiClient.a(uid, null, 0, pageSize, null, null, null);
                   }
                   else{
                       notFriends = apiClient.a(uid, null, 0, pageSize, null, null, null);
                   }
               }catch(Exception ex){
                   loading = false;
                   success = false;
                   Utils.logError("ne mogu poluchit " + ex.getMessage());
               }
            } else {
                skipped = true;
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
           return loadFriendsInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onLoadFriendsDone(aVoid);

        }


        /**
         * Runs on the UI thread after the fetch. A skipped task returns at once and leaves loading
         * set for the task that owns it. Otherwise it stops the spinners and, on success, refills
         * the pages, updates counters and titles. Any exception while filling is swallowed, and
         * loading is cleared at the end.
         */
        protected void  onLoadFriendsDone(Void aVoid){

            super.onPostExecute(aVoid);
            if(skipped)
                return;

            try{

              refreshing = false;
                if(allFriendsFragment != null && allFriendsFragment.swipeRefresh != null) {
                    allFriendsFragment.swipeRefresh.setRefreshing(false);
                }

                if(onlineFragment != null && onlineFragment.refreshLayout != null) {
                    onlineFragment.refreshLayout.setRefreshing(false);
                }

                if(mutualFragment != null && mutualFragment.refreshLayout != null) {
                    mutualFragment.refreshLayout.setRefreshing(false);
                }

                // Loaded here but played only on the mutual grid.
                Animation fadein = AnimationUtils.loadAnimation(FriendsFragment.this.getActivity(), R.anim.fade_in);
                if(success){

                    // if we inspect current user, fill allfriends and online !!!

                    if(isMyFriends){



                        // The first load creates the adapter. Later loads replace both its shown
                        // items and its allUsers list, so the two stay in step with the new data.
                        if(allFriendsFragment.adapter == null){
                            // Hands the adapter its own copy of AccountCache.friends rather than
                            // the shared list.
                            ArrayList<User> temp = new ArrayList<>(AccountCache.friends);
                            allFriendsFragment.adapter = new VkContactsAdapter(getActivity(), temp, false, false, false, null, false, true);
                            allFriendsFragment.adapter.setParentFragment(allFriendsFragment.getParentFragment());
                            allFriendsFragment.gridView.setAdapter(allFriendsFragment.adapter);


                        }

                        else{
                            allFriendsFragment.adapter.clear();
                            allFriendsFragment.adapter.addAll(AccountCache.friends);
                            allFriendsFragment.adapter.allUsers.clear();
                            allFriendsFragment.adapter.allUsers.addAll(AccountCache.friends);

                        }

                        //load online friends

                        AccountCache.onlineFriends = AccountCache.filterOnline(AccountCache.friends);

                        // The online list is recomputed from the full list just fetched, so the
                        // second page always matches the first.
                        onlineFragment.updateAdapter(AccountCache.onlineFriends);

                        // The next load-more starts right after the users already fetched.
                        friendsOffset = AccountCache.friends.size();

                        // Persists the fresh list in the background, using the same SDK split as
                        // loadFriends.
                        if (Build.VERSION.SDK_INT < 11) {
                            (new SaveFriendsTask()).execute();
                        } else {
                            executeTask(new SaveFriendsTask());
                        }



                    }
                    else{
                        //load not my friends...
                        FriendsGridPage fr = (FriendsGridPage) pagerAdapter.getItem(2);


                        // The same fill for another user's list, except that notFriends is handed
                        // to the adapter directly.
                        if(allFriendsFragment.adapter == null){
                            allFriendsFragment.adapter = new VkContactsAdapter(getActivity(), notFriends, false, false, false, null, false, true);
                            allFriendsFragment.adapter.setParentFragment(allFriendsFragment.getParentFragment());
                            allFriendsFragment.gridView.setAdapter(allFriendsFragment.adapter);


                        }

                        else{
                            allFriendsFragment.adapter.clear();
                            allFriendsFragment.adapter.addAll(notFriends);
                            allFriendsFragment.adapter.allUsers.clear();
                            allFriendsFragment.adapter.allUsers.addAll(notFriends);

                        }

                    //load online friends

                    onlineFragment.updateAdapter(filterOnline(notFriends));

                        // Paging for another user also continues after the users already fetched.
                        friendsOffset = notFriends.size();
                        // load mutual friends

                        fr.rebuildMatchingAdapter(AccountCache.friends, notFriends);
                        // The mutual page is built from the signed-in account's friends and the
                        // viewed user's list before its count is read.
                        fr.gridView.startAnimation(fadein);
                        // The counters are read from the filled adapters so that the refresh below
                        // shows them in the titles, and they are what onSaveInstanceState stores.
                        mutualFriendsCount = fr.adapter.getCount();
                        allFriendsCount = allFriendsFragment.adapter.getCount();
                        onlineFriendsCount = onlineFragment.adapter.getCount();
                        dataReady = true;
                    }

                    //show friends and make counters

                    tabStrip.notifyDataSetChanged();





                    if(isMyFriends){
                        // Set only after the signed-in account's list has loaded; onViewCreated
                        // checks it and skips the automatic reload on later visits.
                        AccountCache.groupsLoaded = true;
                    }
                }
                else{


                    // A failed fetch leaves the pages unchanged and only shows a toast.
                    Toast.makeText(getActivity(), R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
                }

            }catch(Exception ex){


            }

            // Clearing the flag here, after the UI work, lets the next full load run.
            loading = false;


        }

    }

    // load more friends

    class LoadMoreFriendsTask extends AsyncTask<Void, List<User>, Void>{

        /**
         * Cleared when the fetch throws, so onLoadMoreDone shows the toast instead of appending.
         */
        boolean success = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        /**
         * Fetches up to 300 users from friendsOffset into AccountCache.recentFriends and moves the
         * offset by the number returned: from 2000, a page of 120 users leaves it at 2120. A
         * failed fetch leaves the offset where it was, so the same page is requested again.
         */
        protected Void loadMoreInBackground(Void... params){

            // The loadingMore flag stops overlapping page loads. It is cleared in onLoadMoreDone
            // when the task finishes.
            if(!loadingMore){
                loadingMore = true;
                try{
                AccountCache.recentFriends = apiClient.a(uid, null, friendsOffset, 300, null, null, null);
                friendsOffset += AccountCache.recentFriends.size(); }
                catch(Exception ex){
                    success = false;
                    Utils.logError("ne mogu poluchit " + ex.getMessage());
                }

            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {

            return loadMoreInBackground(params);

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            onLoadMoreDone(aVoid);
        }

        /**
         * Appends the new page to the first two pages and, for another user, to the mutual page
         * using the signed-in account's friends. It then installs a new LoadMoreFriendsTask
         * because this instance cannot run again; that new task is what loadMoreFriends finds
         * PENDING.
         */
        protected void onLoadMoreDone(Void aVoid){
            super.onPostExecute(aVoid);
            try{
            if(success){

                FriendsGridFragment f1 = (FriendsGridFragment) pagerAdapter.getItem(0);
                RequestsGridPage f2 = (RequestsGridPage) pagerAdapter.getItem(1);

                f1.addUsers(AccountCache.recentFriends);
                f2.appendNewItems(AccountCache.recentFriends);
                loadingMore = false;
                if(!isMyFriends){
                    FriendsGridPage f3 = (FriendsGridPage) pagerAdapter.getItem(2);
                    f3.appendMatchingItems(AccountCache.friends, AccountCache.recentFriends);
                }

            }
            else{
                loadingMore = false;
                Toast.makeText(getActivity(), R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
            }

                loadMoreTask = new LoadMoreFriendsTask();
            }catch(Exception ex){

            }
        }
    }


    /**
     * Writes the signed-in account's friends into a per-account SQLite table on a worker thread.
     */
    class SaveFriendsTask extends AsyncTask<Void, Void, Void>{



        /**
         * The table name is "friends" plus the account id, so each account has its own table. The
         * table is created if needed, cleared, and filled with at most 600 rows, so 2000 friends
         * give 600 rows. One ContentValues is reused: each put replaces the same keys, so every
         * insert carries only the current user's values.
         */
        protected Void saveFriendsInBackground(Void... params){

            try{
                ContentValues cv = new ContentValues();
                String tbname = "friends" + String.valueOf(AccountCache.userId);
                friendsDatabase = new FriendsDbHelper(context,tbname);
                SQLiteDatabase wdb = friendsDatabase.getWritableDatabase();
                friendsDatabase.createTable(wdb);

                if(AccountCache.friends != null){

                    wdb.delete(tbname, null, null);

                    for(int c = 0; c < AccountCache.friends.size(); c++){

                        if(c == 600)
                            break;

                        User u = AccountCache.friends.get(c);
                        cv.put("uid", u.a);
                        cv.put("first_name", u.c);
                        cv.put("last_name", u.d);
                        cv.put("online", u.g ? 1 : 0);
                        cv.put("photo_medium", u.j);
                        cv.put("online_mobile", u.an ? 1 : 0);
                        cv.put("online_app", u.ao);
                        cv.put("photo_big", u.k);
                        cv.put("birthdate", u.h);
                        cv.put("photo_small", u.i);
                        cv.put("status",u.C);


                        wdb.insert(tbname, null, cv);

                    }
                }

                friendsDatabase.close();

                Utils.logError("users after saving to db " + String.valueOf(AccountCache.friends.size()));

            }catch(Exception ex){

                Utils.logError("ne mogu zapisat v db " + ex.getMessage());
            }

            Utils.logError(String.valueOf(AccountCache.friends.size()));


            return null;
        }


        @Override
        protected Void doInBackground(Void... params) {

            return saveFriendsInBackground(params);

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            onSaveFriendsDone(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * No UI work follows a save.
         */
        protected void  onSaveFriendsDone(Void aVoid){
            super.onPostExecute(aVoid);


        }

    }

    /**
     * Only the id is used: it opens that user's profile, and the other arguments are ignored.
     */
    public void onUserUpdated(Long id, String fn, String ln, String url, Boolean online){


        Utils.startProfile(id);

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getActivity().invalidateOptionsMenu();

        Bundle args = getArguments();

        if(args != null){
            requestsTab = args.getBoolean("requestsTab", false);
            mutual = args.getBoolean("mutual", false);
            searchOnStart = args.getBoolean("search", false);
        }


    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.vkfriends, menu);
        try{
            SearchManager searchmgr =
                    (SearchManager) (getActivity().getSystemService(Context.SEARCH_SERVICE));
            final SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
            SearchableInfo info = searchmgr.getSearchableInfo(((AwesomeActivity)getActivity()).getComponentName());
            search.setSearchableInfo(info);



            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {


                    // Either page may not be attached yet, so errors here are swallowed and typing
                    // just does nothing.
                    try{

                        if(allFriendsFragment.adapter != null)
                            allFriendsFragment.adapter.getFilter().filter(newText);

                        if(onlineFragment.adapter != null)
                            onlineFragment.adapter.getFilter().filter(newText);



                    }catch(Exception ex){


                    }

                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String newText) {

                    Intent i = new Intent(getActivity(), MainFragmentActivity.class);
                    i.putExtra("fragment", 10);
                    i.putExtra("query", newText);
                    i.putExtra("tabCode", 1);
                    getActivity().startActivity(i);


                    return true;
                }
            });

            // When the fragment was opened for searching, the search field starts expanded with
            // its text box open.
            if(searchOnStart){
                search.setIconified(false);
                menu.findItem(R.id.search).expandActionView();
            }


        }catch(Exception ex){
            ex.printStackTrace();
        }


        // Cleared so that later rebuilds of the menu do not open the search again.
        searchOnStart = false;

        MenuItem item1 = menu.findItem(R.id.suggestions);
        MenuItem item2 = menu.findItem(R.id.out_requests);
        MenuItem item3 = menu.findItem(R.id.followers);
        MenuItem item4 = menu.findItem(R.id.ban);

        if(isMyFriends){
            item1.setVisible(true);
            item2.setVisible(true);
            item3.setVisible(true);
            item4.setVisible(true);
        }




    }

    /**
     * Applies the same two-page filtering as onQueryTextChange to any text it is attached to.
     */
    private TextWatcher queryWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            try{

                if(allFriendsFragment.adapter != null)
                allFriendsFragment.adapter.getFilter().filter(s);

                if(onlineFragment.adapter != null)
                    onlineFragment.adapter.getFilter().filter(s);



            }catch(Exception ex){


            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        View v;

        AwesomeActivity activity = (AwesomeActivity)getActivity();
        toolbar = activity.getToolbar();
        activity.setBusy(false);
        actionBar = activity.getSupportActionBar();
        actionBar.setTitle(getString(R.string.friends));

        if(savedInstanceState != null){
            uid = savedInstanceState.getLong("uid");
            notMyFriendsRefreshed = savedInstanceState.getBoolean("notMyFriendsRefreshed");
            notFriends = savedInstanceState.getParcelableArrayList("not_friends");
            allFriendsCount = savedInstanceState.getInt("allFriendsCount", 0);
            onlineFriendsCount = savedInstanceState.getInt("onlineFriendsCount", 0);
            mutualFriendsCount = savedInstanceState.getInt("mutualFriendsCount", 0);
        }

        isMyFriends = AccountCache.userId == uid;
        if (Lounge.adaptiveLayout)
            v = inflater.inflate(R.layout.friends_fragment_material, null);
        else
            v= inflater.inflate(R.layout.vkfriendsfrag, null);

        context = getActivity();

        viewPager = (android.support.v4.view.ViewPager) v.findViewById(R.id.vkFriendsViewPager);

        // Without a token no client is created, and the load tasks then fail into their error
        // toast.
        if (AccountCache.token != null)
            apiClient = new a_2(AccountCache.token, AppConfig.appId);

        // A fresh task, so loadMoreFriends finds one PENDING.
        loadMoreTask = new LoadMoreFriendsTask();

        setHasOptionsMenu(true);

        tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.vkFriendsTabStrip);
        tabStrip.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                // scrollController is created later in this method, before the view is returned,
                // so a page change cannot reach a null controller.
                scrollController.setCurrentIndex(position);
            }
        });

        if (Lounge.adaptiveLayout) {
            topBar = v.findViewById(R.id.top_bar);
            topBar.setBackgroundColor(Lounge.themeManager.baseColor);
            Utils.styleTabs(tabStrip, AccountCache.friendsCount == 0);
        }
        else {
            tabStrip.setIndicatorColor(Lounge.themeManager.indicatorColor);
            tabStrip.setTabBackgroundColor(Lounge.themeManager.overlayAlpha);
        }

        if(pagerAdapter == null) {

            List<Fragment> fragments = new Vector<>();
            fragments.add(Fragment.instantiate(getActivity(), FriendsGridFragment.class.getName()));
            fragments.add(Fragment.instantiate(getActivity(), RequestsGridPage.class.getName()));

            if(!isMyFriends)
                fragments.add(Fragment.instantiate(getActivity(), FriendsGridPage.class.getName()));

                if(isMyFriends && AccountCache.friendsCount > 0){
                    fragments.add(Fragment.instantiate(getActivity(), FriendsListFragment.class.getName()));

                }


            pagerAdapter = new FriendsPagerAdapter(getChildFragmentManager(), fragments);

        }

        allFriendsFragment = (FriendsGridFragment) pagerAdapter.getItem(0);
        onlineFragment = (RequestsGridPage) pagerAdapter.getItem(1);

        // With only two pages getItem(2) throws, which is logged and leaves the third-page handles
        // null.
        try{
            if(!isMyFriends)
                mutualFragment = (FriendsGridPage) pagerAdapter.getItem(2);
            if(isMyFriends && AccountCache.friendsCount > 0)
                requestsFragment = (FriendsListFragment) pagerAdapter.getItem(2);

        }catch(Exception ex){
            Utils.logError("page not found");
        }

        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps all three pages alive, so the page fields and adapters stay valid
        // while another tab is shown.
        viewPager.setOffscreenPageLimit(2);

        // Page 2 exists only when a third fragment was added; both flags pick that page.
        if(requestsTab)
            viewPager.setCurrentItem(2);

        if(mutual)
            viewPager.setCurrentItem(2);

        tabStrip.setViewPager(viewPager);

        // Initialize the TabScrollHelper.
        View shadow = v.findViewById(R.id.tabs_shadow);
        View tabView = v.findViewById(R.id.tabs_layout);
        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        boolean tablet = Utils.isTablet();

        // On phones, API 21 and later get an elevated white tab bar; older versions show the
        // separate shadow view instead.
        if (!tablet) {
            if (Build.VERSION.SDK_INT >= 21) {
                tabView.setBackgroundColor(Color.WHITE);
                tabView.setElevation(7f);
            }
            else {
                shadow.setVisibility(View.VISIBLE);
            }
        }

        // Registers the tab bar and the activity container so the helper can move them as pages
        // scroll; page changes report the index to it through the listener above.
        scrollController = new TabScrollHelper(topBar, toolbarHeight);
        scrollController.addHeader(tabView, tablet, shadow);
        scrollController.addHeader(((AwesomeActivity)getActivity()).getContainer(), false, ((AwesomeActivity)getActivity()).getContentView());


        return v;
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        if(loadTask != null)
            loadTask.cancel(true);
        if(loadMoreTask != null)
            loadMoreTask.cancel(true);

        if(updateReceiver != null){
            try{
                getActivity().unregisterReceiver(updateReceiver);

            }catch(Exception ex){

            }
        }
    }


    @Override
    public void onDestroyView() {
            super.onDestroyView();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        switch(itemId){

            case R.id.suggestions:
                Intent intent;
                if (Utils.isTablet()) {
                    intent = new Intent(getActivity(), FloatingActivity.class);
                } else {
                    intent = new Intent(getActivity(), MainFragmentActivity.class);
                }
                intent.putExtra("fragment", 77);
                intent.putExtra("uid", AccountCache.userId);
                intent.putExtra("LOAD_SUGGESTIONS", true);
                startActivity(intent);

                break;

            case R.id.out_requests:

                if (Utils.isTablet()) {
                    intent = new Intent(context, FloatingActivity.class);
                } else {
                    intent = new Intent(context, MainFragmentActivity.class);
                }

                intent.putExtra("fragment", 77);
                intent.putExtra("LOAD_OUT_REQUESTS", true);
                startActivity(intent);
                break;

            case R.id.followers:

                if (Utils.isTablet()) {
                    intent = new Intent(context, FloatingActivity.class);
                } else {
                    intent = new Intent(context, MainFragmentActivity.class);
                }

                intent.putExtra("fragment", 77);
                intent.putExtra("LOAD_FOLLOWERS", true);
                intent.putExtra("uid", AccountCache.userId);
                startActivity(intent);
                break;

            case R.id.ban:

                if (Utils.isTablet()) {
                    intent = new Intent(context, FloatingActivity.class);
                } else {
                    intent = new Intent(context, MainFragmentActivity.class);
                }

                intent.putExtra("fragment", 77);
                intent.putExtra("LOAD_BAN_LIST", true);
                intent.putExtra("uid", AccountCache.userId);
                startActivity(intent);

                break;


        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putLong("uid", uid);
        outState.putBoolean("notMyFriendsRefreshed", notMyFriendsRefreshed);
        if(notFriends != null)
            outState.putParcelableArrayList("not_friends", notFriends);

        outState.putInt("allFriendsCount", allFriendsCount);
        outState.putInt("onlineFriendsCount", onlineFriendsCount);
        outState.putInt("mutualFriendsCount", mutualFriendsCount);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

       if(!isMyFriends){
            if(notFriends == null){
                (loadTask = new LoadFriendsTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            }

           else{
               tabStrip.notifyDataSetChanged();
           }

        }


        else if((!AccountCache.groupsLoaded) && (AppPreferences.autoRefreshOnStartup )){
            (loadTask = new LoadFriendsTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
       }



        if(isMyFriends){
            allFriendsFragment = (FriendsGridFragment) pagerAdapter.getItem(0);
            onlineFragment = (RequestsGridPage)  pagerAdapter.getItem(1);

            if(updateReceiver == null){

                // On each broadcast it refreshes the two page adapters and takes their counts for
                // the tab titles. Errors are swallowed because either page may not be attached. A
                // status of 100 with task 1 only writes a log line.
                updateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        int task = intent.getIntExtra("task", 0);
                        int state = intent.getIntExtra("status", 0);
                        String result = intent.getStringExtra("result");

                        try{

                            // The parsed array is discarded; a malformed result only prints its
                            // stack trace and does not stop the refresh below.
                            if(result != null)
                                new JSONArray(result);

                        }catch(JSONException ex){
                            ex.printStackTrace();

                        }


                        try{

                            if(allFriendsFragment.adapter != null) {
                                allFriendsFragment.adapter.notifyDataSetChanged();
                                allFriendsCount = allFriendsFragment.adapter.getCount();
                            }

                            if(onlineFragment.adapter != null) {
                                onlineFragment.adapter.notifyDataSetChanged();
                                onlineFriendsCount = onlineFragment.adapter.getCount();
                            }

                            tabStrip.notifyDataSetChanged();

                       }catch(Exception e){

                        }

                        if(state == 100){

                            switch(task){

                                case 1:

                                    Utils.logError("XYI startes");

                                    break;


                            }

                        }


                    }


                };

                // Only broadcasts with this action reach the receiver; a failed registration is
                // ignored and leaves the counts unrefreshed.
                IntentFilter updateFilter = new IntentFilter("com.quavoto.inhaler.broadcast.ACTION");
                try{
                    getActivity().registerReceiver(updateReceiver, updateFilter);
                }catch(Exception ex){
                }


            }
        }



    }


}
