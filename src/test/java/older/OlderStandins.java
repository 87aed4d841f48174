/*
 * Gives each older-line test a running cloud server and a camera device server, linked to each
 * other before the test runs. The cloud holds one account with two devices: the camera, reachable
 * on localhost through its LAN address, and a second model marked offline. Shared preferences
 * point the app's open-API site at the cloud, and the user token is cleared so each test signs in
 * from scratch. waitFor polls a condition while advancing the main looper, and stopStandins shuts
 * both servers down.
 */
package older;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.drarano.mydlinkbase.entity.Users;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.CloudServer;
import standin.DeviceServer;
import standin.OlderCloudPages;
import standin.OlderDevicePages;

/** Cloud and camera stand-ins for the older line; its open-API site setting points at the cloud one. */
public abstract class OlderStandins {
    /**
     * The camera password is shared by the device server and the cloud's device record, so the
     * app's stored password matches what the camera checks.
     */
    static final String EMAIL = "older@example.com", PASSWORD = "secret", CAM_PW = "campw";
    CloudServer cloudServer;
    OlderCloudPages cloud;
    DeviceServer camera;
    OlderDevicePages cameraPages;
    CloudServer.Account account;

    @Before
    public void startStandins() throws Exception {
        // Port 0 lets each server take a free port, read back later through port() and baseUrl().
        cloudServer = new CloudServer(0);
        // Pages are installed before start so the server answers them from its first request.
        cloud = OlderCloudPages.install(cloudServer);
        cloudServer.start();
        camera = new DeviceServer(0);
        camera.password = CAM_PW;
        cameraPages = OlderDevicePages.install(camera);
        camera.start();
        account = cloudServer.addAccount(EMAIL, PASSWORD);
        // The camera's numeric device id, as a string, is its mydlink number in the cloud.
        CloudServer.Device cam = cloudServer.addDevice(account, String.valueOf(camera.deviceId), camera.mac, "DCS-930L", "Nursery");
        cam.password = CAM_PW;
        cloud.lanAddress.put(cam.mydlinkNo, "127.0.0.1:" + camera.port());
        // A second device that is offline, so the device list always holds two entries.
        cloudServer.addDevice(account, "30099999", "B0C554999999", "DCS-5222L", "Porch").online = false;
        context().getSharedPreferences("dlink", Context.MODE_PRIVATE).edit()
                .putString("openapi_site", cloudServer.baseUrl()).commit();
        // Clears any token kept on the shared current user by an earlier test, so sign-in really
        // goes to the cloud.
        Users.getCurrentUser().setUserAccessToken(null);
    }

    @After
    public void stopStandins() {
        cloudServer.stop();
        camera.stop();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Polls up to 300 times; each round advances the main looper by 50 ms and sleeps 20 ms so
     * background threads can run. On timeout it just returns, and the caller's assertions report
     * the failure.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // the app's code interrupts the main thread now and then; keep waiting
            }
        }
    }
}
