package older2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.page.RouterShowPage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudServer;
import standin.DeviceRouterPages;
import standin.DeviceServer;

/** Router dashboard: it signs in to the router and shows the LAN address and the connected clients it reads. */
@RunWith(RobolectricTestRunner.class)
public class RouterTest extends Standins {
    DeviceRouterPages router;

    @Override
    void install(DeviceServer device) {
        router = DeviceRouterPages.install(device);
        router.adminPassword = CAM_PW;
        device.model = "DIR-868L";
        device.mac = "B0:C5:54:00:00:10";    // a router of its own: controllers are kept per MAC
        device.page("/common/info.cgi").put("macaddr", device.mac);
    }

    @Override
    void setUp(CloudServer.Device cam) {
        cam.features.addAll(List.of(1, 2, 3, 4));    // basic, 2.4 GHz, 5 GHz, internet
    }

    @Test
    public void dashboardShowsWhatTheRouterReports() throws Exception {
        router.pages.get("Network").put("lan_network_address", "192.168.7.1");
        RouterShowPage page = show(new RouterShowPage(host));
        TextView lan = page.findViewById(R.id.txtLanIpHint), clients = page.findViewById(R.id.txtDevicesHint);
        waitFor(() -> lan.getText().toString().contains("192.168.7.1"));
        assertTrue(router.loggedIn);
        assertTrue(lan.getText().toString().contains("192.168.7.1"));
        assertTrue(clients.getText().toString().startsWith("2 "));
    }
}
