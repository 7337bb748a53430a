/*
 * Stand-in for the social network's API server (not the real service): private messages, chats
 * and the long poll (part 2). Messages are one table ("messages", one row per message, the same id
 * for both sides); a chat is a row of "chats". Every change puts long-poll events for the users it
 * concerns into "lp_events"; the long-poll path /im hands them out.
 */
package standin.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the message, chat and long-poll methods from rows held in a shared Store. Most read
 * methods build the caller's mailbox (messages they can see, newest id first), keep those whose
 * peer matches, then page them through view, which builds the API object for that one user. Every
 * write goes through deliver or event, which append rows to "lp_events" numbered by the next id of
 * that table. longPoll reads those rows while holding the store's monitor, and sleeps on it with
 * wait until events arrive or the deadline passes.
 */
public class MessagesMethods {
    /** Peer ids of chats start here (the long poll's and the API's convention). */
    static final long CHAT_BASE = 2000000000L;

    static void register(ApiServer s) {
        s.register("messages.getDialogs", MessagesMethods::getDialogs);
        s.register("messages.getHistory", MessagesMethods::getHistory);
        s.register("messages.get", MessagesMethods::get);
        s.register("messages.getById", MessagesMethods::getById);
        s.register("messages.search", MessagesMethods::search);
        s.register("messages.send", MessagesMethods::send);
        s.register("messages.delete", MessagesMethods::delete);
        s.register("messages.deleteDialog", MessagesMethods::deleteDialog);
        s.register("messages.markAsRead", MessagesMethods::markAsRead);
        s.register("messages.markAsImportant", MessagesMethods::markAsImportant);
        s.register("messages.getChat", MessagesMethods::getChat);
        s.register("messages.createChat", MessagesMethods::createChat);
        s.register("messages.getLongPollServer", MessagesMethods::getLongPollServer);
        s.register("account.setOffline", MessagesMethods::setOffline);
        s.register("execute.getDialogs", MessagesMethods::dialogsWithUsers);
        s.register("store.getProducts", MessagesMethods::products);
        s.context("/im", ex -> longPoll(s, ex));
        s.context("/stickers/", ex -> stickerImage(ex));
    }

    // ---- what a user sees of a message ----

    static boolean isChat(JSONObject m) {
        return m.optLong("chat_id") > 0;
    }

    static List<Long> chatUsers(Store store, long chatId) {
        List<Long> ids = new ArrayList<Long>();
        JSONObject chat = store.find("chats", chatId);
        JSONArray users = chat == null ? null : chat.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++)
            ids.add(users.optLong(i));
        return ids;
    }

    /** True when the message lies in the user's mailbox (and was not deleted there). */
    static boolean visible(Store store, JSONObject m, long user) {
        JSONArray deleted = m.optJSONArray("deleted");
        for (int i = 0; deleted != null && i < deleted.length(); i++)
            if (deleted.optLong(i) == user)
                return false;
        if (isChat(m))
            return chatUsers(store, m.optLong("chat_id")).contains(user);
        return m.optLong("from_id") == user || m.optLong("to_id") == user;
    }

    /** The conversation of a message as the user sees it: the other user's id, or CHAT_BASE + chat id. */
    static long peer(JSONObject m, long user) {
        if (isChat(m))
            return CHAT_BASE + m.optLong("chat_id");
        return m.optLong("from_id") == user ? m.optLong("to_id") : m.optLong("from_id");
    }

    /** The API's message object for a user. */
    static JSONObject view(Store store, JSONObject m, long user) throws JSONException {
        JSONObject o = new JSONObject();
        boolean out = m.optLong("from_id") == user;
        o.put("id", m.getLong("id"));
        o.put("date", m.optLong("date"));
        o.put("out", out ? 1 : 0);
        o.put("user_id", isChat(m) ? m.optLong("from_id") : peer(m, user));
        o.put("from_id", m.optLong("from_id"));
        o.put("read_state", m.optInt("read_state"));
        o.put("title", m.optString("title", isChat(m) ? "" : "..."));
        o.put("body", m.optString("body"));
        if (m.optBoolean("important"))
            o.put("important", 1);
        if (isChat(m)) {
            long chatId = m.optLong("chat_id");
            List<Long> users = chatUsers(store, chatId);
            JSONObject chat = store.find("chats", chatId);
            o.put("chat_id", chatId);
            o.put("users_count", users.size());
            o.put("chat_active", new JSONArray(users));
            if (chat != null) {
                o.put("title", chat.optString("title"));
                o.put("admin_id", chat.optLong("admin_id"));
            }
        }
        if (m.has("action")) {
            o.put("action", m.getString("action"));
            if (m.has("action_mid"))
                o.put("action_mid", m.getLong("action_mid"));
            if (m.has("action_text"))
                o.put("action_text", m.getString("action_text"));
        }
        JSONArray attachments = m.optJSONArray("attachments");
        if (attachments != null && attachments.length() > 0)
            o.put("attachments", attachments);
        JSONArray fwd = m.optJSONArray("fwd");
        if (fwd != null && fwd.length() > 0) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < fwd.length(); i++) {
                JSONObject f = store.find("messages", fwd.optLong(i));
                if (f == null)
                    continue;
                JSONObject fo = new JSONObject();
                fo.put("user_id", f.optLong("from_id"));
                fo.put("date", f.optLong("date"));
                fo.put("body", f.optString("body"));
                if (f.optJSONArray("attachments") != null)
                    fo.put("attachments", f.getJSONArray("attachments"));
                list.put(fo);
            }
            o.put("fwd_messages", list);
        }
        return o;
    }

    /** The user's messages, newest first. */
    static List<JSONObject> mailbox(Store store, long user) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : store.table("messages"))
            if (visible(store, m, user))
                list.add(m);
        Collections.sort(list, (a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        return list;
    }

    static JSONObject page(Store store, List<JSONObject> messages, long user, int offset, int count) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = Math.max(0, offset); i < messages.size() && i < offset + count; i++)
            items.put(view(store, messages.get(i), user));
        return new JSONObject().put("count", messages.size()).put("items", items);
    }

    static int unreadIn(Store store, long user, long peer) {
        int n = 0;
        for (JSONObject m : mailbox(store, user))
            if (peer(m, user) == peer && m.optLong("from_id") != user && m.optInt("read_state") == 0)
                n++;
        return n;
    }

    /** The number of conversations with unread incoming messages (the long poll's counter event 80). */
    static int unreadDialogs(Store store, long user) {
        Set<Long> peers = new LinkedHashSet<Long>();
        for (JSONObject m : mailbox(store, user))
            if (m.optLong("from_id") != user && m.optInt("read_state") == 0)
                peers.add(peer(m, user));
        return peers.size();
    }

    // ---- methods ----

    /** messages.getDialogs: the last message of each conversation, newest first, with its unread count. */
    static Object getDialogs(Request r) throws ApiError, JSONException {
        long me = r.me();
        Map<Long, JSONObject> last = new LinkedHashMap<Long, JSONObject>();
        for (JSONObject m : mailbox(r.store, me)) {
            long peer = peer(m, me);
            if (!last.containsKey(peer))
                last.put(peer, m);
        }
        List<JSONObject> dialogs = new ArrayList<JSONObject>();
        boolean unreadOnly = r.flag("unread");
        for (Map.Entry<Long, JSONObject> e : last.entrySet()) {
            int unread = unreadIn(r.store, me, e.getKey());
            if (unreadOnly && unread == 0)
                continue;
            JSONObject item = new JSONObject().put("message", view(r.store, e.getValue(), me));
            if (unread > 0)
                item.put("unread", unread);
            dialogs.add(item);
        }
        return Store.page(dialogs, r.offset(), r.count(20));
    }

    static long peerParam(Request r) throws ApiError {
        if (r.lng("chat_id", 0) > 0)
            return CHAT_BASE + r.lng("chat_id", 0);
        long peer = r.lng("peer_id", 0);
        if (peer == 0)
            peer = r.lng("user_id", 0);
        if (peer == 0)
            throw ApiError.param("user_id");
        return peer;
    }

    /** messages.getHistory: one conversation, newest first (rev=1: oldest first). */
    static Object getHistory(Request r) throws ApiError, JSONException {
        long me = r.me();
        long peer = peerParam(r);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : mailbox(r.store, me))
            if (peer(m, me) == peer)
                list.add(m);
        if (r.flag("rev"))
            Collections.reverse(list);
        return page(r.store, list, me, r.offset(), r.count(20));
    }

    /** messages.get: incoming (out=1: outgoing) messages; filters 1 unread, 2 not from a chat, 8 important. */
    static Object get(Request r) throws ApiError, JSONException {
        long me = r.me();
        boolean out = r.flag("out");
        int filters = r.num("filters", 0);
        long after = r.lng("time_offset", 0) > 0 ? Store.now() - r.lng("time_offset", 0) : 0;
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : mailbox(r.store, me)) {
            if ((m.optLong("from_id") == me) != out)
                continue;
            if ((filters & 1) != 0 && m.optInt("read_state") != 0)
                continue;
            if ((filters & 2) != 0 && isChat(m))
                continue;
            if ((filters & 8) != 0 && !m.optBoolean("important"))
                continue;
            if (m.optLong("date") < after)
                continue;
            list.add(m);
        }
        return page(r.store, list, me, r.offset(), r.count(20));
    }

    static Object getById(Request r) throws ApiError, JSONException {
        long me = r.me();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (long id : r.ids("message_ids")) {
            JSONObject m = r.store.find("messages", id);
            if (m != null && visible(r.store, m, me))
                list.add(m);
        }
        return page(r.store, list, me, 0, list.size());
    }

    /** messages.search: the user's messages whose text holds q (case ignored), newest first. */
    static Object search(Request r) throws ApiError, JSONException {
        long me = r.me();
        String q = r.str("q").toLowerCase();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : mailbox(r.store, me))
            if (m.optString("body").toLowerCase().contains(q))
                list.add(m);
        return page(r.store, list, me, r.offset(), r.count(20));
    }

    /** The users a message concerns: both sides of a dialog, or every member of a chat. */
    static List<Long> parties(Store store, JSONObject m) {
        if (isChat(m))
            return chatUsers(store, m.optLong("chat_id"));
        List<Long> ids = new ArrayList<Long>();
        ids.add(m.optLong("from_id"));
        if (m.optLong("to_id") != m.optLong("from_id"))
            ids.add(m.optLong("to_id"));
        return ids;
    }

    /** Puts a new message into the table and its long-poll events (4, and 80 for the others). */
    static JSONObject deliver(Store store, JSONObject m) throws JSONException {
        m.put("id", store.nextId("messages"));
        if (!m.has("date"))
            m.put("date", Store.now());
        m.put("read_state", 0);
        store.table("messages").add(m);
        long from = m.optLong("from_id");
        for (long user : parties(store, m)) {
            boolean out = user == from;
            int flags = 1 | (out ? 2 : 0) | (isChat(m) ? 16 : 0);
            JSONObject extra = new JSONObject();
            JSONArray attachments = m.optJSONArray("attachments");
            for (int i = 0; attachments != null && i < attachments.length(); i++) {
                JSONObject a = attachments.getJSONObject(i);
                String type = a.optString("type");
                JSONObject body = a.optJSONObject(type);
                extra.put("attach" + (i + 1) + "_type", type);
                if (body != null)
                    extra.put("attach" + (i + 1), body.optLong("owner_id") + "_" + body.optLong("id"));
            }
            JSONArray fwd = m.optJSONArray("fwd");
            if (fwd != null && fwd.length() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < fwd.length(); i++)
                    sb.append(i > 0 ? "," : "").append(from).append('_').append(fwd.optLong(i));
                extra.put("fwd", sb.toString());
            }
            if (isChat(m))
                extra.put("from", String.valueOf(from));
            if (m.has("action")) {
                extra.put("source_act", m.getString("action"));
                if (m.has("action_mid"))
                    extra.put("source_mid", String.valueOf(m.getLong("action_mid")));
                if (m.has("action_text"))
                    extra.put("source_text", m.getString("action_text"));
            }
            event(store, user, new JSONArray().put(4).put(m.getLong("id")).put(flags).put(peer(m, user))
                    .put(m.optLong("date")).put(m.optString("title", isChat(m) ? "" : "..."))
                    .put(m.optString("body")).put(extra));
            if (!out)
                event(store, user, new JSONArray().put(80).put(unreadDialogs(store, user)).put(0));
        }
        return m;
    }

    /** messages.send: to user_id (or peer_id; -group id a community that takes messages) or chat_id; text, attachments, forwarded messages or a sticker. */
    static Object send(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject m = new JSONObject().put("from_id", me);
        long peer = peerParam(r);
        if (peer >= CHAT_BASE) {
            if (!chatUsers(r.store, peer - CHAT_BASE).contains(me))
                throw new ApiError(7, "Permission to perform this action is denied");
            m.put("chat_id", peer - CHAT_BASE);
        } else if (peer < 0) {
            JSONObject g = r.store.find("groups", -peer);
            if (g == null || !g.optBoolean("messages_enabled"))
                throw new ApiError(901, "Can't send messages for users without permission");
            m.put("to_id", peer);
        } else {
            r.user(peer);
            m.put("to_id", peer);
        }
        String text = r.str("message", "");
        JSONArray attachments = WallMethods.attachments(r.store, r.str("attachment", null));
        if (r.has("sticker_id"))
            attachments.put(WallMethods.sticker(r.num("sticker_id", 0)));
        JSONArray fwd = new JSONArray();
        for (long id : r.ids("forward_messages")) {
            JSONObject f = r.store.find("messages", id);
            if (f != null && visible(r.store, f, me))
                fwd.put(id);
        }
        if (text.trim().isEmpty() && attachments.length() == 0 && fwd.length() == 0)
            throw ApiError.param("message");
        m.put("body", text);
        if (r.has("title"))
            m.put("title", r.str("title", ""));
        if (attachments.length() > 0)
            m.put("attachments", attachments);
        if (fwd.length() > 0)
            m.put("fwd", fwd);
        return deliver(r.store, m).getLong("id");
    }

    static Object delete(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject result = new JSONObject();
        for (long id : r.ids("message_ids")) {
            JSONObject m = r.store.find("messages", id);
            boolean done = m != null && visible(r.store, m, me);
            if (done) {
                if (!m.has("deleted"))
                    m.put("deleted", new JSONArray());
                m.getJSONArray("deleted").put(me);
                event(r.store, me, new JSONArray().put(2).put(id).put(128).put(peer(m, me)));
            }
            result.put(String.valueOf(id), done ? 1 : 0);
        }
        return result;
    }

    static Object deleteDialog(Request r) throws ApiError, JSONException {
        long me = r.me();
        long peer = peerParam(r);
        for (JSONObject m : mailbox(r.store, me))
            if (peer(m, me) == peer) {
                if (!m.has("deleted"))
                    m.put("deleted", new JSONArray());
                m.getJSONArray("deleted").put(me);
            }
        return 1;
    }

    /**
     * messages.markAsRead: marks the given incoming messages (or all of peer_id's) read; the reader
     * gets events 3 (unread flag reset), 6 and 80, the sender 3 and 7.
     */
    static Object markAsRead(Request r) throws ApiError, JSONException {
        long me = r.me();
        List<JSONObject> marked = new ArrayList<JSONObject>();
        if (r.has("message_ids")) {
            for (long id : r.ids("message_ids")) {
                JSONObject m = r.store.find("messages", id);
                if (m != null && visible(r.store, m, me))
                    marked.add(m);
            }
        } else {
            long peer = peerParam(r);
            for (JSONObject m : mailbox(r.store, me))
                if (peer(m, me) == peer)
                    marked.add(m);
        }
        Map<Long, Long> lastByPeer = new LinkedHashMap<Long, Long>();
        for (JSONObject m : marked) {
            if (m.optLong("from_id") == me || m.optInt("read_state") == 1)
                continue;
            m.put("read_state", 1);
            long peer = peer(m, me);
            lastByPeer.put(peer, Math.max(m.getLong("id"), lastByPeer.containsKey(peer) ? lastByPeer.get(peer) : 0));
            event(r.store, me, new JSONArray().put(3).put(m.getLong("id")).put(1).put(peer));
            long sender = m.optLong("from_id");
            long senderPeer = peer(m, sender);
            event(r.store, sender, new JSONArray().put(3).put(m.getLong("id")).put(1).put(senderPeer));
            event(r.store, sender, new JSONArray().put(7).put(senderPeer).put(m.getLong("id")));
        }
        for (Map.Entry<Long, Long> e : lastByPeer.entrySet())
            event(r.store, me, new JSONArray().put(6).put(e.getKey()).put(e.getValue()));
        if (!lastByPeer.isEmpty())
            event(r.store, me, new JSONArray().put(80).put(unreadDialogs(r.store, me)).put(0));
        return 1;
    }

    static Object markAsImportant(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONArray done = new JSONArray();
        for (long id : r.ids("message_ids")) {
            JSONObject m = r.store.find("messages", id);
            if (m != null && visible(r.store, m, me)) {
                m.put("important", r.num("important", 1) == 1);
                done.put(id);
            }
        }
        return done;
    }

    /** messages.getChat: title, admin and members (user objects when fields are asked for). */
    static Object getChat(Request r) throws ApiError, JSONException {
        long me = r.me();
        long id = r.lng("chat_id");
        JSONObject chat = r.store.find("chats", id);
        if (chat == null || !chatUsers(r.store, id).contains(me))
            throw new ApiError(100, "One of the parameters specified was missing or invalid: chat_id");
        JSONObject o = new JSONObject().put("id", id).put("type", "chat").put("title", chat.optString("title"))
                .put("admin_id", chat.optLong("admin_id"));
        JSONArray users = new JSONArray();
        for (long uid : chatUsers(r.store, id)) {
            JSONObject row = r.store.find("users", uid);
            if (r.has("fields") && row != null)
                users.put(UsersMethods.user(row));
            else
                users.put(uid);
        }
        o.put("users", users);
        if (chat.has("photo_100"))
            o.put("photo_100", chat.get("photo_100"));
        return o;
    }

    /** messages.createChat: a chat of the user and the given users; its first message is the chat_create action. */
    static Object createChat(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONArray users = new JSONArray().put(me);
        for (long id : r.ids("user_ids")) {
            r.user(id);
            if (id != me)
                users.put(id);
        }
        if (users.length() < 2)
            throw ApiError.param("user_ids");
        long id = r.store.nextId("chats");
        String title = r.str("title", "");
        r.store.table("chats").add(new JSONObject().put("id", id).put("title", title).put("admin_id", me).put("users", users));
        deliver(r.store, new JSONObject().put("from_id", me).put("chat_id", id).put("body", "")
                .put("action", "chat_create").put("action_text", title));
        return id;
    }

    /** The dialogs with the users they name and the counters: {"dialogs", "users", "counters"}. */
    static Object dialogsWithUsers(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject out = new JSONObject();
        ApiServer.Executed reply = new ApiServer.Executed(out);
        Object dialogs = reply.call(r, "messages.getDialogs", "count", r.num("count", 20), "offset", r.offset(),
                "unread", r.str("unread", null));
        if (dialogs == null)
            return reply;
        out.put("dialogs", dialogs);
        Set<Long> ids = new LinkedHashSet<Long>();
        JSONArray items = ((JSONObject) dialogs).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject m = items.getJSONObject(i).getJSONObject("message");
            ids.add(m.optLong("user_id"));
            JSONArray active = m.optJSONArray("chat_active");
            for (int j = 0; active != null && j < active.length(); j++)
                ids.add(active.optLong(j));
        }
        JSONArray users = new JSONArray();
        for (long id : ids) {
            JSONObject row = r.store.find("users", id);
            if (row != null && id != me)
                users.put(UsersMethods.user(row));
        }
        out.put("users", users);
        Object counters = reply.call(r, "account.getCounters");
        if (counters != null)
            out.put("counters", counters);
        return reply;
    }

    /** store.getProducts: the sticker packs ("sticker_products" rows), with their sticker ids when extended. */
    static Object products(Request r) throws ApiError, JSONException {
        r.me();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject p : r.store.table("sticker_products")) {
            JSONObject o = new JSONObject().put("id", p.getLong("id")).put("type", "stickers").put("title", p.optString("title"))
                    .put("purchased", 1).put("active", p.optInt("active", 1)).put("base_url", r.server.url() + "/stickers/");
            if (r.flag("extended"))
                o.put("stickers", new JSONObject().put("sticker_ids", p.optJSONArray("sticker_ids"))
                        .put("base_url", r.server.url() + "/stickers/"));
            list.add(o);
        }
        return Store.page(list, 0, list.size());
    }

    /** /stickers/<id>/<size>.png: a sticker's picture, a plain round placeholder in a colour of its id. */
    static void stickerImage(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        int id, size;
        try {
            id = Integer.parseInt(parts[2]);
            size = Math.max(16, Math.min(512, Integer.parseInt(parts[3].replace(".png", ""))));
        } catch (RuntimeException e) {
            ApiServer.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        System.setProperty("java.awt.headless", "true");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.getHSBColor((id * 37 % 360) / 360f, 0.6f, 0.9f));
        g.fillOval(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        ApiServer.send(ex, 200, "image/png", out.toByteArray());
    }

    // ---- long poll ----

    /** Adds one long-poll event for a user; its number (ts) is the row's id. */
    static void event(Store store, long user, JSONArray update) throws JSONException {
        long ts = store.nextId("lp_events");
        store.table("lp_events").add(new JSONObject().put("id", ts).put("user_id", user).put("update", update));
    }

    static long lastTs(Store store) {
        return store.nextId("lp_events") - 1;
    }

    /** The users who share a conversation with the user (they see the user's online state). */
    static Set<Long> contacts(Store store, long user) {
        Set<Long> ids = new LinkedHashSet<Long>();
        for (JSONObject m : mailbox(store, user))
            for (long id : parties(store, m))
                if (id != user)
                    ids.add(id);
        return ids;
    }

    static void setOnline(Store store, long user, boolean online) throws JSONException {
        JSONObject row = store.find("users", user);
        if (row == null || row.optInt("online") == (online ? 1 : 0))
            return;
        row.put("online", online ? 1 : 0);
        if (!online)
            row.put("last_seen", new JSONObject().put("time", Store.now()));
        for (long id : contacts(store, user))
            event(store, id, new JSONArray().put(online ? 8 : 9).put(-user).put(0));
    }

    /** messages.getLongPollServer: {key, server, ts}; the user counts as online from here. */
    static Object getLongPollServer(Request r) throws ApiError, JSONException {
        long me = r.me();
        // Each user gets one key, made on the first call and reused afterwards, and nothing here
        // ever expires it. The real long-poll service expires keys, and a client then receives
        // failed 2 and must call getLongPollServer again.
        JSONObject row = r.store.first("lp_keys", "user_id", me);
        if (row == null) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 4; i++)
                key.append(Long.toHexString(r.server.random.nextLong() & Long.MAX_VALUE));
            row = new JSONObject().put("user_id", me).put("key", key.toString());
            r.store.table("lp_keys").add(row);
        }
        setOnline(r.store, me, true);
        String host = r.server.url().substring(r.server.url().indexOf("://") + 3);
        return new JSONObject().put("key", row.getString("key")).put("server", host + "/im").put("ts", lastTs(r.store));
    }

    static Object setOffline(Request r) throws ApiError, JSONException {
        setOnline(r.store, r.me(), false);
        return 1;
    }

    /**
     * The long-poll request (act=a_check, key, ts, wait): the user's events after ts, waiting up to
     * wait seconds (at most 90) for the first one; {"ts": last, "updates": [...]}. An unknown key
     * answers {"failed": 2}.
     */
    static void longPoll(ApiServer s, HttpExchange ex) throws IOException {
        Map<String, String> p = ApiServer.params(ex);
        Store store = s.store;
        JSONObject reply = new JSONObject();
        try {
            long ts;
            int wait;
            try {
                ts = Long.parseLong(p.get("ts"));
                wait = p.get("wait") == null ? 25 : Math.min(90, Integer.parseInt(p.get("wait")));
            } catch (RuntimeException e) {
                // Here failed 1 comes only from a ts or wait that cannot be parsed. The real
                // long-poll service sends failed 1 when a ts is older than the events it still
                // keeps, and this code never makes that check: any old ts simply receives every
                // matching row.
                ApiServer.send(ex, 200, reply.put("failed", 1).put("ts", lastTsLocked(store)));
                return;
            }
            long user;
            synchronized (store) {
                JSONObject key = store.first("lp_keys", "key", p.get("key"));
                user = key == null ? 0 : key.getLong("user_id");
            }
            if (user == 0 || !"a_check".equals(p.get("act"))) {
                ApiServer.send(ex, 200, reply.put("failed", 2));
                return;
            }
            long deadline = System.currentTimeMillis() + wait * 1000L;
            JSONArray updates = new JSONArray();
            long last;
            synchronized (store) {
                while (true) {
                    last = lastTs(store);
                    for (JSONObject e : store.table("lp_events"))
                        if (e.getLong("id") > ts && e.getLong("user_id") == user)
                            updates.put(e.getJSONArray("update"));
                    long left = deadline - System.currentTimeMillis();
                    if (updates.length() > 0 || left <= 0)
                        break;
                    try {
                        store.wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            reply.put("ts", last).put("updates", updates);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ApiServer.send(ex, 200, reply);
    }

    static long lastTsLocked(Store store) {
        synchronized (store) {
            return lastTs(store);
        }
    }
}
