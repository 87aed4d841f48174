/*
 * Runs the app under Robolectric as a command. It grants every permission the manifest requests,
 * unless start.deny is set, and registers a binder for each declared service. It then launches the
 * chosen activity and, with start.deny, denies its last permission prompt. Next it pumps the main
 * looper for a wall-clock budget, switching to each activity the current one starts. At the end it
 * prints the visible texts of the last activity and of the showing dialogs that belong to it.
 */
package base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start command (not part of the test suite): launches an activity as the launcher would
 * (default lite20.LaunchActivity, or -Dstart.activity=...), follows the activities it starts and
 * prints the current activity and the texts of its visible views and dialogs.
 * -Dstart.deny=true answers the permission prompt with "deny"; -Dstart.seconds sets how long it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only when the property holds "true", so an absent property
        // keeps the grant.
        if (!Boolean.getBoolean("start.deny")) {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none.
            if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        // the platform starts a declared service when an activity binds it and hands over its binder
        for (ServiceInfo si : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            try {
                Intent bind = new Intent().setClassName(app, si.name);
                // A service that cannot be loaded or created is reported and skipped, so one
                // failure does not stop the run.
                Service s = Robolectric.buildService(Class.forName(si.name).asSubclass(Service.class), bind).create().get();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), s.onBind(bind));
            } catch (Throwable e) {
                System.out.println("== service " + si.name + " not started: " + e);
            }
        }
        String name = System.getProperty("start.activity", "com.drarano.mydlink.lite20.LaunchActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, name);
        Activity current = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        System.out.println("== started " + name);
        // Only a request made during setup can be answered; without one, the deny option does
        // nothing.
        if (Boolean.getBoolean("start.deny") && shadowOf(current).getLastRequestedPermission() != null) {
            // the user answers the system permission prompt with "deny"
            ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
            int[] denied = new int[asked.requestedPermissions.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        }
        // start.seconds counts real seconds, with a default of 20.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 20);
        while (System.currentTimeMillis() < end) {
            // Each pass moves simulated time by 500 ms and sleeps 100 ms of real time, so
            // simulated time runs up to five times faster than the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            Intent next = shadowOf(current).getNextStartedActivity();
            // An implicit intent without a component is not followed.
            if (next != null && next.getComponent() != null) {
                String cls = next.getComponent().getClassName();
                System.out.println("== " + current.getClass().getName() + " starts " + cls);
                // The new activity is built from the intent that started it and becomes the one
                // later passes watch.
                current = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), next).setup().get();
            }
        }
        System.out.println("== current activity: " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
        print(current.getWindow().getDecorView(), "   ");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog's context may wrap its activity, so it is unwrapped before the comparison.
            if (d.isShowing() && activityOf(d.getContext()) == current) {
                System.out.println("== dialog:");
                print(d.getWindow().getDecorView(), "   ");
            }
        }
    }

    private static Context activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c;
    }

    private static void print(View v, String indent) {
        // A view that is not shown hides its whole subtree, so the walk stops there.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // The indent is passed on unchanged, so the output is a flat list.
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
