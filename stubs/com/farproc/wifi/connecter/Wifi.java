// Stand-in for the farproc Wi-Fi Connecter library's Wifi helper (not served by any registry).
package com.farproc.wifi.connecter;

public class Wifi {

	/** An SSID as WifiConfiguration and WifiInfo write it: in double quotes. */
	public static String convertToQuotedString(String string) {
		return "\"" + string + "\"";
	}
}
