/*
 * Shared setup for the oldest viewer's tests. Before each test it starts a cloud and a camera
 * server, adds one account with an online and an offline camera, points the online camera's LAN
 * address at the camera server and signs the app out. Tests drive screens through loginScreen and
 * signIn and poll with waitFor; both servers stop after each test.
 */
package oldest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.drarano.mydlink.R;
import com.drarano.mydlink.entity.DlinkApp;
import com.drarano.mydlink.ui.LoginActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.CloudServer;
import standin.StandinServer;
import standin.V1CloudPages;
import standin.V1DevicePages;

/** Cloud and camera stand-ins for the oldest viewer; the account's remembered portal address points at the cloud one. */
public abstract class V1TestBase {
    static final String EMAIL = "viewer@example.com", PASSWORD = "secret", MAC = "0011223344AA", CAM_PW = "campw";
    CloudServer cloudServer;
    StandinServer deviceServer;
    V1CloudPages cloud;
    V1DevicePages device;

    @Before
    public void startStandins() throws Exception {
        cloudServer = new CloudServer(0);
        cloud = V1CloudPages.install(cloudServer);
        cloudServer.start();
        deviceServer = new StandinServer(0);
        device = V1DevicePages.install(deviceServer, MAC, CAM_PW);
        deviceServer.start();
        CloudServer.Account account = cloudServer.addAccount(EMAIL, PASSWORD);
        cloudServer.addDevice(account, "4711", MAC, "DCS-932L", "Front door").password = CAM_PW;
        // Only 4711 gets the camera password and a LAN address; 4712 is added offline.
        cloudServer.addDevice(account, "4712", "0011223344BB", "DCS-930L", "Garage").online = false;
        cloud.lanAddress.put("4711", "127.0.0.1:" + deviceServer.port());
        // The app singleton outlives a test, so any earlier sign-in is cleared first.
        DlinkApp.getInstance().getLogInfo().logOut();
        // The login screen's preferences key the portal address by email, so signing in as EMAIL
        // goes to the local cloud.
        RuntimeEnvironment.getApplication().getSharedPreferences("ui.LoginActivity", 0).edit()
                .putString(EMAIL, cloudServer.baseUrl()).commit();
    }

    @After
    public void stopStandins() {
        cloudServer.stop();
        deviceServer.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of advancing the main looper 50 ms and sleeping 50 ms, about 15 s; on
        // timeout it just returns, leaving the caller's assert to fail.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A final idle runs anything still posted, even if the condition held at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in on the login screen and returns the intent it starts next (null if none). */
    static Intent signIn(LoginActivity a, String email, String password) throws InterruptedException {
        ((EditText) a.findViewById(R.id.edtAccount)).setText(email);
        ((EditText) a.findViewById(R.id.edtPassword)).setText(password);
        a.findViewById(R.id.btnLogin).performClick();
        Intent[] next = new Intent[1];
        // Ends on whichever comes first, a started activity or an alert dialog; the array carries
        // the intent out of the lambda.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null
                || org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        return next[0];
    }

    static LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }
}
