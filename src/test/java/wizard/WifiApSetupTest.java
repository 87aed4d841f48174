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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.resource2.Ids;
import app.camera.WirelessController;
import app.device.DeviceInfo;
import app.device.DeviceModel;
import app.dialog.CustomDialog;
import app.net.ServerConfig;
import app.wizard.ApInputFragment;
import app.wizard.DevicePasswordWizard;
import app.wizard.ViewIds;
import app.wizard.WifiSelectFragment;
import dcp.DcpDevice;
import standin.DeviceServer;
import standin.DeviceWizardPages;

/**
 * Job 3: the phone on the camera's own access point; DCP finds the camera there, the camera's site survey
 * (over HTTPS, as the wizard talks to it) lists the routers, the chosen one goes to the camera, the phone
 * rejoins that router and DCP finds the camera again.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiApSetupTest {
    final EthernetSetupTest lan = new EthernetSetupTest();

    @After
    public void stop() {
        lan.stop();
    }

    @Test
    public void theCameraJoinsTheChosenRouterAndDcpFindsItThere() throws Exception {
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
        DeviceWizardPages setup = DeviceWizardPages.install(camera);
        setup.routers.put("Home", "secret12");
        setup.routers.put("Guest", "");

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

        for (int i = 0; i < 20 && ChooseCameraTest.findList(host.getWindow().getDecorView()).getCount() < 3; i++) FinishSetupTest.run(500);
        ChooseCameraTest.pick(host, "Home");                                 // the camera's survey, then the key
        CustomDialog keyDialog = (CustomDialog) ShadowDialog.getLatestDialog();
        ((EditText) keyDialog.findViewById(ViewIds.EDIT_PASSWORD)).setText("secret12");
        keyDialog.findViewByTag(CustomDialog.TAG_ID_1700).performClick();
        ChooseCameraTest.click(host, Ids.okButton);
        for (int i = 0; i < 20 && !"0".equals(camera.page("/wireless.cgi").get("APEnable")); i++) FinishSetupTest.run(500);   // AP off
        assertEquals("Home", setup.joined);                                  // the key reached the camera

        // The phone asks for the router's network; the system joins it.
        FinishSetupTest.run(500);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        WifiInfo onRouter = ShadowWifiInfo.newInstance();
        shadowOf(onRouter).setSSID("Home");
        shadowOf(onRouter).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(onRouter).setNetworkId(1);
        shadowOf(onRouter).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(onRouter);
        for (android.net.ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onAvailable(cm.getActiveNetwork());
        EthernetSetupTest.waitFor(host, DevicePasswordWizard.class);
    }

    /** The pages name the key and security differently (setWifiPassword/setSecurityMode/setAuthType and others); each reaches the camera. */
    @Test
    public void theSettingsEachPageNamesReachTheCameraForBothModelFamilies() throws Exception {
        DeviceServer camera = lan.camera(RuntimeEnvironment.getApplication(), "DCS-942L");
        DeviceWizardPages setup = DeviceWizardPages.install(camera);
        setup.routers.put("Home", "secret12");
        ServerConfig https = new ServerConfig();
        https.httpsPort = camera.httpsPort();
        WirelessController wireless = WirelessController.getInstance();
        wireless.setServerConfig(https);

        DeviceInfo apInput = new DeviceInfo();                              // as ApInputFragment sets an ALPHA camera
        apInput.setSsid("Home");
        apInput.setWifiPassword("secret12");
        apInput.setSecurityMode("3");
        apInput.setAuthType("WPA2-PSK");
        wireless.setModel(DeviceModel.ALPHA);
        send(wireless, apInput);
        assertEquals("Home", setup.joined);
        assertEquals("4", camera.page("/wireless.cgi").get("WEPEncryption"));

        setup.joined = "";
        DeviceInfo setupStep = new DeviceInfo();                            // as SetupStepFragment sets the others
        setupStep.setSsid("Home");
        setupStep.setPassword("secret12");
        setupStep.setSecurityMode("AES");
        setupStep.setEncryptionMode("WPA2-PSK");
        wireless.setModel(DeviceModel.NIPCA);
        send(wireless, setupStep);
        assertEquals("Home", setup.joined);
        assertEquals("WPA2-PSK", camera.page("/config/wireless.cgi").get("auth"));
        assertEquals("AES", camera.page("/config/wireless.cgi").get("encryption"));
    }

    static void send(WirelessController wireless, DeviceInfo settings) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        wireless.applyWirelessConfig(settings, new WirelessController.WirelessSetCallback() {
            public void onError() {}
            public void onFailure() {}
            public void onSuccess() { done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
