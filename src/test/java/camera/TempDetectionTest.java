/*
 * Opens the temperature detection page in a host activity backed by a local device server. It goes
 * to the threshold row, picks Fahrenheit, returns and saves, then checks what the server stored
 * for the thermal detection config. The host seeds camera data with device id 9, the same id the
 * server is started with. Setup and teardown give each test its own server.
 */
package camera;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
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
import app.device.CameraInfo;
import app.device.CameraSettings;
import app.liveview.TempDetectionFragment;
import app.resource2.Ids;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/** Temperature detection (issue 6 job 2): thresholds read from the camera, switched to Fahrenheit on the threshold page and saved. */
@RunWith(RobolectricTestRunner.class)
public class TempDetectionTest {
    public static class Host extends AbstractDialogFactory {
        TempDetectionFragment page = new TempDetectionFragment();

        @Override
        protected Fragment createInitialFragment() {
            // Camera data goes under this key before the page is returned so it is there when the
            // page starts; settings begins as a fresh CameraSettings.
            getDataManager().setData("id_camera_data", new CameraData() {{
                cameraInfo = new CameraInfo() {{ deviceId = 9; }};
                settings = new CameraSettings();
            }});
            return page;
        }
    }

    private DeviceServer device;

    @Before
    public void start() throws Exception {
        device = CameraStandin.start(9);
    }

    @After
    public void stop() {
        device.stop();
    }

    @Test
    public void fahrenheitThresholdsAreSavedToTheCamera() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        CameraMenuTest.settle(20);
        ListView list = host.page.getListView();
        ListAdapter adapter = list.getAdapter();
        // Scans the rows for the first ListItem whose id is 2; the loop has no upper bound, so a
        // list without such a row runs past its last item.
        int row = 0;
        while (!(adapter.getItem(row) instanceof ListItem) || !Integer.valueOf(2).equals(((ListItem) adapter.getItem(row)).getId())) {
            row++;
        }
        // Builds that row's view and clicks it, which opens the threshold page.
        adapter.getView(row, null, list).performClick();
        CameraMenuTest.settle(2);
        host.findViewById(res.ViewIds.fahrenheit_button).performClick();
        // Pops the threshold page at once, so the detection page is showing again before its save
        // button is clicked.
        host.getFragmentManager().popBackStackImmediate();
        CameraMenuTest.settle(2);
        host.findViewById(Ids.rightButton).performClick();
        // Saving reaches the server asynchronously, so this polls for up to 100 settle rounds
        // until the unit reads F; the asserts below then read the final values.
        for (int i = 0; i < 100 && !"F".equals(device.page("/config/thermal_detection.cgi").get("unit")); i++) CameraMenuTest.settle(1);
        assertEquals("F", device.page("/config/thermal_detection.cgi").get("unit"));
        assertEquals("86", device.page("/config/thermal_detection.cgi").get("high_threshold"));
        assertEquals("59", device.page("/config/thermal_detection.cgi").get("low_threshold"));
    }
}
