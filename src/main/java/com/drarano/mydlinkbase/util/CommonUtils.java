package com.drarano.mydlinkbase.util;

import java.text.DateFormatSymbols;

public class CommonUtils {

	/** Short name of a month numbered 1 to 12, in the phone's language. */
	public static String formatMonth(int month) {
		return new DateFormatSymbols().getShortMonths()[month - 1];
	}

	/** MediaCodec decoding is there from Android 4.1 (API 16). */
	public static boolean isSupportMediaCodec() {
		return android.os.Build.VERSION.SDK_INT >= 16;
	}
}
