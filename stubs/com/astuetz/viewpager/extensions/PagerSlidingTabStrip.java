/*
 * Adapter: PagerSlidingTabStrip under the package the app names
 * (com.astuetz.viewpager.extensions); it is the served library's com.astuetz.PagerSlidingTabStrip,
 * with the two setters the app calls that the served strip lacks, done through its views.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;

public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    public PagerSlidingTabStrip(Context context) {
        super(context);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The colour behind the tabs. */
    public void setTabBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /** Space before the first tab, in pixels; the row of tabs is the strip's only child. */
    public void setLeftPadding(int padding) {
        getChildAt(0).setPadding(padding, getChildAt(0).getPaddingTop(),
                getChildAt(0).getPaddingRight(), getChildAt(0).getPaddingBottom());
    }
}
