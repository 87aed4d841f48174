/*
 * Opens a camera's video stream through a tunnel to a local device server. The tunnel manager is
 * pointed at the server's port by preference and connected first. A player controller built with
 * that manager and a camera description is then attached to a media view and connected. The test
 * passes when the view reports the playing event and the server has logged both the stream-info
 * and MJPEG requests.
 */
package device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.drarano.media.ui.MediaView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.device.CameraInfo;
import app.device.Device;
import app.device.DeviceInfo;
import app.device.DeviceModel;
import app.tunnel.TunnelManager;
import camera.connection.PlayerController;
import standin.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    private DeviceServer camera;

    @Before
    public void setUp() throws Exception {
        camera = new DeviceServer(0).start();
        // An empty server password, matching the empty password set on the camera description
        // below.
        camera.password = "";
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    /**
     * Up to 300 passes, each advancing the main looper's clock by 100 ms and sleeping 20 ms, so
     * delayed main-thread tasks fire as well as queued ones; about 6 s of real time.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void playerOpensTheCameraStreamThroughItsTunnel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                .putString("TunnelServer", "127.0.0.1:" + camera.port()).commit();
        TunnelManager tunnels = new TunnelManager(app);
        DeviceInfo tunnelDevice = new DeviceInfo();
        tunnelDevice.setDeviceId(camera.deviceId);
        tunnels.connect(tunnelDevice, false);
        // The player below is given this manager, so the tunnel's connection info for the device
        // id is awaited before the player is built.
        waitFor(() -> tunnels.getConnInfo(camera.deviceId) != null);

        CameraInfo info = new CameraInfo();
        // CameraInfo takes the id as a string and the MAC without colons, while the server holds
        // an int id and a colon-separated MAC.
        info.setDeviceId(String.valueOf(camera.deviceId));
        info.setMac(camera.mac.replace(":", ""));
        info.setModel(DeviceModel.NIPCA);
        info.setDeviceType(Device.DeviceType.CAMERA_DEVICE);
        info.setPassword("");
        // CameraCapability is an inner class, so it needs an enclosing Device instance; a fresh
        // one is used.
        info.capability = new Device().new CameraCapability();
        MediaView view = new MediaView(app);
        List<Integer> events = new CopyOnWriteArrayList<>();
        view.setListener((event, data) -> events.add(event));
        PlayerController player = new PlayerController(app, info, false, tunnels);
        player.setMediaView(view);
        player.connect();

        waitFor(() -> events.contains(MediaView.EVENT_VIDEOPLAYING));
        assertTrue(camera.requests.toString(), camera.requests.contains("GET /config/stream_info.cgi"));
        assertTrue(camera.requests.toString(), camera.requests.contains("GET /video/mjpg.cgi"));
        assertTrue(events.toString(), events.contains(MediaView.EVENT_VIDEOPLAYING));
        // Playback is stopped before tearDown stops the server.
        player.stopPlayback(true, true);
    }
}
