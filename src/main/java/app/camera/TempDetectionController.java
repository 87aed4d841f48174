/*
 * Reads and writes the camera's thermal detection settings through /config/thermal_detection.cgi.
 * getThermalDetection and setThermalDetection each run one request on a new thread. They pass the
 * parsed map, or null on failure, to the listener on that thread. getTempDetectionSwitch wraps the
 * fetch and reduces its enable value to 1, 0 or -1.
 */
package app.camera;

import java.util.Map;

public class TempDetectionController extends CameraHttpBase {
	public interface TempMapListener {
		void onResult(Map result);
	}

	public interface TempSwitchListener {
		void onResult(int result);
	}

	private static TempDetectionController instance = null;

	private TempDetectionController() {
		logTag = "TempDetectionController";
	}

	public static TempDetectionController getInstance() {
		if (instance == null) {
			instance = new TempDetectionController();
		}
		return instance;
	}

	/**
	 * Only the blank check trims the value. "YES" gives 1 and "no" gives 0, but " 1" gives -1
	 * because the comparison uses the untrimmed value. A null or blank value also gives -1.
	 */
	private int parseEnableState(String enableValue) {
		int flag = -1;
		if ((enableValue != null) && (!enableValue.trim().equals(""))) {
			if (enableValue.equals("1") || enableValue.equalsIgnoreCase("yes")) {
				flag = 1;
			} else if (enableValue.equals("0")
					|| enableValue.equalsIgnoreCase("no")) {
				flag = 0;
			}
		}
		return flag;
	}

	/**
	 * A null map, which comes from a failed fetch, is reported as -1.
	 */
	private void notifyTempSwitch(Map resultMap, final TempSwitchListener listener) {
		int lastEnable = -1;
		if (resultMap != null) {
			lastEnable = parseEnableState((String) resultMap.get("enable"));
		}
		if (listener != null) {
			listener.onResult(lastEnable);
		}
	}

	public void getTempDetectionSwitch(final TempSwitchListener listener) {
		try {
			getThermalDetection(new TempMapListener() {
				public void onResult(Map resultMap) {
					notifyTempSwitch(resultMap, listener);
				}
			});
		} catch (Exception e1) {
			if (listener != null) {
				listener.onResult(-1);
			}
			e1.printStackTrace();
			logError("getTempDetectionSwitch", e1);
		}
	}

	public void getThermalDetection(final TempMapListener listener) {
		new Thread() {
			public void run() {
				try {
					Map<String, Object> getResultMap = parseResponse(performHttpActionForList("/config/thermal_detection.cgi"));
					if (listener != null) {
						listener.onResult(getResultMap);
					}
				} catch (Exception e1) {
					if (listener != null) {
						listener.onResult(null);
					}
					e1.printStackTrace();
					TempDetectionController.this.logError("getThermalDetection", e1);
				}
			}
		}.start();
	}

	public void setThermalDetection(final Map param, final TempMapListener listener) {
		new Thread() {
			public void run() {
				try {
					// The reboot parameter string is appended after the query built from param.
					String str = appendParams("/config/thermal_detection.cgi", param) + buildConfigRebootParam(param);
					Map<String, Object> getResultMap = parseResponse(performHttpActionForList(str));
					if (listener != null) {
						listener.onResult(getResultMap);
					}
				} catch (Exception e1) {
					if (listener != null) {
						listener.onResult(null);
					}
					e1.printStackTrace();
					TempDetectionController.this.logError("setThermalDetection", e1);
				}
			}
		}.start();
	}
}
