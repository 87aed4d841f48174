/*
 * Runs the playback pages in a host activity against a local DeviceServer that serves a card with
 * two clips on two days. start() registers CameraCommands for the camera's uid in
 * ComponentRegistry and points them at the server's port. Host hands the CameraData to the first
 * fragment. Each test taps through days, hours, clips or settings and polls with waitFor between
 * steps. The tests check the bytes played, the value the camera received, or an empty day list
 * with a dialog.
 */
package playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import app.camera.CameraCommands;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.Device;
import app.device.DeviceModel;
import app.net.ServerConfig;
import app.playback.PlaybackClipListFragment;
import app.playback.PlaybackFragment;
import app.playback.PlaybackFragment2;
import app.playback.PlaybackSettingFragment;
import app.playback.PlaybackTimeFragment;
import camera.connection.ComponentRegistry;
import standin.DevicePlaybackPages;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/** SD-card playback: the recording days on the camera's card, read from the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdCardPlaybackTest {
    /**
     * Static because Robolectric builds Host with no arguments; it is set in start() before any
     * activity is built.
     */
    static CameraData camera;

    public static class Host extends AbstractDialogFactory {
        @Override
        protected void onCreate(Bundle state) {
            getDataManager().put("id_camera_data", camera);
            super.onCreate(state);
        }

        @Override
        protected Fragment createInitialFragment() { return new PlaybackFragment(); }
    }

    private DeviceServer device;
    private DevicePlaybackPages card;

    @Before
    public void start() throws Exception {
        device = new DeviceServer(0);
        // install registers the playback pages on the server before start() runs.
        card = DevicePlaybackPages.install(device);
        device.start();
        card.addClip("20261213", "08", "20261213_080000", 2048);
        card.addClip("20261214", "10", "20261214_101500", 4096);
        // Double-brace initialisers fill fields in anonymous subclasses. CameraCapability is an
        // inner class of Device, so it needs a Device instance.
        camera = new CameraData() {{
            cameraInfo = new CameraInfo() {{ uid = "B0C554112233"; user = "admin"; capability = new Device().new CameraCapability(); }};
        }};
        ServerConfig config = new ServerConfig();
        config.host = "127.0.0.1";
        config.port = device.port();
        config.protocol = ServerConfig.Protocol.ONLY_HTTP;
        config.username = "admin";
        CameraCommands commands = new CameraCommands(config, DeviceModel.NIPCA);
        commands.setChannel(device.port());
        // The key must equal cameraInfo.uid above, otherwise a lookup by this camera's uid would
        // not reach these commands.
        ComponentRegistry.getInstance().register("B0C554112233", commands);
    }

    @After
    public void stop() {
        device.stop();
    }

    /**
     * Runs up to 200 rounds of a 25 ms sleep, about 5 s in all. Each round also advances the main
     * looper's clock by 25 ms, so posts with a delay run as well as due ones. It does not fail on
     * timeout.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
        }
    }

    @Test
    public void aClipOfADayIsDownloadedFromTheCardAndPlayed() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ListView days = host.findViewById(res.ViewIds.dateList);
        // Two days are expected, one per addClip call.
        waitFor(() -> days.getAdapter() != null && days.getAdapter().getCount() == 2);
        TextView first = (TextView) days.getAdapter().getView(0, null, days).findViewById(res.ViewIds.dateItemTitle);
        // The later day, added second, is expected at the top.
        assertEquals("2026-12-14", first.getText().toString());

        days.performItemClick(null, 0, 0);
        // The later day holds one clip, at hour 10, so one hour row is expected.
        waitFor(() -> host.getCurrentFragment() instanceof PlaybackTimeFragment && hours(host) != null && hours(host).getAdapter() != null && hours(host).getAdapter().getCount() == 1);
        hours(host).performItemClick(null, 0, 0);
        waitFor(() -> host.getCurrentFragment() instanceof PlaybackClipListFragment && host.getCurrentFragment().getView() != null && clips(host).getAdapter() != null
                && clips(host).getAdapter().getCount() > clips(host).getHeaderViewsCount());
        ListView clips = clips(host);
        // The first clip row sits just after the header views.
        clips.performItemClick(null, clips.getHeaderViewsCount(), 0);
        waitFor(() -> host.getCurrentFragment() instanceof PlaybackFragment2);

        // The player receives the download as a file URI string, read back here through Paths.
        String file = host.getCurrentFragment().getArguments().getString("file");
        byte[] played = Files.readAllBytes(Paths.get(URI.create(file)));
        // The key is day/hour/name.mp4 of the clip added with size 4096.
        assertArrayEquals(card.files.get("20261214/10/20261214_101500.mp4"), played);
    }

    static ListView hours(Host host) {
        // Returns null until the fragment's view exists, so the wait condition can ask before the
        // page is built.
        return host.getCurrentFragment().getView() == null ? null : host.getCurrentFragment().getView().findViewById(app.res.ViewIds.time_list);
    }

    static ListView clips(Host host) {
        // There is no null guard here; the wait condition checks getView() first and
        // short-circuits.
        return host.getCurrentFragment().getView().findViewById(com.drarano.mydlink.R.id.list_clips);
    }

    @Test
    public void stoppingRecordingWhenTheCardIsFullIsSentToTheCamera() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ListView days = host.findViewById(res.ViewIds.dateList);
        waitFor(() -> days.getAdapter() != null && days.getAdapter().getCount() == 2);
        host.findViewById(res.ViewIds.settingLayout).performClick();
        waitFor(() -> host.getCurrentFragment() instanceof PlaybackSettingFragment && settings(host) != null
                && settings(host).getAdapter() != null && settings(host).getAdapter().getCount() > 2);
        ListView list = settings(host);
        // Builds and clicks the second row after the headers; the wait above requires more than
        // two rows.
        list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(app.ids.ViewIds.checkbox_disabled).performClick();
        // Polls until the server records recycle as "0" after the checkbox click.
        waitFor(() -> "0".equals(card.recycle));
        assertEquals("0", card.recycle);
    }

    @Test
    public void anUnusableCardShowsNoDaysAndAsksToInitialiseIt() throws Exception {
        // Set before the activity is built, so the first card read already sees this status.
        card.status = "invalid";
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        ListView days = host.findViewById(res.ViewIds.dateList);
        // Passes if either no adapter was set or the adapter is empty.
        assertTrue(days.getAdapter() == null || days.getAdapter().getCount() == 0);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    static ListView settings(Host host) {
        return host.getCurrentFragment().getView() == null ? null
                : host.getCurrentFragment().getView().findViewById(app.resource2.Ids.scrollList);
    }
}
