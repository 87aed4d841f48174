/*
 * Lets the user view and set a camera's brightness with a seek bar. initialize inflates the
 * layout, wires the listener and binds a CameraData whose settings cache a sensor map holding the
 * brightness. An empty map is requested through the CameraCommands controller looked up by device
 * id. Controller callbacks hand UI updates to PanelHandler by posting a MessageType. Releasing the
 * seek bar sends a value snapped to a step of 10 and disables the control until a result message
 * arrives: success re-enables it 2 seconds later, while failure shows a toast and restores the
 * stored value.
 */
package com.drarano.mydlink.fragment.view;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import app.device.CameraData;
import app.device.CameraInfo;
import app.device.CameraSettings;
import app.device.MessageType;

import app.device.DeviceModel;

import app.net.ServerConfig;

import app.camera.CameraCommands;
import app.camera.SystemToolsController;

import camera.connection.ComponentRegistry;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Map;

public class BrightessPanel extends FrameLayout {
    /**
     * Holds the panel through a WeakReference so queued messages don't keep it alive. Each message
     * names a MessageType in obj; for BRIGHTNESS_SET_VOLUME, what is 1 on success and 0 on
     * failure.
     */
    private static class PanelHandler extends Handler {
        private final WeakReference panelRef;

        public PanelHandler(BrightessPanel brightessPanel) {
            panelRef = new WeakReference(brightessPanel);
        }

        @Override
        public void handleMessage(Message message) {
            try {
                if (message.obj == null) {
                    return;
                }
                BrightessPanel panel = (BrightessPanel) panelRef.get();
                if (panel != null) {
                    switch ((MessageType) message.obj) {
                        case BRIGHTNESS_VOLUME:
                            panel.applyStoredBrightness();
                            break;
                        case BRIGHTNESS_SET_VOLUME:
                            // 4 is View.INVISIBLE; the 0 used elsewhere is View.VISIBLE.
                            panel.progressBar.setVisibility(4);
                            if (message.what == 1) {
                                panel.setControlEnabled(panel.brightnessSeekBar, Boolean.valueOf(true));
                            } else {
                                Toast.makeText(panel.context, StringIds.brightness_setting_fail, Toast.LENGTH_SHORT).show();
                                panel.applyStoredBrightness();
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(message);
        }
    }

    private ProgressBar progressBar;
    private SeekBar brightnessSeekBar;
    private ImageView minIcon;
    private ImageView maxIcon;
    /**
     * Created with the panel, so it runs messages on the looper of the thread that constructed the
     * panel.
     */
    private final Handler handler = new PanelHandler(this);
    private CameraInfo device;
    private Context context;
    private CameraCommands controller;
    private ServerConfig.Protocol callback;
    private CameraData panelData;
    private CameraSettings settings;

    public BrightessPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    /**
     * Needs initialize to have set panelData and found the views first. Shows the spinner and
     * disables the seek bar until loadBrightness or a handler message enables it. If controller is
     * null, no sensor map is requested.
     */
    private void bindData() {
        device = panelData.getCameraInfo();
        settings = panelData.getSettings();
        controller = ComponentRegistry.getInstance().get(device.getId());
        progressBar.setVisibility(0);
        setControlEnabled(brightnessSeekBar, Boolean.valueOf(false));
        loadBrightness();
    }

    /**
     * Background alpha runs from 0 to 255, so 102 dims an icon to 40%. For a seek bar both end
     * icons are dimmed or restored with it; null and other types are ignored.
     */
    private void setControlEnabled(Object obj, Boolean bool) {
        if (obj == null) {
            return;
        }
        if (obj instanceof ImageView) {
            ImageView imageView = (ImageView) obj;
            imageView.getBackground().setAlpha(bool.booleanValue() ? 255 : 102);
            imageView.setEnabled(bool.booleanValue());
        } else if (obj instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) obj;
            seekBar.setAlpha((float) (bool.booleanValue() ? 255 : 102));
            seekBar.setEnabled(bool.booleanValue());
            minIcon.getBackground().setAlpha(bool.booleanValue() ? 255 : 102);
            maxIcon.getBackground().setAlpha(bool.booleanValue() ? 255 : 102);
        }
    }

    /**
     * Without settings or config it returns, leaving the state bindData set. A cached sensor map
     * is trusted through settings.getBrightness; a missing or empty one is fetched, and the reply
     * comes back through the handler.
     */
    private void loadBrightness() {
        if (settings == null || settings.config == null) {
            return;
        }
        if (settings.getSensorMap() == null || settings.getSensorMap().size() == 0) {
            setControlEnabled(brightnessSeekBar, Boolean.valueOf(false));
            if (controller != null) {
                progressBar.setVisibility(0);
                controller.requestSensorMap(new SystemToolsController.SensorMapListener() {
                    @Override
                    public void onResult(Map map) {
                        // A null map is ignored, so the seek bar stays disabled. The map is cached
                        // before posting so applyStoredBrightness can read it on the handler's
                        // thread.
                        if (map == null)
                            return;
                        settings.setSensorMap(map);
                        handler.sendMessage(handler.obtainMessage(0, MessageType.BRIGHTNESS_VOLUME));
                    }
                });
                controller.setSettingsDevice(callback);
            }
        } else {
            brightnessSeekBar.setProgress(settings.getBrightness());
            progressBar.setVisibility(4);
            setControlEnabled(brightnessSeekBar, Boolean.valueOf(true));
        }
    }

    /**
     * Reads BRIGHTNESS_KEY for NIPCA and BRIGHTNESS_CONTROL_KEY for ALPHA, and uses 0 for any
     * other model. The value is written back to settings so a later loadBrightness takes the
     * cached path. The stored string must be a decimal integer, or parseInt throws and the
     * handler's catch logs it.
     */
    private void applyStoredBrightness() {
        Map map = this.settings.getSensorMap();
        if (map == null || map.size() == 0) {
            return;
        }
        int brightness;
        if (this.device.getModel() == DeviceModel.NIPCA) {
            brightness = Integer.parseInt((String) map.get(SystemToolsController.BRIGHTNESS_KEY));
        } else if (this.device.getModel() == DeviceModel.ALPHA) {
            brightness = Integer.parseInt((String) map.get(SystemToolsController.BRIGHTNESS_CONTROL_KEY));
        }else {
            brightness = 0;
        }
        brightnessSeekBar.setProgress(brightness);
        settings.setBrightness(brightness);
        progressBar.setVisibility(4);
        setControlEnabled(brightnessSeekBar, Boolean.valueOf(true));
    }

    /**
     * Must run before the panel is used. Clearing old views first means a second call re-inflates
     * the layout instead of adding another copy.
     */
    public void initialize(CameraData cameraData, ServerConfig.Protocol protocol) {
        panelData = cameraData;
        callback = protocol;
        removeAllViewsInLayout();
        ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(LayoutIds.brightness_panel_layout, this);
        progressBar = (ProgressBar) findViewById(ViewIds.progressBrightness);
        brightnessSeekBar = (SeekBar) findViewById(ViewIds.vs_brightness);
        minIcon = (ImageView) findViewById(ViewIds.iv_ledM);
        maxIcon = (ImageView) findViewById(ViewIds.iv_ledB);
        brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener());
        bindData();
    }

    /**
     * Drops every queued message, including a pending delayed success message.
     */
    public void release() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    private class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Fires only when the finger lifts. The stored value is compared with the raw progress,
         * before snapping: with "50" stored, a release at 47 still sends 50. Models other than
         * ALPHA read BRIGHTNESS_KEY here.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            Map map = BrightessPanel.this.settings.getSensorMap();
            String key;
            if (BrightessPanel.this.device.getModel() == DeviceModel.ALPHA) {
                key = SystemToolsController.BRIGHTNESS_CONTROL_KEY;
            } else {
                key = SystemToolsController.BRIGHTNESS_KEY;
            }
            if (map != null) {
                int brightness = Integer.parseInt((String) map.get(key));
                if (brightness == progress) {
                    return;
                }
            }
            int snapToStep = snapToStep(progress);
            if (BrightessPanel.this.controller != null) {
                BrightessPanel.this.progressBar.setVisibility(0);
                controller.sendVideoParams(snapToStep, new SystemToolsController.SensorMapListener() {
                    @Override
                    public void onResult(Map map) {
                        if (map == null) {
                            handler.sendMessage(handler.obtainMessage(0, MessageType.BRIGHTNESS_SET_VOLUME));
                            return;
                        }
                        Map brightness = settings.getSensorMap();
                        if (brightness != null && brightness.size() > 0) {
                            // Records the seek bar's progress as it is when the reply arrives, and
                            // only if a map is already cached, so the next release compares
                            // against it.
                            brightness.put(key, String.valueOf(brightnessSeekBar.getProgress()));
                            settings.setBrightness(brightnessSeekBar.getProgress());
                        }
                        // Success re-enables the control after 2000 ms; the failure message above
                        // is posted at once.
                        handler.sendMessageDelayed(handler.obtainMessage(1, MessageType.BRIGHTNESS_SET_VOLUME), 2000);
                    }
                });
            }
            // Disabled right after sending. The handler's BRIGHTNESS_SET_VOLUME message enables it
            // again on both outcomes.
            seekBar.setEnabled(false);
        }

        // Rounds to the nearest multiple of 10, leaving the ends of the range as they are.
        private int snapToStep(int i) {
            if (i == 0 || i == 100) {
                return i;
            }
            // Math.round rounds half up: 45 gives 4.5, then 5, then 50; 44 gives 40; 96 gives 100.
            return (int) (Math.round(i / 10.0)) * 10;
        }
    }
}
