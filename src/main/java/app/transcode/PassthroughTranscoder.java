/*
 * Transcoder that returns its input resource unchanged, with one shared instance handed out by
 * getInstance.
 */
package app.transcode;

import app.image.Options;

import app.resource.Resource;

public class PassthroughTranscoder implements Transcoder {
    private static final PassthroughTranscoder instance = new PassthroughTranscoder();

    public static Transcoder getInstance() {
        return instance;
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        return toTranscode;
    }
}
