/*
 * Runs the LAN device list against a local device server that answers discovery. start gives the
 * server a password and a registration number, then points the discovery preferences at the
 * server's port and a free reply port. It also resets the controller, loads an edited device table
 * and fakes a Wi-Fi connection on 127.0.0.1. tapCameraAndAnswer waits for the Camera row, taps it
 * and fills in the password dialog. Host records the fragments it is asked to open in opened
 * instead of showing them. The tests check that a right password is stored and opens live view,
 * and that a wrong one is not stored and opens nothing.
 */
package devlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import app.session.DevicePrefs;
import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.adapter.ItemData;
import com.drarano.mydlink.R;
import config.LiteConfig;
import dcp.DcpController;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/** LAN device list (issue 5 job 1): DCP discovery finds the device stand-in, then the password check against it. */
@RunWith(RobolectricTestRunner.class)
public class LanListTest {
    /**
     * Static so tests can read what the Robolectric-built Host records. It is a copy-on-write
     * list, and start clears it before each test.
     */
    static final List<String> opened = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static class Host extends AbstractDialogFactory {
        LocalDeviceFragment list;

        @Override
        protected Fragment createInitialFragment() {
            getDataManager().put("id_dcp_ctrl", DcpController.getInstance(this));
            getDataManager().put("id_IsPlusApp", false);
            return list = new LocalDeviceFragment();
        }

        /** The live view itself is the live view part's; here only what the list opens is kept. */
        @Override
        public void openFragment(Fragment fragment, String tag) {
            opened.add(tag + "=" + fragment.getClass().getSimpleName());
        }
    }

    private DeviceServer camera;

    @Before
    public void start() throws Exception {
        // Cleared first because the static list outlives each test.
        opened.clear();
        camera = new DeviceServer(0).start();
        camera.password = "secret";
        camera.mydlinkNo = "30012345";                    // registered with mydlink, not on this account
        int listenPort;
        // Binding port 0 lets the operating system pick a free UDP port. The socket is closed at
        // once so the discovery controller can bind that port.
        try (java.net.DatagramSocket free = new java.net.DatagramSocket(0)) {
            listenPort = free.getLocalPort();
        }
        // The server sends discovery replies to this port, which is also stored as listen_port
        // below.
        camera.dcpReplyPort = listenPort;
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("dcp", Context.MODE_PRIVATE).edit().putString("address", "127.0.0.1")
                .putInt("port", camera.dcpPort()).putInt("listen_port", listenPort).commit();
        // The controller is shared through getInstance, and reset comes after the preference
        // writes above.
        DcpController.getInstance(app).reset();
        // The cloud's device table gives feature codes (1 MJPEG, 3 H.264) where the bundled one names them.
        LiteConfig.getInstance().load(AnalyticsHelper.readAssetFile("cfg_devices.json", app).replaceAll("\"default\": \\[[^\\]]*\\]", "\"default\": [1, 3]"));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void stop() {
        DcpController.getInstance(RuntimeEnvironment.getApplication()).stopScan();
        camera.stop();
    }

    /**
     * 300 passes, each advancing the main looper by 50 ms and sleeping 20 ms, about 6 s of real
     * time.
     */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Takes the text of every row whose data is an ItemData. Other rows are skipped, so indexes
     * here count named rows only.
     */
    static List<String> rows(Host host) {
        ListView list = host.list.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof ListItem && ((ListItem) row).getData() instanceof ItemData) {
                names.add(((ItemData) ((ListItem) row).getData()).getText());
            }
        }
        return names;
    }

    /** Finds the camera, taps its row and answers the password dialog. */
    static Host tapCameraAndAnswer(String password) throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        settle(() -> rows(host).contains("Camera"));
        // The assertion repeats the wait's condition, so a timeout fails here with the rows in the
        // message.
        assertTrue(rows(host).toString(), rows(host).contains("Camera"));

        ListView list = host.list.getListView();
        int at = rows(host).indexOf("Camera");
        // The adapter position is the header count plus the row's index among named rows. For
        // example, one header and Camera first among names gives position 1.
        list.getAdapter().getView(list.getHeaderViewsCount() + at, null, list).performClick();
        // The latest dialog is taken as the password prompt opened by the tap.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.txt_confirm_password)).setText(password);
        ((CheckBox) ask.findViewById(R.id.id_7f0903d2)).setChecked(true);
        ask.findViewById(R.id.btn_password_ok).performClick();
        return host;
    }

    @Test
    public void discoveryListsTheCameraAndItsPasswordIsChecked() throws Exception {
        Host host = tapCameraAndAnswer("secret");
        // opened fills once the list asks Host to open a fragment.
        settle(() -> !opened.isEmpty());
        // The right password is found stored under the camera's MAC.
        assertEquals("secret", DevicePrefs.getPassword(host, camera.mac));   // remembered
        // Exactly one fragment is opened, with the tag and class shown.
        assertEquals(List.of("CamLiveview=LiveviewFragment"), opened);
    }

    @Test
    public void aWrongPasswordIsForgottenAndOpensNothing() throws Exception {
        Host host = tapCameraAndAnswer("guess");
        // The prompt is captured so a newer, different dialog can be told apart from it.
        Dialog ask = ShadowDialog.getLatestDialog();
        settle(() -> ShadowDialog.getLatestDialog() != ask);
        assertTrue(ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing());   // the wrong-password notice
        // The wrong password is not kept under the MAC.
        assertEquals("", DevicePrefs.getPassword(host, camera.mac));
        assertTrue(opened.isEmpty());
    }
}
