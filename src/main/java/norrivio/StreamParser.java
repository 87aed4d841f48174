/*
 * Base for the stream parsers: subclasses must implement parseHeader, while decode, reset and
 * parseStreamHeader default to doing nothing or returning false. skipBytes discards stream input,
 * and readPackets copies the packet bytes already in the buffer into a RecordBuffer, then reads
 * the rest of the packet straight from the stream.
 */
package norrivio;

import java.io.IOException;
import java.io.InputStream;

import app.audio.FrameInfo;
import app.audio.RecordBuffer;
import app.device.AppConfig;

public abstract class StreamParser {
    public void decode(RecordBuffer recordBuffer, AppConfig appConfig) {
    }

    public abstract void parseHeader(FrameInfo frameInfo, byte[] buffer);

    public void reset() {
    }

    public boolean parseStreamHeader(InputStream in, FrameInfo info) throws IOException {
        return false;
    }

    public int skipBytes(byte[] b, int bytesRead, int totalBytesRead, int skipBytes, InputStream in) throws IOException {
        // Counts what is still to discard after the bytes already in hand: skipBytes 100,
        // bytesRead 60 and totalBytesRead 20 leave 60 to read and drop, in chunks no larger than
        // b.
        int reckon = skipBytes - (bytesRead - totalBytesRead);
        while (reckon > 0) {
            if (reckon > b.length) {
                bytesRead = in.read(b);
            } else {
                bytesRead = in.read(b, 0, reckon);
            }
            reckon -= bytesRead;
        }
        return bytesRead;
    }

    public synchronized int readPackets(RecordBuffer recordBuffer, byte[] buffer, int len, int bytesRead, int headerBytes, InputStream in) throws IOException {
        if (recordBuffer == null) {
            return 0;
        }
        // Only headerBytes bytes past bytesRead belong to this packet, so len is capped there:
        // bytesRead 10, headerBytes 30 and len 100 append buffer[10..40) and leave headerBytes at
        // 0, so the stream loop below reads nothing.
        int expectedBytes = bytesRead + headerBytes;
        if (expectedBytes < len) {
            len = expectedBytes;
        }
        if (len > bytesRead) {
            int start = bytesRead;
            int count = len - bytesRead;
            recordBuffer.append(buffer, start, count);
            headerBytes -= count;
        } else {
            int skipBytes = bytesRead - len;
            if (skipBytes > 0) {
                skipBytes(buffer, 0, 0, skipBytes, in);
            }
        }
        while (headerBytes > 0) {
            if (headerBytes > buffer.length) {
                len = in.read(buffer);
            } else {
                len = in.read(buffer, 0, headerBytes);
            }
            recordBuffer.append(buffer, 0, len);
            headerBytes -= len;
        }
        return len;
    }
}
