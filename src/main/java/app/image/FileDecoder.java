/*
 * Declares a single callback that decodes a file under given options and reports success as a
 * boolean.
 */
package app.image;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public interface FileDecoder {

    boolean decode(Object ctx, File source, Options options);

}
