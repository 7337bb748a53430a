/*
 * ViewPager whose swiping can be turned off with setSwipable; when it is off, both touch hooks
 * return false without calling the base class.
 */
package com.quavoto.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.quavoto.inhalerlite.Utils;

public class MyViewPager extends ViewPager {
	private boolean swipable = true;

	public MyViewPager(Context context) {
		super(context);
		swipable = true;
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		swipable = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Exceptions from the base intercept are logged and treated as not intercepting;
		// onTouchEvent has no such guard.
		try {
			return swipable ? super.onInterceptTouchEvent(ev) : false;
		} catch (Exception ex) {
			Utils.logError("MyViewPager: " + ex.getMessage());
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return swipable ? super.onTouchEvent(ev) : false;
	}

	public void setSwipable(boolean value) {
		swipable = value;
	}

}
