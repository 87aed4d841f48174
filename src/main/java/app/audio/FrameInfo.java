package app.audio;

/** One audio frame header as a parser read it. */
public class FrameInfo {
    public int size;
    public int dataOffset;
    public int timestamp;
    public int frameOffset;
    public short channels;
    public int sampleRate;
    public short bitsPerSample;

    public void clear() {
        size = 0;
        dataOffset = 0;
        timestamp = 0;
        frameOffset = 0;
    }
}
