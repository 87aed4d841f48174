package app.log;

import android.util.Log;

/**
 * Staged logging switches. The keys name system properties: the host sets keyD and keyE to "1" to
 * turn on the detailed (stage A) and error (stage B) messages; stage C and the plain levels always log.
 */
public class TunnelSettings {
    public static final String currentValue = "app.log.current";
    public static final String keyD = "app.log.debug";
    public static final String keyE = "app.log.error";

    protected TunnelSettings() {
    }

    static boolean enabled(String key) {
        return "1".equals(System.getProperty(key));
    }

    static String line(String method, String msg) {
        return method + ": " + msg;
    }

    public static void logStageA(String tag, String method, String msg) {
        if (enabled(keyD)) {
            Log.d(tag, line(method, msg));
        }
    }

    public static void logStageB(String tag, String method, String msg) {
        if (enabled(keyE)) {
            Log.e(tag, line(method, msg));
        }
    }

    public static void logStageC(String tag, String method, String msg) {
        Log.i(tag, line(method, msg));
    }

    public static void logError(String tag, String method, String msg) {
        Log.e(tag, line(method, msg));
    }

    public static void logInfo(String tag, String method, String msg) {
        Log.i(tag, line(method, msg));
    }
}
