/*
 * An Android page for setting up the sender e-mail account whose fields are kept in the shared
 * RouterSettings singleton. It works in one of two modes held in isSMTPPageMode. In provider mode,
 * the user picks a known provider and only the address and password are shown; the server and port
 * come from parallel lookup tables. In SMTP mode ("Others"), the server, port and user name are
 * typed by hand. onCreate builds the views, derives the mode from the stored from-address, fills
 * the fields and then attaches listeners, so each later edit re-runs checkButtonEnable. Done, Test
 * and Remove write to or clear RouterSettings; Test calls the router on a worker thread and
 * reports back through mHandler.
 */
package com.drarano.mydlink.gui.page;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.RouterController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.RouterControllerProvider;
import com.drarano.mydlinkbase.entity.RouterInfo;
import com.drarano.mydlinkbase.entity.RouterSettings;
import com.drarano.mydlinkbase.util.PhoneStateUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Page for configuring the sender e-mail account used by the router.
 */
public class RouterSenderEmailPage extends PageView {

	/**
	 * Static, so the mode is shared by every instance of this page and outlives any one of them;
	 * initPageModeFromAddress reassigns it on each onCreate, and provider selection flips it.
	 */
	private static boolean isSMTPPageMode = false;
	/**
	 * Result of the last checkButtonEnable run; it drives both the Done and Test buttons.
	 */
	private boolean mEnableStatus = false;
	/**
	 * Remembers across onPause/onResume whether the sending progress dialog was up, so it can be
	 * shown again on return.
	 */
	private boolean isDialogShowing;
	

	private Context context;
	private Button mTestButton;
	private Button mDoneBtn;
	private Button mCancelBtn;
	private CheckBox  mSecuritySelected;
	private ProgressDialog processDialog;

	private RelativeLayout mEmailName;
	private TextView mEmailNameTxt;
	private TextView mSmtpServerTitle;
	private TextView mPortTitle;
	private TextView mUserNameTitle;
	private TextView mSecurityTitle;

	private EditText mAddressInput;
	private EditText mSmtpServerInput;
	private EditText mPort;
	private EditText mUserName;
	private EditText mPassword;

	public RouterSenderEmailPage(Context context) {
		super(context);
		this.context = context;
	}

	public RouterSenderEmailPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public RouterSenderEmailPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	private RouterController routerController;
	/**
	 * emailName, emailSuffix, emailSMTP and emailPort are parallel tables indexed by provider
	 * position. Index 0 is Gmail, so Gmail maps to gmail.com, smtp.gmail.com and port 587. The
	 * last slot of each is the "Others" sentinel that selects SMTP mode.
	 */
	private String[] emailName = { "Gmail", "Hotmail", "Yahoo", "Sina","Others" };
	private String[] emailSuffix = { "gmail.com", "hotmail.com",
			"yahoo.com", "sina.com","Others" };
	private final String[] emailSMTP = { "smtp.gmail.com", "smtp.live.com",
			"smtp.mail.yahoo.com", "smtp.sina.com","Others" };
	private final String[] emailPort = { "587", "587", "587", "25","Others" };
	private final boolean[] emailSecurity = {true, true, true, false,false};
	
	@Override
	public void onCreate() {
		// Replaces the sentinel suffix with the localized "others" string. This must happen before
		// initViews, which builds default addresses from emailSuffix.
		emailSuffix[emailSuffix.length-1]=getResources().getString(R.string.others);
		AdvancedDevice router = DeviceProvider.getInstance().getCurrentDevice();
		// Looks up the controller for the currently selected device by its MAC; sendTestMail later
		// uses it from a background thread.
		routerController = RouterControllerProvider.getInstance().getRouterControllerByMac(router.getMac());

		// Order matters: the views must exist before the mode is derived (it writes
		// mEmailNameTxt), and the fields are filled before listeners are attached. This is why the
		// button state is computed explicitly below, not by the text watchers.
		initViews();
		initPageModeFromAddress();
		setupViewByPageMode();
		initListeners();

		// An empty SMTP_EMAIL_ADDR, which writeEmailData fills from the saved account, is treated
		// as "not configured yet", so the user is prompted.
		if (RouterSettings.Instance().getEmailField(
				RouterSettings.EmailFields.SMTP_EMAIL_ADDR).equals("")) {
			Toast.makeText(context, R.string.toastSetEmail, Toast.LENGTH_SHORT).show();
		}		
		
		checkButtonEnable();
		setDoneButtonStatus(mEnableStatus);
		setTestButtonStatus(mEnableStatus);
        
		// Registers this page's context with RouterSettings; onResume repeats this whenever the
		// page becomes active again.
		RouterSettings.Instance().setCurrentContext(context);
	}
	
	private void initViews() {
		// Inflates the layout with no parent and then adds it filling this page, so all later
		// findViewById calls search the inflated tree.
		View page = LayoutInflater.from(getContext()).inflate(R.layout.router_sender_email_for_lite, null);
		addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		// On tablets the context is the pad activity, whose navigator bar is hidden while this
		// page is shown.
		if (DeviceInfo.isTablet(context)) {
			((MainActivityForPad)context).setNavigatorBarVisible(false);
		}

		mEmailName = (RelativeLayout) findViewById(R.id.email_name_layout);
		mEmailNameTxt = (TextView) findViewById(R.id.email_name_txt);
		mSmtpServerTitle = (TextView) findViewById(R.id.email_smtp_server_title);
		mPortTitle = (TextView) findViewById(R.id.email_port_title);
		mUserNameTitle = (TextView) findViewById(R.id.email_username_title);
		mSecurityTitle = (TextView) findViewById(R.id.email_security_title);

		mAddressInput = (EditText) findViewById(R.id.email_address_inputbox);
		mSmtpServerInput = (EditText) findViewById(R.id.email_smtp_server_inputbox);
		mPort = (EditText) findViewById(R.id.email_port_inputbox);
		mUserName = (EditText) findViewById(R.id.email_username_inputbox);
		mPassword = (EditText) findViewById(R.id.email_password_inputbox);

		mTestButton = (Button) findViewById(R.id.email_test_button);
		mDoneBtn = (Button) findViewById(R.id.btnOk);
		mCancelBtn = (Button) findViewById(R.id.btnCancel);
		mSecuritySelected=(CheckBox) findViewById(R.id.email_sercurity_select);

		// Both action buttons start disabled until checkButtonEnable finds valid input.
		mTestButton.setEnabled(false);
		mTestButton.setBackgroundResource(R.drawable.bottom_button_disable_selector);
		mDoneBtn.setEnabled(false);
		mDoneBtn.setBackgroundResource(R.drawable.bottom_two_button_disable_selector);

		// The SMTP-only rows start hidden, matching provider mode; setupViewByPageMode reveals
		// them when the stored address needs SMTP mode.
		mSmtpServerInput.setVisibility(GONE);
		mSmtpServerTitle.setVisibility(GONE);
		mPort.setVisibility(GONE);
		mPortTitle.setVisibility(GONE);
		mUserName.setVisibility(GONE);
		mUserNameTitle.setVisibility(GONE);
		mSecurityTitle.setVisibility(GONE);
		mSecuritySelected.setVisibility(GONE);

		// Defaults to the first provider, so a fresh page shows the default name followed by
		// gmail.com.
		mEmailNameTxt.setText(emailName[0]);
		mAddressInput.setText(getResources().getString(R.string.default_email_name)+ emailSuffix[0]);

		// The cancel button doubles as Remove when an account is already stored; its click handler
		// tells the two cases apart by comparing this label text.
		if (RouterSettings.Instance().getEmailField(
				RouterSettings.EmailFields.SMTP_EMAIL_ADDR).equals("")) {
			mCancelBtn.setText(R.string.cancel);
		} else {
			mCancelBtn.setText(R.string.remove);
		}

		// A non-cancelable progress dialog shown while a test mail is sent; only mHandler and
		// onPause dismiss it.
		processDialog = new ProgressDialog(context);
		processDialog.setMessage(getResources().getString(R.string.sending));
		processDialog.setCancelable(false);
	}

	private void initListeners() {
		mEmailName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showEmailNameList();
			}
		});

		// Gaining focus turns the address black and moves the caret to the end, so typing appends
		// after any prefilled default; losing focus greys it.
		OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					mAddressInput.setTextColor(Color.BLACK);
					CharSequence text = mAddressInput.getText();
	    	        if (text instanceof Spannable) {
	    	            Spannable spanText = (Spannable)text;
	    	            Selection.setSelection(spanText, text.length());
	    	        }
				}else{
					mAddressInput.setTextColor(Color.GRAY);
				}
			}
		};
        mAddressInput.setOnFocusChangeListener(onFocusChangeListener);
		
		// The current fields are written to RouterSettings before the page closes.
		mDoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				writeEmailData();
				stopPage();
			}
		});

		mCancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (mCancelBtn.getText().toString()
						.equals(getResources().getString(R.string.cancel))) {					
					stopPage();
				} else {					
					showRemoveConfirmDialog();
				}
			}
		});
		mTestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No connection means no test. Airplane mode gets a dialog offering its settings
				// screen; any other loss of connection gets a plain notice.
				if(!PhoneStateUtil.hasInternet(context)){
					if(PhoneStateUtil.isAirplaneModeOn(context)){
						showAirModeDialog();
					}else{
						showNoInternetDialog();
					}
				}else{
					// Test is disabled until mHandler receives the result, which prevents
					// overlapping sends. The fields are stored before the send so RouterSettings
					// holds the values being tested.
					setTestButtonStatus(false);
					writeEmailData(); 
					sendTestMail();
				}
			}
		});
		// Each watcher below recomputes mEnableStatus after any edit, so the buttons track the
		// combined state of all fields.
		mAddressInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				checkButtonEnable();
				setDoneButtonStatus(mEnableStatus);
				setTestButtonStatus(mEnableStatus);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});

		mPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				checkButtonEnable();
				setDoneButtonStatus(mEnableStatus);
				setTestButtonStatus(mEnableStatus);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});
		mSmtpServerInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				checkButtonEnable();
				setDoneButtonStatus(mEnableStatus);
				setTestButtonStatus(mEnableStatus);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});

		// The port watcher keeps the text before each edit so an invalid edit can be rolled back.
		mPort.addTextChangedListener(new TextWatcher() {
			private String mBeforeValue;
			@Override
			public void afterTextChanged(Editable arg0) {
				checkButtonEnable();
				setDoneButtonStatus(mEnableStatus);
				setTestButtonStatus(mEnableStatus);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				mBeforeValue = arg0.toString();
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Non-numeric or empty text leaves number at 0, so clearing the field is allowed.
				int number = 0;
				try {
					number = Integer.parseInt(arg0.toString());
				} catch (Exception e) {
					// non-numeric or empty input leaves number at 0
				}
				// reject ports above 65535 and leading zeros
				if (number > 65535||arg0.toString().startsWith("0")) {
					// Restores the previous text and puts the caret at the edit start. For
					// example, typing 6 after "6553" gives "65536", which exceeds 65535 and
					// reverts to "6553". Typing a first "0" also reverts. The restored text passes
					// this check when the watcher fires again, so the rollback does not loop.
					mPort.setText(mBeforeValue);
					mPort.setSelection(arg1);
				}
			}
		});

		mUserName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				checkButtonEnable();
				setDoneButtonStatus(mEnableStatus);
				setTestButtonStatus(mEnableStatus);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});
	}

	private boolean checkEmailValid(String email) {
		Pattern emailer =
				Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
		Matcher m = emailer.matcher(email);
		boolean isValid=m.matches();
		if(isValid){			
			if(!isSMTPPageMode){
				// the domain name must match the selected provider
				int indexStart=email.indexOf("@");
				email = email.substring(indexStart+1);
				int indexEnd=email.indexOf(".");
				email=email.substring(0, indexEnd);
				if(email.equalsIgnoreCase(mEmailNameTxt.getText().toString())){
					isValid=true;
				}else{
					isValid=false;
				}
			}else{
				isValid=true;
			}
		}else{
			isValid=false;
		}
		return isValid;
	}
	private void initPageModeFromAddress() {
		String tempEmail = RouterSettings.Instance().getEmailField(
				RouterSettings.EmailFields.SMTP_EMAIL_FROM_EMAIL_ADDR);
		int i;
		if (!tempEmail.equals("")) {
			for ( i = 0;
					i < emailSuffix.length - 1 && !tempEmail.endsWith(emailSuffix[i]);
					i++);
			if ( i == emailSuffix.length - 1 ) {
				mEmailNameTxt.setText(emailName[emailName.length - 1]);
				isSMTPPageMode =true;
			} else {
				mEmailNameTxt.setText(emailName[i]);
				if(checkEmailValid(tempEmail)){
					isSMTPPageMode =false;
				}else{
					isSMTPPageMode =true;
				}				
			}
		}else{
			isSMTPPageMode =false;			
		}
	}

	/**
	 * Fills the visible fields from RouterSettings for the chosen mode. SMTP mode reveals its
	 * extra rows and loads the server, port and account name. Provider mode loads only the
	 * address, or the default address when none is stored.
	 */
	private void setupViewByPageMode() {
		if (isSMTPPageMode) {
			mSmtpServerInput.setVisibility(VISIBLE);
			mSmtpServerTitle.setVisibility(VISIBLE);
			mPort.setVisibility(VISIBLE);
			mPortTitle.setVisibility(VISIBLE);
			mUserName.setVisibility(VISIBLE);
			mUserNameTitle.setVisibility(VISIBLE);

			mEmailNameTxt.setText(emailName[emailName.length-1]);
			mAddressInput.setText(RouterSettings.Instance().getEmailField(
					RouterSettings.EmailFields.SMTP_EMAIL_FROM_EMAIL_ADDR));
			mSmtpServerInput.setText(RouterSettings.Instance().getEmailField(
					RouterSettings.EmailFields.SMTP_EMAIL_SERVER_ADDR));
			mPort.setText(RouterSettings.Instance().getEmailField(
					RouterSettings.EmailFields.SMTP_EMAIL_PORT));
			mUserName.setText(RouterSettings.Instance().getEmailField(
					RouterSettings.EmailFields.SMTP_EMAIL_ACC_NAME));			
		} else {
			String fromAddr = RouterSettings.Instance().getEmailField(
					RouterSettings.EmailFields.SMTP_EMAIL_FROM_EMAIL_ADDR);
			if (!fromAddr.equals("") && fromAddr.contains("@")) {
				for (int i = 0; i < emailSuffix.length; i++) {
					if (fromAddr.split("@")[1].equals(emailSuffix[i])) {
						mEmailNameTxt.setText(emailName[i]);
						break;
					}else{
						mEmailNameTxt.setText(emailName[emailName.length - 1]);
					}
				}
			}

			mAddressInput.setText(RouterSettings.Instance().getEmailField(
					RouterSettings.EmailFields.SMTP_EMAIL_FROM_EMAIL_ADDR));
			if("".equals(mAddressInput.getText().toString())||mAddressInput.getText().toString()==null){
				mAddressInput.setText(getResources().getString(R.string.default_email_name)+ emailSuffix[0]);
			}

		}
		// The stored password is restored only when a from-address is stored too.
		if (!"".equals(RouterSettings.Instance().getEmailField(
				RouterSettings.EmailFields.SMTP_EMAIL_FROM_EMAIL_ADDR))) {
			mPassword.setText(RouterSettings.Instance().getEmailField(
					RouterSettings.EmailFields.SMTP_EMAIL_PASS));
		}
	}

	/**
	 * Enables the buttons only when every visible required field is non-empty and the address
	 * passes checkEmailValid. SMTP mode also requires the server, user name and port. Provider
	 * mode needs only the address and password.
	 */
	private void checkButtonEnable() {
		if (isSMTPPageMode) {
			if (!mAddressInput.getText().toString().equals("")
					&& !mPassword.getText().toString().equals("")
					&& !mSmtpServerInput.getText().toString().equals("")
					&& !mUserName.getText().toString().equals("")
					&& !mPort.getText().toString().equals("")) {
				if(checkEmailValid(mAddressInput.getText().toString())){
					mEnableStatus = true;
				}else{
					mEnableStatus = false;
				}
			} else {
				mEnableStatus = false;
			}
		} else {
			if (!mAddressInput.getText().toString().equals("")
					&& !mPassword.getText().toString().equals("")) {
				if(checkEmailValid(mAddressInput.getText().toString())){					
					mEnableStatus = true;										
				}else{
					mEnableStatus = false;
				}
			} else {
				mEnableStatus = false;
			}
		}
		// Also publishes the result as the router's e-mail notification status, as the localized
		// on/off string, on every check.
		if (!mEnableStatus) {
			RouterInfo.getInstance().setEmailNotificationStatus(getResources().getString(R.string.off));
		} else {
			RouterInfo.getInstance().setEmailNotificationStatus(getResources().getString(R.string.on));
		}
	}

	private void setTestButtonStatus(boolean isEnabled) {
		if (isEnabled) {
			mTestButton.setEnabled(true);
			mTestButton.setBackgroundResource(R.drawable.bottom_button_selector);
		} else {
			mTestButton.setEnabled(false);
			mTestButton.setBackgroundResource(R.drawable.bottom_button_disable_selector);
		}
	}

	private void setDoneButtonStatus(boolean isEnabled) {
		if (isEnabled) {
			mDoneBtn.setEnabled(true);
			mDoneBtn.setBackgroundResource(R.drawable.bottom_two_button_selector);
		} else {
			mDoneBtn.setEnabled(false);
			mDoneBtn.setBackgroundResource(R.drawable.bottom_two_button_disable_selector);
		}
	}

	/**
	 * Blanks every stored e-mail field and resets the security flag to "false". Both provider
	 * changes and Remove call this.
	 */
	private void clearEmailData() {
		RouterSettings.Instance().setEmailField(
				RouterSettings.EmailFields.SMTP_EMAIL_ADDR, "");
		RouterSettings.Instance().setEmailField(
				RouterSettings.EmailFields.SMTP_EMAIL_SUBJECT, "");
		RouterSettings.Instance().setEmailField(
				RouterSettings.EmailFields.SMTP_EMAIL_FROM_EMAIL_ADDR, "");
		RouterSettings.Instance().setEmailField(
				RouterSettings.EmailFields.SMTP_EMAIL_SERVER_ADDR, "");
		RouterSettings.Instance().setEmailField(
				RouterSettings.EmailFields.SMTP_EMAIL_ACC_NAME, "");
		RouterSettings.Instance().setEmailField(
				RouterSettings.EmailFields.SMTP_EMAIL_PASS, "");
		RouterSettings.Instance().setEmailField(
				RouterSettings.EmailFields.SMTP_EMAIL_PORT, "");
		RouterSettings.Instance().setEmailField(
				RouterSettings.EmailFields.SMTP_EMAIL_SECRET, "false");
	}

	public void writeEmailData() {
		// The router-side account field comes from the "dlink" shared preferences entry "account",
		// which is empty when none is saved.
		String _account = context.getSharedPreferences("dlink",0).getString("account", "");

		if (isSMTPPageMode) {
			RouterSettings.Instance().setEmailField(
					RouterSettings.EmailFields.SMTP_EMAIL_FROM_EMAIL_ADDR,
					mAddressInput.getText().toString());
			RouterSettings.Instance().setEmailField(
					RouterSettings.EmailFields.SMTP_EMAIL_SERVER_ADDR,
					mSmtpServerInput.getText().toString());
			RouterSettings.Instance().setEmailField(
					RouterSettings.EmailFields.SMTP_EMAIL_ACC_NAME,
					mUserName.getText().toString());
			RouterSettings.Instance().setEmailField(
					RouterSettings.EmailFields.SMTP_EMAIL_PORT,
					mPort.getText().toString());
			if(mSecuritySelected.isChecked()){
				RouterSettings.Instance().setEmailField(RouterSettings.EmailFields.SMTP_EMAIL_SECRET,"true");
			}else{
				RouterSettings.Instance().setEmailField(RouterSettings.EmailFields.SMTP_EMAIL_SECRET,"false");
			}
		} else {
			// Finds the index of the displayed provider name. In provider mode the address serves
			// as both account name and sender. The server and port come from the parallel tables
			// at that index; for Yahoo that is smtp.mail.yahoo.com and 587. When no name matches,
			// i equals the table length and the server and port are left as stored.
			int i = 0;
			for ( i = 0;i < emailName.length && !mEmailNameTxt.getText().toString().equals(emailName[i]);i++);
			RouterSettings.Instance().setEmailField(RouterSettings.EmailFields.SMTP_EMAIL_ACC_NAME, mAddressInput.getText().toString());
			RouterSettings.Instance().setEmailField(RouterSettings.EmailFields.SMTP_EMAIL_FROM_EMAIL_ADDR, mAddressInput.getText().toString());
			if(i != emailSuffix.length){
				RouterSettings.Instance().setEmailField(RouterSettings.EmailFields.SMTP_EMAIL_SERVER_ADDR, emailSMTP[i]);
				RouterSettings.Instance().setEmailField(RouterSettings.EmailFields.SMTP_EMAIL_PORT, emailPort[i]);
			}			
		}
		RouterSettings.Instance().setEmailField(RouterSettings.EmailFields.SMTP_EMAIL_ADDR, _account);
		RouterSettings.Instance().setEmailField(RouterSettings.EmailFields.SMTP_EMAIL_PASS, mPassword.getText().toString());
		// This runs after both branches, and it sets the security flag from the stored port: "25"
		// gives "false", and any other port gives "true".
		if(RouterSettings.Instance().getEmailField(RouterSettings.EmailFields.SMTP_EMAIL_PORT).equals("25")){
			RouterSettings.Instance().setEmailField(RouterSettings.EmailFields.SMTP_EMAIL_SECRET, "false");
		}else{
			RouterSettings.Instance().setEmailField(RouterSettings.EmailFields.SMTP_EMAIL_SECRET, "true");
		}
		// The fixed test subject and SMTP authentication flag are written on every save.
		RouterSettings.Instance().setEmailField(RouterSettings.EmailFields.SMTP_EMAIL_SUBJECT, "Test mail form Android App");
		RouterSettings.Instance().setEmailField(RouterSettings.EmailFields.SMTP_EMAIL_ENABLE_SMTP_AUTH, "true");
	}

	/**
	 * Sizes the list so up to five rows are visible. It measures each of the first five rows
	 * unconstrained, sums their heights, and adds dividers between all items. With five 48-pixel
	 * rows and a 1-pixel divider, the height is 240 + 4 = 244.
	 */
	private static void setEmailNameListViewHeight(ListView listView) {
		ArrayAdapter<?> listAdapter = (ArrayAdapter<?>) listView.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			int count=listAdapter.getCount();
			if(count>5){
				count=5;
			}
			for (int i = 0; i < count; i++) {
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
		}
	}

	/**
	 * Message code that the worker thread posts once the router answers a test mail.
	 */
	private static final int EMAIL_SENT = 300;
	/**
	 * Static result string written by the worker thread and read by mHandler after EMAIL_SENT
	 * arrives.
	 */
	private static String test_result;
	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the page. Result
	 * handling, and all the view updates in it, therefore run there and not on the worker thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EMAIL_SENT:
				setTestButtonStatus(true);				
				processDialog.dismiss();				
				isDialogShowing=false;
				// Any reply containing "ok" counts as success. The "test ok" check is covered by
				// that same test.
				if (test_result.contains("test ok")||test_result.contains("ok")) {
					showTestResultDialog(true);
					
				} else {
					showTestResultDialog(false);					
				}
				break;
			}
		}
	};
	/**
	 * The router call blocks, so it runs on a new thread. The progress dialog stays up until
	 * mHandler handles EMAIL_SENT.
	 */
	private void sendTestMail() {
		processDialog.show();
		new Thread() {
			@Override
			public void run() {
				test_result = routerController.sendTestMail();
				mHandler.sendMessage(mHandler.obtainMessage(EMAIL_SENT));
			}
		}.start();	
	}
	protected void showNoInternetDialog() {
		final Dialog dialog = new Dialog(context,R.style.popupDialog);
		dialog.setContentView(R.layout.newversion_dialog);

		TextView txtTitle = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.noInternetTitle);

		TextView txtMessage = (TextView) dialog.getWindow().findViewById(R.id.txtMessage);
		txtMessage.setText(R.string.no_internet_errmsg);
		Button btnOK = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		btnOK.setText(R.string.ok);
		btnOK.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();				
			}
			
		});
		dialog.show();
	}
	
	/**
	 * Settings opens the system airplane-mode screen and dismisses the dialog only if that
	 * activity starts. The other button, labeled OK, dismisses the dialog and closes this page.
	 */
	protected void showAirModeDialog() {
		final Dialog dialog = new Dialog(context,R.style.popupDialog);
		dialog.setContentView(R.layout.routerdashboard_dialog);

		TextView txtTitle = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.warning);

		TextView txtMessage = (TextView) dialog.getWindow().findViewById(R.id.txtMessage);
		txtMessage.setText(R.string.airplane_errmsg);
		Button btnSetting = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		btnSetting.setText(R.string.Settings);
		btnSetting.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				try {
					context.startActivity(intent);
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
								
			}
			
		});
		Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
		btnCancel.setText(R.string.ok);
		btnCancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				stopPage();
			}
			
		});
		dialog.show();
	}
	/**
	 * Provider picker. Choosing the last entry switches to SMTP mode, reveals every SMTP row and
	 * empties all inputs. Any other entry returns to provider mode with the default address for
	 * that provider and an empty password. The mode is set before the text changes, so the
	 * watchers validate against the new mode.
	 */
	private void showEmailNameList() {
		final Dialog dialog = new Dialog(context,R.style.popupDialog);
		dialog.setContentView(R.layout.viewhistory_dialog);

		TextView txtTitle = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.email_service);
		ListView emailNameList = (ListView) dialog.getWindow().findViewById(R.id.historyList);
		ArrayAdapter<String> emailNameAdapter = new ArrayAdapter<String>(context, R.layout.viewhistory_item, emailName);
		emailNameList.setAdapter(emailNameAdapter);
		setEmailNameListViewHeight(emailNameList);
		
		Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.dismissbtn);
		btnCancel.setText(R.string.cancel);
		btnCancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
			
		});
		emailNameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int which,
					long arg3) {
				if (which == emailSuffix.length - 1) {										
					isSMTPPageMode= true;
					mEmailNameTxt.setText(emailName[which]);
					mAddressInput.setText(getResources().getString(R.string.default_email_name)+emailSuffix[which]);
					mSmtpServerInput.setVisibility(VISIBLE);
					mSmtpServerTitle.setVisibility(VISIBLE);
					mPort.setVisibility(VISIBLE);
					mPortTitle.setVisibility(VISIBLE);
					mUserName.setVisibility(VISIBLE);
					mUserNameTitle.setVisibility(VISIBLE);
					mSecurityTitle.setVisibility(VISIBLE);
					mSecuritySelected.setVisibility(VISIBLE);
					
					mAddressInput.setText("");
					mSmtpServerInput.setText("");
					mPort.setText("");
					mUserName.setText("");
					mPassword.setText("");
					mSecuritySelected.setSelected(false);

				} else {					
					isSMTPPageMode= false;
					mEmailNameTxt.setText(emailName[which]);
					mAddressInput.setText(getResources().getString(R.string.default_email_name)+emailSuffix[which]);
					mSmtpServerInput.setVisibility(GONE);
					mSmtpServerTitle.setVisibility(GONE);
					mPort.setVisibility(GONE);
					mPortTitle.setVisibility(GONE);
					mUserName.setVisibility(GONE);
					mUserNameTitle.setVisibility(GONE);
					mSecurityTitle.setVisibility(GONE);
					mSecuritySelected.setVisibility(GONE);

					mPassword.setText("");
				}
				// Any provider change wipes the stored e-mail settings, so the old account
				// survives only if Done writes a new one.
				clearEmailData();				
				dialog.dismiss();				
			}
		});
		dialog.show();
	}

	/**
	 * Confirming removal clears the e-mail settings, sets the three log option flags to "0" and
	 * closes the page. The dialog is shown only while the page is alive.
	 */
	private void showRemoveConfirmDialog() {
		final Dialog dialog = new Dialog(context,R.style.popupDialog);
		dialog.setContentView(R.layout.routerdashboard_dialog);

		TextView txtTitle = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.alert);

		TextView txtMessage = (TextView) dialog.getWindow().findViewById(R.id.txtMessage);
		txtMessage.setText(R.string.removeMesg);

		Button btnOK = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		btnOK.setText(R.string.remove);
		btnOK.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();				
				clearEmailData();
				RouterSettings.Instance().setLogOptField(RouterSettings.LogOptFields.LOG_USERLOGINFO, "0");
				RouterSettings.Instance().setLogOptField(RouterSettings.LogOptFields.LOG_WIRELESSWARN, "0");
				RouterSettings.Instance().setLogOptField(RouterSettings.LogOptFields.LOG_FWUPGRADE, "0");
				stopPage();
			}
			
		});
		Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
			
		});
		if(isAlive()){
			dialog.show();
		}
	}

	/**
	 * Shows the success or failure text chosen by mHandler, but only while the page is alive.
	 */
	private void showTestResultDialog(boolean isSuccessful) {
		final Dialog dialog = new Dialog(context,R.style.popupDialog);
		dialog.setContentView(R.layout.newversion_dialog);

		TextView txtTitle = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
		TextView txtMessage = (TextView) dialog.getWindow().findViewById(R.id.txtMessage);		
		if(isSuccessful){
			txtTitle.setText(R.string.testSuccess);
			txtMessage.setText(R.string.testSuccessMesg);
			
		}else{
			txtTitle.setText(R.string.testFailed);
			txtMessage.setText(R.string.testFailedMesg);			
		}
		
		Button btnOK = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		btnOK.setText(R.string.doneSet);
		btnOK.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
			
		});
		if(isAlive()){
			dialog.show();
		}
	}
	
	/**
	 * set while page active
	 */
	@Override
	public void onResume() {
		super.onResume();
		RouterSettings.Instance().setCurrentContext(context);
		// A test still in flight when the page paused gets its progress dialog back; mHandler
		// clears the flag once the result arrives.
		if(isDialogShowing){			
			processDialog.show();			
		}		
	}

	/**
	 * set while page inactive
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed while inactive, and whether it was showing is recorded for
		// onResume.
		if(processDialog.isShowing()){
			isDialogShowing=true;
		}else{
			isDialogShowing=false;
		}
		processDialog.dismiss();
	}

}
