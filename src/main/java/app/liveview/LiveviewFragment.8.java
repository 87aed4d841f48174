package app.liveview;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import app.tracking.Analytics;
import com.drarano.mydlink.common.DeviceUtils;
import com.drarano.mydlink.common.WaitDialogHelper;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import camera.connection.PlayerController;
import app.camera.CameraCommands;
import app.camera.PtzController;
import dialog.DialogButtons;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.camera.ui.LiveviewMessage;
import host.ActivityDialogHost;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.device.CameraInfoSource;
import app.device.PtzPreset;
import java.text.SimpleDateFormat;
import java.util.Locale;
import app.log.AppLog;
import manager.DeviceManager;
import app.device.ActionType;
import app.device.AudioSettings;
import app.device.CameraData;
import app.device.CameraDevice;
import app.device.CameraInfo;
import app.rentefen.EventListener2;
import app.nvr.ItemConverter;
import app.nvr.PlaylistManager;
import app.tunnel2.TunnelWorker;
import res.AnimRes;
import res.StringRes;
import res.ViewIds;
import app.device.DeviceInfo;
import app.audio.TalkListener;
import app.audio.TalkState;
import app.tunnel.TunnelListener;
import app.tunnel.TunnelManager;

/**
 * Live view screen for a single camera or an NVR. It connects through the tunnel manager, runs a
 * five-minute viewing countdown, and handles player taps, push-to-talk state and its own dialogs.
 */
public class LiveviewFragment extends BottomBarFragment implements TunnelListener, View.OnClickListener, MydlinkCamPlayer.CameraPlayerListener, TalkListener {
    static String LOG_TAG = "CamLiveview";
    /**
     * Static, so the value is shared by every instance. 300000 ms (5 min) means "no interrupted
     * countdown". The countdown's onTick overwrites it with the time left, and onStop and
     * reconnect() set it back to 300000.
     */
    protected static long idleTimeoutMillis = 300000L;
    protected FrameLayout.LayoutParams bottomLayoutParams;
    protected Button actionButton;
    protected RelativeLayout.LayoutParams toolbarLayoutParams;
    protected Button cameraButton;
    protected ListView presetList;
    protected MydlinkCamPlayer camPlayer;
    protected PlayerController recorder;
    protected CameraCommands cameraControl;
    protected EventListener2 deviceEventListener;
    protected TunnelManager tunnelManager;
    protected LinearLayout fullscreenControls;
    protected String cameraHost;
    protected CameraDevice device;
    protected ImageView statusImage;
    protected CameraInfoSource.CameraCapability deviceState;
    protected SharedPreferences preferences;
    protected DialogView loadingDialog;
    protected ImageView talkIndicator;
    protected DialogButtons activeDialog;
    protected DialogButtons errorDialog;
    protected ImageView overlayImage;
    protected DialogButtons dialoger;
    protected DialogButtons cameraDataHolder;
    protected DialogButtons connectionDialog;
    protected ImageView indicatorImage;
    protected DialogButtons dialoger2;
    protected DialogButtons extraDialog;
    protected String deviceTitle;
    protected TextView statusText2;
    protected CountDownTimer countdownTimer;
    protected LinearLayout overlayLayout;
    protected HorizontalScrollView scrollView;
    protected ViewFlipper mainFlipper;
    protected ViewFlipper controlFlipper;
    protected RelativeLayout playerLayout;
    protected ImageButton talkButton;
    protected LinearLayout bottomBar2;
    protected LinearLayout centerPanel;
    protected int connType = 0;
    /**
     * Length in ms of the next countdown. startCountdown replaces it with idleTimeoutMillis when
     * an earlier countdown was cut short.
     */
    protected long hideDelay = 300000L;
    protected boolean timerRunning = false;
    protected boolean dialogShown = false;
    protected boolean needsReconnect = false;
    protected boolean finishRequested = false;
    protected boolean firmwareUpgradePending = false;
    protected boolean audioMuted = false;
    protected boolean babyCamDetection = false;
    protected boolean orientationToggled = false;
    protected FragmentBase.TitleBarInfo titleBarInfo = null;
    protected boolean controlsVisible = true;
    protected boolean landscapeMode = false;
    protected int focusLevel = 0;
    SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());
    protected boolean busy = false;
    String statusMessage = "";
    int audioBitrate = 16;
    private final int audioBitDepth;
    private boolean muteToggled;
    private boolean hasTunnelError;
    private boolean hideControls;
    private boolean connectedFlag;
    private boolean presetsLoaded;
    private boolean animatePanel;
    private boolean alarmOn;
    private boolean lullabyOn;
    private boolean isHttpsEnabled;
    private boolean pendingRefresh;
    private boolean pendingRotation;
    protected Handler hideHandler;
    protected Handler animHandler;
    protected Runnable hideRunnable;
    protected final PlayerMessageHandler liveHandler;
    protected final PlayerActionHandler uiHandler;
    protected final CountDownHandler countdownHandler;
    protected final ConnectStateHandler connectHandler;
    protected CameraData cameraSession;

    private class WaitTimeoutListener implements DialogFactory.WaitViewCallback {
        @Override
        public void onTimeout() {
            // The wait-view timeout is not handled here. It is sent to liveHandler as message 0
            // carrying ActionType.WaitView_Timeout.
            liveHandler.sendMessage(liveHandler.obtainMessage(0, ActionType.WaitView_Timeout));
        }
    }

    @Override
    public void onDestroy() {
        // The wait view is dismissed first so it does not stay on screen after the fragment is
        // gone.
        showWaitView(false, "");

        // Reports the pan/tilt control style in use: "2" when arrow mode is on, "1" otherwise.
        // Nothing is sent when preferences were never set.
        if (preferences != null) {
            if (preferences.getBoolean("arrowmode", false)) {
                Analytics.getInstance(getActivity()).sendEvent("Liveview", "PT_Control", "2", 1L);
            } else {
                Analytics.getInstance(getActivity()).sendEvent("Liveview", "PT_Control", "1", 1L);
            }
        }

        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        if (camPlayer != null) {
            camPlayer.release();
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // onResume switches non-master views to sensor orientation, so this puts them back to
        // portrait. Master views are never changed here.
        if (cameraSession != null && !cameraSession.isMasterView()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Selection cleanup runs only when the session does not ask to keep it. For a camera, the
        // UID is the MAC without colons, in lower case: "AA:BB:CC:00:11:22" becomes
        // "aabbcc001122".
        if (cameraSession != null && !cameraSession.isKeepSelection()) {
            if (device.getDeviceType() == CameraInfoSource.DeviceType.CAMERA_DEVICE) {
                String uid = device.getMacAddress().replace(":", "").toLowerCase();
                ((ActivityDialogHost) getActivity()).postAction("id_clearselection", uid);
            } else if (device.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
                DeviceManager.getInstance().release();
            }
            if (cameraSession != null && cameraSession.isMasterView()) {
                ((ActivityDialogHost) getActivity()).postEvent("id_show_masterview", null);
            }

            // A pending firmware upgrade is posted with the device id as a decimal string.
            if (firmwareUpgradePending) {
                String id = "" + device.getDeviceId();
                ((ActivityDialogHost) getActivity()).postAction("id_firmwareupgrade", id);
            }
        }
        // A running recording is stopped before the base class is destroyed.
        if (busy) {
            stopRecording2();
        }
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.logStageA(LOG_TAG, "onPause", "start");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cameraSession != null) {
            AppLog.logStageA(LOG_TAG, "onResume", "start");
            // hideControls is set in onSaveInstanceState and read by onStop to choose between
            // pausing and stopping video. Each resume clears it.
            hideControls = false;
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (!cameraSession.isMasterView()) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            if (tunnelManager != null) {
                tunnelManager.addListener(this);
            }
            // needsReconnect is set only by onStop, so this block runs on a resume that follows a
            // stop. It is skipped while dialogShown is true. The flag is cleared first so the
            // reconnect happens once.
            if (needsReconnect && !dialogShown) {
                needsReconnect = false;
                if (activeDialog != null && activeDialog.isShowing()) {
                    activeDialog.dismiss();
                }
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                showWaitView(true, getString(StringRes.waitMessage));
                if (camPlayer != null) {
                    applyPrivacyMode();
                }
                // A camera reconnects only when no recorder exists. An NVR always reconnects
                // through the playlist.
                if (device.getDeviceType() == CameraInfoSource.DeviceType.CAMERA_DEVICE) {
                    if (recorder == null) {
                        connect();
                    }
                } else if (device.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
                    connectNvr();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        hideControls = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        boolean babyAudio;

        // Makes the next onResume reconnect. dialogShown is cleared so that reconnect is not
        // blocked.
        needsReconnect = true;
        dialogShown = false;
        AudioSettings.setEnabled(false);
        updateFullscreenUi();
        // The timer is cancelled and dropped so that startCountdown builds a new one with the
        // current delay.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            timerRunning = false;
        }

        // Discards any saved time left, so the countdown after a stop starts again from the full
        // five minutes.
        idleTimeoutMillis = 300000L;

        babyAudio = DeviceUtils.isBabyAudioEnabled(getActivity(), device.getMacAddress());

        // Video is paused rather than stopped only when all three hold: the app's package name
        // matches the baby-camera package, baby audio is enabled for this MAC, and instance state
        // was saved since the last resume.
        if (getActivity().getPackageName().compareToIgnoreCase("com.drarano.mydlinkbaby") == 0 && babyAudio && hideControls) {
            if (camPlayer != null) {
                camPlayer.pauseVideo(false);
            }
        } else {
            if (camPlayer != null) {
                camPlayer.stopVideo(false);
            }
        }
        resetState();

        if (tunnelManager != null) {
            tunnelManager.removeListener(this);
        }
        if (babyCamDetection) {
            stopStreaming();
        }

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (cameraSession != null && !cameraSession.isMasterView()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // For an NVR the player connection is also closed.
        if (device.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
            camPlayer.disconnect();
        }
        showWaitView(false, "");
        if (busy) {
            stopRecording2();
        }
    }

    @Override
    public void onViewerTap(MydlinkCamPlayer viewer, CameraDevice cam) {
        // Taps are ignored until video is ready. A tap hides visible controls. When the controls
        // are hidden, it shows them and schedules an auto-hide. For a multi-view NVR the overlay
        // is shown too.
        if (isVideoReady()) {
            AppLog.logStageA(LOG_TAG, "onCamViewerTap", "start");
            if (controlsVisible) {
                setControlsVisible(false);
            } else {
                if (device.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE && device.nvrInfo.multiView) {
                    setOverlayVisible(true);
                }
                setControlsVisible(true);
                scheduleHide();
            }
        }
    }

    protected void connect() {
        AppLog.logStageA(LOG_TAG, "doConnect", "start");
        // An already connected device skips the tunnel lookup entirely.
        if (device.isConnected()) {
            onConnected();
            return;
        }

        if (tunnelManager != null) {
            AppLog.logStageA(LOG_TAG, "doConnect", " GetLiveViewLog => create Tunnel " + timeFormat.format(System.currentTimeMillis()));

            // The listener is registered before any tunnel is looked up or created.
            tunnelManager.addListener(this);
            TunnelManager.ConnInfo connInfo;

            // Reuse an already open tunnel for this device
            if (tunnelManager.getTunnel(device.getDeviceId()) != null) {
                // If a tunnel exists but has no connection info, the code falls through and
                // creates a new tunnel.
                connInfo = tunnelManager.getConnInfo(device.getDeviceId());
                if (connInfo != null) {
                    AppLog.logStageC(LOG_TAG, "doConnect", "tunnel found!");
                    device.setHost(connInfo.getHost());
                    // Port slot 1 feeds the primary port and slot 2 the secondary port. The local
                    // port comes from slot 1.
                    device.setPrimaryPort(connInfo.getPort(1));
                    device.setSecondaryPort(connInfo.getPort(2));
                    device.setLocalPort(connInfo.getLocalPort(1));
                    device.setKey(connInfo.getKey());
                    TunnelWorker.TunnelMode tunnelMode = connInfo.getMode();
                    // LOCAL and REMOTE map directly. Any other mode, including null, is treated as
                    // relay.
                    if (tunnelMode == TunnelWorker.TunnelMode.LOCAL) {
                        device.setTunnelConnType(TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL);
                    } else if (tunnelMode == TunnelWorker.TunnelMode.REMOTE) {
                        device.setTunnelConnType(TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_REMOTE);
                    } else {
                        device.setTunnelConnType(TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_RELAY);
                    }

                    connectedFlag = true;

                    onConnected();
                    return;
                }
            }

            AppLog.logStageC(LOG_TAG, "doConnect", "createTunnel");
            DeviceInfo deviceInfo = buildDeviceInfo(device);
            // When no usable tunnel exists, a new one is requested. This method returns without
            // waiting for it.
            tunnelManager.createTunnel(deviceInfo, true);
        }
    }

    protected void showInfoDialog() {
        try {
            // Only one info dialog is shown at a time. Failures while building it are printed, not
            // rethrown.
            if (cameraDataHolder != null && cameraDataHolder.isShowing()) {
                return;
            }

            cameraDataHolder = ((ActivityDialogHost) getActivity()).createInfoDialog(getString(StringRes.infoTitle), getString(StringRes.okLabel), getString(StringRes.infoMessage),
                    (new DialogButtons.DialogActionListener() {

                        @Override
                        public void onButtonClick(View v) {

                            if (v.getId() == ViewIds.okButton) {

                                cameraDataHolder.dismiss();
                            }
                        }

                        @Override
                        public void onItemSelect(AdapterView<?> parent, View view,
                                      int position, long id) {

                        }

                        @Override
                        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                        }
                    }), false);
            cameraDataHolder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void connectNvr() {
        // The "connecting" state is posted before device, host and connection type are replaced
        // with the playlist's current item.
        connectHandler.sendMessage(connectHandler.obtainMessage(0, LiveviewMessage.MSG_CONNECTING));
        CameraInfo camera = PlaylistManager.getInstance().getCurrentItem();
        device = ItemConverter.toDevice(camera);
        cameraHost = camera.getHost();
        connType = camera.getConnType();
        PlaylistManager.getInstance().setCurrentItem(camera);
        PlaylistManager.getInstance().connect();
    }

    protected void showRetryDialog() {
        try {

            // Only one retry dialog is shown at a time.
            if (connectionDialog != null && connectionDialog.isShowing()) {
                return;
            }

            connectionDialog = ((ActivityDialogHost) getActivity()).createConfirmDialog(
                    getString(StringRes.alertTitle), getString(StringRes.alertMessage), getString(StringRes.okLabel), getString(StringRes.cancelLabel),
                    (new DialogButtons.DialogActionListener() {
                        @Override
                        public void onButtonClick(View v) {
                            if ((int) v.getTag() == DialogButtons.TAG_CANCEL) {
                                connectionDialog.dismiss();
                            } else if ((int) v.getTag() == DialogButtons.TAG_CONFIRM) {
                                // Confirm stops the recording before dismissing. Cancel only
                                // dismisses.
                                stopRecording();
                                connectionDialog.dismiss();
                            }
                        }

                        @Override
                        public void onItemSelect(AdapterView<?> parent, View view,
                                      int position, long id) {

                        }

                        @Override
                        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                        }
                    }), false);
            connectionDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void reconnect() {
        // Both delays go back to five minutes so the next countdown runs in full. The last-minute
        // warning panel is hidden.
        hideDelay = 300000L;
        idleTimeoutMillis = 300000L;
        centerPanel.setVisibility(View.INVISIBLE);
        timerRunning = false;
        showWaitView(true, getString(StringRes.waitMessage));

        if (device.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
            startNvrView();
            return;
        }

        // A camera that still has a recorder only re-applies privacy mode. A new connection is
        // made only when no recorder exists.
        if (recorder != null) {
            if (camPlayer != null) {
                applyPrivacyMode();
            }
            return;
        }

        connect();
    }

    protected void showSubPanel(boolean isPtzEvent) {
        // A pending auto-hide is removed first so the controls do not vanish during the
        // transition. This method only sets the flipper animations and does not flip.
        animHandler.removeCallbacks(hideRunnable);
        try {
            if (getActivity() == null) {
                return;
            }

            AccelerateInterpolator interpolator = new AccelerateInterpolator();

            // isPtzEvent picks the direction of the 300 ms in and out animations.
            Animation inAnim = AnimationUtils.loadAnimation(getActivity(), isPtzEvent ? AnimRes.enterForward : AnimRes.panelSwap);
            inAnim.setDuration(300L);
            inAnim.setInterpolator(interpolator);

            Animation outAnim = AnimationUtils.loadAnimation(getActivity(), isPtzEvent ? AnimRes.panelSwap : AnimRes.exitBackward);
            outAnim.setDuration(300L);
            outAnim.setInterpolator(interpolator);

            mainFlipper.setInAnimation(inAnim);
            mainFlipper.setOutAnimation(outAnim);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            AppLog.logStageB(LOG_TAG, "showSubPanel", "Exception: " + e.getMessage());
        }
    }

    protected void startNvrView() {
        DeviceManager.getInstance().reset();
        DeviceManager.getInstance().start(deviceEventListener);
    }

    protected void showSubToolbar(boolean isPtzEvent) {
        animHandler.removeCallbacks(hideRunnable);
        try {
            if (getActivity() == null) {
                return;
            }

            AccelerateInterpolator interpolator = new AccelerateInterpolator();

            Animation inAnim = AnimationUtils.loadAnimation(getActivity(), isPtzEvent ? AnimRes.enterForward : AnimRes.enterBackward);
            inAnim.setDuration(300L);
            inAnim.setInterpolator(interpolator);

            Animation outAnim = AnimationUtils.loadAnimation(getActivity(), isPtzEvent ? AnimRes.exitForward : AnimRes.exitBackward);
            outAnim.setDuration(300L);
            outAnim.setInterpolator(interpolator);

            controlFlipper.setInAnimation(inAnim);
            controlFlipper.setOutAnimation(outAnim);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            AppLog.logStageB(LOG_TAG, "showSubToolbar", "Exception: " + e.getMessage());
        }
    }

    @Override
    public void onStateChanged(TalkState state) {
        // Only the idle and talking states are handled. Any other state is ignored.
        switch (state) {
            case P2T_IDLE:
                talkIndicator.setSelected(false);
                return;
            case P2T_TALKING:
                // Saves the audio setting as it was before talking changes it.
                audioMuted = AudioSettings.isEnabled();
                // The speaker stays on while talking only when two-way audio is not enabled in
                // settings and the device supports audio during talk.
                if (!DeviceUtils.isTwoWayAudioEnabled(getActivity(), device.getMacAddress())) {
                    if (deviceState.audioOnTalk) {
                        setAudioEnabled(true);
                        updateMicIcon();
                    } else {
                        setAudioEnabled(false);
                        updateMicIcon();
                    }
                } else {
                    setAudioEnabled(false);
                    updateMicIcon();
                }
                if (deviceState != null && deviceState.fullDuplex) {
                    // Reports full duplex as "1" and any other talk mode, or unknown capability,
                    // as "2".
                    Analytics.getInstance(getActivity()).sendEvent("Liveview", "2way_Audio", "1", 1L);
                } else {
                    Analytics.getInstance(getActivity()).sendEvent("Liveview", "2way_Audio", "2", 1L);
                }
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(getActivity(), getString(StringRes.talkStarted), 1).show();
        }
    }

    void showToast(String message) {
        try {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setBottomLayoutVisible(boolean visible) {
        if (visible) {
            // Showing the bar also schedules the controls to appear.
            bottomBar2.setVisibility(View.VISIBLE);
            delayShowControls();
        } else {
            bottomBar2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewerUpdate(MydlinkCamPlayer viewer, CameraDevice cam) {
        // Only NVR updates replace the current device. Camera updates are ignored.
        if (cam.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
            device = cam;

            // The title is updated unless the view is both in landscape and orientation-toggled.
            if (!landscapeMode || !orientationToggled) {
                if (titleBarInfo != null) {
                    titleBarInfo.title = cam.getName();
                    setBarConfig(titleBarInfo);
                }
            }
            showWaitView(true, "");
        }
    }

    protected void showWaitView(boolean show, String title) {
        try {
            if (show) {
                // The wait view is created once and then reused. Later calls only change its
                // message, and a null title becomes "".
                if (loadingDialog == null) {
                    loadingDialog = ((ActivityDialogHost) getActivity()).createWaitView(title,
                            WaitDialogHelper.timeoutMs, new WaitTimeoutListener());
                } else {
                    loadingDialog.setMessage(title == null ? "" : title);
                }

                if (!loadingDialog.isVisible()) {
                    loadingDialog.display();
                }

            } else {
                // The reference is dropped on dismiss so the next show builds a fresh view. A view
                // that is already hidden is kept.
                if (loadingDialog != null && loadingDialog.isVisible()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

        } catch (Exception e) {
            AppLog.logStageB(LOG_TAG, "showWaitView", "Exception: " + e.getMessage());
            // Any failure drops the reference so the next call starts over.
            loadingDialog = null;
            e.printStackTrace();
        }
    }

    @Override
    public void onViewerDoubleTap(MydlinkCamPlayer viewer, CameraDevice cam) {
        if (device.getDeviceType() == CameraInfoSource.DeviceType.CAMERA_DEVICE) {
            // On a camera, a double tap resets zoom only when zoomed past 1.0. At 1.0 it does
            // nothing.
            if (device.getZoomLevel() > 1.0D) {
                camPlayer.resetZoom();
            }
        } else if (device.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
            // In master view an NVR double tap toggles full screen instead of rotating.
            if (cameraSession != null && cameraSession.isMasterView()) {
                toggleFullScreen();
                return;
            }

            orientationToggled = !orientationToggled;

            if (landscapeMode) {
                // Requests the orientation opposite to the current mode. The request is skipped
                // when it is already in effect.
                if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }

        }
    }

    protected void loadPtzHome() {
        try {
            // The home preset is recognised by its localized name, not by position.
            final String homeName = getString(StringRes.ptzHome);

            // Nothing to do when the home preset is already known
            if (device.getPtzInfo().getPresets().size() != 0) {

                Iterable<PtzPreset> ptzs = device.getPtzInfo().getPresets();
                for (PtzPreset preset : ptzs) {
                    if (homeName.equals(preset.getName())) {
                        return;
                    }
                }
            }

            // Without a home preset, the position is fetched from the camera, appended to the
            // presets, and listeners are notified.
            cameraControl.requestHomePosition(new PtzController.HomePositionCallback() {
                @Override
                public void onResult(int pan, int tilt) {
                    PtzPreset ptzPreset = new PtzPreset();
                    ptzPreset.setName(homeName);
                    ptzPreset.setPan(pan);
                    ptzPreset.setTilt(tilt);
                    device.getPtzInfo().getPresets().add(ptzPreset);
                    notifyPtzReady();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logStageB(LOG_TAG, "getPtzHome", "Exception: " + e.getMessage());
        }
    }

    void resetPlayer() {
        if (camPlayer != null) {
            camPlayer.redraw();
        }
    }

    protected void startCountdown() {
        // Resume from the time left when the previous countdown was interrupted
        if (idleTimeoutMillis != 300000L) {
            // Example: if the last countdown stopped with 45000 ms left, this one runs 45000 ms
            // and first shows ": 45".
            hideDelay = idleTimeoutMillis;
        }

        statusText2.setText(": " + String.valueOf(hideDelay / 1000L));

        // The timer is built only when none exists. An existing timer restarts with the duration
        // it was built with, not the current hideDelay.
        if (countdownTimer == null) {
            countdownTimer = new CountDownTimer(hideDelay, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Saving the time left on each tick lets an interrupted countdown resume from
                    // there.
                    idleTimeoutMillis = millisUntilFinished;
                    statusText2.setText(": " + millisUntilFinished / 1000L);
                    // Show the warning panel during the last minute
                    if (millisUntilFinished < 60000L && centerPanel.getVisibility() != View.VISIBLE) {

                        // Posted to a Handler rather than set in place. The panel appears only if
                        // the main flipper is visible, but timerRunning is set either way.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (mainFlipper.getVisibility() == View.VISIBLE) {
                                    centerPanel.setVisibility(View.VISIBLE);
                                }
                                timerRunning = true;
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    // Recording is stopped before playback ends so it is not cut off by the
                    // disconnect.
                    if (busy) {
                        stopRecording();
                    }

                    countdownTimer.cancel();
                    // Dropped so the next startCountdown creates a new timer.
                    countdownTimer = null;
                    statusText2.setText(": 0");

                    if (device.getDeviceType() == CameraInfoSource.DeviceType.CAMERA_DEVICE) {
                        if (camPlayer != null) {
                            camPlayer.stopVideo(false);
                        }
                    } else if (device.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
                        if (camPlayer != null) {
                            camPlayer.disconnect();
                        }
                    }

                    resetState();
                    showFailDialog(
                            getString(StringRes.timeoutTitle),
                            getString(StringRes.timeoutMessage)
                    );
                }
            };
        }

        countdownTimer.start();
    }


}
