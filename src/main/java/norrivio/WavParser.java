/*
 * Finds the RIFF marker in a buffer and reads channels, sample rate and bits per sample as
 * little-endian values at offsets 22, 24 and 34 from it. It then points dataOffset 44 bytes past
 * the marker and sets size to 1024.
 */
package norrivio;

import app.audio.FrameInfo;
import app.connection.ByteUtil;

public class WavParser extends StreamParser {
    private static final byte[] RIFF = {82, 73, 70, 70};

    private int readUnsignedByte(byte b) {
        return Integer.parseInt(Integer.toBinaryString(b & 255), 2);
    }

    private int readUnsignedShortLE(byte one, byte two) {
        // The second byte is the high byte, so (0x01, 0x02) gives 0x0201 = 513.
        return (readUnsignedByte(two) << 8) + readUnsignedByte(one);
    }

    private int readShortLE(byte first, byte second) {
        return (readUnsignedByte(second) << 8) + readUnsignedByte(first);
    }

    private int readIntLE(byte first, byte second, byte third, byte fourth) {
        return (readUnsignedByte(fourth) << 24) + (readUnsignedByte(third) << 16) + (readUnsignedByte(second) << 8) + readUnsignedByte(first);
    }

    @Override
    public void parseHeader(FrameInfo frameInfo, byte[] buffer) {
        byte[] data = buffer;
        int offset = ByteUtil.indexOfBytes(data, RIFF, 0);
        if (offset == -1) {
            return;
        }
        // dataOffset stays -1 when fewer than 44 bytes follow the marker; when the marker is
        // absent, nothing in FrameInfo is touched.
        int headerBegin = -1;
        if (data.length - offset >= 44) {
            headerBegin = offset + 44;
            frameInfo.size = 1024;
            frameInfo.channels = (short) readShortLE(data[offset + 22], data[offset + 23]);
            frameInfo.sampleRate = readIntLE(data[offset + 24], data[offset + 25], data[offset + 26], data[offset + 27]);
            frameInfo.bitsPerSample = (short) readUnsignedShortLE(data[offset + 34], data[offset + 35]);
        }
        frameInfo.dataOffset = headerBegin;
    }
}
