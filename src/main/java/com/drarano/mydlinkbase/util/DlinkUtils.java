package com.drarano.mydlinkbase.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** Helpers of the older line. */
public class DlinkUtils {

	/** True when the app is built debuggable. */
	public static boolean isDebugable(Context context) {
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
