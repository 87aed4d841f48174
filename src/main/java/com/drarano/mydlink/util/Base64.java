package com.drarano.mydlink.util;

import java.nio.charset.StandardCharsets;

/** Standard Base64 of a string's UTF-8 bytes. */
public class Base64 {

	public static String encode(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
