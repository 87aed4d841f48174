/*
 * Runs the tablet main screen: a ViewFlipper switches a side panel among the remote (account)
 * device list, the Wi-Fi-discovered local device list and a settings menu, and choosing an entry
 * replaces the pages shown in the PageContainer. A remote pick loads device info on a worker
 * thread and reports back through checkPasswordHandler. A local pick goes through DCPController
 * password checks before it opens live view or a registration flow. State shared through the class
 * is mPosition for the highlighted row, isLocalMode, and the DeviceProvider singleton's current
 * device, list and edit mode; initStartPage resets it whenever the user leaves a device. onCreate
 * builds dialogs, views and data before listeners, and onDestroy unregisters receivers, releases
 * the multicast lock, signs out and stops the upgrade service.
 */
package com.drarano.mydlink.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.drarano.mydlink.FwUpgradeService;
import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CommonDialogUtils;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.dialog.LoadingProgressDialog;
import com.drarano.mydlink.gcm.GCMHelper;
import com.drarano.mydlink.gui.component.DeviceListViewAdapter;
import com.drarano.mydlink.gui.component.PageContainer;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.gui.component.ReorderListView;
import com.drarano.mydlink.gui.page.AboutPage;
import com.drarano.mydlink.gui.page.CameraPlaybackPage;
import com.drarano.mydlink.gui.page.CameraSettingsPage;
import com.drarano.mydlink.gui.page.CamlivePage;
import com.drarano.mydlink.gui.page.ChangeOrderPage;
import com.drarano.mydlink.gui.page.CommingSoonPage;
import com.drarano.mydlink.gui.page.HelpPage;
import com.drarano.mydlink.gui.page.JoinMydlinkPage;
import com.drarano.mydlink.gui.page.LocalDeviceLockPage;
import com.drarano.mydlink.gui.page.MyAppsPage;
import com.drarano.mydlink.gui.page.NewsListPage;
import com.drarano.mydlink.gui.page.NoDcpDevicePage;
import com.drarano.mydlink.gui.page.NoDevicesPage;
import com.drarano.mydlink.gui.page.NvrLoginPage;
import com.drarano.mydlink.gui.page.PushNotificationSettingsPage;
import com.drarano.mydlink.gui.page.RouterShowPage;
import com.drarano.mydlink.gui.page.SettingsDefaultPage;
import com.drarano.mydlink.gui.page.SettingsPage;
import com.drarano.mydlink.gui.page.StartPage;
import com.drarano.mydlink.gui.page.WebPage;
import com.drarano.mydlink.util.JumpTo3rdPartyUtil;
import com.drarano.mydlink.util.RememberPsdUtil;
import com.drarano.mydlink.util.UiHelper;
import com.drarano.mydlinkbase.app.MydlinkApp;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.NavigatorBar;
import com.drarano.mydlinkbase.entity.RouterSettings;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.exception.UserInvalidException;
import com.drarano.mydlinkbase.openapi.UserOpenApiHelper;
import com.drarano.mydlinkbase.parameterized.AppParameters;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;
import com.drarano.mydlinkbase.parameterized.PsdController;
import com.drarano.mydlinkbase.util.AppInfo;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.GATrackerUtil;
import com.drarano.mydlinkbase.util.NetWorkReceiver;
import com.drarano.mydlinkbase.util.PhoneStateUtil;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the page container's responder callbacks (onRespond, onFinish), so pages can ask the
 * host to reset the list, change the navigation bar or close. It also implements the network
 * receiver's callback, so Wi-Fi changes can restart local discovery.
 */
public class MainActivityForPad extends Activity implements
		PageContainer.OnResponderListener, NetWorkReceiver.ILocalConnectionListener {

	/**
	 * Switches the side panel to the local (Wi-Fi) list; it is hidden while the remote list is in
	 * reorder mode.
	 */
	private Button mLocalDevicesBtn;

	/**
	 * Switches to the remote list for a logged-in account only; otherwise it opens LoginActivity
	 * and finishes this screen.
	 */
	private Button mRemoteSwitchBtn;

	private Button mNavigatorRouterBtn;

	/**
	 * Shown for cameras only when both SD playback feature flags of the current device are set.
	 */
	private Button mNavigatorPlaybackBtn;

	private Button mNavigatorSettingsBtn;

	private Button mNavigatorMyAppsBtn;

	/**
	 * setNavigationBarSelected disables whichever navigation button is selected, so tapping the
	 * current tab does nothing.
	 */
	private Button mNavigatorLiveBtn;

	/**
	 * AdView instance
	 */
	private AdView adView;
	/**
	 * Admob Layout
	 */
	private LinearLayout admobLayout;

	/**
	 * Scanning indicator; setRefreshView and the scan-finish callback toggle it.
	 */
	private LinearLayout mScanningView;

	/**
	 * The selected state of this button records whether the settings panel is showing;
	 * initStartPage keeps it in step with the flipper.
	 */
	private ImageButton mSettingsBtn;

	/**
	 * Reloads the remote list by logging in again, or re-scans in local mode; it is disabled and
	 * dimmed while a scan runs.
	 */
	private ImageButton mRefreshBtn;

	/**
	 * The six menu rows of the settings panel behave as a radio group: each click handler
	 * deselects the other five, and clearMenuSettings deselects all of them.
	 */
	private LinearLayout mMenuAppLayout;

	private LinearLayout mPushNotificationLayout;

	private LinearLayout mMenuSettingsLayout;

	private LinearLayout mMenuHelpLayout;

	private LinearLayout mMenuAboutLayout;

	private LinearLayout mMenuNewsLayout;

	private TextView mTitleLabel;

	private TextView mNavigatorDeviceName;

	private LinearLayout mNavigatorLayout;

	/**
	 * Holds the three panels at REMOTE_VIEW_INDEX, LOCAL_VIEW_INDEX and SETTINGS_VIEW_INDEX;
	 * getDisplayedChild() is what most methods test to learn which panel is active.
	 */
	private ViewFlipper viewFlipper;

	/**
	 * Remote list that also handles drag reordering while DeviceProvider is in edit mode.
	 */
	private ReorderListView mRemoteListView;

	/**
	 * Save/cancel bar, visible only while reorder mode is on.
	 */
	private LinearLayout mReorderBottomLayout;

	private ListView mLocalListview;

	/**
	 * Replaced by a new instance whenever the remote list is rebuilt, so a reference kept
	 * elsewhere can go stale.
	 */
	private DeviceListViewAdapter mDeviceListAdapter;

	/**
	 * Works over mLocalDevicesList; scans refresh it through notifyDataSetChanged instead of
	 * replacing it.
	 */
	private LocalListAdapter mLocalAdapter;

	/**
	 * Held from initLocalData until onDestroy so that multicast traffic used by local discovery
	 * reaches the app.
	 */
	private WifiManager.MulticastLock wifiLock;

	/**
	 * Remote Footer view
	 */
	private View mRomateFooterView;

	/**
	 * Local Footeer view
	 */
	private View mLocalFooterView;

	private Button mCancelOrderBtn;

	private Button mSaveOrderBtn;

	/**
	 * Started once per activity instance from onResume and cancelled when the back key leaves the
	 * screen.
	 */
	private AdmobAndNewsTask mAdmobNewsTask;

	/**
	 * Local device object
	 */
	private DCPDevice mDcpDevice;

	/**
	 * onActivityResult中检查的请求码
	 */
	public static final int FULL_SCREEN = 10;

	/**
	 * 账号密码已更改
	 */
	private static final int PASSWORD_CHANGE = 100;

	/**
	 * 远程设备信息获取成功
	 */
	private static final int PASSWORD_NORMAL_REMOTE = 70;

	/**
	 * 选择本地设备后跳转到CamlivePage页面
	 */
	private static final int PASSWORD_NORMAL_LOCAL = 80;

	/**
	 * 连接设备失败
	 */
	private static final int PASSWORD_CONNECTION_ERROR = 90;

	/**
	 * True when the local list is the active device list; the settings toggle and the back key use
	 * it to choose which list to flip back to.
	 */
	private boolean isLocalMode = false;

	/**
	 * True from the start of a scan until onScanFinish runs with the local panel visible. While it
	 * is true, the empty-list page is not shown and a Wi-Fi loss does not stop DCP.
	 */
	private boolean isLocalDiscovering = false;

	/**
	 * Child indexes of the flipper panels, in layout order.
	 */
	private int REMOTE_VIEW_INDEX = 0;

	private int LOCAL_VIEW_INDEX = 1;

	private int SETTINGS_VIEW_INDEX = 2;

	/**
	 * 当前SSID
	 */
	private String currentSSID;

	/**
	 * DCPDeviceList
	 */
	private ArrayList<DCPDevice> mLocalDevicesList;

	/**
	 * Fallback list used when DeviceProvider returns null; set by bindDevice and setSelectedState.
	 */
	private List<AdvancedDevice> newServerDeviceList;

	/**
	 * Snapshot of the device order, taken when reorder mode starts or after a save. Comparing it
	 * with mDeviceList via equals() decides whether cancel or back must ask before discarding
	 * changes.
	 */
	private ArrayList<AdvancedDevice> mTempList;

	/**
	 * Backs the remote adapter; bindDevice rebuilds it, and setDevicesList replaces it and also
	 * hands it to DeviceProvider.
	 */
	private List<AdvancedDevice> mDeviceList = new ArrayList<AdvancedDevice>();

	/**
	 * Broadcast action that refreshes the device list
	 */
	public static final String UPDATE_LIST_ACTION = "com.drarano.mydlink.updateList";

	/**
	 * Highlighted row, or -1 when nothing is selected; the item click handlers ignore a tap on the
	 * row already stored here.
	 */
	private int mPosition = -1;

	/**
	 * Created on first registration and reused; it calls back handleWifiConnected.
	 */
	private NetWorkReceiver myReceiver;

	/**
	 * Also equals the what value of the message the refresh thread posts, because obtainMessage()
	 * leaves what at 0.
	 */
	private static final int REFRESH_SUCCESS = 0;

	private static final int REFRESH_FAIL = 1;

	/**
	 * Set to REFRESH_FAIL by loginListener during a refresh; mHandler resets it to REFRESH_SUCCESS
	 * after showing the failure toast.
	 */
	private int refreshState = REFRESH_SUCCESS;

	/**
	 * Cached support table; when it is still null at startup, initLocalData asks PsdController to
	 * rebuild the local table.
	 */
	private ParameterizedSupportDeviceHelper.DeviceParameters deviceParameters;

	/**
	 * 设备固件正在升级的提示
	 */
	private CustomOneDialog fwUpgradingDialog;

	/**
	 * Selected remote device
	 */
	private AdvancedDevice remoteCurrentDevice;

	/**
	 * Remote Position
	 */
	private int remoteCurrentPosition;

	/**
	 * 验证密码失败
	 */
	private CustomOneDialog passwordInvalidDialog;

	/**
	 * Device Reset dialog
	 */
	private Dialog resetDialog;

	/**
	 * Created on the main thread, so results posted by the worker in checkPasswordAndGetDeviceInfo
	 * are handled there and the UI updates below run on that thread. The progress dialog is closed
	 * first for every outcome.
	 */
	private Handler checkPasswordHandler = new Handler() {
		public void handleMessage(Message msg) {
			dismissProgressDialog();
			switch (msg.what) {
			case PASSWORD_CHANGE:
				showDialogs(passwordChangedDialog);
				break;
			case PASSWORD_NORMAL_REMOTE:
				// The remote row is highlighted only after the info has loaded; then the page for
				// the device type opens.
				mDeviceListAdapter.setSelectItem(remoteCurrentPosition);
				mRemoteListView.setItemChecked(remoteCurrentPosition, true);

				launchPage(remoteCurrentDevice);
				break;
			case PASSWORD_NORMAL_LOCAL:
				// Local path: the current device was set before the worker started, so the
				// navigation bar and live view both use it.
				AdvancedDevice currentDevice = DeviceProvider.getInstance()
						.getCurrentDevice();
				setNavigatorBarStatus(currentDevice.getDeviceType());
				startPage(new CamlivePage(MainActivityForPad.this));
				break;
			case PASSWORD_CONNECTION_ERROR:
				showDialogs(failConnectDeviceDialog);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_land);

		// Dialogs come first because receivers, listeners and the start-up steps below may show
		// them.
		this.initDialogs();

		/* Google analytics */
		GATrackerUtil.start(MainActivityForPad.this);

		// Connectivity changes feed handleWifiConnected; the update receiver lets other parts of
		// the app ask this screen to re-apply its selection.
		this.registerNetWorkChangeReceiver();

		this.registerUpgradeReceiver();

		// Views must exist before initData, which attaches adapters and footers and runs the first
		// initStartPage.
		this.initViews();

		this.initData();

		// Listeners are attached before the notification intent is processed, because that step
		// clicks a remote row programmatically and relies on the item click listener.
		this.initListeners();

		// Switches to the local panel without animation when no logged-in account is present.
		this.initViewFlipper();

		this.initPushNotificationView(getIntent());
		this.startFwUpgradeService();
	}

	/**
	 * 初始化ViewFlipper View
	 */
	private void initViewFlipper() {
		// Clearing the animations makes the start-up flip instant. Anything other than an existing
		// account in the compared state puts the screen into local mode.
		setFlipperNoAnimations();
		/* 49154: logged-in user state */
		if (!Users.getCurrentUser().isCurrentAccountExisted(
				MainActivityForPad.this)
				|| Users.getCurrentUser().getState() != 49154) {
			isLocalMode = true;
			mTitleLabel.setText(R.string.local_cameras);
			setFlipperNoAnimations();
			viewFlipper.setDisplayedChild(LOCAL_VIEW_INDEX);
		}
	}

	private void initViews() {
		// The page container calls back onRespond and onFinish on this activity.
		mPageContainer = (PageContainer) findViewById(R.id.page_container);
		mPageContainer.setOnResponderListener(this);

		mNavigatorLayout = (LinearLayout) findViewById(R.id.navigation_bar_layout);
		mNavigatorLiveBtn = (Button) findViewById(R.id.navigator_liveview_button);
		mNavigatorMyAppsBtn = (Button) findViewById(R.id.navigator_myapps_button);
		mNavigatorSettingsBtn = (Button) findViewById(R.id.navigator_settings_button);
		mNavigatorPlaybackBtn = (Button) findViewById(R.id.navigator_playback_button);
		mNavigatorRouterBtn = (Button) findViewById(R.id.navigator_router_button);

		mNavigatorDeviceName = (TextView) findViewById(R.id.navigator_device_name);
		mSettingsBtn = (ImageButton) findViewById(R.id.settingsButton);
		mRefreshBtn = (ImageButton) findViewById(R.id.refreshButton);
		mTitleLabel = (TextView) findViewById(R.id.deviceListTitle);

		viewFlipper = (ViewFlipper) findViewById(R.id.deviceListViewFlipper);
		mMenuAppLayout = (LinearLayout) findViewById(R.id.menu_myapp_id);
		mPushNotificationLayout = (LinearLayout) findViewById(R.id.push_notification_layout);
		mMenuSettingsLayout = (LinearLayout) findViewById(R.id.menu_settings_id);
		mMenuNewsLayout = (LinearLayout) findViewById(R.id.menu_news_id);
		mMenuHelpLayout = (LinearLayout) findViewById(R.id.menu_help_id);
		mMenuAboutLayout = (LinearLayout) findViewById(R.id.menu_about_id);

		mLocalDevicesBtn = (Button) findViewById(R.id.local_devices_btn);
		mRemoteSwitchBtn = (Button) findViewById(R.id.remote_devices_btn);
		mScanningView = (LinearLayout) findViewById(R.id.scanning_locallist);
		mLocalListview = (ListView) findViewById(R.id.local_list_view);

		// Two footer instances are inflated from the same layout because one view can only sit in
		// one list.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLocalFooterView = inflater.inflate(R.layout.add_camera_header, null,
				false);
		mRomateFooterView = inflater.inflate(R.layout.add_camera_header, null,
				false);

		mRemoteListView = (ReorderListView) findViewById(R.id.remoteListView);
		// Single choice lets setItemChecked keep exactly one remote row highlighted.
		mRemoteListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		admobLayout = (LinearLayout) findViewById(R.id.adview);
		mReorderBottomLayout = (LinearLayout) findViewById(R.id.reorderLayout);
		mSaveOrderBtn = (Button) findViewById(R.id.saveOrderBtn);
		mCancelOrderBtn = (Button) findViewById(R.id.cancelOrderBtn);

		/* 获取设备列表 */
		mDeviceList = DeviceProvider.getInstance().getDeviceList();
		/* 初始化适配器 */
		mDeviceListAdapter = new DeviceListViewAdapter(this, mDeviceList);
		// The footer is added before setAdapter, as older Android versions require, and is passed
		// as not selectable; taps on it are handled by the click listener set in
		// initLocalListeners.
		mRemoteListView.addFooterView(mRomateFooterView, null, false);
		mRemoteListView.setAdapter(mDeviceListAdapter);
	}

	/**
	 * Only intents carrying the notification flag are handled, and only when the remote list is
	 * non-empty.
	 */
	private void initPushNotificationView(Intent mIntent) {
		boolean pushNotificationFlag = mIntent.getBooleanExtra("notification",
				false);
		if (pushNotificationFlag) {
			String mydlinkNo = mIntent.getStringExtra("mydlink_no");
			if (!TextUtils.isEmpty(mydlinkNo) && mDeviceList.size() > 0) {
				AdvancedDevice currentDevice = null;
				for (AdvancedDevice device : mDeviceList) {
					// The int device number is turned into its decimal text before comparing; e.g.
					// an extra of "1234" matches a device whose getMydlinkno() returns 1234.
					if (mydlinkNo.equals("" + device.getMydlinkno())) {
						currentDevice = device;
						break;
					}
				}
				remoteCurrentDevice = currentDevice;
				if (remoteCurrentDevice != null
						&& remoteCurrentDevice.getOnline()) {
					// An online match is opened through performItemClick, so it takes the same
					// path as a user tap, including the info fetch and error dialogs.
					int position = mDeviceList.indexOf(remoteCurrentDevice);
					long id = mDeviceListAdapter.getItemId(position);
					mRemoteListView.performItemClick(
							mRemoteListView.getChildAt(position), position, id);
				} else {
					// An offline or unmatched device leaves the page area on the start page.
					startPage(new StartPage(MainActivityForPad.this));
				}
			}
		}
	}

	/**
	 * Vertical slide used when switching between the local and remote lists: 700 ms with an
	 * accelerating curve.
	 */
	private void setFlipperWithPortraitAnimations() {
		AccelerateInterpolator polator = new AccelerateInterpolator();

		Animation slideUpInAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_up_in);
		slideUpInAnim.setDuration(700);
		slideUpInAnim.setInterpolator(polator);
		Animation slideUpOutAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_up_out);
		slideUpOutAnim.setDuration(700);
		slideUpOutAnim.setInterpolator(polator);

		viewFlipper.setInAnimation(slideUpInAnim);
		viewFlipper.setOutAnimation(slideUpOutAnim);
	}

	/**
	 * Horizontal slide for the settings toggle. isSelected is the settings button's state before
	 * the flip, so true (leaving settings) picks the left-hand animations and false (entering
	 * settings) the right-hand ones.
	 */
	private void setFlipperWithLandscapeWithAnimations(boolean isSelected) {
		AccelerateInterpolator polator = new AccelerateInterpolator();

		Animation slideRightInAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_in);
		slideRightInAnim.setDuration(700);
		slideRightInAnim.setInterpolator(polator);

		Animation slideRightOutAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);
		slideRightOutAnim.setDuration(700);
		slideRightOutAnim.setInterpolator(new AccelerateInterpolator());

		Animation slideLeftInAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		slideLeftInAnim.setDuration(700);
		slideLeftInAnim.setInterpolator(polator);

		Animation slideLeftOutAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_out);
		slideLeftOutAnim.setDuration(700);
		slideLeftOutAnim.setInterpolator(polator);

		viewFlipper.setInAnimation(isSelected ? slideLeftInAnim
				: slideRightInAnim);
		viewFlipper.setOutAnimation(isSelected ? slideLeftOutAnim
				: slideRightOutAnim);
	}
   
	/**
	 * With both animations removed, the next setDisplayedChild switches at once.
	 */
	private void setFlipperNoAnimations() {
		viewFlipper.setInAnimation(null);
		viewFlipper.setOutAnimation(null);
	}

	/**
	 * Hides My Apps, push notifications and news for users who are not logged in; push
	 * notifications stay hidden whenever GCM is unsupported.
	 */
	private void setDeviceListMenuVisible(boolean visible) {
		mMenuAppLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

		if (!GCMHelper.isSupportGCM) {
			mPushNotificationLayout.setVisibility(View.GONE);
		} else {
			mPushNotificationLayout.setVisibility(visible ? View.VISIBLE
					: View.GONE);
		}

		mMenuNewsLayout
				.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Started in onCreate and stopped in onDestroy, so the upgrade service runs as long as this
	 * screen exists.
	 */
	private void startFwUpgradeService() {
		Intent mIntent = new Intent(this, FwUpgradeService.class);
		startService(mIntent);
	}

	private void initListeners() {

		// Cameras get the live page and NVRs the NVR login page, each replacing the page stack.
		// The stopTunnel flag in the bundle goes to popAllViews while the old pages are cleared.
		mNavigatorLiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdvancedDevice currentDevice = DeviceProvider.getInstance()
						.getCurrentDevice();
				if (null != currentDevice) {
					setNavigationBarSelected(NavigatorBar.LIVEVIEW);
					switch (currentDevice.getDeviceType()) {
					case CAMERA_DEVICE:
						Bundle cameraBundle = new Bundle();
						cameraBundle.putBoolean("stopTunnel", false);
						setNavigatorBarStatus(AdvancedDevice.DeviceType.CAMERA_DEVICE);
						startPage(new CamlivePage(MainActivityForPad.this),
								cameraBundle);
						break;
					case NVR_DEVICE:
						setNavigatorBarStatus(AdvancedDevice.DeviceType.NVR_DEVICE);
						startPage(new NvrLoginPage(MainActivityForPad.this));
						break;
					}
				}
			}
		});

		// The navigation bar passes false to MyAppsPage, while the settings menu row passes true.
		mNavigatorMyAppsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNavigatorBarStatus(AdvancedDevice.DeviceType.UNKNOWN_DEVICE);
				setNavigationBarSelected(NavigatorBar.MYAPP);
				Bundle bundle = new Bundle();
				bundle.putBoolean("stopTunnel", false);
				startPage(
						new MyAppsPage(MainActivityForPad.this, false), bundle);
			}
		});

		// Sets the camera layout unconditionally; setNavigatorBarStatus shows the playback tab
		// only for cameras.
		mNavigatorPlaybackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNavigatorBarStatus(AdvancedDevice.DeviceType.CAMERA_DEVICE);
				setNavigationBarSelected(NavigatorBar.LIVEVIEW_PLAYBACK);
				Bundle playbackbundle = new Bundle();
				playbackbundle.putBoolean("stopTunnel", false);
				startPage(new CameraPlaybackPage(MainActivityForPad.this),
						playbackbundle);
			}
		});

		// Only cameras have a settings page here; for other device types the tab does nothing.
		mNavigatorSettingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdvancedDevice currentDevice = DeviceProvider.getInstance()
						.getCurrentDevice();
				if (null != currentDevice) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("stopTunnel", false);
					switch (currentDevice.getDeviceType()) {
					case CAMERA_DEVICE:
						setNavigatorBarStatus(AdvancedDevice.DeviceType.CAMERA_DEVICE);
						setNavigationBarSelected(NavigatorBar.LIVEVIEW_SETTINGS);
						startPage(
								new CameraSettingsPage(MainActivityForPad.this),
								bundle);
						break;
					}
				}
			}
		});

		mNavigatorRouterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Toggles between the settings panel and whichever device list isLocalMode names;
		// initStartPage then sets the button's selected state to match the new panel.
		mSettingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFlipperWithLandscapeWithAnimations(mSettingsBtn
						.isSelected());
				if (!mSettingsBtn.isSelected()) {
					viewFlipper.setDisplayedChild(SETTINGS_VIEW_INDEX);
					// Account-only menu rows appear only for an existing account in the compared
					// state.
					if (Users.getCurrentUser().isCurrentAccountExisted(
							MainActivityForPad.this)
							&& Users.getCurrentUser().getState() == 49154) {
						setDeviceListMenuVisible(true);
					} else {
						setDeviceListMenuVisible(false);
					}

					initStartPage();
				} else {
					viewFlipper.setDisplayedChild(isLocalMode ? LOCAL_VIEW_INDEX
							: REMOTE_VIEW_INDEX);
					initStartPage();
				}

				// The navigation bar is shown again in both directions of the toggle.
				setNavigatorBarVisible(true);
			}
		});

		mRefreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remote refresh shows a progress dialog that mHandler closes; a local scan shows
				// its own scanning indicator instead.
				if (!isLocalMode) {
					showProgressDialog(R.string.refreshing);
					handleRefresh();
				} else {
					discoveryLocalDevices();
				}
			}
		});

		// A row that is already selected ignores the click, so its page is not rebuilt. Otherwise
		// the other rows are cleared, the title changes and the row's page replaces the page
		// stack.
		mMenuAppLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mMenuAppLayout.isSelected()) {
					mMenuSettingsLayout.setSelected(false);
					mPushNotificationLayout.setSelected(false);
					mMenuNewsLayout.setSelected(false);
					mMenuHelpLayout.setSelected(false);
					mMenuAboutLayout.setSelected(false);

					mMenuAppLayout.setSelected(true);
					mTitleLabel.setText(R.string.menu_mapps);
					startPage(new MyAppsPage(MainActivityForPad.this, true));
				}
			}
		});

		mPushNotificationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mPushNotificationLayout.isSelected()) {
					mMenuSettingsLayout.setSelected(false);
					mPushNotificationLayout.setSelected(true);
					mMenuNewsLayout.setSelected(false);
					mMenuHelpLayout.setSelected(false);
					mMenuAboutLayout.setSelected(false);
					mMenuAppLayout.setSelected(false);
					mTitleLabel.setText(R.string.push_notification);
					startPage(new PushNotificationSettingsPage(
							MainActivityForPad.this));
				}
			}
		});

		mMenuSettingsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mMenuSettingsLayout.isSelected()) {
					mMenuAppLayout.setSelected(false);
					mPushNotificationLayout.setSelected(false);
					mMenuNewsLayout.setSelected(false);
					mMenuHelpLayout.setSelected(false);
					mMenuAboutLayout.setSelected(false);

					mMenuSettingsLayout.setSelected(true);
					mTitleLabel.setText(R.string.Settings);
					startPage(new SettingsPage(MainActivityForPad.this));
				}
			}
		});

		mMenuNewsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mMenuNewsLayout.isSelected()) {
					mMenuAppLayout.setSelected(false);
					mPushNotificationLayout.setSelected(false);
					mMenuSettingsLayout.setSelected(false);
					mMenuHelpLayout.setSelected(false);
					mMenuAboutLayout.setSelected(false);
					mMenuNewsLayout.setSelected(true);
					mTitleLabel.setText(R.string.menu_option_news_text);
					startPage(new NewsListPage(MainActivityForPad.this));
				}
			}
		});

		mMenuHelpLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mMenuHelpLayout.isSelected()) {
					mMenuAppLayout.setSelected(false);
					mPushNotificationLayout.setSelected(false);
					mMenuSettingsLayout.setSelected(false);
					mMenuNewsLayout.setSelected(false);
					mMenuAboutLayout.setSelected(false);

					mMenuHelpLayout.setSelected(true);
					mTitleLabel.setText(R.string.menu_option_help_text);
					startPage(new HelpPage(MainActivityForPad.this));
				}
			}
		});

		mMenuAboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mMenuAboutLayout.isSelected()) {
					mMenuAppLayout.setSelected(false);
					mPushNotificationLayout.setSelected(false);
					mMenuSettingsLayout.setSelected(false);
					mMenuNewsLayout.setSelected(false);
					mMenuHelpLayout.setSelected(false);

					mMenuAboutLayout.setSelected(true);
					mTitleLabel.setText(R.string.about);
					startPage(new AboutPage(MainActivityForPad.this));
				}
			}
		});

		// The local list needs no login, so this switch always works.
		mLocalDevicesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isLocalMode = true;
				setFlipperWithPortraitAnimations();
				viewFlipper.setDisplayedChild(LOCAL_VIEW_INDEX);
				initStartPage();
			}
		});

		mRemoteSwitchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a logged-in account the remote list cannot be shown: the login screen
				// opens and this activity finishes.
				if (Users.getCurrentUser().isCurrentAccountExisted(
						MainActivityForPad.this)
						&& Users.getCurrentUser().getState() == 49154) {
					isLocalMode = false;
					setFlipperWithPortraitAnimations();
					viewFlipper.setDisplayedChild(REMOTE_VIEW_INDEX);
					initStartPage();
				} else {
					startActivity(new Intent(MainActivityForPad.this,
							LoginActivity.class));
					overridePendingTransition(R.anim.slide_up_in,
							R.anim.slide_up_out);
					finish();
				}
			}
		});

		/* 初始化远程监听 */
		initRemoteListeners();

		/* 初始化本地监听 */
		initLocalListeners();
	}

	/**
	 * Reorder mode for the remote list: a first long press enters it, save uploads the new order,
	 * and cancel or back may restore the snapshot in mTempList.
	 */
	@TargetApi(11)
	private void initRemoteListeners() {
		mSaveOrderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Edit mode is turned off before initStartPage so the header and page return to
				// the normal remote layout.
				DeviceProvider.getInstance().setEditMode(false);
				initStartPage();

				// The order is uploaded only when it differs from the snapshot. The upload runs
				// off the main thread with the current user's credentials, and a failure is only
				// printed.
				if (!mDeviceList.equals(mTempList)) {
					Thread thread = new Thread() {
						public void run() {
							try {
								Users currentUser = Users.getCurrentUser();
								String accout = currentUser.getAccount();
								String password = currentUser.getPassword();

								UserOpenApiHelper.setDeviceListOrder(
										MainActivityForPad.this, mDeviceList,
										accout, password);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					thread.start();
					// The snapshot then takes the saved order, so a later cancel compares against
					// what was just saved.
					mTempList = new ArrayList<AdvancedDevice>();
					mTempList.clear();
					if (mTempList != null && mDeviceList != null) {
						mTempList.addAll(mDeviceList);
					}
				}
				// The add-device footer, hidden when reorder mode started, comes back.
				mRomateFooterView.setVisibility(View.VISIBLE);
			}
		});

		mCancelOrderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unsaved changes go through resetDialog, whose OK restores the snapshot; without
				// changes edit mode just ends. The footer is made visible in both cases.
				if (!mDeviceList.equals(mTempList)) {
					showDialogs(resetDialog);
				} else {
					DeviceProvider.getInstance().setEditMode(false);
					initStartPage();
				}
				mRomateFooterView.setVisibility(View.VISIBLE);
			}
		});

		mRemoteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@TargetApi(11)
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's item id is used as the index into mDeviceList.
				int currentPosition = (int) parent.getAdapter()
						.getItemId(position);
				remoteCurrentDevice = mDeviceList.get(currentPosition);
				remoteCurrentPosition = currentPosition;

				// Offline devices and a tap on the row already stored in mPosition do nothing; in
				// edit mode only mPosition is updated.
				if (remoteCurrentDevice != null
						&& remoteCurrentDevice.getOnline()
						&& mPosition != position) {
					mPosition = position;
					boolean mEditMode = DeviceProvider.getInstance()
							.getEditMode();
					if (!mEditMode) {
						clearNavigatorStatus();
						// A device in firmware upgrade cannot be opened: the selection is cleared
						// and the upgrade dialog appears over the start page.
						if (remoteCurrentDevice.is_fw_upgrading()) {
							setNavigatorBarStatus(AdvancedDevice.DeviceType.UNKNOWN_DEVICE);
							clearSelectedDevice();
							startPage(new StartPage(MainActivityForPad.this));
							showDialogs(fwUpgradingDialog);
						} else {
							// The current device is set before the fetch because showCamlivePage
							// and the other show methods read it from DeviceProvider.
							// isRemote=true routes the result to PASSWORD_NORMAL_REMOTE.
							DeviceProvider.getInstance().setCurrentDevice(
									remoteCurrentDevice);
							checkPasswordAndGetDeviceInfo(
									remoteCurrentDevice, true);
						}
					}
				}
			}
		});

		mRemoteListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int position, long id) {
						boolean mEditMode = DeviceProvider.getInstance()
								.getEditMode();
						// The first long press snapshots the order into mTempList and switches the
						// header to reorder mode; later long presses go to the list's own drag
						// handling.
						if (!mEditMode) {
							mRomateFooterView.setVisibility(View.GONE);
							DeviceProvider.getInstance().setEditMode(true);
							initStartPage();
							RouterSettings.Instance().clearSettingsChanged();
							mTempList = new ArrayList<AdvancedDevice>();
							mTempList.clear();
							if (mTempList != null && mDeviceList != null) {
								mTempList.addAll(mDeviceList);
							}
						} else {
							mRemoteListView
									.itemLongClick(parent, v, position);
						}
						// Returning false leaves the long-press event unconsumed.
						return false;
					}
				});
	}

	private void initLocalListeners() {
		// Both footers open the add-device flow, but only on Wi-Fi; otherwise a no-network or
		// airplane-mode dialog appears.
		mLocalFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNetworkAvailableForLocal()) {
					UiHelper.goSelectDevice(MainActivityForPad.this);
				}
			}
		});

		mRomateFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNetworkAvailableForLocal()) {
					UiHelper.goSelectDevice(MainActivityForPad.this);
				}
			}
		});

		mLocalListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mLocalListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int currentPosition = (int) parent.getAdapter()
						.getItemId(position);
				// Repeated taps on the selected local row are ignored, and so are taps without
				// Wi-Fi, after the warning dialog.
				if (mPosition == currentPosition) {
					return;
				}

				if (!isNetworkAvailableForLocal()) {
					return;
				}

				// Attaching makes this the controller's current DCP device, which playLocalVideo,
				// bindDeviceToAccount and initBindDevicePosition later read back.
				mDcpDevice = mLocalDevicesList.get(currentPosition);
				DCPController.getInstance().attach(mDcpDevice);
				mPosition = currentPosition;
				mLocalAdapter.setSelectItem(currentPosition);
				mLocalListview.setItemChecked(currentPosition, true);

				// Unknown camera types get the coming-soon page with no further checks.
				if (mDcpDevice.getCameraType() == CameraType.UNKNOWN) {
					startPage(new CommingSoonPage(MainActivityForPad.this));
				} else {
					AdvancedDevice advancedDevice = mDcpDevice
							.dcpDeviceToAdvancedDevice();
					// When isSurpportedDevice returns false it has already shown its own page or
					// handed off to another app, so nothing more happens here.
					if (isSurpportedDevice(advancedDevice)) {
						clearNavigatorStatus();
						// A registered device that is signed in uses its account record; a
						// registered device that is not signed in needs a stored device password;
						// unregistered devices take the new-device or stored-password path.
						if (mDcpDevice.isRegistered()) {
							if (mDcpDevice.isSignined()) {
								/* 用户登陆了 */
								AdvancedDevice camera = getCameraByMac(mDcpDevice
										.getMac());
								if (camera.is_fw_upgrading()) {
									setNavigatorBarStatus(AdvancedDevice.DeviceType.UNKNOWN_DEVICE);
									clearSelectedDevice();
									startPage(new StartPage(
											MainActivityForPad.this));
									showDialogs(fwUpgradingDialog);
								} else {
									DeviceProvider.getInstance()
											.setCurrentDevice(camera);
									checkPasswordAndGetDeviceInfo(camera, false);
								}
							} else {
								// Without a saved password, the lock page asks for one.
								String password = RememberPsdUtil
										.getDevicePassword(
												MainActivityForPad.this,
												mDcpDevice);
								if (TextUtils.isEmpty(password)) {
									startPage(new LocalDeviceLockPage(
											MainActivityForPad.this));
								} else {
									// The key is the MAC with colons removed and upper-cased, e.g.
									// aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF. When
									// IsConfirmPassword is true for it, the saved password is
									// erased and the lock page asks again; otherwise the saved
									// password is checked against the device.
									boolean confrimPassword = RememberPsdUtil
											.IsConfirmPassword(
													MydlinkApp.getAppContext(),
													mDcpDevice
															.getMac()
															.replace(":", "")
															.toUpperCase());
									if (confrimPassword) {
										RememberPsdUtil.cleanDevicePassword(
												MydlinkApp.getAppContext(),
												mDcpDevice);
										startPage(new LocalDeviceLockPage(
												MainActivityForPad.this));
									} else {
										showProgressDialog(R.string.progressLoadSettings);
										checkPasswordAndGetMydlinkNO(password);
									}
								}
							}
						} else {
							startPage(new StartPage(MainActivityForPad.this));
							// A new device without a device number is checked without a password;
							// one that has a number goes straight to SetPasswordActivity.
							if (mDcpDevice.isNewDevice()) {
								if (TextUtils.isEmpty(mDcpDevice
										.getDeviceNumber())) {
									showProgressDialog(R.string.progressLoadSettings);
									checkPasswordAndGetMydlinkNO("");
								} else {
									clearSelectedDevice();
									Intent intent = new Intent();
									intent.setClass(MainActivityForPad.this,
											SetPasswordActivity.class);
									startActivity(intent);
								}
							} else {
								String password = RememberPsdUtil
										.getDevicePassword(
												MainActivityForPad.this,
												mDcpDevice);
								if (TextUtils.isEmpty(password)) {
									setNavigatorBarStatus(AdvancedDevice.DeviceType.UNKNOWN_DEVICE);
									startPage(new LocalDeviceLockPage(
											MainActivityForPad.this));
								} else {
									showProgressDialog(R.string.progressLoadSettings);
									checkPasswordAndGetMydlinkNO(password);
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Results arrive through DCPController's listener. A wrong password or a timeout closes the
	 * progress dialog, clears the selection and shows a dialog; success either starts a
	 * registration flow or plays the local video.
	 */
	private void checkPasswordAndGetMydlinkNO(String password) {
		DCPController.getInstance().checkPasswordAndGetMydlinkNO(password,
				new DCPController.OnCheckPasswordListener() {
					@Override
					public void onPasswordWrong() {
						stopDCPAndShowDialog(passwordInvalidDialog);
					}

					@Override
					public void onPasswordCorrect() {
						dismissProgressDialog();
						// An unregistered device, other than the one model name excluded here, is
						// steered to registration. New devices go to SetPasswordActivity. Others
						// go to EnableMydlinkActivity when no account exists, or get
						// JoinMydlinkPage pushed on top of the current pages.
						if (!mDcpDevice.isRegistered()
								&& !mDcpDevice.getModelName().equals(
										"DCS-940L")) {
							if (mDcpDevice.isNewDevice()) {
								clearSelectedDevice();
								Intent intent = new Intent();
								intent.setClass(MainActivityForPad.this,
										SetPasswordActivity.class);
								startActivity(intent);
							} else {
								if (!AppInfo.getInstance(
										MainActivityForPad.this)
										.isCurrentAccountExisted()) {
									Intent intent = new Intent();
									intent.setClass(MainActivityForPad.this,
											EnableMydlinkActivity.class);
									startActivity(intent);
								} else {
									pushPage(new JoinMydlinkPage(
											MainActivityForPad.this));
								}
							}
						} else {
							playLocalVideo();
						}
					}

					@Override
					public void onCheckPasswordTimeout() {
						stopDCPAndShowDialog(failConnectDeviceDialog);
					}

					// A device without a device number skips registration and plays at once.
					@Override
					public void onUnregistedDeviceNoMydlinkNO() {
						dismissProgressDialog();
						playLocalVideo();
					}
				});
	}

	/**
	 * 停止DCP并提示验证密码请求超时或密码错误
	 */
	private void stopDCPAndShowDialog(Dialog dialog) {
		// dismissProgressDialog also stops DCP, so the device session ends before the dialog
		// appears.
		dismissProgressDialog();
		clearSelectedDevice();
		clearMenuSettings();
		showDialogs(dialog);
	}

	/***************************************************
	 * @设置导航条的状态
	 */
	public void setNavigatorBarStatus(AdvancedDevice.DeviceType type) {
		// Does nothing when no current device is set, whatever type is passed, so the current
		// device must be set first for the bar to change.
		AdvancedDevice currentDevice = DeviceProvider.getInstance()
				.getCurrentDevice();
		if (null != currentDevice) {
			// hasThirdApp stays false, so the My Apps button is hidden in the camera and router
			// cases.
			boolean hasThirdApp = false;
			switch (type) {
			case CAMERA_DEVICE:
				mNavigatorLiveBtn.setVisibility(View.VISIBLE);
				setNavigationBarSelected(NavigatorBar.LIVEVIEW);
				mNavigatorMyAppsBtn.setVisibility(hasThirdApp ? View.VISIBLE
						: View.GONE);
				mNavigatorSettingsBtn.setVisibility(View.VISIBLE);
				// Playback appears only when both the features and jsonFeatures SD playback flags
				// are true.
				mNavigatorPlaybackBtn.setVisibility(
						currentDevice.features.sdPlayback
								&& currentDevice.jsonFeatures.sdPlayback ? View.VISIBLE
								: View.GONE);
				mNavigatorRouterBtn.setVisibility(View.GONE);
				mNavigatorDeviceName.setText(currentDevice.getDeviceName());
				break;
			case NVR_DEVICE:
				setNavigationBarSelected(NavigatorBar.LIVEVIEW);
				mNavigatorLiveBtn.setVisibility(View.VISIBLE);
				mNavigatorMyAppsBtn.setVisibility(View.GONE);
				mNavigatorSettingsBtn.setVisibility(View.GONE);
				mNavigatorPlaybackBtn.setVisibility(View.GONE);
				mNavigatorRouterBtn.setVisibility(View.GONE);
				mNavigatorDeviceName.setText(currentDevice.getDeviceName());
				break;
			case NAS_DEVICE:
				mNavigatorDeviceName.setText(currentDevice.getDeviceName());
				mNavigatorLiveBtn.setVisibility(View.GONE);
				mNavigatorMyAppsBtn.setVisibility(View.GONE);
				mNavigatorSettingsBtn.setVisibility(View.GONE);
				mNavigatorPlaybackBtn.setVisibility(View.GONE);
				mNavigatorRouterBtn.setVisibility(View.GONE);
				break;
			case ROUTER_DEVICE:
				mNavigatorLiveBtn.setVisibility(View.GONE);
				setNavigationBarSelected(NavigatorBar.ROUTER);
				mNavigatorMyAppsBtn.setVisibility(hasThirdApp ? View.VISIBLE
						: View.GONE);
				mNavigatorSettingsBtn.setVisibility(View.GONE);
				mNavigatorPlaybackBtn.setVisibility(View.GONE);
				mNavigatorRouterBtn.setVisibility(View.GONE);
				mNavigatorDeviceName.setText(currentDevice.getDeviceName());
				break;
			// Unknown and other types clear the device name and hide every button;
			// clearNavigatorStatus relies on this branch.
			default:
				mNavigatorDeviceName.setText("");
				mNavigatorLiveBtn.setVisibility(View.GONE);
				mNavigatorMyAppsBtn.setVisibility(View.GONE);
				mNavigatorSettingsBtn.setVisibility(View.GONE);
				mNavigatorPlaybackBtn.setVisibility(View.GONE);
				mNavigatorRouterBtn.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * 设置导航分类的visibel状态
	 * 
	 * @param isVisible
	 */
	public void setNavigatorBarVisible(boolean isVisible) {
		mNavigatorLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The selected button is also disabled so re-tapping the current tab does nothing, and the
	 * others are re-enabled. The router cases leave the live and playback buttons alone, and
	 * NavigatorBar.DEFAULT changes nothing.
	 */
	public void setNavigationBarSelected(NavigatorBar bar) {
		switch (bar) {
		case LIVEVIEW:
			mNavigatorLiveBtn.setSelected(true);
			mNavigatorMyAppsBtn.setSelected(false);
			mNavigatorSettingsBtn.setSelected(false);
			mNavigatorPlaybackBtn.setSelected(false);
			mNavigatorLiveBtn.setEnabled(false);
			mNavigatorMyAppsBtn.setEnabled(true);
			mNavigatorSettingsBtn.setEnabled(true);
			mNavigatorPlaybackBtn.setEnabled(true);
			break;
		case LIVEVIEW_SETTINGS:
			mNavigatorLiveBtn.setSelected(false);
			mNavigatorMyAppsBtn.setSelected(false);
			mNavigatorSettingsBtn.setSelected(true);
			mNavigatorPlaybackBtn.setSelected(false);
			mNavigatorLiveBtn.setEnabled(true);
			mNavigatorMyAppsBtn.setEnabled(true);
			mNavigatorSettingsBtn.setEnabled(false);
			mNavigatorPlaybackBtn.setEnabled(true);
			break;
		case LIVEVIEW_PLAYBACK:
			mNavigatorLiveBtn.setSelected(false);
			mNavigatorMyAppsBtn.setSelected(false);
			mNavigatorSettingsBtn.setSelected(false);
			mNavigatorPlaybackBtn.setSelected(true);
			mNavigatorLiveBtn.setEnabled(true);
			mNavigatorMyAppsBtn.setEnabled(true);
			mNavigatorSettingsBtn.setEnabled(true);
			mNavigatorPlaybackBtn.setEnabled(false);
			break;
		case MYAPP:
			mNavigatorLiveBtn.setSelected(false);
			mNavigatorMyAppsBtn.setSelected(true);
			mNavigatorSettingsBtn.setSelected(false);
			mNavigatorPlaybackBtn.setSelected(false);
			mNavigatorRouterBtn.setSelected(false);
			mNavigatorLiveBtn.setEnabled(true);
			mNavigatorMyAppsBtn.setEnabled(false);
			mNavigatorSettingsBtn.setEnabled(true);
			mNavigatorPlaybackBtn.setEnabled(true);
			break;
		case ROUTER:
			mNavigatorMyAppsBtn.setSelected(false);
			mNavigatorSettingsBtn.setSelected(false);
			mNavigatorRouterBtn.setSelected(true);
			mNavigatorMyAppsBtn.setEnabled(true);
			mNavigatorSettingsBtn.setEnabled(true);
			mNavigatorRouterBtn.setEnabled(false);
			break;
		case ROUTER_SETTINGS:
			mNavigatorMyAppsBtn.setSelected(false);
			mNavigatorSettingsBtn.setSelected(true);
			mNavigatorRouterBtn.setSelected(false);
			mNavigatorMyAppsBtn.setEnabled(true);
			mNavigatorSettingsBtn.setEnabled(false);
			mNavigatorRouterBtn.setEnabled(true);
		default:
			break;
		}
	}

	/**
	 * With no current device this leaves the bar as it is, because setNavigatorBarStatus returns
	 * early.
	 */
	public void clearNavigatorStatus() {
		setNavigatorBarStatus(AdvancedDevice.DeviceType.UNKNOWN_DEVICE);
		setNavigationBarSelected(NavigatorBar.DEFAULT);
	}

	/**
	 * Used when a page asks for the navigation bar back; it assumes a camera.
	 */
	public void showNavigatorStatus() {
		setNavigatorBarStatus(AdvancedDevice.DeviceType.CAMERA_DEVICE);
		setNavigationBarSelected(NavigatorBar.LIVEVIEW);
	}

	/**
	 * Listens for CONNECTIVITY_CHANGE at high priority and forwards Wi-Fi state to
	 * handleWifiConnected; registered in onCreate and unregistered in onDestroy.
	 */
	private void registerNetWorkChangeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.setPriority(1000);
		if (myReceiver == null) {
			myReceiver = new NetWorkReceiver();
		}
		myReceiver.setiConnectionListener(this);
		registerReceiver(myReceiver, filter);
	}

	/**
	 * Register Upgrade Receiver
	 */
	private void registerUpgradeReceiver() {
		// Receives UPDATE_LIST_ACTION broadcasts for updateListReceiver; unregistered in
		// onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(UPDATE_LIST_ACTION);
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(updateListReceiver, filter);
	}

	/**
	 * Returns the receiver, or null before registerNetWorkChangeReceiver has run.
	 */
	public NetWorkReceiver getNetworkReceiver() {
		if (null != myReceiver) {
			return myReceiver;
		} else {
			return null;
		}
	}

	private void unregisterNetworkChangeReceiver() {
		if (null != myReceiver) {
			unregisterReceiver(myReceiver);
		}
	}

	/**
	 * Local data always loads, even for logged-in users, so the local list is ready when the user
	 * switches to it; remote data needs an existing account in the compared state. initStartPage
	 * runs last so it sees both lists.
	 */
	private void initData() {
		/* 初始化局域网设备列表 */
		initLocalData();

        /* 初始化其他 */   
		if (Users.getCurrentUser().isCurrentAccountExisted(
				MainActivityForPad.this)
				&& Users.getCurrentUser().getState() == 49154) {
			initRemoteData();
		}

		/* 初始化欢迎页面 */
		initStartPage();
	}

	private void initRemoteData() {
		// 请求给应用软件评星页面
		checkRatingApp();

		// Pending router setting changes are cleared and camera controllers are generated before
		// any device page opens.
		RouterSettings.Instance().clearSettingsChanged();
		CameraControllerProvider.getInstance().genCameraControllers(this);

		// Without app parameters, the My Apps menu row stays hidden.
		if (AppParameters.getAppParaList() == null
				|| AppParameters.getAppParaList().isEmpty()) {
			mMenuAppLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the page area to the neutral page for the panel that is showing. Selection, menus
	 * and navigation bar are reset first; then the title, header buttons and first page are
	 * chosen. Only one of the three index checks below matches.
	 */
	private void initStartPage() {
		mPosition = -1;
		clearMenuSettings();
		clearSelectedDevice();
		clearNavigatorStatus();

		if (viewFlipper.getDisplayedChild() == REMOTE_VIEW_INDEX) {
			boolean mEditMode = DeviceProvider.getInstance().getEditMode();
			mRefreshBtn.setVisibility(View.VISIBLE);
			mSettingsBtn.setSelected(false);
			// Reorder mode hides the local switch, ad, settings and refresh, and shows the
			// save/cancel bar with the change-order page.
			if (mEditMode) {
				mTitleLabel.setText(R.string.change_order_title);
				mLocalDevicesBtn.setVisibility(View.GONE);
				showAdViewBanner(false);
				mSettingsBtn.setVisibility(View.GONE);
				mRefreshBtn.setVisibility(View.GONE);
				mReorderBottomLayout.setVisibility(View.VISIBLE);
				startPage(new ChangeOrderPage(MainActivityForPad.this));
			} else {
				mTitleLabel.setText(R.string.remote_devices);
				mLocalDevicesBtn.setVisibility(View.VISIBLE);
				mSettingsBtn.setVisibility(View.VISIBLE);
				mRefreshBtn.setVisibility(View.VISIBLE);
				mReorderBottomLayout.setVisibility(View.GONE);
				showAdViewBanner(true);
				// An empty remote list shows the no-devices page instead of the start page.
				if (DeviceProvider.getInstance().getDeviceList().size() == 0) {
					startPage(new NoDevicesPage(MainActivityForPad.this));
				} else {
					startPage(new StartPage(MainActivityForPad.this));
				}
			}
		}

		if (viewFlipper.getDisplayedChild() == LOCAL_VIEW_INDEX) {
			mTitleLabel.setText(R.string.local_cameras);
			mRefreshBtn.setVisibility(View.VISIBLE);
			mSettingsBtn.setSelected(false);
			// The empty local page waits until no scan is running, so a list that is still filling
			// is not reported empty.
			if (mLocalDevicesList.size() == 0 && !isLocalDiscovering) {
				startPage(new NoDcpDevicePage(MainActivityForPad.this));
			} else {
				startPage(new StartPage(MainActivityForPad.this));
			}
		}

		// The settings panel hides refresh and opens the default settings page with the app name
		// as title.
		if (viewFlipper.getDisplayedChild() == SETTINGS_VIEW_INDEX) {
			mRefreshBtn.setVisibility(View.GONE);
			mSettingsBtn.setSelected(true);
			mTitleLabel.setText(R.string.app_name);
			startPage(new SettingsDefaultPage(MainActivityForPad.this));
		}
	}

	private void initLocalData() {
		// The field, the adapter and the controller all refer to this list; discovery clears it in
		// place, and the scan callbacks only notify the adapter.
		mLocalDevicesList = DCPController.getInstance().getDCPDeviceList();
		mLocalAdapter = new LocalListAdapter(this, mLocalDevicesList);
		// The footer again goes in before the adapter, as in initViews.
		mLocalListview.addFooterView(mLocalFooterView, null, false);
		mLocalListview.setAdapter(mLocalAdapter);

		deviceParameters = ParameterizedSupportDeviceHelper.deviceParameters;
		// When the support table is not loaded yet, PsdController refreshes it; until it is
		// available, isSurpportedDevice returns false for every device.
		if (deviceParameters == null) {
			PsdController.newInstance()
					.updateLocalTable(MydlinkApp.getAppContext());
		}

		// The multicast lock is taken before the first scan starts.
		this.turnOnUDPBroadcast();
		this.discoveryLocalDevices();
	}

	/**
	 * Android Wi-Fi drops multicast packets unless a MulticastLock is held; the lock stays held
	 * until onDestroy releases it.
	 */
	private void turnOnUDPBroadcast() {
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = manager.createMulticastLock("localWifi");
		wifiLock.acquire();
	}

	private void turnOffUDPBroadcast() {
		if (null != wifiLock) {
			wifiLock.release();
		}
	}

	/**
	 * discovery LocalDevice
	 */
	private void discoveryLocalDevices() {
		// Scans only on Wi-Fi; otherwise nothing happens and no dialog appears. The SSID is saved
		// so handleWifiConnected can tell a network change from a reconnect.
		if (PhoneStateUtil.isWifi(this)) {
			currentSSID = DlinkUtils.getCurrentConnectionSSID();
			this.setRefreshView(true);
			this.isLocalDiscovering = true;
			this.mLocalDevicesList.clear();

			// When the local panel is showing, its selection and page are reset, since the rows
			// are about to vanish.
			if (viewFlipper.getChildAt(LOCAL_VIEW_INDEX).getVisibility() == View.VISIBLE) {
				clearSelectedDevice();
				clearNavigatorStatus();
				startPage(new StartPage(this));
			}

			DCPController.getInstance().scanDCPDevices(new DCPController.OnDCPScanListener() {
				@Override
				public void onScanFinish() {
					// The panel is updated only while it is visible; the refresh button is
					// re-enabled either way.
					if (viewFlipper.getChildAt(LOCAL_VIEW_INDEX)
							.getVisibility() == View.VISIBLE) {
						mScanningView.setVisibility(View.GONE);
						isLocalDiscovering = false;
						if (mLocalDevicesList.size() == 0) {
							startPage(new NoDcpDevicePage(
									MainActivityForPad.this));
						}
					}
					setRefreshView(false);
				}

				@Override
				public void onAddDCPDevices() {
					// Found devices appear by notifying the local adapter.
					updateDCPDeviceList();
				}
			});
		}
	}

	/**
	 * While scanning, the refresh button is disabled and its background alpha drops to 102 of 255
	 * (about 40%); 255 restores it.
	 */
	private void setRefreshView(boolean visible) {
		mLocalAdapter.notifyDataSetChanged();
		mScanningView.setVisibility(visible ? View.VISIBLE : View.GONE);
		mRefreshBtn.setEnabled(!visible);
		mRefreshBtn.getBackground().setAlpha(visible == true ? 102 : 255);
	}

	public void updateDCPDeviceList() {
		mLocalAdapter.notifyDataSetChanged();
	}

	/**
	 * The banner is created only after initAdmobRegon finds the user's region among the enabled
	 * regions.
	 */
	private void initAdmob() {
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("color_bg", "AAAAFF");
		extras.put("color_bg_top", "FFFFFF");
		extras.put("color_border", "FFFFFF");
		extras.put("color_link", "000080");
		extras.put("color_text", "808080");
		extras.put("color_url", "008000");
		admobLayout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	private void destroyAdView() {
		// adView exists only when the region allowed ads, hence the null checks here and in
		// showAdViewBanner.
		if (null != adView) {
			adView.destroy();
		}
	}

	private void showAdViewBanner(boolean visible) {
		if (null != adView) {
			adView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Loads the clicked device's info and reports the result to
	 * checkPasswordHandler
	 */
	private void checkPasswordAndGetDeviceInfo(final AdvancedDevice device,
			final boolean isRemote) {
		// Without internet, the check shows a no-network or airplane-mode dialog and nothing else
		// runs. Otherwise a worker loads the device info with the logged-in credentials and posts
		// one message to checkPasswordHandler.
		if (isNetworkAvailableForRemote()) {
			showProgressDialog(R.string.progressLoadSettings);
			Thread thread = new Thread() {
				public void run() {
					try {
						Users currentUser = Users.getCurrentUser();
						String accout = currentUser.getAccount();
						String password = currentUser.getPassword();
						UserOpenApiHelper.setDeviceInfo(
								MainActivityForPad.this, device, accout,
								password);

						if (isRemote) {
							checkPasswordHandler
									.sendEmptyMessage(PASSWORD_NORMAL_REMOTE);
						} else {
							checkPasswordHandler
									.sendEmptyMessage(PASSWORD_NORMAL_LOCAL);
						}
					} catch (UserInvalidException e) {
						checkPasswordHandler.sendEmptyMessage(PASSWORD_CHANGE);
						e.printStackTrace();
					} catch (Exception e) {
						checkPasswordHandler
								.sendEmptyMessage(PASSWORD_CONNECTION_ERROR);
						e.printStackTrace();
					}
				}
			};

			thread.start();
		}
	}

	/**
	 * 检查当前地区是否支持Admob
	 */
	private void initAdmobRegon() {
		// Ads turn on when any enabled-region entry contains the saved region as a substring; e.g.
		// with region "us", an entry "us" matches.
		boolean admobFlag = false;
		ArrayList<String> admobOnRegons = AppInfo.getInstance(this)
				.getAdmobOnRegonArray();
		String localRegon = AppInfo.getInstance(this).getLocalRegon();
		if (!TextUtils.isEmpty(localRegon) && admobOnRegons != null) {
			for (int i = 0; i < admobOnRegons.size(); i++) {
				if (admobOnRegons.get(i).contains(localRegon)) {
					admobFlag = true;
				}
			}
			if (admobFlag) {
				initAdmob();
				admobLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 保存当前用户的地区
	 */
	private boolean getOpenApiUserInfo() {
		// Runs on the AsyncTask's worker thread. It returns true only when the user has a
		// non-empty region, which is stored lower-cased; an exception gives false.
		boolean flag = false;
		try {
			String localRegon = Users.getCurrentUser().getRegion();
			if (!TextUtils.isEmpty(localRegon)) {
				AppInfo.getInstance(this).setLocalRegon(
						localRegon.toLowerCase());
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}

	/**
	 * 获取portal用户信息
	 */
	class AdmobAndNewsTask extends AsyncTask<Object, Integer, Boolean> {
		/**
		 * The region lookup runs off the main thread; onPostExecute then sets up the banner on the
		 * main thread only when a region was saved.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			return getOpenApiUserInfo();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				initAdmobRegon();
			}
		}
	}

	/**
	 * 设置选中状态
	 */
	@TargetApi(11)
	private void setSelectedState(AdvancedDevice mDevice) {
		// Finds the row whose device number matches and highlights it unless edit mode is on. If
		// no number matches, mPosition keeps its old value and row 0 is highlighted.
		if (null != mDevice) {
			int currentNumber = mDevice.getMydlinkno();
			int position = 0;
			if (newServerDeviceList == null) {
				newServerDeviceList = DeviceProvider.getInstance()
						.getDeviceList();
			}
			for (int i = 0; i < newServerDeviceList.size(); i++) {
				if (currentNumber == newServerDeviceList.get(i).getMydlinkno()) {
					position = i;
					mPosition = i;
					break;
				}
			}
			/* 更改顺序时不需要设置Selected状态 */
			boolean mEditMode = DeviceProvider.getInstance().getEditMode();
			if (!mEditMode) {
				mDeviceListAdapter.setSelectItem(position);
				mRemoteListView.setItemChecked(position, true);
			}
		}
	}

	/**
	 * showDeviceList
	 */
	private void bindDevice() {
		// Rebuilds mDeviceList as a new copy of the provider's list and attaches a new adapter;
		// changes to this copy reach DeviceProvider only through setDevicesList.
		mDeviceList = new ArrayList<AdvancedDevice>();
		newServerDeviceList = DeviceProvider.getInstance().getDeviceList();

		ArrayList<AdvancedDevice> deviceList = getServerDeviceList();

		for (int i = 0; i < deviceList.size(); i++) {
			AdvancedDevice device = deviceList.get(i);
			mDeviceList.add(device);
		}

		mDeviceListAdapter = new DeviceListViewAdapter(MainActivityForPad.this,
				mDeviceList);
		mRemoteListView.setAdapter(mDeviceListAdapter);
		mDeviceListAdapter.notifyDataSetChanged();

		// The page is reset only when the remote panel is showing.
		if (viewFlipper.getDisplayedChild() == REMOTE_VIEW_INDEX) {
			if (DeviceProvider.getInstance().getDeviceList().size() == 0) {
				mPosition = -1;
				startPage(new NoDevicesPage(MainActivityForPad.this));
			} else {
				startPage(new StartPage(MainActivityForPad.this));
			}
		}
	}

	/**
	 * 更新mDeviceList,重新设置Adapter
	 */
	private void setDevicesList(List<AdvancedDevice> mDeviceList) {
		// Replaces the shown list and adapter and stores the same list object in DeviceProvider,
		// so this screen and the provider share it afterwards.
		this.mDeviceList = mDeviceList;
		mDeviceListAdapter = new DeviceListViewAdapter(MainActivityForPad.this,
				mDeviceList);

		mRemoteListView.setAdapter(mDeviceListAdapter);
		mDeviceListAdapter.notifyDataSetChanged();
		DeviceProvider.getInstance().setDeviceList(mDeviceList);
	}

	/**
	 * @return return the latest device list
	 */
	public ArrayList<AdvancedDevice> getServerDeviceList() {
		// Copies the provider's list into a new ArrayList, falling back to newServerDeviceList
		// when the provider returns null.
		ArrayList<AdvancedDevice> serverDeviceList = new ArrayList<AdvancedDevice>();
		List<AdvancedDevice> currentDeviceList = DeviceProvider.getInstance()
				.getDeviceList();
		if (null == currentDeviceList) {
			currentDeviceList = newServerDeviceList;
		}
		if (null != serverDeviceList) {
			serverDeviceList.clear();
		}
		for (int i = 0; i < currentDeviceList.size(); i++) {
			AdvancedDevice device = currentDeviceList.get(i);
			serverDeviceList.add(device);
		}
		return serverDeviceList;
	}

	private void clearMenuSettings() {
		mMenuAppLayout.setSelected(false);
		mPushNotificationLayout.setSelected(false);
		mMenuSettingsLayout.setSelected(false);
		mMenuNewsLayout.setSelected(false);
		mMenuHelpLayout.setSelected(false);
		mMenuAboutLayout.setSelected(false);
	}

	/**
	 * True when a menu page, not the default settings page, is showing; onKeyDown uses it to
	 * decide where back goes.
	 */
	private boolean isMenuSettingsSelected() {
		return mMenuAppLayout.isSelected()
				|| mPushNotificationLayout.isSelected()
				|| mMenuSettingsLayout.isSelected()
				|| mMenuAboutLayout.isSelected()
				|| mMenuNewsLayout.isSelected()
				|| mMenuHelpLayout.isSelected();
	}

	private void clearSelectedDevice() {
		setSelectedPosition(-1);
	}

	/**
	 * Applies the position to the local list when the local panel is showing, and to the remote
	 * list otherwise (including while settings show); -1 means no selection.
	 */
	private void setSelectedPosition(int position) {
		mPosition = position;
		if (viewFlipper.getDisplayedChild() == LOCAL_VIEW_INDEX) {
			if (null != mLocalAdapter && null != mLocalListview) {
				mLocalAdapter.setSelectItem(position);
				mLocalListview.setItemChecked(position, true);
			}
		} else {
			if (null != mDeviceListAdapter && null != mRemoteListView) {
				mDeviceListAdapter.setSelectItem(position);
				mRemoteListView.setItemChecked(position, true);
			}
		}
	}

	/**
	 * Works in two parts: the remote panel is reset on the main thread, then a worker logs in
	 * again with the account and password saved in the "dlink" preferences and posts to mHandler.
	 */
	private void handleRefresh() {
		/* when refresh List , reset mPosition value */
		if (viewFlipper.getDisplayedChild() == REMOTE_VIEW_INDEX) {
			if (DeviceProvider.getInstance().getDeviceList().size() == 0) {
				startPage(new NoDevicesPage(MainActivityForPad.this));
			} else {
				clearSelectedDevice();
				startPage(new StartPage(MainActivityForPad.this));
			}
			clearNavigatorStatus();
			mPosition = -1;
		}
		Thread thread = new Thread() {
			public void run() {
				SharedPreferences preferences = getSharedPreferences("dlink",
						MODE_PRIVATE);
				String account = preferences.getString("account", "");
				String password = DlinkUtils.showString(preferences.getString(
						"password", ""));
				Users user = Users.getCurrentUser();
				user.setOnErrorListener(loginListener);
				user.setAccount(account);
				user.setPassword(password);
				// pid -1 and the error listener are set before login; loginListener marks the
				// refresh failed on any error.
				user.setPid(-1L);
				List<AdvancedDevice> devices = user
						.login(MainActivityForPad.this);
				// A null list still posts a message so that mHandler closes the progress dialog;
				// only refreshState tells success from failure.
				if (devices == null) {
					mHandler.sendMessage(mHandler.obtainMessage());
				} else {
					// Device info is fetched on a separate thread that this one does not wait for.
					getDevicesInfor(devices);
					List<AdvancedDevice> preDevices = DeviceProvider
							.getInstance().getDeviceList();
					// first_tap flags are carried over from the previous list. The new list
					// replaces it in the provider, and push state is refreshed, only when login
					// reported no error.
					if (preDevices != null) {
						keepFwUpgradeState(devices, preDevices);
					}

					if (refreshState != REFRESH_FAIL) {
						DeviceProvider.getInstance().setDeviceList(devices);

						// 初始化推送信息
						if (GCMHelper.isSupportGCM) {
							initPushNotification(account, password);
						}
					}
					// obtainMessage() leaves what at 0, equal to REFRESH_SUCCESS, so mHandler
					// always takes its branch and decides from refreshState.
					mHandler.sendMessage(mHandler.obtainMessage());
				}
			}
		};
		thread.start();
	}

	/**
	 * GetDeviceInfo
	 */
	private void getDevicesInfor(final List<AdvancedDevice> devices) {
		// The caller does not wait for this thread; failures are only printed.
		new Thread() {
			public void run() {
				try {
					Users currentUser = Users.getCurrentUser();
					String accout = currentUser.getAccount();
					String password = currentUser.getPassword();
					UserOpenApiHelper.setDeviceInfo(MainActivityForPad.this,
							devices, accout, password);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Updates the GCM push notification state on its own thread with the refreshed credentials;
	 * errors are only printed.
	 */
	private void initPushNotification(final String account,
			final String password) {
		new Thread() {
			public void run() {
				try {
					GCMHelper.initDevicePushNotificationState(
							MainActivityForPad.this, account, password);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 保留刷新前设备的first_tap状态
	 */
	private void keepFwUpgradeState(List<AdvancedDevice> devices,
			List<AdvancedDevice> preDevices) {
		// Matches old and new devices by device number and copies is_first_tap across. E.g. if
		// device 42 had first_tap true before the refresh, the new device 42 gets true; devices
		// only in the new list keep their own flag. The cost is old count times new count.
		for (int i = 0; i < devices.size(); i++) {
			AdvancedDevice device = devices.get(i);
			for (int j = 0; j < preDevices.size(); j++) {
				AdvancedDevice preDevice = preDevices.get(j);
				if (preDevice.getMydlinkno() == device.getMydlinkno()) {
					device.set_first_tap(preDevice.is_first_tap());
				}
			}
		}
	}

	/**
	 * 判断设备是否由本应用支持；不支持时显示提示页面或跳转到第三方应用
	 */
	private boolean isSurpportedDevice(AdvancedDevice device) {
		// Returns true only when the support table is loaded and the device's app string contains
		// the marker the code checks for. An empty string shows the coming-soon page; any other
		// string resets the start page and hands the device to another app. With no table loaded,
		// it returns false and shows nothing.
		boolean supported = false;
		ParameterizedSupportDeviceHelper.DeviceParameters deviceParameters = ParameterizedSupportDeviceHelper.deviceParameters;
		if (deviceParameters != null) {
			final String gphone_app_str = deviceParameters
					.getGphoneAppString(device.getDeviceModel(),
							device.get_hw_ver());

			if (TextUtils.isEmpty(gphone_app_str)) {
				/* Show Unknow Device */
				setNavigatorBarStatus(AdvancedDevice.DeviceType.UNKNOWN_DEVICE);
				startPage(new CommingSoonPage(this, "device", device));
			} else {
				// we just treat mydlink Lite device as supported.
				if (!gphone_app_str.contains("mydlink Lite")) {
					initStartPage();
					JumpTo3rdPartyUtil.jumpTo3rdPartyByDevice(this, device,
							gphone_app_str);
				} else {
					supported = true;
				}
			}
		}
		return supported;
	}

	/**
	 * Called once the device info has loaded; unsupported devices were already handled inside
	 * isSurpportedDevice.
	 */
	private void launchPage(AdvancedDevice device) {
		if (isSurpportedDevice(device)) {
			switch (device.getDeviceType()) {
			case CAMERA_DEVICE:
				AppInfo.getInstance(this).setIsNvr(false);
				checkRatingApp();
				showCamlivePage();
				break;
			case NVR_DEVICE:
				// Only one NVR model name gets the NVR page; other NVRs, NAS and other devices
				// leave the page area unchanged.
				if ("DNR-322L".equals(device.getDeviceModel())) {
					showNvrPage();
				}
				break;
			case NAS_DEVICE:
			case OTHER_DEVICE:
				break;
			case ROUTER_DEVICE:
				showRouterPage();
				break;
			default:
				setNavigatorBarStatus(AdvancedDevice.DeviceType.UNKNOWN_DEVICE);
				startPage(new CommingSoonPage(this));
				break;
			}
		}
	}

	/**
	 * The show methods read the device from DeviceProvider rather than a parameter, so the current
	 * device must already be set.
	 */
	public void showCamlivePage() {
		AdvancedDevice device = DeviceProvider.getInstance().getCurrentDevice();
		setNavigatorBarStatus(device.getDeviceType());
		startPage(new CamlivePage(this));
	}

	public void showNvrPage() {
		AdvancedDevice device = DeviceProvider.getInstance().getCurrentDevice();
		setNavigatorBarStatus(device.getDeviceType());
		startPage(new NvrLoginPage(this));
	}

	/**
	 * Routers with any of the basic, internet, 2.4 GHz or 5 GHz Wi-Fi features get the native
	 * page; otherwise a web page opens and the navigation bar is not updated.
	 */
	public void showRouterPage() {
		AdvancedDevice device = DeviceProvider.getInstance().getCurrentDevice();
		AdvancedDevice router = device;
		if (router.features.basic || router.features.internet
				|| router.features.wifi2_4g || router.features.wifi5g) {
			setNavigatorBarStatus(device.getDeviceType());
			startPage(new RouterShowPage(this));
		} else {
			startPage(new WebPage(this));
		}
	}

	/**
	 * Called during the refresh login; any error sets REFRESH_FAIL, which mHandler reads and
	 * resets.
	 */
	private Users.OnErrorListener loginListener = new Users.OnErrorListener() {
		@Override
		public void onListener(AppEnum msg) {
			refreshState = REFRESH_FAIL;
		}
	};

	public interface IHandleRouterListenerForPad {
		public void rebootRouter();
	}

	/**
	 * Main-thread end of handleRefresh. On failure only a toast appears and the old list stays. On
	 * success the list is rebuilt and handed to DeviceProvider, and if the local panel is showing,
	 * the bound local device is reselected. The progress dialog closes either way.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == REFRESH_SUCCESS) {
				if (refreshState == REFRESH_FAIL) {
					refreshState = REFRESH_SUCCESS;
					Toast.makeText(MainActivityForPad.this,
							getResources().getString(R.string.refresh_fail),
							Toast.LENGTH_SHORT).show();
				} else {
					bindDevice();
					setDevicesList(mDeviceList);
					if (viewFlipper.getDisplayedChild() == LOCAL_VIEW_INDEX) {
						initBindDevicePosition();
					}
				}
			}
			dismissProgressDialog();
		}
	};

	/** handle connection event on local mode */
	@Override
	public void handleWifiConnected(boolean isConnectedWifi) {
		// When Wi-Fi connects, a scan starts if the SSID differs from the one saved at the last
		// scan, or if no scan runs and the local list is empty; both SSIDs must be known, so
		// nothing starts here before the first scan. When Wi-Fi drops, the indicator and refresh
		// button reset and DCP stops unless a scan is running. Exceptions are swallowed.
		try {
			if (isConnectedWifi) {
				/*
				 * discover only when not same ssid or no devices listed in
				 * mLocalDevicesList
				 */
				String wifiSsid = DlinkUtils.getCurrentConnectionSSID();
				if (wifiSsid != null
						&& currentSSID != null
						&& (!currentSSID.equalsIgnoreCase(wifiSsid) || (!isLocalDiscovering && mLocalDevicesList
								.size() == 0))) {
					this.discoveryLocalDevices();
				}
			} else {
				mScanningView.setVisibility(View.GONE);
				mRefreshBtn.setEnabled(true);
				mRefreshBtn.getBackground().setAlpha(255);
				if (!isLocalDiscovering) {
					// Don't stop DCP while discovering local devices.
					DCPController.getInstance().stopDCP();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Clears and re-applies the stored position, redrawing the highlight after the list data
	 * changed elsewhere.
	 */
	public void updateDeviceListForPad() {
		int currentPosition = mPosition;
		clearSelectedDevice();
		setSelectedPosition(currentPosition);
	}

	/**
	 * 当身份验证正确后播放本地视频
	 */
	public void playLocalVideo() {
		// Uses the controller's current DCP device, attached when the local row was tapped. It is
		// converted to an AdvancedDevice and made current before the live page opens.
		DCPDevice dcpDevice = DCPController.getInstance()
				.getCurrentDCPDevice();
		AdvancedDevice advanceDevice = dcpDevice.dcpDeviceToAdvancedDevice();
		DeviceProvider.getInstance().setCurrentDevice(advanceDevice);
		dismissProgressDialog();
		setNavigatorBarStatus(advanceDevice.getDeviceType());
		startPage(new CamlivePage(this));
	}

	/**
	 * 绑定设备到当前账号
	 * 
	 * @param account
	 * @param password
	 */
	public void bindDeviceToAccount(String account, String password) {
		// Opens live view with a bundle that tells CamlivePage to bind the device to the given
		// account; the navigation bar is set after the page has started.
		DCPDevice dcpDevice = DCPController.getInstance().getCurrentDCPDevice();
		AdvancedDevice advanceDevice = dcpDevice.dcpDeviceToAdvancedDevice();
		DeviceProvider.getInstance().setCurrentDevice(advanceDevice);

		Bundle bundle = new Bundle();
		bundle.putBoolean("bindDevice", true);
		bundle.putString("account", account);
		bundle.putString("password", password);
		startPage(new CamlivePage(this, bundle));
		
		setNavigatorBarStatus(AdvancedDevice.DeviceType.CAMERA_DEVICE);
		setNavigationBarSelected(NavigatorBar.LIVEVIEW);
	}

	/**
	 * Set in initViews; startPage and pushPage manage its page stack, and the lifecycle methods
	 * forward resume, pause and stop to it.
	 */
	public PageContainer mPageContainer;

	/**
	 * Dialog manager
	 */
	private CustomOneDialog failConnectDeviceDialog;

	private CustomOneDialog passwordChangedDialog;

	private CustomOneDialog noInternetForLocalDialog;

	private CustomOneDialog noInternetForRemoteDialog;

	private CustomTwoDialog airModeDialog;

	private CustomTwoDialog ratingDialog;

	/**
	 * Forwards resume to the pages, stores the current device's index through
	 * AppInfo.setCurrentDeviceSn, and starts the region/ad task once per activity instance.
	 */
	@Override
	protected void onResume() {
		if (null != mPageContainer) {
			mPageContainer.onResume();
		}
		GATrackerUtil.trackPageView("/deviceList");

		// 更新AppInfo保存的currentDeviceSn;
		List<AdvancedDevice> deviceList = DeviceProvider.getInstance()
				.getDeviceList();
		AdvancedDevice currentDevice = DeviceProvider.getInstance()
				.getCurrentDevice();
		if (deviceList != null && currentDevice != null) {
			// indexOf gives -1 when the current device is no longer in the list, and that -1 is
			// stored as is.
			int currentPosition = deviceList.indexOf(currentDevice);
			AppInfo.setCurrentDeviceSn(currentPosition);
		}

        // 保存用户地区并按地区显示Admob
		if (null == mAdmobNewsTask) {
			mAdmobNewsTask = new AdmobAndNewsTask();
			mAdmobNewsTask.execute();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closing the progress dialog here also stops DCP when the screen pauses.
		this.dismissProgressDialog();
		if (null != mPageContainer) {
			mPageContainer.onPause();
		}
	}

	/**
	 * @param view
	 *            Replaces all pages in the page container with the given page
	 */
	public void startPage(PageView view) {
		// Clears the whole stack first, so the pushed page becomes the only one; pushPage instead
		// stacks on top, and the container's back handling returns to the page below.
		mPageContainer.popAllViews();
		mPageContainer.pushView(view);
	}

	public void pushPage(PageView view) {
		mPageContainer.pushView(view);
	}

	/**
	 * Like startPage, but the bundle goes to popAllViews while the old pages are removed; the
	 * navigation buttons pass stopTunnel=false this way.
	 */
	private void startPage(PageView view, Bundle bundle) {
		mPageContainer.popAllViews(bundle);
		mPageContainer.pushView(view);
	}

	/**
	 * Only the first matching extra is handled, in the order playLocalVideo, bindDevice,
	 * discoveryDevices.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("playLocalVideo", false)) {
			playLocalVideo();
		} else if (intent.getBooleanExtra("bindDevice", false)) {
			this.initBindDevicePosition();
			String account = intent.getStringExtra("account");
			String password = intent.getStringExtra("password");
			bindDeviceToAccount(account, password);
		} else if (intent.getBooleanExtra("discoveryDevices", false)) {
			// discoveryDevices switches to the local panel if needed and always rescans.
			if (!isLocalMode) {
				isLocalMode = true;
				viewFlipper.setDisplayedChild(LOCAL_VIEW_INDEX);
				initStartPage();
			}

			discoveryLocalDevices();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (null != mPageContainer) {
			mPageContainer.onStop();
		}
	}

	/**
	 * Keys are checked in order, and the first six return at once; e.g. a bundle with both
	 * deviceListPage and loginPage only resets the page. A navigationBar type and loginPage can
	 * both apply in one call.
	 */
	@Override
	public void onRespond(Bundle bundle) {
		if (null != bundle) {
			boolean isSettingsPage = bundle.getBoolean("settingsPage");
			if (isSettingsPage) {
				initStartPage();
				return;
			}

			boolean isResetPage = bundle.getBoolean("defaultPage");
			if (isResetPage) {
				initStartPage();
				return;
			}

			boolean isDeviceListPage = bundle.getBoolean("deviceListPage");
			if (isDeviceListPage) {
				initStartPage();
				return;
			}

			boolean bindDeviceSuccess = bundle.getBoolean("bindDeviceSuccess");
			if (bindDeviceSuccess) {
				showProgressDialog(R.string.refreshing);
				handleRefresh();
				return;
			}

			boolean dismissNavigator = bundle.getBoolean("dismissNavigator");
			if (dismissNavigator) {
				clearNavigatorStatus();
				return;
			}

			boolean showNavigator = bundle.getBoolean("showNavigator");
			if (showNavigator) {
				showNavigatorStatus();
				return;
			}

			AdvancedDevice.DeviceType type = (AdvancedDevice.DeviceType) bundle
					.getSerializable("navigationBar");
			if (null != type) {
				setNavigatorBarStatus(type);
			}

			boolean isLoginPage = bundle.getBoolean("loginPage");
			if (isLoginPage) {
				finish();
			}
		}
	}

	@Override
	public void onFinish() {
		finish();
	}

	/***************************************************
	 * @initDialog
	 */
	private void initDialogs() {
		// Each dialog is built once here and reused for the life of the activity.
		this.initFailToConnectDevice();
		this.initPasswordInvalidDialog();
		this.initPasswordChangedDialog();
		this.initNoInternetForLocalDialog();
		this.initNoInternetForRemoteDialog();
		this.initAirModeDialog();
		this.initRatingDialog();
		this.initResetDialog();
		this.initFwUpgradingDialog();
	}

	/**
	 * Shows nothing once the activity is finishing.
	 */
	private void showDialogs(Dialog dialog) {
		if (!isFinishing()) {
			dialog.show();
		}
	}

	private void initFailToConnectDevice() {
		failConnectDeviceDialog = CommonDialogUtils
				.createFailToConnectDevice(this);
	}

	private void initPasswordInvalidDialog() {
		passwordInvalidDialog = CommonDialogUtils
				.createPasswordInvalidDialog(this);
	}

	private void initNoInternetForLocalDialog() {
		noInternetForLocalDialog = CommonDialogUtils
				.createNoInternetForLocalDialog(this);
	}

	private void initNoInternetForRemoteDialog() {
		noInternetForRemoteDialog = CommonDialogUtils
				.createNoInternetForRemoteDialog(this);
	}

	private void initPasswordChangedDialog() {
		passwordChangedDialog = CommonDialogUtils
				.createPasswordChangedDialog(this);
	}

	private void initAirModeDialog() {
		airModeDialog = CommonDialogUtils.createAirModeDialog(this);
	}

	private void initRatingDialog() {
		ratingDialog = CommonDialogUtils.createRatingDialog(this);
	}

	private void initFwUpgradingDialog() {
		fwUpgradingDialog = CommonDialogUtils.createFwUpgradingDialog(this);
	}

	/*****
	 * @处理重置设备排序的dialog
	 */
	public void initResetDialog() {
		// OK restores the snapshot in mTempList through setDevicesList, which also writes it back
		// to DeviceProvider, and then leaves edit mode. Cancel keeps reorder mode with the
		// changes, and touches outside do not dismiss the dialog.
		resetDialog = new Dialog(this, R.style.popupDialog);
		resetDialog.setContentView(R.layout.routerdashboard_dialog);
		resetDialog.setCanceledOnTouchOutside(false);
		TextView txtTitle = (TextView) resetDialog.getWindow().findViewById(
				R.id.txtTitle);
		txtTitle.setText(R.string.reorder_reset_title);
		TextView txtMessage = (TextView) resetDialog.getWindow().findViewById(
				R.id.txtMessage);
		txtMessage.setText(R.string.reorder_reset_tip);
		Button btnSetting = (Button) resetDialog.getWindow().findViewById(
				R.id.btnOk);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetDialog.dismiss();
				DeviceProvider.getInstance().setEditMode(false);
				setDevicesList(mTempList);
				initStartPage();
			}
		});
		Button btnCancel = (Button) resetDialog.getWindow().findViewById(
				R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetDialog.dismiss();
			}
		});
	}

	/**
	 * is Network Available For Remote
	 */
	private boolean isNetworkAvailableForRemote() {
		// Remote actions need any internet connection, while isNetworkAvailableForLocal needs
		// Wi-Fi; in both, airplane mode gets its own dialog.
		if (!PhoneStateUtil.hasInternet(this)) {
			if (PhoneStateUtil.isAirplaneModeOn(this)) {
				showDialogs(airModeDialog);
			} else {
				showDialogs(noInternetForRemoteDialog);
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * is Network Available For Local
	 */
	private boolean isNetworkAvailableForLocal() {
		if (!PhoneStateUtil.isWifi(this)) {
			if (PhoneStateUtil.isAirplaneModeOn(this)) {
				showDialogs(airModeDialog);
			} else {
				showDialogs(noInternetForLocalDialog);
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * @对评分点进行获取和判断,并显示评分dialog
	 * 
	 */
	private void checkRatingApp() {
		// Runs only when a market app is installed. The prompt appears once the stored ratingNum
		// is at least 32 and showRating is still true, both read from the "dlink" preferences;
		// this method does not change them.
		if (DlinkUtils.isMarketInstalled(this)) {
			SharedPreferences preferences = getSharedPreferences("dlink",
					MODE_PRIVATE);
			int ratingNum = preferences.getInt("ratingNum", 0);
			boolean showRating = preferences.getBoolean("showRating", true);
			if (ratingNum >= 32 && showRating) {
				showDialogs(ratingDialog);
			}
		}
	}

	/**
	 * showProgressDialog
	 */
	private void showProgressDialog(int resId) {
		// Cancelling the dialog goes through dismissProgressDialog, so it also stops DCP.
		if (!isFinishing()) {
			LoadingProgressDialog.showLoadingProgress(
					MainActivityForPad.this, resId,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dismissProgressDialog();
						}
					});
		}
	}

	/**
	 * Dismiss progress dialog
	 */
	private void dismissProgressDialog() {
		// Every dismissal also stops DCP, which ends any running password check; the whole step is
		// skipped once the activity is finishing.
		if (!isFinishing()) {
			LoadingProgressDialog.dismissDialog();
			DCPController.getInstance().stopDCP();
		}
	}

	/**
	 * @根据Mac在远程设备列表中查找在线设备
	 */
	private AdvancedDevice getCameraByMac(String mac) {
		// The local MAC is normalised with formatMacAddress and compared case-insensitively with
		// each remote MAC; only an online match is returned, and null otherwise.
		List<AdvancedDevice> deviceList = DeviceProvider.getInstance()
				.getDeviceList();
		if (deviceList != null) {
			String localMac = null;
			String remoteMac = null;
			for (int i = 0; i < deviceList.size(); i++) {
				localMac = DlinkUtils.formatMacAddress(mac.trim());
				remoteMac = deviceList.get(i).getMac().toUpperCase().trim();
				if (localMac != null && remoteMac != null) {
					if (localMac.equalsIgnoreCase(remoteMac)) {
						if (deviceList.get(i).getOnline()) {
							AdvancedDevice camera = deviceList.get(i);
							return camera;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the full-screen request with result code 96 resets the page area.
		if (requestCode == FULL_SCREEN && resultCode == 96) {
			this.initStartPage();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Teardown: pages popped, receivers unregistered, user logged out, multicast lock
		// released, and edit mode cleared in the shared DeviceProvider so the next screen does not
		// start in reorder mode. Then the ad is destroyed and the upgrade service stopped.
		if (null != mPageContainer) {
			mPageContainer.popAllViews();
		}
		unregisterNetworkChangeReceiver();
		unregisterReceiver(updateListReceiver);
		this.signOut();
		this.turnOffUDPBroadcast();
		DeviceProvider.getInstance().setEditMode(false);
		this.destroyAdView();
		this.dismissProgressDialog();
		this.signOut();
		this.stopFwUpgradeService();
		super.onDestroy();
	}

	private void stopFwUpgradeService() {
		Intent mIntent = new Intent(this, FwUpgradeService.class);
		stopService(mIntent);
	}

	/** sign out the user from portal */
	private void signOut() {
		// logOut runs on the shared current user object.
		Users user = Users.getCurrentUser();
		user.logOut();
	}

	/**
	 * Ignored while the settings panel shows. Otherwise the highlight is re-applied, and when
	 * renameDeviceName is set, the navigation bar title picks up the current device's new name.
	 */
	private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (viewFlipper.getDisplayedChild() != SETTINGS_VIEW_INDEX) {
				updateDeviceListForPad();

				boolean renameDeviceName = intent.getBooleanExtra(
						"renameDeviceName", false);
				if (renameDeviceName) {
					AdvancedDevice currentDevice = DeviceProvider.getInstance()
							.getCurrentDevice();
					if (currentDevice != null) {
						mNavigatorDeviceName.setText(currentDevice
								.getDeviceName());
					}
				}
			}
		}
	};

	/**
	 * 处理返回按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In reorder mode, back acts like cancel. With settings showing, an open menu page handles
		// back first, otherwise the device list returns. On the device lists the page container
		// gets first chance; only when it declines is the ad task cancelled and the default
		// handling used.
		boolean mEditMode = DeviceProvider.getInstance().getEditMode();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mEditMode) {
				if (!mDeviceList.equals(mTempList)) {
					showDialogs(resetDialog);
				} else {
					DeviceProvider.getInstance().setEditMode(false);
					initStartPage();
				}
				return true;
			} else if (mSettingsBtn.isSelected()) {
				if (isMenuSettingsSelected()) {
					if (mPageContainer.onKeyBack(keyCode, event)) {
						return true;
					} else {
						initStartPage();
					}
				} else {
					viewFlipper.setDisplayedChild(isLocalMode ? LOCAL_VIEW_INDEX
							: REMOTE_VIEW_INDEX);
					initStartPage();
				}
				return true;
			} else {
				if (mPageContainer.onKeyBack(keyCode, event)) {
					return true;
				} else {
					if (null != mAdmobNewsTask) {
						mAdmobNewsTask.cancel(true);
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 初始化绑定设备的position
	 */
	private void initBindDevicePosition() {
		// Works only on the local panel: finds the controller's current DCP device in the local
		// list and highlights it. If it is gone, selection and navigation bar are reset and the
		// no-devices or start page is shown.
		if (viewFlipper.getDisplayedChild() == LOCAL_VIEW_INDEX) {
			/* 获取绑定的DCP设备 */
			DCPDevice currentDCPDevice = DCPController.getInstance()
					.getCurrentDCPDevice();
			/* 判断绑定设备是否存在 */
			int bindDevicePosition = mLocalDevicesList.indexOf(currentDCPDevice);
			if (bindDevicePosition == -1) {
				/* 设备不存在 */
				if (mLocalDevicesList.size() == 0) {
					startPage(new NoDevicesPage(MainActivityForPad.this));
				} else {
					startPage(new StartPage(MainActivityForPad.this));
				}

				clearSelectedDevice();
				clearNavigatorStatus();
				mPosition = -1;
			} else {
				/* 设备存在 */
				if (null != mLocalAdapter && null != mLocalListview) {
					mLocalAdapter.setSelectItem(bindDevicePosition);
					mLocalListview.setItemChecked(bindDevicePosition, true);
				}
				mPosition = bindDevicePosition;
			}
		}
	}

}
