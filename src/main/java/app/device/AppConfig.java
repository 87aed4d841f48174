package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class AppConfig {
    protected DeviceModel deviceModel;
    protected boolean upStreamSupported;
    protected Device.DeviceType deviceType;
    protected int channels;
    protected int sampleRate;
    protected boolean ulawAudio;
    protected String username;
    protected String password;
    protected Device.CameraCapability cameraCapability;
    protected boolean prefersSecondaryTalk;
    protected String uid;
    protected CameraCapability capability;
    protected String host;
    protected int port;
    protected String user;
    protected app.tunnel2.TunnelWorker.TunnelConnType protocol;
    protected int channel;
    protected Object streamProfile;
    protected String authKey;
    protected int httpPort;
    protected int rtspPort;
    protected String modelName;
    protected String firmware;
    protected Object sslFlag;
    protected int mediaPort;
    protected String mediaFirmware;
    protected ConnectionState state;
    protected short bitsPerSample;
    public DeviceModel getDeviceModel() { return deviceModel; }
    public boolean isUpStreamSupported() { return upStreamSupported; }
    public Device.DeviceType getDeviceType() { return deviceType; }
    public int getChannels() { return channels; }
    public int getSampleRate() { return sampleRate; }
    public boolean isUlawAudio() { return ulawAudio; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public Device.CameraCapability getCameraCapability() { return cameraCapability; }
    public boolean prefersSecondaryTalk() { return prefersSecondaryTalk; }
    public void setUid(String p0) { uid = p0; }
    public void setCapability(CameraCapability p0) { capability = p0; }
    public void setHost(String p0) { host = p0; }
    public void setPort(int p0) { port = p0; }
    public void setUser(String p0) { user = p0; }
    public void setPassword(String p0) { password = p0; }
    public void setProtocol(app.tunnel2.TunnelWorker.TunnelConnType p0) { protocol = p0; }
    public void setChannel(int p0) { channel = p0; }
    public void setStreamProfile(Object p0) { streamProfile = p0; }
    public void setAuthKey(String p0) { authKey = p0; }
    public void setHttpPort(int p0) { httpPort = p0; }
    public void setRtspPort(int p0) { rtspPort = p0; }
    public void setModelName(String p0) { modelName = p0; }
    public void setFirmware(String p0) { firmware = p0; }
    public void setSslFlag(Object p0) { sslFlag = p0; }
    public void setMediaPort(int p0) { mediaPort = p0; }
    public void setMediaFirmware(String p0) { mediaFirmware = p0; }
    public void setState(ConnectionState p0) { state = p0; }
    public void setDeviceType(DeviceType p0) { deviceType = p0; }
    public void setSampleRate(int p0) { sampleRate = p0; }
    public void setChannels(short p0) { channels = p0; }
    public void setBitsPerSample(short p0) { bitsPerSample = p0; }
    public void setUsername(String p0) { username = p0; }
}
