/*
 * Stand-in for the social network's API server (not the real service): account, users, friends,
 * profile, status and community methods (part 1).
 */
package standin.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersMethods {

    static void register(ApiServer s) {
        s.register("users.get", UsersMethods::usersGet);
    }

    static Object usersGet(Request r) throws ApiError, JSONException {
        JSONArray list = new JSONArray();
        for (long id : r.has("user_ids") ? r.ids("user_ids") : java.util.Collections.singletonList(r.me()))
            list.put(user(r.user(id)));
        return list;
    }

    /** A user row as the API shows it (without the sign-in columns). */
    static JSONObject user(JSONObject row) throws JSONException {
        JSONObject u = new JSONObject(row.toString());
        u.remove("login");
        u.remove("password");
        u.remove("code_2fa");
        u.remove("need_validation");
        return u;
    }
}
