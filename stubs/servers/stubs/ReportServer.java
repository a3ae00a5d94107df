// Stand-in for the QA-reporting library's server (identify, login, messages, screenshot uploads),
// which can't be had here. It answers from what it receives and from what it was started with:
// application keys, users, test cycles and the bootstrap permissions (and logging configuration).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportServer {

    /** A user known to the server; a password of "" allows quick login from the users list. */
    public record User(String email, String name, String avatar, String password) {}

    /** One received packet of messages. */
    public record Packet(String sessionKey, String packetId, Integer testCycleId, List<JsonObject> messages) {}

    /** One file part received at an upload URL. */
    public record Upload(String issueId, String field, String filename, byte[] data) {}

    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer server;
    private final Set<String> appKeys;
    private final List<User> users;
    private final Map<Integer, String> testCycles;
    private final String permissions;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Set<String> uploadPaths = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> loginBodies = new CopyOnWriteArrayList<>();
    private final List<Packet> packets = new CopyOnWriteArrayList<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private volatile JsonObject configuration = configuration(true, "VERBOSE",
            "screen", "power", "location", "networking", "telephony", "system", "custom");

    public ReportServer(int port, Set<String> appKeys, List<User> users, Map<Integer, String> testCycles)
            throws IOException {
        this(port, appKeys, users, testCycles, "FULL");
    }

    /** Starts on 127.0.0.1:port (0 = a free port); permissions go into every login's bootstrap. */
    public ReportServer(int port, Set<String> appKeys, List<User> users, Map<Integer, String> testCycles,
            String permissions) throws IOException {
        this.appKeys = appKeys;
        this.users = users;
        this.testCycles = testCycles;
        this.permissions = permissions;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/device/identify", ex -> json(ex, this::identify));
        server.createContext("/device/login", ex -> json(ex, this::login));
        server.createContext("/device/messages", ex -> json(ex, this::messages));
        server.createContext("/upload/", this::upload);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL, i.e. the library's server URL. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets the logging configuration that the bootstraps of later logins carry. */
    public void configure(boolean logEmulator, String loggingLevel, String... conditionFilters) {
        configuration = configuration(logEmulator, loggingLevel, conditionFilters);
    }

    private static JsonObject configuration(boolean logEmulator, String loggingLevel, String... conditionFilters) {
        JsonObject filter = new JsonObject();
        for (String f : new String[] {"screen", "power", "location", "networking", "telephony", "system", "custom"}) {
            filter.addProperty(f, Arrays.asList(conditionFilters).contains(f));
        }
        JsonObject conf = new JsonObject();
        conf.addProperty("log_emulator", logEmulator);
        conf.addProperty("logging_level", loggingLevel);
        conf.add("condition_filter", filter);
        return conf;
    }

    public List<JsonObject> loginBodies() {
        return new ArrayList<>(loginBodies);
    }

    /** Session keys handed out, with the email that logged in. */
    public Map<String, String> sessions() {
        return Map.copyOf(sessions);
    }

    public List<Packet> packets() {
        return new ArrayList<>(packets);
    }

    public List<JsonObject> messages() {
        List<JsonObject> res = new ArrayList<>();
        for (Packet p : packets) {
            res.addAll(p.messages());
        }
        return res;
    }

    public List<JsonObject> messages(String sessionKey) {
        List<JsonObject> res = new ArrayList<>();
        for (Packet p : packets) {
            if (p.sessionKey().equals(sessionKey)) {
                res.addAll(p.messages());
            }
        }
        return res;
    }

    public List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    private interface Endpoint {
        JsonObject answer(JsonObject body, HttpExchange ex);
    }

    /** Parses the body leniently (the library writes JSON by hand) and answers a JSON object. */
    private void json(HttpExchange ex, Endpoint endpoint) throws IOException {
        JsonObject res;
        try {
            JsonReader reader = new JsonReader(new StringReader(
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            reader.setLenient(true);
            res = endpoint.answer(JsonParser.parseReader(reader).getAsJsonObject(), ex);
        } catch (RuntimeException e) {
            res = status("BAD_REQUEST");
        }
        send(ex, 200, JSON, res.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject identify(JsonObject body, HttpExchange ex) {
        if (!appKeys.contains(string(body, "application_key"))) {
            return status("BAD_APPLICATION");
        }
        JsonObject res = status("OK");
        JsonArray list = new JsonArray();
        for (User u : users) {
            JsonObject user = new JsonObject();
            user.addProperty("email", u.email());
            user.addProperty("name", u.name());
            user.addProperty("avatar", u.avatar());
            list.add(user);
        }
        res.add("users", list);
        return res;
    }

    private JsonObject login(JsonObject body, HttpExchange ex) {
        loginBodies.add(body);
        if (!appKeys.contains(string(body, "application_key"))) {
            return status("BAD_APPLICATION");
        }
        boolean market = "MARKET_MODE".equals(string(body, "mode"));
        String email;
        String password;
        if (market) {
            email = string(body, "email");
            password = string(body, "password");
        } else {
            // "Basic " + URL-safe base64 of "email:password", possibly with line breaks
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                return status("BAD_CREDENTIALS");
            }
            String plain = new String(Base64.getUrlDecoder().decode(auth.substring(6).replaceAll("\\s", "")),
                    StandardCharsets.UTF_8);
            int colon = plain.indexOf(':');
            email = colon < 0 ? plain : plain.substring(0, colon);
            password = colon < 0 ? null : plain.substring(colon + 1);
        }
        if (email == null || password == null || !known(email, password, market)) {
            return status("BAD_CREDENTIALS");
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, email);

        JsonObject bootstrap = new JsonObject();
        bootstrap.addProperty("permissions", permissions);
        bootstrap.add("configuration", configuration);

        JsonObject res = status("OK");
        res.addProperty("session_key", key);
        res.add("bootstrap", bootstrap);
        if (!market) {
            JsonArray cycles = new JsonArray();
            for (Map.Entry<Integer, String> c : testCycles.entrySet()) {
                JsonObject cycle = new JsonObject();
                cycle.addProperty("id", c.getKey());
                cycle.addProperty("name", c.getValue());
                cycles.add(cycle);
            }
            res.add("ut_test_cycles", cycles);
        }
        return res;
    }

    /**
     * A user matches by email and password (MARKET sends the password as md5 hex). Anonymous
     * addresses, which the library uses without an account, log in with an empty password.
     */
    private boolean known(String email, String password, boolean md5) {
        if (email.startsWith("anonymous@") && password.equals(md5 ? md5("") : "")) {
            return true;
        }
        for (User u : users) {
            if (u.email().equals(email) && password.equals(md5 ? md5(u.password()) : u.password())) {
                return true;
            }
        }
        return false;
    }

    private JsonObject messages(JsonObject body, HttpExchange ex) {
        String key = string(body, "session_key");
        if (key == null || !sessions.containsKey(key)) {
            return status("BAD_SESSION");
        }
        JsonObject uploadUrls = new JsonObject();
        JsonObject overlayUrls = new JsonObject();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray("messages")) {
            JsonObject msg = e.getAsJsonObject();
            list.add(msg);
            JsonObject data = msg.getAsJsonObject("data");
            if ("ISSUE".equals(string(msg, "group")) && data != null && data.has("issue_id")) {
                // one URL per screenshot; a crash has a screenshot without overlay, giving 0
                String id = data.get("issue_id").getAsString();
                int count = Math.max(1, data.has("num_attachments") ? data.get("num_attachments").getAsInt() : 0);
                JsonArray shots = new JsonArray();
                JsonArray overlays = new JsonArray();
                for (int i = 0; i < count; i++) {
                    shots.add(uploadUrl(id, "screenshot" + i));
                    overlays.add(uploadUrl(id, "overlay" + i));
                }
                uploadUrls.add(id, shots);
                overlayUrls.add(id, overlays);
            }
        }
        JsonElement cycle = body.get("ut_test_cycle_id");
        packets.add(new Packet(key, string(body, "packet_id"), cycle == null ? null : cycle.getAsInt(), list));
        JsonObject res = status("OK");
        res.add("upload_urls", uploadUrls);
        res.add("overlay_urls", overlayUrls);
        return res;
    }

    private String uploadUrl(String issueId, String name) {
        String path = "/upload/" + issueId + "/" + name;
        uploadPaths.add(path);
        return url() + path;
    }

    /** Stores the file parts of a multipart/form-data POST to an upload URL handed out before. */
    private void upload(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!uploadPaths.contains(path) || type == null || !type.contains("boundary=")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String issueId = path.split("/")[2];
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        int stored = 0;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2; // after the delimiter's CRLF (or the closing "--")
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd + 4 > next - 2) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String field = param(headers, "name");
            String filename = param(headers, "filename");
            if (filename != null) {
                uploads.add(new Upload(issueId, field, filename, Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
                stored++;
            }
            at = next;
        }
        send(ex, stored > 0 ? 200 : 400, "text/plain", new byte[0]);
    }

    private static String param(String headers, String name) {
        int i = headers.indexOf("; " + name + "=\"");
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            ex.getResponseBody().write(data);
        }
        ex.close();
    }
}
