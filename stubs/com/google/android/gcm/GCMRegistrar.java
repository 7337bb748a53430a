/*
 * Stand-in for the GCM client's GCMRegistrar (com.google.android.gcm), which no registry serves,
 * and whose push service can't be had. Registration ids are made and kept on the device (shared
 * preferences); registering hands the id to the app's GCMIntentService as GCM's registration
 * intent. Pushes reach that service through GCMBroadcastReceiver.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** checkDevice: the stand-in push service is on every device, so there is nothing to check. */
    public static void checkDevice(Context context) {
    }

    /** checkManifest: the manifest must declare the app's GCMIntentService. */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getServiceInfo(GCMBaseIntentService.serviceComponent(context), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("The manifest declares no service "
                    + GCMBaseIntentService.serviceComponent(context).getClassName());
        }
    }

    /** getRegistrationId: the id kept on the device, or "" before the first registration. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers the device for pushes from the senders: the id kept on the device, or a new one,
     * goes to GCMIntentService's onRegistered.
     */
    public static void register(Context context, String... senderIds) {
        String registrationId = getRegistrationId(context);
        if (registrationId.equals("")) {
            registrationId = UUID.randomUUID().toString();
            preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
        }
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
        GCMBaseIntentService.start(context, intent);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
