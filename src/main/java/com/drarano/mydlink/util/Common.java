package com.drarano.mydlink.util;

import android.util.Log;

public class Common {

	public static void LOG_DEBUG(String className, String method, String msg) {
		Log.d("mydlink", className + " " + method + ": " + msg);
	}

	public static void LOG_INFO(String className, String method, String msg) {
		Log.i("mydlink", className + " " + method + ": " + msg);
	}

	/** An address read as a big-endian int, high byte first. */
	public static String intToIp(int ip) {
		return (ip >>> 24) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	/** An address held low byte first, as the XStunt messages carry it. */
	public static String intToIpNew(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >>> 24);
	}
}
