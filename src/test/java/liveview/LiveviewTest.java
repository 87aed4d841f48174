/*
 * Drives LiveviewFragment inside a Robolectric activity against a local DeviceServer. Each test
 * builds a CameraData for the server's device and stores it in the static camera field, then
 * builds Host, whose first fragment reads that field. Tunnel traffic reaches the server because
 * start writes the server's port into the tunnel settings before TunnelManager is made. Tests poll
 * with waitFor, which also advances the main looper. They then check what the server received, the
 * files written to the pictures folder, dialogs, toasts and view visibility. stop shuts the server
 * and drops the player kept under the camera's uid.
 */
package liveview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import android.content.ComponentName;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.view.TextureView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowToast;

import app.device.CameraData;
import app.device.CameraDevice;
import app.device.Device;
import app.device.DeviceModel;
import app.device.RecordSettings;
import app.liveview.LiveviewFragment;
import app.tunnel.TunnelManager;
import camera.connection.PlayerRegistry;
import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.recordLib.RecordService;
import res.ViewIds;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/** Live view of one camera: video through a tunnel from the device stand-in, a snapshot, night mode written to the camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveviewTest {
    /**
     * Host reads this when its activity is built, so each test must assign it before
     * buildActivity; RelayTest assigns it the same way.
     */
    static CameraData camera;

    /**
     * Activity host whose first fragment is a LiveviewFragment for the current camera. liveview
     * keeps that fragment so a test can call its onClick directly.
     */
    public static class Host extends AbstractDialogFactory {
        LiveviewFragment liveview;

        @Override
        protected Fragment createInitialFragment() { return liveview = new LiveviewFragment(camera); }
    }

    private DeviceServer device;
    private File pictures;
    private TunnelManager tunnels;

    @Before
    public void start() throws Exception {
        // The port the server actually listens on is read back through device.port() below.
        device = new DeviceServer(0).start();
        Application app = RuntimeEnvironment.getApplication();
        // Points the tunnel at this server. commit writes synchronously, and TunnelManager is
        // built only afterwards, so the address is in place whenever the setting is read.
        app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                .putString("TunnelServer", "127.0.0.1:" + device.port()).commit();
        tunnels = new TunnelManager(app);
        // The snapshot and clip tests list this folder. mkdirs makes sure it exists, because
        // File.list returns null for a missing folder and the waitFor lambda would then throw.
        pictures = new File(Environment.getExternalStorageDirectory(), "Pictures/mydlink");
        pictures.mkdirs();
    }

    /** The camera as the device list hands it to live view; remote says whether it is reachable as a mydlink device. */
    private CameraData camera(final boolean remote) {
        // uid and mac are both the MAC without colons, which is also the key stop uses to
        // unregister the player.
        final CameraDevice cam = new CameraDevice() {{ uid = device.mac.replace(":", ""); remoteAccess = remote; }};
        cam.setDeviceId(String.valueOf(device.deviceId));
        cam.setMac(device.mac.replace(":", ""));
        cam.setModel(DeviceModel.NIPCA);
        cam.setDeviceType(Device.DeviceType.CAMERA_DEVICE);
        cam.setPassword(device.password);
        // capability and featureCapability are set to the same object.
        cam.capability = new Device().new CameraCapability();
        cam.featureCapability = cam.capability;
        // The CameraData shares the test's TunnelManager, so the fragment's tunnel goes through
        // the address written in start.
        return new CameraData() {{
            this.device = cam;
            cameraInfo = cam;
            recordSettings = new RecordSettings();
            tunnelManager = tunnels;
        }};
    }

    @After
    public void stop() {
        device.stop();
        PlayerRegistry.getInstance().unregister(device.mac.replace(":", ""));   // live view keeps its player while open
    }

    /**
     * Polls done up to 300 times. Each round sleeps 20 ms of real time for background threads and
     * advances the paused main looper by 50 ms, so a full wait sleeps 300 × 20 ms = 6 s and moves
     * the looper on 300 × 50 ms = 15 s. It returns without failing on timeout, leaving the asserts
     * that follow to report it.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void videoPlaysThroughTheTunnelThenSnapshotAndNightMode() throws Exception {
        camera = camera(true);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        LiveviewFragment live = host.liveview;
        MediaView surface = ((com.drarano.mydlink.fragment.view.MydlinkCamPlayer) host.findViewById(ViewIds.camPlayer)).getSurfaceView();
        View record = host.findViewById(ViewIds.recordIcon);
        // All three must hold at once: the video request reached the server, the surface is ready
        // and the record icon is gone.
        waitFor(() -> device.requests.contains("GET /video/mjpg.cgi") && surface.isReady() && record.getVisibility() == View.GONE);
        assertTrue(device.requests.toString(), device.requests.contains("GET /video/mjpg.cgi"));
        assertTrue(surface.isReady());
        assertEquals("once MJPEG video plays, clip recording (H.264 only) is hidden", View.GONE, record.getVisibility());
        View controls = host.findViewById(ViewIds.mainFlipper);
        host.findViewById(ViewIds.camPlayer).performClick();          // a tap on the video hides the controls, the next shows them
        assertEquals(View.GONE, controls.getVisibility());
        host.findViewById(ViewIds.camPlayer).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());

        host.findViewById(ViewIds.arrowDownIcon).performClick();      // the snapshot control
        // The name must be the device id, an underscore, a yyyy-MM-dd date, an underscore, an
        // HH-mm-ss time and .jpg, and exactly one such file must exist.
        waitFor(() -> pictures.list().length > 0);
        String[] shots = pictures.list();
        assertEquals(1, shots.length);
        assertTrue(shots[0], shots[0].matches(device.deviceId + "_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));

        // The fragment's onClick is called directly with the night-mode view, and the server's
        // /config/icr.cgi page must then hold mode night.
        live.onClick(host.findViewById(ViewIds.nightMode1));            // night mode on
        waitFor(() -> "night".equals(device.page("/config/icr.cgi").get("mode")));
        assertEquals("night", device.page("/config/icr.cgi").get("mode"));
    }

    @Test
    public void aCameraWithoutRemoteAccessOffersTheFirmwareUpdateInsteadOfVideo() throws Exception {
        // With remoteAccess false, a dialog must show and the server must never see the video
        // request.
        camera = camera(false);
        Robolectric.buildActivity(Host.class).setup().get();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertTrue(device.requests.toString(), !device.requests.contains("GET /video/mjpg.cgi"));
    }

    @Test
    public void aStreamThatCannotBeOpenedEndsInTheConnectionFailedDialog() throws Exception {
        // The camera copies the server's current password here; the next line changes it on the
        // server only, so the two no longer match.
        camera = camera(true);
        device.password = "secret";                                   // the app holds no password for it
        Robolectric.buildActivity(Host.class).setup().get();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.Dialog failed = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(failed != null && failed.isShowing());
        // The dialog's window is searched for any view whose text contains the connection-failed
        // message.
        String message = RuntimeEnvironment.getApplication().getString(res.StringRes.connection_failed_message);
        java.util.ArrayList<View> shown = new java.util.ArrayList<>();
        failed.getWindow().getDecorView().findViewsWithText(shown, message, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(message, !shown.isEmpty());
        assertTrue(device.requests.toString(), !device.requests.contains("GET /video/mjpg.cgi"));
    }

    /** The host's TextureView has no surface until drawn by hardware; this one has one, as on a device. */
    @Implements(TextureView.class)
    public static class LiveSurface extends ShadowTextureView {
        /**
         * One texture per shadowed view, returned on every call, so the player finds a surface
         * without any drawing.
         */
        private final SurfaceTexture texture = new SurfaceTexture(0);

        @Implementation
        protected SurfaceTexture getSurfaceTexture() {
            return texture;
        }
    }

    /** An H.264 camera: Annex-B NAL units, each frame a key frame led by the SPS and PPS, twenty frames a second. */
    private void h264Camera() {
        // The stream_info page advertises H.264 as profile 1, at the route added below.
        device.page("/config/stream_info.cgi").put("vprofile1", "H.264");
        device.page("/config/stream_info.cgi").put("vprofileurl1", "/video/ACVS-H264.cgi");
        // The handler writes frames until a write throws, which ends it through the catch once the
        // connection is gone.
        device.route("/video/ACVS-H264.cgi", ex -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int frame = 0; ; frame++) {
                    out.write(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0x95, (byte) 0xa0, 0x50, 0x7c, 0x40});
                    out.write(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80});
                    byte[] nal = new byte[300];
                    // Bytes 0 to 3 are 0, 0, 0, 1, the same start code that leads the two arrays
                    // above.
                    nal[3] = 1;
                    nal[4] = 0x65;
                    // Filler is (frame + i) | 0x10, since + binds tighter than |. The 0x10 bit
                    // keeps every filler byte nonzero, so no 0, 0, 1 start code can appear inside
                    // it, and the frame number makes each frame's bytes differ. For frame 0 and i
                    // = 5 this gives 0x15.
                    for (int i = 5; i < nal.length; i++) nal[i] = (byte) (frame + i | 0x10);
                    out.write(nal);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception gone) {
                // the app closed the stream
            }
        });
    }

    @Test
    @Config(shadows = LiveSurface.class)
    public void aClipRecordedInLiveViewIsSavedAsMp4() throws Exception {
        h264Camera();
        Application app = RuntimeEnvironment.getApplication();
        RecordService service = Robolectric.setupService(RecordService.class);     // the host binds no service by itself
        // bindService for RecordService then connects to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class), service.onBind(null));
        camera = camera(true);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TextView counter = host.findViewById(ViewIds.subStatusText);
        // Recording starts only once the player reports playing.
        waitFor(() -> ((MydlinkCamPlayer) host.findViewById(ViewIds.camPlayer)).getSurfaceView().isPlaying());
        // Raw frames are written into this folder as .h264 files, and the wait needs at least one
        // nonempty file.
        File recording = new File(app.getFilesDir(), "mydlink");
        host.findViewById(ViewIds.recordIcon).performClick();      // record
        // The counter is compared as text. Its fixed format, with two leading spaces and
        // zero-padded fields, orders like the time it shows, so "  00:03" passes and "  00:01"
        // does not.
        waitFor(() -> recording.listFiles((dir, name) -> name.endsWith(".h264") && new File(dir, name).length() > 0).length > 0
                && counter.getText().toString().compareTo("  00:02") >= 0);   // recorded frames written, two seconds counted
        host.findViewById(ViewIds.recordIcon).performClick();      // stop
        // After stop, the wait ends when the first toast appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        File[] clips = pictures.listFiles();
        assertEquals(1, clips.length);
        // Exactly one MP4 named after the device id is expected, and the toast must give the saved
        // title, " : " and that file's full path.
        assertTrue(clips[0].getName(), clips[0].getName().matches(device.deviceId + "_[-_\\d]+\\.mp4") && clips[0].length() > 0);
        assertEquals(app.getString(recorder.ResStrings.savedTitle) + " : " + clips[0].getPath(), ShadowToast.getTextOfLatestToast());
        // This wait is expected to run its full length; it gives a late second toast time to
        // appear, and the count must still be 1.
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertEquals("no second join reports an error", 1, ShadowToast.shownToastCount());
    }
}
