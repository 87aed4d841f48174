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
}
