/*
 * Shows a list of cards built from the shared AccountCache.onlineListing inside a parent
 * FeedbackFragment, and reloads that listing on a background thread when the user swipes or when
 * the cache is empty. The load replaces the static cache, fills author names and photos into its
 * entries from the accompanying profile and group lists, and then rebuilds the adapter on the main
 * thread through a Handler. Long-pressing a card offers unsubscribe, which removes the card at
 * once and restores it if the server call fails. Tapping a card opens a topic or post screen
 * chosen by item.a. A post result with RESULT_OK triggers another refresh. apiClient must be set
 * in onCreateView before any load or unsubscribe can reach the server.
 */
package com.quavoto.inhalerlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.perm.kate.api.a_2;
import com.perm.kate.api.aa;
import com.perm.kate.api.ad;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;

public class CommentsFragment2 extends Fragment {
    Context context;
    ListView listView;
    View footerView;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    Animation slideAnimation;
    /**
     * Created in onCreateView only when AccountCache.token is non-null; without it, a refresh ends
     * in its catch branch, so only the spinner stops and the flag is cleared.
     */
    a_2 apiClient;
    String[] emptyArray = {};
    /**
     * Survives view re-creation: onCreateView reattaches it when non-null instead of rebuilding it
     * from the cache, and each successful refresh replaces it with a new instance.
     */
    ProfileCardAdapter adapter;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Keeps refreshes from overlapping. It is set in refresh and cleared only on the main thread,
     * by the handler on success or by the posted runnable on failure.
     */
    Boolean refreshing = false;
    Integer offset = 0;
    private static final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(5);
    ProgressBar footerProgressBar;
    int position = 0;
    Boolean isTablet = false;
    /**
     * Lets the anonymous classes pass this fragment to ProfileCardAdapter; it is set in onCreate,
     * which runs before onCreateView reads it.
     */
    CommentsFragment2 fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = AppConfig.isTablet(getActivity());
        fragment = this;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * The item leaves the list at once, before the server is asked. If the call fails or returns
     * false, the error is printed and the item is put back where it was.
     */
    private void unsubscribe (final ad item) {
        // The position is read before the removal so the item can return to the same slot: an item
        // at index 3 is reinserted at 3 and the later items move back by one. With no adapter the
        // position is -1 and nothing is restored.
        final ProfileCardAdapter shown = adapter;
        final int position = shown != null ? shown.getPosition(item) : -1;
        if (adapter != null) {
            adapter.remove(item);
            adapter.notifyDataSetChanged();
        }
        // This handler is only sent a message when the unsubscribe failed, and then puts the item
        // back, unless a refresh has replaced the list meanwhile.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (position >= 0 && shown == adapter) {
                    adapter.insert(item, position);
                    adapter.notifyDataSetChanged();
                }
            }
        };

        // The server call runs off the main thread. The handler was created on the main thread,
        // because unsubscribe is called from the dialog's click, so the restore touches the
        // adapter there.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run () {
                boolean done = false;
                try {
                    // item.a, item.b and item.e_3 are passed unchanged; a false return is treated
                    // the same as any of the caught exceptions.
                    done = apiClient.i(item.a, item.b, item.e_3);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (aa e) {
                    e.printStackTrace();
                }
                if (!done)
                    handler.sendEmptyMessage(0);
            }
        });
        thread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.vk_feedback_comments_fragment, null);
        context = getActivity();
        swipeRefresh = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh();
                    }
                }
        );
        swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);

        // The footer holds footerProgressBar. It is added with null data and isSelectable false,
        // so it yields no item data and no clicks.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.vkprofilefooter, null);

        listView = (ListView)v.findViewById(R.id.vkNewsfeedListView);
        slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_to_down);
        progressBar = (ProgressBar)v.findViewById(R.id.vkNewsFragmentProgressBar);
        listView.addFooterView(footerView, null, false);

        // Worked sizes, assuming a 48 px action bar, a 48 px tab strip and a multiplier of 2:
        // progressBarheight is 16, listTabHeight is 96, swipeOffset is 96 plus 22dp in pixels, and
        // each side of the list gets 32 px of padding.
        int progressBarheight = getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3;
        int abh = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        int listTabHeight = abh + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
        int swipeOffset = listTabHeight + Utils.dpToPx(22.0F);
        int adaptivePadding = getResources().getInteger(R.integer.side_card_padding_multiplier) * progressBarheight;
        // The list's top padding equals the action bar plus tab strip height, and clipToPadding
        // false lets rows scroll through that padded area. The refresh spinner is set to end 22dp
        // below it.
        swipeRefresh.setProgressViewOffset(false, 0, swipeOffset);
        listView.setPadding(adaptivePadding, listTabHeight, adaptivePadding, 0);
        listView.setClipToPadding(false);
        ((FeedbackFragment)getParentFragment()).tabScrollHelper.attachListView(listView, swipeRefresh, true, listTabHeight, 1);
        footerProgressBar = (ProgressBar)footerView.findViewById(R.id.vkProfileFooterProgressBar);

        final Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO-LIGHT.TTF");
        if (AccountCache.token != null) {
            apiClient = new a_2(AccountCache.token, AppConfig.appId);
        }

        this.setHasOptionsMenu(true);



        // An existing adapter is reattached as is. Otherwise the cached listing is shown if it has
        // entries, and only an empty cache starts a load.
        if (adapter == null) {
            if (AccountCache.onlineListing.a.size() != 0) {
                adapter = new ProfileCardAdapter(getActivity(), AccountCache.onlineListing.a, true, false,fragment);
                listView.setAdapter(adapter);

            } else {
                refreshWhenLaidOut();
            }
        } else {
            listView.setAdapter(adapter);
        }
        final Context c = getActivity();

        return v;
    }
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v,savedInstanceState);

        // Returning true consumes the long press, so no item click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                final ad item = (ad)listView.getItemAtPosition(i);
                AlertDialog.Builder contextBuilder = new AlertDialog.Builder(getActivity());

                // The dialog has a single entry, so which is 0 only for unsubscribe.
                String[] contextItems = { getString(R.string.unsubscribe)};
                contextBuilder.setItems(contextItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: unsubscribe(item);
                                break;
                            default:
                                break;
                        }
                    }
                });

                AlertDialog contextDialog = contextBuilder.show();
                return true;
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // This is null for a row without data, such as the footer, which was added with
                // null data.
                ad item = (ad) listView.getItemAtPosition(i);

                if (item != null) {
                    Intent intent;
                    // group_id is sent as the negation of item.b, so an item.b of -42 arrives as
                    // 42.
                    if (item.a.equals("topic")) {
                        intent = new Intent(getActivity(), MainFragmentActivity.class);
                        intent.putExtra("fragment", 25);
                        intent.putExtra("group_id", -item.b);
                        intent.putExtra("topic_id", item.e_3);
                        intent.putExtra("is_admin", item.M);
                        intent.putExtra("admin_level", item.N);
                        intent.putExtra("load_last_page", true);
                        intent.putExtra("topic_title", item.D);
                        startActivity(intent);

                    } else if (item.a.equals("post")) {
                        // The post screen opens in FloatingActivity when Utils.isTablet() is true
                        // and in MainFragmentActivity otherwise; both receive the same extras.
                        if (Utils.isTablet()) {
                            intent = new Intent(getActivity(), FloatingActivity.class);
                        } else {
                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                        }
                        intent.putExtra("fragment", 4);
                        intent.putExtra("owner_id", item.b);
                        intent.putExtra("post_id", item.e_3);
                        intent.putExtra("first_name", item.l_3);
                        intent.putExtra("last_name", item.m);
                        intent.putExtra("copy_owner_name", item.o);
                        intent.putExtra("group_name", item.p);
                        intent.putExtra("photo_medium_rec", item.n);
                        intent.putExtra("copy_owner_id", item.f);
                        intent.putExtra("unparsed", item.F);
                        intent.putExtra("from_news", true);
                        intent.putExtra("is_admin", item.M);
                        intent.putExtra("admin_level", item.N);
                        intent.putExtra("copy_photo", item.q);
                        // Request code 5000 is matched in onActivityResult, which reloads the list
                        // when the post screen returns RESULT_OK.
                        startActivityForResult(intent, 5000);
                    } else if (item.a.equals("video")) {

                    } else if (item.a.equals("photo")) {

                    } else if (item.a.equals("note")) {

                    }
                }

            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.vk_feedback, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A global layout listener fires on every layout pass, so it removes itself after the first
     * one. Kept attached, every later layout would call refresh again.
     */
    private void refreshWhenLaidOut() {
        swipeRefresh.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refresh();
                swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * When a load is already running, the call returns without doing anything. Otherwise it
     * fetches on a new thread, fills in the entries, and swaps the adapter on the main thread.
     */
    void refresh() {
        if (!refreshing) {
            refreshing = true;
            swipeRefresh.setRefreshing(true);

            // This Handler binds to the calling thread's looper, so refresh must run on the main
            // thread, as it does from onRefresh, onGlobalLayout and onActivityResult.
            final Handler handler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    try {


                        swipeRefresh.setRefreshing(false);
                        refreshing = false;
                        // Each success builds a new adapter, so an adapter captured earlier, such
                        // as the one in unsubscribe, no longer equals the field and its restore is
                        // skipped.
                        adapter = new ProfileCardAdapter(getActivity(), AccountCache.onlineListing.a, true, false,fragment);
                        listView.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    refreshing = false;
                    return true;
                }
            });

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    boolean success = false;

                    try {

                        // The result replaces the shared cache that onCreateView and the handler
                        // read; the loops below edit its entries in place.
                        AccountCache.onlineListing = apiClient.i();

                        // Fill in author names and photos from the returned profiles and groups
                        for (int ind1 = 0; ind1 < AccountCache.onlineListing.a.size(); ind1++) {
                            // O is true when c is negative, or when c is 0 and b is negative. For
                            // example, c=0 and b=-5 give true, while c=7 and b=-5 give false.
                            // Entries with O true take their name from list c below, and the rest
                            // take it from list b.
                            AccountCache.onlineListing.a.get(ind1).O = (AccountCache.onlineListing.a.get(ind1).c < 0L || (AccountCache.onlineListing.a.get(ind1).b < 0L && AccountCache.onlineListing.a.get(ind1).c == 0L));

                            for (int ind2 = 0; ind2 < AccountCache.onlineListing.b.size(); ind2++) {
                                if (!AccountCache.onlineListing.a.get(ind1).O) {
                                    // Matching is done on c first. Only when c is 0 is b tried,
                                    // and then c takes the matched id: c=0 with b=12 against a
                                    // profile whose a is 12 sets c to 12.
                                    if (AccountCache.onlineListing.a.get(ind1).c == AccountCache.onlineListing.b.get(ind2).a) {
                                        AccountCache.onlineListing.a.get(ind1).l_3 = AccountCache.onlineListing.b.get(ind2).c;
                                        AccountCache.onlineListing.a.get(ind1).m = AccountCache.onlineListing.b.get(ind2).d;
                                        AccountCache.onlineListing.a.get(ind1).n = AccountCache.onlineListing.b.get(ind2).j;
                                        AccountCache.onlineListing.a.get(ind1).L = AccountCache.onlineListing.b.get(ind2).g;
                                    } else if (AccountCache.onlineListing.a.get(ind1).b == AccountCache.onlineListing.b.get(ind2).a && AccountCache.onlineListing.a.get(ind1).c == 0L) {
                                        AccountCache.onlineListing.a.get(ind1).c = AccountCache.onlineListing.b.get(ind2).a;
                                        AccountCache.onlineListing.a.get(ind1).l_3 = AccountCache.onlineListing.b.get(ind2).c;
                                        AccountCache.onlineListing.a.get(ind1).m = AccountCache.onlineListing.b.get(ind2).d;
                                        AccountCache.onlineListing.a.get(ind1).n = AccountCache.onlineListing.b.get(ind2).j;
                                        AccountCache.onlineListing.a.get(ind1).L = AccountCache.onlineListing.b.get(ind2).g;
                                    }
                                }

                                // f is checked apart from O: a positive f is looked up in list b,
                                // and a negative f in list c with its sign flipped, so f=-30
                                // matches a c entry whose a is 30.
                                if (AccountCache.onlineListing.a.get(ind1).f > 0L && AccountCache.onlineListing.a.get(ind1).f == AccountCache.onlineListing.b.get(ind2).a) {
                                    AccountCache.onlineListing.a.get(ind1).o = ((AccountCache.onlineListing.b.get(ind2).c + " ") + AccountCache.onlineListing.b.get(ind2).d);
                                    AccountCache.onlineListing.a.get(ind1).q = AccountCache.onlineListing.b.get(ind2).j;
                                }

                                // Every K entry whose b equals this profile's a receives its c, d
                                // and j in g, h and i. The work is entries times (profiles times K
                                // size plus groups).
                                for (int ind3 = 0; ind3 < AccountCache.onlineListing.a.get(ind1).K.size(); ind3++) {
                                    if (AccountCache.onlineListing.a.get(ind1).K.get(ind3).b == AccountCache.onlineListing.b.get(ind2).a) {
                                        AccountCache.onlineListing.a.get(ind1).K.get(ind3).g = AccountCache.onlineListing.b.get(ind2).c;
                                        AccountCache.onlineListing.a.get(ind1).K.get(ind3).h = AccountCache.onlineListing.b.get(ind2).d;
                                        AccountCache.onlineListing.a.get(ind1).K.get(ind3).i = AccountCache.onlineListing.b.get(ind2).j;
                                    }
                                }
                            }

                            for (int ind2 = 0; ind2 < AccountCache.onlineListing.c.size(); ind2++) {
                                if (AccountCache.onlineListing.a.get(ind1).O) {
                                    // b is compared with the negated group id, so b=-30 takes the
                                    // name, photo, H and f of the group whose a is 30.
                                    if (AccountCache.onlineListing.a.get(ind1).b == -AccountCache.onlineListing.c.get(ind2).a) {
                                        AccountCache.onlineListing.a.get(ind1).l_3 = AccountCache.onlineListing.c.get(ind2).b;
                                        AccountCache.onlineListing.a.get(ind1).n = AccountCache.onlineListing.c.get(ind2).c;
                                        AccountCache.onlineListing.a.get(ind1).N = AccountCache.onlineListing.c.get(ind2).H;
                                        AccountCache.onlineListing.a.get(ind1).M = AccountCache.onlineListing.c.get(ind2).f;
                                    }
                                }

                                if (AccountCache.onlineListing.a.get(ind1).f < 0L && AccountCache.onlineListing.a.get(ind1).f == AccountCache.onlineListing.c.get(ind2).a * -1L) {
                                    AccountCache.onlineListing.a.get(ind1).p = AccountCache.onlineListing.c.get(ind2).b;
                                    AccountCache.onlineListing.a.get(ind1).q = AccountCache.onlineListing.c.get(ind2).c;
                                }
                            }
                        }
                        success = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The handler is only sent a message after the whole fill-in ran without
                    // throwing. On any failure only the spinner stops and the flag is cleared.
                    if (success) {
                        handler.sendEmptyMessage(0);
                    } else {
                        // post runs the reset on the handler's main thread, so the spinner and
                        // flag are never changed from the loading thread.
                        handler.post(new Runnable() {
                            public void run() {
                                swipeRefresh.setRefreshing(false);
                                refreshing = false;
                            }
                        });
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Each choice reaches the parent FeedbackFragment. Index 0 goes straight to showRepostDialog.
     * Indexes 1 and 2 first store their values on the parent, then launch a picker through its
     * launchForResult with request code 2000 or 1000.
     */
    public void showShareDialog(final long postId, final long ownerId, final int objectType) {
        AlertDialog.Builder contextBuilder = new AlertDialog.Builder(context);

        contextBuilder.setTitle(getString(R.string.share_post));
        String[] contextItems = { getString(R.string.on_my_wall), getString(R.string.to_my_community), getString(R.string.send_via_message)};
        contextBuilder.setItems(contextItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i;
                switch (which) {
                    case 0: ((FeedbackFragment)getParentFragment()).showRepostDialog(postId, ownerId,objectType, false);
                        break;
                    case 1:
                        ((FeedbackFragment)getParentFragment()).postId = postId;
                        ((FeedbackFragment)getParentFragment()).ownerId = ownerId;
                        ((FeedbackFragment)getParentFragment()).objectType = objectType;
                        i = new Intent(getActivity(), MainFragmentActivity.class);
                        i.putExtra("fragment", 15);
                        i.putExtra("pick", true);
                        ((FeedbackFragment)getParentFragment()).launchForResult(i, 2000);

                        break;
                    case 2:
                          // chatKey joins owner and post as "wall" + ownerId + "_" + postId, so an
                          // ownerId of -5 and a postId of 17 give "wall-5_17".
                          i = new Intent(context, MainFragmentActivity.class);
                          i.putExtra("fragment", 6);
                          i.putExtra("select", true);
                          ((FeedbackFragment)getParentFragment()).chatKey = "wall" + String.valueOf(ownerId) + "_" +  String.valueOf(postId) ;
                          ((FeedbackFragment)getParentFragment()).launchForResult(i, 1000);
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog contextDialog = contextBuilder.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5000:
                // -1 is Activity.RESULT_OK. A load already running is left alone, as refresh would
                // ignore the call anyway.
                if (resultCode == -1 && ! refreshing) { refresh(); }
                break;
        }
    }

}
