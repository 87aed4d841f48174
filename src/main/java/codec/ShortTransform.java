/*
 * Abstract mapping from a 16-bit code to an int, subclassed by the transforms ByteDecoder picks.
 */
package codec;

abstract class ShortTransform {
	protected abstract int map(short code);
}
