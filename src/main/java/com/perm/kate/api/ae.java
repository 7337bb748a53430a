package com.perm.kate.api;

import org.json.JSONObject;

/** A news list of the user's own making: its id and title (a() and b(), or getId() and getTitle()). */
public class ae {
    long id;
    String title = "";

    public static ae a(JSONObject json) {
        ae list = new ae();
        list.id = json.optLong("id");
        list.title = json.optString("title");
        return list;
    }

    public long a() {
        return id;
    }

    public String b() {
        return title;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
