/*
 * Finds a fixed magic byte sequence in a buffer, copies the 40-byte header that starts there into
 * an AudioHeader, and publishes its fields into FrameInfo and the shared static
 * AudioPlayThread.playState. decode later reads the format held by that same header to decide
 * whether to run TransformMode over the recorded bytes, so its behaviour depends on the last
 * header parseHeader stored.
 */
package norrivio;

import android.util.Log;

import app.audio.AudioHeader;
import app.audio.AudioPlayThread;
import app.audio.FrameInfo;
import app.audio.RecordBuffer;
import app.connection.ByteUtil;
import codec.TransformMode;
import app.device.AppConfig;
import app.device.DeviceModel;

public class PcmParser extends StreamParser {
    private static final byte[] MAGIC = {0, 0, 1, -10};
    private AudioHeader header = new AudioHeader();
    private short[] sampleBuffer = new short[1024];
    private byte[] decodeBuffer = null;

    @Override
    public void parseHeader(FrameInfo frameInfo, byte[] buffer) {
        int headerBegin;
        byte[] data = buffer;
        // FrameInfo is cleared before the search, so a buffer without the magic leaves it cleared
        // rather than holding the previous frame's values.
        frameInfo.clear();
        int offset = ByteUtil.indexOfBytes(data, MAGIC, 0);
        if (offset == -1) {
            return;
        }
        if (data.length - offset >= 40) {
            headerBegin = offset + 40;
            System.arraycopy(data, offset, this.header.getBuffer().array(), 0, 40);
            AudioPlayThread.playState = this.header.getFormat();
            frameInfo.size = this.header.getDataSize();
            frameInfo.timestamp = this.header.getReserved16();
            frameInfo.frameOffset = this.header.getReserved20();
            frameInfo.channels = this.header.getChannels();
            frameInfo.sampleRate = this.header.getSampleRate();
            frameInfo.bitsPerSample = this.header.getBitsPerSample();
        } else {
            // Fewer than 40 bytes from the magic onward marks dataOffset as -1; for example, magic
            // at index 10 in a 45-byte buffer leaves only 35 bytes.
            headerBegin = -1;
        }
        frameInfo.dataOffset = headerBegin;
    }

    @Override
    public void reset() {
    }

    @Override
    public void decode(RecordBuffer recordBuffer, AppConfig appConfig) {
        if ((appConfig.getDeviceModel() == DeviceModel.APPRO || appConfig.getDeviceModel() == DeviceModel.NIPCA) && this.header.getFormat() != 0) {
            // The output buffer is allocated once, at twice the position of the first RecordBuffer
            // decoded, and reused by later calls.
            if (this.decodeBuffer == null) {
                Log.i("VendorPCMParser", "----------------The other decode type-----------------");
                this.decodeBuffer = new byte[(recordBuffer.getPosition() * 2)];
            }
            TransformMode.transform(recordBuffer.toBytes(), 0, recordBuffer.getPosition(), this.decodeBuffer);
            recordBuffer.fill(this.decodeBuffer);
        }
    }
}
