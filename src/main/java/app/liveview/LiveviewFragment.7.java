package app.liveview;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.analytics.AnalyticsHelper;
import app.audio.TalkListener;
import camera.CameraApi;
import app.camera.PtzController;
import app.device.CameraInfoSource;
import camera.connection.ComponentRegistry;
import dialog.DialogButtons;
import app.rentefen.EventListener2;
import app.host.BottomBarFragment;
import app.host.HostActivity;
import app.device.AudioSettings;
import app.device.CameraData;
import app.device.CameraDevice;
import app.device.RecordSettings;
import app.net.ServerConfig;
import res.IntegerIds;
import res.StringRes;
import res.ViewIds;
import app.tunnel.TunnelListener;
import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.common.DeviceUtils;
import com.drarano.mydlink.fragment.view.BrightessPanel;
import com.drarano.mydlink.fragment.view.LullabyPanel;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.fragment.view.SpeakerPanel;
import java.util.List;

/**
 * Live view screen for one camera. Every icon, panel and PTZ-button click goes through onClick,
 * and the class also takes tunnel, player and talk events.
 */
public class LiveviewFragment extends BottomBarFragment implements TunnelListener, View.OnClickListener, MydlinkCamPlayer.CameraPlayerListener, TalkListener {
    protected ViewFlipper mainFlipper;
    protected HorizontalScrollView scrollView;
    protected ViewFlipper controlFlipper;
    protected RelativeLayout overlayLayout2;
    protected LinearLayout fullscreenControls;
    protected LinearLayout centerPanel;
    protected LinearLayout controlBar;
    protected LinearLayout bottomBar4;
    protected LinearLayout controlsPanelF;
    protected LinearLayout controlsPanelG;
    protected LinearLayout controlsPanelE;
    protected ListView presetList;
    protected LullabyPanel lullabyPanel = null;
    protected SpeakerPanel speakerPanel = null;
    protected BrightessPanel brightnessPanel = null;
    protected LinearLayout buttonRowOne;
    protected LinearLayout buttonRowTwo;
    protected LinearLayout buttonRowThree;
    protected LinearLayout buttonRowFour;
    protected LinearLayout bottomBar3;
    protected ImageView arrowUpIcon;
    protected ImageView arrowDownIcon;
    protected ImageView controlIcon;
    protected ImageView micIcon;
    protected ImageView speakerIcon;
    protected ImageView alarmIcon;
    protected ImageView arrowModeIcon;
    protected ImageView lullabyIcon;
    protected ImageView nightIcon;
    protected ImageView lightModeIcon;
    protected ImageView fullscreenIcon;
    protected ImageView brightnessIcon;
    protected ImageView fullScreenButton;
    protected ImageView fullscreenIcon2;
    protected ImageView hintIcon;
    protected TextView titleText;
    protected TextView statusText2;
    protected ImageView alarmIcon2;
    protected Button fourthButton;
    protected Button recordButton;
    protected Button snapshotButton;
    protected Button cameraButton;
    protected Button homeButton;
    protected Button lullabyButton;
    protected Button brightnessButton;
    protected Button actionButton;
    protected Button downRightButton;
    protected MediaView mediaView;
    protected MydlinkCamPlayer camPlayer;
    protected LinearLayout babyPanel2;
    protected RelativeLayout overlayLayout3;
    protected RelativeLayout babyPanel;
    protected RelativeLayout lightPanel;
    protected LinearLayout overlayLayout;
    protected LinearLayout bottomBar2;
    protected TextView statusText;
    protected TextView subStatusText;
    protected ImageView recordIcon;
    protected RelativeLayout.LayoutParams controlBarParams;
    protected FrameLayout.LayoutParams bottomLayoutParams;
    protected FrameLayout.LayoutParams lightPanelParams;
    protected Runnable scrollRunnable;
    protected RelativeLayout bottomContainer;
    protected SharedPreferences preferences;
    protected final PlayerActionHandler uiHandler;
    private NotificationManager notificationManager;
    protected EventListener2 deviceEventListener;

    protected CameraData cameraSession;

    protected CameraDevice device;
    protected RecordSettings cameraState;
    protected CameraApi cameraControl;
    protected DialogButtons cameraDataHolder;
    protected DialogButtons lullabySetting;
    protected ServerConfig.Protocol serverProtocol;

    protected boolean timerRunning = false;
    protected boolean dialogShown = false;
    protected boolean audioEnabled = false;
    protected boolean finishRequested = false;
    protected boolean cameraSwitched = false;
    protected boolean isSnapshotting = false;
    protected boolean isDualStream = false;
    protected boolean connectedFlag = false;
    protected boolean controlsVisible = true;
    protected boolean cameraOffline = false;

    protected int savedBottomMargin = 0;
    protected int indentation = 0;
    protected int focusLevel = 0;
    protected int fullscreenMode = 0;
    protected int bottomMarginSaved = 0;
    /**
     * Stays 1 until onCreateView reads the real value from resources.
     */
    private int gridSpan = 1;
    protected boolean busy = false;
    protected long recordedSeconds = 0L;
    String audioRawPath = "";
    String agentVersion = "";
    int videoWidth = 320;
    int audioSampleRate = 44100;
    private boolean autoRefresh;
    private boolean hideControls;
    private boolean ptzAutoEnabled;
    private boolean hasTunnelError;
    private boolean animatePanel;
    private boolean alarmOn;
    private boolean overlayShown;

    @Override
    public void onClick(final View view) {
        // Clicks are ignored while the bottom panel flipper is hidden
        if (mainFlipper.getVisibility() == View.GONE) {
            return;
        }

        // Each branch below matches one view id. Ids not listed fall through, and the click does
        // nothing.
        final int id = view.getId();

        if (id == ViewIds.arrowUpIcon) {
            toggleAudio();
            return;
        }

        if (id == ViewIds.speakerIcon) {
            // The speaker, brightness and lullaby panels need a camera component registered for
            // the device uid. Without a session, device, uid or registry entry, the click is
            // dropped and no panel or icon changes.
            if (cameraSession == null || cameraSession.getDevice() == null || cameraSession.getDevice().getUid() == null) {
                return;
            }
            // The lookup result overwrites cameraControl, so a failed lookup leaves it null rather
            // than keeping an earlier component.
            this.cameraControl = ComponentRegistry.getInstance().get(this.cameraSession.getDevice().getUid());
            if (this.cameraControl == null) {
                 return;
            }
            // The panel is bound to the session before its flipper child is shown, so it has data
            // when it appears.
            this.speakerPanel.setup(this.cameraSession, this.serverProtocol);
            // All six toolbar icons are cleared, so none stays highlighted while a mainFlipper
            // panel is open.
            this.resetControlState();
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            this.toggleBottomPanel(true);
            // mainFlipper children as used here: 1 after setupPresetList, 2 after binding
            // lullabyPanel, 3 holds the button rows, 4 after binding speakerPanel, 5 after
            // initializing brightnessPanel. Reordering the layout children breaks these indices.
            this.mainFlipper.setDisplayedChild(4);
        } else if (id == ViewIds.alarmIcon) {
            // Same guard as the speaker branch. Nothing changes unless a component is registered
            // for the uid.
            if (cameraSession == null || cameraSession.getDevice() == null || cameraSession.getDevice().getUid() == null) {
                 return;
            }
            this.cameraControl = ComponentRegistry.getInstance().get(this.cameraSession.getDevice().getUid());
            if (this.cameraControl == null) {
                return;
            }
            this.brightnessPanel.initialize(this.cameraSession, this.serverProtocol);
            this.resetControlState();
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(5);
        } else if (id == ViewIds.arrowDownIcon) {
            this.takeSnapshot();
        } else if (id == ViewIds.controlIcon) {
            // A second tap on the selected icon closes its controls instead of reopening them,
            // then schedules the hide.
            if (this.controlIcon.isSelected()) {
                resetControlState();
                this.scheduleHide();
                return;
            }
            this.controlIcon.setSelected(true);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            // With no device or no resolution list, nothing opens, though the icon is already
            // marked selected.
            final List resolutionList = this.device != null ? this.device.getResolutionList() : null;
            if (resolutionList != null) {
                // A single resolution leaves nothing to choose, so the picker is not shown.
                if (resolutionList.size() < 2) {
                    return;
                }
                this.showResolutionButtons();
                // The buttons are shown first and then the device's current resolution is marked,
                // so the marked button is visible.
                this.setResolutionSelection(this.device.getCurrentResolution());
                // The in-player controlFlipper is used only when the stream has loaded and the
                // camera is online. Otherwise the same choices appear as a button row in
                // mainFlipper child 3. The non-null checks used in the panel branches are not
                // repeated in these branches.
                if (!this.cameraSession.isLoading() && !this.cameraOffline) {
                    this.showControlFlipper(true);
                    // controlFlipper child per icon: 1 controlIcon, 2 lightModeIcon, 3
                    // fullscreenIcon, 4 brightnessIcon, 5 arrowModeIcon. In the fallback, these
                    // map to row one, row three, bottomBar3, row four and row two.
                    this.controlFlipper.setDisplayedChild(1);
                    return;
                }
                this.toggleBottomPanel(true);
                this.mainFlipper.setDisplayedChild(3);
                // setVisibility(0) is View.VISIBLE. Exactly one of the five rows is left visible
                // in each fallback.
                this.buttonRowOne.setVisibility(0);
                this.buttonRowTwo.setVisibility(View.GONE);
                this.buttonRowThree.setVisibility(View.GONE);
                this.bottomBar3.setVisibility(View.GONE);
                this.buttonRowFour.setVisibility(View.GONE);
            }
        } else if (id == ViewIds.micIcon) {
            if (cameraSession == null || cameraSession.getDevice() == null || cameraSession.getDevice().getUid() == null) {
                return;
            }
            this.cameraControl = ComponentRegistry.getInstance().get(this.cameraSession.getDevice().getUid());
            if (this.cameraControl == null) {
                return;
            }
            this.lullabyPanel.bind(this.cameraSession, this.serverProtocol);
            this.resetControlState();
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(2);
        } else if (id == ViewIds.arrowModeIcon) {
            if (this.arrowModeIcon.isSelected()) {
                resetControlState();
                this.scheduleHide();
                return;
            }
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(true);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            if (!this.cameraSession.isLoading() && !this.cameraOffline) {
                this.showControlFlipper(true);
                this.controlFlipper.setDisplayedChild(5);
                return;
            }
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(3);
            this.buttonRowOne.setVisibility(View.GONE);
            this.buttonRowTwo.setVisibility(0);
            this.buttonRowThree.setVisibility(View.GONE);
            this.bottomBar3.setVisibility(View.GONE);
            this.buttonRowFour.setVisibility(View.GONE);
        } else if (id == ViewIds.lullabyIcon) {
            this.resetControlState();
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(true);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            this.setupPresetList();
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(1);
        } else if (id == ViewIds.nightIcon) {
            // The night icon toggles on its own and leaves the other icons' selection alone. Its
            // new state is passed straight to setPtzActive.
            if (this.nightIcon.isSelected()) {
                this.nightIcon.setSelected(false);
            } else {
                this.nightIcon.setSelected(true);
            }
            this.setPtzActive(this.nightIcon.isSelected());
        } else if (id == ViewIds.lightModeIcon) {
            if (this.lightModeIcon.isSelected()) {
                this.resetControlState();
                this.scheduleHide();
                return;
            }
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(true);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(false);
            if (!this.cameraSession.isLoading() && !this.cameraOffline) {
                this.showControlFlipper(true);
                this.controlFlipper.setDisplayedChild(2);
                return;
            }
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(3);
            this.buttonRowOne.setVisibility(View.GONE);
            this.buttonRowTwo.setVisibility(View.GONE);
            this.buttonRowThree.setVisibility(0);
            this.bottomBar3.setVisibility(View.GONE);
            this.buttonRowFour.setVisibility(View.GONE);
        } else if (id == ViewIds.fullscreenIcon) {
            if (this.fullscreenIcon.isSelected()) {
                this.resetControlState();
                this.scheduleHide();
                return;
            }
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(true);
            this.brightnessIcon.setSelected(false);
            if (!this.cameraSession.isLoading() && !this.cameraOffline) {
                this.showControlFlipper(true);
                this.controlFlipper.setDisplayedChild(3);
                return;
            }
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(3);
            this.buttonRowOne.setVisibility(View.GONE);
            this.buttonRowTwo.setVisibility(View.GONE);
            this.buttonRowThree.setVisibility(View.GONE);
            this.bottomBar3.setVisibility(0);
            this.buttonRowFour.setVisibility(View.GONE);
        } else if (id == ViewIds.brightnessIcon) {
            if (this.brightnessIcon.isSelected()) {
                this.resetControlState();
                this.scheduleHide();
                return;
            }
            this.controlIcon.setSelected(false);
            this.arrowModeIcon.setSelected(false);
            this.lullabyIcon.setSelected(false);
            this.lightModeIcon.setSelected(false);
            this.fullscreenIcon.setSelected(false);
            this.brightnessIcon.setSelected(true);
            if (!this.cameraSession.isLoading() && !this.cameraOffline) {
                this.showControlFlipper(true);
                this.controlFlipper.setDisplayedChild(4);
                return;
            }
            this.toggleBottomPanel(true);
            this.mainFlipper.setDisplayedChild(3);
            this.buttonRowOne.setVisibility(View.GONE);
            this.buttonRowTwo.setVisibility(View.GONE);
            this.buttonRowThree.setVisibility(View.GONE);
            this.bottomBar3.setVisibility(View.GONE);
            this.buttonRowFour.setVisibility(0);
        } else if (id == ViewIds.fullScreenButton) {
            this.toggleFullScreen();
        } else if (id == ViewIds.fullscreenIcon2) {
            this.toggleFullscreen();
        } else if (id == ViewIds.hintIcon) {
            Toast.makeText(this.getActivity(), StringRes.hintText, Toast.LENGTH_LONG).show();
        } else if (id == ViewIds.recordIcon) {
            // busy marks an active recording, so a tap while busy stops it rather than starting
            // another.
            if (this.busy) {
                this.stopRecording();
            } else {
                AnalyticsHelper.getElapsedMillis();
                // Under 200 ms by AnalyticsHelper's elapsed clock, an error dialog is shown and no
                // recording is started.
                if (AnalyticsHelper.getElapsedMillis() < 200L) {
                    this.showErrorDialog();
                }
                else {
                    // Controls are disabled before startRecord. onConfigurationChanged re-applies
                    // this for as long as busy is set.
                    this.setControlsEnabled(false);
                    this.startRecord();
                }
            }
        } else if (id == ViewIds.controlBar || id == ViewIds.bottomBar4 || id == ViewIds.controlsPanelE || id == ViewIds.controlsPanelF || id == ViewIds.controlsPanelG) {
            // controlBar opens the device list. The other four containers return to the main page
            // and schedule the hide.
            if (id == ViewIds.controlBar) {
                this.initDeviceList();
            } else {
                this.showMainPage();
                this.scheduleHide();
            }
        } else if (id == ViewIds.resolution240) {
            this.changeResolution(CameraInfoSource.Resolution.P240);
        } else if (id == ViewIds.resolution480) {
            this.changeResolution(CameraInfoSource.Resolution.P480);
        } else if (id == ViewIds.resolution720) {
            this.changeResolution(CameraInfoSource.Resolution.P720);
        } else if (id == ViewIds.resolution1080) {
            this.changeResolution(CameraInfoSource.Resolution.P1080);
        } else if (id == ViewIds.arrowModeOff) {
            // commit() writes synchronously, so "arrowmode" is stored before refreshArrowMode and
            // the player update run. Both arrow-mode buttons then return to the main page.
            this.preferences.edit().putBoolean("arrowmode", false).commit();
            this.refreshArrowMode();
            this.setOverlayVisible(false);
            this.camPlayer.disableArrowMode();
            this.showMainPage();
            this.scheduleHide();
        } else if (id == ViewIds.arrowModeOn) {
            this.preferences.edit().putBoolean("arrowmode", true).commit();
            this.refreshArrowMode();
            this.setOverlayVisible(true);
            this.camPlayer.enableArrowMode();
            this.showMainPage();
            this.scheduleHide();
        } else if (id == ViewIds.nightMode3) {
            // Each button passes its own mode number, 1 to 3. The order of the branches has no
            // effect.
            this.setNightMode(3);
        } else if (id == ViewIds.nightMode1) {
            this.setNightMode(1);
        } else if (id == ViewIds.nightMode2) {
            this.setNightMode(2);
        } else if (id == ViewIds.whiteLight3) {
            this.setWhiteLightMode(3);
        } else if (id == ViewIds.whiteLight1) {
            this.setWhiteLightMode(1);
        } else if (id == ViewIds.whiteLight2) {
            this.setWhiteLightMode(2);
        } else if (id == ViewIds.viewMode1) {
            this.setViewMode(1);
        } else if (id == ViewIds.viewMode2) {
            this.setViewMode(2);
        } else if (id == ViewIds.viewMode3) {
            // viewMode3 sends 6 instead of 3 when the record settings' viewModeVariant is 1. For
            // example, a variant of 1 yields setViewMode(6), and any other variant yields
            // setViewMode(3).
            if (this.cameraState.viewModeVariant == 1) {
                this.setViewMode(6);
            } else {
                this.setViewMode(3);
            }
        } else if (id == ViewIds.viewMode4) {
            this.setViewMode(4);
        } else if (id == ViewIds.viewMode5) {
            this.setViewMode(5);
        } else if (id == ViewIds.alarmIcon2) {
            ((HostActivity)this.getActivity()).putData("id_binddevice", null);
        } else if (id == ViewIds.ptzUpLeft) {
            // Each of the nine PTZ buttons sends one direction, with HOME sent as a direction like
            // the others.
            this.sendPtzAction(PtzController.Direction.UPLEFT);
        } else if (id == ViewIds.ptzUp) {
            this.sendPtzAction(PtzController.Direction.UP);
        } else if (id == ViewIds.ptzUpRight) {
            this.sendPtzAction(PtzController.Direction.UPRIGHT);
        } else if (id == ViewIds.ptzLeft) {
            this.sendPtzAction(PtzController.Direction.LEFT);
        } else if (id == ViewIds.ptzHome) {
            this.sendPtzAction(PtzController.Direction.HOME);
        } else if (id == ViewIds.ptzRight) {
            this.sendPtzAction(PtzController.Direction.RIGHT);
        } else if (id == ViewIds.ptzDownLeft) {
            this.sendPtzAction(PtzController.Direction.DOWNLEFT);
        } else if (id == ViewIds.ptzDown) {
            this.sendPtzAction(PtzController.Direction.DOWN);
        } else if (id == ViewIds.ptzDownRight) {
            this.sendPtzAction(PtzController.Direction.DOWNRIGHT);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Layout is adjusted only for a session that has finished loading. With no session or
        // while loading, only the superclass handles the change.
        if (this.cameraSession != null && !this.cameraSession.isLoading()) {
            // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. Landscape enters fullscreen,
            // and any other orientation leaves it.
            if (configuration.orientation == 2) {
                this.enterFullscreen();
            } else {
                this.exitFullscreen();
            }
            // The player view is refreshed only when a device is bound.
            if (this.device != null) {
                this.camPlayer.refreshView();
            }
            // During a recording, controls stay disabled across rotation and bottomBar2 is
            // realigned.
            if (this.busy) {
                this.setControlsEnabled(false);
                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.bottomBar2.getLayoutParams();
                if (configuration.orientation == 2) {
                    // Gravity 5 is Gravity.RIGHT for landscape. Gravity 1 is
                    // Gravity.CENTER_HORIZONTAL for other orientations. The params are re-set so
                    // the change takes effect.
                    layoutParams.gravity = 5;
                } else {
                    layoutParams.gravity = 1;
                }
                this.bottomBar2.setLayoutParams(layoutParams);
            } else {
                this.setControlsEnabled(true);
            }
            // hideControls re-applies the recording controls after the layout switch.
            if (this.hideControls) {
                this.setRecordingControls(true);
            }
            // When autoRefresh is false, the mic icon is disabled again after rotation.
            if (!this.autoRefresh) {
                this.setMicIconEnabled(false);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Here a non-null session is assumed to have a device and capability. Output follows the
        // stored per-uid two-way setting only when both audio and two-way audio are supported.
        // Otherwise the stored setting is reset to false and output is turned off.
        if (this.cameraSession != null) {
            final boolean twoWayAudioEnabled = DeviceUtils.isTwoWayAudioEnabled(this.getActivity(), this.cameraSession.getDevice().getUid());
            final CameraInfoSource.CameraCapability capability = this.cameraSession.getDevice().getCapability();
            if (capability.audioSupported && capability.twoWayAudioSupported) {
                this.cameraSession.getDevice().setAudioOutput(twoWayAudioEnabled);
            }
            else {
                DeviceUtils.setTwoWayAudioEnabled(this.getActivity(), this.cameraSession.getDevice().getUid(), false);
                this.cameraSession.getDevice().setAudioOutput(false);
            }
        }
        // Reset on each view creation, so a tunnel error from an earlier view does not carry over.
        this.hasTunnelError = false;
        // The session is stored under "id_camera_data" before super.onCreateView runs.
        this.setData("id_camera_data", this.cameraSession);
        final View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        // getContentView() is used only after super.onCreateView has returned.
        this.setStatusText(true, this.getString(StringRes.statusTitle));
        // Integer resource read per view creation, so it can differ by configuration.
        this.gridSpan = this.getResources().getInteger(IntegerIds.gridSpan);
        this.bottomContainer = (RelativeLayout)this.getContentView().findViewById(ViewIds.bottomContainer);
        this.mainFlipper = (ViewFlipper)this.getContentView().findViewById(ViewIds.mainFlipper);
        this.scrollView = (HorizontalScrollView)this.getContentView().findViewById(ViewIds.scrollView);
        this.controlFlipper = (ViewFlipper)this.getContentView().findViewById(ViewIds.controlFlipper);
        this.overlayLayout2 = (RelativeLayout)this.getContentView().findViewById(ViewIds.overlayLayout2);
        this.fullscreenControls = (LinearLayout)this.getContentView().findViewById(ViewIds.fullscreenControls);
        this.centerPanel = (LinearLayout)this.getContentView().findViewById(ViewIds.centerPanel);
        this.controlBar = (LinearLayout)this.getContentView().findViewById(ViewIds.controlBar);
        this.bottomBar4 = (LinearLayout)this.getContentView().findViewById(ViewIds.bottomBar4);
        this.controlsPanelF = (LinearLayout)this.getContentView().findViewById(ViewIds.controlsPanelF);
        this.controlsPanelG = (LinearLayout)this.getContentView().findViewById(ViewIds.controlsPanelG);
        this.controlsPanelE = (LinearLayout)this.getContentView().findViewById(ViewIds.controlsPanelE);
        this.presetList = (ListView)this.getContentView().findViewById(ViewIds.presetList);
        this.lullabyPanel = (LullabyPanel)this.getContentView().findViewById(ViewIds.lullabyPanel);
        this.speakerPanel = (SpeakerPanel)this.getContentView().findViewById(ViewIds.speakerPanel);
        this.brightnessPanel = (BrightessPanel)this.getContentView().findViewById(ViewIds.brightnessPanel);
        this.buttonRowOne = (LinearLayout)this.getContentView().findViewById(ViewIds.buttonRowOne);
        this.buttonRowTwo = (LinearLayout)this.getContentView().findViewById(ViewIds.buttonRowTwo);
        this.buttonRowThree = (LinearLayout)this.getContentView().findViewById(ViewIds.buttonRowThree);
        this.buttonRowFour = (LinearLayout)this.getContentView().findViewById(ViewIds.buttonRowFour);
        this.bottomBar3 = (LinearLayout)this.getContentView().findViewById(ViewIds.bottomBar3);
        this.arrowUpIcon = (ImageView)this.getContentView().findViewById(ViewIds.arrowUpIcon);
        this.arrowDownIcon = (ImageView)this.getContentView().findViewById(ViewIds.arrowDownIcon);
        this.controlIcon = (ImageView)this.getContentView().findViewById(ViewIds.controlIcon);
        this.micIcon = (ImageView)this.getContentView().findViewById(ViewIds.micIcon);
        this.speakerIcon = (ImageView)this.getContentView().findViewById(ViewIds.speakerIcon);
        this.alarmIcon = (ImageView)this.getContentView().findViewById(ViewIds.alarmIcon);
        this.arrowModeIcon = (ImageView)this.getContentView().findViewById(ViewIds.arrowModeIcon);
        this.lullabyIcon = (ImageView)this.getContentView().findViewById(ViewIds.lullabyIcon);
        this.nightIcon = (ImageView)this.getContentView().findViewById(ViewIds.nightIcon);
        this.lightModeIcon = (ImageView)this.getContentView().findViewById(ViewIds.lightModeIcon);
        this.fullscreenIcon = (ImageView)this.getContentView().findViewById(ViewIds.fullscreenIcon);
        this.brightnessIcon = (ImageView)this.getContentView().findViewById(ViewIds.brightnessIcon);
        this.fullScreenButton = (ImageView)this.getContentView().findViewById(ViewIds.fullScreenButton);
        this.fullscreenIcon2 = (ImageView)this.getContentView().findViewById(ViewIds.fullscreenIcon2);
        this.hintIcon = (ImageView)this.getContentView().findViewById(ViewIds.hintIcon);
        this.titleText = (TextView)this.getContentView().findViewById(ViewIds.titleText);
        this.statusText2 = (TextView)this.getContentView().findViewById(ViewIds.statusText2);
        this.alarmIcon2 = (ImageView)this.getContentView().findViewById(ViewIds.alarmIcon2);
        // These nine fields hold the PTZ buttons, ptzUpLeft through ptzDownRight. onClick
        // dispatches on the view ids, not on the fields.
        this.fourthButton = (Button)this.getContentView().findViewById(ViewIds.ptzUpLeft);
        this.recordButton = (Button)this.getContentView().findViewById(ViewIds.ptzUp);
        this.snapshotButton = (Button)this.getContentView().findViewById(ViewIds.ptzUpRight);
        this.cameraButton = (Button)this.getContentView().findViewById(ViewIds.ptzLeft);
        this.homeButton = (Button)this.getContentView().findViewById(ViewIds.ptzHome);
        this.lullabyButton = (Button)this.getContentView().findViewById(ViewIds.ptzRight);
        this.brightnessButton = (Button)this.getContentView().findViewById(ViewIds.ptzDownLeft);
        this.actionButton = (Button)this.getContentView().findViewById(ViewIds.ptzDown);
        this.downRightButton = (Button)this.getContentView().findViewById(ViewIds.ptzDownRight);
        // The MediaView is created once and kept across view recreation, so a rebuilt view rebinds
        // the same surface.
        if (this.mediaView == null) {
            (this.mediaView = new MediaView(this.getActivity())).setUseMatrix(true);
        }
        this.camPlayer = (MydlinkCamPlayer)this.getContentView().findViewById(ViewIds.camPlayer);
        // The player is bound to the device in live mode, and the PTZ view starts disabled. The
        // player reports back to this fragment.
        this.camPlayer.bindPlayer(this.device, this.mediaView, AudioSettings.ViewMode.Live);
        this.camPlayer.setPtzViewEnable(false);
        this.camPlayer.setListener(this);
        this.camPlayer.setActive(true);
        // These overlay views belong to the player's own layout, so they are found on camPlayer,
        // and babyPanel2 must be found before its children.
        this.babyPanel2 = (LinearLayout)this.camPlayer.findViewById(ViewIds.babyPanel2);
        this.overlayLayout3 = (RelativeLayout)this.babyPanel2.findViewById(ViewIds.overlayLayout3);
        this.babyPanel = (RelativeLayout)this.babyPanel2.findViewById(ViewIds.babyPanel);
        this.lightPanel = (RelativeLayout)this.babyPanel2.findViewById(ViewIds.lightPanel);
        this.overlayLayout = (LinearLayout)this.camPlayer.findViewById(ViewIds.overlayLayout);
        this.bottomBar2 = (LinearLayout)this.camPlayer.findViewById(ViewIds.bottomBar2);
        this.statusText = (TextView)this.camPlayer.findViewById(ViewIds.statusText);
        this.subStatusText = (TextView)this.camPlayer.findViewById(ViewIds.subStatusText);
        // Unlike the overlay views above, the record icon is found in the fragment's content view.
        this.recordIcon = (ImageView)this.getContentView().findViewById(ViewIds.recordIcon);
        // All listeners point at this fragment, so any new clickable view also needs a branch in
        // onClick.
        this.arrowUpIcon.setOnClickListener(this);
        this.arrowDownIcon.setOnClickListener(this);
        this.controlIcon.setOnClickListener(this);
        this.micIcon.setOnClickListener(this);
        this.speakerIcon.setOnClickListener(this);
        this.alarmIcon.setOnClickListener(this);
        this.arrowModeIcon.setOnClickListener(this);
        this.lullabyIcon.setOnClickListener(this);
        this.nightIcon.setOnClickListener(this);
        this.lightModeIcon.setOnClickListener(this);
        this.fullscreenIcon.setOnClickListener(this);
        this.brightnessIcon.setOnClickListener(this);
        this.fullScreenButton.setOnClickListener(this);
        this.recordIcon.setOnClickListener(this);
        this.fullscreenIcon2.setOnClickListener(this);
        this.hintIcon.setOnClickListener(this);
        this.controlBar.setOnClickListener(this);
        this.bottomBar4.setOnClickListener(this);
        this.controlsPanelF.setOnClickListener(this);
        this.controlsPanelG.setOnClickListener(this);
        this.controlsPanelE.setOnClickListener(this);
        this.alarmIcon2.setOnClickListener(this);
        this.fourthButton.setOnClickListener(this);
        this.recordButton.setOnClickListener(this);
        this.snapshotButton.setOnClickListener(this);
        this.cameraButton.setOnClickListener(this);
        this.homeButton.setOnClickListener(this);
        this.lullabyButton.setOnClickListener(this);
        this.brightnessButton.setOnClickListener(this);
        this.actionButton.setOnClickListener(this);
        this.downRightButton.setOnClickListener(this);
        // Per-view flags are reset here because the fragment instance can outlive its view.
        this.dialogShown = true;
        this.controlsVisible = true;
        this.audioEnabled = false;
        this.finishRequested = false;
        this.cameraSwitched = false;
        this.isSnapshotting = false;
        this.isDualStream = false;
        this.connectedFlag = false;
        // Buttons, data and layout are set up only when a session exists, in that order.
        if (this.cameraSession != null) {
            this.initButtons();
            this.initData();
            this.updateLayout();
        }
        // Looked up after the view is built. It requires an attached activity.
        this.notificationManager = (NotificationManager)this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        return onCreateView;
    }
}
