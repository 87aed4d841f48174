/*
 * Edits the sender email settings of the current device in a dialog: onCreate loads the layout,
 * fills the fields from the device's stored email object, attaches listeners and then works out
 * which buttons are enabled. Text watchers on every input re-run that check. A provider picker
 * either fills in the address domain or switches to full SMTP entry. The save button writes the
 * five fields back into the same email object and closes the dialog. A handler message and a
 * progress dialog carry the test-mail flow, and popup helpers show warnings and results.
 */
package com.drarano.mydlink.gui.component;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.CameraSettingEmail;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.media.AVPlayer;

public class CameraSenderEmailDialog extends Dialog {

	/**
	 * Message code that mHandler treats as the end of a test send.
	 */
	private static final int EMAIL_SENT = 300;
	/**
	 * Static, so custom-SMTP mode is shared by every instance and keeps its value after the dialog
	 * closes; it starts false, which means preset-provider mode.
	 */
	private static boolean isSMTPPageMode = false;
	/**
	 * Static, and set to true whenever a provider is picked from the list.
	 */
	private static boolean isDirty = false;
	private boolean isDialogShowing;
	private ProgressDialog processDialog;

	private TextView txtPassword;
	private TextView txtEmailAccountMain;
	private CheckBox showPassword;
	private RelativeLayout rEmailAccount;
	private LinearLayout lUserId;
	private LinearLayout lUserIdOther;
	private EditText edtPassword;
	private EditText edtAddressOther;
	private Button btnDone;
	private Button btnRemove;
	private Button rTest;
	/**
	 * Read by mHandler to decide success; static, so it is shared across instances.
	 */
	private static String test_result;
	private EditText edtSMTPMailServer;
	private EditText edtPort;
	private EditText edtUserName;

	private CameraSettingEmail mEmail;
	private Context context = null;
	/**
	 * Ten display names; onCreate replaces the last slot with the localized "others" string, and
	 * the picker treats that last index as custom SMTP mode.
	 */
	private String[] emailName = new String[] { "qq.com", "163.com", "126.com",
			"sina.com", "sogou.com", "sohu.com", "gmail.com", "hotmail.com",
			"139.com", "Others" };
	/**
	 * Index-aligned with emailName, emailPort and emailSecurity: entry i of each array describes
	 * the same provider.
	 */
	private final String[] emailSMTP = new String[] { "smtp.qq.com",
			"smtp.163.com", "smtp.126.com", "smtp.sina.com", "smtp.sogou.com",
			"smtp.sohu.com", "smtp.gmail.com", "smtp.live.com", "smtp.139.com",
			"Others" };
	/**
	 * Port numbers are kept as strings, matching the String type that the port field and the email
	 * object use.
	 */
	private final String[] emailPort = new String[] { "25", "25", "25", "25",
			"587", "25", "587", "587", "25", "Others" };
	private final boolean[] emailSecurity = new boolean[] { false, true, true,
			false, true, false, true, true, false, false };
	private AdvancedDevice mDevice;
	private Thread mThread;
	private AVPlayer mPlayer;

	// Shows the test result once the test mail has been sent
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EMAIL_SENT:
				// Re-enables the test button and clears the progress state before the result popup
				// appears.
				setTestButtonStatus(true);
				processDialog.dismiss();
				isDialogShowing = false;
				// Success is decided by substring: any test_result containing "ok", such as "test
				// ok", selects the success popup, and anything else selects failure.
				if (test_result.contains("test ok")
						|| test_result.contains("ok")) {
					showTestResultDialog(true);
				} else {
					showTestResultDialog(false);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Static and set through setHandler, so it is shared by all instances.
	 */
	public static Handler handler;

	/**
	 * Each constructor keeps the context because the popups, the progress dialog and the resource
	 * strings are built from it rather than from the dialog itself.
	 */
	public CameraSenderEmailDialog(Context context) {
		super(context);
		this.context = context;
	}

	public CameraSenderEmailDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	protected CameraSenderEmailDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	/**
	 * Writes the static field, so the handler held is the last one set by any instance.
	 */
	public void setHandler(Handler mHandler) {
		this.handler = mHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.router_sender_email);

		// Done before initView so that the picker and the last-index check both see the localized
		// label.
		emailName[emailName.length - 1] = context.getResources().getString(
				R.string.others);
		initView();
		setListener();
		// Called explicitly because the setText calls in initView ran before any watcher was
		// attached.
		checkButtonEnable();
	}

	private void initView() {

		// The current device is cast to AdvancedDevice; mEmail stays null unless both its new info
		// and that info's email are present, and in that case the defaults below are kept.
		mDevice = (AdvancedDevice) DeviceProvider.getInstance()
				.getCurrentDevice();
		if (mDevice.getmNewInfo() != null
				&& mDevice.getmNewInfo().getmEmail() != null)
			mEmail = mDevice.getmNewInfo().getmEmail();
		txtEmailAccountMain = (TextView) findViewById(R.id.txtEmailAccountMain);
		txtPassword = (TextView) findViewById(R.id.txtPassword);
		showPassword = (CheckBox) findViewById(R.id.showPassword);
		rEmailAccount = (RelativeLayout) findViewById(R.id.rEmailAccount);

		rTest = (Button) findViewById(R.id.rTest);
		// The test button is relabelled as cancel and only dismisses, but its enabled state still
		// follows checkButtonEnable.
		rTest.setText(R.string.cancel);

		lUserIdOther = (LinearLayout) findViewById(R.id.lUserIdOther);
		lUserId = (LinearLayout) findViewById(R.id.lUserId);
		btnDone = (Button) findViewById(R.id.btnDone);
		// Hidden, though checkButtonEnable still sets its enabled state.
		btnDone.setVisibility(View.GONE);
		btnRemove = (Button) findViewById(R.id.btnRemove);
		// btnRemove acts as the save button.
		btnRemove.setText(R.string.save);

		edtAddressOther = (EditText) findViewById(R.id.edtAddress);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtSMTPMailServer = (EditText) findViewById(R.id.edtSMTPMailServer);
		edtPort = (EditText) findViewById(R.id.edtPort);
		edtUserName = (EditText) findViewById(R.id.edtUserName);

		// Defaults to the first provider; placing the cursor at 0 puts typing in front of the
		// "@domain" suffix.
		txtEmailAccountMain.setText(emailName[0]);
		edtAddressOther.setText("@" + emailName[0]);
		edtAddressOther.setSelection(0);

		// Runs after the defaults so that stored values, when present, overwrite them.
		initEmailInfo(mEmail);

		processDialog = new ProgressDialog(context);
		processDialog.setMessage(context.getResources().getString(
				R.string.sending));
		// Not cancelable, so back does nothing by itself; the key listener below handles it.
		processDialog.setCancelable(false);
		processDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Swallows the search key while sending.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Back cancels the running test
					mThread.interrupt();
					setTestButtonStatus(true);
					processDialog.dismiss();
				}
				// Back still returns false, so the key event is not reported as consumed.
				return false;
			}
		});
	}

	/**
	 * Copies the five stored strings into the fields; with null input the fields keep their
	 * current text.
	 */
	private void initEmailInfo(CameraSettingEmail mEmail) {
		if (mEmail != null) {
			edtAddressOther.setText(mEmail.getEmailSenderAddress());
			edtSMTPMailServer.setText(mEmail.getEmailSMTPServerAddress());
			edtPort.setText(mEmail.getEmailSMTPPortNumber());
			edtUserName.setText(mEmail.getEmailUserName());
			edtPassword.setText(mEmail.getEmailPassword());
		}
	}

	/**
	 * Mirror of initEmailInfo: writes the current field text back into the given email object,
	 * field by field, and the object must be non-null.
	 */
	private void saveEmailInfo(CameraSettingEmail mEmail) {
		mEmail.setEmailSenderAddress(edtAddressOther.getText().toString());
		mEmail.setEmailSMTPServerAddress(edtSMTPMailServer.getText().toString());
		mEmail.setEmailSMTPPortNumber(edtPort.getText().toString());
		mEmail.setEmailUserName(edtUserName.getText().toString());
		mEmail.setEmailPassword(edtPassword.getText().toString());
	}

	private void setListener() {

		showPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked shows the password as plain text; unchecked masks it again.
				if (showPassword.isChecked())
					edtPassword
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				else {
					edtPassword
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
			}
		});

		rEmailAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEmailNameList();
			}
		});
		rTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}

		});

		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves straight into the device's new-info email object, so getmNewInfo() and its
				// getmEmail() must both be non-null when save is pressed.
				saveEmailInfo(mDevice.getmNewInfo().getmEmail());
				dismiss();
			}
		});

		// Each watcher below re-runs checkButtonEnable after every edit, so the buttons follow the
		// field contents.
		edtAddressOther.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				checkButtonEnable();
			}
		});
		edtPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				checkButtonEnable();
			}
		});

		edtSMTPMailServer.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				checkButtonEnable();
			}
		});

		edtPort.addTextChangedListener(new TextWatcher() {
			// Text as it was before the current edit, restored when the edit is rejected.
			private String mBeforeValue;

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

				// Empty or non-numeric text fails parsing and leaves number at 0, so only the
				// leading-zero rule can reject it; empty text is allowed.
				int number = 0;
				try {
					number = Integer.parseInt(arg0.toString());
				} catch (Exception e) {
				}
				// Rejects values above 65535 or with a leading zero. For example, typing "6" after
				// "6553" gives "65536", which is reverted to "6553", and typing "0" into an empty
				// field is reverted to empty. The setText re-enters this watcher with the restored
				// text, which passes.
				if (number > 65535 || arg0.toString().startsWith("0")) {
					edtPort.setText(mBeforeValue);
					// arg1 is where the edit started in the old text, so the cursor returns to
					// that spot.
					edtPort.setSelection(arg1);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				mBeforeValue = arg0.toString();
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				checkButtonEnable();
			}
		});

		edtUserName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				checkButtonEnable();
			}
		});
	}

	/**
	 * Builds a popup list from emailName; picking an item updates the account label and the mode,
	 * then closes the popup.
	 */
	private void showEmailNameList() {
		final Dialog dialog = new Dialog(context, R.style.popupDialog);
		dialog.setContentView(R.layout.viewemail_list);
		dialog.setCanceledOnTouchOutside(false);
		TextView txtTitle = (TextView) dialog.getWindow().findViewById(
				R.id.txtTitle);
		txtTitle.setText(R.string.email);
		ListView emailNameList = (ListView) dialog.getWindow().findViewById(
				R.id.historyList);
		emailNameList.setAdapter(new ArrayAdapter<String>(context,
				R.layout.viewhistory_item, emailName));

		emailNameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int which,
					long arg3) {
				txtEmailAccountMain.setText(emailName[which]);
				// Picking the last item switches to custom SMTP mode and leaves the address
				// untouched, so the enable state is only recomputed on the next edit; picking a
				// preset sets the address to "@domain", and that field's watcher re-runs the
				// check.
				if (which == emailName.length - 1) { // other mode
					isSMTPPageMode = true;
				} else {
					isSMTPPageMode = false;
					edtAddressOther.setText("@" + emailName[which]);
					edtAddressOther.setSelection(0);
				}
				isDirty = true;
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Preset mode needs only the address and password; custom SMTP mode also needs the server,
	 * user name and port. For example, in SMTP mode with every field filled except the port,
	 * enable ends up false.
	 */
	private void checkButtonEnable() {
		boolean enable = true;
		String tempstr = edtAddressOther.getText().toString();
		String tempstr2 = edtPassword.getText().toString();
		if (isSMTPPageMode) { // other mode
			if ((tempstr.equals("")) || (tempstr2.equals("")) ||
			// SMTP support
					(edtSMTPMailServer.getText().toString().equals(""))
					|| (edtUserName.getText().toString().equals(""))
					|| (edtPort.getText().toString().equals(""))) {
				enable = false;
			}
		} else {
			// smtp chooser mode
			if ((tempstr.equals("")) || (tempstr2.equals(""))) {
				enable = false;
			}
		}
		btnDone.setEnabled(enable);
		// The one result drives both the hidden done button and the test button.
		setTestButtonStatus(enable);
	}

	private void setTestButtonStatus(boolean isEnabled) {
		rTest.setEnabled(isEnabled);

	}

	/**
	 * Settings opens the system airplane-mode screen; if starting it throws, the stack trace is
	 * printed and the popup stays open.
	 */
	protected void showAirModeDialog() {
		final Dialog dialog = new Dialog(context, R.style.popupDialog);
		dialog.setContentView(R.layout.routerdashboard_dialog);
		dialog.setCanceledOnTouchOutside(false);
		TextView txtTitle = (TextView) dialog.getWindow().findViewById(
				R.id.txtTitle);
		txtTitle.setText(R.string.warning);
		TextView txtMessage = (TextView) dialog.getWindow().findViewById(
				R.id.txtMessage);
		txtMessage.setText(R.string.airplane_errmsg);

		Button btnSetting = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		btnSetting.setText(R.string.Settings);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				try {
					context.startActivity(intent);
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
		// The button in the cancel slot is labelled OK and only dismisses.
		btnCancel.setText(R.string.ok);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	// No Internet
	protected void showNoInternetDialog() {
		final Dialog dialog = new Dialog(context, R.style.popupDialog);
		dialog.setContentView(R.layout.newversion_dialog);
		dialog.setCanceledOnTouchOutside(false);
		TextView txtTitle = (TextView) dialog.getWindow().findViewById(
				R.id.txtTitle);
		txtTitle.setText(R.string.noInternetTitle);
		TextView txtMessage = (TextView) dialog.getWindow().findViewById(
				R.id.txtMessage);
		txtMessage.setText(R.string.no_internet_errmsg);

		Button btnOK = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		btnOK.setText(R.string.ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Both buttons only close the popup, and neither changes the email settings.
	 */
	private void showRemoveConfirmDialog() {
		final Dialog dialog = new Dialog(context, R.style.popupDialog);
		dialog.setContentView(R.layout.routerdashboard_dialog);
		dialog.setCanceledOnTouchOutside(false);
		TextView txtTitle = (TextView) dialog.getWindow().findViewById(
				R.id.txtTitle);
		txtTitle.setText(R.string.alert);
		TextView txtMessage = (TextView) dialog.getWindow().findViewById(
				R.id.txtMessage);
		txtMessage.setText(R.string.removeMesg);

		Button bOk = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		bOk.setText(R.string.remove);
		bOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button bCancel = (Button) dialog.getWindow()
				.findViewById(R.id.btnCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * The flag picks the title and message pair; the single button closes the popup.
	 */
	private void showTestResultDialog(boolean isResultSucc) {
		final Dialog dialog = new Dialog(context, R.style.popupDialog);
		dialog.setContentView(R.layout.newversion_dialog);
		dialog.setCanceledOnTouchOutside(false);
		TextView txtTitle = (TextView) dialog.getWindow().findViewById(
				R.id.txtTitle);
		TextView txtMessage = (TextView) dialog.getWindow().findViewById(
				R.id.txtMessage);
		if (isResultSucc) {
			txtTitle.setText(R.string.testSuccess);
			txtMessage.setText(R.string.testSuccessMesg);
		} else {
			txtTitle.setText(R.string.testFailed);
			txtMessage.setText(R.string.testFailedMesg);
		}

		Button bOk = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		bOk.setText(R.string.doneSet);
		bOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
