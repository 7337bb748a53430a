package com.perm.kate.api;

import org.json.JSONObject;

/**
 * The account's counters (account.getCounters): a friend requests, b unread messages, c photos,
 * d videos, e notes, f gifts, g events, h groups, i notifications.
 */
public class p {
    public int a;
    public int b;
    public int c;
    public int d;
    public int e;
    public int f;
    public int g;
    public int h;
    public int i;

    /** Missing counters (or a missing object) read as 0. */
    public static p a(JSONObject json) {
        p c = new p();
        if (json == null)
            return c;
        c.a = json.optInt("friends");
        c.b = json.optInt("messages");
        c.c = json.optInt("photos");
        c.d = json.optInt("videos");
        c.e = json.optInt("notes");
        c.f = json.optInt("gifts");
        c.g = json.optInt("events");
        c.h = json.optInt("groups");
        c.i = json.optInt("notifications");
        return c;
    }
}
