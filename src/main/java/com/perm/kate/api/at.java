package com.perm.kate.api;

import com.android.volley.VolleyError;
import com.android.volley.u;

import org.json.JSONObject;

/**
 * Callbacks of a request run in the background (AsyncRequest), all on the main thread: a() before,
 * a(JSONObject) with the reply's root object, a(VolleyError) when the request fails, b() after.
 * Subclasses take the failure either as VolleyError or as its adapter u.
 */
public abstract class at {
    public abstract void a();

    public abstract void b();

    public abstract void a(JSONObject reply);

    public void a(VolleyError error) {
        a(error instanceof u ? (u) error : new u(error));
    }

    public void a(u error) {
    }
}
