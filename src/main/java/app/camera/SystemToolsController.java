/*
 * Reads and changes several camera settings over HTTP: sensor or image values including
 * brightness, the LED, privacy mode and boot-up music. Every public method starts a new thread,
 * sends one request to a fixed path, and hands the map from parseResponse to the listener on that
 * worker thread. If anything throws, the listener gets null instead. The device model matters only
 * for sensor status and brightness: ALPHA uses /image.cgi with the BrightnessControl key, and
 * other models use /config/sensor.cgi with the brightness key. A single instance is shared through
 * getInstance.
 */
package app.camera;

import app.device.DeviceModel;

import java.util.HashMap;
import java.util.Map;

public class SystemToolsController extends CameraHttpBase {
    /**
     * The two listener types have the same shape. SensorMapListener serves sensor status and
     * brightness, and ConfigMapListener serves the LED, privacy and boot-up music calls.
     */
    public interface ConfigMapListener {
        void onResult(Map map);
    }

    public interface SensorMapListener {
        void onResult(Map map);
    }

    public static String BRIGHTNESS_CONTROL_KEY = "BrightnessControl";
    public static String BRIGHTNESS_KEY = "brightness";
    public static String LED_KEY = "led";
    private static SystemToolsController instance;
    /**
     * Fixed request paths, one per setting. imagePath and sensorPath are alternatives, chosen by
     * device model in getSensorStatus and setBrightness.
     */
    private String bootupMusicPath = "/users/bootup_music.cgi";
    private String imagePath = "/image.cgi";
    private String ledModePath = "/config/led_mode.cgi";
    private String ledPath = "/config/led.cgi";
    private String privacyPath = "/config/privacy.cgi";
    private String sensorPath = "/config/sensor.cgi";

    private SystemToolsController() {
        this.logTag = "SystemToolsController";
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static SystemToolsController getInstance() {
        if (instance == null) {
            instance = new SystemToolsController();
        }
        return instance;
    }

    /**
     * Sends no parameters and queries the same model-specific path that setBrightness writes to.
     */
    public void getSensorStatus(final SensorMapListener listener) {
        new Thread() {
            public void run() {
                try {
                    String url = null;
                    if (SystemToolsController.this.model == DeviceModel.ALPHA) {
                        url = SystemToolsController.this.imagePath;
                    } else {
                        url = SystemToolsController.this.sensorPath;
                    }
                    Map<String, Object> getResultMap = SystemToolsController.this.parseResponse(SystemToolsController.this.performHttpActionForList(url));
                    if (listener != null) {
                        listener.onResult(getResultMap);
                    }
                } catch (Exception e1) {
                    // A null result means either the request or the parsing threw; the listener
                    // cannot tell which.
                    if (listener != null) {
                        listener.onResult(null);
                    }
                    e1.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Fetches the LED settings map from the same path that setLed writes to.
     */
    public void getLed(final ConfigMapListener listener) {
        new Thread() {
            public void run() {
                try {
                    Map<String, Object> getResultMap = SystemToolsController.this.parseResponse(SystemToolsController.this.performHttpActionForList(SystemToolsController.this.ledPath));
                    if (listener != null) {
                        listener.onResult(getResultMap);
                    }
                } catch (Exception e1) {
                    if (listener != null) {
                        listener.onResult(null);
                    }
                    e1.printStackTrace();
                    SystemToolsController.this.logError("getLED", e1);
                }
            }
        }.start();
    }

    /**
     * Fetches the privacy settings map from the same path that setPrivacyMode writes to.
     */
    public void getPrivacyMode(final ConfigMapListener listener) {
        new Thread() {
            public void run() {
                try {
                    Map<String, Object> getResultMap = SystemToolsController.this.parseResponse(SystemToolsController.this.performHttpActionForList(SystemToolsController.this.privacyPath));
                    if (listener != null) {
                        listener.onResult(getResultMap);
                    }
                } catch (Exception e1) {
                    if (listener != null) {
                        listener.onResult(null);
                    }
                    e1.printStackTrace();
                    SystemToolsController.this.logError("getPrivacyMode", e1);
                }
            }
        }.start();
    }

    /**
     * Follows the same pattern for boot-up music. Failures here are only printed and are not
     * passed to logError.
     */
    public void getBootupMusic(final ConfigMapListener listener) {
        new Thread() {
            public void run() {
                try {
                    Map<String, Object> getResultMap = SystemToolsController.this.parseResponse(SystemToolsController.this.performHttpActionForList(SystemToolsController.this.bootupMusicPath));
                    if (listener != null) {
                        listener.onResult(getResultMap);
                    }
                } catch (Exception e1) {
                    if (listener != null) {
                        listener.onResult(null);
                    }
                    e1.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * value is sent as its decimal string, so 70 becomes "70", under a key that depends on the
     * model. Only the ALPHA branch appends the reboot parameter after the query; other models send
     * the brightness parameter alone.
     */
    public void setBrightness(final int value, final SensorMapListener listener) {
        new Thread() {
            public void run() {
                try {
                    Map params = new HashMap();
                    String url = null;
                    Map<String, Object> getResultMap = null;
                    if (SystemToolsController.this.model == DeviceModel.ALPHA) {
                        params.put(SystemToolsController.BRIGHTNESS_CONTROL_KEY, "" + value);
                        url = SystemToolsController.this.appendParams(SystemToolsController.this.imagePath, params);
                        url += SystemToolsController.this.buildConfigRebootParam(params);
                    } else {
                        params.put(SystemToolsController.BRIGHTNESS_KEY, "" + value);
                        url = SystemToolsController.this.appendParams(SystemToolsController.this.sensorPath, params);
                    }
                    getResultMap = SystemToolsController.this.parseResponse(SystemToolsController.this.performHttpActionForList(url));
                    if (listener != null) {
                        listener.onResult(getResultMap);
                    }
                } catch (Exception e1) {
                    if (listener != null) {
                        listener.onResult(null);
                    }
                    e1.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The caller's params go into the query unchanged, so their keys must be the ones the LED
     * endpoint expects. The map is read on the worker thread after this method returns, so the
     * caller should not change it afterwards.
     */
    public void setLed(final Map params, final ConfigMapListener listener) {
        new Thread() {
            public void run() {
                try {
                    String url = SystemToolsController.this.appendParams(SystemToolsController.this.ledPath, params);
                    Map<String, Object> getResultMap = SystemToolsController.this.parseResponse(SystemToolsController.this.performHttpActionForList(url));
                    if (listener != null) {
                        listener.onResult(getResultMap);
                    }
                } catch (Exception e1) {
                    if (listener != null) {
                        listener.onResult(null);
                    }
                    e1.printStackTrace();
                    SystemToolsController.this.logError("setLED", e1);
                }
            }
        }.start();
    }

    /**
     * The parameter map is built on the calling thread before the worker starts, with enable set
     * to "yes" or "no". The worker only reads that map.
     */
    public void setPrivacyMode(boolean enable, final ConfigMapListener listener) {
        final Map params = new HashMap();
        if (enable) {
            params.put("enable", "yes");
        } else {
            params.put("enable", "no");
        }
        new Thread() {
            public void run() {
                try {
                    String url = SystemToolsController.this.appendParams(SystemToolsController.this.privacyPath, params);
                    Map<String, Object> getResultMap = SystemToolsController.this.parseResponse(SystemToolsController.this.performHttpActionForList(url));
                    if (listener != null) {
                        listener.onResult(getResultMap);
                    }
                } catch (Exception e1) {
                    if (listener != null) {
                        listener.onResult(null);
                    }
                    e1.printStackTrace();
                    SystemToolsController.this.logError("setPrivacyMode", e1);
                }
            }
        }.start();
    }

    /**
     * Mirrors setPrivacyMode, but targets the boot-up music path.
     */
    public void setBootupMusic(boolean enable, final ConfigMapListener listener) {
        final Map params = new HashMap();
        if (enable) {
            params.put("enable", "yes");
        } else {
            params.put("enable", "no");
        }
        new Thread() {
            public void run() {
                try {
                    String url = SystemToolsController.this.appendParams(SystemToolsController.this.bootupMusicPath, params);
                    Map<String, Object> getResultMap = SystemToolsController.this.parseResponse(SystemToolsController.this.performHttpActionForList(url));
                    if (listener != null) {
                        listener.onResult(getResultMap);
                    }
                } catch (Exception e1) {
                    if (listener != null) {
                        listener.onResult(null);
                    }
                    e1.printStackTrace();
                }
            }
        }.start();
    }
}
