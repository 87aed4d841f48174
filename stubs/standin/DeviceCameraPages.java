/*
 * Stand-in (not part of the app): the camera settings pages on the device stand-in. The device
 * server answers any CGI page from its state (a value set is read back); this seeds the settings
 * the screens read, and adds the Wi-Fi site survey (a list of networks), /config/user_mod.cgi,
 * which changes the camera's admin password (sent Base64-encoded, answered the same way), and the
 * date/time pages, which the app reads over a raw socket until the camera closes the connection.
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
    /** Networks the camera sees, each a map of ssid/signal/mode/encryption/auth. */
    public final List<Map<String, String>> survey = new ArrayList<>();
    private final DeviceServer device;

    private DeviceCameraPages(DeviceServer device) {
        this.device = device;
        seed("/config/camera_info.cgi", "name", "Camera", "model", device.model);
        seed("/config/led.cgi", "led", "on");
        seed("/config/privacy.cgi", "enable", "no");
        seed("/users/bootup_music.cgi", "enable", "yes");
        seed("/config/icr.cgi", "mode", "auto");
        seed("/config/datetime.cgi", "method", "1", "timezone", "23", "ntp", "pool.ntp.org");
        seed("/config/wireless.cgi", "enable", "yes", "ssid", "home", "mode", "1");
        seed("/wireless.cgi", "SSID", "home", "WirelessDisable", "0", "WirelessMode", "0", "APSSID", "", "APExtendName", "0");
        seed("/config/wireless_ap.cgi", "APEnable", "0");
        seed("/config/motion.cgi", "enable", "no", "mbmask", "0000000000000000000000000", "sensitivity", "50");
        seed("/config/audio_detection.cgi", "enable", "no", "sensitivity", "50");
        seed("/config/thermal_detection.cgi", "enable", "no", "unit", "C", "high_threshold", "30", "low_threshold", "15");
        seed("/config/sensor.cgi", "brightness", "50");
        seed("/config/speaker.cgi", "enable", "yes", "volume", "50");
        seed("/config/mic.cgi", "enable", "yes");
        survey.add(net("home", "80"));
        survey.add(net("office", "55"));
    }

    private void seed(String path, String... kv) {
        Map<String, String> page = device.page(path);
        for (int i = 0; i < kv.length; i += 2) {
            page.putIfAbsent(kv[i], kv[i + 1]);
        }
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

    public static DeviceCameraPages install(DeviceServer s) {
        DeviceCameraPages p = new DeviceCameraPages(s);
        s.route("/config/wlansurvey.cgi", p::survey);
        s.route("/sitesurvey.cgi", p::survey);
        s.route("/config/user_mod.cgi", p::userMod);
        s.route("/config/datetime.cgi", ex -> p.closing(ex, "/config/datetime.cgi"));
        s.route("/datetime.cgi", ex -> p.closing(ex, "/datetime.cgi"));
        return p;
    }

    private void survey(HttpExchange ex) throws IOException {
        if (device.authorized(ex)) {
            reply(ex, survey);
        }
    }

    /** A settings page answered from the device's state, closing the connection after the reply. */
    private void closing(HttpExchange ex, String path) throws IOException {
        Map<String, String> in = StandinServer.params(ex, StandinServer.body(ex));
        if (device.authorized(ex)) {
            device.page(path).putAll(in);
            ex.getResponseHeaders().set("Connection", "close");
            reply(ex, List.of(device.page(path)));
        }
    }

    private void userMod(HttpExchange ex) throws IOException {
        Map<String, String> in = StandinServer.params(ex, StandinServer.body(ex));
        if (!device.authorized(ex)) {
            return;
        }
        if (device.username.equals(in.get("name")) && in.get("password") != null) {
            device.password = new String(Base64.getDecoder().decode(in.get("password")), StandardCharsets.UTF_8);
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("name", device.username);
        out.put("password", Base64.getEncoder().encodeToString(device.password.getBytes(StandardCharsets.UTF_8)));
        reply(ex, List.of(out));
    }

    private static void reply(HttpExchange ex, List<Map<String, String>> records) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> r : records) {
            r.forEach((k, v) -> sb.append(k).append('=').append(v).append("\r\n"));
        }
        StandinServer.send(ex, 200, "text/plain", sb.toString());
    }

    public static void main(String[] args) throws Exception {
        DeviceServer s = new DeviceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        install(s);
        s.start();
        System.out.println("camera with settings pages on " + s.http.baseUrl());
    }
}
