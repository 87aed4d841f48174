/*
 * Hosts the device list screen, a view flipper with three children: devices on the signed-in
 * account, cameras found on the current Wi-Fi, and a settings menu. Construction inflates the
 * layout and builds the dialogs. It then loads local data and starts a LAN scan, loads remote data
 * only when an account exists and its state equals 49154, and wires the listeners. A device tap
 * runs a background info fetch whose result code returns through checkPasswordHandler, which opens
 * the matching page; local taps first go through DCPController password checks. Refreshes log in
 * again on a worker thread and post to mHandler, which rebinds the list on the UI thread, while
 * long-press reordering toggles an edit flag shared through DeviceProvider.
 */
package com.drarano.mydlink.gui.page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CommonDialogUtils;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.dialog.LoadingProgressDialog;
import com.drarano.mydlink.gcm.GCMHelper;
import com.drarano.mydlink.gui.EnableMydlinkActivity;
import com.drarano.mydlink.gui.LocalListAdapter;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlink.gui.SetPasswordActivity;
import com.drarano.mydlink.gui.component.DeviceListViewAdapter;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.gui.component.ReorderListView;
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
import com.drarano.mydlinkbase.util.PhoneStateUtil;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also receives the phone activity's list callbacks; initViews registers this page through
 * setHandleDeviceListListener.
 */
public class DeviceListPage extends PageView implements
		MainActivityForPhone.IHandleDeviceListListener {

	private Context mContext;
	private View page;
	private DCPDevice mDcpDevice;

	private ImageButton mSettingsBtn;
	private ImageButton mRefreshBtn;
	private TextView mTitleLabel;
	private ViewFlipper viewFlipper;
	private LinearLayout mMenuAppLayout, mPushNotificationLayout, mMenuSettingsLayout, mMenuNewsLayout,
			mMenuHelpLayout, mMenuAboutLayout;

	private LocalListAdapter mLocalAdapter;
	private DeviceListViewAdapter mDeviceListAdapter;

	private LinearLayout admobLayout;
	private AdView adView;
	/**
	 * Backs mLocalAdapter; discoveryLocalDevices clears it before each scan, and local item clicks
	 * index into it by the adapter's item id.
	 */
	private ArrayList<DCPDevice> mLocalDevicesList;

	/**
	 * Rows shown by mDeviceListAdapter; bindDevice rebuilds it, setDevicesList replaces it, and
	 * reordering compares it with mTempList to decide whether anything changed.
	 */
	private List<AdvancedDevice> mDeviceList;

	/**
	 * Device last picked from the remote list or by handleRemoteClickDevice; checkPasswordHandler
	 * launches its page once the info fetch succeeds.
	 */
	private AdvancedDevice remoteCurrentDevice;

	/**
	 * -1 means no row is selected; setSelectedState stores the matched index and
	 * clearSelectedDevice resets it.
	 */
	private int mPosition = -1;

	/**
	 * Created by onResume only while null, so the region lookup and ad setup run at most once per
	 * page; cancelled when back leaves the page.
	 */
	private AdmobAndNewsTask mAdmobNewsTask;
	private ParameterizedSupportDeviceHelper.DeviceParameters deviceParameters;

	/**
	 * SSID recorded when the last scan started; handleWifiStatus rescans when the connected SSID
	 * differs from it, ignoring case.
	 */
	private String currentSSID;
	/**
	 * Set by showProgressDialog and cleared when the user cancels that dialog;
	 * checkPasswordHandler navigates only while it is true, so a cancelled load opens no page.
	 */
	private boolean status;

	private CustomTwoDialog joinCameraDialog;
	private Dialog inputPasswordDialog;
	private CustomOneDialog passwordInvalidDialog;
	private CustomOneDialog failConnectDeviceDialog;
	private CustomOneDialog noInternetForLocalDialog;
	private CustomOneDialog noInternetForRemoteDialog;
	private CustomTwoDialog airModeDialog;
	private CustomOneDialog passwordChangedDialog;
	private CustomOneDialog fwUpgradingDialog;

	private CustomTwoDialog ratingDialog;

	private Button mAddLocalCameraBtn;

	private TextView mNoDeviceTxt, mNoWifiConnectTxt;

	private ListView mLocalListview;
	private View mLocalFooterView;
	private LinearLayout mScanningView;
	private LinearLayout mLocalListLayout, mNoDcpDeviceLayout;

	/**
	 * Result codes that checkPasswordAndGetDeviceInfo's worker thread posts to
	 * checkPasswordHandler; they only need to differ from each other.
	 */
	private static final int PASSWORD_NORMAL_REMOTE = 70;
	private static final int PASSWORD_NORMAL_LOCAL = 80;
	private static final int PASSWORD_CONNECTION_ERROR = 90;
	private static final int PASSWORD_CHANGE = 100;

	/**
	 * mHandler is sent obtainMessage() with what left at 0, which equals REFRESH_SUCCESS, so both
	 * outcomes pass its first test and refreshState tells them apart.
	 */
	private static final int REFRESH_SUCCESS = 0;
	private static final int REFRESH_FAIL = 1;

	/**
	 * loginListener sets REFRESH_FAIL during login; mHandler puts it back to REFRESH_SUCCESS after
	 * showing the failure toast.
	 */
	private int refreshState = REFRESH_SUCCESS;

	/**
	 * True from the start of handleRefresh's thread until mHandler handles its message;
	 * handleRemoteClickDevice ignores device clicks meanwhile.
	 */
	private boolean isRefreshing = false;

	/**
	 * True when the local camera list is the default child; initViews chooses it from the account
	 * test and the handle*ActionForPhone callbacks switch it.
	 */
	private boolean isLocalMode = false;
	/**
	 * True from scan start until onScanFinish runs while the local child is visible;
	 * handleWifiStatus reads it so it neither restarts nor stops a scan in progress.
	 */
	private boolean isLocalDiscovering = false;
	/**
	 * Multicast lock taken before discovery so LAN replies reach the app; released in onDestroy.
	 */
	private WifiManager.MulticastLock wifiLock;

	private ReorderListView mRemoteListView;
	private LinearLayout mReorderBottomLayout;
	private Button mSaveOrderBtn;
	private Button mCancelOrderBtn;

	/**
	 * Copy of mDeviceList taken when edit mode starts; cancelling or the reset dialog restores it,
	 * and saving refreshes it after the upload starts.
	 */
	private ArrayList<AdvancedDevice> mTempList;

	private LinearLayout mHeaderTip;

	/**
	 * initData and initListeners use the views found by initViews, so the calls must stay in this
	 * order after it.
	 */
	public DeviceListPage(Context context) {
		super(context);
		mContext = context;
		GATrackerUtil.start(getContext());
			initViews();
			initDialogs();
			initData();
			initListeners();
	}

	public DeviceListPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		GATrackerUtil.start(getContext());
			initViews();
			initDialogs();
			initData();
			initListeners();
	}

	/**
	 * initDialogs needs only the context and its own dialog layouts, so here it can run before the
	 * page views exist.
	 */
	public DeviceListPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		GATrackerUtil.start(getContext());
		initDialogs();
		initViews();
			initData();
			initListeners();

	}

	/**
	 * Inflates the page, caches toolbar, flipper and menu views, and picks the local child when no
	 * account is active. The cast to MainActivityForPhone throws ClassCastException if the page is
	 * hosted by any other context.
	 */
	private void initViews() {
		getResources().getBoolean(R.bool.isTablet);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		page = inflater.inflate(R.layout.activity_devicelist, null);
		this.addView(page, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mSettingsBtn = (ImageButton) page.findViewById(R.id.settingsButton);
		mRefreshBtn = (ImageButton) page.findViewById(R.id.refreshButton);
		mTitleLabel = (TextView) page.findViewById(R.id.deviceListTitle);

		viewFlipper = (ViewFlipper) page.findViewById(R.id.deviceListViewFlipper);
		mMenuAppLayout = (LinearLayout) page.findViewById(R.id.menu_myapp_id);
		mPushNotificationLayout = (LinearLayout)page.findViewById(R.id.push_notification_layout);
		mMenuSettingsLayout = (LinearLayout) page.findViewById(R.id.menu_settings_id);
		mMenuNewsLayout = (LinearLayout) page.findViewById(R.id.menu_news_id);
		mMenuHelpLayout = (LinearLayout) page.findViewById(R.id.menu_help_id);
		mMenuAboutLayout = (LinearLayout) page.findViewById(R.id.menu_about_id);
		setFlipperNoAnimations();
		mNoDeviceTxt = (TextView) page.findViewById(R.id.no_remote_device_txt);
		mLocalListLayout = (LinearLayout) page.findViewById(R.id.local_devices_layout);
		mNoDcpDeviceLayout = (LinearLayout) page.findViewById(R.id.devicelist_no_dcp_device_layout);
		mNoWifiConnectTxt = (TextView) page.findViewById(R.id.no_wifi_connect_text);
		mAddLocalCameraBtn = (Button) page.findViewById(R.id.add_camera_btn);
		((MainActivityForPhone) mContext).setHandleDeviceListListener(this);

		// Local mode unless an account exists and its state equals 49154; initData, the settings
		// click and clearSelectedDevice use the same test to decide whether remote data exists.
		if(!Users.getCurrentUser().isCurrentAccountExisted(this.getContext()) || Users.getCurrentUser().getState() != 49154) {
			isLocalMode = true;
			mTitleLabel.setText(R.string.local_cameras);
			setFlipperNoAnimations();
			viewFlipper.setDisplayedChild(LOCAL_VIEW_INDEX);
		}

		// The push-settings row stays hidden whenever GCMHelper.isSupportGCM is false;
		// setDeviceListMenuVisible keeps the same rule.
		if(!GCMHelper.isSupportGCM)
			mPushNotificationLayout.setVisibility(View.GONE);

		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One footer for adding cameras; the remote list and the local list both receive this same
		// view object as a footer.
		mLocalFooterView = mInflater.inflate(R.layout.add_camera_header, null, false);

		// Both steps use mLocalFooterView, so they must follow its inflation.
		initRemoteViews(page);
		initLocalViews(page);
	}

	private void initRemoteViews(View page) {
		mRemoteListView = (ReorderListView) page.findViewById(R.id.remoteListView);
		admobLayout = (LinearLayout) page.findViewById(R.id.adview);
		mReorderBottomLayout = (LinearLayout) page.findViewById(R.id.reorderLayout);
		mSaveOrderBtn = (Button) page.findViewById(R.id.saveOrderBtn);
		mCancelOrderBtn = (Button) page.findViewById(R.id.cancelOrderBtn);
		// The footer is added before any adapter is set, which older ListView versions require.
		mRemoteListView.addFooterView(mLocalFooterView, null, false);
		// Looked up from the page container, which searches the inflated page as its child.
		mHeaderTip = (LinearLayout) findViewById(R.id.reorder_tip_layout);
	}

	private void initLocalViews(View page) {
		mScanningView = (LinearLayout) page.findViewById(R.id.scanning_locallist);
		mLocalListview = (ListView) page.findViewById(R.id.local_list_view);
	}

	/**
	 * Indexes of viewFlipper's children: remote list 0, local list 1, settings menu 2; they must
	 * match the layout's child order.
	 */
	private static final int LOCAL_VIEW_INDEX = 1;
	private static final int REMOTE_VIEW_INDEX = 0;
	private static final int SETTINGS_VIEW_INDEX = 2;

	/**
	 * Removing both animations makes setDisplayedChild switch instantly.
	 */
	private void setFlipperNoAnimations() {
		viewFlipper.setInAnimation(null);
		viewFlipper.setOutAnimation(null);
	}

	/**
	 * Passing true shows the apps, push and news rows and false hides them; the push row stays
	 * hidden when GCM is unsupported, whatever the argument.
	 */
	private void setDeviceListMenuVisible(boolean isGone) {
		mMenuAppLayout.setVisibility(isGone?View.VISIBLE:View.GONE);
		if(!GCMHelper.isSupportGCM)
			mPushNotificationLayout.setVisibility(View.GONE);
		else
			mPushNotificationLayout.setVisibility(isGone?View.VISIBLE:View.GONE);
		mMenuNewsLayout.setVisibility(isGone?View.VISIBLE:View.GONE);
	}

	/**
	 * Local scanning starts in every case; remote lists load only for an active account.
	 */
	private void initData() {
		initLocalData();
		if (Users.getCurrentUser().isCurrentAccountExisted(this.getContext()) && Users.getCurrentUser().getState() == 49154) {
			initRemoteData();
		}
	}

	private void initRemoteData() {
		checkRatingApp();
		RouterSettings.Instance().clearSettingsChanged();
		// Cached before bindDevice so getServerDeviceList has a fallback when DeviceProvider
		// returns null.
		newServerDeviceList = DeviceProvider.getInstance().getDeviceList();
		CameraControllerProvider.getInstance().genCameraControllers(mContext);
		// The apps menu row is hidden when no app parameters are loaded.
		if (AppParameters.getAppParaList() == null || AppParameters.getAppParaList().isEmpty())
			mMenuAppLayout.setVisibility(View.GONE);
		bindDevice();
	}

	private void initLocalData() {
		mLocalDevicesList = DCPController.getInstance().getDCPDeviceList();
		mLocalAdapter = new LocalListAdapter(mContext, mLocalDevicesList);
		// Same footer object the remote list uses, so its one click listener serves both lists.
		mLocalListview.addFooterView(mLocalFooterView, null, false);
		mLocalListview.setAdapter(mLocalAdapter);
		deviceParameters = ParameterizedSupportDeviceHelper.deviceParameters;
		// Until ParameterizedSupportDeviceHelper.deviceParameters is set, isSurpportedDevice
		// returns false, so supported local taps do nothing.
		if (deviceParameters == null) {
			PsdController.newInstance().updateLocalTable(MydlinkApp.getAppContext());
		}
		// The lock is taken before the scan so discovery replies can arrive.
		turnOnUDPBroadcast();
		discoveryLocalDevices();
	}

	private void turnOnUDPBroadcast() {
		WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		wifiLock = manager.createMulticastLock("localWifi");
		wifiLock.acquire();
	}

	private void turnOffUDPBroadcast() {
		if (wifiLock != null)
			wifiLock.release();
	}

	/**
	 * Scans only on Wi-Fi and otherwise leaves the views untouched. Records the SSID, shows the
	 * scanning state, empties old results and starts a DCP scan whose callbacks refresh the
	 * adapter as devices arrive.
	 */
	private void discoveryLocalDevices() {
		if (PhoneStateUtil.isWifi(mContext)) {
			currentSSID = DlinkUtils.getCurrentConnectionSSID();
			mNoDcpDeviceLayout.setVisibility(View.GONE);
			mLocalListLayout.setVisibility(View.VISIBLE);
			setRefreshView(true);
			isLocalDiscovering = true;
			mLocalDevicesList.clear();
			DCPController.getInstance().scanDCPDevices(new DCPController.OnDCPScanListener() {

				@Override
				public void onScanFinish() {
					// Views change only while the local child is visible; otherwise
					// isLocalDiscovering stays true until a later scan finishes while it is
					// visible.
					if(DeviceListPage.this.viewFlipper.getChildAt(LOCAL_VIEW_INDEX).getVisibility() == View.VISIBLE) {
						mScanningView.setVisibility(View.GONE);
						isLocalDiscovering = false;
						// With 0 devices found the list is swapped for mNoDcpDeviceLayout; with 1
						// or more the list stays.
						if (mLocalDevicesList.size() == 0) {
							mLocalListLayout.setVisibility(View.GONE);
							mNoDcpDeviceLayout.setVisibility(View.VISIBLE);
						} else {
							mNoDcpDeviceLayout.setVisibility(View.GONE);
							mLocalListLayout.setVisibility(View.VISIBLE);
						}
					}
					// Re-enables the refresh button even when the local child is hidden.
					setRefreshView(false);
				}

				@Override
				public void onAddDCPDevices() {
					updateDCPDeviceList();
				}
			});
		}
	}

	/**
	 * While refreshing, the button is disabled and drawn at alpha 102 of 255, about 40 percent;
	 * otherwise fully opaque at 255.
	 */
	private void setRefreshView(boolean isRefresh) {
		mLocalAdapter.notifyDataSetChanged();
		mScanningView.setVisibility(isRefresh ? View.VISIBLE : View.GONE);
		mRefreshBtn.setEnabled(!isRefresh);
		mRefreshBtn.getBackground().setAlpha(isRefresh ? 102 : 255);
	}

	public void updateDCPDeviceList() {
		mLocalAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds a banner view to admobLayout and requests an ad; initAdmobRegon calls it only when the
	 * region matches.
	 */
	private void initAdmob() {
		adView = new AdView((Activity) mContext, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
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

	/**
	 * No-op until initAdmob has created the view.
	 */
	private void destroyAdView() {
		if (adView != null) {
			adView.destroy();
		}
	}

	/**
	 * No-op until initAdmob has created the view.
	 */
	private void showAdViewBanner(boolean isShow) {
		if (adView != null) {
			adView.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initListeners() {
		// The settings button's selected state records whether the menu is showing; each click
		// toggles between the menu and the current list and tells the responder which page is
		// active through a Bundle flag.
		mSettingsBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setFlipperNoAnimations();
				if (!mSettingsBtn.isSelected()) {
					// Remote-only menu rows appear only for an active account.
					if (Users.getCurrentUser().isCurrentAccountExisted(mContext) && Users.getCurrentUser().getState() == 49154) {
						setDeviceListMenuVisible(true);
					} else {
						setDeviceListMenuVisible(false);
					}
					Bundle mBundle = new Bundle();
					mBundle.putBoolean("settingsPage", true);
					notifyResponder(mBundle);
					viewFlipper.setDisplayedChild(SETTINGS_VIEW_INDEX);
					mSettingsBtn.setSelected(true);
					// Refresh is hidden on the settings child because it only acts on the lists.
					mRefreshBtn.setVisibility(View.GONE);
				} else {
					Bundle mBundle = new Bundle();
					mBundle.putBoolean("defaultPage", true);
					notifyResponder(mBundle);
					viewFlipper
							.setDisplayedChild(isLocalMode ? LOCAL_VIEW_INDEX : REMOTE_VIEW_INDEX);
					mSettingsBtn.setSelected(false);
					mRefreshBtn.setVisibility(View.VISIBLE);
				}
			}
		});

		mRefreshBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Remote mode logs in again in the background; local mode rescans the LAN.
				if (!isLocalMode) {
					showProgressDialog(R.string.refreshing);
					handleRefresh();
				} else {
					discoveryLocalDevices();
				}
			}
		});

		mMenuAppLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startPage(new MyAppsPage(mContext, true));
			}
		});

		mPushNotificationLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startPage(new PushNotificationSettingsPage(mContext));
			}
		});

		mMenuSettingsLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startPage(new SettingsPage(mContext));
			}
		});

		mMenuNewsLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startPage(new NewsListPage(mContext));
			}
		});

		mMenuHelpLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startPage(new HelpPage(mContext));
			}
		});

		mMenuAboutLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startPage(new AboutPage(mContext));
			}
		});

		initRemoteListeners();
		initLocalListeners();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initRemoteListeners() {
		// Leaves edit mode, restores toolbar and banners, and uploads the new order on a worker
		// thread only when the list differs from the copy.
		mSaveOrderBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSwitchBanner();
				mSettingsBtn.setVisibility(View.VISIBLE);
				mRefreshBtn.setVisibility(View.VISIBLE);
				mHeaderTip.setVisibility(View.GONE);
				mReorderBottomLayout.setVisibility(View.GONE);
				showAdViewBanner(true);
				DeviceProvider.getInstance().setEditMode(false);
				mDeviceListAdapter.clearSelectItems();
				// List.equals compares elements in order, so a pure reorder counts as a change:
				// [A, B] against [B, A] differs.
				if (!mDeviceList.equals(mTempList)) {
					new Thread() {
						@Override
						public void run() {
							try {

								Users currentUser = Users.getCurrentUser();
								String accout = currentUser.getAccount();
								String password = currentUser.getPassword();
								// Upload failures are only printed; the edited order stays on
								// screen and in DeviceProvider.
								UserOpenApiHelper.setDeviceListOrder(mContext, mDeviceList,
										accout, password);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();

					// The copy is refreshed so a later cancel compares against the saved order.
					mTempList = new ArrayList<AdvancedDevice>();
					mTempList.clear();
					if (mTempList != null && mDeviceList != null)
						mTempList.addAll(mDeviceList);
				}
				// Rebuilds the adapter and writes the list back into DeviceProvider.
				setDevicesList(mDeviceList);
				mLocalFooterView.setVisibility(View.VISIBLE);
			}
		});

		mCancelOrderBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A changed order asks for confirmation through showResetDialog, which restores
				// mTempList; an unchanged order just leaves edit mode.
				if (!mDeviceList.equals(mTempList)) {
					showResetDialog();
				} else {
					showSwitchBanner();
					mDeviceListAdapter.clearSelectItems();
					mSettingsBtn.setVisibility(View.VISIBLE);
					mRefreshBtn.setVisibility(View.VISIBLE);
					mHeaderTip.setVisibility(View.GONE);
					mReorderBottomLayout.setVisibility(View.GONE);
					showAdViewBanner(true);
					DeviceProvider.getInstance().setEditMode(false);
					setDevicesList(mDeviceList);
				}
				// The footer is shown again even while the reset dialog is still open.
				mLocalFooterView.setVisibility(View.VISIBLE);
			}
		});

		mRemoteListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mRemoteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The adapter's item id is taken as the index into mDeviceList.
				int currentPosition = (int) parent.getAdapter().getItemId(pos);
				remoteCurrentDevice = mDeviceList.get(currentPosition);
				remoteCurrentDevice.setLocalDevice(false);
				// Offline devices and taps in edit mode are ignored; a device in firmware upgrade
				// shows a dialog instead of opening.
				if (remoteCurrentDevice != null && remoteCurrentDevice.getOnline()) {
					boolean mEditMode = DeviceProvider.getInstance().getEditMode();
					if(!mEditMode) {
						if(remoteCurrentDevice.is_fw_upgrading())
							showDialogs(fwUpgradingDialog);
						else {
							DeviceProvider.getInstance().setCurrentDevice(remoteCurrentDevice);
							checkPasswordAndGetDeviceInfo(remoteCurrentDevice, true);
						}
					}
				}
			}
		});

		mRemoteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// The first long press enters edit mode: it hides footer, banners and toolbar
				// buttons, shows the reorder controls, clears selection and copies the list into
				// mTempList. Later long presses go to ReorderListView.itemLongClick.
				boolean mEditMode = DeviceProvider.getInstance().getEditMode();
				if (!mEditMode) {
					mLocalFooterView.setVisibility(View.GONE);
					hideSwitchBanner();
					showAdViewBanner(false);
					mSettingsBtn.setVisibility(View.GONE);
					mRefreshBtn.setVisibility(View.GONE);
					mReorderBottomLayout.setVisibility(View.VISIBLE);
					mHeaderTip.setVisibility(View.VISIBLE);
					RouterSettings.Instance().clearSettingsChanged();
					DeviceProvider.getInstance().setEditMode(true);
					clearSelectedDevice();
					mTempList = new ArrayList<AdvancedDevice>();

					mTempList.clear();

					if (mTempList != null && mDeviceList != null)
						mTempList.addAll(mDeviceList);

				} else {
					mRemoteListView.itemLongClick(parent, v, position);
				}
				return false;
			}
		});
	}

	/**
	 * Without internet only a dialog appears and nothing is posted. Otherwise a worker thread
	 * fetches device info with the stored account and posts one code to checkPasswordHandler:
	 * normal remote or local on success, PASSWORD_CHANGE on UserInvalidException,
	 * PASSWORD_CONNECTION_ERROR on any other exception.
	 */
	private void checkPasswordAndGetDeviceInfo(final AdvancedDevice device,
											   final boolean isRemote) {
		if (isNetworkAvailableForRemote()) {
			showProgressDialog(R.string.progressLoadSettings);
			new Thread() {
				@Override
				public void run() {
					try {
						Users currentUser = Users.getCurrentUser();
						String accout = currentUser.getAccount();
						String password = currentUser.getPassword();
						UserOpenApiHelper.setDeviceInfo(getContext(), device, accout,
								password);
						if (isRemote) {
							checkPasswordHandler
									.sendEmptyMessage(PASSWORD_NORMAL_REMOTE);
						} else {
							checkPasswordHandler.sendEmptyMessage(PASSWORD_NORMAL_LOCAL);
						}
					} catch (UserInvalidException e) {
						checkPasswordHandler.sendEmptyMessage(PASSWORD_CHANGE);
						e.printStackTrace();
					} catch (Exception e) {
						checkPasswordHandler.sendEmptyMessage(PASSWORD_CONNECTION_ERROR);
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	private void initLocalListeners() {
		// The footer and the add-camera button both open device selection, and only when Wi-Fi is
		// connected.
		mLocalFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNetworkAvailableForLocal())
					UiHelper.goSelectDevice(mContext);
			}
		});

		mAddLocalCameraBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isNetworkAvailableForLocal())
					UiHelper.goSelectDevice(mContext);
			}
		});

		mLocalListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mLocalListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int pos,
					long arg3) {
				// Unknown camera types open coming-soon. Unsupported devices stop inside
				// isSurpportedDevice. Registered, signed-in devices are matched to an online
				// account device by MAC and fetched like remote ones. Other registered and
				// unregistered devices use a remembered password or the password dialog, and new
				// unregistered ones either check an empty password or open SetPasswordActivity.
				if (isNetworkAvailableForLocal()) {
					int currentPosition = (int) parent.getAdapter().getItemId(pos);
					mDcpDevice = mLocalDevicesList.get(currentPosition);
					DCPController.getInstance().attach(mDcpDevice);
					if (mDcpDevice.getCameraType() == CameraType.UNKNOWN) {
						hideSwitchBanner();
						startPage(new CommingSoonPage(mContext));
					} else {
						AdvancedDevice device = mDcpDevice.dcpDeviceToAdvancedDevice();
						if (isSurpportedDevice(device)) {
							if (mDcpDevice.isRegistered()) {
								if (mDcpDevice.isSignined()) {
									// Finds the online account device with the same MAC as the
									// scanned camera.
									AdvancedDevice camera = getCameraByMac(mDcpDevice.getMac());
									camera.setLocalDevice(true);
									if(camera.is_fw_upgrading())
										showDialogs(fwUpgradingDialog);
									else {
										DeviceProvider.getInstance().setCurrentDevice(camera);
										checkPasswordAndGetDeviceInfo(camera, false);
									}
								} else {
									AdvancedDevice mDevice = mDcpDevice
											.dcpDeviceToAdvancedDevice();
									DeviceProvider.getInstance().setCurrentDevice(
											mDevice);
									String password = RememberPsdUtil
											.getDevicePassword(mContext, mDcpDevice);
									if (TextUtils.isEmpty(password)) {
										showDialogs(inputPasswordDialog);
									} else {
										// The MAC is passed without colons and upper-cased, e.g.
										// a1:b2 becomes A1B2; when the check is true the saved
										// password is cleared and the user asked again, else the
										// saved one is tried.
										boolean confrimPassword = RememberPsdUtil
												.IsConfirmPassword(mContext, mDcpDevice
														.getMac().replace(":", "").toUpperCase());
										if (confrimPassword) {
											RememberPsdUtil.cleanDevicePassword(mContext,
													mDcpDevice);
											showDialogs(inputPasswordDialog);
										} else {
											showProgressDialog(R.string.progressLoadSettings);
											checkPasswordAndGetMydlinkNO(password);
										}
									}
								}
							} else {
								AdvancedDevice mDevice = mDcpDevice
										.dcpDeviceToAdvancedDevice();
								DeviceProvider.getInstance().setCurrentDevice(mDevice);
								// A new device with no device number checks an empty password; one
								// that has a number goes straight to SetPasswordActivity.
								if (mDcpDevice.isNewDevice()) {
									if (TextUtils.isEmpty(((DCPDevice) mDcpDevice)
											.getDeviceNumber())) {
										showProgressDialog(R.string.progressLoadSettings);
										checkPasswordAndGetMydlinkNO("");
									} else {
										Intent intent = new Intent();
										intent.setClass(mContext, SetPasswordActivity.class);
										mContext.startActivity(intent);
									}
								} else {

									String password = RememberPsdUtil
											.getDevicePassword(mContext, mDcpDevice);
									if (TextUtils.isEmpty(password)) {
										showDialogs(inputPasswordDialog);
									} else {

										showProgressDialog(R.string.progressLoadSettings);
										checkPasswordAndGetMydlinkNO(password);
									}
								}
							}
						}
					}

				}
			}
		});
	}

	/**
	 * Runs DCPController's password check; each of the four callbacks closes the progress dialog.
	 * A correct password plays local video for registered devices or one named model, sends new
	 * devices to SetPasswordActivity, sends others to EnableMydlinkActivity when no account is
	 * saved, or offers to join the camera.
	 */
	private void checkPasswordAndGetMydlinkNO(final String password) {
		DCPController.getInstance().checkPasswordAndGetMydlinkNO(password,
				new DCPController.OnCheckPasswordListener() {
					@Override
					public void onPasswordWrong() {
						stopDCPAndShowDialog(passwordInvalidDialog);
					}

					@Override
					public void onPasswordCorrect() {
						dismissProgressDialog();
						if (mDcpDevice.isRegistered()
								|| mDcpDevice.getModelName().equals("DCS-940L")) {
							playLocalVideo();
						} else {
							if (mDcpDevice.isNewDevice()) {
								Intent intent = new Intent();
								intent.setClass(mContext, SetPasswordActivity.class);
								mContext.startActivity(intent);
							} else {
								if (!AppInfo.getInstance(mContext).isCurrentAccountExisted()) {
									Intent intent = new Intent();
									intent.setClass(mContext, EnableMydlinkActivity.class);
									mContext.startActivity(intent);
								} else
									showDialogs(joinCameraDialog);
							}
						}
					}

					@Override
					public void onCheckPasswordTimeout() {
						stopDCPAndShowDialog(failConnectDeviceDialog);
					}

					@Override
					public void onUnregistedDeviceNoMydlinkNO() {
						dismissProgressDialog();
						playLocalVideo();
					}
				});
	}

	/**
	 * dismissProgressDialog also stops the DCP exchange before the dialog shows.
	 */
	private void stopDCPAndShowDialog(Dialog dialog) {
		dismissProgressDialog();
		showDialogs(dialog);
	}

	/**
	 * Shows the banner only when the region is set and contained in some entry of the ad-enabled
	 * list; region "us" matches an entry "us,ca" by substring.
	 */
	private void initAdmobRegon() {
		boolean admobFlag = false;
		ArrayList<String> admobOnRegons = AppInfo.getInstance(mContext)
				.getAdmobOnRegonArray();
		String localRegon = AppInfo.getInstance(mContext).getLocalRegon();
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
	 * Runs on the AsyncTask worker; stores the account region lower-cased in AppInfo and returns
	 * true only when it was non-empty, while exceptions yield false.
	 */
	private boolean getOpenApiUserInfo() {
		boolean flag = false;
		try {
			String localRegon = Users.getCurrentUser().getRegion();
			if (!TextUtils.isEmpty(localRegon)) {
				AppInfo.getInstance(mContext).setLocalRegon(
						localRegon.toLowerCase());
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Finds the row whose mydlink number matches mDevice and checks it, using row 0 when none
	 * matches; in edit mode no row is checked.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setSelectedState(AdvancedDevice mDevice) {
		if (mDevice != null) {
			int position = 0;
			int currentNumber = mDevice.getMydlinkno();
			if(newServerDeviceList == null) newServerDeviceList = DeviceProvider.getInstance().getDeviceList();
			for (int i = 0; i < newServerDeviceList.size(); i++) {
				if (currentNumber == newServerDeviceList.get(i).getMydlinkno()) {
					position = i;
					mPosition = i;
					break;
				}
			}
			boolean mEditMode = DeviceProvider.getInstance().getEditMode();
			if(!mEditMode) {
				mDeviceListAdapter.setSelectItem(position);
				mRemoteListView.setItemChecked(position, true);
			}
		}
	}

	/**
	 * Builds a fresh mDeviceList and adapter from DeviceProvider's list, caches that list in
	 * newServerDeviceList, and shows the no-device text when the provider's list is empty.
	 */
	private void bindDevice() {
		mDeviceList = new ArrayList<AdvancedDevice>();
		mDeviceListAdapter = new DeviceListViewAdapter(mContext, mDeviceList);
		newServerDeviceList = DeviceProvider.getInstance().getDeviceList();
		ArrayList<AdvancedDevice> deviceList = getServerDeviceList();
		for (int i = 0; i < deviceList.size(); i++) {
			AdvancedDevice device = deviceList.get(i);
			mDeviceList.add(device);
		}
		mRemoteListView.setAdapter(mDeviceListAdapter);
		mDeviceListAdapter.notifyDataSetChanged();
		if (DeviceProvider.getInstance().getDeviceList().size() == 0) {
			mNoDeviceTxt.setVisibility(View.VISIBLE);
		} else {
			mNoDeviceTxt.setVisibility(View.GONE);
		}
	}
	/**
	 * Replaces the shown list and adapter, then writes the list into DeviceProvider so other
	 * readers see the same order; the parameter shadows the field.
	 */
	private void setDevicesList(List<AdvancedDevice> mDeviceList) {
		this.mDeviceList = mDeviceList;
		mDeviceListAdapter = new DeviceListViewAdapter(mContext,
				mDeviceList);
		mRemoteListView.setAdapter(mDeviceListAdapter);
		DeviceProvider.getInstance().setDeviceList(mDeviceList);
	}

	private List<AdvancedDevice> newServerDeviceList;

	/**
	 * Copies DeviceProvider's list, or newServerDeviceList when the provider returns null, into a
	 * new ArrayList, so adding or removing items does not touch the source list.
	 */
	public ArrayList<AdvancedDevice> getServerDeviceList() {

		ArrayList<AdvancedDevice> serverDeviceList = new ArrayList<AdvancedDevice>();
		List<AdvancedDevice> currentDeviceList = DeviceProvider.getInstance().getDeviceList();
		if(currentDeviceList == null) currentDeviceList = newServerDeviceList;
		if (serverDeviceList != null)
			serverDeviceList.clear();
		for (int i = 0; i < currentDeviceList.size(); i++) {
			AdvancedDevice deviceNumber = currentDeviceList.get(i);
			serverDeviceList.add(deviceNumber);
		}
		return serverDeviceList;
	}

	/**
	 * Restores the displayed child from the settings selection and mode, stores the current
	 * device's index in AppInfo (-1 when absent, per List.indexOf), and starts the region/ad task
	 * once.
	 */
	@Override
	public void onResume() {
		GATrackerUtil.trackPageView("/deviceList");
		if (mSettingsBtn.isSelected())
			viewFlipper.setDisplayedChild(SETTINGS_VIEW_INDEX);
		else
			viewFlipper.setDisplayedChild(isLocalMode?LOCAL_VIEW_INDEX:REMOTE_VIEW_INDEX);

		List<AdvancedDevice> deviceList = DeviceProvider.getInstance().getDeviceList();
		AdvancedDevice currentDevice = DeviceProvider.getInstance().getCurrentDevice();
		if (deviceList != null && currentDevice != null) {
			int currentPosition = deviceList.indexOf(currentDevice);
			AppInfo.setCurrentDeviceSn(currentPosition);
		}

		if (mAdmobNewsTask == null) {
			mAdmobNewsTask = new AdmobAndNewsTask();
			mAdmobNewsTask.execute();
		}
		super.onResume();
	}

	/**
	 * Logs the user out, releases the multicast lock, leaves edit mode, destroys the ad view and
	 * closes any progress dialog.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		GATrackerUtil.stop();
		signOut();
		turnOffUDPBroadcast();
		DeviceProvider.getInstance().setEditMode(false);
		destroyAdView();
		dismissProgressDialog();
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
	 * Clears the check and highlight in both lists; the remote part runs only for an active
	 * account because mDeviceListAdapter is created only by initRemoteData's bindDevice.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void clearSelectedDevice() {
		mPosition = -1;

		mLocalListview.setItemChecked(mPosition, false);
		mLocalAdapter.clearSelectItems();

		if (Users.getCurrentUser().isCurrentAccountExisted(this.getContext())
				&& Users.getCurrentUser().getState() == 49154) {
			mRemoteListView.setItemChecked(mPosition, false);
			mDeviceListAdapter.clearSelectItems();
		}
	}

	private void autoRefresh() {
		showProgressDialog(R.string.refreshing);
		handleRefresh();
	}

	/**
	 * On a worker thread, logs in again with the account and the stored password from the "dlink"
	 * preferences, decoded by DlinkUtils.showString. A null result posts to mHandler at once;
	 * otherwise the info fetch starts, first-tap flags carry over, and the provider's list is
	 * replaced only if no error was reported.
	 */
	private void handleRefresh() {
		new Thread() {
			@Override
			public void run() {
				isRefreshing = true;
				SharedPreferences preferences = mContext.getSharedPreferences(
						"dlink", Context.MODE_PRIVATE);
				String account = preferences.getString("account", "");
				String encrptString = preferences.getString("password", "");
				String password = DlinkUtils.showString(encrptString);
				Users user = Users.getCurrentUser();
				user.setOnErrorListener(loginListener);
				user.setAccount(account);
				user.setPassword(password);
				user.setPid(-1L);
				List<AdvancedDevice> devices = user.login(mContext);
				if (devices == null) {
					mHandler.sendMessage(mHandler.obtainMessage());
				} else {
					// The fetch runs on its own thread, so the new list may be stored and shown
					// before device info arrives.
					getDevicesInfor(devices);
					/* keep fw upgrade state */
					List<AdvancedDevice> preDevices = DeviceProvider.getInstance().getDeviceList();
					if(preDevices != null)
						keepFwUpgradeState(devices, preDevices);

					// loginListener may have set REFRESH_FAIL during login even though devices is
					// non-null; the previous list is then kept.
					if (refreshState != REFRESH_FAIL) {
						DeviceProvider.getInstance().setDeviceList(devices);
						if(GCMHelper.isSupportGCM)
							initPushNotification(account, password);
					}
					mHandler.sendMessage(mHandler.obtainMessage());
				}
			}
		}.start();
	}

	private void getDevicesInfor(final List<AdvancedDevice> devices) {
		new Thread() {
			@Override
			public void run() {
				try {
					Users currentUser = Users.getCurrentUser();
					String accout = currentUser.getAccount();
					String password = currentUser.getPassword();
					UserOpenApiHelper.setDeviceInfo(getContext(), devices, accout,
							password);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}


	private void initPushNotification(final String account, final String password) {
		new Thread() {
			@Override
			public void run() {
				try {
					GCMHelper.initDevicePushNotificationState(mContext,account, password);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * For each new device, copies is_first_tap from the previous device with the same mydlink
	 * number; with duplicate numbers the last match in DeviceList wins.
	 */
	private void keepFwUpgradeState(List<AdvancedDevice> devices, List<AdvancedDevice> DeviceList) {
		for (int i = 0; i < devices.size(); i++) {
			AdvancedDevice device = devices.get(i);
			for (int j = 0; j < DeviceList.size(); j++) {
				AdvancedDevice preDevice = DeviceList.get(j);
				if (preDevice.getMydlinkno() == device.getMydlinkno())
					device.set_first_tap(preDevice.is_first_tap());
			}
		}
	}

	/**
	 * Asks the responder to hide the switch button; done before opening another page or entering
	 * edit mode.
	 */
	private void hideSwitchBanner() {
		Bundle mBundle = new Bundle();
		mBundle.putBoolean("hideSwitchButton", true);
		notifyResponder(mBundle);
	}

	/**
	 * Asks the responder to show the switch button again when edit mode ends.
	 */
	private void showSwitchBanner() {
		Bundle mBundle = new Bundle();
		mBundle.putBoolean("hideSwitchButton", false);
		notifyResponder(mBundle);
	}

	/**
	 * Looks up the phone app label for model and hardware version. An empty label opens
	 * coming-soon, a label without the fixed app name hands off to another app, and only a label
	 * containing it returns true; with no parameters loaded it returns false and does nothing.
	 */
	private boolean isSurpportedDevice(AdvancedDevice device) {
		boolean gotoLauncherPage = false;
		ParameterizedSupportDeviceHelper.DeviceParameters lparams = ParameterizedSupportDeviceHelper.deviceParameters;
		if(lparams != null) {
			String gphone_app_str = lparams.getGphoneAppString(device.getDeviceModel(), device.get_hw_ver());
			if(TextUtils.isEmpty(gphone_app_str)) {
				hideSwitchBanner();
				startPage(new CommingSoonPage(mContext, "device", device));
			} else if (!gphone_app_str.contains("mydlink Lite")) {
				JumpTo3rdPartyUtil.jumpTo3rdPartyByDevice(mContext, device, gphone_app_str);
			} else
				gotoLauncherPage = true;
		}
		return gotoLauncherPage;
	}

	/**
	 * Routes a supported device by type: cameras check rating and open live view, NVRs open login
	 * only for one named model, routers open the router page; other and NAS types do nothing and
	 * unlisted types show coming-soon.
	 */
	private void launchPage(final AdvancedDevice device) {
		if(isSurpportedDevice(device)) {
			switch (device.getDeviceType()) {
				case CAMERA_DEVICE:
					checkRatingApp();
					showCamlivePage();
					break;
				case NVR_DEVICE:
					if ("DNR-322L".equals(device.getDeviceModel()))
						showNvrPage();
					break;
				case ROUTER_DEVICE:
					DeviceProvider.getInstance().setCurrentDevice(device);
					hideSwitchBanner();
					startPage(new RouterShowPage(mContext));
					break;
				case OTHER_DEVICE:
					break;
				case NAS_DEVICE:

					break;
				default:
					hideSwitchBanner();
					startPage(new CommingSoonPage(mContext));
					break;
			}
		}
	}

	/**
	 * Names longer than 16 characters keep the first 16 plus "...", so a 20-character name becomes
	 * 19 characters.
	 */
	public String subDeviceName(String name) {
		if (name.length() > 16) {
			String deviceName = name.substring(0, 16) + "...";
			return deviceName;
		}
		return name;
	}

	public void showCamlivePage() {
		hideSwitchBanner();
		startPage(new CamlivePage(mContext));
	}

	public void showNvrPage() {
		hideSwitchBanner();
		startPage(new NvrLoginPage(mContext));
	}

	/**
	 * Confirms discarding a changed order: OK restores mTempList through setDevicesList and leaves
	 * edit mode, while Cancel only closes the dialog and edit mode continues.
	 */
	public void showResetDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.popupDialog);
		dialog.setContentView(R.layout.routerdashboard_dialog);
		dialog.setCanceledOnTouchOutside(false);
		TextView mTitle = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
		TextView mDetail = (TextView) dialog.getWindow().findViewById(R.id.txtMessage);
		mTitle.setText(R.string.reorder_reset_title);
		mDetail.setText(R.string.reorder_reset_tip);

		Button btnSetting = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		btnSetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mSettingsBtn.setVisibility(View.VISIBLE);
				mRefreshBtn.setVisibility(View.VISIBLE);
				mHeaderTip.setVisibility(View.GONE);
				mReorderBottomLayout.setVisibility(View.GONE);
				showAdViewBanner(true);
				mDeviceListAdapter.clearSelectItems();
				DeviceProvider.getInstance().setEditMode(false);
				setDevicesList(mTempList);
				showSwitchBanner();
			}
		});
		Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Back steps out one level: edit mode first, confirming when the order changed, then the
	 * settings menu, then the page, finishing the activity in local mode or stopping the page in
	 * remote mode. Every back press is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean mEditMode = DeviceProvider.getInstance().getEditMode();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mEditMode) {
				if(!mDeviceList.equals(mTempList)) {
					showResetDialog();
				} else {
					mSettingsBtn.setVisibility(View.VISIBLE);
					mRefreshBtn.setVisibility(View.VISIBLE);
					mHeaderTip.setVisibility(View.GONE);
					mReorderBottomLayout.setVisibility(View.GONE);
					showAdViewBanner(true);
					showSwitchBanner();
					DeviceProvider.getInstance().setEditMode(false);
					setDevicesList(mDeviceList);
				}
			} else if (mSettingsBtn.isSelected()){
				mRefreshBtn.setVisibility(View.VISIBLE);
				mSettingsBtn.setSelected(false);
				Bundle mBundle = new Bundle();
				mBundle.putBoolean("defaultPage", true);
				notifyResponder(mBundle);
				viewFlipper.setDisplayedChild(isLocalMode?LOCAL_VIEW_INDEX: REMOTE_VIEW_INDEX);
			} else {
				if (mAdmobNewsTask != null) {
					mAdmobNewsTask.cancel(true);
				}
				if (isLocalMode)
					((MainActivityForPhone) mContext).finish();
				else
					stopPage();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void signOut() {
		Users user = Users.getCurrentUser();
		user.logOut();
	}

	/**
	 * Clears the selection before opening the start page.
	 */
	public void backToStartPage() {
		clearSelectedDevice();
		startPage(new StartPage(mContext));
	}

	/**
	 * Closes the settings state before returning to the start page.
	 */
	public void backToDeviceListPage() {
		mRefreshBtn.setVisibility(View.VISIBLE);
		mSettingsBtn.setBackgroundResource(R.drawable.devicelist_menu_settings);
		mSettingsBtn.setSelected(false);
		backToStartPage();
	}

	/**
	 * Fetches the region off the UI thread, then sets up ads on the UI thread only when that
	 * succeeded.
	 */
	class AdmobAndNewsTask extends AsyncTask<Object, Integer, Boolean> {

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
	 * Any login error marks the refresh failed; mHandler later shows a toast and resets the state.
	 */
	private Users.OnErrorListener loginListener = new Users.OnErrorListener() {

		@Override
		public void onListener(AppEnum msg) {
			refreshState = REFRESH_FAIL;
		}
	};

	/**
	 * Without internet, shows the airplane-mode dialog when it is on, else the remote no-internet
	 * dialog, and returns false.
	 */
	private boolean isNetworkAvailableForRemote() {
		if (!PhoneStateUtil.hasInternet(mContext)) {
			if (PhoneStateUtil.isAirplaneModeOn(mContext))
				showDialogs(airModeDialog);
			else
				showDialogs(noInternetForRemoteDialog);

			return false;
		}
		return true;
	}

	/**
	 * Local actions require Wi-Fi itself, not just any internet connection.
	 */
	private boolean isNetworkAvailableForLocal() {
		if (!PhoneStateUtil.isWifi(mContext)) {
			if (PhoneStateUtil.isAirplaneModeOn(mContext))
				showDialogs(airModeDialog);
			else
				showDialogs(noInternetForLocalDialog);
			return false;
		}
		return true;
	}

	private void initDialogs() {
		initFailToConnectDevice();
		initPasswordInvalidDialog();
		initNoInternetForLocalDialog();
		initNoInternetForRemoteDialog();
		initAirModeDialog();
		initRatingDialog();
		initJoinCameraDialog();
		initPasswordChangedDialog();
		initFwUpgradingDialog();
		initInputDevicePwdDialog();
	}

	/**
	 * Shows only while the activity is not finishing and the page is alive; the password field is
	 * emptied each time so a previous entry does not remain.
	 */
	private void showDialogs(Dialog dialog) {
		if (!isActivityFinishing() && isAlive()) {
			if (dialog == inputPasswordDialog) {
				((EditText) inputPasswordDialog.findViewById(R.id.input_device_password)).setText("");
			}
			dialog.show();
		}
	}

	private void initFailToConnectDevice() {
		failConnectDeviceDialog = CommonDialogUtils.createFailToConnectDevice(mContext);
	}

	private void initPasswordInvalidDialog() {
		passwordInvalidDialog = CommonDialogUtils.createPasswordInvalidDialog(mContext);
	}

	private void initNoInternetForLocalDialog() {
		noInternetForLocalDialog = CommonDialogUtils.createNoInternetForLocalDialog(mContext);
	}

	private void initNoInternetForRemoteDialog() {
		noInternetForRemoteDialog = CommonDialogUtils.createNoInternetForRemoteDialog(mContext);
	}

	private void initAirModeDialog() {
		airModeDialog = CommonDialogUtils.createAirModeDialog(mContext);
	}

	private void initPasswordChangedDialog() {
		passwordChangedDialog = CommonDialogUtils.createPasswordChangedDialog(mContext);
	}

	private void initRatingDialog() {
		ratingDialog = CommonDialogUtils.createRatingDialog(mContext);
	}

	private void initFwUpgradingDialog() {
		fwUpgradingDialog = CommonDialogUtils.createFwUpgradingDialog(mContext);
	}

	/**
	 * No opens EnableMydlinkActivity; Yes opens live view with a bind flag and the stored account
	 * and decoded password.
	 */
	private void initJoinCameraDialog() {
		joinCameraDialog = new CustomTwoDialog((Activity) mContext);
		joinCameraDialog.setMessage(getResources().getString(R.string.join_device_to_account_title),
				getResources().getString(R.string.join_device_to_account_content));
		joinCameraDialog.setButtonText(R.string.No, R.string.Yes);
		joinCameraDialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				joinCameraDialog.dismiss();
				dismissProgressDialog();
				Intent intent = new Intent();
				intent.setClass(mContext, EnableMydlinkActivity.class);
				mContext.startActivity(intent);
			}
		});
		joinCameraDialog.getRightButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				joinCameraDialog.dismiss();
				hideSwitchBanner();
				SharedPreferences preferences = getContext().getSharedPreferences("dlink", Context.MODE_PRIVATE);
				String account = preferences.getString("account", "");
				String decryPassword = DlinkUtils.showString(preferences.getString("password", ""));
				Bundle bundle = new Bundle();
				bundle.putBoolean("bindDevice", true);
				bundle.putString("account", account);
				bundle.putString("password", decryPassword);
				startPage(new CamlivePage(mContext, bundle));
			}
		});
	}

	/**
	 * The Done button and the keyboard Done action both hide the keyboard, dismiss, check the
	 * typed password and remember it if ticked; Cancel clears the selection.
	 */
	private void initInputDevicePwdDialog() {
		inputPasswordDialog = new Dialog(mContext, R.style.popupDialog);
		inputPasswordDialog.setContentView(R.layout.custom_two_button_input_devicepwd_dialog);
		final TextView title = (TextView) inputPasswordDialog.findViewById(R.id.customTitle);
		final EditText inputPassword = (EditText) inputPasswordDialog.findViewById(R.id.input_device_password);
		LinearLayout rememberPasswordView = (LinearLayout) inputPasswordDialog.findViewById(R.id.remember_password_view);
		rememberPasswordView.setVisibility(View.VISIBLE);
		final CheckBox rememberPwd = (CheckBox) inputPasswordDialog.findViewById(R.id.rememberPassword);
		Button doneBtn = (Button) inputPasswordDialog.findViewById(R.id.buttonDone);
		Button cancelBtn = (Button) inputPasswordDialog.findViewById(R.id.buttonCancel);
		title.setText(R.string.enter_device_password);
		doneBtn.setText(R.string.doneSet);
		cancelBtn.setText(R.string.cancel);
		doneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputPassword.getWindowToken(),
						0);
				inputPasswordDialog.dismiss();
				showProgressDialog(R.string.progressLoadSettings);
				checkPasswordAndGetMydlinkNO(inputPassword.getText().toString());
				if (rememberPwd.isChecked())
					RememberPsdUtil.saveDevicePassword(mContext, mDcpDevice);
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inputPasswordDialog.dismiss();
				clearSelectedDevice();
			}
		});
		inputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					inputPasswordDialog.dismiss();
					showProgressDialog(R.string.progressLoadSettings);
					checkPasswordAndGetMydlinkNO(inputPassword.getText().toString());
					if (rememberPwd.isChecked())
						RememberPsdUtil.saveDevicePassword(mContext, mDcpDevice);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Shows the rating dialog when a market app is installed, ratingNum is at least 32 and
	 * showRating is true (default true); ratingNum 31 shows nothing.
	 */
	private void checkRatingApp() {
		if (DlinkUtils.isMarketInstalled(mContext)) {
			SharedPreferences preferences = mContext.getSharedPreferences("dlink", Context.MODE_PRIVATE);
			int ratingNum = preferences.getInt("ratingNum", 0);
			boolean showRating = preferences.getBoolean("showRating", true);
			if (ratingNum >= 32 && showRating)
				showDialogs(ratingDialog);
		}
	}

	/**
	 * Marks status true; cancelling closes the dialog, which also stops DCP, and clears status so
	 * pending results skip navigation.
	 */
	private void showProgressDialog(int strId) {
		if (!isActivityFinishing()) {
			status = true;
			LoadingProgressDialog.showLoadingProgress(mContext, strId, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissProgressDialog();
					if (status) {
						status = false;
					}
				}
			});
		}
	}

	/**
	 * Besides closing the dialog, stops any DCP exchange in progress.
	 */
	private void dismissProgressDialog() {
		if (!isActivityFinishing()) {
			LoadingProgressDialog.dismissDialog();
			DCPController.getInstance().stopDCP();
		}
	}

	/**
	 * Compares the formatted local MAC with each account device's MAC, upper-cased and trimmed,
	 * ignoring case, and returns the first online match or null.
	 */
	private AdvancedDevice getCameraByMac(String mac) {
		List<AdvancedDevice> mRemoteDevice = DeviceProvider.getInstance().getDeviceList();
		if (mRemoteDevice != null) {
			for (int i = 0; i < mRemoteDevice.size(); i++)
				if (DlinkUtils.formatMacAddress(mac.trim()) != null
						&& mRemoteDevice.get(i).getMac().toUpperCase().trim() != null
						&& DlinkUtils
						.formatMacAddress(mac.trim())
						.equalsIgnoreCase(
								mRemoteDevice.get(i).getMac().toUpperCase()
										.trim()) && mRemoteDevice.get(i).getOnline()) {
					AdvancedDevice camera = mRemoteDevice.get(i);
					return camera;
				}
		}
		return null;
	}

	@Override
	public void handleLocalActionForPhone() {
		mTitleLabel.setText(R.string.local_cameras);
		isLocalMode = true;
		this.setFlipperNoAnimations();
		this.viewFlipper.setDisplayedChild(LOCAL_VIEW_INDEX);
	}

	/**
	 * When the views were never built, runs the full setup; otherwise shows the remote list.
	 */
	@Override
	public void handleRemoteActionForPhone() {
		if(mRemoteListView == null) {
			GATrackerUtil.start(getContext());
			initViews();
			initData();
			initListeners();
		}else {
			mTitleLabel.setText(R.string.remote_devices);
			isLocalMode = false;
			this.setFlipperNoAnimations();
			this.viewFlipper.setDisplayedChild(REMOTE_VIEW_INDEX);
		}

	}

	@Override
	public void clearSelectedSettings() {
		clearMenuSettings();
	}

	/**
	 * Makes the controller's current DCP device the current device and opens live view with an
	 * empty bundle.
	 */
	@Override
	public void playLocalVideo() {
		DCPDevice dcpDevice = DCPController.getInstance().getCurrentDCPDevice();
		AdvancedDevice advanceDevice = dcpDevice.dcpDeviceToAdvancedDevice();
		DeviceProvider.getInstance().setCurrentDevice(advanceDevice);
		hideSwitchBanner();
		dismissProgressDialog();
		Bundle bundle = new Bundle();
		this.startPage(new CamlivePage(this.mContext, bundle));
	}

	/**
	 * Removes and re-adds the inflated page with full-size layout params.
	 */
	@Override
	public void updateDeviceListForPhone() {
		this.removeView(page);
		this.addView(this.page, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void discoveryDevices() {
		discoveryLocalDevices();
	}

	@Override
	public void bindDeviceToAccount(String account, String password) {
		DCPDevice dcpDevice = DCPController.getInstance().getCurrentDCPDevice();
		AdvancedDevice advanceDevice = dcpDevice.dcpDeviceToAdvancedDevice();
		DeviceProvider.getInstance().setCurrentDevice(advanceDevice);
		Bundle bundle = new Bundle();
		bundle.putBoolean("bindDevice", true);
		bundle.putString("account", account);
		bundle.putString("password", password);
		hideSwitchBanner();
		startPage(new CamlivePage(mContext, bundle));
	}

	/**
	 * Connected, with both SSIDs known: shows the local list and rescans when the SSID changed or
	 * when no scan runs and the list is empty. Disconnected: shows the highlighted no-Wi-Fi
	 * layout, re-enables refresh and stops DCP unless a scan is running. Exceptions are swallowed.
	 */
	@Override
	public void handleWifiStatus(boolean isConnected) {
		try {
			if (isConnected) {
				String wifiSsid = DlinkUtils.getCurrentConnectionSSID();
				if (wifiSsid != null && currentSSID != null) {

					mLocalListLayout.setVisibility(View.VISIBLE);
					mScanningView.setVisibility(View.GONE);
					mNoDcpDeviceLayout.setVisibility(View.GONE);
					mNoWifiConnectTxt.setTextColor(getResources().getColor(R.color.black));
					mNoDeviceTxt.setVisibility(View.GONE);
					if (!currentSSID.equalsIgnoreCase(wifiSsid)
							|| (!isLocalDiscovering && mLocalDevicesList.size() == 0)) {
						discoveryLocalDevices();
					}
				}
			} else {
				mNoDcpDeviceLayout.setVisibility(View.VISIBLE);
				mLocalListLayout.setVisibility(View.GONE);
				mNoWifiConnectTxt.setTextColor(getResources().getColor(R.color.main_tab_blue));
				mScanningView.setVisibility(View.GONE);
				mRefreshBtn.setEnabled(true);
				mRefreshBtn.getBackground().setAlpha(255);
				if (!isLocalDiscovering) {
					DCPController.getInstance().stopDCP();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Finds the device whose mydlink number as text equals mydlinkNo, e.g. "123" matches 123,
	 * closes the settings menu and edit mode, then opens it like a list tap unless a refresh is
	 * running.
	 */
	@Override
	public void handleRemoteClickDevice(String mydlinkNo) {
		List<AdvancedDevice> mAllDevices = DeviceProvider.getInstance().getDeviceList();
		AdvancedDevice currentDevice = null;
		for (AdvancedDevice mDevice : mAllDevices) {
			if (mydlinkNo.equals(mDevice.getMydlinkno() + "")) {
				currentDevice = mDevice;
				break;
			}
		}
		if(mSettingsBtn.isSelected()) {
			mRefreshBtn.setVisibility(View.VISIBLE);
			mSettingsBtn.setBackgroundResource(R.drawable.devicelist_menu_settings);
			mSettingsBtn.setSelected(false);
		}
		boolean mEditMode = DeviceProvider.getInstance().getEditMode();
		if(mEditMode) {
			mSettingsBtn.setVisibility(View.VISIBLE);
			mRefreshBtn.setVisibility(View.VISIBLE);
			mHeaderTip.setVisibility(View.GONE);
			mReorderBottomLayout.setVisibility(View.GONE);
			showAdViewBanner(true);
			mDeviceListAdapter.clearSelectItems();
			DeviceProvider.getInstance().setEditMode(false);
			showSwitchBanner();
		}
		if (currentDevice != null && !isRefreshing) {
			remoteCurrentDevice = currentDevice;
			DeviceProvider.getInstance().setCurrentDevice(remoteCurrentDevice);
			if (remoteCurrentDevice != null && remoteCurrentDevice.getOnline()) {
				if(remoteCurrentDevice.is_fw_upgrading())
					showDialogs(fwUpgradingDialog);
				else
					checkPasswordAndGetDeviceInfo(remoteCurrentDevice, true);
			}
		}
	}

	@Override
	public void handleRemoteDeviceListRefresh() {
		autoRefresh();
	}

	/**
	 * Bound to the looper of the thread that builds the page, so handleRefresh's results touch
	 * views there; every message closes the progress dialog.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == REFRESH_SUCCESS) {
				isRefreshing = false;
				if (refreshState == REFRESH_FAIL) {
					refreshState = REFRESH_SUCCESS;
					Toast.makeText(DeviceListPage.this.mContext, getResources().getString(R.string.refresh_fail), Toast.LENGTH_SHORT).show();
				} else {
					// bindDevice rebuilds from DeviceProvider, then setDevicesList installs a
					// second adapter and writes the list back.
					bindDevice();
					setDevicesList(mDeviceList);
					DeviceListPage.this.clearSelectedDevice();
					// When the local child is showing, the page is re-added after the remote list
					// changes.
					if (viewFlipper.getDisplayedChild() == LOCAL_VIEW_INDEX)
						updateDeviceListForPhone();
				}
			}
			dismissProgressDialog();
		}
	};

	/**
	 * Handles the codes from checkPasswordAndGetDeviceInfo; success navigates only while status is
	 * still true, that is, when the progress dialog was not cancelled.
	 */
	private Handler checkPasswordHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			dismissProgressDialog();
			switch (msg.what) {
			case PASSWORD_NORMAL_REMOTE:
				if(status)
					launchPage(remoteCurrentDevice);
				break;
			case PASSWORD_NORMAL_LOCAL:
				if(DeviceListPage.this.status){
					hideSwitchBanner();
					startPage(new CamlivePage(mContext));
				}
				break;
			case PASSWORD_CONNECTION_ERROR:
				showDialogs(failConnectDeviceDialog);
				break;
			case PASSWORD_CHANGE:
				showDialogs(passwordChangedDialog);
				break;
			default:
				break;
			}
		}
	};
}
