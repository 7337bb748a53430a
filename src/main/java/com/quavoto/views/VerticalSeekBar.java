/*
 * SeekBar that runs vertically with its maximum at the top. It measures with width and height
 * swapped, rotates the canvas when drawing, and computes progress from the touch's Y position.
 */
package com.quavoto.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas c) {
		// Rotating by -90 turns the horizontal track upright, and shifting by the height brings it
		// back into the visible area.
		c.rotate(-90);
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring with the specs swapped and then swapping the result makes the superclass lay
		// out a horizontal bar whose length is this view's height.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passes the size swapped, matching the horizontal orientation the superclass draws in.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// The top of the view gives max and the bottom gives 0; for example, max 100,
				// height 200 and a touch at y 50 give 100 - 25 = 75.
				setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
				// Called again with the current size so the thumb is repositioned for the new
				// progress.
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
		}
		// Every event is consumed while the bar is enabled.
		return true;
	}
}
