/*
 * Shows an unlock prompt and, when the user accepts, binds to the Play Store billing service, asks
 * it on a worker thread for the app's owned in-app items and reports the outcome on the main
 * thread. start, show and showPurchaseDialog all show the purchase message, while
 * showPremiumRequired shows a different text with the same buttons. Once the answer has been
 * shown, the connection unbinds itself. A failed bind only shows the unavailable toast.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The purchase prompt shown where a feature needs Premium. Unlocking asks the billing service for
 * the owned items, as MainActivity's PurchaseLoader does: only an owned "premium" item sets
 * Lounge.notificationSound (the premium flag) and the "premium" preference.
 */
public class PremiumPurchase {

    public static void start(Activity activity) {
        showPurchaseDialog(activity);
    }

    public static void show(Activity activity) {
        showPurchaseDialog(activity);
    }

    public static void showPurchaseDialog(Context context) {
        prompt(context, R.string.premium_purchase_message);
    }

    public static void showPremiumRequired(Context context) {
        prompt(context, R.string.premium_required_message);
    }

    private static void prompt(final Context context, int message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.premium_title)
                .setMessage(message)
                .setPositiveButton(R.string.premium_unlock, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The application context is used because binding, the preference write
                        // and the toasts happen after the dialog is gone, when its activity may
                        // already have finished.
                        queryPurchases(context.getApplicationContext());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void queryPurchases(final Context context) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder service) {
                // The connection is kept here so the posted runnable can unbind this same
                // connection; inside the inner Runnable, this would refer to the Runnable instead.
                final ServiceConnection self = this;
                // onServiceConnected runs on the main thread, so the blocking remote call is moved
                // to its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // This stays the answer when the call throws or RESPONSE_CODE is anything
                        // but 0.
                        int answer = R.string.premium_unavailable;
                        try {
                            com.android.a.a.a_2 billing = com.android.a.a.a_2.a_3.a(service);
                            Bundle owned = billing.a(3, context.getPackageName(), "inapp", null);
                            if (owned.getInt("RESPONSE_CODE") == 0) {
                                ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                // A missing item list counts as not purchased. Only an item named
                                // exactly "premium" unlocks.
                                answer = skus != null && skus.contains("premium")
                                        ? R.string.premium_unlocked : R.string.premium_not_purchased;
                            }
                        } catch (Exception e) {
                            Utils.logError("Billing: " + e.getMessage());
                        }
                        final int result = answer;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Both the flag and the preference are set only on the main
                                // thread. commit writes synchronously, so the preference is stored
                                // before the toast appears.
                                if (result == R.string.premium_unlocked) {
                                    Lounge.notificationSound = true;
                                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                                            .putBoolean("premium", true).commit();
                                }
                                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                                // unbindService can throw, for example if the connection is no
                                // longer registered; the error is only logged.
                                try {
                                    context.unbindService(self);
                                } catch (Exception e) {
                                    Utils.logError("Billing: " + e.getMessage());
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, since bindService rejects implicit
        // service intents on Android 5.0 and later.
        intent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Utils.logError("Billing: " + e.getMessage());
        }
        // bound stays false when bindService returns false or throws. In that case the connection
        // is never used and nothing is unbound.
        if (!bound)
            Toast.makeText(context, R.string.premium_unavailable, Toast.LENGTH_LONG).show();
    }
}
