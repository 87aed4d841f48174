/*
 * Streams audio records up to a device over HTTP. open posts to /dev2/dgtalkie.cgi on the host
 * held in url, then opens a long-lived POST whose channel send writes to. Each send writes a
 * 40-byte AudioHeader followed by the audio bytes; which header fields are set, and whether the
 * record is encoded first, depends on the DeviceModel in the AppConfig kept by open. open must run
 * before send, since send uses the config, connection and encoder it sets up.
 */
package app.audio;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import app.connection.HttpEngine;
import app.log.AppLog;
import codec.ByteDecoder;
import codec.TransformMode;
import app.device.DeviceModel;
import app.device.AppConfig;

public class DgtalkieUpStream extends UploadChannel {
    private String url2;
    private AudioHeader header;
    private ByteDecoder encoder;
    private byte[] encodeBuffer;
    private ByteBuffer pcmBuffer;
    private AppConfig config;


    @Override
    public void open(AppConfig config) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        try {
            // The parent open runs first; url is a field inherited from UploadChannel.
            super.open(config);
            HttpEngine.clearCaches();
            this.config = config;
            this.url2 = String.format("http://%s/dev2/dgtalkie.cgi", new Object[]{this.url});
            this.connection = new HttpEngine();
            this.connection.setUrl(this.url2);
            this.connection.setMethod("POST");
            this.connection.setConnectTimeout(15000);
            // The first request is an empty POST used only to check the response code.
            this.connection.setContentLength(0);
            this.connection.connect();
            int resp = this.connection.getStatusCode();
            // Only 200 and 401 pass. 409 and -1 get their own messages and any other code a
            // generic one; after a 401, digest auth follows when a username is set.
            if ((resp != 401) && (resp != HttpURLConnection.HTTP_OK)) {
                if (resp == HttpURLConnection.HTTP_CONFLICT) {
                    throw new Exception("DO NOT interfere with Other clients");
                } else if (resp == -1) {
                    throw new Exception("responseCode is -1");
                } else {
                    throw new Exception("responseCode exception");
                }
            }

            if (config.getUsername() != null && config.getUsername().length() > 0) {
                this.connection.digestAuth(config.getUsername(), config.getPassword());
            }
            // An Integer.MAX_VALUE read timeout and a content length of 2,000,000,000 keep the
            // second request open for a long stream of audio.
            this.connection.setReadTimeout(Integer.MAX_VALUE);
            this.connection.setHeader("Connection", "Keep-Alive");
            this.connection.setHeader("Content-Type", "audio/ACAS");
            this.connection.setContentLength(2000000000L);
            this.connection.setUseChannel(false);
            // The second connection goes to the same URL, now carrying the headers set above.
            this.connection.connectTo(this.url2);
            this.encoder = new ByteDecoder(TransformMode.FORWARD);
            // pcmBuffer wraps encodeBuffer, so what the encoder writes there can be sent through
            // pcmBuffer without copying.
            this.encodeBuffer = new byte[2048];
            this.pcmBuffer = ByteBuffer.wrap(this.encodeBuffer);
        } catch (Throwable thrown) {
            // Every throwable, checked ones included, is rethrown unchanged through sneakyThrow,
            // even though open declares only three.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void send(RecordBuffer record) throws IOException {

        // The header is built once on the first send and reused; later sends change only the data
        // size and, for APPRO, the sequence.
        if (this.config.getDeviceModel() == DeviceModel.APPRO) {
            if (this.header == null) {
                AppLog.info("DgtalkieUpStream", "write","Trace: Construct new pcm Audio header");
                this.header = new AudioHeader();
                this.header.setMagic(-167706624);
                this.header.setFormat((short)1);
                this.header.setChannels((short)1);
                this.header.setSampleRate(8000);
                this.header.setBitsPerSample((short)16);
            }

            // For APPRO the record's first getPosition bytes are encoded into encodeBuffer, and
            // the encoded length becomes the data size.
            int size = this.encoder.decode(record.toBytes(), record.getPosition(), this.encodeBuffer);
            this.header.setDataSize(size);
            // The sequence starts at 0 in a new header, so the first record sent carries 1.
            this.header.setSequence(this.header.getSequence() + 1);
            this.pcmBuffer.position(0);
            this.pcmBuffer.limit(size);
            // mark is taken at position 0, the write moves the position to 40, and reset puts it
            // back at 0 so the next send writes the full header again.
            this.header.getBuffer().mark();
            this.connection.getChannel().write(this.header.getBuffer());
            this.header.getBuffer().reset();
            this.connection.getChannel().write(this.pcmBuffer);
        } else if (this.config.getDeviceModel() == DeviceModel.ALPHA) {
            if (this.header == null) {
                AppLog.info("DgtalkieUpStream", "write","Trace: Construct new pcm Audio header");
                this.header = new AudioHeader();
                this.header.setMagic(-167706624);
                this.header.setFormat((short)16);
                this.header.setChannels((short)1);
                this.header.setSampleRate(16000);
                this.header.setBitsPerSample((short)16);
            }

            AppLog.debug("DgtalkieUpStream", "write","Trace: The channel is connected " + this.connection.getChannel().isConnected());

            this.header.setDataSize(record.getPosition());
            ByteBuffer h = this.header.getBuffer();
            AppLog.debug("DgtalkieUpStream", "write","Trace: Header positon is " + h.position() + " Header limit is " + h.limit());
            // After an earlier write the header's position and limit are both 40; flip then sets
            // position 0 and limit 40 so all 40 bytes go out again. On the first send the position
            // is already 0.
            if(h.position() != 0)
                h.flip();
            AppLog.debug("DgtalkieUpStream", "write","Trace: Header positon is " + h.position() + " Header limit is " + h.limit());

            int n = this.connection.getChannel().write(h);
            AppLog.debug("DgtalkieUpStream", "write","Trace: Write audio header length is " + n);
            ByteBuffer audioBuffer = record.getBuffer();
            // flip makes the record's filled length the limit and rewinds to 0, so only the filled
            // bytes are written and the record's buffer is left at its limit.
            audioBuffer.flip();
            n = this.connection.getChannel().write(audioBuffer);
            AppLog.debug("DgtalkieUpStream", "write","Trace: Write audio content length is " + n);
        } else {
            // Other models use the same header as ALPHA, but at 8000 Hz.
            if (this.header == null) {
                AppLog.info("DgtalkieUpStream", "write","Trace: Construct new pcm Audio header");
                this.header = new AudioHeader();
                this.header.setMagic(-167706624);
                this.header.setFormat((short)16);
                this.header.setChannels((short)1);
                this.header.setSampleRate(8000);
                this.header.setBitsPerSample((short)16);
            }

            AppLog.debug("DgtalkieUpStream", "write","The channel is connected " + this.connection.getChannel().isConnected());

            this.header.setDataSize(record.getPosition());
            ByteBuffer h = this.header.getBuffer();
            AppLog.debug("DgtalkieUpStream", "write","Header positon is " + h.position() + " Header limit is " + h.limit());
            if(h.position() != 0)
                h.flip();
            AppLog.debug("DgtalkieUpStream", "write","Header positon is " + h.position() + " Header limit is " + h.limit());

            int n = this.connection.getChannel().write(h);
            AppLog.debug("DgtalkieUpStream", "write","Write audio header length is " + n);
            ByteBuffer audioBuffer = record.getBuffer();
            audioBuffer.flip();
            n = this.connection.getChannel().write(audioBuffer);
            AppLog.debug("DgtalkieUpStream", "write","Write audio content length is " + n);
        }

    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens and the original throwable propagates as
        // is; the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
