/*
 * Stand-in for the social network's API server (not the real service). A small HTTP server on
 * 127.0.0.1 holding its data in memory (Store, seeded from the *.json files of this folder). It
 * serves /method/<name> (handlers registered per area: UsersMethods, ...), the password sign-in
 * /token, the validation page /validate and the captcha images. Start: ApiServer.start() (tests,
 * the start command) or the main method; both set the client's host property to this server.
 */
package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    /** One API method: returns the value of the reply's "response". */
    public interface ApiMethod {
        Object call(Request r) throws ApiError, JSONException;
    }

    /** The client's host setting (com.perm.kate.api.a_2 reads it). */
    public static final String HOST_PROPERTY = "inhaler.api.host";
    /** The seed data folder; default stubs/standin/api under the working directory. */
    public static final String DATA_PROPERTY = "standin.api.data";

    private static ApiServer last;

    public final Store store = new Store();
    final HttpServer http;
    final Map<String, ApiMethod> methods = new ConcurrentHashMap<String, ApiMethod>();
    final Set<String> guarded = new HashSet<String>();
    final Map<String, List<Long>> recentCalls = new HashMap<String, List<Long>>();
    final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
    final Map<String, Integer> failedSignIns = new HashMap<String, Integer>();
    final SecureRandom random = new SecureRandom();

    /** Registers the methods of every area; each area's class adds its names here. */
    void registerAll() {
        UsersMethods.register(this);
        GroupsMethods.register(this);
        WallMethods.register(this); MessagesMethods.register(this); BoardMethods.register(this);
        MediaMethods.register(this);
    }

    /** Starts a server on a free port, points the client at it and returns the port. */
    public static int start() throws IOException {
        return start(0).port();
    }

    public static synchronized ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer(port);
        System.setProperty(HOST_PROPERTY, s.url());
        last = s;
        return s;
    }

    /** The server started last. */
    public static ApiServer instance() {
        return last;
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API stand-in at " + s.url() + " (-D" + HOST_PROPERTY + "=" + s.url() + ")");
    }

    ApiServer(int port) throws IOException {
        try {
            store.load(new File(System.getProperty(DATA_PROPERTY, "stubs/standin/api")));
        } catch (JSONException e) {
            throw new IOException("Bad stand-in data: " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-standin");
            t.setDaemon(true);
            return t;
        }));
        registerAll();
        context("/method/", this::method);
        context("/token", this::token);
        context("/validate", this::validate);
        context("/blank.html", ex -> send(ex, 200, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8)));
        context("/captcha.png", this::captchaImage);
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

    public void register(String name, ApiMethod m) {
        methods.put(name, m);
    }

    /** Registers a write method that asks for a captcha when one user calls it too often (flood control). */
    public void registerGuarded(String name, ApiMethod m) {
        register(name, m);
        guarded.add(name);
    }

    /** Serves another path (long poll, uploads, files). */
    public void context(String path, HttpHandler h) {
        http.createContext(path, ex -> {
            try {
                h.handle(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
    }

    /** A new access token for a user (sign-in, or a test that needs one directly). */
    public String tokenFor(long userId) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        synchronized (store) {
            try {
                store.table("tokens").add(new JSONObject().put("token", sb.toString()).put("user_id", userId));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    /** The user an access token belongs to, 0 when it is unknown. */
    public long userOf(String token) {
        synchronized (store) {
            JSONObject row = token == null ? null : store.first("tokens", "token", token);
            return row == null ? 0 : row.optLong("user_id");
        }
    }

    /** The answer to a captcha sid (what its image shows), or null. */
    public String captchaKey(String sid) {
        return captchas.get(sid);
    }

    String newCaptcha() {
        String letters = "abcdeghkmnpqsuvxyz";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 5; i++)
            key.append(letters.charAt(random.nextInt(letters.length())));
        String sid = String.valueOf(Math.abs(random.nextLong()));
        captchas.put(sid, key.toString());
        return sid;
    }

    /** True (and the captcha used up) when key answers sid. */
    boolean solve(String sid, String key) {
        if (sid == null || key == null || !key.equalsIgnoreCase(captchas.get(sid)))
            return false;
        captchas.remove(sid);
        return true;
    }

    String captchaImg(String sid) {
        return url() + "/captcha.png?sid=" + sid;
    }

    void method(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/method/".length());
        Map<String, String> params = params(ex);
        JSONObject reply;
        try {
            try {
                Object result = run(name, params);
                if (result instanceof Executed) {
                    reply = new JSONObject().put("response", ((Executed) result).response);
                    if (((Executed) result).errors.length() > 0)
                        reply.put("execute_errors", ((Executed) result).errors);
                } else
                    reply = new JSONObject().put("response", result);
            } catch (ApiError e) {
                reply = e.toJson(name, params);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new ApiError(1, "Unknown error occurred: " + e).toJson(name, params);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    Object run(String name, Map<String, String> params) throws ApiError, JSONException {
        long user = 0;
        String token = params.get("access_token");
        if (token != null && token.length() > 0) {
            user = userOf(token);
            if (user == 0)
                throw new ApiError(5, "User authorization failed: invalid access_token.");
            synchronized (store) {
                JSONObject row = store.find("users", user);
                if (row != null && row.optBoolean("need_validation"))
                    throw new ApiError(17, "Validation required: please open redirect_uri in browser")
                            .with("redirect_uri", url() + "/validate?uid=" + user);
            }
        }
        ApiMethod m = methods.get(name);
        if (m == null)
            throw new ApiError(3, "Unknown method passed");
        if (guarded.contains(name))
            floodCheck(user + ":" + name, params);
        synchronized (store) {
            try {
                return m.call(new Request(name, params, user, this));
            } finally {
                store.notifyAll();
            }
        }
    }

    /** The reply of an execute.* method: its response and the errors of the calls it made ("execute_errors"). */
    public static class Executed {
        public final Object response;
        public final JSONArray errors = new JSONArray();

        public Executed(Object response) {
            this.response = response;
        }

        public void error(String method, ApiError e) throws JSONException {
            errors.put(new JSONObject().put("method", method).put("error_code", e.code).put("error_msg", e.getMessage()));
        }

        /** invoke() whose error is kept in execute_errors (the result is then null), as execute does. */
        public Object call(Request base, String name, Object... namesAndValues) throws JSONException {
            try {
                return base.server.invoke(base, name, namesAndValues);
            } catch (ApiError e) {
                error(name, e);
                return null;
            }
        }
    }

    /**
     * Runs another method for the same user inside a method (as execute does), with parameters
     * given as name, value, ...; null values are left out. Returns null when no such method is
     * registered (a part of the stand-in that is not there).
     */
    public Object invoke(Request base, String name, Object... namesAndValues) throws ApiError, JSONException {
        ApiMethod m = methods.get(name);
        if (m == null)
            return null;
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
            if (namesAndValues[i + 1] != null)
                p.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        synchronized (store) {
            return m.call(new Request(name, p, base.userId, this));
        }
    }

    /** Error 14 from the fourth call of a guarded method within 10 seconds, until a captcha is answered. */
    void floodCheck(String key, Map<String, String> params) throws ApiError {
        long now = System.currentTimeMillis();
        synchronized (recentCalls) {
            List<Long> calls = recentCalls.get(key);
            if (calls == null)
                recentCalls.put(key, calls = new ArrayList<Long>());
            if (solve(params.get("captcha_sid"), params.get("captcha_key")))
                calls.clear();
            calls.removeIf(t -> now - t > 10000);
            if (calls.size() >= 3) {
                String sid = newCaptcha();
                throw new ApiError(14, "Captcha needed").with("captcha_sid", sid).with("captcha_img", captchaImg(sid));
            }
            calls.add(now);
        }
    }

    /**
     * Password sign-in (grant_type=password): {"access_token","expires_in","user_id"}; a wrong login
     * or password gives invalid_client; from the third failure for a login a captcha is asked
     * (need_captcha) until answered; an account with two-step codes ("code_2fa") asks for its code
     * (need_validation with a redirect_uri, or the code parameter).
     */
    void token(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        JSONObject reply = new JSONObject();
        int status = 200;
        try {
            String login = p.get("username");
            synchronized (failedSignIns) {
                Integer failed = failedSignIns.get(login);
                if (failed != null && failed >= 2 && !solve(p.get("captcha_sid"), p.get("captcha_key"))) {
                    String sid = newCaptcha();
                    send(ex, 401, reply.put("error", "need_captcha").put("captcha_sid", sid)
                            .put("captcha_img", captchaImg(sid)));
                    return;
                }
            }
            JSONObject user;
            synchronized (store) {
                user = login == null ? null : store.first("users", "login", login);
            }
            if (!"password".equals(p.get("grant_type"))) {
                status = 400;
                reply.put("error", "unsupported_grant_type").put("error_description", "grant_type must be password");
            } else if (user == null || !user.optString("password").equals(p.get("password"))) {
                synchronized (failedSignIns) {
                    Integer failed = failedSignIns.get(login);
                    failedSignIns.put(login, failed == null ? 1 : failed + 1);
                }
                status = 401;
                reply.put("error", "invalid_client").put("error_description", "Username or password is incorrect");
            } else if (user.has("code_2fa") && !user.optString("code_2fa").equals(p.get("code"))) {
                status = 401;
                reply.put("error", "need_validation").put("validation_type", "2fa_app")
                        .put("error_description", "use app code")
                        .put("redirect_uri", url() + "/validate?uid=" + user.getLong("id") + "&2fa=1");
            } else {
                synchronized (failedSignIns) {
                    failedSignIns.remove(login);
                }
                reply.put("access_token", tokenFor(user.getLong("id"))).put("expires_in", 0)
                        .put("user_id", user.getLong("id"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(ex, status, reply);
    }

    /**
     * The validation page of a redirect_uri. For error 17 opening it validates the account; for a
     * two-step sign-in (2fa=1) it asks for the code and, once right, hands the token on in the
     * final address: blank.html#success=1&access_token=..&user_id=..
     */
    void validate(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        long uid;
        try {
            uid = Long.parseLong(p.get("uid"));
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "uid?".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String done = url() + "/blank.html#success=1";
        synchronized (store) {
            JSONObject user = store.find("users", uid);
            if (user == null) {
                send(ex, 404, "text/plain", "no such user".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("1".equals(p.get("2fa"))) {
                if (!user.optString("code_2fa").equals(p.get("code"))) {
                    String form = "<html><body><form method='get' action='/validate'>"
                            + "<input type='hidden' name='uid' value='" + uid + "'/>"
                            + "<input type='hidden' name='2fa' value='1'/>"
                            + "<input name='code'/><input type='submit' value='OK'/></form></body></html>";
                    send(ex, 200, "text/html", form.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                done += "&access_token=" + tokenFor(uid) + "&user_id=" + uid;
            } else {
                user.remove("need_validation");
            }
        }
        ex.getResponseHeaders().set("Location", done);
        send(ex, 302, "text/plain", new byte[0]);
    }

    void captchaImage(HttpExchange ex) throws IOException {
        String key = captchas.get(params(ex).get("sid"));
        if (key == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(130, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 130, 50);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(key, 12, 35);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    /** The parameters of a request: its query, then a form-encoded body. */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        decode(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(ex.getRequestMethod()) && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            InputStream in = ex.getRequestBody();
            decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    static void decode(String query, Map<String, String> into) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    public static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
