package app.liveview;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.drarano.mydlink.fragment.view.BrightessPanel;
import com.drarano.mydlink.fragment.view.LullabyPanel;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.fragment.view.SpeakerPanel;
import app.audio.TalkListener;
import app.audio.TalkState;
import app.camera.CameraApi;
import app.camera.ui.LiveviewMessage;
import app.device.AppConfig;
import app.device.DeviceManager;
import app.dialog.DialogButtons;
import app.dialog.DialogFactory;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.device.CameraInfoSource;
import app.log.AppLog;
import app.device.ActionType;
import app.device.AudioSettings;
import app.device.CameraData;
import app.device.CameraDevice;
import app.device.RecordSettings;
import app.net.ServerConfig;
import app.rentefen.CameraInfo;
import app.rentefen.EventListener2;
import app.nvr.PlaylistManager;
import app.res.ColorRes;
import app.res.StringRes;
import app.talk.TalkSession;
import app.tunnel.TunnelListener;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;
import camera.connection.ComponentRegistry;
import camera.connection.PlayerController;
import camera.connection.PlayerRegistry;

import java.io.File;
import java.lang.ref.WeakReference;

public class LiveviewFragment extends BottomBarFragment implements TunnelListener, View.OnClickListener, MydlinkCamPlayer.CameraPlayerListener, TalkListener {
    static String LOG_TAG = "CamLiveview";
    protected CameraData cameraSession;
    protected CameraDevice device;
    protected RecordSettings cameraState;
    protected CameraInfoSource.CameraCapability deviceState;
    protected TunnelManager tunnelManager;
    protected EventListener2 deviceEventListener;

    protected PlayerController recorder;
    protected CameraApi cameraControl;
    private final int disabledValue = -1;
    private final int audioBitrate = 0;
    private final int audioChannels2 = 1;
    private boolean autoRefresh = true;

    protected TalkSession playbackController;
    protected SharedPreferences preferences;
    protected DialogButtons connectionDialog;

    // UI components
    protected MydlinkCamPlayer camPlayer;

    protected LinearLayout controlsPanelF, controlsPanelG;
    protected LinearLayout bottomBar3, bottomBar4;
    protected ImageButton backButton, snapshotButton2, panRightButton, playButton, fullscreenButton;
    protected ImageButton nightModeButton, lightModeAutoButton, lightModeOffButton;
    protected Button snapshotButton, cameraButton;
    protected Button actionButton;
    protected ListView presetList;
    protected LinearLayout buttonRowFour;

    protected TextView statusText2;
    protected ImageView nightIcon, lullabyIcon;
    protected ImageView fullscreenIcon;
    protected ImageView arrowUpIcon, arrowDownIcon;
    protected LinearLayout centerPanel;
    protected RelativeLayout overlayLayout2, overlayLayout3;
    private boolean hideControls = false;
    /**
     * The panels.
     */
    protected LullabyPanel lullabyPanel = null;
    protected SpeakerPanel speakerPanel = null;
    protected BrightessPanel brightnessPanel = null;
    protected HorizontalScrollView scrollView;

    private boolean isHttpsEnabled = false, muteToggled = false;
    protected String cameraHost;
    protected int connType = 0;
    // Protocol of the connection to the camera.
    protected ServerConfig.Protocol connectionType;
    protected DialogButtons disconnectDialog;
    protected CountDownTimer countdownTimer;
    protected ObjectAnimator blinkAnimator;
    protected boolean timerRunning = false, dialogShown = false, connectedFlag = false;
    private boolean hasTunnelError = false, presetsLoaded = false;

    protected boolean audioMuted = false, active = false, landscapeMode = false;
    private boolean animatePanel = false, alarmOn = false, flagT = false, flagU = false, flagV = false, lullabyOn = false;

    protected FragmentBase.TitleBarInfo loadPtzHome = null;

    protected boolean cameraOffline = false;
    protected int savedBottomMargin = 0;

    protected int errorFlag = 0;
    protected boolean busy = false;

    /**
     * Sweeps the strip once: 4 px steps right every 10 ms until the end, then 8 px steps back to
     * 0, then stops. For a child 1000 px wide in a 600 px view, that is 100 steps out and 50 back,
     * about 1.5 s in total.
     */
    protected Runnable scrollRunnable = new Runnable() {
        boolean forward = true;

        public void run() {
            int scrollW = scrollView.getWidth();
            View child = scrollView.getChildAt(0);
            int viewWidth = child.getMeasuredWidth();
            int scrollX = viewWidth - scrollW;
            // When the content fits the view there is no scroll range, and the runnable does
            // nothing and is not posted again.
            if (scrollX > 0) {
                if (forward) {
                    scrollView.scrollBy(4, 0);
                } else {
                    scrollView.scrollBy(-8, 0);
                }
                // The exact-equality test works because scrollBy clamps to the valid range, so the
                // sweep lands exactly on the end and on 0.
                if (scrollView.getScrollX() == scrollX) {
                    forward = false;
                } else if (scrollView.getScrollX() == 0) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // Reposts on hideHandler, so removing callbacks from that handler also cancels the
                // sweep.
                hideHandler.postDelayed(this, 10);
            }
        }
    };

    protected Handler hideHandler = new Handler();

    protected Handler animHandler = new Handler();
    protected Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setControlsVisible(false);
        }
    };

    /**
     * Static, so it is shared by every instance. Each message handled by PlayerMessageHandler
     * resets it to 300000 ms (5 minutes).
     */
    protected static long idleTimeoutMillis = 300000L;
    protected final PlayerMessageHandler liveHandler = new PlayerMessageHandler(this);
    protected final PlayerActionHandler uiHandler = new PlayerActionHandler(this);

    protected enum CountDownMessage {HIDE_COUNTDOWN, SHOW_COUNTDOWN}

    protected final CountDownHandler countdownHandler = new CountDownHandler(this);
    protected final ConnectStateHandler connectHandler = new ConnectStateHandler(this);


    String audioRawPath2 = "";
    String audioAacPath = "";
    String agentVersion = "";
    int videoWidth = 320;
    int videoHeight = 480;
    int audioBitDepth = 16;
    int audioChannels = 1;


    /**
     * Chooses HTTP or HTTPS, builds the connection settings, starts the talk session and binds a
     * camera API and player controller to this device. Must run after device, deviceState and
     * camPlayer are set, because all three are dereferenced here.
     */
    protected void handleConnectionReady() {
        AppLog.logStageA(LOG_TAG, "handleConnectionReady", "start");

        cameraHost = "";
        connType = 0;
        AppConfig appConfig = PlayerController.createAudioDevice(device);
        ServerConfig serverConfig = new ServerConfig();
        isHttpsEnabled = false;
        // Cloud devices always use HTTPS through the cloud host and port. Only the local branch
        // sets context and domain.
        if (device.isCloud()) { // cloud device
            isHttpsEnabled = true;
            cameraHost = device.getCloudHost();
            connType = device.getChannelIndex();
            serverConfig.host = device.getCloudHost();
            serverConfig.port = device.getCloudPort();
            serverConfig.httpsPort = device.getHttpsPort();
            serverConfig.username = "admin";
            serverConfig.password = device.getPassword();
            serverConfig.protocol = ServerConfig.Protocol.ONLY_HTTPS;
            serverConfig.proxy = device;
            appConfig.setUsername("admin");
            appConfig.setPassword(device.getPassword());
        } else {
            // set isHttps by capability
            if (device.getConnType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL
                    || device.getConnType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_REMOTE
                    || device.getConnType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_RELAY) {
                // Outside the cloud, HTTPS needs both a local, remote or relay connection type and
                // bit 2 in the capability mask. Any other connection type stays on HTTP whatever
                // the capabilities say.
                if ((device.getCapabilities() & 2) != 0) {
                    isHttpsEnabled = true;
                    AppLog.logStageC("tagsecurity", "", "getCap, mIsHttps=true");
                    // get isHttps by SharedPreferences when relay
                    if (device.getConnType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_RELAY) {
                        String dmId = String.valueOf(device.getId());
                        if (dmId != null && !dmId.equals("")) {
                            try {
                                boolean value = getActivity().getSharedPreferences("IsHttps", 0)
                                        .getBoolean(String.valueOf(device.getId()), true);
                                if (!value) {
                                    isHttpsEnabled = false;
                                    AppLog.logStageC("tagsecurity", "", "get prefs, mIsHttps=false");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            cameraHost = device.getHost();
            connType = device.getChannelIndex();
            serverConfig.host = device.getHost();
            serverConfig.port = device.getPort();
            serverConfig.httpsPort = device.getHttpsPort();
            serverConfig.username = "admin";
            serverConfig.password = device.getPassword();
            serverConfig.context = getActivity();
            serverConfig.domain = String.valueOf(device.getId());
            serverConfig.proxy = device;
            appConfig.setUsername("admin");
            appConfig.setPassword(device.getPassword());
            if (isHttpsEnabled) {
                serverConfig.protocol = ServerConfig.Protocol.ONLY_HTTPS;
            } else {
                serverConfig.protocol = ServerConfig.Protocol.ONLY_HTTP;
            }
        }
        // Records the protocol chosen above for the rest of the fragment.
        connectionType = serverConfig.protocol;
        playbackController = new TalkSession(uiHandler, this);
        playbackController.setConfig(appConfig);
        playbackController.connect(cameraHost, connType);

        // The camera API is shared per device UID. A new one is registered; an existing one gets
        // the current settings and model, so values from an earlier session are overwritten.
        cameraControl = ComponentRegistry.getInstance().get(device.getUid());
        if (cameraControl == null) {
            cameraControl = new CameraApi(serverConfig, device.getModel());
            ComponentRegistry.getInstance().register(device.getUid(), cameraControl);
        } else {
            cameraControl.setSettings(serverConfig);
            cameraControl.setModel(device.getModel());
        }
        cameraControl.setChannel(connType);
        cameraControl.setStreamProfile(deviceState);
        cameraControl.setDeviceInfo(device.getDeviceInfo());
        // The player controller is also cached per device UID. Only a newly created one gets a
        // tunnel manager (null for cloud devices). A reused controller keeps whatever it was built
        // with, and only the setters below are re-applied.
        recorder = PlayerRegistry.getInstance().get(device.getUid());
        if (recorder == null) {
            if (device.isCloud()) { // cloud device
                recorder = new PlayerController(getActivity(), device, isHttpsEnabled, null);
            } else {
                recorder = new PlayerController(getActivity(), device, isHttpsEnabled, tunnelManager);
            }
            PlayerRegistry.getInstance().register(device.getUid(), recorder);
        }
        recorder.setAudioOnly(isHttpsEnabled);
        recorder.setDeviceInfo(device);
        recorder.setMute(audioMuted);
        recorder.setMediaView(camPlayer.getSurfaceView());
        camPlayer.setDevice(device);
        camPlayer.setPlayerController(recorder);
        applyPrivacyMode();
    }

    /**
     * Stops push-to-talk only from the running or idle state. It also drops pending popup-dismiss
     * messages, those with what 0 and obj DISAPPEARPOPUP, so none fires after the stop.
     */
    protected void stopTalk() {
        active = true;
        if (playbackController.getState() == TalkState.P2T_RUNNING || playbackController.getState() == TalkState.P2T_IDLE) {
            playbackController.stop();
        }
        uiHandler.removeMessages(0, ActionType.DISAPPEARPOPUP);
    }

    public LiveviewFragment(CameraData session) {
        super();
        cameraSession = session;
    }

    /**
     * Static, and holding the fragment only weakly, so queued messages never keep a closed
     * fragment alive. Messages arriving after it is collected are ignored.
     */
    protected static class PlayerMessageHandler extends Handler {
        private final WeakReference fragmentRef;

        public PlayerMessageHandler(LiveviewFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            // Every message sent here must carry an ActionType in obj. This log line casts it
            // before the try block, so nothing below catches a failure here.
            AppLog.logStageC(LOG_TAG, "mMsgHandler ", "Handler " + ((ActionType) message.obj).name());
            try {
                LiveviewFragment fragment = (LiveviewFragment) fragmentRef.get();
                if (fragment != null) {
                    fragment.setWaitView(false, "");
                    idleTimeoutMillis = 300000L;

                    // ActionType values not listed are ignored, apart from the wait view being
                    // closed and the idle timeout being reset above.
                    switch ((ActionType) message.obj) {
                        case NO_INTERNET:
                            fragment.showConfirmDialog(fragment.getString(StringRes.noInternetTitle), fragment.getString(StringRes.noInternetMessage), true);
                            break;
                        case AIRPLANE_MODE:
                            fragment.showAirplaneModeDialog();
                            break;
                        case Tunnel_Maximum_Connections:
                            fragment.showFailDialog(fragment.getString(StringRes.connectionErrorTitle), fragment.getString(StringRes.maxConnectionsMessage));
                            break;
                        // The wait view timing out is treated like a tunnel failure: the player is
                        // released and the tunnel error dialog is shown.
                        case WaitView_Timeout:
                            fragment.releasePlayer();
                            fragment.showFailDialog(fragment.getString(StringRes.tunnelErrorTitle), fragment.getString(StringRes.tunnelErrorMessage));
                            break;
                        case Tunnel_Server_Full:
                        case Tunnel_Msg_Not_Sent:
                        case Tunnel_Invalid_Information_1:
                        case Tunnel_Unexpected_Content:
                        case Tunnel_Device_Not_Ready:
                            fragment.releasePlayer();
                            fragment.showFailDialog(fragment.getString(StringRes.tunnelErrorTitle), fragment.getString(StringRes.tunnelErrorMessage));
                            break;
                        case Tunnel_Establish_Time_Out:
                        case Tunnel_Establish_Fail: {
                            boolean pinSet = fragment.device.getDeviceStatus().certRequired;
                            boolean hasPin = fragment.hasCertificate(fragment.device.getUid());
                            // The certificate dialog appears only if the device requires a
                            // certificate, one is stored for its UID, and a tunnel error was
                            // already flagged. Any other establish failure falls through to the
                            // generic tunnel error.
                            if (pinSet && hasPin && fragment.hasTunnelError) {
                                fragment.releasePlayer();
                                fragment.showAlertDialog(fragment.getString(StringRes.certificateErrorTitle), fragment.getString(StringRes.certificateErrorMessage));
                                break;
                            }

                            fragment.releasePlayer();
                            fragment.showFailDialog(fragment.getString(StringRes.tunnelErrorTitle), fragment.getString(StringRes.tunnelErrorMessage));
                            break;
                        }
                        // Stream errors show a dialog but leave the player in place, unlike the
                        // tunnel errors above.
                        case Stream_Video_Time_Out:
                        case Stream_Video_Unexpected_Header:
                        case Stream_Video_Unexpected_Content:
                            fragment.showFailDialog(fragment.getString(StringRes.connectionErrorTitle), fragment.getString(StringRes.streamErrorMessage));
                            break;
                        case Stream_Video_Init_Fail:
                            fragment.showConfirmDialog(fragment.getString(StringRes.connectionErrorTitle), fragment.getString(StringRes.streamErrorMessage), true);
                            break;
                        case Stream_Video_Error:
                            fragment.showFailDialog(fragment.getString(StringRes.connectionErrorTitle), fragment.getString(StringRes.streamErrorMessage));
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logStageB(LOG_TAG, "mMsgHandler", "Exception: " + e.getMessage());
            }
            super.handleMessage(message);
        }
    }

    /**
     * Applies camera command results to the UI. For several action types message.what carries a
     * sub-code or new state, and obj always carries the ActionType.
     */
    protected static class PlayerActionHandler extends Handler {
        private final WeakReference fragmentRef;

        public PlayerActionHandler(LiveviewFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            try {
                LiveviewFragment fragment = (LiveviewFragment) fragmentRef.get();
                if (fragment != null) {
                    // Any exception in a case is caught and logged below, so one bad message does
                    // not stop later ones on this handler.
                    switch ((ActionType) message.obj) {
                        case VIEWMODE:
                            // viewMode 1 selects the "on" background; every other value selects
                            // the "off" background.
                            if (fragment.cameraState.viewMode == 1) {
                                fragment.snapshotButton2.setBackgroundResource(ColorRes.viewModeOn);
                            } else {
                                fragment.snapshotButton2.setBackgroundResource(ColorRes.viewModeOff);
                            }
                            fragment.selectViewTab(message.what);
                            fragment.setRecordButtonEnabled(true);
                            break;
                        case NIGHTMODE:
                            fragment.selectLightMode(message.what);
                            fragment.setRecordButtonEnabled(true);
                            break;
                        case WHITELIGHT:
                            fragment.updateModeButtons(message.what);
                            fragment.setRecordButtonEnabled(true);
                            break;
                        case DGTALKIE:
                            fragment.updateTalkButton(message.what);
                            break;
                        // Sub-codes not listed here are ignored.
                        case PTZ_ACTION:
                            if (message.what == 0x30) {
                                fragment.camPlayer.resetPtz();
                                fragment.camPlayer.hidePtzArrows();
                                fragment.camPlayer.setPtzViewEnable(true);
                                // With the "arrowmode" preference on, the talk button state is
                                // left unchanged after the reset.
                                if (fragment.preferences.getBoolean("arrowmode", false)) {
                                    break;
                                }
                                // The talk button is enabled only when the device reports at least
                                // one channel.
                                if (fragment.device.getDeviceInfo().getChannels().size() == 0) {
                                    fragment.setTalkButtonEnabled(false);
                                } else {
                                    fragment.setTalkButtonEnabled(true);
                                }
                                break;
                            } else if (message.what == 0x50) {
                                // Runs only when neither the arrowmode preference nor the device's
                                // arrow keys are active.
                                if (!fragment.preferences.getBoolean("arrowmode", false) && !fragment.device.hasArrowKeys()) {
                                    fragment.setTalkButtonEnabled(true);
                                    fragment.lullabyIcon.setBackgroundResource(ColorRes.ptzModeBackground);
                                }
                                break;
                            } else if (message.what == 0x10) {
                                fragment.moveToPtzHome();
                                break;
                            } else if (message.what == 0x20) {
                                fragment.camPlayer.stopPtzMove();
                                break;
                            } else if (message.what == 0x40) {
                                fragment.camPlayer.startPtzMove();
                                fragment.camPlayer.movePtz(message.arg1, message.arg2);
                                break;
                            } else if (message.what == 0x41) {
                                fragment.camPlayer.stopPtzZoom();
                                break;
                            }
                            break;
                        case MIC_STATUS:
                            fragment.setMicIconEnabled(false);
                            break;
                        case PRIVACYMODE_STATUS:
                            // Only a what of 0x1 enables the recording controls; any other value
                            // disables them.
                            if (message.what == 0x1) {
                                fragment.setRecordingControls(true);
                            } else {
                                fragment.setRecordingControls(false);
                            }
                            break;
                        // Each sub-code pushes the matching cameraState field into the player, so
                        // cameraState must already hold the new value when the message is sent.
                        case BABY_STATUS:
                            if (message.what == 0x70) {
                                AppLog.logStageC(LOG_TAG, "mActionHandler", "baby sound " + fragment.cameraState.babySoundDetection);
                                fragment.camPlayer.setBabycamSoundDetection(fragment.cameraState.babySoundDetection);
                                break;
                            } else if (message.what == 0x80) {
                                AppLog.logStageC(LOG_TAG, "mActionHandler", "baby motion " + fragment.cameraState.babyMotionDetection);
                                fragment.camPlayer.setBabycamMotionDetection(fragment.cameraState.babyMotionDetection);
                                break;
                            } else if (message.what == 0x90) {
                                AppLog.logStageC(LOG_TAG, "mActionHandler", "baby temp " + fragment.cameraState.babyTempDetection);
                                fragment.camPlayer.setBabycamTempDectection(fragment.cameraState.babyTempDetection);
                                break;
                            } else if (message.what == 0x93) {
                                fragment.camPlayer.setBabycamFlag(fragment.cameraState.babyFlagOn, true);
                                break;
                            } else if (message.what == 0x94) {
                                fragment.camPlayer.setBabycamFlag(fragment.cameraState.babyFlagOff, false);
                                break;
                            }
                            break;
                        case SNAPSHOT_SUCCESS:
                            String filePath = AudioSettings.getInstance(fragment.getActivity()).getSnapshotPath();
                            // Asks the media scanner to index the new file so it shows up in
                            // gallery apps.
                            fragment.getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(filePath))));
                            String savePath = fragment.getString(StringRes.snapshotSavedTo) + " : " + AudioSettings.getInstance(fragment.getActivity()).getSnapshotPath();
                            Toast.makeText(fragment.getActivity(), savePath, Toast.LENGTH_LONG).show();
                            fragment.camPlayer.refreshSnapshotView();
                            break;
                        case SNAPSHOT_FAIL:
                            Toast.makeText(fragment.getActivity(), fragment.getString(StringRes.snapshotFailed), Toast.LENGTH_LONG).show();
                            break;
                        case STOP_LIVEVIEW:
                            fragment.prepareDestroy();
                            break;
                        case START_SETTING:
                            fragment.openFragment(new CamSettingsFragment(), "CamSettings");
                            break;
                        case START_MULTIVIEW:
                            fragment.showMultiviewPager();
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logStageB(LOG_TAG, "mActionHandler", "Exception: " + e.getMessage());
            }
            super.handleMessage(message);
        }
    }

    /**
     * message.what must be the ordinal of a CountDownMessage. Any other value throws, and the
     * catch below logs it.
     */
    protected static class CountDownHandler extends Handler {
        private final WeakReference fragmentRef;

        public CountDownHandler(LiveviewFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            try {
                LiveviewFragment fragment = (LiveviewFragment) fragmentRef.get();
                if (fragment != null) {
                    CountDownMessage msg = CountDownMessage.values()[message.what];
                    if (msg == CountDownMessage.SHOW_COUNTDOWN) {
                        fragment.showCountdown();
                    } else if (msg == CountDownMessage.HIDE_COUNTDOWN) {
                        fragment.centerPanel.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logStageB(LOG_TAG, "mCountDownHandler", "Exception: " + e.getMessage());

            }
            super.handleMessage(message);
        }
    }

    /**
     * Only messages whose obj is a LiveviewMessage are handled. This handler has no try block, so
     * exceptions thrown here propagate.
     */
    protected static class ConnectStateHandler extends Handler {
        private final WeakReference fragmentRef;

        public ConnectStateHandler(LiveviewFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            LiveviewFragment fragment = (LiveviewFragment) fragmentRef.get();
            if (fragment != null && message.obj instanceof LiveviewMessage) {
                LiveviewMessage msg = (LiveviewMessage) message.obj;
                // Values without a case, such as MSG_OFFLINE_OFF, are ignored.
                switch (msg) {
                    case MSG_CONNECTING: {
                        // Only when connectState is enabled does connecting start the
                        // hide-controls timer and show the overlay.
                        if (fragment.device.connectState.enabled) {
                            fragment.delayHideControls();
                            fragment.setOverlayVisible(true);
                        }
                        break;
                    }
                    case MSG_CONNECT_FAIL:
                        // The countdown is cancelled before the failure dialog so it cannot keep
                        // running behind the dialog.
                        if (fragment.countdownTimer != null) {
                            fragment.countdownTimer.cancel();
                        }
                        fragment.showFailDialog(fragment.getString(StringRes.connectionErrorTitle), fragment.getString(StringRes.connectFailMessage));
                        fragment.setWaitView(false, "");
                        break;
                    case MSG_CLOSEDLG:
                        fragment.setWaitView(false, "");
                        break;
                    case MSG_READY_PLAY:
                        fragment.startStream();
                        if (fragment.loadPtzHome != null) {
                            // The title bar is removed when the camera is offline or in landscape.
                            // Otherwise it is shown again with the device name as its title.
                            if (fragment.cameraOffline || fragment.landscapeMode) {
                                fragment.setBarConfig(null);
                            } else {
                                fragment.loadPtzHome.title = fragment.device.getName();
                                fragment.setBarConfig(fragment.loadPtzHome);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Turns numeric player events into messages for connectHandler and countdownHandler. Event
     * codes not listed are ignored.
     */
    private class PlayerStatusListener implements EventListener2 {
        @Override
        public void onEvent(int event, Object data) {
            switch (event) {
                case 1:
                    connectNvr();
                    return;
                case 2:
                // These codes all count as a connection failure, as does 1001 below.
                case 500:
                case 600:
                    connectHandler.sendMessage(connectHandler.obtainMessage(0, LiveviewMessage.MSG_CONNECT_FAIL));
                    return;
                case 100:
                    connectHandler.sendMessage(connectHandler.obtainMessage(0, LiveviewMessage.MSG_READY_PLAY));
                    return;
                case 101:
                    connectHandler.sendMessage(connectHandler.obtainMessage(0, LiveviewMessage.MSG_CLOSEDLG));
                    centerPanel.setVisibility(View.INVISIBLE);
                    // Shows the countdown only when the host is the loopback address; any other
                    // host hides it.
                    if (device.getHost().contains("127.0.0.1")) {
                        countdownHandler.obtainMessage(CountDownMessage.SHOW_COUNTDOWN.ordinal()).sendToTarget();
                    } else {
                        countdownHandler.obtainMessage(CountDownMessage.HIDE_COUNTDOWN.ordinal()).sendToTarget();
                        return;
                    }
                    return;
                case 1001:
                    connectHandler.sendMessage(connectHandler.obtainMessage(0, LiveviewMessage.MSG_CONNECT_FAIL));
                    return;
                case 1000:
                    // Applies fresh connection info to the device, cameraHost, connType and the
                    // current playlist entry, then restarts playback. When no info is available
                    // the event is dropped.
                    TunnelManager.ConnInfo info = DeviceManager.getInstance().getConnInfo();
                    if (info != null) {
                        connectHandler.sendMessage(connectHandler.obtainMessage(0, LiveviewMessage.MSG_OFFLINE_OFF));
                        device.setHost(info.getIp());
                        device.setLocalPort(info.getLocalPort(4));
                        device.setRemotePort(info.getRemotePort(4));
                        cameraHost = info.getIp();
                        // connType takes the remote port here, while the restart call below still
                        // passes the device's channel index.
                        connType = info.getRemotePort(4);
                        CameraInfo cameraInfo = PlaylistManager.getInstance().getCurrent();
                        cameraInfo.setTitle(cameraHost);
                        cameraInfo.setIndex(connType);
                        PlaylistManager.getInstance().setCurrent(cameraInfo);
                        PlaylistManager.getInstance().restart(device.getHost(), String.valueOf(device.getChannelIndex()), deviceEventListener);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Routes the wait-view timeout through liveHandler, so it is handled exactly like a
     * WaitView_Timeout message: the player is released and the tunnel error dialog is shown.
     */
    private class WaitTimeoutListener implements DialogFactory.WaitViewCallback {
        @Override // app.dialog.DialogFactory.WaitViewCallback
        public void onTimeout() {
            liveHandler.sendMessage(liveHandler.obtainMessage(0, ActionType.WaitView_Timeout));
        }
    }
}
