/*
 * Stand-in for the social network's API server (not the real service): photos and photo albums,
 * videos, audio and playlists, and documents (tables photos, albums, photo_tags, photo_comments,
 * videos, video_albums, video_tags, video_comments, audios, audio_albums, lyrics, docs, files;
 * seed media.json), the upload servers they hand out (/upload/...), the files stored there and
 * the seed files (/files/...), and the searches of posts and communities (wall.search,
 * newsfeed.search, groups.search).
 */
package standin.api;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaMethods {
    /** Photo copies by type and width (all served from the one stored file). */
    static final String[] SIZE_TYPES = {"s", "m", "x", "y", "z", "w"};
    static final int[] SIZE_WIDTHS = {75, 130, 604, 807, 1280, 2560};
    /** System photo albums: profile, wall, saved (and -3, photos sent in messages, never listed). */
    static final long[] SYSTEM_ALBUMS = {-6, -7, -15};
    static final String[] SYSTEM_TITLES = {"Profile photos", "Wall photos", "Saved photos"};
    static final String[] PRIVACY = {"all", "friends", "friends_of_friends", "only_me"};

    final ApiServer server;
    final Store store;
    final Path dir;

    MediaMethods(ApiServer server) throws IOException {
        this.server = server;
        this.store = server.store;
        this.dir = Files.createTempDirectory("standin-files");
        dir.toFile().deleteOnExit();
    }

    static void register(ApiServer s) {
        MediaMethods m;
        try {
            m = new MediaMethods(s);
            m.absoluteUrls();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        s.register("photos.getAlbums", m::getAlbums);
        s.register("photos.createAlbum", m::createAlbum);
        s.register("photos.editAlbum", m::editAlbum);
        s.register("photos.deleteAlbum", m::deleteAlbum);
        s.register("photos.get", m::photosGet);
        s.register("photos.getAll", m::photosGetAll);
        s.register("photos.getUserPhotos", m::userPhotos);
        s.register("photos.getById", m::photosGetById);
        s.register("photos.copy", m::copy);
        s.register("photos.edit", m::photosEdit);
        s.register("photos.delete", m::photosDelete);
        s.register("photos.makeCover", m::makeCover);
        s.register("photos.move", m::move);
        s.register("photos.getTags", m::getTags);
        s.register("photos.confirmTag", r -> m.tag(r, true));
        s.register("photos.removeTag", r -> m.tag(r, false));
        s.register("photos.getComments", r -> m.comments(r, "photo"));
        s.register("photos.createComment", r -> m.createComment(r, "photo"));
        s.register("photos.editComment", r -> m.editComment(r, "photo"));
        s.register("photos.deleteComment", r -> m.deleteComment(r, "photo"));
        s.register("photos.getUploadServer", r -> m.uploadServer(r, "album"));
        s.register("photos.getWallUploadServer", r -> m.uploadServer(r, "wall"));
        s.register("photos.getOwnerPhotoUploadServer", r -> m.uploadServer(r, "owner"));
        s.register("photos.getMessagesUploadServer", r -> m.uploadServer(r, "message"));
        s.register("photos.save", r -> m.savePhotos(r, "album"));
        s.register("photos.saveWallPhoto", r -> m.savePhotos(r, "wall"));
        s.register("photos.saveMessagesPhoto", r -> m.savePhotos(r, "message"));
        s.register("photos.saveOwnerPhoto", m::saveOwnerPhoto);
        s.register("video.get", m::videoGet);
        s.register("video.getAlbums", m::videoAlbums);
        s.register("video.getUserVideos", m::userVideos);
        s.register("video.search", m::videoSearch);
        s.register("video.add", m::videoAdd);
        s.register("video.delete", m::videoDelete);
        s.register("video.removeFromAlbum", m::removeFromAlbum);
        s.register("video.edit", m::videoEdit);
        s.register("video.save", m::videoSave);
        s.register("video.getComments", r -> m.comments(r, "video"));
        s.register("video.createComment", r -> m.createComment(r, "video"));
        s.register("video.editComment", r -> m.editComment(r, "video"));
        s.register("video.deleteComment", r -> m.deleteComment(r, "video"));
        s.register("audio.get", m::audioGet);
        s.register("audio.search", m::audioSearch);
        s.register("audio.getPopular", m::popular);
        s.register("audio.getRecommendations", m::recommendations);
        s.register("audio.add", m::audioAdd);
        s.register("audio.delete", m::audioDelete);
        s.register("audio.edit", m::audioEdit);
        s.register("audio.getLyrics", m::lyrics);
        s.register("audio.getAlbums", m::audioAlbums);
        s.register("audio.addAlbum", m::addAudioAlbum);
        s.register("audio.deleteAlbum", m::deleteAudioAlbum);
        s.register("audio.moveToAlbum", m::moveToAlbum);
        s.register("audio.setBroadcast", m::setBroadcast);
        s.register("audio.getUploadServer", r -> m.uploadServer(r, "audio"));
        s.register("audio.save", m::audioSave);
        s.register("docs.get", m::docsGet);
        s.register("docs.getById", m::docsGetById);
        s.register("docs.search", m::docsSearch);
        s.register("docs.add", m::docsAdd);
        s.register("docs.edit", m::docsEdit);
        s.register("docs.delete", m::docsDelete);
        s.register("docs.getUploadServer", r -> m.uploadServer(r, "doc"));
        s.register("docs.save", m::docsSave);
        s.register("groups.search", m::groupsSearch);
        s.register("wall.search", m::wallSearch);
        s.register("newsfeed.search", m::newsSearch);
        s.context("/upload/", m::upload);
        s.context("/files/", m::file);
    }

    /** Seed urls are written as /files/... and /stickers/...: they get this server's address. */
    void absoluteUrls() throws JSONException {
        synchronized (store) {
            for (String table : new String[]{"photos", "albums", "videos", "video_albums", "audios", "docs"})
                for (JSONObject row : store.table(table))
                    absolute(row);
        }
    }

    void absolute(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = o.get(key);
                if (v instanceof String && (((String) v).startsWith("/files/") || ((String) v).startsWith("/stickers/")))
                    o.put(key, server.url() + v);
                else
                    absolute(v);
            }
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++)
                absolute(a.get(i));
        }
    }

    // ---- common ----

    /** The row of an owner's item, or null. */
    JSONObject item(String table, long owner, long id) {
        for (JSONObject row : store.table(table))
            if (row.optLong("id") == id && row.optLong("owner_id") == owner)
                return row;
        return null;
    }

    JSONObject required(String table, long owner, long id, String param) throws ApiError {
        JSONObject row = item(table, owner, id);
        if (row == null)
            throw ApiError.param(param);
        return row;
    }

    /** The signed-in user may change an owner's items: the owner, or a manager of the community. */
    boolean manages(long owner, long me) {
        return owner == me || (owner < 0 && GroupsMethods.level(store, -owner, me) >= 1);
    }

    void checkManages(long owner, long me) throws ApiError {
        if (!manages(owner, me))
            throw ApiError.denied();
    }

    /** The owner a method works on: owner_id, else -group_id, else the signed-in user. */
    static long owner(Request r, long me) throws ApiError {
        if (r.has("owner_id"))
            return r.lng("owner_id");
        return r.has("group_id") ? -Math.abs(r.lng("group_id")) : me;
    }

    static List<JSONObject> newestFirst(List<JSONObject> rows) {
        List<JSONObject> list = new ArrayList<JSONObject>(rows);
        list.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("date")).thenComparingLong(o -> o.optLong("id")).reversed());
        return list;
    }

    static String privacy(Request r, String name) throws ApiError {
        String v = r.str(name, "all");
        if (v.matches("\\d+")) {
            int n = Integer.parseInt(v);
            return PRIVACY[n >= 0 && n < PRIVACY.length ? n : 0];
        }
        return v;
    }

    /** "owner_id_id[_key]" items of a list parameter, as [owner, id]. */
    static List<long[]> refs(String param) {
        List<long[]> list = new ArrayList<long[]>();
        if (param == null)
            return list;
        for (String token : param.split(",")) {
            String[] parts = token.trim().split("_");
            try {
                if (parts.length >= 2)
                    list.add(new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])});
            } catch (NumberFormatException e) {
                // not an item reference: skipped
            }
        }
        return list;
    }

    static boolean contains(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
    }

    // ---- photos ----

    /** A photo as the API shows it to the viewer: the row with likes, comments and tags counted. */
    JSONObject photoView(JSONObject row, long viewer) throws JSONException {
        JSONObject o = new JSONObject(row.toString());
        long owner = row.optLong("owner_id"), id = row.optLong("id");
        o.put("likes", WallMethods.likeCounts(store, "photo", owner, id, viewer));
        o.put("comments", new JSONObject().put("count", commentRows("photo", owner, id).size()));
        o.put("tags", new JSONObject().put("count", tags(owner, id).size()));
        o.put("can_comment", 1);
        return o;
    }

    List<JSONObject> tags(long owner, long photo) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject t : store.table("photo_tags"))
            if (t.optLong("owner_id") == owner && t.optLong("photo_id") == photo)
                list.add(t);
        return list;
    }

    List<JSONObject> photosOf(long owner, Long album) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject p : store.table("photos"))
            if (p.optLong("owner_id") == owner && (album == null ? p.optLong("album_id") != -3 : p.optLong("album_id") == album))
                list.add(p);
        return list;
    }

    JSONObject photoPage(Request r, List<JSONObject> rows, int defaultCount) throws ApiError, JSONException {
        List<JSONObject> views = new ArrayList<JSONObject>();
        int offset = r.offset(), count = r.count(defaultCount);
        for (int i = offset; i < rows.size() && i < offset + count; i++)
            views.add(photoView(rows.get(i), r.userId));
        JSONObject page = Store.page(views, 0, views.size());
        return page.put("count", rows.size());
    }

    static long albumId(String value) throws ApiError {
        switch (value) {
            case "profile": return -6;
            case "wall": return -7;
            case "saved": return -15;
            default:
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException e) {
                    throw ApiError.param("album_id");
                }
        }
    }

    JSONObject albumView(JSONObject row, long viewer) throws JSONException {
        JSONObject o = new JSONObject(row.toString());
        long owner = row.optLong("owner_id");
        List<JSONObject> photos = photosOf(owner, row.optLong("id"));
        o.put("size", photos.size());
        JSONObject cover = row.has("thumb_id") ? item("photos", owner, row.optLong("thumb_id")) : null;
        if (cover == null && !photos.isEmpty())
            cover = newestFirst(photos).get(0);
        if (cover != null) {
            o.put("thumb_id", cover.optLong("id"));
            JSONArray sizes = cover.optJSONArray("sizes");
            if (sizes != null && sizes.length() > 0)
                o.put("thumb_src", sizes.getJSONObject(Math.min(2, sizes.length() - 1)).optString("url"));
        }
        o.put("can_upload", manages(owner, viewer) ? 1 : 0);
        return o;
    }

    Object getAlbums(Request r) throws ApiError, JSONException {
        long owner = r.lng("owner_id", r.me());
        Set<Long> ids = new HashSet<Long>(r.ids("album_ids"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (r.flag("need_system"))
            for (int i = 0; i < SYSTEM_ALBUMS.length; i++)
                if (!photosOf(owner, SYSTEM_ALBUMS[i]).isEmpty() && (ids.isEmpty() || ids.contains(SYSTEM_ALBUMS[i])))
                    list.add(albumView(new JSONObject().put("id", SYSTEM_ALBUMS[i]).put("owner_id", owner)
                            .put("title", SYSTEM_TITLES[i]).put("description", ""), r.userId).put("can_upload", 0));
        for (JSONObject a : store.table("albums"))
            if (a.optLong("owner_id") == owner && (ids.isEmpty() || ids.contains(a.optLong("id"))))
                list.add(albumView(a, r.userId));
        return Store.page(list, r.offset(), r.count(1000));
    }

    Object createAlbum(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.has("group_id") ? -Math.abs(r.lng("group_id")) : me;
        checkManages(owner, me);
        String title = r.str("title");
        JSONObject a = new JSONObject().put("id", store.nextId("albums")).put("owner_id", owner).put("title", title)
                .put("description", r.str("description", "")).put("created", Store.now()).put("updated", Store.now())
                .put("privacy_view", new JSONObject().put("category", privacy(r, "privacy_view")))
                .put("privacy_comment", new JSONObject().put("category", privacy(r, "privacy_comment")));
        store.table("albums").add(a);
        return albumView(a, me);
    }

    Object editAlbum(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me);
        checkManages(owner, me);
        JSONObject a = required("albums", owner, r.lng("album_id"), "album_id");
        if (r.has("title"))
            a.put("title", r.str("title"));
        if (r.params.containsKey("description"))
            a.put("description", r.str("description", ""));
        if (r.has("privacy_view"))
            a.put("privacy_view", new JSONObject().put("category", privacy(r, "privacy_view")));
        if (r.has("privacy_comment"))
            a.put("privacy_comment", new JSONObject().put("category", privacy(r, "privacy_comment")));
        a.put("updated", Store.now());
        return 1;
    }

    Object deleteAlbum(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.has("group_id") ? -Math.abs(r.lng("group_id")) : r.lng("owner_id", me);
        checkManages(owner, me);
        JSONObject a = required("albums", owner, r.lng("album_id"), "album_id");
        store.table("albums").remove(a);
        for (JSONObject p : photosOf(owner, a.optLong("id")))
            removePhoto(p);
        return 1;
    }

    Object photosGet(Request r) throws ApiError, JSONException {
        long owner = r.lng("owner_id", r.me());
        long album = albumId(r.str("album_id"));
        List<JSONObject> rows = photosOf(owner, album);
        rows.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("date")).thenComparingLong(o -> o.optLong("id")));
        if (r.flag("rev"))
            Collections.reverse(rows);
        return photoPage(r, rows, 50);
    }

    Object photosGetAll(Request r) throws ApiError, JSONException {
        long owner = r.lng("owner_id", r.me());
        return photoPage(r, newestFirst(photosOf(owner, null)), 20);
    }

    Object userPhotos(Request r) throws ApiError, JSONException {
        long user = r.lng("user_id", r.me());
        List<JSONObject> rows = new ArrayList<JSONObject>();
        List<JSONObject> tagRows = new ArrayList<JSONObject>();
        for (JSONObject t : store.table("photo_tags"))
            if (t.optLong("user_id") == user)
                tagRows.add(t);
        tagRows.sort(Comparator.comparingLong(t -> t.optLong("date")));
        if (r.num("sort", 0) == 0)
            Collections.reverse(tagRows);
        for (JSONObject t : tagRows) {
            JSONObject p = item("photos", t.optLong("owner_id"), t.optLong("photo_id"));
            if (p != null)
                rows.add(new JSONObject(p.toString()).put("tag_id", t.optLong("id")).put("tag_created", t.optLong("date")));
        }
        return photoPage(r, rows, 20);
    }

    Object photosGetById(Request r) throws ApiError, JSONException {
        JSONArray list = new JSONArray();
        for (long[] ref : refs(r.str("photos"))) {
            JSONObject p = item("photos", ref[0], ref[1]);
            if (p != null)
                list.put(photoView(p, r.userId));
        }
        return list;
    }

    Object copy(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject p = required("photos", r.lng("owner_id"), r.lng("photo_id"), "photo_id");
        JSONObject c = new JSONObject(p.toString()).put("id", store.nextId("photos")).put("owner_id", me)
                .put("album_id", -15).put("user_id", me).put("date", Store.now());
        c.remove("access_key");
        store.table("photos").add(c);
        return c.getLong("id");
    }

    JSONObject ownPhoto(Request r, long me) throws ApiError {
        JSONObject p = required("photos", r.lng("owner_id", me), r.lng("photo_id"), "photo_id");
        if (!manages(p.optLong("owner_id"), me) && p.optLong("user_id") != me)
            throw ApiError.denied();
        return p;
    }

    Object photosEdit(Request r) throws ApiError, JSONException {
        ownPhoto(r, r.me()).put("text", r.str("caption", ""));
        return 1;
    }

    void removePhoto(JSONObject p) {
        long owner = p.optLong("owner_id"), id = p.optLong("id");
        store.table("photos").remove(p);
        store.table("photo_tags").removeIf(t -> t.optLong("owner_id") == owner && t.optLong("photo_id") == id);
        store.table("photo_comments").removeIf(c -> c.optLong("owner_id") == owner && c.optLong("photo_id") == id);
    }

    Object photosDelete(Request r) throws ApiError, JSONException {
        removePhoto(ownPhoto(r, r.me()));
        return 1;
    }

    Object makeCover(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me);
        checkManages(owner, me);
        JSONObject p = required("photos", owner, r.lng("photo_id"), "photo_id");
        long album = r.has("album_id") ? r.lng("album_id") : p.optLong("album_id");
        if (p.optLong("album_id") != album)
            throw ApiError.param("album_id");
        required("albums", owner, album, "album_id").put("thumb_id", p.optLong("id"));
        return 1;
    }

    Object move(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me);
        checkManages(owner, me);
        JSONObject p = required("photos", owner, r.lng("photo_id"), "photo_id");
        required("albums", owner, r.lng("target_album_id"), "target_album_id");
        p.put("album_id", r.lng("target_album_id"));
        return 1;
    }

    /** photos.getTags: the tags of a photo, each with the tagged user's name. */
    Object getTags(Request r) throws ApiError, JSONException {
        long owner = r.lng("owner_id", r.me()), photo = r.lng("photo_id");
        required("photos", owner, photo, "photo_id");
        JSONArray out = new JSONArray();
        for (JSONObject t : tags(owner, photo)) {
            JSONObject u = store.find("users", t.optLong("user_id"));
            out.put(new JSONObject().put("id", t.optLong("id")).put("user_id", t.optLong("user_id"))
                    .put("placer_id", t.optLong("placer_id")).put("date", t.optLong("date"))
                    .put("tagged_name", u == null ? "" : u.optString("first_name") + " " + u.optString("last_name")));
        }
        return out;
    }

    /** photos.confirmTag (the tagged user or the owner) and photos.removeTag (also who placed it). */
    Object tag(Request r, boolean confirm) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me), photo = r.lng("photo_id"), id = r.lng("tag_id");
        for (JSONObject t : tags(owner, photo))
            if (t.optLong("id") == id) {
                if (t.optLong("user_id") != me && !manages(owner, me) && (confirm || t.optLong("placer_id") != me))
                    throw ApiError.denied();
                if (confirm)
                    t.put("confirmed", 1);
                else
                    store.table("photo_tags").remove(t);
                return 1;
            }
        throw ApiError.param("tag_id");
    }

    // ---- uploads ----

    Object uploadServer(Request r, String kind) throws ApiError, JSONException {
        long me = r.me();
        StringBuilder url = new StringBuilder(server.url()).append("/upload/").append(kind.equals("audio") || kind.equals("doc") ? kind : "photo")
                .append("?kind=").append(kind).append("&uid=").append(me);
        JSONObject reply = new JSONObject();
        if (kind.equals("album")) {
            long album = r.lng("album_id");
            long owner = r.has("group_id") ? -Math.abs(r.lng("group_id")) : me;
            checkManages(owner, me);
            required("albums", owner, album, "album_id");
            url.append("&aid=").append(album).append("&owner=").append(owner);
            reply.put("album_id", album);
        } else if (kind.equals("wall")) {
            long owner = r.has("group_id") ? -Math.abs(r.lng("group_id")) : me;
            url.append("&owner=").append(owner);
            reply.put("album_id", -7);
        } else if (kind.equals("owner")) {
            long owner = r.lng("owner_id", me);
            checkManages(owner, me);
            url.append("&owner=").append(owner);
        } else if (kind.equals("message")) {
            url.append("&owner=").append(me);
            reply.put("album_id", -3);
        } else if (kind.equals("doc")) {
            long owner = r.has("group_id") ? -Math.abs(r.lng("group_id")) : me;
            checkManages(owner, me);
            url.append("&owner=").append(owner);
        }
        return reply.put("upload_url", url.toString()).put("user_id", me);
    }

    /**
     * POST /upload/photo (multipart file1..file5 or photo), /upload/audio and /upload/doc (file):
     * stores the files and answers what the save method takes back (server, photos_list / photo /
     * audio, hash; for a document one "file" string holding server, stored name and hash).
     * POST /upload/video (video_file, or nothing for a link) stores the file as the video's stream.
     */
    void upload(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        ApiServer.decode(ex.getRequestURI().getRawQuery(), q);
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        Map<String, String> names = new LinkedHashMap<String, String>();
        multipart(ex.getRequestHeaders().getFirst("Content-Type"), body, files, names);
        JSONObject reply = new JSONObject();
        try {
            synchronized (store) {
                if (path.startsWith("/upload/video")) {
                    JSONObject v = item("videos", Long.parseLong(q.get("owner")), Long.parseLong(q.get("vid")));
                    if (v == null) {
                        ApiServer.send(ex, 404, "text/plain", "no such video".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    byte[] data = files.get("video_file");
                    if (data != null) {
                        String name = store(data, names.get("video_file"), ".mp4");
                        String url = server.url() + "/files/" + name;
                        JSONObject f = new JSONObject();
                        // Each quality key and the player get the url of the one uploaded file,
                        // which is not re-encoded, and the duration that videoSave wrote as 0
                        // stays 0; the real service encodes a separate stream for each quality and
                        // measures the video's length.
                        for (String size : new String[]{"mp4_240", "mp4_360", "mp4_480", "mp4_720"})
                            f.put(size, url);
                        v.put("files", f).put("player", url);
                        reply.put("size", data.length).put("video_id", v.getLong("id"));
                    } else {
                        reply.put("response", 1).put("video_id", v.getLong("id"));
                    }
                } else {
                    String kind = q.getOrDefault("kind", "audio");
                    JSONArray stored = new JSONArray();
                    for (Map.Entry<String, byte[]> e : files.entrySet()) {
                        boolean wanted = kind.equals("album") ? e.getKey().matches("file\\d") || e.getKey().equals("photo")
                                : kind.equals("audio") || kind.equals("doc") ? e.getKey().equals("file") : e.getKey().equals("photo");
                        if (wanted)
                            stored.put(store(e.getValue(), names.get(e.getKey()),
                                    kind.equals("audio") ? ".mp3" : kind.equals("doc") ? ".bin" : ".jpg"));
                    }
                    if (stored.length() == 0) {
                        ApiServer.send(ex, 200, new JSONObject().put("error", "no file"));
                        return;
                    }
                    long serverId = 100 + store.table("uploads").size();
                    String list = kind.equals("audio") || kind.equals("doc") ? stored.getString(0) : photoList(stored);
                    String hash = md5(serverId + ":" + list + ":" + System.nanoTime());
                    store.table("uploads").add(new JSONObject().put("server", serverId).put("hash", hash)
                            .put("kind", kind).put("files", stored).put("user_id", Long.parseLong(q.get("uid")))
                            .put("owner_id", Long.parseLong(q.getOrDefault("owner", q.get("uid"))))
                            .put("album_id", Long.parseLong(q.getOrDefault("aid", "0")))
                            .put("name", names.get("file")));
                    reply.put("server", serverId).put("hash", hash);
                    if (kind.equals("album"))
                        reply.put("photos_list", list).put("aid", Long.parseLong(q.get("aid")))
                                .put("gid", Math.max(0, -Long.parseLong(q.get("owner"))));
                    else if (kind.equals("audio"))
                        reply.put("audio", list).put("redirect", "");
                    else if (kind.equals("doc"))
                        reply.put("file", serverId + "|" + list + "|" + hash);
                    else
                        reply.put("photo", list);
                }
            }
            ApiServer.send(ex, 200, reply);
        } catch (JSONException | RuntimeException e) {
            ApiServer.send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static String photoList(JSONArray names) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < names.length(); i++)
            list.put(new JSONObject().put("photo", names.getString(i)));
        return list.toString();
    }

    /** Stores an uploaded file under a new name (its own extension, else the default). */
    String store(byte[] data, String fileName, String defaultExt) throws IOException {
        String ext = defaultExt;
        if (fileName != null && fileName.lastIndexOf('.') > 0) {
            String e = fileName.substring(fileName.lastIndexOf('.')).toLowerCase(Locale.ROOT);
            if (e.matches("\\.[a-z0-9]{1,5}"))
                ext = e;
        }
        String name = "u" + Long.toHexString(System.nanoTime()) + Integer.toHexString(data.length) + ext;
        Files.write(dir.resolve(name), data);
        dir.resolve(name).toFile().deleteOnExit();
        return name;
    }

    /** The parts of a multipart/form-data body: field name -> bytes (and -> file name). */
    static void multipart(String contentType, byte[] body, Map<String, byte[]> parts, Map<String, String> fileNames) {
        if (contentType == null || !contentType.contains("boundary="))
            return;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            start += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0)
                break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2;
            byte[] data = new byte[Math.max(0, dataEnd - (headersEnd + 4))];
            System.arraycopy(body, headersEnd + 4, data, 0, data.length);
            String name = attribute(headers, "name");
            if (name != null) {
                parts.put(name, data);
                fileNames.put(name, attribute(headers, "filename"));
            }
            pos = next;
        }
    }

    static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The unused upload of the signed-in user that server and hash name; error 121 otherwise. */
    JSONObject takeUpload(Request r, String kind, String listParam) throws ApiError, JSONException {
        long me = r.me();
        for (JSONObject u : store.table("uploads"))
            if (u.optString("server").equals(r.str("server")) && u.optString("hash").equals(r.str("hash"))
                    && u.optString("kind").equals(kind) && u.optLong("user_id") == me && !u.optBoolean("used")) {
                String list = kind.equals("audio") ? u.getJSONArray("files").getString(0) : photoList(u.getJSONArray("files"));
                if (!list.equals(r.str(listParam)))
                    throw ApiError.param(listParam);
                u.put("used", true);
                return u;
            }
        throw new ApiError(121, "Invalid hash");
    }

    /** A photo row for a stored file, its copies sized from the picture itself. */
    JSONObject newPhoto(String file, long owner, long album, long user, String text) throws JSONException {
        int w = 640, h = 480;
        try {
            BufferedImage img = ImageIO.read(dir.resolve(file).toFile());
            if (img != null) {
                w = img.getWidth();
                h = img.getHeight();
            }
        } catch (IOException e) {
            // not a picture ImageIO reads: the default size stands
        }
        String url = server.url() + "/files/" + file;
        JSONArray sizes = new JSONArray();
        // Each listed copy gets a width and height scaled down from the picture's own, but every
        // url points at the full original file; the real service serves a resized picture for each
        // size type.
        for (int i = 0; i < SIZE_TYPES.length; i++) {
            if (i > 1 && SIZE_WIDTHS[i - 1] >= w)
                break;
            int sw = Math.min(SIZE_WIDTHS[i], w);
            sizes.put(new JSONObject().put("type", SIZE_TYPES[i]).put("url", url).put("width", sw)
                    .put("height", Math.max(1, Math.round((float) h * sw / w))));
        }
        JSONObject p = new JSONObject().put("id", store.nextId("photos")).put("album_id", album).put("owner_id", owner)
                .put("user_id", user).put("text", text == null ? "" : text).put("date", Store.now())
                .put("width", w).put("height", h).put("sizes", sizes);
        store.table("photos").add(p);
        return p;
    }

    Object savePhotos(Request r, String kind) throws ApiError, JSONException {
        long me = r.me();
        JSONObject u = takeUpload(r, kind, kind.equals("album") ? "photos_list" : "photo");
        long owner = u.optLong("owner_id");
        long album = kind.equals("album") ? u.optLong("album_id") : kind.equals("wall") ? -7 : -3;
        if (kind.equals("album") && item("albums", owner, album) == null)
            throw ApiError.param("album_id");
        JSONArray files = u.getJSONArray("files");
        JSONArray list = new JSONArray();
        for (int i = 0; i < files.length(); i++)
            list.put(photoView(newPhoto(files.getString(i), owner, album, me, r.str("caption", null)), me));
        return list;
    }

    Object saveOwnerPhoto(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject u = takeUpload(r, "owner", "photo");
        long owner = u.optLong("owner_id");
        JSONObject p = newPhoto(u.getJSONArray("files").getString(0), owner, -6, me, null);
        String url = server.url() + "/files/" + u.getJSONArray("files").getString(0);
        JSONObject row = owner > 0 ? store.find("users", owner) : store.find("groups", -owner);
        if (row != null)
            for (String f : new String[]{"photo_50", "photo_100", "photo_200", "photo_400_orig", "photo_max_orig"})
                row.put(f, url);
        return new JSONObject().put("photo_hash", u.optString("hash")).put("photo_src", url).put("photo_src_big", url)
                .put("photo_src_small", url).put("saved", 1).put("post_id", 0).put("photo_id", p.getLong("id"));
    }

    // ---- comments of photos and videos ----

    List<JSONObject> commentRows(String type, long owner, long item) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : store.table(type + "_comments"))
            if (c.optLong("owner_id") == owner && c.optLong(type + "_id") == item)
                list.add(c);
        list.sort(Comparator.comparingLong(c -> c.optLong("id")));
        return list;
    }

    JSONObject commentView(String type, JSONObject c, long viewer) throws JSONException {
        JSONObject o = new JSONObject().put("id", c.getLong("id")).put("from_id", c.optLong("from_id"))
                .put("date", c.optLong("date")).put("text", c.optString("text"));
        if (c.optLong("reply_to_comment") != 0)
            o.put("reply_to_comment", c.getLong("reply_to_comment")).put("reply_to_user", c.optLong("reply_to_user"));
        JSONArray attachments = c.optJSONArray("attachments");
        if (attachments != null && attachments.length() > 0)
            o.put("attachments", attachments);
        o.put("likes", WallMethods.likeCounts(store, type + "_comment", c.optLong("owner_id"), c.getLong("id"), viewer));
        return o;
    }

    /** photos.getComments / video.getComments: oldest first (sort=desc: newest), extended adds the authors. */
    Object comments(Request r, String type) throws ApiError, JSONException {
        long owner = r.lng("owner_id", r.me());
        long itemId = r.lng(type + "_id");
        required(type + "s", owner, itemId, type + "_id");
        List<JSONObject> list = commentRows(type, owner, itemId);
        if ("desc".equals(r.str("sort", "asc")))
            Collections.reverse(list);
        JSONArray items = new JSONArray();
        Set<Long> ids = new LinkedHashSet<Long>();
        int offset = r.offset(), count = r.count(20);
        for (int i = offset; i < list.size() && i < offset + count; i++) {
            items.put(commentView(type, list.get(i), r.userId));
            ids.add(list.get(i).optLong("from_id"));
            ids.add(list.get(i).optLong("reply_to_user"));
        }
        ids.remove(0L);
        JSONObject reply = new JSONObject().put("count", list.size()).put("items", items);
        if (r.flag("extended"))
            WallMethods.addProfiles(store, reply, ids);
        return reply;
    }

    Object createComment(Request r, String type) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me);
        JSONObject target = required(type + "s", owner, r.lng(type + "_id"), type + "_id");
        JSONArray attachments = WallMethods.attachments(store, r.str("attachments", null));
        if (r.has("sticker_id"))
            attachments.put(WallMethods.sticker(r.num("sticker_id", 0)));
        String text = r.str("message", "");
        if (text.trim().isEmpty() && attachments.length() == 0)
            throw ApiError.param("message");
        String table = type + "_comments";
        JSONObject c = new JSONObject().put("id", store.nextId(table)).put("owner_id", owner)
                .put(type + "_id", target.getLong("id")).put("from_id", owner < 0 && r.flag("from_group") && manages(owner, me) ? owner : me)
                .put("date", Store.now()).put("text", text).put("attachments", attachments);
        long replyTo = r.lng("reply_to_comment", 0);
        for (JSONObject parent : commentRows(type, owner, target.getLong("id")))
            if (parent.optLong("id") == replyTo)
                c.put("reply_to_comment", replyTo).put("reply_to_user", parent.optLong("from_id"));
        store.table(table).add(c);
        return c.getLong("id");
    }

    JSONObject ownComment(Request r, String type, long me) throws ApiError {
        JSONObject c = item(type + "_comments", r.lng("owner_id", me), r.lng("comment_id"));
        if (c == null)
            throw ApiError.param("comment_id");
        if (c.optLong("from_id") != me && !manages(c.optLong("owner_id"), me))
            throw ApiError.denied();
        return c;
    }

    Object editComment(Request r, String type) throws ApiError, JSONException {
        JSONObject c = ownComment(r, type, r.me());
        c.put("text", r.str("message", "")).put("attachments", WallMethods.attachments(store, r.str("attachments", null)));
        return 1;
    }

    Object deleteComment(Request r, String type) throws ApiError, JSONException {
        store.table(type + "_comments").remove(ownComment(r, type, r.me()));
        return 1;
    }

    // ---- videos ----

    JSONObject videoView(JSONObject row, long viewer) throws JSONException {
        JSONObject o = new JSONObject(row.toString());
        long owner = row.optLong("owner_id"), id = row.optLong("id");
        o.remove("album_ids");
        o.remove("uploaded");
        o.put("likes", WallMethods.likeCounts(store, "video", owner, id, viewer));
        o.put("comments", commentRows("video", owner, id).size());
        o.put("can_add", owner != viewer ? 1 : 0).put("can_comment", 1);
        return o;
    }

    JSONObject videoPage(Request r, List<JSONObject> rows) throws ApiError, JSONException {
        List<JSONObject> views = new ArrayList<JSONObject>();
        int offset = r.offset(), count = r.count(100);
        for (int i = offset; i < rows.size() && i < offset + count; i++)
            views.add(videoView(rows.get(i), r.userId));
        return Store.page(views, 0, views.size()).put("count", rows.size());
    }

    static boolean inAlbum(JSONObject v, long album) {
        JSONArray ids = v.optJSONArray("album_ids");
        for (int i = 0; ids != null && i < ids.length(); i++)
            if (ids.optLong(i) == album)
                return true;
        return false;
    }

    /** video.get: by "videos" list, else an owner's videos; album_id -1 uploaded, -2 added, else an album. */
    Object videoGet(Request r) throws ApiError, JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        if (r.has("videos")) {
            for (long[] ref : refs(r.str("videos"))) {
                JSONObject v = item("videos", ref[0], ref[1]);
                if (v != null) {
                    v.put("views", v.optInt("views") + 1);
                    rows.add(v);
                }
            }
        } else {
            long owner = r.lng("owner_id", r.me());
            long album = r.lng("album_id", 0);
            for (JSONObject v : store.table("videos"))
                if (v.optLong("owner_id") == owner && (album == 0 || (album == -1 && v.optBoolean("uploaded"))
                        || (album == -2 && !v.optBoolean("uploaded")) || (album > 0 && inAlbum(v, album))))
                    rows.add(v);
            rows = newestFirst(rows);
        }
        return videoPage(r, rows);
    }

    Object videoAlbums(Request r) throws ApiError, JSONException {
        long owner = r.lng("owner_id", r.me());
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : store.table("video_albums")) {
            if (a.optLong("owner_id") != owner)
                continue;
            JSONObject o = new JSONObject(a.toString());
            List<JSONObject> videos = new ArrayList<JSONObject>();
            for (JSONObject v : store.table("videos"))
                if (v.optLong("owner_id") == owner && inAlbum(v, a.optLong("id")))
                    videos.add(v);
            o.put("count", videos.size());
            JSONObject newest = videos.isEmpty() ? null : newestFirst(videos).get(0);
            if (newest != null && newest.has("image"))
                o.put("image", newest.get("image"));
            list.add(o);
        }
        return Store.page(list, r.offset(), r.count(50));
    }

    Object userVideos(Request r) throws ApiError, JSONException {
        long user = r.lng("user_id", r.me());
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject t : store.table("video_tags"))
            if (t.optLong("user_id") == user) {
                JSONObject v = item("videos", t.optLong("owner_id"), t.optLong("video_id"));
                if (v != null)
                    rows.add(v);
            }
        return videoPage(r, rows);
    }

    Object videoSearch(Request r) throws ApiError, JSONException {
        String q = r.str("q", "");
        String filters = r.str("filters", "");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject v : store.table("videos")) {
            int d = v.optInt("duration");
            if ((contains(v.optString("title"), q) || contains(v.optString("description"), q))
                    && !(filters.contains("short") && d >= 600) && !(filters.contains("long") && d <= 1200)
                    && !(r.flag("hd") && v.optJSONObject("files") != null && !v.getJSONObject("files").has("mp4_720")))
                rows.add(v);
        }
        int sort = r.num("sort", 2);
        if (sort == 0)
            rows = newestFirst(rows);
        else if (sort == 1)
            rows.sort(Comparator.comparingInt((JSONObject v) -> v.optInt("duration")).reversed());
        else
            rows.sort(Comparator.comparingInt((JSONObject v) -> v.optInt("views")).reversed());
        return videoPage(r, rows);
    }

    Object videoAdd(Request r) throws ApiError, JSONException {
        long me = r.me();
        long target = r.has("target_id") ? r.lng("target_id") : me;
        checkManages(target, me);
        JSONObject v = required("videos", r.lng("owner_id"), r.lng("video_id"), "video_id");
        JSONObject c = new JSONObject(v.toString()).put("id", store.nextId("videos")).put("owner_id", target)
                .put("uploaded", false).put("album_ids", new JSONArray()).put("adding_date", Store.now());
        store.table("videos").add(c);
        return c.getLong("id");
    }

    Object videoDelete(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me);
        checkManages(owner, me);
        JSONObject v = required("videos", owner, r.lng("video_id"), "video_id");
        store.table("videos").remove(v);
        store.table("video_comments").removeIf(c -> c.optLong("owner_id") == owner && c.optLong("video_id") == v.optLong("id"));
        store.table("video_tags").removeIf(t -> t.optLong("owner_id") == owner && t.optLong("video_id") == v.optLong("id"));
        return 1;
    }

    Object removeFromAlbum(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me);
        checkManages(owner, me);
        JSONObject v = required("videos", owner, r.lng("video_id"), "video_id");
        JSONArray ids = v.optJSONArray("album_ids");
        JSONArray left = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++)
            if (ids.optLong(i) != r.lng("album_id"))
                left.put(ids.optLong(i));
        v.put("album_ids", left);
        return 1;
    }

    Object videoEdit(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.lng("owner_id", me);
        checkManages(owner, me);
        JSONObject v = required("videos", owner, r.lng("video_id"), "video_id");
        if (r.has("name"))
            v.put("title", r.str("name"));
        if (r.params.containsKey("desc"))
            v.put("description", r.str("desc", ""));
        if (r.has("privacy_view"))
            v.put("privacy_view", new JSONObject().put("category", privacy(r, "privacy_view")));
        if (r.has("privacy_comment"))
            v.put("privacy_comment", new JSONObject().put("category", privacy(r, "privacy_comment")));
        if (r.has("repeat"))
            v.put("repeat", r.flag("repeat") ? 1 : 0);
        return 1;
    }

    /** video.save: a new video of the user or community; its file is posted to upload_url, or it plays "link". */
    Object videoSave(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.has("group_id") ? -Math.abs(r.lng("group_id")) : me;
        checkManages(owner, me);
        JSONObject v = new JSONObject().put("id", store.nextId("videos")).put("owner_id", owner)
                .put("title", r.str("name", "Video")).put("description", r.str("description", ""))
                .put("duration", 0).put("date", Store.now()).put("views", 0).put("uploaded", true)
                .put("repeat", r.flag("repeat") ? 1 : 0).put("album_ids", new JSONArray())
                .put("image", new JSONArray().put(new JSONObject().put("url", server.url() + "/files/img-video.png")
                        .put("width", 320).put("height", 240)));
        if (r.flag("is_private"))
            v.put("privacy_view", new JSONObject().put("category", "only_me"));
        if (r.has("link"))
            v.put("files", new JSONObject().put("external", r.str("link"))).put("player", r.str("link"));
        store.table("videos").add(v);
        if (r.flag("wallpost")) {
            try {
                server.invoke(r, "wall.post", "owner_id", owner, "attachments", "video" + owner + "_" + v.getLong("id"),
                        "from_group", owner < 0 ? 1 : null);
            } catch (ApiError e) {
                // the video is saved even where its wall takes no post
            }
        }
        return new JSONObject().put("upload_url", server.url() + "/upload/video?vid=" + v.getLong("id") + "&owner=" + owner)
                .put("video_id", v.getLong("id")).put("owner_id", owner).put("title", v.getString("title"))
                .put("description", v.getString("description"));
    }

    // ---- audio ----

    List<JSONObject> audiosOf(long owner) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : store.table("audios"))
            if (a.optLong("owner_id") == owner)
                list.add(a);
        return list;
    }

    JSONObject audioView(JSONObject row) throws JSONException {
        JSONObject o = new JSONObject(row.toString());
        o.remove("plays");
        return o;
    }

    JSONObject audioPage(Request r, List<JSONObject> rows, int defaultCount) throws ApiError, JSONException {
        List<JSONObject> views = new ArrayList<JSONObject>();
        int offset = r.offset(), count = r.count(defaultCount);
        for (int i = offset; i < rows.size() && i < offset + count; i++)
            views.add(audioView(rows.get(i)));
        return Store.page(views, 0, views.size()).put("count", rows.size());
    }

    Object audioGet(Request r) throws ApiError, JSONException {
        long owner = r.lng("owner_id", r.me());
        long album = r.lng("album_id", 0);
        Set<Long> ids = new HashSet<Long>(r.ids("audio_ids"));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject a : newestFirst(audiosOf(owner)))
            if ((album == 0 || a.optLong("album_id") == album) && (ids.isEmpty() || ids.contains(a.optLong("id"))))
                rows.add(a);
        return audioPage(r, rows, 6000);
    }

    /** How often a track (artist and title) is in the users' lists, plus its seeded plays. */
    int popularity(JSONObject track) {
        int n = track.optInt("plays");
        for (JSONObject a : store.table("audios"))
            if (a.optString("artist").equalsIgnoreCase(track.optString("artist"))
                    && a.optString("title").equalsIgnoreCase(track.optString("title")))
                n++;
        return n;
    }

    Object audioSearch(Request r) throws ApiError, JSONException {
        String q = r.str("q", "").trim();
        long me = r.me();
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject a : store.table("audios")) {
            if (a.optInt("no_search") == 1 && a.optLong("owner_id") != me)
                continue;
            if (r.flag("search_own") == false && r.has("search_own") && a.optLong("owner_id") == me)
                continue;
            boolean match;
            if (r.flag("performer_only"))
                match = contains(a.optString("artist"), q);
            else if (r.flag("lyrics")) {
                JSONObject l = store.find("lyrics", a.optLong("lyrics_id"));
                match = l != null && contains(l.optString("text"), q);
            } else
                match = contains(a.optString("artist") + " " + a.optString("title"), q)
                        || contains(a.optString("title") + " " + a.optString("artist"), q);
            if (match)
                rows.add(a);
        }
        int sort = r.num("sort", 2);
        if (sort == 0)
            rows = newestFirst(rows);
        else if (sort == 1)
            rows.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("duration")).reversed());
        else
            rows.sort(Comparator.comparingInt(this::popularity).reversed());
        return audioPage(r, rows, 30);
    }

    /** audio.getPopular: the most popular tracks (one of each), of a genre if given; English only skips Cyrillic. */
    Object popular(Request r) throws ApiError, JSONException {
        long genre = r.lng("genre_id", 0);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        Set<String> seen = new HashSet<String>();
        for (JSONObject a : store.table("audios")) {
            String key = (a.optString("artist") + "\n" + a.optString("title")).toLowerCase(Locale.ROOT);
            if ((genre != 0 && a.optLong("genre_id") != genre) || a.optInt("no_search") == 1 || !seen.add(key))
                continue;
            if (r.flag("only_eng") && (a.optString("artist") + a.optString("title")).matches(".*[\\u0400-\\u04FF].*"))
                continue;
            rows.add(a);
        }
        rows.sort(Comparator.comparingInt(this::popularity).reversed());
        JSONArray list = new JSONArray();
        int offset = r.offset(), count = r.count(100);
        for (int i = offset; i < rows.size() && i < offset + count; i++)
            list.put(audioView(rows.get(i)));
        return list;
    }

    /**
     * audio.getRecommendations: for target_audio, other tracks of its artist or genre; for a user,
     * tracks of the artists and genres in the user's list that the list does not hold yet.
     */
    Object recommendations(Request r) throws ApiError, JSONException {
        long me = r.me();
        Set<String> artists = new HashSet<String>();
        Set<Long> genres = new HashSet<Long>();
        Set<String> have = new HashSet<String>();
        JSONObject target = null;
        if (r.has("target_audio")) {
            List<long[]> ref = refs(r.str("target_audio"));
            target = ref.isEmpty() ? null : item("audios", ref.get(0)[0], ref.get(0)[1]);
            if (target == null)
                throw ApiError.param("target_audio");
            artists.add(target.optString("artist").toLowerCase(Locale.ROOT));
            genres.add(target.optLong("genre_id"));
            have.add((target.optString("artist") + "\n" + target.optString("title")).toLowerCase(Locale.ROOT));
        } else {
            for (JSONObject a : audiosOf(r.lng("user_id", me))) {
                artists.add(a.optString("artist").toLowerCase(Locale.ROOT));
                genres.add(a.optLong("genre_id"));
                have.add((a.optString("artist") + "\n" + a.optString("title")).toLowerCase(Locale.ROOT));
            }
        }
        genres.remove(0L);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject a : store.table("audios")) {
            String key = (a.optString("artist") + "\n" + a.optString("title")).toLowerCase(Locale.ROOT);
            if (a.optInt("no_search") == 1 || have.contains(key))
                continue;
            if (artists.contains(a.optString("artist").toLowerCase(Locale.ROOT)) || genres.contains(a.optLong("genre_id"))) {
                have.add(key);
                rows.add(a);
            }
        }
        rows.sort(Comparator.comparingInt(this::popularity).reversed());
        if (r.flag("shuffle"))
            Collections.shuffle(rows);
        return audioPage(r, rows, 100);
    }

    Object audioAdd(Request r) throws ApiError, JSONException {
        long me = r.me();
        long target = r.has("group_id") ? -Math.abs(r.lng("group_id")) : me;
        checkManages(target, me);
        JSONObject a = required("audios", r.lng("owner_id"), r.lng("audio_id"), "audio_id");
        JSONObject c = new JSONObject(a.toString()).put("id", store.nextId("audios")).put("owner_id", target)
                .put("date", Store.now());
        c.remove("album_id");
        c.remove("plays");
        store.table("audios").add(c);
        return c.getLong("id");
    }

    JSONObject ownAudio(Request r, long me) throws ApiError {
        long owner = r.lng("owner_id", me);
        checkManages(owner, me);
        return required("audios", owner, r.lng("audio_id"), "audio_id");
    }

    Object audioDelete(Request r) throws ApiError, JSONException {
        store.table("audios").remove(ownAudio(r, r.me()));
        return 1;
    }

    /** audio.edit; "text" becomes the track's lyrics. Answers the lyrics id (1 when it has none). */
    Object audioEdit(Request r) throws ApiError, JSONException {
        JSONObject a = ownAudio(r, r.me());
        if (r.has("artist"))
            a.put("artist", r.str("artist"));
        if (r.has("title"))
            a.put("title", r.str("title"));
        if (r.has("genre_id"))
            a.put("genre_id", r.lng("genre_id"));
        a.put("no_search", r.flag("no_search") ? 1 : 0);
        if (r.params.containsKey("text")) {
            String text = r.str("text", "");
            JSONObject l = store.find("lyrics", a.optLong("lyrics_id"));
            if (text.isEmpty()) {
                if (l != null)
                    a.remove("lyrics_id");
            } else {
                if (l == null) {
                    l = new JSONObject().put("id", store.nextId("lyrics"));
                    store.table("lyrics").add(l);
                    a.put("lyrics_id", l.getLong("id"));
                }
                l.put("text", text);
            }
        }
        return a.has("lyrics_id") ? a.getLong("lyrics_id") : 1;
    }

    Object lyrics(Request r) throws ApiError, JSONException {
        JSONObject l = store.find("lyrics", r.lng("lyrics_id"));
        if (l == null)
            throw ApiError.param("lyrics_id");
        return new JSONObject().put("lyrics_id", l.getLong("id")).put("text", l.optString("text"));
    }

    Object audioAlbums(Request r) throws ApiError, JSONException {
        long owner = r.lng("owner_id", r.me());
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : store.table("audio_albums"))
            if (a.optLong("owner_id") == owner)
                list.add(a);
        return Store.page(list, r.offset(), r.count(50));
    }

    Object addAudioAlbum(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.has("group_id") ? -Math.abs(r.lng("group_id")) : me;
        checkManages(owner, me);
        JSONObject a = new JSONObject().put("id", store.nextId("audio_albums")).put("owner_id", owner)
                .put("title", r.str("title"));
        store.table("audio_albums").add(a);
        return new JSONObject().put("album_id", a.getLong("id"));
    }

    Object deleteAudioAlbum(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.has("group_id") ? -Math.abs(r.lng("group_id")) : me;
        checkManages(owner, me);
        JSONObject a = required("audio_albums", owner, r.lng("album_id"), "album_id");
        store.table("audio_albums").remove(a);
        for (JSONObject t : audiosOf(owner))
            if (t.optLong("album_id") == a.optLong("id"))
                t.remove("album_id");
        return 1;
    }

    Object moveToAlbum(Request r) throws ApiError, JSONException {
        long me = r.me();
        long owner = r.has("group_id") ? -Math.abs(r.lng("group_id")) : me;
        checkManages(owner, me);
        long album = r.lng("album_id");
        if (album != 0)
            required("audio_albums", owner, album, "album_id");
        for (long id : r.ids("audio_ids")) {
            JSONObject t = required("audios", owner, id, "audio_ids");
            if (album == 0)
                t.remove("album_id");
            else
                t.put("album_id", album);
        }
        return 1;
    }

    /** audio.setBroadcast: the track shows in the status of the user (and listed communities); the ids set. */
    Object setBroadcast(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject audio = null;
        if (r.has("audio")) {
            List<long[]> ref = refs(r.str("audio"));
            audio = ref.isEmpty() ? null : item("audios", ref.get(0)[0], ref.get(0)[1]);
            if (audio == null)
                throw ApiError.param("audio");
        }
        List<Long> targets = r.has("target_ids") ? r.ids("target_ids") : Collections.singletonList(me);
        JSONArray set = new JSONArray();
        for (long id : targets) {
            if (!manages(id, me))
                continue;
            JSONObject row = id > 0 ? store.find("users", id) : store.find("groups", -id);
            if (row == null)
                continue;
            if (audio != null)
                row.put("status_audio", audioView(audio));
            else
                row.remove("status_audio");
            set.put(id);
        }
        return set;
    }

    /** audio.save: the uploaded file as a new track of the user (its length taken as 128 kbit/s). */
    Object audioSave(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject u = takeUpload(r, "audio", "audio");
        String file = u.getJSONArray("files").getString(0);
        long size = dir.resolve(file).toFile().length();
        // The real service takes the length from the audio itself, so a file that is not 128
        // kbit/s gets a wrong duration here.
        JSONObject a = new JSONObject().put("id", store.nextId("audios")).put("owner_id", me)
                .put("artist", r.str("artist", "Unknown")).put("title", r.str("title", file))
                .put("duration", (int) (size * 8 / 128000)).put("url", server.url() + "/files/" + file)
                .put("date", Store.now());
        store.table("audios").add(a);
        return audioView(a);
    }

    // ---- documents ----

    Object docsGet(Request r) throws ApiError, JSONException {
        long owner = r.lng("owner_id", r.me());
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject d : store.table("docs"))
            if (d.optLong("owner_id") == owner)
                rows.add(d);
        return Store.page(newestFirst(rows), r.offset(), r.count(100));
    }

    Object docsGetById(Request r) throws ApiError, JSONException {
        JSONArray list = new JSONArray();
        for (long[] ref : refs(r.str("docs"))) {
            JSONObject d = item("docs", ref[0], ref[1]);
            if (d != null)
                list.put(new JSONObject(d.toString()));
        }
        return list;
    }

    Object docsSearch(Request r) throws ApiError, JSONException {
        String q = r.str("q");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject d : store.table("docs"))
            if (contains(d.optString("title"), q))
                rows.add(d);
        return Store.page(newestFirst(rows), r.offset(), r.count(20));
    }

    Object docsAdd(Request r) throws ApiError, JSONException {
        long me = r.me();
        JSONObject d = required("docs", r.lng("owner_id"), r.lng("doc_id"), "doc_id");
        if (d.has("access_key") && d.optLong("owner_id") != me && !d.optString("access_key").equals(r.str("access_key", "")))
            throw ApiError.denied();
        JSONObject c = new JSONObject(d.toString()).put("id", store.nextId("docs")).put("owner_id", me).put("date", Store.now());
        c.remove("access_key");
        store.table("docs").add(c);
        return c.getLong("id");
    }

    /** docs.save: the uploaded file ("file" as the upload answered it) as a new document of its owner. */
    Object docsSave(Request r) throws ApiError, JSONException {
        long me = r.me();
        String[] parts = r.str("file").split("\\|");
        if (parts.length != 3)
            throw ApiError.param("file");
        for (JSONObject u : store.table("uploads"))
            if (u.optString("server").equals(parts[0]) && u.optString("hash").equals(parts[2]) && u.optString("kind").equals("doc")
                    && u.optLong("user_id") == me && !u.optBoolean("used") && u.getJSONArray("files").getString(0).equals(parts[1])) {
                u.put("used", true);
                String file = parts[1];
                String name = u.optString("name", file);
                String title = r.str("title", "");
                JSONObject d = new JSONObject().put("id", store.nextId("docs")).put("owner_id", u.getLong("owner_id"))
                        .put("title", title.isEmpty() ? name : title).put("size", dir.resolve(file).toFile().length())
                        .put("ext", file.substring(file.lastIndexOf('.') + 1)).put("url", server.url() + "/files/" + file)
                        .put("date", Store.now()).put("type", 1);
                store.table("docs").add(d);
                return new JSONObject().put("type", "doc").put("doc", new JSONObject(d.toString()));
            }
        throw new ApiError(121, "Invalid hash");
    }

    JSONObject ownDoc(Request r, long me) throws ApiError {
        long owner = r.lng("owner_id", me);
        checkManages(owner, me);
        return required("docs", owner, r.lng("doc_id"), "doc_id");
    }

    Object docsEdit(Request r) throws ApiError, JSONException {
        ownDoc(r, r.me()).put("title", r.str("title"));
        return 1;
    }

    Object docsDelete(Request r) throws ApiError, JSONException {
        store.table("docs").remove(ownDoc(r, r.me()));
        return 1;
    }

    // ---- searches ----

    Object groupsSearch(Request r) throws ApiError, JSONException {
        String q = r.str("q");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject g : store.table("groups"))
            if (contains(g.optString("name"), q) || contains(g.optString("screen_name"), q))
                rows.add(GroupsMethods.view(store, g, r.userId));
        return Store.page(rows, r.offset(), r.count(20));
    }

    static List<JSONObject> postsWith(Store store, Long owner, String q) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject p : store.table("posts"))
            if (!p.optBoolean("deleted") && (owner == null || p.optLong("owner_id") == owner) && contains(p.optString("text"), q))
                rows.add(p);
        return WallMethods.newestFirst(rows);
    }

    Object wallSearch(Request r) throws ApiError, JSONException {
        long owner = r.lng("owner_id", r.me());
        List<JSONObject> rows = postsWith(store, owner, r.str("query"));
        JSONArray items = new JSONArray();
        Set<Long> ids = new LinkedHashSet<Long>();
        int offset = r.offset(), count = r.count(20);
        for (int i = offset; i < rows.size() && i < offset + count; i++) {
            JSONObject view = WallMethods.postView(store, rows.get(i), r.userId, true);
            items.put(view);
            WallMethods.collectIds(view, ids);
        }
        JSONObject reply = new JSONObject().put("count", rows.size()).put("items", items);
        if (r.flag("extended"))
            WallMethods.addProfiles(store, reply, ids);
        return reply;
    }

    Object newsSearch(Request r) throws ApiError, JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject p : postsWith(store, null, r.str("q")))
            items.add(WallMethods.postItem(store, p, r.userId));
        return WallMethods.feedPage(r, items);
    }

    // ---- files ----

    /**
     * GET /files/name: a stored upload; else a seed file: the "files" table's text (documents,
     * pages), img-*.png a plain one-colour picture, snd-SECONDS-*.wav that many seconds of silence.
     */
    void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        if (name.contains("/") || name.contains("..")) {
            ApiServer.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Path stored = dir.resolve(name);
        if (Files.exists(stored)) {
            ApiServer.send(ex, 200, type(name), Files.readAllBytes(stored));
            return;
        }
        JSONObject seed;
        synchronized (store) {
            seed = store.first("files", "name", name);
        }
        if (seed != null)
            ApiServer.send(ex, 200, type(name), seed.optString("text").getBytes(StandardCharsets.UTF_8));
        else if (name.startsWith("img-") && name.endsWith(".png"))
            ApiServer.send(ex, 200, "image/png", png(640, 480, name));
        else if (name.matches("snd-\\d+-.*\\.wav"))
            ApiServer.send(ex, 200, "audio/wav", silence(Integer.parseInt(name.split("-")[1])));
        else
            ApiServer.send(ex, 404, "text/plain", new byte[0]);
    }

    static String type(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
            return "image/jpeg";
        if (n.endsWith(".png"))
            return "image/png";
        if (n.endsWith(".gif"))
            return "image/gif";
        if (n.endsWith(".mp3"))
            return "audio/mpeg";
        if (n.endsWith(".mp4"))
            return "video/mp4";
        if (n.endsWith(".html"))
            return "text/html; charset=utf-8";
        if (n.endsWith(".txt"))
            return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    static byte[] png(int w, int h, String seed) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Color c = Color.getHSBColor((seed.hashCode() & 0xff) / 255f, 0.4f, 0.8f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A WAV file of silence (8 kHz, 8 bit, mono), at most ten minutes. */
    static byte[] silence(int seconds) {
        int n = 8000 * Math.max(1, Math.min(600, seconds));
        byte[] b = new byte[44 + n];
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        java.util.Arrays.fill(b, 44, b.length, (byte) 128);
        return b;
    }
}
