/*
 * Sets a new password on a device reached through the DcpController singleton, then walks it
 * through to account binding. OK sends the password with up to five attempts. Success restarts the
 * device server, and WizardHandler messages chain the next steps: read network info and probe the
 * camera over HTTPS with the new password, push the phone's time zone, show the timeout dialog,
 * read mydlink info and test cloud access. A cloud timeout on a device whose mode is not 0
 * switches it to DHCP and restarts it before testing again. Failures end in dialogs, and
 * connectionManager records each DCP request and its outcome.
 */
package app.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.camera.CameraCommands;
import app.camera.DateTimeController;
import app.dialog.CustomDialog;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.DataManager;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.device.DeviceModel;
import app.net.JsonUtil;
import app.net.Response;
import app.net.ServerConfig;
import app.openapi.OpenApiHelper;
import app.openapi.UserAccount;
import app.tracking.Analytics;
import app.analytics.AnalyticsHelper;
import dcp.DcpController;
import dcp.DcpDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DevicePasswordWizard extends BaseWizardFragment {

    /**
     * Log tag passed as the first argument of every TunnelSettings.logStageA call in this class.
     */
    final String tag = "Wizard_SetDevicePassword";

    private TextView titleText, subtitleText;
    private EditText passwordInput;
    private View rootView;
    /**
     * Device model that picks the timezone.json key (ALPHA, APPRO, else NIPCA) and is handed to
     * CameraCommands and DateTimeController; it stays ALPHA unless the wizard settings supply a
     * stage.
     */
    private DeviceModel serverType = DeviceModel.ALPHA;
    /**
     * Wizard state read from the DataManager in onCreateView; both fields may stay null, and
     * initViews and createDialogs check them before use.
     */
    private WizardConfig wizardData;
    private WizardConfig.Settings2 wizardDataItem;
    private DcpDevice deviceInfo;
    /**
     * Account from the wizard's OpenApiHelper client; createDialogs reads its email directly, so
     * it has to be set before the dialogs are built.
     */
    private UserAccount accountInfo;
    /**
     * Created first in onCreateView; callbacks check it for null before posting the 2901 to 2904
     * messages that drive the next step.
     */
    private Handler handler;
    /**
     * Allows exactly one repeat of the time zone push: TimeZoneListener clears it after an empty
     * result, and the next result is then treated as done whatever it holds.
     */
    private boolean timeZoneRetryAllowed = true;
    private boolean retryRegistration = false;
    private boolean timeZoneSet = false;
    private String passwordText = "";
    private CustomDialog timeoutDialog, retryDialog, accountDialog, mydlinkDialog, connectionErrorDialog, setPasswordFailDialog;
    private DialogView progressDialog;
    /**
     * mydlinkRetries counts accessMydlink calls made by tryStartMydlinkAccount. The listeners
     * retry while it is at most maxMydlinkRetries, so with a limit of 5, six calls that all fail
     * end in the account dialog.
     */
    private int mydlinkRetries = 0, maxMydlinkRetries = 5;
    /**
     * Timeout in milliseconds (30 s) for the HTTPS stream-config probe sent in
     * fetchDeviceNetworkInfo.
     */
    private int cameraNetworkTimeoutMs = 30 * 1000;
    /**
     * passwordRetries counts setDevicePassword attempts from onOkClick and PasswordListener; with
     * a limit of 5, the fifth failed or timed-out attempt shows setPasswordFailDialog, and the
     * counter returns to 0 on success or give-up.
     */
    private int passwordRetries = 0, maxPasswordRetries = 5;
    /**
     * Tags given to RestartServerListener so one listener class can continue two ways: after a
     * password restart it fetches network info, after a DHCP restart it checks the cloud
     * connection.
     */
    private int DCP_SERVER_RESTART_FOR_PASSWORD = 1;
    private int DCP_SERVER_RESTART_FOR_DHCP = 2;

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.wizardSetDevicePassword;
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        getTitleBarConfig().title = getResources().getString(ResIds.toolbarTitle);
        return getTitleBarConfig();
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        // OK starts disabled; only the TextWatcher from initPasswordWatcher turns it on once the
        // input passes its check.
        setOkEnabled(false);
        getBottomBarConfig().mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
        getBottomBarConfig().okText = getResources().getString(ResIds.okButtonText);
        return getBottomBarConfig();
    }

    @Override
    protected boolean isWeightedLayoutEnabled() {
        return true;
    }

    /**
     * Reads the password at click time; PasswordListener re-reads the field for each resend rather
     * than keeping this copy.
     */
    @Override
    protected void onOkClick() {
        AnalyticsHelper.hideKeyboard(getActivity());
        String newPassword = passwordInput.getText().toString();

        DcpController dcpController = DcpController.getInstance(getActivity());
        // deviceInfo is refreshed here so later steps (network info, time zone) build their server
        // config from the current device's IP and ports.
        deviceInfo = dcpController.getDevice();

        // The watcher already keeps OK disabled for spaces, so this branch is a guard: a password
        // with a space shows the inherited cancelSetupDialog instead of being sent.
        if (newPassword.contains(" ")) {
            cancelSetupDialog.show();
        } else {
            TunnelSettings.logStageA(tag, "onBottomBarOKButtonClick", " DCPCtrl setDevicePassword");

            progressDialog.showProgress();

            // Incremented before sending so the listener sees 1 for the first attempt; attempts 1
            // to 4 that time out or fail are resent, and the one at count 5 gives up.
            passwordRetries++;

            dcpController.setDevicePassword(newPassword, new PasswordListener());

            // Recorded right after dispatch; the matching result is recorded inside
            // PasswordListener.
            connectionManager.recordRequest(dcpController.getDeviceAddress());
        }
    }

    /**
     * Handles each password attempt. Timeout and failure both resend with a new listener while
     * passwordRetries is below maxPasswordRetries; at the limit they dismiss progress, reset the
     * counter and show setPasswordFailDialog, whose positive button calls onOkClick for a fresh
     * round.
     */
    private class PasswordListener implements DcpController.PasswordCallback {
        @Override
        public void onSuccess() {
            // Reset so a later round, such as one started from the retry dialog, begins its own
            // count.
            passwordRetries = 0;

            TunnelSettings.logStageA(tag, "myPasswordlistener", " onSetPasswordSuccess and restartserver");

            DcpController dcpController = DcpController.getInstance(getActivity());
            connectionManager.recordResult(dcpController.getUrlInfo());

            // The FOR_PASSWORD tag makes the restart listener go on to network info on success and
            // to the connection error dialog on failure.
            dcpController.restartServer(true, false, new RestartServerListener(DCP_SERVER_RESTART_FOR_PASSWORD));
            connectionManager.recordRequest(dcpController.getDeviceAddress());

        }

        @Override
        public void onTimeout() {
            if (passwordRetries < maxPasswordRetries) {
                TunnelSettings.logStageA(tag, "myPasswordlistener", " onSetPasswordTimeout SET_PASSWORD_RETRY");
                String newPassword = passwordInput.getText().toString();

                DcpController dcpController = DcpController.getInstance(getActivity());
                deviceInfo = dcpController.getDevice();

                passwordRetries++;

                dcpController.setDevicePassword(newPassword, new PasswordListener());
            } else {
                TunnelSettings.logStageA(tag, "myPasswordlistener", " onSetPasswordTimeout");

                // Timeout exhaustion records TIMEOUT, whereas failure exhaustion records the
                // controller's URL info.
                connectionManager.recordResult("TIMEOUT");
                progressDialog.dismiss();
                passwordRetries = 0;
                setPasswordFailDialog.show();
            }
        }

        @Override
        public void onFailure() {
            if (passwordRetries < maxPasswordRetries) {
                TunnelSettings.logStageA(tag, "myPasswordlistener", " onSetPasswordFail SET_PASSWORD_RETRY");
                String newPassword = passwordInput.getText().toString();

                DcpController dcpController = DcpController.getInstance(getActivity());
                deviceInfo = dcpController.getDevice();

                passwordRetries++;

                dcpController.setDevicePassword(newPassword, new PasswordListener());
            } else {
                TunnelSettings.logStageA(tag, "myPasswordlistener", " onSetPasswordFail");

                DcpController dcpController = DcpController.getInstance(getActivity());
                connectionManager.recordResult(dcpController.getUrlInfo());

                progressDialog.dismiss();
                passwordRetries = 0;
                setPasswordFailDialog.show();
            }
        }
    }

    /**
     * Continues after a device server restart according to restartKind: for a password restart,
     * errors show the connection error dialog and success schedules message 2904; for a DHCP
     * restart, errors show the retry dialog and success goes straight to checkInternetConnection.
     */
    private class RestartServerListener implements DcpController.RestartCallback {
        private int restartKind;

        public RestartServerListener(int kind) {
            this.restartKind = kind;
        }

        @Override
        public void onTimeout() {
            TunnelSettings.logStageA(tag, "myOnRestartServerListener", " onRestartServerTimeout");

            connectionManager.recordResult("TIMEOUT");

            if (restartKind == DCP_SERVER_RESTART_FOR_PASSWORD) {
                showConnectionError();
            } else {
                showRetryDialog();
            }
        }

        @Override
        public void onSuccess() {
            TunnelSettings.logStageA(tag, "myOnRestartServerListener", " onRestartServerSuccess");

            DcpController dcpController = DcpController.getInstance(getActivity());
            connectionManager.recordResult(dcpController.getUrlInfo());

            if (restartKind == DCP_SERVER_RESTART_FOR_PASSWORD) {
                // Message 2904 runs fetchDeviceNetworkInfo on the handler's thread after a fixed
                // 2000 ms delay.
                if (handler != null) {
                    // fetch the network info once the server is back up
                    handler.sendEmptyMessageDelayed(2904, 2 * 1000);
                }
            } else {
                checkInternetConnection();
            }
        }

        @Override
        public void onFailure() {
            TunnelSettings.logStageA(tag, "myOnRestartServerListener", " onRestartServerFail");

            DcpController dcpController = DcpController.getInstance(getActivity());
            connectionManager.recordResult(dcpController.getUrlInfo());

            if (restartKind == DCP_SERVER_RESTART_FOR_PASSWORD) {
                showConnectionError();
            } else {
                showRetryDialog();
            }
        }
    }

    /**
     * Fills the two header texts with name and host from the wizard settings, falling back to the
     * device's model and name when those are null or empty. It also copies the settings' stage
     * into serverType, which later picks the timezone table and camera model.
     */
    private void initViews() {
        titleText = (TextView) rootView.findViewById(ViewIds.modelText);
        subtitleText = (TextView) rootView.findViewById(ViewIds.nameText);
        passwordInput = (EditText) rootView.findViewById(ViewIds.passwordEdit);

        titleText.setText("");
        subtitleText.setText("");

        DcpController dcpController = DcpController.getInstance(getActivity());
        deviceInfo = dcpController.getDevice();
        String modelname = "", modelhost = "";

        if (wizardDataItem != null) {
            modelname = wizardDataItem.name;
            modelhost = wizardDataItem.host;
            serverType = wizardDataItem.stage;
        }

        if (deviceInfo != null) {
            if (modelname == null || modelname.length() == 0) {
                modelname = deviceInfo.getModel();
            }
            if (modelhost == null || modelhost.length() == 0) {
                modelhost = deviceInfo.getName();
            }
        }

        titleText.setText(modelname);
        subtitleText.setText(modelhost);
    }

    /**
     * Order matters here: the handler and wizard data are set up before the base view is built,
     * initViews needs rootView, createDialogs reads accountInfo and wizardData, and
     * initPasswordWatcher needs passwordInput from initViews.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        wifiPollCount = 16;
        handler = new WizardHandler(this);

        DataManager dataManager = ((HostActivity) getActivity()).getDataManager();
        if (dataManager != null) {
            // Wizard state is shared through the DataManager under the key "WizardLIBDataDef";
            // when absent the fields stay null and initViews falls back to device data.
            wizardData = (WizardConfig) dataManager.getData("WizardLIBDataDef");

            if (wizardData != null) {
                wizardDataItem = wizardData.getSettings();
                OpenApiHelper client = wizardData.getClient();
                if (client != null) {
                    accountInfo = client.getAccount();
                }
            }
        }

        // Set before super.onCreateView so the base class sees it while building rootView.
        isSimplified = true;
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Re-armed on each view creation so every pass through this step allows one time zone
        // retry.
        timeZoneRetryAllowed = true;
        initViews();
        createDialogs();
        initPasswordWatcher();

        return rootView;
    }

    /**
     * Drops the DCP connection on every pause; skipped when detached, since getInstance is given
     * getActivity().
     */
    @Override
    public void onPause() {
        if (getActivity() != null) {
            DcpController dcpController = DcpController.getInstance(getActivity());
            dcpController.disconnect();
        }

        super.onPause();
    }

    /**
     * Back is swallowed while progress shows; otherwise it closes at most one dialog, checking
     * retry, cancel-setup and connection-error in that order, and falls through to the base
     * handling only when none of them is showing.
     */
    @Override
    public void onBackKey() {
        if (progressDialog.isProgressShowing()) {
            return;
        }

        if (retryDialog.isShowing()) {
            retryDialog.cancel();
            return;
        }

        if (cancelSetupDialog.isShowing()) {
            cancelSetupDialog.cancel();
            return;
        }

        if (connectionErrorDialog.isShowing()) {
            connectionErrorDialog.cancel();
            return;
        }

        super.onBackKey();
    }

    /**
     * Builds each dialog once per view; later code only shows or cancels them. If the activity
     * cast fails, it returns before any dialog exists.
     */
    private void createDialogs() {
        HostActivity hostActivity;
        try {
            hostActivity = (HostActivity) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        progressDialog = DeviceUtils.createProgressDialog(getActivity(), "", 0, null);

        connectionErrorDialog = DeviceUtils.createMessageDialog(hostActivity, getString(ResIds.errorDialogTitle), getString(ResIds.errorDialogMessage), getString(ResIds.errorDialogButton),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View view) {
                        connectionErrorDialog.cancel();
                    }

                    @Override
                    public void onItemClick2(AdapterView av, View v, int pos, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });

        // Its button resumes the flow after the time zone step: mydlinkRetries is reset, mydlink
        // info is requested when the device's name or label is empty, and otherwise the cloud
        // check runs directly.
        timeoutDialog = DeviceUtils.createMessageDialog(hostActivity, getString(ResIds.timeoutDialogTitle), getString(ResIds.timeoutDialogMessage), getString(ResIds.timeoutDialogButton),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View view) {
                        timeoutDialog.cancel();
                        progressDialog.showProgress();

                        mydlinkRetries = 0;
                        if (!tryStartMydlinkAccount()) {
                            checkInternetConnection();
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView av, View v, int pos, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });

        // The retry and set-password-fail dialogs share this title, which switches to the ready
        // title when the wizard config reports isReady.
        String cancelStr = getString(ResIds.setupTitle);
        if (wizardData != null && wizardData.isReady()) {
            cancelStr = getString(ResIds.readyTitle);
        }
        retryDialog = DeviceUtils.createConfirmDialog(hostActivity, cancelStr, getString(ResIds.retryDialogMessage), getString(ResIds.errorDialogMessage), getString(ResIds.retryDialogButton),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View view) {
                        retryDialog.cancel();

                        // view.getTag() carries the button identity as an Integer; the positive
                        // button resends the password without incrementing passwordRetries, and
                        // the negative button leaves for the device list fragment.
                        if ((Integer) view.getTag() == CustomDialog.TAG_POSITIVE) {
                            progressDialog.showProgress();

                            String newPassword = passwordInput.getText().toString();

                            DcpController dcpController = DcpController.getInstance(getActivity());
                            dcpController.setDevicePassword(newPassword, new PasswordListener());
                        } else if ((Integer) view.getTag() == CustomDialog.TAG_NEGATIVE) {
                            ((HostActivity) getActivity()).showFragment("WizardDeviceList", null);
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView av, View v, int pos, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });

        setPasswordFailDialog = DeviceUtils.createConfirmDialog(hostActivity, cancelStr, getString(ResIds.retryDialogMessage), getString(ResIds.passwordFailMessage), getString(ResIds.passwordFailButton),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View view) {
                        setPasswordFailDialog.cancel();

                        if ((Integer) view.getTag() == CustomDialog.TAG_NEGATIVE) {
                            ((HostActivity) getActivity()).showFragment("WizardDeviceList", null);
                        } else if ((Integer) view.getTag() == CustomDialog.TAG_POSITIVE) {
                            // Starts a fresh round through onOkClick; passwordRetries was reset to
                            // 0 before this dialog was shown.
                            onOkClick();
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView av, View v, int pos, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });

        // Falls back to the email stored by DataManager when the account's email has no @; the
        // message is built once here, so it reflects the email as of view creation.
        String email = accountInfo.getEmail();
        if (!email.contains("@")) {
            ((HostActivity) getActivity()).getDataManager();
            email = DataManager.getAccountEmail(getActivity());
        }

        String message = "mydlink account:" + email + "\n\n" + getString(ResIds.accountDialogMessage);
        accountDialog = DeviceUtils.createConfirmDialog(hostActivity, getString(ResIds.accountDialogTitle), getString(ResIds.accountDialogText), getString(ResIds.mydlinkButton), message,
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View view) {
                        accountDialog.cancel();

                        // Negative leads on to the second mydlink dialog rather than leaving; the
                        // positive buttons of both dialogs start registration.
                        if ((Integer) view.getTag() == CustomDialog.TAG_NEGATIVE) {
                            if (mydlinkDialog != null) {
                                mydlinkDialog.show();
                            }
                        } else if ((Integer) view.getTag() == CustomDialog.TAG_POSITIVE) {
                            startMydlinkRegistration();
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView av, View v, int pos, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });

        mydlinkDialog = DeviceUtils.createConfirmDialog(hostActivity, getString(ResIds.mydlinkDialogTitle), getString(ResIds.mydlinkDialogText), getString(ResIds.mydlinkButton),
                getString(ResIds.mydlinkDialogMessage), new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View view) {
                        mydlinkDialog.cancel();

                        if ((Integer) view.getTag() == CustomDialog.TAG_NEGATIVE) {
                            // Records status 20 before leaving for the device list; the positive
                            // path records nothing here.
                            connectionManager.recordStatus(20);

                            ((HostActivity) getActivity()).showFragment("WizardDeviceList", null);
                        } else if ((Integer) view.getTag() == CustomDialog.TAG_POSITIVE) {
                            startMydlinkRegistration();
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView av, View v, int pos, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });
    }

    // Enables OK only for 6 to 30 letters and digits
    private void initPasswordWatcher() {
        // afterTextChanged checks the CharSequence captured in beforeTextChanged rather than its
        // own Editable argument. Only ASCII A to Z, a to z and 0 to 9 count: "abc123" enables OK,
        // while "abc12" (five chars), "abc-123" and an empty field disable it.
        passwordInput.addTextChangedListener(new TextWatcher() {
            private CharSequence s;

            @Override
            public void afterTextChanged(Editable editable) {
                if (s.length() < 6 || s.length() > 30) {
                    setOkEnabled(false);
                } else {
                    // Enables on each allowed char and stops at the first other one with OK
                    // disabled, so the final state is enabled only if every char passed.
                    for (int i = 0; i < s.length(); i++) {
                        Character a = s.charAt(i);

                        if ((a >= 'A' && a <= 'Z') || (a >= 'a' && a <= 'z') || (a >= '0' && a <= '9')) {
                            setOkEnabled(true);
                        } else {
                            setOkEnabled(false);
                            break;
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                this.s = charSequence;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });
    }

    /**
     * Returns true when it sent an accessMydlink request, which happens when the device's name or
     * label is empty; each send counts toward mydlinkRetries. False means both are filled, and
     * callers then go on to checkInternetConnection.
     */
    private boolean tryStartMydlinkAccount() {
        boolean result = false;

        DcpController dcpController = DcpController.getInstance(getActivity());
        deviceInfo = dcpController.getDevice();

        if (TextUtils.isEmpty(deviceInfo.getName()) || TextUtils.isEmpty(deviceInfo.getLabel())) {
            result = true;
            mydlinkRetries++;

            dcpController.accessMydlink(new MydlinkInfoListener());
        }

        return result;
    }

    /**
     * The outcomes share one limit rule: while mydlinkRetries is at most max and a handler exists,
     * message 2903 calls tryStartMydlinkAccount again, and past the limit the account dialog
     * appears. Errors at counts 1 to 5 retry and the error at count 6 shows the account dialog.
     * Timeouts do not retry: within the limit they show the connection error.
     */
    private class MydlinkInfoListener implements DcpController.MydlinkCallback {
        @Override
        public void onError() {
            TunnelSettings.logStageA(tag, "onAccessMydlinkInfoError", " ");

            if ((mydlinkRetries <= maxMydlinkRetries) && handler != null) {
                TunnelSettings.logStageA(tag, "onAccessMydlinkInfoError", "Retry Get Mydlink Info");

                handler.sendEmptyMessage(2903);
            } else if (mydlinkRetries > maxMydlinkRetries) {
                showAccountDialog();
            } else {
                // Reached only when the count is within the limit but the handler is null.
                showConnectionError();
            }
        }

        @Override
        public void onTimeout() {
            TunnelSettings.logStageA(tag, "onAccessMydlinkInfoTimeout", " ");

            if (mydlinkRetries > maxMydlinkRetries) {
                showAccountDialog();
            } else {
                showConnectionError();
            }
        }

        @Override
        public void onFinish() {
            TunnelSettings.logStageA(tag, "onAccessMydlinkInfoFinish", " ");

            DcpController dcpController = DcpController.getInstance(getActivity());
            deviceInfo = dcpController.getDevice();

            if (deviceInfo == null) {
                showConnectionError();
            } else if (deviceInfo.getName().length() > 0 && !TextUtils.isEmpty(deviceInfo.getLabel())) {
                checkInternetConnection();
            } else if ((mydlinkRetries <= maxMydlinkRetries) && handler != null) {
                TunnelSettings.logStageA(tag, "onAccessMydlinkInfoFinish", "Retry Get Mydlink Info");

                handler.sendEmptyMessage(2903);
            } else if (mydlinkRetries > maxMydlinkRetries) {
                showAccountDialog();
            } else {
                showConnectionError();
            }
        }
    }

    /**
     * Asks the device to reach the cloud URL. On success it dismisses progress and shows
     * accountDialog if the account already has a device id; otherwise it records status 17 and
     * hands off to WizardFlow.enableMydlink. On timeout it chooses by device state.
     */
    private void checkInternetConnection() {
        TunnelSettings.logStageA(tag, "checkInternetConnection", " ");

        DcpController dcpController = DcpController.getInstance(getActivity());

        dcpController.requestCloudUrl(new DcpController.CloudCallback() {
            @Override
            public void onConnectionTimeout() {
                TunnelSettings.logStageA(tag, "checkInternetConnection", " onConnectionTimeout");

                connectionManager.recordResult("TIMEOUT");

                // A non-zero mode leads to DHCP plus restart, after which the DHCP restart
                // listener comes back here; mode 0 with name and label filled goes to account
                // handling, and anything else to the retry dialog.
                if (deviceInfo.getMode() != 0) {
                    setDhcpAndRestart();
                } else if (deviceInfo.getName().length() > 0 && !TextUtils.isEmpty(deviceInfo.getLabel())) {
                    showAccountDialog();
                } else {
                    showRetryDialog();
                }
            }

            @Override
            public void onConnectionSuccess() {
                TunnelSettings.logStageA(tag, "checkInternetConnection", " onConnectionSuccess");

                DcpController dcpController = DcpController.getInstance(getActivity());
                connectionManager.recordResult(dcpController.getUrlInfo());

                progressDialog.dismiss();

                String deviceId = null;
                if (accountInfo != null) {
                    deviceId = accountInfo.getDeviceId();
                }

                // Same choice as showAccountDialog, made after progress is dismissed.
                if (deviceId != null && deviceId.length() > 0) {
                    accountDialog.show();
                } else {
                    WizardFlow wizardFlow = WizardFlow.getInstance(getActivity());
                    connectionManager.recordStatus(17);
                    wizardFlow.enableMydlink();
                }
            }
        });

        connectionManager.recordRequest(dcpController.getDeviceAddress());
    }

    /**
     * Unverified accounts go to the resend-email path of WizardFlow and verified ones rebind the
     * device; accountInfo must be non-null here.
     */
    private void startMydlinkRegistration() {
        WizardFlow wizardFlow = WizardFlow.getInstance(getActivity());

        if (!accountInfo.isVerified()) {
            wizardFlow.bindAndShowResendEmail(false, true);
        } else {
            wizardFlow.bindDeviceAgain(true);
        }
    }

    /**
     * A non-empty device id on the account leads to accountDialog, where the user chooses; with
     * none, status 17 is recorded and WizardFlow.enableMydlink takes over.
     */
    private void showAccountDialog() {
        String deviceId = null;
        if (accountInfo != null) {
            deviceId = accountInfo.getDeviceId();
        }

        if (deviceId != null && deviceId.length() > 0) {
            accountDialog.show();
        } else {
            WizardFlow wizardFlow = WizardFlow.getInstance(getActivity());
            connectionManager.recordStatus(17);
            wizardFlow.enableMydlink();
        }
    }

    /**
     * Dismisses progress before showing the dialog, so a retry from it has to show progress again,
     * as retryDialog's positive button does.
     */
    private void showRetryDialog() {
        progressDialog.dismiss();
        retryDialog.show();
    }

    private void showConnectionError() {
        progressDialog.dismiss();
        connectionErrorDialog.show();
    }

    /**
     * After the password restart, reads the device's network settings, then probes the camera over
     * HTTPS as user admin with the new password. Whatever the probe returns,
     * ConnectionCheckListener continues with the time zone step; a failure to read network info
     * shows the retry dialog.
     */
    private void fetchDeviceNetworkInfo() {
        TunnelSettings.logStageA(tag, "getDeviceNetWorkInfo", " ");

        DcpController dcpController = DcpController.getInstance(getActivity());
        dcpController.requestNetworkInfo(new DcpController.SettingsCallback() {
            @Override
            public void onSuccess() {
                TunnelSettings.logStageA(tag, "OnNetworkListener", " onFinish and check connection ");

                DcpController dcpController = DcpController.getInstance(getActivity());
                connectionManager.recordResult(dcpController.getUrlInfo());

                String newPassword = passwordInput.getText().toString();

                ServerConfig serverConfig = new ServerConfig();
                serverConfig.username = "admin";
                serverConfig.host = deviceInfo.getIp();
                try {
                    // Ports arrive as strings; both parses share one try, so a bad HTTP port also
                    // skips the HTTPS port, and the exception is only printed, leaving
                    // ServerConfig's own values in place.
                    serverConfig.port = Integer.valueOf(deviceInfo.getHttpPort());
                    serverConfig.httpsPort = Integer.valueOf(deviceInfo.getHttpsPort());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                serverConfig.password = newPassword;
                serverConfig.protocol = ServerConfig.Protocol.ONLY_HTTPS;

                CameraCommands dateTime = new CameraCommands(serverConfig, serverType);
                dateTime.sendStreamConfig(cameraNetworkTimeoutMs, new ConnectionCheckListener());
            }

            @Override
            public void onFailure() {
                TunnelSettings.logStageA(tag, "OnNetworkListener", " onNetworkTimeout");

                connectionManager.recordResult("TIMEOUT");

                showRetryDialog();
            }
        });

        connectionManager.recordRequest(dcpController.getDeviceAddress());
    }

    // Loads the timezone table from timezone.json
    private HashMap loadTimezoneMap() {
        // Returns null when the asset cannot be read or parsed, or when its top level is not a
        // HashMap; detectTimezoneIndex then returns -999.
        HashMap<String, Object> timeZoneList = null;
        try {
            Class type = HashMap.class;
            Object data = JsonUtil.parse(AnalyticsHelper.readAsset("timezone.json", getActivity()));
            if (type.isInstance(data)) {
                timeZoneList = (HashMap<String, Object>) data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeZoneList;
    }

    /**
     * Maps the phone's time zone to a device index, or -999 when no entry matches. It builds a
     * "GMT±HH:MM" label from the raw offset, takes the first entry in the model's list whose
     * Timezone equals it ignoring case, and searches that entry's Country list by the zone id text
     * after the first slash.
     */
    private int detectTimezoneIndex() {
        int result = -999;
        String deviceType = "ALPHA", phoneZoneId = "";
        if (serverType == DeviceModel.ALPHA) {
            deviceType = "ALPHA";
        } else if (serverType == DeviceModel.APPRO) {
            deviceType = "APPRO";
        } else {
            deviceType = "NIPCA";
        }

        TimeZone timezone = TimeZone.getDefault();
        // getRawOffset excludes daylight saving, so the label gives the standard offset all year.
        int timezoneOffset = timezone.getRawOffset();

        // This first holds whole minutes: +5:30 is 19,800,000 ms, giving 330 minutes, remainder 30
        // and 5 hours, so "GMT+05:30".
        int tzHoursOffset = timezoneOffset / (1000 * 60);
        int tzMinutesOffset = tzHoursOffset % 60;
        tzHoursOffset /= 60;

        phoneZoneId = timezone.getID();
        // Only the text after the first slash is matched: "Asia/Kolkata" becomes "Kolkata", and
        // "America/Argentina/Buenos_Aires" becomes "Argentina/Buenos_Aires".
        int index = phoneZoneId.indexOf("/");
        if (index >= 0) {
            phoneZoneId = phoneZoneId.substring(index + 1);
        }

        String tzLocale = "";
        // Negative offsets give negative hours and minutes, so both are negated for a "GMT-"
        // label: -3:30 is -210 minutes, remainder -30 and -3 hours, giving "GMT-03:30". The middle
        // branch covers offsets under an hour west, where hours is 0: -30 minutes gives
        // "GMT-00:30".
        if (tzHoursOffset < 0) {
            tzLocale = String.format("GMT-%02d:%02d", tzHoursOffset * -1, tzMinutesOffset * -1);
        } else if (tzMinutesOffset < 0) {
            tzLocale = String.format("GMT-%02d:%02d", tzHoursOffset * -1, tzMinutesOffset * -1);
        } else {
            tzLocale = String.format("GMT+%02d:%02d", tzHoursOffset, tzMinutesOffset);
        }

        String timezoneName = "";
        HashMap tzList = this.loadTimezoneMap();
        if (tzList != null && tzList.size() > 0) {
            Object timezones = tzList.get(deviceType);
            if (ArrayList.class.isInstance(timezones)) {
                ArrayList timezoneList = (ArrayList<Object>) timezones;
                for (int i = 0; i < timezoneList.size(); i++) {
                    HashMap timezone1 = (HashMap<String, Object>) timezoneList.get(i);
                    Object tz1 = timezone1.get("Timezone");
                    Object cm1 = timezone1.get("Country");

                    // The first offset match decides; findTimezoneIndex then yields an index even
                    // without a city match, unless that entry's Country is not a non-empty list.
                    if (tz1.toString().equalsIgnoreCase(tzLocale)) {
                        timezoneName = phoneZoneId;
                        return this.findTimezoneIndex(timezoneName, cm1);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the Index, parsed as an int, of the first {Name, Index} map whose Name contains
     * timezoneName as a substring; with no match it falls back to the first entry's Index, and it
     * returns -999 only when the argument is not a non-empty ArrayList.
     */
    private int findTimezoneIndex(String timezoneName, Object tzList_into) {
        int timezoneIndex = -999;

        if (ArrayList.class.isInstance(tzList_into)) {
            ArrayList tzList = (ArrayList<HashMap>) tzList_into;
            if (tzList != null && tzList.size() > 0) {
                boolean found = false;
                for (int i = 0; i < tzList.size(); i++) {
                    HashMap tzData = (HashMap) tzList.get(i);
                    found = false;
                    Object localName = tzData.get("Name");
                    Object localIndex = tzData.get("Index");

                    if (localName.toString().contains(timezoneName)) {
                        found = true;
                        timezoneIndex = Integer.valueOf(localIndex.toString());
                        break;
                    }
                }

                //If not found, return first timezone.
                if (!found) {
                    HashMap tempObj = (HashMap) tzList.get(0);
                    Object indexObj = tempObj.get("Index");
                    timezoneIndex = Integer.valueOf(indexObj.toString());
                }
            }
        }

        return timezoneIndex;
    }

    /**
     * Pushes the detected zone index and the phone's 12/24-hour setting to the camera through the
     * DateTimeController singleton; -999 skips the push and goes straight to the cloud check.
     * Server config and model have to be set on the singleton first, as setDateTime takes no
     * address or credentials of its own.
     */
    private void syncCameraTimeZone() {
        int tzIndex = detectTimezoneIndex();
        if (tzIndex == -999) {
            checkInternetConnection();
            return;
        }

        // Settings.System.getString returns null when the user never chose a format; the value is
        // passed on unchanged.
        String currentTimeFormat = android.provider.Settings.System.getString(getActivity().getContentResolver(), android.provider.Settings.System.TIME_12_24);

        String newPassword = passwordInput.getText().toString();

        ServerConfig serverConfig = new ServerConfig();
        serverConfig.username = "admin";
        serverConfig.host = deviceInfo.getIp();
        try {
            serverConfig.port = Integer.valueOf(deviceInfo.getHttpPort());
            serverConfig.httpsPort = Integer.valueOf(deviceInfo.getHttpsPort());
        } catch (Exception e) {
            e.printStackTrace();
        }
        serverConfig.password = newPassword;
        serverConfig.protocol = ServerConfig.Protocol.ONLY_HTTPS;

        DateTimeController.getDateTimeController().setServerConfig(serverConfig);
        DateTimeController.getDateTimeController().setModel(serverType);

        TunnelSettings.logStageA(tag, "setTimeZone", " DateTimeController setCameraDatetime");
        DateTimeController.getDateTimeController().setDateTime(String.valueOf(tzIndex), currentTimeFormat, new TimeZoneListener());
    }

    /**
     * Switches the device to DHCP and, on success, restarts it tagged FOR_DHCP so the restart
     * listener returns to checkInternetConnection; a failure shows the retry dialog.
     */
    private void setDhcpAndRestart() {
        TunnelSettings.logStageA(tag, "setDeviceNetworkDHCP", " ");

        DcpController dcpController = DcpController.getInstance(getActivity());
        dcpController.setNetworkDhcp(new DcpController.SettingsCallback() {
            @Override
            public void onSuccess() {
                TunnelSettings.logStageA(tag, "OnNetworkListener", " onFinish and restartServer");

                DcpController dcpController = DcpController.getInstance(getActivity());
                connectionManager.recordResult(dcpController.getUrlInfo());

                dcpController.restartServer(false, true, new RestartServerListener(DCP_SERVER_RESTART_FOR_DHCP));
                connectionManager.recordRequest(dcpController.getDeviceAddress());
            }

            @Override
            public void onFailure() {
                TunnelSettings.logStageA(tag, "OnNetworkListener", " onNetworkTimeout");

                connectionManager.recordResult("TIMEOUT");

                showRetryDialog();
            }
        });

        connectionManager.recordRequest(dcpController.getDeviceAddress());
    }

    /**
     * Reached after the time zone step finishes: dismisses progress, shows timeoutDialog and sends
     * an analytics event whose label is the step index as text for 1 to 5, and "0" for any other
     * index.
     */
    private void showTimeoutDialog() {
        progressDialog.dismiss();
        timeoutDialog.show();
        String StepName = "0";
        if (getStepIndex() == 1) {
            StepName = "1";
        } else if (getStepIndex() == 2) {
            StepName = "2";
        } else if (getStepIndex() == 3) {
            StepName = "3";
        } else if (getStepIndex() == 4) {
            StepName = "4";
        } else if (getStepIndex() == 5) {
            StepName = "5";
        } else {
            StepName = "0";
        }
        Analytics.getInstance(getActivity()).trackEvent("Timezone_Pending", "Setup_Connection_Type", StepName, 1L);
    }

    /**
     * Logs the controller's last request and response, then decides. A non-empty list, or any
     * result once the single retry is spent, counts as done and posts 2901 (timeout dialog). An
     * empty or null first result clears timeZoneRetryAllowed and posts 2902 to push again, so
     * empty then empty reaches 2901 on the second pass.
     */
    class TimeZoneListener implements DateTimeController.ListCallback {
        @Override
        public void onResult(List list) {
            Message msg = new Message();
            msg.obj = list;

            Response response = DateTimeController.getDateTimeController().getResult();
            if (response != null) {
                connectionManager.recordRequest(response.body);
                connectionManager.recordResponse(response.url, true);
            }

            if ((list != null && list.size() > 0) || !timeZoneRetryAllowed) {
                // With a null list on the second pass, list.size() throws inside this try; the
                // exception is printed and the steps below still run.
                try {
                    String logEntry = "";
                    for (int i = 0; i < list.size(); i++) {
                        logEntry = (String) list.get(i);
                        TunnelSettings.logStageA(tag, "SetTimeZoneListener", logEntry);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                TunnelSettings.logStageA(tag, "SetTimeZoneListener", " success");

                if (handler != null) {
                    handler.sendEmptyMessage(2901);
                }

                timeZoneSet = true;
            } else {
                timeZoneRetryAllowed = false;

                TunnelSettings.logStageA(tag, "SetTimeZoneListener", " fail and retry set time zone");

                if (handler != null) {
                    handler.sendEmptyMessage(2902);
                }
            }
        }
    }

    /**
     * Only logs the probe result: a null map and a filled one both post 2902, so the time zone
     * push runs either way.
     */
    private class ConnectionCheckListener implements DateTimeController.MapCallback {
        @Override
        public void onResult(Map map) {
            if (map == null) {
                TunnelSettings.logStageA(tag, "checkConnbyDate", " check connection timeout");

                if (handler != null) {
                    handler.sendEmptyMessage(2902);
                }
            } else {
                try {
                    String key;
                    for (Object item : map.keySet()) {
                        key = (String) item;
                        // Keys and values are cast to String; a non-string entry ends the logging
                        // loop through the catch without affecting the flow.
                        TunnelSettings.logStageA(tag, "checkConnbyDate", key + " = " + (String) map.get(key));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                TunnelSettings.logStageA(tag, "checkConnbyDate", " check connection ok");

                if (handler != null) {
                    handler.sendEmptyMessage(2902);
                }
            }
        }
    }

    /**
     * Holds the fragment weakly so queued messages, including the delayed 2904, do not keep it
     * alive. If it has been collected, get() returns null, the call throws inside the try, and the
     * message is dropped after the trace is printed.
     */
    static class WizardHandler extends Handler {
        private final WeakReference wizardRef;

        public WizardHandler(DevicePasswordWizard fragment) {
            wizardRef = new WeakReference(fragment);
        }

        // 2901: timeout dialog, 2902: set time zone, 2903: mydlink info, 2904: network info
        @Override
        public void handleMessage(Message msg) {
            DevicePasswordWizard wizardFragment = (DevicePasswordWizard) wizardRef.get();

            try {
                switch (msg.what) {
                    case 2901:
                        wizardFragment.showTimeoutDialog();
                        break;
                    case 2902:
                        wizardFragment.syncCameraTimeZone();
                        break;
                    // Sends the mydlink request again while name or label is still empty;
                    // otherwise it moves to the cloud check.
                    case 2903:
                        if (!wizardFragment.tryStartMydlinkAccount()) {
                            wizardFragment.checkInternetConnection();
                        }
                        break;
                    case 2904:
                        wizardFragment.fetchDeviceNetworkInfo();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.handleMessage(msg);
        }
    }
}
