/*
 * Runs discovery and a password check against a local device server that answers over UDP. Setup
 * finds a free port for the controller to listen on and tells the server to reply there. It stores
 * the server's address and ports in the dcp preferences before taking the shared controller and
 * resetting it. Listener callbacks append to one event list, and waitFor drives the main looper
 * until the awaited event appears.
 */
package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dcp.DcpController;
import dcp.DcpDevice;
import standin.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class DcpDiscoveryTest {
    private DeviceServer camera;
    private DcpController dcp;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        camera = new DeviceServer(0).start();
        int listenPort;
        // Binding port 0 lets the system pick a free port; the socket closes at once so the
        // controller can bind that port.
        try (java.net.DatagramSocket free = new java.net.DatagramSocket(0)) {
            listenPort = free.getLocalPort();
        }
        camera.dcpReplyPort = listenPort;
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("dcp", Context.MODE_PRIVATE).edit().putString("address", "127.0.0.1")
                .putInt("port", camera.dcpPort()).putInt("listen_port", listenPort).commit();
        dcp = DcpController.getInstance(app);
        // The controller is a shared instance, so reset clears whatever an earlier test left in
        // it.
        dcp.reset();
    }

    @After
    public void tearDown() {
        dcp.stopScan();
        camera.stop();
    }

    /**
     * Runs up to 200 rounds, each advancing the main looper clock by 100 ms and sleeping 20 ms for
     * network threads; it returns without failing, so the asserts after it report a timeout.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void scanFindsTheCameraAndChecksItsPassword() throws Exception {
        camera.password = "secret";
        dcp.startScan(new DcpController.DiscoveryListener() {
            @Override public void onDiscovered() { events.add("found"); }
            @Override public void onDiscoveryDone() { events.add("done"); }
        });
        waitFor(() -> events.contains("done"));
        assertTrue(events.contains("found"));
        // The first discovered device must carry the server's MAC as its account, and the server's
        // HTTP port.
        DcpDevice found = (DcpDevice) dcp.getDevices().get(0);
        assertEquals(camera.mac, found.getAccount());
        assertEquals("DCS-930L", found.getModel());
        assertEquals(camera.port(), found.getHttpPort());

        dcp.setDevice(found);
        DcpController.BindCallback answers = new DcpController.BindCallback() {
            @Override public void onPasswordCorrect() { events.add("correct"); }
            @Override public void onPasswordWrong() { events.add("wrong"); }
            @Override public void onCheckPasswordTimeout() { events.add("timeout"); }
        };
        // The wrong password goes first, then the right one, each waited for separately so their
        // replies cannot overlap.
        dcp.checkPassword("guess", answers);
        waitFor(() -> events.contains("wrong") || events.contains("timeout"));
        dcp.checkPassword("secret", answers);
        waitFor(() -> events.contains("correct") || events.contains("timeout"));
        // Only events after done are compared, so the scan's own events are left out and any
        // timeout shows up as a mismatch.
        assertEquals(List.of("wrong", "correct"), events.subList(events.indexOf("done") + 1, events.size()));
    }
}
