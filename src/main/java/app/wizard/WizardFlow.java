/*
 * Drives a device-setup wizard. After a device is picked, it loads shared wizard config from the
 * host activity's data store and works out the device's model family. It then binds the device to
 * the signed-in account and routes to a result page or dialog. setDeviceInfo, start,
 * enableMydlink, bindDeviceAgain and bindAndShowResendEmail are the entry points; most of them
 * first call loadWizardData, which refreshes the wizardData, currentDevice and deviceSession
 * fields that later steps read. Binding runs through BindDeviceController with an inner listener
 * whose outcome opens one of several dialogs kept in fields, and isDialogShowing checks those
 * fields so new entry calls are ignored while one is up.
 */
package app.wizard;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import app.dialog.CustomDialog;
import app.dialog.DialogView;
import app.host.DataManager;
import app.host.HostActivity;
import app.log.AppLog;
import app.device.DeviceModel;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.openapi.UserAccount;
import dcp.DcpController;
import dcp.DcpDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Flow controller for the device-setup wizard: binds the device to the account
 * and shows the related dialogs and pages.
 */
public class WizardFlow implements ApiCallback {
    final String TAG = "WizardFlow";

    //region ---------- Fields ----------

    private static WizardFlow instance;

    /**
     * Replaced on every getInstance call with a non-null context, so it always points at the most
     * recent caller; it is cast to HostActivity wherever pages or the data manager are needed.
     */
    private Context context;
    private WizardConfig wizardData;
    private DataManager dataStore;

    /**
     * Settings object owned by wizardData and edited in place; setDeviceInfo writes the picked
     * device's model, location, account, name and id into it, and updateDeviceModel fills its
     * stage.
     */
    private WizardConfig.Settings2 currentDevice;
    /**
     * Only refreshed when loadWizardData finds an existing session on the config; when a new
     * session is created here the previous value is kept.
     */
    private UserAccount account;

    /**
     * Each dialog is kept in a field so its own click listener can cancel it and so
     * isDialogShowing can check it.
     */
    private CustomDialog gdprDialog;
    private CustomDialog confirmDialog;
    private DialogView progressDialog;
    private CustomDialog noNetworkDialog;
    private CustomDialog cancelDialog;
    private CustomDialog retryDialog;
    private CustomDialog setupDialog;

    /**
     * Counts bind attempts from the retry dialog; 0 on a first attempt, raised by each retry, and
     * at 2 or more the error dialog shows its last-attempt title and its button leaves for the
     * device list.
     */
    private int retryCount = 0;
    /**
     * When true, the account step after a bind shows the single-button completion dialog instead
     * of the resend-email question.
     */
    public boolean emailMode = false;
    /**
     * API session taken from the wizard config, or created and stored back into it, so every later
     * loadWizardData call reuses the same object.
     */
    private OpenApiHelper deviceSession = null;


    //endregion

    //region ---------- Lifecycle / Singleton ----------

    private WizardFlow(Context ctx) {
        this.context = ctx;
    }

    /**
     * Picks the camera entry for a model and location in up to two passes over the same list. Pass
     * one stops at the first entry whose model equals ssid and whose sameVariant accepts the pair,
     * or, when the location contains "B", at the first entry for which findVariant returns
     * something. If pass one finds nothing, pass two returns the first entry whose model alone
     * equals ssid. Returns null when neither pass matches; an empty list also gives null.
     */
    private WizardConfig.CameraEntry findMatchingEntry(List camList, String ssid, String region) {
        Iterator it = camList.iterator();
        WizardConfig.CameraEntry exact = null;
        while (it.hasNext()) {
            WizardConfig.CameraEntry candidate = (WizardConfig.CameraEntry) it.next();
            if (ssid.equals(candidate.model) && candidate.sameVariant(ssid, region)) {
                exact = candidate;
                break;
            }
            // Fall back: look for a variant entry
            if (region.contains("B")) {
                WizardConfig.CameraEntry variant = candidate.findVariant(ssid, region, candidate);
                if (variant != null) {
                    exact = variant;
                    break;
                }
            }
        }
        // Pass two runs only when pass one found nothing, so an exact or variant match always wins
        // over a model-only match.
        if (exact == null) {
            // Second fallback: return the first entry that matches just the model name
            Iterator it2 = camList.iterator();
            while (it2.hasNext()) {
                WizardConfig.CameraEntry cand2 = (WizardConfig.CameraEntry) it2.next();
                if (ssid.equals(cand2.model)) {
                    return cand2;
                }
            }
        }
        return exact;
    }

    /**
     * Reuses the one instance, swaps in the newest non-null context and resets retryCount to 0 on
     * every call, so any caller starts the retry sequence fresh.
     */
    public static WizardFlow getInstance(Context ctx) {
        if (instance == null && ctx != null) {
            instance = new WizardFlow(ctx);
        }
        if (ctx != null) {
            instance.context = ctx;
        }
        instance.retryCount = 0;
        return instance;
    }

    //endregion

    //region ---------- Internal helpers ----------

    /**
     * Selects the known device whose account matches the current device. Returns true if one was found.
     */
    private boolean removeStoredDevice() {
        DcpDevice saved;
        DcpController ctrl = DcpController.getInstance(context);
        ArrayList<DcpDevice> devices = ctrl.getDevices(); // may be null
        if (devices != null) {
            for (DcpDevice d : devices) {
                if (d.getAccount().equalsIgnoreCase(currentDevice.password)) {
                    saved = d;
                    ctrl.setDevice(saved);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads wizard data + device config from DataStore. Returns true if wizard data is ready.
     */
    private boolean loadWizardData() {
        wizardData = null;
        HostActivity host = (HostActivity) context;
        dataStore = host.getDataManager();
        if (dataStore != null) {
            Object block = dataStore.getData("WizardLIBDataDef");
            if (block != null && WizardConfig.class.isInstance(block)) {
                wizardData = (WizardConfig) block;
                currentDevice = wizardData.getSettings();

                deviceSession = wizardData.getClient();
                if (deviceSession != null) {
                    account = deviceSession.getAccount();
                } else {
                    // No session yet: create one for the device's tier
                    if (currentDevice != null) {
                        deviceSession = new OpenApiHelper(context, currentDevice.tier);
                    } else {
                        deviceSession = new OpenApiHelper(context, OpenApiHelper.AppEdition.LITE_RETAIL);
                    }
                    wizardData.setClient(deviceSession);
                }
            }
        }
        return wizardData != null && currentDevice != null;
    }

    //endregion

    /**
     * Returns to the device list page.
     */
    private void showDeviceList() {
        gotoPage("WizardDeviceList");
    }

    /**
     * Works only while stage is null or UNKNOWN, so a stage already set by an earlier run is kept.
     * With a matching camera entry it checks the device id against APPRO, then ALPHA, then NIPCA,
     * in that order, so the first family that accepts the id wins. A model of "DCS-940L" in any
     * letter case becomes DCS940L, and anything else becomes UNKNOWN. With no matching entry the
     * stage is not changed.
     */
    private void updateDeviceModel() {
        if (currentDevice.stage == null || currentDevice.stage == DeviceModel.UNKNOWN) {
            WizardConfig.CameraEntry entry = findMatchingEntry(wizardData.cameras, currentDevice.ssid, currentDevice.region);
            if (entry != null) {
                if (entry.isApproModel(currentDevice.mac)) {
                    currentDevice.stage = DeviceModel.APPRO;
                } else if (entry.isAlphaModel(currentDevice.mac)) {
                    currentDevice.stage = DeviceModel.ALPHA;
                } else if (entry.isNipcaModel(currentDevice.mac)) {
                    currentDevice.stage = DeviceModel.NIPCA;
                } else if (currentDevice.ssid.equalsIgnoreCase("DCS-940L")) {
                    currentDevice.stage = DeviceModel.DCS940L;
                } else {
                    currentDevice.stage = DeviceModel.UNKNOWN;
                }
            }
        }
    }

    /**
     * Receives the outcome of bindDeviceToAccount; each of its three paths first dismisses the
     * progress dialog that bindDevice opened.
     */
    private class BindCallback implements BindDeviceController.BindDeviceListener {
        @Override
        public void onSuccess() {
            AppLog.logStageA("WizardFlow", "myOnBindDeviceListener"," onBindDeviceSuccess");
            progressDialog.dismiss();
            // Check if we're in the resend email flow
            if (!resendEmailPending) {
                DcpController ctrl = DcpController.getInstance(context);
                DcpDevice dev = ctrl.getDevice();

                dev.getName();
                String devName = dev.getName();
                String firmwareRev = dev.getFirmwareVersion();
                // Request code 1058 is the one onApiResult treats as needing no further action.
                deviceSession.updateDeviceInfo(devName, firmwareRev, 1058);
                HostActivity host = (HostActivity)context;
                host.addPage(new DeviceBindingFragment(), "Wizard_SetupCompleted");
            } else {
                showAccountDialog(false);
            }
        }

        @Override
        public void onBindResult(OpenApiUtils.ApiResponse response) {
            AppLog.logStageA("WizardFlow", "myOnBindDeviceListener"," onBindDeviceFail");
            progressDialog.dismiss();
            // A null response is handled like a timeout; status 425 leads to the cancel-setup
            // dialog, and any other status to the retry dialog.
            if (response == null) {
                showBindTimeoutError();
            } else {
                int code = response.getStatusCode();
                String body = response.getBody();
                if (code == 425) {
                    showFinishSetupCancel();
                } else {
                    showBindError(String.valueOf(code), body);
                }
            }
        }

        @Override
        public void onFailure() {
            AppLog.logStageA("WizardFlow", "myOnBindDeviceListener"," onBindDeviceTimeout");
            progressDialog.dismiss();
            showBindTimeoutError();
        }
    }
    private void showBindError(String error, String msg) {
        String okLabel = context.getString(ResIds.bindErrorButton);
        String titleRef = context.getString(ResIds.bindErrorTitle);
        // Example: the first bind leaves retryCount at 0; a retry raises it to 1, still showing
        // the normal title; a second retry raises it to 2, so the next failure shows the
        // last-attempt title and its button goes to the device list instead of binding again.
        String title = retryCount >= 2 ? context.getString(ResIds.bindErrorLastTitle) : titleRef;
        String msgRef = context.getString(ResIds.bindErrorMessage);

        retryDialog = DeviceUtils.sendSimpleRequest(context, title, msgRef, okLabel, new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View v) {
                retryDialog.cancel();
                // Only the single button acts; the tag set by CustomDialog tells it apart from
                // other views.
                if (((Integer) v.getTag()).intValue() == CustomDialog.TAG_SINGLE) {
                    if (retryCount >= 2) {
                        gotoPage("WizardDeviceList");
                    } else {
                        bindDevice(false);
                    }
                }
            }

            @Override
            public void onCheckedChange(CompoundButton chk, boolean checked) {
            }

            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long id) {
            }
        });
        retryDialog.show();
    }

    private void showBindTimeoutError() {
        String titleRef = context.getString(ResIds.alertTitle);
        String msg = context.getString(ResIds.bindTimeoutMessage);
        String okLabel = context.getString(ResIds.okButton);

        noNetworkDialog = DeviceUtils.sendSimpleRequest(context, titleRef, msg, okLabel, new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View v) {
                noNetworkDialog.cancel();
            }

            @Override
            public void onCheckedChange(CompoundButton chk, boolean checked) {
            }

            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long id) {
            }
        });
        noNetworkDialog.show();
    }

    private void showFinishSetupCancel() {
        String titleRef = context.getString(ResIds.alertTitle);
        String msg = context.getString(ResIds.finishSetupCancelMessage);
        String okLabel = context.getString(ResIds.finishSetupCancelButton);

        cancelDialog = DeviceUtils.sendSimpleRequest(context, titleRef, msg, okLabel, new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View v) {
                cancelDialog.cancel();
                // After the user confirms, it leaves the wizard through gotoPage, which also drops
                // the callback and disconnects the device.
                gotoPage("FinishSetupCancel");
            }

            @Override
            public void onCheckedChange(CompoundButton chk, boolean checked) {
            }

            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long id) {
            }
        });
        cancelDialog.show();
    }


    /**
     * Asks for consent before binding. Accepting with an activated account goes straight to the
     * account dialog, and with an inactive account starts a first bind attempt; with no account,
     * accepting does nothing. Declining opens the enable-account page. It does nothing if the
     * wizard config cannot be loaded.
     */
    private void showGdprDialog() {
        if (!loadWizardData()) return;

        String titleStr = context.getString(ResIds.gdprTitle);
        String bodyStr = context.getString(ResIds.gdprMessage);
        String yesLabel = context.getString(ResIds.gdprAcceptButton);
        String noLabel = context.getString(ResIds.gdprDeclineButton);

        gdprDialog = DeviceUtils.sendAuthRequest(context, titleStr, bodyStr, yesLabel, noLabel,
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        gdprDialog.cancel();
                        if (((Integer) v.getTag()).intValue() == CustomDialog.TAG_POSITIVE) {
                            // "Yes" — proceed with account flow
                            if (account != null) {
                                if (account.isActivated()) {
                                    showAccountDialog(account.isActivated());
                                } else {
                                    bindDevice(true);
                                }
                            }
                        } else if (((Integer) v.getTag()).intValue() == CustomDialog.TAG_NEGATIVE) {
                            // "No" — go to enable account page
                            HostActivity host = (HostActivity) context;
                            host.addPage(new GdprSignInFragment(), "Wizard_GDPR_EnableAccount");
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton chk, boolean checked) {
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id) {
                    }
                });
        gdprDialog.show();
    }

    /**
     * On confirmation it does the same device-info report and setup-completed page as a normal
     * bind success.
     */
    private void showSetupCompleteDialog(String title, String msg) {
        String tLabel = context.getString(ResIds.alertTitle);

        setupDialog = DeviceUtils.sendSimpleRequest(context, tLabel, title, msg, new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View v) {
                setupDialog.cancel();

                DcpController ctrl = DcpController.getInstance(context);
                DcpDevice dev = ctrl.getDevice();

                dev.getName();
                String devName = dev.getName();
                String firmwareRev = dev.getFirmwareVersion();
                deviceSession.updateDeviceInfo(devName, firmwareRev, 1058);
                HostActivity host = (HostActivity)context;
                host.addPage(new DeviceBindingFragment(), "Wizard_SetupCompleted");

            }

            @Override
            public void onCheckedChange(CompoundButton chk, boolean checked) {
            }

            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long id) {
            }
        });
        setupDialog.show();
    }

    /**
     * The argument picks the activated or the pending pair of strings. In email mode they go to
     * the completion dialog. Otherwise a two-button dialog asks about resending the activation
     * email: the positive button resends it when an account is present, and every other path
     * returns to the device list.
     */
    private void showAccountDialog(boolean isEmailFallback) {
        if (!loadWizardData()) return;

        String titleVal;
        String bodyVal;
        if (isEmailFallback) {
            titleVal = context.getString(ResIds.activatedTitle);
            bodyVal = context.getString(ResIds.activatedMessage);
        } else {
            titleVal = context.getString(ResIds.pendingTitle);
            bodyVal = context.getString(ResIds.pendingMessage);
        }

        if (emailMode) {
            showSetupCompleteDialog(titleVal, bodyVal);
        } else {
            String tLabel = context.getString(ResIds.alertTitle);
            String mName = context.getString(ResIds.resendEmailMessage);

            confirmDialog = DeviceUtils.sendAuthRequest(context, tLabel, mName, titleVal, bodyVal,
                    new CustomDialog.DialogActionListener() {
                        @Override
                        public void onViewClick(View v) {
                            confirmDialog.cancel();
                            if (((Integer) v.getTag()).intValue() == CustomDialog.TAG_POSITIVE) {
                                if (account != null) {
                                    String userId = account.getUserId();
                                    String email = account.getEmail();
                                    // Request code 1001 is the one onApiResult answers by going to
                                    // the device list.
                                    deviceSession.resendEmail(userId, email, 1001);
                                } else {
                                    showDeviceList();
                                }
                            } else if (((Integer) v.getTag()).intValue() == CustomDialog.TAG_NEGATIVE) {
                                showDeviceList();
                            }
                        }

                        @Override
                        public void onCheckedChange(CompoundButton chk, boolean checked) {
                        }

                        @Override
                        public void onItemClick2(AdapterView parent, View view, int position, long id) {
                        }
                    });
            confirmDialog.show();
        }
    }

    /**
     * Flag indicating if we are currently in the resend-email flow (vs bind flow).
     */
    private boolean resendEmailPending = false;

    /**
     * Opens a progress dialog, hands the controller's current device to BindDeviceController and
     * starts the bind with a fresh BindCallback. A first attempt resets retryCount to 0; a retry
     * adds one, wrapping back to 0 once it passes 3. The progress dialog must be set before the
     * bind starts, because every callback path dismisses it.
     */
    private void bindDevice(boolean firstAttempt) {
        AppLog.logStageA("WizardFlow", "bindDevice", " ");
        String emptyName = "";
        if (firstAttempt) {
            retryCount = 0;
        } else {
            retryCount++;
            if (retryCount > 3) {
                retryCount = 0;
            }
        }

        progressDialog = DeviceUtils.fetchDevices(context, emptyName, 0, null);
        progressDialog.show();

        DcpController dcpCtrl = DcpController.getInstance(context);
        DcpDevice dev = dcpCtrl.getDevice();

        BindDeviceController bindCtrl = BindDeviceController.getInstance(context);
        bindCtrl.setDeviceInfo(dev);

        BindCallback cb = new BindCallback();
        bindCtrl.bindDeviceToAccount(cb);
    }

    /**
     * True if any of the gdpr, confirm, progress, no-network, cancel or retry dialogs is showing;
     * the entry points use this to ignore taps while a dialog is up.
     */
    private boolean isDialogShowing() {
        boolean showing = false;
        if (gdprDialog != null && gdprDialog.isShowing()) {
            showing = true;
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            showing = true;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            showing = true;
        }
        if (noNetworkDialog != null && noNetworkDialog.isShowing()) {
            showing = true;
        }
        if (cancelDialog != null && cancelDialog.isShowing()) {
            showing = true;
        }
        if (retryDialog != null && retryDialog.isShowing()) {
            showing = true;
        }
        return showing;
    }

    //region ---------- Public API ----------

    /**
     * Called after device is discovered; stores device info and selects the device.
     */
    public void setDeviceInfo(DcpDevice dev) {
        try {
            if (isDialogShowing()) return;
            if (!loadWizardData()) return;

            currentDevice.stage = DeviceModel.UNKNOWN;
            currentDevice.ssid = dev.getModel();
            currentDevice.region = dev.getLocation();
            currentDevice.password = dev.getAccount();
            currentDevice.host = dev.getName();
            currentDevice.mac = dev.getDeviceId();

            DcpController ctrl = DcpController.getInstance(context);
            ctrl.setDevice(dev);

            removeStoredDevice();
            updateDeviceModel();

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "setDevicePassword Exception");
        }
    }

    /**
     * Clears the resend-email flag so a successful bind ends on the setup-completed page; true
     * resets the retry count.
     */
    public void bindDeviceAgain(boolean resume) {
        resendEmailPending = false;
        bindDevice(resume);
    }

    @Override
    public void onApiResult(int code, Object body) {
        // 1001 follows the resend-email request and returns to the device list; 1058 follows the
        // device-info update and only writes an empty log line.
        if (code == 1001) {
            showDeviceList();
        } else if (code == 1058) {
            Log.i("", "");
        }
    }

    /**
     * Sets the resend-email flag before binding so a successful bind goes to the account dialog,
     * with the given emailMode choosing its form.
     */
    public void bindAndShowResendEmail(boolean emailMode, boolean resume) {
        AppLog.logStageA("WizardFlow", "bindandShowResendEmail", " ");
        try {
            this.emailMode = emailMode;
            resendEmailPending = true;
            bindDevice(resume);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logStageB("WizardFlow", "bindandShowResendEmail", e.getMessage());
        }
    }

    /**
     * Called when the user needs to set a device password.
     */
    public void start() {
        try {
            if (isDialogShowing()) return;
            if (!loadWizardData()) return;
            // Stops unless a stored device with a matching account was found and selected, so the
            // password page always has a current device.
            if (!removeStoredDevice()) return;

            updateDeviceModel();

            HostActivity host = (HostActivity) context;
            host.addPage(new DevicePasswordWizard(), "Wizard_SetDevicePassword");
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logStageB("WizardFlow", "deviceSetting", e.getMessage());
        }
    }

    /**
     * Called when the user wants to enable their mydlink account for this device.
     */
    public void enableMydlink() {
        try {
            if (isDialogShowing()) return;
            if (!loadWizardData()) return;
            if (!removeStoredDevice()) return;

            updateDeviceModel();

            String email = (account != null) ? account.getEmail() : null;

            // A null or empty email sends the user to the enable-account page; otherwise the
            // consent dialog decides the next step.
            if (email == null || email.length() <= 0) {
                // No email — show enable account fragment
                HostActivity host = (HostActivity) context;
                host.addPage(new GdprSignInFragment(), "Wizard_GDPR_EnableAccount");
            } else {
                // Account exists — show GDPR consent dialog
                showGdprDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logStageB("WizardFlow", "enableMydlink", e.getMessage());
        }
    }
    //endregion
    /**
     * Unregisters this callback, disconnects from the device and navigates to a wizard page.
     */
    protected void gotoPage(String fragmentName) {
        if (deviceSession != null) {
            deviceSession.removeCallback(this);
        }
        if (context != null) {
            DcpController.getInstance(context).disconnect();
        }

        if (fragmentName == null) {
            HostActivity host = (HostActivity) context;
            host.closePages();
            return;
        }
        HostActivity host = (HostActivity) context;
        host.showPage(fragmentName, null);
    }
}
