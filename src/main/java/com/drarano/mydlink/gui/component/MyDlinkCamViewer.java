/*
 * Ties a camera controller, a player and a set of overlay views into one live-view widget. A
 * static weak map records which play mode each viewer was bound in, so checkCamViewer can tell
 * whether a viewer still matches its controller's current mode; setPlayMode drops bindings that no
 * longer match. setCameraController points the controller's messages at this viewer's handler,
 * which ticks the relay countdown and shows snapshot and error hints. onPlayerStateChanged shows
 * or hides the progress view and starts the countdown on a relay connection. A newly available
 * texture asks the controller to play.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.PtzInfo;
import com.drarano.mydlinkbase.media.AVPlayer;
import com.drarano.mydlinkbase.player.VideoZoomTextureView;
import com.drarano.mydlinkbase.widget.VideoSurfaceView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One camera's live view: the video (a texture, or a surface for NVR channels), the connecting
 * progress, the stream info line, the PTZ position map and the baby-cam status line. It follows the
 * player's state and the controller's messages, and passes taps, double taps, flings and PTZ drags
 * to its listener; on a relay it counts the relay time down once a second.
 */
public class MyDlinkCamViewer extends FrameLayout implements AVPlayer.PlayerStateListener, TextureView.SurfaceTextureListener {

	public interface CamViewerListener {
		void onCamViewerClicked(MyDlinkCamViewer camViewer, AdvancedDevice device);
		void onCamViewerDoubliClick(MyDlinkCamViewer camViewer, AdvancedDevice device);
		/**
		 * The flag is 1 or 2 for a mostly horizontal fling (positive or negative x velocity) and 3
		 * or 4 for a mostly vertical one (positive or negative y velocity).
		 */
		void onCamViewerFling(int flingFlag);
		void onCamConnecting(MyDlinkCamViewer camViewer, AdvancedDevice device);
		void onCamPlay();
		void onCamStop();
		/**
		 * Receives controller.getCount() after each one-second tick.
		 */
		void onCountDown(int sec);
		void onSurfaceTextureDestroyed(SurfaceTexture surface);
		void onPT();
	}

	/** Which viewer shows each controller's output, in which play mode. */
	private static final Map<MyDlinkCamViewer, AVPlayer.PlayMode> sBound = new WeakHashMap<MyDlinkCamViewer, AVPlayer.PlayMode>();

	private final FrameLayout videoContainer;
	/**
	 * Not final because resetTextureView swaps in a fresh texture view.
	 */
	private VideoZoomTextureView textureView;
	private final VideoSurfaceView surfaceView;
	private final ConnectionProgressView progressView;
	private final TextView infoView;
	private final TextView babyCamStatusView;
	private final MyPtzPositionViewer ptzViewer;
	private CamViewerListener listener;
	private AdvancedDevice device;
	private CameraController controller;
	/**
	 * Set by setPtzViewEnable; while false, scroll gestures are not consumed and onPT is not
	 * called.
	 */
	private boolean ptzEnabled;
	/**
	 * Start empty, so an enabled temperature line before any value arrives reads "°C / °F".
	 */
	private String tempC = "", tempF = "";
	private boolean motion, sound;
	/**
	 * Any value other than zero adds the temperatures to the baby-cam line.
	 */
	private int tempDetection;

	/**
	 * The controller's messages: the relay countdown ticks once a second (and tells the listener),
	 * snapshot results and errors are shown on the viewer.
	 */
	private final Handler controllerHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Drops messages whose obj is not an AppEnum, and every message that arrives before
			// setCameraController.
			if (!(msg.obj instanceof AppEnum) || controller == null) return;
			switch ((AppEnum) msg.obj) {
			case RELAYTIMECOUNT:
				// A tick that comes while not playing ends the chain without rescheduling.
				if (controller.getPlayerState() != AVPlayer.PlayerState.STATE_PLAY) return;
				controller.countDown();
				if (listener != null) listener.onCountDown(controller.getCount());
				// The next tick is posted with what 0 and the same obj, so removeMessages in
				// onPlayerStateChanged can cancel it. Ticks stop once getCount() is no longer
				// above zero.
				if (controller.getCount() > 0) sendMessageDelayed(obtainMessage(0, AppEnum.RELAYTIMECOUNT), 1000);
				break;
			case REFRESHINFO:
				// Refreshes the text only while the line is shown, so a hidden line stays as it
				// was.
				if (infoView.getVisibility() == VISIBLE) infoView.setText(device.getResolutionInfo() + "  " + device.getFPS() + " fps");
				break;
			case SNAPSHOT_SUCCESS:
				showHint(R.string.snapshot_img);
				break;
			case SNAPSHOT_FAIL:
			case NOSDCARD:
			case SDCARD_FULL:
				showHint(R.string.save_failed);
				break;
			// Every other AppEnum value is treated as a failure to connect.
			default:
				progressView.hide();
				showHint(R.string.fail_to_connect_camera);
				break;
			}
		}
	};

	/**
	 * Shares infoView with the resolution/fps line, so the next toggleInfo or REFRESHINFO
	 * overwrites the hint.
	 */
	private void showHint(int text) {
		infoView.setText(text);
		infoView.setVisibility(VISIBLE);
	}

	public MyDlinkCamViewer(Context context) {
		this(context, null);
	}

	public MyDlinkCamViewer(Context context, AttributeSet attrs) {
		// Children added later draw on top: the video container at the bottom, then the progress
		// view, the info line, the baby-cam line and the PTZ map.
		super(context, attrs);
		videoContainer = new FrameLayout(context);
		addView(videoContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		surfaceView = new VideoSurfaceView(context);
		surfaceView.setVisibility(GONE);
		videoContainer.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Runs after the surface view is added, so inside the container the texture sits above the
		// surface.
		resetTextureView();
		progressView = new ConnectionProgressView(context);
		progressView.setVisibility(GONE);
		addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		infoView = new TextView(context);
		infoView.setVisibility(GONE);
		addView(infoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
		babyCamStatusView = new TextView(context);
		babyCamStatusView.setVisibility(GONE);
		addView(babyCamStatusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
		ptzViewer = new MyPtzPositionViewer(context, null);
		ptzViewer.setVisibility(GONE);
		addView(ptzViewer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			// Returning true on down lets the detector receive the rest of the gesture.
			public boolean onDown(MotionEvent e) { return true; }
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null) listener.onCamViewerClicked(MyDlinkCamViewer.this, device);
				return true;
			}
			public boolean onDoubleTap(MotionEvent e) {
				if (listener != null) listener.onCamViewerDoubliClick(MyDlinkCamViewer.this, device);
				return true;
			}
			// Called for every scroll step with no distances passed. The event is consumed only
			// when PTZ dragging is enabled.
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (ptzEnabled && listener != null) listener.onPT();
				return ptzEnabled;
			}
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// Example: vx 500, vy -100 is mostly horizontal and positive, so the flag is 1. vx
				// 50, vy -300 is mostly vertical and negative, so the flag is 4.
				if (listener != null) listener.onCamViewerFling(Math.abs(vx) > Math.abs(vy) ? (vx > 0 ? 1 : 2) : (vy > 0 ? 3 : 4));
				return true;
			}
		});
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestures.onTouchEvent(event);
			}
		});
	}

	/**
	 * True only when a controller is set and the mode bound for this viewer equals the
	 * controller's current mode. An unbound viewer maps to null.
	 */
	public static boolean checkCamViewer(MyDlinkCamViewer viewer) {
		return viewer.controller != null && sBound.get(viewer) == viewer.controller.getPlayMode();
	}

	public static void setCamViewer(MyDlinkCamViewer viewer, AVPlayer.PlayMode mode) {
		// Binding again replaces the viewer's earlier mode.
		sBound.put(viewer, mode);
	}

	/** Puts the controller in the mode; viewers bound to it in another mode must bind again. */
	public static void setPlayMode(CameraController controller, AVPlayer.PlayMode mode) {
		controller.setPlayMode(mode);
		// Iterates over a copy of the keys because entries are removed during the loop. Viewers of
		// other controllers, and viewers already in this mode, stay bound.
		for (MyDlinkCamViewer v : sBound.keySet().toArray(new MyDlinkCamViewer[0])) {
			if (v.controller == controller && sBound.get(v) != mode) sBound.remove(v);
		}
	}

	public void setListener(CamViewerListener listener) { this.listener = listener; }
	/** The controller's output and messages come to this viewer. */
	public void setCameraController(CameraController controller) {
		this.controller = controller;
		// Replaces the controller's handler, so only the viewer given the controller last gets its
		// messages.
		controller.setHandler(controllerHandler);
	}
	public AdvancedDevice getDevice() { return device; }

	public void setDevice(AdvancedDevice device) {
		this.device = device;
		// An NVR device shows the surface and hides the texture. Any other device, or null, does
		// the reverse.
		boolean nvr = device != null && device.getDeviceType() == AdvancedDevice.DeviceType.NVR_DEVICE;
		surfaceView.setVisibility(nvr ? VISIBLE : GONE);
		if (textureView != null) textureView.setVisibility(nvr ? GONE : VISIBLE);
	}

	public VideoSurfaceView getSurfaceView() { return surfaceView; }
	public VideoZoomTextureView getZoomTextureView() { return textureView; }

	/** The view the picture is on now (for snapshots). */
	public View getVideoView() {
		// Falls back to the surface whenever the texture is missing or hidden.
		return textureView != null && textureView.getVisibility() == VISIBLE ? textureView : surfaceView;
	}

	/** Takes the texture out (its SurfaceTexture is kept for the next screen). */
	public void clearVideo_container_layout() {
		if (textureView != null) videoContainer.removeView(textureView);
	}

	public void resetTextureView() {
		// The new texture view starts visible whatever the device is. Only a later setDevice hides
		// it for an NVR.
		if (textureView != null) videoContainer.removeView(textureView);
		textureView = new VideoZoomTextureView(getContext());
		// Registers this viewer for texture callbacks, so the new texture's availability triggers
		// maybePlayCamera.
		textureView.setSurfaceTextureListener(this);
		videoContainer.addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void showProgressView() { progressView.show(); }
	public void dismissProgressView() { progressView.hide(); }

	public void showPlaying() {
		progressView.hide();
	}

	public void toggleInfo() {
		infoView.setVisibility(infoView.getVisibility() == VISIBLE ? GONE : VISIBLE);
		// Sets the text even when the line is being hidden.
		if (device != null) infoView.setText(device.getResolutionInfo() + "  " + device.getFPS() + " fps");
	}

	public void setPtzViewEnable(boolean enable) { ptzEnabled = enable; }
	public void showPtzPositionViewer() { ptzViewer.setVisibility(VISIBLE); }
	public void hidePtzPositionViewer() { ptzViewer.setVisibility(GONE); }

	public void initPTZViewerSize() {
		// Needs a device with PTZ info set before it is called.
		PtzInfo info = device.getPtzInfo();
		ptzViewer.setSize(info.getPanMax(), info.getPanMin(), info.getTiltMax(), info.getTiltMin());
	}

	public void initPTZposition() {
		initPTZposition(device.getPtzInfo().getPan(), device.getPtzInfo().getTilt());
	}

	public void initPTZposition(int pan, int tilt) {
		// Stores the position, then moves the small marker to those pan and tilt degrees.
		ptzViewer.setPosition(pan, tilt);
		ptzViewer.moveToDegree(pan, tilt, ptzViewer.getSmallView());
	}

	/** The position marker goes where the camera was sent. */
	public void moveToDestination() {
		ptzViewer.moveAToB(ptzViewer.getSmallView(), ptzViewer.getRedSmallView());
	}

	public void showBabyCamStatusLayout(boolean show, boolean refresh) {
		babyCamStatusView.setVisibility(show ? VISIBLE : GONE);
		// With refresh false, only visibility changes and the old text stays.
		if (refresh) updateBabyCamStatus();
	}

	public void setBabycamStatusMotionDetection(boolean on) { motion = on; updateBabyCamStatus(); }
	public void setBabycamStatusSoundDetection(boolean on) { sound = on; updateBabyCamStatus(); }
	public void setBabycamStatusTempDectection(int state) { tempDetection = state; updateBabyCamStatus(); }
	public void setBabycamStatusTempCValue(String value) { tempC = value; updateBabyCamStatus(); }
	public void setBabycamStatusTempFValue(String value) { tempF = value; updateBabyCamStatus(); }

	private void updateBabyCamStatus() {
		// Example: motion on, sound off, tempDetection 1, tempC "25", tempF "77" gives "M 25°C /
		// 77°F".
		babyCamStatusView.setText((motion ? "M " : "") + (sound ? "S " : "") + (tempDetection != 0 ? tempC + "\u00b0C / " + tempF + "\u00b0F" : ""));
	}

	@Override
	public void onPlayerStateChanged(AVPlayer.PlayerState state) {
		// Every state change cancels a pending tick, so at most one countdown chain runs. Only
		// STATE_PLAY on a relay connection starts a new one.
		controllerHandler.removeMessages(0, AppEnum.RELAYTIMECOUNT);
		switch (state) {
		case STATE_CONNECT:
		case STATE_PRPARE:
			progressView.show();
			if (listener != null) listener.onCamConnecting(this, device);
			break;
		case STATE_PLAY:
			progressView.hide();
			if (listener != null) listener.onCamPlay();
			if (controller != null && controller.getConnType() == TunnelWorker.ConnType.RELAY)
				controllerHandler.sendMessageDelayed(controllerHandler.obtainMessage(0, AppEnum.RELAYTIMECOUNT), 1000);
			break;
		case STATE_STOP:
		case STATE_IDLE:
			progressView.hide();
			if (listener != null) listener.onCamStop();
			break;
		}
	}

	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Does nothing until a controller has been set.
		if (controller != null) controller.maybePlayCamera();
	}

	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	/** The texture is kept (false) when the listener takes it to another screen. */
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returns false in every case, listener or not, so the SurfaceTexture is not released
		// here.
		if (listener != null) listener.onSurfaceTextureDestroyed(surface);
		return false;
	}

	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
