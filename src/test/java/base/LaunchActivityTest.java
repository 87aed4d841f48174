/*
 * Robolectric tests for the launch screen's three outcomes. With every permission granted and a
 * config file in Downloads, it starts MainActivity and finishes. When that file holds a newer
 * latest_version, it stops at the upgrade dialog. When the camera permission is denied, it shows
 * the permission dialog. runUntilStarted pumps the main looper while the background config task
 * runs.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import com.drarano.mydlink.R;
import com.drarano.mydlink.lite20.LaunchActivity;
import com.drarano.mydlink.lite20.MainActivity;
import config.LiteConfig;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * Granted before launch in the first two tests. In the third test the order matters, since the
     * first result answers CAMERA.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /** The Downloads override the launch screen reads before it would download the config. */
    private static void downloadsConfig(String latestVersion) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mydlinklite/cfg");
        dir.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        String json = new String(app.getAssets().open("cfg_devices.json").readAllBytes())
                .replace("\"latest_version\": \"3.8.23\"", "\"latest_version\": \"" + latestVersion + "\"");
        try (FileWriter w = new FileWriter(new File(dir, "cfg_devices.json"))) { w.write(json); }
    }

    private static LaunchActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
    }

    /** Runs the launch steps: the 3 s delay, then the config task in the background. */
    private static Intent runUntilStarted(Activity a, int seconds) throws Exception {
        for (int i = 0; i < seconds * 5; i++) {
            // Each pass advances simulated time by 200 ms and sleeps 50 ms of real time for the
            // background task. With seconds = 10 that is 50 passes: 10 simulated seconds and about
            // 2.5 real ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            // peek leaves the intent queued; a null result after all passes means nothing was
            // started.
            Intent next = shadowOf(a).peekNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void configLoadedThenMainScreenOpens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        downloadsConfig("3.8.23");
        LaunchActivity a = launch();
        Intent next = runUntilStarted(a, 10);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The config read from the Downloads copy lists two devices, the same as the bundled
        // asset.
        assertEquals(2, LiteConfig.getDevices().size());
    }

    @Test
    public void newerLatestVersionShowsTheUpgradeDialog() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        downloadsConfig("9.0.0");
        LaunchActivity a = launch();
        // Six simulated seconds pass the 3 s delay but start nothing; the upgrade dialog shows
        // instead.
        assertNull(runUntilStarted(a, 6));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.s002_getupgrade_title), text(d, R.id.tv_confirm_title));
    }

    @Test
    public void deniedPermissionShowsThePermissionDialog() {
        LaunchActivity a = launch();
        // The result goes straight to the activity, with the first permission denied and the other
        // two granted.
        a.onRequestPermissionsResult(1001, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.permission_title), text(d, R.id.tv_confirm_title));
    }
}
