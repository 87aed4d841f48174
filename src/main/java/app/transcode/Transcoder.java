/*
 * Common contract: take a resource and options, and return the converted resource.
 */
package app.transcode;

import app.image.Options;

import app.resource.Resource;

public interface Transcoder {
    Resource transcode(Resource toTranscode, Options options);
}
