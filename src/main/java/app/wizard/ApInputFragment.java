/*
 * Lets the user type the SSID and password of a device's access point, joins the phone to that
 * network and looks for a matching camera on it. OK queues a connect check on ConnectCheckHandler.
 * Each check either joins the network through connectToDevice, waits and rechecks, or starts DCP
 * discovery in scanForDevices once the phone is on the typed SSID with an IP. A discovered device
 * that matches a wizard camera entry has its server settings and model stored before the Wi-Fi
 * selection screen opens. A second path uploads router Wi-Fi settings in setWifiInfoAndConnect;
 * ResultHandler turns the outcome into a confirm dialog or into closeApMode, and SetupFlow status
 * codes from there pick the next screen. The pieces share the progress dialog, the retry count
 * inside ConnectCheckHandler, and selectedModel, which findTargetDevice sets and later steps read.
 */
package app.wizard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.camera.WirelessController;
import dcp.DcpController;
import dcp.DcpDevice;
import app.device.DeviceInfo;
import app.device.DeviceModel;
import app.dialog.CustomDialog;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.net.Response;
import app.net.ServerConfig;
import app.wifi.WifiUtil;

public class ApInputFragment extends BaseWizardFragment {
    final String logTag23 = "Wizard_ApInput";
    /**
     * Delay in milliseconds before a recheck, used after a legacy join attempt and while the
     * network has not yet given the phone an IP.
     */
    private final int connectTimeoutMs = 7000;
    /**
     * Check budget restored on each reset; ConnectCheckHandler lowers it by one per check message.
     */
    private final int maxRetries = 5;
    /**
     * Value stored under checkTypeKey in every check message; ConnectCheckHandler acts only on
     * messages carrying it.
     */
    private final int checkTypeConnect = 1990;
    private final int checkTypeScan = 1991;
    /**
     * Bundle key for the check type; ConnectCheckHandler reads the same literal "CheckType".
     */
    private final String checkTypeKey = "CheckType";

    private View rootView;
    /**
     * Camera entry matched by findTargetDevice; goToSelectWifi and saveDevice rely on it being set
     * before they run.
     */
    WizardConfig.CameraEntry selectedModel = null;
    private DcpController wirelessController;
    /**
     * Mode passed to supportsDirect when matching devices; onCreateView replaces it with a stored
     * OP_MODE value when one exists.
     */
    String operationMode = "manual";
    private EditText ssidInput;
    private EditText passwordInput;
    private CheckBox showPasswordCheck;
    private WifiManager wifiManager;
    DialogView connectingDialog;
    /**
     * Set once a discovered device has been saved, so later discovery callbacks in the same scan
     * save nothing more.
     */
    private boolean deviceFound;
    private ConnectCheckHandler connectHandler;
    CustomDialog alertDialog;
    boolean retryAllowed;
    private WizardConfig wizardData;
    private QrcSetupData.RouterWifiInfo routerWifiInfo;
    /**
     * Router password sent to the camera, taken from the text field of the alert dialog.
     */
    String wifiPassword;
    /**
     * These values are compared with routerWifiInfo.wpaVersion in setWifiInfoAndConnect.
     */
    private final int SEC_NONE = 9000;
    private final int SEC_TKIP = 9001;
    private final int SEC_AES = 9002;
    Handler resultHandler;
    SetupFlow babyCamController;
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Camera family chosen in saveDevice; it decides which security fields setWifiInfoAndConnect
     * fills, and stays NIPCA when no support check matches.
     */
    DeviceModel cameraType = DeviceModel.NIPCA;
    DeviceInfo wifiConfigInfo = null;
    WizardFlow cameraSettings;

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        getTitleBarConfig().title = getResources().getString(ResIds.resIdLowerW1);
        return getTitleBarConfig();
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        getBottomBarConfig().mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
        getBottomBarConfig().okText = getResources().getString(ResIds.resIdLowerZ0);
        return getBottomBarConfig();
    }

    private void initViews() {
        // Progress dialog kept open across connect checks, scans and uploads; every path
        // null-checks it before showing or dismissing it.
        connectingDialog = DeviceUtils.fetchDevices(getActivity(), "", 180000, null);
        ssidInput = (EditText) rootView.findViewById(ViewIds.ssidInput);
        passwordInput = (EditText) rootView.findViewById(ViewIds.passwordInput);
        showPasswordCheck = (CheckBox) rootView.findViewById(ViewIds.showPasswordCheck);
        // The password starts in the visible variation; the check box listener in createDialogs
        // switches it afterwards.
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // OK stays disabled until a text change makes isInputValid pass.
        setOkEnabled(false);

        ssidInput.addTextChangedListener(new TextWatcher() {
            private CharSequence previousText;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setOkEnabled(isInputValid());
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            private CharSequence previousText;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setOkEnabled(isInputValid());
            }
            });
        // Created with the full budget; OK and the dialog buttons reset it through setRetryCount
        // before queuing a check.
        connectHandler = new ConnectCheckHandler(this, maxRetries);
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        wirelessController = DcpController.getInstance(getActivity().getApplicationContext());

        // Reuses wizard configuration stored by earlier screens, falling back to an empty config
        // so later lookups have an object to read.
        Object o = getData("WizardLIBDataDef");
        if (o != null) {
            if (o instanceof WizardConfig) {
                wizardData = (WizardConfig) o;
            }
        }

        if (wizardData == null) {
            wizardData = new WizardConfig();
        }
        HostActivity hostActivity;
        // If the host activity is not a HostActivity the cast throws, the error is logged, and
        // none of the dialogs below are created.
        try {
            hostActivity = (HostActivity) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
            TunnelSettings.logStageA(logTag23, "initViews", e.getMessage());
            return;
        }
        // 初始化 AlertDialog
        alertDialog = DeviceUtils.sendRequest(hostActivity, getString(ResIds.resIdE),
                getString(ResIds.resIdY),
                getString(ResIds.resIdLowerE1),
                getString(ResIds.resIdX0),
                getString(ResIds.resIdLowerY1),
                new AlertButtonListener(), false);
        // 初始化 ConfirmDialog
        dcpScanDialog = DeviceUtils.sendAuthRequest(hostActivity,
                getString(ResIds.resIdJ),
                getString(ResIds.resIdW0),
                getString(ResIds.resIdS),
                getString(ResIds.resIdR),
                new CustomDialog.DialogActionListener() {

                    @Override
                    public void onViewClick(View v) {
                        // Shown when discovery finds no matching camera. One button closes the
                        // progress dialog; the other restores the budget and queues a new connect
                        // check after 10 ms.
                        dcpScanDialog.cancel();
                        if((int) v.getTag() == CustomDialog.TAG_ID_1701) {
                            if (connectingDialog != null)
                                connectingDialog.dismiss();
                        }
                        else if ((int) v.getTag() == CustomDialog.TAG_ID_1700) {
                            connectHandler.setRetryCount(maxRetries);
                            sendCheckMessage(10);
                            if (connectingDialog != null)
                                connectingDialog.show();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton checkBox, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                });
        apRetryDialog = DeviceUtils.sendAuthRequest(hostActivity,
                getString(ResIds.resIdJ),
                getString(ResIds.resIdW0),
                getString(ResIds.resIdQ),
                getString(ResIds.resIdU0),
                new CustomDialog.DialogActionListener() {

                    @Override
                    public void onViewClick(View v) {
                        // Shown when the checks run out. The retry button calls connectToDevice
                        // directly, and the progress dialog is shown again afterwards because
                        // connectToDevice dismisses it on most paths before returning.
                        apRetryDialog.cancel();
                        if((int) v.getTag() == CustomDialog.TAG_ID_1701) {
                            if (connectingDialog != null)
                                connectingDialog.dismiss();
                        }
                        else if ((int) v.getTag() == CustomDialog.TAG_ID_1700) {
                            if (connectingDialog != null && !connectingDialog.isShowing())
                                connectingDialog.show();
                            connectHandler.setRetryCount(maxRetries);
                            connectToDevice();
                            if (connectingDialog != null)
                                connectingDialog.show();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton checkBox, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                });
        deviceConnectedDialog = DeviceUtils.sendAuthRequest(hostActivity,
                getString(ResIds.resIdJ),
                getString(ResIds.resIdW0),
                getString(ResIds.resIdU),
                getString(ResIds.resIdT),
                new CustomDialog.DialogActionListener() {

                    @Override
                    public void onViewClick(View v) {
                        // Shown after the router settings upload reports back; the confirm button
                        // sends the settings again and the other button only closes the dialog.
                        deviceConnectedDialog.cancel();
                        if((int) v.getTag() == CustomDialog.TAG_ID_1701) {
                        }
                        else if ((int) v.getTag() == CustomDialog.TAG_ID_1700) {
                            setWifiInfoAndConnect();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton checkBox, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                });
    }

    /**
     * Turns off the device's AP mode, then hands the router credentials to SetupFlow, whose status
     * reports arrive in DeviceActionListener.
     */
    private void closeApMode() {
        Log.i("Wizard_Connecttowifi","closeAPMode");
        WirelessController.getInstance().disableApMode(new WirelessController.ApModeCallback() {
            @Override
            public void onResult(boolean success) {
                // The success flag is not checked: any response address and URL are copied into
                // connectionManager, and SetupFlow starts either way.
                Response response = WirelessController.getInstance().getResult();
                if (response != null){
                    connectionManager.setAddress(response.body);
                    connectionManager.setUrl(response.url, true);
                }
                Log.i("Wizard_Connecttowifi","connect to " + routerWifiInfo.ssid);
                DcpController baseInfo = DcpController.getInstance(getActivity());
                DcpDevice device = baseInfo.getDevice();
                babyCamController.setListener(new DeviceActionListener());
                babyCamController.setScanTimeout(300000);
                babyCamController.setDeviceInfo(device.getModel(), device.getLocation(), device.getAccount());
                // SetupFlow gets the same budget of maxRetries checks and a 300000 scan timeout
                // before its first check is queued after 10 ms.
                babyCamController.statusHandler.setRemainingChecks(maxRetries);
                babyCamController.scheduleCheck(routerWifiInfo.ssid, wifiPassword,
                        routerWifiInfo.securityType, 10);
            }
        });
    }

    /**
     * Joins the phone to the SSID and password typed here. Below API 29 it uses the legacy
     * WifiManager join, queues a check after connectTimeoutMs and returns with the progress dialog
     * still open. From API 29 it requests the network through ConnectivityManager and leaves the
     * next check to the callback. The progress dialog is dismissed on that path, on a null config
     * and on any exception.
     */
    private void connectToDevice() {
        try {
            WifiConfiguration config = WifiUtil.createWpaConfig(ssidInput.getText().toString(),
                    passwordInput.getText().toString());
            if (config != null && wifiManager != null) {
                if (android.os.Build.VERSION.SDK_INT < 29) {
                    WifiUtil.connectWifi(wifiManager, config);
                    sendCheckMessage(connectTimeoutMs);
                    return;
                }
                else {
                    String ssid = ssidInput.getText().toString();
                    String pass = passwordInput.getText().toString();
                    ConnectivityManager manager = getConnectivityManager();
                    // Only one callback stays registered: the previous request is withdrawn before
                    // a new one is made, so repeated retries do not pile up callbacks.
                    if (manager != null && networkCallback != null){
                        manager.unregisterNetworkCallback(networkCallback);
                        networkCallback = null;
                    }
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            // A successful join restores the full budget, so each join gets a
                            // fresh set of checks.
                            connectHandler.setRetryCount(maxRetries);
                            sendCheckMessage(10);
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            // On failure the request is withdrawn and the progress dialog closed;
                            // no retry is queued from here.
                            if (manager != null && networkCallback != null)
                                manager.unregisterNetworkCallback(networkCallback);
                            if (connectingDialog != null)
                                connectingDialog.dismiss();
                        }
                    };
                    WifiUtil.requestSpecifiedNetwork(manager, networkCallback, ssid, pass, 3);
                    // The callback is stored through setData so other screens can reach it.
                    setData("NetworkCallback", networkCallback);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            TunnelSettings.logStageA(logTag23, "connectToDevice", e.getMessage());
        }
        if (connectingDialog != null)
            connectingDialog.dismiss();
    }

    /**
     * Uploads the router SSID, password and security settings to the camera, with fields chosen by
     * cameraType, and keeps the progress dialog open until ResultHandler gets the result.
     */
    private void setWifiInfoAndConnect() {
        Log.i("Wizard_Connecttowifi","setWifiInfoToBabyCamAndConnectWifi");
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSsid(routerWifiInfo.ssid);
        deviceInfo.setWifiPassword(wifiPassword);
        QrcSetupData.RouterWifiInfo info = routerWifiInfo;
        int i = info.wpaVersion;
        // For ALPHA: "0" means no security (SEC_NONE or securityType 0), "1" means securityType 1, and "3"
        // covers every other case.
        if (cameraType == DeviceModel.ALPHA) {
            String securityMode = "0";
            if (i != SEC_NONE && info.securityType != 0) {
                if (info.securityType == 1)
                    securityMode = "1";
                else
                    securityMode = "3";
            }
            deviceInfo.setSecurityMode(securityMode);
        }
        else {
            // Example: wpaVersion SEC_TKIP with securityType 3 gives "TKIP". The AES test below
            // runs after this chain, so wpaVersion SEC_AES yields "AES" for any securityType, even
            // 0. A securityType other than 0 or 1, with a wpaVersion outside the three constants,
            // leaves the string empty.
            String encryption = "";
            if (i == SEC_NONE || info.securityType == 0)
                encryption = "none";
            else if (info.securityType == 1)
                encryption = "WEP";
            else if (i == SEC_TKIP)
                encryption = "TKIP";

            if (i == SEC_AES)
                encryption = "AES";
            deviceInfo.setEncryption(encryption);
        }

        int flag = info.encryptionType;
        // Only securityType 3 maps to a PSK name: "WPA2-PSK" with SEC_AES and "WPA-PSK" otherwise.
        // Every other securityType is sent as "open".
        String authType = "open";
        if (routerWifiInfo.securityType == 3) {
            authType = "WPA-PSK";
            if (i == SEC_AES) //Aes
                authType = "WPA2-PSK";
        }
        deviceInfo.setAuthType(authType);
        if (connectingDialog != null)
            connectingDialog.show();
        // onSuccess and onFailure both post 2902, which brings up the confirm dialog; only onError
        // posts 2901, which goes on to closeApMode. The response address is copied on success and
        // on error, not on failure.
        WirelessController.getInstance().applyWirelessConfig(deviceInfo, new WirelessController.WirelessSetCallback() {
            @Override
            public void onSuccess() {
                if (resultHandler != null)
                    resultHandler.sendEmptyMessage(2902);
                Response response = WirelessController.getInstance().getResult();
                if (response != null){
                    connectionManager.setAddress(response.body);
                    connectionManager.setUrl(response.url, true);
                }
            }

            @Override
            public void onFailure() {
                if (resultHandler != null)
                    resultHandler.sendEmptyMessage(2902);
            }

            @Override
            public void onError() {
                if (resultHandler != null)
                    resultHandler.sendEmptyMessage(2901);
                Response response = WirelessController.getInstance().getResult();
                if (response != null){
                    connectionManager.setAddress(response.body);
                    connectionManager.setUrl(response.url, true);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        wifiPollCount = 12;
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        retryAllowed = false;
        // initViews must run before createDialogs, because createDialogs attaches a listener to
        // the check box that initViews looks up.
        initViews();
        createDialogs();
        setOkEnabled(false);
        Object o = getData("OP_MODE");
        if (o != null) {
            operationMode = (String) o;
        }

        wifiConfigInfo = new DeviceInfo();
        resultHandler = new ResultHandler(this);
        cameraSettings = WizardFlow.getInstance(getActivity());

        // Without stored router info an empty RouterWifiInfo is used, so later field reads see
        // defaults instead of failing on null.
        o = getData("RouterWifiInfo");
        if (o != null && o instanceof QrcSetupData.RouterWifiInfo) {
            routerWifiInfo = (QrcSetupData.RouterWifiInfo) o;
        } else {
            routerWifiInfo = new QrcSetupData.RouterWifiInfo();
        }

        o = getData("WizardLIBDataDef");
        if (o != null) {
            if (o instanceof WizardConfig) {
                wizardData = (WizardConfig) o;
            }
        }

        if (wizardData == null) {
            wizardData = new WizardConfig();
        }
        // SetupFlow is built here, once per view, from the wizard config; closeApMode depends on
        // it existing.
        babyCamController = new SetupFlow(getActivity(), wizardData);
        babyCamController.setScreen(connectionManager);

        // Tip text is two strings joined by a newline, skipped when the layout has no tip view.
        TextView tips = rootView.findViewById(ViewIds.tipText);
        if (tips != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(ResIds.resIdLowerD0))
                    .append("\n")
                    .append(getString(ResIds.resIdLowerW));
            tips.setText(sb.toString());
        }
        return rootView;
    }

    /**
     * Wires the show-password check box only. Checked shows the password as plain text; unchecked
     * masks it. Each type change is followed by moving the cursor back to the end of the text.
     */
    private void createDialogs() {
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Editable text = passwordInput.getText();
                    Selection.setSelection(text, text.length());
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Editable text = passwordInput.getText();
                    Selection.setSelection(text, text.length());
                }
            }
        });
    }

    @Override
    public void onBackKey() {
        super.onBackKey();
    }

    /**
     * OK is allowed only with a non-empty SSID and a password of at least 8 characters. For
     * example, SSID "Cam" with "1234567" fails, while "12345678" passes.
     */
    public boolean isInputValid() {
        String userInput = ssidInput.getText().toString();
        String passwordInput = this.passwordInput.getText().toString();

        if (userInput.length() == 0) {
            return false;
        }
        return passwordInput.length() >= 8;
    }

    /**
     * Queues one connect check on ConnectCheckHandler after delay milliseconds; each call adds a
     * separate message and does not replace pending ones.
     */
    public void sendCheckMessage(int delay) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt(checkTypeKey, checkTypeConnect);
        msg.setData(data);
        connectHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Looks through the discovered devices for the first configured one whose model matches a
     * wizard camera entry that supportsDirect the operation mode. Matching first tries an exact
     * model plus sameVariant, or findSameModelEntry when the location contains "B", and then falls
     * back to any entry with the same model. selectedModel keeps the last entry tried, which
     * saveDevice and goToSelectWifi read. Returns null when no camera list is loaded or nothing
     * matches.
     */
    public DcpDevice findTargetDevice() {
        ArrayList<DcpDevice> list = wirelessController.getDevices();
        if (wizardData.cameras != null) {
            for (DcpDevice device : list) {
                String  model = device.getModel();
                String  ver = device.getLocation();
                Log.d("wizard_apinput", " model " + model + " ver " + ver);
                if (device.isConfigured()) {
                    // Reset for each device so a match made for an earlier device cannot carry
                    // over.
                    selectedModel = null;
                    for (WizardConfig.CameraEntry entry : wizardData.cameras) {
                        Log.d("wizard_apinput", " model " + entry.model + " ver " + entry.hardware + " category " + entry.type);
                        if (model.equals(entry.model) && entry.sameVariant(model, ver)) {
                            selectedModel = entry;
                            break;
                        }
                        else if (ver.contains("B")) {
                            selectedModel = entry.findSameModelEntry(model, ver, entry);
                            if (selectedModel != null)
                                break;
                        }
                    }
                    if (selectedModel == null) {
                        for (WizardConfig.CameraEntry entry : wizardData.cameras) {
                            Log.d("wizard_apinput", " model " + entry.model + " ver " + entry.hardware + " category " + entry.type);
                            if (model.compareTo(entry.model) == 0) {
                                Log.i("wizard_apinput", ">>>>>>>>>>>> model " + entry.model + " ver " + entry.hardware + " category " + entry.type);
                                selectedModel = entry;
                                break;
                            }
                        }
                    }
                    if (selectedModel != null && selectedModel.supportsDirect(operationMode))
                        return device;
                }
            }
        }
        return null;
    }

    /**
     * Moves on only when a camera entry was matched; otherwise it just closes the progress dialog.
     */
    public void goToSelectWifi() {
        if (connectingDialog != null) {
            connectingDialog.dismiss();
        }
        if (selectedModel != null) {
            connectionManager.trackStep(14);
            WifiSelectFragment nextScreen = new WifiSelectFragment();
            openFragment(nextScreen, "Wizard_SelectWifi");
        }
    }

    /**
     * Starts DCP discovery on the device network. A matching device is saved at most once, either
     * as soon as discovery reports it or when discovery finishes.
     */
    public void scanForDevices() {
        deviceFound = false;
        wirelessController.startDiscoveryWithTimeout(new DcpController.DiscoveryListener() {
            @Override
            public void onDiscovered() {
                Log.d("onAddDCPDevices", " ");
                DcpDevice targetDevice = findTargetDevice();
                // Each discovery event reruns the match, and deviceFound blocks a second save once
                // a device has been taken.
                if (targetDevice != null && !deviceFound) {
                    Log.d("onAddDCPDevices", " find device");
                    connectionManager.setController(wirelessController);
                    // Discovery is stopped and the controller disconnected before saving, so this
                    // scan sends no further events.
                    DcpController.getInstance(getActivity()).stopScanBabyCam();
                    DcpController.getInstance(getActivity()).disconnect();
                    deviceFound = true;
                    wirelessController.setDevice(targetDevice);
                    saveDevice(targetDevice);
                }
            }

    // Builds an HTTPS-only ServerConfig for the device with user admin, stores the camera family
    // and the device for later screens, and then moves on to Wi-Fi selection.
    private void saveDevice(DcpDevice targetDevice) {
        try {
            TunnelSettings.logStageA(logTag23, "saveData", " set wirelesscontroller ip = " + targetDevice.getIp());
            ServerConfig config1 = new ServerConfig();
            config1.username = "admin";
            config1.host = targetDevice.getIp();
            // Port parsing has its own try block, so a non-numeric port leaves the default ports
            // in the config and the save continues.
            try {
                config1.port = Integer.valueOf(targetDevice.getHttpPort());
                config1.httpsPort = Integer.valueOf(targetDevice.getHttpsPort());
            } catch (Exception e) {
                e.printStackTrace();
            }
            config1.password = targetDevice.getPassword();
            config1.protocol = ServerConfig.Protocol.ONLY_HTTPS;
            WirelessController.getInstance().setServerConfig(config1);
            // The family checks run in the order 302, 303, 304, and the first one that accepts the
            // device id wins; if none does, cameraType keeps its earlier value.
            if (selectedModel != null) {
                if (selectedModel.supportsMode302(targetDevice.getDeviceId())) {
                    WirelessController.getInstance().setModel(DeviceModel.NIPCA);
                    cameraType = DeviceModel.NIPCA;
                }
                else if (selectedModel.supportsMode303(targetDevice.getDeviceId())) {
                    WirelessController.getInstance().setModel(DeviceModel.ALPHA);
                    cameraType = DeviceModel.ALPHA;
                }
                else if (selectedModel.supportsMode304(targetDevice.getDeviceId())) {
                    WirelessController.getInstance().setModel(DeviceModel.APPRO);
                    cameraType = DeviceModel.APPRO;
                }
            }
            setData("CAMERA_TYPE", cameraType);

            setData("AttachDevice", targetDevice);
            goToSelectWifi();
        }catch (Exception e) {
            e.printStackTrace();
            TunnelSettings.logStageA(logTag23, "saveData", e.getMessage());
        }
    }

            @Override
            public void onDiscoveryDone() {
                // Runs only when onDiscovered saved nothing, and makes one last match attempt
                // against the final device list.
                if (!deviceFound) {
                    connectionManager.setController(wirelessController);
                    DcpDevice targetDevice = findTargetDevice();
                    if (targetDevice == null) {
                        // 沒有掃到設備，彈出重試視窗
                        Log.d("onScanFinish", " can't find device");
                        // With no match, a TIMEOUT error is tracked, scanning is stopped and the
                        // retry dialog is offered.
                        connectionManager.trackError("TIMEOUT");
                        DcpController.getInstance(getActivity()).stopScanBabyCam();
                        DcpController.getInstance(getActivity()).disconnect();
                        dcpScanDialog.show();
                    } else {
                        Log.d("onScanFinish", " find device");
                        wirelessController.setDevice(targetDevice);
                        saveDevice(targetDevice);
                    }
                }
            }
        }, 0);
        // This runs right after discovery starts, not when it ends, so it records whatever address
        // the controller holds at that moment.
        connectionManager.setAddress(wirelessController.getDeviceAddress());
    }

    /**
     * When mobile data is active, the back-confirm dialog is shown and nothing starts. Otherwise
     * the first connect check runs after 10 ms with the full budget.
     */
    @Override
    protected void onOkClick() {
        if (WifiUtil.isMobileConnected(getActivity()) && backConfirmDialog != null) {
            backConfirmDialog.show();
            return;
        }
        if (connectingDialog != null)
            connectingDialog.show();
        connectHandler.setRetryCount(maxRetries);
        sendCheckMessage(10);
    }

    /**
     * Stops scanning and pauses the check handler, so delayed checks that fire while paused are
     * dropped. onResume does not unpause the handler; only setRetryCount does, through OK or the
     * retry dialogs.
     */
    @Override
    public void onPause() {
        if (connectingDialog != null)
            connectingDialog.dismiss();
        if (wirelessController != null) {
            wirelessController.stopScanBabyCam();
            wirelessController.disconnect();
        }
        if (connectHandler != null)
            connectHandler.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isWeightedLayoutEnabled() {
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.apInput;
    }

    /**
     * Handles the router password dialog. The confirm button reads the typed password and uploads
     * the router settings; the other button opens the device list dialog only when retryAllowed is
     * set.
     */
    private class AlertButtonListener implements CustomDialog.DialogListener {
        @Override
        public void onViewClick(View v) {
            alertDialog.cancel();
            if((int) v.getTag() == CustomDialog.TAG_ID_1701)
            {
                if (retryAllowed)
                    deviceListDialog.show();
            }
            else if ((int) v.getTag() == CustomDialog.TAG_ID_1700) {
                try {
                    EditText editText = (EditText) alertDialog.findViewByTag(CustomDialog.TAG_ID_1703);
                    // If the field cannot be read, the previous wifiPassword is kept and the
                    // upload still runs.
                    wifiPassword = editText.getText().toString();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    TunnelSettings.logStageA(logTag23, "onAlertBtnClick", e.getMessage());
                }
                setWifiInfoAndConnect();
            }
        }

        @Override
        public void afterTextChanged2(Editable editable) {
            // The confirm button is enabled only while the password text is non-empty.
            View v = alertDialog.findViewByTag(CustomDialog.TAG_ID_1700);
            if (v != null)
                v.setEnabled(editable.toString().length() > 0);
        }

        @Override
        public void onCheckedChange(CompoundButton checkBox, boolean isChecked) {

        }

        @Override
        public void beforeTextChanged2(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onTextChanged2(CharSequence charSequence, int i, int i1, int i2) {

        }

    }

    /**
     * Passes results of the router settings upload back to the fragment through a weak reference,
     * so the handler does not keep the fragment alive. 2902 replaces the progress dialog with the
     * confirm dialog, and 2901 calls closeApMode. Exceptions are logged and swallowed.
     */
    static class ResultHandler extends Handler {

        private final WeakReference activityRef;

        public ResultHandler(ApInputFragment activity) {
            activityRef = new WeakReference<ApInputFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ApInputFragment activity = (ApInputFragment) activityRef.get();
            try {
                int id = msg.what;
                switch (id) {
                    case 2902: {
                        if(activity.connectingDialog != null) {
                            activity.connectingDialog.dismiss();
                        }
                        activity.deviceConnectedDialog.show();
                    }
                    break;
                    case 2901: {
                      activity.closeApMode();
                    }
                    break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                TunnelSettings.logStageA(activity.logTag23, "MSGHandler", e.getMessage());
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Runs the connect-and-verify loop. Each check shows the progress dialog first. On the typed
     * SSID it scans once an IP exists, or rechecks after connectTimeoutMs; on any other network,
     * or none, it calls connectToDevice; once the budget reaches 0 it shows the retry dialog. The
     * budget drops by one per check, so after setRetryCount(5) the checks see 5, 4, 3, 2 and 1,
     * and the sixth sees 0 and gives up.
     */
    static class ConnectCheckHandler extends Handler {
        private int retryCount = 5;
        private boolean paused = false;
        private final WeakReference activityRef;

        public ConnectCheckHandler(ApInputFragment activity, int maxRetriedCount) {
            activityRef = new WeakReference<ApInputFragment>(activity);
            retryCount = maxRetriedCount;
            paused = false;
        }

        public void resume() {
            paused = false;
        }

        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            resume();
        }

        public void pause() {
            paused = true;
        }

        @Override
        public void handleMessage(Message msg) {
            // While paused, messages are dropped and the retry count is left as it is.
            if (paused)
                return;

            ApInputFragment activity = (ApInputFragment) activityRef.get();
            int n = msg.getData().getInt("CheckType");
            if (n == activity.checkTypeConnect) {
                if (activity.connectingDialog != null && !activity.connectingDialog.isShowing())
                    activity.connectingDialog.show();
                WifiInfo wifiInfo = activity.wifiManager.getConnectionInfo();
                String ssid = wifiInfo.getSSID();
                String ip = DeviceUtils.intToIp(wifiInfo.getIpAddress());
                if (WifiUtil.isConnectedToAp(activity.wifiManager) && retryCount > 0) {
                    String strSSID = activity.ssidInput.getText().toString();
                    // Wi-Fi SSIDs come back wrapped in double quotes, so quotes are stripped from
                    // both sides before comparing; for example "\"CamAP\"" becomes CamAP.
                    ssid = ssid.replace("\"", "");
                    strSSID = strSSID.replace("\"", "");
                    TunnelSettings.logStageA(activity.logTag23, "handleMessage", "wifi ssid = " + ssid + "  strSSID = " + strSSID + "  ip=  " + ip);
                    if (ssid != null && ssid.compareTo(strSSID) == 0) {
                        // With mobile data active, the back-confirm dialog is shown and this check
                        // returns before the retry count is lowered.
                        if (WifiUtil.isMobileConnected(activity.getActivity())) {
                            if (activity.connectingDialog != null)
                                activity.connectingDialog.dismiss();
                            if (activity.backConfirmDialog != null) {
                                activity.backConfirmDialog.show();
                                return;
                            }
                        }
                        TunnelSettings.logStageA(activity.logTag23, "handleMessage", " connect to device success & scan device");

                        // An empty IP means no address yet, so the check repeats after
                        // connectTimeoutMs instead of scanning.
                        if (ip.length() > 0) {
                            activity.setData("DEVICE_APMODE_IP", ip);
                            activity.scanForDevices();
                        }
                        else {
                            activity.sendCheckMessage(activity.connectTimeoutMs);
                        }
                    }
                    else {
                        TunnelSettings.logStageA(activity.logTag23, "handleMessage", " connect to device");
                        activity.connectToDevice();
                    }
                }
                else if (!WifiUtil.isConnectedToAp(activity.wifiManager) && retryCount > 0) {
                    TunnelSettings.logStageA(activity.logTag23, "handleMessage", " connect to device");
                    activity.connectToDevice();
                }
                else if (retryCount > 0) {
                    TunnelSettings.logStageA(activity.logTag23, "handleMessage", " connect to device(retry) " + retryCount);
                    activity.sendCheckMessage(activity.connectTimeoutMs);
                }
                else {
                    TunnelSettings.logStageA(activity.logTag23, "handleMessage", " can't connect to device");
                    if (activity.connectingDialog != null)
                        activity.connectingDialog.dismiss();
                    activity.apRetryDialog.show();
                }
                retryCount--;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Receives SetupFlow status codes after closeApMode. Every report first saves SetupFlow's
     * current Wi-Fi config as ConnRouterConfig when one exists. Codes 9001, 9003 and 9004 are
     * ignored. 9002 and 9006 lead to the no-camera screen, and 9006 also stops setup. 9005 stops
     * setup and, when handed a DcpDevice, records it and opens the device password step.
     */
    private class DeviceActionListener implements SetupFlow.StatusListener {
        @Override
        public void onStatus(int numCode, Object data) {
            WifiConfiguration config = babyCamController.getWifiConfig();
            if (config != null)
                setData("ConnRouterConfig", config);
            switch (numCode) {
                case 9001:
                    break;

                case 9003:
                case 9004:
                    break;

                case 9002: {
                    if (connectingDialog != null)
                        connectingDialog.dismiss();
                    NoBabyCamFragment nextScreen = new NoBabyCamFragment();
                    openFragment(nextScreen, "Wizard_NoBabyCamView");
                }
                break;

                case 9005:{
                    if (connectingDialog != null)
                        connectingDialog.dismiss();
                    if (babyCamController != null)
                        babyCamController.stopSetup();
                    if (data != null && data instanceof DcpDevice) {
                        DcpDevice device = (DcpDevice) data;
                        wirelessController.setDevice(device);
                        cameraSettings.setDeviceInfo(device);
                        connectionManager.trackStep(16);
                        DevicePasswordWizard nextScreen = new DevicePasswordWizard();
                        openFragment(nextScreen, "Wizard_SetDevicePassword");
                    }
                }
                break;
                case 9006: {
                    if (connectingDialog != null)
                        connectingDialog.dismiss();
                    if (babyCamController != null)
                        babyCamController.stopSetup();
                    NoBabyCamFragment nextScreen = new NoBabyCamFragment();
                    openFragment(nextScreen, "Wizard_NoBabyCamView");
                }
                break;
            }
        }
    }

}
