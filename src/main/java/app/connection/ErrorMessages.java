package app.connection;

import app.log.AppLog;

/** Stream and player messages go to the app log. */
public class ErrorMessages {
    private static final String TAG = "Stream";

    public static void log(String message) {
        AppLog.debug(TAG, "log", message);
    }

    public static void error(String message) {
        AppLog.error(TAG, "error", message);
    }

    public static void report(String message) {
        AppLog.error(TAG, "report", message);
    }

    /** The message for an error code; the code itself names it. */
    public static String lookup(String code) {
        return code;
    }
}
