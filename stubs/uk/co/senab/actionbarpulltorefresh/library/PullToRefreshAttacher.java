/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher, which no registry serves. Written
 * from the app's calls: each refreshable view is put into the support library's SwipeRefreshLayout,
 * whose pull gesture and spinner do the work, and a pull is handed to the view's OnRefreshListener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshAttacher {

    private final Set<SwipeRefreshLayout> layouts =
            Collections.newSetFromMap(new WeakHashMap<SwipeRefreshLayout, Boolean>());
    private boolean enabled = true;

    /** The attacher for an activity's refreshable views. */
    public static PullToRefreshAttacher get(Activity activity) {
        return new PullToRefreshAttacher();
    }

    /**
     * Makes view refreshable: a pull on it calls listener.onRefreshStarted(view). The view must sit
     * in a parent; it is moved into a SwipeRefreshLayout that takes its place and layout parameters.
     */
    public void addRefreshableView(final View view, final OnRefreshListener listener) {
        SwipeRefreshLayout layout = wrap(view);
        if (layout == null) {
            return;
        }
        layout.setEnabled(enabled);
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefreshStarted(view);
            }
        });
        layouts.add(layout);
    }

    /** Shows or hides the refresh spinner. */
    public void setRefreshing(boolean refreshing) {
        for (SwipeRefreshLayout layout : layouts) {
            layout.setRefreshing(refreshing);
        }
    }

    /** The refresh has finished: hides the spinner. */
    public void setRefreshComplete() {
        setRefreshing(false);
    }

    /** Turns pulling on or off for every refreshable view, those added later included. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setRefreshableViewsEnabled(enabled);
    }

    /** Turns pulling on or off for the refreshable views added so far. */
    public void setRefreshableViewsEnabled(boolean enabled) {
        for (SwipeRefreshLayout layout : layouts) {
            layout.setEnabled(enabled);
        }
    }

    private static SwipeRefreshLayout wrap(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof SwipeRefreshLayout) {
            return (SwipeRefreshLayout) parent;
        }
        if (!(parent instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) parent;
        int index = group.indexOfChild(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        group.removeViewAt(index);
        SwipeRefreshLayout layout = new SwipeRefreshLayout(view.getContext());
        layout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        group.addView(layout, index, params);
        return layout;
    }
}
