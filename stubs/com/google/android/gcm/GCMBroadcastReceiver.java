/*
 * Stand-in for the GCM client's GCMBroadcastReceiver (com.google.android.gcm): the manifest's
 * receiver for GCM's broadcasts. A push (a broadcast with action
 * com.google.android.c2dm.intent.RECEIVE to this package, its extras the message data) is handed
 * to the app's GCMIntentService, which GCMBaseIntentService dispatches.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        GCMBaseIntentService.start(context, new Intent(intent));
    }
}
