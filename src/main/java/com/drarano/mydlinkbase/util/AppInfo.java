/*
 * Holds process-wide app settings and checks in a lazily created singleton and in static fields.
 * checkNewVersion fetches a remote config over HTTP at most once per calendar day. It finds the
 * newest version and a force flag in that config by string search, stores both version names and
 * the check date in the "dlink" preferences, and compares them with the installed version name.
 * getRelayDuration reads a timeout in the same way from the current user's redirect address. The
 * other members hold view mode, save path, region lists, the current device and NVR position, or
 * read preferences and running processes.
 */
package com.drarano.mydlinkbase.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlinkbase.entity.Users;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class AppInfo {


    /**
     * Preferences file shared by the version-check date, the stored version names and the saved
     * account checked by isCurrentAccountExisted.
     */
    public static final String PREFSFILENAME = "dlink";

    private String savedPath;
    private Context context;
    private IpcamMode mode;
    /**
     * These flags, the NVR position and the current device serial are static, so every caller
     * shares them whether or not the singleton has been created.
     */
    private static boolean mInfo;
    private static boolean mMute;
    private static int mNvrPosition;
    private boolean isNvr = false;
    private static AppInfo instance;
    private String localRegon;
    private ArrayList<String> admobOnRegonArray;
    private ArrayList<String> admobOffRegonArray;
    private static int currentSn; //正在查看的设备的sn
    /**
     * Set only when parseVersion finds a force value; it stays false until a check has parsed one.
     */
    private boolean force;



    private AppInfo(Context c) {
        this.context = c;
    }

    public static AppInfo getInstance(Context c) {
        // Created on first call with the Context given then; that Context is kept, and the
        // argument of every later call is ignored.
        if (instance == null) {
            instance = new AppInfo(c);
        }
        return instance;
    }

    /**
     * 检测是否有新版本
     *
     * @return
     */
    public boolean checkNewVersion() {
        // Returns false with no network call when a check already ran today. It also returns false
        // when the download fails or no version is found. Today's date is written only after a
        // version has been parsed, so a failed check is retried on the next call.
        boolean result = false;
        boolean hasChecked = this.hasCheckedToday();
        Loger.d("hasChecked = " + hasChecked);
        if (!hasChecked) {
            String configUrl = "https://www.app-config.example/m/index.php?config";
            String config = getConfig(configUrl);
            if (config == null)
                return result;

            String newestVersionName = parseVersion(config);
            if (newestVersionName == null)
                return result;

            String currentVersionName = getAppVersionName(context);
            SharedPreferences preferences = context.getSharedPreferences(PREFSFILENAME, context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("currentVersionName", currentVersionName);
            editor.putString("newestVersionName", newestVersionName);
            // Date's year getter gives years since 1900 and its month getter a zero-based month;
            // hasCheckedToday uses the same getters, so the stored values compare directly.
            Date today = new Date();
            editor.putInt("year", today.getYear());
            editor.putInt("month", today.getMonth());
            editor.putInt("day", today.getDate());
            editor.commit();
            Loger.d("newestVersion: " + newestVersionName);
            Loger.d("currentVersion: " + currentVersionName);
            // The version names are compared as plain strings, character by character, so the
            // result follows String.compareTo ordering.
            if (currentVersionName.compareTo(newestVersionName) < 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 从服务器地址上获取配置文件
     *
     * @param configUrl
     * @return
     */
    private String getConfig(String configUrl) {
        String config = null;
        Loger.d("configUrl  = " + configUrl);
        HttpGet request = new HttpGet(configUrl);
        HttpClient httpClient = HttpClientHelper.getClient(configUrl);

        // Both the connect timeout and the read timeout are 5000 ms on the client obtained from
        // HttpClientHelper.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
        try {
            HttpResponse response = httpClient.execute(request);
            // Only a 200 response yields a body. Any other status, and every exception caught
            // below, leaves the result null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                String message = EntityUtils.toString(entity);
                config = message;
                Loger.d("getConfig = " + message);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Loger.d("ClientProtocolException  = " + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Loger.d("IOException  = " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Loger.d("Exception = " + e.toString());
        }
        return config;
    }

    /**
     * 今天是否检查过版本
     *
     * @return
     */
    private boolean hasCheckedToday() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFSFILENAME, context.MODE_PRIVATE);
        Date date = new Date();
        int year = sharedPreferences.getInt("year", 0);
        int month = sharedPreferences.getInt("month", 0);
        int day = sharedPreferences.getInt("day", 0);
        // Stored values default to 0 and getDate never returns a day of 0, so with nothing stored
        // this returns false and a check runs.
        if (year == date.getYear() && month == date.getMonth() && day == date.getDate()) {
            return true;
        }
        return false;
    }

    /**
     * app是否强制升级
     *
     * @return
     */
    public boolean isForce(){
        return this.force;
    }

    /**
     * 从配置文件中解析新版本号
     *
     * @param config
     * @return
     */
    private String parseVersion(String config) {
        if (config == null)
            return null;
        String newest = "";
        //得到在配置文件中id节点在字符串中的偏移量值
        int start = 0;
        // The search anchor depends on the app type: Lite looks for the id="3" entry and the
        // others look for id="6". If the entry is missing, indexOf returns -1 and the later
        // searches start from the beginning of the text.
        if(DlinkUtils.AppType.Lite == DlinkUtils.getAppType(context)){
            start = config.indexOf("id=\"3\"");
        }else{
            start = config.indexOf("id=\"6\"");
        }
        //得到版本号在字符串中的偏移量
        int newestStart = config.indexOf("r>", start) + 2;
        int newestEnd = config.indexOf("</ver", start);
        if (newestStart >= 0 && newestEnd >= 0 && newestEnd >= newestStart) {
            newest = config.substring(newestStart, newestEnd);
        }

        //得到强制升级是否需要
        int forceStart = config.indexOf("d>", start) + 2;
        int forceEnd = config.indexOf("</for", start);
        if (forceStart >= 0 && forceEnd >= 0 && forceEnd >= forceStart) {
            String forceValue = config.substring(forceStart, forceEnd);
            force = Integer.valueOf(forceValue) == 1;
        }
        Loger.d("newest = " + newest);
        Loger.d("force = " + force);
        return newest;
    }

    /**
     * 得到relay超时时间
     *
     * @param config
     * @return
     */
    private String parseRelayDuration(String config) {
        if (config == null)
            return null;
        // Searches the whole config, not one id entry. If "</timeout" is absent, the end index is
        // -1 and substring throws; getRelayDuration catches that.
        int timeoutStart = config.indexOf("timeout>") + 8;
        int timeoutEnd = config.indexOf("</timeout");
        Loger.d("relay duration = " + config.substring(timeoutStart, timeoutEnd));
        return config.substring(timeoutStart, timeoutEnd);
    }

    /**
     * 取relay超时时间，如果出现异常，将timeout的值设为300秒
     *
     * @return
     */
    public int getRelayDuration() {
        // Falls back to 300 on any exception. For example, a failed download gives a null config,
        // parseRelayDuration then returns null, and parseInt throws NumberFormatException.
        // Non-numeric timeout text also gives 300.
        int timeout = 300;
        try {
            String redirect = Users.getCurrentUser().getRedirectAddr();
            String url = redirect + "/m/index.php?config";
            Loger.d("url = " + url);
            String config = getConfig(url);
            String relayDuration = parseRelayDuration(config);
            Loger.d("parseRelayDuration is " + relayDuration);
            timeout = Integer.parseInt(relayDuration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeout;
    }

    /**
     * 取当前应用的版本号
     *
     * @param context
     * @return
     */
    public String getAppVersionName(Context context) {
        // Returns null if the package manager cannot find the app's own package name.
        String versionName = null;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pi.versionName;
            Loger.d("versionName = " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    /**
     * 設置現在正在查看的影像資訊是從那一台攝影機
     * @param sn
     */
    public static void setCurrentDeviceSn(int sn){
        currentSn = sn;
    }

    public static int getCurrentDeviceSn(){
        return currentSn;
    }

    public void setViewMode(IpcamMode mode) {
        this.mode = mode;
    }

    public IpcamMode getViewMode() {
        return this.mode;
    }

    /**
     * Layouts stored through setViewMode; the mode field is null until it is first set.
     */
    public enum IpcamMode {
        Live, Quad, Fullscreen
    }

    public String getSavedPath() {
        return savedPath;
    }

    public void setSavedPath(String savedPath) {
        this.savedPath = savedPath;
    }


    public static void setInfo(boolean info){
        mInfo = info;
    }

    public static boolean info(){
        return mInfo;
    }

    public static void setMute(boolean b){
        mMute = b;
    }

    public static boolean mute(){
        return mMute;
    }

    public boolean isNvr() {
        return isNvr;
    }

    public void setIsNvr(boolean isNvr) {
        this.isNvr = isNvr;
    }
    public static void setCurrentNvrIpcam(int position){
        mNvrPosition = position;
    }

    public static int getCurrentNvrIpcam(){
        return mNvrPosition;
    }

    /***
     * 检测当前应用程序是否运行
     *
     * @param context
     * @return
     */
    public boolean isAppRuning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
        String packageName = context.getPackageName();
        boolean isAppRunning = false;

        // Matches any process whose name starts with the package name, so the app's processes that
        // have a suffix also count as running.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
            if (appProcess.processName.startsWith(packageName)) {
                isAppRunning = true;
                return isAppRunning;
            }
        }
        return isAppRunning;
    }

    public String getLocalRegon() {
        return localRegon;
    }

    public void setLocalRegon(String localRegon) {
        this.localRegon = localRegon;
    }

    public ArrayList<String> getAdmobOnRegonArray() {
        return admobOnRegonArray;
    }

    public void setAdmobOnRegonArray(ArrayList<String> admobOnRegonArray) {
        this.admobOnRegonArray = admobOnRegonArray;
    }

    public ArrayList<String> getAdmobOffRegonArray() {
        return admobOffRegonArray;
    }

    public void setAdmobOffRegonArray(ArrayList<String> admobOffRegonArray) {
        this.admobOffRegonArray = admobOffRegonArray;
    }

    /**
     * True only when the stored account and the password returned by DlinkUtils.showString are
     * both non-empty; missing keys default to "" and give false.
     */
    public boolean isCurrentAccountExisted(){
        boolean result = false;
        SharedPreferences preferences = context.getSharedPreferences(AppInfo.PREFSFILENAME, context.MODE_PRIVATE);
        String account = preferences.getString("account", "");
        String password = DlinkUtils.showString(preferences.getString("password", ""));
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            result = true;
        }
        return result;
    }
}
