/*
 * Plays a local video file in a full-screen media view, with a play/pause button and a controller
 * bar laid over it that hide by themselves. initViews wires the views, starts playback of the
 * "file" argument and sends touches on the video to a Handler: message 0 hides the controls and
 * message 1 shows them, and taps and touch-ups queue message 0 five seconds later. onPause and
 * onDestroy stop the media, and the paused flag makes the next play tap reload the file instead of
 * resuming it. When the camera data is available, a custom title bar replaces the content
 * container's views and the host fragment is resumed on destroy.
 */
package app.playback;

import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.tracking.Analytics;
import app.host.BottomBarFragment;
import app.host.BottomBarFragment.BottomBarConfig;
import app.host.FragmentBase.ToolbarConfig;
import app.log.AppLog;
import app.device.CameraData;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ViewIds;

import com.drarano.media.ui.MediaConfig;
import com.drarano.media.ui.MediaView;
import com.drarano.media.ui.MediaView.MediaListener;
import com.drarano.mydlink.playback.PlaybackPlayerController;

public class PlaybackFragment2 extends BottomBarFragment implements MediaListener, SeekBar.OnSeekBarChangeListener {
    private String TAG = "PlaybackVideopage";
    FrameLayout overlayLayout;
    LinearLayout controlBar;
    TextView positionView;
    TextView durationView;
    PlaybackPlayerController controller;
    Button playButton;
    String fileName;
    MediaView mediaView;
    /**
     * Set by onPause after the media has been stopped; while true, the next play-button tap clears
     * it and calls startPlayback to reload fileName instead of resuming.
     */
    boolean paused = false;
    int savedOrientation;
    /**
     * Its onResume is called from onDestroy when the camera data is available; it stays null
     * unless setHostFragment is called.
     */
    Fragment hostFragment;

    @Override
    protected ToolbarConfig createBarConfig() {
        // Returns a title and colors only for camera data that exists and is available; every
        // other case returns null.
        CameraData cd = (CameraData) getData("id_camera_data");
        if (cd != null && cd.isAvailable()) {

            ToolbarConfig tc = new ToolbarConfig();
            tc.backgroundColor = cd.getBackgroundColor();
            tc.titleColor = cd.getTitleColor();
            tc.title = cd.getCameraInfo().getName();

            return tc;
        } else {
            return null;
        }
    }

    @Override
    protected BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.playbackVideo;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    protected void setBarConfig(ToolbarConfig tc) {
        // Nothing is set without an activity or camera data; unavailable data falls back to the
        // base bar, while available data gets an inflated title bar.
        CameraData cd = (CameraData) getData("id_camera_data");
        if (getActivity() != null && cd != null) {
            if (!cd.isAvailable()) {
                super.setBarConfig(tc);
            } else {
                View v = LayoutInflater.from(getActivity()).inflate(LayoutIds.titleBar, null);

                ViewGroup qp = getContentContainer();
                LinearLayout editView = (LinearLayout) v.findViewById(ViewIds.editLayout);
                ImageButton btnBack = (ImageButton) v.findViewById(ViewIds.backButton);
                // The edit area and back button of the inflated bar are hidden, leaving only the
                // colored title.
                editView.setVisibility(View.GONE);
                btnBack.setVisibility(View.GONE);
                TextView title = (TextView) v.findViewById(ViewIds.titleText);

                // A null config leaves the container untouched, so the title bar is never
                // attached; otherwise it replaces every existing child of the content container.
                if (tc != null) {
                    title.setText(tc.title);
                    title.setTextColor(tc.titleColor);
                    v.setBackgroundColor(tc.backgroundColor);

                    qp.removeAllViews();
                    qp.addView(v);
                    qp.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Refreshes the icon to match whether the media view reports playing.
        this.updatePlayButton();
        super.onResume();
    }

    @Override
    public void onPause() {
        // The flag is set before stopping, so a later play tap restarts from the file; onResume
        // does not restart playback itself.
        this.paused = true;
        this.releaseMedia();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        this.releaseMedia();
        // Removes every pending show and hide message so none runs after destruction.
        this.handler.removeCallbacksAndMessages(null);
        CameraData cd = (CameraData) getData("id_camera_data");
        if (cd != null && cd.isAvailable()) {
            if (this.hostFragment != null) {
                this.hostFragment.onResume();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onOkClick() {
    }

    public void setHostFragment(Fragment hostFragment) {
        this.hostFragment = hostFragment;
    }

    @Override
    public void onMediaEvent(int eventId, Object obj) {
        try {
            // Event 1893 resets the button to the play icon, shows the controls and leaves the
            // screen; event 1892 is only logged, and any other id is ignored.
            if (eventId == 1893) {
                AppLog.TunnelSettings.logStageA(this.TAG, "OnListener", "Trace: ### onCompletion");
                this.playButton.setBackgroundResource(DrawableIds.playIcon);
                // showControls dereferences controller, so both calls are skipped while it is
                // null.
                if (this.controller != null) {
                    this.controller.showCompleted();
                    this.showControls();
                }
                // The listener is detached before navigating back, so no further media events
                // reach this fragment.
                this.mediaView.setListener(null);
                this.navigateBack();
            } else if (eventId == 1892) {
                AppLog.TunnelSettings.logStageA(this.TAG, "OnListener", "Trace: ### player error");
            }
        } catch (Exception e2) {
            // Any exception from the view calls is printed and swallowed, so the media callback
            // does not throw.
            e2.printStackTrace();
        }

    }

    /**
     * Runs on the looper of the thread that built the fragment; delayed 0 messages give the
     * five-second auto-hide, and show and hide each cancel the other's pending message first.
     */
    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    PlaybackFragment2.this.hideControls();
                    break;
                case 1:
                    PlaybackFragment2.this.showControls();
            }
        }
    };

    protected void showControls() {
        // Cancels any queued hide so a show is not undone at once; callers that want auto-hide
        // queue a new delayed 0 afterwards.
        this.handler.removeMessages(0);
        this.updatePlayButton();
        this.playButton.setVisibility(View.VISIBLE);
        this.controller.setVisibility(View.VISIBLE);
        this.controller.startUpdating();
    }

    protected void hideControls() {
        this.handler.removeMessages(1);
        // Progress updates stop at once, while the views fade over 300 ms and become GONE only in
        // each animation's onAnimationEnd.
        this.controller.stopUpdating();
        AlphaAnimation a = new AlphaAnimation(1.0F, 0.0F);
        a.setInterpolator(new AccelerateInterpolator());
        a.setDuration(300L);
        a.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                PlaybackFragment2.this.playButton.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
            }
        });
        AlphaAnimation a2 = new AlphaAnimation(1.0F, 0.0F);
        a2.setInterpolator(new AccelerateInterpolator());
        a2.setDuration(300L);
        a2.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                PlaybackFragment2.this.controller.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
            }
        });
        // Only views that are still visible are animated; a view that is already GONE keeps its
        // state, and its listener never fires.
        if (this.playButton.getVisibility() == View.VISIBLE) {
            this.playButton.setAnimation(a);
            this.playButton.startAnimation(a);
        }

        if (this.controller.getVisibility() == View.VISIBLE) {
            this.controller.setAnimation(a2);
            this.controller.startAnimation(a2);
        }

    }

    protected void initViews(View view) {
        this.mediaView = view.findViewById(ViewIds.mediaView);
        this.controller = view.findViewById(ViewIds.playerController);
        this.overlayLayout = view.findViewById(ViewIds.overlayLayout);
        this.playButton = view.findViewById(ViewIds.playButton);
        this.controlBar = view.findViewById(ViewIds.controlBar);
        this.positionView = view.findViewById(ViewIds.positionText);
        this.durationView = view.findViewById(ViewIds.durationText);
        // Each tap restarts the five-second hide timer, then either reloads the file after onPause
        // or toggles pause and resume on the media view.
        this.playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlaybackFragment2.this.handler.removeMessages(0);
                PlaybackFragment2.this.handler.sendEmptyMessageDelayed(0, 5000L);
                if (PlaybackFragment2.this.paused) {
                    PlaybackFragment2.this.paused = false;
                    PlaybackFragment2.this.startPlayback();
                    // Returns before updatePlayButton, so on this path the icon is set straight to
                    // pause.
                    PlaybackFragment2.this.playButton.setBackgroundResource(DrawableIds.pauseIcon);
                    return;
                } else if (PlaybackFragment2.this.mediaView.isPlaying()) {
                    PlaybackFragment2.this.mediaView.pauseVideo();
                } else {
                    PlaybackFragment2.this.mediaView.resumeVideo();
                }

                PlaybackFragment2.this.updatePlayButton();
            }
        });
        // The controller starts hidden and gets the media view and this seek listener before
        // playback begins.
        this.controller.setVisibility(View.GONE);
        this.controller.setMediaView(this.mediaView);
        this.controller.setSeekBarChangeListener(this);
        MediaConfig mc = new MediaConfig();
        mc.setSourceType(MediaConfig.SourceType.FILE);
        // The listener and config are set before startPlayback, so events from this playback reach
        // onMediaEvent.
        this.mediaView.setListener(this);
        this.mediaView.setConfig(mc);
        // The path comes from the "file" argument; startPlayback passes it to the media view
        // unchanged.
        this.fileName = this.getArguments().getString("file");
        this.startPlayback();
        // Raw screen coordinates are turned into offsets from the media view's window position
        // before the hit test; touches outside return false and are not consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                Rect rect = new Rect();
                int[] location = new int[]{0, 0};
                PlaybackFragment2.this.mediaView.getHitRect(rect);
                PlaybackFragment2.this.mediaView.getLocationInWindow(location);
                // Only touches on the video toggle the controls
                if (rect.contains((int) event.getRawX() - location[0], (int) event.getRawY() - location[1])) {
                    switch (action) {
                        // ACTION_DOWN toggles: if the controller is GONE (8) a show is sent,
                        // otherwise a hide is sent at once.
                        case 0:
                            if (8 == PlaybackFragment2.this.controller.getVisibility()) {
                                PlaybackFragment2.this.handler.sendEmptyMessage(1);
                            } else {
                                PlaybackFragment2.this.handler.sendEmptyMessage(0);
                            }
                            return true;
                        // ACTION_UP and ACTION_CANCEL queue a hide five seconds later; ACTION_MOVE
                        // and any other action are only consumed.
                        case 1:
                        case 3:
                            PlaybackFragment2.this.handler.sendEmptyMessageDelayed(0, 5000L);
                            return true;
                        case 2:
                        default:
                            return true;
                    }
                } else {
                    return false;
                }
            }
        });
        CameraData cameraData = (CameraData) this.getData("id_camera_data");
        if (cameraData != null) {
            // The label joins three parts with commas, so a camera with mac M and uid U logs
            // "Playback_SD_Clips,M,U" with a value of 1.
            String par = "";
            par = par + "Playback_SD_Clips,";
            par = par + cameraData.getCameraInfo().getMac() + ",";
            par = par + cameraData.getCameraInfo().getUid();
            Analytics.getInstance(this.getActivity()).logEvent("SD_Playback", "Playback_SD_Clips", par, 1L);
        }
    }

    protected void startPlayback() {
        AppLog.TunnelSettings.logStageA(this.TAG, "startVideoPlayback", "Trace: startVideoPlayback");
        this.mediaView.play(this.fileName);
    }

    protected void updatePlayButton() {
        if (this.mediaView.isPlaying()) {
            this.playButton.setBackgroundResource(DrawableIds.pauseIcon);
        } else {
            this.playButton.setBackgroundResource(DrawableIds.playIcon);
        }

    }

    /**
     * The null checks let this run from onPause or onDestroy even if initViews never set the
     * views.
     */
    private void releaseMedia() {
        if (null != this.mediaView) {
            this.mediaView.stopVideo();
        }

        if (null != this.controller) {
            this.controller.stopUpdating();
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the activity's requested orientation, then inflates through the base class and
        // wires the views, which also starts playback.
        this.savedOrientation = this.getActivity().getRequestedOrientation();
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.initViews(view);
        return view;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Refreshes the icon when the user starts dragging the seek bar; progress and stop events are
     * ignored.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.updatePlayButton();
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
