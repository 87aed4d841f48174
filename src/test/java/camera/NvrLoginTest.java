/*
 * Connects DeviceManager through a TunnelManager to a local DeviceServer, which serves as the
 * tunnel server named in preferences. The tests then log PlaylistManager in to an NvrServer on
 * port 5150. The NVR is given two cameras: the second has PTZ and is offline. Every event code the
 * listener receives goes into a blocking queue, and the tests poll it with timeouts. They check
 * the tunnel-lost code when the device reports another MAC, the login code, the wrong-password
 * code and the camera list parsed by both NVR formats. Both managers are singletons, so tearDown
 * stops, disconnects and resets them before closing the servers.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.device.DeviceInfo;
import app.nvr.DeviceManager;
import app.nvr.PlaylistManager;
import app.rentefen.CameraInfo;
import app.rentefen.EventListener2;
import app.tunnel.TunnelManager;
import standin.DeviceServer;
import standin.NvrServer;

/** NVR login as the login page runs it: tunnel to the NVR (1000), NUSP login (1), camera list with each channel probed online or not. */
@RunWith(RobolectricTestRunner.class)
public class NvrLoginTest {
    private DeviceServer device;
    private NvrServer nvr;
    /**
     * Codes are queued in arrival order; each poll takes the next one, so the tests also check the
     * order of events.
     */
    private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    private final EventListener2 listener = (code, data) -> events.add(code);

    @Before
    public void setUp() throws Exception {
        // DeviceServer.start returns the server, so it can be assigned in one step.
        device = new DeviceServer(0).start();
        nvr = new NvrServer(5150).start();   // the NVR's view port on the LAN (TunnelWorker service 4)
        nvr.password = "nvr-pw";
        nvr.cameras.add(new NvrServer.Camera("Front door", "DCS-2130", 11, 1));
        nvr.cameras.add(new NvrServer.Camera("Garden", "DCS-5222L", 12, 2));
        nvr.cameras.get(1).ptz = true;
        // The second camera is offline and has PTZ, so the list must tell the two cameras apart on
        // both.
        nvr.cameras.get(1).online = false;
        Application app = RuntimeEnvironment.getApplication();
        // The tunnel server preference points at the local device server before the TunnelManager
        // is created.
        app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                .putString("TunnelServer", "127.0.0.1:" + device.port()).commit();
        DeviceInfo item = new DeviceInfo();
        // The channel id is the device server's own id, so DeviceManager connects to that device.
        item.setChannelId(device.deviceId);
        DeviceManager.getInstance().init(new TunnelManager(app), item);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the playlist and resetting DeviceManager clears singleton state that would
        // otherwise carry into the next test.
        PlaylistManager.getInstance().stop();
        DeviceManager.getInstance().disconnect();
        DeviceManager.getInstance().reset();
        nvr.stop();
        device.stop();
    }

    @Test
    public void anNvrOffTheLanReportsTheTunnelLost() throws Exception {
        // The device server now reports a MAC other than its own, which must end with code 1001
        // within 30 s and no connection info.
        device.page("/common/info.cgi").put("macaddr", "00:00:00:00:00:01");
        DeviceManager.getInstance().connect(listener);
        assertEquals(Integer.valueOf(1001), events.poll(30, TimeUnit.SECONDS));
        assertNull(DeviceManager.getInstance().getConnInfo());
    }

    private TunnelManager.ConnInfo tunnel() throws Exception {
        DeviceManager.getInstance().connect(listener);
        // The tunnel must report 1000 within 20 s before the connection info is read; a later poll
        // would see the wrong code otherwise.
        assertEquals(Integer.valueOf(1000), events.poll(20, TimeUnit.SECONDS));
        return DeviceManager.getInstance().getConnInfo();
    }

    private void login(TunnelManager.ConnInfo conn, String password) {
        // Logs in as admin at the tunnel IP and the remote port for service 4, the service the
        // comment on the NVR's port names.
        PlaylistManager.getInstance().open(conn.getIp(), String.valueOf(conn.getRemotePort(4)), "admin", password, listener);
        PlaylistManager.getInstance().start();
    }

    @Test
    public void loginListsTheNvrCamerasAndTheirChannelState() throws Exception {
        login(tunnel(), "nvr-pw");
        // Code 1 means the login succeeded; after it the playlist holds the NVR's cameras.
        assertEquals(Integer.valueOf(1), events.poll(10, TimeUnit.SECONDS));

        List cams = PlaylistManager.getInstance().getPlaylist();
        assertEquals(2, cams.size());
        CameraInfo door = (CameraInfo) cams.get(0), garden = (CameraInfo) cams.get(1);
        // The NVR name, model and channel are read back through getPlayUrl, getStreamName and
        // getChannelId.
        assertEquals("Front door", door.getPlayUrl());
        assertEquals("DCS-5222L", garden.getStreamName());
        assertEquals(Integer.valueOf(12), garden.getChannelId());
        assertTrue(garden.request.ptz);
        assertTrue(door.isOnline());
        assertFalse(garden.isOnline());
    }

    @Test
    public void olderNvrListsCamerasInCommaListsAndAWrongPasswordFails() throws Exception {
        // Version "2.6.1" makes the NVR send its cameras in the older comma-list form.
        nvr.version = "2.6.1";
        TunnelManager.ConnInfo conn = tunnel();
        login(conn, "wrong");
        // The wrong password gives code 2, and the same tunnel is then reused for a second login.
        assertEquals(Integer.valueOf(2), events.poll(10, TimeUnit.SECONDS));

        login(conn, "nvr-pw");
        assertEquals(Integer.valueOf(1), events.poll(10, TimeUnit.SECONDS));
        List cams = PlaylistManager.getInstance().getPlaylist();
        assertEquals(2, cams.size());
        assertEquals("Garden", ((CameraInfo) cams.get(1)).getPlayUrl());
        // The Garden camera's retry count equals the last argument it was constructed with.
        assertEquals(2, ((CameraInfo) cams.get(1)).getRetryCount());
    }
}
