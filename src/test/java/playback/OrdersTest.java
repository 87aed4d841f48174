/*
 * Opens My Orders inside a host activity backed by a local CloudServer with one camera and one
 * order, taps the first order row and checks the order number and plan on the detail page. start()
 * seeds the server and writes its URL into the preferences. It also builds the CloudNvrData and
 * device bindings that Host puts into its data manager before creation continues.
 */
package playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.cloud.CloudNvrData;
import app.model.TaskDetail;
import app.openapi.OpenApiHelper;
import app.openapi.UserAccount;
import app.order.MyOrdersFragment;
import app.order.OrderDetailFragment;
import standin.CloudServer;
import ui.dialog.AbstractDialogFactory;

/** My Orders: the account's cloud plan orders from the cloud stand-in, and one order's details. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * Static because Robolectric builds Host with its no-argument constructor; start() fills these
     * before the activity is built.
     */
    static CloudNvrData nvr;
    static List<CloudNvrData.DeviceBinding> bindings;

    public static class Host extends AbstractDialogFactory {
        @Override
        protected void onCreate(Bundle state) {
            // Put before super.onCreate so the data is present for the rest of creation, including
            // the initial fragment.
            getDataManager().put("CloudNVRDataDef", nvr);
            getDataManager().put("NvrDevices", bindings);
            super.onCreate(state);
        }

        @Override
        protected Fragment createInitialFragment() { return new MyOrdersFragment(); }
    }

    private CloudServer cloud;

    @Before
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        cloud = new CloudServer(0);
        cloud.start();
        context.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit()
                .putString("id_api_server", cloud.baseUrl()).commit();
        CloudServer.Account account = cloud.addAccount("a@example.com", "pw");
        account.accessToken = "token-1";
        CloudServer.Device camera = cloud.addDevice(account, "30012345", "B0C554112233", "DCS-8000LH", "Hall");
        // The id and the detail name are the values the detail page is expected to show as order
        // number and plan.
        camera.orders.add(Map.of("id", "ORD-1001", "title", "Cloud recording", "subtitle", "30012345",
                "detail", Map.of("name", "cnvr_event_7_days_monthly", "count", 1), "rank", 1, "createdAt", 1765700000L));
        UserAccount user = new UserAccount();
        user.setUserToken("token-1");
        OpenApiHelper api = new OpenApiHelper(context, OpenApiHelper.AppEdition.LITE_RETAIL);
        api.setAccount(user);
        nvr = new CloudNvrData();
        nvr.setOpenApiHelper(api);
        // One binding whose name equals the camera's id 30012345. The same list object is shared
        // by nvr.bindings and Host.
        CloudNvrData.DeviceBinding binding = new CloudNvrData.DeviceBinding();
        binding.info = new TaskDetail();
        binding.info.setName("30012345");
        bindings = new ArrayList<>(List.of(binding));
        nvr.bindings = bindings;
    }

    @After
    public void stop() {
        cloud.stop();
    }

    @Test
    public void anOrderOfTheListOpensItsDetails() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ListView orders = host.findViewById(app.res3.ViewIds.cnvr_List);
        // Waits for the adapter and for at least one order row; date header rows alone don't
        // count.
        CloudRecordingTest.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() > 0 && firstOrder(orders) >= 0);
        // The position from firstOrder skips any header row above the order, and the id argument
        // is 0.
        orders.performItemClick(null, firstOrder(orders), 0);
        CloudRecordingTest.waitFor(() -> host.getCurrentFragment() instanceof OrderDetailFragment);
        assertTrue(host.getCurrentFragment() instanceof OrderDetailFragment);
        assertEquals("ORD-1001", ((TextView) host.findViewById(com.drarano.mydlink.R.id.orderNumber)).getText().toString());
        assertEquals("cnvr_event_7_days_monthly", ((TextView) host.findViewById(com.drarano.mydlink.R.id.orderPlan)).getText().toString());
    }

    /** Position of the first order row (date header rows are of another type), or -1. */
    static int firstOrder(ListView list) {
        // Walks every row of the adapter, so an empty list or one holding only headers returns -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0) return i;
        }
        return -1;
    }
}
