/*
 * Talks to a router's web interface over HTTP: it logs in with a form post, reads configuration
 * pages into the RouterSettings singleton, and posts changed sections back. loadAllSettingsAsync
 * runs login and then fetchAllSettings on a new thread, and fetchAllSettings calls fetchSetting
 * once per page of each enabled group. saveAllSettings posts only sections that are flagged as
 * changed and whose group is enabled, and rebootRouter can run it before posting the apply form.
 * Outcomes reach the caller as Handler messages whose obj is a RouterEvent. requestCounter and
 * responseCounter are shared across one round of fetches.
 */
package app.router;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import app.connection.GlobalState;
import app.log.AppLog;
import app.net.HttpConnector;

public class RouterController extends HttpConnector {
    /**
     * Group codes matched against groups with List.contains, which compares by equals, so Integer
     * entries 1 to 4 in the list select these groups.
     */
    public static final Integer TYPE_NETWORK = 1;
    public static final Integer TYPE_WIRELESS = 2;
    public static final Integer TYPE_WIRELESS_5G = 3;
    public static final Integer TYPE_INTERNET = 4;
    private String TAG = "RouterController";
    private Context context;
    private String loginName;
    private String loginPassword;
    private String authToken;
    /**
     * Raw list of group codes such as TYPE_NETWORK, which decides which pages are fetched and
     * which sections are saved.
     */
    List groups;
    private Handler handler;
    /**
     * Zero-length array used only as a monitor object.
     */
    private byte[] responseLock = new byte[0];
    private byte[] requestLock = new byte[0];
    /**
     * Incremented once per fetchSetting call and reset to 0 at the start of fetchAllSettings.
     */
    private int requestCounter = 0;
    /**
     * Incremented only after a page parses successfully, so it falls behind requestCounter once
     * any fetch in a round fails.
     */
    private int responseCounter = 0;
    /**
     * Default result of performPost, performGet and sendTestMail when no response text is
     * assigned.
     */
    private String placeholder = "";

    public RouterController(Context context,List groups, String loginName, String loginPassword, String authToken, Handler handler) {
        this.context = context;
        this.loginName = loginName;
        this.loginPassword = loginPassword;
        this.authToken = authToken;
        this.groups = groups;
        this.handler = handler;
        // RouterHttp keeps these credentials in static fields, so every RouterHttp post in the
        // process uses the values from the most recently constructed controller.
        RouterHttp.setCredentials(loginName, loginPassword);
    }


    /**
     * Fetches one page by appending configType to baseUrl, then sends it to the matching
     * RouterSettings loader based on the exact configType string. A configType with no matching
     * branch leaves isSuccess false and ends in ROUTER_API_CHANGE.
     */
    private void fetchSetting(String baseUrl, final String configType) {
        String result = "";

        try {
            requestCounter++;
            // Runs synchronously on the calling thread; fetchAllSettings issues these requests one
            // after another.
            Object obj = performRequest(baseUrl + configType, null, null, getMethod);

            if (obj != null && obj instanceof String) {
                result = (String) obj;
            } else if (obj != null && obj instanceof byte[]) {
                byte[] bTmp = (byte[]) obj;
                result = new String(bTmp);
            } else if (obj != null) {
                // Any non-String, non-byte[] object is ignored and the connector's buffered
                // response text is used in its place.
                result = getResponseText();
            }

            if (result != null && result.equals("")) {
                result = getResponseText();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.logStageB(TAG, "getRouterSetting", ex.getMessage());
        }


        // Only a null result triggers the retry and error path; an empty string still goes on to
        // parsing.
        if (result == null) {
            result = getResponseText();
            if (result == null || result.equals("")) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
                }
                return;
            }
        }

        AppLog.logStageC(TAG, "getRouterSetting", "configType = " + configType);
        // responses requested with displaypass=1 carry passwords
        AppLog.logStageC(TAG, "getRouterSetting", "strRsp = " + (configType.contains("displaypass=1") ? "***" : result));

        boolean isSuccess = false;
        try {

            if("get_Network.asp".equals(configType)) {
                isSuccess = RouterSettings.getInstance().loadNetworkFields(result);
                AppLog.logStageC(TAG, "getRouterSetting", "GET_NETWORK isSuccess1 = " + isSuccess);
            } else if("get_Internet.asp".equals(configType)) {
                isSuccess = RouterSettings.getInstance().loadInternetFields(result);
                AppLog.logStageC(TAG, "getRouterSetting", "GET_INTERNET isSuccess2 = " + isSuccess);
            } else if("get_Wireless.asp?displaypass=1".equals(configType)){
                // re-decode the response as UTF-8
                try {
                    // The response has been decoded with one character per byte, so encoding it
                    // back as ISO-8859-1 recovers the raw bytes for decoding as UTF-8. For
                    // example, "Ã©" comes from the bytes 0xC3 0xA9 and becomes "é". If the
                    // conversion throws, the text is parsed as it was.
                    result = new String(result.getBytes("iso-8859-1"), "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                    AppLog.logStageB(TAG, "getRouterSetting", e1.getMessage());

                }

                isSuccess = RouterSettings.getInstance().loadWireless24(result, authToken);

                AppLog.logStageC(TAG, "getRouterSetting", "GET_WIRELESS_PWD isSuccess3 = " + isSuccess);
            }else if("get_Wireless_5g.asp?displaypass=1".equals(configType)){
                try {
                    result = new String(result.getBytes("iso-8859-1"), "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                    AppLog.logStageB(TAG, "getRouterSetting", e1.getMessage());
                }

                isSuccess = RouterSettings.getInstance().loadWireless5(result, authToken);
                AppLog.logStageC(TAG, "getRouterSetting", "GET_WIRELESS_5G_PWD isSuccess4 = " + isSuccess);
            }else if("get_Dhcpclient.asp".equals(configType)){
                isSuccess = RouterSettings.getInstance().loadDhcpClients(result);
                AppLog.logStageC(TAG, "getRouterSetting", "GET_DHCPCLIENT isSuccess5 = " + isSuccess);
            }else if("get_Admin.asp".equals(configType)){
                isSuccess = RouterSettings.getInstance().loadAdminFields(result);
                AppLog.logStageC(TAG, "getRouterSetting", "GET_ADMIN isSuccess6 = " + isSuccess);
            }else if("get_Macfilter.asp".equals(configType)){
                isSuccess = RouterSettings.getInstance().loadMacFilter(result);
                AppLog.logStageC(TAG, "getRouterSetting", "GET_MACFILTER isSuccess7 = " + isSuccess);
            }else if("get_WlanAcl.asp".equals(configType)){
                isSuccess = RouterSettings.getInstance().loadWlanAcl(result);
                AppLog.logStageC(TAG, "getRouterSetting", "GET_WLANACL isSuccess8 = " + isSuccess);
            }else if("get_Email.asp?displaypass=0".equals(configType)||"get_Email.asp?displaypass=1".equals(configType)){
                isSuccess = RouterSettings.getInstance().loadEmailFields(result);
                AppLog.logStageC(TAG, "getRouterSetting", "GET_EMAIL/GET_EMAIL_PWD isSuccess9 = " + isSuccess);
            }else if("get_Logopt.asp".equals(configType)){
                isSuccess = RouterSettings.getInstance().loadLogFields(result);
                AppLog.logStageC(TAG, "getRouterSetting", "GET_LOGOPT isSuccess10 = " + isSuccess);
            }else if("get_LogDnsQuery.asp".equals(configType)){
                isSuccess = RouterSettings.getInstance().loadDnsQueries(result);
                AppLog.logStageC(TAG, "getRouterSetting", "GET_DNSQUERY isSuccess11 = " + isSuccess);
            }else if("get_TriggedEventHistory.asp".equals(configType)){
                isSuccess = RouterSettings.getInstance().loadTriggeredEvents(result, authToken);
                AppLog.logStageC(TAG, "getRouterSetting", "GET_TRIGGEREVENTHISTORY isSuccess12 = " + isSuccess);
            }

        } catch (Exception ex) {


            ex.printStackTrace();
            AppLog.logStageB(TAG, "getRouterSetting", ex.getMessage());

            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
            }
        }

        // After each success, settings are persisted only if every fetch so far in this round
        // succeeded. Example: fetch 2 of 3 fails, leaving request=2 and response=1, and fetch 3
        // gives request=3 and response=2, so no later fetch in the round saves.
        if (isSuccess) {
            responseCounter++;
            AppLog.logStageC(TAG, "getRouterSetting", "responseCounter = " + responseCounter);
            synchronized (responseLock) {
                if (responseCounter != requestCounter) return;
            }

            RouterSettings.getInstance().resetChangeFlags();
            RouterSettings.getInstance().saveSettings();
        } else {
            AppLog.logStageA(TAG, "getRouterSetting", "onSuccess->routerError");
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_API_CHANGE));
            }
        }
    }

    /**
     * Counters are reset first so a new round starts clean. CONNECT_SUCCESS is sent at the end
     * even when individual pages failed; those failures report through their own messages.
     */
    private void fetchAllSettings(String baseUrl) {
        requestCounter = 0;
        responseCounter = 0;

        if (groups.contains(TYPE_NETWORK)) {
            fetchSetting(baseUrl, "get_Network.asp");
            fetchSetting(baseUrl, "get_Email.asp?displaypass=1");
            fetchSetting(baseUrl, "get_Dhcpclient.asp");
            fetchSetting(baseUrl, "get_Macfilter.asp");
            fetchSetting(baseUrl, "get_WlanAcl.asp");
            fetchSetting(baseUrl, "get_Logopt.asp");
            fetchSetting(baseUrl,"get_TriggedEventHistory.asp");
        }

        if (groups.contains(TYPE_WIRELESS)) {
            fetchSetting(baseUrl, "get_Wireless.asp?displaypass=1");
        }

        if (groups.contains(TYPE_WIRELESS_5G)) {
            fetchSetting(baseUrl, "get_Wireless_5g.asp?displaypass=1");
        }

        if (groups.contains(TYPE_INTERNET)) {
            fetchSetting(baseUrl, "get_Internet.asp");
            fetchSetting(baseUrl, "get_Admin.asp");
            fetchSetting(baseUrl, "get_LogDnsQuery.asp");
        }


        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(0, RouterEvent.CONNECT_SUCCESS));
        }
        AppLog.logStageA(TAG,"getRouterSettingsByAddress","----------send CONNECT_SUCCESS msg");

    }

    /**
     * Posts params to command after buildUrl resolves it, and returns the response string. A
     * returned object that is not a String, or an empty string, falls back to getResponseText. On
     * an exception the result is logged and placeholder is returned, with no Handler message sent.
     */
    private String performPost(String command, HashMap params) {
        String commandStr = buildUrl(command);
        AppLog.logStageC(TAG,"performRequestForRouter","commandStr:"+commandStr);

        String result = placeholder;

        try {
            Object obj = performRequest(commandStr, params, null, postMethod);

            if (obj != null && obj instanceof String) {
                result = (String) obj;
            } else {
                if (obj == null) {
                    result = getResponseText();
                } else {
                    if (obj instanceof String) {

                    } else {
                        result = getResponseText();
                    }
                }
            }
            if (result != null && result.equals("")) {
                result = getResponseText();
            }

            AppLog.logStageA(TAG, "performPostWithParams", "----------isLogin result = " + result);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.logStageB(TAG, "performPostWithParams", ex.getMessage());
        }
        return result;
    }

    /**
     * GET version of performPost that uses the same fallback rules, but an exception also sends
     * ROUTER_ERROR to the handler.
     */
    private String performGet(String command) {
        String commandStr = buildUrl(command);

        AppLog.logStageC(TAG,"performRequestForRouter","commandStr:"+commandStr);

        String result = placeholder;

        try {
            Object obj = performRequest(commandStr, null, null, getMethod);

            if (obj != null && obj instanceof String) {
                result = (String) obj;
            } else {
                if (obj == null) {
                    result = getResponseText();
                } else {
                    if (obj instanceof String) {

                    } else {
                        result = getResponseText();
                    }
                }
            }
            if (result.equals("")) {
                result = getResponseText();
            }

            AppLog.logStageC(TAG, "performRequestForRouter", "----------performRequestForRouter commandStr = " + commandStr + "     -----result = " + result);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.logStageB(TAG, "getRouterSetting", ex.getMessage());
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
            }
        }

        return result;
    }

    /**
     * Posts each changed section to its goform endpoint in a fixed order and returns true only if
     * every post made returned text containing "ok". A failed post does not stop later posts. The
     * one hm map is filled by each section and never cleared here, so later posts also carry
     * earlier sections' entries.
     */
    private boolean saveAllSettings(String baseUrl) {
        boolean isSuccess = true;

        HashMap hm = new HashMap();

        if (RouterSettings.getInstance().isNetworkChanged() && groups.contains(TYPE_INTERNET)) {
            RouterSettings.getInstance().fillNetworkParams(hm);
            String postResult = RouterHttp.post(baseUrl + "/goform/form_network", hm);

            // The AND keeps isSuccess false once any post fails.
            isSuccess = isSuccess && postResult.contains("ok");
            AppLog.logStageC(TAG, "saveSettings", "  config network :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            // A "timeout" reply sets GlobalState's secondary value to 4 and sends ROUTER_ERROR;
            // the same handling repeats for every section below.
            if (postResult.equals("timeout")) {
                GlobalState.setSecondaryValue(4);
                AppLog.logStageA(TAG, "saveSettings", "saveSettings->networkChanged");
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
                }
            }
        }
        if (RouterSettings.getInstance().isWireless24Changed() && groups.contains(TYPE_WIRELESS)) {
            RouterSettings.getInstance().fillWireless24Params(hm);
            String postResult = RouterHttp.post(baseUrl + "/goform/form_wireless", hm);
            isSuccess = isSuccess && postResult.contains("ok");
            AppLog.logStageC(TAG, "saveSettings", "  config wireless :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                GlobalState.setSecondaryValue(4);
                AppLog.logStageA(TAG, "saveSettings", "saveSettings->wirelessChanged");
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
                }
            }
        }
        if (RouterSettings.getInstance().isWireless5Changed() && groups.contains(TYPE_WIRELESS_5G)) {
            RouterSettings.getInstance().fillWireless5Params(hm);

            String postResult = RouterHttp.post(baseUrl + "/goform/form_wireless_5g", hm);

            isSuccess = isSuccess && postResult.contains("ok");
            AppLog.logStageC(TAG, "saveSettings", "  config wireless 5g :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                GlobalState.setSecondaryValue(4);
                AppLog.logStageA(TAG, "saveSettings", "saveSettings->wireless5gChanged");
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
                }
            }
        }
        if (RouterSettings.getInstance().isMacFilterChanged() && groups.contains(TYPE_NETWORK)) {
            RouterSettings.getInstance().fillMacFilterParams(hm);
            String postResult = RouterHttp.post(baseUrl + "/goform/form_macfilter", hm);
            isSuccess = isSuccess && postResult.contains("ok");

            AppLog.logStageC(TAG, "saveSettings", "  config macfilter :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                GlobalState.setSecondaryValue(4);
                AppLog.logStageA(TAG, "saveSettings", "saveSettings->macFilterChanged");
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
                }
            }

        }
        if (RouterSettings.getInstance().isWlanAclChanged() && groups.contains(TYPE_NETWORK)) {

            RouterSettings.getInstance().fillWlanAclParams(hm);
            String postResult = RouterHttp.post(baseUrl + "/goform/form_wlan_acl", hm);
            isSuccess = isSuccess && postResult.contains("ok");

            AppLog.logStageC(TAG, "saveSettings", "  config wlanacl :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                GlobalState.setSecondaryValue(4);
                AppLog.logStageA(TAG, "saveSettings", "saveSettings->wlanAlcChanged");
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
                }
            }
        }

        if (RouterSettings.getInstance().isAdminChanged() && groups.contains(TYPE_INTERNET)) {

            RouterSettings.getInstance().fillAdminParams(hm);
            String postResult = RouterHttp.post(baseUrl + "/goform/form_admin", hm);
            isSuccess = isSuccess && postResult.contains("ok");

            AppLog.logStageC(TAG, "saveSettings", "  config admin :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                GlobalState.setSecondaryValue(4);
                AppLog.logStageA(TAG, "saveSettings", "saveSettings->adminChanged");
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
                }
            }
        }

        // Unlike the other sections, port forwarding is posted whenever it has changed, with no
        // group check.
        if (RouterSettings.getInstance().isPortForwardChanged()) {
            RouterSettings.getInstance().fillPortForwardParams(hm);
            String postResult = RouterHttp.post(baseUrl + "/goform/form_portforwarding", hm);

            isSuccess = isSuccess && postResult.contains("ok");

            AppLog.logStageC(TAG, "saveSettings", "  config portforwarding :postResult = " + postResult + " ,isSuccess = " + isSuccess);

            if (postResult.equals("timeout")) {
                GlobalState.setSecondaryValue(4);
                AppLog.logStageA(TAG, "saveSettings", "saveSettings->portForwardingChanged");
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
                }
            }
        }

        if (RouterSettings.getInstance().isEmailChanged() && groups.contains(TYPE_NETWORK)) {
            RouterSettings.getInstance().fillEmailParams(hm);
            String postResult = RouterHttp.post(baseUrl + "/goform/form_emailsetting", hm);
            isSuccess = isSuccess && postResult.contains("ok");

            AppLog.logStageC(TAG, "saveSettings", "  config email :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                GlobalState.setSecondaryValue(4);
                AppLog.logStageA(TAG, "saveSettings", "saveSettings->emailChanged");
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
                }
            }
        }

        if (RouterSettings.getInstance().isLogChanged() && groups.contains(TYPE_NETWORK)) {
            RouterSettings.getInstance().fillLogParams(hm);
            String postResult = RouterHttp.post(baseUrl + "/goform/form_mydlink_log_opt", hm);
            isSuccess = isSuccess && postResult.contains("ok");
            AppLog.logStageA(TAG,"saveSettings","  config logopt :postResult = " + postResult+" ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                GlobalState.setSecondaryValue(4);
                AppLog.logStageA(TAG,"saveSettings","saveSettings->logOptChanged");
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
                }
            }
        }

        return isSuccess;
    }

    /**
     * Returns at once; login and all fetches run on a new thread, and the results arrive only
     * through the handler.
     */
    public void loadAllSettingsAsync(){
        new Thread() {
            public void run() {
                // Each page name from fetchAllSettings is appended to this base, so pages are
                // requested under /mydlink/.
                String commandStr = buildUrl("/mydlink/");
                AppLog.logStageC(TAG,"getAllSettingsOfRouter","commandStr:"+commandStr);
                if (login()) {
                    fetchAllSettings(commandStr);
                } else {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
                    }
                }
            }
        }.start();
    }


    /**
     * Blocking call that posts the stored name and password to the login form. It succeeds when
     * the reply contains "ok" anywhere. A "timeout" reply also sets the global secondary value to
     * 4 before returning false.
     */
    public boolean login() {
        String commandStr = "/goform/form_login";
        HashMap hm = new HashMap();

        hm.put("login_n", loginName);
        hm.put("login_pass", loginPassword);

        String result = performPost(commandStr, hm);

        if (result.contains("ok")) {
            return true;
        }

        if (result.equals("timeout")) {
            GlobalState.setSecondaryValue(4);
            AppLog.logStageA(TAG, "isLogin", "loginByIp->timeout");
        }

        return false;
    }

    /**
     * Re-reads only the DNS query log without logging in first. The reply is parsed even if it is
     * empty, and eventId is passed as the message's what so the receiver can match the refresh to
     * its request.
     */
    public void refreshDnsQueryLog(final int eventId){
        new Thread() {
            public void run() {
                String commandStr = "/mydlink/get_LogDnsQuery.asp";
                String result = performGet(commandStr);
                RouterSettings.getInstance().loadDnsQueries(result);
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(eventId, RouterEvent.ROUTER_HISTORY_REFRESH));
                }

            }
        }.start();
    }

    /**
     * Runs synchronously on the caller's thread, including the network posts.
     */
    public void reboot(){
        rebootRouter(false);
    }

    /**
     * Only runs when the internet group is enabled, and sends ROUTER_SPEED_REFRESHED only when a
     * non-empty reply was parsed.
     */
    public void refreshSpeed(){
        new Thread() {
            public void run() {
                if(groups.contains(TYPE_INTERNET)){
                    String commandStr = "/mydlink/get_Internet.asp";
                    String result = performGet(commandStr);
                    if(!TextUtils.isEmpty(result)) {
                        RouterSettings.getInstance().loadInternetFields(result);
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_SPEED_REFRESHED));
                        }
                    }
                }

            }
        }.start();
    }

    /**
     * With saveFirst, changed sections are posted first and change flags are cleared only if every
     * post succeeded. The apply form is posted only when the network group is enabled and the
     * save, if any, succeeded. The apply reply is logged but does not affect the return value.
     * Without the network group it returns false and sends no message.
     */
    public boolean rebootRouter(boolean saveFirst) {
        String commandStr = buildUrl("");
        AppLog.logStageC(TAG, "requestForReboot", "commandStr:" + commandStr);

        HashMap hm = new HashMap();
        boolean isSuccess = true;
        if (saveFirst) {
            isSuccess = saveAllSettings(commandStr) && isSuccess;

            if (isSuccess) {
                RouterSettings.getInstance().resetChangeFlags();
                RouterSettings.getInstance().saveSettings();
            }
        }

        if (groups.contains(TYPE_NETWORK)) {
            if (isSuccess) {
                RouterSettings.getInstance().fillStaParams(hm);
                String postResult = RouterHttp.post(commandStr + "/goform/form_apply", hm);
                AppLog.logStageC(TAG, "requestForReboot", "postResult = " + postResult);

                // Flags are cleared again after apply, whether or not a save ran.
                RouterSettings.getInstance().resetChangeFlags();
            } else {
                AppLog.logStageC(TAG, "requestForReboot", "requestForReboot->routerError");
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
                }
            }
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    public void saveAndReboot(){
        rebootRouter(true);
    }

    /**
     * Logs in, then posts the email-send form with a 60 s timeout instead of the 30 s default. It
     * returns placeholder when login fails or the network group is absent; otherwise it returns
     * the raw reply, which may be "timeout".
     */
    public String sendTestMail() {
        String commandStr = buildUrl("");
        AppLog.logStageC(TAG,"sendTestMail","commandStr:"+commandStr);

        HashMap hm = new HashMap();
        String postResult = placeholder;

        if (login() && groups.contains(TYPE_NETWORK)) {
            RouterSettings.getInstance().fillEmailSendParams(hm);
            postResult = RouterHttp.postWithTimeout(commandStr + "/goform/form_emailsetting", hm, 60000);
            if (postResult.equals("timeout")) {
                GlobalState.setSecondaryValue(4);
                AppLog.logStageA(TAG,"sendTestMail","sendTestEmailByUrl->timeout");
            }
        }

        return postResult;
    }


    /**
     * Background threads read this field when they send, so a swap also affects requests already
     * running.
     */
    public void setHandler(Handler handler){
        this.handler = handler;
    }

    public enum RouterEvent{
        ROUTER_ERROR, ROUTER_SPEED_REFRESHED, ROUTER_COMMAND_TIMEOUT, CONNECT_SUCCESS,ROUTER_API_CHANGE,ROUTER_HISTORY_REFRESH


    }
}
