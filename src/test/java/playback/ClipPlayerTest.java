package playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.clip.ClipPlayerFragment;

/** Clips: tapping a saved clip opens the player, whose delete removes the clip at the cloud stand-in. */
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
    public void tappingAClipOpensThePlayerAndItsDeleteReachesTheCloud() throws Exception {
        CloudRecordingTest.pageIndex = 3002;
        CloudRecordingTest.Host host = Robolectric.buildActivity(CloudRecordingTest.Host.class).setup().get();
        CloudRecordingTest.waitFor(() -> CloudRecordingTest.clipTitles(host).size() == 1);
        GridView grid = host.getFragmentManager().findFragmentByTag("NvrPageTab").getView().findViewById(com.drarano.mydlink.R.id.clipGrid);
        grid.getAdapter().getView(0, null, grid).findViewById(app.res3.ViewIds.itemImage).performClick();
        CloudRecordingTest.waitFor(() -> player(host) != null && player(host).getView() != null);
        Fragment player = player(host);
        assertTrue(player instanceof ClipPlayerFragment);

        player.getView().findViewById(res.ViewIds.shareButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(res.ViewIds.dialogOkButton).performClick();
        CloudRecordingTest.waitFor(() -> cloud.cloud.accounts.get("a@example.com").devices.get(0).clips.isEmpty());
        assertEquals(0, cloud.cloud.accounts.get("a@example.com").devices.get(0).clips.size());
    }

    static Fragment player(CloudRecordingTest.Host host) {
        return host.getFragmentManager().findFragmentByTag("FragmentCRPlayer");
    }
}
