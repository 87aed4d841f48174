/*
 * Wraps one camera or NVR device for the UI: it owns an AVPlayer and a ConnectionManager and turns
 * their callbacks into player state changes or Handler messages (what 0, obj an AppEnum).
 * Connection events arrive in mConnMgrListener, which either starts playback (camera stream or NVR
 * session) or passes the event on to PlayerListener. PlayerListener treats any event without a
 * case of its own as an error: it stops playback and reports the event to the Handler. start() and
 * stop() move the player between STATE_IDLE and the connecting and playing states. Every feature
 * method borrows a singleton sub-controller and binds it to this device and connection manager
 * before each request.
 */
package com.drarano.mydlinkbase.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.View;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlinkbase.comm.ConnectionManager;
import com.drarano.mydlinkbase.comm.ConnectionManager.ManagerListener;
import com.drarano.mydlinkbase.controller.BabyCamStatusController.OnStatusDectionListener;
import com.drarano.mydlinkbase.controller.BitmapController.OnGetBitmap;
import com.drarano.mydlinkbase.controller.DateTimeController.OnCameraDatetimeListener;
import com.drarano.mydlinkbase.controller.EmailController.OnEmailListener;
import com.drarano.mydlinkbase.controller.ExtenderModeController.OnNewExtenderModeListener;
import com.drarano.mydlinkbase.controller.MotionDetectionController.OnMotionDetectionListener;
import com.drarano.mydlinkbase.controller.MotionDetectionController.OnMotionDetectionSwitchListener;
import com.drarano.mydlinkbase.controller.NightModeController.OnNightModeListener;
import com.drarano.mydlinkbase.controller.PtzController.OnPTZHomePositionListener;
import com.drarano.mydlinkbase.controller.PtzController.OnPTZMoveListener;
import com.drarano.mydlinkbase.controller.PtzController.OnPTZPositionListener;
import com.drarano.mydlinkbase.controller.PtzController.OnPTZPresetListener;
import com.drarano.mydlinkbase.controller.PtzController.OnPTZSpanListener;
import com.drarano.mydlinkbase.controller.Push2TalkController.OnTalkListener;
import com.drarano.mydlinkbase.controller.Push2TalkController.TalkState;
import com.drarano.mydlinkbase.controller.RecordingController.OnRecordModeListener;
import com.drarano.mydlinkbase.controller.RenameController.OnRenameListener;
import com.drarano.mydlinkbase.controller.SDPlaybackController.OnSDDeleteListener;
import com.drarano.mydlinkbase.controller.SDPlaybackController.OnSDFormatListener;
import com.drarano.mydlinkbase.controller.SDPlaybackController.OnSDFullListener;
import com.drarano.mydlinkbase.controller.SDPlaybackController.OnSDPlaybackList;
import com.drarano.mydlinkbase.controller.SDPlaybackController.OnSDStatusListener;
import com.drarano.mydlinkbase.controller.SoundDetectionController.OnSoundDetectionListener;
import com.drarano.mydlinkbase.controller.SoundDetectionController.OnSoundDetectionSwitchListener;
import com.drarano.mydlinkbase.controller.TempDetectionController.OnTempDetectionListener;
import com.drarano.mydlinkbase.controller.TempDetectionController.OnTempDetectionSwitchListener;
import com.drarano.mydlinkbase.controller.TwoWayAudioController.OnTwoWayAudioListener;
import com.drarano.mydlinkbase.controller.ViewModeController.OnMountTypeListener;
import com.drarano.mydlinkbase.controller.ViewModeController.OnViewModeListener;
import com.drarano.mydlinkbase.controller.WhiteLightController.OnWhiteLightListener;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AdvancedDevice.DeviceType;
import com.drarano.mydlinkbase.entity.AdvancedDevice.ResolutionType;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.media.AVPlayer;
import com.drarano.mydlinkbase.media.AVPlayer.PlayMode;
import com.drarano.mydlinkbase.media.AVPlayer.PlayerState;
import com.drarano.mydlinkbase.media.AVPlayer.PlayerStateListener;
import com.drarano.mydlinkbase.player.VideoZoomTextureView;
import com.drarano.mydlinkbase.util.AppInfo;
import com.drarano.mydlinkbase.util.EptzUtil;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.NvrControlConnection;
import com.drarano.mydlinkbase.widget.VideoSurfaceView;

/**
 * The constructors assign mDevice and mConnectionManager, which are not declared here and so come
 * from BaseController. setHandler must be called before start() or any callback that posts a
 * message, because mHandler is dereferenced without a null check.
 */
public class CameraController extends BaseController {
	// Context
	private Context mContext;
	/**
	 * UI handler that receives every event as what 0 with an AppEnum obj; it stays null until
	 * setHandler is called.
	 */
	private Handler mHandler;
	/**
	 * Player created per controller; all state transitions and notifications below go through it.
	 */
	private AVPlayer avPlayer;
	/**
	 * A single listener instance is shared by the player, the connection-manager path and start(),
	 * so every event source ends in the same switch.
	 */
	private PlayerListener playerListener;
	/**
	 * Relay countdown value loaded from the "relayduration" preference (default 300) when
	 * streaming succeeds, then decremented by countDown.
	 */
	private int count;
	/**
	 * While true, the next connection-manager event is posted unchanged to the Handler and the
	 * flag is cleared, so it affects one event only.
	 */
	private boolean nvrLoginFlag = false;

	/**
	 * Reuses a connection manager supplied by the caller; setting this listener replaces whatever
	 * listener that manager had before.
	 */
	public CameraController(Context context, ConnectionManager connMgr, AdvancedDevice device) {
		mContext = context;
		mDevice = device;
		playerListener = new PlayerListener();
		// The player is built before the connection manager so the second constructor can pass it
		// in; here it only needs the device.
		avPlayer = new AVPlayer(context, playerListener, mDevice);
		mConnectionManager = connMgr;
		mConnectionManager.setListener(mConnMgrListener);
	}

	/**
	 * Builds its own connection manager and gives it the player, so the streams it opens are tied
	 * to this controller's player.
	 */
	public CameraController(Context context, AdvancedDevice device) {
		mContext = context;
		mDevice = device;
		playerListener = new PlayerListener();
		avPlayer = new AVPlayer(context, playerListener, mDevice);
		mConnectionManager = new ConnectionManager(context, avPlayer, mDevice);
		mConnectionManager.setListener(mConnMgrListener);
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Besides storing the handler, this passes it to the player and drops pending RELAYTIMECOUNT
	 * messages. removeMessages matches obj by identity, so only relay-count messages with what 0
	 * on this handler are removed.
	 */
	public void setHandler(Handler handler) {
		this.mHandler = handler;
		avPlayer.setHandler(handler);
		handler.removeMessages(0, AppEnum.RELAYTIMECOUNT);
	}

	public Context getContext() {
		return mContext;
	}

	public AdvancedDevice getDevice() {
		return mDevice;
	}

	/**
	 * connection manager state notification handler
	 */
	private ManagerListener mConnMgrListener = new ManagerListener() {
		// Runs for every connection-manager state change until stopStream detaches the listener;
		// start re-attaches it for camera devices.
		@Override
		public void onStateChangeListener(AppEnum msg) {
			if (nvrLoginFlag) {
				nvrLoginFlag = false;
				// Login-phase events go straight to the UI and skip the playback logic below.
				mHandler.sendMessage(mHandler.obtainMessage(0, msg));
			} else {
				Loger.d("ConnectionManager.ManagerListener: " + msg.name() + " "
						+ mConnectionManager.getConnectTypeValue());
				// CONNECT_SUCCESS starts playback here only in STREAMING mode. In THUMBNAIL mode
				// it reaches the last branch, so playerListener.onListener(CONNECT_SUCCESS) takes
				// its THUMBNAIL case and sets STATE_PLAY.
				if (msg == AppEnum.CONNECT_SUCCESS
				&& avPlayer.getPlayMode() == PlayMode.STREAMING) {
					if (mDevice.getDeviceType() == DeviceType.CAMERA_DEVICE) {
						// Camera order: announce the prepare state, hand the player the manager's
						// video stream, then try to start rendering. maybePlayCamera is also
						// called from the view side, so either path can be the one that finds both
						// stream and surface ready.
						avPlayer.setPlayerState(PlayerState.STATE_PRPARE);
						// notify play state
						avPlayer.notifyPlayerStateChanged(avPlayer.getPlayerState());
						avPlayer.setVideoStream(mConnectionManager.getVideoStream());
						Loger.d("----------CameraController stream ok maybePlayCamera");
						avPlayer.maybePlayCamera();
					} else if (mDevice.getDeviceType() == DeviceType.NVR_DEVICE) {
						// begin play nvr session
						AVPlayer.videoReady = false;
						new Thread() {
							@Override
							public void run() {
								avPlayer.playNvr();
							}
						}.start();
					}
				} else if (msg == AppEnum.AUDIO_CONNECTED) {
					// Audio is started separately once the manager reports the audio channel,
					// using the manager's audio stream.
					avPlayer.startAudio(mConnectionManager.getAudioStream());
				} else if (msg == AppEnum.CONNECT_FAIL) {
					// A failed connect is reported as Tunnel_Establish_Time_Out. That value has no
					// case in PlayerListener, so it reaches the default branch, which stops
					// playback and posts it to the UI.
					playerListener.onListener(AppEnum.Tunnel_Establish_Time_Out);
				} else if (playerListener != null) {
					// Any other event goes to the player listener and is usually handled there as
					// an error.
					playerListener.onListener(msg);
				}
			}
		}
	};

	/**
	 * AVPlayer notification handler
	 */
	private class PlayerListener implements AVPlayer.PlayerListener {
		/**
		 * Central event switch shared by the player and the connection-manager path. Only
		 * CONNECT_SUCCESS and the snapshot/SD-card values have their own cases; every other value
		 * stops playback.
		 */
		@Override
		public void onListener(AppEnum msg) {
			Loger.d("onListener callback msg name = " + msg.name());
			// deal with callback msg
			switch (msg) {
			case CONNECT_SUCCESS:
				// Thumbnail success sets STATE_PLAY and re-applies THUMBNAIL mode without touching
				// videoReady or the relay count.
				if (avPlayer.getPlayMode() == PlayMode.THUMBNAIL) {
					Loger.d("THUMBNAIL MODE");
					avPlayer.setPlayerState(PlayerState.STATE_PLAY);
					avPlayer.setPlayMode(PlayMode.THUMBNAIL);
					// notify play state
					avPlayer.notifyPlayerStateChanged(avPlayer.getPlayerState());
				} else {
					Loger.d("STREAMING MODE");
					// Streaming success marks video as ready and reloads the relay countdown
					// before announcing STATE_PLAY. Example: with no saved "relayduration", count
					// becomes 300 and each countDown call lowers it by one.
					AVPlayer.videoReady = true;
					SharedPreferences sp = mContext.getSharedPreferences("dlink", Context.MODE_PRIVATE);
					count = sp.getInt("relayduration", 300);
					avPlayer.setPlayerState(PlayerState.STATE_PLAY);
					avPlayer.setPlayMode(PlayMode.STREAMING);
					// notify play state
					avPlayer.notifyPlayerStateChanged(avPlayer.getPlayerState());
				}
				break;
			// Snapshot and SD-card results are only forwarded to the UI and do not stop playback.
			case SNAPSHOT_SUCCESS:
				mHandler.sendMessage(mHandler.obtainMessage(0, AppEnum.SNAPSHOT_SUCCESS));
				break;
			case SNAPSHOT_FAIL:
				mHandler.sendMessage(mHandler.obtainMessage(0, AppEnum.SNAPSHOT_FAIL));
				break;
			case SDCARD_FULL:
				mHandler.sendMessage(mHandler.obtainMessage(0, AppEnum.SDCARD_FULL));
				break;
			case NOSDCARD:
				mHandler.sendMessage(mHandler.obtainMessage(0, AppEnum.NOSDCARD));
				break;
			// Fallback for error-like events. If a tunnel worker exists and its type is LOCAL,
			// REMOTE or UNKNOW, playback stops with stopTunnel true; otherwise (no worker, or any
			// other type) it stops with stopTunnel false. In both cases the error is recorded and
			// posted. The inner break keeps the second stop from also running.
			default:
				TunnelWorker tunnelWorker = getTunnelWorker();
				if (tunnelWorker != null) {
					TunnelWorker.ConnType connType = tunnelWorker.connType();
					if (connType == TunnelWorker.ConnType.LOCAL || connType == TunnelWorker.ConnType.REMOTE
							|| connType == TunnelWorker.ConnType.UNKNOW) {
						// stop returns early when the player is already STOP or IDLE, but the
						// error code is still recorded and the message still posted.
						stop(true);
						avPlayer.setLastErrCode(msg);
						mHandler.sendMessage(mHandler.obtainMessage(0, msg));
						break;
					}
				}
				stop(false);
				avPlayer.setLastErrCode(msg);
				mHandler.sendMessage(mHandler.obtainMessage(0, msg));
				break;
			}
		}
	};

	/**
	 * Called from outside to tick the relay countdown; this class never checks its value.
	 */
	public void countDown() {
		count--;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Pushes the new device to the connection manager and the player as well, so all three refer
	 * to the same device.
	 */
	public void setDevice(AdvancedDevice device) {
		mDevice = device;
		mConnectionManager.setDevice(device);
		avPlayer.setCamera(device);
	}

	/**
	 * The listener is detached before the stream is stopped, so teardown events do not come back
	 * into mConnMgrListener and cause a second stop.
	 */
	public void stopStream(boolean stopTunnel) {
		mConnectionManager.setListener(null);
		mConnectionManager.stopStream(stopTunnel);
	}

	/**
	 * Two-way audio
	 * 
	 * @param onTWListener
	 */
	public void getTwoWayAudio(OnTwoWayAudioListener onTWListener) {
		TwoWayAudioController.getInstance().attach(mDevice);
		TwoWayAudioController.getInstance().setConnectionManager(mConnectionManager);
		TwoWayAudioController.getInstance().getTwoWayAudio(onTWListener);
	}

	/**
	 * PTZ
	 * 
	 * @param pan
	 * @param tilt
	 * @param onPZMListener
	 */
	public void changePtzPosition(int pan, int tilt, OnPTZMoveListener onPZMListener) {
		// Pan and tilt values are passed on unchanged; the result comes back through
		// onPZMListener.
		PtzController.getInstance().attach(mDevice);
		PtzController.getInstance().setConnectionManager(mConnectionManager);
		PtzController.getInstance().changePtzPosition(pan, tilt, onPZMListener);
	}

	/**
	 * Asks for the current PTZ position; the same bind-then-call order applies.
	 */
	public void initPtzPosition(OnPTZPositionListener onPZListener) {
		PtzController.getInstance().attach(mDevice);
		PtzController.getInstance().setConnectionManager(mConnectionManager);
		PtzController.getInstance().initPtzPosition(onPZListener);
	}

	public void getHomePosition(OnPTZHomePositionListener onPZHPListener) {
		PtzController.getInstance().attach(mDevice);
		PtzController.getInstance().setConnectionManager(mConnectionManager);
		PtzController.getInstance().getHomePosition(onPZHPListener);
	}

	public void initPtzSpan(OnPTZSpanListener onPZSListener) {
		PtzController.getInstance().attach(mDevice);
		PtzController.getInstance().setConnectionManager(mConnectionManager);
		PtzController.getInstance().initPtzSpan(onPZSListener);
	}

	/**
	 * BITMAP
	 */
	public void getBitmap(OnGetBitmap onGetBitmap) {
		BitmapController.getInstance().attach(mDevice);
		BitmapController.getInstance().setConnectionManager(mConnectionManager);
		BitmapController.getInstance().getBitmap(onGetBitmap);
	}

	/**
	 * PTZ PRESET
	 */
	public void initPTZPresetList(final OnPTZPresetListener onPresetListener) {
		// Preset list requests use the same PtzController singleton as the move and position
		// calls.
		PtzController.getInstance().attach(mDevice);
		PtzController.getInstance().setConnectionManager(mConnectionManager);
		PtzController.getInstance().initPTZPresetList(onPresetListener);
	}

	/**
	 * 夜視模式
	 */
	public void changeNightMode(int newMode, OnNightModeListener onNMListener) {
		NightModeController.getInstance().attach(mDevice);
		NightModeController.getInstance().setConnectionManager(mConnectionManager);
		NightModeController.getInstance().changeNightMode(newMode, onNMListener);
	}

	public void getNightMode(final OnNightModeListener onNMListener) {
		NightModeController.getInstance().attach(mDevice);
		NightModeController.getInstance().setConnectionManager(mConnectionManager);
		NightModeController.getInstance().getNightMode(onNMListener);
	}

	/*
	 * led
	 */
	public void getWhiteLight(final OnWhiteLightListener onWLListener) {
		WhiteLightController.getInstance().attach(mDevice);
		WhiteLightController.getInstance().setConnectionManager(mConnectionManager);
		WhiteLightController.getInstance().getWhiteLight(onWLListener);
	}

	/**
	 * The light value is forwarded unchanged; the result arrives through onWLListener.
	 */
	public void changeWhiteLight(int newLight, OnWhiteLightListener onWLListener) {
		WhiteLightController.getInstance().attach(mDevice);
		WhiteLightController.getInstance().setConnectionManager(mConnectionManager);
		WhiteLightController.getInstance().changeWhiteLight(newLight, onWLListener);
	}

	/*
	 * viewmode
	 */
	public void setCurrentViewMode(int mode, OnViewModeListener onVMListener) {
		ViewModeController.getInstance().attach(mDevice);
		ViewModeController.getInstance().setConnectionManager(mConnectionManager);
		ViewModeController.getInstance().setCurrentViewMode(mode, onVMListener);
	}

	public void getCurrentViewMode(final OnViewModeListener onVMListener) {
		ViewModeController.getInstance().attach(mDevice);
		ViewModeController.getInstance().setConnectionManager(mConnectionManager);
		ViewModeController.getInstance().getCurrentViewMode(onVMListener);
	}

	public void getCurrentMountType(final OnMountTypeListener onMTListener) {
		ViewModeController.getInstance().attach(mDevice);
		ViewModeController.getInstance().setConnectionManager(mConnectionManager);
		ViewModeController.getInstance().getCurrentMountType(onMTListener);
	}

	/*
	 * lullaby
	 */
	public void initLullabyController() {
		LullabyController.getInstance().attach(mDevice);
		LullabyController.getInstance().setConnectionManager(mConnectionManager);
	}

	/**
	 * rename
	 */
	public void setRename(String newName, OnRenameListener onRenameListener) {
		RenameController.getInstance().attach(mDevice);
		RenameController.getInstance().setConnectionManager(mConnectionManager);
		RenameController.getInstance().setRename(newName, onRenameListener);
	}

	/**
	 * date time
	 */
	public void setCameraDatetime(String type, OnCameraDatetimeListener onDTListener) {
		DateTimeController.getInstance().attach(mDevice);
		DateTimeController.getInstance().setConnectionManager(mConnectionManager);
		DateTimeController.getInstance().setCameraDatetime(type, onDTListener);
	}

	/**
	 * Sound Detection
	 */
	public void getSoundDetection(OnSoundDetectionListener onSDListener) {
		SoundDetectionController.getInstance().attach(mDevice);
		SoundDetectionController.getInstance().setConnectionManager(mConnectionManager);
		SoundDetectionController.getInstance().getSoundDetection(onSDListener);
	}

	public void getSoundDetectionSwitch(OnSoundDetectionSwitchListener onSDSLListener) {
		SoundDetectionController.getInstance().attach(mDevice);
		SoundDetectionController.getInstance().setConnectionManager(mConnectionManager);
		SoundDetectionController.getInstance().getSoundDetectionSwitch(onSDSLListener);
	}

	public void setSoundDetectionSwitch(boolean mode, OnSoundDetectionSwitchListener onSDSLListener) {
		SoundDetectionController.getInstance().attach(mDevice);
		SoundDetectionController.getInstance().setConnectionManager(mConnectionManager);
		SoundDetectionController.getInstance().setSoundDetectionSwitch(mode, onSDSLListener);
	}

	/**
	 * TEMP Detection
	 */
	public void getTempDetection(OnTempDetectionListener onTDListener) {
		TempDetectionController.getInstance().attach(mDevice);
		TempDetectionController.getInstance().setConnectionManager(mConnectionManager);
		TempDetectionController.getInstance().getTempDetection(onTDListener);
	}

	public void getTempDetectionSwitch(OnTempDetectionSwitchListener onTDSListener) {
		TempDetectionController.getInstance().attach(mDevice);
		TempDetectionController.getInstance().setConnectionManager(mConnectionManager);
		TempDetectionController.getInstance().getTempDetectionSwitch(onTDSListener);
	}

	public void setTempDetectionSwitch(boolean mode, OnTempDetectionSwitchListener onTDSListener) {
		TempDetectionController.getInstance().attach(mDevice);
		TempDetectionController.getInstance().setConnectionManager(mConnectionManager);
		TempDetectionController.getInstance().setTempDetectionSwitch(mode, onTDSListener);
	}

	/**
	 * baby camera status
	 */
	public void getStatusDetection(boolean isReConn, OnStatusDectionListener onSDListener) {
		BabyCamStatusController.getInstance().attach(mDevice);
		BabyCamStatusController.getInstance().setConnectionManager(mConnectionManager);
		BabyCamStatusController.getInstance().setAvPlayer(avPlayer);
		BabyCamStatusController.getInstance().setOnStatusDectionListener(onSDListener);
		if (!BabyCamStatusController.getInstance().getMode())
			BabyCamStatusController.getInstance().connect();
	}

	/**
	 * video motion detection
	 */
	public void setMotionDetection(boolean mode, OnMotionDetectionSwitchListener onMDSListener) {
		// mode is forwarded unchanged; the result arrives through onMDSListener.
		MotionDetectionController.getInstance().attach(mDevice);
		MotionDetectionController.getInstance().setConnectionManager(mConnectionManager);
		MotionDetectionController.getInstance().setMotionDetection(mode, onMDSListener);
	}

	public void getMotionDetection(OnMotionDetectionListener onMDListener) {
		MotionDetectionController.getInstance().attach(mDevice);
		MotionDetectionController.getInstance().setConnectionManager(mConnectionManager);
		MotionDetectionController.getInstance().getMotionDetection(onMDListener);
	}

	public void getMotionDetectionSwitch(OnMotionDetectionSwitchListener onMDSListener) {
		MotionDetectionController.getInstance().attach(mDevice);
		MotionDetectionController.getInstance().setConnectionManager(mConnectionManager);
		MotionDetectionController.getInstance().getMotionDetectionSwitch(onMDSListener);
	}

	/**
	 * EmailMode
	 */
	public void getEmailMode(OnEmailListener onEMListener) {
		EmailController.getInstance().attach(mDevice);
		EmailController.getInstance().setConnectionManager(mConnectionManager);
		EmailController.getInstance().getEmail(onEMListener);
	}

	/**
	 * The url string goes to EmailController.setEmail as the new setting.
	 */
	public void setEmailMode(String url, OnEmailListener onEMListener) {
		EmailController.getInstance().attach(mDevice);
		EmailController.getInstance().setConnectionManager(mConnectionManager);
		EmailController.getInstance().setEmail(url, onEMListener);
	}

	/**
	 * Recording mode is read through its own singleton, bound first like the rest.
	 */
	public void getRecordMode(OnRecordModeListener onRMListener) {
		RecordingController.getInstance().attach(mDevice);
		RecordingController.getInstance().setConnectionManager(mConnectionManager);
		RecordingController.getInstance().getRecordMode(onRMListener);
	}

	/**
	 * set extender mode
	 * */
	public void setExtenderMode(boolean mode, OnNewExtenderModeListener onEMListener) {
		ExtenderModeController.getInstance().attach(mDevice);
		ExtenderModeController.getInstance().setConnectionManager(mConnectionManager);
		ExtenderModeController.getInstance().setExtenderMode(mode, onEMListener);
	}

	/**
	 * get extender mode
	 */
	public void getExtenderMode(final ExtenderModeController.OnExtenderModeListener onEMListener) {
		ExtenderModeController.getInstance().attach(mDevice);
		ExtenderModeController.getInstance().setConnectionManager(mConnectionManager);
		ExtenderModeController.getInstance().getExtenderMode(onEMListener);
	}

	/**
	 * get extender mode
	 */
	public void getNewExtenderMode(final ExtenderModeController.OnNewExtenderModeListener onEMListener) {
		ExtenderModeController.getInstance().attach(mDevice);
		ExtenderModeController.getInstance().setConnectionManager(mConnectionManager);
		ExtenderModeController.getInstance().getNewExtenderMode(onEMListener);
	}

	/**
	 * SDPlayback
	 */
	public void initSDPlaybackController() {
		SDPlaybackController.getInstance().attach(mDevice);
		SDPlaybackController.getInstance().setConnectionManager(mConnectionManager);
	}

	public void getSDCardStatus(final OnSDStatusListener onSDStatusListener) {
		SDPlaybackController.getInstance().attach(mDevice);
		SDPlaybackController.getInstance().setConnectionManager(mConnectionManager);
		SDPlaybackController.getInstance().getSDCardStatus(onSDStatusListener);
	}

	public void getSDFullAction(final OnSDFullListener onSDFullListener) {
		SDPlaybackController.getInstance().attach(mDevice);
		SDPlaybackController.getInstance().setConnectionManager(mConnectionManager);
		SDPlaybackController.getInstance().getSDFullAction(onSDFullListener);
	}

	public void setSDFullAction(String action, OnSDFullListener onSDFullListener) {
		SDPlaybackController.getInstance().attach(mDevice);
		SDPlaybackController.getInstance().setConnectionManager(mConnectionManager);
		SDPlaybackController.getInstance().setSDFullAction(action, onSDFullListener);
	}

	public void setSDFormat(final OnSDFormatListener onSDFormatListener) {
		SDPlaybackController.getInstance().attach(mDevice);
		SDPlaybackController.getInstance().setConnectionManager(mConnectionManager);
		SDPlaybackController.getInstance().setSDFormat(onSDFormatListener);
	}

	/**
	 * pageID selects which page of the date list is requested; the list arrives through
	 * onSDPlaybackList.
	 */
	public void getSDPlaybackDateList(int pageID, OnSDPlaybackList onSDPlaybackList) {
		SDPlaybackController.getInstance().attach(mDevice);
		SDPlaybackController.getInstance().setConnectionManager(mConnectionManager);
		SDPlaybackController.getInstance().getSDPlaybackDateList(pageID, onSDPlaybackList);
	}

	public void getSDPlaybackTimeList(String date, int pageID, OnSDPlaybackList onSDPlaybackList) {
		SDPlaybackController.getInstance().attach(mDevice);
		SDPlaybackController.getInstance().setConnectionManager(mConnectionManager);
		SDPlaybackController.getInstance().getSDPlaybackTimeList(date, pageID, onSDPlaybackList);
	}

	public void getSDPlaybackClipList(String date, int pageID, OnSDPlaybackList onSDPlaybackList) {
		SDPlaybackController.getInstance().attach(mDevice);
		SDPlaybackController.getInstance().setConnectionManager(mConnectionManager);
		SDPlaybackController.getInstance().getSDPlaybackClipList(date, pageID, onSDPlaybackList);
	}

	/**
	 * Builds the download URL at once and returns it, rather than answering through a listener.
	 */
	public String getSDPlaybackDownloadUrl(String fileName, String mclvFile) {
		SDPlaybackController.getInstance().attach(mDevice);
		SDPlaybackController.getInstance().setConnectionManager(mConnectionManager);
		return SDPlaybackController.getInstance().getSDPlaybackDownloadUrl(fileName, mclvFile);
	}

	/**
	 * Both path strings are passed unchanged to the SD controller's delete request.
	 */
	public void deleteFilesFromSDPlaybackList(String pathDelete, String pathList, OnSDDeleteListener onSDDeleteListener) {
		SDPlaybackController.getInstance().attach(mDevice);
		SDPlaybackController.getInstance().setConnectionManager(mConnectionManager);
		SDPlaybackController.getInstance().deleteFilesFromSDPlaybackList(pathDelete, pathList, onSDDeleteListener);
	}

	/**
	 * Push2Talk
	 */
	public void resetPush2TalkState() {
		Push2TalkController.getInstance().attach(mDevice);
		Push2TalkController.getInstance().setConnectionManager(mConnectionManager);
		Push2TalkController.getInstance().resetState();
	}

	public boolean isPush2TalkServiceStarted() {
		Push2TalkController.getInstance().attach(mDevice);
		Push2TalkController.getInstance().setConnectionManager(mConnectionManager);
		return Push2TalkController.getInstance().isServiceStarted();
	}

	public void setPush2TalkListener(OnTalkListener onTalkListener) {
		Push2TalkController.getInstance().attach(mDevice);
		Push2TalkController.getInstance().setConnectionManager(mConnectionManager);
		Push2TalkController.getInstance().setOnTalkListener(onTalkListener);
	}

	public void setPush2TalkUIHandler(Handler handler) {
		Push2TalkController.getInstance().attach(mDevice);
		Push2TalkController.getInstance().setConnectionManager(mConnectionManager);
		Push2TalkController.getInstance().setUIHandler(handler);
	}

	/**
	 * Binds the push-to-talk singleton to this device and connection manager.
	 */
	public void startPush2TalkService() {
		Push2TalkController.getInstance().attach(mDevice);
		Push2TalkController.getInstance().setConnectionManager(mConnectionManager);
	}

	public void stopPush2TalkService() {
		Push2TalkController.getInstance().attach(mDevice);
		Push2TalkController.getInstance().setConnectionManager(mConnectionManager);
		Push2TalkController.getInstance().stopService();
	}

	public void releasePush2Talk() {
		Push2TalkController.getInstance().attach(mDevice);
		Push2TalkController.getInstance().setConnectionManager(mConnectionManager);
		Push2TalkController.getInstance().release();
	}

	public void startPush2TalkTalk() {
		Push2TalkController.getInstance().attach(mDevice);
		Push2TalkController.getInstance().setConnectionManager(mConnectionManager);
		Push2TalkController.getInstance().startTalk();
	}

	public void stopPush2TalkTalk() {
		Push2TalkController.getInstance().attach(mDevice);
		Push2TalkController.getInstance().setConnectionManager(mConnectionManager);
		Push2TalkController.getInstance().stopTalk();
	}

	/**
	 * Returns the singleton's talk state; stop() compares it against P2T_TALKING.
	 */
	public TalkState getPush2TalkState() {
		Push2TalkController.getInstance().attach(mDevice);
		Push2TalkController.getInstance().setConnectionManager(mConnectionManager);
		return Push2TalkController.getInstance().getState();
	}

	/**
	 * Stream
	 */
	public ResolutionType getResolutionTypeBySaved() {
		// Resolution and thumbnail queries go straight to the connection manager without touching
		// the player.
		return mConnectionManager.getResolutionTypeBySaved();
	}

	public void setSavedResolution() {
		mConnectionManager.setSavedResolution();
	}

	public Bitmap getThumbnail() {
		return mConnectionManager.getThumbnail();
	}

	/**
	 * Can return null; PlayerListener checks for null before reading the connection type.
	 */
	public TunnelWorker getTunnelWorker() {
		return mConnectionManager.getTunnelWorker();
	}

	public void resetTunnelWorkerListener() {
		mConnectionManager.resetTunnelWorkerListener();
	}

	/**
	 * Does nothing silently when the device is offline, of unknown type, or the player is not
	 * STATE_IDLE, so calling it twice while connecting is ignored. It clears pending relay-count
	 * and refresh messages, re-attaches listener and handler to the player, and announces
	 * STATE_CONNECT before connecting.
	 */
	public void start() {
		if (!mDevice.getOnline() || (mDevice.getDeviceType() == DeviceType.UNKNOWN_DEVICE)
				|| avPlayer.getPlayerState() != PlayerState.STATE_IDLE) {
			return;
		}
		mHandler.removeMessages(0, AppEnum.RELAYTIMECOUNT);
		mHandler.removeMessages(0, AppEnum.REFRESHINFO);
		avPlayer.setPlayerListener(playerListener);
		avPlayer.setHandler(mHandler);
		avPlayer.setPlayerState(PlayerState.STATE_CONNECT);
		avPlayer.notifyPlayerStateChanged(avPlayer.getPlayerState());
		if (mDevice.getDeviceType() == DeviceType.CAMERA_DEVICE) {
			// CAMERA DEVICE
			mConnectionManager.setListener(mConnMgrListener);
			mConnectionManager.setStopFlag(false);
			// Thumbnail mode clears the thumbnail stop flag; streaming mode instead clears
			// videoReady until CONNECT_SUCCESS sets it again.
			if (avPlayer.getPlayMode() == PlayMode.THUMBNAIL) {
				mConnectionManager.setStopThumbnail(false);
			} else {
				AVPlayer.videoReady = false;
			}
			// connect runs on a new thread; its result comes back through mConnMgrListener.
			new Thread() {
				@Override
				public void run() {
					mConnectionManager.connect();
				}
			}.start();
		} else if (mDevice.getDeviceType() == DeviceType.NVR_DEVICE) {
			// NVR DEVICE: connect first unless a control connection already exists
			NvrControlConnection ctrlConn = NvrController.getInstance().getNvrControlConnection();
			// Without a control connection the NVR first connects, and the CONNECT_SUCCESS handler
			// then starts playNvr. With one, the session starts at once.
			if (ctrlConn == null) {
				new Thread() {
					@Override
					public void run() {
						mConnectionManager.connect();
					}
				}.start();
			} else {
				// begin play nvr session
				AVPlayer.videoReady = false;
				new Thread() {
					@Override
					public void run() {
						avPlayer.playNvr();
					}
				}.start();
			}
		}
	}

	/**
	 * Does nothing when the player is already STOP or IDLE. In any play mode other than THUMBNAIL
	 * or STREAMING the state is left unchanged.
	 */
	public void stop(boolean stopTunnel) {
		if (avPlayer.getPlayerState() == PlayerState.STATE_STOP || avPlayer.getPlayerState() == PlayerState.STATE_IDLE) {
			return;
		}

		if (avPlayer.getPlayMode() == PlayMode.THUMBNAIL) {
			Loger.d("getThumbnail", "Stop getting thumbnail " + mDevice.getDeviceName());
			// Thumbnail stop sets IDLE without notifying listeners, unlike the streaming branch.
			avPlayer.setPlayerState(PlayerState.STATE_IDLE);
			mConnectionManager.stopThumbnail(stopTunnel);
		} else if (avPlayer.getPlayMode() == PlayMode.STREAMING) {
			Loger.d("videoStream", "Stop player stream " + mDevice.getDeviceName());
			// Mute is cleared only when a talk was active; the talk and service are then stopped
			// either way before the player stops.
			if (Push2TalkController.getInstance().getState() == TalkState.P2T_TALKING)
				AppInfo.setMute(false);
			stopPush2TalkTalk();
			stopPush2TalkService();
			avPlayer.stopPlayer();
			// Cameras always stop the stream (with the stop flag set so the manager knows it was
			// deliberate). NVRs stop it only when the tunnel must also close, keeping the
			// connection for the next session.
			if (mDevice.getDeviceType() == DeviceType.CAMERA_DEVICE) {
				mConnectionManager.setStopFlag(true);
				stopStream(stopTunnel);
			} else {
				if (stopTunnel) {
					stopStream(true);
				}
			}
			// Going back to STATE_IDLE is what lets a later start() pass its guard.
			avPlayer.setPlayerState(PlayerState.STATE_IDLE);
			avPlayer.notifyPlayerStateChanged(avPlayer.getPlayerState());
		}
	}

	/**
	 * SurfaceTexture operations
	 */
	public SurfaceTexture getmSavedSurfaceTexture() {
		return avPlayer.getmSavedSurfaceTexture();
	}

	/**
	 * Can be called from the view side once the texture is ready; the player decides whether the
	 * stream and view are both present.
	 */
	public void maybePlayCamera() {
		Loger.d("----------CameraController texture view ok maybePlayCamera");
		if (avPlayer != null) {
			avPlayer.maybePlayCamera();
		}
	}

	/**
	 * AVPlayer related operations
	 */
	public void setPlayerStateListener(PlayerStateListener listener) {
		avPlayer.setPlayerStateListener(listener);
	}

	public void setPlayMode(PlayMode mode) {
		avPlayer.setPlayMode(mode);
	}

	public PlayMode getPlayMode() {
		return avPlayer.getPlayMode();
	}

	public PlayerState getPlayerState() {
		return avPlayer.getPlayerState();
	}

	/**
	 * video play view changer
	 */
	public void setVideoPlayView(VideoSurfaceView surfaceView, VideoZoomTextureView textureView) {
		// When both views are given, the texture view wins and the surface view is ignored.
		Loger.d("----------setVideoPlayView surfaceView = " + surfaceView + "       textureView = " + textureView);
		if (textureView != null) {
			avPlayer.changeTexture(textureView);
		} else {
			avPlayer.changeSurface(surfaceView);
		}
	}

	/**
	 * video play view changer
	 */
	public void setSurfaceView(VideoSurfaceView surface) {
		avPlayer.changeSurface(surface);
	}

	/**
	 * audio mute state
	 */
	public static boolean mute() {
		return AVPlayer.mute();
	}

	public static void setMute(boolean mute) {
		AVPlayer.setMute(mute);
	}

	/**
	 * snap shot from current video frame
	 */
	public void snapShot(View view) {
		avPlayer.snapShot(view);
	}

	/**
	 * change video state ready and wait to play
	 */
	public void notifyVideo() {
		avPlayer.notifyVideo();
	}

	/**
	 * pause video play
	 */
	public void pauseVideo() {
		avPlayer.pauseVideo();
	}

	/**
	 * last error code
	 */
	public void setPlayerLastErrCode(AppEnum lastErrCode) {
		avPlayer.setLastErrCode(lastErrCode);
	}

	public AppEnum getPlayerLastErrCode() {
		return avPlayer.getLastErrCode();
	}

	/**
	 * getEptz
	 */
	public EptzUtil getEptz() {
		return avPlayer.getmEptz();
	}
}
