/*
 * Copies a GifDrawable's backing buffer into a byte array and wraps it as a resource; the options
 * are ignored.
 */
package app.transcode;

import app.image.Options;

import app.resource.Resource;

import app.bytes.SimpleResource;

import app.gif.GifDrawable;

import app.util.ByteBufferUtil;

public class GifDrawableTranscoder implements Transcoder {
    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        return new SimpleResource(ByteBufferUtil.toBytes(((GifDrawable) toTranscode.get()).getBuffer()));
    }
}
