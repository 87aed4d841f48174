/*
 * Accumulates written bytes in a ByteBuffer whose position marks the end of valid data, so size,
 * reset and replace all read or rewind that position. write appends, and when the data would reach
 * capacity it swaps in a larger buffer holding the old bytes followed by the new ones.
 */
package app.image.stream;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ChunkBuffer {

    private ByteBuffer buffer;
    private int frameOffset;
    private int frameLength;

    public ChunkBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public void write(byte[] data, int offset, int length) {
        // An offset or length of -1, such as a failed read returns, is ignored.
        if(offset == -1 || length == -1) {
            return;
        }
        if(buffer.position() + length < buffer.capacity()) {
            buffer.put(data, offset, length);
        } else {
            if(buffer.position() + length >= buffer.capacity()) {
                // The new buffer is sized exactly to the data: position 20000 plus 500 bytes gives
                // 20500. It is then full, so the next write grows it again.
                ByteBuffer doubleBuffer = ByteBuffer.allocate(buffer.position() + length);
                doubleBuffer.put(buffer.array(), 0, buffer.position());
                doubleBuffer.put(data, offset, length);
                buffer = doubleBuffer;
            }
        }
    }

    public void reset() {
        ((Buffer) buffer).clear();
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public byte[] toArray() {
        // Returns the entire backing array, including any bytes beyond size().
        return buffer.array();
    }

    public int size() {
        return buffer.position();
    }

    public void replace(byte[] data) {
        ((Buffer) buffer).clear();
        // Overwrites from index 0, leaving the position at data.length.
        buffer.put(data);
    }

    public void setFrameOffset(int frameOffset) {
        this.frameOffset = frameOffset;
    }

    public void setFrameLength(int frameLength) {
        this.frameLength = frameLength;
    }
}
