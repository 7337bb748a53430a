/*
 * Adapter: Universal-Image-Loader's FailReason under the obfuscated name the app's loading
 * listeners receive (com.b.a.b.a.c); wraps the served library's FailReason.
 */
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class c {

    private final FailReason reason;

    public c(FailReason reason) {
        this.reason = reason;
    }

    /** getType() */
    public FailReason.FailType a() {
        return reason.getType();
    }
}
