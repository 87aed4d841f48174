/*
 * Signs in through the real main activity against a local cloud server and covers four cases:
 * field validation, a rejected password, a normal sign-in and sign-out, and the landscape page of
 * a large screen. Setup starts the server with one account that owns one camera, loads the device
 * config, and binds the activity's three services. Static helpers find a fragment by type and
 * collect a dialog's text, and AccountScreensTest reuses find and forgetOrientation's neighbours.
 * The saved screen orientation is cleared before and after every test.
 */
package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.lite20.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import account.SettingsFragment;
import app.analytics.AnalyticsHelper;
import com.drarano.mydlink.service.FWService;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlink.service.LATService;
import config.LiteConfig;
import app.liveview.LoginFragment;
import app.liveview.LoginLandFragment;
import app.openapi.OpenApiHelper;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    Application app;
    CloudServer server;
    CloudServer.Account ann;

    @Before
    public void setUp() throws Exception {
        // Cleared first so an orientation kept from an earlier test does not carry into this one.
        forgetOrientation();
        app = RuntimeEnvironment.getApplication();
        server = Cloud.start(app);
        ann = server.addAccount("ann@example.com", "secret1");
        // The account owns one camera, so a successful sign-in has a device list to show.
        server.addDevice(ann, "4711", "B0:C5:54:00:00:01", "DCS-8000LH", "Hall");
        app.getSharedPreferences("dlink_lite20", 0).edit().putBoolean("3.8.23", false).commit(); // not the first start
        LiteConfig.getInstance().load(AnalyticsHelper.readAssetFile("cfg_devices.json", app));
        for (Class<? extends Service> c : Arrays.asList(FWService.class, LATService.class, GetEventService.class)) {
            Intent intent = new Intent(app, c);   // the platform hands MainActivity the services' binders
            Service s = Robolectric.buildService(c, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), s.onBind(intent));
        }
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        forgetOrientation();
    }

    /** LiteUtils keeps the first screen orientation it saw; forget it so each test sees its own screen. */
    static void forgetOrientation() throws Exception {
        // The field is static, so set passes null as the target object; setAccessible lets the
        // test write a private field.
        java.lang.reflect.Field f = com.drarano.mydlink.lite20.LiteUtils.class.getDeclaredField("orientation");
        f.setAccessible(true);
        f.set(null, "");
    }

    /**
     * Returns the first attached fragment of the given type, or null when there is none; callers
     * use the null as the not-yet signal inside Cloud.await.
     */
    static <T> T find(Activity host, Class<T> type) {
        for (Fragment f : host.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Joins the text of every TextView in the dialog's window, each followed by '|', so a test can
     * look for a message without knowing the layout.
     */
    static String dialogText(Dialog d) {
        StringBuilder out = new StringBuilder();
        collect(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Walks depth first in child order; buttons and edit fields are TextViews too, so their text
     * is included.
     */
    static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Types both fields and clicks sign in without waiting, so callers must await any asynchronous
     * result themselves.
     */
    void signIn(Fragment login, String email, String password) {
        ((EditText) login.getView().findViewById(R.id.account_input)).setText(email);
        ((EditText) login.getView().findViewById(R.id.password_input)).setText(password);
        ((Button) login.getView().findViewById(R.id.btn_login)).performClick();
    }

    @Test
    public void emptyFieldsAndAWrongPasswordShowTheirErrors() throws Exception {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginFragment login = find(host, LoginFragment.class);
        signIn(login, "", "");
        // The error text is read right after the click, with no wait in between.
        assertEquals("Email", ((EditText) login.getView().findViewById(R.id.account_input)).getError().toString());
        signIn(login, "ann@example.com", "");
        assertEquals("Password", ((EditText) login.getView().findViewById(R.id.password_input)).getError().toString());

        signIn(login, "ann@example.com", "wrong99");
        // The wrong password needs a round trip to the server, so the test waits for a showing
        // dialog whose text contains the message.
        Cloud.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialogText(ShadowDialog.getLatestDialog()).contains("The account is not valid."));
        assertTrue(dialogText(ShadowDialog.getLatestDialog()), dialogText(ShadowDialog.getLatestDialog()).contains("The account is not valid."));
    }

    @Test
    public void signInShowsTheAccountsDevicesAndSignOutClearsTheSession() throws Exception {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(find(host, LoginFragment.class), "ann@example.com", "secret1");
        Cloud.await(() -> find(host, app.liveview.RemoteDeviceFragment.class) != null);
        assertNotNull(find(host, app.liveview.RemoteDeviceFragment.class));
        // The API helper comes from the activity's data manager under id_openapi_ctrl and is used
        // to read the signed-in account.
        OpenApiHelper api = (OpenApiHelper) host.getDataManager().get("id_openapi_ctrl");
        assertEquals("ann@example.com", api.getAccount().getEmail());

        ((app.host.FragmentBase) host.getCurrentFragment()).openFragment(new SettingsFragment(), "Settings");
        Cloud.await(() -> find(host, SettingsFragment.class) != null);
        host.findViewById(R.id.btn_logout).performClick();
        // Sign-out is observed through the same helper: its account email has to become empty.
        Cloud.await(() -> "".equals(api.getAccount().getEmail()));
        assertEquals("", api.getAccount().getEmail());
    }

    /**
     * Runs with an extra-large landscape configuration, where the activity shows LoginLandFragment
     * and a successful sign-in leads to MasterDetailFragment.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void aLargeScreenSignsInOnTheLandscapePage() throws Exception {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginLandFragment login = find(host, LoginLandFragment.class);
        signIn(login, "ann@example.com", "secret1");
        Cloud.await(() -> find(host, app.liveview.MasterDetailFragment.class) != null);
        assertNotNull(find(host, app.liveview.MasterDetailFragment.class));
    }
}
