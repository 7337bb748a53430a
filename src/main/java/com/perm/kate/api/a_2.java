package com.perm.kate.api;

import android.content.Context;

import com.perm.utils.NetworkException;
import com.perm.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The social network's API client. Every overload goes through call(): a POST of the parameters,
 * the access token and the API version to &lt;host&gt;/method/&lt;name&gt;, whose JSON reply is
 * returned, or thrown as aa when it holds an error. The host comes from the system property
 * inhaler.api.host (the stand-in in tests), else the network's own hosts.
 */
public class a_2 {
    /** The application context, set by Lounge at start. */
    public static Context a;

    public static final String HOST_PROPERTY = "inhaler.api.host";
    public static final String API_VERSION = "5.131";

    final String accessToken;
    final String appId;
    Context context;
    int versionCode;
    boolean beta;

    public a_2(String accessToken, String appId) {
        this.accessToken = accessToken;
        this.appId = appId;
    }

    public a_2(String accessToken, String appId, Context context) {
        this(accessToken, appId);
        this.context = context;
    }

    public a_2(String accessToken, String appId, int versionCode, boolean beta) {
        this(accessToken, appId);
        this.versionCode = versionCode;
        this.beta = beta;
    }

    /** The API host (oauth false) or the sign-in host (oauth true), without a trailing slash. */
    public static String host(boolean oauth) {
        String h = System.getProperty(HOST_PROPERTY);
        if (h != null && h.length() > 0)
            return h.endsWith("/") ? h.substring(0, h.length() - 1) : h;
        return oauth ? "https://oauth.vk.com" : "https://api.vk.com";
    }

    /** Calls one API method; returns the reply's root object ("response" holds the result). */
    JSONObject call(String method, Params params) throws IOException, JSONException, aa {
        params.put("access_token", accessToken).put("v", API_VERSION);
        JSONObject root = new JSONObject(post(host(false) + "/method/" + method, params.encode()));
        JSONObject error = root.optJSONObject("error");
        if (error != null)
            throw aa.a(error);
        return root;
    }

    /** call() with the parameters given as name, value, name, value ...; null values are left out. */
    JSONObject call(String method, Object... namesAndValues) throws IOException, JSONException, aa {
        return call(method, new Params().putAll(namesAndValues));
    }

    /** POSTs a form body and returns the reply text, also for HTTP error statuses that carry JSON. */
    public static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            if (code == -1)
                throw new NetworkException("Network error");
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null)
                throw new IOException("HTTP " + code);
            if ("gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding")))
                in = new GZIPInputStream(in);
            return StreamUtils.convertStreamToString(in);
        } finally {
            connection.disconnect();
        }
    }

    /** The list of a reply: "response" itself when it is an array, else its "items". */
    static JSONArray items(JSONObject root) {
        JSONArray list = root.optJSONArray("response");
        if (list != null)
            return list;
        JSONObject response = root.optJSONObject("response");
        list = response != null ? response.optJSONArray("items") : null;
        return list != null ? list : new JSONArray();
    }

    /** The "count" of a list reply. */
    static int count(JSONObject root) {
        JSONObject response = root.optJSONObject("response");
        return response != null ? response.optInt("count") : items(root).length();
    }

    /** True when the reply's response is 1 (or true, or an object). */
    static boolean ok(JSONObject root) {
        Object response = root.opt("response");
        if (response instanceof Number)
            return ((Number) response).intValue() == 1;
        return Boolean.TRUE.equals(response) || response instanceof JSONObject;
    }

    private static final Pattern ENTITY = Pattern.compile("&(#\\d+|#x[0-9a-fA-F]+|quot|amp|lt|gt|apos);");
    private static final Pattern MENTION = Pattern.compile("\\[(?:id|club|public|event)\\d+\\|([^\\]]*)\\]");

    /** Text as the API escapes it (long poll, push) made plain: entities decoded, &lt;br&gt; as new lines. */
    public static String b(String text) {
        if (text == null)
            return null;
        Matcher m = ENTITY.matcher(text.replace("<br>", "\n"));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            if (e.equals("quot")) r = "\"";
            else if (e.equals("amp")) r = "&";
            else if (e.equals("lt")) r = "<";
            else if (e.equals("gt")) r = ">";
            else if (e.equals("apos")) r = "'";
            else if (e.startsWith("#x")) r = String.valueOf((char) Integer.parseInt(e.substring(2), 16));
            else r = String.valueOf((char) Integer.parseInt(e.substring(1)));
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** b() with mention markup ([id1|Name]) reduced to its shown text. */
    public static String c(String text) {
        if (text == null)
            return null;
        return MENTION.matcher(b(text)).replaceAll("$1");
    }

    // == part 1: accounts, users, friends, profile, status, communities ==

    // == part 2: news, walls, comments, messages ==

    // == part 3: media, uploads, search ==
}
