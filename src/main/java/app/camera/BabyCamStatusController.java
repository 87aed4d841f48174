/*
 * Singleton that reads the camera's notification stream line by line and reports detection and
 * temperature events to a single StatusListener. connect runs readNotifications on a new thread.
 * Each matching line is parsed on its own into a map and passed to the listener, and a null map
 * means the stream could not be opened. setListener must come before connect, because the null-map
 * paths call the listener without checking it.
 */
package app.camera;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BabyCamStatusController extends CameraHttpBase {
    private static BabyCamStatusController instance;
    /**
     * The single listener; setListener replaces it rather than adding another.
     */
    private StatusListener listener3;
    /**
     * Cleared by stopListening and read by the reading thread between lines.
     */
    private boolean listening = true;

    private BabyCamStatusController() {
        logTag = "BabyCamStatusController";
    }

    public static BabyCamStatusController getInstance() {
        if (instance == null) {
            instance = new BabyCamStatusController();
        }
        return instance;
    }

    /**
     * Counts failures in connect; this class never resets it, so after ten failures connect makes
     * no second attempt.
     */
    private int retryCount = 0;

    /**
     * If readNotifications throws, the listener gets null, and while fewer than ten failures are
     * counted the method calls it once more and then sleeps three seconds.
     */
    public void connect() {
        new Thread() {
            @Override
            public void run() {
                try {
                    readNotifications();
                } catch (Exception e) {
                    listener3.onStatus(null);
                    e.printStackTrace();
                    logError("connect", e);
                    retryCount++;

                    if (retryCount < 10) {
                        try {
                            readNotifications();
                            Thread.sleep(3000);
                        } catch (Exception e2) {
                            listener3.onStatus(null);
                            e.printStackTrace();
                            logError("connect_retry", e);
                            retryCount++;
                        }
                    }
                }
            }
        }.start();
    }

    public void readNotifications() {
        try {
            InputStream in = openStream("/config/notify_stream.cgi");
            if (in != null) {
                // Set again here so that a stream opened after stopListening still loops.
                listening = true;
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                List array = new ArrayList();
                // Checked only between lines, so stopListening takes effect once the current
                // readLine returns; a null line means the stream ended.
                while (listening) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Only lines carrying detection or temperature events are reported
                    if (line.contains("md1") || line.contains("audio_detected") || line.contains("td") || line.contains("tpC") || line.contains("tpF")) {
                        if (listener3 != null) {
                            // The list holds only this line, and it is cleared after every match
                            // whether or not a listener is set, so each event is parsed alone.
                            array.add(line);
                            listener3.onStatus(parseParams(array));
                        }
                        array.clear();
                    }
                }
            } else {
                listener3.onStatus(null);
            }
        } catch (Exception e) {
            logError("getStatusDetection", e);
        }
    }

    public void setListener(StatusListener l) {
        listener3 = l;
    }

    public void stopListening() {
        listening = false;
    }

    public interface StatusListener {
        void onStatus(Map param);
    }
}
