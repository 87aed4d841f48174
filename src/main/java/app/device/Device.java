/*
 * Models a device's identity, addressing and tunnel data as protected fields behind getters and
 * setters, and DeviceInfo extends it with cloud and Wi-Fi details. The two-argument constructor
 * builds a bare tunnel endpoint, whose port text setPortText fills in. The inner CameraCapability
 * gathers a camera's feature flags, and joinLiveviewNames copies its isSupport flags onto the
 * names that live view reads. The nested enums type device categories, connection states and
 * resolutions.
 */
package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class Device {
    /**
     * Public and null until assigned; the static nested NatInfo can be built without a Device.
     */
    public NatInfo natInfo;
    protected boolean usesSelfCert;
    protected int deviceId;
    /**
     * Boxed so it can be null; DeviceInfo.setTunnelId also copies a non-null value into deviceId.
     */
    protected Integer tunnelId;
    protected int flags;
    protected String password;
    protected String model;
    protected String displayName;
    protected String version;
    protected String category;
    protected String modelName;
    protected String iconKey;
    /**
     * Separate from deviceId: getId and getDeviceId read different fields, and DeviceInfo.setId
     * fills this one by parsing text.
     */
    protected int id;
    protected String mac;
    protected Kind kind;
    protected String caption;
    protected String description;
    protected String nickname;
    protected Integer mydlinkId;
    protected Integer port;
    protected String summary;
    protected Integer securePort;
    protected String icon;
    protected boolean active;
    protected String label;
    protected String hardwareVersion;
    protected String address;
    protected String host;
    protected DeviceInfo deviceInfo;
    public NatInfo getNatInfo() { return natInfo; }
    public boolean usesSelfCert() { return usesSelfCert; }
    public int getDeviceId() { return deviceId; }
    public Integer getTunnelId() { return tunnelId; }
    public int getFlags() { return flags; }
    public String getPassword() { return password; }
    public String getModel() { return model; }
    public String getDisplayName() { return displayName; }
    public String getVersion() { return version; }
    public String getCategory() { return category; }
    public String getModelName() { return modelName; }
    public String getIconKey() { return iconKey; }
    public int getId() { return id; }
    public void setMac(String p0) { mac = p0; }
    public void setKind(Kind p0) { kind = p0; }
    public void setCaption(String p0) { caption = p0; }
    public void setDescription(String p0) { description = p0; }
    public void setNickname(String p0) { nickname = p0; }
    public void setMydlinkId(Integer p0) { mydlinkId = p0; }
    public void setCategory(String p0) { category = p0; }
    public void setPort(Integer p0) { port = p0; }
    public void setSummary(String p0) { summary = p0; }
    public void setSecurePort(Integer p0) { securePort = p0; }
    public void setVersion(String p0) { version = p0; }
    public void setIcon(String p0) { icon = p0; }
    public void setActive(boolean p0) { active = p0; }
    public void setLabel(String p0) { label = p0; }
    public void setHardwareVersion(String p0) { hardwareVersion = p0; }
    public void setAddress(String p0) { address = p0; }
    public void setHost(String p0) { host = p0; }
    public DeviceInfo getDeviceInfo() { return deviceInfo; }
    /**
     * Leaves every field at its default: numbers 0, booleans false and references null, so port1
     * and port2 are 0.
     */
    public Device() {
    }

    /** A tunnel endpoint: the two relay ports tried, and the local port text once mapped. */
    public Device(int port1, int port2) {
        this.port1 = port1;
        this.port2 = port2;
    }
    /**
     * Declared after the constructors, which Java allows; only the two-argument constructor sets
     * them.
     */
    public int port1, port2;
    public String portText;
    public void setPortText(String text) { portText = text; }
    public void setFlags(int value) { flags = value; }
/**
 * Non-static inner class, so each instance needs an enclosing Device and is built as device.new
 * CameraCapability(). All flags start false, frameRate and bitrate start at 0, and codec,
 * resolution and nightMode start null.
 */
public class CameraCapability {
    public boolean supportsClipTypes;
    public boolean recordSupported;
    public boolean micSupported;
    public boolean talkSupported;
    public boolean talkFallback;
    public boolean whiteLightSupported;
    public String codec;
    public boolean stream;
    public int frameRate;
    public boolean audio;
    public boolean dualStream;
    public boolean motion;
    public boolean jpeg;
    public Device.Resolution resolution;
    public String nightMode;
    public boolean osd;
    public int bitrate;
    public boolean hdr;
    public boolean gop;
    public boolean supportsWifi;
    public boolean supportsApMode;
    public boolean motionSupported;
    public boolean soundSupported;
    public boolean sdCardSupported;
    public boolean sdCardHidden;
    public boolean playbackSupported;
    public boolean recordInfoUnsupported;
    public boolean motionDetection;
    public boolean soundDetection;
    public boolean tempDetection;
    public boolean lullabyLed;
    public boolean privacyMode;
    public boolean extendedFeatures;
    public boolean extenderMode;
    public boolean wirelessSetting;
    public boolean useAltMotionTitle;
    public boolean ptz;
    public boolean speaker;
    public boolean microphone;
    public boolean pir;
    public boolean recordCapable;
    public boolean noRecordSchedule;
    public boolean isSupportAutoNightVision;
    public boolean isSupportNightMode;
    public boolean isSupportMjpeg;
    public boolean isSupportMpeg4;
    public boolean isSupportH264;
    public boolean isSupportH264HiResMode;
    public boolean isSupportWebLiveview;
    public boolean isSupportIR;
    public boolean isSupportBrightnessControl;
    public boolean isSupportContrastControl;
    public boolean isSupportImageQualityControl;
    public boolean isSupportInternalMicrophone;
    public boolean isSupportBacklightControl;
    public boolean isSupportMicroSDCardPlayback;
    public boolean isSupportFlipControl;
    public boolean isSupportMirrorControl;
    public boolean isSupportTimeStamp;
    public boolean isSupportAutoIR;
    public boolean isSupportExternalSpeaker;
    public boolean isSupportCameraFW;
    public boolean isSupportManualRecording;
    public boolean isSupportLanWifiConfig;
    public boolean isSupportPanTilt;
    public boolean isSupportZoom;
    public boolean isSupportEventListControl;
    public boolean isSupportOutlet;
    public boolean isSupportDoorLock;
    public boolean isSupportLightBulb;
    public boolean isSupportThermostat;
    public boolean isSupportModApp;
    public boolean isSupportModCamera;
    public boolean isSupportModTime;
    public boolean isSupportSensor;
    public boolean supportsPlayback;
    public boolean playbackDisabled;
    public boolean supportsNotification;
    public boolean supportsPrimaryTalk;
    public boolean supportsSecondaryTalk;
    public boolean hasSdCard;
    public boolean newFileNaming;
    public boolean babyCamDetection;
    public boolean supported;
    public boolean locked;
    public boolean hasSpeaker;
    public boolean hasNightMode;
    public boolean hasFullscreen;
    public boolean hasLight;
    public boolean hasArrow;
    public boolean hasBrightness;
    public boolean hasMic;
    public boolean hasAlarm;
    public boolean hasTemperature;
    public boolean hasBaby;
    public boolean hasLightPanel;
    public boolean viewModeSupported;
    public boolean nightModeSupported;
    public boolean ptzSupported;
    public boolean supportsPrivacyMode;
    public boolean panTiltSupported;
    public boolean audioSupported;
    public boolean twoWayAudioSupported;
    public boolean audioOnTalk;
    public boolean fullDuplex;
    /**
     * Live view reads the features applyFeatureFlags sets under its own names: pan/tilt for PTZ
     * and arrow mode, IR or auto night vision for night mode ("light" mode), the internal microphone
     * for camera audio, the external speaker for talk. Flags are only raised, never cleared.
     */
    public CameraCapability joinLiveviewNames() {
        // Uses |= so a flag already true stays true; with isSupportPanTilt false, these three
        // lines leave ptzSupported, panTiltSupported and hasArrow as they were.
        ptzSupported |= isSupportPanTilt;
        panTiltSupported |= isSupportPanTilt;
        hasArrow |= isSupportPanTilt;
        // Example: isSupportIR true and isSupportAutoNightVision false gives nightModeSupported
        // true, and then hasLight true on the next line.
        nightModeSupported |= isSupportIR || isSupportAutoNightVision;
        // Must run after the line above so hasLight sees the freshly raised nightModeSupported;
        // swapping the two would leave hasLight false on a first call where only IR is supported.
        hasLight |= nightModeSupported;
        micSupported |= isSupportInternalMicrophone;
        audioSupported |= isSupportInternalMicrophone;
        talkSupported |= isSupportExternalSpeaker;
        hasSpeaker |= isSupportExternalSpeaker;
        twoWayAudioSupported |= isSupportExternalSpeaker;
        // Manual recording raises recordSupported only; recordCapable and the other record flags
        // are left untouched.
        recordSupported |= isSupportManualRecording;
        // Returns this so a caller can chain the call after filling the isSupport flags; calling
        // it a second time changes nothing further.
        return this;
    }
}
public static class NatInfo {
    public boolean natLocal;
}
    /**
     * Device categories kept by DeviceInfo.setDeviceType; this is a different enum from Kind,
     * which Device.setKind takes.
     */
    public enum DeviceType { ADDNEW_DEVICE, CAMERA_DEVICE, GATEWAY_DEVICE, NAS_DEVICE, NVR_DEVICE, ROUTER_DEVICE, SENSOR_DEVICE, SMARTPLUG_DEVICE, UNKNOWN_DEVICE, UNSUPPORT_DEVICE, UPGRADING_DEVICE, WIFICHANGE_DEVICE }
    /**
     * Names three connection states; DeviceInfo's two connection slots use the
     * app.connection.ConnectionState type, not this one.
     */
    public enum ConnectionState { STATE_NORMAL, STATE_TIMEOUT, STATE_SHUTDOWN }
    /**
     * Resolution choices held in CameraCapability.resolution, ordered from lowest to highest.
     */
    public enum Resolution { P240, P480, P720, P1080 }
    public enum Type { UNKNOWN_DEVICE }
    public enum Kind { ROUTER_DEVICE }
    public enum Capabilities {  }
}
