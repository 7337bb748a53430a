package com.perm.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A news feed page: a the items, b the profiles and c the communities they name, d the next_from cursor. */
public class af {
    public ArrayList<ad> a = new ArrayList<ad>();
    public ArrayList<User> b = new ArrayList<User>();
    public ArrayList<Group> c = new ArrayList<Group>();
    public String d;

    /** Parses {"items", "profiles", "groups", "next_from"}. */
    public static af a(JSONObject response, boolean ignored) throws JSONException {
        af page = new af();
        JSONArray items = response.optJSONArray("items");
        for (int k = 0; items != null && k < items.length(); k++)
            page.a.add(ad.a(items.getJSONObject(k), false));
        JSONArray profiles = response.optJSONArray("profiles");
        if (profiles != null)
            page.b = User.a(profiles);
        JSONArray groups = response.optJSONArray("groups");
        if (groups != null)
            page.c = Group.a(groups);
        page.d = response.optString("next_from", null);
        return page;
    }

    /** Takes over another page's contents, keeping this page's lists (adapters hold them). */
    public void a(af other) {
        a.clear();
        b.clear();
        c.clear();
        if (other != null) {
            a.addAll(other.a);
            b.addAll(other.b);
            c.addAll(other.c);
            d = other.d;
        } else {
            d = null;
        }
    }
}
