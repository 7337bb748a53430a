/*
 * Stand-in for the social network's API server (not the real service): communities, their
 * members, managers, join requests, invitations, bans, links, settings and bookmarks (part 1).
 * A community is a row of "groups" (its settings in "settings"); a membership one of
 * "group_members" {group_id, user_id, role, unsure, is_contact, contact_*}; pending rows are in
 * "group_requests", "group_invites", bans in "group_bans", links in "group_links" (in their
 * order), bookmarks in "fave_groups" {user_id, group_id}.
 */
package standin.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsMethods {
    static final String[] ROLES = {"member", "moderator", "editor", "administrator", "creator"};
    static final String[] SETTINGS = {"wall", "topics", "photos", "video", "audio", "links", "events", "places",
            "contacts", "docs", "wiki", "access", "subject", "public_category", "public_subcategory"};

    static void register(ApiServer s) {
        s.register("groups.get", GroupsMethods::get);
        s.register("groups.getById", GroupsMethods::getById);
        s.register("groups.getInvites", GroupsMethods::invites);
        s.registerGuarded("groups.join", GroupsMethods::join);
        s.register("groups.leave", GroupsMethods::leave);
        s.registerGuarded("groups.create", GroupsMethods::create);
        s.register("groups.getSettings", GroupsMethods::settings);
        s.register("groups.edit", GroupsMethods::edit);
        s.register("groups.getMembers", GroupsMethods::members);
        s.register("groups.getRequests", GroupsMethods::requests);
        s.register("groups.removeUser", GroupsMethods::removeUser);
        s.register("groups.approveRequest", GroupsMethods::approve);
        s.register("groups.editManager", GroupsMethods::editManager);
        s.register("groups.getBanned", GroupsMethods::banned);
        s.register("groups.banUser", GroupsMethods::ban);
        s.register("groups.unban", GroupsMethods::unban);
        s.registerGuarded("groups.invite", GroupsMethods::invite);
        s.register("groups.addLink", GroupsMethods::addLink);
        s.register("groups.editLink", GroupsMethods::editLink);
        s.register("groups.deleteLink", GroupsMethods::deleteLink);
        s.register("groups.reorderLink", GroupsMethods::reorderLink);
        s.register("fave.addGroup", r -> fave(r, true));
        s.register("fave.removeGroup", r -> fave(r, false));
        s.register("execute.getGroup", GroupsMethods::page);
        s.register("execute.getMembers", GroupsMethods::people);
    }

    /** The membership row, or null. */
    static JSONObject member(Store store, long group, long user) {
        for (JSONObject m : store.where("group_members", "group_id", group))
            if (m.optLong("user_id") == user)
                return m;
        return null;
    }

    static JSONObject pending(Store store, String table, long group, long user) {
        for (JSONObject m : store.where(table, "group_id", group))
            if (m.optLong("user_id") == user)
                return m;
        return null;
    }

    /** 0 member or none, 1 moderator, 2 editor, 3 administrator or creator. */
    static int level(Store store, long group, long user) {
        JSONObject m = member(store, group, user);
        if (m == null)
            return 0;
        for (int i = 0; i < ROLES.length; i++)
            if (ROLES[i].equals(m.optString("role", "member")))
                return Math.min(i, 3);
        return 0;
    }

    /** The row of a community; error 125 when there is none (negative ids are taken as communities too). */
    static JSONObject group(Request r, long id) throws ApiError {
        JSONObject g = r.store.find("groups", Math.abs(id));
        if (g == null)
            throw new ApiError(125, "Invalid group id");
        return g;
    }

    /** The row of a community the signed-in user manages at least at a level; error 15 otherwise. */
    static JSONObject managed(Request r, long id, int minLevel) throws ApiError {
        JSONObject g = group(r, id);
        if (level(r.store, g.optLong("id"), r.me()) < minLevel)
            throw ApiError.denied();
        return g;
    }

    static int setting(JSONObject g, String name) {
        JSONObject s = g.optJSONObject("settings");
        return s != null ? s.optInt(name) : 0;
    }

    /** A community as the API shows it to the viewer, with its computed members, counters and rights. */
    static JSONObject view(Store store, JSONObject row, long viewer) throws JSONException {
        long id = row.getLong("id");
        JSONObject g = new JSONObject(row.toString());
        g.remove("settings");
        g.remove("fixed_post");
        int level = level(store, id, viewer);
        g.put("members_count", store.where("group_members", "group_id", id).size());
        g.put("is_member", member(store, id, viewer) != null ? 1 : 0);
        g.put("is_admin", level > 0 ? 1 : 0);
        if (level > 0)
            g.put("admin_level", level);
        boolean fave = false;
        for (JSONObject f : store.where("fave_groups", "user_id", viewer))
            fave |= f.optLong("group_id") == id;
        g.put("is_favorite", fave ? 1 : 0);
        g.put("can_post", level > 0 || setting(row, "wall") == 1 ? 1 : 0);
        g.put("can_create_topic", level > 0 || setting(row, "topics") == 1 ? 1 : 0);
        g.put("can_upload_doc", level > 0 || setting(row, "docs") == 1 ? 1 : 0);
        g.put("can_message", row.optBoolean("messages_enabled") ? 1 : 0);
        JSONObject counters = new JSONObject();
        counters.put("topics", store.where("topics", "group_id", id).size());
        counters.put("albums", store.where("albums", "owner_id", -id).size());
        counters.put("videos", store.where("videos", "owner_id", -id).size());
        counters.put("audios", store.where("audios", "owner_id", -id).size());
        counters.put("docs", store.where("docs", "owner_id", -id).size());
        g.put("counters", counters);
        JSONArray links = new JSONArray();
        for (JSONObject l : store.where("group_links", "group_id", id))
            links.put(link(l));
        g.put("links", links);
        JSONArray contacts = new JSONArray();
        for (JSONObject m : store.where("group_members", "group_id", id))
            if (m.optBoolean("is_contact"))
                contacts.put(new JSONObject().put("user_id", m.optLong("user_id")).put("desc", m.optString("contact_position"))
                        .put("phone", m.optString("contact_phone")).put("email", m.optString("contact_email")));
        g.put("contacts", contacts);
        return g;
    }

    static JSONObject link(JSONObject row) throws JSONException {
        JSONObject l = new JSONObject(row.toString());
        l.remove("group_id");
        return l;
    }

    static List<JSONObject> views(Request r, List<JSONObject> rows) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject g : rows)
            out.add(view(r.store, g, r.userId));
        return out;
    }

    /** groups.get: the user's communities; filter admin/editor/moder (managed), groups, publics, events. */
    static Object get(Request r) throws ApiError, JSONException {
        long user = r.lng("user_id", 0) != 0 ? r.lng("user_id", 0) : r.me();
        String filter = r.str("filter", "");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject m : r.store.where("group_members", "user_id", user)) {
            JSONObject g = r.store.find("groups", m.optLong("group_id"));
            if (g == null)
                continue;
            int level = level(r.store, g.getLong("id"), user);
            String type = g.optString("type", "group");
            boolean keep = filter.isEmpty()
                    || (filter.contains("admin") && level >= 3) || (filter.contains("editor") && level >= 2)
                    || (filter.contains("moder") && level >= 1) || (filter.contains("groups") && type.equals("group"))
                    || (filter.contains("publics") && type.equals("page")) || (filter.contains("events") && type.equals("event"));
            if (keep)
                rows.add(g);
        }
        if (!r.flag("extended")) {
            List<Long> ids = new ArrayList<Long>();
            for (JSONObject g : rows)
                ids.add(g.getLong("id"));
            return Store.page(ids, r.offset(), r.count(1000));
        }
        return Store.page(views(r, rows), r.offset(), r.count(1000));
    }

    static Object getById(Request r) throws ApiError, JSONException {
        String ids = r.str("group_ids", r.str("group_id"));
        JSONArray list = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject g = id.trim().matches("-?\\d+") ? r.store.find("groups", Math.abs(Long.parseLong(id.trim())))
                    : r.store.first("groups", "screen_name", id.trim());
            if (g == null)
                throw new ApiError(100, "One of the parameters specified was missing or invalid: group_ids is undefined");
            list.put(view(r.store, g, r.userId));
        }
        return list;
    }

    /** groups.getInvites: the communities the user was invited to, with who invited. */
    static Object invites(Request r) throws ApiError, JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject inv : r.store.where("group_invites", "user_id", r.me())) {
            JSONObject g = r.store.find("groups", inv.optLong("group_id"));
            if (g != null)
                out.add(view(r.store, g, r.userId).put("invited_by", inv.optLong("invited_by")));
        }
        return Store.page(out, r.offset(), r.count(20));
    }

    static boolean banned(Store store, long group, long user) {
        JSONObject ban = pending(store, "group_bans", group, user);
        return ban != null && (ban.optLong("end_date") == 0 || ban.optLong("end_date") > Store.now());
    }

    /**
     * groups.join: an invitation is taken up; a closed community without one gets a join request;
     * not_sure marks an event's "maybe".
     */
    static Object join(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject g = group(r, r.lng("group_id"));
        long id = g.getLong("id");
        if (banned(r.store, id, me))
            throw new ApiError(15, "Access denied: you are in blacklist");
        JSONObject invite = pending(r.store, "group_invites", id, me);
        if (invite != null)
            r.store.table("group_invites").remove(invite);
        JSONObject m = member(r.store, id, me);
        if (m == null) {
            if (g.optInt("is_closed") != 0 && invite == null) {
                if (pending(r.store, "group_requests", id, me) == null)
                    r.store.table("group_requests").add(new JSONObject().put("group_id", id).put("user_id", me)
                            .put("date", Store.now()));
                return 1;
            }
            r.store.table("group_members").add(m = new JSONObject().put("group_id", id).put("user_id", me)
                    .put("role", "member").put("date", Store.now()));
        }
        if (r.flag("not_sure"))
            m.put("unsure", true);
        else
            m.remove("unsure");
        return 1;
    }

    /** groups.leave: ends a membership, or withdraws a request or declines an invitation. */
    static Object leave(Request r) throws ApiError, JSONException {
        long me = r.me();
        long id = group(r, r.lng("group_id")).getLong("id");
        JSONObject m = member(r.store, id, me);
        if (m != null && "creator".equals(m.optString("role")))
            throw ApiError.denied();
        boolean done = r.store.table("group_members").remove(m);
        done |= r.store.table("group_requests").remove(pending(r.store, "group_requests", id, me));
        done |= r.store.table("group_invites").remove(pending(r.store, "group_invites", id, me));
        if (!done)
            throw ApiError.param("group_id");
        return 1;
    }

    /** groups.create: type group, event or public (a page); the user becomes its creator. */
    static Object create(Request r) throws ApiError, JSONException {
        long me = r.me();
        String type = r.str("type", "group");
        if (!type.equals("group") && !type.equals("event") && !type.equals("public"))
            throw ApiError.param("type");
        long id = r.store.nextId("groups");
        JSONObject settings = new JSONObject().put("wall", 1).put("topics", 1).put("photos", 1).put("video", 1)
                .put("audio", 1).put("docs", 1).put("wiki", 0).put("links", 1).put("access", 0)
                .put("subject", type.equals("group") ? r.num("subtype", 0) : 0)
                .put("public_category", type.equals("public") ? r.num("subtype", 0) : 0);
        JSONObject g = new JSONObject().put("id", id).put("name", r.str("title")).put("screen_name", "club" + id)
                .put("type", type.equals("public") ? "page" : type).put("is_closed", 0)
                .put("description", r.str("description", "")).put("status", "").put("settings", settings);
        r.store.table("groups").add(g);
        r.store.table("group_members").add(new JSONObject().put("group_id", id).put("user_id", me)
                .put("role", "creator").put("date", Store.now()));
        return view(r.store, g, me);
    }

    /** groups.getSettings (administrators): the settings and the subject or category lists. */
    static Object settings(Request r) throws ApiError, JSONException {
        JSONObject g = managed(r, r.lng("group_id"), 3);
        JSONObject s = new JSONObject(g.optJSONObject("settings") != null ? g.getJSONObject("settings").toString() : "{}");
        s.put("title", g.optString("name")).put("description", g.optString("description"))
                .put("address", g.optString("screen_name")).put("website", g.optString("site"))
                .put("email", s.optString("email")).put("phone", s.optString("phone"))
                .put("start_date", g.optLong("start_date")).put("finish_date", g.optLong("finish_date"));
        if ("page".equals(g.optString("type")))
            s.put("public_category_list", new JSONArray(r.store.table("public_categories")));
        else
            s.put("subject_list", new JSONArray(r.store.table("group_subjects")));
        return s;
    }

    /** groups.edit (administrators): the given fields change; an address in use is refused. */
    static Object edit(Request r) throws ApiError, JSONException {
        JSONObject g = managed(r, r.lng("group_id"), 3);
        if (r.has("address")) {
            String address = r.str("address");
            JSONObject other = r.store.first("groups", "screen_name", address);
            if ((other != null && other != g) || r.store.first("users", "screen_name", address) != null
                    || !address.matches("[A-Za-z0-9_.]{2,32}"))
                throw new ApiError(100, "One of the parameters specified was missing or invalid: address is taken or invalid");
            g.put("screen_name", address);
        }
        if (r.has("title"))
            g.put("name", r.str("title"));
        if (r.params.containsKey("description"))
            g.put("description", r.params.get("description"));
        if (r.params.containsKey("website"))
            g.put("site", r.params.get("website"));
        if (r.has("event_start_date"))
            g.put("start_date", r.lng("event_start_date", 0));
        if (r.has("event_finish_date"))
            g.put("finish_date", r.lng("event_finish_date", 0));
        JSONObject s = g.optJSONObject("settings");
        if (s == null)
            g.put("settings", s = new JSONObject());
        for (String name : SETTINGS)
            if (r.has(name))
                s.put(name, r.num(name, 0));
        for (String name : new String[] {"email", "phone"})
            if (r.params.containsKey(name))
                s.put(name, r.params.get(name));
        if (r.has("access"))
            g.put("is_closed", r.num("access", 0));
        return 1;
    }

    static JSONObject profile(Request r, long user, String role) throws JSONException {
        JSONObject row = r.store.find("users", user);
        if (row == null)
            return null;
        JSONObject u = UsersMethods.user(r.store, row, r.str("fields", null), r.userId);
        if (role != null)
            u.put("role", role);
        return u;
    }

    /** groups.getMembers; filter managers (with roles), unsure (an event's "maybe"), friends (of the viewer). */
    static Object members(Request r) throws ApiError, JSONException {
        // The sort parameter is never read: members come back in table order, while the real
        // groups.getMembers accepts a sort order by id or by join time.
        long id = group(r, r.lng("group_id")).getLong("id");
        String filter = r.str("filter", "");
        if (filter.equals("managers") && level(r.store, id, r.me()) == 0)
            throw ApiError.denied();
        List<Long> friends = r.userId != 0 ? UsersMethods.friendIds(r.store, r.userId) : new ArrayList<Long>();
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject m : r.store.where("group_members", "group_id", id)) {
            long user = m.optLong("user_id");
            String role = m.optString("role", "member");
            if ((filter.equals("managers") && role.equals("member")) || (filter.equals("unsure") && !m.optBoolean("unsure"))
                    || (filter.equals("friends") && !friends.contains(user)))
                continue;
            JSONObject u = profile(r, user, filter.equals("managers") ? role : null);
            if (u != null)
                out.add(u);
        }
        return Store.page(out, r.offset(), r.count(1000));
    }

    /** groups.getRequests (managers): the users asking to join. */
    static Object requests(Request r) throws ApiError, JSONException {
        long id = managed(r, r.lng("group_id"), 1).getLong("id");
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject q : r.store.where("group_requests", "group_id", id)) {
            JSONObject u = profile(r, q.optLong("user_id"), null);
            if (u != null)
                out.add(u);
        }
        return Store.page(out, r.offset(), r.count(20));
    }

    /** groups.removeUser (managers): removes a member, or declines a join request. */
    static Object removeUser(Request r) throws ApiError, JSONException {
        long id = managed(r, r.lng("group_id"), 1).getLong("id");
        long user = r.lng("user_id");
        JSONObject m = member(r.store, id, user);
        if (m != null && level(r.store, id, user) >= level(r.store, id, r.me()))
            throw ApiError.denied();
        boolean done = r.store.table("group_members").remove(m);
        done |= r.store.table("group_requests").remove(pending(r.store, "group_requests", id, user));
        if (!done)
            throw ApiError.param("user_id");
        return 1;
    }

    /** groups.approveRequest (managers): the requesting user becomes a member. */
    static Object approve(Request r) throws ApiError, JSONException {
        long id = managed(r, r.lng("group_id"), 1).getLong("id");
        long user = r.lng("user_id");
        JSONObject q = pending(r.store, "group_requests", id, user);
        if (q == null)
            throw ApiError.param("user_id");
        r.store.table("group_requests").remove(q);
        r.store.table("group_members").add(new JSONObject().put("group_id", id).put("user_id", user)
                .put("role", "member").put("date", Store.now()));
        return 1;
    }

    /** groups.editManager (administrators): sets or (role null) removes a member's role and contact entry. */
    static Object editManager(Request r) throws ApiError, JSONException {
        long id = managed(r, r.lng("group_id"), 3).getLong("id");
        JSONObject m = member(r.store, id, r.lng("user_id"));
        if (m == null || "creator".equals(m.optString("role")))
            throw ApiError.param("user_id");
        String role = r.str("role", "member");
        boolean known = false;
        for (int i = 0; i < 4; i++)
            known |= ROLES[i].equals(role);
        if (!known)
            throw ApiError.param("role");
        m.put("role", role);
        boolean contact = r.flag("is_contact") && !role.equals("member");
        m.put("is_contact", contact);
        if (contact)
            m.put("contact_position", r.str("contact_position", "")).put("contact_phone", r.str("contact_phone", ""))
                    .put("contact_email", r.str("contact_email", ""));
        return 1;
    }

    /** groups.getBanned (managers): {"type":"profile","profile","ban_info"} items, newest ban first. */
    static Object banned(Request r) throws ApiError, JSONException {
        long id = managed(r, r.lng("group_id"), 1).getLong("id");
        List<JSONObject> out = new ArrayList<JSONObject>();
        List<JSONObject> bans = r.store.where("group_bans", "group_id", id);
        for (int i = bans.size() - 1; i >= 0; i--) {
            JSONObject b = bans.get(i);
            JSONObject u = profile(r, b.optLong("user_id"), null);
            if (u == null)
                continue;
            JSONObject info = new JSONObject(b.toString());
            info.remove("group_id");
            info.remove("user_id");
            out.add(new JSONObject().put("type", "profile").put("profile", u).put("ban_info", info));
        }
        return Store.page(out, r.offset(), r.count(20));
    }

    /** groups.banUser (managers): also ends the user's membership. */
    static Object ban(Request r) throws ApiError, JSONException {
        long id = managed(r, r.lng("group_id"), 1).getLong("id");
        long user = r.lng("owner_id", r.lng("user_id", 0));
        r.user(user);
        if (level(r.store, id, user) > 0)
            throw ApiError.denied();
        r.store.table("group_bans").remove(pending(r.store, "group_bans", id, user));
        r.store.table("group_bans").add(new JSONObject().put("group_id", id).put("user_id", user)
                .put("admin_id", r.me()).put("date", Store.now()).put("reason", r.num("reason", 0))
                .put("comment", r.str("comment", "")).put("end_date", r.lng("end_date", 0))
                .put("comment_visible", r.flag("comment_visible") ? 1 : 0));
        r.store.table("group_members").remove(member(r.store, id, user));
        return 1;
    }

    static Object unban(Request r) throws ApiError, JSONException {
        long id = managed(r, r.lng("group_id"), 1).getLong("id");
        long user = r.lng("owner_id", r.lng("user_id", 0));
        if (!r.store.table("group_bans").remove(pending(r.store, "group_bans", id, user)))
            throw ApiError.param("owner_id");
        return 1;
    }

    /** groups.invite: a member invites a friend who is not in the community yet. */
    static Object invite(Request r) throws ApiError, JSONException {
        long me = r.me();
        long id = group(r, r.lng("group_id")).getLong("id");
        long user = r.lng("user_id");
        if (member(r.store, id, me) == null || !UsersMethods.areFriends(r.store, me, user))
            throw ApiError.denied();
        if (member(r.store, id, user) != null || pending(r.store, "group_invites", id, user) != null)
            throw new ApiError(103, "Out of limits: already invited or a member");
        r.store.table("group_invites").add(new JSONObject().put("group_id", id).put("user_id", user)
                .put("invited_by", me).put("date", Store.now()));
        return 1;
    }

    static JSONObject linkRow(Request r, long group) throws ApiError {
        long linkId = r.lng("link_id");
        for (JSONObject l : r.store.where("group_links", "group_id", group))
            if (l.optLong("id") == linkId)
                return l;
        throw ApiError.param("link_id");
    }

    /** groups.addLink (administrators): the new link at the end. */
    static Object addLink(Request r) throws ApiError, JSONException {
        long id = managed(r, r.lng("group_id"), 3).getLong("id");
        String url = r.str("link");
        JSONObject l = new JSONObject().put("id", r.store.nextId("group_links")).put("group_id", id).put("url", url)
                .put("name", r.str("text", url)).put("desc", "");
        r.store.table("group_links").add(l);
        return link(l);
    }

    /** groups.editLink: the text; of a link into the network it is the description, else the title. */
    static Object editLink(Request r) throws ApiError, JSONException {
        JSONObject l = linkRow(r, managed(r, r.lng("group_id"), 3).getLong("id"));
        l.put(l.optString("url").contains("vk.com/") ? "desc" : "name", r.str("text", ""));
        return 1;
    }

    static Object deleteLink(Request r) throws ApiError, JSONException {
        JSONObject l = linkRow(r, managed(r, r.lng("group_id"), 3).getLong("id"));
        r.store.table("group_links").remove(l);
        return 1;
    }

    /** groups.reorderLink: the link moves right after the link "after" (0: to the first place). */
    static Object reorderLink(Request r) throws ApiError, JSONException {
        long id = managed(r, r.lng("group_id"), 3).getLong("id");
        JSONObject l = linkRow(r, id);
        long after = r.lng("after", 0);
        List<JSONObject> table = r.store.table("group_links");
        table.remove(l);
        int at = 0;
        if (after != 0) {
            at = -1;
            for (int i = 0; i < table.size(); i++)
                if (table.get(i).optLong("group_id") == id && table.get(i).optLong("id") == after)
                    at = i + 1;
            if (at < 0) {
                table.add(l);
                throw ApiError.param("after");
            }
        } else
            for (int i = 0; i < table.size() && at == 0; i++)
                if (table.get(i).optLong("group_id") == id)
                    at = i;
        table.add(at, l);
        return 1;
    }

    static Object fave(Request r, boolean add) throws ApiError, JSONException {
        long me = r.me();
        long id = group(r, r.lng("group_id")).getLong("id");
        JSONObject row = null;
        for (JSONObject f : r.store.where("fave_groups", "user_id", me))
            if (f.optLong("group_id") == id)
                row = f;
        if (add && row == null)
            r.store.table("fave_groups").add(new JSONObject().put("user_id", me).put("group_id", id));
        if (!add && row != null)
            r.store.table("fave_groups").remove(row);
        return 1;
    }

    /** The user's events that have not started yet, soonest first. */
    static JSONArray upcomingEvents(Request r) throws ApiError, JSONException {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (JSONObject m : r.store.where("group_members", "user_id", r.me())) {
            JSONObject g = r.store.find("groups", m.optLong("group_id"));
            if (g != null && "event".equals(g.optString("type")) && g.optLong("start_date") > Store.now())
                events.add(view(r.store, g, r.userId));
        }
        events.sort((a, b) -> Long.compare(a.optLong("start_date"), b.optLong("start_date")));
        return new JSONArray(events);
    }

    /**
     * A community's page: "group", "wall" (first page), "photos", "fixed_post", the postponed and
     * suggested counts (managers) and the contacts. A banned user gets the community without its
     * wall, and the wall's error 15 in execute_errors.
     */
    static Object page(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject row = group(r, r.lng("group_id"));
        long id = row.getLong("id");
        JSONObject out = new JSONObject();
        ApiServer.Executed reply = new ApiServer.Executed(out);
        out.put("group", new JSONArray().put(view(r.store, row, me)));
        if (banned(r.store, id, me)) {
            reply.error("wall.get", new ApiError(15, "Access denied: you are in blacklist"));
            return reply;
        }
        Object wall = reply.call(r, "wall.get", "owner_id", -id, "filter", r.str("filter", "all"), "count", 15, "extended", 1);
        if (wall != null)
            out.put("wall", wall);
        Object photos = reply.call(r, "photos.getAll", "owner_id", -id, "count", 10);
        if (photos != null)
            out.put("photos", photos);
        if (row.optLong("fixed_post") != 0) {
            Object fixed = reply.call(r, "wall.getById", "posts", "-" + id + "_" + row.optLong("fixed_post"));
            if (fixed instanceof JSONObject)
                fixed = ((JSONObject) fixed).optJSONArray("items");
            if (fixed != null)
                out.put("fixed_post", fixed);
        }
        for (String filter : new String[] {"postponed", "suggests"}) {
            if (filter.equals("postponed") && level(r.store, id, me) == 0)
                continue;
            Object counted = reply.call(r, "wall.get", "owner_id", -id, "filter", filter, "count", 1);
            if (counted instanceof JSONObject)
                out.put(filter + "_count", ((JSONObject) counted).optInt("count"));
        }
        JSONArray contacts = new JSONArray();
        JSONArray entries = view(r.store, row, me).getJSONArray("contacts");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject u = profile(r, entries.getJSONObject(i).optLong("user_id"), null);
            if (u != null)
                contacts.put(u);
        }
        out.put("contacts", contacts);
        return reply;
    }

    /** A community's people: "members", "requests" and "admins" (managers), "unsure", "friends", "group". */
    static Object people(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject row = group(r, r.lng("group_id"));
        long id = row.getLong("id");
        String fields = r.str("fields", null);
        JSONObject out = new JSONObject();
        ApiServer.Executed reply = new ApiServer.Executed(out);
        out.put("group", new JSONArray().put(view(r.store, row, me)));
        out.put("members", reply.call(r, "groups.getMembers", "group_id", id, "fields", fields));
        if (level(r.store, id, me) > 0) {
            out.put("requests", reply.call(r, "groups.getRequests", "group_id", id, "fields", fields, "count", 200));
            out.put("admins", reply.call(r, "groups.getMembers", "group_id", id, "filter", "managers", "fields", fields));
        }
        if ("event".equals(row.optString("type")))
            out.put("unsure", reply.call(r, "groups.getMembers", "group_id", id, "filter", "unsure", "fields", fields));
        out.put("friends", reply.call(r, "groups.getMembers", "group_id", id, "filter", "friends", "fields", fields));
        return reply;
    }
}
