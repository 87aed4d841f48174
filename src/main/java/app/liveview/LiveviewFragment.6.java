package app.liveview;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.Decoder.Video.DecoderFactory;
import com.drarano.media.ui.MediaConfig;
import app.audio.TalkError;
import app.audio.TalkListener;
import app.device.CameraInfoSource;
import camera.connection.PlayerController;
import app.device.AudioSettings;
import app.device.CameraDevice;
import dialog.DialogButtons;
import app.dialog.DialogView;
import host.ActivityDialogHost;
import app.host.BottomBarFragment;
import app.nvr.PlaylistManager;
import recording.RecordingStrings;
import res.StringRes;
import res.ViewIds;
import app.tunnel.TunnelListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class LiveviewFragment extends BottomBarFragment implements TunnelListener, View.OnClickListener, MydlinkCamPlayer.CameraPlayerListener, TalkListener {

    protected RelativeLayout.LayoutParams toolbarLayoutParams;
    protected Button actionButton;
    protected MydlinkCamPlayer camPlayer;
    protected PlayerController playerController;
    protected LinearLayout bottomBar;
    protected LinearLayout fullscreenControls;
    protected LinearLayout buttonRowOne;
    protected LinearLayout buttonRowTwo;
    protected CameraDevice device;
    protected ImageView imageView;
    protected CameraInfoSource.CameraCapability deviceState;
    protected SharedPreferences preferences;
    protected DialogView loadingDialog;
    protected DialogButtons activeDialog;
    protected DialogButtons errorDialog;
    protected DialogButtons alertDialog;
    protected DialogButtons connectionDialog;
    protected DialogButtons disconnectDialog;
    protected DialogButtons appDialog;
    protected DialogButtons infoDialog;
    protected String recordingPath;
    protected CountDownTimer countdownTimer;
    private NotificationManager notificationManager;
    protected ImageButton backButton;
    protected ImageButton playButton;
    protected ImageButton fullscreenButton;
    protected ImageButton arrowModeButton;
    protected ImageButton micButton;
    protected HorizontalScrollView scrollView;
    protected ViewFlipper mainFlipper;
    protected RelativeLayout overlayLayout2;
    protected LinearLayout buttonRowThree;
    protected LinearLayout centerPanel;
    /**
     * 300000 ms is 300 s, i.e. 5 minutes.
     */
    protected long hideDelay = 300000L;
    protected boolean timerRunning = false;
    protected boolean needsReconnect = false;
    protected boolean landscapeMode = false;
    protected boolean audioEnabled = false;
    protected boolean finishRequested = false;
    protected boolean connectedFlag = false;
    protected boolean active2 = false;
    protected boolean active = false;
    protected boolean audioMuted = false;
    protected boolean controlsVisible = true;
    protected boolean dialogShown = false;
    protected int errorFlag = 0;
    protected boolean busy = false;
    String audioRawPath = "";
    String audioRawPath2 = "";
    String audioAacPath = "";
    String agentVersion = "";
    String audioPath = "";
    String cameraType = "";
    String cameraUid = "";
    int audioBitDepth = 16;
    private final int disabledValue;
    private final int audioBitrate;
    private final int audioChannels2;
    private boolean autoRefresh;
    private boolean hideControls;
    private boolean muteToggled;
    private boolean presetsLoaded;
    private boolean alarmOn;
    private boolean isHttpsEnabled;
    private boolean pendingRefresh;
    private boolean pendingResume;
    private boolean pendingRestart;
    protected Handler animHandler;
    protected Runnable hideRunnable;

    /**
     * Shows at most one connection-error dialog; a second call while it is showing does nothing.
     * Failures such as a host activity that is not an ActivityDialogHost are logged and swallowed.
     */
    protected void showErrorDialog() {
        try {
            if (this.connectionDialog != null && this.connectionDialog.isShowing()) {
                return;
            }
            this.connectionDialog = ((ActivityDialogHost) this.getActivity()).createDialog(this.getString(StringRes.error_title), this.getString(StringRes.ok), this.getString(StringRes.error_message), new DialogButtons.DialogActionListener() {
                public void onCheckedChange(CompoundButton arg0, boolean arg1) {
                }

                public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                }

                public void onViewClick(View v) {
                    if(v.getId()==ViewIds.ok_button) {
                        connectionDialog.dismiss();
                    }
                }
            }, false);
            this.connectionDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    /**
     * Copies the recording to a file named "<fileName>.mp4" under the Pictures folder on external
     * storage. For example, "clip1" gives a path ending in "clip1.mp4". The source is deleted only
     * after both channels are closed. A missing source does nothing and shows no message. Any
     * exception deletes the temporary recording files and shows a failure toast.
     */
    void copyRecording(String filePath, String fileName) {
        try {
            String toPath = Environment.getExternalStorageDirectory().getPath() + "/Pictures/mydlink/" + fileName + ".mp4";
            // cameraUid is reused here to hold the destination path.
            cameraUid = toPath;
            File src = new File(filePath);
            File dst = new File(toPath);
            if (src.exists()) {
                FileChannel inChannel = new FileInputStream(src).getChannel();
                FileChannel outChannel = new FileOutputStream(dst).getChannel();
                outChannel.transferFrom(inChannel, 0L, inChannel.size());
                inChannel.close();
                outChannel.close();
                src.delete();
                t2(this.getString(RecordingStrings.video_saved) + " : " + toPath);
                // Asks the media scanner to index the new file so it shows up in the gallery.
                this.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(toPath))));
            }
        } catch (Exception e) {
            deleteRecordings();
            showToast(this.getString(RecordingStrings.video_save_failed) + " : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the error and app dialogs first, even when it then returns early because
     * activeDialog is already showing. With close set to true, both the single button and back
     * mark finishRequested and leave the screen.
     */
    protected void showConfirmDialog(String title, String message, final boolean close) {
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            this.errorDialog.dismiss();
        }

        if (this.appDialog != null && this.appDialog.isShowing()) {
            this.appDialog.dismiss();
        }

        if (this.activeDialog != null && this.activeDialog.isShowing()) {
            return;
        }

        this.activeDialog = ((ActivityDialogHost)this.getActivity()).createDialog(this.getString(StringRes.notice_title), title, message, new DialogButtons.DialogActionListener(){
            public void onCheckedChange(CompoundButton arg0, boolean arg1) {
            }

            public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
            }

            public void onViewClick(View arg0) {
                // Only the single button reacts; any other tag is ignored.
                if (Integer.valueOf((Integer)arg0.getTag()).intValue() == DialogButtons.BUTTON_SINGLE) {
                    activeDialog.dismiss();
                    if (close) {
                        LiveviewFragment.this.finishRequested = true;
                        LiveviewFragment.this.navigateBack();
                    }
                }
            }


        },false);
        if (this.busy) {
            this.stopRecording2();
        }
        this.activeDialog.show();
        this.activeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    LiveviewFragment.this.activeDialog.dismiss();
                    if (close) {
                        LiveviewFragment.this.finishRequested = true;
                        LiveviewFragment.this.navigateBack();
                    }
                }
                // Returning true consumes every key, so default cancel never runs and back is
                // handled only by the branch above.
                return true;
            }
        });
    }

    @Override
    protected void onOkClick() {

    }

    /**
     * Posts hideRunnable after 3000 ms. It does not remove an earlier post itself;
     * setControlsVisible clears pending posts before scheduling again.
     */
    protected void scheduleHide() {
        this.animHandler.postDelayed(this.hideRunnable, Long.valueOf(3000));
    }

    /**
     * Every key is consumed, so the dialog closes only through a button, and both buttons turn the
     * mic mode off first. Negative opens the clear-selection page. Positive returns to the
     * previous screen with connectedFlag set when video is ready, otherwise it opens the upgrade
     * page for this device.
     */
    protected void showUpdateDialog() {
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            return;
        }
        this.alertDialog = ((ActivityDialogHost)this.getActivity()).createChoiceDialog(
                this.getString(StringRes.update_notice_title), this.getString(StringRes.update_available_message),
                this.getString(StringRes.update), this.getString(StringRes.skip),
                new DialogButtons.DialogActionListener() {
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }

                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                    }

                    public void onViewClick(View arg0) {
                        if (((Integer)arg0.getTag()).intValue() == DialogButtons.BUTTON_NEGATIVE) {
                            LiveviewFragment.this.setMicMode(false, "");
                            LiveviewFragment.this.alertDialog.dismiss();
                            ((ActivityDialogHost)LiveviewFragment.this.getActivity()).openPage("id_updatedevice_clearselection", null);
                        } else if (((Integer)arg0.getTag()).intValue() == DialogButtons.BUTTON_POSITIVE) {
                            LiveviewFragment.this.setMicMode(false, "");
                            LiveviewFragment.this.alertDialog.dismiss();
                            if (LiveviewFragment.this.isVideoReady()) {
                                LiveviewFragment.this.connectedFlag = true;
                                LiveviewFragment.this.navigateBack();
                            } else {
                                // The device id is turned into a String by concatenation with "".
                                String deviceId = "" + LiveviewFragment.this.device.getDeviceId();
                                ((ActivityDialogHost) LiveviewFragment.this.getActivity()).openPage("id_firmwareupgrade", deviceId);
                            }
                        }
                    }

                }, false);
        this.alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                return true;
            }
        });
        this.alertDialog.show();
    }

    @Override
    protected void onRightButtonClick2() {
    }

    /**
     * The Handler is not stored, so this post cannot be removed. setOverlayVisible(false) runs
     * 3000 ms later even if the controls were shown again. new Handler() needs a thread with a
     * Looper.
     */
    protected void delayHideControls() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LiveviewFragment.this.setOverlayVisible(false);
            }
        }, 3000);
    }

    /**
     * Same shape as showUpdateDialog, except the negative button records the dialog as shown for
     * this device's uid and then applies privacy mode.
     */
    protected void showFirmwareDialog() {
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            return;
        }
        this.errorDialog = ((ActivityDialogHost)this.getActivity()).createChoiceDialog(
                this.getString(StringRes.firmware_update_title), this.getString(StringRes.update_available_message),
                this.getString(StringRes.update), this.getString(StringRes.skip),
                new DialogButtons.DialogActionListener(){
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }

                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                    }

                    public void onViewClick(View arg0) {
                        if (Integer.valueOf(((Integer) arg0.getTag()).intValue()).intValue() == DialogButtons.BUTTON_NEGATIVE) {
                            LiveviewFragment.this.markFirmwareDialogShown(LiveviewFragment.this.device.getUid());
                            LiveviewFragment.this.errorDialog.dismiss();
                            LiveviewFragment.this.applyPrivacyMode();
                        } else if (Integer.valueOf(((Integer) arg0.getTag()).intValue()).intValue() == DialogButtons.BUTTON_POSITIVE) {

                            LiveviewFragment.this.setMicMode(false, "");
                            LiveviewFragment.this.errorDialog.dismiss();
                            if (LiveviewFragment.this.isVideoReady()) {
                                LiveviewFragment.this.connectedFlag = true;
                                LiveviewFragment.this.navigateBack();
                            } else {
                                String deviceId = "" + LiveviewFragment.this.device.getDeviceId();
                                ((ActivityDialogHost) LiveviewFragment.this.getActivity()).openPage("id_firmwareupgrade", deviceId);
                            }
                        }
                    }

                }, false);
        this.errorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                return true;
            }
        });
        this.errorDialog.show();
    }

    /**
     * After 3000 ms this calls setAudioEnabled(false); it does not change control visibility. The
     * post cannot be cancelled.
     */
    protected void delayShowControls() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LiveviewFragment.this.setAudioEnabled(false);
            }
        }, 3000);
    }

    /**
     * The URL under key "Android" is read before the showing check. A cast failure or any other
     * exception is logged and no dialog appears.
     */
    protected void showAppDialog() {
        try {
            final String url = (String) this.getDataManager().getValue("Android");
            if (this.appDialog != null && this.appDialog.isShowing()) {
                return;
            }
            this.appDialog = ((ActivityDialogHost) this.getActivity()).createChoiceDialog(this.getString(StringRes.new_app_title), this.getString(StringRes.new_app_message), this.getString(StringRes.ok), this.getString(StringRes.download), new DialogButtons.DialogActionListener() {
                public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                }

                public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                }

                public void onViewClick(View arg0) {
                    if (((Integer) arg0.getTag()).intValue() == DialogButtons.BUTTON_NEGATIVE) {

                        // Records the dialog as shown for this uid before applying privacy mode.
                        LiveviewFragment.this.markGen2DialogShown(LiveviewFragment.this.device.getUid());
                        LiveviewFragment.this.appDialog.dismiss();
                        LiveviewFragment.this.applyPrivacyMode();
                    } else if (((Integer) arg0.getTag()).intValue() == DialogButtons.BUTTON_POSITIVE) {
                        try {
                            LiveviewFragment.this.appDialog.dismiss();
                            // Parse and start failures, such as no app to handle the URL, are
                            // logged and the dialog stays dismissed.
                            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            LiveviewFragment.this.startActivity(browserIntent);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }, false);
            this.appDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            this.appDialog.show();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Ignored unless active. Talk is stopped and the UI refreshed for every error; only
     * SERVICEBUSY and BADSERVER also show a toast.
     */
    @Override
    public void onError(TalkError error) {
        if(active) {
            playerController.stopTalk(active2);
            updateTalkUi();
            switch (error) {
                case SERVICEBUSY:
                    Toast.makeText(getActivity(), getString(StringRes.service_busy), Toast.LENGTH_LONG).show();
                    break;

                case BADSERVER:
                    Toast.makeText(getActivity(), getString(StringRes.bad_server), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }

        }
    }

    void deleteRecordings() {
        deleteFile(this.audioRawPath);
        deleteFile(this.audioRawPath2);
        deleteFile(this.audioAacPath);
        deleteFile(this.agentVersion);
        deleteFile(this.audioPath);
    }

    /**
     * Missing files are skipped, the result of delete is not checked, and exceptions are logged.
     */
    void deleteFile(String fileName) {
        try {
            File fil = new File(fileName);
            if (fil.exists()) {
                fil.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any pending auto-hide is removed first, so only the new state's timing applies.
     */
    protected void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        animHandler.removeCallbacks(hideRunnable);

        if (visible) {
            // Slides the flipper up from its own height over 500 ms, only when it was gone.
            // setFillAfter keeps the final position.
            if (mainFlipper.getVisibility() == View.GONE) {
                scrollView.setVisibility(View.VISIBLE);
                mainFlipper.setVisibility(View.VISIBLE);
                TranslateAnimation animate = new TranslateAnimation(0, 0, mainFlipper.getHeight(), 0);
                animate.setDuration(500);
                animate.setFillAfter(true);
                mainFlipper.startAnimation(animate);
            }
            // The center panel is visible only while the countdown runs.
            if (timerRunning) {
                centerPanel.setVisibility(View.VISIBLE);
            } else {
                centerPanel.setVisibility(View.INVISIBLE);
            }

            // Pan controls appear only with live video and pan/tilt support. The "arrowmode"
            // preference (default false) chooses the arrow overlay over the player's own pan
            // controls.
            if (isVideoReady()) {
                if(deviceState.panTiltSupported) {
                    boolean useArrows = preferences.getBoolean("arrowmode", false);
                    if (useArrows) {
                        if (overlayLayout2.getVisibility() == View.GONE) {
                            setOverlayVisible(true);
                        }
                    } else {
                        camPlayer.showPanControls();
                    }
                }
                scheduleHide();
            }
        } else {
            // Slides out only while dialogShown or audioMuted is set. showMainPage resets the
            // flipper before it is hidden. The overlay and pan controls are hidden in every case.
            if ((dialogShown || audioMuted) && mainFlipper.getVisibility() == View.VISIBLE) {
                TranslateAnimation animate = new TranslateAnimation(0, 0, 0, mainFlipper.getHeight());
                animate.setDuration(500);
                animate.setFillAfter(true);
                mainFlipper.startAnimation(animate);

                showMainPage();
                mainFlipper.setVisibility(View.GONE);
                scrollView.setVisibility(View.INVISIBLE);
                centerPanel.setVisibility(View.INVISIBLE);
            }
            setOverlayVisible(false);

            camPlayer.hidePanControls();

        }
    }

    /**
     * While recording, back asks for confirmation instead of leaving.
     */
    @Override
    public void onBackKey() {
        if (this.busy) {
            this.confirmStopRecording();
        } else {
            super.onBackKey();
        }
    }

    /**
     * A codec type of 8 selects H264 with position 8; any other value falls back to MJPEG with
     * position 9. Size and streams come from the current playlist entry. The device is set before
     * play.
     */
    public void startStream() {
        MediaConfig mediaConfig = new MediaConfig();
        if (Integer.valueOf(PlaylistManager.getInstance().getCurrent().getCodecType()).intValue() == 8) {
            mediaConfig.setDecoderType(DecoderFactory.CodecType.H264);
            mediaConfig.setPosition(8);
        } else {
            mediaConfig.setDecoderType(DecoderFactory.CodecType.MJPEG);
            mediaConfig.setPosition(9);
        }
        mediaConfig.setSourceType(MediaConfig.SourceType.INPUTSTREAM);
        mediaConfig.setHeight(Integer.valueOf(PlaylistManager.getInstance().getCurrent().getVideoHeight()).intValue());
        mediaConfig.setWidth(Integer.valueOf(PlaylistManager.getInstance().getCurrent().getVideoWidth()).intValue());
        this.camPlayer.setDevice(this.device);
        this.camPlayer.play(mediaConfig, PlaylistManager.getInstance().getInputStream(), PlaylistManager.getInstance().getOutputStream());
    }

    /**
     * Only runs when recordingPath is non-empty. The file names are appended directly, so
     * recordingPath must already end with a separator. The same holds for the names built in
     * deleteH264Files.
     */
    void deleteMediaFiles() {
        try {
            if (this.recordingPath != null && !this.recordingPath.equals("")) {
                this.deleteFile(this.recordingPath + "audio.raw");
                this.deleteFile(this.recordingPath + "audio.wav");
                this.deleteFile(this.recordingPath + "audio.aac");
                this.deleteFile(this.recordingPath + "video.mp4");
                this.deleteH264Files();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    protected void setOverlayVisible(boolean visible) {
        if (visible) {
            overlayLayout2.setVisibility(View.VISIBLE);
        } else {
            overlayLayout2.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only while the global audio setting is on, so repeated calls are harmless.
     */
    @Override
    public void onTalkStopped() {
        if (AudioSettings.isEnabled()) {
            AudioSettings.setEnabled(false);
            updateFullscreenUi();
        }
    }

    /**
     * The player is stopped before the playlist is paused.
     */
    public void stopStream() {
        this.camPlayer.stop();
        PlaylistManager.getInstance().pause();
    }

    void deleteH264Files() {
        try {
            String coursePath = this.recordingPath;
            File localDir = new File(this.recordingPath);
            // listFiles returns null when the path is not a readable directory; then nothing is
            // deleted.
            File filesList[] = localDir.listFiles();
            if (filesList != null) {
                for (int i = 0; i < filesList.length; i++) {
                    String fileName = filesList[i].getName();
                    if (fileName.endsWith(".h264")) {
                        this.deleteFile(coursePath + fileName);
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Error dialog offering option1 and option2 as button labels. The negative button leaves the
     * screen and the positive button calls reconnect. Nothing happens while audioEnabled is true.
     */
    protected void showFailDialog(final String option1, final String option2) {
        if (this.audioEnabled) {
            return;
        }
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            this.errorDialog.dismiss();
        }
        if (this.appDialog != null && this.appDialog.isShowing()) {
            this.appDialog.dismiss();
        }
        // If a dialog is already showing, it is kept. The countdown below then keeps running,
        // because the cancel is never reached.
        if (this.activeDialog != null && this.activeDialog.isShowing()) {
            return;
        }
        // Cancelling the countdown also clears timerRunning, so setControlsVisible keeps the
        // center panel hidden from then on.
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
            this.timerRunning = false;
        }
        this.activeDialog = ((ActivityDialogHost)this.getActivity()).createChoiceDialog(this.getString(StringRes.error_title), this.getString(StringRes.connection_failed_message),
                option1, option2, new DialogButtons.DialogActionListener() {
                    public void onCheckedChange(CompoundButton arg0, boolean arg1) {
                    }

                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                    }

                    public void onViewClick(View arg0) {
                        if (Integer.valueOf(((Integer) arg0.getTag()).intValue()).intValue() == DialogButtons.BUTTON_NEGATIVE) {
                            LiveviewFragment.this.activeDialog.dismiss();
                            LiveviewFragment.this.finishRequested = true;
                            LiveviewFragment.this.navigateBack();
                        } else if (Integer.valueOf(((Integer) arg0.getTag()).intValue()).intValue() == DialogButtons.BUTTON_POSITIVE) {
                            LiveviewFragment.this.activeDialog.dismiss();
                            LiveviewFragment.this.reconnect();
                        }
                    }
                }, false);
        // An active recording is stopped before the modal appears.
        if (this.busy) {
            this.stopRecording2();
        }
        this.activeDialog.show();
        this.activeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back acts like the negative button. Every key is consumed, so the dialog never
                // closes on its own.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    LiveviewFragment.this.activeDialog.dismiss();
                    LiveviewFragment.this.finishRequested = true;
                    LiveviewFragment.this.navigateBack();
                }
                return true;
            }
        });
    }
}
