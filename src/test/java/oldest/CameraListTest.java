/*
 * Signs in against the cloud and camera servers set up by the base class, then checks the camera
 * list. It checks each row's name, number and status icon. It checks that tapping the offline
 * camera starts nothing while tapping the online one opens the live view. It checks that logout
 * closes the list and clears the stored user id.
 */
package oldest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.entity.DlinkApp;
import com.drarano.mydlink.ui.CameraListActivity;
import com.drarano.mydlink.ui.CameraLiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraListTest extends V1TestBase {

    @Test
    public void listShowsTheAccountsCamerasAndOpensOnlyOnlineOnes() throws Exception {
        Intent next = signIn(loginScreen(), EMAIL, PASSWORD);
        CameraListActivity list = Robolectric.buildActivity(CameraListActivity.class, next).setup().get();
        ListView lv = list.findViewById(R.id.lstViewCamera);
        // Rows arrive asynchronously after the list opens; two children means both of the
        // account's cameras were fetched and laid out.
        waitFor(() -> lv.getChildCount() == 2);

        assertRow(lv.getChildAt(0), "Front door", "DCS-932L/4711", R.drawable.status_online);
        assertRow(lv.getChildAt(1), "Garage", "DCS-930L/4712", R.drawable.status_offline);

        shadowOf(lv).performItemClick(1);
        assertNull(shadowOf(list).getNextStartedActivity());
        shadowOf(lv).performItemClick(0);
        Intent live = shadowOf(list).getNextStartedActivity();
        assertEquals(CameraLiveActivity.class.getName(), live.getComponent().getClassName());
        // The first row passes index 1, so the live view's "index" extra counts from one; the
        // default 0 would show if the extra were missing.
        assertEquals(1, live.getIntExtra("index", 0));

        list.findViewById(R.id.ibtnLogout).performClick();
        assertTrue(list.isFinishing());
        assertNull(DlinkApp.getInstance().getLogInfo().getUserid());
    }

    private static void assertRow(View row, String name, String number, int status) {
        assertEquals(name, ((TextView) row.findViewById(R.id.txtDeviceName)).getText().toString());
        assertEquals(number, ((TextView) row.findViewById(R.id.txtDeviceNumber)).getText().toString());
        // The status icon is identified by the drawable resource it was created from, not by
        // comparing images.
        assertEquals(status, shadowOf(((ImageView) row.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId());
    }
}
