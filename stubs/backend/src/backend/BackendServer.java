/*
 * Stand-in for the monitoring backend, which does not exist here. A small HTTP server on a
 * loopback port that speaks the app's JSON protocol (itfc/Request, itfc/Response): login,
 * session-refresh, config-update, register and unregister. Users, severities and systems come
 * from its data file, read anew on each request; sessions and push registrations are kept in
 * memory. Run by hand: mvn -q test-compile exec:java -Dexec.mainClass=backend.BackendServer
 * -Dexec.args="8080 stubs/backend/backend-data.json"
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    public static final int RESULT_OK = 0;
    public static final int RESULT_SESSION_TIMEOUT = 1;
    public static final int RESULT_NOT_AUTHENTICATED = 2;
    public static final int RESULT_BAD_REQUEST = 3;

    private final Path dataFile;
    private final HttpServer server;
    /** session id to login */
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** session id to the configuration that session last received */
    private final Map<String, String> sentConfig = new HashMap<String, String>();
    /** login to its registered push ids */
    private final Map<String, Set<String>> registrations = new HashMap<String, Set<String>>();

    public BackendServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The URL the app is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Device";
    }

    public synchronized Set<String> registrations(String login) {
        Set<String> ids = registrations.get(login);
        return ids == null ? new HashSet<String>() : new HashSet<String>(ids);
    }

    public synchronized void endSession(String sessionId) {
        sessions.remove(sessionId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            body = answer(request).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    synchronized JSONObject answer(JSONObject request) throws JSONException {
        String type = request.optString("message-type");
        JSONObject attrs = request.optJSONObject("attributes");
        if (attrs == null) {
            attrs = new JSONObject();
        }
        JSONObject data = load();
        if ("login".equals(type)) {
            return login(data, decode(attrs.optString("username")), decode(attrs.optString("password")));
        }
        String sessionId = request.optString("session-id");
        String login = sessions.get(sessionId);
        if (login == null) {
            return reply(type, RESULT_SESSION_TIMEOUT, "session timeout", sessionId);
        }
        JSONObject user = findUser(data, login);
        if (user == null) {
            sessions.remove(sessionId);
            return reply(type, RESULT_SESSION_TIMEOUT, "session timeout", sessionId);
        }
        JSONObject resp = reply(type, RESULT_OK, null, sessionId);
        JSONObject out = resp.getJSONObject("attributes");
        if ("session-refresh".equals(type)) {
            out.put("config-update-flag", !config(data, user).equals(sentConfig.get(sessionId)));
        } else if ("config-update".equals(type)) {
            putConfig(data, user, out);
            sentConfig.put(sessionId, config(data, user));
        } else if ("register".equals(type) || "unregister".equals(type)) {
            JSONObject regInfo = attrs.optJSONObject("reg-info");
            String regId = regInfo == null ? "" : decode(regInfo.optString("reg-id"));
            if (regId.isEmpty()) {
                return reply(type, RESULT_BAD_REQUEST, "no reg-id", sessionId);
            }
            Set<String> ids = registrations.get(login);
            if (ids == null) {
                ids = new HashSet<String>();
                registrations.put(login, ids);
            }
            if ("register".equals(type)) {
                ids.add(regId);
            } else {
                ids.remove(regId);
            }
        } else {
            return reply(type, RESULT_BAD_REQUEST, "unknown message-type", sessionId);
        }
        return resp;
    }

    private JSONObject login(JSONObject data, String login, String password) throws JSONException {
        JSONObject user = findUser(data, login);
        if (user == null || !user.optString("password").equals(password)) {
            return reply("login", RESULT_NOT_AUTHENTICATED, "user not authenticated", "");
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, login);
        sentConfig.put(sessionId, config(data, user));
        JSONObject resp = reply("login", RESULT_OK, null, sessionId);
        resp.put("user-type", user.optInt("user-type"));
        JSONObject out = resp.getJSONObject("attributes");
        out.put("login_id", encode(login));
        out.put("role", encode(user.optString("role")));
        putConfig(data, user, out);
        return resp;
    }

    /** The severities and the user's systems, string values URL-encoded as the app decodes them. */
    private void putConfig(JSONObject data, JSONObject user, JSONObject out) throws JSONException {
        out.put("severities", encodeStrings(data.getJSONArray("severities")));
        out.put("system-list", encodeStrings(userSystems(data, user)));
    }

    private String config(JSONObject data, JSONObject user) throws JSONException {
        return data.getJSONArray("severities").toString() + userSystems(data, user).toString();
    }

    private JSONArray userSystems(JSONObject data, JSONObject user) throws JSONException {
        JSONArray wanted = user.optJSONArray("systems");
        JSONArray all = data.getJSONArray("systems");
        JSONArray systems = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject system = all.getJSONObject(i);
            for (int j = 0; wanted != null && j < wanted.length(); j++) {
                if (wanted.getString(j).equals(system.optString("id"))) {
                    systems.put(system);
                }
            }
        }
        return systems;
    }

    private JSONObject findUser(JSONObject data, String login) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString("login").equals(login)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject reply(String type, int code, String reason, String sessionId)
            throws JSONException {
        JSONObject resp = new JSONObject();
        resp.put("message-type", type);
        resp.put("result-code", code);
        if (reason != null) {
            resp.put("fail-reason", reason);
        }
        resp.put("session-id", sessionId);
        resp.put("attributes", new JSONObject());
        return resp;
    }

    private static Object encodeStrings(Object value) throws JSONException {
        if (value instanceof String) {
            return encode((String) value);
        }
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                out.put(encodeStrings(in.get(i)));
            }
            return out;
        }
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value;
            JSONObject out = new JSONObject();
            for (Iterator<String> keys = in.keys(); keys.hasNext();) {
                String key = keys.next();
                out.put(key, encodeStrings(in.get(key)));
            }
            return out;
        }
        return value;
    }

    private JSONObject load() throws JSONException {
        try {
            return new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new JSONException("cannot read " + dataFile + ": " + e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/backend/backend-data.json");
        BackendServer backend = new BackendServer(port, data);
        backend.start();
        System.out.println("backend stand-in at " + backend.url());
    }
}
