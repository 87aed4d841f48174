/*
 * Runs the sign-in screen. It fills the account and password from the "dlink" preferences, checks
 * the input, and runs Users.login on a worker thread while a cancellable progress dialog is shown.
 * Results reach the UI thread as messages on loginHandler: the worker posts success and
 * loginListener posts errors, and each message leads to a dialog or to the phone or tablet main
 * activity. The shared Users singleton holds the account, password, pid and callbacks, and the
 * worker's thread id is stored as both loginThreadId and the user's pid so that callbacks from
 * other attempts can be ignored. On success the credentials go back to preferences and push
 * settings are updated on extra threads.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.gcm.GCMHelper;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.UserPhone;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.entity.Users.OnErrorListener;
import com.drarano.mydlinkbase.openapi.OpenApiUtils;
import com.drarano.mydlinkbase.openapi.UserOpenApiHelper;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.LoggingUtil;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

public class JoinLoginActivity extends Activity {
	/**
	 * Account and password the Users singleton held when the screen opened, read in initView.
	 * Every failed or unmatched attempt writes them back, because the worker puts the typed values
	 * into Users before logging in.
	 */
	private String preUser;
	private String prePassword;

	/**
	 * initView must run before setListener and initEditText, since both use the views it looks up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);
		TextView taphere = (TextView)findViewById(R.id.tv_taphere);
		taphere.setVisibility(View.GONE);
		initView();
		setListener();
		initEditText();	
		
	}
	
	/**
	 * Resets the shared Users account and password to the last saved login, so typed but unsaved
	 * credentials do not stay in the singleton after this screen closes.
	 */
	@Override
	protected void onDestroy() {
		SharedPreferences pre = this.getSharedPreferences("dlink", 0);
		String user = pre.getString("account",  "");
		String auth = pre.getString("password",  "");
		auth=DlinkUtils.showString(auth);
		Users currUser = Users.getCurrentUser();
		currUser.setAccount(user);
		currUser.setPassword(auth);
		this.dismissDialog();
		super.onDestroy();		
	}
	
	private EditText edtAccount;
	private EditText edtPassword;
	private Button mButtonLogin;
	private CustomProgressDialog loadingDialog;
	private TextView mTitleBar;
	private Button mLocalCameraView;
	private TextView mLocalCameraViewDivider;

	private void initView() {
		edtAccount = (EditText) this.findViewById(R.id.edtAccount);
		edtPassword = (EditText) this.findViewById(R.id.edtPassword);
		mButtonLogin = (Button) this.findViewById(R.id.btnSign);
		// On tablets the screen is forced to landscape, the title banner is shown, and the local
		// camera button and its "or" divider are hidden. Phones are forced to portrait.
		if(DeviceInfo.isTablet(this)){
			mTitleBar = (TextView)findViewById(R.id.title_banner);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			mLocalCameraView = (Button)findViewById(R.id.local_camera_view);
			mLocalCameraViewDivider = (TextView)findViewById(R.id.login_or_txt);
			
			mTitleBar.setVisibility(View.VISIBLE);
			mLocalCameraView.setVisibility(View.GONE);
			mLocalCameraViewDivider.setVisibility(View.GONE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		preUser = Users.getCurrentUser().getAccount();
		prePassword = Users.getCurrentUser().getPassword();
	}
	
	/**
	 * Reuses one progress dialog for every attempt. Cancelling it sets both loginThreadId and the
	 * user's pid to -1 and interrupts the worker, so the worker skips its success message.
	 */
	private void showProgressDialog() {
		if (loadingDialog == null) {
			loadingDialog = new CustomProgressDialog(this);
		}
		loadingDialog.setMessage(R.string.login_loading);
		loadingDialog.show();
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				loginThreadId = -1;
				Users.getCurrentUser().setPid(-1);
				loginThread.interrupt();
				dismissDialog();
			}
		});

	}

	/**
	 * Null check is needed because error dialogs can call this before any login has created the
	 * progress dialog.
	 */
	private void dismissDialog() {
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}

	private void setListener() {
		edtAccount.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edtPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);

		edtAccount.setOnFocusChangeListener(new OnFocusChangeListener() {

			// Focus moves the cursor to the end of the prefilled account text. Any validation
			// error is cleared on both focus gain and focus loss.
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					edtAccount.setTextColor(Color.BLACK);
					CharSequence text = edtAccount.getText();
					if (text instanceof Spannable) {
						Spannable spanText = (Spannable) text;
						Selection.setSelection(spanText, text.length());
					}
				}
				edtAccount.setError(null, null);
			}
		});

		edtAccount.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Emptying the account also empties the password, so a saved password is never left
			// paired with a different account.
			public void afterTextChanged(Editable s) {
				if ("".equals(s.toString())) {
					edtPassword.setText("");
				}
			}
		});

		edtAccount.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean aa = false;
				// 6 is EditorInfo.IME_ACTION_DONE, the action set just above. Returning true
				// consumes it after hiding the keyboard; other actions go on to the default
				// handling.
				if (actionId == 6) {
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					aa = true;
				}
				return aa;
			}
		});

		edtPassword.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean aa = false;
				if (actionId == 6) {
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					aa = true;
				}
				return aa;
			}
		});
		mButtonLogin.setOnClickListener(new OnClickListener() {

			// The button is disabled for the whole attempt, and loginHandler enables it again on
			// the first message it handles, whether success or error.
			public void onClick(View v) {
				if(clientValidation()){
					mButtonLogin.setEnabled(false);
					InputMethodManager imm = (InputMethodManager) JoinLoginActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					login();	
				}
				
			}
		});
	}
	
	private void login() {
		showProgressDialog();
		startLoginThread();
	}
	
	/**
	 * Fills the fields from the "dlink" preferences. The stored password passes through
	 * DlinkUtils.showString before it is shown, matching the encString used when it is saved.
	 */
	private void initEditText() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mButtonLogin.getWindowToken(), 0);
		
		SharedPreferences pre = getSharedPreferences("dlink", 0);
		String user = pre.getString("account",  "");
		edtAccount.setText(user);
		edtAccount.setFocusable(true);
		edtAccount.setFocusableInTouchMode(true);
		
		String auth = pre.getString("password",  "");
		auth=DlinkUtils.showString(auth);
		edtPassword.setText(auth);	
	}
	
	/**
	 * The worker of the latest attempt. showProgressDialog interrupts it on cancel.
	 */
	private Thread loginThread;
	/**
	 * Id of the latest worker thread. It is compared with Users.getCurrentUser().getPid() to
	 * accept only callbacks from the current attempt, and set to -1 on cancel.
	 */
	private long loginThreadId;

	/**
	 * Each call starts a new worker. The field text is read on that thread when it starts, not at
	 * the moment the button is pressed.
	 */
	private void startLoginThread() {
		loginThread = new Thread() {
			public void run() {
				try {
					String account = edtAccount.getText().toString();
					String password = edtPassword.getText().toString();
					Loger.d("account = " + account);

					loginThreadId = this.getId();
					
					SharedPreferences pre = getSharedPreferences("dlink", 0);
					String lastAccount = pre.getString("account",  "");
					String lastAccountPwd = pre.getString("password",  "");
					lastAccountPwd=DlinkUtils.showString(lastAccountPwd);
					
					// Compared against the previously saved account. Example: saved "a@x", typed
					// "b@x" gives false, so the old account's push settings are cleared and the
					// success message carries what=0 instead of 1.
					boolean isSameAccount = lastAccount.equals(account);
					
					Users user = Users.getCurrentUser();
					user.setAccount(account);
					user.setPassword(password);
					user.setOnErrorListener(loginListener);
					// The pid ties error callbacks and later success checks to this thread's id.
					user.setPid(loginThreadId);
					user.setHandler(loginHandler);
					
					UserPhone userPhone = UserPhone.getUserPhone();
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					userPhone.setDensityDpi(dm.densityDpi);
					
					// Blocking network call. A null result means failure, and the error itself is
					// expected through loginListener rather than here.
					List<AdvancedDevice> deviceList = user.login(JoinLoginActivity.this);
					
					if (deviceList != null) {
						// Device details are fetched on a separate thread, so the list is stored
						// in DeviceProvider and success is posted without waiting for them.
						getDevicesInfo(deviceList);
						
						DeviceProvider.getInstance().setDeviceList(deviceList);

						if (GCMHelper.isSupportGCM) {
							
							// in case this is a different account, we must disable the push notification for pre account 
							if ((!isSameAccount) && (!TextUtils.isEmpty(lastAccount))) {
								Loger.d("diff account and clear previous account the push notification settings");
								clearPushNotificationSettings(lastAccount, lastAccountPwd);
							}														
							
							initPushNotification(account, password);							
						}
						// A cancelled attempt has been interrupted, so no success message is
						// posted for it.
						if (!loginThread.isInterrupted()) {
							loginHandler.sendMessage(loginHandler.obtainMessage(isSameAccount?1:0,
									AppEnum.LOGIN_SUCCESS));
						}
					} else {			
						// Failure puts back the credentials Users held before this attempt.
						Users.getCurrentUser().setAccount(preUser);
						Users.getCurrentUser().setPassword(prePassword);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Users.getCurrentUser().setAccount(preUser);
					Users.getCurrentUser().setPassword(prePassword);
				}
			}
		};
		loginThread.start();
	}
	
	/**
	 * Runs on its own thread. With no GCM registration id it does nothing. Otherwise it asks the
	 * open API which of the old account's devices have push turned on for this registration, then
	 * turns push off for those devices using the old credentials.
	 */
	private void clearPushNotificationSettings(final String accountName, final String accountPwd) {
		new Thread() {
			public void run() {
				try {				
					String gcmRegistrationId = GCMRegistrar.getRegistrationId(JoinLoginActivity.this);					
					if (!TextUtils.isEmpty(gcmRegistrationId)) {
						List<Integer> deviceIdList = new ArrayList<Integer>();
						deviceIdList = UserOpenApiHelper.getOpenedPushDevicesNo(JoinLoginActivity.this, gcmRegistrationId, accountName, accountPwd);
						if (deviceIdList.size() > 0) {															
							// It will change the state as disable for all devices of pre account
							UserOpenApiHelper.closeDevicesMPNServiceByIds(
									JoinLoginActivity.this, 
									deviceIdList, 
									gcmRegistrationId, 
									accountName, 
									accountPwd);
						}
					}										
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Sets the push state for the newly signed-in account on a separate thread; errors are only
	 * printed.
	 */
	private void initPushNotification(final String accountName, final String accountPwd) {
		new Thread() {
			public void run() {
				try {					
					GCMHelper.initDevicePushNotificationState(
							JoinLoginActivity.this, 
							accountName, 
							accountPwd);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Reads the credentials from Users when this thread runs, by which time the worker has already
	 * set them to the typed values.
	 */
	private void getDevicesInfo(final List<AdvancedDevice> deviceList){
		new Thread(){
			public void run(){
				try {
					Users u = Users.getCurrentUser();
					String accout = u.getAccount();
					String password = u.getPassword();
					UserOpenApiHelper.setDeviceInfo(JoinLoginActivity.this, deviceList, accout, password);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	
	/**
	 * Turns each login error into a handler message whose what value later selects the logged
	 * error code. Errors from any attempt other than the current one, judged by pid, are dropped.
	 * Unlisted values are ignored.
	 */
	private OnErrorListener loginListener = new OnErrorListener() {
		public void onListener(AppEnum publicError) {
			if (loginThreadId == Users.getCurrentUser().getPid()) {
				switch (publicError) {
				case AIRPLANE_MODE:
					loginHandler.sendMessage(loginHandler.obtainMessage(
							0, AppEnum.AIRPLANE_MODE));
					break;
				case SignIn_Connection_Time_0ut:
					loginHandler.sendMessage(loginHandler.obtainMessage(
							0, AppEnum.SignIn_Connection_Time_0ut));
					break;
				case SignIn_Internet_Connection_2:
					loginHandler.sendMessage(loginHandler.obtainMessage(2,
							AppEnum.SignIn_Internet_Connection_2));
					break;
				case SignIn_Login_Fail_1:
					loginHandler.sendMessage(loginHandler.obtainMessage(1,
							AppEnum.SignIn_Login_Fail_1));
					break;
				case SignIn_Login_Fail_2:
					loginHandler.sendMessage(loginHandler.obtainMessage(2,
							AppEnum.SignIn_Login_Fail_2));
					break;
				case SignIn_Login_Fail_3:
					loginHandler.sendMessage(loginHandler.obtainMessage(
							0, AppEnum.SignIn_Login_Fail_3));
					break;
				case SignIn_Other_Error_1:
					loginHandler.sendMessage(loginHandler.obtainMessage(1,
							AppEnum.SignIn_Other_Error_1));
					break;
				case SignIn_Other_Error_2:
					loginHandler.sendMessage(loginHandler.obtainMessage(2,
							AppEnum.SignIn_Other_Error_2));
					break;
				case SignIn_Other_Error_3:
					loginHandler.sendMessage(loginHandler.obtainMessage(3,
							AppEnum.SignIn_Other_Error_3));
					break;
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * what value for a message whose obj is server text rather than an AppEnum.
	 */
	final private static int SERVER_MSG = 111;
	/**
	 * Created on the UI thread with the activity, so every message is handled there. It is also
	 * registered on Users in startLoginThread.
	 */
	private Handler loginHandler = new Handler() {

		public void handleMessage(Message msg) {

			mButtonLogin.setEnabled(true);
			
			int getMsg = msg.what;
			//if SERVER_MSG, msg.obj carries a message text from the server
			if(getMsg == SERVER_MSG){
				String showUser = (String) msg.obj;
				showServerMsgDialog(showUser);
				return;
			}
			
			// Every message except SERVER_MSG must carry an AppEnum in obj, or the cast fails.
			AppEnum appEnum = (AppEnum) msg.obj;
			switch (appEnum) {
			
				case AIRPLANE_MODE:
					showAirModeDialog();
					break;
				case SignIn_Internet_Connection_2:
					showConnectErrorDialog();
					break;
				case SignIn_Connection_Time_0ut:
					showConnectTimeOutDialog();
					break;
				case SignIn_Login_Fail_3:
				case SignIn_Other_Error_1:
				case SignIn_Other_Error_2:
				case SignIn_Other_Error_3:
					// Example: SignIn_Other_Error_1 arrives with what=1, and handleOtherError
					// picks getErrorCode(1, 0, 1, 5, 0, 0).
					handleOtherError(getMsg);
					break;
				case SignIn_Login_Fail_2:
				case SignIn_Login_Fail_1:
					handleLoginFail(getMsg);
					break;
				case LOGIN_SUCCESS:
					handleLoginSuccess(getMsg);
					break;
				// Starts a new attempt with whatever is currently in the fields.
				case AUTOLOGIN:
					login();
					break;
				case USER_ACCOUNT_EMAIL_NOT_VERIFIED:
					dismissDialog();
					showEmailValidationFailedDialog();
					break;
				case USER_ACCOUNT_EXPIRED:
					dismissDialog();
					showEmailValidationFailedDialog();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Checks the pid again on the UI thread, because a cancel can happen after the worker has
	 * posted success. Expired or unverified accounts are sent back through the handler and reach
	 * showEmailValidationFailedDialog.
	 */
	private void handleLoginSuccess(final int getMsg) {
		Loger.d("loginThreadId = " + loginThreadId);
		Loger.d("pid = " + Users.getCurrentUser().getPid());
		if (loginThreadId == Users.getCurrentUser().getPid()) {
			saveLoginInfoToPref(getMsg);
			if (Users.getCurrentUser().isAccountExpired()) {
				loginHandler.sendMessage(loginHandler.obtainMessage(0, AppEnum.USER_ACCOUNT_EXPIRED));
			} else if (Users.getCurrentUser().isEmailVerified()) {
				Users.getCurrentUser().setEmailSended(false);
				dismissDialog();
				Users.getCurrentUser().setState(49154);
				Intent intent;
				// On tablets the activity is not finished, so it stays on the back stack; phones
				// finish it.
				if(DeviceInfo.isTablet(JoinLoginActivity.this)){
					intent = new Intent();
					intent.setClass(JoinLoginActivity.this,MainActivityForPad.class);
					String account = edtAccount.getText().toString();
					String password = edtPassword.getText().toString();
					intent.putExtra("bindDevice", true);
					intent.putExtra("account", account);
					intent.putExtra("password", password);
					startActivity(intent);
				}else{
					intent = new Intent();
					intent.setClass(JoinLoginActivity.this,MainActivityForPhone.class);
					String account = edtAccount.getText().toString();
					String password = edtPassword.getText().toString();
					intent.putExtra("bindDevice", true);
					intent.putExtra("account", account);
					intent.putExtra("password", password);
					startActivity(intent);
					finish();
				}
			} else {
				loginHandler.sendMessage(loginHandler.obtainMessage(0, AppEnum.USER_ACCOUNT_EMAIL_NOT_VERIFIED));
			}

		} else {
			Users.getCurrentUser().setAccount(preUser);
			Users.getCurrentUser().setPassword(prePassword);			
		}		
	}
	
	/**
	 * Clears the password and logs a code chosen by what: 1, from SignIn_Login_Fail_1, uses
	 * sub-code 1; 2, from SignIn_Login_Fail_2, uses 6.
	 */
	private void handleLoginFail(final int getMsg) {
		edtPassword.setText("");
		dismissDialog();
		
		String errorCode = null;
		
		if (getMsg == 1){		
			errorCode = ErrorCodeUtil.getErrorCode(1, 0, 1,
					1, 0, 0);
		} else if(getMsg == 2){
			errorCode = ErrorCodeUtil.getErrorCode(1, 0, 1,
					6, 0, 0);
		}			
		
		final CustomOneDialog dialog = new CustomOneDialog(this);
		dialog.setMessage(this.getResources().getString(R.string.loginFailedTitle), ""
				+ this.getResources().getString(R.string.login_failed_errmsg));
		dialog.getmDoneButton().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		LoggingUtil.sendLogging(null,
				errorCode.toString(),JoinLoginActivity.this);
		dialog.show();
	}
	
	/**
	 * getMsg is not used. Each commit writes everything put so far on the same editor, so the last
	 * commit saves all four values. The password is stored through DlinkUtils.encString.
	 */
	private void saveLoginInfoToPref(final int getMsg) {
		SharedPreferences pre = this.getSharedPreferences("dlink", 0);
		SharedPreferences.Editor preEditor = pre.edit();
		preEditor.putString("account",
				Users.getCurrentUser().getAccount()).commit();
		
		preEditor.putString("password",
				DlinkUtils.encString(Users.getCurrentUser().getPassword())).commit();
		preEditor.putString("redirect", Users.getCurrentUser().getRedirectAddr())
				.commit();
		preEditor.putBoolean("isRemembered", true).commit();
	}

	/**
	 * Refills the password from preferences on every resume, replacing any text typed before the
	 * screen was paused.
	 */
	@Override
	protected void onResume() {
		SharedPreferences pre = this.getSharedPreferences("dlink", 0);
		String auth = pre.getString("password",  "");
		auth=DlinkUtils.showString(auth);
		edtPassword.setText(auth);
		super.onResume();
	}
	
	/**
	 * Checks the account first, so at most one field shows an error and gets focus. Only the empty
	 * string fails; whitespace passes.
	 */
	private boolean clientValidation() {
		String account = edtAccount.getText().toString();
		String password = edtPassword.getText().toString();
		boolean result = true;
		if ("".equals(account)) {
			edtAccount.requestFocus();
			edtAccount.setError(this.getResources().getString(R.string.account_is_empty));
			result = false;
		} else if ("".equals(password)) {
			edtPassword.requestFocus();
			edtPassword.setError(this.getResources().getString(R.string.required_hint));
			result = false;
		}
		return result;
	}

	// Shown when the account's email is not verified or the account has expired
	private void showEmailValidationFailedDialog() {
		final CustomTwoDialog dialog = new CustomTwoDialog(this);
		if (Users.getCurrentUser().isAccountExpired()) {
			dialog.setMessage(R.string.sign_in_email_verify_expired_title,
					R.string.sign_in_email_verify_expired_content);
		} else {
			dialog.setMessage(R.string.sign_in_email_not_verified_title,
					R.string.sign_in_email_not_verified_content);
		}		
		dialog.setButtonText(R.string.cancel, R.string.resend_email);

		// Resend button. An expired account is signed out; otherwise it opens the main activity
		// like a successful login. Either way the flags are then reset and, if the user has an
		// access token, an activation email is sent from a new thread.
		dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				if(Users.getCurrentUser().isAccountExpired()){
					signOut();
				}else{
				Users.getCurrentUser().setState(49154);
				Intent intent;
				if(DeviceInfo.isTablet(JoinLoginActivity.this)){
					intent = new Intent();
					intent.setClass(JoinLoginActivity.this,MainActivityForPad.class);
					String account = edtAccount.getText().toString();
					String password = edtPassword.getText().toString();
					intent.putExtra("bindDevice", true);
					intent.putExtra("account", account);
					intent.putExtra("password", password);
					startActivity(intent);
				}else{
					intent = new Intent();
					intent.setClass(JoinLoginActivity.this,MainActivityForPhone.class);
					String account = edtAccount.getText().toString();
					String password = edtPassword.getText().toString();
					intent.putExtra("bindDevice", true);
					intent.putExtra("account", account);
					intent.putExtra("password", password);
					startActivity(intent);
					finish();
				}
				}
				Users.getCurrentUser().setEmailVerified(false);
				Users.getCurrentUser().setAccountExpired(false);
				
				new Thread() {
					public void run() {						
						String token = Users.getCurrentUser().getUserAccessToken();
						if (token != null) {
							String apiSite = Users.getCurrentUser().getApiSite();	
							Users.getCurrentUser().setEmailSended(true);
							OpenApiUtils.sendActivationEmail(apiSite, token);
						}
					}
				}.start();
			}

		});
		// Cancel button: same branching as resend but without sending an email. On the non-expired
		// path it also closes the progress dialog.
		dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				dialog.dismiss();
				if(Users.getCurrentUser().isAccountExpired()){
					signOut();
				}else{
					dismissDialog();
					Users.getCurrentUser().setState(49154);
					Intent intent;
					if(DeviceInfo.isTablet(JoinLoginActivity.this)){
						intent = new Intent();
						intent.setClass(JoinLoginActivity.this,MainActivityForPad.class);
						String account = edtAccount.getText().toString();
						String password = edtPassword.getText().toString();
						intent.putExtra("bindDevice", true);
						intent.putExtra("account", account);
						intent.putExtra("password", password);
						startActivity(intent);
					}else{
						intent = new Intent();
						intent.setClass(JoinLoginActivity.this,MainActivityForPhone.class);
						String account = edtAccount.getText().toString();
						String password = edtPassword.getText().toString();
						intent.putExtra("bindDevice", true);
						intent.putExtra("account", account);
						intent.putExtra("password", password);
						startActivity(intent);
						finish();
					}
				}
					Users.getCurrentUser().setEmailVerified(false);
					Users.getCurrentUser().setAccountExpired(false);
			}
		});
		dialog.show();
	}
	
	/**
	 * Clears the password and logs the timeout code using sub-code 9.
	 */
	private void showConnectTimeOutDialog() {
		this.dismissDialog();
		edtPassword.setText("");
		
		String errorCode = ErrorCodeUtil.getErrorCode(1, 0, 1,
				9, 0, 0);
		
		final CustomOneDialog dialog = new CustomOneDialog(this);	
		dialog.setMessage(this.getResources().getString(R.string.connection_timeout_title), ""
				+ this.getResources().getString(R.string.login_time_out_errmsg));
		
		dialog.getmDoneButton().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		LoggingUtil.sendLogging(null, 
				errorCode.toString(),JoinLoginActivity.this);
		dialog.show();
	}
	
	/**
	 * Uses the timeout title and the timeout error code, but the body shows the text the server
	 * sent.
	 */
	protected void showServerMsgDialog(String showUser) {

		this.dismissDialog();
		edtPassword.setText("");
		
		String errorCode = ErrorCodeUtil.getErrorCode(1, 0, 1,9, 0, 0);
		
		final CustomOneDialog dialog = new CustomOneDialog(this);	
		dialog.setMessage(this.getResources().getString(R.string.connection_timeout_title), ""+ showUser);
		
		dialog.getmDoneButton().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		LoggingUtil.sendLogging(null, 
				errorCode.toString(),JoinLoginActivity.this);
		dialog.show();
	}

	/**
	 * Unlike the other error dialogs it keeps the password. Both Done and back-cancel close the
	 * progress dialog as well.
	 */
	private void showConnectErrorDialog() {
		final CustomOneDialog dialog = new CustomOneDialog(this);
		String errorCode = ErrorCodeUtil.getErrorCode(1, 0, 1,
				2, 0, 0);
		
		dialog.setMessage(this.getString(R.string.noInternetTitle), ""
				+ this.getString(R.string.no_internet_errmsg));
		dialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				dismissDialog();
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				dialog.dismiss();
				dismissDialog();
			}
		});
		LoggingUtil.sendLogging(null, 
				errorCode.toString(),JoinLoginActivity.this);

		dialog.show();
	}
	
	private void showAirModeDialog() {
		final CustomTwoDialog dialog = new CustomTwoDialog(JoinLoginActivity.this);
		
		String errorCode = ErrorCodeUtil.getErrorCode(1, 0, 1,2, 0, 0);
		dialog.setMessage(JoinLoginActivity.this.getString(R.string.warning),
				"" + JoinLoginActivity.this.getString(R.string.airplane_errmsg));
		dialog.setButtonText(R.string.ok, R.string.Settings);
		dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		// Opens the airplane mode settings. If startActivity throws, the error is printed and the
		// dialog stays open.
		dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				try {
					JoinLoginActivity.this.startActivity(intent);
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Any way this dialog closes also closes the progress dialog.
		dialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				dismissDialog();
			}
		});
		LoggingUtil.sendLogging(null, 
				errorCode.toString(),JoinLoginActivity.this);
		
		dialog.show();
	}	
	
	/**
	 * Maps what to a logged sub-code: 0 to 7, 1 and 2 to 5, 3 to 9. Example: SignIn_Login_Fail_3
	 * is posted with what=0, giving getErrorCode(1, 0, 1, 7, 0, 0). The user always sees the same
	 * badServer text.
	 */
	private void handleOtherError(final int getMsg) {
		this.dismissDialog();
		edtPassword.setText("");
		
		String errorCode = null;

		
		if (getMsg == 0){		
			errorCode = ErrorCodeUtil.getErrorCode(1, 0, 1,
					7, 0, 0);
		} else if(getMsg == 1){
			errorCode = ErrorCodeUtil.getErrorCode(1, 0, 1,
					5, 0, 0);
		} else if(getMsg == 2){
			errorCode = ErrorCodeUtil.getErrorCode(1, 0, 1,
					5, 0, 0);
		} else if(getMsg == 3){
			errorCode = ErrorCodeUtil.getErrorCode(1, 0, 1,
					9, 0, 0);
		}	
		
		String error = this.getResources().getString(R.string.badServer);
		
		final CustomOneDialog dialog = new CustomOneDialog(this);	
		dialog.setMessage("", error , "");
		
		dialog.getmDoneButton().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		LoggingUtil.sendLogging(null, 
				errorCode.toString(),JoinLoginActivity.this);
		dialog.show();
	}
	
	/**
	 * Clears the user's pid, credentials, redirect address and listener, empties both fields, and
	 * saves an empty account plus encString("") as the password before calling Users.logOut.
	 */
	private void signOut() {
		Users currUser = Users.getCurrentUser();
		currUser.setPid(0);
		currUser.setAccount(null);
		currUser.setPassword(null);
		currUser.setRedirectAddr(null);
		currUser.setOnErrorListener(null);
		
		edtPassword.setText("");
		edtAccount.setText("");
		SharedPreferences pre = this.getSharedPreferences("dlink", 0);
		SharedPreferences.Editor preEditor = pre.edit();
		preEditor.putString("password", DlinkUtils.encString("")).commit();
		preEditor.putString("account", "").commit();
		
		currUser.logOut();		
	}
}
