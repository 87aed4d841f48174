package com.drarano.mydlink.util;

public class ByteArrayUtil {

	/** Index of the first occurrence of pattern in src at or after from, or -1. */
	public static int byteArrayIndexof(byte[] src, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= src.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (src[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
