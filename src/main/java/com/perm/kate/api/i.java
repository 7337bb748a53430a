/*
 * Builds a chat from its JSON object. Each entry of "users" becomes a member: a full profile when
 * the entry is an object, or a bare User holding only its id when the entry is a plain number.
 */
package com.perm.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A chat: c id, d title, b its admin, e members (users when the reply holds profiles). */
public class i {
    public long c;
    public String d = "";
    public long b;
    public ArrayList<User> e = new ArrayList<User>();

    public static i a(JSONObject json) throws JSONException {
        i chat = new i();
        // A null object gives an empty chat with id 0 instead of throwing.
        if (json == null)
            return chat;
        // Falls back to "chat_id" when "id" is absent; with neither key the id is 0.
        chat.c = json.optLong("id", json.optLong("chat_id"));
        chat.d = json.optString("title");
        chat.b = json.optLong("admin_id");
        JSONArray users = json.optJSONArray("users");
        for (int k = 0; users != null && k < users.length(); k++) {
            JSONObject user = users.optJSONObject(k);
            if (user != null) {
                chat.e.add(User.a(user));
            } else {
                // The entry is not an object, so it is read as a number; the member's id is 0 when
                // it can't be read that way.
                User u = new User();
                u.a = users.optLong(k);
                chat.e.add(u);
            }
        }
        return chat;
    }
}
