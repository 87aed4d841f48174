/*
 * Stores one app-wide boolean under a single key in the private "ptz_move_mode" preferences file,
 * choosing the PTZ move mode for every device.
 */
package com.drarano.mydlinkbase.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PtzUtil {

	private static final String PTZ_MOVE_MODE = "ptz_move_mode";
	private static final String PTZ_MOVE_MODE_ALL_DEVICE = "ptz_move_mode_all_device";

	public static void changePtzMoveMode(Context context,boolean isCameraMove){
		SharedPreferences preferences = context
				.getSharedPreferences(PTZ_MOVE_MODE, Context.MODE_PRIVATE);
		// commit writes to disk synchronously on the calling thread.
		preferences.edit().putBoolean(PTZ_MOVE_MODE_ALL_DEVICE, isCameraMove).commit();
	}

	public static boolean isCameraMoveMode(Context context){
		SharedPreferences preferences = context
				.getSharedPreferences(PTZ_MOVE_MODE, Context.MODE_PRIVATE);
		// Defaults to true when nothing has been saved yet.
		return preferences.getBoolean(PTZ_MOVE_MODE_ALL_DEVICE, true);
	}
}
