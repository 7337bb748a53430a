package com.perm.kate.api;

import org.json.JSONObject;

/** A country: a id, b title. */
public class q {
    public long a;
    public String b = "";

    public static q a(JSONObject json) {
        q c = new q();
        c.a = json.optLong("id");
        c.b = json.optString("title", "");
        return c;
    }
}
