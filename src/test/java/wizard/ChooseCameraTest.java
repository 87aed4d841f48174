/*
 * Drives the wizard's first job in WizardHost, choosing the camera by QR result or by hand. It
 * then checks the page reached and the SelectDeviceData kept in the data manager. click, pick,
 * findList and texts are static so the other wizard tests reuse them to tap buttons and list rows
 * by their shown text.
 */
package wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import app.resource2.Ids;
import app.wizard.PowerOnFragment;
import app.wizard.QrcSetupData;
import app.wizard.SelectHwVerFragment;
import app.wizard.SelectModelFragment;

/** Job 1: choose the camera by its QR code, or by hand (model, then hardware version), up to the power-on step. */
@RunWith(RobolectricTestRunner.class)
public class ChooseCameraTest {
    /**
     * Idles the main looper so fragment changes posted by the click land before the caller checks
     * them.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanningTheQrCodeLeadsToPowerOnForThatCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Gives the shadow device one camera, id 0, before the activity is built.
        ShadowCamera.addCameraInfo(0, info);
        WizardHost host = Robolectric.buildActivity(WizardHost.class).setup().get();
        click(host, Ids.rightButton);                       // "scan"
        ShadowActivity.IntentForResult scan = shadowOf(host).getNextStartedActivityForResult();
        // The scan button is expected to start an activity for result; only the ending of its
        // class name is checked.
        assertTrue(scan.intent.getComponent().getClassName().endsWith("CaptureActivity"));

        // The result is fed back through the same intent. The assertions expect the first field as
        // the model and A1, the fourth field, as the hardware.
        shadowOf(host).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "DCS-8000LH,DCS-8000LH-1A2B,SN0042,A1,1.02"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(host.getCurrentFragment() instanceof PowerOnFragment);
        QrcSetupData.DeviceSelectData chosen = (QrcSetupData.DeviceSelectData) host.getDataManager().getData("SelectDeviceData");
        assertEquals("DCS-8000LH", chosen.model);
        assertEquals("A1", chosen.camera.hardware);
    }

    @Test
    public void choosingByHandAsksForTheHardwareVersionWhenThereAreSeveral() {
        WizardHost host = Robolectric.buildActivity(WizardHost.class).setup().get();
        click(host, Ids.leftButton);                        // "manual"
        assertTrue(host.getCurrentFragment() instanceof SelectModelFragment);
        // DCS-5020L offers more than one hardware version, so a version page follows; a
        // single-version model goes straight to power-on.
        pick(host, "DCS-5020L");
        assertTrue(host.getCurrentFragment() instanceof SelectHwVerFragment);
        pick(host, "B1");
        assertTrue(host.getCurrentFragment() instanceof PowerOnFragment);
        QrcSetupData.DeviceSelectData chosen = (QrcSetupData.DeviceSelectData) host.getDataManager().getData("SelectDeviceData");
        assertEquals("B1", chosen.camera.hardware);
    }

    /** Taps the list row that shows text. */
    static void pick(Activity a, String text) {
        // Searches the window from the decor view for the first shown ListView.
        ListView list = findList(a.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built new from the adapter rather than taken from the screen, so rows
            // off screen can match too.
            View row = list.getAdapter().getView(i, null, list);
            // This is a substring match: the first row whose joined text contains text wins.
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static ListView findList(View v) {
        // Depth-first: returns the first shown ListView in child order, or null if there is none.
        if (v instanceof ListView && v.isShown()) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i))).append('|');
        return b.toString();
    }
}
