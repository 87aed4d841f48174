package wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.time.Duration;

import app.resource2.Ids;
import app.wizard.DevicePasswordWizard;
import app.wizard.PowerOnFragment;
import app.wizard.SetupStepFragment;
import dcp.DcpController;
import standin.DeviceServer;

/** Job 2: a camera on Ethernet; the instruction pages, then DCP finds it on the LAN and the password step opens. */
@RunWith(RobolectricTestRunner.class)
public class EthernetSetupTest {
    DeviceServer camera;

    /** Points the app's DCP settings at the camera stand-in. */
    DeviceServer camera(Context ctx, String model) throws Exception {
        camera = new DeviceServer(0);
        camera.model = model;
        camera.start();
        int listen;
        try (DatagramSocket s = new DatagramSocket(0)) { listen = s.getLocalPort(); }
        camera.dcpReplyPort = listen;
        ctx.getSharedPreferences("dcp", Context.MODE_PRIVATE).edit().putString("address", "127.0.0.1")
                .putInt("port", camera.dcpPort()).putInt("listen_port", listen).commit();
        DcpController.getInstance(ctx).reset();                             // no camera of an earlier test
        return camera;
    }

    @After
    public void stop() {
        if (camera != null) camera.stop();
    }

    static void waitFor(WizardHost host, Class<?> page) throws InterruptedException {
        // The app's clock follows real time here, as the DCP sender and receiver threads do.
        for (int i = 0; i < 150 && !page.isInstance(host.getCurrentFragment()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(host.getCurrentFragment() + "", page.isInstance(host.getCurrentFragment()));
    }

    @Test
    public void theInstructionsThenDcpFindsTheCameraAndThePasswordStepOpens() throws Exception {
        WizardHost host = Robolectric.buildActivity(WizardHost.class).setup().get();
        camera(host, "DCS-930L");
        ChooseCameraTest.click(host, Ids.leftButton);                       // manual
        ChooseCameraTest.pick(host, "DCS-930L");                            // one hardware version
        assertTrue(host.getCurrentFragment() instanceof PowerOnFragment);
        ChooseCameraTest.click(host, Ids.okButton);                         // Ethernet
        assertTrue(host.getCurrentFragment() instanceof SetupStepFragment);
        ChooseCameraTest.click(host, Ids.okButton);                         // second page
        ChooseCameraTest.click(host, Ids.okButton);                         // scan
        waitFor(host, DevicePasswordWizard.class);
        assertEquals("DCS-930L", DcpController.getInstance(host).getDevice().getModel());
    }
}
