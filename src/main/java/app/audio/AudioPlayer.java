package app.audio;

import app.device.AppConfig;

import java.io.InputStream;

import player.AudioEvents;

/**
 * Plays a camera audio stream: AudioParseThread parses it into a BufferPool, AudioPlayThread plays
 * the buffers. Events go to the listener (201504 with an AudioInfo once the format is known).
 */
public class AudioPlayer implements AudioEvents.Listener {
    public interface AudioListener {
        void onAudioEvent(int eventType, Object info);
    }

    public static class AudioInfo {
        public int sampleRate;
        public int channels;
        public int bitRate;
        public int bitsPerSample = 16;
    }

    private AppConfig device;
    private AudioListener listener;
    private boolean enabled;
    private boolean muted;
    private boolean recording;
    private AudioParseThread parseThread;
    private AudioPlayThread playThread;

    public AudioPlayer(AppConfig device) {
        this.device = device;
    }

    public void setDevice(AppConfig device) {
        this.device = device;
    }

    public void setListener(AudioListener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void setMuted(boolean muted) {
        this.muted = muted;
        if (playThread != null) playThread.setSilentMode(muted);
    }

    public synchronized void setRecording(boolean recording) {
        this.recording = recording;
        if (playThread != null) playThread.setReportFrames(recording);
    }

    public synchronized void start(InputStream stream) {
        if (!enabled || stream == null) {
            return;
        }
        stop();
        BufferPool pool = new BufferPool();
        parseThread = new AudioParseThread(stream, device, pool, this);
        playThread = new AudioPlayThread(device, pool, this);
        playThread.setSilentMode(muted);
        playThread.setReportFrames(recording);
        parseThread.start();
        playThread.start();
    }

    public synchronized void stop() {
        if (parseThread != null) {
            parseThread.setRunning(false);
            parseThread.interrupt();
            parseThread = null;
        }
        if (playThread != null) {
            playThread.setRunning(false);
            playThread.interrupt();
            playThread = null;
        }
    }

    @Override
    public void onEvent(int event, Object data) {
        Object info = data;
        if (event == 201504 && data instanceof AudioEvents.FormatInfo) {
            AudioEvents.FormatInfo f = (AudioEvents.FormatInfo) data;
            AudioInfo a = new AudioInfo();
            a.sampleRate = f.sampleRate;
            a.channels = f.channels;
            a.bitRate = f.bitsPerSample;
            info = a;
        }
        AudioListener l = listener;
        if (l != null) {
            l.onAudioEvent(event, info);
        }
    }
}
