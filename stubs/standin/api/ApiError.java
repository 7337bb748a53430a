/*
 * Stand-in for the social network's API server (not the real service): an API error reply.
 */
package standin.api;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An error reply in the API's form: {"error":{"error_code":..,"error_msg":..,"request_params":[..]}}. */
public class ApiError extends Exception {
    public final int code;
    /** Extra members of the error object (captcha_sid, captcha_img, redirect_uri). */
    public final JSONObject extra = new JSONObject();

    public ApiError(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiError with(String name, Object value) {
        try {
            extra.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public static ApiError param(String name) {
        return new ApiError(100, "One of the parameters specified was missing or invalid: " + name);
    }

    public static ApiError denied() {
        return new ApiError(15, "Access denied");
    }

    JSONObject toJson(String method, Map<String, String> params) throws JSONException {
        JSONObject error = new JSONObject();
        error.put("error_code", code);
        error.put("error_msg", getMessage());
        JSONArray list = new JSONArray();
        list.put(new JSONObject().put("key", "method").put("value", method));
        for (Map.Entry<String, String> e : params.entrySet())
            if (!e.getKey().equals("access_token"))
                list.put(new JSONObject().put("key", e.getKey()).put("value", e.getValue()));
        error.put("request_params", list);
        for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
            String name = it.next();
            error.put(name, extra.get(name));
        }
        return new JSONObject().put("error", error);
    }
}
