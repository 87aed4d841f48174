/*
 * Collects the Wi-Fi password for the network the phone is on, maps that network's scan
 * capabilities to numeric security and encryption codes, and sends them to the camera through
 * BleController. BLE replies arrive in onEvent, and a successful Wi-Fi state reply posts to
 * DialogHandler, which starts the StatusCheckHandler polling loop. Each poll either rejoins the
 * phone to the target network via connectToRouter or, once the SSIDs match, runs DCP discovery in
 * startWifiScan; a match there opens DevicePasswordWizard. The static retryCount is shared by both
 * handlers and the discovery callbacks, and it bounds the polls before the retry dialog appears.
 * The handlers must be created in initState before any BLE event or timeout arrives.
 */
package app.wizard;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import app.device.DeviceModel;
import app.ble.BleController;
import app.ble.BleDevice;
import app.ble.EventListener2;
import app.camera.CameraHttpBase;
import app.camera.WirelessController;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.AppLog;
import app.wifi.WifiUtil;
import dcp.DcpController;
import dcp.DcpDevice;

/**
 * Wizard step that takes the password for the network the phone is on and sends the Wi-Fi settings
 * to the camera over BLE. It then polls until the phone is on that network and looks for the
 * camera with DCP discovery. On success it opens DevicePasswordWizard; on failure it shows the
 * retry dialog.
 */
public class BleWifiPasswordFragment extends BaseWizardFragment implements EventListener2, DialogFactory.TimeoutCallback {


    /**
     * Drives the polling loop; every message posted to it, whatever its what value, runs one
     * connection check and uses up one retry.
     */
    private StatusCheckHandler checkHandler;
    /**
     * Progress dialog built by DeviceUtils.fetchDevices with this fragment as its timeout
     * callback; shown while sending and polling, and dismissed when a path ends.
     */
    private DialogView progressDialog;
    /**
     * Shown by DialogHandler when sending, polling or discovery fails; its resend button repeats
     * the send.
     */
    private CustomDialog retryDialog;
    private TextView ssidLabel;
    private TextView passwordLabel;
    private View rootView;
    /**
     * Used only on API 29 and later; kept so connectToRouter can unregister the previous request
     * before it registers a new one.
     */
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Starts as NIPCA and is overwritten only when applyModelParameters finds a matching camera
     * entry with a supported mode.
     */
    DeviceModel securityMode;
    private WizardConfig.CameraEntry matchedModel;
    private DcpController scanManager;
    /**
     * Set once discovery has moved to the next page, so a later onDiscovered or onDiscoveryDone
     * cannot open DevicePasswordWizard a second time.
     */
    private boolean deviceFound;
    private WizardConfig wizardData;
    private String ssid;
    /**
     * Upper-cased capabilities string of the current scan result, for example
     * [WPA2-PSK-CCMP][ESS]; the security and encryption codes come from substrings of it.
     */
    private String securityType;
    /**
     * Holds the keys ssid, key, mode, security and encryption; the same map object is published as
     * SelectWireless and read back by the poll and by connectToRouter.
     */
    private HashMap<String, String> wifiParams;
    private BleController bleController;
    private WifiManager wifiManager;
    private ScanResult scanResult;
    private EditText passwordEdit;
    private String pinCode;
    /**
     * Capabilities with [WPS] removed; exactly [ESS] means an open network. It starts empty so the
     * text watcher's equals check never sees null.
     */
    private String securityFlag;
    /**
     * Static, so it is shared by every instance and both handlers. It is reset by the
     * StatusCheckHandler constructor, after the polls run out, and when discovery ends without a
     * match.
     */
    private static int retryCount = 5;
    /**
     * Static and replaced in initState; onEvent, onTimeout, the poll and the discovery callbacks
     * all post to it.
     */
    private static DialogHandler dialogHandler;
    private final String logTag;
    private final String essTag;
    private final String wepName;
    private final String wpaPskName;
    private final String wpa2PskName;
    private final String wpsTag;
    private final String tkipName;
    private final String ccmpName;
    /**
     * Delay before the next check after connectWifi on releases before API 29.
     */
    private final int scanTimeoutMs;
    private final int maxRetries;
    /**
     * Message codes that DialogHandler acts on: this one shows the retry dialog, and
     * msgRestartCheck restarts the poll.
     */
    public static int msgShowDialog = 301;
    public static int msgRestartCheck = 302;

    /**
     * Holds the fragment weakly so delayed messages still in the queue do not keep a finished
     * fragment alive.
     */
    static class StatusCheckHandler extends Handler {
        private final WeakReference<BleWifiPasswordFragment> fragmentRef;

        public StatusCheckHandler(BleWifiPasswordFragment fragment, int initialRetry) {
            fragmentRef = new WeakReference<>(fragment);
            // Writes the shared static counter, so creating a handler restarts the retry budget
            // for all instances.
            retryCount = initialRetry;
        }

        @Override  public void handleMessage(Message msg) {
            BleWifiPasswordFragment fragment = fragmentRef.get();
            // A negative count stops the loop and only dismisses the progress dialog.
            if (retryCount < 0) {
                if (fragment.progressDialog != null) {
                    fragment.progressDialog.dismiss();
                }
                return;
            }
            if (fragment.progressDialog != null && ! fragment.progressDialog.isProgressShowing()) {
                fragment.progressDialog.showProgress();
            }
            WifiInfo wifiInfo = fragment.wifiManager.getConnectionInfo();
            String connectedSsid = wifiInfo.getSSID();
            DeviceUtils.intToIp(wifiInfo.getIpAddress());
            // Trace starting at 5: five polls take a connect or scan branch and count down to 0.
            // The sixth poll hits the final branch, resets the counter to 5 and posts the retry
            // dialog, and the decrement below leaves it at 4.
            if (WifiUtil.isConnectedToAp(fragment.wifiManager) && retryCount > 0) {
                String targetSsid = (String) fragment.wifiParams.get("ssid");
                String decodedSsid = targetSsid;
                try {
                    // The stored SSID is URL-decoded before the comparison; if decoding throws,
                    // the raw value is used.
                    decodedSsid = URLDecoder.decode(targetSsid, "utf-8");
                } catch (Exception decodeError) {
                    decodeError.printStackTrace();
                }
                // Quotes are stripped from both sides because WifiInfo.getSSID returns UTF-8
                // network names wrapped in quotes.
                String targetSsidNoQuotes = decodedSsid.replace("\"", "");
                String connectedSsidNoQuotes = connectedSsid.replace("\"", "");
                AppLog.logStageA("Wizard_BLE_Input_Wifi_PW", "CheckStatusHandler", "wifi ssid = " + connectedSsidNoQuotes + "  strSSID = " + targetSsidNoQuotes);
                if (connectedSsidNoQuotes != null && connectedSsidNoQuotes.compareTo(targetSsidNoQuotes) == 0) {
                    AppLog.logStageA("Wizard_BLE_Input_Wifi_PW", "CheckStatusHandler", " to scan device ");
                    // The phone is on the target network, so the camera is searched for there.
                    fragment.startWifiScan();
                } else {
                    AppLog.logStageA("Wizard_BLE_Input_Wifi_PW", "CheckStatusHandler", " connect to router ");
                    // The phone is on a different network, so the target is requested again;
                    // connectToRouter schedules the next poll.
                    fragment.connectToRouter();
                }
            } else if (! WifiUtil.isConnectedToAp(fragment.wifiManager) && retryCount > 0) {
                AppLog.logStageA("Wizard_BLE_Input_Wifi_PW", "CheckStatusHandler", " connect to router");
                fragment.connectToRouter();
            } else if (retryCount > 0) {
                AppLog.logStageA("Wizard_BLE_Input_Wifi_PW", "CheckStatusHandler", " connect to router (retry) " + retryCount);
                fragment.scheduleStatusCheck(7000);
            } else {
                retryCount = 5;
                AppLog.logStageA("Wizard_BLE_Input_Wifi_PW", "CheckStatusHandler", " to no device page ");
                DialogHandler handler = BleWifiPasswordFragment.dialogHandler;
                // The dialog goes through DialogHandler, as it does on the other failure paths.
                handler.sendEmptyMessage(msgShowDialog);
            }
            retryCount --;
            super.handleMessage(msg);
        }
    }

    /**
     * Runs dialog and restart work on the thread that created it in initState, so callbacks can
     * post to it from any thread.
     */
    static class DialogHandler extends Handler {
        private final WeakReference<BleWifiPasswordFragment> fragmentRef;

        public DialogHandler(BleWifiPasswordFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override  public void handleMessage(Message msg) {
            BleWifiPasswordFragment fragment = fragmentRef.get();
            int what = msg.what;
            if (what == BleWifiPasswordFragment.msgShowDialog) {
                if (fragment.progressDialog != null) fragment.progressDialog.dismiss();
                // The resend button of this dialog starts the WPA-first mapping.
                fragment.retryDialog.show();
            } else if (what == BleWifiPasswordFragment.msgRestartCheck) {
                // Sent once the camera reports its Wi-Fi state; it starts the poll after 50 ms.
                fragment.restartStatusCheck();
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Fixed tags and security names used to parse the scan capabilities; the 7000 ms delay and 5
     * retries bound the polling loop.
     */
    public BleWifiPasswordFragment() {
        this.logTag = "Wizard_BLE_Input_Wifi_PW";
        this.essTag = "[ESS]";
        this.wepName = "WEP";
        this.wpaPskName = "WPA-PSK";
        this.wpa2PskName = "WPA2-PSK";
        this.wpsTag = "[WPS]";
        this.tkipName = "TKIP";
        this.ccmpName = "CCMP";
        this.ssid = "xxxx";
        this.scanTimeoutMs = 7000;
        this.maxRetries = 5;
        this.securityMode = DeviceModel.NIPCA;
        this.securityFlag = "";
    }

    /**
     * Stops BLE and DCP work whenever the page leaves the foreground. Any exception is swallowed
     * so that super.onPause still runs, which the framework requires.
     */
    @Override  public void onPause() {
        try {
            releaseBle();
            if (scanManager != null) {
                scanManager.stopScanBabyCam();
                scanManager.disconnect();
            }
        } catch (Exception pauseEx) {
            pauseEx.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Reads rootView, so it must run after super.onCreateView. A failed HostActivity cast ends
     * setup before any view or dialog is created.
     */
    private void initViews() {
        HostActivity activity;
        try {
            activity = (HostActivity) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logStageA(logTag, "initViews", e.getMessage());
            return;
        }

        ssidLabel = rootView.findViewById(ViewIds.ssidLabel);
        passwordLabel = rootView.findViewById(ViewIds.passwordLabel);
        passwordEdit = rootView.findViewById(ViewIds.passwordEdit);

        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // Scan result of the current network; its capabilities decide both whether the password
        // field is shown and which codes are sent over BLE.
        scanResult = WifiUtil.getCurrentScanResult(wifiManager);

        securityType = scanResult.capabilities.toUpperCase();
        ssid = wifiManager.getConnectionInfo().getSSID();
        // Quotes around UTF-8 names are stripped, both for display and for the value sent to the
        // camera.
        ssid = ssid.replace("\"", "");
        String ssidLabelText = getString(ResIds.wifiNameTitle) + " : " + ssid;
        ssidLabel.setText(ssidLabelText);

        String passwordLabelText = getString(ResIds.wifiPasswordTitle) + " :";
        passwordLabel.setText(passwordLabelText);

        progressDialog = DeviceUtils.fetchDevices(getActivity(), "", 360000, this);

        // The second argument to setRightButtonsEnabled becomes true at 8 or more characters, or
        // at any length on an open network; otherwise it is false.
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override  public void afterTextChanged(Editable s) {
                if (s.length() >= 8) {
                    setRightButtonsEnabled(true, true);
                } else if (securityFlag.equals(essTag)) {
                    setRightButtonsEnabled(true, true);
                } else {
                    setRightButtonsEnabled(true, false);
                }
            }

            @Override  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override  public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        retryDialog = DeviceUtils.sendAuthRequest(activity, getString(ResIds.retryDialogTitle), getString(ResIds.retryDialogMessage), getString(ResIds.retryDialogNegative), getString(ResIds.retryDialogPositive), new CustomDialog.DialogActionListener() {
            @Override  public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }

            @Override  public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override  public void onViewClick(View v) {
                retryDialog.cancel();
                // Only the button tagged TAG_ID_1700 resends, and it uses the WPA-first order;
                // TAG_ID_1701 or any other tag only closes the dialog.
                if (((Integer) v.getTag()).intValue() != CustomDialog.TAG_ID_1701) {
                    if (((Integer) v.getTag()).intValue() == CustomDialog.TAG_ID_1700) {
                        sendWifiSettingsWpaFirst();
                    }
                }
            }
        });

        // Example: [WPS][ESS] becomes [ESS] and hides the password field, while
        // [WPA2-PSK-CCMP][ESS] keeps the field visible.
        securityFlag = securityType.toUpperCase().replace(wpsTag, "");
        if (securityFlag.equals(essTag)) {
            hidePasswordInput();
        } else {
            showPasswordInput();
        }
    }

    /**
     * Must run before any BLE event or DCP callback, because those post to dialogHandler and
     * checkHandler.
     */
    private void initState() {
        checkHandler = new StatusCheckHandler(this, maxRetries);
        dialogHandler = new DialogHandler(this);
        scanManager = DcpController.getInstance(getActivity().getApplicationContext());

        // Reuses the wizard's shared config when one is stored, so its camera entries carry over;
        // otherwise a new WizardConfig is used.
        Object dataObj = getData("WizardLIBDataDef");
        if (dataObj != null && dataObj instanceof WizardConfig) {
            wizardData = (WizardConfig) dataObj;
        }
        if (wizardData == null) {
            wizardData = new WizardConfig();
        }

        Bundle args = getArguments();
        if (args != null) {
            // Kept only to hand back to SelectWifiFragment when the user goes back.
            pinCode = args.getString("pincode", "123456");
        }

        // Created only once, so values from an earlier send survive a recreated view.
        if (wifiParams == null) {
            wifiParams = new HashMap<>();
        }
    }

    private void showPasswordInput() {
        passwordLabel.setVisibility(View.VISIBLE);
        passwordEdit.setVisibility(View.VISIBLE);
        // The second argument to setRightButtonsEnabled becomes false unless the current text is
        // exactly 8 characters long.
        if (passwordEdit.getText().toString().length() != 8) {
            setRightButtonsEnabled(true, false);
        }
    }

    /**
     * For an open network, clearing the text keeps the key sent over BLE empty, and the next
     * button is enabled at once.
     */
    private void hidePasswordInput() {
        passwordLabel.setVisibility(View.GONE);
        passwordEdit.setText("");
        passwordEdit.setVisibility(View.GONE);
        setRightButtonsEnabled(true, true);
    }

    /**
     * Used by the Next button. It prefers WPA2 when the capabilities list both WPA and WPA2, and
     * CCMP over TKIP. For example, [WPA-PSK-TKIP+CCMP][WPA2-PSK-TKIP+CCMP][ESS] sends security 4
     * and encryption 2.
     */
    private void sendWifiSettingsWpa2First() {
        try {
            String security;
            String encryption;
            wifiParams.put("ssid", ssid);
            wifiParams.put("key", passwordEdit.getText().toString());
            wifiParams.put("mode", "0");
            // Runs before the codes are chosen; it sets the camera model on WirelessController
            // from the attached DCP device, if one is known.
            applyModelParameters();

            // Only the exact string [ESS] counts as open here; capabilities that contain none of
            // the known names also fall through to 0.
            if (securityType.length() == 5 && securityType.equals(essTag)) {
                security = "0";
            } else if (securityType.contains(wpa2PskName)) {
                security = "4";
            } else if (securityType.contains(wpaPskName)) {
                security = "3";
            } else if (securityType.contains(wepName)) {
                security = "1";
            } else {
                security = "0";
            }
            wifiParams.put("security", security);

            if (securityType.contains(ccmpName)) {
                encryption = "2";
            } else if (securityType.contains(tkipName)) {
                encryption = "3";
            } else {
                encryption = "0";
            }
            wifiParams.put("encryption", encryption);

            // Published before the send so other wizard steps can read the same parameters.
            setData("SelectWireless", wifiParams);
            if (progressDialog != null) {
                progressDialog.setMessage(getString(ResIds.sendingWifiSettings));
                progressDialog.showProgress();
            }

            bleController = (BleController) getData("BleCrrl");
            if (bleController != null) {
                // Registering here routes the camera's replies to onEvent.
                bleController.setListener(this);
                BleDevice device = bleController.getDevice();
                // Nothing is sent unless the BLE device is already connected.
                if (device != null && device.isConnected()) {
                    String ssidVal = (String) wifiParams.get("ssid");
                    String mode = (String) wifiParams.get("mode");
                    String secVal = (String) wifiParams.get("security");
                    String encVal = (String) wifiParams.get("encryption");
                    String passwordVal = (String) wifiParams.get("key");
                    // The password is masked in the log; every other value is logged as it is
                    // sent.
                    String logMsg = "BLE setWiFiSetting:ssid=" + ssidVal + " mode=" + mode + " secury=" + secVal + " encry=" + encVal + " password=****";
                    connectionManager.logDebug(logMsg);
                    bleController.setWifiSettings(ssidVal, mode, secVal, encVal, passwordVal);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as sendWifiSettingsWpa2First with the preference reversed: the mixed string
     * [WPA-PSK-TKIP+CCMP][WPA2-PSK-TKIP+CCMP][ESS] sends security 3 and encryption 3. It is the
     * retry dialog's resend action.
     */
    private void sendWifiSettingsWpaFirst() {
        try {
            String security;
            String encryption;
            wifiParams.put("ssid", ssid);
            wifiParams.put("key", passwordEdit.getText().toString());
            wifiParams.put("mode", "0");
            applyModelParameters();

            if (securityType.length() == 5 && securityType.equals(essTag)) {
                security = "0";
            } else if (securityType.contains(wpaPskName)) {
                security = "3";
            } else if (securityType.contains(wpa2PskName)) {
                security = "4";
            } else if (securityType.contains(wepName)) {
                security = "1";
            } else {
                security = "0";
            }
            wifiParams.put("security", security);

            if (securityType.contains(tkipName)) {
                encryption = "3";
            } else if (securityType.contains(ccmpName)) {
                encryption = "2";
            } else {
                encryption = "0";
            }
            wifiParams.put("encryption", encryption);

            setData("SelectWireless", wifiParams);
            if (progressDialog != null) {
                progressDialog.setMessage(getString(ResIds.sendingWifiSettings));
                progressDialog.showProgress();
            }

            bleController = (BleController) getData("BleCrrl");
            if (bleController != null) {
                bleController.setListener(this);
                BleDevice device = bleController.getDevice();
                if (device != null && device.isConnected()) {
                    String ssidVal = (String) wifiParams.get("ssid");
                    String mode = (String) wifiParams.get("mode");
                    String secVal = (String) wifiParams.get("security");
                    String encVal = (String) wifiParams.get("encryption");
                    String passwordVal = (String) wifiParams.get("key");
                    String logMsg = "BLE setWiFiSetting:ssid=" + ssidVal + " mode=" + mode + " secury=" + secVal + " encry=" + encVal + " password=****";
                    connectionManager.logDebug(logMsg);
                    bleController.setWifiSettings(ssidVal, mode, secVal, encVal, passwordVal);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.title = getResources().getString(ResIds.wizardTitle);
        return config;
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        // Edits the inherited bottom bar config in place and returns that same object.
        getBottomBarConfig().mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
        getBottomBarConfig().leftText = getResources().getString(ResIds.previousButton);
        getBottomBarConfig().rightText = getResources().getString(ResIds.nextButton);
        return getBottomBarConfig();
    }

    @Override
    protected boolean isWeightedLayoutEnabled() {
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.bleWifiPasswordFragment;
    }

    @Override  public void onBackKey() {
        super.onBackKey();
    }

    @Override
    protected void onLeftButtonClick2() {
        // Returns to network selection and passes the pin code along so that page keeps it.
        Fragment selectFragment = new SelectWifiFragment();
        Bundle args = new Bundle();
        args.putString("pincode", pinCode);
        selectFragment.setArguments(args);
        openFragment(selectFragment, "Wizard_BLE_SelectWifi");
    }

    @Override
    protected void onRightButtonClick2() {
        sendWifiSettingsWpa2First();
    }

    /**
     * The first four event types are only logged. A Wi-Fi change success asks the camera for its
     * Wi-Fi state, and the state reply starts polling through DialogHandler. Disconnect, timeout
     * and any other type release BLE and post the retry dialog.
     */
    @Override
    public void onEvent(int eventType, Object object) {
        AppLog.logStageA(logTag, "onDeviceRcv", "Event type = " + eventType);
        if (eventType == BleController.MSG_UNLOCK_OK) {
            AppLog.logStageA(logTag, "onDeviceRcv", "BLE_SUCCESS_UNLOCK");
            connectionManager.logEvent("BLE_SUCCESS_UNLOCK");
        } else if (eventType == BleController.MSG_CONNECTED) {
            AppLog.logStageA(logTag, "onDeviceRcv", "BLE_CONNECT");
            connectionManager.logEvent("BLE_CONNECT");
        } else if (eventType == BleController.MSG_SERVICE_READY) {
            AppLog.logStageA(logTag, "onDeviceRcv", "BLE_SERVICE_READY");
            connectionManager.logEvent("BLE_SERVICE_READY");
        } else if (eventType == BleController.MSG_AP_INFO) {
            AppLog.logStageA(logTag, "onDeviceRcv", "BLE_RECEIVE_APINFO");
            connectionManager.logEvent("BLE_RECEIVE_APINFO");
        } else if (eventType == BleController.MSG_CONNECT_WIFI_OK) {
            AppLog.logStageA(logTag, "onDeviceRcv", "BLE_SUCCESS_CHANGEWIFI");
            connectionManager.logEvent("BLE_SUCCESS_CHANGEWIFI");
            // Second step of the exchange; its reply comes back here as MSG_WIFI_STATE_OK.
            bleController.queryWifiState(true);
        } else if (eventType == BleController.MSG_WIFI_STATE_OK) {
            AppLog.logStageA(logTag, "onDeviceRcv", "BLE_SUCCESS_GETWIFISTATE");
            connectionManager.logEvent("BLE_SUCCESS_GETWIFISTATE");
            // Posted rather than called directly, so the poll starts on the handler's thread.
            dialogHandler.sendEmptyMessage(msgRestartCheck);
        } else if (eventType == BleController.MSG_DISCONNECTED) {
            AppLog.logStageA(logTag, "onDeviceRcv", "BLE_DISCONNECT");
            connectionManager.logEvent("BLE_DISCONNECT");
            releaseBle();
            dialogHandler.sendEmptyMessage(msgShowDialog);
        } else if (eventType == BleController.MSG_TIMEOUT) {
            AppLog.logStageA(logTag, "onDeviceRcv", "BLE_FAIL");
            connectionManager.logEvent("BLE_FAIL");
            releaseBle();
            dialogHandler.sendEmptyMessage(msgShowDialog);
        } else {
            releaseBle();
            dialogHandler.sendEmptyMessage(msgShowDialog);
        }
    }

    @Override
    public void onTimeout() {
        releaseBle();
        if (scanManager != null) {
            scanManager.stopScanBabyCam();
        }
        if (bleController != null) {
            bleController.releaseDevice();
        }
        dialogHandler.sendEmptyMessage(msgShowDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: the base class inflates rootView, initViews reads it and creates
        // progressDialog, and then initState creates the handlers.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        initViews();
        initState();
        connectionManager.setPageId(24);
        return rootView;
    }

    /**
     * Unregisters this fragment before releasing the device, so it no longer receives that
     * controller's events; it also dismisses the progress dialog.
     */
    private void releaseBle() {
        if (bleController != null) {
            bleController.removeListener(this);
            bleController.releaseDevice();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void restartStatusCheck() {
        scheduleStatusCheck(50);
    }

    /**
     * Called from the poll, from the network callback and from restartStatusCheck. The message
     * code 1 is ignored by the handler.
     */
    public void scheduleStatusCheck(int delayMs) {
        if (progressDialog != null) {
            progressDialog.setMessage(getString(ResIds.checkingConnection));
        }
        checkHandler.sendEmptyMessageDelayed(1, delayMs);
    }

    /**
     * Matches DCP devices to the camera paired over BLE by comparing each DCP account with the BLE
     * modelName, with colons removed and case ignored: AA:BB:CC matches aabbcc. The first match is
     * stored as AttachDevice. It returns false when the BLE controller has no device; without BLE
     * device info, only an account that is empty after stripping colons matches.
     */
    public boolean isTargetDeviceFound() {
        List devices = scanManager.getDevices();
        BleController controller = (BleController) getData("BleCrrl");
        if (controller.getDevice() == null) {
            return false;
        }
        BleDevice.DeviceInfo deviceInfo = (BleDevice.DeviceInfo) getData("BleDeviceInfo");
        String modelName = deviceInfo != null ? deviceInfo.modelName.replace(":", "") : "";
        for (int i = 0; i < devices.size(); i ++) {
            if (((DcpDevice) devices.get(i)).getAccount().replace(":", "").compareToIgnoreCase(modelName) == 0) {
                setData("AttachDevice", devices.get(i));
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the AttachDevice found by discovery over the DCP controller's current device. It
     * takes the first camera entry whose model equals the device model and that sameVariant
     * accepts with the device location. It then sets WirelessController's model from the first of
     * supportsMode302, 303 and 304 that accepts the device id. With no match, both the model and
     * securityMode stay unchanged.
     */
    public void applyModelParameters() {
        DcpDevice device = scanManager.getDevice();
        Object deviceObj = getData("AttachDevice");
        if (deviceObj != null && deviceObj instanceof DcpDevice) {
            device = (DcpDevice) deviceObj;
        }
        DcpDevice targetDevice = device;
        if (wizardData.cameras == null || targetDevice == null) {
            return;
        }
        String model = targetDevice.getModel();
        String version = targetDevice.getLocation();
        AppLog.logStageC(logTag, "getParameter", " model " + model + " ver " + version);
        matchedModel = null;

        for (WizardConfig.CameraEntry entry : wizardData.cameras) {
            if (model.equals(entry.model) && entry.sameVariant(model, version)) {
                matchedModel = entry;
                break;
            }
        }

        if (matchedModel != null) {
            if (matchedModel.supportsMode302(targetDevice.getDeviceId())) {
                CameraHttpBase cameraInstance = WirelessController.getInstance();
                DeviceModel deviceModel = DeviceModel.NIPCA;
                cameraInstance.setModel(deviceModel);
                securityMode = deviceModel;
            } else if (matchedModel.supportsMode303(targetDevice.getDeviceId())) {
                CameraHttpBase cameraInstance = WirelessController.getInstance();
                DeviceModel deviceModel = DeviceModel.ALPHA;
                cameraInstance.setModel(deviceModel);
                securityMode = deviceModel;
            } else if (matchedModel.supportsMode304(targetDevice.getDeviceId())) {
                CameraHttpBase cameraInstance = WirelessController.getInstance();
                DeviceModel deviceModel = DeviceModel.APPRO;
                cameraInstance.setModel(deviceModel);
                securityMode = deviceModel;
            }
        }
    }

    /**
     * Joins the phone to the network that was sent to the camera, building an open, WEP or WPA
     * configuration for security codes 0, 1 or anything else. It does nothing until the first send
     * has filled wifiParams.
     */
    public void connectToRouter() {
        AppLog.logStageA(logTag, "mobileConnectWifi", "mobileConnectWifi");
        try {
            if (wifiParams == null || wifiParams.size() == 0) {
                return;
            }
            String security = (String) wifiParams.get("security");
            String decodedSsid = "";
            try {
                decodedSsid = (String) wifiParams.get("ssid");
                decodedSsid = URLDecoder.decode(decodedSsid, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String password = (String) wifiParams.get("key");
            WifiConfiguration wifiConfig;
            if (security.compareToIgnoreCase("0") == 0) {
                wifiConfig = WifiUtil.createOpenConfig(decodedSsid);
            } else if (security.compareToIgnoreCase("1") == 0) {
                wifiConfig = WifiUtil.createWepConfig(decodedSsid, password);
            } else {
                wifiConfig = WifiUtil.createWpaConfig(decodedSsid, password);
            }
            setData("ConnRouterConfig", wifiConfig);
            if (wifiConfig != null && wifiManager != null) {
                // From API 29 on, apps join networks through a network request, and a registered
                // callback reports the result.
                if (Build.VERSION.SDK_INT >= 29) {
                    ConnectivityManager cm = getConnectivityManager();
                    // Keeps one request at a time: the earlier callback is dropped before a new
                    // one is registered.
                    if (cm != null && networkCallback != null) {
                        cm.unregisterNetworkCallback(networkCallback);
                        networkCallback = null;
                    }
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            // The network is up, so the next poll runs almost at once; it compares
                            // SSIDs and starts discovery on a match.
                            scheduleStatusCheck(10);
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            // The request failed, so the callback unregisters itself and hides the
                            // progress dialog.
                            if (cm != null && networkCallback != null) {
                                cm.unregisterNetworkCallback(networkCallback);
                            }
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    };
                    WifiUtil.requestSpecifiedNetwork(cm, networkCallback, decodedSsid, password, Integer.valueOf(security));
                    setData("NetworkCallback", networkCallback);
                } else {
                    WifiUtil.connectWifi(wifiManager, wifiConfig);
                    // Older releases give no callback, so the next poll runs after a fixed 7000
                    // ms.
                    scheduleStatusCheck(scanTimeoutMs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logStageA(logTag, "mobileConnectWifi", e.getMessage());
        }
    }

    /**
     * Runs DCP discovery on the joined network. onDiscovered may fire many times; deviceFound lets
     * only the first match stop discovery, hand the device to WizardFlow and open
     * DevicePasswordWizard.
     */
    public void startWifiScan() {
        deviceFound = false;
        scanManager.startDiscoveryWithTimeout(new DcpController.DiscoveryListener() {
            @Override
            public void onDiscovered() {
                if (isTargetDeviceFound() && ! deviceFound) {
                    connectionManager.removeDcpListener(scanManager);
                    DcpController.getInstance(getActivity()).stopScanBabyCam();
                    DcpController.getInstance(getActivity()).disconnect();
                    deviceFound = true;
                    AppLog.logStageA(logTag, "onAddDCPDevices", "////////////>>>>>>>>>>>> find device ");
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        DcpDevice device = null;
                        Object deviceObj = getData("AttachDevice");
                        if (deviceObj != null && deviceObj instanceof DcpDevice) {
                            device = (DcpDevice) deviceObj;
                        }
                        WizardFlow.getInstance(getActivity()).setDeviceInfo(device);
                        openFragment(new DevicePasswordWizard(), "Wizard_SetDevicePassword");
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logStageB(logTag, "onAddDCPDevices", " " + e.getMessage());
                    }
                }
            }

            @Override
            public void onDiscoveryDone() {
                // At the end of discovery with nothing matched yet, the list is checked once more.
                // A late match still advances; otherwise the retry counter is reset to 5 and the
                // retry dialog is posted.
                if (! deviceFound) {
                    connectionManager.removeDcpListener(scanManager);
                    DcpController.getInstance(getActivity()).stopScanBabyCam();
                    DcpController.getInstance(getActivity()).disconnect();
                    if (! isTargetDeviceFound()) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        connectionManager.logEvent("TIMEOUT");
                        retryCount = 5;
                        dialogHandler.sendEmptyMessage(msgShowDialog);
                    } else {
                        AppLog.logStageA(logTag, "onScanFinish", "////////////>>>>>>>>>>>> find device ");
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        DcpDevice device = null;
                        Object deviceObj = getData("AttachDevice");
                        if (deviceObj != null && deviceObj instanceof DcpDevice) {
                            device = (DcpDevice) deviceObj;
                        }
                        WizardFlow.getInstance(getActivity()).setDeviceInfo(device);
                        openFragment(new DevicePasswordWizard(), "Wizard_SetDevicePassword");
                    }
                }
            }
        }, 300000);
        String address = scanManager.getDeviceAddress();
        connectionManager.logDebug(address);
    }
}
