/*
 * AVPlayer feeds camera or NVR video and audio into pairs of worker threads that share a
 * MediaFrameHolder: one side (a parse thread or NvrAVStream) fills the holder and a play thread
 * renders from it. playNvr reads from an NvrStreamConnection. maybePlayCamera reads the
 * InputStream given to setVideoStream, decoding through MediaCodec onto a TextureView when one is
 * set and otherwise drawing on a VideoSurfaceView. startAudio adds an audio pair. Each thread is
 * built with the surface, texture, stream and listener current at that moment, so set them before
 * starting; stopPlayer stops and drops every thread, connection and stream.
 */
package com.drarano.mydlinkbase.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.drarano.mydlinkbase.controller.NvrController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.player.VideoMediaCodecParseThread;
import com.drarano.mydlinkbase.player.VideoMediaCodecPlayThread;
import com.drarano.mydlinkbase.player.VideoZoomTextureView;
import com.drarano.mydlinkbase.util.AppInfo;
import com.drarano.mydlinkbase.util.BitmapUtils;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.EptzUtil;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.NvrControlConnection;
import com.drarano.mydlinkbase.util.NvrStreamConnection;
import com.drarano.mydlinkbase.widget.VideoSurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AVPlayer {

	/**
	 * This class only sets STATE_IDLE in the constructor and STATE_STOP in stopPlayer; the other
	 * states arrive through setPlayerState.
	 */
	public enum PlayerState {
		// 空闲
		STATE_IDLE,
		// 正在连接
		STATE_CONNECT,
		// 连接成功 缓冲信息
		STATE_PRPARE,
		// 正在播放
		STATE_PLAY,
		// 停止播放
		STATE_STOP;
	}

	/**
	 * The mode is stored and returned but nothing here reads it; the constructor starts every
	 * player in THUMBNAIL.
	 */
	public enum PlayMode {
		STREAMING,
		THUMBNAIL
	}

	public interface PlayerListener {
		public void onListener(AppEnum listenerCode);
	}
	
	public interface PlayerStateListener {
		void onPlayerStateChanged(PlayerState playerState);
	}

	private Context context;
	private PlayerListener listener;
	private AdvancedDevice camera;
	private PlayMode playMode;

	private NvrStreamConnection mStreamConnection;
	private NvrAVStream mNvrAVStream;
	private Handler mHandler;
	private PlayerState playerState;
	private VideoParseThread mVideoParseThread;
	private InputStream mVideoStream;
	private AudioParseThread mAudioParseThread;
	private InputStream mAudioStream;
	private VideoSurfaceView surfaceView;
	private VideoPlayThread mVideoPlayThread;
	private PlayerStateListener mPlayerStateListener;
	/**
	 * This zero-length array serves only as a monitor, so setPlayerStateListener and
	 * notifyPlayerStateChanged never interleave.
	 */
	private byte[] mPlayerStateLocker = new byte[0];

	private AudioPlayThread mAudioPlayThread;

	private VideoMediaCodecParseThread mMediaCodecParseThread;

	private VideoMediaCodecPlayThread mMediaCodecPlayThread;
	
	private VideoZoomTextureView textureView;
	private SurfaceTexture mSavedSurfaceTexture = null;

	private AppEnum mLastErrCode;

	private EptzUtil mEptz;

	/**
	 * The view mode is copied into the EptzUtil only when it is not Quad, so a player made in Quad
	 * mode keeps the EptzUtil default.
	 */
	public AVPlayer(Context context, PlayerListener listener,
			AdvancedDevice camera) {
		this.listener = listener;
		this.context = context;
		this.camera = camera;
		this.playMode = PlayMode.THUMBNAIL;
		this.playerState = PlayerState.STATE_IDLE;

		mEptz = new EptzUtil();
		if (AppInfo.IpcamMode.Quad != AppInfo.getInstance(context)
				.getViewMode()) {
			mEptz.setIpcamMode(AppInfo.getInstance(context).getViewMode());
		}
	}

	/**
	 * Unlike the constructor, this applies the view mode unconditionally, Quad included.
	 */
	public void setContext(Context context) {
		this.context = context;
		mEptz.setIpcamMode(AppInfo.getInstance(context).getViewMode());
	}

	public EptzUtil getmEptz() {
		return mEptz;
	}

	public void setmEptz(EptzUtil mEptz) {
		this.mEptz = mEptz;
	}

	public void setCamera(AdvancedDevice camera) {
		this.camera = camera;
	}

	public PlayMode getPlayMode() {
		return playMode;
	}

	public void setPlayMode(PlayMode playMode) {
		this.playMode = playMode;
	}

	public void setPlayerListener(PlayerListener listener) {
		this.listener = listener;
	}

	public void setVideoStream(InputStream stream) {
		this.mVideoStream = stream;
	}
	
	public void setPlayerStateListener(PlayerStateListener listener) {
		synchronized (mPlayerStateLocker) {
			this.mPlayerStateListener = listener;
		}
	}
	
	/**
	 * Pending messages with what 0 and the RELAYTIMECOUNT object are removed from the old handler
	 * so they don't fire after it is replaced.
	 */
	public void setHandler(Handler handler) {
		if (mHandler != null) {
			mHandler.removeMessages(0, AppEnum.RELAYTIMECOUNT);
		}
		
		this.mHandler = handler;
	}
	
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Only the surface-based play thread is updated here; a MediaCodec play thread must be moved
	 * with changeTexture.
	 */
	public void changeSurface(VideoSurfaceView surfaceView) {
		this.surfaceView = surfaceView;
		mEptz.setMsurface(surfaceView);

		if (null != mVideoPlayThread) {
			mVideoPlayThread.changeSurface(surfaceView);
		}
	}

	public void changeTexture(VideoZoomTextureView textureView) {
		this.textureView = textureView;

		if (null != mMediaCodecPlayThread) {
			mMediaCodecPlayThread.changeTexture(textureView);
		}
	}
	
	/**
	 * The audio holder is handed to NvrAVStream, but this method starts no audio play thread to
	 * consume it.
	 */
	public void playNvr() {
		MediaFrameHolder videoFrameHolder = new MediaFrameHolder();
		MediaFrameHolder audioFrameHolder = new MediaFrameHolder();

		mStreamConnection = new NvrStreamConnection();
		try {
			mStreamConnection.connect(camera);
		} catch (IOException e) {
			e.printStackTrace();
			// On a failed connect, NVR_ERROR goes to the listener and no thread is started.
			if (listener != null)
				listener.onListener(AppEnum.NVR_ERROR);
			return;
		}
		
		NvrControlConnection ctrlConn = NvrController.getInstance()
				.getNvrControlConnection();
		// Without a control connection, NVR_ERROR is reported, and the stream connection stays in
		// mStreamConnection until stopPlayer closes it.
		if (ctrlConn == null) {
			if (listener != null)
				listener.onListener(AppEnum.NVR_ERROR);
		} else {
			if (mStreamConnection != null) {
				
				mNvrAVStream = new NvrAVStream(mStreamConnection, camera,
						videoFrameHolder, audioFrameHolder);
				mNvrAVStream.setListener(listener);
				mNvrAVStream.start();

				mVideoPlayThread = new VideoPlayThread(surfaceView, listener,
						camera, videoFrameHolder);
				mVideoPlayThread.setmEptz(mEptz);
				mVideoPlayThread.start();
			}
		}
	}

	/**
	 * Video frames pass from the parse thread to the play thread through a holder that is new on
	 * every call, so a second call builds an independent pipeline.
	 */
	public void maybePlayCamera() {
		MediaFrameHolder videoFrameHolder = new MediaFrameHolder();

		if (null != textureView){
			Loger.d("----------maybePlayCamera mediacodec");

			SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
			// If the TextureView has no SurfaceTexture yet, or no stream was set, this returns
			// without starting anything and without calling the listener.
			if (surfaceTexture == null ||
				mVideoStream == null) {

				return;
			}
			// The texture is kept so callers can fetch it through getmSavedSurfaceTexture;
			// stopPlayer clears it.
			mSavedSurfaceTexture = surfaceTexture;
			Surface surface = new Surface(surfaceTexture);
						
			Loger.d("----------surface created");

			mMediaCodecParseThread = new VideoMediaCodecParseThread(surface,
					mVideoStream, listener, camera, videoFrameHolder);
			mMediaCodecParseThread.start();

			mMediaCodecPlayThread = new VideoMediaCodecPlayThread(textureView,
					listener, camera, videoFrameHolder, context);
			mMediaCodecPlayThread.start();

		} else {// surfaceview
			// This path starts threads even when mVideoStream is null.
			Loger.d("----------maybePlayCamera surfaceview");

			mVideoParseThread = new VideoParseThread(mVideoStream, listener,
					camera, videoFrameHolder);
			mVideoParseThread.start();

			mVideoPlayThread = new VideoPlayThread(surfaceView, listener,
					camera, videoFrameHolder, context);
			mVideoPlayThread.setmEptz(mEptz);
			mVideoPlayThread.start();
		}
	}
	
	/**
	 * A null stream still overwrites mAudioStream, and then no audio threads start.
	 */
	public void startAudio(InputStream audioStream) {
		mAudioStream = audioStream;
		
		if (mAudioStream != null) {
			MediaFrameHolder audioFrameHolder = new MediaFrameHolder();
			
			mAudioParseThread = new AudioParseThread(mAudioStream, listener, camera, audioFrameHolder);
			mAudioParseThread.start();

			mAudioPlayThread = new AudioPlayThread(listener, camera, audioFrameHolder);
			mAudioPlayThread.start();

		}
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	/**
	 * Each thread has its listener cleared before setState(false), so no callback from a thread
	 * being stopped reaches the old listener; the fields are then nulled so the next start builds
	 * fresh threads.
	 */
	public synchronized void stopPlayer() {
		playerState = PlayerState.STATE_STOP;

		if (null != mMediaCodecParseThread) {
			mMediaCodecParseThread.setListener(null);
			mMediaCodecParseThread.setState(false);
			mMediaCodecParseThread = null;
		}

		if (null != mMediaCodecPlayThread) {
			mMediaCodecPlayThread.setListener(null);
			mMediaCodecPlayThread.setState(false);
			mMediaCodecPlayThread = null;
		}

		if (null != mVideoParseThread) {
			mVideoParseThread.setListener(null);
			mVideoParseThread.setState(false);
			mVideoParseThread = null;
		}

		if (null != mVideoPlayThread) {
			mVideoPlayThread.setListener(null);
			mVideoPlayThread.setState(false);
			mVideoPlayThread = null;
		}
		
		if (null != mAudioParseThread) {
			mAudioParseThread.setListener(null);
			mAudioParseThread.setState(false);
			mAudioParseThread = null;
		}
		
		if (null != mAudioPlayThread) {
			mAudioPlayThread.setListener(null);
			mAudioPlayThread.setState(false);
			mAudioPlayThread = null;
		}

		// The stream connection is closed before NvrAVStream is stopped and closed.
		if (null != mStreamConnection) {
			mStreamConnection.close();
			mStreamConnection = null;
		}

		if (null != mNvrAVStream) {
			mNvrAVStream.setState(false);
			mNvrAVStream.close();
			mNvrAVStream = null;
		}

		// Both streams share one try, so an IOException from the video close skips closing the
		// audio stream.
		try {
			if (null != mVideoStream) {
				mVideoStream.close();
				mVideoStream = null;
			}
			if (null != mAudioStream) {
				mAudioStream.close();
				mAudioStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (null != mSavedSurfaceTexture) {
			mSavedSurfaceTexture = null;
		}

		// Clearing the last error code means a stopped player reports no error to the next caller.
		setLastErrCode(null);
	}

	/**
	 * A TextureView is captured here; any other view asks the running surface play thread to take
	 * the snapshot, and nothing happens if that thread is absent or finished.
	 */
	public void snapShot(View videoView) {
		if (videoView instanceof TextureView) {
			final TextureView view = (TextureView) videoView;
			// The bitmap is taken on the calling thread; only the file write runs on the
			// background thread.
			final Bitmap bitmap = view.getBitmap();

			new Thread() {
				@Override
				public void run() {
					Date now = new Date();

					SimpleDateFormat dateFormater = new SimpleDateFormat(
							"yyyy-MM-dd");
					String date = dateFormater.format(now);

					SimpleDateFormat timeFormater = new SimpleDateFormat(
							"HH_mm_ss");
					String time = timeFormater.format(now);
					
					// The path nests by device number and day, and the file name uses HH_mm_ss, so
					// a frame taken at 14:05:09 is saved as 14_05_09.jpg under that day's folder.
					String filePath = Environment.getExternalStorageDirectory()
							.toString()
							+ "/mydlink/"
							+ camera.getMydlinkno()
							+ "/"
							+ date
							+ "/"
							+ time
							+ ".jpg";
					AppInfo.getInstance(context).setSavedPath(
							new File(filePath).toString());
					AppEnum returnValue = BitmapUtils.saveBitmapToSDcard(
							bitmap, new File(filePath));
					// The listener receives whatever AppEnum saveBitmapToSDcard returns, on this
					// background thread, not on the UI thread.
					listener.onListener(returnValue);

					// update media lib to display current picture immediately
					DlinkUtils.mediaScan("file://" + filePath);
				}
			}.start();
		} else {
			if (null != mVideoPlayThread && mVideoPlayThread.isAlive()) {
				mVideoPlayThread.startSnapshot();
			}
		}
	}

	/**
	 * Resume is forwarded to whichever play threads exist; if none has started, nothing happens.
	 */
	public void notifyVideo() {

		if (null != mVideoPlayThread) {
			mVideoPlayThread.notifyPlay();
		}

		if (null != mMediaCodecPlayThread) {
			mMediaCodecPlayThread.notifyPlay();
		}
	}

	/**
	 * Pause is forwarded the same way and does not touch the parse threads, which keep reading
	 * their streams.
	 */
	public void pauseVideo() {

		if (null != mVideoPlayThread) {
			mVideoPlayThread.pauseVideo();
		}

		if (null != mMediaCodecPlayThread) {
			mMediaCodecPlayThread.pauseVideo();
		}

	}

	/**
	 * This flag is static, so every AVPlayer instance shares one value.
	 */
	public static boolean videoReady = false;

	/**
	 * Mute is static as well, so muting one player mutes them all.
	 */
	private static boolean isMute = false;
	
	public static boolean mute() {
		return isMute;
	}
	
	public static void setMute(boolean mute) {
		isMute = mute;
	}
	
	/**
	 * The notice is dropped when either the listener or the handler is missing. The posted
	 * Runnable reads mPlayerStateListener when it runs, outside the lock, so a listener replaced
	 * in between is the one called.
	 */
	public void notifyPlayerStateChanged(final PlayerState playerState) {
		synchronized (mPlayerStateLocker) {
			if (mPlayerStateListener != null && mHandler != null) {
				Loger.d("notifyPlayerStateChanged");
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mPlayerStateListener.onPlayerStateChanged(playerState);
					}
				});
			}
		}
	}

	/**
	 * stopPlayer resets this to null; nothing else in this class sets it.
	 */
	public void setLastErrCode(AppEnum errCode) {
		mLastErrCode = errCode;
	}

	public AppEnum getLastErrCode() {
		return mLastErrCode;
	}

	public SurfaceTexture getmSavedSurfaceTexture() {
		return mSavedSurfaceTexture;
	}

	public void setmSavedSurfaceTexture(SurfaceTexture mSavedSurfaceTexture) {
		this.mSavedSurfaceTexture = mSavedSurfaceTexture;
	}
}
