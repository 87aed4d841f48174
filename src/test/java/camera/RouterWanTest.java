package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.net.ServerConfig;
import app.router.RouterController;
import app.router.RouterSettings;
import com.drarano.mydlink.lite20.R;
import standin.DeviceRouterPages;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;
import ui.router.WanFragment;

/** Router remote access (job 4): switching it on and picking a port on the page reaches the router with save-and-reboot. */
@RunWith(RobolectricTestRunner.class)
public class RouterWanTest {
    static RouterController controller;

    /** Hosts the list the way the router status page opens it: the loaded router controller in the host's data. */
    public static class Host extends AbstractDialogFactory {
        @Override
        protected Fragment createInitialFragment() {
            getDataManager().put("id_router_ctrl", controller);
            return new WanFragment();
        }
    }

    private DeviceServer server;
    private DeviceRouterPages router;
    private final BlockingQueue<Object> loaded = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        server = new DeviceServer(0);
        router = DeviceRouterPages.install(server);
        router.adminPassword = "pw";
        server.start();
        RouterSettings.getInstance().setContext(RuntimeEnvironment.getApplication());
        controller = new RouterController(RuntimeEnvironment.getApplication(),
                Arrays.asList(RouterController.TYPE_NETWORK, RouterController.TYPE_WIRELESS, RouterController.TYPE_INTERNET),
                "admin", "pw", "DIR-868L", new Handler(Looper.getMainLooper()) {
                    @Override
                    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                        return loaded.add(msg.obj);
                    }
                });
        ServerConfig config = new ServerConfig();
        config.host = "127.0.0.1";
        config.port = server.port();
        config.protocol = ServerConfig.Protocol.ONLY_HTTP;
        controller.setConfig(config);
        controller.loadAllSettingsAsync();
        assertEquals(RouterController.RouterEvent.CONNECT_SUCCESS, loaded.poll(20, TimeUnit.SECONDS));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void remoteAccessAndPortAreSavedToTheRouter() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertEquals("203.0.113.7", ((TextView) host.findViewById(R.id.ipAddressText)).getText().toString());
        assertFalse(((CheckBox) host.findViewById(R.id.allowWanCheck)).isChecked());

        host.findViewById(R.id.allowWanRow).performClick();
        ListView ports = ShadowDialog.getLatestDialog().findViewById(R.id.lv_camera_list);
        shadowOf(ports).performItemClick(2);
        assertEquals("203.0.113.7 : 1080", ((TextView) host.findViewById(R.id.portSummaryText)).getText().toString());

        assertTrue(controller.rebootRouter(true));   // the status page's save-and-reboot
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1080", router.pages.get("Admin").get("web_server_wan_port_http"));
        assertEquals("true", router.pages.get("Admin").get("web_server_allow_wan_http"));
    }
}
