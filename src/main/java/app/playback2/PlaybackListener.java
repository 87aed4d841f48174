/*
 * Callback interface through which a Player reports start, stop, errors, speed, volume and
 * position changes, track selection, seeks and buffer updates. Each method receives the Player
 * that raised the event.
 */
package app.playback2;

import t3.MediaBuffer;
import t3.MediaTrack;
import t3.PlaybackError;
import t3.Player;
import t3.TimeRange;

public interface PlaybackListener {
    void onStarted(Player player);
    void onStopped(Player player);
    void onError(Player player, String errorMessage);
    void onSpeedChanged(Player player, float speed);
    void onVolumeChanged(Player player, float volume);
    void onPositionChanged(Player player, float position);
    void onStateChanged(Player player, TimeRange range);
    void onTrackSelected(Player player, MediaTrack track);
    void onSeek(Player player, PlaybackError playbackError);
    void onBufferChanged(Player player, MediaBuffer buffer);
}
