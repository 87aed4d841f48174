/*
 * Plays a camera with no screen involved: the test signs in through Users, takes the first device
 * from DeviceProvider, and starts a CameraController in streaming mode. The handler collects
 * message objects, and the state listener records each player state. Once play starts and more
 * than two audio blocks are served, several checks follow. The states must be exactly
 * STATE_CONNECT, STATE_PRPARE, STATE_PLAY; no message may have arrived; the tunnel must be LOCAL.
 * The camera must also have seen the MJPEG and ACAS-ULAW requests.
 */
package older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.media.AVPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live view under the screens: CameraController finds the camera on the LAN and plays its MJPEG video and ACAS audio. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest extends OlderStandins {

    @Test
    public void aSignedInCameraPlaysOverItsLanTunnel() throws Exception {
        Users user = Users.getCurrentUser();
        user.setAccount(EMAIL);
        user.setPassword(PASSWORD);
        // The list that login returns is stored in DeviceProvider, and its first entry must be a
        // camera.
        DeviceProvider.getInstance().setDeviceList(user.login(context()));
        AdvancedDevice cam = DeviceProvider.getInstance().getDeviceList().get(0);
        assertEquals(AdvancedDevice.DeviceType.CAMERA_DEVICE, cam.getDeviceType());

        CameraController controller = new CameraController(context(), cam);
        List<Object> messages = new ArrayList<>();
        // A main-looper handler, whose messages waitFor delivers by idling that looper.
        controller.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                messages.add(msg.obj);
            }
        });
        controller.setPlayMode(AVPlayer.PlayMode.STREAMING);
        List<AVPlayer.PlayerState> states = new ArrayList<>();
        controller.setPlayerStateListener(states::add);
        controller.start();
        // Waiting for audio blocks as well as STATE_PLAY makes sure both streams were requested
        // before the checks.
        waitFor(() -> states.contains(AVPlayer.PlayerState.STATE_PLAY) && cameraPages.audioBlocks > 2);

        // List equality demands this exact order with no state repeated or added.
        assertEquals(List.of(AVPlayer.PlayerState.STATE_CONNECT, AVPlayer.PlayerState.STATE_PRPARE, AVPlayer.PlayerState.STATE_PLAY), states);
        assertTrue(messages.isEmpty());
        assertEquals(TunnelWorker.ConnType.LOCAL, controller.getTunnelWorker().connType());
        assertTrue(camera.requests.toString(), camera.requests.stream().anyMatch(r -> r.startsWith("GET /video/mjpg.cgi")));
        assertTrue(camera.requests.stream().anyMatch(r -> r.contains("ACAS-ULAW.cgi")));
        // stop(true) ends playback and the tunnel before the test returns.
        controller.stop(true);
    }
}
