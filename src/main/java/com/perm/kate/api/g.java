package com.perm.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sources hidden from the news feed: d the users, c the communities (null when the reply has none). */
public class g {
    public ArrayList<User> d;
    public ArrayList<Group> c;

    public static g a(JSONObject response) throws JSONException {
        g banned = new g();
        JSONArray profiles = response.optJSONArray("profiles");
        if (profiles != null && profiles.length() > 0)
            banned.d = User.a(profiles);
        JSONArray groups = response.optJSONArray("groups");
        if (groups != null && groups.length() > 0 && groups.optJSONObject(0) != null)
            banned.c = Group.a(groups);
        return banned;
    }
}
