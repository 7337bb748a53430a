package com.perm.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attachments of a post, by kind: a photos, b videos, c audio, d documents, m album, j_3 poll,
 * f note, e link, i place, g wiki page, k a wall post; lists are null when the post has none.
 */
public class e {
    public ArrayList<Photo> a;
    public ArrayList<Video> b;
    public ArrayList<Audio> c;
    public ArrayList<Document> d;
    public ab e;
    public ah f;
    public ak g;
    public t i;
    public VkPoll j_3;
    public ba k;
    public Album m;

    /** Sorts an "attachments" array (and a post's "geo") into the kinds; null when there is nothing. */
    public static e a(JSONArray list, JSONObject geo) throws JSONException {
        if ((list == null || list.length() == 0) && geo == null)
            return null;
        e g = new e();
        for (int n = 0; list != null && n < list.length(); n++) {
            JSONObject item = list.optJSONObject(n);
            if (item == null)
                continue;
            String type = item.optString("type");
            JSONObject o = item.optJSONObject(type);
            if (o == null)
                continue;
            if (type.equals("photo") || type.equals("posted_photo") || type.equals("graffiti")) {
                if (g.a == null)
                    g.a = new ArrayList<Photo>();
                g.a.add(Photo.a(o));
            } else if (type.equals("video")) {
                if (g.b == null)
                    g.b = new ArrayList<Video>();
                g.b.add(Video.b(o));
            } else if (type.equals("audio")) {
                if (g.c == null)
                    g.c = new ArrayList<Audio>();
                g.c.add(Audio.a(o));
            } else if (type.equals("doc")) {
                if (g.d == null)
                    g.d = new ArrayList<Document>();
                g.d.add(Document.a(o));
            } else if (type.equals("link")) {
                g.e = ab.a(o);
            } else if (type.equals("note")) {
                g.f = ah.a(o);
            } else if (type.equals("page")) {
                g.g = ak.a(o);
            } else if (type.equals("poll")) {
                g.j_3 = VkPoll.a(o);
            } else if (type.equals("wall")) {
                g.k = ba.a(o);
            } else if (type.equals("album")) {
                g.m = Album.a(o);
            }
        }
        if (geo != null)
            g.i = t.a(geo);
        return g;
    }
}
