package app.connection;

import app.net.IoUtils;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    public static int read(InputStream in, byte[] buffer) throws IOException {
        return in.read(buffer);
    }

    public static int read(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    /** Fills the buffer; -1 at the end of the stream. */
    public static int readFully(InputStream in, byte[] buffer) throws IOException {
        return IoUtils.readFully(in, buffer);
    }

    /** What one read gives at the offset: the byte count, or -1 at the end of the stream. */
    public static int readAvailable(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    /** The little-endian int of a 4-byte packet prefix. */
    public static int readPacketLength(byte[] prefix) {
        return (prefix[0] & 0xff) | (prefix[1] & 0xff) << 8 | (prefix[2] & 0xff) << 16 | (prefix[3] & 0xff) << 24;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
