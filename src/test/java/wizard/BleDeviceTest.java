/*
 * Exercises BleDevice against a BleCameraGatt attached to a shadow Bluetooth device. connect()
 * wires a listener that logs callbacks as strings into events and keeps the last router list, then
 * connects and idles the main looper. Each later step idles the looper again before checking the
 * camera's state or the log.
 */
package wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ble.ApListParser;
import app.ble.BleDevice;
import standin.BleCameraGatt;

/** The GATT rules the Bluetooth path rests on: unlock with the PIN, the router list in parts, the Wi-Fi join. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {
    /**
     * JUnit builds a new instance per test, so this list starts empty each time. Entries read like
     * "ok Unlock", using the action's string form.
     */
    final List<String> events = new ArrayList<>();
    ApListParser aps;

    BleDevice connect(BleCameraGatt camera) {
        Context ctx = RuntimeEnvironment.getApplication();
        BluetoothDevice dev = ctx.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The device name comes from the camera, "DCS-8000LH-1A2B" for camera().
        shadowOf(dev).setName(camera.name);
        GattLink.attach(dev, camera);
        BleDevice ble = new BleDevice(dev);
        ble.setListener(new BleDevice.DeviceListener() {
            public void onConnected() { events.add("connected"); }
            public void onDisconnected() { events.add("disconnected"); }
            public void onServicesReady() { events.add("ready"); }
            public void onSuccess(BleDevice.Action a) { events.add("ok " + a); }
            public void onFailed(BleDevice.Action a, int code) { events.add("failed " + a); }
            public void onApList(ApListParser list) { aps = list; }
            public void onDeviceInfo(BleDevice.DeviceInfo info) { events.add("info " + info.deviceName); }
        });
        ble.connect(ctx);
        // Runs the posted callbacks so "ready" is logged before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return ble;
    }

    static BleCameraGatt camera() {
        BleCameraGatt cam = new BleCameraGatt("DCS-8000LH-1A2B", "123456", "B0C554001A2B", "A1", "1.02");
        // The second router has an empty key and a space in its name; the list comes back with the
        // space as %20.
        cam.routers.put("Home", "secret12");
        cam.routers.put("Office net", "");
        cam.routers.put("Lab", "labkey99");
        return cam;
    }

    @Test
    public void unlockWithThePinThenListRoutersInPartsAndJoin() {
        BleCameraGatt cam = camera();
        BleDevice ble = connect(cam);
        assertTrue(events.contains("ready"));
        ble.setUserPassword("123456");
        // idleFor also runs tasks posted with a delay of up to two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(cam.isUnlocked());
        assertTrue(events.contains("ok Unlock"));

        ble.requestApList(true);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> ssids = new ArrayList<>();
        for (Object o : aps.getApList()) ssids.add((String) ((HashMap) o).get("ssid"));
        // The expected order is the order in which the routers were put.
        assertEquals(List.of("Home", "Office%20net", "Lab"), ssids);

        ble.sendWifiSetting("Home", "11bgn", "WPA2PSK", "AES", "secret12");
        ble.connectWifi();
        ble.requestWifiState();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cam.isJoined());
        assertTrue(ble.isWifiEnabled());
    }

    @Test
    public void aWrongPinIsRefusedAndTheRouterListStaysLocked() {
        BleCameraGatt cam = camera();
        BleDevice ble = connect(cam);
        ble.setUserPassword("000000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(events.contains("failed Unlock"));
        ble.requestApList(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Stays null because onApList never fired for a locked camera.
        assertNull(aps);
        assertTrue(events.contains("failed GetApList"));
    }
}
