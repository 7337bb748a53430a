package com.perm.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A news feed item (also a bookmarked or found post): a type, b source (owner) id, c author id
 * when it differs, k owner id, e_3 and w post id, d date, D and h text, Q attachments, x comments,
 * y comments open, s likes, t liked by the user, u reposts, v reposted by the user, i signer id,
 * z and A the post source's type and data; f, r, E and g the copied post's owner, date and text;
 * F the raw JSON. Names and photos (l_3, m, n, L the source's; j the signer's; o or p and q the
 * copy owner's; O source is a community) are filled in by the screens from the page's profiles.
 * K holds comments shown under the item, G and H are kept empty. M and N: the user is an admin of
 * the owning community and at which level (filled in by the screens).
 */
public class ad {
    public String a = "post";
    public long b;
    public long c;
    public long k;
    public long e_3;
    public long w;
    public long d;
    public String D = "";
    public String h = "";
    public e Q;
    public int x;
    public boolean y = true;
    public int s;
    public boolean t;
    public int u;
    public boolean v;
    public long i;
    public String j;
    public String z = "";
    public String A = "";
    public long f;
    public long r;
    public String E = "";
    public String g = "";
    public String F;
    public String l_3;
    public String m;
    public String n;
    public boolean L;
    public String o;
    public String p;
    public String q;
    public boolean O;
    public ArrayList<l> K;
    public boolean M;
    public int N;
    public ArrayList<Long> G = new ArrayList<Long>();
    public ArrayList<Long> H = new ArrayList<Long>();

    /** Parses a feed item ({type, source_id, post_id, ...}) or a post ({id, owner_id, from_id, ...}). */
    public static ad a(JSONObject json, boolean ignored) throws JSONException {
        ad n = new ad();
        n.F = json.toString();
        n.a = json.optString("type", json.optString("post_type", "post"));
        n.b = json.has("source_id") ? json.optLong("source_id") : json.optLong("owner_id", json.optLong("to_id"));
        n.k = n.b;
        n.c = json.has("source_id") ? 0 : json.optLong("from_id");
        n.e_3 = n.w = json.has("post_id") ? json.optLong("post_id") : json.optLong("id");
        n.d = json.optLong("date");
        n.D = n.h = json.optString("text");
        n.i = json.optLong("signer_id");
        JSONObject source = json.optJSONObject("post_source");
        if (source != null) {
            n.z = source.optString("type");
            n.A = source.optString("data");
        }
        JSONObject comments = json.optJSONObject("comments");
        if (comments != null) {
            n.x = comments.optInt("count");
            n.y = comments.optInt("can_post", 1) == 1;
        }
        JSONObject likes = json.optJSONObject("likes");
        if (likes != null) {
            n.s = likes.optInt("count");
            n.t = likes.optInt("user_likes") == 1;
        }
        JSONObject reposts = json.optJSONObject("reposts");
        if (reposts != null) {
            n.u = reposts.optInt("count");
            n.v = reposts.optInt("user_reposted") == 1;
        }
        n.Q = e.a(json.optJSONArray("attachments"), json.optJSONObject("geo"));
        JSONArray copies = json.optJSONArray("copy_history");
        JSONObject copy = copies != null && copies.length() > 0 ? copies.optJSONObject(0) : null;
        if (copy != null) {
            n.f = copy.optLong("from_id", copy.optLong("owner_id"));
            n.r = copy.optLong("date");
            n.E = n.g = copy.optString("text");
            if (n.Q == null)
                n.Q = e.a(copy.optJSONArray("attachments"), copy.optJSONObject("geo"));
        }
        JSONObject photos = json.optJSONObject("photos");
        if (photos == null)
            photos = json.optJSONObject("photo_tags");
        JSONObject video = json.optJSONObject("video");
        if (n.Q == null && (photos != null || video != null)) {
            JSONArray items = (photos != null ? photos : video).optJSONArray("items");
            JSONArray list = new JSONArray();
            for (int k = 0; items != null && k < items.length(); k++)
                list.put(new JSONObject().put("type", photos != null ? "photo" : "video")
                        .put(photos != null ? "photo" : "video", items.get(k)));
            n.Q = e.a(list, null);
        }
        return n;
    }
}
