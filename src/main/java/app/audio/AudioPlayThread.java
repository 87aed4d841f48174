/*
 * Plays audio from the BufferPool that the parse thread fills. playPcm takes each ready
 * RecordBuffer and builds an Android AudioTrack from the AppConfig format on the first one. It
 * skips frames that lag the PlaybackClock by more than two seconds, then writes, only reports or
 * discards each buffer depending on the mode flags, releasing it to the pool afterwards. The loop
 * runs until setRunning(false) or a write failure, then stops the track.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.log.AppLog;
import app.device.Device;
import player.AudioEvents;
import app.device.AppConfig;

public class AudioPlayThread extends Thread {
    boolean cachedMode = false;
    boolean realtimeMode = false;
    boolean reportFrames = false;
    boolean silentMode = false;
    private final String tag = "AudioPlayThread";
    private BufferPool queue;
    private AudioTrack track;
    private AppConfig config;
    private int bufferSize;
    private byte[] pcmBuffer;
    private boolean running;
    private boolean firstFrame;
    /**
     * Static, so it is shared by every instance; each constructor sets it back to -1.
     */
    public static int playState;

    private AudioEvents.Listener listener;

    public AudioPlayThread(AppConfig format, BufferPool streamQueue, AudioEvents.Listener listener) {
        this.running = true;
        this.firstFrame = true;
        this.config = format;
        this.queue = streamQueue;
        playState = -1;
        this.listener = listener;
    }

    private void notifyListener(int s, Object result) {

        if (listener != null) {
            listener.onEvent(s, result);
        }
    }

    protected boolean isCachedMode() {
        return cachedMode;
    }

    public boolean isSilentMode() {
        return silentMode;
    }

    protected boolean isRealtimeMode() {
        return realtimeMode;
    }

    public void setReportFrames(boolean report) {
        this.reportFrames = report;
    }

    public void setCachedMode(boolean cachedMode) { this.cachedMode = cachedMode; }

    public void setSilentMode(boolean silentMode) { this.silentMode = silentMode; }

    public void setRunning(boolean run) {
        this.running = run;
    }

    public void setRealtimeMode(boolean realtimeMode) {
        this.realtimeMode = realtimeMode;
    }

    private void playPcm() {
        boolean firstStart = true;

        while (running) {

            // A null from takeReady is logged and the loop asks again at once, with no wait.
            RecordBuffer pcmaudio = queue.takeReady();
            if (pcmaudio == null) {
                AppLog.debug(this.tag, "playPCM", "Trace: PCM  audio get frame == null");
                continue;
            }

            // The track is built before the late-frame check, so it exists even if the first frame
            // is dropped.
            if (firstFrame) {
                initAudioTrack(pcmaudio);
                firstFrame = false;
            }

            // Calculate if playing is still earlier than live
            if(dropLateFrame(pcmaudio))
                continue;

            // Writing needs realtime mode with cached mode off; silent mode is looked at only
            // otherwise, and in any other case the buffer is released unplayed.
            if (!isCachedMode() && isRealtimeMode()) {
                try {
                    // Only the first getPosition bytes hold audio, so the write stops there.
                    track.write(pcmaudio.toBytes(), 0, pcmaudio.getPosition()); // To get limited bytes

                    // Event 201501 is sent once per playPcm run, on the first buffer written or
                    // passed through in silent mode.
                    if (firstStart) {
                        notifyListener(201501, this.tag + ": Start play success");
                        firstStart = false;
                    }

                    if (reportFrames) {
                        notifyListener(201503, pcmaudio.getBuffer());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(this.tag, "playPCM", e.getMessage());
                    // A write failure, including one on a track that was never built, sends 201502
                    // and ends playback.
                    notifyListener(201502, this.tag + ": AudioTrack write exception");
                    break;
                }
                queue.release(pcmaudio);
            } else if (isSilentMode()) {

                if (firstStart) {
                    notifyListener(201501, this.tag + ": Start play success");
                    firstStart = false;
                }

                if (reportFrames) {
                    notifyListener(201503, pcmaudio.getBuffer());
                }

                queue.release(pcmaudio);
            } else {
                queue.release(pcmaudio);
            }

        }
        try {
            if (track != null) track.stop();
        } catch (Exception e) {
           AppLog.error(this.tag, "playPCM", "AudioTrack stop exception");
           e.printStackTrace();
        }
        track = null;
    }

    private boolean dropLateFrame(RecordBuffer pcmaudio) {
        // Frames from NVR devices, and frames whose height or width is -1, are never dropped.
        if(this.config.getDeviceType() == Device.DeviceType.NVR_DEVICE)
            return false;
        int height = pcmaudio.getHeight();
        int width = pcmaudio.getWidth();
        if(height == -1 || width == -1)
            return false;

        // Set written audio time
        PlaybackClock.setWrittenSeconds(height);
        PlaybackClock.setWrittenMicros(width);
        // Only a frame whose second is not after the played second can be late, and its lag in
        // microseconds must exceed 2,000,000. Played 10 s 500000 us with a frame at 8 s 400000 us
        // gives 2,100,000, so it is released and skipped; a frame at 8 s 600000 us gives 1,900,000
        // and plays.
        if (pcmaudio.getHeight() - PlaybackClock.getPlayedSeconds() <= 0) {
            if (((PlaybackClock.getPlayedSeconds() - height) * 1000000 + (PlaybackClock.getPlayedMicros() - width)) > 2000000) {
                queue.release(pcmaudio);
                return true;
            }
        }

        return false;
    }

    public void initAudioTrack(RecordBuffer pcmAudio) {

        try {
            // Exactly one channel gives a mono track; every other count, zero included, gives
            // stereo. Output is always 16-bit PCM in stream mode, using the minimum buffer size
            // for the rate.
            if(this.config.getChannels() == 1) {
                int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                bufferSize = AudioTrack.getMinBufferSize(this.config.getSampleRate(),
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT);

                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        this.config.getSampleRate(),
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STREAM);
            } else {
                int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
                bufferSize = AudioTrack.getMinBufferSize(this.config.getSampleRate(),
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT);

                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        this.config.getSampleRate(),
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STREAM);
            }
            // pcmBuffer is sized at twice the first buffer's filled length.
            int len = pcmAudio.getPosition() * 2;
            this.pcmBuffer = new byte[len];
            // The track starts playing at once, so in stream mode each later write is heard as it
            // arrives.
            track.play();
        } catch (Exception e) {
            // A failure here is only logged; track may stay null, and the first write then fails
            // inside playPcm.
            AppLog.error(this.tag, "init", "AudioPlayThread init Exception");
            e.getMessage();
        }
    }

    @Override
    public void run() {
        this.playPcm();
    }
}
