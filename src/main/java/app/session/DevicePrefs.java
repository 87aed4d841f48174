package app.session;

import android.content.Context;

import app.camera.ui2.LocalListStore;

/**
 * What the LAN list keeps per camera: its password (in the local camera list, keyed by MAC) and
 * whether the user turned remembering it off in the password dialog.
 */
public class DevicePrefs {
    public static String getPassword(Context context, String mac) { return LocalListStore.getLocalList(context, mac); }
    public static void savePassword(Context context, String mac, String password) { LocalListStore.saveLocal(context, mac, password); }
    public static void removePassword(Context context, String mac) { LocalListStore.deleteLocal(context, mac); }

    public static boolean isRememberDisabled(Context context, String mac) {
        return context.getSharedPreferences("rememberPassword", 0).getBoolean(mac.replace(":", "").toLowerCase(), false);
    }

    public static void setRememberDisabled(Context context, String mac, boolean disabled) {
        context.getSharedPreferences("rememberPassword", 0).edit().putBoolean(mac.replace(":", "").toLowerCase(), disabled).commit();
    }
}
