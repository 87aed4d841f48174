/*
 * Decodes each JPEG frame with BitmapFactory and paints it on the TextureView's canvas, scaled to
 * fit, centred and drawn over black. Large frames are downsampled based on their byte size. If
 * drawing fails repeatedly with a null pointer, setData sleeps 50 ms per failure and throws after
 * the eleventh in a row. There is no codec state: pause and resume do nothing, and close paints
 * the view black.
 */
package com.drarano.Decoder.Video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.TextureView;

public class MjpegDecoder extends DecoderFactory.Decoder
{
    BitmapFactory.Options options;
    TextureView textureView;

    /**
     * 102,400 bytes; frames larger than this are decoded at reduced resolution.
     */
    private int sampleThreshold  = 100 * 1024;
    /**
     * Counts consecutive failed draws and is reset by any successful one.
     */
    int retryCount = 0;

    public MjpegDecoder()
    {
        new DecoderFactory().super();
    }

    @Override
    public int init(TextureView textureView, int width, int height)
    {
        options = new BitmapFactory.Options();
        this.textureView = textureView;
        return 0;
    }

    @Override
    public void close()
    {

        try
        {
            // lockCanvas returns null when no surface is available; the resulting exception is
            // swallowed.
            Canvas canvas = textureView.lockCanvas();
            canvas.drawColor(Color.BLACK);
            textureView.unlockCanvasAndPost(canvas);
        }
        catch(Exception ex)
        {
        }
    }

    @Override
    public String getDecoderName()
    {
        return new String("MJPEG");
    }

    /**
     * Aspect-fit: for a 1000x500 view and a 400x400 bitmap, 2.5 > 1.25, so scale is 1.25 and the
     * 500-wide image is shifted right by 250. Returns null for null inputs or non-positive sizes.
     */
    private Matrix fitBitmapMatrix(TextureView textureView, Bitmap bitmap, double zoom)
    {
        if(textureView == null || bitmap == null)
            return null;

        int textureViewWidth = textureView.getWidth();
        int textureViewHeight = textureView.getHeight();
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();

        if(textureViewWidth <= 0 || textureViewHeight <= 0 || bmWidth <= 0 || bmHeight <= 0)
            return null;

        Matrix matrix = new Matrix();
        boolean isBigWidth = textureViewWidth/(float)bmWidth > textureViewHeight/(float)bmHeight;
        if(isBigWidth)
        {
            float scale = textureViewHeight/(float)bmHeight;
            matrix.postScale(scale, scale);
            matrix.postTranslate((textureViewWidth - (scale*bmWidth))/2.0f, 0);
        }
        else
        {
            float scale = textureViewWidth/(float)bmWidth;
            matrix.postScale(scale, scale);
            matrix.postTranslate(0, (textureViewHeight - (scale*bmHeight))/2.0f);
        }

        // With zoom the image is centred on both axes; zoom 2 above gives scale 2.5, a 1000x1000
        // image and a translation of (0, -250).
        if (zoom != 1.0)
        {
            float scale = isBigWidth ? (textureViewHeight/(float)bmHeight) : (textureViewWidth/(float)bmWidth);
            matrix.reset();

            scale *= (float) zoom;
            matrix.postScale(scale, scale);
            matrix.postTranslate( (textureViewWidth  - scale*bmWidth)/2.0f,
                    (textureViewHeight - scale*bmHeight)/2.0f);
        }
        return matrix;
    }

    @Override
    public int setData(byte[] data, int offset, int length)
    {
        Bitmap bm = null;
        Canvas canvas = null;

        // The sample size comes from the whole array length, not the length argument; 409,600
        // bytes gives sqrt(4) = 2, and 200,000 gives ceil(1.397) = 2.
        int dataLength = data.length;

        if (dataLength <= sampleThreshold)
        {
            options.inSampleSize = 1;
        }
        else
        {
            double value = Math.sqrt((double) dataLength / (double) sampleThreshold);
            int inSampleSize = (int) Math.ceil(value);
            options.inSampleSize = inSampleSize;
        }

        try
        {
            // decodeByteArray returns null for data it cannot decode.
            bm = BitmapFactory.decodeByteArray(data, offset, dataLength, options);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            Matrix matrix = fitBitmapMatrix(textureView, bm, 1.0);

            // A null canvas or bitmap makes the drawing below throw NullPointerException, which
            // the first catch handles.
            canvas = textureView.lockCanvas();
            canvas.drawColor(android.graphics.Color.BLACK);
            canvas.drawBitmap(bm, matrix, null);

            // Reached only after a full draw, so only consecutive failures add up.
            retryCount = 0;

        }
        catch(NullPointerException ex)
        {
            ex.printStackTrace();

            try
            {
                // Gives the surface 50 ms before the next frame; the eleventh failure in a row
                // throws to the caller.
                Thread.sleep(50);
            }
            catch(InterruptedException ex1)
            {
                ex1.printStackTrace();
            }

            retryCount++;
            if (retryCount > 10)
                throw new NullPointerException();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The canvas is unlocked only if it was locked, and on every path.
            if (canvas != null && textureView != null)
            {
                textureView.unlockCanvasAndPost(canvas);
            }
        }
        // Always returns 0, whether or not the frame was drawn.
        return 0;
    }

    @Override
    public void pause()
    {

    }

    @Override
    public void resume()
    {

    }

}
