package older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlink.gui.component.PageContainer;
import com.drarano.mydlink.gui.page.DeviceListPage;
import com.drarano.mydlink.gui.page.LoginPage;
import com.drarano.mydlinkbase.util.DlinkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in on the phone (LoginPage in MainActivityForPhone) through Users and the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends OlderStandins {

    private MainActivityForPhone signIn(String password) throws InterruptedException {
        MainActivityForPhone a = Robolectric.buildActivity(MainActivityForPhone.class).setup().get();
        PageContainer pages = a.findViewById(R.id.device_list_container);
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
        assertEquals(PASSWORD, DlinkUtils.showString(context().getSharedPreferences("dlink", Context.MODE_PRIVATE).getString("password", "")));
    }

    @Test
    public void aWrongPasswordShowsTheSignInFailedMessage() throws Exception {
        signIn("wrong");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(context().getString(R.string.login_failed_errmsg), ((TextView) d.findViewById(R.id.customMessage)).getText().toString());
    }
}
