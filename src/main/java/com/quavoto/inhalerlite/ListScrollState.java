/*
 * Keeps one attached list's scroll bookkeeping for TabScrollHelper: the previous first item and
 * its pixel top, the resting top padding, the tab index, the position and top at the last idle
 * state, and the animation flag for that list's floating item.
 */
package com.quavoto.inhalerlite;

import android.view.View;

public class ListScrollState {
    /**
     * TabScrollHelper stores the first child's pixel top here, not an adapter position.
     */
    private int firstVisiblePosition;
    private int firstChildTop;
    private int lastFirstItem;
    private float translation;
    private int tabIndex;
    private boolean pinned;
    /**
     * The list's top padding at rest. A first-child top equal to this counts as fully scrolled to
     * the start.
     */
    private int startOffset;
    private int scrollState;
    private boolean animating;
    private int spareInt;
    /**
     * threshold holds the first visible position at the last idle state; topThreshold holds the
     * first child's top from the previous event.
     */
    private int threshold;
    private int topThreshold;
    private int cachedOffset;
    private boolean unusedFlag;
    public boolean enabled;
    private int headerHeight;

    public ListScrollState(int offset) {
        firstVisiblePosition = 0;
        firstChildTop = 0;
        lastFirstItem = 0;
        translation = 0;
        tabIndex = 0;
        pinned = false;
        startOffset = 0;
        scrollState = 0;
        animating = false;
        spareInt = 0;
        threshold = 0;
        topThreshold = 0;
        cachedOffset = 0;
        unusedFlag = false;
        enabled = true;
        headerHeight = 0;

        startOffset = offset;
    }

    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    /**
     * Caches twice the view's height on first use; a height of 56 gives 112. While the view is
     * unmeasured, its height is 0, nothing is cached, and the next call measures again.
     */
    public int computeOffset(View view) {
        if (cachedOffset == 0)
            cachedOffset = view.getHeight() * 2;
        return cachedOffset;
    }

    public void setTranslation(float translation) {
        this.translation = translation;
    }

    public void setFirstVisiblePosition(int firstVisiblePosition) {
        this.firstVisiblePosition = firstVisiblePosition;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public int getFirstChildTop() {
        return firstChildTop;
    }

    public void setFirstChildTop(int firstChildTop) {
        this.firstChildTop = firstChildTop;
    }

    public int getLastFirstItem() {
        return lastFirstItem;
    }

    public void setLastFirstItem(int lastFirstItem) {
        this.lastFirstItem = lastFirstItem;
    }

    public float getTranslation() {
        return translation;
    }

    public void setTabIndex(int index) {
        tabIndex = index;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void setScrollState(int state) {
        scrollState = state;
    }

    public int getScrollState() {
        return scrollState;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setTopThreshold(int topThreshold) {
        this.topThreshold = topThreshold;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public int getThreshold() {
        return threshold;
    }

    public int getTopThreshold() {
        return topThreshold;
    }
}
