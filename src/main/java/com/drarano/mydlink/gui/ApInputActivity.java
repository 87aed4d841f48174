/*
 * Lets the user type a Wi-Fi name and password, joins the phone to that network with
 * WiFiConnecter, then runs a DCP scan for a Wi-Fi AP device reachable on it. The
 * WiFiConnecter.ActionListener callbacks drive the flow: onStarted shows a non-cancelable loading
 * dialog, onSuccess starts the scan, and onFailure shows a connect-failure dialog with retry. When
 * the scan yields a device, it is stored in WirelessController and CamConnectWifiActivity is
 * started. The isFind flag stops the scan-finish path from repeating a hand-off already made when
 * the device was added. Dialogs are created by integer id through showDialog and onCreateDialog.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.dialog.LoadingProgressDialog;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.controller.WirelessController;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.PhoneStateUtil;
import com.drarano.mydlinkbase.util.WiFiConnecter;
import com.farproc.wifi.connecter.Wifi;

/**
 *	使用者手動輸入Wifi Name, Password.
 */
public class ApInputActivity extends Activity implements WiFiConnecter.ActionListener {
	
	// 當手機飛航模式開啟且無本地端網路時，提醒使用者是否要關閉飛航模式
	public final static int AIR_MODE_DIALOG = 0;
	// 當無本地端網路時提醒使用者目前無網路連線
	public final static int NO_INTERNET_FOR_LOCAL_DIALOG = 1;
	// Babycam等待連結WiFi
	public final static int BABY_CAM_WAITING_DIALOG = 2;
	// 當掃描不到DCP Ap時
	public final static int NOT_FIND_BABY_CAM_DIALOG = 3;
	// 建立連線失敗
	public final static int CONNECT_FAILURE_DIALOG = 4;
	// DCP Scan DCPDevice Failure
	public final static int DCP_SCAN_FAILURE_DIALOG = 5;

	/**
	 * 20000 ms, which is twenty seconds.
	 */
	private final static int BABYCAM_WAITTING_TIME = 20000;

	private EditText etSsid;
	private EditText etPwd;
	private Button done_btn;
	
	/**
	 * Reset to false at the start of each findWifiAp call and set once onAddDCPDevices has
	 * navigated, so onScanFinish does not navigate a second time.
	 */
	private boolean isFind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because findViewById looks views up in it.
		setContentView(R.layout.activity_ap_input);
		setOrientation();
		initViews();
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
	 * 初始化元件
	 */
	private void initViews() {
		etSsid = (EditText) findViewById(R.id.et_ssid);
		etSsid.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Done is enabled only while the SSID field has text, and the password may stay
				// empty; an empty SSID grays the button again.
				if (TextUtils.isEmpty(s)) {
					done_btn.setEnabled(false);
					done_btn.setBackgroundResource(R.color.main_tab_gray);
				} else {
					done_btn.setEnabled(true);
					done_btn.setBackgroundResource(R.drawable.bottom_button_selector);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		etPwd = (EditText) findViewById(R.id.et_pwd);
		
		CheckBox checkBox = (CheckBox)findViewById(R.id.cb_show_password);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// After the input type changes to show or hide the password, the next line puts
				// the cursor back at the end of the text.
				etPwd.setInputType(isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				Selection.setSelection(etPwd.getText(), etPwd.length());
			}
		});
		
		done_btn = (Button) findViewById(R.id.done_btn);
		// Done starts disabled and gray to match the empty SSID field, and the watcher updates it
		// from then on.
		done_btn.setEnabled(false);
		done_btn.setBackgroundResource(R.color.main_tab_gray);
		done_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String ssid = etSsid.getText().toString();
				String password = etPwd.getText().toString();
				Loger.d(CamConnectWifiActivity.class.getSimpleName(), "WiFiConnecter Start...");
	            // The connect result comes back asynchronously through onStarted, onSuccess or
	            // onFailure on this activity.
	            new WiFiConnecter(ApInputActivity.this).connect(ssid, password, ApInputActivity.this);
			}
		});
	}
	
	/**
     * 主要判斷目前本機是否有網路
     * 
     * @return true: 有網路 false: 沒網路
     */
	private boolean isNetworkAvailableForLocal() {
		boolean isNetworkAvailableForLocal = false;
		
		// Only a Wi-Fi connection counts as local network here. Without Wi-Fi it shows the
		// airplane-mode dialog if airplane mode is on, otherwise the no-local-network dialog, and
		// returns false.
		if (!PhoneStateUtil.isWifi(this)) {
			if (PhoneStateUtil.isAirplaneModeOn(this)) {
				showDialog(AIR_MODE_DIALOG);
			}  else {
				showDialog(NO_INTERNET_FOR_LOCAL_DIALOG);
			}
		} else {
			isNetworkAvailableForLocal = true;
		}
		
		return isNetworkAvailableForLocal;
	}
	
	/**
	 * 開始搜尋Wifi AP
	 */
	private void findWifiAp() {
		// Clears the flag so a fresh scan can hand off again, for example after a retry.
		isFind = false;
		DCPController.getInstance().startScanWifiAp(new DCPController.OnDCPScanListener() {

			@Override
			public void onScanFinish() {
				Loger.d("ApInputActivity", "onScanFinish");
				
				if (LoadingProgressDialog.isDialogShowing()) {
					LoadingProgressDialog.dismissDialog();
				}
				
				// If no device was handed off while scanning, the Wi-Fi AP device is read once
				// more: null shows the scan-failure dialog with retry, otherwise the same hand-off
				// as in onAddDCPDevices runs.
				if (!isFind) {
					DCPDevice wifiApDevice = DlinkUtils.getWifiApDevice();
					
					if (wifiApDevice == null) {
						showDialog(DCP_SCAN_FAILURE_DIALOG);
					} else {
						// 找到了搜尋到的裝置，跳入選取wifi頁面
						AdvancedDevice device = wifiApDevice.dcpDeviceToAdvancedDevice();
						// The next screen reads the device back from WirelessController, so it
						// must be stored before startActivity.
						WirelessController.getInstance().setCurrentDCPDevice(wifiApDevice);
						WirelessController.getInstance().attach(device);
						Intent intent = new Intent();
						intent.setClass(ApInputActivity.this, CamConnectWifiActivity.class);
						intent.putExtra("discoveryDevices", true);
						startActivity(intent);
					}
				}
			}

			@Override
			public void onAddDCPDevices() {
				Loger.d("ApInputActivity", "onAddDCPDevices");
				
				DCPDevice wifiApDevice = DlinkUtils.getWifiApDevice();
				
				// This callback can run many times during one scan. Only the first call that finds
				// a Wi-Fi AP device while isFind is false stops the scan, dismisses the loading
				// dialog and navigates.
				if (wifiApDevice != null) {
					if (!isFind) {
						DCPController.getInstance().stopScanWifiAp();
						isFind = true;
						
						if (LoadingProgressDialog.isDialogShowing()) {
							LoadingProgressDialog.dismissDialog();
						}

						// 找到了搜尋到的裝置，跳入選取wifi頁面
						AdvancedDevice device = wifiApDevice.dcpDeviceToAdvancedDevice();
						WirelessController.getInstance().setCurrentDCPDevice(wifiApDevice);
						WirelessController.getInstance().attach(device);
						Intent intent = new Intent();
						intent.setClass(ApInputActivity.this, CamConnectWifiActivity.class);
						intent.putExtra("discoveryDevices", true);
						startActivity(intent);
					}
				}
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Only these two ids are built here. A managed dialog is created once per id and then
		// reused, so its texts are fixed at first show.
		switch (id) {
		case CONNECT_FAILURE_DIALOG:
			String connectionFailDescA = getString(R.string.mobile_connect_device_fail_desc_a);
			dialog = new CustomTwoDialog.Builder(this).setMessage(getString(R.string.connection_failed_title), connectionFailDescA).setLeftButton(getString(R.string.close), new CustomTwoDialog.OnClickListener() {

				@Override
				public void onClick(CustomTwoDialog dialog, View view) { }

			}).setRightButton(getString(R.string.retry), new CustomTwoDialog.OnClickListener() {

				@Override
				public void onClick(CustomTwoDialog dialog, View view) {
					// Retry re-reads the fields, so edits made after the failure are used.
					String ssid = etSsid.getText().toString();
					String password = etPwd.getText().toString();
		            WiFiConnecter connecter = new WiFiConnecter(ApInputActivity.this);
		            connecter.connect(ssid, password, ApInputActivity.this);
				}
			}).create();
			break;
		case DCP_SCAN_FAILURE_DIALOG:
			dialog = new CustomTwoDialog.Builder(this).setMessage(getString(R.string.dcp_scan_fail_title), getString(R.string.dcp_scan_fail_desc)).setLeftButton(getString(R.string.close), new CustomTwoDialog.OnClickListener() {

				@Override
				public void onClick(CustomTwoDialog dialog, View view) { }

			}).setRightButton(getString(R.string.retry), new CustomTwoDialog.OnClickListener() {

				@Override
				public void onClick(CustomTwoDialog dialog, View view) {
					// If the phone is already on the typed network, only the scan is repeated.
					// Otherwise it reconnects first, and onSuccess then leads back to findWifiAp.
					LoadingProgressDialog.showCannotCancelLoadingProgress(ApInputActivity.this, R.string.exploring);
					if (isConnectedToWifiAp()) {
						findWifiAp();
					} else {
						String ssid = etSsid.getText().toString();
						String password = etPwd.getText().toString();
			            WiFiConnecter connecter = new WiFiConnecter(ApInputActivity.this);
			            connecter.connect(ssid, password, ApInputActivity.this);
					}
				}
			}).create();
			break;
		}
		
		return dialog;
	}
	
	/**
	 * 檢查AP是否連接上SSID
	 * 
	 * @return true: connected, false: not connected
	 */
	private boolean isConnectedToWifiAp() {
		String ssid = etSsid.getText().toString();
		
		boolean isConnectedToWifiAp = false;
		WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		Loger.d("---mWifiInfo:" + mWifiInfo);
		
		if (mWifiInfo != null) {
			if (mWifiInfo.getSSID() != null) {
				// The current SSID may be reported either bare or wrapped in quotes, so both forms
				// are compared. A typed Home matches Home or its quoted form, but only while Wi-Fi
				// is connected.
				isConnectedToWifiAp = PhoneStateUtil.isWifiConnected(this)
						&& (mWifiInfo.getSSID().equals(ssid) || mWifiInfo.getSSID().equals(Wifi.convertToQuotedString(ssid)));
			}
		}
		
		return isConnectedToWifiAp;
	}

	@Override
	public void onStarted(String ssid) {
		// The loading dialog stays up through the connect and the following scan, and the scan
		// callbacks or onFailure dismiss it.
		LoadingProgressDialog.showCannotCancelLoadingProgress(this, R.string.exploring);
	}

	@Override
	public void onSuccess(WifiInfo info) {
		Loger.d("ApInputActivity", "WIFI onSuccess");
		
		findWifiAp();
	}

	@Override
	public void onFailure() {
		// The loading dialog is dismissed before the failure dialog so the two do not overlap.
		LoadingProgressDialog.dismissDialog();
		// 設置Wifi失敗，提示無法連接該裝置
		showDialog(CONNECT_FAILURE_DIALOG);
	}

	@Override
	public void onFinished(boolean isSuccessed) {
		
	}
	
}
