/*
 * Scans for Bluetooth LE devices that advertise one fixed service UUID and reports them to a
 * ScanListener on the main thread. init must succeed before start. init gets the adapter and LE
 * scanner. start clears the device list and begins a filtered low-power scan, whose results flow
 * through ScanCallbackHandler into addDevice. addDevice keeps a list of devices that are unique by
 * address, or, when filterUuid is set, only the latest match in pendingDevice. onLeScan parses raw
 * advertising records from legacy scan callbacks, and stop clears the state and ends the scan.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import app.log.TunnelSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BleManager implements BluetoothAdapter.LeScanCallback {
    /**
     * Created eagerly at class load, so getInstance always returns this one shared object.
     */
    private static BleManager instance = new BleManager();
    private static String tag = "BLEManager";

    /**
     * Holds BleDevice entries that are unique by address. The listener receives this same list
     * object, not a copy, so it changes under the listener as scans continue.
     */
    private ArrayList devices = new ArrayList();
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * delivers the scan results.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private boolean scanning;
    /**
     * When non-null, addDevice switches from collecting a list to tracking a single latest match.
     * start and stop both reset it to null.
     */
    private UUID filterUuid;
    private ScanCallbackHandler scanCallback;
    /**
     * The most recent device matched in filtered mode; each new match replaces it.
     */
    private BleDevice pendingDevice;
    private ScanListener listener;

    public static synchronized BleManager getInstance() {
        return instance;
    }

    private void addDevice(final BluetoothDevice device) {
        // Unfiltered mode does a linear search by address and ignores any device already listed,
        // so each address is reported once between calls to start.
        if (filterUuid == null) {
            ArrayList knownDevices = this.devices;
            int knownCount = knownDevices.size();
            for (int index = 0; index < knownCount; index++) {
                if (((BleDevice) knownDevices.get(index)).getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            final BleDevice newDevice = new BleDevice(device);
            this.devices.add(newDevice);
            Log.i(tag, "Scanned new device - " + newDevice);
            if (this.listener != null) {
                // Both callbacks are posted together: first the whole list, then the entry just
                // added.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDevicesChanged(devices);
                        listener.onDeviceChanged(newDevice);
                    }
                });
                return;
            }
            return;
        }
        pendingDevice = new BleDevice(device);
        if (listener != null) {
            // The runnable reads the field when it runs, so if another match replaces
            // pendingDevice first, both posts report the newer device.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceChanged(pendingDevice);
                }
            });
        }
    }

    /**
     * Must run after adapter is set. The single callback instance created here is shared by
     * startScan and stop, so stopScan can match the scan that was started.
     */
    private void initScanner() {
        this.scanner = adapter.getBluetoothLeScanner();
        this.scanCallback = new ScanCallbackHandler();
    }

    // Collects the 16-bit and 128-bit service UUIDs from the advertising record
    private List parseServiceUuids(byte[] scanRecord) {
        List uuids = new ArrayList();
        int offset = 0;
        // Walks the advertising structures: a length byte that counts the type byte plus the data,
        // then the type, then the data. The loop stops two bytes before the end, so a trailing
        // header with no data is not read.
        while (offset < scanRecord.length - 2) {
            int fieldLength = scanRecord[offset] & 0xff;
            // A zero length marks the padding after the last structure.
            if (fieldLength == 0) {
                break;
            }
            int fieldType = scanRecord[offset + 1];
            offset += 2;
            // Types 2 and 3 list 16-bit UUIDs. Each is read low byte first and widened with the
            // Bluetooth base UUID; for example, bytes 0x34, 0x12 give 0x1234 and
            // "00001234-0000-1000-8000-00805f9b34fb".
            if (fieldType == 2 || fieldType == 3) {
                // fieldLength still counts the type byte, so a length of 5 yields two UUIDs: it
                // reads at 5, reads at 3, then stops at 1.
                while (fieldLength > 1 && offset + 1 < scanRecord.length) {
                    int uuid16 = scanRecord[offset] + (scanRecord[offset + 1] << 8);
                    offset += 2;
                    fieldLength -= 2;
                    uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.valueOf(uuid16))));
                }
            } else if (fieldType == 6 || fieldType == 7) {
                // Types 6 and 7 list 128-bit UUIDs, sent little-endian, so the first eight bytes
                // form the least significant half. A length of 17 yields one UUID.
                while (fieldLength >= 16) {
                    try {
                        ByteBuffer buffer = ByteBuffer.wrap(scanRecord, offset, 16).order(ByteOrder.LITTLE_ENDIAN);
                        long leastSignificant = buffer.getLong();
                        long mostSignificant = buffer.getLong();
                        uuids.add(new UUID(mostSignificant, leastSignificant));
                    } catch (IndexOutOfBoundsException e) {
                        TunnelSettings.logStageB(tag, "BLEDEvice", e.toString());
                    }
                    offset += 16;
                    fieldLength -= 16;
                }
            } else {
                // Any other type skips its data, which is fieldLength - 1 bytes because the type
                // byte has already been consumed.
                offset += fieldLength - 1;
            }
        }
        return uuids;
    }

    /**
     * Reverses the order of two-character groups: "a1b2c3" becomes "c3b2a1" (the index 4 pair,
     * then 2, then 0). Returns null for an empty string, a single character or any odd length.
     */
    private String reverseByteOrder(String data) {
        int length = data.length();
        if (length < 2 || length % 2 == 1) {
            return null;
        }
        char[] inDigits = data.toCharArray();
        char[] outDigits = new char[inDigits.length];
        int outIndex = 0;
        for (int inIndex = inDigits.length - 2; inIndex >= 0; inIndex -= 2) {
            int outIndex2 = outIndex + 1;
            outDigits[outIndex] = inDigits[inIndex];
            outIndex = outIndex2 + 1;
            outDigits[outIndex2] = inDigits[inIndex + 1];
        }
        return new String(outDigits);
    }

    private void startScan() {
        ArrayList filters = new ArrayList();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(getServiceUuid())).build());
        // Scan mode 0 is ScanSettings.SCAN_MODE_LOW_POWER. If init found no scanner, nothing
        // starts and no error is reported.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(0).build();
        if (this.scanner != null) {
            this.scanner.startScan(filters, settings, this.scanCallback);
        }
    }

    /**
     * Rebuilt on every call. The advertised UUID is the byte-reversed form of the literal, not the
     * literal itself.
     */
    private UUID getServiceUuid() {
        return UUID.fromString(formatUuid("2f897f10-a749-24a0-2641-44cd0a4f23eb"));
    }

    /**
     * Expects 32 hex digits. Odd input makes reverseByteOrder return null, which this builder does
     * not accept. The insert offsets 8, 13, 18 and 23 allow for the dashes already inserted, which
     * gives 8-4-4-4-12 groups.
     */
    private String formatUuid(String uuid) {
        StringBuilder dash_uuid = new StringBuilder(reverseByteOrder(uuid.replace("-", "")));
        dash_uuid.insert(8, '-');
        dash_uuid.insert(13, '-');
        dash_uuid.insert(18, '-');
        dash_uuid.insert(23, '-');
        return dash_uuid.toString();
    }

    /**
     * Returns true only when both the adapter and the LE scanner were obtained; on false, start
     * cannot scan.
     */
    public boolean init(Context context) {
        this.adapter = ((BluetoothManager) context.getSystemService("bluetooth")).getAdapter();
        if (this.adapter != null) {
            initScanner();
            return this.scanner != null;
        } else {
            Log.e("BLEManager", "Create Bluetooth Failed!");
            return false;
        }
    }

    /**
     * Clears the list and the filter on each start, so devices found in an earlier run are
     * reported again.
     */
    public void start() {
        this.scanning = true;
        this.devices.clear();
        this.filterUuid = null;
        startScan();
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void stop() {
        this.scanning = false;
        this.devices.clear();
        this.filterUuid = null;
        if (this.scanner != null) {
            this.scanner.stopScan(this.scanCallback);
        }
    }

    /**
     * Accepts a device whose advertised UUIDs contain filterUuid or the fixed service UUID. Both
     * branches call addDevice the same way, and addDevice decides the mode.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        List uuids = parseServiceUuids(scanRecord);
        if (this.filterUuid != null && uuids.contains(this.filterUuid)) {
            addDevice(device);
        } else if (uuids.contains(getServiceUuid())) {
            addDevice(device);
        }
    }

    /**
     * Both callbacks arrive on the main thread through the handler.
     */
    public interface ScanListener {
        void onDeviceChanged(BleDevice device);

        void onDevicesChanged(ArrayList devices);
    }

    class ScanCallbackHandler extends ScanCallback {
        ScanCallbackHandler() {
        }

        @Override
        public void onBatchScanResults(List batchScanResults) {
            Iterator it = batchScanResults.iterator();
            while (it.hasNext()) {
                addDevice(((ScanResult) it.next()).getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d("BLEManager", "Error Code: " + errorCode);
            switch (errorCode) {
                case 1:
                    Log.d("BLEManager", "Fails to start scan as BLE scan with the same settings is already started by the app.");
                    return;
                case 2:
                    Log.d("BLEManager", "Fails to start scan as app cannot be registered.");
                    return;
                case 3:
                    Log.d("BLEManager", "Fails to start scan due an internal error.");
                    return;
                case 4:
                    Log.d("BLEManager", "Fails to start power optimized scan as this feature is not supported.");
                    return;
                default:
                    return;
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result.getDevice());
        }
    }
}
