/*
 * Checks that a push message for a camera is turned into a notification whose tap opens that
 * camera's live page. After sign-in and enabling pushes in the "mydlink_gcm" preferences, a
 * receive intent carrying the message text and the camera's mydlink number is delivered to
 * GCMIntentService. The test waits for a notification keyed by the device id, then builds
 * MainActivityForPhone from the notification's saved intent and waits for CamlivePage.
 */
package older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drarano.mydlink.GCMIntentService;
import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlink.gui.component.PageContainer;
import com.drarano.mydlink.gui.page.CamlivePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push: a camera's message becomes a notification whose tap opens that camera. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends OlderStandins {

    @Test
    public void aMessageBecomesANotificationThatOpensTheCamera() throws Exception {
        DeviceListTest.signedIn();
        // Turns the push switch on before delivery, so the service has a stored state to read.
        context().getSharedPreferences("mydlink_gcm", Context.MODE_PRIVATE).edit().putBoolean("openState", true).commit();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("msg", "Motion detected").putExtra("num", String.valueOf(camera.deviceId));
        // The service is created and then given the push through startCommand, as the platform
        // would start it.
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(camera.deviceId) != null);
        Notification n = shadowOf(nm).getNotification(camera.deviceId);
        assertNotNull(n);
        assertEquals("Motion detected", n.tickerText.toString());

        // Reads the intent wrapped in the notification's PendingIntent, which is what a tap would
        // launch.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivityForPhone.class.getName(), open.getComponent().getClassName());
        // The activity is built from that intent by hand; Robolectric does not launch it on its
        // own.
        MainActivityForPhone a = Robolectric.buildActivity(MainActivityForPhone.class, open).setup().get();
        PageContainer pages = a.findViewById(R.id.device_list_container);
        waitFor(() -> pages.peekView() instanceof CamlivePage);
        assertTrue(pages.peekView() instanceof CamlivePage);
    }
}
