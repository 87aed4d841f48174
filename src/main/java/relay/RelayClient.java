package relay;

import app.connection.ConnectionState;
import app.device.Device;
import app.device.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Client of the relay (XStunt) service that TunnelWorker falls back to when neither the local nor
 * the remote address of a device answers. This build has no relay service to reach: every connect
 * answers -1, so the worker reports TUNNEL_CONN_STATE_ERROR for the relay path.
 */
public class RelayClient {
    private final Map<String, Integer> mappedPorts = new HashMap<>();

    public String setupXStunt(String deviceId, String[] ports) {
        return deviceId + ",-1";
    }

    public int connectLegacy(String macAddress, String firmwareVersion, String model, Device relay) {
        return -1;
    }

    public int connectRelay(ConnectionState state, int flags, DeviceInfo device) {
        return -1;
    }

    public void mapPort(String deviceId, int localPort, int serviceType) {
        mappedPorts.put(deviceId + ":" + localPort, -1);
    }

    public int queryPort(String deviceId, int localPort) {
        Integer port = mappedPorts.get(deviceId + ":" + localPort);
        return port == null ? -1 : port;
    }

    public int getTunnelStatus(String deviceId) {
        return -1;
    }

    public void disconnect(String deviceId) {
        mappedPorts.keySet().removeIf(k -> k.startsWith(deviceId + ":"));
    }

    public void reset() {
        mappedPorts.clear();
    }
}
