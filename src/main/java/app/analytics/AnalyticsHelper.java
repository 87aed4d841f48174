package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.log.AppLog;
import app.tracking.Analytics;

/**
 * Small helpers the screens share: reading bundled and saved text files, error events, the
 * keyboard, installed packages and the location switch.
 */
public class AnalyticsHelper {

    private static String readAll(InputStream in) throws Exception {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The text of an asset, or "" when it cannot be read. */
    /** Milliseconds on the elapsed-time clock since boot. */
    public static long getElapsedMillis() {
        return android.os.SystemClock.elapsedRealtime();
    }

    public static String readAssetFile(String name, Context context) {
        try {
            return readAll(context.getAssets().open(name));
        } catch (Exception e) {
            AppLog.logStageB("AnalyticsHelper", "readAssetFile", name + ": " + e.getMessage());
            return "";
        }
    }

    public static String readAsset(String name, Context context) {
        return readAssetFile(name, context);
    }

    /** The bundled copy of a file (LoginFragment reads it when no downloaded copy exists). */
    public static String readFile(String name, Context context) {
        return readAssetFile(name, context);
    }

    /** Counts an unexpected failure of the calling screen as an analytics event. */
    public static void trackError(Context context) {
        Analytics.getInstance(context).trackEvent("Error", context.getClass().getSimpleName(), "exception", 1L);
    }

    /** Counts a tap on a sign-in button as an analytics event. */
    public static void logSignInClick(Activity activity) {
        Analytics.getInstance(activity).trackEvent("SignIn", activity.getClass().getSimpleName(), "click", 1L);
    }

    /** Counts a connect request of the calling screen as an analytics event. */
    public static void report(Activity activity) {
        Analytics.getInstance(activity).trackEvent("Connect", activity.getClass().getSimpleName(), "click", 1L);
    }

    /** A value sent in place of a raw identifier: its MD5 hex digest. */
    public static String hash(String value) {
        return app.openapi.Digest.hash(value);
    }

    /** An identifier as the cloud takes it: Base64 of its UTF-8 bytes. */
    public static String encode(String value) {
        return android.util.Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }
}
