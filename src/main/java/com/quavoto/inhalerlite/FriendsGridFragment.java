/*
 * Shows the friends list of the parent FriendsFragment as a grid with pull-to-refresh. The parent
 * supplies the user list, the refreshing flag, the scroll controller and the click handling, so
 * this fragment only works nested inside a FriendsFragment. onCreateView builds and pads the grid.
 * onViewCreated then builds the adapter once, either from the cached friends or from the parent's
 * notFriends list, and binds it through showGrid, while addUsers appends later pages to it.
 */
package com.quavoto.inhalerlite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;

import com.perm.kate.api.User;

import java.util.ArrayList;

public class FriendsGridFragment extends Fragment {

	public static final String TAG = FriendsFragment.class.getSimpleName();

	GridView gridView;
	SwipeRefreshLayout swipeRefresh;

	View loadMoreView;
	public VkContactsAdapter adapter;

	int numColumns = 1;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Column count comes from resources, so it can differ by screen configuration; 1 is used only
	// until onCreate runs.
	numColumns = getResources().getInteger(R.integer.friends_col_num_material);
}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View list_view = inflater.inflate(R.layout.grid_view_page, null);

		loadMoreView = getActivity().getLayoutInflater().inflate(R.layout.loadmore_view, null);
		swipeRefresh = (SwipeRefreshLayout) list_view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener(){
					@Override
					public void onRefresh() {
						((FriendsFragment) getParentFragment()).loadFriends();
					}
				});
		swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
		swipeRefresh.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener(){
					@Override
					public void onGlobalLayout() {
						// The parent's refreshing flag is applied once the first layout has run,
						// and the listener then removes itself so later layouts don't reset the
						// spinner.
						swipeRefresh.setRefreshing(((FriendsFragment) getParentFragment()).refreshing);
						swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});

		gridView = (GridView) list_view.findViewById(R.id.lvContacts);
		gridView.setNumColumns(numColumns);
		int padding = getResources().getDimensionPixelSize(R.dimen.actionbar_size)/4;
		// Integer division comes first: with a 58px action bar and a multiplier of 2 the side
		// padding is 58/4 = 14, times 2 = 28px.
		padding *= getResources().getInteger(R.integer.side_card_padding_multiplier);
		int padding_top = getResources().getDimensionPixelSize(R.dimen.actionbar_size)
				+ getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
		int extraOffset = Utils.dpToPx(22.0F);
		if (!Utils.isTablet()) {
			gridView.setBackgroundColor(-1);
			// On phones the spinner slides from the top edge down to just below the action bar and
			// tab strip, 22dp further.
			swipeRefresh.setProgressViewOffset(false, 0, padding_top + extraOffset);
		} else {
			// on tablets the extra offset also becomes part of the top padding
			padding_top += extraOffset;
			// On tablets the spinner travels 40dp, ending at the grid's top padding, which already
			// includes the 22dp.
			swipeRefresh.setProgressViewOffset(true, padding_top - Utils.dpToPx(40.0F),
					padding_top);
		}
		gridView.setPadding(padding, padding_top,  padding, 0);
		// With clipping off, rows scroll up underneath the translucent bars instead of being cut
		// off at the padding.
		gridView.setClipToPadding(false);

		((FriendsFragment) getParentFragment()).scrollController
				.attachListView(gridView, swipeRefresh, true, padding_top, 0);

		return list_view;
	}

	void showGrid() {
		gridView.setVisibility(View.VISIBLE);
		gridView.setNumColumns(numColumns);
		if (adapter != null) {
			adapter.setColumnCount(numColumns);
			gridView.setAdapter(adapter);
		}
	}

	public void addUsers(ArrayList<User> newUsers) {
		// Users that arrive before an adapter exists are dropped here, not queued.
		if (adapter != null) {
			for (int i = 0; i < newUsers.size(); ++i) {
				adapter.add(newUsers.get(i));
			}
			adapter.notifyDataSetChanged();
		}
	}

	void refreshGrid() {
		showGrid();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (adapter == null) {
			if (((FriendsFragment) getParentFragment()).isMyFriends) {
				if (AccountCache.friends != null) {
					// The adapter gets its own list rather than AccountCache.friends itself,
					// unlike the notFriends branch below, which shares the parent's list.
					ArrayList<User> circularCopy = new ArrayList<User>(AccountCache.friends);
					adapter = new VkContactsAdapter(getActivity(), circularCopy, false, false, false, null, false, true);

					((FriendsFragment) getParentFragment()).friendsOffset = AccountCache.friends.size();
				}
			} else {
				if (((FriendsFragment) getParentFragment()).notFriends != null) {
					adapter = new VkContactsAdapter(getActivity(),
							((FriendsFragment) getParentFragment()).notFriends, false, false, false, null, false, true);
					((FriendsFragment) getParentFragment()).friendsOffset 
							= ((FriendsFragment) getParentFragment()).notFriends.size();
				}
			}

			// If neither source list exists yet, the adapter stays null and showGrid only makes
			// the grid visible.
			refreshGrid();
		} else {
			refreshGrid();
		}

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes straight into the adapter, and the user's id is boxed as a
				// Long for the parent's onUserUpdated.
				User user = adapter.getItem(position);
				((FriendsFragment) getParentFragment()).onUserUpdated(Long.valueOf(user.a), user.c, user.d, user.j, user.g);
			}
		};
		gridView.setOnItemClickListener(listener);
	}
}
