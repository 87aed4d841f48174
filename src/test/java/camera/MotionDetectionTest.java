/*
 * Opens MotionDetectionFragment for a camera with id 9. CameraStandin registers the commands under
 * the same key 9. Through CameraStandin.switchOnAndSave, the test turns on the row with id 0,
 * saves with the right button and reads the server's motion page, which must say enable=yes.
 */
package camera;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;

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
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/** Turning motion detection on and saving switches it on in the camera. */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectionTest {
    public static class Host extends AbstractDialogFactory {
        /**
         * Kept on the host so switchOnAndSave gets this page's list.
         */
        MotionDetectionFragment page = new MotionDetectionFragment();

        @Override
        protected Fragment createInitialFragment() {
            getDataManager().setData("id_camera_data", new CameraData() {{
                // CameraCapability is an inner class, so it needs a Device instance; id 9 is also
                // the key the commands are registered under.
                cameraInfo = new CameraInfo() {{ id = 9; capability = new Device().new CameraCapability(); }};
                // Motion settings are filled in before the page opens, so it starts with a mask
                // and a sensitivity.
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
        // switchOnAndSave waits about 1 s for the list, clicks row 0's image and the right button,
        // then polls up to about 5 s for enable=yes.
        assertEquals("yes", CameraStandin.switchOnAndSave(host, host.page, device, "/config/motion.cgi").get("enable"));
    }
}
