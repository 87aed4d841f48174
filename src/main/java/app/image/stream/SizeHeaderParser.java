/*
 * Finds a six-byte marker and then the next JPEG start-of-image bytes FF D8 after it. It sets
 * length from bytes 12–15 and sets headerEnd at the start-of-image index, so the payload keeps its
 * leading FF D8. The buffer is not reset first, so its fields keep earlier values when either
 * marker is missing.
 */
package app.image.stream;

import app.connection.ByteUtil;
import app.connection.ErrorMessages;

public class SizeHeaderParser extends StreamParser {

    private static final byte[] HEADER_MARKER =
            new byte[] {(byte) 0x33, (byte) 0x32, (byte) 0x39, (byte) 0x37, (byte) 0x14,
                    (byte) 0x04};

    private static final byte[] SOI_MARKER = new byte[] {(byte) 0xFF, (byte) 0xd8};

    private byte[] trailer = new byte[] {(byte) 0xFF, (byte) 0xd9};

    private int readSize(byte b0, byte b1, byte b2, byte b3) {
        // Same packing as a little-endian int shifted right one bit and kept to 24 bits: b0 = 0x02
        // with zeros gives 1. No size cap applies.
        int size = (((b2 & 0xFE) >> 1) + ((b3 & 0x01) << 7)) << 16;
        size = size + ((((b1 & 0xFE) >> 1) + ((b2 & 0x01) << 7)) << 8);
        size = size + (((b0 & 0xFE) >> 1) + ((b1 & 0x01) << 7));

        ErrorMessages.log("size = " + size);

        return size;
    }

    @Override
    public void parseHeader(PacketBuffer buffer, byte[] b2sData) {
        int headerIndex = ByteUtil.indexOfBytes(b2sData, HEADER_MARKER, 0);
        if(headerIndex == -1) {
            return;
        }
        int soiIndex = ByteUtil.indexOfBytes(b2sData, SOI_MARKER, headerIndex);
        if(soiIndex == -1) {
            return;
        }

        buffer.length = readSize(b2sData[headerIndex + 12], b2sData[headerIndex + 13],
                b2sData[headerIndex + 14], b2sData[headerIndex + 15]);
        buffer.headerEnd = soiIndex;

    }


}
