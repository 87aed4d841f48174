/*
 * Opens RouterStatusFragment the way the device list does. Its inputs are a TunnelManager pointed
 * at a local DeviceServer that serves router pages, and a DeviceInfo for a DIR-868L with password
 * pw. start also registers a LiteConfig device entry for that model with the router and reboot
 * service types. The test waits until the fragment shows the WAN address, SSID and client count.
 * It then presses reset, confirms, and waits until the router has counted one reboot.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import app.device.DeviceInfo;
import app.router.RouterController;
import app.tunnel.TunnelManager;
import com.drarano.mydlink.lite20.R;
import config.LiteConfig;
import standin.DeviceRouterPages;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;
import ui.router.RouterStatusFragment;

/**
 * Router dashboard (issue 9 job 1) as the device list opens it: tunnel to the router, login, WAN, Wi-Fi and client
 * count from the router stand-in, then a confirmed reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterStatusTest {
    /**
     * Static so the no-argument Host can read them in createInitialFragment; start replaces both
     * before each test.
     */
    static DeviceServer server;
    static TunnelManager tunnels;

    /** Holds what the device list leaves for the router page: tunnel manager, the router and its features. */
    public static class Host extends AbstractDialogFactory {
        @Override
        protected Fragment createInitialFragment() {
            DeviceInfo router = new DeviceInfo() {{ displayName = "Home router"; version = "1.02"; }};
            // The tunnel id is DeviceServer's deviceId, the same id stop passes to closeTunnel.
            router.setTunnelId(server.deviceId);
            router.setModel("DIR-868L");
            router.setPassword("pw");
            getDataManager().put("id_tunnel_ctrl", tunnels);
            getDataManager().put("id_current_device", router);
            getDataManager().put("id_device_features", Arrays.asList(RouterController.TYPE_NETWORK,
                    RouterController.TYPE_WIRELESS, RouterController.TYPE_INTERNET));
            return new RouterStatusFragment();
        }
    }

    private DeviceRouterPages pages;

    @Before
    public void start() throws Exception {
        server = new DeviceServer(0);
        pages = DeviceRouterPages.install(server);
        pages.adminPassword = "pw";
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // The TunnelWorker preference sends the tunnel to DeviceServer on loopback, at the port it
        // reports.
        app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                .putString("TunnelServer", "127.0.0.1:" + server.port()).commit();
        tunnels = new TunnelManager(app);
        // The entry's model matches the router's DIR-868L, and its serviceTypes are then set to
        // router and reboot.
        LiteConfig.Device entry = LiteConfig.getInstance().new Device("Router", "DIR-868L", new String[0], new String[0], new String[0],
                new String[] {"Lite"}, new String[] {"Lite"}, "A1", "", "", "", new HashMap(), new HashMap(), "1");
        entry.serviceTypes = new String[] {"router", "reboot"};
        // LiteConfig.devices is static and may still be null, so it is created on first use.
        // Entries added here are never removed, so they pile up across tests in the same process.
        if (LiteConfig.devices == null) LiteConfig.devices = new ArrayList();
        LiteConfig.devices.add(entry);
    }

    @After
    public void stop() {
        // The tunnel is closed by the same deviceId before the server stops.
        tunnels.closeTunnel(server.deviceId);
        server.stop();
    }

    /**
     * Idles the main looper and sleeps 50 ms for up to 400 rounds, about 20 s. It returns on
     * timeout without failing, so every call is followed by an assert.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void dashboardShowsTheRouterStateAndRebootsIt() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TextView wanIp = host.findViewById(R.id.router_status_wanip);
        settle(() -> "203.0.113.7".equals(wanIp.getText().toString()));
        assertEquals("203.0.113.7", wanIp.getText().toString());
        // The Wi-Fi text ends with the SSID after a colon, and the client count text starts with 2
        // followed by a space.
        assertTrue(((TextView) host.findViewById(R.id.router_status_wireless_text)).getText().toString().endsWith(": home"));
        assertTrue(((TextView) host.findViewById(R.id.router_status_device_count)).getText().toString().startsWith("2 "));

        host.findViewById(R.id.router_status_reset).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm button is found by its tag 1700 through FirmwareRemoveTest.tagged.
        FirmwareRemoveTest.tagged(confirm.getWindow().getDecorView(), 1700).performClick();
        settle(() -> pages.reboots == 1);
        assertEquals(1, pages.reboots);
    }
}
