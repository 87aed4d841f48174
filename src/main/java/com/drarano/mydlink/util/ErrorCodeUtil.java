package com.drarano.mydlink.util;

/**
 * Error codes shown to the user: app, tunnel method, step, error and sub-error, then the device's
 * info mask; plus the last error (and sub-error) a lower layer recorded for the screen to read.
 */
public class ErrorCodeUtil {

	private static int sLastErrorCode;
	private static int sLastSubErrorCode;

	public static String getErrorCode(int app, int method, int step, int error, int sub, int infoMask) {
		return String.format("%d%d%d-%02d%02d-%X", app, method, step, error, sub, infoMask);
	}

	public static int getLastErrorCode() { return sLastErrorCode; }
	public static void setLastErrorCode(int code) { sLastErrorCode = code; }
	public static int getLastSubErrorCode() { return sLastSubErrorCode; }
	public static void setLastSubErrorCode(int code) { sLastSubErrorCode = code; }
}
