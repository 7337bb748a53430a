/*
 * Lists incoming friend requests in a swipe-to-refresh list inside a FriendsFragment. A background
 * task fetches the requests into AccountCache.friendRequests and copies each request's note field
 * b from the first response. A new FriendRequestAdapter is then built over that cached list. The
 * automatic first load runs only while AccountCache.wallLoaded is false, and it waits for the
 * first layout. notifyParentIfEmpty is the hook the adapter uses to have the parent remove the
 * requests tab.
 */
package com.quavoto.inhalerlite;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.perm.kate.api.User;

import java.util.ArrayList;

public class FriendsListFragment extends Fragment {

    public ListView listView;
    public FriendRequestAdapter adapter;
    View loadMoreView;
    com.perm.kate.api.a_2 api;
    SwipeRefreshLayout refreshLayout;
    /**
     * Held so the task's UI-thread callback can hand this fragment to the adapter as its host.
     */
    Fragment thisFragment;

    private void refreshWhenLaidOut() {
        // start loading once the refresh layout has been laid out
        refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                loadFriends();
                ViewTreeObserver obs = refreshLayout.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * On the parallel executor, each pull-to-refresh starts another task without waiting for a
     * running one.
     */
    private void loadFriends() {
        new LoadFriendsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                (Void) null);
    }

    class LoadFriendsTask extends AsyncTask<Void, Void, Void> {

        boolean success = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.setRefreshing(true);
        }

        com.perm.kate.api.r response;

        protected Void loadFriendsInBackground(Void... args) {
            try {
                // Two calls in order: the id list b from the first response feeds the user lookup,
                // whose result replaces the cached requests.
                response = api.e();
                AccountCache.friendRequests = api.a(response.b, null,
                        null, null, null, null);
            } catch (Exception ex) {
                success = false;
                Utils.logError("ne mogu poluchit " + ex.getMessage());
            }
            return null;
        }

        protected void showFriendsResult(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    // Copies by index, so user i gets response.a[i].b; the two lists must line up
                    // in order, and response.a must be at least as long.
                    for (int i=0; i<AccountCache.friendRequests.size(); i++) {
                        AccountCache.friendRequests.get(i).b = response.a.get(i).b;
                    }
                    // The adapter is backed by the cached list itself, so its removals change
                    // AccountCache.friendRequests.
                    adapter = new FriendRequestAdapter(getActivity(), AccountCache.friendRequests, false);
                    // Marks the data as loaded so a later onViewCreated skips the automatic load.
                    AccountCache.wallLoaded = true;
                    adapter.hostFragment = thisFragment;
                    listView.setAdapter(adapter);
                } else {
                    Toast.makeText(getActivity(), R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
                }
                // Runs on both paths, so the spinner also stops after a failure.
                refreshLayout.setRefreshing(false);
            } catch (Exception ex) {
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadFriendsInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showFriendsResult(aVoid);
        }
    }

    public void notifyParentIfEmpty() {
        // A null adapter or any remaining rows leave the tab in place.
        if (adapter != null && adapter.getCount() == 0) {
            Fragment parent = getParentFragment();
            if (parent instanceof FriendsFragment) {
                ((FriendsFragment) parent).removeRequestsTab();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        thisFragment = this;
        View rootView = inflater.inflate(R.layout.vk_friends_page, null);

        listView = (ListView) rootView.findViewById(R.id.lvContacts);
        loadMoreView = getActivity().getLayoutInflater().inflate(R.layout.loadmore_view, null);

        // The adapter copies and indexes the list when it is constructed, so the list must not be
        // null here.
        if (AccountCache.friendRequests == null) AccountCache.friendRequests = new ArrayList<>();
        adapter = new FriendRequestAdapter(getActivity(), AccountCache.friendRequests, false);
        adapter.hostFragment = thisFragment;
        listView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFriends();
            }
        });
        refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);
        // Side padding is the multiplier times a quarter of the action bar height; on tablets the
        // top padding grows by 22 dp before the spinner offsets are set.
        int sidePadding = getResources().getInteger(R.integer.side_card_padding_multiplier) * (getResources().getDimensionPixelSize(R.dimen.actionbar_size)/4);
        int topPadding = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
        int swipeProgressOffset = Utils.dpToPx(22);
        if (!Utils.isTablet()){
            listView.setBackgroundColor(Color.WHITE);
            refreshLayout.setProgressViewOffset(false, 0, topPadding + swipeProgressOffset);
        } else {
            topPadding = topPadding + swipeProgressOffset;
            refreshLayout.setProgressViewOffset(true, topPadding - Utils.dpToPx(40), topPadding);
        }
        listView.setPadding(sidePadding, topPadding, sidePadding, 0);
        listView.setClipToPadding(false);
        ((FriendsFragment) getParentFragment()).scrollController.attachListView(listView, refreshLayout,
                true, topPadding, 2);

        Button button = (Button) loadMoreView.findViewById(R.id.loadMoreViewButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // Created during view creation; a loadFriends run before this point would find api null.
        api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {

                User user = (User) listView.getItemAtPosition(position);

                ((FriendsFragment) getParentFragment()).onUserUpdated(user.a, user.c, user.d, user.j, user.g);
            }
        });

        // First visit only: while wallLoaded is false, loading waits for layout so the spinner can
        // show.
        if (!AccountCache.wallLoaded) {
            refreshWhenLaidOut();
        }
    }
}
