/*
 * Picks a video decoder for a stream type and defines the Decoder contract shared by the decoders:
 * init on a TextureView, feed data with setData, pause, resume and close, and optionally save the
 * current frame with getSnapshot.
 */
package com.drarano.Decoder.Video;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DecoderFactory
{
    public static enum DecoderType
    {
        MJPEG,
        H264
    }

    public static Decoder create(DecoderType type)
    {
        // Any value other than MJPEG, including H264 and null, yields a MediaCodecDecoder.
        return  (type == DecoderType.MJPEG) ? new MjpegDecoder() : new MediaCodecDecoder();
    }

    /**
     * A non-static inner class, so every subclass must be built with an enclosing DecoderFactory,
     * which is why their constructors call new DecoderFactory().super().
     */
    public abstract class Decoder
    {
        public abstract int init(TextureView textureView, int width, int height);
        public abstract void resume();
        public abstract void pause();
        public abstract void close();

        public abstract String getDecoderName();

        public abstract int setData(byte[] data, int offset, int length);

        /**
         * Returns null if either argument is null; otherwise returns the captured frame even when
         * writing the PNG file fails.
         */
        public Bitmap getSnapshot(TextureView textureView, String filePathName) {
            Bitmap bitmap =null;

            if (textureView != null && filePathName != null)
            {
                bitmap = textureView.getBitmap();

                File file = new File(filePathName);

                try
                {
                    OutputStream fout = new FileOutputStream(file);
                    // A null bitmap from getBitmap makes this throw, which the catch below logs.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                    fout.flush();
                    fout.close();
                } catch (Exception e)
                {
                    Log.e(this.getClass().getSimpleName(), "Error writing bitmap", e);
                }
            }
            return bitmap;
        }
    }
}
