package com.perm.kate.api;

import org.json.JSONObject;

/** A news catalog category: e id, b title, c picture, d its source filter, f source count, g colour. */
public class h {
    public int e;
    public String b = "";
    public String c;
    public String d;
    public int f;
    public int g;

    public static h a(JSONObject json) {
        h c = new h();
        c.e = json.optInt("id");
        c.b = json.optString("title");
        c.c = json.optString("photo", null);
        c.d = json.optString("lit", null);
        c.f = json.optInt("count");
        c.g = json.optInt("color");
        return c;
    }
}
