package com.perm.kate.api;

import org.json.JSONObject;

/** A city: a id, b title. */
public class k {
    public long a;
    public String b = "";

    public static k a(JSONObject json) {
        k c = new k();
        c.a = json.optLong("id");
        c.b = json.optString("title", "");
        return c;
    }
}
