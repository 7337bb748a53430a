/*
 * Adapter: Volley's VolleyError under the obfuscated name the app's API callbacks receive
 * (com.android.volley.u); it is the served library's VolleyError.
 */
package com.android.volley;

public class u extends VolleyError {

    public u(String message) {
        super(message);
    }

    /** A failed request's error, e.g. the VolleyError a Response.ErrorListener is given. */
    public u(Throwable cause) {
        super(cause);
    }
}
