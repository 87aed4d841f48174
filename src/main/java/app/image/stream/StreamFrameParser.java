/*
 * Splits a byte stream into frames delimited by the bytes 00 00 00 01. readInto reads 4096-byte
 * chunks into a ChunkBuffer until one marker and the next are both buffered, replaces the buffer
 * contents with the bytes between them and returns that count. Bytes from the second marker onward
 * are saved in the instance's array with pendingLength, and the next call writes them first
 * instead of reading, so calls on one instance must run in sequence.
 */
package app.image.stream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.connection.ErrorMessages;
import app.connection.StreamUtils;

public class StreamFrameParser extends StreamParser {

    /**
     * Serves as the read scratch area and also carries leftover frame bytes between calls.
     */
    private byte[] buffer;
    /**
     * Only a positive value means carried-over bytes are waiting.
     */
    private int pendingLength = -1;

    public StreamFrameParser() {
        this.buffer = new byte[4096];
    }

    // Returns the index of the next 0x00000001 marker at or after from, or -1.
    private int findMarker(ChunkBuffer b, int from) {
        ByteBuffer buffer = b.getBuffer();
        int pos = buffer.position();
        int limit = buffer.limit();
        byte b0 = 0;
        int lword = 0;

        // Returns -1 when there are four or fewer bytes in total, or fewer than four from from
        // onward.
        if (pos <= 4) {
            ((Buffer) buffer).position(pos);
            return -1;
        } else if (pos - from < 4) {
            ((Buffer) buffer).position(pos);
            return -1;
        }

        while (from < pos) {
            if ((limit - from) >= 4) {
                ((Buffer) buffer).position(from);
                b0 = buffer.get();
                if (b0 == (byte) 0x00) {
                    ((Buffer) buffer).position(from);
                    // getInt reads big-endian, so the bytes 00 00 00 01 read as 1.
                    lword = buffer.getInt();
                    if (lword == 1) {
                        ((Buffer) buffer).position(pos);
                        return from;
                    }
                }
                ((Buffer) buffer).position(from);
            }
            ++from;
        }
        ((Buffer) buffer).position(pos);
        return -1;
    }

    @Override
    public int readInto(ChunkBuffer b, byte[] b0, int count, int offset, int remaining, InputStream stream) throws IOException {
        int to = -1;
        int from = 0;
        int n = 0;
        int marker2 = -1;
        // Keep reading more data until a frame between two markers is buffered
        while (b.size() < 100 * 1024) {
            if (pendingLength > 0) {
                // Carried-over bytes go in first, and no stream read happens in that pass.
                b.write(buffer, 0, pendingLength);
            } else {
                n = StreamUtils.read(stream, buffer, 0, 4096);
                if (n < 0) {
                    return -1;
                }
                b.write(buffer, 0, n);
            }

            if (to == -1) {
                to = findMarker(b, from);
                if (b.size() > 4) {
                    // The next search starts four bytes before the end, so a marker split across
                    // two reads is still found.
                    from = b.size() - 4;
                }
            }

            if (to != -1) {
                int next = to + 4;
                if (next < b.size() && marker2 == -1) {
                    // The second marker is searched only past the first marker's four bytes, so
                    // the same marker is not matched twice.
                    marker2 = findMarker(b, next);
                    from = b.size() - 4;
                }
            }

            pendingLength = -1;

            byte[] result = null;
            if (to != -1 && marker2 != -1) {
                // Counts the bytes from the second marker to the end: markers at 0 and 3000 with
                // 4096 bytes buffered leave 1096 to carry over.
                pendingLength = b.size() - marker2;
                if (pendingLength > 0) {
                    try {
                        result = new byte[marker2 - to];
                        System.arraycopy(b.getBuffer().array(), to, result, 0, result.length);
                        // Clamped to the 4096-byte array.
                        pendingLength = pendingLength > buffer.length ? buffer.length : pendingLength;
                        System.arraycopy(b.getBuffer().array(), marker2, buffer, 0, pendingLength);
                    } catch (Exception e) {
                        ErrorMessages.error(e.getMessage());
                    }
                }

                if (result != null) {
                    // The frame is copied to index 0 and the position is then set to marker2, so
                    // size() afterwards reports marker2.
                    b.replace(result);
                    ((Buffer) b.getBuffer()).position(marker2);
                    b.size();
                    return result.length;
                }
            }
        }
        return -1;
    }

}
