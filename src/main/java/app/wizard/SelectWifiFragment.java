/*
 * Runs the Wi-Fi selection step of a setup wizard. It gets the access-point list from a device
 * over BLE, lets the user pick a network and enter a password, sends those credentials to the
 * device, then moves the phone onto the same network and looks for the device there. Control runs
 * from onCreateView (or the toolbar's right button) into requestWifiList, then through onEvent as
 * BLE replies arrive, then from onOkClick into connectSelectedRouter. After the device reports its
 * Wi-Fi state, WifiStatusHandler polls the phone's own connection, calling connectMobileToWifi
 * until the SSIDs match, and then startDeviceScan runs a discovery that opens the device-password
 * screen or shows the error dialog. Three Handler subclasses hold the fragment weakly and carry
 * these steps onto the thread that created them, while the static apList and retryCount are shared
 * by every instance.
 */
package app.wizard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ble.ApListParser;
import app.ble.BleController;
import app.ble.BleDevice;
import app.ble.EventListener2;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.host.PullRefreshListFragment;
import app.log.AppLog;
import app.wifi.WifiUtil;
import dcp.DcpController;
import dcp.DcpDevice;

/**
 * SelectWifiFragment - BLE WiFi network selection screen
 * Displays scanned WiFi list, sends selection to device, waits for connection result
 */
public class SelectWifiFragment extends BaseListWizardFragment implements EventListener2, DialogFactory.TimeoutCallback {
    /**
     * Raw access-point maps as received from the device, with keys such as ssid, mode, security,
     * encryption and signal; connectSelectedRouter adds key. Because it is static, it outlives the
     * fragment and is shared by every instance. onCreateView reloads it from the "BleApListData"
     * entry, and a BLE failure other than a Wi-Fi set or query clears it.
     */
    private static ArrayList apList;
    /**
     * Retry budget for WifiStatusHandler, also static and shared. The handler's constructor sets
     * it to maxRetries, each status check that runs lowers it by one, and the timeout and
     * exhaustion paths reset it to 5.
     */
    private static int retryCount = 5;

    private View	rootView14;
    /**
     * Row index waiting on the password dialog; it becomes selectedIndex only when the dialog's
     * TAG_ID_1700 view is clicked. -1 means none.
     */
    private int pendingIndex;
    private WizardConfig wizardConfig;
    private BleController bleController;
    private DcpController scanManager;

    private WifiListAdapter adapter;
    /**
     * Display rows built by refreshApList: one map per AP with the decoded ssid and the lock and
     * signal drawable ids, plus one trailing extra row. Indices line up with apList for every row
     * but that last one.
     */
    List wifiItems = new ArrayList();   // data source, flat HashMap list
    /**
     * The apList map chosen in connectSelectedRouter. WifiStatusHandler and connectMobileToWifi
     * read its ssid and security from here, so it must be set before a status check runs.
     */
    private HashMap selectedAp;                 // currently selected AP

    private ListView listView2;
    private WifiManager wifiManager;
    /**
     * Set by onPause and onTimeout. ScanHandler checks it, so a delayed list request posted by
     * onCreateView does nothing once the screen has been left.
     */
    private boolean paused;
    private ScanHandler initHandler;

    /**
     * Guards the discovery callbacks: the first match sets it, and any later onDiscovered or
     * onDiscoveryDone returns at once, so the next screen is opened at most once per scan.
     */
    private boolean deviceFound;
    /**
     * Password typed in the password dialog; it starts as an empty string in onCreateView. It is
     * copied into the AP map as "key" and is used to build the phone-side Wi-Fi configuration.
     */
    private String password;
    /**
     * Confirmed row index, -1 for none. The adapter draws the selected marker for this row, and
     * onOkClick uses it to choose between connecting and the manual screen.
     */
    private int selectedIndex;

    private DialogView progressDialog;
    private CustomDialog passwordDialog;
    private CustomDialog errorDialog;
    private Handler messageHandler;
    /**
     * Passwords keyed by the SSID exactly as stored in apList, before URL decoding; the password
     * dialog fills it.
     */
    private HashMap savedPasswords;
    /**
     * PIN sent over BLE to unlock the device before the list is requested. onCreateView replaces
     * it with the "pincode" fragment argument when arguments exist.
     */
    private String defaultPin = "123456";  // default PIN for BLE unlock
    /**
     * Delay in milliseconds before re-checking the phone's connection after a connectWifi call
     * below API 29.
     */
    protected final int wifiTimeout = 7000;
    protected final int maxRetries = 5;
    final String tag = "Wizard_BLE_SelectWifi";
    /**
     * Callback from the last network request on API 29 and above, kept so it can be unregistered
     * before a new request is made.
     */
    ConnectivityManager.NetworkCallback networkCallback;
    protected WifiStatusHandler statusHandler;

    /**
     * Runs when the device reports its Wi-Fi state (message 2901); the 50 ms delay lets the first
     * status check start almost at once.
     */
    private void scheduleStatusCheck() {
        delayStatusCheck(50);
    }

    /**
     * Starts the BLE exchange that yields the AP list. It registers this fragment as listener and
     * sends the unlock PIN; the list itself arrives later through onEvent, after MSG_UNLOCK_OK
     * leads to enableDevice. Nothing is sent if there is no controller, no device, or the device
     * is not connected, yet the progress dialog is still shown.
     */
    private void requestWifiList() {
        AppLog.logStageA(tag, "getBleWirelessList", "getBleWirelessList");

        if (progressDialog != null) {
            progressDialog.showProgress();
        }

        // The controller is re-read from the shared "BleCrrl" entry and re-attached as listener on
        // every call, because disconnectBle detaches this fragment after each exchange.
        bleController = (BleController) getData("BleCrrl");
        if (bleController != null) {
            bleController.setListener(this);

            BleDevice pDevice = bleController.getDevice();
            if (pDevice != null) {
                if (pDevice.isConnected()) {
                    connectionManager.log("BLE unlockDevice");
                    bleController.sendPassword(defaultPin);
                }
            }
        }
    }

    /**
     * Sends the chosen network's credentials to the device over BLE. It reads the AP at
     * selectedIndex and stores the typed password in that map under "key", which changes the
     * shared apList entry. It then decodes the URL-encoded SSID and passes mode, security,
     * encryption and key on unchanged. The result comes back in onEvent as MSG_CONNECT_WIFI_OK or
     * MSG_TIMEOUT, and any exception, including an out-of-range index, is caught and only printed.
     */
    private void connectSelectedRouter() {
        try {
            selectedAp = (HashMap) apList.get(selectedIndex);

            // An entry without an SSID is skipped silently, before any progress dialog is shown.
            if (selectedAp == null || selectedAp.get("ssid") == null) {
                return;
            }

            AppLog.logStageA(tag, "setBleToRouterAndConnectWifi", "setBleToRouterAndConnectWifi");

            selectedAp.put("key", password);

            if (progressDialog != null) {
                progressDialog.setMessage(getString(ResIds.resIdO));
                progressDialog.showProgress();
            }

            bleController = (BleController) getData("BleCrrl");
            if (bleController != null) {
                bleController.setListener(this);

                BleDevice pDevice = bleController.getDevice();
                if (pDevice != null) {
                    if (pDevice.isConnected()) {
                        String ssid = (String) selectedAp.get("ssid");

                        try {
                            // If decoding fails, the still-encoded SSID is sent as is.
                            ssid = URLDecoder.decode(ssid, "utf-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String ssid_mode = (String) selectedAp.get("mode");
                        String ssid_secury = (String) selectedAp.get("security");
                        String ssid_encry = (String) selectedAp.get("encryption");
                        String ssid_password = (String) selectedAp.get("key");

                        String strLog = "BLE setWiFiSetting:ssid=" + ssid + " mode=" + ssid_mode + " secury=" + ssid_secury + " encry=" + ssid_encry;
                        connectionManager.log(strLog);
                        bleController.setWifiSettings(ssid, ssid_mode, ssid_secury, ssid_encry, ssid_password);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends one BLE exchange from this screen's side. It detaches the listener, so later events no
     * longer reach onEvent, and hides the progress dialog; the BLE link itself is not released
     * here.
     */
    private void disconnectBle() {

        if (bleController != null) {
            bleController.removeListener(this);
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Rebuilds wifiItems from apList and hands it to the adapter. For each AP it decodes the SSID,
     * picks a lock icon and maps the signal percentage to one of four drawables. It then appends
     * one extra row whose lock and signal are 0, so both icons stay hidden. A null apList is
     * replaced by an empty list, so the screen then shows only that extra row.
     */
    private void refreshApList() {
        if (apList == null) {
            apList = new ArrayList();
        }

        wifiItems.clear();

        for (int wifiIdx = 0; wifiIdx < apList.size(); wifiIdx++) {
            HashMap<String, Object> wifiAp = new HashMap<>();
            Integer lockDrawable = ImageRes.lockResId;
            int signalDrawable;

            HashMap wifiAPInfo = (HashMap) apList.get(wifiIdx);
            String ssidHex = (String) wifiAPInfo.get("ssid");
            String ssidPlain;

            try {
                // On a decode failure the raw SSID string is shown.
                ssidPlain = URLDecoder.decode(ssidHex, "utf-8");
            } catch (Exception decodeError) {
                decodeError.printStackTrace();
                ssidPlain = ssidHex;
            }

            Integer lockIcon = lockDrawable;
            String encryptionStr = (String) wifiAPInfo.get("encryption");

            try {
                // Encryption values "0", "none" or "null" mark an open network. A missing value
                // throws a NullPointerException, which the catch also turns into an open row.
                if (encryptionStr.equals("0") || encryptionStr.equals("none") || encryptionStr.equals("null")) {
                    lockIcon = 0;
                }
            } catch (Exception decodeError) {
                decodeError.printStackTrace();
                lockIcon = 0;
            }

            int signalStrength;
            try {
                // A missing or non-numeric signal falls back to 0, and so to the weakest icon.
                signalStrength = Integer.valueOf((String) wifiAPInfo.get("signal"));
            } catch (Exception parseError) {
                parseError.printStackTrace();
                signalStrength = 0;
            }

            // Bands are 0..25 weak, 26..50 mid, 51..75 strong and above 75 full; for example "60"
            // gives signalStrongRes and "90" gives signalFullRes.
            if (signalStrength <= 25) {
                signalDrawable = ImageRes.signalWeakRes;
            } else if (signalStrength <= 50) {
                signalDrawable = ImageRes.signalMidRes;
            } else if (signalStrength <= 75) {
                signalDrawable = ImageRes.signalStrongRes;
            } else {
                signalDrawable = ImageRes.signalFullRes;
            }

            wifiAp.put("ssid", ssidPlain);
            wifiAp.put("lock", lockIcon);
            wifiAp.put("signal", signalDrawable);
            wifiItems.add(wifiAp);
        }

        // This row sits at index apList.size(). Selecting it and pressing OK fails the bound check
        // in onOkClick and opens the manual connection screen.
        HashMap<String, Object> hiddenOption = new HashMap<>();
        hiddenOption.put("ssid", getString(ResIds.resIdLowerQ));
        hiddenOption.put("lock", 0);
        hiddenOption.put("signal", 0);
        wifiItems.add(hiddenOption);

        // The adapter is created once; later rebuilds swap its list reference and notify it, so
        // the ListView redraws.
        if (adapter == null) {
            adapter = new WifiListAdapter(getActivity(), wifiItems);
        } else {
            adapter.updateList(wifiItems);
        }
    }

    @Override
    protected void onLeftButtonClick() {}

    @Override
    protected void onLeftButtonClick2() {}

    @Override
    protected void onRightButtonClick() {
        // The right toolbar icon requests the AP list over BLE again.
        requestWifiList();
    }

    @Override
    protected void onRightButtonClick2() {}

    @Override
    protected void onOkClick() {
        // Example: with 3 APs, rows 0..2 connect, while row 3 (the extra row) or -1 fall through
        // to the manual screen.
        if (selectedIndex >= 0
                && apList != null && selectedIndex < apList.size()) {
            // User selected a WiFi network — save it and connect
            Object selectedWifi = apList.get(selectedIndex);
            setData("SelectWireless", selectedWifi);
            connectSelectedRouter();
        } else {
            // No network from the list selected — go to the manual connection screen
            connectionManager.setStep(14);
            openFragment(new BleWifiConnectFragment(), "Wizard_BLE_ConnectToWifi");
        }
    }

    @Override
    public void onRefresh() {}

    /**
     * Shows the progress message and posts message 1 to WifiStatusHandler after aTimeout ms; each
     * check that runs spends one unit of retryCount. It is called with 50 ms for the first check,
     * 10 ms when a requested network becomes available on API 29 and above, and wifiTimeout after
     * a connectWifi call on older versions.
     */
    public void delayStatusCheck(int aTimeout) {
        if (progressDialog != null) {
            progressDialog.setMessage(getString(ResIds.resIdLowerG));
        }
        statusHandler.sendEmptyMessageDelayed(1, aTimeout);
    }

    /**
     * Reports whether DCP discovery has found the device that was set up over BLE and, if so,
     * stores it as "AttachDevice". Matching removes colons from both sides and ignores case, so an
     * account "AA:BB:CC:DD:EE:FF" matches a modelName of "aabbccddeeff". It returns false when the
     * BLE controller holds no device.
     */
    public boolean isTargetDeviceFound() {
        List deviceList = scanManager.getDevices();

        if (((BleController) getData("BleCrrl")).getDevice() == null) {
            return false;
        }

        BleDevice.DeviceInfo deviceInfo = (BleDevice.DeviceInfo) getData("BleDeviceInfo");
        String strMac = "";
        if (deviceInfo != null) {
            strMac = deviceInfo.modelName.replace(":", "");
        }

        for (int i = 0; i < deviceList.size(); i++) {
            DcpDevice device = (DcpDevice) deviceList.get(i);
            if (device.getAccount().replace(":", "").compareToIgnoreCase(strMac) == 0) {
                setData("AttachDevice", deviceList.get(i));
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackKey() {
        navigateBack();
    }

    @Override
    protected boolean isTopBarVisible() {
        return true;
    }

    /**
     * Builds both dialogs for this view. The password dialog is wired to PasswordDialogListener,
     * and the error dialog's TAG_ID_1700 view sends the credentials again through
     * connectSelectedRouter. If the activity is not a HostActivity, the cast throws, the exception
     * is caught, and neither dialog is built.
     */
    protected void showDialogs() {
        HostActivity activity;
        try {
            activity = (HostActivity) getActivity();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // PASSWORD DIALOG
        passwordDialog = DeviceUtils.sendRequest(activity,
                getString(ResIds.resIdE),
                getString(ResIds.resIdY),
                getString(ResIds.resIdLowerE1),
                getString(ResIds.resIdX0),
                getString(ResIds.resIdLowerY1),
                new PasswordDialogListener(),
                false);

        // Disable the OK button until the user types a password
        View okBtn = passwordDialog.findViewByTag(CustomDialog.TAG_ID_1700);
        // The TAG_ID_1700 view starts disabled, and afterTextChanged2 enables it once the field
        // holds text, so an empty password cannot be confirmed.
        if (okBtn != null) {
            okBtn.setEnabled(false);
        }

        // ERROR DIALOG
        errorDialog = DeviceUtils.sendAuthRequest(activity,
                getString(ResIds.resIdJ),
                getString(ResIds.resIdW0),
                getString(ResIds.resIdU),
                getString(ResIds.resIdT),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View clickedView) {
                        // The dialog closes on every click; only the TAG_ID_1700 view starts a
                        // retry.
                        errorDialog.cancel();
                        if (((Integer) clickedView.getTag()).intValue() != CustomDialog.TAG_ID_1701) {
                            if (((Integer) clickedView.getTag()).intValue() == CustomDialog.TAG_ID_1700) {
                                connectSelectedRouter();
                            }
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id) {}

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {}
                });
    }

    /**
     * Moves the phone onto the network just sent to the device, so the device can be found there
     * afterwards. A security value of "0" gives an open configuration, "1" gives WEP and anything
     * else gives WPA; the configuration is also stored as "ConnRouterConfig". On API 29 and above,
     * a network request is made through WifiUtil with a callback; otherwise WifiUtil.connectWifi
     * is called. Either way the next status check gets scheduled, and exceptions are caught and
     * printed.
     */
    public void connectMobileToWifi() {
        AppLog.logStageA(tag, "mobileConnectWifi", "mobileConnectWifi");
        try {
            if (selectedAp != null && selectedAp.size() != 0) {
                String secury_mode = (String) selectedAp.get("security");
                 String strSSID = "";

                try {
                    strSSID = (String) selectedAp.get("ssid");
                    strSSID = URLDecoder.decode(strSSID, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                WifiConfiguration config=null;
                // A null security value throws here and is caught by the outer handler, so no
                // connection is attempted.
                if (secury_mode.compareToIgnoreCase("0") == 0) {
                    config = WifiUtil.createOpenConfig(strSSID);
                } else if (secury_mode.compareToIgnoreCase("1") == 0) {
                    config = WifiUtil.createWepConfig(strSSID , password);
                } else {
                    config = WifiUtil.createWpaConfig(strSSID, password);
                }
                setData("ConnRouterConfig", config);

                if (config != null && wifiManager != null) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        final ConnectivityManager connectivityManager = getConnectivityManager();

                        // Any earlier callback is unregistered first, so only the newest request
                        // stays registered.
                        if (connectivityManager != null && networkCallback != null){
                            connectivityManager.unregisterNetworkCallback(networkCallback);
                            networkCallback = null;
                        }

                        networkCallback = new ConnectivityManager.NetworkCallback() {

                            @Override
                            public void onAvailable(Network network) {
                                super.onAvailable(network);
                                // Once the requested network is up, the status check runs after 10
                                // ms to confirm the SSID and move on to discovery.
                                delayStatusCheck(10);
                            }

                            @Override
                            public void onUnavailable() {
                                super.onUnavailable();
                                // When no network could be provided, the callback is unregistered
                                // and the progress dialog hidden; no error dialog is shown from
                                // here.
                                if (connectivityManager != null && networkCallback != null){
                                    connectivityManager.unregisterNetworkCallback(networkCallback);
                                }
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        };
                        // Integer.valueOf needs a numeric security value; anything else throws and
                        // is caught below. The callback is also stored under "NetworkCallback" in
                        // shared data.
                        WifiUtil.requestSpecifiedNetwork(connectivityManager, networkCallback, strSSID, password, Integer.valueOf(secury_mode));
                        setData("NetworkCallback", networkCallback);
                    } else {
                        WifiUtil.connectWifi(wifiManager, config);
                        // No result is reported back on this path, so the check waits wifiTimeout
                        // (7000 ms) before polling.
                        delayStatusCheck(wifiTimeout);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        BottomBarFragment.BottomBarConfig config = new BottomBarFragment.BottomBarConfig();
        config.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
        // Only an OK button is shown; onOkClick handles it.
        config.okText = getResources().getString(ResIds.resIdLowerZ0);
        return config;
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.title = getResources().getString(ResIds.resIdZ0);
        config.rightIconRes = ImageRes.rightIcon;
        return config;
    }
    @Override
    protected PullRefreshListFragment.ListPageConfig createListConfig() {
        return null;
    }

    @Override
    protected ListAdapter createAdapter() {
        // Builds rows from whatever apList holds at this point, then returns the adapter.
        refreshApList();
        return adapter;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    /**
     * Inflates an extra layout into the top bar when the base class provides one.
     */
    protected void addLayoutView() {
        ViewGroup topBar = getTopBar();
        if (topBar != null) {
            View extraView = LayoutInflater.from(getActivity())
                    .inflate(LayoutIds.layoutExtraView, null);
            topBar.addView(extraView);
        }
    }

    /**
     * Sets up the screen. It resets selection and password state and prepares the progress dialog
     * with a 360000 ms timeout that calls onTimeout. It loads the wizard config and creates the
     * handlers and system services. Then it either shows the cached AP list or schedules a BLE
     * request 100 ms later through ScanHandler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stepIndex = 14;
        rootView14 = super.onCreateView(inflater, container, savedInstanceState);

        progressDialog = DeviceUtils.fetchDevices(getActivity(), "", 360000, this);

        selectedIndex = -1;
        pendingIndex = -1;
        deviceFound = false;
        password = "";
        addLayoutView();

        messageHandler = new MessageHandler(this);

        if (savedPasswords == null) {
            savedPasswords = new HashMap();
        }

        Object wizardData = getData("WizardLIBDataDef");
        if (wizardData != null && (wizardData instanceof WizardConfig)) {
            wizardConfig = (WizardConfig) wizardData;
        }

        if (wizardConfig == null) {
            wizardConfig = new WizardConfig();
        }

        // Creating this handler resets the shared retryCount to maxRetries (5).
        statusHandler = new WifiStatusHandler(this, maxRetries);
        scanManager = DcpController.getInstance(getActivity().getApplicationContext());
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

        wifiItems = new ArrayList();
        listView2 = getListView();
        if (listView2 != null) {
            listView2.setOnItemClickListener(new WifiItemClickListener());
        }

        initHandler = new ScanHandler(this);

        // A non-empty cached list is shown directly, so returning to this screen does not repeat
        // the BLE exchange.
        apList = (ArrayList) getData("BleApListData");
        if (apList == null || apList.size() == 0) {
            paused = false;
            int delayMs = 100;
            initHandler.sendEmptyMessageDelayed(0, delayMs);
        } else {
            refreshApList();
        }

        Bundle fragArgs = getArguments();
        if (fragArgs != null) {
            defaultPin = fragArgs.getString("pincode", "123456");
        }

        showDialogs();
        connectionManager.setStep(23);
        // OK stays enabled even with no selection; onOkClick then sends the user to the manual
        // screen.
        setOkEnabled(true);
        return rootView14;
    }

    /**
     * Leaving the screen stops BLE listening, DCP scanning and the DCP connection. The paused flag
     * also stops a ScanHandler request that is still pending.
     */
    @Override
    public void onPause() {
        try {
            paused = true;
            disconnectBle();
            DcpController.getInstance(getActivity()).stopScanBabyCam();
            DcpController.getInstance(getActivity()).disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Looks for the configured device on the local network with DCP discovery for up to 5 * 60 *
     * 1000 = 300000 ms. The first onDiscovered call that finds the target cleans up and opens the
     * device-password screen. If discovery ends first, onDiscoveryDone checks once more and either
     * opens that screen or shows the error dialog.
     */
    public void startDeviceScan() {
        deviceFound = false;
        scanManager.startDiscoveryWithTimeout(new DcpController.DiscoveryListener() {
            @Override
            public void onDiscovered() {

                // Each callback rechecks the whole device list, so isTargetDeviceFound may store
                // "AttachDevice" again before the deviceFound guard below returns.
                if (!isTargetDeviceFound()) { return; }

                if (deviceFound) {return;}

                // Scanning stops and deviceFound is set before the next screen opens, so later
                // discovery events do nothing.
                connectionManager.attachScanner(scanManager);
                DcpController.getInstance(getActivity()).stopScanBabyCam();
                DcpController.getInstance(getActivity()).disconnect();
                deviceFound = true;

                AppLog.logStageA(tag, "onAddDCPDevices", "////////////>>>>>>>>>>>> find device ");

                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    DcpDevice currentDevice = null;
                    Object attachedDevice = getData("AttachDevice");
                    // The device stored by isTargetDeviceFound is passed to WizardFlow; a missing
                    // or wrong-typed entry passes null.
                    if (attachedDevice != null && (attachedDevice instanceof DcpDevice)) {
                        currentDevice = (DcpDevice) attachedDevice;
                    }

                    WizardFlow.getInstance(getActivity()).setDeviceInfo(currentDevice);
                    connectionManager.setStep(16);
                    openFragment(new DevicePasswordWizard(), "Wizard_SetDevicePassword");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    AppLog.logStageA(tag, "onAddDCPDevices", e.getMessage());
                }

            }

            @Override
            public void onDiscoveryDone() {
                if (deviceFound) {return;}
                connectionManager.attachScanner(scanManager);
                DcpController.getInstance(getActivity()).stopScanBabyCam();
                DcpController.getInstance(getActivity()).disconnect();
                if (!isTargetDeviceFound()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    connectionManager.logEvent("TIMEOUT");
                    // Resets the shared retry budget, so a retry from the error dialog starts
                    // again with 5 checks.
                    retryCount = 5;
                    messageHandler.sendEmptyMessage(2902);   // showErrorDialog
                } else {
                    AppLog.logStageA(tag, "toScanCamByDCP", "////////////>>>>>>>>>>>> find device ");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    DcpDevice currentDevice = null;
                    Object attachedDevice = getData("AttachDevice");
                    if (attachedDevice != null && (attachedDevice instanceof DcpDevice)) {
                        currentDevice = (DcpDevice) attachedDevice;
                    }

                    WizardFlow.getInstance(getActivity()).setDeviceInfo(currentDevice);
                    connectionManager.setStep(16);
                    openFragment(new DevicePasswordWizard(), "Wizard_SetDevicePassword");
                }
            }
        }, 5 * 60 * 1000);
        connectionManager.log(scanManager.getDeviceAddress());
    }

    /**
     * Called when the progress dialog's 360000 ms timeout runs out. It does the same cleanup as
     * onPause and then shows the error dialog via message 2902.
     */
    @Override
    public void onTimeout() {
        try {
            paused = true;
            disconnectBle();
            DcpController.getInstance(getActivity()).stopScanBabyCam();
            DcpController.getInstance(getActivity()).disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        messageHandler.sendEmptyMessage(2902);   // showErrorDialog
    }

    /**
     * Runs fragment steps by message code: 2903 rebuilds the list, 2904 starts device discovery,
     * 2901 schedules the first status check, and 2902 hides the progress dialog and shows the
     * error dialog. The fragment is held weakly; if it has been collected, the call throws and the
     * catch prints the exception.
     */
    static class MessageHandler extends Handler {
        private final WeakReference activityRef;

        public MessageHandler(SelectWifiFragment fragment) {
            activityRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message m) {
            SelectWifiFragment wizardFragment = (SelectWifiFragment) activityRef.get();
            try {
                switch (m.what) {
                    case 2903:
                        wizardFragment.refreshApList();
                        break;

                    case 2904:
                        wizardFragment.startDeviceScan();
                        break;

                    case 2901:
                        wizardFragment.scheduleStatusCheck();
                        break;

                    case 2902:
                        if (wizardFragment.progressDialog != null) {
                            wizardFragment.progressDialog.dismiss();
                        }
                        wizardFragment.errorDialog.show();
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.handleMessage(m);
        }
    }

    /**
     * Polls the phone's Wi-Fi connection while retryCount lasts. If the phone is on the selected
     * SSID, it posts discovery (2904) after 5000 ms; otherwise it calls connectMobileToWifi, which
     * schedules the next check. When the count reaches 0 it shows the error dialog and resets the
     * count; below 0 it only hides the progress dialog.
     */
    static class WifiStatusHandler extends Handler {
        private final WeakReference activityRef;

        public WifiStatusHandler(SelectWifiFragment fragment, int aMaxRetry) {
            activityRef = new WeakReference(fragment);
            // The constructor writes the static count, so creating a handler resets retries for
            // every instance.
            retryCount = aMaxRetry;
        }

        @Override
        public void handleMessage(Message m) {

            SelectWifiFragment wizardFragment = (SelectWifiFragment) activityRef.get();
            // A negative count stops polling: the progress dialog is hidden and the method returns
            // before the decrement below.
            if (retryCount < 0) {
                if (wizardFragment.progressDialog != null) {
                    wizardFragment.progressDialog.dismiss();
                }
                return;
            } else {
                WifiInfo stWifiInfo = wizardFragment.wifiManager.getConnectionInfo();
                String strSSID = stWifiInfo.getSSID();

                int ipAddrInt = stWifiInfo.getIpAddress();
                String ipStr = DeviceUtils.intToIp(ipAddrInt);

                if (WifiUtil.isConnectedToAp(wizardFragment.wifiManager) && retryCount > 0) {

                    String strSSID2 = (String) wizardFragment.selectedAp.get("ssid");
                    try {
                        strSSID2 = URLDecoder.decode(strSSID2, "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // WifiInfo.getSSID wraps a UTF-8 SSID in double quotes, so quotes are removed
                    // from both sides before the exact, case-sensitive comparison. Example: the AP
                    // ssid decodes to Home and getSSID returns it quoted; both become Home, and
                    // discovery is posted.
                    String strNetworkSSID = strSSID2.replace("\"", "");
                    strSSID = strSSID.replace("\"", "");

                    AppLog.logStageA(wizardFragment.tag, "CheckStatusHandler", "wifi ssid = " + strSSID + "  strSSID = " + strNetworkSSID + "  ip=  " + ipStr);

                    if (strSSID != null && strSSID.compareTo(strNetworkSSID) == 0) {
                        AppLog.logStageA(wizardFragment.tag, "CheckStatusHandler", " scan device");
                        wizardFragment.messageHandler.sendEmptyMessageDelayed(2904, 5000);
                    } else {
                        AppLog.logStageA(wizardFragment.tag, "CheckStatusHandler", " connect to router");
                        wizardFragment.connectMobileToWifi();
                    }

                } else if (!WifiUtil.isConnectedToAp(wizardFragment.wifiManager) && retryCount > 0) {
                    AppLog.logStageA(wizardFragment.tag, "CheckStatusHandler", " connect to router");
                    wizardFragment.connectMobileToWifi();
                } else if (retryCount > 0) {
                    AppLog.logStageA(wizardFragment.tag, "CheckStatusHandler", " connect to router (retry) " + retryCount);
                    wizardFragment.delayStatusCheck(wizardFragment.wifiTimeout);  // will decrement retry count
                } else {
                    // Reached when retryCount is 0: the count is set to 5 here, and the decrement
                    // after this block leaves it at 4.
                    retryCount = 5;
                    wizardFragment.messageHandler.sendEmptyMessage(2902);   // showErrorDialog
                }
            }

            // Every check that passes the negative test lowers the budget here, whichever branch
            // ran. Starting from 5, checks run with counts 5, 4, 3, 2 and 1, and the one at 0
            // shows the error.
            retryCount--;
            super.handleMessage(m);
        }
    }

    /**
     * Receives BLE replies and drives the flow. Unlock leads to enableDevice, the AP list is
     * cached and shown, a successful credential write leads to a Wi-Fi state query, and the state
     * answer starts the phone-side status checks through message 2901. A disconnect or a failed
     * Wi-Fi set or query ends with the error dialog; any other failed action drops the cached list
     * and opens the no-Wi-Fi screen.
     */
    @Override
    public void onEvent(int aEvent, Object data) {
        AppLog.logStageA(tag, "onDeviceRcv", "Event type = " + aEvent);

        if (aEvent == BleController.MSG_UNLOCK_OK) {             // BLE unlock confirmed

            AppLog.logStageA(tag, "onDeviceRcv", "BLE_SUCCESS_UNLOCK");
            connectionManager.logEvent("BLE_SUCCESS_UNLOCK");

            if (bleController != null) {
                connectionManager.log("BLE getApList");
                bleController.enableDevice();
            }
        } else if (aEvent == BleController.MSG_CONNECTED) {             // BLE connected

            AppLog.logStageA(tag, "onDeviceRcv", "BLE_CONNECT");
            connectionManager.logEvent("BLE_CONNECT");

        } else if (aEvent == BleController.MSG_SERVICE_READY) {             // BLE service ready

            AppLog.logStageA(tag, "onDeviceRcv", "BLE_SERVICE_READY");
            connectionManager.logEvent("BLE_SERVICE_READY");

        } else if (aEvent == BleController.MSG_AP_INFO) {             // received WiFi list from BLE

            AppLog.logStageA(tag, "onDeviceRcv", "BLE_RECEIVE_APINFO");
            connectionManager.logEvent("BLE_RECEIVE_APINFO");

            ApListParser apResult = (ApListParser) data;
            // The parsed list replaces the static apList and is cached in shared data, so
            // onCreateView can reuse it without a new BLE exchange.
            apList = apResult.getApList();

            setData("BleApListData", apList);
            refreshApList();
            // This exchange is over: the listener is detached and the progress dialog hidden, and
            // connectSelectedRouter attaches the listener again later.
            disconnectBle();

        } else if (aEvent == BleController.MSG_CONNECT_WIFI_OK) {             // BLE sent WiFi credentials, checking result

            AppLog.logStageA(tag, "onDeviceRcv", "BLE_SUCCESS_CHANGEWIFI");
            // The device accepted the credentials, so it is asked for its Wi-Fi state.
            bleController.queryWifiState(true);

        } else if (aEvent == BleController.MSG_WIFI_STATE_OK) {     // got WiFi state response from device

            AppLog.logStageA(tag, "onDeviceRcv", "BLE_SUCCESS_GETWIFISTATE");
            connectionManager.logEvent("BLE_SUCCESS_GETWIFISTATE");

            messageHandler.sendEmptyMessage(2901);   // scheduleStatusCheck

        } else if (aEvent == BleController.MSG_DISCONNECTED) {             // BLE disconnected

            AppLog.logStageA(tag, "onDeviceRcv", "BLE_DISCONNECT");
            connectionManager.logEvent("BLE_DISCONNECT");

            if (bleController != null) {
                // The device is released before the listener is detached and the error dialog is
                // queued.
                bleController.releaseDevice();
            }

            disconnectBle();
            messageHandler.sendEmptyMessage(2902);   // showErrorDialog

        } else if (aEvent == BleController.MSG_TIMEOUT) {             // BLE request failed

            AppLog.logStageA(tag, "onDeviceRcv", "BLE_FAIL");

            if (bleController != null) {
                bleController.releaseDevice();
            }

            disconnectBle();

            // data carries the action that failed. Only SetWiFiSetting and GetWiFiState lead to
            // the error dialog, whose TAG_ID_1700 view resends the credentials.
            BleDevice.Action action = (BleDevice.Action) data;
            if (action == BleDevice.Action.SetWiFiSetting
                    || action == BleDevice.Action.GetWiFiState) {

                if (action == BleDevice.Action.SetWiFiSetting) {
                    connectionManager.logEvent("BLE_FAIL:SET_WIFI_SETTING_ERROR");
                }

                if (action == BleDevice.Action.GetWiFiState) {
                    connectionManager.logEvent("BLE_FAIL:GET_WIFI_STATE_ERROR");
                }

                messageHandler.sendEmptyMessage(2902);   // showErrorDialog
            } else {
                // For any other action, both the static list and the cached entry are cleared, so
                // the next visit requests the list again.
                apList = null;
                setData("BleApListData", null);
                openFragment(new NoWifiFragment(), "Wizard_NoWifiNetwork");
            }
        }
    }

    // =========================================================================
    // WIFI LIST ADAPTER - simple list adapter with SSID, lock icon, signal
    // =========================================================================

    class WifiListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List items;

        /**
         * Holds the given list by reference, so rows follow later changes to it once
         * notifyDataSetChanged is called.
         */
        public WifiListAdapter(Context context, List wifiList) {
            inflater = LayoutInflater.from(context);
            items = wifiList;
        }

        /**
         * A null list is ignored and the previous rows are kept.
         */
        public void updateList(List newList) {
            if (newList != null) {
                items = newList;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView;

            // Rows are inflated only when no recycled view is offered; the ViewHolder stored as
            // the tag saves repeated findViewById lookups on reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                rowView = inflater.inflate(LayoutIds.layoutWifiItem, null);
                holder.ssidText = (TextView) rowView.findViewById(ViewIds.ssidText);
                holder.lockIcon = (ImageView) rowView.findViewById(ViewIds.lockIcon);
                holder.signalIcon = (ImageView) rowView.findViewById(ViewIds.signalIcon);
                holder.selectedIcon = (ImageView) rowView.findViewById(ViewIds.selectedIcon);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }

            // Set SSID name
            String ssidName = (String) ((HashMap) items.get(position)).get("ssid");
            holder.ssidText.setText(ssidName);

            // Lock icon: show if secured, hide if open
            Integer lockResource = (Integer) ((HashMap) items.get(position)).get("lock");
            // 0 is the no-icon marker from refreshApList; INVISIBLE keeps the icon's space in the
            // row.
            if (lockResource == 0) {
                holder.lockIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.lockIcon.setImageResource(lockResource);
            }

            // Signal strength icon
            int signalIcon = (Integer) ((HashMap) items.get(position)).get("signal");
            if (signalIcon == 0) {
                holder.signalIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.signalIcon.setVisibility(View.VISIBLE);
                holder.signalIcon.setImageResource(signalIcon);
            }

            // Selected/unselected icon
            if (selectedIndex == position) {
                holder.selectedIcon.setImageResource(ImageRes.selectedRes);
            } else {
                holder.selectedIcon.setImageResource(ImageRes.unselectedRes);
            }

            return rowView;
        }

        class ViewHolder {
            public TextView ssidText;
            public ImageView lockIcon;
            public ImageView signalIcon;
            public ImageView selectedIcon;
        }
    }

    // =========================================================================
    // WIFI ITEM CLICK - shows password dialog for secured networks
    // =========================================================================

    protected class WifiItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Maps a ListView position to a row and then opens the manual screen, asks for a password,
         * or selects the row directly. Example with 3 APs (4 rows): position 2 gives row 1, and
         * position 5 gives 4, which equals the row count and opens the manual screen; anything
         * beyond that is ignored.
         */
        @Override
        public void onItemClick(AdapterView parent, View view, int pos, long id) {
            // Offset by 1 to account for header
            int adapterPos = pos - 1;

            if (adapterPos < 0 || adapterPos > wifiItems.size()) {
                return;
            }

            if (wifiItems.size() == 0 || adapterPos == wifiItems.size()) {
                // Position past the list items — go to the manual connection screen
                connectionManager.setStep(14);
                openFragment(new BleWifiConnectFragment(), "Wizard_BLE_ConnectToWifi");
            } else {
                // Normal WiFi network clicked
                pendingIndex = adapterPos;
                HashMap selectedWifiItem = (HashMap) wifiItems.get(adapterPos);

                // Rows with a lock icon go through the password dialog; open rows, including the
                // extra trailing row, are selected at once.
                if (passwordDialog != null && ((Integer) selectedWifiItem.get("lock")).intValue() != 0) {
                    // Network is secured — show password input dialog
                    EditText passwordInput = (EditText) passwordDialog.findViewById(ViewIds.passwordInput);
                    // The field is cleared so that a password typed for another network is not
                    // carried over.
                    passwordInput.setText("");

                    String promptText = getString(ResIds.resIdX0) + " : " + selectedWifiItem.get("ssid");
                    ((TextView) passwordDialog.findViewById(ViewIds.promptText)).setText(promptText);
                    passwordDialog.show();
                } else {
                    // Open/unsecured network — select directly
                    selectedIndex = adapterPos;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the delayed first list request from onCreateView: unless the fragment is paused, it
     * shows progress and calls requestWifiList. Any message code triggers this.
     */
    static class ScanHandler extends Handler {
        private final WeakReference activityRef;

        public ScanHandler(SelectWifiFragment fragment) {
            activityRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message m) {
            SelectWifiFragment wizardFragment = (SelectWifiFragment) activityRef.get();
            if (!wizardFragment.paused) {
                wizardFragment.progressDialog.showProgress();

                // fetch the WiFi AP list over BLE
                wizardFragment.requestWifiList();
            }

            super.handleMessage(m);
        }
    }

    // =========================================================================
    // PASSWORD DIALOG LISTENER
    // =========================================================================

    private class PasswordDialogListener implements CustomDialog.DialogListener {

        /**
         * Closes the dialog on every click. For the TAG_ID_1700 view it stores the typed password,
         * remembers it for that SSID and confirms pendingIndex as the selection; a TAG_ID_1701
         * click only closes the dialog.
         */
        @Override
        public void onViewClick(View clickedView) {
            passwordDialog.cancel();

            if (((Integer) clickedView.getTag()).intValue() != CustomDialog.TAG_ID_1701) {
                // OK button clicked

                if (((Integer) clickedView.getTag()).intValue() == CustomDialog.TAG_ID_1700) {
                    try {
                        EditText passwordInput = (EditText) passwordDialog.findViewById(ViewIds.passwordInput);
                        password = passwordInput.getText().toString();

                        // Remember the password for this SSID
                        String selectedSsid = (String) ((HashMap) apList.get(pendingIndex)).get("ssid");
                        savedPasswords.put(selectedSsid, passwordInput.getText().toString());

                        // Select the network and refresh the list
                        selectedIndex = pendingIndex;
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onItemClick2(AdapterView parent, View view, int pos, long id) {}

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {}

        @Override
        public void beforeTextChanged2(CharSequence input, int start, int count, int after) {}

        @Override
        public void onTextChanged2(CharSequence input, int start, int before, int count) {}

        /**
         * Runs after every edit, so clearing the field disables the TAG_ID_1700 view again.
         */
        @Override
        public void afterTextChanged2(Editable input) {
            // Enable OK button only when there is text in the password field
            View okButton = passwordDialog.findViewByTag(CustomDialog.TAG_ID_1700);
            if (okButton != null) {
                okButton.setEnabled(input.toString().length() > 0);
            }
        }
    }
}
