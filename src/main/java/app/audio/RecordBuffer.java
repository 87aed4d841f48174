/*
 * Wraps a heap ByteBuffer that collects recorded bytes and grows it on demand, alongside width and
 * height values that callers set.
 */
package app.audio;

import java.nio.ByteBuffer;

public class RecordBuffer {

    private ByteBuffer buffer;

    private int width;
    private int height;


    public RecordBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * An offset or length of -1 skips the call. When the bytes reach or pass capacity, a new
     * buffer of exactly position + length is built and the old content copied. For example, with
     * capacity 20480, position 20000 and length 1000, the new buffer holds 21000 bytes and is
     * full, so the next append grows it again.
     */
    public void append(byte[] data, int offset, int length) {
        if (offset != -1 && length != -1) {
            if (buffer.position() + length
                    < buffer.capacity()) {
                // buffer is enough
                buffer.put(data, offset, length);
            } else if (buffer.position() + length
                    >= buffer.capacity()) {
                // update buffer size
                ByteBuffer newBuffer = ByteBuffer.allocate(
                        buffer.position() + length);
                newBuffer.put(buffer.array(), 0,
                        buffer.position());
                newBuffer.put(data, offset, length);
                reset();
                buffer = newBuffer;
            }
        }
    }

    public void reset() {
        buffer.clear();
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns the whole backing array, so only the first getPosition() bytes are valid.
     */
    public byte[] toBytes() {
        return buffer.array();
    }

    public int getPosition() {
        return buffer.position();
    }

    public void fill(byte[] data) {
        buffer.clear();
        buffer.put(data);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
