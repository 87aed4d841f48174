package app.liveview;

import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import app.tracking.Analytics;
import app.audio.TalkListener;
import app.camera.BabyCamStatusController;
import app.camera.CameraCommands;
import app.camera.TempDetectionController;
import app.camera.ViewModeController;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.CameraSettings;
import app.device.MessageType;
import app.device.Device;
import app.device.DeviceModel;
import app.dialog.CustomDialog;
import app.host.BottomBarFragment;
import app.host.DataManager;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.ids.DrawableIds;
import app.ids.ViewIds;
import app.log.TunnelSettings;
import app.net.ServerConfig;
import app.talk.session.TalkSession;
import app.tunnel.TunnelListener;
import com.drarano.mydlink.fragment.view.BrightessPanel;
import com.drarano.mydlink.fragment.view.LullabyPanel;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.fragment.view.SpeakerPanel;
import dcp.DcpController;
import dcp.DcpDevice;

import java.io.File;
import java.util.Map;

// Liveview screen of a camera or NVR: button setup, player start handling, resolution and
// view-mode handling and the fullscreen toggle.
public class LiveviewFragment
        extends BottomBarFragment
        implements TunnelListener, View.OnClickListener,
        MydlinkCamPlayer.CameraPlayerListener, TalkListener {

    private boolean hideControls;
    String cameraUid = "";
    private boolean isHttpsEnabled;
    int videoHeight = 480;
    int audioSampleRate = 44100;
    static String LOG_TAG = "CamLiveview";
    protected LinearLayout bottomBar3;
    protected RelativeLayout bottomContainer;
    protected RelativeLayout lightPanel;
    protected RelativeLayout babyPanel;
    protected CountDownTimer recordTimer;
    protected RelativeLayout.LayoutParams controlBarParams;
    protected RelativeLayout.LayoutParams toolbarLayoutParams;
    protected LinearLayout controlsPanel;
    protected LinearLayout secondaryPanel;
    protected Button actionButton;
    private boolean alarmOn;
    protected ListView presetList;
    protected FrameLayout.LayoutParams lightPanelParams;
    protected FrameLayout.LayoutParams bottomLayoutParams;
    protected LinearLayout controlBar;
    protected MydlinkCamPlayer camPlayer;
    private boolean stateFlag;
    private boolean modeFlag;
    protected ImageView speakerIcon;
    private int gridSpan = 1;
    protected Runnable scrollRunnable;
    protected ImageButton speakerButton;
    protected ImageButton modeButtonTertiary;
    protected LinearLayout buttonRowOne;
    protected LinearLayout buttonRowTwo;
    protected LinearLayout buttonRowThree;
    protected LinearLayout buttonRowFour;
    protected ImageButton alarmButton;
    protected final ConnectStateHandler connectHandler;
    protected ImageButton lightButton;
    protected ImageButton panDownButton;
    protected ImageButton fullscreenButton;
    protected ImageButton panRightButton;
    protected ImageButton arrowModeOffButton;
    protected ImageButton arrowModeOnButton;
    protected ImageButton lightModeAutoButton;
    protected ImageButton backButton;
    protected ImageButton lightModeOffButton;
    protected ImageButton playButton;
    protected boolean active = false;
    protected ImageButton lullabyButton2;
    protected boolean busy = false;
    protected ImageButton brightnessButton2;
    protected ImageButton snapshotButton2;
    protected LinearLayout fullscreenControls;
    protected ImageButton nightModeButton;
    protected LinearLayout babyPanel2;
    protected boolean timerRunning = false;
    protected final PlayerMessageHandler liveHandler;
    protected final PlayerActionHandler uiHandler;
    protected final CountDownHandler countdownHandler;
    protected CountDownTimer countdownTimer;
    protected boolean cameraOffline = false;
    protected LinearLayout centerPanel;
    protected CustomDialog cameraDataHolder;
    protected ServerConfig.Protocol connectionType;
    protected CameraCommands cameraControl;
    protected TalkSession playbackController;
    protected TextView statusText2;
    protected Handler hideHandler;
    protected RelativeLayout overlayLayout2;
    protected RelativeLayout overlayLayout3;
    protected ViewFlipper controlFlipper;
    protected BrightessPanel brightnessPanel = null;
    protected SpeakerPanel speakerPanel = null;
    protected CameraInfo device;
    protected ViewFlipper mainFlipper;
    protected CameraSettings cameraState;
    protected LullabyPanel lullabyPanel = null;
    protected HorizontalScrollView scrollView;
    /**
     * Holds the bottom margin of bottomContainer while in fullscreen, where the margin is 0. It is
     * only meaningful between an enter and a leave.
     */
    protected int savedBottomMargin = 0;
    protected int errorFlag = 0;
    protected int bottomMarginBase = 0;
    protected int focusLevel = 0;
    protected Device.CameraCapability capability;
    protected SharedPreferences preferences;
    protected ImageView fullScreenButton;
    protected boolean babyCamDetection = false;
    protected int fullscreenMode = 0;
    protected int bottomMarginSaved = 0;
    protected ImageView controlIcon;
    protected boolean landscapeMode = false;
    protected String cameraHost;
    protected FragmentBase.ToolbarConfig loadPtzHome = null;
    protected boolean audioMuted = false;
    protected ImageView recordIcon;
    protected ImageView arrowUpIcon;
    protected CameraData cameraSession;
    protected ImageView nightIcon;
    protected ImageView lightModeIcon;
    protected ImageView lullabyIcon;
    protected ImageView fullscreenIcon;
    protected ImageView brightnessIcon;
    protected ImageView alarmIcon;
    protected ImageView micIcon;
    protected ImageView arrowModeIcon;

    /**
     * The ordinal of each constant is used as the message code sent to countdownHandler, so
     * reordering or inserting constants changes the codes the handler receives.
     */
    protected enum CountDownMessage {
        HIDE_COUNTDOWN,
        SHOW_COUNTDOWN
    }

    /**
     * 300000 ms is five minutes.
     */
    protected static long idleTimeoutMillis = 300000L;

    /**
     * Does nothing while cameraSession is null. With a fullscreen-capable session, or with the
     * camera offline, the buttons are looked up in the row containers instead of the content view.
     * Those rows must already be set, and every id must exist in its container, or the
     * setOnClickListener calls below throw a NullPointerException.
     */
    protected void initButtons() {
        if (cameraSession != null) {
            if (cameraSession.hasFullscreen() != true && cameraOffline == false) {
                playButton = (ImageButton) getContentView().findViewById(ViewIds.PLAY_BUTTON);
                panDownButton = (ImageButton) getContentView().findViewById(ViewIds.PAN_DOWN_BUTTON);
                fullscreenButton = (ImageButton) getContentView().findViewById(ViewIds.FULLSCREEN_BUTTON);
                panRightButton = (ImageButton) getContentView().findViewById(ViewIds.PAN_RIGHT_BUTTON);
                arrowModeOffButton = (ImageButton) getContentView().findViewById(ViewIds.ARROW_MODE_OFF_BUTTON);
                arrowModeOnButton = (ImageButton) getContentView().findViewById(ViewIds.ARROW_MODE_ON_BUTTON);
                lightModeAutoButton = (ImageButton) getContentView().findViewById(ViewIds.LIGHT_MODE_AUTO_BUTTON);
                backButton = (ImageButton) getContentView().findViewById(ViewIds.BACK_BUTTON);
                lightModeOffButton = (ImageButton) getContentView().findViewById(ViewIds.LIGHT_MODE_OFF_BUTTON);
                lightButton = (ImageButton) getContentView().findViewById(ViewIds.LIGHT_BUTTON);
                speakerButton = (ImageButton) getContentView().findViewById(ViewIds.SPEAKER_BUTTON);
                modeButtonTertiary = (ImageButton) getContentView().findViewById(ViewIds.MODE_BUTTON_TERTIARY);
                lullabyButton2 = (ImageButton) getContentView().findViewById(ViewIds.LULLABY_BUTTON_2);
                brightnessButton2 = (ImageButton) getContentView().findViewById(ViewIds.BRIGHTNESS_BUTTON_2);
                snapshotButton2 = (ImageButton) getContentView().findViewById(ViewIds.SNAPSHOT_BUTTON_2);
                alarmButton = (ImageButton) getContentView().findViewById(ViewIds.ALARM_BUTTON);
                nightModeButton = (ImageButton) getContentView().findViewById(ViewIds.NIGHT_MODE_BUTTON);
            } else {
                playButton = (ImageButton) buttonRowOne.findViewById(ViewIds.PLAY_BUTTON);
                panDownButton = (ImageButton) buttonRowOne.findViewById(ViewIds.PAN_DOWN_BUTTON);
                fullscreenButton = (ImageButton) buttonRowOne.findViewById(ViewIds.FULLSCREEN_BUTTON);
                panRightButton = (ImageButton) buttonRowOne.findViewById(ViewIds.PAN_RIGHT_BUTTON);
                arrowModeOffButton = (ImageButton) buttonRowTwo.findViewById(ViewIds.ARROW_MODE_OFF_BUTTON);
                arrowModeOnButton = (ImageButton) buttonRowTwo.findViewById(ViewIds.ARROW_MODE_ON_BUTTON);
                lightModeAutoButton = (ImageButton) buttonRowThree.findViewById(ViewIds.LIGHT_MODE_AUTO_BUTTON);
                backButton = (ImageButton) buttonRowThree.findViewById(ViewIds.BACK_BUTTON);
                lightModeOffButton = (ImageButton) buttonRowThree.findViewById(ViewIds.LIGHT_MODE_OFF_BUTTON);
                lightButton = (ImageButton) buttonRowFour.findViewById(ViewIds.LIGHT_BUTTON);
                speakerButton = (ImageButton) buttonRowFour.findViewById(ViewIds.SPEAKER_BUTTON);
                modeButtonTertiary = (ImageButton) buttonRowFour.findViewById(ViewIds.MODE_BUTTON_TERTIARY);
                lullabyButton2 = (ImageButton) bottomBar3.findViewById(ViewIds.LULLABY_BUTTON_2);
                brightnessButton2 = (ImageButton) bottomBar3.findViewById(ViewIds.BRIGHTNESS_BUTTON_2);
                snapshotButton2 = (ImageButton) bottomBar3.findViewById(ViewIds.SNAPSHOT_BUTTON_2);
                alarmButton = (ImageButton) bottomBar3.findViewById(ViewIds.ALARM_BUTTON);
                nightModeButton = (ImageButton) bottomBar3.findViewById(ViewIds.NIGHT_MODE_BUTTON);
            }
            playButton.setOnClickListener(this);
            panDownButton.setOnClickListener(this);
            fullscreenButton.setOnClickListener(this);
            panRightButton.setOnClickListener(this);
            arrowModeOffButton.setOnClickListener(this);
            arrowModeOnButton.setOnClickListener(this);
            lightModeAutoButton.setOnClickListener(this);
            backButton.setOnClickListener(this);
            lightModeOffButton.setOnClickListener(this);
            lightButton.setOnClickListener(this);
            speakerButton.setOnClickListener(this);
            modeButtonTertiary.setOnClickListener(this);
            lullabyButton2.setOnClickListener(this);
            brightnessButton2.setOnClickListener(this);
            snapshotButton2.setOnClickListener(this);
            alarmButton.setOnClickListener(this);
            nightModeButton.setOnClickListener(this);
            // gridSpan starts at 1, so the alternate play and pan-down backgrounds apply only when
            // it has been set to 2.
            if (gridSpan == 2) {
                playButton.setBackgroundResource(DrawableIds.PLAY_BUTTON_ALT);
                panDownButton.setBackgroundResource(DrawableIds.PAN_DOWN_BUTTON_ALT);
            }
        }
    }

    protected void stopStreaming() {
        if (cameraControl == null) return;
        cameraControl.rebootDevice();
    }

    /**
     * Only camera devices run the setup block. An NVR goes straight to the shared tail that shows
     * controls and settles the countdown. For a camera, a missing cameraControl or a busy flag
     * returns before any of that, leaving controls and countdown untouched.
     */
    @Override
    public void onCamPlay(MydlinkCamPlayer camPlayer, CameraInfo device) {
        boolean arrowModePref;
        TunnelSettings.logInfo(LOG_TAG, "onCamPlay", "start");
        if (this.device.getDeviceType() == Device.DeviceType.CAMERA_DEVICE)
        {
            if (cameraControl == null || this.busy == true) {
                return;
            }
            if (isHttpsEnabled) {
                cameraControl.setSettingsDevice(ServerConfig.Protocol.ONLY_HTTPS);
            }
            else {
                cameraControl.setSettingsDevice(ServerConfig.Protocol.ONLY_HTTP);
            }
            updateSnapshotVisibility();
            String deviceResolution = "240";
            // A null or P240 resolution, or any value not listed, keeps "240".
            if (this.device.getResolution() != null && this.device.getResolution() != Device.Resolution.P240)
                if (this.device.getResolution() == Device.Resolution.P480)
                    deviceResolution = "480";
                else if (this.device.getResolution() == Device.Resolution.P720)
                    deviceResolution = "720";
                else if (this.device.getResolution() == Device.Resolution.P1080)
                    deviceResolution = "1080";
            // Example label for a 720p device: "Resolution_Type,720,<name>,<model>".
            String cd = "Resolution_Type," + deviceResolution + ",";
            cd += device.getName() + ",";
            cd += device.getModelName();
            Analytics.getInstance(getActivity()).logEvent("Liveview",
                    "Resolution_Type", cd, 1L);
            setResolutionSelection(this.device.getResolution());
            if (capability.hasSpeaker || capability.hasNightMode) {
                updateTalkState();
            }
            if (capability.hasFullscreen) {
                startLiveview();
            }
            if (capability.hasLight) {
                refreshNightMode();
            }
            if (capability.hasArrow) {
                queryPtzSupport();
                // With arrow mode saved as on, the overlay is shown only if it is currently gone.
                // Otherwise, on a remote session, the tutorial is offered once per device.
                arrowModePref = preferences.getBoolean("arrowmode", false);
                if (arrowModePref == true) {
                    if (overlayLayout2.getVisibility() == View.GONE) {
                        setOverlayVisible(true);
                    }
                }
                else {
                    if (cameraSession.isLocal() == false) {
                        // Assumes a non-null MAC. Example: "00:1A:2B:3C:4D:5E" gives the key
                        // "isshowtutorial001a2b3c4d5e".
                        String mac = this.device.getMacAddress().replace(":", "").toLowerCase();
                        boolean showTutorial = preferences.getBoolean("isshowtutorial" + mac, true);
                        if (showTutorial == true) {
                            // The flag is committed as false before the visibility check, so the
                            // tutorial is never offered again for this MAC. This holds even when
                            // it is not shown this time because the fullscreen controls are
                            // visible.
                            preferences.edit().
                                    putBoolean("isshowtutorial" + mac, false).commit();
                            if (fullscreenControls.getVisibility() == View.GONE) {
                                showTutorial(true);
                            }
                        }
                    }
                }
            }
            if (capability.hasBrightness) {
                toggleWhiteLight();
            }
            if (babyCamDetection == true) {
                registerSensorCallbacks();
            }
            queryMicrophone();
            updateBottomBar();
            String accountName = DataManager.getAccountName(getActivity());
            // A null or empty account name counts as an unsigned local user and logs a separate
            // event in addition to Enter_Liveview.
            if (accountName == null || accountName.equals("")) {
                String cd2 = "";
                cd2 += "Unsigned_Local_Users_Liveview,";
                cd2 += device.getName() + ",";
                cd2 += device.getModelName();
                Analytics.getInstance(getActivity()).logEvent("Local_Mode_Liveview",
                        "Unsigned_Local_Users_Liveview", cd2, 1L);
            }
            String cameraLabel = "";
            cameraLabel += "Enter_Liveview,";
            cameraLabel += device.getName() + ",";
            cameraLabel += device.getModelName();
            Analytics.getInstance(getActivity()).logEvent("Liveview",
                    "Enter_Liveview", cameraLabel, 1L);
        }
        setControlsVisible(true);
        setControlsEnabled(true);
        if (scrollView != null) {
            hideHandler.post(scrollRunnable);
        }
        // Any running countdown is cancelled and timerRunning is cleared before the new decision
        // below, so only one timer exists.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            timerRunning = false;
        }
        // Over the local address the countdown depends on the stream state.
        if (cameraHost.contains("127.0.0.1") == true) {
            if (this.device.streamState.ready == true) {
                countdownHandler.obtainMessage(CountDownMessage.HIDE_COUNTDOWN.ordinal()).sendToTarget();
            }
            else {
                countdownHandler.obtainMessage(CountDownMessage.SHOW_COUNTDOWN.ordinal()).sendToTarget();
            }
        }
        else {
            // On any host other than the local address the countdown is always hidden.
            countdownHandler.obtainMessage(CountDownMessage.HIDE_COUNTDOWN.ordinal()).sendToTarget();
        }
        showStatus(false, "");
    }

    /**
     * Does nothing while cameraSession is null. The microphone capability gates the speaker and
     * alarm icons: without a mic both stay hidden whatever their own flags say.
     */
    protected void updateLayout() {
        if (cameraSession == null) {
            return;
        }
        if (cameraSession.hasFullscreen()) {
            fullScreenButton.setVisibility(View.VISIBLE);
        }
        else {
            fullScreenButton.setVisibility(View.GONE);
        }
        if (capability.hasMic) {
            micIcon.setVisibility(View.VISIBLE);
            if (capability.hasSpeaker) {
                speakerIcon.setVisibility(View.VISIBLE);
            }
            else {
                speakerIcon.setVisibility(View.GONE);
            }
            if (capability.hasAlarm) {
                alarmIcon.setVisibility(View.VISIBLE);
            }
            else {
                alarmIcon.setVisibility(View.GONE);
            }
        }
        else {
            speakerIcon.setVisibility(View.GONE);
            alarmIcon.setVisibility(View.GONE);
            micIcon.setVisibility(View.GONE);
        }
        if (capability.hasArrow) {
            arrowModeIcon.setVisibility(View.VISIBLE);
            lullabyIcon.setVisibility(View.VISIBLE);
        }
        else {
            arrowModeIcon.setVisibility(View.GONE);
            lullabyIcon.setVisibility(View.GONE);
        }
        if (capability.hasSpeaker || capability.hasNightMode) {
            nightIcon.setVisibility(View.VISIBLE);
        }
        else {
            nightIcon.setVisibility(View.GONE);
        }
        if (capability.hasLight) {
            lightModeIcon.setVisibility(View.VISIBLE);
        }
        else {
            lightModeIcon.setVisibility(View.GONE);
        }
        if (capability.hasFullscreen) {
            fullscreenIcon.setVisibility(View.VISIBLE);
        }
        else {
            fullscreenIcon.setVisibility(View.GONE);
        }
        if (capability.hasBrightness) {
            brightnessIcon.setVisibility(View.VISIBLE);
        }
        else {
            brightnessIcon.setVisibility(View.GONE);
        }
        // An alpha of 102 out of 255 shows the control icon at about 40% opacity, and the icon
        // stops taking input.
        if (device.isAvailable() == false) {
            controlIcon.getBackground().setAlpha(102);
            controlIcon.setEnabled(false);
        }
        mainFlipper.setDisplayedChild(0);
        // These reads record the current layout values as a baseline: errorFlag holds the
        // mainFlipper height, focusLevel holds the centerPanel top margin, and fullscreenMode
        // holds the scrollView top margin. scrollView must already be set or this throws.
        bottomLayoutParams =  (FrameLayout.LayoutParams) overlayLayout2.getLayoutParams();
        bottomMarginBase = bottomLayoutParams.bottomMargin;
        lightPanelParams = (FrameLayout.LayoutParams) mainFlipper.getLayoutParams();
        errorFlag = lightPanelParams.height;
        controlBarParams = (RelativeLayout.LayoutParams) centerPanel.getLayoutParams();
        focusLevel = controlBarParams.topMargin;
        toolbarLayoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        fullscreenMode = toolbarLayoutParams.topMargin;
        bottomMarginSaved = toolbarLayoutParams.bottomMargin;
        controlFlipper.setDisplayedChild(0);
        // For a multi-channel device, child 6 is shown only when the DCP device has a name or is
        // not configured and is also not registered. Every other case, including no DCP device,
        // stays on child 0.
        if (device.isMultiChannel()) {
            DcpDevice dcpDevice = DcpController.getInstance(getActivity()).getDevice();
            if (dcpDevice != null) {
                if (TextUtils.isEmpty(dcpDevice.getName()) && dcpDevice.isConfigured()) {
                    controlFlipper.setDisplayedChild(0);
                }
                else {
                    controlFlipper.setDisplayedChild(dcpDevice.isRegistered() ? 0:6);
                }
            }
        }
        if (babyCamDetection == true) {
            babyPanel2.setVisibility(View.VISIBLE);
            if (capability.hasTemperature) {
                overlayLayout3.setVisibility(View.VISIBLE);
            }
            else {
                overlayLayout3.setVisibility(View.GONE);
            }
            if (capability.hasBaby) {
                babyPanel.setVisibility(View.VISIBLE);
            }
            else {
                babyPanel.setVisibility(View.GONE);
            }
            if (capability.hasLightPanel) {
                lightPanel.setVisibility(View.VISIBLE);
            }
            else {
                lightPanel.setVisibility(View.GONE);
            }
        }
        else {
            babyPanel2.setVisibility(View.GONE);
        }

        overlayLayout2.setVisibility(View.GONE);
        fullscreenControls.setVisibility(View.GONE);
        centerPanel.setVisibility(View.INVISIBLE);
        updateMicIcon();
        updateFullscreenUi();
        // This runs after the capability checks on purpose. For an NVR it hides every camera
        // control regardless of the visibility set above. For a camera it restores view, light,
        // mode and talk state from cameraState.
        if (device.getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
            selectViewTab(cameraState.viewMode);
            selectLightMode(cameraState.lightMode);
            updateModeButtons(cameraState.modeIndex);
            updateTalkButton(cameraState.talkState);
            if (capability.hasArrow) {
                refreshArrowMode();
            }
            setResolutionSelection(device.getResolution());
        }
        else if (device.getDeviceType() == Device.DeviceType.NVR_DEVICE) {
            if (capability.hasArrow) {
                preferences.edit().putBoolean("arrowmode", capability.hasArrow);
                lullabyIcon.setVisibility(View.GONE);
                arrowModeIcon.setVisibility(View.GONE);
            }
            micIcon.setVisibility(View.GONE);
            speakerIcon.setVisibility(View.GONE);
            alarmIcon.setVisibility(View.GONE);
            nightIcon.setVisibility(View.GONE);
            lightModeIcon.setVisibility(View.GONE);
            fullscreenIcon.setVisibility(View.GONE);
            brightnessIcon.setVisibility(View.GONE);
            controlIcon.setVisibility(View.GONE);
            babyPanel2.setVisibility(View.GONE);
            arrowUpIcon.setVisibility(View.GONE);
            recordIcon.setVisibility(View.GONE);
        }
        setControlsEnabled(true);
        camPlayer.setPtzViewEnable(false);
    }

    /**
     * Returns false when there is no player or no surface yet, so callers need no null checks.
     */
    protected boolean isVideoReady() {
        if (camPlayer == null || camPlayer.getSurfaceView() == null) {
            return false;
        }
        return camPlayer.getSurfaceView().isReady();
    }

    protected void resetState() {
        this.active = false;
        setAudioEnabled(this.audioMuted);
        updateMicIcon();
        if (playbackController != null) {
            playbackController.release();
        }
    }

    /**
     * Looks for filesDir/cert/<mac>.pem, with the MAC lowercased and its colons removed. Example:
     * "00:1A:2B:3C:4D:5E" maps to cert/001a2b3c4d5e.pem. Only existence is checked, not the file's
     * content.
     */
    protected boolean hasCertificate(String mac) {
        String compactMac = mac.replace(":", "").toLowerCase();
        String baseDir = getActivity().getFilesDir().getPath() + "/cert";
        String certName = compactMac + ".pem";
        File certFile = new File(baseDir + "/" + certName);
        if (certFile.exists()) return true;
        return false;
    }

    /**
     * The settings protocol is switched to HTTPS for NIPCA and APPRO models and to HTTP for any
     * other or unknown model, for the calls below. It is then set back to connectionType, so later
     * commands use the connection's own protocol again.
     */
    protected void registerSensorCallbacks() {
        if (cameraControl == null) return;
        if (capability.hasTemperature) {
            cameraControl.getTempDetection(new TempDetectionController.TempMapListener() {
                @Override
                public void onResult(Map data) {
                    if (data == null) {
                        TunnelSettings.logError(LOG_TAG, "getTempDetection", "return null");
                        return;
                    }
                    // Only "C" and "F" change the unit. A missing or other value leaves
                    // cameraState.celsius as it was.
                    String scale = (String) data.get("unit");
                    if (scale != null) {
                        if (scale.equals("C") == true) {
                            cameraState.celsius = true;
                        }
                        else if (scale.equals("F") == true) {
                            cameraState.celsius = false;
                        }
                    }
                }
            });
        }
        DeviceModel model = this.device.getModel();
        if (model != null) {
            if (model == DeviceModel.NIPCA || model == DeviceModel.APPRO) {
                cameraControl.setSettingsDevice(ServerConfig.Protocol.ONLY_HTTPS);
            }
            else {
                cameraControl.setSettingsDevice(ServerConfig.Protocol.ONLY_HTTP);
            }
        }
        else {
            cameraControl.setSettingsDevice(ServerConfig.Protocol.ONLY_HTTP);
        }
        cameraControl.sendTimeSync(true, new BabyCamStatusController.StatusListener() {
            @Override
            public void onStatus(Map status) {
                if (status == null) {
                    TunnelSettings.logError(LOG_TAG, "updateBabyCamStatus", "return null");
                    return;
                }
                // Each key is handled only when present, so a partial status map updates only
                // those fields and posts only their messages. Each message uses its own code (128,
                // 112, 144, 147, 148) with BABY_STATUS as the object.
                String mdState = (String) status.get("md1");
                String auState = (String) status.get("audio_detected");
                String tdState = (String) status.get("td");
                String tpCelsius = (String) status.get("tpC");
                String tpFahren = (String) status.get("tpF");
                if (mdState != null) {
                    if (mdState.equals("on") == true) {
                        cameraState.motionDetected = true;
                    }
                    else {
                        cameraState.motionDetected = false;
                    }
                    uiHandler.sendMessage(uiHandler.obtainMessage(128, MessageType.BABY_STATUS));
                }
                if (auState != null) {
                    if (auState.equals("on") == true) {
                        cameraState.audioDetected = true;
                    }
                    else {
                        cameraState.audioDetected = false;
                    }
                    uiHandler.sendMessage(uiHandler.obtainMessage(112, MessageType.BABY_STATUS));
                }
                // Thermal state mapping: "cold" is -1, "normal" is 1, "hot" is 2, and any other
                // present value is 0.
                if (tdState != null) {
                    if (tdState.equals("cold") == true) {
                        cameraState.thermalState = -1;
                    }
                    else if (tdState.equals("normal") == true) {
                        cameraState.thermalState = 1;
                    }
                    else if (tdState.equals("hot") == true) {
                        cameraState.thermalState = 2;
                    }
                    else {
                        cameraState.thermalState = 0;
                    }
                    uiHandler.sendMessage(uiHandler.obtainMessage(144, MessageType.BABY_STATUS));
                }
                // Both temperature strings are always stored, but a message is posted only for the
                // unit currently selected. After a unit change the other value is already current.
                if (tpCelsius != null) {
                    cameraState.tempCelsius = tpCelsius;
                    if (cameraState.celsius == true) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(147, MessageType.BABY_STATUS));
                    }
                }
                if (tpFahren != null) {
                    cameraState.tempFahrenheit = tpFahren;
                    if (cameraState.celsius == false) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(148, MessageType.BABY_STATUS));
                    }
                }
            }
        });
        cameraControl.setSettingsDevice(connectionType);
    }

    /**
     * The tab is selected and controls are disabled before the camera answers. When the mode
     * differs, cameraState.viewMode is only updated from the camera's reply, and the VIEWMODE
     * message carries the mode the camera returned, which may differ from tabIndex. When it is
     * unchanged, the message is posted at once with tabIndex.
     */
    protected void setViewMode(int tabIndex) {
        selectViewTab(tabIndex);
        setControlsEnabled(false);
        setRecordButtonEnabled(false);
        showMainPage();
        scheduleHide();
        if (cameraState.viewMode != tabIndex) {
            cameraControl.sendViewMode(tabIndex, new ViewModeController.ViewModeListener() {
                @Override
                public void onResult(int mode) {
                    cameraState.viewMode = mode;
                    uiHandler.sendMessage(uiHandler.obtainMessage(mode, MessageType.VIEWMODE));
                }
            });
            return;
        }
        uiHandler.sendMessage(uiHandler.obtainMessage(tabIndex, MessageType.VIEWMODE));
    }

    /**
     * A null argument clears the stored session without refreshing anything. A non-null one is
     * stored under "id_camera_data" first, then buttons, data, layout and bar config are set up in
     * that order.
     */
    public void setCameraData(CameraData cameraData) {
        this.cameraSession = cameraData;
        if (cameraData != null) {
            this.setData("id_camera_data", cameraData);
            initButtons();
            initData();
            updateLayout();
            setBarConfig(createBarConfig());
        }
    }

    /**
     * Flips landscapeMode on every call. Entering saves the bottom margin of bottomContainer and
     * sets it to 0. Leaving restores savedBottomMargin, so a leave is only correct after a
     * matching enter. Any zoom above 1.0 is reset in both directions.
     */
    protected void toggleFullScreen() {
        landscapeMode = !landscapeMode;
        if (landscapeMode == true) {
            fullScreenButton.setBackgroundResource(DrawableIds.FULLSCREEN_ENTER_ICON);
            ((HostActivity) this.getActivity()).putHostData("id_hide_masterview", null);
            setBarConfig(null);
            refreshControls();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomContainer.getLayoutParams();
            // Saved before zeroing so the leave branch can put the same margin back. A second
            // enter without a leave would overwrite it with 0.
            savedBottomMargin = layoutParams.bottomMargin;
            layoutParams.bottomMargin = 0;
            bottomContainer.setLayoutParams(layoutParams);
            String cd = "";
            cd += "Enter_Full_Screen_Liveview,";
            cd += device.getName() + ",";
            cd += device.getModelName();
            Analytics.getInstance(getActivity()).logEvent("Full_Screen_Liveview",
                    "Enter_Full_Screen_Liveview", cd, 1L);
        }
        else {
            fullScreenButton.setBackgroundResource(DrawableIds.FULLSCREEN_EXIT_ICON);
            ((HostActivity) this.getActivity()).putHostData("id_show_masterview", null);
            setBarConfig(loadPtzHome);
            refreshControls();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomContainer.getLayoutParams();
            layoutParams.bottomMargin = savedBottomMargin;
            bottomContainer.setLayoutParams(layoutParams);
            // For an NVR the title is reset to the device name and the bar config is applied again
            // after the generic restore above.
            if (device.getDeviceType() == Device.DeviceType.NVR_DEVICE) {
                loadPtzHome.title = device.getName();
                setBarConfig(loadPtzHome);
            }
        }

        if (device.getZoom() > 1.0) {
            camPlayer.resetZoom();
        }
    }
}
