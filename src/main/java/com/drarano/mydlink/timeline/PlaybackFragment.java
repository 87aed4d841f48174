/*
 * Plays a recorded clip inside a timeline page. showClipPlayer looks up the player views and saves
 * two layout params, wires the tap handlers and a media-event listener, then calls nvrInitiate for
 * a time window around the clip's start. onApiReply1200 turns a session value into a
 * fetchNvrPlayList call, and onApiReply1208 hands the returned URL to the MediaView. Fullscreen is
 * toggled by a double tap on the video and left by navigateBack; leaving restores the params saved
 * in showClipPlayer, so that method must run first. onNoData and onPause stop the video, and
 * playbackStopped keeps a late event from showing it again.
 */
package com.drarano.mydlink.timeline;

import app.clip.ClipTrimFragment;
import app.dialog.CustomDialog;
import app.model.ExpiringValue;
import app.sylelix.ui.NvrShowClip;
import app.openapi.OpenApiUtils;
import app.res3.DrawableRes;
import app.res3.LayoutRes;
import app.res3.StringIds;
import app.res3.ViewIds;

import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.media.ui.MediaConfig;
import com.drarano.media.ui.MediaView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlaybackFragment extends TimelineFragment {
    MediaView mediaView;
    TextView statusText;
    ProgressBar progressBar;
    View loadingView;
    HideTimer hideTimer;
    ImageView playPauseIcon;
    RelativeLayout overlayLayout;
    RelativeLayout leftOverlay;
    RelativeLayout rightOverlay;
    RelativeLayout bottomOverlay;
    ImageView thumbnailView;
    RelativeLayout.LayoutParams thumbnailLayoutParams;
    LinearLayout.LayoutParams overlayLayoutParams;
    /**
     * Millisecond time of the previous tap on the media view, read by the double-tap test;
     * starting at 0 means the first tap is always a single tap.
     */
    long lastTapTime = 0;
    /**
     * Current fullscreen state; setFullscreen only changes the views, so callers flip this field
     * themselves before calling it.
     */
    boolean fullscreen = false;
    /**
     * Set by onNoData and cleared in onApiReply1208 just before play; while set, media event 1891
     * is ignored so the media view stays hidden.
     */
    boolean playbackStopped = false;

    /**
     * Countdown whose only work is hiding the play/pause icon when it finishes; each tap cancels
     * the running one and starts a new one, so the icon hides 3000 ms after the last tap.
     */
    class HideTimer extends CountDownTimer {

        public HideTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            playPauseIcon.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.fragmentPlayback;
    }

    /**
     * Entering hides the three panels, stretches the thumbnail to fill its parent with 30 px
     * negative margins on every side, makes the player container fill with no margins, and reports
     * 4 to pageCallback; leaving shows the panels, puts back the params saved in showClipPlayer
     * and reports 3. The fullscreen field is not touched here.
     */
    private void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            if (leftOverlay != null)
                leftOverlay.setVisibility(View.GONE);
            if (rightOverlay != null)
                rightOverlay.setVisibility(View.GONE);
            if (bottomOverlay != null)
                bottomOverlay.setVisibility(View.GONE);
            if (thumbnailView != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.setMargins(-30, -30, -30, -30);
                thumbnailView.setLayoutParams(params);
            }
            // A LinearLayout params object is used because showClipPlayer reads the container's
            // params as that type, and the exit path puts those back.
            if (overlayLayout != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, 0, 0);
                overlayLayout.setLayoutParams(params);
            }

            pageCallback.onFragmentData(this, 4);
        } else {
            if (leftOverlay != null)
                leftOverlay.setVisibility(View.VISIBLE);
            if (rightOverlay != null)
                rightOverlay.setVisibility(View.VISIBLE);
            if (bottomOverlay != null)
                bottomOverlay.setVisibility(View.VISIBLE);
            // Restores the params captured in showClipPlayer, so that method must have run before
            // fullscreen is left.
            if (thumbnailView != null)
                thumbnailView.setLayoutParams(thumbnailLayoutParams);
            if (overlayLayout != null)
                overlayLayout.setLayoutParams(overlayLayoutParams);
            pageCallback.onFragmentData(this, 3);
        }
    }

    @Override
    public void navigateBack() {
        // While fullscreen, back only leaves fullscreen; a second back reaches the base class.
        if (fullscreen) {
            fullscreen = false;
            setFullscreen(false);
        } else {
            super.navigateBack();
        }
    }

    @Override
    public void onPause() {
        if (mediaView != null)
            mediaView.stopVideo();
        // Cancelling keeps a pending onFinish from touching the icon after the fragment pauses.
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only delegates; playback stopped in onPause is not started again here.
        super.onResume();
    }

    @Override
    protected void openTrimMode(Bundle clipInfo) {
        // The clip bundle goes to the trim fragment unchanged as its arguments, and the fragment
        // is added under a fixed tag.
        Fragment trimFragment = new ClipTrimFragment();
        trimFragment.setArguments(clipInfo);

        addFragment(trimFragment, "FragmentTrimModeTablet");
    }

    @Override
    protected void showFirstTimeTip(CustomDialog.DialogActionListener listener) {
        CustomDialog.DialogConfig dialogConfig = new CustomDialog.DialogConfig();
        dialogConfig.setLayoutRes(LayoutRes.dialogFirstTimeTip);
        // The confirm button is the only item id given to the dialog config.
        List<Integer> buttonIds = new ArrayList<>();
        buttonIds.add(ViewIds.tipConfirmButton);
        dialogConfig.setItemIds(buttonIds);
        // The dialog is stored in the inherited firstTimeDialog field, with the caller's listener
        // registered on it.
        firstTimeDialog = new CustomDialog(getActivity(), dialogConfig, StringIds.stringId);
        firstTimeDialog.regAlertListener(listener);
        firstTimeDialog.setCancelable(false);
        firstTimeDialog.dismiss();
    }

    @Override
    protected void showClipPlayer(NvrShowClip clip) {

        // Every view is looked up again on each call; overlayLayout and thumbnailView are used
        // without a null check, so the layout must contain both ids.
        overlayLayout = (RelativeLayout) rootView.findViewById(ViewIds.playerContainer);
        // Saved so setFullscreen(false) can put the container back to its layout-file params.
        overlayLayoutParams = (LinearLayout.LayoutParams) overlayLayout.getLayoutParams();

        leftOverlay = (RelativeLayout) rootView.findViewById(ViewIds.leftPanel);

        rightOverlay = (RelativeLayout) rootView.findViewById(ViewIds.rightPanel);

        bottomOverlay = (RelativeLayout) rootView.findViewById(ViewIds.bottomPanel);


        //  thumnail
        thumbnailView = (ImageView) rootView.findViewById(ViewIds.thumbnail);
        // Saved for the same restore as the container params.
        thumbnailLayoutParams = (RelativeLayout.LayoutParams) thumbnailView.getLayoutParams();

        mediaView = (MediaView) rootView.findViewById(ViewIds.mediaView);


        progressBar = (ProgressBar) rootView.findViewById(ViewIds.progressBar);
        loadingView = rootView.findViewById(ViewIds.loadingView);
        playPauseIcon = (ImageView) rootView.findViewById(ViewIds.playPauseIcon);

        if (playPauseIcon != null) {

            // Tapping the icon toggles playback: if playing, it shows the paused icon and pauses,
            // otherwise it shows the playing icon and resumes; either way the hide timer restarts.
            playPauseIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long lastTapTime = Calendar.getInstance().getTimeInMillis();
                    if (mediaView.isPlaying()) {
                        playPauseIcon.setImageDrawable(getResources().getDrawable(DrawableRes.iconPaused));
                        playPauseIcon.setVisibility(View.VISIBLE);
                        mediaView.pauseVideo();

                        if (hideTimer != null)
                            hideTimer.cancel();

                        hideTimer = new HideTimer(3000, 3000);
                        hideTimer.start();

                    } else {
                        playPauseIcon.setImageDrawable(getResources().getDrawable(DrawableRes.iconPlaying));
                        playPauseIcon.setVisibility(View.VISIBLE);
                        mediaView.resumeVideo();
                        if (hideTimer != null)
                            hideTimer.cancel();

                        hideTimer = new HideTimer(3000, 3000);
                        hideTimer.start();
                    }
                }
            });
        }
        // Looked up only on the first call and kept afterwards.
        if (statusText == null)
            statusText = (TextView) rootView.findViewById(ViewIds.statusText);

        // Without both the media view and the status text, no listener is set and no playback
        // request is sent.
        if (mediaView != null && statusText != null) {
            mediaView.setListener(new MediaView.MediaListener() {
                @Override
                public void onMediaEvent(int event, Object data) {

                    // Events 1892 and 1893 do the same work in a different order: they drop the
                    // fullscreen views and hide the spinner, the loading view and the video. Event
                    // 1891 reveals the video and hides the loaders. Any other event is ignored.
                    switch (event) {
                        case 1892: {
                            if (fullscreen) {
                                setFullscreen(false);
                            }
                            if (progressBar != null)
                                progressBar.setVisibility(View.INVISIBLE);
                            if (loadingView != null)
                                loadingView.setVisibility(View.INVISIBLE);
                            if (mediaView != null)
                                mediaView.setVisibility(View.INVISIBLE);
                            break;
                        }
                        case 1893: {
                            if (fullscreen) {
                                setFullscreen(false);
                            }
                            if (progressBar != null)
                                progressBar.setVisibility(View.INVISIBLE);
                            if (mediaView != null)
                                mediaView.setVisibility(View.INVISIBLE);
                            if (loadingView != null)
                                loadingView.setVisibility(View.INVISIBLE);
                            break;
                        }

                        case 1891: {
                            // After onNoData, a late 1891 must not show the stopped video again.
                            if (playbackStopped)
                                break;

                            if (progressBar != null)
                                progressBar.setVisibility(View.INVISIBLE);
                            if (loadingView != null)
                                loadingView.setVisibility(View.INVISIBLE);
                            if (mediaView != null)
                                mediaView.setVisibility(View.VISIBLE);
                            break;
                        }
                        default:
                            break;

                    }
                }
            });
            // Starting state: the loaders are visible and the video stays hidden until event 1891
            // arrives.
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            if (loadingView != null)
                loadingView.setVisibility(View.VISIBLE);
            mediaView.setVisibility(View.INVISIBLE);
            // A single tap only shows the icon for the current state, without changing playback; a
            // double tap toggles fullscreen.
            mediaView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentTapTime = Calendar.getInstance().getTimeInMillis();
                    // two taps within 300 ms toggle fullscreen
                    boolean dbl = currentTapTime - lastTapTime <= 300;
                    // Updated on every tap, so a third tap within 300 ms of the second toggles
                    // again; e.g., taps at 1000, 1250 and 1500 ms toggle twice.
                    lastTapTime = currentTapTime;
                    // The first tap of a pair already ran the single-tap branch, so the icon also
                    // appears on a double tap.
                    if (dbl) {
                        fullscreen = !fullscreen;
                        setFullscreen(fullscreen);
                    } else {
                        if (mediaView.isPlaying()) {
                            playPauseIcon.setImageDrawable(getResources().getDrawable(DrawableRes.iconPlaying));
                            playPauseIcon.setVisibility(View.VISIBLE);
                            if (hideTimer != null)
                                hideTimer.cancel();

                            hideTimer = new HideTimer(3000, 3000);
                            hideTimer.start();
                        } else {
                            playPauseIcon.setImageDrawable(getResources().getDrawable(DrawableRes.iconPaused));
                            playPauseIcon.setVisibility(View.VISIBLE);
                            if (hideTimer != null)
                                hideTimer.cancel();

                            hideTimer = new HideTimer(3000, 3000);
                            hideTimer.start();
                        }
                    }

                }
            });
            // Both values default to an empty string; starttime must be a decimal number, or
            // Long.parseLong throws NumberFormatException.
            String id = clip.getArguments().getString("mydlinkid", "");
            String startTime = clip.getArguments().getString("starttime", "");
            long l = Long.parseLong(startTime);
            // The window opens 6000 before starttime and ends 600000 after that; e.g., starttime
            // 1000000 gives start 994000 and end 1594000.
            l -= 6 * 1000;
            String newStartTime = "" + l;
            String endTime = "" + (Long.parseLong(newStartTime) + 60 * 1000 * 10);
            statusText.setVisibility(View.INVISIBLE);
            // The task handle is kept in the inherited pendingTask field, and nvrInitiate receives
            // the code 1200.
            pendingTask = openApiClient.nvrInitiate(id, newStartTime, endTime, 1200);
        }
    }

    @Override
    protected void onApiReply1200(OpenApiUtils.ApiResponse r) {
        // On 200 the data must be an ExpiringValue, whose value is the session passed to
        // fetchNvrPlayList with code 1208. Any other status hides the dialog and loaders and shows
        // the code and body in the status text.
        if (r.getStatusCode() == 200) {
            ExpiringValue v = (ExpiringValue) r.getData();
            pendingTask = openApiClient.fetchNvrPlayList(v.getValue(), 1208);
            Log.i("tag", "session " + v.getValue());
        } else {
            setDialogVisible(false, null);
            statusText.setText("NvrInitiate fail: (" + r.getStatusCode() + ") " + r.getBody());
            statusText.setVisibility(View.VISIBLE);
            mediaView.setVisibility(View.INVISIBLE);
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            if (loadingView != null)
                loadingView.setVisibility(View.INVISIBLE);
            Log.i("tag", "id_nvrInitiate fail: (" + r.getStatusCode() + ") " + r.getBody());
        }
    }

    @Override
    protected void onApiReply1208(OpenApiUtils.ApiResponse r) {
        if (r.getStatusCode() == 200) {
            // The playlist URL is read from getErrorMessage() of the successful response.
            String url = r.getErrorMessage();
            // A null or empty URL hides the video, loaders and dialog but leaves the status text
            // hidden, so no message is shown.
            if (url != null && !url.isEmpty()) {
                Log.i("tag", "URL " + url);
                MediaConfig mediaConfig = new MediaConfig();
                mediaConfig.setSourceType(MediaConfig.SourceType.FILE);

                // Cleared before play so that event 1891 from this playback can reveal the video.
                playbackStopped = false;

                mediaView.setConfig(mediaConfig);
                mediaView.play(url);
            } else {
                mediaView.setVisibility(View.INVISIBLE);
                if (progressBar != null)
                    progressBar.setVisibility(View.INVISIBLE);
                if (loadingView != null)
                    loadingView.setVisibility(View.INVISIBLE);
                setDialogVisible(false, null);
            }


        } else {
            setDialogVisible(false, null);
            statusText.setText("fetchNvrPlayList fail: (" + r.getStatusCode() + ") " + r.getBody());
            statusText.setVisibility(View.VISIBLE);
            mediaView.setVisibility(View.INVISIBLE);
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            if (loadingView != null)
                loadingView.setVisibility(View.INVISIBLE);
            Log.i("tag", "id_fetchNvrPlayList fail: (" + r.getStatusCode() + ") " + r.getBody());
        }
    }

    @Override
    protected void onNoData() {
        // Set first so that an event 1891 arriving after the stop is ignored.
        playbackStopped = true;
        if (mediaView != null) {
            mediaView.setVisibility(View.INVISIBLE);
            mediaView.stopVideo();
        }
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);
        if (mediaView != null)
            mediaView.setVisibility(View.INVISIBLE);
        if (loadingView != null)
            loadingView.setVisibility(View.INVISIBLE);
    }
}
