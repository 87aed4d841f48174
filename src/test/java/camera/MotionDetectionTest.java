package camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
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
import app.device.Device;
import app.liveview.MotionDetectionFragment;
import app.resource2.Ids;
import res.ViewIds;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/** Turning motion detection on and saving switches it on in the camera. */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectionTest {
    public static class Host extends AbstractDialogFactory {
        MotionDetectionFragment page = new MotionDetectionFragment();

        @Override
        protected Fragment createInitialFragment() {
            getDataManager().setData("id_camera_data", new CameraData() {{
                cameraInfo = new CameraInfo() {{ id = 9; capability = new Device().new CameraCapability(); }};
                cameraSettings = new CameraSettings() {{ maskValue = "1111111111111111111111111"; sensitivity = 50; }};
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
    public void switchOnAndSaveEnablesMotionDetection() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = host.page.getListView();
        ListAdapter adapter = list.getAdapter();
        int row = 0;
        while (!(adapter.getItem(row) instanceof ListItem) || !Integer.valueOf(0).equals(((ListItem) adapter.getItem(row)).getId())) {
            row++;
        }
        adapter.getView(row, null, list).findViewById(ViewIds.infoImage1).performClick();
        host.findViewById(Ids.rightButton).performClick();
        for (int i = 0; i < 100 && !"yes".equals(device.page("/config/motion.cgi").get("enable")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("yes", device.page("/config/motion.cgi").get("enable"));
    }
}
