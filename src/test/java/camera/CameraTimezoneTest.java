/*
 * Opens TimezoneSettingFragment for a camera with deviceId 7, whose commands CameraStandin
 * registers under the key 7. Before each test the time zone list for the camera model is loaded
 * into the TimezoneUtil singleton, with the first entry selected. The test clicks the title of the
 * row with id 3 and then the host's right button. It polls until the server's datetime page stores
 * "26" as the time zone.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.common.TimezoneUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.device.CameraData;
import app.device.CameraDevice;
import app.device.DeviceModel;
import app.liveview.TimezoneSettingFragment;
import app.resource2.Ids;
import res.ViewIds;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/** Choosing a time zone and saving sends its index to the camera, which keeps it. */
@RunWith(RobolectricTestRunner.class)
public class CameraTimezoneTest {
    public static class Host extends AbstractDialogFactory {
        /**
         * Created with the host so the test can reach its list view directly.
         */
        TimezoneSettingFragment page = new TimezoneSettingFragment();

        @Override
        protected Fragment createInitialFragment() {
            getDataManager().setData("id_camera_data", new CameraData() {{
                // deviceId 7 matches the key passed to CameraStandin.start(7).
                device = new CameraDevice() {{ deviceId = 7; model = DeviceModel.NIPCA; }};
            }});
            return page;
        }
    }

    private DeviceServer device;

    @Before
    public void start() throws Exception {
        device = CameraStandin.start(7);
        // TimezoneUtil is a singleton, so its list and selection are set fresh before each test
        // instead of keeping whatever an earlier test left.
        List zones = TimezoneUtil.loadTimezones(RuntimeEnvironment.getApplication(), DeviceModel.NIPCA);
        TimezoneUtil.getInstance().setTimezones(zones);
        TimezoneUtil.getInstance().setSelectedTimezone((TimezoneUtil.TimezoneEntry) zones.get(0));
    }

    @After
    public void stop() {
        device.stop();
    }

    @Test
    public void savedZoneReachesTheCamera() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // One idle runs the pending main-looper work so the page's list is filled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = host.page.getListView();
        ListAdapter adapter = list.getAdapter();
        int row = 0;
        // Walks from position 0 until it finds the ListItem with id 3; the loop has no other
        // stopping condition.
        while (!(adapter.getItem(row) instanceof ListItem) || !Integer.valueOf(3).equals(((ListItem) adapter.getItem(row)).getId())) {
            row++;
        }
        adapter.getView(row, null, list).findViewById(ViewIds.titleText).performClick();
        host.findViewById(Ids.rightButton).performClick();
        // Polls up to 100 rounds (about 5 s) for the page to store timezone "26" after the save.
        for (int i = 0; i < 100 && !"26".equals(device.page("/config/datetime.cgi").get("timezone")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("26", device.page("/config/datetime.cgi").get("timezone"));
    }
}
