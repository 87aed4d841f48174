package app.liveview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.BaseAdapter;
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

import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.fragment.view.BrightessPanel;
import com.drarano.mydlink.fragment.view.ItemListAdapter;
import com.drarano.mydlink.fragment.view.LullabyPanel;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.fragment.view.SpeakerPanel;

import app.audio.TalkListener;
import app.device.AudioSettings;
import app.device.CameraInfo;
import app.device.CameraSession;
import app.device.StreamInfo;
import app.device.Device;
import app.device.DeviceInfo;
import events.EventListener;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import icons.AppIcons;
import app.log.AppLog;
import manager.DeviceManager;
import app.nvr.PlaylistManager;
import panel.PanelGroup;
import panel.PanelItem;
import recording.AudioRecorder;
import camera.connection.ComponentRegistry;
import camera.connection.PlayerRegistry;
import res.Drawables;
import res.Strings;
import settings.SettingsStore;
import stream.StreamClient;
import talk.TalkSession;
import app.tunnel.TunnelListener;
import app.tunnel.TunnelManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Live view of one device taken from a CameraSession. It connects in initData, records clips of up
 * to three minutes, and frees players, tunnels and panels in stopAllResources.
 */
public class LiveviewFragment extends BottomBarFragment implements TunnelListener, View.OnClickListener, MydlinkCamPlayer.CameraPlayerListener, TalkListener {

    /**
     * Holds the fragment through a weak reference, so queued countdown messages do not keep a
     * closed fragment alive. Once the fragment has been collected, messages are dropped.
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
                    // The message code is used as an index into CountDownMessage.values(), so
                    // senders must pass the ordinal and the constants must keep their order. A
                    // code outside the range throws, and the catch below only logs it.
                    CountDownMessage msg = CountDownMessage.values()[message.what];
                    if (msg == CountDownMessage.SHOW_COUNTDOWN) {
                        fragment.showCountdown();
                    } else if (msg == CountDownMessage.HIDE_COUNTDOWN) {
                        fragment.countdownLayout.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error(LiveviewFragment.LOG_TAG, "mCountDownHandler", "Exception: " + e.getMessage());
            }
            // Runs for every message, including ones that failed or were dropped above.
            super.handleMessage(message);
        }
    }

    static String LOG_TAG = "CamLiveview";
    /**
     * 300000 ms is five minutes.
     */
    protected static long idleTimeoutMillis = 300000L;
    protected RelativeLayout statusLayout;
    protected Button recordButton;
    protected FrameLayout.LayoutParams videoLayoutParams;
    protected RelativeLayout bottomLayout;
    protected Button cameraButton;
    protected FrameLayout.LayoutParams panelLayoutParams;
    protected LinearLayout buttonRowOne;
    protected Button snapshotButton;
    protected RelativeLayout.LayoutParams toolbarLayoutParams;
    protected LinearLayout buttonRowTwo;
    protected Button brightnessButton;
    protected RelativeLayout.LayoutParams bottomLayoutParams;
    protected LinearLayout buttonRowThree;
    protected Button lullabyButton;
    protected LinearLayout buttonRowFour;
    protected Button speakerButton;
    protected LinearLayout buttonRowFive;
    protected Button lightButton;
    protected ListView deviceList;
    protected Button homeButton;
    protected MediaView mediaView;
    protected MydlinkCamPlayer camPlayer;
    protected AudioRecorder audioRecorder;
    protected LinearLayout lullabyLayout;
    protected StreamClient streamClient;
    protected EventListener deviceEventListener;
    protected LinearLayout speakerLayout;
    protected TunnelManager tunnelManager;
    protected LinearLayout recordingPanel;
    protected LinearLayout brightnessLayout;
    protected TextView recordingLabel;
    protected LinearLayout lightLayout;
    protected String deviceName;
    protected TextView recordingTime;
    protected LinearLayout presetLayout;
    protected ImageView recordingIcon;
    protected ImageView panelIcon;
    protected CameraInfo cameraInfo;
    protected ImageView fullscreenIcon;
    protected StreamInfo streamInfo;
    protected ObjectAnimator blinkAnimator;
    protected ImageView snapshotIcon;
    protected Device.Capabilities capabilities;
    protected CountDownTimer recordTimer;
    protected ImageView recordIcon;
    protected SettingsStore.Entry settingsEntry;
    protected ImageView controlIcon;
    protected List cameraList;
    protected ImageView brightnessIcon;
    protected SharedPreferences preferences;
    protected ImageView lullabyIcon;
    protected PanelGroup panelGroup;
    protected ImageView micIcon;
    protected PanelItem lullabyItem;
    protected ImageView speakerIcon;
    protected PanelItem speakerItem;
    protected ImageView alarmIcon;
    protected PanelItem brightnessItem;
    protected ImageView lightModeIcon;
    protected PanelItem lightItem;
    protected ImageView arrowDownIcon;
    protected PanelItem nightItem;
    protected ImageView arrowUpIcon;
    protected PanelItem presetItem;
    protected ImageView nightIcon;
    protected PanelItem snapshotItem;
    protected ImageView hintIcon;
    protected PanelItem recordItem;
    protected TextView statusText;
    protected String recordingPath;
    protected TextView titleText;
    protected CountDownTimer countdownTimer;
    private NotificationManager notificationManager;
    protected ImageButton backButton;
    protected ImageButton fullscreenButton;
    protected ImageButton muteButton;
    protected ImageButton talkButton;
    protected ImageButton lightToggleButton;
    protected LinearLayout extraControls;
    protected ImageButton nightModeButton;
    protected ImageButton lightModeAutoButton;
    protected ImageButton lightModeOnButton;
    protected ImageButton lightModeOffButton;
    protected ImageButton arrowModeAutoButton;
    protected RelativeLayout rootLayout;
    protected ImageButton arrowModeOnButton;
    protected HorizontalScrollView scrollView;
    protected ImageButton arrowModeOffButton;
    protected ViewFlipper mainFlipper;
    protected ImageButton playButton;
    protected ViewFlipper controlFlipper;
    protected ImageButton alarmButton;
    protected RelativeLayout playerContainer;
    protected ImageButton panRightButton;
    protected TalkSession talkSession;
    protected LinearLayout ptzLayout;
    protected ImageButton panDownButton;
    protected LinearLayout countdownLayout;
    protected ImageButton settingsButton;
    protected LinearLayout detectionLayout;
    protected ImageView badgeIcon;
    protected RelativeLayout toolbarLayout;
    protected Button actionButton;
    protected LullabyPanel lullabyPanel = null;
    protected SpeakerPanel speakerPanel = null;
    protected BrightessPanel brightnessPanel = null;
    protected int selectedIndex = 0;
    /**
     * 300000 ms, five minutes.
     */
    protected long hideDelay = 300000L;
    protected boolean countdownRunning = false;
    protected boolean connected = false;
    protected boolean playing = false;
    protected boolean talking = false;
    protected boolean paused = false;
    protected boolean reconnecting = false;
    protected boolean sleeping = false;
    protected boolean privacyMode = false;
    protected boolean lightOn = false;
    protected boolean muted = false;
    protected boolean nightMode = false;
    protected boolean babyCamDetection = false;
    protected boolean landscape = false;
    protected FragmentBase.ToolbarConfig toolbarConfig = null;
    protected boolean controlsVisible = true;
    protected boolean splitScreen = false;
    protected int layoutWidth = 0;
    protected int layoutHeight = 0;
    protected int marginLeft = 0;
    protected int marginTop = 0;
    protected int marginRight = 0;
    protected int marginBottom = 0;
    /**
     * SimpleDateFormat is not thread-safe, so use it from one thread only. Month names follow the
     * default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());
    private int gridSpan = 1;
    protected boolean isRecording = false;
    protected long recordedSeconds = 0L;
    String snapshotName = "";
    String snapshotPath = "";
    String recordName = "";
    String cameraMac = "";
    String cameraModel = "";
    String firmwareVersion = "";
    String recordFilePath = "";
    int resolutionWidth = 320;
    int resolutionHeight = 480;
    int sampleRate = 44100;
    int bitsPerSample = 16;
    int channelCount = 1;
    /**
     * Three-state values: -1 unknown, 0 off, 1 on.
     */
    private final int stateUnknown;
    private final int stateOff;
    private final int stateOn;
    private boolean firstResume;
    private boolean talkStarted;
    private boolean lightEnabled;
    private boolean sleepMode;
    private boolean sleepByUser;
    private boolean hasPtz;
    private boolean hasLight;
    private boolean hasPreset;
    private boolean hasSpeaker;
    private boolean hasLullaby;
    private boolean hasTemperature;
    private boolean alarmOn;
    protected Handler scrollHandler;
    protected Runnable scrollRunnable;
    protected Handler hideHandler;
    protected Runnable hideRunnable;
    protected final PlayerMessageHandler messageHandler;
    protected final PlayerActionHandler uiHandler;
    protected final CountDownHandler countdownHandler;
    protected final ConnectStateHandler connectHandler;
    protected CameraSession cameraSession;

    public LiveviewFragment() {
        stateUnknown = -1;
        stateOff = 0;
        stateOn = 1;
        firstResume = true;
        talkStarted = false;
        lightEnabled = false;
        sleepMode = false;
        sleepByUser = false;
        hasPtz = false;
        hasLight = false;
        hasPreset = false;
        hasSpeaker = false;
        hasLullaby = false;
        hasTemperature = false;
        alarmOn = false;
        // A Handler made with no looper binds to the current thread's looper, so the fragment must
        // be built on a thread that has one, normally the main thread.
        scrollHandler = new Handler();
        // Scrolls the bar to its end, then back to the start
        scrollRunnable = new Runnable() {
            // This flag lives in the runnable itself, so the direction carries over between posts
            // of the same instance.
            boolean scrollingForward = true;

            @Override
            public void run() {
                int maxScroll = LiveviewFragment.this.scrollView.getChildAt(0).getMeasuredWidth() - LiveviewFragment.this.scrollView.getWidth();
                // When the content fits in the view there is nothing to scroll, and the runnable
                // is not posted again.
                if (maxScroll > 0) {
                    if (scrollingForward) {
                        // Forward moves 4 px every 10 ms and the way back 8 px, so the return
                        // takes about half as long.
                        LiveviewFragment.this.scrollView.scrollBy(4, 0);
                    } else {
                        LiveviewFragment.this.scrollView.scrollBy(-8, 0);
                    }
                    // HorizontalScrollView clamps scrolling to its range, so the exact comparisons
                    // with the end and with 0 are reached.
                    if (LiveviewFragment.this.scrollView.getScrollX() == maxScroll) {
                        scrollingForward = false;
                    } else if (LiveviewFragment.this.scrollView.getScrollX() == 0) {
                        Thread.currentThread().interrupt();
                        // Returning without a new post is what ends the animation.
                        return;
                    }
                    LiveviewFragment.this.scrollHandler.postDelayed(this, 10L);
                }
            }
        };
        hideHandler = new Handler();
        // Hides the controls when it runs; it is posted on hideHandler.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                LiveviewFragment.this.setControlsVisible(false);
            }
        };
        messageHandler = new PlayerMessageHandler(this);
        uiHandler = new PlayerActionHandler(this);
        countdownHandler = new CountDownHandler(this);
        connectHandler = new ConnectStateHandler(this);
    }

    private void stopRecord() {
        try {
            // The flag and the event go out before anything is stopped. An exception at any later
            // step skips the rest and is only logged.
            isRecording = false;
            postEvent("id_camera_recording", "false");
            if (babyCamDetection) {
                detectionLayout.setVisibility(View.VISIBLE);
            }
            // Passes the seconds counted by the record timer's last tick.
            audioRecorder.stop(recordedSeconds);
            mediaView.stopRecord();
            setControlsEnabled(true);
            recordingPanel.setVisibility(View.GONE);
            recordingIcon.setBackgroundResource(Drawables.recordingOff);
            updateRecordingUi(false);
            Animator animator = blinkAnimator;
            if (animator != null) {
                animator.cancel();
                blinkAnimator = null;
            }
            // stopRecord is also called from the timer's own onFinish, and cancelling a finished
            // timer has no effect.
            CountDownTimer timer = recordTimer;
            if (timer != null) {
                timer.cancel();
                recordTimer = null;
            }
        } catch (Exception e) {
            AppLog.error(LOG_TAG, "stopRecord", "stopRecord Exception");
        }
    }

    private void showMultiview() {
        // With the PLUS service level, an existing multiview pager is kept and nothing new is
        // shown.
        if (cameraSession.getServiceLevel() == CameraSession.ServiceLevel.PLUS
                && (MultiviewPagerFragment) ((HostActivity) getActivity()).findFragment("CamMultiviewPager") != null) {
            return;
        }
        // The page is the camera's index divided by four, e.g. index 9 is on page 2. A camera not
        // found in the list opens page 0.
        int activePage = 0;
        for (int i = 0; i < cameraSession.getCameras().size(); i++) {
            if (((CameraInfo) cameraSession.getCameras().get(i)).getId() == cameraInfo.getId()) {
                // Four cameras per page
                while (true) {
                    int nextPage = activePage + 1;
                    if (i < nextPage * 4) {
                        break;
                    }
                    activePage = nextPage;
                }
                break;
            }
        }
        AppLog.info(LOG_TAG, "onClick", "TOTAL devices=" + cameraSession.getCameras().size() + ", ActivePage=" + activePage);
        MultiviewPagerFragment fragment = new MultiviewPagerFragment(cameraSession);
        fragment.setActivePage(activePage);
        showFragment(fragment, "CamMultiviewPager");
        ((HostActivity) getActivity()).sendCommand("id_hide_masterview", null);
    }

    private void setFwDialogShown(String mac) {
        // The key is the MAC without colons in lower case, e.g. "00:1A:2B" becomes "001a2b".
        // isFwDialogShown builds the same key, so both must change together.
        String key = mac.replace(":", "").toLowerCase();
        // commit() writes to disk before returning, unlike apply().
        getActivity().getSharedPreferences("FwDlg", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
    }

    private void setGen2DialogShown(String mac) {
        try {
            String key = mac.replace(":", "").toLowerCase();
            // Unlike setFwDialogShown, failures here are printed and ignored.
            getActivity().getSharedPreferences("Gen2Dlg", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void showRecordNotification() {
        try {
            String message = getString(Strings.recordSaved);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(recordFilePath), "video/*");
            int sdkVersion = Build.VERSION.SDK_INT;
            // From API 31 a PendingIntent must declare its mutability. Below that the intent is
            // one-shot and works for a single tap.
            PendingIntent pendingIntent = sdkVersion >= 31
                    ? PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
            Notification.Builder builder = new Notification.Builder(getActivity());
            builder.setSmallIcon(AppIcons.notificationSmall);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), AppIcons.notificationLarge));
            builder.setTicker(message);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(getString(Strings.recordNotificationTitle));
            builder.setContentText(message);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            // API 26 and later require a channel. Priority only matters on older versions, where
            // channels do not exist.
            if (sdkVersion >= 26) {
                builder.setChannelId(getString(Strings.notificationChannelId));
            } else {
                builder.setPriority(Notification.PRIORITY_DEFAULT);
            }
            Notification notification = builder.getNotification();
            // A fixed id means a newer saved-recording notice replaces the previous one.
            notificationManager.notify(Strings.recordNotificationId, notification);
        } catch (Exception e) {
            // Any failure here only loses the notification.
            e.printStackTrace();
        }
    }

    private String getDeviceInfoName() {
        Device device = cameraInfo;
        if (device != null) {
            DeviceInfo info = device.getDeviceInfo();
            if (info != null) {
                return info.getName();
            }
        }
        // Returns an empty string when there is no camera or it has no device info.
        return "";
    }

    private boolean isFwDialogShown(String mac) {
        String key = mac.replace(":", "").toLowerCase();
        return getActivity().getSharedPreferences("FwDlg", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    private boolean isGen2DialogShown(String mac) {
        String key = mac.replace(":", "").toLowerCase();
        return getActivity().getSharedPreferences("Gen2Dlg", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    private String getRecordDirectory() {
        // Android 10 and later record into app-private storage
        if (Build.VERSION.SDK_INT >= 29) {
            // The private files path is returned, but recordingPath is still created so it exists
            // on every version.
            String path = getActivity().getFilesDir().getPath() + "/mydlink/";
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File recordDirectory = new File(this.recordingPath);
            if (!recordDirectory.exists()) {
                recordDirectory.mkdirs();
            }
            return path;
        }
        // Before Android 10, recordings go straight into recordingPath.
        String path = this.recordingPath;
        File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return path;
    }

    private void startRecord() {
        try {
            isRecording = true;
            recordedSeconds = 0L;
            postEvent("id_camera_recording", "true");
            if (babyCamDetection) {
                detectionLayout.setVisibility(View.GONE);
            }
            // isRecording was set just above, so only the split-view condition decides this block.
            // The panel goes right in landscape or split screen and is centred otherwise.
            if ((cameraSession.isSplitView() || splitScreen) && isRecording) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recordingPanel.getLayoutParams();
                if (landscape) {
                    layoutParams.gravity = Gravity.RIGHT;
                } else if (splitScreen) {
                    layoutParams.gravity = Gravity.RIGHT;
                } else {
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                }
                recordingPanel.setLayoutParams(layoutParams);
            }
            closePanels();
            refreshControls();
            // Both recorders take their directory from getRecordDirectory, so audio and video land
            // in the same place.
            audioRecorder.start(getRecordDirectory());
            // Extended devices name clips by MAC without colons, e.g. "00:1A:2B:3C:4D:5E" becomes
            // "001A2B3C4D5E". Other devices use the numeric id.
            String clipName = cameraInfo.isExtended() ? cameraInfo.getMac().replaceAll(":", "") : String.valueOf(cameraInfo.getId());
            mediaView.setRecClipName(clipName);
            mediaView.startRecord(getRecordDirectory());
            // The listener is set after recording starts. The recording UI turns on only when the
            // view reports the start.
            mediaView.setOnRecListener(new MediaView.OnRecListener() {
                @Override
                public void onRecordStarted() {
                    LiveviewFragment.this.updateRecordingUi(true);
                }
            });
            // These overwrite the defaults declared on the fields with the format the recorder
            // actually uses.
            sampleRate = audioRecorder.getAudioFormat().sampleRate;
            bitsPerSample = audioRecorder.getAudioFormat().bitsPerSample;
            channelCount = audioRecorder.getAudioFormat().channels;
            setControlsEnabled(false);
            recordingPanel.setVisibility(View.VISIBLE);
            recordingIcon.setBackgroundResource(Drawables.recordingOn);
            // Pulses the label's alpha 1 → 0.3 → 1 every 1.5 s until stopRecord cancels it.
            blinkAnimator = ObjectAnimator.ofFloat(recordingLabel, "alpha", new float[]{1.0F, 0.3F, 1.0F});
            blinkAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            blinkAnimator.setInterpolator(new AccelerateInterpolator());
            blinkAnimator.setDuration(1500L);
            blinkAnimator.start();
            // Recording stops by itself after three minutes
            recordTimer = new CountDownTimer(180000L, 1000L) {
                private int elapsedSeconds = 0;

                @Override
                public void onFinish() {
                    LiveviewFragment.this.stopRecord();
                    LiveviewFragment.this.onRecordFinished();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows the count before it is incremented, so the first tick reads 00:00.
                    // recordedSeconds trails the real elapsed time by up to a second.
                    long elapsed = elapsedSeconds;
                    LiveviewFragment fragment = LiveviewFragment.this;
                    fragment.recordedSeconds = elapsed;
                    int totalSeconds = (int) elapsed;
                    // Example: 75 seconds gives minutes 1 and seconds 15, shown as "  01:15". The
                    // leading spaces are part of the label. Minutes wrap at 60, which the
                    // three-minute limit never reaches.
                    int seconds = totalSeconds % 60;
                    int minutes = totalSeconds / 60;
                    if (minutes < 1) {
                        minutes = 0;
                    } else if (minutes > 1 && minutes < 60) {
                        minutes %= 60;
                    } else if (minutes >= 60) {
                        minutes %= 60;
                    }
                    // Repeated every second so the controls stay disabled while recording.
                    fragment.setControlsEnabled(false);
                    LiveviewFragment.this.recordingTime.setText(String.format("  %02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds)));
                    elapsedSeconds++;
                }
            }.start();
        } catch (Exception e) {
            AppLog.error(LOG_TAG, "startRecord", "startRecord Exception");
        }
    }

    private void initListAdapter() {
        // The adapter starts empty, and loadListItems fills it.
        BaseAdapter adapter = new ItemListAdapter(getActivity(), new ArrayList<>());
        deviceList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        loadListItems();
        refreshControls();
    }

    @Override
    public void onPlayerBound(MydlinkCamPlayer player, CameraInfo info) {}

    protected void initData() {
        // Without a session nothing is set up, and every field keeps its default.
        if (cameraSession == null) {
            return;
        }
        AudioSettings.getInstance(getActivity()).setViewMode(AudioSettings.ViewMode.Live);
        AudioSettings.setSplitView(cameraSession.isSplitView());
        cameraInfo = cameraSession.getCurrentCamera();
        streamInfo = cameraSession.getStreamInfo();
        // Cameras use the session's tunnel manager. Other devices share the global one and
        // register this fragment as a listener.
        if (cameraInfo.getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
            tunnelManager = cameraSession.getTunnelManager();
        } else {
            tunnelManager = DeviceManager.getInstance().getTunnelManager();
            if (tunnelManager != null) tunnelManager.addListener(this);
        }
        capabilities = cameraInfo.capabilities;
        // Extended devices replace the base capabilities entirely.
        if (cameraInfo.isExtended()) {
            capabilities = cameraInfo.extendedCapabilities;
        }
        preferences = getActivity().getSharedPreferences("CAMDATA", Context.MODE_PRIVATE);
        muted = preferences.getBoolean("ismute", false);

        // Devices other than cameras start muted
        if (cameraInfo.getDeviceType() != Device.DeviceType.CAMERA_DEVICE) {
            muted = true;
        }
        // The audio settings get the final value, after the forced mute for non-camera devices.
        AudioSettings.setMuted(muted);
        babyCamDetection = false;
        if (cameraInfo.extendedCapabilities.babyCamDetection) {
            String prefix = cameraInfo.getMac().replace(":", "").toLowerCase();
            // Stored per device under "babycamdetection" plus the lowercase MAC without colons. It
            // is on by default when the device supports it.
            babyCamDetection = preferences.getBoolean("babycamdetection" + prefix, true);
        }

        this.recordingPath = cameraSession.getRecordPath();
        if (this.recordingPath != null && this.recordingPath.length() > 0) {
            // Ensures a trailing slash, e.g. "/sdcard/rec" becomes "/sdcard/rec/". A null or empty
            // path is left as is.
            if (!this.recordingPath.substring(this.recordingPath.length() - 1).equals("/")) {
                this.recordingPath += "/";
            }
        }
        AppLog.info(LOG_TAG, "initData", "model: " + cameraInfo.getModel());
        AppLog.info(LOG_TAG, "initData", "type: " + cameraInfo.getType());
        AppLog.info(LOG_TAG, "initData", "fwver: " + cameraInfo.getFwVersion());
        AppLog.info(LOG_TAG, "initData", "hwver: " + cameraInfo.getHwVersion());
        AppLog.info(LOG_TAG, "initData", "agentver: " + cameraInfo.getAgentVersion());

        // Only cameras and NVRs connect; other device types get no stream.
        if (cameraInfo.getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
            connect();
        } else if (cameraInfo.getDeviceType() == Device.DeviceType.NVR_DEVICE) {
            // The same listener receives playlist callbacks and device events.
            deviceEventListener = new PlayerStatusListener();
            PlaylistManager.getInstance().setCallback(deviceEventListener);
            DeviceManager.getInstance().addEventListener(deviceEventListener);
            connectNvr();
        }

        // Runs for every device type, after any connect.
        deleteMediaFiles();
    }

    /**
     * cameraInfo is used without a null check, so this may run only after initData has set it.
     */
    protected void stopAllResources() {
        AppLog.debug(LOG_TAG, "stopAll", "start");

        // The countdown is cancelled first, so no tick fires while the rest is torn down.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            countdownRunning = false;
        }

        if (cameraInfo.getDeviceType() == Device.DeviceType.NVR_DEVICE) {
            stopStream();
        }
        if (camPlayer != null) {
            // The player stops before its views are cleared.
            camPlayer.stopPlay(true);
            if (mediaView != null) {
                mediaView.clearViews();
            }
        }
        // Both registries are keyed by the camera MAC.
        ComponentRegistry.getInstance().unregister(cameraInfo.getMac());
        PlayerRegistry.getInstance().unregister(cameraInfo.getMac());
        if (audioRecorder != null) {
            audioRecorder = null;
        }
        AudioSettings.setActive(false);
        if (babyCamDetection) {
            stopStreaming();
        }
        resetState();

        // Closes this camera's tunnel and stops listening on whichever manager initData chose.
        if (tunnelManager != null) {
            tunnelManager.closeTunnel(cameraInfo.getId());
            tunnelManager.removeListener(this);
        }

        if (lullabyPanel != null) {
            lullabyPanel.release();
        }

        if (speakerPanel != null) {
            speakerPanel.release();
        }

        if (brightnessPanel != null) {
            brightnessPanel.release();
        }
    }
}
