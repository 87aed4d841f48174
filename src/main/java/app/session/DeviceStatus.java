package app.session;

/** State of a camera found on the LAN, as the local device list shows it. */
public enum DeviceStatus {
    UNKNOWN_STATUS, DEVICE_NEW, DEVICE_JOIN, DEVICE_SIGNINED, DEVICE_UNSIGNIN, DEVICE_UPGRADING, DEVICE_WIFICHANGE
}
