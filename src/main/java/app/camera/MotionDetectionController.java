/*
 * Reads and changes motion detection on the camera. ALPHA uses MotionDetection* keys with 1/0 on
 * /motion.cgi; other models use enable, sensitivity and mbmask with yes/no on /config/motion.cgi.
 * fetchMotionDetection reads and setMotionDetection writes, each on its own thread. The
 * higher-level methods reduce the reply to 1 (on), 0 (off) or -1 (unknown or failed). When
 * detection is enabled with an empty mask, the current mask is fetched first and, if all zeros,
 * replaced by a full one before saving.
 */
package app.camera;

import app.device.DeviceModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MotionDetectionController extends CameraHttpBase {

	public interface MotionMapCallback {
		void onResult(Map<String, String> result);
	}

	public interface MotionStateCallback {
		void onResult(boolean success, Map<String, String> result);
	}

	public interface MotionLevelCallback {
		void onResult(int level);
	}

	/**
	 * Lazily created single instance returned by getInstance.
	 */
	private static MotionDetectionController instance;
	/**
	 * Key and value strings are public and non-final, so any change to them affects every request
	 * this class builds.
	 */
	public static String noValue = "no";
	public static String oneValue = "1";
	public static String zeroValue = "0";
	public static String motionEnableKey = "MotionDetectionEnable";
	public static String motionBlockSetKey = "MotionDetectionBlockSet";
	public static String motionSensitivityKey = "MotionDetectionSensitivity";
	public static String enableKey = "enable";
	public static String maskKey = "mbmask";
	public static String sensitivityKey = "sensitivity";
	public static String pirKey = "pir";
	public static String yesValue = "yes";

	public static MotionDetectionController getInstance() {
		if (instance == null) {
			instance = new MotionDetectionController();
		}
		return instance;
	}

	private MotionDetectionController() {
		logTag = "MotionDetectionController";
	}

	private String getMotionPath() {
		return model == DeviceModel.ALPHA ? "/motion.cgi" : "/config/motion.cgi";
	}

	// Returns the mask length when the mask is all zeros, otherwise 0
	private int countZeroMask(String mask) {
		// A null or empty mask gives 0. For example "0000" gives 4, while "00F0" gives 0.
		if (mask == null)
			return 0;
		for (int i = 0; i < mask.length(); i++) {
			if (mask.charAt(i) != '0')
				return 0;
		}
		return mask.length();
	}

	/**
	 * Accepts both 1/yes and 0/no for either model. A null map, a missing key or any other value
	 * gives -1; for example a non-ALPHA reply with enable=off gives -1.
	 */
	private int parseMotionState(Map<String, String> params) {
		if (params == null) {
			return -1;
		}
		if (model == DeviceModel.ALPHA) {
			if (oneValue.equals(params.get(motionEnableKey)) || yesValue.equals(params.get(motionEnableKey)))
				return 1;
			if (zeroValue.equals(params.get(motionEnableKey)) || noValue.equals(params.get(motionEnableKey)))
				return 0;
		} else {
			if (oneValue.equals(params.get(enableKey)) || yesValue.equals(params.get(enableKey)))
				return 1;
			if (zeroValue.equals(params.get(enableKey)) || noValue.equals(params.get(enableKey)))
				return 0;
		}
		return -1;
	}

	/**
	 * The success flag from setMotionDetection is ignored; the reported state comes only from the
	 * values in the reply.
	 */
	private void saveMotionSettings(Map<String, String> params, final MotionLevelCallback callback) {
		setMotionDetection(params, new MotionStateCallback() {
			@Override
			public void onResult(boolean success, Map<String, String> result) {
				if (callback == null) {
					return;
				}
				int state = parseMotionState(result);
				callback.onResult(state);
			}
		});
	}

	/**
	 * Completes params with a mask taken from the camera's current settings, then saves. The mask
	 * is read from mbmask in the reply for both models, but it is written back under the model's
	 * own key.
	 */
	private void fillMotionMask(final Map<String, String> params, final MotionLevelCallback callback) {
		fetchMotionDetection(new MotionMapCallback() {
			@Override
			public void onResult(Map<String, String> result) {
				try {
					if (result == null) {
						if (callback != null) {
							callback.onResult(-1);
						}
						return;
					}
					int zeroCount = countZeroMask(result.get(maskKey));
					if (zeroCount > 0) {
						// An all-zero mask is replaced by a full one of the same length
						StringBuilder mask = new StringBuilder();
						while (zeroCount != 0) {
							if (model == DeviceModel.ALPHA) {
								mask.append("1");
							} else {
								mask.append("F");
							}
							--zeroCount;
						}
						if (model == DeviceModel.ALPHA) {
							params.put(motionBlockSetKey, mask.toString());
						} else {
							params.put(maskKey, mask.toString());
						}
						saveMotionSettings(params, callback);
					} else {
						if (zeroCount == 0) {
							// A mask with any non-zero character, or no mask at all, saves params
							// without adding a mask entry.
							saveMotionSettings(params, callback);
						} else if (zeroCount < 0 && callback != null) {
							callback.onResult(-1);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onResult(-1);
					}
					logError("getMotionDetectionMask", e);
				}
			}
		});
	}

	/**
	 * Reports 1, 0 or -1 for the current enable flag; a failed read gives a null map and therefore
	 * -1.
	 */
	public void getMotionDetection(final MotionLevelCallback callback) {
		fetchMotionDetection(new MotionMapCallback() {
			@Override
			public void onResult(Map<String, String> result) {
				if (callback != null) {
					int state = parseMotionState(result);
					callback.onResult(state);
				}
			}
		});
	}

	/**
	 * success is whatever paramsMatch returns for the sent URL and the reply lines. An exception
	 * reports false with a null map.
	 */
	public void setMotionDetection(final Map<String, String> params, final MotionStateCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					String url = model == DeviceModel.ALPHA ? "/motion.cgi" : "/config/motion.cgi";
					String controlUrl = appendQuery(url, params) + buildConfigRebootParam(params);
					List<String> lines = performHttpActionForList(controlUrl);
					Map<String, String> result = parseParams(lines);
					boolean success = paramsMatch(controlUrl, lines);
					if (callback != null)
						callback.onResult(success, result);
				} catch (Exception e) {
					if (callback != null)
						callback.onResult(false, null);
					logError("setMotionDetection", e);
				}
			}
		}.start();
	}

	/**
	 * When enabling, mask must be non-null because isEmpty is called on it. Sensitivity is sent as
	 * a decimal string, so 80 becomes "80". Disabling sends only the enable flag, 0 on ALPHA and
	 * no elsewhere.
	 */
	public void setMotionSettings(final boolean switchEnabled, final int sensitivity, final String mask,
								  final MotionLevelCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		if (switchEnabled) {
			if (model == DeviceModel.ALPHA) {
				params.put(motionEnableKey, oneValue);
				params.put(motionSensitivityKey, "" + sensitivity);
			} else {
				params.put(enableKey, yesValue);
				params.put(sensitivityKey, "" + sensitivity);
			}
			// An empty mask defers the save until fillMotionMask has looked at the camera's
			// current mask.
			if (mask.isEmpty()) {
				fillMotionMask(params, callback);
				return;
			}
			if (model == DeviceModel.ALPHA) {
				params.put(motionBlockSetKey, mask);
			} else {
				params.put(maskKey, mask);
			}
		} else if (model == DeviceModel.ALPHA) {
			params.put(motionEnableKey, zeroValue);
		} else {
			params.put(enableKey, noValue);
		}
		saveMotionSettings(params, callback);
	}

	/**
	 * Reports the parsed settings from the model's motion path, or null if the request or parsing
	 * throws.
	 */
	public void fetchMotionDetection(final MotionMapCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					String url = getMotionPath();
					List<String> lines = performHttpActionForList(url);
					Map<String, String> result = parseParams(lines);
					if (callback != null)
						callback.onResult(result);
				} catch (Exception e) {
					if (callback != null)
						callback.onResult(null);
					e.printStackTrace();
					logError("getMotionDetection", e);
				}
			}
		}.start();
	}
}
