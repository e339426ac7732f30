/*
 * Stand-in for the vendor's config / firmware / key-map server (the app's appcfg.gamepad-vendor.example,
 * appcfg.vendor.example, cfg.example, ... hosts, which this machine cannot reach): a small HTTP server
 * on 127.0.0.1:8088, where stubs/host/hosts points those names. It answers the check the app's
 * BsGamePadDownloadThread (firmware) and the engine's BsGamePadKeyMapDownloadThread (key map) make,
 * from the files a test gives it, and serves those files.
 *
 * API (tests):
 *   ConfigServer server = ConfigServer.start();   // listens; a server still running is stopped first
 *   server.addFile(appId, keywords, fileName, bytes)             // a file for every client
 *   server.addFile(appId, keywords, forVersion, fileName, bytes) // only for requests whose "version"
 *                                                                // (the pad name) equals forVersion
 *   server.getRequests()   // every check received, in order (appId, headers, JSON body)
 *   server.stop();
 *
 * POST /api/checkcfg/{appId}, headers Content-type: application/json and AppID: {appId} (the app also
 * sends Timestamp and Sign), body {"keywords": ..., "cmpmethod": 0|1, "version": ..., ...}:
 *   cmpmethod 1 (version): the file of the appId with the highest keywords (dotted numbers compared
 *     part by part); it is offered when that is higher than the request's keywords.
 *   cmpmethod 0 (exact): the file of the appId whose keywords equal the request's (e.g. "W1080H2340").
 *   Offer:    {"Code":0,"Message":"ok","Data":{"KeyWords":<its keywords>,"FileUrl":<url>}}
 *   No offer: {"Code":1,"Message":"no newer file"}; unknown appId {"Code":2,...}; AppID header not the
 *   path's {"Code":3,...}. Not JSON or no keywords: HTTP 400; other methods 405.
 * GET <FileUrl> = http://<the Host the request named>/files/{appId}/{n}/{fileName}: the bytes (404 if
 * unknown). n numbers the files added, so a file added again gets a new URL.
 */
package com.mivarex.gamecontroller.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigServer {
    public static final int PORT = 8088;
    private static final int MAX_BODY = 64 * 1024;
    private static ConfigServer running;

    /** One check the server received. */
    public static class Request {
        public final String appId;
        public final Headers headers;
        public final JSONObject body;

        Request(String appId, Headers headers, JSONObject body) {
            this.appId = appId;
            this.headers = headers;
            this.body = body;
        }
    }

    private static class Entry {
        final String appId;
        final String keywords;
        final String forVersion;
        final String path;
        final byte[] bytes;

        Entry(String appId, String keywords, String forVersion, String path, byte[] bytes) {
            this.appId = appId;
            this.keywords = keywords;
            this.forVersion = forVersion;
            this.path = path;
            this.bytes = bytes;
        }
    }

    private final HttpServer server;
    private final List<Entry> entries = new ArrayList<>();
    private final Map<String, Entry> files = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();

    private ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 8);
        server.createContext("/api/checkcfg/", this::check);
        server.createContext("/files/", this::serveFile);
    }

    public static synchronized ConfigServer start() throws IOException {
        if (running != null) {
            running.stop();
        }
        running = new ConfigServer();
        running.server.start();
        return running;
    }

    public void stop() {
        server.stop(0);
        synchronized (ConfigServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    public ConfigServer addFile(String appId, String keywords, String fileName, byte[] bytes) {
        return addFile(appId, keywords, null, fileName, bytes);
    }

    public synchronized ConfigServer addFile(String appId, String keywords, String forVersion, String fileName,
                                             byte[] bytes) {
        String path = "/files/" + appId + "/" + (entries.size() + 1) + "/" + fileName;
        Entry entry = new Entry(appId, keywords, forVersion, path, bytes.clone());
        entries.add(entry);
        files.put(path, entry);
        return this;
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    private void check(HttpExchange exchange) throws IOException {
        String appId = exchange.getRequestURI().getPath().substring("/api/checkcfg/".length());
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        JSONObject body;
        String keywords;
        int cmpMethod;
        try {
            body = new JSONObject(new String(readBody(exchange.getRequestBody()), StandardCharsets.UTF_8));
            keywords = body.getString("keywords");
            cmpMethod = body.optInt("cmpmethod", 0);
        } catch (JSONException | IOException e) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        JSONObject reply = new JSONObject();
        try {
            synchronized (this) {
                requests.add(new Request(appId, exchange.getRequestHeaders(), body));
                if (!appId.equals(exchange.getRequestHeaders().getFirst("AppID"))
                        || !"application/json".equals(exchange.getRequestHeaders().getFirst("Content-type"))) {
                    reply.put("Code", 3).put("Message", "bad AppID or Content-type header");
                } else if (entries.stream().noneMatch(e -> e.appId.equals(appId))) {
                    reply.put("Code", 2).put("Message", "unknown AppID " + appId);
                } else {
                    Entry offer = find(appId, keywords, cmpMethod, body.optString("version", null));
                    if (offer == null) {
                        reply.put("Code", 1).put("Message", "no newer file");
                    } else {
                        String host = exchange.getRequestHeaders().getFirst("Host");
                        reply.put("Code", 0).put("Message", "ok").put("Data", new JSONObject()
                                .put("KeyWords", offer.keywords)
                                .put("FileUrl", "http://" + host + offer.path));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Entry find(String appId, String keywords, int cmpMethod, String version) {
        Entry best = null;
        for (Entry e : entries) {
            if (!e.appId.equals(appId) || (e.forVersion != null && !e.forVersion.equals(version))) {
                continue;
            }
            if (cmpMethod == 0) {
                if (e.keywords.equals(keywords)) {
                    best = e;
                }
            } else if (best == null || compareVersions(e.keywords, best.keywords) >= 0) {
                best = e;
            }
        }
        if (cmpMethod != 0 && best != null && compareVersions(best.keywords, keywords) <= 0) {
            return null;
        }
        return best;
    }

    /** Dotted versions compared number by number ("1.0.10" > "1.0.9"); a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0;
            long q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private synchronized Entry file(String path) {
        return files.get(path);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Entry entry = file(exchange.getRequestURI().getPath());
        if (!"GET".equals(exchange.getRequestMethod()) || entry == null) {
            send(exchange, entry == null ? 404 : 405, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "application/octet-stream", entry.bytes);
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            if (out.size() + n > MAX_BODY) {
                throw new IOException("request body too large");
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
