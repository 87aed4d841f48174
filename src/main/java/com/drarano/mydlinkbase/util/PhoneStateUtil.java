/*
 * Reads the system services fresh on every call: connectivity through the active network, airplane
 * mode through the global settings and auto-rotation through the system settings. No state is kept
 * between calls.
 */
package com.drarano.mydlinkbase.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/** The phone's network, airplane-mode and rotation state. */
public class PhoneStateUtil {

	private static NetworkInfo active(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the service is missing or no network is active; callers treat both cases as
		// offline.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean hasInternet(Context context) {
		NetworkInfo info = active(context);
		return info != null && info.isConnected();
	}

	public static boolean isNetworkAvailable(Context context) {
		return hasInternet(context);
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = active(context);
		// Checks only the network type, not whether it is connected; isWifiConnected combines both
		// checks.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isWifiConnected(Context context) {
		return isWifi(context) && hasInternet(context);
	}

	public static boolean isAirplaneModeOn(Context context) {
		// An unset setting reads as 0, which means off.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/** The user lets the screen follow the phone's rotation. */
	public static boolean isSupportRotationAuto(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}
}
