/*
 * Parses a binary header found at a five-byte marker, needing 20 bytes from the marker on. Size
 * comes from bytes 12–15, and both seconds and microseconds come from bytes 6–11 through bit
 * shifts. A size above width times height times two becomes -1. headerEnd is fixed at marker plus
 * 20.
 */
package app.image.stream;

import app.connection.ByteUtil;
import app.connection.ErrorMessages;

public class SegmentHeaderParser extends StreamParser {

    private static final byte[] HEADER_MARKER =
            new byte[] {(byte) 0x33, (byte) 0x32, (byte) 0x39, (byte) 0x37, (byte) 0x14};

    private int readUnsignedInteger(byte b) {
        return Integer.parseInt(Integer.toBinaryString(0xFF & b), 2);
    }

    private int readSize(byte b0, byte b1, byte b2, byte b3, ParseContext context) {
        // Each result byte combines bits 1–7 of one input byte with bit 0 of the next. This equals
        // reading the four bytes as a little-endian int, shifting right by one and keeping 24
        // bits: b0 = 0x00 and b1 = 0x02 give 256.
        int size = (((b2 & 0xFE) >> 1) + ((b3 & 0x01) << 7)) << 16;
        size = size + ((((b1 & 0xFE) >> 1) + ((b2 & 0x01) << 7)) << 8);
        size = size + (((b0 & 0xFE) >> 1) + ((b1 & 0x01) << 7));

        ErrorMessages.log("lenght = " + size);

        if (size > (context.getWidth() * context.getHeight() * 2)) {
            return -1;
        }

        return size;
    }

    private int readOffset(byte b0, byte b1) {
        // Worked example: b0 = 0x10 and b1 = 0x01 give (4 + 32) << 2 = 144.
        int value = (((b0 & 0xF8) >> 2) + ((b1 & 0x07) << 5)) << 2;
        return value;
    }

    private int readWord(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5) {
        byte[] body = new byte[4];
        // The two upper result bytes are b3:b2 and b2:b1 shifted left one bit. b4 and b5 become
        // the lower bytes unchanged, and the four are assembled big-endian.
        body[0] = (byte)(((b2 & 0x80) >> 7) + ((b3 & 0x7F) << 1));
        body[1] = (byte)(((b1 & 0x80) >> 7) + ((b2 & 0x7F) << 1));
        body[2] = b4;
        body[3] = b5;

        int data = 0;
        for(int i = 0; i < 4; i++) {
            data += readUnsignedInteger(body[i]) << ( (3-i) * 8);
        }
        return data;
    }

    @Override
    public void parseWithContext(PacketBuffer buffer, byte[] b2sData, ParseContext context) {
        buffer.reset();
        int headerIndex = ByteUtil.indexOfBytes(b2sData, HEADER_MARKER, 0);
        if(headerIndex == -1) {
            return;
        }
        int available = b2sData.length - headerIndex;
        // Fields are read only when 20 bytes follow the marker; otherwise length and headerEnd
        // keep their reset values.
        if (available >= 20) {
            buffer.length = readSize( b2sData[headerIndex + 12],//b0
                    b2sData[headerIndex + 13], //b1
                    b2sData[headerIndex + 14], //b2
                    b2sData[headerIndex + 15], context);//b3
            buffer.headerEnd = headerIndex + 20;

            buffer.seconds = readWord(b2sData[headerIndex + 6], b2sData[headerIndex + 7],
                    b2sData[headerIndex + 8], b2sData[headerIndex + 9],
                    b2sData[headerIndex + 10], b2sData[headerIndex + 11]);

            buffer.microseconds = readOffset(b2sData[headerIndex + 6], b2sData[headerIndex + 7]);
        }
    }
}
