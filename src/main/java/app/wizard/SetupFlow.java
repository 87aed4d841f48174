/*
 * Joins the phone to a device's Wi-Fi network, then finds the matching camera through discovery,
 * and reports progress to a StatusListener as integer codes. connectToDevice builds a
 * WifiConfiguration from the stored SSID, password and security type. It either connects directly
 * and schedules a delayed check, or on Android 10 and later requests the network through a
 * ConnectivityManager callback. StatusHandler runs each check, reconnecting or rescheduling until
 * the SSID matches and an IP is present, and reports failure when its counter runs out. If
 * setDeviceInfo armed pendingScan, a passing check starts discovery, and findCamera filters the
 * discovered devices by model, version, MAC and a registry entry; setScreen must run before a scan
 * starts, because the scan code uses screen without a null check.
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

import app.host.HostActivity;
import app.log.AppLog;
import app.wifi.WifiUtil;
import dcp.DcpController;
import dcp.DcpDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SetupFlow {

    /**
     * Receives every status code this class emits; the second argument is the matched DcpDevice
     * for 9005 and null for 9001, 9002, 9006 and 9007.
     */
    public interface StatusListener {
        void onStatus(int status, Object device);
    }

    final String logTag = "SetupFlowFunc";
    private Context context;
    WifiManager wifiManager;
    StatusHandler statusHandler;
    StatusListener listener;
    /**
     * Holds the CameraEntry list that findCamera checks devices against; a null list makes
     * findCamera return null.
     */
    WizardConfig modelRegistry;
    SetupLogger screen;
    /**
     * Keeps only the most recent callback, because connectToDevice unregisters the previous one
     * before it registers a new one.
     */
    ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Delay in milliseconds before a check, used after a connect on older Android and whenever a
     * check must be repeated.
     */
    private final int connectTimeout = 7000;
    /**
     * Check budget given to StatusHandler at construction, and given again each time the requested
     * network becomes available.
     */
    private final int maxRetries = 5;
    /**
     * Discovery timeout in milliseconds, passed by value when startDeviceScan runs, so
     * setScanTimeout affects only later scans.
     */
    private int scanTimeout = 90000;
    /**
     * Set once a camera has been reported with 9005, so onDiscovered reports at most once per scan
     * and onDiscoveryDone skips its fallback search.
     */
    boolean deviceSetup;

    /**
     * scheduleCheck and connectToDevice overwrite the first three fields, and findCamera shortens
     * version in place.
     */
    String ssid; String password; int securityType;
    String model; String version; String mac;

    WifiConfiguration wifiConfig;
    DcpController cameraManager;
    /**
     * True only when setDeviceInfo received both a model and a hardware version; a passing status
     * check then starts discovery.
     */
    boolean pendingScan;
    /**
     * Written by findCamera: reset to null before each registry search, and holding the entry that
     * belongs to the device it returns.
     */
    WizardConfig.CameraEntry matchedModel;


    /**
     * The constructor must run on a thread with a Looper. StatusHandler uses the no-argument
     * Handler constructor, which binds to the current thread's looper and throws if there is none,
     * and every check later runs on that thread.
     */
    public SetupFlow(Context ctx, WizardConfig registry) {
        context = ctx;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        statusHandler = new StatusHandler(this, maxRetries);
        cameraManager = DcpController.getInstance(context);
        pendingScan = false;
        deviceSetup = false;
        modelRegistry = registry;
    }

    /**
     * Returns true only on the pre-Android-10 branch, after the connect starts and a check is
     * scheduled; the Android 10+ branch and any caught exception reach the final return false.
     */
    public boolean connectToDevice(String ssid, String password, int securityType) {
        try {
            // A null SSID or password keeps the stored target; if no SSID is stored yet, the call
            // returns false.
            if (ssid == null || password == null) {
                if (this.ssid == null)
                    return false;
            } else {
                this.ssid = ssid;
                this.password = password;
                this.securityType = securityType;
            }

            // Security type 0 builds an open config, 1 a WEP config, and any other value, for
            // example 2 or 5, a WPA config.
            if (this.securityType == 0)
                this.wifiConfig = WifiUtil.createOpenConfig(this.ssid);
            else if (this.securityType == 1)
                this.wifiConfig = WifiUtil.createWepConfig(this.ssid, this.password);
            else
                this.wifiConfig = WifiUtil.createWpaConfig(this.ssid, this.password);

            // If a helper returns a null config or the WifiManager is missing, the call returns
            // false before any connect or request is made.
            if (wifiConfig == null || wifiManager == null)
                return false;

            // Build.VERSION_CODES.Q is API level 29, Android 10; below that level the config goes
            // to WifiUtil.connectWifi and a check follows after 7000 ms.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                WifiUtil.connectWifi(wifiManager, wifiConfig);
                scheduleCheck(this.ssid, this.password, this.securityType, connectTimeout);
                return true;
            } else {
                // Android 10+: request the network through a NetworkCallback
                final String ssidFinal = this.ssid,    passFinal = this.password;
                ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // Unregistering the old callback first leaves at most one request from this object
                // active at a time.
                if (cm != null && networkCallback != null) {
                    cm.unregisterNetworkCallback(networkCallback);
                    networkCallback = null;
                }

                // ssidFinal and passFinal are captured now, but securityType is read from the
                // field when onAvailable fires, so a later change to the security type does reach
                // that check.
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        // A newly available network resets the budget to maxRetries and checks
                        // after only 10 ms instead of connectTimeout.
                        statusHandler.setRemainingChecks(maxRetries);
                        scheduleCheck(ssidFinal, passFinal, SetupFlow.this.securityType, 10);
                    }
                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        // On failure the callback unregisters itself, but networkCallback keeps
                        // the reference until the next connect replaces it.
                        if(cm != null && networkCallback != null)
                            cm.unregisterNetworkCallback(networkCallback);
                    }
                };

                WifiUtil.requestSpecifiedNetwork(cm, networkCallback, ssidFinal, passFinal, this.securityType);

                try {
                    // The callback is also stored in the host's shared objects under the key
                    // NetworkCallback; a context that is not a HostActivity fails the cast, which
                    // is caught and printed.
                    HostActivity ctrl = ((HostActivity) context);
                    ctrl.getSharedObjects().put("NetworkCallback", networkCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            AppLog.debug(logTag, "connectToDevice", ex.getMessage());
        }

        return false;
    }

    /**
     * Handles the delayed connection checks and holds SetupFlow through a WeakReference, so
     * pending messages alone do not keep the flow reachable.
     */
    static class StatusHandler extends Handler {
        private final WeakReference<SetupFlow> owner;
        /**
         * Counts down once per handled message: with 5, failing checks see 5, 4, 3, 2 and 1, and
         * the sixth message sees 0 and reports 9002.
         */
        private int remainingChecks = 5;

        public StatusHandler(SetupFlow controller, int checks) {
            owner = new WeakReference<>(controller);
            remainingChecks = checks;
        }

        public void setRemainingChecks(int val){
            remainingChecks = val;
        }

        @Override
        public void handleMessage(Message msg) {
            SetupFlow wc = owner.get();
            WifiInfo wifiInfo = wc.wifiManager.getConnectionInfo();
            String recentConnect =  wifiInfo.getSSID();
            String ipAddress = DeviceUtils.intToIp(wifiInfo.getIpAddress());
            AppLog.debug(wc.logTag, "SetupFlowFunc", "CheckStatusHandler ssid = " + recentConnect+"  ip= " + ipAddress);
            // When the phone is on no access point and checks remain, connectToDevice runs again;
            // on older Android that also schedules the next check.
            if(!WifiUtil.isConnectedToAp(wc.wifiManager) && remainingChecks > 0) {
                wc.connectToDevice(wc.ssid, wc.password, wc.securityType);
            } else if(WifiUtil.isConnectedToAp(wc.wifiManager) && remainingChecks > 0) {
                // WifiInfo.getSSID wraps a UTF-8 name in double quotes, so both sides lose their
                // quotes before the exact, case-sensitive compare, and "CamNet" becomes CamNet.
                String strSSID = wc.ssid.replace("\"", "");
                recentConnect = recentConnect.replace("\"", "");
                AppLog.debug(wc.logTag, "SetupFlowFunc", "wifi ssid = " + recentConnect + "  strSSID = " + strSSID+"  ip= " + ipAddress);
                if(recentConnect != null && recentConnect.compareTo(strSSID) == 0) {
                    // With mobile data on, this reports 9007 and returns before the decrement, and
                    // no further check is scheduled from here.
                    if(WifiUtil.isMobileConnected(wc.context)) {  //check cellular data enabled
                        wc.listener.onStatus(9007, null);
                        return;
                    }
                    // An empty address string repeats the check after connectTimeout instead of
                    // reporting 9001.
                    if(ipAddress.length() > 0) {
                        if (wc.listener != null)
                            wc.listener.onStatus(9001, null);
                        // 9001 is sent either way; discovery starts only if setDeviceInfo armed
                        // pendingScan.
                        if (wc.pendingScan)
                            wc.startDeviceScan();
                    } else {
                        wc.scheduleCheck(wc.ssid, wc.password, wc.securityType, wc.connectTimeout);
                    }
                } else wc.connectToDevice(wc.ssid, wc.password, wc.securityType);
            } else if(remainingChecks > 0) {
                wc.scheduleCheck(wc.ssid, wc.password, wc.securityType, wc.connectTimeout);
            } else {
                // retries exhausted
                if (wc.listener != null)
                    wc.listener.onStatus(9002, null);
            }

            // The decrement comes after the branches, so each branch sees the count before this
            // check is used up.
            remainingChecks--;
            super.handleMessage(msg);
        }
    }

    /**
     * Stores the target and posts one delayed message; every call adds another pending message,
     * and each one decrements the counter when handled.
     */
    public void scheduleCheck(String ssid, String password, int securityType, int timeout){
        if (ssid == null) return;
        if (password == null) password = "";

        this.ssid = ssid;
        this.password = password;
        this.securityType = securityType;

        // The message carries an empty Bundle and no what code; handleMessage ignores its contents
        // and acts only on its arrival.
        Message msg = new Message();
        msg.setData(new Bundle());
		statusHandler.sendMessageDelayed(msg, timeout);
    }

    /**
     * Arms pendingScan only when both model and hardware version are non-null; a null in either
     * stores an empty string and disarms it.
     */
    public void setDeviceInfo(String model, String hwVersion, String mac) {
        pendingScan = true;
        if (model == null) {
            this.model = "";
            pendingScan = false;
        } else {
            this.model = model;
        }
        if (hwVersion == null) {
            this.version = "";
            pendingScan = false;
        } else {
            this.version = hwVersion;
        }

        // For a model containing one of the listed names, say M, with hardware "b2": "B2" contains
        // B, so model becomes upper-cased M followed by B1, and version stays "b2".
        if(model != null && hwVersion != null){
            String upperVersion = hwVersion.toUpperCase();
            String upperModel = model.toUpperCase();
            if (upperVersion.contains("B") && (upperModel.contains("DCS-930L") || upperModel.contains("DCS-932L")
                            || upperModel.contains("DCS-942L") || upperModel.contains("DCS-2132L") || upperModel.contains("DCS-5222L")
                            || upperModel.contains("DCS-936LB1"))) {
                this.model = upperModel + "B1";
                this.version = hwVersion;
            }
        }

        // mac is stored unchanged; findCamera treats null or empty as no MAC filter.
        this.mac = mac;
    }

    /**
     * Returns the first device in list order that passes model, version, MAC or configured-state
     * checks and has a registry entry; later devices are not looked at.
     */
    public DcpDevice findCamera() {
        ArrayList devices = cameraManager.getDevices();
        List<WizardConfig.CameraEntry> cameras;
        if (modelRegistry.cameras == null)
            return null;
        cameras = (List<WizardConfig.CameraEntry>) modelRegistry.cameras;

        for (int i = 0, count = devices.size(); i < count; i ++) {
            DcpDevice cam = (DcpDevice) devices.get(i);
            String camModel = cam.getModel();
            // The version that is compared is the first letter of the device's getLocation value;
            // a missing, empty or non-letter value becomes A.
            String camVersion = cam.getLocation();
            AppLog.verbose(logTag, "getBabyCam", " model " + camModel + " ver " + camVersion);
            AppLog.verbose(logTag, "getBabyCam", "to find model " + model + " ver " + version);
            if (camVersion == null || camVersion.isEmpty()) camVersion = "A";
            if (camVersion.length() > 1)  camVersion = camVersion.substring(0, 1);
            // && binds tighter than ||, so this catches anything below A, between Z and a, or
            // above z; "2" becomes A, while "B2", already cut to "B", stays B.
            if (camVersion.charAt(0) < 'A' || camVersion.charAt(0) > 'Z' && camVersion.charAt(0) < 'a' || camVersion.charAt(0) > 'z')
                camVersion = "A";
            // This shortens the field itself, so after the first device the stored version stays
            // one character long; "B2" becomes "B".
            if(version.length() > 1)
                version = version.substring(0, 1);

            if (camModel.equals(this.model) && camVersion.equals(this.version)) {
                // With a stored MAC, the device's getAccount value must equal it with colons
                // removed and case ignored; without one, only devices whose isConfigured returns
                // true pass.
                if (this.mac != null && this.mac.length() > 0) {
                    try {
                        String macAddr = cam.getAccount();
                        macAddr = macAddr.replace(":", "");
                        String macStored = this.mac.replace(":", "");
                        if (macAddr.compareToIgnoreCase(macStored) != 0)
                            continue;
                    } catch (Exception e) {
                        // If reading or comparing the MAC throws, the error is logged and the
                        // device stays a candidate.
                        e.printStackTrace();
                        AppLog.debug(logTag, "getBabyCam", e.getMessage());
                    }
                } else if (!cam.isConfigured())
                    continue;


                this.matchedModel = null;
                // The loop variable model shadows the field, which is why the field is written
                // this.model inside the loop.
                for (WizardConfig.CameraEntry model : cameras) {
                    AppLog.verbose(logTag, "getBabyCam", " model " + model.model + " ver " + model.hardware + " category " + model.type);
                    // An entry wins when the model names are equal and sameVariant accepts it;
                    // otherwise, when the one-character version is B, matchVariant is tried with
                    // the stored model. The first hit ends the search.
                    if (camModel.equals(model.model) && model.sameVariant(camModel, camVersion)) {
                        this.matchedModel = model;
                        break;
                    } else if(camVersion.contains("B")) {
                        this.matchedModel = model.matchVariant(this.model, camVersion, model);
                        if(this.matchedModel != null)
                            break;
                    }
                }

                if (this.matchedModel != null)
                    return cam;
            }
        }

        return null;
    }

    public WifiConfiguration getWifiConfig() {
        return wifiConfig;
    }

    public void setListener(StatusListener obj) {
        listener = obj;
    }

    public void setScreen(SetupLogger obj) {
        screen = obj;
    }

    public void setScanTimeout(int timeout){
        scanTimeout = timeout;
    }

    /**
     * Each step has its own try, so disconnect still runs if stopping the scan throws; failures
     * are only logged.
     */
    public void stopSetup() {
        try {
            cameraManager.stopScanBabyCam();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(logTag, "stop", " stopScanBabyCam Exception!! ");
        }
        try {
            cameraManager.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(logTag, "stop", " stopDCP Exception!! ");
        }
    }

    public void startDeviceScan() {
        deviceSetup = false;
        cameraManager.startDiscoveryWithTimeout(new DcpController.DiscoveryListener() {
            @Override
            public void onDiscovered() {
                AppLog.debug(logTag, "onAddDCPDevices", " ");
                DcpDevice cam = findCamera();
                // onDiscovered can fire many times; each time findCamera rescans the whole list,
                // and deviceSetup lets only the first hit through.
                if (cam != null && !deviceSetup) {
                    screen.logReport(cameraManager);
                    // Scanning stops and the controller disconnects before setDevice gets the
                    // chosen device; the listener hears 9005 last.
                    cameraManager.stopScanBabyCam();
                    cameraManager.disconnect();

                    deviceSetup = true;
                    cameraManager.setDevice(cam);
                    if (listener != null)
                        listener.onStatus(9005, cam);
                }
            }

            @Override
            public void onDiscoveryDone() {
                // If nothing was reported during the scan, one last findCamera runs: with no match
                // it sends 9006 and logs TIMEOUT, otherwise it sends 9005 without stopping or
                // disconnecting.
                if (!deviceSetup) {
                    screen.logReport(cameraManager);
                    DcpDevice cam = findCamera();
                    if (cam == null) {
                        if (listener != null)
                            listener.onStatus(9006, null);
                        screen.log("TIMEOUT");
                    } else {
                        cameraManager.setDevice(cam);
                        if (listener != null)
                            listener.onStatus(9005, cam);
                    }
                }
            }
        }, scanTimeout);
        // Runs right after discovery starts, without waiting for any callback.
        screen.logConnection(cameraManager.getDeviceAddress());
    }
}
