/*
 * Runs FwUpgradeService against an upgrade record that is already old and checks the dialog it
 * shows. The test signs in and makes the activity manager report MainActivityForPhone as the top
 * task. It then writes the record into the per-account upgrade database and creates and starts the
 * service. The dialog's message must be the device's nickname from the cloud list, a space, and
 * the success string.
 */
package older;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.widget.TextView;

import com.drarano.mydlink.FwUpgradeService;
import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlinkbase.db.MyDatabaseAdapter;
import com.drarano.mydlinkbase.util.DlinkUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** FwUpgradeService: an upgrade past its time limit is reported with the device's firmware state from the cloud list. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest extends OlderStandins {

    @Test
    public void anUpgradePastItsTimeIsReportedAsDone() throws Exception {
        MainActivityForPhone a = DeviceListTest.signedIn();
        // The activity manager is given one running task, whose top activity is the signed-in
        // MainActivityForPhone.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(a, MainActivityForPhone.class);
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        // The database name is the MD5 of the account e-mail followed by fw_upgrade, and the same
        // name is used to open it.
        String db = DlinkUtils.MD5(EMAIL + "fw_upgrade");
        MyDatabaseAdapter upgrades = new MyDatabaseAdapter(context(), db);
        upgrades.openDB(db);
        // The start time is in seconds since the epoch, 16 × 60 = 960 s before now.
        upgrades.insert(camera.deviceId, (int) (System.currentTimeMillis() / 1000) - 16 * 60);
        upgrades.closeDB();

        org.robolectric.android.controller.ServiceController<FwUpgradeService> service =
                Robolectric.buildService(FwUpgradeService.class).create().startCommand(0, 1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(R.id.customMessage)).getText().toString();
        assertEquals("Nursery " + context().getString(R.string.upgrade_firmware_successfully), text);
        service.destroy();
    }
}
