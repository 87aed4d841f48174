/*
 * Runs the real main activity against a local cloud server to check two signed-in flows: accepting
 * the terms of use, and going from the menu through the profile page to a password change. Setup
 * starts the server, points the app at it, adds one account, loads the device config and binds the
 * three services the activity connects to. Each test signs in through the login page's fields. It
 * then waits with Cloud.await for the next screen and checks the account's state as the server
 * holds it.
 */
package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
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

import java.util.Arrays;

import account.ChangePasswordFragment;
import app.analytics.AnalyticsHelper;
import app.resource2.Ids;
import com.drarano.mydlink.service.FWService;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlink.service.LATService;
import config.LiteConfig;
import account.MenuFragment;
import account.MyProfileFragment;
import app.host.FragmentBase;
import app.liveview.LoginFragment;
import app.liveview.RemoteDeviceFragment;
import app.wizard.TermsOfUseFragment;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    Application app;
    CloudServer server;
    CloudServer.Account ann;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cloud.start stores the server's base URL under id_api_server in the dlink_lite20
        // preferences, so the app's requests go to it.
        server = Cloud.start(app);
        ann = server.addAccount("ann@example.com", "secret1");
        ann.firstName = "Ann";
        // Sets the same flag false that SignInTest's setup clears.
        app.getSharedPreferences("dlink_lite20", 0).edit().putBoolean("3.8.23", false).commit();
        LiteConfig.getInstance().load(AnalyticsHelper.readAssetFile("cfg_devices.json", app));
        // Each service is built and created, and its onBind binder is registered with the shadow
        // application, so a bindService call with an equal intent receives that binder.
        for (Class<? extends Service> c : Arrays.asList(FWService.class, LATService.class, GetEventService.class)) {
            Intent intent = new Intent(app, c);
            Service s = Robolectric.buildService(c, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), s.onBind(intent));
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts the activity, types the account's credentials into the login page and clicks sign in;
     * it returns right after the click, so callers wait for the screen they expect.
     */
    MainActivity signedIn() throws Exception {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginFragment login = SignInTest.find(host, LoginFragment.class);
        ((EditText) login.getView().findViewById(R.id.account_input)).setText("ann@example.com");
        ((EditText) login.getView().findViewById(R.id.password_input)).setText("secret1");
        login.getView().findViewById(R.id.btn_login).performClick();
        return host;
    }

    @Test
    public void termsOfUseOpenWhenTheAccountMustAcceptThem() throws Exception {
        // The test expects status 0 on the server account to lead sign-in to the terms page, and
        // accepting to set it to 1.
        ann.termsStatus = 0;
        MainActivity host = signedIn();
        // Cloud.await gives up after 400 rounds without failing, so the assertNotNull below is
        // what reports a terms page that never opened.
        Cloud.await(() -> SignInTest.find(host, TermsOfUseFragment.class) != null);
        TermsOfUseFragment terms = SignInTest.find(host, TermsOfUseFragment.class);
        assertNotNull(terms);
        // accept (the right button of its bottom bar)
        terms.getView().findViewById(Ids.rightButton).performClick();
        Cloud.await(() -> ann.termsStatus == 1);
        assertEquals(1, ann.termsStatus);
    }

    @Test
    public void theMenuOpensTheProfileWhichChangesThePassword() throws Exception {
        MainActivity host = signedIn();
        Cloud.await(() -> SignInTest.find(host, RemoteDeviceFragment.class) != null);
        // The menu is built by hand with the MenuEntry argument TabRemote and opened over the
        // current fragment under the tag MenuList.
        MenuFragment menu = new MenuFragment();          // as the remote list's menu button opens it
        android.os.Bundle entry = new android.os.Bundle();
        entry.putString("MenuEntry", "TabRemote");
        menu.setArguments(entry);
        ((FragmentBase) host.getCurrentFragment()).openFragment(menu, "MenuList");
        Cloud.await(() -> SignInTest.find(host, MenuFragment.class) != null);
        host.findViewById(R.id.layout_setting_continer_myprofile).performClick();
        // Waits for the profile page and also for its email field to be filled, because the
        // field's text can arrive after the page is shown.
        Cloud.await(() -> SignInTest.find(host, MyProfileFragment.class) != null
                && "ann@example.com".equals(((TextView) host.findViewById(R.id.EmailText)).getText().toString()));
        assertEquals("ann@example.com", ((TextView) host.findViewById(R.id.EmailText)).getText().toString());

        host.findViewById(R.id.ChangePasswordRow).performClick();
        ChangePasswordFragment change = SignInTest.find(host, ChangePasswordFragment.class);
        ((EditText) change.getView().findViewById(R.id.et_oldpwd)).setText("secret1");
        ((EditText) change.getView().findViewById(R.id.et_newpwd)).setText("Secret#22");
        ((EditText) change.getView().findViewById(R.id.et_reinputpwd)).setText("Secret#22");
        // The new password is typed twice, and the test passes only once the server's account
        // holds it.
        change.getView().findViewById(Ids.okButton).performClick();
        Cloud.await(() -> "Secret#22".equals(ann.password));
        assertEquals("Secret#22", ann.password);
    }
}
