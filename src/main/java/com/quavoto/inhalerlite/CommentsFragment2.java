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
import com.perm.kate.api.CommentItem;
import com.perm.kate.api.VkApi;
import com.perm.kate.api.VkApiException;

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
    VkApi apiClient;
    String[] emptyArray = {};
    ProfileCardAdapter adapter;
    ImageLoader imageLoader = ImageLoader.getInstance();
    Boolean refreshing = false;
    Integer offset = 0;
    private static final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(5);
    ProgressBar footerProgressBar;
    int position = 0;
    Boolean isTablet = false;
    CommentsFragment2 fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = AppConfig.isTablet(getActivity());
        // The adapter is handed this fragment.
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
     * false, the error is only printed and the item is not put back.
     */
    private void unsubscribe (final CommentItem item) {
        if (adapter != null) {
            adapter.remove(item);
            adapter.notifyDataSetChanged();
        }
        // This handler ignores its message, so a successful unsubscribe has no further effect on
        // screen.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run () {
                try {
                    if (apiClient.unsubscribeComments(item.type, item.ownerId, item.itemId)){
                        handler.sendEmptyMessage(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (VkApiException e) {
                    e.printStackTrace();
                }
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

        footerView = getActivity().getLayoutInflater().inflate(R.layout.vkprofilefooter, null);

        listView = (ListView)v.findViewById(R.id.vkNewsfeedListView);
        slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_to_down);
        progressBar = (ProgressBar)v.findViewById(R.id.vkNewsFragmentProgressBar);
        // The footer is added as not selectable, so item clicks land only on comment items.
        listView.addFooterView(footerView, null, false);

        // This is a third of the action bar height, using integer division. A 56 px bar gives 18
        // px, and a side multiplier of 2 then gives 36 px side padding.
        int progressBarheight = getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3;
        int abh = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        // The top padding equals action bar plus tab strip, so the first card starts below both.
        // With clipping off, cards still scroll underneath them.
        int listTabHeight = abh + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
        // The refresh spinner comes to rest 22 dp below the tab strip.
        int swipeOffset = listTabHeight + Utils.dpToPx(22.0F);
        int adaptivePadding = getResources().getInteger(R.integer.side_card_padding_multiplier) * progressBarheight;
        swipeRefresh.setProgressViewOffset(false, 0, swipeOffset);
        listView.setPadding(adaptivePadding, listTabHeight, adaptivePadding, 0);
        listView.setClipToPadding(false);
        ((FeedbackFragment)getParentFragment()).tabScrollHelper.attachListView(listView, swipeRefresh, true, listTabHeight, 1);
        footerProgressBar = (ProgressBar)footerView.findViewById(R.id.vkProfileFooterProgressBar);

        final Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO-LIGHT.TTF");
        // Without a token apiClient stays null, and refresh and unsubscribe rely on it.
        if (AccountCache.token != null) {
            apiClient = new VkApi(AccountCache.token, AppConfig.appId);
        }

        this.setHasOptionsMenu(true);



        // The adapter is kept on the fragment and outlives its view, so a recreated view reuses
        // it. Otherwise cached items are shown without a network call, and only an empty cache
        // triggers a load.
        if (adapter == null) {
            if (AccountCache.onlineListing.items.size() != 0) {
                adapter = new ProfileCardAdapter(getActivity(), AccountCache.onlineListing.items, true, false,fragment);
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

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                final CommentItem item = (CommentItem)listView.getItemAtPosition(i);
                AlertDialog.Builder contextBuilder = new AlertDialog.Builder(getActivity());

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
                CommentItem item = (CommentItem) listView.getItemAtPosition(i);

                if (item != null) {
                    Intent intent;
                    if (item.type.equals("topic")) {
                        intent = new Intent(getActivity(), MainFragmentActivity.class);
                        intent.putExtra("fragment", 25);
                        // Topic items carry the negative group id as owner, and the topic screen
                        // is given the positive id.
                        intent.putExtra("group_id", -item.ownerId);
                        intent.putExtra("topic_id", item.itemId);
                        intent.putExtra("is_admin", item.isAdmin);
                        intent.putExtra("admin_level", item.adminLevel);
                        intent.putExtra("load_last_page", true);
                        intent.putExtra("topic_title", item.title);
                        startActivity(intent);

                    } else if (item.type.equals("post")) {
                        if (Utils.isTablet()) {
                            intent = new Intent(getActivity(), FloatingActivity.class);
                        } else {
                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                        }
                        intent.putExtra("fragment", 4);
                        intent.putExtra("owner_id", item.ownerId);
                        intent.putExtra("post_id", item.itemId);
                        intent.putExtra("first_name", item.firstName);
                        intent.putExtra("last_name", item.lastName);
                        intent.putExtra("copy_owner_name", item.copyOwnerName);
                        intent.putExtra("group_name", item.groupName);
                        intent.putExtra("photo_medium_rec", item.photo);
                        intent.putExtra("copy_owner_id", item.copyOwnerId);
                        intent.putExtra("unparsed", item.unparsed);
                        intent.putExtra("from_news", true);
                        intent.putExtra("is_admin", item.isAdmin);
                        intent.putExtra("admin_level", item.adminLevel);
                        intent.putExtra("copy_photo", item.copyPhoto);
                        // Request code 5000 is handled in onActivityResult.
                        startActivityForResult(intent, 5000);
                    } else if (item.type.equals("video")) {

                    } else if (item.type.equals("photo")) {

                    } else if (item.type.equals("note")) {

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

    private void refreshWhenLaidOut() {
        swipeRefresh.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refresh();
                // The listener removes itself after the first layout pass, so only one load
                // starts. Later layout passes do not start more loads.
                swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    void refresh() {
        // Only one load runs at a time. Swipes and activity results that come while a load is
        // running are ignored.
        if (!refreshing) {
            refreshing = true;
            swipeRefresh.setRefreshing(true);

            // refresh() runs on the main thread, so this handler uses the main looper and may
            // touch the views.
            final Handler handler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    try {


                        swipeRefresh.setRefreshing(false);
                        refreshing = false;
                        // A new adapter is built over the replaced listing, because the old one
                        // still holds the previous list.
                        adapter = new ProfileCardAdapter(getActivity(), AccountCache.onlineListing.items, true, false,fragment);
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

                        // This replaces the shared cached listing. Every adapter built in this
                        // class reads its items from there, so the name fill-in below must finish
                        // before the handler rebuilds the list.
                        AccountCache.onlineListing = apiClient.getComments();

                        // Fill in author names and photos from the returned profiles and groups
                        for (int ind1 = 0; ind1 < AccountCache.onlineListing.items.size(); ind1++) {
                            // An item counts as a group item when its author id is negative, or
                            // when there is no author (fromId 0) and the owner id is negative. For
                            // example, fromId -5 gives a group, fromId 0 with ownerId -20 gives a
                            // group, and fromId 0 with ownerId 7 gives a person.
                            AccountCache.onlineListing.items.get(ind1).isGroup = (AccountCache.onlineListing.items.get(ind1).fromId < 0L || (AccountCache.onlineListing.items.get(ind1).ownerId < 0L && AccountCache.onlineListing.items.get(ind1).fromId == 0L));

                            for (int ind2 = 0; ind2 < AccountCache.onlineListing.profiles.size(); ind2++) {
                                if (!AccountCache.onlineListing.items.get(ind1).isGroup) {
                                    if (AccountCache.onlineListing.items.get(ind1).fromId == AccountCache.onlineListing.profiles.get(ind2).id) {
                                        AccountCache.onlineListing.items.get(ind1).firstName = AccountCache.onlineListing.profiles.get(ind2).firstName;
                                        AccountCache.onlineListing.items.get(ind1).lastName = AccountCache.onlineListing.profiles.get(ind2).lastName;
                                        AccountCache.onlineListing.items.get(ind1).photo = AccountCache.onlineListing.profiles.get(ind2).photo;
                                        AccountCache.onlineListing.items.get(ind1).authorInfo = AccountCache.onlineListing.profiles.get(ind2).info;
                                    } else if (AccountCache.onlineListing.items.get(ind1).ownerId == AccountCache.onlineListing.profiles.get(ind2).id && AccountCache.onlineListing.items.get(ind1).fromId == 0L) {
                                        AccountCache.onlineListing.items.get(ind1).fromId = AccountCache.onlineListing.profiles.get(ind2).id;
                                        AccountCache.onlineListing.items.get(ind1).firstName = AccountCache.onlineListing.profiles.get(ind2).firstName;
                                        AccountCache.onlineListing.items.get(ind1).lastName = AccountCache.onlineListing.profiles.get(ind2).lastName;
                                        AccountCache.onlineListing.items.get(ind1).photo = AccountCache.onlineListing.profiles.get(ind2).photo;
                                        AccountCache.onlineListing.items.get(ind1).authorInfo = AccountCache.onlineListing.profiles.get(ind2).info;
                                    }
                                }

                                if (AccountCache.onlineListing.items.get(ind1).copyOwnerId > 0L && AccountCache.onlineListing.items.get(ind1).copyOwnerId == AccountCache.onlineListing.profiles.get(ind2).id) {
                                    // The full name is stored as first and last name joined by one
                                    // space, for example "Ann Lee".
                                    AccountCache.onlineListing.items.get(ind1).copyOwnerName = ((AccountCache.onlineListing.profiles.get(ind2).firstName + " ") + AccountCache.onlineListing.profiles.get(ind2).lastName);
                                    AccountCache.onlineListing.items.get(ind1).copyPhoto = AccountCache.onlineListing.profiles.get(ind2).photo;
                                }

                                // Comment authors are looked up among profiles only. A comment
                                // whose fromId matches no profile keeps whatever name it came
                                // with.
                                for (int ind3 = 0; ind3 < AccountCache.onlineListing.items.get(ind1).comments.size(); ind3++) {
                                    if (AccountCache.onlineListing.items.get(ind1).comments.get(ind3).fromId == AccountCache.onlineListing.profiles.get(ind2).id) {
                                        AccountCache.onlineListing.items.get(ind1).comments.get(ind3).firstName = AccountCache.onlineListing.profiles.get(ind2).firstName;
                                        AccountCache.onlineListing.items.get(ind1).comments.get(ind3).lastName = AccountCache.onlineListing.profiles.get(ind2).lastName;
                                        AccountCache.onlineListing.items.get(ind1).comments.get(ind3).photo = AccountCache.onlineListing.profiles.get(ind2).photo;
                                    }
                                }
                            }

                            for (int ind2 = 0; ind2 < AccountCache.onlineListing.groups.size(); ind2++) {
                                if (AccountCache.onlineListing.items.get(ind1).isGroup) {
                                    // Group ids in the listing are positive, while owner ids of
                                    // group content are negative, so ownerId -42 matches group 42.
                                    // Name, photo and admin rights are taken from the owning
                                    // group, not from the author.
                                    if (AccountCache.onlineListing.items.get(ind1).ownerId == -AccountCache.onlineListing.groups.get(ind2).id) {
                                        AccountCache.onlineListing.items.get(ind1).firstName = AccountCache.onlineListing.groups.get(ind2).name;
                                        AccountCache.onlineListing.items.get(ind1).photo = AccountCache.onlineListing.groups.get(ind2).photo;
                                        AccountCache.onlineListing.items.get(ind1).adminLevel = AccountCache.onlineListing.groups.get(ind2).adminLevel;
                                        AccountCache.onlineListing.items.get(ind1).isAdmin = AccountCache.onlineListing.groups.get(ind2).isAdmin;
                                    }
                                }

                                // A negative copyOwnerId points at a group, matched the same
                                // negated way. A positive one is resolved from profiles in the
                                // loop above.
                                if (AccountCache.onlineListing.items.get(ind1).copyOwnerId < 0L && AccountCache.onlineListing.items.get(ind1).copyOwnerId == AccountCache.onlineListing.groups.get(ind2).id * -1L) {
                                    AccountCache.onlineListing.items.get(ind1).groupName = AccountCache.onlineListing.groups.get(ind2).name;
                                    AccountCache.onlineListing.items.get(ind1).copyPhoto = AccountCache.onlineListing.groups.get(ind2).photo;
                                }
                            }
                        }
                        success = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The handler is only sent a message after the whole fill-in ran without
                    // throwing. On any failure nothing on screen changes.
                    if (success) {
                        handler.sendEmptyMessage(0);
                    }
                }
            });
            thread.start();
        }
    }

    public void showShareDialog(final long postId, final long ownerId, final int objectType) {
        AlertDialog.Builder contextBuilder = new AlertDialog.Builder(context);

        contextBuilder.setTitle(getString(R.string.share_post));
        String[] contextItems = { getString(R.string.on_my_wall), getString(R.string.to_my_community), getString(R.string.send_via_message)};
        contextBuilder.setItems(contextItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i;
                switch (which) {
                    // The case numbers follow the order of contextItems. Changing that array
                    // changes which action runs.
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
                // -1 is Activity.RESULT_OK. The list reloads only when the post screen reports OK
                // and no load is running.
                if (resultCode == -1 && ! refreshing) { refresh(); }
                break;
        }
    }

}
