package com.perm.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment (on a post, photo, video or in a board topic): a id, b author id, c date, d_3 text,
 * l attachments, n likes, o liked by the user, f the comment it answers, v that comment's author
 * and u its name, m the author (set by m.a), g/h/i the author's first and last name and photo.
 * In notifications: t the post, q the photo, r the video, s the topic it belongs to.
 */
public class l {
    public long a;
    public long b;
    public long c;
    public CharSequence d_3 = "";
    public ArrayList<d> l = new ArrayList<d>();
    public int n;
    public boolean o;
    public long f;
    public long v;
    public String u;
    public User m;
    public String g;
    public String h;
    public String i;
    public ba t;
    public Photo q;
    public Video r;
    public x s;

    public static l a(JSONObject json) throws JSONException {
        l c = new l();
        c.a = json.optLong("id", json.optLong("cid"));
        c.b = json.optLong("from_id");
        c.c = json.optLong("date");
        c.d_3 = json.optString("text", json.optString("message"));
        c.f = json.optLong("reply_to_comment");
        c.v = json.optLong("reply_to_user");
        JSONObject likes = json.optJSONObject("likes");
        if (likes != null) {
            c.n = likes.optInt("count");
            c.o = likes.optInt("user_likes") == 1;
        }
        JSONArray attachments = json.optJSONArray("attachments");
        for (int k = 0; attachments != null && k < attachments.length(); k++)
            c.l.add(d.a(attachments.getJSONObject(k)));
        return c;
    }
}
