package com.perm.kate.api;

import org.json.JSONObject;

/** A place (geo attachment): a type, b latitude, c longitude, d the named place, if any. */
public class t {
    public String a;
    public String b;
    public String c;
    public Place d;

    /** A named place: a id, b title. */
    public static class Place {
        public long a;
        public String b;
    }

    public static t a(JSONObject json) {
        t g = new t();
        g.a = json.optString("type");
        String[] coordinates = json.optString("coordinates").trim().split("\\s+");
        g.b = coordinates[0];
        g.c = coordinates.length > 1 ? coordinates[1] : "";
        JSONObject place = json.optJSONObject("place");
        if (place != null) {
            g.d = new Place();
            g.d.a = place.optLong("id");
            g.d.b = place.optString("title");
        }
        return g;
    }
}
