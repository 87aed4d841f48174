/*
 * Stand-in pages (not part of the app) that the oldest viewer (com.drarano.mydlink.ui) reads from the
 * cloud stand-in: the portal sign-in POST /m/index.php?signin, answered with the account's camera
 * list, and the relay session pages /8D/tssm/tssmw.php, tssmg.php and tssmc.php. Accounts and devices
 * are CloudServer's; the camera's LAN address (lanAddress) is this viewer's own field.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class V1CloudPages {
    /** A relay session; the camera joins it before the app may use it (no relay stand-in does). */
    static class Session {
        final CloudServer.Device device;
        final String did, bid;
        volatile boolean joined;

        Session(CloudServer.Device device, String did, String bid) {
            this.device = device;
            this.did = did;
            this.bid = bid;
        }
    }

    private final CloudServer cloud;
    /** mydlink number -> the camera's LAN address (host:port) as the portal reports it. */
    public final Map<String, String> lanAddress = new ConcurrentHashMap<>();
    public final List<String> signins = new CopyOnWriteArrayList<>();
    public int maxSessionsPerCamera = 2;
    public String relayHost1 = "127.0.0.1", relayHost2 = "127.0.0.1";
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextSession = new AtomicInteger(1);

    private V1CloudPages(CloudServer cloud) {
        this.cloud = cloud;
    }

    public static V1CloudPages install(CloudServer cloud) {
        V1CloudPages p = new V1CloudPages(cloud);
        cloud.route("/m/index.php", p::signin);
        cloud.route("/8D/tssm/", p::tssm);
        return p;
    }

    private void signin(HttpExchange ex) throws IOException {
        Map<String, String> p = StandinServer.params(ex, StandinServer.body(ex));
        CloudServer.Account a = cloud.accounts.get(String.valueOf(p.get("email")));
        if (!"POST".equals(ex.getRequestMethod()) || a == null || !a.password.equals(p.get("password"))) {
            StandinServer.send(ex, 200, "text/plain", "Invalid email or password");
            return;
        }
        signins.add(a.email);
        StringBuilder out = new StringBuilder("success," + a.devices.size());
        for (CloudServer.Device d : a.devices) {
            out.append('\n').append(String.join(",", d.mydlinkNo, d.mac.replace(":", ""), "", d.model,
                    d.name.replace(",", "\\,"), "eth", lanAddress.getOrDefault(d.mydlinkNo, ""), "", "",
                    d.password, "us", d.online ? "1" : "0"));
        }
        StandinServer.send(ex, 200, "text/plain", out.toString());
    }

    private void tssm(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StandinServer.params(ex, null);
        String answer;
        if (path.endsWith("/tssmw.php")) {
            CloudServer.Device d = find(p.get("no"));
            long open = sessions.values().stream().filter(s -> s.device == d).count();
            if (d == null || !d.online) {
                answer = "-2 unknown_camera";
            } else if (open >= maxSessionsPerCamera) {
                answer = "-1 max_sessions";
            } else {
                int n = nextSession.getAndIncrement();
                Session s = new Session(d, "d" + d.mydlinkNo + "-" + n, "b" + d.mydlinkNo + "-" + n);
                sessions.put(s.did, s);
                answer = "[\"" + relayHost1 + "\",\"" + relayHost2 + "\",\"app" + n + "\",\"" + s.did + "\",\"" + s.bid + "\"]";
            }
        } else if (path.endsWith("/tssmg.php")) {
            Session s = sessions.get(String.valueOf(p.get("key")));
            answer = s != null && s.joined ? "0" : "1";
        } else if (path.endsWith("/tssmc.php")) {
            Session s = sessions.get(String.valueOf(p.get("did")));
            answer = s != null && s.bid.equals(p.get("bid")) && sessions.remove(s.did) != null ? "0" : "1";
        } else {
            StandinServer.send(ex, 404, "text/plain", "");
            return;
        }
        StandinServer.send(ex, 200, "text/plain", answer);
    }

    private CloudServer.Device find(String no) {
        for (CloudServer.Account a : cloud.accounts.values()) {
            for (CloudServer.Device d : a.devices) {
                if (d.mydlinkNo.equals(no)) {
                    return d;
                }
            }
        }
        return null;
    }

    /** Starts a cloud stand-in with these pages and an old camera (V1DevicePages) bound to one account (args: email password). */
    public static void main(String[] args) throws Exception {
        CloudServer cloud = new CloudServer(0);
        V1CloudPages pages = install(cloud);
        StandinServer camera = new StandinServer(0);
        V1DevicePages cam = V1DevicePages.install(camera, "0011223344AA", "campass");
        camera.start();
        CloudServer.Account a = cloud.addAccount(args.length > 1 ? args[0] : "user@example.com", args.length > 1 ? args[1] : "secret");
        cloud.addDevice(a, "4711", cam.mac, cam.model, "Camera").password = cam.password;
        pages.lanAddress.put("4711", "127.0.0.1:" + camera.port());
        cloud.start();
        System.out.println("cloud stand-in at " + cloud.baseUrl() + ", camera at " + camera.baseUrl());
    }
}
