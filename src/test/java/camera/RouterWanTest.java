/*
 * Opens WanFragment with a RouterController that RouterStandin has already loaded. The test checks
 * the WAN address and that remote access starts switched off. Clicking the row opens a port list
 * dialog, and picking position 2 makes the summary show the address with port 1080. rebootRouter
 * then saves, and the router's Admin page must hold the port and the allow flag as strings.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import app.router.RouterController;
import com.drarano.mydlink.lite20.R;
import standin.DeviceRouterPages;
import ui.dialog.AbstractDialogFactory;
import ui.router.WanFragment;

/** Router remote access (job 4): switching it on and picking a port on the page reaches the router with save-and-reboot. */
@RunWith(RobolectricTestRunner.class)
public class RouterWanTest {
    /**
     * Static so the no-argument Host can give the loaded controller to WanFragment.
     */
    static RouterController controller;

    /** Hosts the list the way the router status page opens it: the loaded router controller in the host's data. */
    public static class Host extends AbstractDialogFactory {
        @Override
        protected Fragment createInitialFragment() {
            getDataManager().put("id_router_ctrl", controller);
            return new WanFragment();
        }
    }

    private RouterStandin routerStandin;
    private DeviceRouterPages router;

    @Before
    public void start() throws Exception {
        routerStandin = new RouterStandin();
        router = routerStandin.router;
        controller = routerStandin.startLoaded();
    }

    @After
    public void stop() {
        routerStandin.server.stop();
    }

    @Test
    public void remoteAccessAndPortAreSavedToTheRouter() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertEquals("203.0.113.7", ((TextView) host.findViewById(R.id.ipAddressText)).getText().toString());
        assertFalse(((CheckBox) host.findViewById(R.id.allowWanCheck)).isChecked());

        // The row click opens the port list dialog; the allow flag it also sets is checked on the
        // router at the end.
        host.findViewById(R.id.allowWanRow).performClick();
        ListView ports = ShadowDialog.getLatestDialog().findViewById(R.id.lv_camera_list);
        // Position 2 is the third entry in the list; the summary below shows that it stands for
        // port 1080.
        shadowOf(ports).performItemClick(2);
        assertEquals("203.0.113.7 : 1080", ((TextView) host.findViewById(R.id.portSummaryText)).getText().toString());

        assertTrue(controller.rebootRouter(true));   // the status page's save-and-reboot
        shadowOf(Looper.getMainLooper()).idle();
        // The Admin page holds both values as strings: the port as 1080 and the allow flag as
        // true.
        assertEquals("1080", router.pages.get("Admin").get("web_server_wan_port_http"));
        assertEquals("true", router.pages.get("Admin").get("web_server_allow_wan_http"));
    }
}
