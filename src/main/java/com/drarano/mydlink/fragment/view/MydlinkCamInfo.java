/*
 * Shows a camera's name, model, channel, resolution, codec, frame rate, bitrate and connection
 * state as an overlay layout. setUpdating(true) posts SHOW_INFO to the view's handler and starts a
 * background loop that, every 2.5 seconds while the updating flag stays true, posts a refresh to
 * the UI thread of the hosting activity. In Quad mode that refresh only rewrites state, frame rate
 * and bitrate through updateStateText, and the full updateInfo runs once when the view is shown;
 * other modes run updateInfo on every tick. The device, frame-ready flag, mode and selection flag
 * are plain fields that the setters write and each refresh reads, so a refresh with no device set
 * does nothing.
 */
package com.drarano.mydlink.fragment.view;

import app.device.Device;
import device.VideoProfile;
import app.device.AudioSettings;
import app.device.CameraInfo;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import app.host.HostActivity;
import app.log.AppLog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class MydlinkCamInfo extends FrameLayout {

    private static String TAG = "MydlinkCamInfo";

    /**
     * Starts as Live; only Quad is tested anywhere here, so every other mode takes the
     * full-refresh path.
     */
    private AudioSettings.ViewMode mode;

    private Context context;

    private CameraInfo device;

    /**********************************
     * ui
     **********************************/
    private TextView nameView;
    private TextView modelView;
    private TextView channelView;
    private TextView resolutionView;
    private TextView codecView;
    private TextView fpsView;
    private TextView bitrateView;
    private TextView stateView;

    /**
     * Built with no looper argument, so messages are dispatched on the thread that constructs this
     * view.
     */
    private final MydlinkCamInfo.InfoHandler handler;

    /**
     * Set through setSelected. With a normal connection it picks between the "normal" and
     * "selected" state strings, together with AudioSettings.isEnabled().
     */
    private boolean selected;
    /**
     * In Quad mode, a connected device whose frame is not ready yet gets placeholder rates and
     * state instead of live values.
     */
    private boolean frameReady;

    /**
     * Last state string written by updateStateText. It starts empty so that the first Quad refresh
     * always writes the state row.
     */
    private String lastState;
    /**
     * Loop condition of the polling thread. Clearing it stops the loop only after the current 2.5
     * s sleep and one more posted refresh.
     */
    private boolean updating = false;

    public MydlinkCamInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        /**********************************
         * init value
         **********************************/
        this.mode = AudioSettings.ViewMode.Live;
        this.handler = new MydlinkCamInfo.InfoHandler(this);
        this.selected = false;
        this.frameReady = false;
        this.lastState = "";

        /**********************************
         * init context
         **********************************/
        this.context = context;
        // Inflates the layout and caches the row views. This must run before any refresh, since
        // every update writes to these fields.
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.camInfo, this);
        this.nameView = (TextView) findViewById(ViewIds.infoName);
        this.modelView = (TextView) findViewById(ViewIds.infoModel);
        this.channelView = (TextView) findViewById(ViewIds.infoChannel);
        this.resolutionView = (TextView) findViewById(ViewIds.infoResolution);
        this.codecView = (TextView) findViewById(ViewIds.infoCodec);
        this.fpsView = (TextView) findViewById(ViewIds.infoFps);
        this.bitrateView = (TextView) findViewById(ViewIds.infoBitrate);
        this.stateView = (TextView) findViewById(ViewIds.infoState);
    }

    /**
     * Each call starts a separate thread. The thread keeps polling until updating becomes false,
     * so a second call with true while one loop is running adds a second loop.
     */
    private void startPolling() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The flag is checked only before each sleep, so a refresh is still posted after
                // the flag is cleared mid-sleep.
                while (updating) {
                    try {
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        AppLog.error(TAG, "startThread", "Exception: " + e.getMessage());
                    }

                    ((HostActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Mode is re-read on every tick, so switching mode takes effect on the
                            // next refresh without restarting the loop.
                            if (mode == AudioSettings.ViewMode.Quad) {
                                updateStateText();
                            } else {
                                updateInfo();
                            }
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Picks one of three layouts. In Quad mode with a connected device and no frame yet, it writes
     * static info with "0.0" rates and N/A state. In Quad mode with a disconnected device, every
     * stream field is N/A. In every other case it falls through to the full content with live
     * state, fps and bitrate.
     */
    private void updateInfo() {
        if (device == null) {
            return;
        }

        try {
            if (mode == AudioSettings.ViewMode.Quad) {//粗略顯示設定值
                if (device.isConnected()) {
                    // When the frame is ready, this branch skips the return and falls through to
                    // the full default content below.
                    if (!frameReady) {
                        String name = TextUtils.isEmpty(device.getName()) ? "" : device.getName();
                        nameView.setText(": " + name);

                        String model = TextUtils.isEmpty(device.getModel()) ? "" : device.getModel();
                        modelView.setText(": " + model);

                        // Channel 0 hides the row. No path in this class sets it visible again.
                        if (TextUtils.isEmpty("" + device.getChannel()) || device.getChannel() == 0) {
                            channelView.setVisibility(GONE);
                        } else {
                            channelView.setText(": " + String.valueOf(device.getChannel()));
                        }

                        //解析度及編碼方式
                        if (TextUtils.isEmpty(device.getResolution())) {
                            resolutionView.setText(": ");
                        } else {
                            resolutionView.setText(": " + device.getResolution());
                        }

                        // In the Quad path only camera devices get a codec value; other device
                        // types keep whatever text the codec row already had.
                        if (device.getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
                            VideoProfile profile = device.getVideoProfile();
                            if (profile != null) {
                                codecView.setText(": " + profile.getCodec());
                            } else {
                                // When a camera reports no video profile, H264 is shown.
                                codecView.setText(": " + "H264");
                            }
                        }

                        fpsView.setText(": " + "0.0fps");
                        bitrateView.setText(": " + "0.0kbps");
                        stateView.setText(": " + "N/A");
                        return;
                    }

                } else {
                    String name = TextUtils.isEmpty(device.getName()) ? "" : device.getName();
                    nameView.setText(": " + name);

                    String model = TextUtils.isEmpty(device.getModel()) ? "" : device.getModel();
                    modelView.setText(": " + model);

                    if (TextUtils.isEmpty("" + device.getChannel()) || device.getChannel() == 0) {
                        channelView.setVisibility(GONE);
                    } else {
                        channelView.setText(": " + String.valueOf(device.getChannel()));
                    }

                    resolutionView.setText(": N/A");
                    codecView.setText(": N/A");
                    fpsView.setText(": N/A");
                    bitrateView.setText(": N/A");
                    stateView.setText(": N/A");
                    return;
                }
            }
            /**************************************
             * default info content
             **************************************/
            String name = TextUtils.isEmpty(device.getName()) ? "" : device.getName();
            nameView.setText(": " + name);

            String model = TextUtils.isEmpty(device.getModel()) ? "" : device.getModel();
            modelView.setText(": " + model);

            if (TextUtils.isEmpty("" + device.getChannel()) || device.getChannel() == 0) {
                channelView.setVisibility(GONE);
            } else {
                channelView.setText(": " + String.valueOf(device.getChannel()));
            }

            //解析度及編碼方式
            if (TextUtils.isEmpty(device.getResolution())) {
                resolutionView.setText(": ");
            } else {
                resolutionView.setText(": " + device.getResolution());
            }

            if (device.getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
                VideoProfile profile = device.getVideoProfile();
                if (profile != null) {
                    codecView.setText(": " + profile.getCodec());
                } else {
                    codecView.setText(": " + "H264");
                }
            } else if (device.getDeviceType() == Device.DeviceType.NVR_DEVICE) {
                // NVR codec is inferred only from the model id: ids 5, 10, 3 and 160 show H264,
                // and any other id shows MJPEG.
                if (device.getModelId() == 5 || device.getModelId() == 10 || device.getModelId() == 3 || device.getModelId() == 160) {
                    codecView.setText(": H264");
                } else {
                    codecView.setText(": MJPEG");
                }
            }

            // States other than normal and timeout all show N/A.
            Device.ConnectionState state = device.getConnectionState();
            if (state == Device.ConnectionState.STATE_NORMAL) {
                if (selected) {
                    // A selected device shows the "normal" text when AudioSettings is enabled and
                    // the "selected" text when it is not. Unselected devices always show "normal".
                    String stateDetail = AudioSettings.isEnabled() ? getResources().getString(StringIds.stateNormal) : getResources().getString(StringIds.stateSelected);
                    stateView.setText(": " + stateDetail);
                } else {
                    stateView.setText(": " + getResources().getString(StringIds.stateNormal));
                }
            } else if (state == Device.ConnectionState.STATE_TIMEOUT) {
                stateView.setText(": " + getResources().getString(StringIds.stateTimeout));
            } else {
                stateView.setText(": N/A");
            }

            // The frame rate and bitrate are appended exactly as the device returns them. For
            // example, 15.0 becomes ": 15.0fps".
            fpsView.setText(": " + device.getFps() + "fps");
            bitrateView.setText(": " + device.getBitrate() + "kbps");

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(TAG, "updateInfo", "Exception: " + e.getMessage());
        }
    }

    /**
     * Lighter Quad-mode refresh. It computes the same state text as updateInfo, rewrites the state
     * row only when that text differs from lastState, and always rewrites fps and bitrate.
     */
    private void updateStateText() {
        if (device == null) {
            return;
        }

        try {

            /**************************************
             * update connection state
             **************************************/
            Device.ConnectionState state = this.device.getConnectionState();
            String stateText;
            if (state == Device.ConnectionState.STATE_NORMAL) {
                if (selected) {
                    stateText = AudioSettings.isEnabled() ? getResources().getString(StringIds.stateNormal) : getResources().getString(StringIds.stateSelected);
                } else {
                    stateText = getResources().getString(StringIds.stateNormal);
                }
            } else if (state == Device.ConnectionState.STATE_TIMEOUT) {
                stateText = getResources().getString(StringIds.stateTimeout);
            } else {
                stateText = "N/A";
            }

            // The state view is only touched on a change. lastState therefore also mirrors what
            // the row shows, unless updateInfo writes the row in between.
            if (!lastState.equals(stateText)) {
                stateView.setText(": " + stateText);
                lastState = stateText;
            }

            fpsView.setText(": " + device.getFps() + "fps");
            bitrateView.setText(": " + device.getBitrate() + "kbps");

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(TAG, "updateInfo", "Exception: " + e.getMessage());
        }
    }

    /**
     * With true, it posts SHOW_INFO and then starts polling. With false, it posts HIDE_INFO, and
     * the running loop ends after its current sleep.
     */
    public void setUpdating(boolean updating) {
        this.updating = updating;

        if (!updating) {
            this.handler.sendMessage(this.handler.obtainMessage(InfoMessage.HIDE_INFO.ordinal(), null));
        } else {
            this.handler.sendMessage(this.handler.obtainMessage(InfoMessage.SHOW_INFO.ordinal(), null));
            startPolling();
        }
    }

    public void setDevice(CameraInfo device) {
        this.device = device;
    }

    public void setFrameReady(boolean frameReady) {
        this.frameReady = frameReady;
    }

    public void setIpcamMode(AudioSettings.ViewMode mode) {
        this.mode = mode;
    }

    /**
     * Overrides View.setSelected without calling super. The flag is stored only for the state
     * text, and the view's own selected state is left unchanged.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The ordinal of each constant is sent as Message.what and mapped back with values()[what], so
     * the order of the constants is the message protocol.
     */
    private enum InfoMessage {
        SHOW_INFO,
        HIDE_INFO
    }

    /**
     * Holds the view only through a WeakReference, so pending messages do not keep a detached view
     * alive. Messages that arrive after the view has been collected are dropped.
     */
    private static class InfoHandler extends Handler {
        private final WeakReference infoRef;

        public InfoHandler(MydlinkCamInfo info) {
            this.infoRef = new WeakReference(info);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                MydlinkCamInfo info = (MydlinkCamInfo) this.infoRef.get();
                if (info != null) {
                    MydlinkCamInfo.InfoMessage s = InfoMessage.values()[msg.what];
                    if (s == InfoMessage.SHOW_INFO) {
                        if (info.getVisibility() != View.VISIBLE) {
                            info.setVisibility(View.VISIBLE);
                        }
                        // In Quad mode the polling refresh only updates state and rates, so the
                        // static rows are filled here once each time the view is shown.
                        if (info.mode == AudioSettings.ViewMode.Quad) {
                            info.updateInfo();
                        }
                    } else if (s == InfoMessage.HIDE_INFO) {
                        if (info.getVisibility() != View.INVISIBLE) {
                            info.setVisibility(View.INVISIBLE);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error(MydlinkCamInfo.TAG, "myHandler", "Exception: " + e.getMessage());
            }

            super.handleMessage(msg);
        }
    }
}
