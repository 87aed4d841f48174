/*
 * Base for stream header parsers. parse wraps width and height in a ParseContext, runs
 * parseWithContext and then settles the PacketBuffer. By default parseWithContext ignores the
 * context and calls parseHeader, which does nothing, so subclasses override one of the two.
 * readInto and skipBytes move payload bytes from an InputStream into a ChunkBuffer or skip past
 * them.
 */
package app.image.stream;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamParser {

    /**
     * Copies the already read bytes and then further data from the stream into the chunk buffer.
     */
    public synchronized int readInto(ChunkBuffer chunkBuffer, byte[] buffer, int read,
                                     int length, int b2sDataLength, InputStream stream) throws IOException {
        if(chunkBuffer == null) {
            // With no chunk buffer, nothing is consumed and 0 is returned.
            return 0;
        }

        // write the bytes already in the buffer into the chunk buffer, or skip up to the data
        int maxLengthToRead = b2sDataLength + length;
        // The bytes in buffer between length and read are payload, capped at the payload end: read
        // 1000, length 200 and b2sDataLength 5000 copy 800 bytes and leave 4200 to read.
        int copyUpTo = maxLengthToRead < read ? maxLengthToRead : read;
        int ret = copyUpTo;
        if (copyUpTo > length) {
            int bytesToWrite = copyUpTo - length;
            chunkBuffer.write(buffer, length, bytesToWrite);
            b2sDataLength -= bytesToWrite;
        } else {
            // When the header runs past the bytes already read, the remainder of the header is
            // first skipped in the stream.
            int bytesToSkip = length - copyUpTo;
            if (bytesToSkip > 0) {
                skipBytes(buffer, 0, 0, bytesToSkip, stream);
            }
        }

        while (b2sDataLength > 0) {
            if(b2sDataLength > buffer.length) {
                // Each read asks for no more than the remaining payload, so bytes of the next
                // packet stay in the stream.
                ret = stream.read(buffer);
            } else {
                ret = stream.read(buffer,0, b2sDataLength);
            }
            if (ret < 0) {
                break;
            }
            chunkBuffer.write(buffer, 0, ret);
            b2sDataLength -= ret;
        }
        // Returns the count of the last read, a negative value at end of stream, or copyUpTo when
        // no further read was needed.
        return ret;
    }

    public void parseHeader(PacketBuffer buffer, byte[] data) {}

    public void parse(PacketBuffer buffer, byte[] data, int width, int height) {
        ParseContext context = new ParseContext();
        context.setWidth(width);
        context.setHeight(height);
        parseWithContext(buffer, data, context);
        // Runs after the subclass has filled the buffer's fields.
        buffer.settle();
    }

    public void parseWithContext(PacketBuffer buffer, byte[] data, ParseContext context) {
        parseHeader(buffer, data);
    }

    public int skipBytes(byte[] buffer, int read, int offset, int skip, InputStream stream) throws IOException {
        int ret = read;
        // The bytes still to skip are skip minus those already read past offset: skip 100, read 40
        // and offset 10 leave 70.
        int length = skip - (ret - offset);
        while (length > 0) {
            if(length > buffer.length) {
                ret = stream.read(buffer);
            } else {
                ret = stream.read(buffer,0, length);
            }
            if (ret < 0) {
                // End of stream stops the skip and passes on the negative value.
                return ret;
            }
            length -= ret;
        }
        return ret;
    }
}
