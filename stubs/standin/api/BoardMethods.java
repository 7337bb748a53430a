/*
 * Stand-in for the social network's API server (not the real service): community discussion
 * boards (part 2). Topics are rows of "topics" {id, group_id, title, created, created_by,
 * is_closed, is_fixed}, their posts rows of "topic_comments" {id, group_id, topic_id, from_id,
 * date, text, attachments}; the first comment of a topic is its opening text.
 */
package standin.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardMethods {

    static void register(ApiServer s) {
        s.register("board.getTopics", BoardMethods::getTopics);
        s.register("board.addTopic", BoardMethods::addTopic);
        s.register("board.deleteTopic", r -> topicFlag(r, "deleted", true));
        s.register("board.fixTopic", r -> topicFlag(r, "is_fixed", true));
        s.register("board.unfixTopic", r -> topicFlag(r, "is_fixed", false));
        s.register("board.closeTopic", r -> topicFlag(r, "is_closed", true));
        s.register("board.openTopic", r -> topicFlag(r, "is_closed", false));
        s.register("board.getComments", BoardMethods::getComments);
        s.registerGuarded("board.createComment", BoardMethods::createComment);
        s.register("board.editComment", BoardMethods::editComment);
        s.register("board.deleteComment", BoardMethods::deleteComment);
    }

    static long group(Request r) throws ApiError {
        long id = Math.abs(r.lng("group_id"));
        if (r.store.find("groups", id) == null && r.store.where("topics", "group_id", id).isEmpty())
            throw new ApiError(125, "Invalid group id");
        return id;
    }

    static JSONObject topic(Request r, long group) throws ApiError {
        for (JSONObject t : r.store.where("topics", "group_id", group))
            if (t.optLong("id") == r.lng("topic_id") && !t.optBoolean("deleted"))
                return t;
        throw ApiError.param("topic_id");
    }

    static List<JSONObject> comments(Store store, long group, long topic) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : store.table("topic_comments"))
            if (c.optLong("group_id") == group && c.optLong("topic_id") == topic && !c.optBoolean("deleted"))
                list.add(c);
        return list;
    }

    /** True for the community's managers (moderator and up). */
    static boolean manager(Store store, long group, long user) {
        return GroupsMethods.level(store, group, user) > 0;
    }

    static JSONObject commentView(Store store, JSONObject c, long viewer) throws JSONException {
        JSONObject o = new JSONObject().put("id", c.getLong("id")).put("from_id", c.optLong("from_id"))
                .put("date", c.optLong("date")).put("text", c.optString("text"));
        JSONArray attachments = c.optJSONArray("attachments");
        if (attachments != null && attachments.length() > 0)
            o.put("attachments", attachments);
        // Likes are attached to every comment here whatever the request asks, while the real
        // board.getComments adds likes only when need_likes is set.
        o.put("likes", WallMethods.likeCounts(store, "topic_comment", -c.optLong("group_id"), c.getLong("id"), viewer));
        return o;
    }

    /**
     * board.getTopics: fixed topics first, then by last post; with preview the first and last
     * comment texts; extended adds the profiles of the creators and last posters.
     */
    static Object getTopics(Request r) throws ApiError, JSONException {
        // The topic_ids and order parameters are never read: topics are always sorted with fixed
        // ones first, then by the newest post. The real board.getTopics accepts both parameters,
        // to pick topics and to choose their order.
        long group = group(r);
        List<JSONObject> topics = new ArrayList<JSONObject>();
        for (JSONObject t : r.store.where("topics", "group_id", group))
            if (!t.optBoolean("deleted"))
                topics.add(t);
        List<JSONObject> views = new ArrayList<JSONObject>();
        for (JSONObject t : topics) {
            List<JSONObject> list = comments(r.store, group, t.getLong("id"));
            JSONObject last = list.isEmpty() ? null : list.get(list.size() - 1);
            JSONObject o = new JSONObject().put("id", t.getLong("id")).put("title", t.optString("title"))
                    .put("created", t.optLong("created")).put("created_by", t.optLong("created_by"))
                    .put("updated", last == null ? t.optLong("created") : last.optLong("date"))
                    .put("updated_by", last == null ? t.optLong("created_by") : last.optLong("from_id"))
                    .put("is_closed", t.optBoolean("is_closed") ? 1 : 0).put("is_fixed", t.optBoolean("is_fixed") ? 1 : 0)
                    .put("comments", list.size());
            if (r.num("preview", 0) > 0 && last != null) {
                int len = r.num("preview_length", 90);
                String first = list.get(0).optString("text"), text = last.optString("text");
                if ((r.num("preview", 0) & 1) != 0)
                    o.put("first_comment", len > 0 && first.length() > len ? first.substring(0, len) : first);
                if ((r.num("preview", 0) & 2) != 0)
                    o.put("last_comment", len > 0 && text.length() > len ? text.substring(0, len) : text);
            }
            views.add(o);
        }
        views.sort((a, b) -> a.optInt("is_fixed") != b.optInt("is_fixed") ? b.optInt("is_fixed") - a.optInt("is_fixed")
                : Long.compare(b.optLong("updated"), a.optLong("updated")));
        JSONObject reply = Store.page(views, r.offset(), r.count(40));
        reply.put("can_add_topics", r.userId != 0 ? 1 : 0);
        if (r.flag("extended")) {
            Set<Long> ids = new LinkedHashSet<Long>();
            JSONArray items = reply.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                ids.add(items.getJSONObject(i).optLong("created_by"));
                ids.add(items.getJSONObject(i).optLong("updated_by"));
            }
            ids.remove(0L);
            WallMethods.addProfiles(r.store, r.userId, reply, ids);
        }
        return reply;
    }

    static JSONObject newComment(Request r, long group, long topic, long me) throws ApiError, JSONException {
        JSONArray attachments = WallMethods.attachments(r.store, r.str("attachments", null));
        if (r.has("sticker_id"))
            attachments.put(WallMethods.sticker(r.num("sticker_id", 0)));
        String text = r.str(r.has("message") ? "message" : "text", "");
        if (text.trim().isEmpty() && attachments.length() == 0)
            throw ApiError.param("message");
        JSONObject c = new JSONObject().put("id", r.store.nextId("topic_comments")).put("group_id", group)
                .put("topic_id", topic).put("from_id", r.flag("from_group") ? -group : me).put("date", Store.now())
                .put("text", text).put("attachments", attachments);
        r.store.table("topic_comments").add(c);
        return c;
    }

    /** board.addTopic: title, text (the first comment), from_group, attachments; answers the topic id. */
    static Object addTopic(Request r) throws ApiError, JSONException {
        long me = r.me();
        long group = group(r);
        String title = r.str("title");
        long id = 1;
        for (JSONObject t : r.store.where("topics", "group_id", group))
            id = Math.max(id, t.optLong("id") + 1);
        r.store.table("topics").add(new JSONObject().put("id", id).put("group_id", group).put("title", title)
                .put("created", Store.now()).put("created_by", r.flag("from_group") ? -group : me));
        newComment(r, group, id, me);
        return id;
    }

    /** delete, fix, unfix, close, open: managers; the creator may delete a topic. */
    static Object topicFlag(Request r, String flag, boolean value) throws ApiError, JSONException {
        long me = r.me();
        long group = group(r);
        JSONObject t = topic(r, group);
        boolean creator = flag.equals("deleted") && t.optLong("created_by") == me;
        if (!creator && !manager(r.store, group, me))
            throw ApiError.denied();
        t.put(flag, value);
        return 1;
    }

    /** board.getComments: oldest first (sort=desc: newest first), with offset and count; extended adds the authors. */
    static Object getComments(Request r) throws ApiError, JSONException {
        long group = group(r);
        JSONObject t = topic(r, group);
        List<JSONObject> list = comments(r.store, group, t.getLong("id"));
        if ("desc".equals(r.str("sort", "asc")))
            java.util.Collections.reverse(list);
        JSONArray items = new JSONArray();
        Set<Long> ids = new LinkedHashSet<Long>();
        // The start_comment_id parameter is never read, so paging goes only by offset and count,
        // unlike the real board.getComments.
        int offset = r.offset(), count = r.count(20);
        for (int i = offset; i < list.size() && i < offset + count; i++) {
            items.put(commentView(r.store, list.get(i), r.userId));
            ids.add(list.get(i).optLong("from_id"));
        }
        JSONObject reply = new JSONObject().put("count", list.size()).put("items", items);
        if (r.flag("extended"))
            WallMethods.addProfiles(r.store, r.userId, reply, ids);
        return reply;
    }

    static Object createComment(Request r) throws ApiError, JSONException {
        long me = r.me();
        long group = group(r);
        JSONObject t = topic(r, group);
        if (t.optBoolean("is_closed") && !manager(r.store, group, me))
            throw ApiError.denied();
        return newComment(r, group, t.getLong("id"), me).getLong("id");
    }

    static JSONObject ownComment(Request r, long group, long me) throws ApiError, JSONException {
        JSONObject t = topic(r, group);
        for (JSONObject c : comments(r.store, group, t.getLong("id")))
            if (c.getLong("id") == r.lng("comment_id")) {
                if (c.optLong("from_id") != me && !(c.optLong("from_id") == -group && manager(r.store, group, me))
                        && !manager(r.store, group, me))
                    throw ApiError.denied();
                return c;
            }
        throw ApiError.param("comment_id");
    }

    static Object editComment(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject c = ownComment(r, group(r), me);
        c.put("text", r.str("message", "")).put("attachments", WallMethods.attachments(r.store, r.str("attachments", null)));
        return 1;
    }

    static Object deleteComment(Request r) throws ApiError, JSONException {
        long me = r.me();
        ownComment(r, group(r), me).put("deleted", true);
        return 1;
    }
}
