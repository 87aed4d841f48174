/*
 * Runs the launch screen: it records which edition the package is, picks the device-config URL,
 * builds its dialogs, reports the app version and fetches a key value, then gates start-up on
 * runtime permissions. Once the permissions are settled, scheduleLaunch starts the cloud-config
 * task and, three seconds later, ConfigLoadTask. That task takes the device config from an
 * override file in public Downloads, or downloads it to a temp file and falls back to a saved copy
 * and then to a bundled asset. It then either opens MainActivity or, when isUpdateRequired says
 * so, shows an upgrade dialog. The fields paused, cfgDownloaded and the task references are shared
 * between lifecycle callbacks, the background task and a download thread.
 */
package com.drarano.mydlink.lite20;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import liveview.ModelSelectFragment;
import app.liveview.NotificationChannelHelper;

import app.dialog.CustomDialog;
import app.log.TunnelSettings;
import app.net.HttpConnector;
import app.net.ServerConfig;
import app.wifi.WifiUtil;
import config.LiteConfig;
import config.StatusHolder;
import app.push.PushTokenListener;
import app.push.PushTokenManager;
import playservices.GooglePlayServicesHelper;
import product.ProductInfo;
import app.tracking.Analytics;
import app.analytics.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import loader.AppConfig;
import loader.PromotionLoader;

public class LaunchActivity extends Activity {
    /**
     * Tag passed to TunnelSettings stage logging from both background tasks.
     */
    private final String logTag = "LaunchActivity";
    /**
     * Name of the kept config, looked up both in the app files directory and in the edition's
     * Downloads override directory.
     */
    private final String configFileName = "cfg_devices.json";
    /**
     * The download is written here first and only copied to configFileName after LiteConfig
     * accepts it, so a failed download leaves the last good copy untouched.
     */
    private final String tmpConfigFileName = "cfg_devices_tmp.json";
    private final String defaultCfgUrl = "https://config.example/384/cfg_devices.json";
    private final String babycamCfgUrl =
            "https://config.example/babycam/cfg_devices_babycam.json";
    /**
     * Replaced in onCreate by the babycam URL or the default one, before ConfigLoadTask can read
     * it.
     */
    private String cfgUrl = defaultCfgUrl;
    /**
     * Set by the download thread and polled by ConfigLoadTask's thread; it is reset to false when
     * the download thread starts.
     */
    private boolean cfgDownloaded = false;
    boolean playServicesRequired = true;
    /**
     * Holds the config text most recently read, whether from the download, the saved copy, the
     * override file or the asset.
     */
    private String cfgJson = null;
    /**
     * Set in onCreate from getFilesDir; readCfgFile resolves names against it, so it must be set
     * before ConfigLoadTask runs.
     */
    private String filesPath = null;
    private CustomDialog costDialog;
    private CustomDialog playStoreDialog;
    /**
     * Set in onPause and consumed in onResume to re-run the permission gate; onPostExecute also
     * reads it to skip the cost dialog while the screen is not in front.
     */
    private boolean paused = false;
    private Context appContext = null;
    /**
     * Each task reference doubles as a run-once guard in its start method; only configLoadTask is
     * ever set back to null, in the cost dialog's negative branch.
     */
    private AppConfig cloudCfgTask;
    private PromotionLoader deviceCheckTask;
    private ConfigLoadTask configLoadTask;
    private PushTokenListener playServicesListener;
    /**
     * One-shot guard for checkPlayServices, so a second call within the same activity instance
     * returns at once.
     */
    private boolean playServicesChecked = false;
    private boolean permissionsPending = true;
    private CustomDialog permissionDialog;
    /**
     * Parallel to appEditions: the package found at index i maps to the edition at the same index,
     * so both arrays must keep the same length and order.
     */
    private String[] appPackageNames = new String[]{"com.drarano.mydlink", "com.drarano.mydlinkplus",
            "com.drarano.cmxj", "com.drarano.cmsd", "com.mobilcom.mydlink", "com.drarano.mydlinkbaby"};
    private ProductInfo.Edition[] appEditions = new ProductInfo.Edition[]{
            ProductInfo.Edition.LITE_RETAIL, ProductInfo.Edition.PLUS_RETAIL,
            ProductInfo.Edition.LITE_CMXJ, ProductInfo.Edition.LITE_CMSD,
            ProductInfo.Edition.LITE_MOBILCOM, ProductInfo.Edition.BABYCAM_RETAIL};

    /**
     * Wipes the "Gen2Dlg" preferences synchronously with commit, just before MainActivity is
     * started.
     */
    private void clearPrefs() {
        SharedPreferences prefs = getSharedPreferences("Gen2Dlg", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Returns 1, 0 or -1 as the first dotted version is greater than, equal to or less than the
     * second; any part that is not a number throws NumberFormatException out to the caller.
     */
    private int compareVersions(String cfgOsVer, String sysOsVer) {
        if (cfgOsVer.equals(sysOsVer)) {
            return 0;
        }
        // split takes a regex, so the dot has to be escaped; an unescaped "." would match every
        // character.
        String[] vals1 = cfgOsVer.split("\\.");
        String[] vals2 = sysOsVer.split("\\.");
        int i = 0;
        int ret = 0;
        int min = Math.min(vals1.length, vals2.length);
        // Compares parts pairwise until one differs; ret keeps that difference, e.g. "10.2" vs
        // "9.5" gives 10-9=1 at i=0 and the method returns 1.
        while ((i < min) && ((ret = Integer.parseInt(vals1[i]) - Integer.parseInt(vals2[i])) == 0)) {
            i++;
        }
        // The common parts are equal, so any extra non-zero part decides; e.g. "4.1" vs "4.1.0"
        // reaches here with i=2, the trailing "0" is not above zero, and the result is 0.
        if (ret == 0) {
            for (int j = i; j < vals1.length; j++) {
                if (Integer.parseInt(vals1[j]) > 0) {
                    return 1;
                }
            }
            for (int z = i; z < vals2.length; z++) {
                if (Integer.parseInt(vals2[z]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            if (ret > 0) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Exceptions from either delete call are printed and do not stop the second channel from being
     * created.
     */
    private void createNotificationChannels() {
        //Notification channels for Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            ModelSelectFragment.a();
            NotificationChannel devCh = NotificationChannelHelper.createNotificationChannel(
                    getString(R.string.channel_id), getString(R.string.channel_name_id),
                    NotificationManager.IMPORTANCE_DEFAULT);
            devCh.setDescription(
                    getString(R.string.channel_description_id));
            // The manager is null-checked before creation, but the delete call that follows is
            // inside try, so a null manager there ends up in the catch.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(devCh);
            }
            try
            {
                notificationManager.deleteNotificationChannel("notify_channel_id");
            }catch (Exception e){
                e.printStackTrace();
            }

            //Notification for recording alerts
            ModelSelectFragment.a();
            // Same pattern as the first channel, using the recording string resources.
            NotificationChannel recCh = NotificationChannelHelper.createNotificationChannel(
                    getString(R.string.record_channel_id),
                    getString(R.string.record_channel_name_id),
                    NotificationManager.IMPORTANCE_DEFAULT);
            recCh.setDescription(getString(R.string.record_channel_description_id));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(recCh);
            }
            try
            {
                notificationManager.deleteNotificationChannel("record_channel_id");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns "" when the file is missing or reading fails, so callers test isEmpty rather than
     * null. Lines are joined with no separator, so line breaks in the file are dropped.
     */
    private String readCfgFile(String filename) {
        String cfg = "";
        File cfgFile = new File(filesPath, filename);
        if (cfgFile.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(cfgFile));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                cfg = sb.toString();
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cfg;
    }

    /**
     * Keeps navigation inside the same WebView: it loads the requested URL itself and returns true
     * so the system does not open another app. Only the request-based overload is overridden,
     * which the platform calls from API 24 on.
     */
    private class LaunchWebViewClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(
                WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }
    }

    /**
     * Runs on the UI thread from onPostExecute or the cost dialog; if it throws in onPostExecute,
     * the catch there falls through to checkPlayServices.
     */
    private void showWebsite() {
        WebView webview = new WebView(this);
        webview.setWebViewClient(new LaunchWebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl("http://www.vendor.example");
    }

    private void initDialogs() {
        // The push-token callback is how start-up continues after a successful Play services
        // check: receiving a token calls proceedAfterChecks.
        playServicesListener = new PushTokenListener() {
            @Override
            public void onResult(boolean flag) {
                // noop
            }

            @Override
            public void onToken(String token) {
                proceedAfterChecks();
            }
        };

        // Cost confirmation shown by onPostExecute when a network is connected and the user has
        // not opted out; it offers continuing or going to the system settings.
        costDialog = LiteUtils.buildConfirmDialog(LaunchActivity.this,
                getString(R.string.m047_cost_alert_title),
                getString(R.string.m017_alert_message_data_cost),
                getString(R.string.m014_button_show_web), getString(R.string.s003_settings),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onCheckedChange(CompoundButton compoundButton, boolean cheked) {
                        // The checkbox state is stored directly, so unticking it clears an earlier
                        // "remember" choice.
                        SharedPreferences dlinkPrefs =
                                getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE);
                        dlinkPrefs.edit()
                                .putBoolean("isCostRemembered", cheked).commit();
                    }

                    @Override
                    public void onViewClick(View v) {
                        // Continuing also marks the choice as remembered, so onPostExecute will
                        // not show this dialog again.
                        if (v.getId() == R.id.bt_confirm_positive) {
                            SharedPreferences dlinkPrefs =
                                    getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE);
                            dlinkPrefs.edit()
                                    .putBoolean("isCostRemembered", true).commit();
                            costDialog.dismiss();
                            showWebsite();
                        } else if (v.getId() == R.id.bt_confirm_negative) {
                            // Cancelling and nulling the task lets startConfigLoadTask build a
                            // fresh one later, because an AsyncTask instance can only be executed
                            // once. Returning from settings triggers onResume, which calls
                            // scheduleLaunch again.
                            if (configLoadTask != null) {
                                configLoadTask.cancel(true);
                            }
                            configLoadTask = null;
                            try {
                                // Opening settings pauses this activity, which sets paused and
                                // makes onResume re-run the launch sequence.
                                startActivity(new Intent(
                                        Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> adapterView, View view, int i, long l) {
                    }
                });

        // Upgrade prompt shown by onPostExecute when an update is required; the final false makes
        // it non-cancelable, so its one button is the only way to dismiss it.
        playStoreDialog = createSingleButtonDialog(
                getString(R.string.s001_getupgrade_button),
                getString(R.string.s002_getupgrade_title),
                getString(R.string.s000_getupgrade), new CustomDialog.DialogActionListener() {
                    @Override
                    public void onCheckedChange(CompoundButton compoundButton, boolean b) {
                    }

                    @Override
                    public void onViewClick(View v) {
                        // Opens the store listing for the fixed package id shown here, not for
                        // getPackageName().
                        String url =
                                "https://play.google.com/store/apps/details?id=com.drarano.mydlink";
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                        playStoreDialog.dismiss();
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> adapterView, View view, int i, long l) {
                    }
                }, false);
    }

    /**
     * Loads the device config off the UI thread, stores it in LiteConfig and opens MainActivity
     * from doInBackground; onPostExecute then handles the upgrade or cost dialogs.
     */
    class ConfigLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Returns the override file's path only if it exists as a regular file; otherwise, or on
         * any exception, it returns null, which sends doInBackground down the download path.
         */
        private String getConfigFilePath() {
            String result = null;
            try {
                result = getConfigDirectory() + "/" + configFileName;
                File cfgFile = new File(result);
                if (!cfgFile.exists() || !cfgFile.isFile()) {
                    result = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        /**
         * The override lives under the public Downloads directory, in a subfolder chosen by a
         * case-insensitive match on the package name; any unmatched package uses the Lite folder.
         */
        private String getConfigDirectory() {
            String root;
            String result = "";

            String appId = getPackageName();
            appId.compareToIgnoreCase("com.drarano.mydlinkplus");
            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .getPath();

            if (appId.compareToIgnoreCase("com.drarano.mydlinkplus") == 0) {
                //Plus Edition
                result = root + "/mydlinkplus/cfg";
            } else if (appId.compareToIgnoreCase("com.drarano.mydlinkbaby") == 0) {
                //Babycam Edition
                result = root + "/mydlinkbaby/cfg";
            } else {
                //Lite Edition
                result = root + "/mydlinklite/cfg";
            }

            return result;
        }

        /**
         * Copies in 1 KB chunks; I/O errors are only printed, so dst may be partial when an
         * exception occurs.
         */
        public void copyFile(File src, File dst) {
            try {
                InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dst);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns false when the download or its validation fails; onPostExecute receives this
         * value but decides only from isUpdateRequired.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = true;
            try {
                // Records the screen density in StatusHolder before any config work, so it is set
                // even if loading fails later.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                StatusHolder.getInstance().setValue(metrics.densityDpi);

                // Reset at the start so a forced-upgrade value from an earlier run does not carry
                // over; only a valid override file sets it back to true.
                LiteConfig.getInstance().setForceUpgrade(false);
                String cfgPath = getConfigFilePath();
                // No override file: download from cfgUrl into the files directory.
                if (cfgPath == null) {
                    String path = getFilesDir().getPath();
                    final File cfgFile = new File(path, tmpConfigFileName);
                    try {
                        // 5000 is passed as the connector timeout; the download itself is
                        // separately bounded by the wait loop below.
                        HttpConnector httpConnector = new HttpConnector();
                        ServerConfig serverCfg = new ServerConfig();
                        serverCfg.username = "admin";
                        serverCfg.password = "";
                        httpConnector.setTimeout(5000);
                        httpConnector.setConfig(serverCfg);
                        // The connection is opened and connected on this task thread; only the
                        // byte copy is handed to a separate thread.
                        final HttpURLConnection httpUrlConnection =
                                httpConnector.openRequest(cfgUrl, null, null,
                                        HttpConnector.getMethod);
                        httpUrlConnection.connect();
                        httpUrlConnection.getResponseCode();
                        final InputStream in = httpUrlConnection.getInputStream();
                        final FileOutputStream out = new FileOutputStream(cfgFile);
                        // The copy runs on its own thread so this thread can stop waiting after
                        // the bounded loop below, even if the read blocks.
                        new Thread(new Runnable() {
                            public void run() {
                                // Cleared first so a stale true cannot be mistaken for this
                                // download finishing.
                                cfgDownloaded = false;
                                try {
                                    byte[] buf = new byte[1024];
                                    int len;
                                    while ((len = in.read(buf)) != -1) {
                                        out.write(buf, 0, len);
                                    }
                                    if (out != null) {
                                        out.close();
                                    }
                                    if (in != null) {
                                        in.close();
                                    }
                                    if (httpUrlConnection != null) {
                                        httpUrlConnection.disconnect();
                                    }
                                    // Set only after every byte is written and the streams are
                                    // closed, so the waiting thread never reads a half-written
                                    // temp file.
                                    cfgDownloaded = true;
                                    TunnelSettings.logStageA(logTag, "LaunchTask", "mCfgDowned=true");
                                } catch (Exception e) {
                                    // download failed; streams are closed in finally
                                } finally {
                                    // Runs after success as well, closing the already-closed
                                    // streams a second time; errors from that are printed.
                                    try {
                                        if (out != null) {
                                            out.close();
                                        }
                                        if (in != null) {
                                            in.close();
                                        }
                                        if (httpUrlConnection != null) {
                                            httpUrlConnection.disconnect();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                        // i grows by 100 on each pass while each pass sleeps 10 ms, so the 30 *
                        // 1000 cap is reached after 300 passes, about three seconds of sleep.
                        int i = 0;
                        while (!cfgDownloaded) {
                            if (i >= 30 * 1000) {
                                break;
                            }
                            Thread.sleep(10);
                            if (!cfgDownloaded) {
                                i += 100;
                                if (i % 100 == 0) {
                                    Log.i("tag", "wait CfgTask");
                                }
                            }
                        }

                        // On success the temp file is read and validated; LiteConfig.load
                        // returning null counts as an invalid config and sets result to false.
                        if (cfgDownloaded) {
                            if (cfgFile.exists()) {
                                cfgJson = readCfgFile(tmpConfigFileName);
                                if (cfgJson != null && !cfgJson.isEmpty()) {
                                    Object cfg = LiteConfig.getInstance().load(cfgJson);
                                    if (cfg != null) {
                                        // Only a config that loaded is copied to the kept name, so
                                        // configFileName holds the last valid download; the temp
                                        // file is deleted afterwards.
                                        File dstFile = new File(path, configFileName);
                                        copyFile(cfgFile, dstFile);
                                        if (cfgFile.exists()) {
                                            cfgFile.delete();
                                        }
                                    } else {
                                        result = false;
                                    }
                                } else {
                                    result = false;
                                }
                            }
                        } else {
                            // Timed out: closes the streams and connection from this thread, which
                            // also ends a read that is blocked on the copy thread.
                            try {
                                out.close();
                                if (in != null) {
                                    in.close();
                                }
                                httpUrlConnection.disconnect();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            result = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                    }

                    // Fallback order after a failed download: the kept copy from an earlier
                    // success, then the asset bundled with the app. The asset result is loaded
                    // without a null check.
                    if (!result) {
                        cfgJson = readCfgFile(configFileName);
                        if (cfgJson == null || cfgJson.isEmpty() || (LiteConfig.getInstance()
                                .load(cfgJson) == null)) {
                            cfgJson =
                                    AnalyticsHelper.readAssetFile(configFileName, appContext);
                            LiteConfig.getInstance().load(cfgJson);
                        }
                    }

                    // Starts MainActivity from this background thread unless an update is
                    // required; in that case onPostExecute shows the upgrade dialog instead.
                    openMainScreen();
                } else {
                    // Override branch: the file is re-resolved from getConfigDirectory, and
                    // openMainScreen runs only if it still exists.
                    File cfgFile = new File(getConfigDirectory(), configFileName);
                    if (cfgFile.exists()) {
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(cfgFile));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            cfgJson = sb.toString();
                            br.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Object cfg = null;
                        if (cfgJson != null && !cfgJson.isEmpty()) {
                            cfg = LiteConfig.getInstance().load(cfgJson);
                            // A valid override file sets the forced-upgrade value to true, which
                            // is what isUpdateRequired is later given.
                            if (cfg != null) {
                                LiteConfig.getInstance().setForceUpgrade(true);
                            }
                        }

                        // An empty or invalid override falls back to the bundled asset and resets
                        // the forced-upgrade value to false.
                        if (cfg == null) {
                            cfgJson = AnalyticsHelper.readAssetFile(configFileName, appContext);
                            LiteConfig.getInstance().load(cfgJson);
                            LiteConfig.getInstance().setForceUpgrade(false);
                        }

                        openMainScreen();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the UI thread. openMainScreen may already have called finish from
         * doInBackground; dialogs shown here guard against failures with try/catch.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            LiteConfig.getInstance();
            // The same test as in openMainScreen, so the upgrade dialog appears exactly when
            // openMainScreen did not start MainActivity.
            if (isUpdateRequired(LiteConfig.getForceUpgrade())) {
                try {
                    playStoreDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The device-check task starts once per instance because of its null guard, even
                // if this method runs again after a restarted config task.
                startDeviceCheckTask();
                SharedPreferences dlinkPrefs =
                        getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE);
                boolean flag = dlinkPrefs.getBoolean("isCostRemembered", false);
                // The cost dialog is shown only when some network is connected, the user has not
                // opted out, and the activity is not paused; showing it returns early, and its
                // buttons take over.
                if (WifiUtil.isAnyNetworkConnected(LaunchActivity.this) && !flag && !paused) {
                    try {
                        costDialog.show();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // checkPlayServices runs only when showWebsite throws.
                try {
                    showWebsite();
                } catch (Exception e) {
                    checkPlayServices();
                    e.printStackTrace();
                }
            }
        }
    }


    // Check current app version against one in json config
    private boolean isUpdateRequired(Object cfg) {
        // Expects a map with string values under "os_version" and "latest_version"; anything else,
        // a missing key, or a non-numeric version throws into the catch, which leaves false.
        boolean result = false;
        if (cfg != null) {
            try {
                HashMap cfgItem = (HashMap) cfg;
                String cfgOsVer = (String) (cfgItem.get("os_version"));
                String cfgLtsVer = (String) (cfgItem.get("latest_version"));
                if (!cfgOsVer.isEmpty() && !cfgLtsVer.isEmpty()) {
                    String sysOsVer = Build.VERSION.RELEASE;
                    // The device's OS version comes first here, so 0 or 1 means the device OS is
                    // at or above the configured os_version.
                    int osVerCompResult = compareVersions(sysOsVer, cfgOsVer);
                    if ((osVerCompResult == 0) || (osVerCompResult == 1)) {
                        // Compares the fixed app version with the configured latest one; e.g.
                        // latest "3.9.0" gives 8-9=-1 at the second part, so -1 and an update is
                        // required.
                        int verCompResult = compareVersions("3.8.23", cfgLtsVer);
                        if (verCompResult == -1) {
                            result = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Continues start-up after the Play services check: on API 23 and up it launches if no
     * permission is missing, otherwise it shows the explanation dialog instead of the system
     * request.
     */
    final void proceedAfterChecks() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Marshmallow+ Permission APIs
                collectMissingPermissions();
                if (missingPermissions.size() == 0) {
                    permissionsPending = false;
                    scheduleLaunch();
                } else {
                    permissionsPending = true;
                    showPermissionDialog();
                }
            } else {
                // Pre-Marshmallow
                scheduleLaunch();
                permissionsPending = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Start MainActivity unless an app update is required
    void openMainScreen() {
        // When an update is required this does nothing, so the activity stays open for
        // onPostExecute's upgrade dialog.
        LiteConfig.getInstance();
        boolean isUpdateReq = isUpdateRequired(LiteConfig.getForceUpgrade());
        if (!isUpdateReq) {
            // The prefs are cleared and the activity is finished only on the path that opens
            // MainActivity.
            clearPrefs();
            Intent i = new Intent();
            i.setClass(LaunchActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    private void startConfigLoadTask() {
        // Guard against a second task from repeated scheduleLaunch calls; the cost dialog nulls
        // the field to allow a restart.
        if (configLoadTask == null) {
            configLoadTask = new ConfigLoadTask();
            configLoadTask.execute();
        }
    }

    private void startDeviceCheckTask() {
        // Started from onPostExecute once no update is required; guarded so repeated config loads
        // start it only once.
        if (deviceCheckTask == null) {
            deviceCheckTask = new PromotionLoader(this);
            deviceCheckTask.execute();
        }
    }

    private void startCloudCfgTask() {
        // Started first by scheduleLaunch; the guard keeps it to one run per activity instance.
        if (cloudCfgTask == null) {
            cloudCfgTask = new AppConfig(this);
            cloudCfgTask.execute();
        }
    }

    // Start the cloud config task, then load the device config after a delay
    private void scheduleLaunch() {
        // new Handler() binds to the calling thread's looper; every caller here is on the UI
        // thread, so the delayed start runs there. Each call posts another delayed run, but the
        // null guard in startConfigLoadTask lets only one task start.
        startCloudCfgTask();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                startConfigLoadTask();
            }
        }, 3 * 1000);
    }

    // Store the app edition that matches the package name
    private void saveAppVersionPref() {
        String packageName = getPackageName();
        ProductInfo.Edition edition = ProductInfo.Edition.LITE_RETAIL;
        // The match is exact and case-sensitive; an unknown package keeps LITE_RETAIL. For
        // example, the last package in appPackageNames is at index 5 and stores BABYCAM_RETAIL.
        int i = 0;
        for (String appId : appPackageNames) {
            if (packageName.compareTo(appId) == 0) {
                edition = appEditions[i];
                break;
            }
            i++;
        }
        SharedPreferences dlinkPrefs =
                getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE);
        // The edition is stored by enum name, so renaming an enum constant changes the stored
        // value.
        dlinkPrefs.edit().putString("id_APPVer", edition.name()).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_activity_launch);
        // Applies the system-bar insets as left, bottom and right margins of the root view,
        // leaving the top alone, and consumes them so child views see no further insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.launch_root),
                (v, insets) -> {
                    androidx.core.graphics.Insets systemBars =
                            insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    ViewGroup.MarginLayoutParams mlp =
                            (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    mlp.leftMargin = systemBars.left;
                    mlp.bottomMargin = systemBars.bottom;
                    mlp.rightMargin = systemBars.right;
                    v.setLayoutParams(mlp);
                    return WindowInsetsCompat.CONSUMED;
                });
        // appContext and filesPath must be set before any task starts, since ConfigLoadTask reads
        // both.
        appContext = this;
        filesPath = getFilesDir().getPath();
        saveAppVersionPref();
        // Case-insensitive match selects the babycam config URL; every other package uses the
        // default.
        if (getPackageName().equalsIgnoreCase("com.drarano.mydlinkbaby")) {
            this.cfgUrl = this.babycamCfgUrl;
        } else {
            this.cfgUrl = this.defaultCfgUrl;
        }

        // Dialogs are built before anything that may show them, including the permission flow
        // below and onPostExecute.
        initDialogs();

        reportAppVersion();
        // The key fetch runs in parallel with the rest of start-up and is not waited on.
        new NewsCrcTask().execute();

        // On API 23 and up, missing permissions are requested from the system; the answer arrives
        // in onRequestPermissionsResult, which then launches or shows the explanation dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+ Permission APIs
            collectMissingPermissions();
            if (missingPermissions.size() == 0) {
                permissionsPending = false;
                scheduleLaunch();
            } else {
                requestMissingPermissions();
            }
        } else {
            // Pre-Marshmallow
            scheduleLaunch();
            permissionsPending = false;
        }
    }

    /**
     * Fetches a text value from a fixed URL and passes it to LiteUtils.setEncKey; errors are
     * printed and the task returns null in every case.
     */
    class NewsCrcTask extends AsyncTask<Void, Void, Boolean> {
        private final String newsCrcUrl =
                "https://news.example/News_history.crc";

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HttpConnector httpConnector = new HttpConnector();
                ServerConfig serverCfg = new ServerConfig();
                serverCfg.username = "admin";
                serverCfg.password = "";
                httpConnector.setTimeout(5000);
                httpConnector.setConfig(serverCfg);
                // Same connector setup as the config download: a 5000 timeout and a GET request.
                final HttpURLConnection httpUrlConnection =
                        httpConnector.openRequest(newsCrcUrl, null, null,
                                HttpConnector.getMethod);

                httpUrlConnection.connect();
                httpUrlConnection.getResponseCode();
                // The body is logged and set as the key as read; no check on the response code is
                // made before use.
                String crc = LiteUtils.readResponseBody(httpUrlConnection);
                TunnelSettings.logStageA(logTag, "CrcTask", "crc=" + crc);
                LiteUtils.setEncKey(crc);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Back cancels the running config and cloud tasks, then still passes the key to super, so the
     * default back handling also runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (configLoadTask != null) {
                configLoadTask.cancel(true);
            }
            if (cloudCfgTask != null) {
                cloudCfgTask.cancel(true);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pausing marks the activity so onResume re-checks permissions and re-schedules the launch,
     * for example after a return from the settings screens.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Builds a one-button dialog on the simple_confirm layout; the single clickable id
     * bt_confirm_ok is what the listener's onViewClick receives. A null title hides both the title
     * and the ll_etiquete container.
     */
    public CustomDialog createSingleButtonDialog(String btnLabel, String title, String msg,
            CustomDialog.DialogActionListener listener, boolean isCanCancel) {

        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
        config.setLayoutRes(R.layout.simple_confirm);

        List<Integer> ids = new ArrayList<Integer>();
        ids.add(R.id.bt_confirm_ok);
        config.setItemIds(ids);

        CustomDialog mManageDialog;
        mManageDialog = new CustomDialog(this, config);
        mManageDialog.regAlertListener(listener);
        mManageDialog.setCancelable(isCanCancel);

        TextView mMassage = (TextView) mManageDialog.findViewById(R.id.tv_confrim_message);
        TextView mTitle = (TextView) mManageDialog.findViewById(R.id.tv_confirm_title);
        LinearLayout mLlLine0 = (LinearLayout) mManageDialog.findViewById(R.id.ll_etiquete);

        // button
        Button btnPositive = (Button) mManageDialog.findViewById(R.id.bt_confirm_ok);
        // Makes a long message scroll inside its TextView instead of overflowing the dialog.
        mMassage.setMovementMethod(ScrollingMovementMethod.getInstance());
        mMassage.setText(msg);

        // labels
        btnPositive.setText(btnLabel);

        btnPositive.setTag(CustomDialog.TAG_ID_1702);

        if (title == null) {
            mTitle.setVisibility(View.GONE);
            mLlLine0.setVisibility(View.GONE);
        } else {
            mTitle.setText(title);
            mTitle.setTag(CustomDialog.TAG_ID_1705);
        }

        return mManageDialog;
    }

    /**
     * Builds a two-button dialog on the confirm layout; listeners tell the buttons apart by the
     * ids bt_confirm_positive and bt_confirm_negative registered here.
     */
    public CustomDialog createTwoButtonDialog(String btnLabel1, String btnLabel2, String title,
            String msg, CustomDialog.DialogActionListener listener, boolean isCanCancel) {

        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
        config.setLayoutRes(R.layout.confirm);

        List<Integer> ids = new ArrayList<Integer>();
        ids.add(R.id.bt_confirm_positive);
        ids.add(R.id.bt_confirm_negative);
        config.setItemIds(ids);

        CustomDialog mManageDialog;
        mManageDialog = new CustomDialog(this, config);
        mManageDialog.regAlertListener(listener);
        // The callers pass false, so the dialogs can only be closed through their buttons.
        mManageDialog.setCancelable(isCanCancel);

        TextView mMassage = (TextView) mManageDialog.findViewById(R.id.tv_confrim_message);
        TextView mTitle = (TextView) mManageDialog.findViewById(R.id.tv_confirm_title);
        LinearLayout mLlLine0 = (LinearLayout) mManageDialog.findViewById(R.id.ll_etiquete);

        // button
        Button btnPositive = (Button) mManageDialog.findViewById(R.id.bt_confirm_positive);
        Button btnNegative = (Button) mManageDialog.findViewById(R.id.bt_confirm_negative);

        // labels
        btnPositive.setText(btnLabel1);
        btnNegative.setText(btnLabel2);

        btnPositive.setTag(CustomDialog.TAG_ID_1701);

        btnNegative.setTag(CustomDialog.TAG_ID_1700);

        mMassage.setText(msg);
        if (title == null) {
            mTitle.setVisibility(View.GONE);
            mLlLine0.setVisibility(View.GONE);
        } else {
            mTitle.setText(title);
            mTitle.setTag(CustomDialog.TAG_ID_1705);
        }
        return mManageDialog;
    }

    /**
     * Raw list rebuilt by every collectMissingPermissions call and read by the permission gates
     * and requestMissingPermissions.
     */
    private List missingPermissions = new ArrayList<String>();

    /**
     * Clears the list first so a permission granted since the last check drops out.
     */
    private void collectMissingPermissions() {
        missingPermissions.clear();
        // From API level 33 the notifications permission is checked instead of the two storage
        // permissions; camera and fine location are checked on both branches.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    /**
     * Request code 1001 is the value onRequestPermissionsResult switches on; the result arrives
     * asynchronously.
     */
    private void requestMissingPermissions() {
        String[] permsarray = (String[]) missingPermissions.toArray(
                new String[missingPermissions.size()]);
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
        } else {
        }
        ActivityCompat.requestPermissions(this, permsarray, 1001);
    }

    /**
     * Counts denials by index, relying on permissions and grantedResults being parallel arrays.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantedResults) {
        switch (requestCode) {
            case 1001: {
                // An empty result array means the request was interrupted; nothing is launched and
                // no dialog appears.
                if (grantedResults.length > 0) {
                    List denied = new ArrayList<String>();
                    for (int i = 0; i < grantedResults.length; i++) {
                        if (grantedResults[i] == PackageManager.PERMISSION_DENIED) {
                            denied.add(permissions[i]);
                        }
                    }
                    // Everything granted starts the launch; any denial shows the explanation
                    // dialog, whose negative button launches anyway.
                    if (denied.size() == 0) {
                        permissionsPending = false;
                        scheduleLaunch();
                    } else {
                        permissionsPending = true;
                        showPermissionDialog();
                    }
                }
            }
        }
    }

    /**
     * Returns early while the dialog is on screen, so repeated calls from onResume and the
     * permission result do not stack dialogs.
     */
    private void showPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        // The "app_name" placeholder in the resource string is replaced with a display name chosen
        // by a case-insensitive package match.
        String message = getString(R.string.APP_Permission);
        if (getPackageName().compareToIgnoreCase("com.drarano.mydlinkplus") == 0) {
            message = message.replace("app_name", "mydlink+");
        } else if (getPackageName().compareToIgnoreCase("com.drarano.mydlinkbaby") == 0) {
            message = message.replace("app_name", "mydlink Baby Camera Monitor");
        } else {
            message = message.replace("app_name", "mydlink Lite");
        }

        try {
            permissionDialog = createTwoButtonDialog(getString(R.string.m017_alert_message_data_cost),
                    getString(R.string.permission_negative), getString(R.string.permission_title),
                    message, new CustomDialog.DialogActionListener() {
                        @Override
                        public void onCheckedChange(CompoundButton compoundButton, boolean b) {
                        }

                        @Override
                        public void onViewClick(View v) {
                            // Positive opens this app's system details page in a new task; coming
                            // back runs onResume, which re-checks permissions.
                            if (v.getId() == R.id.bt_confirm_positive) {
                                Intent intent =
                                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.parse("package:" + getPackageName()));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                permissionDialog.dismiss();
                            } else if (v.getId() == R.id.bt_confirm_negative) {
                                permissionDialog.dismiss();
                                scheduleLaunch();
                            }
                        }

                        @Override
                        public void onItemClick2(AdapterView<?> adapterView, View view, int i,
                                long l) {
                        }
                    }, false);

            permissionDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * commit writes synchronously, so the flag is stored before any following start-up step reads
     * it.
     */
    final void saveGooglePlayFlag(boolean isSupported) {
        SharedPreferences dlinkPrefs =
                getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE);
        dlinkPrefs.edit().putBoolean("isGooglePlayServiceSupported", isSupported).commit();

    }

    /**
     * Logs the version with its dots removed, e.g. "3.8.23" becomes "3823"; a missing package or
     * null versionName ends in the catches without logging.
     */
    private void reportAppVersion() {
        try {
            PackageInfo mypackage =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = mypackage.versionName.replace(".", "");
            Analytics.getInstance(appContext).logEvent("Launch", "App_Version", version,
                    1L);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On success it sets up notification channels and registers for a push token, and the token
     * callback continues start-up; other results store false and continue directly.
     */
    final void checkPlayServices() {
        if (playServicesChecked) {
            return;
        }
        playServicesChecked = true;

        int rc =
                GooglePlayServicesHelper.getInstance().checkAvailability(this);
        if (rc == 0) {
            saveGooglePlayFlag(true);
            // If the listener were not set, registration is skipped and start-up continues
            // directly, with the flag overwritten to false.
            if (playServicesListener != null) {
                // Create the notifications channels (for Android 8+)
                createNotificationChannels();
                // Register for the push token
                PushTokenManager.getInstance().register(this, playServicesListener);
            } else {
                saveGooglePlayFlag(false);
                proceedAfterChecks();
            }
        } else if ((rc == 18) || (rc == 2)) {
            // Play services are updating or need an update: open the store page
            try {
                // The store app is tried first and this activity finishes; without a store app the
                // web URL opens instead when something can handle it, and the activity stays open.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.gms")));
                finish();
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=com.google.android.gms"));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        } else if (!playServicesRequired) {
            saveGooglePlayFlag(false);
            proceedAfterChecks();
        } else {
            saveGooglePlayFlag(false);
            proceedAfterChecks();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Only after a pause: re-runs the permission gate so returning from settings can resume
        // start-up, then clears the flag so a plain resume does not repeat it.
        if (paused) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Marshmallow+ Permission APIs
                collectMissingPermissions();
                if (missingPermissions.size() == 0) {
                    permissionsPending = false;
                    scheduleLaunch();
                } else {
                    permissionsPending = true;
                    showPermissionDialog();
                }
            } else {
                // Pre-Marshmallow
                scheduleLaunch();
                permissionsPending = false;
            }
            paused = false;
        }

        // Locks the orientation to the one LiteUtils.isLandscape reports, so a rotation later does
        // not recreate the activity with a different orientation request.
        if (LiteUtils.isLandscape(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
