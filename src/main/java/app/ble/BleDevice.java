/*
 * Drives one Bluetooth LE peripheral over GATT. It connects, unlocks the peripheral with a
 * challenge-response key, reads its access-point list, Wi-Fi and IP state, device details,
 * registration and binding data, and writes Wi-Fi credentials and a connect command. Each request
 * records its kind in the single shared currentAction slot and then issues one read or write on a
 * characteristic of service D001. The GATT callback sends each successful read through
 * handleCharacteristic to a parser that fills the matching fields. Results and failures reach the
 * DeviceListener tagged with whatever currentAction holds at that moment, so overlapping requests
 * would report under the later action.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import app.log.AppLog;
import app.openapi.Digest;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.UUID;

public class BleDevice {
    /**
     * These are public mutable ints, not constants: 0 and 1, then 0xA (10) through 0x13 (19) in
     * steps of one.
     */
    public int codeNone = 0;
    public int codeBusy = 1;
    public int codeTimeout = 0xA;
    public int codeNotFound = 0xB;
    public int codeInvalid = 0xC;
    public int codeDenied = 0xD;
    public int codeOffline = 0xE;
    public int codeReset = 0xF;
    public int codeRetry = 0x10;
    public int codeAbort = 0x11;
    public int codeUnknown = 0x12;
    public int codeLimit = 0x13;
    /**
     * Set by connect and nulled by close. Every read, write and characteristic lookup goes through
     * it, so a lookup made while it is null fails inside findCharacteristic's catch and yields
     * null.
     */
    private BluetoothGatt gatt;
    private BluetoothDevice device;
    /**
     * Only onConnectionStateChange sets or clears it; ensureConnected and isCharacteristic check
     * it before acting.
     */
    private boolean connected;
    /**
     * Holds the URL-decoded C value of the last A001 read. setUserPassword empties it before the
     * new read is issued.
     */
    private String challenge;
    /**
     * Captured once in the constructor and hashed into the unlock key; string concatenation turns
     * a null name into the text null inside the hashed input.
     */
    private String deviceName;
    private String userPassword;
    /**
     * Receives the raw S value of an A101 read, which is the key that sendWifiSetting writes
     * authType under; wifiPassword likewise receives the raw E value, written as encType.
     */
    private String ssid;
    private String wifiPassword;
    /**
     * A103 reads set this: state 0 clears it, 1 sets it, and any other number leaves it unchanged.
     */
    private boolean wifiConnected;
    private int rssi;
    private DeviceListener listener;
    /**
     * Set by each request before its GATT call and read again when a notification runs, not when
     * it was posted.
     */
    private Action currentAction = Action.None;
    /**
     * Accumulates A100 chunks across repeated reads; null means the next chunk starts a new
     * parser.
     */
    private ApListParser apList;
    private int retryCount;
    private Timer timer;
    /**
     * Counts consecutive failed reads across all characteristics; it is reset by any successful
     * read and after a failure is reported.
     */
    private int readRetries = 0;
    /**
     * Bound to the main looper; connection, discovery, success and failure notifications and the
     * delayed unlock are posted here.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private String wifiSsidValue; // I
    private String wifiMode; // M
    private String wifiKey; // K
    /**
     * Each of these four is filled by an A104 read, URL-decoded, or set to empty text when its key
     * is absent.
     */
    private String ipAddress; // I
    private String subnetMask; // N
    private String gateway; // G
    private String dnsServer; // D
    /**
     * Filled by an A301 read; that read reports success only when both the user name and the token
     * are non-empty.
     */
    private String mydlinkUserName; // N
    private String mydlinkToken; // T
    private String mydlinkUid; // U
    /**
     * Holds the G value of an A300 read; it is a separate field from mydlinkUserName.
     */
    private String mydlinkUsername;
    /**
     * Hold the E and S values of the last A304 read; an empty value keeps the previous number, and
     * both start at 0.
     */
    private int bindStatus;
    private int bindSubStatus;
    /**
     * One instance is reused for every A200 read and handed to onDeviceInfo, so a listener that
     * keeps it sees later reads overwrite its fields.
     */
    private DeviceInfo deviceInfo = new DeviceInfo();

    public BleDevice(BluetoothDevice device) {
        this.device = device;
        deviceName = device.getName();
    }

    public void connect(Context context) {
        // With autoConnect true the platform keeps the request pending until the peripheral is
        // reachable. Service discovery starts only from the connected callback, after this refresh
        // has run.
        gatt = device.connectGatt(context, true, gattCallback);
        refreshGatt(gatt);
    }

    public void close() {
        // close does not touch connected; that flag changes only through the connection callback.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    public String getAddress() {
        return device.getAddress();
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void setUserPassword(String password) {
        // Starts the unlock chain: the A001 read reaches handleCharacteristic, which stores the C
        // value and posts sendUnlock one second later, and the write's result arrives in
        // onCharacteristicWrite.
        this.userPassword = password;
        this.challenge = "";
        requestChallenge();
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    protected void requestChallenge() {
        try {
            // Unlock is set for the challenge read as well as the later write, so a failure at
            // either stage reaches onFailed as Unlock.
            currentAction = Action.Unlock;
            gatt.readCharacteristic(findCharacteristic("A001"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void sendUnlock() {
        // The unlock key is the first 16 Base64 characters of the digest (its hex text) over
        // device name, user password and challenge.
        byte[] digest = Digest.hash(deviceName + userPassword + challenge).getBytes();
        byte[] data = Base64.encode(digest, 0);
        // Base64 turns each 3 input bytes into 4 characters, so these 16 characters come from the
        // first 12 bytes of the digest text. Flag 0 only inserts a newline after 76 characters,
        // well past the cut.
        String pass = new String(data).substring(0, 16);
        // Mode 0 unlocks; sendLock sends the same key with mode 1.
        String rawData = "M=0;" +
                "K=" + pass;
        currentAction = Action.Unlock;
        writeCommand("A001", rawData);
    }

    protected void sendLock() {
        try {
            if (!ensureConnected()) return;
            // The key is rebuilt from the challenge stored by the last A001 read; no new challenge
            // is read here.
            byte[] digest = Digest.hash(deviceName + userPassword + challenge).getBytes();
            byte[] data = Base64.encode(digest, 0);
            String pass = new String(data).substring(0, 16);
            String rawData = "M=1;" +
                    "K=" + pass;
            currentAction = Action.Lock;
            writeCommand("A001", rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the characteristic value from the text and queues one write whose outcome arrives in
     * onCharacteristicWrite. Only an exception reaches the listener as a failure; a missing
     * characteristic or a write the platform refuses is logged only.
     */
    public void writeCommand(String characteristic, String rawData) {
        try {
            BluetoothGattCharacteristic gattCharacteristic = this.findCharacteristic(characteristic);
            if(gattCharacteristic == null) {
                Log.e("BLEDevice", "writeCommand: char not found!");
                return;
            }

            gattCharacteristic.setValue(rawData);
            boolean writeResult = gatt.writeCharacteristic(gattCharacteristic);
            if(!writeResult) {
                Log.e("BLEDevice", "writeCommand: writeCharacteristic failed!");
            }
        } catch(Exception e) {
            Log.e("BLEDevice", "writeCommand exception = " + e.getMessage());
            notifyInternalError();
        }
    }

    /**
     * Cancels the timer and clears retryCount; readRetries and currentAction are left as they are.
     */
    public void reset() {
        cancelTimer();
        retryCount = 0;
    }

    public void requestApList(boolean force) {
        try {
            if (!ensureConnected()) return;
            // Dropping the parser makes the coming reply start a fresh list instead of being
            // appended to chunks already held.
            if (force) {
                apList = null;
            }
            currentAction = Action.GetApList;
            // The reply comes back through onCharacteristicRead, and handleCharacteristic keeps
            // reading A100 until the parser reports a complete list.
            gatt.readCharacteristic(findCharacteristic("A100"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result lands in wifiConnected, which isWifiEnabled returns once onSuccess(GetWiFiState)
     * arrives.
     */
    public void requestWifiState() {
        try {
            if (!ensureConnected()) return;

            currentAction = Action.GetWiFiState;
            gatt.readCharacteristic(findCharacteristic("A103"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result lands in bindStatus and bindSubStatus; isSettingReady checks the latter.
     */
    public void requestBindStatus() {
        try {
            if (!ensureConnected()) return;

            currentAction = Action.GetBindStatus;
            gatt.readCharacteristic(findCharacteristic("A304"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one semicolon-separated message with fields I, M, S, E and K, written to A101. The
     * SSID and the key are URL-encoded so that a semicolon inside them becomes %3B and an equals
     * sign becomes %3D. For example "My Net" becomes "My+Net" and then "My%20Net".
     */
    public void sendWifiSetting(String ssid2, String mode, String authType, String encType, String password) {
        try {
            if (!ensureConnected()) return;
            // The space test runs on the raw text, because after encoding a plus no longer shows
            // whether it came from a space.
            boolean hasSpace = ssid2.contains(" ");

            try {
                // If encoding throws, the SSID goes out unencoded.
                ssid2 = URLEncoder.encode(ssid2, "utf-8");
                if(hasSpace) {
                    ssid2 = ssid2.replace("+", "%20");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
           // The key gets the same treatment; a literal plus is already encoded as %2B, so the
           // replace touches only encoded spaces.
           hasSpace = password.contains(" ");
            try {
                password = URLEncoder.encode(password, "utf-8");
                if(hasSpace) {
                    password = password.replace("+", "%20");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Mode, authType and encType go in as given, without encoding.
            String rawData = "I=" + ssid2 + ";" +
                    "M=" + mode + ";" +
                    "S=" + authType + ";" +
                    "E=" + encType + ";" +
                    "K=" + password;
            currentAction = Action.SetWiFiSetting;
            // The log line after this write cuts at the last ";K=", which is the one appended
            // above because the encoded key holds no raw semicolon.
            writeCommand("A101", rawData);
            // the Wi-Fi key is masked in the log
            Log.e("BLEDevice", "writeCommand=" + rawData.substring(0, rawData.lastIndexOf(";K=")) + ";K=***");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes C=1 to A102. Success reports only that the write was accepted; requestWifiState reads
     * the link state.
     */
    public void connectWifi() {
        try {
            if (!ensureConnected()) return;

            currentAction = Action.ConnectWiFi;
            String rawData = "C=1";
            writeCommand("A102", rawData);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void requestDeviceInfo() {
        try {
            if (!ensureConnected()) return;
            currentAction = Action.GetDeviceInfo;
            // The reply fills deviceInfo, which is handed to onDeviceInfo before
            // onSuccess(GetDeviceInfo) is posted.
            gatt.readCharacteristic(findCharacteristic("A200"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches a successful read by object identity: each isCharacteristic call looks up the
     * D001 characteristic for one short id and compares references, and the first of the nine
     * checks that matches handles the read. Each branch ends in one success or failure
     * notification, except A001, which defers to the unlock write, and A100, which may issue
     * another read.
     */
    private void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        HashMap hashMap;

        // read challenge
        if (isCharacteristic(characteristic, "A001")) {
            hashMap = BleParser.parse( characteristic.getValue());
            // A missing C key fails the parse; that ends in an internal error, and no unlock is
            // sent.
            if (parseChallenge(hashMap)) {
                // unlock one second after the challenge has been read
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendUnlock();
                    }
                },1000);
                return; /// don't notify here
            }
            AppLog.logStageB("BLEDevice", "parseChallenge", "error data = " + hashMap.toString());
            notifyInternalError();
            return;
        }

        // read AP list
        if (isCharacteristic(characteristic, "A100")) {
            Log.i("BLEDevice", "CHAR_GET_AP_LIST");
            try {
                String value = new String(characteristic.getValue(), "utf-8");
                // The first chunk after a forced request or a new connection creates the parser;
                // later chunks are fed into the same one.
                if (apList == null) {
                    apList = new ApListParser(value);
                } else {
                    apList.parseData(value);
                }

                // onApList is called here on the GATT callback thread, while notifySuccess only
                // posts, so onApList starts before onSuccess(GetApList).
                if (apList.isComplete()) {
                    if (listener != null) {
                        listener.onApList(apList);
                    }
                    notifySuccess();
                    return;
                }

                // get all of rest data
                requestApList(false);
                return;
            } catch(Exception e) {
                e.printStackTrace();
                AppLog.logStageB("BLEDevice", "convert ApList", "Exception = " + e.getMessage());
                notifyInternalError();
                return;
            }
        }

        // read Wifi setting
        if (isCharacteristic(characteristic, "A101")) {
            Log.i("BLEDevice", "CHAR_WIFI_SETTING");
            hashMap = BleParser.parse( characteristic.getValue());
            if (parseWifiSetting(hashMap)) {
                notifySuccess();
                return;
            }
            AppLog.logStageB("BLEDevice", "parseWiFiSetting", "error data = " + hashMap.toString());
            notifyInternalError();
            return;
        }

        // read Wifi state
        if (isCharacteristic(characteristic, "A103")) {
            Log.i("BLEDevice", "CHAR_GET_WIFI_STATE");
            // A reply without "S=" ends in an internal error.
            if (parseWifiState(characteristic)) {
                notifySuccess();
                return;
            }
            notifyInternalError();
            return;
        }

        // read IP info
        if (isCharacteristic(characteristic, "A104")) {
            Log.i("BLEDevice", "CHAR_GET_IP_INFO");
            hashMap = BleParser.parse( characteristic.getValue());
            if (parseIpInfo(hashMap)) {
                notifySuccess();
                return;
            }
            AppLog.logStageB("BLEDevice", "parseIpInfo", "error data = " + hashMap.toString());
            notifyInternalError();
            return;
        }

        // read Device info
        if (isCharacteristic(characteristic, "A200")) {
            Log.i("BLEDevice", "CHAR_DEVICE_INFO");
            hashMap = BleParser.parse( characteristic.getValue());
            if (parseDeviceInfo(hashMap)) {
                if (listener != null) {
                    listener.onDeviceInfo(deviceInfo);
                }
                notifySuccess();
                return;
            }
            AppLog.logStageB("BLEDevice", "parseDeviceInfo", "error data = " + hashMap.toString());
            notifyInternalError();
            return;
        }

        // get register status Info
        if (isCharacteristic(characteristic, "A300")) {
            Log.i("BLEDevice", "CHAR_REGISTER_FLAG");
            if (parseRegisterFlag(characteristic)) {
                notifySuccess();
                return;
            }
            notifyInternalError();
            return;
        }

        // get Mydlink Info
        if (isCharacteristic(characteristic, "A301")) {
            Log.i("BLEDevice", "CHAR_MYDLINK_INFO");
            hashMap = BleParser.parse( characteristic.getValue());
            if (parseMydlinkInfo(hashMap)) {
                // A parse can succeed and still fail here: a present but empty T value, for
                // example, decodes to empty text and leads to onFailed.
                if ((mydlinkUserName != null) && (mydlinkToken != null)) {
                    if ((mydlinkUserName.length() > 0) && (mydlinkToken.length() > 0)) {
                        notifySuccess();
                        return;
                    }
                }
                notifyInternalError();
                return;
            }
            AppLog.logStageB("BLEDevice", "parseMydlinkInfo", "error data = " + hashMap.toString());
            notifyInternalError();
            return;
        }

        // get bind status
        if (isCharacteristic(characteristic, "A304")) {
            Log.i("BLEDevice", "CHAR_GET_BIND_STATUS");

            hashMap = BleParser.parse(characteristic.getValue());

            // No log entry is written for a failed bind parse before the internal error, unlike
            // the branches above.
            if (parseBindStatus(hashMap)) {
                notifySuccess();
                return;
            }
            notifyInternalError();
        }
    }

    /**
     * Reads E into bindStatus and S into bindSubStatus. Both keys must be present, because
     * decoding a missing value throws and the method returns false.
     */
    private boolean parseBindStatus(HashMap hashMap) {
        try {
            String s1 = (String) hashMap.get("E");
            String s2 = URLDecoder.decode(s1, "utf-8");
            String s3 = (String) hashMap.get("S");
            String s4 = URLDecoder.decode(s3, "utf-8");

            // An empty value keeps the earlier number. A non-numeric one throws and returns false,
            // and bindStatus may already have changed by then; for example, E "3" with S "x" sets
            // bindStatus to 3 and then fails.
            if (s2.length() > 0) {
                this.bindStatus = Integer.valueOf(s2);
            }
            if (s4.length() > 0) {
                this.bindSubStatus = Integer.valueOf(s4);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns true only while the last A304 read gave S as 11; before any such read bindSubStatus
     * is 0, so it returns false.
     */
    public boolean isSettingReady() {
        if(bindSubStatus == 11) {
            return true;
        }
        return false;
    }

    /**
     * A missing C key makes decode throw, which returns false; a present but empty value is
     * accepted as an empty challenge.
     */
    private boolean parseChallenge(HashMap hashMap) {
        try {
            String s1 = (String) hashMap.get("C");
            challenge = URLDecoder.decode(s1,"utf-8");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Works on the raw bytes in the platform default charset rather than through BleParser. Every
     * "S=" is removed and the rest is parsed as a decimal number, so "S=1" gives 1 and sets
     * wifiConnected.
     */
    private boolean parseWifiState(BluetoothGattCharacteristic characteristic) {
        String value = new String(characteristic.getValue());
        if (value.contains("S=")) {
            String data = value.replace("S=", "");
            int state = Integer.valueOf(data);
            if (state == 0) {
                wifiConnected = false;
            } else if (state == 1) {
                wifiConnected = true;
            }

            return true;
        }
        return false;
    }

    private boolean parseWifiSetting(HashMap hashMap) {
        try {
            if(hashMap.get("I") != null) {
                String s = (String) hashMap.get("I");
                this.wifiSsidValue = URLDecoder.decode(s,"utf-8");
            } else {
                wifiSsidValue = "";
            }

            if(hashMap.get("M") != null) {
                this.wifiMode = (String) hashMap.get("M");
            } else {
                wifiMode = "";
            }

            if(hashMap.get("S") != null) {
                this.ssid = (String) hashMap.get("S");
            } else {
                ssid = "";
            }

            if(hashMap.get("E") != null) {
                this.wifiPassword = (String)hashMap.get("E");
            } else {
                wifiPassword = "";
            }

            if(hashMap.get("K") != null) {
                String s = (String) hashMap.get("K");
                this.wifiKey = URLDecoder.decode(s,"utf-8");
            } else {
                wifiKey = "";
            }



            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * All four keys are URL-decoded, and any missing key becomes empty text; a bad escape in one
     * returns false with the earlier fields already updated.
     */
    private boolean parseIpInfo(HashMap hashMap) {
        try {
            if(hashMap.get("I") != null) {
                String s = (String) hashMap.get("I");
                this.ipAddress = URLDecoder.decode(s, "utf-8");
            } else {
                this.ipAddress = "";
            }

            if(hashMap.get("N") != null) {
                String s = (String) hashMap.get("N");
                this.subnetMask = URLDecoder.decode(s, "utf-8");
            } else {
                this.subnetMask = "";
            }

            if(hashMap.get("G") != null) {
                String s = (String) hashMap.get("G");
                this.gateway = URLDecoder.decode(s, "utf-8");
            } else {
                this.gateway = "";
            }

            if(hashMap.get("D") != null) {
                String s = (String) hashMap.get("D");
                this.dnsServer = URLDecoder.decode(s, "utf-8");
            } else {
                this.dnsServer = "";
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Decodes N, F, H, M and V but stores P, T and Z raw. Absent keys become empty text, so
     * deviceInfo fields stay non-null, and a decode failure partway through returns false with
     * earlier fields already overwritten.
     */
    private boolean parseDeviceInfo(HashMap hashMap) {
        try {
            if(hashMap.get("N") != null) {
                String s = (String) hashMap.get("N");
                deviceInfo.deviceName = URLDecoder.decode(s,"utf-8");
            } else {
                deviceInfo.deviceName = "";
            }

            if(hashMap.get("P") != null) {
                deviceInfo.productId = (String) hashMap.get("P");
            } else {
                deviceInfo.productId = "";
            }

            if(hashMap.get("T") != null) {
                deviceInfo.type = (String) hashMap.get("T");
            } else {
                deviceInfo.type = "";
            }

            if(hashMap.get("Z") != null) {
                deviceInfo.zone = (String) hashMap.get("Z");
            } else {
                deviceInfo.zone = "";
            }

            if(hashMap.get("F") != null) {
                String s = (String) hashMap.get("F");
                deviceInfo.firmwareVersion = URLDecoder.decode(s,"utf-8");
            } else {
                deviceInfo.firmwareVersion = "";
            }

            if(hashMap.get("H") != null) {
                String s = (String) hashMap.get("H");
                deviceInfo.hardwareVersion = URLDecoder.decode(s,"utf-8");
            } else {
                deviceInfo.hardwareVersion = "";
            }

            if(hashMap.get("M") != null) {
                String s = (String) hashMap.get("M");
                deviceInfo.modelName = URLDecoder.decode(s, "utf-8");
            } else {
                deviceInfo.modelName = "";
            }

            if(hashMap.get("V") != null) {
                String s = (String) hashMap.get("V");
                deviceInfo.vendorName = URLDecoder.decode(s, "utf-8");
            } else {
                deviceInfo.vendorName = "";
            }


            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Strips every "G=" from the raw text and keeps what remains. "G=" with nothing after it, or
     * text without "G=", returns false and leaves mydlinkUsername unchanged.
     */
    private boolean  parseRegisterFlag(BluetoothGattCharacteristic characteristic) {
        String flag;
        String value = new String(characteristic.getValue());
        if (value.contains("G=")) {
            flag = value.replace("G=", "");
            if (flag.length() > 0)
                this.mydlinkUsername = flag;
            else
                return false;
            return true;
        }
        return false;
    }


    /**
     * All three keys are required: a missing one makes decode throw, returning false with the
     * fields before it already overwritten.
     */
    private boolean parseMydlinkInfo(HashMap hashMap) {
        try {
            String s = (String) hashMap.get("N");
            this.mydlinkUserName = URLDecoder.decode(s,"utf-8");
            s = (String) hashMap.get("T");
            this.mydlinkToken = URLDecoder.decode(s,"utf-8");
            s = (String) hashMap.get("U");
            this.mydlinkUid = URLDecoder.decode(s,"utf-8");

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    private boolean isCharacteristic(BluetoothGattCharacteristic characteristic, String uuid) {

        // Running the connection check on every call means that, while disconnected, each check in
        // handleCharacteristic returns false and posts its own onDisconnected.
        if (ensureConnected() == false) return false;

        // Compares object references, not UUIDs.
        return (characteristic == findCharacteristic(uuid));
    }

    // calls the hidden BluetoothGatt.refresh() to clear the service cache
    private boolean refreshGatt(BluetoothGatt iBLE) {
        if (iBLE != null) {
            try {
                // getMethod finds public methods only. A missing method or a failing invoke ends
                // in the catch, and the method returns false.
                Method method = iBLE.getClass().getMethod("refresh");
                if (method != null) {
                    return ((Boolean) method.invoke(iBLE)).booleanValue();
                }
            } catch (Exception exception) {
            Log.e("BLEDevice","An exception occured while refreshing device");
            }
        }
        return false;
    }

    /**
     * Read results are parsed inside this callback on the platform's callback thread; connection,
     * discovery and failure events are re-posted to the main looper.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("BLEDevice", getAddress() + " onCharacteristicRead - status = " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("BLEDevice", getAddress() + "Read - " + characteristic.getValue().length + " bytes");
                readRetries = 0;
                handleCharacteristic(characteristic);
            } else {
                // A failed read is retried twice before it is reported: the first failure sets the
                // count to 1 and re-reads, the second sets 2 and re-reads, and the third reaches 3
                // and goes to onFailed with the GATT status.
                readRetries++;
                if(readRetries < 3){
                    Log.e("BLEDevice",  "Retry time = " + readRetries + ", " + characteristic);
                    BleDevice.this.gatt.readCharacteristic(characteristic);
                    return;
                }

                Log.e("BLEDevice",  "Retry failed...");
                readRetries = 0;
                notifyFailure(status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("BLEDevice", getAddress() + " onCharacteristicWrite - status = " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("BLEDevice","write success");
                // A successful write is reported directly on the callback thread rather than
                // posted, and nothing is parsed; each accepted write, the unlock included, reaches
                // onSuccess this way.
                if (listener != null) {
                    listener.onSuccess(currentAction);
                }
            }
            else {
                Log.i("BLEDevice","onCharacteristicWrite fail");
                notifyFailure(status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("BLEDevice", getAddress() + " onConnectionStateChange - status = " + status + " , newState = " + newState);

            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.i("BLEDevice", getAddress() + " - connected");
                // connected is set before discovery starts, so requests pass ensureConnected
                // before onServicesReady; until discovery finishes, their characteristic lookups
                // return null.
                connected = true;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConnected();
                        }
                    }
                });

                BleDevice.this.gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.i("BLEDevice", getAddress() + " - disconnected");
                connected = false;
                // The handle is not closed here; only close() releases it.
                BleDevice.this.gatt.disconnect();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDisconnected();
                        }
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i("BLEDevice", getAddress() + " onServicesDiscovered - status = " + status);

            // Listeners should issue requests only after this notification, since the D001 service
            // is looked up from the discovered services.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onServicesReady();
                        }
                    }
                });
            } else {
                Log.e("BLEDevice", getAddress() + " service discover failed - " + status);
            }
        }
    };

    private void notifyInternalError() {
        // The code passed is GATT_FAILURE with bit 0x100 set, and it reaches listeners through the
        // same onFailed path as GATT status codes.
        notifyFailure(BluetoothGatt.GATT_FAILURE | 0x100);
    }

    private void notifyFailure(final int status) {
        Log.e("BLEDevice", getAddress() + " failed - action = " + currentAction + ", status = " + status);
        // currentAction is logged now but read again when the runnable runs, so a request issued
        // in between changes the action the listener sees.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed(currentAction, status);
                }
            }
        });
    }

    private void notifySuccess() {
        // Like notifyFailure, this reads currentAction when the runnable runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(currentAction);
                }
            }
        });
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Callers return silently when this is false; the listener learns of it only through the
     * posted onDisconnected.
     */
    private boolean ensureConnected() {
        boolean result = isConnected();
        if (result == false) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                }
            });
        }
        return result;
    }

    /**
     * Looks up service D001 and then the requested characteristic, both as short ids expanded by
     * GattUuid. It returns null if gatt is null, the service is not discovered or the
     * characteristic is absent, logging each case.
     */
    private BluetoothGattCharacteristic findCharacteristic(String uuid) {

        BluetoothGattCharacteristic characteristic = null;
        try {
            BluetoothGattService gattService = gatt.getService(GattUuid.toUuid("D001"));
            if(gattService != null) {
                characteristic = gattService.getCharacteristic(GattUuid.toUuid(uuid));
            } else {
                Log.e("BLEDevice", "gattService = null");
            }

            if(characteristic == null) {
                Log.e("BLEDevice", "mGattCharacteristic = null ");
            }

        } catch (Exception e) {
            Log.e("BLEDevice", "getCharacteristic exception = " + e.getMessage());
        }
        return characteristic;
    }

    public boolean isWifiEnabled() {
        return wifiConnected;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * These values tag onSuccess and onFailed; the one reported is whatever currentAction holds
     * when the notification runs.
     */
    public enum Action {
        None,
        GetLastState,
        Unlock,
        Lock,
        GetApList,
        GetWiFiSetting,
        SetWiFiSetting,
        ConnectWiFi,
        GetWiFiState,
        GetIpInfo,
        GetDeviceInfo,
        SetDeviceInfo,
        SetDevicePassword,
        GetRegFlag,
        SetRegFlag,
        GetMydlinkInfo,
        RestartService,
        BindMydlink,
        GetBindStatus
    }

    /**
     * Connection, discovery and failure events arrive on the main thread. onApList and
     * onDeviceInfo, and onSuccess after a write, are called on the GATT callback thread.
     */
    public interface DeviceListener {

        void onConnected();

        void onDisconnected();

        void onServicesReady();

        void onSuccess(Action action);

        void onFailed(Action action, int errorCode);

        void onApList(ApListParser apList);

        void onDeviceInfo(DeviceInfo deviceInfo);
    }

    /**
     * This is an inner, non-static class, so each instance belongs to a BleDevice. Its fields
     * start as empty text, and parseDeviceInfo keeps them non-null.
     */
    public class DeviceInfo {
        public String deviceName; // N
        public String productId; // P
        public String type; // T
        public String zone; // Z
        public String firmwareVersion; // F
        public String hardwareVersion; // H
        public String modelName; // M
        public String vendorName;// V

        public DeviceInfo() {
            deviceName = "";
            productId = "";
            type = "";
            zone = "";
            firmwareVersion = "";
            hardwareVersion = "";
            modelName = "";
            vendorName = "";
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Expands a 16-bit short id with the Bluetooth base UUID: "A001" becomes
     * 0000A001-0000-1000-8000-00805f9b34fb.
     */
    public abstract static class GattUuid {
        public static UUID toUuid(String value) {
            return UUID.fromString("0000" + value + "-0000-1000-8000-00805f9b34fb");
        }
    }

    // for Log
    @Override public String toString() {
        StringBuilder result = new StringBuilder();
        String NEW_LINE = "\n";

        result.append( "Bluetooth BLE Device" );
        result.append(NEW_LINE);

        result.append("<-------- Attribute ---------->");
        result.append(NEW_LINE);

        result.append("Address : " + device.getAddress());
        result.append(NEW_LINE);

        result.append("Name : " + deviceName);
        result.append(NEW_LINE);

        result.append("Bluetooth Class : " + device.getBluetoothClass());
        result.append(NEW_LINE);

        // Any bond state other than NONE and BONDED, including BONDING, prints as BOND_BONDING.
        switch (device.getBondState()) {
            case BluetoothDevice.BOND_NONE:
                result.append("BondStatus : BOND_NONE");
                break;
            case BluetoothDevice.BOND_BONDED:
                result.append("BondStatus : BOND_BONDED");
                break;
            default:
                result.append("BondStatus : BOND_BONDING");
                break;
        }
        result.append(NEW_LINE);

        // Any type other than the three listed prints as DEVICE_TYPE_UNKNOWN.
        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                result.append("Type : DEVICE_TYPE_CLASSIC");
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                result.append("Type : DEVICE_TYPE_DUAL");
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                result.append("Type : DEVICE_TYPE_LE");
                break;
            default:
                result.append("Type : DEVICE_TYPE_UNKNOWN");
                break;
        }
        result.append(NEW_LINE);

        result.append("<-------- Attribute ---------->");
        return result.toString();
    }
}
