/*
 * Playback control bar that drives either a MediaPlayer or a MediaView, chosen by whichever of
 * setMediaPlayer or setMediaView was called last. Every control method dispatches on playerMode to
 * the matching player. A Handler tick refreshes the time labels and a seek bar scaled to 0 to 1000
 * about once per second until stopUpdating is called. Dragging the bar pauses playback, and
 * releasing it seeks to the chosen point. Each drag event is also forwarded to an optional
 * external listener, which can read getBeforePlayingState to decide whether to resume.
 */
package com.drarano.mydlink.playback;

import res.DrawableIds;
import res.ViewIds;
import res.LayoutIds;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarano.media.ui.MediaView;

import app.log.TunnelSettings;

public class PlaybackPlayerController extends RelativeLayout {
	private MediaPlayer mediaPlayer;
	private MediaView mediaView;
	private String TAG = "PlaybackPlayerController";

    public static int MODE_MEDIA_PLAYER = 0;
    public static int MODE_MEDIA_VIEW = 1;

    /**
     * Defaults to MediaPlayer mode with no player set, so the position, duration and play-state
     * methods need setMediaPlayer or setMediaView to be called first.
     */
    private int playerMode = MODE_MEDIA_PLAYER;

	/**
	 * Last seek bar value set by the user during a drag, on the 0 to 1000 scale; it is only used
	 * when the drag ends.
	 */
	private int pendingSeekProgress = -1;
	private boolean userSeeking = false;
	/**
	 * Captured when a drag starts; the controller never resumes playback itself.
	 */
	private boolean wasPlayingBeforeSeek = false;
	private Button backButton, playPauseButton, forwardButton;
	private TextView currentTimeText, durationText;
	private SeekBar progressBar;

	private SeekBar.OnSeekBarChangeListener seekBarListener;

	public PlaybackPlayerController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
        // Inflating with this as root attaches the layout's views directly to this RelativeLayout,
        // which the findViewById calls below rely on.
        LayoutInflater.from(context).inflate(LayoutIds.playbackPlayerController, this);

		backButton = findViewById(ViewIds.backButton);
    	playPauseButton = findViewById(ViewIds.playPauseButton);
    	forwardButton = findViewById(ViewIds.forwardButton);
    	currentTimeText = findViewById(ViewIds.currentTimeText);
    	durationText = findViewById(ViewIds.durationText);
    	progressBar = findViewById(ViewIds.progressBar);

    	// 设置按钮点击监听
    	backButton.setOnClickListener(buttonClickListener);
    	playPauseButton.setOnClickListener(buttonClickListener);
    	forwardButton.setOnClickListener(buttonClickListener);
    	progressBar.setOnSeekBarChangeListener(seekBarChangeListener);

    	// 设置SeekBar最大值
    	progressBar.setMax(1000);
	}

	/**
	 * For example, 3725000 ms gives 3725 s, 1 hour, (3725 % 3600) / 60 = 2 minutes and 5 seconds,
	 * so "1:02:05"; 65000 ms has no hours and prints "01:05".
	 */
	private String formatTime(int timeMs) {
		int seconds = timeMs / 1000;
	    int minutes = (seconds % 3600) / 60;
	    int hours = seconds / 3600;
	    seconds = seconds % 60;
	    if (hours > 0) {
	    	return String.format("%d:%02d:%02d", hours, minutes, seconds);
	    } else {
	    	return String.format("%02d:%02d", minutes, seconds);
	    }
	}

	public boolean getBeforePlayingState() {
		return wasPlayingBeforeSeek;
	}

	public int getCurrentPosition()
	{
		int pos = 0;

        if (playerMode == MODE_MEDIA_PLAYER) {
            pos = mediaPlayer.getCurrentPosition();
        } else if (playerMode == MODE_MEDIA_VIEW) {
            pos = mediaView.getVideoCurrentPosition();
        }
		return pos;
	}

	public int getDuration()
	{
		int duration = 0;

        if (playerMode == MODE_MEDIA_PLAYER) {
            duration = mediaPlayer.getDuration();
        } else if (playerMode == MODE_MEDIA_VIEW) {
            duration = mediaView.getVideoDuration();
        }
		return duration;
	}

    /**
     * Removing message 1 breaks the self-rescheduling chain in progressHandler.
     */
    public void stopUpdating() {
        progressHandler.removeMessages(1);
    }

	public boolean isPlaying()
	{
        boolean isPlaying = false;

        if (playerMode == MODE_MEDIA_PLAYER) {
            isPlaying = mediaPlayer.isPlaying();
        } else if (playerMode == MODE_MEDIA_VIEW) {
            isPlaying = mediaView.isPlaying();
        }
		return isPlaying;
	}

	public void pausePlayback()
	{
        if (playerMode == MODE_MEDIA_PLAYER) {
            mediaPlayer.pause();
        } else if (playerMode == MODE_MEDIA_VIEW) {
            mediaView.pauseVideo();
        }
	}

	public void seekTo(int msec)
	{
        if (playerMode == MODE_MEDIA_PLAYER) {
            mediaPlayer.seekTo(msec);
        } else if (playerMode == MODE_MEDIA_VIEW) {
            mediaView.seekVideo(msec);
        }
	}

	/**
	 * Built with the looper of the thread that constructs the view. Each tick reschedules itself
	 * for the next whole second of media time: at pos 2300 the delay is 700 ms.
	 */
	private Handler progressHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	int pos = updateProgress(false);

	    	progressHandler.sendEmptyMessageDelayed(1, 1000 - (pos % 1000));
	    }
	};

	public int updateProgress(boolean forcedUpdate) {
	    int pos = getCurrentPosition();
		int duration = getDuration();

		// While paused, a non-forced tick only returns the position, leaving the bar and labels as
		// they are.
		if ( (!forcedUpdate) && (!isPlaying()) ) {
			return pos;
		}

		if (progressBar != null && duration != 0 )
		{
			TunnelSettings.logStageC(TAG, "setProgress","Trace: current position is " + pos);
			TunnelSettings.logStageC(TAG, "setProgress","Trace: duration is " + duration);
			// The product is computed in long because pos times 1000 exceeds the int range after
			// about 36 minutes; pos 30000 with duration 120000 gives 250.
			long progress = (long) pos * 1000 / duration;
			progressBar.setProgress((int) progress);
		}

		currentTimeText.setText(formatTime(pos));
		durationText.setText(formatTime(duration));

		return pos;
	}

	/**
	 * Fills the bar and shows the full duration regardless of the player's reported position.
	 */
	public void showCompleted()
	{
    	currentTimeText.setText(formatTime(getDuration()));
    	progressBar.setProgress(progressBar.getMax());
	}

	/**
	 * Each call queues a new tick, and every tick reschedules itself, so calling this again
	 * without stopUpdating runs two chains side by side.
	 */
	public void startUpdating() {
		updateProgress(false);

    	updatePlayButton();

    	progressHandler.sendEmptyMessageDelayed(1, 1000);
	}

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener =
	 new SeekBar.OnSeekBarChangeListener() {
	    @Override
	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        // Programmatic setProgress calls from updateProgress arrive with fromUser false and
	        // are ignored here.
	        if (fromUser) {
	        	pendingSeekProgress = progress;
	        	userSeeking = true;
	        	TunnelSettings.logStageA(TAG, "onProgressChanged", "Trace: onProgressChanged is called ");

	        	// 同时调用外部监听器
	        	if (seekBarListener != null) {
	        		seekBarListener.onProgressChanged(seekBar, progress, fromUser);
	        	}
	        }
	    }

	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {
	    	TunnelSettings.logStageA(TAG, "onStartTrackingTouch", "Trace: onStartTrackingTouch is called");
	    	// The state must be read before pausePlayback, which would otherwise make it always
	    	// false.
	    	wasPlayingBeforeSeek = isPlaying();
	        pausePlayback();

	        // 调用外部监听器
	        if (seekBarListener != null) {
	            seekBarListener.onStartTrackingTouch(seekBar);
	        }
	    }

	    @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {
	    	TunnelSettings.logStageA(TAG, "onStopTrackingTouch", "Trace: onStopTrackingTouch is called");
	    	// A touch without any movement leaves userSeeking false, so no seek happens and the
	    	// external stop callback is not sent.
	    	if (userSeeking) {
	    		userSeeking = false;
		        // 计算实际seek位置
		        long msec = (long) ((float) pendingSeekProgress / progressBar.getMax() * getDuration());

		        TunnelSettings.logStageC(TAG, "onStopTrackingTouch", "Trace: seekTo msec = " + msec);
		        // 防止seek到接近结尾的位置
		        if (getDuration() - msec < 1000) {
		            // For example, progress 1000 with duration 60000 gives 60000, which is moved
		            // back to 59000.
		            msec = getDuration() - 1000;
		        }

		        seekTo((int) msec);
		        updateProgress(true);

                // 调用外部监听器
                if (seekBarListener != null) {
                    seekBarListener.onStopTrackingTouch(seekBar);
                }
	        }
	    }
	};

	private View.OnClickListener buttonClickListener =
	 new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	// Only the play/pause id has a branch; the back and forward buttons share this
	    	// listener, but their clicks have no effect here.
	    	if (v.getId() == ViewIds.playPauseButton) { // Play/Pause
	            if (isPlaying()) {
	            	pausePlayback();
	            } else {
	                startPlayback();
	            }
	            updatePlayButton();
	        }
	    }
	};

	public void startPlayback() {
        if (playerMode == MODE_MEDIA_PLAYER) {
            mediaPlayer.start();
        } else if (playerMode == MODE_MEDIA_VIEW) {
            mediaView.resumeVideo();
        }
	}

	/**
	 * Switching mode changes which player every control method addresses; the previous player is
	 * left as it was.
	 */
	public void setMediaPlayer(MediaPlayer player) {
        playerMode = MODE_MEDIA_PLAYER;
        mediaPlayer = player;
		updatePlayButton();
	}

    public void setMediaView(MediaView view) {
        playerMode = MODE_MEDIA_VIEW;
        mediaView = view;
        updatePlayButton();
    }

	public void setSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
	    this.seekBarListener = listener;
	}

	/**
	 * The background reflects the state at the moment of the call, so it is refreshed after each
	 * toggle and each player change.
	 */
	public void updatePlayButton() {
    	if (isPlaying()) {
    		playPauseButton.setBackgroundResource(DrawableIds.playingBackground);
        } else {
        	playPauseButton.setBackgroundResource(DrawableIds.pausedBackground);
        }
	}
}
