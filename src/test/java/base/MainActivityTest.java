/*
 * Robolectric tests for MainActivity. They check which fragment a first and a later launch show,
 * that page events open their dialogs, and that a push broadcast shows its text. Before each test,
 * the three services the activity binds are created and their binders registered, so binding
 * connects as it would on a device. dialogTexts gathers the text of every showing dialog so
 * assertions can search it.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.liveview.DevTabFragment;
import app.liveview.IntroFragment;
import com.drarano.mydlink.R;
import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.service.FWService;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlink.service.LATService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The platform starts the services MainActivity binds and hands over their binders. */
    @Before
    public void servicesAnswerTheirBinding() {
        Application app = RuntimeEnvironment.getApplication();
        // Each service is created for real, and the binder from its onBind is what a bindService
        // call with the same intent receives.
        for (Class<? extends Service> c : Arrays.asList(FWService.class, LATService.class, GetEventService.class)) {
            Intent intent = new Intent(app, c);
            Service s = Robolectric.buildService(c, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), s.onBind(intent));
        }
    }

    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // Walks depth first; each TextView's text is followed by a newline.
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The texts of the dialogs on screen. */
    private static String dialogTexts() {
        StringBuilder b = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) b.append(texts(d.getWindow().getDecorView()));
        return b.toString();
    }

    @Test
    public void firstLaunchShowsTheIntroThenTheDeviceTabs() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.getCurrentFragment() instanceof IntroFragment);
        // One connection per service registered in the setup.
        assertEquals(3, shadowOf(app).getBoundServiceConnections().size());
        // A second activity in the same test sees the state left by the first launch, and opens
        // the device tabs instead of the intro.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(next.getCurrentFragment() instanceof DevTabFragment);
    }

    @Test
    public void pageEventsShowTheirDialogs() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.onPageEvent("id_maintenance", null);
        assertTrue(dialogTexts().contains(a.getString(R.string.cid2770)));
        // The maintenance dialog appears over the device tabs without replacing the fragment.
        assertTrue(a.getCurrentFragment() instanceof DevTabFragment);
        a.onPageEvent("id_service_shutdown", null);
        assertTrue(dialogTexts().contains(a.getString(R.string.cid2325)));
    }

    @Test
    public void pushBroadcastShowsTheMessage() {
        Application app = RuntimeEnvironment.getApplication();
        // The notification_show flag is set before the activity starts, as the precondition for
        // the message appearing.
        app.getSharedPreferences("mydlink_fcm", 0).edit().putBoolean("notification_show", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setPackage makes the broadcast explicit to this app, so a receiver registered for
        // mpnAction gets it.
        a.sendBroadcast(new Intent(MainActivity.mpnAction).setPackage(app.getPackageName()).putExtra("msg", "Motion at the front door"));
        // Idling the main looper delivers the queued broadcast before the dialogs are searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().contains("Motion at the front door"));
    }
}
