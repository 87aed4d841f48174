/*
 * Stand-in pages (not part of the app) that the older line (com.drarano.mydlink.gui on mydlinkbase)
 * reads from the cloud stand-in: sign-in by /oauth/authorize (302 to the API site with the token in
 * the fragment), the device list and its order, device passwords, firmware upgrade, push on/off per
 * phone registration, device binding, activation mail and sign-up. Accounts and devices are
 * CloudServer's; a device's LAN address (lanAddress) and firmware upgrades asked for are this line's.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OlderCloudPages {
    private final CloudServer cloud;
    /** mydlink number -> the device's LAN address (host:port), as its agent reports it. */
    public final Map<String, String> lanAddress = new ConcurrentHashMap<>();
    /** mydlink numbers whose firmware upgrade was asked for. */
    public final List<String> upgrades = new CopyOnWriteArrayList<>();
    /** Activation mails sent, by account email. */
    public final List<String> activationMails = new CopyOnWriteArrayList<>();
    private final Map<String, String> appTokens = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    private OlderCloudPages(CloudServer cloud) {
        this.cloud = cloud;
    }

    public static OlderCloudPages install(CloudServer cloud) {
        OlderCloudPages p = new OlderCloudPages(cloud);
        cloud.route("/oauth/authorize", p::authorize);
        cloud.route("/me/", p::me);
        cloud.route("/user/register", p::register);
        cloud.route("/openapi_site", ex -> StandinServer.send(ex, 200, "text/plain", cloud.baseUrl()));
        return p;
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void error(HttpExchange ex, int status, int code, String message) throws IOException {
        StandinServer.send(ex, status, "application/json", "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}");
    }

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> p = StandinServer.params(ex, null);
        String token = UUID.randomUUID().toString();
        if (p.containsKey("client_id")) {
            appTokens.put(token, p.get("client_id"));
        } else {
            CloudServer.Account a = cloud.accounts.get(String.valueOf(p.get("username")));
            if (a == null || !md5(a.password).equalsIgnoreCase(String.valueOf(p.get("password")))) {
                error(ex, 400, 13, "invalid user");
                return;
            }
            a.accessToken = token;
        }
        CloudServer.Account a = cloud.accounts.get(String.valueOf(p.get("username")));
        ex.getResponseHeaders().set("Location", cloud.baseUrl() + "/oauth/ready#access_token=" + token
                + (a == null ? "" : "&verified=" + (a.emailVerified ? 1 : 0)));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private CloudServer.Account byToken(String token) {
        for (CloudServer.Account a : cloud.accounts.values()) {
            if (!a.accessToken.isEmpty() && a.accessToken.equals(token)) return a;
        }
        return null;
    }

    private void me(HttpExchange ex) throws IOException {
        Map<String, String> p = StandinServer.params(ex, StandinServer.body(ex));
        CloudServer.Account a = byToken(p.get("access_token"));
        String path = ex.getRequestURI().getPath();
        cloud.calls.add(path + " " + p);
        if (a == null) {
            error(ex, 400, 14, "invalid token");
            return;
        }
        Object data = new ArrayList<>();
        switch (path) {
            case "/me/device/list":
                List<Map<String, Object>> list = new ArrayList<>();
                for (CloudServer.Device d : a.devices) {
                    String lan = lanAddress.getOrDefault(d.mydlinkNo, "");
                    String ip = lan.contains(":") ? lan.substring(0, lan.indexOf(':')) : lan;
                    String port = lan.contains(":") ? lan.substring(lan.indexOf(':') + 1) : "80";
                    StringBuilder features = new StringBuilder();
                    for (Integer f : d.features) features.append(features.length() == 0 ? "" : ",").append(f);
                    list.add(Map.of("mydlink_id", Integer.parseInt(d.mydlinkNo), "mac", d.mac.replace(":", ""),
                            "device_name", d.name, "device_model", d.model, "device_password", d.password,
                            "online", d.online, "local_ip", ip, "ports", port + ",443,,", "fw_ver", d.firmware,
                            "features", features.toString()));
                }
                data = list;
                break;
            case "/me/device/info":
                device(a, p.get("mydlink_id")).password = p.get("device_password");
                break;
            case "/me/device/order":
                List<CloudServer.Device> ordered = new ArrayList<>();
                for (String no : p.get("order").split(",")) ordered.add(device(a, no));
                a.devices.removeAll(ordered);
                a.devices.addAll(0, ordered);
                break;
            case "/me/device/fw_upgrade":
                upgrades.add(p.get("mydlink_id"));
                break;
            case "/me/push/list":
                List<Integer> ids = new ArrayList<>();
                for (CloudServer.PushItem item : a.push) {
                    if (item.state == 1 && item.token.equals(p.get("reg_id"))) ids.add(Integer.parseInt(item.deviceId));
                }
                data = ids;
                break;
            case "/me/push/open":
            case "/me/push/close":
                for (String no : p.get("ids").split(",")) {
                    if (!no.isEmpty()) cloud.setPush(a, no, p.get("reg_id"), path.endsWith("open") ? 1 : 0);
                }
                break;
            case "/me/device/bind":
                for (CloudServer.Account other : cloud.accounts.values()) {
                    for (CloudServer.Device d : other.devices) {
                        if (d.mydlinkNo.equals(p.get("mydlink_id"))) {
                            error(ex, 400, 25, "device already bound");
                            return;
                        }
                    }
                }
                cloud.addDevice(a, p.get("mydlink_id"), p.get("mac"), p.get("device_model"), p.get("device_name"));
                break;
            case "/me/user/activation_mail":
                activationMails.add(a.email);
                break;
            default:
                StandinServer.send(ex, 404, "text/plain", "");
                return;
        }
        StandinServer.send(ex, 200, "application/json", "{\"data\":" + gson.toJson(data) + "}");
    }

    private CloudServer.Device device(CloudServer.Account a, String no) {
        for (CloudServer.Device d : a.devices) {
            if (d.mydlinkNo.equals(no)) return d;
        }
        throw new IllegalArgumentException("no device " + no);
    }

    private void register(HttpExchange ex) throws IOException {
        Map<String, String> p = StandinServer.params(ex, StandinServer.body(ex));
        if (!appTokens.containsKey(String.valueOf(p.get("access_token")))) {
            error(ex, 400, 14, "invalid token");
        } else if (cloud.accounts.containsKey(p.get("email"))) {
            error(ex, 409, 20, "account exists");
        } else {
            CloudServer.Account a = cloud.addAccount(p.get("email"), p.get("password"));
            a.firstName = p.getOrDefault("first_name", "");
            a.lastName = p.getOrDefault("last_name", "");
            StandinServer.send(ex, 200, "application/json", "{\"data\":{}}");
        }
    }

    /** Starts a cloud stand-in with these pages and one account with a camera on a device stand-in (args: email password). */
    public static void main(String[] args) throws Exception {
        CloudServer cloud = new CloudServer(0);
        OlderCloudPages pages = install(cloud);
        DeviceServer camera = new DeviceServer(0).start();
        CloudServer.Account a = cloud.addAccount(args.length > 1 ? args[0] : "user@example.com", args.length > 1 ? args[1] : "secret");
        cloud.addDevice(a, String.valueOf(camera.deviceId), camera.mac, camera.model, "Camera").password = camera.password;
        pages.lanAddress.put(String.valueOf(camera.deviceId), "127.0.0.1:" + camera.port());
        cloud.start();
        System.out.println("cloud stand-in (older line) on " + cloud.baseUrl() + ", camera on 127.0.0.1:" + camera.port());
    }
}
