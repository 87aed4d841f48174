/*
 * Routes a Drawable resource by its type. A BitmapDrawable's bitmap is wrapped together with the
 * pool and handed to bitmapTranscoder. A GifDrawable resource goes unchanged to
 * drawableTranscoder, and any other drawable gives null.
 */
package app.transcode;

import app.image.Options;

import app.resource.Resource;

import app.pool.BitmapPool;

import decode.BitmapResources;

import app.gif.GifDrawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class DrawableTranscoder implements Transcoder {
    private final BitmapPool bitmapPool;
    private final Transcoder bitmapTranscoder;
    private final Transcoder drawableTranscoder;

    public DrawableTranscoder(BitmapPool bitmapPool, Transcoder bitmapDrawableTranscoder, Transcoder toGifDrawableTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapDrawableTranscoder;
        this.drawableTranscoder = toGifDrawableTranscoder;
    }

    /**
     * Returns its argument unchanged.
     */
    private static Resource passThrough(Resource resource) {
        return resource;
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        Drawable drawable = (Drawable) toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            return bitmapTranscoder.transcode(BitmapResources.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
        }
        if (drawable instanceof GifDrawable) {
            return drawableTranscoder.transcode(passThrough(toTranscode), options);
        }
        // Callers must handle null for every drawable that is neither a BitmapDrawable nor a
        // GifDrawable.
        return null;
    }
}
