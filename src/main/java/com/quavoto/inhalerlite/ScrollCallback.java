/*
 * Receives the list's scroll events, which TabScrollHelper forwards because it occupies the list's
 * only scroll listener.
 */
package com.quavoto.inhalerlite;

import android.widget.AbsListView;

public interface ScrollCallback {
    void onScrollStateChanged(AbsListView absListView, int i);
    void onScroll(AbsListView absListView, int i, int i1, int i2);
}
