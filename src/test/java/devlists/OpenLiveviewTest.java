/*
 * Runs the real main activity from sign-in to live view. start serves a cloud account with one
 * camera that matches a local device server and points the API and tunnel preferences at the two
 * servers. It also reloads the device table and maps three services' binders so MainActivity can
 * bind them. openCamera submits the login screen, waits for the cloud list to have more than two
 * adapter rows, taps position 2 and waits for the live view fragment's view. Each test checks the
 * PTZ icons for the camera's model and waits for the device server to be asked for MJPEG video.
 */
package devlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.analytics.AnalyticsHelper;
import app.liveview.LiveviewFragment;
import app.liveview.LoginFragment;
import app.liveview.RemoteDeviceFragment;
import camera.connection.PlayerRegistry;
import com.drarano.mydlink.R;
import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.service.FWService;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlink.service.LATService;
import config.LiteConfig;
import res.ViewIds;
import standin.CloudServer;
import standin.DeviceServer;

/** Signed in on the app's main screen, a camera picked in the cloud device list opens live view, which streams from the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenLiveviewTest {
    private CloudServer cloud;
    private DeviceServer device;
    /**
     * The cloud record is kept so a test can change its model before the list loads it.
     */
    private CloudServer.Device camera;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud = new CloudServer(0);
        cloud.start();
        device = new DeviceServer(0).start();
        device.mac = "B0:C5:54:11:22:99";                    // a camera of its own, apart from the live view tests' players
        device.page("/common/info.cgi").put("macaddr", device.mac);
        app.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit().putString("id_api_server", cloud.baseUrl())
                .putBoolean("3.8.23", false).commit();                                 // not the first start
        app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                .putString("TunnelServer", "127.0.0.1:" + device.port()).commit();
        LiteConfig.devices = null;                             // the device table is built once; another test may have left its own
        LiteConfig.getInstance().load(AnalyticsHelper.readAssetFile("cfg_devices.json", app));
        CloudServer.Account account = cloud.addAccount("ann@example.com", "secret1");
        // The cloud device takes the server's id, MAC without colons and model, so the cloud list
        // and the device agree.
        camera = cloud.addDevice(account, String.valueOf(device.deviceId), device.mac.replace(":", ""), device.model, "Hall");
        for (Class<? extends Service> c : Arrays.asList(FWService.class, LATService.class, GetEventService.class)) {
            Intent intent = new Intent(app, c);                 // the platform hands MainActivity the services' binders
            // Each service is created through Robolectric, and its onBind result is what gets
            // registered for the intent below.
            Service s = Robolectric.buildService(c, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), s.onBind(intent));
        }
    }

    @After
    public void stop() {
        device.stop();
        // The registry key is the MAC without colons, the same form given to the cloud record.
        PlayerRegistry.getInstance().unregister(device.mac.replace(":", ""));   // live view keeps its player while open
        cloud.stop();
    }

    /**
     * Returns the first fragment of the given type in the activity's fragment manager, or null, so
     * callers can poll for fragments that appear asynchronously.
     */
    static <T> T find(MainActivity host, Class<T> type) {
        for (Fragment f : host.getFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * 400 passes, each with 50 ms of looper time and a 10 ms sleep, about 4 s of real time.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void aCameraOpenedFromTheCloudListStreamsItsVideo() throws Exception {
        MainActivity host = openCamera();
        // With the server's default model, the arrow-mode icon is expected to be GONE.
        assertEquals("a DCS-930L (no pan/tilt in the device table) gets no PTZ controls", View.GONE, host.findViewById(ViewIds.arrowModeIcon).getVisibility());
        await(() -> device.requests.contains("GET /video/mjpg.cgi"));
        assertTrue(device.requests.toString(), device.requests.contains("GET /video/mjpg.cgi"));
    }

    @Test
    public void aPanTiltCameraShowsThePtzControls() throws Exception {
        camera.model = "DCS-942L";                                   // feature 26, pan/tilt, in the device table
        // The info page reports the same changed model as the cloud record, so the list and the
        // device agree.
        device.page("/common/info.cgi").put("model", camera.model);
        MainActivity host = openCamera();
        assertEquals(View.VISIBLE, host.findViewById(ViewIds.arrowModeIcon).getVisibility());   // arrow mode
        assertEquals(View.VISIBLE, host.findViewById(ViewIds.lullabyIcon).getVisibility());     // presets
        await(() -> device.requests.contains("GET /video/mjpg.cgi"));                          // and the video still plays
        assertTrue(device.requests.toString(), device.requests.contains("GET /video/mjpg.cgi"));
    }

    /** Signs in on the main screen and picks the camera in the cloud device list. */
    private MainActivity openCamera() throws Exception {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity starts on the login fragment, which is found by type.
        LoginFragment login = find(host, LoginFragment.class);
        ((EditText) login.getView().findViewById(R.id.account_input)).setText("ann@example.com");
        ((EditText) login.getView().findViewById(R.id.password_input)).setText("secret1");
        login.getView().findViewById(R.id.btn_login).performClick();
        // More than two adapter rows are needed because position 2, tapped below, is the first
        // device row.
        await(() -> find(host, RemoteDeviceFragment.class) != null && find(host, RemoteDeviceFragment.class).getList() != null
                && find(host, RemoteDeviceFragment.class).getList().getAdapter().getCount() > 2);
        RemoteDeviceFragment list = find(host, RemoteDeviceFragment.class);
        list.getList().getAdapter().getView(2, null, list.getList()).performClick();
        // Live view counts as open once its fragment has a view, which the PTZ visibility checks
        // need.
        await(() -> find(host, LiveviewFragment.class) != null && find(host, LiveviewFragment.class).getView() != null);
        return host;
    }
}
