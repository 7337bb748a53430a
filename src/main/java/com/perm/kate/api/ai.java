package com.perm.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification: a its type, b date, c what it is about (a ba post, Photo, Video, l comment or
 * x topic, by type), d what happened (a ba post for "wall"/"mention", an l comment for comments and
 * replies, the users' ids (Long) for likes and follows, y entries for reposts).
 */
public class ai {
    public String a = "";
    public long b;
    public Object c;
    public Object d;

    public static ai a(JSONObject json) throws JSONException {
        ai n = new ai();
        n.a = json.optString("type");
        n.b = json.optLong("date");
        String type = n.a;
        JSONObject parent = json.optJSONObject("parent");
        Object feedback = json.opt("feedback");
        if (parent != null) {
            if (type.endsWith("_photo") && !type.startsWith("reply_comment") && !type.startsWith("like_comment"))
                n.c = Photo.a(parent);
            else if (type.endsWith("_video") && !type.startsWith("reply_comment") && !type.startsWith("like_comment"))
                n.c = Video.b(parent);
            else if (type.equals("reply_topic"))
                n.c = x.a(parent, Math.abs(parent.optLong("owner_id")));
            else if (type.startsWith("reply_comment") || type.startsWith("like_comment"))
                n.c = comment(parent);
            else
                n.c = ba.a(parent);
        }
        if (feedback instanceof JSONObject) {
            JSONObject f = (JSONObject) feedback;
            JSONArray items = f.optJSONArray("items");
            if (type.equals("wall") || type.equals("mention") || type.equals("wall_publish")) {
                n.d = ba.a(f);
            } else if (items != null) {
                ArrayList<Object> people = new ArrayList<Object>();
                for (int k = 0; k < items.length(); k++) {
                    JSONObject item = items.getJSONObject(k);
                    if (type.startsWith("copy_")) {
                        y copy = new y();
                        copy.b = item.optLong("from_id", item.optLong("owner_id"));
                        copy.a = item.optLong("id");
                        people.add(copy);
                    } else {
                        people.add(item.optLong("from_id"));
                    }
                }
                n.d = people;
            } else {
                n.d = l.a(f);
            }
        }
        return n;
    }

    /** A comment that a notification is about, with the post, photo, video or topic it belongs to. */
    static l comment(JSONObject json) throws JSONException {
        l c = l.a(json);
        if (json.optJSONObject("post") != null)
            c.t = ba.a(json.getJSONObject("post"));
        if (json.optJSONObject("photo") != null)
            c.q = Photo.a(json.getJSONObject("photo"));
        if (json.optJSONObject("video") != null)
            c.r = Video.b(json.getJSONObject("video"));
        if (json.optJSONObject("topic") != null)
            c.s = x.a(json.getJSONObject("topic"), Math.abs(json.getJSONObject("topic").optLong("owner_id")));
        return c;
    }
}
