/*
 * Shows a paged catalog feed in a list. onCreate resets the shared feed state when the feed id
 * argument changes, onCreateView builds the list and calls loadFeed, and loadFeed requests a page,
 * copies names and photos from the response's profile and group lists onto each entry, and appends
 * the entries to the static items list that the adapter shows. Because items, nextFrom,
 * scrollPosition and feedId are static, they outlive a single fragment, so a new instance for the
 * same feed restores its rows and scroll offset without reloading. The loading flag, set and
 * cleared by the request callbacks, lets only one page request run at a time. Sharing starts in a
 * dialog, may go through a picker activity started for a result, and ends in a background task.
 */
package com.quavoto.inhalerlite.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.quavoto.inhalerlite.AccountCache;
import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.AwesomeActivity;
import com.quavoto.inhalerlite.BaseFragment;
import com.quavoto.inhalerlite.FloatingActivity;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.TabScrollHelper;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.ProfileCardAdapter;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.ScrollCallback;
import com.quavoto.inhalerlite.ThemeColors;
import com.quavoto.views.FloatingActionButton;
import com.perm.kate.api.a_2;
import com.perm.kate.api.ad;
import com.perm.kate.api.af;
import com.perm.kate.api.at;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class CatalogFeedFragment extends BaseFragment {
    public ListView listView;
    public ProgressBar footerProgress;
    /**
     * Set to true by the request's a() callback and back to false by b(). loadFeed does nothing
     * while it is true.
     */
    boolean loading = false;
    /**
     * Random id that this instance puts on its own broadcast, so its receiver can tell its own
     * broadcast from those of other instances.
     */
    public int windowId;
    BroadcastReceiver closeReceiver;
    a_2 api;
    /**
     * Static, so entries survive across fragment instances. The adapter is built over this same
     * list. onCreate clears it only when the feed id changes or a forced reset is asked for.
     */
    public static ArrayList<ad> items = new ArrayList<ad>();
    SwipeRefreshLayout swipeRefresh;
    public ProfileCardAdapter adapter;
    /**
     * First visible row, updated on every scroll. It is used to restore the position when a new
     * view is built over existing items.
     */
    public static int scrollPosition;
    /**
     * Paging cursor taken from the last response. Null requests the first page.
     */
    public static String nextFrom;
    public static int feedId;
    public static String title;
    public static int color;
    /**
     * myIdsCount and totalCount are filled from each response and are read only by updateSubtitle.
     */
    public static int myIdsCount=0;
    public static int totalCount=0;
    public static String feedFilter="";
    /**
     * Built when the send-via-message option is picked, as "wall" + item id + "_" + owner id. For
     * example, item 7 and owner -5 give "wall7_-5". It is later passed to SendMessageTask as the
     * recipient string.
     */
    String shareTarget;
    /**
     * Saved when the community option is picked, because the group picker returns later through
     * onActivityResult, where these values build the repost task.
     */
    long repostOwnerId, repostPostId;
    /**
     * Holds the position argument of showShareDialog, which LikeTask later uses to index the
     * adapter.
     */
    int repostSourceType;
    /**
     * Request code that onActivityResult matches when the group picker returns.
     */
    final int groupRequestCode = 2000;

    /**
     * Does nothing until totalCount is positive. A count of zero, or one equal to the total, shows
     * the all-sources text. For example, 0 of 10 or 10 of 10 shows all sources, while 3 of 10 uses
     * the formatted "x of y" string.
     */
    public void updateSubtitle(){
        if(totalCount >0) {
            if (myIdsCount == 0||myIdsCount==totalCount)
                activity.getToolbar().setSubtitle(getString(R.string.showing_all_sources));
            else
                activity.getToolbar().setSubtitle(String.format(getString(R.string.showing_x_sources), myIdsCount, totalCount));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (AwesomeActivity)getActivity();
        Bundle args = getArguments();
        // Title and color are read only when an id argument is present. Otherwise the static
        // values left by an earlier instance are reused.
        if (args != null&&args.containsKey("id")) {
            title = args.getString("title","");
            color = args.getInt("color",0);
        }
        // A color of 0 means none was given, and the toolbar keeps its look. The status bar gets a
        // darker shade only on Lollipop and later.
        if(color!=0){
            activity.getToolbar().setBackgroundColor(color);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                ((MainFragmentActivity)activity).setStatusBarColor(ThemeColors.darkenColor(color));
        }
        ((AwesomeActivity)activity).getToolbar().setTitle(title);
        updateSubtitle();
        // Required for onCreateOptionsMenu to be called and the filter item to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result=  inflater.inflate(R.layout.news_fragment_material, null);
        listView = (ListView)result.findViewById(R.id.vkNewsfeedListView);
        View cv = getActivity().getLayoutInflater().inflate(R.layout.vkprofilefooter, null);
        // The footer is not selectable. It holds the progress bar that the request callbacks show
        // while a next page loads.
        listView.addFooterView(cv, null, false);
        footerProgress = (ProgressBar)cv.findViewById(R.id.vkProfileFooterProgressBar);
        swipeRefresh =  (SwipeRefreshLayout)result.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from the first page and passes no filter argument.
                loadFeed(false, null);
            }
        });
        swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
        final int actionBarSize = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        // The spinner ends 1.5 action-bar heights down, below the list's top padding of one action
        // bar.
        swipeRefresh.setProgressViewOffset(false,0,
                (int) ((actionBarSize) * 1.5));
        FloatingActionButton fab = (FloatingActionButton) result.findViewById(R.id.newPostButton);
        fab.setVisibility(View.GONE);
        ViewTreeObserver vto = swipeRefresh.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = swipeRefresh.getViewTreeObserver();
                // The listener removes itself on the first layout pass and does nothing else.
                obs.removeOnGlobalLayoutListener(this);
            }
        });
        ((AwesomeActivity)getActivity()).setBusy(true);
        TabScrollHelper slider = new TabScrollHelper(null,actionBarSize);
        slider.addHeader(((AwesomeActivity)getActivity()).getContainer(),false,null);
        // Set padding for side cards
        FrameLayout.LayoutParams swipeRefreshLayoutParams = new
                FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Integer math: the multiplier times a third of the action bar height. For example, 2 ×
        // (168 / 3) gives 112 px on each side.
        int sidePadding = ((getResources().getInteger(R.integer
                .side_card_padding_multiplier) * (actionBarSize / 3)));
        swipeRefreshLayoutParams.setMargins(sidePadding,
                0,
                sidePadding,
                0);
        // Top padding equal to the action bar height, together with clipToPadding off, lets rows
        // scroll up into the padded area instead of being cut at it.
        listView.setPadding(sidePadding,actionBarSize,sidePadding,0);
        listView.setClipToPadding(false);
        adapter = new ProfileCardAdapter(getActivity(),items,false,false,this);
        listView.setAdapter(adapter);
        // Scroll is restored only when items are already present. The offset matches the list's
        // top padding.
        if(items.size()>0){
            listView.setSelectionFromTop(scrollPosition,actionBarSize);
        }
        // Each view creation builds its own api client from the cached token and app id.
        api = new a_2(AccountCache.token, AppConfig.appId);
        slider.attachListView(listView,swipeRefresh,true,actionBarSize,0,new ScrollCallback() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch(scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // When scrolling stops within three rows of the end, the next page is
                        // requested. getCount includes the footer: with a count of 20, a last
                        // visible position of 17 or more triggers a load. loadFeed itself ignores
                        // calls while a load is running.
                        try {
                            // Load the next page when the end of the list is near
                            if ((listView.getLastVisiblePosition() >= listView.getCount() - 3))
                                loadFeed(true, null);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Written on every scroll so that a later onCreateView can restore this row.
                scrollPosition=firstVisibleItem;
            }
        });
        // The initial load happens only for an empty shared list, so a recreated view over cached
        // items makes no request.
        if(items.size()==0) {
            loadFeed(false, null);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is shifted by the header count before the row's data is looked up.
                ad data = (ad) listView.getItemAtPosition(position - listView.getHeaderViewsCount());
                // Entries whose a field is "photo" or "wall_photo" open nothing on click.
                if(!data.a.equals("photo")&&!data.a.equals("wall_photo")) {
                    Intent intent;
                    // On tablets the post opens in FloatingActivity, otherwise in
                    // MainFragmentActivity. Both receive fragment 4 and the entry's fields as
                    // extras.
                    if(Utils.isTablet())
                        intent = new Intent(getActivity(), FloatingActivity.class);
                    else
                        intent = new Intent(getActivity(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 4);
                    intent.putExtra("owner_id", data.b);
                    intent.putExtra("post_id", data.e_3);
                    intent.putExtra("first_name", data.l_3);
                    intent.putExtra("last_name", data.m);
                    intent.putExtra("copy_owner_name", data.o);
                    intent.putExtra("group_name", data.p);
                    intent.putExtra("photo_medium_rec", data.n);
                    intent.putExtra("copy_owner_id", data.f);
                    intent.putExtra("unparsed", data.F);
                    intent.putExtra("copy_photo",data.q);
                    intent.putExtra("from_news",true);
                    intent.putExtra("signer_name",data.j);
                    startActivityForResult(intent, 5000);
                }
            }
        });
        return result;
    }
    /**
     * A final field with a constant initializer is a compile-time constant, which lets it serve as
     * a case label in onActivityResult.
     */
    final int chatRequestCode = 3000;
    /**
     * Dialog items are indexed 0 to 2 in the order of the strings below, and onClick switches on
     * that index.
     */
    public void showShareDialog(final long ownerId, final long itemId, final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.share_post));
        String[] items = new String[]{
                getString(R.string.on_my_wall),
                getString(R.string.to_my_community),
                getString(R.string.send_via_message)
        };
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Wall repost: opens the comment dialog with group false, so the row
                        // counters update after success.
                        showRepostDialog(ownerId,itemId,position,false);
                        break;
                    case 1:
                        // The picker result arrives later in onActivityResult, so the ids and
                        // position are kept in fields until then.
                        repostOwnerId = ownerId;
                        repostPostId = itemId;
                        repostSourceType = position;
                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                        // Fragment 15 with pick set, started with groupRequestCode. The chosen id
                        // comes back as the "group_id" extra.
                        intent.putExtra("fragment", 15);
                        intent.putExtra("pick", true);
                        startActivityForResult(intent, groupRequestCode);
                        break;
                    case 2:
                        intent = new Intent(getActivity(), MainFragmentActivity.class);
                        intent.putExtra("fragment", 6);
                        intent.putExtra("select",true);
                        startActivityForResult(intent, chatRequestCode);
                        // Set right after the picker starts. The picker's result is delivered on
                        // the main thread later, so it is already filled in when onActivityResult
                        // reads it.
                        shareTarget = "wall"+String.valueOf(itemId)+"_"+String.valueOf(ownerId);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }
    /**
     * Expects four parameters in order: message, recipient string, user id and chat id. The ids
     * must arrive as boxed Long, because the casts fail on any other type.
     */
    class SendMessageTask extends AsyncTask<Object, Void, Void> {
        String message;
        String recipientName;
        Long chatId,userId;
        ArrayList<String> recipients;
        /**
         * Starts as true, and only an exception from the send call turns it to false, which
         * suppresses the toast.
         */
        Boolean sent=true;
        @Override
        protected Void doInBackground(Object... params) {
            message=(String)params[0];
            recipientName=(String)params[1];
            userId=(Long)params[2];
            chatId=(Long)params[3];
            try {
                recipients=new ArrayList<String>();
                recipients.add(recipientName);
                // The recipient string is passed as a single-element list.
                api.a(userId, chatId, message, null, null, recipients, null, null, null, null, null);
            } catch (Exception e) {
                Utils.logError("Can't send message. " + e.getMessage());
                sent=false;
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Any exception while showing the toast is caught and logged.
                if (sent)
                    Toast.makeText(getActivity(),R.string.messagesent, Toast.LENGTH_SHORT).show();
            }catch(Exception ex){
                Utils.logDebugLine("lol");
            }
        }
    }
    /**
     * The positive button starts LikeTask on the thread pool with the typed comment, the group
     * flag in the slot LikeTask reads as silent, and 0L as its last value.
     */
    private void showRepostDialog(final long ownerId, final long itemId, final int position, final boolean group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reposttitle);
        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        final EditText input = new EditText(getActivity());
        layout.setPadding(20, 20, 20, 5);
        input.setHint(R.string.addcomment);
        layout.addView(input);
        builder.setView(layout);
        builder.setPositiveButton(R.string.repost, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String msg = input.getText().toString();
                new LikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  itemId, ownerId, position, msg, group,0L);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Takes six parameters, in order read as owner id, item id, position, text, silent flag and
     * target id, cast to Long, Long, Integer, String, Boolean and Long.
     */
    class LikeTask extends AsyncTask<Object, Void, Void> {
        private Long ownerId, itemId;
        int position;
        String text;
        boolean silent;
        Long result;
        Long targetId;

        @Override
        protected Void doInBackground(Object... params) {
            ownerId = (Long) params[0];
            itemId = (Long) params[1];
            position = (Integer) params[2];
            text = (String) params[3];
            silent = (Boolean) params[4];
            targetId = (Long) params[5];
            try {
                // A non-null return marks success. An exception leaves result null, so
                // onPostExecute changes nothing.
                result = api.a(ownerId, itemId, targetId, true, text, null, null);
            } catch (Exception e) {
                Utils.logError("Can't set like. " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Rows are updated only on success, with an adapter present and silent false.
                // Group reposts pass silent true and skip this block.
                if (this.result != null && adapter!=null && !silent) {

                    // Each counter rises only while its flag is false, and then both flags are
                    // set, so a repeat success does not count twice. For example, u of 4 with v
                    // false becomes 5, and a second run leaves it at 5.
                    if (!((ad) adapter.getItem(position)).v) {
                        ((ad) adapter.getItem(position)).u++;
                    }

                    if (!((ad) adapter.getItem(position)).t){
                        ((ad) adapter.getItem(position)).s++;
                    }
                    ((ad) adapter.getItem(position)).v=true;
                    ((ad) adapter.getItem(position)).t=true;
                    // Any exception in this block, such as a position outside the adapter, is
                    // caught and ignored.
                    adapter.refresh();
                }
            }catch(Exception ex){}
        }
    }

    /**
     * The parameter feedFilter hides the static field of the same name. Both are passed to the
     * request: the argument directly, and the field through this.
     */
    public void loadFeed(boolean useNext, String feedFilter){
        if(!loading) {
            // A fresh load drops the cursor so the request starts from the first page, and the
            // success callback then replaces the list.
            if(!useNext)
                nextFrom=null;
            api.a(feedId, true, true, nextFrom, feedFilter,Lounge.defaultFontSize, this.feedFilter)
                    .a(new at() {
                @Override
                public void a(JSONObject jSonObj) {
                    try {
                        // Entries, profiles and groups are parsed from response.feed. news.d
                        // becomes the cursor for the next page.
                        JSONObject response = jSonObj.getJSONObject("response");
                        af news = af.a(response.getJSONObject("feed"), false);
                        nextFrom=news.d;
                        for(int i=0;i<news.a.size();i++){
                            // A negative b marks the entry with O. Such entries take their names
                            // from news.c below, and the others from news.b.
                            if(news.a.get(i).b<0)
                                news.a.get(i).O=true;
                            // Nested scan over every profile for each entry. For unmarked entries,
                            // a profile whose a equals b supplies c, d, j and g. A profile
                            // matching i sets j to "c d", and a positive f that matches sets o and
                            // q.
                            for(int j=0;j<news.b.size();j++){
                                if(!news.a.get(i).O)
                                    if(news.a.get(i).b==news.b.get(j).a) {
                                        news.a.get(i).l_3 = news.b.get(j).c;
                                        news.a.get(i).m = news.b.get(j).d;
                                        news.a.get(i).n = news.b.get(j).j;
                                        news.a.get(i).L= news.b.get(j).g;
                                    }
                                if(news.a.get(i).i==news.b.get(j).a) {
                                    news.a.get(i).j = news.b.get(j).c + " " + news.b.get(j).d;
                                }
                                if(news.a.get(i).f>0&&news.a.get(i).f==news.b.get(j).a){
                                    news.a.get(i).o = news.b.get(j).c+" "+news.b.get(j).d;
                                    news.a.get(i).q = news.b.get(j).j;
                                }
                            }
                            // Groups are matched by their a negated. For example, an entry with b
                            // = -42 matches the group whose a is 42. A negative f matched the same
                            // way sets p and q.
                            for(int j=0;j<news.c.size();j++) {
                                if (news.a.get(i).O)
                                    if (news.a.get(i).b==news.c.get(j).a*-1L) {
                                        news.a.get(i).l_3 = news.c.get(j).b;
                                        news.a.get(i).n = news.c.get(j).c;
                                    }
                                if(news.a.get(i).f<0&&news.a.get(i).f==news.c.get(j).a*-1L){
                                    news.a.get(i).p = news.c.get(j).b;
                                    news.a.get(i).q = news.c.get(j).c;
                                }
                            }
                        }
                        // optString returns an empty string when the key is absent. A value such
                        // as "1,5,9" splits into 3 pieces, and an empty value gives 0.
                        String my_ids=response.optString("my_ids");
                        if(my_ids!=null&&my_ids.length()>0){
                            if(my_ids!=null)
                                myIdsCount= Arrays.asList(my_ids.split(",")).size();
                        }else
                            myIdsCount =0;
                        // getInt throws if total_count is missing. The catch below then skips the
                        // list update, so that response adds no rows.
                        totalCount = response.getInt("total_count");
                        // Only fresh loads clear the list. Next pages are appended after the
                        // existing rows.
                        if(!useNext) {
                            CatalogFeedFragment.items.clear();
                        }
                        CatalogFeedFragment.items.addAll(news.a);
                        adapter.notifyDataSetChanged();
                        updateSubtitle();
                    } catch (Exception e) {
                        Utils.logError("Error: " + e.getMessage());
                    }
                }

                @Override
                public void a(VolleyError fault) {

                }

                @Override
                public void a() {
                    // Sets loading. A fresh load shows the swipe spinner, and a next-page load
                    // shows the footer progress bar.
                    loading =true;
                    if(!useNext)
                        swipeRefresh.setRefreshing(true);
                    else
                        footerProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void b() {
                    // Clears the flag and both indicators, whichever one was shown.
                    loading =false;
                    swipeRefresh.setRefreshing(false);
                    footerProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Random id between -90000 and 90000 for this view's broadcast.
        windowId = Utils.randomInt(-90000,90000);
        // When the view is recreated, the previous receiver is unregistered first, so each
        // instance keeps at most one registered.
        if(closeReceiver!=null)
            getActivity().unregisterReceiver(closeReceiver);
        closeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {
                // A broadcast from another instance carries a different id and finishes this
                // activity. This instance's own broadcast carries the same id and is ignored. A
                // missing extra reads as 0.
                if(intent.getIntExtra("window_id",0)!=windowId)
                    getActivity().finish();
            }
        };
        IntentFilter filter=new IntentFilter("com.quavoto.inhaler.receiver.catalog.feed");
        getActivity().registerReceiver(closeReceiver, filter);
        // Announces this instance, so every other registered instance finishes its activity.
        Intent intent = new Intent("com.quavoto.inhaler.receiver.catalog.feed");
        intent.putExtra("window_id",windowId);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onViewCreated.
        getActivity().unregisterReceiver(closeReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null&&args.containsKey("id")) {
            int feed_id = args.getInt("id",0);
            String feed_filter = args.getString("lit");
            boolean force = args.getBoolean("force", false);
            // doNotLoad is true only when force is set and there is no saved state, so a forced
            // reset does not repeat when the fragment is restored.
            boolean doNotLoad = savedInstanceState!=null ? false:force;
            // Shared state is reset when the id differs or a reset is forced. For example, going
            // from feed 12 to feed 15 clears items and the cursor, while reopening 12 without
            // force keeps both.
            if(feed_id!= CatalogFeedFragment.feedId||doNotLoad) {
                CatalogFeedFragment.feedId = feed_id;
                CatalogFeedFragment.feedFilter=feed_filter;
                CatalogFeedFragment.items.clear();
                CatalogFeedFragment.nextFrom = null;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filter:
                Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                // Opens fragment 54 with the current id, title, color and filter. Its result
                // returns through request code 1000.
                intent.putExtra("fragment", 54);
                intent.putExtra("id", feedId);
                intent.putExtra("title", title);
                intent.putExtra("color", color);
                intent.putExtra("lit",feedFilter);
                startActivityForResult(intent,1000);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.catalog_feed, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three cases run only for an OK result carrying data.
        if(resultCode== Activity.RESULT_OK&&data!=null){
            switch (requestCode){
                case 1000:
                    String filter = data.getStringExtra("result");
                    // A returned filter reloads from the first page with that filter as the
                    // argument.
                    loadFeed(false,filter);
                    break;
                case chatRequestCode:
                    if(resultCode== Activity.RESULT_OK&&data!=null) {

                        final long chatId = data.getLongExtra("chat_id", 0);
                        final long userId = data.getLongExtra("user_id", 0);
                        // Both extras default to 0, and the compose dialog appears only if either
                        // id is non-zero.
                        if(chatId!=0 || userId!=0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.newmessage);
                            final LinearLayout layout = new LinearLayout(getActivity());
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setGravity(Gravity.CENTER_HORIZONTAL);
                            final EditText input = new EditText(getActivity());
                            layout.setPadding(20, 20, 20, 5);
                            input.setHint(R.string.composemessage);
                            layout.addView(input);
                            builder.setView(layout);
                            builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String msg = input.getText().toString();
                                    // shareTarget, filled when the option was picked, goes in as
                                    // the recipient string.
                                    new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg, shareTarget, userId, chatId);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                    }
                    break;
                case groupRequestCode:
                    if(resultCode== Activity.RESULT_OK&&data!=null) {
                        final long groupid = data.getLongExtra("group_id", 0);
                        Utils.logError(String.valueOf(groupid));
                        // A group id of 0 means nothing was picked, and no dialog is shown.
                        if (groupid != 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.reposttitle);
                            final LinearLayout layout = new LinearLayout(getActivity());
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setGravity(Gravity.CENTER_HORIZONTAL);
                            final EditText input = new EditText(getActivity());
                            layout.setPadding(20, 20, 20, 5);
                            input.setHint(R.string.composemessage);
                            layout.addView(input);
                            builder.setView(layout);
                            builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Silent is true, so no row counters change. The chosen group
                                    // id goes in as the target, and the saved position is in the
                                    // slot LikeTask reads as position.
                                    new LikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, repostPostId, repostOwnerId, repostSourceType, input.getText().toString(), true, groupid);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Puts an entry in the bundle. onCreate checks only whether the saved bundle is non-null
        // to skip a forced reset.
        outState.putBoolean("something", true);
        super.onSaveInstanceState(outState);
    }
}
