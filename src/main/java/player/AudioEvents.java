package player;

/** Events of the camera audio threads: 201504 carries a FormatInfo, 201502 an error message. */
public class AudioEvents {
    public interface Listener {
        void onEvent(int event, Object data);
    }

    /** The PCM format the play thread is to use. */
    public static class FormatInfo {
        public int channels;
        public int sampleRate;
        public int bitsPerSample;
    }
}
