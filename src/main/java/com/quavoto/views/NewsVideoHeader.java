/*
 * Header strip that shows videos from the cached news feed as horizontally scrolling tiles.
 * updateVideos clears the row and builds a tile through setVideoView for each feed item that
 * carries a video. Tapping a tile starts an activity chosen by device type, with the video
 * attached. One typeface loaded in init is shared by the title and every tile.
 */
package com.quavoto.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.AccountCache;
import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.FloatingActivity;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.R;
import com.perm.kate.api.Video;
import com.perm.kate.api.ad;

public class NewsVideoHeader extends LinearLayout {
	Context context;

	LinearLayout container;

	Typeface typeface;

	LockableHorizontalScrollView scrollView;

	ImageButton arrowButton;

	int videoCount = 0;

	int thumbWidth = Utils.dpToPx(40.0F);

	public NewsVideoHeader(Context context) {
		super(context);

		this.context = context;

		init();

	}

	public NewsVideoHeader(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		init();

	}

	private void init() {

		View.inflate(context, R.layout.news_video_header, this);

		container = (LinearLayout) findViewById(R.id.layout);

		TextView titleView = (TextView) findViewById(R.id.title);

		typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/ROBOTO-MEDIUM.ttf");

		titleView.setTypeface(typeface);

		// The header and its scroll view are not focusable, while each tile is, so focus moves
		// between tiles.
		setFocusable(false);

		scrollView = (LockableHorizontalScrollView) findViewById(R.id.scroll);

		scrollView.setFocusable(false);

	}

	private int getScrollPositionNext() {
		int position = 0;

		if (container.getChildCount() > 0) {
			int thumbWidth = container.getChildAt(0).getWidth();
			int scrollPos = (int) (scrollView.getScrollX());
			int buttonWidth = arrowButton.getWidth();
			// Integer division happens before 0.6 is added, so the result rounds to the quotient
			// plus one. With tiles 200 wide, an arrow 40 wide and offset 500: (500-40)/200 is 2,
			// which rounds to 3, giving position 4 and target 4*200-40=760. Offsets below 160 give
			// position 1 and target 160.
			position = scrollPos < thumbWidth - buttonWidth ? 1 : 1
					+ Math.round((scrollPos - buttonWidth) / thumbWidth
							+ 0.6f);

			position = position * thumbWidth - buttonWidth;
		}

		return position;
	}

	private int getScrollPositionPrev() {
		int position = 0;

		if (container.getChildCount() > 0) {
			int thumbWidth = container.getChildAt(0).getWidth();
			int scrollPos = (int) (scrollView.getScrollX());
			int buttonWidth = arrowButton.getWidth();
			// Same example: quotient 2 rounds to 3, minus 1 gives position 2, so the target is
			// 2*200-40=360.
			position = scrollPos < thumbWidth - buttonWidth ? 1 : Math
					.round((scrollPos - buttonWidth) / thumbWidth
							+ 0.6f) - 1;

			position = position * thumbWidth - buttonWidth;
		}

		return position;
	}

	@SuppressWarnings("deprecation")
	private void setVideoView(final Video video) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.video_news, null);

		TextView title = (TextView) view.findViewById(R.id.title);
		TextView subtitle = (TextView) view
				.findViewById(R.id.secondary_title);

		ImageView image = (ImageView) view.findViewById(R.id.image);

		title.setText(video.c);
		subtitle.setText(video.z);

		ImageLoader.getInstance().displayImage(video.h,
				image);

		title.setTypeface(typeface);
		subtitle.setTypeface(typeface);

		view.setClickable(true);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent;

				if (!Utils.isTablet()) {
					intent = new Intent(context, MainFragmentActivity.class);
				} else {
					intent = new Intent(context, FloatingActivity.class);
				}

				intent.putExtra("fragment", 14);
				intent.putExtra("uid", video.b);

				// The cast requires Video to implement Parcelable. The started activity receives a
				// fixed fragment extra, video.b as uid, and the video itself.
				intent.putExtra("video", (Parcelable) video);

				context.startActivity(intent);
			}
		});

		container.addView(view);
		
		view.setFocusable(true);

	}

	public void updateVideos() {

		container.removeAllViews();

		// Counts every feed item, not only those with a video, and the loop below walks all of
		// them.
		videoCount = AccountCache.newsFeedResult.a.size();

		ad item;

		Video video;

		for (int i = 0; i < videoCount; i++) {
			item = AccountCache.newsFeedResult.a.get(i);

			if (item.Q != null && item.Q.b != null && item.Q.b.size() > 0) {
				video = item.Q.b.get(0);
				// Writes into the cached Video object itself, so the new z value stays in
				// AccountCache.
				video.z = item.l_3;
				setVideoView(video);
			}

		}

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

}
