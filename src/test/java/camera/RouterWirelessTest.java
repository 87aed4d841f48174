/*
 * Unlike the other router tests, the controller here reaches the router through a LAN tunnel.
 * start connects TunnelManager to DeviceServer, waits for the tunnel's state event, and points the
 * controller at the tunnel's IP and local port. Tunnel results and controller events share
 * RouterStandin's queue, so the first poll takes the tunnel result and the second must be
 * CONNECT_SUCCESS. The test edits the SSID in a dialog, saves with rebootRouter, and checks the
 * router's Wireless page and its reboot count.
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
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.device.DeviceInfo;
import app.router.RouterController;
import app.tunnel.TunnelManager;
import com.drarano.mydlink.lite20.R;
import standin.DeviceRouterPages;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;
import ui.router.WirelessSettingsFragment;

/** Router Wi-Fi settings (job 3): over a LAN tunnel the SSID is edited on the screen and saved to the router with a reboot. */
@RunWith(RobolectricTestRunner.class)
public class RouterWirelessTest {
    /**
     * Static so the no-argument Host can put what start prepared into its data manager.
     */
    static RouterController controller;
    static TunnelManager tunnels;
    static DeviceInfo router;

    /** Hosts the page with what the router status page leaves in the host's data. */
    public static class Host extends AbstractDialogFactory {
        @Override
        protected Fragment createInitialFragment() {
            getDataManager().put("id_router_ctrl", controller);
            getDataManager().put("id_device_features", Arrays.asList(RouterController.TYPE_WIRELESS));
            getDataManager().put("id_tunnel_ctrl", tunnels);
            getDataManager().put("id_current_device", router);
            return new WirelessSettingsFragment();
        }
    }

    private RouterStandin routerStandin;
    private DeviceServer server;
    private DeviceRouterPages pages;

    @Before
    public void start() throws Exception {
        routerStandin = new RouterStandin();
        server = routerStandin.server;
        pages = routerStandin.router;
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                .putString("TunnelServer", "127.0.0.1:" + server.port()).commit();
        tunnels = new TunnelManager(app);
        // Tunnel results go into the same queue as controller events, as their state objects, so
        // the polls in start must take them in order.
        tunnels.addListener((code, info) -> routerStandin.events.add(((TunnelManager.TunnelResult) info).getState()));
        router = new DeviceInfo();
        router.setDeviceId(server.deviceId);
        // connect completes asynchronously. The poll below waits up to 20 s for the listener's
        // state but does not check its value.
        tunnels.connect(router, false);
        routerStandin.events.poll(20, TimeUnit.SECONDS);
        // The controller is aimed at the IP and local port the tunnel reports for index 1, so its
        // HTTP requests travel through the tunnel.
        TunnelManager.ConnInfo conn = tunnels.getConnInfo(server.deviceId);

        controller = routerStandin.controller(Arrays.asList(RouterController.TYPE_NETWORK, RouterController.TYPE_WIRELESS),
                "pw", conn.getIp(), conn.getLocalPort(1));
        // This controller loads only the network and wireless types.
        controller.loadAllSettingsAsync();
        assertEquals(RouterController.RouterEvent.CONNECT_SUCCESS, routerStandin.events.poll(20, TimeUnit.SECONDS));
    }

    @After
    public void stop() {
        // The tunnel is closed by the deviceId it was opened with, before the server stops.
        tunnels.closeTunnel(server.deviceId);
        server.stop();
    }

    @Test
    public void editedSsidIsSavedToTheRouterWithAReboot() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertEquals("home", ((TextView) host.findViewById(R.id.value_ssid)).getText().toString());
        // The SSID row must be enabled, or the click below would not open the edit dialog.
        assertTrue(host.findViewById(R.id.ssid_row_e).isEnabled());

        host.findViewById(R.id.ssid_row_e).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_confirm_password)).setText("office");
        // OK shows the typed SSID on the screen at once; the router gets it only with the reboot
        // below.
        dialog.findViewById(R.id.btn_confirm_Ok).performClick();
        assertEquals("office", ((TextView) host.findViewById(R.id.value_ssid)).getText().toString());

        assertTrue(controller.rebootRouter(true));   // the status page's save-and-reboot
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("office", pages.pages.get("Wireless").get("ssid"));
        assertEquals(1, pages.reboots);
    }
}
