/*
 * Reads and writes the camera's date and time settings, using /datetime.cgi on ALPHA models and
 * /config/datetime.cgi on the rest. Each public method starts a new thread and reports to its
 * callback on that thread. Each request first goes through performHttpActionBySocket. It falls
 * back to performHttpActionForList when that yields no lines, or a 401 line before any 200 OK
 * line. Every request first writes its timeout into the inherited config.timeoutMillis.
 */
package app.camera;

import app.device.DeviceModel;
import android.text.TextUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DateTimeController extends CameraHttpBase {

	public interface MapCallback {
		void onResult(Map<String, String> result);
	}

	public interface ListCallback {
		void onResult(List<String> result);
	}

	/**
	 * Lazily created single instance handed out by getDateTimeController.
	 */
	private static DateTimeController instance;
	/**
	 * Milliseconds, run through clampTimeout by fetchDateTime and setDateTime; pollDateTime uses
	 * its own timeout argument instead.
	 */
	private int timeout = 40000;

	public static DateTimeController getDateTimeController() {
		if (instance == null) {
			instance = new DateTimeController();
		}
		return instance;
	}

	private DateTimeController() {
		logTag = "DateTimeController";
	}

	/**
	 * Repeats the read every 2 seconds until the parsed reply holds the model's mode key, then
	 * reports that map. timeout is in milliseconds, counted from the first attempt. With 10000 and
	 * replies that come back at once, attempts run at about 0, 2, 4, 6, 8 and 10 seconds before
	 * null is reported.
	 */
	public void pollDateTime(int timeout, final MapCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					Date start = new Date();
					Map<String, String> data = null;
					String url;
					String key;
					// ALPHA replies carry DateTimeMode and others carry method; the presence of
					// that key is what counts as a usable reply.
					if (model == DeviceModel.ALPHA) {
						url = "/datetime.cgi";
						key = "DateTimeMode";
					} else {
						url = "/config/datetime.cgi";
						key = "method";
					}
					// Keep asking until the reply carries the key or the time is up
					for (;;) {
						// Each attempt gets 20 seconds on its own, so one slow attempt can run
						// past the overall deadline before the check below.
						config.timeoutMillis = 20000;
						List<String> lines = performHttpActionBySocket(url, config.timeoutMillis);
						if (lines == null || lines.size() == 0) {
							lines = performHttpActionForList(url);
						}
						// hasKey is reset on every pass, so a map parsed on an earlier attempt
						// never satisfies the test below.
						boolean hasKey = false;
						if (lines != null && lines.size() > 0) {
							data = parseParams(lines);
							hasKey = data.get(key) != null;
						}
						if (data != null && hasKey) {
							if (callback != null)
								callback.onResult(data);
							return;
						}
						// The deadline is checked only after a failed attempt, so a reply that
						// arrives late is still accepted.
						if (new Date().getTime() - start.getTime() > timeout) {
							if (callback != null)
								callback.onResult(null);
							return;
						}
						// An interrupt during this sleep lands in the catch below and reports
						// null.
						Thread.sleep(2000);
					}
				} catch (Exception e) {
					if (callback != null)
						callback.onResult(null);
				}
			}
		}.start();
	}

	/**
	 * Reads the settings once and reports the parsed map. It reports null when both request paths
	 * give no lines or an exception is thrown; the callback runs once in either case.
	 */
	public void fetchDateTime(final MapCallback callback) {
		new Thread() {
			List<String> lines;
			@Override
			public void run() {
				Map<String, String> result = null;
				try {
					String url = model == DeviceModel.ALPHA ? "/datetime.cgi" : "/config/datetime.cgi";
					config.timeoutMillis = clampTimeout(timeout);
					lines = performHttpActionBySocket(url, clampTimeout(timeout));
					if (lines != null && lines.size() > 0) {
						// A 401 reply before any 200 OK line makes the request go again the other way
						for (String s : lines) {
							// The scan stops at the first 200 OK line, so a 401 appearing later in
							// the body does not trigger a retry.
							if (s.contains("200 OK")) {
								break;
							}
							if (s.contains("401")) {
								lines = performHttpActionForList(url);
								break;
							}
						}
					}
					// Also catches an empty result from the retry after a 401, which is then sent
					// through performHttpActionForList once more.
					if (lines == null || lines.size() == 0) {
						lines = performHttpActionForList(url);
					}
					if (lines != null && lines.size() > 0) {
						result = DateTimeController.this.parseParams(lines);
					}
				} catch (Exception e) {
					e.printStackTrace();
					logError("getCameraDatetime", e);
				}
				// Placed after the catch, so an exception still leads to a callback with null.
				if (callback != null)
					callback.onResult(result);
			}
		}.start();
	}

	/**
	 * Sends DateTimeMode=0 (ALPHA) or method=1 (others) with a time server value, and reports the
	 * raw response lines. The time zone is added only when timeZoneIndex is non-empty. For ALPHA
	 * with index 5, the URL ends in &TimeZoneIndex=5&ConfigReboot=No.
	 */
	public void setDateTime(final String timeZoneIndex, final String ntpServer, final ListCallback callback) {
		new Thread() {
			List<String> lines;
			@Override
			public void run() {
				TimeZone.getDefault().getID();
				String serverValue = "ntp1.timesource.example";
				String url;
				if (model == DeviceModel.ALPHA) {
					if (!TextUtils.isEmpty(timeZoneIndex)) {
						url = "/datetime.cgi?DateTimeMode=0&TimeServerIPAddress=" + serverValue + "&TimeZoneIndex=" + timeZoneIndex + "&ConfigReboot=No";
					} else {
						url = "/datetime.cgi?DateTimeMode=0&TimeServerIPAddress=" + serverValue + "&ConfigReboot=No";
					}
				} else {
					url = "/config/datetime.cgi?method=1" + "&timeserver=" + serverValue;
					if (!TextUtils.isEmpty(timeZoneIndex)) {
						url = url + "&timezone=" + timeZoneIndex;
					}
				}
				try {
					config.timeoutMillis = clampTimeout(timeout);
					lines = performHttpActionBySocket(url, clampTimeout(timeout));
					if (lines != null && lines.size() > 0) {
						// A 401 reply before any 200 OK line makes the request go again the other way
						for (String s : lines) {
							if (s.contains("200 OK")) {
								break;
							}
							if (s.contains("401")) {
								lines = performHttpActionForList(url);
								break;
							}
						}
					}
					if (lines == null || lines.size() == 0) {
						lines = performHttpActionForList(url);
					}
				} catch (Exception e) {
					e.printStackTrace();
					logError("setCameraDatetime", e);
				}
				// callback is called here without a null check, so this method needs a non-null
				// callback.
				if (lines != null && lines.size() > 0) {
					callback.onResult(lines);
				} else {
					callback.onResult(null);
				}
			}
		}.start();
	}
}
