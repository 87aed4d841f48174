/*
 * Robolectric test that opens the time zone page over the camera settings page, checks the fourth
 * zone in the list and applies it. It then expects a success toast, the action layout hidden, and
 * that zone's id stored as "timezone" in the camera's datetime page.
 */
package older2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.page.CameraSettingsPage;
import com.drarano.mydlink.gui.page.TimeZoneSetPage;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Time zone page, opened over the camera's settings: the checked zone reaches the camera and the page reports it. */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneTest extends Standins {

    @Test
    public void theCheckedZoneReachesTheCamera() throws Exception {
        CameraSettingsPage settings = show(new CameraSettingsPage(host));    // brings the camera's tunnel up
        // The time zone page is started only once the motion detection control turns clickable,
        // which the test takes as the sign that the settings have loaded.
        waitFor(() -> settings.findViewById(R.id.motion_detection_id).isClickable());
        TimeZoneSetPage page = new TimeZoneSetPage(host, 0);
        settings.startPage(page);
        ListView list = page.findViewById(R.id.timezone_listview);
        shadowOf(list).performItemClick(3);
        page.findViewById(R.id.apply_btn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // Each list row is a map; its "id" entry, as a string, is the value the camera's datetime
        // page must hold under "timezone".
        String id = String.valueOf(((HashMap<?, ?>) list.getAdapter().getItem(3)).get("id"));
        assertEquals(host.getString(R.string.camera_setting_apply_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, page.findViewById(R.id.timezone_action_layout).getVisibility());
        assertEquals(id, camera.pages.get("/config/datetime.cgi").get("timezone"));
    }
}
