/*
 * Tests one camera's cloud recording pages against a local cloud server. Setup gives the server an
 * account whose camera has two events and one saved clip. It points the app's API server
 * preference at the server and builds the static nvr and bindings for that account. Host stores
 * these and pageIndex before creating the page router fragment. Each test sets pageIndex to choose
 * a page, then reads views from the "NvrPageTab" fragment.
 */
package playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.cloud.CloudNvrData;
import app.model.TaskDetail;
import app.openapi.OpenApiHelper;
import app.openapi.UserAccount;
import app.sylelix.ui.NvrEventListFragment;
import app.sylelix.ui.NvrPageRouterFragment;
import com.drarano.mydlink.service.GetEventService;
import standin.CloudServer;
import ui.dialog.AbstractDialogFactory;

/** Cloud recordings: the NVR pages of a camera, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudRecordingTest {
    /**
     * Static so Host, which Robolectric constructs itself, can read them in onCreate; each test's
     * setup replaces them.
     */
    static CloudNvrData nvr;
    static List<CloudNvrData.DeviceBinding> bindings;
    /**
     * Chooses the page the router opens; the tests use 1002 for events and 3002 for clips, and it
     * must be set before Host is built.
     */
    static int pageIndex = 1002;

    public static class Host extends AbstractDialogFactory {
        @Override
        protected void onCreate(Bundle state) {
            // Stored before super.onCreate so they are present when the base class's creation
            // runs.
            getDataManager().put("CloudNVRDataDef", nvr);
            getDataManager().put("NvrDevices", bindings);
            getDataManager().put(NvrPageRouterFragment.pageIndexKey, pageIndex);
            super.onCreate(state);
        }

        @Override
        protected Fragment createInitialFragment() { return new NvrPageRouterFragment(); }
    }

    CloudServer cloud;

    @Before
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        cloud = new CloudServer(0);
        cloud.start();
        // Points the stored API server address at the local server.
        context.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit()
                .putString("id_api_server", cloud.baseUrl()).commit();
        CloudServer.Account account = cloud.addAccount("a@example.com", "pw");
        account.accessToken = "token-1";
        CloudServer.Device camera = cloud.addDevice(account, "30012345", "B0C554112233", "DCS-8000LH", "Hall");
        camera.cloudRecording = true;
        long now = System.currentTimeMillis();
        // Two events, an hour and half an hour ago; the events test expects both rows to read
        // "Hall".
        camera.events.add(Map.of("startTime", now - 3600000L, "retryCount", 256, "eventName", "motion", "userId", "Hall", "duration", 30000L));
        camera.events.add(Map.of("startTime", now - 1800000L, "retryCount", 512, "eventName", "sound", "userId", "Hall", "duration", 20000L));
        // The clip URL holds the camera number and a start and end 30 s apart, two hours ago; the
        // thumbnail and stream add .jpg and .mp4.
        String clip = cloud.baseUrl() + "/clip/30012345/" + (now - 7200000L) + "-" + (now - 7170000L);
        // The grid is expected to show the category, "Front door", rather than the "clip-1" title.
        camera.clips.add(Map.of("icon", clip + ".jpg", "title", "clip-1", "category", "Front door", "duration", 30,
                "timestamp", now - 7200000L, "items", List.of(now - 7200000L, now - 7170000L),
                "state", 1, "stream", clip + ".mp4"));

        UserAccount user = new UserAccount();
        user.setUserToken("token-1");
        user.setApiSite(cloud.baseUrl());
        OpenApiHelper api = new OpenApiHelper(context, OpenApiHelper.AppEdition.LITE_RETAIL);
        api.setAccount(user);
        // The event service is created but not started; its binder is wrapped in a Messenger for
        // the NVR data.
        GetEventService service = Robolectric.buildService(GetEventService.class).create().get();
        nvr = new CloudNvrData();
        nvr.setOpenApiHelper(api);
        nvr.setMessenger(new Messenger(service.onBind(new Intent())));
        CloudNvrData.DeviceBinding binding = new CloudNvrData.DeviceBinding();
        binding.info = new TaskDetail();
        // The binding is named with the camera's number, which matches the device added to the
        // server.
        binding.info.setName("30012345");
        bindings = new ArrayList<>(List.of(binding));
        nvr.bindings = bindings;
    }

    @After
    public void stop() {
        cloud.stop();
    }

    /**
     * Up to 300 rounds of sleeping 20 ms then running the main looper 20 ms ahead, about 6 s;
     * unlike the base class's waitFor it ends without a final idle and never fails by itself.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    @Test
    public void theEventsTabListsTheCamerasCloudEvents() throws Exception {
        pageIndex = 1002;
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The tab host appears only after the router fragment has loaded its page.
        waitFor(() -> host.findViewById(android.R.id.tabhost) != null);
        TabHost tabs = host.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        waitFor(() -> eventNames(host).size() == 2);
        assertEquals(List.of("Hall", "Hall"), eventNames(host));
    }

    @Test
    public void theClipsTabShowsTheSavedClipsWithTheirFetchedThumbnails() throws Exception {
        pageIndex = 3002;
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        waitFor(() -> clipTitles(host).size() == 1 && thumbnail(host) != null);
        assertEquals(List.of("Front door"), clipTitles(host));
        // The fetched image is expected to be 320 pixels wide.
        assertEquals(320, thumbnail(host).getWidth());
    }

    /** The first clip cell's picture once its thumbnail arrived (null while it shows the placeholder). */
    static android.graphics.Bitmap thumbnail(Host host) {
        // Builds a fresh view for cell 0 from the adapter instead of reading a laid-out child, so
        // it works before the grid has drawn.
        GridView grid = host.getFragmentManager().findFragmentByTag("NvrPageTab").getView().findViewById(com.drarano.mydlink.R.id.clipGrid);
        android.graphics.drawable.Drawable d = ((ImageView) grid.getAdapter().getView(0, null, grid).findViewById(app.res3.ViewIds.itemImage)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    static List<String> clipTitles(Host host) {
        List<String> titles = new ArrayList<>();
        Fragment f = host.getFragmentManager().findFragmentByTag("NvrPageTab");
        // Yields an empty list while the tab fragment, its view, the grid or its adapter is
        // missing, so waitFor can poll it from the start.
        android.widget.GridView grid = f == null || f.getView() == null ? null : f.getView().findViewById(com.drarano.mydlink.R.id.clipGrid);
        if (grid == null || grid.getAdapter() == null) return titles;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            android.view.View cell = grid.getAdapter().getView(i, null, grid);
            titles.add(((android.widget.TextView) cell.findViewById(app.res3.ViewIds.itemTitle)).getText().toString());
        }
        return titles;
    }

    /** The event rows' names, newest first (date header rows left out). */
    static List<String> eventNames(Host host) {
        List<String> names = new ArrayList<>();
        ListView list = events(host);
        if (list == null || list.getAdapter() == null) return names;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // View type 0 marks event rows.
            if (list.getAdapter().getItemViewType(i) == 0) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                names.add(((android.widget.TextView) row.findViewById(app.res3.ViewIds.N0)).getText().toString());
            }
        }
        return names;
    }

    static ListView events(Host host) {
        Fragment f = host.getFragmentManager().findFragmentByTag("NvrPageTab");
        if (f == null || f.getView() == null) return null;
        return f.getView().findViewById(app.res3.ViewIds.M);
    }
}
