/*
 * Records in GCMRegistrar whether this device's registration is known to the server, and logs the
 * registration id; register and unregister only set that flag and always return true, making no
 * network request themselves.
 */
package com.drarano.mydlink.gcm;

import android.content.Context;

import com.drarano.mydlinkbase.util.Loger;
import com.google.android.gcm.GCMRegistrar;

import java.util.Random;

public final class ServerUtilities {
	private static final String TAG = "ServerUtilities";
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	public static boolean register(final Context context, final String regId) {
		GCMRegistrar.setRegisteredOnServer(context, true);
		Loger.i(TAG, "registered on GCM (regId = " + regId + ")");
		return true;
	}

	/**
	 * Marks this device as no longer registered on the server.
	 */
	public static boolean unregister(final Context context, final String regId) {
		// Clearing the flag makes GCMRegistrar.isRegisteredOnServer report false afterwards.
		GCMRegistrar.setRegisteredOnServer(context, false);

		Loger.i(TAG, "unregistered on GCM (regId = " + regId + ")");
		return true;
	}

}
