/*
 * Playback control bar for a MediaPlayer. It inflates a layout with previous, play and next
 * buttons, two time labels and a seek bar scaled 0 to 1000. show starts a handler loop that
 * refreshes the bar and labels about once per second of playback, until clean removes the pending
 * message. Dragging the bar pauses the player and remembers whether it was playing; on release it
 * seeks to the chosen fraction of the duration. setMediaPlayer must come first, because the click,
 * drag and icon paths read mPlayer directly.
 */
package com.drarano.mydlink.gui.component;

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

import com.drarano.mydlink.R;
import com.drarano.mydlinkbase.util.Loger;

public class PlayerController extends RelativeLayout {
    private static final String TAG = "PlayerController";
    private MediaPlayer mPlayer;

    private Button mPreBtn;
    private Button mNextBtn;
    private Button mPlayBtn;
    private TextView mPlayTimeView;
    private TextView mDurationView;
    private SeekBar mPlayBar;

    /**
     * Last value the user dragged to, in 0..1000; -1 until the user drags.
     */
    private int mSeekProgress = -1;
    /**
     * Set only when the user actually moved the bar, so a touch and release without movement does
     * not seek.
     */
    private boolean mSeeked = false;
    /**
     * Playing state captured at the start of a drag and returned by getBeforePlayingState; this
     * class never resumes playback itself.
     */
    private boolean mPlaying = false;

    public interface PlayControllerListener {
        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        int getBufferPercentage();

        int getCurrentPosition();

        int getDuration();

        boolean isPlaying();

        void pause();

        void seekTo(int pos);

        void start();
    }

    private static final int UPDATE_PROGRESS = 1;
    private Handler mUpdateTimeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // With force false the views change only while playing, but the position is returned
            // either way. At 12,300 ms the next update is posted 1000 - 300 = 700 ms later,
            // landing on 13,000.
            int position = setProgress(false);
            // Schedule the next update on the next full second of playback
            mUpdateTimeHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 1000 - (position % 1000));

        }

    };

    public PlayerController(Context context) {
        super(context);
        initView(context);
    }

    public PlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PlayerController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private SeekBar.OnSeekBarChangeListener mProgressChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Loger.d(TAG, "onStopTrackingTouch is called");

            if (mSeeked) {
                mSeeked = false;
                // Maps the 0..1000 bar value to milliseconds: 250 on a 200,000 ms clip gives 0.25
                // * 200000 = 50,000 ms. force then refreshes the views even though the player is
                // paused.
                long time = (long) (((mSeekProgress / 1000.0f) * mPlayer.getDuration()));
                mPlayer.seekTo((int) time);
                setProgress(true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Loger.d(TAG, "onStartTrackingTouch is called");
            // The state is recorded before pausing, so it can be read later through
            // getBeforePlayingState.
            mPlaying = mPlayer.isPlaying();
            mPlayer.pause();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags count. setProgress calls from the update loop also fire this
            // listener and must not set up a seek.
            if (fromUser) {
                mSeekProgress = progress;
                mSeeked = true;
                Loger.d(TAG, "onProgressChanged is called ");
            }
        }
    };

    private OnClickListener mListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();
            switch (id) {
                // Only the play button acts; the previous and next buttons share this listener but
                // fall through to default.
                case R.id.play:
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    } else {
                        mPlayer.start();
                    }
                    updatePausePlay();
                    break;

                default:
                    break;
            }
        }
    };

    public void setMediaPlayer(MediaPlayer player) {
        mPlayer = player;
        updatePausePlay();
    }

    public void show() {
        setProgress(false);
        updatePausePlay();
        // The first refresh is a full second away; later ones line up on second boundaries through
        // the handler.
        mUpdateTimeHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 1000);
    }

    public void clean() {
        // Without this call the handler keeps re-posting itself indefinitely.
        mUpdateTimeHandler.removeMessages(UPDATE_PROGRESS);
    }
    
    public int setProgress(boolean force) {
        int curPos = mPlayer != null ? mPlayer.getCurrentPosition() : 0;
        int dur = mPlayer != null ? mPlayer.getDuration() : 0;
        // Skips the view updates when paused unless forced, but still returns the position for
        // scheduling.
        if (mPlayer != null && (force || mPlayer.isPlaying())) {

            // update progress bar
            if (mPlayBar != null && dur != 0) {
                // Scales to the bar's 0..1000 range using long arithmetic: 45,000 of 180,000 ms
                // gives 250. The step is skipped when the duration is 0.
                long pos = (long) (1000L * curPos / dur);
                mPlayBar.setProgress((int) pos);
            }

            // update Text;
            mPlayTimeView.setText(stringForTime(curPos));
            mDurationView.setText(stringForTime(dur));

        }
        return curPos;
    }

    private String stringForTime(int timeMs) {
        // Truncates to whole seconds. 3,725,400 ms is 3725 s and shows as 1:02:05, while 125,000
        // ms shows as 02:05 with no hour field.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return String.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    public void updatePausePlay() {

        if (mPlayer.isPlaying()) {
            mPlayBtn.setBackgroundResource(R.drawable.media_pause);
        } else {
            mPlayBtn.setBackgroundResource(R.drawable.media_play);
        }
    }

    public boolean getBeforePlayingState() {
        return mPlaying;
    }

    private void initView(Context context) {
        // Inflates into this view itself, so the findViewById calls below find its children.
        LayoutInflater.from(context).inflate(R.layout.player_controller, this);
        mPreBtn = (Button) findViewById(R.id.previous);
        mPlayBtn = (Button) findViewById(R.id.play);
        mNextBtn = (Button) findViewById(R.id.next);
        mPlayTimeView = (TextView) findViewById(R.id.playtime);
        mDurationView = (TextView) findViewById(R.id.alltime);
        mPlayBar = (SeekBar) findViewById(R.id.playbar);

        mPreBtn.setOnClickListener(mListener);
        mPlayBtn.setOnClickListener(mListener);
        mNextBtn.setOnClickListener(mListener);
        mPlayBar.setOnSeekBarChangeListener(mProgressChangeListener);

        // Sets the 0..1000 range that both setProgress and the seek listener assume.
        mPlayBar.setMax(1000);
    }

}
