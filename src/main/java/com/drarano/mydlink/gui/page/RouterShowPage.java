/*
 * Shows a dashboard for the current router: WAN address and remote access, measured speeds, LAN
 * address and SSIDs, the connected-device count, and the e-mail notification state, with buttons
 * for reboot, apply and reset, and links to sub-pages. On creation, initView binds the views and
 * builds two progress dialogs, then initData starts a RouterController that reports events as
 * AppEnum messages to mHandler. mHandler redraws the fields from the RouterSettings singleton on
 * CONNECT_SUCCESS and turns failures into error dialogs that offer a reconnect or leave the page.
 * Reboot and apply set the static currentAction and run a countdown. mHandler reads currentAction
 * to decide which events to ignore, and the countdown reads it to decide whether to leave the page
 * when it ends.
 */
package com.drarano.mydlink.gui.page;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceImg;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlinkbase.app.MydlinkApp;
import com.drarano.mydlinkbase.controller.RouterController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.RouterControllerProvider;
import com.drarano.mydlinkbase.entity.RouterSettings;
import com.drarano.mydlinkbase.entity.RouterSettings.AdminFields;
import com.drarano.mydlinkbase.entity.RouterSettings.DhcpClientFields;
import com.drarano.mydlinkbase.entity.RouterSettings.EmailFields;
import com.drarano.mydlinkbase.entity.RouterSettings.InternetFields;
import com.drarano.mydlinkbase.entity.RouterSettings.LogOptFields;
import com.drarano.mydlinkbase.entity.RouterSettings.NetworkFields;
import com.drarano.mydlinkbase.entity.RouterSettings.Wireless5gFields;
import com.drarano.mydlinkbase.entity.RouterSettings.WirelessFields;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.GATrackerUtil;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.LoggingUtil;
import com.drarano.mydlinkbase.util.PhoneStateUtil;

import java.text.DecimalFormat;

/**
 * PageView hosting the router status dashboard. onCreate must run before any listener or handler
 * path, because every view field and dialog is assigned there.
 */
public class RouterShowPage extends PageView {
	/**
	 * Values for currentAction. ACTION_NONE means idle, and only then do several error cases in
	 * mHandler show a dialog.
	 */
	private static final int ACTION_REBOOT = 1;
	private static final int ACTION_APPLY = 2;
	private static final int ACTION_NONE = 3;

	/**
	 * Countdown length in seconds for a plain reboot. It equals APPLY_TIME, so both paths wait 90
	 * seconds.
	 */
	private static final int REBOOT_TIME = 90;
	private static final int APPLY_TIME = 90;
	/**
	 * Seconds of the current countdown. It is static, so every instance of the page shares it; it
	 * is reset to 0 when a timeout error arrives.
	 */
	private static int rebootCountdown = 0;

	private static final int REBOOT_TIMEOUT = 100;
	private static final int REBOOT_TIME_TICK = 102;
	/**
	 * Static and shared across instances, so a reboot started on one instance still filters events
	 * on a new one until onFinish or a timeout error sets it back to ACTION_NONE.
	 */
	private static int currentAction = ACTION_NONE;

	/**
	 * Kept for tablet checks, starting activities and constructing sub-pages.
	 */
	private Context context;

	private RouterController routerController;
	private Button mBtnReboot;
	private Button btnApply;
	private Button btnReset;
	private ImageView mRouterIcon;
	private ImageView mRouterStatus;
	/**
	 * Device currently selected in DeviceProvider. Its feature flags decide which sections are
	 * drawn or checked.
	 */
	private AdvancedDevice mRouter;
	/**
	 * Spinner shown while connecting or refreshing speed. Back on it leaves the page.
	 */
	private CustomProgressDialog mLoadingDialog;
	/**
	 * Countdown dialog for reboot and apply. Dismissing it, by whatever path, exits the page.
	 */
	private CustomProgressDialog mRebootDialog;
	private Button mBtnSettings;
	private LinearLayout mRefreshSpeed;
	private RelativeLayout relativeLayout_title;
	private RelativeLayout rWan;
	private RelativeLayout rLan;
	private RelativeLayout rConnectedDevices;
	private RelativeLayout rNotificationSettings;
	private RelativeLayout rDashboard;
	/**
	 * Row holding Apply and Reset. It is visible only while RouterSettings reports unsaved
	 * changes.
	 */
	private LinearLayout lnrApplyResetBtn;

	private TextView txtUploadSpeed;
	private TextView txtDownloadSpeed;
	private TextView txtUploadUnit;
	private TextView txtDownloadUnit;
	private TextView txtWanIpHint;
	private TextView txtRemoteAccessHint;
	private TextView txtLanIpHint;
	private TextView txtSsidHint;
	private TextView txt5gSsidHint;
	private TextView txtDevicesHint;
	private TextView mRouterTitle;
	private TextView txtEmailNotificationHint;

	public RouterShowPage(Context context) {
		super(context);
		this.context = context;
	}

	public RouterShowPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public RouterShowPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * initView must come first, since setListener dereferences the views it finds.
	 */
	@Override
	public void onCreate() {
		initView();
		setListener();
	}

	/**
	 * Wires the buttons and rows. Every action that talks to the router first passes
	 * verifyNetworkState, which shows the airplane or no-internet dialog and blocks the action
	 * when the phone has no connection.
	 */
	private void setListener() {
		mRouterIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows firmware version and connection type in a toast, only when the app has
				// debug info enabled.
				MydlinkApp app = (MydlinkApp) MydlinkApp.getAppContext();
				if (app.isDebugInfoEnabled()) {
					Toast.makeText(
							getContext(),
							"fw_version: " + mRouter.get_fw_ver()
									+ "\nconnection: "
									+ routerController.getConnType().name(),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		mBtnReboot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verifyNetworkState()) {
					showRebootConfirmDialog();
				}
			}
		});

		mBtnSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		btnApply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (verifyNetworkState()) {
					showApplyConfirmDialog();
				}
			}
		});

		btnReset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (verifyNetworkState()) {
					showResetConfirmDialog();
				}
			}
		});

		rWan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verifyNetworkState()) {
					startPage(new RouterWanNewPage(context));
				}
			}
		});

		mRefreshSpeed.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (verifyNetworkState()) {
					refreshSpeed();
				}
			}
		});

		rLan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verifyNetworkState()) {
					startPage(new RouterLanNewPage(context));
				}
			}
		});

		rConnectedDevices.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (verifyNetworkState()) {
					startPage(new RouterConnectedDeviceNewPage(context));
				}
			}
		});
		
		rNotificationSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (verifyNetworkState()) {
					startPage(new RouterNotificationNewPage(context));
				}
			}
		});

	}

	/**
	 * Inflates the layout, looks up every view, fills the title and icon, and builds both progress
	 * dialogs. initData is called last because it shows mLoadingDialog and attaches mHandler,
	 * which touches these views.
	 */
	private void initView() {
		View page = LayoutInflater.from(getContext()).inflate(
				R.layout.router_view_new, null);
		addView(page, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		GATrackerUtil.start(getContext());
		GATrackerUtil.trackPageView("/routerStatus");

		rDashboard = (RelativeLayout) findViewById(R.id.rDashboard);
		relativeLayout_title = (RelativeLayout) findViewById(R.id.relativeLayout_title);
		mRouterStatus = (ImageView) findViewById(R.id.router_status_icon);
		mRouterIcon = (ImageView) findViewById(R.id.router_icon);
		mBtnSettings = (Button) findViewById(R.id.router_settings);
		mBtnReboot = (Button) findViewById(R.id.router_reboot_btn);
		btnApply = (Button) findViewById(R.id.btnApply);
		btnReset = (Button) findViewById(R.id.btnReset);
		mRefreshSpeed = (LinearLayout) findViewById(R.id.router_refresh_speed);
		rWan = (RelativeLayout) findViewById(R.id.rWan);
		rLan = (RelativeLayout) findViewById(R.id.rLan);
		rConnectedDevices = (RelativeLayout) findViewById(R.id.rConnectedDevices);
		rNotificationSettings = (RelativeLayout) findViewById(R.id.rNotificationSettings);
		lnrApplyResetBtn = (LinearLayout) findViewById(R.id.lnrApplyResetBtn);

		txtUploadSpeed = (TextView) findViewById(R.id.txtUploadSpeed);
		txtDownloadSpeed = (TextView) findViewById(R.id.txtDownloadSpeed);
		txtUploadUnit = (TextView) findViewById(R.id.txtUploadUnit);
		txtDownloadUnit = (TextView) findViewById(R.id.txtDownloadUnit);
		txtWanIpHint = (TextView) findViewById(R.id.txtWanIpHint);
		txtRemoteAccessHint = (TextView) findViewById(R.id.txtRemoteAccessHint);
		txtLanIpHint = (TextView) findViewById(R.id.txtLanIpHint);
		txtSsidHint = (TextView) findViewById(R.id.txtSsidHint);
		txt5gSsidHint = (TextView) findViewById(R.id.txt5gSsidHint);
		txtDevicesHint = (TextView) findViewById(R.id.txtDevicesHint);
		mRouterTitle = (TextView) findViewById(R.id.router_title);
		txtEmailNotificationHint = (TextView) findViewById(R.id.txtEmailNotificationHint);

		// On tablets the page title bar is hidden.
		if (DeviceInfo.isTablet(context)) {
			relativeLayout_title.setVisibility(View.GONE);
		}

		mRouter = DeviceProvider.getInstance().getCurrentDevice();
		String routerTitle = mRouter.getDeviceName();
		// Device names longer than 16 characters are cut to 16 plus "...". For example, a
		// 20-character name shows as 19 characters.
		if (routerTitle.length() > 16)
			routerTitle = routerTitle.substring(0, 16).concat("...");
		mRouterTitle.setText(routerTitle);
		mRouterIcon.setImageDrawable(DeviceImg.getDeviceThumbnail(mRouter,
				context));
		String[] appNames = (String[]) ParameterizedSupportDeviceHelper.deviceParameters
				.getGphoneApps(mRouter.getDeviceModel(), mRouter.get_hw_ver());
		// The settings button stays only when the parameter helper lists at least two apps for
		// this model and hardware version. A null or one-entry array hides it.
		if (appNames == null || appNames.length <= 1) {
			mBtnSettings.setVisibility(View.GONE);
		}

		mLoadingDialog = new CustomProgressDialog(getContext());
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The search key is consumed. Back is not consumed (false is returned), but it
				// dismisses the spinner and leaves the page.
				boolean shift_return = false;
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					shift_return = true;
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					mLoadingDialog.dismiss();
					exitPage();
				}
				return shift_return;
			}
		});

		mRebootDialog = new CustomProgressDialog(getContext());
		// Not cancelable, so back cannot close the countdown. Only dismissRebootDialog from the
		// timer or the timeout-error path closes it.
		mRebootDialog.setCancelable(false);
		mRebootDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mRebootDialog.dismiss();
				exitPage();
			}
		});
		mRebootDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean shift_return = false;
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					shift_return = true;
				}
				return shift_return;
			}
		});

		initData();
	}

	/**
	 * Shows the spinner, clears the settings-changed flag, and starts the controller. The
	 * controller is looked up by the router's MAC so that one instance per router is reused. A new
	 * controller is created and registered only when none exists for that MAC.
	 */
	private void initData() {
		showProgressDialog();
		RouterSettings.Instance().clearSettingsChanged();
		routerController = RouterControllerProvider.getInstance()
				.getRouterControllerByMac(mRouter.getMac());
		if (routerController == null) {
			routerController = new RouterController(getContext(), mRouter);
			RouterControllerProvider.getInstance().addRouterController(
					mRouter.getMac(), routerController);
		}
		// The handler must be attached before start() so that the first connection events reach
		// this page.
		routerController.setRouterHandler(mHandler);
		routerController.start();
	}

	/**
	 * On tablets the navigator bar is turned back on. The function buttons are refreshed from the
	 * settings-changed flag, and mHandler is attached to the controller again so its events reach
	 * this page once it is showing.
	 */
	@Override
	public void onResume() {
		Loger.d("RouterShowPage onResume");
		super.onResume();
		if (DeviceInfo.isTablet(context)) {
			((MainActivityForPad) context).setNavigatorBarVisible(true);
		}
		setFuctionBtnInfo();
		if (routerController != null) {
			routerController.setRouterHandler(mHandler);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
	}

	/**
	 * Only reconnects when a controller already exists. initData re-shows the spinner and clears
	 * the settings-changed flag.
	 */
	private void reConnect() {
		if (routerController != null) {
			initData();
		}
	}

	/**
	 * Pending messages are removed first so that queued controller events cannot reopen dialogs
	 * after the page is torn down. Then the spinner is dismissed and the connection stopped.
	 */
	private void close() {
		mHandler.removeCallbacksAndMessages(null);
		dismissProgressDialog();
		if (routerController != null) {
			routerController.stopConnection();
		}
	}

	/**
	 * Redraws every section from RouterSettings. If dataVerify finds a missing field, the
	 * connection is closed and error code 6 is recorded. ROUTER_ERROR is then posted to mHandler,
	 * which shows the parameter dialog when currentAction is ACTION_NONE.
	 */
	private void updateTextField() {
		if (dataVerify()) {
			close();
			ErrorCodeUtil.setLastErrorCode(6);
			mHandler.sendMessage(mHandler.obtainMessage(0,
					AppEnum.ROUTER_ERROR));
			return;
		}

		setHeaderInfo();
		// Speed and WAN rows apply only to routers with the internet feature. Otherwise the WAN
		// row is hidden.
		if (mRouter.features.internet) {
			refreshInternetSpeed();
			setWanInfo();
		} else {
			rWan.setVisibility(View.GONE);
		}
		setConnectedDeviceInfo();
		setNotificationInfo();
		setLanInfo();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Router events are ignored while an apply is in progress
			if (currentAction != ACTION_APPLY) {
				int what = msg.what;
				// The connection type's ordinal; the error dialogs divide it by 2 to build the
				// error code.
				int tunnelMethod = routerController.getConnType().ordinal();
				dismissProgressDialog();
				AppEnum msgObj = (AppEnum) msg.obj;
				switch (msgObj) {
				case CONNECT_SUCCESS:
					updateTextField();
					break;
				case ROUTER_SPEED_REFRESHED:
					dismissProgressDialog();
					refreshInternetSpeed();
					break;
				case AIRPLANE_MODE:
					showAirModeDialog();
					break;
				case ROUTER_ERROR:
					// The last recorded error code picks the reaction: 6 is a missing settings
					// field, 4 is the timeout-confirm case, and 3 is a timeout. Any other code
					// falls through with no dialog.
					if (ErrorCodeUtil.getLastErrorCode() == 6) {
						if (currentAction == ACTION_NONE) {
							close();
							showParameterDialog(tunnelMethod);
						}
					} else if (ErrorCodeUtil.getLastErrorCode() == 4) {
						dismissRebootDialog();
						dismissProgressDialog();
						showTimeoutConfirmDialog(tunnelMethod);
						// After a timeout during a reboot or apply, the Apply/Reset row is shown
						// again so the user can retry. The countdown and action state are then
						// cleared.
						if (RouterSettings.Instance().getSettingsChanged()
								|| currentAction == ACTION_APPLY
								|| currentAction == ACTION_REBOOT) {
							lnrApplyResetBtn.setVisibility(View.VISIBLE);
						} else
							lnrApplyResetBtn.setVisibility(View.GONE);
						rebootCountdown = 0;
						currentAction = ACTION_NONE;
					} else if ((ErrorCodeUtil.getLastErrorCode() == 3)
							&& currentAction == ACTION_NONE) {
						close();
						showTimeOutDialog(tunnelMethod, what);
					}
					break;
				case NO_INTERNET:
					showNoInternetDialog();
					break;
				case Tunnel_Maximum_Connections:
					close();
					showMaxConnectionDialog(tunnelMethod);
					break;
				case Tunnel_Msg_Not_Sent: {
					close();
					showBadServerDialog(what, tunnelMethod);
				}
					break;
				case ROUTER_COMMAND_TIMEOUT:
				case Tunnel_Device_Not_Ready:
				case Tunnel_Establish_Time_Out:
					// Timeouts during a reboot or apply are expected while the router restarts, so
					// they raise a dialog only when idle.
					if (currentAction == ACTION_NONE) {
						close();
						showTimeOutDialog(tunnelMethod, what);
					}
					break;
				case ROUTER_OFFLINE:
				case ROUTER_REMOVED:
				case ROUTER_API_CHANGE:
					// For an offline, removed or changed router, a toast is shown and the page is
					// left with no reconnect offer.
					Toast.makeText(getContext(),
							R.string.router_info_outofdate, Toast.LENGTH_SHORT)
							.show();
					close();
					exitPage();
					break;
				case Tunnel_Unexpected_Content:
				case Tunnel_Invalid_Information_1:
					close();
					showUnexpectedDialog(tunnelMethod, what);
					break;
				case Tunnel_Establish_Fail:
					close();
					showConnectErrorDialog(tunnelMethod, what);
					break;
				case VERIFY_FAIL:
					close();
					showConnectionFailedDialog();
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Returns false and shows a dialog when the phone has no internet. The dialog is the
	 * airplane-mode one when airplane mode is on, and the no-internet one otherwise.
	 */
	private boolean verifyNetworkState() {
		boolean verifyFlag = true;
		if (!PhoneStateUtil.hasInternet(getContext())) {
			if (PhoneStateUtil.isAirplaneModeOn(getContext())) {
				showAirModeDialog();
			} else {
				showNoInternetDialog();
			}
			verifyFlag = false;
		}
		return verifyFlag;
	}

	/**
	 * Counts DHCP clients whose MAC is not in the MAC filter list. For example, 5 clients with 2
	 * of them filtered shows "3 devices".
	 */
	private void setConnectedDeviceInfo() {
		int connectedCount = 0;
		for (int i = 0; i < RouterSettings.Instance().getDhcpclientNumber(); i++) {
			if (!isBlocked(RouterSettings.Instance().getDhcpclientField(
					DhcpClientFields.MAC, i))) {
				connectedCount++;
			}
		}

		txtDevicesHint.setText(String.valueOf(connectedCount) + " "
				+ getResources().getString(R.string.devices));
	}

	private void setWanInfo() {
		txtWanIpHint.setText(RouterSettings.Instance().getInternetField(
				InternetFields.IP_ADDRESS));
		// Remote access reads as on only when the admin field is exactly "true". Any other value
		// shows off.
		if (RouterSettings.Instance().getAdminField(
				AdminFields.WEB_SERVER_ALLOW_WAN_HTTP).equals("true")) {
			txtRemoteAccessHint.setText(getResources().getString
					(R.string.remoteAccess)
					+ ":" + getResources().getString(R.string.on));
		} else {
			txtRemoteAccessHint.setText(getResources().getString(R.string.remoteAccess) + 
					":" + getResources().getString(R.string.off));
		}
	}

	/**
	 * The Apply/Reset row is hidden when there are no pending changes, or while the reboot
	 * countdown is showing.
	 */
	private void setFuctionBtnInfo() {
		mBtnReboot.setText(getResources().getString(R.string.reboot));
		if (!RouterSettings.Instance().getSettingsChanged()
				|| mRebootDialog.isShowing()) {
			lnrApplyResetBtn.setVisibility(View.GONE);
		} else {
			lnrApplyResetBtn.setVisibility(View.VISIBLE);
		}
	}
	
	private void setNotificationInfo() {
		String wirelessInstrusion = RouterSettings.Instance().getLogOptField(LogOptFields.LOG_WIRELESSWARN);
		String userLogInfo = RouterSettings.Instance().getLogOptField(LogOptFields.LOG_USERLOGINFO);
		String fwUpgrade = RouterSettings.Instance().getLogOptField(LogOptFields.LOG_FWUPGRADE);

		Loger.d("email_notification","wirelessInstrusion is " + wirelessInstrusion + " userLogInfo is "
				+ userLogInfo + "fwUpgrade is " + fwUpgrade);
		// && binds tighter than ||, so notification reads as on when any one of the three log
		// options is non-empty and not "0". For example, userLogInfo "1" with the other two "0"
		// gives on.
		if (!TextUtils.isEmpty(userLogInfo) && !userLogInfo.equals("0") ||
				!TextUtils.isEmpty(wirelessInstrusion)&& !wirelessInstrusion.equals("0") ||
					!TextUtils.isEmpty(fwUpgrade) && !fwUpgrade.equals("0")) {
			txtEmailNotificationHint.setText(getResources().getString(R.string.router_item_email_notification) + getResources().getString(R.string.on));
		}
		else {
			txtEmailNotificationHint.setText(getResources().getString(R.string.router_item_email_notification) + getResources().getString(R.string.off));
		}
	}
	
	/**
	 * Each SSID line is shown only when its band feature exists and its WIRELESS_STA field is "1".
	 * SSIDs over 16 characters are cut to 16 plus "...". When the band feature is absent, the line
	 * keeps its layout visibility.
	 */
	private void setLanInfo() {
		txtLanIpHint.setText(RouterSettings.Instance().getNetworkField(
				NetworkFields.LAN_NETWROK_ADDRESS));

		if (mRouter.features.wifi5g) {
			if (RouterSettings.Instance()
					.getWireless5gField(Wireless5gFields.WIRELESS_STA).equals("1")) {
				txt5gSsidHint.setVisibility(View.VISIBLE);
				String w5gSsidHintTxt = RouterSettings.Instance()
						.getWireless5gField(Wireless5gFields.SSID);

				if (w5gSsidHintTxt.length() > 16)
					txt5gSsidHint.setText(getResources().getString
							(R.string.wireless_5g) + ":"
							+ w5gSsidHintTxt.substring(0, 16).concat("..."));
				else
					txt5gSsidHint.setText(getResources().getString(R.string.wireless_5g) + 
							":" + w5gSsidHintTxt);
			} else {
				txt5gSsidHint.setVisibility(View.GONE);
			}
		}
		if (mRouter.features.wifi2_4g) {
			if (RouterSettings.Instance()
					.getWirelessField(WirelessFields.WIRELESS_STA).equals("1")) {
				txtSsidHint.setVisibility(View.VISIBLE);
				String wifi2_4gHintTxt = RouterSettings.Instance()
						.getWirelessField(WirelessFields.SSID).toString();

				if (wifi2_4gHintTxt.length() > 16)
					txtSsidHint.setText(getResources().getString
							(R.string.wireless_2_4g) + ":"
							+ wifi2_4gHintTxt.substring(0, 16).concat("..."));
				else
					txtSsidHint.setText(getResources().getString
							(R.string.wireless_2_4g) + ":" + wifi2_4gHintTxt);
			} else {
				txtSsidHint.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Linear, case-insensitive match of the MAC against every filter entry. It stops at the first
	 * hit.
	 */
	private boolean isBlocked(String mac) {
		boolean blocked = false;

		int macFilterNum = RouterSettings.Instance().getMacFilterNumber();

		for (int j = 0; j < macFilterNum; j++) {
			if (RouterSettings.Instance().getMacFilterAddr(j)
					.equalsIgnoreCase(mac)) {
				blocked = true;
				break;
			}
		}

		return blocked;
	}

	/**
	 * Shows the spinner and asks the controller to remeasure. The result arrives as
	 * ROUTER_SPEED_REFRESHED and is drawn by refreshInternetSpeed.
	 */
	private void refreshSpeed() {
		showProgressDialog();
		if (routerController != null)
			routerController.refreshSpeed();
	}

	/**
	 * Draws the upload and download speeds from the raw UP_VALUE and DOWN_VALUE fields, each with
	 * at most one decimal.
	 */
	private void refreshInternetSpeed() {

		DecimalFormat df = new DecimalFormat("###.#");
		float up = 0;
		float down = 0;
		// If either field fails to parse, the exception is swallowed and that value, plus any
		// value not yet parsed, stays 0.
		try {
			up = Float.parseFloat(RouterSettings.Instance().getInternetField(
					InternetFields.UP_VALUE));
			down = Float.parseFloat(RouterSettings.Instance().getInternetField(
					InternetFields.DOWN_VALUE));
		} catch (Exception e1) {

		}

		// Values of 1,000,000 and above are divided by 1,000,000 and labelled Mbps. Smaller values
		// are divided by 1,000 and labelled Kbps. For example, 2,500,000 shows "2.5" Mbps and
		// 512,000 shows "512" Kbps.
		if (up > 999999.0F) {
			txtUploadUnit.setText("Mbps");
			up = (float) (up / 1000000.0);
		} else {
			txtUploadUnit.setText("Kbps");
			up = (float) (up / 1000.0);
		}

		if (down > 999999.0F) {
			txtDownloadUnit.setText("Mbps");
			down = (float) (down / 1000000.0);
		} else {
			txtDownloadUnit.setText("Kbps");
			down = (float) (down / 1000.0);
		}

		txtUploadSpeed.setText(String.valueOf(df.format(up)));
		txtDownloadSpeed.setText(String.valueOf(df.format(down)));
	}

	/**
	 * Returns true when a required field is still null. It checks, in order: UP_VALUE (internet
	 * routers), 2.4 GHz WIRELESS_STA (2.4 GHz routers), the SMTP address (always), and WAN HTTP
	 * access (internet routers). It logs a marker digit for the first one missing, and returns
	 * false only when all the checks pass.
	 */
	private boolean dataVerify() {

		if (mRouter.features.internet
				&& (null == RouterSettings.Instance().getInternetField(
						InternetFields.UP_VALUE)))
			Loger.d("2");
		else if (mRouter.features.wifi2_4g
				&& (null == RouterSettings.Instance().getWirelessField(
						WirelessFields.WIRELESS_STA)))
			Loger.d("3");
		else if (null == RouterSettings.Instance().getEmailField(
				EmailFields.SMTP_EMAIL_ADDR))
			Loger.d("4");
		else if (mRouter.features.internet
				&& (null == RouterSettings.Instance().getAdminField(
						AdminFields.WEB_SERVER_ALLOW_WAN_HTTP)))
			Loger.d("5");
		else
			return false;
		return true;
	}

	/**
	 * The status icon is "alive" when either band is present and enabled, with 2.4 GHz checked
	 * first. Otherwise it is "dead".
	 */
	private void setHeaderInfo() {
		if (mRouter.features.wifi2_4g
				&& RouterSettings.Instance()
						.getWirelessField(WirelessFields.WIRELESS_STA)
						.equals("1"))
			mRouterStatus.setImageDrawable(getResources().getDrawable(
					R.drawable.router_menu_status_alive));
		else if (mRouter.features.wifi5g
				&& RouterSettings.Instance()
						.getWireless5gField(Wireless5gFields.WIRELESS_STA)
						.equals("1"))
			mRouterStatus.setImageDrawable(getResources().getDrawable(
					R.drawable.router_menu_status_alive));
		else
			mRouterStatus.setImageDrawable(getResources().getDrawable(
					R.drawable.router_menu_status_dead));
	}

	/**
	 * The isShowing guard keeps repeated calls from stacking a second show.
	 */
	private void showRebootDialog() {
		if (mRebootDialog != null && !mRebootDialog.isShowing())
			mRebootDialog.show();
	}

	private void dismissRebootDialog() {
		if (mRebootDialog != null)
			mRebootDialog.dismiss();
	}

	private void showProgressDialog() {
		if (mLoadingDialog != null && !mLoadingDialog.isShowing())
			mLoadingDialog.show();
	}

	private void dismissProgressDialog() {
		if (mLoadingDialog != null)
			mLoadingDialog.dismiss();
	}

	/**
	 * Chooses the countdown from currentAction, so the action must be set before this is called.
	 * Both lengths are 90 seconds, and any other action gives 0, in which case the timer finishes
	 * at once.
	 */
	private void waitRebootSuccess() {
		if (currentAction == ACTION_REBOOT) {
			if (RouterSettings.Instance().getSettingsChanged())
				rebootCountdown = APPLY_TIME;
			else
				rebootCountdown = REBOOT_TIME;
		} else if (currentAction == ACTION_APPLY) {
			rebootCountdown = APPLY_TIME;
		} else
			rebootCountdown = 0;

		// A tick every second rewrites the message, for example "rebooting(89 seconds)". The label
		// is "applying" instead while settings are changed or the action is an apply.
		CountDownTimer rebootCountdownTimer = new CountDownTimer(
				rebootCountdown * 1000, 1 * 1000) {
			public void onTick(long millisUntilFinished) {
				int outline = R.string.applying;

				if (currentAction == ACTION_REBOOT) {
					if (RouterSettings.Instance().getSettingsChanged()) {
						outline = R.string.applying;
					} else {
						outline = R.string.rebooting;
					}
				} else if (currentAction == ACTION_APPLY) {
					outline = R.string.applying;
				}
				mRebootDialog.setMessage(getResources().getString(outline)
						+ "(" + millisUntilFinished / 1000 + " "
						+ getResources().getString(R.string.seconds) + ")");
			}

			// When a reboot ends, the page is closed and left, since the router connection is
			// gone. Any other action only restores the button text. Either way the state returns
			// to ACTION_NONE.
			public void onFinish() {
				dismissRebootDialog();
				if (currentAction == ACTION_REBOOT) {
					close();
					exitPage();
				} else {
					mBtnReboot.setText(R.string.reboot);
				}

				currentAction = ACTION_NONE;
			}
		};
		rebootCountdownTimer.start();
	}

	/**
	 * currentAction is set before the countdown starts, because waitRebootSuccess reads it to
	 * choose its length.
	 */
	private void reboot() {
		currentAction = ACTION_REBOOT;
		waitRebootSuccess();
		routerController.reboot();
	}

	/**
	 * Also marks the action as ACTION_REBOOT, so the countdown and its end take the reboot path.
	 * It shows "applying" while settings are changed.
	 */
	private void saveConfigAndReboot() {
		currentAction = ACTION_REBOOT;
		waitRebootSuccess();
		routerController.saveAndReboot();
	}

	/**
	 * Both the done button and back dismiss the dialog, then go to the default page on tablets or
	 * stop this page on phones. The search key is consumed.
	 */
	private void showNoInternetDialog() {
		final CustomOneDialog oneDialog = new CustomOneDialog(getContext());
		oneDialog.setMessage(R.string.noInternetTitle,
				R.string.no_internet_errmsg);
		oneDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean shift_return = false;
				if (KeyEvent.KEYCODE_SEARCH == keyCode) {
					shift_return = true;
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					oneDialog.dismiss();
					if (DeviceInfo.isTablet(getContext())) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("defaultPage", true);
						notifyResponder(bundle);
					} else {
						stopPage();
					}

				}
				return shift_return;
			}
		});
		oneDialog.getmDoneButton().setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {
				oneDialog.dismiss();
				if (DeviceInfo.isTablet(getContext())) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("defaultPage", true);
					notifyResponder(bundle);
				} else {
					stopPage();
				}
			}
		});
		if (isShowDialog())
			oneDialog.show();
	}

	private void showAirModeDialog() {
		final CustomTwoDialog dialog = new CustomTwoDialog(getContext());
		dialog.setMessage(R.string.warning, R.string.airplane_errmsg);
		dialog.setButtonText(R.string.ok, R.string.Settings);
		dialog.getLeftButton().setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {
				dialog.dismiss();
			}
		});
		// Opens the system airplane-mode settings. The dialog is dismissed only if the activity
		// starts; on an exception it stays open.
		dialog.getRightButton().setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {
				Intent intent = new Intent(
						Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				try {
					context.startActivity(intent);
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if (isShowDialog())
			dialog.show();
	}

	/**
	 * Each error dialog below builds a code with ErrorCodeUtil from fixed values, tunnelMethod / 2
	 * and the device's info mask, then passes it with its text to showReconnectMessageDialog.
	 */
	private void showParameterDialog(int tunnelMethod) {
		String title = getResources().getString(R.string.router_error_papameter);
		String message = "";
		String errorCode = ErrorCodeUtil.getErrorCode(
				1, tunnelMethod/2,
				4, 3,
				0, mRouter.getInfoMask());
		message += title;
		showReconnectMessageDialog(getResources().getString(R.string.router_error_papameter), message, errorCode);
	}

	private void showTimeOutDialog(int tunnelMethod, int what) {

		String title = getResources().getString(R.string.router_time_out_errmsg);
		String message = "";
		String errorCode = ErrorCodeUtil.getErrorCode(
				1, tunnelMethod / 2,
				4, 3,
				0, mRouter.getInfoMask());
		message += title;
		showReconnectMessageDialog(getResources().getString(R.string.connection_timeout_title), message, errorCode);
	}

	private void showTimeoutConfirmDialog(int tunnelMethod) {
		String title = getResources().getString(R.string.connection_timeout_title);
		String message = "";
		String errorCode = ErrorCodeUtil.getErrorCode(
				1,
				tunnelMethod / 2,
				4,
				4,
				0, mRouter.getInfoMask());
		message += title;
		showReconnectMessageDialog(getResources().getString(R.string.connection_timeout_title), message, errorCode);

	}

	/**
	 * msg.what picks the code. Values 2 and 3 give the same code, which includes the last
	 * sub-error code. Any other value leaves errorCode null.
	 */
	private void showBadServerDialog(int what, int tunnelMethod) {
		String title = getResources().getString(R.string.badServer);
		String message = "";
		String errorCode = null;
		if (what == 0) {
			errorCode = ErrorCodeUtil.getErrorCode(
					1,
					tunnelMethod / 2,
					2,
					5,
					0, mRouter.getInfoMask());
		} else if (what == 1) {
			errorCode = ErrorCodeUtil.getErrorCode(
					1,
					tunnelMethod / 2,
					2,
					6,
					0, mRouter.getInfoMask());
		} else if (what == 2) {
			errorCode = ErrorCodeUtil.getErrorCode(
					1, tunnelMethod / 2,
					2,
					7,
					ErrorCodeUtil.getLastSubErrorCode(),
					mRouter.getInfoMask());
		} else if (what == 3) {
			errorCode = ErrorCodeUtil.getErrorCode(
					1, tunnelMethod / 2,
					2,
					7,
					ErrorCodeUtil.getLastSubErrorCode(),
					mRouter.getInfoMask());
		}
		message += title;
		showReconnectMessageDialog(getResources().getString(R.string.reconnect), message, errorCode);
	}

	private void showMaxConnectionDialog(int tunnelMethod) {

		String title = getResources().getString(R.string.max_no_errmsg);
		String message = "";
		String errorCode = ErrorCodeUtil.getErrorCode(
				1, tunnelMethod / 2,
				2, 4,
				0, mRouter.getInfoMask());
		message += title;
		showReconnectMessageDialog(getResources().getString(R.string.maxNumberTitile), message, errorCode);
	}

	/**
	 * Only what 2 or 3 set a code; otherwise it stays null when passed on.
	 */
	private void showUnexpectedDialog(int tunnelMethod, int what) {
		String title = getResources().getString(R.string.badServer);
		String message = "";
		String errorCode = null;
		if (what == 2) {
			errorCode = ErrorCodeUtil.getErrorCode(
					1,
					tunnelMethod / 2,
					2,
					1,
					0, mRouter.getInfoMask());
		} else if (what == 3) {
			errorCode = ErrorCodeUtil.getErrorCode(
					1, tunnelMethod / 2,
					2,
					1,
					ErrorCodeUtil.getLastSubErrorCode(),
					mRouter.getInfoMask());
		}
		message += title;
		showReconnectMessageDialog(getResources().getString(R.string.reconnect), message, errorCode);
	}

	private void showConnectErrorDialog(int tunnelMethod, int what) {
		String title = getResources().getString(R.string.InternalError);
		String message = "";
		String errorCode = ErrorCodeUtil.getErrorCode(
				1,
				tunnelMethod/2,
				2,
				8,
				12,
				mRouter.getInfoMask());
		message += title;
		showReconnectMessageDialog(getResources().getString(R.string.reconnect), message, errorCode);
	}
	
	/**
	 * Cancel leaves the page. Restart clears the current user's account, password, redirect
	 * address and error listener, stores an encoded empty password with the remember flag off,
	 * logs out, and leaves the page.
	 */
	public void showConnectionFailedDialog() {
		final CustomTwoDialog dialog = new CustomTwoDialog(getContext());
		dialog.setMessage(
				getResources().getString(R.string.connection_failed_title),
				getResources().getString(R.string.connection_failed));
		dialog.setButtonText(R.string.cancel, R.string.restart);
		dialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				exitPage();
			}
		});
		dialog.getRightButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
					Users user = Users.getCurrentUser();
					user.setPid(0);
					user.setAccount(null);
					user.setPassword(null);
					user.setRedirectAddr(null);
					user.setOnErrorListener(null);

					/*
					 * Clear the saved password and the remember flag
					 */
					SharedPreferences preferences = getContext()
							.getSharedPreferences("dlink",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("password",
							DlinkUtils.encString(""));
					editor.putBoolean("isRemembered", false);
					// commit() writes the preferences synchronously, before logOut and the page
					// exit run.
					editor.commit();
					user.logOut();
					exitPage();
			}
		});
		if (isShowDialog()) {
			dialog.show();
		}
	}

	/**
	 * Asks before applying. On OK, the countdown dialog is shown with "applying", the
	 * save-and-reboot runs, and the Apply/Reset row is hidden.
	 */
	private void showApplyConfirmDialog() {
		final Dialog dialog = new Dialog(getContext(), R.style.popupDialog);
		dialog.setContentView(R.layout.routerdashboard_dialog);
		TextView txtTitle = ((TextView) dialog.getWindow().findViewById(
				R.id.txtTitle));
		txtTitle.setText(R.string.alert);
		TextView txtMessage = ((TextView) dialog.getWindow().findViewById(
				R.id.txtMessage));
		String message = getContext().getString(R.string.applyAlert);
		// Every "60" in the localized alert text is rewritten to "90" to match the 90-second
		// countdown.
		message = message.replace("60", "90");
		txtMessage.setText(message);
		Button ok = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				mRebootDialog.setMessage(getResources().getString(R.string.applying));
				showRebootDialog();
				saveConfigAndReboot();
				lnrApplyResetBtn.setVisibility(View.GONE);
			}
		});
		Button cancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		if (isShowDialog()) {
			dialog.show();
		}
	}

	private void showRebootConfirmDialog() {
		final Dialog dialog = new Dialog(getContext(), R.style.popupDialog);
		dialog.setContentView(R.layout.routerdashboard_dialog);
		TextView txtTitle = ((TextView) dialog.getWindow().findViewById(
				R.id.txtTitle));
		txtTitle.setText(R.string.alert);
		TextView txtMessage = ((TextView) dialog.getWindow().findViewById(
				R.id.txtMessage));
		String message = "";
		// The changed-settings text is used when there are pending changes, since the reboot will
		// also save them.
		if (RouterSettings.Instance().getSettingsChanged())
			message = getContext().getString(R.string.rebootAlertChanged);
		else
			message = getContext().getString(R.string.rebootAlert);

		message = message.replace("60", "90");
		txtMessage.setText(message);
		Button ok = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				mRebootDialog.setMessage(getResources().getString(R.string.rebooting));
				showRebootDialog();
				reboot();
				lnrApplyResetBtn.setVisibility(View.GONE);
			}
		});
		Button cancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		if (isShowDialog()) {
			dialog.show();
		}
	}

	/**
	 * On OK, the pending changes are dropped and the sections redrawn from the restored settings.
	 * The Apply/Reset row is then hidden.
	 */
	private void showResetConfirmDialog() {
		final Dialog dialog = new Dialog(getContext(), R.style.popupDialog);
		dialog.setContentView(R.layout.routerdashboard_dialog);
		((TextView) dialog.getWindow().findViewById(R.id.txtTitle))
				.setText(R.string.alert);
		((TextView) dialog.getWindow().findViewById(R.id.txtMessage))
				.setText(R.string.resetAlert);
		Button ok = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				RouterSettings.Instance().resetSettings();
				updateTextField();
				lnrApplyResetBtn.setVisibility(View.GONE);
			}
		});
		Button cancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		if (isShowDialog()) {
			dialog.show();
		}
	}

	/**
	 * Shown when back is pressed with unsaved changes. OK closes the connection and leaves the
	 * page, dropping the changes.
	 */
	private void showBackKeyConfirmDialog() {
		final Dialog dialog = new Dialog(getContext(), R.style.popupDialog);
		dialog.setContentView(R.layout.routerdashboard_dialog);
		((TextView) dialog.getWindow().findViewById(R.id.txtTitle))
				.setText(R.string.alert);
		((TextView) dialog.getWindow().findViewById(R.id.txtMessage))
				.setText(R.string.backkeyAlert);

		Button ok = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				close();
				exitPage();
			}
		});
		Button cancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		if (isShowDialog()) {
			dialog.show();
		}
	}

	/**
	 * Two-button error dialog: cancel or back leaves the page, and reconnect reruns initData. The
	 * error code is logged before the alive check, so it is sent even when the dialog is not
	 * shown.
	 */
	private void showReconnectMessageDialog(String title, String message,
			String errorCode) {
		final CustomTwoDialog dialog = new CustomTwoDialog(getContext());
		AdvancedDevice device = DeviceProvider.getInstance().getCurrentDevice();
		dialog.setMessage(title, message, "");
		dialog.setButtonText(R.string.cancel, R.string.reconnect);
		dialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				exitPage();
			}
		});
		dialog.getRightButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				reConnect();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				exitPage();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		LoggingUtil.sendLogging(device, errorCode, getContext());
		if (isShowDialog()) {
			dialog.show();
		}
	}

	/**
	 * Dialogs are only shown while isAlive() reports the page alive.
	 */
	private boolean isShowDialog() {
		return isAlive();
	}

	/**
	 * Always notifies the responder to show the default page. Only on phones is this page stopped
	 * as well.
	 */
	private void exitPage() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("defaultPage", true);
		notifyResponder(bundle);
		if (!DeviceInfo.isTablet(context))
			stopPage();
	}

	/**
	 * Back is always consumed. With unsaved changes it asks for confirmation first; otherwise it
	 * closes and leaves. Other keys go to PageView.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (RouterSettings.Instance().getSettingsChanged()) {
				showBackKeyConfirmDialog();
			} else {
				close();
				exitPage();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
