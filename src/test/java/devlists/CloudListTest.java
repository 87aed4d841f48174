/*
 * Shows the cloud device list inside a minimal activity and checks both the rows it builds and the
 * order it saves. start runs a local cloud server with three devices on one account, one of them
 * offline, loads the device table from assets, signs in and keeps the API helper in a static
 * field. Host reads that field when its fragment is created, so start must run before the activity
 * is built. The test reads names through rows, drags the second camera above the first, saves, and
 * waits for the cloud's stored order to change.
 */
package devlists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.analytics.AnalyticsHelper;
import app.liveview.RemoteDeviceFragment;
import app.openapi.OpenApiHelper;
import app.resource2.Ids;
import app.session.SessionManager;
import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.adapter.ItemData;
import config.LiteConfig;
import standin.CloudServer;
import ui.dialog.AbstractDialogFactory;

/** Cloud device list (issue 5 job 2): the account's online cameras from the cloud stand-in, reordered by drag. */
@RunWith(RobolectricTestRunner.class)
public class CloudListTest {
    /**
     * Static so Host, which Robolectric creates, can reach the signed-in helper made in start.
     */
    static OpenApiHelper api;

    public static class Host extends AbstractDialogFactory {
        RemoteDeviceFragment list;

        @Override
        protected Fragment createInitialFragment() {
            // The entries are put into the data manager before the fragment is returned, so they
            // are already there when it attaches.
            getDataManager().put("id_openapi_ctrl", api);
            getDataManager().put("id_IsPlusApp", false);
            return list = new RemoteDeviceFragment();
        }
    }

    private CloudServer cloud;
    private CloudServer.Account account;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud = new CloudServer(0);
        cloud.start();
        app.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit().putString("id_api_server", cloud.baseUrl())
                .putString("id_APPVer", "LITE_RETAIL").commit();                       // the edition that offers "add device"
        LiteConfig.getInstance().load(AnalyticsHelper.readAssetFile("cfg_devices.json", app));
        account = cloud.addAccount("ann@example.com", "secret1");
        cloud.addDevice(account, "30012345", "B0C554112233", "DCS-930L", "Hall");
        cloud.addDevice(account, "30012346", "B0C554112244", "DCS-942L", "Yard");
        // The third device is marked offline, and the test expects only the two online cameras as
        // rows.
        cloud.addDevice(account, "30012347", "B0C554112255", "DCS-930L", "Shed").online = false;
        SessionManager.initSession(app);
        api = new OpenApiHelper(app, OpenApiHelper.AppEdition.LITE_RETAIL);
        List<Object> logins = new CopyOnWriteArrayList<>();
        api.registerCallback((id, r) -> logins.add(r));
        api.loginWithPassword("api.auto.service.example", "ann@example.com", "secret1", 1019);
        settle(() -> !logins.isEmpty());
    }

    @After
    public void stop() {
        cloud.stop();
    }

    /**
     * Up to 250 passes of main looper idling plus a 20 ms sleep, about 5 s.
     */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Keeps only ListItem rows whose view type is 1 and takes each one's text. Rows of other types
     * are skipped, so the names are device rows only.
     */
    static List<String> rows(Host host) {
        ListView list = host.list.getList();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof ListItem && ((ListItem) row).getViewType() == 1) {
                names.add(((ItemData) ((ListItem) row).getItemData()).getText());
            }
        }
        return names;
    }

    @Test
    public void listsTheOnlineCamerasAndSavesTheDraggedOrder() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Waits for exactly two rows, one for each online device.
        settle(() -> rows(host).size() == 2);
        assertEquals(List.of("Hall", "Yard"), rows(host));

        // The move below treats positions 2 and 3 as Hall and Yard. A long press on position 2
        // enters drag mode.
        host.list.getList().getAdapter().getView(2, null, host.list.getList()).performLongClick();   // drag mode
        // A DragListener is made on the fragment and driven by hand instead of through touch
        // gestures.
        RemoteDeviceFragment.DragListener drag = host.list.new DragListener();
        drag.onDragStart(null);
        drag.onItemMoved(3, 2);                                    // Yard above Hall
        host.list.getView().findViewById(Ids.dualBar).findViewById(Ids.rightButton).performClick();   // save the order
        // The saved order reaches the cloud asynchronously, so the test waits until the account's
        // first device has Yard's number.
        settle(() -> "30012346".equals(account.devices.get(0).mydlinkNo));
        assertEquals("30012346", account.devices.get(0).mydlinkNo);
        assertEquals("30012345", account.devices.get(1).mydlinkNo);
    }
}
