package com.perm.kate.api;

import org.json.JSONObject;

/**
 * The own profile's editable settings (account.getProfileInfo): a birth date, b home town,
 * c/d first/last name, e maiden name, f screen name, g sex, h relation, i birth date visibility,
 * j country id, k/m city id and title, l/n/o/p the pending name change: its id (-1 when none),
 * the requested name, the note that comes with it and its status.
 */
public class aq {
    public String a = "";
    public String b = "";
    public String c = "";
    public String d = "";
    public String e = "";
    public String f = "";
    public int g;
    public int h;
    public int i;
    public long j;
    public long k;
    public long l = -1;
    public String m = "";
    public String n = "";
    public String o = "";
    public String p = "";

    public static aq a(JSONObject json) {
        aq s = new aq();
        s.a = json.optString("bdate", "");
        s.b = json.optString("home_town", "");
        s.c = json.optString("first_name", "");
        s.d = json.optString("last_name", "");
        s.e = json.optString("maiden_name", "");
        s.f = json.optString("screen_name", "");
        s.g = json.optInt("sex");
        s.h = json.optInt("relation");
        s.i = json.optInt("bdate_visibility");
        JSONObject country = json.optJSONObject("country");
        if (country != null)
            s.j = country.optLong("id");
        JSONObject city = json.optJSONObject("city");
        if (city != null) {
            s.k = city.optLong("id");
            s.m = city.optString("title", "");
        }
        JSONObject request = json.optJSONObject("name_request");
        if (request != null) {
            s.l = request.optLong("id", -1);
            s.n = (request.optString("first_name", "") + " " + request.optString("last_name", "")).trim();
            s.o = request.optString("lang", "");
            s.p = request.optString("status", "");
        }
        return s;
    }
}
