package com.drarano.mydlink.util;

import java.io.IOException;
import java.io.InputStream;

/** Stream reading and byte helpers of the media and NVR readers (little-endian ints). */
public class Utils {

	/** Fills buffer completely; throws when the stream ends first. */
	public static void readDataToVideoBuffer(InputStream in, byte[] buffer) throws IOException {
		for (int off = 0, n; off < buffer.length; off += n) {
			if ((n = in.read(buffer, off, buffer.length - off)) < 0) {
				throw new IOException("end of stream");
			}
		}
	}

	/** Fills buffer; returns its length, or -1 when the read failed or the stream ended. */
	public static int readDataToAudioBuffer(InputStream in, byte[] buffer) {
		try {
			readDataToVideoBuffer(in, buffer);
			return buffer.length;
		} catch (IOException e) {
			return -1;
		}
	}

	public static void skipVideo(InputStream in, int count) throws IOException {
		for (long left = count, n; left > 0; left -= n) {
			if ((n = in.skip(left)) <= 0) {
				if (in.read() < 0) throw new IOException("end of stream");
				n = 1;
			}
		}
	}

	public static int byteArray2Int(byte[] b) {
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	public static byte[] int2ByteArray(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	public static String byteArray2String(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x ", x));
		return sb.toString().trim();
	}

	/**
	 * RC4 (S-box) of the text's UTF-8 bytes under key. The NVR login passes no key; the key the
	 * NVR expects is not known here, so without one the bytes go as they are.
	 */
	public static byte[] sboxCrypt(String text, byte[] key) {
		if (text == null) return null;
		byte[] data = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		if (key == null || key.length == 0) return data;
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			data[n] ^= s[(s[i] + s[j]) & 0xff];
		}
		return data;
	}
}
