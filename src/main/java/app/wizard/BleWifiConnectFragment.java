/*
 * Sends router Wi-Fi settings to a device over a BLE link, then moves the phone onto the same
 * network and finds the device there by DCP discovery. Pressing OK builds a parameter map from the
 * form, picks the device model, and hands the settings to the BleController stored under
 * "BleCrrl"; BLE replies then arrive through onEvent. A Wi-Fi state reply posts to UiHandler,
 * which starts StatusCheckHandler polling: each poll either joins the phone to the chosen router
 * or, once the SSIDs match, runs discovery. A found device is stored as "AttachDevice" and the
 * password wizard opens. Timeouts, BLE loss or used-up retries show the failure dialog, whose
 * positive button resends the settings.
 */
package app.wizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.ble.BleController;
import app.ble.BleDevice;
import app.ble.EventListener2;
import app.camera.WirelessController;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.AppLog;
import app.device.DeviceModel;
import app.wifi.WifiUtil;
import dcp.DcpController;
import dcp.DcpDevice;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

/**
 * Receives BLE events through onEvent (EventListener2) and progress-dialog timeouts through
 * onTimeout (DialogFactory.TimeoutCallback); both can end in the failure dialog.
 */
public class BleWifiConnectFragment extends BaseWizardFragment implements EventListener2, DialogFactory.TimeoutCallback {
    final String LOG_TAG = "Wizard_BLE_ConnectToWifi";
    /**
     * Delay before the next status poll after a pre-Q router join, and between polls in the retry
     * branch of StatusCheckHandler.
     */
    private final int WIFI_CHECK_DELAY_MS = 7000;
    /**
     * Poll budget: StatusCheckHandler starts retryCount here, and both the exhausted-poll path and
     * a failed discovery reset it to this value.
     */
    private final int MAX_RETRIES = 5;
    private View rootView;
    private DcpController deviceManager;
    private WizardConfig productLibrary;

    private View ssidRow, passwordRow, securityRow, encryptionRow;
    private EditText ssidInput, passwordInput;
    private TextView securityText, encryptionText;

    /**
     * The option text is matched case-insensitively in sendWifiSettingsToDevice, so renaming an
     * entry changes the security code sent to the device.
     */
    CharSequence[] securityOptions = {"None", "WEP", "WPA-PSK", "WPA2-PSK"};
    CharSequence[] encryptionOptions = {"TKIP", "AES"};
    CharSequence[] authOptions = {"Open", "Shared Key"};

    WizardConfig.CameraEntry matchedModel;

    /**
     * What-codes for UiHandler: 301 shows the failure dialog, 302 starts a quick status poll.
     */
    public static int MSG_SHOW_FAILURE = 301;
    public static int MSG_POLL_STATUS = 302;
    WifiManager wifiManager;
    int securityIndex = 0;
    /**
     * Keys are "ssid", "key", "mode", "security" and "encryption", all as strings; filled by
     * sendWifiSettingsToDevice and read back by connectPhoneToRouter and StatusCheckHandler.
     */
    private HashMap wifiParams;
    /**
     * Static, so the remaining poll count is shared by every instance and survives the fragment
     * being recreated; StatusCheckHandler decrements it once per poll.
     */
    private static int retryCount = 5;
    /**
     * Static and replaced on every onCreateView, so messages always reach the most recently
     * created fragment.
     */
    private static UiHandler uiHandler;

    private StatusCheckHandler checkStatusHandler;
    /**
     * Guards against opening the password wizard twice when discovery reports the target more than
     * once.
     */
    private boolean deviceFound;

    /**
     * Keeps its last value, NIPCA at first, when selectDeviceModel finds no matching mode.
     */
    DeviceModel deviceSeries = DeviceModel.NIPCA;

    private BleController bleManager;

    AlertDialog securityDialog, encryptionDialog, authDialog;

    private CustomDialog failureDialog;
    DialogView progressDialog;
    /**
     * A 50 ms delay makes the first poll run almost at once after the device reports its Wi-Fi
     * state.
     */
    private void scheduleQuickCheck() {
        int delay=50;
        scheduleStatusCheck(delay);
    }
    /**
     * Resets the form to open security with the password and encryption rows hidden, and builds
     * every dialog once so later clicks only show them.
     */
    private void initViews() {

        String ssid = "";
        // The progress dialog gets a 360000 ms value and this fragment as its timeout callback, so
        // onTimeout runs if it is still up when that time ends.
        progressDialog = DeviceUtils.fetchDevices(getActivity(), "", 360000, this);
        ssidRow = rootView.findViewById(ViewIds.ssidRowId);
        passwordRow = rootView.findViewById(ViewIds.passwordRowId);
        securityRow = rootView.findViewById(ViewIds.securityRowId);
        encryptionRow = rootView.findViewById(ViewIds.encryptionRowId);
        ssidInput = rootView.findViewById(ViewIds.ssidInputId);
        passwordInput = rootView.findViewById(ViewIds.passwordInputId);

        securityText = rootView.findViewById(ViewIds.securityTextId);
        encryptionText = rootView.findViewById(ViewIds.encryptionTextId);

        ssidInput.setText(ssid);
        passwordInput.setText("");
        securityText.setText("none");
        securityIndex = 0;
        encryptionRow.setVisibility(View.INVISIBLE);
        passwordRow.setVisibility(View.INVISIBLE);

        // Kept when it already exists, so values from an earlier send are not lost.
        if (wifiParams == null) wifiParams = new HashMap();

        // When the activity is not a HostActivity the cast throws and the method returns early,
        // leaving failureDialog and all picker dialogs null; later null checks on the pickers
        // depend on this.
        HostActivity host = null;
        try {
            host = (HostActivity) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info(LOG_TAG, "initViews", e.getMessage());
            return;
        }
        // The failure dialog cancels itself on every button; only a view tagged TAG_POSITIVE then
        // resends the settings, so it works as a retry.
        failureDialog = DeviceUtils.sendAuthRequest(host, getString(ResIds.failureTitle), getString(ResIds.failureMessage), getString(ResIds.failureButtonText), getString(ResIds.failureAltButtonText), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View v) {
                failureDialog.cancel();
                if ((int) v.getTag() != CustomDialog.TAG_NEGATIVE && (int) v.getTag() == CustomDialog.TAG_POSITIVE) {
                    sendWifiSettingsToDevice();
                }
            }

            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }

            @Override
            public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        AlertDialog.Builder securityBuilder = new AlertDialog.Builder(getActivity());
        // Picking a security type sets the rows and a default for the second picker: None hides
        // both rows, WEP shows them with auth "Open", and either WPA type shows them with "AES".
        securityDialog = securityBuilder.setTitle(ResIds.securityTitle)
                .setItems(securityOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < 0 || which >= securityOptions.length) return;

                        String selected = "" + securityOptions[which];
                        securityText.setText(selected);
                        if (selected.compareToIgnoreCase("none") == 0) {
                            passwordRow.setVisibility(View.INVISIBLE);
                            encryptionRow.setVisibility(View.INVISIBLE);
                            securityIndex = 0;
                        } else if (selected.compareToIgnoreCase("WEP") == 0) {
                            passwordRow.setVisibility(View.VISIBLE);
                            encryptionRow.setVisibility(View.VISIBLE);
                            encryptionText.setText("Open");
                            securityIndex = 1;
                        } else {
                            passwordRow.setVisibility(View.VISIBLE);
                            encryptionRow.setVisibility(View.VISIBLE);
                            encryptionText.setText("AES");
                            securityIndex = 3;
                        }
                        dialog.dismiss();
                    }
                }).create();


        AlertDialog.Builder encryptionBuilder = new AlertDialog.Builder(getActivity());
        AlertDialog.Builder authBuilder = new AlertDialog.Builder(getActivity());
        // Used only when security is WEP; it writes "Open" or "Shared Key" into the same label as
        // encryptionDialog, but for WEP sendWifiSettingsToDevice sends encryption "0" whatever
        // this label says.
        authDialog = authBuilder.setTitle(ResIds.encryptionTitle)
                .setItems(authOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < 0 || which >= authOptions.length) return;

                        String selected = "" + authOptions[which];
                        encryptionText.setText(selected);
                        dialog.dismiss();
                    }
                }).create();

        // Used for WPA-PSK and WPA2-PSK; the choice becomes encryption code "3" for TKIP or "2"
        // for AES.
        encryptionDialog = encryptionBuilder.setTitle(ResIds.encryptionTitle)
                .setItems(encryptionOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < 0 || which >= encryptionOptions.length) return;

                        String selected = "" + encryptionOptions[which];
                        encryptionText.setText(selected);
                        dialog.dismiss();
                    }
                }).create();

    }

    /**
     *  Sends ssid, password, security and encryption settings
     *  to the connected device over BLE
     */
    private void sendWifiSettingsToDevice() {
        try {
            AppLog.debug(LOG_TAG, "setBleToRouterAndConnectWifi", "");
            // The SSID and password are sent exactly as typed; connectPhoneToRouter and the status
            // poll URL-decode the SSID before using it.
            wifiParams.put("ssid", ssidInput.getText().toString());
            wifiParams.put("key", passwordInput.getText().toString());
            wifiParams.put("mode", "0");
            // Runs before the BLE send so WirelessController already has the device model when
            // later steps use it.
            selectDeviceModel();
            String ssPassMode = "0";
            String security = securityText.getText().toString();
            String encryption = encryptionText.getText().toString();
            // Example: "WPA2-PSK" gives security "4"; with label "AES" the encryption becomes "2",
            // and with "TKIP" it becomes "3". "None" or any unknown text gives "0".
            if (!security.equalsIgnoreCase("None")) {
                if (security.equalsIgnoreCase("WEP")) ssPassMode = "1";
                else if (security.equalsIgnoreCase("WPA-PSK")) ssPassMode = "3";
                else if (security.equalsIgnoreCase("WPA2-PSK")) ssPassMode = "4";
                else ssPassMode = "0";
            }
            wifiParams.put("security", ssPassMode);
            String encryMode = "0";
            // Encryption is only meaningful for the WPA types; open and WEP always send "0".
            if (ssPassMode.equals("3") || ssPassMode.equals("4")) {
                if (encryption.equalsIgnoreCase("TKIP")) encryMode = "3";
                else if (encryption.equalsIgnoreCase("AES")) encryMode = "2";
            }
            wifiParams.put("encryption", encryMode);
            // Stores the same map that this fragment keeps using, so later screens see the
            // settings that were sent.
            setData("SelectWireless", wifiParams);
            if (progressDialog != null) {
                progressDialog.setMessage(getString(ResIds.sendingWifiSettings));
                progressDialog.show();
            }

            // The BLE controller comes from shared wizard data; if it is missing or its device is
            // not connected, nothing is sent and the progress dialog stays up until its timeout.
            bleManager = (BleController) getData("BleCrrl");
            if (bleManager != null) {
                // Registering first means replies to setWifiSettings reach onEvent.
                bleManager.setListener(this);
                BleDevice bleDevice = bleManager.getDevice();
                if (bleDevice != null && bleDevice.isConnected()) {
                    String strSSID = (String) wifiParams.get("ssid");
                    String strMode = (String) wifiParams.get("mode");
                    String strSecurity = (String) wifiParams.get("security");
                    String strEncryption = (String) wifiParams.get("encryption");
                    String password = (String) wifiParams.get("key");
                    // The password is masked in this log line; the other fields are logged as they
                    // stand.
                    connectionManager.logMessage("BLE setWiFiSetting:" + "ssid=" + strSSID + " mode=" + strMode + " secury=" + strSecurity + " encry=" + strEncryption + " password=****");
                    bleManager.setWifiSettings(strSSID, strMode, strSecurity, strEncryption, password);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only detaches this fragment as listener and hides progress; the BLE device itself is
     * released by the onEvent branches that call releaseDevice.
     */
    private void disconnectBle() {
        if (bleManager != null) {
            bleManager.removeListener(this);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    /**
     * Each listener is attached only if its row was found in the layout.
     */
    private void createDialogs() {
        if (securityRow != null)
            securityRow.setOnClickListener(new SecurityRowClickListener());

        if (encryptionRow != null)
            encryptionRow.setOnClickListener(new EncryptionRowClickListener());
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        getTitleBarConfig().title = getResources().getString(ResIds.wizardTitle);
        return getTitleBarConfig();
    }

    /**
     * Every call queues another poll on checkStatusHandler; what=1 is ignored by the handler,
     * which acts on any message.
     */
    public void scheduleStatusCheck(int delay) {
        if (progressDialog != null) {
            progressDialog.setMessage(getString(ResIds.checkingConnection));
        }
        checkStatusHandler.sendEmptyMessageDelayed(1, delay);
    }
    /**
     * Matches discovered DCP devices against the BLE device's info: the info's modelName with
     * colons removed is compared case-insensitively with each device account with colons removed.
     */
    public boolean isTargetDeviceFound() {
        List<DcpDevice> devices = deviceManager.getDevices();
        BleDevice bleDevice = ((BleController) getData("BleCrrl")).getDevice();
        // With no BLE device there is nothing to match, so discovery results are ignored.
        if (bleDevice == null) {
            return false;
        }

        BleDevice.DeviceInfo deviceInfo = (BleDevice.DeviceInfo) getData("BleDeviceInfo");
        String strMacAddr = "";
        if (deviceInfo != null) {
            strMacAddr = deviceInfo.modelName.replace(":", "");
        }
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAccount().replace(":", "").compareToIgnoreCase(strMacAddr) == 0) {
                // Only the first match is stored; selectDeviceModel and the discovery callbacks
                // read it back from "AttachDevice".
                setData("AttachDevice", devices.get(i));
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the attached device against the wizard library
     * and selects its camera model
     */
    public void selectDeviceModel() {
        // Starts from the controller's current device and switches to "AttachDevice" when that
        // entry holds a DcpDevice.
        DcpDevice dcpDevice = deviceManager.getDevice();
        Object object = getData("AttachDevice");
        if (object == null || !(object instanceof DcpDevice)) {
        } else {
            dcpDevice = (DcpDevice) object;
        }

        // With no camera list or no device the model is left as is.
        if (productLibrary.cameras == null || dcpDevice == null) return;

        String strDeviceName = dcpDevice.getModel();
        String strIpAddr = dcpDevice.getLocation();

        AppLog.debug(LOG_TAG, "getParameter", " model " + strDeviceName + " ver " + strIpAddr);

        matchedModel = null;
        for (WizardConfig.CameraEntry model : productLibrary.cameras) {
            AppLog.debug(LOG_TAG, "getParameter", " model " + model.model + " ver " + model.hardware + " category " + model.type);
            // The first entry whose model equals the device model and whose sameVariant check
            // accepts the model and location wins; the location is logged above under the label
            // "ver".
            if (strDeviceName.equals(model.model) && model.sameVariant(strDeviceName, strIpAddr)) {
                matchedModel = model;
                break;
            }
        }

        if (matchedModel == null) return;

        // Modes are tried in the order 302, 303, 304 with the device id, so a model supporting
        // several gets the first; if none apply, WirelessController and deviceSeries keep their
        // earlier values.
        if (matchedModel.supportsMode302(dcpDevice.getDeviceId())) {
            WirelessController.getInstance().setModel(DeviceModel.NIPCA);
            deviceSeries = DeviceModel.NIPCA;
        } else if (matchedModel.supportsMode303(dcpDevice.getDeviceId())) {
            WirelessController.getInstance().setModel(DeviceModel.ALPHA);
            deviceSeries = DeviceModel.ALPHA;
        } else if (matchedModel.supportsMode304(dcpDevice.getDeviceId())) {
            WirelessController.getInstance().setModel(DeviceModel.APPRO);
            deviceSeries = DeviceModel.APPRO;
        }
    }

    ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Joins the phone to the router named in wifiParams; on Android Q and later it requests that
     * network through ConnectivityManager, on older versions it connects through WifiManager and
     * schedules a poll itself.
     */
    public void connectPhoneToRouter() {
        AppLog.debug(LOG_TAG, "mobileConnectWifi", "mobileConnectWifi");
        try {
            // Nothing to join before sendWifiSettingsToDevice has filled the map.
            if (wifiParams == null || wifiParams.size() == 0) return;
            String wifiSecurity = (String) wifiParams.get("security");
            String strSSID = "";
            try {
                strSSID = (String) wifiParams.get("ssid");
                // If decoding fails the raw SSID is kept.
                strSSID = URLDecoder.decode(strSSID, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String strPassword = (String) wifiParams.get("key");
            WifiConfiguration wifiConfig = null;
            // Security "0" builds an open config and "1" a WEP config; any other code, such as "3"
            // or "4", builds a WPA config.
            if (wifiSecurity.compareToIgnoreCase("0") == 0) {
                wifiConfig = WifiUtil.createOpenConfig(strSSID);
            } else if (wifiSecurity.compareToIgnoreCase("1") == 0) {
                wifiConfig = WifiUtil.createWepConfig(strSSID, strPassword);
            } else {
                wifiConfig = WifiUtil.createWpaConfig(strSSID, strPassword);
            }
            // Stored before the null checks, so later screens see the config even when no join is
            // attempted.
            setData("ConnRouterConfig", wifiConfig);
            if (wifiConfig == null || wifiManager == null) return;

            // On Q and later the config object is not used to connect; it only feeds the
            // "ConnRouterConfig" entry and the null check above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ConnectivityManager connectivityManager = getConnectivityManager();
                if (connectivityManager != null) {
                    // Unregistering the old callback first means only one network request from
                    // this fragment is live at a time.
                    if (networkCallback != null) {
                        connectivityManager.unregisterNetworkCallback(networkCallback);
                        networkCallback = null;
                    }
                }

                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        // A 10 ms delay runs the next poll almost at once when the requested
                        // network comes up.
                        scheduleStatusCheck(10);
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        // On failure the callback is removed and progress hidden; no failure
                        // dialog is posted here.
                        if (connectivityManager != null && networkCallback != null) {
                            connectivityManager.unregisterNetworkCallback(networkCallback);
                        }
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                };
                // The security code string is passed as a number, so "4" becomes 4.
                WifiUtil.requestSpecifiedNetwork(connectivityManager, networkCallback, strSSID, strPassword, Integer.valueOf(wifiSecurity));
                // Stored so other screens can reach the same callback.
                setData("NetworkCallback", networkCallback);
            } else {
                WifiUtil.connectWifi(wifiManager, wifiConfig);
                // Pre-Q connects are not reported back, so the next poll is timed to follow after
                // WIFI_CHECK_DELAY_MS.
                scheduleStatusCheck(WIFI_CHECK_DELAY_MS);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info(LOG_TAG, "mobileConnectWifi", e.getMessage());
        }
    }


    /**
     * Runs DCP discovery on the router's network and, when the BLE device's target appears, hands
     * it to WizardFlow and opens the password wizard.
     */
    public void scanForDevice() {
        deviceFound = false;
        // The discovery timeout is 300000 ms; onDiscoveryDone runs when it ends.
        deviceManager.startDiscoveryWithTimeout(new DcpController.DiscoveryListener() {
            @Override
            public void onDiscovered() {
                // Once found, discovery is released, stopped and disconnected before moving on,
                // and deviceFound blocks a second navigation from later reports.
                if (isTargetDeviceFound() && !deviceFound) {
                    connectionManager.releaseDcp(deviceManager);
                    DcpController.getInstance(getActivity()).stopScanBabyCam();
                    DcpController.getInstance(getActivity()).disconnect();
                    deviceFound = true;
                    AppLog.info(LOG_TAG, "onAddDCPDevices", "////////////>>>>>>>>>>>> find device ");
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        DcpDevice dcpDevice = null;
                        Object object = getData("AttachDevice");
                        if (object == null || !(object instanceof DcpDevice)) {
                        } else {
                            dcpDevice = (DcpDevice) object;
                        }
                        WizardFlow.getInstance(getActivity()).setDeviceInfo(dcpDevice);
                        openFragment(new DevicePasswordWizard(), "Wizard_SetDevicePassword");
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.error(LOG_TAG, "onAddDCPDevices", " " + e.getMessage());
                    }
                }
            }

            @Override
            public void onDiscoveryDone() {
                // When discovery ends without a hit, one last match over the final device list
                // decides between failure and moving on.
                if (!deviceFound) {
                    connectionManager.releaseDcp(deviceManager);
                    DcpController.getInstance(getActivity()).stopScanBabyCam();
                    DcpController.getInstance(getActivity()).disconnect();
                    if (!isTargetDeviceFound()) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        connectionManager.logEvent("TIMEOUT");
                        int msg = MSG_SHOW_FAILURE;
                        // Resetting the poll budget lets a retry from the failure dialog start
                        // with a full set of polls.
                        retryCount = MAX_RETRIES;
                        uiHandler.sendEmptyMessage(msg);
                    } else {
                        AppLog.info(LOG_TAG, "onScanFinish", "////////////>>>>>>>>>>>> find device ");
                        DcpDevice dcpDevice = null;
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Object object = getData("AttachDevice");
                        if (object == null || !(object instanceof DcpDevice)) {
                        } else {
                            dcpDevice = (DcpDevice) object;
                        }
                        WizardFlow.getInstance(getActivity()).setDeviceInfo(dcpDevice);
                        openFragment(new DevicePasswordWizard(), "Wizard_SetDevicePassword");
                    }

                }
            }
        }, 300000);
        // Logs the address of the device the controller currently holds.
        connectionManager.logMessage(deviceManager.getDeviceAddress());

    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        getBottomBarConfig().mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
        getBottomBarConfig().okText = getResources().getString(ResIds.nextText);
        return getBottomBarConfig();
    }

    @Override
    protected void onOkClick() {
        // OK always sends the form's current values; a retry from the failure dialog does the
        // same.
        sendWifiSettingsToDevice();
    }

    @Override
    public void onEvent(int eventId, Object data) {
        AppLog.info(LOG_TAG, "onDeviceRcv", "Event type = " + eventId);
        // The unlock, connect, service-ready and AP-info events are only logged; they start no
        // step.
        if (eventId == BleController.MSG_UNLOCK_OK) {
            AppLog.info(LOG_TAG, "onDeviceRcv", "BLE_SUCCESS_UNLOCK");
            connectionManager.logEvent("BLE_SUCCESS_UNLOCK");
        } else if (eventId == BleController.MSG_CONNECTED) {
            AppLog.info(LOG_TAG, "onDeviceRcv", "BLE_CONNECT");
            connectionManager.logEvent("BLE_CONNECT");
        } else if (eventId == BleController.MSG_SERVICE_READY) {
            AppLog.info(LOG_TAG, "onDeviceRcv", "BLE_SERVICE_READY");
            connectionManager.logEvent("BLE_SERVICE_READY");
        } else if (eventId == BleController.MSG_AP_INFO) {
            AppLog.info(LOG_TAG, "onDeviceRcv", "BLE_RECEIVE_APINFO");
            connectionManager.logEvent("BLE_RECEIVE_APINFO");
        } else  if (eventId == BleController.MSG_CONNECT_WIFI_OK) {
            AppLog.info(LOG_TAG, "onDeviceRcv", "BLE_SUCCESS_CHANGEWIFI");
            connectionManager.logEvent("BLE_SUCCESS_CHANGEWIFI");
            connectionManager.logMessage("BLE getWiFiState true");
            bleManager.queryWifiState(true);
        } else if (eventId == BleController.MSG_WIFI_STATE_OK) {
            AppLog.info(LOG_TAG, "onDeviceRcv", "BLE_SUCCESS_GETWIFISTATE");
            connectionManager.logEvent("BLE_SUCCESS_GETWIFISTATE");
            uiHandler.sendEmptyMessage(MSG_POLL_STATUS);
        } else if (eventId == BleController.MSG_DISCONNECTED) {
            AppLog.info(LOG_TAG, "onDeviceRcv", "BLE_DISCONNECT");
            connectionManager.logEvent("BLE_DISCONNECT");
            if (bleManager != null) {
                bleManager.releaseDevice();
            }
            disconnectBle();
            uiHandler.sendEmptyMessage(MSG_SHOW_FAILURE);
        } else if (eventId == BleController.MSG_TIMEOUT) {
            AppLog.info(LOG_TAG, "onDeviceRcv", "BLE_FAIL");
            connectionManager.logEvent("BLE_FAIL");
            if (bleManager != null) {
                bleManager.releaseDevice();
            }
            disconnectBle();
            uiHandler.sendEmptyMessage(MSG_SHOW_FAILURE);
        } else {
            if (bleManager != null) {
                bleManager.releaseDevice();
            }
            disconnectBle();
            uiHandler.sendEmptyMessage(MSG_SHOW_FAILURE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets a counter held by the base class to 14.
        wifiPollCount = 14;
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Creating the handler resets the shared static retryCount to MAX_RETRIES.
        checkStatusHandler = new StatusCheckHandler(this, MAX_RETRIES);
        uiHandler = new UiHandler(this);
        deviceManager = DcpController.getInstance(getActivity().getApplicationContext());
        wifiManager = ((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE));
        // Falls back to an empty WizardConfig when no wizard library was stored.
        Object object = getData("WizardLIBDataDef");
        if (object != null && object instanceof WizardConfig) {
            productLibrary = (WizardConfig) object;
        }
        if (productLibrary == null)
            productLibrary = new WizardConfig();

        // initViews must run before createDialogs, which attaches listeners to the rows it finds.
        initViews();
        createDialogs();
        return rootView;
    }

    @Override
    public void onPause() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (securityDialog != null) {
                securityDialog.dismiss();
            }
            if (encryptionDialog != null) {
                encryptionDialog.dismiss();
            }
            if (authDialog != null) {
                authDialog.dismiss();
            }
            // Leaving the screen stops discovery and detaches from BLE; any exception is swallowed
            // so super.onPause still runs.
            DcpController.getInstance(getActivity()).stopScanBabyCam();
            DcpController.getInstance(getActivity()).disconnect();
            disconnectBle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected boolean isWeightedLayoutEnabled() {
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.bleWifiConnect;
    }

    /**
     * Same cleanup as onPause, followed by the failure dialog.
     */
    @Override
    public void onTimeout() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (securityDialog != null) {
                securityDialog.dismiss();
            }
            if (encryptionDialog != null) {
                encryptionDialog.dismiss();
            }
            if (authDialog != null) {
                authDialog.dismiss();
            }
            DcpController.getInstance(getActivity()).stopScanBabyCam();
            DcpController.getInstance(getActivity()).disconnect();
            disconnectBle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        uiHandler.sendEmptyMessage(MSG_SHOW_FAILURE);
    }

    /**
     * Shows the failure dialog or triggers a quick connection status check
     */
    static class UiHandler extends Handler {
        /**
         * Holds the fragment weakly so queued messages do not keep it alive; the code reads it
         * back without a null check.
         */
        private final WeakReference activityRef;

        public UiHandler(BleWifiConnectFragment activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BleWifiConnectFragment theActivity = (BleWifiConnectFragment) activityRef.get();

            // Hides any progress before showing the failure dialog so the two do not overlap.
            if (msg.what == MSG_SHOW_FAILURE) {
                if (theActivity.progressDialog != null) {
                    theActivity.progressDialog.dismiss();
                }
                theActivity.failureDialog.show();
            } else if (msg.what == MSG_POLL_STATUS) {
                theActivity.scheduleQuickCheck();
            }
            super.handleMessage(msg);
        }
    }
    /**
     * Runs one Wi-Fi status poll per message, counting polls in the static retryCount.
     */
    static class StatusCheckHandler extends Handler {
        private final WeakReference activityRef;


        /**
         * @param activity The fragment
         * @param delay    The initial number of retries
         */
        public StatusCheckHandler(BleWifiConnectFragment activity, int delay) {
            activityRef = new WeakReference(activity);
            // Writes the shared static count, so a new handler also resets the budget of any
            // earlier one.
            retryCount = delay;
        }

        @Override
        public void handleMessage(Message msg) {
            BleWifiConnectFragment theActivity = (BleWifiConnectFragment) activityRef.get();
            // A negative count only hides progress and returns without decrementing.
            if (retryCount < 0) {
                if (theActivity.progressDialog != null) {
                    theActivity.progressDialog.dismiss();
                }
                return;
            }
            if (theActivity.progressDialog != null && !theActivity.progressDialog.isShowing()) {
                theActivity.progressDialog.show();
            }

            // The SSID and IP are read on every poll; the IP is converted but not used in the
            // checks below.
            WifiInfo wifiInfo = theActivity.wifiManager.getConnectionInfo();
            String strSSIDConnected = wifiInfo.getSSID();
            int ipInt = wifiInfo.getIpAddress();
            String strIp = DeviceUtils.intToIp(ipInt);

            // Connected with polls left: compare the connected SSID with the target.
            if (WifiUtil.isConnectedToAp(theActivity.wifiManager) && retryCount > 0) {
                String strSSID = (String) theActivity.wifiParams.get("ssid");
                String strBase64 = strSSID;
                try {
                    strSSID = URLDecoder.decode(strBase64, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The connected SSID comes back in quotes, so quotes are stripped from both sides
                // before the exact, case-sensitive compare; for example a connected name in quotes
                // still matches the same plain target.
                strSSID = strSSID.replace("\"", "");
                strSSIDConnected = strSSIDConnected.replace("\"", "");

                AppLog.info(theActivity.LOG_TAG, "CheckStatusHandler", "wifi ssid = " + strSSIDConnected
                        + "  strSSID = " + strSSID);

                if (strSSIDConnected != null && strSSIDConnected.compareTo(strSSID) == 0) {
                    AppLog.info(theActivity.LOG_TAG, "CheckStatusHandler", " to scan device ");
                    // Once the phone is on the target network, discovery takes over from polling.
                    theActivity.scanForDevice();
                } else {
                    AppLog.info(theActivity.LOG_TAG, "CheckStatusHandler", " connect to router ");
                    // On another network the join is requested again, and that path schedules the
                    // next poll.
                    theActivity.connectPhoneToRouter();
                }
            } else if (!WifiUtil.isConnectedToAp(theActivity.wifiManager) && retryCount > 0) {
                AppLog.info(theActivity.LOG_TAG, "CheckStatusHandler", " connect to router");
                theActivity.connectPhoneToRouter();
            } else if (retryCount > 0) {
                AppLog.info(theActivity.LOG_TAG, "CheckStatusHandler", " connect to router (retry) " + retryCount);
                theActivity.scheduleStatusCheck(theActivity.WIFI_CHECK_DELAY_MS);
            } else {
                // Example: with the budget at 5, polls run at counts 5 to 1; the sixth sees 0,
                // resets to 5, shows the failure dialog, and the decrement below leaves 4.
                retryCount = theActivity.MAX_RETRIES;
                AppLog.info(theActivity.LOG_TAG, "CheckStatusHandler", " to no device page ");
                uiHandler.sendEmptyMessage(MSG_SHOW_FAILURE);
            }

            // Runs after every branch, including the reset one.
            retryCount--;
            super.handleMessage(msg);
        }
    }

    private class SecurityRowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Shows the picker only when it exists and is not already up, so double taps do not
            // stack dialogs.
            if (securityDialog != null && !securityDialog.isShowing()) {
                securityDialog.show();
            }
        }
    }

    private class EncryptionRowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // WEP, found by substring in the security label, opens the auth picker; every other
            // choice, including None, opens the encryption picker.
            String security = "" + securityText.getText();
            if (security.contains("WEP")) {
                if (authDialog != null && !authDialog.isShowing()) {
                    authDialog.show();
                }
            } else {
                if (encryptionDialog != null && !encryptionDialog.isShowing()) {
                    encryptionDialog.show();
                }
            }
        }
    }

}
