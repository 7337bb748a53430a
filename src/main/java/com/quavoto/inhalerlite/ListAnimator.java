/*
 * Plays staggered entrance animations on the rows of a list or grid that are on screen. A public
 * method chooses a style code and a per-item delay, and scheduleAnimation defers the work to the
 * view's message queue. startAnimations then gives each visible child a fresh Animation from
 * createAnimation, with a start offset that grows item by item. Both public methods request style
 * 6, slide with fade.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.GridView;

public class ListAnimator {

    private Context context;
    private AbsListView listView;
    /**
     * These codes match the cases in createAnimation. startAnimations compares only against
     * styleGridSlide, to decide whether to stagger per row or per item.
     */
    private final int styleRotate = 1;
    private final int styleScale = 2;
    private final int styleFade = 3;
    private final int styleFadeScale = 4;
    private final int styleGridSlide = 5;
    private final int styleSlideFade = 6;
    /**
     * This is never set false in this class, so scheduleAnimation always posts. If it were false,
     * animations would start at once on the calling thread.
     */
    private boolean animate = true;

    public ListAnimator(Context context, AbsListView list)
    {
        this.context = context;
        this.listView = list;
    }

    private void scheduleAnimation(final int type, final int delay)
    {
    	// A null list makes scheduling a no-op.
    	if(this.listView != null){
	        if(animate)
	        {
	            // Posting runs startAnimations later on the view's message queue, after work
	            // already queued such as a pending layout. The visible range and the children are
	            // read at that point, not immediately.
	            this.listView.post(new Runnable()
	            {
	                public void run()
	                {
	                    startAnimations(type, delay);
	                }
	            });
	        } 
	        else 
	        {
	            startAnimations(type, delay);
	        }
    	}
    }

    /**
     * Each call returns a new Animation because every child needs its own start offset. A code
     * outside 1 to 6 falls to default and returns null.
     */
    private Animation createAnimation(int i)
    {
        Animation animation = null;
        switch(i) 
        {
        default:
            break;

        case 1: // '\001'
            // The item rotates from 15.5 degrees to 0 about its own centre (type 1 is relative to
            // self, 0.5 is the midpoint). Meanwhile the translate below slides it up from one full
            // parent height (type 2 is relative to parent).
            RotateAnimation scaleanim = new RotateAnimation(15.5F, 0.0F, 1, 0.5F, 1, 0.5F);
            scaleanim.setDuration(300L);
            scaleanim.setFillBefore(true);
            TranslateAnimation moveUpAnim = new TranslateAnimation(2, 0.0F, 2, 0.0F, 2, 1.0F, 2, 0.0F);
            moveUpAnim.setDuration(300L);
            // Passing false lets each child animation keep its own interpolator instead of sharing
            // the set's.
            AnimationSet rotateScaleAnim = new AnimationSet(false);
            rotateScaleAnim.addAnimation(scaleanim);
            rotateScaleAnim.addAnimation(moveUpAnim);
            rotateScaleAnim.setFillBefore(true);
            animation = rotateScaleAnim;
            break;

        case 2: // '\002'
            // The item grows from zero to full size about its centre, slowing near the end.
            animation = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, 1, 0.5F, 1, 0.5F);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setFillBefore(true);
            animation.setDuration(250L);
            break;

        case 3: // '\003'
            Animation fadeAnim = new AlphaAnimation(0.0F, 1.0F);
            fadeAnim.setInterpolator(new DecelerateInterpolator());
            fadeAnim.setDuration(250L);
            animation = fadeAnim;
            break;

        case 4: // '\004'    
            Animation fadeAnimation = new AlphaAnimation(0.0F, 1.0F);
            fadeAnimation.setInterpolator(new DecelerateInterpolator());
            fadeAnimation.setDuration(200L);
            // The scale starts at 80% size and runs over the same 200 ms as the fade, so the item
            // pops in while it appears.
            Animation scaleAnimation = new ScaleAnimation(0.8F, 1.0F, 0.8F, 1.0F, 1, 0.5F, 1, 0.5F);
            scaleAnimation.setInterpolator(new DecelerateInterpolator());
            scaleAnimation.setFillBefore(true);
            scaleAnimation.setDuration(200L);
            AnimationSet animset = new AnimationSet(false);
            animset.addAnimation(fadeAnimation);
            animset.addAnimation(scaleAnimation);
            animation = animset;
            break;

        case 5: // '\005'
        case 6: // '\006'
        	// The item rises from 10% of its own height below over 300 ms. A 100 ms fade in the
        	// same set brings it to full opacity early in the slide.
        	TranslateAnimation translateAnimation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.1F, 1, 0.0F);
            translateAnimation.setInterpolator(new DecelerateInterpolator());            
            translateAnimation.setDuration(300L);

            Animation fadeAnim1 = new AlphaAnimation(0.0F, 1.0F);
            fadeAnim1.setDuration(100L);
            

            final AnimationSet animationset = new AnimationSet(false);
            animationset.addAnimation(fadeAnim1);
            animationset.addAnimation(translateAnimation);


            animation = animationset;
     
            break;
        }
        return animation;
    }

    private void startAnimations(int type, int delay)
    {	     
    	// The list is forced visible whatever its prior state before its children are animated.
    	listView.setVisibility(View.VISIBLE);
    	// getChildAt indexes children from 0 at the first visible position, so i covers exactly
    	// the on-screen rows. For example, first 4 and last 9 gives 6 items, children 0 to 5.
    	int itemsCount = (listView.getLastVisiblePosition() - listView.getFirstVisiblePosition()) + 1;
    	Utils.logInfo("Starting animations");
    	int columnIndex = 0;
    	int columnsCount = 1;
    	int currentDelay = 0;
    	if(listView instanceof GridView)
    	{
    		// For a grid, columnsCount lets the grid style advance the delay only when a row ends.
    		columnsCount = ((GridView)listView).getNumColumns();
    	}
    	if(itemsCount > 0)
    	{	            
	    	for(int i = 0; i < itemsCount; i++)
	        {
	            View itemView = this.listView.getChildAt(i);
	            if(itemView != null)
	            {
	            	Utils.logInfo("Animating item: "+String.valueOf(i));
		            Animation anim = createAnimation(type);
		            // each item starts at the delay accumulated so far; the grid style advances it once per row
		            int offset = currentDelay;
		            // Every style except the grid style adds delay after each item. With a delay
		            // of 25, the offsets run 0, 25, 50 and so on.
		            if(type != styleGridSlide)
		            {
		                currentDelay = offset + delay;
		            }
		            else
		            if(columnIndex == columnsCount - 1)
		            {
		            	// This branch ends a row. With 3 columns and a delay of 25, items 0 to 2
		            	// get offset 0, items 3 to 5 get 25, and so on.
		            	columnIndex = 0;
		                currentDelay = offset + delay;
		            }
		            else
		            {
		                columnIndex++;
		            }	
		            // Offsets count from the moment each startAnimation call is made in this loop,
		            // so items play one after another instead of together.
		            anim.setStartOffset((long) offset);
		            itemView.startAnimation(anim);
	            }
	        }
    	}
    }
    
    public void animateDefault()
    {
    	// This is slide with fade, with 25 ms between items.
    	scheduleAnimation(6, 25);
    }
    
    /**
     * This uses the same style with a gap in milliseconds chosen by the caller. A gap of zero
     * makes all items animate at once.
     */
    public void animateWithDelay(int delay)
    {
    	scheduleAnimation(6, delay);
    }
    

}
