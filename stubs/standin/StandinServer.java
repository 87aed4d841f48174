/*
 * Stand-in server base (not part of the app): a small HTTP server on 127.0.0.1 that the cloud and
 * device stand-ins build on. Parts register their pages with route(); each answer is computed from the
 * stand-in's in-memory state and the request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandinServer {
    private final HttpServer server;

    /** Binds 127.0.0.1 on the given port (0 picks a free one). */
    public StandinServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public void route(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public StandinServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Query and form (urlencoded body) parameters of a request, the body read once. */
    public static Map<String, String> params(HttpExchange ex, String body) {
        Map<String, String> out = new LinkedHashMap<>();
        parseInto(out, ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body != null && (type == null || type.contains("urlencoded"))) {
            parseInto(out, body);
        }
        return out;
    }

    private static void parseInto(Map<String, String> out, String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(bytes(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    public static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Sets a response header under its exact name, as a device sends it ("WWW-Authenticate"); the JDK
     * server would send it as "Www-authenticate". Falls back to that where its header map is closed.
     */
    @SuppressWarnings("unchecked")
    public static void setExact(HttpExchange ex, String name, String value) {
        try {
            java.lang.reflect.Field map = com.sun.net.httpserver.Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, java.util.List<String>>) map.get(ex.getResponseHeaders())).put(name, new java.util.ArrayList<>(java.util.List.of(value)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            ex.getResponseHeaders().set(name, value);
        }
    }

    public static void send(HttpExchange ex, int code, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public static void send(HttpExchange ex, int code, String contentType, String text) throws IOException {
        send(ex, code, contentType, text.getBytes(StandardCharsets.UTF_8));
    }
}
