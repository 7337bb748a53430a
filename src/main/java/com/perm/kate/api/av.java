package com.perm.kate.api;

import org.json.JSONObject;

/** A sticker (or gift) picture: a id, b picture url; a(id, size) is a sticker's picture url. */
public class av {
    public long a;
    public String b;

    public static av a(JSONObject json) {
        av s = new av();
        s.a = json.optLong("id");
        s.b = json.optString("photo_128", json.optString("thumb_96", json.optString("photo_256", null)));
        if (s.b != null && s.b.startsWith("/"))
            s.b = a_2.host(false) + s.b;
        return s;
    }

    /** The url of a sticker's picture of the given size (64, 128, 256). */
    public static String a(int id, int size) {
        return a_2.host(false) + "/stickers/" + id + "/" + size + ".png";
    }
}
