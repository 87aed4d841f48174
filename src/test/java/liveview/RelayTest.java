package liveview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;
import com.drarano.media.ui.MediaView;
import res.ViewIds;
import standin.DeviceServer;
import standin.RelayServer;

/** A camera whose local and remote addresses do not answer is reached through the relay. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private DeviceServer device;
    private RelayServer relay;
    private TunnelManager tunnels;
    /**
     * Each test reads results.get(0), the first report after live view opens.
     */
    private final List<TunnelManager.TunnelResult> results = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        device = new DeviceServer(0).start();
        device.localAddress = device.remoteAddress = "127.0.0.2";    // nothing listens there
        relay = new RelayServer().start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                .putString("TunnelServer", "127.0.0.1:" + device.port()).commit();
        tunnels = new TunnelManager(app);
        // Every report's info is cast to TunnelResult before it is stored.
        tunnels.addListener((code, info) -> results.add((TunnelManager.TunnelResult) info));
    }

    @After
    public void stop() {
        // The tunnel is closed first, while the relay and device server still run.
        tunnels.closeTunnel(device.deviceId);
        relay.stop();
        device.stop();
    }

    @Test
    public void liveVideoComesThroughTheRelay() throws Exception {
        // The relay is told to serve this device; the last assertions expect it to have forwarded
        // to the device id and port.
        relay.serve(device);
        LiveviewTest.Host host = liveview("relayed");
        MediaView surface = ((com.drarano.mydlink.fragment.view.MydlinkCamPlayer) host.findViewById(ViewIds.camPlayer)).getSurfaceView();
        LiveviewTest.waitFor(() -> device.requests.contains("GET /video/mjpg.cgi") && surface.isReady());

        // The first report must be a ready relay connection, and the manager's connection info for
        // the device must also give relay mode.
        assertEquals(TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_READY, results.get(0).getState());
        assertEquals(TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_RELAY, results.get(0).getConnType());
        assertEquals(TunnelWorker.TunnelMode.RELAY, tunnels.getConnInfo(device.deviceId).getMode());
        assertTrue(device.requests.toString(), device.requests.contains("GET /video/mjpg.cgi"));
        assertTrue(relay.forwarded.toString(), relay.forwarded.contains(device.deviceId + ":" + device.port()));
        assertTrue(surface.isReady());
    }

    @Test
    public void aFullRelayIsReportedAsSuch() throws Exception {
        // serve returns an object with a capacity; set to zero, the first report must be an error
        // with the relay-full code.
        relay.serve(device).capacity = 0;
        liveview("relay-full");
        LiveviewTest.waitFor(() -> !results.isEmpty());
        assertEquals(TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_ERROR, results.get(0).getState());
        assertEquals(TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL, results.get(0).getErrorCode());
    }

    /** Opens live view of the device as the camera with this uid (players are kept by uid). */
    private LiveviewTest.Host liveview(String uid) {
        // Unlike LiveviewTest's camera, no password is set here, and clips go to a pictures folder
        // in the cache dir.
        CameraDevice cam = new CameraDevice() {{ this.uid = uid; remoteAccess = true; }};
        cam.setDeviceId(String.valueOf(device.deviceId));
        cam.setMac(device.mac.replace(":", ""));
        cam.setModel(DeviceModel.NIPCA);
        cam.setDeviceType(Device.DeviceType.CAMERA_DEVICE);
        cam.capability = new Device().new CameraCapability();
        cam.featureCapability = cam.capability;
        File pictures = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
        // This sets the static field that Host reads, so it must come before buildActivity.
        LiveviewTest.camera = new CameraData() {{
            this.device = cam;
            cameraInfo = cam;
            recordSettings = new RecordSettings();
            tunnelManager = tunnels;
            recordPath = pictures.getPath() + "/";
        }};
        return Robolectric.buildActivity(LiveviewTest.Host.class).setup().get();
    }
}
