/*
 * Opens the live page for the first listed camera and supplies the surface the viewer needs. It
 * waits until the camera controller plays and the camera has been asked for /config/icr.cgi, then
 * picks night from the toolbar. The camera's IR page starts at auto and must read night at the
 * end, and the controller is stopped before the test returns.
 */
package older;

import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlink.gui.component.MyDlinkCamViewer;
import com.drarano.mydlink.gui.component.PageContainer;
import com.drarano.mydlink.gui.component.ReorderListView;
import com.drarano.mydlink.gui.page.CamlivePage;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.media.AVPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A live-view control: night mode chosen on the live page is set on the camera (a PTZ/IR model). */
@RunWith(RobolectricTestRunner.class)
public class LiveControlsTest extends OlderStandins {

    @Test
    public void nightModeChosenOnTheLivePageIsSetOnTheCamera() throws Exception {
        // The model is changed on the account's first device before sign-in, so the list reports
        // it.
        account.devices.get(0).model = "DCS-5222L";
        // A known starting mode, so a change to night can be told apart.
        camera.page("/config/icr.cgi").put("mode", "auto");
        MainActivityForPhone a = DeviceListTest.signedIn();
        PageContainer pages = a.findViewById(R.id.device_list_container);
        ReorderListView list = a.findViewById(R.id.remoteListView);
        // Layout creates row 0, which is tapped next.
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> pages.peekView() instanceof CamlivePage);
        MyDlinkCamViewer viewer = a.findViewById(R.id.single_view_cam);
        // The viewer gets its texture and the available callback by hand, at 320 × 240.
        SurfaceTexture surface = new SurfaceTexture(0);
        viewer.getZoomTextureView().setSurfaceTexture(surface);
        viewer.onSurfaceTextureAvailable(surface, 320, 240);
        waitFor(() -> {
            // Controllers are looked up by the MAC without colons.
            CameraController c = CameraControllerProvider.getInstance().getCameraControllerByMac(camera.mac.replace(":", ""));
            // Playback and a read of /config/icr.cgi are both awaited, so night is chosen only
            // after the camera has been asked for its current mode.
            return c != null && c.getPlayerState() == AVPlayer.PlayerState.STATE_PLAY
                    && camera.requests.stream().anyMatch(r -> r.equals("GET /config/icr.cgi"));
        });

        a.findViewById(R.id.btnNight_toolbar).performClick();
        a.findViewById(R.id.nightmode_night).performClick();
        waitFor(() -> "night".equals(camera.page("/config/icr.cgi").get("mode")));
        assertEquals("night", camera.page("/config/icr.cgi").get("mode"));
        CameraControllerProvider.getInstance().getCameraControllerByMac(camera.mac.replace(":", "")).stop(true);
    }
}
