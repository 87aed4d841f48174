/*
 * Checks the SD playback page against the camera's playback pages. With clips on two days the list
 * holds a header, the two days newest first, and a footer. With the card status set to "invalid",
 * the page shows the unable-to-access message.
 */
package older2;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PlaybackListItem;
import com.drarano.mydlink.gui.page.CameraPlaybackPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudServer;
import standin.DevicePlaybackPages;
import standin.DeviceServer;

/** SD playback page: the days that hold recordings on the camera's card, newest first; a card it cannot read. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends Standins {
    /**
     * The camera's card contents and status, which each test sets before the page is shown.
     */
    DevicePlaybackPages card;

    @Override
    void install(DeviceServer camera) {
        card = DevicePlaybackPages.install(camera);
        // Runs before the cloud device is added, so the cloud records this model.
        camera.model = "DCS-5222L";
    }

    @Override
    void setUp(CloudServer.Device cam) {
        // Feature 9 is added to the cloud record before sign-in, so the device is listed with SD
        // playback.
        cam.features.add(9);    // SD playback
    }

    @Test
    public void listsTheRecordingDays() throws Exception {
        // Adds a clip by day, hour, file name and a number.
        card.addClip("20261213", "09", "20261213_090000", 2000);
        card.addClip("20261214", "10", "20261214_101500", 3000);
        CameraPlaybackPage page = show(new CameraPlaybackPage(host));
        ListView list = page.findViewById(R.id.camera_playback_list);
        // Four rows: a header, the two days and a footer.
        waitFor(() -> list.getAdapter().getCount() == 4);    // header, two days, footer
        // 20261214 sits at index 1, above 20261213, and dates are shown with dashes.
        assertEquals("2026-12-14", ((PlaybackListItem) list.getAdapter().getItem(1)).getmTitle());
        assertEquals("2026-12-13", ((PlaybackListItem) list.getAdapter().getItem(2)).getmTitle());
    }

    @Test
    public void aCardTheCameraCannotReadIsReported() throws Exception {
        // With this card status the page shows the unable-to-access message instead of a list.
        card.status = "invalid";
        CameraPlaybackPage page = show(new CameraPlaybackPage(host));
        TextView message = page.findViewById(R.id.camera_playback_no_video);
        // Waits for the message to be filled in.
        waitFor(() -> message.getText().length() > 0);
        assertEquals(host.getString(R.string.unable_access_sdcard_message), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
    }
}
