package app.liveview;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.sw1.utils.hhaa;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import api.CameraApi;
import app.camera.SystemToolsController;
import audio.AudioConverter;
import base.ActivityDialogHost;
import app.host.BottomBarFragment;
import app.device.ActionType;
import app.device.AudioSettings;
import app.device.CameraDevice;
import app.device.CameraSession;
import connection.TunnelDefs.TunnelErrorCode;
import data.CameraDataSource;
import app.device.CameraInfo;
import app.device.Device;
import dialog.DialogButtons;
import dialog.LoadingDialog;
import app.device.DeviceInfo;
import app.log.AppLog;
import nvr.NvrInfo;
import camera.connection.PlayerController;
import app.nvr.PlaylistManager;
import remote.RemoteTunnel;
import res.StringRes;
import res.ViewIds;
import app.audio.TalkListener;
import app.tunnel.TunnelListener;
import app.tunnel.TunnelManager;

public class LiveviewFragment extends BottomBarFragment implements TunnelListener,
        View.OnClickListener, MydlinkCamPlayer.CameraPlayerListener, TalkListener {
    static String LOG_TAG = "CamLiveview";
    protected LinearLayout controlBar;
    protected Button cameraButton;
    protected Button actionButton;
    protected MydlinkCamPlayer camPlayer;
    protected PlayerController recorder;
    protected CameraApi cameraControl;
    protected TunnelManager tunnelManager;
    protected LinearLayout bottomBar;
    protected ImageView recordIcon;
    protected ImageView arrowUpIcon;
    protected CameraDevice device;
    protected ImageView sideIcon;
    protected ImageView arrowDownIcon;
    protected Device.Capabilities deviceState;
    protected ImageView controlIcon;
    protected ImageView micIcon;
    protected ImageView arrowModeIcon;
    protected SharedPreferences preferences;
    protected ImageView lullabyIcon;
    protected LoadingDialog loadingDialog;
    protected ImageView nightIcon;
    protected DialogButtons activeDialog;
    protected ImageView lightModeIcon;
    protected DialogButtons errorDialog;
    protected ImageView fullscreenIcon;
    protected DialogButtons connectionDialog;
    protected ImageView brightnessIcon;
    protected DialogButtons alertDialog;
    protected ImageView alarmIcon;
    protected DialogButtons lullabyDialog;
    protected ImageView fullscreenIcon2;
    protected DialogButtons settingDialog;
    protected ImageView fullScreenButton;
    protected DialogButtons appDialog;
    protected DialogButtons disconnectDialog;
    protected String recordingPath;
    protected TextView statusText;
    protected CountDownTimer countdownTimer;
    protected LinearLayout overlayLayout;
    protected ImageButton backButton;
    protected ViewFlipper mainFlipper;
    protected ViewFlipper controlFlipper;
    protected boolean timerRunning = false;
    protected boolean audioEnabled = false;
    protected boolean finishRequested = false;
    protected boolean cameraSwitched = false;
    protected boolean isSnapshotting = false;
    protected boolean isDualStream = false;
    protected boolean connectedFlag = false;
    protected boolean cameraOffline = false;
    /**
     * Log timestamps use the abbreviated month, day, year and 24-hour time in the device locale.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());
    protected boolean busy = false;
    protected long recordedSeconds = 0L;
    String audioAacPath = "";
    String audioPath = "";
    String cameraUid = "";
    /**
     * Default frame size passed to MP4 combining unless replaced.
     */
    int videoWidth = 320;
    int videoHeight = 480;
    int audioSampleRate = 44100;
    int audioBitDepth = 16;
    int audioChannels = 1;
    private boolean hideControls;
    private boolean t_connected;
    private boolean hasTunnelError;
    private boolean animatePanel;
    private boolean alarmOn;
    private boolean lullabyOn;
    protected final PlayerMessageHandler liveHandler;
    protected final PlayerActionHandler uiHandler;
    protected CameraSession cameraSession;

    @Override
    public void onEvent(int eventType, Object data) {
        try {
            if (eventType == this.device.getTunnelId()) {
                TunnelManager.TunnelResult result = (TunnelManager.TunnelResult) data;
                if (result != null)
                    switch (result.getState()) {
                        case TUNNEL_CONN_STATE_CLOSED:
                            AppLog.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_CLOSED " + eventType);
                            // A closed tunnel is reported with the same action as a connect
                            // timeout, so the live handler cannot tell the two apart.
                            this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Establish_Time_Out));
                            break;
                        case TUNNEL_CONN_STATE_READY:
                            AppLog.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_READY " + eventType);

                            AppLog.info(LOG_TAG, "onEventRcv", "getType=" + result.getType());
                            AppLog.debug(LOG_TAG, "onEventRcv", " GetLiveViewLog => TUNNEL_CONN_STATE_READY " + this.timeFormat.format(System.currentTimeMillis()));
                            // Connect time is recorded for every device type, before the
                            // camera/NVR split.
                            this.device.setConnectTime(result.getTiming().getConnectTime());
                            if (this.device.getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
                                // Host and ports are copied into the device before t_connected is
                                // set and connectCamera runs. If the tunnel has no ConnInfo yet,
                                // nothing connects and no message is posted.
                                this.device.setConnectionType(result.getType());
                                TunnelManager.ConnInfo connInfo = this.tunnelManager.getConnInfo(this.device.getTunnelId());
                                if (connInfo != null) {
                                    AppLog.info(LOG_TAG, "onEventRcv", "ip " + connInfo.getHost());
                                    // TCP ports 1 and 2 and UDP port 1 are the only ones read.
                                    // Port 2 becomes the secondary TCP port.
                                    AppLog.info(LOG_TAG, "onEventRcv", "port=" + connInfo.getTcpPort(1) + " port=" + connInfo.getTcpPort(2) + " port=" + connInfo.getUdpPort(1));
                                    this.device.setTunnelHost(connInfo.getHost());
                                    this.device.setTcpPort(connInfo.getTcpPort(1));
                                    this.device.setSecondaryTcpPort(connInfo.getTcpPort(2));
                                    this.device.setUdpPort(connInfo.getUdpPort(1));
                                    this.t_connected = true;
                                    connectCamera();
                                }
                            } else {
                                // Non-camera devices take the connection from the RemoteTunnel
                                // singleton, not from this tunnel id. The NVR is given UDP port 1
                                // as its port. A null current NVR throws and is only logged by the
                                // catch below.
                                TunnelManager.ConnInfo connInfo = RemoteTunnel.getInstance().getConnInfo();
                                if (connInfo != null) {
                                    NvrInfo nvr = PlaylistManager.getInstance().getCurrentNvr();
                                    nvr.setHost(connInfo.getHost());
                                    nvr.setPort(connInfo.getUdpPort(1));
                                    connectNvr();
                                }
                            }
                            break;
                        case TUNNEL_CONN_STATE_NOT_READY:
                            AppLog.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_NOT_READY " + eventType);
                            this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Device_Not_Ready));
                            break;
                        case TUNNEL_CONN_STATE_ERROR:
                            AppLog.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_ERROR " + eventType);

                            // Error codes are matched in order. Two relay-connect failures both
                            // map to Tunnel_Establish_Fail. A code not listed here posts nothing,
                            // so the screen gets no error for it.
                            if (result != null && result.getErrorCode() == TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Establish_Time_Out));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Unexpected_Content));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Establish_Fail));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelErrorCode.TUNNEL_ERROR_CODE_MAX_USERS) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Maximum_Connections));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Invalid_Information_1));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Device_Not_Ready));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Establish_Fail));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Server_Full));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Msg_Not_Sent));
                                break;
                            }
                            break;
                        default:
                            break;
                    }
            }
            return;
        } catch (Exception localException) {
            // Any failure in event handling is logged and swallowed, which keeps the tunnel
            // callback alive.
            AppLog.error(LOG_TAG, "onEventRcv", "Exception: " + localException.getMessage());
            localException.printStackTrace();
        }
    }

    /**
     * Queries the camera's privacy state. Every path calls finishPrivacyQuery exactly once, except
     * two: when privacy mode is on, and when the remote-tunnel or offline handlers claim the call.
     */
    protected void applyPrivacyMode() {
        try {
            if (this.handleRemoteTunnel() || this.handleOfflineDevice()) {
                return;
            }
            // The stored flag is cleared before the query, so a stale "on" value does not survive
            // a failed or skipped query.
            this.setData("id_camera_privacy_mode", false);

            if (this.camPlayer != null) {
                // Without known capabilities the query is skipped and treated as done.
                if (deviceState == null) {
                    finishPrivacyQuery();
                    return;
                }
                if (this.cameraControl != null && deviceState.supportsPrivacyMode) {
                    this.cameraControl.sendVideoQuality(new SystemToolsController.ConfigMapListener() {

                        @Override
                        public void onResult(Map map) {
                            if (map == null) {
                                LiveviewFragment.this.finishPrivacyQuery();
                                return;
                            }

                            String enableValue = (String) map.get("enable");
                            if (enableValue != null) {
                                String lower = enableValue.toLowerCase();
                                // "1" or "yes" (any case) means privacy is on. Controls are
                                // hidden, the screen is marked to finish, and what=1 is posted.
                                // finishPrivacyQuery is deliberately not called on this path.
                                if (lower.equals("1") || lower.equals("yes")) {
                                    LiveviewFragment.this.finishRequested = true;
                                    LiveviewFragment.this.hideControls = true;
                                    LiveviewFragment.this.setData("id_camera_privacy_mode", true);
                                    LiveviewFragment.this.uiHandler.sendMessage(LiveviewFragment.this.uiHandler.obtainMessage(1, ActionType.PRIVACYMODE_STATUS));
                                    return;
                                }

                                LiveviewFragment.this.hideControls = false;
                                LiveviewFragment.this.setData("id_camera_privacy_mode", false);
                                // Privacy off posts what=0 for the same action, then completes the
                                // query.
                                LiveviewFragment.this.uiHandler.sendMessage(LiveviewFragment.this.uiHandler.obtainMessage(0, ActionType.PRIVACYMODE_STATUS));
                                LiveviewFragment.this.finishPrivacyQuery();
                                return;
                            }

                            // A reply without an "enable" key counts as privacy off, but no status
                            // message is posted.
                            LiveviewFragment.this.finishPrivacyQuery();
                        }
                    });
                } else {
                    finishPrivacyQuery();
                }
                return;
            }

            finishPrivacyQuery();
        } catch (Exception e) {
            // A synchronous failure still completes the query, so the caller is not left waiting.
            finishPrivacyQuery();
            e.printStackTrace();
        }
    }

    protected void setAudioEnabled(boolean active) {
        // The flag goes straight to setMute, globally and on the recorder if one exists. Passing
        // true mutes.
        AudioSettings.setMute(active);
        if (this.recorder != null) {
            this.recorder.setMute(active);
        }
    }

    @Override
    public void onCamError(MydlinkCamPlayer player, CameraDevice camera, ActionType action) {
        AppLog.debug(LOG_TAG, "onCamError", "start");
        // Unlike onEvent, which always uses what=0, this posts with the camera's tunnel id as the
        // message code.
        this.liveHandler.sendMessage(this.liveHandler.obtainMessage(camera.getTunnelId(), action));
    }

    protected void showMainPage() {
        // Control state is reset before the panel closes and the flipper returns to its first
        // page.
        resetControlState();
        setPanelActive(false);
        mainFlipper.setDisplayedChild(0);
    }

    protected void setRecordingControls(boolean active) {
        if (active) {
            // A loading dialog still open when recording starts is dismissed and dropped, so a
            // later call does not dismiss it again.
            if (loadingDialog != null && loadingDialog.isShowingDialog()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            recordIcon.getBackground().setAlpha(!active ? 255 : 102);
            recordIcon.setEnabled(!active);
            setControlsEnabled(!active);
            // The overlay is shown only for active recording and hidden otherwise.
            overlayLayout.setVisibility(View.VISIBLE);
            return;
        }

        recordIcon.getBackground().setAlpha(active ? 255 : 102);
        recordIcon.setEnabled(active);
        setControlsEnabled(active);
        overlayLayout.setVisibility(View.GONE);

    }

    @Override
    public void onCamDestroy(MydlinkCamPlayer player, CameraDevice camera) {
        AppLog.debug(LOG_TAG, "onCamDestroy", "start");
        // Checks run in priority order and only the first match acts. Audio or a connected flag
        // stops the live view and skips all other checks. Only cameraSwitched is cleared here; the
        // snapshot and dual-stream flags stay set.
        if ((this.audioEnabled) || (this.connectedFlag)) {
            this.uiHandler.sendMessage(this.uiHandler.obtainMessage(0, ActionType.STOP_LIVEVIEW));
            return;
        }
        if (this.cameraSwitched) {
            this.cameraSwitched = false;
            if (camPlayer != null) {
                // After a camera switch, the privacy state is queried again for the new camera.
                applyPrivacyMode();
            }

        } else if (this.isSnapshotting) {
            this.uiHandler.sendMessage(this.uiHandler.obtainMessage(0, ActionType.START_SETTING));
        } else if (this.isDualStream) {
            this.uiHandler.sendMessage(this.uiHandler.obtainMessage(0, ActionType.START_MULTIVIEW));
        }
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    protected void resetControlState() {
        controlIcon.setSelected(false);
        arrowModeIcon.setSelected(false);
        lullabyIcon.setSelected(false);
        lightModeIcon.setSelected(false);
        fullscreenIcon.setSelected(false);
        brightnessIcon.setSelected(false);
        // Turning the alarm off goes through setAlarmActive, not just the selection state.
        this.setAlarmActive(false);
        controlFlipper.setDisplayedChild(0);
        // Extra control pages are considered only for a local, online device that has extra
        // controls. Otherwise the flipper stays on page 0.
        if ((!this.device.hasExtraControls()) || (this.cameraSession.isRemote()) || (this.cameraOffline))
            return;
        CameraInfo camera = CameraDataSource.getInstance(getActivity()).getCurrentCamera();
        if (camera != null) {
            // An enabled camera with an empty label stays on page 0. Otherwise an unavailable
            // camera switches to page 6. A null current camera leaves page 0.
            if ((TextUtils.isEmpty(camera.getLabel())) && (camera.isEnabled())) {
                controlFlipper.setDisplayedChild(0);
                return;
            }
            controlFlipper.setDisplayedChild(camera.isAvailable() ?
                    0 : 6);
        }
    }

    public void setRecordButtonEnabled(boolean active) {
        if (recordIcon != null) {
            // 102 of 255 is about 40% opacity, the dimmed look used for every disabled control in
            // this class.
            recordIcon.getBackground().setAlpha(active ? 255 : 102);
            recordIcon.setEnabled(active);
        }
    }

    int combineToMp4(String videoPath, String audioPath, String outputPath, int width, int height, int durationMs) {
        hhaa combiner = new hhaa();
        AppLog.info(LOG_TAG, "combine2mp4", "start toMp4");
        // The combiner's return code is handed back unchanged. Callers must interpret it; this
        // method does not treat any value as failure.
        int result = combiner.laK5foWN(videoPath, audioPath, outputPath, width, height, durationMs);
        AppLog.info(LOG_TAG, "combine2mp4", "end toMp4 result=" + result);
        AppLog.info(LOG_TAG, "combine2mp4", "combine2mp4 => vFile=" + videoPath + " aFile=" + audioPath + " oFile=" + outputPath + " fw=" + width + " fh=" + height + " time=" + durationMs);
        return result;
    }

    protected void setControlsEnabled(boolean active) {
        // Every icon field must already be bound; a null view throws here. Alpha and enabled state
        // always change together.
        arrowUpIcon.getBackground().setAlpha(active ? 255 : 102);
        arrowDownIcon.getBackground().setAlpha(active ? 255 : 102);
        controlIcon.getBackground().setAlpha(active ? 255 : 102);
        micIcon.getBackground().setAlpha(active ? 255 : 102);
        sideIcon.getBackground().setAlpha(active ? 255 : 102);
        alarmIcon.getBackground().setAlpha(active ? 255 : 102);
        arrowModeIcon.getBackground().setAlpha(active ? 255 : 102);
        lullabyIcon.getBackground().setAlpha(active ? 255 : 102);
        nightIcon.getBackground().setAlpha(active ? 255 : 102);
        lightModeIcon.getBackground().setAlpha(active ? 255 : 102);
        fullscreenIcon.getBackground().setAlpha(active ? 255 : 102);
        brightnessIcon.getBackground().setAlpha(active ? 255 : 102);
        fullScreenButton.getBackground().setAlpha(active ? 255 : 102);
        fullscreenIcon2.getBackground().setAlpha(active ? 255 : 102);

        arrowUpIcon.setEnabled(active);
        arrowDownIcon.setEnabled(active);
        controlIcon.setEnabled(active);
        micIcon.setEnabled(active);
        sideIcon.setEnabled(active);
        alarmIcon.setEnabled(active);
        arrowModeIcon.setEnabled(active);
        lullabyIcon.setEnabled(active);
        nightIcon.setEnabled(active);
        lightModeIcon.setEnabled(active);
        fullscreenIcon.setEnabled(active);
        brightnessIcon.setEnabled(active);
        fullScreenButton.setEnabled(active);
        fullscreenIcon2.setEnabled(active);


        // The follow-up rules apply only when enabling, so disabling always leaves everything
        // dimmed.
        if (active) {
            if (this.device != null) {
                List profiles = this.device.getProfiles();
                // With a single profile there is nothing to switch to
                if (profiles != null && profiles.size() == 1) {
                    controlIcon.getBackground().setAlpha(102);
                    controlIcon.setEnabled(false);
                }
            }
            // With the "arrowmode" preference on, the talk button is re-enabled together with the
            // other controls.
            if (preferences.getBoolean("arrowmode", false)) {
                setTalkButtonEnabled(true);
            }
        }
    }

    void showErrorMessage() {
        // Partial recordings are deleted even if the fragment is detached. Only the toast needs an
        // activity.
        this.deleteRecordings();
        if (getActivity() != null)
            showToast(getString(StringRes.recording_error));
    }

    protected void showAirplaneModeDialog() {
        // Other dialogs are closed first, and an airplane dialog that is already showing is not
        // stacked a second time.
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            this.errorDialog.dismiss();
        }
        if (this.appDialog != null && this.appDialog.isShowing()) {
            this.appDialog.dismiss();
        }
        if (this.activeDialog != null && this.activeDialog.isShowing()) {
            return;
        } else {
            // The host activity must implement ActivityDialogHost, or this cast throws.
            this.activeDialog = ((ActivityDialogHost) getActivity()).showDialogWithButtons(getString(StringRes.airplane_mode_title), getString(StringRes.airplane_mode_message), getString(StringRes.settings),  getString(StringRes.cancel), new DialogButtons.DialogActionListener() {
                @Override
                public void onViewClick(View view) {
                    // Buttons are told apart by their tag, so every button must carry an Integer
                    // tag or this unboxing fails.
                    if (((Integer) view.getTag()).intValue() == DialogButtons.TAG_CANCEL) {
                        activeDialog.dismiss();
                        finishRequested = true;
                        navigateBack();
                    } else if (((Integer) view.getTag()).intValue() == DialogButtons.TAG_CONFIRM) {
                        final Intent intent = new Intent(
                                Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                        try {
                            // If the settings screen cannot be opened, the error is logged and the
                            // dialog stays open.
                            getActivity().startActivity(intent);
                            activeDialog.dismiss();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }

                @Override
                public void onItemClick2(AdapterView adapterView, android.view.View view, int i, long l) {

                }

                @Override
                public void onCheckedChange(CompoundButton compoundButton, boolean b) {

                }
            }, false);
            activeDialog.show();
            activeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back behaves like Cancel. Returning true for every key keeps any key from
                    // reaching the dialog's default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        activeDialog.dismiss();
                        finishRequested = true;
                        navigateBack();
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Copies identity and credential fields only. Connection details such as host and ports are
     * not carried over.
     */
    protected DeviceInfo buildDeviceInfo(CameraDevice device) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setUid(device.getUid());
        deviceInfo.setTunnelId(device.getTunnelId());
        deviceInfo.setName(device.getName());
        deviceInfo.setModel(device.getModel());
        deviceInfo.setMac(device.getMac());
        deviceInfo.setFirmware(device.getFirmware());
        deviceInfo.setUserName(device.getUserName());
        deviceInfo.setPassword(device.getPassword());
        return deviceInfo;
    }

    protected void showAlertDialog(String errorCode, String message) {
        // No error dialog appears while audio is enabled. The message is dropped, not queued.
        if (audioEnabled) {
            return;
        }
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            this.errorDialog.dismiss();
        }
        if (this.appDialog != null && this.appDialog.isShowing()) {
            this.appDialog.dismiss();
        }
        // Only one disconnect dialog exists at a time. A second error while it shows is discarded.
        if (this.disconnectDialog != null && this.disconnectDialog.isShowing()) {
            return;
        } else {

            // A running countdown is cancelled so it cannot fire behind the error dialog.
            // timerRunning is reset to match.
            if (this.countdownTimer != null) {
                this.countdownTimer.cancel();
                this.countdownTimer = null;
                timerRunning = false;
            }
            this.disconnectDialog = ((ActivityDialogHost) getActivity()).showMessageDialog(getString(StringRes.error_title), errorCode, message, new DialogButtons.DialogActionListener() {
                @Override
                public void onViewClick(View view) {
                    // This dialog identifies its button by view id, unlike the tag check in the
                    // airplane dialog.
                    if (view.getId() == ViewIds.ok_button) {
                        disconnectDialog.dismiss();
                        finishRequested = true;
                        navigateBack();
                    }
                }

                @Override
                public void onItemClick2(AdapterView adapterView, android.view.View view, int i, long l) {

                }

                @Override
                public void onCheckedChange(CompoundButton compoundButton, boolean b) {

                }
            }, false);
            this.disconnectDialog.show();

            // An active recording is stopped once the error dialog is up.
            if (busy) {
                stopRecording2();
            }
            this.disconnectDialog.show();
            this.disconnectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back also closes the screen. Every key is consumed.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        disconnectDialog.dismiss();
                        finishRequested = true;
                        navigateBack();
                    }

                    return true;
                }
            });
            return;
        }


    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    public void convertPcmToWave(String pcmPath, String wavePath) {
        File pcmFile;
        // Format parameters come from the audio fields: 44100 Hz, 16-bit, 1 channel by default.
        long sampleRate = this.audioSampleRate;
        int format = this.audioBitDepth;
        int audioChannels = this.audioChannels;
        try {
            pcmFile = new File(pcmPath);
            if (pcmFile.exists()) {
                File waveFile = new File(wavePath);
                // An existing wave file is removed first, so the output never mixes with an
                // earlier conversion.
                if (waveFile.exists()) {
                    waveFile.delete();
                }
                new AudioConverter((int) sampleRate, format, audioChannels).convert(pcmFile, waveFile);
                // BR is sampleRate × channels × bits. For example, 44100 × 1 × 16 = 705600 bits
                // per second.
                AppLog.info(LOG_TAG, "convertToWaveFile", "TIME=" + this.recordedSeconds + ", SR=" + sampleRate + ", BR=" + (sampleRate * audioChannels * format) + ", CH=" + audioChannels);
            } else {
                // A missing PCM file is only logged; no wave file is produced and no error reaches
                // the caller.
                AppLog.info(LOG_TAG, "convertToWaveFile", "convertFile in " + pcmPath + " not exist");
            }
        } catch (Exception e) {
            AppLog.info(LOG_TAG, "convertToWaveFile", "convertToWaveFile Exception");
            e.printStackTrace();
        } finally {
            try {
                pcmFile = new File(pcmPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
