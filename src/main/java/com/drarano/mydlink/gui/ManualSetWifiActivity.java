/*
 * Lets the user type an SSID, pick a security mode and cipher, and enter a password, then sends
 * these settings to the camera whose MAC arrives in the "mac" extra. The camera type decides how
 * the chosen mode is written into the shared WirelessInfo. Once the camera accepts the settings,
 * AP mode is closed and a handler message moves the phone onto the same network. A DCP scan then
 * looks for the camera by MAC and opens SetPasswordActivity when it appears with a device number.
 * Failures lead to a retry dialog, the no-camera screen or, after repeated result-code-11 returns,
 * the failed-camera screen.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.dialog.LoadingProgressDialog;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.UiHelper;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.controller.WirelessController;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.WirelessInfo;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.WiFiConnecter;

import java.lang.ref.WeakReference;

public class ManualSetWifiActivity extends Activity implements View.OnClickListener {
	/**
	 * Order matters: SecurityRadioOnClick maps the dialog position straight into this array, and
	 * its stored index is the item checked when the dialog reopens.
	 */
	private static final String[] securityModes =
			new String[] {"None", "WEP","WPA-PSK", "WPA2-PSK"};
	private static final String[] cipherTypes =
			new String[] {"AES", "TKIP"};
	/**
	 * Choices offered for WEP; CipherRadioOnClick hides the password row for "Open" and shows it
	 * for "Shared Key".
	 */
	private static final String[] cipherTypes_wep =
			new String[] {"Open", "Shared Key"};

	/**
	 * What code of the message that closeAPMode posts and ActivityHandler consumes.
	 */
	private final static int MOBILE_CONNECT_WIFI = 3;
	private EditText ssidEt;
	private EditText pwdEt;
	private TextView security, cipher;
	private RelativeLayout securityLayout, cipherLayout;
	private RelativeLayout mTitleBar;
	private LinearLayout pwdLayout;
	private Button done;
	/**
	 * Each listener starts at index 0 and keeps the last chosen position, so its dialog reopens
	 * with that item checked.
	 */
	private SecurityRadioOnClick securityOnClick = new SecurityRadioOnClick(0);
	private CipherRadioOnClick cipherOnClick = new CipherRadioOnClick(0);
	private CipherForWPARadioOnClick cipherWpaOnClick = new CipherForWPARadioOnClick(0);

	private CameraController mController;
	private AdvancedDevice mDevice;
	private WirelessInfo wirelessInfo;
	private CustomTwoDialog deviceConnectRouterDialog;
	/**
	 * Static, so one instance is shared across activity instances; showConnectingProgressDialog
	 * creates it once and ActivityHandler dismisses it.
	 */
	private static Dialog mConnPd;
	private String mac;
	/**
	 * Set once onAddDCPDevices reports the camera, so later scan callbacks do not attach or
	 * navigate a second time.
	 */
	private boolean isFind;
	/**
	 * Counts result-code-11 returns in onActivityResult; the fourth such return goes to the
	 * failed-camera screen instead of rescanning.
	 */
	private int retryCount = 0;
	/**
	 * Finished scans without a hit; reset to 0 whenever the camera is found.
	 */
	private int scanCount = 0;
	/**
	 * Created on the main thread, so messages posted from controller callbacks are handled on the
	 * UI thread.
	 */
	private final ActivityHandler mHandler = new ActivityHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_manual_set_wireless);
		// Views must exist before initData, because updateWireless reads the security, cipher and
		// text fields.
		initViews();
		initData();
		initListener();
	}
	
	private void initData() {
		mac = getIntent().getStringExtra("mac");
		// initData relies on a device being present in the local DCP list for this MAC.
		DCPDevice currentDCPDevice = DlinkUtils.getDCPDeviceInLocalListByMac(mac);
		mDevice = currentDCPDevice.dcpDeviceToAdvancedDevice();
		wirelessInfo = new WirelessInfo();
		// Fills wirelessInfo from the still-empty form so it holds the initial values before any
		// listener uses it.
		updateWireless();
  }

	private void initViews() {
		ssidEt=(EditText)findViewById(R.id.ssid_et);
		pwdEt=(EditText)findViewById(R.id.passwordEt);
		security=(TextView)findViewById(R.id.security_mode_name);
		cipher=(TextView)findViewById(R.id.cipher_tpye_name);
		securityLayout=(RelativeLayout)findViewById(R.id.security_mode);
		cipherLayout=(RelativeLayout)findViewById(R.id.cipher_type);
		mTitleBar = (RelativeLayout)findViewById(R.id.wireless_setting_title_layout);
		pwdLayout = (LinearLayout) findViewById(R.id.password_ll);
		done=(Button)findViewById(R.id.done_btn);
		// Built once and reused for every send failure; Close has an empty handler, while Retry
		// calls setDeviceWireless, which re-reads the form.
		this.deviceConnectRouterDialog = new CustomTwoDialog.Builder(this)
		.setMessage(this.getString(R.string.connection_failed_title),this.getString(R.string.device_connect_router_desc))
		.setLeftButton(this.getString(R.string.close), new CustomTwoDialog.OnClickListener() {

			@Override
			public void onClick(CustomTwoDialog dialog, View view) {

			}
		})
		.setRightButton(this.getString(R.string.retry), new CustomTwoDialog.OnClickListener() {

			@Override
			public void onClick(CustomTwoDialog dialog, View view) {
				setDeviceWireless();
			}
		})
		.create();
		// Done starts disabled until the text listeners see a non-empty SSID and a password that
		// passes the format check.
		updateDoneBtn(false,false);
	}
	
	private void initListener() {
		securityLayout.setOnClickListener(this);
		cipherLayout.setOnClickListener(this);
		done.setOnClickListener(this);
		ssidEt.addTextChangedListener(new TextWatcher() {
			// Keeps the latest SSID text from onTextChanged so afterTextChanged can test its
			// length.
			private CharSequence temp;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void afterTextChanged(Editable s) {
				// With the password row hidden (None, or WEP with Open) only the SSID matters;
				// otherwise the typed password must also pass the format check.
				if(pwdLayout.getVisibility()==View.VISIBLE)
					updateDoneBtn(temp.length()>0 , DlinkUtils.verfiyWifiPasswordFormat(mDevice, wirelessInfo, pwdEt.getText()));
				else
					updateDoneBtn(temp.length()>0, true);
			}
		});
		
		pwdEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void afterTextChanged(Editable s) {
				// Password edits re-check both fields; the SSID must be non-empty.
				updateDoneBtn(!TextUtils.isEmpty(ssidEt.getText()), DlinkUtils.verfiyWifiPasswordFormat(mDevice, wirelessInfo, s));
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.done_btn: {
				// Concatenating with "" turns the Editable into a String; an empty SSID does
				// nothing. The progress dialog goes up first because the outcome arrives later
				// through callbacks.
				if(!"".equals(ssidEt.getText()+"")){
					showConnectingProgressDialog(R.string.progressLoadSettings);
					setDeviceWireless();
				}
			}
			break;
			case R.id.security_mode: {
				showSecurityDialog();
			}
			break;
			case R.id.cipher_type: {
				// The list offered depends on the displayed security text; for None no dialog
				// opens.
				if("WPA-PSK".equals(security.getText()+"") || "WPA2-PSK".equals(security.getText()+"")){
					showCipherDialog();
				}else if("WEP".equals(security.getText()+"")){
					showCipherForWEPDialog(); 
				}
			}
			break;
			default:
			break;
		}
	}
	
	
	/**
	 * Uses cipherOnClick so a WEP choice also updates the password row and the Done state.
	 */
	private void showCipherForWEPDialog() {
		AlertDialog dialog=new AlertDialog.Builder(this)
           .setTitle(R.string.cipher_type)
           .setSingleChoiceItems(cipherTypes_wep, cipherOnClick.getIndex(), cipherOnClick)
           .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}})
           .create();
		dialog.show();
	}

	/**
	 * Copies the form into wirelessInfo. The cipher text is used only while the cipher TextView is
	 * visible; otherwise it is an empty string. Example: a NIPCA camera with WPA2-PSK and AES
	 * shown gets encryption_nipca "AES" and auth "WPA2-PSK"; an ALPHA camera with WPA2-PSK gets
	 * encryption "3". Camera types other than these three leave the encryption fields unchanged.
	 */
	private void updateWireless(){
		String cipherType = "";
		String securityMode = security.getText() + "";
		if(cipher.getVisibility() == View.VISIBLE){
			 cipherType = cipher.getText()+"";
  	}
		wirelessInfo.setPassword(pwdEt.getText()+"");
		wirelessInfo.setSsid(ssidEt.getText()+"");
		if(mDevice.get_camera_type() == CameraType.ALPHA){
			// toLowerCase lets this branch match the "None" entry from securityModes.
			if("none".equals(securityMode.toLowerCase())){
				wirelessInfo.setEncryption("0");
			}else if("WEP".equals(securityMode)){
				wirelessInfo.setEncryption("1");
			}else if("WPA-PSK".equals(securityMode) || "WPA2-PSK".equals(securityMode)){
				wirelessInfo.setEncryption("3");
			}
		}else if(mDevice.get_camera_type() == CameraType.NIPCA || mDevice.get_camera_type() == CameraType.APPRO){
			if("none".equals(securityMode.toLowerCase())){
				wirelessInfo.setEncryption_nipca("none");
			}else if("WEP".equals(securityMode)){
				wirelessInfo.setEncryption_nipca("WEP");
			}else if("WPA-PSK".equals(securityMode)){
				wirelessInfo.setEncryption_nipca(cipherType);
				wirelessInfo.setAuth("WPA-PSK");
			}else if("WPA2-PSK".equals(securityMode)){
				wirelessInfo.setEncryption_nipca(cipherType);
				wirelessInfo.setAuth("WPA2-PSK");
			}
		}
	}
	
	private void setDeviceWireless(){
		// Refreshing first makes a Retry from the failure dialog send the form's current values.
		updateWireless();
		WirelessController.getInstance().setDeviceWireless(wirelessInfo, new WirelessController.OnSetWirelessListener() {
			
			@Override
			public void onSetWirelessFinish() {
				// Stores the settings as the current Wi-Fi so closeAPMode's callback can read the
				// SSID and password back.
				WirelessController.getInstance().setCurrentWifi(wirelessInfo);
				closeAPMode();
			}
			
			@Override
			public void onSetWirelessFail() {
				// Both failure paths hide the LoadingProgressDialog and offer the retry dialog.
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
	private void showDialogs(Dialog dialog) {
		// Skips the show once the activity is finishing.
		if(!this.isFinishing())
		dialog.show();
	}

	private void dismissProgressDialog(){
		if(!this.isFinishing())
			LoadingProgressDialog.dismissDialog();
	}
	/**
	 * The result flag is ignored: the stored SSID and password are always placed at keys 0 and 1
	 * of a SparseArray and posted to mHandler, so the network switch happens on the main thread.
	 */
	private void closeAPMode(){
		WirelessController.getInstance().closeAPMode(
				new WirelessController.OnCloseAPModeListener() {
					@Override
					public void onCloseAPModeResult(boolean result) {
						WirelessInfo currentWifi = WirelessController.getInstance().getCurrentWifi();
						SparseArray<String> data = new SparseArray<String>();
						data.append(0, currentWifi.getSsid());
						data.append(1, currentWifi.getPassword());
						 mHandler.sendMessage(mHandler.obtainMessage(
										MOBILE_CONNECT_WIFI, data));
					}
				});
	}
	
	private static class ActivityHandler extends Handler {
		/**
		 * The weak reference lets the activity be collected while messages are pending; a message
		 * arriving after that is dropped.
		 */
		private final WeakReference<ManualSetWifiActivity> context;

		public ActivityHandler(ManualSetWifiActivity context) {
			this.context = new WeakReference<ManualSetWifiActivity>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			ManualSetWifiActivity activity = context.get();
			if (activity != null) {
				switch (msg.what) {
				case MOBILE_CONNECT_WIFI:
					// Hides the connecting dialog before the phone switches networks.
					if(mConnPd.isShowing()){
						mConnPd.dismiss();
					}
					SparseArray<String> data = (SparseArray<String>) msg.obj;
					if(data!=null){
						// Keys 0 and 1 hold the SSID and password placed there by closeAPMode.
						activity.mobileConnectWifi(activity, data.get(0), data.get(1));
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Builds the non-cancelable dialog only on the first call; later calls just set its text and
	 * show it.
	 */
	private void showConnectingProgressDialog(int messageId){
		if(mConnPd==null){
			mConnPd = new Dialog(this, R.style.custom_loading_progress_dialog);
			mConnPd.setContentView(R.layout.loading_dialog_view);
			mConnPd.setCancelable(false);
			mConnPd.setCanceledOnTouchOutside(false);
		}
		TextView msgTxt = (TextView) mConnPd.findViewById(R.id.loading_progress_text);
		msgTxt.setText(messageId);
		mConnPd.show();
	}
	/**
	 * Uses cipherWpaOnClick, which only changes the label and index; updateWireless reads the
	 * label when the form is sent.
	 */
	private void showCipherDialog() {
		AlertDialog dialog=new AlertDialog.Builder(this)
           .setTitle(R.string.cipher_type)
           .setSingleChoiceItems(cipherTypes, cipherWpaOnClick.getIndex(), cipherWpaOnClick)
           .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}})
           .create();
		dialog.show();
	}

	private void showSecurityDialog() {
		AlertDialog dialog=new AlertDialog.Builder(this)
           .setTitle(R.string.security_mode)
           .setSingleChoiceItems(securityModes, securityOnClick.getIndex(), securityOnClick)
           .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}})
           .create();
		dialog.show();
	}
	
	/**
	 * Enables Done only when both checks pass, and swaps the background to match.
	 */
	private void updateDoneBtn(boolean ssidFormat,boolean pwdFormat) {
		if(ssidFormat&&pwdFormat){
			done.setEnabled(true);
			done.setBackgroundResource(R.drawable.dialog_two_button_selector);
		}else{
			done.setEnabled(false);
			done.setBackgroundResource(R.drawable.dialog_two_button_gray);
		}
	}
	
	class CipherRadioOnClick implements DialogInterface.OnClickListener{
		private int index;
		public CipherRadioOnClick(int index){
			this.index=index;
		}
		public void setIndex(int index){
			this.index=index;
		}
		public int getIndex(){
			return index;
		}
		/**
		 * Open hides the password row and validates the literal "empty" in place of a password;
		 * Shared Key shows the row and validates the typed text.
		 */
		public void onClick(DialogInterface dialog,int positon) {
			
			String ciphertype=cipherTypes_wep[positon];
			cipher.setText(ciphertype);
			setIndex(positon);
			if("Open".equals(ciphertype)){
				pwdLayout.setVisibility(View.GONE);
				updateDoneBtn(TextUtils.isEmpty(ssidEt.getText())?false:true,DlinkUtils.verfiyWifiPasswordFormat(mDevice, wirelessInfo, "empty"));
			}else if("Shared Key".equals(ciphertype)){
				pwdLayout.setVisibility(View.VISIBLE);
				updateDoneBtn(TextUtils.isEmpty(ssidEt.getText())?false:true,DlinkUtils.verfiyWifiPasswordFormat(mDevice, wirelessInfo, pwdEt.getText()));
			}
			dialog.dismiss();
		}
	}
	
	class CipherForWPARadioOnClick implements DialogInterface.OnClickListener{
		private int index;
		public CipherForWPARadioOnClick(int index){
			this.index=index;
		}
		public void setIndex(int index){
			this.index=index;
		}
		public int getIndex(){
			return index;
		}
		public void onClick(DialogInterface dialog,int positon) {
			
			String ciphertype=cipherTypes[positon];
			cipher.setText(ciphertype);
			// Nothing else is updated here; the new cipher reaches wirelessInfo when the form is
			// sent.
			setIndex(positon);
			dialog.dismiss();
		}
	}
	
	class SecurityRadioOnClick implements DialogInterface.OnClickListener{
		private int index;
		public SecurityRadioOnClick(int index){
			this.index=index;
		}
		public void setIndex(int index){
			this.index=index;
		}

		public int getIndex(){
			return index;
		}
		public void onClick(DialogInterface dialog,int positon) {
			
			// The cipher row appears only for APPRO and NIPCA cameras with a secured mode, with a
			// preset label: TKIP for WPA-PSK, AES for WPA2-PSK and Open for WEP.
			String securityMode=securityModes[positon];
			security.setText(securityMode);
			setIndex(positon);
			if((mDevice.get_camera_type() == CameraType.APPRO || mDevice.get_camera_type() == CameraType.NIPCA)
					&& ("WPA-PSK".equals(securityMode) || "WPA2-PSK".equals(securityMode)|| "WEP".equals(securityMode))){
				cipherLayout.setVisibility(View.VISIBLE);
				if("WPA-PSK".equals(securityMode)){
					cipher.setText("TKIP");
				}else if("WPA2-PSK".equals(securityMode)){
					cipher.setText("AES");
				}else if("WEP".equals(securityMode)){
					cipher.setText("Open");
				}
           }else{
        	   cipherLayout.setVisibility(View.GONE);
           }
			// Runs after the labels are set, so wirelessInfo holds the new mode before the
			// password checks below.
			updateWireless();
			// None hides the password row and checks the literal "empty" instead of the typed
			// password.
			if ("None".equals(securityMode)) {
				pwdLayout.setVisibility(View.GONE);
				updateDoneBtn(TextUtils.isEmpty(ssidEt.getText())?false:true,DlinkUtils.verfiyWifiPasswordFormat(mDevice, wirelessInfo, "empty"));
			} else{
				pwdLayout.setVisibility(View.VISIBLE);
				updateDoneBtn(TextUtils.isEmpty(ssidEt.getText())?false:true,DlinkUtils.verfiyWifiPasswordFormat(mDevice, wirelessInfo, pwdEt.getText()));
			} 
			dialog.dismiss();
		}
	}
	
	/**
	 * Joins the network the camera was just given. Failure goes to the no-camera screen, success
	 * starts the DCP scan, and the start shows a non-cancelable exploring dialog.
	 */
	protected void mobileConnectWifi(final Context context, String ssid, String psd) {
		WiFiConnecter connecter = new WiFiConnecter(this);
		connecter.connect(ssid, psd, new WiFiConnecter.ActionListener() {
			@Override
			public void onFailure() {
				UiHelper.goToNoCamActivity(ManualSetWifiActivity.this);
			}

			@Override
			public void onSuccess(WifiInfo info) {
				dcpScanForWifiAp();
			}
			@Override
			public void onStarted(String ssid) {
				if(context!=null){
					LoadingProgressDialog.showCannotCancelLoadingProgress(context, R.string.exploring);
				}
			}
			@Override
			public void onFinished(boolean isSuccess) {
			}
		});
	}
	/**
	 * A device counts as found only once it has a non-empty device number. onAddDCPDevices can
	 * catch it mid-scan and stop the scan; otherwise onScanFinish checks the list and rescans.
	 * Example: the first scan misses, so scanCount is 1 and a rescan runs; the second misses, so
	 * scanCount is 2 and the no-camera screen opens.
	 */
	private void dcpScanForWifiAp(){
		Loger.d("CamConnectWifiActivity", "dcpScanForWifiAp");
		// Reset so each new scan, including retries from onActivityResult, can report the camera
		// again.
		isFind = false;
		DCPController.getInstance().startScanWifiAp(new DCPController.OnDCPScanListener() {
			
			@Override
			public void onScanFinish() {
				scanCount++;
				Loger.d("CamConnectWifiActivity", "onScanFinish");
				// Skipped when onAddDCPDevices has already handled the device.
				if(!isFind){
					DCPDevice dcpDevice = DlinkUtils.getDCPDeviceInLocalListByMac(mac);
					if(dcpDevice!=null && !"".equals(dcpDevice.getDeviceNumber())){
						scanCount = 0;
						DCPController.getInstance().attach(dcpDevice);
						goToSetDevicePwd();
					}else{
						if(scanCount<2){
							dcpScanForWifiAp();
						}else{
							if(LoadingProgressDialog.isDialogShowing())
								 dismissProgressDialog();
							UiHelper.goToNoCamActivity(ManualSetWifiActivity.this);
						}
					}
				}
			}
			
			@Override
			public void onAddDCPDevices() {
				DCPDevice dcpDevice = DlinkUtils.getDCPDeviceInLocalListByMac(mac);
				if (dcpDevice != null) {
				if (!isFind) {
					// Attaches as soon as the device is in the list, even before it has a device
					// number.
					DCPController.getInstance().attach(dcpDevice);
						if(!"".equals(dcpDevice.getDeviceNumber())){
							if(LoadingProgressDialog.isDialogShowing()){
								dismissProgressDialog();
							}
							scanCount = 0;
							isFind = true;
							DCPController.getInstance().stopScanWifiAp();
							goToSetDevicePwd();
						}
					}
				}
			}
		});
	}
	/**
	 * Finishes this activity so Back does not return to the Wi-Fi form.
	 */
	private void goToSetDevicePwd(){
		Intent intent = new Intent();
		intent.setClass(ManualSetWifiActivity.this, SetPasswordActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 11 rescans, counted across returns, until retryCount passes 3; code 22 opens
		// the device list. Other codes only reach the superclass.
		if(resultCode == 11){
			retryCount++;
			if(retryCount<=3){
				showProgressDialog();
				dcpScanForWifiAp();
			}else{
				UiHelper.goFailedCamActivity(this);
			}
		}else if(resultCode == 22){
			goToLocalList();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void goToLocalList(){
		Intent intent = new Intent();
		// Picks the tablet or phone main screen and passes discoveryDevices as true.
		if(DeviceInfo.isTablet(this)){
			intent.setClass(ManualSetWifiActivity.this, MainActivityForPad.class);
		}else{
			intent.setClass(ManualSetWifiActivity.this, MainActivityForPhone.class);
		}
		intent.putExtra("discoveryDevices", true);
		startActivity(intent);
		finish();
	}
	private void showProgressDialog(){
		if(!this.isFinishing()){
			LoadingProgressDialog.showCannotCancelLoadingProgress(this, R.string.exploring);
		}
	}
	/**
	 * Back finishes the activity, and the default key handling still runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
