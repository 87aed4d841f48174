/*
 * Drives ThirdPartyActivity in Robolectric with intents built by its own encodeCredentials and
 * encodeLoginUrl helpers. The "back" and "expired" modes and a call with "unknown-app" in place of
 * "viewer" must each leave the activity finishing. The "liveview" mode must open a
 * LiveviewFragment that requests the MJPEG stream from a local device server. For that test,
 * shared preferences point the app at a local CloudServer and DeviceServer before launch. The main
 * looper is then idled in a loop so background network work can post its results.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.analytics.AnalyticsHelper;
import app.liveview.LiveviewFragment;
import com.drarano.mydlink.gui.ThirdPartyActivity;
import config.LiteConfig;
import standin.CloudServer;
import standin.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyActivityTest {

    /** Another app's call, its arguments encoded as the app encodes them for the other apps. */
    private static ThirdPartyActivity call(String token, String mode, String resultCode) {
        // Each launch gets credentials in the "arg" extra and the login URL in "arg2", and builds
        // the activity with no servers running.
        Application app = RuntimeEnvironment.getApplication();
        // LiteConfig is a singleton, so the device configuration from the cfg_devices.json asset
        // is loaded into it before the activity is created.
        LiteConfig.getInstance().load(AnalyticsHelper.readAssetFile("cfg_devices.json", app));
        Intent intent = new Intent().setClassName(app, ThirdPartyActivity.class.getName())
                .putExtra("arg", ThirdPartyActivity.encodeCredentials("user@example.com", "secret", "12345678"))
                .putExtra("arg2", ThirdPartyActivity.encodeLoginUrl("127.0.0.1", token, "viewer", mode, resultCode));
        // setup() takes the activity through create, start and resume, so any finish() called
        // during startup already shows in isFinishing().
        return Robolectric.buildActivity(ThirdPartyActivity.class, intent).setup().get();
    }

    @Test
    public void backWithAResultShowsItAndCloses() {
        ThirdPartyActivity a = call("", "back", "2");
        // Result code "2" with mode "back" must produce a toast whose text equals the string
        // resource with this raw id.
        assertEquals(a.getResources().getString(2131755529), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void expiredWithoutTokenCloses() {
        assertTrue(call("", "expired", "").isFinishing());
    }

    @Test
    public void anUnknownCallerAppIsRefused() {
        // Only "arg2" is set here; there is no credentials extra, and LiteConfig is not reloaded
        // by this test.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, ThirdPartyActivity.class.getName())
                .putExtra("arg2", ThirdPartyActivity.encodeLoginUrl("127.0.0.1", "t", "unknown-app", "liveview", ""));
        assertTrue(Robolectric.buildActivity(ThirdPartyActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void liveviewOfTheNamedCameraStreamsItsVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both servers are created with port 0; baseUrl() and port() are read afterwards to learn
        // where each one listens.
        CloudServer cloud = new CloudServer(0);
        cloud.start();
        DeviceServer device = new DeviceServer(0).start();
        device.mac = "B0:C5:54:11:22:98";                    // a camera of its own, apart from the live view tests' players
        // The device's info page reports the same MAC that is registered with the cloud account
        // below, colons included.
        device.page("/common/info.cgi").put("macaddr", device.mac);
        try {
            // commit() writes synchronously, so the API server URL is stored before the activity
            // reads the preferences.
            app.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit().putString("id_api_server", cloud.baseUrl()).commit();
            // The tunnel server preference points at the local device server, so the live view
            // connects there.
            app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                    .putString("TunnelServer", "127.0.0.1:" + device.port()).commit();
            LiteConfig.getInstance().load(AnalyticsHelper.readAssetFile("cfg_devices.json", app));
            CloudServer.Account account = cloud.addAccount("ann@example.com", "secret1");
            // The account's token is set to the same value passed in the login URL below, so the
            // call and the cloud agree.
            account.accessToken = "token-of-the-calling-app";
            // The device id appears in both the encoded credentials and the cloud's device entry;
            // the cloud gets the MAC with the colons stripped.
            String id = String.valueOf(device.deviceId);
            cloud.addDevice(account, id, device.mac.replace(":", ""), device.model, "Hall");
            // buildLaunchIntent gets an empty first argument, and setClassName then aims the
            // intent at ThirdPartyActivity inside this app.
            Intent intent = ThirdPartyActivity.buildLaunchIntent("",
                    ThirdPartyActivity.encodeCredentials("ann@example.com", "secret1", id),
                    ThirdPartyActivity.encodeLoginUrl("127.0.0.1", account.accessToken, "viewer", "liveview", ""))
                    .setClassName(app, ThirdPartyActivity.class.getName());
            ThirdPartyActivity a = Robolectric.buildActivity(ThirdPartyActivity.class, intent).setup().get();
            // Polls up to 400 rounds until the stream request arrives: each round advances 50 ms
            // of looper time and sleeps 10 ms of real time, about 4 s of waiting at most.
            for (int i = 0; i < 400 && !device.requests.contains("GET /video/mjpg.cgi"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
            assertTrue(a.getFragmentManager().getFragments().get(0) instanceof LiveviewFragment);
            // On failure the message lists every request the device server received.
            assertTrue(device.requests.toString(), device.requests.contains("GET /video/mjpg.cgi"));
        } finally {
            device.stop();
            cloud.stop();
        }
    }
}
