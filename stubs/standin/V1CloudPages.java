/*
 * Stand-in pages (not part of the app) for the oldest viewer (com.drarano.mydlink.ui) on the cloud
 * stand-in: the portal sign-in POST /m/index.php?signin, which answers with the account's camera
 * list, and the relay session pages /8D/tssm/tssmw.php, tssmg.php and tssmc.php.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class V1CloudPages {
    public static class Camera {
        public int no;
        public String mac, model, name, localIp, password;
        public String upnpIp = "", site = "us";
        public int upnpPort = -1;
        public volatile boolean online = true;
        public volatile String lastAccess = "";
    }

    /** A relay session: the camera joins it (joined) before the app may use it. */
    static class Session {
        final Camera camera;
        final String did, bid;
        volatile boolean joined;

        Session(Camera camera, String did, String bid) {
            this.camera = camera;
            this.did = did;
            this.bid = bid;
        }
    }

    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    public final Map<String, List<Camera>> cameras = new ConcurrentHashMap<>();
    public final List<String> signins = new CopyOnWriteArrayList<>();
    public int maxSessionsPerCamera = 2;
    public String relayHost1 = "127.0.0.1", relayHost2 = "127.0.0.1";
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextSession = new AtomicInteger(1);

    public static V1CloudPages install(StandinServer s) {
        V1CloudPages p = new V1CloudPages();
        s.route("/m/index.php", p::signin);
        s.route("/8D/tssm/", p::tssm);
        return p;
    }

    public void addAccount(String email, String password) {
        passwords.put(email, password);
        cameras.putIfAbsent(email, new CopyOnWriteArrayList<>());
    }

    public Camera addCamera(String email, int no, String mac, String model, String name, String localIp, String password) {
        Camera c = new Camera();
        c.no = no;
        c.mac = mac;
        c.model = model;
        c.name = name;
        c.localIp = localIp;
        c.password = password;
        cameras.get(email).add(c);
        return c;
    }

    private void signin(com.sun.net.httpserver.HttpExchange ex) throws IOException {
        Map<String, String> p = StandinServer.params(ex, StandinServer.body(ex));
        String email = p.get("email");
        String pw = passwords.get(email == null ? "" : email);
        if (!"POST".equals(ex.getRequestMethod()) || pw == null || !pw.equals(p.get("password"))) {
            StandinServer.send(ex, 200, "text/plain", "Invalid email or password");
            return;
        }
        signins.add(email);
        List<Camera> list = cameras.get(email);
        StringBuilder out = new StringBuilder("success," + list.size());
        for (Camera c : list) {
            out.append('\n').append(String.join(",", String.valueOf(c.no), c.mac, c.lastAccess, c.model,
                    c.name.replace(",", "\\,"), "eth", c.localIp, c.upnpIp, c.upnpPort < 0 ? "" : String.valueOf(c.upnpPort),
                    c.password, c.site, c.online ? "1" : "0"));
        }
        StandinServer.send(ex, 200, "text/plain", out.toString());
    }

    private void tssm(com.sun.net.httpserver.HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StandinServer.params(ex, null);
        String answer;
        if (path.endsWith("/tssmw.php")) {
            Camera cam = find(p.get("no"));
            long open = sessions.values().stream().filter(s -> s.camera == cam).count();
            if (cam == null || !cam.online) {
                answer = "-2 unknown_camera";
            } else if (open >= maxSessionsPerCamera) {
                answer = "-1 max_sessions";
            } else {
                int n = nextSession.getAndIncrement();
                Session s = new Session(cam, "d" + cam.no + "-" + n, "b" + cam.no + "-" + n);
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

    private Camera find(String no) {
        List<Camera> all = new ArrayList<>();
        cameras.values().forEach(all::addAll);
        return all.stream().filter(c -> String.valueOf(c.no).equals(no)).findFirst().orElse(null);
    }

    /** Starts a cloud stand-in with one account (args: port email password). */
    public static void main(String[] args) throws IOException {
        StandinServer s = new StandinServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        V1CloudPages p = install(s);
        p.addAccount(args.length > 2 ? args[1] : "user@example.com", args.length > 2 ? args[2] : "secret");
        s.start();
        System.out.println("cloud stand-in on " + s.baseUrl());
    }
}
