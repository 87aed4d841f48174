package app.scan;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/** Opens the QR code scanner (zxing-android-embedded) and reads what it returns. */
public class ScannerLauncher {
    public static final int REQUEST_SCAN = IntentIntegrator.REQUEST_CODE;
    private final Activity activity;

    public ScannerLauncher(Activity activity) {
        this.activity = activity;
    }

    public void launch(int requestCode) {
        new IntentIntegrator(activity).setRequestCode(requestCode)
                .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE).setBeepEnabled(false).initiateScan();
    }

    /** The scan for REQUEST_SCAN, or null for another request. Its content is null when the user backed out. */
    public static ScanResult2 parseResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SCAN) return null;
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        return result == null ? null : new ScanResult2(result.getContents());
    }
}
