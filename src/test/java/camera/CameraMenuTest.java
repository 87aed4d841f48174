/*
 * Opens CameraSettingsFragment through Host, which first puts a connected camera under
 * id_camera_data. The capability object marks privacyMode as supported. A DeviceServer with camera
 * pages is started before each test and stopped after it. Its CameraCommands are registered under
 * the camera's MAC. The test clicks grid position 1, finds the "CamSettings" list and polls until
 * row 15 appears. It then clicks that row's image and polls until the device's privacy page stores
 * enable=yes.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drarano.framework.ui.control.ListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.device.CameraData;
import app.device.CameraDevice;
import app.device.CameraInfo;
import app.device.Device;
import app.device.DeviceInfo;
import app.device.DeviceModel;
import app.device.RecordSettings;
import app.liveview.CamSettingsFragment;
import app.liveview.CameraSettingsFragment;
import res.ViewIds;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/**
 * Camera menu and settings list (issue 6 job 1): the menu opens the settings list, which reads privacy mode from the
 * camera and writes it back.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraMenuTest {
    /** Holds the camera the live view or device list leaves in the host's data under id_camera_data. */
    public static class Host extends AbstractDialogFactory {
        @Override
        protected Fragment createInitialFragment() {
            // CameraCapability is an inner class, so it needs a Device instance to construct it.
            // The same caps object serves as the device's baseCapability and the info's
            // capability, while localCapability gets a fresh one.
            Device.CameraCapability caps = new Device().new CameraCapability();
            caps.privacyMode = true;
            getDataManager().put("id_camera_data", new CameraData() {{
                device = new CameraDevice() {{ connected = true; baseCapability = caps; }};
                // The MAC matches the key CameraStandin.start registers the commands under in
                // start().
                cameraInfo = new CameraInfo() {{ mac = "B0C554112233"; name = "Hall"; timezoneType = DeviceModel.NIPCA; capability = caps; localCapability = new Device().new CameraCapability(); }};
                deviceInfo = new DeviceInfo() {{ mac = "B0C554112233"; }};
                recordSettings = new RecordSettings();
            }});
            // The returned fragment is the camera menu whose sectionGrid the test clicks.
            return new CameraSettingsFragment();
        }
    }

    private DeviceServer device;

    @Before
    public void start() throws Exception {
        // Registers CameraCommands for the server under "B0C554112233", the same MAC the host's
        // camera data carries.
        device = CameraStandin.start("B0C554112233");
    }

    @After
    public void stop() {
        device.stop();
    }

    /**
     * Each round sleeps 50 ms of real time, then runs the main looper's pending tasks so replies
     * from background requests can reach the UI.
     */
    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the first adapter position holding a ListItem whose id equals id, or -1 if none
     * does. Items that are not ListItems are skipped.
     */
    private static int row(ListAdapter adapter, int id) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ListItem && Integer.valueOf(id).equals(((ListItem) adapter.getItem(i)).getId())) return i;
        }
        return -1;
    }

    @Test
    public void menuOpensTheSettingsListWhichSwitchesPrivacyOnTheCamera() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        GridView menu = host.findViewById(app.Res.ViewIds.sectionGrid);
        shadowOf(menu).populateItems();
        menu.performItemClick(null, 1, 1);   // device info, camera settings, firmware, remove
        // The settings list is looked up by its fragment tag; a null here means the grid click did
        // not open it.
        CamSettingsFragment list = (CamSettingsFragment) host.getFragmentManager().findFragmentByTag("CamSettings");
        assertNotNull(list);

        ListView view = list.getListView();
        int privacy = -1;
        // Waits up to 100 rounds (about 5 s) for row 15 to appear. The assignment inside the
        // condition keeps the found position.
        for (int i = 0; i < 100 && (privacy = row(view.getAdapter(), 15)) < 0; i++) settle(1);
        // Builds a fresh view for the row through getView and clicks its infoImage1 child, not a
        // view taken from the screen.
        view.getAdapter().getView(privacy, null, view).findViewById(ViewIds.infoImage1).performClick();
        for (int i = 0; i < 100 && !"yes".equals(device.page("/config/privacy.cgi").get("enable")); i++) settle(1);
        assertEquals("yes", device.page("/config/privacy.cgi").get("enable"));
    }
}
