package com.perm.kate.api;

import org.json.JSONObject;

/** A note attachment: a id, b owner id, c title. */
public class ah {
    public long a;
    public long b;
    public String c = "";

    public static ah a(JSONObject json) {
        ah n = new ah();
        n.a = json.optLong("id");
        n.b = json.optLong("owner_id");
        n.c = json.optString("title");
        return n;
    }
}
