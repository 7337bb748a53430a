/*
 * Stand-in for the GCM client's GCMBaseIntentService (com.google.android.gcm), which no registry
 * serves: an IntentService that hands GCM's intents to the callbacks the app's GCMIntentService
 * overrides (onRegistered, onUnregistered, onError, onRecoverableError).
 *   action com.google.android.c2dm.intent.REGISTRATION, extra registration_id -> onRegistered(context, id),
 *     extra error -> onError(context, error);
 *   action com.google.android.c2dm.intent.RECEIVE -> onMessage(context, intent), whose extras are
 *     the message's data; with message_type "deleted_messages" -> onDeletedMessages(context,
 *     total_deleted) instead.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    /** true asks for another try. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (registrationId != null) {
                onRegistered(this, registrationId);
            } else if (intent.getStringExtra("error") != null) {
                onError(this, intent.getStringExtra("error"));
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(this, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(this, intent);
            }
        }
    }

    /** The app's service: <package>.GCMIntentService, as in the GCM client. */
    static ComponentName serviceComponent(Context context) {
        return new ComponentName(context, context.getPackageName() + ".GCMIntentService");
    }

    /** Hands a GCM intent to the app's GCMIntentService. */
    static void start(Context context, Intent intent) {
        intent.setComponent(serviceComponent(context));
        context.startService(intent);
    }
}
