/*
 * Android login screen that signs a user in with an account and password, remembers them in the
 * "dlink" preferences and opens MainActivityForPad on success. Saved credentials are loaded into
 * the fields at start and again in onResume, and an automatic login is queued when both are
 * present and no push-notification intent was handled. Each login runs on a new background thread
 * that configures the shared Users object with this activity's error listener, handler and thread
 * id, then calls Users.login. Results come back as messages to loginHandler on the main thread,
 * which shows the matching dialog or saves the credentials and moves on. The thread id stored as
 * the user's pid lets late results from a cancelled or replaced attempt be ignored.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.app.Dialog;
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CommonDialogUtils;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.gcm.GCMHelper;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.UiHelper;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.UserPhone;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.entity.Users.OnErrorListener;
import com.drarano.mydlinkbase.openapi.OpenApiUtils;
import com.drarano.mydlinkbase.openapi.UserOpenApiHelper;
import com.drarano.mydlinkbase.util.AppInfo;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.LoggingUtil;
import com.drarano.mydlinkbase.util.PhoneStateUtil;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends Activity {
	private EditText edtAccount, edtPassword;
	private TextView mTitleBar;
	private Button mButtonLogin, mLocalCameraView;
	private TextView mLocalCameraViewDivider;
	private TextView tvNewUser, tvTapHere;

	private CustomProgressDialog loadingDialog;
	/**
	 * Keeps the current login worker so the progress-dialog cancel listener can interrupt it.
	 */
	private Thread loginThread;
	/**
	 * Id of the newest login thread, also written to Users as its pid; cancelling sets both to -1
	 * so the equality checks in loginListener and handleLoginSuccess reject late results.
	 */
	private long loginThreadId;
	private CustomTwoDialog airModeDialog;
	private CustomOneDialog noInternetForLocalDialog;
	/**
	 * Relay duration in the units Users expects, taken either from AppInfo or from the
	 * "relayduration" preference, which defaults to 300 when never saved.
	 */
	private int relayDuration;

	/**
	 * Receives login errors from Users and turns each one into a loginHandler message whose what
	 * field selects the error-code variant later, e.g. SignIn_Login_Fail_2 is sent with what 2 and
	 * handleLoginFail maps that to code (1,0,1,6,0,0). AppEnum values not listed here are dropped.
	 */
	private OnErrorListener loginListener = new OnErrorListener() {

		@Override
		public void onListener(AppEnum msg) {
			// Errors are forwarded only while this activity's newest thread is still the user's
			// pid, so a cancelled attempt shows no dialog.
			if (loginThreadId == Users.getCurrentUser().getPid()) {
				switch (msg) {
				case AIRPLANE_MODE:
					loginHandler.sendMessage(loginHandler.obtainMessage(0,
							AppEnum.AIRPLANE_MODE));
					break;
				case SignIn_Internet_Connection_2:
					loginHandler.sendMessage(loginHandler.obtainMessage(2,
							AppEnum.SignIn_Internet_Connection_2));
					break;
				case SignIn_Connection_Time_0ut:
					loginHandler.sendMessage(loginHandler.obtainMessage(0,
							AppEnum.SignIn_Connection_Time_0ut));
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
					loginHandler.sendMessage(loginHandler.obtainMessage(0,
							AppEnum.SignIn_Login_Fail_3));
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
				}
			}
		}
	};
	/**
	 * Created on the main thread with the activity, so every message is handled on the UI thread.
	 * The login button is re-enabled for every message, including AUTOLOGIN and RELAY_DURATION.
	 */
	private Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			mButtonLogin.setEnabled(true);
			final int what = msg.what;			
			// A message with what 111 carries a String from the server instead of an AppEnum, so
			// it is handled before the AppEnum cast below. Every other message must carry an
			// AppEnum.
			if(what==111){
				String serverMsg = (String) msg.obj;
				showServerMsgDialog(serverMsg);
				return;
			}
			
			switch ((AppEnum) msg.obj) {
			case AIRPLANE_MODE:
				showAirModeDialog();
				break;
			case SignIn_Internet_Connection_2:
				// no internet
				showConnectErrorDialog();
				break;
			case SignIn_Connection_Time_0ut:
				// connection time out
				showConnectTimeOutDialog();
				break;
			case SignIn_Other_Error_1:
			case SignIn_Other_Error_2:
			case SignIn_Other_Error_3:
			case SignIn_Login_Fail_3:
				// bad server
				handleOtherError(what);
				break;
			case SignIn_Login_Fail_1:
				// user password are wrong 1
			case SignIn_Login_Fail_2:
				// user password are wrong 2
				handleLoginFail(what);
				break;
			// For LOGIN_SUCCESS, what is 1 when the account matches the last saved one and 0
			// otherwise.
			case LOGIN_SUCCESS:
				handleLoginSuccess(what);
				break;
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
			// For RELAY_DURATION the duration itself travels in what, not in obj.
			case RELAY_DURATION:
				setUsersRelayDuration(what);
				Loger.d("setUsersRelayDuration what=" + what);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// initView must run first, because setListener, initEditText and autoLogin all use the
		// views it looks up. initEditText fills the fields before autoLogin checks whether they
		// are empty.
		initView();
		initPushNotification();
		setListener();
		initEditText();
		autoLogin();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to the running instance gets the same push handling as the launch
		// intent. The result is ignored here because no auto-login is queued from this path.
		dealWithPushNotificationEvent(intent);
	}
	

	/**
	 * Returns true only when the intent has notification=true, a non-empty mydlink_no, the device
	 * list is non-empty and the current user still has an account and password. In that case
	 * MainActivityForPad is opened with the same two extras. A true result makes autoLogin skip
	 * its automatic sign-in.
	 */
	private boolean dealWithPushNotificationEvent(Intent intent)
	{
		boolean result = false;
		boolean pushNotificationFlag = intent.getBooleanExtra("notification", false);
		if (pushNotificationFlag) {
			String mydlinkNo = intent.getStringExtra("mydlink_no");
			if (!TextUtils.isEmpty(mydlinkNo)) {
				List<AdvancedDevice> deviceList = DeviceProvider.getInstance().getDeviceList();
				// only user has logged in can handle the event 
				if (deviceList.size()>0 && !TextUtils.isEmpty(Users.getCurrentUser().getAccount()) && !TextUtils.isEmpty(Users.getCurrentUser().getPassword())) {
					// The same state value is set before every launch of MainActivityForPad in
					// this class.
					Users.getCurrentUser().setState(49154);
					Intent newIntent = new Intent(this, MainActivityForPad.class);
					newIntent.putExtra("notification", true);  
					newIntent.putExtra("mydlink_no", mydlinkNo);  
					startActivity(newIntent); 
					result = true;
					
				}
			}
		}
		
		return result;
	}

	
	@Override
	protected void onDestroy() {
		dismissDialog();
		super.onDestroy();
	}

	private void initView() {
		edtAccount = (EditText) findViewById(R.id.edtAccount);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		mButtonLogin = (Button) findViewById(R.id.btnSign);
		// The title bar, the local camera button, its divider and the new-user texts are looked up
		// only on tablets. On other devices those fields stay null, which is why setListener
		// repeats the isTablet check.
		if (DeviceInfo.isTablet(this)) {
			mTitleBar = (TextView)findViewById(R.id.title_banner);
			mLocalCameraView = (Button)findViewById(R.id.local_camera_view);
			mLocalCameraViewDivider = (TextView)findViewById(R.id.login_or_txt);
			/**
			 * Lock screen orientation
			 */
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			mTitleBar.setVisibility(View.GONE);
			mLocalCameraView.setVisibility(View.VISIBLE);
			mLocalCameraViewDivider.setVisibility(View.VISIBLE);

			tvNewUser = (TextView) findViewById(R.id.tv_newuser);
			tvNewUser.setText(R.string.new_user);

			tvTapHere = (TextView) findViewById(R.id.tv_taphere);

			String tapHere = getString(R.string.tap_here);
			SpannableString ss = new SpannableString(tapHere);
			// The whole tap-here text is one clickable span. It opens device selection only when
			// isNetworkAvailableForLocal allows it; otherwise that method has already shown a
			// dialog.
			ss.setSpan(new ClickableSpan() {
				
				@Override
				public void onClick(View widget) {
					
					if (isNetworkAvailableForLocal(LoginActivity.this)) {
						UiHelper.goSelectDevice(LoginActivity.this);						
					}
				}
			}, 0, tapHere.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			tvTapHere.setText(ss);
			// LinkMovementMethod is what makes the ClickableSpan receive taps.
			tvTapHere.setMovementMethod(LinkMovementMethod.getInstance());

		}
		
		// Both dialogs are built once here and reused by isNetworkAvailableForLocal, so initView
		// must run before any tap-here click.
		airModeDialog = CommonDialogUtils.createAirModeDialog(this);
		noInternetForLocalDialog = CommonDialogUtils.createNoInternetForLocalDialog(this);
	}
	
	private void showDialogs(Dialog dialog) {
		dialog.show();
	}

	/**
	 * Local access here means Wi-Fi only. Without Wi-Fi the method returns false and shows either
	 * the airplane-mode dialog or the no-internet dialog, so mobile data also counts as
	 * unavailable.
	 */
	private boolean isNetworkAvailableForLocal(Context mContext) {
		boolean isAvailable = true;

		if (!PhoneStateUtil.isWifi(mContext)) {
			if (PhoneStateUtil.isAirplaneModeOn(mContext)) {
				// do air mode dialog
				showDialogs(airModeDialog);
			} else {
				//No internet dialog
				showDialogs(noInternetForLocalDialog);
			}

			isAvailable = false;
		}

		return isAvailable;
	}

	/**
	 * The progress dialog is created once and reused, but the cancel listener is set again on each
	 * call.
	 */
	private void showProgressDialog() {
		if (loadingDialog == null)
			loadingDialog = new CustomProgressDialog(LoginActivity.this);

		loadingDialog.setMessage(R.string.login_loading);
		loadingDialog.show();

		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Clearing both ids before interrupting makes any result the worker still delivers
				// fail the pid checks. The interrupt only sets the flag that run() reads before
				// posting success.
				loginThreadId = -1;
				Users.getCurrentUser().setPid(-1);
				loginThread.interrupt();
				dismissDialog();
			}
		});
	}

	private void dismissDialog() {
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}

	/**
	 * GCMRegistrar.checkDevice and checkManifest throw when push is unsupported; then isSupportGCM
	 * is not set here and the exception is only printed.
	 */
	private void initPushNotification() {

		SharedPreferences preferences = getSharedPreferences("mydlink_gcm", 0);
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			GCMHelper.isSupportGCM = true;

			SharedPreferences.Editor editor = preferences.edit();
			// The is_first_show_dialog flag defaults to true, so the consent dialog can appear
			// only on the first run, and only if the device is not yet registered on the server.
			boolean is_first_show_dialog = preferences.getBoolean("is_first_show_dialog", true);
			if(is_first_show_dialog){
				editor.putBoolean("is_first_show_dialog", false).commit();
				if(!GCMRegistrar.isRegisteredOnServer(this))
					showMPNConfirmDialog();
				// In both branches registration is requested only while no registration id is
				// stored.
				if (GCMRegistrar.getRegistrationId(this).equals("")) {
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				}
			}else{
				if (GCMRegistrar.getRegistrationId(this).equals("")) {
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				}
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setListener() {

		if (DeviceInfo.isTablet(this)) {
			mLocalCameraView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(LoginActivity.this, MainActivityForPad.class));
					overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out); 
				}
			});
		}
		edtAccount.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edtPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Gaining focus turns the account text black and moves the cursor to the end. Any focus
		// change clears the error set by clientValidation.
		edtAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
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

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Emptying the account also empties the password so an old password is not
				// submitted with a new account.
				if ("".equals(s.toString())) {
					edtPassword.setText("");
				}
			}

		});

		edtAccount.setOnEditorActionListener(new OnEditorActionListener() {

			// Done hides the soft keyboard, and returning true consumes the action; other actions
			// fall through to default handling.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
				boolean isReleased = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					isReleased = true;
				}
				return isReleased;
			}
		});

		edtPassword.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
				boolean isReleased = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					isReleased = true;
				}
				return isReleased;
			}
		});

		mButtonLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until loginHandler handles a message, which re-enables
				// it.
				if (clientValidation()) {
					mButtonLogin.setEnabled(false); // to prevent from multi-click
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					login();
				}
			}
		});
	}

	private void login() {
		// The progress dialog is shown before the thread starts. Both the button and the AUTOLOGIN
		// message come through here.
		showProgressDialog();
		startLoginThread();
	}
	private void initEditText() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mButtonLogin.getWindowToken(), 0);

		SharedPreferences preferences = getSharedPreferences("dlink", 0);
		String account = preferences.getString("account", "");
		edtAccount.setText(account);
		edtAccount.setFocusable(true);
		edtAccount.setFocusableInTouchMode(true);
		// Get password
		String password = DlinkUtils.showString(preferences.getString("password", ""));
		edtPassword.setText(password);

	}

	private void autoLogin() {
		Intent mIntent = getIntent();
		// A handled push intent takes priority over auto-login.
		if(!dealWithPushNotificationEvent(mIntent))
		{
		
			// Auto-login needs both fields non-empty. It is posted with a 500 ms delay and handled
			// as AUTOLOGIN, which calls login().
			if (!(TextUtils.isEmpty(edtAccount.getText()) || TextUtils.isEmpty(edtPassword.getText())))
				loginHandler.sendMessageDelayed(loginHandler.obtainMessage(0, AppEnum.AUTOLOGIN), 500);
		}
		
	}

	/**
	 * Runs on the calling thread, which is the main thread when called from saveLoginInfoToPref.
	 * It saves AppInfo's relay duration and passes it through loginHandler as the what of a
	 * RELAY_DURATION message, which then sets it on Users.
	 */
	private void getRelayThread() {
		SharedPreferences preferences = getSharedPreferences("dlink", 0);
		SharedPreferences.Editor editor = preferences.edit();
		relayDuration = AppInfo.getInstance(this).getRelayDuration();
		editor.putInt("relayduration", relayDuration).commit();
		loginHandler
				.sendMessage(loginHandler.obtainMessage(relayDuration, AppEnum.RELAY_DURATION));

	}

	private void setUsersRelayDuration(int what) {
		Users.getCurrentUser().setRelayDuration(what);
	}

	private void startLoginThread() {

		// The thread records its own id in loginThreadId and as the user's pid, so the two match
		// until a cancel or a newer login replaces them.
		loginThread = new Thread() {

			public void run() {
				try {
					String account = edtAccount.getText().toString();
					String password = edtPassword.getText().toString();
					Loger.d("account = " + account);
					loginThreadId = this.getId();
					
					SharedPreferences preferences = getSharedPreferences("dlink", 0);
					// The previously saved account is read before login so sameAccount and the old
					// credentials are available for the push cleanup below.
					String lastAccount = preferences.getString("account", "");
					String lastAccountPassword = DlinkUtils.showString(preferences.getString("password", ""));
					
					boolean sameAccount = lastAccount.equals(account);
					Users user = Users.getCurrentUser();
					user.setAccount(account);
					user.setPassword(password);
					user.setOnErrorListener(loginListener);
					user.setPid(loginThreadId);
					user.setHandler(loginHandler);
					UserPhone userPhone = UserPhone.getUserPhone();
					DisplayMetrics dm = new DisplayMetrics();
					// The screen density is stored on UserPhone before calling login.
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int densityDpi = dm.densityDpi;
					userPhone.setDensityDpi(densityDpi);
					
					// Users.login runs on this background thread. A null result posts nothing from
					// here; failures are reported through loginListener instead.
					List<AdvancedDevice> devices = user.login(LoginActivity.this);
					if (devices != null) {
						getDevicesInfo(devices);
						
						DeviceProvider.getInstance().setDeviceList(devices);
						
						// The push cleanup and setup each start their own thread and are not
						// awaited before success is posted.
						if (GCMHelper.isSupportGCM) {
							// clean previous account the push notification settings
							if(!sameAccount && !TextUtils.isEmpty(lastAccount))
							{
								Loger.d("diff account and clear previous account the push notification settings");
								clearPushNotificationSettings(lastAccount, lastAccountPassword);
							}
							
							// init new account the push notification settings
							initPushNotification(account, password);
						}
						// An interrupt from cancelling the progress dialog suppresses the success
						// message. The sameAccount flag becomes what: 1 reuses the saved relay
						// duration and 0 fetches a fresh one.
						if (!loginThread.isInterrupted())
							// success, send msg to show main page
							loginHandler.sendMessage(loginHandler.obtainMessage(sameAccount?1:0,
									AppEnum.LOGIN_SUCCESS));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		loginThread.start();
	}
	
	/**
	 * Uses the previous account's credentials. When a registration id exists, it fetches the
	 * device numbers that still have push open for that account and closes them by id; an empty
	 * list skips the close call.
	 */
	private void clearPushNotificationSettings(final String account, final String password)
	{
		new Thread() {

			@Override
			public void run() {
				try {

					String regId = GCMRegistrar.getRegistrationId(LoginActivity.this);
						
					// device is registered in mpn network
					if (!TextUtils.isEmpty(regId)) {
						
						List<Integer> mydlink_ids = new ArrayList<Integer>();
						// get registered devices id list
						mydlink_ids = UserOpenApiHelper.getOpenedPushDevicesNo(LoginActivity.this, regId, account, password);

						// there are devices that have been registered
						if (mydlink_ids.size() > 0) {
							UserOpenApiHelper.closeDevicesMPNServiceByIds(LoginActivity.this, mydlink_ids,regId, account, password);	
						}
									
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		 }.start();
	}
	
	/**
	 * Overload of the no-argument initPushNotification that sets up push state for the newly
	 * logged-in account on its own thread.
	 */
	private void initPushNotification(final String account, final String password)
	{
		new Thread() {

			@Override
			public void run() {
				try {
					GCMHelper.initDevicePushNotificationState(LoginActivity.this, account, password);
				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		 }.start();
	}

	/**
	 * Reads the credentials from Users when the thread runs; they were set by the login thread
	 * before login was called.
	 */
	private void getDevicesInfo(final List<AdvancedDevice> devices) {

		new Thread() {

			public void run() {
				try {
					Users currentUser = Users.getCurrentUser();
					String accout = currentUser.getAccount();
					String password = currentUser.getPassword();
					UserOpenApiHelper.setDeviceInfo(LoginActivity.this, devices, accout, password);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void handleLoginSuccess(final int what) {
		Loger.d("loginThreadId = " + loginThreadId);
		Loger.d("pid = " + Users.getCurrentUser().getPid());
		// Checked again on the main thread because the progress dialog can be cancelled after the
		// success message was posted.
		if (loginThreadId == Users.getCurrentUser().getPid()){
			// Credentials are saved before the branch below, so expired or unverified accounts are
			// remembered too.
			saveLoginInfoToPref(what);
				
			/**
			 * Account expired, can't login before verified your email.
			 */
			if(Users.getCurrentUser().isAccountExpired()){
				loginHandler.sendMessage(loginHandler.obtainMessage(0, AppEnum.USER_ACCOUNT_EXPIRED));
			}

			else if(Users.getCurrentUser().isEmailVerified()){
				Users.getCurrentUser().setEmailSended(false);
				dismissDialog();
				Users.getCurrentUser().setState(49154);
				startActivity(new Intent(this, MainActivityForPad.class));
				overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out); 
			}else{
				loginHandler.sendMessage(loginHandler.obtainMessage(0, AppEnum.USER_ACCOUNT_EMAIL_NOT_VERIFIED));
			}
			
		}
	}

	private void handleLoginFail(int what) {
		edtPassword.setText("");
		dismissDialog();
		String errorCodeString = null;
		// what 1 becomes error code (1,0,1,1,0,0) and what 2 becomes (1,0,1,6,0,0). Both cases
		// show the same dialog text.
		if (what == 1)
			errorCodeString = ErrorCodeUtil.getErrorCode(1, 0, 1, 1, 0, 0);
		else if (what == 2)
			errorCodeString = ErrorCodeUtil.getErrorCode(1, 0, 1, 6, 0, 0);

		final CustomOneDialog dialog = new CustomOneDialog(this) ;
		 dialog.setMessage(getResources().getString(R.string.loginFailedTitle),
	 	 		   ""+getResources().getString(R.string.login_failed_errmsg));
		 dialog.getmDoneButton().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		 // The error code is sent through LoggingUtil before the dialog appears.
		 LoggingUtil.sendLogging(null, errorCodeString.toString(), this);	
		 dialog.show();
	}

	/**
	 * Each put is committed separately. The password is stored encoded with DlinkUtils.encString.
	 */
	private void saveLoginInfoToPref(int what) {
		SharedPreferences preferences = getSharedPreferences("dlink", 0);
		SharedPreferences.Editor editor = preferences.edit();

		// store account
		editor.putString("account", Users.getCurrentUser().getAccount()).commit();
		editor.putString("password", DlinkUtils.encString(Users.getCurrentUser().getPassword()))
				.commit();
		editor.putString("redirect", Users.getCurrentUser().getRedirectAddr()).commit();
		editor.putBoolean("isRemembered", true).commit();

		// store duration
		if (what == 1) {
			relayDuration = preferences.getInt("relayduration", 300);
			setUsersRelayDuration(relayDuration);
			Loger.d("relayDuration=" + relayDuration);

		} else {

			getRelayThread();
		}

	}

	@Override
	protected void onResume() {
		// Runs after onCreate and on every return to this screen, replacing whatever is in the
		// fields with the saved values. The password is set first; if the saved account is empty,
		// the account TextWatcher then clears it again.
		SharedPreferences preferences = getSharedPreferences("dlink", 0);
		String password = DlinkUtils.showString(preferences.getString("password", ""));
		edtPassword.setText(password);
		String account = preferences.getString("account", "");
		edtAccount.setText(account);
		
		super.onResume();
	}

	/**
	 * Checks only that both fields are non-empty. The account is checked first, so at most one
	 * error is shown per attempt.
	 */
	private boolean clientValidation() {
		String account = edtAccount.getText().toString();
		String password = edtPassword.getText().toString();

		boolean isValidated = false;
		if ("".equals(account)) {
			edtAccount.requestFocus();
			edtAccount.setError(getResources().getString(R.string.account_is_empty));
		} else if ("".equals(password)) {
			edtPassword.requestFocus();
			edtPassword.setError(getResources().getString(R.string.required_hint));
		} else {
			isValidated = true;
		}

		return isValidated;
	}
	
	private void showEmailValidationFailedDialog()
    {
			
    	  final CustomTwoDialog dialog = new CustomTwoDialog(LoginActivity.this);
		  
	      // The title and text depend on whether the account has expired; the two buttons are
	      // cancel and resend email.
	      if(Users.getCurrentUser().isAccountExpired()) {
	    	  dialog.setMessage(R.string.sign_in_email_verify_expired_title, R.string.sign_in_email_verify_expired_content);
	      }
	      else {
	    	  dialog.setMessage(R.string.sign_in_email_not_verified_title, R.string.sign_in_email_not_verified_content);
	    	  
	      }
	   
	      
	      dialog.setButtonText(R.string.cancel, R.string.resend_email);
		  
		  dialog.getRightButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The expired check runs before the flags are reset below, so it still reflects
				// the login result: an expired account is signed out, otherwise the main screen
				// opens.
				if(Users.getCurrentUser().isAccountExpired()){
					signOut();
				}else{
					Users.getCurrentUser().setState(49154);
					startActivity(new Intent(LoginActivity.this, MainActivityForPad.class));
					overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
				}
				
				Users.getCurrentUser().setEmailVerified(false);
				Users.getCurrentUser().setAccountExpired(false);
				
				new Thread(){
				
					public void run() {

						String token = Users.getCurrentUser().getUserAccessToken();
						// The activation email is sent only when an access token exists, and
						// setEmailSended(true) is called just before sending.
						if(token == null)return;
						String apiSite = Users.getCurrentUser().getApiSite();
						Users.getCurrentUser().setEmailSended(true);
						OpenApiUtils.sendActivationEmail(apiSite, token);
					}
				}.start();
			}
			  
		  });
		  
		  dialog.getLeftButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				// Cancel follows the same expired/not-expired split as resend but sends no email.
				// Only the not-expired branch dismisses the progress dialog here.
				if(Users.getCurrentUser().isAccountExpired()){
					signOut();
				}else{
					dismissDialog();
					Users.getCurrentUser().setState(49154);
					startActivity(new Intent(LoginActivity.this, MainActivityForPad.class));
					overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
				}

				
				Users.getCurrentUser().setEmailVerified(false);
				Users.getCurrentUser().setAccountExpired(false);
			}
			  
		  });
		  
    	  dialog.show();
    	
    }
	
	private void showConnectTimeOutDialog() {
		dismissDialog();
		edtPassword.setText("");
		// Timeout clears the password and logs error code (1,0,1,9,0,0), the same code used for
		// server messages.
		String errorCodeString = ErrorCodeUtil.getErrorCode(1, 0, 1, 9, 0, 0);
		final CustomOneDialog dialog = new CustomOneDialog(this) ;
		
		 dialog.setMessage(getResources().getString(R.string.connection_timeout_title), 
		 			""+getResources().getString(R.string.login_time_out_errmsg));
		 dialog.getmDoneButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		 LoggingUtil.sendLogging(null, errorCodeString.toString(), this);	
		 dialog.show();
	   }
	
	/**
	 * Agreeing stores openState=true in the "mydlink_gcm" preferences; declining or cancelling
	 * only closes the dialog. A tap outside does not close it.
	 */
	public void showMPNConfirmDialog() {
		final CustomTwoDialog dialog = new CustomTwoDialog(this);
    	
    	dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setMessage(R.string.push_notification_title, R.string.push_notification_msg);
		dialog.setButtonText(R.string.push_notification_not_agree, R.string.push_notification_agree);
		dialog.getLeftButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		dialog.getRightButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				SharedPreferences sp = getSharedPreferences("mydlink_gcm", 0);
	    		sp.edit().putBoolean("openState", true).commit();
				
				
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Handles the what-111 message. It reuses the timeout title with the server text as the body
	 * and logs the same code as a timeout.
	 */
	protected void showServerMsgDialog(String serverMsg) {
		dismissDialog();
		edtPassword.setText("");
		String errorCodeString = ErrorCodeUtil.getErrorCode(1, 0, 1, 9, 0, 0);
		final CustomOneDialog dialog = new CustomOneDialog(this) ;
		
		 dialog.setMessage(getResources().getString(R.string.connection_timeout_title), 
		 			""+serverMsg);
		 dialog.getmDoneButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		 LoggingUtil.sendLogging(null, errorCodeString.toString(), this);	
		 dialog.show();
	}
	
	/**
	 * Unlike the other error dialogs, this one leaves the password in place and closes the
	 * progress dialog only when the user closes this dialog or cancels it.
	 */
	private void showConnectErrorDialog() {
		
		final CustomOneDialog dialog = new CustomOneDialog(this) ;
		
		String errorCodeString = ErrorCodeUtil.getErrorCode(1, 0, 1, 2, 0, 0);
		dialog.setMessage(getString(R.string.noInternetTitle),
				"" + getString(R.string.no_internet_errmsg));
		
	 
		dialog.getmDoneButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dismissDialog();
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				dismissDialog();
			}
		});
		 LoggingUtil.sendLogging(null, errorCodeString.toString(), this);	
		 dialog.show();

	}

	private void showAirModeDialog() {
		final CustomTwoDialog dialog = new CustomTwoDialog(this) ;
		String errorCodeString = ErrorCodeUtil.getErrorCode(1, 0, 1, 2, 0, 0);
		
		dialog.setMessage(getString(R.string.warning),  ""+getString(R.string.airplane_errmsg));
		dialog.setButtonText(R.string.ok,  R.string.Settings);

		dialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// The dialog is dismissed only if the airplane-mode settings screen starts; if
		// startActivity throws, it stays open.
		dialog.getRightButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);  

				try {  
					startActivity(intent);
					dialog.dismiss();
				  } catch(Exception e) {  
				    e.printStackTrace(); 
				  }
			}
		  });
		
		// However the dialog closes, the progress dialog is closed with it.
		dialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog_) {

				dismissDialog();
			}
		});
		LoggingUtil.sendLogging(null, errorCodeString.toString(), this);	
		 dialog.show();

	}

	/**
	 * The what values come from loginListener: SignIn_Login_Fail_3 arrives as 0 and gives code
	 * (1,0,1,7,0,0); Other_Error_1 and _2 arrive as 1 and 2 and both give (1,0,1,5,0,0);
	 * Other_Error_3 arrives as 3 and gives (1,0,1,9,0,0).
	 */
	private void handleOtherError(int what) {
		dismissDialog();
		edtPassword.setText("");
		String errorCodeString = null;
		if (what == 0)
			errorCodeString = ErrorCodeUtil.getErrorCode(1, 0, 1, 7, 0, 0);
		else if (what == 1)
			errorCodeString = ErrorCodeUtil.getErrorCode(1, 0, 1, 5, 0, 0);
		else if (what == 2)
			errorCodeString = ErrorCodeUtil.getErrorCode(1, 0, 1, 5, 0, 0);
		else if (what == 3)
			errorCodeString = ErrorCodeUtil.getErrorCode(1, 0, 1, 9, 0, 0);
		
		String errorString = getResources().getString(R.string.badServer);
		
		final CustomOneDialog dialog = new CustomOneDialog(this) ;
		// The dialog has an empty title and uses the generic bad-server message for every variant.
		dialog.setMessage("", ""+errorString);
	 
		dialog.getmDoneButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		LoggingUtil.sendLogging(null, errorCodeString.toString(), this);	
		 dialog.show();
	}
	
	/**
	 * Resets the shared user, with pid 0, no credentials, redirect or error listener, and clears
	 * both fields. The saved account and password are overwritten with blanks so the next launch
	 * does not auto-login, and Users.logOut is called last.
	 */
	private void signOut() {

		Users user = Users.getCurrentUser();
		user.setPid(0);
		user.setAccount(null);
		user.setPassword(null);
		user.setRedirectAddr(null);
		user.setOnErrorListener(null);
		edtPassword.setText("");
		edtAccount.setText("");
		SharedPreferences preferences = getSharedPreferences("dlink", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("password", DlinkUtils.encString("")).commit();
		editor.putString("account", "").commit();
		user.logOut();
	}

}
