// Stand-in for every server the Galberix app talks to: the app's own backend (/api/...), the cab
// providers' APIs (/ola/..., /jugnoo/..., /mega/..., /easy/..., /autoncab/..., /aha/..., /bms/...,
// /gmc/..., /roder/...) and Google's web APIs (/maps/api/...). Plain JDK HTTP server plus Gson.
// The app reaches it through the system property "galberix.server" (see utils/Constants).
package com.galberix.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class StubServer {

    /** One route: gets the parsed request, returns a reply (or any object, sent as JSON). */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A request as the server received it. */
    public record Recorded(String method, String path, Map<String, String> params, Map<String, String> headers, String body) {
    }

    /** A bad request; the area's error shape carries the message. */
    public static class Bad extends RuntimeException {
        public Bad(String msg) {
            super(msg);
        }
    }

    /** Stops a route with a ready reply (e.g. HTTP 401). */
    public static class Halt extends RuntimeException {
        final Reply reply;

        public Halt(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    public static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final String location;

        Reply(int code, String type, byte[] body, String location) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }

    /** Parsed request: query and form parameters merged into params. */
    public static final class Req {
        public final String method, path, body;
        public final Map<String, String> params, headers;
        public final StubServer server;

        Req(StubServer server, String method, String path, Map<String, String> params, Map<String, String> headers, String body) {
            this.server = server;
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
            this.body = body;
        }

        public String get(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        public String get(String name, String def) {
            String v = get(name);
            return v == null ? def : v;
        }

        public String req(String name) {
            String v = get(name);
            if (v == null) throw new Bad("Missing parameter " + name);
            return v;
        }

        public double num(String name) {
            try {
                return Double.parseDouble(req(name));
            } catch (NumberFormatException e) {
                throw new Bad("Bad number in " + name);
            }
        }

        public Double optNum(String name) {
            return get(name) == null ? null : num(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public JsonObject json() {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Bad("Body is not a JSON object");
            }
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private HttpServer http;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Function<String, Object>> errorShapes = new LinkedHashMap<>();
    private final List<Recorded> requests = new ArrayList<>();
    public final Store store = new Store();

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        BackendRoutes.register(s);
        ProviderRoutes.register(s);
        GoogleRoutes.register(s);
        // The server binds only to the loopback address, so unlike the public servers it imitates,
        // only clients on the same machine can reach it.
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Galberix stub server listening on " + s.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last OTP generated for a mobile number (the server sends no SMS). */
    public String lastOtp(String mobile) {
        synchronized (this) {
            return store.otps.get(mobile);
        }
    }

    public List<Recorded> requests() {
        synchronized (this) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        synchronized (this) {
            requests.clear();
        }
    }

    /** Adds a route; path is matched exactly (no query). */
    public void on(String method, String path, Handler h) {
        routes.put(method + " " + path, h);
    }

    /** Error shape for every path starting with prefix (longest prefix wins). */
    public void onError(String prefix, Function<String, Object> shape) {
        errorShapes.put(prefix, shape);
    }

    // ---------------------------------------------------------------- helpers for the areas

    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    public static Reply json(int code, Object o) {
        return new Reply(code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8), null);
    }

    public static Reply html(String s) {
        return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
    }

    public static Reply bytes(String type, byte[] b) {
        return new Reply(200, type, b, null);
    }

    public static Reply redirect(String location) {
        return new Reply(302, "text/plain", new byte[0], location);
    }

    /** The usual app-backend answer: status 1 or 0 with a message. */
    public static Map<String, Object> ok(String msg, Object... kv) {
        Map<String, Object> m = obj("status", 1, "msg", msg, "optionalUpgrade", 0, "forceUpgrade", 0);
        m.putAll(obj(kv));
        return m;
    }

    public static Map<String, Object> fail(String msg) {
        return obj("status", 0, "msg", msg, "optionalUpgrade", 0, "forceUpgrade", 0);
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getPath();
        // Every request is handled under one lock on this server and kept in the request log.
        // Routes therefore use the shared store one request at a time, and callers of requests()
        // can read back exactly what was sent, in order.
        synchronized (this) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) params.putAll(parseForm(body));
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            String method = ex.getRequestMethod();
            requests.add(new Recorded(method, path, Collections.unmodifiableMap(params), Collections.unmodifiableMap(headers), body));
            Req r = new Req(this, method, path, params, headers, body);
            Handler h = routes.get(method + " " + path);
            try {
                if (h == null) throw new Bad("Unknown request " + method + " " + path);
                Object o = h.handle(r);
                reply = o instanceof Reply ? (Reply) o : json(200, o);
            } catch (Halt e) {
                reply = e.reply;
            } catch (Bad e) {
                reply = json(h == null ? 404 : 200, errorShape(path).apply(e.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                reply = json(500, errorShape(path).apply("Server error: " + e));
            }
        }
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private Function<String, Object> errorShape(String path) {
        String best = null;
        for (String p : errorShapes.keySet())
            if (path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
        return best == null ? StubServer::fail : errorShapes.get(best);
    }
}
