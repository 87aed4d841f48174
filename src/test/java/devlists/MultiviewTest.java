/*
 * Opens the multiview page from the cloud device list and checks its tiles. start runs a local
 * cloud server with two devices on one account, the first tied by id and MAC to a local device
 * server. It points the tunnel preference at that device server, signs in, and leaves the API
 * helper and tunnel manager in static fields that Host reads when its fragment is created. The
 * test waits for device info, taps the toolbar's extra icon and waits for the pager's first
 * player. It then waits for an MJPEG request while that player's surface is ready, and checks that
 * two tiles show and the third does not.
 */
package devlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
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
import app.session.SessionManager;
import app.tunnel.TunnelManager;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import config.LiteConfig;
import standin.CloudServer;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/** Multiview (issue 5 job 4): the device list opens a page of the account's cameras and a tile plays the camera's stream. */
@RunWith(RobolectricTestRunner.class)
public class MultiviewTest {
    /**
     * Static so Host, which Robolectric builds, can pick up the helpers made in start.
     */
    static OpenApiHelper api;
    static TunnelManager tunnels;

    public static class Host extends AbstractDialogFactory {
        RemoteDeviceFragment list;

        @Override
        protected Fragment createInitialFragment() {
            getDataManager().put("id_openapi_ctrl", api);
            // The true flag is set here, while CloudListTest sets it to false for the same
            // fragment.
            getDataManager().put("id_IsPlusApp", true);              // the edition whose list offers multiview
            getDataManager().put("id_tunnel_ctrl", tunnels);
            return list = new RemoteDeviceFragment();
        }
    }

    private CloudServer cloud;
    private DeviceServer device;
    /**
     * Kept so stop can take the activity through pause, stop and destroy. It stays null if the
     * test fails before building the activity.
     */
    private org.robolectric.android.controller.ActivityController<Host> screen;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud = new CloudServer(0);
        cloud.start();
        device = new DeviceServer(0).start();
        app.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit().putString("id_api_server", cloud.baseUrl())
                .putString("id_APPVer", "LITE_RETAIL").commit();
        app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                .putString("TunnelServer", "127.0.0.1:" + device.port()).commit();
        LiteConfig.getInstance().load(AnalyticsHelper.readAssetFile("cfg_devices.json", app));
        CloudServer.Account account = cloud.addAccount("ann@example.com", "secret1");
        // The first cloud device uses the device server's id and its MAC without colons, so its
        // stream can be served. The second has no server behind it.
        cloud.addDevice(account, String.valueOf(device.deviceId), device.mac.replace(":", ""), "DCS-930L", "Hall");
        cloud.addDevice(account, "30012346", "B0C554112244", "DCS-942L", "Yard");
        SessionManager.initSession(app);
        tunnels = new TunnelManager(app);
        api = new OpenApiHelper(app, OpenApiHelper.AppEdition.LITE_RETAIL);
        List<Object> logins = new CopyOnWriteArrayList<>();
        api.registerCallback((id, r) -> logins.add(r));
        api.loginWithPassword("api.auto.service.example", "ann@example.com", "secret1", 1019);
        settle(() -> !logins.isEmpty());
    }

    @After
    public void stop() {
        if (screen != null) screen.pause().stop().destroy();   // multiview lets go of its cameras' registry entries
        device.stop();
        cloud.stop();
    }

    /**
     * Sleeps before idling, unlike the other helpers: 400 passes of a 20 ms sleep and 50 ms of
     * looper time, about 8 s.
     */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void thePageShowsTheAccountsCamerasAndPlaysTheFirst() throws Exception {
        Host host = (screen = Robolectric.buildActivity(Host.class).setup()).get();
        // Waits until the list has stored device info under id_getDeviceInfo before the icon is
        // tapped.
        settle(() -> host.getDataManager().get("id_getDeviceInfo") != null);
        host.findViewById(app.resource2.Ids.toolbarExtraIcon).performClick();   // the list's multiview icon
        // Each check guards the next from null: the pager fragment, then its view, then the first
        // player view.
        settle(() -> host.findFragment("CamMultiviewPager") != null && host.findFragment("CamMultiviewPager").getView() != null
                && host.findFragment("CamMultiviewPager").getView().findViewById(app.res.ViewIds.camPlayer1) != null);
        Fragment pager = host.findFragment("CamMultiviewPager");
        MydlinkCamPlayer first = (MydlinkCamPlayer) pager.getView().findViewById(app.res.ViewIds.camPlayer1);
        // Both conditions are needed: the server was asked for MJPEG, and the first player's
        // surface reports ready.
        settle(() -> device.requests.contains("GET /video/mjpg.cgi") && first.getSurfaceView().isReady());
        assertEquals(View.VISIBLE, pager.getView().findViewById(app.res.ViewIds.camLayout1).getVisibility());
        assertEquals(View.VISIBLE, pager.getView().findViewById(app.res.ViewIds.camLayout2).getVisibility());
        // The account has only two cameras. The third tile is INVISIBLE, so it still keeps its
        // space.
        assertEquals(View.INVISIBLE, pager.getView().findViewById(app.res.ViewIds.camLayout3).getVisibility());
        assertTrue(device.requests.toString(), device.requests.contains("GET /video/mjpg.cgi"));
        assertTrue(first.getSurfaceView().isReady());
    }
}
