/*
 * Remembers each device's chosen resolution separately for local and remote viewing, in the
 * private "resolution" preferences file. Keys are the device MAC with "local" or "remote"
 * appended, so MAC AA:BB gives "AA:BBlocal" and "AA:BBremote". Stored values are the name() of the
 * device's current resolution type.
 */
package com.drarano.mydlinkbase.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarano.mydlinkbase.entity.AdvancedDevice;

public class RememberResolutionUtil {
	
	private static final String NAME = "resolution";
	private static final String LOCAL = "local";
	private static final String REMOTE = "remote";
	
	public static String getLocalResolution(Context context, AdvancedDevice device){
		SharedPreferences preferences = context
				.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);
		// Returns the empty string when no resolution has been saved for this device.
		return preferences.getString(device.getMac()+LOCAL, "");
	}
	
	public static void setLocalResolution(Context context, AdvancedDevice device){
		SharedPreferences preferences = context
				.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		// apply writes asynchronously; the value is readable at once but reaches disk later.
		editor.putString(device.getMac()+LOCAL,
				device.getResolutionType().name()).apply();
	}
	
	public static String getRemoteResolution(Context context, AdvancedDevice device){
		SharedPreferences preferences = context
				.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);
		return preferences.getString(device.getMac()+REMOTE, "");
	}
	
	public static void setRemoteResolution(Context context, AdvancedDevice device){
		SharedPreferences preferences = context
				.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(device.getMac()+REMOTE,
				device.getResolutionType().name()).apply();
	}
}
