package com.perm.kate.api;

import org.json.JSONObject;

/** A wiki page (pages.get): a id, b community id, c title, o its HTML. */
public class bd {
    public long a;
    public long b;
    public String c = "";
    public String o = "";

    public static bd a(JSONObject json) {
        bd p = new bd();
        p.a = json.optLong("id");
        p.b = json.optLong("group_id");
        p.c = json.optString("title");
        p.o = json.optString("html", json.optString("source"));
        return p;
    }
}
