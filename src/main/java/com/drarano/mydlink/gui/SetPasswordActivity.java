/*
 * Lets the user enter a new password for the current device, then drives a chain of asynchronous
 * controller calls before moving on to time zone selection. The Next button stays disabled until
 * the text watcher accepts 6 to 30 ASCII characters with no spaces. Tapping it checks for Wi-Fi,
 * shows a progress dialog and sends the password. Each success callback starts the next step: set
 * the password, restart the web server, check internet, optionally switch to DHCP and restart the
 * network, then fetch network info and open TimeZoneListActivity. A set-password failure shows its
 * own dialog, and timeouts and restart failures show the connect-failure dialog; both first
 * dismiss the progress dialog, which also calls stopDCP.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CommonDialogUtils;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.dialog.LoadingProgressDialog;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.util.PhoneStateUtil;

public class SetPasswordActivity extends Activity {
	/**
	 * Taken from the controller's current device in initViews; it is read later to decide the DHCP
	 * branch.
	 */
	private DCPDevice device;
	private TextView deviceNameTV;
	private TextView mydlinkNoTV;
	private EditText passwordET;
	private Button mNextBtn;
	private CheckBox showPasswordBox;
	private CustomTwoDialog airModeDialog;
	private CustomOneDialog failToSetPasswordDialog;
	private CustomOneDialog failToConnectDeviceDialog;
	private CustomOneDialog noInternetForLocalDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifisetup_setpassword);


		// Dialogs are built before listeners exist, so the Wi-Fi check and the failure callbacks
		// always have an instance to show.
		initDialogs();
		initViews();
		initListeners();
	}

	private void initDialogs(){
		failToConnectDeviceDialog = CommonDialogUtils.createFailToConnectDevice(SetPasswordActivity.this);
		failToSetPasswordDialog = CommonDialogUtils.createFailToSetPassword(SetPasswordActivity.this);
		noInternetForLocalDialog = CommonDialogUtils.createNoInternetForLocalDialog(SetPasswordActivity.this);
		airModeDialog = CommonDialogUtils.createAirModeDialog(SetPasswordActivity.this);
	}


	/**
	 * Skips showing while the activity is finishing, since the window may already be gone.
	 */
	private void showDialogs(final Dialog dialog){
		if (!isFinishing()) {
			dialog.show();
		}
	}	

	private void initViews() {
		deviceNameTV = (TextView)findViewById(R.id.textview_devicename);
		mydlinkNoTV = (TextView)findViewById(R.id.textview_mydlinkno);
		passwordET = (EditText)findViewById(R.id.edittext_password);
		showPasswordBox = (CheckBox)findViewById(R.id.show_passoword_box);
		mNextBtn = (Button)findViewById(R.id.setpassword_next);
		device = DCPController.getInstance().getCurrentDCPDevice();
		DCPController.getInstance().attach(device);
		// The device starts this screen with an empty password; the real one is only sent through
		// setDevicePassword.
		device.setPassword("");

		deviceNameTV.setText(device.getDeviceName());
		mydlinkNoTV.setText(device.getDeviceNumber());

		// An empty field fails the length rule, so Next starts disabled until the watcher accepts
		// the text.
		setNextBtnEnable(false);
	}

	private void initListeners() {

		showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					passwordET.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable etable = passwordET.getText();
					// After each input-type switch the caret is placed after the last character,
					// so the user keeps typing at the end.
					Selection.setSelection(etable, etable.length());
				} else {
					passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					Editable etable = passwordET.getText();
					Selection.setSelection(etable, etable.length());
				}
			}
		});

		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without Wi-Fi nothing is sent; isNetworkAvailableForLocal has already shown the
				// matching dialog.
				if (isNetworkAvailableForLocal()) {
					showProgressDialog();
					setDevicePassword();
				}
			}
		});

		passwordET.setImeOptions(EditorInfo.IME_ACTION_DONE);

		passwordET.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;

			@Override
			public void afterTextChanged(Editable s) {
				// For example, 5 or 31 characters disable Next and stop here; 6 to 30 go on to the
				// character check.
				if (temp.length() < 6 || temp.length() > 30) {
					setNextBtnEnable(false);
					return;
				}

				// Any character above 127, or a space, disables Next and returns at once. For
				// example, "abc def" passes the length rule but is rejected at index 3.
				for (int i = 0; i < temp.length(); i++) {
					char amI = temp.charAt(i);
					if (amI <= 127 && amI != ' ') {
						setNextBtnEnable(true);
					}
					else {
						setNextBtnEnable(false);
						return;
					}
				}				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Stored here because afterTextChanged reads temp, and TextWatcher always calls
				// this method first.
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		passwordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
				boolean handled = false;  
				// Only the Done action hides the keyboard and reports handled; other actions
				// return false, so default handling continues.
				if (actionId == EditorInfo.IME_ACTION_DONE) {  
					InputMethodManager imm =  
					  (InputMethodManager)v.getContext()
					  .getSystemService(Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
					handled = true;  
				}  
				return handled;  
			}  
		});

	}

	private boolean isNetworkAvailableForLocal(){

		boolean isAvailable = false;
		// Off Wi-Fi, airplane mode gets its own dialog and any other case gets the no-internet
		// dialog; both return false.
		if (!PhoneStateUtil.isWifi(SetPasswordActivity.this)) {

			if(PhoneStateUtil.isAirplaneModeOn(SetPasswordActivity.this)){
				showDialogs(airModeDialog);
			}else{
				showDialogs(noInternetForLocalDialog);
			}

			isAvailable = false;
		} else {
			isAvailable = true;
		}

		return isAvailable;
	}

	@Override
	protected void onResume() {
		// The orientation lock is reapplied on every resume, not only on creation.
		if (DeviceInfo.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	private void setDevicePassword() {
		// Concatenating with "" turns the Editable into a String.
		String password = ""+passwordET.getText();
		DCPController.getInstance().setDevicePassword(password, new DCPController.OnSetPasswordListener() {

			@Override
			public void onSetPasswordTimeout() {
				showFailToConnectCameraAndStopDCP();
			}

			@Override
			public void onSetPasswordSuccess() {
				sendBroadcast(new Intent("com.drarano.mydlink.updateList"));
				String msg = getResources().getString(R.string.success_to_set_password);
				Toast.makeText(SetPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
				// The progress dialog is not dismissed on success; it stays up through the rest of
				// the chain.
				restartWebServer();
			}

			@Override
			public void onSetPasswordFail() {
				dismissProgressDialog();
				showDialogs(failToSetPasswordDialog);
			}
		});
	}

	private void restartWebServer() {
		// The flag pair here is the reverse of the one in restartNetwork; both lead to
		// checkInternetConnection on success.
		DCPController.getInstance().restartServer(true, false, new DCPController.OnRestartServerListener() {

			@Override
			public void onRestartServerTimeout() {
				showFailToConnectCameraAndStopDCP();
			}

			@Override
			public void onRestartServerSuccess() {
				checkInternetConnection();
			}

			@Override
			public void onRestartServerFail() {
				showFailToConnectCameraAndStopDCP();
			}
		});
	}

	private void restartNetwork() {
		DCPController.getInstance().restartServer(false, true, new DCPController.OnRestartServerListener() {

			@Override
			public void onRestartServerTimeout() {
				showFailToConnectCameraAndStopDCP();
				
			}

			@Override
			public void onRestartServerSuccess() {
				checkInternetConnection();
				
			}

			@Override
			public void onRestartServerFail() {
				showFailToConnectCameraAndStopDCP();
				
			}
		});
	}

	private void checkInternetConnection() {
		DCPController.getInstance().checkInternetConnection(new DCPController.OnCheckInternetConnectionListener() {
			@Override
			public void onConnectionTimeout() {
				// A non-zero mode takes the DHCP route, whose restartNetwork success calls back
				// into this method. With mode 0, a timeout ends in the failure dialog.
				if (device.getNetworkMode()!= 0) {
					setDeviceNetworkDHCP();
				} else {
					showFailToConnectCameraAndStopDCP();
				}
			}

			@Override
			public void onConnectionSuccess() {
				try {
					// Waits 2000 ms before asking for network info, blocking whichever thread
					// delivers this callback.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getDeviceNetWorkInfo();
			}			
		});
	}

	private void setDeviceNetworkDHCP() {
		DCPController.getInstance().setNetworkDHCP(new DCPController.OnNetworkListener() {

			@Override
			public void onNetworkTimeout() {
				showFailToConnectCameraAndStopDCP();
			}

			@Override
			public void onFinish() {
				restartNetwork();
			}
		});
	}

	private void getDeviceNetWorkInfo() {
		DCPController.getInstance().getNetworkInfo(new DCPController.OnNetworkListener() {

			@Override
			public void onNetworkTimeout() {
				showFailToConnectCameraAndStopDCP();
			}

			@Override
			public void onFinish() {
				// The last step of a successful chain.
				finishTaskAndGotoTimeZoneActivity();
			}
		});
	}
	/**
	 * Shared end point for every timeout and restart failure in the chain.
	 */
	private void showFailToConnectCameraAndStopDCP() {
		dismissProgressDialog();
		showDialogs(failToConnectDeviceDialog);
	}

	private void finishTaskAndGotoTimeZoneActivity() {
		dismissProgressDialog();	
		Intent intent = new Intent();
		intent.setClass(SetPasswordActivity.this, TimeZoneListActivity.class);			
		startActivity(intent);
		// finish removes this screen from the back stack, so Back from the time zone list does not
		// return here.
		SetPasswordActivity.this.finish();
	}

	private void setNextBtnEnable(boolean enable) {
		mNextBtn.setEnabled(enable);
		if (enable) {
			mNextBtn.setBackgroundResource(R.drawable.bottom_button_selector);
		} else {
			// The disabled state uses a flat gray color instead of the button selector.
			mNextBtn.setBackgroundColor(getResources().getColor(R.color.main_tab_gray));
		}
	}

	private void dismissProgressDialog(){
		// While the activity is finishing, neither the dialog dismissal nor stopDCP runs.
		// Otherwise every exit path, whether success, failure, cancel or destroy, stops the
		// controller here.
		if(!this.isFinishing()){
			LoadingProgressDialog.dismissDialog();
			DCPController.getInstance().stopDCP();
		}
	}

	private void showProgressDialog() {
		if(!this.isFinishing()){
			LoadingProgressDialog.showLoadingProgress(SetPasswordActivity.this, new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog also stops the controller session through
					// dismissProgressDialog.
					dismissProgressDialog();
				}
			});
		}
   }
	
	@Override
	protected void onDestroy() {
		// Closes the dialog and stops the controller when the activity is destroyed without
		// finishing; when it is finishing, the guard skips both.
		dismissProgressDialog();
		super.onDestroy();
	}
}
