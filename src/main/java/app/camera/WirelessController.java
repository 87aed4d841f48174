/*
 * Reads and changes a camera's wireless settings over HTTP in two dialects, chosen by this.model.
 * ALPHA uses /wireless.cgi and /sitesurvey.cgi with keys such as WirelessDisable and SSID, and
 * every other model uses /config/ paths with keys such as enable and essid. Public methods build a
 * parameter map and hand it to postSettings or setApModeAsync. Each request runs on its own new
 * thread, so replies reach callbacks on that thread, while early onFailure calls in
 * applyWirelessConfig happen on the caller's thread. Survey replies go through parseWirelessList,
 * which groups key=value lines into DeviceInfo records.
 */
package app.camera;

import android.text.TextUtils;
import android.util.Log;

import app.device.DeviceInfo;
import app.device.DeviceModel;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WirelessController extends CameraHttpBase {
    /**
     * Created on the first getInstance call and shared afterward, so the two fields below are
     * shared by every caller.
     */
    private static WirelessController instance;
    /**
     * Selected network kept for callers; nothing in this class reads or fills it except its getter
     * and setter.
     */
    private DeviceInfo wirelessConfig;
    /**
     * Network list kept for callers through its getter and setter; fetchSiteSurvey hands its
     * results to the callback instead of storing them here.
     */
    private ArrayList wirelessList = new ArrayList();

    /**
     * fetchWirelessAsync reports failures as onResult(null), while setApModeAsync uses onError.
     */
    public interface WirelessGetCallback {
        void onError();

        void onResult(Map map);
    }

    /**
     * Receives true only when the reply map shows the access point off; errors give false.
     */
    public interface ApModeCallback {
        void onResult(boolean z);
    }

    /**
     * onSuccess for a non-empty reply, onFailure for an empty or null reply or a config rejected
     * before sending, onError when the request throws.
     */
    public interface WirelessSetCallback {
        void onError();

        void onFailure();

        void onSuccess();
    }

    /**
     * Receives the parsed networks, or null when the reply is empty or the request throws.
     */
    public interface WirelessListCallback {
        void onResult(ArrayList arrayList);
    }

    // Maps a site-survey key to the field it fills; 0 for keys that are ignored.
    private int toKeyCode(String str) {
        // Matching ignores case, so SSID and ssid both give 1.
        String lowerCase = str.toLowerCase();
        if (lowerCase.equals("ssid")) {
            return 1;
        }
        if (lowerCase.equals("signal")) {
            return 2;
        }
        if (lowerCase.equals("mode")) {
            // The same key fills different fields per model: ALPHA keeps mode (3) and encryption
            // (4, the encryption type) as sent, while other models get 5 and 6.
            if (this.model == DeviceModel.ALPHA) {
                return 3;
            }
            return 5;
        } else if (lowerCase.equals("encryption")) {
            if (this.model == DeviceModel.ALPHA) {
                return 4;
            }
            return 6;
        } else if (lowerCase.equals("auth")) {
            return 7;
        }
        return 0;
    }

    /**
     * Turns survey lines such as ssid=Home, signal=70, mode=Infra, encryption=AES, auth=WPA2PSK
     * into DeviceInfo records, where each ssid line closes the record being built and starts a new
     * one. For a non-ALPHA model that example yields ssid Home, signal 70, mode "1", encryption
     * AES and auth WPA2PSK. Null or empty input gives null rather than an empty list.
     */
    private ArrayList parseWirelessList(List list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        // Stays null until the first ssid line; keys seen before it throw on the null record and
        // are dropped by the catch.
        DeviceInfo deviceInfo = null;
        for (int i = 0; i < list.size(); i++) {
            try {
                // A line without '=' or with nothing after it splits into fewer than two parts and
                // is skipped, so ssid= starts no record.
                String[] split = ((String) list.get(i)).split("=");
                if (split.length >= 2) {
                    String str2 = split[0];
                    String str = split[1];
                    if (str2.equals("ssid")) {
                        // the SSID itself may contain '='
                        str = ((String) list.get(i)).replace(str2 + "=", "");
                    }
                    int keyCode = toKeyCode(str2);
                    if (keyCode > 0) {
                        if (keyCode == 1) {
                            // The previous record is added only if it has every field
                            // isValidConfig needs; incomplete networks are dropped without notice.
                            if (isValidConfig(deviceInfo)) {
                                arrayList.add(deviceInfo);
                            }
                            deviceInfo = new DeviceInfo();
                        }
                        switch (keyCode) {
                            case 1:
                                deviceInfo.setSsid(str);
                                break;
                            case 2:
                                // A non-numeric signal throws here; the catch skips just this line
                                // and the record keeps its other fields.
                                deviceInfo.setSignal(Integer.parseInt(str));
                                break;
                            case 3:
                                deviceInfo.setMode(str);
                                break;
                            case 4:
                                deviceInfo.setEncryptionType(str);
                                break;
                            case 5:
                                // Other models report mode as text: Adhoc becomes "0" and anything
                                // else "1".
                                if (!str.equals("Adhoc")) {
                                    deviceInfo.setMode("1");
                                    break;
                                } else {
                                    deviceInfo.setMode("0");
                                    break;
                                }
                            case 6:
                                deviceInfo.setEncryption(str);
                                break;
                            case 7:
                                deviceInfo.setAuth(str);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                // malformed entries are skipped
            }
        }
        // The last record has no following ssid line to flush it, so it is checked here.
        if (isValidConfig(deviceInfo)) {
            arrayList.add(deviceInfo);
        }
        return arrayList;
    }

    /**
     * A record counts only with a non-empty SSID and mode, plus a non-empty encryption type for
     * ALPHA or both encryption and auth for other models; null gives false.
     */
    private boolean isValidConfig(DeviceInfo deviceInfo) {
        String encryption;
        if (deviceInfo == null) {
            return false;
        }
        String text = deviceInfo.getSsid();
        if (text != null) {
            if (text.length() != 0) {
                text = deviceInfo.getMode();
                if (text != null) {
                    if (text.length() != 0) {
                        if (this.model == DeviceModel.ALPHA) {
                            encryption = deviceInfo.getEncryptionType();
                            if (encryption == null || encryption.length() == 0) {
                                return false;
                            }
                        } else {
                            encryption = deviceInfo.getEncryption();
                            if (encryption == null || encryption.length() == 0) {
                                return false;
                            }
                            encryption = deviceInfo.getAuth();
                            if (encryption == null || encryption.length() == 0) {
                                return false;
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Maps an ALPHA encryption type and key to the WEPEncryption value: type 0 gives "0" for any
     * non-null key, type 1 needs a 5- or 13-character key (giving "2" or "3"), and types 3, 6, 7
     * and 8 give "4". Any other type, any other type-1 key length or a null key gives an empty
     * string, which applyWirelessConfig treats as rejection. Example: type 1 with key abcde gives
     * "2".
     */
    private String getWepKeyType(int i, String str) {
        if (str != null) {
            if (i == 0) {
                return "0";

            }
            switch (i) {
                case 1:
                    if (str.length() == 5) {
                        return "2";
                    }
                    if (str.length() == 13) {
                        return "3";
                    }
                    break;
                case 3:
                case 6:
                case 7:
                case 8:
                    return "4";
            }
        }
        return "";
    }

    private WirelessController() {
        logTag = "WirelessController";
    }

    /**
     * Creates the instance on first use and returns that same object on later calls.
     */
    public static WirelessController getInstance() {
        if (instance == null) {
            instance = new WirelessController();
        }
        return instance;
    }

    /**
     * Starts a background survey and returns at once; the callback gets the parsed list or null.
     */
    public void fetchSiteSurvey(WirelessListCallback callBack) {
        String path = this.model == DeviceModel.ALPHA ? "/sitesurvey.cgi" : "/config/wlansurvey.cgi";
        fetchWirelessListAsync(path, callBack);
    }

    /**
     * ALPHA counts as off when APEnable is "0", other models when enable is "off". A null map or
     * missing key gives false, since the constant sits on the left of equals.
     */
    protected boolean isApDisabled(Map map) {
        boolean z;
        if (map == null) {
            z = false;
        } else if (this.model == DeviceModel.ALPHA) {
            if ("0".equals(map.get("APEnable"))) {
                z = true;
            } else {
                z = false;
            }
        } else if ("off".equals(map.get("enable"))) {
            z = true;
        } else {
            z = false;
        }
        return z;
    }

    /**
     * Sends map as a query to this model's AP endpoint and passes the reply, parsed by
     * parseParams, to onResult; any exception goes to onError and is logged.
     */
    public void setApModeAsync(final Map map, final WirelessGetCallback callBack) {
        new Thread() {
            @Override
            public void run() {
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    // ALPHA shares /wireless.cgi with postSettings; other models use a separate
                    // wireless_ap.cgi.
                    stringBuilder.append(WirelessController.this.appendQuery(WirelessController.this.model == DeviceModel.ALPHA ? "/wireless.cgi" : "/config/wireless_ap.cgi", map));
                    // The buildConfigRebootParam suffix goes after the query, in the same order as
                    // in postSettings.
                    stringBuilder.append(WirelessController.this.buildConfigRebootParam(map));
                    String stringBuilder2 = stringBuilder.toString();
                    Map result = WirelessController.this.parseParams(WirelessController.this.performHttpActionForList(stringBuilder2));
                    if (callBack != null) {
                        callBack.onResult(result);

                    }
                } catch (Exception e) {
                    if (callBack != null) {
                        callBack.onError();
                    }
                    e.printStackTrace();
                    WirelessController.this.logError("setAPModeSetting", e);
                }
            }
        }.start();
    }

    /**
     * Unlike setApModeAsync, failures reach the callback as onResult(null), so callers must treat
     * a null map as an error.
     */
    private void fetchWirelessAsync(final String str, final WirelessGetCallback callBack) {
        new Thread() {
            @Override
            public void run() {
                try {
                    List list = WirelessController.this.performHttpActionForList(str);
                    Map map = WirelessController.this.parseParams(list);
                    if (callBack != null) {
                        callBack.onResult(map);

                    }
                } catch (Exception e) {
                    if (callBack != null) {
                        callBack.onResult(null);
                    }
                    e.printStackTrace();
                    WirelessController.this.logError("performGetWirelessInternal", e);
                }
            }
        }.start();
    }

    /**
     * Both an empty reply (via parseWirelessList) and an exception reach the callback as null.
     */
    private void fetchWirelessListAsync(final String str, final WirelessListCallback callBack) {
        new Thread() {
            @Override
            public void run() {
                try {
                    List l = WirelessController.this.performHttpActionForList(str);
                    Log.i("Cam", "wifi = " + l);
                    ArrayList result = WirelessController.this.parseWirelessList(l);
                    if (callBack != null) {
                        callBack.onResult(result);
                    }
                } catch (Exception e) {
                    if (callBack != null) {
                        callBack.onResult(null);
                    }
                    e.printStackTrace();
                    WirelessController.this.logError("performGetWirelessListInternal", e);
                }
            }
        }.start();
    }

    /**
     * Runs the already built request path str2 and judges success only by whether any reply lines
     * came back. The callback is called without a null check, so callers must pass a non-null one.
     */
    private void postWirelessAsync(String str, final String str2, final WirelessSetCallback wirelessSetCallback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    List l = WirelessController.this.performHttpActionForList(str2);
                    if (l == null || l.size() <= 0) {
                        wirelessSetCallback.onFailure();
                    } else {
                        wirelessSetCallback.onSuccess();
                    }
                } catch (Exception e) {
                    wirelessSetCallback.onError();
                    e.printStackTrace();
                    WirelessController.this.logError("performSetWirelessInternal", e);
                }
            }
        }.start();
    }

    /**
     * Turns a chosen network and its key into this model's setting names and posts them through
     * postSettings. Unsupported input calls onFailure at once and sends nothing.
     */
    public void applyWirelessConfig(DeviceInfo deviceInfo, WirelessSetCallback callBack) {
        int i;
        String str;
        Map hashMap = new HashMap();
        if (this.model == DeviceModel.ALPHA) {
            // The encryption type must be a numeric string; otherwise parseInt throws out of this
            // method before any callback runs.
            i = Integer.parseInt(deviceInfo.getEncryptionType());
            str = deviceInfo.getKey();
            String wepKeyType = getWepKeyType(i, str);
            if (TextUtils.isEmpty(wepKeyType)) {
                callBack.onFailure();
                return;
            }
            hashMap.put("WirelessDisable", "0");
            // SSID and key values are URL-encoded here because they end up in a query string.
            hashMap.put("SSID", URLEncoder.encode(deviceInfo.getSsid()));
            hashMap.put("WEPEncryption", wepKeyType);
            hashMap.put("WEPKeyFormat", "0");
            // Type 1 sends the key as Key1 and selects it with TxKey 1; every other accepted type
            // sends it as PreSharedKey.
            if (i == 1) {
                hashMap.put("Key1", URLEncoder.encode(str));
                hashMap.put("TxKey", "1");
            } else {
                hashMap.put("PreSharedKey", URLEncoder.encode(str));
            }
        } else {
            str = deviceInfo.getEncryption();
            hashMap.put("enable", "on");
            hashMap.put("essid", URLEncoder.encode(deviceInfo.getSsid()));
            // Both "none" and the literal text "null" mean an open network.
            if (str.equals("none") || str.equals("null")) {
                hashMap.put("auth", "open");
                hashMap.put("encryption", "none");
            } else if (str.equals("WEP")) {
                String keyLength = "";
                // A 10-character key gives keylength 64 and a 26-character key gives 128, which
                // are 5 and 13 bytes in hex; other lengths leave keylength empty.
                if (deviceInfo.getKey().length() == 10) {
                    keyLength = "64";
                } else if (deviceInfo.getKey().length() == 26) {
                    keyLength = "128";
                }
                String auth = deviceInfo.getAuth();
                // A missing auth value falls back to open.
                if (auth == null || auth.length() == 0) {
                    auth = "open";
                }
                hashMap.put("auth", auth);
                hashMap.put("encryption", "WEP");
                hashMap.put("format", "hex");
                hashMap.put("keylength", keyLength);
                hashMap.put("activekey", "1");
                hashMap.put("key1", URLEncoder.encode(deviceInfo.getKey()));
            } else if (str.equals("TKIP") || str.equals("AES")) {
                // TKIP and AES take auth straight from the record, with no default.
                hashMap.put("auth", deviceInfo.getAuth());
                hashMap.put("encryption", str);
                hashMap.put("passphrase", URLEncoder.encode(deviceInfo.getKey()));
            } else {
                callBack.onFailure();
                return;
            }
        }
        postSettings(hashMap, callBack);
    }

    /**
     * Sends only the on/off flag: for ALPHA, WirelessDisable is "0" for on and "1" for off; other
     * models send enable on or off.
     */
    public void setWirelessEnabled(boolean z, WirelessSetCallback callBack) {
        Map hashMap = new HashMap();
        if (this.model == DeviceModel.ALPHA) {
            if (z) {
                hashMap.put("WirelessDisable", "0");
            } else {
                hashMap.put("WirelessDisable", "1");
            }
        } else if (z) {
            hashMap.put("enable", "on");
        } else {
            hashMap.put("enable", "off");
        }
        postSettings(hashMap, callBack);
    }

    /**
     * Picks the settings endpoint by model, appends buildConfigRebootParam(map) after the query,
     * and hands the path to postWirelessAsync. The SSID or essid entry is passed along as text, or
     * as an empty string when absent.
     */
    public void postSettings(Map map, WirelessSetCallback wirelessSetCallback) {
        String str = "";
        Object obj;
        if (this.model == DeviceModel.ALPHA) {
            obj = map.get("SSID");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(appendQuery("/wireless.cgi", map));
            stringBuilder.append(buildConfigRebootParam(map));
            String stringBuilder2 = stringBuilder.toString();
            if (obj != null) {
                str = obj.toString();
            }
            postWirelessAsync(str, stringBuilder2, wirelessSetCallback);
        } else {
            obj = map.get("essid");
            StringBuilder stringBuilder3 = new StringBuilder();
            stringBuilder3.append(appendQuery("/config/wireless.cgi", map));
            stringBuilder3.append(buildConfigRebootParam(map));
            String stringBuilder4 = stringBuilder3.toString();
            if (obj != null) {
                str = obj.toString();
            }
            postWirelessAsync(str, stringBuilder4, wirelessSetCallback);
        }
    }

    /**
     * ALPHA keeps wireless on (WirelessDisable "0") while clearing APEnable; other models send
     * enable off. The reply is checked with isApDisabled, so true means the returned map shows the
     * change, and errors report false.
     */
    public void disableApMode(final ApModeCallback callBack) {
        Map hashMap = new HashMap();
        if (this.model == DeviceModel.ALPHA) {
            hashMap.put("WirelessDisable", "0");
            hashMap.put("APEnable", "0");
        } else {
            hashMap.put("enable", "off");
        }
        setApModeAsync(hashMap, new WirelessGetCallback() {

            @Override
            public void onResult(Map map) {
                if (callBack != null) {
                    if (WirelessController.this.isApDisabled(map)) {
                        callBack.onResult(true);
                    } else {
                        callBack.onResult(false);
                    }
                }
            }

            @Override
            public void onError() {
                if (callBack != null) {
                    callBack.onResult(false);
                }
            }
        });
    }

    public void setWirelessConfig(DeviceInfo deviceInfo) {
        this.wirelessConfig = deviceInfo;
    }

    public DeviceInfo getWirelessConfig() {
        return this.wirelessConfig;
    }

    public ArrayList getWirelessList() {
        return this.wirelessList;
    }

    public void setWirelessList(ArrayList arrayList) {
        this.wirelessList = arrayList;
    }

    /**
     * Reads current settings from the same path postSettings writes to; failures arrive as
     * onResult(null).
     */
    public void fetchWirelessSettings(WirelessGetCallback callBack) {
        String path = this.model == DeviceModel.ALPHA ? "/wireless.cgi" : "/config/wireless.cgi";
        fetchWirelessAsync(path, callBack);
    }
}
