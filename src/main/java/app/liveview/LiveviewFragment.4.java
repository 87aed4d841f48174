package app.liveview;

import android.animation.ObjectAnimator;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.audio.TalkListener;
import app.audio.TalkState;
import app.camera.AudioController;
import app.camera.CameraCommands;
import app.camera.WhiteLightController;
import app.device.CameraInfoSource;
import app.device.DeviceModel;
import app.dialog.CustomDialog;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.log.AppLog;
import app.playback.PlaybackMainPage;
import app.device.ActionType;
import app.device.AudioSettings;
import app.device.CameraData;
import app.device.CameraDevice;
import app.device.RecordSettings;
import app.res.DimenRes;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ViewIds;
import app.talk.TalkSession;
import app.tunnel.TunnelListener;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;
import app.wifi.WifiUtil;
import camera.connection.ComponentRegistry;
import camera.connection.PlayerController;
import camera.connection.PlayerRegistry;
import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.fragment.view.SpeakerPanel;
import com.drarano.sw1.utils.aacc;
import java.io.File;
import java.util.Map;

public class LiveviewFragment extends BottomBarFragment implements TunnelListener,
        View.OnClickListener, MydlinkCamPlayer.CameraPlayerListener, TalkListener {

    static String LOG_TAG = "CamLiveview";
    protected RelativeLayout previewLayout;
    protected FrameLayout.LayoutParams lightPanelParams;
    protected FrameLayout.LayoutParams bottomLayoutParams;
    protected LinearLayout controlBar;
    protected RelativeLayout.LayoutParams controlBarParams;
    protected RelativeLayout.LayoutParams toolbarLayoutParams;
    protected Button actionButton;
    protected MediaView mediaView;
    protected MydlinkCamPlayer camPlayer;
    protected PlayerController recorder;
    protected CameraCommands cameraControl;
    protected TunnelManager tunnelManager;
    protected LinearLayout bottomBar2;
    protected LinearLayout buttonRowThree;
    protected ImageView recordIcon;
    protected ImageView arrowUpIcon;
    protected CameraDevice device;
    protected ImageView arrowDownIcon;
    protected RecordSettings cameraState;
    protected ObjectAnimator blinkAnimator;
    protected ImageView alarmIcon;
    protected CameraInfoSource.CameraCapability deviceState;
    protected CountDownTimer recordTimer;
    protected ImageView lullabyIcon;
    protected ImageView nightIcon;
    protected CustomDialog activeDialog;
    protected ImageView panIcon;
    protected CustomDialog errorDialog;
    protected ImageView hintIcon;
    protected CustomDialog disconnectDialog;
    protected ImageView brightnessIcon;
    protected ImageView lightModeIcon;
    protected CustomDialog alertDialog;
    protected ImageView fullscreenIcon;
    protected ImageView fullscreenIcon2;
    protected CustomDialog appDialog;
    protected ImageView statusIcon;
    protected CustomDialog infoDialog;
    protected TextView titleText;
    protected CountDownTimer countdownTimer;
    protected ImageButton lightModeOffButton;
    protected ImageButton lightButton;
    protected RelativeLayout bottomContainer;
    protected ImageButton speakerButton;
    protected HorizontalScrollView scrollView;
    protected ImageButton modeButtonTertiary;
    protected ViewFlipper mainFlipper;
    protected ViewFlipper controlFlipper;
    protected RelativeLayout overlayLayout2;
    protected ImageButton fullScreenButton;
    protected TalkSession playbackController;
    protected LinearLayout centerPanel;
    protected ImageButton snapshotButton;
    protected LinearLayout babyPanel2;
    protected SpeakerPanel speakerPanel = null;
    protected boolean timerRunning = false;
    protected boolean needsReconnect = false;
    protected boolean connectedFlag = false;
    protected boolean saveSnapShot = false;
    protected boolean isDualStream = false;
    protected boolean audioEnabled = false;
    protected boolean babyCamDetection = false;
    protected boolean cameraOffline = false;
    protected FragmentBase.ToolbarConfig titleBarInfo = null;
    protected boolean controlsVisible = true;
    protected boolean landscapeFlag = false;
    protected int originalBottomMargin = 0;
    protected int originalHeight = 0;
    protected int originalOverlayBottomMargin = 0;
    protected int originalTopMargin = 0;
    protected int originalScrollTopMargin = 0;
    protected int originalScrollBottomMargin = 0;
    protected boolean busy = false;
    protected long recordedSeconds = 0L;
    String h264Path = "";
    String rawAudioPath = "";
    String wavPath = "";
    String aacPath = "";
    String videoPath = "";
    String outputPath = "";
    int videoWidth = 320;
    int videoHeight = 480;
    int audioSampleRate = 44100;
    private final int audioBitrate;
    private final int audioChannels;
    private boolean micEnabled;
    private boolean hideControls;
    private boolean alarmOn;
    protected final PlayerActionHandler uiHandler;
    protected CameraData cameraSession;

    /**
     * Stops playback and detaches this fragment from the player, the registries and the tunnel.
     * device must be non-null, because its uid and tunnel id are read without a check.
     */
    protected void releasePlayer() {

        if(countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
            timerRunning = false;
        }
        if (camPlayer != null) {
            camPlayer.setPaused(true);

        }

        // Both registries are cleared by uid even when camPlayer was never created.
        ComponentRegistry.getInstance().unregister(device.getUid());
        PlayerRegistry.getInstance().unregister(device.getUid());

        if (recorder != null) {

            recorder = null;
        }

        if (tunnelManager != null) {
            tunnelManager.closeTunnel(device.getTunnelId());
            // After removal, this fragment gets no more callbacks from the tunnel manager.
            tunnelManager.removeListener(this);
        }
    }

    /**
     * micEnabled is set to true before the asynchronous query, and only the callback can set it
     * back to false. A null map, a null model or a missing key leaves it true.
     */
    protected void queryMicrophone() {

        if (cameraControl == null)
            return;

        final DeviceModel model = device.getModel();

        try {
            micEnabled = true;
            cameraControl.getMicrophone(new AudioController.MapCallback() {
                @Override
                public void onResult(Map map) {
                    if (map == null) {
                        AppLog.debug(LOG_TAG, "getMicrophone", "return null");
                        return;
                    }

                    if (model != null) {
                        String m1;
                        String m2;
                        // ALPHA models report the flag under "AudioEnable" and all other models
                        // under "enable".
                        if (model == DeviceModel.ALPHA) {
                            m1 = (String) map.get("AudioEnable");
                        } else {
                            m1 = (String) map.get("enable");
                        }

                        if (m1 != null) {
                            m2 = m1.toLowerCase();
                            // Only "0" or "no", in any case, count as off; any other value keeps
                            // the microphone on.
                            if (m2.equals("0") || m2.equals("no")) {
                                micEnabled = false;
                                uiHandler.sendMessage(uiHandler.obtainMessage(0, ActionType.MIC_STATUS));
                            }
                        }
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onLeftButtonClick() {

    }

    /**
     * Controls always end up visible: both branches either show them or find them already shown.
     * Camera state is restored only for camera devices.
     */
    protected void refreshControls() {

        LiveviewFragment.this.showMainPage();
        if (cameraOffline || landscapeFlag) {

            setControlsVisible(true);
        } else {

            if (!controlsVisible) {

                setControlsVisible(true);
            }
        }
        LiveviewFragment.this.initButtons();

        if (LiveviewFragment.this.device.getDeviceType() == CameraInfoSource.DeviceType.CAMERA_DEVICE) {

            setResolutionSelection(device.getResolution());

            selectLightMode(LiveviewFragment.this.cameraState.lightMode);
            selectViewTab(LiveviewFragment.this.cameraState.viewTab);
            updateModeButtons(LiveviewFragment.this.cameraState.whiteLightMode);

            // The arrow mode is refreshed only when the device supports recording.
            if (deviceState.recordSupported) {
                refreshArrowMode();
            }
        }
    }

    /**
     * The on/off icon follows AudioSettings, and micSupported picks the enabled or disabled
     * variant.
     */
    protected  void updateMicIcon(){
        if (deviceState.micSupported){

            int icon = AudioSettings.isAudioOn() ? DrawableIds.MIC_ON_ENABLED : DrawableIds.MIC_OFF_ENABLED;
            arrowUpIcon.setBackgroundResource(icon);

        } else {

            int icon = AudioSettings.isAudioOn() ? DrawableIds.MIC_ON_DISABLED : DrawableIds.MIC_OFF_DISABLED;
            arrowUpIcon.setBackgroundResource(icon);
        }

    }

    @Override
    protected void onRightButtonClick() {

        if (busy) {
            return;
        }

        // The settings menu is not opened while busy is set.
        LiveviewFragment.this.openFragment(new CameraSettingsFragment(), "CamMenu");
    }

    /**
     * Order matters: landscapeFlag is set before refreshControls so the controls are forced
     * visible. The bottom margin is saved before it is zeroed so exitFullscreen can restore it.
     */
    protected void enterFullscreen() {
        landscapeFlag = true;
        setBarConfig(null);
        refreshControls();
        FrameLayout.LayoutParams bottomParams = (FrameLayout.LayoutParams) bottomContainer.getLayoutParams();
        originalBottomMargin= bottomParams.bottomMargin;
        bottomParams.bottomMargin= 0;
        bottomContainer.setLayoutParams(bottomParams);
        int titleHeight  = (int)getResources().getDimension(DimenRes.TITLE_BAR_HEIGHT);
        // The title bar's height is given back to the view, e.g. an originalHeight of 600 and a
        // title of 48 give 552.
        lightPanelParams.height = originalHeight - titleHeight;
        mainFlipper.setLayoutParams(lightPanelParams);

        bottomLayoutParams.bottomMargin = originalOverlayBottomMargin - titleHeight;
        overlayLayout2.setLayoutParams(bottomLayoutParams);

        controlBarParams.topMargin =0;
        centerPanel.setLayoutParams(controlBarParams);

        toolbarLayoutParams.topMargin = 0;
        toolbarLayoutParams.bottomMargin =0;
        scrollView.setLayoutParams(toolbarLayoutParams);
        controlFlipper.setVisibility(View.GONE);
    }

    /**
     * talkState uses -1 for not yet known, 10 for unsupported and 1 for talking. Each message
     * carries the state as what and DGTALKIE as obj.
     */
    protected void updateTalkState() {
        boolean recording = playbackController.getState() == TalkState.P2T_TALKING;
        nightIcon.setSelected(recording);
        // Talk counts as unsupported only when neither talk nor the fallback is available and the
        // device is not on remote access.
        boolean talkUnsupported = !deviceState.talkSupported && !deviceState.talkFallback && !device.isRemoteAccess();

        if (talkUnsupported) {
            cameraState.talkState = 10;
            uiHandler.sendMessage(uiHandler.obtainMessage(10, ActionType.DGTALKIE));
            return;

        }
        int talkState = cameraState.talkState;

        // A known state is replayed without asking the camera. State 1 also starts the talk
        // session if it is not already running.
        if (talkState != -1) {
            Handler handler = uiHandler;
            handler.sendMessage(handler.obtainMessage(talkState, ActionType.DGTALKIE));

            if (cameraState.talkState == 1) {
                if (!playbackController.isRunning()) {
                    playbackController.start();
                }
            }
            return;
        } else {
            // State unknown yet: ask the camera and report the answer to the handler
            cameraControl.queryTalkState(new AudioController.IntCallback() {

                @Override
                public void onResult(final int state) {

                    // Caching the answer means the next call takes the branch above and skips the
                    // query.
                    cameraState.talkState = state;
                    if (state == 1) {
                        if (!playbackController.isRunning()) {
                            playbackController.start();
                        }
                    }

                    uiHandler.sendMessage(uiHandler.obtainMessage(state, ActionType.DGTALKIE));
                }

            });
        }
    }

    /**
     * Restores every margin and height that enterFullscreen changed, from the saved originals.
     */
    protected void exitFullscreen() {
        landscapeFlag = false;
        setBarConfig(titleBarInfo);
        refreshControls();
        FrameLayout.LayoutParams bottomParams = (FrameLayout.LayoutParams) bottomContainer.getLayoutParams();
        bottomParams.bottomMargin= originalBottomMargin;
        bottomContainer.setLayoutParams(bottomParams);

        lightPanelParams.height = originalHeight;
        mainFlipper.setLayoutParams(lightPanelParams);

        bottomLayoutParams.bottomMargin = originalOverlayBottomMargin;
        overlayLayout2.setLayoutParams(bottomLayoutParams);

        controlBarParams.topMargin =originalTopMargin;
        centerPanel.setLayoutParams(controlBarParams);

        toolbarLayoutParams.topMargin = originalScrollTopMargin;
        toolbarLayoutParams.bottomMargin =originalScrollBottomMargin;
        scrollView.setLayoutParams(toolbarLayoutParams);
        controlFlipper.setVisibility(View.VISIBLE);
        // NVR devices reapply the title with the device name, so titleBarInfo must be non-null
        // here.
        if (device.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
            titleBarInfo.title = device.getName();
            setBarConfig(titleBarInfo);
        }
    }

    /**
     * 1 shows the active icon and 2, 10 or -1 show the idle one; any other value leaves the icon
     * unchanged.
     */
    protected void updateTalkButton(int talkState) {
        switch (talkState) {
            case 1:

                nightIcon.setBackgroundResource(DrawableIds.TALK_ACTIVE);
                break;
            case  2:
            case  10:
            case -1:
                nightIcon.setBackgroundResource(DrawableIds.TALK_IDLE);
                break;
            default:
                break;
        }
    }

    /**
     * Same pattern as updateTalkState: 10 means unsupported, -1 triggers one query, and the answer
     * is cached in cameraState.
     */
    protected void updateWhiteLightState() {
        if (!deviceState.whiteLightSupported && !device.isRemoteAccess()) {
            cameraState.whiteLightMode = 10;
            uiHandler.sendMessage(uiHandler.obtainMessage(10, ActionType.WHITELIGHT));
            return;

        }
        int lightState = cameraState.whiteLightMode;
        if (lightState != -1) {

            uiHandler.sendMessage(uiHandler.obtainMessage(lightState, ActionType.WHITELIGHT));

            return;
        } else {
            cameraControl.queryWhiteLight(new WhiteLightController.WhiteLightListener() {

                @Override
                public void onResult(final int mode) {

                    cameraState.whiteLightMode = mode;

                    uiHandler.sendMessage(uiHandler.obtainMessage(mode, ActionType.WHITELIGHT));

                }
            });
        }
    }

    protected void setLullabyIconEnabled(boolean enabled) {
        // 102 is 40% of 255, so a disabled icon is drawn at 40% opacity.
        lullabyIcon.getBackground().setAlpha(enabled ? 255 : 102);
        lullabyIcon.setEnabled(enabled);
    }

    /**
     * Mode 1 selects speakerButton, 2 selects modeButtonTertiary and 3 selects lightButton; -1 and
     * 10 clear all three. An unknown mode leaves the selection unchanged, but the controls are
     * still re-enabled below.
     */
    protected void updateModeButtons(int mode) {
        switch (mode) {
            case 3:
                this.lightButton.setSelected(true);
                this.speakerButton.setSelected(false);
                this.modeButtonTertiary.setSelected(false);
                this.brightnessIcon.setBackgroundResource(DrawableIds.LIGHT_MODE_3);
                break;
            case 2:
                this.lightButton.setSelected(false);
                this.speakerButton.setSelected(false);
                this.modeButtonTertiary.setSelected(true);
                this.brightnessIcon.setBackgroundResource(DrawableIds.LIGHT_MODE_2);
                break;
            case 1:
                this.lightButton.setSelected(false);
                this.speakerButton.setSelected(true);
                this.modeButtonTertiary.setSelected(false);
                this.brightnessIcon.setBackgroundResource(DrawableIds.LIGHT_MODE_1);
                break;
            case -1:
            case 10:
                this.lightButton.setSelected(false);
                this.speakerButton.setSelected(false);
                this.modeButtonTertiary.setSelected(false);
                this.brightnessIcon.setBackgroundResource(DrawableIds.LIGHT_MODE_OFF);
                break;
            default:
                break;
        }
        setControlsEnabled(true);
    }

    /**
     * Nothing happens without an activity or a session. A ready, online session gets the tab
     * toolbar; otherwise the base class handles the config.
     */
    @Override
    protected void setBarConfig(FragmentBase.ToolbarConfig config) {
        if ((getActivity() == null))
            return;

        if (this.cameraSession == null)
            return;

        if ((this.cameraSession.isReady() == true) && (cameraOffline == false)) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View toolbarView = inflater.inflate(LayoutIds.TOOLBAR_LAYOUT, null);
            ViewGroup container = this.getTitleBarContainer();
            TextView titleText = toolbarView.findViewById(ViewIds.TITLE_TEXT);

            ImageButton liveTab = toolbarView.findViewById(ViewIds.TAB_LIVE);
            ImageButton playbackTab = toolbarView.findViewById(ViewIds.TAB_PLAYBACK);
            ImageButton settingsTab = toolbarView.findViewById(ViewIds.TAB_SETTING);
            ImageButton multiviewTab = toolbarView.findViewById(ViewIds.TAB_MULTIVIEW);
            ImageButton removeTab = toolbarView.findViewById(ViewIds.TAB_REMOVE);
            ImageButton firmwareTab = toolbarView.findViewById(ViewIds.TAB_FIRMWARE);

            liveTab.setSelected(true);

            playbackTab.setSelected(false);
            settingsTab.setSelected(false);
            multiviewTab.setSelected(false);
            removeTab.setSelected(false);
            firmwareTab.setSelected(false);

            // Multiview needs a PLUS group, a non-plus device and at least two devices; a list of
            // one hides it.
            if ((this.cameraSession.getGroupType() == CameraData.GroupType.PLUS) && (this.cameraSession.getDevice().isPlusDevice() == false) && (this.cameraSession.getDeviceList().size() >= 2)) {
                multiviewTab.setVisibility(View.VISIBLE);
            } else {
                multiviewTab.setVisibility(View.GONE);
            }

            // NVR devices lose settings, playback and multiview whatever the checks above decided.
            if (this.cameraSession.getDevice().getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
                settingsTab.setVisibility(View.GONE);
                playbackTab.setVisibility(View.GONE);
                multiviewTab.setVisibility(View.GONE);
            }

            // Playback is hidden when the matching capability is unsupported or locked. Firmware
            // and remove are shown only for non-plus devices.
            if (this.cameraSession.getDevice().isPlusDevice() == true) {
                if ((this.cameraSession.getDevice().getPlusCapability().supported == false) || (this.cameraSession.getDevice().getPlusCapability().locked == true)) {
                    playbackTab.setVisibility(View.GONE);
                }
            } else {
                if ((this.cameraSession.getDevice().getLiteCapability().supported == false) || (this.cameraSession.getDevice().getLiteCapability().locked == true)) {
                    playbackTab.setVisibility(View.GONE);
                }
                firmwareTab.setVisibility(View.VISIBLE);
                removeTab.setVisibility(View.VISIBLE);
            }

            // With a null config the toolbar is built and wired up but never attached, so the
            // current title bar stays.
            if (config != null) {

                titleText.setText(config.title);

                titleText.setTextColor(config.titleColor);

                toolbarView.setBackgroundColor(config.backgroundColor);

                container.removeAllViews();
                container.addView(toolbarView);
                container.setVisibility(View.VISIBLE);
            }
            playbackTab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    LiveviewFragment.this.openFragment(new PlaybackMainPage(), "PlaybackMainpageLand");
                }
            });
            settingsTab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    // START_SETTING is sent only when the session is ready and hideControls is
                    // set; otherwise the request flag is set and the click ends here.
                    if(!(LiveviewFragment.this.cameraSession.isReady() == true && LiveviewFragment.this.hideControls == true)) {
                        // Remember the request and stop the player first
                        saveSnapShot = true;
                        if (camPlayer != null) {
                            camPlayer.setPaused(false);
                        }
                        return;
                    }

                    uiHandler.sendMessage(uiHandler.obtainMessage(0, ActionType.START_SETTING));
                }
            });

            multiviewTab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    // Same gate as the settings tab, with isDualStream recording the request.
                    if(!(LiveviewFragment.this.cameraSession.isReady() == true && LiveviewFragment.this.hideControls == true)) {
                        isDualStream = true;
                        if (camPlayer != null) {
                            camPlayer.setPaused(false);
                        }
                        return;
                    }

                    uiHandler.sendMessage(uiHandler.obtainMessage(0, ActionType.START_MULTIVIEW));
                }
            });

            // Unlike the playback, settings and multiview tabs, the firmware and remove tabs open
            // without checking busy.
            firmwareTab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    LiveviewFragment.this.openFragment(new FirmwareFragment(LiveviewFragment.this.cameraSession), "CamFirmware");
                }
            });

            removeTab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    LiveviewFragment.this.openFragment(new RemoveDeviceFragment(), "CamRemoveDevice");
                }
            });
        } else {
            super.setBarConfig(config);
        }
    }

    public void breakRecord() {
        try {
            // busy is cleared before anything that can throw, so the tabs and the right button
            // respond again even when the catch below ends the method early.
            busy = false;

            setData("id_camera_recording", "false");
            if(babyCamDetection){
                babyPanel2.setVisibility(View.VISIBLE);
            }
            recorder.stopRecording();
            setControlsEnabled(true);
            bottomBar2.setVisibility(View.GONE);
            recordIcon.setBackgroundResource(DrawableIds.RECORD_ICON);
            setRecordButtonEnabled(false);

            if(blinkAnimator != null){
                blinkAnimator.cancel();
                blinkAnimator = null;
            }
            if(recordTimer != null){
                recordTimer.cancel();
                recordTimer = null;
            }

            String dir = getRecordingDirectory();
            String timeName = mediaView.getRecordName();
            // The stream's actual size replaces the 320x480 defaults before the paths and the task
            // are built.
            videoWidth = mediaView.getResW();
            videoHeight = mediaView.getResH();

            // Worked example: dir "/rec" and timeName "T1" give "/rec/T1.h264", "/rec/audio.raw"
            // and "/rec/video.mp4".
            h264Path = dir + "/" + timeName + ".h264";
            rawAudioPath = dir + "/audio.raw";
            wavPath = dir + "/audio.wav";
            aacPath = dir + "/audio.aac";
            videoPath = dir + "/video.mp4";
            outputPath = dir + timeName + ".mp4";

            File inputFile2 = new File(rawAudioPath);
            // Without raw audio there is nothing to mux, so the recordings are deleted and no task
            // is posted.
            if (!inputFile2.exists()) {
                AppLog.debug(LOG_TAG,"breakRecord", "audio raw file not found");
                deleteRecordings();
                return;
            }
            convertPcmToWave(rawAudioPath, wavPath);

            // Muxing continues once the wave file has been written
            Handler uiHandle = new Handler();
            // Muxing resumes on this thread's looper after 1500 ms, so the wave file written by
            // convertPcmToWave has time to finish; BreakRecordTask receives the raw audio file and
            // the time-based name that the paths above were built from.
            uiHandle.postDelayed(new BreakRecordTask(this,inputFile2,timeName),1500);

        } catch (Exception e) {
            AppLog.error(LOG_TAG,"breakRecord", "breakRecord Exception");
            e.printStackTrace();
        }
    }

    protected void setMicIconEnabled(boolean enabled) {
        arrowUpIcon.getBackground().setAlpha(enabled ? 255 : 102);
        arrowUpIcon.setEnabled(enabled);
    }

    /**
     * The tool's result code is returned unchanged; the parameters are only logged.
     */
    int convertWavToAac(String wavPath, String aacPath, int sampleRate, int bitrate, int channels, int metadata) {
        aacc adtsTool = new aacc();

        AppLog.debug(LOG_TAG,"wav2aac", "start toAac");
        int rst =  adtsTool.dgOn7vEA(wavPath, aacPath, sampleRate, bitrate, channels, metadata);
        AppLog.debug(LOG_TAG,"wav2aac", "end toAac result=" + rst);

        String strLog = "wav2aac => wav=" + wavPath + ","
                + "aac=" + aacPath + ","
                + "sr=" + sampleRate + ","
                + "br=" + bitrate + ","
                + "ch=" + channels + ","
                + "adts=" + metadata;
        AppLog.debug(LOG_TAG,"wav2aac", strLog);

        return rst;
    }

    /**
     * Returns true only when a dialog has been posted. A null device, remote access, a pending
     * reconnect or a firmware dialog already shown for this uid return false.
     */
    protected boolean handleOfflineDevice() {

        // When device is non-null and not a plus device, cameraSession is dereferenced, so it must
        // be set.
        if (device != null && !(device.isPlusDevice() || cameraSession.hasCamera())) {
            // Values are read but not used
            device.getDeviceType();
            final CameraInfoSource.DeviceType nvr = CameraInfoSource.DeviceType.NVR_DEVICE;
        }

        if (device == null)
            return false;

        if (device.isRemoteAccess())
            return false;

        if (needsReconnect)
            return false;

        if (isFirmwareDialogShown(device.getUid()))
            return false;

        // Posting to the main looper runs the dialog after this call has returned. The update
        // dialog takes priority over the firmware dialog.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (device.isUpdateRequired() == true) {
                    showUpdateDialog();
                } else {
                    showFirmwareDialog();
                }
            }
        });

        return true;
    }

    /**
     * Posts the app dialog only when every check passes. Any app dialog already showing is
     * dismissed even if a later check returns false.
     */
    protected boolean handleRemoteTunnel() {
        if (cameraSession == null ||
                !(cameraSession.getGroupType() == CameraData.GroupType.LITE ||
                        cameraSession.getGroupType() == CameraData.GroupType.PLUS)) {
            return false;
        }

        if (appDialog != null && appDialog.isShowing()) {
            appDialog.dismiss();
        }

        if (!WifiUtil.isAnyNetworkConnected(getActivity())) {
            return false;
        }

        // The name must contain "8000" or "8100", and the agent version must contain "A" in any
        // case, e.g. "a2" passes.
        if (device == null ||
                !(device.getConnectType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_REMOTE ||
                        device.getConnectType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_RELAY ||
                        device.getConnectType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL) ||
                !(device.getName().contains("8000") || device.getName().contains("8100")) ||
                device.getAgentVersion() == null ||
                !device.getAgentVersion().toUpperCase().contains("A")) {
            return false;
        }

        String publishedVariable = (String) LiveviewFragment.this.getDataManager().get("published");

        // The "published" value must be exactly "1", and the gen2 dialog must not have been shown
        // for this uid.
        if (publishedVariable == null || !publishedVariable.equals("1") || isGen2DialogShown(device.getUid())) {
            return false;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showAppDialog();
            }
        });

        return true;
    }
}
