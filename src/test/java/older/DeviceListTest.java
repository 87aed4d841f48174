/*
 * Signs in through MainActivityForPhone and works the cloud device list. signedIn fills the
 * account and password fields, taps sign in, and waits until the page container shows
 * DeviceListPage; FirmwareUpgradeTest, LanDevicesTest and LiveControlsTest reuse it. The test
 * reads row names through the adapter and drags row 0 onto row 1 with synthetic touch events. It
 * then saves the order, waits for the order call to reach cloudServer, taps a row and waits for
 * CamlivePage.
 */
package older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlink.gui.component.PageContainer;
import com.drarano.mydlink.gui.component.ReorderListView;
import com.drarano.mydlink.gui.page.CamlivePage;
import com.drarano.mydlink.gui.page.DeviceListPage;
import com.drarano.mydlink.gui.page.LoginPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cloud device list: its rows, a drag reorder saved to the cloud, and a tap that opens the camera's live page. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends OlderStandins {

    static MainActivityForPhone signedIn() throws InterruptedException {
        MainActivityForPhone a = Robolectric.buildActivity(MainActivityForPhone.class).setup().get();
        PageContainer pages = a.findViewById(R.id.device_list_container);
        ((TextView) a.findViewById(R.id.edtAccount)).setText(EMAIL);
        ((TextView) a.findViewById(R.id.edtPassword)).setText(PASSWORD);
        a.findViewById(R.id.btnSign).performClick();
        waitFor(() -> pages.peekView() instanceof DeviceListPage);
        return a;
    }

    /**
     * Builds a fresh row view from the adapter with no parent and reads its nickname, so the
     * result follows the adapter's order even before layout.
     */
    private static String rowName(ListAdapter adapter, int row) {
        View v = adapter.getView(row, null, null);
        return ((TextView) v.findViewById(R.id.list_text_nick_name)).getText().toString();
    }

    @Test
    public void rowsReorderToTheCloudAndATapOpensTheCamera() throws Exception {
        MainActivityForPhone a = signedIn();
        PageContainer pages = a.findViewById(R.id.device_list_container);
        ReorderListView list = a.findViewById(R.id.remoteListView);
        assertEquals("Nursery", rowName(list.getAdapter(), 0));
        assertEquals("Porch", rowName(list.getAdapter(), 1));

        // The long-click listener is invoked twice on row 0, and the drag must be active after
        // that.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue(list.isDragging());
        // Layout gives the rows real positions, so getChildAt(1).getTop() is meaningful.
        list.layout(0, 0, 480, 800);
        // One pixel below the second row's top lies inside that row, so the move and release at y
        // drop the dragged row there.
        int y = list.getChildAt(1).getTop() + 1;
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
        a.findViewById(R.id.saveOrderBtn).performClick();
        waitFor(() -> cloudServer.calls.stream().anyMatch(c -> c.startsWith("/me/device/order")));
        // After the save, the account's first device must be the one numbered 30099999, and row 0
        // must read Porch.
        assertEquals("30099999", account.devices.get(0).mydlinkNo);
        assertEquals("Porch", rowName(list.getAdapter(), 0));

        // Row 1 is tapped with position and id both 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor(() -> pages.peekView() instanceof CamlivePage);
        assertTrue(pages.peekView() instanceof CamlivePage);
    }
}
