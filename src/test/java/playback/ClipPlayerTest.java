package playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import app.clip.ClipPlayerFragment;

/** Clips: tapping a saved clip opens the player, which plays the clip fetched from the cloud stand-in; its delete removes the clip there. */
@RunWith(RobolectricTestRunner.class)
public class ClipPlayerTest {
    private final CloudRecordingTest cloud = new CloudRecordingTest();

    @Before
    public void start() throws Exception {
        cloud.start();
    }

    @After
    public void stop() {
        cloud.stop();
    }

    @Test
    public void tappingAClipPlaysTheFetchedClipAndItsDeleteReachesTheCloud() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ClipPlayerTest::open);
        // Calls in a wrong state throw, as on a device (the player's second prepareAsync is one).
        ShadowMediaPlayer.setCreateListener((p, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        CloudRecordingTest.pageIndex = 3002;
        CloudRecordingTest.Host host = Robolectric.buildActivity(CloudRecordingTest.Host.class).setup().get();
        CloudRecordingTest.waitFor(() -> CloudRecordingTest.clipTitles(host).size() == 1);
        GridView grid = host.getFragmentManager().findFragmentByTag("NvrPageTab").getView().findViewById(com.drarano.mydlink.R.id.clipGrid);
        grid.getAdapter().getView(0, null, grid).findViewById(app.res3.ViewIds.itemImage).performClick();
        CloudRecordingTest.waitFor(() -> player(host) != null && player(host).getView() != null);
        Fragment player = player(host);
        assertTrue(player instanceof ClipPlayerFragment);
        // Once the clip plays, the time left counts down from the length in the fetched file (30 s).
        TextView left = player.getView().findViewById(res.ViewIds.remainingTime);
        CloudRecordingTest.waitFor(() -> left.getText().length() > 0);
        assertTrue(left.getText().toString(), left.getText().toString().matches("0:(29|30)"));

        player.getView().findViewById(res.ViewIds.shareButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(res.ViewIds.dialogOkButton).performClick();
        CloudRecordingTest.waitFor(() -> cloud.cloud.accounts.get("a@example.com").devices.get(0).clips.isEmpty());
        assertEquals(0, cloud.cloud.accounts.get("a@example.com").devices.get(0).clips.size());
    }

    /** The platform player as it opens a clip URL: it fetches the file and reads the length from the MP4's movie header. */
    static ShadowMediaPlayer.MediaInfo open(DataSource source) {
        try (InputStream in = new URL(ReflectionHelpers.getField(source, "dataSource")).openStream()) {
            byte[] mp4 = in.readAllBytes();
            int at = new String(mp4, StandardCharsets.ISO_8859_1).indexOf("mvhd");
            if (at < 0) {
                throw new IllegalArgumentException("not an MP4");
            }
            ByteBuffer header = ByteBuffer.wrap(mp4);   // timescale, then duration
            return new ShadowMediaPlayer.MediaInfo((int) (header.getInt(at + 20) * 1000L / header.getInt(at + 16)), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Fragment player(CloudRecordingTest.Host host) {
        return host.getFragmentManager().findFragmentByTag("FragmentCRPlayer");
    }
}
