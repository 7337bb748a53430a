/*
 * Stand-in for the Last.fm web service (ws.audioscrobbler.com/2.0/), not the real service. A small
 * HTTP server on 127.0.0.1 answering the methods LastfmClient calls (album, artist, track, chart,
 * tag and user reads; auth.getMobileSession, track.updateNowPlaying and track.scrobble, signed
 * with the application's secret) in Last.fm's JSON shapes, from its own data (lastfm.json of this
 * folder) held in memory: a scrobble is in the user's recent tracks and top lists read next. It
 * also serves a plain one-colour placeholder PNG for each image url it hands out. Start:
 * LastfmServer.start(0) (tests, the start command) or the main method; both set the client's host
 * property inhaler.lastfm.host to this server.
 */
package standin.lastfm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastfmServer {
    /** LastfmClient's host setting. */
    public static final String HOST_PROPERTY = "inhaler.lastfm.host";
    /** The seed data file; default stubs/standin/lastfm/lastfm.json under the working directory. */
    public static final String DATA_PROPERTY = "standin.lastfm.data";

    /** A Last.fm error reply: {"error": code, "message": text}. */
    static class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final String[] SIZES = {"small", "medium", "large", "extralarge", "mega"};
    static final int[] PIXELS = {34, 64, 174, 300, 500};

    final HttpServer http;
    final JSONObject data;
    /** The track each user is playing now: user name -> {artist, track, since}. */
    final Map<String, JSONObject> nowPlaying = new HashMap<String, JSONObject>();
    final SecureRandom random = new SecureRandom();

    public static LastfmServer start(int port) throws IOException {
        LastfmServer s = new LastfmServer(port);
        System.setProperty(HOST_PROPERTY, s.url());
        return s;
    }

    public static void main(String[] args) throws IOException {
        LastfmServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Last.fm stand-in at " + s.url() + " (-D" + HOST_PROPERTY + "=" + s.url() + ")");
    }

    LastfmServer(int port) throws IOException {
        File file = new File(System.getProperty(DATA_PROPERTY, "stubs/standin/lastfm/lastfm.json"));
        try {
            data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (!data.has("sessions"))
                data.put("sessions", new JSONArray());
        } catch (JSONException e) {
            throw new IOException("Bad stand-in data: " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lastfm-standin");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/2.0/", this::api);
        http.createContext("/img/", this::image);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    void api(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new LinkedHashMap<String, String>();
            decode(ex.getRequestURI().getRawQuery(), p);
            if ("POST".equals(ex.getRequestMethod()))
                decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            JSONObject reply;
            try {
                synchronized (data) {
                    reply = call(p, "POST".equals(ex.getRequestMethod()));
                }
            } catch (Fail f) {
                reply = new JSONObject().put("error", f.code).put("message", f.getMessage());
            }
            // Every reply here is JSON whatever the format parameter says, unlike the Last.fm
            // service, which answers in XML unless format=json is sent.
            send(ex, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    JSONObject call(Map<String, String> p, boolean post) throws Fail, JSONException {
        String method = p.containsKey("method") ? p.get("method").toLowerCase() : "";
        JSONObject app = find("apps", "api_key", p.get("api_key"));
        if (app == null)
            throw new Fail(10, "Invalid API key - You must be granted a valid key by last.fm");
        boolean write = method.equals("auth.getmobilesession") || method.equals("track.updatenowplaying")
                || method.equals("track.scrobble");
        if (write) {
            if (!post)
                throw new Fail(3, "Invalid Method - This method must be called with POST");
            if (!signature(p, app.getString("secret")).equals(p.get("api_sig")))
                throw new Fail(13, "Invalid method signature supplied");
        }
        switch (method) {
            case "album.getinfo": return new JSONObject().put("album", albumInfo(album(p)));
            case "artist.getinfo": return new JSONObject().put("artist", artistInfo(artist(p)));
            case "track.getinfo": return new JSONObject().put("track", trackInfo(p));
            case "artist.gettoptracks": return artistTopTracks(p);
            case "artist.gettopalbums": return artistTopAlbums(p);
            case "artist.getsimilar": return similar(p);
            case "artist.search": return artistSearch(p);
            case "album.search": return albumSearch(p);
            case "chart.gettopartists": return chartTopArtists(p);
            case "tag.gettopartists": return tagTopArtists(p);
            case "tag.gettoptracks": return tagTopTracks(p);
            case "tag.gettopalbums": return tagTopAlbums(p);
            case "user.getinfo": return new JSONObject().put("user", userInfo(user(p.get("user"))));
            case "user.getrecenttracks": return recentTracks(p);
            case "user.gettopartists": return userTopArtists(p);
            case "user.gettopalbums": return userTopAlbums(p);
            case "auth.getmobilesession": return mobileSession(p);
            case "track.updatenowplaying": return updateNowPlaying(p);
            case "track.scrobble": return scrobble(p);
            default: throw new Fail(3, "Invalid Method - No method with that name in this package");
        }
    }

    /** md5 of every parameter but format, callback and api_sig, as name+value in name order, then the secret. */
    static String signature(Map<String, String> p, String secret) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(p).entrySet())
            if (!e.getKey().equals("format") && !e.getKey().equals("callback") && !e.getKey().equals("api_sig"))
                sb.append(e.getKey()).append(e.getValue());
        sb.append(secret);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- reads ----

    JSONObject albumInfo(JSONObject al) throws JSONException {
        JSONObject o = albumBrief(al).put("artist", al.getString("artist"))
                .put("releasedate", al.optString("releasedate"))
                .put("listeners", al.optLong("listeners")).put("playcount", al.optLong("playcount") + plays(al, null));
        JSONArray tracks = new JSONArray();
        JSONArray list = al.getJSONArray("tracks");
        for (int i = 0; i < list.length(); i++)
            tracks.put(trackBrief(list.getJSONObject(i), al).put("@attr", new JSONObject().put("rank", i + 1)));
        o.put("tracks", new JSONObject().put("track", tracks));
        o.put("toptags", new JSONObject().put("tag", tags(al)));
        o.put("wiki", new JSONObject().put("summary", al.optString("wiki")).put("content", al.optString("wiki")));
        return o;
    }

    JSONObject artistInfo(JSONObject a) throws JSONException, Fail {
        JSONObject o = artistBrief(a);
        o.put("ontour", a.optInt("ontour"));
        o.put("stats", new JSONObject().put("listeners", a.optLong("listeners"))
                .put("playcount", a.optLong("playcount") + plays(null, a)));
        JSONArray similar = new JSONArray();
        JSONArray names = a.optJSONArray("similar");
        for (int i = 0; names != null && i < names.length() && i < 5; i++) {
            JSONObject s = find("artists", "name", names.getString(i));
            if (s != null)
                similar.put(artistBrief(s));
        }
        o.put("similar", new JSONObject().put("artist", similar));
        o.put("tags", new JSONObject().put("tag", tags(a)));
        o.put("bio", new JSONObject().put("summary", a.optString("bio")).put("content", a.optString("bio"))
                .put("placeformed", a.optString("placeformed")));
        JSONArray members = new JSONArray();
        JSONArray m = a.optJSONArray("members");
        for (int i = 0; m != null && i < m.length(); i++)
            members.put(new JSONObject().put("name", m.getString(i)));
        o.put("bandmembers", new JSONObject().put("member", members));
        return o;
    }

    JSONObject trackInfo(Map<String, String> p) throws JSONException, Fail {
        // Only an artist and track name pair finds a track here; the mbid parameter the service
        // also accepts is ignored, as are autocorrect and username, so no per-user play count or
        // loved flag comes back.
        JSONObject a = artist(p);
        String name = required(p, "track");
        for (JSONObject al : albumsOf(a)) {
            JSONArray list = al.getJSONArray("tracks");
            for (int i = 0; i < list.length(); i++) {
                JSONObject t = list.getJSONObject(i);
                if (t.getString("name").equalsIgnoreCase(name.trim())) {
                    JSONObject o = trackBrief(t, al);
                    o.put("album", albumBrief(al).put("artist", a.getString("name")).put("title", al.getString("title"))
                            .put("@attr", new JSONObject().put("position", i + 1)));
                    o.put("toptags", new JSONObject().put("tag", tags(al)));
                    return o;
                }
            }
        }
        throw new Fail(6, "Track not found");
    }

    JSONObject artistTopTracks(Map<String, String> p) throws JSONException, Fail {
        JSONObject a = artist(p);
        List<JSONObject> tracks = new ArrayList<JSONObject>();
        for (JSONObject al : albumsOf(a)) {
            JSONArray list = al.getJSONArray("tracks");
            for (int i = 0; i < list.length(); i++)
                tracks.add(trackBrief(list.getJSONObject(i), al).put("album", albumBrief(al)));
        }
        tracks.sort(byCount("playcount"));
        return list("toptracks", "track", tracks, p, "artist", a.getString("name"));
    }

    JSONObject artistTopAlbums(Map<String, String> p) throws JSONException, Fail {
        JSONObject a = artist(p);
        List<JSONObject> albums = new ArrayList<JSONObject>();
        for (JSONObject al : albumsOf(a))
            albums.add(albumBrief(al).put("playcount", al.optLong("playcount") + plays(al, null)));
        albums.sort(byCount("playcount"));
        return list("topalbums", "album", albums, p, "artist", a.getString("name"));
    }

    JSONObject similar(Map<String, String> p) throws JSONException, Fail {
        JSONObject a = artist(p);
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray names = a.optJSONArray("similar");
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject s = find("artists", "name", names.getString(i));
            if (s != null)
                found.add(artistBrief(s).put("match", String.valueOf(1.0 - i * 0.1)));
        }
        return list("similarartists", "artist", found, p, "artist", a.getString("name"));
    }

    JSONObject artistSearch(Map<String, String> p) throws JSONException, Fail {
        String q = required(p, "artist").toLowerCase();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject a : rows("artists"))
            if (a.getString("name").toLowerCase().contains(q))
                found.add(artistBrief(a).put("listeners", a.optLong("listeners")));
        JSONObject page = page(found, p);
        return new JSONObject().put("results", new JSONObject().put("opensearch:totalResults", found.size())
                .put("artistmatches", new JSONObject().put("artist", page.getJSONArray("items"))));
    }

    JSONObject albumSearch(Map<String, String> p) throws JSONException, Fail {
        String q = required(p, "album").toLowerCase();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject al : rows("albums"))
            if (al.getString("title").toLowerCase().contains(q))
                found.add(albumBrief(al).put("artist", al.getString("artist")));
        JSONObject page = page(found, p);
        return new JSONObject().put("results", new JSONObject().put("opensearch:totalResults", found.size())
                .put("albummatches", new JSONObject().put("album", page.getJSONArray("items"))));
    }

    JSONObject chartTopArtists(Map<String, String> p) throws JSONException, Fail {
        List<JSONObject> all = new ArrayList<JSONObject>();
        for (JSONObject a : rows("artists"))
            all.add(artistBrief(a).put("listeners", a.optLong("listeners"))
                    .put("playcount", a.optLong("playcount") + plays(null, a)));
        all.sort(byCount("listeners"));
        return list("artists", "artist", all, p, null, null);
    }

    JSONObject tagTopArtists(Map<String, String> p) throws JSONException, Fail {
        String tag = required(p, "tag");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject a : rows("artists"))
            if (hasTag(a, tag))
                found.add(artistBrief(a).put("listeners", a.optLong("listeners")));
        found.sort(byCount("listeners"));
        return list("topartists", "artist", found, p, "tag", tag);
    }

    JSONObject tagTopTracks(Map<String, String> p) throws JSONException, Fail {
        String tag = required(p, "tag");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject al : rows("albums"))
            if (hasTag(al, tag) || hasTag(find("artists", "name", al.getString("artist")), tag)) {
                JSONArray list = al.getJSONArray("tracks");
                for (int i = 0; i < list.length(); i++)
                    found.add(trackBrief(list.getJSONObject(i), al).put("album", albumBrief(al)));
            }
        found.sort(byCount("playcount"));
        return list("tracks", "track", found, p, "tag", tag);
    }

    JSONObject tagTopAlbums(Map<String, String> p) throws JSONException, Fail {
        String tag = required(p, "tag");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject al : rows("albums"))
            if (hasTag(al, tag) || hasTag(find("artists", "name", al.getString("artist")), tag))
                found.add(albumBrief(al).put("playcount", al.optLong("playcount") + plays(al, null)));
        found.sort(byCount("playcount"));
        return list("albums", "album", found, p, "tag", tag);
    }

    JSONObject userInfo(JSONObject u) throws JSONException {
        String name = u.getString("name");
        // subscriber, playlists and bootstrap are fixed at 0 here, while the service reports the
        // account's real values.
        return new JSONObject().put("name", name).put("realname", u.optString("realname"))
                .put("url", url() + "/user/" + enc(name)).put("country", u.optString("country"))
                .put("age", u.optInt("age")).put("gender", u.optString("gender")).put("subscriber", 0)
                .put("playcount", scrobblesOf(name, 0).size()).put("playlists", 0).put("bootstrap", 0)
                .put("type", "user").put("image", images("user/" + name))
                .put("registered", new JSONObject().put("unixtime", u.optLong("registered"))
                        .put("#text", u.optLong("registered")));
    }

    JSONObject recentTracks(Map<String, String> p) throws JSONException, Fail {
        String name = user(p.get("user")).getString("name");
        List<JSONObject> tracks = new ArrayList<JSONObject>();
        JSONObject playing = nowPlaying.get(name);
        if (playing != null && now() - playing.getLong("since") < Math.max(600, playing.optInt("duration")))
            tracks.add(recent(playing).put("@attr", new JSONObject().put("nowplaying", "true")));
        List<JSONObject> played = scrobblesOf(name, 0);
        // The from, to and extended parameters the service honours are ignored; every stored
        // scrobble of the user is listed, newest first.
        for (int i = played.size() - 1; i >= 0; i--)
            tracks.add(recent(played.get(i)).put("date", new JSONObject()
                    .put("uts", String.valueOf(played.get(i).getLong("timestamp")))
                    .put("#text", String.valueOf(played.get(i).getLong("timestamp")))));
        return list("recenttracks", "track", tracks, p, "user", name);
    }

    /** A recent-track entry (extended form) of a scrobble or now-playing record. */
    JSONObject recent(JSONObject s) throws JSONException {
        String artist = s.getString("artist"), track = s.getString("track");
        JSONObject a = find("artists", "name", artist);
        JSONObject al = albumOfTrack(artist, track);
        // loved and streamable are always "0" and mbid always empty in this stub, while the
        // service's extended form reports whether the user loved the track and gives MusicBrainz
        // ids where it has them.
        JSONObject o = new JSONObject().put("name", track).put("mbid", "").put("loved", "0").put("streamable", "0")
                .put("url", url() + "/music/" + enc(artist) + "/_/" + enc(track))
                .put("artist", a != null ? artistBrief(a) : new JSONObject().put("name", artist).put("mbid", "")
                        .put("url", url() + "/music/" + enc(artist)));
        JSONObject album = al != null ? albumBrief(al) : new JSONObject().put("name", "");
        o.put("album", album.put("#text", album.optString("name")));
        return o;
    }

    JSONObject userTopArtists(Map<String, String> p) throws JSONException, Fail {
        String name = user(p.get("user")).getString("name");
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (JSONObject s : scrobblesOf(name, since(p.get("period"))))
            counts.merge(s.getString("artist"), 1, Integer::sum);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            JSONObject a = find("artists", "name", e.getKey());
            JSONObject o = a != null ? artistBrief(a) : new JSONObject().put("name", e.getKey()).put("mbid", "")
                    .put("url", url() + "/music/" + enc(e.getKey())).put("image", images("artist/" + e.getKey()));
            found.add(o.put("playcount", e.getValue()));
        }
        found.sort(byCount("playcount"));
        rank(found);
        return list("topartists", "artist", found, p, "user", name);
    }

    JSONObject userTopAlbums(Map<String, String> p) throws JSONException, Fail {
        String name = user(p.get("user")).getString("name");
        Map<JSONObject, Integer> counts = new LinkedHashMap<JSONObject, Integer>();
        for (JSONObject s : scrobblesOf(name, since(p.get("period")))) {
            JSONObject al = albumOfTrack(s.getString("artist"), s.getString("track"));
            if (al != null)
                counts.merge(al, 1, Integer::sum);
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Map.Entry<JSONObject, Integer> e : counts.entrySet())
            found.add(albumBrief(e.getKey()).put("playcount", e.getValue()));
        found.sort(byCount("playcount"));
        rank(found);
        return list("topalbums", "album", found, p, "user", name);
    }

    // ---- signed writes ----

    JSONObject mobileSession(Map<String, String> p) throws JSONException, Fail {
        JSONObject u = find("users", "name", required(p, "username"));
        if (u == null || !u.optString("password").equals(p.get("password")))
            throw new Fail(4, "Authentication Failed - Invalid username or password");
        byte[] b = new byte[16];
        random.nextBytes(b);
        String key = String.format("%032x", new BigInteger(1, b));
        data.getJSONArray("sessions").put(new JSONObject().put("key", key).put("name", u.getString("name")));
        return new JSONObject().put("session", new JSONObject().put("name", u.getString("name")).put("key", key)
                .put("subscriber", 0));
    }

    /** The user name of a session key; error 9 when it is unknown. */
    String session(Map<String, String> p) throws JSONException, Fail {
        JSONObject s = find("sessions", "key", p.get("sk"));
        if (s == null)
            throw new Fail(9, "Invalid session key - Please re-authenticate");
        return s.getString("name");
    }

    JSONObject updateNowPlaying(Map<String, String> p) throws JSONException, Fail {
        String user = session(p);
        String artist = required(p, "artist"), track = required(p, "track");
        JSONObject t = trackRow(artist, track);
        nowPlaying.put(user, new JSONObject().put("artist", artist).put("track", track).put("since", now())
                .put("duration", t != null ? t.optInt("duration") : 0));
        return new JSONObject().put("nowplaying", echo(artist, track));
    }

    JSONObject scrobble(Map<String, String> p) throws JSONException, Fail {
        String user = session(p);
        // Only one scrobble per call is read here, from plain artist, track and timestamp
        // parameters; the indexed artist[i], track[i], timestamp[i] batch form the service accepts
        // fails as a missing artist.
        String artist = required(p, "artist"), track = required(p, "track");
        long timestamp;
        try {
            timestamp = Long.parseLong(required(p, "timestamp"));
        } catch (NumberFormatException e) {
            throw new Fail(6, "Invalid parameters - timestamp");
        }
        data.getJSONArray("scrobbles").put(new JSONObject().put("user", user).put("artist", artist)
                .put("track", track).put("timestamp", timestamp));
        JSONObject playing = nowPlaying.get(user);
        if (playing != null && playing.getString("track").equalsIgnoreCase(track))
            nowPlaying.remove(user);
        // Every scrobble is stored and reported as accepted 1, ignored 0 whatever its timestamp,
        // unlike the service, which can ignore a scrobble and say so in these counts and in
        // ignoredMessage.
        return new JSONObject().put("scrobbles", new JSONObject()
                .put("@attr", new JSONObject().put("accepted", 1).put("ignored", 0))
                .put("scrobble", echo(artist, track).put("timestamp", String.valueOf(timestamp))));
    }

    JSONObject echo(String artist, String track) throws JSONException {
        JSONObject al = albumOfTrack(artist, track);
        // corrected is always "0" because this stub never autocorrects names, whereas the service
        // sets it to "1" when it has corrected the artist, track or album.
        return new JSONObject().put("track", new JSONObject().put("corrected", "0").put("#text", track))
                .put("artist", new JSONObject().put("corrected", "0").put("#text", artist))
                .put("album", new JSONObject().put("corrected", "0").put("#text", al != null ? al.getString("title") : ""))
                .put("ignoredMessage", new JSONObject().put("code", "0").put("#text", ""));
    }

    // ---- data ----

    List<JSONObject> rows(String table) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray a = data.optJSONArray(table);
        for (int i = 0; a != null && i < a.length(); i++)
            list.add(a.getJSONObject(i));
        return list;
    }

    /** The first row whose column equals value, ignoring case and outer spaces. */
    JSONObject find(String table, String column, String value) throws JSONException {
        if (value == null)
            return null;
        for (JSONObject row : rows(table))
            if (row.optString(column).equalsIgnoreCase(value.trim()))
                return row;
        return null;
    }

    static String required(Map<String, String> p, String name) throws Fail {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty())
            throw new Fail(6, "Invalid parameters - " + name + " missing");
        return v;
    }

    JSONObject artist(Map<String, String> p) throws JSONException, Fail {
        JSONObject a = find("artists", "name", required(p, "artist"));
        if (a == null)
            throw new Fail(6, "The artist you supplied could not be found");
        return a;
    }

    JSONObject album(Map<String, String> p) throws JSONException, Fail {
        String artist = required(p, "artist"), title = required(p, "album");
        for (JSONObject al : rows("albums"))
            if (al.getString("artist").equalsIgnoreCase(artist.trim()) && al.getString("title").equalsIgnoreCase(title.trim()))
                return al;
        throw new Fail(6, "Album not found");
    }

    JSONObject user(String name) throws JSONException, Fail {
        JSONObject u = find("users", "name", name);
        if (u == null)
            throw new Fail(6, "User not found");
        return u;
    }

    List<JSONObject> albumsOf(JSONObject artist) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject al : rows("albums"))
            if (al.getString("artist").equalsIgnoreCase(artist.getString("name")))
                list.add(al);
        return list;
    }

    JSONObject albumOfTrack(String artist, String track) throws JSONException {
        for (JSONObject al : rows("albums"))
            if (al.getString("artist").equalsIgnoreCase(artist.trim())) {
                JSONArray list = al.getJSONArray("tracks");
                for (int i = 0; i < list.length(); i++)
                    if (list.getJSONObject(i).getString("name").equalsIgnoreCase(track.trim()))
                        return al;
            }
        return null;
    }

    JSONObject trackRow(String artist, String track) throws JSONException {
        JSONObject al = albumOfTrack(artist, track);
        if (al == null)
            return null;
        JSONArray list = al.getJSONArray("tracks");
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getString("name").equalsIgnoreCase(track.trim()))
                return list.getJSONObject(i);
        return null;
    }

    /** A user's scrobbles at or after a time, oldest first. */
    List<JSONObject> scrobblesOf(String user, long since) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject s : rows("scrobbles"))
            if (s.getString("user").equalsIgnoreCase(user) && s.getLong("timestamp") >= since)
                list.add(s);
        list.sort(Comparator.comparingLong(s -> s.optLong("timestamp")));
        return list;
    }

    /** The start of a top-list period (overall, 7day, 1month, 3month, 6month, 12month). */
    static long since(String period) throws Fail {
        if (period == null || period.isEmpty() || period.equals("overall"))
            return 0;
        int days;
        switch (period) {
            case "7day": days = 7; break;
            case "1month": days = 30; break;
            case "3month": days = 90; break;
            case "6month": days = 180; break;
            case "12month": days = 365; break;
            default: throw new Fail(6, "Invalid parameters - period");
        }
        return now() - days * 86400L;
    }

    /** Scrobbles of an album (album set) or of an artist (artist set) on this server. */
    long plays(JSONObject album, JSONObject artist) throws JSONException {
        long n = 0;
        for (JSONObject s : rows("scrobbles")) {
            if (artist != null && s.getString("artist").equalsIgnoreCase(artist.getString("name")))
                n++;
            else if (album != null && album.equals(albumOfTrack(s.getString("artist"), s.getString("track"))))
                n++;
        }
        return n;
    }

    boolean hasTag(JSONObject row, String tag) throws JSONException {
        JSONArray tags = row == null ? null : row.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++)
            if (tags.getString(i).equalsIgnoreCase(tag.trim()))
                return true;
        return false;
    }

    JSONArray tags(JSONObject row) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray tags = row.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++)
            list.put(new JSONObject().put("name", tags.getString(i)).put("url", url() + "/tag/" + enc(tags.getString(i))));
        return list;
    }

    JSONObject artistBrief(JSONObject a) throws JSONException {
        String name = a.getString("name");
        // mbid is always empty in this stub, while the service fills in MusicBrainz ids for many
        // artists, albums and tracks.
        return new JSONObject().put("name", name).put("mbid", "").put("url", url() + "/music/" + enc(name))
                .put("streamable", "0").put("image", images("artist/" + name));
    }

    JSONObject albumBrief(JSONObject al) throws JSONException {
        String artist = al.getString("artist"), title = al.getString("title");
        JSONObject a = find("artists", "name", artist);
        return new JSONObject().put("name", title).put("mbid", "")
                .put("url", url() + "/music/" + enc(artist) + "/" + enc(title))
                .put("artist", a != null ? artistBrief(a).put("image", new JSONArray()) : new JSONObject().put("name", artist))
                .put("image", images("album/" + artist + "/" + title));
    }

    JSONObject trackBrief(JSONObject t, JSONObject album) throws JSONException {
        String artist = album.getString("artist"), name = t.getString("name");
        long plays = 0;
        for (JSONObject s : rows("scrobbles"))
            if (s.getString("artist").equalsIgnoreCase(artist) && s.getString("track").equalsIgnoreCase(name))
                plays++;
        return new JSONObject().put("name", name).put("mbid", "").put("duration", t.optInt("duration"))
                .put("url", url() + "/music/" + enc(artist) + "/_/" + enc(name))
                .put("listeners", t.optLong("listeners")).put("playcount", t.optLong("playcount") + plays)
                .put("artist", new JSONObject().put("name", artist).put("mbid", "").put("url", url() + "/music/" + enc(artist)));
    }

    /** The image list of an item: one placeholder url on this server per size. */
    JSONArray images(String key) throws JSONException {
        JSONArray list = new JSONArray();
        for (String size : SIZES)
            list.put(new JSONObject().put("#text", url() + "/img/" + Integer.toHexString(key.toLowerCase().hashCode())
                    + ".png?size=" + size).put("size", size));
        return list;
    }

    static void rank(List<JSONObject> list) throws JSONException {
        for (int i = 0; i < list.size(); i++)
            list.get(i).put("@attr", new JSONObject().put("rank", i + 1));
    }

    static Comparator<JSONObject> byCount(String field) {
        return (x, y) -> Long.compare(y.optLong(field), x.optLong(field));
    }

    /** limit (default 50) and page (from 1) of a list. */
    static JSONObject page(List<JSONObject> all, Map<String, String> p) throws JSONException, Fail {
        int limit, page;
        try {
            limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : 50;
            page = p.containsKey("page") ? Math.max(1, Integer.parseInt(p.get("page"))) : 1;
        } catch (NumberFormatException e) {
            throw new Fail(6, "Invalid parameters - limit or page");
        }
        limit = Math.max(1, limit);
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * limit; i < all.size() && i < page * limit; i++)
            items.put(all.get(i));
        return new JSONObject().put("items", items).put("@attr", new JSONObject().put("page", page)
                .put("perPage", limit).put("total", all.size()).put("totalPages", (all.size() + limit - 1) / limit));
    }

    /** {root: {item: [page], "@attr": {page, perPage, total, totalPages[, key: value]}}}. */
    static JSONObject list(String root, String item, List<JSONObject> all, Map<String, String> p, String key,
                           String value) throws JSONException, Fail {
        JSONObject page = page(all, p);
        JSONObject attr = page.getJSONObject("@attr");
        if (key != null)
            attr.put(key, value);
        return new JSONObject().put(root, new JSONObject().put(item, page.getJSONArray("items")).put("@attr", attr));
    }

    /** A one-colour PNG for an image url handed out above, its colour from the name, its size from ?size=. */
    void image(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<String, String>();
            decode(ex.getRequestURI().getRawQuery(), p);
            int px = 64;
            for (int i = 0; i < SIZES.length; i++)
                if (SIZES[i].equals(p.get("size")))
                    px = PIXELS[i];
            int hash = path.hashCode();
            Color c = Color.getHSBColor((hash & 0xff) / 255f, 0.45f, 0.75f);
            BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < px; y++)
                for (int x = 0; x < px; x++)
                    img.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            send(ex, "image/png", out.toByteArray());
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static void decode(String query, Map<String, String> into) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty())
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8).trim(), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
