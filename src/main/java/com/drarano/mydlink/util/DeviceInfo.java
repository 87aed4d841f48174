/*
 * Reads whether the device counts as a tablet from the boolean resource isTablet.
 */
package com.drarano.mydlink.util;

import android.content.Context;

import com.drarano.mydlink.R;

public class DeviceInfo {

	public static boolean isTablet(Context ct){
		return ct.getResources().getBoolean(R.bool.isTablet);
	}
}
