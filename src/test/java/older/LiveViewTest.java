/*
 * Drives the phone's live view end to end against the camera and cloud servers set up by
 * OlderStandins. The test signs in, taps the first camera row and waits for CamlivePage. It then
 * hands the viewer a surface and polls the camera controller found by MAC until the player is
 * playing and audio blocks have been served. A FullscreenActivity is then opened for the same
 * camera, and the test checks that the player was not interrupted before stopping it.
 */
package older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.FullscreenActivity;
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

/** Live view on the phone: the camera tapped in the list plays its video and audio on CamlivePage, and full screen takes the stream over. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends OlderStandins {

    @Test
    public void theTappedCameraPlaysOnItsLivePage() throws Exception {
        MainActivityForPhone a = DeviceListTest.signedIn();
        PageContainer pages = a.findViewById(R.id.device_list_container);
        ReorderListView list = a.findViewById(R.id.remoteListView);
        // Gives the list a 480x800 size so it lays out its rows and getChildAt(0) returns the
        // first row to click.
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> pages.peekView() instanceof CamlivePage);
        // the platform hands the live texture its surface
        MyDlinkCamViewer viewer = a.findViewById(R.id.single_view_cam);
        // Texture name 0 is enough here; the texture only has to exist so the viewer's texture
        // view can be given it.
        SurfaceTexture surface = new SurfaceTexture(0);
        viewer.getZoomTextureView().setSurfaceTexture(surface);
        // The test calls the listener itself with a 320x240 size, as the platform would once the
        // texture is attached; without this call the viewer has no surface to start playback on.
        viewer.onSurfaceTextureAvailable(surface, 320, 240);
        waitFor(() -> {
            // Controllers are looked up by MAC with the colons removed, so "AA:BB" becomes "AABB".
            CameraController c = CameraControllerProvider.getInstance().getCameraControllerByMac(camera.mac.replace(":", ""));
            // Waits until the player is playing and more than two audio blocks have been served,
            // so both video and audio paths are running.
            return c != null && c.getPlayerState() == AVPlayer.PlayerState.STATE_PLAY && cameraPages.audioBlocks > 2;
        });
        // Looked up again because the controller inside the lambda is local to it.
        CameraController c = CameraControllerProvider.getInstance().getCameraControllerByMac(camera.mac.replace(":", ""));
        assertEquals(AVPlayer.PlayerState.STATE_PLAY, c.getPlayerState());
        assertTrue(camera.requests.stream().anyMatch(r -> r.startsWith("GET /video/mjpg.cgi")));
        assertTrue(AVPlayer.videoReady);

        // full screen takes over the same stream
        android.content.Intent full = new android.content.Intent(a, FullscreenActivity.class)
                .putExtra("com.drarano.mydlinkbase.intent.extra.CAMERA_TYPE", 1);
        // Robolectric does not start activities from intents, so the full-screen screen is built
        // directly from the intent with camera type 1.
        FullscreenActivity f = org.robolectric.Robolectric.buildActivity(FullscreenActivity.class, full).setup().get();
        MyDlinkCamViewer fullViewer = f.findViewById(R.id.single_view_cam);
        assertTrue(MyDlinkCamViewer.checkCamViewer(fullViewer));
        // The player is still playing, so opening full screen reused the running stream instead of
        // stopping it.
        assertEquals(AVPlayer.PlayerState.STATE_PLAY, c.getPlayerState());
        // Stops the stream so the player does not keep running after the test's servers are shut
        // down.
        c.stop(true);
    }
}
