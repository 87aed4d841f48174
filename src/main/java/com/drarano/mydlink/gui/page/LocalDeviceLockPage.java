/*
 * Shows a password screen for the current local DCP device. An entered password that passes a
 * length check is sent to DCPController while a loading dialog is shown. The listener's callbacks
 * dismiss that dialog, which also stops DCP communication, and then either show an error dialog or
 * move on. Registered devices and the DCS-940L model go straight to local video in
 * MainActivityForPad. Other devices go to enabling mydlink or to JoinMydlinkPage, depending on
 * whether an account exists.
 */
package com.drarano.mydlink.gui.page;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CommonDialogUtils;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.LoadingProgressDialog;
import com.drarano.mydlink.gui.EnableMydlinkActivity;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.RememberPsdUtil;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.util.AppInfo;

public class LocalDeviceLockPage extends PageView {
	private EditText inputPassword;
	private Button mUnlockBtn;
	private CheckBox remember_password;

	private CustomOneDialog passwordInvalidDialog;
	private CustomOneDialog failConnectDeviceDialog;

	private Context mContext;
	/**
	 * Device taken from DCPController when the view is built. It is used for the registration and
	 * model checks after a correct password, and when saving the password.
	 */
	private DCPDevice mDCPDevice;

	/**
	 * Each constructor keeps the same order: initView must run first, because initListeners and
	 * initDialogs use the views and mContext it sets.
	 */
	public LocalDeviceLockPage(Context context) {
		super(context);
		initView(context);
		initListeners();
		initDialogs();
	}

	public LocalDeviceLockPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		initListeners();
		initDialogs();
	}

	public LocalDeviceLockPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
		initListeners();
		initDialogs();
	}

	private void initView(Context context) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, then added with MATCH_PARENT params so the layout fills this
		// page.
		View v = inflater.inflate(R.layout.local_device_lock_page, null);
		addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		inputPassword = (EditText) v.findViewById(R.id.input_device_password);
		mUnlockBtn = (Button) v.findViewById(R.id.local_device_enter_password_btn);
		remember_password = (CheckBox) v.findViewById(R.id.remember_password);
		
		mDCPDevice = DCPController.getInstance().getCurrentDCPDevice();
	}

	private void initListeners() {
		mUnlockBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The soft keyboard is hidden before validation, whether or not the password then
				// passes.
				imm.hideSoftInputFromWindow(inputPassword.getWindowToken(), 0);
				if (checkPasswordValidation(inputPassword.getText().toString())) {
					showProgressDialog(R.string.progressLoadSettings);
					checkPasswordAndGetMydlinkNO(inputPassword.getText().toString());
					// The remember choice is acted on as soon as the check request is sent,
					// without waiting for the device's answer.
					if(remember_password.isChecked()){
						RememberPsdUtil.saveDevicePassword(mContext, mDCPDevice);
					}
				}
			}
		});
	}

	/**
	 * Each callback first dismisses the progress dialog, which also calls stopDCP, and only then
	 * acts on the outcome.
	 */
	private void checkPasswordAndGetMydlinkNO(String password) {
		DCPController.getInstance().checkPasswordAndGetMydlinkNO(password,
				new DCPController.OnCheckPasswordListener() {
					@Override
					public void onPasswordWrong() {
						dismissProgressDialog();
						showDialogs(passwordInvalidDialog);
					}

					@Override
					public void onPasswordCorrect() {
						dismissProgressDialog();
						// Registered devices, and a DCS-940L whatever its registration, skip
						// mydlink setup and play local video. getContext must be a
						// MainActivityForPad here, or the cast throws.
						if (mDCPDevice.isRegistered()
								|| mDCPDevice.getModelName().equals("DCS-940L")) {
							((MainActivityForPad) getContext()).playLocalVideo();
						} else {
							// Unregistered device: without a current account the user is sent to
							// EnableMydlinkActivity, otherwise JoinMydlinkPage is pushed.
							if (!AppInfo.getInstance(mContext)
									.isCurrentAccountExisted()) {
								Intent intent = new Intent();
								intent.setClass(mContext,
										EnableMydlinkActivity.class);
								mContext.startActivity(intent);
							} else {
								startPage(new JoinMydlinkPage(mContext));
							}
						}
					}

					@Override
					public void onCheckPasswordTimeout() {
						dismissProgressDialog();
						showDialogs(failConnectDeviceDialog);
					}

					@Override
					public void onUnregistedDeviceNoMydlinkNO() {
						dismissProgressDialog();
						((MainActivityForPad) getContext()).playLocalVideo();
					}
				});
	}

	private void showDialogs(Dialog dialog) {
		// Skips showing when the hosting activity is finishing or the page is no longer alive,
		// since showing a dialog on a finished window can throw.
		if (isActivityFinishing() || !isAlive()) {
			return;
		}
		dialog.show();
	}

	/**
	 * validate the password.
	 */
	private boolean checkPasswordValidation(String password) {
		boolean validation = false;
		// Under six characters is rejected. "abc12" (5) puts an error on the field and returns
		// false, while "abc123" (6) passes. An empty string fails the same way.
		if (TextUtils.isEmpty(password) || password.length() < 6) {
			inputPassword.requestFocus();
			inputPassword.setError(getResources()
					.getString(R.string.required_hint));
		} else {
			validation = true;
		}
		return validation;
	}

	/**
	 * Initialize custom dialogs' layout.
	 */
	private void initDialogs() {
		// Both dialogs are built once here and reused for every failed attempt.
		initPasswordInvalidDialog();
		initConnectDeviceError();
	}

	/**
	 * Create the dialog to notify the password is invalid.
	 */
	private void initPasswordInvalidDialog() {
		passwordInvalidDialog = CommonDialogUtils
				.createPasswordInvalidDialog(mContext);
	}

	/**
	 * Create a connect DCP device error dialog.
	 */
	private void initConnectDeviceError() {
		failConnectDeviceDialog = CommonDialogUtils
				.createFailToConnectDevice(mContext);
	}

	/**
	 * Show the progress dialog.
	 */
	private void showProgressDialog(int titleId) {
		// Same guard as showDialogs, so no loading dialog appears on a finishing activity.
		if (isActivityFinishing() || !isAlive()) {
			return;
		}
		LoadingProgressDialog.showLoadingProgress(getContext(), titleId,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the loading dialog runs the normal dismissal, so backing out
						// also stops DCP.
						dismissProgressDialog();
					}
				});
	}

	private void dismissProgressDialog() {
		// Because of this guard, DCP is not stopped once the page is dead or the activity is
		// finishing.
		if (isActivityFinishing() || !isAlive()) {
			return;
		}
		LoadingProgressDialog.dismissDialog();
		// stop the DCP communication with the device
		DCPController.getInstance().stopDCP();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the default page through the responder instead of the base handling.
		// Other keys fall through to PageView.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("defaultPage", true);
			notifyResponder(bundle);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
