package com.drarano.mydlinkbase.codec;

/** G.711 a-law and u-law decoding to 16-bit PCM. */
public class G711 {
	public static final int TYPE_ALAW = 0;
	public static final int TYPE_ULAW = 1;

	public static short ulaw2linear(byte code) {
		int u = ~code & 0xff;
		int t = ((u & 0x0f) << 3) + 0x84;
		t <<= (u & 0x70) >> 4;
		return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}

	public static short alaw2linear(byte code) {
		int a = (code ^ 0x55) & 0xff;
		int t = (a & 0x0f) << 4;
		int seg = (a & 0x70) >> 4;
		t = seg == 0 ? t + 8 : seg == 1 ? t + 0x108 : (t + 0x108) << (seg - 1);
		return (short) ((a & 0x80) != 0 ? t : -t);
	}

	/** Decodes len codes from in[off..] into little-endian PCM bytes; returns the bytes written. */
	public static int decodeUlaw(byte[] in, int off, int len, byte[] out) {
		for (int i = 0; i < len; i++) {
			short s = ulaw2linear(in[off + i]);
			out[2 * i] = (byte) s;
			out[2 * i + 1] = (byte) (s >> 8);
		}
		return len * 2;
	}

	/** Decodes len codes into samples; returns the samples written. */
	public static int decodeAlaw(short[] out, byte[] in, int len) {
		for (int i = 0; i < len; i++) {
			out[i] = alaw2linear(in[i]);
		}
		return len;
	}
}
