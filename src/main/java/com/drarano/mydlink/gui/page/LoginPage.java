/*
 * Runs the sign-in screen. It fills the account and password fields from the "dlink" preferences,
 * checks them, and signs in on a worker thread while a progress dialog shows. Worker threads
 * report through loginHandler: obj is the AppEnum case that picks the branch, and what carries a
 * code (error variant, same-account flag or relay duration). Errors and success count only while
 * the page's loginThreadId equals the current user's pid, so a cancelled attempt's result is
 * dropped. On success the credentials are saved and the relay duration is set, then the page opens
 * the device list or an email-verification dialog.
 */
package com.drarano.mydlink.gui.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CommonDialogUtils;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.gcm.GCMHelper;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.UiHelper;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.UserPhone;
import com.drarano.mydlinkbase.entity.Users;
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

/**
 * Each constructor casts context to Activity. The tap-here link and the back key also need it to
 * be a MainActivityForPhone, because both cast it to that type.
 */
public class LoginPage extends PageView
{
	private EditText edtAccount;
	private EditText edtPassword;
	private Button mButtonLogin;
	private TextView mNewUser;
	private TextView mTapHere;
	private CustomProgressDialog mLoadingDialog;
	/**
	 * The most recently started sign-in worker. The progress dialog's cancel handler interrupts
	 * it, and the worker checks its interrupt flag before posting success.
	 */
	private Thread loginThread;
	/**
	 * The id of the worker that started the current attempt, copied into the user's pid by that
	 * worker. The cancel handler sets it to -1.
	 */
	private long loginThreadId;
	/**
	 * The relay duration from AppInfo, or the cached "relayduration" preference, which defaults to
	 * 300.
	 */
	private int relayDuration;

	/**
	 * Assigned in each constructor after initView, so initView must use its own parameter rather
	 * than this field.
	 */
	private Context context = null;

	/**
	 * The user object calls this from the sign-in path with an AppEnum error. It re-posts the
	 * error to loginHandler with a what code of 0 to 3, which selects the error code later. For
	 * example, SignIn_Login_Fail_2 goes out with what 2, and handleLoginFail turns that into code
	 * 1,0,1,6,0,0.
	 */
	private Users.OnErrorListener loginListener = new Users.OnErrorListener()
	{

		@Override
		public void onListener( AppEnum msg )
		{
			// Errors from an attempt that is no longer the current one are dropped here.
			if ( loginThreadId == Users.getCurrentUser().getPid() )
			{
				switch ( msg )
				{
				case AIRPLANE_MODE:
					loginHandler.sendMessage( loginHandler.obtainMessage( 0, AppEnum.AIRPLANE_MODE ) );

					break;

				case SignIn_Internet_Connection_2:
					loginHandler.sendMessage( loginHandler.obtainMessage( 2, AppEnum.SignIn_Internet_Connection_2 ) );
					break;

				case SignIn_Connection_Time_0ut:
					loginHandler.sendMessage( loginHandler.obtainMessage( 0, AppEnum.SignIn_Connection_Time_0ut ) );

					break;
				case SignIn_Login_Fail_3:
					loginHandler.sendMessage( loginHandler.obtainMessage( 0, AppEnum.SignIn_Login_Fail_3 ) );
					break;
				case SignIn_Login_Fail_2:
					loginHandler.sendMessage( loginHandler.obtainMessage( 2, AppEnum.SignIn_Login_Fail_2 ) );

					break;
				case SignIn_Login_Fail_1:
					loginHandler.sendMessage( loginHandler.obtainMessage( 1, AppEnum.SignIn_Login_Fail_1 ) );
					break;

				case SignIn_Other_Error_1:
					loginHandler.sendMessage( loginHandler.obtainMessage( 1, AppEnum.SignIn_Other_Error_1 ) );
					break;

				case SignIn_Other_Error_2:
					loginHandler.sendMessage( loginHandler.obtainMessage( 2, AppEnum.SignIn_Other_Error_2 ) );
					break;

				case SignIn_Other_Error_3:
					loginHandler.sendMessage( loginHandler.obtainMessage( 3, AppEnum.SignIn_Other_Error_3 ) );
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Both dialogs are built once in initView and reused by isNetworkAvailableForLocal.
	 */
	private CustomTwoDialog airModeDialog;
	private CustomOneDialog noInternetForLocalDialog;

	/**
	 * Runs on the thread that built the page. This is the only place that reacts to worker
	 * results, so dialogs and page changes happen off the worker threads.
	 */
	private Handler loginHandler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			// Re-enabled on every message because the click handler disabled the button before
			// calling login. This includes the auto-login and relay-duration messages.
			mButtonLogin.setEnabled( true );
			int what = msg.what;
			// Checked before the AppEnum cast because this message carries a String in obj.
			if ( what == 111 )
			{
				/* 111 carries a message text returned by the server */
				String serverMsg = (String) msg.obj;
				showServerMsgDialog( serverMsg );
			} else
			{
				switch ( (AppEnum) msg.obj )
				{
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
					// what is the variant code from loginListener: 0 for Login_Fail_3, and 1, 2 or
					// 3 for Other_Error_1, _2 or _3.
					handleOtherError( what );
					break;
				case SignIn_Login_Fail_2:
				case SignIn_Login_Fail_1:
					handleLoginFail( what );
					break;
				// what is 1 when the account matches the stored one and 0 otherwise, as posted by
				// the login worker.
				case LOGIN_SUCCESS:
					handleLoginSuccess( what );
					break;
				case AUTOLOGIN:
					// Skips clientValidation, because autoLogin posts AUTOLOGIN only when both
					// stored values are non-empty.
					login();
					break;
				// The expired case below calls the same dialog, which picks its text by
				// isAccountExpired.
				case USER_ACCOUNT_EMAIL_NOT_VERIFIED:
					dismissDialog();
					showEmailValidationFailedDialog();
					break;
				case USER_ACCOUNT_EXPIRED:
					dismissDialog();
					showEmailValidationFailedDialog();
					break;

				case RELAY_DURATION:
					// Here what is the duration itself, because getRelayThread posts
					// obtainMessage(relayDuration, RELAY_DURATION).
					setUsersRelayDuration( what );
					Loger.d( "setUsersRelayDuration what=" + what );
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Order matters: initView creates the views that setListener and autoLogin use, and context is
	 * set before initPushNotification reads it. These constructors always try the automatic
	 * sign-in.
	 */
	public LoginPage( Context context )
	{
		super( context );
		initView( context );
		this.context = context;
		initPushNotification();
		setListener();
		autoLogin( true );
	}

	public LoginPage( Context context , AttributeSet attrs )
	{
		super( context, attrs );
		initView( context );
		this.context = context;
		initPushNotification();
		setListener();
		autoLogin( true );
	}

	public LoginPage( Context context , AttributeSet attrs , int defStyle )
	{
		super( context, attrs, defStyle );
		initView( context );
		this.context = context;
		initPushNotification();
		setListener();
		autoLogin( true );
	}

	/**
	 * When autoFlag is false, the fields are still filled from preferences but no automatic
	 * sign-in is posted.
	 */
	public LoginPage( Context context , boolean autoFlag )
	{
		super( context );
		initView( context );
		this.context = context;
		initPushNotification();
		setListener();
		autoLogin( autoFlag );
	}

	private void initView( Context context )
	{
		LayoutInflater inflater = (LayoutInflater) context
			.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// The layout is inflated without a parent and then added to fill this page.
		View page = inflater.inflate( R.layout.activity_login, null );
		addView( page, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );

		edtAccount = (EditText) page.findViewById( R.id.edtAccount );
		edtPassword = (EditText) page.findViewById( R.id.edtPassword );
		mButtonLogin = (Button) page.findViewById( R.id.btnSign );

		/* new user linear layout */
		mNewUser = (TextView) page.findViewById( R.id.tv_newuser );
		mNewUser.setText( R.string.new_user );
		mTapHere = (TextView) page.findViewById( R.id.tv_taphere );
		 String tapHere = getContext().getString( R.string.tap_here );
		 // The whole "tap here" text is one clickable span. LinkMovementMethod is set below so the
		 // span receives touches.
		 SpannableString ss = new SpannableString( tapHere );
		  ss.setSpan( new ClickableSpan(){
		  
		  @Override
		  public void onClick( View widget ) { if( isNetworkAvailableForLocal(
			context ) )
            { ( ( MainActivityForPhone ) context )
			 .setHandleDeviceListListener( null );
            UiHelper.goSelectDevice( context );
		  }
		  
		  } },0,tapHere.length() , Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
		  mTapHere.setText( ss ); mTapHere .setMovementMethod(
		  LinkMovementMethod.getInstance() );
		 
		
		airModeDialog = CommonDialogUtils.createAirModeDialog( context );
		noInternetForLocalDialog = CommonDialogUtils
			.createNoInternetForLocalDialog( context );
	}

	/**
	 * Returns true only on Wi-Fi. Without Wi-Fi it shows the airplane-mode dialog if airplane mode
	 * is on, else the no-internet dialog, and returns false.
	 */
	private boolean isNetworkAvailableForLocal( Context mContext )
	{
		boolean flag = true;
		if ( !PhoneStateUtil.isWifi( mContext ) )
		{
			if ( PhoneStateUtil.isAirplaneModeOn( mContext ) )
				showDialogs( airModeDialog );
			else
				showDialogs( noInternetForLocalDialog );
			flag = false;
		}
		return flag;
	}

	private void showDialogs( Dialog dialog )
	{
		// A dialog is not shown while the activity is finishing or the page is not alive.
		if ( !isActivityFinishing() && isAlive() )
		{
			dialog.show();
		}
	}

	private void showProgressDialog()
	{
		// Built once, on the first sign-in, and reused by later attempts along with its cancel
		// handler.
		if ( mLoadingDialog == null )
		{
			mLoadingDialog = new CustomProgressDialog( context );
			mLoadingDialog.setMessage( R.string.login_loading );
			mLoadingDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{

				@Override
				public void onCancel( DialogInterface dialog )
				{
					// Clearing both ids and interrupting the worker stops a late success message
					// from being posted.
					loginThreadId = -1;
					Users.getCurrentUser().setPid( -1 );
					loginThread.interrupt();
					dismissDialog();
				}
			} );
		}
		// Showing a dialog on a finishing activity is skipped here and in the other show paths.
		if ( !( (Activity) context ).isFinishing() )
			mLoadingDialog.show();
	}

	private void dismissDialog()
	{
		if ( mLoadingDialog != null
			&& !( (Activity) context ).isFinishing()
			)
		{
			mLoadingDialog.dismiss();
		}
	}

	private void initPushNotification()
	{
		SharedPreferences mydlinkPreferences = context.getSharedPreferences(
			"mydlink_gcm", Context.MODE_PRIVATE );
		try
		{
			// checkDevice and checkManifest throw when push is not usable, so isSupportGCM becomes
			// true only if both return. The catch swallows the exception and leaves the flag as it
			// was.
			GCMRegistrar.checkDevice( context );
			GCMRegistrar.checkManifest( context );
			GCMHelper.isSupportGCM = true;
			SharedPreferences.Editor editor = mydlinkPreferences.edit();
			boolean firstTimeLogin = mydlinkPreferences.getBoolean(
				"is_first_show_dialog", true );
			if ( firstTimeLogin )
			{
				// The flag is written false at once, so the push-permission dialog appears at most
				// once for this preferences store.
				editor.putBoolean( "is_first_show_dialog", false ).commit();
				if ( !GCMRegistrar.isRegisteredOnServer( context ) )
				{
					showMPNConfirmDialog();
				}
				// Registration runs whenever no registration id is stored, on the first run and on
				// later runs alike.
				if ( GCMRegistrar.getRegistrationId( context ).equals( "" ) )
					GCMRegistrar.register( context, "YOUR_GCM_SENDER_ID" );
			}
			else
			{
				if ( GCMRegistrar.getRegistrationId( context ).equals( "" ) )
					GCMRegistrar.register( context, "YOUR_GCM_SENDER_ID" );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	private void setListener()
	{
		edtAccount.setImeOptions( EditorInfo.IME_ACTION_DONE );
		edtPassword.setImeOptions( EditorInfo.IME_ACTION_DONE );
		edtAccount.setOnFocusChangeListener( new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange( View v , boolean b )
			{
				// On gaining focus, the text turns black and the caret moves to the end. Any focus
				// change clears the error icon.
				if ( b )
				{
					edtAccount.setTextColor( Color.BLACK );
					CharSequence text = edtAccount.getText();
					if ( text instanceof Spannable )
					{
						Spannable spanText = (Spannable) text;
						Selection.setSelection( spanText, text.length() );
					}
				}
				edtAccount.setError( null, null );
			}
		} );

		edtAccount.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void onTextChanged( CharSequence s , int start , int before , int count )
			{
			}

			@Override
			public void beforeTextChanged( CharSequence s , int start , int count , int after )
			{
			}

			@Override
			public void afterTextChanged( Editable s )
			{
				// Emptying the account field also clears the password, so a password is never left
				// without its account.
				if ( "".equals( s.toString() ) )
					edtPassword.setText( "" );
			}
		} );

		edtAccount.setOnEditorActionListener( new EditText.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction( TextView v , int actionId , KeyEvent event )
			{
				// Done hides the keyboard and returns true to consume the action, for both fields.
				if ( actionId == EditorInfo.IME_ACTION_DONE )
				{
					InputMethodManager imm = (InputMethodManager) v
						.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
					return true;
				}

				return false;
			}
		} );

		edtPassword.setOnEditorActionListener( new EditText.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( TextView v , int actionId , KeyEvent event )
			{
				if ( actionId == EditorInfo.IME_ACTION_DONE )
				{
					InputMethodManager imm = (InputMethodManager) v
						.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
					return true;
				}

				return false;
			}
		} );

		mButtonLogin.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Nothing happens unless clientValidation passes. The button is then disabled
				// until loginHandler handles the next message.
				if ( clientValidation() )
				{

					mButtonLogin.setEnabled( false );
					InputMethodManager imm = (InputMethodManager) context
						.getSystemService( Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
					login();
				}
			}
		} );

	}

	private void login()
	{
		showProgressDialog();
		startLoginThread();
	}

	/**
	 * Restores the last saved credentials into the fields and, when loginFlag is set, schedules a
	 * sign-in with them.
	 */
	private void autoLogin( boolean loginFlag )
	{
		InputMethodManager imm = (InputMethodManager) context
			.getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.hideSoftInputFromWindow( mButtonLogin.getWindowToken(), 0 );

		SharedPreferences preferences = context.getSharedPreferences(
			"dlink", Context.MODE_PRIVATE );
		String account = preferences.getString( "account", "" );
		edtAccount.setText( account );
		edtAccount.setFocusable( true );
		edtAccount.setFocusableInTouchMode( true );
		// The stored password is written with DlinkUtils.encString in saveLoginInfoToPref and read
		// back here through showString.
		String password = DlinkUtils.showString( preferences.getString(
			"password", "" ) );
		edtPassword.setText( password );
		// The delay is 500 ms. For example, with account "a", a stored password and loginFlag
		// true, AUTOLOGIN reaches the handler after half a second and calls login().
		if ( !TextUtils.isEmpty( account ) && !TextUtils.isEmpty( password ) && loginFlag )
			loginHandler.sendMessageDelayed( loginHandler.obtainMessage( 0, AppEnum.AUTOLOGIN ), 500 );
	}

	/**
	 * Runs on the calling thread, here loginHandler's. It caches the AppInfo duration under
	 * "relayduration" for later same-account sign-ins, then posts it for setUsersRelayDuration.
	 */
	private void getRelayThread()
	{
		SharedPreferences preferences = context
			.getSharedPreferences( "dlink", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = preferences.edit();
		relayDuration = AppInfo.getInstance( context ).getRelayDuration();
		editor.putInt( "relayduration", relayDuration ).commit();
		loginHandler.sendMessage( loginHandler.obtainMessage( relayDuration,
			AppEnum.RELAY_DURATION ) );

	}
	private void setUsersRelayDuration( int what )
	{
		Users.getCurrentUser().setRelayDuration( what );
	}

	/**
	 * The sign-in worker. It reads the fields, signs in, starts side tasks on their own threads,
	 * and posts LOGIN_SUCCESS unless it was interrupted. An exception is only printed, and nothing
	 * is posted.
	 */
	private void startLoginThread()
	{
		loginThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					String account = edtAccount.getText().toString();
					String password = edtPassword.getText().toString();
					Loger.d( "account = " + account );

					// The worker's own id goes into both loginThreadId and the user's pid. These
					// are the two values the listener and handleLoginSuccess compare.
					loginThreadId = this.getId();
					SharedPreferences loginState = context
						.getSharedPreferences( "dlink",
							Context.MODE_PRIVATE );
					// The previous account and password are read before the new ones are saved, so
					// they still describe the last successful sign-in.
					String lastAccount = loginState
						.getString( "account", "" );
					String lastAccountPassword = DlinkUtils.showString(
						loginState.getString( "password", "" ) );
					// Compared against the stored account. saveLoginInfoToPref later uses the
					// result to reuse the cached relay duration.
					boolean sameAccount = lastAccount.equals( account );

					Users user = Users.getCurrentUser();
					user.setAccount( account );
					user.setPassword( password );
					user.setOnErrorListener( loginListener );
					user.setPid( loginThreadId );
					user.setHandler( loginHandler );

					UserPhone userPhone = UserPhone.getUserPhone();
					DisplayMetrics dm = new DisplayMetrics();
					((Activity) getContext())
						.getWindowManager().getDefaultDisplay().getMetrics(
							dm );
					userPhone.setDensityDpi( dm.densityDpi );

					// Blocks this worker. Failures arrive through loginListener rather than
					// through the return value.
					List<AdvancedDevice> list = user.login( context );
					getDevicesInfor( list );
					DeviceProvider.getInstance().setDeviceList( list );
					// The old account's push settings are cleared with its own stored credentials,
					// before push is set up for the new account.
					if ( GCMHelper.isSupportGCM )
					{	
						//Check if different to clear old account's push notification settings
						if ( !sameAccount && !TextUtils.isEmpty( lastAccount ) )
						{
							Loger.d( "diff account and clear previous account the push notification settings" );	
							clearPushNotificationSettings( lastAccount, lastAccountPassword );
						}
						initPushNotification( account, password );	
					}
					// Posts what 1 for the same account and 0 for a different one.
					if ( !loginThread.isInterrupted() )
						loginHandler.sendMessage( loginHandler.obtainMessage( sameAccount ? 1
																						: 0, AppEnum.LOGIN_SUCCESS ) );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}

			}
		};
		loginThread.start();
	}

	/**
	 * Asks the server which of the old account's devices have push enabled for this device's
	 * registration id, and closes push for those. Nothing is sent when there is no registration id
	 * or the list is empty.
	 */
	private void clearPushNotificationSettings( final String account, final String password )
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					String regId = GCMRegistrar.getRegistrationId( getContext() );
					if ( !TextUtils.isEmpty( regId ) )
					{
						List<Integer> mydlink_ids = new ArrayList<Integer>();
						mydlink_ids = UserOpenApiHelper.getOpenedPushDevicesNo(
							getContext(), regId, account, password );

						if ( mydlink_ids.size() > 0 )
							UserOpenApiHelper.closeDevicesMPNServiceByIds( getContext(),
								mydlink_ids, regId, account, password );
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Sets up push state for the newly signed-in account on its own thread, so the login worker
	 * does not wait for it.
	 */
	private void initPushNotification( final String account, final String password )
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					GCMHelper.initDevicePushNotificationState( getContext(),
						account, password );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Uploads device details using the credentials the login worker just set on the current user.
	 */
	private void getDevicesInfor( final List<AdvancedDevice> devices )
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Users users = Users.getCurrentUser();
					String accout = users.getAccount();
					String password = users.getPassword();
					UserOpenApiHelper.setDeviceInfo( getContext(),
						devices, accout, password );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Acts only if this attempt is still current. It saves the credentials first, so they are
	 * remembered even when an expired or unverified dialog follows.
	 */
	private void handleLoginSuccess( int what )
	{
		Loger.d( "loginThreadId = " + loginThreadId );
		Loger.d( "pid = " + Users.getCurrentUser().getPid() );
		if ( loginThreadId == Users.getCurrentUser().getPid() )
		{
			Users.getCurrentUser().setState( 49154 );
			saveLoginInfoToPref( what );

			if ( Users.getCurrentUser().isAccountExpired() )
			{
				loginHandler.sendMessage( loginHandler.obtainMessage( 0,
					AppEnum.USER_ACCOUNT_EXPIRED ) );
			}
			else
			{
				if ( Users.getCurrentUser().isEmailVerified() )
				{
					// The verified path resets the email-sent flag and goes straight to the device
					// list.
					Users.getCurrentUser().setEmailSended( false );
					dismissDialog();
					startPage( new DeviceListPage( context ) );

				}
				else
				{
					loginHandler.sendMessage( loginHandler.obtainMessage( 0,
						AppEnum.USER_ACCOUNT_EMAIL_NOT_VERIFIED ) );
				}
			}
		}
	}

	/**
	 * Clears the password and shows the sign-in failure dialog. what 1 (Login_Fail_1) logs code
	 * 1,0,1,1,0,0, and what 2 (Login_Fail_2) logs 1,0,1,6,0,0.
	 */
	private void handleLoginFail( int what )
	{
		edtPassword.setText( "" );
		dismissDialog();
		String errorCodeString = null;
		if ( what == 1 )
			errorCodeString = ErrorCodeUtil.getErrorCode( 1, 0, 1, 1, 0, 0 );
		else if ( what == 2 )
			errorCodeString = ErrorCodeUtil.getErrorCode( 1, 0, 1, 6, 0, 0 );
		CustomOneDialog dialog = new CustomOneDialog( (Activity) context );
		dialog.setMessage( getResources().getString(
				R.string.loginFailedTitle ),
			"" + getResources().getString( R.string.login_failed_errmsg ) );
		dialog.getmDoneButton().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				dialog.dismiss();
			}
		} );
		LoggingUtil.sendLogging( null, errorCodeString.toString(), context );
		if ( !( (Activity) context ).isFinishing() )
			dialog.show();
	}

	/**
	 * Stores the account, the encoded password, the redirect address and the remembered flag,
	 * committing each one separately.
	 */
	private void saveLoginInfoToPref( int what )
	{
		SharedPreferences loginState = context.getSharedPreferences(
			"dlink", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = loginState.edit();
		editor.putString( "account", Users.getCurrentUser().getAccount() ).commit();
		editor.putString( "password", DlinkUtils
			.encString( Users.getCurrentUser().getPassword() ) )
			.commit();
		editor.putString( "redirect", Users.getCurrentUser().getRedirectAddr() ).commit();
		editor.putBoolean( "isRemembered", true ).commit();
		// what 1 means the same account, so the cached duration is reused (300 if none was
		// stored). A different account fetches and caches a new one.
		if ( what == 1 )
		{
			relayDuration = loginState.getInt( "relayduration", 300 );
			setUsersRelayDuration( relayDuration );
			Loger.d( "relayDuration=" + relayDuration );
		}
		else
		{
			getRelayThread();
		}
	}

	/**
	 * The password is set before the account, so an empty stored account also clears the password
	 * through the account field's watcher.
	 */
	@Override
	public void onResume()
	{
		SharedPreferences loginState = context.getSharedPreferences(
			"dlink", Context.MODE_PRIVATE );
		String password = DlinkUtils.showString( loginState.getString( "password", "" ) );
		edtPassword.setText( password );
		String account = loginState.getString( "account", "" );
		edtAccount.setText( account );
		super.onResume();
	}

	/**
	 * The account is checked first, so at most one field is marked with an error per click.
	 */
	private boolean clientValidation()
	{
		boolean isValidated = false;
		String account = edtAccount.getText().toString();
		String password = edtPassword.getText().toString();

		if ( "".equals( account ) )
		{
			edtAccount.requestFocus();
			edtAccount.setError( getResources().getString( R.string.account_is_empty ) );
		}
		else if ( "".equals( password ) )
		{
			edtPassword.requestFocus();
			edtPassword.setError( getResources().getString( R.string.required_hint ) );
		}
		else
			isValidated = true;

		return isValidated;
	}

	/**
	 * Shared by the expired and the unverified cases, with the title and text chosen by
	 * isAccountExpired. Either button clears both flags. An expired account is signed out, while
	 * an unverified one continues to the device list.
	 */
	private void showEmailValidationFailedDialog()
	{

		final CustomTwoDialog dialog = new CustomTwoDialog( (Activity) context );

		if ( Users.getCurrentUser().isAccountExpired() )
			dialog.setMessage( R.string.sign_in_email_verify_expired_title,
				R.string.sign_in_email_verify_expired_content );
		else
			dialog.setMessage( R.string.sign_in_email_not_verified_title,
				R.string.sign_in_email_not_verified_content );
		dialog.setButtonText( R.string.cancel, R.string.resend_email );

		dialog.getRightButton().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( android.view.View view )
			{
				dialog.dismiss();
				if ( Users.getCurrentUser().isAccountExpired() )
					signOut();
				else
					startPage( new DeviceListPage( context ) );
				Users.getCurrentUser().setEmailVerified( false );
				Users.getCurrentUser().setAccountExpired( false );
				// The resend request runs on its own thread, and only when an access token exists.
				// It marks the email as sent before sending.
				new Thread()
				{
					@Override
					public void run()
					{
						String token = Users.getCurrentUser().getUserAccessToken();
						if ( token != null )
						{
							String apiSite = Users.getCurrentUser().getApiSite();
							Users.getCurrentUser().setEmailSended( true );
							OpenApiUtils.sendActivationEmail( apiSite, token );
						}
					};
				}.start();
			};
		} );
		dialog.getLeftButton().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( android.view.View view )
			{
				dialog.dismiss();
				if ( Users.getCurrentUser().isAccountExpired() )
				{
					signOut();
				}
				else
				{
					dismissDialog();
					startPage( new DeviceListPage( context ) );
				}
				Users.getCurrentUser().setEmailVerified( false );
				Users.getCurrentUser().setAccountExpired( false );
			};
		} );

		if ( !( (Activity) context ).isFinishing() )
			dialog.show();
	}

	/**
	 * Closes the progress dialog, clears the password, logs code 1,0,1,9,0,0 and shows the timeout
	 * message.
	 */
	private void showConnectTimeOutDialog()
	{
		dismissDialog();
		edtPassword.setText( "" );
		String errorCodeString = ErrorCodeUtil.getErrorCode( 1, 0, 1, 9, 0, 0 );
		CustomOneDialog dialog = new CustomOneDialog( (Activity) context );
		dialog.setMessage( getResources().getString(
				R.string.connection_timeout_title ),
			"" + getResources().getString( R.string.login_time_out_errmsg ) );
		dialog.getmDoneButton().setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				dialog.dismiss();
			}
		} );
		LoggingUtil.sendLogging( null, errorCodeString.toString(), context );
		if ( !( (Activity) context ).isFinishing() )
			dialog.show();
	}

	/**
	 * Asks once whether to allow push notifications. Agreeing stores openState true in the
	 * "mydlink_gcm" preferences, while declining or cancelling only closes the dialog.
	 */
	public void showMPNConfirmDialog()
	{
		CustomTwoDialog dialog = new CustomTwoDialog( (Activity) context );
		dialog.setCanceledOnTouchOutside( false );
		dialog.setCancelable( true );
		dialog.setMessage(
			R.string.push_notification_title,
			R.string.push_notification_msg );
		dialog.setButtonText(
			R.string.push_notification_not_agree,
			R.string.push_notification_agree );
		dialog.getLeftButton().setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick( View view )
				{
					dialog.dismiss();
				}
			} );
		dialog.getRightButton().setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick( View view )
				{
					dialog.dismiss();
					SharedPreferences mydlinkPreferences = context.getSharedPreferences( "mydlink_gcm", 0 );
					mydlinkPreferences.edit().putBoolean( "openState", true ).commit();
				}
			} );
		dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				dialog.dismiss();
			}
		} );
		if ( !( (Activity) context ).isFinishing() )
			dialog.show();
	}

	/**
	 * Shows the server's own text under the timeout title and logs the same code as a timeout,
	 * 1,0,1,9,0,0.
	 */
	protected void showServerMsgDialog( String serverMsg )
	{
		dismissDialog();
		edtPassword.setText( "" );
		String errorCodeString = ErrorCodeUtil.getErrorCode( 1, 0, 1, 9, 0, 0 );
		CustomOneDialog dialog = new CustomOneDialog( (Activity) context );
		dialog.setMessage( getResources().getString(
				R.string.connection_timeout_title ),
			"" + serverMsg );
		dialog.getmDoneButton().setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				dialog.dismiss();
			}
		} );
		LoggingUtil.sendLogging( null, errorCodeString.toString(), context );
		if ( !( (Activity) context ).isFinishing() )
			dialog.show();
	}

	/**
	 * The progress dialog stays up behind this one and is closed when this dialog is confirmed or
	 * cancelled.
	 */
	private void showConnectErrorDialog()
	{
		CustomOneDialog dialog = new CustomOneDialog( (Activity) context );
		String errorCodeString = ErrorCodeUtil.getErrorCode( 1, 0, 1, 2, 0, 0 );
		dialog.setMessage( context.getString( R.string.noInternetTitle ),
			"" + context.getString( R.string.no_internet_errmsg ) );
		dialog.getmDoneButton().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				dialog.dismiss();
				dismissDialog();
			}
		} );
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				dialog.dismiss();
				dismissDialog();
			}
		});
		
		LoggingUtil.sendLogging( null, errorCodeString.toString(), context );
		if ( !( (Activity) context ).isFinishing() )
			dialog.show();
	}

	/**
	 * The settings button opens the system airplane-mode settings and closes the dialog only if
	 * that activity starts. The dismiss listener closes the progress dialog on every path.
	 */
	private void showAirModeDialog()
	{
		final CustomTwoDialog dialog = new CustomTwoDialog( (Activity) context );
		String errorCodeString = ErrorCodeUtil.getErrorCode( 1, 0, 1, 2, 0, 0 );
		dialog.setMessage( context.getString( R.string.warning ),
			"" + context.getString( R.string.airplane_errmsg ) );
		dialog.setButtonText( R.string.ok, R.string.Settings );
		dialog.getLeftButton().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				dialog.dismiss();
			}
		} );
		dialog.getRightButton().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				Intent intent = new Intent( "android.settings.AIRPLANE_MODE_SETTINGS" );
				try
				{
					context.startActivity( intent );
					dialog.dismiss();
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}

			}
		} );
		dialog.setOnDismissListener( new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss( DialogInterface dialogInterface )
			{
				dismissDialog();
			}
		} );
		LoggingUtil.sendLogging( null, errorCodeString.toString(), context );
		if ( !( (Activity) context ).isFinishing() )
			dialog.show();
	}

	/**
	 * Maps the variant code to the logged error: 0 gives 1,0,1,7,0,0, 1 and 2 give 1,0,1,5,0,0,
	 * and 3 gives 1,0,1,9,0,0. Every variant shows the same bad-server text.
	 */
	private void handleOtherError( int what )
	{
		dismissDialog();
		edtPassword.setText( "" );
		String errorCodeString = null;
		if ( what == 0 )
			errorCodeString = ErrorCodeUtil.getErrorCode( 1, 0, 1, 7, 0, 0 );
		else if ( what == 1 )
			errorCodeString = ErrorCodeUtil.getErrorCode( 1, 0, 1, 5, 0, 0 );
		else if ( what == 2 )
			errorCodeString = ErrorCodeUtil.getErrorCode( 1, 0, 1, 5, 0, 0 );
		else if ( what == 3 )
			errorCodeString = ErrorCodeUtil.getErrorCode( 1, 0, 1, 9, 0, 0 );
		String errorString = getResources().getString( R.string.badServer );
		CustomOneDialog dialog = new CustomOneDialog( (Activity) context );
		dialog
			.setMessage( "", errorString );
		dialog.getmDoneButton().setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				dialog.dismiss();
			}
		} );

		LoggingUtil.sendLogging( null, errorCodeString.toString(), context );
		if ( !( (Activity) context ).isFinishing() )
			dialog.show();
	}

	/**
	 * Resets the current user, clears both fields, and stores an empty account, so autoLogin will
	 * not post a sign-in next time.
	 */
	private void signOut()
	{
		Users user = Users.getCurrentUser();
		user.setPid( 0 );
		user.setAccount( null );
		user.setPassword( null );
		user.setRedirectAddr( null );
		user.setOnErrorListener( null );
		edtPassword.setText( "" );
		edtAccount.setText( "" );

		SharedPreferences preferences = context
			.getSharedPreferences( "dlink", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString( "password", DlinkUtils.encString( "" ) ).commit();
		editor.putString( "account", "" ).commit();
		user.logOut();
	}

	@Override
	public void onDestroy()
	{
		// Closes the progress dialog so it is not left attached to the page.
		dismissDialog();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown( int keyCode , KeyEvent event )
	{
		// Back finishes the activity, and the key is still passed on to the superclass.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			((MainActivityForPhone) getContext()).finish();
		}
		return super.onKeyDown( keyCode, event );
	}

}
