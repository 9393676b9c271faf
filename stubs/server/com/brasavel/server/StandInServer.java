/*
 * Stand-in for the app's server (not available): plain Java on the JDK's HTTP server and Gson, in memory. It keeps
 * what the app sends and computes each reply from what it keeps. Replies are the app's ReturnBean JSON
 * ({"code", "message", "object"}; "1" is success). Started in-process by the tests and by the start (README).
 * Calls are routed by the path the app's ApiEnum names; the area classes beside this one register them. Paths under
 * "watch/" are the watch side, by which a run plays the watch (and reads what a person would read on a phone).
 */
package com.brasavel.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInServer {
    /** The app's setting `api_host` (res/values/config.xml) names the loopback address the stand-in listens on. */
    public static final String HOST = apiHost();
    public static final int PORT = Integer.parseInt(HOST.replaceAll(".*:(\\d+)/.*", "$1"));

    /** One call: its parameters (query, form or multipart), uploaded files and the member its token names. */
    public static class Call {
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();
        public Store.Member member;

        public String get(String key) {
            return params.get(key);
        }

        public String need(String key) throws Fail {
            String v = params.get(key);
            if (v == null) {
                throw new Fail("0", "missing " + key);
            }
            return v;
        }

        public long getLong(String key) throws Fail {
            try {
                return Long.parseLong(need(key).trim());
            } catch (NumberFormatException e) {
                throw new Fail("0", "bad " + key);
            }
        }
    }

    /** A reply other than success. */
    public static class Fail extends Exception {
        public final String code;

        public Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public interface Route {
        Object handle(Call call) throws Fail;
    }

    /** A route that answers with its own body (raw text or a file), not a ReturnBean. */
    public static class Raw {
        public final byte[] body;
        public final String type;

        public Raw(byte[] body, String type) {
            this.body = body;
            this.type = type;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static StandInServer running;

    public final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Boolean> open = new HashMap<>();
    private HttpServer http;

    /** Starts a fresh server (empty store) on the loopback port, stopping one still running. */
    public static synchronized StandInServer start() throws IOException {
        if (running != null) {
            running.stop();
        }
        StandInServer s = new StandInServer();
        Areas.register(s);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        s.http.createContext("/", s::serve);
        s.http.start();
        running = s;
        return s;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (running == this) {
            running = null;
        }
    }

    /** A call that needs a valid token (the app's Authorization header). */
    public void on(String path, Route route) {
        if (routes.put(path, route) != null) {
            throw new IllegalStateException("two routes for " + path);
        }
    }

    /** A call that needs no token (login, register, check codes, the watch side). */
    public void onOpen(String path, Route route) {
        on(path, route);
        open.put(path, true);
    }

    /** Runs a call in-process as if it came over HTTP: the watch side for a test. */
    public Object call(String path, String... keyValues) throws Fail {
        Call c = new Call();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            c.params.put(keyValues[i], keyValues[i + 1]);
        }
        synchronized (store) {
            return routes.get(path).handle(c);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Call call = new Call();
        if (!routes.containsKey(path) && routes.containsKey(path.replaceFirst("/[^/]*$", "/*"))) {
            // a path with a name at its end ("file/<name>"): the route "file/*" with the param `name`
            call.params.put("name", path.substring(path.lastIndexOf('/') + 1));
            path = path.replaceFirst("/[^/]*$", "/*");
        }
        parseQuery(ex.getRequestURI().getRawQuery(), call.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type, call);
        } else if (body.length > 0) {
            parseQuery(new String(body, StandardCharsets.UTF_8), call.params);
        }
        int status = 200;
        byte[] out;
        String outType = "application/json; charset=utf-8";
        Map<String, Object> reply = new LinkedHashMap<>();
        Route route = routes.get(path);
        try {
            synchronized (store) {
                if (route == null) {
                    status = 404;
                    throw new Fail("404", "no such call: " + path);
                }
                if (!open.containsKey(path)) {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    call.member = auth == null ? null : store.tokens.get(auth.replaceFirst("^Bearer ", ""));
                    if (call.member == null) {
                        throw new Fail("40102", "token invalid");
                    }
                }
                Object result = route.handle(call);
                if (result instanceof Raw) {
                    out = ((Raw) result).body;
                    outType = ((Raw) result).type;
                } else {
                    reply.put("code", "1");
                    reply.put("message", "success");
                    reply.put("object", result);
                    out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Fail f) {
            reply.put("code", f.code);
            reply.put("message", f.getMessage());
            reply.put("object", null);
            out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            outType = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", outType);
        // no kept-alive connections: a later server on the same port must not get a client's stale one
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String apiHost() {
        try {
            String config = new String(java.nio.file.Files.readAllBytes(
                    java.nio.file.Paths.get("src/main/res/values/config.xml")), StandardCharsets.UTF_8);
            return config.replaceAll("(?s).*name=\"api_host\"[^>]*>([^<]*)<.*", "$1");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) {
            return;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
