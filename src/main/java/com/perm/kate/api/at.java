package com.perm.kate.api;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Callbacks of a request run in the background (AsyncRequest), all on the main thread: a() before,
 * a(JSONObject) with the reply's root object, a(VolleyError) when the request fails, b() after.
 */
public abstract class at {
    public abstract void a();

    public abstract void b();

    public abstract void a(JSONObject reply);

    public void a(VolleyError error) {
    }
}
