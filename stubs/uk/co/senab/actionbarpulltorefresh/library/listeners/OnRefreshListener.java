/*
 * Stand-in for ActionBar-PullToRefresh's OnRefreshListener: PullToRefreshAttacher calls
 * onRefreshStarted(view) when the view is pulled to refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
