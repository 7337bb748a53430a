/*
 * Holds one header view for TabScrollHelper, together with the flags it reads. These flags say
 * whether the header gets elevation or a fallback view, whether a translation animation is
 * running, and whether it follows the list scroll.
 */
package com.quavoto.inhalerlite;

import android.view.View;

public class HeaderHolder {
    /**
     * Made visible in place of real elevation when the platform has none; TabScrollHelper hides it
     * when the header is fully shown.
     */
    private View fallbackView;
    private boolean elevated;
    private boolean animating;
    private boolean followScroll;
    public float baseOffset;
    public View view;

    public HeaderHolder(View view) {
        this.elevated = false;
        this.animating = false;
        this.followScroll = false;
        this.baseOffset = 0;
        this.view = view;
    }

    public View getFallbackView() {
        return fallbackView;
    }

    public void setFallbackView(View view) {
        fallbackView = view;
    }

    public void setElevated(boolean value) {
        elevated = value;
    }

    public void setAnimating(boolean value) {
        animating = value;
    }

    public boolean isElevated() {
        return elevated;
    }

    public void setFollowScroll(boolean value) {
        followScroll = value;
    }

    public boolean isAnimating() {
        return animating;
    }

    public View getView() {
        return view;
    }

    public boolean isFollowScroll() {
        return followScroll;
    }
}
