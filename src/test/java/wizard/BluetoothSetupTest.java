/*
 * Walks the setup wizard from manual model choice through Bluetooth scan, PIN entry and Wi-Fi key
 * entry to the password step. phone() shapes the Robolectric phone, and the BleCameraGatt from
 * BleDeviceTest is attached to a remote device. A scan result is pushed into the app's scan
 * callbacks by hand. When the GATT camera joins the router, the onJoined hook starts a DCP camera
 * through EthernetSetupTest's helper so the wizard can find it on the LAN.
 */
package wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.location.LocationManager;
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
import java.util.List;

import app.resource2.Ids;
import app.wizard.BleWifiPasswordFragment;
import app.wizard.BleWizardFragment;
import app.wizard.DevicePasswordWizard;
import app.wizard.ViewIds;
import dcp.DcpController;
import standin.BleCameraGatt;

/** Job 4: a Bluetooth camera: PIN, GATT unlock, the Wi-Fi key of the phone's router sent over GATT, then DCP finds it on the LAN. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSetupTest {
    /**
     * Used only for its camera() helper and stop(); held as a plain field, it is not run as a test
     * here.
     */
    final EthernetSetupTest lan = new EthernetSetupTest();

    @After
    public void stop() {
        lan.stop();
    }

    /** The phone: Bluetooth LE on, location on, the permissions granted, on its home router (2.4 GHz). */
    static BluetoothAdapter phone(Application app) throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID "Home" matches a router in BleDeviceTest.camera(), whose key is secret12.
        shadowOf(info).setSSID("Home");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.0.20"));
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(info);
        android.net.wifi.ScanResult home = new android.net.wifi.ScanResult();
        home.SSID = "Home";
        // 2437 MHz lies in the 2.4 GHz band, and the capabilities mark WPA2-PSK with CCMP.
        home.frequency = 2437;
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(List.of(home));
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    @Test
    public void pinUnlockAndTheRoutersKeyOverGattThenTheCameraIsFoundOnTheLan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = phone(app);
        BleCameraGatt gatt = BleDeviceTest.camera();
        BluetoothDevice dev = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(dev).setName(gatt.name);
        GattLink.attach(dev, gatt);
        WizardHost host = Robolectric.buildActivity(WizardHost.class).setup().get();
        // Once on the router the camera answers DCP on the LAN.
        gatt.onJoined = () -> {
            try {
                // The MAC is the GATT camera's "B0C554001A2B" written with colons, which the final
                // assertion reads back as the DCP device's account.
                lan.camera(host, "DCS-8000LH").mac = "B0:C5:54:00:1A:2B";
            } catch (Exception e) {
                // Any failure to start the camera surfaces as an unchecked exception from the
                // hook.
                throw new IllegalStateException(e);
            }
        };

        ChooseCameraTest.click(host, Ids.leftButton);                        // manual
        ChooseCameraTest.pick(host, "DCS-8000LH");                           // power on: Bluetooth first
        ChooseCameraTest.click(host, Ids.okButton);
        ChooseCameraTest.click(host, Ids.okButton);                          // the two instruction pages
        ChooseCameraTest.click(host, Ids.okButton);
        assertTrue(host.getCurrentFragment() instanceof BleWizardFragment);
        // Lets the wizard start scanning, so scan callbacks exist before results are pushed.
        FinishSetupTest.run(500);
        // Each registered callback gets a result for dev with RSSI -50.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(dev, null, -50, 0));
        FinishSetupTest.run(500);
        ((EditText) host.findViewById(ViewIds.pinInputView)).setText("123456");
        ChooseCameraTest.click(host, Ids.okButton);
        // Polls up to 20 rounds for the Wi-Fi password page; the unlock is checked after the loop.
        for (int i = 0; i < 20 && !(host.getCurrentFragment() instanceof BleWifiPasswordFragment); i++) FinishSetupTest.run(500);
        assertTrue(gatt.isUnlocked());

        ((EditText) host.findViewById(ViewIds.passwordEdit)).setText("secret12");   // the key of "Home"
        ChooseCameraTest.click(host, Ids.rightButton);
        // Polls up to 30 rounds, enough to cover the GATT join, the onJoined hook and the DCP
        // search.
        for (int i = 0; i < 30 && !(host.getCurrentFragment() instanceof DevicePasswordWizard); i++) FinishSetupTest.run(500);
        assertTrue(gatt.isJoined());
        assertEquals("Home", gatt.wifiSettings().get("I"));
        assertTrue(host.getCurrentFragment() instanceof DevicePasswordWizard);
        assertEquals("B0:C5:54:00:1A:2B", DcpController.getInstance(host).getDevice().getAccount());
    }
}
