/*
 * Stand-in for the social network's API server (not the real service): accounts, users, friends,
 * profile editing, status, places and the start-up call (part 1). Users are rows of "users"
 * (with the sign-in columns login, password, code_2fa, need_validation); a friendship is one row
 * of "friends" {user_id, friend_id}; a pending request one of "friend_requests" {from_id, to_id,
 * message, date}; a user in another's blacklist one of "account_bans" {user_id, owner_id}.
 */
package standin.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds API method names to handlers in register; each handler reads its parameters from a
 * Request, reads or changes JSON rows in the request's Store, and returns a JSON value, a number
 * or a page built by Store.page. Friendship is worked out by scanning the friends rows in both
 * directions (friendIds), and mutual counts, suggestions and friend status build on that, while
 * pending requests are looked up with request(from, to). User rows go out through user(row), which
 * drops the PRIVATE columns and fills in camera pictures when photo_50 is missing, or through the
 * four-argument user, which also adds computed counters and the relation partner when the fields
 * ask for them. The execute handlers collect several answers into one object through
 * ApiServer.Executed.call, and some of them also call setOnline, registerDevice, counters or
 * profileInfo directly.
 */
public class UsersMethods {
    /** The app's own community (the start-up call tells whether the user is a member). */
    static final long APP_GROUP = 58664023L;
    /** Columns of a user row that only the sign-in uses. */
    static final String[] PRIVATE = {"login", "password", "code_2fa", "need_validation", "relation_partner_id"};

    static void register(ApiServer s) {
        s.register("users.get", UsersMethods::usersGet);
        s.register("users.search", UsersMethods::usersSearch);
        s.register("friends.get", UsersMethods::friendsGet);
        s.register("friends.getOnline", UsersMethods::friendsOnline);
        s.register("friends.getRequests", UsersMethods::friendsRequests);
        s.register("friends.getSuggestions", UsersMethods::suggestions);
        s.register("users.getFollowers", UsersMethods::followers);
        s.register("account.getBanned", UsersMethods::banned);
        s.registerGuarded("friends.add", UsersMethods::friendsAdd);
        s.register("friends.delete", UsersMethods::friendsDelete);
        s.register("friends.areFriends", UsersMethods::areFriends);
        s.register("status.get", UsersMethods::statusGet);
        s.register("status.set", UsersMethods::statusSet);
        s.register("account.getCounters", UsersMethods::counters);
        s.register("account.setOnline", UsersMethods::setOnline);
        s.register("account.registerDevice", UsersMethods::registerDevice);
        s.register("account.unregisterDevice", UsersMethods::unregisterDevice);
        s.register("account.getProfileInfo", UsersMethods::profileInfo);
        s.register("account.saveProfileInfo", UsersMethods::saveProfileInfo);
        s.register("database.getCountries", r -> Store.page(r.store.table("countries"), r.offset(), r.count(1000)));
        s.register("database.getCities", UsersMethods::cities);
        s.register("utils.resolveScreenName", UsersMethods::resolveScreenName);
        s.register("execute.startup", UsersMethods::startup);
        s.register("execute.getProfile", UsersMethods::profile);
        s.register("execute.getProfileEditor", UsersMethods::profileEditor);
    }

    /** A user row as the API shows it (without the sign-in columns). */
    static JSONObject user(JSONObject row) throws JSONException {
        JSONObject u = new JSONObject(row.toString());
        for (String name : PRIVATE)
            u.remove(name);
        // As on the API, a user with no photo of their own shows the camera picture.
        if (!u.has("photo_50"))
            for (String f : new String[]{"photo_50", "photo_100", "photo_200", "photo_400_orig", "photo_max_orig"})
                u.put(f, System.getProperty(ApiServer.HOST_PROPERTY) + "/files/img-camera.png");
        return u;
    }

    /** A user as users.get shows it to the viewer: the fields asked for, counters computed from the data. */
    static JSONObject user(Store store, JSONObject row, String fields, long viewer) throws JSONException {
        JSONObject u = user(row);
        if (fields == null || !fields.contains("counters"))
            u.remove("counters");
        else {
            long id = row.getLong("id");
            JSONObject c = new JSONObject();
            c.put("friends", friendIds(store, id).size());
            c.put("mutual_friends", mutual(store, id, viewer));
            c.put("followers", store.where("friend_requests", "to_id", id).size());
            c.put("groups", store.where("group_members", "user_id", id).size());
            c.put("albums", store.where("albums", "owner_id", id).size());
            c.put("videos", store.where("videos", "owner_id", id).size());
            c.put("audios", store.where("audios", "owner_id", id).size());
            c.put("user_photos", store.where("photo_tags", "user_id", id).size());
            u.put("counters", c);
        }
        JSONObject partner = store.find("users", row.optLong("relation_partner_id"));
        if (partner != null && fields != null && fields.contains("relation"))
            u.put("relation_partner", new JSONObject().put("id", partner.getLong("id"))
                    .put("first_name", partner.optString("first_name")).put("last_name", partner.optString("last_name")));
        return u;
    }

    static List<Long> friendIds(Store store, long id) {
        List<Long> ids = new ArrayList<Long>();
        for (JSONObject f : store.table("friends")) {
            if (f.optLong("user_id") == id)
                ids.add(f.optLong("friend_id"));
            else if (f.optLong("friend_id") == id)
                ids.add(f.optLong("user_id"));
        }
        return ids;
    }

    static boolean areFriends(Store store, long a, long b) {
        return friendIds(store, a).contains(b);
    }

    static int mutual(Store store, long a, long b) {
        if (a == b || b == 0)
            return 0;
        List<Long> ids = friendIds(store, a);
        ids.retainAll(friendIds(store, b));
        return ids.size();
    }

    static JSONObject request(Store store, long from, long to) {
        for (JSONObject q : store.table("friend_requests"))
            if (q.optLong("from_id") == from && q.optLong("to_id") == to)
                return q;
        return null;
    }

    /** users.get; without user_ids the signed-in user. */
    static Object usersGet(Request r) throws ApiError, JSONException {
        JSONArray list = new JSONArray();
        List<String> ids = new ArrayList<String>();
        if (r.has("user_ids"))
            Collections.addAll(ids, r.str("user_ids").split(","));
        else
            ids.add(String.valueOf(r.me()));
        for (String id : ids) {
            JSONObject row = id.trim().matches("\\d+") ? r.store.find("users", Long.parseLong(id.trim()))
                    : r.store.first("users", "screen_name", id.trim());
            if (row != null)
                list.put(user(r.store, row, r.str("fields", null), r.userId));
        }
        if (list.length() == 0 && !ids.isEmpty())
            throw new ApiError(113, "Invalid user id");
        return list;
    }

    /** users.search by name; with group_id among that community's members. */
    static Object usersSearch(Request r) throws ApiError, JSONException {
        String q = r.str("q", "").toLowerCase(Locale.ROOT);
        long group = r.lng("group_id", 0);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject row : r.store.table("users")) {
            String name = (row.optString("first_name") + " " + row.optString("last_name")).toLowerCase(Locale.ROOT);
            if (!name.contains(q))
                continue;
            if (group != 0 && GroupsMethods.member(r.store, group, row.getLong("id")) == null)
                continue;
            // The people filters: sex, online now, country, city and age.
            if (r.num("sex", 0) != 0 && row.optInt("sex") != r.num("sex", 0) || r.num("online", 0) == 1 && row.optInt("online") != 1)
                continue;
            if (!place(row, "country", r.lng("country", 0)) || !place(row, "city", r.lng("city", 0)))
                continue;
            if ((r.has("age_from") || r.has("age_to")) && !ageIn(row, r.num("age_from", 0), r.num("age_to", 0)))
                continue;
            found.add(user(r.store, row, r.str("fields", null), r.userId));
        }
        return Store.page(found, r.offset(), r.count(20));
    }

    /** Whether a user's age today lies within the bounds (0: none); a birth date without a year never does. */
    static boolean ageIn(JSONObject row, int from, int to) {
        String[] date = row.optString("bdate").split("\\.");
        if (date.length != 3)
            return false;
        int age = java.time.Period.between(java.time.LocalDate.of(Integer.parseInt(date[2]), Integer.parseInt(date[1]),
                Integer.parseInt(date[0])), java.time.LocalDate.now()).getYears();
        return (from == 0 || age >= from) && (to == 0 || age <= to);
    }

    /** Whether a user's country or city is the given one (0: any). */
    static boolean place(JSONObject row, String field, long id) {
        return id == 0 || row.optJSONObject(field) != null && row.optJSONObject(field).optLong("id") == id;
    }

    /** friends.get: profiles with fields, else ids; order "name" sorts by first name. */
    static Object friendsGet(Request r) throws ApiError, JSONException {
        long id = r.lng("user_id", 0) != 0 ? r.lng("user_id", 0) : r.me();
        r.user(id);
        List<Long> ids = friendIds(r.store, id);
        if (!r.has("fields")) {
            Collections.sort(ids);
            return Store.page(ids, r.offset(), r.count(5000));
        }
        List<JSONObject> users = new ArrayList<JSONObject>();
        for (long f : ids) {
            JSONObject row = r.store.find("users", f);
            if (row != null)
                users.add(user(r.store, row, r.str("fields"), r.userId));
        }
        if ("name".equals(r.str("order", null)))
            users.sort((a, b) -> a.optString("first_name").compareTo(b.optString("first_name")));
        return Store.page(users, r.offset(), r.count(5000));
    }

    /** friends.getOnline: ids of the friends who are online. */
    static Object friendsOnline(Request r) throws ApiError, JSONException {
        long id = r.lng("user_id", 0) != 0 ? r.lng("user_id", 0) : r.me();
        JSONArray online = new JSONArray();
        for (long f : friendIds(r.store, id)) {
            JSONObject row = r.store.find("users", f);
            if (row != null && row.optInt("online") == 1)
                online.put(f);
        }
        return online;
    }

    /** friends.getRequests: incoming (out=1: outgoing) requests, newest first; extended adds the messages. */
    static Object friendsRequests(Request r) throws ApiError, JSONException {
        long me = r.me();
        boolean out = r.flag("out");
        List<Object> items = new ArrayList<Object>();
        List<JSONObject> requests = r.store.where("friend_requests", out ? "from_id" : "to_id", me);
        for (int i = requests.size() - 1; i >= 0; i--) {
            long other = requests.get(i).optLong(out ? "to_id" : "from_id");
            items.add(r.flag("extended") ? new JSONObject().put("user_id", other)
                    .put("message", requests.get(i).optString("message")) : (Object) other);
        }
        return Store.page(items, r.offset(), r.count(100));
    }

    /** The users of the ids with the fields asked for (unknown ids left out). */
    static List<JSONObject> profiles(Request r, List<Long> ids) throws JSONException {
        List<JSONObject> users = new ArrayList<JSONObject>();
        for (long id : ids) {
            JSONObject row = r.store.find("users", id);
            if (row != null)
                users.add(user(r.store, row, r.str("fields", null), r.userId));
        }
        return users;
    }

    /** friends.getSuggestions: friends of friends, not friends and not asked either way, most mutual friends first. */
    static Object suggestions(Request r) throws ApiError, JSONException {
        long me = r.me();
        List<Long> friends = friendIds(r.store, me);
        List<Long> ids = new ArrayList<Long>();
        for (long f : friends)
            for (long id : friendIds(r.store, f))
                if (id != me && !friends.contains(id) && !ids.contains(id) && request(r.store, me, id) == null
                        && request(r.store, id, me) == null)
                    ids.add(id);
        ids.sort((a, b) -> mutual(r.store, b, me) - mutual(r.store, a, me));
        return Store.page(profiles(r, ids), r.offset(), r.count(500));
    }

    /** users.getFollowers: who asked the user for friendship and waits (the followers counter), newest first. */
    static Object followers(Request r) throws ApiError, JSONException {
        long id = r.lng("user_id", 0) != 0 ? r.lng("user_id", 0) : r.me();
        r.user(id);
        List<Long> ids = new ArrayList<Long>();
        for (JSONObject q : r.store.where("friend_requests", "to_id", id))
            ids.add(0, q.optLong("from_id"));
        return Store.page(r.has("fields") ? profiles(r, ids) : ids, r.offset(), r.count(100));
    }

    /** account.getBanned: the ids in the user's blacklist, newest first, with their profiles. */
    static Object banned(Request r) throws ApiError, JSONException {
        long me = r.me();
        List<Long> ids = new ArrayList<Long>();
        for (JSONObject b : r.store.where("account_bans", "user_id", me))
            ids.add(0, b.optLong("owner_id"));
        JSONObject page = Store.page(ids, r.offset(), r.count(20));
        List<Long> shown = new ArrayList<Long>();
        for (int i = 0; i < page.getJSONArray("items").length(); i++)
            shown.add(page.getJSONArray("items").getLong(i));
        return page.put("profiles", new JSONArray(profiles(r, shown)));
    }

    /** friends.add: 1 request sent, 2 the other's request accepted, 4 sent again. */
    static Object friendsAdd(Request r) throws ApiError, JSONException {
        long me = r.me();
        long other = r.lng("user_id");
        r.user(other);
        if (other == me)
            throw new ApiError(174, "Cannot add user himself as friend");
        if (areFriends(r.store, me, other))
            throw new ApiError(242, "Already in friends list");
        JSONObject incoming = request(r.store, other, me);
        if (incoming != null) {
            r.store.table("friend_requests").remove(incoming);
            r.store.table("friends").add(new JSONObject().put("user_id", me).put("friend_id", other));
            return 2;
        }
        JSONObject outgoing = request(r.store, me, other);
        if (outgoing != null) {
            outgoing.put("message", r.str("text", "")).put("date", Store.now());
            return 4;
        }
        r.store.table("friend_requests").add(new JSONObject().put("from_id", me).put("to_id", other)
                .put("message", r.str("text", "")).put("date", Store.now()));
        return 1;
    }

    /** friends.delete: ends a friendship, or declines / withdraws a request. */
    static Object friendsDelete(Request r) throws ApiError, JSONException {
        long me = r.me();
        long other = r.lng("user_id");
        JSONObject reply = new JSONObject().put("success", 1);
        for (JSONObject f : new ArrayList<JSONObject>(r.store.table("friends")))
            if ((f.optLong("user_id") == me && f.optLong("friend_id") == other)
                    || (f.optLong("user_id") == other && f.optLong("friend_id") == me)) {
                r.store.table("friends").remove(f);
                // the former friend's side stays as a request to the other, as the network keeps it
                r.store.table("friend_requests").add(new JSONObject().put("from_id", other).put("to_id", me)
                        .put("message", "").put("date", Store.now()));
                reply.put("friend_deleted", 1);
            }
        JSONObject in = request(r.store, other, me);
        if (in != null && !reply.has("friend_deleted")) {
            r.store.table("friend_requests").remove(in);
            reply.put("in_request_deleted", 1);
        }
        JSONObject out = request(r.store, me, other);
        if (out != null) {
            r.store.table("friend_requests").remove(out);
            reply.put("out_request_deleted", 1);
        }
        return reply;
    }

    /** friends.areFriends: 0 none, 1 request sent, 2 request received, 3 friends. */
    static Object areFriends(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONArray list = new JSONArray();
        for (long id : r.ids("user_ids")) {
            int status = areFriends(r.store, me, id) ? 3 : request(r.store, id, me) != null ? 2
                    : request(r.store, me, id) != null ? 1 : 0;
            list.put(new JSONObject().put("user_id", id).put("friend_status", status));
        }
        return list;
    }

    static Object statusGet(Request r) throws ApiError, JSONException {
        JSONObject row = r.has("group_id") ? GroupsMethods.group(r, r.lng("group_id"))
                : r.user(r.lng("user_id", 0) != 0 ? r.lng("user_id", 0) : r.me());
        return new JSONObject().put("text", row.optString("status"));
    }

    /** status.set of the user, or of a community the user manages. */
    static Object statusSet(Request r) throws ApiError, JSONException {
        JSONObject row = r.has("group_id") ? GroupsMethods.managed(r, r.lng("group_id"), 2) : r.user(r.me());
        row.put("status", r.str("text", ""));
        if (r.has("audio"))
            row.put("status_audio", r.str("audio"));
        else
            row.remove("status_audio");
        return 1;
    }

    /** account.getCounters: friend requests, unread conversations, community and event invitations. */
    static Object counters(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject c = new JSONObject();
        int requests = r.store.where("friend_requests", "to_id", me).size();
        if (requests > 0)
            c.put("friends", requests);
        Object unread = r.server.invoke(r, "messages.getDialogs", "unread", 1, "count", 0);
        if (unread instanceof JSONObject && ((JSONObject) unread).optInt("count") > 0)
            c.put("messages", ((JSONObject) unread).optInt("count"));
        int groups = 0, events = 0;
        for (JSONObject inv : r.store.where("group_invites", "user_id", me)) {
            JSONObject g = r.store.find("groups", inv.optLong("group_id"));
            if (g != null && "event".equals(g.optString("type")))
                events++;
            else if (g != null)
                groups++;
        }
        if (groups > 0)
            c.put("groups", groups);
        if (events > 0)
            c.put("events", events);
        return c;
    }

    static Object setOnline(Request r) throws ApiError, JSONException {
        JSONObject row = r.user(r.me());
        row.put("online", 1).put("last_seen", new JSONObject().put("time", Store.now()).put("platform", 4));
        return 1;
    }

    /** account.registerDevice: the push token of a device, one row per token. */
    static Object registerDevice(Request r) throws ApiError, JSONException {
        long me = r.me();
        String token = r.str("token");
        JSONObject row = r.store.first("push_devices", "token", token);
        if (row == null)
            r.store.table("push_devices").add(row = new JSONObject().put("token", token));
        row.put("user_id", me).put("device_id", r.str("device_id", "")).put("device_model", r.str("device_model", ""))
                .put("system_version", r.str("system_version", "")).put("settings", r.str("settings", ""))
                .put("subscribe", r.str("subscribe", ""));
        return 1;
    }

    /** account.unregisterDevice: the token gets no more pushes (also when it had none). */
    static Object unregisterDevice(Request r) throws ApiError, JSONException {
        r.me();
        r.store.table("push_devices").remove(r.store.first("push_devices", "token", r.str("token", r.str("device_id", ""))));
        return 1;
    }

    /** account.getProfileInfo: the editable profile, with a pending name change. */
    static Object profileInfo(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject row = r.user(me);
        JSONObject p = new JSONObject();
        for (String name : new String[] {"first_name", "last_name", "maiden_name", "screen_name", "sex", "relation",
                "bdate", "bdate_visibility", "home_town", "country", "city", "status", "mobile_phone"})
            if (row.has(name))
                p.put(name, row.get(name));
        JSONObject partner = r.store.find("users", row.optLong("relation_partner_id"));
        if (partner != null)
            p.put("relation_partner", user(partner));
        JSONObject request = r.store.first("name_requests", "user_id", me);
        if (request != null)
            p.put("name_request", request);
        return p;
    }

    /**
     * account.saveProfileInfo. A new first or last name becomes a name request for the
     * moderators (applied by none here); the other fields change at once; cancel_request_id
     * withdraws the request.
     */
    static Object saveProfileInfo(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject row = r.user(me);
        JSONObject reply = new JSONObject().put("changed", 1);
        if (r.has("cancel_request_id")) {
            JSONObject request = r.store.first("name_requests", "id", r.str("cancel_request_id"));
            if (request == null || request.optLong("user_id") != me)
                throw ApiError.param("cancel_request_id");
            r.store.table("name_requests").remove(request);
            return reply;
        }
        if (r.has("first_name") || r.has("last_name")) {
            JSONObject old = r.store.first("name_requests", "user_id", me);
            if (old != null)
                r.store.table("name_requests").remove(old);
            JSONObject request = new JSONObject().put("id", r.store.nextId("name_requests")).put("user_id", me)
                    .put("status", "processing").put("first_name", r.str("first_name", row.optString("first_name")))
                    .put("last_name", r.str("last_name", row.optString("last_name"))).put("lang", "");
            r.store.table("name_requests").add(request);
            reply.put("name_request", request);
        }
        for (String name : new String[] {"maiden_name", "screen_name", "bdate", "home_town"})
            if (r.params.containsKey(name))
                row.put(name, r.params.get(name));
        for (String name : new String[] {"sex", "relation", "bdate_visibility"})
            if (r.has(name))
                row.put(name, r.num(name, 0));
        if (r.has("relation_partner_id")) {
            long partner = r.lng("relation_partner_id", 0);
            if (partner != 0)
                r.user(partner);
            row.put("relation_partner_id", partner);
        }
        if (r.has("country_id"))
            putPlace(r, row, "country", "countries", r.lng("country_id", 0));
        if (r.has("city_id"))
            putPlace(r, row, "city", "cities", r.lng("city_id", 0));
        return reply;
    }

    static void putPlace(Request r, JSONObject row, String field, String table, long id) throws ApiError, JSONException {
        if (id == 0) {
            row.remove(field);
            return;
        }
        JSONObject place = r.store.find(table, id);
        if (place == null)
            throw ApiError.param(field + "_id");
        row.put(field, new JSONObject().put("id", id).put("title", place.optString("title")));
    }

    /** database.getCities of a country whose titles contain q. */
    static Object cities(Request r) throws ApiError, JSONException {
        long country = r.lng("country_id");
        String q = r.str("q", "").toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject c : r.store.where("cities", "country_id", country))
            if (c.optString("title").toLowerCase(Locale.ROOT).contains(q))
                found.add(new JSONObject().put("id", c.getLong("id")).put("title", c.optString("title")));
        return Store.page(found, r.offset(), r.count(100));
    }

    /** utils.resolveScreenName: {"type": "user"|"group", "object_id"} or an empty list. */
    static Object resolveScreenName(Request r) throws ApiError, JSONException {
        String name = r.str("screen_name");
        JSONObject u = r.store.first("users", "screen_name", name);
        if (u == null && name.matches("id\\d+"))
            u = r.store.find("users", Long.parseLong(name.substring(2)));
        if (u != null)
            return new JSONObject().put("type", "user").put("object_id", u.getLong("id"));
        JSONObject g = r.store.first("groups", "screen_name", name);
        if (g == null && name.matches("(club|public|event)\\d+"))
            g = r.store.find("groups", Long.parseLong(name.replaceAll("\\D", "")));
        if (g != null)
            return new JSONObject().put("type", "group").put("object_id", g.getLong("id"));
        return new JSONArray();
    }

    /**
     * The start-up call: sets the user online, registers the push token, and gathers counters,
     * the own profile, sticker products, friends and who of them is online, dialogs with their
     * users, upcoming events, news lists, communities, membership in the app's community, a
     * service message and the app's update info. Lists the stand-in has no method for are left out.
     */
    static Object startup(Request r) throws ApiError, JSONException {
        long me = r.me();
        String fields = r.str("fields", null);
        JSONObject out = new JSONObject();
        ApiServer.Executed reply = new ApiServer.Executed(out);
        if (r.flag("online"))
            setOnline(r);
        if (r.flag("register_push") && r.has("token"))
            out.put("gcm", registerDevice(r));
        out.put("counters", counters(r));
        out.put("me", reply.call(r, "users.get", "fields", fields));
        Object products = reply.call(r, "store.getProducts", "type", "stickers", "filters", "purchased", "extended", 1);
        if (products != null)
            out.put("products", products);
        if (r.flag("friends")) {
            out.put("friends", reply.call(r, "friends.get", "fields", fields, "order", "hints"));
            out.put("online_friends", reply.call(r, "friends.getOnline"));
        }
        if (r.flag("lists")) {
            Object dialogs = reply.call(r, "messages.getDialogs", "count", 20);
            if (dialogs instanceof JSONObject) {
                out.put("dialogs", dialogs);
                List<Long> peers = new ArrayList<Long>();
                JSONArray items = ((JSONObject) dialogs).getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject m = items.getJSONObject(i).optJSONObject("message");
                    if (m != null && m.optLong("user_id") > 0 && !peers.contains(m.optLong("user_id")))
                        peers.add(m.optLong("user_id"));
                }
                JSONArray users = new JSONArray();
                for (long id : peers) {
                    JSONObject row = r.store.find("users", id);
                    if (row != null)
                        users.put(user(r.store, row, fields, me));
                }
                out.put("users", users);
            }
            out.put("groups", reply.call(r, "groups.get", "extended", 1, "fields", "start_date,members_count"));
            out.put("upcoming_events", new JSONObject().put("upcoming_events", GroupsMethods.upcomingEvents(r)));
            Object lists = reply.call(r, "newsfeed.getLists");
            if (lists != null)
                out.put("news_lists", lists);
        }
        if (r.store.find("groups", APP_GROUP) != null)
            out.put("lynt_member", GroupsMethods.member(r.store, APP_GROUP, me) != null ? 1 : 0);
        List<JSONObject> notices = r.store.table("service_messages");
        if (!notices.isEmpty())
            out.put("service_message", notices.get(notices.size() - 1));
        List<JSONObject> update = r.store.table("app_update");
        if (!update.isEmpty())
            for (String name : new String[] {"av", "av_id", "av_force", "site", "package"})
                if (update.get(0).has(name))
                    out.put(name, update.get(0).get(name));
        return reply;
    }

    /** A user's page: "user", "wall" (first page with profiles and groups), "photos", "are_friends". */
    static Object profile(Request r) throws ApiError, JSONException {
        long me = r.me();
        long id = r.lng("user_id", 0) != 0 ? r.lng("user_id", 0) : me;
        JSONObject out = new JSONObject();
        ApiServer.Executed reply = new ApiServer.Executed(out);
        out.put("user", reply.call(r, "users.get", "user_ids", id, "fields", r.str("fields", null)));
        Object wall = reply.call(r, "wall.get", "owner_id", id, "filter", r.str("filter", "all"), "count", 15, "extended", 1);
        if (wall != null)
            out.put("wall", wall);
        Object photos = reply.call(r, "photos.getAll", "owner_id", id, "count", 10);
        if (photos != null)
            out.put("photos", photos);
        out.put("are_friends", reply.call(r, "friends.areFriends", "user_ids", id));
        return reply;
    }

    /** The profile editor's data: "settings", "countries", "partner" (or null), "me". */
    static Object profileEditor(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject settings = (JSONObject) profileInfo(r);
        JSONObject out = new JSONObject().put("settings", settings);
        ApiServer.Executed reply = new ApiServer.Executed(out);
        out.put("countries", reply.call(r, "database.getCountries", "need_all", 1, "count", 1000));
        JSONObject partner = settings.optJSONObject("relation_partner");
        out.put("partner", partner != null
                ? reply.call(r, "users.get", "user_ids", partner.getLong("id"), "fields", r.str("fields", null))
                : JSONObject.NULL);
        out.put("me", reply.call(r, "users.get", "user_ids", me, "fields", r.str("fields", null)));
        return reply;
    }
}
