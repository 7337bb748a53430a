package com.perm.kate.api;

import org.json.JSONObject;

/**
 * A board topic (board.getTopics): a id, b group id, c title, e creator, f last update time,
 * g last author, h closed (1), i pinned (1), j posts, n last post's text; k/l/m the last
 * author's names and photo, filled in from the page's profiles.
 */
public class x {
    public long a;
    public long b;
    public String c = "";
    public long e;
    public long f;
    public long g;
    public int h;
    public int i;
    public int j;
    public String k;
    public String l;
    public String m;
    public String n = "";

    public static x a(JSONObject json, long groupId) {
        x t = new x();
        t.a = json.optLong("id");
        t.b = groupId;
        t.c = json.optString("title", "");
        t.e = json.optLong("created_by");
        t.f = json.optLong("updated");
        t.g = json.optLong("updated_by");
        t.h = json.optInt("is_closed");
        t.i = json.optInt("is_fixed");
        t.j = json.optInt("comments");
        t.n = json.optString("last_comment", "");
        return t;
    }
}
