/*
 * Sets the camera's motion page to off with a "0000" mask, opens CameraSettingsPage and waits
 * until the motion row becomes clickable, which happens after the setting is read. Tapping the row
 * turns detection on, and the camera's stored values then read "yes" and the full "FFFF" mask.
 */
package older2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.page.CameraSettingsPage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Camera settings page: it reads the camera's motion detection and turns it on, with a full mask when none was set. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest extends Standins {

    @Test
    public void motionDetectionIsReadAndSwitchedOn() throws Exception {
        // A mutable map is used because the camera server writes the page's new values into it.
        camera.pages.put("/config/motion.cgi", new ConcurrentHashMap<>(Map.of("enable", "no", "mbmask", "0000")));
        CameraSettingsPage page = show(new CameraSettingsPage(host));
        CheckBox motion = page.findViewById(R.id.motion_detection);
        // The row becomes clickable once the setting has been read, so the checkbox is checked
        // only after that.
        waitFor(() -> page.findViewById(R.id.motion_detection_id).isClickable());
        assertEquals(false, motion.isChecked());
        page.findViewById(R.id.motion_detection_id).performClick();
        waitFor(motion::isChecked);
        assertTrue(motion.isChecked());
        assertEquals("yes", camera.pages.get("/config/motion.cgi").get("enable"));
        // The empty mask was replaced by a full one when detection was switched on.
        assertEquals("FFFF", camera.pages.get("/config/motion.cgi").get("mbmask"));
    }
}
