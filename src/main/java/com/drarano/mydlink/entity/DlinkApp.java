/*
 * Single shared holder of the LoginInfo, created lazily on the first getInstance call, plus a
 * helper that reads the installed app's version name for the User-Agent header that LoginInfo
 * sends.
 */
package com.drarano.mydlink.entity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class DlinkApp {
    /**
     * First sign-in endpoint, posted to by LoginInfo.redirection before any redirect host is
     * known.
     */
    public static final String mydlinkSite = "https://www.mydlink.com/m/index.php?signin";
    private static DlinkApp dlinkApp;
    private LoginInfo loginInfo = new LoginInfo();

    private DlinkApp() {

    }

    public static DlinkApp getInstance() {
        if ( dlinkApp == null ) {
            dlinkApp = new DlinkApp();
        }
        return dlinkApp;
    }

    public LoginInfo getLogInfo() {
        return loginInfo;
    }


    /**
     * Returns null, after printing the stack trace, when the package manager cannot find this
     * package.
     */
    public String getAppVersionName(Context context) {
        String versionName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            System.out.println("mydlink/" + versionName + " Android");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
