package com.perm.kate.api;

import org.json.JSONObject;

/** A wall reply attachment (a comment on a post): a id, b author, c post id, d owner id, f text. */
public class bc {
    public long a;
    public long b;
    public long c;
    public long d;
    public String f = "";

    public static bc a(JSONObject json) {
        bc r = new bc();
        r.a = json.optLong("id");
        r.b = json.optLong("from_id");
        r.c = json.optLong("post_id");
        r.d = json.optLong("owner_id");
        r.f = json.optString("text");
        return r;
    }
}
