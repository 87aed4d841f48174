/*
 * Two-step decoder contract: handles reports whether a source and options are supported, and
 * decode builds a Resource for the given width and height.
 */
package app.image;

import resource.Resource;

import java.io.IOException;

/** Decodes a resource from a source. */
@SuppressWarnings("WeakerAccess")
public interface ImageDecoder {

    boolean handles(Object source, Options options) throws IOException;

    Resource decode(Object source, int width, int height, Options options)
            throws IOException;

}
