package wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.resource2.Ids;
import app.wizard.DeviceBindingFragment;
import app.wizard.DevicePasswordWizard;
import app.wizard.ViewIds;
import app.wizard.WizardConfig;
import app.wizard.WizardFlow;
import dcp.DcpController;
import standin.CloudServer;
import standin.DeviceServer;

/** Job 5: a new camera found on the LAN gets its password over DCP and is bound to the account in the cloud. */
@RunWith(RobolectricTestRunner.class)
public class FinishSetupTest {
    final EthernetSetupTest lan = new EthernetSetupTest();
    CloudServer cloud;
    CloudServer.Account ann;
    DeviceServer camera;
    WizardHost host;

    @Before
    public void start() throws Exception {
        host = Robolectric.buildActivity(WizardHost.class).setup().get();
        cloud = new CloudServer(0);
        cloud.start();
        host.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit().putString("id_api_server", cloud.baseUrl()).commit();
        ann = cloud.addAccount("ann@example.com", "pw");
        ann.accessToken = "ann-token";
        ((WizardConfig) host.getDataManager().getData("WizardLIBDataDef")).getClient().getAccount().setAccessToken("ann-token");
        camera = lan.camera(host, "DCS-930L");
        // A new camera on the LAN: the device list hands it to the wizard.
        DcpController dcp = DcpController.getInstance(host);
        dcp.startScan(new DcpController.DiscoveryListener() {
            public void onDiscovered() {}
            public void onDiscoveryDone() {}
        });
        run(6000);
        WizardFlow.getInstance(host).setDeviceInfo(dcp.getDevices().get(0));
    }

    @After
    public void stop() {
        lan.stop();
        cloud.stop();
    }

    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void theNewCameraGetsThePasswordTypedOnThePasswordStep() throws Exception {
        WizardFlow.getInstance(host).start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getCurrentFragment() instanceof DevicePasswordWizard);
        ((EditText) host.findViewById(ViewIds.passwordEdit)).setText("cam-pass1");
        ChooseCameraTest.click(host, Ids.okButton);
        run(1500);
        assertEquals("cam-pass1", camera.password);
    }

    @Test
    public void bindingPutsTheCameraOnTheAccountAndWaitsForTheCloudList() throws Exception {
        camera.cloudToken = "first-token";
        // With its register flag set, the camera signs up at the cloud and gets a new device token.
        Thread reporter = new Thread(() -> {
            while (camera.mydlinkNo.isEmpty()) Thread.onSpinWait();
            CloudServer.Device signedUp = new CloudServer.Device();
            signedUp.mydlinkNo = camera.mydlinkNo;
            signedUp.mac = camera.mac;
            signedUp.model = camera.model;
            cloud.registrations.put("cam-token", signedUp);
            camera.cloudToken = "cam-token";
        });
        reporter.setDaemon(true);
        reporter.start();

        WizardFlow.getInstance(host).bindDeviceAgain(true);
        for (int i = 0; i < 40 && !(host.getCurrentFragment() instanceof DeviceBindingFragment); i++) run(500);
        assertTrue(host.getCurrentFragment() instanceof DeviceBindingFragment);
        assertEquals(1, ann.devices.size());
        assertEquals("DCS-930L", ann.devices.get(0).model);
        assertEquals(String.valueOf(camera.deviceId), ann.devices.get(0).mydlinkNo);
    }
}
