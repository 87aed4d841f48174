/*
 * Collects a new account's first name, last name, email and password, creates the account through
 * the open API on a worker thread, then signs in as that account and hands off to the main screen.
 * Text watchers keep the sign-up button enabled only while all four fields are filled and the
 * field just edited matches its pattern. Worker threads never touch dialogs directly; they post
 * AppEnum values to mHandler. Its switch drives the rest of the flow: the create result, the local
 * sign-in result, the email-not-verified dialog, and finally either binding a device or playing
 * local video in the phone or tablet main activity, after which this activity finishes.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.openapi.OpenApiUtils;
import com.drarano.mydlinkbase.openapi.UserOpenApiHelper;
import com.drarano.mydlinkbase.util.DlinkUtils;

public class CreateAccountActivity extends Activity {
	/**
	 * Access token fetched on the sign-up worker thread; null means the fetch failed and the
	 * account request is skipped.
	 */
	private String mToken;
	/**
	 * Current device from DCPController, read again on each sign-up; its open API URL is set
	 * before the token request.
	 */
	private DCPDevice mDCPDevice;
	private CheckBox mShowPassword;
	private EditText mEditFristName;
	private EditText mEditLastName;
	private EditText mEditEmail;
	private EditText mEditPassword;
	private CheckBox mAcceptEmail;
	private Button mSignUp;
	/**
	 * Created lazily by showProgressDialog and reused; dismissed on each failure result and in
	 * onDestroy.
	 */
	private CustomProgressDialog mLoadingProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account_page);
		initViews();
		initListeners();
	}

	private void initViews() {
		mEditFristName = (EditText) findViewById(R.id.input_first_name);
		mEditLastName = (EditText) findViewById(R.id.input_last_name);
		mEditEmail = (EditText) findViewById(R.id.input_email);
		mEditPassword = (EditText) findViewById(R.id.input_password);
		mShowPassword = (CheckBox) findViewById(R.id.show_password);
		mAcceptEmail = (CheckBox) findViewById(R.id.accept_receive_email_check);
		mSignUp = (Button) findViewById(R.id.btnLogin);
		// Starts disabled because every field is empty; the text watchers turn the button on.
		setmSignUpBtnEnable(false);
	}

	private void initListeners() {
		mSignUp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// A watcher may have enabled the button after checking only its own field, so the
				// email is validated again here; on failure isEmailValidate marks the field and
				// nothing is sent.
				if (isFieldFullFilled()
						&& isEmailValidate(mEditEmail.getText().toString())) {
					// Field values are read on the UI thread before the worker starts, so the
					// worker uses these copies.
					final String firstName = mEditFristName.getText().toString();
					final String lastName = mEditLastName.getText().toString();
					final String email = mEditEmail.getText().toString();
					final String password = mEditPassword.getText().toString();
					showProgressDialog(getResources().getString(
							R.string.creating_account) + "...");
					new Thread() {
						public void run() {
							// Seconds since the epoch as a decimal string, e.g. 1700000000123 ms
							// becomes "1700000000"; passed with the token request.
							String timestamp = String.valueOf(System
									.currentTimeMillis() / 1000);
							mDCPDevice = DCPController.getInstance()
									.getCurrentDCPDevice();
							String apiUrl;
							// An empty API site falls back to a fixed default host, and an empty
							// open API URL derived from it falls back to a second fixed host, so
							// the token request always has a URL.
							if (TextUtils.isEmpty(mDCPDevice.getApiSite())) {
								apiUrl = "http://www.mydlink.com";
							} else {
								apiUrl = mDCPDevice.getApiSite();
							}
							String openApiUrl = OpenApiUtils
									.getOpenApiUrl(apiUrl);
							if (TextUtils.isEmpty(openApiUrl)) {
								openApiUrl = "http://usapi.mydlink.com";
							}
							// Stored on the device so later open API calls that receive mDCPDevice
							// use the same endpoint.
							mDCPDevice.setOpenApiUrl(openApiUrl);
							mToken = OpenApiUtils.getAccessToken(
									CreateAccountActivity.this, openApiUrl,
									timestamp);
							if (mToken != null) {
								String language = DlinkUtils.getLanguageEnv();
								int ret = OpenApiUtils
										.createMydlinkAccount(email, password,
												firstName, lastName, language,
												mToken, mDCPDevice);
								// 2: created, 1: failed, 3: account name already taken
								if (ret == 2) {
									// Results go back through mHandler so dialogs are handled on
									// the UI thread; a return value other than 1, 2 or 3 posts
									// nothing and the progress dialog stays showing.
									mHandler.sendMessage(mHandler
											.obtainMessage(
													0x00,
													AppEnum.SETUP_CREATE_ACCOUNT_SUCCESS));
								} else if (ret == 1) {
									mHandler.sendMessage(mHandler
											.obtainMessage(
													0x00,
													AppEnum.SETUP_CREATE_ACCOUNT_FAILED));
								} else if (ret == 3) {
									mHandler.sendMessage(mHandler
											.obtainMessage(
													0x00,
													AppEnum.SETUP_CREATE_ACCOUNT_DUPLICATED));
								}
							} else {
								// A null token is reported as an ordinary creation failure.
								mHandler.sendMessage(mHandler.obtainMessage(
										0x00,
										AppEnum.SETUP_CREATE_ACCOUNT_FAILED));
							}
						};
					}.start();
				}
			}
		});

		mShowPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecked masks the text with the text-class password variation; checked shows
				// it as a visible password.
				if (!mShowPassword.isChecked()) {
					mEditPassword
							.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					Editable etable = mEditPassword.getText();
					// Changing the input type can move the cursor, so it is put back after the
					// last character.
					Selection.setSelection(etable, etable.length());
				} else {
					mEditPassword
							.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable etable = mEditPassword.getText();
					Selection.setSelection(etable, etable.length());
				}
			}
		});

		mEditFristName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The pattern accepts CJK ideographs, then lowercase, then uppercase letters, in
				// that order, each part optional: "annA" matches but "Ann" does not, because an
				// uppercase letter may only come last. An empty string matches, but
				// isFieldFullFilled then keeps the button off.
				boolean pass_first_name = s.toString().matches(
						"[\\u4e00-\\u9fa5]*[a-z]*[A-Z]*");
				// The button state reflects only the field edited last; the other fields' patterns
				// are not rechecked here.
				setmSignUpBtnEnable(pass_first_name && isFieldFullFilled());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mEditLastName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Same ordered pattern as the first name.
				boolean pass_last_name = s.toString().matches(
						"[\\u4e00-\\u9fa5]*[a-z]*[A-Z]*");
				setmSignUpBtnEnable(pass_last_name && isFieldFullFilled());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mEditPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Java's character-class union: 6 to 30 ASCII letters or digits, so "abc123"
				// passes while "abc12" (too short) and "abc-123" (hyphen) fail.
				boolean pass_password = s.toString().matches(
						"[[a-z][A-Z][0-9]]{6,30}");
				setmSignUpBtnEnable(pass_password && isFieldFullFilled());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mEditEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Uses the same email check as the click handler, but sets no error on the field.
				boolean email_valid = DlinkUtils.isEmailFormatValid(s
						.toString());
				setmSignUpBtnEnable(email_valid && isFieldFullFilled());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onResume() {
		// Orientation is fixed per device class before the activity resumes: landscape on tablets,
		// portrait otherwise.
		if (DeviceInfo.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onResume();
	}

	/**
	 * Reuses one dialog; if it is already showing, the new message is ignored and the old text
	 * stays.
	 */
	private synchronized void showProgressDialog(String msg) {
		if (mLoadingProgress == null) {
			mLoadingProgress = new CustomProgressDialog(this);
		}
		if (!mLoadingProgress.isShowing()) {
			mLoadingProgress.setMessage(msg);
			mLoadingProgress.show();
		}
	}

	private void dismissProgressDialog() {
		if (mLoadingProgress != null) {
			mLoadingProgress.dismiss();
		}
	}

	/**
	 * True only when all four fields are non-empty; the nested ternaries stop at the first empty
	 * one.
	 */
	private boolean isFieldFullFilled() {
		return TextUtils.isEmpty(mEditFristName.getText().toString()) ? false
				: TextUtils.isEmpty(mEditLastName.getText().toString()) ? false
						: TextUtils.isEmpty(mEditEmail.getText().toString()) ? false
								: !TextUtils.isEmpty(mEditPassword.getText()
										.toString());
	}

	/**
	 * Besides returning the result, moves focus to the email field and shows an error on it when
	 * the format is invalid.
	 */
	private boolean isEmailValidate(String email) {
		if (DlinkUtils.isEmailFormatValid(email)) {
			return true;
		} else {
			mEditEmail.requestFocus();
			mEditEmail.setError(getResources().getString(
					R.string.invalid_email));
			return false;
		}

	}

	/**
	 * Keeps the enabled state and the background drawable in step, so a disabled button also looks
	 * disabled.
	 */
	private void setmSignUpBtnEnable(boolean isEnabled) {
		mSignUp.setEnabled(isEnabled);

		if (isEnabled) {
			mSignUp.setBackgroundResource(R.drawable.round_rect_button_selector);
		} else {
			mSignUp.setBackgroundResource(R.drawable.round_rect_button_disable);
		}
	}

	/**
	 * Created on the UI thread as a field, so handleMessage runs there; every message uses what
	 * 0x00 and carries its meaning in obj as an AppEnum.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch ((AppEnum) msg.obj) {

			case ACTION_CANCEL: {
				bindDeviceToAccount(mEditEmail.getText().toString(),
						mEditPassword.getText().toString());
				break;
			}
			// The activation email is sent on its own thread while bindDeviceToAccount runs right
			// away, so the hand-off does not wait for the email, and send failures are only
			// logged.
			case ACTION_RESEND_EMAIL: {
				new Thread() {
					public void run() {
						String account = mEditEmail.getText().toString();
						String password = mEditPassword.getText().toString();
						try {
							UserOpenApiHelper
									.sendActivationEmail(
											CreateAccountActivity.this,
											account, password);
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();
				bindDeviceToAccount(mEditEmail.getText().toString(),
						mEditPassword.getText().toString());
				break;
			}

			// The progress dialog stays up while a worker signs in locally as the new account.
			case SETUP_CREATE_ACCOUNT_SUCCESS: {
				Toast.makeText(
						CreateAccountActivity.this,
						getResources().getString(
								R.string.create_account_success),
						Toast.LENGTH_SHORT).show();
				new Thread() {
					public void run() {
						// The previous account and password are kept so they can be restored if
						// any step below throws; the state set below is not restored.
						String preName = Users
								.getCurrentUser().getAccount();
						String prePassword = Users
								.getCurrentUser().getPassword();
						try {
							String name = mEditEmail.getText().toString();
							String password = mEditPassword.getText()
									.toString();

							Users.getCurrentUser().setAccount(
									name);
							Users.getCurrentUser().setPassword(
									password);
							Users.getCurrentUser()
									.setState(49154);
							UserOpenApiHelper.initNewAccount(
									CreateAccountActivity.this,
									name, password);

							// Credentials are saved to the "dlink" preferences, with the password
							// passed through DlinkUtils.encString and isRemembered set; each put
							// is committed at once.
							SharedPreferences prefrences = getSharedPreferences(
									"dlink", Context.MODE_PRIVATE);
							Editor editor = prefrences.edit();
							editor.putString(
									"account",
									Users.getCurrentUser()
											.getAccount()).commit();
							editor.putString(
									"password",
									DlinkUtils.encString(Users.getCurrentUser()
											.getPassword())).commit();
							editor.putString(
									"redirect",
									Users.getCurrentUser()
											.getRedirectAddr()).commit();
							editor.putBoolean("isRemembered", true)
									.commit();
							// The device list is emptied so the main screen does not show devices
							// from a previous account.
							DeviceProvider.getInstance()
									.getDeviceList().clear();

							mHandler.sendMessage(mHandler
									.obtainMessage(
											0x00,
											AppEnum.VERIFY_USER_INFO_SUCCESS));
						} catch (Exception e) {
							// On failure the flow goes to local video via VERIFY_USER_INFO_FAIL
							// instead of the verify dialog.
							e.printStackTrace();
							Users.getCurrentUser().setAccount(
									preName);
							Users.getCurrentUser().setPassword(
									prePassword);
							mHandler.sendMessage(mHandler
									.obtainMessage(
											0x00,
											AppEnum.VERIFY_USER_INFO_FAIL));
						}
					};
				}.start();

				break;
			}

			case SETUP_CREATE_ACCOUNT_FAILED: {
				dismissProgressDialog();
				showSignUpFailedDialog();

				break;
			}

			case SETUP_CREATE_ACCOUNT_DUPLICATED: {
				dismissProgressDialog();
				showAccountDuplicated();
				break;
			}
			case SETUP_CREATE_EMAIL_DUPLICATED: {
				dismissProgressDialog();
				showEmailDuplicated();
				break;
			}

			// A successful local sign-in leads to the email-not-verified dialog, whose buttons
			// post ACTION_CANCEL or ACTION_RESEND_EMAIL back here.
			case VERIFY_USER_INFO_SUCCESS: {
				dismissProgressDialog();
				showEmailValidationFailedDialog();
				break;
			}

			case VERIFY_USER_INFO_FAIL: {
				dismissProgressDialog();

				playLocalVideo();
				break;
			}
			}
		}
	};

	/**
	 * Opens the phone or tablet main activity, asking it to play local video, and closes this
	 * screen; no account data is passed.
	 */
	private void playLocalVideo() {
		Intent intent = new Intent();
		if (DeviceInfo.isTablet(this)) {
			intent.setClass(this, MainActivityForPad.class);
		} else {
			intent.setClass(this, MainActivityForPhone.class);
		}

		intent.putExtra("playLocalVideo", true);
		startActivity(intent);
		finish();
	}

	/**
	 * Clears the email-verified and account-expired flags on the current user, then asks the main
	 * activity to bind a device with these credentials. This activity finishes, so back does not
	 * return to sign-up.
	 */
	private void bindDeviceToAccount(String account, String password) {
		Users.getCurrentUser().setEmailVerified(false);
		Users.getCurrentUser().setAccountExpired(false);

		Intent intent = new Intent();
		if (DeviceInfo.isTablet(this)) {
			intent.setClass(this, MainActivityForPad.class);
		} else {
			intent.setClass(this, MainActivityForPhone.class);
		}

		intent.putExtra("bindDevice", true);
		intent.putExtra("account", account);
		intent.putExtra("password", password);
		startActivity(intent);
		finish();
	}

	private void showSignUpFailedDialog() {
		final CustomOneDialog dialog = new CustomOneDialog(
				CreateAccountActivity.this);
		dialog.setMessage(R.string.creating_account,
				R.string.sign_up_failed_content);

		dialog.getmDoneButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		// A result can arrive after the activity began finishing, and showing a dialog then would
		// fail, so it is skipped.
		if (!this.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Shows the same title and message strings as showEmailDuplicated.
	 */
	private void showAccountDuplicated() {
		final CustomOneDialog dialog = new CustomOneDialog(
				CreateAccountActivity.this);
		dialog.setMessage(R.string.creating_account, R.string.email_duplicate);

		dialog.getmDoneButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		if (!this.isFinishing()) {
			dialog.show();
		}
	}

	private void showEmailDuplicated() {
		final CustomOneDialog dialog = new CustomOneDialog(
				CreateAccountActivity.this);
		dialog.setMessage(R.string.creating_account, R.string.email_duplicate);

		dialog.getmDoneButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		if (!this.isFinishing()) {
			dialog.show();
		}
	}

	private void showEmailValidationFailedDialog() {

		// Not cancelable, so the user must pick one of the two buttons and the flow always
		// continues through mHandler.
		final CustomTwoDialog dialog = new CustomTwoDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(R.string.sign_in_email_not_verified_title,
				R.string.sign_in_email_not_verified_content);
		dialog.setButtonText(R.string.cancel, R.string.resend_email);
		dialog.getLeftButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
				mHandler.sendMessage(mHandler.obtainMessage(0x00,
						AppEnum.ACTION_CANCEL));
			}
		});
		dialog.getRightButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
				mHandler.sendMessage(mHandler.obtainMessage(0x00,
						AppEnum.ACTION_RESEND_EMAIL));
			}
		});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the progress dialog so it is not left attached to a destroyed activity.
		dismissProgressDialog();
	}
}
