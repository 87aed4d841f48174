// Stand-in for the old GCM client library (not served by any registry): it signs up nowhere, so the
// registration id stays empty; the "registered on server" flag is kept in preferences.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm";

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static boolean isRegisteredOnServer(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("onServer", flag).apply();
	}
}
