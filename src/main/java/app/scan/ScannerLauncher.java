package app.scan;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the QR code scanner of zxing-android-embedded (its CaptureActivity, through the scan intent
 * the library documents) and reads what it returns.
 */
public class ScannerLauncher {
    public static final int REQUEST_SCAN = 0x0000c0de;
    private final Activity activity;

    public ScannerLauncher(Activity activity) {
        this.activity = activity;
    }

    public void launch(int requestCode) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN")
                .setClassName(activity, "com.journeyapps.barcodescanner.CaptureActivity")
                .putExtra("SCAN_FORMATS", "QR_CODE").putExtra("BEEP_ENABLED", false)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The scan for REQUEST_SCAN, or null for another request. Its content is null when the user backed out. */
    public static ScanResult2 parseResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SCAN) return null;
        return new ScanResult2(resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : null);
    }
}
