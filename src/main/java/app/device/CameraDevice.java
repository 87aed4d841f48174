package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class CameraDevice {
    public Device.CameraCapability primaryCapability;
    public Device.CameraCapability secondaryCapability;
    public Device.CameraCapability baseCapability;
    public Device.CameraCapability extendedCapability;
    public Device.CameraCapability streamProfile;
    public int streamState;
    public Object nvrInfo;
    public int connectState;
    protected String uid;
    protected Integer tunnelId;
    protected DeviceModel model;
    protected Device.DeviceType deviceType;
    protected Device.Resolution resolution;
    protected boolean remoteAccess;
    protected String name;
    protected boolean plusDevice;
    protected boolean updateRequired;
    protected String connectType;
    protected String agentVersion;
    protected int deviceId;
    protected String mac;
    protected boolean connected;
    protected boolean sharedAccount;
    protected int id;
    protected Object statusListener;
    protected boolean online;
    protected int remotePort;
    protected TunnelWorker.TunnelConnType connType;
    protected String deviceKey;
    protected String ip;
    protected String authKey;
    protected String signature;
    protected Device.CameraCapability capabilities;
    protected int port;
    protected int httpsPort;
    protected String password;
    protected DeviceModel firmwareVersion;
    protected int channel;
    protected DeviceInfo deviceInfo;
    protected boolean sharedDevice;
    protected Device.CameraCapability plusCapability;
    protected Device.CameraCapability liteCapability;
    protected String macAddress;
    protected String deviceName;
    protected boolean available;
    protected boolean multiChannel;
    protected String modelName;
    protected Object zoom;
    protected boolean fullAccess;
    protected Object ptzInfo;
    protected List supportedResolutions;
    protected boolean extraControls;
    protected Object profiles;
    protected String firmware;
    protected String userName;
    protected Object resolutionList;
    protected Object currentResolution;
    protected Device.CameraCapability capability;
    protected boolean audioOutput;
    protected int localPort;
    protected TunnelWorker.TunnelConnType tunnelConnType;
    protected int zoomLevel;
    protected boolean cloud;
    protected String cloudHost;
    protected int channelIndex;
    protected int cloudPort;
    protected String host;
    protected int deviceStatus;
    protected boolean arrowKeys;
    public String getUid() { return uid; }
    public Integer getTunnelId() { return tunnelId; }
    public DeviceModel getModel() { return model; }
    public Device.DeviceType getDeviceType() { return deviceType; }
    public Device.Resolution getResolution() { return resolution; }
    public boolean isRemoteAccess() { return remoteAccess; }
    public String getName() { return name; }
    public boolean isPlusDevice() { return plusDevice; }
    public boolean isUpdateRequired() { return updateRequired; }
    public String getConnectType() { return connectType; }
    public String getAgentVersion() { return agentVersion; }
    public boolean hasSecondaryCapability() { return false; }
    public int getDeviceId() { return deviceId; }
    public String getMac() { return mac; }
    public boolean hasExtendedCapability() { return false; }
    public boolean isConnected() { return connected; }
    public boolean isSharedAccount() { return sharedAccount; }
    public int getId() { return id; }
    public void setStatusListener(Object p0) { statusListener = p0; }
    public boolean isOnline() { return online; }
    public void setRemotePort(int p0) { remotePort = p0; }
    public void setConnType(TunnelWorker.TunnelConnType p0) { connType = p0; }
    public String getDeviceKey() { return deviceKey; }
    public String getIp() { return ip; }
    public String getAuthKey() { return authKey; }
    public String getSignature() { return signature; }
    public TunnelWorker.TunnelConnType getConnType() { return connType; }
    public Device.CameraCapability getCapabilities() { return capabilities; }
    public int getPort() { return port; }
    public int getHttpsPort() { return httpsPort; }
    public String getPassword() { return password; }
    public DeviceModel getFirmwareVersion() { return firmwareVersion; }
    public int getChannel() { return channel; }
    public DeviceInfo getDeviceInfo() { return deviceInfo; }
    public void setCapabilities(Device.CameraCapability p0) { capabilities = p0; }
    public boolean isSharedDevice() { return sharedDevice; }
    public Device.CameraCapability getPlusCapability() { return plusCapability; }
    public Device.CameraCapability getLiteCapability() { return liteCapability; }
    public String getMacAddress() { return macAddress; }
    public String getDeviceName() { return deviceName; }
    public boolean isAvailable() { return available; }
    public boolean isMultiChannel() { return multiChannel; }
    public String getModelName() { return modelName; }
    public Object getZoom() { return zoom; }
    public boolean hasFullAccess() { return fullAccess; }
    public void setResolution(Resolution p0) { resolution = p0; }
    public Object getPtzInfo() { return ptzInfo; }
    public boolean hasMacAddress() { return false; }
    public List getSupportedResolutions() { return supportedResolutions; }
    public boolean hasExtraControls() { return extraControls; }
    public Object getProfiles() { return profiles; }
    public String getFirmware() { return firmware; }
    public String getUserName() { return userName; }
    public Object getResolutionList() { return resolutionList; }
    public Object getCurrentResolution() { return currentResolution; }
    public Device.CameraCapability getCapability() { return capability; }
    public void setAudioOutput(boolean p0) { audioOutput = p0; }
    public void setLocalPort(int p0) { localPort = p0; }
    public void setTunnelConnType(TunnelWorker.TunnelConnType p0) { tunnelConnType = p0; }
    public int getZoomLevel() { return zoomLevel; }
    public boolean isCloud() { return cloud; }
    public String getCloudHost() { return cloudHost; }
    public int getChannelIndex() { return channelIndex; }
    public int getCloudPort() { return cloudPort; }
    public String getHost() { return host; }
    public int getDeviceStatus() { return deviceStatus; }
    public boolean hasArrowKeys() { return arrowKeys; }
    public void setHost(String p0) { host = p0; }
}
