/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher under its plain name, which
 * FloatingActivity uses: the same attacher as uk.co.senab.actionbarpulltorefresh.library.c.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

public class PullToRefreshAttacher extends c {

    /** The attacher for an activity's refreshable views. */
    public static PullToRefreshAttacher get(Activity activity) {
        return new PullToRefreshAttacher();
    }
}
