/*
 * Shows the replies list inside the parent FeedbackFragment, filled from AccountCache.feedCache
 * and refreshed by a background fetch. When the adapter is first built, onCreateView reuses the
 * cached lists if they are non-empty and the parent did not ask for a refresh. Otherwise it waits
 * for the first layout pass and calls loadReplies, which swipe-to-refresh and a 5000 result also
 * call. Tapping a row dispatches on the item's type string to openPost, openPhoto, openVideo or
 * openTopic, each of which starts an activity with extras. When AccountCache.notificationsCount is
 * positive at that first build, ClearNewsTask makes one api.g call and zeroes the count.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.ListView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.Photo;
import com.perm.kate.api.Video;
import com.perm.kate.api.ai;
import com.perm.kate.api.ba;
import com.perm.kate.api.l;
import com.perm.kate.api.x;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class RepliesFragment extends Fragment {

    com.perm.kate.api.a_2 api;

    ListView listView;
    private static final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(5);
    ProgressBar progressBar;
    Boolean settingEnabled = false;
    SwipeRefreshLayout swipeRefresh;
    String[] emptyArray = new String[0];
    RepliesAdapter adapter;
    Context context;
    ProgressBar footerProgress;
    View footerView;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Keeps fetches from overlapping: it is set on the main thread before the worker starts and
     * cleared only in the handler, so a swipe during a fetch just returns.
     */
    Boolean isLoading = false;
    Animation slideAnimation;
    Integer offset = 0;
    int count = 0;

    /**
     * Used only when no adapter exists and the cache is skipped, so the first fetch starts after
     * swipeRefresh has been measured and its spinner can show.
     */
    private void waitForLayout() {
        /*
         * Registers an OnGlobalLayoutListener to wait for the
         * content to draw before sending a request to the server.
         */

        swipeRefresh.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            /*
             * This listener method is called when the observed ViewTree changes, typically
             * because the content of the ViewTree changes.
             */
                loadReplies();
            /*
             * Remove the listener after the fragment is drawn. Removing the listener prevents this
             * block of code from running every time the view changes.
             */
                swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * The fetch runs on a plain thread and stores the result in AccountCache.feedCache. A Handler
     * bound to the calling thread's looper then rebuilds the list there. isLoading and the spinner
     * are cleared only when that handler runs, and it runs after every fetch, failed or not.
     */
    void loadReplies() {
        if (!isLoading) {
            isLoading = true;
            swipeRefresh.setRefreshing(true);
            // Because the Handler is tied to the caller's looper, loadReplies must run on the main
            // thread for the UI calls inside to be allowed; every shown caller (the layout
            // listener, swipe refresh and onActivityResult) runs there.
            final Handler handler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message message) {
                    try {
                    swipeRefresh.setRefreshing(false);
                    if (message.what != 0) {
                        // The fetch failed, so the previous list stays on screen.
                    } else if (adapter == null) {
                        // The first successful load hands the cached lists themselves to the
                        // adapter, so adapter.groups is the same object as feedCache.c until a
                        // later fetch replaces feedCache.
                        adapter = new RepliesAdapter(getActivity(), AccountCache.feedCache.a);
                        adapter.groups = AccountCache.feedCache.c;
                        adapter.users = AccountCache.feedCache.b;
                        listView.setAdapter(adapter);
                    } else {
                        // groups is cleared and refilled in place while users is reassigned; the
                        // rows themselves are swapped through clear and addAll.
                        adapter.groups.clear();
                        adapter.groups.addAll(AccountCache.feedCache.c);
                        adapter.users = AccountCache.feedCache.b;
                        adapter.clear();
                        adapter.addAll(AccountCache.feedCache.a);
                    }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // This sits outside the try block, so even if rebuilding the list throws, the
                    // loading guard is released and later refreshes can run.
                    isLoading = false;
                    return true;
                }
            });

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean loaded = false;
                    try {
                        // Passes three nulls, 0 and 100 to api.a; a null api, which happens when
                        // there was no token at onCreateView, throws here and is reported as a
                        // failure.
                        AccountCache.feedCache = api.a(null, null, null, 0, 100);
                        loaded = true;
                    } catch (Exception ex) {
                    }
                    // On failure message 1 only stops the spinner, so the previous list stays on screen.
                    handler.sendEmptyMessage(loaded ? 0 : 1);
                }
            });
            thread.start();
        }
    }

    /**
     * Puts three parallel one-element lists into the intent: the URL from Photo.a(photo), photo.e
     * as a string and photo.a as a string. Index 0 of each list describes the same image.
     */
    public void openPhoto(Photo photo) {
        ArrayList<String> images = new ArrayList<String>();
        ArrayList<String> uids = new ArrayList<String>();
        ArrayList<String> pids= new ArrayList<String>();
        images.add(Photo.a(photo));
        uids.add(String.valueOf(photo.e));
        pids.add(String.valueOf(photo.a));
        Intent intentImg = new Intent(getActivity(), VkImageViewerActivity.class);
        intentImg.putExtra("imagesURLs", images);
        intentImg.putExtra("uids", uids);
        intentImg.putExtra("pids", pids);
        getActivity().startActivity(intentImg);
    }

    public void openVideo(Video video) {
        Intent intentVid;
        // Phones get MainFragmentActivity and tablets FloatingActivity; the "fragment" extra is 14
        // either way.
        if (!Utils.isTablet())
            intentVid = new Intent(getActivity(), MainFragmentActivity.class);
        else
            intentVid = new Intent(getActivity(), FloatingActivity.class);
        intentVid.putExtra("fragment",14);
        intentVid.putExtra("uid",video.b);
        intentVid.putExtra("is_admin", false);
        // The cast selects the Parcelable overload of putExtra and throws ClassCastException at
        // runtime if Video does not implement Parcelable.
        intentVid.putExtra("video", (Parcelable) video);
        startActivity(intentVid);
    }

    /**
     * Uses the same phone or tablet choice as openVideo but the opposite test order, with fragment
     * 4 and get_post set to true, and copies the post fields into named extras.
     */
    public void openPost(ba post) {
        Intent intent;
        if (Utils.isTablet()) {
            intent = new Intent(getActivity(), FloatingActivity.class);
        } else {
            intent = new Intent(getActivity(), MainFragmentActivity.class);
        }
        intent.putExtra("fragment",4);
        intent.putExtra("owner_id", post.b);
        intent.putExtra("post_id", post.e_3);
        intent.putExtra("first_name", post.s);
        intent.putExtra("last_name", post.t);
        intent.putExtra("copy_owner_name", post.u);
        intent.putExtra("group_name", post.v);
        intent.putExtra("photo_medium_rec", post.w);
        intent.putExtra("copy_owner_id", post.z);
        intent.putExtra("unparsed", post.C);
        intent.putExtra("get_post", true);
        intent.putExtra("copy_photo",post.x);
        startActivity(intent);
    }

    public void openTopic(x topic) {
        // Unlike openPost and openVideo, topics always open in MainFragmentActivity, whatever the
        // device.
        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
        intent.putExtra("fragment", 25);
        intent.putExtra("group_id", topic.b);
        intent.putExtra("topic_id", topic.a);
        intent.putExtra("is_admin",false);
        intent.putExtra("topic_title", topic.c);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
        // Only code 5000 with RESULT_OK triggers a reload; because this is the fragment's own
        // callback, the request must have been started from this fragment.
        case 5000:
            if(resultCode == Activity.RESULT_OK )
            {
                // refresh the fragment
                if (!isLoading)
                    loadReplies();
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingEnabled= AppConfig.isTablet(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.vk_feedback, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.vk_feedback_replies_fragment, null);
        context = getActivity();
        // Inflated without a parent and added as a non-selectable footer (the false argument), so
        // taps on it never reach the item click listener.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.vkprofilefooter, null);

        listView = (ListView) rootView.findViewById(R.id.vkNewsfeedListView);
        slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_to_down);
        progressBar = (ProgressBar)rootView.findViewById(R.id.vkNewsFragmentProgressBar);
        // Added before any setAdapter call in this method, as pre-KitKat ListView requires for
        // footers.
        listView.addFooterView(footerView, null, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReplies();
            }
        });
        swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);

        int multiplier = getResources().getInteger(R.integer.side_card_padding_multiplier);
        int padding = getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3;
        // The top padding adds the action bar and tab strip heights so the first row starts below
        // both. For example, 168 px plus 144 px gives 312 px, and the sides each get multiplier
        // times 56 px.
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
        int circleHeight = Utils.dpToPx(22);
        // The refresh circle comes to rest 22 dp below the headers so it is not hidden behind
        // them.
        swipeRefresh.setProgressViewOffset(false, 0, paddingTop + circleHeight);
        listView.setPadding(multiplier*padding, paddingTop, multiplier*padding, 0);
        // With clipping off, rows draw inside the padded area and can scroll up under the headers.
        listView.setClipToPadding(false);
        ((FeedbackFragment)getParentFragment()).tabScrollHelper.attachListView(listView, swipeRefresh, true, paddingTop, 0);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.vkProfileFooterProgressBar);
        Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO-LIGHT.TTF");


        if (AccountCache.token!=null)
            api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);

        setHasOptionsMenu(true);
        if (adapter == null) {
            // Reads feedCache.a directly, so AccountCache.feedCache must be non-null here. The
            // cache is reused only when it has rows and no refresh was asked for; an empty cache
            // or a refresh request defers loading until layout.
            if (!((FeedbackFragment)getParentFragment()).refreshRequested && (AccountCache.feedCache.a.size() != 0)) {
                adapter = new RepliesAdapter(getActivity(), AccountCache.feedCache.a);
                adapter.groups = AccountCache.feedCache.c;
                adapter.users = AccountCache.feedCache.b;
                listView.setAdapter(adapter);
            }
            else {
                waitForLayout();
            }
            // This runs only when the adapter is first built, so rotating or recreating the view
            // does not repeat it.
            if (AccountCache.notificationsCount > 0)
                new ClearNewsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
        else {
            // The retained fragment instance keeps its adapter across view recreation, so the new
            // list is rebound without a fetch.
            listView.setAdapter(adapter);
        }
        return rootView;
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
        // Dispatches on item.a with equals, so a null type string or a row that is not an ai
        // throws into the empty catch and the tap does nothing. Unmatched type strings also do
        // nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                    long id) {
                try {
                    ai item = (ai) listView.getItemAtPosition(position);
                    if ((item.a.equals("wall")) || (item.a.equals("mention"))) {
                        // Only "wall" and "mention" take their target from item.d; every other
                        // branch uses item.c.
                        ba post = (ba)item.d;
                        RepliesFragment.this.openPost(post);
                    } else if ((item.a.equals("mention_comments")) || (item.a.equals("comment_post")) || (item.a.equals("like_post")) || (item.a.equals("copy_post"))) {
                        ba post = (ba)item.c;
                        RepliesFragment.this.openPost(post);
                    } else if ((item.a.equals("comment_photo")) || (item.a.equals("like_photo")) || (item.a.equals("copy_photo"))) {
                        Photo photo = (Photo)item.c;
                        RepliesFragment.this.openPhoto(photo);
                    } else if ((item.a.equals("reply_comment")) || (item.a.equals("like_comment"))) {
                        l comment = (l)item.c;
                        // Only this branch, reply_comment_photo and reply_topic check for null
                        // before opening; the other branches rely on the catch block.
                        if (comment.t!=null)
                            RepliesFragment.this.openPost(comment.t);
                    } else if (item.a.equals("reply_comment_photo")){
                        l comment = (l)item.c;
                        if (comment.q!=null)
                            RepliesFragment.this.openPhoto(comment.q);
                    } else if (item.a.equals("reply_topic")){
                        x topic = (x)item.c;
                        if (topic!=null)
                            RepliesFragment.this.openTopic(topic);
                    } else if (item.a.equals("like_comment_topic")){
                        l comment = (l)item.c;
                        RepliesFragment.this.openTopic(comment.s);
                    } else if (item.a.equals("reply_comment_video")){
                        l comment = (l)item.c;
                        RepliesFragment.this.openVideo(comment.r);
                    } else if ((item.a.equals("comment_video")) || (item.a.equals("like_video"))){
                        Video video = (Video)item.c;
                        RepliesFragment.this.openVideo(video);
                    } else if (item.a.equals("like_comment_video")){
                        l comment = (l)item.c;
                        RepliesFragment.this.openVideo(comment.r);
                    } else if (item.a.equals("copy_video")){
                        Video video = (Video) item.c;
                        RepliesFragment.this.openVideo(video);
                    }
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Calls api.g off the main thread, then sets AccountCache.notificationsCount to 0 on the main
     * thread. The reset happens whether hasNews ends up true or false, including when the call
     * threw.
     */
    class ClearNewsTask extends AsyncTask<Void, Void, Void> {
        boolean hasNews = true;
        protected Void fetchNews (Void... v) {
            try {
                hasNews = api.g();
            } catch (Exception ex) {
                hasNews = false;
                Utils.logError("Can't get news messages. "+ ex.getMessage());
            }
            return null;
        }

        protected void markNewsRead(Void v) {
            super.onPostExecute(v);
            try {
                AccountCache.notificationsCount=0;
            } catch (Exception ex) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... v) {
            return fetchNews(v);
        }

        @Override
        protected void onPostExecute(Void v) {
            markNewsRead(v);
        }
    }


}
