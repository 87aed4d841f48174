/*
 * Drives the sound detection page inside a small host activity against a local device server, then
 * checks the values the server holds once the page's switch is turned on and saved. The host seeds
 * the shared data manager with camera data before it returns the page. Setup gives each test a
 * fresh server, and teardown stops it.
 */
package camera;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.device.CameraData;
import app.device.CameraInfo;
import app.device.Device;
import app.device.RecordSettings;
import app.liveview.SoundDetectionFragment2;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/** Sound detection (job 2): switching it on and saving turns it on in the camera at the first-time level. */
@RunWith(RobolectricTestRunner.class)
public class SoundDetectionTest {
    /**
     * Host activity whose initial fragment is the page under test; the test reaches the page
     * through the page field.
     */
    public static class Host extends AbstractDialogFactory {
        SoundDetectionFragment2 page = new SoundDetectionFragment2();

        @Override
        protected Fragment createInitialFragment() {
            // Camera data is stored under this key before the page is returned, so it is in place
            // when the page starts; deviceId 9 matches the number passed to CameraStandin.start.
            getDataManager().setData("id_camera_data", new CameraData() {{
                cameraInfo = new CameraInfo() {{ deviceId = 9; capability = new Device().new CameraCapability(); }};
                recordSettings = new RecordSettings();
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
    public void switchOnAndSaveEnablesSoundDetection() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The helper switches the page on and saves, and the map it returns is read for the
        // server's values of the audio detection config path.
        Map<String, String> camera = CameraStandin.switchOnAndSave(host, host.page, device, "/config/audio_detection.cgi");
        assertEquals("yes", camera.get("enable"));
        assertEquals("70", camera.get("sensitivity"));
    }
}
