/*
 * Touch listener that lets one view be swiped sideways to dismiss it. A down event starts a
 * gesture only when the callbacks allow dismissal. Move events turn into a swipe once the finger
 * travels mostly horizontally past the touch slop, and during a swipe the view follows the finger
 * and fades. On release, a drag past half the width or a fast enough horizontal fling in the drag
 * direction slides the view out. The view's height then collapses to 1px, onDismiss is called and
 * the view is reset. Any other release or a cancel animates the view back, and every gesture ends
 * by clearing the per-gesture state.
 */
package com.quavoto.inhalerlite;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeDismissTouchListener implements View.OnTouchListener {
    // Cached ViewConfiguration and system-wide constant values
    private int touchSlop;
    /**
     * The system minimum fling speed times 16, so only a fast flick counts as a dismiss without a
     * long drag.
     */
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animDuration;

    // Fixed properties
    private View view;
    private DismissCallbacks callbacks;
    private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero

    // Transient properties
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Plus or minus touchSlop, subtracted from the drag so the view does not jump by the slop
     * distance when a swipe begins.
     */
    private int swipeOffset;
    private VelocityTracker velocityTracker;
    /**
     * Horizontal distance dragged in the current swipe; it is added to each incoming event and
     * reset to 0 when the gesture ends.
     */
    private float dragOffset;
    /**
     * Passed back unchanged to both canDismiss and onDismiss.
     */
    private Object token;

    /**
     * The callback interface used by {@link com.quavoto.inhalerlite.SwipeDismissTouchListener} to inform its client
     * about a successful dismissal of the view for which it was created.
     */
    public interface DismissCallbacks {
        /**
         * Called to determine whether the view can be dismissed.
         */
        boolean canDismiss(Object token);

        /**
         * Called when the user has indicated they would like to dismiss the view.
         *
         * @param view  The originating {@link View} to be dismissed.
         * @param token The optional token passed to this object's constructor.
         */
        void onDismiss(View view, Object token);
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given view.
     *
     * @param view     The view to make dismissable.
     * @param callbacks The callback to trigger when the user has indicated that she would like to
     *                 dismiss this view.
     */
    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animDuration = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }


    /**
     * Shrinks the view's layout height to 1px over the short animation time, so the rows below
     * slide up.
     */
    private void collapseView()
    {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int originalHeight = view.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animDuration);

        animator.addListener(new AnimatorListenerAdapter() {
                   @Override
                  public void onAnimationEnd(Animator animation) {
                       // onDismiss runs before alpha, translation and height are restored, so the
                       // client acts on the view before it looks normal again.
                       callbacks.onDismiss(view, token);
                       view.setAlpha(1);
                       view.setTranslationX(0);
                       lp.height = originalHeight;
                       view.setLayoutParams(lp);
                   }
               });
       animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                       @Override
                       public void onAnimationUpdate(ValueAnimator animation) {
                           lp.height = (Integer) animation.getAnimatedValue();
                           view.setLayoutParams(lp);
                       }
                   });


        animator.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // offset because the view is translated during swipe

        motionEvent.offsetLocation(dragOffset, 0);

        // The width is 0 until layout, so it is read again on each event until it is real; the 1
        // avoids dividing by zero below.
        if (viewWidth < 2) {
            viewWidth = this.view.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                // Without a velocity tracker, every later move, up and cancel event in this
                // gesture is ignored, so canDismiss returning false disables swiping for the whole
                // gesture.
                if (callbacks.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                }
                // Claiming the down event makes sure the rest of the gesture is delivered to this
                // listener.
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // viewWidth / 2 is integer division; with a width of 400, a drag of -250 dismisses
                // to the left whatever the speed.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                // Dismissal slides the view one full width in the chosen direction while fading
                // it, and collapses its height only after that.
                if (dismiss) {
                    // dismiss
                     view.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    collapseView();
                                }
                            });
                } else if (swiping) {
                    // cancel
                    view.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animDuration)
                            .setListener(null);
                }
                // Per-gesture state is cleared so the next down event starts fresh.
                velocityTracker.recycle();
                velocityTracker = null;
                dragOffset = 0;
                downX = 0f;
                downY = 0f;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                // A cancel always returns the view to rest; it never dismisses.
                view.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(animDuration)
                        .setListener(null);
                velocityTracker.recycle();
                velocityTracker = null;
                dragOffset = 0;
                downX = 0f;
                downY = 0f;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // Example: with a slop of 16, a move of dx=30 and dy=10 starts a swipe because 10
                // < 15, but dy=20 does not.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipeOffset = (deltaX > 0 ? touchSlop : -touchSlop);
                    // Stops the parent, such as a scrolling list, from taking over the gesture
                    // once the swipe is horizontal.
                    view.getParent().requestDisallowInterceptTouchEvent(true);

                    // Cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // Keeps the original pointer index bits while it changes the action to cancel.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    dragOffset = deltaX;
                    view.setTranslationX(deltaX - swipeOffset);
                    // Opacity falls linearly to 0 at half the width; with a width of 400, a 100px
                    // drag gives 0.5, and the result is clamped to the range 0 to 1.
                    view.setAlpha(Math.max(0f,
                            Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth )
                    ));
                    return true;
                }
                break;
            }
        }
        // Events not consumed above are left for the view's normal handling.
        return false;
    }
}
