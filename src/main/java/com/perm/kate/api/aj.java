/*
 * Parses a notifications reply into its notifications and the profiles and communities they name.
 * Any missing array leaves the empty list set when the page is created.
 */
package com.perm.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A page of notifications: a the notifications, b the profiles and c the communities they name. */
public class aj {
    public ArrayList<ai> a = new ArrayList<ai>();
    public ArrayList<User> b = new ArrayList<User>();
    public ArrayList<Group> c = new ArrayList<Group>();

    public static aj a(JSONObject response) throws JSONException {
        aj page = new aj();
        JSONArray items = response.optJSONArray("items");
        // Each item is parsed by ai.a; a missing "items" array gives an empty list instead of an
        // error.
        for (int k = 0; items != null && k < items.length(); k++)
            page.a.add(ai.a(items.getJSONObject(k)));
        JSONArray profiles = response.optJSONArray("profiles");
        if (profiles != null)
            page.b = User.a(profiles);
        JSONArray groups = response.optJSONArray("groups");
        if (groups != null)
            page.c = Group.a(groups);
        return page;
    }
}
