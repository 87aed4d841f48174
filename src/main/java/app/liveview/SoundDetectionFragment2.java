/*
 * Shows and edits a camera's sound detection settings as a list page with a Cancel/Save bottom
 * bar. On view creation it reads the shared camera data and queries the camera's detection level,
 * then, when the SD card row is offered, its recording info. A weak-reference handler turns each
 * asynchronous result into list rebuilds and wait-dialog dismissal. List toggles write straight
 * into the shared record settings, while the fragment's own fields keep the last confirmed values.
 * isSettingsChanged compares the two sets to show or hide the bar, and applyLocalSettings copies
 * the confirmed values back on cancel or failure. Saving sends the SD card recording info first,
 * pauses, then sends the detection switch and level.
 */
package app.liveview;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import app.tracking.Analytics;
import app.camera.CameraCommands;
import app.camera.RecordConfig;
import app.camera.RecordingController;
import app.camera.SoundDetectionController;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.common.DeviceListAdapter;
import com.drarano.mydlink.common.ItemState;
import com.drarano.mydlink.common.WaitDialogHelper;
import app.device.DeviceInfo;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.log.AppLog;
import camera.connection.ComponentRegistry;
import app.device.ActionType;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.CameraInfoSource;
import app.device.RecordSettings;
import app.net.Response;
import res.ColorRes;
import res.StringRes;
import app.host.HostActivity;
import app.host.PullRefreshListFragment;
import app.host.BottomBarFragment;
import app.host.FragmentBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SoundDetectionFragment2 extends PullRefreshListFragment {

    /**
     * Log tag passed to every AppLog call in this class.
     */
    private static String TAG = "CamSoundDetection";
    /**
     * Shared settings object taken from the camera data; list toggles edit it directly, so it
     * holds the pending, unsaved state.
     */
    private RecordSettings recordSettings;
    private CameraData cameraData;
    private CameraCommands cameraApi;
    private CameraInfo cameraInfo;
    private DeviceInfo.CameraCapability capability;
    private BottomBarFragment.BottomBarConfig bottomBarButton;
    private DeviceListAdapter adapter;
    /**
     * Backing list handed to the adapter; created in createAdapter and refilled in place by
     * buildItems, so it must exist before buildItems runs.
     */
    private List items = null;
    private CustomDialog dialog;
    /**
     * Set by onBackKey so that choosing Discard then leaves the page; cleared when the discard
     * dialog is closed without discarding.
     */
    private boolean dismissPending = false;
    /**
     * Set in onPause; together with settingsLoaded it stops loadSoundDetection from querying
     * again, and only SAVE_SUCCESS clears it.
     */
    private boolean paused = false;
    /**
     * Set once a detection level arrives from the camera; onResume checks for a changed level only
     * after that.
     */
    private boolean settingsLoaded = false;
    /**
     * True while pending settings differ from the confirmed ones; it shows the Cancel/Save bar and
     * makes Back ask before discarding.
     */
    private boolean needRefresh = false;
    private boolean soundModeOn = false;
    /**
     * Last confirmed value of recordSettings.savedLevel, which the SD card toggle sets to 1 or 0.
     */
    private int savedLevel = 0;
    /**
     * Last confirmed trigger level; the constructor starts it at 70.
     */
    private int detectLevel;
    /**
     * Set when the camera confirms the detection switch, and cleared again when a save completes
     * or fails.
     */
    private boolean saveConfirmed;
    /**
     * Set when the SD card recording info is stored, or when there is no record info to send.
     */
    private boolean infoSaved;
    /**
     * Set in onCreateView when the capability reports SD card support that is not hidden; it adds
     * the SD row, loads record info and sends it on save.
     */
    private boolean hasRecordInfo;
    /**
     * Last confirmed recordSettings.recordingEnabled.
     */
    private boolean recordingOn;
    /**
     * Allows the first switch-on after a confirmed "off" to reset the level to 70 only once, until
     * a save or restore sets it again.
     */
    private boolean firstSettingChange;
    private final String enabledValue;
    private final String disabledValue;
    /**
     * 1 while the switch row shows "on" and 0 while it shows "off"; picks the record info rewrite
     * branch in onRightButtonClick2.
     */
    private int uiSoundState;
    /**
     * 1 when recording to SD by sound is on, meaning recordingEnabled is set and savedLevel is 1;
     * set in onCreateView and by the SD toggle.
     */
    private int initialRecordState;

    /**
     * Receives an ActionType in msg.obj from camera callbacks and runs the UI work on the Looper
     * of the thread that built the fragment; the weak reference means queued messages do not keep
     * the fragment alive.
     */
    private static class ActionHandler extends Handler {
        private final WeakReference<?> fragmentRef;

        public ActionHandler(SoundDetectionFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any exception from the UI work is caught and logged, so one failed update does not
            // escape handleMessage.
            try {
                SoundDetectionFragment2 fragment = (SoundDetectionFragment2) fragmentRef.get();
                if (fragment != null) {
                    // Only msg.obj selects the action; msg.what is never read here, although
                    // senders pass 0, 1 or a reply value.
                    ActionType action = (ActionType) msg.obj;
                    switch (action) {
                        case SOUNDMODE:
                            // Second loading step: once the level has been read, load the SD
                            // record info, whose RECORDSUCCESS or RECORDFAIL message later
                            // dismisses the wait view; with no SD row, dismiss it now.
                            if (fragment.hasRecordInfo) {
                                fragment.loadRecordInfo();
                            } else {
                                WaitDialogHelper.showWaitView(fragment.getActivity(), false, "", 0, null);
                            }
                            break;
                        case RECORDFAIL:
                        // Both record info outcomes rebuild the rows from recordSettings; on
                        // failure that object keeps its existing values.
                        case RECORDSUCCESS:
                            fragment.buildItems();
                            fragment.adapter.notifyDataSetChanged();
                            WaitDialogHelper.showWaitView(fragment.getActivity(), false, "", 0, null);
                            break;
                        // Copies the now-confirmed pending values into the baseline fields, so
                        // isSettingsChanged returns false, then hides the bottom bar by passing
                        // null.
                        case SAVE_SUCCESS:
                            WaitDialogHelper.showWaitView(fragment.getActivity(), false, "", 0, null);
                            if (fragment.recordSettings.soundMode == 1) {
                                fragment.soundModeOn = true;
                                Analytics.getInstance(fragment.getActivity()).logEvent("SD_Main", "SD_Switch", "1", 1L);
                            } else {
                                fragment.soundModeOn = false;
                                Analytics.getInstance(fragment.getActivity()).logEvent("SD_Main", "SD_Switch", "0", 1L);
                            }
                            fragment.detectLevel = fragment.recordSettings.detectLevel;
                            fragment.savedLevel = fragment.recordSettings.savedLevel;
                            fragment.recordingOn = fragment.recordSettings.recordingEnabled;
                            fragment.saveConfirmed = false;
                            fragment.infoSaved = false;
                            fragment.paused = false;
                            fragment.needRefresh = false;
                            fragment.firstSettingChange = true;
                            fragment.applyBottomBarConfig(null);
                            break;
                        // Rolls recordSettings back to the confirmed baseline through
                        // applyLocalSettings and hides the bar; the list rows are not rebuilt
                        // here.
                        case SAVE_FAIL:
                            fragment.saveConfirmed = false;
                            fragment.infoSaved = false;
                            WaitDialogHelper.showWaitView(fragment.getActivity(), false, "", 0, null);
                            fragment.applyLocalSettings();
                            fragment.applyBottomBarConfig(null);
                            break;
                        // Fired by a wait view's timeout callback; it only shows a message and
                        // leaves every flag as it was.
                        case WaitView_Timeout:
                            fragment.showMessageDialog(fragment.getString(StringRes.timeout_message), fragment.getString(StringRes.ok));
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logStageB(TAG, "mActionHandler", "Exception: " + e.getMessage());
            }
            super.handleMessage(msg);
        }
    }

    private final ActionHandler handler;

    /**
     * The detection level starts at 70, the same value the switch handler applies on the first
     * switch-on.
     */
    public SoundDetectionFragment2() {
        enabledValue = "1";
        disabledValue = "0";
        items = null;
        this.dismissPending = false;
        this.paused = false;
        this.settingsLoaded = false;
        this.needRefresh = false;
        this.soundModeOn = false;
        this.savedLevel = 0;
        this.detectLevel = 70;
        this.saveConfirmed = false;
        this.infoSaved = false;
        this.hasRecordInfo = false;
        this.recordingOn = false;
        this.firstSettingChange = true;
        this.uiSoundState = 0;
        this.initialRecordState = 0;
        handler = new ActionHandler(this);
    }

    /**
     * Loads the SD card recording info and takes its recording state over into the record settings.
     */
    private void loadRecordInfo(){
        // Queries the recording info and stores it under "id_camera_recordinfo" for the save and
        // the SD toggle. It copies the record state, the motion level and the sound record level
        // into recordSettings and the baseline fields. A non-numeric mode makes Integer.valueOf
        // throw; that exception is logged and no message is posted, so the wait view stays until
        // its timeout.
        cameraApi.queryRecordInfo(new RecordingController.RecordInfoCallback() {
            @Override
            public void onResult(RecordConfig recordInfo) {
                if (recordInfo != null) {
                    try {
                        setData("id_camera_recordinfo", recordInfo);
                        recordSettings.recordingEnabled = recordInfo.isRecordEnabled();
                        recordingOn = recordSettings.recordingEnabled;
                        if (capability.motionSupported && capability.motionSupported) {
                            if (recordInfo.getMotionMode() != null) {
                                recordSettings.motionLevel = Integer.valueOf(recordInfo.getMotionMode());
                            }
                        }
                        if (capability.soundSupported && (capability.soundSupported & (recordInfo.getSoundMode() != null))) {
                            recordSettings.savedLevel = Integer.valueOf(recordInfo.getSoundMode());
                            savedLevel = recordSettings.savedLevel;
                        }
                        handler.sendMessage(handler.obtainMessage(0, ActionType.RECORDSUCCESS));
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logStageB(TAG, "getRecordingStatus", e.getMessage());
                    }
                }else{
                    // With no reply, the current recordSettings values become the baseline, and
                    // RECORDFAIL still rebuilds the list and dismisses the wait view.
                    savedLevel = recordSettings.savedLevel;
                    recordingOn = recordSettings.recordingEnabled;
                    handler.sendMessage(handler.obtainMessage(0, ActionType.RECORDFAIL));
                }
            }
        });
    }

    /**
     * Refills items in place with up to four rows whose tags, 0 to 3, are the ids the item
     * listener checks. The first ListItem argument is offset by 1 when the camera data has an
     * extra item, so the switch row is type 4 normally and type 5 with the extra item.
     */
    private void buildItems() {
        items.clear();
        boolean hasIndicator = cameraData.hasExtraItem();
        int spinnerPosition = (hasIndicator == true) ? 1 : 0;
        // With the extra item, the list view's dividers are removed.
        if (hasIndicator == true) {
            getListView().setDivider(null);
            getListView().setDividerHeight(0);
        }
        ItemState state;
        // Sound detection switch
        state = new ItemState();
        state.setTitle(getString(StringRes.sound_detection));
        state.setSubtitle("");
        if (recordSettings.soundMode == 1) {
            state.setRightImageRes(ColorRes.toggle_on); //toggle on
        } else {
            state.setRightImageRes(ColorRes.toggle_off);  //toggle off
        }
        state.setVisible(false);
        ListItem item_1 = new ListItem(4 + spinnerPosition, state);
        item_1.setTag(0);
        items.add(item_1);

        // Detail rows appear only while the pending soundMode is 1, so switching off collapses the
        // list to the switch row.
        if (recordSettings.soundMode == 1) {
            // Description
            state = new ItemState();
            state.setTitle(getString(StringRes.sound_detection_hint));
            state.setEnabled(false);
            ListItem item_2 = new ListItem(spinnerPosition, state);
            item_2.setTag(1);
            items.add(item_2);
            //Sound Trigger Level
            state = new ItemState();
            state.setTitle(getString(StringRes.sound_trigger_level));
            state.setSubtitle("");
            state.setRightImageRes(ColorRes.arrow_right);
            state.setVisible(false);
            ListItem item_4 = new ListItem(4 + spinnerPosition, state);
            item_4.setTag(2);
            items.add(item_4);
            //record to sd card
            if (hasRecordInfo) {
                state = new ItemState();
                state.setTitle(getString(StringRes.record_to_sd_card));
                state.setSubtitle("");
                // The SD row shows "on" only when recording is enabled and savedLevel is 1, which
                // matches how initialRecordState is derived.
                if (recordSettings.recordingEnabled && recordSettings.savedLevel == 1) {
                    state.setRightImageRes(ColorRes.toggle_on); //toggle on
                } else {
                    state.setRightImageRes(ColorRes.toggle_off);  //toggle off
                }
                state.setVisible(false);
                ListItem item_5 = new ListItem(4 + spinnerPosition, state);
                item_5.setTag(3);
                items.add(item_5);
            }
        }
    }

    /**
     * First loading step. It does nothing when the page is paused after a successful load.
     * Otherwise it records the current switch state as the baseline, shows a wait view with a
     * timeout and queries the detection settings.
     */
    private void loadSoundDetection() {
        if ((paused == true) && (settingsLoaded == true)) {
            return;
        }
        if (cameraApi != null) {
            if (recordSettings.soundMode == 1){
                soundModeOn = true;
            }else {
                soundModeOn = false;
            }
            WaitDialogHelper.showWaitView(getActivity(), true, getString(StringRes.loading), WaitDialogHelper.timeoutMs, new DialogFactory.WaitViewCallback() {
                @Override
                public void onTimeout() {
                    handler.sendMessage(handler.obtainMessage(0, ActionType.WaitView_Timeout));
                }
            });
            cameraApi.querySoundDetection(new SoundDetectionController.MapResultListener() {
                @Override
                public void onResult(Map map) {
                    // A null map still posts SOUNDMODE, so the record info step still runs or the
                    // wait view is dismissed.
                    if (map == null) {
                        AppLog.logStageC(TAG, "getSoundDetection", "return null");
                        handler.sendMessage(handler.obtainMessage(0, ActionType.SOUNDMODE));
                        return;
                    }
                    // The level is read from the sensitivity key, falling back to the dB key; if
                    // neither is present no message is posted and the wait view stays until its
                    // timeout.
                    String level = (String) map.get(SoundDetectionController.SENSITIVITY_KEY);
                    if (level == null) {
                        level = (String) map.get(SoundDetectionController.SOUND_DB_KEY);
                    }
                    if (level != null) {
                        recordSettings.detectLevel = Integer.valueOf(level);
                        detectLevel = Integer.valueOf(level);
                        handler.sendMessage(handler.obtainMessage(0, ActionType.SOUNDMODE));
                        settingsLoaded = true;
                    }
                }
            });
        }
    }

    /**
     * Compares the pending recordSettings with the baseline fields. When both switch states are
     * off, nothing else counts. savedLevel counts only while confirmed recording is on. Example:
     * confirmed on at 70, then the level page sets 50; the switch states match, 50 differs from
     * 70, so the result is true.
     */
    private boolean isSettingsChanged() {
        if(!soundModeOn && recordSettings.soundMode==0){
            return false;
        }
        if (recordingOn != recordSettings.recordingEnabled)
            return true;
        if ((soundModeOn && (recordSettings.soundMode == 0)) || (!soundModeOn && (recordSettings.soundMode == 1)))
            return true;
        if (recordSettings.detectLevel != detectLevel)
            return true;
        if (recordingOn == true && recordSettings.savedLevel != savedLevel) {
            return true;
        }
        return false;
    }

    /**
     * Inverse of the SAVE_SUCCESS copy: it writes the baseline back into recordSettings, clears
     * the save flags and needRefresh, and re-arms the level reset for the next switch-on.
     */
    private void applyLocalSettings() {
        needRefresh = false;
        saveConfirmed = false;
        infoSaved = false;
        if (soundModeOn){
            recordSettings.soundMode = 1;
        }else{
            recordSettings.soundMode = 0;
        }
        recordSettings.detectLevel = detectLevel;
        recordSettings.savedLevel = savedLevel;
        recordSettings.recordingEnabled = recordingOn;
        firstSettingChange = true;
    }

    /**
     * Shows a notice dialog unless one is already showing; only the view tagged TAG_ID_1702
     * dismisses it.
     */
    private void showMessageDialog(String title, String text) {
        if ((dialog != null) && dialog.isShowing()) {
            return;
        }
        dialog = ((HostActivity) getActivity()).createAlertDialog(getString(StringRes.notice), title, text, new CustomDialog.DialogActionListener() {

            @Override
            public void onViewClick(View view) {
                if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1702) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long id) {

            }

            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

            }

        }, false);
        dialog.show();
    }

    /**
     * Toolbar colours come from the camera data, so cameraData must be set before this is called.
     */
    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig titleBarInfo = new FragmentBase.ToolbarConfig();
        titleBarInfo.backgroundColor = cameraData.getBackgroundColor();
        titleBarInfo.titleColor = cameraData.getTitleColor();
        titleBarInfo.title = getString(StringRes.sound_detection_title);
        return titleBarInfo;
    }
    protected boolean hasSearchBar() {
        return false;
    }

    @Override
    protected ListPageConfig createListConfig() {
        return null;
    }

    /**
     * With unsaved changes, Back opens the discard dialog instead of leaving, and dismissPending
     * lets the Discard choice finish the exit.
     */
    @Override
    public void onBackKey() {
        dismissPending = true;
        if (needRefresh) {
            onLeftButtonClick2();
        } else {
            super.onBackKey();
        }
    }
    protected void onPrepareView() {

    }
    protected void onLoadData() {

    }

    /**
     * The Cancel/Save bar is shown later through applyBottomBarConfig(bottomBarButton) whenever
     * needRefresh becomes true.
     */
    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    /**
     * Asks whether to discard changes. TAG_ID_1701 keeps editing. TAG_ID_1700 hides the bar,
     * restores the baseline and rebuilds the rows.
     */
    @Override
    protected void onLeftButtonClick2() {
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = ((HostActivity) getActivity()).createConfirmDialog(getString(StringRes.cancel), getString(StringRes.discard_changes_message), null, getString(StringRes.discard), new CustomDialog.DialogActionListener() {

                    @Override
                    public void onViewClick(View view) {
                        if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1701) {
                            dismissPending = false;
                            dialog.dismiss();
                        } else if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1700) {
                            applyBottomBarConfig(null);
                            applyLocalSettings();
                            buildItems();
                            adapter.setItems(items);
                            dialog.dismiss();
                            // Re-entering onBackKey now finds needRefresh cleared by
                            // applyLocalSettings, so it takes the default back path instead of
                            // reopening this dialog.
                            if (dismissPending == true) {
                                onBackKey();
                            }
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view,
                                             int position, long id) {

                    }

                }, false);
        dialog.show();
        // The listener consumes every key; Back acts like "keep editing" and also clears
        // dismissPending.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPending = false;
                    SoundDetectionFragment2.this.dialog.dismiss();
                }
                return true;
            }

        });
    }

    protected void onShowContent() {

    }

    /**
     * Save. The wait view is shown before the checks, so an early return leaves it up until its
     * timeout. The new switch state is read from the switch row's toggle image rather than from
     * recordSettings.
     */
    @Override
    protected void onRightButtonClick2() {
        WaitDialogHelper.showWaitView(getActivity(), true, getString(StringRes.saving), WaitDialogHelper.timeoutMs, new DialogFactory.WaitViewCallback() {
            @Override
            public void onTimeout() {
                handler.sendMessage(handler.obtainMessage(0, ActionType.WaitView_Timeout));
            }
        });
        ListItem listItem = adapter.findItemById(0);
        boolean bySoundValue = false;
        if (listItem == null) {
            return;
        }
        ItemState itemState = (ItemState) listItem.getItemState();
        if (itemState == null) {
            return;
        }
        // true:soundmode is on; false: sound is off
        if (itemState.getRightImageRes() == ColorRes.toggle_on) {
            bySoundValue = true;
        }
        //sdcard record info
        if (hasRecordInfo) {
            RecordConfig recordInfo = (RecordConfig) getData("id_camera_recordinfo");
            if (recordInfo != null) {
                if(uiSoundState == 0){  // UI happened sound on --> off
                    if(capability.motionSupported){
                        if (recordInfo.getMotionMode() != null){
                            if(recordInfo.getMotionMode().equals("1")&&recordInfo.isRecordEnabled()){
                                recordInfo.setMotionMode("1");
                                recordInfo.setRecordEnabled(true);
                            }else{
                                recordInfo.setMotionMode("0");
                                recordInfo.setRecordEnabled(false);
                            }
                        }else{
                            recordInfo.setRecordEnabled(false);
                        }
                    }else{
                        recordInfo.setRecordEnabled(false);
                    }
                    recordInfo.setSoundMode("0");
                    recordInfo.setContinuousMode("0");
                    recordInfo.setScheduleEnabled(false);
                    recordSettings.savedLevel = 0;
                    recordSettings.recordingEnabled = recordingOn;
                }else if(uiSoundState == 1) {  // UI happened sound off --> on
                    if(initialRecordState == 1){  // sound on --> on
                        recordInfo.setSoundMode("1");
                        recordInfo.setMotionMode("0");
                        recordInfo.setContinuousMode("0");
                        recordInfo.setRecordEnabled(true);
                        recordInfo.setScheduleEnabled(false);
                    }else if(initialRecordState == 0){  // sound off --> on
                        if (recordInfo.getMotionMode().equals("1")){
                            recordInfo.setSoundMode("0");
                            recordInfo.setMotionMode("1");
                            if (recordInfo.isRecordEnabled()){
                                recordInfo.setRecordEnabled(true);
                            }else{
                                recordInfo.setRecordEnabled(false);
                            }
                        }else if (recordInfo.getMotionMode().equals("0")){
                            recordInfo.setSoundMode("0");
                            recordInfo.setMotionMode("0");
                            recordInfo.setRecordEnabled(false);
                        }
                        recordInfo.setContinuousMode("0");
                        recordInfo.setScheduleEnabled(false);
                    }
                }
                // The record info fields are serialised and both SD and USB targets are requested.
                String query = recordInfo.toQueryString()+"&toSD=1&toUSB=1";
                Log.i("tag", "setSDcardRecordInfo = " + query);
                cameraApi.setRecordInfo(query, new RecordingController.RecordInfoCallback() {
                    @Override
                    public void onResult(RecordConfig recordInfo) {
                        // A reply marks the record info as stored; SAVE_SUCCESS is sent here only
                        // if the detection reply has already set saveConfirmed.
                        if (recordInfo != null) {
                            AppLog.logStageC(TAG, "onBottomBarRightButtonClick",
                                    "setSDcardRecordInfo success: BySound = " + recordInfo.getSoundMode());
                            infoSaved = true;
                            if (saveConfirmed && infoSaved)
                                handler.sendMessage(handler.obtainMessage(1, ActionType.SAVE_SUCCESS));
                        } else {
                            // With no reply, the stored response for CMD_56 is checked, and a
                            // sequence of 200 is still treated as success.
                            Response result = cameraApi.getResponse(CameraCommands.CMD_56);
                            if((result != null) && (result.sequence == 200)) {
                                handler.sendMessage(handler.obtainMessage(1, ActionType.SAVE_SUCCESS));
                                return;
                            }
                            handler.sendMessage(handler.obtainMessage(0, ActionType.SAVE_FAIL));
                        }
                    }
                });
            }else{
                // With no stored record info there is nothing to send, so the detection reply
                // alone completes the save.
                infoSaved = true;
            }
        }
        // short pause before sending the sound detection setting
        try {
            // Blocks the calling thread for 500 ms between sending the record info and sending the
            // detection setting.
            Thread.sleep(500L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //sound trigger record, save new state to camera
        cameraApi.setSoundDetection(bySoundValue, recordSettings.detectLevel, new SoundDetectionController.IntResultListener() {
            @Override
            public void onResult(int interval) {
                if ((interval == -1) || (interval != recordSettings.soundMode)) {
                    handler.sendMessage(handler.obtainMessage(interval, ActionType.SAVE_FAIL));
                } else {
                    saveConfirmed = true;
                    recordSettings.soundMode = interval;
                    // Without an SD row only this reply is expected, so success is posted at once.
                    if (!hasRecordInfo) {
                        handler.sendMessage(handler.obtainMessage(1, ActionType.SAVE_SUCCESS));
                        return; // no SD card record info to wait for
                    }
                    if (saveConfirmed && infoSaved)
                        handler.sendMessage(handler.obtainMessage(1, ActionType.SAVE_SUCCESS));
                }
            }
        });
    }

    @Override
    public void onRefresh() {

    }

    /**
     * The adapter and its list are created once and reused; the listener is set and the rows are
     * rebuilt on each call.
     */
    @Override
    protected ListAdapter createAdapter() {
        if (adapter == null) {
            items = new ArrayList<ListItem>();
            adapter = new DeviceListAdapter(getActivity(), items);
        }
        adapter.setEventListener(new ListItemActionListener());
        buildItems();
        return adapter;
    }

    /**
     * The camera data, settings, command object and capability are read first because buildItems,
     * createBarConfig and the loaders use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cameraData = (CameraData) getData("id_camera_data");
        cameraInfo = cameraData.getCameraInfo();
        recordSettings = cameraData.getRecordSettings();
        cameraApi = ComponentRegistry.getInstance().get(cameraInfo.getDeviceId());
        CameraInfo deviceInfo = cameraInfo;
        capability = deviceInfo.capability;
        // Cameras with special capabilities use an override capability object instead of the
        // default one.
        if (deviceInfo.hasSpecialCaps()) {
            capability = cameraInfo.getCapabilityOverride();
        }
        // the SD card record item is only offered when the camera supports it
        if (capability.sdCardSupported && !capability.sdCardHidden) {
            hasRecordInfo = true;
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (bottomBarButton == null) {
            bottomBarButton = new BottomBarFragment.BottomBarConfig();
        }
        bottomBarButton.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
        bottomBarButton.leftText = getString(StringRes.cancel);
        bottomBarButton.rightText = getString(StringRes.save);
        // The detection query runs asynchronously. The UI switch state and the SD-by-sound state
        // are taken from recordSettings as they stand now.
        loadSoundDetection();
        if (recordSettings.soundMode == 1) {
            uiSoundState = 1;
        } else {
            uiSoundState = 0;
        }
        if (recordSettings.recordingEnabled && recordSettings.savedLevel == 1) {
            initialRecordState = 1;
        } else {
            initialRecordState = 0;
        }
        return view;
    }

    /**
     * Dismisses any open dialog so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops a later loadSoundDetection call from querying again once settings are loaded.
        paused = true;
        super.onPause();
    }

    /**
     * On return from the level page, a pending level that differs from the baseline marks a
     * change. Example: baseline 70 and page result 50 set needRefresh and show the bar.
     * needRefresh is never cleared here.
     */
    @Override
    public void onResume() {
        if (settingsLoaded) {
            if (detectLevel != recordSettings.detectLevel) {
                needRefresh = true;
            }
            if (needRefresh) {
                applyBottomBarConfig(bottomBarButton);
            } else {
                applyBottomBarConfig(null);
            }
        }
        super.onResume();
    }

    /**
     * Handles taps on list rows; the ids it checks match the tags set in buildItems.
     */
    private class ListItemActionListener implements ItemEventListener {

        @Override
        public void onItemEvent(ListItem.ListItemEvent event, int id, Object data) {
            ListItem listItem = adapter.findItemById(id);
            if (listItem == null) {
                return;
            }
            ItemState itemState = (ItemState) listItem.getItemState();
            if (itemState == null) {
                return;
            }
            // Flips the switch image and the pending soundMode. The first switch-on from a
            // confirmed "off" resets the level to 70, then the bar's visibility is recomputed and
            // the rows rebuilt.
            if (id == 0) {  // sound mode
                if (event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
                    needRefresh = false;
                    if (itemState.getRightImageRes() == ColorRes.toggle_off) {
                        itemState.setRightImageRes(ColorRes.toggle_on);
                        recordSettings.soundMode = 1;
                        uiSoundState = 1;
                    } else {
                        itemState.setRightImageRes(ColorRes.toggle_off);
                        recordSettings.soundMode = 0;
                        uiSoundState = 0;
                    }
                    if (firstSettingChange && !soundModeOn && (recordSettings.soundMode == 1)) {
                        firstSettingChange = false;
                        recordSettings.detectLevel = 70;
                    }
                    if (isSettingsChanged())
                        needRefresh = true;
                    if (needRefresh) {
                        applyBottomBarConfig(bottomBarButton);
                    } else {
                        applyBottomBarConfig(null);
                    }
                    buildItems();
                    adapter.setItems(items);
                }
            }else if (id == 2) {  // detection level
                // Opens the level page under the tag "CamSoundDetectLevel"; onResume picks up a
                // changed level when the page returns.
                openFragment(new SoundDetectionFragment(), "CamSoundDetectLevel");
            } else if (id == 3) {  // sdcard record
                // Creates and stores an empty record info if none was loaded. Turning on sets
                // sound mode "1", motion mode "0", savedLevel 1 and recording enabled. Turning off
                // sets savedLevel 0 and restores the confirmed recording state.
                if (event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
                    RecordConfig recordInfo = (RecordConfig) getData("id_camera_recordinfo");
                    needRefresh = false;
                    if (recordInfo == null) {
                        recordInfo = new RecordConfig();
                        setData("id_camera_recordinfo", recordInfo);
                    }
                    if (itemState.getRightImageRes() == ColorRes.toggle_off) {  // turn on
                        recordInfo.setSoundMode("1");
                        recordInfo.setMotionMode("0");
                        recordSettings.savedLevel = 1;
                        recordSettings.recordingEnabled = true;
                        initialRecordState = 1;
                    } else {  //turn off
                        recordInfo.setSoundMode("0");
                        recordSettings.savedLevel = 0;
                        recordSettings.recordingEnabled = recordingOn;
                        initialRecordState = 0;
                    }
                    if (isSettingsChanged())
                        needRefresh = true;
                    if (needRefresh) {
                        applyBottomBarConfig(bottomBarButton);
                    } else {
                        applyBottomBarConfig(null);
                    }
                    buildItems();
                    adapter.setItems(items);
                }
            }
        }

    }

}
