/*
 * Horizontal scroll view whose touch handling can be switched off and whose scroll changes are
 * forwarded to one optional listener. When the flag is false, both touch hooks return false
 * without reaching the base class, so drags neither scroll it nor get claimed from its children.
 */
package com.quavoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class LockableHorizontalScrollView extends HorizontalScrollView {

	public interface ScrollViewListener {

		/**
		 * Receives this view plus the new and old scroll offsets, after the base class has handled
		 * the change.
		 */
		void onScrollChanged2(LockableHorizontalScrollView scrollView, int x,
				int y, int oldx, int oldy);

	}

	private ScrollViewListener scrollListener = null;

	private boolean scrollable = true;

	public LockableHorizontalScrollView(Context context) {
		super(context);
	}

	public LockableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean getIsScrollable() {
		return this.scrollable;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollListener != null) {
			scrollListener.onScrollChanged2(this, x, y, oldx, oldy);
		}
	}

	public void setIsScrollable(boolean isScrollable) {
		this.scrollable = isScrollable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The && short-circuits, so while scrolling is locked the base handler never runs and the
		// event is reported as unconsumed.
		return scrollable && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollable && super.onInterceptTouchEvent(ev);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollListener = scrollViewListener;
	}

}
