/*
 * Encodes a Bitmap resource into a byte-array resource using a fixed format and quality, JPEG at
 * 100 by default.
 */
package app.transcode;

import app.image.Options;

import app.resource.Resource;

import app.bytes.SimpleResource;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapCompressor implements Transcoder {
    private final Bitmap.CompressFormat format;
    private final int quality;

    public BitmapCompressor() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        Bitmap bitmap = (Bitmap) toTranscode.get();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, byteArrayOutputStream);
        // The input is recycled once its bytes are written, so callers must not use it afterwards.
        toTranscode.recycle();
        return new SimpleResource(byteArrayOutputStream.toByteArray());
    }

    public BitmapCompressor(Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }
}
