package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.net.ServerConfig;
import app.router.RouterController;
import app.router.RouterController.RouterEvent;
import app.router.RouterSettings;
import app.router.RouterSettings.Wireless24Field;
import standin.DeviceRouterPages;
import standin.DeviceServer;

/** The router's settings read through RouterController from the router stand-in, saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class RouterSettingsTest {
    private DeviceServer server;
    private DeviceRouterPages router;
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            return events.add(msg.obj);
        }
    };

    @Before
    public void start() throws Exception {
        server = new DeviceServer(0);
        router = DeviceRouterPages.install(server);
        router.adminPassword = "pw";
        server.start();
        RouterSettings.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop();
    }

    private RouterController controller(String password) {
        RouterController rc = new RouterController(RuntimeEnvironment.getApplication(),
                Arrays.asList(RouterController.TYPE_NETWORK, RouterController.TYPE_WIRELESS, RouterController.TYPE_INTERNET),
                "admin", password, "DIR-868L", handler);
        ServerConfig config = new ServerConfig();
        config.host = "127.0.0.1";
        config.port = server.port();
        config.protocol = ServerConfig.Protocol.ONLY_HTTP;
        rc.setConfig(config);
        return rc;
    }

    private Object nextEvent() throws InterruptedException {
        return events.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void wirelessAndMacFilterAreSavedWithARebootAndReadBack() throws Exception {
        RouterController rc = controller("pw");
        rc.loadAllSettingsAsync();
        assertEquals(RouterEvent.CONNECT_SUCCESS, nextEvent());
        RouterSettings settings = RouterSettings.getInstance();
        assertEquals("home", settings.getWireless24Value(Wireless24Field.SSID));
        assertEquals(2, settings.getDhcpClientCount());

        settings.setWireless24Value(Wireless24Field.SSID, "new-home");
        settings.addMacFilterEntry("B0:C5:54:00:01:02", "tablet", "1");
        assertTrue(rc.rebootRouter(true));
        assertEquals(1, router.reboots);
        assertEquals("new-home", router.pages.get("Wireless").get("ssid"));

        events.clear();
        rc.loadAllSettingsAsync();
        assertEquals(RouterEvent.CONNECT_SUCCESS, nextEvent());
        assertEquals("new-home", settings.getWireless24Value(Wireless24Field.SSID));
        assertEquals(1, settings.getMacFilterCount());
        assertEquals(1, settings.getUnwelcomeCount());
        assertEquals("B0:C5:54:00:01:02", settings.getUnwelcomeDevice(0));
    }

    @Test
    public void aWrongPasswordEndsInRouterErrorWithoutReadingPages() throws Exception {
        controller("wrong").loadAllSettingsAsync();
        assertEquals(RouterEvent.ROUTER_ERROR, nextEvent());
        assertEquals(0, router.reboots);
    }
}
