/*
 * Lists the videos held by the parent WallFragment and asks that parent for its next page when the
 * list reaches its end or is pulled to refresh. The fragment must be a child of a WallFragment,
 * which supplies the data, the page loading and the tabs helper that watches scrolling. Tapping a
 * video opens MainFragmentActivity, or FloatingActivity on tablets, with the video attached.
 */
package com.quavoto.inhalerlite.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.FloatingActivity;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.ScrollCallback;
import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.VideoAdapter;
import com.quavoto.inhalerlite.WallFragment;
import com.perm.kate.api.Video;

public class VideosFragment extends Fragment {
	SwipeRefreshLayout refreshLayout;
	ListView listView;
	public VideoAdapter adapter;
	ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Posted so it runs after the pending layout pass. It loads more when the last visible row is
	 * the adapter's last one, e.g. position 19 of 20 rows, or when nothing is laid out yet and the
	 * position is -1.
	 */
	public void loadMoreIfAtEnd() {
		try {
			listView.post(new Runnable() {
				@Override
				public void run() {
					if (listView.getLastVisiblePosition() == (listView.getAdapter().getCount() - 1) ||
							listView.getLastVisiblePosition() == -1 ) {
						((WallFragment)getParentFragment()).loadNextPage();
					}
				}
			});
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		View rootView = inflater.inflate(Lounge.adaptiveLayout ? R.layout.videos_fragment_material : R.layout.vk_videos_fragment, null);
		listView = (ListView) rootView.findViewById(R.id.videosListView);
		rootView.findViewById(R.id.top_bar).setVisibility(View.GONE);
		refreshLayout = (SwipeRefreshLayout)  rootView.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				WallFragment parent = (WallFragment) getParentFragment();
				parent.loadNextPage();
			}
		});
		refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);
		// Starts disabled, so the refresh listener above fires only after the layout is enabled.
		refreshLayout.setEnabled(false);
		FragmentActivity activity = getActivity();

		// Reads the parent's videos field, so the parent must have it set before this view is
		// built.
		adapter = new VideoAdapter(
				activity, ((WallFragment)getParentFragment()).videos);

        if (adapter != null) {
            listView.setAdapter(adapter);
        }

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Video video = (Video) listView.getItemAtPosition(position);
				Intent intent;
				if (!Utils.isTablet())
				{
					intent= new Intent(getActivity(), MainFragmentActivity.class);
				} else {
					intent= new Intent(getActivity(), FloatingActivity.class);
				}
				// The target activity receives selector 14, the video's b as uid, a false admin
				// flag and the video itself as a Parcelable.
				intent.putExtra("fragment", 14);
				intent.putExtra("uid", video.b);
				intent.putExtra("is_admin", false);

				intent.putExtra("video", (Parcelable) video);

				startActivity(intent);
			}
		});

        int cardsPadding = getResources().getInteger(R.integer.side_small_cards_padding_multiplier);
        // Side padding is the multiplier times a third of the action bar height: multiplier 2 with
        // a 48px bar gives 32px.
        int padding = cardsPadding * (getResources().getDimensionPixelSize(R.dimen.actionbar_size)/3);
        // The top inset clears the action bar and tab strip plus 8dp, and the refresh spinner sits
        // a further 22dp down.
        int top = getResources().getDimensionPixelSize(R.dimen.actionbar_size)+getResources().getDimensionPixelSize(R.dimen.tabstrip_size)+Utils.dpToPx(8);
        int progressTop = top + Utils.dpToPx(22);

        refreshLayout.setProgressViewOffset(false, 0, progressTop);

        listView.setPadding(padding, top, padding, Utils.dpToPx(56));
        // With clipping off, rows scroll under the bars instead of stopping at the padding.
        listView.setClipToPadding(false);

		WallFragment parent = (WallFragment) getParentFragment();
		// Each scroll state change reported by the tabs helper runs the end check again.
		parent.tabsHelper.attachListView(listView, null, true, top, 1, new ScrollCallback() {
			@Override
			public void onScrollStateChanged(AbsListView view,
											 int scrollState) {
				loadMoreIfAtEnd();
			}

			@Override
			public void onScroll(AbsListView view,
								 int firstVisibleItem, int visibleItemCount,
								 int totalItemCount) {
			}
		});
		
		return rootView;
	}

}
