/*
 * Checks sign-in against the cloud server. With stay-signed-in checked, a correct sign-in opens
 * the camera list, and a later login screen signs in again by itself. A wrong password shows the
 * failure message and leaves the cloud's sign-in record empty.
 */
package oldest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.drarano.mydlink.R;
import com.drarano.mydlink.ui.CameraListActivity;
import com.drarano.mydlink.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends V1TestBase {

    @Test
    public void signInRemembersTheAccountAndSignsInAutomaticallyNextTime() throws Exception {
        LoginActivity a = loginScreen();
        ((CheckBox) a.findViewById(R.id.chkStaySignedIn)).setChecked(true);
        Intent next = signIn(a, EMAIL, PASSWORD);
        assertEquals(CameraListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, cloud.signins.size());

        LoginActivity again = loginScreen();
        // Building a fresh login screen is enough to start the automatic sign-in; the cloud's
        // count reaching two shows that it happened.
        waitFor(() -> cloud.signins.size() == 2);
        Intent auto = shadowOf(again).getNextStartedActivity();
        assertEquals(CameraListActivity.class.getName(), auto.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheSignInFailedMessage() throws Exception {
        LoginActivity a = loginScreen();
        Intent next = signIn(a, EMAIL, "wrong");
        assertNull(next);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.login_failed_errmsg), shadowOf(dialog).getMessage().toString());
        // The cloud's sign-in record stays empty after a rejected password.
        assertTrue(cloud.signins.isEmpty());
    }
}
