package frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The 12-byte header before each frame of a framed (NVR) stream: type, then payload length, little-endian. */
public class FrameHeader {
    private final byte[] bytes = new byte[12];

    public byte[] getBytes() {
        return bytes;
    }

    public short getType() {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
    }

    public int getLength() {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    public void reset() {
        java.util.Arrays.fill(bytes, (byte) 0);
    }
}
