/*
 * Wraps a single MediaPlayer for one playback. setView and setEventListener go before open, which
 * attaches the view's texture, prepares asynchronously and starts playing in the prepared
 * callback. The listener hears completion and every failure as int codes, and stop releases the
 * player, so the object cannot play again afterwards.
 */
package app.video.player;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import widget.ScalableTextureView;

/** Plays a recorded file into a MediaView surface; reports 104 at the end and 105 on an error. */
public class FilePlayer {
    public interface PlayerEventListener {
        void onEvent(int evt);
    }

    private final MediaPlayer player = new MediaPlayer();
    private PlayerEventListener listener;
    private ScalableTextureView view;
    private long timeout;

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setView(ScalableTextureView view) {
        this.view = view;
    }

    public void setEventListener(PlayerEventListener listener) {
        this.listener = listener;
    }

    public void open(String url, boolean loop) {
        try {
            SurfaceTexture texture = view == null ? null : view.getSurfaceTexture();
            if (texture != null) {
                player.setSurface(new Surface(texture));
            }
            // With looping on, the player restarts at the end instead of completing, so 104 is not
            // sent.
            player.setLooping(loop);
            player.setDataSource(url);
            player.setOnCompletionListener(mp -> notify(104));
            player.setOnErrorListener((mp, what, extra) -> {
                notify(105);
                // Returning true marks the error as handled, so the completion callback does not
                // also fire and send 104 after 105.
                return true;
            });
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (Exception e) {
            notify(105);
        }
    }

    private void notify(int evt) {
        if (listener != null) {
            listener.onEvent(evt);
        }
    }

    public boolean isPlaying() {
        try {
            // isPlaying throws in some states, such as after release; returning false there also
            // turns pause into a no-op.
            return player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    public void resume() {
        try {
            player.start();
        } catch (IllegalStateException e) {
            notify(105);
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (IllegalStateException ignored) {
            // never started
        }
        player.release();
    }
}
