/*
 * Builds a Host activity whose initial fragment is DeviceListFragment and gives it a
 * RouterController that RouterStandin has already loaded from DeviceServer. The test checks that
 * the router's clients phone and tablet each appear once. Clicking the phone row opens a dialog
 * whose disallow button adds the phone's MAC to RouterSettings. rebootRouter then saves the
 * change, and the test reads the address back from the router's macFilter list.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.router.RouterController;
import app.router.RouterSettings;
import com.drarano.mydlink.lite20.R;
import standin.DeviceRouterPages;
import ui.dialog.AbstractDialogFactory;
import ui.router.DeviceListFragment;

/** Router client list (job 2): the router's clients are listed; blocking one puts it in the MAC filter the router reads back. */
@RunWith(RobolectricTestRunner.class)
public class RouterDeviceListTest {
    /**
     * Static so the Host that Robolectric builds with no arguments can hand the controller loaded
     * in start to the fragment.
     */
    static RouterController controller;

    /** Hosts the list the way the router status page opens it: the loaded router controller in the host's data. */
    public static class Host extends AbstractDialogFactory {
        @Override
        protected Fragment createInitialFragment() {
            getDataManager().put("id_router_ctrl", controller);
            // The fragment gets an empty feature list under id_device_features.
            getDataManager().put("id_device_features", new ArrayList<Integer>());
            return new DeviceListFragment();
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

    /**
     * Collects every TextView whose text equals text exactly, walking the view tree depth first.
     */
    private static List<TextView> texts(View v, String text, List<TextView> out) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add((TextView) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), text, out);
        }
        return out;
    }

    @Test
    public void blockingAConnectedClientPutsItInTheRoutersMacFilter() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        View root = host.getWindow().getDecorView();
        List<TextView> phone = texts(root, "phone", new ArrayList<>());
        assertEquals(1, phone.size());
        assertEquals(1, texts(root, "tablet", new ArrayList<>()).size());

        ((View) phone.get(0).getParent()).performClick();
        // The row click opens the block dialog right away, so the latest dialog is taken without
        // idling the looper.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.btnDisAllowConnect).performClick();
        // Blocking first lands in the RouterSettings singleton. The router's own list is checked
        // only after the reboot below.
        assertEquals(1, RouterSettings.getInstance().getMacFilterCount());
        assertEquals("B0:C5:54:00:01:01", RouterSettings.getInstance().getMacFilterAddr(0));

        controller.rebootRouter(true);   // the status page's save-and-reboot
        shadowOf(Looper.getMainLooper()).idle();
        // Each macFilter entry is an array whose index 1 holds the MAC address.
        assertEquals("B0:C5:54:00:01:01", router.macFilter.get(0)[1]);
    }
}
