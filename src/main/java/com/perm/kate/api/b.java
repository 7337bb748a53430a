package com.perm.kate.api;

import org.json.JSONObject;

/** Friendship with a user (friends.areFriends): a the user id, b the status (0 none, 1 request sent, 2 request received, 3 friends). */
public class b {
    public long a;
    public int b;

    public static b a(JSONObject json) {
        b f = new b();
        f.a = json.optLong("user_id");
        f.b = json.optInt("friend_status");
        return f;
    }
}
