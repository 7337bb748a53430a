/*
 * Stand-in for the social network's API server (not the real service): walls, posts, comments,
 * likes, reposts, the news feed and its bans, notifications, bookmarks, polls, reports and wiki
 * pages (part 2). Posts are rows of "posts", their comments rows of "comments", likes rows of
 * "likes" {type, owner_id, item_id, user_id}; counts are worked out from those rows on each read.
 */
package standin.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Method names are bound to handlers in register, and each handler reads its parameters from the
 * Request and reads or changes JSON rows of the Store directly. Posts reach callers through
 * postView, which wall.get, wall.getById, the feeds, bookmarks and notifications all share;
 * collectIds then gathers the ids those views name so that addProfiles can attach profiles and
 * groups. News feeds run sources, then feed, then feedPage, and newsfeed.getComments, the
 * recommendations and the catalog reuse feed or feedPage for their own item lists.
 */
public class WallMethods {

    static void register(ApiServer s) {
        s.register("wall.get", WallMethods::get);
        s.register("wall.getById", WallMethods::getById);
        s.register("wall.post", WallMethods::post);
        s.register("wall.edit", WallMethods::edit);
        s.register("wall.delete", WallMethods::delete);
        s.register("wall.pin", r -> pin(r, true));
        s.register("wall.unpin", r -> pin(r, false));
        s.register("newsfeed.getLists", WallMethods::lists);
        s.register("execute.getFaves", WallMethods::faves);
        s.register("execute.getCatalogCategories", WallMethods::catalogCategories);
        s.register("execute.getCatalogFeed", WallMethods::catalogFeed);
        s.register("wall.repost", WallMethods::repost);
        s.register("wall.getComments", WallMethods::getComments);
        s.registerGuarded("wall.createComment", WallMethods::createComment);
        s.register("wall.editComment", WallMethods::editComment);
        s.register("wall.deleteComment", WallMethods::deleteComment);
        s.register("likes.add", WallMethods::likesAdd);
        s.register("likes.delete", WallMethods::likesDelete);
        s.register("likes.getList", WallMethods::likesList);
        s.register("newsfeed.get", WallMethods::newsfeed);
        s.register("newsfeed.getRecommended", WallMethods::recommended);
        s.register("newsfeed.addBan", WallMethods::addBan);
        s.register("newsfeed.deleteBan", WallMethods::deleteBan);
        s.register("newsfeed.getBanned", WallMethods::getBanned);
        s.register("newsfeed.getComments", WallMethods::commented);
        s.register("newsfeed.unsubscribe", WallMethods::unsubscribe);
        s.register("notifications.get", WallMethods::notifications);
        s.register("notifications.markAsViewed", WallMethods::markAsViewed);
        s.register("fave.getUsers", WallMethods::faveUsers);
        s.register("fave.getPosts", WallMethods::favePosts);
        s.register("fave.getPhotos", r -> faveLiked(r, "photo", "photos"));
        s.register("fave.getVideos", r -> faveLiked(r, "video", "videos"));
        s.register("fave.getLinks", WallMethods::faveLinks);
        s.register("polls.getById", WallMethods::pollGet);
        s.register("polls.getVoters", WallMethods::pollVoters);
        s.register("polls.addVote", WallMethods::pollAddVote);
        s.register("polls.deleteVote", WallMethods::pollDeleteVote);
        s.register("polls.create", WallMethods::pollCreate);
        s.register("polls.edit", WallMethods::pollEdit);
        for (String name : new String[]{"wall.reportPost", "wall.reportComment", "photos.report",
                "photos.reportComment", "video.report", "video.reportComment"})
            s.register(name, WallMethods::report);
        s.register("pages.get", WallMethods::pageGet);
    }

    // ---- attachments ----

    static final Pattern ATTACHMENT = Pattern.compile("(photo|video|audio|doc|poll|wall|page)(-?\\d+)_(\\d+)(?:_\\w+)?");

    static String table(String type) {
        switch (type) {
            case "photo": return "photos";
            case "video": return "videos";
            case "audio": return "audios";
            case "doc": return "docs";
            case "poll": return "polls";
            case "wall": return "posts";
            default: return "pages";
        }
    }

    /** The row of an owner's item, or null. */
    static JSONObject item(Store store, String table, long ownerId, long id) {
        for (JSONObject row : store.table(table))
            if (row.optLong("id") == id && row.optLong(table.equals("pages") ? "group_id" : "owner_id") == ownerId)
                return row;
        return null;
    }

    /**
     * The API's attachment objects for an "attachment" parameter (photo1_2,poll-1_5,http://...),
     * resolved against the item tables; an item that is not there keeps just its id and owner.
     */
    static JSONArray attachments(Store store, String param) throws JSONException {
        JSONArray list = new JSONArray();
        if (param == null)
            return list;
        for (String token : param.split(",")) {
            token = token.trim();
            if (token.isEmpty())
                continue;
            if (token.startsWith("http://") || token.startsWith("https://")) {
                // A link gets its own address without the scheme as title and an empty
                // description; the real service reads a link's title and description from the
                // linked page.
                list.put(new JSONObject().put("type", "link").put("link", new JSONObject().put("url", token)
                        .put("title", token.replaceFirst("^https?://", "")).put("description", "")));
                continue;
            }
            Matcher m = ATTACHMENT.matcher(token);
            if (!m.matches())
                continue;
            String type = m.group(1);
            long owner = Long.parseLong(m.group(2));
            long id = Long.parseLong(m.group(3));
            JSONObject row = item(store, table(type), type.equals("page") ? -owner : owner, id);
            JSONObject body;
            if (type.equals("wall") && row != null)
                body = postView(store, row, 0, false);
            else if (type.equals("poll") && row != null)
                body = new JSONObject().put("id", id).put("owner_id", owner).put("question", row.optString("question"));
            else if (row != null)
                body = new JSONObject(row.toString());
            else
                body = new JSONObject().put("id", id).put("owner_id", owner);
            list.put(new JSONObject().put("type", type).put(type, body));
        }
        return list;
    }

    /** A sticker attachment (its pictures are the sticker files the server hands out). */
    static JSONObject sticker(int id) throws JSONException {
        JSONObject s = new JSONObject().put("id", id).put("product_id", 0).put("width", 256).put("height", 256);
        for (int size : new int[]{64, 128, 256})
            s.put("photo_" + size, "/stickers/" + id + "/" + size + ".png");
        return new JSONObject().put("type", "sticker").put("sticker", s);
    }

    // ---- likes ----

    static List<JSONObject> likes(Store store, String type, long owner, long item) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject l : store.table("likes"))
            if (l.optString("type").equals(type) && l.optLong("owner_id") == owner && l.optLong("item_id") == item)
                list.add(l);
        return list;
    }

    static boolean liked(Store store, String type, long owner, long item, long user) {
        for (JSONObject l : likes(store, type, owner, item))
            if (l.optLong("user_id") == user)
                return true;
        return false;
    }

    static JSONObject likeCounts(Store store, String type, long owner, long item, long viewer) throws JSONException {
        return new JSONObject().put("count", likes(store, type, owner, item).size())
                .put("user_likes", liked(store, type, owner, item, viewer) ? 1 : 0).put("can_like", 1).put("can_publish", 1);
    }

    static void like(Store store, String type, long owner, long item, long user) throws JSONException {
        if (!liked(store, type, owner, item, user))
            store.table("likes").add(new JSONObject().put("type", type).put("owner_id", owner).put("item_id", item)
                    .put("user_id", user).put("date", Store.now()));
    }

    static String likeType(Request r) throws ApiError {
        String type = r.str("type");
        return type.equals("comment") ? "comment" : type;
    }

    static Object likesAdd(Request r) throws ApiError, JSONException {
        long me = r.me();
        String type = likeType(r);
        long owner = r.lng("owner_id", me);
        long item = r.lng("item_id");
        if (type.equals("post") && findPost(r.store, owner, item) == null)
            throw new ApiError(100, "One of the parameters specified was missing or invalid: item_id");
        like(r.store, type, owner, item, me);
        return new JSONObject().put("likes", likes(r.store, type, owner, item).size());
    }

    static Object likesDelete(Request r) throws ApiError, JSONException {
        long me = r.me();
        String type = likeType(r);
        long owner = r.lng("owner_id", me);
        long item = r.lng("item_id");
        r.store.table("likes").removeIf(l -> l.optString("type").equals(type) && l.optLong("owner_id") == owner
                && l.optLong("item_id") == item && l.optLong("user_id") == me);
        return new JSONObject().put("likes", likes(r.store, type, owner, item).size());
    }

    /** likes.getList: the users who liked an item (filter copies: who reposted a post), as profiles. */
    static Object likesList(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me), item = r.lng("item_id");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        if ("copies".equals(r.str("filter", "likes"))) {
            JSONObject post = findPost(r.store, owner, item);
            if (post != null)
                for (JSONObject p : reposts(r.store, post))
                    rows.add(new JSONObject().put("user_id", p.optLong("owner_id")));
        } else
            rows = likes(r.store, likeType(r), owner, item);
        List<JSONObject> users = new ArrayList<JSONObject>();
        for (JSONObject row : rows)
            if (row.optLong("user_id") > 0)
                users.add(UsersMethods.user(r.user(row.optLong("user_id"))));
        // Entries are always full user profiles here, whatever extended says, while the real
        // likes.getList answers bare user ids unless extended=1.
        return Store.page(users, r.offset(), r.count(100));
    }

    // ---- posts ----

    static JSONObject findPost(Store store, long owner, long id) {
        JSONObject p = item(store, "posts", owner, id);
        return p == null || p.optBoolean("deleted") ? null : p;
    }

    static List<JSONObject> reposts(Store store, JSONObject post) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject p : store.table("posts"))
            if (!p.optBoolean("deleted") && p.optLong("copy_owner_id") == post.optLong("owner_id")
                    && p.optLong("copy_post_id") == post.optLong("id") && p.has("copy_post_id"))
                list.add(p);
        return list;
    }

    static int commentCount(Store store, JSONObject post) {
        int n = 0;
        for (JSONObject c : store.table("comments"))
            if (!c.optBoolean("deleted") && c.optLong("owner_id") == post.optLong("owner_id") && c.optLong("post_id") == post.optLong("id"))
                n++;
        return n;
    }

    /** The API's post object for a viewer; copy history (one level) when withCopy. */
    static JSONObject postView(Store store, JSONObject row, long viewer, boolean withCopy) throws JSONException {
        JSONObject o = new JSONObject();
        long owner = row.optLong("owner_id");
        long id = row.optLong("id");
        o.put("id", id).put("owner_id", owner).put("from_id", row.optLong("from_id", owner))
                .put("date", row.optLong("date")).put("text", row.optString("text"))
                .put("post_type", row.optString("post_type", "post"));
        if (row.optLong("signer_id") != 0)
            o.put("signer_id", row.getLong("signer_id"));
        JSONObject wallOwner = owner < 0 ? store.find("groups", -owner) : store.find("users", owner);
        if (wallOwner != null && wallOwner.optLong("fixed_post") == id)
            o.put("is_pinned", 1);
        if (row.optBoolean("friends_only"))
            o.put("friends_only", 1);
        JSONArray attachments = row.optJSONArray("attachments");
        if (attachments != null && attachments.length() > 0)
            o.put("attachments", attachments);
        if (row.has("post_source"))
            o.put("post_source", row.get("post_source"));
        else
            o.put("post_source", new JSONObject().put("type", "api"));
        if (withCopy && row.has("copy_post_id")) {
            JSONObject original = item(store, "posts", row.optLong("copy_owner_id"), row.optLong("copy_post_id"));
            if (original != null)
                o.put("copy_history", new JSONArray().put(postView(store, original, viewer, false)));
        }
        o.put("comments", new JSONObject().put("count", commentCount(store, row))
                .put("can_post", row.optBoolean("closed_comments") ? 0 : 1));
        o.put("likes", likeCounts(store, "post", owner, id, viewer));
        boolean reposted = false;
        for (JSONObject p : reposts(store, row))
            reposted |= p.optLong("from_id") == viewer;
        o.put("reposts", new JSONObject().put("count", reposts(store, row).size()).put("user_reposted", reposted ? 1 : 0));
        return o;
    }

    static void addProfiles(Store store, JSONObject reply, Set<Long> ids) throws JSONException {
        addProfiles(store, 0, reply, ids);
    }

    /** {"profiles": [...], "groups": [...]} for the ids (negative ids are communities), as the viewer sees them. */
    static void addProfiles(Store store, long viewer, JSONObject reply, Set<Long> ids) throws JSONException {
        JSONArray profiles = new JSONArray();
        JSONArray groups = new JSONArray();
        for (long id : ids) {
            if (id > 0) {
                JSONObject u = store.find("users", id);
                if (u != null)
                    profiles.put(UsersMethods.user(u));
            } else if (id < 0) {
                JSONObject g = store.find("groups", -id);
                if (g != null)
                    groups.put(GroupsMethods.view(store, g, viewer));
            }
        }
        reply.put("profiles", profiles).put("groups", groups);
    }

    /** The authors a post view names: owner, author, signer, copy owner. */
    static void collectIds(JSONObject post, Set<Long> ids) {
        ids.add(post.optLong("owner_id"));
        ids.add(post.optLong("from_id"));
        ids.add(post.optLong("source_id"));
        ids.add(post.optLong("signer_id"));
        JSONArray copy = post.optJSONArray("copy_history");
        for (int i = 0; copy != null && i < copy.length(); i++)
            collectIds(copy.optJSONObject(i), ids);
        JSONObject thread = post.optJSONObject("comments");
        JSONArray comments = thread == null ? null : thread.optJSONArray("list");
        for (int i = 0; comments != null && i < comments.length(); i++)
            ids.add(comments.optJSONObject(i).optLong("from_id"));
        ids.remove(0L);
    }

    static List<JSONObject> newestFirst(List<JSONObject> posts) {
        Collections.sort(posts, (a, b) -> a.optLong("date") != b.optLong("date")
                ? Long.compare(b.optLong("date"), a.optLong("date")) : Long.compare(b.optLong("id"), a.optLong("id")));
        return posts;
    }

    /** wall.get: an owner's posts, newest first; filter owner/others/all, postponed and suggests are the owner's to see. */
    static Object get(Request r) throws ApiError, JSONException {
        long viewer = r.userId;
        long owner = r.lng("owner_id", viewer);
        String filter = r.str("filter", "all");
        List<JSONObject> posts = new ArrayList<JSONObject>();
        for (JSONObject p : r.store.table("posts")) {
            if (p.optBoolean("deleted") || p.optLong("owner_id") != owner)
                continue;
            String type = p.optString("post_type", "post");
            boolean own = p.optLong("from_id", owner) == owner;
            if (filter.equals("postponed") || filter.equals("suggests")) {
                if (!type.equals(filter.equals("postponed") ? "postpone" : "suggest"))
                    continue;
            } else if (type.equals("postpone") || type.equals("suggest")
                    || (filter.equals("owner") && !own) || (filter.equals("others") && own))
                continue;
            posts.add(p);
        }
        newestFirst(posts);
        JSONArray items = new JSONArray();
        Set<Long> ids = new LinkedHashSet<Long>();
        int offset = r.offset(), count = r.count(20);
        for (int i = offset; i < posts.size() && i < offset + count; i++) {
            JSONObject view = postView(r.store, posts.get(i), viewer, true);
            collectIds(view, ids);
            items.put(view);
        }
        JSONObject reply = new JSONObject().put("count", posts.size()).put("items", items);
        if (r.flag("extended"))
            addProfiles(r.store, r.userId, reply, ids);
        return reply;
    }

    /** wall.getById: posts=owner_post,...; extended adds profiles and groups. */
    static Object getById(Request r) throws ApiError, JSONException {
        JSONArray items = new JSONArray();
        Set<Long> ids = new LinkedHashSet<Long>();
        for (String key : r.str("posts").split(",")) {
            String[] parts = key.trim().split("_");
            if (parts.length != 2)
                continue;
            JSONObject p;
            try {
                p = findPost(r.store, Long.parseLong(parts[0]), Long.parseLong(parts[1]));
            } catch (NumberFormatException e) {
                throw ApiError.param("posts");
            }
            if (p == null)
                continue;
            JSONObject view = postView(r.store, p, r.userId, true);
            collectIds(view, ids);
            items.put(view);
        }
        if (!r.flag("extended"))
            return items;
        JSONObject reply = new JSONObject().put("items", items);
        addProfiles(r.store, r.userId, reply, ids);
        return reply;
    }

    /** Post options shared by wall.post and wall.edit. */
    static void fill(Request r, JSONObject p, long me, long owner) throws ApiError, JSONException {
        String text = r.str("message", "");
        JSONArray attachments = attachments(r.store, r.str("attachments", null));
        if (text.trim().isEmpty() && attachments.length() == 0)
            throw ApiError.param("message");
        p.put("text", text).put("attachments", attachments);
        p.put("from_id", owner < 0 && r.flag("from_group") ? owner : me);
        p.put("signer_id", owner < 0 && r.flag("from_group") && r.flag("signed") ? me : 0);
        p.put("friends_only", r.flag("friends_only"));
        long publish = r.lng("publish_date", 0);
        if (publish > Store.now()) {
            p.put("post_type", "postpone").put("date", publish);
        } else if (!p.has("date")) {
            p.put("date", Store.now());
        }
    }

    /**
     * wall.post: a new post on owner_id's wall (default the user's); with post_id it publishes
     * that suggested or postponed post instead. Answers {"post_id"}.
     */
    static Object post(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me);
        if (r.lng("post_id", 0) != 0) {
            JSONObject p = findPost(r.store, owner, r.lng("post_id", 0));
            if (p == null)
                throw ApiError.param("post_id");
            p.put("post_type", "post").put("date", Store.now());
            if (r.has("message") || r.has("attachments"))
                fill(r, p, p.optLong("from_id", me), owner);
            return new JSONObject().put("post_id", p.getLong("id"));
        }
        if (owner > 0)
            r.user(owner);
        JSONObject p = new JSONObject();
        long id = 1;
        for (JSONObject q : r.store.table("posts"))
            if (q.optLong("owner_id") == owner)
                id = Math.max(id, q.optLong("id") + 1);
        p.put("id", id).put("owner_id", owner).put("post_type", "post").put("post_source", new JSONObject().put("type", "api"));
        fill(r, p, me, owner);
        if (owner < 0 && !r.flag("from_group") && r.flag("suggest"))
            p.put("post_type", "suggest");
        r.store.table("posts").add(p);
        return new JSONObject().put("post_id", id);
    }

    static JSONObject ownPost(Request r, long me) throws ApiError {
        long owner = r.lng("owner_id", me);
        JSONObject p = findPost(r.store, owner, r.lng("post_id"));
        if (p == null)
            throw ApiError.param("post_id");
        if (p.optLong("from_id", owner) != me && owner != me && !(owner < 0 && p.optLong("from_id") == owner))
            throw ApiError.denied();
        return p;
    }

    static Object edit(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject p = ownPost(r, me);
        fill(r, p, p.optLong("from_id", me) == p.optLong("owner_id") && p.optLong("owner_id") < 0 ? me : p.optLong("from_id", me), p.optLong("owner_id"));
        return new JSONObject().put("post_id", p.getLong("id"));
    }

    /** wall.delete: the author's or the wall owner's; on a community wall also any post, by its managers. */
    static Object delete(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me);
        JSONObject p = owner < 0 && GroupsMethods.level(r.store, -owner, me) > 0 ? findPost(r.store, owner, r.lng("post_id")) : ownPost(r, me);
        if (p == null)
            throw ApiError.param("post_id");
        p.put("deleted", true);
        return 1;
    }

    /** wall.repost: object=wall<owner>_<id> onto the user's wall (or group_id's); the repost also likes it. */
    static Object repost(Request r) throws ApiError, JSONException {
        long me = r.me();
        Matcher m = Pattern.compile("wall(-?\\d+)_(\\d+)").matcher(r.str("object"));
        if (!m.matches())
            throw ApiError.param("object");
        JSONObject original = findPost(r.store, Long.parseLong(m.group(1)), Long.parseLong(m.group(2)));
        if (original == null)
            throw ApiError.param("object");
        long owner = r.lng("group_id", 0) > 0 ? -r.lng("group_id", 0) : me;
        long id = 1;
        for (JSONObject q : r.store.table("posts"))
            if (q.optLong("owner_id") == owner)
                id = Math.max(id, q.optLong("id") + 1);
        r.store.table("posts").add(new JSONObject().put("id", id).put("owner_id", owner).put("from_id", owner < 0 ? owner : me)
                .put("date", Store.now()).put("text", r.str("message", "")).put("post_type", "post")
                .put("copy_owner_id", original.getLong("owner_id")).put("copy_post_id", original.getLong("id")));
        like(r.store, "post", original.getLong("owner_id"), original.getLong("id"), me);
        return new JSONObject().put("success", 1).put("post_id", id)
                .put("reposts_count", reposts(r.store, original).size())
                .put("likes_count", likes(r.store, "post", original.getLong("owner_id"), original.getLong("id")).size());
    }

    /** wall.pin / wall.unpin: the post the owner's wall shows first (the owner or a community's manager). */
    static Object pin(Request r, boolean pin) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me);
        JSONObject p = findPost(r.store, owner, r.lng("post_id"));
        if (p == null)
            throw ApiError.param("post_id");
        JSONObject row = owner < 0 ? r.store.find("groups", -owner) : r.store.find("users", owner);
        if (row == null || (owner > 0 ? owner != me : GroupsMethods.level(r.store, -owner, me) < 2))
            throw ApiError.denied();
        if (pin)
            row.put("fixed_post", p.getLong("id"));
        else if (row.optLong("fixed_post") == p.getLong("id"))
            row.remove("fixed_post");
        return 1;
    }

    /** newsfeed.getLists: the user's own news lists {id, title}. */
    static Object lists(Request r) throws ApiError, JSONException {
        List<JSONObject> lists = new ArrayList<JSONObject>();
        for (JSONObject l : r.store.where("news_lists", "user_id", r.me()))
            lists.add(new JSONObject().put("id", l.optLong("id")).put("title", l.optString("title")));
        return Store.page(lists, 0, lists.size());
    }

    /** All bookmarks at once: {"people", "posts" (extended), "photos", "links", "videos"}. */
    static Object faves(Request r) throws ApiError, JSONException {
        JSONObject out = new JSONObject();
        ApiServer.Executed reply = new ApiServer.Executed(out);
        out.put("people", reply.call(r, "fave.getUsers", "fields", r.str("fields", null), "count", 100));
        out.put("posts", reply.call(r, "fave.getPosts", "extended", 1, "count", 100));
        out.put("photos", reply.call(r, "fave.getPhotos", "count", 100));
        out.put("links", reply.call(r, "fave.getLinks", "count", 100));
        out.put("videos", reply.call(r, "fave.getVideos", "count", 100));
        return reply;
    }

    // ---- comments ----

    static JSONObject commentView(Store store, JSONObject c, long viewer) throws JSONException {
        JSONObject o = new JSONObject().put("id", c.getLong("id")).put("from_id", c.optLong("from_id"))
                .put("date", c.optLong("date")).put("text", c.optString("text"));
        if (c.optLong("reply_to_comment") != 0)
            o.put("reply_to_comment", c.getLong("reply_to_comment")).put("reply_to_user", c.optLong("reply_to_user"));
        JSONArray attachments = c.optJSONArray("attachments");
        if (attachments != null && attachments.length() > 0)
            o.put("attachments", attachments);
        o.put("likes", likeCounts(store, "comment", c.optLong("owner_id"), c.getLong("id"), viewer));
        return o;
    }

    static List<JSONObject> comments(Store store, long owner, long post) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : store.table("comments"))
            if (!c.optBoolean("deleted") && c.optLong("owner_id") == owner && c.optLong("post_id") == post)
                list.add(c);
        return list;
    }

    /** wall.getComments: oldest first (sort=desc: newest first); extended adds the authors. */
    static Object getComments(Request r) throws ApiError, JSONException {
        long owner = r.lng("owner_id", r.userId);
        long postId = r.lng("post_id");
        if (findPost(r.store, owner, postId) == null)
            throw ApiError.param("post_id");
        List<JSONObject> list = comments(r.store, owner, postId);
        if ("desc".equals(r.str("sort", "asc")))
            Collections.reverse(list);
        JSONArray items = new JSONArray();
        Set<Long> ids = new LinkedHashSet<Long>();
        int offset = r.offset(), count = r.count(20);
        for (int i = offset; i < list.size() && i < offset + count; i++) {
            items.put(commentView(r.store, list.get(i), r.userId));
            ids.add(list.get(i).optLong("from_id"));
            ids.add(list.get(i).optLong("reply_to_user"));
        }
        ids.remove(0L);
        JSONObject reply = new JSONObject().put("count", list.size()).put("items", items);
        if (r.flag("extended"))
            addProfiles(r.store, r.userId, reply, ids);
        return reply;
    }

    static Object createComment(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me);
        JSONObject post = findPost(r.store, owner, r.lng("post_id"));
        if (post == null)
            throw ApiError.param("post_id");
        if (post.optBoolean("closed_comments"))
            throw new ApiError(213, "Access to status replies denied");
        JSONArray attachments = attachments(r.store, r.str("attachments", null));
        if (r.has("sticker_id"))
            attachments.put(sticker(r.num("sticker_id", 0)));
        String text = r.str("message", r.str("text", ""));
        if (text.trim().isEmpty() && attachments.length() == 0)
            throw ApiError.param("message");
        JSONObject c = new JSONObject().put("id", r.store.nextId("comments")).put("owner_id", owner)
                .put("post_id", post.getLong("id")).put("from_id", owner < 0 && r.flag("from_group") ? owner : me)
                .put("date", Store.now()).put("text", text).put("attachments", attachments);
        long replyTo = r.lng("reply_to_comment", 0);
        JSONObject parent = replyTo == 0 ? null : r.store.find("comments", replyTo);
        if (parent != null)
            c.put("reply_to_comment", replyTo).put("reply_to_user", parent.optLong("from_id"));
        r.store.table("comments").add(c);
        return new JSONObject().put("comment_id", c.getLong("id"));
    }

    static JSONObject ownComment(Request r, long me) throws ApiError {
        JSONObject c = r.store.find("comments", r.lng("comment_id"));
        long owner = r.lng("owner_id", me);
        if (c == null || c.optBoolean("deleted") || c.optLong("owner_id") != owner)
            throw ApiError.param("comment_id");
        if (c.optLong("from_id") != me && owner != me)
            throw ApiError.denied();
        return c;
    }

    static Object editComment(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject c = ownComment(r, me);
        c.put("text", r.str("message", "")).put("attachments", attachments(r.store, r.str("attachments", null)));
        return 1;
    }

    static Object deleteComment(Request r) throws ApiError, JSONException {
        ownComment(r, r.me()).put("deleted", true);
        return 1;
    }

    // ---- news feed ----

    /** The owners whose posts fill the user's feed: the user, friends and communities, less banned ones. */
    static Set<Long> sources(Store store, long me, String filter) {
        Set<Long> friends = new LinkedHashSet<Long>();
        Set<Long> groups = new LinkedHashSet<Long>();
        for (JSONObject f : store.table("friends")) {
            if (f.optLong("user_id") == me)
                friends.add(f.optLong("friend_id"));
            else if (f.optLong("friend_id") == me)
                friends.add(f.optLong("user_id"));
        }
        for (JSONObject g : store.table("group_members"))
            if (g.optLong("user_id") == me)
                groups.add(-g.optLong("group_id"));
        Set<Long> ids = new LinkedHashSet<Long>();
        if (filter == null || filter.isEmpty()) {
            ids.add(me);
            ids.addAll(friends);
            ids.addAll(groups);
        } else {
            for (String s : filter.split(",")) {
                s = s.trim();
                if (s.equals("friends") || s.equals("following"))
                    ids.addAll(friends);
                else if (s.equals("groups") || s.equals("pages"))
                    ids.addAll(groups);
                else if (s.startsWith("list")) {
                    for (JSONObject l : store.where("news_lists", "id", s.substring(4))) {
                        if (l.optLong("user_id") != me)
                            continue;
                        JSONArray members = l.optJSONArray("source_ids");
                        for (int i = 0; members != null && i < members.length(); i++)
                            ids.add(members.optLong(i));
                    }
                } else {
                    try {
                        ids.add(Long.parseLong(s));
                    } catch (NumberFormatException e) {
                        // not an owner id
                    }
                }
            }
        }
        for (JSONObject b : store.where("newsfeed_bans", "user_id", me))
            ids.remove(b.optLong("owner_id"));
        return ids;
    }

    /** One feed item of a post. */
    static JSONObject postItem(Store store, JSONObject post, long viewer) throws JSONException {
        JSONObject view = postView(store, post, viewer, true);
        JSONObject item = new JSONObject(view.toString());
        item.remove("id");
        item.remove("owner_id");
        item.put("type", "post").put("source_id", post.optLong("owner_id")).put("post_id", post.getLong("id"));
        return item;
    }

    /** The feed items of the sources, newest first, by the filters (post, photo, wall_photo, video). */
    static List<JSONObject> feed(Request r, Set<Long> sources, boolean include, String filters) throws ApiError, JSONException {
        long me = r.me();
        long start = r.lng("start_time", 0), end = r.lng("end_time", 0);
        Set<String> types = new LinkedHashSet<String>();
        for (String f : (filters == null || filters.isEmpty() ? "post" : filters).split(","))
            types.add(f.trim());
        List<JSONObject> items = new ArrayList<JSONObject>();
        if (types.contains("post")) {
            List<JSONObject> posts = new ArrayList<JSONObject>();
            for (JSONObject p : r.store.table("posts"))
                if (!p.optBoolean("deleted") && p.optString("post_type", "post").equals("post")
                        && sources.contains(p.optLong("owner_id")) == include)
                    posts.add(p);
            for (JSONObject p : newestFirst(posts))
                items.add(postItem(r.store, p, me));
        }
        if (types.contains("photo") || types.contains("wall_photo") || types.contains("video")) {
            String table = types.contains("video") ? "videos" : "photos";
            String type = types.contains("video") ? "video" : "photo";
            for (JSONObject row : r.store.table(table)) {
                if (sources.contains(row.optLong("owner_id")) != include)
                    continue;
                JSONObject list = new JSONObject().put("count", 1).put("items", new JSONArray().put(new JSONObject(row.toString())));
                items.add(new JSONObject().put("type", type).put("source_id", row.optLong("owner_id"))
                        .put("date", row.optLong("date")).put(type.equals("video") ? "video" : "photos", list));
            }
        }
        items.removeIf(i -> (start > 0 && i.optLong("date") < start) || (end > 0 && i.optLong("date") > end));
        Collections.sort(items, (a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        return items;
    }

    /** A feed page from start_from (a number handed out as next_from) or offset. */
    static Object feedPage(Request r, List<JSONObject> items) throws ApiError, JSONException {
        int from;
        try {
            from = r.has("start_from") ? Integer.parseInt(r.str("start_from", "0")) : r.offset();
        } catch (NumberFormatException e) {
            throw ApiError.param("start_from");
        }
        int count = r.count(50);
        JSONArray page = new JSONArray();
        Set<Long> ids = new LinkedHashSet<Long>();
        for (int i = from; i < items.size() && i < from + count; i++) {
            page.put(items.get(i));
            collectIds(items.get(i), ids);
        }
        JSONObject reply = new JSONObject().put("items", page);
        addProfiles(r.store, r.userId, reply, ids);
        reply.put("next_from", from + count < items.size() ? String.valueOf(from + count) : "");
        return reply;
    }

    static Object newsfeed(Request r) throws ApiError, JSONException {
        long me = r.me();
        return feedPage(r, feed(r, sources(r.store, me, r.str("source_ids", null)), true, r.str("filters", null)));
    }

    /** newsfeed.getRecommended: posts from outside the user's sources, most liked first. */
    static Object recommended(Request r) throws ApiError, JSONException {
        long me = r.me();
        Set<Long> own = sources(r.store, me, null);
        own.add(me);
        List<JSONObject> items = feed(r, own, false, "post");
        Collections.sort(items, (a, b) -> Integer.compare(b.optJSONObject("likes").optInt("count"), a.optJSONObject("likes").optInt("count")));
        return feedPage(r, items);
    }

    static Object addBan(Request r) throws ApiError, JSONException {
        long me = r.me();
        List<Long> owners = new ArrayList<Long>(r.ids("user_ids"));
        for (long g : r.ids("group_ids"))
            owners.add(-Math.abs(g));
        if (owners.isEmpty())
            throw ApiError.param("user_ids");
        for (long owner : owners) {
            boolean known = false;
            for (JSONObject b : r.store.where("newsfeed_bans", "user_id", me))
                known |= b.optLong("owner_id") == owner;
            if (!known)
                r.store.table("newsfeed_bans").add(new JSONObject().put("user_id", me).put("owner_id", owner));
        }
        return 1;
    }

    static Object deleteBan(Request r) throws ApiError, JSONException {
        long me = r.me();
        List<Long> owners = new ArrayList<Long>(r.ids("user_ids"));
        for (long g : r.ids("group_ids"))
            owners.add(-Math.abs(g));
        r.store.table("newsfeed_bans").removeIf(b -> b.optLong("user_id") == me && owners.contains(b.optLong("owner_id")));
        return 1;
    }

    /** newsfeed.getBanned: {"members":[ids],"groups":[ids]}, or the profiles and groups when extended. */
    static Object getBanned(Request r) throws ApiError, JSONException {
        long me = r.me();
        Set<Long> ids = new LinkedHashSet<Long>();
        for (JSONObject b : r.store.where("newsfeed_bans", "user_id", me))
            ids.add(b.optLong("owner_id"));
        JSONObject reply = new JSONObject();
        if (r.flag("extended")) {
            addProfiles(r.store, r.userId, reply, ids);
        } else {
            JSONArray members = new JSONArray(), groups = new JSONArray();
            for (long id : ids) {
                if (id > 0)
                    members.put(id);
                else
                    groups.put(-id);
            }
            reply.put("members", members).put("groups", groups);
        }
        return reply;
    }

    // ---- commented items ----

    /**
     * newsfeed.getComments: the posts, photos, videos and board topics the user commented on and did not
     * unsubscribe from ("comment_unsubscribes" {user_id, type, owner_id, item_id}), by filters, the latest
     * comment first; each item's "comments" holds its last last_comments_count comments in "list".
     */
    static Object commented(Request r) throws ApiError, JSONException {
        long me = r.me();
        Store store = r.store;
        List<JSONObject> items = new ArrayList<JSONObject>();
        Map<JSONObject, Long> latest = new IdentityHashMap<JSONObject, Long>();
        for (JSONObject p : store.table("posts")) {
            List<JSONObject> list = comments(store, p.optLong("owner_id"), p.optLong("id"));
            if (!p.optBoolean("deleted") && follows(r, "post", p.optLong("owner_id"), p.optLong("id"), list))
                thread(r, items, latest, postItem(store, p, me), list);
        }
        for (JSONObject t : store.table("topics")) {
            long group = t.optLong("group_id");
            List<JSONObject> list = BoardMethods.comments(store, group, t.optLong("id"));
            if (!t.optBoolean("deleted") && follows(r, "topic", -group, t.optLong("id"), list))
                thread(r, items, latest, new JSONObject().put("type", "topic").put("source_id", -group)
                        .put("post_id", t.optLong("id")).put("date", t.optLong("created")).put("text", t.optString("title")), list);
        }
        for (String type : new String[] {"photo", "video"})
            for (JSONObject m : store.table(type + "s")) {
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject c : store.table(type + "_comments"))
                    if (c.optLong("owner_id") == m.optLong("owner_id") && c.optLong(type + "_id") == m.optLong("id"))
                        list.add(c);
                if (follows(r, type, m.optLong("owner_id"), m.optLong("id"), list))
                    thread(r, items, latest, new JSONObject().put("type", type).put("source_id", m.optLong("owner_id"))
                            .put("post_id", m.optLong("id")).put("date", m.optLong("date")).put(type.equals("photo") ? "photos" : "video",
                            new JSONObject().put("count", 1).put("items", new JSONArray().put(new JSONObject(m.toString())))), list);
            }
        Collections.sort(items, (a, b) -> Long.compare(latest.get(b), latest.get(a)));
        return feedPage(r, items);
    }

    /** True when the type is asked for, the user wrote one of the comments and did not unsubscribe. */
    static boolean follows(Request r, String type, long owner, long item, List<JSONObject> comments) throws ApiError {
        if (!("," + r.str("filters", "post,photo,video,topic") + ",").contains("," + type + ",")
                || unsubscribed(r, type, owner, item))
            return false;
        for (JSONObject c : comments)
            if (c.optLong("from_id") == r.userId)
                return true;
        return false;
    }

    static boolean unsubscribed(Request r, String type, long owner, long item) throws ApiError {
        for (JSONObject u : r.store.where("comment_unsubscribes", "user_id", r.me()))
            if (u.optString("type").equals(type) && u.optLong("owner_id") == owner && u.optLong("item_id") == item)
                return true;
        return false;
    }

    /** Adds an item with its comments {count, can_post, list}, keyed for sorting by its latest comment. */
    static void thread(Request r, List<JSONObject> items, Map<JSONObject, Long> latest, JSONObject item,
            List<JSONObject> comments) throws ApiError, JSONException {
        JSONArray list = new JSONArray();
        long last = 0;
        for (int i = 0; i < comments.size(); i++) {
            JSONObject c = comments.get(i);
            last = Math.max(last, c.optLong("date"));
            if (i >= comments.size() - r.num("last_comments_count", 0))
                list.put(new JSONObject().put("id", c.optLong("id")).put("from_id", c.optLong("from_id"))
                        .put("date", c.optLong("date")).put("text", c.optString("text")));
        }
        JSONObject counts = item.has("comments") ? item.getJSONObject("comments") : new JSONObject().put("can_post", 1);
        item.put("comments", counts.put("count", comments.size()).put("list", list));
        latest.put(item, last);
        items.add(item);
    }

    /** newsfeed.unsubscribe: the item leaves the user's newsfeed.getComments. */
    static Object unsubscribe(Request r) throws ApiError, JSONException {
        long me = r.me();
        String type = r.str("type");
        long owner = r.lng("owner_id", me), item = r.lng("item_id");
        if (!unsubscribed(r, type, owner, item))
            r.store.table("comment_unsubscribes").add(new JSONObject().put("user_id", me).put("type", type)
                    .put("owner_id", owner).put("item_id", item));
        return 1;
    }

    // ---- news catalog ----

    /** The catalog's categories ("news_catalog" rows): id, title, photo, color, lit, count of sources. */
    static Object catalogCategories(Request r) throws ApiError, JSONException {
        r.me();
        JSONArray list = new JSONArray();
        for (JSONObject c : r.store.table("news_catalog")) {
            JSONArray groups = c.optJSONArray("group_ids");
            list.put(new JSONObject().put("id", c.getLong("id")).put("title", c.optString("title"))
                    .put("photo", c.optString("photo", "")).put("color", c.optInt("color")).put("lit", c.optString("lit", ""))
                    .put("count", groups == null ? 0 : groups.length()));
        }
        return list;
    }

    /**
     * One category: "feed" (with feed=1, the posts of its communities, or of those in filter, a
     * list of owner ids), "groups" (with groups=1, its communities), "my_ids" (the filter) and
     * "total_count" (its communities).
     */
    static Object catalogFeed(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject category = r.store.find("news_catalog", r.lng("id"));
        if (category == null)
            throw ApiError.param("id");
        JSONArray ids = category.optJSONArray("group_ids");
        Set<Long> owners = new LinkedHashSet<Long>();
        for (int i = 0; ids != null && i < ids.length(); i++)
            owners.add(-Math.abs(ids.getLong(i)));
        String filter = r.str("filter", "");
        Set<Long> chosen = new LinkedHashSet<Long>();
        for (long id : r.ids("filter"))
            if (owners.contains(-Math.abs(id)))
                chosen.add(-Math.abs(id));
        JSONObject out = new JSONObject().put("my_ids", chosen.isEmpty() ? "" : filter).put("total_count", owners.size());
        if (r.flag("feed"))
            out.put("feed", feedPage(r, feed(r, chosen.isEmpty() ? owners : chosen, true, "post")));
        if (r.flag("groups")) {
            JSONArray groups = new JSONArray();
            for (long owner : owners) {
                JSONObject g = r.store.find("groups", -owner);
                if (g != null)
                    groups.put(GroupsMethods.view(r.store, g, me));
            }
            out.put("groups", groups);
        }
        return out;
    }

    // ---- notifications ----

    static final Pattern MENTION = Pattern.compile("\\[id(\\d+)\\|[^\\]]*\\]|\\*id(\\d+)\\b|@id(\\d+)\\b");

    static boolean mentions(String text, long user) {
        Matcher m = MENTION.matcher(text == null ? "" : text);
        while (m.find())
            for (int g = 1; g <= 3; g++)
                if (m.group(g) != null && Long.parseLong(m.group(g)) == user)
                    return true;
        return false;
    }

    /**
     * notifications.get: what others did to the user's things, newest first: posts on the user's wall
     * ("wall"), mentions, comments on the user's posts ("comment_post"), replies to the user's
     * comments ("reply_comment"), likes and reposts of the user's posts ("like_post", "copy_post").
     */
    static Object notifications(Request r) throws ApiError, JSONException {
        long me = r.me();
        Store store = r.store;
        List<JSONObject> items = new ArrayList<JSONObject>();
        Set<Long> ids = new LinkedHashSet<Long>();
        for (JSONObject p : store.table("posts")) {
            if (p.optBoolean("deleted") || p.optLong("from_id") == me)
                continue;
            boolean onWall = p.optLong("owner_id") == me;
            if (onWall || mentions(p.optString("text"), me)) {
                JSONObject view = postView(store, p, me, true);
                collectIds(view, ids);
                items.add(new JSONObject().put("type", onWall ? "wall" : "mention").put("date", p.optLong("date"))
                        .put("feedback", view));
            }
        }
        for (JSONObject c : store.table("comments")) {
            if (c.optBoolean("deleted") || c.optLong("from_id") == me)
                continue;
            JSONObject post = findPost(store, c.optLong("owner_id"), c.optLong("post_id"));
            if (post == null)
                continue;
            JSONObject parent = null;
            String type = null;
            if (c.optLong("reply_to_user") == me) {
                JSONObject mine = store.find("comments", c.optLong("reply_to_comment"));
                if (mine != null) {
                    parent = commentView(store, mine, me).put("post", postView(store, post, me, false));
                    type = "reply_comment";
                }
            } else if (post.optLong("from_id", post.optLong("owner_id")) == me) {
                parent = postView(store, post, me, false);
                type = "comment_post";
            }
            if (type == null)
                continue;
            ids.add(c.optLong("from_id"));
            collectIds(post, ids);
            items.add(new JSONObject().put("type", type).put("date", c.optLong("date")).put("parent", parent)
                    .put("feedback", commentView(store, c, me)));
        }
        for (JSONObject p : store.table("posts")) {
            if (p.optBoolean("deleted") || p.optLong("from_id", p.optLong("owner_id")) != me)
                continue;
            JSONArray likers = new JSONArray();
            long last = 0;
            for (JSONObject l : likes(store, "post", p.optLong("owner_id"), p.optLong("id")))
                if (l.optLong("user_id") != me) {
                    likers.put(new JSONObject().put("from_id", l.optLong("user_id")));
                    ids.add(l.optLong("user_id"));
                    last = Math.max(last, l.optLong("date"));
                }
            if (likers.length() > 0)
                items.add(new JSONObject().put("type", "like_post").put("date", last).put("parent", postView(store, p, me, false))
                        .put("feedback", new JSONObject().put("count", likers.length()).put("items", likers)));
            JSONArray copies = new JSONArray();
            last = 0;
            for (JSONObject q : reposts(store, p))
                if (q.optLong("from_id") != me) {
                    copies.put(new JSONObject().put("from_id", q.optLong("owner_id")).put("id", q.optLong("id")));
                    ids.add(q.optLong("owner_id"));
                    last = Math.max(last, q.optLong("date"));
                }
            if (copies.length() > 0)
                items.add(new JSONObject().put("type", "copy_post").put("date", last).put("parent", postView(store, p, me, false))
                        .put("feedback", new JSONObject().put("count", copies.length()).put("items", copies)));
        }
        Collections.sort(items, (a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        JSONObject views = store.first("notification_views", "user_id", me);
        long viewed = views == null ? 0 : views.optLong("time");
        JSONObject reply = (JSONObject) Store.page(items, r.offset(), r.count(30));
        ids.remove(0L);
        addProfiles(store, me, reply, ids);
        reply.put("last_viewed", viewed);
        return reply;
    }

    /** notifications.markAsViewed: 1 when there was something new since the last call. */
    static Object markAsViewed(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject views = r.store.first("notification_views", "user_id", me);
        if (views == null)
            r.store.table("notification_views").add(views = new JSONObject().put("user_id", me));
        long viewed = views.optLong("time");
        JSONObject all = (JSONObject) notifications(r);
        JSONArray items = all.getJSONArray("items");
        boolean fresh = items.length() > 0 && items.getJSONObject(0).optLong("date") > viewed;
        views.put("time", Store.now());
        return fresh ? 1 : 0;
    }

    // ---- bookmarks ----

    static Object faveUsers(Request r) throws ApiError, JSONException {
        long me = r.me();
        List<JSONObject> users = new ArrayList<JSONObject>();
        for (JSONObject f : r.store.where("fave_users", "user_id", me)) {
            JSONObject u = r.store.find("users", f.optLong("fave_id"));
            if (u != null)
                users.add(UsersMethods.user(u));
        }
        return Store.page(users, r.offset(), r.count(50));
    }

    /** fave.getPosts: the posts the user liked, newest like first; extended adds profiles and groups. */
    static Object favePosts(Request r) throws ApiError, JSONException {
        long me = r.me();
        List<JSONObject> liked = new ArrayList<JSONObject>();
        for (JSONObject l : r.store.table("likes"))
            if (l.optString("type").equals("post") && l.optLong("user_id") == me)
                liked.add(l);
        Collections.reverse(liked);
        List<JSONObject> posts = new ArrayList<JSONObject>();
        Set<Long> ids = new LinkedHashSet<Long>();
        for (JSONObject l : liked) {
            JSONObject p = findPost(r.store, l.optLong("owner_id"), l.optLong("item_id"));
            if (p != null) {
                JSONObject view = postView(r.store, p, me, true);
                collectIds(view, ids);
                posts.add(view);
            }
        }
        JSONObject reply = Store.page(posts, r.offset(), r.count(50));
        if (r.flag("extended"))
            addProfiles(r.store, r.userId, reply, ids);
        return reply;
    }

    /** fave.getPhotos / fave.getVideos: the items of a table the user liked. */
    static Object faveLiked(Request r, String type, String table) throws ApiError, JSONException {
        long me = r.me();
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject l : r.store.table("likes"))
            if (l.optString("type").equals(type) && l.optLong("user_id") == me) {
                JSONObject row = item(r.store, table, l.optLong("owner_id"), l.optLong("item_id"));
                if (row != null)
                    rows.add(new JSONObject(row.toString()));
            }
        Collections.reverse(rows);
        return Store.page(rows, r.offset(), r.count(50));
    }

    static Object faveLinks(Request r) throws ApiError, JSONException {
        long me = r.me();
        List<JSONObject> links = new ArrayList<JSONObject>();
        for (JSONObject l : r.store.where("fave_links", "user_id", me)) {
            JSONObject o = new JSONObject(l.toString());
            o.remove("user_id");
            links.add(o);
        }
        return Store.page(links, r.offset(), r.count(50));
    }

    // ---- polls ----

    static JSONObject poll(Request r) throws ApiError {
        long owner = r.lng("owner_id", r.userId);
        JSONObject p = item(r.store, "polls", owner, r.lng("poll_id"));
        if (p == null)
            throw ApiError.param("poll_id");
        return p;
    }

    static JSONObject pollView(JSONObject p, long viewer) throws JSONException {
        JSONArray votes = p.optJSONArray("votes");
        int total = votes == null ? 0 : votes.length();
        long mine = 0;
        for (int i = 0; i < total; i++)
            if (votes.getJSONObject(i).optLong("user_id") == viewer)
                mine = votes.getJSONObject(i).optLong("answer_id");
        JSONArray answers = new JSONArray();
        JSONArray list = p.optJSONArray("answers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            int n = 0;
            for (int j = 0; j < total; j++)
                if (votes.getJSONObject(j).optLong("answer_id") == a.optLong("id"))
                    n++;
            answers.put(new JSONObject().put("id", a.optLong("id")).put("text", a.optString("text")).put("votes", n)
                    .put("rate", total == 0 ? 0 : Math.round(n * 1000.0 / total) / 10.0));
        }
        return new JSONObject().put("id", p.getLong("id")).put("owner_id", p.optLong("owner_id"))
                .put("created", p.optLong("created")).put("question", p.optString("question")).put("votes", total)
                .put("answer_id", mine).put("anonymous", p.optBoolean("anonymous") ? 1 : 0).put("answers", answers);
    }

    static Object pollGet(Request r) throws ApiError, JSONException {
        return pollView(poll(r), r.me());
    }

    /** polls.getVoters: for each of answer_ids {answer_id, users: {count, items}}, ids or with fields profiles. */
    static Object pollVoters(Request r) throws ApiError, JSONException {
        r.me();
        JSONArray votes = poll(r).optJSONArray("votes");
        JSONArray out = new JSONArray();
        for (long answer : r.ids("answer_ids")) {
            List<Long> ids = new ArrayList<Long>();
            for (int i = 0; votes != null && i < votes.length(); i++)
                if (votes.getJSONObject(i).optLong("answer_id") == answer)
                    ids.add(votes.getJSONObject(i).optLong("user_id"));
            out.put(new JSONObject().put("answer_id", answer).put("users",
                    Store.page(r.has("fields") ? UsersMethods.profiles(r, ids) : ids, r.offset(), r.count(100))));
        }
        return out;
    }

    static Object pollAddVote(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject p = poll(r);
        long answer = r.lng("answer_id");
        boolean known = false;
        JSONArray answers = p.optJSONArray("answers");
        for (int i = 0; answers != null && i < answers.length(); i++)
            known |= answers.getJSONObject(i).optLong("id") == answer;
        if (!known)
            throw ApiError.param("answer_id");
        if (!p.has("votes"))
            p.put("votes", new JSONArray());
        JSONArray votes = p.getJSONArray("votes");
        for (int i = 0; i < votes.length(); i++)
            if (votes.getJSONObject(i).optLong("user_id") == me)
                return 0;
        votes.put(new JSONObject().put("user_id", me).put("answer_id", answer));
        return 1;
    }

    static Object pollDeleteVote(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject p = poll(r);
        JSONArray votes = p.optJSONArray("votes");
        JSONArray kept = new JSONArray();
        for (int i = 0; votes != null && i < votes.length(); i++)
            if (votes.getJSONObject(i).optLong("user_id") != me)
                kept.put(votes.get(i));
        p.put("votes", kept);
        return votes != null && kept.length() < votes.length() ? 1 : 0;
    }

    /** polls.create: question, is_anonymous, owner_id, add_answers (a JSON array of texts). */
    static Object pollCreate(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me);
        JSONArray texts;
        try {
            texts = new JSONArray(r.str("add_answers"));
        } catch (JSONException e) {
            throw ApiError.param("add_answers");
        }
        JSONArray answers = new JSONArray();
        for (int i = 0; i < texts.length(); i++)
            answers.put(new JSONObject().put("id", i + 1).put("text", texts.getString(i)));
        JSONObject p = new JSONObject().put("id", r.store.nextId("polls")).put("owner_id", owner).put("created", Store.now())
                .put("question", r.str("question")).put("anonymous", r.flag("is_anonymous")).put("answers", answers)
                .put("votes", new JSONArray());
        r.store.table("polls").add(p);
        return pollView(p, me);
    }

    /** polls.edit: question, add_answers (JSON array), edit_answers (JSON object id: text), delete_answers (JSON array of ids). */
    static Object pollEdit(Request r) throws ApiError, JSONException {
        JSONObject p = poll(r);
        r.me();
        if (r.has("question"))
            p.put("question", r.str("question"));
        JSONArray answers = p.getJSONArray("answers");
        long next = 1;
        for (int i = 0; i < answers.length(); i++)
            next = Math.max(next, answers.getJSONObject(i).optLong("id") + 1);
        try {
            if (r.has("edit_answers")) {
                JSONObject edits = new JSONObject(r.str("edit_answers"));
                for (int i = 0; i < answers.length(); i++) {
                    String id = String.valueOf(answers.getJSONObject(i).optLong("id"));
                    if (edits.has(id))
                        answers.getJSONObject(i).put("text", edits.getString(id));
                }
            }
            JSONArray kept = new JSONArray();
            List<Long> gone = new ArrayList<Long>();
            if (r.has("delete_answers")) {
                JSONArray del = new JSONArray(r.str("delete_answers"));
                for (int i = 0; i < del.length(); i++)
                    gone.add(del.getLong(i));
            }
            for (int i = 0; i < answers.length(); i++)
                if (!gone.contains(answers.getJSONObject(i).optLong("id")))
                    kept.put(answers.get(i));
            if (r.has("add_answers")) {
                JSONArray add = new JSONArray(r.str("add_answers"));
                for (int i = 0; i < add.length(); i++)
                    kept.put(new JSONObject().put("id", next++).put("text", add.getString(i)));
            }
            p.put("answers", kept);
        } catch (JSONException e) {
            throw ApiError.param("answers");
        }
        return 1;
    }

    // ---- reports, pages ----

    /** wall.reportPost / reportComment, photos.report / reportComment, video.report / reportComment. */
    static Object report(Request r) throws ApiError, JSONException {
        long me = r.me();
        String id = r.has("post_id") ? "post_id" : r.has("comment_id") ? "comment_id" : r.has("photo_id") ? "photo_id"
                : r.has("video_id") ? "video_id" : "item_id";
        r.store.table("reports").add(new JSONObject().put("user_id", me).put("method", r.method)
                .put("owner_id", r.lng("owner_id", 0)).put("item_id", r.lng(id)).put("reason", r.num("reason", 0))
                .put("comment", r.str("comment", "")).put("date", Store.now()));
        return 1;
    }

    /** pages.get: a community's wiki page by title (or page_id), with its html when need_html. */
    static Object pageGet(Request r) throws ApiError, JSONException {
        long owner = r.lng("owner_id", 0);
        long group = owner < 0 ? -owner : r.lng("group_id", owner);
        for (JSONObject p : r.store.table("pages")) {
            if (p.optLong("group_id") != group)
                continue;
            if ((r.has("page_id") && p.optLong("id") == r.lng("page_id", 0))
                    || (r.has("title") && p.optString("title").equalsIgnoreCase(r.str("title", ""))) ) {
                JSONObject o = new JSONObject(p.toString());
                if (!r.flag("need_html"))
                    o.remove("html");
                if (!r.flag("need_source"))
                    o.remove("source");
                return o;
            }
        }
        throw new ApiError(140, "Page not found");
    }
}
