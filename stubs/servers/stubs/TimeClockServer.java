// Stand-in for the time-clock server (config, upload and plan PDF), which can't be had here.
// It serves a config data file with @@BASE@@ replaced by its own base URL, so that the upload API
// and the PDF URL point back at it, and it keeps every upload it receives.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimeClockServer {

    private final HttpServer server;
    private final String config;
    private final File pdf;
    private final List<String> deviceIds = new CopyOnWriteArrayList<>();
    private final List<JsonObject> uploads = new CopyOnWriteArrayList<>();

    /** Starts on 127.0.0.1:port (0 = a free port); the PDF is plan.pdf next to the config file. */
    public TimeClockServer(int port, File configFile) throws IOException {
        config = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
        pdf = new File(configFile.getAbsoluteFile().getParentFile(), "plan.pdf");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data.php", this::config);
        server.createContext("/postdata.php", this::upload);
        server.createContext("/plan.pdf", this::pdf);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The deviceIDs the config was asked for, in order. */
    public List<String> deviceIds() {
        return new ArrayList<>(deviceIds);
    }

    /** Every upload body received, parsed. */
    public List<JsonObject> uploads() {
        return new ArrayList<>(uploads);
    }

    private void config(HttpExchange ex) throws IOException {
        String deviceId = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("deviceID=")) {
                deviceId = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
            }
        }
        if (!ex.getRequestMethod().equals("GET") || deviceId == null) {
            send(ex, 400, "text/plain", "deviceID required");
            return;
        }
        deviceIds.add(deviceId);
        send(ex, 200, "application/json; charset=utf-8", config.replace("@@BASE@@", url()));
    }

    private void upload(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement json;
        try {
            json = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            json = null;
        }
        if (!ex.getRequestMethod().equals("PUT") || json == null || !json.isJsonObject()) {
            send(ex, 400, "application/json; charset=utf-8", "{\"success\":\"ERROR\"}");
            return;
        }
        uploads.add(json.getAsJsonObject());
        send(ex, 200, "application/json; charset=utf-8", "{\"success\":\"OK\"}");
    }

    private void pdf(HttpExchange ex) throws IOException {
        byte[] data = Files.readAllBytes(pdf.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/pdf");
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }
}
