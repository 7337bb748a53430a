/*
 * Swipe-to-refresh layout that stops intercepting a gesture once its horizontal travel from the
 * down point exceeds the touch slop. Horizontal drags are then left to the child views.
 */
package com.quavoto.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {

	private float downX;
	private int touchSlop;

	public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The action is not masked, so multi-touch pointer events match neither case and go
		// straight to the parent logic.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = MotionEvent.obtain(ev).getX();
			break;
		case MotionEvent.ACTION_MOVE:
			final float xDiff = ev.getX() - downX;
			// Touch has gone over the slop then break out
			if (Math.abs(xDiff) > touchSlop)
				return false;
		}

		return super.onInterceptTouchEvent(ev);
	}
}
