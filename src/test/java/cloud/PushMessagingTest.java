/*
 * Feeds messages and a new token to the push messaging service, then checks what reaches the user
 * and the cloud server. A message becomes a notification while the main screen flag is off, and a
 * broadcast of ACTION_PUSH_MESSAGE while it is on. A new token re-registers the saved account's
 * push items on the server. The main flag is static state, so setup and teardown both clear it.
 */
package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drarano.mydlink.fcm.FcmMessagingService;
import com.drarano.mydlink.lite20.LiteUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.openapi.UserAccount;
import app.session.SessionManager;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    Application app;
    CloudServer server;
    FcmMessagingService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Cloud.start(app);
        LiteUtils.setMainFlag(false); // no main screen left running by another test
        // Sets openState true in the push preferences before the service is built.
        app.getSharedPreferences("mydlink_fcm", 0).edit().putBoolean("openState", true).commit();
        service = Robolectric.buildService(FcmMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        LiteUtils.setMainFlag(false);
        server.stop();
    }

    /**
     * Builds a message whose data holds the text under msg and a number under num; the number
     * becomes the notification id checked below.
     */
    static RemoteMessage push(String msg, String num) {
        Bundle data = new Bundle();
        data.putString("msg", msg);
        data.putString("num", num);
        return new RemoteMessage(data);
    }

    @Test
    public void aPushBecomesANotificationOrABroadcastWhileTheMainScreenRuns() {
        service.onMessageReceived(push("Motion detected", "4711"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id given in num, here 4711.
        Notification n = shadowOf(nm).getNotification(4711);
        assertNotNull(n);
        assertEquals("Motion detected", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With the main flag on, the next message must post no notification. It must instead be
        // the last broadcast sent, carrying msg and num as extras.
        LiteUtils.setMainFlag(true);
        service.onMessageReceived(push("Sound detected", "4712"));
        assertNull(shadowOf(nm).getNotification(4712));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(SessionManager.ACTION_PUSH_MESSAGE, last.getAction());
        assertEquals("Sound detected", last.getStringExtra("msg"));
        assertEquals("4712", last.getStringExtra("num"));
    }

    @Test
    public void aNewTokenMovesThePushRegistrations() throws Exception {
        CloudServer.Account account = server.addAccount("ann@example.com", "secret1");
        server.setPush(account, "cam1", "oldTok", 1);
        server.setPush(account, "cam2", "otherPhone", 1);
        // The old token and the saved credentials give the token change an account and a previous
        // token to work from.
        app.getSharedPreferences("mydlink_fcm", 0).edit().putString("fcm_token", "oldTok").commit();
        UserAccount saved = new UserAccount();
        saved.setLoginName("ann@example.com");
        saved.setPassword("secret1");
        new SessionManager().writeData(app, "id_user_data", saved);

        service.onNewToken("newTok");
        // Waits for the server to hold a third item, the new token's registration.
        Cloud.await(() -> account.push.size() == 3);

        StringBuilder items = new StringBuilder();
        for (CloudServer.PushItem p : account.push) {
            items.append(p.deviceId).append('/').append(p.token).append('=').append(p.state).append(' ');
        }
        // The old token's item is turned off, and a new item for the same camera is added with
        // newTok; the item of another phone's token is left as it was.
        assertEquals("cam1/oldTok=0 cam2/otherPhone=1 cam1/newTok=1 ", items.toString());
    }
}
