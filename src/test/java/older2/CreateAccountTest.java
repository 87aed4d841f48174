package older2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.CreateAccountActivity;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.dcp.DCPDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;

/** Set-up B: the new camera's cloud site takes a new account, named as typed. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest extends Standins {

    @Test
    public void signUpCreatesTheAccountOnTheCamerasSite() throws Exception {
        DCPDevice found = new DCPDevice();
        found.setApiSite(cloudServer.baseUrl());
        DCPController.getInstance().attach(found);
        CreateAccountActivity screen = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.input_first_name)).setText("Ann");
        ((EditText) screen.findViewById(R.id.input_last_name)).setText("Lee");
        ((EditText) screen.findViewById(R.id.input_email)).setText("ann@example.com");
        ((EditText) screen.findViewById(R.id.input_password)).setText("pass1234");
        screen.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        CloudServer.Account created = cloudServer.accounts.get("ann@example.com");
        assertEquals("pass1234", created.password);
        assertEquals("Lee", created.lastName);
        assertEquals(screen.getString(R.string.create_account_success), ShadowToast.getTextOfLatestToast());
    }
}
