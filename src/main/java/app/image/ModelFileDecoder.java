/*
 * Extends FileDecoder with a lookup that returns a DecoderFactory for the given Options.
 */
package app.image;

@SuppressWarnings({"WeakerAccess"})
public interface ModelFileDecoder extends FileDecoder {
    public DecoderFactory getDecoder(Options dec);
}
