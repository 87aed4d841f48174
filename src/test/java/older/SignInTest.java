/*
 * Tests phone sign-in through the UI: credentials typed into LoginPage, the sign-in button
 * clicked, and the resulting page or dialog checked. A correct password leads to DeviceListPage
 * and stores the account and password in the "dlink" preferences. A wrong one leaves an error
 * dialog. The tablet case uses LoginActivity, which starts MainActivityForPad, and checks that its
 * list is filled from the cloud.
 */
package older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.LoginActivity;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlink.gui.component.PageContainer;
import com.drarano.mydlink.gui.page.DeviceListPage;
import com.drarano.mydlink.gui.page.LoginPage;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.util.DlinkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in on the phone (LoginPage in MainActivityForPhone) through Users and the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends OlderStandins {

    /**
     * Waits for either outcome, the device list page or a shown dialog with a message, so the same
     * helper serves both passing and failing sign-ins.
     */
    private MainActivityForPhone signIn(String password) throws InterruptedException {
        MainActivityForPhone a = Robolectric.buildActivity(MainActivityForPhone.class).setup().get();
        PageContainer pages = a.findViewById(R.id.device_list_container);
        // Because setup clears the token, a fresh phone activity starts on the login page.
        assertTrue(pages.peekView() instanceof LoginPage);
        ((EditText) a.findViewById(R.id.edtAccount)).setText(EMAIL);
        ((EditText) a.findViewById(R.id.edtPassword)).setText(password);
        a.findViewById(R.id.btnSign).performClick();
        waitFor(() -> pages.peekView() instanceof DeviceListPage || (ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.customMessage) != null && ShadowDialog.getLatestDialog().isShowing()));
        return a;
    }

    @Test
    public void signInOpensTheDeviceListAndRemembersTheAccount() throws Exception {
        MainActivityForPhone a = signIn(PASSWORD);
        PageContainer pages = a.findViewById(R.id.device_list_container);
        assertTrue(pages.peekView() instanceof DeviceListPage);
        assertEquals(EMAIL, context().getSharedPreferences("dlink", Context.MODE_PRIVATE).getString("account", ""));
        // The stored password is read through DlinkUtils.showString, which must give back the
        // password that was typed.
        assertEquals(PASSWORD, DlinkUtils.showString(context().getSharedPreferences("dlink", Context.MODE_PRIVATE).getString("password", "")));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void onATabletSignInOpensTheTabletDeviceScreen() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.edtAccount)).setText(EMAIL);
        ((EditText) a.findViewById(R.id.edtPassword)).setText(PASSWORD);
        a.findViewById(R.id.btnSign).performClick();
        // Sign-in runs in the background, so the test waits until the next activity has been
        // requested.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivityForPad.class.getName(), next.getComponent().getClassName());
        MainActivityForPad pad = Robolectric.buildActivity(MainActivityForPad.class, next).setup().get();
        ListView list = pad.findViewById(R.id.remoteListView);
        // Waits for at least the two devices from the cloud; the camera, named "Nursery", comes
        // first.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        assertEquals("Nursery", ((AdvancedDevice) list.getAdapter().getItem(0)).getDeviceName());
    }

    @Test
    public void aWrongPasswordShowsTheSignInFailedMessage() throws Exception {
        signIn("wrong");
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog's text must be exactly the app's login-failed message.
        assertEquals(context().getString(R.string.login_failed_errmsg), ((TextView) d.findViewById(R.id.customMessage)).getText().toString());
    }
}
