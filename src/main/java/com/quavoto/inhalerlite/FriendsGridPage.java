/*
 * Shows, as a grid, the users that two lists share by id a, and lets the parent FriendsFragment
 * drive loading, refresh and user selection. rebuildMatchingAdapter replaces the adapter with the
 * intersection, and appendMatchingItems adds further matches to it. onCreateView sizes the grid,
 * wires swipe-to-refresh and reattaches any adapter built earlier. The parent must be a
 * FriendsFragment, since every callback casts getParentFragment to it.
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

public class FriendsGridPage extends Fragment {

    public GridView gridView;
    public VkContactsAdapter adapter;
    private boolean adapterLoaded = false;
    View loadMoreView;
    SwipeRefreshLayout refreshLayout;
    int numColumns = 1;

    public void rebuildMatchingAdapter(final ArrayList<User> mfriends, final ArrayList<User> fades) {
        try {
            // Copy of fades, so the removals below leave the caller's list intact.
            ArrayList<User> friends = new ArrayList<>();
            friends.addAll(fades);
            ArrayList<User> reducedFriends = new ArrayList<>();
            // keep only the users whose id is present in both lists
            if (mfriends.size() >= friends.size()) {
                // When mfriends is the larger list, its own objects are kept in its order, and
                // each match is removed from the copy: mfriends ids [1,2,3] with fades ids [3,1]
                // yields [1,3].
                for (int i = 0; i < mfriends.size(); i++) {
                    for (int j = 0; j < friends.size(); j++) {
                        if (mfriends.get(i).a == friends.get(j).a) {
                            reducedFriends.add(mfriends.get(i));
                            friends.remove(j);
                        }
                    }
                }
            } else {
                // Otherwise fades' objects are kept in fades' order, with nothing removed: fades
                // [3,1,4] with mfriends [1,3] yields [3,1].
                for (int i = 0; i < friends.size(); i++) {
                    for (int j = 0; j < mfriends.size(); j++) {
                        if (friends.get(i).a == mfriends.get(j).a) {
                            reducedFriends.add(friends.get(i));
                        }
                    }
                }
            }

            // Builds a new adapter on each call; gridView must already exist, and an exception
            // here leaves the earlier adapter in place.
            adapter = new VkContactsAdapter(getActivity(), reducedFriends, false, false, false, null, false, true);
            adapter.setColumnCount(numColumns);
            gridView.setAdapter(adapter);
            adapterLoaded = true;
        } catch (Exception ex) {
        }
    }

    public void appendMatchingItems(final ArrayList<User> mfriends, final ArrayList<User> fetchedFriends) {
        // Requires an adapter from an earlier rebuild. In this branch matched items are removed
        // from fetchedFriends, so the caller's list shrinks.
        if (mfriends.size() >= fetchedFriends.size()) {
            for (int i = 0; i < mfriends.size(); i++) {
                for (int j = 0; j < fetchedFriends.size(); j++) {
                    if (mfriends.get(i).a == fetchedFriends.get(j).a) {
                        adapter.add(mfriends.get(i));
                        fetchedFriends.remove(j);
                    }
                }
            }
        } else {
            for (int i = 0; i < fetchedFriends.size(); i++) {
                for (int j = 0; j < mfriends.size(); j++) {
                    if (fetchedFriends.get(i).a == mfriends.get(j).a) {
                        adapter.add(fetchedFriends.get(i));
                    }
                }
            }
        }
        gridView.refreshDrawableState();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.grid_view_page, null);
        gridView = (GridView) rootView.findViewById(R.id.lvContacts);
        loadMoreView = getActivity().getLayoutInflater().inflate(R.layout.loadmore_view, null);

        // The column count comes from a resource, so it can vary by configuration; it is applied
        // to both the grid and the adapter.
        numColumns = getResources().getInteger(R.integer.friends_col_num_material);

        Button button = (Button) loadMoreView.findViewById(R.id.loadMoreViewButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((FriendsFragment) getParentFragment()).loadMoreFriends(gridView.getCount());
            }
        });
        button.setVisibility(Button.VISIBLE);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((FriendsFragment) getParentFragment()).loadFriends();
            }
        });
        refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);

        // Runs once after the first layout to copy the parent's refreshing flag, then unregisters
        // so later layouts do not reset the spinner.
        refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refreshLayout.setRefreshing(((FriendsFragment) getParentFragment()).refreshing);
                ViewTreeObserver obs = refreshLayout.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });
        // Side padding is the multiplier times a quarter of the action bar height: a multiplier of
        // 2 and a 224 px bar give 2*56 = 112 px.
        int sidePadding = getResources().getInteger(R.integer.side_card_padding_multiplier) * (getResources().getDimensionPixelSize(R.dimen.actionbar_size)/4);
        int topPadding = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
        int swipeProgressOffset = Utils.dpToPx(22);
        // On phones the spinner travels from 0 to 22 dp below the bars; on tablets topPadding
        // itself grows by 22 dp, and the spinner runs from 40 dp above that value down to it.
        if (!Utils.isTablet()){
            gridView.setBackgroundColor(Color.WHITE);
            refreshLayout.setProgressViewOffset(false, 0, topPadding + swipeProgressOffset);
        } else {
            topPadding = topPadding + swipeProgressOffset;
            refreshLayout.setProgressViewOffset(true, topPadding - Utils.dpToPx(40), topPadding);
        }
        gridView.setPadding(sidePadding, topPadding, sidePadding, 0);
        // With clipToPadding off, cells scroll under the bars instead of being cut at the padding
        // edge.
        gridView.setClipToPadding(false);

        ((FriendsFragment) getParentFragment()).scrollController.attachListView(gridView, refreshLayout,
                true, topPadding, 2);

        gridView.setNumColumns(numColumns);
        // Restores an adapter built before this view was recreated.
        if (adapter != null) {
            adapter.setColumnCount(numColumns);
            gridView.setAdapter(adapter);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {

                // Forwards the tapped user's fields to the parent.
                User user = (User) gridView.getItemAtPosition(position);

                ((FriendsFragment) getParentFragment()).onUserUpdated(user.a, user.c, user.d, user.j, user.g);
            }
        });
    }
}
