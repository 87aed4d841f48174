package wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import app.resource2.Ids;
import app.wizard.ApInputFragment;
import app.wizard.ViewIds;
import app.wizard.WifiSelectFragment;
import dcp.DcpDevice;
import standin.DeviceServer;

/** Job 3, first half: the phone on the camera's own access point; DCP finds the camera there and the router step opens. */
@RunWith(RobolectricTestRunner.class)
public class WifiApSetupTest {
    final EthernetSetupTest lan = new EthernetSetupTest();

    @After
    public void stop() {
        lan.stop();
    }

    @Test
    public void onTheCamerasAccessPointDcpFindsItAndTheRouterStepOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo onCameraAp = ShadowWifiInfo.newInstance();
        shadowOf(onCameraAp).setSSID("DCS-942L-5A6B");
        shadowOf(onCameraAp).setInetAddress(InetAddress.getByName("192.168.0.101"));
        shadowOf(onCameraAp).setNetworkId(2);
        shadowOf(onCameraAp).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(onCameraAp);
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), org.robolectric.shadows.ShadowNetworkCapabilities.newInstance());
        shadowOf(cm.getNetworkCapabilities(cm.getActiveNetwork())).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        WizardHost host = Robolectric.buildActivity(WizardHost.class).setup().get();
        DeviceServer camera = lan.camera(host, "DCS-942L");

        ChooseCameraTest.click(host, Ids.leftButton);                        // manual
        ChooseCameraTest.pick(host, "DCS-942L");                             // power on: Wi-Fi AP
        ChooseCameraTest.click(host, Ids.okButton);
        ChooseCameraTest.click(host, Ids.okButton);                          // the two instruction pages
        ChooseCameraTest.click(host, Ids.okButton);
        assertTrue(host.getCurrentFragment() instanceof ApInputFragment);
        ((EditText) host.findViewById(ViewIds.ssidInput)).setText("DCS-942L-5A6B");
        ((EditText) host.findViewById(ViewIds.passwordInput)).setText("12345678");
        ChooseCameraTest.click(host, Ids.okButton);
        for (int i = 0; i < 30 && !(host.getCurrentFragment() instanceof WifiSelectFragment); i++) FinishSetupTest.run(500);
        assertTrue(host.getCurrentFragment() instanceof WifiSelectFragment);
        assertEquals(camera.mac, ((DcpDevice) host.getDataManager().getData("AttachDevice")).getAccount());
    }
}
