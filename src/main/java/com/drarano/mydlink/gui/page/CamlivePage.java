/*
 * Shows live video for the current camera or NVR and connects its toolbar, option banners, PTZ
 * controls and dialogs to the device controllers. A constructor inflates the layout and reads the
 * current device from DeviceProvider. It then either draws the cached device status into the
 * buttons or first binds the device to an account. onResume connects a CameraController. The
 * viewer callbacks, mainly onCamPlay, onCamStop and onCountDown, then query each feature the
 * device reports. Controller callbacks write results into mDevice.mCapStatus and post an
 * AppEnum-tagged Message to mHandler, which updates the views on its own thread and carries the
 * mode value in msg.what. Phones switch between a portrait layout with a function banner flipper
 * and a landscape layout that puts every panel in mMainFlipper, while tablets keep one layout and
 * use mMainFlipper for all banners.
 */
package com.drarano.mydlink.gui.page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.gui.FullscreenActivity;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.component.LullabyControllView;
import com.drarano.mydlink.gui.component.MsgBox;
import com.drarano.mydlink.gui.component.MyDlinkCamViewer;
import com.drarano.mydlink.gui.component.MydlinkOrientationListener;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.gui.component.PtzPresetAdapter;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.BabyCamStatusController;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.controller.NightModeController;
import com.drarano.mydlinkbase.controller.PtzController;
import com.drarano.mydlinkbase.controller.Push2TalkController;
import com.drarano.mydlinkbase.controller.TempDetectionController;
import com.drarano.mydlinkbase.controller.TwoWayAudioController;
import com.drarano.mydlinkbase.controller.ViewModeController;
import com.drarano.mydlinkbase.controller.WhiteLightController;
import com.drarano.mydlinkbase.db.MyDatabaseAdapter;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.CameraSettings;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.PtzPreset;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.media.AVPlayer;
import com.drarano.mydlinkbase.openapi.UserOpenApiHelper;
import com.drarano.mydlinkbase.util.AppInfo;
import com.drarano.mydlinkbase.util.BabyCamStatusUtil;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.EptzUtil;
import com.drarano.mydlinkbase.util.GATrackerUtil;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.PhoneStateUtil;
import com.drarano.mydlinkbase.util.ToPxUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for every toolbar, banner, overlay and PTZ arrow button, as the
 * MyDlinkCamViewer listener and as the push-to-talk listener, so every setOnClickListener(this)
 * below ends in onClick. The ViewPager callbacks have empty bodies.
 */
public class CamlivePage extends PageView implements
        View.OnClickListener, MyDlinkCamViewer.CamViewerListener, ViewPager.OnPageChangeListener, Push2TalkController.OnTalkListener {

    /**
     * Created and enabled only on phones by addOrientationDetectorListener, so it stays null on
     * tablets; each use in this class sits behind a !DeviceInfo.isTablet check.
     */
    private MyOrientationDetector orientationDetectorListener;
    /**
     * Shared lullaby panel; onResume refreshes it only while hide_lullaby_view is visible, and
     * onDestroy stops its handler messages when the tunnel is being stopped.
     */
    private LullabyControllView lullaby_control_view = null;// lullaby 全局控制view

    /**
     * Phone toolbar that scrollRunnable slides right and back once after playback starts, to show
     * that the toolbar extends past the screen width.
     */
    private HorizontalScrollView hscrollview_toolbar = null;// 工具栏滑动区域

    /**
     * Join icon; a click opens JoinMydlinkPage, and on tablets the host is first told to dismiss
     * the navigator.
     */
    private ImageView mViewCameraAnywhere;
    private ImageButton mBtnSettings;
    private TextView mDeviceNameTxt;
    private ViewFlipper mFunctionBannerFlipper;
    private ViewFlipper mMainFlipper;
    /**
     * Holds the device's own preset list object from getPtzInfo().getPresets(). Preset item clicks
     * index into it by adapter position, so it must be the same list that the adapter was built
     * from.
     */
    private List<PtzPreset> mPtzPresetList;
    private ListView ptzPresetListView;
    private GridView ptzPresetGridView;
    private LinearLayout hide_lullaby_view;

    /**
     * functions banner buttons
     */
    private Button mSoundBtn = null;
    private Button mSnapBtn = null;
    private ToggleButton mTalkieBtn = null;
    private Button mNightBtn = null;
    private Button mHDBtn = null;
    private Button btn_lullaby = null;
    private Button mViewModeBtn = null;
    private Button mInfoBtn = null;
    private Button btnPTZLeftPort;
    private Button btnPTZRightPort;
    private Button btnPTZUpPort;
    private Button btnPTZHomePort;
    private Button btnPTZDownPort;
    private Button btnPTZDownLeftPort;
    private Button btnPTZDownRightPort;
    private Button btnPTZUpLeftPort;
    private Button btnPTZUpRightPort;
    private Button mWhiteLightBtn;
    private Button mPtzPresetBtn;

    /**
     * Last known user mute choice. onCreate loads it from the "mute_<account>" preference, and
     * connect, handleMuteClick and startTalk refresh it from AppInfo. stopTalk and onStateError
     * restore it after talking, and startFullScreen passes it on as "befforIsMute".
     */
    private boolean mMute = false;
    /**
     * Decided once in initView: true when the device's mydlink number is stored as true in "dlink"
     * preferences, or when jsonFeatures report full duplex without a speaker. The result is pushed
     * into mDevice.setFullDuplexStatus.
     */
    private boolean isFullDup = false;
    /**
     * Set by startTalk and cleared by stopTalk; onStateError reacts only while it is true, so talk
     * errors that arrive after the user stopped talking stay silent.
     */
    private boolean mTryStartTalk = false;
    /**
     * True only between changeToLandscape and changeToPortrait, which run on phones only. It picks
     * the landscape (Ld) banner buttons over the portrait ones, and mMainFlipper over
     * mFunctionBannerFlipper, when a banner is opened.
     */
    private boolean isLandscape = false;
    private boolean playmusic = false;

    private Button mBtnFullscreen;
    private RelativeLayout mTitlebar;

    private Context context;
    /**
     * PTZ control styles. They are also the msg.what values of PTZMODE messages and the cases of
     * setPTZMode (1 and 0). They persist as the "arrowmode" preference, where true means
     * ARROW_MODE.
     */
    private final static int ARROW_MODE = 1;
    private final static int GESTURE_MODE = 0;
    /**
     * camera
     */
    private CameraController mController;
    /**
     * The "dlink" preferences file, read here for "arrowmode"; the same file holds the mute,
     * rating, full-duplex and last-account keys used elsewhere in this class.
     */
    private SharedPreferences mPTZMode;
    private AdvancedDevice mDevice;
    private SharedPreferences mPtzTutorialPrefs;

    /**
     * page changes
     */
    private int FUNCTION_BAR_INDEX_FOR_PHONE = 0;
    private int PTZ_PRESET_BAR_INDEX_FOR_PHONE = 1;
    private int LULLABY_BAR_INDEX_FOR_PHONE = 2;
    private int NIGHT_MODE_INDEX_FOR_PHONE = 3;
    private int VIEW_MODE_INDEX_FOR_PHONE = 4;
    private int HD_MODE_INDEX_FOR_PHONE = 5;
    private int WHITE_LIGHT_INDEX_FOR_PHONE = 6;
    private int PTZ_MODE_INDEX_FOR_PHONE = 7;

    /**
     * Child positions used with mMainFlipper on tablets and with mFunctionBannerFlipper on
     * portrait phones. VIEW_ANYWHERE (5) and PTZ_MODE (6) are only passed to the phone banner
     * flipper. WHITE_LIGHT (5), PTZ_PRESET (6), LULLABY (4) and PTZ_MODE_FOR_PAD (7) are only
     * passed to the tablet mMainFlipper, so equal values do not clash.
     */
    private int BANNER_DEFAULT_INDEX = 0;
    private int BANNER_NIGHT_MODE_INDEX = 1;
    private int BANNER_VIEW_MODE_INDEX = 2;
    private int BANNER_HD_MODE_INDEX = 3;
    private int BANNER_LULLABY_INDEX = 4;
    private int BANNER_WHITE_LIGHT_INDEX = 5;
    private int BANNER_VIEW_ANYWHERE_INDEX = 5;
    private int BANNER_PTZ_MODE_INDEX = 6;
    private int BANNER_PTZ_PRESET_INDEX = 6;
    private int BANNER_PTZ_MODE_FOR_PAD = 7;

    /**
     * The portrait phone banner flipper holds white light at child 4, the slot where the tablet
     * mMainFlipper holds lullaby.
     */
    private int BANNER_WHITE_LIGHT_INDEX_FOR_PHONE = 4;

    /**
     * night mode
     */
    private Button mNightModeAutoBtn;
    private Button mNightModeOnBtn;
    private Button mNightModeOffBtn;
    private Button mNightModeAutoLdBtn;
    private Button mNightModeOnLdBtn;
    private Button mNightModeOffLdBtn;

    /**
     * View mode options. onClick maps 1o to 1, 1r to 2, 2p to 3 (6 when mountMode is 1), 1o3r to 4
     * and 4r to 5. updateViewModeBanner marks the matching button as selected.
     */
    private Button mViewMode1rBtn;
    private Button mViewMode1oBtn;
    private Button mViewMode2pBtn;
    private Button mViewMode1o3rBtn;
    private Button mViewMode4rBtn;
    private Button mViewMode1rLdBtn;
    private Button mViewMode1oLdBtn;
    private Button mViewMode2pLdBtn;
    private Button mViewMode1o3rLdBtn;
    private Button mViewMode4rLdBtn;

    /**
     * Resolution options, each tied to one AdvancedDevice.ResolutionType; checkResolutionList
     * decides which of them are visible from the device's switch list.
     */
    private Button mHDMode240Btn;
    private Button mHDMode480Btn;
    private Button mHDMode720Btn;
    private Button mHDModehdBtn;
    private Button mHDMode240LdBtn;
    private Button mHDMode480LdBtn;
    private Button mHDMode720LdBtn;
    private Button mHDModehdLdBtn;

    /**
     * White light options. onClick maps on to 1, off to 2 and auto to 3, the same numbers that
     * setWhiteLight and updateWhiteBanner switch on.
     */
    private Button mWhiteLightAutoBtn;
    private Button mWhiteLightOnBtn;
    private Button mWhiteLightOffBtn;
    private Button mWhiteLightAutoLdBtn;
    private Button mWhiteLightOnLdBtn;
    private Button mWhiteLightOffLdBtn;

    /**
     * Gesture and arrow PTZ style options, mapped to GESTURE_MODE and ARROW_MODE in onClick.
     */
    private Button mPTZModeGestureBtn;
    private Button mPTZModeArrowBtn;
    private Button mPTZModeGestureLdBtn;
    private Button mPTZModeArrowLdBtn;
    /**
     * Overlay behind the preset list; tapping it closes the open panel through the shared hide
     * case in onClick.
     */
    private LinearLayout mHidePtzPresetView;

    /**
     * Relay countdown views: the remaining seconds, a label and a help icon. showRelayBar toggles
     * all three together, and onCountDown shows them at 60 seconds or fewer.
     */
    private TextView mTxtRemain;
    private TextView mTxtTimout;
    private TextView timeout_tip_img;
    private MyDlinkCamViewer mIpcamViewer;
    private RelativeLayout mIpcamViewerLayout;
    /**
     * Created anew by each showHintDialog call; a DISMISSRELAYHINT message closes it if it is
     * still showing.
     */
    private CustomOneDialog relayHintDialog;
    /**
     * Created lazily on the first connection timeout and reused afterwards;
     * showConnectDeviceTimeout shows it only if it is not already on screen.
     */
    private CustomOneDialog connectServerErrorDialog;
    /**
     * Set by showFullscreen and cleared by the next connect. While true, onPause leaves the stream
     * running, onCamStop keeps the resolution, and onSurfaceTextureDestroyed launches
     * FullscreenActivity.
     */
    private boolean goToFullScreen;
    /**
     * msg.what codes for AppEnum.PTZ_ACTION messages: INFO means the PTZ init finished, MOVE runs
     * the viewer move animation, and SHOW and HIDE toggle the position viewer.
     */
    private static final int PTZ_ACTION_INFO = 0x30;
    private static final int PTZ_ACTION_MOVE = 0x20;
    private static final int PTZ_ACTION_SHOW_VIEWER = 0x40;
    private static final int PTZ_ACTION_HIDE_VIEWER = 0x41;

    /**
     * msg.what sent by updatePTZ when the device lacks the ptz feature and its firmware is not up
     * to date.
     */
    private static final int PTZ_NOT_SUPPORT = 0x50;
    private LinearLayout mViewCameraAnywhereLayoutForPad;
    /**
     * Single waiting dialog, created on first use by showWaitingDialog and dismissed by
     * handlerBindFinish.
     */
    private CustomProgressDialog mWaitingProgess;

    /**
     * msg.what codes for AppEnum.BABY_STATUS messages. Each one tells mHandler which mCapStatus
     * field to push into the viewer: motion, sound, temperature state, Celsius or Fahrenheit.
     */
    private static final int BABYCAM_MD_STATUS = 0x70;
    private static final int BABYCAM_SD_STATUS = 0x80;
    private static final int BABYCAM_TD_STATUS = 0x90;
    private static final int BABYCAM_C = 0x93;
    private static final int BABYCAM_F = 0x94;

    /**
     * Assigned only in the MyOrientationDetector constructor, so it is set on phones and stays
     * null on tablets. changeToLandscape and changeToPortrait call setRequestedOrientation on it,
     * and onDestroy checks it for null first.
     */
    private Activity activity;

    /**
     * ptz
     */
    private Button mPtzModeBtn;
    /**
     * Tablet overlays behind the option banners. A tap on any of them closes the open banner; the
     * Ld fields below are the phone landscape counterparts.
     */
    private LinearLayout mHideWhiteLightView;
    private LinearLayout mHideHDModeView;
    private LinearLayout mHideNightModeView;
    private LinearLayout mHideViewModeView;
    private LinearLayout mHidePTZModeBtn;

    private LinearLayout mHideWhiteLightLdView;
    private LinearLayout mHideHDModeLdView;
    private LinearLayout mHideNightModeLdView;
    private LinearLayout mHideViewModeLdView;
    private LinearLayout mHidePTZModeLdView;

    /**
     * Tracks whether the nine arrow buttons are shown; only showPTZArrowControls and
     * hidePTZArrowControls set it, and tap handling reads it to toggle them.
     */
    private boolean isPTZArrowControls;
    /**
     * True from construction with "bindDevice" until handlerBindFinish. Meanwhile onResume does
     * not connect, orientation changes and double taps do not rotate, and the back key is consumed
     * without leaving the page.
     */
    private boolean isDeviceBinding = false;

    /**
     * Handles AppEnum.SETUP_BIND_DEVICE_ERROR messages: it closes the viewer progress view,
     * re-enables the settings button and shows the binding error taken from the message's Bundle.
     */
    private Handler bindHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The switch casts msg.obj to AppEnum, so every message sent to this handler must
            // carry an AppEnum object.
            switch ((AppEnum) msg.obj) {
                case SETUP_BIND_DEVICE_ERROR:
                    dismissProgressDialog();
                    mBtnSettings.setEnabled(true);
                    Bundle bundle = msg.getData();
                    String errorCode = bundle.getString("errorCode");
                    String errorMessage = bundle.getString("errorMessage");
                    // Error code "25" gets the dedicated cross-site dialog, the same split that
                    // handerBindingDevice makes; any other code shows the server message together
                    // with the code.
                    if ("25".equals(errorCode)) {
                        showCrossSiteDialog();
                    } else {
                        showBindDeviceError(errorCode, errorMessage);
                    }
                    break;
            }
        }

    };

    /**
     * Central UI updater. Controller callbacks that may run off the UI thread post here, and the
     * AppEnum in msg.obj selects the case while msg.what carries the mode or sub-action. The
     * no-argument Handler is bound to the looper of the thread that constructs the page.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch ((AppEnum) msg.obj) {
                case VIEWMODE:
                    // 当机器是mount1(壁挂)的时候显示1p2r图标
                    if (mDevice.mCapStatus.mountMode == 1) {
                        if (isLandscape) {
                            mViewMode2pLdBtn
                                    .setBackgroundResource(R.drawable.banner_btn_viewmode_1p2r);
                        } else {
                            mViewMode2pBtn
                                    .setBackgroundResource(R.drawable.banner_btn_viewmode_1p2r);
                        }

                    }
                    // msg.what is the view mode number; for example 4 draws the 1o3r icon.
                    // setViewMode also re-enables the toolbar that handlerViewMode disabled.
                    setViewMode(what);

                    break;
                case NIGHTMODE:
                    setNightMode(what);
                    break;
                case PTZMODE:
                    // Redraws the PTZ style icon and re-enables the toolbar and arrows that
                    // handlePTZMode disabled while switching.
                    setPTZMode(what);
                    setToolArrowEnabled(true);
                    break;
                case WHITELIGHT:
                    setWhiteLight(what);
                    break;
                case DGTALKIE:
                    setTwoWayAudio(what);
                    break;
                case BABY_STATUS:
                    // Each BABY_STATUS code pushes exactly one cached field to the viewer.
                    // updateBabyCamStatus writes that field before posting, so the value read here
                    // is the fresh one.
                    if (what == BABYCAM_MD_STATUS) {
                        mIpcamViewer.setBabycamStatusMotionDetection(mDevice.mCapStatus.motionDetection);
                    }
                    if (what == BABYCAM_SD_STATUS) {
                        mIpcamViewer.setBabycamStatusSoundDetection(mDevice.mCapStatus.soundDetection);
                    }
                    if (what == BABYCAM_TD_STATUS) {
                        mIpcamViewer.setBabycamStatusTempDectection(mDevice.mCapStatus.tempDetection);
                    }
                    if (what == BABYCAM_C) {
                        mIpcamViewer.setBabycamStatusTempCValue(mDevice.mCapStatus.tempC);
                    }
                    if (what == BABYCAM_F) {
                        mIpcamViewer.setBabycamStatusTempFValue(mDevice.mCapStatus.tempF);
                    }
                    break;
                case DISMISSRELAYHINT:
                    if (relayHintDialog != null && relayHintDialog.isShowing()) {
                        relayHintDialog.dismiss();
                    }
                    break;
                case PTZ_ACTION:
                    // PTZ_ACTION_INFO arrives once handerPtzInit sees position, span and presets
                    // ready. The viewer then sizes itself and shows the current position. In
                    // gesture mode the preset button is enabled only if at least one preset
                    // exists.
                    if (what == PTZ_ACTION_INFO) {
                        mIpcamViewer.initPTZViewerSize();
                        mIpcamViewer.initPTZposition();
                        if (!mPTZMode.getBoolean("arrowmode", false)) {
                            if (mDevice.getPtzInfo().getPresets().size() == 0) {
                                setPtzBtnEnable(false);
                            } else {
                                setPtzBtnEnable(true);
                            }
                        }
                        mIpcamViewer.setPtzViewEnable(true);
                    }
                    // For a device without the ptz feature and with old firmware, gesture mode
                    // leaves the preset button enabled but shows the problem icon, so a click
                    // reaches onClick and opens the firmware upgrade dialog.
                    if (what == PTZ_NOT_SUPPORT) {
                        if (!mPTZMode.getBoolean("arrowmode", false) && !mDevice.is_fw_uptodate()) {
                            setPtzBtnEnable(true);
                            mPtzPresetBtn.setBackgroundResource(R.drawable.btn_liveview_ptz_problem);
                        }
                    }
                    if (what == PTZ_ACTION_MOVE) {
                        mIpcamViewer.moveToDestination();
                    }
                    // arg1 and arg2 carry the target pan and tilt from the preset item click, so
                    // the viewer starts at the chosen preset position.
                    if (what == PTZ_ACTION_SHOW_VIEWER) {
                        mIpcamViewer.showPtzPositionViewer();
                        mIpcamViewer.initPTZposition(msg.arg1, msg.arg2);

                    }
                    if (what == PTZ_ACTION_HIDE_VIEWER) {
                        mIpcamViewer.hidePtzPositionViewer();
                    }
                    break;
                case DISAPPEARPOPUP:
                    // DISAPPEARPOPUP fires 5 seconds after the last autoDisappearPopup call and
                    // always hides the arrow buttons.
                    hidePTZArrowControls();
                    // In phone landscape with arrow mode on and the plain function bar showing,
                    // the whole bottom bar is hidden as well; an open option panel keeps it
                    // visible.
                    if (!DeviceInfo.isTablet(context) && isLandscape
                            && mMainFlipper.getChildAt(FUNCTION_BAR_INDEX_FOR_PHONE).getVisibility() == View.VISIBLE
                            && mPTZMode.getBoolean("arrowmode", false)) {
                        mMainFlipper.setVisibility(View.GONE);
                    }
                    break;
                // Posted 50 ms after handleHDMode stopped the stream for a new resolution. It
                // rebuilds the texture view, restarts the same controller and redraws the info
                // overlay state.
                case RESET_TEXTUREVIEW:
                    mIpcamViewer.resetTextureView();
                    mController.start();
                    updateInfo();
                    break;
            }
        }

    };

    /**
     * PTZ init flags set by the callbacks in updatePTZ. handerPtzInit needs all three Finish flags
     * plus span and position success; a failed preset fetch does not block it.
     */
    private boolean isInitSpanSuccess = false;
    private boolean isInitPositionSuccess = false;
    private boolean isInitSpanFinish = false;
    private boolean isInitPresetFinish = false;
    private boolean isInitPositionFinish = false;

    /**
     * Set by the two async callbacks in updateViewMode; whichever callback returns second sees
     * both flags true and posts the VIEWMODE message.
     */
    private boolean isGetMountTypeSuccess = false;
    private boolean isGetViewModeSuccess = false;

    /**
     * Result codes that FwUpgradeThread sends in msg.obj, not msg.what; fwUpgradeHandeler switches
     * on the boxed Integer.
     */
    private static final int FW_UPGRADE_DONE = 0x0e;
    private static final int FW_UPGRADE_FAIL = 0x10;

    /**
     * Handles the firmware upgrade result on the page's thread. On success it marks the device as
     * upgrading, records the time in the upgrade database and shows the upgrading dialog. On
     * failure it sets first tap again, so checkFWUpgrade prompts once more, and shows the failure
     * dialog.
     */
    private Handler fwUpgradeHandeler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch ((Integer) msg.obj) {
                case FW_UPGRADE_DONE:
                    mDevice.set_fw_upgrading(true);
                    writeToFwUpgradeDB();
                    showFwUpgradingDialog();
                    break;
                case FW_UPGRADE_FAIL:
                    mDevice.set_first_tap(true);
                    showFwUpgradeFailDialog();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Each constructor runs initView, then addOrientationDetectorListener, then initData. initData
     * needs the buttons, mDevice and mPTZMode that initView sets up, so this order must stay.
     */
    public CamlivePage(Context context) {
        super(context);

        this.context = context;

        initView(getContext());
        addOrientationDetectorListener();
        initData();
    }

    /**
     * The bundle must be non-null. Its "bindDevice" flag replaces initData with
     * handerBindingDevice, and handlerBindFinish runs initData once binding ends. mBundle is kept
     * for later "account", "password" and "stopTunnel" reads.
     */
    public CamlivePage(Context context, Bundle bundle) {
        super(context);
        mBundle = bundle;
        this.context = context;
        initView(getContext());
        addOrientationDetectorListener();
        isDeviceBinding = bundle.getBoolean("bindDevice");
        if (isDeviceBinding) {
            handerBindingDevice();
        } else {
            initData();
        }
    }

    public CamlivePage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(getContext());
        addOrientationDetectorListener();
        initData();
    }

    public CamlivePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(getContext());
        addOrientationDetectorListener();
        initData();
    }

    /**
     * Binds the device to the account and password from the bundle while a non-cancelable waiting
     * dialog shows. Tablets hide the view-anywhere prompt, and phones show the default banner.
     * Each of the three outcomes calls handlerBindFinish first, so the page starts normally
     * whatever the result.
     */
    private void handerBindingDevice() {
        if (DeviceInfo.isTablet(getContext())) {
            mViewCameraAnywhereLayoutForPad.setVisibility(View.GONE);
        } else {
            mFunctionBannerFlipper.setDisplayedChild(BANNER_DEFAULT_INDEX);
        }

        String account = mBundle.getString("account");
        String password = mBundle.getString("password");

        showWaitingDialog(R.string.device_binding);

        DCPController.getInstance().bindDeviceToAccount(account, password, new DCPController.OnBindDeviceListener() {
            @Override
            public void onBindDeviceTimeout() {
                handlerBindFinish();
                showConnectDeviceTimeout();
            }

            @Override
            public void onBindDeviceSuccess() {
                Bundle bundle = new Bundle();
                bundle.putBoolean("bindDeviceSuccess", true);
                // Tells the hosting responder that binding succeeded before the page continues
                // into normal live view.
                notifyResponder(bundle);

                handlerBindFinish();
            }

            @Override
            public void onBindDeviceFail(UserOpenApiHelper.BindErrorInfo bindErrorInfo) {
                handlerBindFinish();
                // A failure without error details is reported as a connection timeout.
                if (bindErrorInfo == null) {
                    showConnectDeviceTimeout();
                } else {
                    String errorCode = bindErrorInfo.getCode();
                    String errorMessage = bindErrorInfo.getMessage();

                    // Error code "25" gets the cross-site dialog; any other code shows the server
                    // message together with the code.
                    if ("25".equals(errorCode)) {
                        showCrossSiteDialog();
                    } else {
                        showBindDeviceError(errorCode, errorMessage);
                    }
                }
            }
        });

    }

    /**
     * Restores the current user's saved mute choice from the "mute_<account>" key. Only camera
     * devices apply it to AppInfo; every other device type starts muted. A current user must be
     * logged in, because getAccount is called on it directly.
     */
    public void onCreate() {
        SharedPreferences pref = context.getSharedPreferences("dlink",
                Context.MODE_PRIVATE);
        mMute = pref.getBoolean("mute_"
                + Users.getCurrentUser().getAccount(), false);
        if (mDevice.getDeviceType() == AdvancedDevice.DeviceType.CAMERA_DEVICE) {
            AppInfo.setMute(mMute);
        }else{
        	AppInfo.setMute(true);
        }
        Loger.d("(CamlivePage--onCreate())AppInfo.mute() = " + AppInfo.mute());
    }

    /**
     * Phones only: starts listening for device rotation so the page can switch layouts while video
     * plays. Tablets never rotate this page.
     */
    private void addOrientationDetectorListener() {
        if (!DeviceInfo.isTablet(context)) {
            Loger.d("addOrientationDetectorListener", "addOrientationDetectorListener");
            orientationDetectorListener = new MyOrientationDetector(context);
            orientationDetectorListener.enable();
        }
    }

    /**
     * Runs after any binding outcome. It dismisses the dialog and stops DCP, and clears
     * isDeviceBinding before initData so rotation and double taps work again. It then draws the
     * cached status, refreshes the view-anywhere prompt and connects the stream.
     */
    private void handlerBindFinish() {
        dismissWaitingDialog();
        DCPController.getInstance().stopDCP();
        isDeviceBinding = false;
        initData();
        initViewAnywhereView();
        resumeCameraReconnect();
    }

    //rotateMode
    private class MyOrientationDetector extends MydlinkOrientationListener {

        public MyOrientationDetector(Context context) {
            super(context);
            // The context must be an Activity, since the cast throws otherwise; the stored
            // activity is later used to lock the requested orientation.
            activity = (Activity) context;
        }

        @Override
        public void onMydlinkOrientationChanged(MydlinkOrientation orienttation) {
            if (!isDeviceBinding
                    && null != mController
                    && AVPlayer.PlayerState.STATE_PLAY == mController
                    .getPlayerState()) {
                if (PhoneStateUtil
                        .isSupportRotationAuto(CamlivePage.this.context)) {
                    if (orienttation == MydlinkOrientation.landscape) {
                        mController.pauseVideo();
                        hidePortraitView();
                        changeScreenHandle.sendEmptyMessageDelayed(1, 50);
                    } else {
                        mController.pauseVideo();
                        hideLandscapeView();
                        changeScreenHandle.sendEmptyMessageDelayed(2, 50);

                    }
                }
            }
        }

    }

    /**
     * Reuses one dialog instance, created on first use as non-cancelable; each call only swaps the
     * message and shows it again.
     */
    private void showWaitingDialog(int msgId) {
        if (mWaitingProgess == null) {
            mWaitingProgess = new CustomProgressDialog(getContext());
            mWaitingProgess.setCancelable(false);
        }
        mWaitingProgess.setMessage(msgId);
        mWaitingProgess.show();
    }

    private void dismissWaitingDialog() {
        if (mWaitingProgess != null) {
            mWaitingProgess.dismiss();
        }
    }

    /**
     * 初始化BottomBar
     */
    private void initToolBar() {
        hscrollview_toolbar = (HorizontalScrollView) findViewById(R.id.hscrollview_toolbar);

        mSoundBtn = (Button) findViewById(R.id.btnsounds_toolbar);

        mSnapBtn = (Button) findViewById(R.id.btnsnapshot_toolbar);

        mTalkieBtn = (ToggleButton) findViewById(R.id.btntalkie_toolbar);

        mNightBtn = (Button) findViewById(R.id.btnNight_toolbar);

        mWhiteLightBtn = (Button) findViewById(R.id.btn_whitelight);

        mHDBtn = (Button) findViewById(R.id.btnhd_toolbar);
        btn_lullaby = (Button) findViewById(R.id.btn_lullaby);
        hide_lullaby_view = (LinearLayout) findViewById(R.id.hide_lullaby_view);
        mViewModeBtn = (Button) findViewById(R.id.btnviewmode_toolbar);

        mInfoBtn = (Button) findViewById(R.id.btninfo_toolbar);

        mPtzPresetBtn = (Button) findViewById(R.id.btn_ptz_preset_toolbar);

        mPtzModeBtn = (Button) findViewById(R.id.btn_ptz_mode);

        mHidePtzPresetView = (LinearLayout) findViewById(R.id.hide_ptz_preset_view);

        if (DeviceInfo.isTablet(getContext())) {
            mHideNightModeView = (LinearLayout) findViewById(R.id.hide_nightmode_view);

            mHideHDModeView = (LinearLayout) findViewById(R.id.hide_hd_view);

            mHideViewModeView = (LinearLayout) findViewById(R.id.hide_viewmode_view);

            mHideWhiteLightView = (LinearLayout) findViewById(R.id.hide_whitelight_view);

            mHidePTZModeBtn = (LinearLayout) findViewById(R.id.hide_ptzmode_view);

        } else {
            mHideNightModeLdView = (LinearLayout) findViewById(R.id.hide_nightmode_view_landscape);
            mHideViewModeLdView = (LinearLayout) findViewById(R.id.hide_viewmode_view_landscape);
            mHideHDModeLdView = (LinearLayout) findViewById(R.id.hide_hd_view_landscape);
            mHideWhiteLightLdView = (LinearLayout) findViewById(R.id.hide_whitelight_view_landscape);
            mHidePTZModeLdView = (LinearLayout) findViewById(R.id.hide_ptzmode_view_landscape);
        }

        mBtnFullscreen = (Button) findViewById(R.id.btn_fullscreen);

        // fs holds features read from the device and jsonFs holds those from the JSON description;
        // local devices need both to agree, remote devices use jsonFs alone.
        AdvancedDevice.Features fs = mDevice.features;
        AdvancedDevice.Features jsonFs = mDevice.jsonFeatures;

        if (mDevice.isLocalDevice()) {
            // 判断是否支持双向语音
            if ((fs.speaker && jsonFs.speaker) || (fs.fullDuplex && jsonFs.fullDuplex)) {
                mTalkieBtn.setVisibility(View.VISIBLE);
            } else {
                mTalkieBtn.setVisibility(View.GONE);
            }

            // 判断是否支持红外夜视
            if (fs.nightMode && jsonFs.nightMode) {
                mNightBtn.setVisibility(View.VISIBLE);
            } else {
                mNightBtn.setVisibility(View.GONE);
            }

            // 判断是否支持白光状态
            if (fs.whiteLight && jsonFs.whiteLight) {
                mWhiteLightBtn.setVisibility(View.VISIBLE);
            } else {
                mWhiteLightBtn.setVisibility(View.GONE);
            }
            // 判断是否支持观察模式
            if (fs.viewMode && jsonFs.viewMode) {
                mViewModeBtn.setVisibility(View.VISIBLE);
            } else {
                mViewModeBtn.setVisibility(View.GONE);
            }
            // 判断是否支持Ptz功能
            if (fs.ptz && jsonFs.ptz) {
                mPtzPresetBtn.setVisibility(View.VISIBLE);
                mPtzModeBtn.setVisibility(View.VISIBLE);
                // The saved "arrowmode" choice decides whether the nine arrow buttons start
                // visible for a PTZ device.
                if (mPTZMode.getBoolean("arrowmode", false)) {
                    showPTZArrowControls();
                } else {
                    hidePTZArrowControls();
                }
            } else {
                mPtzPresetBtn.setVisibility(View.GONE);
                mPtzModeBtn.setVisibility(View.GONE);
                hidePTZArrowControls();
            }

            if (fs.lullaby && jsonFs.lullaby) {
                btn_lullaby.setVisibility(View.VISIBLE);
            } else {
                btn_lullaby.setVisibility(View.GONE);
            }
        } else {
            // 判断是否支持双向语音
            if (jsonFs.speaker || jsonFs.fullDuplex) {
                mTalkieBtn.setVisibility(View.VISIBLE);
            } else {
                mTalkieBtn.setVisibility(View.GONE);
            }
            // 判断是否支持红外夜视
            if (jsonFs.nightMode) {
                mNightBtn.setVisibility(View.VISIBLE);
            } else {
                mNightBtn.setVisibility(View.GONE);
            }
            // 判断是否支持白光状态
            if (jsonFs.whiteLight) {
                mWhiteLightBtn.setVisibility(View.VISIBLE);
            } else {
                mWhiteLightBtn.setVisibility(View.GONE);
            }
            // 判断是否支持观察模式
            if (jsonFs.viewMode) {
                mViewModeBtn.setVisibility(View.VISIBLE);
            } else {
                mViewModeBtn.setVisibility(View.GONE);
            }
            // 判断是否支持Ptz功能
            if (jsonFs.ptz) {
                if (mPTZMode.getBoolean("arrowmode", false)) {
                    showPTZArrowControls();
                } else {
                    hidePTZArrowControls();
                }
                mPtzModeBtn.setVisibility(View.VISIBLE);
                mPtzPresetBtn.setVisibility(View.VISIBLE);
            } else {
                mPtzModeBtn.setVisibility(View.GONE);
                mPtzPresetBtn.setVisibility(View.GONE);
                hidePTZArrowControls();
            }
            // 判断是否支持摇篮模式
            if (jsonFs.lullaby) {
                btn_lullaby.setVisibility(View.VISIBLE);
            } else {
                btn_lullaby.setVisibility(View.GONE);
            }
        }

        // Only tablets get a fullscreen button; phones reach fullscreen by rotating or double
        // tapping, which switches to landscape.
        if (DeviceInfo.isTablet(context)) {
            mBtnFullscreen.setVisibility(View.VISIBLE);
        } else {
            mBtnFullscreen.setVisibility(View.GONE);
        }

        mBtnFullscreen.setOnClickListener(this);
        mSoundBtn.setOnClickListener(this);
        mSnapBtn.setOnClickListener(this);
        mTalkieBtn.setOnClickListener(this);
        mNightBtn.setOnClickListener(this);
        mWhiteLightBtn.setOnClickListener(this);
        mHDBtn.setOnClickListener(this);
        btn_lullaby.setOnClickListener(this);
        hide_lullaby_view.setOnClickListener(this);
        mViewModeBtn.setOnClickListener(this);
        mInfoBtn.setOnClickListener(this);
        mPtzPresetBtn.setOnClickListener(this);
        mPtzModeBtn.setOnClickListener(this);
        mHidePtzPresetView.setOnClickListener(this);
        // The arrow button fields were assigned in initView before this method runs; registering
        // them any earlier would hit null.
        btnPTZUpLeftPort.setOnClickListener(this);
        btnPTZUpPort.setOnClickListener(this);
        btnPTZUpRightPort.setOnClickListener(this);
        btnPTZLeftPort.setOnClickListener(this);
        btnPTZHomePort.setOnClickListener(this);
        btnPTZRightPort.setOnClickListener(this);
        btnPTZDownLeftPort.setOnClickListener(this);
        btnPTZDownPort.setOnClickListener(this);
        btnPTZDownRightPort.setOnClickListener(this);

        // A tap on the main flipper's own background reaches the pageLayout case in onClick, which
        // closes any open banner through clearSelectedButtons.
        mMainFlipper.setOnClickListener(this);

        // Only the overlay set found above for this device type is non-null, so listener
        // registration follows the same tablet/phone split.
        if (DeviceInfo.isTablet(getContext())) {
            mHideNightModeView.setOnClickListener(this);

            mHideViewModeView.setOnClickListener(this);

            mHideHDModeView.setOnClickListener(this);

            mHideWhiteLightView.setOnClickListener(this);

            mHidePTZModeBtn.setOnClickListener(this);

        } else {

            mHideNightModeLdView.setOnClickListener(this);
            mHideViewModeLdView.setOnClickListener(this);
            mHideHDModeLdView.setOnClickListener(this);
            mHideWhiteLightLdView.setOnClickListener(this);
            mHidePTZModeLdView.setOnClickListener(this);
        }

    }

    /**
     * 初始化开关模式
     */
    private void initFunctionBanner() {
        mNightModeAutoBtn = (Button) findViewById(R.id.nightmode_auto);
        mNightModeOffBtn = (Button) findViewById(R.id.nightmode_day);
        mNightModeOnBtn = (Button) findViewById(R.id.nightmode_night);

        mPTZModeGestureBtn = (Button) findViewById(R.id.ptzmode_gesture);
        mPTZModeArrowBtn = (Button) findViewById(R.id.ptzmode_arrow);

        mHDMode240Btn = (Button) findViewById(R.id.hdmode_240);
        mHDMode480Btn = (Button) findViewById(R.id.hdmode_480);
        mHDMode720Btn = (Button) findViewById(R.id.hdmode_720);
        mHDModehdBtn = (Button) findViewById(R.id.hdmode_hd);

        mViewMode1oBtn = (Button) findViewById(R.id.viewmode_1o_btn);
        mViewMode1rBtn = (Button) findViewById(R.id.viewmode_1r_btn);
        mViewMode2pBtn = (Button) findViewById(R.id.viewmode_2p_btn);
        mViewMode1o3rBtn = (Button) findViewById(R.id.viewmode_1o3r_btn);
        mViewMode4rBtn = (Button) findViewById(R.id.viewmode_4r_btn);

        mWhiteLightAutoBtn = (Button) findViewById(R.id.whitelight_auto);
        mWhiteLightOnBtn = (Button) findViewById(R.id.whitelight_on);
        mWhiteLightOffBtn = (Button) findViewById(R.id.whitelight_off);

        mNightModeAutoBtn.setOnClickListener(this);
        mNightModeOffBtn.setOnClickListener(this);
        mNightModeOnBtn.setOnClickListener(this);

        mPTZModeGestureBtn.setOnClickListener(this);
        mPTZModeArrowBtn.setOnClickListener(this);

        mHDMode240Btn.setOnClickListener(this);
        mHDMode480Btn.setOnClickListener(this);
        mHDMode720Btn.setOnClickListener(this);
        mHDModehdBtn.setOnClickListener(this);

        mViewMode1rBtn.setOnClickListener(this);
        mViewMode1oBtn.setOnClickListener(this);
        mViewMode2pBtn.setOnClickListener(this);
        mViewMode1o3rBtn.setOnClickListener(this);
        mViewMode4rBtn.setOnClickListener(this);

        mWhiteLightAutoBtn.setOnClickListener(this);
        mWhiteLightOnBtn.setOnClickListener(this);
        mWhiteLightOffBtn.setOnClickListener(this);

        if (!DeviceInfo.isTablet(getContext())) {
            mNightModeAutoLdBtn = (Button) findViewById(R.id.nightmode_auto_landscape);
            mNightModeOffLdBtn = (Button) findViewById(R.id.nightmode_day_landscape);
            mNightModeOnLdBtn = (Button) findViewById(R.id.nightmode_night_landscape);
            mViewMode1rLdBtn = (Button) findViewById(R.id.viewmode_1r_btn_landscape);
            mViewMode1oLdBtn = (Button) findViewById(R.id.viewmode_1o_btn_landscape);
            mViewMode2pLdBtn = (Button) findViewById(R.id.viewmode_2p_btn_landscape);
            mViewMode1o3rLdBtn = (Button) findViewById(R.id.viewmode_1o3r_btn_landscape);
            mViewMode4rLdBtn = (Button) findViewById(R.id.viewmode_4r_btn_landscape);
            mHDMode240LdBtn = (Button) findViewById(R.id.hdmode_240_landscape);
            mHDMode480LdBtn = (Button) findViewById(R.id.hdmode_480_landscape);
            mHDMode720LdBtn = (Button) findViewById(R.id.hdmode_720_landscape);
            mHDModehdLdBtn = (Button) findViewById(R.id.hdmode_hd_landscape);
            mWhiteLightAutoLdBtn = (Button) findViewById(R.id.whitelight_auto_landscape);
            mWhiteLightOnLdBtn = (Button) findViewById(R.id.whitelight_on_landscape);
            mWhiteLightOffLdBtn = (Button) findViewById(R.id.whitelight_off_landscape);

            mPTZModeGestureLdBtn = (Button) findViewById(R.id.ptzmode_gesture_landscape);
            mPTZModeArrowLdBtn = (Button) findViewById(R.id.ptzmode_arrow_landscape);

            mNightModeAutoLdBtn.setOnClickListener(this);
            mNightModeOffLdBtn.setOnClickListener(this);
            mNightModeOnLdBtn.setOnClickListener(this);
            mViewMode1rLdBtn.setOnClickListener(this);
            mViewMode1oLdBtn.setOnClickListener(this);
            mViewMode2pLdBtn.setOnClickListener(this);
            mViewMode1o3rLdBtn.setOnClickListener(this);
            mViewMode4rLdBtn.setOnClickListener(this);
            mHDMode240LdBtn.setOnClickListener(this);
            mHDMode480LdBtn.setOnClickListener(this);
            mHDMode720LdBtn.setOnClickListener(this);
            mHDModehdLdBtn.setOnClickListener(this);
            mWhiteLightAutoLdBtn.setOnClickListener(this);
            mWhiteLightOnLdBtn.setOnClickListener(this);
            mWhiteLightOffLdBtn.setOnClickListener(this);
            mPTZModeGestureLdBtn.setOnClickListener(this);
            mPTZModeArrowLdBtn.setOnClickListener(this);
        }

    }

    /**
     * Animates mMainFlipper child changes over 400 ms with acceleration. true is for closing a
     * panel: the outgoing child slides down while the incoming one stays put. false is for
     * opening: the incoming child slides up over a still one. It must run before setDisplayedChild
     * for that change to use it.
     */
    private void setFlipperVerticalAnimations(boolean isShowPlayView) {
        Animation animIn = null;
        Animation animOut = null;
        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        animIn = AnimationUtils.loadAnimation(getContext(), isShowPlayView ? R.anim.anim_stay
                : R.anim.slide_up_in);
        animIn.setDuration(400);
        animIn.setInterpolator(interpolator);
        animOut = AnimationUtils.loadAnimation(getContext(), isShowPlayView ? R.anim.slide_down_out
                : R.anim.anim_stay);
        animOut.setDuration(400);
        animOut.setInterpolator(interpolator);
        mMainFlipper.setInAnimation(animIn);
        mMainFlipper.setOutAnimation(animOut);

    }

    /**
     * Same 400 ms accelerating setup for the portrait phone banner flipper: true uses the
     * slide-down in/out pair, false the slide-up pair.
     */
    private void setFunctionBannerAnimations(boolean isShowPlayView) {
        Animation animIn = null;
        Animation animOut = null;
        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        animIn = AnimationUtils.loadAnimation(getContext(), isShowPlayView ? R.anim.slide_down_in
                : R.anim.slide_up_in);
        animIn.setDuration(400);
        animIn.setInterpolator(interpolator);
        animOut = AnimationUtils.loadAnimation(getContext(), isShowPlayView ? R.anim.slide_down_out
                : R.anim.slide_up_out);
        animOut.setDuration(400);
        animOut.setInterpolator(interpolator);
        mFunctionBannerFlipper.setInAnimation(animIn);
        mFunctionBannerFlipper.setOutAnimation(animOut);
    }

    /**
     * Keeps the screen on while the page is shown, refreshes the device name, and on tablets asks
     * the host to show its navigator. Unless binding, it reattaches the tunnel listener, syncs the
     * talk toggle with the global push-to-talk state and reconnects. Finally it refreshes the open
     * lullaby panel and the PTZ icon, restarts the hide timer and asks for baby-cam status.
     */
    public void onResume() {
        super.onResume();
        //keep screen on
        if (context instanceof Activity) {
            Loger.d("CamlivePage", "screen on");
            Activity activity = (Activity) context;
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        mDeviceNameTxt.setText(mDevice.getDeviceName());
        if (DeviceInfo.isTablet(context)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("showNavigator", true);
            notifyResponder(bundle);
        }
        if (!isDeviceBinding) {
            if (mController != null) {
                mController.resetTunnelWorkerListener();
            }
            // Push2TalkController is a single shared instance, so talking can still be active from
            // before the pause; the toggle is set to match it.
            if (Push2TalkController.getInstance().getState() == Push2TalkController.TalkState.P2T_TALKING) {
                mTalkieBtn.setChecked(true);
            } else {
                mTalkieBtn.setChecked(false);
            }
            resumeCameraReconnect();
        }
        if (hide_lullaby_view != null) {
            if (hide_lullaby_view.getVisibility() == View.VISIBLE) {
                lullaby_control_view.updateView();
            }
        }
        if (mController != null) {
            // With connect type value 8 and a controller count of 60 or less, the viewer is
            // switched back to its playing state.
            if (mController.getConnectTypeValue() == 8) {
                if (mController.getCount() <= 60) {
                    mIpcamViewer.showPlaying();
                }
            }
        }
        // Redraws the PTZ style icon from the saved preference, which handlePTZMode may have
        // changed on another page.
        if (mPTZMode.getBoolean("arrowmode", false)) {
            setPTZMode(ARROW_MODE);
        } else {
            setPTZMode(GESTURE_MODE);
        }

        autoDisappearPopup();
        updateBabyCamStatus();

    }

    /**
     * Removes a pending DISAPPEARPOPUP before posting a new one, so each call restarts a single
     * 5-second window instead of stacking timers. removeMessages(0, obj) matches both what 0 and
     * the AppEnum object used when posting.
     */
    private void autoDisappearPopup() {
        if (mHandler.hasMessages(0, AppEnum.DISAPPEARPOPUP)) {
            mHandler.removeMessages(0, AppEnum.DISAPPEARPOPUP);
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0, AppEnum.DISAPPEARPOPUP), 5000);
    }

    /**
     * Hides the relay bar, then consumes the shared cancel flag in CameraSettings once: if it is
     * set the stream is not started and the flag is cleared, otherwise the stream connects.
     */
    private void resumeCameraReconnect(){
        showRelayBar(false);
        if (CameraSettings.Instance().isCancelFlag()) {
            Loger.d("not play the video");
            CameraSettings.Instance().setCancelFlag(false);
        } else {
            startconnect();
        }
    }

    /**
     * Stops the controller with the bundle's "stopTunnel" flag; without a bundle the default is
     * true, and with a bundle lacking the key getBoolean returns false.
     */
    private void stopPlayer() {
        boolean useTunnel = true;
        if (mBundle != null) {
            useTunnel = mBundle.getBoolean("stopTunnel");
        }
        if (mController != null) {
            mController.stop(useTunnel);
        }
    }

    /**
     * Stops the stream when the page pauses, except while handing off to FullscreenActivity, where
     * the running stream is reused.
     */
    public void onPause() {
        super.onPause();
        if (mController != null) {
            if(!goToFullScreen){
                mController.stop(false);
            }
        }
    }

    /**
     * Lets the screen sleep again once the page is no longer visible, and on phones stops rotation
     * detection so a background page does not switch layout.
     */
    public void onStop() {
        super.onStop();

        // clear flag
        if (context instanceof Activity) {
            Loger.d("CamlivePage", "screen off");
            Activity activity = (Activity) context;
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        if (!DeviceInfo.isTablet(context)) {
            orientationDetectorListener.disable();
        }


    }

    /**
     * Tears down the page. On phones still in landscape it restores portrait first; activity is
     * only set on phones. It stops analytics, and tablets also clear the keep-screen-on flag and
     * stop playback. The stream is then stopped with the "stopTunnel" choice.
     */
    public void onDestroy() {
        super.onDestroy();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (activity != null) {
                changeToPortrait();
            }
        }

        GATrackerUtil.stop();
        // clear flag
        if (DeviceInfo.isTablet(context)) {
            if (context instanceof Activity) {
                Loger.d("CamlivePage", "screen off");
                Activity activity = (Activity) context;
                activity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        if (DeviceInfo.isTablet(getContext())) {
            if (mController != null) {
                mController.stop(false);
            }
        }

        // No bundle means true; a bundle without "stopTunnel" means false, because getBoolean
        // defaults to false.
        boolean useTunnel = true;
        if (mBundle != null) {
            useTunnel = mBundle.getBoolean("stopTunnel");
        }

        if (mController != null) {
            mController.stopStream(useTunnel);
        }

        // When the tunnel goes down, lullaby polling stops and the cached capability status is
        // cleared, so the next visit queries the device again rather than trusting old values.
        if (useTunnel) {
            // 离开liveview的时候停止读取状态
            if (lullaby_control_view != null) {
                lullaby_control_view.removeHandleMsg();
            }
            mDevice.clearCapStatus();
        }

    }

    /**
     * Sends a "/liveView" page view with device type ("NVR", "Camera", or empty for other types),
     * model and mydlink number as custom variables.
     */
    private void trackCamlivePageView() {
        if (mDevice != null) {
            GATrackerUtil.start(getContext());
            Map<String, String> customVars = new HashMap<String, String>();
            String deviceType = "";
            switch (mDevice.getDeviceType()) {
                case NVR_DEVICE:
                    deviceType = "NVR";
                    break;
                case CAMERA_DEVICE:
                    deviceType = "Camera";
                    break;
            }
            customVars.put("Device_type", deviceType);
            customVars.put("Model", "" + mDevice.getDeviceModel());
            customVars.put("mydlink_no", "" + mDevice.getMydlinkno());
            GATrackerUtil.trackPageView("/liveView", customVars, 2);
        }
    }

    /**
     * Builds the page. It clears the cancel flag, inflates the layout, loads the current device
     * and sends the page view. It sets up the viewer, preferences, flippers and arrow buttons,
     * decides full duplex, and then calls initToolBar and initFunctionBanner, which rely on all of
     * these fields.
     */
    private void initView(Context context) {
        CameraSettings.Instance().setCancelFlag(false);
        View view = LayoutInflater.from(context).inflate(
                R.layout.camlive_page, null);


        LinearLayout.LayoutParams sellp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addView(view, sellp);

        mDevice = DeviceProvider.getInstance().getCurrentDevice();
        trackCamlivePageView();
        mIpcamViewer = (MyDlinkCamViewer) findViewById(R.id.single_view_cam);
        mIpcamViewerLayout = (RelativeLayout) findViewById(R.id.view_cam_rl);
        // The PTZ position viewer stays off until PTZ_ACTION_INFO shows that the pan, tilt and
        // span data are ready.
        mIpcamViewer.setPtzViewEnable(false);

        // Puts the shared AppInfo into live mode before playback starts.
        AppInfo.getInstance(getContext()).setViewMode(
                AppInfo.IpcamMode.Live);
        mPtzTutorialPrefs = getContext().getSharedPreferences("ptzList",
                Context.MODE_PRIVATE);
        mPTZMode = getContext().getSharedPreferences("dlink",
                Context.MODE_PRIVATE);
        mMainFlipper = (ViewFlipper) findViewById(R.id.pageLayout);
        // Tablets have the view-anywhere prompt layout and no banner flipper; phones have the
        // banner flipper instead, so exactly one of these two fields is non-null.
        if (DeviceInfo.isTablet(getContext())) {
            mViewCameraAnywhereLayoutForPad = (LinearLayout) findViewById(R.id.unregister_prompt_view);
            ((MainActivityForPad) getContext()).setNavigatorBarVisible(true);
        } else {
            mFunctionBannerFlipper = (ViewFlipper) findViewById(R.id.toolbar_flipper);
        }

        mViewCameraAnywhere = (ImageView) findViewById(R.id.unregister_join_icon);
        mViewCameraAnywhere.setOnClickListener(this);

        mDeviceNameTxt = (TextView) findViewById(R.id.txtLiveDeviceName);
        mDeviceNameTxt.setText(mDevice.getDeviceName());
        lullaby_control_view = (LullabyControllView) findViewById(R.id.lullaby_control_view);

        mBtnSettings = (ImageButton) findViewById(R.id.device_menu_btn);
        mBtnSettings.setOnClickListener(this);

        mIpcamViewer.setListener(this);

        mTitlebar = (RelativeLayout) findViewById(R.id.titlebar);

        btnPTZUpLeftPort = (Button) findViewById(R.id.btnPTZupleft);
        btnPTZUpPort = (Button) findViewById(R.id.btnPTZup);
        btnPTZUpRightPort = (Button) findViewById(R.id.btnPTZupright);

        btnPTZLeftPort = (Button) findViewById(R.id.btnPTZleft);
        btnPTZHomePort = (Button) findViewById(R.id.btnPTZhome);
        btnPTZRightPort = (Button) findViewById(R.id.btnPTZright);

        btnPTZDownLeftPort = (Button) findViewById(R.id.btnPTZdownleft);
        btnPTZDownPort = (Button) findViewById(R.id.btnPTZdown);
        btnPTZDownRightPort = (Button) findViewById(R.id.btnPTZdownright);
        SharedPreferences preferences = context.getSharedPreferences("dlink",
                Context.MODE_PRIVATE);
        // The per-device stored choice wins when true. Otherwise full duplex is used only when the
        // JSON features list full duplex without a speaker. Example: speaker false with fullDuplex
        // true gives true; speaker true with fullDuplex true gives false.
        isFullDup = preferences.getBoolean(String.valueOf(mDevice.getMydlinkno()), false);
        if (!isFullDup) {
            if (!mDevice.jsonFeatures.speaker && mDevice.jsonFeatures.fullDuplex) {
                isFullDup = true;
            } else {
                isFullDup = false;
            }
        }
        if (isFullDup) {
            mDevice.setFullDuplexStatus(true);
        } else {
            mDevice.setFullDuplexStatus(false);
        }
        initToolBar();
        initFunctionBanner();

        // babycam status
        initBabycamStatus();

        mTxtRemain = (TextView) findViewById(R.id.timeoutview);
        mTxtTimout = (TextView) findViewById(R.id.timeout);
        timeout_tip_img = (TextView) findViewById(R.id.timeout_tip_img);
        timeout_tip_img.setOnClickListener(this);
        // The relay countdown starts hidden; onCountDown shows it once 60 seconds or fewer remain.
        showRelayBar(false);

        initViewAnywhereView();
    }

    // ptz control layout;
    private void hidePTZArrowControls() {
        btnPTZUpRightPort.setVisibility(View.GONE);
        btnPTZUpPort.setVisibility(View.GONE);
        btnPTZUpLeftPort.setVisibility(View.GONE);

        btnPTZLeftPort.setVisibility(View.GONE);
        btnPTZHomePort.setVisibility(View.GONE);
        btnPTZRightPort.setVisibility(View.GONE);

        btnPTZDownLeftPort.setVisibility(View.GONE);
        btnPTZDownRightPort.setVisibility(View.GONE);
        btnPTZDownPort.setVisibility(View.GONE);


        isPTZArrowControls = false;
    }

    /**
     * Shows all nine arrow buttons and sets isPTZArrowControls; callers usually follow with
     * autoDisappearPopup so the buttons hide again after 5 seconds.
     */
    private void showPTZArrowControls() {
        btnPTZUpRightPort.setVisibility(View.VISIBLE);
        btnPTZUpPort.setVisibility(View.VISIBLE);
        btnPTZUpLeftPort.setVisibility(View.VISIBLE);

        btnPTZLeftPort.setVisibility(View.VISIBLE);
        btnPTZHomePort.setVisibility(View.VISIBLE);
        btnPTZRightPort.setVisibility(View.VISIBLE);

        btnPTZDownLeftPort.setVisibility(View.VISIBLE);
        btnPTZDownRightPort.setVisibility(View.VISIBLE);
        btnPTZDownPort.setVisibility(View.VISIBLE);

        isPTZArrowControls = true;
    }

    //babycam status
    private boolean isShowBabycamStatus() {
        boolean isShow = false;
        if (DlinkUtils.isStatus(mDevice)) {
            isShow = BabyCamStatusUtil.getMode(getContext(), mDevice.getMac());
        }
        return isShow;
    }

    private void initBabycamStatus() {
        mIpcamViewer.showBabyCamStatusLayout(isShowBabycamStatus(), false);
    }

    /**
     * Draws the last known status so icons show before playback: mute icon, then for cameras the
     * view, night, white light, talk and PTZ style. The feature setters re-enable the toolbar, so
     * the disable below must come after them. Toolbar, arrows and preset button stay off until
     * onCamPlay or PTZ_ACTION_INFO turns them on.
     */
    private void initData() {
        updateSound();
        if (mDevice.getDeviceType() == AdvancedDevice.DeviceType.CAMERA_DEVICE) {
            setViewMode(mDevice.mCapStatus.viewMode);
            setNightMode(mDevice.mCapStatus.nightMode);
            setWhiteLight(mDevice.mCapStatus.whiteLightMode);
            setTwoWayAudio(mDevice.mCapStatus.twoWayAudio);

            if (mPTZMode.getBoolean("arrowmode", false)) {
                setPTZMode(ARROW_MODE);
            } else {
                setPTZMode(GESTURE_MODE);
            }
        }
        showRelayBar(false);
        setToolArrowEnabled(false);

        setPtzBtnEnable(false);

        mIpcamViewer.setPtzViewEnable(false);

        // May show the firmware upgrade prompt, at most once per first-tap flag.
        checkFWUpgrade();
    }

    /**
     * Picks the sound icon from the global AppInfo mute state: btn_sounds when audible,
     * btn_soundoff when muted.
     */
    private void initMute() {
        mSoundBtn.setBackgroundResource(!AppInfo.mute() ? R.drawable.btn_sounds
                : R.drawable.btn_soundoff);
    }

    /**
     * Enables or disables toolbar and PTZ arrows together; the preset button is handled separately
     * by setPtzBtnEnable.
     */
    public void setToolArrowEnabled(boolean enabled) {
        setToolBarEnabled(enabled);
        setArrowBtnEnabled(enabled);
    }

    /**
     * Dims disabled arrows to alpha 102 of 255 (40 percent opacity) and restores 255 when enabled.
     * Both the look and the clickable state change together.
     */
    private void setArrowBtnEnabled(boolean enabled) {
        if (enabled) {
            btnPTZUpLeftPort.getBackground().setAlpha(255);
            btnPTZUpPort.getBackground().setAlpha(255);
            btnPTZUpRightPort.getBackground().setAlpha(255);

            btnPTZLeftPort.getBackground().setAlpha(255);
            btnPTZHomePort.getBackground().setAlpha(255);
            btnPTZRightPort.getBackground().setAlpha(255);

            btnPTZDownLeftPort.getBackground().setAlpha(255);
            btnPTZDownPort.getBackground().setAlpha(255);
            btnPTZDownRightPort.getBackground().setAlpha(255);


        } else {
            btnPTZUpLeftPort.getBackground().setAlpha(102);
            btnPTZUpPort.getBackground().setAlpha(102);
            btnPTZUpRightPort.getBackground().setAlpha(102);

            btnPTZLeftPort.getBackground().setAlpha(102);
            btnPTZHomePort.getBackground().setAlpha(102);
            btnPTZRightPort.getBackground().setAlpha(102);

            btnPTZDownLeftPort.getBackground().setAlpha(102);
            btnPTZDownPort.getBackground().setAlpha(102);
            btnPTZDownRightPort.getBackground().setAlpha(102);

        }

        btnPTZUpLeftPort.setEnabled(enabled);
        btnPTZUpPort.setEnabled(enabled);
        btnPTZRightPort.setEnabled(enabled);

        btnPTZUpRightPort.setEnabled(enabled);
        btnPTZLeftPort.setEnabled(enabled);
        btnPTZHomePort.setEnabled(enabled);

        btnPTZDownLeftPort.setEnabled(enabled);
        btnPTZDownPort.setEnabled(enabled);
        btnPTZDownRightPort.setEnabled(enabled);
    }

    /**
     * For local devices, sets the view-anywhere prompt from the current DCP device. A new device
     * with no device number hides the prompt (phones show the default banner). Otherwise the
     * prompt shows only while the device is unregistered. The DCP controller must have a current
     * device, since its methods are called without a null check.
     */
    private void initViewAnywhereView() {
        if (mDevice.isLocalDevice()) {
            DCPDevice mdcpDevice = DCPController.getInstance().getCurrentDCPDevice();
            if (DeviceInfo.isTablet(getContext())) {
                mViewCameraAnywhereLayoutForPad = (LinearLayout) findViewById(R.id.unregister_prompt_view);
                if (TextUtils.isEmpty(mdcpDevice.getDeviceNumber()) && mdcpDevice.isNewDevice()) {
                    mViewCameraAnywhereLayoutForPad.setVisibility(View.GONE);
                } else {
                    mViewCameraAnywhereLayoutForPad.setVisibility(mdcpDevice.isRegistered() ? View.GONE : View.VISIBLE);
                }
            } else {
                if (TextUtils.isEmpty(mdcpDevice.getDeviceNumber()) && mdcpDevice.isNewDevice()) {
                    mFunctionBannerFlipper.setDisplayedChild(BANNER_DEFAULT_INDEX);
                } else {
                    mFunctionBannerFlipper.setDisplayedChild(mdcpDevice.isRegistered() ? BANNER_DEFAULT_INDEX : BANNER_VIEW_ANYWHERE_INDEX);
                }

            }
        }
    }

    /**
     * Dims or restores each toolbar button and sets its enabled state. The preset button's alpha
     * is raised only if it is already enabled, because setPtzBtnEnable alone decides that.
     * Enabling also reloads mDevice from DeviceProvider so later reads use the current device
     * object.
     */
    public void setToolBarEnabled(boolean enabled) {
        if (enabled) {
            mSoundBtn.getBackground().setAlpha(255);
            mSnapBtn.getBackground().setAlpha(255);
            mTalkieBtn.getBackground().setAlpha(255);
            mNightBtn.getBackground().setAlpha(255);
            mWhiteLightBtn.getBackground().setAlpha(255);
            mHDBtn.getBackground().setAlpha(255);
            btn_lullaby.getBackground().setAlpha(255);
            mViewModeBtn.getBackground().setAlpha(255);
            mInfoBtn.getBackground().setAlpha(255);
            mBtnFullscreen.getBackground().setAlpha(255);
            mPtzModeBtn.getBackground().setAlpha(255);
            if (mPtzPresetBtn.isEnabled()) {
                mPtzPresetBtn.getBackground().setAlpha(255);
            }

            mDevice = DeviceProvider.getInstance().getCurrentDevice();
        } else {
            mSoundBtn.getBackground().setAlpha(102);
            mSnapBtn.getBackground().setAlpha(102);
            mTalkieBtn.getBackground().setAlpha(102);
            mNightBtn.getBackground().setAlpha(102);
            mWhiteLightBtn.getBackground().setAlpha(102);
            mHDBtn.getBackground().setAlpha(102);
            btn_lullaby.getBackground().setAlpha(102);
            mViewModeBtn.getBackground().setAlpha(102);
            mInfoBtn.getBackground().setAlpha(102);
            mBtnFullscreen.getBackground().setAlpha(102);
            mPtzModeBtn.getBackground().setAlpha(102);

        }
        mSoundBtn.setEnabled(enabled);
        mSnapBtn.setEnabled(enabled);
        mTalkieBtn.setEnabled(enabled);
        mNightBtn.setEnabled(enabled);
        mWhiteLightBtn.setEnabled(enabled);
        mHDBtn.setEnabled(enabled);
        btn_lullaby.setEnabled(enabled);
        mViewModeBtn.setEnabled(enabled);
        mInfoBtn.setEnabled(enabled);
        mBtnFullscreen.setEnabled(enabled);
        mPtzModeBtn.setEnabled(enabled);
    }

    /**
     * Turns the preset button on or off as a single step, including clickability and 40 percent
     * dimming when off.
     */
    private void setPtzBtnEnable(boolean enabled) {
        mPtzPresetBtn.setEnabled(enabled);
        mPtzPresetBtn.setClickable(enabled);
        mPtzPresetBtn.getBackground().setAlpha(enabled ? 255 : 102);
    }

    /**
     * Uses INVISIBLE rather than GONE so the surrounding layout keeps its space when the countdown
     * appears or disappears.
     */
    private void showRelayBar(boolean visible) {
        mTxtTimout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mTxtRemain.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        timeout_tip_img.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Renders the count with a unit suffix, for example 45 becomes "45 s".
     */
    private void showRemainSecs(int secs) {
        mTxtRemain.setText(secs + " s");
    }

    /**
     * Closes every open panel. It switches the info overlay off, deselects the banner buttons and
     * returns the active flipper to its default child with the closing animation. Tablets and
     * phone landscape use mMainFlipper; portrait phones use the banner flipper.
     */
    private void clearSelectedButtons() {
        AppInfo.setInfo(false);
        updateInfo();
        mHDBtn.setSelected(false);
        mViewModeBtn.setSelected(false);
        mNightBtn.setSelected(false);
        mWhiteLightBtn.setSelected(false);
        mPtzModeBtn.setSelected(false);
        mPtzPresetBtn.setSelected(false);
        if (DeviceInfo.isTablet(getContext())) {
            setFlipperVerticalAnimations(true);
            mMainFlipper.setDisplayedChild(BANNER_DEFAULT_INDEX);
        } else {
            if (isLandscape) {
                setFlipperVerticalAnimations(true);
                mMainFlipper.setDisplayedChild(FUNCTION_BAR_INDEX_FOR_PHONE);
            } else {
                setFunctionBannerAnimations(true);
                mFunctionBannerFlipper.setDisplayedChild(BANNER_DEFAULT_INDEX);
            }
        }

        // On phones with a local device the banner is then forced: an unregistered device that has
        // a device number shows the view-anywhere banner, and any other device shows the default
        // banner.
        if (!DeviceInfo.isTablet(getContext())) {
            if (mDevice.isLocalDevice()) {
                DCPDevice device = DCPController.getInstance().getCurrentDCPDevice();
                Loger.d("----dev------", "mDcpDevice.getDeviceNumber()" + device.getDeviceNumber());
                mFunctionBannerFlipper.setDisplayedChild(!device.isRegistered() && !TextUtils.isEmpty(device.getDeviceNumber()) ? BANNER_VIEW_ANYWHERE_INDEX : BANNER_DEFAULT_INDEX);
            }
        }
    }

    /**
     * Returns the bars to their default children without setting any animation. On tablets it also
     * runs clearSelectedButtons; phones only deselect the mode buttons and reset both flippers,
     * leaving the info overlay and preset selection as they are.
     */
    private void resetFunctionBar() {
        if (DeviceInfo.isTablet(getContext())) {
            clearSelectedButtons();
            mMainFlipper.setDisplayedChild(BANNER_DEFAULT_INDEX);
        } else {
            mHDBtn.setSelected(false);
            mViewModeBtn.setSelected(false);
            mNightBtn.setSelected(false);
            mWhiteLightBtn.setSelected(false);
            mPtzModeBtn.setSelected(false);
            mMainFlipper.setDisplayedChild(FUNCTION_BAR_INDEX_FOR_PHONE);
            mFunctionBannerFlipper.setDisplayedChild(BANNER_DEFAULT_INDEX);
        }
    }

    /**
     * Builds a new relay-limit dialog each time and shows it only if the hosting Activity is not
     * finishing, which would otherwise fail on a dead window.
     */
    public void showHintDialog() {
        relayHintDialog = new CustomOneDialog((Activity) getContext());
        relayHintDialog.setMessage(R.string.cameraTimeOutTitle,
                R.string.ipcamlivevc_relay_limit);
        relayHintDialog.getmDoneButton().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        relayHintDialog.dismiss();
                    }
                });
        if (!((Activity) getContext()).isFinishing()) {
            relayHintDialog.show();
        }
    }

    /**
     * Routes every registered button to its action by view id; landscape and portrait copies of an
     * option share one case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each arrow button sends one PTZ step through performPTZAction, which also restarts
            // the 5-second hide timer.
            case R.id.btnPTZupleft:
                performPTZAction(PtzController.PTZAction.UPLEFT);
                break;
            case R.id.btnPTZup:
                performPTZAction(PtzController.PTZAction.UP);
                break;
            case R.id.btnPTZupright:
                performPTZAction(PtzController.PTZAction.UPRIGHT);
                break;
            case R.id.btnPTZleft:
                performPTZAction(PtzController.PTZAction.LEFT);
                break;
            case R.id.btnPTZhome:
                performPTZAction(PtzController.PTZAction.HOME);
                break;
            case R.id.btnPTZright:
                performPTZAction(PtzController.PTZAction.RIGHT);
                break;
            case R.id.btnPTZdownleft:
                performPTZAction(PtzController.PTZAction.DOWNLEFT);
                break;
            case R.id.btnPTZdown:
                performPTZAction(PtzController.PTZAction.DOWN);
                break;
            case R.id.btnPTZdownright:
                performPTZAction(PtzController.PTZAction.DOWNRIGHT);
                break;
            case R.id.timeout_tip_img:
                Toast.makeText(context, R.string.content_help_remaining_time,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.pageLayout:
                clearSelectedButtons();
                break;
            case R.id.hdmode_240:
            case R.id.hdmode_240_landscape:
                handleHDMode(AdvancedDevice.ResolutionType.P240);
                break;
            case R.id.hdmode_480:
            case R.id.hdmode_480_landscape:
                handleHDMode(AdvancedDevice.ResolutionType.P480);
                break;
            case R.id.hdmode_720:
            case R.id.hdmode_720_landscape:
                handleHDMode(AdvancedDevice.ResolutionType.P720);
                break;
            case R.id.hdmode_hd:
            case R.id.hdmode_hd_landscape:
                handleHDMode(AdvancedDevice.ResolutionType.HD);
                break;
            // Tapping any overlay behind an open panel closes it with the downward animation.
            // Phones deselect the mode buttons and show the function bar in mMainFlipper; the
            // portrait banner flipper keeps its current child.
            case R.id.hide_hd_view:
            case R.id.hide_hd_view_landscape:
            case R.id.hide_lullaby_view:
            case R.id.hide_nightmode_view:
            case R.id.hide_nightmode_view_landscape:
            case R.id.hide_viewmode_view:
            case R.id.hide_viewmode_view_landscape:
            case R.id.hide_whitelight_view:
            case R.id.hide_whitelight_view_landscape:
            case R.id.hide_ptz_preset_view:
            case R.id.hide_ptzmode_view:
            case R.id.hide_ptzmode_view_landscape:
                setFlipperVerticalAnimations(true);
                if (DeviceInfo.isTablet(getContext())) {
                    clearSelectedButtons();
                } else {
                    mHDBtn.setSelected(false);
                    mViewModeBtn.setSelected(false);
                    mNightBtn.setSelected(false);
                    mWhiteLightBtn.setSelected(false);
                    mPtzModeBtn.setSelected(false);
                    mMainFlipper
                            .setDisplayedChild(FUNCTION_BAR_INDEX_FOR_PHONE);
                }

                break;
            // Night mode values sent to the camera: auto 3, night 1, day 2.
            case R.id.nightmode_auto:
            case R.id.nightmode_auto_landscape:
                handleNightMode(3);
                break;
            case R.id.nightmode_night:
            case R.id.nightmode_night_landscape:
                handleNightMode(1);
                break;
            case R.id.nightmode_day:
            case R.id.nightmode_day_landscape:
                handleNightMode(2);
                break;
            case R.id.viewmode_1o_btn:
            case R.id.viewmode_1o_btn_landscape:
                handlerViewMode(1);
                break;
            case R.id.viewmode_1r_btn:
            case R.id.viewmode_1r_btn_landscape:
                handlerViewMode(2);
                break;
            case R.id.viewmode_2p_btn:
            case R.id.viewmode_2p_btn_landscape:
                // The same 2p button requests view mode 6 on mount mode 1 devices and 3 on others.
                if (mDevice.mCapStatus.mountMode == 1) {
                    //挂壁机的1p2r模式为6
                    handlerViewMode(6);
                } else {
                    handlerViewMode(3);
                }
                break;
            case R.id.viewmode_1o3r_btn:
            case R.id.viewmode_1o3r_btn_landscape:
                handlerViewMode(4);
                break;
            case R.id.viewmode_4r_btn:
            case R.id.viewmode_4r_btn_landscape:
                handlerViewMode(5);
                break;
            case R.id.whitelight_on:
            case R.id.whitelight_on_landscape:
                handleWhiteLight(1);
                break;
            case R.id.whitelight_off:
            case R.id.whitelight_off_landscape:
                handleWhiteLight(2);
                break;
            case R.id.whitelight_auto:
            case R.id.whitelight_auto_landscape:
                handleWhiteLight(3);
                break;
            case R.id.unregister_join_icon:
                if(DeviceInfo.isTablet(context)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("dismissNavigator", true);
                    notifyResponder(bundle);
                }
                // Replaces the page stack with the join page.
                startPageandClearTop(new JoinMydlinkPage(getContext()));
                break;
            case R.id.ptzmode_gesture:
            case R.id.ptzmode_gesture_landscape:
                handlePTZMode(GESTURE_MODE);
                break;
            case R.id.ptzmode_arrow:
            case R.id.ptzmode_arrow_landscape:
                handlePTZMode(ARROW_MODE);
                break;
            case R.id.device_menu_btn:
                startPage(new CameraPage(getContext()));
                break;
            case R.id.btnsounds_toolbar:
                handleMuteClick();
                break;
            case R.id.btnsnapshot_toolbar:
                View surfaceView = mIpcamViewer.getVideoView();
                handleSnapshotClick(surfaceView);
                break;
            case R.id.btnhd_toolbar:
                // Opens the resolution panel only when the device has a switch list. On phones,
                // tapping the button while it is selected closes the panel instead. Otherwise the
                // options are filtered by the list and the current resolution is marked.
                if (mDevice != null) {
                    ArrayList<AdvancedDevice.ResolutionType> resolutions = mDevice.getHdSwitchList();
                    if (resolutions != null) {
                        if (!DeviceInfo.isTablet(getContext()) && mHDBtn.isSelected()) {
                            clearSelectedButtons();
                        } else {
                            checkResolutionList();
                            mNightBtn.setSelected(false);
                            mHDBtn.setSelected(true);
                            mViewModeBtn.setSelected(false);
                            mWhiteLightBtn.setSelected(false);
                            updateHDModeBanner(mDevice.getResolutionType());
                            if (DeviceInfo.isTablet(getContext())) {
                                setFlipperVerticalAnimations(false);
                                mMainFlipper
                                        .setDisplayedChild(BANNER_HD_MODE_INDEX);
                            } else {
                                if (isLandscape) {
                                    setFlipperVerticalAnimations(false);
                                    mMainFlipper
                                            .setDisplayedChild(HD_MODE_INDEX_FOR_PHONE);
                                } else {
                                    setFunctionBannerAnimations(false);
                                    mFunctionBannerFlipper
                                            .setDisplayedChild(BANNER_HD_MODE_INDEX);
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.btn_ptz_mode:
                // Without the ptz feature and with old firmware, the tap offers a firmware upgrade
                // instead of the panel.
                if (!mDevice.features.ptz && !mDevice.is_fw_uptodate()) {
                    showFwUpgradeDialog();
                } else {

                    if (DeviceInfo.isTablet(getContext())) {
                        setFlipperVerticalAnimations(false);
                        mMainFlipper
                                .setDisplayedChild(BANNER_PTZ_MODE_FOR_PAD);
                    } else {
                        // On phones a second tap on the selected PTZ style button closes the
                        // panel, and the break skips the selection code below.
                        if (mPtzModeBtn.isSelected()) {
                            clearSelectedButtons();
                            break;
                        } else {
                            if (isLandscape) {
                                setFlipperVerticalAnimations(false);
                                mMainFlipper
                                        .setDisplayedChild(PTZ_MODE_INDEX_FOR_PHONE);
                            } else {
                                setFunctionBannerAnimations(false);
                                mFunctionBannerFlipper
                                        .setDisplayedChild(BANNER_PTZ_MODE_INDEX);
                            }
                        }
                    }

                    mPtzModeBtn.setSelected(true);
                    mNightBtn.setSelected(false);
                    mHDBtn.setSelected(false);
                    mViewModeBtn.setSelected(false);
                    mWhiteLightBtn.setSelected(false);
                    // Marks the saved style in the panel so the user sees which option is active.
                    if (mPTZMode.getBoolean("arrowmode", false)) {
                        updatePTZModeBanner(ARROW_MODE);
                    } else {
                        updatePTZModeBanner(GESTURE_MODE);
                    }
                }
                break;
            case R.id.btn_ptz_preset_toolbar:
                // Opens the preset list after closing other panels; initPtzPresetList rebuilds the
                // adapter from the device's current presets each time.
                if (!mDevice.features.ptz && !mDevice.is_fw_uptodate()) {
                    showFwUpgradeDialog();
                } else {
                    clearSelectedButtons();
                    setFlipperVerticalAnimations(false);
                    initPtzPresetList();
                    if (DeviceInfo.isTablet(getContext())) {
                        mMainFlipper
                                .setDisplayedChild(BANNER_PTZ_PRESET_INDEX);
                    } else {
                        mMainFlipper
                                .setDisplayedChild(PTZ_PRESET_BAR_INDEX_FOR_PHONE);
                    }
                }
                break;

            case R.id.btntalkie_toolbar:
                // Status 10 is stored by updateTwoWayAudio when talk is unsupported and firmware
                // is old; with firmware still outdated, an upgrade is offered. Otherwise the
                // toggle's new checked state selects start or stop.
                if (mDevice.mCapStatus.twoWayAudio == 10 && !mDevice.is_fw_uptodate()) {
                    showFwUpgradeDialog();
                } else {
                    ToggleButton Btn = (ToggleButton) v;
                    handleTwoWayAudio(Btn.isChecked());
                }
                break;

            case R.id.btnNight_toolbar:
                if (mDevice.mCapStatus.nightMode == 10 && !mDevice.is_fw_uptodate()) {
                    showFwUpgradeDialog();
                } else {
                    // Phone taps on the selected night button close the panel; tablets always
                    // reopen it.
                    if (!DeviceInfo.isTablet(getContext()) && mNightBtn.isSelected()) {
                        clearSelectedButtons();
                    } else {
                        mNightBtn.setSelected(true);
                        mHDBtn.setSelected(false);
                        mViewModeBtn.setSelected(false);
                        mWhiteLightBtn.setSelected(false);
                        mPtzModeBtn.setSelected(false);
                        updateNightModeBanner(mDevice.mCapStatus.nightMode);
                        if (DeviceInfo.isTablet(getContext())) {
                            setFlipperVerticalAnimations(false);
                            mMainFlipper
                                    .setDisplayedChild(BANNER_NIGHT_MODE_INDEX);
                        } else {
                            if (isLandscape) {
                                setFlipperVerticalAnimations(false);
                                mMainFlipper
                                        .setDisplayedChild(NIGHT_MODE_INDEX_FOR_PHONE);
                            } else {
                                setFunctionBannerAnimations(false);
                                mFunctionBannerFlipper
                                        .setDisplayedChild(BANNER_NIGHT_MODE_INDEX);
                            }
                        }
                    }
                }
                break;
            case R.id.btn_lullaby:
                if (mDevice != null) {
                    setFlipperVerticalAnimations(false);
                    // 恢复
                    lullaby_control_view.initData();
                    if (DeviceInfo.isTablet(getContext())) {
                        mMainFlipper.setDisplayedChild(BANNER_LULLABY_INDEX);
                    } else {
                        mMainFlipper.setDisplayedChild(LULLABY_BAR_INDEX_FOR_PHONE);
                    }
                }
                break;
            case R.id.btn_whitelight:
                // Status 10 marks white light as unsupported on old firmware, so an upgrade prompt
                // replaces the panel.
                if (mDevice.mCapStatus.whiteLightMode == 10 && !mDevice.is_fw_uptodate()) {
                    showFwUpgradeDialog();
                } else {
                    if (!DeviceInfo.isTablet(getContext()) && mWhiteLightBtn.isSelected()) {
                        clearSelectedButtons();
                    } else {
                        mNightBtn.setSelected(false);
                        mHDBtn.setSelected(false);
                        mViewModeBtn.setSelected(false);
                        mWhiteLightBtn.setSelected(true);
                        updateWhiteBanner(mDevice.mCapStatus.whiteLightMode);
                        if (DeviceInfo.isTablet(getContext())) {
                            setFlipperVerticalAnimations(false);
                            mMainFlipper
                                    .setDisplayedChild(BANNER_WHITE_LIGHT_INDEX);
                        } else {
                            if (isLandscape) {
                                setFlipperVerticalAnimations(false);
                                mMainFlipper
                                        .setDisplayedChild(WHITE_LIGHT_INDEX_FOR_PHONE);
                            } else {
                                setFunctionBannerAnimations(false);
                                mFunctionBannerFlipper
                                        .setDisplayedChild(BANNER_WHITE_LIGHT_INDEX_FOR_PHONE);
                            }
                        }
                    }
                }
                break;
            case R.id.btnviewmode_toolbar:
                // Status 10 marks view mode as unsupported on old firmware, so an upgrade prompt
                // replaces the panel.
                if (mDevice.mCapStatus.viewMode == 10 && !mDevice.is_fw_uptodate()) {
                    showFwUpgradeDialog();
                } else {
                    if (!DeviceInfo.isTablet(getContext()) && mViewModeBtn.isSelected()) {
                        clearSelectedButtons();
                    } else {
                        mNightBtn.setSelected(false);
                        mHDBtn.setSelected(false);
                        mViewModeBtn.setSelected(true);
                        mWhiteLightBtn.setSelected(false);
                        updateViewModeBanner(mDevice.mCapStatus.viewMode);
                        if (DeviceInfo.isTablet(getContext())) {
                            setFlipperVerticalAnimations(false);
                            mMainFlipper
                                    .setDisplayedChild(BANNER_VIEW_MODE_INDEX);
                        } else {
                            if (isLandscape) {
                                setFlipperVerticalAnimations(false);
                                mMainFlipper
                                        .setDisplayedChild(VIEW_MODE_INDEX_FOR_PHONE);
                            } else {
                                setFunctionBannerAnimations(false);
                                mFunctionBannerFlipper
                                        .setDisplayedChild(BANNER_VIEW_MODE_INDEX);
                            }
                        }
                    }
                }
                break;
            case R.id.btn_fullscreen:
                // Fullscreen is offered only while video is actually playing.
                if (null != mController && AVPlayer.PlayerState.STATE_PLAY == mController.getPlayerState()) {
                    showFullscreen();
                }
                break;
            case R.id.btninfo_toolbar:
                handleInfoClick();
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the arrow hide timer, logs the tap, and sends the step to the camera or NVR PTZ
     * path depending on device type.
     */
    private void performPTZAction(PtzController.PTZAction action) {
        autoDisappearPopup();
        GATrackerUtil.trackEvent("ui_action", "click_arrowonsurfaceview_ptz", "ptz", 1);
        if (mDevice.getDeviceType() == AdvancedDevice.DeviceType.CAMERA_DEVICE) {
            PtzController.getInstance().performCameraPTZAction(action);
        } else {
            PtzController.getInstance().performNvrPTZAction(action);
        }
    }

    /**
     * Starts the fullscreen hand-off: hides portrait panels and on phones stops rotation
     * detection. Only the first call acts. It resets zoom, disables the PTZ viewer and pauses
     * video. With a texture view it clears the video container and waits for
     * onSurfaceTextureDestroyed to launch the activity; otherwise it launches at once.
     */
    private void showFullscreen() {
        hidePortraitView();
        if (!DeviceInfo.isTablet(context)) {
            orientationDetectorListener.disable();
        }
        if (!goToFullScreen) {
            goToFullScreen = true;
            mDevice.setZoom(1.0);
            mIpcamViewer.setPtzViewEnable(false);
            mController.pauseVideo();
            if (mIpcamViewer.getZoomTextureView() != null) {
                mIpcamViewer.clearVideo_container_layout();
            } else {
                startFullScreen();
            }
        }
    }

    /**
     * Opens FullscreenActivity for result with request code 10, passing camera type 1 and the
     * current mute choice.
     */
    private void startFullScreen() {
        Intent intent = new Intent(getContext(), FullscreenActivity.class);
        intent.putExtra("com.drarano.mydlinkbase.intent.extra.CAMERA_TYPE", 1);
        intent.putExtra("befforIsMute", mMute);
        ((Activity) getContext()).startActivityForResult(intent, 10);
    }

    public void showInfo() {
        mInfoBtn.setSelected(true);
    }

    public void hideInfo() {
        mInfoBtn.setSelected(false);
    }

    /**
     * Lets the viewer flip its info overlay, then syncs the info button to AppInfo.info(); showing
     * info also hides the arrow buttons.
     */
    private void updateInfo() {
        mIpcamViewer.toggleInfo();
        if (AppInfo.info()) {
            showInfo();
            hidePTZArrowControls();
        } else {
            hideInfo();
        }
    }

    /**
     * Only redraws the sound icon from AppInfo; it does not change the mute state.
     */
    public void mute() {
        mSoundBtn.setBackgroundResource(!AppInfo.mute() ? R.drawable.btn_sounds
                : R.drawable.btn_soundoff);
    }

    private void updateSound() {
        mute();
    }

    /**
     * Points the shared push-to-talk controller at this page's handler and listener before
     * connecting, so talk state events reach this page and not an earlier one.
     */
    private void startconnect() {
        Push2TalkController.getInstance().setUIHandler(mHandler);
        Push2TalkController.getInstance().setOnTalkListener(this);
        initMute();
        connect();
    }

    /**
     * Connects playback. It re-enables rotation on phones, clears the fullscreen flag and takes
     * the current mute state. The controller is reused per MAC from CameraControllerProvider, or
     * created and registered, so leaving and reopening keeps one controller per device.
     */
    private void connect() {
        if (!DeviceInfo.isTablet(context)) {
            orientationDetectorListener.enable();
        }
        goToFullScreen = false;

        mMute = AppInfo.mute();

        CameraController controller = CameraControllerProvider.getInstance()
                .getCameraControllerByMac(mDevice.getMac());
        if (controller == null) {
            controller = new CameraController(getContext(), mDevice);
            CameraControllerProvider.getInstance().addCameraController(
                    mDevice.getMac(), controller);
        } else {
            controller.setDevice(mDevice);
        }
        controller.setPlayMode(AVPlayer.PlayMode.STREAMING);
        MyDlinkCamViewer.setPlayMode(controller, AVPlayer.PlayMode.STREAMING);
        mIpcamViewer.setDevice(mDevice);
        mIpcamViewer.setCameraController(controller);
        // The video output and state listener are bound only when the viewer is not already
        // registered for this play mode, so a reused viewer is not bound twice.
        if (!MyDlinkCamViewer.checkCamViewer(mIpcamViewer)) {
            Loger.d("----------!MyDlinkCamViewer.checkCamViewer(mIpcamViewer)  setVideoPlayView");
            controller.setVideoPlayView(mIpcamViewer.getSurfaceView(),
                    mIpcamViewer.getZoomTextureView());
            controller.setPlayerStateListener(mIpcamViewer);
            MyDlinkCamViewer
                    .setCamViewer(mIpcamViewer, controller.getPlayMode());
        }

        controller.start();
        // mController is assigned only after start(), so callbacks that check it for null see it
        // set only once a start was requested.
        mController = controller;
        SurfaceTexture savedSurfaceTexture = mController.getmSavedSurfaceTexture();
        // A saved SurfaceTexture is reattached with the device's aspect ratio. Example: 1280 by
        // 720 gives 1.777..., and the float casts avoid integer division, which would give 1.
        if (mIpcamViewer.getZoomTextureView() != null && savedSurfaceTexture != null) {
            mIpcamViewer.resetTextureView();
            int width = mDevice.getResolutionWidth();
            int height = mDevice.getResolutionHeight();
            float ratio = (float) width / (float) height;
            mIpcamViewer.getZoomTextureView().setVideoWidthHeightRatio(ratio, width, height);
            Loger.d("----------camlivepage textureView.setSurfaceTexture(surfaceTexture)");
            mIpcamViewer.getZoomTextureView().setSurfaceTexture(savedSurfaceTexture);
            mController.notifyVideo();
        }
        updateInfo();

        updateSound();
        // When the controller supports electronic zoom, its first-done flag is reset and each zoom
        // gesture is logged as an analytics event.
        EptzUtil eptzUtil = mController.getEptz();
        if (eptzUtil != null) {
            eptzUtil.resetEptzFirstDoneStatus();
            eptzUtil
                    .setEptzActionListener(new EptzUtil.EptzActionListener() {

                        @Override
                        public void eptzDone() {
                            GATrackerUtil.trackEvent("ui_action", "scale_surfaceview", "eptz", 1);
                        }
                    });
        }
    }

    //babycam status
    public void updateBabyCamStatus() {
        if(isShowBabycamStatus() && mController != null) {
            mController.getTempDetection(new TempDetectionController.OnTempDetectionListener() {
                @Override
                public void onTempDetection(List<String> ret) {
                    if (ret != null) {
                        // The unit is read from list entry 5 as "key=value", so the list must hold
                        // at least six entries; "C" and "F" each post their own message, and other
                        // units post nothing.
                        String unit = parseTempType(ret.get(5));
                        if (unit != null) {
                            if ("C".equals(unit)) {
                                mHandler.sendMessage(mHandler.obtainMessage(BABYCAM_C, AppEnum.BABY_STATUS));
                            } else if ("F".equals(unit)) {
                                mHandler.sendMessage(mHandler.obtainMessage(BABYCAM_F, AppEnum.BABY_STATUS));
                            }
                        }
                    }
                }
            });
            mController.getStatusDetection(true, new BabyCamStatusController.OnStatusDectionListener() {
                @Override
                public void onStatusDetection(Map<String, String> ret) {
                    if (ret != null) {
                        // Each key is applied only when present; a value outside the listed words
                        // leaves the field unchanged but still posts its refresh message.
                        String mdValue = ret.get("md1");
                        String sdValue = ret.get("audio_detected");
                        String tdValue = ret.get("td");
                        String tpCValue = ret.get("tpC");
                        String tpFValue = ret.get("tpF");
                        if (mdValue != null) {

                            if (mdValue.equals("on")) {
                                mDevice.mCapStatus.motionDetection = true;
                            }
                            if (mdValue.equals("off")) {
                                mDevice.mCapStatus.motionDetection = false;
                            }
                            mHandler.sendMessage(mHandler.obtainMessage(BABYCAM_MD_STATUS, AppEnum.BABY_STATUS));
                        }
                        if (sdValue != null) {

                            if (sdValue.equals("on")) {
                                mDevice.mCapStatus.soundDetection = true;
                            }
                            if (sdValue.equals("off")) {
                                mDevice.mCapStatus.soundDetection = false;
                            }
                            mHandler.sendMessage(mHandler.obtainMessage(BABYCAM_SD_STATUS, AppEnum.BABY_STATUS));
                        }
                        if (tdValue != null) {

                            // Temperature state is encoded as disable 0, normal 1, cold -1, hot 2
                            // before the viewer shows it.
                            if (tdValue.equals("disable")) {
                                mDevice.mCapStatus.tempDetection = 0;
                            }
                            if (tdValue.equals("normal")) {
                                mDevice.mCapStatus.tempDetection = 1;
                            }
                            if (tdValue.equals("cold")) {
                                mDevice.mCapStatus.tempDetection = -1;
                            }
                            if (tdValue.equals("hot")) {
                                mDevice.mCapStatus.tempDetection = 2;
                            }
                            mHandler.sendMessage(mHandler.obtainMessage(BABYCAM_TD_STATUS, AppEnum.BABY_STATUS));
                        }
                        // Temperature readings are stored only; the BABYCAM_C or BABYCAM_F message
                        // from the unit query is what pushes them to the viewer.
                        if (tpCValue != null) {
                            mDevice.mCapStatus.tempC = tpCValue;
                        }
                        if (tpFValue != null) {
                            mDevice.mCapStatus.tempF = tpFValue;
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the text after the first "=", for example "unit=C" gives "C". Null, blank or
     * "="-free input gives null, and a trailing "=" gives an empty string.
     */
    protected String parseTempType(String unit) {
        if (unit != null && !unit.trim().equals("") && unit.contains("=")) {
            String UNIT_TAG = "=";
            return unit.substring(unit.indexOf(UNIT_TAG) + UNIT_TAG.length());
        }
        return null;
    }

    /**
     * Double tap while playing and not binding: phones pause and rotate to the other orientation
     * after 50 ms, and tablets go fullscreen.
     */
    @Override
    public void onCamViewerDoubliClick(MyDlinkCamViewer camViewer, AdvancedDevice device) {
        if (!isDeviceBinding && null != mController
                && AVPlayer.PlayerState.STATE_PLAY == mController.getPlayerState()) {
            if (!DeviceInfo.isTablet(context)) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mController.pauseVideo();
                    hidePortraitView();
                    changeScreenHandle.sendEmptyMessageDelayed(1, 50);
                } else {
                    mController.pauseVideo();
                    hideLandscapeView();
                    changeScreenHandle.sendEmptyMessageDelayed(2, 50);
                }
            } else {
                showFullscreen();
            }
        }

    }

    /**
     * Single tap while playing toggles the overlays around the video. Tablets close any open
     * panel, toggle the arrows in arrow mode and turn info off. Phone landscape shows or hides the
     * bottom bar, while phone portrait closes panels and toggles the arrows.
     */
    @Override
    public void onCamViewerClicked(MyDlinkCamViewer camViewer,
                                   AdvancedDevice device) {
        if (isCameraPlaying()) {
            if (DeviceInfo.isTablet(getContext())) {
                // The default child not being visible means a panel is open, so the tap closes it.
                if (mMainFlipper.getChildAt(BANNER_DEFAULT_INDEX).getVisibility() != View.VISIBLE) {
                    clearSelectedButtons();
                }
                // for arrow ptz of tablet
                if (mController != null
                        && mController.getPlayerState() == AVPlayer.PlayerState.STATE_PLAY
                        && mController.getDevice().features.ptz) {
                    if (mPTZMode.getBoolean("arrowmode", false)) {

                        // Arrows toggle per tap; info is switched off before they show, since both
                        // cover the video.
                        if (isPTZArrowControls) {
                            hidePTZArrowControls();
                        } else {
                            if (AppInfo.info()) {
                                AppInfo.setInfo(false);
                                updateInfo();
                            }
                            showPTZArrowControls();
                            autoDisappearPopup();
                        }
                    }
                }
                if (AppInfo.info()) {
                    AppInfo.setInfo(false);
                    updateInfo();
                }

            } else {
                if (isLandscape) {
                    // A hidden landscape bar comes back on the function bar, and in arrow mode the
                    // arrows return with the 5-second hide timer.
                    if (mMainFlipper.getVisibility() == View.GONE) {
                        mMainFlipper.setVisibility(View.VISIBLE);
                        resetFunctionBar();
                        // ptz arrow controls
                        if (mController != null
                                && mController.getDevice().features.ptz) {
                            if (mPTZMode.getBoolean("arrowmode", false)) {
                                if (AppInfo.info()) {
                                    AppInfo.setInfo(false);
                                    updateInfo();
                                }
                                showPTZArrowControls();
                                autoDisappearPopup();
                            }
                        }

                    } else {
                        // With an option panel open, the tap only closes it; a tap on the plain
                        // function bar hides the whole bar and, in arrow mode, the arrows too.
                        if (mMainFlipper
                                .getChildAt(PTZ_PRESET_BAR_INDEX_FOR_PHONE)
                                .getVisibility() == View.VISIBLE
                                || mMainFlipper
                                .getChildAt(LULLABY_BAR_INDEX_FOR_PHONE)
                                .getVisibility() == View.VISIBLE
                                || mMainFlipper
                                .getChildAt(NIGHT_MODE_INDEX_FOR_PHONE)
                                .getVisibility() == View.VISIBLE
                                || mMainFlipper
                                .getChildAt(VIEW_MODE_INDEX_FOR_PHONE)
                                .getVisibility() == View.VISIBLE
                                || mMainFlipper.getChildAt(HD_MODE_INDEX_FOR_PHONE)
                                .getVisibility() == View.VISIBLE
                                || mMainFlipper
                                .getChildAt(WHITE_LIGHT_INDEX_FOR_PHONE)
                                .getVisibility() == View.VISIBLE
                                || mMainFlipper
                                .getChildAt(PTZ_MODE_INDEX_FOR_PHONE)
                                .getVisibility() == View.VISIBLE) {
                            setFlipperVerticalAnimations(true);
                            resetFunctionBar();
                        } else {
                            mMainFlipper.setVisibility(View.GONE);
                        }
                        // ptz arrow controls
                        if (mController != null
                                && mController.getDevice().features.ptz) {
                            if (mPTZMode.getBoolean("arrowmode", false)) {
                                hidePTZArrowControls();
                            }
                        }
                    }
                } else {
                    // Portrait taps turn info off, and close the banner when it is not on its
                    // default child.
                    if (mFunctionBannerFlipper.getVisibility() == View.VISIBLE) {
                        AppInfo.setInfo(false);
                        updateInfo();
                        if (mFunctionBannerFlipper
                                .getChildAt(FUNCTION_BAR_INDEX_FOR_PHONE)
                                .getVisibility() != View.VISIBLE) {
                            clearSelectedButtons();
                        }
                    }
                    if (mController != null
                            && mController.getPlayerState() == AVPlayer.PlayerState.STATE_PLAY
                            && mController.getDevice().features.ptz) {
                        if (mPTZMode.getBoolean("arrowmode", false)) {

                            if (isPTZArrowControls) {
                                hidePTZArrowControls();
                            } else {
                                if (AppInfo.info()) {
                                    AppInfo.setInfo(false);
                                    updateInfo();
                                }
                                showPTZArrowControls();
                                autoDisappearPopup();
                            }
                        }
                    }

                    // The presets, lullaby and night panels at children 1 to 3 of the main flipper
                    // are closed back to the function bar.
                    if (mMainFlipper
                            .getChildAt(PTZ_PRESET_BAR_INDEX_FOR_PHONE)
                            .getVisibility() == View.VISIBLE
                            || mMainFlipper
                            .getChildAt(LULLABY_BAR_INDEX_FOR_PHONE)
                            .getVisibility() == View.VISIBLE
                            || mMainFlipper
                            .getChildAt(NIGHT_MODE_INDEX_FOR_PHONE)
                            .getVisibility() == View.VISIBLE) {
                        setFlipperVerticalAnimations(true);
                        resetFunctionBar();
                    }
                }
            }
        }
    }

    /**
     * True only while a controller exists and its player reports STATE_PLAY.
     */
    public boolean isCameraPlaying() {
        return null != mController
                && AVPlayer.PlayerState.STATE_PLAY == mController
                .getPlayerState();
    }

    @Override
    public void onCamConnecting(MyDlinkCamViewer camViewer, AdvancedDevice device) {
        // A new connection attempt hides any countdown from the previous session.
        showRelayBar(false);
    }

    /**
     * Runs when video starts. It counts the play for rating and refreshes the resolution icon. For
     * cameras it queries each supported feature, using the device-read features for local devices
     * and the JSON ones otherwise. It then enables the toolbar, auto-scrolls the phone toolbar
     * once and refreshes baby-cam status.
     */
    @Override
    public void onCamPlay() {
        if (mController != null) {
            checkRatingNum();
            updateResolution();
            if (mDevice.getDeviceType() == AdvancedDevice.DeviceType.CAMERA_DEVICE) {
                AdvancedDevice.Features fs;
                if (mDevice.isLocalDevice()) {
                    fs = mDevice.features;
                } else {
                    fs = mDevice.jsonFeatures;
                }
                if (fs.speaker || fs.fullDuplex) {
                    updateTwoWayAudio();
                }
                if (fs.viewMode) {
                    updateViewMode();
                }
                if (fs.nightMode) {
                    updateNightMode();
                }
                if (fs.ptz) {
                    updatePTZ();
                    // In gesture mode the preset button stays off until PTZ_ACTION_INFO enables it
                    // for a device that has presets.
                    if (!mPTZMode.getBoolean("arrowmode", false)) {
                        setPtzBtnEnable(false);
                    }
                }
                if (fs.whiteLight) {
                    updateWhiteLight();
                }
            }
            setToolArrowEnabled(true);
            if (hscrollview_toolbar != null && !DeviceInfo.isTablet(getContext())) {
                autoScroll.post(scrollRunnable);
            }
            // babycam status
            updateBabyCamStatus();
            initBabycamStatus();
        }

    }

    @Override
    public void onCamStop() {
        // Stopped video disables controls. The resolution is cleared unless going fullscreen, so
        // showHD reloads the saved value on the next play.
        setToolArrowEnabled(false);
        if (mDevice != null && !goToFullScreen) {
            mDevice.setResolutionType(null);
        }
    }

    @Override
    public void onCountDown(int sec) {
        // The countdown is visible at 60 seconds or fewer: 61 hides it and 60 shows "60 s". At 0
        // the controls are disabled as well.
        if (sec <= 60) {
            showRelayBar(true);
        } else {
            showRelayBar(false);
        }
        if (sec == 0) {
            setToolArrowEnabled(false);
        }
        showRemainSecs(sec);
    }

    @Override
    public void onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Second half of the fullscreen hand-off: once the texture is gone, the fullscreen
        // activity can take over the stream.
        if (goToFullScreen) {
            startFullScreen();
        }
    }

    @Override
    public void onPT() {
        // Any PTZ gesture on the video switches the info overlay off so it does not cover the
        // movement.
        if (AppInfo.info()) {
            AppInfo.setInfo(false);
            updateInfo();
        }

    }

    @Override
    public void onPageScrolled(int pageIndex, float offsetX, int i1) {
    }

    @Override
    public void onPageSelected(int pageIndex) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    private void handleInfoClick() {
        // Flips the global info flag, then redraws the overlay and the button.
        AppInfo.setInfo(!AppInfo.info());
        updateInfo();
    }

    private void handleMuteClick() {
        // Flips the global mute, redraws the icon and remembers the new state as the user's
        // choice.
        AppInfo.setMute(!AppInfo.mute());
        updateSound();
        mMute = AppInfo.mute();
    }

    public void handleSnapshotClick(View v) {
        // Takes a snapshot of the given video view; nothing happens before a controller exists.
        if (mController != null) {
            mController.snapShot(v);
        }
    }

    private void showMessage(String text) {
        // Shows text in the page's message box if the layout has one.
        MsgBox msgBox = (MsgBox) findViewById(R.id.live_txt_hint);
        if (msgBox != null) {
            msgBox.show(text);
        }
    }

    /**
     * Keeps the UI in step with talk state. Idle unchecks the toggle. Talking in half duplex mutes
     * playback through AppInfo, while full duplex unmutes the player directly. Both then redraw
     * the icon and show how to stop talking.
     */
    @Override
    public void onStateChanged(Push2TalkController.TalkState state) {
        Loger.d("[debug] state: " + state.name());
        switch (state) {
            case P2T_IDLE:
                mTalkieBtn.setChecked(false);
                break;
            case P2T_TALKING:
                if (!mDevice.getFullDuplexStatus()) {
                    AppInfo.setMute(true);
                    mute();
                } else {
                    AVPlayer.setMute(false);
                    mute();
                }
                showMessage(getContext().getString(
                        R.string.two_way_audio_stop_talk_notice));
                break;
            default:
                break;
        }

    }

    @Override
    public void onStateError(Push2TalkController.TalkError error) {
        // Errors matter only while a talk attempt is active. Player mute returns to the saved
        // choice, and busy or bad-server errors show a message; other errors stay silent.
        if (mTryStartTalk) {
            AVPlayer.setMute(mMute);
            updateSound();
            String msg = null;
            switch (error) {
                case SERVICEBUSY:
                    msg = getContext().getString(
                            R.string.two_way_audio_conflict);
                    break;
                case BADSERVER:
                    msg = getContext().getString(
                            R.string.two_way_audio_occupy_fail);
                    break;
            }
            if (msg != null) {
                showMessage(msg);
            }
        }
    }

    @Override
    public void onCamViewerFling(int flingFlag) {
    }

    /**
     * Back in phone landscape returns to portrait. Otherwise, unless binding, the host is told to
     * show the default page and phones also close this page. During binding the key is consumed
     * without action. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !DeviceInfo.isTablet(getContext())) {
                changeToPortrait();
            } else {
                if (!isDeviceBinding) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("defaultPage", true);
                    notifyResponder(bundle);
                    if (!DeviceInfo.isTablet(getContext())) {
                        this.stopPage();
                    }
                }
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Runs the delayed orientation switch: 1 goes landscape, 2 goes portrait. It does nothing once
     * the page is no longer alive, since the 50 ms delay can outlast the page.
     */
    private Handler changeScreenHandle = new Handler() {
        public void handleMessage(Message msg) {
            if (!CamlivePage.this.isAlive())
                return;

            switch (msg.what) {
                case 1:
                    changeToLandscape();
                    break;
                case 2:
                    changeToPortrait();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Prepares PTZ data in three independent parts: current position, preset list and pan/tilt
     * span. A part with cached data counts as done at once; otherwise it is fetched
     * asynchronously. Each completion calls handerPtzInit, so the INFO message goes out only after
     * the last part lands. Devices without ptz and with old firmware get PTZ_NOT_SUPPORT instead.
     */
    private void updatePTZ() {
        mPtzPresetList = mDevice.getPtzInfo().getPresets();
        if (!mDevice.features.ptz && !mDevice.is_fw_uptodate()) {
            mHandler.sendMessage(mHandler.obtainMessage(PTZ_NOT_SUPPORT, AppEnum.PTZ_ACTION));
        } else {

            // -1 for pan or tilt means the position is not known yet and must be read from the
            // device.
            if (mDevice.getPtzInfo().getPan() == -1 || mDevice.getPtzInfo().getTilt() == -1) {
                mController.initPtzPosition(new PtzController.OnPTZPositionListener() {

                    @Override
                    public void onPTZPosition(boolean ret) {
                        isInitPositionFinish = true;
                        isInitPositionSuccess = ret;
                        handerPtzInit();
                    }
                });
            } else {
                isInitPositionFinish = true;
                isInitPositionSuccess = true;
                handerPtzInit();
            }

            // Presets are fetched only until one fetch succeeds; either way getPtzHome may then
            // add a center entry.
            if (!mDevice.mCapStatus.ptzPresetSuccess) {
                mController.initPTZPresetList(new PtzController.OnPTZPresetListener() {

                    @Override
                    public void onPTZPreset(boolean ret) {
                        isInitPresetFinish = true;
                        mDevice.mCapStatus.ptzPresetSuccess = ret;
                        getPtzHome();
                        handerPtzInit();
                    }

                });
            } else {
                isInitPresetFinish = true;
                getPtzHome();
                handerPtzInit();
            }

            // Any -1 bound means the span is unknown and must be read before the viewer can map
            // positions.
            if (mDevice.getPtzInfo().getPanMax() == -1
                    || mDevice.getPtzInfo().getPanMin() == -1
                    || mDevice.getPtzInfo().getTiltMax() == -1
                    || mDevice.getPtzInfo().getTiltMin() == -1) {
                mController.initPtzSpan(new PtzController.OnPTZSpanListener() {

                    @Override
                    public void onPTZSpan(boolean ret) {
                        isInitSpanFinish = true;
                        isInitSpanSuccess = ret;
                        handerPtzInit();
                    }
                });
            } else {
                isInitSpanFinish = true;
                isInitSpanSuccess = true;
                handerPtzInit();
            }
        }
    }

    /**
     * Ensures the preset list has an entry named with the localized center string. If no preset
     * has that name, which includes an empty list, the home position is read asynchronously and
     * appended as that entry. Example: presets "Door" and "Window" get a third entry, center.
     * handerPtzInit then runs again so the viewer sees the new entry.
     */
    private void getPtzHome() {
        boolean needAddCenter = true;
        final String center = getResources().getString(R.string.ptz_preset_center);
        if (mDevice.getPtzInfo().getPresets().size() == 0) {
            needAddCenter = true;
        } else {
            List<PtzPreset> presets = mDevice.getPtzInfo().getPresets();
            for (PtzPreset p : presets) {
                if (center.equals(p.getPresetName())) {
                    needAddCenter = false;
                    break;
                }
            }
        }
        if (needAddCenter) {
            mController.getHomePosition(new PtzController.OnPTZHomePositionListener() {
                @Override
                public void onPTZHomePosition(int Pan, int Tilt) {
                    PtzPreset p2 = new PtzPreset();
                    p2.setPresetName(center);
                    p2.setPan(Pan);
                    p2.setTilt(Tilt);
                    mDevice.getPtzInfo().getPresets().add(p2);
                    handerPtzInit();
                }
            });
        }
    }

    /**
     * Posts PTZ_ACTION_INFO when span, presets and position have finished and span and position
     * succeeded. Because getPtzHome also calls it, INFO can be posted more than once.
     */
    private void handerPtzInit() {
        if (isInitSpanFinish && isInitPresetFinish && isInitPositionFinish && isInitSpanSuccess && isInitPositionSuccess) {
            mHandler.sendMessage(mHandler.obtainMessage(PTZ_ACTION_INFO, AppEnum.PTZ_ACTION));
        }
    }

    /**
     * Builds the preset adapter over the device's presets. The same view id is a GridView on
     * tablets and a ListView on phones. A click highlights the item, closes the panel, shows the
     * target viewer and sends the move. A successful move animates after 20 ms, and the viewer
     * hides 2 seconds after the latest move result because earlier hide messages are removed
     * first.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initPtzPresetList() {
        if (DeviceInfo.isTablet(getContext())) {
            ptzPresetGridView = (GridView) findViewById(R.id.ptz_preset_listview);
        } else {
            ptzPresetListView = (ListView) findViewById(R.id.ptz_preset_listview);
        }
        mPtzPresetList = mDevice.getPtzInfo().getPresets();
        final PtzPresetAdapter ptzAdapter = new PtzPresetAdapter(getContext(),
                mPtzPresetList);

        if (DeviceInfo.isTablet(getContext())) {
            ptzPresetGridView.setAdapter(ptzAdapter);
            ptzPresetGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            ptzPresetGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ptzAdapter.clearSelectItems();
                    ptzAdapter.setSelectItem(position);
                    ptzPresetGridView.setItemChecked(position, true);
                    resetFunctionBar();

                    final int toPan = mPtzPresetList.get(position).getPan();
                    final int toTilt = mPtzPresetList.get(position).getTilt();

                    mHandler.sendMessage(mHandler.obtainMessage(PTZ_ACTION_SHOW_VIEWER, toPan, toTilt, AppEnum.PTZ_ACTION));

                    mController.changePtzPosition(toPan, toTilt, new PtzController.OnPTZMoveListener() {

                        @Override
                        public void onPTZMove(boolean ret) {
                            if (ret) {
                                mHandler.sendMessageDelayed(mHandler.obtainMessage(PTZ_ACTION_MOVE, AppEnum.PTZ_ACTION), 20);
                            }
                            mHandler.removeMessages(PTZ_ACTION_HIDE_VIEWER);

                            mHandler.sendMessageDelayed(mHandler.obtainMessage(PTZ_ACTION_HIDE_VIEWER, AppEnum.PTZ_ACTION), 2000);
                        }
                    });
                }
            });
        } else {
            ptzPresetListView.setAdapter(ptzAdapter);
            ptzPresetListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            ptzPresetListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            ptzAdapter.clearSelectItems();
                            ptzAdapter.setSelectItem(position);
                            ptzPresetListView.setItemChecked(position, true);
                            resetFunctionBar();

                            final int toPan = mPtzPresetList.get(position).getPan();
                            final int toTilt = mPtzPresetList.get(position).getTilt();

                            mHandler.sendMessage(mHandler.obtainMessage(PTZ_ACTION_SHOW_VIEWER, toPan, toTilt, AppEnum.PTZ_ACTION));
                            mController.changePtzPosition(toPan, toTilt,
                                    new PtzController.OnPTZMoveListener() {

                                        @Override
                                        public void onPTZMove(boolean ret) {
                                            if (ret) {
                                                mHandler.sendMessageDelayed(mHandler.obtainMessage(PTZ_ACTION_MOVE, AppEnum.PTZ_ACTION), 20);
                                            }
                                            mHandler.removeMessages(PTZ_ACTION_HIDE_VIEWER);

                                            mHandler.sendMessageDelayed(mHandler.obtainMessage(PTZ_ACTION_HIDE_VIEWER, AppEnum.PTZ_ACTION), 2000);
                                        }
                                    });
                        }
                    });
        }

    }

    /**
     * Draws the view mode icon: -1 and 10 show the problem icon, 1 to 6 show their layout, and
     * other values keep the current icon. It always re-enables the toolbar and arrows, which
     * handlerViewMode disabled.
     */
    public void setViewMode(int mode) {
        switch (mode) {
            case -1:
                mViewModeBtn
                        .setBackgroundResource(R.drawable.btn_viewmode_problem);
                break;
            case 10:
                mViewModeBtn
                        .setBackgroundResource(R.drawable.btn_viewmode_problem);
                break;
            case 1:
                mViewModeBtn.setBackgroundResource(R.drawable.btn_viewmode_1o);
                break;
            case 2:
                mViewModeBtn.setBackgroundResource(R.drawable.btn_viewmode_1r);
                break;
            case 3:
                mViewModeBtn.setBackgroundResource(R.drawable.btn_viewmode_2p);
                break;
            case 4:
                mViewModeBtn
                        .setBackgroundResource(R.drawable.btn_viewmode_1o3r);
                break;
            case 5:
                mViewModeBtn.setBackgroundResource(R.drawable.btn_viewmode_4r);
                break;
            case 6:
                mViewModeBtn.setBackgroundResource(R.drawable.btn_viewmode_1p2r);
                break;
        }
        setToolArrowEnabled(true);
    }

    /**
     * Marks the chosen option, disables controls and closes the panel. The camera is asked only if
     * the mode differs, and its reply, which may differ from the request, is stored and drawn. An
     * unchanged mode is re-posted so the toolbar is enabled again.
     */
    private void handlerViewMode(int viewMode) {
        updateViewModeBanner(viewMode);
        setToolArrowEnabled(false);
        clearSelectedButtons();
        if (mDevice.mCapStatus.viewMode != viewMode) {
            mController.setCurrentViewMode(viewMode,
                    new ViewModeController.OnViewModeListener() {

                        @Override
                        public void onViewMode(int mode) {
                            mDevice.mCapStatus.viewMode = mode;
                            mHandler.sendMessage(mHandler.obtainMessage(mode,
                                    AppEnum.VIEWMODE));
                        }
                    });
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(viewMode,
                    AppEnum.VIEWMODE));
        }
    }

    /**
     * Selects the option button for a mode and clears the others. -1 clears all, and 3 and 6 share
     * the 2p button; the set used follows isLandscape.
     */
    private void updateViewModeBanner(int viewMode) {
        switch (viewMode) {
            case -1:
                if (isLandscape) {
                    mViewMode1rLdBtn.setSelected(false);
                    mViewMode1oLdBtn.setSelected(false);
                    mViewMode2pLdBtn.setSelected(false);
                    mViewMode1o3rLdBtn.setSelected(false);
                    mViewMode4rLdBtn.setSelected(false);
                } else {
                    mViewMode1rBtn.setSelected(false);
                    mViewMode1oBtn.setSelected(false);
                    mViewMode2pBtn.setSelected(false);
                    mViewMode1o3rBtn.setSelected(false);
                    mViewMode4rBtn.setSelected(false);
                }

                break;
            case 1:
                if (isLandscape) {
                    mViewMode1rLdBtn.setSelected(false);
                    mViewMode1oLdBtn.setSelected(true);
                    mViewMode2pLdBtn.setSelected(false);
                    mViewMode1o3rLdBtn.setSelected(false);
                    mViewMode4rLdBtn.setSelected(false);
                } else {
                    mViewMode1rBtn.setSelected(false);
                    mViewMode1oBtn.setSelected(true);
                    mViewMode2pBtn.setSelected(false);
                    mViewMode1o3rBtn.setSelected(false);
                    mViewMode4rBtn.setSelected(false);
                }

                break;
            case 2:
                if (isLandscape) {
                    mViewMode1rLdBtn.setSelected(true);
                    mViewMode1oLdBtn.setSelected(false);
                    mViewMode2pLdBtn.setSelected(false);
                    mViewMode1o3rLdBtn.setSelected(false);
                    mViewMode4rLdBtn.setSelected(false);
                } else {
                    mViewMode1rBtn.setSelected(true);
                    mViewMode1oBtn.setSelected(false);
                    mViewMode2pBtn.setSelected(false);
                    mViewMode1o3rBtn.setSelected(false);
                    mViewMode4rBtn.setSelected(false);
                }
                break;
            case 3:
            case 6:
                if (isLandscape) {
                    mViewMode1rLdBtn.setSelected(false);
                    mViewMode1oLdBtn.setSelected(false);
                    mViewMode2pLdBtn.setSelected(true);
                    mViewMode1o3rLdBtn.setSelected(false);
                    mViewMode4rLdBtn.setSelected(false);
                } else {
                    mViewMode1rBtn.setSelected(false);
                    mViewMode1oBtn.setSelected(false);
                    mViewMode2pBtn.setSelected(true);
                    mViewMode1o3rBtn.setSelected(false);
                    mViewMode4rBtn.setSelected(false);
                }

                break;
            case 4:
                if (isLandscape) {
                    mViewMode1rLdBtn.setSelected(false);
                    mViewMode1oLdBtn.setSelected(false);
                    mViewMode2pLdBtn.setSelected(false);
                    mViewMode1o3rLdBtn.setSelected(true);
                    mViewMode4rLdBtn.setSelected(false);
                } else {
                    mViewMode1rBtn.setSelected(false);
                    mViewMode1oBtn.setSelected(false);
                    mViewMode2pBtn.setSelected(false);
                    mViewMode1o3rBtn.setSelected(true);
                    mViewMode4rBtn.setSelected(false);
                }

                break;
            case 5:
                if (isLandscape) {
                    mViewMode1rLdBtn.setSelected(false);
                    mViewMode1oLdBtn.setSelected(false);
                    mViewMode2pLdBtn.setSelected(false);
                    mViewMode1o3rLdBtn.setSelected(false);
                    mViewMode4rLdBtn.setSelected(true);
                } else {
                    mViewMode1rBtn.setSelected(false);
                    mViewMode1oBtn.setSelected(false);
                    mViewMode2pBtn.setSelected(false);
                    mViewMode1o3rBtn.setSelected(false);
                    mViewMode4rBtn.setSelected(true);
                }

                break;
        }
    }

    /**
     * Old firmware without the feature stores 10, which draws the problem icon and makes the
     * button offer an upgrade. A known mode is posted as is. -1 starts the mount type and view
     * mode queries, and the VIEWMODE message waits until both have answered.
     */
    private void updateViewMode() {
        if (!mDevice.features.viewMode && !mDevice.is_fw_uptodate()) {
            mDevice.mCapStatus.viewMode = 10;
            mHandler.sendMessage(mHandler.obtainMessage(10, AppEnum.VIEWMODE));
        } else {
            if (mDevice.mCapStatus.viewMode != -1) {
                mHandler.sendMessage(mHandler.obtainMessage(mDevice.mCapStatus.viewMode, AppEnum.VIEWMODE));
            } else {
                // mount type and view mode are fetched separately; the banner is updated once both are known
                mController.getCurrentMountType(new ViewModeController.OnMountTypeListener() {

                    @Override
                    public void onMountType(int mountType) {
                        isGetMountTypeSuccess = true;
                        Loger.d("mountType = " + mountType);
                        mDevice.mCapStatus.mountMode = mountType;
                        if (isGetMountTypeSuccess && isGetViewModeSuccess) {
                            mHandler.sendMessage(mHandler.obtainMessage(mDevice.mCapStatus.viewMode,
                                    AppEnum.VIEWMODE));
                        }

                    }
                });
                mController.getCurrentViewMode(new ViewModeController.OnViewModeListener() {

                    @Override
                    public void onViewMode(int mode) {
                        isGetViewModeSuccess = true;
                        Loger.d("viewMode = " + mode);
                        mDevice.mCapStatus.viewMode = mode;
                        if (isGetMountTypeSuccess && isGetViewModeSuccess) {
                            mHandler.sendMessage(mHandler.obtainMessage(mDevice.mCapStatus.viewMode,
                                    AppEnum.VIEWMODE));
                        }
                    }

                });
            }
        }

    }

    /**
     * Changes resolution only when the current one is known and differs. It then stores the new
     * type, stops the stream, saves the choice and rebuilds the video after 50 ms through
     * RESET_TEXTUREVIEW. Otherwise it just re-enables the controls.
     */
    private void handleHDMode(AdvancedDevice.ResolutionType type) {
        updateHDModeBanner(type);
        setToolArrowEnabled(false);
        clearSelectedButtons();
        AdvancedDevice.ResolutionType rtype = mDevice.getResolutionType();
        if (rtype != null && rtype != type) {
            mDevice.setResolutionType(type);
            mController.stop(false);
            mController.setSavedResolution();
            mHandler.sendMessageDelayed(mHandler.obtainMessage(0, AppEnum.RESET_TEXTUREVIEW), 50);
            return;
        } else {
            setToolArrowEnabled(true);
        }
    }

    /**
     * Marks one resolution option; a null type is shown as 240p.
     */
    private void updateHDModeBanner(AdvancedDevice.ResolutionType type) {
        if (type == null) {
            type = AdvancedDevice.ResolutionType.P240;
        }
        switch (type) {
            case P240:
                if (isLandscape) {
                    mHDMode240LdBtn.setSelected(true);
                    mHDMode480LdBtn.setSelected(false);
                    mHDMode720LdBtn.setSelected(false);
                    mHDModehdLdBtn.setSelected(false);
                } else {
                    mHDMode240Btn.setSelected(true);
                    mHDMode480Btn.setSelected(false);
                    mHDMode720Btn.setSelected(false);
                    mHDModehdBtn.setSelected(false);
                }

                break;
            case P480:
                if (isLandscape) {
                    mHDMode240LdBtn.setSelected(false);
                    mHDMode480LdBtn.setSelected(true);
                    mHDMode720LdBtn.setSelected(false);
                    mHDModehdLdBtn.setSelected(false);
                } else {
                    mHDMode240Btn.setSelected(false);
                    mHDMode480Btn.setSelected(true);
                    mHDMode720Btn.setSelected(false);
                    mHDModehdBtn.setSelected(false);
                }

                break;
            case P720:
                if (isLandscape) {
                    mHDMode240LdBtn.setSelected(false);
                    mHDMode480LdBtn.setSelected(false);
                    mHDMode720LdBtn.setSelected(true);
                    mHDModehdLdBtn.setSelected(false);
                } else {
                    mHDMode240Btn.setSelected(false);
                    mHDMode480Btn.setSelected(false);
                    mHDMode720Btn.setSelected(true);
                    mHDModehdBtn.setSelected(false);
                }

                break;
            case HD:
                if (isLandscape) {
                    mHDMode240LdBtn.setSelected(false);
                    mHDMode480LdBtn.setSelected(false);
                    mHDMode720LdBtn.setSelected(false);
                    mHDModehdLdBtn.setSelected(true);
                } else {
                    mHDMode240Btn.setSelected(false);
                    mHDMode480Btn.setSelected(false);
                    mHDMode720Btn.setSelected(false);
                    mHDModehdBtn.setSelected(true);
                }
                break;
        }
    }

    private void updateResolution() {
        // Shown only for devices that report an HD switch.
        if (mDevice != null && mDevice.get_hd()) {
            AdvancedDevice.ResolutionType type = mDevice.getResolutionType();
            showHD(type);
        }
    }

    /**
     * Shows the resolution button and its icon. A null type is first filled from the controller's
     * saved resolution and written back to the device; unexpected types show the 240p icon.
     */
    private void showHD(AdvancedDevice.ResolutionType type) {
    		mHDBtn.setVisibility(View.VISIBLE);

        if (type == null) {
            type = mController.getResolutionTypeBySaved();
            mDevice.setResolutionType(type);
        }
        switch (type) {
            case P240:
                mHDBtn.setBackgroundResource(R.drawable.btn_hd_240p);
                break;
            case P480:
                mHDBtn.setBackgroundResource(R.drawable.btn_hd_480p);
                break;
            case HD:
                mHDBtn.setBackgroundResource(R.drawable.btn_hd_hd);
                break;
            case P720:
                mHDBtn.setBackgroundResource(R.drawable.btn_hd_720p);
                break;
            default:
                mHDBtn.setBackgroundResource(R.drawable.btn_hd_240p);
        }
    }

    /**
     * Shows the resolution options the device lists. 480p, 720p and HD are only ever made visible
     * here, so their starting visibility comes from the layout. 240p is shown and enabled when
     * listed and hidden when not.
     */
    private void checkResolutionList() {
        if (mDevice != null) {
            ArrayList<AdvancedDevice.ResolutionType> hdSwitchList = mDevice.getHdSwitchList();
            if (hdSwitchList != null) {
                if (hdSwitchList
                        .contains(AdvancedDevice.ResolutionType.P480)) {
                    if (isLandscape) {
                        mHDMode480LdBtn.setVisibility(View.VISIBLE);
                    } else {
                        mHDMode480Btn.setVisibility(View.VISIBLE);
                    }

                }
                if (hdSwitchList
                        .contains(AdvancedDevice.ResolutionType.P720)) {
                    if (isLandscape) {
                        mHDMode720LdBtn.setVisibility(View.VISIBLE);
                    } else {
                        mHDMode720Btn.setVisibility(View.VISIBLE);
                    }

                }
                if (hdSwitchList
                        .contains(AdvancedDevice.ResolutionType.HD)) {
                    if (isLandscape) {
                        mHDModehdLdBtn.setVisibility(View.VISIBLE);
                    } else {
                        mHDModehdBtn.setVisibility(View.VISIBLE);
                    }

                }
                if (hdSwitchList
                        .contains(AdvancedDevice.ResolutionType.P240)) {
                    if (isLandscape) {
                        mHDMode240LdBtn.setVisibility(View.VISIBLE);
                        mHDMode240LdBtn.setEnabled(true);
                    } else {
                        mHDMode240Btn.setVisibility(View.VISIBLE);
                        mHDMode240Btn.setEnabled(true);
                    }
                } else {
                    if (isLandscape) {
                        mHDMode240LdBtn.setVisibility(View.GONE);
                    } else {
                        mHDMode240Btn.setVisibility(View.GONE);
                    }
                }
            }

        }
    }

    /**
     * Draws the PTZ style icon: 0 gesture, 1 arrow, matching GESTURE_MODE and ARROW_MODE; other
     * values leave it.
     */
    public void setPTZMode(int ptz) {
        switch (ptz) {
            case 0:
                mPtzModeBtn.setBackgroundResource(R.drawable.btn_liveview_ptz_gesture);
                break;
            case 1:
                mPtzModeBtn.setBackgroundResource(R.drawable.btn_liveview_ptz_arrow);
                break;
        }
    }

    /**
     * Saves the new style with commit, so it is written before the next preference read. Gesture
     * hides the arrows and enables the preset button; arrow shows the arrows, starts the hide
     * timer and disables the preset button. The PTZMODE message then redraws the icon and
     * re-enables controls.
     */
    private void handlePTZMode(final int mode) {
        updatePTZModeBanner(mode);
        setToolArrowEnabled(false);
        clearSelectedButtons();
        if (mode == GESTURE_MODE) {
            mPTZMode.edit().putBoolean("arrowmode", false).commit();
            hidePTZArrowControls();
            setPtzBtnEnable(true);
        } else {
            if (mode == ARROW_MODE) {
                showPTZArrowControls();
                mPTZMode.edit().putBoolean("arrowmode", true).commit();
                autoDisappearPopup();
                setPtzBtnEnable(false);
            }
        }
        mHandler.sendMessage(mHandler.obtainMessage(mode, AppEnum.PTZMODE));
    }

    /**
     * Draws the night mode icon: -1 and 10 show the problem icon, 1 on, 2 off, 3 auto. It always
     * re-enables the toolbar.
     */
    public void setNightMode(int mode) {
        switch (mode) {
            case -1:
                mNightBtn.setBackgroundResource(R.drawable.btn_nightmode_problem);
                break;
            case 10:
                mNightBtn.setBackgroundResource(R.drawable.btn_nightmode_problem);
                break;
            case 1:
                mNightBtn.setBackgroundResource(R.drawable.btn_nightmode_on);
                break;
            case 2:
                mNightBtn.setBackgroundResource(R.drawable.btn_nightmode_off);
                break;
            case 3:
                mNightBtn
                        .setBackgroundResource(R.drawable.btn_nightmode_auto);
                break;
        }
        setToolArrowEnabled(true);
    }

    /**
     * Marks the option, disables controls and closes the panel; the camera is asked only for a
     * different mode, and the reply is stored and drawn. An unchanged mode is re-posted so
     * controls come back.
     */
    private void handleNightMode(int mode) {
        updateNightModeBanner(mode);
        setToolArrowEnabled(false);
        clearSelectedButtons();
        if (mDevice.mCapStatus.nightMode != mode) {
            mController.changeNightMode(mode,
                    new NightModeController.OnNightModeListener() {
                        @Override
                        public void onNightMode(int mode) {
                            mDevice.mCapStatus.nightMode = mode;
                            mHandler.sendMessage(mHandler.obtainMessage(mode, AppEnum.NIGHTMODE));
                        }
                    });
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(mode, AppEnum.NIGHTMODE));
        }
    }

    /**
     * Selects one night option and clears the rest; -1 clears all, and the set used follows
     * isLandscape.
     */
    private void updateNightModeBanner(int mode) {
        switch (mode) {
            case -1:
                if (isLandscape) {
                    mNightModeOnLdBtn.setSelected(false);
                    mNightModeAutoLdBtn.setSelected(false);
                    mNightModeOffLdBtn.setSelected(false);
                } else {
                    mNightModeOnBtn.setSelected(false);
                    mNightModeOffBtn.setSelected(false);
                    mNightModeAutoBtn.setSelected(false);
                }
                break;
            case 1:
                if (isLandscape) {
                    mNightModeOnLdBtn.setSelected(true);
                    mNightModeAutoLdBtn.setSelected(false);
                    mNightModeOffLdBtn.setSelected(false);
                } else {
                    mNightModeOnBtn.setSelected(true);
                    mNightModeOffBtn.setSelected(false);
                    mNightModeAutoBtn.setSelected(false);
                }
                break;
            case 2:
                if (isLandscape) {
                    mNightModeOnLdBtn.setSelected(false);
                    mNightModeAutoLdBtn.setSelected(false);
                    mNightModeOffLdBtn.setSelected(true);
                } else {
                    mNightModeOnBtn.setSelected(false);
                    mNightModeOffBtn.setSelected(true);
                    mNightModeAutoBtn.setSelected(false);
                }

                break;
            case 3:
                if (isLandscape) {
                    mNightModeOnLdBtn.setSelected(false);
                    mNightModeAutoLdBtn.setSelected(true);
                    mNightModeOffLdBtn.setSelected(false);
                } else {
                    mNightModeOnBtn.setSelected(false);
                    mNightModeOffBtn.setSelected(false);
                    mNightModeAutoBtn.setSelected(true);
                }

                break;
        }
    }

    /**
     * Selects the gesture or arrow option in whichever banner set matches the current orientation.
     */
    private void updatePTZModeBanner(int ptz) {
        switch (ptz) {
            case GESTURE_MODE:
                if (isLandscape) {
                    mPTZModeGestureLdBtn.setSelected(true);
                    mPTZModeArrowLdBtn.setSelected(false);
                } else {
                    mPTZModeGestureBtn.setSelected(true);
                    mPTZModeArrowBtn.setSelected(false);
                }

                break;
            case ARROW_MODE:
                if (isLandscape) {
                    mPTZModeGestureLdBtn.setSelected(false);
                    mPTZModeArrowLdBtn.setSelected(true);
                } else {
                    mPTZModeGestureBtn.setSelected(false);
                    mPTZModeArrowBtn.setSelected(true);
                }

                break;
        }
    }

    /**
     * Old firmware without the feature stores 10 (problem icon and upgrade prompt). A known mode
     * is posted, and -1 reads the mode from the camera and stores it.
     */
    private void updateNightMode() {
        if (!mDevice.features.nightMode && !mDevice.is_fw_uptodate()) {
            mDevice.mCapStatus.nightMode = 10;
            mHandler.sendMessage(mHandler.obtainMessage(10, AppEnum.NIGHTMODE));
        } else {
            if (mDevice.mCapStatus.nightMode != -1) {
                mHandler.sendMessage(mHandler.obtainMessage(mDevice.mCapStatus.nightMode, AppEnum.NIGHTMODE));
            } else {
                mController.getNightMode(new NightModeController.OnNightModeListener() {
                    @Override
                    public void onNightMode(int mode) {
                        Loger.d("LiveController", "night mode = " + mode);
                        mDevice.mCapStatus.nightMode = mode;
                        mHandler.sendMessage(mHandler.obtainMessage(mode, AppEnum.NIGHTMODE));
                    }
                });
            }
        }
    }

    /**
     * Draws the white light icon: -1 and 10 show the problem icon, 1 on, 2 off, 3 auto. It always
     * re-enables the toolbar.
     */
    public void setWhiteLight(int whiteLight) {
        switch (whiteLight) {
            case -1:
                mWhiteLightBtn
                        .setBackgroundResource(R.drawable.btn_whitelight_problem);
                break;
            case 10:
                mWhiteLightBtn
                        .setBackgroundResource(R.drawable.btn_whitelight_problem);
                break;
            case 1:
                mWhiteLightBtn
                        .setBackgroundResource(R.drawable.btn_whitelight_on);
                break;
            case 2:
                mWhiteLightBtn
                        .setBackgroundResource(R.drawable.btn_whitelight_off);
                break;
            case 3:
                mWhiteLightBtn
                        .setBackgroundResource(R.drawable.btn_whitelight_auto);
                break;
        }
        setToolArrowEnabled(true);
    }

    /**
     * Same flow as night mode: the option is marked, the camera is asked only for a different
     * value, and the stored reply is drawn.
     */
    private void handleWhiteLight(int mode) {
        updateWhiteBanner(mode);
        setToolArrowEnabled(false);
        clearSelectedButtons();
        if (mDevice.mCapStatus.whiteLightMode != mode) {
            mController.changeWhiteLight(mode,
                    new WhiteLightController.OnWhiteLightListener() {
                        @Override
                        public void onWhiteLight(int mode) {
                            mDevice.mCapStatus.whiteLightMode = mode;
                            mHandler.sendMessage(mHandler.obtainMessage(mode, AppEnum.WHITELIGHT));
                        }
                    });
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(mode, AppEnum.WHITELIGHT));
        }
    }

    /**
     * Selects one white light option and clears the others; -1 clears all.
     */
    private void updateWhiteBanner(int whiteLight) {
        switch (whiteLight) {
            case -1:
                if (isLandscape) {
                    mWhiteLightOnLdBtn.setSelected(false);
                    mWhiteLightOffLdBtn.setSelected(false);
                    mWhiteLightAutoLdBtn.setSelected(false);
                } else {
                    mWhiteLightOnBtn.setSelected(false);
                    mWhiteLightOffBtn.setSelected(false);
                    mWhiteLightAutoBtn.setSelected(false);
                }
                break;
            case 1:
                if (isLandscape) {
                    mWhiteLightOnLdBtn.setSelected(true);
                    mWhiteLightOffLdBtn.setSelected(false);
                    mWhiteLightAutoLdBtn.setSelected(false);
                } else {
                    mWhiteLightOnBtn.setSelected(true);
                    mWhiteLightOffBtn.setSelected(false);
                    mWhiteLightAutoBtn.setSelected(false);
                }

                break;
            case 2:
                if (isLandscape) {
                    mWhiteLightOnLdBtn.setSelected(false);
                    mWhiteLightOffLdBtn.setSelected(true);
                    mWhiteLightAutoLdBtn.setSelected(false);
                } else {
                    mWhiteLightOnBtn.setSelected(false);
                    mWhiteLightOffBtn.setSelected(true);
                    mWhiteLightAutoBtn.setSelected(false);
                }
                break;
            case 3:
                if (isLandscape) {
                    mWhiteLightOnLdBtn.setSelected(false);
                    mWhiteLightOffLdBtn.setSelected(false);
                    mWhiteLightAutoLdBtn.setSelected(true);
                } else {
                    mWhiteLightOnBtn.setSelected(false);
                    mWhiteLightOffBtn.setSelected(false);
                    mWhiteLightAutoBtn.setSelected(true);
                }
                break;
        }
    }

    /**
     * Old firmware without the feature stores 10. A known mode is posted, and -1 reads the mode
     * from the camera first.
     */
    private void updateWhiteLight() {
        if (!mDevice.features.whiteLight && !mDevice.is_fw_uptodate()) {
            mDevice.mCapStatus.whiteLightMode = 10;
            mHandler.sendMessage(mHandler.obtainMessage(10, AppEnum.WHITELIGHT));
        } else {
            if (mDevice.mCapStatus.whiteLightMode != -1) {
                mHandler.sendMessage(mHandler.obtainMessage(mDevice.mCapStatus.whiteLightMode, AppEnum.WHITELIGHT));
            } else {
                mController.getWhiteLight(new WhiteLightController.OnWhiteLightListener() {
                    @Override
                    public void onWhiteLight(int mode) {
                        Loger.d("LiveController", "white light = " + mode);
                        mDevice.mCapStatus.whiteLightMode = mode;
                        mHandler.sendMessage(mHandler.obtainMessage(mode, AppEnum.WHITELIGHT));
                    }
                });
            }
        }
    }

    /**
     * Draws the talk icon: only 1 gets the normal icon; -1, 10 and 2 get the problem icon. Unlike
     * the other setters it leaves the toolbar's enabled state alone.
     */
    private void setTwoWayAudio(int twoWayAudio) {
        switch (twoWayAudio) {
            case -1:
                mTalkieBtn
                        .setBackgroundResource(R.drawable.two_way_audio_problem);
                break;
            case 10:
                mTalkieBtn
                        .setBackgroundResource(R.drawable.two_way_audio_problem);
                break;
            case 1:
                mTalkieBtn.setBackgroundResource(R.drawable.btn_talkie);
                break;
            case 2:
                mTalkieBtn
                        .setBackgroundResource(R.drawable.two_way_audio_problem);
                break;
        }
    }

    /**
     * Acts on the cached talk status: -1 and 2 show the same speaker-off warning. 1 re-registers
     * this page with the shared controller and starts or stops talking by the toggle. Any other
     * value does nothing.
     */
    private void handleTwoWayAudio(Boolean twoWayAudio) {
        switch (mDevice.mCapStatus.twoWayAudio) {
            case -1:
                showTwoWayAudioUnknowDialog();
                break;
            case 2:
                showTwoWayAudioOffDialog();
                break;
            case 1:
                if (twoWayAudio) {
                    Push2TalkController.getInstance().setUIHandler(mHandler);
                    Push2TalkController.getInstance().setOnTalkListener(this);
                    GATrackerUtil.trackEvent("ui_action", "click_twowaybtn", "twoWayAudio", 1);
                    startTalk();
                } else {
                    stopTalk();
                }
                break;
        }
    }

    /**
     * Saves the current mute choice and marks a talk attempt before asking to talk. Talking starts
     * only from the running or idle state, so a tap while already talking does not restart it. The
     * popup hide timer is cancelled.
     */
    private void startTalk() {
        mMute = AppInfo.mute();
        updateSound();
        mTryStartTalk = true;
        if (Push2TalkController.getInstance().getState() == Push2TalkController.TalkState.P2T_RUNNING
                || Push2TalkController.getInstance().getState() == Push2TalkController.TalkState.P2T_IDLE) {
            Push2TalkController.getInstance().startTalk();
        }
        mHandler.removeMessages(0, AppEnum.DISAPPEARPOPUP);
    }

    /**
     * Ends the attempt, restores the mute choice saved by startTalk, stops talking and redraws the
     * icon.
     */
    private void stopTalk() {
        mTryStartTalk = false;
        AppInfo.setMute(mMute);
        Push2TalkController.getInstance().stopTalk();
        updateSound();
    }

    /**
     * Warns that the speaker is off; the dialog shows only while the Activity is not finishing.
     */
    private void showTwoWayAudioOffDialog() {
        String title = getContext().getString(R.string.warning);
        String message = getContext().getString(R.string.two_way_audio_speaker_off);

        final CustomOneDialog oneDialog = new CustomOneDialog((Activity) getContext());
        oneDialog.setMessage(title, message);
        oneDialog.getmDoneButton().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        oneDialog.dismiss();
                    }
                });
        if (!((Activity) getContext()).isFinishing()) {
            oneDialog.show();
        }
    }

    /**
     * Shown for unknown status (-1) with the same speaker-off text as the off case.
     */
    private void showTwoWayAudioUnknowDialog() {
        String title = getContext().getString(R.string.warning);
        String message = getContext().getString(R.string.two_way_audio_speaker_off);

        final CustomOneDialog oneDialog = new CustomOneDialog((Activity) getContext());
        oneDialog.setMessage(title, message);
        oneDialog.getmDoneButton().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        oneDialog.dismiss();
                    }
                });
        if (!((Activity) getContext()).isFinishing()) {
            oneDialog.show();
        }
    }

    /**
     * Syncs the toggle with the shared talk state; while talking, playback is muted. Old firmware
     * without speaker or full duplex stores 10. Otherwise the status is posted or, at -1, queried.
     * Whenever it is 1, the push-to-talk service is started if it is not already running.
     */
    private void updateTwoWayAudio() {
        if (Push2TalkController.getInstance().getState() == Push2TalkController.TalkState.P2T_TALKING) {
            mTalkieBtn.setChecked(true);
            AppInfo.setMute(true);
            updateSound();
        } else {
            mTalkieBtn.setChecked(false);
            updateSound();
        }
        if (!mDevice.features.speaker && !mDevice.features.fullDuplex && !mDevice.is_fw_uptodate()) {
            mDevice.mCapStatus.twoWayAudio = 10;
            mHandler.sendMessage(mHandler.obtainMessage(10, AppEnum.DGTALKIE));
        } else {
            if (mDevice.mCapStatus.twoWayAudio != -1) {
                mHandler.sendMessage(mHandler.obtainMessage(mDevice.mCapStatus.twoWayAudio, AppEnum.DGTALKIE));
                if (1 == mDevice.mCapStatus.twoWayAudio && !mController.isPush2TalkServiceStarted()){
                    mController.startPush2TalkService();
                }
            } else {
                mController.getTwoWayAudio(new TwoWayAudioController.OnTwoWayAudioListener() {
                    @Override
                    public void onTwoWayAudio(int mode) {
                        Loger.d("LiveController", "two way audio = " + mode);
                        mDevice.mCapStatus.twoWayAudio = mode;
                        if (1 == mode && !mController.isPush2TalkServiceStarted()){
                            mController.startPush2TalkService();
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(mode, AppEnum.DGTALKIE));
                    }
                });
            }
        }

    }

    /**
     * Offers the upgrade once. The first-tap flag is cleared after the prompt and set again only
     * when an upgrade fails.
     */
    private void checkFWUpgrade() {
        if (!mDevice.is_fw_uptodate() && mDevice.is_first_tap()) {
            showFwUpgradeDialog();
            mDevice.set_first_tap(false);
        }
    }

    /**
     * The upgrade prompt is shown only for remote devices. Confirming runs the upgrade on a
     * background thread so the network call stays off the UI thread.
     */
    private void showFwUpgradeDialog() {
        if (!mDevice.isLocalDevice()) {

            final CustomTwoDialog dialog = new CustomTwoDialog((Activity) getContext());
            dialog.setMessage(R.string.new_firmware_available,
                    R.string.new_firmware_available_msg);
            dialog.setButtonText(R.string.cancel,
                    R.string.new_firmware_upgrade);
            dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    new FwUpgradeThread().start();

                }
            });
            if (!((Activity) getContext()).isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Reports that the upgrade is running. Both the OK button and cancelling send the host back to
     * the device list.
     */
    private void showFwUpgradingDialog() {
        final CustomOneDialog oneDialog = new CustomOneDialog((Activity) getContext());
        oneDialog.setMessage(R.string.problem_find_device_title,
                R.string.upgrading);

        oneDialog.getmDoneButton().setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        oneDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("deviceListPage", true);
                        notifyResponder(bundle);
                    }
                });
        oneDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                oneDialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putBoolean("deviceListPage", true);
                notifyResponder(bundle);
            }
        });
        if (!((Activity) getContext()).isFinishing()) {
            oneDialog.show();
        }
    }

    private void showFwUpgradeFailDialog() {
        final CustomOneDialog oneDialog = new CustomOneDialog((Activity) getContext());
        oneDialog.setMessage(R.string.failed_to_upgrade_firmware,
                R.string.failed_to_upgrade_firmware_msg);

        oneDialog.getmDoneButton().setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        oneDialog.dismiss();
                    }
                });
        if (!((Activity) getContext()).isFinishing()) {
            oneDialog.show();
        }
    }

    /**
     * Runs the upgrade request with the current user's credentials. Success posts FW_UPGRADE_DONE
     * and any exception posts FW_UPGRADE_FAIL, both in msg.obj, to fwUpgradeHandeler on the page's
     * thread.
     */
    private class FwUpgradeThread extends Thread {

        @Override
        public void run() {
            try {
                Users user = Users.getCurrentUser();
                String account = user.getAccount();
                String password = user.getPassword();
                UserOpenApiHelper.upgradeDeviceFw(getContext(), mDevice,
                        account, password);
                fwUpgradeHandeler.sendMessage(fwUpgradeHandeler
                        .obtainMessage(0, FW_UPGRADE_DONE));

            } catch (Exception e) {

                e.printStackTrace();
                fwUpgradeHandeler.sendMessage(fwUpgradeHandeler
                        .obtainMessage(0, FW_UPGRADE_FAIL));
            }

        }

    }

    /**
     * Records when the upgrade started. The database is named by the MD5 of the last account plus
     * "fw_upgrade" and stores the mydlink number with the time in whole seconds, for example
     * 1700000000123 ms becomes 1700000000. An empty account still forms the key "fw_upgrade".
     */
    private void writeToFwUpgradeDB() {
        SharedPreferences preferences = getContext().getSharedPreferences("dlink", Context.MODE_PRIVATE);
        String lastAccount = preferences.getString("account", "");
        String key = lastAccount + "fw_upgrade";
        if (lastAccount != null) {
            MyDatabaseAdapter mHelper = new MyDatabaseAdapter(getContext(), DlinkUtils.MD5(key));
            mHelper.openDB(DlinkUtils.MD5(key));
            if (mHelper != null) {
                int currentTimer = (int) (System.currentTimeMillis() / 1000);
                mHelper.insert(mDevice.getMydlinkno(), currentTimer);
                mHelper.closeDB();
            }
        }
    }

    /**
     * lp1 sizes the video area and lp2 the bottom bar. Both are reused objects whose margins and
     * heights are rewritten on every rotation.
     */
    private FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);

    private FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);


    /**
     * Landscape positions for six of the arrow buttons: home, left and right at a 105 dp top
     * margin, and the down row at 196 dp.
     */
    private RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    private RelativeLayout.LayoutParams r2 = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    private RelativeLayout.LayoutParams r3 = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    private RelativeLayout.LayoutParams r4 = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    private RelativeLayout.LayoutParams r5 = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    private RelativeLayout.LayoutParams r6 = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Portrait positions for the same six buttons: centered or edge-aligned rules with zero top
     * margin.
     */
    private RelativeLayout.LayoutParams r1_portraint = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    private RelativeLayout.LayoutParams r2_portraint = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    private RelativeLayout.LayoutParams r3_portraint = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    private RelativeLayout.LayoutParams r4_portraint = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    private RelativeLayout.LayoutParams r5_portraint = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    private RelativeLayout.LayoutParams r6_portraint = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Switches a phone to landscape. It hides the title and both bars, sets the bottom bar to 97
     * dp for when a tap shows it again, and moves six arrow buttons to their landscape positions.
     * The video then fills the screen. It sets isLandscape, resets zoom, shows baby-cam status in
     * landscape form, locks sensor landscape, rebuilds the lullaby view and redraws the video.
     */
    private void changeToLandscape() {
        mTitlebar.setVisibility(GONE);
        mMainFlipper.setVisibility(GONE);
        mFunctionBannerFlipper.setVisibility(GONE);

        lp2.height = ToPxUtil.dip2px(getContext(), 97);
        lp2.gravity = Gravity.BOTTOM;
        mMainFlipper.setLayoutParams(lp2);



        rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.topMargin = ToPxUtil.dip2px(getContext(), 105);
        r2.topMargin = ToPxUtil.dip2px(getContext(), 105);
        r3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        r3.topMargin = ToPxUtil.dip2px(getContext(), 105);

        r4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        r4.topMargin = ToPxUtil.dip2px(getContext(), 196);
        r5.topMargin = ToPxUtil.dip2px(getContext(), 196);
        r6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        r6.topMargin = ToPxUtil.dip2px(getContext(), 196);

        btnPTZHomePort.setLayoutParams(rl);
        btnPTZLeftPort.setLayoutParams(r2);
        btnPTZRightPort.setLayoutParams(r3);
        btnPTZDownPort.setLayoutParams(r4);
        btnPTZDownLeftPort.setLayoutParams(r5);
        btnPTZDownRightPort.setLayoutParams(r6);

        lp1.bottomMargin = ToPxUtil.dip2px(getContext(), 0);
        mIpcamViewerLayout.setLayoutParams(lp1);
        isLandscape = true;
        mDevice.setZoom(1.0);
        mIpcamViewer.showBabyCamStatusLayout(isShowBabycamStatus(), true);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if (lullaby_control_view != null) {
            lullaby_control_view.initView();
        }
        mController.notifyVideo();

        Loger.d("onMydlinkOrientationChanged", "-->landscape");
    }

    /**
     * Switches a phone back to portrait. It shows both bars with a 167 dp bottom bar and gives the
     * video a 167 dp bottom margin so it sits above the bar. It restores the arrow positions,
     * clears isLandscape, resets zoom, locks portrait, redraws the video and shows the title
     * again.
     */
    private void changeToPortrait() {
        mMainFlipper.setVisibility(VISIBLE);

        mFunctionBannerFlipper.setVisibility(VISIBLE);
        lp2.height = ToPxUtil.dip2px(getContext(), 167);
        lp2.gravity = Gravity.BOTTOM;
        mMainFlipper.setLayoutParams(lp2);

        r1_portraint.addRule(RelativeLayout.CENTER_IN_PARENT);
        r1_portraint.topMargin = ToPxUtil.dip2px(getContext(), 0);
        r2_portraint.addRule(RelativeLayout.CENTER_VERTICAL);
        r2_portraint.topMargin = ToPxUtil.dip2px(getContext(), 0);
        r3_portraint.addRule(RelativeLayout.CENTER_VERTICAL);
        r3_portraint.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        r3_portraint.topMargin = ToPxUtil.dip2px(getContext(), 0);

        r4_portraint.addRule(RelativeLayout.CENTER_HORIZONTAL);
        r4_portraint.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        r4_portraint.topMargin = ToPxUtil.dip2px(getContext(), 0);
        r5_portraint.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        r5_portraint.topMargin = ToPxUtil.dip2px(getContext(), 0);
        r6_portraint.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        r6_portraint.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        r6_portraint.topMargin = ToPxUtil.dip2px(getContext(), 0);

        btnPTZHomePort.setLayoutParams(r1_portraint);
        btnPTZLeftPort.setLayoutParams(r2_portraint);
        btnPTZRightPort.setLayoutParams(r3_portraint);
        btnPTZDownPort.setLayoutParams(r4_portraint);
        btnPTZDownLeftPort.setLayoutParams(r5_portraint);
        btnPTZDownRightPort.setLayoutParams(r6_portraint);

        lp1.bottomMargin = ToPxUtil.dip2px(getContext(), 167);
        mIpcamViewerLayout.setLayoutParams(lp1);
        isLandscape = false;
        mDevice.setZoom(1.0);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mIpcamViewer.showBabyCamStatusLayout(isShowBabycamStatus(), false);
        mController.notifyVideo();
        mTitlebar.setVisibility(VISIBLE);
        if (lullaby_control_view != null) {
            lullaby_control_view.initView();
        }
        Loger.d("onMydlinkOrientationChanged", "-->portrait");
    }

    /**
     * Hides every main flipper child except child 0, so only the function bar remains while the
     * layout rotates.
     */
    private void hideViewForRotateScreen() {
        int childCount = mMainFlipper.getChildCount();
        for (int i = 1; i < childCount; i++) {
            mMainFlipper.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Clears open panels before switching to portrait.
     */
    private void hideLandscapeView() {
        hideViewForRotateScreen();
        resetFunctionBar();
    }

    /**
     * Clears open panels and the arrows before switching to landscape, which repositions the
     * arrows.
     */
    private void hidePortraitView() {
        hideViewForRotateScreen();
        resetFunctionBar();
        hidePTZArrowControls();
    }

    /**
     * Progress is shown inside the viewer, not as a separate dialog.
     */
    private void showProgressDialog() {
        mIpcamViewer.showProgressView();
    }

    private void dismissProgressDialog() {
        mIpcamViewer.dismissProgressView();
    }

    /**
     * Reuses one timeout dialog and never shows it twice at once.
     */
    private void showConnectDeviceTimeout() {
        if (connectServerErrorDialog == null) {
            connectServerErrorDialog = new CustomOneDialog(getContext());
            connectServerErrorDialog.setMessage(R.string.warning,
                    R.string.fail_to_connect_camera);
            connectServerErrorDialog.getmDoneButton().setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            connectServerErrorDialog.dismiss();
                        }
                    });
        }
        if (!connectServerErrorDialog.isShowing()) {
            connectServerErrorDialog.show();
        }
    }

    /**
     * Shown for bind error code "25" with its own title and message.
     */
    private void showCrossSiteDialog() {
        final CustomOneDialog oneDialog = new CustomOneDialog(getContext());
        oneDialog
                .setMessage(
                        getResources().getString(
                                R.string.bind_device_failed_title),
                        getResources().getString(
                                R.string.bind_device_failed_content));
        oneDialog.getmDoneButton().setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        oneDialog.dismiss();
                    }
                });
        oneDialog.show();
    }

    /**
     * Shows the server message followed by the code, in the form "<message>, code:<code>".
     */
    private void showBindDeviceError(String errorCode, String errorMessage) {
        final CustomOneDialog oneDialog = new CustomOneDialog(getContext());
        oneDialog.setMessage(
                        getResources().getString(
                                R.string.bind_device_failed_title),
                errorMessage + ", code:" + errorCode);
        oneDialog.getmDoneButton().setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        oneDialog.dismiss();
                    }
                });
        oneDialog.show();
    }

    /**
     * Counts plays in "ratingNum" up to a ceiling: a stored 32 becomes 33, and from 33 on it
     * stays.
     */
    private void checkRatingNum() {
        SharedPreferences preferences = getContext().getSharedPreferences("dlink", Context.MODE_PRIVATE);
        int ratingNum = preferences.getInt("ratingNum", 0);
        if (ratingNum <= 32) {
            SharedPreferences.Editor editor = preferences.edit();
            ratingNum++;
            editor.putInt("ratingNum", ratingNum).commit();
        }
    }

    /**
     * Posts scrollRunnable on the thread that built the page, once per onCamPlay on phones.
     */
    private Handler autoScroll = new Handler();
    /**
     * Slides the toolbar right by 4 px every 10 ms until it reaches the end, then left by 8 px
     * until it is back at 0, and then stops reposting. Example: content 1000 px wide in an 800 px
     * view gives an offset of 200, so about 50 steps right and 25 steps left. Nothing happens when
     * the content fits.
     */
    private Runnable scrollRunnable = new Runnable() {
        // Kept in the runnable itself, so once it turns false it stays false for every later post
        // of this runnable.
        private boolean isRightScroll = true;

        @Override
        public void run() {
            int offset = hscrollview_toolbar.getChildAt(0).getMeasuredWidth()
                    - hscrollview_toolbar.getWidth();
            if (offset > 0) {
                if (isRightScroll) {
                    hscrollview_toolbar.scrollBy(4, 0);
                } else {
                    hscrollview_toolbar.scrollBy(-8, 0);
                }
                // HorizontalScrollView clamps scrolling at the content end, so the exact offset is
                // reached even when the last step is shorter than 4 px.
                if (hscrollview_toolbar.getScrollX() == offset) {
                    isRightScroll = false;
                } else if (hscrollview_toolbar.getScrollX() == 0) {
                    Thread.currentThread().interrupt();
                    return;
                }
                autoScroll.postDelayed(this, 10);
            }
        }
    };

}
