package com.perm.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sticker pack (a store product): b() id, c() title, e() sticker ids, a() 1 when the user has it
 * switched on, d() whether its pictures are downloaded (set with a(boolean) by who checks the
 * stickers/<id> folder), f() the JSON it was read from (kept to restore it).
 */
public class ap {
    int id;
    String title = "";
    ArrayList<Integer> ids = new ArrayList<Integer>();
    int active;
    boolean downloaded;
    String json;

    public static ap a(JSONObject o) throws JSONException {
        ap pack = new ap();
        pack.json = o.toString();
        pack.id = o.optInt("id");
        pack.title = o.optString("title");
        pack.active = o.optInt("active", o.optInt("purchased"));
        JSONObject stickers = o.optJSONObject("stickers");
        JSONArray list = stickers != null ? stickers.optJSONArray("sticker_ids") : o.optJSONArray("sticker_ids");
        for (int k = 0; list != null && k < list.length(); k++)
            pack.ids.add(list.getInt(k));
        return pack;
    }

    public int a() {
        return active;
    }

    public int b() {
        return id;
    }

    public String c() {
        return title;
    }

    public boolean d() {
        return downloaded;
    }

    public void a(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public ArrayList<Integer> e() {
        return ids;
    }

    public String f() {
        if (json == null) {
            try {
                json = new JSONObject().put("id", id).put("title", title).put("active", active)
                        .put("stickers", new JSONObject().put("sticker_ids", new JSONArray(ids))).toString();
            } catch (JSONException e) {
                json = "{}";
            }
        }
        return json;
    }

    public void a(int id) {
        this.id = id;
        json = null;
    }

    public void a(ArrayList<Integer> ids) {
        this.ids = ids != null ? ids : new ArrayList<Integer>();
        json = null;
    }

    public void a(String title) {
        this.title = title;
        json = null;
    }
}
