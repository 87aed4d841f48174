/*
 * Decodes H.264 (AVC) data with MediaCodec, rendering frames straight onto a TextureView's
 * surface. init creates, configures and starts the codec. Each setData call queues one chunk of
 * input and then renders at most one decoded frame. pause makes setData drop its input, and close
 * stops and releases the codec.
 */
package com.drarano.Decoder.Video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;

public class MediaCodecDecoder extends DecoderFactory.Decoder
{
    Surface surface;
    TextureView textureView;

    MediaCodec codec;
    MediaFormat format;

    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;

    MediaCodec.BufferInfo bufferInfo;
    /**
     * volatile so that pause or resume called from another thread is seen by setData.
     */
    volatile boolean paused = false;

    String tag = "MCDecoder";

    public MediaCodecDecoder()
    {
        new DecoderFactory().super();
    }

    @Override
    public int init(TextureView textureView, int width, int height)
    {
        try
        {
            this.textureView = textureView;
            // The view's SurfaceTexture must already exist; any failure here or below is caught
            // and init returns -1.
            surface = new Surface(this.textureView.getSurfaceTexture());

            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

            configureCodec();

            bufferInfo = new MediaCodec.BufferInfo();
            return 0;
        }
        catch (Exception x)
        {
            return -1;
        }
    }

    private void configureCodec()
    {
        // Passing the surface sends decoded frames to it rather than to app-read buffers; the
        // buffer arrays can only be fetched after start.
        codec.configure(format, surface, null, 0);
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
    }

    @Override
    public void close()
    {
        try
        {
            if (codec != null)
            {
                codec.stop();
                codec.release();
            }
        }
        catch(Exception ex)
        {

        }
    }

    @Override
    public String getDecoderName()
    {
        return "MediaCodec";
    }

    @Override
    public int setData(byte[] data, int offset, int length)
    {
        if (paused) {
            return 0;
        }

        int inputIndex = 0;

        try {
            // Waits up to 0.1 s for a free input buffer; a negative index means none was free and
            // this chunk is dropped.
            inputIndex = codec.dequeueInputBuffer(100000); // Timeout in microseconds.
        }
        catch(Exception ex) {
            Log.i("KK", ex.getMessage());
        }

        if (inputIndex >= 0)
        {
            ByteBuffer buffer = inputBuffers[inputIndex];
            buffer.clear();
            // The input buffer must hold length bytes, or put throws and the exception leaves
            // setData.
            buffer.put(data, offset, length);
            buffer.flip();

            // Every chunk is queued with presentation time 0 and no flags.
            codec.queueInputBuffer(inputIndex, 0, length, 0, 0);
        }

        // Try to display previous frame
        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000); // Timeout in microseconds.
        // Negative INFO codes are handled by case and only a real index is rendered; the caller
        // gets the index or the INFO code back.
        switch (outputIndex)
        {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;

            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                // The cached array is stale after a buffers-changed signal and must be refetched
                // before it is indexed again.
                outputBuffers = codec.getOutputBuffers();
                break;

            default:
                ByteBuffer buffer = outputBuffers[outputIndex];
                // true renders this frame to the configured surface and returns the buffer to the
                // codec.
                codec.releaseOutputBuffer(outputIndex, true);
        }
        return outputIndex;
    }

    @Override
    public void pause()
    {
        // Only setData checks this flag; the codec itself keeps running.
        paused = true;
    }

    @Override
    public void resume()
    {
        paused = false;
    }

}
