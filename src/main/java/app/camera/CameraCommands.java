/*
 * Turns each camera operation into a call on one of several controller singletons, tagging the
 * call with a numeric command id. Every command method first pushes the shared settings into its
 * controller, then registers its id together with the private listener, sometimes adds the model,
 * PTZ state or channel (as port), and only then starts the request, so each request sees the
 * current configuration. The listener keeps the latest Response for each positive statusCode in a
 * map keyed by the decimal string of that code, and getResponse reads it back. The settings
 * mutators change the one ServerConfig that every later command pushes.
 */
package app.camera;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.device.Device;
import app.device.DeviceInfo;
import app.device.DeviceModel;
import app.device.PtzState;
import app.net.Callback;
import app.net.Response;
import app.net.ServerConfig;

public class CameraCommands {
    /**
     * The command ids are public static but not final, so code elsewhere can reassign them. Each
     * method reads its id at call time, so a reassignment changes the id that later calls
     * register.
     */
    public static int CMD_10 = 10;
    public static int CMD_11 = 11;
    public static int CMD_12 = 12;
    public static int CMD_13 = 13;
    public static int CMD_14 = 14;
    public static int CMD_15 = 15;
    public static int CMD_18 = 18;
    public static int CMD_19 = 19;
    public static int CMD_22 = 22;
    public static int CMD_23 = 23;
    public static int CMD_24 = 24;
    public static int CMD_25 = 25;
    private Device.CameraCapability streamProfile;
    public static int CMD_26 = 26;
    public static int CMD_27 = 27;
    public static int CMD_28 = 28;
    public static int CMD_29 = 29;
    public static int CMD_30 = 30;
    public static int CMD_31 = 31;
    public static int CMD_32 = 32;
    public static int CMD_33 = 33;
    public static int CMD_34 = 34;
    public static int CMD_35 = 35;
    public static int CMD_36 = 36;
    public static int CMD_37 = 37;
    public static int CMD_38 = 38;
    public static int CMD_39 = 39;
    public static int CMD_40 = 40;
    public static int CMD_41 = 41;
    public static int CMD_42 = 42;
    public static int CMD_43 = 43;
    public static int CMD_45 = 45;
    public static int CMD_46 = 46;
    public static int CMD_47 = 47;
    public static int CMD_49 = 49;
    public static int CMD_5 = 5;
    public static int CMD_51 = 51;
    public static int CMD_52 = 52;
    public static int CMD_53 = 53;
    public static int CMD_55 = 55;
    public static int CMD_56 = 56;
    public static int CMD_57 = 57;
    public static int CMD_59 = 59;
    public static int CMD_60 = 60;
    public static int CMD_61 = 61;
    public static int CMD_62 = 62;
    public static int CMD_63 = 63;
    public static int CMD_64 = 64;
    public static int CMD_65 = 65;
    public static int CMD_7 = 7;
    public static int CMD_69 = 69;
    public static int CMD_70 = 70;
    public static int CMD_72 = 72;
    public static int CMD_73 = 73;
    public static int CMD_84 = 84;
    public static int CMD_85 = 85;
    public static int CMD_86 = 86;
    public static int CMD_87 = 87;
    public static int CMD_88 = 88;
    public static int CMD_90 = 90;
    public static int CMD_97 = 97;
    public static int CMD_98 = 98;
    public static int CMD_99 = 99;
    public static int CMD_100 = 100;
    public static int CMD_101 = 101;
    public static int CMD_102 = 102;
    public static int CMD_103 = 103;
    /**
     * Holds 64, the same value as CMD_64, which formatSdCard registers. CMD_SETSDFORMAT copies
     * this value once when the class initializes, so reassigning CMD_SD_FORMAT later leaves the
     * alias at 64.
     */
    public static int CMD_SD_FORMAT = 64;
    public static int CMD_SETSDFORMAT = CMD_SD_FORMAT;
    /**
     * Holds 70, the same value as CMD_70, which setSdFullAction registers. Like the format alias,
     * CMD_SETSDFULLACTION is copied once at class initialization.
     */
    public static int CMD_SD_FULL_ACTION = 70;
    public static int CMD_SETSDFULLACTION = CMD_SD_FULL_ACTION;
    /**
     * Holds 56, the id setRecordInfo registers as CMD_56. The next two fields match CMD_86
     * (sendOverlayConfig) and CMD_88 (sendMaskConfig).
     */
    public static int CMD_SET_RECORD_INFO = 56;
    public static int CMD_SET_WIRELESS = 86;
    public static int CMD_SET_WIFI_ENABLED = 88;
    /**
     * Set to 80 by the constructor. queryDeviceName, queryDeviceModel, openSnapshotStream and
     * openVideoStream pass it to their controller as the port.
     */
    private int channel;
    /**
     * Passed through setModel to the controllers whose methods take a model. It is stored as
     * given, so a null model is forwarded as null.
     */
    private DeviceModel model;
    /**
     * The ServerConfig pushed into a controller at the start of every command method. After
     * construction it is never replaced, only changed in place, so edits through the setSettings*
     * methods reach all later commands.
     */
    private ServerConfig settings;
    /**
     * Raw map from the decimal string of a statusCode to the last Response carrying it. Only the
     * listener writes to it and only getResponse reads from it.
     */
    private Map responses;

    /**
     * PTZ state handed to PtzController through setState by gotoPreset, queryPtzPosition,
     * querySpan and queryPresetList. It stays null until setDeviceInfo is called and is forwarded
     * as is.
     */
    private PtzState deviceInfo;

    /**
     * setSettings runs first because it creates the ServerConfig that the later setters write
     * into. The response map is created before any command method can run, so the listener always
     * has a map to store into.
     */
    public CameraCommands(ServerConfig settings, DeviceModel model) {
        setSettings(settings);
        setModel(model);
        setChannel(80);
        this.responses = new HashMap();
    }

    /**
     * Builds the same key format the listener uses, so getResponse(61) looks up "61", which a
     * response with statusCode 61 was stored under. Returns null when no such response has arrived
     * yet. Ids of zero or below always give null because the listener drops them.
     */
    public Response getResponse(int i) {
        if (this.responses != null) {
            StringBuilder sbSb = new StringBuilder();
            sbSb.append("");
            sbSb.append(i);
            Object obj = this.responses.get(sbSb.toString());
            // The map is untyped, so the isInstance check guards the cast. It also rejects a
            // missing entry.
            if (obj != null && Response.class.isInstance(obj)) {
                return (Response) obj;
            }
        }
        return null;
    }

    /**
     * The ServerConfig is allocated only on the first call. Later calls hand the same held
     * instance and the argument to ServerConfig.copyFrom instead of replacing the reference, so
     * the object this class pushes to controllers keeps its identity.
     */
    public void setSettings(ServerConfig serverConfig) {
        if (this.settings == null) {
            this.settings = new ServerConfig();
        }
        ServerConfig.copyFrom(this.settings, serverConfig);
    }

    /**
     * Writes the username field of the shared settings. Each command pushes the settings again, so
     * the change applies from the next command on.
     */
    public void setSettingsName(String str) {
        ServerConfig serverConfig = this.settings;
        if (serverConfig != null) {
            serverConfig.username = str;
        }
    }

    /**
     * Despite its name, this stores the string in the password field of the shared settings.
     */
    public void setSettingsFirmware(String str) {
        ServerConfig serverConfig = this.settings;
        if (serverConfig != null) {
            serverConfig.password = str;
        }
    }

    /**
     * Stores the string as the host of the shared settings.
     */
    public void setSettingsAddress(String str) {
        ServerConfig serverConfig = this.settings;
        if (serverConfig != null) {
            serverConfig.host = str;
        }
    }

    /**
     * Stores i in the port field of the shared settings, not in any bitrate value.
     */
    public void setSettingsBitrate(int i) {
        ServerConfig serverConfig = this.settings;
        if (serverConfig != null) {
            serverConfig.port = i;
        }
    }

    /**
     * Stores i as httpsPort. openAudioStream uses this field as its port instead of channel.
     */
    public void setSettingsFrameRate(int i) {
        ServerConfig serverConfig = this.settings;
        if (serverConfig != null) {
            serverConfig.httpsPort = i;
        }
    }

    /**
     * Replaces the protocol of the shared settings; setProtocol delegates here.
     */
    public void setSettingsDevice(ServerConfig.Protocol property) {
        ServerConfig serverConfig = this.settings;
        if (serverConfig != null) {
            serverConfig.protocol = property;
        }
    }

    /**
     * No range check is made; the value is later passed as a port by the URL and stream methods.
     */
    public void setChannel(int i) {
        this.channel = i;
    }

    public void setStreamProfile(Device.CameraCapability extParam) {
        this.streamProfile = extParam;
    }

    public void setModel(DeviceModel deviceModel) {
        this.model = deviceModel;
    }

    /**
     * Only the reference is stored. It reaches PtzController on the next call that invokes
     * setState.
     */
    public void setDeviceInfo(PtzState ptzState) {
        this.deviceInfo = ptzState;
    }

    /**
     * Only calls stopListening on the status controller. No settings are pushed and no id is
     * registered, so this leaves nothing in the response map.
     */
    public void rebootDevice() {
        BabyCamStatusController.getInstance().stopListening();
    }

    /**
     * Pushes the settings and registers id 60 on SDCardController, but calls no request method.
     */
    public void queryNetworkState() {
        SDCardController.getInstance().setServerConfig(this.settings);
        SDCardController.getInstance().setCallback(CMD_60, this.listener);
    }

    /**
     * Registers id 73, then hands the map and callback to playSdcardMusic.
     */
    public void queryPtzStatus(Map map, Callback callback) {
        SDCardController.getInstance().setServerConfig(this.settings);
        SDCardController.getInstance().setCallback(CMD_73, this.listener);
        SDCardController.getInstance().playSdcardMusic(map, callback);
    }

    /**
     * Registers id 12 on AudioController and asks getMusicStatus for its result.
     */
    public void queryDeviceTime(Callback callback) {
        AudioController.getInstance().setServerConfig(this.settings);
        AudioController.getInstance().setCallback(CMD_12, this.listener);
        AudioController.getInstance().getMusicStatus(callback);
    }

    /**
     * The port is set to channel before the URL is built, so the returned string depends on the
     * current channel. It returns whatever getVideoDownloadUrl yields for the two strings, null
     * included.
     */
    public String queryDeviceName(String str, String str2) {
        SDCardController.getInstance().setServerConfig(this.settings);
        SDCardController.getInstance().setCallback(CMD_69, this.listener);
        SDCardController.getInstance().setPort(this.channel);
        return SDCardController.getInstance().getVideoDownloadUrl(str, str2);
    }

    /**
     * Follows the same steps as queryDeviceName with the same id 69, but returns
     * getVideoPlaybackUrl instead.
     */
    public String queryDeviceModel(String str, String str2) {
        SDCardController.getInstance().setServerConfig(this.settings);
        SDCardController.getInstance().setCallback(CMD_69, this.listener);
        SDCardController.getInstance().setPort(this.channel);
        return SDCardController.getInstance().getVideoPlaybackUrl(str, str2);
    }

    /**
     * Calls getSDCardList under id 65. sendPtzPreset calls the same method under id 63, so the
     * registered id is the only thing that tells the two callers' responses apart.
     */
    public void queryDeviceInfo(Map map, Callback callback) {
        SDCardController.getInstance().setServerConfig(this.settings);
        SDCardController.getInstance().setCallback(CMD_65, this.listener);
        SDCardController.getInstance().getSDCardList(map, callback);
    }

    /**
     * Reads under id 32; setWhiteLight writes under id 33 through the same controller.
     */
    public void queryWhiteLight(WhiteLightController.WhiteLightListener whiteLightListener) {
        WhiteLightController.getInstance().setServerConfig(this.settings);
        WhiteLightController.getInstance().setCallback(CMD_32, this.listener);
        WhiteLightController.getInstance().getWhiteLight(whiteLightListener);
    }

    /**
     * Registers id 61 and calls getSDCardStatus.
     */
    public void queryStorage(Callback callback) {
        SDCardController.getInstance().setServerConfig(this.settings);
        SDCardController.getInstance().setCallback(CMD_61, this.listener);
        SDCardController.getInstance().getSDCardStatus(callback);
    }

    /**
     * Registers id 62 and calls getRecordSettings.
     */
    public void queryAlarmState(Callback callback) {
        SDCardController.getInstance().setServerConfig(this.settings);
        SDCardController.getInstance().setCallback(CMD_62, this.listener);
        SDCardController.getInstance().getRecordSettings(callback);
    }

    public void setWhiteLight(int i, WhiteLightController.WhiteLightListener whiteLightListener) {
        WhiteLightController.getInstance().setServerConfig(this.settings);
        WhiteLightController.getInstance().setCallback(CMD_33, this.listener);
        WhiteLightController.getInstance().setWhiteLight(i, whiteLightListener);
    }

    /**
     * Registers id 72 and passes the map to loadMusicList.
     */
    public void sendPtzTour(Map map, Callback callback) {
        SDCardController.getInstance().setServerConfig(this.settings);
        SDCardController.getInstance().setCallback(CMD_72, this.listener);
        SDCardController.getInstance().loadMusicList(map, callback);
    }

    /**
     * Passes value to setRecordRecycle under id 70. queryDeviceLocation delegates here with its
     * arguments unchanged.
     */
    public void setSdFullAction(String value, Callback callback) {
        SDCardController.getInstance().setServerConfig(this.settings);
        SDCardController.getInstance().setCallback(CMD_70, this.listener);
        SDCardController.getInstance().setRecordRecycle(value, callback);
    }

    /**
     * Issues formatSDCard under id 64. queryDeviceStatus delegates here, so calling it also starts
     * a format.
     */
    public void formatSdCard(Callback callback) {
        SDCardController.getInstance().setServerConfig(this.settings);
        SDCardController.getInstance().setCallback(CMD_64, this.listener);
        SDCardController.getInstance().formatSDCard(callback);
    }

    public void sendPtzPreset(Map map, Callback callback) {
        SDCardController.getInstance().setServerConfig(this.settings);
        SDCardController.getInstance().setCallback(CMD_63, this.listener);
        SDCardController.getInstance().getSDCardList(map, callback);
    }

    /**
     * Reaches the controller through getDeviceInfoController rather than getInstance. The model is
     * set before setCameraName, and the call uses id 101.
     */
    public void setDeviceName(String str, DeviceInfoController.NameCallback nameCallback) {
        DeviceInfoController.getDeviceInfoController().setServerConfig(this.settings);
        DeviceInfoController.getDeviceInfoController().setCallback(CMD_101, this.listener);
        DeviceInfoController.getDeviceInfoController().setModel(this.model);
        DeviceInfoController.getDeviceInfoController().setCameraName(str, nameCallback);
    }

    /**
     * Sends the string through setCameraPassword under id 37, with the model pushed first.
     */
    public void sendUserPassword(String str, DeviceInfoController.CredentialsCallback credentialsCallback) {
        DeviceInfoController.getDeviceInfoController().setServerConfig(this.settings);
        DeviceInfoController.getDeviceInfoController().setCallback(CMD_37, this.listener);
        DeviceInfoController.getDeviceInfoController().setModel(this.model);
        DeviceInfoController.getDeviceInfoController().setCameraPassword(str, credentialsCallback);
    }

    /**
     * The three motion methods register different ids: 52 for getMotionDetection, 53 for
     * fetchMotionDetection and 51 for setMotionDetection.
     */
    public void getMotionDetectionSwitch(MotionDetectionController.MotionLevelCallback motionCallback) {
        MotionDetectionController.getInstance().setServerConfig(this.settings);
        MotionDetectionController.getInstance().setCallback(CMD_52, this.listener);
        MotionDetectionController.getInstance().setModel(this.model);
        MotionDetectionController.getInstance().getMotionDetection(motionCallback);
    }

    public void fetchMotionDetection(MotionDetectionController.MotionMapCallback motionLevelCallback) {
        MotionDetectionController.getInstance().setServerConfig(this.settings);
        MotionDetectionController.getInstance().setCallback(CMD_53, this.listener);
        MotionDetectionController.getInstance().setModel(this.model);
        MotionDetectionController.getInstance().fetchMotionDetection(motionLevelCallback);
    }

    /**
     * sendHttpAlarm also registers 51, so the entry under "51" holds the last response from either
     * method.
     */
    public void setMotionDetection(Map map, MotionDetectionController.MotionStateCallback motionMapCallback) {
        MotionDetectionController.getInstance().setServerConfig(this.settings);
        MotionDetectionController.getInstance().setCallback(CMD_51, this.listener);
        MotionDetectionController.getInstance().setModel(this.model);
        MotionDetectionController.getInstance().setMotionDetection(map, motionMapCallback);
    }

    /**
     * setState runs before changePosition so the move uses this object's PTZ state. i and i2 are
     * passed through unchanged under id 24.
     */
    public void gotoPreset(int i, int i2, PtzController.PtzCallback moveCallback) {
        PtzController.getInstance().setServerConfig(this.settings);
        PtzController.getInstance().setCallback(CMD_24, this.listener);
        PtzController.getInstance().setState(this.deviceInfo);
        PtzController.getInstance().changePosition(i, i2, moveCallback);
    }

    /**
     * Unlike gotoPreset, this pushes no PTZ state before performAction; it uses id 28.
     */
    public void sendPtzAction(PtzController.Direction command, PtzController.PtzCallback moveCallback) {
        PtzController.getInstance().setServerConfig(this.settings);
        PtzController.getInstance().setCallback(CMD_28, this.listener);
        PtzController.getInstance().performAction(command, moveCallback);
    }

    /**
     * Registers id 25 and pushes the PTZ state before loadPosition.
     */
    public void queryPtzPosition(PtzController.PositionCallback positionCallback) {
        PtzController.getInstance().setServerConfig(this.settings);
        PtzController.getInstance().setCallback(CMD_25, this.listener);
        PtzController.getInstance().setState(this.deviceInfo);
        PtzController.getInstance().loadPosition(positionCallback);
    }

    /**
     * Registers id 26 and pushes the PTZ state before loadSpan.
     */
    public void querySpan(PtzController.SpanCallback patrolCallback) {
        PtzController.getInstance().setServerConfig(this.settings);
        PtzController.getInstance().setCallback(CMD_26, this.listener);
        PtzController.getInstance().setState(this.deviceInfo);
        PtzController.getInstance().loadSpan(patrolCallback);
    }

    /**
     * Reads the boot chime through getBootupMusic under id 97; setStartupChime writes it under id
     * 100.
     */
    public void getStartupChime(SystemToolsController.ConfigMapListener configMapListener) {
        SystemToolsController.getInstance().setServerConfig(this.settings);
        SystemToolsController.getInstance().setCallback(CMD_97, this.listener);
        SystemToolsController.getInstance().setModel(this.model);
        SystemToolsController.getInstance().getBootupMusic(configMapListener);
    }

    /**
     * The audio methods share AudioController with different ids: 14 for getSpeaker, 11 for
     * playSysMusic, 10 for getMicrophone and 5 for getSpeakerEnabled. Only some of them push the
     * model.
     */
    public void sendAudioConfig(AudioController.MapCallback mapCallback) {
        AudioController.getInstance().setServerConfig(this.settings);
        AudioController.getInstance().setCallback(CMD_14, this.listener);
        AudioController.getInstance().getSpeaker(mapCallback);
    }

    public void sendAudioParams(Map map, AudioController.MapCallback mapCallback) {
        AudioController.getInstance().setServerConfig(this.settings);
        AudioController.getInstance().setCallback(CMD_11, this.listener);
        AudioController.getInstance().playSysMusic(map, mapCallback);
    }

    public void getMicrophone(AudioController.MapCallback volumeCallback) {
        AudioController.getInstance().setServerConfig(this.settings);
        AudioController.getInstance().setCallback(CMD_10, this.listener);
        AudioController.getInstance().getMicrophone(volumeCallback);
    }

    public void queryTalkState(AudioController.IntCallback stateCallback) {
        AudioController.getInstance().setServerConfig(this.settings);
        AudioController.getInstance().setCallback(CMD_5, this.listener);
        AudioController.getInstance().getSpeakerEnabled(stateCallback);
    }

    /**
     * Night mode reads under id 31 and writes under id 30, and both push the model first.
     */
    public void queryNightMode(NightModeController.NightModeLevelCallback nightModeLevelCallback) {
        NightModeController.getInstance().setServerConfig(this.settings);
        NightModeController.getInstance().setCallback(CMD_31, this.listener);
        NightModeController.getInstance().setModel(this.model);
        NightModeController.getInstance().getNightMode(nightModeLevelCallback);
    }

    public void setNightModeLevel(int i, NightModeController.NightModeLevelCallback nightModeLevelCallback) {
        NightModeController.getInstance().setServerConfig(this.settings);
        NightModeController.getInstance().setCallback(CMD_30, this.listener);
        NightModeController.getInstance().setModel(this.model);
        NightModeController.getInstance().setNightMode(i, nightModeLevelCallback);
    }

    /**
     * Reads the extender mode under id 59; setExtenderMode writes it under id 57.
     */
    public void getExtenderMode(ExtenderModeController.ExtenderModeCallback extenderModeCallback) {
        ExtenderModeController.getInstance().setServerConfig(this.settings);
        ExtenderModeController.getInstance().setCallback(CMD_59, this.listener);
        ExtenderModeController.getInstance().getExtenderMode(extenderModeCallback);
    }

    /**
     * Registers id 84 and starts getThumbnailAsync, which reports through the given listener.
     */
    public void getThumbnailAsync(BitmapController.BitmapCallback thumbnailListener) {
        BitmapController.getInstance().setServerConfig(this.settings);
        BitmapController.getInstance().setCallback(CMD_84, this.listener);
        BitmapController.getInstance().getThumbnailAsync(thumbnailListener);
    }

    /**
     * The LED pair uses id 22 to read and id 23 to write, and neither pushes the model.
     */
    public void getLed(SystemToolsController.ConfigMapListener configMapListener) {
        SystemToolsController.getInstance().setServerConfig(this.settings);
        SystemToolsController.getInstance().setCallback(CMD_22, this.listener);
        SystemToolsController.getInstance().getLed(configMapListener);
    }

    /**
     * Registers id 55 for loadRecordInfo; getRecordInfo delegates here.
     */
    public void queryRecordInfo(RecordingController.RecordInfoCallback recordInfoCallback) {
        RecordingController.getInstance().setServerConfig(this.settings);
        RecordingController.getInstance().setCallback(CMD_55, this.listener);
        RecordingController.getInstance().loadRecordInfo(recordInfoCallback);
    }

    public void setRecordInfo(String str, RecordingController.RecordInfoCallback recordInfoCallback) {
        RecordingController.getInstance().setServerConfig(this.settings);
        RecordingController.getInstance().setCallback(CMD_56, this.listener);
        RecordingController.getInstance().setRecordInfo(str, recordInfoCallback);
    }

    /**
     * Registers id 29 and pushes the PTZ state before loadPresetList.
     */
    public void queryPresetList(PtzController.PresetListCallback presetListCallback) {
        PtzController.getInstance().setServerConfig(this.settings);
        PtzController.getInstance().setCallback(CMD_29, this.listener);
        PtzController.getInstance().setState(this.deviceInfo);
        PtzController.getInstance().loadPresetList(presetListCallback);
    }

    public void setLed(Map map, SystemToolsController.ConfigMapListener configMapListener) {
        SystemToolsController.getInstance().setServerConfig(this.settings);
        SystemToolsController.getInstance().setCallback(CMD_23, this.listener);
        SystemToolsController.getInstance().setLed(map, configMapListener);
    }

    /**
     * Registers id 102 and calls getSensorStatus with the model pushed first.
     */
    public void requestSensorMap(SystemToolsController.SensorMapListener sensorMapListener) {
        SystemToolsController.getInstance().setServerConfig(this.settings);
        SystemToolsController.getInstance().setCallback(CMD_102, this.listener);
        SystemToolsController.getInstance().setModel(this.model);
        SystemToolsController.getInstance().getSensorStatus(sensorMapListener);
    }

    /**
     * Privacy mode reads under id 99 and writes under id 98; sendVideoQuality delegates to this
     * read.
     */
    public void getPrivacyMode(SystemToolsController.ConfigMapListener configMapListener) {
        SystemToolsController.getInstance().setServerConfig(this.settings);
        SystemToolsController.getInstance().setCallback(CMD_99, this.listener);
        SystemToolsController.getInstance().setModel(this.model);
        SystemToolsController.getInstance().getPrivacyMode(configMapListener);
    }

    public void setPrivacyMode(boolean z, SystemToolsController.ConfigMapListener configMapListener) {
        SystemToolsController.getInstance().setServerConfig(this.settings);
        SystemToolsController.getInstance().setCallback(CMD_98, this.listener);
        SystemToolsController.getInstance().setModel(this.model);
        SystemToolsController.getInstance().setPrivacyMode(z, configMapListener);
    }

    /**
     * Passes i to setBrightness under id 103.
     */
    public void sendVideoParams(int i, SystemToolsController.SensorMapListener sensorMapListener) {
        SystemToolsController.getInstance().setServerConfig(this.settings);
        SystemToolsController.getInstance().setCallback(CMD_103, this.listener);
        SystemToolsController.getInstance().setModel(this.model);
        SystemToolsController.getInstance().setBrightness(i, sensorMapListener);
    }

    /**
     * Registers id 7 and calls getMusicList with the model pushed first.
     */
    public void sendAudioMode(AudioController.ListCallback mapCallback) {
        AudioController.getInstance().setServerConfig(this.settings);
        AudioController.getInstance().setCallback(CMD_7, this.listener);
        AudioController.getInstance().setModel(this.model);
        AudioController.getInstance().getMusicList(mapCallback);
    }

    /**
     * The wireless methods share WirelessController with ids 86 for applyWirelessConfig, 88 for
     * setWirelessEnabled, 85 for fetchWirelessSettings, 87 for disableApMode, 90 for postSettings
     * and 41 for fetchSiteSurvey.
     */
    public void sendOverlayConfig(DeviceInfo deviceInfo, WirelessController.WirelessSetCallback speakerMapCallback) {
        WirelessController.getInstance().setServerConfig(this.settings);
        WirelessController.getInstance().setCallback(CMD_86, this.listener);
        WirelessController.getInstance().setModel(this.model);
        WirelessController.getInstance().applyWirelessConfig(deviceInfo, speakerMapCallback);
    }

    public void sendMaskConfig(boolean z, WirelessController.WirelessSetCallback speakerMapCallback) {
        WirelessController.getInstance().setServerConfig(this.settings);
        WirelessController.getInstance().setCallback(CMD_88, this.listener);
        WirelessController.getInstance().setModel(this.model);
        WirelessController.getInstance().setWirelessEnabled(z, speakerMapCallback);
    }

    public void getWireless(WirelessController.WirelessGetCallback speakerStateCallback) {
        WirelessController.getInstance().setServerConfig(this.settings);
        WirelessController.getInstance().setCallback(CMD_85, this.listener);
        WirelessController.getInstance().setModel(this.model);
        WirelessController.getInstance().fetchWirelessSettings(speakerStateCallback);
    }

    public void sendOsdConfig(WirelessController.ApModeCallback speakerCallback) {
        WirelessController.getInstance().setServerConfig(this.settings);
        WirelessController.getInstance().setCallback(CMD_87, this.listener);
        WirelessController.getInstance().setModel(this.model);
        WirelessController.getInstance().disableApMode(speakerCallback);
    }

    public void postWireless(Map map, WirelessController.WirelessSetCallback speakerListCallback) {
        WirelessController.getInstance().setServerConfig(this.settings);
        WirelessController.getInstance().setCallback(CMD_90, this.listener);
        WirelessController.getInstance().setModel(this.model);
        WirelessController.getInstance().postSettings(map, speakerListCallback);
    }

    /**
     * The listener is set before connect so it is in place when the connection starts.
     * rebootDevice is the method here that calls stopListening on the same controller.
     */
    public void sendTimeSync(boolean z, BabyCamStatusController.StatusListener statusListener) {
        BabyCamStatusController.getInstance().setServerConfig(this.settings);
        BabyCamStatusController.getInstance().setCallback(CMD_49, this.listener);
        BabyCamStatusController.getInstance().setListener(statusListener);
        BabyCamStatusController.getInstance().connect();
    }

    /**
     * Sends both strings to setDateTime under id 38.
     */
    public void sendUpgradeRequest(String str, String str2, DateTimeController.ListCallback listCallback) {
        DateTimeController.getDateTimeController().setServerConfig(this.settings);
        DateTimeController.getDateTimeController().setCallback(CMD_38, this.listener);
        DateTimeController.getDateTimeController().setModel(this.model);
        DateTimeController.getDateTimeController().setDateTime(str, str2, listCallback);
    }

    /**
     * Passes i to pollDateTime under id 40; getDateTime fetches under id 39.
     */
    public void sendStreamConfig(int i, DateTimeController.MapCallback pollCallback) {
        DateTimeController.getDateTimeController().setServerConfig(this.settings);
        DateTimeController.getDateTimeController().setCallback(CMD_40, this.listener);
        DateTimeController.getDateTimeController().setModel(this.model);
        DateTimeController.getDateTimeController().pollDateTime(i, pollCallback);
    }

    public void getDateTime(DateTimeController.MapCallback pollCallback) {
        DateTimeController.getDateTimeController().setServerConfig(this.settings);
        DateTimeController.getDateTimeController().setCallback(CMD_39, this.listener);
        DateTimeController.getDateTimeController().setModel(this.model);
        DateTimeController.getDateTimeController().fetchDateTime(pollCallback);
    }

    public void sendEncodeConfig(WirelessController.WirelessListCallback wirelessListCallback) {
        WirelessController.getInstance().setServerConfig(this.settings);
        WirelessController.getInstance().setCallback(CMD_41, this.listener);
        WirelessController.getInstance().setModel(this.model);
        WirelessController.getInstance().fetchSiteSurvey(wirelessListCallback);
    }

    /**
     * Fetches the sound detection map under id 42. getSoundDetectionSwitch reuses 42, while
     * setSoundDetection writes under id 43.
     */
    public void querySoundDetection(SoundDetectionController.MapResultListener wirelessCallback) {
        SoundDetectionController.getInstance().setServerConfig(this.settings);
        SoundDetectionController.getInstance().setCallback(CMD_42, this.listener);
        SoundDetectionController.getInstance().setModel(this.model);
        SoundDetectionController.getInstance().fetchSoundDetection(wirelessCallback);
    }

    public void setSoundDetection(boolean z, int i, SoundDetectionController.IntResultListener wirelessCallback) {
        SoundDetectionController.getInstance().setServerConfig(this.settings);
        SoundDetectionController.getInstance().setCallback(CMD_43, this.listener);
        SoundDetectionController.getInstance().setModel(this.model);
        SoundDetectionController.getInstance().setSoundDetection(z, i, wirelessCallback);
    }

    /**
     * Thermal detection uses id 46 for setThermalDetection, id 45 for getThermalDetection (also
     * reached through getTempDetection) and id 47 for the switch (also reached through
     * getTempDetectionSwitch).
     */
    public void sendNetworkConfig(Map map, TempDetectionController.TempMapListener tempMapListener) {
        TempDetectionController.getInstance().setServerConfig(this.settings);
        TempDetectionController.getInstance().setCallback(CMD_46, this.listener);
        TempDetectionController.getInstance().setModel(this.model);
        TempDetectionController.getInstance().setThermalDetection(map, tempMapListener);
    }

    public void sendWifiConfig(TempDetectionController.TempMapListener tempMapListener) {
        TempDetectionController.getInstance().setServerConfig(this.settings);
        TempDetectionController.getInstance().setCallback(CMD_45, this.listener);
        TempDetectionController.getInstance().setModel(this.model);
        TempDetectionController.getInstance().getThermalDetection(tempMapListener);
    }

    /**
     * Registers id 27 and, like sendPtzAction, pushes no PTZ state before getHomePosition.
     */
    public void requestHomePosition(PtzController.HomePositionCallback statusCallback) {
        PtzController.getInstance().setServerConfig(this.settings);
        PtzController.getInstance().setCallback(CMD_27, this.listener);
        PtzController.getInstance().getHomePosition(statusCallback);
    }

    public void sendPppoeConfig(TempDetectionController.TempSwitchListener tempSwitchListener) {
        TempDetectionController.getInstance().setServerConfig(this.settings);
        TempDetectionController.getInstance().setCallback(CMD_47, this.listener);
        TempDetectionController.getInstance().setModel(this.model);
        TempDetectionController.getInstance().getTempDetectionSwitch(tempSwitchListener);
    }

    public void sendHttpAlarm(boolean z, int i, String str, MotionDetectionController.MotionLevelCallback motionLevelCallback) {
        MotionDetectionController.getInstance().setServerConfig(this.settings);
        MotionDetectionController.getInstance().setCallback(CMD_51, this.listener);
        MotionDetectionController.getInstance().setModel(this.model);
        MotionDetectionController.getInstance().setMotionSettings(z, i, str, motionLevelCallback);
    }

    /**
     * Passes i to setSpeakerVolume under id 15, without pushing the model.
     */
    public void sendAudioChannel(int i, AudioController.BooleanCallback intCallback) {
        AudioController.getInstance().setServerConfig(this.settings);
        AudioController.getInstance().setCallback(CMD_15, this.listener);
        AudioController.getInstance().setSpeakerVolume(i, intCallback);
    }

    /**
     * View mode uses id 34 to set, id 35 to read and id 36 for the mount type.
     */
    public void sendViewMode(int i, ViewModeController.ViewModeListener scheduleCallback) {
        ViewModeController.getInstance().setServerConfig(this.settings);
        ViewModeController.getInstance().setCallback(CMD_34, this.listener);
        ViewModeController.getInstance().setViewMode(i, scheduleCallback);
    }

    public void queryViewMode(ViewModeController.ViewModeListener scheduleCallback) {
        ViewModeController.getInstance().setServerConfig(this.settings);
        ViewModeController.getInstance().setCallback(CMD_35, this.listener);
        ViewModeController.getInstance().getViewMode(scheduleCallback);
    }

    public void queryMountType(ViewModeController.MountTypeListener scheduleListCallback) {
        ViewModeController.getInstance().setServerConfig(this.settings);
        ViewModeController.getInstance().setCallback(CMD_36, this.listener);
        ViewModeController.getInstance().getCurrentMountType(scheduleListCallback);
    }

    /**
     * Registers id 13 and calls getNotificationStream.
     */
    public void sendGroupConfig(DeviceInfoController.InfoCallback infoCallback) {
        DeviceInfoController.getDeviceInfoController().setServerConfig(this.settings);
        DeviceInfoController.getDeviceInfoController().setCallback(CMD_13, this.listener);
        DeviceInfoController.getDeviceInfoController().getNotificationStream(infoCallback);
    }

    /**
     * Sets the port to channel and returns getAudioStream under id 18. The returned stream, or
     * null, comes straight from the controller, and the caller owns closing it.
     */
    public InputStream openSnapshotStream() {
        AudioController.getInstance().setServerConfig(this.settings);
        AudioController.getInstance().setCallback(CMD_18, this.listener);
        AudioController.getInstance().setModel(this.model);
        AudioController.getInstance().setPort(this.channel);
        return AudioController.getInstance().getAudioStream();
    }

    /**
     * Shares id 18 with openSnapshotStream, but uses settings.httpsPort as the port and calls
     * getDigestAudioStreamFromPath.
     */
    public InputStream openAudioStream() {
        AudioController.getInstance().setServerConfig(this.settings);
        AudioController.getInstance().setCallback(CMD_18, this.listener);
        AudioController.getInstance().setModel(this.model);
        AudioController.getInstance().setPort(this.settings.httpsPort);
        return AudioController.getInstance().getDigestAudioStreamFromPath();
    }

    /**
     * Uses channel as the port, id 19, and getDigestAudioStream.
     */
    public InputStream openVideoStream() {
        AudioController.getInstance().setServerConfig(this.settings);
        AudioController.getInstance().setCallback(CMD_19, this.listener);
        AudioController.getInstance().setModel(this.model);
        AudioController.getInstance().setPort(this.channel);
        return AudioController.getInstance().getDigestAudioStream();
    }

    public void setExtenderMode(boolean z, ExtenderModeController.ExtenderModeCallback extenderModeCallback) {
        ExtenderModeController.getInstance().setServerConfig(this.settings);
        ExtenderModeController.getInstance().setCallback(CMD_57, this.listener);
        ExtenderModeController.getInstance().setExtenderMode(z, extenderModeCallback);
    }

    public void setStartupChime(boolean z, SystemToolsController.ConfigMapListener configMapListener) {
        SystemToolsController.getInstance().setServerConfig(this.settings);
        SystemToolsController.getInstance().setCallback(CMD_100, this.listener);
        SystemToolsController.getInstance().setModel(this.model);
        SystemToolsController.getInstance().setBootupMusic(z, configMapListener);
    }

    public void setProtocol(ServerConfig.Protocol protocol) {
        setSettingsDevice(protocol);
    }

    public void getRecordInfo(RecordingController.RecordInfoCallback recordInfoCallback) {
        queryRecordInfo(recordInfoCallback);
    }

    public void getTempDetection(TempDetectionController.TempMapListener tempMapListener) {
        sendWifiConfig(tempMapListener);
    }

    public void getTempDetectionSwitch(TempDetectionController.TempSwitchListener tempSwitchListener) {
        sendPppoeConfig(tempSwitchListener);
    }

    /**
     * Delegates to getMotionDetectionSwitch, so the call registers id 52.
     */
    public void sendDdnsConfig(MotionDetectionController.MotionLevelCallback motionLevelCallback) {
        getMotionDetectionSwitch(motionLevelCallback);
    }

    public void sendVideoQuality(SystemToolsController.ConfigMapListener configMapListener) {
        getPrivacyMode(configMapListener);
    }

    /**
     * Delegates to setSdFullAction, so value is sent through setRecordRecycle under id 70.
     */
    public void queryDeviceLocation(String value, Callback callback) {
        setSdFullAction(value, callback);
    }

    public void queryDeviceStatus(Callback callback) {
        formatSdCard(callback);
    }

    public void getSoundDetectionSwitch(SoundDetectionController.IntResultListener intResultListener) {
        SoundDetectionController.getInstance().setServerConfig(this.settings);
        SoundDetectionController.getInstance().setCallback(CMD_42, this.listener);
        SoundDetectionController.getInstance().setModel(this.model);
        SoundDetectionController.getInstance().getSoundDetection(intResultListener);
    }

    /**
     * Delegates to getSoundDetectionSwitch, which reads under id 42.
     */
    public void sendAlarmConfig(SoundDetectionController.IntResultListener intResultListener) {
        getSoundDetectionSwitch(intResultListener);
    }

    // Stores each response by its numeric id so it can be fetched later with getResponse.
    private Callback listener = new Callback() {
        @Override
        public void onResult(Response response) {
            // Responses with a statusCode of zero or below are dropped, so no entry exists for
            // them and getResponse returns null for such ids.
            if (response.statusCode <= 0) {
                return;
            }
            StringBuilder sbAppend = new StringBuilder().append("");
            int i = response.statusCode;
            String key = sbAppend.append(i).toString();
            // put overwrites any earlier response with the same code, so only the latest one per
            // id is kept.
            CameraCommands.this.responses.put(key, response);
        }
    };
}
