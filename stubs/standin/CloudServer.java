/*
 * Stand-in for the cloud web API (not part of the app): accounts and passwords, tokens, profile,
 * email and password change, user services and push registration, device list and binding,
 * promotions, news and announcement files, with in-memory state. Requests are JSON posts answered
 * as {"status": code, "data": ..., "message": ...}, the way app.openapi.OpenApiHelper reads them.
 * Other parts add state through the public fields and methods and their own pages with api().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer extends StandinServer {

    /** An API page: gets the signed-in account (null on pages that need none) and the JSON body. */
    public interface Api {
        Object answer(Account account, JsonObject body) throws ApiError;
    }

    /** Ends a request with an API status other than 200. */
    public static class ApiError extends Exception {
        public final int status;

        public ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** An answer with a message besides its data. */
    public static class Reply {
        final String message;
        final Object data;

        public Reply(String message, Object data) {
            this.message = message;
            this.data = data;
        }
    }

    public static class Account {
        public String userId = UUID.randomUUID().toString();
        public String email;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String mobile = "";
        public String country = "";
        public boolean optedIn;
        public boolean emailVerified = true;
        public boolean activated = true;
        public int termsStatus = 1;
        public String accessToken = "";
        public String authCode = "";
        public int verifyMailsSent;
        public final List<Device> devices = new CopyOnWriteArrayList<>();
        /** Push registrations: device id, push token, state (1 on) and platform. */
        public final List<PushItem> push = new CopyOnWriteArrayList<>();
    }

    public static class Device {
        public String mydlinkNo;
        public String mac;
        public String model;
        public String name;
        public String password = "";
        public String firmware = "1.00";
        public boolean online = true;
        public List<Integer> features = new ArrayList<>();
        public List<Integer> pushTypes = new ArrayList<>(List.of(5));
        public String latestFirmware = "1.00";
        public String cert = "";
        public int upgradeProgress;
        public boolean cloudRecording;
        /** Cloud events, clips, snapshots, plan subscriptions and orders, each a map of the fields the app reads. */
        public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
        public final List<Map<String, Object>> clips = new CopyOnWriteArrayList<>();
        public final List<Map<String, Object>> snapshots = new CopyOnWriteArrayList<>();
        public final List<Map<String, Object>> subscriptions = new CopyOnWriteArrayList<>();
        public final List<Map<String, Object>> orders = new CopyOnWriteArrayList<>();
    }

    public static class PushItem {
        public String deviceId;
        public String token;
        public int state;
        public String platform = "android";
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<Map<String, Object>> promotions = new CopyOnWriteArrayList<>();
    public final List<Map<String, Object>> news = new CopyOnWriteArrayList<>();
    /** Announcement files served under /news/<name>, as the news CDN serves them. */
    public final Map<String, String> newsFiles = new LinkedHashMap<>();
    /** Devices that signed up at the cloud and wait to be bound, by the sign-up token they were given. */
    public final Map<String, Device> registrations = new java.util.concurrent.ConcurrentHashMap<>();
    /** Every API call received: path and body, for tests to check what the app sent. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();

    public CloudServer(int port) throws IOException {
        super(port);
        installAccountPages();
        installDevicePages();
        installRecordingPages();
        route("/api/news", ex -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> n : news) {
                list.add(n);
            }
            reply(ex, 200, "", list);
        });
        route("/news/", ex -> {
            String body = newsFiles.get(ex.getRequestURI().getPath().substring("/news/".length()));
            send(ex, body == null ? 404 : 200, "application/json", body == null ? "" : body);
        });
    }

    public synchronized Account addAccount(String email, String password) {
        Account a = new Account();
        a.email = email;
        a.password = password;
        accounts.put(email, a);
        return a;
    }

    public Device addDevice(Account account, String mydlinkNo, String mac, String model, String name) {
        Device d = new Device();
        d.mydlinkNo = mydlinkNo;
        d.mac = mac;
        d.model = model;
        d.name = name;
        account.devices.add(d);
        return d;
    }

    public Map<String, Object> addPromotion(String name, String title, String url, String icon, long startedAt) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("name", name);
        p.put("title", title);
        p.put("url", url);
        p.put("icon", icon);
        p.put("startedAt", startedAt);
        promotions.add(p);
        return p;
    }

    public void addNews(String title, String date, String link) {
        news.add(new LinkedHashMap<>(Map.of("title", title, "date", date, "link", link)));
    }

    /** Registers an API page reached with the account's access token. */
    public void api(String path, Api page) {
        page(path, true, page);
    }

    private synchronized Account byToken(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (!a.accessToken.isEmpty() && a.accessToken.equals(auth.substring(7))) {
                return a;
            }
        }
        return null;
    }

    private void page(String path, boolean signedIn, Api page) {
        route(path, ex -> {
            String text = body(ex);
            calls.add(path + " " + text);
            try {
                JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                Account account = byToken(ex);
                if (signedIn && account == null) {
                    throw new ApiError(401, "invalid access token");
                }
                Object answer = page.answer(account, body);
                if (answer instanceof Reply) {
                    reply(ex, 200, ((Reply) answer).message, ((Reply) answer).data);
                } else {
                    reply(ex, 200, "", answer);
                }
            } catch (ApiError e) {
                reply(ex, e.status, e.getMessage(), null);
            } catch (RuntimeException e) {
                reply(ex, 400, String.valueOf(e), null);
            }
        });
    }

    private void reply(HttpExchange ex, int status, String message, Object data) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        out.addProperty("message", message);
        out.add("data", gson.toJsonTree(data));
        send(ex, 200, "application/json", out.toString());
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private JsonObject accountJson(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", a.userId);
        o.addProperty("email", a.email);
        o.addProperty("loginName", a.email);
        o.addProperty("firstName", a.firstName);
        o.addProperty("lastName", a.lastName);
        o.addProperty("mobile", a.mobile);
        o.addProperty("country", a.country);
        o.addProperty("optedIn", a.optedIn);
        o.addProperty("emailVerified", a.emailVerified);
        o.addProperty("activated", a.activated);
        o.addProperty("termsStatus", a.termsStatus);
        o.addProperty("site", baseUrl());
        o.addProperty("accessToken", a.accessToken);
        o.addProperty("refreshToken", "r-" + a.accessToken);
        o.addProperty("authCode", a.authCode);
        return o;
    }

    private void installAccountPages() {
        page("/api/login", false, (none, b) -> {
            Account a;
            synchronized (this) {
                a = accounts.get(str(b, "email"));
            }
            if (a == null) {
                throw new ApiError(413, "no such account");
            }
            if (!a.password.equals(str(b, "password"))) {
                throw new ApiError(101, "wrong password");
            }
            a.accessToken = UUID.randomUUID().toString();
            a.authCode = UUID.randomUUID().toString();
            return accountJson(a);
        });
        page("/api/site", false, (none, b) -> baseUrl());
        page("/api/subtoken", false, (none, b) -> {
            for (Account a : accounts.values()) {
                if (!a.authCode.isEmpty() && a.authCode.equals(str(b, "auth_code"))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("accessToken", "sub-" + a.accessToken);
                    o.addProperty("expiresIn", "3600");
                    return o;
                }
            }
            throw new ApiError(101, "unknown auth code");
        });
        api("/api/user/info", (a, b) -> accountJson(a));
        api("/api/user/resend_email", (a, b) -> ++a.verifyMailsSent);
        api("/api/user/update", (a, b) -> {
            if (b.has("first_name")) {
                a.firstName = str(b, "first_name");
                a.lastName = str(b, "last_name");
                a.mobile = str(b, "mobile");
                a.country = str(b, "country");
            }
            if (b.has("opt_in")) {
                a.optedIn = b.get("opt_in").getAsBoolean();
            }
            if (b.has("accept_terms") && b.get("accept_terms").getAsBoolean()) {
                a.termsStatus = 1;
            }
            return accountJson(a);
        });
        api("/api/user/email", (a, b) -> {
            if (!a.password.equals(str(b, "password"))) {
                throw new ApiError(101, "wrong password");
            }
            String email = str(b, "email");
            synchronized (this) {
                if (accounts.containsKey(email)) {
                    throw new ApiError(409, "email in use");
                }
                accounts.remove(a.email);
                a.email = email;
                a.emailVerified = false;
                accounts.put(email, a);
            }
            return null;
        });
        api("/api/user/password", (a, b) -> {
            if (!a.password.equals(str(b, "old_password"))) {
                throw new ApiError(101, "wrong password");
            }
            a.password = str(b, "new_password");
            return null;
        });
        api("/api/user/service", (a, b) -> serviceJson(a));
        api("/api/user/service/set", (a, b) -> {
            for (JsonElement batch : b.getAsJsonArray("pending")) {
                for (JsonElement item : batch.getAsJsonObject().getAsJsonArray("items")) {
                    JsonObject s = item.getAsJsonObject().getAsJsonObject("session");
                    setPush(a, str(s, "sessionId"), str(s, "token"), s.get("sequence").getAsInt());
                }
            }
            return serviceJson(a);
        });
        // A push registration in the app's DeviceInfo shape: device in model, token in osVersion.
        api("/api/push/enable", (a, b) -> pushAll(a, b, 1));
        api("/api/push/close", (a, b) -> pushAll(a, b, 0));
        api("/api/push/update", (a, b) -> pushAll(a, b, -1));
        api("/api/promotion", (a, b) -> promotions);
    }

    private Object pushAll(Account a, JsonObject b, int state) {
        for (JsonElement e : b.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            setPush(a, str(d, "model"), str(d, "osVersion"), state < 0 ? d.get("screenDensity").getAsInt() : state);
        }
        return serviceJson(a);
    }

    public void setPush(Account a, String deviceId, String token, int state) {
        for (PushItem p : a.push) {
            if (p.deviceId.equals(deviceId) && p.token.equals(token)) {
                p.state = state;
                return;
            }
        }
        PushItem p = new PushItem();
        p.deviceId = deviceId;
        p.token = token;
        p.state = state;
        a.push.add(p);
    }

    /** The user services in the app's ItemQueue shape: one "mpn" batch of push sessions. */
    private JsonObject serviceJson(Account a) {
        JsonArray items = new JsonArray();
        for (PushItem p : a.push) {
            JsonObject s = new JsonObject();
            s.addProperty("sessionId", p.deviceId);
            s.addProperty("token", p.token);
            s.addProperty("sequence", p.state);
            s.addProperty("source", p.platform);
            JsonObject item = new JsonObject();
            item.add("session", s);
            items.add(item);
        }
        JsonObject batch = new JsonObject();
        batch.addProperty("batchId", "mpn");
        batch.add("items", items);
        JsonArray pending = new JsonArray();
        pending.add(batch);
        JsonObject queue = new JsonObject();
        queue.add("pending", pending);
        return queue;
    }

    public Device device(Account a, String mydlinkNo) throws ApiError {
        for (Device d : a.devices) {
            if (d.mydlinkNo.equals(mydlinkNo)) {
                return d;
            }
        }
        throw new ApiError(404, "no such device");
    }

    private void installDevicePages() {
        // The device list in the app's AppInfo shape.
        api("/api/device/list", (a, b) -> {
            JsonArray list = new JsonArray();
            for (Device d : a.devices) {
                JsonObject o = new JsonObject();
                o.addProperty("sessionId", d.mac);
                o.addProperty("userAgent", d.mydlinkNo);
                o.addProperty("locale", d.model);
                o.addProperty("region", d.name);
                o.addProperty("buildCode", d.online ? 1 : 0);
                o.addProperty("debugEnabled", d.online);
                list.add(o);
            }
            return list;
        });
        // Details of the named devices in the app's TaskDetail shape (mydlink number in code).
        api("/api/device/info", (a, b) -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : b.getAsJsonArray("devices")) {
                Device d = device(a, str(e.getAsJsonObject(), "code"));
                JsonObject o = new JsonObject();
                o.addProperty("name", d.mydlinkNo);
                o.addProperty("nickname", d.model);
                o.addProperty("deviceName", d.name);
                o.addProperty("model", d.model);
                o.addProperty("serialNumber", d.mac);
                o.addProperty("password", d.password);
                o.addProperty("version", d.firmware);
                o.addProperty("active", d.online);
                o.add("features", gson.toJsonTree(d.features));
                o.add("supportedTypes", gson.toJsonTree(d.pushTypes));
                list.add(o);
            }
            return list;
        });
        api("/api/device/cert", (a, b) -> {
            Device d = device(a, str(b, "device_id"));
            JsonObject o = new JsonObject();
            o.addProperty("data", d.cert);
            return new Reply(d.mydlinkNo, o.toString());
        });
        api("/api/device/update", (a, b) -> {
            device(a, str(b, "device_id")).name = str(b, "name");
            return null;
        });
        api("/api/device/bind", (a, b) -> {
            Device d = registrations.remove(String.valueOf(str(b, "token")));
            if (d == null) {
                throw new ApiError(404, "no device signed up with this token");
            }
            d.name = str(b, "name");
            a.devices.add(d);
            return null;
        });
        // Firmware upgrade: each call reports the next half of the progress, then the new firmware.
        api("/api/device/upgrade", (a, b) -> {
            Device d = device(a, str(b, "device_id"));
            d.upgradeProgress = Math.min(100, d.upgradeProgress + 50);
            if (d.upgradeProgress == 100) {
                d.firmware = d.latestFirmware;
            }
            JsonObject o = new JsonObject();
            o.addProperty("title", d.mydlinkNo);
            o.addProperty("code", d.upgradeProgress == 100 ? "done" : "progressing");
            o.addProperty("label", d.upgradeProgress == 100 ? "3" : "2");
            o.addProperty("step", d.upgradeProgress == 100 ? "3" : "2");
            o.addProperty("detail", String.valueOf(Math.max(0, d.upgradeProgress)));
            return o;
        });
        api("/api/device/unbind", (a, b) -> a.devices.remove(device(a, str(b, "device_id"))));
        api("/api/device/order", (a, b) -> {
            List<Device> ordered = new ArrayList<>();
            for (JsonElement e : b.getAsJsonArray("order")) {
                ordered.add(device(a, e.getAsString()));
            }
            a.devices.removeAll(ordered);
            a.devices.addAll(0, ordered);
            return null;
        });
    }

    static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o));
    }

    /** The entries of list whose field lies in [start, end]. */
    static List<Map<String, Object>> within(List<Map<String, Object>> list, String field, JsonObject b) {
        long start = b.get("start").getAsLong();
        long end = b.get("end").getAsLong();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : list) {
            long t = num(m.get(field));
            if (t >= start && t <= end) {
                out.add(m);
            }
        }
        return out;
    }

    /** Events, clips, cloud recording plans and orders of the account's devices. */
    private void installRecordingPages() {
        api("/api/event/list", (a, b) -> Map.of("finished", false,
                "chunks", within(device(a, str(b, "device_id")).events, "startTime", b)));
        api("/api/event/timeline", (a, b) -> {
            Device d = device(a, str(b, "device_id"));
            List<Object> sessions = new ArrayList<>();
            for (Map<String, Object> e : within(d.events, "startTime", b)) {
                long t = num(e.get("startTime"));
                sessions.add(Map.of("entries", List.of(t, t + num(e.getOrDefault("duration", 0)))));
            }
            return Map.of("active", d.cloudRecording, "sessions", sessions);
        });
        api("/api/event/quota", (a, b) -> {
            List<Long> times = new ArrayList<>();
            for (Map<String, Object> e : within(device(a, str(b, "device_id")).events, "startTime", b)) {
                times.add(num(e.get("startTime")));
            }
            return times;
        });
        api("/api/event/snapshot", (a, b) -> baseUrl() + "/snapshot/" + device(a, str(b, "device_id")).mydlinkNo + "/" + str(b, "time") + ".jpg");
        api("/api/storyboard", (a, b) -> Map.of("entries", within(device(a, str(b, "device_id")).snapshots, "startMillis", b)));
        api("/api/clip/quota", (a, b) -> {
            Device d = device(a, str(b, "device_id"));
            // Total and used clip time in seconds: a recording plan gives 20 minutes.
            long used = 0;
            for (Map<String, Object> c : d.clips) {
                used += num(c.getOrDefault("duration", 0));
            }
            return Map.of("width", d.cloudRecording ? 1200 : 0, "height", used);
        });
        api("/api/clip/list", (a, b) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            boolean active = false;
            JsonArray ids = b.has("ids") ? b.getAsJsonArray("ids") : b.getAsJsonObject("query").getAsJsonArray("entries");
            for (JsonElement id : ids) {
                Device d = device(a, id.getAsString());
                rows.addAll(d.clips);
                active |= d.cloudRecording;
            }
            // Every clip fits in this one page, so no further page is announced.
            return Map.of("active", false, "rows", rows);
        });
        api("/api/clip/request", (a, b) -> {
            Device d = device(a, str(b, "device_id"));
            // The app reads the clip's URL from the answer's message.
            return new Reply(baseUrl() + "/clip/" + d.mydlinkNo + "/" + str(b, "start") + "-" + str(b, "end") + ".mp4", null);
        });
        api("/api/clip/save", (a, b) -> {
            Device d = device(a, str(b, "device_id"));
            Map<String, Object> clip = new LinkedHashMap<>();
            // A clip's id is its title and its file name its category; the app plays it from its stream URL once its state is 1 (ready).
            clip.put("title", UUID.randomUUID().toString());
            clip.put("category", str(b, "name"));
            clip.put("state", 1);
            clip.put("stream", baseUrl() + "/clip/" + d.mydlinkNo + "/" + str(b, "start") + "-" + str(b, "end") + ".mp4");
            clip.put("icon", baseUrl() + "/clip/" + d.mydlinkNo + "/" + str(b, "start") + "-" + str(b, "end") + ".jpg");
            clip.put("items", List.of(Long.parseLong(str(b, "start")), Long.parseLong(str(b, "end"))));
            clip.put("timestamp", Long.parseLong(str(b, "start")));
            clip.put("duration", (Long.parseLong(str(b, "end")) - Long.parseLong(str(b, "start"))) / 1000);
            d.clips.add(clip);
            return null;
        });
        route("/clip/", this::clipFile);
        route("/snapshot/", this::clipFile);
        api("/api/clip/update", (a, b) -> {
            for (Map<String, Object> c : device(a, str(b, "device_id")).clips) {
                if (String.valueOf(c.get("title")).equals(str(b, "clip_id"))) {
                    c.put("category", str(b, "name"));
                    c.put("enabled", b.get("keep").getAsBoolean());
                }
            }
            return null;
        });
        api("/api/clip/delete", (a, b) -> {
            Device d = device(a, str(b, "device_id"));
            for (JsonElement id : b.getAsJsonArray("ids")) {
                d.clips.removeIf(c -> String.valueOf(c.get("title")).equals(id.getAsString()));
            }
            return null;
        });
        api("/api/nvr/initiate", (a, b) -> Map.of("value", baseUrl() + "/nvr/" + device(a, str(b, "device_id")).mydlinkNo
                + "?before=" + str(b, "before") + "&after=" + str(b, "after"), "expiresAt", System.currentTimeMillis() + 600000));
        // The play list of an initiated session (the session is the URL initiate answered).
        api("/api/nvr/playlist", (a, b) -> {
            return new Reply(str(b, "session") + "&playlist=1", null);
        });
        api("/api/nvr/site", (a, b) -> Map.of("colorHex", "#F58220"));
        api("/api/nvr/token", (a, b) -> null);
        api("/api/subscription/query", (a, b) -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (JsonElement id : b.getAsJsonArray("ids")) {
                out.addAll(device(a, id.getAsString()).subscriptions);
            }
            return out;
        });
        api("/api/subscription/cancel", (a, b) -> {
            for (Map<String, Object> plan : device(a, str(b, "device_id")).subscriptions) {
                if (String.valueOf(plan.get("id")).equals(str(b, "plan_id"))) {
                    plan.put("active", false);
                }
            }
            return null;
        });
        api("/api/subscription/products", (a, b) -> List.of(Map.of("measure", "USD")));
        api("/api/order/history", (a, b) -> {
            List<Map<String, Object>> orders = new ArrayList<>();
            for (Device d : a.devices) {
                if (str(b, "device_id") == null || d.mydlinkNo.equals(str(b, "device_id"))) {
                    orders.addAll(d.orders);
                }
            }
            int page = b.get("page").getAsInt();
            int from = Math.min(orders.size(), (page - 1) * 10);
            int to = Math.min(orders.size(), from + 10);
            // "done" tells the app that a further page follows.
            return Map.of("count", page, "done", to < orders.size(), "items", orders.subList(from, to));
        });
        api("/api/order/devices", (a, b) -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Device d : a.devices) {
                out.add(Map.of("key", d.mydlinkNo, "label", d.name, "value", d.mydlinkNo));
            }
            return out;
        });
    }

    /**
     * The files behind the URLs handed out above, made from the device's state: /clip/<no>/<start>-<end>.mp4
     * is the clip of that span, .jpg its thumbnail (the camera's picture at the start), and
     * /snapshot/<no>/<time>.jpg the snapshot of the device's event at that time.
     */
    private void clipFile(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        Matcher m = Pattern.compile("(\\d+)(-(\\d+))?\\.(mp4|jpg)").matcher(p.length == 4 ? p[3] : "");
        Device d = null;
        for (Account a : accounts.values()) {
            for (Device e : a.devices) {
                d = p.length == 4 && e.mydlinkNo.equals(p[2]) ? e : d;
            }
        }
        boolean found = d != null && m.matches() && (p[1].equals("clip")
                ? m.group(3) != null && Long.parseLong(m.group(3)) > Long.parseLong(m.group(1))
                : m.group(3) == null && m.group(4).equals("jpg") && d.events.stream().anyMatch(e -> String.valueOf(e.get("startTime")).equals(m.group(1))));
        long start = found ? Long.parseLong(m.group(1)) : 0;
        if (!found) {
            send(ex, 404, "text/plain", "no such file");
        } else if (m.group(4).equals("jpg")) {
            send(ex, 200, "image/jpeg", DeviceServer.jpeg((int) (start / 1000 % 16)));
        } else {
            send(ex, 200, "video/mp4", mp4(start, Long.parseLong(m.group(3)) - start));
        }
    }

    /** A minimal MP4: its file type box and a movie box whose header gives the recording time and length (in ms). */
    static byte[] mp4(long start, long millis) {
        ByteBuffer b = ByteBuffer.allocate(140);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(512).put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0);
        int created = (int) (start / 1000 + 2082844800L);   // seconds since 1904
        b.putInt(created).putInt(created).putInt(1000).putInt((int) millis).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
        for (int v : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) {
            b.putInt(v);   // the unity matrix
        }
        return b.put(new byte[24]).putInt(1).array();
    }

    /** Starts the stand-in: java standin.CloudServer [port [email password]] */
    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 2) {
            server.addAccount(args[1], args[2]);
        }
        server.start();
        System.out.println("cloud stand-in at " + server.baseUrl());
    }
}
