/*
 * A FrameLayout that stores the system window insets it receives and paints a scrim drawable over
 * those edge strips, on top of its children. The scrim comes from the ScrimInsetsView styleable.
 * fitSystemWindows keeps a copy of the insets, turns drawing on when a scrim exists, schedules a
 * redraw and passes the insets to an optional InsetsCallback. draw then fills the four strips,
 * while attach and detach link the drawable's callback to this view.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    /**
     * Reused for all four strips on each draw, so no Rect is allocated per frame.
     */
    private Rect tempRect = new Rect();
    /**
     * Stays null until the first fitSystemWindows call, and draw paints no scrim while it is null.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);

    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, defStyle, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(0);
            a.recycle();
            // Drawing starts off and fitSystemWindows switches it back on once insets exist and a
            // scrim is set.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the scrim ends up over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges when the content
            // is scrolled.
            canvas.translate(getScrollX(), getScrollY());
            // The top and bottom strips span the full width, and the side strips run only between
            // them, so corners are painted once. With width 1080, height 1920, top 63, bottom 126
            // and zero sides, the strips are (0,0,1080,63), (0,1794,1080,1920) and two zero-width
            // side rects.
            this.tempRect.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.tempRect);
            this.scrimDrawable.draw(canvas);
            this.tempRect.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.tempRect);
            this.scrimDrawable.draw(canvas);
            this.tempRect.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.tempRect);
            this.scrimDrawable.draw(canvas);
            this.tempRect.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.tempRect);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the Rect so later changes to the caller's object do not alter what draw uses.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        if (this.insetsCallback != null) {
            this.insetsCallback.onInsetsChanged(insets);
        }
        // Returning true marks the insets consumed. Since super is not called, no padding is
        // applied for them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // Makes the drawable's redraw requests invalidate this view. It is cleared on detach
            // so the drawable stops pointing at a detached view.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static abstract interface InsetsCallback {
        public abstract void onInsetsChanged(Rect insets);
    }
}
