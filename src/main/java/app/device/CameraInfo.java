/*
 * Describes one camera as the rest of the app sees it: identity (device id, UID, MAC), network
 * address and ports, model and firmware details, stream geometry and profile, capability objects,
 * and a broad set of status and model-group flags. It is a mutable record: setters store values
 * that getters hand back, and in several places more than one accessor maps onto one field, so the
 * field a getter reads is not always the one its name suggests. A few methods derive values:
 * setDeviceId parses one string into two id fields, setActive sets two flags, setCurrentProfile
 * rebuilds the stream info, and getProxy builds a fresh Device from the id and local-mode flag.
 */
package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class CameraInfo {
    public boolean ptz;
    public Security security;
    public int featureFlags;
    public Device.CameraCapability localCapability;
    /**
     * Each initializer builds a throwaway Device only to host the inner CameraCapability, since an
     * inner-class instance needs an enclosing object; capability and featureCapability start
     * non-null, while the other capability fields start null.
     */
    public Device.CameraCapability capability = new Device().new CameraCapability();
    public Device.CameraCapability altCapability;
    public Device.CameraCapability featureCapability = new Device().new CameraCapability();
    public Device.CameraCapability alternateCapability;
    public Device.CameraCapability primaryCapability;
    /**
     * Only setDeviceId writes deviceId and id here, and it sets both at once, so getDeviceId,
     * getId and getCameraId agree.
     */
    protected int deviceId;
    protected int id;
    protected String deviceKey;
    protected Device.DeviceType deviceType;
    protected StreamInfo streamInfo;
    protected int videoHeight;
    protected int videoWidth;
    protected app.tunnel2.TunnelWorker.TunnelConnType protocol;
    protected String authKey;
    protected String uid;
    protected String host;
    protected int port;
    protected String user;
    protected String password;
    protected int channel;
    protected Device.CameraCapability streamProfile;
    protected int httpPort;
    protected int rtspPort;
    protected String modelName;
    protected String firmware;
    protected Object sslFlag;
    protected boolean specialCaps;
    protected Device.CameraCapability capabilityOverride;
    protected boolean stopped;
    protected boolean m940;
    protected DeviceModel model;
    protected int width;
    protected int height;
    protected int streamType;
    protected boolean loadingProfiles;
    protected List supportedResolutions;
    protected boolean resolutionSupported;
    protected Device.Resolution resolution;
    protected String mac;
    protected boolean audioAvailable;
    protected List profileList;
    protected boolean playback;
    protected boolean legacyStream;
    protected boolean tunnelEnabled;
    protected int audioPort;
    protected int httpsPort;
    protected String ip;
    protected DeviceInfo deviceInfo;
    /**
     * A Boolean rather than a boolean: it starts null until setRegistered is called, and
     * setRegistered can store null as well.
     */
    protected Boolean registered;
    protected boolean signedIn;
    protected boolean localOnly;
    protected boolean supported;
    protected boolean blocked;
    protected String name;
    protected DeviceModel timezoneType;
    protected boolean localDevice;
    protected TunnelWorker.TunnelConnType connectionType;
    protected boolean twoWayAudio;
    protected DeviceModel deviceModel;
    protected String sessionId;
    protected String locale;
    protected String carrier;
    protected boolean initialized;
    protected String countryId;
    protected boolean dcs1100Group;
    protected boolean dcs942Group;
    protected boolean dcs940L;
    protected boolean dcs931Group;
    protected boolean notLegacy;
    protected boolean dcs5222Group;
    protected String version;
    protected boolean nvrDevice;
    protected boolean updating;
    protected boolean busy;
    protected boolean online;
    protected int firmwareStatus;
    protected boolean nvr;
    protected String nvrHost;
    protected String cameraHost;
    protected boolean localMode;
    protected TunnelWorker.TunnelConnType tunnelConnType;
    /**
     * A float starting at 0, kept apart from the double zoom that CameraDevice holds.
     */
    protected float zoomScale;
    protected boolean usesAlternateCapability;
    protected boolean connected;
    protected Device.CameraCapability videoProfile;
    protected String modelId;
    protected Device.ConnectionState connectionState;
    protected int fps;
    protected int bitrate;
    protected String resolutionText;
    /** The tunnel's service flags (bit 0x2: HTTPS). */
    protected int capabilities;
    protected Device.CameraCapability cloudFeatures;
    protected Device.CameraCapability localFeatures;
    protected Device.CameraCapability nvrCapability;
    protected Device.CameraCapability cameraCapability;
    protected Device.CameraCapability nvrFeatures;
    protected Device.CameraCapability features;
    protected int account;
    protected String location;
    protected Integer mydlinkNo;
    protected long startedAt;
    protected String region;
    protected String caption;
    protected String author;
    protected String summary;
    protected Integer description;
    protected String category;
    protected Integer color;
    protected String label;
    protected String icon;
    protected String note;
    protected boolean active;
    protected boolean visible;
    protected boolean starred;
    protected String footer;
    public int getDeviceId() { return deviceId; }
    public int getId() { return id; }
    /**
     * Returns uid, the value setUid stores; the deviceKey field is not read here.
     */
    public String getDeviceKey() { return uid; }
    /** The camera's mydlink id, the key of its tunnel. */
    public Integer getCameraId() { return deviceId; }
    public Device.DeviceType getDeviceType() { return deviceType; }
    /** The camera's MAC (12 hex digits) identifies it; serial number and MAC address name it too. */
    public String getSerialNumber() { return mac; }
    public StreamInfo getStreamInfo() { return streamInfo; }
    public int getVideoHeight() { return videoHeight; }
    public int getVideoWidth() { return videoWidth; }
    /** The stream's parser type (the player's position argument), as the connection set it. */
    public int getPosition() { return streamType; }
    public app.tunnel2.TunnelWorker.TunnelConnType getProtocol() { return protocol; }
    public String getAuthKey() { return authKey; }
    public String getUid() { return uid; }
    public void setUid(String p0) { uid = p0; }
    public String getHost() { return host; }
    /**
     * port holds the HTTP port the tunnel reports through CameraDevice's setTcpPort or
     * setPrimaryPort, while httpsPort holds the secure one.
     */
    public int getPort() { return port; }
    public String getUser() { return user; }
    public String getPassword() { return password; }
    public int getChannel() { return channel; }
    public Device.CameraCapability getStreamProfile() { return streamProfile; }
    public int getHttpPort() { return httpPort; }
    public int getRtspPort() { return rtspPort; }
    public String getModelName() { return modelName; }
    public String getFirmware() { return firmware; }
    public Object getSslFlag() { return sslFlag; }
    public boolean hasSpecialCaps() { return specialCaps; }
    public Device.CameraCapability getCapabilityOverride() { return capabilityOverride; }
    public Device.CameraCapability getCapability() { return capability; }
    public boolean isStopped() { return stopped; }
    public boolean isM940() { return m940; }
    public DeviceModel getModel() { return model; }
    /**
     * Writes videoWidth, so getVideoWidth reflects it and the separate width field is untouched;
     * setHeight likewise writes videoHeight.
     */
    public void setWidth(int p0) { videoWidth = p0; }
    public void setHeight(int p0) { videoHeight = p0; }
    public void setStreamType(int p0) { streamType = p0; }
    public void setLoadingProfiles(boolean p0) { loadingProfiles = p0; }
    public List getSupportedResolutions() { return supportedResolutions; }
    public void setResolutionSupported(boolean p0) { resolutionSupported = p0; }
    public Device.Resolution getResolution() { return resolution; }
    // Live view's names for the camera's extended features and versions.
    protected boolean extended;
    protected String hwVersion, agentVersionName;
    /**
     * Starts true, unlike the other flags, and no setter here changes it, so isEnabled reports the
     * camera as enabled.
     */
    protected boolean enabled = true;
    public boolean isExtended() { return extended; }
    /**
     * getType and getDeviceType both read deviceType, which setDeviceType writes.
     */
    public Device.DeviceType getType() { return deviceType; }
    /**
     * Reads the firmware field, the same value getFirmware returns.
     */
    public String getFwVersion() { return firmware; }
    public String getHwVersion() { return hwVersion; }
    /**
     * Reads agentVersionName; CameraDevice overrides this to return its own agentVersion field.
     */
    public String getAgentVersion() { return agentVersionName; }
    public String getLabel() { return label; }
    public boolean isEnabled() { return enabled; }
    /**
     * Reads online, which setActive sets together with active.
     */
    public boolean isAvailable() { return online; }
    public DeviceInfo getDeviceInfo() { return deviceInfo; }
    /** The camera as the HTTP layer's proxy: its id and whether the tunnel is local. */
    public Device getProxy() {
        // Each call builds a new Device holding only the id and local-mode flag as they are at
        // that moment; later changes to this camera do not reach it, and changes made to the proxy
        // do not come back.
        Device proxy = new Device();
        proxy.deviceId = deviceId;
        proxy.natInfo = new Device.NatInfo();
        // Mirrors localMode, which no setter here writes, so natLocal is false unless a subclass
        // or package code has set localMode.
        proxy.natInfo.natLocal = localMode;
        return proxy;
    }
    public String getMac() { return mac; }
    protected long latency;
    public long getLatency() { return latency; }
    public void setAudioAvailable(boolean p0) { audioAvailable = p0; }
    public List getProfileList() { return profileList; }
    public void setProfileList(List p0) { profileList = p0; }
    public boolean isPlayback() { return playback; }
    public boolean isLegacyStream() { return legacyStream; }
    public boolean isTunnelEnabled() { return tunnelEnabled; }
    public int getAudioPort() { return audioPort; }
    public int getHttpsPort() { return httpsPort; }
    public String getIp() { return ip; }
    public void setDeviceInfo(DeviceInfo p0) { deviceInfo = p0; }
    public void setHttpPort(int p0) { httpPort = p0; }
    public void setPort(int p0) { port = p0; }
    public void setHttpsPort(int p0) { httpsPort = p0; }
    public void setRegistered(Boolean p0) { registered = p0; }
    public void setSignedIn(boolean p0) { signedIn = p0; }
    public void setLocalOnly(boolean p0) { localOnly = p0; }
    public void setSupported(boolean p0) { supported = p0; }
    public void setBlocked(boolean p0) { blocked = p0; }
    public String getName() { return name; }
    public DeviceModel getTimezoneType() { return timezoneType; }
    public boolean isLocalDevice() { return localDevice; }
    /**
     * connectionType and tunnelConnType are separate fields: getConnectionType reads the first,
     * which has no setter here, and getTunnelConnType reads the second, which
     * CameraDevice.setTunnelConnType writes.
     */
    public TunnelWorker.TunnelConnType getConnectionType() { return connectionType; }
    public void setTwoWayAudio(boolean p0) { twoWayAudio = p0; }
    public void setName(String p0) { name = p0; }
    public DeviceModel getDeviceModel() { return deviceModel; }
    public boolean isAltCapability() { return false; }
    public void setSessionId(String p0) { sessionId = p0; }
    public void setLocale(String p0) { locale = p0; }
    public void setCarrier(String p0) { carrier = p0; }
    public void setInitialized(boolean p0) { initialized = p0; }
    /**
     * getMac, getMacAddress and getSerialNumber all return the one mac field that setMac writes.
     */
    public String getMacAddress() { return mac; }
    public String getCountryId() { return countryId; }
    public void setDcs1100Group(boolean p0) { dcs1100Group = p0; }
    public void setDcs942Group(boolean p0) { dcs942Group = p0; }
    public boolean isDcs1100Group() { return dcs1100Group; }
    public boolean isDcs942Group() { return dcs942Group; }
    public void setDcs940L(boolean p0) { dcs940L = p0; }
    public void setDcs931Group(boolean p0) { dcs931Group = p0; }
    public void setNotLegacy(boolean p0) { notLegacy = p0; }
    public void setDcs5222Group(boolean p0) { dcs5222Group = p0; }
    public String getVersion() { return version; }
    public boolean isNvrDevice() { return nvrDevice; }
    public boolean isUpdating() { return updating; }
    public boolean isBusy() { return busy; }
    public boolean isOnline() { return online; }
    public int getFirmwareStatus() { return firmwareStatus; }
    public boolean isNvr() { return nvr; }
    public String getNvrHost() { return nvrHost; }
    public String getCameraHost() { return cameraHost; }
    public boolean isLocalMode() { return localMode; }
    public TunnelWorker.TunnelConnType getTunnelConnType() { return tunnelConnType; }
    public void setZoomScale(float p0) { zoomScale = p0; }
    public float getZoomScale() { return zoomScale; }
    public boolean usesAlternateCapability() { return usesAlternateCapability; }
    public boolean isConnected() { return connected; }
    public Device.CameraCapability getVideoProfile() { return videoProfile; }
    public String getModelId() { return modelId; }
    public Device.ConnectionState getConnectionState() { return connectionState; }
    public int getFps() { return fps; }
    public int getBitrate() { return bitrate; }
    public void setResolutionText(String p0) { resolutionText = p0; }
    /**
     * Stores the list object that is passed in, so changes the caller later makes to that list
     * show through getSupportedResolutions.
     */
    public void setSupportedResolutions(ArrayList<Resolution> p0) { supportedResolutions = p0; }
    /**
     * setResolution, setResolutionSupported and setResolutionText each store their own field; none
     * is derived from another.
     */
    public void setResolution(Resolution p0) { resolution = p0; }
    /**
     * The overloads store different fields: a DeviceModel goes to model, read by getModel, and a
     * String goes to modelName, read by getModelName.
     */
    public void setModel(DeviceModel p0) { model = p0; }
    public void setModel(String p0) { modelName = p0; }
    /**
     * Tested against bit 0x2 for HTTPS: a value of 3 has the bit set, while a value of 1 does not.
     */
    public int getCapabilities() { return capabilities; }
    public void setConnectionState(ConnectionState p0) { connectionState = p0; }
    public Device.CameraCapability getCloudFeatures() { return cloudFeatures; }
    public Device.CameraCapability getLocalFeatures() { return localFeatures; }
    public void setDeviceType(DeviceType p0) { deviceType = p0; }
    public Device.CameraCapability getNvrCapability() { return nvrCapability; }
    public Device.CameraCapability getCameraCapability() { return cameraCapability; }
    public Device.CameraCapability getNvrFeatures() { return nvrFeatures; }
    public Device.CameraCapability getFeatures() { return features; }
    public int getAccount() { return account; }
    public void setMac(String p0) { mac = p0; }
    public void setLocation(String p0) { location = p0; }
    public void setMydlinkNo(Integer p0) { mydlinkNo = p0; }
    public void setPassword(String p0) { password = p0; }
    public void setStartedAt(long p0) { startedAt = p0; }
    public void setIp(String p0) { ip = p0; }
    /**
     * Integer.parseInt throws NumberFormatException for null, empty or non-numeric input before
     * either field changes; "1234" sets both deviceId and id to 1234.
     */
    public void setDeviceId(String p0) { id = deviceId = Integer.parseInt(p0); }
    public void setRegion(String p0) { region = p0; }
    public void setCaption(String p0) { caption = p0; }
    public void setAuthor(String p0) { author = p0; }
    public void setSummary(String p0) { summary = p0; }
    public void setDescription(Integer p0) { description = p0; }
    public void setCategory(String p0) { category = p0; }
    public void setColor(Integer p0) { color = p0; }
    public void setLabel(String p0) { label = p0; }
    public void setIcon(String p0) { icon = p0; }
    public void setNote(String p0) { note = p0; }
    /**
     * Sets active and online in one assignment chain, so setActive(false) also makes isOnline and
     * isAvailable report false.
     */
    public void setActive(boolean p0) { active = online = p0; }
    public void setVisible(boolean p0) { visible = p0; }
    public void setStarred(boolean p0) { starred = p0; }
    public void setFooter(String p0) { footer = p0; }
    {
        security = new Security();
    }
/**
 * Holds only the HTTPS flag; because it is a static nested class, it needs no enclosing
 * CameraInfo.
 */
public static class Security {
    public boolean https;
}
    /**
     * Kept alongside streamInfo; only setCurrentProfile writes it.
     */
    protected com.drarano.mydlinkbase.entity.ProfileInfo currentProfile;
    /** The stream profile chosen for playing; its codec is the stream's. */
    public void setCurrentProfile(com.drarano.mydlinkbase.entity.ProfileInfo p0) {
        currentProfile = p0;
        // A new StreamInfo replaces the old one on every call, so any other values the previous
        // one held are dropped; a null profile leaves the codec null rather than throwing.
        streamInfo = new StreamInfo();
        streamInfo.codec = p0 == null ? null : p0.getCodec();
    }
}
