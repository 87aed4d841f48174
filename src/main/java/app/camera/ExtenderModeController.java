/*
 * Reads and switches the camera's wireless mode through /wireless.cgi, turning the reply into a
 * mode code and an SSID to show. Both methods run on a new thread and decode the reply the same
 * way. They report 1 when WirelessDisable is 1; 3 or 2 when it is 0 and WirelessMode is 1 or 0;
 * and 4 for an empty reply or an exception.
 */
package app.camera;

import java.util.List;
import java.util.Map;

public class ExtenderModeController extends CameraHttpBase {

	public interface ExtenderModeCallback {
		void onResult(int modeCode, String ssid);
	}

	/**
	 * Lazily created single instance returned by getInstance.
	 */
	private static ExtenderModeController instance;

	public static ExtenderModeController getInstance() {
		if (instance == null) {
			instance = new ExtenderModeController();
		}
		return instance;
	}

	private ExtenderModeController() {
		logTag = "ExtenderModeController";
	}

	/**
	 * callback must be non-null because it is called without a check. If WirelessDisable or
	 * WirelessMode holds a value other than 0 or 1, no callback is made at all.
	 */
	public void getExtenderMode(final ExtenderModeCallback callback) {
		new Thread() {
			private Map<String, String> data;
			@Override
			public void run() {
				try {
					List<String> lines = performHttpActionForList("/wireless.cgi");
					data = parseParams(lines);
					if (data != null && data.size() > 0) {
						// Shows APSSID when it is not empty and APExtendName is present and not 0,
						// otherwise SSID. A missing APSSID also passes the first test, so the
						// result can be null.
						String displaySsid = (!"".equals(data.get("APSSID")) && data.get("APExtendName") != null
								&& !"0".equals(data.get("APExtendName"))) ? data.get("APSSID") : data.get("SSID");
						if ("1".equals(data.get("WirelessDisable"))) {
							callback.onResult(1, "");
						} else if ("0".equals(data.get("WirelessDisable"))) {
							if ("1".equals(data.get("WirelessMode"))) {
								callback.onResult(3, displaySsid);
							} else if ("0".equals(data.get("WirelessMode"))) {
								callback.onResult(2, displaySsid);
							}
						}
					} else {
						callback.onResult(4, null);
					}
				} catch (Exception e) {
					callback.onResult(4, null);
					e.printStackTrace();
					logError("getNewExtenderMode", e);
				}
			}
		}.start();
	}

	/**
	 * Sends WirelessMode=1 for extender and 0 otherwise, with ConfigReboot=no. The reply is
	 * decoded as in getExtenderMode, so the code reported is the mode the camera answers with.
	 */
	public void setExtenderMode(final boolean isExtender, final ExtenderModeCallback callback) {
		new Thread() {
			private Map<String, String> data;
			@Override
			public void run() {
				String url = isExtender ? "/wireless.cgi?WirelessMode=1&ConfigReboot=no" : "/wireless.cgi?WirelessMode=0&ConfigReboot=no";
				try {
					List<String> lines = performHttpActionForList(url);
					data = parseParams(lines);
					if (data != null && data.size() > 0) {
						String displaySsid = (!"".equals(data.get("APSSID")) && data.get("APExtendName") != null
								&& !"0".equals(data.get("APExtendName"))) ? data.get("APSSID") : data.get("SSID");
						if ("1".equals(data.get("WirelessDisable"))) {
							callback.onResult(1, "");
						} else if ("0".equals(data.get("WirelessDisable"))) {
							if ("1".equals(data.get("WirelessMode"))) {
								callback.onResult(3, displaySsid);
							} else if ("0".equals(data.get("WirelessMode"))) {
								callback.onResult(2, displaySsid);
							}
						}
					} else {
						callback.onResult(4, null);
					}
				} catch (Exception e) {
					callback.onResult(4, null);
					e.printStackTrace();
					logError("setExtenderMode", e);
				}
			}
		}.start();
	}
}
