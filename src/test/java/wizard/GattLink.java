package wizard;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

import standin.BleCameraGatt;

/** Joins Robolectric's GATT client to the camera stand-in: reads and writes of service D001 go to it. */
final class GattLink {
    static final String[] CHARS = {"A001", "A100", "A101", "A102", "A103", "A104", "A200", "A300", "A301", "A304"};

    static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** Every GATT connection the app opens to device is answered by camera. */
    static void attach(final BluetoothDevice device, final BleCameraGatt camera) {
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt sg = shadowOf(gatt);
            BluetoothGattService service = new BluetoothGattService(uuid("D001"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String id : CHARS) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                c.setValue(new byte[0]);
                service.addCharacteristic(c);
            }
            sg.addDiscoverableService(service);
            final BluetoothGattCallback app = sg.getGattCallback();
            sg.setGattCallback(new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
                @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
                @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) { onCharacteristicRead(g, c, status); }
                @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    byte[] answer = camera.read(id(c));
                    if (answer != null) c.setValue(answer);
                    app.onCharacteristicRead(g, c, answer == null ? BleCameraGatt.NOT_PERMITTED : 0);
                }
                @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    app.onCharacteristicWrite(g, c, camera.write(id(c), c.getValue()));
                }
            });
            new Handler(Looper.getMainLooper()).post(() -> sg.notifyConnection(device.getAddress()));
        });
    }

    private static String id(BluetoothGattCharacteristic c) {
        return c.getUuid().toString().substring(4, 8).toUpperCase();
    }
}
