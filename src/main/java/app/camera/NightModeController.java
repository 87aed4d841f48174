/*
 * Reads and sets the camera's day/night mode, converting between a level code (1 night, 2 day, 3
 * auto) and device values. ALPHA uses DayNightMode with 3/2/0 on /daynight.cgi; other models use
 * mode with night/day/auto on /config/icr.cgi. setNightMode and getNightMode wrap
 * setInfraredCutFilter and fetchInfraredCutFilter, which run the request on a new thread. The
 * reply is turned back into a level code, with -1 when it is missing or not recognised.
 */
package app.camera;

import app.device.DeviceModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NightModeController extends CameraHttpBase {

	public interface NightModeMapCallback {
		void onResult(Map<String, String> result);
	}

	public interface NightModeLevelCallback {
		void onResult(int level);
	}

	/**
	 * Lazily created single instance returned by getInstance.
	 */
	private static NightModeController instance;

	public static NightModeController getInstance() {
		if (instance == null) {
			instance = new NightModeController();
		}
		return instance;
	}

	private NightModeController() {
		logTag = "NightModeController";
	}

	// 1 = night, 2 = day, 3 = auto, -1 = unknown
	private int parseNightMode(String mode) {
		// Blank or null gives -1. For example "0" or "auto" gives 3, "on" gives 1, and "1" gives
		// -1 because no case covers it.
		if (mode != null && !mode.trim().equals("")) {
			if (mode.equals("0") || mode.equals("auto")) {
				return 3;
			}
			if (mode.equals("2") || mode.equals("off") || mode.equals("day")) {
				return 2;
			}
			if (mode.equals("3") || mode.equals("on") || mode.equals("night")) {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * Any level outside 1 to 3 adds no mode parameter, yet the request is still sent and the
	 * reply's mode is reported.
	 */
	public void setNightMode(int level, final NightModeLevelCallback callback) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			if (model == DeviceModel.ALPHA) {
				switch (level) {
					case 1:
						params.put("DayNightMode", "3");
						break;
					case 2:
						params.put("DayNightMode", "2");
						break;
					case 3:
						params.put("DayNightMode", "0");
						break;
					default:
						break;
				}
			} else {
				switch (level) {
					case 1:
						params.put("mode", "night");
						break;
					case 2:
						params.put("mode", "day");
						break;
					case 3:
						params.put("mode", "auto");
						break;
					default:
						break;
				}
			}

			// Reports the mode the camera replies with, not the level that was asked for.
			setInfraredCutFilter(params, new NightModeMapCallback() {
				@Override
				public void onResult(Map<String, String> result) {
					int mode;
					if (result != null) {
						String modeValue = (model == DeviceModel.ALPHA) ? result.get("DayNightMode") : result.get("mode");
						mode = parseNightMode(modeValue);
					} else {
						mode = -1;
					}
					if (callback != null)
						callback.onResult(mode);
				}
			});
		} catch (Exception e) {
			// Catches only exceptions raised before the thread starts; failures on the thread
			// arrive as a null map and become -1.
			if (callback != null)
				callback.onResult(-1);
			e.printStackTrace();
			logError("changeNightMode", e);
		}
	}

	/**
	 * Reports the current level, or -1 when the read fails or the value is not recognised.
	 */
	public void getNightMode(final NightModeLevelCallback callback) {
		try {
			fetchInfraredCutFilter(new NightModeMapCallback() {
				@Override
				public void onResult(Map<String, String> result) {
					int mode;
					if (result != null) {
						String modeValue = (model == DeviceModel.ALPHA) ? result.get("DayNightMode") : result.get("mode");
						mode = parseNightMode(modeValue);
					} else {
						mode = -1;
					}
					if (callback != null)
						callback.onResult(mode);
				}
			});
		} catch (Exception e) {
			if (callback != null)
				callback.onResult(-1);
			e.printStackTrace();
			logError("getNightMode", e);
		}
	}

	public void fetchInfraredCutFilter(final NightModeMapCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Same model-based endpoint choice as setInfraredCutFilter.
					String url = model == DeviceModel.ALPHA ? "/daynight.cgi" : "/config/icr.cgi";
					List<String> lines = performHttpActionForList(url);
					Map<String, String> result = parseParams(lines);
					if (callback != null)
						callback.onResult(result);
				} catch (Exception e) {
					if (callback != null)
						callback.onResult(null);
					e.printStackTrace();
					logError("getInfraredCutFilterRemoval", e);
				}
			}
		}.start();
	}

	public void setInfraredCutFilter(final Map<String, String> params, final NightModeMapCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					String url = model == DeviceModel.ALPHA ? "/daynight.cgi" : "/config/icr.cgi";
					// params feed both the query string and buildConfigRebootParam.
					String controlUrl = appendQuery(url, params) + buildConfigRebootParam(params);
					List<String> lines = performHttpActionForList(controlUrl);
					Map<String, String> result = parseParams(lines);
					if (callback != null)
						callback.onResult(result);
				} catch (Exception e) {
					if (callback != null)
						callback.onResult(null);
					e.printStackTrace();
					logError("setInfraredCutFilterRemoval", e);
				}
			}
		}.start();
	}
}
