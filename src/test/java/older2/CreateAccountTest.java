/*
 * Tests account creation during set-up. A DCPDevice whose API site is the cloud server is
 * attached, and the sign-up form is filled and submitted. A new address is stored in the cloud
 * with the typed password and last name, and a success toast is shown. The address already used by
 * the setup account brings up a dialog with the duplicate-email message and leaves that account's
 * password unchanged.
 */
package older2;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.gui.CreateAccountActivity;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.dcp.DCPDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;

/** Set-up B: the new camera's cloud site takes a new account, named as typed, and refuses an address it has. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest extends Standins {

    /**
     * Fills every field with fixed values, so only the email changes between tests.
     */
    private CreateAccountActivity signUp(String email) {
        DCPDevice found = new DCPDevice();
        // The new camera's API site points at the cloud server, so the account is created there.
        found.setApiSite(cloudServer.baseUrl());
        DCPController.getInstance().attach(found);
        CreateAccountActivity screen = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.input_first_name)).setText("Ann");
        ((EditText) screen.findViewById(R.id.input_last_name)).setText("Lee");
        ((EditText) screen.findViewById(R.id.input_email)).setText(email);
        ((EditText) screen.findViewById(R.id.input_password)).setText("pass1234");
        // The request runs in the background, so callers wait for a toast or a dialog.
        screen.findViewById(R.id.btnLogin).performClick();
        return screen;
    }

    @Test
    public void signUpCreatesTheAccountOnTheCamerasSite() throws Exception {
        CreateAccountActivity screen = signUp("ann@example.com");
        // The toast shows up only after the cloud has answered.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The cloud keeps its accounts by email address.
        CloudServer.Account created = cloudServer.accounts.get("ann@example.com");
        assertEquals("pass1234", created.password);
        assertEquals("Lee", created.lastName);
        assertEquals(screen.getString(R.string.create_account_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAddressAlreadySignedUpIsRefused() throws Exception {
        // This address was already added as the setup account.
        CreateAccountActivity screen = signUp(EMAIL);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomOneDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.customMessage);
        assertEquals(screen.getString(R.string.email_duplicate), message.getText().toString());
        // The setup account's password is unchanged, so the duplicate request changed nothing.
        assertEquals(PASSWORD, cloudServer.accounts.get(EMAIL).password);
    }
}
