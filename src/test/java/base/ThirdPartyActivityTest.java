package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.analytics.AnalyticsHelper;
import com.drarano.mydlink.gui.ThirdPartyActivity;
import config.LiteConfig;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyActivityTest {

    /** Another app's call, its arguments encoded as the app encodes them for the other apps. */
    private static ThirdPartyActivity call(String token, String mode, String resultCode) {
        Application app = RuntimeEnvironment.getApplication();
        LiteConfig.getInstance().load(AnalyticsHelper.readAssetFile("cfg_devices.json", app));
        Intent intent = new Intent().setClassName(app, ThirdPartyActivity.class.getName())
                .putExtra("arg", ThirdPartyActivity.encodeCredentials("user@example.com", "secret", "12345678"))
                .putExtra("arg2", ThirdPartyActivity.encodeLoginUrl("127.0.0.1", token, "viewer", mode, resultCode));
        return Robolectric.buildActivity(ThirdPartyActivity.class, intent).setup().get();
    }

    @Test
    public void backWithAResultShowsItAndCloses() {
        ThirdPartyActivity a = call("", "back", "2");
        assertEquals(a.getResources().getString(2131755529), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void expiredWithoutTokenCloses() {
        assertTrue(call("", "expired", "").isFinishing());
    }

    @Test
    public void anUnknownCallerAppIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, ThirdPartyActivity.class.getName())
                .putExtra("arg2", ThirdPartyActivity.encodeLoginUrl("127.0.0.1", "t", "unknown-app", "liveview", ""));
        assertTrue(Robolectric.buildActivity(ThirdPartyActivity.class, intent).setup().get().isFinishing());
    }
}
