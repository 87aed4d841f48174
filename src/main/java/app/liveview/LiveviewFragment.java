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
import app.device.StreamInfo;
import app.device.Device;
import app.device.DeviceInfo;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import icons.AppIcons;
import app.log.AppLog;
import app.nvr.PlaylistManager;
import app.nvr.DeviceManager;
import camera.connection.ComponentRegistry;
import camera.connection.PlayerRegistry;
import res.Drawables;
import res.Strings;
import app.tunnel.TunnelListener;
import app.tunnel.TunnelManager;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import android.text.TextUtils;
import app.tracking.Analytics;
import app.camera.BabyCamStatusController;
import app.camera.CameraCommands;
import app.camera.TempDetectionController;
import app.camera.ViewModeController;
import app.device.CameraData;
import app.device.CameraSettings;
import app.device.MessageType;
import app.device.DeviceModel;

import app.host.DataManager;
import app.log.TunnelSettings;
import app.net.ServerConfig;
import dcp.DcpController;
import dcp.DcpDevice;
import java.util.Map;
import android.graphics.Bitmap;
import android.widget.AdapterView;
import app.R;
import app.camera.NightModeController;
import app.camera.PtzController;
import app.camera.WhiteLightController;
import app.device.PtzPreset;
import camera.connection.PlayerController;
import com.drarano.media.ui.MediaConfig;
import java.util.Date;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import app.audio.TalkState;
import app.camera.AudioController;
import app.device.CameraInfoSource;
import app.playback.PlaybackMainPage;
import app.device.ActionType;
import app.device.CameraDevice;
import app.device.RecordSettings;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.talk.Push2TalkService;
import app.tunnel2.TunnelWorker;
import app.wifi.WifiUtil;
import com.drarano.sw1.utils.aacc;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import com.drarano.sw1.utils.hhaa;
import app.camera.SystemToolsController;
import app.audio2.AudioConverter;
import res.StringRes;
import res.ViewIds;
import android.os.Environment;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;
import com.drarano.Decoder.Video.DecoderFactory;
import app.audio.TalkError;
import app.dialog.DialogView;
import app.dialog.CustomDialog;
import recording.RecordingStrings;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import android.content.res.Configuration;
import android.os.Bundle;
import app.analytics.AnalyticsHelper;
import app.rentefen.EventListener2;
import res.IntegerIds;
import com.drarano.mydlink.common.DeviceUtils;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.drarano.mydlink.common.WaitDialogHelper;
import app.dialog.DialogFactory;
import app.camera.ui.LiveviewMessage;
import app.nvr.ItemConverter;
import res.AnimRes;
import res.ColorRes;
import res.DimenRes;
import app.device.AppConfig;


public class LiveviewFragment extends BottomBarFragment implements TunnelListener, View.OnClickListener, MydlinkCamPlayer.CameraPlayerListener, TalkListener {

    /**
     * Routes countdown messages to the fragment on the thread whose Looper created the handler.
     * The weak reference lets a destroyed fragment be collected while messages are still queued,
     * and a cleared reference drops the message. message.what carries a CountDownMessage ordinal:
     * SHOW_COUNTDOWN makes centerPanel visible, and HIDE_COUNTDOWN makes it invisible without
     * removing it from the layout.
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
                    // An ordinal outside the enum throws ArrayIndexOutOfBoundsException, which the
                    // catch below logs. With the current order, HIDE_COUNTDOWN is 0 and
                    // SHOW_COUNTDOWN is 1.
                    CountDownMessage msg = CountDownMessage.values()[message.what];
                    if (msg == CountDownMessage.SHOW_COUNTDOWN) {
                        fragment.showCountdown();
                    } else if (msg == CountDownMessage.HIDE_COUNTDOWN) {
                        fragment.centerPanel.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error(LiveviewFragment.LOG_TAG, "mCountDownHandler", "Exception: " + e.getMessage());
            }
            // Also reached after the catch, so the base Handler sees every message.
            super.handleMessage(message);
        }
    }

    /**
     * Static, so the static nested handlers can log with it without holding a fragment reference.
     */
    static String LOG_TAG = "CamLiveview";
    /**
     * Milliseconds left on the idle countdown; 300000 (five minutes) means no partial run is
     * pending. The field is static, so all instances share it. onTick in startCountdown writes the
     * remaining time, startCountdown reads it back to resume, and onStop, reconnect and every
     * PlayerMessageHandler message reset it.
     */
    protected static long idleTimeoutMillis = 300000L;
    protected RelativeLayout statusLayout;
    protected Button recordButton;
    protected FrameLayout.LayoutParams videoLayoutParams;
    protected RelativeLayout bottomLayout;
    protected Button cameraButton;
    protected FrameLayout.LayoutParams panelLayoutParams;
    protected LinearLayout buttonRowOne;
    protected ImageButton snapshotButton;
    protected RelativeLayout.LayoutParams toolbarLayoutParams;
    protected LinearLayout buttonRowTwo;
    protected Button brightnessButton;
    protected FrameLayout.LayoutParams bottomLayoutParams;
    protected LinearLayout buttonRowThree;
    protected Button lullabyButton;
    protected LinearLayout buttonRowFour;
    protected ImageButton speakerButton;
    protected LinearLayout buttonRowFive;
    protected ImageButton lightButton;
    protected ListView deviceList;
    protected Button homeButton;
    protected MediaView mediaView;
    protected MydlinkCamPlayer camPlayer;
    protected LinearLayout lullabyLayout;
    protected EventListener2 deviceEventListener;
    protected LinearLayout speakerLayout;
    protected TunnelManager tunnelManager;
    protected LinearLayout brightnessLayout;
    protected LinearLayout lightLayout;
    protected String deviceName;
    protected LinearLayout presetLayout;
    protected ImageView panelIcon;
    protected CameraInfo cameraInfo;
    protected ImageView fullscreenIcon;
    protected StreamInfo streamInfo;
    protected ObjectAnimator blinkAnimator;
    protected ImageView snapshotIcon;
    protected Device.CameraCapability capabilities;
    protected CountDownTimer recordTimer;
    protected ImageView recordIcon;
    protected ImageView controlIcon;
    protected List cameraList;
    protected ImageView brightnessIcon;
    protected SharedPreferences preferences;
    protected ImageView lullabyIcon;
    protected ImageView micIcon;
    protected ImageView speakerIcon;
    protected ImageView alarmIcon;
    protected ImageView lightModeIcon;
    protected ImageView arrowDownIcon;
    protected ImageView arrowUpIcon;
    protected ImageView nightIcon;
    protected ImageView hintIcon;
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
    protected Push2TalkService talkSession;
    protected LinearLayout ptzLayout;
    protected ImageButton panDownButton;
    protected ImageButton settingsButton;
    protected ImageView badgeIcon;
    protected RelativeLayout toolbarLayout;
    protected Button actionButton;
    /**
     * The three panels stay null until onCreateView finds them in the layout, which is why
     * stopAllResources checks each one before releasing it.
     */
    protected LullabyPanel lullabyPanel = null;
    protected SpeakerPanel speakerPanel = null;
    protected BrightessPanel brightnessPanel = null;
    protected int selectedIndex = 0;
    /**
     * Length of the next idle countdown in milliseconds. startCountdown replaces it with a resumed
     * remainder, and reconnect puts back the full five minutes.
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
    /**
     * True when the device reports the baby-cam feature and the per-MAC preference is on. It
     * decides whether the sensor panel is shown, whether it is hidden during recording, and
     * whether stopStreaming runs on stop.
     */
    protected boolean babyCamDetection = false;
    protected boolean landscape = false;
    protected FragmentBase.ToolbarConfig toolbarConfig = null;
    protected boolean controlsVisible = true;
    /**
     * When set, startRecord pushes the recording status bar to the right edge, as it does in
     * landscape.
     */
    protected boolean splitScreen = false;
    protected int layoutWidth = 0;
    protected int layoutHeight = 0;
    protected int marginLeft = 0;
    protected int marginTop = 0;
    protected int marginRight = 0;
    protected int marginBottom = 0;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());
    /**
     * Read from an integer resource in onCreateView. The value 2 selects the alternate button
     * backgrounds in initButtons, and any value other than 1 selects the second set of 240p and
     * 480p quality icons.
     */
    private int gridSpan = 1;
    /**
     * Seconds recorded so far. The recording timer's ticks write it, and stopRecord hands it to
     * the recorder when it finishes the clip.
     */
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
    /**
     * These three defaults hold until startRecord copies the recorder's audio header into them.
     */
    int sampleRate = 44100;
    int bitsPerSample = 16;
    int channelCount = 1;
    /**
     * Fixed in the constructor as -1, 0 and 1.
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
    /**
     * Handler of the creating thread; the scroll runnable reposts itself on it.
     */
    protected Handler scrollHandler;

    protected Runnable scrollRunnable = new Runnable() {
        boolean forward = true;

        public void run() {
            int scrollW = scrollView.getWidth();
            View child = scrollView.getChildAt(0);
            int viewWidth = child.getMeasuredWidth();
            int scrollX = viewWidth - scrollW;
            if (scrollX > 0) {
                if (forward) {
                    scrollView.scrollBy(4, 0);
                } else {
                    scrollView.scrollBy(-8, 0);
                }
                if (scrollView.getScrollX() == scrollX) {
                    forward = false;
                } else if (scrollView.getScrollX() == 0) {
                    Thread.currentThread().interrupt();
                    return;
                }
                hideHandler.postDelayed(this, 10);
            }
        }
    };

    protected Handler hideHandler = new Handler();
    protected Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setControlsVisible(false);
        }
    };
    /**
     * Built in the constructor. Each handler keeps only a weak reference to the fragment, so a
     * queued message cannot keep a closed screen alive.
     */
    protected final PlayerMessageHandler messageHandler;
    protected final PlayerActionHandler uiHandler;

    protected final CountDownHandler countdownHandler;
    protected final ConnectStateHandler connectHandler;
    /**
     * Session data for the shown device. It is null until the session constructor or setCameraData
     * sets it, and most setup methods return early while it is null.
     */
    protected CameraData cameraSession;

    /**
     * The Handlers here are created with new Handler(), which binds them to the calling thread's
     * Looper. The fragment must therefore be created on a thread that has a Looper, normally the
     * main thread.
     */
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
        scrollHandler = new Handler();
        // Scrolls the bar to its end, then back to the start
        scrollRunnable = new Runnable() {
            boolean scrollingForward = true;

            @Override
            public void run() {
                // Largest horizontal offset: the content width minus the visible width. With
                // content 900 px wide in a 600 px view this is 300. When the content fits, the
                // value is 0 or less and nothing scrolls or reposts.
                int maxScroll = LiveviewFragment.this.scrollView.getChildAt(0).getMeasuredWidth() - LiveviewFragment.this.scrollView.getWidth();
                if (maxScroll > 0) {
                    // Steps 4 px per run going forward and 8 px coming back, so the return takes
                    // half as many runs. HorizontalScrollView clamps scrolling to its child, so
                    // the last step lands exactly on maxScroll or 0 even when the step does not
                    // divide the range.
                    if (scrollingForward) {
                        LiveviewFragment.this.scrollView.scrollBy(4, 0);
                    } else {
                        LiveviewFragment.this.scrollView.scrollBy(-8, 0);
                    }
                    // Reaching the far end reverses the direction for the following runs.
                    if (LiveviewFragment.this.scrollView.getScrollX() == maxScroll) {
                        scrollingForward = false;
                    } else if (LiveviewFragment.this.scrollView.getScrollX() == 0) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    // Reposts itself every 10 ms, so a 300 px range takes about 75 runs out and 38
                    // back.
                    LiveviewFragment.this.scrollHandler.postDelayed(this, 10L);
                }
            }
        };
        hideHandler = new Handler();
        // Hides the controls when it fires. scheduleHide posts it on animHandler three seconds
        // ahead, and setControlsVisible removes it again, which restarts the wait on each
        // interaction.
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

    /**
     * Ends a running recording and puts the controls back. busy is cleared first, so back presses,
     * tab clicks and the menu button work again even if a later step throws. The recorder is then
     * finished with recordedSeconds, the media view stops, the status bar hides, and the blink
     * animation and three-minute timer are cancelled and dropped. Any exception is only logged,
     * which leaves the remaining steps undone.
     */
    private void stopRecord() {
        try {
            busy = false;
            // Tells the host that recording has ended; this is the counterpart of the "true" event
            // posted by startRecord.
            postEvent("id_camera_recording", "false");
            // The sensor overlay was hidden for the recording and comes back only when baby-cam
            // detection is on.
            if (babyCamDetection) {
                babyPanel2.setVisibility(View.VISIBLE);
            }
            recorder.finishRecording(recordedSeconds);
            mediaView.stopRecording();
            setControlsEnabled(true);
            bottomBar2.setVisibility(View.GONE);
            recordIcon.setBackgroundResource(Drawables.recordingOff);
            updateRecordingUi(false);
            // Cancelled and set to null, so a later stopRecord finds nothing to cancel and
            // startRecord can create fresh ones.
            Animator animator = blinkAnimator;
            if (animator != null) {
                animator.cancel();
                blinkAnimator = null;
            }
            CountDownTimer timer = recordTimer;
            if (timer != null) {
                timer.cancel();
                recordTimer = null;
            }
        } catch (Exception e) {
            AppLog.error(LOG_TAG, "stopRecord", "stopRecord Exception");
        }
    }

    /**
     * Opens the multi-camera pager at the page holding the current camera, unless the session is a
     * PLUS group and that pager is already open. Each page holds four cameras, so the page number
     * equals the camera's index divided by four.
     */
    private void showMultiview() {
        if (cameraSession.getGroupType() == CameraData.GroupType.PLUS
                && (MultiviewPagerFragment) ((HostActivity) getActivity()).findFragment("CamMultiviewPager") != null) {
            return;
        }
        int activePage = 0;
        // Finds the current camera's index by id. When the camera is not in the list, the page
        // stays 0.
        for (int i = 0; i < cameraSession.getCameras().size(); i++) {
            if (((CameraInfo) cameraSession.getCameras().get(i)).getId() == cameraInfo.getId()) {
                // Four cameras per page
                while (true) {
                    // Advances the page until the index falls below the next page's start. For
                    // index 5: 5 < 4 fails, so the page moves to 1; then 5 < 8 holds, so page 1 is
                    // opened.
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
        // The pager is opened first, then the host is told to hide its master view.
        openFragment(fragment, "CamMultiviewPager");
        ((HostActivity) getActivity()).sendCommand("id_hide_masterview", null);
    }

    /**
     * Marks the firmware dialog as handled for this device in the "FwDlg" preferences. The key is
     * the id with colons removed and lower-cased, the same form isFwDialogShown reads, so
     * handleOfflineDevice does not offer a dismissed dialog again.
     */
    private void setFwDialogShown(String mac) {
        String key = mac.replace(":", "").toLowerCase();
        // commit() writes synchronously, so the flag is stored before the privacy check that the
        // dialog's handler runs next.
        getActivity().getSharedPreferences("FwDlg", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
    }

    /**
     * Same as setFwDialogShown, but for the new-app dialog under "Gen2Dlg", which
     * handleRemoteTunnel checks. Failures are printed and ignored.
     */
    private void setGen2DialogShown(String mac) {
        try {
            String key = mac.replace(":", "").toLowerCase();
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
            // From API 31 a PendingIntent must state its mutability or creation fails, so
            // FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT. Older levels use FLAG_ONE_SHOT,
            // so the tap works only once.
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
            // From API 26 notifications are posted to a channel, so the channel id string is set.
            // Below that, the legacy priority field is used instead.
            if (sdkVersion >= 26) {
                builder.setChannelId(getString(Strings.notificationChannelId));
            } else {
                builder.setPriority(Notification.PRIORITY_DEFAULT);
            }
            // getNotification() is the older name of build() and returns the same Notification.
            Notification notification = builder.getNotification();
            // A fixed id, so a newer recording notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(Strings.recordNotificationId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the DeviceInfo name, or an empty string when either the camera or its info is null.
     */
    private String getDeviceInfoName() {
        CameraInfo device = cameraInfo;
        if (device != null) {
            DeviceInfo info = device.getDeviceInfo();
            if (info != null) {
                return info.getName();
            }
        }
        return "";
    }

    /**
     * Reads the flag written by setFwDialogShown; false when the device was never marked.
     */
    private boolean isFwDialogShown(String mac) {
        String key = mac.replace(":", "").toLowerCase();
        return getActivity().getSharedPreferences("FwDlg", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    private boolean isGen2DialogShown(String mac) {
        String key = mac.replace(":", "").toLowerCase();
        return getActivity().getSharedPreferences("Gen2Dlg", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * Returns the folder that recordings are written to, creating it when missing. mkdirs failures
     * are not checked, so a caller finds out only when writing fails.
     */
    private String getRecordDirectory() {
        // Android 10 and later record into app-private storage
        if (Build.VERSION.SDK_INT >= 29) {
            // The returned path ends in a slash, as recordingPath does after initData, so callers
            // can append file names directly.
            String path = getActivity().getFilesDir().getPath() + "/mydlink/";
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // recordingPath is created as well, because takeSnapshot, deleteMediaFiles and
            // deleteH264Files use it directly on every API level.
            File recordDirectory = new File(this.recordingPath);
            if (!recordDirectory.exists()) {
                recordDirectory.mkdirs();
            }
            return path;
        }
        String path = this.recordingPath;
        File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return path;
    }

    /**
     * Starts a recording. It marks busy, resets the counter, tells the host, hides the sensor
     * overlay, places the status bar, closes open panels, then starts both the recorder and the
     * media view in the record directory. It then dims the controls, shows the blinking status and
     * starts a three-minute timer whose finish calls stopRecord and onRecordFinished. Exceptions
     * are only logged, so a failure can leave busy set with parts of the UI already changed.
     */
    private void startRecord() {
        try {
            // Set first because the tab listeners, the menu button and the back key check busy,
            // and onCamPlay returns early while it is true.
            busy = true;
            // The timer's ticks count up from 0 again.
            recordedSeconds = 0L;
            postEvent("id_camera_recording", "true");
            if (babyCamDetection) {
                babyPanel2.setVisibility(View.GONE);
            }
            // busy was set just above, so only the split-view condition decides this block.
            // The panel goes right in landscape or split screen and is centred otherwise.
            if ((cameraSession.isSplitView() || splitScreen) && busy) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomBar2.getLayoutParams();
                // The bar goes to the right edge in landscape or split screen and is centred
                // otherwise. onConfigurationChanged applies the same rule when the orientation
                // changes mid-recording.
                if (landscape) {
                    layoutParams.gravity = Gravity.RIGHT;
                } else if (splitScreen) {
                    layoutParams.gravity = Gravity.RIGHT;
                } else {
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                }
                bottomBar2.setLayoutParams(layoutParams);
            }
            // Returns to the main page and hides the control flipper before refreshControls
            // re-reads the buttons, so no sub-panel stays open behind the recording bar.
            closePanels();
            refreshControls();
            recorder.startRecording(getRecordDirectory());
            // Clip name: the MAC without colons for extended cameras, the numeric id for others.
            String clipName = cameraInfo.isExtended() ? cameraInfo.getMac().replaceAll(":", "") : String.valueOf(cameraInfo.getId());
            mediaView.setRecClipName(clipName);
            mediaView.startRecording(getRecordDirectory());
            // The listener switches the recording UI on once the media view reports that the clip
            // has actually started.
            mediaView.setOnRecListener(new MediaView.RecordListener() {
                @Override
                public void onRecordStarted() {
                    LiveviewFragment.this.updateRecordingUi(true);
                }
            });
            sampleRate = recorder.getAudioHeader().sampleRate;
            bitsPerSample = recorder.getAudioHeader().bitsPerSample;
            channelCount = recorder.getAudioHeader().channels;
            // The controls stay dimmed for the whole recording; each timer tick disables them
            // again.
            setControlsEnabled(false);
            bottomBar2.setVisibility(View.VISIBLE);
            recordIcon.setBackgroundResource(Drawables.recordingOn);
            // Fades the status text from full opacity to 30 % and back every 1.5 seconds,
            // repeating until stopRecord cancels it.
            blinkAnimator = ObjectAnimator.ofFloat(statusText, "alpha", new float[]{1.0F, 0.3F, 1.0F});
            blinkAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            blinkAnimator.setInterpolator(new AccelerateInterpolator());
            blinkAnimator.setDuration(1500L);
            blinkAnimator.start();
            // Recording stops by itself after three minutes
            recordTimer = new CountDownTimer(180000L, 1000L) {
                // Counts ticks. CountDownTimer calls onTick right after start, so the first tick
                // shows 00:00 and each later tick adds a second.
                private int elapsedSeconds = 0;

                @Override
                public void onFinish() {
                    // At the limit the clip is stopped and then handed on, the same pair of calls
                    // that stopRecording makes.
                    LiveviewFragment.this.stopRecord();
                    LiveviewFragment.this.onRecordFinished();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the count into minutes and seconds: 75 gives 01:15. Within the 180 s
                    // limit, minutes stays between 0 and 2 and the branches below leave it
                    // unchanged, so the last tick before the finish reads 02:59.
                    long elapsed = elapsedSeconds;
                    LiveviewFragment fragment = LiveviewFragment.this;
                    // Stored before the increment, so recordedSeconds holds the number of full
                    // seconds elapsed when the timer stops.
                    fragment.recordedSeconds = elapsed;
                    int totalSeconds = (int) elapsed;
                    int seconds = totalSeconds % 60;
                    int minutes = totalSeconds / 60;
                    if (minutes < 1) {
                        minutes = 0;
                    } else if (minutes > 1 && minutes < 60) {
                        minutes %= 60;
                    } else if (minutes >= 60) {
                        minutes %= 60;
                    }
                    // State replies such as selectViewTab or applyNightModeButtons re-enable the
                    // controls; disabling them every second undoes that while recording.
                    fragment.setControlsEnabled(false);
                    LiveviewFragment.this.subStatusText.setText(String.format("  %02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds)));
                    elapsedSeconds++;
                }
            }.start();
        } catch (Exception e) {
            AppLog.error(LOG_TAG, "startRecord", "startRecord Exception");
        }
    }

    /**
     * Gives deviceList a fresh, empty ItemListAdapter, then rebuilds the preset list and refreshes
     * the buttons. It runs from the control bar click and after each preset choice.
     */
    private void initListAdapter() {
        BaseAdapter adapter = new ItemListAdapter(getActivity(), new ArrayList<>());
        deviceList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        loadListItems();
        refreshControls();
    }

    /**
     * No action is needed when the player binds; setup happens in onCreateView.
     */
    @Override
    public void onPlayerBound(MydlinkCamPlayer player, CameraInfo info) {}

    /**
     * Fills the per-device state from cameraSession and starts connecting. It runs from
     * setCameraData and again from onCreateView when a session is set. Audio settings, tunnel
     * manager, capabilities, mute, baby-cam detection and the record path are all set before
     * connect or connectNvr, and leftover recording files are deleted last.
     */
    protected void initData() {
        if (cameraSession == null) {
            return;
        }
        AudioSettings.getInstance(getActivity()).setViewMode(AudioSettings.ViewMode.Live);
        AudioSettings.setSplitView(cameraSession.isSplitView());
        // cameraInfo is dereferenced below without a check, so the session must have a current
        // camera.
        cameraInfo = cameraSession.getCurrentCamera();
        streamInfo = cameraSession.getStreamInfo();
        // Cameras use the session's tunnel manager, and connect() adds the listener. Other devices
        // take the device manager's shared tunnel manager and register the listener here.
        if (cameraInfo.getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
            tunnelManager = cameraSession.getTunnelManager();
        } else {
            tunnelManager = DeviceManager.getInstance().getTunnelManager();
            if (tunnelManager != null) tunnelManager.addListener(this);
        }
        capabilities = cameraInfo.getCapability();
        // Extended cameras report their abilities in featureCapability instead of getCapability().
        if (cameraInfo.isExtended()) {
            capabilities = cameraInfo.featureCapability;
        }
        preferences = getActivity().getSharedPreferences("CAMDATA", Context.MODE_PRIVATE);
        // Mute comes from "ismute" in the "CAMDATA" preferences; false when never stored.
        muted = preferences.getBoolean("ismute", false);

        // Devices other than cameras start muted
        if (cameraInfo.getDeviceType() != Device.DeviceType.CAMERA_DEVICE) {
            muted = true;
        }
        AudioSettings.setMuted(muted);
        babyCamDetection = false;
        // The preference key is "babycamdetection" plus the MAC without colons, lower-cased.
        // Detection is on unless the user stored false.
        if (cameraInfo.featureCapability.babyCamDetection) {
            String prefix = cameraInfo.getMac().replace(":", "").toLowerCase();
            babyCamDetection = preferences.getBoolean("babycamdetection" + prefix, true);
        }

        this.recordingPath = cameraSession.getRecordPath();
        // Adds a trailing slash, so "/sdcard/rec" becomes "/sdcard/rec/" and appended names such
        // as "audio.raw" land inside the folder. Null or empty paths are left as they are.
        if (this.recordingPath != null && this.recordingPath.length() > 0) {
            if (!this.recordingPath.substring(this.recordingPath.length() - 1).equals("/")) {
                this.recordingPath += "/";
            }
        }
        AppLog.info(LOG_TAG, "initData", "model: " + cameraInfo.getModel());
        AppLog.info(LOG_TAG, "initData", "type: " + cameraInfo.getType());
        AppLog.info(LOG_TAG, "initData", "fwver: " + cameraInfo.getFwVersion());
        AppLog.info(LOG_TAG, "initData", "hwver: " + cameraInfo.getHwVersion());
        AppLog.info(LOG_TAG, "initData", "agentver: " + cameraInfo.getAgentVersion());

        // Only cameras and NVRs start a connection; other device types stay unconnected.
        if (cameraInfo.getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
            connect();
        } else if (cameraInfo.getDeviceType() == Device.DeviceType.NVR_DEVICE) {
            // The listener is set on both the playlist and the device manager before connectNvr,
            // so the first events already reach PlayerStatusListener.
            deviceEventListener = new PlayerStatusListener();
            PlaylistManager.getInstance().setCallback(deviceEventListener);
            DeviceManager.getInstance().addEventListener(deviceEventListener);
            connectNvr();
        }

        // Runs after the record path is settled and removes temporary audio, video and .h264 files
        // left in it.
        deleteMediaFiles();
    }

    /**
     * Releases everything the live view holds before leaving: the idle countdown, the NVR stream,
     * the player and its views, the registry entries keyed by the camera's MAC, the recorder
     * reference, the active-audio flag, the baby-cam stream, the talk state, the tunnel and its
     * listener, and the three side panels. navigateBack calls it just before handing back to the
     * base class.
     */
    protected void stopAllResources() {
        AppLog.debug(LOG_TAG, "stopAll", "start");

        // countdownRunning is cleared along with the timer, so a later startCountdown builds a new
        // one.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            countdownRunning = false;
        }

        // NVR playback comes from the playlist manager, so it is paused there as well as in the
        // player.
        if (cameraInfo.getDeviceType() == Device.DeviceType.NVR_DEVICE) {
            stopStream();
        }
        if (camPlayer != null) {
            camPlayer.stopPlay(true);
            if (mediaView != null) {
                mediaView.clearViews();
            }
        }
        ComponentRegistry.getInstance().unregister(cameraInfo.getMac());
        PlayerRegistry.getInstance().unregister(cameraInfo.getMac());
        // Only the reference is dropped; PlayerRegistry no longer holds the entry after the call
        // above.
        if (recorder != null) {
            recorder = null;
        }
        AudioSettings.setActive(false);
        if (babyCamDetection) {
            stopStreaming();
        }
        resetState();

        // Closes this camera's tunnel by id and stops receiving tunnel events, so no late onEvent
        // reaches a fragment that is going away.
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
    /**
     * Set by onSaveInstanceState and when privacy mode is on; cleared in onResume. The settings
     * and multiview tabs act directly only while it is true, and for one package onStop pauses
     * instead of stopping video when it is set.
     */
    private boolean hideControls = false;
    /**
     * Holds the destination path of the last recording that copyRecording moved.
     */
    String cameraUid = "";

    private boolean isHttpsEnabled = false, muteToggled = false;
    int videoHeight = 480;
    int audioSampleRate = 44100;
    protected LinearLayout bottomBar3;
    protected RelativeLayout bottomContainer;
    protected RelativeLayout lightPanel;
    protected RelativeLayout babyPanel;
    protected RelativeLayout.LayoutParams controlBarParams;
    protected LinearLayout controlsPanel;
    protected LinearLayout secondaryPanel;
    protected ListView presetList;
    protected FrameLayout.LayoutParams lightPanelParams;
    protected LinearLayout controlBar;
    private boolean stateFlag;
    private boolean modeFlag;
    protected ImageButton modeButtonTertiary;
    /**
     * True once stopTalk has run and false after resetState; onError reacts to talk errors only
     * while it is set.
     */
    protected boolean active = false;
    protected ImageButton lullabyButton2;
    /**
     * True while a recording runs, from startRecord until stopRecord or breakRecord. It blocks
     * navigation to other screens and makes the back key ask for confirmation.
     */
    protected boolean busy = false;
    protected ImageButton brightnessButton2;
    protected ImageButton snapshotButton2;
    protected LinearLayout fullscreenControls;
    protected LinearLayout babyPanel2;
    /**
     * Set when the idle countdown enters its last minute and cleared when the countdown is
     * cancelled; setControlsVisible shows centerPanel only while it is true.
     */
    protected boolean timerRunning = false;
    /**
     * Receives tunnel errors, player errors and wait-view timeouts and turns them into dialogs.
     */
    protected final PlayerMessageHandler liveHandler = new PlayerMessageHandler(this);
    protected boolean cameraOffline = false;
    protected LinearLayout centerPanel;
    protected CustomDialog cameraDataHolder;
    /**
     * Protocol chosen in handleConnectionReady. registerSensorCallbacks switches the controller to
     * a model-specific protocol and then puts this one back.
     */
    protected ServerConfig.Protocol connectionType;
    /**
     * Command object for the current device, shared through ComponentRegistry under the device
     * uid. The panel clicks fetch it again from the registry before use.
     */
    protected CameraCommands cameraControl;
    /**
     * Talk service created in handleConnectionReady. resetState releases it, and stopTalk,
     * updateTalkState and onError use it.
     */
    protected Push2TalkService playbackController;
    protected TextView statusText2;
    protected RelativeLayout overlayLayout2;
    protected RelativeLayout overlayLayout3;
    protected CameraDevice device;
    /**
     * Cached device settings. In the query methods, -1 means not yet known and triggers a query,
     * while 10 is stored when the feature is unsupported and produces the default look.
     */
    protected RecordSettings cameraState;
    protected int savedBottomMargin = 0;
    /**
     * Initial height of mainFlipper, taken from its layout params in updateLayout.
     */
    protected int errorFlag = 0;
    protected int bottomMarginBase = 0;
    /**
     * Initial top margin of centerPanel, taken in updateLayout.
     */
    protected int focusLevel = 0;
    /**
     * Same object as deviceState: the constructor and setCameraData assign both from
     * device.getCapability().
     */
    protected Device.CameraCapability capability;
    protected ImageButton fullScreenButton;
    /**
     * Initial top margin of the scroll bar; updateLayout takes it together with the bottom margin
     * below.
     */
    protected int fullscreenMode = 0;
    protected int bottomMarginSaved = 0;
    protected boolean landscapeMode = false;
    /**
     * Host of the live connection. It is set in handleConnectionReady, connectNvr and on NVR
     * reconnect, and onCamPlay tests it for the local address.
     */
    protected String cameraHost;
    /**
     * Toolbar config put back when leaving full screen; ConnectStateHandler also uses it for the
     * NVR title. The field shares its name with the loadPtzHome() method, which Java keeps
     * separate.
     */
    protected FragmentBase.ToolbarConfig loadPtzHome = null;
    /**
     * Mute state remembered from toggleAudio. resetState reapplies it, handleConnectionReady
     * passes it to the recorder, and setControlsVisible(false) slides the panels away only when it
     * or dialogShown is true.
     */
    protected boolean audioMuted = false;
    protected ImageView arrowModeIcon;

    /**
     * Messages for CountDownHandler, sent by ordinal. The sender and the handler both use
     * ordinal(), so reordering keeps them in step but changes the numbers placed in the message
     * queue.
     */
    protected enum CountDownMessage {
        HIDE_COUNTDOWN,
        SHOW_COUNTDOWN
    }

    /**
     * Looks up the resolution, light-mode, arrow-mode, white-light and view-mode buttons and makes
     * the fragment their click listener. With no full-screen support and the camera online, they
     * are searched across the whole content view; otherwise inside the button rows found by
     * onCreateView, which must already exist. refreshControls calls this again, so the lookups
     * repeat each time.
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
            // findViewById returns null for an id missing from the layout, and this call would
            // then throw, so every id above must exist in the chosen container.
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
            // A grid span of 2 switches the first two resolution buttons to their alternate
            // backgrounds.
            if (gridSpan == 2) {
                playButton.setBackgroundResource(DrawableIds.PLAY_BUTTON_ALT);
                panDownButton.setBackgroundResource(DrawableIds.PAN_DOWN_BUTTON_ALT);
            }
        }
    }

    /**
     * Sends the controller's rebootDevice command when a controller exists; stopAllResources and
     * onStop call it when baby-cam detection is on.
     */
    protected void stopStreaming() {
        if (cameraControl == null) return;
        cameraControl.rebootDevice();
    }

    /**
     * Runs when the player starts showing video. For cameras it sets the settings protocol,
     * reports the resolution, then fetches the talk, view mode, night mode, PTZ, white light,
     * sensor and microphone states according to capability; each answer arrives later through
     * uiHandler. For every device it then shows and enables the controls, starts the scroll bar
     * animation, cancels any idle countdown, and posts whether centerPanel is shown.
     */
    @Override
    public void onCamPlay(MydlinkCamPlayer camPlayer, CameraDevice device) {
        boolean arrowModePref;
        TunnelSettings.logInfo(LOG_TAG, "onCamPlay", "start");
        if (this.device.getDeviceType() == Device.DeviceType.CAMERA_DEVICE)
        {
            // Nothing is queried while recording, or before handleConnectionReady has set the
            // controller.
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
            // Resolution label for analytics: null and P240 give "240", P480 gives "480", P720
            // "720", P1080 "1080", and any other value keeps "240".
            String deviceResolution = "240";
            if (this.device.getResolution() != null && this.device.getResolution() != Device.Resolution.P240)
                if (this.device.getResolution() == Device.Resolution.P480)
                    deviceResolution = "480";
                else if (this.device.getResolution() == Device.Resolution.P720)
                    deviceResolution = "720";
                else if (this.device.getResolution() == Device.Resolution.P1080)
                    deviceResolution = "1080";
            // The label has the form "Resolution_Type,<resolution>,<name>,<model>", for example
            // "Resolution_Type,720,...".
            String cd = "Resolution_Type," + deviceResolution + ",";
            cd += device.getName() + ",";
            cd += device.getModelName();
            Analytics.getInstance(getActivity()).logEvent("Liveview",
                    "Resolution_Type", cd, 1L);
            // The resolution buttons and the quality icon follow the device's current resolution.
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
                // When arrow mode is stored, the arrow overlay is shown; otherwise non-local
                // sessions get the tutorial hint once per camera.
                arrowModePref = preferences.getBoolean("arrowmode", false);
                if (arrowModePref == true) {
                    if (overlayLayout2.getVisibility() == View.GONE) {
                        setOverlayVisible(true);
                    }
                }
                else {
                    if (cameraSession.isLocal() == false) {
                        String mac = this.device.getMacAddress().replace(":", "").toLowerCase();
                        // The key is "isshowtutorial" plus the compact MAC. The flag defaults to
                        // true and is cleared before the hint shows, so the hint appears once per
                        // camera.
                        boolean showTutorial = preferences.getBoolean("isshowtutorial" + mac, true);
                        if (showTutorial == true) {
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
                updateWhiteLightState();
            }
            if (babyCamDetection == true) {
                registerSensorCallbacks();
            }
            queryMicrophone();
            updateBottomBar();
            String accountName = DataManager.getAccountName(getActivity());
            // Accounts without a stored name are counted as unsigned local users in analytics.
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
            // Posted on the main thread's queue; the runnable then repeats itself from there.
            hideHandler.post(scrollRunnable);
        }
        // Any previous idle countdown is cancelled. The message below only shows or hides
        // centerPanel; it does not start a new timer.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            timerRunning = false;
        }
        // Over the local address the countdown depends on the stream state.
        if (cameraHost.contains("127.0.0.1") == true) {
            // A ready stream hides the panel; otherwise the panel is shown.
            if (this.device.streamState.ready == true) {
                countdownHandler.obtainMessage(CountDownMessage.HIDE_COUNTDOWN.ordinal()).sendToTarget();
            }
            else {
                countdownHandler.obtainMessage(CountDownMessage.SHOW_COUNTDOWN.ordinal()).sendToTarget();
            }
        }
        else {
            countdownHandler.obtainMessage(CountDownMessage.HIDE_COUNTDOWN.ordinal()).sendToTarget();
        }
        // Clears and hides the status text that was set while connecting.
        setStatusText(false, "");
    }

    /**
     * Sets the initial look for the current device. Icons are shown or hidden by capability,
     * layout params and their starting margins are recorded, the control flipper child is chosen,
     * the baby-cam panels are set up, and the camera's cached states are applied to the buttons.
     * NVRs then hide nearly every camera control. It ends by enabling the controls and turning the
     * player's PTZ view off until PTZ support is known.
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
        // The speaker and alarm icons are shown only for devices that also have a microphone.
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
        // Arrow support shows both the arrow-mode icon and lullabyIcon, which opens the PTZ preset
        // list.
        if (capability.hasArrow) {
            arrowModeIcon.setVisibility(View.VISIBLE);
            lullabyIcon.setVisibility(View.VISIBLE);
        }
        else {
            arrowModeIcon.setVisibility(View.GONE);
            lullabyIcon.setVisibility(View.GONE);
        }
        // nightIcon is the talk control (updateTalkButton sets its images); it is offered for
        // speaker or night-mode capability.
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
        // Alpha 102 of 255 draws the icon at 40 % opacity, the dimmed look used for disabled
        // controls throughout.
        if (device.isAvailable() == false) {
            controlIcon.getBackground().setAlpha(102);
            controlIcon.setEnabled(false);
        }
        mainFlipper.setDisplayedChild(0);
        // enterFullscreen and exitFullscreen later modify these same params objects; the starting
        // height and margins are recorded alongside them.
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
        // Multi-channel devices: an unnamed but configured DCP device, or a registered one, keeps
        // child 0; an unregistered one switches the control flipper to child 6.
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
        // With baby-cam detection on, the sensor overlay is shown, and its temperature, baby and
        // light parts follow the capability flags.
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

        // The arrow overlay, the full-screen controls and the countdown panel start hidden; later
        // events show them.
        overlayLayout2.setVisibility(View.GONE);
        fullscreenControls.setVisibility(View.GONE);
        centerPanel.setVisibility(View.INVISIBLE);
        updateMicIcon();
        updateFullscreenUi();
        if (device.getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
            // Cached states are applied without queries. Values of -1 or 10 give the default look
            // until onCamPlay fetches the real ones.
            selectViewTab(cameraState.viewMode);
            applyNightModeButtons(cameraState.lightMode);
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
            // NVR channels have none of these camera controls, so all of them are hidden.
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
        // Enables the controls; with a single stream profile, setControlsEnabled keeps the
        // resolution icon dimmed.
        setControlsEnabled(true);
        camPlayer.setPtzViewEnable(false);
    }

    /**
     * True only when a player and a surface exist and the surface reports ready. Taps, control
     * reveals and the firmware dialogs depend on it.
     */
    protected boolean isVideoReady() {
        if (camPlayer == null || camPlayer.getSurfaceView() == null) {
            return false;
        }
        return camPlayer.getSurfaceView().isReady();
    }

    /**
     * Marks talk inactive, reapplies the remembered mute to audio and recorder, redraws the mic
     * icon, and releases the talk service when one exists.
     */
    protected void resetState() {
        // While talk is inactive, onError ignores later talk errors.
        this.active = false;
        setAudioEnabled(this.audioMuted);
        updateMicIcon();
        if (playbackController != null) {
            playbackController.release();
        }
    }

    /**
     * Checks for a "<compact MAC>.pem" file under the app's cert folder. PlayerMessageHandler uses
     * it to choose the certificate-error dialog over the generic tunnel error.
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
     * Starts the baby-cam sensor queries: the temperature unit when supported, then a status
     * request. The status answer updates the motion, sound, thermal and temperature fields in
     * cameraState and posts BABY_STATUS messages. The settings protocol is switched by model for
     * these calls and set back to connectionType afterwards.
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
                    // "C" selects Celsius and "F" Fahrenheit; any other unit, or none, leaves the
                    // setting as it was.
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
            // NIPCA and APPRO models use HTTPS; other models, and an unknown model, use HTTP.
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
        // sendTimeSync carries the status listener, and its reply is parsed below.
        cameraControl.sendTimeSync(true, new BabyCamStatusController.StatusListener() {
            @Override
            public void onStatus(Map status) {
                if (status == null) {
                    TunnelSettings.logError(LOG_TAG, "updateBabyCamStatus", "return null");
                    return;
                }
                String mdState = (String) status.get("md1");
                String auState = (String) status.get("audio_detected");
                String tdState = (String) status.get("td");
                String tpCelsius = (String) status.get("tpC");
                String tpFahren = (String) status.get("tpF");
                // Each reading updates cameraState only when its key is present, then posts a
                // BABY_STATUS code: 128 (0x80) for motion, 112 (0x70) for sound, 144 (0x90) for
                // temperature, and 147 and 148 (0x93, 0x94) for the flags, which
                // PlayerActionHandler forwards to the player.
                if (mdState != null) {
                    if (mdState.equals("on") == true) {
                        cameraState.motionDetected = true;
                    }
                    else {
                        cameraState.motionDetected = false;
                    }
                    uiHandler.sendMessage(uiHandler.obtainMessage(128, ActionType.BABY_STATUS));
                }
                if (auState != null) {
                    if (auState.equals("on") == true) {
                        cameraState.audioDetected = true;
                    }
                    else {
                        cameraState.audioDetected = false;
                    }
                    uiHandler.sendMessage(uiHandler.obtainMessage(112, ActionType.BABY_STATUS));
                }
                if (tdState != null) {
                    // Thermal state: cold -1, normal 1, hot 2, anything else 0.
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
                    uiHandler.sendMessage(uiHandler.obtainMessage(144, ActionType.BABY_STATUS));
                }
                if (tpCelsius != null) {
                    cameraState.tempCelsius = tpCelsius;
                    // Both readings are stored, but only the one in the chosen unit is posted, so
                    // a Celsius display is not redrawn for a Fahrenheit update.
                    if (cameraState.celsius == true) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(147, ActionType.BABY_STATUS));
                    }
                }
                if (tpFahren != null) {
                    cameraState.tempFahrenheit = tpFahren;
                    if (cameraState.celsius == false) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(148, ActionType.BABY_STATUS));
                    }
                }
            }
        });
        // Restores the protocol picked at connection time for later commands.
        cameraControl.setSettingsDevice(connectionType);
    }

    /**
     * Shows the chosen view mode at once, dims the controls and returns to the main page, then
     * sends the mode only when it differs from the cached one. Either way a VIEWMODE message
     * follows, and its handler redraws the tab and re-enables the record button.
     */
    protected void setViewMode(int tabIndex) {
        selectViewTab(tabIndex);
        // The controls and the record button stay dimmed until the VIEWMODE reply re-enables them.
        setControlsEnabled(false);
        setRecordButtonEnabled(false);
        showMainPage();
        scheduleHide();
        if (cameraState.viewMode != tabIndex) {
            cameraControl.sendViewMode(tabIndex, new ViewModeController.ViewModeListener() {
                @Override
                public void onResult(int mode) {
                    // The camera's answer, not the request, becomes the cached mode and the value
                    // shown.
                    cameraState.viewMode = mode;
                    uiHandler.sendMessage(uiHandler.obtainMessage(mode, ActionType.VIEWMODE));
                }
            });
            return;
        }
        uiHandler.sendMessage(uiHandler.obtainMessage(tabIndex, ActionType.VIEWMODE));
    }

    /**
     * A null argument clears the stored session without refreshing anything. A non-null one
     * takes its device, capability and record settings as the constructor does, is stored under
     * "id_camera_data", then buttons, data, layout and bar config are set up in
     * that order.
     */
    public void setCameraData(CameraData cameraData) {
        this.cameraSession = cameraData;
        if (cameraData != null) {
            device = cameraData.getDevice();
            // From here on, capability and deviceState name the same object.
            capability = deviceState = device.getCapability();
            cameraState = cameraData.getRecordSettings();
            this.setData("id_camera_data", cameraData);
            // The order matters: initButtons needs the rows found in onCreateView, initData needs
            // the device set above, and updateLayout reads what both produced.
            initButtons();
            initData();
            updateLayout();
            setBarConfig(createBarConfig());
        }
    }

    /**
     * Switches the full-screen layout on or off. Entering hides the host's master view and the
     * toolbar, saves and zeroes the bottom container's margin, and logs analytics. Leaving puts
     * the toolbar and margin back and renames the bar for NVRs. Digital zoom above 1 is reset in
     * both directions.
     */
    protected void toggleFullScreen() {
        landscapeMode = !landscapeMode;
        if (landscapeMode == true) {
            fullScreenButton.setBackgroundResource(DrawableIds.FULLSCREEN_ENTER_ICON);
            ((HostActivity) this.getActivity()).putHostData("id_hide_masterview", null);
            setBarConfig(null);
            refreshControls();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomContainer.getLayoutParams();
            // The leaving branch restores this saved margin, so the two branches must alternate.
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
            // For NVRs, loadPtzHome must be set before leaving full screen, because its title is
            // written below.
            setBarConfig(loadPtzHome);
            refreshControls();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomContainer.getLayoutParams();
            layoutParams.bottomMargin = savedBottomMargin;
            bottomContainer.setLayoutParams(layoutParams);
            if (device.getDeviceType() == Device.DeviceType.NVR_DEVICE) {
                loadPtzHome.title = device.getName();
                setBarConfig(loadPtzHome);
            }
        }

        // A zoomed picture would not fit the new layout, so zoom is reset to 1.
        if (device.getZoom() > 1.0) {
            camPlayer.resetZoom();
        }
    }
    protected LinearLayout bottomBar4;
    protected LinearLayout controlsPanelG;
    protected LinearLayout controlsPanelF;
    protected LinearLayout controlsPanelE;
    protected PlayerController recorder;
    protected LinearLayout controlBar2;
    protected LinearLayout controlBar3;
    protected ImageView arrowLeftIcon;
    protected Device.CameraCapability deviceState;
    protected List cameralistdata;
    protected CustomDialog listDialog;
    protected CustomDialog modeDialog;
    protected CustomDialog connectDialog;
    protected TextView caminfo;
    protected boolean overlayVisible = false;
    /**
     * When true, the back key leaves the screen instead of first leaving full screen. The exit
     * paths and privacy mode set it.
     */
    protected boolean finishRequested = false;
    /**
     * Set by changeResolution and consumed by onCamDestroy to restart playback.
     */
    protected boolean cameraSwitched = false;
    protected boolean inFullScreen = false;
    protected int panelIndex = 0;
    SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());
    String audioAacPath = "";
    // Completion flags of the PTZ queries, see notifyPtzReady()
    private boolean animatePanel = false, alarmOn = false, flagT = false, flagU = false, flagV = false, lullabyOn = false;
    // Completion flags of the mount type and view mode queries

    /**
     * Requests the mount type and view mode when they are not known yet and posts the view mode.
     */
    protected void startLiveview() {
        boolean resp;
        // Proceeds when the device supports view modes or the session has full access; otherwise
        // 10 marks the feature unsupported and the default tab is shown.
        resp = deviceState.viewModeSupported || device.hasFullAccess();

        if (resp) {
        } else {
            cameraState.viewMode = 10;
            uiHandler.sendMessage(uiHandler.obtainMessage(10,
                    ActionType.VIEWMODE));
            return;
        }

        int viewMode = cameraState.viewMode;
        // A cached mode is posted as is; -1 means unknown and starts the two queries below.
        if (viewMode != -1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(viewMode,
                    ActionType.VIEWMODE));
            return;
        }
        cameraControl.queryMountType(new ViewModeController.MountTypeListener() {
            @Override
            public void onResult(int mountType) {
                // Each reply sets its own flag, and whichever reply arrives second posts the view
                // mode. The flags stay true once set, so on a later call each reply posts on its
                // own.
                flagV = true;
                cameraState.mountType = mountType;
                if (flagV == true && lullabyOn == true) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(cameraState.viewMode,
                            ActionType.VIEWMODE));
                }
            }
        });

        cameraControl.queryViewMode(new ViewModeController.ViewModeListener() {
            @Override
            public void onResult(int viewMode) {
                lullabyOn = true;
                cameraState.viewMode = viewMode;
                if (flagV == true && lullabyOn == true) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(cameraState.viewMode,
                            ActionType.VIEWMODE));
                }
            }
        });
    }

    /**
     * Flips the shared CameraSettings full-screen flag and redraws. Unlike toggleFullScreen, it
     * moves no layout margins.
     */
    protected void toggleFullscreen() {
        boolean nowFull = !CameraSettings.isFullscreen();
        CameraSettings.setFullscreen(nowFull);
        updateFullscreenUi();
    }

    /**
     * Marks the button for view mode 1 to 6 as selected and sets the matching icon. Modes 3 and 6
     * both select snapshotButton2, with different images. -1 and 10 clear every button, and other
     * values leave the buttons alone. The controls are enabled in every case.
     */
    protected void selectViewTab(int position) {
        switch (position) {
            case 1:
                lullabyButton2.setSelected(true);
                brightnessButton2.setSelected(false);
                snapshotButton2.setSelected(false);
                alarmButton.setSelected(false);
                nightModeButton.setSelected(false);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_lullaby);
                break;
            case 2:
                lullabyButton2.setSelected(false);
                brightnessButton2.setSelected(true);
                snapshotButton2.setSelected(false);
                alarmButton.setSelected(false);
                nightModeButton.setSelected(false);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_brightness);
                break;
            case 3:
                lullabyButton2.setSelected(false);
                brightnessButton2.setSelected(false);
                snapshotButton2.setSelected(true);
                alarmButton.setSelected(false);
                nightModeButton.setSelected(false);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_video_take);
                snapshotButton2.setBackgroundResource(R.drawable.camera_viewmode_previous);
                break;
            case 4:
                lullabyButton2.setSelected(false);
                brightnessButton2.setSelected(false);
                snapshotButton2.setSelected(false);
                alarmButton.setSelected(true);
                nightModeButton.setSelected(false);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_speaker);
                break;
            case 5:
                lullabyButton2.setSelected(false);
                brightnessButton2.setSelected(false);
                snapshotButton2.setSelected(false);
                alarmButton.setSelected(false);
                nightModeButton.setSelected(true);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_nightmode);
                break;
            case 6:
                lullabyButton2.setSelected(false);
                brightnessButton2.setSelected(false);
                snapshotButton2.setSelected(true);
                alarmButton.setSelected(false);
                nightModeButton.setSelected(false);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_speaker_take);
                snapshotButton2.setBackgroundResource(R.drawable.camera_viewmode_previous_alt);
                break;
            case -1:
            case 10:
                lullabyButton2.setSelected(false);
                brightnessButton2.setSelected(false);
                snapshotButton2.setSelected(false);
                alarmButton.setSelected(false);
                nightModeButton.setSelected(false);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_default);
                break;
        }
        setControlsEnabled(true);
    }

    /**
     * Shows the level at once and sends it only when it differs from the cached one. An unchanged
     * level re-enables the record button immediately, while a sent one waits for the NIGHTMODE
     * reply.
     */
    protected void setNightMode(int nightModeLevel) {
        applyNightModeButtons(nightModeLevel);
        setControlsEnabled(false);
        setRecordButtonEnabled(false);
        showMainPage();
        scheduleHide();

        if (cameraState.nightMode != nightModeLevel) {
            cameraControl.setNightModeLevel(nightModeLevel, new NightModeController.NightModeLevelCallback() {
                @Override
                public void onResult(int level) {
                    cameraState.nightMode = level;
                    uiHandler.sendMessage(uiHandler.obtainMessage(level,
                            ActionType.NIGHTMODE));
                }
            });
        } else {
            setRecordButtonEnabled(true);
            uiHandler.sendMessage(uiHandler.obtainMessage(nightModeLevel,
                    ActionType.NIGHTMODE));
        }
    }

    /**
     * Refreshes the player layout and the full-screen button. In full screen the control bar and
     * full-screen controls are hidden, and leaving full screen does not show them again here.
     */
    protected void updateFullscreenUi() {
        camPlayer.refreshLayout();

        if (CameraSettings.isFullscreen()) {
            fullScreenButton.setSelected(true);
            controlBar.setVisibility(View.GONE);
            fullscreenControls.setVisibility(View.GONE);
        } else {
            fullScreenButton.setSelected(false);
        }
    }

    /**
     * Posts the PTZ init message once all PTZ queries have finished.
     */
    protected void notifyPtzReady() {
        // Needs all five flags: the span reply sets alarmOn and presetsLoaded, the preset list
        // sets flagT, and the position reply sets flagU and animatePanel. A failed span or
        // position query leaves its second flag false, so the message is not posted. 48 is 0x30,
        // which PlayerActionHandler answers by resetting and enabling the PTZ view.
        if ((alarmOn == true) && (flagT == true) && (flagU == true) &&
                (presetsLoaded == true) && (animatePanel == true)) {
            uiHandler.sendMessage(uiHandler.obtainMessage(48,
                    ActionType.PTZ_ACTION));
        }
    }

    /**
     * Same pattern as startLiveview with a single query: unsupported stores and posts 10, a cached
     * level is posted, and -1 asks the camera.
     */
    protected void refreshNightMode() {
        boolean resp = deviceState.nightModeSupported || device.hasFullAccess();

        if (resp) {
        } else {
            cameraState.nightMode = 10;
            uiHandler.sendMessage(uiHandler.obtainMessage(10,
                    ActionType.NIGHTMODE));
            return;
        }

        int chosen = cameraState.nightMode;
        if (chosen != -1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(chosen,
                    ActionType.NIGHTMODE));
            return;
        }

        cameraControl.queryNightMode(new NightModeController.NightModeLevelCallback() {
            @Override
            public void onResult(int level) {
                cameraState.nightMode = level;
                uiHandler.sendMessage(uiHandler.obtainMessage(level,
                        ActionType.NIGHTMODE));
            }
        });
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        if (cameraSession != null) {
            toolbarConfig = new FragmentBase.ToolbarConfig();
            toolbarConfig.leftText = cameraSession.getLeftButton();
            toolbarConfig.rightText = cameraSession.getRightButton();
            if (cameraSession.getDevice().getDeviceType() == Device.DeviceType.NVR_DEVICE) {
                toolbarConfig.title = cameraSession.getDevice().getModelName();
            } else if (cameraSession.getDevice().getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
                if (cameraSession.isSingleView()) {
                    toolbarConfig.title = cameraSession.getDevice().getDeviceName();
                } else {
                    toolbarConfig.title = getString(R.string.liveview_title);
                    toolbarConfig.extraIconRes = R.drawable.liveview_title_icon;
                }
            }
            return toolbarConfig;
        }
        return null;
    }

    // Cameras move through the camera commands, NVRs through the playlist manager
    protected void sendPtzAction(PtzController.Direction action) {
        // Restarts the three-second hide delay after each PTZ press.
        hideHandler.removeCallbacks(hideRunnable);
        scheduleHide();
        if (device != null) {
            String label = "ePTZ," + device.getModelName() + ",";
            String eventLabel = label + device.getFirmwareVersion();
            Analytics.getInstance(getActivity()).sendEvent("Liveview", "ePTZ", eventLabel, 1L);
        }
        // Camera failures are only logged; the picture itself shows whether the camera moved.
        if (device.getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
            cameraControl.sendPtzAction(action, new PtzController.PtzCallback() {
                @Override
                public void onResult(boolean success) {
                    if (!success) {
                        AppLog.log(LOG_TAG, "changePTZAction", "PTZ_ACTION_FAIL!!!");
                    }
                }
            });
            return;
        }
        if (device.getDeviceType() == Device.DeviceType.NVR_DEVICE) {
            String command;
            // NVR command names per direction; an unmapped direction sends an empty command.
            switch (action) {
                case UPLEFT:
                    command = "UpLeft";
                    break;
                case LEFT:
                    command = "PanLeft";
                    break;
                case UP:
                    command = "TiltUp";
                    break;
                case UPRIGHT:
                    command = "UpRight";
                    break;
                case HOME:
                    command = "Home";
                    break;
                case RIGHT:
                    command = "PanRight";
                    break;
                case DOWNLEFT:
                    command = "DownLeft";
                    break;
                case DOWN:
                    command = "TiltDown";
                    break;
                case DOWNRIGHT:
                    command = "DownRight";
                    break;
                default:
                    command = "";
                    break;
            }
            PlaylistManager.getInstance().sendPtzCommand(command);
        }
    }

    /**
     * Selects the button for night level 1, 2 or 3 and sets the level icon: 1 selects backButton,
     * 2 selects lightModeOffButton, and 3 selects lightModeAutoButton. -1 and 10 clear them, other
     * values change nothing, and the controls are enabled afterwards.
     */
    protected void applyNightModeButtons(int level) {
        switch (level) {
            case 1:
                lightModeAutoButton.setSelected(false);
                backButton.setSelected(true);
                lightModeOffButton.setSelected(false);
                lightModeIcon.setBackgroundResource(R.drawable.camera_icon_nightmode_level1);
                break;
            case 2:
                lightModeAutoButton.setSelected(false);
                backButton.setSelected(false);
                lightModeOffButton.setSelected(true);
                lightModeIcon.setBackgroundResource(R.drawable.camera_icon_nightmode_level2);
                break;
            case 3:
                lightModeAutoButton.setSelected(true);
                backButton.setSelected(false);
                lightModeOffButton.setSelected(false);
                lightModeIcon.setBackgroundResource(R.drawable.camera_icon_nightmode_level3);
                break;
            case -1:
            case 10:
                lightModeAutoButton.setSelected(false);
                backButton.setSelected(false);
                lightModeOffButton.setSelected(false);
                lightModeIcon.setBackgroundResource(R.drawable.camera_icon_nightmode);
                break;
        }
        setControlsEnabled(true);
    }

    /**
     * Shows the chosen resolution and, when it differs from a known current one, stores it and
     * restarts the stream with the controls still dimmed. cameraSwitched is set so that the next
     * onCamDestroy runs the privacy check, which starts playback again. With no change, or an
     * unknown current resolution, the controls are re-enabled at once.
     */
    protected void changeResolution(Device.Resolution selectedResolution) {
        setResolutionSelection(selectedResolution);
        setControlsEnabled(false);
        setRecordButtonEnabled(false);
        showMainPage();
        scheduleHide();

        Device.Resolution currentResolution = device.getResolution();
        if (currentResolution != null) {
            if (currentResolution != selectedResolution) {
                device.setResolution(selectedResolution);
                if (camPlayer != null) {
                    camPlayer.restartStream(false);
                }
                cameraSwitched = true;
                updateFullscreenUi();
                return;
            }
        }
        setControlsEnabled(true);
        setRecordButtonEnabled(true);
    }

    /**
     * Starts three PTZ queries that feed notifyPtzReady: position, preset list and span. Values
     * already cached (not -1, or presetListReady) skip their query and set the flags directly.
     * Without PTZ support or full access, 80 (0x50) is posted instead, which shows the preset
     * control in its no-PTZ look.
     */
    protected void queryPtzSupport() {
        cameralistdata = device.getPtzInfo().getPresets();
        if (!(deviceState.ptzSupported || device.hasFullAccess())) {
            uiHandler.sendMessage(uiHandler.obtainMessage(80,
                    ActionType.PTZ_ACTION));
            return;
        }

        if (((device.getPtzInfo().getPan() != -1) && (device.getPtzInfo().getTilt() != -1))) {
            flagU = true;
            animatePanel = true;
            notifyPtzReady();
        } else {
            cameraControl.queryPtzPosition(new PtzController.PositionCallback() {
                @Override
                public void onResult(boolean success) {
                    flagU = true;
                    // A failed position query leaves animatePanel false, which keeps
                    // notifyPtzReady from posting.
                    animatePanel = success;
                    notifyPtzReady();
                }
            });
        }

        if (!cameraState.presetListReady) {
            cameraControl.queryPresetList(new PtzController.PresetListCallback() {
                @Override
                public void onResult(boolean success) {
                    flagT = true;
                    cameraState.presetListReady = success;
                    // 16 is 0x10, on which PlayerActionHandler moves the camera to its home
                    // position; it is posted whether or not the list arrived.
                    uiHandler.sendMessage(uiHandler.obtainMessage(16, ActionType.PTZ_ACTION));
                    notifyPtzReady();
                }
            });
        } else {
            flagT = true;
            uiHandler.sendMessage(uiHandler.obtainMessage(16, ActionType.PTZ_ACTION));
            notifyPtzReady();
        }

        if ((device.getPtzInfo().getPanMin() != -1)
                && (device.getPtzInfo().getPanMax() != -1) && (device.getPtzInfo().getTiltMin() != -1) && (device.getPtzInfo().getTiltMax() != -1)) {
            alarmOn = true;
            presetsLoaded = true;
            notifyPtzReady();
        } else {
            cameraControl.querySpan(new PtzController.SpanCallback() {
                @Override
                public void onResult(boolean ptzPresetSupported) {
                    alarmOn = true;
                    // The span reply decides presetsLoaded, the last condition that notifyPtzReady
                    // waits for.
                    presetsLoaded = ptzPresetSupported;
                    notifyPtzReady();
                }
            });
        }
    }

    /**
     * Saves the current frame as a JPEG in recordingPath and posts SNAPSHOT_SUCCESS or
     * SNAPSHOT_FAIL, depending on whether a bitmap came back. The path is added to the snapshot
     * list in either case.
     */
    protected void takeSnapshot() {
        if (camPlayer == null) {
            return;
        }

        Date date = new Date();
        // The date and time use hyphens, so the name holds no colons: "<MAC without
        // colons>_yyyy-MM-dd_HH-mm-ss.jpg", or the device id in place of the MAC.
        SimpleDateFormat formatForDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatForTime = new SimpleDateFormat("HH-mm-ss");
        String dateStr = formatForDate.format(date);
        String timeStr = formatForTime.format(date);
        String camera_name = null;
        String filePath = null;
        if (device.hasMacAddress()) {
            camera_name = device.getMacAddress().replaceAll(":", "");
            filePath = recordingPath + camera_name + "_" + dateStr + "_" + timeStr + ".jpg";
        } else {
            camera_name = String.valueOf(device.getDeviceId());
            filePath = recordingPath + camera_name + "_" + dateStr + "_" + timeStr + ".jpg";
        }

        Bitmap pic = camPlayer.captureFrame(filePath, MediaConfig.ImageFormat.JPEG);
        CameraSettings.getInstance(getActivity()).addSnapshot(filePath);

        if (pic != null)
            uiHandler.sendMessage(uiHandler.obtainMessage(0,
                    ActionType.SNAPSHOT_SUCCESS));
        else
            uiHandler.sendMessage(uiHandler.obtainMessage(0,
                    ActionType.SNAPSHOT_FAIL));
    }

    /**
     * Fills presetList with a copy of the device's presets in single-choice mode; an empty or
     * missing list leaves the old adapter in place. Tapping a preset highlights it, posts 64
     * (0x40) with pan and tilt so the player animates the move, and sends the camera there.
     */
    protected void setupPresetList() {
        cameralistdata = device.getPtzInfo().getPresets();
        if (cameralistdata == null || cameralistdata.size() == 0) {
            return;
        }
        List presets = new ArrayList<>();
        presets.addAll(cameralistdata);
        final ItemListAdapter adapter = new ItemListAdapter(getActivity(),
                presets);
        presetList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        presetList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                adapter.clearSelection();
                adapter.setSelectedPosition(position);
                presetList.setItemChecked(position, true);
                final int pan = ((PtzPreset) presets.get(position)).getPan();
                final int tilt = ((PtzPreset) presets.get(position)).getTilt();

                uiHandler.sendMessage(uiHandler.obtainMessage(64, pan, tilt, ActionType.PTZ_ACTION));
                cameraControl.gotoPreset(pan, tilt, new PtzController.PtzCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // On success, 32 (0x20) stops the move animation after 20 ms. Pending
                            // 65 messages are removed first, so only the latest tap's 2-second
                            // stop-zoom message remains.
                            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(
                                    32, ActionType.PTZ_ACTION), 20L);
                        }
                        uiHandler.removeMessages(65);
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(
                                65, ActionType.PTZ_ACTION), 2000L);
                    }
                });
                // Rebuilds the lists after every tap, which also installs a new preset adapter.
                initListAdapter();
            }
        });
    }

    /**
     * Flips the shared mute flag, passes it to the recorder if one exists, redraws the mic icon,
     * and remembers the state in audioMuted for resetState.
     */
    protected void toggleAudio() {
        boolean changed = false;
        changed = !CameraSettings.isMuted();
        CameraSettings.setMuted(changed);
        if (recorder != null) {
            recorder.setMute(changed);
        }

        updateMicIcon();
        audioMuted = CameraSettings.isMuted();
    }

    /**
     * Selects the on or off arrow-mode button and icon from the "arrowmode" preference; both cases
     * enable the preset control.
     */
    protected void refreshArrowMode() {
        boolean arrowkey = preferences.getBoolean("arrowmode", false);
        if (arrowkey) {
            arrowModeOffButton.setSelected(false);
            arrowModeOnButton.setSelected(true);
            arrowModeIcon.setBackgroundResource(R.drawable.camera_icon_arrow_on);
            setTalkButtonEnabled(true);
        } else {
            arrowModeOffButton.setSelected(true);
            arrowModeOnButton.setSelected(false);
            arrowModeIcon.setBackgroundResource(R.drawable.camera_icon_arrow_off);
            setTalkButtonEnabled(true);
        }
    }

    @Override
    protected int getLayoutId() {
        if (cameraSession != null && cameraSession.isSingleView()) {
            return R.layout.fragment_liveview_top;
        }
        return R.layout.fragment_liveview;
    }

    /**
     * Acts only when ptzMode is 1. Turning on enables the player's PTZ view; turning off runs
     * resetState, which also releases the talk service.
     */
    protected void setPtzActive(boolean activate) {
        if (cameraState.ptzMode != 1) {
            return;
        }

        if (activate) {
            startPtzMode();
        } else {
            resetState();
        }
    }

    // The snapshot control is only offered for H264 streams
    protected void updateSnapshotVisibility() {
        String scaleType = getDeviceName();
        boolean valid = scaleType.equals("H264");
        // Full opacity and enabled for H264; otherwise dimmed, disabled and hidden. With no
        // recorder the codec is empty, so the icon hides.
        recordIcon.getBackground().setAlpha(valid ? 255 : 102);
        recordIcon.setEnabled(valid ? true : false);
        if (valid) {
            recordIcon.setVisibility(View.VISIBLE);
        } else {
            recordIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void navigateBack() {
        if (inFullScreen && (finishRequested == false)) {
            toggleFullScreen();
        } else {
            AppLog.log(LOG_TAG, "goBack", "start");
            landscapeMode = true;
            exitWithReason(true, "");
            stopAllResources();
            if (finishRequested) {
                super.navigateBack();
            }
        }
    }

    /**
     * setWhiteLightSelection already sends the mode and stores it in whiteLightMode. The
     * comparison below uses the separate whiteLight field and sends again only when that field
     * differs.
     */
    protected void setWhiteLightMode(int mode) {
        setWhiteLightSelection(mode);
        setControlsEnabled(false);
        setRecordButtonEnabled(false);
        showMainPage();
        scheduleHide();

        if (cameraState.whiteLight != mode) {
            cameraControl.setWhiteLight(mode, new WhiteLightController.WhiteLightListener() {
                @Override
                public void onResult(int level) {
                    cameraState.whiteLight = level;
                    uiHandler.sendMessage(uiHandler.obtainMessage(level,
                            ActionType.WHITELIGHT));
                }
            });
            return;
        } else {
            setRecordButtonEnabled(true);
            uiHandler.sendMessage(uiHandler.obtainMessage(mode, ActionType.WHITELIGHT));
        }
    }

    /**
     * The four buttons stand for 240p, 480p, 720p and 1080p (play, pan-down, full-screen and
     * pan-right by field name). Each is shown only when the device lists that resolution; a null
     * list shows 240p alone.
     */
    protected void showResolutionButtons() {
        playButton.setVisibility(View.GONE);
        panDownButton.setVisibility(View.GONE);
        fullscreenButton.setVisibility(View.GONE);
        panRightButton.setVisibility(View.GONE);

        if (device != null) {
            List avaResis = device.getSupportedResolutions();
            if (avaResis == null) {
                playButton.setVisibility(View.VISIBLE);
                return;
            } else {
                if (avaResis.contains(Device.Resolution.P240)) {
                    playButton.setVisibility(View.VISIBLE);
                }
                if (avaResis.contains(Device.Resolution.P480)) {
                    panDownButton.setVisibility(View.VISIBLE);
                }
                if (avaResis.contains(Device.Resolution.P720)) {
                    fullscreenButton.setVisibility(View.VISIBLE);
                }
                if (avaResis.contains(Device.Resolution.P1080)) {
                    panRightButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Skips this class's navigateBack, so no resources are stopped here. STOP_LIVEVIEW reaches it
     * after onCamDestroy.
     */
    public void readyToDestroy() {
        AppLog.log(LOG_TAG, "readyToDestroy", "start");
        super.navigateBack();
    }

    /**
     * Marks the button for the given resolution and sets the quality icon; null counts as 240p.
     * gridSpan 1 uses the first icon set for 240p and 480p and any other value uses the second,
     * while 720p and 1080p have one icon each.
     */
    protected void setResolutionSelection(Device.Resolution selectedResolution) {
        Device.Resolution res = selectedResolution;

        if (res == null) {
            res = Device.Resolution.P240;
        }

        switch (res) {
            case P240:
                playButton.setSelected(true);
                panDownButton.setSelected(false);
                fullscreenButton.setSelected(false);
                panRightButton.setSelected(false);
                if (gridSpan == 1) {
                    controlIcon.setBackgroundResource(R.drawable.camera_icon_quality_240p);
                } else {
                    controlIcon.setBackgroundResource(R.drawable.camera_icon_quality2_240p);
                }
                break;
            case P480:
                playButton.setSelected(false);
                panDownButton.setSelected(true);
                fullscreenButton.setSelected(false);
                panRightButton.setSelected(false);
                if (gridSpan == 1) {
                    controlIcon.setBackgroundResource(R.drawable.camera_icon_quality_480p);
                } else {
                    controlIcon.setBackgroundResource(R.drawable.camera_icon_quality2_480p);
                }
                break;
            case P720:
                playButton.setSelected(false);
                panDownButton.setSelected(false);
                fullscreenButton.setSelected(true);
                panRightButton.setSelected(false);
                controlIcon.setBackgroundResource(R.drawable.camera_icon_quality_720p);
                break;
            case P1080:
                playButton.setSelected(false);
                panDownButton.setSelected(false);
                fullscreenButton.setSelected(false);
                panRightButton.setSelected(true);
                controlIcon.setBackgroundResource(R.drawable.camera_icon_quality_1080p);
                break;
        }
    }
    protected RelativeLayout previewLayout;
    protected LinearLayout bottomBar2;
    protected CustomDialog activeDialog;
    protected ImageView panIcon;
    protected CustomDialog errorDialog;
    protected CustomDialog disconnectDialog;
    protected CustomDialog alertDialog;
    protected ImageView fullscreenIcon2;
    protected CustomDialog appDialog;
    protected ImageView statusIcon;
    protected CustomDialog infoDialog;
    /**
     * Set in onStop and cleared in onResume when the reconnect starts. While it is set,
     * handleOfflineDevice skips the firmware notice.
     */
    protected boolean needsReconnect = false;
    protected boolean connectedFlag = false;
    protected boolean saveSnapShot = false;
    /**
     * Set by the multiview tab when the player must stop first; onCamDestroy reads it.
     */
    protected boolean isDualStream = false;
    protected boolean audioEnabled = false;
    protected FragmentBase.ToolbarConfig titleBarInfo = null;
    protected boolean landscapeFlag = false;
    protected int originalBottomMargin = 0;
    protected int originalHeight = 0;
    protected int originalOverlayBottomMargin = 0;
    protected int originalTopMargin = 0;
    protected int originalScrollTopMargin = 0;
    protected int originalScrollBottomMargin = 0;
    String h264Path = "";
    String rawAudioPath = "";
    String wavPath = "";
    String aacPath = "";
    String videoPath = "";
    String outputPath = "";
    String tempMp4Path = "";
    String lastSavedPath = "";
    /** Baby-cam audio as stored for this camera; read in onResume. */
    protected boolean babyAudio;
    int videoWidth = 320;
    int audioBitrate = 16;
    int audioChannels = 1;
    /**
     * Cleared by queryMicrophone when the camera reports the microphone off.
     */
    private boolean micEnabled;

    /**
     * Lighter than stopAllResources: cancels the countdown, pauses the player, unregisters the
     * controller and recorder by uid, drops the recorder, and closes the tunnel. Because recorder
     * ends up null, a later reconnect goes through connect() again.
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

        ComponentRegistry.getInstance().unregister(device.getUid());
        PlayerRegistry.getInstance().unregister(device.getUid());

        if (recorder != null) {

            recorder = null;
        }

        if (tunnelManager != null) {
            tunnelManager.closeTunnel(device.getTunnelId());
            tunnelManager.removeListener(this);
        }
    }

    /**
     * Asks the camera for its microphone setting. micEnabled starts true; a reply whose enable
     * value is "0" or "no" in any case, for example "NO", clears it and posts MIC_STATUS, which
     * dims the mic icon. A null reply or an unknown model changes nothing.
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
                        // ALPHA models report the flag under "AudioEnable"; all others under
                        // "enable".
                        if (model == DeviceModel.ALPHA) {
                            m1 = (String) map.get("AudioEnable");
                        } else {
                            m1 = (String) map.get("enable");
                        }

                        if (m1 != null) {
                            m2 = m1.toLowerCase();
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
     * Returns to the main page, shows the controls, re-reads the buttons and, for cameras,
     * reapplies resolution, light mode, view tab and white-light mode from cameraState. When
     * offline or in landscape it always calls setControlsVisible(true), which also restarts the
     * hide timer when video is ready.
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

            applyNightModeButtons(LiveviewFragment.this.cameraState.lightMode);
            selectViewTab(LiveviewFragment.this.cameraState.viewTab);
            updateModeButtons(LiveviewFragment.this.cameraState.whiteLightMode);

            if (deviceState.recordSupported) {
                refreshArrowMode();
            }
        }
    }

    /**
     * Draws the mute state on arrowUpIcon, the button that onClick maps to toggleAudio. Devices
     * without mic support get the disabled-looking variants.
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

        // Settings are not opened while recording.
        if (busy) {
            return;
        }

        LiveviewFragment.this.openFragment(new CameraSettingsFragment(), "CamMenu");
    }

    /**
     * Landscape layout: removes the toolbar, zeroes the bottom container margin and the scroll
     * margins, shortens mainFlipper by the title bar height, lowers the arrow overlay by the same
     * amount, and hides the control flipper. exitFullscreen undoes each step.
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
     * Marks nightIcon selected while talking, then posts the talk state. Unsupported talk (no
     * support, no fallback, no remote access) stores and posts 10. A known state is posted, and
     * state 1 starts the talk service if it is idle. -1 asks the camera first.
     */
    protected void updateTalkState() {
        // nightIcon is the talk button, so it is selected while the service reports P2T_TALKING.
        boolean recording = playbackController.getState() == TalkState.P2T_TALKING;
        nightIcon.setSelected(recording);
        boolean talkUnsupported = !deviceState.talkSupported && !deviceState.talkFallback && !device.isRemoteAccess();

        if (talkUnsupported) {
            cameraState.talkState = 10;
            uiHandler.sendMessage(uiHandler.obtainMessage(10, ActionType.DGTALKIE));
            return;

        }
        // -1 is the unknown marker; any other value is a state already reported.
        int talkState = cameraState.talkState;

        if (talkState != -1) {
            Handler handler = uiHandler;
            handler.sendMessage(handler.obtainMessage(talkState, ActionType.DGTALKIE));

            // State 1 means talking was on, so the service is started if it is not running.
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
     * Reverses enterFullscreen from the saved margins and height, puts the toolbar back and, for
     * NVRs, refreshes the title from the device name.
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
        if (device.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
            titleBarInfo.title = device.getName();
            setBarConfig(titleBarInfo);
        }
    }

    /**
     * Talk state 1 shows the active image; 2, 10 and -1 show the idle one; other values leave the
     * image as it is.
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
     * Same pattern as updateTalkState, for white light: unsupported without remote access gives
     * 10, a cached mode is posted, and -1 queries the camera.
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
        lullabyIcon.getBackground().setAlpha(enabled ? 255 : 102);
        lullabyIcon.setEnabled(enabled);
    }

    /**
     * Selects the button for white-light mode 3 (lightButton), 2 (modeButtonTertiary) or 1
     * (speakerButton) and sets the icon. -1 and 10 clear them, and other values change nothing.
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

    @Override
    protected void setBarConfig(FragmentBase.ToolbarConfig config) {
        if ((getActivity() == null))
            return;

        if (this.cameraSession == null)
            return;

        if ((this.cameraSession.isReady() == true) && (cameraOffline == false)) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The toolbar layout is inflated anew on each call, and its tab listeners are attached
            // every time.
            View toolbarView = inflater.inflate(LayoutIds.TOOLBAR_LAYOUT, null);
            ViewGroup container = this.getTopBar();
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

            // Multiview appears only for PLUS groups with at least two devices, and only when the
            // current device is not itself a plus device.
            if ((this.cameraSession.getGroupType() == CameraData.GroupType.PLUS) && (this.cameraSession.getDevice().isPlusDevice() == false) && (this.cameraSession.getDeviceList().size() >= 2)) {
                multiviewTab.setVisibility(View.VISIBLE);
            } else {
                multiviewTab.setVisibility(View.GONE);
            }

            if (this.cameraSession.getDevice().getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
                settingsTab.setVisibility(View.GONE);
                playbackTab.setVisibility(View.GONE);
                multiviewTab.setVisibility(View.GONE);
            }

            // Playback hides when the relevant plan is unsupported or locked; non-plus devices
            // also get the firmware and remove tabs.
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
                    // Each tab ignores taps while recording.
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
                    if(!(LiveviewFragment.this.cameraSession.isReady() == true && LiveviewFragment.this.hideControls == true)) {
                        // Remember the request and stop the player first
                        saveSnapShot = true;
                        if (camPlayer != null) {
                            camPlayer.setPaused(false);
                        }
                        return;
                    }

                    // START_SETTING opens the camera settings fragment through uiHandler.
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, ActionType.START_SETTING));
                }
            });

            multiviewTab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    // onCamDestroy reads isDualStream and then posts START_MULTIVIEW once the
                    // player has stopped.
                    if(!(LiveviewFragment.this.cameraSession.isReady() == true && LiveviewFragment.this.hideControls == true)) {
                        isDualStream = true;
                        if (camPlayer != null) {
                            camPlayer.setPaused(false);
                        }
                        return;
                    }

                    // START_MULTIVIEW reaches showMultiview through uiHandler.
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, ActionType.START_MULTIVIEW));
                }
            });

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

    /**
     * Stops a recording and prepares its files. busy is cleared, the recorder is stopped, the UI
     * is reset, and the record button is disabled. It then builds the paths of the intermediate
     * files from the record directory and the media view's clip name, converts the raw audio, and
     * schedules BreakRecordTask 1.5 s later. Without a raw audio file, the recording files are
     * deleted and nothing is saved.
     */
    public void breakRecord() {
        try {
            busy = false;

            // Stored through setData, whereas startRecord and stopRecord post the event to the
            // host.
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

            String dir = getRecordDirectory();
            String timeName = mediaView.getRecordName();
            videoWidth = mediaView.getResW();
            videoHeight = mediaView.getResH();

            // getRecordDirectory returns a path ending in a slash, so outputPath needs none; the
            // other paths get a doubled slash, which the file system reads as one.
            h264Path = dir + "/" + timeName + ".h264";
            rawAudioPath = dir + "/audio.raw";
            wavPath = dir + "/audio.wav";
            aacPath = dir + "/audio.aac";
            videoPath = dir + "/video.mp4";
            outputPath = dir + timeName + ".mp4";
            tempMp4Path = dir + "/temp.mp4";

            File inputFile2 = new File(rawAudioPath);
            if (!inputFile2.exists()) {
                AppLog.debug(LOG_TAG,"breakRecord", "audio raw file not found");
                deleteRecordings();
                return;
            }
            // Writes the wave file synchronously, before the delayed task is queued.
            convertPcmToWave(rawAudioPath, wavPath);

            // Muxing continues once the wave file has been written
            Handler uiHandle = new Handler();
            uiHandle.postDelayed(new BreakRecordTask(this,inputFile2,timeName),1500);

        } catch (Exception e) {
            AppLog.error(LOG_TAG,"breakRecord", "breakRecord Exception");
            e.printStackTrace();
        }
    }

    /**
     * Dims or restores arrowUpIcon, the mute button; MIC_STATUS and setMicMode use it.
     */
    protected void setMicIconEnabled(boolean enabled) {
        arrowUpIcon.getBackground().setAlpha(enabled ? 255 : 102);
        arrowUpIcon.setEnabled(enabled);
    }

    /**
     * Passes the paths and audio parameters to aacc.dgOn7vEA, logs them, and returns its result
     * code unchanged.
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
     * Lets a firmware notice interrupt the start of playback. Returns false, so applyPrivacyMode
     * continues, when the device is missing, reached remotely, a reconnect is pending, or the
     * notice was dismissed before. Otherwise it posts the update or firmware dialog to the main
     * thread and returns true.
     */
    protected boolean handleOfflineDevice() {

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

        // The uid serves as the key here and in showFirmwareDialog's negative button, so skipping
        // once skips for good.
        if (isFwDialogShown(device.getUid()))
            return false;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Devices that require an update get the update dialog; others get the optional
                // firmware dialog, whose skip button resumes the privacy check.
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
     * Offers the new-app dialog instead of playback for some devices. It posts the dialog and
     * returns true only when all of these hold: a LITE or PLUS session, a connected network, a
     * device on a local, remote or relay tunnel whose name contains "8000" or "8100", an agent
     * version containing "A" in any case, the "published" value "1", and no earlier dismissal.
     */
    protected boolean handleRemoteTunnel() {
        if (cameraSession == null ||
                !(cameraSession.getGroupType() == CameraData.GroupType.LITE ||
                        cameraSession.getGroupType() == CameraData.GroupType.PLUS)) {
            return false;
        }

        // A leftover app dialog is closed first, whatever the result.
        if (appDialog != null && appDialog.isShowing()) {
            appDialog.dismiss();
        }

        if (!WifiUtil.isAnyNetworkConnected(getActivity())) {
            return false;
        }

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
    protected LinearLayout bottomBar;
    protected DialogView loadingDialog;
    protected CustomDialog connectionDialog;
    protected CustomDialog lullabyDialog;
    protected CustomDialog settingDialog;
    protected LinearLayout overlayLayout;
    /**
     * Read by onCamDestroy to open settings; reset in onCreateView.
     */
    protected boolean isSnapshotting = false;
    String audioPath = "";
    int audioBitDepth = 16;
    /**
     * Set once the tunnel is ready and its ports are stored.
     */
    private boolean t_connected;
    /**
     * hasTunnelError is reset in onCreateView and, together with the certificate checks, decides
     * whether a tunnel failure shows the certificate dialog. presetsLoaded is the span result that
     * notifyPtzReady waits for.
     */
    private boolean hasTunnelError = false, presetsLoaded = false;

    /**
     * TunnelListener callback; events for other tunnel ids are ignored. The closed, not-ready and
     * error states become liveHandler messages, while the ready state stores the connection
     * details and continues the camera or NVR connection. Exceptions, including a wrong data type,
     * are logged.
     */
    @Override
    public void onEvent(int eventType, Object data) {
        try {
            if (eventType == this.device.getTunnelId()) {
                TunnelManager.TunnelResult result = (TunnelManager.TunnelResult) data;
                if (result != null)
                    switch (result.getState()) {
                        case TUNNEL_CONN_STATE_CLOSED:
                            AppLog.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_CLOSED " + eventType);
                            this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Establish_Time_Out));
                            break;
                        case TUNNEL_CONN_STATE_READY:
                            AppLog.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_READY " + eventType);

                            AppLog.info(LOG_TAG, "onEventRcv", "getType=" + result.getConnType());
                            AppLog.debug(LOG_TAG, "onEventRcv", " GetLiveViewLog => TUNNEL_CONN_STATE_READY " + this.timeFormat.format(System.currentTimeMillis()));
                            // The connect time is stored for every device type before branching.
                            this.device.setConnectTime(System.currentTimeMillis());
                            if (this.device.getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
                                this.device.setConnectionType(result.getConnType());
                                // TCP ports 1 and 2 and UDP port 1 are copied to the device. The
                                // camera moves on to onConnected only when connection info is
                                // present.
                                TunnelManager.ConnInfo connInfo = this.tunnelManager.getConnInfo(this.device.getTunnelId());
                                if (connInfo != null) {
                                    AppLog.info(LOG_TAG, "onEventRcv", "ip " + connInfo.getHost());
                                    AppLog.info(LOG_TAG, "onEventRcv", "port=" + connInfo.getTcpPort(1) + " port=" + connInfo.getTcpPort(2) + " port=" + connInfo.getUdpPort(1));
                                    this.device.setTunnelHost(connInfo.getHost());
                                    this.device.setTcpPort(connInfo.getTcpPort(1));
                                    this.device.setSecondaryTcpPort(connInfo.getTcpPort(2));
                                    this.device.setUdpPort(connInfo.getUdpPort(1));
                                    this.t_connected = true;
                                    onConnected();
                                }
                            } else {
                                // NVRs copy the host and UDP port from the device manager into the
                                // current playlist entry and log in again through connectNvr.
                                TunnelManager.ConnInfo connInfo = DeviceManager.getInstance().getConnInfo();
                                if (connInfo != null) {
                                    app.rentefen.CameraInfo nvr = PlaylistManager.getInstance().getCurrent();
                                    // The playlist entry carries host and port as title and index,
                                    // which connectNvr then reads back as cameraHost and connType.
                                    nvr.setTitle(connInfo.getHost());
                                    nvr.setIndex(connInfo.getUdpPort(1));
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

                            // Each known error code maps to its own message; an unlisted code
                            // posts nothing.
                            if (result != null && result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Establish_Time_Out));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Unexpected_Content));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Establish_Fail));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_MAX_USERS) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Maximum_Connections));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Invalid_Information_1));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Device_Not_Ready));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Establish_Fail));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL) {
                                this.liveHandler.sendMessage(this.liveHandler.obtainMessage(0, ActionType.Tunnel_Server_Full));
                                break;
                            } else if (result != null && result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT) {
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
            AppLog.error(LOG_TAG, "onEventRcv", "Exception: " + localException.getMessage());
            localException.printStackTrace();
        }
    }

    /**
     * Decides whether playback may start. The remote-tunnel and firmware checks may show a dialog
     * and stop here. Otherwise the privacy flag is cleared and, when a player exists, supported
     * cameras are asked for their privacy setting. Privacy on keeps the video stopped and shows
     * the overlay; privacy off, an unsupported device, a null reply or any exception starts
     * playback through finishPrivacyQuery.
     */
    protected void applyPrivacyMode() {
        try {
            if (this.handleRemoteTunnel() || this.handleOfflineDevice()) {
                return;
            }
            this.setData("id_camera_privacy_mode", false);

            if (this.camPlayer != null) {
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
                                // "1" or "yes", in any case, means privacy is on.
                                if (lower.equals("1") || lower.equals("yes")) {
                                    // finishRequested makes the next back press leave the screen,
                                    // and hideControls lets the settings tab open directly.
                                    LiveviewFragment.this.finishRequested = true;
                                    LiveviewFragment.this.hideControls = true;
                                    LiveviewFragment.this.setData("id_camera_privacy_mode", true);
                                    // A what of 1 makes PlayerActionHandler call
                                    // setRecordingControls(true), which shows overlayLayout over
                                    // the video.
                                    LiveviewFragment.this.uiHandler.sendMessage(LiveviewFragment.this.uiHandler.obtainMessage(1, ActionType.PRIVACYMODE_STATUS));
                                    return;
                                }

                                LiveviewFragment.this.hideControls = false;
                                LiveviewFragment.this.setData("id_camera_privacy_mode", false);
                                LiveviewFragment.this.uiHandler.sendMessage(LiveviewFragment.this.uiHandler.obtainMessage(0, ActionType.PRIVACYMODE_STATUS));
                                LiveviewFragment.this.finishPrivacyQuery();
                                return;
                            }

                            LiveviewFragment.this.finishPrivacyQuery();
                        }
                    });
                } else {
                    finishPrivacyQuery();
                }
                return;
            }

            // With no player yet, playback start is still requested; finishPrivacyQuery does
            // nothing without a player.
            finishPrivacyQuery();
        } catch (Exception e) {
            finishPrivacyQuery();
            e.printStackTrace();
        }
    }

    /**
     * The argument is the mute flag: true mutes both the shared audio setting and the recorder.
     */
    protected void setAudioEnabled(boolean active) {
        AudioSettings.setMute(active);
        if (this.recorder != null) {
            this.recorder.setMute(active);
        }
    }

    /**
     * Forwards player errors to liveHandler. The tunnel id goes in what, and the handler switches
     * only on the action in obj.
     */
    @Override
    public void onCamError(MydlinkCamPlayer player, CameraDevice camera, ActionType action) {
        AppLog.debug(LOG_TAG, "onCamError", "start");
        this.liveHandler.sendMessage(this.liveHandler.obtainMessage(camera.getTunnelId(), action));
    }

    /**
     * Closes any sub-panel: icons deselected, control flipper hidden, and mainFlipper back on its
     * first child.
     */
    protected void showMainPage() {
        resetControlState();
        setPanelActive(false);
        mainFlipper.setDisplayedChild(0);
    }

    /**
     * true dismisses the wait view and shows overlayLayout over the video; false hides the
     * overlay. The record icon and the controls are left dimmed in both cases.
     */
    protected void setRecordingControls(boolean active) {
        if (active) {
            if (loadingDialog != null && loadingDialog.isShowingDialog()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            recordIcon.getBackground().setAlpha(!active ? 255 : 102);
            recordIcon.setEnabled(!active);
            setControlsEnabled(!active);
            overlayLayout.setVisibility(View.VISIBLE);
            return;
        }

        recordIcon.getBackground().setAlpha(active ? 255 : 102);
        recordIcon.setEnabled(active);
        setControlsEnabled(active);
        overlayLayout.setVisibility(View.GONE);

    }

    /**
     * Runs after the player has stopped and decides what follows. audioEnabled or connectedFlag
     * leads to STOP_LIVEVIEW and readyToDestroy; connectedFlag is set by connect() on a reused
     * tunnel and by the firmware dialogs before going back. Otherwise a resolution change restarts
     * playback through the privacy check, and a pending settings or multiview request opens that
     * screen.
     */
    @Override
    public void onCamDestroy(MydlinkCamPlayer player, CameraDevice camera) {
        AppLog.debug(LOG_TAG, "onCamDestroy", "start");
        if ((this.audioEnabled) || (this.connectedFlag)) {
            this.uiHandler.sendMessage(this.uiHandler.obtainMessage(0, ActionType.STOP_LIVEVIEW));
            return;
        }
        if (this.cameraSwitched) {
            this.cameraSwitched = false;
            if (camPlayer != null) {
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

    /**
     * Deselects every control icon, clears the alarm selection (which also clears alarmOn), and
     * shows the first control-flipper child. Devices with extra controls on a local, online
     * session then pick child 0 or 6 from the current camera's label, enabled and available flags.
     */
    protected void resetControlState() {
        controlIcon.setSelected(false);
        arrowModeIcon.setSelected(false);
        lullabyIcon.setSelected(false);
        lightModeIcon.setSelected(false);
        fullscreenIcon.setSelected(false);
        brightnessIcon.setSelected(false);
        this.setAlarmActive(false);
        controlFlipper.setDisplayedChild(0);
        if ((!this.device.hasExtraControls()) || (this.cameraSession.isRemote()) || (this.cameraOffline))
            return;
        CameraInfo camera = cameraSession.getCurrentCamera();
        if (camera != null) {
            // An unlabeled, enabled camera keeps child 0; otherwise an unavailable camera gets
            // child 6.
            if ((TextUtils.isEmpty(camera.getLabel())) && (camera.isEnabled())) {
                controlFlipper.setDisplayedChild(0);
                return;
            }
            controlFlipper.setDisplayedChild(camera.isAvailable() ?
                    0 : 6);
        }
    }

    /**
     * Null-safe, so state replies that arrive before onCreateView do nothing.
     */
    public void setRecordButtonEnabled(boolean active) {
        if (recordIcon != null) {
            recordIcon.getBackground().setAlpha(active ? 255 : 102);
            recordIcon.setEnabled(active);
        }
    }

    /**
     * Passes the video, audio and output paths with size and duration to hhaa.laK5foWN, logs them,
     * and returns its result code.
     */
    int combineToMp4(String videoPath, String audioPath, String outputPath, int width, int height, int durationMs) {
        hhaa combiner = new hhaa();
        AppLog.info(LOG_TAG, "combine2mp4", "start toMp4");
        int result = combiner.laK5foWN(videoPath, audioPath, outputPath, width, height, durationMs);
        AppLog.info(LOG_TAG, "combine2mp4", "end toMp4 result=" + result);
        AppLog.info(LOG_TAG, "combine2mp4", "combine2mp4 => vFile=" + videoPath + " aFile=" + audioPath + " oFile=" + outputPath + " fw=" + width + " fh=" + height + " time=" + durationMs);
        return result;
    }

    /**
     * Sets the alpha and enabled state of every control icon together. Alpha 255 is opaque and 102
     * is 40 %; the same pair is used wherever a control is dimmed.
     */
    protected void setControlsEnabled(boolean active) {
        arrowUpIcon.getBackground().setAlpha(active ? 255 : 102);
        arrowDownIcon.getBackground().setAlpha(active ? 255 : 102);
        controlIcon.getBackground().setAlpha(active ? 255 : 102);
        micIcon.getBackground().setAlpha(active ? 255 : 102);
        recordIcon.getBackground().setAlpha(active ? 255 : 102);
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
        recordIcon.setEnabled(active);
        alarmIcon.setEnabled(active);
        arrowModeIcon.setEnabled(active);
        lullabyIcon.setEnabled(active);
        nightIcon.setEnabled(active);
        lightModeIcon.setEnabled(active);
        fullscreenIcon.setEnabled(active);
        brightnessIcon.setEnabled(active);
        fullScreenButton.setEnabled(active);
        fullscreenIcon2.setEnabled(active);


        if (active) {
            if (this.device != null) {
                // A device with exactly one stream profile keeps the resolution icon dimmed even
                // when enabling, since there is no other profile to pick.
                List profiles = this.device.getProfiles();
                // With a single profile there is nothing to switch to
                if (profiles != null && profiles.size() == 1) {
                    controlIcon.getBackground().setAlpha(102);
                    controlIcon.setEnabled(false);
                }
            }
            // Arrow mode keeps the preset control enabled.
            if (preferences.getBoolean("arrowmode", false)) {
                setTalkButtonEnabled(true);
            }
        }
    }

    /**
     * Deletes the intermediate recording files and, if the fragment is still attached to an
     * activity, shows the recording error toast.
     */
    void showErrorMessage() {
        this.deleteRecordings();
        if (getActivity() != null)
            showToast(getString(StringRes.recording_error));
    }

    /**
     * Shows at most one airplane-mode dialog, after closing the firmware and app dialogs. Cancel
     * or back leaves the screen; confirm opens the system airplane-mode settings and keeps the
     * screen.
     */
    protected void showAirplaneModeDialog() {
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            this.errorDialog.dismiss();
        }
        if (this.appDialog != null && this.appDialog.isShowing()) {
            this.appDialog.dismiss();
        }
        if (this.activeDialog != null && this.activeDialog.isShowing()) {
            return;
        } else {
            // The host activity must implement HostActivity, or this cast throws.
            this.activeDialog = ((HostActivity) getActivity()).showDialogWithButtons(getString(StringRes.airplane_mode_title), getString(StringRes.airplane_mode_message), getString(StringRes.settings),  getString(StringRes.cancel), new CustomDialog.DialogActionListener() {
                @Override
                public void onViewClick(View view) {
                    // The button is identified by the Integer tag that CustomDialog puts on it.
                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_CANCEL) {
                        activeDialog.dismiss();
                        finishRequested = true;
                        navigateBack();
                    } else if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_CONFIRM) {
                        final Intent intent = new Intent(
                                Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                        try {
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
                    // Back closes the dialog and leaves the screen. Returning true consumes every
                    // key, so no other key closes the dialog.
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
     * Copies identity and credentials from the device into the DeviceInfo that
     * tunnelManager.connect expects.
     */
    protected DeviceInfo buildDeviceInfo(CameraDevice device) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setUid(device.getUid());
        deviceInfo.setTunnelId(device.getTunnelId());
        deviceInfo.setName(device.getName());
        deviceInfo.setModel(String.valueOf(device.getModel()));
        deviceInfo.setMac(device.getMac());
        deviceInfo.setFirmware(device.getFirmware());
        deviceInfo.setUserName(device.getUserName());
        deviceInfo.setPassword(device.getPassword());
        return deviceInfo;
    }

    /**
     * Shows the error message dialog with the given code and message, unless audioEnabled is set
     * or the dialog is already open. The idle countdown is cancelled, a running recording is
     * stopped, and OK or back leaves the screen.
     */
    protected void showAlertDialog(String errorCode, String message) {
        if (audioEnabled) {
            return;
        }
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            this.errorDialog.dismiss();
        }
        if (this.appDialog != null && this.appDialog.isShowing()) {
            this.appDialog.dismiss();
        }
        if (this.disconnectDialog != null && this.disconnectDialog.isShowing()) {
            return;
        } else {

            if (this.countdownTimer != null) {
                this.countdownTimer.cancel();
                this.countdownTimer = null;
                timerRunning = false;
            }
            this.disconnectDialog = ((HostActivity) getActivity()).showMessageDialog(getString(StringRes.error_title), errorCode, message, new CustomDialog.DialogActionListener() {
                @Override
                public void onViewClick(View view) {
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

            if (busy) {
                stopRecord();
            }
            this.disconnectDialog.show();
            this.disconnectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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

    /**
     * Converts the raw PCM file into a wave file using the audio format fields, replacing any
     * existing output; a missing input is only logged. The logged BR is sample rate × channels ×
     * bits: 44100 × 1 × 16 = 705600 bits per second with the defaults.
     */
    public void convertPcmToWave(String pcmPath, String wavePath) {
        File pcmFile;
        long sampleRate = this.audioSampleRate;
        int format = this.audioBitDepth;
        int audioChannels = this.audioChannels;
        try {
            pcmFile = new File(pcmPath);
            if (pcmFile.exists()) {
                File waveFile = new File(wavePath);
                if (waveFile.exists()) {
                    waveFile.delete();
                }
                new AudioConverter((int) sampleRate, format, audioChannels).convertToWav(pcmFile, waveFile);
                AppLog.info(LOG_TAG, "convertToWaveFile", "TIME=" + this.recordedSeconds + ", SR=" + sampleRate + ", BR=" + (sampleRate * audioChannels * format) + ", CH=" + audioChannels);
            } else {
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
    protected PlayerController playerController;
    protected ImageView imageView;
    protected ImageButton arrowModeButton;
    protected ImageButton micButton;
    protected boolean active2 = false;
    protected boolean dialogShown = false;
    String audioRawPath = "";
    String audioRawPath2 = "";
    String agentVersion = "";
    String cameraType = "";
    private final int disabledValue = -1;
    private final int audioChannels2 = 1;
    private boolean autoRefresh = true;
    private boolean pendingRefresh;
    private boolean pendingResume;
    private boolean pendingRestart;

    protected Handler animHandler = new Handler();

    /**
     * Shows at most one connection-error dialog; a second call while it is showing does nothing.
     * Failures such as a host activity that is not an HostActivity are logged and swallowed.
     */
    protected void showErrorDialog() {
        try {
            if (this.connectionDialog != null && this.connectionDialog.isShowing()) {
                return;
            }
            this.connectionDialog = ((HostActivity) this.getActivity()).createDialog(this.getString(StringRes.error_title), this.getString(StringRes.ok), this.getString(StringRes.error_message), new CustomDialog.DialogActionListener() {
                public void onCheckedChange(CompoundButton arg0, boolean arg1) {
                }

                public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                }

                public void onViewClick(View v) {
                    if(v.getId()==ViewIds.ok_button) {
                        connectionDialog.dismiss();
                    }
                }
            }, false);
            this.connectionDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    /**
     * Moves a finished file to an .mp4 in a fixed folder under the external Pictures directory. It
     * remembers that destination in cameraUid, deletes the source, shows a toast, and asks the
     * media scanner to index the new file. Any exception deletes the recording files and shows the
     * failure toast; a missing source does nothing.
     */
    void copyRecording(String filePath, String fileName) {
        try {
            String toPath = Environment.getExternalStorageDirectory().getPath() + "/Pictures/mydlink/" + fileName + ".mp4";
            cameraUid = toPath;
            File src = new File(filePath);
            File dst = new File(toPath);
            if (src.exists()) {
                FileChannel inChannel = new FileInputStream(src).getChannel();
                FileChannel outChannel = new FileOutputStream(dst).getChannel();
                // transferFrom copies the whole source size, starting at position 0 of the
                // destination.
                outChannel.transferFrom(inChannel, 0L, inChannel.size());
                inChannel.close();
                outChannel.close();
                src.delete();
                showToast(this.getString(RecordingStrings.video_saved) + " : " + toPath);
                this.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(toPath))));
            }
        } catch (Exception e) {
            deleteRecordings();
            showToast(this.getString(RecordingStrings.video_save_failed) + " : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shows one notice dialog with the given title and message; with close set, its button or the
     * back key leaves the screen. A running recording is stopped as the dialog appears.
     */
    protected void showConfirmDialog(String title, String message, final boolean close) {
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            this.errorDialog.dismiss();
        }

        if (this.appDialog != null && this.appDialog.isShowing()) {
            this.appDialog.dismiss();
        }

        if (this.activeDialog != null && this.activeDialog.isShowing()) {
            return;
        }

        this.activeDialog = ((HostActivity)this.getActivity()).createDialog(this.getString(StringRes.notice_title), title, message, new CustomDialog.DialogActionListener(){
            public void onCheckedChange(CompoundButton arg0, boolean arg1) {
            }

            public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
            }

            public void onViewClick(View arg0) {
                // Only the single button reacts; close decides whether it also leaves the screen.
                if (Integer.valueOf((Integer)arg0.getTag()).intValue() == CustomDialog.BUTTON_SINGLE) {
                    activeDialog.dismiss();
                    if (close) {
                        LiveviewFragment.this.finishRequested = true;
                        LiveviewFragment.this.navigateBack();
                    }
                }
            }


        },false);
        if (this.busy) {
            this.stopRecord();
        }
        this.activeDialog.show();
        this.activeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    LiveviewFragment.this.activeDialog.dismiss();
                    if (close) {
                        LiveviewFragment.this.finishRequested = true;
                        LiveviewFragment.this.navigateBack();
                    }
                }
                return true;
            }
        });
    }

    @Override
    protected void onOkClick() {

    }

    /**
     * Queues the auto-hide three seconds ahead. setControlsVisible removes every pending copy, so
     * repeated calls do not pile up once visibility changes.
     */
    protected void scheduleHide() {
        this.animHandler.postDelayed(this.hideRunnable, Long.valueOf(3000));
    }

    /**
     * Offers a required update; the back key is blocked. Skip switches the mic off and asks the
     * host to clear the selection. Update also switches the mic off, then leaves the screen when
     * video is ready, or otherwise opens the firmware upgrade page with the device id.
     */
    protected void showUpdateDialog() {
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            return;
        }
        this.alertDialog = ((HostActivity)this.getActivity()).createChoiceDialog(
                this.getString(StringRes.update_notice_title), this.getString(StringRes.update_available_message),
                this.getString(StringRes.update), this.getString(StringRes.skip),
                new CustomDialog.DialogActionListener() {
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }

                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                    }

                    public void onViewClick(View arg0) {
                        if (((Integer)arg0.getTag()).intValue() == CustomDialog.BUTTON_NEGATIVE) {
                            LiveviewFragment.this.setMicMode(false, "");
                            LiveviewFragment.this.alertDialog.dismiss();
                            ((HostActivity)LiveviewFragment.this.getActivity()).openPage("id_updatedevice_clearselection", null);
                        } else if (((Integer)arg0.getTag()).intValue() == CustomDialog.BUTTON_POSITIVE) {
                            LiveviewFragment.this.setMicMode(false, "");
                            LiveviewFragment.this.alertDialog.dismiss();
                            if (LiveviewFragment.this.isVideoReady()) {
                                // connectedFlag makes onCamDestroy post STOP_LIVEVIEW once the
                                // player has stopped.
                                LiveviewFragment.this.connectedFlag = true;
                                LiveviewFragment.this.navigateBack();
                            } else {
                                String deviceId = "" + LiveviewFragment.this.device.getDeviceId();
                                ((HostActivity) LiveviewFragment.this.getActivity()).openPage("id_firmwareupgrade", deviceId);
                            }
                        }
                    }

                }, false);
        this.alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                return true;
            }
        });
        this.alertDialog.show();
    }

    @Override
    protected void onRightButtonClick2() {
    }

    /**
     * Hides the arrow overlay three seconds later, on the calling thread's Looper. MSG_CONNECTING
     * uses it after showing the overlay.
     */
    protected void delayHideControls() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LiveviewFragment.this.setOverlayVisible(false);
            }
        }, 3000);
    }

    /**
     * Like showUpdateDialog, except that skip marks the device as handled and resumes the privacy
     * check, so playback starts after a skip.
     */
    protected void showFirmwareDialog() {
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            return;
        }
        this.errorDialog = ((HostActivity)this.getActivity()).createChoiceDialog(
                this.getString(StringRes.firmware_update_title), this.getString(StringRes.update_available_message),
                this.getString(StringRes.update), this.getString(StringRes.skip),
                new CustomDialog.DialogActionListener(){
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }

                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                    }

                    public void onViewClick(View arg0) {
                        if (Integer.valueOf(((Integer) arg0.getTag()).intValue()).intValue() == CustomDialog.BUTTON_NEGATIVE) {
                            LiveviewFragment.this.setFwDialogShown(LiveviewFragment.this.device.getUid());
                            LiveviewFragment.this.errorDialog.dismiss();
                            LiveviewFragment.this.applyPrivacyMode();
                        } else if (Integer.valueOf(((Integer) arg0.getTag()).intValue()).intValue() == CustomDialog.BUTTON_POSITIVE) {

                            LiveviewFragment.this.setMicMode(false, "");
                            LiveviewFragment.this.errorDialog.dismiss();
                            if (LiveviewFragment.this.isVideoReady()) {
                                LiveviewFragment.this.connectedFlag = true;
                                LiveviewFragment.this.navigateBack();
                            } else {
                                String deviceId = "" + LiveviewFragment.this.device.getDeviceId();
                                ((HostActivity) LiveviewFragment.this.getActivity()).openPage("id_firmwareupgrade", deviceId);
                            }
                        }
                    }

                }, false);
        this.errorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                return true;
            }
        });
        this.errorDialog.show();
    }

    /**
     * After three seconds, passes false to setAudioEnabled, which unmutes audio and recorder;
     * setBottomLayoutVisible(true) schedules it.
     */
    protected void delayShowControls() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LiveviewFragment.this.setAudioEnabled(false);
            }
        }, 3000);
    }

    /**
     * Offers the new app; the download target is the "Android" value from the data manager. Skip
     * marks the device and resumes the privacy check, and the other button opens the target in a
     * browser. The back key is blocked and failures are printed.
     */
    protected void showAppDialog() {
        try {
            final String url = (String) this.getDataManager().getValue("Android");
            if (this.appDialog != null && this.appDialog.isShowing()) {
                return;
            }
            this.appDialog = ((HostActivity) this.getActivity()).createChoiceDialog(this.getString(StringRes.new_app_title), this.getString(StringRes.new_app_message), this.getString(StringRes.ok), this.getString(StringRes.download), new CustomDialog.DialogActionListener() {
                public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                }

                public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                }

                public void onViewClick(View arg0) {
                    if (((Integer) arg0.getTag()).intValue() == CustomDialog.BUTTON_NEGATIVE) {

                        LiveviewFragment.this.setGen2DialogShown(LiveviewFragment.this.device.getUid());
                        LiveviewFragment.this.appDialog.dismiss();
                        LiveviewFragment.this.applyPrivacyMode();
                    } else if (((Integer) arg0.getTag()).intValue() == CustomDialog.BUTTON_POSITIVE) {
                        try {
                            LiveviewFragment.this.appDialog.dismiss();
                            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            LiveviewFragment.this.startActivity(browserIntent);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }, false);
            this.appDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            this.appDialog.show();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onError(TalkError error) {
        if(active) {
            playbackController.stopTalk();
            updateTalkState();
            switch (error) {
                case SERVICEBUSY:
                    Toast.makeText(getActivity(), getString(StringRes.service_busy), Toast.LENGTH_LONG).show();
                    break;

                case BADSERVER:
                    Toast.makeText(getActivity(), getString(StringRes.bad_server), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Removes the intermediate recording files named by these fields; deleteFile skips names that
     * point to no file.
     */
    void deleteRecordings() {
        deleteFile(this.audioRawPath);
        deleteFile(this.audioRawPath2);
        deleteFile(this.audioAacPath);
        deleteFile(this.agentVersion);
        deleteFile(this.audioPath);
    }

    /**
     * Deletes only a file that exists; failures are printed and ignored.
     */
    void deleteFile(String fileName) {
        try {
            File fil = new File(fileName);
            if (fil.exists()) {
                fil.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the panels and cancels any pending auto-hide. Showing slides mainFlipper up
     * if it is hidden, sets centerPanel from timerRunning and, when video is ready, shows the
     * arrow or pan controls and schedules the next hide. Hiding slides the panels away only if
     * dialogShown or audioMuted is set, and in every case hides the arrow overlay and the pan
     * controls.
     */
    protected void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        animHandler.removeCallbacks(hideRunnable);

        if (visible) {
            if (mainFlipper.getVisibility() == View.GONE) {
                scrollView.setVisibility(View.VISIBLE);
                mainFlipper.setVisibility(View.VISIBLE);
                // Starts one flipper height below and ends in place over 500 ms; fill-after keeps
                // the end position.
                TranslateAnimation animate = new TranslateAnimation(0, 0, mainFlipper.getHeight(), 0);
                animate.setDuration(500);
                animate.setFillAfter(true);
                mainFlipper.startAnimation(animate);
            }
            if (timerRunning) {
                centerPanel.setVisibility(View.VISIBLE);
            } else {
                centerPanel.setVisibility(View.INVISIBLE);
            }

            if (isVideoReady()) {
                // Devices that pan and tilt get the arrow overlay in arrow mode and the player's
                // own pan controls otherwise.
                if(deviceState.panTiltSupported) {
                    boolean useArrows = preferences.getBoolean("arrowmode", false);
                    if (useArrows) {
                        if (overlayLayout2.getVisibility() == View.GONE) {
                            setOverlayVisible(true);
                        }
                    } else {
                        camPlayer.showPanControls();
                    }
                }
                scheduleHide();
            }
        } else {
            // dialogShown is true from onCreateView until onStop.
            if ((dialogShown || audioMuted) && mainFlipper.getVisibility() == View.VISIBLE) {
                TranslateAnimation animate = new TranslateAnimation(0, 0, 0, mainFlipper.getHeight());
                animate.setDuration(500);
                animate.setFillAfter(true);
                mainFlipper.startAnimation(animate);

                // The flipper is marked GONE after the animation starts, which also makes onClick
                // ignore taps until it is shown again.
                showMainPage();
                mainFlipper.setVisibility(View.GONE);
                scrollView.setVisibility(View.INVISIBLE);
                centerPanel.setVisibility(View.INVISIBLE);
            }
            setOverlayVisible(false);

            camPlayer.hidePanControls();

        }
    }

    @Override
    public void onBackKey() {
        if (this.busy) {
            this.confirmStopRecording();
        } else {
            super.onBackKey();
        }
    }

    /**
     * Starts NVR playback from the current playlist entry. Mode 8 uses the H264 decoder at
     * position 8 and any other mode uses MJPEG at position 9, with width and height from the entry
     * and the playlist's input and output streams.
     */
    public void startStream() {
        MediaConfig mediaConfig = new MediaConfig();
        if (Integer.valueOf(PlaylistManager.getInstance().getCurrent().getMode()).intValue() == 8) {
            mediaConfig.setDecoderType(DecoderFactory.DecoderType.H264);
            mediaConfig.setPosition(8);
        } else {
            mediaConfig.setDecoderType(DecoderFactory.DecoderType.MJPEG);
            mediaConfig.setPosition(9);
        }
        // The playlist supplies the stream, so the source type is an input stream.
        mediaConfig.setSourceType(MediaConfig.SourceType.INPUTSTREAM);
        mediaConfig.setHeight(Integer.valueOf(PlaylistManager.getInstance().getCurrent().getHeight()).intValue());
        mediaConfig.setWidth(Integer.valueOf(PlaylistManager.getInstance().getCurrent().getWidth()).intValue());
        this.camPlayer.setDevice(this.device);
        this.camPlayer.play(mediaConfig, PlaylistManager.getInstance().getInputStream(), PlaylistManager.getInstance().getOutputStream());
    }

    /**
     * Removes temporary audio and video files and any .h264 files from recordingPath; an empty or
     * null path is skipped.
     */
    void deleteMediaFiles() {
        try {
            if (this.recordingPath != null && !this.recordingPath.equals("")) {
                this.deleteFile(this.recordingPath + "audio.raw");
                this.deleteFile(this.recordingPath + "audio.wav");
                this.deleteFile(this.recordingPath + "audio.aac");
                this.deleteFile(this.recordingPath + "video.mp4");
                this.deleteH264Files();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    protected void setOverlayVisible(boolean visible) {
        if (visible) {
            overlayLayout2.setVisibility(View.VISIBLE);
        } else {
            overlayLayout2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTalkStopped() {
        if (AudioSettings.isEnabled()) {
            AudioSettings.setEnabled(false);
            updateFullscreenUi();
        }
    }

    /**
     * Stops the NVR picture and pauses the playlist stream.
     */
    public void stopStream() {
        this.camPlayer.stop();
        PlaylistManager.getInstance().pause();
    }

    /**
     * Lists recordingPath and deletes each .h264 file. Names are joined to recordingPath directly,
     * relying on the trailing slash added in initData.
     */
    void deleteH264Files() {
        try {
            String coursePath = this.recordingPath;
            File localDir = new File(this.recordingPath);
            File filesList[] = localDir.listFiles();
            if (filesList != null) {
                for (int i = 0; i < filesList.length; i++) {
                    String fileName = filesList[i].getName();
                    if (fileName.endsWith(".h264")) {
                        this.deleteFile(coursePath + fileName);
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Connection-failure dialog with two choices; the arguments fill the two option texts after
     * the fixed error title and message. Negative or back leaves the screen, and positive
     * reconnects. It is skipped while audioEnabled is set or another active dialog is open;
     * otherwise it cancels the idle countdown and stops any recording.
     */
    protected void showFailDialog(final String option1, final String option2) {
        if (this.audioEnabled) {
            return;
        }
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            this.errorDialog.dismiss();
        }
        if (this.appDialog != null && this.appDialog.isShowing()) {
            this.appDialog.dismiss();
        }
        if (this.activeDialog != null && this.activeDialog.isShowing()) {
            return;
        }
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
            this.timerRunning = false;
        }
        this.activeDialog = ((HostActivity)this.getActivity()).createChoiceDialog(this.getString(StringRes.error_title), this.getString(StringRes.connection_failed_message),
                option1, option2, new CustomDialog.DialogActionListener() {
                    public void onCheckedChange(CompoundButton arg0, boolean arg1) {
                    }

                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                    }

                    public void onViewClick(View arg0) {
                        if (Integer.valueOf(((Integer) arg0.getTag()).intValue()).intValue() == CustomDialog.BUTTON_NEGATIVE) {
                            LiveviewFragment.this.activeDialog.dismiss();
                            LiveviewFragment.this.finishRequested = true;
                            LiveviewFragment.this.navigateBack();
                        } else if (Integer.valueOf(((Integer) arg0.getTag()).intValue()).intValue() == CustomDialog.BUTTON_POSITIVE) {
                            LiveviewFragment.this.activeDialog.dismiss();
                            LiveviewFragment.this.reconnect();
                        }
                    }
                }, false);
        if (this.busy) {
            this.stopRecord();
        }
        this.activeDialog.show();
        this.activeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    LiveviewFragment.this.activeDialog.dismiss();
                    LiveviewFragment.this.finishRequested = true;
                    LiveviewFragment.this.navigateBack();
                }
                return true;
            }
        });
    }
    protected ImageView alarmIcon2;
    protected Button fourthButton;
    protected Button downRightButton;
    protected TextView subStatusText;
    protected CustomDialog lullabySetting;
    protected ServerConfig.Protocol serverProtocol;
    protected int indentation = 0;
    private boolean ptzAutoEnabled;
    private boolean overlayShown;

    /**
     * Dispatches every control tap. Panel icons fetch the controller again from the registry and
     * ignore the tap without one; selectable icons close their panel on a second tap; option
     * buttons send resolution, arrow, night, white-light, view-mode and PTZ commands.
     */
    @Override
    public void onClick(final View view) {
        // Clicks are ignored while the bottom panel flipper is hidden
        if (mainFlipper.getVisibility() == View.GONE) {
            return;
        }

        final int id = view.getId();

        // arrowUpIcon is the mute button.
        if (id == ViewIds.arrowUpIcon) {
            toggleAudio();
            return;
        }

        // speakerIcon opens the speaker panel as mainFlipper child 4, alarmIcon opens the
        // brightness panel as child 5, and micIcon opens the lullaby panel as child 2.
        if (id == ViewIds.speakerIcon) {
            if (cameraSession == null || cameraSession.getDevice() == null || cameraSession.getDevice().getUid() == null) {
                return;
            }
            this.cameraControl = ComponentRegistry.getInstance().get(this.cameraSession.getDevice().getUid());
            if (this.cameraControl == null) {
                 return;
            }
            this.speakerPanel.setup(this.cameraSession, this.serverProtocol);
            this.resetControlState();
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(4);
        } else if (id == ViewIds.alarmIcon) {
            if (cameraSession == null || cameraSession.getDevice() == null || cameraSession.getDevice().getUid() == null) {
                 return;
            }
            this.cameraControl = ComponentRegistry.getInstance().get(this.cameraSession.getDevice().getUid());
            if (this.cameraControl == null) {
                return;
            }
            this.brightnessPanel.initialize(this.cameraSession, this.serverProtocol);
            this.resetControlState();
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(5);
        } else if (id == ViewIds.arrowDownIcon) {
            this.takeSnapshot();
        } else if (id == ViewIds.controlIcon) {
            // A second tap on the selected icon closes its options and restarts the hide timer.
            if (this.controlIcon.isSelected()) {
                resetControlState();
                this.scheduleHide();
                return;
            }
            this.controlIcon.setSelected(true);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            // With fewer than two resolutions there is nothing to pick, so the tap only selects
            // the icon; a null list does the same.
            final List resolutionList = this.device != null ? this.device.getResolutionList() : null;
            if (resolutionList != null) {
                if (resolutionList.size() < 2) {
                    return;
                }
                this.showResolutionButtons();
                this.setResolutionSelection(this.device.getCurrentResolution());
                // Sessions that are loaded and online show the options in the control flipper;
                // others use row one of mainFlipper child 3.
                if (!this.cameraSession.isLoading() && !this.cameraOffline) {
                    this.showControlFlipper(true);
                    this.controlFlipper.setDisplayedChild(1);
                    return;
                }
                this.toggleBottomPanel(true);
                this.mainFlipper.setDisplayedChild(3);
                // 0 is the value of View.VISIBLE.
                this.buttonRowOne.setVisibility(0);
                this.buttonRowTwo.setVisibility(View.GONE);
                this.buttonRowThree.setVisibility(View.GONE);
                this.bottomBar3.setVisibility(View.GONE);
                this.buttonRowFour.setVisibility(View.GONE);
            }
        } else if (id == ViewIds.micIcon) {
            if (cameraSession == null || cameraSession.getDevice() == null || cameraSession.getDevice().getUid() == null) {
                return;
            }
            this.cameraControl = ComponentRegistry.getInstance().get(this.cameraSession.getDevice().getUid());
            if (this.cameraControl == null) {
                return;
            }
            this.lullabyPanel.bind(this.cameraSession, this.serverProtocol);
            this.resetControlState();
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(2);
        } else if (id == ViewIds.arrowModeIcon) {
            if (this.arrowModeIcon.isSelected()) {
                resetControlState();
                this.scheduleHide();
                return;
            }
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(true);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            if (!this.cameraSession.isLoading() && !this.cameraOffline) {
                this.showControlFlipper(true);
                // Arrow mode uses control-flipper child 5 or row two, light mode child 2 or row
                // three, the full-screen icon child 3 or bottomBar3, and brightness child 4 or row
                // four.
                this.controlFlipper.setDisplayedChild(5);
                return;
            }
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(3);
            this.buttonRowOne.setVisibility(View.GONE);
            this.buttonRowTwo.setVisibility(0);
            this.buttonRowThree.setVisibility(View.GONE);
            this.bottomBar3.setVisibility(View.GONE);
            this.buttonRowFour.setVisibility(View.GONE);
        } else if (id == ViewIds.lullabyIcon) {
            this.resetControlState();
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(true);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            // Rebuilds the preset list before opening it as mainFlipper child 1.
            this.setupPresetList();
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(1);
        } else if (id == ViewIds.nightIcon) {
            if (this.nightIcon.isSelected()) {
                this.nightIcon.setSelected(false);
            } else {
                this.nightIcon.setSelected(true);
            }
            // The nightIcon selection drives PTZ mode through setPtzActive.
            this.setPtzActive(this.nightIcon.isSelected());
        } else if (id == ViewIds.lightModeIcon) {
            if (this.lightModeIcon.isSelected()) {
                this.resetControlState();
                this.scheduleHide();
                return;
            }
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(true);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            if (!this.cameraSession.isLoading() && !this.cameraOffline) {
                this.showControlFlipper(true);
                this.controlFlipper.setDisplayedChild(2);
                return;
            }
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(3);
            this.buttonRowOne.setVisibility(View.GONE);
            this.buttonRowTwo.setVisibility(View.GONE);
            this.buttonRowThree.setVisibility(0);
            this.bottomBar3.setVisibility(View.GONE);
            this.buttonRowFour.setVisibility(View.GONE);
        } else if (id == ViewIds.fullscreenIcon) {
            if (this.fullscreenIcon.isSelected()) {
                this.resetControlState();
                this.scheduleHide();
                return;
            }
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(true);
            this.brightnessIcon.setSelected(false);
            if (!this.cameraSession.isLoading() && !this.cameraOffline) {
                this.showControlFlipper(true);
                this.controlFlipper.setDisplayedChild(3);
                return;
            }
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(3);
            this.buttonRowOne.setVisibility(View.GONE);
            this.buttonRowTwo.setVisibility(View.GONE);
            this.buttonRowThree.setVisibility(View.GONE);
            this.bottomBar3.setVisibility(0);
            this.buttonRowFour.setVisibility(View.GONE);
        } else if (id == ViewIds.brightnessIcon) {
            if (this.brightnessIcon.isSelected()) {
                this.resetControlState();
                this.scheduleHide();
                return;
            }
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(true);
            if (!this.cameraSession.isLoading() && !this.cameraOffline) {
                this.showControlFlipper(true);
                this.controlFlipper.setDisplayedChild(4);
                return;
            }
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(3);
            this.buttonRowOne.setVisibility(View.GONE);
            this.buttonRowTwo.setVisibility(View.GONE);
            this.buttonRowThree.setVisibility(View.GONE);
            this.bottomBar3.setVisibility(View.GONE);
            this.buttonRowFour.setVisibility(0);
        } else if (id == ViewIds.fullScreenButton) {
            this.toggleFullScreen();
        } else if (id == ViewIds.fullscreenIcon2) {
            this.toggleFullscreen();
        } else if (id == ViewIds.hintIcon) {
            Toast.makeText(this.getActivity(), StringRes.hintText, Toast.LENGTH_LONG).show();
        } else if (id == ViewIds.recordIcon) {
            // The record icon stops a running recording. Otherwise a recording starts, unless
            // AnalyticsHelper reports less than 200 ms elapsed, in which case the error dialog is
            // shown instead.
            if (this.busy) {
                this.stopRecording();
            } else {
                AnalyticsHelper.getElapsedMillis();
                if (AnalyticsHelper.getElapsedMillis() < 200L) {
                    this.showErrorDialog();
                }
                else {
                    this.setControlsEnabled(false);
                    this.startRecord();
                }
            }
        } else if (id == ViewIds.controlBar || id == ViewIds.bottomBar4 || id == ViewIds.controlsPanelE || id == ViewIds.controlsPanelF || id == ViewIds.controlsPanelG) {
            // controlBar reloads the lists; the other panel backgrounds close the panel.
            if (id == ViewIds.controlBar) {
                this.initListAdapter();
            } else {
                this.showMainPage();
                this.scheduleHide();
            }
        } else if (id == ViewIds.resolution240) {
            this.changeResolution(CameraInfoSource.Resolution.P240);
        } else if (id == ViewIds.resolution480) {
            this.changeResolution(CameraInfoSource.Resolution.P480);
        } else if (id == ViewIds.resolution720) {
            this.changeResolution(CameraInfoSource.Resolution.P720);
        } else if (id == ViewIds.resolution1080) {
            this.changeResolution(CameraInfoSource.Resolution.P1080);
        } else if (id == ViewIds.arrowModeOff) {
            // Arrow mode is saved at once with commit, so setControlsEnabled and the handlers read
            // the new value.
            this.preferences.edit().putBoolean("arrowmode", false).commit();
            this.refreshArrowMode();
            this.setOverlayVisible(false);
            this.camPlayer.disableArrowMode();
            this.showMainPage();
            this.scheduleHide();
        } else if (id == ViewIds.arrowModeOn) {
            this.preferences.edit().putBoolean("arrowmode", true).commit();
            this.refreshArrowMode();
            this.setOverlayVisible(true);
            this.camPlayer.enableArrowMode();
            this.showMainPage();
            this.scheduleHide();
        } else if (id == ViewIds.nightMode3) {
            this.setNightMode(3);
        } else if (id == ViewIds.nightMode1) {
            this.setNightMode(1);
        } else if (id == ViewIds.nightMode2) {
            this.setNightMode(2);
        } else if (id == ViewIds.whiteLight3) {
            this.setWhiteLightMode(3);
        } else if (id == ViewIds.whiteLight1) {
            this.setWhiteLightMode(1);
        } else if (id == ViewIds.whiteLight2) {
            this.setWhiteLightMode(2);
        } else if (id == ViewIds.viewMode1) {
            this.setViewMode(1);
        } else if (id == ViewIds.viewMode2) {
            this.setViewMode(2);
        } else if (id == ViewIds.viewMode3) {
            // View-mode button 3 sends 6 when the camera uses the alternate variant, and 3
            // otherwise.
            if (this.cameraState.viewModeVariant == 1) {
                this.setViewMode(6);
            } else {
                this.setViewMode(3);
            }
        } else if (id == ViewIds.viewMode4) {
            this.setViewMode(4);
        } else if (id == ViewIds.viewMode5) {
            this.setViewMode(5);
        } else if (id == ViewIds.alarmIcon2) {
            ((HostActivity)this.getActivity()).putData("id_binddevice", null);
        } else if (id == ViewIds.ptzUpLeft) {
            this.sendPtzAction(PtzController.Direction.UPLEFT);
        } else if (id == ViewIds.ptzUp) {
            this.sendPtzAction(PtzController.Direction.UP);
        } else if (id == ViewIds.ptzUpRight) {
            this.sendPtzAction(PtzController.Direction.UPRIGHT);
        } else if (id == ViewIds.ptzLeft) {
            this.sendPtzAction(PtzController.Direction.LEFT);
        } else if (id == ViewIds.ptzHome) {
            this.sendPtzAction(PtzController.Direction.HOME);
        } else if (id == ViewIds.ptzRight) {
            this.sendPtzAction(PtzController.Direction.RIGHT);
        } else if (id == ViewIds.ptzDownLeft) {
            this.sendPtzAction(PtzController.Direction.DOWNLEFT);
        } else if (id == ViewIds.ptzDown) {
            this.sendPtzAction(PtzController.Direction.DOWN);
        } else if (id == ViewIds.ptzDownRight) {
            this.sendPtzAction(PtzController.Direction.DOWNRIGHT);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.cameraSession != null && !this.cameraSession.isLoading()) {
            if (configuration.orientation == 2) {
                this.enterFullscreen();
            } else {
                this.exitFullscreen();
            }
            if (this.device != null) {
                this.camPlayer.refreshView();
            }
            if (this.busy) {
                this.setControlsEnabled(false);
                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.bottomBar2.getLayoutParams();
                if (configuration.orientation == 2) {
                    layoutParams.gravity = 5;
                } else {
                    layoutParams.gravity = 1;
                }
                this.bottomBar2.setLayoutParams(layoutParams);
            } else {
                this.setControlsEnabled(true);
            }
            if (this.hideControls) {
                this.setRecordingControls(true);
            }
            if (!this.autoRefresh) {
                this.setMicIconEnabled(false);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        if (this.cameraSession != null) {
            final boolean twoWayAudioEnabled = DeviceUtils.isTwoWayAudioEnabled(this.getActivity(), this.cameraSession.getDevice().getUid());
            final CameraInfoSource.CameraCapability capability = this.cameraSession.getDevice().getCapability();
            // Two-way audio follows the stored choice only when the device supports both audio and
            // two-way audio; otherwise the preference is forced off.
            if (capability.audioSupported && capability.twoWayAudioSupported) {
                this.cameraSession.getDevice().setAudioOutput(twoWayAudioEnabled);
            }
            else {
                DeviceUtils.setTwoWayAudioEnabled(this.getActivity(), this.cameraSession.getDevice().getUid(), false);
                this.cameraSession.getDevice().setAudioOutput(false);
            }
        }
        this.hasTunnelError = false;
        // Stored under "id_camera_data", the same key that setCameraData uses.
        this.setData("id_camera_data", this.cameraSession);
        final View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        this.setStatusText(true, this.getString(StringRes.statusTitle));
        // gridSpan must be known before initButtons picks the backgrounds below.
        this.gridSpan = this.getResources().getInteger(IntegerIds.gridSpan);
        this.bottomContainer = (RelativeLayout)this.getContentView().findViewById(ViewIds.bottomContainer);
        this.mainFlipper = (ViewFlipper)this.getContentView().findViewById(ViewIds.mainFlipper);
        this.scrollView = (HorizontalScrollView)this.getContentView().findViewById(ViewIds.scrollView);
        this.controlFlipper = (ViewFlipper)this.getContentView().findViewById(ViewIds.controlFlipper);
        this.overlayLayout2 = (RelativeLayout)this.getContentView().findViewById(ViewIds.overlayLayout2);
        this.fullscreenControls = (LinearLayout)this.getContentView().findViewById(ViewIds.fullscreenControls);
        this.centerPanel = (LinearLayout)this.getContentView().findViewById(ViewIds.centerPanel);
        this.controlBar = (LinearLayout)this.getContentView().findViewById(ViewIds.controlBar);
        this.bottomBar4 = (LinearLayout)this.getContentView().findViewById(ViewIds.bottomBar4);
        this.controlsPanelF = (LinearLayout)this.getContentView().findViewById(ViewIds.controlsPanelF);
        this.controlsPanelG = (LinearLayout)this.getContentView().findViewById(ViewIds.controlsPanelG);
        this.controlsPanelE = (LinearLayout)this.getContentView().findViewById(ViewIds.controlsPanelE);
        this.presetList = (ListView)this.getContentView().findViewById(ViewIds.presetList);
        this.lullabyPanel = (LullabyPanel)this.getContentView().findViewById(ViewIds.lullabyPanel);
        this.speakerPanel = (SpeakerPanel)this.getContentView().findViewById(ViewIds.speakerPanel);
        this.brightnessPanel = (BrightessPanel)this.getContentView().findViewById(ViewIds.brightnessPanel);
        this.buttonRowOne = (LinearLayout)this.getContentView().findViewById(ViewIds.buttonRowOne);
        this.buttonRowTwo = (LinearLayout)this.getContentView().findViewById(ViewIds.buttonRowTwo);
        this.buttonRowThree = (LinearLayout)this.getContentView().findViewById(ViewIds.buttonRowThree);
        this.buttonRowFour = (LinearLayout)this.getContentView().findViewById(ViewIds.buttonRowFour);
        this.bottomBar3 = (LinearLayout)this.getContentView().findViewById(ViewIds.bottomBar3);
        this.arrowUpIcon = (ImageView)this.getContentView().findViewById(ViewIds.arrowUpIcon);
        this.arrowDownIcon = (ImageView)this.getContentView().findViewById(ViewIds.arrowDownIcon);
        this.controlIcon = (ImageView)this.getContentView().findViewById(ViewIds.controlIcon);
        this.micIcon = (ImageView)this.getContentView().findViewById(ViewIds.micIcon);
        this.speakerIcon = (ImageView)this.getContentView().findViewById(ViewIds.speakerIcon);
        this.alarmIcon = (ImageView)this.getContentView().findViewById(ViewIds.alarmIcon);
        this.arrowModeIcon = (ImageView)this.getContentView().findViewById(ViewIds.arrowModeIcon);
        this.lullabyIcon = (ImageView)this.getContentView().findViewById(ViewIds.lullabyIcon);
        this.nightIcon = (ImageView)this.getContentView().findViewById(ViewIds.nightIcon);
        this.lightModeIcon = (ImageView)this.getContentView().findViewById(ViewIds.lightModeIcon);
        this.fullscreenIcon = (ImageView)this.getContentView().findViewById(ViewIds.fullscreenIcon);
        this.brightnessIcon = (ImageView)this.getContentView().findViewById(ViewIds.brightnessIcon);
        this.fullScreenButton = (ImageButton)this.getContentView().findViewById(ViewIds.fullScreenButton);
        this.fullscreenIcon2 = (ImageView)this.getContentView().findViewById(ViewIds.fullscreenIcon2);
        this.hintIcon = (ImageView)this.getContentView().findViewById(ViewIds.hintIcon);
        this.titleText = (TextView)this.getContentView().findViewById(ViewIds.titleText);
        this.statusText2 = (TextView)this.getContentView().findViewById(ViewIds.statusText2);
        this.alarmIcon2 = (ImageView)this.getContentView().findViewById(ViewIds.alarmIcon2);
        this.fourthButton = (Button)this.getContentView().findViewById(ViewIds.ptzUpLeft);
        this.recordButton = (Button)this.getContentView().findViewById(ViewIds.ptzUp);
        this.snapshotButton = (ImageButton)this.getContentView().findViewById(ViewIds.ptzUpRight);
        this.cameraButton = (Button)this.getContentView().findViewById(ViewIds.ptzLeft);
        this.homeButton = (Button)this.getContentView().findViewById(ViewIds.ptzHome);
        this.lullabyButton = (Button)this.getContentView().findViewById(ViewIds.ptzRight);
        this.brightnessButton = (Button)this.getContentView().findViewById(ViewIds.ptzDownLeft);
        this.actionButton = (Button)this.getContentView().findViewById(ViewIds.ptzDown);
        this.downRightButton = (Button)this.getContentView().findViewById(ViewIds.ptzDownRight);
        // The media view is kept when the view is recreated and is built only on the first call.
        if (this.mediaView == null) {
            (this.mediaView = new MediaView(this.getActivity())).setUseMatrix(true);
        }
        this.camPlayer = (MydlinkCamPlayer)this.getContentView().findViewById(ViewIds.camPlayer);
        // Binds device, media view and live mode; the player reports back through the listener set
        // next.
        this.camPlayer.bindPlayer(this.device, this.mediaView, AudioSettings.ViewMode.Live);
        this.camPlayer.setPtzViewEnable(false);
        this.camPlayer.setListener(this);
        this.camPlayer.setActive(true);
        // These views sit inside the player layout, so they are looked up there.
        this.babyPanel2 = (LinearLayout)this.camPlayer.findViewById(ViewIds.babyPanel2);
        this.overlayLayout3 = (RelativeLayout)this.babyPanel2.findViewById(ViewIds.overlayLayout3);
        this.babyPanel = (RelativeLayout)this.babyPanel2.findViewById(ViewIds.babyPanel);
        this.lightPanel = (RelativeLayout)this.babyPanel2.findViewById(ViewIds.lightPanel);
        this.overlayLayout = (LinearLayout)this.camPlayer.findViewById(ViewIds.overlayLayout);
        this.bottomBar2 = (LinearLayout)this.camPlayer.findViewById(ViewIds.bottomBar2);
        this.statusText = (TextView)this.camPlayer.findViewById(ViewIds.statusText);
        this.subStatusText = (TextView)this.camPlayer.findViewById(ViewIds.subStatusText);
        this.recordIcon = (ImageView)this.getContentView().findViewById(ViewIds.recordIcon);
        this.arrowUpIcon.setOnClickListener(this);
        this.arrowDownIcon.setOnClickListener(this);
        this.controlIcon.setOnClickListener(this);
        this.micIcon.setOnClickListener(this);
        this.speakerIcon.setOnClickListener(this);
        this.alarmIcon.setOnClickListener(this);
        this.arrowModeIcon.setOnClickListener(this);
        this.lullabyIcon.setOnClickListener(this);
        this.nightIcon.setOnClickListener(this);
        this.lightModeIcon.setOnClickListener(this);
        this.fullscreenIcon.setOnClickListener(this);
        this.brightnessIcon.setOnClickListener(this);
        this.fullScreenButton.setOnClickListener(this);
        this.recordIcon.setOnClickListener(this);
        this.fullscreenIcon2.setOnClickListener(this);
        this.hintIcon.setOnClickListener(this);
        this.controlBar.setOnClickListener(this);
        this.bottomBar4.setOnClickListener(this);
        this.controlsPanelF.setOnClickListener(this);
        this.controlsPanelG.setOnClickListener(this);
        this.controlsPanelE.setOnClickListener(this);
        this.alarmIcon2.setOnClickListener(this);
        this.fourthButton.setOnClickListener(this);
        this.recordButton.setOnClickListener(this);
        this.snapshotButton.setOnClickListener(this);
        this.cameraButton.setOnClickListener(this);
        this.homeButton.setOnClickListener(this);
        this.lullabyButton.setOnClickListener(this);
        this.brightnessButton.setOnClickListener(this);
        this.actionButton.setOnClickListener(this);
        this.downRightButton.setOnClickListener(this);
        // Start state for the flags that onCamDestroy and setControlsVisible read.
        this.dialogShown = true;
        this.controlsVisible = true;
        this.audioEnabled = false;
        this.finishRequested = false;
        this.cameraSwitched = false;
        this.isSnapshotting = false;
        this.isDualStream = false;
        this.connectedFlag = false;
        if (this.cameraSession != null) {
            this.initButtons();
            this.initData();
            this.updateLayout();
        }
        // Kept for showRecordNotification.
        this.notificationManager = (NotificationManager)this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        return onCreateView;
    }
    protected ImageView statusImage;
    protected ImageView talkIndicator;
    protected ImageView overlayImage;
    protected CustomDialog dialoger;
    protected ImageView indicatorImage;
    protected CustomDialog dialoger2;
    protected CustomDialog extraDialog;
    protected String deviceTitle;
    protected RelativeLayout playerLayout;
    protected int connType = 0;
    /**
     * When set, onDestroy asks the host to start the firmware upgrade.
     */
    protected boolean firmwareUpgradePending = false;
    /**
     * Flipped by NVR double taps; together with landscapeMode, it keeps onViewerUpdate from
     * changing the title.
     */
    protected boolean orientationToggled = false;
    String statusMessage = "";
    private boolean pendingRotation;

    /**
     * A wait-view timeout goes to liveHandler as WaitView_Timeout, which releases the player and
     * shows the tunnel error dialog.
     */
    private class WaitTimeoutListener implements DialogFactory.WaitViewCallback {
        @Override
        public void onTimeout() {
            liveHandler.sendMessage(liveHandler.obtainMessage(0, ActionType.WaitView_Timeout));
        }
    }

    @Override
    public void onDestroy() {
        showWaitView(false, "");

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
        if (cameraSession != null && !cameraSession.isMasterView()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (cameraSession != null && !cameraSession.isKeepSelection()) {
            if (device.getDeviceType() == CameraInfoSource.DeviceType.CAMERA_DEVICE) {
                // The selection is cleared by the MAC without colons, lower-cased.
                String uid = device.getMacAddress().replace(":", "").toLowerCase();
                ((HostActivity) getActivity()).postAction("id_clearselection", uid);
            } else if (device.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
                DeviceManager.getInstance().release();
            }
            if (cameraSession != null && cameraSession.isMasterView()) {
                ((HostActivity) getActivity()).postEvent("id_show_masterview", null);
            }

            if (firmwareUpgradePending) {
                String id = "" + device.getDeviceId();
                ((HostActivity) getActivity()).postAction("id_firmwareupgrade", id);
            }
        }
        if (busy) {
            stopRecord();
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
            hideControls = false;
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (!cameraSession.isMasterView()) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            if (tunnelManager != null) {
                tunnelManager.addListener(this);
            }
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
                if (device.getDeviceType() == CameraInfoSource.DeviceType.CAMERA_DEVICE) {
                    // Cameras reconnect only when the recorder was dropped, as releasePlayer and
                    // stopAllResources do; otherwise the privacy check above restarts play.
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
        // Marks that the state was saved, which onStop reads to pause instead of stop.
        hideControls = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();

        needsReconnect = true;
        dialogShown = false;
        AudioSettings.setEnabled(false);
        updateFullscreenUi();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            timerRunning = false;
        }

        idleTimeoutMillis = 300000L;

        babyAudio = DeviceUtils.isBabyAudioEnabled(getActivity(), device.getMacAddress());

        if (getActivity().getPackageName().compareToIgnoreCase("com.drarano.mydlinkbaby") == 0 && babyAudio && hideControls) {
            if (camPlayer != null) {
                camPlayer.pauseVideo(false);
            }
        } else {
            if (camPlayer != null) {
                camPlayer.stopVideo(false);
            }
        }
        // resetState releases the talk service and reapplies the remembered mute.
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
        // NVR players also drop their connection; onResume reconnects through connectNvr.
        if (device.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
            camPlayer.disconnect();
        }
        showWaitView(false, "");
        if (busy) {
            stopRecord();
        }
    }

    @Override
    public void onViewerTap(MydlinkCamPlayer viewer, CameraDevice cam) {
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

    /**
     * Connects a camera. An already connected device goes straight to onConnected. An open tunnel
     * for the device is reused, copying its host, ports, key and mode; otherwise a new tunnel is
     * requested and the result arrives in onEvent. Without a tunnel manager nothing happens.
     */
    protected void connect() {
        AppLog.logStageA(LOG_TAG, "doConnect", "start");
        if (device.isConnected()) {
            onConnected();
            return;
        }

        if (tunnelManager != null) {
            AppLog.logStageA(LOG_TAG, "doConnect", " GetLiveViewLog => create Tunnel " + timeFormat.format(System.currentTimeMillis()));

            tunnelManager.addListener(this);
            TunnelManager.ConnInfo connInfo;

            // Reuse an already open tunnel for this device
            if (tunnelManager.getTunnel(device.getDeviceId()) != null) {
                connInfo = tunnelManager.getConnInfo(device.getDeviceId());
                if (connInfo != null) {
                    AppLog.logStageC(LOG_TAG, "doConnect", "tunnel found!");
                    device.setHost(connInfo.getHost());
                    device.setPrimaryPort(connInfo.getPort(1));
                    device.setSecondaryPort(connInfo.getPort(2));
                    device.setLocalPort(connInfo.getLocalPort(1));
                    device.setKey(connInfo.getKey());
                    // LOCAL and REMOTE map to their own connection types; any other mode counts as
                    // relay.
                    TunnelWorker.TunnelMode tunnelMode = connInfo.getMode();
                    if (tunnelMode == TunnelWorker.TunnelMode.LOCAL) {
                        device.setTunnelConnType(TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL);
                    } else if (tunnelMode == TunnelWorker.TunnelMode.REMOTE) {
                        device.setTunnelConnType(TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_REMOTE);
                    } else {
                        device.setTunnelConnType(TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_RELAY);
                    }

                    // Marks the reused connection, which later makes onCamDestroy post
                    // STOP_LIVEVIEW.
                    connectedFlag = true;

                    onConnected();
                    return;
                }
            }

            AppLog.logStageC(LOG_TAG, "doConnect", "createTunnel");
            DeviceInfo deviceInfo = buildDeviceInfo(device);
            tunnelManager.connect(deviceInfo, true);
        }
    }

    protected void showInfoDialog() {
        try {
            if (cameraDataHolder != null && cameraDataHolder.isShowing()) {
                return;
            }

            cameraDataHolder = ((HostActivity) getActivity()).createInfoDialog(getString(StringRes.infoTitle), getString(StringRes.okLabel), getString(StringRes.infoMessage),
                    (new CustomDialog.DialogActionListener() {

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
        connectHandler.sendMessage(connectHandler.obtainMessage(0, LiveviewMessage.MSG_CONNECTING));
        app.rentefen.CameraInfo camera = PlaylistManager.getInstance().getCurrent();
        device = ItemConverter.toDevice(camera);
        cameraHost = camera.getTitle();
        connType = camera.getIndex();
        PlaylistManager.getInstance().setCurrent(camera);
        PlaylistManager.getInstance().connect();
    }

    protected void showRetryDialog() {
        try {

            if (connectionDialog != null && connectionDialog.isShowing()) {
                return;
            }

            connectionDialog = ((HostActivity) getActivity()).createConfirmDialog(
                    getString(StringRes.alertTitle), getString(StringRes.alertMessage), getString(StringRes.okLabel), getString(StringRes.cancelLabel),
                    (new CustomDialog.DialogActionListener() {
                        @Override
                        public void onButtonClick(View v) {
                            if ((int) v.getTag() == CustomDialog.TAG_CANCEL) {
                                connectionDialog.dismiss();
                            } else if ((int) v.getTag() == CustomDialog.TAG_CONFIRM) {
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
        hideDelay = 300000L;
        idleTimeoutMillis = 300000L;
        centerPanel.setVisibility(View.INVISIBLE);
        timerRunning = false;
        showWaitView(true, getString(StringRes.waitMessage));

        if (device.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
            startNvrView();
            return;
        }

        if (recorder != null) {
            if (camPlayer != null) {
                applyPrivacyMode();
            }
            return;
        }

        connect();
    }

    protected void showSubPanel(boolean isPtzEvent) {
        animHandler.removeCallbacks(hideRunnable);
        try {
            if (getActivity() == null) {
                return;
            }

            AccelerateInterpolator interpolator = new AccelerateInterpolator();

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
        switch (state) {
            case P2T_IDLE:
                talkIndicator.setSelected(false);
                return;
            case P2T_TALKING:
                audioMuted = AudioSettings.isEnabled();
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
                    Analytics.getInstance(getActivity()).sendEvent("Liveview", "2way_Audio", "1", 1L);
                } else {
                    Analytics.getInstance(getActivity()).sendEvent("Liveview", "2way_Audio", "2", 1L);
                }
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
            bottomBar2.setVisibility(View.VISIBLE);
            delayShowControls();
        } else {
            bottomBar2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewerUpdate(MydlinkCamPlayer viewer, CameraDevice cam) {
        if (cam.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
            device = cam;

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
                if (loadingDialog == null) {
                    loadingDialog = ((HostActivity) getActivity()).createWaitView(title,
                            WaitDialogHelper.timeoutMs, new WaitTimeoutListener());
                } else {
                    loadingDialog.setMessage(title == null ? "" : title);
                }

                if (!loadingDialog.isVisible()) {
                    loadingDialog.display();
                }

            } else {
                if (loadingDialog != null && loadingDialog.isVisible()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

        } catch (Exception e) {
            AppLog.logStageB(LOG_TAG, "showWaitView", "Exception: " + e.getMessage());
            loadingDialog = null;
            e.printStackTrace();
        }
    }

    @Override
    public void onViewerDoubleTap(MydlinkCamPlayer viewer, CameraDevice cam) {
        if (device.getDeviceType() == CameraInfoSource.DeviceType.CAMERA_DEVICE) {
            if (device.getZoomLevel() > 1.0D) {
                camPlayer.resetZoom();
            }
        } else if (device.getDeviceType() == CameraInfoSource.DeviceType.NVR_DEVICE) {
            if (cameraSession != null && cameraSession.isMasterView()) {
                toggleFullScreen();
                return;
            }

            orientationToggled = !orientationToggled;

            if (landscapeMode) {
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
            hideDelay = idleTimeoutMillis;
        }

        statusText2.setText(": " + String.valueOf(hideDelay / 1000L));

        if (countdownTimer == null) {
            countdownTimer = new CountDownTimer(hideDelay, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    idleTimeoutMillis = millisUntilFinished;
                    statusText2.setText(": " + millisUntilFinished / 1000L);
                    // Show the warning panel during the last minute
                    if (millisUntilFinished < 60000L && centerPanel.getVisibility() != View.VISIBLE) {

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
                    if (busy) {
                        stopRecording();
                    }

                    countdownTimer.cancel();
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


    protected void handleConnectionReady() {
        AppLog.logStageA(LOG_TAG, "handleConnectionReady", "start");

        cameraHost = "";
        connType = 0;
        AppConfig appConfig = PlayerController.createAudioDevice(device);
        ServerConfig serverConfig = new ServerConfig();
        isHttpsEnabled = false;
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
            serverConfig.proxy = device.getProxy();
            appConfig.setUsername("admin");
            appConfig.setPassword(device.getPassword());
        } else {
            // set isHttps by capability
            if (device.getConnType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL
                    || device.getConnType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_REMOTE
                    || device.getConnType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_RELAY) {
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
            serverConfig.proxy = device.getProxy();
            appConfig.setUsername("admin");
            appConfig.setPassword(device.getPassword());
            if (isHttpsEnabled) {
                serverConfig.protocol = ServerConfig.Protocol.ONLY_HTTPS;
            } else {
                serverConfig.protocol = ServerConfig.Protocol.ONLY_HTTP;
            }
        }
        connectionType = serverConfig.protocol;
        playbackController = new Push2TalkService(uiHandler, this);
        playbackController.setConfig(appConfig);
        playbackController.connect(cameraHost, connType);

        cameraControl = ComponentRegistry.getInstance().get(device.getUid());
        if (cameraControl == null) {
            cameraControl = new CameraCommands(serverConfig, device.getModel());
            ComponentRegistry.getInstance().register(device.getUid(), cameraControl);
        } else {
            cameraControl.setSettings(serverConfig);
            cameraControl.setModel(device.getModel());
        }
        cameraControl.setChannel(connType);
        cameraControl.setStreamProfile(deviceState);
        cameraControl.setDeviceInfo(device.getPtzInfo());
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

    protected void stopTalk() {
        active = true;
        if (playbackController.getState() == TalkState.P2T_RUNNING || playbackController.getState() == TalkState.P2T_IDLE) {
            playbackController.stop();
        }
        uiHandler.removeMessages(0, ActionType.DISAPPEARPOPUP);
    }

    // ---- the members the merged slices call under these names ----
    protected void showCountdown() {
        centerPanel.setVisibility(View.VISIBLE);
    }

    protected void postEvent(String eventId, String value) {
        ((HostActivity) getActivity()).postEvent(eventId, value);
    }

    protected void updateRecordingUi(boolean recording) {
        bottomBar2.setVisibility(recording ? View.VISIBLE : View.GONE);
        setRecordingControls(recording);
    }

    protected void closePanels() {
        showMainPage();
        showControlFlipper(false);
    }

    /** The clip ended (stop control or three-minute limit): stopRecord has handed it to RecordService, which joins and saves it. */
    protected void onRecordFinished() {
    }

    /** Stops the clip and saves it. */
    protected void stopRecording() {
        stopRecord();
        onRecordFinished();
    }

    protected void loadListItems() {
        setupPresetList();
    }

    protected void showTutorial(boolean show) {
        hintIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void updateBottomBar() {
        setBottomLayoutVisible(controlsVisible);
    }

    protected void setStatusText(boolean show, String text) {
        if (statusText == null) return;
        statusText.setText(text);
        statusText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The PTZ preset control (lullabyIcon opens the preset list); talkButton is bound to no view. */
    protected void setTalkButtonEnabled(boolean enabled) {
        setLullabyIconEnabled(enabled);
    }

    protected void startPtzMode() {
        camPlayer.setPtzViewEnable(true);
    }

    /** The codec of the running stream, "H264" or "MJPEG". */
    protected String getDeviceName() {
        StreamInfo info = recorder == null ? null : recorder.getCodec();
        return info == null || info.getCodec() == null ? "" : info.getCodec();
    }

    protected void exitWithReason(boolean finish, String reason) {
        finishRequested = finish;
        if (!TextUtils.isEmpty(reason)) showToast(reason);
    }

    protected void setWhiteLightSelection(final int mode) {
        cameraControl.setWhiteLight(mode, new WhiteLightController.WhiteLightListener() {
            @Override
            public void onResult(int result) {
                cameraState.whiteLightMode = mode;
                uiHandler.sendMessage(uiHandler.obtainMessage(mode, ActionType.WHITELIGHT));
            }
        });
    }

    /** Privacy is off or unknown: the video starts (the player moves itself to the main thread, as the tunnel event and the query answer come on theirs). */
    protected void finishPrivacyQuery() {
        if (camPlayer != null) camPlayer.startPlay();
    }

    protected void setPanelActive(boolean active) {
        showControlFlipper(active);
    }

    protected void setAlarmActive(boolean on) {
        alarmOn = on;
        alarmIcon.setSelected(on);
    }

    protected void setMicMode(boolean on, String text) {
        setMicIconEnabled(on);
    }

    protected void confirmStopRecording() {
        showConfirmDialog(getString(StringRes.stopRecordingTitle), getString(StringRes.stopRecordingMessage), true);
    }

    protected void toggleBottomPanel(boolean open) {
        showSubPanel(false);
        mainFlipper.setVisibility(open ? View.VISIBLE : View.GONE);
    }

    protected void showControlFlipper(boolean show) {
        controlFlipper.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void moveToPtzHome() {
        sendPtzAction(PtzController.Direction.HOME);
    }

    /** The tunnel is up: the camera API and player are bound to it, then privacy decides the start. */
    protected void onConnected() {
        handleConnectionReady();
    }

    public LiveviewFragment(CameraData session) {
        this();
        cameraSession = session;
        // The camera, its capabilities and its saved state come from the session.
        device = session.getDevice();
        capability = deviceState = device.getCapability();
        cameraState = session.getRecordSettings();
    }

    protected static class PlayerMessageHandler extends Handler {
        private final WeakReference fragmentRef;

        public PlayerMessageHandler(LiveviewFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            AppLog.logStageC(LOG_TAG, "mMsgHandler ", "Handler " + ((ActionType) message.obj).name());
            try {
                LiveviewFragment fragment = (LiveviewFragment) fragmentRef.get();
                if (fragment != null) {
                    fragment.showWaitView(false, "");
                    idleTimeoutMillis = 300000L;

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
                            if (pinSet && hasPin && fragment.hasTunnelError) {
                                fragment.releasePlayer();
                                fragment.showAlertDialog(fragment.getString(StringRes.certificateErrorTitle), fragment.getString(StringRes.certificateErrorMessage));
                                break;
                            }

                            fragment.releasePlayer();
                            fragment.showFailDialog(fragment.getString(StringRes.tunnelErrorTitle), fragment.getString(StringRes.tunnelErrorMessage));
                            break;
                        }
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
                    switch ((ActionType) message.obj) {
                        case VIEWMODE:
                            if (fragment.cameraState.viewMode == 1) {
                                fragment.snapshotButton2.setBackgroundResource(ColorRes.viewModeOn);
                            } else {
                                fragment.snapshotButton2.setBackgroundResource(ColorRes.viewModeOff);
                            }
                            fragment.selectViewTab(message.what);
                            fragment.setRecordButtonEnabled(true);
                            break;
                        case NIGHTMODE:
                            fragment.applyNightModeButtons(message.what);
                            fragment.setRecordButtonEnabled(true);
                            break;
                        case WHITELIGHT:
                            fragment.updateModeButtons(message.what);
                            fragment.setRecordButtonEnabled(true);
                            break;
                        case DGTALKIE:
                            fragment.updateTalkButton(message.what);
                            break;
                        case PTZ_ACTION:
                            if (message.what == 0x30) {
                                fragment.camPlayer.resetPtz();
                                fragment.camPlayer.hidePtzArrows();
                                fragment.camPlayer.setPtzViewEnable(true);
                                if (fragment.preferences.getBoolean("arrowmode", false)) {
                                    break;
                                }
                                if (fragment.device.getDeviceInfo().getChannels().size() == 0) {
                                    fragment.setTalkButtonEnabled(false);
                                } else {
                                    fragment.setTalkButtonEnabled(true);
                                }
                                break;
                            } else if (message.what == 0x50) {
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
                            if (message.what == 0x1) {
                                fragment.setRecordingControls(true);
                            } else {
                                fragment.setRecordingControls(false);
                            }
                            break;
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
                            fragment.getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(filePath))));
                            String savePath = fragment.getString(StringRes.snapshotSavedTo) + " : " + AudioSettings.getInstance(fragment.getActivity()).getSnapshotPath();
                            Toast.makeText(fragment.getActivity(), savePath, Toast.LENGTH_LONG).show();
                            fragment.camPlayer.refreshSnapshotView();
                            break;
                        case SNAPSHOT_FAIL:
                            Toast.makeText(fragment.getActivity(), fragment.getString(StringRes.snapshotFailed), Toast.LENGTH_LONG).show();
                            break;
                        case STOP_LIVEVIEW:
                            fragment.readyToDestroy();
                            break;
                        case START_SETTING:
                            fragment.openFragment(new CamSettingsFragment(), "CamSettings");
                            break;
                        case START_MULTIVIEW:
                            fragment.showMultiview();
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
                switch (msg) {
                    case MSG_CONNECTING: {
                        if (fragment.device.connectState.enabled) {
                            fragment.delayHideControls();
                            fragment.setOverlayVisible(true);
                        }
                        break;
                    }
                    case MSG_CONNECT_FAIL:
                        if (fragment.countdownTimer != null) {
                            fragment.countdownTimer.cancel();
                        }
                        fragment.showFailDialog(fragment.getString(StringRes.connectionErrorTitle), fragment.getString(StringRes.connectFailMessage));
                        fragment.showWaitView(false, "");
                        break;
                    case MSG_CLOSEDLG:
                        fragment.showWaitView(false, "");
                        break;
                    case MSG_READY_PLAY:
                        fragment.startStream();
                        if (fragment.loadPtzHome != null) {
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

    private class PlayerStatusListener implements EventListener2 {
        @Override
        public void onEvent(int event, Object data) {
            switch (event) {
                case 1:
                    connectNvr();
                    return;
                case 2:
                // These codes all count as a connection failure, as does 1001 below: login,
                // describe, setup and play failing.
                case 7:
                case 9:
                case 11:
                case 500:
                case 600:
                    connectHandler.sendMessage(connectHandler.obtainMessage(0, LiveviewMessage.MSG_CONNECT_FAIL));
                    return;
                case 8:
                    connectHandler.sendMessage(connectHandler.obtainMessage(0, LiveviewMessage.MSG_READY_PLAY));
                    return;
                case 10:
                    connectHandler.sendMessage(connectHandler.obtainMessage(0, LiveviewMessage.MSG_CLOSEDLG));
                    centerPanel.setVisibility(View.INVISIBLE);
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
                    TunnelManager.ConnInfo info = DeviceManager.getInstance().getConnInfo();
                    if (info != null) {
                        connectHandler.sendMessage(connectHandler.obtainMessage(0, LiveviewMessage.MSG_OFFLINE_OFF));
                        device.setHost(info.getIp());
                        device.setLocalPort(info.getLocalPort(4));
                        device.setRemotePort(info.getRemotePort(4));
                        cameraHost = info.getIp();
                        // connType takes the remote port here, and the NVR is logged in again there.
                        connType = info.getRemotePort(4);
                        app.rentefen.CameraInfo cameraInfo = PlaylistManager.getInstance().getCurrent();
                        cameraInfo.setTitle(cameraHost);
                        cameraInfo.setIndex(connType);
                        PlaylistManager.getInstance().setCurrent(cameraInfo);
                        PlaylistManager.getInstance().restart(device.getHost(), String.valueOf(connType), deviceEventListener);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
