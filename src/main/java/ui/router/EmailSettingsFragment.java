/*
 * Edits the router's outgoing-mail settings: the user picks a mail provider or "Other", fills the
 * address, password and, for "Other", server, port and account name, then can send a test mail,
 * save or clear the settings. The five provider arrays are read in parallel through
 * selectedProvider, which the provider dialog sets and resetFields, isFormComplete and
 * saveSettings read. Every value is read from and written to the RouterSettings singleton, and
 * loadSettings fills the form from it once, on the first resume. The test mail runs on a worker
 * thread, and its result or a 30-second timeout comes back through the handler, which closes the
 * progress dialog and shows a pass or fail dialog.
 */
package ui.router;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.dialog.CustomDialog;
import app.dialog.DialogView;
import app.liveview.DeviceUtils;
import app.log.AppLog;
import app.openapi.UserAccount;
import app.router.RouterController;
import app.router.RouterSettings;

import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class EmailSettingsFragment extends BottomBarFragment {

  RelativeLayout providerRow;
  Button saveButton;
  Button actionButton;
  TextView providerNameText;
  EditText emailAddressInput;
  TextView emailAddressLabel;
  EditText serverInput;
  TextView serverLabel;
  EditText portInput;
  TextView portLabel;
  EditText accountNameInput;
  TextView accountNameLabel;
  EditText passwordInput;
  CheckBox secureCheckBox;
  Button testButton;
  /**
   * Dialogs are kept in fields so their own listener callbacks can dismiss them after they are
   * shown.
   */
  CustomDialog testResultDialog;
  CustomDialog providerDialog;
  CustomDialog confirmDialog;
  DialogView progressDialog;
  RouterController routerController;

  private String TAG = "RTEmailSettingFgmt";
  private final String emailPrefix = "username@";

  /**
   * Handler message codes: MSG_TEST_RESULT carries the router's result string in obj, and
   * MSG_TIMEOUT is sent by timeoutRunnable.
   */
  private final int MSG_TEST_RESULT = 0x12c;
  private final int MSG_TIMEOUT = 0x63;

  /**
   * Raw list of maps, each with a "text" and a "pic" key for ProviderAdapter; it is built on the
   * first provider dialog and reused, so the selected icon carries over between openings.
   */
  ArrayList providerList;

  /**
   * The provider arrays are parallel and indexed by selectedProvider, so index 3 means Sina,
   * sina.com, smtp.sina.com and port 25; the last entry of each is the "Other" placeholder.
   */
  String[] providerNames = {"Gmail", "Hotmail", "Yahoo", "Sina", "Other"};
  String[] providerDomains = {
    "gmail.com", "hotmail.com", "yahoo.com", "sina.com", "Other"
  };
  String[] providerServers = {
    "smtp.gmail.com", "smtp.live.com",
    "smtp.mail.yahoo.com", "smtp.sina.com", "Other"
  };
  String[] providerPorts = {"587", "587", "587", "25", "Other"};

  /**
   * Makes onResume load the stored settings only once, so coming back to this fragment does not
   * overwrite what the user has typed since.
   */
  boolean firstResume = true;
  /**
   * True when a sender address was already stored at view creation; it switches the action button
   * between going back and deleting.
   */
  boolean isConfigured = false;
  /**
   * Index into the provider arrays; it defaults to 0 (Gmail) and only changes through the provider
   * dialog or loadSettings.
   */
  int selectedProvider = 0;
  int otherProviderIndex = 0;
  RelativeLayout settingsContainer;

  /**
   * Setup top bar config.
   *
   * @return Config data of top bar.
   */
  @Override
  protected FragmentBase.ToolbarConfig createBarConfig() {

    // Only landscape gets a toolbar config, with an empty title and the dark status bar and
    // toolbar colours.
    if (LiteUtils.isLandscape(getActivity())) {
      FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
      config.title = "";
      getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar_dark));
      config.backgroundColor = getResources().getColor(R.color.color_toolbar_dark);

      return config;
    }

    return null;
  }

  /**
   * Require layout id.
   */
  @Override
  protected int getLayoutId() {

    return R.layout.settings_mail_layout;
  }

  @Override
  protected void onLeftButtonClick() {

  }

  @Override
  protected void onRightButtonClick() {

  }

  /**
   * update bottom bar config.
   */
  @Override
  protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
    return null;
  }

  @Override
  protected boolean isTopBarVisible() {
    return false;
  }

  @Override
  protected void onLeftButtonClick2() {

  }

  @Override
  protected void onRightButtonClick2() {

  }

  @Override
  protected void onOkClick() {

  }

  /**
   * handle when fragment being destroyed.
   */
  @Override
  public void onDestroy() {

    // Drops the pending timeoutRunnable and any queued result message, so neither can reach the
    // views or dialogs after the fragment is gone.
    handler.removeCallbacksAndMessages(null);

    super.onDestroy();

    // Empties the cached provider rows so the maps are not kept after the fragment is destroyed.
    if (providerList != null) {
      providerList.clear();
    }
  }

  /**
   * handle on resume.
   */
  @Override
  public void onResume() {

    super.onResume();

    if (firstResume) {

      firstResume = false;

      // With no stored sender address a short toast is shown and the form keeps its defaults;
      // otherwise the stored values fill the form.
      if (RouterSettings.getInstance()
          .getEmailValue(RouterSettings.EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR)
          .equals("")) {

        Toast.makeText(getActivity(),
            R.string.notFOUNDInQrCode, Toast.LENGTH_SHORT).show();
      } else {

        loadSettings();
      }
    }
  }

  /**
   * handle on view created.
   *
   * @param view View instance.
   * @param savedInstanceState Instance for saved data.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    initViews(view);
  }

  /**
   * init views.
   *
   * @param v View instance.
   */
  protected void initViews(View v) {

    // The last array slot is "Other", so this is 4 with five providers.
    otherProviderIndex = providerNames.length - 1;

    // The controller comes from data the host stores under this key; sendTestMail calls it from a
    // worker thread.
    routerController = (RouterController) getData("id_router_ctrl");

    settingsContainer = (RelativeLayout) v.findViewById(R.id.settings_mail_container);

    // In landscape the container is hidden; in portrait it only gets the dark background.
    if (LiteUtils.isLandscape(getActivity())) {
      settingsContainer.setVisibility(View.GONE);
    } else {
      settingsContainer.setBackgroundColor(getResources().getColor(R.color.color_toolbar_dark));
    }

    providerNameText = (TextView) v.findViewById(R.id.settings_mail_select_provider_text);
    providerNameText.setText(providerNames[0]);

    providerRow = (RelativeLayout) v.findViewById(R.id.settings_mail_select_provider);
    providerRow.setOnClickListener(new View.OnClickListener() {

      public void onClick(View arg0) {

        // Focus is cleared first so the keyboard is gone before the dialog opens.
        clearInputFocus();
        showProviderDialog();
      }
    });

    emailAddressInput = (EditText) v.findViewById(R.id.settings_mail_email_address);
    emailAddressLabel = (TextView) v.findViewById(R.id.settings_mail_email_address_text);

    serverInput = (EditText) v.findViewById(R.id.settings_mail_sender_servername);
    serverLabel = (TextView) v.findViewById(R.id.settings_mail_select_servername_text);

    portInput = (EditText) v.findViewById(R.id.settings_mail_sender_port);
    portLabel = (TextView) v.findViewById(R.id.settings_mail_select_port_text);

    accountNameInput = (EditText) v.findViewById(R.id.settings_mail_sender_accountname);
    accountNameLabel = (TextView) v.findViewById(R.id.settings_mail_select_accountname_text);

    passwordInput = (EditText) v.findViewById(R.id.settings_mail_sender_password);

    secureCheckBox = (CheckBox) v.findViewById(R.id.settings_mail_secure_check);

    testButton = (Button) v.findViewById(R.id.settings_mail_sender_test_button);

    saveButton = (Button) v.findViewById(R.id.settings_mail_saved_button);

    actionButton = (Button) v.findViewById(R.id.common_button_darkbg);

    // Only the email field gets the highlight listener; all five inputs get a watcher that
    // re-checks the test button on each edit.
    emailAddressInput.setOnFocusChangeListener(new FocusHighlightListener());

    emailAddressInput.addTextChangedListener(new InputChangeWatcher());
    serverInput.addTextChangedListener(new InputChangeWatcher());
    portInput.addTextChangedListener(new InputChangeWatcher());
    accountNameInput.addTextChangedListener(new InputChangeWatcher());
    passwordInput.addTextChangedListener(new InputChangeWatcher());

    // Stays disabled until isFormComplete passes, which the watchers re-evaluate on every text
    // change.
    testButton.setEnabled(false);
    testButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View arg0) {

        sendTestMail();
      }
    });

    // An empty stored sender address means nothing is configured, so the action button reads as
    // provider selection and only goes back; otherwise it becomes a delete button.
    if (RouterSettings.getInstance()
        .getEmailValue(RouterSettings.EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR)
        .equals("")) {

      isConfigured = false;
      actionButton.setText(getString(R.string.select_provider));

    } else {

      isConfigured = true;
      actionButton.setText(getString(R.string.delete));
    }

    saveButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View arg0) {

        // Settings are saved before focus is cleared and the fragment leaves, because saveSettings
        // reads the inputs' current text.
        saveSettings();
        clearInputFocus();
        navigateBack();
      }
    });

    actionButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View arg0) {

        if (!isConfigured) {

          clearInputFocus();
          navigateBack();
        } else {

          showDeleteConfirmDialog();
        }
      }
    });

    // Manual server, port and account fields start hidden, matching the default Gmail selection.
    setManualFieldsVisible(false);
  }

  private boolean matchesProviderDomain(String email) {

    // The pattern must match the whole address: word characters with optional -, + or . separated
    // parts, an @, and a domain with at least one dot.
    boolean matches = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")
        .matcher(email).matches();

    if (matches) {

      int domainIndex = email.indexOf("@");
      String emailDomain = email.substring(domainIndex + 1);

      int providerIndex = emailDomain.indexOf(".");
      String providerName = emailDomain.substring(0, providerIndex);

      if (!providerName.equalsIgnoreCase(providerNames[selectedProvider])) {

        return false;
      }
    }

    return matches;
  }

  protected boolean isFormComplete() {

    // For "Other" the address is not checked at all; only the provider text, account name, server,
    // password and port must be non-empty.
    if (selectedProvider == otherProviderIndex) {

      if (providerNameText.getText().toString().equals("")

          || accountNameInput.getText().toString().equals("")
          || serverInput.getText().toString().equals("")
          || passwordInput.getText().toString().equals("")
          || portInput.getText().toString().equals("")) {

        return false;
      } else {

        return true;
      }
    }

    // For a known provider only the password and an address whose domain label matches the
    // selected provider's name are needed.
    if (providerNameText.getText().toString().equals("")

        || passwordInput.getText().toString().equals("")
        || !matchesProviderDomain(emailAddressInput.getText().toString())) {

      return false;
    } else {

      return true;
    }
  }

  protected void updateSendButtonState() {

    if (isFormComplete()) {

      testButton.setEnabled(true);
    } else {

      testButton.setEnabled(false);
    }
  }

  protected void showDeleteConfirmDialog() {

    // The last argument is passed as false to the host's confirm dialog factory; the listener
    // below handles both buttons.
    confirmDialog = ((HostActivity) getActivity()).createConfirmDialog(
        getString(R.string.account_cancel_title),
        getString(R.string.delete), getString(R.string.cancel),
        getString(R.string.press_to_delete),
        new CustomDialog.DialogActionListener() {

          @Override
          public void onItemClick(AdapterView arg0, View arg1,
                        int arg2, long arg3) {

          }

          @Override
          public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

          }

          @Override
          public void onButtonClick(View v) {

            // Button tags are unboxed from Integer and compared with the dialog's negative and
            // positive tag constants.
            if ((Integer) v.getTag() == CustomDialog.TAG_NEGATIVE) {

              confirmDialog.dismiss();
            } else if ((Integer) v.getTag() == CustomDialog.TAG_POSITIVE) {

              // On confirm the stored values are cleared before the dialog closes and the fragment
              // goes back.
              clearSmtpSettings();
              confirmDialog.dismiss();
              navigateBack();
            }
          }
        }, false);

    confirmDialog.show();
  }

  protected void showProviderDialog() {

    String title = getString(R.string.select_provider);
    String okBtnLabel = getString(R.string.ok);

    // Rows are built only once; later selection changes only swap the "pic" entries in
    // updateProviderSelection.
    if (providerList == null) {

      providerList = new ArrayList();

      for (int i = 0; i < providerNames.length; i++) {

        HashMap<String, Object> map = new HashMap<String, Object>();

        if (i == otherProviderIndex) {

          map.put("text", getString(R.string.other));
        } else {

          map.put("text", providerNames[i]);
        }

        // The selected-state icon is set from selectedProvider only while the list is first built.
        if (selectedProvider == i) {

          map.put("pic", R.drawable.open_license_selected);
        } else {

          map.put("pic", R.drawable.open_license_unselect);
        }

        providerList.add(map);
      }
    }

    // A fresh adapter is made on each opening, but it wraps the same cached providerList.
    ProviderAdapter adp = new ProviderAdapter(
        getActivity(), providerList, R.layout.spinner_layout,
        new String[] {"text", "pic"}, new int[] {R.id.list_item_text_view, R.id.list_item_pic});

    providerDialog = LiteUtils.buildListDialog(getActivity(), okBtnLabel,
        title, adp, new CustomDialog.DialogActionListener() {

          @Override
          public void onItemClick(AdapterView arg0, View arg1,
                        int pos, long arg3) {

            ListView lv = (ListView) arg0;
            // The tapped row position is used directly as the provider index, which works because
            // the rows were built in array order.
            selectedProvider = pos;

            updateProviderSelection(lv, pos);
            // resetFields calls setText on the inputs, which fires the watchers and re-checks the
            // test button.
            resetFields();

            providerDialog.dismiss();
          }

          @Override
          public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

          }

          @Override
          public void onButtonClick(View v) {

            providerDialog.dismiss();
          }
        });

    providerDialog.show();
  }

  protected void resetFields() {

    // Every provider change wipes server, port, account, password and the secure box so values
    // from the previous provider do not linger.
    serverInput.setText("");
    portInput.setText("");

    accountNameInput.setText("");
    passwordInput.setText("");

    secureCheckBox.setChecked(false);

    if (selectedProvider == otherProviderIndex) {

      providerNameText.setText(getString(R.string.other));
      emailAddressInput.setText("");
      setManualFieldsVisible(true);
    } else {

      providerNameText.setText(providerNames[selectedProvider]);
      emailAddressInput.setText(emailPrefix + providerDomains[selectedProvider]);
      setManualFieldsVisible(false);
    }
  }

  protected void updateProviderSelection(ListView lv, int pos) {

    // Nothing to update before the dialog has built the list.
    if (providerList == null) {

      return;
    }

    // Exactly one row, the one at pos, gets the selected icon and all others the unselected one.
    for (int i = 0; i < providerList.size(); i++) {

      HashMap<String, Object> map = (HashMap<String, Object>) providerList.get(i);

      if (pos == i) {
        map.put("pic", R.drawable.open_license_selected);
      } else {
        map.put("pic", R.drawable.open_license_unselect);
      }
    }

    ProviderAdapter adp = new ProviderAdapter(
        getActivity(), providerList, R.layout.spinner_layout,
        new String[] {"text", "pic"}, new int[] {R.id.list_item_text_view, R.id.list_item_pic});

    // Setting a new adapter on the dialog's ListView redraws the rows with the updated icons.
    lv.setAdapter(adp);
  }

  protected void showTestResultDialog(boolean pass) {

    String message;
    String btnLabel;
    CustomDialog.DialogActionListener listener = new CustomDialog.DialogActionListener() {

      @Override
      public void onItemClick(AdapterView arg0, View arg1,
                    int arg2, long arg3) {

      }

      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

      }

      @Override
      public void onButtonClick(View v) {

        testResultDialog.dismiss();
      }
    };

    // Pass and fail differ only in the message and the button label; both use the same warning
    // title and a listener that just dismisses.
    if (pass) {

      message = getString(R.string.test_mail_passed);
      btnLabel = getString(R.string.pass);
    } else {

      message = getString(R.string.test_mail_failed);
      btnLabel = getString(R.string.close);
    }

    testResultDialog = (
        (HostActivity) getActivity()).createAlertDialog(
        getString(R.string.warning_title),
        message, btnLabel, listener, false
    );

    testResultDialog.show();
  }

  protected void clearInputFocus() {

    // The keyboard is hidden first, while a focused view still exists, because hideKeyboard needs
    // getCurrentFocus for the window token.
    hideKeyboard();

    emailAddressInput.clearFocus();
    serverInput.clearFocus();
    portInput.clearFocus();
    accountNameInput.clearFocus();
    passwordInput.clearFocus();
  }

  protected void hideKeyboard() {

    try {

      View currentFocus = getActivity().getCurrentFocus();
      InputMethodManager inputManager;

      // Without a focused view there is nothing to hide the keyboard from.
      if (currentFocus != null) {

        inputManager =
            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(
            currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS
        );
      }
    } catch (Exception e) {

      // Any exception here, for example from a fragment no longer attached to its activity, is
      // logged and not rethrown.
      e.printStackTrace();
      AppLog.error(TAG, "hideKeyboard", e.getMessage());
    }
  }

  protected void dismissProgressDialog() {

    // Guards against a dialog that was never created or is already closed, since both the result
    // and the timeout paths call this.
    if (progressDialog != null && progressDialog.isDialogShowing()) {

      progressDialog.dismiss();
    }
  }

  protected void clearSmtpSettings() {

    // Clearing resets each sender field to empty; the secure flag becomes "false" and the three
    // log flags become "0".
    RouterSettings.getInstance().setEmailValue(RouterSettings.EmailField.SMTP_EMAIL_SUBJECT, "");
    RouterSettings.getInstance().setEmailValue(
        RouterSettings.EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR, ""
    );
    RouterSettings.getInstance().setEmailValue(
        RouterSettings.EmailField.SMTP_EMAIL_SERVER_ADDR, ""
    );
    RouterSettings.getInstance().setEmailValue(
        RouterSettings.EmailField.SMTP_EMAIL_ACC_NAME, ""
    );
    RouterSettings.getInstance().setEmailValue(RouterSettings.EmailField.SMTP_EMAIL_PASS, "");
    RouterSettings.getInstance().setEmailValue(RouterSettings.EmailField.SMTP_EMAIL_PORT, "");
    RouterSettings.getInstance().setEmailValue(RouterSettings.EmailField.SMTP_EMAIL_SECRET, "false");
    RouterSettings.getInstance().setLogValue(RouterSettings.LogField.LOG_USERLOGINFO, "0");
    RouterSettings.getInstance().setLogValue(RouterSettings.LogField.LOG_WIRELESSWARN, "0");
    RouterSettings.getInstance().setLogValue(RouterSettings.LogField.LOG_FWUPGRADE, "0");
  }

  protected void saveSettings() {

    // With "Other", the sender address, server, account name and port come straight from the
    // inputs, and the secure flag from the checkbox.
    if (selectedProvider == otherProviderIndex) {

      RouterSettings.getInstance().setEmailValue(
          RouterSettings.EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR,
          emailAddressInput.getText().toString()
      );

      RouterSettings.getInstance().setEmailValue(
          RouterSettings.EmailField.SMTP_EMAIL_SERVER_ADDR,
          serverInput.getText().toString()
      );

      RouterSettings.getInstance().setEmailValue(
          RouterSettings.EmailField.SMTP_EMAIL_ACC_NAME,
          accountNameInput.getText().toString()
      );

      RouterSettings.getInstance().setEmailValue(
          RouterSettings.EmailField.SMTP_EMAIL_PORT,
          portInput.getText().toString()
      );

      if (secureCheckBox.isChecked()) {

        RouterSettings.getInstance().setEmailValue(RouterSettings.EmailField.SMTP_EMAIL_SECRET,
            "true"
        );
      } else {

        RouterSettings.getInstance().setEmailValue(RouterSettings.EmailField.SMTP_EMAIL_SECRET,
            "false"
        );
      }
    } else {

      // With a known provider the account name is the full email address.
      RouterSettings.getInstance().setEmailValue(
          RouterSettings.EmailField.SMTP_EMAIL_ACC_NAME,
          emailAddressInput.getText().toString()
      );

      RouterSettings.getInstance().setEmailValue(
          RouterSettings.EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR,
          emailAddressInput.getText().toString()
      );

      // Server and port come from the provider tables, so Sina stores smtp.sina.com and port 25.
      RouterSettings.getInstance().setEmailValue(RouterSettings.EmailField.SMTP_EMAIL_SERVER_ADDR,
          providerServers[selectedProvider]
      );

      RouterSettings.getInstance().setEmailValue(RouterSettings.EmailField.SMTP_EMAIL_PORT,
          providerPorts[selectedProvider]
      );

    }

    // The app user's own email is written as SMTP_EMAIL_ADDR, whichever provider was picked.
    UserAccount account = DeviceUtils.getUserData(getActivity(), getDataManager());

    RouterSettings.getInstance().setEmailValue(
        RouterSettings.EmailField.SMTP_EMAIL_ADDR,
        account.getEmail()
    );

    RouterSettings.getInstance().setEmailValue(RouterSettings.EmailField.SMTP_EMAIL_PASS,
        passwordInput.getText().toString()
    );

    // The final secure flag comes from the stored port: "25" gives "false" and any other port
    // "true", replacing the checkbox value written for "Other".
    if (RouterSettings.getInstance().getEmailValue(RouterSettings.EmailField.SMTP_EMAIL_PORT)
        .equals("25")) {

      RouterSettings.getInstance().setEmailValue(RouterSettings.EmailField.SMTP_EMAIL_SECRET,
          "false"
      );
    } else {

      RouterSettings.getInstance().setEmailValue(RouterSettings.EmailField.SMTP_EMAIL_SECRET,
          "true"
      );
    }

    // Subject and SMTP auth are written as fixed values on every save.
    RouterSettings.getInstance().setEmailValue(RouterSettings.EmailField.SMTP_EMAIL_SUBJECT,
        "Test mail from Android App"
    );

    RouterSettings.getInstance().setEmailValue(RouterSettings.EmailField.SMTP_EMAIL_ENABLE_SMTP_AUTH,
          "true");
  }

  protected void loadSettings() {

    String email = RouterSettings.getInstance()
        .getEmailValue(RouterSettings.EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR);

    if (!email.equals("")) {

      int i = 0;
      // The loop stops before the last entry, so an address with no known domain leaves i at
      // length - 1 (4), which the next assignment turns into "Other".
      for (i = 0; i < providerDomains.length - 1; i++) {

        if (email.contains("@" + providerDomains[i])) {

          selectedProvider = i;
          break;
        }
      }

      // An unknown domain selects the "Other" entry
      selectedProvider = i;

      providerNameText.setText(providerNames[i]);
      emailAddressInput.setText(email);

      // Manual fields show for "Other" or when the address fails the provider-domain check; only a
      // matching known-provider address hides them.
      if (i == providerDomains.length - 1) {

        setManualFieldsVisible(true);
      } else if (this.matchesProviderDomain(email)) {

        setManualFieldsVisible(false);
      } else {

        setManualFieldsVisible(true);
      }
    } else {

      setManualFieldsVisible(false);
    }

    // The stored password is restored in every case, and the button state is then re-evaluated
    // from the filled form.
    passwordInput.setText(
        RouterSettings.getInstance().getEmailValue(RouterSettings.EmailField.SMTP_EMAIL_PASS)
    );

    updateSendButtonState();
  }

  protected void setManualFieldsVisible(boolean visible) {

    int value;

    // Showing the manual fields also sets the provider text to the "Other" string, even when
    // loadSettings had just written a known provider name.
    if (visible) {

      value = View.VISIBLE;

      providerNameText.setText(getString(R.string.other));
    } else {

      value = View.GONE;
    }

    // Only the email label, server, port and account-name input and the server and port labels are
    // toggled; the email and password inputs and the account-name label are not.
    emailAddressLabel.setVisibility(value);
    serverInput.setVisibility(value);
    serverLabel.setVisibility(value);
    portInput.setVisibility(value);
    portLabel.setVisibility(value);
    accountNameInput.setVisibility(value);
  }

  protected void scheduleTimeout(int timeout) {

    // Removing first means a second call restarts the delay, so only the latest timeout is
    // pending; the argument is seconds, turned into milliseconds.
    handler.removeCallbacks(timeoutRunnable);
    handler.postDelayed(timeoutRunnable, timeout * 1000);
  }

  /**
   * Created without a Looper argument, so it is bound to the thread that constructs the fragment,
   * and results posted from the worker thread run there, where views and dialogs are touched.
   */
  private Handler handler = new Handler() {

    /**
     * Handles the test mail result and the test timeout.
     *
     * @param msg message with the result string or the timeout signal.
     */
    public void handleMessage(Message msg) {

      switch (msg.what) {

        case MSG_TEST_RESULT:

          // obj is the result string posted from the worker thread in sendTestMail.
          String result = (String) msg.obj;
          dismissProgressDialog();

          // Only a result containing "test ok" counts as a pass; any other text is a fail.
          if (result.contains("test ok")) {

            showTestResultDialog(true);
          } else {

            showTestResultDialog(false);
          }

          break;

        case MSG_TIMEOUT:

          // The timeout only acts while the progress dialog is still open; if a result already
          // closed it, a late timeout does nothing.
          if (progressDialog != null && progressDialog.isDialogShowing()) {

            handler.removeCallbacks(timeoutRunnable);
            dismissProgressDialog();
            showTestResultDialog(false);

            AppLog.debug(TAG, "handleMessage", "Trace: Email test timeout.");
          }

          break;

        default:
          break;
      }
    }
  };

  /**
   * Converts the delayed callback into a MSG_TIMEOUT message so the timeout and the result go
   * through the same switch.
   */
  protected Runnable timeoutRunnable = new Runnable() {

    public void run() {

      Message msg = Message.obtain();
      msg.what = MSG_TIMEOUT;
      handler.sendMessage(msg);
    }
  };

  protected void sendTestMail() {

    String msg = "";
    // This 120-second value goes to the progress dialog itself, while the fragment's own timeout,
    // scheduled below, fires after 30 seconds.
    int timeout = 120 * 1000; //120 seconds in millisecond

    progressDialog = ((HostActivity) getActivity()).createProgressDialog(msg, timeout, null);
    progressDialog.showDialog();
    scheduleTimeout(30);

    // The router call blocks, so it runs on a new thread, and only messages to the handler carry
    // its outcome back.
    new Thread() {

      @Override
      public void run() {

        try {

          // The raw result string is logged and then sent to the handler as MSG_TEST_RESULT.
          String result = routerController.sendTestMail();

          AppLog.info(
              TAG, "sendTestMail", "Trace: Test result = " + result
          );

          Message msg = handler.obtainMessage(MSG_TEST_RESULT, result);
          handler.sendMessage(msg);

        } catch (Exception e) {

          // After an exception no result message is sent, so the still-pending 30-second timeout
          // is what shows the fail dialog if the progress dialog is still open.
          dismissProgressDialog();

          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * Shows the focused field in black with the caret moved to the end, and the unfocused field in
   * gray.
   */
  public class FocusHighlightListener implements View.OnFocusChangeListener {

    public void onFocusChange(View view, boolean hasFocus) {

      EditText editText = (EditText) view;

      if (hasFocus) {
        if (editText.getText() != null) {

          String text = String.valueOf(editText.getText());

          editText.setTextColor(Color.BLACK);
          editText.setSelection(text.length());
        }
      } else {

        editText.setTextColor(Color.GRAY);
      }
    }
  }

  /**
   * Only afterTextChanged is used: each edit re-runs updateSendButtonState, and any exception from
   * it is logged instead of breaking text input.
   */
  public class InputChangeWatcher implements TextWatcher {

    public void afterTextChanged(Editable arg0) {

      try {

        updateSendButtonState();
      } catch (Exception e) {

        e.printStackTrace();
        AppLog.error(TAG, "afterTextChanged", e.getMessage());
      }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
  }
}
