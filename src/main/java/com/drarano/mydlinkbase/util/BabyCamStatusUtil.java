/*
 * Keeps one boolean per device MAC in its own preferences file. getMode returns true for a MAC
 * that was never saved, and saveMode writes with commit, which returns only after the value is
 * written.
 */
package com.drarano.mydlinkbase.util;

import android.content.Context;
import android.content.SharedPreferences;

public class BabyCamStatusUtil {

    private static final String STATUS_SETTING_MODE = "status_setting_mode";

    public static void saveMode(Context mContext, String deviceMac, boolean isCheck) {
        SharedPreferences sp = mContext.getSharedPreferences(STATUS_SETTING_MODE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(deviceMac, isCheck).commit();
    }

    public static boolean getMode(Context mContext, String deviceMac) {
        SharedPreferences sp = mContext.getSharedPreferences(STATUS_SETTING_MODE, Context.MODE_PRIVATE);
        return sp.getBoolean(deviceMac, true);
    }
}
