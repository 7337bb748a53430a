/*
 * Extends ListView so that a long press lifts a queue row into a floating bitmap that follows the
 * finger. The row swaps with each neighbour it passes, and on release the playback service is told
 * where the item moved. The long-click listener starts the drag, and onTouchEvent moves the
 * drawable and calls reorderIfNeeded. The scroll listener repeats auto-scrolling and re-checks
 * neighbours as rows slide under a still finger. Shared fields hold the drag state, including the
 * item ids, the touch origin, the floating Rect, and the dragging, auto-scroll and deferred-drop
 * flags.
 */
package com.quavoto.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.quavoto.inhalerlite.AudioAdapter;
import com.quavoto.inhalerlite.AudioPlaybackService;
import com.perm.kate.api.Audio;

import java.util.ArrayList;
import java.util.HashMap;

public class AudioQueueListView extends ListView {
    /**
     * Backing list that swapItems reorders in place during a drag.
     */
    public ArrayList<Audio> audioQueue;

    Context context;

    /**
     * Interpolates each edge of a Rect separately so ObjectAnimator can animate the drawable's
     * bounds; left 100 to 200 at fraction 0.25 gives 125.
     */
    private static final TypeEvaluator<Rect> RECT_EVALUATOR = new TypeEvaluator() {
        public int lerpInt(int start, int end, float fraction) {
            return (int)((float)start + (float)(end - start) * fraction);
        }

        public Rect interpolate(float fraction, Rect startRect, Rect endRect) {
            return new Rect(this.lerpInt(startRect.left, endRect.left, fraction), this.lerpInt(startRect.top, endRect.top, fraction), this.lerpInt(startRect.right, endRect.right, fraction), this.lerpInt(startRect.bottom, endRect.bottom, fraction));
        }

        @Override
        public  Object evaluate(float fraction, Object startValue, Object endValue) {
            return this.interpolate(fraction, (Rect)startValue, (Rect)endValue);
        }
    };

    private final int scrollStartDp = 15;
    private final int animationDuration = 150;
    private final int scrollEndDp = 15;
    private int moveY = -1;
    private int touchStartY = -1;
    private int touchStartX = -1;
    /**
     * Distance already consumed by earlier swaps, added to the finger delta so the floating row
     * stays under the finger after touchStartY is reset at each swap.
     */
    private int dragOffset = 0;
    private boolean dragging = false;
    private boolean autoScrolling = false;
    private int scrollStepPx = 0;
    private final int unsetPosition = -1;
    /**
     * Ids of the rows above and below the dragged item and of the item itself; -1 means no drag.
     */
    private long prevItemId = -1;
    private long dragItemId = -1;
    private long nextItemId = -1;
    private final int noPointerId = -1;
    private int activePointerId = -1;

    /**
     * Set when the finger lifts while the list still scrolls, so the drop completes once the
     * scroll listener reports idle.
     */
    private boolean deferredDrop = false;
    private int scrollState = 0;
    /**
     * Where the drag began and the target of the latest swap, both sent to the playback service
     * after the drop.
     */
    private int initialPosition = -1;
    private int newPosition = -1;

    private Rect originalRect;
    // The Rect currently being updated and drawn during the drag
    private Rect dragRect;
    private BitmapDrawable dragDrawable;

    boolean hasPendingChange = false;
    boolean animating = false;

    HashMap<Long, Integer> idToPosition = new HashMap();

    //define the listener
    private OnItemLongClickListener longClickListener = new OnItemLongClickListener() {
        // Starts a drag by copying the row under the touch-down point into a drawable, hiding the
        // real row and recording its neighbours. Returning true consumes the long press.
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            AudioQueueListView.this.dragOffset = 0;
            int touchedPosition = AudioQueueListView.this.pointToPosition(AudioQueueListView.this.touchStartX, AudioQueueListView.this.touchStartY);
            int childIndex = touchedPosition - AudioQueueListView.this.getFirstVisiblePosition();
            View touchedView = AudioQueueListView.this.getChildAt(childIndex);
            AudioQueueListView.this.initialPosition = position;
            AudioQueueListView.this.newPosition = -1;
            ((AudioAdapter) AudioQueueListView.this.getAdapter()).selectedPosition = -1;
            AudioQueueListView.this.dragItemId = AudioQueueListView.this.getAdapter().getItemId(touchedPosition);
            AudioQueueListView.this.dragDrawable = AudioQueueListView.this.createDragDrawable(touchedView);
            touchedView.setVisibility(View.INVISIBLE);
            AudioQueueListView.this.dragging = true;
            AudioQueueListView.this.updateNeighbors(AudioQueueListView.this.dragItemId);
            return true;
        }
    };

    public AudioQueueListView(Context con, AttributeSet atribute_set) {
        super(con, atribute_set);
        this.init(con);
    }

    public AudioQueueListView(Context con, AttributeSet atribute_set, int deff_stl) {
        super(con, atribute_set, deff_stl);
        this.init(con);
    }

    /**
     * Walks the visible children from the first visible position, comparing adapter ids; returns
     * null when the item is off screen.
     */
    public View getViewForId(long itemId) {
        int firstVisiblePosition = this.getFirstVisiblePosition();
        ArrayAdapter pAdapter = (ArrayAdapter)getAdapter();
        View result=null;
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            long childId = pAdapter.getItemId(firstVisiblePosition + i);
            if(childId==itemId){
                result= child;
                break;
            }
        }
        return result;
    }

    private BitmapDrawable createDragDrawable(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        int top = view.getTop();
        int left = view.getLeft();
        Bitmap bitmap = this.captureView(view);
        BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bitmap);
        // originalRect keeps the lifted row's bounds, so later moves can offset dragRect without
        // losing the origin.
        this.originalRect = new Rect(left, top, width + left, height + top);
        this.dragRect = new Rect(this.originalRect);
        drawable.setBounds(this.dragRect);
        return drawable;
    }

    private Bitmap captureView(View view) {
        return this.drawViewToBitmap(view);
    }

    /**
     * Falls back to cancelDrag when nothing is pending. While the list is still scrolling it only
     * sets deferredDrop, and the scroll listener calls back here once the list settles. Otherwise
     * it slides the drawable into the row's slot and then shows the real row.
     */
    private void finishDrag() {
        final View draggedView = this.getViewForId(this.dragItemId);
        if (!this.dragging && !this.deferredDrop) {
            this.cancelDrag();
        } else {
            this.dragging = false;
            this.deferredDrop = false;
            this.autoScrolling = false;
            this.activePointerId = -1;
            if (this.scrollState != 0) {
                this.deferredDrop = true;
            } else {
                // The target keeps the original left edge but takes the row's current top, which
                // may have moved through swaps or scrolling.
                this.dragRect.offsetTo(this.originalRect.left, draggedView.getTop());
                ObjectAnimator animator = ObjectAnimator.ofObject(this.dragDrawable, "bounds", RECT_EVALUATOR, new Object[]{this.dragRect});
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        AudioQueueListView.this.invalidate();
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        AudioQueueListView.this.prevItemId = -1L;
                        AudioQueueListView.this.dragItemId = -1L;
                        AudioQueueListView.this.nextItemId = -1L;
                        draggedView.setVisibility(View.VISIBLE);
                        AudioQueueListView.this.dragDrawable = null;
                        // The list stays disabled for the animation, so no new touch starts a drag
                        // mid-settle.
                        AudioQueueListView.this.setEnabled(true);
                        AudioQueueListView.this.invalidate();

                        sendPositionChange();
                    }

                    public void onAnimationStart(Animator animation) {
                        AudioQueueListView.this.setEnabled(false);
                    }
                });
                animator.start();
            }
        }
    }

    private Bitmap drawViewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Restores the hidden row and drops the drawable without animating, then clears the drag flags
     * in any case.
     */
    private void cancelDrag() {
        View draggedView = this.getViewForId(this.dragItemId);
        if (this.dragging) {
            this.prevItemId = -1L;
            this.dragItemId = -1L;
            this.nextItemId = -1L;
            draggedView.setVisibility(View.VISIBLE);
            this.dragDrawable = null;
            this.invalidate();
        }

        this.dragging = false;
        this.autoScrolling = false;
        this.activePointerId = -1;
    }

    /**
     * Called from both constructors to install the listeners the drag relies on.
     */
    public void init(Context con){
        this.context=con;
        this.setOnItemLongClickListener(this.longClickListener);
        this.setOnScrollListener(this.scrollListener);
        float density = con.getResources().getDisplayMetrics().density;
        // 15 divided by the screen density, truncated: 7 pixels at density 2.0, 5 at 3.0.
        this.scrollStepPx = (int)(15.0F / density);
    }

    private void checkAutoScroll() {
        this.autoScrolling = this.autoScroll(this.dragRect);
    }

    /**
     * Scrolls one step up when the rect touches the top edge and content lies above, or one step
     * down at the bottom edge when content lies below. It returns whether it scrolled. With height
     * 800, a rect from 760 to 860 meets the bottom edge.
     */
    public boolean autoScroll(Rect rect) {
        boolean result=true;
        int scrollOffset = this.computeVerticalScrollOffset();
        int height = this.getHeight();
        int scrollExtent = this.computeVerticalScrollExtent();
        int scrollRange = this.computeVerticalScrollRange();
        int rectTop = rect.top;
        int rectHeight = rect.height();
        if (rectTop <= 0 && scrollOffset > 0) {
            this.smoothScrollBy(-this.scrollStepPx, 0);
        } else if (rectTop + rectHeight >= height && scrollOffset + scrollExtent < scrollRange) {
            this.smoothScrollBy(this.scrollStepPx, 0);
        } else {
            result = false;
        }
        return result;
    }

    public int getPositionForId(long itemId) {
        View view = this.getViewForId(itemId);
        return view == null ? -1 : this.getPositionForView(view);
    }

    private  AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        private int prevFirst = -1;
        private int prevCount = -1;
        private int firstVisible;
        private int visibleCount;
        private int lastScrollState;

        public void onScrollStateChanged(AbsListView view, int state) {
            this.lastScrollState = state;
            AudioQueueListView.this.scrollState = state;
            this.handleScrollIdle();
        }

        private void handleScrollIdle() {
            // Acts only once scrolling rests (state 0, idle). An auto-scrolling drag then tries
            // another step, which keeps the list scrolling while the row is held at an edge;
            // otherwise a pending deferred drop is finished.
            if (this.visibleCount > 0 && this.lastScrollState == 0) {
                if (AudioQueueListView.this.dragging && AudioQueueListView.this.autoScrolling) {
                    AudioQueueListView.this.checkAutoScroll();
                } else if (AudioQueueListView.this.deferredDrop) {
                    AudioQueueListView.this.finishDrag();
                }
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.firstVisible = firstVisibleItem;
            this.visibleCount = visibleItemCount;
            // On the first callback the previous values take the current ones, so no change is
            // reported.
            this.prevFirst = this.prevFirst == -1 ? this.firstVisible : this.prevFirst;
            this.prevCount = this.prevCount == -1 ? this.visibleCount : this.prevCount;
            this.checkFirstPositionChanged();
            this.checkItemCountChanged();
            this.prevFirst = this.firstVisible;
            this.prevCount = this.visibleCount;
        }

        public void checkFirstPositionChanged() {
            if (this.firstVisible != this.prevFirst && AudioQueueListView.this.dragging && AudioQueueListView.this.dragItemId != -1L) {
                AudioQueueListView.this.updateNeighbors(AudioQueueListView.this.dragItemId);
                AudioQueueListView.this.reorderIfNeeded();
            }
        }

        public void checkItemCountChanged() {
            // Compares the index just past the last visible row, catching changes at the bottom
            // edge.
            if (this.firstVisible + this.visibleCount != this.prevFirst + this.prevCount && AudioQueueListView.this.dragging && AudioQueueListView.this.dragItemId != -1L) {
                AudioQueueListView.this.updateNeighbors(AudioQueueListView.this.dragItemId);
                AudioQueueListView.this.reorderIfNeeded();
            }
        }
    };

    /**
     * Sends only when a swap has set newPosition and playback is active.
     */
    private void sendPositionChange() {
        if(this.newPosition>=0 && AudioPlaybackService.playbackActive){
            Intent intent = new Intent(this.context, AudioPlaybackService.class);
            intent.setAction("com.quavoto.inhaler.music.action.CHANGEITEMPOSITION");
            intent.putExtra("init_position", initialPosition);
            intent.putExtra("new_position", newPosition);
            this.context.startService(intent);
        }
    }

    private void updateNeighbors(long itemId) {
        int position = this.getPositionForId(itemId);
        ArrayAdapter adapter = (ArrayAdapter)this.getAdapter();
        long prevId = adapter.getItemId(position - 1);
        this.prevItemId = prevId;
        long nextId = adapter.getItemId(position + 1);
        this.nextItemId = nextId;
    }

    /**
     * Records position2 so newPosition holds the target of the last swap.
     */
    private void swapItems(ArrayList s, int position1, int position2)
    {
        Object temp;
        temp=s.get(position1);
        newPosition=position2;
        s.set(position1, s.get(position2));
        s.set(position2, temp);
    }

    /**
     * Swaps the dragged item with a neighbour once the floating top passes that neighbour's top,
     * then animates the neighbour into its new slot.
     */
    private void reorderIfNeeded() {
        boolean movedBelowNext = false;
        boolean movedAbovePrev = false;
        // With originalRect.top 200, dragOffset 0 and the finger 130 px down, dragTop is 330, past
        // a next row whose top is 300.
        final int deltaY = this.moveY - this.touchStartY;
        int dragTop = this.originalRect.top + this.dragOffset + deltaY;
        final View nextView = this.getViewForId(this.nextItemId);
        View draggedView = this.getViewForId(this.dragItemId);
        final View prevView = this.getViewForId(this.prevItemId);
        if (nextView != null && dragTop > nextView.getTop()) {
            movedBelowNext = true;
        }

        if (prevView != null && dragTop < prevView.getTop()) {
            movedAbovePrev = true;
        }

        if (movedBelowNext || movedAbovePrev) {
            final long switchItemId = movedBelowNext ? this.nextItemId : this.prevItemId;
            View switchView = movedBelowNext ? nextView : prevView;
            int draggedPosition = this.getPositionForView(draggedView);
            final int switchTop;
            // A neighbour that is not visible can't be swapped, so the ids are only refreshed.
            if (switchView == null) {
                this.updateNeighbors(this.dragItemId);
            } else {
                int switchPosition = this.getPositionForView(switchView);
                swapItems(this.audioQueue, draggedPosition, switchPosition);
                ((BaseAdapter) this.getAdapter()).notifyDataSetChanged();
                // Restarting the delta here while the pre-draw step adds the old delta to
                // dragOffset keeps dragTop continuous across the swap.
                this.touchStartY = this.moveY;
                switchTop = switchView.getTop();
                // After the swap the dragged item belongs in the switch row's slot, so that slot
                // is hidden and the old one shown.
                draggedView.setVisibility(View.VISIBLE);
                switchView.setVisibility(View.INVISIBLE);
                this.updateNeighbors(this.dragItemId);
                final ViewTreeObserver observer = this.getViewTreeObserver();

                // Runs once before the next draw, after layout of the swapped data, then removes
                // itself. The row starts offset by old top minus new top and animates to zero over
                // 150 ms; 300 and 240 start it 60 px lower.
                ViewTreeObserver.OnPreDrawListener preDraw = new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        observer.removeOnPreDrawListener( this);
                        View switchedView = AudioQueueListView.this.getViewForId(switchItemId);
                        AudioQueueListView.this.dragOffset = AudioQueueListView.this.dragOffset + deltaY;
                        int newTop = switchedView.getTop();
                        switchedView.setTranslationY((float)(switchTop - newTop));
                        ObjectAnimator animator = ObjectAnimator.ofFloat(switchedView, View.TRANSLATION_Y, 0.0F);
                        animator.setDuration(150L);
                        animator.start();
                        return true;
                    }
                };
                observer.addOnPreDrawListener(preDraw);
            }
        }

    }

    /**
     * Drawn after the children so the floating row appears above every row.
     */
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (this.dragDrawable != null) {
            this.dragDrawable.draw(canvas);
        }
    }

    /**
     * Action codes are the masked MotionEvent values: 0 down, 1 up, 2 move, 3 cancel, 6 a
     * secondary pointer lifting.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        int action = event.getAction() & 255;
        int pointerIndex;
        float y;

        switch(action) {
            case 0:
                // The long-click listener later finds the pressed row from this point.
                this.touchStartX = (int)event.getX();
                this.touchStartY = (int)event.getY();
                this.activePointerId = event.getPointerId(0);
                break;
            case 1:
                this.finishDrag();
                break;
            case 2:
                if (this.activePointerId != -1) {
                    pointerIndex = event.findPointerIndex(this.activePointerId);
                    y = event.getY(pointerIndex);
                    this.moveY = (int)y;
                    int deltaY = this.moveY - this.touchStartY;
                    if (this.dragging) {
                        this.dragRect.offsetTo(this.originalRect.left, this.originalRect.top + deltaY + this.dragOffset);
                        this.dragDrawable.setBounds(this.dragRect);
                        this.invalidate();
                        this.reorderIfNeeded();
                        this.autoScrolling = false;
                        this.checkAutoScroll();
                        // Returning here keeps the move from ListView, so the list does not scroll
                        // with the finger.
                        return false;
                    }
                }
                break;
            case 3:
                this.cancelDrag();
                break;
            case 6:
                // Bits 8 to 15 hold the index of the lifted pointer; only lifting the pointer that
                // began the gesture ends the drag.
                pointerIndex = (event.getAction() & 0xff00) >> 8;
                int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == this.activePointerId) {
                    this.finishDrag();
                }
                break;
        }
        result = super.onTouchEvent(event);
        return result;
    }

    /**
     * reorderIfNeeded swaps entries in this list, so it must be set before a drag reaches a swap.
     */
    public void setCheeseList(ArrayList<Audio> list){
        this.audioQueue=list;
    }
}
