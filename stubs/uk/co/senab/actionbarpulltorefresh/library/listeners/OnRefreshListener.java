/*
 * Stand-in for ActionBar-PullToRefresh's OnRefreshListener under its plain name (a fragment
 * implements it): onRefreshStarted(view) is called when the view is pulled to refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
