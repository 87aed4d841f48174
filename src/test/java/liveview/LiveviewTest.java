package liveview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.CameraData;
import app.device.CameraDevice;
import app.device.Device;
import app.device.DeviceModel;
import app.device.RecordSettings;
import app.liveview.LiveviewFragment;
import app.tunnel.TunnelManager;
import com.drarano.media.ui.MediaView;
import res.ViewIds;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/** Live view of one camera: video through a tunnel from the device stand-in, a snapshot, night mode written to the camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveviewTest {
    static CameraData camera;

    public static class Host extends AbstractDialogFactory {
        LiveviewFragment liveview;

        @Override
        protected Fragment createInitialFragment() { return liveview = new LiveviewFragment(camera); }
    }

    private DeviceServer device;
    private File pictures;
    private TunnelManager tunnels;

    @Before
    public void start() throws Exception {
        device = new DeviceServer(0).start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                .putString("TunnelServer", "127.0.0.1:" + device.port()).commit();
        tunnels = new TunnelManager(app);
        pictures = new File(app.getCacheDir(), "pictures");
        pictures.mkdirs();
    }

    /** The camera as the device list hands it to live view; remote says whether it is reachable as a mydlink device. */
    private CameraData camera(final boolean remote) {
        final CameraDevice cam = new CameraDevice() {{ uid = device.mac.replace(":", ""); remoteAccess = remote; }};
        cam.setDeviceId(String.valueOf(device.deviceId));
        cam.setMac(device.mac.replace(":", ""));
        cam.setModel(DeviceModel.NIPCA);
        cam.setDeviceType(Device.DeviceType.CAMERA_DEVICE);
        cam.setPassword(device.password);
        cam.capability = new Device().new CameraCapability();
        cam.featureCapability = cam.capability;
        return new CameraData() {{
            this.device = cam;
            cameraInfo = cam;
            recordSettings = new RecordSettings();
            tunnelManager = tunnels;
            recordPath = pictures.getPath() + "/";
        }};
    }

    @After
    public void stop() {
        device.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void videoPlaysThroughTheTunnelThenSnapshotAndNightMode() throws Exception {
        camera = camera(true);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        LiveviewFragment live = host.liveview;
        MediaView surface = ((com.drarano.mydlink.fragment.view.MydlinkCamPlayer) host.findViewById(ViewIds.camPlayer)).getSurfaceView();
        waitFor(() -> device.requests.contains("GET /video/mjpg.cgi") && surface.isReady());
        assertTrue(device.requests.toString(), device.requests.contains("GET /video/mjpg.cgi"));
        assertTrue(surface.isReady());

        host.findViewById(ViewIds.arrowDownIcon).performClick();      // the snapshot control
        waitFor(() -> pictures.list().length > 0);
        String[] shots = pictures.list();
        assertEquals(1, shots.length);
        assertTrue(shots[0], shots[0].matches(device.deviceId + "_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));

        live.onClick(host.findViewById(ViewIds.nightMode1));            // night mode on
        waitFor(() -> "night".equals(device.page("/config/icr.cgi").get("mode")));
        assertEquals("night", device.page("/config/icr.cgi").get("mode"));
    }

    @Test
    public void aCameraWithoutRemoteAccessOffersTheFirmwareUpdateInsteadOfVideo() throws Exception {
        camera = camera(false);
        Robolectric.buildActivity(Host.class).setup().get();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertTrue(device.requests.toString(), !device.requests.contains("GET /video/mjpg.cgi"));
    }
}
