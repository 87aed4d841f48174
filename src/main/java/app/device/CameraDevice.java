/*
 * Extends the camera record with what a live connection needs: tunnel id and connection type,
 * remote-access state, capability slots, zoom, PTZ and resolution data, and the host and ports the
 * tunnel assigns. Several setters route into CameraInfo's fields rather than fields of their own,
 * so the tunnel's host, ports, service flags and connection type become visible through the
 * inherited getters. Small nested holders for stream, NVR, connection and status flags are created
 * with each object, so callers can set their booleans without a null check.
 */
package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class CameraDevice extends CameraInfo {
    public Device.CameraCapability secondaryCapability;
    public Device.CameraCapability baseCapability;
    public Device.CameraCapability extendedCapability;
    public StreamState streamState = new StreamState();
    public NvrInfo nvrInfo = new NvrInfo();
    public ConnectState connectState = new ConnectState();
    protected Integer tunnelId;
    protected boolean remoteAccess;
    protected boolean plusDevice;
    protected boolean updateRequired;
    protected TunnelWorker.TunnelConnType connectType;
    protected String agentVersion;
    protected boolean sharedAccount;
    protected Object statusListener;
    protected int remotePort;
    protected TunnelWorker.TunnelConnType connType;
    protected String signature;
    protected DeviceModel firmwareVersion;
    protected boolean sharedDevice;
    protected Device.CameraCapability plusCapability;
    protected Device.CameraCapability liteCapability;
    protected String macAddress;
    protected String deviceName;
    protected boolean available;
    protected boolean multiChannel;
    /**
     * Starts at 1.0, while zoomLevel starts at 0; the two are stored apart and neither is derived
     * from the other.
     */
    protected double zoom = 1.0;
    protected boolean fullAccess;
    protected PtzState ptzInfo;
    protected boolean extraControls;
    protected List profiles;
    protected String userName;
    protected List resolutionList;
    protected Device.Resolution currentResolution;
    protected boolean audioOutput;
    protected int localPort;
    protected int zoomLevel;
    protected boolean cloud;
    protected String cloudHost;
    protected int channelIndex;
    protected int cloudPort;
    /**
     * Created with the object and given no setter here, so getDeviceStatus returns a non-null
     * value unless a subclass reassigns it.
     */
    protected DeviceStatus deviceStatus = new DeviceStatus();
    protected boolean arrowKeys;
    /** Tunnels are keyed by the device id (live view opens by one and looks up by the other). */
    public Integer getTunnelId() { return getDeviceId(); }
    public boolean isRemoteAccess() { return remoteAccess; }
    public void setRemoteAccess(boolean p0) { remoteAccess = p0; }
    /** The LAN list marks a found camera supported (its firmware current): live view reads that as remote access. */
    @Override public void setSupported(boolean p0) { remoteAccess = p0; }
    public boolean isPlusDevice() { return plusDevice; }
    public boolean isUpdateRequired() { return updateRequired; }
    public TunnelWorker.TunnelConnType getConnectType() { return connectType; }
    public String getAgentVersion() { return agentVersion; }
    public boolean hasSecondaryCapability() { return false; }
    public boolean hasExtendedCapability() { return false; }
    public boolean isSharedAccount() { return sharedAccount; }
    public void setStatusListener(Object p0) { statusListener = p0; }
    public void setRemotePort(int p0) { remotePort = p0; }
    /**
     * connType, connectType (written by setConnectionType) and the inherited tunnelConnType
     * (written by setTunnelConnType) are three separate fields, each read only by its own getter.
     */
    public void setConnType(TunnelWorker.TunnelConnType p0) { connType = p0; }
    public String getSignature() { return signature; }
    public TunnelWorker.TunnelConnType getConnType() { return connType; }
    public DeviceModel getFirmwareVersion() { return firmwareVersion; }
    /**
     * Returns the deviceInfo inherited from CameraInfo, the same field that
     * CameraInfo.setDeviceInfo writes.
     */
    public DeviceInfo getDeviceInfo() { return deviceInfo; }
    /**
     * Overwrites the whole service-flag word: setCapabilities(2) turns on the HTTPS bit and clears
     * every other bit.
     */
    public void setCapabilities(int p0) { capabilities = p0; }
    public boolean isSharedDevice() { return sharedDevice; }
    public Device.CameraCapability getPlusCapability() { return plusCapability; }
    public Device.CameraCapability getLiteCapability() { return liteCapability; }
    public String getDeviceName() { return deviceName; }
    /**
     * Overrides the CameraInfo version that reads online: this one reads the subclass's own
     * available flag, which setActive does not touch, so isAvailable here can differ from
     * isOnline.
     */
    public boolean isAvailable() { return available; }
    public boolean isMultiChannel() { return multiChannel; }
    public double getZoom() { return zoom; }
    public boolean hasFullAccess() { return fullAccess; }
    public PtzState getPtzInfo() { return ptzInfo; }
    public boolean hasMacAddress() { return false; }
    public boolean hasExtraControls() { return extraControls; }
    public List getProfiles() { return profiles; }
    public String getUserName() { return userName; }
    public List getResolutionList() { return resolutionList; }
    public Device.Resolution getCurrentResolution() { return currentResolution; }
    public void setAudioOutput(boolean p0) { audioOutput = p0; }
    public void setLocalPort(int p0) { localPort = p0; }
    public void setTunnelConnType(TunnelWorker.TunnelConnType p0) { tunnelConnType = p0; }
    public int getZoomLevel() { return zoomLevel; }
    public boolean isCloud() { return cloud; }
    public String getCloudHost() { return cloudHost; }
    public int getChannelIndex() { return channelIndex; }
    public void setChannelIndex(int p0) { channelIndex = p0; }
    public int getCloudPort() { return cloudPort; }
    public DeviceStatus getDeviceStatus() { return deviceStatus; }
    // Where the tunnel put the camera: live view writes these when the tunnel is ready, under
    // its names for the host, the HTTP port (service 1) and the HTTPS port (service 2).
    protected long connectTime;
    protected int udpPort, key;
    public void setConnectTime(long p0) { connectTime = p0; }
    /**
     * Goes through setHost, so the tunnel host lands in the inherited host field that getHost
     * returns.
     */
    public void setTunnelHost(String p0) { setHost(p0); }
    /**
     * setTcpPort and setPrimaryPort both write the inherited port, and setSecondaryTcpPort and
     * setSecondaryPort both write httpsPort; a tunnel reporting HTTP 8080 and HTTPS 8443 leaves
     * getPort at 8080 and getHttpsPort at 8443.
     */
    public void setTcpPort(int p0) { setPort(p0); }
    public void setSecondaryTcpPort(int p0) { setHttpsPort(p0); }
    public void setUdpPort(int p0) { udpPort = p0; }
    public void setPrimaryPort(int p0) { setPort(p0); }
    public void setSecondaryPort(int p0) { setHttpsPort(p0); }
    public void setKey(int p0) { key = p0; }
    public void setConnectionType(TunnelWorker.TunnelConnType p0) { connectType = p0; }
    public static class StreamState { public boolean ready; }
    public static class NvrInfo { public boolean multiView; }
    public static class ConnectState { public boolean enabled; }
    public static class DeviceStatus { public boolean certRequired; }
    public boolean hasArrowKeys() { return arrowKeys; }
    /**
     * Stores the string as given in the inherited host field.
     */
    public void setHost(String p0) { host = p0; }
}
