/*
 * Sets up a signed-in older-line app for page tests. The cloud and camera servers are started, and
 * the camera is added to a new account. Users.login then runs, and its devices feed DeviceProvider
 * and the camera controllers, with the first device as current. Subclasses change the camera
 * through install before it starts and the cloud record through setUp before sign-in. show pushes
 * a page onto a fresh PageContainer in a plain host activity.
 */
package older2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.drarano.mydlink.gui.component.PageContainer;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.Users;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.CloudServer;
import standin.DeviceServer;
import standin.OlderCloudPages;
import standin.OlderDevicePages;

/** The older line signed in to the cloud stand-in, with one camera on the device stand-in as current device. */
public abstract class Standins {
    /**
     * The camera password is set on both the camera server and the cloud record, so they match.
     */
    static final String EMAIL = "older2@example.com", PASSWORD = "secret", CAM_PW = "campw";
    CloudServer cloudServer;
    DeviceServer camera;
    /**
     * The first device from sign-in, the only one in the account, set as the current device.
     */
    AdvancedDevice device;
    /**
     * A plain activity that hosts the pages put up by show.
     */
    Activity host;

    @Before
    public void startStandins() throws Exception {
        cloudServer = new CloudServer(0);
        OlderCloudPages cloud = OlderCloudPages.install(cloudServer);
        cloudServer.start();
        camera = new DeviceServer(0);
        camera.password = CAM_PW;
        OlderDevicePages.install(camera);
        // Runs after the base pages, so a subclass can override them, and before start.
        install(camera);
        camera.start();
        CloudServer.Account account = cloudServer.addAccount(EMAIL, PASSWORD);
        // Model and MAC are read after install, so changes made there reach the cloud record.
        CloudServer.Device cam = cloudServer.addDevice(account, String.valueOf(camera.deviceId), camera.mac, camera.model, "Nursery");
        cam.password = CAM_PW;
        // Runs before sign-in, so feature changes are in the device list that login reads.
        setUp(cam);
        cloud.lanAddress.put(cam.mydlinkNo, "127.0.0.1:" + camera.port());
        context().getSharedPreferences("dlink", Context.MODE_PRIVATE).edit()
                .putString("openapi_site", cloudServer.baseUrl()).commit();
        Users user = Users.getCurrentUser();
        user.setUserAccessToken(null);
        user.setAccount(EMAIL);
        user.setPassword(PASSWORD);
        // Signs in through Users, as the app's sign-in does.
        List<AdvancedDevice> devices = user.login(context());
        device = devices.get(0);
        // The controllers are built from this list and current device, so this order is needed.
        DeviceProvider.getInstance().setDeviceList(devices);
        DeviceProvider.getInstance().setCurrentDevice(device);
        CameraControllerProvider.getInstance().genCameraControllers(context());
        // Created last, so pages built on it see the signed-in user and the current device.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Pages a test adds to the camera. */
    void install(DeviceServer camera) {
    }

    /** What a test changes in the cloud's record of the camera before sign-in. */
    void setUp(CloudServer.Device cam) {
    }

    @After
    public void stopStandins() {
        cloudServer.stop();
        camera.stop();
    }

    /** Shows the page as the older line's shells do: on top of a page container. */
    <T extends PageView> T show(T page) {
        // Each call uses a new container that replaces the host's content, so only one page is
        // shown at a time.
        PageContainer pages = new PageContainer(host);
        host.setContentView(pages);
        pages.pushView(page);
        return page;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 600 times, advancing the main looper by 50 ms and sleeping 20 ms each round.
        // It returns silently on timeout, and an interrupt during the sleep ends the test with an
        // exception.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
