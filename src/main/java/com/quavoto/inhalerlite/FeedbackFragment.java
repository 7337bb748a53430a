/*
 * Hosts a two-tab pager under the activity's toolbar, with a replies page first and a comments
 * page second, and runs the background calls for the repost and message dialogs. onCreate builds
 * the API client from AccountCache.token and reads the refresh flag, which RepliesFragment later
 * checks through getParentFragment. onCreateView builds the pager adapter once and wires up the
 * tab strip and TabScrollHelper. launchForResult starts activities from this fragment, so their
 * results return to onActivityResult here, which opens a compose dialog and hands the typed text
 * to RepostTask or SendMessageTask. Both tasks run on AsyncTask.THREAD_POOL_EXECUTOR and finish on
 * the main thread by updating commentsFragment's adapter or showing a toast.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.perm.kate.api.ad;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FeedbackFragment extends Fragment{

    FeedbackPagerAdapter pagerAdapter;
    Context context;
    Toolbar toolbar;
    ActionBar actionBar;
    ViewPager viewPager;
    PagerSlidingTabStrip tabStrip;
    View rootView;
    Animation fadeOutAnimation;
    Animation fadeInAnimation;
    /**
     * RepliesFragment reaches this through getParentFragment in its own onCreateView to attach its
     * list, so it has to exist before the pager creates child views, which onCreateView guarantees
     * by building it first.
     */
    protected TabScrollHelper tabScrollHelper;
    /**
     * Stays null when AccountCache.token was null at onCreate; both tasks then fail inside their
     * try blocks, where the exception is only logged.
     */
    public com.perm.kate.api.a_2 api;

    long ownerId, postId;
    int objectType;

    /**
     * These are matched in onActivityResult; a result that comes back through launchForResult with
     * any other code falls through to the default branch and is ignored.
     */
    final int chatRequestCode=1000, groupRequestCode=2000;
    Boolean loadedFlag = false;
    Boolean sentFlag = false;
    String chatKey;
    /**
     * Kept pointing at the live comments page by onCreateView and instantiateItem;
     * updateLikeCounters reads its adapter after a repost call returns.
     */
    CommentsFragment2 commentsFragment;
    /**
     * Defaults to false when there are no arguments or no "refresh" key; when true,
     * RepliesFragment skips the cached feed and fetches again.
     */
    public boolean refreshRequested = false;

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().invalidateOptionsMenu();
        Bundle extras = getArguments();
        if (extras != null) {
            refreshRequested = extras.getBoolean("refresh", false);
        }

        // Without a token no client is built, and any later api call throws a NullPointerException
        // that the tasks catch.
        if (AccountCache.token!=null)
            api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmarks_fragment, null);
        context = getActivity();
        viewPager = (ViewPager) view.findViewById(R.id.vkGroupsViewPager);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.vkGroupsTabStrip);

        AwesomeActivity activity = (AwesomeActivity)getActivity();
        toolbar = activity.getToolbar();
        activity.setBusy(false);

        actionBar = ((AwesomeActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(context.getResources().getString(R.string.feedback));
        int actionbarSize = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        View tabs = view.findViewById(R.id.tabs_layout);
        View shadow = view.findViewById(R.id.tabs_shadow);

        // On API 21 and above the tab bar casts its own shadow through elevation over a white
        // background; older versions, which lack elevation, show the separate shadow view instead.
        if (Build.VERSION.SDK_INT>=21) {
            tabs.setBackgroundColor(Color.WHITE);
            tabs.setElevation(7f);
        } else {
            shadow.setVisibility(View.VISIBLE);
        }

        tabScrollHelper = new TabScrollHelper(rootView, actionbarSize);
        // The tab bar is registered together with its shadow view, and the activity's container is
        // registered with no shadow, so the helper can treat both as headers above attached lists.
        tabScrollHelper.addHeader(tabs, false, shadow);
        tabScrollHelper.addHeader(((AwesomeActivity)getActivity()).getContainer(), false, null);
        Utils.styleTabs(tabStrip, true);
        setHasOptionsMenu(true);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        // Only onPageSelected does anything. It tells tabScrollHelper which page is now current.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int value) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabScrollHelper.setCurrentIndex(position);
            }
        });
        // The adapter and its child fragments are built once and reused when the view is
        // recreated, so commentsFragment keeps pointing at the live instance. The order matters:
        // index 1 must be a CommentsFragment2 for the cast, and getTabTitle assumes 0 is replies
        // and 1 is comments.
        if (pagerAdapter==null) {
            List<Fragment> fragments = new Vector<Fragment>();
            fragments.add(Fragment.instantiate(getActivity(), RepliesFragment.class.getName()));
            fragments.add(Fragment.instantiate(getActivity(), CommentsFragment2.class.getName()));
            pagerAdapter = new FeedbackPagerAdapter(getChildFragmentManager(), fragments);
            commentsFragment = (CommentsFragment2) pagerAdapter.getItem(1);
        }

        viewPager.setAdapter(pagerAdapter);
        // With only two pages, a limit of 2 keeps both child fragments alive, so switching tabs
        // never destroys the replies list or the comments list.
        viewPager.setOffscreenPageLimit(2);
        tabStrip.setViewPager(viewPager);
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Serves a fixed list of page fragments in insertion order; the page count is simply the list
     * size.
     */
    public class FeedbackPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> pages;

        public FeedbackPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            pages = fragments;
        }

        /**
         * Titles come from string resources, upper-cased; any position other than 0 or 1 gives a
         * null title.
         */
        public String getTabTitle(int position) {
            String tabTitle=null;
            switch (position) {
                case 0: tabTitle = getActivity().getResources().getString(R.string.replies).toUpperCase();
                        break;
                case 1: tabTitle = getActivity().getResources().getString(R.string.comments).toUpperCase();
                        break;
            }
            return tabTitle;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the child manager hands back its restored page, not the new one.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof CommentsFragment2)
                commentsFragment = (CommentsFragment2) fragment;
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }
    }

    /**
     * Builds a dialog with one text field; the positive button starts RepostTask. Its argument
     * types must match the casts in sendLike, in order Long, Long, Integer, String, Boolean, Long.
     * That is why the last argument is 0L: a plain 0 would box to Integer and fail the Long cast.
     */
    public void showRepostDialog(long postId, long ownerId, int objectType, boolean objectReposted) {
        // Copies the parameters into final locals so the anonymous click listener can capture
        // them.
        final long finalPostId = postId;
        final long finalOwnerId = ownerId;
        final int finalObjectType = objectType;
        final boolean finalObjectReposted = objectReposted;
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.reposttitle);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        final EditText input = new EditText(getActivity());
        // Padding is given in raw pixels, so its visible size varies with screen density.
        layout.setPadding(20, 20, 20, 5);
        input.setHint(R.string.addcomment);
        layout.addView(input);
        alert.setView(layout);
        alert.setPositiveButton(R.string.repost, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String message = input.getText().toString();
                new RepostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalOwnerId, finalPostId, finalObjectType, message, finalObjectReposted, 0L);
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
     * Starting from the fragment rather than the activity routes the result back to this
     * fragment's onActivityResult, where requestCode is compared with chatRequestCode and
     * groupRequestCode.
     */
    public void launchForResult(Intent intent, int requestCode) {
        this.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Switching on final int fields works because their initializers are constant expressions,
        // which makes them compile-time constants usable as case labels.
        switch (requestCode) {
            case chatRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Missing extras read as 0. The dialog opens if either id is non-zero, so
                        // chat_id 0 with user_id 42 still opens it; both 0 does nothing.
                        final long chatId = data.getLongExtra("chat_id", 0);
                        final long userId = data.getLongExtra("user_id", 0);
                        if (chatId!=0 || userId!=0) {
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
                                    String message = input.getText().toString();
                                    // Arguments go in the order message, chatKey, userId, chatId,
                                    // and sendMessage casts them as String, String, Long, Long, so
                                    // chatKey must be a String or null.
                                    new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message, chatKey, userId, chatId);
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
            case groupRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Only a non-zero group_id opens the dialog; ownerId, postId and
                        // objectType come from this fragment's fields, not from the returned
                        // intent.
                        final long groupId = data.getLongExtra("group_id", 0);
                        Utils.logError(String.valueOf(groupId));
                        if (groupId!=0) {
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
                                    String message = input.getText().toString();
                                    // The fifth argument is true, so skipCounters is set and
                                    // updateLikeCounters leaves the comments adapter alone for
                                    // this call.
                                    new RepostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, postId, objectType, message, true, groupId);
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
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Makes one api.a call off the main thread, then on the main thread may adjust one row of
     * commentsFragment's adapter.
     */
    class RepostTask extends AsyncTask <Object, Void, Void> {
        String text;
        private Long ownerId, itemId, groupId;
        Long likeResult;
        int position;
        boolean skipCounters;

        /**
         * Unpacks the varargs by fixed index. A wrong type or fewer than six arguments throws
         * before the try block is reached, so doInBackground fails instead of logging.
         */
        protected Void sendLike (Object... args) {
            ownerId = (Long)args[0];
            itemId = (Long)args[1];
            position = (Integer) args[2];
            text = (String)args[3];
            skipCounters = (Boolean)args[4];
            groupId = (Long)args[5];

            try {
                // If the call throws, likeResult stays null, and that alone stops
                // updateLikeCounters from changing anything.
                likeResult = api.a(ownerId, itemId, groupId, true, text, null, null);
            } catch (Exception ex) {
                Utils.logError("Can't set like. "+ ex.getMessage());
            }
            return null;
        }

        /**
         * Counters change only when the call returned a value, the comments adapter exists and
         * skipCounters is false. Each counter rises at most once per item: u goes up only while v
         * is false and s only while t is false, and both flags are then set true, so a second
         * success on the same row leaves u and s as they were.
         */
        protected void updateLikeCounters(Void result) {
            super.onPostExecute(result);
            try {
                if ( (commentsFragment!=null) && (likeResult!=null) && (commentsFragment.adapter!=null) && (!skipCounters)) {
                    if (!((ad) commentsFragment.adapter.getItem(position)).v)
                        ((ad) commentsFragment.adapter.getItem(position)).u++;
                    if (!((ad) commentsFragment.adapter.getItem(position)).t)
                        ((ad) commentsFragment.adapter.getItem(position)).s++;
                    ((ad) commentsFragment.adapter.getItem(position)).v = true;
                    ((ad) commentsFragment.adapter.getItem(position)).t = true;
                    // Redraws the list so the changed fields show; any exception in this block,
                    // such as a bad position or cast, is swallowed and the row stays as it was.
                    commentsFragment.adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Object... args) {
            return sendLike(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            updateLikeCounters(result);
        }
    }

    /**
     * Calls api.a off the main thread with the message and ids. sent starts true and is cleared
     * only when that call throws, so the toast appears unless the call failed.
     */
    class SendMessageTask extends AsyncTask<Object, Void, Void> {
        String message, userId;
        Long chatId, peerId;
        ArrayList<String> userIds;
        Boolean sent = true;
        protected Void sendMessage (Object... args) {
            message = (String)args[0];
            userId = (String)args[1];
            chatId = (Long)args[2];
            peerId = (Long)args[3];
            try {
                userIds = new ArrayList<>();
                // The list always holds exactly one entry, the second task argument, even when
                // that argument is null.
                userIds.add(userId);
                api.a(
                        chatId,
                        peerId,
                        message,
                        null,
                        null,
                        userIds,
                        null,
                        null,
                        null,
                        null,
                        null
                );

            } catch (Exception ex) {
                Utils.logError("Can't send message. "+ ex.getMessage());
                sent = false;
            }
            return null;
        }

        /**
         * Shows the toast only when sent is still true; any exception while building it, for
         * example with no activity attached, is caught and only logged.
         */
        protected void showSentToast(Void result) {
        super.onPostExecute(result);
        try {
            if (sent)
                Toast.makeText(
                        getActivity(),
                        R.string.messagesent,
                        Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Utils.logDebugLine("lol");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Object... args) {
            return sendMessage(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            showSentToast(result);
        }
    }

}
