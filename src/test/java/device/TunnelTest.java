/*
 * Checks how the tunnel manager sets up a local tunnel to a camera served by a local device
 * server. Each test connects a device description, then blocks on a queue fed by the manager's
 * listener and checks the first tunnel result. It also checks the stored connection info and the
 * server's request log. setUp gives each run a fresh server, device id and manager, with the
 * tunnel server preference pointing at that server.
 */
package device;

import static org.junit.Assert.assertEquals;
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

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.device.DeviceInfo;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;
import standin.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    private DeviceServer camera;
    private TunnelManager tunnels;
    /**
     * Listener results can come from other threads, so a blocking queue lets a test wait for the
     * first one with a timeout instead of polling.
     */
    private final BlockingQueue<TunnelManager.TunnelResult> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        camera = new DeviceServer(0).start();
        // The id is 31000000 plus the last six digits of the nanosecond clock; for example, a
        // clock reading of 9876543210 gives 543210 and an id of 31543210.
        camera.deviceId = 31000000 + (int) (System.nanoTime() % 1000000); // no tunnel left open by another test
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                .putString("TunnelServer", "127.0.0.1:" + camera.port()).commit();
        tunnels = new TunnelManager(app);
        tunnels.addListener((code, info) -> results.add((TunnelManager.TunnelResult) info));
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    /**
     * Builds a description with only an id, a name and fixed access credentials, shared by both
     * tests.
     */
    private DeviceInfo device(int id) {
        DeviceInfo d = new DeviceInfo();
        d.setDeviceId(id);
        d.setName("Camera");
        d.setAccessId("a1");
        d.setAccessToken("t1");
        return d;
    }

    @Test
    public void localTunnelReachesTheCameraOnItsLanAddress() throws Exception {
        DeviceInfo device = device(camera.deviceId);
        tunnels.connect(device, false);

        // Waits up to 20 s, and the first result delivered is the one checked.
        TunnelManager.TunnelResult r = results.poll(20, TimeUnit.SECONDS);
        assertEquals(TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_READY, r.getState());
        assertEquals(TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL, r.getConnType());
        TunnelManager.ConnInfo conn = tunnels.getConnInfo(camera.deviceId);
        assertEquals("127.0.0.1", conn.getIp());
        assertEquals(camera.port(), conn.getPort());
        // The info page request shows the manager contacted the camera while setting up the local
        // path.
        assertTrue(camera.requests.contains("GET /common/info.cgi"));

        // closeTunnel is asserted to return true, so the loop waits up to about 2 s (100 x 20 ms)
        // for getTunnel to see the tunnel.
        for (int i = 0; i < 100 && tunnels.getTunnel(camera.deviceId) == null; i++) Thread.sleep(20); // put after start()
        assertTrue(tunnels.closeTunnel(camera.deviceId));
        // Closing also removes the stored connection info.
        assertNull(tunnels.getConnInfo(camera.deviceId));
    }

    @Test
    public void aCameraWhoseMacDiffersGetsNoLocalTunnel() throws Exception {
        // The info page now reports a MAC other than the server's own, and the test expects an
        // error result instead of a ready local tunnel.
        camera.page("/common/info.cgi").put("macaddr", "00:00:00:00:00:01");
        tunnels.connect(device(camera.deviceId), false);

        // Waits up to 30 s for the error result.
        TunnelManager.TunnelResult r = results.poll(30, TimeUnit.SECONDS);
        assertEquals(TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_ERROR, r.getState());
        assertNull(tunnels.getConnInfo(camera.deviceId));
    }
}
