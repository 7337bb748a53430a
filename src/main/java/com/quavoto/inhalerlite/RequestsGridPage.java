/*
 * Shows, in a grid, the online subset of either the user's friends or the parent's notFriends
 * list, inside a FriendsFragment that handles refresh, paging and taps. updateAdapter builds the
 * adapter on first use and otherwise swaps both its visible items and its allUsers list.
 * appendNewItems adds paged users whose g flag is set. onCreateView fills the adapter before
 * attaching it, sizes the grid and syncs the refresh spinner with the parent.
 */
package com.quavoto.inhalerlite;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.perm.kate.api.User;

import java.util.ArrayList;

public class RequestsGridPage extends Fragment {

    public GridView gridView;
    public VkContactsAdapter adapter;
    private boolean adapterLoaded = false;
    View loadMoreView;
    SwipeRefreshLayout refreshLayout;
    int numColumns = 1;

    public void updateAdapter(ArrayList<User> users) {
        try {
            if (adapter == null) {
                // The first call only builds the adapter; onCreateView attaches it to the grid.
                adapter = new VkContactsAdapter(getActivity(), users, false, false, false, null, false, true);
                adapter.setColumnCount(numColumns);
                adapterLoaded = true;
            } else {
                // Replaces the shown rows and the adapter's allUsers list alike, so both hold the
                // same users.
                adapter.clear();
                adapter.addAll(users);
                adapter.allUsers.clear();
                adapter.allUsers.addAll(users);
            }
        } catch(Exception ex) {}
    }

    public void appendNewItems(ArrayList<User> fetchedFriends) {
        // Does nothing until updateAdapter has built an adapter; only users with g set are added.
        if (adapterLoaded) {
            for (int i=0; i<fetchedFriends.size(); i++) {
                if (fetchedFriends.get(i).g) {
                    adapter.add(fetchedFriends.get(i));
                }
            }
            adapter.notifyDataSetChanged();
            gridView.refreshDrawableState();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.grid_view_page, null);

        numColumns = getResources().getInteger(R.integer.friends_col_num_material);

        gridView = (GridView) rootView.findViewById(R.id.lvContacts);

        loadMoreView = getActivity().getLayoutInflater().inflate(R.layout.loadmore_view, null);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((FriendsFragment) getParentFragment()).loadFriends();
            }
        });
        refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);

        // Copies the parent's refreshing flag once after the first layout, then removes itself.
        refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refreshLayout.setRefreshing(((FriendsFragment) getParentFragment()).refreshing);
                ViewTreeObserver obs = refreshLayout.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });

        // Friends come from AccountCache and are filtered into AccountCache.onlineFriends;
        // otherwise the parent's notFriends are filtered. With no source list the adapter stays
        // null, and the grid is given null.
        if (((FriendsFragment) getParentFragment()).isMyFriends) {
            AccountCache.onlineFriends = AccountCache.filterOnline(AccountCache.friends);
            if (AccountCache.onlineFriends != null) updateAdapter(AccountCache.onlineFriends);
        } else {
            if (((FriendsFragment) getParentFragment()).notFriends != null)
                updateAdapter(AccountCache.filterOnline(((FriendsFragment) getParentFragment()).notFriends));
        }

        gridView.setNumColumns(numColumns);
        gridView.setAdapter(adapter);
        // Side padding is the multiplier times a quarter of the bar height: 2 and a 224 px bar
        // give 112 px. On tablets topPadding also gains 22 dp.
        int sidePadding = getResources().getInteger(R.integer.side_card_padding_multiplier) * (getResources().getDimensionPixelSize(R.dimen.actionbar_size)/4);
        int topPadding = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
        int swipeProgressOffset = Utils.dpToPx(22);
        if (!Utils.isTablet()){
            gridView.setBackgroundColor(Color.WHITE);
            refreshLayout.setProgressViewOffset(false, 0, topPadding + swipeProgressOffset);
        } else {
            topPadding = topPadding + swipeProgressOffset;
            refreshLayout.setProgressViewOffset(true, topPadding - Utils.dpToPx(40), topPadding);
        }
        gridView.setPadding(sidePadding, topPadding, sidePadding, 0);
        gridView.setClipToPadding(false);
        ((FriendsFragment) getParentFragment()).scrollController.attachListView(gridView, refreshLayout,
                true, topPadding, 1);

        Button button = (Button) loadMoreView.findViewById(R.id.loadMoreViewButton);
        // Asks the parent for more users, starting after the items the grid holds now.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((FriendsFragment) getParentFragment()).loadMoreFriends(gridView.getCount());
            }
        });
        button.setVisibility(Button.VISIBLE);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {

                User user = (User) gridView.getItemAtPosition(position);

                ((FriendsFragment) getParentFragment()).onUserUpdated(user.a, user.c, user.d, user.j, user.g);
            }
        });
    }
}
