package com.perm.kate.api;

import org.json.JSONObject;

/** A wiki page attachment: a id, b community id, c title, d its address. */
public class ak {
    public long a;
    public long b;
    public String c = "";
    public String d;

    public static ak a(JSONObject json) {
        ak p = new ak();
        p.a = json.optLong(json.has("pid") ? "pid" : "id");
        p.b = json.optLong(json.has("gid") ? "gid" : "group_id");
        p.c = json.optString("title");
        p.d = json.optString("view_url", null);
        return p;
    }
}
