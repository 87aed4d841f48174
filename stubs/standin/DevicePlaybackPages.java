/*
 * Stand-in (not part of the app): a camera's SD-card pages for the device stand-in, with the card in
 * memory. Recordings are stored as day/hour/name.mp4 with a .jpg thumbnail beside each; the list,
 * status, recorder, format, delete and download pages answer from that state as "key=value" lines.
 * The /localrecording/ pages are those of a router that records its cameras: a form login gives a
 * session cookie, then the events and recorded spans of a camera between two times come as JSON.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class DevicePlaybackPages {
    /** Card state: "ready", "invalid", "need_reinitialize", "formatting", "recording" or "full". */
    public volatile String status = "ready";
    public volatile long totalMb = 32768;
    /** Recorder settings: recording on ("1") and what to do when full ("1" overwrite, "0" stop). */
    public volatile String recordEnable = "1";
    public volatile String recycle = "1";
    /** Files on the card by path, e.g. "20261214/10/20261214_101500.mp4". */
    public final Map<String, byte[]> files = new TreeMap<>();
    public int formatCount;
    /** Local recordings by camera number: {start, end, event type}, times in seconds. */
    public final Map<String, List<long[]>> recordings = new ConcurrentHashMap<>();
    public volatile String loginName = "admin";
    public volatile String loginPassword = "";
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    /** Adds the SD-card pages to the device stand-in. */
    public static DevicePlaybackPages install(DeviceServer d) {
        return install(d.http);
    }

    public static DevicePlaybackPages install(StandinServer s) {
        DevicePlaybackPages p = new DevicePlaybackPages();
        s.route("/config/sdcard.cgi", ex -> p.reply(ex, p.status()));
        s.route("/config/sdcard_list.cgi", ex -> p.reply(ex, p.list(StandinServer.params(ex, null))));
        s.route("/config/sdcard_delete.cgi", ex -> p.reply(ex, p.delete(StandinServer.params(ex, null))));
        s.route("/config/sdcard_format.cgi", ex -> p.reply(ex, p.format()));
        s.route("/cgi/admin/recorder.cgi", ex -> p.recorderXml(ex, p.recorder(StandinServer.params(ex, null))));
        s.route("/config/sdcard_download.cgi", p::download);
        s.route("/localrecording/form_login", p::login);
        s.route("/localrecording/queryevent", ex -> p.recorded(ex, false));
        s.route("/localrecording/querytimerange", ex -> p.recorded(ex, true));
        return p;
    }

    /** Adds a recording of the given length and its thumbnail; returns the clip's path. */
    public synchronized String addClip(String day, String hour, String name, int bytes) throws IOException {
        String path = day + "/" + hour + "/" + name;
        byte[] data = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            data[i] = (byte) (i * 31 + name.hashCode());
        }
        files.put(path + ".mp4", data);
        BufferedImage img = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, name.hashCode());
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        files.put(path + ".jpg", jpg.toByteArray());
        return path + ".mp4";
    }

    private synchronized long usedMb() {
        long bytes = 0;
        for (byte[] b : files.values()) {
            bytes += b.length;
        }
        return (bytes + (1 << 20) - 1) >> 20;
    }

    private Map<String, String> status() {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("status", status);
        out.put("total", String.valueOf(totalMb));
        out.put("used", String.valueOf(usedMb()));
        out.put("free", String.valueOf(totalMb - usedMb()));
        return out;
    }

    /** Entries under "path" (days at the root, hours in a day, files in an hour), paged. */
    private synchronized Map<String, String> list(Map<String, String> q) {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("status", status);
        if (!status.equals("ready") && !status.equals("recording") && !status.equals("full")) {
            out.put("total_page", "0");
            return out;
        }
        String dir = q.getOrDefault("path", "/").replaceAll("^/+|/+$", "");
        String ext = "picture".equals(q.get("type")) ? ".jpg" : ".mp4";
        TreeSet<String> names = new TreeSet<>();
        for (String f : files.keySet()) {
            String rest = dir.isEmpty() ? f : f.startsWith(dir + "/") ? f.substring(dir.length() + 1) : null;
            if (rest == null || !f.endsWith(ext)) {
                continue;
            }
            int slash = rest.indexOf('/');
            names.add(slash < 0 ? rest : rest.substring(0, slash));
        }
        int size = Integer.parseInt(q.getOrDefault("pagesize", "100"));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        List<String> all = new ArrayList<>(names.descendingSet());
        int pages = (all.size() + size - 1) / size;
        List<String> items = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            items.add(all.get(i) + "|" + (all.get(i).endsWith(ext) ? files.get(dir + "/" + all.get(i)).length : 0));
        }
        out.put("total_page", String.valueOf(pages));
        out.put("items", String.join(":", items));
        return out;
    }

    /** Deletes the ':'-separated names (files, or whole folders) under "path". */
    private synchronized Map<String, String> delete(Map<String, String> q) {
        String dir = q.getOrDefault("path", "/").replaceAll("^/+|/+$", "");
        int removed = 0;
        for (String name : q.getOrDefault("name", "").split(":")) {
            if (name.isEmpty()) {
                continue;
            }
            String target = dir.isEmpty() ? name : dir + "/" + name;
            String base = target.replaceAll("\\.(mp4|jpg)$", "");
            int before = files.size();
            files.keySet().removeIf(f -> f.equals(target) || f.startsWith(target + "/")
                    || f.equals(base + ".jpg") && target.endsWith(".mp4"));
            removed += before - files.size();
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("deleted", String.valueOf(removed));
        return out;
    }

    private synchronized Map<String, String> format() {
        files.clear();
        formatCount++;
        status = "ready";
        Map<String, String> out = new LinkedHashMap<>();
        out.put("format", "ok");
        return out;
    }

    private synchronized Map<String, String> recorder(Map<String, String> q) {
        if (q.containsKey("recycle")) {
            recycle = q.get("recycle");
        }
        if (q.containsKey("enable")) {
            recordEnable = q.get("enable");
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("enable", recordEnable);
        out.put("recycle", recycle);
        return out;
    }

    /** The recorder settings page answers XML: the record block and the when-full action. */
    private void recorderXml(HttpExchange ex, Map<String, String> v) throws IOException {
        StandinServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><recorder><record><enable>"
                + v.get("enable") + "</enable></record><recycle>" + v.get("recycle") + "</recycle></recorder>");
    }

    private void download(HttpExchange ex) throws IOException {
        Map<String, String> q = StandinServer.params(ex, null);
        String path = (q.getOrDefault("path", "") + "/" + q.getOrDefault("file", "")).replaceAll("^/+", "");
        byte[] data;
        synchronized (this) {
            data = files.get(path);
        }
        if (data == null) {
            StandinServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        StandinServer.send(ex, 200, path.endsWith(".jpg") ? "image/jpeg" : "video/mp4", data);
    }

    /** A right login name and password open a session: the answer carries its cookie after the ';'. */
    private void login(HttpExchange ex) throws IOException {
        Map<String, String> q = StandinServer.params(ex, StandinServer.body(ex));
        String uid = UUID.randomUUID().toString();
        boolean ok = loginName.equals(q.get("login_n")) && loginPassword.equals(q.get("login_pass"));
        if (ok) {
            sessions.add(uid);
        }
        StandinServer.send(ex, 200, "text/html", ok ? "success;" + uid : "fail");
    }

    /**
     * The events ({"start": type}) or the recorded spans ({"from", "to"}) of camera "no" between
     * time-from and time-to, for a session's cookie; without one the page answers Unauthorized.
     */
    private void recorded(HttpExchange ex, boolean spans) throws IOException {
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        Map<String, String> q = StandinServer.params(ex, null);
        List<Map<String, Long>> data = new ArrayList<>();
        for (long[] r : recordings.getOrDefault(String.valueOf(q.get("no")), List.of())) {
            long from = Long.parseLong(q.get("time-from"));
            long to = Long.parseLong(q.get("time-to"));
            if (spans ? r[1] >= from && r[0] <= to : r[0] >= from && r[0] <= to) {
                data.add(spans ? Map.of("from", r[0], "to", r[1]) : Map.of(String.valueOf(r[0]), r[2]));
            }
        }
        boolean signedIn = sessions.contains(cookie.replaceFirst("^uid=", ""));
        // No content type: the router's client reads the answer as bytes.
        byte[] body = (signedIn ? new Gson().toJson(Map.of("result", "success", "data", data)) : "Unauthorized").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(signedIn ? 200 : 401, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void reply(HttpExchange ex, Map<String, String> values) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
        }
        StandinServer.send(ex, 200, "text/plain", sb.toString());
    }

    public static void main(String[] args) throws IOException {
        StandinServer s = new StandinServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        DevicePlaybackPages p = install(s);
        p.addClip("20261214", "10", "20261214_101500", 4096);
        p.recordings.put("30012345", List.of(new long[] {1765707300L, 1765707330L, 1}));
        s.start();
        System.out.println("SD-card pages on " + s.baseUrl());
    }
}
