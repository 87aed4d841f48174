/*
 * Calls CameraCommands directly, without any screen, against a DeviceServer with camera pages on
 * plain HTTP. Each command takes a callback. The test completes a CompletableFuture from it and
 * waits up to 10 s. Writes to the LED, privacy mode and device name are checked through the
 * callback's result, a later read, or the server's stored page. The extender mode code is read
 * before and after the wireless page is changed.
 */
package camera;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.camera.CameraCommands;
import app.device.DeviceModel;
import app.net.ServerConfig;
import standin.DeviceCameraPages;
import standin.DeviceServer;

/** The settings list's camera round trips through CameraCommands: a value written is read back. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsRulesTest {
    private DeviceServer device;
    private CameraCommands camera;

    @Before
    public void start() throws Exception {
        device = new DeviceServer(0);
        DeviceCameraPages.install(device);
        device.start();
        ServerConfig config = new ServerConfig();
        config.host = "127.0.0.1";
        config.port = device.port();
        config.protocol = ServerConfig.Protocol.ONLY_HTTP;
        // No user or password is set on this config, unlike the password test.
        camera = new CameraCommands(config, DeviceModel.NIPCA);
    }

    @After
    public void stop() {
        device.stop();
    }

    private static <T> T get(CompletableFuture<T> f) throws Exception {
        // Blocks for the callback's value; if it never arrives within 10 s, get throws a
        // TimeoutException and the test fails.
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void ledPrivacyAndNameAreWrittenAndReadBack() throws Exception {
        Map<String, String> led = new HashMap<>();
        led.put("led", "off");
        CompletableFuture<Map> set = new CompletableFuture<>();
        camera.setLed(led, set::complete);
        // The setLed callback receives a map that already carries the written "led" value.
        assertEquals("off", get(set).get("led"));
        CompletableFuture<Map> read = new CompletableFuture<>();
        camera.getLed(read::complete);
        assertEquals("off", get(read).get("led"));

        CompletableFuture<Map> privacy = new CompletableFuture<>();
        camera.setPrivacyMode(true, privacy::complete);
        get(privacy);
        CompletableFuture<Map> privacyRead = new CompletableFuture<>();
        camera.getPrivacyMode(privacyRead::complete);
        assertEquals("yes", get(privacyRead).get("enable"));

        CompletableFuture<String> name = new CompletableFuture<>();
        camera.setDeviceName("Porch", name::complete);
        assertEquals("Porch", get(name));
        // Checks the name twice: once from the callback and once in the server's stored
        // camera_info page.
        assertEquals("Porch", device.page("/config/camera_info.cgi").get("name"));
    }

    @Test
    public void extenderModeCodesFollowTheWirelessPage() throws Exception {
        CompletableFuture<String> client = new CompletableFuture<>();
        // The callback gets a code and an SSID; with the pages as installed they read "2 home".
        camera.getExtenderMode((code, ssid) -> client.complete(code + " " + ssid));
        assertEquals("2 home", get(client));

        // Setting WirelessDisable to "1" on the server's wireless page changes the code read next
        // to 1.
        device.page("/wireless.cgi").put("WirelessDisable", "1");
        CompletableFuture<Integer> off = new CompletableFuture<>();
        camera.getExtenderMode((code, ssid) -> off.complete(code));
        assertEquals(Integer.valueOf(1), get(off));
    }
}
