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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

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
    /** Every API call received: path and body, for tests to check what the app sent. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();

    public CloudServer(int port) throws IOException {
        super(port);
        installAccountPages();
        installDevicePages();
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
                reply(ex, 200, "", page.answer(account, body));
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
                a.accessToken = "";
                accounts.put(email, a);
            }
            return null;
        });
        api("/api/user/password", (a, b) -> {
            if (!a.password.equals(str(b, "old_password"))) {
                throw new ApiError(101, "wrong password");
            }
            a.password = str(b, "new_password");
            a.accessToken = "";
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
                o.addProperty("nickname", d.name);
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
        api("/api/device/update", (a, b) -> {
            device(a, str(b, "device_id")).name = str(b, "name");
            return null;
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
