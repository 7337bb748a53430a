/*
 * On any broadcast it receives, logs the call and runs MainActivity.registerPush with the context,
 * 0 and true.
 */
package com.quavoto.inhalerlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Utils.logError("On BootCompleted called");
        MainActivity.registerPush(context, 0, true);
    }
}
