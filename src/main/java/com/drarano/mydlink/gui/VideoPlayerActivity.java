/*
 * Plays a local video file, whose path arrives as an intent extra, through a MediaPlayer drawing
 * onto a SurfaceView, with a play/pause button and a PlayerController overlay. Playback is driven
 * by the surface lifecycle: surfaceCreated calls doPlayPause, which either opens and prepares the
 * file or, after onPause set mIsPausing, restarts the already prepared player. Touches on the
 * preview post SHOW_CONTROLLER or FADE_OUT messages to a Handler, so the controller is shown,
 * hidden and auto-dismissed on the main thread. onDestroy releases the player and the file stream,
 * leaving mMediaPlayer null.
 */
package com.drarano.mydlink.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PlayerController;
import com.drarano.mydlink.util.DialogUtil;
import com.drarano.mydlinkbase.util.CommonUtils;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback, MediaPlayer.OnSeekCompleteListener {
	private static final String TAG = "VideoPlayerActivity";

	/**
	 * Message codes for mHandler; showing cancels a pending FADE_OUT and hiding cancels a pending
	 * SHOW_CONTROLLER, so the latest request wins.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_CONTROLLER = 2;

	// duration of playbar display
	private static final int PLAYBAR_AUTO_DISMISS_INTERVAL = 8000;

	private SurfaceView mPreview;// play view
	private SurfaceHolder holder;
	private Button mPlayViewButton;
	private FrameLayout mPlayViewLayout;
	private PlayerController mPlayerController;

	/**
	 * Kept open while playing because the player reads through its file descriptor; closed on a
	 * failed start or in releaseMediaPlayer.
	 */
	private FileInputStream fis;

	/**
	 * Created with the activity and shared with the controller through setMediaPlayer; set to null
	 * by releaseMediaPlayer, after which no method here may touch it.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();

	private String mPlayPath = null;

	/**
	 * Set by onPause so the next surfaceCreated resumes the prepared player instead of opening the
	 * file again.
	 */
	private boolean mIsPausing = false;

	private GestureDetector mDetector = null;

	/**
	 * Scratch buffers reused on every touch instead of allocating new ones; being static, they are
	 * shared by all instances.
	 */
	private static final Rect mTempRect = new Rect();
	private static final int[] mTempLos = { 0, 0 };

	/**
	 * Frame size read by getVideoSize; zero means unknown, and getApproiateSize then assumes 4:3.
	 */
	private int mVideoWidth;
	private int mVideoHeight;

	/**
	 * Order matters: initView reads mPlayPath from the intent, and getVideoSize and initVideoInfo
	 * both depend on that path.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.video_playback);
		initView();
		getVideoSize();
		initVideoInfo();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	private void initView() {
		mPreview = (SurfaceView) findViewById(R.id.playview);
		mPlayerController = (PlayerController) findViewById(R.id.playcontroller);
		mPlayViewLayout = (FrameLayout) findViewById(R.id.playlayout);
		mPlayViewButton = (Button) findViewById(R.id.play);

		mPlayViewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
				} else {
					// The surface is attached again before starting, so a resume after the surface
					// was recreated draws to the current holder.
					mMediaPlayer.setDisplay(holder);
					mMediaPlayer.start();
				}
				updatePausePlay();
			}
		});

		mPlayerController.setVisibility(View.GONE);
		mPlayerController.setMediaPlayer(mMediaPlayer);

		// Playback starts once the surface has been created
		holder = mPreview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		Intent intent = getIntent();
		mPlayPath = intent.getStringExtra("com.drarano.mydlink.extra.VIDEO_PLAY_PATH");

		mDetector = new GestureDetector(this, mGestureListener);
	}

	public void updatePausePlay() {
		if (mMediaPlayer.isPlaying()) {
			mPlayViewButton.setBackgroundResource(R.drawable.media_pause);
		} else {
			mPlayViewButton.setBackgroundResource(R.drawable.media_play);
		}
	}

	/**
	 * Fills the screen with an aspect-correct box from getApproiateSize and clears side margins,
	 * keeping the top and bottom ones.
	 */
	private void setPortraitLayoutParams() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPlayViewLayout.getLayoutParams();
		int votravsgWidth = (int) getApproiateSize()[0];
		int votravsgHeight = (int) getApproiateSize()[1];

		params.setMargins(0, params.topMargin, 0, params.bottomMargin);
		params.width = votravsgWidth;
		params.height = votravsgHeight;
	}

	/**
	 * Centres the aspect-correct box on a fullscreen window. Example: a 1920x1080 screen with a
	 * 4:3 video gives a 1440x1080 box, so margin = (1920 - 1440) / 2 = 240 on the left and right.
	 */
	private void setLandscapeLayoutParams() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPlayViewLayout.getLayoutParams();
		float[] layoutSize = getApproiateSize();

		int votravsgWidth = (int) layoutSize[0];
		int votravsgHeight = (int) layoutSize[1];

		int[] screenSize = getDisplaySize();
		if (votravsgWidth < screenSize[0]) {
			int margin = (screenSize[0] - votravsgWidth) / 2;
			params.setMargins(margin, 0, margin, 0);
		} else {
			if (votravsgHeight < screenSize[1]) {
				int margin = (screenSize[1] - votravsgHeight) / 2;
				params.setMargins(0, margin, 0, margin);
			}
		}
		params.width = votravsgWidth;
		params.height = votravsgHeight;
	}

	/**
	 * Returns the largest {width, height} with the video's aspect ratio that fits the screen.
	 * Example: a 1080x1920 screen and a 1280x720 frame give a ratio of 1.778, which exceeds
	 * 1080/1920 = 0.5625, so the height becomes 1080 / 1.778 = 607.5 and the result is {1080,
	 * 607.5}. Equal ratios keep the full screen size.
	 */
	private float[] getApproiateSize() {
		float votravsgWidth, votravsgHeight;
		float videoRatio;
		if (mVideoWidth != 0 && mVideoHeight != 0) {
			videoRatio = (float) mVideoWidth / (float) mVideoHeight;
		} else {
			videoRatio = 4 / 3.0f;
		}
		float[] size = { 0, 0 };
		int[] screenSize = getDisplaySize();
		votravsgWidth = screenSize[0];
		votravsgHeight = screenSize[1];

		size[0] = votravsgWidth;
		size[1] = votravsgHeight;

		if (videoRatio > (votravsgWidth / votravsgHeight)) {
			votravsgHeight = votravsgWidth / videoRatio;
			size[1] = votravsgHeight;
		} else if (videoRatio < (votravsgWidth / votravsgHeight)) {
			votravsgWidth = votravsgHeight * videoRatio;
			size[0] = votravsgWidth;
		}
		return size;
	}

	private int[] getDisplaySize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * Display player controller view
	 */
	private void showPlayerController() {
		// First remove any pending hide message
		mHandler.removeMessages(FADE_OUT);
		updatePausePlay();
		mPlayViewButton.setVisibility(View.VISIBLE);
		mPlayerController.setVisibility(View.VISIBLE);
		mPlayerController.show();
	}

	/**
	 * hide player controller view
	 */
	private void hidePlayerController() {
		mHandler.removeMessages(SHOW_CONTROLLER);
		mPlayerController.setVisibility(View.GONE);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_CONTROLLER:
				showPlayerController();
				mPlayViewButton.setVisibility(View.VISIBLE);
				break;
			case FADE_OUT:
				hidePlayerController();
				// INVISIBLE rather than GONE keeps the button's space in the layout while it is
				// hidden.
				mPlayViewButton.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		};
	};

	private void initVideoInfo() {
		String AM = getString(R.string.am);
		String PM = getString(R.string.pm);
		String TIME = getString(R.string.playback_date);
		String RECORD_TYPE = getString(R.string.playback_video_record_type);
		String FILE_FORMAT = getString(R.string.playback_video_time);

		try {
			File file = new File(mPlayPath);
			String fileName = file.getName();

			// Matches names of the form yyyyMMdd_HHmmss.ext, capturing the six numeric fields and
			// the extension. A name that does not match leaves month null, so parseInt throws and
			// the catch below ends the method.
			String patternStr = "^([\\d]{4})([\\d]{2})([\\d]{2})_([\\d]{2})([\\d]{2})([\\d]{2}).([^.]+)$";

			Pattern pattern = Pattern.compile(patternStr);

			Matcher matcher = pattern.matcher(fileName);

			String year = null;
			String month = null;
			String day = null;
			String hour = null;
			String minute = null;
			String second = null;
			String file_format = null;

			if (matcher.matches()) {
				year = matcher.group(1);
				month = matcher.group(2);
				day = matcher.group(3);
				hour = matcher.group(4);
				minute = matcher.group(5);
				second = matcher.group(6);
				file_format = matcher.group(7);
			}

			String videoMonth = CommonUtils.formatMonth(Integer.parseInt(month));
			String videoDay = day;
			// Only hours above 12 count as PM. Example: "15" gives PM and "3"; "09" gives AM and
			// "9", since parseInt drops the leading zero.
			boolean isPM = Integer.parseInt(hour) > 12 ? true : false;

			String videoHour = null;
			String am_pm_msg = null;
			if (isPM) {
				am_pm_msg = PM;
				videoHour = (Integer.parseInt(hour) - 12) + "";
			} else {
				am_pm_msg = AM;
				videoHour = (Integer.parseInt(hour)) + "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Play clip
	 */
	private void playVideo() {
		// Zeroes the stored frame size and clears the controller before opening the new source.
		doCleanUp();
		try {
			// Set the surface
			mMediaPlayer.setDisplay(holder);

			// Feed the player through the file descriptor of a local input stream
			File file = new File(mPlayPath);
			fis = new FileInputStream(file);

			mMediaPlayer.setDataSource(fis.getFD());
			// Synchronous prepare: a file that cannot be decoded throws here and reaches the error
			// dialog below.
			mMediaPlayer.prepare();

			mMediaPlayer.setOnBufferingUpdateListener(this);

			mMediaPlayer.setOnCompletionListener(this);

			// Playback is started from the prepared callback
			mMediaPlayer.setOnPreparedListener(this);

			mMediaPlayer.setOnVideoSizeChangedListener(this);

			mMediaPlayer.setOnSeekCompleteListener(this);

			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		} catch (Exception e) {
			// Playback failed: tell the user and release the stream
			showPlayingErrorDialog();

			e.printStackTrace();
			Loger.e(TAG, "error: " + e.getMessage(), e);
			// The stream is closed only on failure; on success it stays open for the player and is
			// closed in releaseMediaPlayer.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private void showPlayingErrorDialog() {
		final String warning = getString(R.string.warning);
		final String confirm = getString(R.string.ok);
		final String errorMsg = getString(R.string.video_can_not_play);
		final Dialog dialog = DialogUtil.getInstance().createMsgDialog(this, warning, confirm, errorMsg, null);

		final View btnOk = dialog.getWindow().findViewById(R.id.btnOk);
		// The OK button hands the failing path to DlinkUtils.deleteErrorClip and then closes the
		// player screen.
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				DlinkUtils.deleteErrorClip(mPlayPath);
				VideoPlayerActivity.this.finish();
			}
		});

		dialog.show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector is given the event first; the listener overrides nothing, so it keeps the
		// SimpleOnGestureListener defaults.
		if (mDetector.onTouchEvent(event)) {
			return true;
		}

		int action = event.getAction();
		mPreview.getHitRect(mTempRect);
		mPreview.getLocationInWindow(mTempLos);

		// Raw screen coordinates are shifted by the preview's window position before the hit test,
		// so touches outside the video fall through to the default handling.
		int x = (int) event.getRawX() - mTempLos[0];
		int y = (int) event.getRawY() - mTempLos[1];
		if (!mTempRect.contains(x, y)) {
			return super.onTouchEvent(event);
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Each press toggles the controller, and a release or cancel schedules it to hide
			// after PLAYBAR_AUTO_DISMISS_INTERVAL (8000 ms).
			if (View.GONE == mPlayerController.getVisibility()) {
				mHandler.sendEmptyMessage(SHOW_CONTROLLER);
			} else {
				mHandler.sendEmptyMessage(FADE_OUT);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHandler.sendEmptyMessageDelayed(FADE_OUT, PLAYBAR_AUTO_DISMISS_INTERVAL);
			break;
		}

		return super.onTouchEvent(event);
	}

	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
	};

	@SuppressLint("NewApi")
	private void getVideoSize() {
		// Takes the dimensions from one decoded frame; if the path cannot be read or no frame is
		// returned, the size stays 0x0.
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		try {
			mediaMetadataRetriever.setDataSource(mPlayPath);
			Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime();
			if (bitmap != null) {
				mVideoWidth = bitmap.getWidth();
				mVideoHeight = bitmap.getHeight();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Loger.d(TAG, "onBufferingUpdate percent:" + percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Loger.d(TAG, "onCompletion called");
		mPlayViewButton.setBackgroundResource(R.drawable.media_play);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Loger.d(TAG, "onVideoSizeChanged called");
		if (width == 0 || height == 0) {
			Loger.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Loger.d(TAG, "onPrepared called");
		startVideoPlayback();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Loger.d(TAG, "onSeekComplete called");
		// Resumes after a seek only when the controller's getBeforePlayingState returns true, so a
		// seek made while paused stays paused.
		if (mPlayerController.getBeforePlayingState()) {
			mMediaPlayer.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Loger.d(TAG, "surfaceChanged called");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Loger.d(TAG, "surfaceDestroyed called");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Loger.d(TAG, "surfaceCreated called");
		// Runs on first creation and again whenever the surface is recreated, such as on return
		// from the background.
		doPlayPause();
	}

	private void doPlayPause() {
		if (mIsPausing) {
			mIsPausing = false;
			startVideoPlayback();
		} else {
			playVideo();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses and records the state; the surface is typically destroyed afterwards, and its
		// recreation then resumes through doPlayPause.
		mMediaPlayer.pause();
		mIsPausing = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseMediaPlayer();
		// Called after releaseMediaPlayer; it does not touch mMediaPlayer, so the null left by the
		// release causes no problem here.
		doCleanUp();
	}

	/**
	 * Release the media player in any state
	 */
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				// The reference is dropped even when close throws, so a later call does not try to
				// close the stream again.
				fis = null;
			}
			fis = null;
		}
	}

	private void doCleanUp() {
		// Zeroing the size makes getApproiateSize fall back to 4:3 until the size is set again.
		mVideoWidth = 0;
		mVideoHeight = 0;
		mPlayerController.clean();
	}

	private void startVideoPlayback() {
		Loger.d(TAG, "startVideoPlayback");
		mMediaPlayer.setDisplay(holder);
		// Keeps the display awake only while the player is running.
		mMediaPlayer.setScreenOnWhilePlaying(true);
		mMediaPlayer.start();
	}
}
