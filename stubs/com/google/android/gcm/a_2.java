/*
 * Stand-in for the GCM client's GCMRegistrar under the obfuscated name the app also calls
 * (com.google.android.gcm.a_2); hands on to the stand-in GCMRegistrar.
 */
package com.google.android.gcm;

import android.content.Context;

public final class a_2 {

    private a_2() {
    }

    /** getRegistrationId */
    public static String e(Context context) {
        return GCMRegistrar.e(context);
    }
}
