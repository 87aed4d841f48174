/*
 * Opens NotifySettingFragment in a Host activity with a RouterController loaded by RouterStandin.
 * Before that, start fills the router's Email page with SMTP values so the mail page has settings
 * to send. The test ticks the wireless warning, opens the mail page and presses the test button.
 * It polls until the router records a mail and the result dialog shows. A final rebootRouter saves
 * the notification, which is checked as log_wirelesswarn on the router's Logopt page.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.router.RouterController;
import com.drarano.mydlink.lite20.R;
import standin.DeviceRouterPages;
import ui.dialog.AbstractDialogFactory;
import ui.router.NotifySettingFragment;

/**
 * Router notifications and mail alerts (issue 9 job 4): a notification switched on is saved to the router; the mail
 * page sends a test mail through the router.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterMailTest {
    /**
     * Static so the no-argument Host can give the controller loaded in start to the fragment.
     */
    static RouterController controller;

    /** Hosts the notification page the way the router status page opens it: the loaded router controller in the host's data. */
    public static class Host extends AbstractDialogFactory {
        @Override
        protected Fragment createInitialFragment() {
            getDataManager().put("id_router_ctrl", controller);
            return new NotifySettingFragment();
        }
    }

    private RouterStandin routerStandin;
    private DeviceRouterPages router;

    @Before
    public void start() throws Exception {
        routerStandin = new RouterStandin();
        router = routerStandin.router;
        // The Email page is filled before startLoaded so that the controller's first load already
        // reads these values.
        Map<String, String> mail = router.pages.get("Email");
        mail.put("smtp_email_addr", "ann@example.com");
        mail.put("smtp_email_from_email_addr", "home.router@gmail.com");
        mail.put("smtp_email_server_addr", "smtp.gmail.com");
        mail.put("smtp_email_pass", "mail-pw");
        controller = routerStandin.startLoaded();
    }

    @After
    public void stop() {
        routerStandin.server.stop();
    }

    @Test
    public void notificationIsSavedAndATestMailGoesOut() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.findViewById(R.id.wirelessWarnRow).performClick();
        assertTrue(((CheckBox) host.findViewById(R.id.wirelessWarnCheck)).isChecked());

        host.findViewById(R.id.emailRow).performClick();
        host.findViewById(R.id.settings_mail_sender_test_button).performClick();
        // The test mail goes out asynchronously. Up to 200 rounds of 50 ms, each idling the main
        // looper, wait for the router's mails list to get an entry.
        for (int i = 0; i < 200 && router.mails.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("smtp.gmail.com", router.mails.get(0).get("smtp_email_server_addr"));
        // The result dialog appears after the mail is recorded, so a second wait of up to 100
        // rounds waits for it to show.
        for (int i = 0; i < 100 && !ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(host.getString(R.string.test_mail_passed), message.getText().toString());

        assertTrue(controller.rebootRouter(true));   // the status page's save-and-reboot
        // The router's Logopt page stores the switched-on notification as the string 1.
        assertEquals("1", router.pages.get("Logopt").get("log_wirelesswarn"));
    }
}
