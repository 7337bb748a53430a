package com.perm.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A page of comments: a the total count, b the comments, c the profiles that wrote them. */
public class m {
    public int a;
    public ArrayList<l> b = new ArrayList<l>();
    public ArrayList<User> c = new ArrayList<User>();

    /** Parses {"count", "items", "profiles"}; the comments get their authors. */
    public static m a(JSONObject response) throws JSONException {
        m page = new m();
        page.a = response.optInt("count");
        JSONArray items = response.optJSONArray("items");
        for (int k = 0; items != null && k < items.length(); k++)
            page.b.add(l.a(items.getJSONObject(k)));
        JSONArray profiles = response.optJSONArray("profiles");
        if (profiles != null)
            page.c = User.a(profiles);
        page.a(page.c);
        return page;
    }

    /** Gives each comment its author (m, g, h, i) and the name of the user it answers (u). */
    public void a(ArrayList<User> users) {
        if (users == null)
            return;
        for (l comment : b)
            for (User user : users) {
                if (user.a == comment.b) {
                    comment.m = user;
                    comment.g = user.c;
                    comment.h = user.d;
                    comment.i = user.j;
                }
                if (comment.v != 0 && user.a == comment.v)
                    comment.u = user.c;
            }
    }
}
