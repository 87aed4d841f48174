/*
 * Static wrappers over android.util.Log that prefix each message with the calling method's name
 * through the line helper inherited from TunnelSettings, so every entry reads "method: msg". Five
 * methods map to the five Log levels, and the other ten names forward to one of them with no
 * property check.
 */
package app.log;

import android.util.Log;

/** The app's log: every call takes a tag, the method that logs, and the message. */
public class AppLog extends app.log.TunnelSettings {

    /** Callers reach the staged calls as AppLog.TunnelSettings.logStageX too. */
    public static final class TunnelSettings extends app.log.TunnelSettings {
    }

    /**
     * Private, so only static calls are possible; the nested class can still extend TunnelSettings
     * because that constructor is protected.
     */
    private AppLog() {
    }

    public static void verbose(String tag, String method, String msg) {
        // Example: verbose("Cam", "connect", "ok") writes "connect: ok" at verbose level under the
        // tag Cam.
        Log.v(tag, line(method, msg));
    }

    public static void debug(String tag, String method, String msg) {
        Log.d(tag, line(method, msg));
    }

    public static void info(String tag, String method, String msg) {
        Log.i(tag, line(method, msg));
    }

    public static void warning(String tag, String method, String msg) {
        Log.w(tag, line(method, msg));
    }

    public static void error(String tag, String method, String msg) {
        Log.e(tag, line(method, msg));
    }

    /**
     * log and logDebug map to debug; trace, logDetail, v and Verbose map to verbose.
     */
    public static void log(String tag, String method, String msg) {
        debug(tag, method, msg);
    }

    public static void trace(String tag, String method, String msg) {
        verbose(tag, method, msg);
    }

    public static void logDetail(String tag, String method, String msg) {
        verbose(tag, method, msg);
    }

    public static void logDebug(String tag, String method, String msg) {
        debug(tag, method, msg);
    }

    public static void logWarning(String tag, String method, String msg) {
        warning(tag, method, msg);
    }

    public static void v(String tag, String method, String msg) {
        verbose(tag, method, msg);
    }

    public static void Verbose(String tag, String method, String msg) {
        verbose(tag, method, msg);
    }

    public static void d(String tag, String method, String msg) {
        debug(tag, method, msg);
    }

    public static void i(String tag, String method, String msg) {
        info(tag, method, msg);
    }

    public static void e(String tag, String method, String msg) {
        error(tag, method, msg);
    }

    public static void Error(String tag, String method, String msg) {
        error(tag, method, msg);
    }
}
