/*
 * Reads and writes a camera's sound detection settings over HTTP. The device model selects both
 * the endpoint and the key names. ALPHA uses /sdbdetection.cgi with SoundDetectionEnable ("1"/"0")
 * and SoundDetectionDB; other models use /config/audio_detection.cgi with enable ("yes"/"no") and
 * sensitivity. Each request runs on a new thread and reports back through a listener on that
 * thread, not on the caller's. getSoundDetection and setSoundDetection wrap the map-level fetch
 * and post and reduce the reply to 1 (on), 0 (off) or -1 (unknown or failed).
 */
package app.camera;

import app.device.DeviceModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundDetectionController extends CameraHttpBase {
    public interface IntResultListener {
        void onResult(int result);
    }

    public interface MapResultListener {
        void onResult(Map map);
    }

    public interface SwitchResultListener {
        void onResult(boolean success, Map map);
    }

    public static String ENABLE_KEY = "enable";
    public static String SENSITIVITY_KEY = "sensitivity";
    public static String SOUND_DB_KEY = "SoundDetectionDB";
    public static String SOUND_ENABLE_KEY = "SoundDetectionEnable";
    private static SoundDetectionController instance;

    private SoundDetectionController() {
        this.logTag = "SoundDetectionController";
    }

    /**
     * Creates the single shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static SoundDetectionController getInstance() {
        if (instance == null) {
            instance = new SoundDetectionController();
        }
        return instance;
    }

    /**
     * Reads whichever enable key matches the current model. For a non-ALPHA reply holding
     * enable=yes this returns 1, and enable=no gives 0. A null map or any other value gives -1.
     */
    private int parseSwitchState(Map resultMap) {
        if (resultMap == null) {
            return -1;
        }
        String actionKey = this.model == DeviceModel.ALPHA ? SOUND_ENABLE_KEY : ENABLE_KEY;
        String sound_switch = (String) resultMap.get(actionKey);
        if (sound_switch.equals("1") || sound_switch.equals("yes")) {
            return 1;
        }
        if (sound_switch.equals("0") || sound_switch.equals("no")) {
            return 0;
        }
        return -1;
    }

    public void fetchSoundDetection(final MapResultListener listener) {
        new Thread() {
            public void run() {
                String path = SoundDetectionController.this.model == DeviceModel.ALPHA ? "/sdbdetection.cgi" : "/config/audio_detection.cgi";
                List<String> strings;
                Map<String, Object> getResultMap;
                try {
                    strings = SoundDetectionController.this.performHttpActionForList(path);
                    getResultMap = SoundDetectionController.this.parseResponse(strings);
                    if (listener != null) {
                        listener.onResult(getResultMap);
                    }

                } catch (Exception e0) {
                    // retry once before reporting failure
                    try {
                        strings = SoundDetectionController.this.performHttpActionForList(path);
                        getResultMap = SoundDetectionController.this.parseResponse(strings);
                        if (listener != null) {
                            listener.onResult(getResultMap);
                        }

                    } catch (Exception e) {
                        // After the second failure the listener gets null, so callers must treat a
                        // null map as failure.
                        if (listener != null) {
                            listener.onResult(null);
                        }
                        SoundDetectionController.this.logError("getSoundDetection", e);
                    }

                }
            }
        }.start();
    }

    public void getSoundDetection(final IntResultListener listener) {
        fetchSoundDetection(new MapResultListener() {
            public void onResult(Map resultMap) {
                // The IntResultListener is optional; if it is null, the request still runs.
                if (listener != null) {
                    listener.onResult(SoundDetectionController.this.parseSwitchState(resultMap));
                }
            }
        });
    }

    public void postSoundDetection(final Map params, final SwitchResultListener listener) {
        new Thread() {
            public void run() {
                try {
                    String urlPrefix = null;
                    if (SoundDetectionController.this.model == DeviceModel.ALPHA) {
                        urlPrefix = "/sdbdetection.cgi";
                    } else {
                        urlPrefix = "/config/audio_detection.cgi";
                    }
                    String url = null;
                    url = SoundDetectionController.this.appendParams(urlPrefix, params);
                    boolean flag = false;
                    // The reboot parameter string is appended after the query built from params,
                    // so it always comes last in the URL.
                    String rebootStr = SoundDetectionController.this.buildConfigRebootParam(params);
                    url += rebootStr;
                    List<String> strings = SoundDetectionController.this.performHttpActionForList(url);
                    Map<String, Object> getResultMap = SoundDetectionController.this.parseResponse(strings);
                    // The success flag comes from checkResponse on the sent URL and the reply
                    // lines, and the map is passed along beside it. On any exception the listener
                    // gets false and null.
                    flag = SoundDetectionController.this.checkResponse(url, strings);
                    if (listener != null) {
                        listener.onResult(flag, getResultMap);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onResult(false, null);
                    }
                    SoundDetectionController.this.logError("setSoundDetection", e);
                }
            }
        }.start();
    }

    /**
     * Builds the model-specific parameter pair, posts it, and reports the switch state found in
     * the device's reply rather than the success flag. For a non-ALPHA model, enable=true with
     * sensitivity=50 sends enable=yes and sensitivity=50. On ALPHA the same call sends
     * SoundDetectionEnable=1 and SoundDetectionDB=50.
     */
    public void setSoundDetection(boolean enable, int sensitivity, final IntResultListener listener) {
        String sensitivityValue;
        Map params = new HashMap();
        String actionKey = null;
        String actionValue = null;
        String sensitivityKey = null;

        if (this.model == DeviceModel.ALPHA) {
            actionKey = SOUND_ENABLE_KEY;
            sensitivityKey = SOUND_DB_KEY;
            actionValue = enable ? "1" : "0";
            // Both branches render the number as its decimal string, so 50 becomes "50". Only the
            // key names and the enable values differ between the branches.
            sensitivityValue = (new StringBuilder())
                    .append(sensitivity)
                    .toString();
        } else {
            actionKey = ENABLE_KEY;
            sensitivityKey = SENSITIVITY_KEY;
            actionValue = enable ? "yes" : "no";
            sensitivityValue = (new StringBuilder())
                    .append(sensitivity)
                    .toString();
        }
        params.put(actionKey, actionValue);
        params.put(sensitivityKey, sensitivityValue);
        postSoundDetection(params, new SwitchResultListener() {
            public void onResult(boolean success, Map getResultMap) {
                if (listener != null) {
                    listener.onResult(SoundDetectionController.this.parseSwitchState(getResultMap));
                }
            }
        });
    }

}
