/*
 * Stores per-device passwords, encoded, in the "locallist" preferences under the device MAC, and
 * per-device confirm flags in the "confirmPassword" preferences under a caller-supplied key. Every
 * write uses commit, so it is on disk when the method returns.
 */
package com.drarano.mydlink.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.util.DlinkUtils;

public class RememberPsdUtil {

	/**
	 * Overwrites any earlier password for the same MAC; the value is encoded with encString and
	 * decoded by showString in getDevicePassword.
	 */
	public static void saveDevicePassword(Context context, DCPDevice dcpDevice) {

		SharedPreferences preferences = context.getSharedPreferences(
				"locallist", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(dcpDevice.getMac(),
				DlinkUtils.encString(dcpDevice.getPassword())).commit();
	}
    
	public static String getDevicePassword(Context context, DCPDevice dcpDevice){

		SharedPreferences preferences = context.getSharedPreferences(
				"locallist", Context.MODE_PRIVATE);
		// A MAC with no saved entry passes the default empty string to showString.
		return DlinkUtils.showString(preferences.getString(
				dcpDevice.getMac(), ""));
	}
	
	
	public static void cleanDevicePassword(Context context, DCPDevice dcpDevice) {

		SharedPreferences preferences = context.getSharedPreferences(
				"locallist", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Stores an empty string instead of removing the key, so getDevicePassword gives the same
		// result as for a device never saved.
		editor.putString(dcpDevice.getMac(),"").commit();
	}
	public static void saveIsConfirmPassword(Context context, String deviceinfo, boolean isConfirm) {
	
		SharedPreferences preferences = context.getSharedPreferences(
				"confirmPassword", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The key is deviceinfo exactly as given, so callers must build it the same way when
		// reading it back.
		editor.putBoolean(deviceinfo, isConfirm).commit();
		
	}
	
	public static boolean IsConfirmPassword(Context context, String deviceinfo) {
		
		SharedPreferences preferences = context.getSharedPreferences(
				"confirmPassword", Context.MODE_PRIVATE);
	
		// False for a key that was never saved.
		return preferences.getBoolean(deviceinfo, false);
	}
}
