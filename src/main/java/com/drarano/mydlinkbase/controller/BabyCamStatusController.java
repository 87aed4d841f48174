/*
 * Lazily created singleton that opens the device's notify stream over HTTP on a background thread.
 * While the attached AVPlayer is in the play state, it reads the stream line by line and forwards
 * lines with certain status keys to the listener as a key-value map. mMode is true while the
 * stream is open and being read. On failure the listener gets null and one retry is made, until
 * ten failures have been counted.
 */
package com.drarano.mydlinkbase.controller;

import com.drarano.mydlinkbase.media.AVPlayer;
import com.drarano.mydlinkbase.util.Loger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BabyCamStatusController extends BaseController {
    private static BabyCamStatusController mInstance = null;

    private static final String GET_STATUS_DETECTION_CGI = "/config/notify_stream.cgi";
    private OnStatusDectionListener onStatusDectionListener;
    private AVPlayer avPlayer;

    /**
     * Set true once the stream opens and false when reading ends or fails; getMode reads it from
     * other threads.
     */
    private boolean mMode = false;
    /**
     * Failure counter kept for the singleton's lifetime and never reset, so after ten failures
     * connect makes no retries.
     */
    private int count = 0;

    private BabyCamStatusController() {
    }

    public static BabyCamStatusController getInstance() {
        if (mInstance == null) {
            mInstance = new BabyCamStatusController();
        }
        return mInstance;
    }

    public void setOnStatusDectionListener(
            OnStatusDectionListener onStatusDectionListener) {
        this.onStatusDectionListener = onStatusDectionListener;
    }

    public void setAvPlayer(AVPlayer avPlayer) {
        this.avPlayer = avPlayer;
    }

    public boolean getMode() {
        return mMode;
    }

    public void connect() {
        Thread statusDetectionThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Blocks until the player leaves the play state or the stream throws.
                    getStatusDetection();
                    Loger.d("StatusDetection", this.getId() + "");
                } catch (Exception e) {
                    // The listener must be set before connect, because the failure paths call it
                    // without a null check.
                    onStatusDectionListener.onStatusDetection(null);
                    e.printStackTrace();
                    mMode = false;
                    count++;
                    if (count < 10) {
                        try {
                            // Only one retry is made, and the sleep runs after that retry returns
                            // rather than before it.
                            getStatusDetection();
                            sleep(3000);
                        } catch (Exception e2) {
                            onStatusDectionListener
                                    .onStatusDetection(null);
                            e2.printStackTrace();
                            mMode = false;
                            count++;
                        }
                    }
                }

            };
        };
        statusDetectionThread.start();
    }

    private void getStatusDetection() throws Exception {
        // Built with genHTTPCommandString, so the request is plain HTTP on the device's HTTP port
        // or type-1 tunnel, never HTTPS.
        InputStream mInputStream = performActionNotifyStream(GET_STATUS_DETECTION_CGI);
        if (mInputStream != null) {
            mMode = true;
            BufferedReader bufr = new BufferedReader(new InputStreamReader(
                    mInputStream));
            List<String> list = new ArrayList<String>();
            // Read the notify stream line by line while the video is playing
            while (avPlayer != null && avPlayer.getPlayerState() == AVPlayer.PlayerState.STATE_PLAY) {
                // readLine blocks, so the player state is only rechecked after each line arrives.
                String str = bufr.readLine();
                // Only lines containing one of these substrings are reported; the other lines are
                // read and dropped.
                if (str.contains("md1") || str.contains("audio_detected")
                        || str.contains("td") || str.contains("tpC")
                        || str.contains("tpF")) {
                    if (onStatusDectionListener != null) {
                        Loger.d("StatusDetection", str + "");
                        // The list holds one line at a time, so each callback map has a single
                        // key; for example, "md1=on" gives {md1=on}.
                        list.add(str);
                        onStatusDectionListener.onStatusDetection(listToMap(list));
                    }
                    Loger.d("getStatusDetection", onStatusDectionListener + "");
                    list.clear();
                }
            }
            mMode = false;
        } else {
            onStatusDectionListener.onStatusDetection(null);
            mMode = false;
        }
    }

    public interface OnStatusDectionListener {
        void onStatusDetection(Map<String, String> info);
    }
}
