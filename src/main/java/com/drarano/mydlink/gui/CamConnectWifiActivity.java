/*
 * Sends the network chosen on CamSelectWifiActivity, with the typed password, to the device held
 * in WirelessController, then follows the device onto that network. The chain runs
 * setDeviceWireless, then closeAPMode, then mobileConnectWifi joins the phone to the same network,
 * and onSuccess starts a DCP scan. If the current DCP device is found in the local list, the scan
 * opens the main local list; otherwise it opens NoCamActivity. The currentWifi field mirrors
 * WirelessController's current Wi-Fi and is refreshed when the selection screen returns; onDestroy
 * clears that shared selection and list. Dialogs are built once in onCreate and shown only while
 * the activity is not finishing.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CommonDialogUtils;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.dialog.LoadingProgressDialog;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.controller.WirelessController;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.WirelessInfo;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.PhoneStateUtil;
import com.drarano.mydlinkbase.util.WiFiConnecter;

public class CamConnectWifiActivity extends Activity implements WiFiConnecter.ActionListener {
	/**
	 * The network the device should join, read from WirelessController. While it is null the next
	 * button stays disabled, so the send step cannot start without a selection.
	 */
	private WirelessInfo currentWifi;
	
	private TextView camSsid;
	private EditText camPassword;

	private LinearLayout camSsidLayout;
	private LinearLayout camWifiPasswordLayout;
	
	private Button nextButton;
	
	private CustomOneDialog noInternetForLocalDialog;
	private CustomTwoDialog deviceConnectRouterDialog;
	private CustomTwoDialog airModeDialog;
	
	/**
	 * Reset by each dcpScanForWifiAp call and set once onAddDCPDevices has navigated, so
	 * onScanFinish does not navigate again.
	 */
	private boolean isFind = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cam_connect_wifi);
		setOrientation();
		
		initDialogs();
		// Views are looked up before initDatas and initListeners, which both use these fields.
		initViews();
		initDatas();
		initListeners();
	}
	
	/**
	 * 設置當前螢幕方向
	 */
	private void setOrientation() {
		if (DeviceInfo.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  // landscape screen
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   // portrait screen
		}
	}
	
	/**
	 * 初始化相關Dialog
	 */
	private void initDialogs() {
		noInternetForLocalDialog = CommonDialogUtils.createNoInternetForLocalDialog(this);
		
		String deviceConnectRouterDesc = getString(R.string.device_connect_router_desc);
		deviceConnectRouterDialog = new CustomTwoDialog.Builder(this).setMessage(getString(R.string.connection_failed_title), deviceConnectRouterDesc).setLeftButton(getString(R.string.close), new CustomTwoDialog.OnClickListener() {

			@Override
			public void onClick(CustomTwoDialog dialog, View view) { }

		}).setRightButton(getString(R.string.retry), new CustomTwoDialog.OnClickListener() {

			@Override
			public void onClick(CustomTwoDialog dialog, View view) {
				setWifiInfoToBabyCamAndConnectWifi();
			}
		}).create();
		
		airModeDialog = CommonDialogUtils.createAirModeDialog(this);
	}
	
	private void showDialogs(Dialog dialog) {
		// Dialogs are skipped once the activity is finishing, because there is no window left to
		// show them on.
		if (!isFinishing()) {
			dialog.show();
		}
	}
	
	/**
     * 主要判斷目前本機是否有網路
     * 
     * @return true: 有網路 false: 沒網路
     */
	private boolean isNetworkAvailableForLocal() {
		boolean isNetworkAvailableForLocal = false;
		
		// Unlike the input screen, this check asks hasInternet rather than only whether Wi-Fi is
		// on.
		if (!PhoneStateUtil.hasInternet(this)) {
			if (PhoneStateUtil.isAirplaneModeOn(this)) {
				showDialogs(airModeDialog);
			} else {
				showDialogs(noInternetForLocalDialog);
			}
		} else {
			isNetworkAvailableForLocal = true;
		}
		
		return isNetworkAvailableForLocal;
	}
	
	/**
	 * 初始化元件
	 */
	private void initViews() {
		camSsid = (TextView) findViewById(R.id.babycam_wifi_ssid);
		camPassword = (EditText) findViewById(R.id.babycam_wifi_passowrd);
		
		camSsidLayout = (LinearLayout) findViewById(R.id.babycam_wifi_ssid_layout);
		camWifiPasswordLayout = (LinearLayout) findViewById(R.id.babycam_wifi_password_layout);
		
		nextButton = (Button) findViewById(R.id.babycam_connect_wifi_next);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * 初始化元件內容與狀態
	 */
	private void initDatas() {
		currentWifi = WirelessController.getInstance().getCurrentWifi();
		
		if (currentWifi != null) {
			camSsid.setText(currentWifi.getSsid());
			camPassword.setText("");

			// The password row is shown only for secured networks, as decided by isWifiOpen.
			camWifiPasswordLayout.setVisibility(!isWifiOpen() ? View.VISIBLE : View.GONE);

			boolean enable = getNextButtonEnable(null);
			setNextBtnEnable(enable);
		} else {
			camSsid.setText(R.string.ssid);
			camWifiPasswordLayout.setVisibility(View.GONE);
			setNextBtnEnable(false);
		}
	}
	
	/**
	 * 初始化元件監聽事件
	 */
	private void initListeners() {
		camPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (currentWifi != null) {
					setNextBtnEnable(getNextButtonEnable(s));
				}
			}
		});

		camSsidLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToSelectWifiActivity();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isNetworkAvailableForLocal()) {
					setWifiInfoToBabyCamAndConnectWifi();
				}
			}
		});
	}
	
	private boolean isWifiOpen() {
		// Encryption code "0" is treated as an open network, and getNextButtonEnable treats "1" as
		// WEP.
		return "0".equals(currentWifi.getEncryption());
	}
	
	private boolean getNextButtonEnable(CharSequence s) {
		// An open network is always enabled. With s null, after loading or a new selection, WEP
		// starts disabled and other secured types start enabled. With typed text, WEP needs
		// exactly 5 or 13 characters (abcde enables, abcdef does not) and other types accept any
		// length.
		boolean enable = true;
		
		if (isWifiOpen() == false) {
			boolean isWep = "1".equals(currentWifi.getEncryption());
			// WEP密碼長度須為5或13
			enable = (s == null) ? (isWep == false) : ((isWep == true) ? ((s.length() == 5) || (s.length() == 13)) : true);
		}
		
		return enable;
	}
	
	/**
	 * 把從選取wifi頁面得到的Wifi Name連同使用者輸入的密碼傳送給Baby Cam
	 */
	private void setWifiInfoToBabyCamAndConnectWifi() {
		showProgressDialog();
		// Concatenating with an empty string turns the Editable into a String before it is stored
		// on the selected network.
		currentWifi.setPassword("" + camPassword.getText());
		
		WirelessController.getInstance().setDeviceWireless(currentWifi, new WirelessController.OnSetWirelessListener() {
			
			@Override
			public void onSetWirelessFinish() {
				DeviceProvider.getInstance().getCurrentDevice();
				// After the device accepts the settings it is told to leave AP mode. The phone
				// then joins the router whatever the close result is.
				closeAPMode();
			}
			
			@Override
			public void onSetWirelessFail() {
				// A rejected setting and bad parameters both end at the same retry dialog, which
				// resends through this method.
				dismissProgressDialog();
				showDialogs(deviceConnectRouterDialog);
			}
			
			@Override
			public void onErrorParams() {
				dismissProgressDialog();
				showDialogs(deviceConnectRouterDialog);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on resultCode only, whichever activity returned: 11 rescans, 22 opens the local
		// list, and 13 reloads the selection.
		if (resultCode == 11) {
			showProgressDialog();
			dcpScanForWifiAp();
		} else if (resultCode == 22) {
			goToLocalList();
		} else if (resultCode == 13) {
			// The selection screen stored its choice in WirelessController, so the field, SSID
			// label, password row and button state are refreshed from it.
			currentWifi = WirelessController.getInstance().getCurrentWifi();
			camSsid.setText(currentWifi.getSsid());
			camWifiPasswordLayout.setVisibility(isWifiOpen() ? View.GONE : View.VISIBLE);
			boolean enable = getNextButtonEnable(null);
			setNextBtnEnable(enable);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 跳入MainActivityFor進行Local List
	 */
	private void goToLocalList() {
		Intent intent = new Intent();
		
		if (DeviceInfo.isTablet(this)) {
			intent.setClass(this, MainActivityForPad.class);
		} else {
			intent.setClass(this, MainActivityForPhone.class);
		}
		
		intent.putExtra("discoveryDevices", true);
		startActivity(intent);
		// Finishing removes this screen, so going back does not return to the setup flow.
		finish();
	}
	
	/**
	 * 跳入未設置Cam page
	 */
	private void goToNoCamActivity() {
		Intent intent = new Intent();
		intent.setClass(this, NoCamActivity.class);
		// Started for result so that any code it returns reaches onActivityResult.
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Wifi裝置執行關閉AP mode
	 */
	private void closeAPMode() {
		WirelessController.getInstance().closeAPMode(new WirelessController.OnCloseAPModeListener() {
			
			@Override
			public void onCloseAPModeResult(boolean result) {
				mobileConnectWifi();
			}
		});
	}
	
	/**
	 * 開始搜尋Wifi AP
	 */
	private void dcpScanForWifiAp() {
		Loger.d("CamConnectWifiActivity", "dcpScanForWifiAp");
		
		isFind = false;
		
		DCPController.getInstance().startScanWifiAp(new DCPController.OnDCPScanListener() {

			@Override
			public void onScanFinish() {
				Loger.d("CamConnectWifiActivity", "onScanFinish");
				
				if (LoadingProgressDialog.isDialogShowing()) {
					dismissProgressDialog();
				}
				
				// If no device was handed off while scanning, this picks the local list when the
				// current DCP device is already in it, otherwise NoCamActivity.
				if (!isFind) {
					// 當前wifi設備
					DCPDevice currentDCPDevice = WirelessController.getInstance().getCurrentDCPDevice();
					// 當前wifi設備是否已經在Local list
					boolean isDCPDeviceInLocalList = DlinkUtils.isDCPDeviceInLocalList(currentDCPDevice);
					
					if (isDCPDeviceInLocalList) {
						// 當前wifi設備已經在Local list
						goToLocalList();
					} else {
						// 當前wifi設備還沒在Local list
						goToNoCamActivity();
					}
				}
			}

			@Override
			public void onAddDCPDevices() {
				Loger.d("CamConnectWifiActivity", "onAddDCPDevices");
				
				// 當前wifi設備
				DCPDevice currentDCPDevice = WirelessController.getInstance().getCurrentDCPDevice();
				// 當前wifi設備是否已經在Local list
				boolean isDCPDeviceInLocalList = DlinkUtils.isDCPDeviceInLocalList(currentDCPDevice);
				
				// Each added device re-checks the current DCP device. The first time it appears in
				// the local list, the scan is stopped and the local list opens.
				if (isDCPDeviceInLocalList) {
					if (!isFind) {
						isFind = true;
						
						if (LoadingProgressDialog.isDialogShowing()) {
							dismissProgressDialog();
						}
						
						DCPController.getInstance().stopScanWifiAp();
						
						goToLocalList();
					}
				}
			}
		});
	}
	
	/**
	 * 跳入選取wifi list頁面
	 */
	private void goToSelectWifiActivity(){
		// The password is cleared because it belonged to the previous network; the request code is
		// 13.
		camPassword.setText("");
		Intent intent = new Intent();
		intent.setClass(this, CamSelectWifiActivity.class);
		startActivityForResult(intent, 13);
	}
	
	/**
	 * 嘗試連接上在選取wifi list頁面選到的設備
	 */
	protected void mobileConnectWifi() {
		// Reads the network from WirelessController rather than the field, using the password
		// stored on it before sending.
		WirelessInfo currentWifi = WirelessController.getInstance().getCurrentWifi();
        new WiFiConnecter(this).connect(currentWifi.getSsid(), currentWifi.getPassword(), this);
	}
	
	/**
	 * 設置下一步按鈕是否可用
	 */
	private void setNextBtnEnable(boolean isNext) {
		nextButton.setEnabled(isNext);
		nextButton.setBackgroundResource(isNext ? R.drawable.bottom_button_selector : R.color.main_tab_gray);
	}
	
	/**
	 * 關閉Loading Progress Dialog
	 */
	private void dismissProgressDialog(){
		Loger.d(CamConnectWifiActivity.class.getSimpleName(), "dismissProgressDialog");
		if (!isFinishing()) {
			LoadingProgressDialog.dismissDialog();
		}
	}
	
	/**
	 * 顯示Loading Progress Dialog
	 */
	private void showProgressDialog(){
		if (!isFinishing()) {
			LoadingProgressDialog.showCannotCancelLoadingProgress(this, R.string.exploring);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clears shared controller state so a later visit starts with no network list and no
		// selection.
		WirelessController.getInstance().getCurrentWifiList().clear();
		WirelessController.getInstance().setCurrentWifi(null);
		super.onDestroy();
	}

	@Override
	public void onStarted(String ssid) {
		
	}

	@Override
	public void onSuccess(WifiInfo info) {
		Loger.d(CamConnectWifiActivity.class.getSimpleName(), "WIFI onSuccess");
		// The phone is now on the router, so it scans there for the device that was just
		// configured.
		dcpScanForWifiAp();
	}

	@Override
	public void onFailure() {
		Loger.d(CamConnectWifiActivity.class.getSimpleName(), "WIFI onFailure");
		dismissProgressDialog();
		// If the phone cannot join the router, it goes straight to NoCamActivity without scanning.
		goToNoCamActivity();
	}

	@Override
	public void onFinished(boolean isSuccessed) {
		
	}
}
