/*
 * Locates a fixed marker in a byte buffer and unpacks the bit-packed fields after it into
 * FrameInfo; size, timestamp and frame offset are rebuilt from seven-bit groups spread across
 * neighbouring bytes. parseStreamHeader does the same for a stream's leading 41 bytes using a
 * second marker. decode expands the recorded bytes through TransformMode into a buffer twice the
 * first recorded length and writes that back into the RecordBuffer.
 */
package norrivio;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import app.audio.FrameInfo;
import app.audio.RecordBuffer;
import app.connection.ByteUtil;
import codec.TransformMode;
import app.device.AppConfig;

public class UlawParser extends StreamParser {
    private static final byte[] ULAW_HEADER = {51, 50, 57, 55, 20, 5};
    private static byte[] ULAW_STREAM_HEADER = {51, 50, 57, 55, 20, 0};
    private byte[] decodeBuffer = null;

    /**
     * Returns the byte as an unsigned value from 0 to 255; the binary-string round trip gives the
     * same result as b & 255, so -1 becomes 255.
     */
    private int readUnsignedByte(byte b) {
        return Integer.parseInt(Integer.toBinaryString(b & 255), 2);
    }

    /**
     * Codes 0 to 5 map to rates from 8000 to 48000 Hz; any other code returns -1.
     */
    private static int sampleRateFromCode(int code) {
        if (code == 0) {
            return 8000;
        }
        if (code == 1) {
            return 16000;
        }
        if (code == 2) {
            return 22050;
        }
        if (code == 3) {
            return 32000;
        }
        if (code == 4) {
            return 44100;
        }
        if (code != 5) {
            return -1;
        }
        return 48000;
    }

    /**
     * Joins three 8-bit values, each made from the upper seven bits of one byte plus the low bit
     * of the next byte as its top bit; header1 0x02 with the rest zero gives 1. Sizes over 20480
     * come back as -1.
     */
    private int readUlawSize(byte header1, byte header2, byte header3, byte header4) {
        int size = ((((header3 & 254) >> 1) + ((header4 & 1) << 7)) << 16) + ((((header2 & 254) >> 1) + ((header3 & 1) << 7)) << 8) + (((header1 & 254) >> 1) + ((header2 & 1) << 7));
        Log.i("VendorULAW_940Parser", "size = " + size);
        if (size > 20480) {
            return -1;
        }
        return size;
    }

    private void setFrameFields(byte header1, byte header2, FrameInfo frameInfo) {
        frameInfo.channels = (short) (header1 & 3);
        frameInfo.sampleRate = (header1 & 252) >> 2;
        frameInfo.bitsPerSample = (short) sampleRateFromCode(header2 & Byte.MAX_VALUE);
    }

    /**
     * For example, header1 0x08 and header2 0 give (8 >> 2) << 2 = 8.
     */
    private int readFrameOffset(byte header1, byte header2) {
        return ((((header1 & 248) >> 2) + ((header2 & 7) << 5)) << 2) + 0;
    }

    private int readTimestamp(byte byte1, byte byte2, byte byte3, byte byte4, byte byte5, byte byte6) {
        byte[] buffer = new byte[4];
        // The first two result bytes are rebuilt from seven-bit groups in the same way as the
        // size, while byte5 and byte6 are used unchanged; the four bytes are then read big-endian,
        // so a buffer of {0, 0, 1, 2} gives 258.
        buffer[0] = (byte) (((byte3 & 128) >> 7) + ((byte4 & Byte.MAX_VALUE) << 1));
        buffer[1] = (byte) (((byte2 & 128) >> 7) + ((byte3 & Byte.MAX_VALUE) << 1));
        buffer[2] = byte5;
        buffer[3] = byte6;
        int[] timestamps = new int[4];
        int timestamp = 0;
        for (int i = 0; i < 4; i++) {
            timestamps[i] = readUnsignedByte(buffer[i]) << (((4 - 1) - i) * 8);
            timestamp += timestamps[i];
        }
        return timestamp;
    }

    @Override
    public void decode(RecordBuffer recordBuffer, AppConfig appConfig) {
        if (this.decodeBuffer == null) {
            Log.i("VendorULAW_940Parser", "----------------The G711 decode type-----------------");
            this.decodeBuffer = new byte[(recordBuffer.getPosition() * 2)];
        }
        TransformMode.transform(recordBuffer.toBytes(), 0, recordBuffer.getPosition(), this.decodeBuffer);
        recordBuffer.fill(this.decodeBuffer);
    }

    @Override
    public void parseHeader(FrameInfo frameInfo, byte[] buffer) {
        byte[] data = buffer;
        int offset = ByteUtil.indexOfBytes(data, ULAW_HEADER, 0);
        if (offset != -1) {
            // Fields are written only when at least 20 bytes follow the marker start; otherwise
            // FrameInfo keeps what it held, because this method does not clear it.
            if (data.length - offset >= 20) {
                frameInfo.size = readUlawSize(data[offset + 12], data[offset + 13], data[offset + 14], data[offset + 15]);
                frameInfo.dataOffset = offset + 20;
                frameInfo.timestamp = readTimestamp(data[offset + 6], data[offset + 7], data[offset + 8], data[offset + 9], data[offset + 10], data[offset + 11]);
                frameInfo.frameOffset = readFrameOffset(data[offset + 6], data[offset + 7]);
            }
        }
    }

    @Override
    public boolean parseStreamHeader(InputStream in, FrameInfo frameInfo) throws IOException {
        InputStream inputStream = in;
        frameInfo.clear();
        byte[] buffer = new byte[41];
        inputStream.read(buffer);
        int offset = ByteUtil.indexOfBytes(buffer, ULAW_STREAM_HEADER, 0);
        // Rejects the header when the marker is missing or when offset + 40 falls outside the
        // 41-byte buffer, which accepts only a marker at offset 0.
        if (offset == -1 || offset + 40 >= buffer.length) {
            return false;
        }
        setFrameFields(buffer[offset + 39], buffer[offset + 40], frameInfo);
        return true;
    }
}
