/*
 * Runs a landscape live view of one camera or NVR channel. It plugs a shared CameraController's
 * video into the cam viewer and offers a toolbar plus a ViewFlipper of option pages for night
 * mode, view mode, resolution, white light, lullaby, PTZ presets and PTZ mode. Settings are read
 * or changed through asynchronous controller callbacks. Each callback caches its result in the
 * device's mCapStatus and posts a Message to mToolbarHandler, where the AppEnum in obj picks the
 * UI update and what carries the value. Most changes disable the controls first, and the handler's
 * setter enables them again. The screen leaves through backToCameraLivePage, which sets
 * goToLiveView so the stream survives and finishes when the surface texture is destroyed;
 * third-party launches stop the stream and close instead.
 */
package com.drarano.mydlink.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.gui.component.LullabyControllView;
import com.drarano.mydlink.gui.component.MsgBox;
import com.drarano.mydlink.gui.component.MyDlinkCamViewer;
import com.drarano.mydlink.gui.component.MydlinkOrientationListener;
import com.drarano.mydlink.gui.component.PtzPresetAdapter;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.DialogUtil;
import com.drarano.mydlinkbase.controller.BabyCamStatusController;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.controller.NightModeController;
import com.drarano.mydlinkbase.controller.NvrController;
import com.drarano.mydlinkbase.controller.PtzController;
import com.drarano.mydlinkbase.controller.Push2TalkController;
import com.drarano.mydlinkbase.controller.TempDetectionController;
import com.drarano.mydlinkbase.controller.TwoWayAudioController;
import com.drarano.mydlinkbase.controller.ViewModeController;
import com.drarano.mydlinkbase.controller.WhiteLightController;
import com.drarano.mydlinkbase.db.MyDatabaseAdapter;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.CameraSettings;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.PtzPreset;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.media.AVPlayer;
import com.drarano.mydlinkbase.openapi.UserOpenApiHelper;
import com.drarano.mydlinkbase.parameterized.AppParameters;
import com.drarano.mydlinkbase.player.VideoTextureView;
import com.drarano.mydlinkbase.util.AppInfo;
import com.drarano.mydlinkbase.util.BabyCamStatusUtil;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.EptzUtil;
import com.drarano.mydlinkbase.util.GATrackerUtil;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.NvrControlConnection;
import com.drarano.mydlinkbase.util.PhoneStateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity implements the viewer, pager and push-to-talk callback interfaces itself, so every
 * click, player event and talk-state change arrives here. onClick dispatches on the view id, so a
 * new button needs both a case there and a setOnClickListener(this) call in the init methods.
 */
public class FullscreenActivity extends Activity implements MyDlinkCamViewer.CamViewerListener, View.OnClickListener,
		MyPagerAdapter.OnControllListener, Push2TalkController.OnTalkListener  {

	/**
	 * These are the values of the saved arrowmode preference as passed to setPTZMode,
	 * handlePTZMode and updatePTZModeBanner: a stored true maps to ARROW_MODE (on-screen arrow
	 * buttons) and false maps to GESTURE_MODE.
	 */
	private static final int ARROW_MODE = 1;
	/**
	 * These are sub-codes carried in msg.what together with AppEnum.BABY_STATUS. mToolbarHandler
	 * compares them to choose which baby-camera value the viewer redraws: motion, sound,
	 * temperature state, or the Celsius or Fahrenheit reading.
	 */
	private static final int BABYCAM_F = 148;
	private static final int BABYCAM_C = 147;
	private static final int BABYCAM_TD_STATUS = 144;
	private static final int BABYCAM_SD_STATUS = 128;
	private static final int BABYCAM_MD_STATUS = 112;
	
	/**
	 * Result code set before finishing once a firmware upgrade has been started, so the caller
	 * returns to its device list.
	 */
	public static final int TO_DEVICE_LIST = 96;
	
	private static final int GESTURE_MODE = 0;
	/**
	 * These two values travel as the Integer obj of fwUpgradeHandeler messages, not as what,
	 * because that handler switches on the unboxed obj.
	 */
	private static final int FW_UPGRADE_DONE = 14;
	private static final int FW_UPGRADE_FAIL = 16;
	/**
	 * This is the what of the delayed HIDE_TOOLBAR message. showToolbar removes pending messages
	 * with this what before it re-arms the five-second timer.
	 */
	private static final int MSG_WHAT_AUTO_HIDE = 17;
	/**
	 * These are sub-codes in msg.what for AppEnum.PTZ_ACTION messages. The preset click handler
	 * removes HIDE_VIEWER by what alone so that its two-second delay restarts.
	 */
	private static final int PTZ_ACTION_MOVE = 32;
	private static final int PTZ_ACTION_INFO = 48;
	private static final int PTZ_ACTION_SHOW_VIEWER = 64;
	private static final int PTZ_ACTION_HIDE_VIEWER = 65;
	private static final int PTZ_NOT_SUPPORT = 80;

	/**
	 * The shared controller is picked in initView: by MAC for cameras, otherwise the NVR's current
	 * one. Most handlers below assume it is set once initView has run.
	 */
	private CameraController mController;
    /**
     * The device being shown. Its mCapStatus fields cache the last known mode values: -1 means not
     * yet read, and 10 is stored when neither the feature flag nor up-to-date firmware is present.
     */
    private AdvancedDevice mDevice;
    private MyDlinkCamViewer mIpcamViewer;
    
    /**
     * Content of the lullaby option page; initData is called on it each time the lullaby button
     * opens the page.
     */
    private LullabyControllView lullaby_control_view = null;
    
    private Button mSoundBtn = null;
    private Button mSnapBtn = null;
    private ToggleButton mTalkieBtn = null;
    private Button mNightBtn = null;
    private Button mHDBtn = null;
    private Button btn_lullaby = null;
    private Button mViewModeBtn = null;
    private Button mInfoBtn = null; 
    private Button mWhiteLightBtn = null;
    private Button mPtzPresetBtn = null;
    private Button mPtzModeBtn = null;
    private Button mBtnFullscreen = null;
    
    
    /**
     * Holds the plain toolbar page and the option pages at the BANNER_*_INDEX positions. Its
     * visibility also serves as the "toolbar shown" state that the tap, countdown and auto-hide
     * code check.
     */
    private ViewFlipper mFunctionBannerFlipper;
    
    /**
     * Tap areas around an open option page; tapping any of them closes the page and returns to the
     * toolbar page.
     */
    private LinearLayout mHideNightModeView;
    private LinearLayout mHideViewModeView;
    private LinearLayout mHideWhiteLightView;
    private LinearLayout mHidePTZModeView;
    private LinearLayout mHidePtzPresetView;
    private LinearLayout mHideHDModeView;
    private LinearLayout hide_lullaby_view;
    
    /**
     * Their selected state mirrors the camera night mode: On for 1, Off for 2 and Auto for 3.
     */
    private Button mNightModeOnBtn;
    private Button mNightModeOffBtn;
    private Button mNightModeAutoBtn;
    
    private Button mPTZModeGestureBtn;
    private Button mPTZModeArrowBtn;
    
    private Button mHDMode720Btn;
    private Button mHDMode480Btn;
    private Button mHDMode240Btn;
    private Button mHDModehdBtn;
    
    private Button mViewMode1oBtn;
    private Button mViewMode1rBtn;
    private Button mViewMode2pBtn;
    private Button mViewMode1o3rBtn;
    private Button mViewMode4rBtn;
    
    private Button mWhiteLightOnBtn;
    private Button mWhiteLightOffBtn;
    private Button mWhiteLightAutoBtn;
    
    /**
     * Nine arrow buttons, visible only in arrow PTZ mode. Each click sends one PTZAction and
     * restarts the five-second auto-hide.
     */
    private Button btnPTZDownLeftPort;
    private Button btnPTZLeftPort;
    private Button btnPTZUpLeftPort;
    private Button btnPTZUpPort;
    private Button btnPTZUpRightPort;
    private Button btnPTZRightPort;
    private Button btnPTZHomePort;
    private Button btnPTZDownPort;
    private Button btnPTZDownRightPort;
	
	/**
	 * Set from the launching intent when another app opened this screen. Back and double tap then
	 * stop the stream and leave through the third-party fields below rather than going to the live
	 * page.
	 */
	private boolean isThirdCall;
	private String lidFrom3Party;
	private String accountFrom3Party;
	private String passwordFrom3Party;
	private String tokenFrom3Party;
	/**
	 * Set once by backToCameraLivePage. While it is true, onPause and onStop leave the stream and
	 * resolution alone, and onSurfaceTextureDestroyed finishes the activity.
	 */
	private boolean goToLiveView;
	
	/**
	 * Records whether the arrow buttons are visible; only showPTZArrowControls and
	 * hidePTZArrowControls write it. onResume unboxes it, so it must be set before then, which
	 * initView does.
	 */
	private Boolean isPTZArrowControls;
	/**
	 * App preferences file holding the arrowmode flag; writeToFwUpgradeDB reads the account key
	 * from the same file.
	 */
	private SharedPreferences mPTZMode;
	private List<PtzPreset> mPtzPresetList;
	
	private long startTime;
	
	/**
	 * The user's own mute choice, seeded from the intent and updated by the mute button. Talking
	 * forces mute on, and stopTalk and onStateError restore this value.
	 */
	private boolean mMute = false;
	/**
	 * True from startTalk until stopTalk, so onStateError reports errors only for talks this
	 * screen started.
	 */
	private boolean mTryStartTalk = false;
	
	private TextView timeout_tip_img;
	private TextView timeoutview;
	private Dialog relayHintDialog;
	private RelativeLayout relaybar;
	
	/**
	 * Created only on phones, so every disable call on it is guarded by the same isTablet check.
	 */
	private MyOrientationDetector orientationDetectorListener;
    
	/* used to control the functionbanner buttons in liveview */
    private int BANNER_FUNCTION_INDEX = 0;
    /**
     * Child positions in mFunctionBannerFlipper. currentBannerIndex records the page last recorded
     * as shown, and hideToolbar hides only while it equals the plain toolbar page.
     */
    private int BANNER_NIGHT_MODE_INDEX = 1;
    private int BANNER_VIEW_MODE_INDEX  = 2;
    private int BANNER_HD_MODE_INDEX  = 3;
    private int BANNER_LULLABY_INDEX  = 4;
    private int BANNER_WHITE_LIGHT_INDEX = 5;
    private int BANNER_PTZ_PRESET_INDEX  = 6;
    private int BANNER_PTZ_MODE_FOR_PAD  = 7;
    private int currentBannerIndex = BANNER_FUNCTION_INDEX;
    

    
    /**
     * Keeps the screen on, reads the third-party login extras and the earlier mute state, and
     * builds the UI. On phones it then starts the orientation listener; onResume later plugs the
     * player into the views created here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_liveviewland);
		
        isThirdCall = getIntent().getBooleanExtra("isThirdCall", false);
		lidFrom3Party = getIntent().getStringExtra("lid");
		tokenFrom3Party = getIntent().getStringExtra("token");
		accountFrom3Party = getIntent().getStringExtra("account");
		passwordFrom3Party = getIntent().getStringExtra("password");
		mMute = getIntent().getBooleanExtra("befforIsMute",false);
        
        initView();
        
        startTime = System.currentTimeMillis();
        
        addOrientationDetectorListener();
        
    }

	/**
	 * Phones only: the detector sends the user back to the normal live page when the device leaves
	 * landscape. Tablets leave through the fullscreen button instead.
	 */
	private void addOrientationDetectorListener() {
		if(!DeviceInfo.isTablet(this)) {	
			orientationDetectorListener = new MyOrientationDetector(this);
			orientationDetectorListener.enable();
		}
	}
    
	/**
	 * Runs on every resume. It re-attaches the viewer to the device and controller, reuses a
	 * SurfaceTexture the controller kept, and restarts playback when it is not playing. Then it
	 * restores the PTZ mode icon, the info overlay and the baby-camera status.
	 */
	protected void onResume() {
		super.onResume();
		AppInfo.getInstance(this).setViewMode(AppInfo.IpcamMode.Fullscreen);
		Push2TalkController.getInstance().setOnTalkListener(this);
		
		mIpcamViewer.setDevice(mDevice);
		mIpcamViewer.setCameraController(mController);
		mIpcamViewer.setListener(this);
		
		// When checkCamViewer does not report this viewer, the controller's output and
		// player-state listener are bound to it, and the viewer is registered with the
		// controller's play mode.
		if(!MyDlinkCamViewer.checkCamViewer(mIpcamViewer)){
			mController.setVideoPlayView(mIpcamViewer.getSurfaceView(), mIpcamViewer.getZoomTextureView());
			mController.setPlayerStateListener(mIpcamViewer);	
			MyDlinkCamViewer.setCamViewer(mIpcamViewer, mController.getPlayMode());
		}
		
	    if(mController != null){
	    	VideoTextureView textureView = (VideoTextureView) mIpcamViewer.getZoomTextureView();
			// A SurfaceTexture kept by the controller is handed to this screen's TextureView. The
			// aspect ratio comes from the device resolution; for example, 1280x720 gives 1280/720
			// = 1.78.
			android.graphics.SurfaceTexture surfaceTexture = (SurfaceTexture) mController.getmSavedSurfaceTexture();
			if ((textureView != null) && (surfaceTexture != null)) {
				textureView.setSurfaceTexture(surfaceTexture);
				AdvancedDevice device = mDevice;
				int videoWidth = device.getResolutionWidth();
				int videoHeight = device.getResolutionHeight();
				float ratio = (float) videoWidth / (float) videoHeight;	
				textureView.setVideoWidthHeightRatio(ratio, videoWidth, videoHeight);
				mController.notifyVideo();
			}
			
			EptzUtil eptz = mController.getEptz();
			// Clears the EPTZ first-done status for this screen and logs an analytics event each
			// time EPTZ reports a finished scale.
			if (eptz != null) {
				eptz.resetEptzFirstDoneStatus();
				eptz.setEptzActionListener(new EptzUtil.EptzActionListener() {
					
					@Override
					public void eptzDone() {
						GATrackerUtil.trackEvent("ui_action", "scale_surfaceview", "eptz", 1);
					}
				});
			}
			
			// Starts playback only when the player is not already playing, so a running stream is
			// not restarted.
			if (mController.getPlayerState() != AVPlayer.PlayerState.STATE_PLAY) {
				mController.start();
			}  	    	
	    }

	    // connect type 8: relay connection, show the remaining time
	    if (mController != null && mController.getConnectTypeValue() == 8 && mController.getCount() <= 60) {
	    	mIpcamViewer.showPlaying();
	    }
	    
	    // The five-second auto-hide is scheduled only when arrow mode is saved and the arrows are
	    // currently visible.
	    if(mPTZMode.getBoolean("arrowmode", false)){
	    	if(isPTZArrowControls) {
	    		autoDisappearPopup();
	    	}
	    	setPTZMode(1);
	    } else {
	    	setPTZMode(0);
	    }	    
	    // Re-applies the info overlay state; when info is on, this also hides the arrow buttons.
	    updateInfo();
	    
	    initBabycamStatus();
	    
	}
	
    /**
     * Restarts the five-second timer that hides the arrow buttons and, if the plain toolbar page
     * is up, the toolbar too. Removing first keeps only one pending message, since removeMessages
     * matches both what 0 and the DISAPPEARPOPUP object.
     */
    private void autoDisappearPopup() {
    	if (mToolbarHandler.hasMessages(0, AppEnum.DISAPPEARPOPUP)) {
    		mToolbarHandler.removeMessages(0, AppEnum.DISAPPEARPOPUP);
    	}
    	mToolbarHandler.sendMessageDelayed(mToolbarHandler.obtainMessage(0, AppEnum.DISAPPEARPOPUP), 5000);
    }
    
	/**
	 * For a third-party launch, back stops the stream and starts the app registered for the launch
	 * id's action with encoded credentials and token. Otherwise back goes to the normal live page.
	 * Every key then falls through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isThirdCall) {
				if (mController != null) {
					mController.stop(true);
				}
				try {
					String arg = ThirdPartyActivity.encodeCredentials(accountFrom3Party, passwordFrom3Party, "");
					String arg2 = ThirdPartyActivity.encodeLoginUrl("", tokenFrom3Party, "lite", "back","");
					String action = AppParameters.getAppParametersByLID(lidFrom3Party).mAction;
					Intent intent = ThirdPartyActivity.buildLaunchIntent(action, arg,
							arg2);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// finish() runs in finally, so the screen closes even if the parameter lookup
					// or the encoding throws.
					finish();
				}
			} else {
				backToCameraLivePage();
			}
		}
			
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Clears the chosen resolution unless the screen is handing off to the live page, so showHD
	 * next reads the controller's saved resolution.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mDevice != null && !goToLiveView) {
			mDevice.setResolutionType(null);
		}
	}
	
	/**
	 * Stops the stream when leaving for anything other than the live page.
	 */
	@Override
	protected void onPause() {
		if(!goToLiveView && mController != null){
			mController.stop(false);
		}		
		super.onPause();
	}
    
	/** Finds the function banner's mode buttons (night, PTZ, HD, view, white light) and listens to them. */
	private void initFunctionBanner() {
		// Day is the Off button and Night is the On button; onClick sends 2 and 1 for them, and 3
		// for Auto.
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
		// Every banner mode button is routed to onClick, which dispatches on its view id.
		for (Button b : new Button[] { mNightModeAutoBtn, mNightModeOffBtn, mNightModeOnBtn, mPTZModeGestureBtn,
				mPTZModeArrowBtn, mHDMode240Btn, mHDMode480Btn, mHDMode720Btn, mHDModehdBtn, mViewMode1oBtn,
				mViewMode1rBtn, mViewMode2pBtn, mViewMode1o3rBtn, mViewMode4rBtn, mWhiteLightAutoBtn,
				mWhiteLightOnBtn, mWhiteLightOffBtn }) {
			b.setOnClickListener(this);
		}
	}

	/**
	 * Finds the toolbar buttons and hide areas, sets each control's visibility from the feature
	 * flags, and attaches listeners. It needs mDevice, mPTZMode, mIpcamViewer and the nine arrow
	 * buttons already set, which initView does before calling it.
	 */
	private void initToolBar() {
		mSoundBtn = (Button)findViewById(R.id.btnsounds_toolbar);
		mSnapBtn = (Button)findViewById(R.id.btnsnapshot_toolbar);
		mTalkieBtn = (ToggleButton)findViewById(R.id.btntalkie_toolbar);
		mNightBtn = (Button)findViewById(R.id.btnNight_toolbar);
		mHDBtn = (Button)findViewById(R.id.btnhd_toolbar);
		btn_lullaby = (Button)findViewById(R.id.btn_lullaby);
		hide_lullaby_view = (LinearLayout)findViewById(R.id.hide_lullaby_view);
		mViewModeBtn = (Button)findViewById(R.id.btnviewmode_toolbar);
		mInfoBtn = (Button)findViewById(R.id.btninfo_toolbar);
		
		mBtnFullscreen = (Button)findViewById(R.id.btn_fullscreen);
		mBtnFullscreen.setBackgroundResource(R.drawable.btn_fullscreen_off);
		
		mHidePtzPresetView = (LinearLayout) findViewById(R.id.hide_ptz_preset_view);
		mHideNightModeView = (LinearLayout) findViewById(R.id.hide_nightmode_view);
		mHidePTZModeView = (LinearLayout) findViewById(R.id.hide_ptzmode_view);
		mHideHDModeView = (LinearLayout) findViewById(R.id.hide_hd_view);
		mHideViewModeView = (LinearLayout) findViewById(R.id.hide_viewmode_view);
		mHideWhiteLightView = (LinearLayout) findViewById(R.id.hide_whitelight_view);
		
		mPtzPresetBtn = (Button) findViewById(R.id.btn_ptz_preset_toolbar);
		mPtzModeBtn = (Button) findViewById(R.id.btn_ptz_mode);
		
		// The fullscreen button shows only on tablets that were not opened by a third party.
		// Phones leave through rotation, double tap or back.
		if(DeviceInfo.isTablet(this)) {
			if (isThirdCall) {
				mBtnFullscreen.setVisibility(View.GONE);
			}
		} else {
			mBtnFullscreen.setVisibility(View.GONE);
		}
		mWhiteLightBtn = (Button) findViewById(R.id.btn_whitelight);
		
		// Sets the talk toggle to match a talk already running in the shared Push2TalkController.
		if (Push2TalkController.getInstance().getState() == Push2TalkController.TalkState.P2T_TALKING) {
			mTalkieBtn.setChecked(true);
		} else {
			mTalkieBtn.setChecked(false);
		}
		
		AdvancedDevice.Features features = mDevice.features;		
		AdvancedDevice.Features  jsonFeatures = mDevice.jsonFeatures;
		
		// For local devices, a control is shown only when both features and jsonFeatures report
		// it; remote devices use jsonFeatures alone. For example, speaker true in features but
		// false in jsonFeatures hides the talk button on a local device.
		if (mDevice.isLocalDevice()) {
			// Either a speaker or full duplex is enough to show the talk button.
			if(features.speaker && jsonFeatures.speaker || 
					features.fullDuplex && jsonFeatures.fullDuplex) {
				mTalkieBtn.setVisibility(View.VISIBLE);
			} else {
				mTalkieBtn.setVisibility(View.GONE);
			}
			
			if (features.nightMode && jsonFeatures.nightMode) {
				mNightBtn.setVisibility(View.VISIBLE);
			} else {
				mNightBtn.setVisibility(View.GONE);
			}
			
			if (features.whiteLight && jsonFeatures.whiteLight) {
				mWhiteLightBtn.setVisibility(View.VISIBLE);
			} else {
				mWhiteLightBtn.setVisibility(View.GONE);
			}
			
			if (features.viewMode && jsonFeatures.viewMode) {
				mViewModeBtn.setVisibility(View.VISIBLE);
			} else {
				mViewModeBtn.setVisibility(View.GONE);
			}
			
			// On PTZ devices the arrows show only if arrow mode was saved. Otherwise, and on
			// non-PTZ devices, they are hidden.
			if (features.ptz && jsonFeatures.ptz) {
				mPtzPresetBtn.setVisibility(View.VISIBLE);
				mPtzModeBtn.setVisibility(View.VISIBLE);
				if(mPTZMode.getBoolean("arrowmode", false)){
					showPTZArrowControls();					
				} else {
					hidePTZArrowControls();
				}
			} else {
				mPtzPresetBtn.setVisibility(View.GONE);
				mPtzModeBtn.setVisibility(View.GONE);
				hidePTZArrowControls();
			}
			
			if (features.lullaby && jsonFeatures.lullaby) {
				btn_lullaby.setVisibility(View.VISIBLE);
			} else {
				btn_lullaby.setVisibility(View.GONE);
			}
		} else {
			if(!jsonFeatures.speaker && !jsonFeatures.fullDuplex) {
				mTalkieBtn.setVisibility(View.GONE);
			} else {
				mTalkieBtn.setVisibility(View.VISIBLE);
			}
			
			if (jsonFeatures.nightMode) {
				mNightBtn.setVisibility(View.VISIBLE);
			} else {
				mNightBtn.setVisibility(View.GONE);
			}
			
			if (jsonFeatures.whiteLight) {
				mWhiteLightBtn.setVisibility(View.VISIBLE);
			} else {
				mWhiteLightBtn.setVisibility(View.GONE);
			}
			
			if (jsonFeatures.viewMode) {
				mViewModeBtn.setVisibility(View.VISIBLE);
			} else {
				mViewModeBtn.setVisibility(View.GONE);
			}
			
			if (jsonFeatures.ptz) {
				if(mPTZMode.getBoolean("arrowmode", false)){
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
			
			if (jsonFeatures.lullaby) {
				btn_lullaby.setVisibility(View.VISIBLE);
			} else {
				btn_lullaby.setVisibility(View.GONE);
			}
		}
		
		// The preset button starts disabled; in gesture mode it is enabled when handerPtzInit
		// posts PTZ_ACTION_INFO.
		setPtzBtnEnable(false);
		
		// NVR channels have no sound or resolution control, and setToolBarEnabled keeps their
		// sound button disabled.
		if(mDevice.getDeviceType() == AdvancedDevice.DeviceType.NVR_DEVICE) {
			mSoundBtn.setEnabled(false);
			mSoundBtn.setVisibility(View.GONE);
			mHDBtn.setVisibility(View.GONE);
		}
		
		mPtzPresetBtn.setOnClickListener(this);
		mPtzModeBtn.setOnClickListener(this);
		
		mHidePtzPresetView.setOnClickListener(this);
		mHideNightModeView.setOnClickListener(this);
		mHideViewModeView.setOnClickListener(this);
		mHideHDModeView.setOnClickListener(this);
		mHideWhiteLightView.setOnClickListener(this);
		mHidePTZModeView.setOnClickListener(this);
		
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
		
		// The arrow buttons share onClick with everything else; there their ids map to PTZAction
		// values.
		btnPTZUpLeftPort.setOnClickListener(this);
		btnPTZUpPort.setOnClickListener(this);
		btnPTZUpRightPort.setOnClickListener(this);
		btnPTZLeftPort.setOnClickListener(this);
		btnPTZHomePort.setOnClickListener(this);
		btnPTZRightPort.setOnClickListener(this);
		btnPTZDownLeftPort.setOnClickListener(this);
		btnPTZDownPort.setOnClickListener(this);
		btnPTZDownRightPort.setOnClickListener(this);
	}

    /**
     * Resolves the device and its controller, finds all views, then sets the first enabled state,
     * the PTZ mode icon, the resolution and the cached mode icons. Order matters: the viewer and
     * arrow buttons are found before initToolBar uses them, and mController is fetched before its
     * player state sets the first enabled state.
     */
    private void initView(){
		AppInfo.getInstance(this).setViewMode(AppInfo.IpcamMode.Fullscreen);
		
		mPTZMode = getSharedPreferences("dlink", MODE_PRIVATE);
		
		// An NVR launch is marked by the CAMERA_TYPE extra equal to 2. The channel then comes from
		// AppInfo's current index into the NVR connection's online camera list. The intent must
		// carry extras.
		boolean isNVR = getIntent()
				.getExtras()
				.getInt("com.drarano.mydlinkbase.intent.extra.CAMERA_TYPE", -1) == 2;

		if (isNVR) {
			int position = AppInfo.getCurrentNvrIpcam();
			NvrControlConnection ncc = NvrController.getInstance()
					.getNvrControlConnection();
			// Without an NVR connection there is nothing to show, so the activity finishes before
			// any view setup.
			if (ncc == null) {
				finish();
				return;
			}

			mDevice = (AdvancedDevice) ncc.getOnlineCameraList().get(position);
		} else {
			mDevice = DeviceProvider.getInstance().getCurrentDevice();
		}
		
		mFunctionBannerFlipper = (ViewFlipper)findViewById(R.id.pageLayout);
		// The screen always opens on the plain toolbar page.
		currentBannerIndex = BANNER_FUNCTION_INDEX;
		mFunctionBannerFlipper.setDisplayedChild(BANNER_FUNCTION_INDEX);
		
		trackFullScreenPageView();
		
		timeoutview = (TextView) findViewById(R.id.timeoutview);
		relaybar = (RelativeLayout) this.findViewById(R.id.relaybar);
		this.timeout_tip_img = (TextView) this.findViewById(R.id.timeout_tip_img);
		this.timeout_tip_img.setOnClickListener(this);
		
		this.lullaby_control_view = (LullabyControllView) findViewById(R.id.lullaby_control_view);
		this.mIpcamViewer = (MyDlinkCamViewer)findViewById(R.id.single_view_cam);
		
		btnPTZUpLeftPort = (Button)findViewById(R.id.btnPTZupleft);
		btnPTZUpPort = (Button)findViewById(R.id.btnPTZup);
		btnPTZUpRightPort = (Button)findViewById(R.id.btnPTZupright);
		btnPTZLeftPort = (Button)findViewById(R.id.btnPTZleft);
		btnPTZHomePort = (Button)findViewById(R.id.btnPTZhome);
		btnPTZRightPort = (Button)findViewById(R.id.btnPTZright);
		btnPTZDownLeftPort = (Button)findViewById(R.id.btnPTZdownleft);
		btnPTZDownPort = (Button)findViewById(R.id.btnPTZdown);
		btnPTZDownRightPort = (Button)findViewById(R.id.btnPTZdownright);
		
		// Gesture PTZ on the viewer stays off until the PTZ data has loaded.
		mIpcamViewer.setPtzViewEnable(false);
		
		mIpcamViewer.setOnClickListener(this);

		initToolBar();
		initFunctionBanner();
		
		// Cameras look up their own controller by MAC; NVR channels share the NVR's current one.
		if (mDevice.getDeviceType() == AdvancedDevice.DeviceType.CAMERA_DEVICE) {
			mController = CameraControllerProvider.getInstance()
					.getCameraControllerByMac(mDevice.getMac());
		} else {
			mController = NvrController.getInstance().getCurrentCameraController();
		}
		
		// Controls start enabled only when the stream is already playing; the later
		// setPtzBtnEnable(false) covers both branches anyway.
		if (mController.getPlayerState() == AVPlayer.PlayerState.STATE_PLAY) {
			setEnabled(true);
		} else {
			setEnabled(false);
			setPtzBtnEnable(false);
		}
		
		setPtzBtnEnable(false);
		
		
		updateSound();
		
		// setPTZMode also calls setEnabled(true), so the enabled state changes again below. Worked
		// trace for a camera that is not playing: false here, true from setPTZMode, false from
		// showHD if the device has HD, then true again from setNightMode.
		if(mPTZMode.getBoolean("arrowmode", false)){
			setPTZMode(ARROW_MODE);	
		} else {
			setPTZMode(GESTURE_MODE);
		}
		
		updateResolution();
		
		// Cameras draw their cached mode icons at once. A value still at -1 shows the problem icon
		// until onCamPlay refreshes it.
		if (mDevice.getDeviceType() == AdvancedDevice.DeviceType.CAMERA_DEVICE) {
			setNightMode(mDevice.mCapStatus.nightMode);
			setViewMode(mDevice.mCapStatus.viewMode);
			setTwoWayAudio(mDevice.mCapStatus.twoWayAudio);
			setWhiteLight(mDevice.mCapStatus.whiteLightMode);
		}
		
		// Fullscreen starts with the arrows and the toolbar hidden; a tap on the video brings them
		// back.
		hidePTZArrowControls();
		hideToolbar();
		
		initBabycamStatus();
		
	}
    
    
    /**
     * Changes the PTZ mode button icon only for 0 or 1, but always re-enables every control. This
     * is how the disable in handlePTZMode is undone.
     */
    public void setPTZMode(int ptzMode) {
    	switch (ptzMode) {
		case GESTURE_MODE:
			mPtzModeBtn.setBackgroundResource(R.drawable.btn_liveview_ptz_gesture);
			break;
		case ARROW_MODE:
			mPtzModeBtn.setBackgroundResource(R.drawable.btn_liveview_ptz_arrow);
			break;
		}
    	setEnabled(true);
    }
    
    /**
     * Hides all nine arrow buttons and records that they are hidden, which updateInfo and onResume
     * rely on.
     */
    private void hidePTZArrowControls(){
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
    
    private void showPTZArrowControls(){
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
    

    /**
     * True only for devices that DlinkUtils.isStatus accepts and whose per-MAC baby-camera status
     * mode is on in BabyCamStatusUtil.
     */
    private boolean isShowBabycamStatus() {
    	boolean babycamStatusMode = false;

		if (DlinkUtils.isStatus(mDevice)) {
			babycamStatusMode = BabyCamStatusUtil.getMode(FullscreenActivity.this,
					mDevice.getMac());
		}
		return babycamStatusMode;
	}
	
	/**
	 * Called from both initView and onResume, so the overlay follows the stored mode each time the
	 * screen comes back.
	 */
	private void initBabycamStatus() {
		mIpcamViewer.showBabyCamStatusLayout(isShowBabycamStatus(), false);
	}
	
	/**
	 * When the overlay is on, requests the detection status and the temperature unit. Results are
	 * written into mDevice.mCapStatus inside the callbacks, and BABY_STATUS messages are posted so
	 * the viewer is redrawn in mToolbarHandler rather than in the callback.
	 */
	public void updateBabyCamStatus() {
		if (isShowBabycamStatus() && mController != null){
			mController.getStatusDetection(true,  new BabyCamStatusController.OnStatusDectionListener(){
				@Override
				public void onStatusDetection(Map<String, String> ret) {
					if (ret != null) {
						
						// Keys read from the status map are md1, audio_detected, td, tpC and tpF.
						// A missing key leaves its cached value and posts nothing.
						final String mDStatus = ret.get("md1");
						final String sDStatus = ret.get("audio_detected");
						final String tDStatus = ret.get("td");
						final String tempC = ret.get("tpC");
						final String tempF = ret.get("tpF");
						
						// Only the exact texts "on" and "off" change the flag; any other text
						// still posts a redraw of the old flag.
						if (mDStatus != null) {
							if (mDStatus.equals("on")) {
								mDevice.mCapStatus.motionDetection = true;
							}
							if (mDStatus.equals("off")) {
								mDevice.mCapStatus.motionDetection = false;
							}
							mToolbarHandler
								.sendMessage(mToolbarHandler.obtainMessage(BABYCAM_MD_STATUS,
										AppEnum.BABY_STATUS));
						}
						if (sDStatus != null) {
							if (sDStatus.equals("on")) {
								mDevice.mCapStatus.soundDetection = true;
							}
							if (sDStatus.equals("off")) {
								mDevice.mCapStatus.soundDetection = false;
							}
							mToolbarHandler
								.sendMessage(mToolbarHandler.obtainMessage(BABYCAM_SD_STATUS,
										AppEnum.BABY_STATUS));
						}
						// Maps the td text to the number the viewer takes: disable 0, normal 1,
						// cold -1, hot 2. Unknown text keeps the previous number.
						if (tDStatus != null) {
							if (tDStatus.equals("disable")) {
								mDevice.mCapStatus.tempDetection = 0;
							}
							if (tDStatus.equals("normal")) {
								mDevice.mCapStatus.tempDetection = 1;
							}
							if (tDStatus.equals("cold")) {
								mDevice.mCapStatus.tempDetection = -1;
							}
							if (tDStatus.equals("hot")) {
								mDevice.mCapStatus.tempDetection = 2;
							}
							mToolbarHandler
								.sendMessage(mToolbarHandler.obtainMessage(BABYCAM_TD_STATUS,
										AppEnum.BABY_STATUS));
						}
						
						// Readings are only stored here; they are drawn when the temperature-unit
						// callback below posts BABYCAM_C or BABYCAM_F.
						if (tempC != null) {
							mDevice.mCapStatus.tempC = tempC;
						}
						if (tempF != null) {
							mDevice.mCapStatus.tempF = tempF;
						}
					}
				}
				
			});
			
			// Element 5 of the reply is parsed as key=value, and its value chooses which stored
			// reading is drawn; for example, an entry ending in =F draws tempF.
			mController.getTempDetection(new TempDetectionController.OnTempDetectionListener() {

				@Override
				public void onTempDetection(List<String> ret) {
					if (ret != null) {
						final String tempType = parseTempType(ret.get(5));
						
						if (tempType != null) {
							if ("C".equals(tempType)) {
								mToolbarHandler
								.sendMessage(mToolbarHandler.obtainMessage(BABYCAM_C,
										AppEnum.BABY_STATUS));
							} else if ("F".equals(tempType)) {
								mToolbarHandler
								.sendMessage(mToolbarHandler.obtainMessage(BABYCAM_F,
										AppEnum.BABY_STATUS));
							}
						}
					}
				}
				
			});
		}
	}
	
	/**
	 * Returns the text after the first '=', or null for null, blank or '='-less input. For
	 * example, a=F gives F and a=b=c gives b=c.
	 */
	protected String parseTempType(String ret) {
		if (ret == null || ret.trim().equals("") || !ret.contains("=")) {
			return null;
		}
		return ret.substring(ret.indexOf("=") + 1);
	}
	
	/**
	 * Dispatcher for all toolbar updates on the thread that created the activity. msg.obj must be
	 * an AppEnum, which picks the case, and msg.what carries the mode value or sub-code.
	 * Controller callbacks post here instead of touching views directly.
	 */
	private Handler mToolbarHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			    int what = msg.what;
			    AppEnum appEnum = (AppEnum)msg.obj;
			    switch (appEnum) {
				case VIEWMODE:
					// setViewMode repaints the toolbar icon and re-enables the controls that
					// handlerViewMode disabled.
					mViewMode2pBtn.setBackgroundResource(R.drawable.banner_btn_viewmode_1p2r);
					setViewMode(what);
					break;
				case NIGHTMODE:
					setNightMode(what);
					break;
				case PTZMODE:
					setPTZMode(what);
					break;
				case WHITELIGHT:
					setWhiteLight(what);
					break;
				case DGTALKIE:
					setTwoWayAudio(what);
					break;
				case BABY_STATUS:
					if(what == BABYCAM_MD_STATUS){
						mIpcamViewer.setBabycamStatusMotionDetection(mDevice.mCapStatus.motionDetection);
					}
					if(what == BABYCAM_SD_STATUS){
						mIpcamViewer.setBabycamStatusSoundDetection(mDevice.mCapStatus.soundDetection);
					}
					if(what == BABYCAM_TD_STATUS){
						mIpcamViewer.setBabycamStatusTempDectection(mDevice.mCapStatus.tempDetection);
					}
					if(what == BABYCAM_C){
						mIpcamViewer.setBabycamStatusTempCValue(mDevice.mCapStatus.tempC);
					}
					if(what == BABYCAM_F){
						mIpcamViewer.setBabycamStatusTempFValue(mDevice.mCapStatus.tempF);
					}
					break;
				case DISMISSRELAYHINT:
					if (relayHintDialog != null && relayHintDialog.isShowing()) {
						relayHintDialog.dismiss();
					}
					break;
				// Fired five seconds after showToolbar(true). hideToolbar hides only on the plain
				// toolbar page, and the arrows hide only in arrow mode.
				case HIDE_TOOLBAR:
					hideToolbar();
					if(mController != null){
						if (mController.getDevice().features.ptz){
							if(mPTZMode.getBoolean("arrowmode", false)){
								hidePTZArrowControls();
							}		
						}
					}					
					break;
				case PTZ_ACTION:
					// All PTZ data has loaded: the viewer's PTZ view is sized, positioned and
					// enabled. The preset button is enabled only in gesture mode.
					if(what == PTZ_ACTION_INFO){
						mIpcamViewer.initPTZViewerSize();
						mIpcamViewer.initPTZposition();
						mIpcamViewer.setPtzViewEnable(true);
						if(!mPTZMode.getBoolean("arrowmode", false)){
							setPtzBtnEnable(true);
						}
					}
					// Posted when updatePTZ finds neither the ptz feature nor current firmware.
					// Enabling the button with the problem icon lets a tap reach
					// showFwUpgradeDialog in onClick.
					if(what == PTZ_NOT_SUPPORT){
						if (!mDevice.is_fw_uptodate()) {
							setPtzBtnEnable(true);
							mPtzPresetBtn.setBackgroundResource(R.drawable.btn_liveview_ptz_problem);		
						}
					}
					if(what == PTZ_ACTION_MOVE){
						mIpcamViewer.moveToDestination();
					}
					// arg1 and arg2 carry the target pan and tilt from the preset tap.
					if(what == PTZ_ACTION_SHOW_VIEWER){				
						mIpcamViewer.showPtzPositionViewer();
						mIpcamViewer.initPTZposition(msg.arg1, msg.arg2);
					}
					if(what == PTZ_ACTION_HIDE_VIEWER){	
						mIpcamViewer.hidePtzPositionViewer();
					}
					break;
				// Auto-hide scheduled by autoDisappearPopup: the arrows always hide, and the
				// toolbar hides only if it is visible and on its plain page.
				case DISAPPEARPOPUP:
					hidePTZArrowControls();
					if(mFunctionBannerFlipper.getVisibility()== View.VISIBLE){
						hideToolbar();
					}
					break;
				// Second half of a resolution change. After handleHDMode stopped the stream, the
				// texture view is rebuilt and playback restarted; onCamPlay later re-enables the
				// controls.
				case RESET_TEXTUREVIEW:
					mIpcamViewer.resetTextureView();
					mController.start();
					updateInfo();
					break;
				default:
					break;
				}
			}
		};
		
	   /**
	    * Completion and success flags for the three PTZ loads started in updatePTZ; handerPtzInit
	    * acts only when all five are true. They persist across updatePTZ calls.
	    */
	   private boolean isInitSpanSuccess = false;
	    private boolean isInitPositionSuccess = false;
	    private boolean isInitSpanFinish = false;
	    private boolean isInitPresetFinish = false;
	    private boolean isInitPositionFinish = false;
	    
	    /**
	     * Gate run after each PTZ load. The preset load only needs to finish, but the position and
	     * span loads must also succeed, so a failed one keeps PTZ disabled for that round. When
	     * the gate passes, a preset named by the localized center string is added from the
	     * camera's home position if none exists. PTZ_ACTION_INFO is posted without waiting for the
	     * home-position reply.
	     */
	    private void handerPtzInit(){
	    	if(isInitSpanFinish && isInitPresetFinish && isInitPositionFinish && isInitSpanSuccess && isInitPositionSuccess){
	    		String center = getResources().getString(R.string.ptz_preset_center);
	    		boolean needAddCenter=true;
	    		// Example: presets [Door, Window] have no center entry, so the home position is
	    		// fetched and appended; [Door, center] skips that request.
	    		if(mDevice.getPtzInfo().getPresets().size()!=0){
	    			List<PtzPreset> presets = mDevice.getPtzInfo().getPresets();
	    			for (PtzPreset ptzPreset : presets) {
	    				if(center.equals(ptzPreset.getPresetName())){
			    			needAddCenter = false;
			    			break;
			    		}
	    			}
	    		} else {
	    			needAddCenter=true;
	    		}
				if(needAddCenter){
					mController.getHomePosition(new PtzController.OnPTZHomePositionListener(){

						@Override
						public void onPTZHomePosition(int pan,int tilt) {
							// Appends to the list returned by getPresets(); the preset grid reads
							// that list the next time it opens.
							List<PtzPreset> ptzPresetList = mDevice.getPtzInfo().getPresets();
			    				PtzPreset ptzPreset = new PtzPreset();
					    		ptzPreset.setPresetName(center);
					    		ptzPreset.setPan(pan);
					    		ptzPreset.setTilt(tilt);
					    		ptzPresetList.add(ptzPreset);
						}
						
					});			    		
			    } 
	    		mToolbarHandler.sendMessage(mToolbarHandler.obtainMessage(PTZ_ACTION_INFO, AppEnum.PTZ_ACTION));
	    	}
	    }
	    
	 
	 
	    /**
	     * Rebuilds the single-choice preset grid each time the preset page opens. A tap highlights
	     * the item, returns the banner to the toolbar page, shows the position viewer at the
	     * target and asks the controller to move. On success the viewer animates 20 ms later, and
	     * it hides 2 s after every reply.
	     */
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	    private void initPtzPresetList() {

			GridView ptzPresetGridView = (GridView) findViewById(R.id.ptz_preset_listview);			
			mPtzPresetList = mDevice.getPtzInfo().getPresets();
			
			final PtzPresetAdapter ptzAdapter = new PtzPresetAdapter(this, mPtzPresetList);			
			ptzPresetGridView.setAdapter(ptzAdapter);	
			ptzPresetGridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

			
			ptzPresetGridView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							ptzAdapter.clearSelectItems();
							ptzAdapter.setSelectItem(position);
							ptzPresetGridView.setItemChecked(position, true);
							clearSelectedButtons();

							final int toPan = mPtzPresetList.get(position).getPan();
							final int toTilt = mPtzPresetList.get(position).getTilt();
							mToolbarHandler.sendMessage(mToolbarHandler
									.obtainMessage(PTZ_ACTION_SHOW_VIEWER, toPan, toTilt, AppEnum.PTZ_ACTION));

							mController.changePtzPosition(toPan, toTilt,
									new PtzController.OnPTZMoveListener() {

										@Override
										public void onPTZMove(boolean result) {

											if(result){
												mToolbarHandler.sendMessageDelayed(
														mToolbarHandler
																.obtainMessage(PTZ_ACTION_MOVE, AppEnum.PTZ_ACTION),
														20);
											}
											// Removing by what alone cancels any earlier pending
											// hide, so the two seconds count from the latest reply
											// and rapid taps keep the viewer up.
											mToolbarHandler.removeMessages(PTZ_ACTION_HIDE_VIEWER);
											mToolbarHandler.sendMessageDelayed(mToolbarHandler
													.obtainMessage(PTZ_ACTION_HIDE_VIEWER, AppEnum.PTZ_ACTION), 
													2000);				

										}
									});
						}
					});
		}
		
		///////////////////////////////////////////////////////////////////////////////////
		//for viewmode
	    private boolean isGetMountTypeSuccess = false;
	    private boolean isGetViewModeSuccess = false;

	    
	    /**
	     * Maps a view-mode value to the toolbar icon. -1 (not read) and 10 (unsupported) share the
	     * problem icon, 1 to 6 each have their own icon, and other values keep the current icon.
	     * It always re-enables the controls, ending the disabled phase started in handlerViewMode.
	     */
	    public void setViewMode(int mode) {
			switch (mode) {
			case -1:
				mViewModeBtn.setBackgroundResource(R.drawable.btn_viewmode_problem);
				break;
			case 10:
				mViewModeBtn.setBackgroundResource(R.drawable.btn_viewmode_problem);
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
				mViewModeBtn.setBackgroundResource(R.drawable.btn_viewmode_1o3r);
				break;
			case 5:
				mViewModeBtn.setBackgroundResource(R.drawable.btn_viewmode_4r);
				break;
			case 6:
				mViewModeBtn.setBackgroundResource(R.drawable.btn_viewmode_1p2r);
				break;
			default:
				break;
			}
			setEnabled(true);
		}
		
		/**
		 * Marks the chosen page button, disables the controls and closes the page. The mode is
		 * sent to the camera only if it differs from the cached mCapStatus.viewMode; either way a
		 * VIEWMODE message reaches setViewMode. In the sending branch, the controls come back only
		 * once the camera's reply is posted.
		 */
		private void handlerViewMode(int viewMode) {
			updateViewModeBanner(viewMode);
			setEnabled(false);
			clearSelectedButtons();
			if (mDevice.mCapStatus.viewMode != viewMode) {
				mController.setCurrentViewMode(viewMode, new ViewModeController.OnViewModeListener(){
					@Override
					public void onViewMode(int viewMode) {
						// The value from the reply is cached and shown, even if it differs from
						// the mode that was asked for.
						mDevice.mCapStatus.viewMode = viewMode;
						mToolbarHandler.sendMessage(mToolbarHandler
								.obtainMessage(viewMode, AppEnum.VIEWMODE));					
					}
				});
			} else {
				mToolbarHandler.sendMessage(mToolbarHandler
						.obtainMessage(viewMode, AppEnum.VIEWMODE));
			}	
		}
		
		/**
		 * Modes 3 and 6 both select the 2p button, because onClick sends 6 instead of 3 when
		 * mountMode is 1. -1 clears all buttons, and unknown values leave the selection unchanged.
		 */
		private void updateViewModeBanner(int viewMode) {	
			switch (viewMode) {
				case -1:
					mViewMode1rBtn.setSelected(false);
					mViewMode1oBtn.setSelected(false);
					mViewMode2pBtn.setSelected(false);
					mViewMode1o3rBtn.setSelected(false);
					mViewMode4rBtn.setSelected(false);						
					break;
				case 1:
					mViewMode1rBtn.setSelected(false);
					mViewMode1oBtn.setSelected(true);
					mViewMode2pBtn.setSelected(false);
					mViewMode1o3rBtn.setSelected(false);
					mViewMode4rBtn.setSelected(false);						
					break;
				case 2:
					mViewMode1rBtn.setSelected(true);
					mViewMode1oBtn.setSelected(false);
					mViewMode2pBtn.setSelected(false);
					mViewMode1o3rBtn.setSelected(false);
					mViewMode4rBtn.setSelected(false);						
					break;
				case 3:
				case 6:
					mViewMode1rBtn.setSelected(false);
					mViewMode1oBtn.setSelected(false);
					mViewMode2pBtn.setSelected(true);
					mViewMode1o3rBtn.setSelected(false);
					mViewMode4rBtn.setSelected(false);						
					break;
				case 4:
					mViewMode1rBtn.setSelected(false);
					mViewMode1oBtn.setSelected(false);
					mViewMode2pBtn.setSelected(false);
					mViewMode1o3rBtn.setSelected(true);
					mViewMode4rBtn.setSelected(false);						
					break;
				case 5:
					mViewMode1rBtn.setSelected(false);
					mViewMode1oBtn.setSelected(false);
					mViewMode2pBtn.setSelected(false);
					mViewMode1o3rBtn.setSelected(false);
					mViewMode4rBtn.setSelected(true);						
					break;
				default:
					break;
			}			
		}
		
		/**
		 * Uses the cached view mode when it is known. Otherwise it reads the mount type and the
		 * view mode in parallel; onClick also uses the mount type to choose between modes 3 and 6.
		 * Devices with neither the feature nor current firmware get 10.
		 */
		private void updateViewMode() {
			if (mDevice.features.viewMode || mDevice.is_fw_uptodate()) {
				if (mDevice.mCapStatus.viewMode != -1) {
					mToolbarHandler.sendMessage(mToolbarHandler
							.obtainMessage(mDevice.mCapStatus.viewMode,
									AppEnum.VIEWMODE));
						
				} else {
					mController.getCurrentMountType(new ViewModeController.OnMountTypeListener() {
						@Override
						public void onMountType(int mountType) {
							isGetMountTypeSuccess = true;
							Loger
									.d("mountType = " + mountType);
							mDevice.mCapStatus.mountMode = mountType;
							// Both flags must be true, so only the later of the two callbacks
							// posts the result.
							if (isGetMountTypeSuccess && isGetViewModeSuccess) {
								mToolbarHandler.sendMessage(mToolbarHandler.obtainMessage(
										mDevice.mCapStatus.viewMode,
										AppEnum.VIEWMODE));
							}
						}
					});
					
					mController.getCurrentViewMode(new ViewModeController.OnViewModeListener(){
						@Override
						public void onViewMode(int viewMode) {
							isGetViewModeSuccess = true;
							Loger.d("viewMode = " + viewMode);
							mDevice.mCapStatus.viewMode = viewMode;
							if (isGetMountTypeSuccess && isGetViewModeSuccess) {
								mToolbarHandler.sendMessage(mToolbarHandler
										.obtainMessage(mDevice.mCapStatus.viewMode,
												AppEnum.VIEWMODE));
							}
						}
					});
				}
			} else {
				// 10 marks view mode as unsupported; onClick then offers a firmware upgrade from
				// the view-mode button.
				mDevice.mCapStatus.viewMode = 10;
				mToolbarHandler.sendMessage(mToolbarHandler.obtainMessage(
						mDevice.mCapStatus.viewMode, AppEnum.VIEWMODE));
			}
		}
		
		/**
		 * Applies a resolution choice. If a current type is known and differs, it stores the new
		 * type, saves it in the controller, stops the stream, and 50 ms later posts
		 * RESET_TEXTUREVIEW to rebuild the view and restart. Choosing the same type, or having no
		 * type yet, only re-enables the controls.
		 */
		private void handleHDMode(AdvancedDevice.ResolutionType type){
			updateHDModeBanner(type);
			setEnabled(false);
			clearSelectedButtons();
			
			AdvancedDevice.ResolutionType currentType = mDevice.getResolutionType();
			if ((currentType != null) && (currentType != type)) {
				mDevice.setResolutionType(type);
				mController.setSavedResolution();
				mController.stop(false);
				mToolbarHandler.sendMessageDelayed(mToolbarHandler.obtainMessage(0, AppEnum.RESET_TEXTUREVIEW), 50);
			} else {
				setEnabled(true);
			}
		}
		
		/**
		 * A null type is shown as 240p selected; other enum values leave the selection unchanged.
		 */
		private void updateHDModeBanner(AdvancedDevice.ResolutionType resolutionType){
			if(resolutionType == null){
				resolutionType = AdvancedDevice.ResolutionType.P240;
			} 
			switch (resolutionType) {
			case P240:
				mHDMode240Btn.setSelected(true);
				mHDMode480Btn.setSelected(false);
				mHDMode720Btn.setSelected(false);
				mHDModehdBtn.setSelected(false);
				break;
			case P480:
				mHDMode240Btn.setSelected(false);
				mHDMode480Btn.setSelected(true);
				mHDMode720Btn.setSelected(false);
				mHDModehdBtn.setSelected(false);
				break;
			case P720:
				mHDMode240Btn.setSelected(false);
				mHDMode480Btn.setSelected(false);
				mHDMode720Btn.setSelected(true);
				mHDModehdBtn.setSelected(false);
				break;
			case HD:
				mHDMode240Btn.setSelected(false);
				mHDMode480Btn.setSelected(false);
				mHDMode720Btn.setSelected(false);
				mHDModehdBtn.setSelected(true);
				break;
			default:
				break;
			}
		}
		
		/**
		 * Only HD-capable devices get the resolution button updated; others keep the visibility
		 * the layout gives them.
		 */
		private void updateResolution(){
			
			if(mDevice != null){
				if(mDevice.get_hd()){
					AdvancedDevice.ResolutionType type = mDevice.getResolutionType();
					showHD(type);
				}
			}
		}
		
		
		/**
		 * Shows the resolution button with the icon for the given type. When no type is set, it
		 * falls back to the controller's saved resolution and stores it on the device. It ends by
		 * disabling the controls, so callers rely on a later setEnabled(true); onCamPlay calls it
		 * first and re-enables at the end.
		 */
		private void showHD(AdvancedDevice.ResolutionType type){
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
						case P720:
							mHDBtn.setBackgroundResource(R.drawable.btn_hd_720p);
							break;
						case HD:
							mHDBtn.setBackgroundResource(R.drawable.btn_hd_hd);
							break;
						default:
							mHDBtn.setBackgroundResource(R.drawable.btn_hd_240p);
							break;
					}
				
				setEnabled(false);
				
		}
		
		
		
		/**
		 * Makes a page button visible for each resolution in the device's switch list. It never
		 * hides any, so buttons hidden by the layout appear only when listed.
		 */
		private void checkResolutionList(){
			if(mDevice != null){
				List<AdvancedDevice.ResolutionType> hdSwitchList = mDevice.getHdSwitchList();
				if (hdSwitchList != null) {
					if (hdSwitchList.contains(AdvancedDevice.ResolutionType.P480)) {
						mHDMode480Btn.setVisibility(View.VISIBLE);
					}
					if (hdSwitchList.contains(AdvancedDevice.ResolutionType.P720)) {
						mHDMode720Btn.setVisibility(View.VISIBLE);
					}
					if (hdSwitchList.contains(AdvancedDevice.ResolutionType.HD)) {
						mHDModehdBtn.setVisibility(View.VISIBLE);
					}
					if (hdSwitchList.contains(AdvancedDevice.ResolutionType.P240)) {
						mHDMode240Btn.setVisibility(View.VISIBLE);
					}
				}
			}
			
		}
		
		
		/**
		 * Selects the page button for 0 (gesture) or 1 (arrow); other values change nothing.
		 */
		private void updatePTZModeBanner(int ptzMode){
			switch (ptzMode) {
			case GESTURE_MODE:
				mPTZModeGestureBtn.setSelected(true);
				mPTZModeArrowBtn.setSelected(false);
				break;
			case ARROW_MODE:
				mPTZModeGestureBtn.setSelected(false);
				mPTZModeArrowBtn.setSelected(true);
				break;
			}
		}
		
		/**
		 * Saves the choice in the arrowmode preference and switches the controls. Gesture hides
		 * the arrows, reloads the PTZ data and enables the preset button. Arrow shows the arrows
		 * with a five-second auto-hide and disables the preset button. The PTZMODE message then
		 * lets setPTZMode update the icon and re-enable the toolbar.
		 */
		private void handlePTZMode(int ptzMode){
			updatePTZModeBanner(ptzMode);
			setEnabled(false);
			clearSelectedButtons();
			if(ptzMode == GESTURE_MODE){
				// commit() writes the preference to storage before it returns.
				mPTZMode.edit().putBoolean("arrowmode", false).commit();
				hidePTZArrowControls();
				updatePTZ();
				setPtzBtnEnable(true);
			} else if(ptzMode == ARROW_MODE){
				showPTZArrowControls();
				mPTZMode.edit().putBoolean("arrowmode", true).commit();
				autoDisappearPopup();
				setPtzBtnEnable(false);
			}
			mToolbarHandler.sendMessage(mToolbarHandler
					.obtainMessage(ptzMode, AppEnum.PTZMODE));
		}
		
		
		
		
		/**
		 * 10 and -1 share the problem icon; 1 is on, 2 is off and 3 is auto. It always re-enables
		 * the controls that handleNightMode disabled.
		 */
		public void setNightMode(int nightMode) {// 设置夜视图标
			switch (nightMode) {
				case 10:
					mNightBtn.setBackgroundResource(R.drawable.btn_nightmode_problem);
					break;
				case -1:
					mNightBtn.setBackgroundResource(R.drawable.btn_nightmode_problem);
					break;
				case 1:
					mNightBtn.setBackgroundResource(R.drawable.btn_nightmode_on);
					break;
				case 2:
					mNightBtn.setBackgroundResource(R.drawable.btn_nightmode_off);
					break;
				case 3:
					mNightBtn.setBackgroundResource(R.drawable.btn_nightmode_auto);
					break;
				default:
					break;
			}
			setEnabled(true);
		}
		
		/**
		 * Same flow as handlerViewMode: select the page button, disable the controls, close the
		 * page, send only on a change, and let the NIGHTMODE message re-enable.
		 */
		private void handleNightMode(int nightMode) {
			updateNightModeBanner(nightMode);
			setEnabled(false);
			clearSelectedButtons();
			if (mDevice.mCapStatus.nightMode != nightMode) {
				mController.changeNightMode(nightMode, new NightModeController.OnNightModeListener(){
					@Override
					public void onNightMode(int nightMode) {
						mDevice.mCapStatus.nightMode = nightMode;
						mToolbarHandler.sendMessage(
								mToolbarHandler.obtainMessage(nightMode, AppEnum.NIGHTMODE));
					}
				});
				
			} else {
				mToolbarHandler.sendMessage(
						mToolbarHandler.obtainMessage(nightMode, AppEnum.NIGHTMODE));
			}
		}
		
		/**
		 * -1 clears all three buttons; other values, such as 10, leave the selection as it was.
		 */
		private void updateNightModeBanner(int nightMode){
			switch (nightMode) {
				case -1:
					mNightModeOnBtn.setSelected(false);
					mNightModeOffBtn.setSelected(false);
					mNightModeAutoBtn.setSelected(false);
					break;
				case 1:
					mNightModeOnBtn.setSelected(true);
					mNightModeOffBtn.setSelected(false);
					mNightModeAutoBtn.setSelected(false);
					break;
				case 2:
					mNightModeOnBtn.setSelected(false);
					mNightModeOffBtn.setSelected(true);
					mNightModeAutoBtn.setSelected(false);
					break;
				case 3:
					mNightModeOnBtn.setSelected(false);
					mNightModeOffBtn.setSelected(false);
					mNightModeAutoBtn.setSelected(true);
					break;
				default:
					break;
			}
		}
		
		/**
		 * Reads night mode from the camera only while the cache is -1. Devices without the feature
		 * and with old firmware get 10, so the toolbar button offers an upgrade.
		 */
		private void updateNightMode() {
			if (mDevice.features.nightMode || mDevice.is_fw_uptodate()) {
				if (mDevice.mCapStatus.nightMode != -1) {
					mToolbarHandler.sendMessage(mToolbarHandler
							.obtainMessage(mDevice.mCapStatus.nightMode,
									AppEnum.NIGHTMODE));
				} else {
					mController.getNightMode(new NightModeController.OnNightModeListener(){
						@Override
						public void onNightMode(int nightMode) {
							Loger.d("LiveController", "white light = " + nightMode);
							mDevice.mCapStatus.nightMode = nightMode;
							mToolbarHandler.sendMessage(mToolbarHandler
									.obtainMessage(nightMode, AppEnum.NIGHTMODE));
						}
						});
				}
			} else {
				mDevice.mCapStatus.nightMode = 10;
				mToolbarHandler.sendMessage(mToolbarHandler
						.obtainMessage(10,
								AppEnum.NIGHTMODE));
			}
			
		}
		
		
		
		/**
		 * Same value scheme as night mode: 10 and -1 show the problem icon, 1 is on, 2 is off and
		 * 3 is auto. It always re-enables the controls.
		 */
		public void setWhiteLight(int whiteLight) {
			switch (whiteLight) {
				case 10:
					mWhiteLightBtn.setBackgroundResource(R.drawable.btn_whitelight_problem);
					break;
				case -1:
					mWhiteLightBtn.setBackgroundResource(R.drawable.btn_whitelight_problem);
					break;
				case 1:
					mWhiteLightBtn.setBackgroundResource(R.drawable.btn_whitelight_on);
					break;
				case 2:
					mWhiteLightBtn.setBackgroundResource(R.drawable.btn_whitelight_off);
					break;
				case 3:
					mWhiteLightBtn.setBackgroundResource(R.drawable.btn_whitelight_auto);
					break;
				
				default:
					break;
			}
			setEnabled(true);
		}
	
		/**
		 * Same flow as handleNightMode, with whiteLightMode as the cache.
		 */
		private void handleWhiteLight(int whiteLight) {
			updateWhiteBanner(whiteLight);
			setEnabled(false);
			clearSelectedButtons();
			if (mDevice.mCapStatus.whiteLightMode != whiteLight) {
				mController.changeWhiteLight(whiteLight, new WhiteLightController.OnWhiteLightListener(){
				@Override
				public void onWhiteLight(int whiteLight) {
					mDevice.mCapStatus.whiteLightMode = whiteLight;
					mToolbarHandler.sendMessage(
							mToolbarHandler.obtainMessage(whiteLight, AppEnum.WHITELIGHT));
					
				}
				});
			} else {
				mToolbarHandler.sendMessage(
						mToolbarHandler.obtainMessage(whiteLight, AppEnum.WHITELIGHT));
			}
		}
		
		private void updateWhiteBanner(int whiteLight){
			switch (whiteLight) {
				case -1:
					mWhiteLightOnBtn.setSelected(false);
					mWhiteLightOffBtn.setSelected(false);
					mWhiteLightAutoBtn.setSelected(false);
					break;
				case 1:
					mWhiteLightOnBtn.setSelected(true);
					mWhiteLightOffBtn.setSelected(false);
					mWhiteLightAutoBtn.setSelected(false);
					break;
				case 2:
					mWhiteLightOnBtn.setSelected(false);
					mWhiteLightOffBtn.setSelected(true);
					mWhiteLightAutoBtn.setSelected(false);
					break;
				case 3:
					mWhiteLightOnBtn.setSelected(false);
					mWhiteLightOffBtn.setSelected(false);
					mWhiteLightAutoBtn.setSelected(true);
					break;

				default:
					break;
			}
		}
		
		
		/**
		 * Same cache-or-read logic as updateNightMode, applied to the white light.
		 */
		private void updateWhiteLight() {
			if(mDevice.features.whiteLight || mDevice.is_fw_uptodate()) {
				if (mDevice.mCapStatus.whiteLightMode != -1) {
					mToolbarHandler.sendMessage(mToolbarHandler
							.obtainMessage(mDevice.mCapStatus.whiteLightMode,
									AppEnum.WHITELIGHT));
				} else {
					mController.getWhiteLight(new WhiteLightController.OnWhiteLightListener(){
						@Override
						public void onWhiteLight(int whiteLight) {
							Loger.d("LiveController", "ret = " + whiteLight);
							mDevice.mCapStatus.whiteLightMode = whiteLight;
							mToolbarHandler.sendMessage(mToolbarHandler
									.obtainMessage(whiteLight, AppEnum.WHITELIGHT));
						}
					});		
				}		
			} else {
				mDevice.mCapStatus.whiteLightMode = 10;
				mToolbarHandler.sendMessage(mToolbarHandler
						.obtainMessage(10,
								AppEnum.WHITELIGHT));
				
			}
		}
		
	
	    
		
		/**
		 * Sets only the talk button icon: 1 is usable, while 2, 10 and -1 show the problem icon.
		 * Unlike the other setters, it does not re-enable the controls.
		 */
		private void setTwoWayAudio(int twoWayAudio){
			switch (twoWayAudio) {
				case 10:
					mTalkieBtn.setBackgroundResource(R.drawable.two_way_audio_problem);
					break;
				case 2:
					mTalkieBtn.setBackgroundResource(R.drawable.two_way_audio_problem);
					break;
				case 1:
					mTalkieBtn.setBackgroundResource(R.drawable.btn_talkie);
					break;
				case -1:
					mTalkieBtn.setBackgroundResource(R.drawable.two_way_audio_problem);
				break;
			}
		}
		
		/**
		 * Acts on the cached two-way audio state, not on the request. -1 and 2 show a warning
		 * dialog, 1 starts or stops talking to match the toggle, and other values such as 10 do
		 * nothing here.
		 */
		private void handleTwoWayAudio(Boolean talk){
			switch (mDevice.mCapStatus.twoWayAudio) {
				case -1:
					showTwoWayAudioUnknowDialog();
					break;
				case 2:
					showTwoWayAudioOffDialog();
					break;
				case 1:
					if (talk) {
						GATrackerUtil.trackEvent("ui_action", "click_twowaybtn", "twoWayAudio", 1);
						startTalk();
					} else {
						stopTalk();
					}
					break;
				default:
					break;
				}	
		}
		
		/**
		 * Refreshes the mute icon, marks the attempt so errors get reported, and asks
		 * Push2TalkController to start. If the state is still RUNNING or IDLE right after, start
		 * is requested a second time. The pending DISAPPEARPOPUP is cancelled, so the arrows and
		 * the toolbar do not auto-hide during a talk.
		 */
		private void startTalk() {		
			updateSound();
			mTryStartTalk = true;
			Push2TalkController.getInstance().startTalk();
			if (Push2TalkController.getInstance().getState() == Push2TalkController.TalkState.P2T_RUNNING
					|| Push2TalkController.getInstance().getState() == Push2TalkController.TalkState.P2T_IDLE) {
				Push2TalkController.getInstance().startTalk();
			}	
			mToolbarHandler.removeMessages(0, AppEnum.DISAPPEARPOPUP);
		}		
		
		/**
		 * Restores the user's saved mute choice before stopping, because onStateChanged forced
		 * mute on while talking.
		 */
		private void stopTalk() {
			mTryStartTalk=false;
			AppInfo.setMute(mMute);
			Push2TalkController.getInstance().stopTalk();	
			updateSound();
		}	
		
		/**
		 * Warning shown when the speaker state is 2; it is skipped while the activity is
		 * finishing.
		 */
		private void showTwoWayAudioOffDialog(){
			String title = getString(R.string.warning);
			String msg = getString(R.string.two_way_audio_speaker_off);
			final CustomOneDialog oneDialog = new CustomOneDialog(this);
			oneDialog.setMessage(title, msg);
			oneDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					oneDialog.dismiss();
				}
			});
			if(!isFinishing())
			oneDialog.show();
		}
		
		/**
		 * Shown for the unread state -1, with the same speaker-off message as the state-2 dialog.
		 */
		private void showTwoWayAudioUnknowDialog(){
			String title = getString(R.string.warning);
			String msg = getString(R.string.two_way_audio_speaker_off);
			final CustomOneDialog oneDialog = new CustomOneDialog(this);
			oneDialog.setMessage(title, msg);
			oneDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					oneDialog.dismiss();
				}
			});
			if(!isFinishing())
			oneDialog.show();
		}
		
		
		/**
		 * Matches the toggle to the shared talk state, forcing mute while talking, then resolves
		 * the two-way state like the other modes. When the state is 1, the push-to-talk service is
		 * started if it is not running yet, for both cached and freshly read values.
		 */
		private void updateTwoWayAudio(){	
			if (Push2TalkController.getInstance().getState() == Push2TalkController.TalkState.P2T_TALKING) {
				mTalkieBtn.setChecked(true);
				AppInfo.setMute(true);
				updateSound();
			} else {
				mTalkieBtn.setChecked(false);
				updateSound();
			}
			
			// A speaker, full duplex or current firmware is enough to query. Otherwise 10 is
			// stored, so the talk button offers an upgrade.
			if(mDevice.features.speaker || mDevice.features.fullDuplex || mDevice.is_fw_uptodate()) {
				if (mDevice.mCapStatus.twoWayAudio != -1) {
					mToolbarHandler.sendMessage(mToolbarHandler
							.obtainMessage(mDevice.mCapStatus.twoWayAudio,
									AppEnum.DGTALKIE));
					if (mDevice.mCapStatus.twoWayAudio == 1){
						if(!mController.isPush2TalkServiceStarted()){
							mController.startPush2TalkService();
						}
					}
				} else {
					mController.getTwoWayAudio(new TwoWayAudioController.OnTwoWayAudioListener(){
						@Override
						public void onTwoWayAudio(int twoWayAudio) {
							Loger.d("LiveController", "two way audio = " + twoWayAudio);
							mDevice.mCapStatus.twoWayAudio = twoWayAudio;
							if (twoWayAudio == 1 && !mController.isPush2TalkServiceStarted()) {
								mController.startPush2TalkService();
							}
							mToolbarHandler.sendMessage(mToolbarHandler.obtainMessage(twoWayAudio, AppEnum.DGTALKIE));
						}
						});
				}
			} else {
				mDevice.mCapStatus.twoWayAudio = 10;
				mToolbarHandler.sendMessage(mToolbarHandler.obtainMessage(
						mDevice.mCapStatus.twoWayAudio, AppEnum.DGTALKIE));
			}
		}
			
		/**
		 * IDLE unchecks the toggle. TALKING forces mute on, redraws the sound icon and shows the
		 * stop-talk notice.
		 */
		@Override
		public void onStateChanged(Push2TalkController.TalkState state) {
			Loger.d("[debug] state: " + state.name());
			switch (state) {
			case P2T_IDLE:
				mTalkieBtn.setChecked(false);
				break;
			case P2T_TALKING:				
				AppInfo.setMute(true);
				mute();
				showMessage(getString(R.string.two_way_audio_stop_talk_notice));
				break;
			default:
				break;
			}		
		}
		
		/**
		 * Ignored unless this screen started the talk. It restores the player's mute to the saved
		 * choice and explains SERVICEBUSY and BADSERVER errors.
		 */
		@Override
		public void onStateError(Push2TalkController.TalkError error) {	
			if(mTryStartTalk){
				AVPlayer.setMute(mMute);
				updateSound();
				switch (error) {
				case SERVICEBUSY:
					showMessage(getString(R.string.two_way_audio_conflict));					
					break;
				case BADSERVER:
					showMessage(getString(R.string.two_way_audio_occupy_fail));
					break;
				default:
					break;
				}
			}
		}
		
		/**
		 * Talk requests from the pager go straight to start or stop, without the cached two-way
		 * check that handleTwoWayAudio does.
		 */
		@Override
		public void onTalkie(boolean talk) {
			if(talk){
				startTalk();
			} else {
				stopTalk();
			}
		}
		
	/**
	 * Enables or dims the toolbar and the arrow buttons together. setViewMode, setNightMode,
	 * setWhiteLight and setPTZMode call it with true, which ends each disabled phase.
	 */
	public void setEnabled(boolean isEnabled){
		setToolBarEnabled(isEnabled);
		setArrowBtnEnabled(isEnabled);
	}
	
	/**
	 * Disabled buttons are drawn at alpha 102 of 255, which is 40% opacity, and enabled buttons at
	 * the full 255.
	 */
	private void setArrowBtnEnabled(boolean isEnabled){
		if(isEnabled){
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

		btnPTZUpLeftPort.setEnabled(isEnabled);
		btnPTZUpPort.setEnabled(isEnabled);
		btnPTZRightPort.setEnabled(isEnabled);
		btnPTZUpRightPort.setEnabled(isEnabled);
		btnPTZLeftPort.setEnabled(isEnabled);
		btnPTZHomePort.setEnabled(isEnabled);
		btnPTZDownLeftPort.setEnabled(isEnabled);
		btnPTZDownPort.setEnabled(isEnabled);
		btnPTZDownRightPort.setEnabled(isEnabled);
		
	}
	
	
	/**
	 * Dims or enables the toolbar buttons. The preset button's alpha is raised only when the
	 * button is already enabled, and its enabled state is left to setPtzBtnEnable. The PTZ mode
	 * and sound buttons change alpha only, and NVR devices always keep sound disabled.
	 */
	public void setToolBarEnabled(boolean isEnabled){
		if(isEnabled){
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
			if(mPtzPresetBtn.isEnabled()){
				mPtzPresetBtn.getBackground().setAlpha(255);
			}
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
		
		if(mDevice.getDeviceType() == AdvancedDevice.DeviceType.NVR_DEVICE) {
			mSoundBtn.setEnabled(false);
		}
		
		mSnapBtn.setEnabled(isEnabled);
		mTalkieBtn.setEnabled(isEnabled);
		mNightBtn.setEnabled(isEnabled);
		mWhiteLightBtn.setEnabled(isEnabled);
		
		mHDBtn.setEnabled(isEnabled);
		btn_lullaby.setEnabled(isEnabled);
		mViewModeBtn.setEnabled(isEnabled);
		mInfoBtn.setEnabled(isEnabled);
		mBtnFullscreen.setEnabled(isEnabled);
	}
	
    /**
     * Switches the preset button and gesture PTZ on the viewer as one unit, separately from
     * setEnabled.
     */
    private void setPtzBtnEnable(boolean isEnabled) {
    	mPtzPresetBtn.getBackground().setAlpha( isEnabled ? 255: 102);
    	mPtzPresetBtn.setEnabled(isEnabled);
    	mPtzPresetBtn.setClickable(isEnabled);
    	mIpcamViewer.setPtzViewEnable(isEnabled);
    }
    
    @Override
	public void onLowMemory() {
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.low_memory), Toast.LENGTH_SHORT).show();
		onRestart();
		super.onLowMemory();
	}
    
    
	/**
	 * Single dispatcher for every button. Toolbar buttons open option pages, page buttons apply a
	 * value, and hide areas close the page.
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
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
				Toast.makeText(this, R.string.content_help_remaining_time, Toast.LENGTH_LONG).show();
				break;
			case R.id.hdmode_240:
				handleHDMode(AdvancedDevice.ResolutionType.P240);
				break;
			case R.id.hdmode_480:
				handleHDMode(AdvancedDevice.ResolutionType.P480);
				break;
			case R.id.hdmode_720:
				handleHDMode(AdvancedDevice.ResolutionType.P720);
				break;
			case R.id.hdmode_hd:
				handleHDMode(AdvancedDevice.ResolutionType.HD);
				break;
				
			// Any hide area slides the page up and returns to the toolbar page.
			case R.id.hide_hd_view:
			case R.id.hide_lullaby_view:
			case R.id.hide_nightmode_view:
			case R.id.hide_viewmode_view:
			case R.id.hide_whitelight_view:
			case R.id.hide_ptz_preset_view:
			case R.id.hide_ptzmode_view:
				setFunctionBannerAnimations(false);
				clearSelectedButtons();
				break;
				
			// Night mode values sent: 3 for auto, 1 for night (on), 2 for day (off).
			case R.id.nightmode_auto:
				handleNightMode(3);
				break;
			case R.id.nightmode_night:
				handleNightMode(1);
				break;
			case R.id.nightmode_day:
				handleNightMode(2);
			    break;
			    
			case R.id.viewmode_1o_btn:
				handlerViewMode(1);
				break;
			case R.id.viewmode_1r_btn:
				handlerViewMode(2);
				break;
			// Mount type 1 uses mode 6 for the two-panorama button, and any other mount type uses
			// mode 3; both select the same button.
			case R.id.viewmode_2p_btn:
				if (mDevice.mCapStatus.mountMode == 1) {
					handlerViewMode(6);
				} else {
					handlerViewMode(3);
				}
				break;
			case R.id.viewmode_1o3r_btn:
			   	handlerViewMode(4);
				break;
			case R.id.viewmode_4r_btn:
				handlerViewMode(5);
			   	break;
  				
			case R.id.whitelight_on:
				handleWhiteLight(1);
				break;
			case R.id.whitelight_off:
				handleWhiteLight(2);
				break;
			case R.id.whitelight_auto:
				handleWhiteLight(3);
				break;
				
			case R.id.ptzmode_gesture:
				handlePTZMode(GESTURE_MODE);
				break;
			case R.id.ptzmode_arrow:
				handlePTZMode(ARROW_MODE);
				break;
				
			case R.id.btnsounds_toolbar:
				handleMuteClick();
				break;
			case R.id.btnsnapshot_toolbar:
				View videoView = mIpcamViewer.getVideoView();
				handleSnapshotClick(videoView);
				break;
			// The resolution page opens only when the device has a switch list; its page buttons
			// are made visible from that list first.
			case R.id.btnhd_toolbar:
				if (mDevice != null) {
					ArrayList<AdvancedDevice.ResolutionType> list = mDevice.getHdSwitchList();
					if (list != null) {
						checkResolutionList();
						mNightBtn.setSelected(false);
						mHDBtn.setSelected(true);
						mViewModeBtn.setSelected(false);
						mWhiteLightBtn.setSelected(false);
						
						updateHDModeBanner(mDevice.getResolutionType());
						setFunctionBannerAnimations(true);
						currentBannerIndex = BANNER_HD_MODE_INDEX;
						mFunctionBannerFlipper.setDisplayedChild(BANNER_HD_MODE_INDEX);
					}
				}
				break;
			// With the PTZ feature or current firmware, this opens the mode page with the saved
			// mode selected; otherwise it offers a firmware upgrade.
			case R.id.btn_ptz_mode:
				if (mDevice.features.ptz || mDevice.is_fw_uptodate()) {
					mPtzModeBtn.setSelected(true);
					mNightBtn.setSelected(false);
					mHDBtn.setSelected(false);
					mViewModeBtn.setSelected(false);
					mWhiteLightBtn.setSelected(false);
					setFunctionBannerAnimations(true);
					mFunctionBannerFlipper.setDisplayedChild(BANNER_PTZ_MODE_FOR_PAD);
					if(mPTZMode.getBoolean("arrowmode", false)){
						updatePTZModeBanner(ARROW_MODE);
					} else{
						updatePTZModeBanner(GESTURE_MODE);
					}
				} else {
					showFwUpgradeDialog();
				}
				break;
			// The preset grid is rebuilt from the device's current presets every time the page
			// opens.
			case R.id.btn_ptz_preset_toolbar:
				if (mDevice.features.ptz || mDevice.is_fw_uptodate()) {
					setFunctionBannerAnimations(true);
					initPtzPresetList();
					currentBannerIndex = BANNER_PTZ_PRESET_INDEX;
					mFunctionBannerFlipper.setDisplayedChild(BANNER_PTZ_PRESET_INDEX);
				} else {
					showFwUpgradeDialog();
				}
				break;
			// The upgrade dialog appears only for state 10 on old firmware. Otherwise the toggle's
			// new checked state decides whether talking starts or stops.
			case R.id.btntalkie_toolbar:
				if (mDevice.mCapStatus.twoWayAudio == 10 && !mDevice.is_fw_uptodate()) {
					showFwUpgradeDialog();
				} else {
					ToggleButton Btn = (ToggleButton)view;
					handleTwoWayAudio(Btn.isChecked());
				}
				break;				
			case R.id.btnNight_toolbar:
				if (mDevice.mCapStatus.nightMode == 10 && !mDevice.is_fw_uptodate()) {
					showFwUpgradeDialog();
				} else {
					mNightBtn.setSelected(true);
					mHDBtn.setSelected(false);
					mViewModeBtn.setSelected(false);
					mWhiteLightBtn.setSelected(false);
					
					updateNightModeBanner(mDevice.mCapStatus.nightMode);
					setFunctionBannerAnimations(true);
					currentBannerIndex = BANNER_NIGHT_MODE_INDEX;
					mFunctionBannerFlipper.setDisplayedChild(BANNER_NIGHT_MODE_INDEX);
				}
				break;
			// The lullaby page uses the slide-up animations and reloads its data every time it
			// opens.
			case R.id.btn_lullaby:
				if(mDevice != null) {
					setFunctionBannerAnimations(false);
					currentBannerIndex = BANNER_LULLABY_INDEX;
					mFunctionBannerFlipper.setDisplayedChild(BANNER_LULLABY_INDEX);
					lullaby_control_view.initData();
				}
				break;
			case R.id.btn_whitelight:
				if (mDevice.mCapStatus.whiteLightMode == 10 && !mDevice.is_fw_uptodate()) {
					showFwUpgradeDialog();
				} else {
					mNightBtn.setSelected(false);
					mHDBtn.setSelected(false);
					mViewModeBtn.setSelected(false);
					mWhiteLightBtn.setSelected(true);
					
					updateWhiteBanner(mDevice.mCapStatus.whiteLightMode);
					setFunctionBannerAnimations(true);
					currentBannerIndex = BANNER_WHITE_LIGHT_INDEX;
					mFunctionBannerFlipper.setDisplayedChild(BANNER_WHITE_LIGHT_INDEX);
				}
				break;
			case R.id.btnviewmode_toolbar:
				if (mDevice.mCapStatus.viewMode == 10 && !mDevice.is_fw_uptodate()) {
					showFwUpgradeDialog();
				} else {
					mNightBtn.setSelected(false);
					mHDBtn.setSelected(false);
					mViewModeBtn.setSelected(true);
					mWhiteLightBtn.setSelected(false);
					
					updateViewModeBanner(mDevice.mCapStatus.viewMode);
					setFunctionBannerAnimations(true);
					currentBannerIndex = BANNER_VIEW_MODE_INDEX;
					mFunctionBannerFlipper.setDisplayedChild(BANNER_VIEW_MODE_INDEX);
				}
				break;
			// Leaves fullscreen only while the stream is playing.
			case R.id.btn_fullscreen:
				if(mController != null && AVPlayer.PlayerState.STATE_PLAY == mController.getPlayerState()){
					backToCameraLivePage();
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
	 * Each arrow press restarts the auto-hide timer, logs an analytics event, and sends the move
	 * through the shared PtzController, using the camera or NVR path according to the device type.
	 */
	private void performPTZAction(PtzController.PTZAction action) {
		autoDisappearPopup();
		GATrackerUtil.trackEvent("ui_action", "click_arrowonsurfaceview_ptz", "ptz", 1);
		if (mDevice.getDeviceType() == AdvancedDevice.DeviceType.CAMERA_DEVICE) {
			PtzController.getInstance().performCameraPTZAction(action);
		}else{
			PtzController.getInstance().performNvrPTZAction(action);
		}
	}

	/**
	 * Third-party launches close directly. Otherwise, a double tap while playing returns to the
	 * live page on tablets. On phones it does so only when auto-rotation is not supported, since
	 * with rotation MyOrientationDetector does it.
	 */
	@Override
	public void onCamViewerDoubliClick(MyDlinkCamViewer camViewer,
			AdvancedDevice device) {
		if (isThirdCall) {
			if (mController != null) {
				mController.stop(true);
			}
			finish();
		}else{
			if (mController != null && AVPlayer.PlayerState.STATE_PLAY == mController.getPlayerState()) {
				if (DeviceInfo.isTablet(this)) {
					backToCameraLivePage();
				}else{
					if (!PhoneStateUtil.isSupportRotationAuto(this)) {
						backToCameraLivePage();
					}
				}				
			}		
		} 
	}
	
	/**
	 * True only with a controller in STATE_PLAY; taps on the video are ignored otherwise.
	 */
	public boolean isCameraPlaying(){
		return mController != null 
				&& AVPlayer.PlayerState.STATE_PLAY == mController.getPlayerState(); 
	}

	/**
	 * A tap toggles the controls. With the banner visible, it hides the toolbar and the arrows,
	 * turns info off, and snaps back to the toolbar page. With the banner hidden, it shows the
	 * toolbar with auto-hide and, in arrow mode, the arrows. Info is turned off first because
	 * updateInfo hides the arrows while info is on.
	 */
	@Override
	public void onCamViewerClicked(MyDlinkCamViewer camViewer,
			AdvancedDevice device) {
		if (isCameraPlaying()) {
			if(mFunctionBannerFlipper.getVisibility() == View.VISIBLE){
				hideToolbar();
				if(mController != null){
					if (mController.getDevice().features.ptz ){
						if(mPTZMode.getBoolean("arrowmode", false)){
							hidePTZArrowControls();
						}		
					}
				}
				AppInfo.setInfo(false);
				updateInfo();
				if (currentBannerIndex == BANNER_FUNCTION_INDEX) {
					setFunctionBannerWithoutAnim();
				} else if (mFunctionBannerFlipper.getChildAt(BANNER_FUNCTION_INDEX).getVisibility() != View.VISIBLE){
					clearSelectedButtons();
					showToolbar();
				}
			} else {
				if(mController != null){
					if (mController.getDevice().features.ptz){
						if(mPTZMode.getBoolean("arrowmode", false)){
							if (AppInfo.info()) {
								AppInfo.setInfo(false);
								updateInfo();
							}
							showPTZArrowControls();
							autoDisappearPopup();
						}		
					}
				}
				showToolbar();
				clearSelectedButtons();
			}			
		}		
	}

	

	@Override
	public void onCamViewerFling(int orientation) {
	}

	/**
	 * While connecting, the relay bar and the toolbar are hidden.
	 */
	@Override
	public void onCamConnecting(MyDlinkCamViewer camViewer,
			AdvancedDevice device) {
		showRelayBar(false);
		hideToolbar();
	}

	/**
	 * Once video plays, refreshes the resolution icon. Then, for cameras, it loads every mode the
	 * feature set reports, using features for local devices and jsonFeatures for remote ones.
	 * setEnabled(true) comes last so it overrides the disable inside showHD, and the baby-camera
	 * status is fetched after that.
	 */
	@Override
	public void onCamPlay() {
		updateResolution();
		if (mDevice.getDeviceType() == AdvancedDevice.DeviceType.CAMERA_DEVICE) {
			AdvancedDevice.Features features;
			if (mDevice.isLocalDevice()) {
				features = mDevice.features;
			} else {
				features = mDevice.jsonFeatures;
			}
			if (features.speaker || features.fullDuplex) {
				updateTwoWayAudio();
			}
			if (features.viewMode) {
				updateViewMode();
			}
			if (features.nightMode) {
				updateNightMode();
			}
			if (features.ptz) {
				updatePTZ();
				// In gesture mode the preset button stays disabled until handerPtzInit posts
				// PTZ_ACTION_INFO.
				if(!mPTZMode.getBoolean("arrowmode", false)){
					setPtzBtnEnable(false);
				}
			}
			if (features.whiteLight) {
				updateWhiteLight();
			}
		}				
		setEnabled(true);
		updateBabyCamStatus();	
	}

	/**
	 * Keeps the toolbar visible with no auto-hide, disables every control and ends any talk.
	 */
	@Override
	public void onCamStop() {
		showToolbar(false);
		setEnabled(false);
		stopTalk();
	}
	

	/**
	 * Relay countdown: at 60 s or less the relay bar is shown if the toolbar is visible, and at 0
	 * the controls are disabled. The text is always updated; for example, 45 is shown as 45 s.
	 */
	@Override
	public void onCountDown(int remainSecs) {
		if(remainSecs <= 60){
			if (mFunctionBannerFlipper.getVisibility() == View.VISIBLE) {
				showRelayBar(true);
			} 
		}
		if (remainSecs == 0) {
			setEnabled(false);
		}
		showRemainSecs(remainSecs);
	}

	/**
	 * Completes backToCameraLivePage: once the viewer has cleared its container and the texture is
	 * destroyed, the activity finishes.
	 */
	@Override
	public void onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (goToLiveView) {
			finish();
		}
	}

	/**
	 * When the viewer calls this, the info overlay is switched off if it is on.
	 */
	@Override
	public void onPT() {
		if (AppInfo.info()) {
			AppInfo.setInfo(false);
			updateInfo();
		}
	}

	/**
	 * Calls the viewer's toggleInfo, then selects the info button and hides the arrows when
	 * AppInfo.info() is true.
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

	public void hideInfo() {
		mInfoBtn.setSelected(false);
	}

	public void showInfo() {
		mInfoBtn.setSelected(true);
	}

	private void updateSound() {
		mute();
	}

	public void mute() {
		mSoundBtn.setBackgroundResource(!AppInfo.mute() ? R.drawable.btn_sounds	: R.drawable.btn_soundoff);
	}

	
	private void showRemainSecs(int sec) {
		timeoutview.setText(sec + " s");
	}

	/**
	 * Hides only while the plain toolbar page is current, so an open option page stays on screen;
	 * the relay bar hides with it.
	 */
	private void hideToolbar() {
		if(currentBannerIndex == BANNER_FUNCTION_INDEX){
			mFunctionBannerFlipper.setVisibility(View.GONE);
			showRelayBar(false);
		}
	}

	private void showToolbar() {
		showToolbar(true);
	}

	/**
	 * Shows the banner and, during a relay connection with 60 s or less left, the relay bar. It
	 * re-arms the five-second HIDE_TOOLBAR timer when autoHide is true; with false it only cancels
	 * the timer.
	 */
	private void showToolbar(boolean autoHide) {
		mFunctionBannerFlipper.setVisibility(View.VISIBLE);
		if (mController != null && mController.getConnectTypeValue() == 8 && mController.getCount() <= 60) {
			showRelayBar(true);
		}
		mToolbarHandler.removeMessages(MSG_WHAT_AUTO_HIDE);
		if (autoHide) {
			mToolbarHandler.sendMessageDelayed(
					mToolbarHandler.obtainMessage(MSG_WHAT_AUTO_HIDE, AppEnum.HIDE_TOOLBAR), 5000);
		}
	}
	
	private void showRelayBar(boolean isShow) {
		relaybar.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	public void snapShot() {
		if(mController == null)
			return;
	}
	
	/**
	 * Flips the global info flag and applies the new state.
	 */
	private void handleInfoClick() {
		AppInfo.setInfo(!AppInfo.info());
		updateInfo();
	}
	
		
	/**
	 * Flips the global mute, redraws the icon, and keeps the choice in mMute so it can be restored
	 * after a talk.
	 */
	private void handleMuteClick(){
		AppInfo.setMute(!AppInfo.mute());
		updateSound();
		mMute = AppInfo.mute();
	}
	
	public void handleSnapshotClick(View videoView) {
		if(mController != null){
			mController.snapShot(videoView);
		}
	}

	/**
	 * Shows the text in the live hint box when the layout has one.
	 */
	private void showMessage(String msg){
		MsgBox msgBox = (MsgBox)findViewById(R.id.live_txt_hint);
		if(msgBox != null)
			msgBox.show(msg);
	}
	
	/**
	 * Starts the three PTZ loads (position, preset list, span), or marks each one done when cached
	 * values exist; every completion calls handerPtzInit. A pan, tilt or span value of -1 means
	 * not loaded. Without the ptz feature and current firmware, PTZ_NOT_SUPPORT is posted instead.
	 */
	private void updatePTZ() {
		if(mDevice.features.ptz || mDevice.is_fw_uptodate()) {

			if(mDevice.getPtzInfo().getPan() != -1 && mDevice.getPtzInfo().getTilt() != -1){
				isInitPositionFinish = true;
				isInitPositionSuccess = true;
				handerPtzInit();
			} else {
				mController.initPtzPosition(new PtzController.OnPTZPositionListener(){
					@Override
					public void onPTZPosition(boolean result) {
						isInitPositionFinish = true;
						isInitPositionSuccess = result;
						handerPtzInit();
					}		
				});
			}
				
			// The preset load is skipped once an earlier load succeeded. Its result is stored, but
			// handerPtzInit does not require success.
			if(!mDevice.mCapStatus.ptzPresetSuccess){
		    	mController.initPTZPresetList(new PtzController.OnPTZPresetListener(){
					@Override
					public void onPTZPreset(boolean result) {
						isInitPresetFinish = true;
						mDevice.mCapStatus.ptzPresetSuccess = result;
						handerPtzInit();
					}	       	
	            });
	    	} else {
	    		isInitPresetFinish = true;
	    		handerPtzInit();
	    	}
			
			if(mDevice.getPtzInfo().getPanMax() != -1
					&& mDevice.getPtzInfo().getPanMin() != -1
					&& mDevice.getPtzInfo().getTiltMax() != -1
					&& mDevice.getPtzInfo().getTiltMin() != -1){
				isInitSpanFinish = true;
				isInitSpanSuccess = true;
				handerPtzInit();
			}else{
				mController.initPtzSpan(new PtzController.OnPTZSpanListener(){
		            @Override
		            public void onPTZSpan(boolean result) {	
		            	isInitSpanFinish = true;
		            	isInitSpanSuccess = result;
		            	handerPtzInit();
		            }
		        });
			}
			
		} else {
			mToolbarHandler.sendMessage(mToolbarHandler.obtainMessage(
					PTZ_NOT_SUPPORT, AppEnum.PTZ_ACTION));
		}
	}
	
	/**
	 * Offered only for non-local devices. Confirming starts FwUpgradeThread, whose result comes
	 * back through fwUpgradeHandeler.
	 */
	private void showFwUpgradeDialog() {
		if(!mDevice.isLocalDevice()) {
			final CustomTwoDialog dialog = new CustomTwoDialog(FullscreenActivity.this);
			dialog.setMessage(R.string.new_firmware_available,
					R.string.new_firmware_available_msg);
			dialog.setButtonText(R.string.cancel, R.string.new_firmware_upgrade);
			dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					new FwUpgradeThread().start();
				}
			});
			if(!isFinishing())
				dialog.show();
		}
	}
	
	/**
	 * After the upgrade request succeeds, closing this dialog by button or cancel sets the
	 * TO_DEVICE_LIST result and the settings cancel flag, then closes the screen.
	 */
	private void showFwUpgradingDialog() {
		final CustomOneDialog oneDialog = new CustomOneDialog(FullscreenActivity.this);
		oneDialog.setMessage(R.string.problem_find_device_title, R.string.upgrading);
		oneDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View view) {
				oneDialog.dismiss();
				setResult(TO_DEVICE_LIST);
				CameraSettings.Instance().setCancelFlag(true);
				finish();
			}
		});
		oneDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				oneDialog.dismiss();
				setResult(TO_DEVICE_LIST);
				CameraSettings.Instance().setCancelFlag(true);
				finish();	
			}
		});
		if(!isFinishing())
			oneDialog.show();
	}
	
	private void showFwUpgradeFailDialog() {
		final CustomOneDialog oneDialog = new CustomOneDialog(FullscreenActivity.this);
		oneDialog.setMessage(R.string.failed_to_upgrade_firmware, 
				R.string.failed_to_upgrade_firmware_msg);
		oneDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View view) {
				oneDialog.dismiss();				
			}
		});
		if(!isFinishing())
			oneDialog.show();
	}
	

	/**
	 * Sends the upgrade request off the main thread with the current user's account and password.
	 * Any exception, including a missing current user, is reported as FW_UPGRADE_FAIL.
	 */
	private class FwUpgradeThread  extends Thread {
		@Override
		public void run() {
			try {
				Users currentUser = Users.getCurrentUser();
				String accout = currentUser.getAccount();
				String password = currentUser.getPassword();
				UserOpenApiHelper.upgradeDeviceFw( FullscreenActivity.this, mDevice, accout, password);						 
				fwUpgradeHandeler.sendMessage(fwUpgradeHandeler.obtainMessage(0, FW_UPGRADE_DONE));
			} catch (Exception e){
				e.printStackTrace();
				fwUpgradeHandeler.sendMessage(fwUpgradeHandeler.obtainMessage(0, FW_UPGRADE_FAIL));
			}
		}
		
	}
	
	/**
	 * DONE marks the device as upgrading, records it in the database and shows the upgrading
	 * dialog. FAIL calls set_first_tap(true) and shows the failure dialog.
	 */
	private Handler fwUpgradeHandeler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch ((Integer)msg.obj) {
				case FW_UPGRADE_DONE:					
					mDevice.set_fw_upgrading(true);
					writeToFwUpgradeDB();
					showFwUpgradingDialog();
					break;
				case FW_UPGRADE_FAIL:
					mDevice.set_first_tap(true);
					showFwUpgradeFailDialog();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Stores the device's getMydlinkno() value and the current time in whole seconds. The database
	 * is named by DlinkUtils.MD5 of the last account plus fw_upgrade. For example, 5,250 ms is
	 * stored as 5.
	 */
	private void writeToFwUpgradeDB() {
		String lastAccount = getSharedPreferences("dlink", MODE_PRIVATE).getString("account", "");		
		String dbName = lastAccount + "fw_upgrade";
	
		//insert to database
		if (lastAccount != null) {
			MyDatabaseAdapter dbHelper = new MyDatabaseAdapter(this, DlinkUtils.MD5(dbName));
			dbHelper.openDB(DlinkUtils.MD5(dbName));
			if (dbHelper != null) {
				int currentTime = (int) (System.currentTimeMillis() / 1000);
				dbHelper.insert(mDevice.getMydlinkno(),currentTime);
				dbHelper.closeDB();
			}
		}	
	}

	/**
	 * Pager buttons first re-show the toolbar with auto-hide, then act on the ButtonStyle tag;
	 * BS_NORMAL closes the screen.
	 */
	@Override
	public void onButtonItemClick(Button btnItem) {
		showToolbar();
		switch ((MyPagerAdapter.ButtonStyle)btnItem.getTag()) {
		case BS_INFO:
			handleInfoClick();
			break;
		case BS_MUTE:
			handleMuteClick();
			break;
		case BS_SPEAKER:
			showMessage("Press on button continued to talking");
			break;
		case BS_NORMAL:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Guarded by goToLiveView, so it runs once. It resets zoom to 1; if a zoom texture view
	 * exists, it pauses video and clears the container so that onSurfaceTextureDestroyed can
	 * finish, and otherwise it finishes at once. The phone orientation listener is disabled first,
	 * so rotation no longer calls it.
	 */
	private void backToCameraLivePage(){
		if(!DeviceInfo.isTablet(this)) {
			orientationDetectorListener.disable();
		}
		
		if(!goToLiveView) {
			goToLiveView  = true;
			final AdvancedDevice camera = mDevice;
			camera.setZoom(1.0);
			if (mIpcamViewer.getZoomTextureView() != null) {
				mController.pauseVideo();
				mIpcamViewer.clearVideo_container_layout();
			} else {
				finish();
			}
		}
	}
	
	/**
	 * Viewer zoom levels start at 0 and the device stores level + 1, so level 0 is stored as 1 and
	 * level 2 as 3; the toolbar is also shown again.
	 */
	@Override
	public void onZoomChanged(int zoomLevel) {
		showToolbar();
		AdvancedDevice camera = mIpcamViewer.getDevice();
		if (camera != null) {
			camera.setZoom(zoomLevel+1);
		}
	}
	
	/**
	 * Disables the phone orientation listener, stops analytics, and dismisses any open dialogs.
	 */
	@Override
	protected void onDestroy() {
		if(!DeviceInfo.isTablet(this)) {
			orientationDetectorListener.disable();
		}
		super.onDestroy();
		GATrackerUtil.stop();
		if (relayHintDialog != null) {
			relayHintDialog.dismiss();
		}
		DialogUtil.getInstance().dismissDialog();
	}
	
    /**
     * Phone-only listener: with auto-rotation on, any orientation other than landscape while
     * playing returns to the live page.
     */
    private class MyOrientationDetector extends MydlinkOrientationListener  {

		public MyOrientationDetector(Context context) {
			super(context);
		}

		@Override
		public void onMydlinkOrientationChanged(MydlinkOrientationListener.MydlinkOrientation orienttation) {
			if(PhoneStateUtil.isSupportRotationAuto(FullscreenActivity.this)){
				if(orienttation != MydlinkOrientationListener.MydlinkOrientation.landscape 
						&& mController != null
						&& AVPlayer.PlayerState.STATE_PLAY == mController.getPlayerState()){
					backToCameraLivePage();
				}
			}
		}    	
    }
    
    /**
     * Reports the /fullScreen page view with the device type, model and device number. It starts
     * the tracker that onDestroy stops.
     */
    private final void trackFullScreenPageView(){
    	if(mDevice != null){
    		GATrackerUtil.start(this);
        	Map<String, String> customVar = new HashMap<String, String>();
        	String temp = "";        	
        	switch (mDevice.getDeviceType()){
        		case CAMERA_DEVICE:
        			temp = "Camera";
        			break;
        		case NVR_DEVICE:
        			temp = "NVR";
        			break;
        		default:
        			break;      		
        	}    	
        	customVar.put("Device_type", temp);
        	customVar.put("Model", mDevice.getDeviceModel());
        	customVar.put("mydlink_no", mDevice.getMydlinkno() + "");    	
        	GATrackerUtil.trackPageView("/fullScreen", customVar, 2);
    	}
    }
    
    /**
     * true slides pages down (opening) and false slides them up (closing); both the in and out
     * animations take 400 ms with an accelerating curve.
     */
    private void setFunctionBannerAnimations(boolean animation){
    	AccelerateInterpolator polator = new AccelerateInterpolator();
    	Animation animIn = AnimationUtils.loadAnimation(this, 
    			animation ? R.anim.slide_down_in : R.anim.slide_up_in );
    	animIn.setDuration(400);
    	animIn.setInterpolator(polator);
    	
    	Animation animOut = AnimationUtils.loadAnimation(this, 
    			animation ? R.anim.slide_down_out : R.anim.slide_up_out );
    	animOut.setDuration(400);
    	animOut.setInterpolator(polator);
    	mFunctionBannerFlipper.setInAnimation(animIn);
    	mFunctionBannerFlipper.setOutAnimation(animOut);
    }
    
    /**
     * Jumps straight to the toolbar page with no animation and clears the toolbar selections.
     */
    private void setFunctionBannerWithoutAnim(){
    	mHDBtn.setSelected(false);
		mViewModeBtn.setSelected(false);
		mNightBtn.setSelected(false);
		mWhiteLightBtn.setSelected(false);
    	mFunctionBannerFlipper.setInAnimation(null);
    	mFunctionBannerFlipper.setOutAnimation(null);
    	currentBannerIndex = BANNER_FUNCTION_INDEX;
		mFunctionBannerFlipper.setDisplayedChild(BANNER_FUNCTION_INDEX);
    }
    
    /**
     * Clears all toolbar selections and slides back to the toolbar page; every mode handler calls
     * it, so the page closes after a choice.
     */
    private void clearSelectedButtons(){
    	mHDBtn.setSelected(false);
		mViewModeBtn.setSelected(false);
		mNightBtn.setSelected(false);
		mWhiteLightBtn.setSelected(false);
		mPtzModeBtn.setSelected(false);
		mPtzPresetBtn.setSelected(false);
		
		setFunctionBannerAnimations(false);
		currentBannerIndex = BANNER_FUNCTION_INDEX;
		mFunctionBannerFlipper.setDisplayedChild(BANNER_FUNCTION_INDEX);
    }

}
