package camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drarano.framework.ui.control.ListItem;

import java.util.Map;

import app.camera.CameraCommands;
import app.host.PullRefreshListFragment;
import app.resource2.Ids;
import res.ViewIds;
import app.device.DeviceModel;
import app.net.ServerConfig;
import camera.connection.ComponentRegistry;
import standin.DeviceCameraPages;
import standin.DeviceServer;

/** The device stand-in with its camera pages, and the camera's commands registered under the key a screen looks them up by. */
final class CameraStandin {
    private CameraStandin() {
    }

    static DeviceServer start(Object key) throws Exception {
        DeviceServer device = new DeviceServer(0);
        DeviceCameraPages.install(device);
        device.start();
        ServerConfig config = new ServerConfig();
        config.host = "127.0.0.1";
        config.port = device.port();
        config.protocol = ServerConfig.Protocol.ONLY_HTTP;
        ComponentRegistry.getInstance().register(key, new CameraCommands(config, DeviceModel.NIPCA));
        return device;
    }

    /**
     * On a detection settings page: waits for its list, switches on the row with id 0, saves with the
     * host's right button and waits (up to 5 s) for the camera's page to read enable=yes; that page.
     */
    static Map<String, String> switchOnAndSave(Activity host, PullRefreshListFragment page, DeviceServer device, String cgi) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = page.getListView();
        ListAdapter adapter = list.getAdapter();
        int row = 0;
        while (!(adapter.getItem(row) instanceof ListItem) || !Integer.valueOf(0).equals(((ListItem) adapter.getItem(row)).getId())) {
            row++;
        }
        adapter.getView(row, null, list).findViewById(ViewIds.infoImage1).performClick();
        host.findViewById(Ids.rightButton).performClick();
        for (int i = 0; i < 100 && !"yes".equals(device.page(cgi).get("enable")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return device.page(cgi);
    }
}
