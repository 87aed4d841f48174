/*
 * Robolectric tests for parsing the bundled device config asset through LiteConfig, and for the
 * timeout of a progress dialog created by a test host activity.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.analytics.AnalyticsHelper;
import app.dialog.DialogView;
import config.LiteConfig;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndCountdownTest {

    @Test
    public void bundledConfigParsesDevicesUpgradeRuleAndApps() {
        Application app = RuntimeEnvironment.getApplication();
        // load returns non-null when the asset parses; the same call returns null for text that is
        // not JSON, as the last assertion checks.
        assertNotNull(LiteConfig.getInstance().load(AnalyticsHelper.readAssetFile("cfg_devices.json", app)));
        assertEquals(2, LiteConfig.getDevices().size());
        // findDevice needs both the model and the hardware string to match an entry; an unknown
        // model gives null.
        assertEquals("A1", LiteConfig.findDevice("DCS-942L", "A1").hardware);
        assertNull(LiteConfig.findDevice("DCS-0000", "A1"));
        // The upgrade rule is read as a raw map of its fields.
        HashMap upgrade = (HashMap) LiteConfig.getForceUpgrade();
        assertEquals("3.8.23", upgrade.get("latest_version"));
        assertTrue(LiteConfig.hasAppById(app, "viewer"));
        assertFalse(LiteConfig.hasAppById(app, "other"));
        assertNull(LiteConfig.getInstance().load("not json"));
    }

    @Test
    public void countdownDialogCallsBackWhenTimeIsUp() {
        HostActivityTest.Host host = Robolectric.buildActivity(HostActivityTest.Host.class).setup().get();
        AtomicInteger timeouts = new AtomicInteger();
        DialogView wait = host.createProgressDialog("Please wait", 3000, timeouts::incrementAndGet);
        wait.display();
        assertTrue(wait.isDisplayed());
        // Advancing the main looper by 4 simulated seconds passes the 3000 ms timeout, so the
        // callback runs once and the dialog is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, timeouts.get());
        assertFalse(wait.isDisplayed());

        DialogView dismissed = host.createProgressDialog("Please wait", 3000, timeouts::incrementAndGet);
        dismissed.display();
        dismissed.dismiss();                      // dismissed in time: no callback
        // The count stays 1 because a dismissal before the timeout keeps the callback from
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, timeouts.get());
    }
}
