/*
 * Plays one clip at a time from a list handed over through getData, with play and pause, next and
 * previous stepping that wraps around the list, download, delete and a hand-off to a save screen.
 * initViews reads the list and the selected index, loads that clip's fields, and wires the buttons
 * and three dialogs. loadData then configures the media view and starts playback. Player events
 * reaching MediaEventListener start a ProgressTask, which polls the player once per second and
 * refreshes the time labels and seek bar until the shared stopped flag is set. Next and previous
 * stop the player, load the neighbouring clip and restart playback from a background thread after
 * a five-second pause.
 */
package app.clip;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.base.BaseNvrFragment;
import app.sylelix.ui.NvrPageRouterFragment;
import app.dialog.CustomDialog;
import app.download.DownloadController;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.res3.DrawableRes;
import app.res3.LayoutRes;
import app.res3.StringRes;
import res.ViewIds;

import com.drarano.media.ui.MediaConfig;
import com.drarano.media.ui.MediaView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClipPlayerFragment extends BaseNvrFragment implements ApiCallback {

    /**
     * Obtained from getDeviceInfo in initViews. The fragment registers as its callback there and
     * in onResume, and unregisters in onPause. It is used to delete the clip and to report the
     * clip status once.
     */
    private OpenApiHelper playbackService;
    private CustomDialog shareDialog;
    private CustomDialog downloadDialog;
    private CustomDialog errorDialog;
    /**
     * Copies of the current clip's fields, refreshed by loadClip whenever the selection changes.
     * streamUrl is read whenever playback starts, including from DelayedRestartThread.
     */
    String deviceId = "";
    String fileName = "";
    String streamUrl = "";
    int duration = 0;
    long startOffset = 0;
    long clipOffset = 0;
    long clipWidth = 0;
    long clipStartTime = 0;
    long clipEndTime = 0;
    String clipId = "";
    TextView dateText;
    TextView lengthText;
    SeekBar seekBar;
    Button shareButton;
    Button downloadButton;
    Button saveButton;
    Button playButton;
    Button nextButton;
    Button previousButton;
    Button favouriteButton;
    TextView elapsedText;
    TextView remainingText;
    /**
     * Shared with ProgressTask's background loop and DelayedRestartThread. Setting it true ends
     * the polling loop within about a second, and makes the play button restart the clip from the
     * beginning instead of resuming it.
     */
    boolean stopped = false;
    MediaView mediaView;
    MediaEventListener mediaListener;
    ProgressTask progressTask;
    /**
     * Holds ClipItem objects. clipIndex points into it and, after next or previous moves it out of
     * range, is wrapped by getCurrentClip or getPreviousClip.
     */
    List clipList;
    int clipIndex = -1;
    ClipItem currentClip;

    /**
     * loopEnabled drives only the favourite button's drawable and the player's mute state. playing
     * drives the play/pause drawable. initialized makes loadData report the clip status once per
     * fragment instance.
     */
    boolean loopEnabled = false;
    boolean playing = false;
    boolean initialized = false;

    private DownloadController downloader;

    /**
     * A null response only hides the progress dialog. Any other response is acted on only for
     * request id 1301: status 200 leaves the screen and any other status shows the error dialog.
     */
    @Override
    public void onApiResult(int requestId, Object resultObject) {

        // The cast is unchecked, so a result object that is neither null nor an ApiResponse throws
        // ClassCastException here.
        OpenApiUtils.ApiResponse response = (OpenApiUtils.ApiResponse) resultObject;

        if (response == null) {
            setDialogVisible(false, null);
            return;
        }

        // 1301: result of the clip deletion request
        if (requestId == 1301) {
            if (response.getStatusCode() == 200) {
                navigateBack();
            } else {
                errorDialog.show();
            }
        }
    }

    /**
     * Polls the player from a background thread. doInBackground wakes every 1000 ms and publishes
     * while a media view exists, and onProgressUpdate reads the position and duration on the UI
     * thread. An AsyncTask instance can be executed only once, so a new one is created before
     * every play call.
     */
    private class ProgressTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            while (!stopped) {

                if (mediaView != null) {
                    publishProgress();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);

            if (mediaView == null) {
                return;
            }

            int position = mediaView.getVideoCurrentPosition();
            int totalTime = mediaView.getVideoDuration();

            // Negative values from the player are skipped, which leaves the labels unchanged for
            // that tick.
            if (position < 0 || totalTime < 0) {
                return;
            }

            updateProgress(position, totalTime);

        }

        /**
         * Runs once stopped has ended the loop, and pins the seek bar at its end.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
            seekBar.setProgress(100);
        }
    }

    /**
     * Reacts to player events by code. 1895 resets the labels with the player's duration. 1891
     * starts the polling task and hides the dialog. 1892 hides the dialog and marks playback as
     * not playing. 1893 stops the player and the polling loop. Other codes are ignored.
     */
    private class MediaEventListener implements MediaView.MediaListener {

        @Override
        public void onMediaEvent(int event, Object value) {

            switch (event) {
                case 1895: {
                    int videoDuration = mediaView.getVideoDuration();
                    resetProgress(videoDuration);
                    break;
                }
                case 1891: {
                    // Relies on each play path having created a new ProgressTask first, since an
                    // AsyncTask instance accepts execute only once.
                    progressTask.execute();
                    setDialogVisible(false, null);
                    break;
                }
                case 1892: {
                    setDialogVisible(false, null);
                    playing = false;
                    updatePlayButton();
                    break;
                }
                case 1893: {
                    // Setting stopped here lets the next play button press restart the clip from
                    // the start.
                    stopped = true;
                    mediaView.stopVideo();
                    playing = false;
                    updatePlayButton();
                    setDialogVisible(false, null);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Only onViewClick acts: any click inside the error dialog dismisses it. The text, check and
     * item hooks are required by the interface and do nothing.
     */
    private class CancelDialogListener implements CustomDialog.DialogListener {

        @Override
        public void onViewClick(View v) {
            errorDialog.dismiss();
        }

        @Override
        public void onTextChanged2(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged2(CharSequence s, int start, int count,
                                       int after) {
        }

        @Override
        public void afterTextChanged2(Editable s) {

        }

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

        }

        @Override
        public void onItemClick2(AdapterView parent, View view, int position, long id) {

        }
    }

    /**
     * Backs the confirmation dialog opened by the share button, which pauses the video first. OK
     * deletes the current clip and Cancel resumes playback.
     */
    private class ShareDialogListener implements CustomDialog.DialogListener {

        @Override
        public void onViewClick(View v) {

            if (v.getId() == ViewIds.dialogOkButton) {
                // Stopping the player and setting stopped ends the polling loop before the delete
                // request is sent. The list passed to the request holds only the current clipId.
                mediaView.stopVideo();
                stopped = true;
                List list = new ArrayList<String>();
                list.add(clipId);
                playbackService.deleteClips(deviceId, list, 0);
                shareDialog.dismiss();
            } else if (v.getId() == ViewIds.dialogCancelButton) {
                mediaView.resumeVideo();
                shareDialog.dismiss();
            }
        }

        @Override
        public void onTextChanged2(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged2(CharSequence s, int start, int count,
                                       int after) {
        }

        @Override
        public void afterTextChanged2(Editable s) {

        }

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

        }

        @Override
        public void onItemClick2(AdapterView parent, View view, int position, long id) {

        }
    }

    /**
     * OK queues the current clip's stream URL for download, named fileName plus .mp4, and disables
     * the save and share buttons. The dialog is dismissed on any click.
     */
    private class DownloadDialogListener implements CustomDialog.DialogListener {

        @Override
        public void onViewClick(View v) {

            if (v.getId() == ViewIds.dialogOkButton) {
                // When downloader is null, the OK click only closes the dialog.
                if (downloader != null) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmm",
                            Locale.getDefault());
                    String date = formatter.format(currentClip.startOffset);
                    downloader.enqueueDownload(currentClip.streamUrl, getString(StringRes.downloadPositive),
                            fileName + ".mp4", fileName + ".mp4");
                    saveButton.setEnabled(false);
                    shareButton.setEnabled(false);
                }
            }

            downloadDialog.dismiss();
        }

        @Override
        public void onTextChanged2(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged2(CharSequence s, int start, int count,
                                       int after) {
        }

        @Override
        public void afterTextChanged2(Editable s) {

        }

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

        }

        @Override
        public void onItemClick2(AdapterView parent, View view, int position, long id) {

        }
    }

    // Waits before starting playback of the newly selected clip
    private class DelayedRestartThread extends Thread {

        /**
         * Runs off the UI thread after next or previous. It waits 5000 ms, installs a fresh
         * listener and task, clears stopped and plays whatever streamUrl loadClip set last. An
         * interrupted sleep is swallowed, so playback then starts early.
         */
        @Override
        public void run() {

            try {
                Thread.sleep(5000);
            } catch (Exception e) {
            }

            mediaListener = new MediaEventListener();
            progressTask = new ProgressTask();

            mediaView.setListener(mediaListener);

            stopped = false;

            mediaView.play(streamUrl);
            super.run();
        }

    }

    /**
     * Titles the toolbar with fileName, which loadClip fills from the selected clip.
     */
    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.title = fileName;
        return config;
    }

    /**
     * No bottom bar is shown.
     */
    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.layoutClipPlayer;
    }

    /**
     * Reads the clip list and selected index from shared data, falling back to an empty list and
     * -1 when either read throws. With no usable selection it navigates back but still goes on to
     * wire the views.
     */
    @Override
    protected void initViews() {

        try {
            clipList = (List) getData("CLIPDATA");
        } catch (Exception e) {
            clipList = new ArrayList<>();

            TunnelSettings.logError("FragmentCRPlayer", "initRes", "Get Clip data exception:" + e.getMessage());
        }

        try {
            clipIndex = (Integer) getData("SEL_CLIP");
        } catch (Exception e) {
            clipIndex = -1;

            TunnelSettings.logError("FragmentCRPlayer", "initRes", "Get ==> select clip exception:" + e.getMessage());
        }


        // The device id comes from the fragment arguments and is passed to every delete, status
        // and save request.
        deviceId = getArguments().getString("MYDLINKNO");

        if (clipIndex < 0 || clipList.size() <= 0) {
            navigateBack();
        } else {
            loadClip((ClipItem) clipList.get(clipIndex));
        }

        // Registering here, and again in onResume, routes API results to onApiResult.
        playbackService = getDeviceInfo();
        playbackService.addCallback(this);

        seekBar = getContentView().findViewById(ViewIds.seekBar);
        // Touches on the seek bar are consumed so the user cannot seek
        seekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mediaView = getContentView().findViewById(ViewIds.mediaView);
        elapsedText = getContentView().findViewById(ViewIds.elapsedTime);
        remainingText = getContentView().findViewById(ViewIds.remainingTime);
        dateText = (TextView) getContentView().findViewById(ViewIds.clipDate);
        lengthText = (TextView) getContentView().findViewById(ViewIds.clipLength);

        ButtonClickListener buttonListener = new ButtonClickListener();

        downloadButton = getContentView().findViewById(ViewIds.downloadButton);
        downloadButton.setOnClickListener(buttonListener);

        saveButton = getContentView().findViewById(ViewIds.saveButton);
        saveButton.setOnClickListener(buttonListener);

        shareButton = getContentView().findViewById(ViewIds.shareButton);
        shareButton.setOnClickListener(buttonListener);

        nextButton = getContentView().findViewById(ViewIds.nextButton);
        nextButton.setOnClickListener(buttonListener);

        playButton = getContentView().findViewById(ViewIds.playButton);
        playButton.setOnClickListener(buttonListener);

        previousButton = getContentView().findViewById(ViewIds.previousButton);
        previousButton.setOnClickListener(buttonListener);

        favouriteButton = getContentView().findViewById(ViewIds.favouriteButton);
        favouriteButton.setOnClickListener(buttonListener);

        // This relative path is handed to the DownloadController that handles the download
        // dialog's OK action.
        String path = "Download/examplecam/lite/cnvr";
        TunnelSettings.logInfo("FragmentCRPlayer", "init", "download path =>" + path);

        downloader = new DownloadController(getActivity(), path);

        // Three dialogs are built once here: a confirmation wired to ShareDialogListener that
        // deletes the clip, a download confirmation, and a single-button error alert.
        ShareDialogListener locationDialogListener = new ShareDialogListener();
        shareDialog = ((HostActivity) getActivity()).createConfirmDialog(getString(StringRes.dialogTitle),
                getString(StringRes.confirmText), getString(StringRes.deletePositive),
                getString(StringRes.deleteNegative), locationDialogListener, false);

        DownloadDialogListener downloadDialogListener = new DownloadDialogListener();
        downloadDialog = ((HostActivity) getActivity()).createConfirmDialog(getString(StringRes.dialogTitle),
                getString(StringRes.downloadMessage), getString(StringRes.downloadPositive),
                getString(StringRes.downloadNegative), downloadDialogListener, false);

        CancelDialogListener cancelDialogListener = new CancelDialogListener();
        errorDialog = ((HostActivity) getActivity()).createAlertDialog(getString(StringRes.confirmText),
                getString(StringRes.errorMessage), getString(StringRes.errorPositive),
                cancelDialogListener, false);

    }

    /**
     * Used after next increments clipIndex. An index past the end wraps to 0; for example, with 3
     * clips index 3 becomes 0. With an empty list it returns a blank ClipItem and leaves the index
     * alone.
     */
    private ClipItem getCurrentClip() {

        ClipItem currentClip = new ClipItem();

        if (clipList.size() <= 0) {
            return currentClip;
        }
        if (clipIndex >= clipList.size()) {
            clipIndex = 0;
            currentClip = (ClipItem) clipList.get(clipIndex);
        } else {
            currentClip = (ClipItem) clipList.get(clipIndex);
        }
        return currentClip;
    }

    /**
     * Mirror of getCurrentClip for previous: an index below 0 wraps to the last clip, so with 3
     * clips -1 becomes 2. An empty list returns a blank ClipItem.
     */
    private ClipItem getPreviousClip() {

        ClipItem currentClip = new ClipItem();

        if (clipList.size() <= 0) {
            return currentClip;
        }

        if (clipIndex < 0) {
            clipIndex = clipList.size() - 1;
            currentClip = (ClipItem) clipList.get(clipIndex);
        } else {
            currentClip = (ClipItem) clipList.get(clipIndex);
        }
        return currentClip;
    }

    /**
     * Called on the player's duration event. Elapsed shows 0:00, the seek bar goes to 0, and the
     * given duration is formatted exactly as passed.
     */
    private void resetProgress(int duration) {

        elapsedText.setText(formatTime(0));
        remainingText.setText(formatTime(duration));
        seekBar.setProgress(0);
    }

    /**
     * position and duration are divided by 1000 for the labels. For 30000 of 120000, the labels
     * read 0:30 and 1:30 and the bar goes to 25. With a duration of 0 or less, the remaining label
     * shows the elapsed time, and a zero duration leaves the bar unchanged.
     */
    private void updateProgress(int position, int duration) {

        elapsedText.setText(formatTime(position / 1000));

        if (duration <= 0) {
            remainingText.setText(formatTime(position / 1000));
        } else {
            remainingText.setText(formatTime((duration - position) / 1000));
        }

        if (duration != 0) {
            // position * 100 stays inside int range only for positions up to 21,474,836.
            seekBar.setProgress(position * 100 / duration);
        }
    }

    /**
     * Copies the chosen clip's fields into the fragment and retitles the toolbar with the clip
     * name. clipId takes the clip's title field.
     */
    private void loadClip(ClipItem clip) {

        currentClip = clip;
        fileName = currentClip.name;
        streamUrl = currentClip.streamUrl;
        duration = currentClip.duration;
        startOffset = currentClip.startOffset;
        clipOffset = clipOffset;
        clipWidth = currentClip.clipWidth;
        clipStartTime = currentClip.startTime;
        clipEndTime = currentClip.endTime;
        clipId = currentClip.title;

        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.title = fileName;
        setBarConfig(config);
    }

    /**
     * Formats the clip's startOffset and endOffset as millisecond timestamps in the device locale
     * and joins them with " - ".
     */
    private void showClipDates() {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
        String date = formatter.format(currentClip.startOffset) + " - " + formatter.format(currentClip.endOffset);
        dateText.setText(date);
    }

    /**
     * Picks the pause drawable while playing and the play drawable otherwise.
     */
    private void updatePlayButton() {
        if (playing) {
            playButton.setBackgroundResource(DrawableRes.drawablePause);
        } else {
            playButton.setBackgroundResource(DrawableRes.drawablePlay);
        }
    }

    /**
     * Dispatches every button by its view id.
     */
    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v.getId() == ViewIds.downloadButton) {
                downloadDialog.show();
            } else if (v.getId() == ViewIds.saveButton) {
                // Hands the clip's time range, file name and id to ClipSaveFragment, together with
                // SAVE_MODE 2.
                Fragment fragment = new ClipSaveFragment();
                Bundle args = new Bundle();
                args.putString("MydlinkID", deviceId);
                args.putLong("StartTime", clipStartTime);
                args.putLong("EndTime", clipEndTime);
                args.putInt("SAVE_MODE", 2);
                args.putString("FILE_NAME", fileName);
                args.putString("CLIP_ID", clipId);
                fragment.setArguments(args);
                openFragment(fragment, "FragmentSaveFile");
            } else if (v.getId() == ViewIds.shareButton) {
                // Pausing first lets Cancel in the share dialog resume from the same point.
                mediaView.pauseVideo();
                shareDialog.show();
            } else if (v.getId() == ViewIds.nextButton) {
                if (mediaView == null) {
                    return;
                }
                // Setting stopped before stopVideo ends the polling loop. The dialog shown below
                // stays up until a player event or null API response hides it.
                stopped = true;
                mediaView.stopVideo();
                clipIndex++;
                ClipItem currentClip = getCurrentClip();
                loadClip(currentClip);
                setDialogVisible(true, null);
                showClipDates();
                lengthText.setText(formatDuration(currentClip.duration));
                playing = true;
                updatePlayButton();
                DelayedRestartThread thread = new DelayedRestartThread();
                thread.start();
            } else if (v.getId() == ViewIds.playButton) {
                if (mediaView == null) {
                    return;
                }
                // After the stop event, playing is false, so the flip makes it true. A stopped
                // player is then restarted from the start with a fresh listener and task.
                // Otherwise the press resumes or pauses in place.
                playing = !playing;
                updatePlayButton();
                if (stopped) {
                    setDialogVisible(true, null);
                    mediaListener = new MediaEventListener();
                    progressTask = new ProgressTask();
                    mediaView.setListener(mediaListener);
                    stopped = false;
                    mediaView.play(streamUrl);
                } else if (playing) {
                    mediaView.resumeVideo();
                } else {
                    mediaView.pauseVideo();
                }
            } else if (v.getId() == ViewIds.previousButton) {
                if (mediaView == null) {
                    return;
                }
                stopped = true;
                mediaView.stopVideo();
                // Moving below 0 is wrapped to the last clip by getPreviousClip.
                clipIndex--;
                ClipItem currentClip = getPreviousClip();
                loadClip(currentClip);
                setDialogVisible(true, null);
                showClipDates();
                lengthText.setText(formatDuration(currentClip.duration));
                playing = true;
                updatePlayButton();
                DelayedRestartThread thread = new DelayedRestartThread();
                thread.start();
            } else if (v.getId() == ViewIds.favouriteButton) {
                // Toggles loopEnabled, swaps the button drawable and mutes the player while the
                // toggle is on. The media view check guards only the mute call.
                if (!loopEnabled) {
                    loopEnabled = true;
                    v.setBackgroundResource(DrawableRes.drawableLoopOn);
                    if (mediaView != null) {
                        mediaView.setMute(true);
                    }
                } else {
                    loopEnabled = false;
                    v.setBackgroundResource(DrawableRes.drawableLoopOff);
                    if (mediaView != null) {
                        mediaView.setMute(false);
                    }
                }
            }
        }
    }

    /**
     * Sets the player to a file source and shows the dialog that a later player event hides, then
     * starts playback of streamUrl. updateClipStatus is sent only on the first call per instance,
     * because initialized stays true afterwards.
     */
    @Override
    protected void loadData() {

        MediaConfig mediaConfig = new MediaConfig();
        mediaConfig.setSourceType(MediaConfig.SourceType.FILE);
        mediaView.setConfig(mediaConfig);

        setDialogVisible(true, null);

        mediaListener = new MediaEventListener();
        progressTask = new ProgressTask();

        mediaView.setListener(mediaListener);

        stopped = false;

        mediaView.play(streamUrl);
        playing = true;
        updatePlayButton();
        if (!initialized) {
            playbackService.updateClipStatus(deviceId, clipId, fileName, true, 1);
            initialized = true;
        }
        showClipDates();
        lengthText.setText(formatDuration(currentClip.duration));
    }

    /**
     * Stores 3002 under the router's page index key before the normal back navigation.
     */
    @Override
    public void navigateBack() {
        setData(NvrPageRouterFragment.pageIndexKey, 3002);
        super.navigateBack();
    }

    /**
     * Stops playback and the polling loop, and detaches from API results and download events.
     * onResume reattaches both but does not restart the video.
     */
    @Override
    public void onPause() {

        if (mediaView != null) {
            mediaView.stopVideo();
        }

        stopped = true;

        if (playbackService != null) {
            playbackService.removeCallback(this);
        }

        if (downloader != null) {
            downloader.unregister();
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        if (playbackService != null) {
            playbackService.addCallback(this);
        }

        if (downloader != null) {
            downloader.register();
        }

        super.onResume();

    }

    /**
     * Hides the top bar. The four button hooks and onOkClick below are left empty.
     */
    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void onLeftButtonClick() {

    }

    @Override
    protected void onRightButtonClick() {

    }

    @Override
    protected void onLeftButtonClick2() {

    }

    @Override
    protected void onRightButtonClick2() {

    }

    @Override
    protected void onOkClick() {

    }

    /**
     * Takes seconds, so 125 becomes 2:05. Zero and negative values give 0:00.
     */
    public String formatTime(int time) {
        if (time > 0) {
            return String.format("%d:%02d", time / 60, time % 60);
        } else {
            return "0:00";
        }
    }

    /**
     * Splits the value by 60 into a first number labelled with hourUnit and a two-digit remainder
     * labelled with minuteUnit. For example, 90 gives 1, the hour unit, 30 and the minute unit.
     * Zero or less gives 0 and 00 with the units and no spaces.
     */
    public String formatDuration(int time) {
        if (time > 0) {
            return String.format("%d %s %02d %s", time / 60,
                    getResources().getString(StringRes.hourUnit), time % 60,
                    getResources().getString(StringRes.minuteUnit));
        } else {
            return "0" + getResources().getString(StringRes.hourUnit)
                    + "00" + getResources().getString(StringRes.minuteUnit);
        }
    }

}
