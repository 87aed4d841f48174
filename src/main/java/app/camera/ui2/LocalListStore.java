/*
 * Stores values for each camera in SharedPreferences, keyed by the camera id with colons removed
 * and lowercased, so AA:BB:CC and aabbcc share one entry. The locallist file holds strings passed
 * through DataManager.encode and read back through DataManager.decode. The confirmPassword and
 * localLiveView files hold booleans that default to false. Every write uses commit, which writes
 * to disk before returning.
 */
package app.camera.ui2;

import app.host.DataManager;

import android.content.Context;

public abstract class LocalListStore {
    public static void saveLocal(Context context, String str, String str2) {
        String replaceAll = str.replaceAll(":", "");
        str = replaceAll.toLowerCase();
        context.getSharedPreferences("locallist", 0).edit().putString(str, DataManager.encode(str2)).commit();
    }

    public static void deleteLocal(Context context, String str) {
        String replaceAll = str.replaceAll(":", "");
        str = replaceAll.toLowerCase();
        // Deleting stores an empty string instead of removing the key, so getLocalList afterward
        // decodes the same empty default as for an unknown camera.
        context.getSharedPreferences("locallist", 0).edit().putString(str, "").commit();
    }

    public static String getLocalList(Context context, String str) {
        String replaceAll = str.replaceAll(":", "");
        str = replaceAll.toLowerCase();
        return DataManager.decode(context.getSharedPreferences("locallist", 0).getString(str, ""));
    }

    public static boolean isConfirmed(Context context, String str) {
        String replaceAll = str.replaceAll(":", "");
        str = replaceAll.toLowerCase();
        return context.getSharedPreferences("confirmPassword", 0).getBoolean(str, false);
    }

    public static void saveConfirmed(Context context, String str, boolean z) {
        String replaceAll = str.replaceAll(":", "");
        str = replaceAll.toLowerCase();
        context.getSharedPreferences("confirmPassword", 0).edit().putBoolean(str, z).commit();
    }

    public static boolean isLocalLiveViewEnabled(Context context, String str) {
        return context.getSharedPreferences("localLiveView", 0).getBoolean(str.replaceAll(":", "").toLowerCase(), false);
    }

    public static void setLocalLiveViewEnabled(Context context, String str, boolean z) {
        context.getSharedPreferences("localLiveView", 0).edit().putBoolean(str.replaceAll(":", "").toLowerCase(), z).commit();
    }

    /** Puts the camera on the local list, keeping a password already stored for it. */
    public static void addCamera(Context context, String str) {
        saveLocal(context, str, getLocalList(context, str));
    }
}
