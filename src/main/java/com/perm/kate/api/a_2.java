package com.perm.kate.api;

import android.content.Context;
import android.os.Bundle;

import com.perm.utils.NetworkException;
import com.perm.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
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
        JSONObject root = callRaw(method, params);
        JSONObject error = root.optJSONObject("error");
        if (error != null)
            throw aa.a(error);
        return root;
    }

    /** The same request, its reply returned as it came (also an error reply). */
    JSONObject callRaw(String method, Params params) throws IOException, JSONException {
        params.put("access_token", accessToken).put("v", API_VERSION);
        return new JSONObject(post(host(false) + "/method/" + method, params.encode()));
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
            else if (e.startsWith("#x")) r = codePoint(Integer.parseInt(e.substring(2), 16));
            else r = codePoint(Integer.parseInt(e.substring(1)));
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The text of a numeric entity's code point; values past the last code point as a single char. */
    private static String codePoint(int c) {
        return Character.isValidCodePoint(c) ? new String(Character.toChars(c)) : String.valueOf((char) c);
    }

    /** b() with mention markup ([id1|Name]) reduced to its shown text. */
    public static String c(String text) {
        if (text == null)
            return null;
        return MENTION.matcher(b(text)).replaceAll("$1");
    }

    // == part 1: accounts, users, friends, profile, status, communities ==

    /** Profile fields of a user's page. */
    static final String PROFILE_FIELDS = "photo_50,photo_100,photo_200,photo_400_orig,photo_max_orig,online,"
            + "online_mobile,online_app,last_seen,sex,bdate,city,country,home_town,contacts,status,relation,"
            + "relation_partner,interests,movies,tv,books,games,about,activities,quotes,music,counters";
    /** Fields of users in lists (friends, members, requests). */
    static final String LIST_FIELDS = "photo_50,photo_100,photo_200,online,online_mobile,online_app,bdate,status,sex";
    /** Fields of communities. */
    static final String GROUP_FIELDS = "description,members_count,start_date,finish_date,status,site,city,country,"
            + "place,counters,links,contacts,can_post,can_create_topic,can_upload_doc,can_message,is_favorite,wiki_page";

    /** The start-up data (account.getCounters, own profile, friends, dialogs, groups ...), registering the push token. */
    public JSONObject a(boolean online, boolean registerPush, String pushToken, String deviceModel, String systemVersion,
            int sandbox, String subscribe, Integer pollInterval, boolean friends, int groupsCount, int versionCode,
            String pushSettings, String deviceId, String captchaSid, String captchaKey)
            throws IOException, JSONException, aa {
        return a(online, registerPush, pushToken, deviceModel, systemVersion, sandbox, subscribe, pollInterval,
                friends, true, groupsCount, versionCode, pushSettings, deviceId, captchaSid, captchaKey);
    }

    /** As above; lists false leaves out dialogs, groups, events and news lists (the update check). */
    public JSONObject a(boolean online, boolean registerPush, String pushToken, String deviceModel, String systemVersion,
            int sandbox, String subscribe, Integer pollInterval, boolean friends, boolean lists, int groupsCount,
            int versionCode, String pushSettings, String deviceId, String captchaSid, String captchaKey)
            throws IOException, JSONException, aa {
        return call("execute.startup", "online", online, "register_push", registerPush, "token", pushToken,
                "device_model", deviceModel, "system_version", systemVersion, "sandbox", sandbox,
                "subscribe", subscribe, "poll_interval", pollInterval, "friends", friends, "lists", lists,
                "groups_count", groupsCount, "app_version", versionCode, "settings", pushSettings,
                "device_id", deviceId, "fields", LIST_FIELDS, "captcha_sid", captchaSid, "captcha_key", captchaKey)
                .getJSONObject("response");
    }

    /** account.unregisterDevice: stops push messages for this device's token. */
    public boolean g(String pushToken) throws IOException, JSONException, aa {
        return ok(call("account.unregisterDevice", "token", pushToken));
    }

    /** users.get of one user (null: the signed-in user); fields null means the profile fields. */
    public User a(Long userId, String fields) throws IOException, JSONException, aa {
        JSONArray list = items(call("users.get", "user_ids", userId, "fields", fields != null ? fields : PROFILE_FIELDS));
        return list.length() > 0 ? User.a(list.getJSONObject(0)) : null;
    }

    /** users.get of several users. */
    public ArrayList<User> a(Collection<Long> userIds, Collection<String> screenNames, String fields, String nameCase,
            String captchaSid, String captchaKey) throws IOException, JSONException, aa {
        ArrayList<Object> ids = new ArrayList<Object>();
        if (userIds != null)
            ids.addAll(userIds);
        if (screenNames != null)
            ids.addAll(screenNames);
        return User.a(items(call("users.get", "user_ids", ids, "fields", fields != null ? fields : LIST_FIELDS,
                "name_case", nameCase, "captcha_sid", captchaSid, "captcha_key", captchaKey)));
    }

    /** users.search among a community's members. */
    public ArrayList<User> b(String query, long groupId) throws IOException, JSONException, aa {
        return User.a(items(call("users.search", "q", query, "group_id", groupId, "count", 1000, "fields", LIST_FIELDS)));
    }

    /** A user's page in one call: "user", "wall" (count, items, profiles, groups), "photos", "are_friends". */
    public JSONObject e(Long userId, String wallFilter) throws IOException, JSONException, aa {
        return call("execute.getProfile", "user_id", userId, "filter", wallFilter, "fields", PROFILE_FIELDS)
                .getJSONObject("response");
    }

    /** friends.get with profiles. */
    public ArrayList<User> a(long userId, String order, Integer offset, Integer count, Long listId, String fields,
            String nameCase) throws IOException, JSONException, aa {
        return User.a(items(call("friends.get", "user_id", userId, "order", order, "offset", offset, "count", count,
                "list_id", listId, "fields", fields != null ? fields : LIST_FIELDS, "name_case", nameCase)));
    }

    /** friends.getRequests with messages: a the requests (user id and message), b their ids. */
    public r e() throws IOException, JSONException, aa {
        return e(false);
    }

    /** The same, of the requests the user sent (out). */
    public r e(boolean out) throws IOException, JSONException, aa {
        JSONArray list = items(call("friends.getRequests", "extended", 1, "out", out ? 1 : null));
        r requests = new r();
        for (int n = 0; n < list.length(); n++) {
            JSONObject item = list.optJSONObject(n);
            User u = new User();
            u.a = item != null ? item.optLong("user_id") : list.getLong(n);
            u.b = item != null ? item.optString("message", "") : "";
            requests.a.add(u);
            requests.b.add(u.a);
        }
        return requests;
    }

    /** users.getFollowers with profiles. */
    public ArrayList<User> p(long userId) throws IOException, JSONException, aa {
        return User.a(items(call("users.getFollowers", "user_id", userId, "count", 1000, "fields", LIST_FIELDS)));
    }

    /** friends.getSuggestions: people the user may know by mutual friends, with profiles. */
    public ArrayList<User> q() throws IOException, JSONException, aa {
        return User.a(items(call("friends.getSuggestions", "filter", "mutual", "count", 500, "fields", LIST_FIELDS)));
    }

    /** account.getBanned: the profiles of the users in the user's blacklist. */
    public ArrayList<User> s() throws IOException, JSONException, aa {
        return User.a(response(call("account.getBanned", "count", 200, "fields", LIST_FIELDS)).optJSONArray("profiles"));
    }

    /** friends.add: 1 request sent, 2 request accepted, 4 sent again. */
    public long a(long userId, String text, String captchaSid, String captchaKey) throws IOException, JSONException, aa {
        return call("friends.add", "user_id", userId, "text", text, "captcha_sid", captchaSid, "captcha_key", captchaKey)
                .getLong("response");
    }

    /** friends.delete: 1 friend removed, 2 request declined or withdrawn, 3 suggestion removed, 0 nothing. */
    public long e(long userId) throws IOException, JSONException, aa {
        JSONObject r = call("friends.delete", "user_id", userId).getJSONObject("response");
        if (r.optInt("friend_deleted") == 1)
            return 1;
        if (r.optInt("in_request_deleted") == 1 || r.optInt("out_request_deleted") == 1)
            return 2;
        return r.optInt("suggestion_deleted") == 1 ? 3 : 0;
    }

    /** status.set of the signed-in user. */
    public boolean b(String text, String audio) throws IOException, JSONException, aa {
        return ok(call("status.set", "text", text, "audio", audio));
    }

    /** status.set of a community. */
    public boolean a(String text, String audio, long groupId) throws IOException, JSONException, aa {
        return ok(call("status.set", "text", text, "audio", audio, "group_id", groupId));
    }

    /** database.getCities of a country matching a query. */
    public ArrayList<k> a(long countryId, String query) throws IOException, JSONException, aa {
        JSONArray list = items(call("database.getCities", "country_id", countryId, "q", query, "count", 1000));
        ArrayList<k> cities = new ArrayList<k>();
        for (int n = 0; n < list.length(); n++)
            cities.add(k.a(list.getJSONObject(n)));
        return cities;
    }

    /** The profile editor's data in one call: "settings", "countries", "partner", "me". */
    public AsyncRequest m() {
        return new AsyncRequest(this, "execute.getProfileEditor", new Params().put("fields", LIST_FIELDS));
    }

    /** Runs a request built by name (account.saveProfileInfo ...). */
    public AsyncRequest b(al request) {
        return new AsyncRequest(this, request.method, request.params);
    }

    /** groups.get with the communities' details; filter e.g. "moder", "publics", "events". */
    public ArrayList<Group> b(long userId, Integer offset, Integer count, String filter)
            throws IOException, JSONException, aa {
        return Group.a(items(call("groups.get", "user_id", userId, "extended", 1, "offset", offset, "count", count,
                "filter", filter, "fields", GROUP_FIELDS)));
    }

    /** groups.getInvites. */
    public ArrayList<Group> a(int offset, int count) throws IOException, JSONException, aa {
        return Group.a(items(call("groups.getInvites", "offset", offset, "count", count, "extended", 1)));
    }

    /** groups.getById of one community. */
    public Group a(Long groupId, String screenName, String fields) throws IOException, JSONException, aa {
        JSONArray list = items(call("groups.getById", "group_id", groupId != null ? groupId : screenName,
                "fields", fields != null ? fields : GROUP_FIELDS));
        return list.length() > 0 ? Group.a(list.getJSONObject(0)) : null;
    }

    /** A community's page in one call (the whole reply): response "group", "wall", "photos", "fixed_post", "contacts", counts. */
    public JSONObject d(long groupId, String wallFilter) throws IOException, JSONException, aa {
        return call("execute.getGroup", "group_id", groupId, "filter", wallFilter, "fields", GROUP_FIELDS);
    }

    /** groups.join; notSure for events ("maybe"). Returns 1 on success. */
    public int a(long groupId, boolean notSure, String captchaSid, String captchaKey) throws IOException, JSONException, aa {
        return call("groups.join", "group_id", groupId, "not_sure", notSure ? Boolean.TRUE : null,
                "captcha_sid", captchaSid, "captcha_key", captchaKey).getInt("response");
    }

    /** groups.leave. */
    public boolean c(long groupId) throws IOException, JSONException, aa {
        return ok(call("groups.leave", "group_id", groupId));
    }

    /** groups.create; type group, event or public. */
    public Group a(String title, String description, String type, int subtype, String captchaSid, String captchaKey)
            throws IOException, JSONException, aa {
        return Group.a(call("groups.create", "title", title, "description", description, "type", type,
                "subtype", subtype, "captcha_sid", captchaSid, "captcha_key", captchaKey).getJSONObject("response"));
    }

    /** groups.getSettings. */
    public w e(Long groupId) throws IOException, JSONException, aa {
        return w.a(call("groups.getSettings", "group_id", groupId).getJSONObject("response"));
    }

    /** groups.edit with the given settings. */
    public boolean a(Long groupId, Bundle settings, String captchaSid, String captchaKey)
            throws IOException, JSONException, aa {
        Params p = new Params().put("group_id", groupId);
        for (String name : settings.keySet())
            p.put(name, settings.get(name));
        return ok(call("groups.edit", p.put("captcha_sid", captchaSid).put("captcha_key", captchaKey)));
    }

    /** fave.addGroup. */
    public boolean f(long groupId) throws IOException, JSONException, aa {
        return ok(call("fave.addGroup", "group_id", groupId));
    }

    /** fave.removeGroup. */
    public boolean g(long groupId) throws IOException, JSONException, aa {
        return ok(call("fave.removeGroup", "group_id", groupId));
    }

    /** groups.invite of a friend. */
    public boolean l(long groupId, Long userId) throws IOException, JSONException, aa {
        return ok(call("groups.invite", "group_id", groupId, "user_id", userId));
    }

    /** groups.unban. */
    public boolean l(long groupId, long userId) throws IOException, JSONException, aa {
        return ok(call("groups.unban", "group_id", groupId, "owner_id", userId));
    }

    /** A community's people in one call: "members", "requests", "admins", "unsure", "friends", "group". */
    public JSONObject l(long groupId) throws IOException, JSONException, aa {
        return call("execute.getMembers", "group_id", groupId, "fields", LIST_FIELDS).getJSONObject("response");
    }

    /** groups.removeUser (also declines a join request). */
    public boolean n(long groupId, long userId) throws IOException, JSONException, aa {
        return ok(call("groups.removeUser", "group_id", groupId, "user_id", userId));
    }

    /** groups.approveRequest. */
    public boolean o(long groupId, long userId) throws IOException, JSONException, aa {
        return ok(call("groups.approveRequest", "group_id", groupId, "user_id", userId));
    }

    /** groups.editManager: role null dismisses; the contact entry is shown when isContact. */
    public boolean a(long groupId, long userId, String role, boolean isContact, String contactPosition,
            String contactPhone, String contactEmail) throws IOException, JSONException, aa {
        return ok(call("groups.editManager", "group_id", groupId, "user_id", userId, "role", role,
                "is_contact", isContact, "contact_position", contactPosition, "contact_phone", contactPhone,
                "contact_email", contactEmail));
    }

    /** likes.getList of an item with the users' profiles; likes false: who reposted it. */
    public ArrayList<User> a(String type, long ownerId, long itemId, boolean likes) throws IOException, JSONException, aa {
        JSONArray list = items(call("likes.getList", "type", type, "owner_id", ownerId, "item_id", itemId,
                "filter", likes ? "likes" : "copies", "extended", 1, "fields", LIST_FIELDS, "count", 100));
        ArrayList<User> users = new ArrayList<User>();
        for (int n = 0; n < list.length(); n++)
            users.add(User.a(list.getJSONObject(n)));
        return users;
    }

    /** groups.getBanned: each user with the ban's details (at the admin's id). */
    public ArrayList<User> a(long groupId, int count, int offset, String fields, String nameCase)
            throws IOException, JSONException, aa {
        JSONArray list = items(call("groups.getBanned", "group_id", groupId, "count", count, "offset", offset,
                "fields", fields != null ? fields : LIST_FIELDS, "name_case", nameCase));
        ArrayList<User> users = new ArrayList<User>();
        for (int n = 0; n < list.length(); n++) {
            JSONObject item = list.getJSONObject(n);
            JSONObject profile = item.optJSONObject("profile");
            if (profile == null)
                continue;
            profile.put("ban_info", item.optJSONObject("ban_info"));
            users.add(User.a(profile));
        }
        return users;
    }

    /** groups.addLink; returns the new link. */
    public ab a(long groupId, String text, String link) throws IOException, JSONException, aa {
        return ab.a(call("groups.addLink", "group_id", groupId, "link", link, "text", text).getJSONObject("response"));
    }

    /** groups.editLink: its text. */
    public boolean b(long groupId, long linkId, String text) throws IOException, JSONException, aa {
        return ok(call("groups.editLink", "group_id", groupId, "link_id", linkId, "text", text));
    }

    /** groups.deleteLink. */
    public boolean m(long groupId, long linkId) throws IOException, JSONException, aa {
        return ok(call("groups.deleteLink", "group_id", groupId, "link_id", linkId));
    }

    /** groups.reorderLink: after is the link it now follows, 0 for the first place. */
    public boolean d(long groupId, long linkId, long after) throws IOException, JSONException, aa {
        return ok(call("groups.reorderLink", "group_id", groupId, "link_id", linkId, "after", after));
    }

    // == part 2: news, walls, comments, messages ==

    /** The "response" object of a reply. */
    static JSONObject response(JSONObject root) throws JSONException {
        return root.getJSONObject("response");
    }

    /** A value, or null when it is 0 (the callers pass 0 for "not given"). */
    static Long given(Long value) {
        return value == null || value == 0 ? null : value;
    }

    static Integer given(int value) {
        return value == 0 ? null : value;
    }

    /** newsfeed.get: the news of the sources (friends, groups, list<id> ...) by filters; start_time, end_time, start_from. */
    public af a(Long startTime, Long count, Long endTime, String startFrom, int offset, String captchaKey,
            String captchaSid, String sourceIds, String filters) throws IOException, JSONException, aa {
        return af.a(response(call("newsfeed.get", "start_time", given(startTime), "count", given(count),
                "end_time", given(endTime), "start_from", startFrom, "offset", given(offset), "source_ids", sourceIds,
                "filters", filters, "captcha_key", captchaKey, "captcha_sid", captchaSid)), false);
    }

    /** newsfeed.getRecommended. */
    public af a(Long startTime, Long count, Long endTime, String startFrom, int offset, String captchaKey,
            String captchaSid) throws IOException, JSONException, aa {
        return af.a(response(call("newsfeed.getRecommended", "start_time", given(startTime), "count", given(count),
                "end_time", given(endTime), "start_from", startFrom, "offset", given(offset),
                "captcha_key", captchaKey, "captcha_sid", captchaSid)), false);
    }

    /** The news (a) with the newest videos of the same sources (b). */
    public ag b(Long startTime, Long count, Long endTime, String startFrom, int offset, String captchaKey,
            String captchaSid, String sourceIds, String filters) throws IOException, JSONException, aa {
        ag pair = new ag();
        pair.a = a(startTime, count, endTime, startFrom, offset, captchaKey, captchaSid, sourceIds, filters);
        pair.b = a(null, 10L, null, null, 0, null, null, sourceIds, "video");
        return pair;
    }

    /** newsfeed.addBan: hides a user's (or, negative, a community's) news. */
    public boolean h(Long ownerId) throws IOException, JSONException, aa {
        return ok(call("newsfeed.addBan", ownerId > 0 ? "user_ids" : "group_ids", Math.abs(ownerId)));
    }

    /** newsfeed.getBanned: the hidden sources, as profiles and communities when extended. */
    public g a(boolean extended, String fields) throws IOException, JSONException, aa {
        return g.a(response(call("newsfeed.getBanned", "extended", extended, "fields", fields)));
    }

    /** newsfeed.deleteBan: shows a hidden source's news again. */
    public boolean k(long ownerId) throws IOException, JSONException, aa {
        return ok(call("newsfeed.deleteBan", ownerId > 0 ? "user_ids" : "group_ids", Math.abs(ownerId)));
    }

    /** newsfeed.getComments: the items the user commented on, newest first, each with its last comments in K. */
    public af i() throws IOException, JSONException, aa {
        JSONObject response = response(call("newsfeed.getComments", "count", 100, "last_comments_count", 3,
                "fields", "photo_50,photo_100,online"));
        af page = af.a(response, false);
        JSONArray items = response.optJSONArray("items");
        for (int k = 0; k < page.a.size(); k++) {
            JSONObject comments = items.getJSONObject(k).optJSONObject("comments");
            JSONArray list = comments == null ? null : comments.optJSONArray("list");
            page.a.get(k).K = new ArrayList<l>();
            for (int j = 0; list != null && j < list.length(); j++)
                page.a.get(k).K.add(l.a(list.getJSONObject(j)));
        }
        return page;
    }

    /** newsfeed.unsubscribe: stops following the comments of an item (type post, photo, video, topic, note). */
    public boolean i(String type, long ownerId, long itemId) throws IOException, JSONException, aa {
        return ok(call("newsfeed.unsubscribe", "type", type, "owner_id", ownerId, "item_id", itemId));
    }

    /** The bookmarks of every kind: {"people", "posts" (with profiles, groups), "photos", "links", "videos"}. */
    public JSONObject h() throws IOException, JSONException, aa {
        return response(call("execute.getFaves", "fields", "photo_50,photo_100,online"));
    }

    /** Photos of a reply's "items" (bookmarks, a wall's photo strip). */
    public ArrayList<Photo> a(JSONArray items) throws JSONException {
        return Photo.a(items);
    }

    /** The news catalog's categories, in the background: {"response": [category, ...]}. */
    public AsyncRequest n() {
        return new AsyncRequest(this, "execute.getCatalogCategories", new Params());
    }

    /**
     * A news catalog category in the background: {"response": {"feed": news page (when feed),
     * "groups" (when groups), "my_ids", "total_count"}}; filter picks the sources (owner ids), lit
     * the category's own filter. fontSize is not sent.
     */
    public AsyncRequest a(int categoryId, boolean groups, boolean feed, String startFrom, String filter, int fontSize,
            String lit) {
        return new AsyncRequest(this, "execute.getCatalogFeed", new Params().putAll("id", categoryId,
                "groups", groups ? 1 : null, "feed", feed ? 1 : null, "start_from", startFrom, "filter", filter,
                "lit", lit, "count", 30));
    }

    /** Owner ids joined by commas (a catalog filter). */
    public static String a(ArrayList<Long> ids) {
        return Params.join(ids.toArray());
    }

    /** The wall filters by their codes on the screens: 0 all, 1 owner, 2 suggests, 3 postponed. */
    static final String[] WALL_FILTERS = {"all", "owner", "suggests", "postponed"};

    /** wall.get of an owner's wall by filter code (see WALL_FILTERS), with its profiles and communities. */
    public bb a(Long ownerId, int count, int offset, int filter) throws IOException, JSONException, aa {
        JSONObject r = response(call("wall.get", "owner_id", ownerId, "count", count, "offset", offset,
                "filter", filter >= 0 && filter < WALL_FILTERS.length ? WALL_FILTERS[filter] : "all", "extended", true));
        bb page = new bb();
        JSONArray items = r.optJSONArray("items");
        for (int n = 0; items != null && n < items.length(); n++)
            page.a.add(ba.a(items.getJSONObject(n)));
        if (r.optJSONArray("profiles") != null)
            page.b = User.a(r.getJSONArray("profiles"));
        if (r.optJSONArray("groups") != null)
            page.c = Group.a(r.getJSONArray("groups"));
        page.d = r.optInt("count");
        return page;
    }

    /** wall.getById with the profiles and communities it names. */
    public bb b(Long ownerId, Long postId) throws IOException, JSONException, aa {
        JSONObject r = response(call("wall.getById", "posts", ownerId + "_" + postId, "extended", true,
                "copy_history_depth", 1));
        bb page = new bb();
        JSONArray items = r.optJSONArray("items");
        for (int n = 0; items != null && n < items.length(); n++)
            page.a.add(ba.a(items.getJSONObject(n)));
        if (r.optJSONArray("profiles") != null)
            page.b = User.a(r.getJSONArray("profiles"));
        if (r.optJSONArray("groups") != null)
            page.c = Group.a(r.getJSONArray("groups"));
        page.d = page.a.size();
        return page;
    }

    /** wall.getComments, newest first (sort "asc" for oldest first), with the authors' profiles. */
    public m a(Long ownerId, Long postId, int offset, int count, String sort) throws IOException, JSONException, aa {
        return m.a(response(call("wall.getComments", "owner_id", ownerId, "post_id", postId, "offset", offset,
                "count", count, "sort", sort != null ? sort : "desc", "need_likes", true, "extended", true)));
    }

    /** wall.createComment; answers the comment's id. */
    public Long a(Long ownerId, Long postId, String text, Long replyToCommentId, ArrayList<String> attachments,
            boolean fromGroup, String captchaKey, String captchaSid) throws IOException, JSONException, aa {
        return response(call("wall.createComment", "owner_id", ownerId, "post_id", postId, "message", text,
                "reply_to_comment", given(replyToCommentId), "attachments", attachments, "from_group", fromGroup ? 1 : null,
                "captcha_key", captchaKey, "captcha_sid", captchaSid)).getLong("comment_id");
    }

    /** wall.createComment of a sticker. */
    public Long b(Long ownerId, Long postId, int stickerId, boolean fromGroup) throws IOException, JSONException, aa {
        return response(call("wall.createComment", "owner_id", ownerId, "post_id", postId, "sticker_id", stickerId,
                "from_group", fromGroup ? 1 : null)).getLong("comment_id");
    }

    /** wall.editComment. */
    public Boolean a(Long ownerId, Long commentId, String text, ArrayList<String> attachments)
            throws IOException, JSONException, aa {
        return ok(call("wall.editComment", "owner_id", ownerId, "comment_id", commentId, "message", text,
                "attachments", attachments));
    }

    /** wall.deleteComment. */
    public Boolean b(Long ownerId, long commentId) throws IOException, JSONException, aa {
        return ok(call("wall.deleteComment", "owner_id", ownerId, "comment_id", commentId));
    }

    /** wall.pin. */
    public boolean j(Long ownerId, long postId) throws IOException, JSONException, aa {
        return ok(call("wall.pin", "owner_id", ownerId, "post_id", postId));
    }

    /** wall.unpin. */
    public boolean k(long ownerId, long postId) throws IOException, JSONException, aa {
        return ok(call("wall.unpin", "owner_id", ownerId, "post_id", postId));
    }

    /** wall.delete. */
    public Boolean a(Long postId, long ownerId) throws IOException, JSONException, aa {
        return ok(call("wall.delete", "owner_id", ownerId, "post_id", postId));
    }

    /** A like of a post (likes.add), or with repost true a repost to the user's wall with a comment (wall.repost). */
    public Long a(Long ownerId, Long postId, boolean repost, String message, String captchaKey, String captchaSid)
            throws IOException, JSONException, aa {
        return a(ownerId, postId, 0L, repost, message, captchaKey, captchaSid);
    }

    /** As above; a repost goes to the community groupId's wall when it is not 0. Answers the likes count. */
    public Long a(Long ownerId, Long postId, Long groupId, boolean repost, String message, String captchaKey,
            String captchaSid) throws IOException, JSONException, aa {
        if (!repost)
            return a(ownerId, postId, "post", captchaKey, captchaSid);
        return response(call("wall.repost", "object", "wall" + ownerId + "_" + postId, "message", message,
                "group_id", given(groupId), "captcha_key", captchaKey, "captcha_sid", captchaSid)).getLong("likes_count");
    }

    /** likes.delete of a post; answers the likes count. */
    public Long e(Long ownerId, Long postId) throws IOException, JSONException, aa {
        return a(ownerId, "post", postId, null, null);
    }

    /** likes.add of an item of a type (post, comment, photo, video, photo_comment, video_comment, topic_comment). */
    public Long a(Long ownerId, Long itemId, String type, String captchaKey, String captchaSid)
            throws IOException, JSONException, aa {
        return response(call("likes.add", "type", type, "owner_id", ownerId, "item_id", itemId,
                "captcha_key", captchaKey, "captcha_sid", captchaSid)).getLong("likes");
    }

    /** likes.delete of an item of a type. */
    public Long a(Long ownerId, String type, Long itemId, String captchaKey, String captchaSid)
            throws IOException, JSONException, aa {
        return response(call("likes.delete", "type", type, "owner_id", ownerId, "item_id", itemId,
                "captcha_key", captchaKey, "captcha_sid", captchaSid)).getLong("likes");
    }

    /**
     * A report with a reason; type picks the method: 1 photo, 2 photo comment, 3 video, 4 video
     * comment, 5 wall post, 6 wall comment.
     */
    public boolean b(Long ownerId, Long itemId, int type, int reason, String comment)
            throws IOException, JSONException, aa {
        String[] methods = {"photos.report", "photos.reportComment", "video.report", "video.reportComment",
                "wall.reportPost", "wall.reportComment"};
        String[] ids = {"photo_id", "comment_id", "video_id", "comment_id", "post_id", "comment_id"};
        if (type < 1 || type > 6)
            return false;
        return ok(call(methods[type - 1], "owner_id", ownerId, ids[type - 1], itemId, "reason", reason,
                "comment", comment));
    }

    /** notifications.get (start and end time, filters may be null), with the profiles and communities named. */
    public aj a(Long startTime, Long endTime, String filters, int offset, int count)
            throws IOException, JSONException, aa {
        return aj.a(response(call("notifications.get", "start_time", startTime, "end_time", endTime,
                "filters", filters, "offset", given(offset), "count", count)));
    }

    /** notifications.markAsViewed: true when there were unseen notifications. */
    public boolean g() throws IOException, JSONException, aa {
        return ok(call("notifications.markAsViewed"));
    }

    /** polls.getVoters of one answer: the voters' profiles. */
    public ArrayList<User> t(long ownerId, long pollId, long answerId) throws IOException, JSONException, aa {
        JSONArray answers = items(call("polls.getVoters", "owner_id", ownerId, "poll_id", pollId, "answer_ids", answerId,
                "count", 1000, "fields", LIST_FIELDS));
        return User.a(answers.length() > 0 ? answers.getJSONObject(0).getJSONObject("users").optJSONArray("items") : null);
    }

    /** polls.getById. */
    public VkPoll a(long pollId, long ownerId) throws IOException, JSONException, aa {
        return VkPoll.a(response(call("polls.getById", "owner_id", ownerId, "poll_id", pollId)));
    }

    /** polls.addVote: 1 when the vote counted. */
    public int a(long pollId, long answerId, long ownerId, String captchaKey, String captchaSid)
            throws IOException, JSONException, aa {
        return call("polls.addVote", "owner_id", ownerId, "poll_id", pollId, "answer_id", answerId,
                "captcha_key", captchaKey, "captcha_sid", captchaSid).optInt("response");
    }

    /** polls.deleteVote (the user changes the decision): 1 when a vote was taken back. */
    public int a(long pollId, long answerId, long ownerId) throws IOException, JSONException, aa {
        return call("polls.deleteVote", "owner_id", ownerId, "poll_id", pollId, "answer_id", answerId).optInt("response");
    }

    /** polls.create on an owner's wall. */
    public VkPoll a(String question, boolean anonymous, Long ownerId, ArrayList<VkPollAnswer> answers, String captchaSid)
            throws IOException, JSONException, aa {
        JSONArray texts = new JSONArray();
        for (VkPollAnswer answer : answers)
            texts.put(answer.c);
        return VkPoll.a(response(call("polls.create", "question", question, "is_anonymous", anonymous,
                "owner_id", ownerId, "add_answers", texts.toString())));
    }

    /** polls.edit: a new question, added answers, changed answers (id to text), removed answer ids. */
    public boolean a(long ownerId, long pollId, String question, ArrayList<String> added,
            java.util.Map<Long, String> changed, ArrayList<Long> removed) throws IOException, JSONException, aa {
        JSONObject edits = new JSONObject();
        for (java.util.Map.Entry<Long, String> e : changed.entrySet())
            edits.put(String.valueOf(e.getKey()), e.getValue());
        return ok(call("polls.edit", "owner_id", ownerId, "poll_id", pollId, "question", question,
                "add_answers", added.isEmpty() ? null : new JSONArray(added).toString(),
                "edit_answers", edits.length() == 0 ? null : edits.toString(),
                "delete_answers", removed.isEmpty() ? null : new JSONArray(removed).toString()));
    }

    /** Post options of the editor: only_friends, from_group, signed, publish_date. */
    static Params postOptions(Params p, Bundle options) {
        if (options != null) {
            p.put("friends_only", options.getBoolean("only_friends") ? 1 : null);
            p.put("from_group", options.getBoolean("from_group") ? 1 : null);
            p.put("signed", options.getBoolean("signed") ? 1 : null);
            if (options.containsKey("publish_date"))
                p.put("publish_date", options.getLong("publish_date"));
        }
        return p;
    }

    /** wall.edit; answers the post's id. */
    public Long a(Long ownerId, long postId, String text, ArrayList<String> attachments, Bundle options,
            String captchaKey, String captchaSid, String ignored) throws IOException, JSONException, aa {
        Params p = new Params().putAll("owner_id", ownerId, "post_id", postId, "message", text, "attachments",
                attachments, "captcha_key", captchaKey, "captcha_sid", captchaSid);
        call("wall.edit", postOptions(p, options));
        return postId;
    }

    /** wall.post (with postId not 0: publishes that suggested or postponed post); answers the post's id. */
    public Long a(Long ownerId, String text, ArrayList<String> attachments, Bundle options, String captchaKey,
            String captchaSid, Long postId) throws IOException, JSONException, aa {
        Params p = new Params().putAll("owner_id", ownerId, "message", text, "attachments", attachments,
                "post_id", given(postId), "captcha_key", captchaKey, "captcha_sid", captchaSid);
        return response(call("wall.post", postOptions(p, options))).getLong("post_id");
    }

    /** pages.get of a community's page by title (html when needHtml). */
    public bd a(Long groupId, Long pageId, boolean global, boolean sitePreview, String title, boolean needHtml)
            throws IOException, JSONException, aa {
        return bd.a(response(call("pages.get", "owner_id", -Math.abs(groupId), "page_id", pageId, "global", global ? 1 : null,
                "site_preview", sitePreview ? 1 : null, "title", title, "need_html", needHtml)));
    }

    /** board.getTopics, with the last post's text and the profiles of the topics' authors. */
    public ax a(long groupId, int count, int offset) throws IOException, JSONException, aa {
        JSONObject r = response(call("board.getTopics", "group_id", groupId, "count", count, "offset", offset,
                "preview", 2, "preview_length", 90, "extended", 1));
        ax page = new ax();
        page.a = r.optInt("count");
        page.b = r.optInt("can_add_topics") == 1;
        JSONArray items = r.optJSONArray("items");
        for (int n = 0; items != null && n < items.length(); n++)
            page.c.add(x.a(items.getJSONObject(n), groupId));
        if (r.optJSONArray("profiles") != null)
            page.d = User.a(r.getJSONArray("profiles"));
        return page;
    }

    /** board.addTopic; answers the topic's id. */
    public long a(long groupId, String title, String text, boolean fromGroup, String captchaKey, String captchaSid)
            throws IOException, JSONException, aa {
        return call("board.addTopic", "group_id", groupId, "title", title, "text", text,
                "from_group", fromGroup ? 1 : null, "captcha_key", captchaKey, "captcha_sid", captchaSid).getLong("response");
    }

    /** board.deleteTopic. */
    public boolean c(long groupId, long topicId) throws IOException, JSONException, aa {
        return ok(call("board.deleteTopic", "group_id", groupId, "topic_id", topicId));
    }

    /** board.fixTopic. */
    public boolean d(long groupId, long topicId) throws IOException, JSONException, aa {
        return ok(call("board.fixTopic", "group_id", groupId, "topic_id", topicId));
    }

    /** board.unfixTopic. */
    public boolean e(long groupId, long topicId) throws IOException, JSONException, aa {
        return ok(call("board.unfixTopic", "group_id", groupId, "topic_id", topicId));
    }

    /** board.openTopic. */
    public boolean f(long groupId, long topicId) throws IOException, JSONException, aa {
        return ok(call("board.openTopic", "group_id", groupId, "topic_id", topicId));
    }

    /** board.closeTopic. */
    public boolean g(long groupId, long topicId) throws IOException, JSONException, aa {
        return ok(call("board.closeTopic", "group_id", groupId, "topic_id", topicId));
    }

    /** board.getComments, oldest first, with likes and the authors' profiles. */
    public m a(long groupId, long topicId, int needLikes, int extended, int count, int offset)
            throws IOException, JSONException, aa {
        return m.a(response(call("board.getComments", "group_id", groupId, "topic_id", topicId,
                "need_likes", needLikes, "extended", extended, "count", count, "offset", offset)));
    }

    /** board.createComment; answers the comment's id. */
    public long a(long groupId, long topicId, String text, ArrayList<String> attachments, boolean fromGroup,
            String captchaKey, String captchaSid) throws IOException, JSONException, aa {
        return call("board.createComment", "group_id", groupId, "topic_id", topicId, "message", text,
                "attachments", attachments, "from_group", fromGroup ? 1 : null, "captcha_key", captchaKey,
                "captcha_sid", captchaSid).getLong("response");
    }

    /** board.editComment. */
    public boolean a(long groupId, long topicId, long commentId, String text, ArrayList<String> attachments,
            boolean fromGroup, String captchaKey, String captchaSid) throws IOException, JSONException, aa {
        return ok(call("board.editComment", "group_id", groupId, "topic_id", topicId, "comment_id", commentId,
                "message", text, "attachments", attachments, "captcha_key", captchaKey, "captcha_sid", captchaSid));
    }

    /** board.deleteComment. */
    public boolean b(long groupId, long topicId, long commentId) throws IOException, JSONException, aa {
        return ok(call("board.deleteComment", "group_id", groupId, "topic_id", topicId, "comment_id", commentId));
    }

    // -- messages --

    /** Fields of the users named by dialogs. */
    static final String DIALOG_USER_FIELDS = "photo_50,photo_100,online,online_mobile,online_app";

    /** The dialogs with their users and the counters, in the background: {"dialogs", "users", "counters"}. */
    public AsyncRequest b(int count, int offset) {
        return new AsyncRequest(this, "execute.getDialogs",
                new Params().putAll("count", count, "offset", offset, "fields", DIALOG_USER_FIELDS));
    }

    /** The dialogs with their users: {"dialogs": {count, items}, "users": [...]}. */
    public JSONObject a(int count, int offset, String previewLength, String unread) throws IOException, JSONException, aa {
        return response(call("execute.getDialogs", "count", count, "offset", offset, "preview_length", previewLength,
                "unread", unread, "fields", DIALOG_USER_FIELDS));
    }

    /** Parses messages or dialog items; me (when not 0) is the signed-in user. */
    public ArrayList<ac> a(JSONArray items, boolean ignored, long ignoredId, boolean ignored2, long me) throws JSONException {
        return ac.a(items, me);
    }

    /** messages.get: incoming (out: outgoing) messages by filters (1 unread, 2 not from chats, 8 important). */
    public ArrayList<ac> a(long timeOffset, boolean out, int offset, int count, int filters)
            throws IOException, JSONException, aa {
        return ac.a(items(call("messages.get", "out", out ? 1 : null, "offset", offset, "count", count,
                "filters", given(filters), "time_offset", given(timeOffset))), 0);
    }

    /** messages.markAsRead. */
    public boolean a(ArrayList<Long> messageIds, boolean ignored, String peerId) throws IOException, JSONException, aa {
        return ok(call("messages.markAsRead", "message_ids", messageIds, "peer_id", peerId));
    }

    /** messages.deleteDialog of a user's dialog or a chat. */
    public boolean h(Long userId, Long chatId) throws IOException, JSONException, aa {
        return ok(call("messages.deleteDialog", "user_id", userId, "chat_id", chatId));
    }

    /** messages.search. */
    public ArrayList<ac> a(String query, int offset, int count) throws IOException, JSONException, aa {
        return ac.a(items(call("messages.search", "q", query, "offset", offset, "count", count)), 0);
    }

    /** messages.delete of one message. */
    public boolean a(Long messageId) throws IOException, JSONException, aa {
        return response(call("messages.delete", "message_ids", messageId)).optInt(String.valueOf(messageId)) == 1;
    }

    /** messages.getById of one message (null when it is not there). */
    public ac f(Long messageId) throws IOException, JSONException, aa {
        JSONArray list = items(call("messages.getById", "message_ids", messageId));
        return list.length() > 0 ? ac.a(list.getJSONObject(0), false, 0, false, 0) : null;
    }

    /** A user's id as the API's peer; the program names a community 1000000000 + its id, the API -its id. */
    static Long peer(Long userId) {
        return userId != null && userId > 1000000000L && userId < 2000000000L ? 1000000000L - userId : userId;
    }

    /**
     * messages.send to a user or community (or chatId when not 0): text, title, attachments, forwarded message
     * ids, a sticker; answers the message's id.
     */
    public Long a(Long userId, Long chatId, CharSequence text, String title, String type, ArrayList<String> attachments,
            ArrayList<Long> forwardIds, Integer stickerId, String latitude, String longitude, String captchaKey)
            throws IOException, JSONException, aa {
        return call("messages.send", "peer_id", given(chatId) == null ? peer(given(userId)) : null, "chat_id", given(chatId),
                "message", text, "title", title, "type", type, "attachment", attachments, "forward_messages", forwardIds,
                "sticker_id", stickerId, "lat", latitude, "long", longitude, "captcha_key", captchaKey).getLong("response");
    }

    /**
     * messages.getHistory of a user's dialog (or chatId when not 0), 100 messages from offset, newest
     * first: {"messages": the reply's {count, items} as text, "offset": how many came}.
     */
    public JSONObject c(long userId, long chatId, int offset) throws IOException, JSONException, aa {
        JSONObject r = response(call("messages.getHistory", "peer_id", chatId == 0 ? peer(userId) : null,
                "chat_id", given(chatId), "offset", offset, "count", 100));
        return new JSONObject().put("messages", r.toString()).put("offset", r.optJSONArray("items").length());
    }

    /** The address to upload a photo for a message to (photos.getMessagesUploadServer). */
    public String d() throws IOException, JSONException, aa {
        return response(call("photos.getMessagesUploadServer")).getString("upload_url");
    }

    /** Saves a photo uploaded for a message (photos.saveMessagesPhoto). */
    public ArrayList<Photo> a(String server, String photo, String hash) throws IOException, JSONException, aa {
        return Photo.a(items(call("photos.saveMessagesPhoto", "server", server, "photo", photo, "hash", hash)));
    }

    /** messages.getChat with its members' profiles (fields). */
    public i b(long chatId, String fields) throws IOException, JSONException, aa {
        return i.a(response(call("messages.getChat", "chat_id", chatId, "fields", fields != null ? fields.replace(" ", "") : null)));
    }

    /** A chat message's chat and sender: {"chat": messages.getChat, "user_id": the sender}. */
    public JSONObject m(long chatId, Long messageId) throws IOException, JSONException, aa {
        JSONObject chat = response(call("messages.getChat", "chat_id", chatId, "fields", DIALOG_USER_FIELDS));
        JSONArray list = items(call("messages.getById", "message_ids", messageId));
        JSONObject result = new JSONObject().put("chat", chat);
        if (list.length() > 0)
            result.put("user_id", list.getJSONObject(0).optLong("user_id", list.getJSONObject(0).optLong("from_id")));
        return result;
    }

    /** messages.createChat; answers the chat's id. */
    public Long a(ArrayList<Long> userIds, String title) throws IOException, JSONException, aa {
        return call("messages.createChat", "user_ids", userIds, "title", title).getLong("response");
    }

    /** messages.getLongPollServer: {key, server, ts}. */
    public Object[] j() throws IOException, JSONException, aa {
        JSONObject r = response(call("messages.getLongPollServer", "use_ssl", 1, "need_pts", 0));
        return new Object[]{r.getString("key"), r.getString("server"), r.getString("ts")};
    }

    /**
     * A GET of an address the server handed out (the long poll's), waiting up to a minute for the
     * reply; answers its text. An https address of the stand-in's host goes to the host setting's
     * scheme.
     */
    public String a(String url) throws IOException {
        String host = host(false);
        String authority = host.substring(host.indexOf("://") + 3);
        if (url.startsWith("https://" + authority))
            url = host + url.substring(("https://" + authority).length());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code == -1)
                throw new NetworkException("Network error");
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null)
                throw new IOException("HTTP " + code);
            return StreamUtils.convertStreamToString(in);
        } finally {
            connection.disconnect();
        }
    }

    // == part 3: media, uploads, search ==

    /** photos.get album ids for the system albums (profile, wall, saved); others as they are. */
    static Object albumName(long albumId) {
        if (albumId == -6)
            return "profile";
        if (albumId == -7)
            return "wall";
        if (albumId == -15)
            return "saved";
        return albumId;
    }

    /** A photo page ({"count", "items"}) as am. */
    static am photoPage(JSONObject root) throws JSONException {
        am page = new am();
        page.a = Photo.a(items(root));
        page.b = count(root);
        return page;
    }

    /** The group id the upload methods take for an owner: -ownerId for a community, else none. */
    static Long groupOf(Long ownerId) {
        return ownerId != null && ownerId < 0 ? -ownerId : null;
    }

    /** A community given by its id or its owner id (negative); 0 or null: none. */
    static Long groupId(Long id) {
        return id == null || id == 0 ? null : Math.abs(id);
    }

    /** Photos with a user (photos.getUserPhotos); x of each is the user's tag on it. */
    public am a(long userId, int offset, int count, boolean reverse) throws IOException, JSONException, aa {
        return photoPage(call("photos.getUserPhotos", "user_id", userId, "offset", offset, "count", count,
                "sort", reverse ? 1 : 0, "extended", 1));
    }

    /** All photos of an owner (photos.getAll). */
    public am a(long ownerId, int offset, int count, boolean extended, boolean photoSizes)
            throws IOException, JSONException, aa {
        return photoPage(call("photos.getAll", "owner_id", ownerId, "offset", offset, "count", count,
                "extended", extended, "photo_sizes", photoSizes));
    }

    /** The signed-in user's wall photos, newest first (photos.get), which the drawer background picker offers. */
    public am k() throws IOException, JSONException, aa {
        return photoPage(call("photos.get", "album_id", "wall", "rev", 1, "extended", 1, "photo_sizes", 1, "count", 100));
    }

    /** The photos of an album (photos.get). */
    public am a(long ownerId, long albumId, int offset, int count, boolean reverse) throws IOException, JSONException, aa {
        return photoPage(call("photos.get", "owner_id", ownerId, "album_id", albumName(albumId), "rev", reverse,
                "extended", 1, "photo_sizes", 1, "offset", offset, "count", count));
    }

    /** An owner's photo albums, or one of them (photos.getAlbums), system albums and covers included. */
    public ArrayList<Album> a(Long ownerId, Long albumId) throws IOException, JSONException, aa {
        return Album.a(items(call("photos.getAlbums", "owner_id", ownerId, "album_ids", albumId, "need_system", 1,
                "need_covers", 1, "photo_sizes", 1)));
    }

    /** One photo album of an owner (photos.getAlbums), with the system albums when needSystem. */
    public ArrayList<Album> a(long ownerId, long albumId, boolean needSystem) throws IOException, JSONException, aa {
        return Album.a(items(call("photos.getAlbums", "owner_id", ownerId, "album_ids", albumId, "need_system", needSystem,
                "need_covers", 1, "photo_sizes", 1)));
    }

    /** Creates a photo album of the user or (negative owner) a community (photos.createAlbum); privacy as Album.i/j. */
    public Album a(long ownerId, String title, int privacy, int commentPrivacy, String description)
            throws IOException, JSONException, aa {
        return Album.a(call("photos.createAlbum", "title", title, "group_id", groupOf(ownerId), "description", description,
                "privacy_view", Album.privacy(privacy), "privacy_comment", Album.privacy(commentPrivacy))
                .getJSONObject("response"));
    }

    /** photos.editAlbum. */
    public boolean a(long albumId, long ownerId, String title, int privacy, int commentPrivacy, String description)
            throws IOException, JSONException, aa {
        return ok(call("photos.editAlbum", "album_id", albumId, "owner_id", ownerId, "title", title,
                "description", description, "privacy_view", Album.privacy(privacy),
                "privacy_comment", Album.privacy(commentPrivacy)));
    }

    /** photos.deleteAlbum. */
    public boolean j(long albumId, long ownerId) throws IOException, JSONException, aa {
        return ok(call("photos.deleteAlbum", "album_id", albumId, "group_id", groupOf(ownerId)));
    }

    /** The address to upload photos of an album to (photos.getUploadServer). */
    public String a(long albumId, Long groupId) throws IOException, JSONException, aa {
        return call("photos.getUploadServer", "album_id", albumId, "group_id", groupId(groupId))
                .getJSONObject("response").getString("upload_url");
    }

    /** Saves photos uploaded to an album (photos.save). */
    public ArrayList<Photo> a(String server, String photosList, Long albumId, Long groupId, String hash, String caption)
            throws IOException, JSONException, aa {
        return Photo.a(items(call("photos.save", "server", server, "photos_list", photosList, "album_id", albumId,
                "group_id", groupId(groupId), "hash", hash, "caption", caption)));
    }

    /** The address to upload a photo for a wall post or comment of an owner to (photos.getWallUploadServer). */
    public String d(Long ownerId) throws IOException, JSONException, aa {
        return call("photos.getWallUploadServer", "group_id", groupOf(ownerId))
                .getJSONObject("response").getString("upload_url");
    }

    /** Saves a photo uploaded for a wall post or comment (photos.saveWallPhoto). */
    public ArrayList<Photo> a(String server, String photo, String hash, Long ownerId) throws IOException, JSONException, aa {
        return Photo.a(items(call("photos.saveWallPhoto", "server", server, "photo", photo, "hash", hash,
                "group_id", groupOf(ownerId), "user_id", ownerId != null && ownerId > 0 ? ownerId : null)));
    }

    /** The address to upload a user's or community's main photo to (photos.getOwnerPhotoUploadServer). */
    public String b(long ownerId) throws IOException, JSONException, aa {
        return call("photos.getOwnerPhotoUploadServer", "owner_id", ownerId)
                .getJSONObject("response").getString("upload_url");
    }

    /** Makes an uploaded photo the main one (photos.saveOwnerPhoto): its url, big and small copies. */
    public String[] b(String server, String photo, String hash) throws IOException, JSONException, aa {
        JSONObject r = call("photos.saveOwnerPhoto", "server", server, "photo", photo, "hash", hash)
                .getJSONObject("response");
        return new String[]{r.optString("photo_src"), r.optString("photo_src_big"), r.optString("photo_src_small")};
    }

    /** Photos by "owner_id[_access_key]" list (photos.getById) with likes, comments and tags. */
    public ArrayList<Photo> f(String photos) throws IOException, JSONException, aa {
        return Photo.a(items(call("photos.getById", "photos", photos, "extended", 1, "photo_sizes", 1)));
    }

    /** A page of an album's photos, e.g. -6 the profile photos (photos.get). */
    public am a(Long ownerId, Long albumId, Integer offset, Integer count) throws IOException, JSONException, aa {
        return photoPage(call("photos.get", "owner_id", ownerId, "album_id", albumId != null ? albumName(albumId) : null,
                "extended", 1, "photo_sizes", 1, "offset", offset, "count", count));
    }

    /** An owner's photos, newest first (photos.getAll). */
    public ArrayList<Photo> b(Long ownerId, Integer offset, Integer count, boolean extended)
            throws IOException, JSONException, aa {
        return Photo.a(items(call("photos.getAll", "owner_id", ownerId, "offset", offset, "count", count,
                "extended", extended, "photo_sizes", 1)));
    }

    /** Likes a photo or video with its access key (likes.add); the likes count. */
    public Long a(Long ownerId, Long itemId, String accessKey, String type, String captchaKey, String captchaSid)
            throws IOException, JSONException, aa {
        return call("likes.add", "type", type, "owner_id", ownerId, "item_id", itemId, "access_key", accessKey,
                "captcha_key", captchaKey, "captcha_sid", captchaSid).getJSONObject("response").getLong("likes");
    }

    /** Takes back a like of a photo or video (likes.delete); the likes count. */
    public Long a(Long ownerId, Long itemId, String type) throws IOException, JSONException, aa {
        return call("likes.delete", "type", type, "owner_id", ownerId, "item_id", itemId)
                .getJSONObject("response").getLong("likes");
    }

    /** Copies a photo to the user's saved photos (photos.copy); the copy's id. */
    public long a(long ownerId, long photoId, String accessKey) throws IOException, JSONException, aa {
        return call("photos.copy", "owner_id", ownerId, "photo_id", photoId, "access_key", accessKey).getLong("response");
    }

    /** Changes a photo's caption (photos.edit). */
    public boolean a(Long ownerId, long photoId, String caption) throws IOException, JSONException, aa {
        return ok(call("photos.edit", "owner_id", ownerId, "photo_id", photoId, "caption", caption));
    }

    /** photos.delete. */
    public boolean i(Long ownerId, Long photoId) throws IOException, JSONException, aa {
        return ok(call("photos.delete", "owner_id", ownerId, "photo_id", photoId));
    }

    /** Makes a photo its album's cover (photos.makeCover). */
    public boolean c(long ownerId, long photoId, long albumId) throws IOException, JSONException, aa {
        return ok(call("photos.makeCover", "owner_id", ownerId, "photo_id", photoId, "album_id", albumId));
    }

    /** Moves a photo to another album (photos.move). */
    public boolean c(Long ownerId, Long photoId, Long albumId) throws IOException, JSONException, aa {
        return ok(call("photos.move", "owner_id", ownerId, "photo_id", photoId, "target_album_id", albumId));
    }

    /** The ids of the users tagged in a photo (photos.getTags). */
    public ArrayList<Long> u(long ownerId, long photoId) throws IOException, JSONException, aa {
        JSONArray tags = items(call("photos.getTags", "owner_id", ownerId, "photo_id", photoId));
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int n = 0; n < tags.length(); n++)
            ids.add(tags.getJSONObject(n).getLong("user_id"));
        return ids;
    }

    /** Confirms a tag on a photo (photos.confirmTag). */
    public int d(Long ownerId, Long photoId, Long tagId) throws IOException, JSONException, aa {
        return call("photos.confirmTag", "owner_id", ownerId, "photo_id", photoId, "tag_id", tagId).optInt("response");
    }

    /** Removes a tag from a photo (photos.removeTag). */
    public int e(Long ownerId, Long photoId, Long tagId) throws IOException, JSONException, aa {
        return call("photos.removeTag", "owner_id", ownerId, "photo_id", photoId, "tag_id", tagId).optInt("response");
    }

    /** A page of a photo's comments with their authors (photos.getComments). */
    public m a(Long photoId, Long ownerId, int offset, int count) throws IOException, JSONException, aa {
        return m.a(call("photos.getComments", "photo_id", photoId, "owner_id", ownerId, "offset", offset,
                "count", count, "extended", 1, "need_likes", 1, "sort", "asc").getJSONObject("response"));
    }

    /** Comments a photo (photos.createComment); the comment's id. */
    public long a(Long photoId, Long ownerId, String message, ArrayList<String> attachments, Long replyTo,
            String captchaKey, String captchaSid) throws IOException, JSONException, aa {
        return call("photos.createComment", "photo_id", photoId, "owner_id", ownerId, "message", message,
                "attachments", attachments, "reply_to_comment", replyTo, "captcha_key", captchaKey,
                "captcha_sid", captchaSid).getLong("response");
    }

    /** Comments a photo with a sticker (photos.createComment). */
    public long a(Long photoId, Long ownerId, int stickerId) throws IOException, JSONException, aa {
        return call("photos.createComment", "photo_id", photoId, "owner_id", ownerId, "sticker_id", stickerId)
                .getLong("response");
    }

    /** Edits a photo comment (photos.editComment). */
    public boolean a(Long ownerId, Long commentId, String message, ArrayList<String> attachments, String captchaKey,
            String captchaSid) throws IOException, JSONException, aa {
        return ok(call("photos.editComment", "owner_id", ownerId, "comment_id", commentId, "message", message,
                "attachments", attachments, "captcha_key", captchaKey, "captcha_sid", captchaSid));
    }

    /** Deletes a comment of a photo (photos.deleteComment). */
    public Boolean a(long photoId, Long ownerId, long commentId) throws IOException, JSONException, aa {
        return ok(call("photos.deleteComment", "owner_id", ownerId, "comment_id", commentId));
    }

    /** Videos by "owner_id_id[_key]" list, or of an owner's album (video.get). */
    public ArrayList<Video> a(String videos, Long ownerId, Long albumId, String width, Long count, Long offset,
            String accessKey) throws IOException, JSONException, aa {
        return Video.b(items(call("video.get", "videos", videos, "owner_id", ownerId, "album_id", albumId, "width", width,
                "count", count, "offset", offset, "access_key", accessKey, "extended", 1)), false);
    }

    /** video.get as a page: a the count, b the videos. */
    public ay b(String videos, Long ownerId, Long albumId, String width, Long count, Long offset, String accessKey)
            throws IOException, JSONException, aa {
        JSONObject root = call("video.get", "videos", videos, "owner_id", ownerId, "album_id", albumId, "width", width,
                "count", count, "offset", offset, "access_key", accessKey, "extended", 1);
        ay page = new ay();
        page.a = count(root);
        page.b = Video.b(items(root), false);
        return page;
    }

    /**
     * An owner's video page in one go: b a page of videos (video.get), with the first page also
     * c the albums (video.getAlbums), d the uploaded videos and e the videos with the user
     * (video.getUserVideos, for users).
     */
    public ay a(String videos, Long ownerId, Long offset, String accessKey) throws IOException, JSONException, aa {
        ay page = b(videos, ownerId, null, "320", 200L, offset, accessKey);
        if (offset == null || offset == 0) {
            page.c = Video.b(items(call("video.getAlbums", "owner_id", ownerId, "count", 100, "extended", 1)), true);
            page.d = b(null, ownerId, -1L, "320", 200L, 0L, null).b;
            if (ownerId != null && ownerId > 0)
                page.e = c(ownerId).b;
        }
        return page;
    }

    /** Videos with a user (video.getUserVideos): a the count, b the videos. */
    public ay c(Long userId) throws IOException, JSONException, aa {
        JSONObject root = call("video.getUserVideos", "user_id", userId, "count", 100, "extended", 1);
        ay page = new ay();
        page.a = count(root);
        page.b = Video.b(items(root), false);
        return page;
    }

    /** Adds a video to the user's videos (video.add); the new video's id. */
    public Long g(Long videoId, Long ownerId) throws IOException, JSONException, aa {
        return call("video.add", "video_id", videoId, "owner_id", ownerId).getLong("response");
    }

    /** video.delete. */
    public boolean f(Long videoId, Long ownerId) throws IOException, JSONException, aa {
        return ok(call("video.delete", "video_id", videoId, "owner_id", ownerId));
    }

    /** Takes a video out of an album (video.removeFromAlbum), or deletes it when no album is given (video.delete). */
    public boolean a(Long videoId, Long ownerId, Long albumId, Long targetId) throws IOException, JSONException, aa {
        if (albumId != null && albumId > 0)
            return ok(call("video.removeFromAlbum", "album_id", albumId, "owner_id", ownerId, "video_id", videoId,
                    "target_id", targetId));
        return ok(call("video.delete", "video_id", videoId, "owner_id", ownerId, "target_id", targetId));
    }

    /** video.edit; privacy as Album.i/j. */
    public boolean a(long videoId, Long ownerId, String name, int privacyView, int privacyComment, String description,
            boolean repeat) throws IOException, JSONException, aa {
        return ok(call("video.edit", "video_id", videoId, "owner_id", ownerId, "name", name, "desc", description,
                "privacy_view", Album.privacy(privacyView), "privacy_comment", Album.privacy(privacyComment),
                "repeat", repeat));
    }

    /** Creates a video (video.save): the address to upload its file to (for a link, the link is fetched). */
    public String a(String name, String description, Long groupId, boolean isPrivate, boolean wallpost, boolean repeat,
            String link) throws IOException, JSONException, aa {
        return call("video.save", "name", name, "description", description,
                "group_id", groupId != null ? Math.abs(groupId) : null, "is_private", isPrivate, "wallpost", wallpost,
                "repeat", repeat, "link", link).getJSONObject("response").getString("upload_url");
    }

    /** A page of a video's comments with their authors (video.getComments). */
    public m a(long videoId, long ownerId, int offset, int count) throws IOException, JSONException, aa {
        return m.a(call("video.getComments", "video_id", videoId, "owner_id", ownerId, "offset", offset,
                "count", count, "extended", 1, "need_likes", 1, "sort", "asc").getJSONObject("response"));
    }

    /** Comments a video (video.createComment); the comment's id. */
    public long a(long videoId, long ownerId, ArrayList<String> attachments, String message, Long replyTo,
            boolean fromGroup, String captchaKey, String captchaSid) throws IOException, JSONException, aa {
        return call("video.createComment", "video_id", videoId, "owner_id", ownerId, "message", message,
                "attachments", attachments, "reply_to_comment", replyTo, "from_group", fromGroup,
                "captcha_key", captchaKey, "captcha_sid", captchaSid).getLong("response");
    }

    /** Comments a video with a sticker (video.createComment). */
    public long a(long videoId, long ownerId, int stickerId, boolean fromGroup) throws IOException, JSONException, aa {
        return call("video.createComment", "video_id", videoId, "owner_id", ownerId, "sticker_id", stickerId,
                "from_group", fromGroup).getLong("response");
    }

    /** Edits a video comment (video.editComment). */
    public boolean b(long ownerId, long commentId, String message, ArrayList<String> attachments, String captchaKey,
            String captchaSid) throws IOException, JSONException, aa {
        return ok(call("video.editComment", "owner_id", ownerId, "comment_id", commentId, "message", message,
                "attachments", attachments, "captcha_key", captchaKey, "captcha_sid", captchaSid));
    }

    /** Deletes a video comment (video.deleteComment). */
    public Boolean c(Long ownerId, long commentId) throws IOException, JSONException, aa {
        return ok(call("video.deleteComment", "owner_id", ownerId, "comment_id", commentId));
    }

    /** video.search. */
    public ArrayList<Video> a(String query, int sort, boolean hd, boolean adult, String filters, long count, long offset)
            throws IOException, JSONException, aa {
        return Video.b(items(call("video.search", "q", query, "sort", sort, "hd", hd, "adult", adult, "filters", filters,
                "count", count, "offset", offset, "extended", 1)), false);
    }

    /** An owner's tracks (audio.get). */
    public ArrayList<Audio> a(Long ownerId, Long albumId, boolean needUser, int count, int offset, String audioIds)
            throws IOException, JSONException, aa {
        return Audio.a(items(call("audio.get", "owner_id", ownerId, "album_id", albumId, "need_user", needUser,
                "count", count, "offset", offset, "audio_ids", audioIds)));
    }

    /** audio.delete. */
    public boolean c(Long audioId, Long ownerId) throws IOException, JSONException, aa {
        return ok(call("audio.delete", "audio_id", audioId, "owner_id", ownerId));
    }

    /** An owner's playlists (audio.getAlbums). */
    public ArrayList<AudioAlbum> a(Long ownerId, Integer offset, Integer count) throws IOException, JSONException, aa {
        return AudioAlbum.a(items(call("audio.getAlbums", "owner_id", ownerId, "offset", offset, "count", count)));
    }

    /** Moves a track to a playlist (audio.moveToAlbum); the reply as text ("1" when done). */
    public String b(Long audioId, Long groupId, Long albumId) throws IOException, JSONException, aa {
        return String.valueOf(call("audio.moveToAlbum", "audio_ids", audioId, "group_id", groupId, "album_id", albumId)
                .get("response"));
    }

    /** Creates a playlist (audio.addAlbum); its id. */
    public long a(String title, Long groupId) throws IOException, JSONException, aa {
        return call("audio.addAlbum", "title", title, "group_id", groupId).getJSONObject("response").getLong("album_id");
    }

    /** audio.deleteAlbum. */
    public boolean d(Long albumId, Long groupId) throws IOException, JSONException, aa {
        return ok(call("audio.deleteAlbum", "album_id", albumId, "group_id", groupId));
    }

    /** Popular tracks, of a genre if given (audio.getPopular). */
    public ArrayList<Audio> a(boolean onlyEnglish, Integer genreId) throws IOException, JSONException, aa {
        return Audio.a(items(call("audio.getPopular", "only_eng", onlyEnglish, "genre_id", genreId, "count", 300)));
    }

    /** Tracks like "owner_id" track, or recommended to a user (audio.getRecommendations). */
    public ArrayList<Audio> c(String targetAudio, Long userId) throws IOException, JSONException, aa {
        return a(targetAudio, userId, false);
    }

    public ArrayList<Audio> a(String targetAudio, Long userId, boolean shuffle) throws IOException, JSONException, aa {
        return Audio.a(items(call("audio.getRecommendations", "target_audio", targetAudio, "user_id", userId,
                "shuffle", shuffle, "count", 300)));
    }

    /** Adds a track to the user's (or a community's) tracks (audio.add); the new track's id. */
    public Long a(Long audioId, Long ownerId, Long groupId) throws IOException, JSONException, aa {
        return call("audio.add", "audio_id", audioId, "owner_id", ownerId, "group_id", groupId).getLong("response");
    }

    public Long a(long audioId, long ownerId, Long groupId) throws IOException, JSONException, aa {
        return a(Long.valueOf(audioId), Long.valueOf(ownerId), groupId);
    }

    /** A track's lyrics (audio.getLyrics). */
    public String b(Long lyricsId) throws IOException, JSONException, aa {
        return call("audio.getLyrics", "lyrics_id", lyricsId).getJSONObject("response").optString("text");
    }

    /** audio.edit (it answers the lyrics id); a track that is not searchable is sent with no_search. */
    public boolean a(long audioId, Long ownerId, String title, String artist, String text, int genreId,
            boolean searchable) throws IOException, JSONException, aa {
        return call("audio.edit", "audio_id", audioId, "owner_id", ownerId, "title", title, "artist", artist,
                "text", text, "genre_id", genreId, "no_search", !searchable).optLong("response") > 0;
    }

    /** audio.search. */
    public ArrayList<Audio> a(String query, String sort, boolean lyrics, boolean performerOnly, Long count, Long offset)
            throws IOException, JSONException, aa {
        return Audio.a(items(call("audio.search", "q", query, "sort", sort, "lyrics", lyrics,
                "performer_only", performerOnly, "count", count, "offset", offset)));
    }

    /** Shows a track in the status of the user and the given communities (audio.setBroadcast); the ids set. */
    public ArrayList<Long> a(String audio, ArrayList<Long> targetIds) throws IOException, JSONException, aa {
        JSONArray ids = call("audio.setBroadcast", "audio", audio, "target_ids", targetIds).optJSONArray("response");
        ArrayList<Long> result = new ArrayList<Long>();
        for (int n = 0; ids != null && n < ids.length(); n++)
            result.add(ids.getLong(n));
        return result;
    }

    /** An owner's tracks and playlists: {"audios": audio.get, "playlists": audio.getAlbums}. */
    public JSONObject d(long ownerId) throws IOException, JSONException, aa {
        return new JSONObject()
                .put("audios", call("audio.get", "owner_id", ownerId, "count", 6000).getJSONObject("response"))
                .put("playlists", call("audio.getAlbums", "owner_id", ownerId, "count", 100).getJSONObject("response"));
    }

    /** The address to upload a track to (audio.getUploadServer). */
    public String c() throws IOException, JSONException, aa {
        return call("audio.getUploadServer").getJSONObject("response").getString("upload_url");
    }

    /** Saves an uploaded track (audio.save). */
    public Audio a(String server, String audio, String hash, String artist, String title)
            throws IOException, JSONException, aa {
        return Audio.a(call("audio.save", "server", server, "audio", audio, "hash", hash, "artist", artist,
                "title", title).getJSONObject("response"));
    }

    /** A user's communities with a role filter ("moder", "admin" ...) (groups.get). */
    public ArrayList<Group> b(Long userId, Integer count, String fields, String filter) throws IOException, JSONException, aa {
        return Group.a(items(call("groups.get", "user_id", userId, "count", count, "fields", fields, "filter", filter,
                "extended", 1)));
    }

    /** Adds a document to the user's documents (docs.add); the new document's id. */
    public long b(Long ownerId, Long docId, String accessKey) throws IOException, JSONException, aa {
        return call("docs.add", "owner_id", ownerId, "doc_id", docId, "access_key", accessKey).getLong("response");
    }

    /** Documents by "owner_id_id" list (docs.getById). */
    public ArrayList<Document> h(String docs) throws IOException, JSONException, aa {
        return Document.a(items(call("docs.getById", "docs", docs)));
    }

    /** The documents of a user or (negative owner) a community, newest first (docs.get). */
    public ArrayList<Document> i(long ownerId) throws IOException, JSONException, aa {
        return Document.a(items(call("docs.get", "owner_id", ownerId)));
    }

    /** The address to upload a document of the user or (negative owner) a community to (docs.getUploadServer). */
    public String j(long ownerId) throws IOException, JSONException, aa {
        return call("docs.getUploadServer", "group_id", groupOf(ownerId)).getJSONObject("response").getString("upload_url");
    }

    /** Saves an uploaded document (docs.save) under a title; the new document. */
    public Document i(String file, String title) throws IOException, JSONException, aa {
        JSONObject r = call("docs.save", "file", file, "title", title).getJSONObject("response");
        JSONObject doc = r.optJSONObject("doc");
        return Document.a(doc != null ? doc : r);
    }

    /** users.search with the given parameters (q, sex, age_from, city ...). */
    public ArrayList<User> a(java.util.HashMap<String, String> params) throws IOException, JSONException, aa {
        Params p = new Params();
        for (java.util.Map.Entry<String, String> e : params.entrySet())
            p.put(e.getKey(), e.getValue());
        if (p.get("fields") == null)
            p.put("fields", "photo_50,photo_100,photo_200,online,online_mobile,city,country,status");
        return User.a(items(call("users.search", p)));
    }

    /** groups.search. */
    public ArrayList<Group> a(String query, long count, long offset) throws IOException, JSONException, aa {
        return Group.a(items(call("groups.search", "q", query, "count", count, "offset", offset)));
    }

    /** Posts of a wall that hold a text (wall.search), with their authors. */
    public af c(long ownerId, String query, Integer count, Integer offset) throws IOException, JSONException, aa {
        return af.a(call("wall.search", "owner_id", ownerId, "query", query, "count", count, "offset", offset,
                "extended", 1).getJSONObject("response"), false);
    }

    /** Posts of the whole network that hold a text (newsfeed.search), with their authors. */
    public af d(String query, Integer count, String startFrom) throws IOException, JSONException, aa {
        return af.a(call("newsfeed.search", "q", query, "count", count, "start_from", startFrom, "extended", 1)
                .getJSONObject("response"), false);
    }

    /** All countries (database.getCountries). */
    public ArrayList<q> a() throws IOException, JSONException, aa {
        JSONArray list = items(call("database.getCountries", "need_all", 1, "count", 1000));
        ArrayList<q> countries = new ArrayList<q>();
        for (int n = 0; n < list.length(); n++)
            countries.add(q.a(list.getJSONObject(n)));
        return countries;
    }
}
