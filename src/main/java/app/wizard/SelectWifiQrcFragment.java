/*
 * Walks a camera onto the user's home Wi-Fi: it scans BLE for the device named in the QR code
 * data, unlocks it with the QR pincode, reads its device info, and lists the access points it
 * reports. Once the user picks a network, it sends that network's settings over BLE, joins the
 * phone to the same router, and searches the LAN through DcpController for the matching device
 * before opening the device-password step. BleController events arrive in onEvent and are turned
 * into what-codes for WizardMessageHandler, which shows dialogs or starts the next step.
 * CheckStatusHandler runs a delayed polling loop that alternates between joining the router and
 * checking the connected SSID. The access point list is held in the static apListCache and
 * mirrored to the shared "BleApListData" entry, and selectedIndex and pendingIndex index into it.
 */
package app.wizard;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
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

import app.ble.ApListParser;
import app.ble.BleController;
import app.ble.BleDevice;
import app.ble.BleManager;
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

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Receives BLE controller events through onEvent and the loading dialog's timeout through
 * onTimeout; both paths end in the same what-codes handled by WizardMessageHandler.
 */
public class SelectWifiQrcFragment extends BaseListWizardFragment implements EventListener2, DialogFactory.TimeoutCallback {
    /**
     * Static, so it is shared by every CheckStatusHandler and by startDcpSearch; the handler
     * constructor overwrites it, each handler pass decrements it, and a discovery timeout resets
     * it to 5.
     */
    private static int retryCount = 5;
    final String logTag = "Wizard_BLE_SelectWifiQRC";
    protected final int connectTimeoutMs = 7000;
    protected final int maxRetries = 5;
    /**
     * Static list of HashMaps from the device, each with "ssid" (URL-encoded), "mode", "security",
     * "encryption" and "signal"; sendWifiSettings adds "key". Row i of apItems describes entry i
     * here, so selectedIndex and pendingIndex index both lists.
     */
    private static ArrayList apListCache;
    private ListView apListView;
    /**
     * Display rows built by refreshApList: one per apListCache entry, plus a trailing row for
     * another network whose index equals the cache size.
     */
    List apItems = new ArrayList();
    private WifiListAdapter wifiAdapter;
    /**
     * Index of the chosen network, or -1 when none is chosen; the adapter draws the selected
     * marker on this row, and onOkClick sends this entry.
     */
    private int selectedIndex;
    /**
     * Row whose password dialog is open; it becomes selectedIndex only when the password is
     * confirmed.
     */
    private int pendingIndex;
    private WifiManager wifiManager;
    /**
     * Scan result for the network the phone is on when the page is created; its frequency decides
     * in onEvent whether the device info leads straight to the password page.
     */
    private ScanResult currentScanResult;
    /**
     * Set once discovery has matched the device, so the repeated onDiscovered callbacks and
     * onDiscoveryDone open the next page at most once.
     */
    private boolean deviceFound;
    /**
     * Last password confirmed in the dialog; it is both sent to the device and used when the phone
     * itself joins the router.
     */
    private String password;
    /**
     * Confirmed passwords keyed by the still URL-encoded SSID of the cache entry.
     */
    private HashMap savedPasswords;
    private WizardConfig wizardData;
    private Handler wizardHandler;
    private DcpController deviceManager;
    protected CheckStatusHandler checkStatusHandler;
    /**
     * QR code data supplying the BLE device name, the unlock pincode and the model and version
     * used by loadModelConfig.
     */
    private QrcSetupData.QrCodeData qrcSettings;
    private String defaultPincode = "123456";
    private List modelList = new ArrayList();
    private WizardConfig.CameraEntry modelConfig;
    private BleController bleController;
    /**
     * Elapsed scan time at which the timer first checks for the target device.
     */
    private final int scanWaitMs = 15000;
    /**
     * Total length of the BLE scan countdown; onFinish makes the final decision.
     */
    private final int scanTimeoutMs = 30000;
    /**
     * Its model string is the case-insensitive substring a scanned device name must contain to be
     * kept in foundDevices.
     */
    private QrcSetupData.DeviceSelectData selectedDevice = null;
    private boolean paused;
    private DialogView loadingDialog;
    private BleDevice bleDevice = null;
    /**
     * Scan hits that passed the model filter; findTargetDevice then picks the exact name match
     * from them.
     */
    private List foundDevices = new ArrayList();
    private CountDownTimer scanTimer;
    /**
     * The apListCache entry sent to the device; CheckStatusHandler and connectToRouter read its
     * SSID and security after the send.
     */
    private HashMap selectedWifi;
    private BleDevice.DeviceInfo deviceInfo = null;
    /**
     * Only created on API 29 and later, where the phone joins the router through a network request
     * rather than WifiManager.
     */
    ConnectivityManager.NetworkCallback networkCallback;
    private View rootView;
    /**
     * All dialogs below are built in initDialogs and shown by the event and message handlers.
     */
    private CustomDialog passwordDialog;
    private CustomDialog timeoutDialog;
    private CustomDialog pinErrorDialog;
    private CustomDialog disconnectDialog;
    private CustomDialog deviceListDialog;
    private CustomDialog rescanDialog;
    private CustomDialog noDeviceDialog;
    private CustomDialog helpDialog;
    private ScanStartHandler scanStartHandler;
    /**
     * Starts the BLE scan from a delayed message, holding the fragment only through a
     * WeakReference.
     */
    static class ScanStartHandler extends Handler {
        private final WeakReference activityRef;
        public ScanStartHandler(SelectWifiQrcFragment activity) {
            super();
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SelectWifiQrcFragment selectWifi = (SelectWifiQrcFragment) activityRef.get();
            // onPause and onTimeout set paused, so the start message posted 100 ms after
            // onCreateView does nothing once the page has been left.
            if (!selectWifi.paused) {
                selectWifi.loadingDialog.showLoading();
                selectWifi.startBleScan();
            }
            super.handleMessage(msg);
        }
    }
    
    /**
     * Drives the check loop after the device accepts the Wi-Fi settings: each pass either
     * schedules LAN discovery, asks the phone to join the router, or gives up. Every branch that
     * continues schedules exactly one later pass through showWaitAndPost.
     */
    static class CheckStatusHandler extends Handler {
        private final WeakReference activityRef;
        public CheckStatusHandler(SelectWifiQrcFragment activity, int retry) {
            super();
            activityRef = new WeakReference(activity);
            // The retry budget is static, so building a handler resets it for the whole class.
            retryCount = retry;
        }

        @Override
        public void handleMessage(Message msg) {
            final SelectWifiQrcFragment selectWifi = (SelectWifiQrcFragment) activityRef.get();
            // A negative count ends the loop quietly, dismissing the loading dialog without
            // scheduling anything.
            if (retryCount < 0) {
                if (selectWifi.loadingDialog != null) {
                    selectWifi.loadingDialog.dismiss();
                }
                return;
            }
            if (selectWifi.loadingDialog != null && !selectWifi.loadingDialog.isLoadingVisible()) {
                selectWifi.loadingDialog.showLoading();
            }
            // Reads the phone's current SSID and IP once per pass so the log can show both.
            WifiInfo wifiInfo = selectWifi.wifiManager.getConnectionInfo();
            String strSSID = wifiInfo.getSSID();
            String ip = DeviceUtils.intToIp(wifiInfo.getIpAddress());
            // When the phone is on some access point and retries remain, the SSID decides the next
            // step: on the chosen router, discovery starts 5 s later via message 2904; on another
            // network, the phone joins the router again.
            if (WifiUtil.isConnectedToAp(selectWifi.wifiManager) && retryCount > 0) {
                String str = (String) selectWifi.selectedWifi.get("ssid");
                try {
                    str = URLDecoder.decode(str, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // WifiInfo.getSSID reports the name in double quotes, so quotes are stripped from
                // both names before the exact comparison.
                str = str.replace("\"", "");
                strSSID = strSSID.replace("\"", "");
                AppLog.log(selectWifi.logTag, "CheckStatusHandler", "wifi ssid = " + strSSID + "  strSSID = " + str + "  ip=  " + ip);
                if (strSSID != null && strSSID.compareTo(str) == 0) {
                    AppLog.log(selectWifi.logTag, "CheckStatusHandler", " scan device");
                    selectWifi.wizardHandler.sendEmptyMessageDelayed(2904, 5000);
                } else {
                    AppLog.log(selectWifi.logTag, "CheckStatusHandler", " connect to router");
                    // connectToRouter schedules the next pass itself, after 7 s below API 29 or 10
                    // ms after the network becomes available on API 29 and later.
                    selectWifi.connectToRouter();
                }
            } else if (!WifiUtil.isConnectedToAp(selectWifi.wifiManager) && retryCount > 0) {
                AppLog.log(selectWifi.logTag, "CheckStatusHandler", " connect to router");
                selectWifi.connectToRouter();
            } else if (retryCount > 0) {
                AppLog.log(selectWifi.logTag, "CheckStatusHandler", " connect to router (retry) " + retryCount);
                selectWifi.showWaitAndPost(7000);
            } else {
                retryCount = 5;
                selectWifi.wizardHandler.sendEmptyMessage(2902);
            }
            // The decrement runs after the branches, so a loop started at 5 acts on counts 5 down
            // to 1 and reaches the timeout branch on its sixth pass.
            retryCount--;
            super.handleMessage(msg);
        }
    }

    /**
     * Triggered by the toolbar's right icon; it repeats the full scan, clearing earlier results.
     */
    private void retryScan() {
        startBleScan();
    }

    /**
     * Reads the QR data, the chosen device type and the camera table from shared wizard data,
     * ignoring missing or wrongly typed entries. loadModelConfig runs last because it needs
     * qrcSettings and selectedDevice.
     */
    private void loadArguments() {
        Object qrData = getData("QRCODE_SETTINGS");
        if (qrData != null && qrData instanceof QrcSetupData.QrCodeData) {
            this.qrcSettings = (QrcSetupData.QrCodeData) qrData;
        }
        Object deviceSelData = getData("SelectDeviceData");
        if (deviceSelData != null && deviceSelData instanceof QrcSetupData.DeviceSelectData) {
            this.selectedDevice = (QrcSetupData.DeviceSelectData) deviceSelData;
        }
        Object cameraList = getData("WizardLIBDataDef");
        if (cameraList != null && cameraList instanceof WizardConfig) {
            this.modelList = ((WizardConfig) cameraList).cameras;
        }
        this.loadModelConfig();
    }

    /**
     * Sends the chosen network's settings over the BLE link left open after the AP list arrived.
     * Success is reported in onEvent as MSG_CONNECT_WIFI_OK, which then queries the Wi-Fi state;
     * failures come back as MSG_TIMEOUT. Nothing is sent unless the controller stored under
     * "BleCrrl" still has a connected device.
     */
    private void sendWifiSettings() {
        try {
            // The entry is taken from the static cache at selectedIndex; a bad index throws into
            // the catch below.
            selectedWifi = (HashMap) apListCache.get(selectedIndex);
            if (selectedWifi != null && selectedWifi.get("ssid") != null) {
                AppLog.log(logTag, "setBleToRouterAndConnectWifi", "setBleToRouterAndConnectWifi");
                // The password is written into the cache entry itself, so the "SelectWireless"
                // data set by onOkClick, which is the same map, also carries it.
                selectedWifi.put("key", password);
                if (loadingDialog != null) {
                    loadingDialog.setMessage(getString(ResIds.settingWifiMessage));
                    loadingDialog.showLoading();
                }
                bleController = (BleController) getData("BleCrrl");
                if (bleController != null) {
                    // Re-registers this fragment, because detachBle removed it when the AP list
                    // arrived.
                    bleController.setListener(this);
                    BleDevice bleDevice = bleController.getDevice();
                    if (bleDevice != null && bleDevice.isConnected()) {
                        String ssid = (String) selectedWifi.get("ssid");
                        try {
                            // The cache keeps SSIDs URL-encoded, so only the SSID is decoded;
                            // mode, security and encryption are passed as the device reported
                            // them.
                            ssid = URLDecoder.decode(ssid, "utf-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String mode = (String) selectedWifi.get("mode");
                        String security = (String) selectedWifi.get("security");
                        String encryption = (String) selectedWifi.get("encryption");
                        String key = (String) selectedWifi.get("key");
                        // The log line masks the password; the real key goes only to
                        // setWifiSettings.
                        String info = "BLE setWiFiSetting:ssid=" + ssid + " mode=" + mode + " secury=" + security + " encry=" + encryption + " password=***";
                        connectionManager.logCommand(info);
                        bleController.setWifiSettings(ssid, mode, security, encryption, key);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a BLE scan whose results land in foundDevices through scanListener, with a 30 s
     * countdown ticking every second to decide the outcome. Earlier hits and the chosen bleDevice
     * are cleared first, so each scan starts empty.
     */
    private void startBleScan() {
        try {
            if (loadingDialog != null) {
                loadingDialog.showLoading();
            }
            foundDevices.clear();
            bleDevice = null;
            BleManager manager = BleManager.getInstance();
            // The listener, scan and timer are started only when BleManager.init succeeds.
            if (manager.init(getActivity().getApplicationContext())) {
                manager.setListener(scanListener);
                manager.start();
                scanTimer = new CountDownTimer(scanTimeoutMs, 1000L) {
                    private int tickCount = 0;
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Elapsed time comes from the tick count, not millisUntilFinished. The
                        // first tick fires at start with count 0, so elapsed reaches 15000 on the
                        // sixteenth tick.
                        int elapsed = tickCount * 1000;
                        AppLog.log(logTag, "startScanBLE", "ble_timer=" + elapsed + " onTick mBleDevices size=" + foundDevices.size());
                        // Check early once the wait time has passed
                        if (elapsed == scanWaitMs) {
                            // At the 15 s mark with no hits yet, nothing happens and the scan
                            // keeps running to onFinish.
                            if (foundDevices != null && foundDevices.size() >= 1) {
                                setData("BleScanDevices", foundDevices);
                                // An exact name match stops the timer and the scan before
                                // connecting, so onFinish never runs for this scan.
                                if (findTargetDevice()) {
                                    if (scanTimer != null) {
                                        scanTimer.cancel();
                                    }
                                    BleManager bleManager = BleManager.getInstance();
                                    if (bleManager != null) {
                                        bleManager.stop();
                                    }
                                    connectFoundDevice();
                                } else {
                                    // Model-filtered hits without the exact QR name end the scan
                                    // at once: results are cleared, the list is reset to just the
                                    // "other network" row, and the no-device dialog appears.
                                    // stopBleScan cancels the timer, so onFinish does not repeat
                                    // this.
                                    bleDevice = null;
                                    foundDevices.clear();
                                    setData("BleScanDevices", foundDevices);
                                    stopBleScan();
                                    resetScanState();
                                    if (noDeviceDialog != null) {
                                        noDeviceDialog.show();
                                    }
                                }
                            }
                        }
                        tickCount++;
                    }

                    @Override
                    public void onFinish() {
                        // At 30 s the same decision as the 15 s check is made once more, and an
                        // empty result also ends in the no-device dialog.
                        Log.i("tag", "onFinish mBleDevices size=" + foundDevices.size());
                        if (foundDevices != null && foundDevices.size() >= 1) {
                            setData("BleScanDevices", foundDevices);
                            if (findTargetDevice()) {
                                if (scanTimer != null) {
                                    scanTimer.cancel();
                                }
                                BleManager bleManager = BleManager.getInstance();
                                if (bleManager != null) {
                                    bleManager.stop();
                                }
                                connectFoundDevice();
                                return;
                            }
                            bleDevice = null;
                            foundDevices.clear();
                            setData("BleScanDevices", foundDevices);
                            stopBleScan();
                            resetScanState();
                            if (noDeviceDialog != null) {
                                noDeviceDialog.show();
                            }
                        } else {
                            foundDevices.clear();
                            setData("BleScanDevices", foundDevices);
                            stopBleScan();
                            resetScanState();
                            if (noDeviceDialog != null) {
                                noDeviceDialog.show();
                            }
                        }
                    }
                }.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the connection to the current thread's looper so it runs after the timer callback
     * returns. An already connected device is unlocked straight away; otherwise the unlock follows
     * MSG_SERVICE_READY in onEvent.
     */
    private void connectFoundDevice() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                BleDevice ble = bleDevice;
                if (ble != null) {
                    if (loadingDialog != null) {
                        loadingDialog.showLoading();
                    }
                    // Reuses the controller stored under "BleCrrl" and otherwise stores the
                    // singleton there, because sendWifiSettings, disconnectInThread and
                    // findAttachedDevice read it from that key.
                    if (bleController == null) {
                        bleController = BleController.getInstance(getActivity().getApplicationContext());
                        setData("BleCrrl", bleController);
                    }
                    bleController.setListener(SelectWifiQrcFragment.this);
                    bleController.setDevice(ble);
                    if (ble.isConnected()) {
                        String pin = qrcSettings.pincode;
                        connectionManager.logCommand("BLE unlockDevice:pw=***");
                        bleController.sendPassword(pin);
                    } else {
                        connectionManager.logCommand("BLE connectBLE:name=" + ble.getDeviceName() + " mac=" + ble.getAddress());
                        bleController.connectDevice(ble);
                    }
                }
            }
        });
    }

    @Override
    public void onEvent(int eventId, Object eventData) {
        AppLog.log(logTag, "onDeviceRcv", "Event type = " + eventId);
        if (eventId == BleController.MSG_SERVICE_READY) {
            AppLog.log(logTag, "onDeviceRcv", "BLE_SERVICE_READY");
            connectionManager.logEvent("BLE_SERVICE_READY");
            String pin = qrcSettings.pincode;
            if (bleController != null) {
                connectionManager.logCommand("BLE unlockDevice");
                bleController.sendPassword(pin);
            }
        } else if (eventId == BleController.MSG_CONNECTED) {
            AppLog.log(logTag, "onDeviceRcv", "BLE_CONNECT");
            connectionManager.logEvent("BLE_CONNECT");
        } else if (eventId == BleController.MSG_AP_INFO) {
            AppLog.log(logTag, "onDeviceRcv", "BLE_RECEIVE_APINFO");
            connectionManager.logEvent("BLE_RECEIVE_APINFO");
            // The parsed list replaces the cache and is published. The rows are rebuilt through
            // message 2903, and detachBle only unregisters and hides the loading dialog, keeping
            // the BLE link for sendWifiSettings.
            apListCache = ((ApListParser) eventData).getApList();
            setData("BleApListData", apListCache);
            wizardHandler.sendEmptyMessage(2903);
            detachBle();
        } else if (eventId == BleController.MSG_CONNECT_WIFI_OK) {
            AppLog.log(logTag, "onDeviceRcv", "BLE_SUCCESS_CHANGEWIFI");
            connectionManager.logEvent("BLE_SUCCESS_CHANGEWIFI");
            connectionManager.logCommand("BLE getWiFiState true");
            // Wi-Fi settings were accepted; the state query's answer arrives as MSG_WIFI_STATE_OK.
            bleController.queryWifiState(true);
        } else if (eventId == BleController.MSG_WIFI_STATE_OK) {
            AppLog.log(logTag, "onDeviceRcv", "BLE_SUCCESS_GETWIFISTATE");
            connectionManager.logEvent("BLE_SUCCESS_GETWIFISTATE");
            wizardHandler.sendEmptyMessage(2901);
        } else if (eventId == BleController.MSG_DISCONNECTED) {
            AppLog.log(logTag, "onDeviceRcv", "BLE_DISCONNECT");
            connectionManager.logEvent("BLE_DISCONNECT");
            // The link is released before the disconnect dialog (message 2906) is shown, so a new
            // attempt has to reconnect.
            disconnectBle();
            wizardHandler.sendEmptyMessage(2906);
        } else if (eventId == BleController.MSG_TIMEOUT) {
            AppLog.log(logTag, "onDeviceRcv", "BLE_FAIL");
            // For a timeout, eventData is the BleDevice.Action that failed, and it chooses the
            // recovery.
            BleDevice.Action action = (BleDevice.Action) eventData;
            if (action == BleDevice.Action.SetWiFiSetting || action == BleDevice.Action.GetWiFiState) {
                if (action == BleDevice.Action.SetWiFiSetting) {
                    connectionManager.logEvent("BLE SET_WIFI_SETTING_ERROR");
                }
                if (action == BleDevice.Action.GetWiFiState) {
                    connectionManager.logEvent("BLE GET_WIFI_STATE_ERROR");
                }
                // A failed set or query of Wi-Fi settings shows the timeout dialog, whose retry
                // button calls sendWifiSettings again.
                wizardHandler.sendEmptyMessage(2902);
            } else if (action == BleDevice.Action.Unlock) {
                connectionManager.logEvent("BLE PINCODE_ERROR");
                // A rejected pincode disables OK and shows the PIN error dialog through message
                // 2905.
                setOkEnabled(false);
                wizardHandler.sendEmptyMessage(2905);
            } else if (action == BleDevice.Action.GetApList) {
                // A failed AP list fetch clears the cache and the rows and moves to the no-network
                // page.
                apListCache = null;
                setData("BleApListData", apListCache);
                apItems.clear();
                openFragment(new NoWifiFragment(), "Wizard_NoWifiNetwork");
            } else {
                connectionManager.logEvent("BLE_FAIL");
                wizardHandler.sendEmptyMessage(2906);
            }
            // Every timeout branch releases the BLE device afterwards.
            disconnectBle();
        } else if (eventId == BleController.MSG_DEVICE_INFO) {
            AppLog.log(logTag, "onDeviceRcv", "BLE_RECEIVE_DEVICEINFO");
            // Device info is published under "BleDeviceInfo" because findAttachedDevice later
            // matches LAN devices by its modelName field, which the log line labels Mac.
            if (eventData != null && eventData instanceof BleDevice.DeviceInfo) {
                deviceInfo = (BleDevice.DeviceInfo) eventData;
                setData("BleDeviceInfo", deviceInfo);
                String info = "BLE DeviceInfo:Name=" + deviceInfo.deviceName + " PswSet=" + deviceInfo.productId + " TimeStamp=" + deviceInfo.type + " Timezone=" + deviceInfo.zone + " FwVer=" + deviceInfo.firmwareVersion + " HwVer=" + deviceInfo.hardwareVersion + " Mac=" + deviceInfo.modelName + " AgentVer=" + deviceInfo.vendorName;
                AppLog.log(logTag, "onDeviceRcv", info);
                connectionManager.logEvent(info);
            }
            // Agent versions not starting with "2" get the help dialog instead of the setup flow
            if (deviceInfo.vendorName != null && !deviceInfo.vendorName.substring(0, 1).equals("2")) {
                // The scan is stopped and the link released both here and on a background thread
                // through the "BleCrrl" controller before the help dialog appears; that dialog
                // ignores every key, so only its buttons close it.
                stopBleScan();
                disconnectBle();
                disconnectInThread();
                if (helpDialog != null) {
                    helpDialog.show();
                }
            } else {
                if (currentScanResult != null && deviceInfo != null) {
                    // ScanResult.frequency is in MHz: if the phone is on a 2.4 GHz network, the AP
                    // list is skipped for the password page. A 5 GHz network (4900–5900) skips it
                    // only if modelConfig.supportsMode3 accepts the device's vendorName.
                    if (currentScanResult.frequency >= 2400 && currentScanResult.frequency <= 2500) {
                        showPasswordPage();
                        return;
                    }
                    if (currentScanResult.frequency >= 4900 && currentScanResult.frequency <= 5900 && modelConfig.supportsMode3(deviceInfo.vendorName)) {
                        showPasswordPage();
                        return;
                    }
                }
                if (bleController != null) {
                    // Otherwise the device is asked via enableDevice, and its AP list is handled
                    // when MSG_AP_INFO arrives.
                    connectionManager.logCommand("BLE getApList");
                    bleController.enableDevice();
                }
            }
        } else if (eventId == BleController.MSG_UNLOCK_OK) {
            AppLog.log(logTag, "onDeviceRcv", "BLE_SUCCESS_UNLOCK");
            connectionManager.logEvent("BLE_SUCCESS_UNLOCK");
            // After a successful unlock, the old AP list and device info are cleared before
            // pollDevice, so later steps cannot read data from an earlier device.
            apListCache = null;
            setData("BleApListData", apListCache);
            setOkEnabled(true);
            if (bleController != null) {
                connectionManager.logCommand("BLE getDeviceInfo");
                setData("BleDeviceInfo", null);
                bleController.pollDevice();
            }
        }
    }

    /**
     * Opens the password-entry step instead of the AP list, passing the QR pincode as the
     * "pincode" argument.
     */
    void showPasswordPage() {
        Fragment fragment = new BleWifiPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("pincode", qrcSettings.pincode);
        fragment.setArguments(bundle);
        openFragment(fragment, "Wizard_BLE_Input_Wifi_PW");
    }

    /**
     * Stops listening to BLE events and hides the loading dialog but keeps the device link;
     * disconnectBle also releases the device.
     */
    private void detachBle() {
        BleController controller = bleController;
        if (controller != null) {
            controller.removeListener(this);
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Posted to the current thread's looper; it hides the loading dialog, cancels and clears the
     * scan timer and stops BleManager, so it is safe to call when no scan runs.
     */
    private void stopBleScan() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (scanTimer != null) {
                        scanTimer.cancel();
                        scanTimer = null;
                    }
                    BleManager bleManager = BleManager.getInstance();
                    if (bleManager != null) {
                        bleManager.stop();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Unregisters from the controller and releases its device, ending the BLE session that
     * connectFoundDevice opened.
     */
    private void disconnectBle() {
        BleController controller = bleController;
        if (controller != null) {
            controller.removeListener(this);
            bleController.releaseDevice();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Releases the device of the controller stored under "BleCrrl" on a new thread, so the caller
     * does not wait for the release.
     */
    void disconnectInThread() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BleController controller = (BleController) getData("BleCrrl");
                    if (controller != null) {
                        controller.releaseDevice();
                    }
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds apItems from apListCache, creating and publishing an empty cache if none exists, so
     * the result is never empty: it always ends with the "other network" row.
     */
    private void refreshApList() {
        if (apListCache == null) {
            apListCache = new ArrayList();
            setData("BleApListData", apListCache);
        }
        apItems.clear();
        for (int i = 0; i < apListCache.size(); i++) {
            HashMap item = new HashMap();
            HashMap wifiEntry = (HashMap) apListCache.get(i);
            String ssid = (String) wifiEntry.get("ssid");
            try {
                // Display rows hold the decoded SSID, while the cache keeps the encoded form for
                // the device.
                ssid = URLDecoder.decode(ssid, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Integer lockIcon = ImageRes.lockIcon;
            String encryption = (String) wifiEntry.get("encryption");
            try {
                // Encryption "0", "none" or "null" marks the network open (lock icon 0); a missing
                // value throws into the catch and is also treated as open.
                if (encryption.equals("0") || encryption.equals("none") || encryption.equals("null")) {
                    lockIcon = 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                lockIcon = 0;
            }
            int signalStrength = 0;
            try {
                String signal = (String) wifiEntry.get("signal");
                // Signal strength is a percentage-like string; a missing or non-numeric value
                // stays 0 and shows the lowest level.
                signalStrength = Integer.valueOf(signal);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Integer signalIcon;
            // Buckets of 25: for example "60" falls in the third level (over 50, at most 75), and
            // "80" falls in the fourth.
            if (signalStrength <= 25) {
                signalIcon = ImageRes.signalLevel1;
            } else if (signalStrength <= 50) {
                signalIcon = ImageRes.signalLevel2;
            } else if (signalStrength <= 75) {
                signalIcon = ImageRes.signalLevel3;
            } else {
                signalIcon = ImageRes.signalLevel4;
            }
            item.put("ssid", ssid);
            item.put("lock", lockIcon);
            item.put("signal", signalIcon);
            apItems.add(item);
        }
        // Trailing row for entering another network; lock and signal are 0 so the adapter hides
        // both icons, and its index equals the cache size, which onOkClick treats as "no listed
        // network".
        HashMap item = new HashMap();
        String otherText = getString(ResIds.otherNetworkLabel);
        item.put("ssid", otherText);
        item.put("lock", 0);
        item.put("signal", 0);
        apItems.add(item);
        // The adapter is created on the first call; later calls hand it the rebuilt rows and
        // redraw.
        if (wifiAdapter == null) {
            wifiAdapter = new WifiListAdapter(getActivity(), apItems);
        } else {
            wifiAdapter.setItems(apItems);
        }
    }

    /**
     * Called once the device reports its Wi-Fi state (message 2901); it starts the phone-side
     * check loop 50 ms later.
     */
    private void waitAfterUnlock() {
        final int delayMs = 50;
        showWaitAndPost(delayMs);
    }

    @Override
    public void onTimeout() {
        try {
            paused = true;
            detachBle();
            stopBleScan();
            DcpController.getInstance(getActivity()).stopScanBabyCam();
            DcpController.getInstance(getActivity()).disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        wizardHandler.sendEmptyMessage(2906);
    }

    /**
     * Turns what-codes into UI actions on the handler's thread: 2901 starts the check loop, 2902
     * the timeout dialog, 2903 the list rebuild, 2904 LAN discovery, 2905 the PIN error dialog,
     * and 2906 and 2907 the disconnect dialog. Exceptions thrown by a case are caught and logged.
     */
    static class WizardMessageHandler extends Handler {
        private final WeakReference activityRef;
        public WizardMessageHandler(SelectWifiQrcFragment activity) {
            activityRef = new WeakReference(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            SelectWifiQrcFragment selectWifi = (SelectWifiQrcFragment) activityRef.get();
            try {
                switch (msg.what) {
                    case 2901:
                        selectWifi.waitAfterUnlock();
                        break;
                    case 2902:
                        if (selectWifi.loadingDialog != null) {
                            selectWifi.loadingDialog.dismiss();
                        }
                        selectWifi.timeoutDialog.show();
                        break;
                    case 2903:
                        selectWifi.refreshApList();
                        break;
                    case 2904:
                        selectWifi.startDcpSearch();
                        break;
                    case 2905:
                        selectWifi.pinErrorDialog.show();
                        break;
                    case 2906:
                        selectWifi.disconnectDialog.show();
                        break;
                    case 2907:
                        selectWifi.disconnectDialog.show();
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Empties the cache and the rows in place, rebuilds them so only the "other network" row
     * remains, and disables OK after a failed scan.
     */
    private void resetScanState() {
        if (apListCache != null) {
            apListCache.clear();
            setData("BleApListData", apListCache);
        }
        if (apItems != null) {
            apItems.clear();
        }
        refreshApList();
        setOkEnabled(false);
    }

    protected class WifiItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // List positions are shifted down by one: position 1 maps to row 0.
            int index = position - 1;
            if (index >= 0 && index <= apItems.size()) {
                // An index one past the last row, or an empty row list, opens the manual Wi-Fi
                // page instead of selecting a row.
                if (apItems.size() == 0 || index == apItems.size()) {
                    SelectWifiQrcFragment.this.connectionManager.setPage(14);
                    openFragment(new BleWifiConnectFragment(), "Wizard_BLE_ConnectToWifi");
                    return;
                }
                pendingIndex = index;
                HashMap entry = (HashMap) apItems.get(index);
                // Open networks, or the case where no password dialog exists, are selected at
                // once; locked ones open the password dialog, cleared and titled with the SSID,
                // and the choice is made in PasswordInputListener.
                if (passwordDialog == null || ((Integer) entry.get("lock")).intValue() == 0) {
                    selectedIndex = index;
                    wifiAdapter.notifyDataSetChanged();
                } else {
                    ((EditText) passwordDialog.findViewById(ViewIds.passwordInputId)).setText("");
                    String title = getString(ResIds.wifiNameLabel) + " : " + entry.get("ssid");
                    ((TextView) passwordDialog.findViewById(ViewIds.messageTextId)).setText(title);
                    passwordDialog.show();
                }
            }
        }
    }

    /**
     * Searches the LAN for the configured device for up to 300000 ms once the phone is on the
     * chosen router. Each onDiscovered call checks the device list, and the first match stops the
     * search and opens the device-password step. onDiscoveryDone gets one last check and otherwise
     * resets the retry budget to 5 and shows the timeout dialog.
     */
    public void startDcpSearch() {
        deviceFound = false;
        deviceManager.startDiscoveryWithTimeout(new DcpController.DiscoveryListener() {
            @Override
            public void onDiscovered() {
                // deviceFound is checked after the match, so later discovery callbacks after
                // success do nothing.
                if (findAttachedDevice() && !deviceFound) {
                    connectionManager.setDcpController(deviceManager);
                    DcpController.getInstance(getActivity()).stopScanBabyCam();
                    DcpController.getInstance(getActivity()).disconnect();
                    deviceFound = true;
                    AppLog.log(logTag, "onAddDCPDevices", "////////////>>>>>>>>>>>> find device ");
                    try {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Object deviceObj = getData("AttachDevice");
                        DcpDevice dcpDevice = null;
                        if (deviceObj != null && deviceObj instanceof DcpDevice) {
                            dcpDevice = (DcpDevice) deviceObj;
                        }
                        // The matched device stored under "AttachDevice" by findAttachedDevice is
                        // handed to WizardFlow before the next page opens.
                        WizardFlow.getInstance(getActivity()).setDeviceInfo(dcpDevice);
                        connectionManager.setPage(16);
                        openFragment(new DevicePasswordWizard(), "Wizard_SetDevicePassword");
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                        AppLog.log(logTag, "onAddDCPDevices", ex.getMessage());
                    }
                }
            }
            @Override
            public void onDiscoveryDone() {
                if (!deviceFound) {
                    connectionManager.setDcpController(deviceManager);
                    DcpController.getInstance(getActivity()).stopScanBabyCam();
                    DcpController.getInstance(getActivity()).disconnect();
                    if (!findAttachedDevice()) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        connectionManager.logEvent("TIMEOUT");
                        retryCount = 5;
                        wizardHandler.sendEmptyMessage(2902);
                    } else {
                        AppLog.log(logTag, "toScanCamByDCP", "////////////>>>>>>>>>>>> find device ");
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Object deviceObj = getData("AttachDevice");
                        DcpDevice dcpDevice = null;
                        if (deviceObj != null && deviceObj instanceof DcpDevice) {
                            dcpDevice = (DcpDevice) deviceObj;
                        }
                        WizardFlow.getInstance(getActivity()).setDeviceInfo(dcpDevice);
                        connectionManager.setPage(16);
                        openFragment(new DevicePasswordWizard(), "Wizard_SetDevicePassword");
                    }
                }
            }
        }, 300000);
        connectionManager.logCommand(deviceManager.getDeviceAddress());
    }

    /**
     * Returns whether a scanned device's name equals the QR device name, ignoring case; the first
     * match in scan order becomes bleDevice, and with no match bleDevice is left unchanged.
     */
    private boolean findTargetDevice() {
        int found = 0;
        for (int i = 0; i < foundDevices.size(); i++) {
            String target = qrcSettings.deviceName;
            BleDevice ble = (BleDevice) foundDevices.get(i);
            if (target.equalsIgnoreCase(ble.getDeviceName())) {
                bleDevice = ble;
                found = 1;
                break;
            }
        }
        return found != 0;
    }

    /**
     * Matches LAN devices to the BLE device by address: colons are stripped from the BLE info's
     * modelName and from each device account, and the two are compared ignoring case, so
     * "AA:BB:CC:11:22:33" matches "aabbcc112233". The first match is stored under "AttachDevice".
     * It returns false while the "BleCrrl" controller has no device.
     */
    private boolean findAttachedDevice() {
        List devices = deviceManager.getDevices();
        BleController controller = (BleController) getData("BleCrrl");
        if (controller.getDevice() == null) {
            return false;
        }
        BleDevice.DeviceInfo devInfo = (BleDevice.DeviceInfo) getData("BleDeviceInfo");
        String mac = "";
        if (devInfo != null) {
            mac = devInfo.modelName;
            mac = mac.replace(":", "");
        }
        for (int i = 0; i < devices.size(); i++) {
            String account = ((DcpDevice) devices.get(i)).getAccount();
            String compareMac = account.replace(":", "");
            if (compareMac.compareToIgnoreCase(mac) == 0) {
                setData("AttachDevice", devices.get(i));
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the first camera entry whose model equals the QR model and whose sameVariant accepts
     * the QR model and version, leaving modelConfig null when none fits. It does nothing until
     * both the camera list and the selected device type are loaded.
     */
    void loadModelConfig() {
        if (modelList != null && selectedDevice != null) {
            QrcSetupData.QrCodeData qr = qrcSettings;
            String modelName = qr.model;
            String modelVersion = qr.version;
            modelConfig = null;
            for (Iterator it = modelList.iterator(); it.hasNext(); ) {
                WizardConfig.CameraEntry cam = (WizardConfig.CameraEntry) it.next();
                if (modelName.equals(cam.model) && cam.sameVariant(modelName, modelVersion)) {
                    modelConfig = cam;
                    AppLog.log(logTag, "getParameter", " model " + modelName + " ver " + modelVersion);
                    return;
                }
            }
        }
    }

    /**
     * Collects scanned devices whose names contain the selected model, ignoring case. The list is
     * not de-duplicated, so a device reported twice appears twice; findTargetDevice takes the
     * first.
     */
    private BleManager.ScanListener scanListener = new BleManager.ScanListener() {
        @Override
        public void onDevicesChanged(ArrayList devices) {
            AppLog.trace("Wizard_BLE_SelectWifiQRC", "BLEManager", "onUpdateDevices");
        }

        @Override
        public void onDeviceChanged(BleDevice device) {
            AppLog.trace("Wizard_BLE_SelectWifiQRC", "onScanDevice", device.getDeviceName());
            if (device.getDeviceName().toLowerCase().contains(selectedDevice.model.toLowerCase())) {
                foundDevices.add(device);
            }
        }
    };

    /**
     * Joins the phone to the network sent to the device, using the password from the dialog.
     * Security "0" builds an open config, "1" WEP, and any other value WPA; the config is
     * published as "ConnRouterConfig". Each path schedules the next CheckStatusHandler pass.
     */
    public void connectToRouter() {
        AppLog.log(logTag, "mobileConnectWifi", "mobileConnectWifi");
        try {
            if (selectedWifi == null || selectedWifi.size() == 0) {
                return;
            }
            String security = (String) selectedWifi.get("security");
            String strSSID = "";
            try {
                strSSID = (String) selectedWifi.get("ssid");
                strSSID = URLDecoder.decode(strSSID, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            WifiConfiguration netConfig = null;
            if (security.compareToIgnoreCase("0") == 0) {
                netConfig = WifiUtil.createOpenConfig(strSSID);
            } else if (security.compareToIgnoreCase("1") == 0) {
                netConfig = WifiUtil.createWepConfig(strSSID, password);
            } else {
                netConfig = WifiUtil.createWpaConfig(strSSID, password);
            }
            setData("ConnRouterConfig", netConfig);
            if (netConfig != null && wifiManager != null) {
                if (Build.VERSION.SDK_INT >= 29) {
                    ConnectivityManager connMgr = getConnectivityManager();
                    // An earlier network request is unregistered first, so repeated check passes
                    // never leave two callbacks registered.
                    if (connMgr != null && networkCallback != null) {
                        connMgr.unregisterNetworkCallback(networkCallback);
                        networkCallback = null;
                    }
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            // The next check pass runs 10 ms after the requested network becomes
                            // available.
                            showWaitAndPost(10);
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            // If the network request fails, the callback is dropped and the
                            // loading dialog hidden; no further pass is scheduled, so the loop
                            // stops here.
                            if (connMgr != null && networkCallback != null) {
                                connMgr.unregisterNetworkCallback(networkCallback);
                            }
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }
                    };
                    // Integer.valueOf needs a numeric security value; anything else throws into
                    // the outer catch after the config was already published.
                    WifiUtil.requestSpecifiedNetwork(connMgr, networkCallback, strSSID, password, Integer.valueOf(security));
                    setData("NetworkCallback", networkCallback);
                } else {
                    // Below API 29 the config is applied through WifiManager, and the next pass is
                    // checked after a 7 s wait.
                    WifiUtil.connectWifi(wifiManager, netConfig);
                    showWaitAndPost(7000);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the connecting message and schedules one CheckStatusHandler pass after the given delay
     * in ms.
     */
    public void showWaitAndPost(int delay) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(getString(ResIds.connectingMessage));
        }
        checkStatusHandler.sendEmptyMessageDelayed(1, delay);
    }

    /**
     * Adds the inflated loading layout to the page's content container when the base class
     * provides one.
     */
    protected void addLoadingLayout() {
        ViewGroup container = getContentContainer();
        if (container != null) {
            View loadingView = LayoutInflater.from(getActivity()).inflate(LayoutIds.loadingLayout, null);
            container.addView(loadingView);
        }
    }

    /**
     * Builds all dialogs for this page; the host must be a HostActivity, otherwise none are built
     * and the method returns early.
     */
    protected void initDialogs() {
        HostActivity activity;
        try {
            activity = (HostActivity) getActivity();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        passwordDialog = DeviceUtils.sendRequest(activity, getString(ResIds.wifiDialogTitle), getString(ResIds.passwordDialogMessage), getString(ResIds.passwordHint), getString(ResIds.wifiNameLabel), getString(ResIds.passwordDialogButton), new PasswordInputListener(), false);
        // The password dialog's OK starts disabled and is enabled by afterTextChanged2 once text
        // exists, so an empty password cannot be confirmed.
        View okButton = passwordDialog.findViewByTag(CustomDialog.TAG_POSITIVE);
        if (okButton != null) {
            okButton.setEnabled(false);
        }
        // Timeout dialog: the positive button resends the Wi-Fi settings to the device, and the
        // negative one only closes it.
        timeoutDialog = DeviceUtils.sendAuthRequest(activity, getString(ResIds.timeoutTitle), getString(ResIds.retryMessage), getString(ResIds.retryButton), getString(ResIds.cancelButton), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                timeoutDialog.cancel();
                if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_NEGATIVE) {
                    return;
                }
                if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_POSITIVE) {
                    sendWifiSettings();
                }
            }
            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long id) {
            }
            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }
        });
        Activity act = getActivity();
        pinErrorDialog = DeviceUtils.sendSimpleRequest(act, getString(ResIds.errorTitle), getString(ResIds.pinErrorMessage), getString(ResIds.pinErrorButton), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                pinErrorDialog.cancel();
            }
            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long id) {
            }
            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }
        });
        Activity act2 = getActivity();
        disconnectDialog = DeviceUtils.sendSimpleRequest(act2, getString(ResIds.errorTitle), getString(ResIds.disconnectMessage), getString(ResIds.okButton), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                disconnectDialog.cancel();
            }
            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long id) {
            }
            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }
        });
        Activity act3 = getActivity();
        // Closing this dialog also clears the host's "WizardDeviceList" data.
        deviceListDialog = DeviceUtils.sendSimpleRequest(act3, getString(ResIds.errorTitle), getString(ResIds.disconnectMessage), getString(ResIds.okButton), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                deviceListDialog.cancel();
                setHostData("WizardDeviceList", null);
            }
            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long id) {
            }
            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }
        });
        Activity act4 = getActivity();
        // Rescan dialog: the positive button starts a fresh BLE scan.
        rescanDialog = DeviceUtils.sendAuthRequest(act4, getString(ResIds.wifiDialogTitle), getString(ResIds.retryMessage), getString(ResIds.rescanButton), getString(ResIds.rescanCancelButton), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                rescanDialog.cancel();
                if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_NEGATIVE) {
                    return;
                }
                if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_POSITIVE) {
                    startBleScan();
                }
            }
            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long id) {
            }
            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }
        });
        noDeviceDialog = DeviceUtils.sendSimpleRequest(activity, getString(ResIds.errorTitle), getString(ResIds.noDeviceMessage), getString(ResIds.okButton), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                noDeviceDialog.cancel();
            }
            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long id) {
            }
            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }
        });
        // Link target for the help dialog's second button, read from the data manager under the
        // key "Android".
        final String deepLinkUrl = (String) getDataManager().getValue("Android");
        HostActivity hostAct2 = (HostActivity) getActivity();
        helpDialog = hostAct2.createTwoButtonDialog(getString(ResIds.helpCloseButton), getString(ResIds.helpLinkButton), getString(ResIds.helpTitle), getString(ResIds.helpMessage), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                // The help dialog's buttons are told apart by view id rather than tag; both clear
                // "WizardDeviceList", and the link button also opens the URL with ACTION_VIEW.
                if (view.getId() == ViewIds.helpCloseButtonId) {
                    helpDialog.dismiss();
                    setHostData("WizardDeviceList", null);
                } else if (view.getId() == ViewIds.helpLinkButtonId) {
                    try {
                        helpDialog.dismiss();
                        setHostData("WizardDeviceList", null);
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(deepLinkUrl));
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long id) {
            }
            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }
        }, false);
        // Swallow all key events so the dialog cannot be dismissed with Back
        helpDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
    }

    /**
     * Handles the password dialog for the row in pendingIndex: confirming stores the password,
     * remembers it under that entry's encoded SSID, and makes the row the selection.
     */
    private class PasswordInputListener implements CustomDialog.DialogListener {
        @Override
        public void onViewClick(View view) {
            passwordDialog.cancel();
            if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_NEGATIVE) {
                return;
            }
            if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_POSITIVE) {
                try {
                    EditText input = (EditText) passwordDialog.findViewById(ViewIds.passwordInputId);
                    password = input.getText().toString();
                    // The SSID key comes from apListCache, so the encoded form is used, matching
                    // what is sent to the device.
                    String ssid = (String) ((HashMap) apListCache.get(pendingIndex)).get("ssid");
                    savedPasswords.put(ssid, input.getText().toString());
                    selectedIndex = pendingIndex;
                    wifiAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        @Override
        public void beforeTextChanged2(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged2(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged2(Editable s) {
            // Keeps OK enabled only while the input is non-empty.
            View okButton = passwordDialog.findViewByTag(CustomDialog.TAG_POSITIVE);
            if (okButton != null) {
                okButton.setEnabled(s.toString().length() > 0);
            }
        }
        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
        }
        @Override
        public void onItemClick2(AdapterView parent, View view, int position, long id) {
        }
    }

    /**
     * Draws the rows from refreshApList with a view holder per recycled view; the selected marker
     * follows the outer selectedIndex, so callers must call notifyDataSetChanged after changing
     * it.
     */
    class WifiListAdapter extends BaseAdapter {
        private List items;
        private LayoutInflater inflater;
        public WifiListAdapter(Context context, List list) {
            inflater = LayoutInflater.from(context);
            items = list;
        }
        public void setItems(List list) {
            if (list != null) {
                items = list;
                notifyDataSetChanged();
            }
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int index) {
            return items.get(index);
        }
        @Override
        public long getItemId(int index) {
            return index;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            WifiItemViewHolder holder;
            if (convertView == null) {
                holder = new WifiItemViewHolder();
                convertView = inflater.inflate(LayoutIds.wifiItemLayout, null);
                holder.nameView = (TextView) convertView.findViewById(ViewIds.nameViewId);
                holder.lockIcon = (ImageView) convertView.findViewById(ViewIds.lockIconId);
                holder.signalIcon = (ImageView) convertView.findViewById(ViewIds.signalIconId);
                holder.selectedIcon = (ImageView) convertView.findViewById(ViewIds.selectedIconId);
                convertView.setTag(holder);
            } else {
                holder = (WifiItemViewHolder) convertView.getTag();
            }
            holder.nameView.setText((String) ((HashMap) items.get(position)).get("ssid"));
            Integer lockIcon = (Integer) ((HashMap) items.get(position)).get("lock");
            // A resource id of 0 means no icon; INVISIBLE rather than GONE keeps the row layout
            // aligned.
            if (lockIcon == 0) {
                holder.lockIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.lockIcon.setImageResource(lockIcon);
            }
            int signalIcon = (Integer) ((HashMap) items.get(position)).get("signal");
            if (signalIcon == 0) {
                holder.signalIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.signalIcon.setVisibility(View.VISIBLE);
                holder.signalIcon.setImageResource(signalIcon);
            }
            if (selectedIndex == position) {
                holder.selectedIcon.setImageResource(ImageRes.selectedIcon);
            } else {
                holder.selectedIcon.setImageResource(ImageRes.unselectedIcon);
            }
            return convertView;
        }
        class WifiItemViewHolder {
            public TextView nameView;
            public ImageView lockIcon;
            public ImageView signalIcon;
            public ImageView selectedIcon;
        }
    }

    /**
     * Sets up the page in dependency order: loading dialog with a 360000 ms timeout, indices reset
     * to -1, handlers, Wi-Fi and DCP managers, and the phone's current scan result. With no cached
     * AP list, a scan is scheduled 100 ms later; otherwise the list is rebuilt from the cache.
     * Arguments are loaded before the dialogs are built, and OK ends enabled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stepIndex = 14;
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        loadingDialog = DeviceUtils.fetchDevices(getActivity(), "", 360000, this);
        selectedIndex = -1;
        pendingIndex = -1;
        deviceFound = false;
        password = "";
        addLoadingLayout();
        wizardHandler = new WizardMessageHandler(this);
        if (savedPasswords == null) {
            savedPasswords = new HashMap();
        }
        Object obj = getData("WizardLIBDataDef");
        if (obj != null && obj instanceof WizardConfig) {
            wizardData = (WizardConfig) obj;
        }
        if (wizardData == null) {
            wizardData = new WizardConfig();
        }
        checkStatusHandler = new CheckStatusHandler(this, 5);
        deviceManager = DcpController.getInstance(getActivity().getApplicationContext());
        wifiManager = (WifiManager) getActivity().getSystemService("wifi");
        currentScanResult = WifiUtil.getCurrentScanResult(wifiManager);
        apItems = new ArrayList();
        apListView = getListView();
        if (apListView != null) {
            apListView.setOnItemClickListener(new WifiItemClickListener());
        }
        scanStartHandler = new ScanStartHandler(this);
        // A list already published under "BleApListData" lets a return to this page skip the BLE
        // scan.
        apListCache = (ArrayList) getData("BleApListData");
        if (apListCache == null || apListCache.size() == 0) {
            paused = false;
            scanStartHandler.sendEmptyMessageDelayed(0, 100L);
        } else {
            refreshApList();
        }
        Bundle args = getArguments();
        if (args != null) {
            // The pincode argument defaults to "123456" when absent.
            defaultPincode = args.getString("pincode", "123456");
        }
        loadArguments();
        initDialogs();
        setOkEnabled(false);
        connectionManager.setPage(23);
        setOkEnabled(true);
        return rootView;
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.title = getResources().getString(ResIds.toolbarTitle);
        config.rightIconRes = ImageRes.rightIcon;
        return config;
    }

    @Override
    protected ListAdapter createAdapter() {
        refreshApList();
        return wifiAdapter;
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        BottomBarFragment.BottomBarConfig cfg = new BottomBarFragment.BottomBarConfig();
        cfg.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
        cfg.okText = getResources().getString(ResIds.okText);
        return cfg;
    }

    @Override
    protected boolean isTopBarVisible() {
        return true;
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick() {
        // The right toolbar icon restarts the BLE scan.
        retryScan();
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    protected void onOkClick() {
        // No selection, or the trailing "other network" row (its index equals the cache size),
        // opens the manual Wi-Fi page; otherwise the chosen entry is published as "SelectWireless"
        // and sent to the device.
        if (selectedIndex < 0 || apListCache == null || selectedIndex >= apListCache.size()) {
            connectionManager.setPage(14);
            openFragment(new BleWifiConnectFragment(), "Wizard_BLE_ConnectToWifi");
            return;
        }
        setData("SelectWireless", apListCache.get(selectedIndex));
        sendWifiSettings();
    }

    @Override
    public void onBackKey() {
        navigateBack();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    protected PullRefreshListFragment.ListPageConfig createListConfig() {
        return null;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    /**
     * Clears the shared static list in place and removes the published keys, so the next visit
     * starts with a fresh scan.
     */
    @Override
    public void onDestroy() {
        if (apListCache != null) {
            apListCache.clear();
        }
        if (apItems != null) {
            apItems.clear();
        }
        setData("BleApListData", null);
        setData("SelectWireless", null);
        setData("BleScanDevices", null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        try {
            paused = true;
            detachBle();
            stopBleScan();
            DcpController.getInstance(getActivity()).stopScanBabyCam();
            DcpController.getInstance(getActivity()).disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            if (bleController != null) {
                bleController.releaseDevice();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }
}
