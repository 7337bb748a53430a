/*
 * Stand-in for the in-app billing service interface (IInAppBillingService, obfuscated
 * com.android.a.a.a_2) and its binder stub (a_2.a_3). Billing is not rebuilt: the stand-in
 * answers unpaid, a successful query that finds no purchases.
 */
package com.android.a.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface a_2 {

    /** getPurchases(apiVersion, packageName, type, continuationToken) */
    Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    class a_3 {

        /** asInterface(binder): the stand-in billing service, whatever binder is handed in. */
        public static a_2 a(IBinder binder) {
            return new a_2() {
                @Override
                public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle purchases = new Bundle();
                    purchases.putInt("RESPONSE_CODE", 0);
                    purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                    return purchases;
                }
            };
        }
    }
}
