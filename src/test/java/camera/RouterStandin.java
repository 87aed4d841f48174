package camera;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import app.net.ServerConfig;
import app.router.RouterController;
import app.router.RouterSettings;
import standin.DeviceRouterPages;
import standin.DeviceServer;

/** The device stand-in as a router (admin password "pw"), and router controllers for it whose events go to one queue. */
final class RouterStandin {
    static final List<Integer> ALL_TYPES = Arrays.asList(RouterController.TYPE_NETWORK, RouterController.TYPE_WIRELESS, RouterController.TYPE_INTERNET);

    final DeviceServer server = new DeviceServer(0);
    final DeviceRouterPages router = DeviceRouterPages.install(server);
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    RouterStandin() throws IOException {
        router.adminPassword = "pw";
    }

    /** A controller for these setting types that signs in as admin with the password and reaches the router at host:port. */
    RouterController controller(List<Integer> types, String password, String host, int port) {
        RouterSettings.getInstance().setContext(RuntimeEnvironment.getApplication());
        RouterController controller = new RouterController(RuntimeEnvironment.getApplication(), types,
                "admin", password, "DIR-868L", new Handler(Looper.getMainLooper()) {
                    @Override
                    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                        return events.add(msg.obj);
                    }
                });
        ServerConfig config = new ServerConfig();
        config.host = host;
        config.port = port;
        config.protocol = ServerConfig.Protocol.ONLY_HTTP;
        controller.setConfig(config);
        return controller;
    }

    /** Starts the router and loads all its settings as the router status page does; the loaded controller. */
    RouterController startLoaded() throws Exception {
        server.start();
        RouterController controller = controller(ALL_TYPES, "pw", "127.0.0.1", server.port());
        controller.loadAllSettingsAsync();
        assertEquals(RouterController.RouterEvent.CONNECT_SUCCESS, events.poll(20, TimeUnit.SECONDS));
        return controller;
    }
}
