/*
 * Encodes the UTF-8 bytes of a string three at a time into four letters of the chosen alphabet.
 * Decoding packs six bits per known letter back into bytes.
 */
package com.drarano.mydlinkbase.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Base64 over a given 64-letter alphabet and pad letter (the standard one by default). */
public class Base64EncoderDecoder {

	private final String mAlphabet;
	private final char mPad;

	public Base64EncoderDecoder() {
		this("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", '=');
	}

	public Base64EncoderDecoder(String alphabet, char pad) {
		mAlphabet = alphabet;
		mPad = pad;
	}

	public String encode(String text) {
		byte[] in = text.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < in.length; i += 3) {
			int b = (in[i] & 0xff) << 16 | (i + 1 < in.length ? (in[i + 1] & 0xff) << 8 : 0)
					| (i + 2 < in.length ? in[i + 2] & 0xff : 0);
			for (int j = 0; j < 4; j++) {
				// Letter j is real only when byte i+j-1 exists, so a one-byte final group pads
				// letters 2 and 3. For example, "M" encodes as "TQ==".
				sb.append(i + j - 1 < in.length ? mAlphabet.charAt((b >> (18 - 6 * j)) & 63) : mPad);
			}
		}
		return sb.toString();
	}

	public String decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b = 0, n = 0;
		for (char c : text.toCharArray()) {
			int v = mAlphabet.indexOf(c);
			// Pad letters and any other character outside the alphabet are skipped, so the count
			// of leftover letters alone decides the tail.
			if (v < 0) {
				continue;
			}
			b = b << 6 | v;
			if (++n % 4 == 0) {
				// write keeps only the low 8 bits of its argument, so each shift picks out one
				// byte of the 24-bit group.
				out.write(b >> 16);
				out.write(b >> 8);
				out.write(b);
				b = 0;
			}
		}
		// Two leftover letters hold 12 bits, giving one byte after dropping 4 bits. Three hold 18
		// bits, giving two bytes after dropping 2. A single leftover letter yields nothing.
		if (n % 4 == 2) {
			out.write(b >> 4);
		} else if (n % 4 == 3) {
			out.write(b >> 10);
			out.write(b >> 2);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
