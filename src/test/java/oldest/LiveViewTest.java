package oldest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.ui.CameraListActivity;
import com.drarano.mydlink.ui.CameraLiveActivity;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Signs in and opens the online camera's live view. One test lets the camera server stream, checks
 * that the info popup reports 160 x 120, and takes a snapshot that must land as a JPEG under the
 * camera's folder and in the media store. The other test removes the camera from the account first
 * and expects the view to close with an out-of-date message before any frame is sent. The surface
 * shadow applies to the whole class so live views can draw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveViewTest.DrawableSurface.class)
public class LiveViewTest extends V1TestBase {

    /** The host's surfaces give no canvas; this one draws into a bitmap like a device's would. */
    @Implements(SurfaceView.class)
    public static class DrawableSurface extends ShadowSurfaceView {
        /**
         * One 320x240 bitmap backs every lock, so drawing persists between frames.
         */
        private final Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(screen);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // Every getHolder call returns this one holder, so all locks draw into the same
            // bitmap.
            return holder;
        }
    }

    @Test
    public void liveViewPlaysTheLanStreamAndSavesASnapshot() throws Exception {
        // Snapshots need mounted external storage; StatFs reports 1000 blocks, all free and
        // available, for its root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // The shutter click is played from a raw resource; registering it with a 100 ms duration
        // lets the shadowed player open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.drarano.mydlink/" + R.raw.camera_click),
                new ShadowMediaPlayer.MediaInfo(100, 0));

        CameraListActivity list = Robolectric.buildActivity(CameraListActivity.class, signIn(loginScreen(), EMAIL, PASSWORD)).setup().get();
        ListView lv = list.findViewById(R.id.lstViewCamera);
        waitFor(() -> lv.getChildCount() == 2);
        shadowOf(lv).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        CameraLiveActivity live = Robolectric.buildActivity(CameraLiveActivity.class, open).setup().get();
        assertEquals("Front door", ((TextView) live.findViewById(R.id.txtLiveDeviceName)).getText().toString());

        // More than five frames sent means streaming is under way before info and snapshot are
        // tried.
        waitFor(() -> device.framesSent.get() > 5);
        live.findViewById(R.id.btnInfo).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        TextView resolution = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txtResolution);
        // The size shown is the stream's, not the 320x240 surface's.
        assertEquals("160 x 120", resolution.getText().toString());

        // Snapshots go below the camera's number, 4711, one folder deeper, which the wait enters
        // via listFiles()[0].
        File dir = new File(Environment.getExternalStorageDirectory(), "mydlink/4711");
        live.findViewById(R.id.btnSnapshot).performClick();
        File[][] shots = new File[1][];
        // The array carries the files out of the lambda; requiring a non-empty file keeps a
        // just-created, still empty one from being taken.
        waitFor(() -> dir.listFiles() != null && (shots[0] = dir.listFiles()[0].listFiles()).length > 0 && shots[0][0].length() > 0);
        assertTrue(shots[0][0].getName().endsWith(".jpg"));
        byte[] head = java.nio.file.Files.readAllBytes(shots[0][0].toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
        // The snapshot button must turn enabled again once saving ends.
        waitFor(() -> live.findViewById(R.id.btnSnapshot).isEnabled());
        assertTrue(live.findViewById(R.id.btnSnapshot).isEnabled());
        try (Cursor gallery = live.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            assertTrue(gallery.moveToFirst());
            // The first gallery entry must be this snapshot, with a matching name and byte length.
            assertEquals(shots[0][0].getName(), gallery.getString(1));
            Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getLong(0));
            try (InputStream in = live.getContentResolver().openInputStream(image)) {
                assertEquals(shots[0][0].length(), in.readAllBytes().length);
            }
        }
    }

    @Test
    public void cameraRemovedFromTheAccountClosesTheLiveView() throws Exception {
        CameraListActivity list = Robolectric.buildActivity(CameraListActivity.class, signIn(loginScreen(), EMAIL, PASSWORD)).setup().get();
        ListView lv = list.findViewById(R.id.lstViewCamera);
        waitFor(() -> lv.getChildCount() == 2);
        shadowOf(lv).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        // The camera is dropped after the tap but before the live view is built, so the data it
        // was opened with is out of date.
        cloudServer.accounts.get(EMAIL).devices.removeIf(d -> d.mydlinkNo.equals("4711"));

        CameraLiveActivity live = Robolectric.buildActivity(CameraLiveActivity.class, open).setup().get();
        waitFor(live::isFinishing);
        assertTrue(live.isFinishing());
        assertEquals(live.getString(R.string.camera_info_outofdate), ShadowToast.getTextOfLatestToast());
        assertEquals(0, device.framesSent.get());
    }
}
