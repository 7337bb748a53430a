package com.perm.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A community's settings (groups.getSettings): a title, b description, c address, n site,
 * o email, p phone, l access, m subject, e wall, f photos, g video, h audio, i documents,
 * j topics, k wiki, t links, u places, v events, s contacts, w/x public category and
 * subcategory, y the category list (public pages) or subject list, q/r event start and finish.
 */
public class w {
    public String a = "";
    public String b = "";
    public String c = "";
    public int e;
    public int f;
    public int g;
    public int h;
    public int i;
    public int j;
    public int k;
    public int l;
    public int m;
    public String n = "";
    public String o = "";
    public String p = "";
    public long q;
    public long r;
    public int s;
    public int t;
    public int u;
    public int v;
    public int w;
    public int x;
    public ArrayList<GroupCategory> y;

    public static w a(JSONObject json) {
        w s = new w();
        s.a = json.optString("title", "");
        s.b = json.optString("description", "");
        s.c = json.optString("address", "");
        s.n = json.optString("website", "");
        s.o = json.optString("email", "");
        s.p = json.optString("phone", "");
        s.l = json.optInt("access");
        s.m = json.optInt("subject");
        s.e = json.optInt("wall");
        s.f = json.optInt("photos");
        s.g = json.optInt("video");
        s.h = json.optInt("audio");
        s.i = json.optInt("docs");
        s.j = json.optInt("topics");
        s.k = json.optInt("wiki");
        s.t = json.optInt("links");
        s.u = json.optInt("places");
        s.v = json.optInt("events");
        s.s = json.optInt("contacts");
        s.w = json.optInt("public_category");
        s.x = json.optInt("public_subcategory");
        JSONArray categories = json.optJSONArray("public_category_list");
        if (categories == null)
            categories = json.optJSONArray("subject_list");
        if (categories != null)
            s.y = GroupCategory.a(categories);
        s.q = json.optLong("start_date");
        s.r = json.optLong("finish_date");
        return s;
    }
}
