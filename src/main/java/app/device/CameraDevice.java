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
}
