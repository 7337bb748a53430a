package com.quavoto.inhalerlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delete intent of the message notification (NotificationHelper.createCancelIntent):
 * once the user swipes the notification away, the messages it gathered are dropped, so the next
 * notification starts from the messages that arrive after it.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("notification_cancelled".equals(intent.getAction()))
			NotificationHelper.pendingMessages.clear();
	}
}
