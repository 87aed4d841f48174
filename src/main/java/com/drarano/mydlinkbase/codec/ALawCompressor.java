/*
 * Encodes one 16-bit PCM sample as an a-law byte: sign, 3-bit segment and 4-bit mantissa, then XOR
 * 0x55.
 */
package com.drarano.mydlinkbase.codec;

/** 16-bit PCM to G.711 a-law. */
class ALawCompressor extends Compressor {
	@Override
	protected int compress(short pcm) {
		int sign = pcm >= 0 ? 0x80 : 0;
		int s = Math.min(sign != 0 ? pcm : -pcm - 1, 32767) >> 3;
		int code;
		if (s < 32) {
			code = s >> 1;
		} else {
			int exp = 1;
			while (s >= 64 << (exp - 1) && exp < 7) exp++;
			code = (exp << 4) | ((s >> exp) & 0x0f);
		}
		return (sign | code) ^ 0x55;
	}
}
