/* Stand-in (not part of the app): a camera's Wi-Fi setup pages for the setup wizard, on standin.DeviceServer. */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The site survey (/config/wlansurvey.cgi, /sitesurvey.cgi on ALPHA models) lists the routers the
 * camera sees, one "key=value" block per router. The wireless settings (/config/wireless.cgi,
 * /wireless.cgi) make the camera join the named router when the key is right; the other pages
 * (AP mode) stay DeviceServer's stored pages.
 */
public class DeviceWizardPages {
    /** Routers in reach: SSID to key ("" for an open one). */
    public final Map<String, String> routers = new LinkedHashMap<>();
    /** The router the camera joined, "" while it is only on its own access point. */
    public volatile String joined = "";

    public static DeviceWizardPages install(DeviceServer camera) {
        DeviceWizardPages pages = new DeviceWizardPages();
        camera.route("/config/wlansurvey.cgi", ex -> pages.survey(camera, ex, false));
        camera.route("/sitesurvey.cgi", ex -> pages.survey(camera, ex, true));
        camera.route("/config/wireless.cgi", ex -> pages.wireless(camera, ex, "essid", "passphrase"));
        camera.route("/wireless.cgi", ex -> pages.wireless(camera, ex, "SSID", "PreSharedKey"));
        return pages;
    }

    private void survey(DeviceServer camera, HttpExchange ex, boolean alpha) throws IOException {
        camera.requests.add("GET " + ex.getRequestURI());
        if (!camera.authorized(ex)) return;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> r : routers.entrySet()) {
            boolean open = r.getValue().isEmpty();
            sb.append("ssid=").append(r.getKey()).append("\r\nsignal=80\r\n");
            if (alpha) {
                sb.append("mode=1\r\nencryption=").append(open ? 0 : 3).append("\r\n");
            } else {
                sb.append("mode=Infrastructure\r\nencryption=").append(open ? "none" : "AES")
                        .append("\r\nauth=").append(open ? "open" : "WPA2-PSK").append("\r\n");
            }
        }
        StandinServer.send(ex, 200, "text/plain", sb.toString());
    }

    private void wireless(DeviceServer camera, HttpExchange ex, String ssidKey, String keyKey) throws IOException {
        camera.requests.add("GET " + ex.getRequestURI());
        if (!camera.authorized(ex)) return;
        Map<String, String> state = camera.page(ex.getRequestURI().getPath());
        state.putAll(StandinServer.params(ex, StandinServer.body(ex)));
        String ssid = state.getOrDefault(ssidKey, "");
        String key = routers.get(ssid);
        if (key != null && key.equals(state.getOrDefault(keyKey, state.getOrDefault("key1", "")))) joined = ssid;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : state.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
        StandinServer.send(ex, 200, "text/plain", sb.toString());
    }

    /** A camera with its setup pages and two routers in reach ("Home", key "secret12"; "Guest", open). */
    public static void main(String[] args) throws Exception {
        DeviceServer camera = new DeviceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        DeviceWizardPages pages = install(camera);
        pages.routers.put("Home", "secret12");
        pages.routers.put("Guest", "");
        System.out.println("camera with setup pages on " + camera.http.baseUrl() + " and https://127.0.0.1:" + camera.httpsPort() + ", DCP on udp 127.0.0.1:" + camera.dcpPort());
    }
}
