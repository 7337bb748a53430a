/*
 * Logs, then calls MainActivity.registerPush with 0 and true whenever a broadcast reaches this
 * receiver.
 */
package com.quavoto.inhalerlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.logError("On AppUpdate called");
        MainActivity.registerPush(context, 0,true);
    }
}
