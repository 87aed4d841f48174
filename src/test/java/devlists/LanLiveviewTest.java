/*
 * Follows a camera from LAN discovery to its video. The local device server both answers discovery
 * and serves the tunnel, so start points the discovery and tunnel preferences at it. start also
 * gives the server a number, MAC, info page and password, and fakes a Wi-Fi connection on
 * 127.0.0.1. Host puts a discovery controller and a new tunnel manager into its data manager
 * before the list fragment exists. The test taps the Camera row, answers the password dialog with
 * the server's password and uses LanListTest.settle to wait for an MJPEG request on the server.
 */
package devlists;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import app.analytics.AnalyticsHelper;
import app.liveview.LocalDeviceFragment;
import app.tunnel.TunnelManager;
import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.R;
import com.drarano.mydlink.adapter.ItemData;
import config.LiteConfig;
import dcp.DcpController;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/** A camera found on the LAN and opened from the LAN list plays its video (no firmware dialog instead). */
@RunWith(RobolectricTestRunner.class)
public class LanLiveviewTest {
    public static class Host extends AbstractDialogFactory {
        LocalDeviceFragment list;

        @Override
        protected Fragment createInitialFragment() {
            getDataManager().put("id_dcp_ctrl", DcpController.getInstance(this));
            // A new tunnel manager per activity, built from the preferences written in start.
            getDataManager().put("id_tunnel_ctrl", new TunnelManager(this));
            getDataManager().put("id_IsPlusApp", false);
            return list = new LocalDeviceFragment();
        }
    }

    private DeviceServer camera;

    @Before
    public void start() throws Exception {
        camera = new DeviceServer(0).start();
        // The registration number is the server's own device id in string form.
        camera.mydlinkNo = String.valueOf(camera.deviceId);      // registered: the tunnel service knows it by this number
        camera.mac = "B0:C5:54:11:22:77";                 // a camera of its own, apart from other tests' players
        // The info page reports the same MAC the server was given. TunnelTest shows that a
        // differing MAC gives an error instead of a local tunnel.
        camera.page("/common/info.cgi").put("macaddr", camera.mac);
        camera.password = "secret";
        // The operating system picks a free UDP port, and the socket is closed at once. The port
        // becomes both the server's reply port and the controller's listen_port.
        try (java.net.DatagramSocket free = new java.net.DatagramSocket(0)) {
            camera.dcpReplyPort = free.getLocalPort();
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("dcp", Context.MODE_PRIVATE).edit().putString("address", "127.0.0.1")
                .putInt("port", camera.dcpPort()).putInt("listen_port", camera.dcpReplyPort).commit();
        // The tunnel server address is this same server's port, so discovery, tunnel and video all
        // go to one server.
        app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                .putString("TunnelServer", "127.0.0.1:" + camera.port()).commit();
        // Reset after the preferences are written, since the controller instance is shared between
        // tests.
        DcpController.getInstance(app).reset();
        LiteConfig.getInstance().load(AnalyticsHelper.readAssetFile("cfg_devices.json", app).replaceAll("\"default\": \\[[^\\]]*\\]", "\"default\": [1, 3]"));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void stop() {
        // Stops the scan the list started on the shared controller before the server goes away.
        DcpController.getInstance(RuntimeEnvironment.getApplication()).stopScan();
        camera.stop();
    }

    /**
     * Returns the raw adapter position of the first ItemData row whose text is Camera, or -1 if
     * there is none. Since the position is not an index among named rows, no header offset is
     * added.
     */
    static int found(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof ListItem && ((ListItem) row).getData() instanceof ItemData
                    && "Camera".equals(((ItemData) ((ListItem) row).getData()).getText())) return i;
        }
        return -1;
    }

    @Test
    public void aCameraOpenedFromTheLanListStreamsItsVideo() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ListView list = host.list.getListView();
        LanListTest.settle(() -> found(list) >= 0);
        // The tap opens the password prompt, which is answered below with the server's own
        // password.
        list.getAdapter().getView(found(list), null, list).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.txt_confirm_password)).setText(camera.password);
        ((CheckBox) ask.findViewById(R.id.id_7f0903d2)).setChecked(true);
        ask.findViewById(R.id.btn_password_ok).performClick();
        // An MJPEG request on the server shows that live view started streaming.
        LanListTest.settle(() -> camera.requests.contains("GET /video/mjpg.cgi"));
        assertTrue(camera.requests.toString(), camera.requests.contains("GET /video/mjpg.cgi"));
    }
}
