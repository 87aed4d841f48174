/*
 * Stand-in (not part of the app): the camera CGI pages of the settings screens, for the device
 * stand-in. Each page holds key=value settings; a GET with parameters stores them, and every reply
 * lists the page's settings as "key=value" lines, so a value set is read back. Basic auth against
 * the camera's admin password, which /config/user_mod.cgi changes.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceCameraPages {
    public final Map<String, Map<String, String>> pages = new LinkedHashMap<>();
    /** Networks the camera sees, each a map of ssid/signal/mode/encryption/auth. */
    public final List<Map<String, String>> survey = new ArrayList<>();
    public String user = "admin";
    public String password = "";
    public final List<String> requests = new ArrayList<>();

    public DeviceCameraPages() {
        page("/config/camera_info.cgi", "name", "Camera", "model", "DCS-8000LH");
        page("/config/led.cgi", "led", "on");
        page("/config/privacy.cgi", "enable", "no");
        page("/users/bootup_music.cgi", "enable", "yes");
        page("/config/icr.cgi", "mode", "auto");
        page("/config/datetime.cgi", "method", "1", "timezone", "0", "ntp", "pool.ntp.org");
        page("/config/wireless.cgi", "SSID", "home", "WirelessDisable", "0", "WirelessMode", "0",
                "APSSID", "", "APExtendName", "0", "enable", "yes", "ssid", "home", "mode", "1");
        page("/config/wireless_ap.cgi", "APEnable", "0");
        page("/config/motion.cgi", "enable", "no", "mbmask", "0000000000000000000000000", "sensitivity", "50");
        page("/config/audio_detection.cgi", "enable", "no", "sensitivity", "50");
        page("/config/thermal_detection.cgi", "enable", "no", "unit", "C", "high", "30", "low", "15");
        page("/config/sensor.cgi", "brightness", "50");
        page("/config/speaker.cgi", "enable", "yes", "volume", "50");
        page("/config/mic.cgi", "enable", "yes");
        pages.put("/wireless.cgi", pages.get("/config/wireless.cgi"));
        survey.add(net("home", "80"));
        survey.add(net("office", "55"));
    }

    private void page(String path, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        pages.put(path, m);
    }

    private static Map<String, String> net(String ssid, String signal) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("ssid", ssid);
        m.put("signal", signal);
        m.put("mode", "Infrastructure");
        m.put("encryption", "AES");
        m.put("auth", "WPA2PSK");
        return m;
    }

    public static DeviceCameraPages install(StandinServer s) {
        DeviceCameraPages p = new DeviceCameraPages();
        for (String path : p.pages.keySet()) {
            s.route(path, ex -> p.settings(ex, path));
        }
        s.route("/config/wlansurvey.cgi", p::survey);
        s.route("/sitesurvey.cgi", p::survey);
        s.route("/config/user_mod.cgi", p::userMod);
        return p;
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        String want = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (want.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
        StandinServer.send(ex, 401, "text/plain", "401 Unauthorized");
        return false;
    }

    private void settings(HttpExchange ex, String path) throws IOException {
        Map<String, String> in = StandinServer.params(ex, StandinServer.body(ex));
        if (!authorized(ex)) {
            return;
        }
        requests.add(ex.getRequestURI().toString());
        Map<String, String> page = pages.get(path);
        synchronized (page) {
            in.remove("ConfigReboot");
            page.putAll(in);
            reply(ex, List.of(page));
        }
    }

    private void survey(HttpExchange ex) throws IOException {
        if (authorized(ex)) {
            reply(ex, survey);
        }
    }

    private void userMod(HttpExchange ex) throws IOException {
        Map<String, String> in = StandinServer.params(ex, StandinServer.body(ex));
        if (!authorized(ex)) {
            return;
        }
        if (user.equals(in.get("name")) && in.get("password") != null) {
            password = in.get("password");
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("name", user);
        out.put("password", password);
        reply(ex, List.of(out));
    }

    private static void reply(HttpExchange ex, List<Map<String, String>> records) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> r : records) {
            r.forEach((k, v) -> sb.append(k).append('=').append(v).append("\r\n"));
        }
        StandinServer.send(ex, 200, "text/plain", sb.toString());
    }

    public static void main(String[] args) throws IOException {
        StandinServer s = new StandinServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        install(s);
        s.start();
        System.out.println("camera pages on " + s.baseUrl());
    }
}
