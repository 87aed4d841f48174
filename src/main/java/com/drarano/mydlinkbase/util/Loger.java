/*
 * Forwards to android.util.Log at five levels, but only while the static flag set by openLoger and
 * cleared by closeLoger is on; otherwise every call does nothing. Messages become text through
 * String.valueOf, so null logs as "null" and any other object through its toString.
 */
package com.drarano.mydlinkbase.util;

import android.util.Log;

/** The older line's log: off until the application opens it. One-argument calls log under TAG. */
public class Loger {
	private static final String TAG = "mydlink";
	/**
	 * Static, so one switch covers the whole process.
	 */
	private static boolean enabled = false;

	public static void openLoger() {
		enabled = true;
	}

	public static void closeLoger() {
		enabled = false;
	}

	public static void d(Object msg) {
		if (enabled) Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String tag, Object msg) {
		if (enabled) Log.d(tag, String.valueOf(msg));
	}

	public static void i(Object msg) {
		if (enabled) Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String tag, Object msg) {
		if (enabled) Log.i(tag, String.valueOf(msg));
	}

	public static void v(Object msg) {
		if (enabled) Log.v(TAG, String.valueOf(msg));
	}

	public static void v(String tag, Object msg) {
		if (enabled) Log.v(tag, String.valueOf(msg));
	}

	public static void w(Object msg) {
		if (enabled) Log.w(TAG, String.valueOf(msg));
	}

	public static void w(String tag, Object msg) {
		if (enabled) Log.w(tag, String.valueOf(msg));
	}

	public static void e(Object msg) {
		if (enabled) Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String tag, Object msg) {
		if (enabled) Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, Object msg, Throwable tr) {
		if (enabled) Log.e(tag, String.valueOf(msg), tr);
	}
}
