package com.quavoto.views;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The scroller ViewPagerCustomDuration installs into its pager: it scrolls with the pager's own
 * interpolator but, once setScrollDuration is called, over that many milliseconds instead of the
 * duration the pager asks for.
 */
public class DurationScroller extends Scroller {
	private int scrollDuration = -1;

	public DurationScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public void setScrollDuration(int duration) {
		scrollDuration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, scrollDuration >= 0 ? scrollDuration : duration);
	}
}
