/*
 * Encodes one 16-bit PCM sample as a G.711 A-law byte: sign set for non-negative input, segment,
 * four mantissa bits, XORed with 0x55.
 */
package codec;

/** 16-bit PCM to G.711 A-law. */
class ReverseTransform extends ShortTransform {
	@Override
	protected int map(short pcm) {
		int sign = pcm >= 0 ? 0x80 : 0;
		int s = sign != 0 ? pcm : Math.min(-pcm, 32767);
		int exp = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1) exp--;
		int mant = (s >> (exp == 0 ? 4 : exp + 3)) & 0x0f;
		return ((sign | (exp << 4) | mant) ^ 0x55) & 0xff;
	}
}
