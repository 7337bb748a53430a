package com.perm.kate.api;

import org.json.JSONObject;

/** A service message shown once at start: a() its id, b() its text, c() its title. */
public class au {
    private long id;
    private String text = "";
    private String title = "";

    public static au a(JSONObject json) {
        au m = new au();
        m.id = json.optLong("id");
        m.text = json.optString("text", "");
        m.title = json.optString("title", "");
        return m;
    }

    public long a() {
        return id;
    }

    public String b() {
        return text;
    }

    public String c() {
        return title;
    }
}
