/*
 * Extends Device with what the app needs to reach and configure a device: cloud access
 * credentials, local and remote addresses and ports, Wi-Fi settings filled by the setup pages, and
 * tunnel endpoint data with default port tables. Many setters are aliases that write one shared
 * field, so the last call among them decides what the getter returns. Two connection-state slots
 * hold one state for each of the indexes 0 and 1.
 */
package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class DeviceInfo extends Device {
    public app.model.TaskDetail account;
    public String address;
    /**
     * Inner class of Device, so it is built from an enclosing Device, which may be this one; null
     * until assigned.
     */
    public Device.CameraCapability capability;
    protected String accessId;
    protected String accessKey;
    protected String accessToken;
    protected String localIp;
    protected String remoteIp;
    protected String name;
    protected int serviceType;
    protected int serviceFlags;
    protected int localPort;
    protected int remotePort;
    protected String ssid;
    protected String securityType;
    protected String encryption;
    protected int signal;
    protected String mode;
    protected String encryptionType;
    protected String auth;
    protected String security;
    protected boolean extendedCapability;
    protected String networkMode;
    protected Integer channelId;
    protected String vendor;
    protected String response;
    protected String playUrl;
    protected String streamName;
    protected int state;
    protected String appId;
    protected String deviceKey;
    protected Device.DeviceType deviceType;
    protected String ip;
    protected String authKey;
    protected String signature;
    protected boolean online;
    protected String type;
    protected String uid;
    /**
     * Starts as an empty list, and getChannels hands out this same list, so a caller adding to it
     * changes this device's channels.
     */
    protected List channels = new ArrayList();
    protected String sessionId;
    protected Integer number;
    public String getAccessId() { return accessId; }
    public String getAccessKey() { return accessKey; }
    public String getAccessToken() { return accessToken; }
    public String getLocalIp() { return localIp; }
    public String getRemoteIp() { return remoteIp; }
    public String getName() { return name; }
    public void setServiceType(int p0) { serviceType = p0; }
    public int getServiceFlags() { return serviceFlags; }
    public void setLocalIp(String p0) { localIp = p0; }
    public void setLocalPort(int p0) { localPort = p0; }
    public void setRemoteIp(String p0) { remoteIp = p0; }
    public void setRemotePort(int p0) { remotePort = p0; }
    public String getSsid() { return ssid; }
    /**
     * Writes Device.password, the same field that setWifiPassword sets and that getKey and
     * getPassword read, so the Wi-Fi key and the device password are one value.
     */
    public void setPassword(String p0) { password = p0; }
    public String getSecurityType() { return securityType; }
    public String getEncryption() { return encryption; }
    public int getSignal() { return signal; }
    public void setSsid(String p0) { ssid = p0; }
    // The wizard's pages name the Wi-Fi settings differently; each name sets the field WirelessController
    // reads: the key is the password, the ALPHA security code the encryption type, the auth type the auth.
    public void setSecurityCode(String p0) { encryptionType = p0; }
    public void setEncryption(String p0) { encryption = p0; }
    public void setAuthentication(String p0) { auth = p0; }
    public void setAlphaSecurity(String p0) { encryptionType = p0; }
    /** An ALPHA code or another model's encryption name: the controller reads the one for the model. */
    public void setSecurityMode(String p0) { encryptionType = p0; encryption = p0; }
    /**
     * Stores into auth; this method, setAuthentication, setAuthType and setAuth all write that one
     * field, so the last call wins for getAuth.
     */
    public void setEncryptionMode(String p0) { auth = p0; }
    public void setWifiPassword(String p0) { password = p0; }
    public void setAuthType(String p0) { auth = p0; }
    public void setSignal(int p0) { signal = p0; }
    public void setMode(String p0) { mode = p0; }
    /**
     * setSecurityCode, setAlphaSecurity, setSecurityMode and this method all write encryptionType;
     * for example, setAlphaSecurity followed by setEncryptionType leaves the second value.
     */
    public void setEncryptionType(String p0) { encryptionType = p0; }
    public void setAuth(String p0) { auth = p0; }
    public String getMode() { return mode; }
    public String getEncryptionType() { return encryptionType; }
    public String getAuth() { return auth; }
    public String getKey() { return password; }
    public String getSecurity() { return security; }
    public boolean hasExtendedCapability() { return extendedCapability; }
    /** The service flags (bit 0x2: HTTPS). */
    public int getCapabilities() { return serviceFlags; }
    public void setNetworkMode(String p0) { networkMode = p0; }
    public void setChannelId(Integer p0) { channelId = p0; }
    public Integer getChannelId() { return channelId; }
    public void setName(String p0) { name = p0; }
    public void setModel(String p0) { model = p0; }
    public void setVendor(String p0) { vendor = p0; }
    public void setResponse(String p0) { response = p0; }
    public void setPlayUrl(String p0) { playUrl = p0; }
    public void setStreamName(String p0) { streamName = p0; }
    public void setState(int p0) { state = p0; }
    public void setAppId(String p0) { appId = p0; }
    public void setAccessId(String p0) { accessId = p0; }
    public void setAccessKey(String p0) { accessKey = p0; }
    public void setAccessToken(String p0) { accessToken = p0; }
    public void setServiceFlags(int p0) { serviceFlags = p0; }
    public void setDeviceKey(String p0) { deviceKey = p0; }
    /**
     * Parses the text into Device.id: "12" gives 12, and null or non-numeric text throws
     * NumberFormatException.
     */
    public void setId(String p0) { id = Integer.parseInt(p0); }
    public void setDeviceType(Device.DeviceType p0) { deviceType = p0; }
    public void setIp(String p0) { ip = p0; }
    public void setAuthKey(String p0) { authKey = p0; }
    public void setSignature(String p0) { signature = p0; }
    public boolean isOnline() { return online; }
    public String getType() { return type; }
    public String getUid() { return uid; }
    public void setUid(String p0) { uid = p0; }
    /**
     * Example: setTunnelId(42) makes getTunnelId and getMydlinkNo both return 42; passing null
     * clears tunnelId but leaves deviceId as it was.
     */
    public void setTunnelId(Integer p0) { tunnelId = p0; if (p0 != null) deviceId = p0; }
    public List getChannels() { return channels; }
    protected String userName;
    /**
     * Writes the firmware field declared below, which starts as an empty string rather than null.
     */
    public void setFirmware(String p0) { firmware = p0; }
    public void setUserName(String p0) { userName = p0; }
    public void setSessionId(String p0) { sessionId = p0; }
    public void setNumber(Integer p0) { number = p0; }
    /** Tunnel endpoint data; filled by TunnelApi.registerDevice from the tunnel service. */
    public String mac = "";
    public int tunnelFlags;
    public String serverHost;
    public String sessionKey;
    public String firmware = "";
    public String sessionToken = "";
    /**
     * Four-entry defaults; the getters return these arrays themselves, so writing an element
     * through a getter changes this device's ports.
     */
    public String[] portStrings = {"80", "443", "80", "443"};
    public int[] infoPorts = {80, 443, 80, 443};
    public int[] loginPorts = {80, 443, 80, 443};
    /**
     * Two entries, both 8080, read through getAltPorts.
     */
    public int[] altPorts = {8080, 8080};
    /**
     * The relay ports default to 5150 and 5160 and are read back through getPrimaryRelayPort and
     * getSecondaryRelayPort.
     */
    public int primaryRelayPort = 5150, secondaryRelayPort = 5160;
    /**
     * Two slots: the index must be 0 or 1, any other index throws ArrayIndexOutOfBoundsException,
     * and a slot never set reads as null.
     */
    private final app.connection.ConnectionState[] connectionStates = new app.connection.ConnectionState[2];
    public app.connection.ConnectionState getConnectionState(int index) { return connectionStates[index]; }
    public void setConnectionState(app.connection.ConnectionState state, int index) { connectionStates[index] = state; }
    public String getLocalAddress() { return localIp; }
    public String getRemoteAddress() { return remoteIp; }
    public String getMacAddress() { return mac; }
    public String getMac() { return mac; }
    /**
     * Returns deviceId, the field that setDeviceId and a non-null setTunnelId both write.
     */
    public int getMydlinkNo() { return deviceId; }
    public String[] getPortStrings() { return portStrings; }
    public int[] getInfoPorts() { return infoPorts; }
    public int[] getLoginPorts() { return loginPorts; }
    public int[] getAltPorts() { return altPorts; }
    public int getPrimaryRelayPort() { return primaryRelayPort; }
    public int getSecondaryRelayPort() { return secondaryRelayPort; }
    public int getTunnelFlags() { return tunnelFlags; }
    public String getServerHost() { return serverHost; }
    public String getSessionKey() { return sessionKey; }
    /**
     * Goes through String.valueOf, so Integer 7 or "7" both give 7; null becomes the text "null"
     * and throws NumberFormatException.
     */
    public void setDeviceId(Object id) { deviceId = Integer.parseInt(String.valueOf(id)); }
}
