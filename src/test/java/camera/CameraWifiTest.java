/*
 * Opens CamWifiSetting for a camera whose capability supports Wi-Fi and whose record settings say
 * Wi-Fi is on with SSID "home". A DeviceServer with camera pages is registered under the camera's
 * uid. The test keeps reading the list's ListItem subtitles until "office" appears or 100 rounds
 * pass. It then requires both "home" and "office" to be listed.
 */
package camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.ListAdapter;

import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.common.ItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.camera.WirelessController;
import app.device.CameraData;
import app.device.CameraDevice;
import app.device.Device;
import app.device.DeviceModel;
import app.device.RecordSettings;
import app.liveview.CamWifiSetting;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/** The camera Wi-Fi page lists the networks of the camera's site survey. */
@RunWith(RobolectricTestRunner.class)
public class CameraWifiTest {
    public static class Host extends AbstractDialogFactory {
        /**
         * Kept on the host so the test can read this page's list view.
         */
        CamWifiSetting page = new CamWifiSetting();

        @Override
        protected Fragment createInitialFragment() {
            Device.CameraCapability caps = new Device().new CameraCapability();
            caps.supportsWifi = true;
            RecordSettings wifi = new RecordSettings();
            wifi.wifiEnabled = true;
            wifi.ssid = "home";
            getDataManager().setData("id_camera_data", new CameraData() {{
                // The uid matches the key CameraStandin.start registers the commands under in
                // start().
                device = new CameraDevice() {{ uid = "B0C554112233"; model = DeviceModel.NIPCA; primaryCapability = caps; }};
                recordSettings = wifi;
            }});
            return page;
        }
    }

    private DeviceServer device;

    @Before
    public void start() throws Exception {
        device = CameraStandin.start("B0C554112233");
        // WirelessController is a singleton, so its list is cleared before each test so that none
        // from an earlier run is shown.
        WirelessController.getInstance().setWirelessList(null);
    }

    @After
    public void stop() {
        device.stop();
    }

    /**
     * Gathers the subtitle of each ListItem's ItemState data and skips all other items; the casts
     * assume every ListItem holds an ItemState.
     */
    private static List<String> titles(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ListItem) {
                out.add(((ItemState) ((ListItem) adapter.getItem(i)).getData()).getSubtitle());
            }
        }
        return out;
    }

    @Test
    public void siteSurveyNetworksAreListed() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 100 && !shown.contains("office"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // The list is read again each round, because the page fills it as results arrive.
            shown = titles(host.page.getListView().getAdapter());
        }
        assertTrue(shown.toString(), shown.contains("home") && shown.contains("office"));
    }
}
