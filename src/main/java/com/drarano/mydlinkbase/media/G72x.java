/*
 * Keeps the adaptive state of a G.726 decoder and rebuilds 16-bit samples from 4-bit codes.
 * g72xInit must run first. g72xDecode then passes each nibble to decode, which predicts the next
 * sample from two past samples and six past differences. It rebuilds the difference from the code
 * and the current step size, and update adapts the predictor and step size. State carries between
 * calls, so one instance serves one continuous stream.
 */
package com.drarano.mydlinkbase.media;

/**
 * G.726 ADPCM decoder (ITU-T G.726 reference algorithm) at 32 kbit/s: each input byte holds two
 * 4-bit codes, low nibble first, giving two 16-bit samples.
 */
public class G72x {
	/**
	 * quan counts the entries at most val, giving its bit length: quan(5) is 3.
	 */
	private static final int[] POWER2 = { 1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000 };
	/**
	 * DQLN, WI and FI are indexed by the 4-bit code.
	 */
	private static final int[] DQLN = { -2048, 4, 135, 213, 273, 323, 373, 425, 425, 373, 323, 273, 213, 135, 4, -2048 };
	private static final int[] WI = { -12, 18, 41, 64, 112, 198, 355, 1122, 1122, 355, 198, 112, 64, 41, 18, -12 };
	private static final int[] FI = { 0, 0, 0, 0x200, 0x200, 0x200, 0x600, 0xE00, 0xE00, 0x600, 0x200, 0x200, 0x200, 0, 0, 0 };

	private long yl;
	private int yu, dms, dml, ap, td;
	private final short[] a = new short[2], b = new short[6], pk = new short[2], dq = new short[6], sr = new short[2];
	private boolean init;

	public G72x(int type) {
	}

	/**
	 * yl starts as yu shifted left by six (544 << 6 = 34816); dq and sr start at 0x20, the form
	 * toFloat gives for zero.
	 */
	public void g72xInit(int bitRate, int a, int b) {
		yl = 34816;
		yu = 544;
		dms = dml = ap = td = 0;
		java.util.Arrays.fill(this.a, (short) 0);
		java.util.Arrays.fill(this.b, (short) 0);
		java.util.Arrays.fill(pk, (short) 0);
		java.util.Arrays.fill(dq, (short) 32);
		java.util.Arrays.fill(sr, (short) 32);
		init = true;
	}

	public boolean hasInit() { return init; }

	public void g72xRelease() { init = false; }

	/** Decodes len bytes of in into out; returns the samples written. */
	public int g72xDecode(short[] out, byte[] in, int len) {
		int n = 0;
		// Stops when out has fewer than two free slots: an out of length 320 takes at most 160
		// input bytes.
		for (int i = 0; i < len && n + 1 < out.length; i++) {
			out[n++] = clip(decode(in[i] & 0x0f));
			out[n++] = clip(decode((in[i] >> 4) & 0x0f));
		}
		return n;
	}

	private static short clip(int v) {
		return (short) Math.max(-32768, Math.min(32767, v));
	}

	private static int quan(int val) {
		int i = 0;
		while (i < POWER2.length && val >= POWER2[i]) i++;
		return i;
	}

	private static int fmult(int an, int srn) {
		int anmag = an > 0 ? an : (-an) & 0x1FFF;
		int anexp = quan(anmag) - 6;
		int anmant = anmag == 0 ? 32 : anexp >= 0 ? anmag >> anexp : anmag << -anexp;
		// srn packs an exponent in bits 6-9 over a 6-bit mantissa, as toFloat builds it.
		int wanexp = anexp + ((srn >> 6) & 0xF) - 13;
		int wanmant = (anmant * (srn & 077) + 0x30) >> 4;
		int retval = wanexp >= 0 ? (wanmant << wanexp) & 0x7FFF : wanmant >> -wanexp;
		return (an ^ srn) < 0 ? -retval : retval;
	}

	private int decode(int i) {
		int sezi = 0;
		for (int k = 0; k < 6; k++) sezi += fmult(b[k] >> 2, dq[k]);
		int sez = sezi >> 1;
		// sez is the zero section alone; se adds the two pole terms.
		int se = (sezi + fmult(a[1] >> 2, sr[1]) + fmult(a[0] >> 2, sr[0])) >> 1;
		int y = stepSize();
		short dqv = (short) reconstruct((i & 0x08) != 0, DQLN[i], y);
		// A negative dqv is its magnitude minus 0x8000; the mask recovers the magnitude.
		short srv = (short) (dqv < 0 ? se - (dqv & 0x3FFF) : se + dqv);
		update(y, WI[i] << 5, FI[i], dqv, srv, srv - se + sez);
		return srv << 2;
	}

	private int stepSize() {
		// At ap 256 or more, only the fast factor yu counts.
		if (ap >= 256) return yu;
		int y = (int) (yl >> 6), dif = yu - y, al = ap >> 2;
		if (dif > 0) y += (dif * al) >> 6;
		else if (dif < 0) y += (dif * al + 0x3F) >> 6;
		return y;
	}

	private static int reconstruct(boolean sign, int dqln, int y) {
		int dql = dqln + (y >> 2);
		if (dql < 0) return sign ? -0x8000 : 0;
		// Exponent and mantissa, with the 128 bit implied: dql 300 gives dex 2, dqt 172 and d =
		// 22016 >> 12 = 5.
		int dex = (dql >> 7) & 15, dqt = 128 + (dql & 127);
		int d = (dqt << 7) >> (14 - dex);
		return sign ? d - 0x8000 : d;
	}

	private static short toFloat(int v) {
		if (v == 0) return 0x20;
		int mag = Math.abs(v), exp = quan(mag);
		// For v = 5: exp 3 and f = 192 + 40 = 232; negatives then subtract 0x400.
		int f = (exp << 6) + ((mag << 6) >> exp);
		return (short) (v > 0 ? f : f - 0x400);
	}

	private void update(int y, int wi, int fi, short dqv, short srv, int dqsez) {
		short pk0 = (short) (dqsez < 0 ? 1 : 0);
		int mag = dqv & 0x7FFF;
		int ylint = (int) (yl >> 15), ylfrac = (int) (yl >> 10) & 0x1F;
		int thr1 = (32 + ylfrac) << ylint;
		int thr2 = ylint > 9 ? 31 << 10 : thr1;
		int dqthr = (thr2 + (thr2 >> 1)) >> 1;
		// A transition needs td set and the magnitude above dqthr; it then clears all predictor
		// coefficients.
		int tr = td == 0 || mag <= dqthr ? 0 : 1;
		// yu stays within 544..5120.
		yu = Math.max(544, Math.min(5120, y + ((wi - y) >> 5)));
		yl += yu + ((-yl) >> 6);
		int a2p = 0;
		if (tr == 1) {
			a[0] = a[1] = 0;
			java.util.Arrays.fill(b, (short) 0);
		} else {
			int pks1 = pk0 ^ pk[0];
			a2p = a[1] - (a[1] >> 7);
			if (dqsez != 0) {
				int fa1 = pks1 != 0 ? a[0] : -a[0];
				if (fa1 < -8191) a2p -= 0x100;
				else if (fa1 > 8191) a2p += 0xFF;
				else a2p += fa1 >> 5;
				if ((pk0 ^ pk[1]) != 0) {
					a2p = a2p <= -12160 ? -12288 : a2p >= 12416 ? 12288 : a2p - 0x80;
				} else {
					a2p = a2p <= -12416 ? -12288 : a2p >= 12160 ? 12288 : a2p + 0x80;
				}
			}
			a[1] = (short) a2p;
			int a0 = a[0] - (a[0] >> 8);
			if (dqsez != 0) a0 += pks1 == 0 ? 192 : -192;
			int a1ul = 15360 - a2p;
			// a[0] is held within plus or minus (15360 - a2p).
			a[0] = (short) Math.max(-a1ul, Math.min(a1ul, a0));
			for (int k = 0; k < 6; k++) {
				int bk = b[k] - (b[k] >> 8);
				if ((dqv & 0x7FFF) != 0) bk += (dqv ^ dq[k]) >= 0 ? 128 : -128;
				b[k] = (short) bk;
			}
		}
		System.arraycopy(dq, 0, dq, 1, 5);
		dq[0] = mag == 0 ? (short) (dqv >= 0 ? 0x20 : 0xFC20) : toFloat(dqv >= 0 ? mag : -mag);
		sr[1] = sr[0];
		sr[0] = srv <= -32768 ? (short) 0xFC20 : toFloat(srv);
		pk[1] = pk[0];
		pk[0] = pk0;
		td = tr == 1 ? 0 : a2p < -11776 ? 1 : 0;
		dms += (fi - dms) >> 5;
		dml += ((fi << 2) - dml) >> 7;
		// A transition forces ap to 256, so the next step size uses yu alone.
		if (tr == 1) ap = 256;
		else if (y < 1536 || td == 1 || Math.abs((dms << 2) - dml) >= (dml >> 3)) ap += (0x200 - ap) >> 4;
		else ap += (-ap) >> 4;
	}
}
