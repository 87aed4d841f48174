/*
 * Runs the Wi-Fi step of the camera setup wizard. The user picks an SSID, password and security
 * scheme, and the OK action maps these into the `DeviceInfo` codes for the camera's model and
 * sends them through `WirelessController`. The result comes back on `ResultHandler`. Success shows
 * a confirm dialog, and failure closes AP mode and starts the `StatusCheckHandler` loop, which
 * reconnects the phone to the chosen router and, once the phone has a new address, starts a
 * discovery scan. The scan ends on the device-password page or the no-camera page, and a bounded
 * retry count stops the loop.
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

import app.device.DeviceInfo;
import app.device.DeviceModel;
import app.dialog.CustomDialog;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.AppLog;
import app.net.Response;
import app.camera.WirelessController;
import app.wifi.WifiUtil;
import dcp.DcpController;
import dcp.DcpDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The page state is shared by the UI callbacks, the two handlers and the discovery listener, and
 * all of them run on the main looper the handlers were created on.
 */
public class WifiConnectPage extends BaseWizardFragment {

    /**
     * These are the `what` codes that `saveSettingsAndConnect` posts to `ResultHandler`;
     * `StatusCheckHandler` ignores `what` and uses its own code, 1.
     */
    public static int MSG_SETUP_DONE = 301;
    public static int MSG_SETUP_FAILED = 302;

    private DcpController deviceManager;
    private StatusCheckHandler statusCheckHandler;
    private ResultHandler resultHandler;
    DialogView progressDialog;
    /**
     * Holds the settings sent to the camera and the target SSID that `StatusCheckHandler` compares
     * against. It is created once in `initViews`, only when null, so it outlives a rebuilt view.
     */
    private DeviceInfo wifiConfigParams;
    private View rootView;
    private TextView securityText, encryptionText;
    private WizardConfig wizardData;

    WifiManager wifiManager;
    private boolean deviceFound;
    /**
     * This is the camera entry chosen by `resolveModelParameters`. It keeps its old value when
     * that method returns early.
     */
    WizardConfig.CameraEntry selectedModel;
    /**
     * There is at most one live callback at a time: `connectMobileToWifi` unregisters the old one
     * before creating a new one.
     */
    ConnectivityManager.NetworkCallback networkCallback;
    final String logTag="Wizard_ConnectToWifi";

    private View ssidRow, securityRow;
    private View securityButton, encryptionButton;
    private EditText ssidInput, passwordInput;

    AlertDialog securityDialog;
    AlertDialog encryptionDialog;
    AlertDialog authDialog;
    /**
     * A choice in the security dialog sets `securityIndex`. "None" gives 0 and "WEP" gives 1,
     * while both WPA entries give 3, so the value 2 is never set from the dialog.
     */
    CharSequence[] securityNames = {"None", "WEP", "WPA-PSK", "WPA2-PSK"};
    CharSequence[] encryptionNames = {"TKIP", "AES"};
    CharSequence[] authNames = {"Open", "Shared Key"};
    /**
     * `securityIndex` selects the `WifiConfiguration` builder in `connectMobileToWifi` and the
     * security, encryption and authentication codes in `saveSettingsAndConnect`.
     */
    int securityIndex;
    /**
     * This decides between the single security-code field (ALPHA) and the encryption field (every
     * other model). It starts as NIPCA and keeps its last value when no scheme matches.
     */
    DeviceModel securityType = DeviceModel.NIPCA;

    /**
     * This is the delay between status checks while waiting for the router connection on older
     * platforms or for a changed IP address.
     */
    private final int connectTimeoutMs = 7  * 1000;
    /**
     * `maxRetries` is the starting count for `StatusCheckHandler`. With 5 there are five active
     * checks, and a sixth message opens the no-camera page.
     */
    private final int maxRetries = 5;

    /**
     * This is the failure path of the settings request. It turns off the camera's AP mode and then
     * begins polling for the phone's router connection.
     */
    private void closeApMode(){
        AppLog.logInfo(logTag, "closeAPMode", " ");
        WirelessController.getInstance().disableApMode(new WirelessController.ApModeCallback(){

            @Override
            public void onResult(boolean b) {
                // The controller keeps the last HTTP exchange. Its body and URL are logged when
                // present, and a missing response skips the logging.
                Response lrParams = WirelessController.getInstance().getResult();
                if( lrParams != null ) {
                    connectionManager.logConnection( lrParams.body );
                    connectionManager.writeEntry( lrParams.url, true);
                }

                // The status loop starts 50 ms later whatever the result flag `b` says.
                scheduleStatusCheck( 50 );
            }
        });
    }

    /**
     * Every check is posted as message 1. The handler counts each delivered message against its
     * retry budget, so each extra call uses one attempt.
     */
    public void scheduleStatusCheck(int msec) {
        statusCheckHandler.sendEmptyMessageDelayed(1, msec);
    }

    /**
     * Finds the wizard's camera entry for the attached device and sets both the controller's model
     * and `securityType` from the first protocol scheme the entry supports for that device ID.
     */
    public void resolveModelParameters() {
        // An `AttachDevice` value stored in the wizard data takes priority, and the controller's
        // current device is used when no such value exists.
        DcpDevice attachDevice, dcpEntry = deviceManager.getDevice();
        Object attachObject = getData("AttachDevice");
        if (attachObject != null && attachObject instanceof DcpDevice)
            attachDevice = (DcpDevice)attachObject;
        else
            attachDevice = dcpEntry;

        // With no camera table or no device, nothing changes, including `selectedModel` and
        // `securityType`.
        if (wizardData.cameras == null || attachDevice == null)
            return;

        String devModel = attachDevice.getModel();
        String ver = attachDevice.getLocation();
        AppLog.logDebug(logTag, "getParameter", " model " + devModel + " ver " + ver);

        selectedModel = null;
        for (WizardConfig.CameraEntry e : wizardData.cameras) {
            AppLog.logDebug(logTag, "getParameter", " model " + e.model + " ver " + e.hardware + " category " + e.type);
            // The first entry whose model and variant both match wins.
            if (devModel.equals(e.model) && e.sameVariant(devModel, ver)) {
                selectedModel = e;
                break;
            }
            // The fallback lookup runs only when the version string holds an upper-case "B". It is
            // tried for each entry before the loop moves on, so a fallback can win before a later
            // exact match is reached.
            if (ver.contains("B")) {
                WizardConfig.CameraEntry searchEntry = e.findFallbackEntry(devModel, ver, e);
                if (searchEntry != null) {
                    selectedModel = searchEntry;
                    break;
                }
            }
        }

        // When neither the exact match nor the fallback finds an entry, the controller model and
        // `securityType` keep their earlier values.
        if (selectedModel == null) {
            return;
        }

        // the first matching scheme decides the device model
        if (selectedModel.supportsMode302(attachDevice.getDeviceId()) ) {
            WirelessController.getInstance().setModel(DeviceModel.NIPCA);
            securityType = DeviceModel.NIPCA;
        } else if (selectedModel.supportsMode303(attachDevice.getDeviceId()) ) {
            WirelessController.getInstance().setModel(DeviceModel.ALPHA);
            securityType = DeviceModel.ALPHA;
        } else if (selectedModel.supportsMode304(attachDevice.getDeviceId())) {
            WirelessController.getInstance().setModel(DeviceModel.APPRO);
            securityType = DeviceModel.APPRO;
        }

    }

    /**
     * Joins the phone to the router named in `wifiConfigParams`. On Android 10 and later it does
     * this through a network request whose callback drives the status checks. On older versions it
     * uses the `WifiManager` configuration and then checks again after `connectTimeoutMs`.
     */
    public void connectMobileToWifi() {

        AppLog.logDebug(logTag, "mobileConnectWifi", " ");
        try {

            if (wifiConfigParams != null) {
                WifiConfiguration apConfig = null;

                // The WEP and WPA configurations take the password straight from the input field,
                // not from `wifiConfigParams`. Index 3 (either WPA choice) falls through to WPA.
                if (securityIndex == 0) {
                    apConfig = WifiUtil.createOpenConfig(wifiConfigParams.getSsid());
                } else if (securityIndex == 1) {
                    apConfig = WifiUtil.createWepConfig(wifiConfigParams.getSsid(), passwordInput.getText().toString());
                } else {
                    apConfig = WifiUtil.createWpaConfig(wifiConfigParams.getSsid(), passwordInput.getText().toString());
                }

                // The built configuration is stored for later wizard pages even when it is null.
                setData("ConnRouterConfig", apConfig);
                if ( apConfig != null && wifiManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String ssid = wifiConfigParams.getSsid();
                        String password = passwordInput.getText().toString();

                        ConnectivityManager connMgr = this.getConnectivityManager();
                        // Removing the earlier callback first stops repeated reconnect attempts
                        // from stacking callbacks that would each schedule status checks.
                        if( connMgr != null && networkCallback != null ) {
                            connMgr.unregisterNetworkCallback(networkCallback);
                            networkCallback = null;
                        }
                        networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                super.onAvailable(network);
                                // A delay of 10 ms lets the status loop check the new network
                                // almost at once.
                                scheduleStatusCheck(10);
                            }

                            @Override
                            public void onUnavailable() {
                                super.onUnavailable();
                                // This refers to the field at the time it runs, so it unregisters
                                // whichever callback is current.
                                if( connMgr != null ) {
                                    if( networkCallback != null )
                                        connMgr.unregisterNetworkCallback(networkCallback);
                                }

                                if (progressDialog != null) progressDialog.dismiss();
                            }
                        };
                        // The callback is also stored in the wizard data so it can be reached
                        // after this page is gone.
                        WifiUtil.requestSpecifiedNetwork(connMgr, networkCallback, ssid, password, securityIndex);
                        setData("NetworkCallback", networkCallback);
                    }
                    else {
                        // On older versions no callback reports the result, so the timed check is
                        // the only follow-up.
                        WifiUtil.connectWifi(wifiManager, apConfig);
                        // start timer to check connection status
                        scheduleStatusCheck(connectTimeoutMs);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logInfo(logTag, "mobileConnectWifi", e.getMessage());
        }
    }

    /**
     * Returns true only when an `AttachDevice` `DcpDevice` is stored and the discovered list
     * contains a device with the same account, compared without regard to case. With no stored
     * device it returns false.
     */
    public boolean isDeviceAttached() {
        ArrayList<DcpDevice>  devices = deviceManager.getDevices();
        List<WizardConfig.CameraEntry> models = wizardData.cameras;

        DcpDevice device;
        Object attachObject = getData("AttachDevice");
        if (attachObject != null && attachObject instanceof DcpDevice) {
            device = (DcpDevice)attachObject;
            AppLog.logDebug(logTag, "getBabyCam", "////////////>>>>>>>>>>>> attach device " + device.getAccount());

            for (DcpDevice d : devices) {
                AppLog.logDebug(logTag, "getBabyCam", "////////////>>>>>>>>>>>> device " + d.getAccount());
                if (d.getAccount().compareToIgnoreCase(device.getAccount()) == 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Starts a discovery of up to 300000 ms (five minutes). The first time the attached camera
     * appears, discovery stops and the wizard moves to the device-password page. If discovery
     * finishes without that, a last check chooses between the password page and the no-camera
     * page.
     */
    public void startDeviceScan() {

        deviceFound = false;
        deviceManager.startDiscoveryWithTimeout(new DcpController.DiscoveryListener() {
            @Override
            public void onDiscovered() {
                AppLog.logInfo(logTag, "onAddDCPDevices", " ");
                // `deviceFound` stops the page from moving on twice when several discovery events
                // arrive after a match.
                if (isDeviceAttached() && !deviceFound) {
                    connectionManager.logReport(deviceManager);

                    // stop scan
                    DcpController.getInstance(getActivity()).stopScanBabyCam();
                    DcpController.getInstance(getActivity()).disconnect();

                    // The flag is set before the page switch, so a later `onDiscoveryDone` skips
                    // its own handling.
                    deviceFound = true;

                    AppLog.logInfo(logTag, "onAddDCPDevices", "////////////>>>>>>>>>>>> find device ");
                    try {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        DcpDevice device;
                        Object cDeviceObject = getData("AttachDevice");
                        if (cDeviceObject != null && cDeviceObject instanceof DcpDevice)
                            device = (DcpDevice) cDeviceObject;
                        else
                            device = null;
                        // The device passed on may be null when no `AttachDevice` was stored, but
                        // in that case `isDeviceAttached` returned false and this branch is not
                        // reached.
                        WizardFlow.getInstance(getActivity()).setDeviceInfo(device);
                        openFragment(new DevicePasswordWizard(), "Wizard_SetDevicePassword");

                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logError(logTag, "onAddDCPDevices", " " + e.getMessage());
                    }
                }
            }

            @Override
            public void onDiscoveryDone() {
                // This runs only if `onDiscovered` never matched. The list is checked once more
                // because the device may have been added without a matching `onDiscovered` call.
                if ( !deviceFound ) {
                    connectionManager.logReport(deviceManager);

                    DcpController.getInstance(getActivity()).stopScanBabyCam();
                    DcpController.getInstance(getActivity()).disconnect();
                    if ( !isDeviceAttached() ) {
                        // no device found.
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        connectionManager.log("TIMEOUT");
                        openFragment(new NoBabyCamFragment(),"Wizard_NoBabyCamView");
                    } else {
                        AppLog.logInfo(logTag, "onScanFinish", "////////////>>>>>>>>>>>> find device ");
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        DcpDevice device;
                        Object cDeviceObject = getData("AttachDevice");
                        if (cDeviceObject != null && cDeviceObject instanceof DcpDevice)
                            device = (DcpDevice) cDeviceObject;
                        else
                            device = null;

                        WizardFlow.getInstance(getActivity()).setDeviceInfo(device);
                        openFragment(new DevicePasswordWizard(),"Wizard_SetDevicePassword");
                    }
                }
            }
        }, 300000 );

        connectionManager.logConnection(deviceManager.getDeviceAddress());

    }

    @Override
    protected void onOkClick() {
        saveSettingsAndConnect();
    }

    /**
     * Copies the form into `wifiConfigParams` and encodes security for the resolved model. For
     * example, WPA2-PSK with AES gives `securityIndex` 3. A non-ALPHA model then gets encryption
     * "AES" and authentication "WPA2-PSK", and an ALPHA model gets security code "3" with the same
     * authentication. The progress dialog then opens and the settings are sent.
     */
    private void saveSettingsAndConnect() {
        AppLog.logDebug(logTag, "setWifiInfoToBabyCamAndConnectWifi", "");
        wifiConfigParams.setSsid(ssidInput.getText().toString());
        wifiConfigParams.setPassword(passwordInput.getText().toString());

        // The model must be resolved before encoding, because `securityType` picks which field is
        // filled.
        resolveModelParameters();

        if (securityType == DeviceModel.ALPHA) {
            String securityCode = "";
            if (securityIndex == 0) {
                securityCode = "0";
            } else if (securityIndex == 1) {
                securityCode = "1";
            } else {
                securityCode = "3";
            }

            wifiConfigParams.setSecurityCode(securityCode);
        } else {
            // For index 3, `encryptionText` holds "TKIP" or "AES" from the encryption dialog.
            String encryptCode = "";
            if (securityIndex == 0) {
                encryptCode = "none";
            } else if (securityIndex == 1) {
                encryptCode = "WEP";
            } else if (securityIndex == 3) {
                encryptCode = encryptionText.getText().toString();
            }

            wifiConfigParams.setEncryption(encryptCode);
        }


        // With WEP, `encryptionText` holds an authentication name from `authDialog`, so "Shared
        // Key" there gives "shared". For WPA the label of the chosen security is sent as-is.
        String authCode = "";
        if (securityIndex == 3) {
            authCode = securityText.getText().toString();
        } else if (securityIndex == 1 && encryptionText.getText().toString().contains(authNames[1])) {
            authCode = "shared";
        } else {
            authCode = "open";
        }

        wifiConfigParams.setAuthentication(authCode);

        if (progressDialog != null)
            progressDialog.show();

        // onSuccess and onError both count as done. Only onFailure takes the AP-close
        // path.
        WirelessController.getInstance().applyWirelessConfig(wifiConfigParams, new WirelessController.WirelessSetCallback(){
            @Override
            public void onSuccess() {
                Response lrParams = WirelessController.getInstance().getResult();
                if (lrParams != null) {
                    connectionManager.logConnection(lrParams.body);
                    connectionManager.writeEntry(lrParams.url, true);
                }
                // Success does not start the status loop. It opens the confirm dialog, and that
                // dialog's positive button sends the settings again.
                resultHandler.sendEmptyMessage(MSG_SETUP_DONE);
            }

            @Override
            public void onError() {
                resultHandler.sendEmptyMessage(MSG_SETUP_DONE);
            }

            @Override
            public void onFailure() {
                Response lrParams = WirelessController.getInstance().getResult();
                if (lrParams != null) {
                    connectionManager.logConnection(lrParams.body);
                    connectionManager.writeEntry(lrParams.url, true);
                }
                // Only a failure reaches `closeApMode` and the router-reconnect loop.
                resultHandler.sendEmptyMessage(MSG_SETUP_FAILED);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This sets the base class's poll count to 14.
        wifiPollCount = 13 + 1;

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The handlers must exist before `initViews` and before any click can post to them.
        statusCheckHandler = new StatusCheckHandler(this, maxRetries);
        resultHandler = new ResultHandler(this);

        // The application context keeps the shared controller from holding on to this activity.
        deviceManager = DcpController.getInstance(this.getActivity().getApplicationContext());
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

        // When no wizard config was stored, an empty default is used, so `cameras` may be null and
        // `resolveModelParameters` then returns early.
        Object wizardObject = getData("WizardLIBDataDef");
        if (wizardObject != null && wizardObject instanceof WizardConfig) {
            wizardData = (WizardConfig) wizardObject;
        }
        if (wizardData == null) {
            wizardData = new WizardConfig();
         }

        initViews();
        initClickListeners();

        return rootView;
    }

    @Override
    protected boolean isWeightedLayoutEnabled() {
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.connectToWifi;
    }

    /**
     * Builds the form in its default state (no security, rows hidden), the confirm dialog and the
     * three choice dialogs. The choice dialogs write their results into the text views that
     * `saveSettingsAndConnect` reads later.
     */
    private void initViews() {

        // This progress dialog is shown and dismissed by the send step, the status loop, discovery
        // and `onPause`.
        progressDialog = DeviceUtils.fetchDevices(getActivity(), "", 500000, null);

        ssidRow = rootView.findViewById(ViewIds.ssidRow);
        securityRow = rootView.findViewById(ViewIds.securityRow);

        securityButton = rootView.findViewById(ViewIds.securityButton);
        encryptionButton = rootView.findViewById(ViewIds.encryptionButton);
        ssidInput = (EditText) rootView.findViewById(ViewIds.ssidInput);
        passwordInput = (EditText) rootView.findViewById(ViewIds.passwordInput);
        securityText = (TextView) rootView.findViewById(ViewIds.securityText);
        encryptionText = (TextView) rootView.findViewById(ViewIds.encryptionText);

        // Every rebuild of the view clears the inputs and sets security back to "none" with index
        // 0.
        ssidInput.setText("");
        passwordInput.setText("");
        securityText.setText("none");
        securityIndex = 0;

        // hide security rows based on defaults
        encryptionButton.setVisibility(View.INVISIBLE);
        securityRow.setVisibility(View.INVISIBLE);

        if (wifiConfigParams == null)
            wifiConfigParams = new DeviceInfo();

        // If the host is not a `HostActivity`, the method returns here and none of the dialogs are
        // built. The click listeners and `onPause` check for null, so the form then does nothing.
        HostActivity activity;
        try {
            activity = (HostActivity) this.getActivity();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logInfo(logTag, "initViews", e.getMessage());
            return;
        }

        deviceConnectedDialog = DeviceUtils.sendAuthRequest(activity, getString(ResIds.confirmDialogTitle), getString(ResIds.confirmDialogMessage),
                getString(ResIds.confirmDialogFirstButton), getString(ResIds.confirmDialogSecondButton), new CustomDialog.DialogActionListener() {

                    @Override
                    public void onCheckedChange(CompoundButton v, boolean isChecked) {

                    }

                    @Override
                    public void onViewClick(View v) {
                        deviceConnectedDialog.cancel();
                        int tagClk = (Integer) v.getTag();
                        // Only the positive tag resends the settings, and any other tag just
                        // closes the dialog.
                        if (tagClk != CustomDialog.TAG_NEGATIVE && tagClk == CustomDialog.TAG_POSITIVE) {
                            saveSettingsAndConnect();
                        }
                    }

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    }
                });

        // SECURITY DROPDOWN
        AlertDialog.Builder secDlgBuilder = new AlertDialog.Builder(getActivity());
        // The bounds check ignores positions outside the list.
        secDlgBuilder.setTitle(ResIds.securityDialogTitle).setItems(securityNames, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                if ((item >= 0) && (item < securityNames.length)) {

                    String securitySelected = "" + securityNames[item];
                    securityText.setText(securitySelected);

                    // The chosen label decides which rows are visible, the default text of the
                    // second selector and `securityIndex`.
                    if (securitySelected.compareToIgnoreCase("none") == 0) {
                        // hide security rows
                        securityRow.setVisibility(View.INVISIBLE);
                        encryptionButton.setVisibility(View.INVISIBLE);
                        securityIndex = 0;
                    } else if (securitySelected.compareToIgnoreCase(securityNames[1].toString()) == 0) {
                        securityRow.setVisibility(View.VISIBLE);
                        encryptionButton.setVisibility(View.VISIBLE);
                        encryptionText.setText(authNames[0]);
                        securityIndex = 1;
                    } else {
                        securityRow.setVisibility(View.VISIBLE);
                        encryptionButton.setVisibility(View.VISIBLE);
                        encryptionText.setText(encryptionNames[1]);
                        // WPA-PSK and WPA2-PSK both map to 3, and their label later becomes the
                        // authentication value.
                        securityIndex = 3;
                    }

                    dialog.dismiss();
                }
            }
        });
        securityDialog = secDlgBuilder.create();


        // ENCRYPTION DROPDOWN
        AlertDialog.Builder encDlgBuilder = new AlertDialog.Builder(getActivity());
        AlertDialog.Builder authDlgBuilder = new AlertDialog.Builder(getActivity());
        // This dialog lists authentication modes for WEP and reuses the encryption title. Its
        // choice also lands in `encryptionText`.
        authDlgBuilder.setTitle(ResIds.encryptionDialogTitle).setItems(authNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if ((item >= 0) && (item < authNames.length)) {

                    String strItem = "" + authNames[item];
                    encryptionText.setText(strItem);

                    dialog.dismiss();
                }
            }
        });
        authDialog = authDlgBuilder.create();

        // This dialog lists ciphers for the WPA choices.
        encDlgBuilder.setTitle(ResIds.encryptionDialogTitle).setItems(encryptionNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if ((item >= 0) && (item < encryptionNames.length)) {

                    String encrption = "" + encryptionNames[item];
                    encryptionText.setText(encrption);

                    dialog.dismiss();
                }
            }
        });

        encryptionDialog = encDlgBuilder.create();
    }

    private void initClickListeners() {
        if (securityButton != null) {
            securityButton.setOnClickListener(new SecurityClickListener());
        }

        if (encryptionButton != null) {
            encryptionButton.setOnClickListener(new EncryptionClickListener());
        }
    }

    /**
     * Opens the security list unless it is already on screen, so double taps don't stack dialogs.
     */
    private class SecurityClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (securityDialog != null && !securityDialog.isShowing()) {
                securityDialog.show();
            }
        }
    }

    /**
     * One button serves two lists: the WEP authentication list when the security label contains
     * "WEP", and the cipher list otherwise.
     */
    private class EncryptionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String enc_msg = "" + securityText.getText();
            if (enc_msg.contains("WEP") == true) {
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

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        String titleName = getResources().getString(ResIds.connectWifiTitle);
        getTitleBarConfig().title = titleName;
        return getTitleBarConfig();
    }

    /**
     * The weak reference keeps pending messages from holding on to the page.
     */
    static class ResultHandler extends Handler {
        private final WeakReference activityRef;
        private int resultTimeoutCount;

        public ResultHandler(WifiConnectPage activity) {
            resultTimeoutCount = 5;
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WifiConnectPage activity = (WifiConnectPage) activityRef.get();
            if (msg.what == MSG_SETUP_DONE) {
                if (activity.progressDialog != null)
                    activity.progressDialog.dismiss();

                // `deviceConnectedDialog` is built in `initViews`, so this relies on that method
                // having reached that point.
                activity.deviceConnectedDialog.show();

            }
            else if(msg.what == MSG_SETUP_FAILED){
                // A failure leads to AP-mode shutdown, which starts the status loop.
                activity.closeApMode();
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Each message is one attempt, and the count is never reset. For counts above 0, a phone on
     * the target SSID with a new address starts the scan. A phone on that SSID whose address is
     * empty or equal to the stored AP-mode address waits `connectTimeoutMs` and checks again. A
     * phone not on that SSID is reconnected. At 0 the no-camera page opens, and below 0 the loop
     * only dismisses progress and stops.
     */
    static class StatusCheckHandler extends Handler {
        private final WeakReference activityRef;
        private int retryCount = 5;

        public StatusCheckHandler(WifiConnectPage activity, int a) {
            activityRef = new WeakReference(activity);
            retryCount = a;
        }

        @Override
        public void handleMessage(Message msg) {
            WifiConnectPage activity = (WifiConnectPage) activityRef.get();
            // This stops messages that arrive after the budget is spent, such as late network
            // callbacks or pending timed checks.
            if (retryCount < 0) {
                if (activity.progressDialog != null)
                    activity.progressDialog.dismiss();
                return;
            }
            if (activity.progressDialog != null && !activity.progressDialog.isShowing()) {
                activity.progressDialog.show();
            }

            // The SSID and address are read before the branch, so both come from the same
            // snapshot.
            WifiInfo info = activity.wifiManager.getConnectionInfo();
            String conSSID = info.getSSID();
            String ipAddr = DeviceUtils.intToIp(info.getIpAddress());

            if (WifiUtil.isConnectedToAp(activity.wifiManager) && retryCount > 0) {
                String strSSID = activity.wifiConfigParams.getSsid();
                String wlanAddr;
                // `WifiInfo` returns SSIDs wrapped in quotes, so both sides are stripped before
                // comparing; "\"HomeNet\"" becomes HomeNet.
                strSSID = strSSID.replace("\"", "");  // param
                conSSID = conSSID.replace("\"", "");  // result
                AppLog.logInfo(activity.logTag, "CheckStatusHandler", "wifi ssid = " + conSSID + "  strSSID = " + strSSID);

                // A missing or non-string value becomes "", so any non-empty address counts as
                // changed.
                Object obj = activity.getData("DEVICE_APMODE_IP");
                if (obj != null && obj instanceof String)
                    wlanAddr = (String) obj;
                else
                    wlanAddr = "";

                if (conSSID != null && conSSID.compareTo(strSSID) == 0) {
                    AppLog.logInfo(activity.logTag, "CheckStatusHandler", " to scan device ");

                    // An address that still equals the AP-mode one means the phone has not yet
                    // moved to the router's network.
                    if (ipAddr.length() > 0 && !(wlanAddr.compareTo(ipAddr) == 0)) {
                        activity.startDeviceScan();
                    } else {
                        AppLog.logInfo(activity.logTag, "CheckStatusHandler", " connect to router (retry) " + retryCount);
                        activity.scheduleStatusCheck(activity.connectTimeoutMs + 0);
                    }
                } else {
                    AppLog.logInfo(activity.logTag, "CheckStatusHandler", " connect to router ");
                    // Being on another SSID leads to a new join attempt, which itself schedules
                    // the next check.
                    activity.connectMobileToWifi();
                }
            } else if (!WifiUtil.isConnectedToAp(activity.wifiManager) && retryCount > 0) {
                AppLog.logInfo(activity.logTag, "CheckStatusHandler", " connect to router");
                activity.connectMobileToWifi();
            } else if (retryCount > 0) {
                AppLog.logInfo(activity.logTag, "CheckStatusHandler", " connect to router (retry) " + retryCount);
                activity.scheduleStatusCheck(activity.connectTimeoutMs);
            } else {
                // Only a message that arrives with the count at exactly 0 gets here.
                AppLog.logInfo(activity.logTag, "CheckStatusHandler", " to no device page ");
                activity.openFragment(new NoBabyCamFragment(), "Wizard_NoBabyCamView");
            }

            // The count drops on every active attempt, including the one that starts the scan.
            retryCount--;
            super.handleMessage(msg);
        }
    }

    @Override
    public void onPause() {
        // Every dialog is closed on pause so none stays attached to the window while the page is
        // hidden.
        if (progressDialog != null)
            progressDialog.dismiss();

        if (securityDialog != null) {
            securityDialog.dismiss();
        }

        if (encryptionDialog != null) {
            encryptionDialog.dismiss();
        }

        if (authDialog != null) {
            authDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        // The page shows only an OK button, which leads to `onOkClick`.
        getBottomBarConfig().mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
        getBottomBarConfig().okText = getResources().getString(ResIds.bottomBarOkText);
        return getBottomBarConfig();
    }
}
