/*
 * Sends device settings such as name and admin password to the camera as query parameters and
 * reports the parsed reply. setCameraInfo picks the endpoint by model, and setCameraName builds
 * model-specific keys on top of it. setCameraPassword wraps submitCredentials in the same way and
 * checks the reply against what was sent. Each network call runs on a new thread, so callbacks
 * arrive off the caller's thread.
 */
package app.camera;

import app.device.DeviceModel;
import app.net.Decoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceInfoController extends CameraHttpBase {

	public interface InfoCallback {
		void onResult(Map<String, String> result);
	}

	public interface CredentialsCallback {
		void onResult(Map<String, String> result);
	}

	public interface NameCallback {
		void onResult(String name);
	}

	/**
	 * Lazily created single instance returned by getDeviceInfoController.
	 */
	private static DeviceInfoController instance;

	/**
	 * Endpoint paths used by setCameraInfo, submitCredentials and getNotificationStream.
	 */
	private String nameUrl = "/SetName.cgi";
	private String systemUrl = "/system.cgi";
	private String infoUrl = "/common/info.cgi";
	private String cameraInfoUrl = "/config/camera_info.cgi";
	private String notifyStreamUrl = "/config/notify_stream.cgi";
	private String userModUrl = "/config/user_mod.cgi";

	public static DeviceInfoController getDeviceInfoController() {
		if (instance == null) {
			instance = new DeviceInfoController();
		}
		return instance;
	}

	private DeviceInfoController() {
		logTag = "DeviceInfoController";
	}

	/**
	 * params are used twice, for the query string and for buildConfigRebootParam. Any exception,
	 * including one from parsing the reply, reports null.
	 */
	public void setCameraInfo(final Map<String, String> params, final InfoCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					// ALPHA goes to /system.cgi, DCS940L to /SetName.cgi, and any other model to
					// /config/camera_info.cgi.
					String url = model == DeviceModel.ALPHA ? systemUrl : (model == DeviceModel.DCS940L) ? nameUrl : cameraInfoUrl;
					String controlUrl = appendQuery(url, params) + buildConfigRebootParam(params);
					List<String> lines = performHttpActionForList(controlUrl);
					Map<String, String> result = parseParams(lines);
					if (callback != null)
						callback.onResult(result);
				} catch (Exception e) {
					if (callback != null)
						callback.onResult(null);
					e.printStackTrace();
					logError("setCameraInfo", e);
				}
			}
		}.start();
	}

	/**
	 * Always targets the admin account and sends the password through Decoder.encode. It succeeds
	 * only when the reply's password field equals that encoded value; a reply without the field,
	 * or with a different value, reports null.
	 */
	public void setCameraPassword(final String password, final CredentialsCallback callback) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("name", "admin");
			final String encoded = Decoder.encode(password);
			params.put("password", encoded);
			submitCredentials(params, new CredentialsCallback() {
				String password = null;
				@Override
				public void onResult(Map<String, String> result) {
					if (callback == null) {
						return;
					}
					// A null or empty reply means the write could not be confirmed.
					if (result == null || result.size() <= 0) {
						callback.onResult(null);
						return;
					}
					password = result.get("password");
					if (encoded.equals(password)) {
						callback.onResult(result);
					} else {
						callback.onResult(null);
					}
				}
			});
		} catch (Exception e) {
			// Catches exceptions raised before the worker thread starts. This path calls callback
			// without a null check, so it needs a non-null callback.
			callback.onResult(null);
			logError("setCameraPassword", e);
		}
	}

	/**
	 * Sends any user_mod parameters as given; setCameraPassword is one caller, and it fills in
	 * name and encoded password.
	 */
	public void submitCredentials(final Map<String, String> params, final CredentialsCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					String controlUrl = appendQuery(userModUrl, params) + buildConfigRebootParam(params);
					List<String> lines = performHttpActionForList(controlUrl);
					Map<String, String> result = parseParams(lines);
					if (callback != null)
						callback.onResult(result);
				} catch (Exception e) {
					if (callback != null)
						callback.onResult(null);
					e.printStackTrace();
					logError("setCameraPassword", e);
				}
			}
		}.start();
	}

	/**
	 * ALPHA sends the name under CameraName, and every other model under name. For other models,
	 * the reported name is read back from the reply.
	 */
	public void setCameraName(final String name, final NameCallback callback) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			if (model == DeviceModel.ALPHA) {
				params.put("CameraName", name);
			} else if (model == DeviceModel.DCS940L) {
				params.put("name", name);
			} else {
				params.put("name", name);
			}
			setCameraInfo(params, new InfoCallback() {
				@Override
				public void onResult(Map<String, String> result) {
					if (callback == null) {
						return;
					}
					// For DCS940L the reply is not read, so the requested name is reported even
					// when the reply was null or empty.
					if (model == DeviceModel.DCS940L) {
						callback.onResult(name);
						return;
					}
					if (result == null || result.size() <= 0) {
						callback.onResult(null);
						return;
					}
					String cameraName = model == DeviceModel.ALPHA ? result.get("CameraName") : result.get("name");
					callback.onResult(cameraName);
				}
			});
		} catch (Exception e) {
			callback.onResult(null);
			logError("setRename", e);
		}
	}

	/**
	 * Reads notify_stream.cgi through performHttpGetListWithTimeout with a timeout of 180, and
	 * reports the parsed map or null on an exception.
	 */
	public void getNotificationStream(final InfoCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> lines = performHttpGetListWithTimeout(notifyStreamUrl, 180);
					Map<String, String> result = parseParams(lines);
					if (callback != null)
						callback.onResult(result);
				} catch (Exception e) {
					if (callback != null)
						callback.onResult(null);
					e.printStackTrace();
					logError("getNotificationStream", e);
				}
			}
		}.start();
	}
}
