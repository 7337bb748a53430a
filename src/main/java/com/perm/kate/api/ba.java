package com.perm.kate.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wall post: e_3 id, E and b owner id, a author id, c date, d text, I post type, g attachments
 * (the copied post's when the post has none), h comments, k comments open, o likes, p liked by the
 * user, i reposts, j reposted by the user, m signer id, D pinned, F written by a community;
 * z, y, B the copied post's owner, date and text; C the raw JSON. Names and photos (s, t, w the
 * author's; n the signer's; u, v, x the copy owner's) and G (author online) are filled in by the
 * screens from the reply's profiles.
 */
public class ba {
    public long e_3;
    public long E;
    public long b;
    public long a;
    public long c;
    public String d = "";
    public String I = "post";
    public e g;
    public int h;
    public boolean k = true;
    public int o;
    public boolean p;
    public long i;
    public boolean j;
    public long m;
    public String n;
    public boolean D;
    public boolean F;
    public boolean G;
    public String s;
    public String t;
    public String u;
    public String v;
    public String w;
    public String x;
    public long z;
    public long y;
    public String B = "";
    public String C;

    public static ba a(JSONObject json) throws JSONException {
        ba p = new ba();
        p.C = json.toString();
        p.e_3 = json.optLong("id");
        p.E = p.b = json.optLong("owner_id", json.optLong("to_id"));
        p.a = json.optLong("from_id", p.b);
        p.F = p.a < 0;
        p.c = json.optLong("date");
        p.d = json.optString("text");
        p.I = json.optString("post_type", "post");
        p.m = json.optLong("signer_id");
        p.D = json.optInt("is_pinned") == 1;
        JSONObject comments = json.optJSONObject("comments");
        if (comments != null) {
            p.h = comments.optInt("count");
            p.k = comments.optInt("can_post", 1) == 1;
        }
        JSONObject likes = json.optJSONObject("likes");
        if (likes != null) {
            p.o = likes.optInt("count");
            p.p = likes.optInt("user_likes") == 1;
        }
        JSONObject reposts = json.optJSONObject("reposts");
        if (reposts != null) {
            p.i = reposts.optLong("count");
            p.j = reposts.optInt("user_reposted") == 1;
        }
        p.g = e.a(json.optJSONArray("attachments"), json.optJSONObject("geo"));
        JSONArray copies = json.optJSONArray("copy_history");
        JSONObject copy = copies != null && copies.length() > 0 ? copies.optJSONObject(0) : null;
        if (copy != null) {
            p.z = copy.optLong("from_id", copy.optLong("owner_id"));
            p.y = copy.optLong("date");
            p.B = copy.optString("text");
            if (p.g == null)
                p.g = e.a(copy.optJSONArray("attachments"), copy.optJSONObject("geo"));
        }
        return p;
    }
}
