package dcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The devices found on this network, by MAC. */
public class DeviceRegistry {
    private static DeviceRegistry instance;
    private final Map<String, DcpDevice> devices = new LinkedHashMap<>();

    public static synchronized DeviceRegistry getInstance() {
        if (instance == null) {
            instance = new DeviceRegistry();
        }
        return instance;
    }

    public synchronized List getDevices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized void addDevice(String mac, DcpDevice device) {
        devices.put(mac.toUpperCase(), device);
    }

    public synchronized void addDeviceFromMessage(String mac, DcpMessage message) {
        addDevice(mac, DcpUtils.toDeviceInfo(message));
    }

    public synchronized void clear() {
        devices.clear();
    }
}
