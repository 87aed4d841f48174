/*
 * Adds a configuration for the SSID, asks Wi-Fi to join it, and waits for a network-state
 * broadcast showing that SSID connected. A receiver and a 30-second timeout race each other:
 * whichever fires first unregisters the receiver and reports, and success cancels the timeout. The
 * receiver and handler both run on the main thread, while onStarted is called on the caller's
 * thread before anything else.
 */
package com.drarano.mydlinkbase.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Joins the phone to a Wi-Fi network (WPA with a password, open without) and reports the outcome:
 * onStarted, then onSuccess or onFailure (after 30 s without the network), then onFinished.
 */
public class WiFiConnecter {
	private static final long TIMEOUT_MILLIS = 30000;

	public interface ActionListener {
		void onStarted(String ssid);
		void onSuccess(WifiInfo info);
		void onFailure();
		void onFinished(boolean isSuccessed);
	}

	private final Context mContext;
	private final WifiManager mWifiManager;
	/**
	 * Posts the timeout on the main thread, whichever thread calls connect.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public WiFiConnecter(Context context) {
		// Holding the application context keeps the registered receiver from tying up an activity.
		mContext = context.getApplicationContext();
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	}

	public void connect(final String ssid, String password, final ActionListener listener) {
		listener.onStarted(ssid);
		// Configurations and getSSID both use the SSID in double quotes, so the quoted form is the
		// one set and the one compared.
		final String quoted = "\"" + ssid + "\"";
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = quoted;
		if (TextUtils.isEmpty(password)) {
			// No password means an open network; otherwise the passphrase goes in quoted, as a
			// pre-shared key expects.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
		}
		mWifiManager.setWifiEnabled(true);
		int id = mWifiManager.addNetwork(config);
		// A one-element array lets the timeout refer to the receiver, which is created after it.
		final BroadcastReceiver[] receiver = new BroadcastReceiver[1];
		final Runnable timeout = new Runnable() {
			public void run() {
				mContext.unregisterReceiver(receiver[0]);
				listener.onFailure();
				listener.onFinished(false);
			}
		};
		receiver[0] = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				WifiInfo wifi = mWifiManager.getConnectionInfo();
				// Other state changes, or a connection to a different SSID, are ignored and the
				// wait continues.
				if (info != null && info.isConnected() && wifi != null && quoted.equals(wifi.getSSID())) {
					// Cancelling the pending timeout stops it from unregistering the receiver a
					// second time and reporting failure after success.
					mHandler.removeCallbacks(timeout);
					mContext.unregisterReceiver(this);
					listener.onSuccess(wifi);
					listener.onFinished(true);
				}
			}
		};
		mContext.registerReceiver(receiver[0], new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		mHandler.postDelayed(timeout, TIMEOUT_MILLIS);
		// When the network cannot be added (a negative id) or enabled, the scheduled timeout is
		// cancelled and run directly. Failure is then reported at once on the calling thread.
		if (id < 0 || !mWifiManager.enableNetwork(id, true)) {
			mHandler.removeCallbacks(timeout);
			timeout.run();
		}
	}
}
