/*
 * Stand-in for the social network's API server (not the real service): one method call.
 */
package standin.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The parameters of one /method call and the user its access token belongs to (0: none). */
public class Request {
    public final String method;
    public final Map<String, String> params;
    public final long userId;
    public final ApiServer server;
    public final Store store;

    Request(String method, Map<String, String> params, long userId, ApiServer server) {
        this.method = method;
        this.params = params;
        this.userId = userId;
        this.server = server;
        this.store = server.store;
    }

    /** The signed-in user's id; error 5 without a valid token. */
    public long me() throws ApiError {
        if (userId == 0)
            throw new ApiError(5, "User authorization failed: no access_token passed.");
        return userId;
    }

    public boolean has(String name) {
        String v = params.get(name);
        return v != null && v.length() > 0;
    }

    public String str(String name, String def) {
        return has(name) ? params.get(name) : def;
    }

    /** A required text parameter; error 100 when missing. */
    public String str(String name) throws ApiError {
        if (!has(name))
            throw ApiError.param(name);
        return params.get(name);
    }

    public long lng(String name, long def) throws ApiError {
        try {
            return has(name) ? Long.parseLong(params.get(name).trim()) : def;
        } catch (NumberFormatException e) {
            throw ApiError.param(name);
        }
    }

    /** A required number; error 100 when missing. */
    public long lng(String name) throws ApiError {
        str(name);
        return lng(name, 0);
    }

    public int num(String name, int def) throws ApiError {
        return (int) lng(name, def);
    }

    public boolean flag(String name) {
        return "1".equals(params.get(name)) || "true".equals(params.get(name));
    }

    /** A comma-separated list of numbers (empty when missing). */
    public List<Long> ids(String name) throws ApiError {
        List<Long> ids = new ArrayList<Long>();
        if (has(name))
            for (String s : params.get(name).split(","))
                if (s.trim().length() > 0) {
                    try {
                        ids.add(Long.parseLong(s.trim()));
                    } catch (NumberFormatException e) {
                        throw ApiError.param(name);
                    }
                }
        return ids;
    }

    public int offset() throws ApiError {
        return num("offset", 0);
    }

    public int count(int def) throws ApiError {
        return num("count", def);
    }

    /** The user row of an id; error 113 when there is none. */
    public JSONObject user(long id) throws ApiError {
        JSONObject u = store.find("users", id);
        if (u == null)
            throw new ApiError(113, "Invalid user id");
        return u;
    }
}
