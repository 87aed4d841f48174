/*
 * Checks that the audio service plays its alert sound in a loop and stops the player when
 * destroyed. The test creates the service, registers the alert resource with the media player
 * shadow, and starts the sound. It then reads the private player field by reflection and destroys
 * the service through its controller.
 */
package device;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.drarano.mydlink.service.AudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void alertLoopsUntilTheServiceStops() throws Exception {
        ServiceController<AudioService> c = Robolectric.buildService(AudioService.class).create();
        AudioService service = c.get();
        // The URI of the raw alert resource in the app's package; the shadow player needs media
        // info registered for this exact source.
        String uri = "android.resource://" + service.getPackageName() + "/" + res.RawIds.alert;
        // MediaInfo with a 3000 ms duration and no preparation delay, so the player can start at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3000, 0));

        assertTrue(service.startSound());
        Field f = AudioService.class.getDeclaredField("player");
        f.setAccessible(true);
        MediaPlayer player = (MediaPlayer) f.get(service);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        c.destroy();
        // Only checks that the player has left the STARTED state after destroy.
        assertFalse(shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
    }
}
