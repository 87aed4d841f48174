package app.liveview;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import app.R;
import app.tracking.Analytics;
import app.audio.TalkListener;
import app.camera.CameraCommands;
import app.camera.NightModeController;
import app.camera.PtzController;
import app.camera.ViewModeController;
import app.camera.WhiteLightController;
import app.device.Device;
import app.device.PtzPreset;
import app.dialog.CustomDialog;
import app.host.BottomBarFragment;
import app.host.HostFragment;
import app.log.AppLog;
import app.device.Device.CameraCapability;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.CameraSettings;
import app.device.MessageType;
import app.nvr.PlaylistManager;
import app.tunnel.TunnelListener;
import app.widget.PanelHelper;
import camera.connection.PlayerController;
import com.drarano.media.ui.MediaConfig;
import com.drarano.mydlink.fragment.view.BrightessPanel;
import com.drarano.mydlink.fragment.view.ItemListAdapter;
import com.drarano.mydlink.fragment.view.LullabyPanel;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.fragment.view.SpeakerPanel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Live view screen for a camera or NVR. It also listens for tunnel, player and talk events and for
 * clicks on its own views.
 */
public class LiveviewFragment extends BottomBarFragment implements TunnelListener, View.OnClickListener,
        MydlinkCamPlayer.CameraPlayerListener, TalkListener
{
    // Tag used for logging
    static String LOG_TAG = "CamLiveview";
    // 5 minutes in milliseconds
    protected static long idleTimeoutMillis = 300000L;
    protected RelativeLayout babyPanel;
    protected LinearLayout bottomBar4;
    protected LinearLayout controlsPanelG;
    protected LinearLayout controlsPanelF;
    protected LinearLayout controlsPanelE;
    protected LinearLayout buttonRowFour;
    protected Button actionButton;
    protected ListView presetList;
    protected MydlinkCamPlayer camPlayer;
    protected PlayerController recorder;
    protected CameraCommands cameraControl;
    protected PanelHelper panelHelper;
    protected LinearLayout controlBar2;
    protected TextView statusText;
    protected LinearLayout controlBar3;
    protected TextView statusText2;
    protected LinearLayout controlsPanel;
    protected ImageView recordIcon;
    protected ImageView micIcon;
    protected CameraInfo device;
    protected ImageView arrowLeftIcon;
    protected CameraCapability cameraState;
    protected ImageView arrowUpIcon;
    protected Device.CameraCapability deviceState;
    protected ImageView controlIcon;
    protected ImageView arrowDownIcon;
    protected List cameralistdata;
    protected ImageView arrowModeIcon;
    protected SharedPreferences preferences;
    protected ImageView nightModeIcon;
    protected ImageView fullscreenIcon;
    protected CustomDialog listDialog;
    protected CustomDialog modeDialog;
    protected ImageView fullScreenButton;
    protected CustomDialog connectDialog;
    protected String recordingPath;
    protected TextView caminfo;
    // Resolution buttons: 240p, 480p, 720p, 1080p
    protected ImageButton playButton;
    protected ImageButton panDownButton;
    protected ImageButton fullscreenButton;
    protected ImageButton panRightButton;
    protected ImageButton arrowModeOffButton2;
    protected ImageButton arrowModeOnButton2;
    protected ImageButton nightModeLevel3Button;
    protected ImageButton nightModeLevel1Button;
    protected ImageButton nightModeLevel2Button;
    protected ImageButton speakerButton;
    protected ImageButton lullabyButton2;
    protected ViewFlipper controlFlipper;
    protected ImageButton brightnessButton2;
    protected RelativeLayout controlBar;
    protected ImageButton snapshotButton2;
    protected LinearLayout fullscreenControls;
    protected ImageButton alarmButton;
    protected ImageButton nightModeButton1;
    protected LinearLayout babyPanel2;
    protected RelativeLayout overlayLayout2;
    protected LullabyPanel lullabyPanel = null;
    protected SpeakerPanel speakerPanel = null;
    protected BrightessPanel brightnessPanel = null;
    protected boolean overlayVisible = false;
    protected boolean landscapeMode = false;
    protected boolean finishRequested = false;
    protected boolean cameraSwitched = false;
    protected boolean audioMuted = false;
    protected boolean babyCamDetection = false;
    protected boolean inFullScreen = false;
    protected HostFragment.ToolbarConfig toolbarConfig = null;
    protected int savedBottomMargin = 0;
    protected int focusLevel = 0;
    protected int fullscreenMode = 0;
    protected int panelIndex = 0;
    /**
     * Uses the device's default locale, so month names follow the user's language.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());
    private int gridSpan = 1;
    protected boolean busy = false;
    String audioAacPath = "";
    int videoHeight = 480;
    int audioSampleRate = 44100;
    // Completion flags of the PTZ queries, see notifyPtzReady()
    private boolean presetsLoaded;
    private boolean animatePanel;
    private boolean alarmOn;
    private boolean flagT;
    private boolean flagU;
    // Completion flags of the mount type and view mode queries
    private boolean flagV;
    private boolean lullabyOn;
    protected Handler hideHandler;
    protected Runnable hideRunnable;
    protected final PlayerActionHandler uiHandler;
    protected final CountDownHandler countdownHandler;
    protected CameraData cameraSession;

    /**
     * Requests the mount type and view mode when they are not known yet and posts the view mode.
     */
    protected void startLiveview() {
        boolean resp;
        resp = deviceState.viewModeSupported || device.hasFullAccess();

        if (resp) {
        } else {
            // 10 is one of the two values selectViewTab shows with the default icon, so the UI
            // falls back to it without querying the camera.
            cameraState.viewMode = 10;
            uiHandler.sendMessage(uiHandler.obtainMessage(10,
                    MessageType.VIEWMODE));
            return;
        }

        int viewMode = cameraState.viewMode;
        // -1 means the view mode is not known yet. Any other cached value is posted at once
        // without asking the camera.
        if (viewMode != -1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(viewMode,
                    MessageType.VIEWMODE));
            return;
        }
        // Reached only when the view mode is still -1; the mount type is queried along with it,
        // even if it is already known.
        cameraControl.queryMountType(new ViewModeController.MountTypeListener() {
            @Override
            public void onResult(int mountType) {
                flagV = true;
                cameraState.mountType = mountType;
                // The two queries run side by side and either may answer first. Each callback sets
                // its own flag and checks both, so only the second one to arrive posts the view
                // mode, after both mountType and viewMode are stored.
                if (flagV == true && lullabyOn == true) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(cameraState.viewMode,
                            MessageType.VIEWMODE));
                }
            }
        });

        cameraControl.queryViewMode(new ViewModeController.ViewModeListener() {
            @Override
            public void onResult(int viewMode) {
                lullabyOn = true;
                cameraState.viewMode = viewMode;
                if (flagV == true && lullabyOn == true) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(cameraState.viewMode,
                            MessageType.VIEWMODE));
                }
            }
        });
    }

    protected void toggleFullscreen() {
        boolean nowFull = !CameraSettings.isFullscreen();
        CameraSettings.setFullscreen(nowFull);
        updateFullscreenUi();
    }

    /**
     * Handles 1 to 6, -1 and 10. Any other value leaves the selection alone but still enables the
     * controls.
     */
    protected void selectViewTab(int position) {
        switch (position) {
            case 1:
                lullabyButton2.setSelected(true);
                brightnessButton2.setSelected(false);
                snapshotButton2.setSelected(false);
                alarmButton.setSelected(false);
                nightModeButton1.setSelected(false);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_lullaby);
                break;
            case 2:
                lullabyButton2.setSelected(false);
                brightnessButton2.setSelected(true);
                snapshotButton2.setSelected(false);
                alarmButton.setSelected(false);
                nightModeButton1.setSelected(false);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_brightness);
                break;
            case 3:
                lullabyButton2.setSelected(false);
                brightnessButton2.setSelected(false);
                snapshotButton2.setSelected(true);
                alarmButton.setSelected(false);
                nightModeButton1.setSelected(false);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_video_take);
                // Only cases 3 and 6 set snapshotButton2's background. Other cases leave the last
                // one set.
                snapshotButton2.setBackgroundResource(R.drawable.camera_viewmode_previous);
                break;
            case 4:
                lullabyButton2.setSelected(false);
                brightnessButton2.setSelected(false);
                snapshotButton2.setSelected(false);
                alarmButton.setSelected(true);
                nightModeButton1.setSelected(false);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_speaker);
                break;
            case 5:
                lullabyButton2.setSelected(false);
                brightnessButton2.setSelected(false);
                snapshotButton2.setSelected(false);
                alarmButton.setSelected(false);
                nightModeButton1.setSelected(true);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_nightmode);
                break;
            case 6:
                lullabyButton2.setSelected(false);
                brightnessButton2.setSelected(false);
                snapshotButton2.setSelected(true);
                alarmButton.setSelected(false);
                nightModeButton1.setSelected(false);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_speaker_take);
                snapshotButton2.setBackgroundResource(R.drawable.camera_viewmode_previous_alt);
                break;
            case -1:
            case 10:
                lullabyButton2.setSelected(false);
                brightnessButton2.setSelected(false);
                snapshotButton2.setSelected(false);
                alarmButton.setSelected(false);
                nightModeButton1.setSelected(false);
                fullscreenIcon.setBackgroundResource(R.drawable.camera_viewmode_default);
                break;
        }
        setControlsEnabled(true);
    }

    protected void setNightMode(int nightModeLevel) {
        // The buttons show the new level before the camera answers. Controls stay disabled until
        // the buttons are redrawn by applyNightModeButtons.
        applyNightModeButtons(nightModeLevel);
        setControlsEnabled(false);
        setRecordButtonEnabled(false);
        showMainPage();
        scheduleHide();

        // The camera is contacted only when the level changes. If it does not change, the record
        // button comes back right away and the same level is posted, so the NIGHTMODE message is
        // handled in both cases. After a change, the record button is left disabled here.
        if (cameraState.nightMode != nightModeLevel) {
            cameraControl.setNightModeLevel(nightModeLevel, new NightModeController.NightModeLevelCallback() {
                @Override
                public void onResult(int level) {
                    cameraState.nightMode = level;
                    uiHandler.sendMessage(uiHandler.obtainMessage(level,
                            MessageType.NIGHTMODE));
                }
            });
        } else {
            setRecordButtonEnabled(true);
            uiHandler.sendMessage(uiHandler.obtainMessage(nightModeLevel,
                    MessageType.NIGHTMODE));
        }
    }

    protected void updateFullscreenUi() {
        camPlayer.refreshLayout();

        // Leaving fullscreen only deselects the button. controlBar and fullscreenControls are not
        // made visible again here.
        if (CameraSettings.isFullscreen()) {
            fullScreenButton.setSelected(true);
            controlBar.setVisibility(View.GONE);
            fullscreenControls.setVisibility(View.GONE);
        } else {
            fullScreenButton.setSelected(false);
        }
    }

    /**
     * Posts the PTZ init message once all PTZ queries have finished.
     */
    protected void notifyPtzReady() {
        // Five flags are set by the three query pairs in queryPtzSupport: flagU and animatePanel
        // by the position query, flagT by the preset list, alarmOn and presetsLoaded by the span
        // query. flagT, flagU and alarmOn only mark completion, but animatePanel and presetsLoaded
        // carry the query result, so a failed position or span query keeps message 48 from ever
        // being posted.
        if ((alarmOn == true) && (flagT == true) && (flagU == true) &&
                (presetsLoaded == true) && (animatePanel == true)) {
            uiHandler.sendMessage(uiHandler.obtainMessage(48,
                    MessageType.PTZ_ACTION));
        }
    }

    protected void refreshNightMode() {
        boolean resp = deviceState.nightModeSupported || device.hasFullAccess();

        if (resp) {
        } else {
            cameraState.nightMode = 10;
            uiHandler.sendMessage(uiHandler.obtainMessage(10,
                    MessageType.NIGHTMODE));
            return;
        }

        int chosen = cameraState.nightMode;
        if (chosen != -1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(chosen,
                    MessageType.NIGHTMODE));
            return;
        }

        cameraControl.queryNightMode(new NightModeController.NightModeLevelCallback() {
            @Override
            public void onResult(int level) {
                cameraState.nightMode = level;
                uiHandler.sendMessage(uiHandler.obtainMessage(level,
                        MessageType.NIGHTMODE));
            }
        });
    }

    @Override
    protected HostFragment.ToolbarConfig createToolbarConfig() {
        // Without a session, no toolbar config is made. Device types other than NVR and camera get
        // a config with no title.
        if (cameraSession != null) {
            toolbarConfig = new HostFragment.ToolbarConfig();
            toolbarConfig.leftButton = cameraSession.getLeftButton();
            toolbarConfig.rightButton = cameraSession.getRightButton();
            if (cameraSession.getDevice().getDeviceType() == Device.DeviceType.NVR_DEVICE) {
                toolbarConfig.title = cameraSession.getDevice().getModelName();
            } else if (cameraSession.getDevice().getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
                if (cameraSession.isSingleView()) {
                    toolbarConfig.title = cameraSession.getDevice().getDeviceName();
                } else {
                    toolbarConfig.title = getString(R.string.liveview_title);
                    toolbarConfig.iconResId = R.drawable.liveview_title_icon;
                }
            }
            return toolbarConfig;
        }
        return null;
    }

    // Cameras move through the camera commands, NVRs through the playlist manager
    protected void changePtzAction(PtzController.PtzAction action) {
        // Removing and rescheduling restarts the hide timer, so the controls stay up while the
        // user keeps moving the camera.
        hideHandler.removeCallbacks(hideRunnable);
        scheduleHide();
        if (device != null) {
            // Event label example: "ePTZ,<model>,<firmware>".
            String label = "ePTZ," + device.getModelName() + ",";
            String eventLabel = label + device.getFirmwareVersion();
            Analytics.getInstance(getActivity()).sendEvent("Liveview", "ePTZ", eventLabel, 1L);
        }
        // Cameras get the enum action directly. NVRs get a text command through the playlist
        // manager.
        if (device.getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
            cameraControl.sendPtzAction(action, new PtzController.PtzCallback() {
                @Override
                public void onResult(boolean success) {
                    if (!success) {
                        AppLog.log(LOG_TAG, "changePTZAction", "PTZ_ACTION_FAIL!!!");
                    }
                }
            });
            return;
        }
        if (device.getDeviceType() == Device.DeviceType.NVR_DEVICE) {
            String command;
            switch (action) {
                case UPLEFT:
                    command = "UpLeft";
                    break;
                case LEFT:
                    command = "PanLeft";
                    break;
                case UP:
                    command = "TiltUp";
                    break;
                case UPRIGHT:
                    command = "UpRight";
                    break;
                case HOME:
                    command = "Home";
                    break;
                case RIGHT:
                    command = "PanRight";
                    break;
                case DOWNLEFT:
                    command = "DownLeft";
                    break;
                case DOWN:
                    command = "TiltDown";
                    break;
                case DOWNRIGHT:
                    command = "DownRight";
                    break;
                // Actions not listed here send an empty command string.
                default:
                    command = "";
                    break;
            }
            PlaylistManager.getInstance().sendPtzCommand(command);
        }
    }

    protected void applyNightModeButtons(int level) {
        // Levels 1 to 3 select the matching button. Other values leave the buttons as they were,
        // and the controls are enabled in every case.
        switch (level) {
            case 1:
                nightModeLevel3Button.setSelected(false);
                nightModeLevel1Button.setSelected(true);
                nightModeLevel2Button.setSelected(false);
                nightModeIcon.setBackgroundResource(R.drawable.camera_icon_nightmode_level1);
                break;
            case 2:
                nightModeLevel3Button.setSelected(false);
                nightModeLevel1Button.setSelected(false);
                nightModeLevel2Button.setSelected(true);
                nightModeIcon.setBackgroundResource(R.drawable.camera_icon_nightmode_level2);
                break;
            case 3:
                nightModeLevel3Button.setSelected(true);
                nightModeLevel1Button.setSelected(false);
                nightModeLevel2Button.setSelected(false);
                nightModeIcon.setBackgroundResource(R.drawable.camera_icon_nightmode_level3);
                break;
            // -1 and 10 clear all three level buttons and show the plain night mode icon.
            case -1:
            case 10:
                nightModeLevel3Button.setSelected(false);
                nightModeLevel1Button.setSelected(false);
                nightModeLevel2Button.setSelected(false);
                nightModeIcon.setBackgroundResource(R.drawable.camera_icon_nightmode);
                break;
        }
        setControlsEnabled(true);
    }

    protected void changeResolution(Device.Resolution selectedResolution) {
        setResolutionSelection(selectedResolution);
        setControlsEnabled(false);
        setRecordButtonEnabled(false);
        showMainPage();
        scheduleHide();

        Device.Resolution currentResolution = device.getResolution();
        // If the current resolution is null or equals the selected one, the stream is not touched
        // and the controls are re-enabled at once.
        if (currentResolution != null) {
            if (currentResolution != selectedResolution) {
                device.setResolution(selectedResolution);
                // On a real change, the stream restarts and the controls stay disabled when this
                // method returns.
                if (camPlayer != null) {
                    camPlayer.restartStream(false);
                }
                cameraSwitched = true;
                updateFullscreenUi();
                return;
            }
        }
        setControlsEnabled(true);
        setRecordButtonEnabled(true);
    }

    protected void queryPtzSupport() {
        cameralistdata = device.getPtzInfo().getPresets();
        // Without PTZ support or full access, 80 is posted and none of the queries run, so 48 is
        // never posted from here.
        if (!(deviceState.ptzSupported || device.hasFullAccess())) {
            uiHandler.sendMessage(uiHandler.obtainMessage(80,
                    MessageType.PTZ_ACTION));
            return;
        }

        // -1 marks an unknown pan or tilt position. Cached values count as a successful query.
        if (((device.getPtzInfo().getPanPosition() != -1) && (device.getPtzInfo().getTiltPosition() != -1))) {
            flagU = true;
            animatePanel = true;
            notifyPtzReady();
        } else {
            cameraControl.queryPtzPosition(new PtzController.PositionCallback() {
                @Override
                public void onResult(boolean success) {
                    flagU = true;
                    animatePanel = success;
                    notifyPtzReady();
                }
            });
        }

        // presetListReady keeps a successful result, so later calls skip the query. 16 is posted
        // whether or not the query succeeded.
        if (!cameraState.presetListReady) {
            cameraControl.queryPresetList(new PtzController.PresetListCallback() {
                @Override
                public void onResult(boolean success) {
                    flagT = true;
                    cameraState.presetListReady = success;
                    uiHandler.sendMessage(uiHandler.obtainMessage(16, MessageType.PTZ_ACTION));
                    notifyPtzReady();
                }
            });
        } else {
            flagT = true;
            uiHandler.sendMessage(uiHandler.obtainMessage(16, MessageType.PTZ_ACTION));
            notifyPtzReady();
        }

        // The span counts as known only when all four limits differ from -1.
        if ((device.getPtzInfo().getPanMin() != -1)
                && (device.getPtzInfo().getPanMax() != -1) && (device.getPtzInfo().getTiltMin() != -1) && (device.getPtzInfo().getTiltMax() != -1)) {
            alarmOn = true;
            presetsLoaded = true;
            notifyPtzReady();
        } else {
            cameraControl.querySpan(new PtzController.SpanCallback() {
                @Override
                public void onResult(boolean ptzPresetSupported) {
                    alarmOn = true;
                    presetsLoaded = ptzPresetSupported;
                    notifyPtzReady();
                }
            });
        }
    }

    protected void takeSnapshot() {
        if (camPlayer == null) {
            return;
        }

        Date date = new Date();
        SimpleDateFormat formatForDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatForTime = new SimpleDateFormat("HH-mm-ss");
        String dateStr = formatForDate.format(date);
        String timeStr = formatForTime.format(date);
        String camera_name = null;
        String filePath = null;
        // The file name takes the MAC address without colons, or else the device id. For example,
        // MAC AA:BB:CC:DD:EE:FF at 14:05:09 gives "AABBCCDDEEFF_<yyyy-MM-dd>_14-05-09.jpg"
        // appended straight to recordingPath, so recordingPath must end with a separator.
        if (device.hasMacAddress()) {
            camera_name = device.getMacAddress().replaceAll(":", "");
            filePath = recordingPath + camera_name + "_" + dateStr + "_" + timeStr + ".jpg";
        } else {
            camera_name = String.valueOf(device.getDeviceId());
            filePath = recordingPath + camera_name + "_" + dateStr + "_" + timeStr + ".jpg";
        }

        Bitmap pic = camPlayer.captureFrame(filePath, MediaConfig.ImageFormat.JPEG);
        // The path is added to the snapshot list whether or not captureFrame returned a bitmap.
        // Only the posted message differs.
        CameraSettings.getInstance(getActivity()).addSnapshot(filePath);

        if (pic != null)
            uiHandler.sendMessage(uiHandler.obtainMessage(0,
                    MessageType.SNAPSHOT_SUCCESS));
        else
            uiHandler.sendMessage(uiHandler.obtainMessage(0,
                    MessageType.SNAPSHOT_FAIL));
    }

    protected void setupPresetList() {
        cameralistdata = device.getPtzInfo().getPresets();
        // With no presets, the list keeps whatever adapter and click listener it already had.
        if (cameralistdata == null || cameralistdata.size() == 0) {
            return;
        }
        // The adapter gets its own copy. Later changes to the device's preset list do not show
        // until this method runs again.
        List presets = new ArrayList<>();
        presets.addAll(cameralistdata);
        final ItemListAdapter adapter = new ItemListAdapter(getActivity(),
                presets);
        presetList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        presetList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                adapter.clearSelection();
                adapter.setSelectedPosition(position);
                presetList.setItemChecked(position, true);
                // position indexes the copied list handed to the adapter, so list rows and presets
                // line up one to one.
                final int pan = ((PtzPreset) presets.get(position)).getPan();
                final int tilt = ((PtzPreset) presets.get(position)).getTilt();

                // obtainMessage(what, arg1, arg2, obj): 64 goes out with pan in arg1 and tilt in
                // arg2 before the camera is asked to move.
                uiHandler.sendMessage(uiHandler.obtainMessage(64, pan, tilt, MessageType.PTZ_ACTION));
                cameraControl.gotoPreset(pan, tilt, new PtzController.PtzCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // 32 is posted only on success, 20 ms later. The 65 below is posted on
                            // every result.
                            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(
                                    32, MessageType.PTZ_ACTION), 20L);
                        }
                        // Dropping any pending 65 before posting a new one keeps a single 65 in
                        // the queue. After quick taps on several presets, it fires 2000 ms after
                        // the last gotoPreset result.
                        uiHandler.removeMessages(65);
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(
                                65, MessageType.PTZ_ACTION), 2000L);
                    }
                });
                initDeviceList();
            }
        });
    }

    protected void toggleAudio() {
        boolean changed = false;
        changed = !CameraSettings.isMuted();
        CameraSettings.setMuted(changed);
        // The mute setting is stored even when no recorder exists. audioMuted is then read back
        // from the stored setting.
        if (recorder != null) {
            recorder.setMute(changed);
        }

        updateMicIcon();
        audioMuted = CameraSettings.isMuted();
    }

    protected void refreshArrowMode() {
        boolean arrowkey = preferences.getBoolean("arrowmode", false);
        if (arrowkey) {
            arrowModeOffButton2.setSelected(false);
            arrowModeOnButton2.setSelected(true);
            arrowModeIcon.setBackgroundResource(R.drawable.camera_icon_arrow_on);
            setTalkButtonEnabled(true);
        } else {
            arrowModeOffButton2.setSelected(true);
            arrowModeOnButton2.setSelected(false);
            arrowModeIcon.setBackgroundResource(R.drawable.camera_icon_arrow_off);
            setTalkButtonEnabled(true);
        }
    }

    @Override
    protected int getLayoutId() {
        // A single-view session uses the top layout. Every other case, including no session, uses
        // the full one.
        if (cameraSession != null && cameraSession.isSingleView()) {
            return R.layout.fragment_liveview_top;
        }
        return R.layout.fragment_liveview;
    }

    protected void setPtzActive(boolean activate) {
        // Only ptzMode 1 switches between PTZ mode and reset. Other modes ignore the call.
        if (cameraState.ptzMode != 1) {
            return;
        }

        if (activate) {
            startPtzMode();
        } else {
            resetState();
        }
    }

    // The snapshot control is only offered for H264 streams
    protected void updateSnapshotVisibility() {
        String scaleType = getDeviceName();
        boolean valid = scaleType.equals("H264");
        // Alpha 102 of 255 dims the icon to about 40 percent, though an invalid type also hides it
        // below.
        recordIcon.getBackground().setAlpha(valid ? 255 : 102);
        recordIcon.setEnabled(valid ? true : false);
        if (valid) {
            recordIcon.setVisibility(View.VISIBLE);
        } else {
            recordIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void navigateBack() {
        // In fullscreen, back first leaves fullscreen unless a finish was requested.
        if (inFullScreen && (finishRequested == false)) {
            toggleFullScreen();
        } else {
            AppLog.log(LOG_TAG, "goBack", "start");
            landscapeMode = true;
            exitWithReason(true, "");
            stopAllResources();
            // Without finishRequested, leaving the screen is left to readyToDestroy, which calls
            // super.navigateBack.
            if (finishRequested) {
                super.navigateBack();
            }
        }
    }

    protected void setWhiteLightMode(int mode) {
        setWhiteLightSelection(mode);
        setControlsEnabled(false);
        setRecordButtonEnabled(false);
        showMainPage();
        scheduleHide();

        // Same pattern as setNightMode: only a changed mode reaches the camera. An unchanged mode
        // re-enables recording and posts at once.
        if (cameraState.whiteLight != mode) {
            cameraControl.setWhiteLight(mode, new WhiteLightController.WhiteLightListener() {
                @Override
                public void onResult(int level) {
                    cameraState.whiteLight = level;
                    uiHandler.sendMessage(uiHandler.obtainMessage(level,
                            MessageType.WHITELIGHT));
                }
            });
            return;
        } else {
            setRecordButtonEnabled(true);
            uiHandler.sendMessage(uiHandler.obtainMessage(mode, MessageType.WHITELIGHT));
        }
    }

    protected void showResolutionButtons() {
        // All four buttons are hidden first. A null device leaves them all hidden, and a null
        // resolution list shows only the 240p button.
        playButton.setVisibility(View.GONE);
        panDownButton.setVisibility(View.GONE);
        fullscreenButton.setVisibility(View.GONE);
        panRightButton.setVisibility(View.GONE);

        if (device != null) {
            List avaResis = device.getSupportedResolutions();
            if (avaResis == null) {
                playButton.setVisibility(View.VISIBLE);
                return;
            } else {
                if (avaResis.contains(Device.Resolution.P240)) {
                    playButton.setVisibility(View.VISIBLE);
                }
                if (avaResis.contains(Device.Resolution.P480)) {
                    panDownButton.setVisibility(View.VISIBLE);
                }
                if (avaResis.contains(Device.Resolution.P720)) {
                    fullscreenButton.setVisibility(View.VISIBLE);
                }
                if (avaResis.contains(Device.Resolution.P1080)) {
                    panRightButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void readyToDestroy() {
        AppLog.log(LOG_TAG, "readyToDestroy", "start");
        super.navigateBack();
    }

    protected void setResolutionSelection(Device.Resolution selectedResolution) {
        Device.Resolution res = selectedResolution;

        // A null resolution is drawn as 240p.
        if (res == null) {
            res = Device.Resolution.P240;
        }

        switch (res) {
            case P240:
                playButton.setSelected(true);
                panDownButton.setSelected(false);
                fullscreenButton.setSelected(false);
                panRightButton.setSelected(false);
                // With gridSpan 1, the first icon set is used for 240p and 480p. 720p and 1080p
                // have a single icon.
                if (gridSpan == 1) {
                    controlIcon.setBackgroundResource(R.drawable.camera_icon_quality_240p);
                } else {
                    controlIcon.setBackgroundResource(R.drawable.camera_icon_quality2_240p);
                }
                break;
            case P480:
                playButton.setSelected(false);
                panDownButton.setSelected(true);
                fullscreenButton.setSelected(false);
                panRightButton.setSelected(false);
                if (gridSpan == 1) {
                    controlIcon.setBackgroundResource(R.drawable.camera_icon_quality_480p);
                } else {
                    controlIcon.setBackgroundResource(R.drawable.camera_icon_quality2_480p);
                }
                break;
            case P720:
                playButton.setSelected(false);
                panDownButton.setSelected(false);
                fullscreenButton.setSelected(true);
                panRightButton.setSelected(false);
                controlIcon.setBackgroundResource(R.drawable.camera_icon_quality_720p);
                break;
            case P1080:
                playButton.setSelected(false);
                panDownButton.setSelected(false);
                fullscreenButton.setSelected(false);
                panRightButton.setSelected(true);
                controlIcon.setBackgroundResource(R.drawable.camera_icon_quality_1080p);
                break;
        }
    }
}
