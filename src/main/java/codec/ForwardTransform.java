/*
 * Encodes one 16-bit PCM sample as a G.711 u-law byte from the sign, clipped and biased magnitude,
 * segment and four mantissa bits, then inverts it.
 */
package codec;

/** 16-bit PCM to G.711 u-law. */
class ForwardTransform extends ShortTransform {
	@Override
	protected int map(short pcm) {
		int sign = (pcm >> 8) & 0x80;
		int s = sign != 0 ? -pcm : pcm;
		s = Math.min(s, 32635) + 0x84;
		int exp = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1) exp--;
		int mant = (s >> (exp + 3)) & 0x0f;
		return ~(sign | (exp << 4) | mant) & 0xff;
	}
}
