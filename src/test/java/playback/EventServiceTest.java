/*
 * Drives the event service through its Messenger. The test builds the service, registers a reply
 * handler on the main looper, sends an account and a query, then polls until the expected reply
 * codes arrive. Results are read back from a new EventDatabase on the same application context, so
 * the checks see what the service wrote. One test goes through a local CloudServer seeded with two
 * events. The other goes through a local router server seeded with three recordings.
 */
package playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.drarano.mydlink.service.GetEventService;

import eventdb.EventDatabase;
import eventdb.EventItem;
import eventdb.TimelineItem;
import standin.CloudServer;
import standin.DevicePlaybackPages;
import standin.StandinServer;

/** The event service fetches a device's cloud events and recorded spans, or a router's local ones, into the event store. */
@RunWith(RobolectricTestRunner.class)
public class EventServiceTest {
    /**
     * Rebuilt by start() before each test and stopped by stop(), so each test gets its own server.
     */
    private CloudServer cloud;
    /**
     * Holds the reply what-codes, added on the main looper by the client handler from bind();
     * waitUntil polls this list. JUnit builds a new instance per test, so the list starts empty
     * each time.
     */
    private final List<Integer> replies = new ArrayList<>();

    @Before
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        cloud = new CloudServer(0);
        cloud.start();
        // commit() writes synchronously, so the server URL is stored before the service is built.
        context.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit()
                .putString("id_api_server", cloud.baseUrl()).commit();
        CloudServer.Account account = cloud.addAccount("a@example.com", "pw");
        account.accessToken = "token-1";
        CloudServer.Device camera = cloud.addDevice(account, "30012345", "B0C554112233", "DCS-8000LH", "Hall");
        // The assertions expect this later event (retryCount 512) first in the store. The earlier
        // event's startTime plus its duration, 1765700000000 + 30000, is the end the last span
        // must have.
        camera.events.add(Map.of("startTime", 1765700000000L, "retryCount", 256, "eventName", "motion", "userId", "Hall", "duration", 30000L));
        camera.events.add(Map.of("startTime", 1765700600000L, "retryCount", 512, "eventName", "sound", "userId", "Hall", "duration", 20000L));
    }

    @After
    public void stop() {
        cloud.stop();
    }

    /**
     * Message.obtain(null, what) leaves the target empty, and Messenger.send delivers the message
     * to the service's handler. replyTo may be null where no reply is collected.
     */
    private void send(Messenger service, int what, Bundle data, Messenger replyTo) throws Exception {
        Message m = Message.obtain(null, what);
        m.setData(data);
        m.replyTo = replyTo;
        service.send(m);
    }

    /** Starts the service and registers a client that keeps the replies' codes. */
    private Messenger bind() throws Exception {
        // create() runs the service's onCreate before onBind hands out its binder.
        GetEventService service = Robolectric.buildService(GetEventService.class).create().get();
        Messenger messenger = new Messenger(service.onBind(new Intent()));
        // The handler is bound to the main looper, so replies are recorded only when waitUntil
        // idles that looper.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        });
        // Code 11 carries the client as replyTo; without it, replies would not reach the list.
        send(messenger, 11, new Bundle(), client);
        return messenger;
    }

    /**
     * Polls up to 400 times with 20 ms sleeps, about 8 s of real time, and idles the main looper
     * each round so queued replies are handled. It returns silently on timeout and leaves the
     * failure to the assertions that follow.
     */
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aDevicesCloudEventsAndSpansLandInTheEventStore() throws Exception {
        Messenger messenger = bind();
        Bundle account = new Bundle();
        account.putString("UserToken", "token-1");
        account.putString("ApiSite", cloud.baseUrl());
        // The token matches the account.accessToken set in start(), and ApiSite points at the
        // local server.
        send(messenger, 18, account, null);
        Bundle query = new Bundle();
        query.putString("MydlinkID", "30012345");
        query.putInt("EventType", 0);
        query.putLong("StartTime", 1765699000000L);
        query.putLong("EndTime", 1765701000000L);
        send(messenger, 13, query, null);
        EventDatabase store = new EventDatabase(RuntimeEnvironment.getApplication());
        // Reply 37 alone is not enough to wait for. The loop also waits until every stored event
        // has a non-empty local path, because the snapshot files are checked below.
        waitUntil(() -> replies.contains(37) && store.queryEvents("30012345", 0, 0, false).stream().noneMatch(e -> ((EventItem) e).getLocalPath().isEmpty()));

        List events = store.queryEvents("30012345", 0, 0, false);
        assertEquals(2, events.size());
        // Index 0 holds the later event, retryCount 512, so the list is expected newest first.
        assertEquals(512, ((EventItem) events.get(0)).getDeviceInfo().getRetryCount());
        // Each event's snapshot was fetched from the stand-in and saved beside the store.
        assertTrue(new File(((EventItem) events.get(0)).getLocalPath()).length() > 0);
        List spans = store.getTimelines("30012345", 0, 0, false);
        assertEquals(2, spans.size());
        // The last span ends at 1765700000000 + 30000 = 1765700030000, the motion event's
        // startTime plus its duration.
        assertEquals(1765700000000L + 30000L, ((TimelineItem) spans.get(spans.size() - 1)).getEndTime());
    }

    @Test
    public void aRoutersLocalRecordingsOfACameraLandInTheEventStore() throws Exception {
        StandinServer router = new StandinServer(0);
        DevicePlaybackPages pages = DevicePlaybackPages.install(router);
        pages.loginPassword = "pw";
        // Each array holds a start second, an end second and a third value that the retryCount
        // check expects back (2 for the second recording). The third recording starts at
        // 1765800000 s = 1765800000000 ms, past EventTo, so only two events are expected.
        pages.recordings.put("30012345", List.of(new long[] {1765700000L, 1765700030L, 1},
                new long[] {1765700600L, 1765700620L, 2}, new long[] {1765800000L, 1765800010L, 1}));
        router.start();
        // The finally block stops the router even if the wait throws.
        try {
            Messenger messenger = bind();
            Bundle query = new Bundle();
            query.putString("MydlinkID", "30012345");
            query.putInt("EventType", 993);
            // Unlike the cloud query, this one sends EventFrom and EventTo plus the router's
            // address, port and login.
            query.putLong("EventFrom", 1765699000000L);
            query.putLong("EventTo", 1765701000000L);
            query.putString("RouterIP", "127.0.0.1");
            query.putInt("RouterPort", router.port());
            query.putString("RouterID", "admin");
            query.putString("RouterPassword", "pw");
            send(messenger, 13, query, null);
            waitUntil(() -> replies.contains(31));
        } finally {
            router.stop();
        }

        EventDatabase store = new EventDatabase(RuntimeEnvironment.getApplication());
        List events = store.queryEvents("30012345", 0, 0, true);
        assertEquals(2, events.size());
        // The recording that starts at 1765700600 s comes back in milliseconds, 1765700600000, and
        // first in the list.
        assertEquals(1765700600000L, ((EventItem) events.get(0)).getDeviceInfo().getStartTime());
        assertEquals(2, ((EventItem) events.get(0)).getDeviceInfo().getRetryCount());
        List spans = store.getTimelines("30012345", 0, 0, true);
        assertEquals(2, spans.size());
        // End second 1765700030 times 1000 gives 1765700030000 for the earliest span, which sits
        // last.
        assertEquals(1765700030000L, ((TimelineItem) spans.get(spans.size() - 1)).getEndTime());
    }
}
