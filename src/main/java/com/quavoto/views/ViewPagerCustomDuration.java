/*
 * ViewPager whose page-change animation duration can be set. At construction it swaps ViewPager's
 * private mScroller for a DurationScroller built with the pager's own interpolator, and
 * setScrollDuration passes the duration on to that scroller.
 */
package com.quavoto.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

public class ViewPagerCustomDuration extends ViewPager {
	
    /**
     * the scroller installed into the pager,
     * null if replacing the scroller failed.
     */
    private DurationScroller scroller = null; 

    public ViewPagerCustomDuration(Context context) {
        super(context);
        this.replaceScroller();
    }

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.replaceScroller();
    }

    
    /**
     * replace Android's native scroller
     * via reflection.
     */
    private void replaceScroller(){
        try{
            Class<?> viewpager = ViewPager.class;

            // getDeclaredField searches only ViewPager itself, where mScroller is private; if the
            // field isn't found, the exception falls to the catch below.
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            Field interpolator = viewpager.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            // sInterpolator is static, so get takes null. Reusing it keeps the pager's usual
            // easing curve with only the duration changed.
            this.scroller = new DurationScroller(this.getContext(), (Interpolator)interpolator.get(null));
            scroller.set(this, this.scroller);

        }catch (Exception e) {
            // keep the default scroller
        }
    }

     /**
     * set the scroll duration.
     */
    public void setScrollDuration(int duration){
        this.scroller.setScrollDuration(duration);
    }

    
}
