/*
 * Holds the mutable state of one device connection: identifiers and session token, the owning
 * Device, model, firmware and address details, a connected flag, a retry counter and the last
 * error and message text. Values change only through the setters, incrementRetryCount and
 * resetRetryCount, and no method checks, copies or derives a value.
 */
package app.connection;

import app.device.Device;
import app.device.DeviceInfo;

public class ConnectionState {
    private String deviceId;
    private String sessionToken;
    /**
     * Public, so callers can read or write it directly as well as through setPort.
     */
    public int port;
    private String macAddress;
    private DeviceInfo listener;

    private String model;
    private Device owner;

    private String firmwareVersion;

    /**
     * A new instance starts disconnected with zero retries and no error or message until callers
     * set them.
     */
    private boolean connected = false;
    private int retryCount = 0;

    private String lastError = null;
    private String lastMessage = null;

    /**
     * Defaults to 2, and no method in this class changes it.
     */
    private int protocolVersion = 2;

    /**
     * Counts up by one with no upper bound. ++ is not atomic, so threads that share an instance
     * must coordinate among themselves.
     */
    public void incrementRetryCount() {
        ++this.retryCount;
    }

    public String getLastError() {
        return lastError;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public Device getOwner() {
        return owner;
    }

    public String getModel() {
        return model;
    }

    public boolean isConnected() {
        return connected;
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setListener(DeviceInfo listener) {
        this.listener = listener;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setOwner(Device device) {
        owner = device;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
