package com.drarano.mydlink.util;

import android.util.Log;

public class Common {

	public static void LOG_INFO(String className, String method, String msg) {
		Log.i("mydlink", className + " " + method + ": " + msg);
	}
}
