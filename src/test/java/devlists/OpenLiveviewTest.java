package devlists;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.analytics.AnalyticsHelper;
import app.openapi.OpenApiHelper;
import app.session.SessionManager;
import app.tunnel.TunnelManager;
import config.LiteConfig;
import standin.CloudServer;
import standin.DeviceServer;

/** A camera picked in the cloud device list opens live view, which streams from the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenLiveviewTest {
    static TunnelManager tunnels;

    public static class Host extends CloudListTest.Host {
        @Override
        protected Fragment createInitialFragment() {
            getDataManager().put("id_tunnel_ctrl", tunnels);
            return super.createInitialFragment();
        }
    }

    private CloudServer cloud;
    private DeviceServer device;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud = new CloudServer(0);
        cloud.start();
        device = new DeviceServer(0).start();
        device.mac = "B0:C5:54:11:22:99";                    // a camera of its own, apart from the live view tests' players
        device.page("/common/info.cgi").put("macaddr", device.mac);
        app.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit().putString("id_api_server", cloud.baseUrl())
                .putString("id_APPVer", "LITE_RETAIL").commit();
        app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                .putString("TunnelServer", "127.0.0.1:" + device.port()).commit();
        LiteConfig.getInstance().load(AnalyticsHelper.readAssetFile("cfg_devices.json", app));
        CloudServer.Account account = cloud.addAccount("ann@example.com", "secret1");
        cloud.addDevice(account, String.valueOf(device.deviceId), device.mac.replace(":", ""), device.model, "Hall");
        SessionManager.initSession(app);
        tunnels = new TunnelManager(app);
        OpenApiHelper api = CloudListTest.api = new OpenApiHelper(app, OpenApiHelper.AppEdition.LITE_RETAIL);
        List<Object> logins = new CopyOnWriteArrayList<>();
        api.registerCallback((id, r) -> logins.add(r));
        api.loginWithPassword("api.auto.service.example", "ann@example.com", "secret1", 1019);
        CloudListTest.settle(() -> !logins.isEmpty());
    }

    @After
    public void stop() {
        device.stop();
        cloud.stop();
    }

    @Test
    public void aCameraOpenedFromTheCloudListStreamsItsVideo() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        CloudListTest.settle(() -> CloudListTest.rows(host).size() == 1);
        host.list.getList().getAdapter().getView(2, null, host.list.getList()).performClick();
        CloudListTest.settle(() -> device.requests.contains("GET /video/mjpg.cgi"));
        assertTrue(device.requests.toString(), device.requests.contains("GET /video/mjpg.cgi"));
    }
}
