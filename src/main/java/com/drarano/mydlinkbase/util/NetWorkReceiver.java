/*
 * Broadcast receiver that, on a connectivity-change broadcast, tells its listener whether the
 * phone now has internet over Wi-Fi. The listener is set through setiConnectionListener; while
 * none is set, broadcasts are only logged.
 */
package com.drarano.mydlinkbase.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetWorkReceiver extends BroadcastReceiver {
	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	private ILocalConnectionListener iConnectionListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionString = intent.getAction();
		
		Loger.d("NetWorkReceiver is onReceive");
		// Broadcasts with any other action are logged and ignored.
		if (actionString.equals(CONNECTIVITY_CHANGE_ACTION)) {
			Loger.d("change");
			if (iConnectionListener != null) {
				// Reports true only when both checks pass, so an internet connection over mobile
				// data reports false.
				if (PhoneStateUtil.hasInternet(context) && PhoneStateUtil.isWifi(context)) {
					iConnectionListener.handleWifiConnected(true);
				}else {
					iConnectionListener.handleWifiConnected(false);
				}
			}
		}
	}

	public void setiConnectionListener(ILocalConnectionListener iConnectionListener) {
		this.iConnectionListener = iConnectionListener;
	}

	public interface ILocalConnectionListener {
		void handleWifiConnected(boolean isConnected);
	}
	
}
