/*
 * Builds its overlay stack in code, bottom to top: video surface, message, spinner, black privacy
 * cover, PTZ arrows, then a row of indicator labels at the top end. setup can swap in an outside
 * MediaView at index 0 so the overlays stay above it. startPlay runs on the main thread and hands
 * the surface to the controller. After that, streaming events from the surface hide the spinner
 * and report onCamPlay, while controller messages become onCamError. The PTZ part only keeps pan
 * and tilt step counts and arrow visibility. The indicators are plain labels toggled per
 * detection.
 */
package com.drarano.mydlink.fragment.view;

import android.content.Context;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarano.media.ui.MediaConfig;
import com.drarano.media.ui.MediaView;

import java.io.InputStream;
import java.io.OutputStream;

import app.device.ActionType;
import app.device.AudioSettings;
import app.device.CameraDevice;
import app.device.CameraInfo;
import camera.connection.PlayerController;

/**
 * One camera tile of live view and multiview: the video surface with a message line, a progress
 * spinner, the PTZ arrow overlay and the baby-camera indicators. Playing goes through the
 * PlayerController; the listener hears activation, start, play, error, retry and release.
 */
public class MydlinkCamPlayer extends FrameLayout {
    /**
     * Every callback has an empty default, so a listener overrides only what it needs.
     */
    public interface CameraPlayerListener {
        default void onCamActive(MydlinkCamPlayer player, CameraDevice device) {}
        default void onCamStarted(MydlinkCamPlayer player, CameraDevice device) {}
        default void onCamPlay(MydlinkCamPlayer player, CameraDevice device) {}
        default void onCamAllReady(MydlinkCamPlayer player, CameraDevice device) {}
        default void onCamError(MydlinkCamPlayer player, CameraDevice device, ActionType action) {}
        default void onCamRetry(MydlinkCamPlayer player, CameraDevice device) {}
        default void onCamDestroy(MydlinkCamPlayer player, CameraDevice device) {}
        default void onCamIdle() {}
        default void onPlayerBound(MydlinkCamPlayer player, CameraInfo info) {}
        default void onViewerTap(MydlinkCamPlayer player, CameraDevice device) {}
        default void onViewerUpdate(MydlinkCamPlayer player, CameraDevice device) {}
        default void onViewerDoubleTap(MydlinkCamPlayer player, CameraDevice device) {}
    }

    /**
     * Not final because setup may replace it with an outside MediaView.
     */
    private MediaView surface;
    private final TextView message;
    private final ProgressBar progress;
    private final LinearLayout ptzArrows;
    private final View privacyCover;
    private final TextView soundIndicator, motionIndicator, tempIndicator;
    private CameraDevice device;
    private PlayerController controller;
    private CameraPlayerListener listener;
    private AudioSettings.ViewMode viewMode;
    private boolean active, paused, ptzEnabled, arrowMode, ptzMoving;
    /**
     * Sums of the steps passed to movePtz while a move is on; resetPtz sets both back to 0.
     */
    private int panStep, tiltStep;

    public MydlinkCamPlayer(Context context) {
        this(context, null);
    }

    public MydlinkCamPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new MediaView(context);
        // Added first, at index 0, so every later child draws above the video.
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        message = new TextView(context);
        message.setTextColor(Color.WHITE);
        message.setVisibility(GONE);
        addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added after the message and spinner, so showing it also hides both of those.
        privacyCover = new View(context);
        privacyCover.setBackgroundColor(Color.BLACK);
        privacyCover.setVisibility(GONE);
        addView(privacyCover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ptzArrows = new LinearLayout(context);
        ptzArrows.setVisibility(GONE);
        addView(ptzArrows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout indicators = new LinearLayout(context);
        soundIndicator = indicator(indicators, "sound");
        motionIndicator = indicator(indicators, "motion");
        tempIndicator = indicator(indicators, "temperature");
        addView(indicators, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Each tap reports onCamAllReady and then onViewerTap; with no listener a tap does
        // nothing.
        setOnClickListener(v -> { if (listener != null) { listener.onCamAllReady(this, device); listener.onViewerTap(this, device); } });   // a tap on the tile or the video
    }

    private TextView indicator(LinearLayout parent, String text) {
        TextView v = new TextView(getContext());
        v.setText(text);
        v.setTextColor(Color.YELLOW);
        v.setVisibility(GONE);
        parent.addView(v);
        return v;
    }

    /** Shows the camera in the given surface (the player's own one when null). */
    public void setup(CameraDevice device, MediaView view, AudioSettings.ViewMode mode) {
        this.device = device;
        this.viewMode = mode;
        // A null view, or the current surface itself, leaves the surface as it is.
        if (view != null && view != surface) {
            removeView(surface);
            // A view that already has a parent is not re-added, since addView would throw; it
            // still becomes the surface where it already sits.
            if (view.getParent() == null) {
                // Index 0 keeps the message, spinner and other overlays above the new surface.
                addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            surface = view;
        }
    }

    public void bindPlayer(CameraDevice device, MediaView view, AudioSettings.ViewMode mode) {
        // Same as setup.
        setup(device, view, mode);
    }

    public MediaView getSurfaceView() { return surface; }
    public CameraDevice getDevice() { return device; }
    public void setDevice(CameraDevice device) { this.device = device; }
    public void setPlayerController(PlayerController controller) { this.controller = controller; }
    public void setListener(CameraPlayerListener listener) { this.listener = listener; }
    public boolean isActive() { return active; }

    public void setActive(boolean active) {
        this.active = active;
        // Selected state lets state-based drawables mark the active tile.
        setSelected(active);
    }

    public void showMessage(boolean show, String text) {
        // The text is set even when hiding, so a later showErrorState shows the last text given.
        message.setText(text);
        message.setVisibility(show ? VISIBLE : GONE);
    }

    public void showProgress(boolean show) {
        progress.setVisibility(show ? VISIBLE : GONE);
    }

    /** Connects the camera through its PlayerController; its first decoded frames (an event on the main thread) end the spinner and report onCamPlay, as play() does. */
    public void startPlay() {
        // Without a controller nothing starts and no spinner appears.
        if (controller == null) return;
        // Multiview starts its tiles from a settings answer that may come on another thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { post(this::startPlay); return; }
        // Clears any earlier pause, since this starts a new stream.
        paused = false;
        showProgress(true);
        // The surface is given to the controller before connect so the first frames land in it.
        controller.setMediaView(surface);
        surface.setListener((event, obj) -> {
            // Only EVENT_STREAMING counts; each such event hides the spinner and reports onCamPlay
            // again.
            if (event != MediaView.EVENT_STREAMING) return;
            showProgress(false);
            if (listener != null) listener.onCamPlay(this, device);
        });
        // A stream that cannot be opened comes back as the tunnel action of the same name.
        controller.setListener(msg -> { if (listener != null) listener.onCamError(this, device, ActionType.valueOf(msg.name())); });
        // Connect runs after both listeners are set, so errors raised during it are heard.
        // onCamStarted follows once connect returns.
        controller.connect();
        if (listener != null) listener.onCamStarted(this, device);
    }

    /** Plays an already open stream (an NVR channel) with the given configuration. */
    public void play(MediaConfig config, InputStream in, OutputStream out) {
        // The configuration is set before the stream is played.
        surface.setConfig(config);
        surface.playInputStream(in, out);
        // There is no wait for a streaming event here: the spinner ends and onCamPlay is reported
        // at once.
        showProgress(false);
        if (listener != null) listener.onCamPlay(this, device);
    }

    public void stopVideo(boolean fromUser) {
        // Stops only the surface; unlike stopPlay, the controller is left alone.
        surface.stopVideo();
    }

    public void pauseVideo(boolean fromUser) {
        // Marks the pause; setPaused(false) is the call that resumes.
        paused = true;
        surface.pauseVideo();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) surface.pauseVideo(); else surface.resumeVideo();
    }

    public void stopPlay(boolean fromUser) {
        // The controller is stopped before the surface, then the spinner is hidden.
        if (controller != null) controller.stopPlayback(fromUser, false);
        surface.stopVideo();
        showProgress(false);
    }

    /**
     * Counts as a stop by the user.
     */
    public void stop() { stopPlay(true); }
    public void stopPlayer(boolean fromUser) { stopPlay(fromUser); }

    public void disconnect() {
        // Acts only through the controller; the surface and spinner are left as they are.
        if (controller != null) controller.onDisconnect(true, true);
    }

    /** Stops and forgets the controller; the listener hears it. */
    public void release() {
        // Reported as a stop not made by the user.
        stopPlay(false);
        // After this, startPlay does nothing until setPlayerController is called again.
        controller = null;
        if (listener != null) listener.onCamDestroy(this, device);
    }

    public void restartStream(boolean fromUser) {
        // Order on retry: stop, tell the listener, then start again; startPlay may post itself to
        // the main thread.
        stopPlay(fromUser);
        if (listener != null) listener.onCamRetry(this, device);
        startPlay();
    }

    public Bitmap captureFrame(String path, MediaConfig.ImageFormat format) {
        // The snapshot comes from the current surface, which may be an outside view given to
        // setup.
        return surface.takeSnapshot(path, format);
    }

    /** The camera stopped with an error: no spinner, the message stays. */
    public void showErrorState() {
        showProgress(false);
        // Shows the message with whatever text was last given to showMessage.
        message.setVisibility(VISIBLE);
    }

    /** Privacy mode covers the picture. */
    public void showPrivacyMode() { privacyCover.setVisibility(VISIBLE); }
    public void hidePrivacyMode() { privacyCover.setVisibility(GONE); }
    public void refresh() { invalidate(); }

    /**
     * A scale of 1.0 is the unzoomed picture.
     */
    public void resetZoom() { surface.setScale(1.0f); }
    public void refreshLayout() { requestLayout(); }
    public void refreshView() { invalidate(); }
    public void refreshSnapshotView() { surface.invalidate(); }
    /**
     * Lays out the surface again and redraws the whole tile.
     */
    public void redraw() { surface.requestLayout(); invalidate(); }

    // ---- PTZ overlay ----

    public void setPtzViewEnable(boolean enabled) {
        ptzEnabled = enabled;
        // Arrows show only when PTZ is enabled and arrow mode is on; for example, enabled with
        // arrow mode off keeps them hidden.
        ptzArrows.setVisibility(enabled && arrowMode ? VISIBLE : GONE);
    }

    /**
     * Re-applies the current enable flag so the arrows follow the new mode at once.
     */
    public void enableArrowMode() { arrowMode = true; setPtzViewEnable(ptzEnabled); }
    public void disableArrowMode() { arrowMode = false; setPtzViewEnable(ptzEnabled); }
    /**
     * Shows the arrows regardless of both flags; the next setPtzViewEnable recomputes them.
     */
    public void showPanControls() { ptzArrows.setVisibility(VISIBLE); }
    public void hidePanControls() { ptzArrows.setVisibility(GONE); }
    public void hidePtzArrows() { ptzArrows.setVisibility(GONE); }
    /**
     * Clears both step sums and ends any move.
     */
    public void resetPtz() { panStep = 0; tiltStep = 0; ptzMoving = false; }
    public void startPtzMove() { ptzMoving = true; }
    public void stopPtzMove() { ptzMoving = false; }
    /**
     * Clears the same flag as stopPtzMove.
     */
    public void stopPtzZoom() { ptzMoving = false; }

    /** Adds a pan/tilt step while a move is on. */
    public void movePtz(int pan, int tilt) {
        // Steps are dropped unless a move is on. Example: after startPtzMove, two calls of
        // movePtz(2, -1) give panStep 4 and tiltStep -2.
        if (!ptzMoving) return;
        panStep += pan;
        tiltStep += tilt;
    }

    // ---- baby camera indicators ----

    public void setBabycamSoundDetection(boolean on) { soundIndicator.setVisibility(on ? VISIBLE : GONE); }
    /**
     * Shows or hides the motion label alone, independent of setBabycamFlag.
     */
    public void setBabycamMotionDetection(boolean on) { motionIndicator.setVisibility(on ? VISIBLE : GONE); }
    public void setBabycamTempDectection(boolean on) { tempIndicator.setVisibility(on ? VISIBLE : GONE); }

    /** Shows or hides all baby-camera indicators (visible only if their detection is on). */
    public void setBabycamFlag(boolean on, boolean redraw) {
        // Passing on = true shows nothing by itself; each label stays as its own detection setter
        // left it.
        if (!on) {
            soundIndicator.setVisibility(GONE);
            motionIndicator.setVisibility(GONE);
            tempIndicator.setVisibility(GONE);
        }
        // Redraws only when asked, whatever the value of on.
        if (redraw) invalidate();
    }
}
