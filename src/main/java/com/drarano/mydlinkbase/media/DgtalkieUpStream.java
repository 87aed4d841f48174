/*
 * Streams push-to-talk audio to a camera by holding one long HTTP POST open to its dgtalkie.cgi
 * endpoint. connect() first probes the endpoint with an empty POST. On 200 or 401 it reconnects
 * with digest auth and a very large declared body, so frames can be written over time; on 409 it
 * throws ConflictException. Any other code gets no second connect. write(MediaFrame) sends an
 * AudioHeader and then the frame payload for each frame, and the camera type decides the format.
 * connect() must run before either write, because the writes use mHttp, mDevice and mEncoder,
 * which it sets.
 */
package com.drarano.mydlinkbase.media;

import com.drarano.mydlink.util.HttpEngine;
import com.drarano.mydlinkbase.codec.G711;
import com.drarano.mydlinkbase.codec.G711Encoder;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.exception.ConflictException;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.util.Loger;

import java.net.HttpURLConnection;
import java.nio.ByteBuffer;

public class DgtalkieUpStream extends UpStream {
    private final static String IPCAM_DGTALKIE         = "http://%s/dev2/dgtalkie.cgi";

    private String              mReqUrl;
    private AudioHeader mAudioHeader;
    private G711Encoder mEncoder;
    private byte[] mPostBuffer;
    private ByteBuffer mBuffer;
    private AdvancedDevice mDevice;

    @Override
    public void connect(AdvancedDevice device) throws Exception{
        super.connect(device);
        HttpEngine.clearCache();
        mDevice = device;
        // mServerAddr is filled in by super.connect(device), so the URL can only be built after
        // that call.
        mReqUrl = String.format(IPCAM_DGTALKIE, mServerAddr);
        mHttp = new HttpEngine();
        mHttp.setURL(mReqUrl);
        mHttp.setRequestMethod("POST");
        mHttp.setConnectTimeout(15000);
        // The first request carries no body and only reads the status code, which decides whether
        // streaming may start.
        mHttp.setContentLength(0L);
        mHttp.connect();

        int resCode = mHttp.getResponseCode();

        if (resCode == HttpURLConnection.HTTP_UNAUTHORIZED || resCode == HttpURLConnection.HTTP_OK) {

            mHttp.setHttpDigestAuth("admin", device.getDevicePassword());
            // With Integer.MAX_VALUE the read timeout is about 24 days, so the open stream is in
            // effect never timed out while idle.
            mHttp.setReadTimeout(Integer.MAX_VALUE);
            mHttp.setRequestProperty("Connection", "Keep-Alive");
            mHttp.setRequestProperty("Content-Type", "audio/ACAS");
            // The body is declared as two billion bytes so the request stays open while frames are
            // appended; frames are then written straight to mHttp's channel rather than as one
            // sized body.
            mHttp.setContentLength(2000000000L);
            mHttp.setBlockingMode(false);
            mHttp.connect(mReqUrl);
        } else if (resCode == HttpURLConnection.HTTP_CONFLICT) {
            throw new ConflictException("DO NOT interfere with Other clients");
        }
        // These are created on every branch that does not throw. The APPRO path encodes into
        // mPostBuffer, and mBuffer wraps the same array, so the encoded bytes are visible through
        // mBuffer without a copy.
        mEncoder = new G711Encoder(G711.TYPE_ULAW);
        mPostBuffer = new byte[2048];
        mBuffer = ByteBuffer.wrap(mPostBuffer);
    }

    @Override
    public void write(MediaFrame buffer) throws Exception {
        // The camera type picks the wire format. APPRO gets 8 kHz audio with format 1, encoded
        // here. ALPHA gets 16 kHz and everything else 8 kHz, both with format 0x10, and for both
        // the frame's buffer is sent as given.
        if (mDevice.get_camera_type() == CameraType.APPRO){
            // The header is built once on the first frame and then reused; only its data length
            // and sequence number change per frame.
            if (mAudioHeader == null) {
                Loger.d("Push2Talk", "Contruct new pcm Audio header");
                mAudioHeader = new AudioHeader();
                mAudioHeader.putHdrID(0xF6010000);
                mAudioHeader.putFormat((short) 1);    //G711 u-law
                mAudioHeader.putChannels((short) 1);    //only one channel
                mAudioHeader.putSampleRate(8000);
                mAudioHeader.putSampleBits((short) 16);
            }

            // The encoded bytes go into the 2048-byte mPostBuffer, and the returned count is how
            // many of them are valid, so one encoded frame has to fit in 2048 bytes.
            int length = mEncoder.encdoe(buffer.getbytes(), buffer.getlength(), mPostBuffer);
            Loger.d("Push2Talk", "");
            mAudioHeader.putDataLength(length);
            // Each frame carries a sequence number one higher than the last: after three frames it
            // has risen by three from its starting value.
            mAudioHeader.putSequenceNumber(mAudioHeader.getSequenceNumber() + 1);
            mBuffer.position(0);
            // Setting position 0 and limit length exposes only this frame's encoded bytes, not
            // leftovers from a longer earlier frame.
            mBuffer.limit(length);
            // The channel write moves the header's position to its limit. Marking before the write
            // and resetting after it puts the position back, so the next frame sends the full
            // header again instead of nothing.
            mAudioHeader.getByteBuffer().mark();
            mHttp.getChannel().write(mAudioHeader.getByteBuffer());
            mAudioHeader.getByteBuffer().reset();
            mHttp.getChannel().write(mBuffer);
        } else if (mDevice.get_camera_type() == CameraType.ALPHA){
            if (mAudioHeader == null) {
                Loger.d("Push2Talk", "Contruct new pcm Audio header");
                mAudioHeader = new AudioHeader();
                mAudioHeader.putHdrID(0xF6010000);
                mAudioHeader.putFormat((short) 0x10);
                mAudioHeader.putChannels((short) 1);    //only one channel
                mAudioHeader.putSampleRate(16000);
                mAudioHeader.putSampleBits((short) 16);
            }


            Loger.d("Push2Talk", "The channel is connected " + mHttp.getChannel().isConnected());
            mAudioHeader.putDataLength(buffer.getlength());
            ByteBuffer headerBuff = mAudioHeader.getByteBuffer();
            Loger.d("Push2Talk", "Header positon is " + headerBuff.position() + " Header limit is " +headerBuff. limit());
            // After a full write, position equals limit, say 40 and 40. flip() then gives position
            // 0 and limit 40, so the same header bytes go out again.
            if (headerBuff.position() != 0) {
                headerBuff.flip();
            }
            Loger.d("Push2Talk", "Header positon is " + headerBuff.position() + " Header limit is " +headerBuff. limit());
            int length =  mHttp.getChannel().write(headerBuff);
            Loger.d("Push2Talk", "Write audio header length is " + length);
            ByteBuffer buff = buffer.getBuff();
            // flip() turns the bytes the producer put into the buffer into the readable range. The
            // producer must leave position at the end of the data; if position is 0, the limit
            // becomes 0 and no audio is written.
            buff.flip();
            length = mHttp.getChannel().write(buff);
            Loger.d("Push2Talk", "Write audio content length is " + length );
        } else {
            if (mAudioHeader == null) {
                Loger.d("Push2Talk", "Contruct new pcm Audio header");
                mAudioHeader = new AudioHeader();
                mAudioHeader.putHdrID(0xF6010000);
                mAudioHeader.putFormat((short) 0x10);
                mAudioHeader.putChannels((short) 1);    //only one channel
                mAudioHeader.putSampleRate(8000);
                mAudioHeader.putSampleBits((short) 16);
            }


            Loger.d("Push2Talk", "The channel is connected " + mHttp.getChannel().isConnected());
            mAudioHeader.putDataLength(buffer.getlength());
            ByteBuffer headerBuff = mAudioHeader.getByteBuffer();
            Loger.d("Push2Talk", "Header positon is " + headerBuff.position() + " Header limit is " +headerBuff. limit());
            if (headerBuff.position() != 0) {
                headerBuff.flip();
            }
            Loger.d("Push2Talk", "Header positon is " + headerBuff.position() + " Header limit is " +headerBuff. limit());
            int length =  mHttp.getChannel().write(headerBuff);
            Loger.d("Push2Talk", "Write audio header length is " + length);
            ByteBuffer buff = buffer.getBuff();
            buff.flip();
            length = mHttp.getChannel().write(buff);
            Loger.d("Push2Talk", "Write audio content length is " + length );
        }



    }

    @Override
    public void write(byte[] buffer) throws Exception {
        // This overload writes through the inherited mOutputStream, not the channel used by
        // write(MediaFrame), and flushes after every call.
        mOutputStream.write(buffer);
        mOutputStream.flush();
    }
}
