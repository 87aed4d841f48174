/*
 * Shows a toast only when the application's debug-info flag is enabled; otherwise both methods do
 * nothing.
 */
package com.drarano.mydlink.util;

import android.content.Context;
import android.widget.Toast;

import com.drarano.mydlinkbase.app.MydlinkApp;

public class DebugToast {

	public static void showToast(Context context, String message) {
		if (((MydlinkApp)MydlinkApp.getAppContext()).isDebugInfoEnabled())
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * showLonger picks LENGTH_LONG over LENGTH_SHORT.
	 */
	public static void showToast(Context context, String message, boolean showLonger) {
		if (((MydlinkApp)MydlinkApp.getAppContext()).isDebugInfoEnabled())
			Toast.makeText(context, message, showLonger ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
