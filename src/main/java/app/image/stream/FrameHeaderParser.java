/*
 * Parses a binary header that starts at a four-byte marker and spans 40 bytes, reading
 * little-endian fields: payload size at bytes 8–11, seconds at 16–19 and microseconds at 20–23.
 * Bytes after header and payload are copied into the buffer's trailer, capped at its length. A
 * size above width times height times two from the ParseContext becomes -1.
 */
package app.image.stream;

import app.connection.ByteUtil;

public class FrameHeaderParser extends StreamParser {

    private static final byte[] HEADER_MARKER =
            new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0xf5};

    private int readUnsignedInteger(byte b) {
        // Yields the byte as an unsigned value from 0 to 255, the same as 0xFF & b.
        return Integer.parseInt(Integer.toBinaryString(0xFF & b), 2);
    }

    private int readSize(byte b0, byte b1, byte b2, byte b3, ParseContext context) {
        int size;
        // Little-endian, with b0 as the lowest byte: bytes 00 10 00 00 give 4096.
        size = readUnsignedInteger(b3) << 24;
        size += readUnsignedInteger(b2) << 16;
        size += readUnsignedInteger(b1) << 8;
        size += readUnsignedInteger(b0);

        // Caps the size at two bytes per pixel, so 640 by 480 allows at most 614400.
        if (size > (context.getWidth() * context.getHeight() * 2)) {
            return -1;
        }
        return size;
    }

    private int readOffset(byte b0, byte b1, byte b2, byte b3) {
        int value;
        value = readUnsignedInteger(b3) << 24;
        value += readUnsignedInteger(b2) << 16;
        value += readUnsignedInteger(b1) << 8;
        value += readUnsignedInteger(b0);
        return value;
    }

    private int readWord(byte b0, byte b1, byte b2, byte b3) {
        int lword = 0;
        lword = readUnsignedInteger(b3) << 24;
        lword += readUnsignedInteger(b2) << 16;
        lword += readUnsignedInteger(b1) << 8;
        lword += readUnsignedInteger(b0);
        return lword;
    }

    @Override
    public void parseWithContext(PacketBuffer buffer, byte[] b2sData, ParseContext context) {
        buffer.reset();
        int headerIndex = ByteUtil.indexOfBytes(b2sData, HEADER_MARKER, 0);
        int headerEnd = -1;
        if(headerIndex == -1) {
            return;
        }
        // At least 40 bytes must follow the marker; otherwise headerEnd stays -1 and no fields are
        // read.
        int headerLength = 40;
        int remaining = b2sData.length - headerIndex;
        if (remaining >= headerLength) {
            headerEnd = headerIndex + headerLength;

            buffer.length = readSize(b2sData[headerIndex + 8],
                    b2sData[headerIndex + 9], b2sData[headerIndex + 10],
                    b2sData[headerIndex + 11], context);

            // The trailer is whatever follows the payload in this data: 1000 bytes with the marker
            // at 0 and length 900 leave 1000 - 900 - 40 = 60 bytes.
            buffer.trailerLength = b2sData.length - buffer.length - headerEnd;
            if(buffer.length >= 0 && buffer.trailerLength > 0) {
                // Clamps the copy so it never writes past the trailer array.
                if (buffer.trailerLength > buffer.trailer.length) {
                    buffer.trailerLength = buffer.trailer.length;
                }
                System.arraycopy(b2sData, headerEnd + buffer.length, buffer.trailer, 0, buffer.trailerLength);
            }
            buffer.seconds = readOffset(b2sData[headerIndex + 16], b2sData[headerIndex + 17],
                    b2sData[headerIndex + 18], b2sData[headerIndex + 19]);
            buffer.microseconds = readWord(b2sData[headerIndex + 20], b2sData[headerIndex + 21],
                    b2sData[headerIndex + 22], b2sData[headerIndex + 23]);
        }
        buffer.headerEnd = headerEnd;
    }
}
