/*
 * Gathers the photos, videos, audio and documents found in messages fetched for a uid and chat id,
 * and shows them in four swipeable tabs. LoadMessagesTask fetches one page at a time from the
 * current offset. It walks each message through collectMessages, collectForwardedItems and
 * collectAttachments into per-page lists, then on the main thread appends those lists to the four
 * static lists and notifies the matching tab fragment's adapter. The fragment and the task share
 * the offset, totalCount, loading and skipNextLoad fields. loadNextPage decides whether another
 * page is fetched, and onSaveInstanceState keeps the paging position across recreation.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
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
import android.widget.ProgressBar;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.quavoto.inhalerlite.fragments.AudioListFragment;
import com.quavoto.inhalerlite.fragments.DocumentsFragment;
import com.quavoto.inhalerlite.fragments.PhotosFragment;
import com.quavoto.inhalerlite.fragments.VideosFragment;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Document;
import com.perm.kate.api.Photo;
import com.perm.kate.api.Video;
import com.perm.kate.api.a_2;
import com.perm.kate.api.ac;
import com.perm.kate.api.d;
import com.perm.kate.api.e;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallFragment extends Fragment  {
    /**
     * These lists are static, so they outlive a fragment instance and survive recreation. onCreate
     * clears them only on a fresh start with no saved state, and they are appended to only in
     * applyLoadedMessages, on the main thread.
     */
    public static ArrayList<Photo> photos = new ArrayList<>();
    public static ArrayList<Video> videos = new ArrayList<>();
    public static ArrayList<Audio> audios = new ArrayList<>();
    public static ArrayList<Document> documents = new ArrayList<>();

    Context context;
    ViewPager viewPager;
    PagerSlidingTabStrip tabStrip;
    ProgressBar progressBar;
    Toolbar toolbar;
    ActionBar actionBar;
    public a_2 api;

    PhotosFragment photosFragment;
    VideosFragment videosFragment;
    AudioListFragment audioFragment;
    DocumentsFragment documentsFragment;

    TabPagerAdapter pagerAdapter;

    public TabScrollHelper tabsHelper;

    Animation fadeInAnimation, fadeOutAnimation;
    Long uid, chatId;

    WallFragment selfRef;
    Boolean wallEnabled = false;
    /**
     * True from onPreExecute until applyLoadedMessages, whether the load succeeds or not, so
     * loadNextPage never starts a second task while one is running.
     */
    boolean loading = false;
    /**
     * Advanced by the reply's "offset" value after each page. A value of 0 means nothing has been
     * loaded yet.
     */
    int offset = 0;
    /**
     * Count taken from the last successful reply; it stays 0 until the first one arrives.
     */
    int totalCount = 0;
    /**
     * Index of the selected tab, in the order the fragments are added to the pager: 0 photos, 1
     * videos, 2 audio, 3 documents.
     */
    int currentTab = 0;
    /**
     * Set when a reply carries an "error" key. The next loadNextPage call only clears the flag, so
     * exactly one request after an error is skipped.
     */
    boolean skipNextLoad = false;


    /**
     * For example, with totalCount 250 an offset of 200 loads another page and an offset of 250
     * does not. An offset of 0 always loads when idle, which covers the first request before any
     * count is known. The task runs on the thread pool executor, so the loading flag alone keeps
     * requests one at a time.
     */
    public void loadNextPage() {
        if (skipNextLoad)
            skipNextLoad = false;
        else if (!loading && (totalCount>offset || offset==0))
            new LoadMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Copies the four typed lists of one attachment set into the target lists, skipping null ones;
     * c goes to audios and d goes to documents. It then recurses into k.g, so nested sets are
     * flattened depth-first into the same lists. A null set adds nothing.
     */
    public void collectAttachments(e attachments, ArrayList<Photo> photos, ArrayList<Video> videos, ArrayList<Document> documents, ArrayList<Audio> audios){
        if (attachments!=null) {
            if (attachments.a!=null)
                photos.addAll(attachments.a);
            if (attachments.b!=null)
                videos.addAll(attachments.b);
            if (attachments.c!=null)
                audios.addAll(attachments.c);
            if (attachments.d!=null)
                documents.addAll(attachments.d);
            if (attachments.k!=null)
                collectAttachments(attachments.k.g, photos, videos, documents, audios);
        }
    }

    /**
     * For each message, walks its u items and then recurses into its J list, so nested message
     * lists at any depth feed the same target lists. The messages list itself must not be null.
     */
    public void collectMessages(ArrayList<ac> messages, ArrayList<Photo> photos, ArrayList<Video> videos, ArrayList<Document> documents, ArrayList<Audio> audios){
        int size = messages.size();
        for (int i=0; i<size; ++i) {
            ac message = messages.get(i);
            collectForwardedItems(message.u, photos, videos, documents, audios);
            if (message.J!=null)
                collectMessages(message.J, photos, videos, documents, audios);
        }
    }


    /**
     * The percent uses integer division and is truncated: an offset of 50 with totalCount 200
     * gives 25, and 1 of 300 gives 0. The early return avoids dividing by zero before the first
     * reply.
     */
    public void updateSubtitle(){
        if (totalCount == 0)
            return;
        int percent = offset * 100 / totalCount;
        toolbar.setSubtitle(String.format(getString(R.string.loaded_percent_of_messages), percent));
    }

    /**
     * Each item adds at most one thing: the first non-null of b (photo), c (video), k (its nested
     * set, via collectAttachments), d (audio) and j_3 (document), checked in that order. An item
     * with none of these adds nothing.
     */
    public void collectForwardedItems(ArrayList<d> forwards, ArrayList<Photo> photos, ArrayList<Video> videos, ArrayList<Document> documents, ArrayList<Audio> audios) {
        int size = forwards.size();
        for (int i=0; i<size; ++i){
            d item=forwards.get(i);
            if (item.b!=null)
                photos.add(item.b);
            else if (item.c!=null){
                videos.add(item.c);
            } else if (item.k!=null)
                collectAttachments(item.k.g, photos, videos, documents, audios);
            else if (item.d!=null)
                audios.add(item.d);
            else if (item.j_3 !=null){
                documents.add(item.j_3);
            }
        }
    }

    /**
     * Dispatches to the fragment of the selected tab; an index outside 0 to 3 does nothing. The
     * videos tab calls loadMoreIfAtEnd and the other tabs call loadMore.
     */
    public void refreshCurrentTab(){
        if (currentTab==0)
            photosFragment.loadMore();
        else if (currentTab==1)
            videosFragment.loadMoreIfAtEnd();
        else if (currentTab==2)
            audioFragment.loadMore();
        else if (currentTab==3)
            documentsFragment.loadMore();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a cached token, api stays null. A later load then throws inside the task, the
        // exception is caught there, and the task ends with success false.
        if (AccountCache.token!=null)
            api = new a_2(AccountCache.token, AppConfig.appId);

        // A fresh start drops media left by any earlier instance. After a restore, the static
        // lists are kept so they still match the saved offset.
        if (savedInstanceState==null){
            photos.clear();
            audios.clear();
            videos.clear();
            documents.clear();
        }
        Bundle bundle=getArguments();
        if (bundle!=null){
            // getLong yields 0 when the key is missing from the arguments.
            uid=bundle.getLong("uid");
            chatId=bundle.getLong("chat_id");
        }

        selfRef=this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.vk_bookmarks, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout= Lounge.adaptiveLayout ? R.layout.groups_fragment_material : R.layout.vk_groups_fragment;
        View view = inflater.inflate(layout, null);
        context = getActivity();
        viewPager = (ViewPager) view.findViewById(R.id.vkGroupsViewPager);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.vkGroupsTabStrip);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        AwesomeActivity activity = ((AwesomeActivity)getActivity());
        toolbar = activity.getToolbar();

        // Restores the paging state written by onSaveInstanceState, so loading resumes after what
        // the static lists already hold.
        if (savedInstanceState!=null){
            offset = savedInstanceState.getInt("offset");
            uid=savedInstanceState.getLong("uid");
            chatId=savedInstanceState.getLong("chat_id");
            totalCount = savedInstanceState.getInt("total_count");

            updateSubtitle();
        }

        activity.setBusy(false);
        actionBar = activity.getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.dialog_materials));
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);

        View tabsLayout = view.findViewById(R.id.tabs_layout);
        View tabsShadow = view.findViewById(R.id.tabs_shadow);
        // On Lollipop and later, the tab bar's shadow comes from elevation on an opaque white
        // background. Older versions show the separate shadow view instead.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            tabsLayout.setBackgroundColor(0xffffffff);
            tabsLayout.setElevation(7.f);
        } else
            tabsShadow.setVisibility(View.VISIBLE);

        tabsHelper = new TabScrollHelper(null, headerHeight);
        tabsHelper.addHeader(tabsLayout, false, tabsShadow);
        tabsHelper.addHeader(((AwesomeActivity)getActivity()).getContainer(), false, null);

        Utils.styleTabs(tabStrip, false);

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The new index is stored in currentTab before refreshCurrentTab reads it.
                tabsHelper.setCurrentIndex(position);
                currentTab = position;

                refreshCurrentTab();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        setHasOptionsMenu(true);

        fadeOutAnimation= AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeInAnimation= AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);


        // After recreation, the child manager can still hold tab fragments tagged "fragment:0" to
        // "fragment:3" by addFragmentToContainer. Removing them keeps them from sitting beside the
        // new instances created below.
        if (savedInstanceState!=null){
            FragmentManager childManager = getChildFragmentManager();
            FragmentTransaction cleanup = childManager.beginTransaction();
            for (int i=0; i<4; ++i){
                Fragment old = childManager.findFragmentByTag("fragment:"+i);
                if (old!=null)
                    cleanup.remove(old);
            }
            cleanup.commit();
        }
        List<Fragment> fragments = new Vector<>();
        photosFragment = new PhotosFragment();
        videosFragment = new VideosFragment();
        audioFragment = new  AudioListFragment();
        documentsFragment = new DocumentsFragment();
        fragments.add(photosFragment);
        fragments.add(videosFragment);
        fragments.add(audioFragment);
        fragments.add(documentsFragment);
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 5 is above the four tabs, so once the pager lays out, every tab fragment has
        // been created. This lets applyLoadedMessages reach all four adapters whichever tab is
        // shown.
        viewPager.setOffscreenPageLimit(5);
        tabStrip.setViewPager(viewPager);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        photosFragment=null;
        videosFragment=null;
        documentsFragment=null;
        audioFragment=null;
        // Emptying the list that was passed in makes the adapter's getCount return 0.
        pagerAdapter.clearFragments();
        pagerAdapter=null;
        Utils.logError("On destroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Utils.logError("onsaveIns");
        // These four keys are the ones onCreateView reads back. The media lists are not stored
        // here; they stay in the static fields.
        outState.putInt("offset", offset);
        outState.putLong("uid", uid);
        outState.putLong("chat_id", chatId);
        outState.putInt("total_count", totalCount);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts once the view is attached: the pager then adds its tabs before any reply
        // comes, and applyLoadedMessages finds their adapters. After a restore it continues from
        // the saved offset.
        view.post(new Runnable() {
            @Override
            public void run() {
                loadNextPage();
            }
        });
    }


    /**
     * Pager adapter over a fixed list of fragments. It overrides instantiateItem and destroyItem
     * without calling the base versions and adds or removes each page with its own transaction.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;
        FragmentManager fragmentManager;

        /**
         * Tags each fragment "fragment:" plus its position, which is the tag onCreateView searches
         * for when cleaning up after recreation. commit is asynchronous, so the fragment is
         * attached on a later pass of the main thread.
         */
        public Fragment addFragmentToContainer(ViewGroup container, int position) {
            Fragment frag = this.getItem(position);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(container.getId(), frag, "fragment:"+position);
            transaction.commit();
            return frag;
        }

        /**
         * Titles follow the same order as the fragment list, and any other position returns null.
         */
        public String getTabTitle(int position) {
            switch (position) {
                case 0:
                    return getActivity().getResources().getString(R.string.photos).toUpperCase();
                case 1:
                    return getActivity().getResources().getString(R.string.videos).toUpperCase();
                case 2:
                    return getActivity().getResources().getString(R.string.audio).toUpperCase();
                case 3:
                    return getActivity().getResources().getString(R.string.documents).toUpperCase();
                default:
                    return null;
            }
        }

        public void clearFragments(){
            fragments.clear();
        }

        public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
            this.fragmentManager = fm;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            assert position >= 0 && position < fragments.size();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragments.get(position));
            transaction.commit();
            fragments.remove(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object fragment) {
            // A page matches only the view its fragment created, so a fragment without a view yet
            // matches nothing.
            return ((Fragment) fragment).getView() == view;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return addFragmentToContainer(container, position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }
    }

    /**
     * Performs one page request. The four list fields collect media on the background thread and
     * are merged into the static lists only in onPostExecute on the main thread. success starts
     * true and is cleared by any failure.
     */
    class LoadMessagesTask extends AsyncTask<Object, String, Void> {

        ArrayList<Photo> photoList;
        ArrayList<Video> videoList;
        ArrayList<Audio> audioList;
        ArrayList<Document> documentList;

        boolean success;

        public LoadMessagesTask(){
            photoList = new ArrayList<>();
            videoList = new ArrayList<>();
            audioList = new ArrayList<>();
            documentList = new ArrayList<>();

            success = true;
        }

        /**
         * Expects the reply to carry "messages" holding "count" and "items", plus a top-level
         * "offset" that is added to offset. For example, an offset of 0 and a reply offset of 20
         * leave offset at 20 for the next request. totalCount and offset are written here, off the
         * main thread.
         */
        protected Void loadInBackground(Object... p1) {
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                    JSONObject json = null;
                    // If the call throws, json stays null, so the parsing below is skipped and
                    // success stays false.
                    try {
                        json = api.c(uid, chatId, offset);
                    } catch (Exception ex) {
                        success=false;
                        Utils.logError("Can't get wall messages. " + ex.getMessage());
                    }
                    if (json != null) {
                        if (json.has("error")) {
                            success = false;
                            // An error reply clears success and makes the next loadNextPage call a
                            // no-op.
                            skipNextLoad = true;
                        } else {
                            // A failure while reading count or items is only logged here and
                            // leaves success true, so whatever was collected before the failure is
                            // still shown.
                            try {
                                JSONObject response = new JSONObject(json.getString("messages")); 
                                totalCount = response.getInt("count");
                                JSONArray list = response.optJSONArray("items");
                                int cnt = list.length();
                                if (cnt >= 0) {
                                    for (int i = 0; i < cnt; ++i) {
                                        JSONObject message = (JSONObject) list.get(i);
                                        // Each message is wrapped in a one-element list because
                                        // collectMessages takes a list.
                                        ArrayList<ac> m = new ArrayList<ac>();
                                        m.add(ac.a(message, false, 0L, false, AccountCache.userId));
                                        collectMessages(m, photoList, videoList, documentList, audioList);
                                    }
                                }
                            } catch (Exception ex) {
                                Utils.logError("EERROR");
                                ex.printStackTrace();
                            }

                            // This sits in its own try so the offset still advances when parsing
                            // the items failed.
                            try {
                                offset += json.getInt("offset");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't get wall messages. " + ex.getMessage());
            }
            return null;
        }

        /**
         * Runs on the main thread. loading is reset before the success check, so a failed page can
         * be requested again by the next loadNextPage call.
         */
        protected  void applyLoadedMessages(Void result){
            super.onPostExecute(result);
            try {
                progressBar.setVisibility(View.INVISIBLE);
                loading = false;

                if (success) {
                    // An empty page list skips the notify. Each adapter that is notified must
                    // already exist; otherwise the exception is caught and logged below.
                    if (photoList.size() > 0) {
                        photos.addAll(photoList);
                        photosFragment.adapter.notifyDataSetChanged();
                    }
                    if (videoList.size() > 0) {
                        videos.addAll(videoList);
                        videosFragment.adapter.notifyDataSetChanged();
                    }

                    if (audioList.size() > 0) {
                        audios.addAll(audioList);
                        audioFragment.adapter.notifyDataSetChanged();
                    }

                    if (documentList.size() > 0) {
                        documents.addAll(documentList);
                        documentsFragment.adapter.notifyDataSetChanged();
                    }

                    updateSubtitle();
                    // Only while messages are left: after an empty conversation's reply offset is
                    // still 0, which loadNextPage would take for a first load and ask again.
                    if (totalCount > offset)
                        refreshCurrentTab();
                }

            } catch (Exception ex) {
                Utils.logError("Can't set wall messages. " + ex.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            applyLoadedMessages(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before doInBackground starts, so a loadNextPage call made
            // during the request sees it.
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
        }
    }


}
