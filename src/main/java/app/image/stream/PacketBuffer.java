package app.image.stream;

/**
 * What a parser found in the bytes read so far: the header end and frame length (and, for framed
 * streams, the time stamp and the bytes after the frame). settle() gives the player its view:
 * where the frame data starts, how much of it to read, and what to keep for the next read.
 */
public class PacketBuffer {
    public int length;
    public int headerEnd;
    public int seconds;
    public int microseconds;
    public byte[] trailer = new byte[1024];
    public int trailerLength;

    public int available;
    public int dataOffset;
    public int frameLength;
    public int frameOffset;
    public byte[] pendingData = trailer;
    public int pendingLength;

    public void reset() {
        length = -1;
        headerEnd = -1;
        seconds = 0;
        microseconds = 0;
        trailerLength = 0;
    }

    void settle() {
        boolean found = headerEnd >= 0 && length > 0;
        available = found ? length : 0;
        dataOffset = found ? headerEnd : 0;
        frameLength = found ? length : 0;
        frameOffset = 0;
        pendingData = trailer;
        pendingLength = Math.max(trailerLength, 0);
    }
}
