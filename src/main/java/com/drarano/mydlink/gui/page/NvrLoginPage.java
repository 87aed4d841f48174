/*
 * Shows a password login screen for the current NVR device, logs in through the shared
 * NvrController and turns each result into a page change or an error dialog. Building the page
 * inflates the layout, binds the device and registers mHandler with the controller, and then
 * autoConnect tries a stored password at once. connect puts up a cancellable progress dialog and
 * starts the login with the fixed user admin. mHandler then closes that dialog, re-enables the
 * login button and picks what to show from the AppEnum in msg.obj. The password is saved per
 * device number in the "dlink" preferences after a successful login and blanked after error code
 * 5.
 */
package com.drarano.mydlink.gui.page;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.DialogUtil;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlinkbase.controller.NvrController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;

public class NvrLoginPage extends PageView{
	private EditText mEdtPasswd;
	private TextView mDeviceName;
	private Button mBtnLogin;
	private AdvancedDevice mDevice;
	/**
	 * When false, the next timeout or device-not-ready result is dropped without a dialog.
	 * NVR_ERROR sets it to false and the timeout branch sets it back to true, so it suppresses
	 * only one such message.
	 */
	private boolean isNeedTimeOutPopup = true;
	private ProgressDialog mProgressDialog;
	/**
	 * Password that connect sends. It is set from the text field when Login is clicked, or from
	 * the stored value in autoConnect.
	 */
	private String password;
	KeyboardListenRelativeLayout relativeLayout;
	private TextView nulltextview;
	
	/**
	 * Each constructor must run initView before autoConnect, because initView (through initNvr)
	 * sets mDevice, which autoConnect reads to build its preference key.
	 */
	public NvrLoginPage(Context context) 
	{
		super(context);
		initView(getContext());
		autoConnect();
	}
	
	public NvrLoginPage(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initView(getContext());
		autoConnect();
	}
	
	public NvrLoginPage(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initView(getContext());
		autoConnect();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Focus goes to the password field but the soft keyboard is hidden, so the keyboard
		// appears only when the user taps the field.
		mEdtPasswd.requestFocus();
		hideKeyboard();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	// 用于显示有无输入法
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// What 0 comes from keyboard state -2 and shows nulltextview; any other value, here 1
			// from state -3, hides it.
			if(msg.what == 0)
			{
				nulltextview.setVisibility(View.VISIBLE);
			}
			else
			{
				nulltextview.setVisibility(View.GONE);
			}
		}
	};
	private void initView(Context c)
	{
		View page = LayoutInflater.from(c).inflate(R.layout.nvrloginview, null);
		addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mEdtPasswd = (EditText)page.findViewById(R.id.edtPassword);
		mDeviceName = (TextView)page.findViewById(R.id.txtNvrDeviceName);
		mBtnLogin = (Button)page.findViewById(R.id.btnLogin);
		nulltextview = (TextView)page.findViewById(R.id.nulltextview);
		relativeLayout = (KeyboardListenRelativeLayout) page.findViewById(R.id.keyboardRelativeLayout);
		hideKeyboard();
		initNvr();
		setListener();
	}
	
	private void setListener()
	{
		mBtnLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				hideKeyboard();
				// The button stays disabled until mHandler handles a result or Back cancels the
				// progress dialog, which stops repeated taps from starting duplicate logins.
				mBtnLogin.setEnabled(false);
				password = mEdtPasswd.getEditableText().toString();
				connect();
			}
		});
		
		// 开启键盘监听事件
		relativeLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener()
		{
			@Override
			public void onKeyboardStateChanged(int state)
			{
				// 将键盘状态分为隐藏键盘状态和弹出键盘状态
				switch (state)
				{
					case -2:
						// 利用handler处理
						handler.sendEmptyMessage(0);
						break;
					case -3:
						handler.sendEmptyMessage(1);
						break;
				}
			}
		});
	} 
	
	private void hideKeyboard() 
	{
		InputMethodManager im = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// 隐藏软键盘  
		im.hideSoftInputFromWindow(mEdtPasswd.getWindowToken(), 0);  
	}  
	
	private void autoConnect()
	{
		SharedPreferences  preferences = getContext().getSharedPreferences("dlink", 0);
		// Uses the same key as saveAccountInfo, the device number as a decimal string (42 becomes
		// "42"). A missing entry yields the default empty string.
		String lastPassword = DlinkUtils.showString(preferences.getString(""+mDevice.getMydlinkno(), ""));
		// An empty stored value, which is what a failed login writes, means no automatic attempt
		// is made.
		if(lastPassword != null && !lastPassword.equals(""))
		{
			mEdtPasswd.setText(lastPassword);
			password = lastPassword;
			connect();
		}
	}
	
	public void connect()
	{
		Loger.d("connect");
		hideKeyboard();   
		// 清除编辑框获得的焦点  
		mEdtPasswd.clearFocus();
		// Closes a dialog left over from an earlier attempt before the field is replaced, so only
		// one progress dialog stays on screen.
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		mProgressDialog = ProgressDialog.show(getContext(), null, getResources().getString(R.string.connecting) + " " + mDevice.getDeviceName() + "...");
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				boolean isConsumed = false;
				// Search is swallowed. Back cancels the attempt by stopping the controller's
				// connection and restoring the login button. Other keys go on to the dialog.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					isConsumed = true;
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					mBtnLogin.setEnabled(true);
					NvrController.getInstance().stopConnection();
					mProgressDialog.dismiss();
					isConsumed = true;
				}
				return isConsumed;
			}
		});
		mProgressDialog.show();
		// The user name is always admin; only the password varies.
		NvrController.getInstance().setNvrAuth("admin", password);
		NvrController.getInstance().login();
	}
	
	private void initNvr()
	{
		mDevice = DeviceProvider.getInstance().getCurrentDevice();
		// mHandler is handed to the controller here, and its switch is where login outcomes become
		// UI.
		NvrController.getInstance().init(getContext(), mHandler, mDevice);
		// The device name label is filled only on non-tablet devices.
		if(!DeviceInfo.isTablet(getContext())){
			mDeviceName.setText(mDevice.getDeviceName());
		}
	}
	
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			// Every outcome, success or error, closes the progress dialog and re-enables the
			// button before the switch picks a branch.
			if(mProgressDialog!=null){
				mProgressDialog.dismiss();
			}
			mBtnLogin.setEnabled(true);
			int method = msg.what;
			// Connection type value from the controller. The dialog helpers divide it by 2 with
			// integer division (3 gives 1) when building error codes.
			int tunnelMethod = NvrController.getInstance().getConnectTypeValue();
			AppEnum errorId = (AppEnum) msg.obj;
			switch (errorId) {
			case CONNECT_SUCCESS:
					showNvrListPage();
				break;
			case AIRPLANE_MODE:
				showAirModeDialog();
				break;
			case NO_INTERNET:
				showNoInternetDialog();
				break;
			case Tunnel_Establish_Fail:
				showRelayErrorDialog(tunnelMethod,method);
				break;
			case Tunnel_Msg_Not_Sent:
			case Tunnel_Server_Full:
			case Tunnel_Unexpected_Content:
			case Tunnel_Invalid_Information_1:
				showBadServerDialog(method,tunnelMethod);
				break;
			case Tunnel_Maximum_Connections:
				showMaxConnectDialog(tunnelMethod);
				break;
			case Tunnel_Establish_Time_Out:
			case Tunnel_Device_Not_Ready:
				if(isNeedTimeOutPopup){
					NvrController.getInstance().stopConnection();
					showTimeOutDialog(tunnelMethod, method);
				}
					isNeedTimeOutPopup = true;
					break;
			case VERIFY_FAIL:
				DialogUtil.getInstance().showVerifyDialog(getContext());
				break;
			case NVR_ERROR:
				isNeedTimeOutPopup = false;
				// Last error code 2 shows the version dialog. Code 5 stops the connection, blanks
				// both the field and the stored password, and shows the login-fail dialog. Code
				// 153 shows a toast, and any other code shows the bad-server dialog.
				if(ErrorCodeUtil.getLastErrorCode() == 2){
					showNvrVersionNotSupportDialog(tunnelMethod);
				}else if(ErrorCodeUtil.getLastErrorCode() == 5){
					NvrController.getInstance().stopConnection();
					mEdtPasswd.setText("");
					saveAccountInfo("");
					showLoginFailDialog(tunnelMethod,method);
				}else if(ErrorCodeUtil.getLastErrorCode() == 153){
					Toast.makeText(getContext(), R.string.camera_info_outofdate, Toast.LENGTH_LONG).show();
				}else{
					showBadServerDialog(method,tunnelMethod);
				}
				break;
			case DEVICE_OFFLINE:
			case DEVICE_REMOVED:
				Toast.makeText(getContext(), R.string.camera_info_outofdate, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
	
	private void showNvrListPage(){
		// Reads the edit text rather than the password member. Both hold the same value unless the
		// user edits the field after pressing Login.
		String passwd = mEdtPasswd.getEditableText().toString();
		saveAccountInfo(passwd);
		startPage(new NvrListPage(getContext()));
	}
	
	private void saveAccountInfo(String passwd){
		SharedPreferences preferences = getContext().getSharedPreferences("dlink", 0);
		SharedPreferences.Editor editor = preferences.edit();
		// Stored through DlinkUtils.encString and read back in autoConnect through
		// DlinkUtils.showString. commit writes synchronously before returning.
		editor.putString(Integer.toString(mDevice.getMydlinkno()),DlinkUtils.encString(passwd));
		editor.commit();
	}
	
	private void showNvrVersionNotSupportDialog(int tunnelMethod){
		ErrorCodeUtil.getErrorCode(1, tunnelMethod/2, 3, 2, 0, mDevice.getInfoMask());
		DialogUtil.getInstance().showReconnectMsgDialog(getContext(), getResources().getString(R.string.nvr_version_notsupport_msg) + "", null, mDevice, null);
	}
	
	private void showLoginFailDialog(int tunnelMethod,int method){
		final String errorString = getResources().getString(R.string.set_password_error_msg);
		ErrorCodeUtil.getErrorCode(1, tunnelMethod/2, 3, 5, 1, mDevice.getInfoMask());
		final CustomOneDialog oneDialog = new CustomOneDialog((Activity)getContext());
		oneDialog.setMessage(getResources().getString(R.string.loginFailedTitle), errorString + "");
		oneDialog.getmDoneButton().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						oneDialog.dismiss();
					}
				});
		// The dialog is shown only while the hosting activity is not finishing. These casts
		// require getContext to be an Activity.
		if (!((Activity)getContext()).isFinishing())
			oneDialog.show();
	}
	
	private void showAirModeDialog(){
		final Dialog dialog = new Dialog(getContext(), R.style.popupDialog);
		dialog.setContentView(R.layout.routerdashboard_dialog);
		dialog.setCanceledOnTouchOutside(false);
		TextView txtTitle = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.warning);
		TextView txtMessage = (TextView) dialog.getWindow().findViewById(R.id.txtMessage);
		txtMessage.setText(R.string.airplane_errmsg);
		Button btnSetting = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		btnSetting.setText(R.string.Settings);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				// dismiss runs only if startActivity returns normally. If starting the settings
				// screen throws, the stack trace is printed and the dialog stays open.
				try {
				    getContext().startActivity(intent);
				    dialog.dismiss();
				} catch (Exception ex) {
				    ex.printStackTrace();
				}
			}
		});
		Button OkButton = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
		OkButton.setText(R.string.ok);
		OkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	private void showNoInternetDialog(){
		final CustomOneDialog oneDialog = new CustomOneDialog((Activity)getContext());
		oneDialog.setMessage(R.string.wifi_disconnect_title, R.string.no_internet_errmsg);
		oneDialog.getmDoneButton().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						oneDialog.dismiss();
					}
				});
		if (!((Activity)getContext()).isFinishing())
			oneDialog.show();
	}
	
	private void showMaxConnectDialog(int tunnelMethod){
		String errorString = getResources().getString(R.string.max_no_errmsg);
		// Each error dialog builds a code from fixed numbers, the halved tunnel method and the
		// device's info mask, then passes that text to the reconnect dialog.
		String errorCodeString = ErrorCodeUtil.getErrorCode(1, tunnelMethod/2, 2, 4, 0, mDevice.getInfoMask());
		DialogUtil.getInstance().showReconnectMsgDialog(getContext(), errorString + "", getResources().getString(R.string.maxNumberTitile), mDevice, errorCodeString.toString());
	}
	
	private void showTimeOutDialog(int tunnelMethod,int method){
		// The timeout dialog is skipped once the page is no longer alive.
		if(isAlive()){
			String errorString = getResources().getString(R.string.connection_timeout_info);
			String errorCodeString = ErrorCodeUtil.getErrorCode(1, tunnelMethod/2, 2, 3, 1, mDevice.getInfoMask());
			DialogUtil.getInstance().showReconnectMsgDialog(getContext(), errorString + "", null, mDevice, errorCodeString.toString());
		}
	}
	
	private void showRelayErrorDialog(int tunnelMethod,int method){
		String errorString = getResources().getString(R.string.InternalError);
		String errorCodeString = ErrorCodeUtil.getErrorCode(1, tunnelMethod/2, 2, 8, 12, mDevice.getInfoMask());
		DialogUtil.getInstance().showReconnectMsgDialog(getContext(), errorString + "", getResources().getString(R.string.reconnect), mDevice, errorCodeString.toString());

	}
	
	private void showBadServerDialog(int method,int tunnelMethod){
		String errorString = getResources().getString(R.string.badServer);
		String errorCodeString = null;
		// Picks the fourth code argument from the method in msg.what: 0 gives 5, 1 gives 6 and 2
		// gives 1. Method 3 gives 7 and uses the last sub error code as the fifth argument.
		if(method == 0){
			errorCodeString = ErrorCodeUtil.getErrorCode(1, tunnelMethod/2, 2, 5, 0, mDevice.getInfoMask());
		}else if(method == 1){
			 errorCodeString = ErrorCodeUtil.getErrorCode(1, tunnelMethod/2, 2, 6, 0, mDevice.getInfoMask());
		}else if(method == 2){
			 errorCodeString = ErrorCodeUtil.getErrorCode(1, tunnelMethod/2, 2, 1, 0, mDevice.getInfoMask());
		}else if(method == 3){
			errorCodeString = ErrorCodeUtil.getErrorCode(1, tunnelMethod/2, 2, 7,ErrorCodeUtil.getLastSubErrorCode(), mDevice.getInfoMask());
		}
		DialogUtil.getInstance().showReconnectMsgDialog(getContext(), errorString + "", getResources().getString(R.string.reconnect), mDevice, errorCodeString.toString());
	}
	
	// KeyDown
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back is always reported as consumed. It notifies the responder with defaultPage set to
		// true and closes this page only on non-tablet devices. Other keys go to the superclass.
		boolean isConsumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Bundle data = new Bundle();
			data.putBoolean("defaultPage", true);
			notifyResponder(data);
			if (!DeviceInfo.isTablet(getContext()))
			{
				stopPage();
			}
		}
		else
			isConsumed = super.onKeyDown(keyCode, event);
		return isConsumed;
	}
	
}
