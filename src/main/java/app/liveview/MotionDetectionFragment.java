/*
 * Shows a camera's motion-detection settings as a list, loads the current values from the camera,
 * and writes the user's changes back. onCreateView takes the shared CameraData, settings and
 * command object, then loadMotionSettings shows a wait view and starts two async fetches: motion
 * values and a thumbnail. Their callbacks post MOTIONMODE to ActionHandler, which loads recording
 * info when recording is supported and then rebuilds the rows. Menu taps edit the shared settings
 * object directly, while fields such as motionEnabled, recordEnabled and recordByMotion keep the
 * last saved values; isSettingsChanged compares the two to show or hide the save bar. Saving sends
 * a record request and a motion request, and SAVE_SUCCESS is posted once the required completion
 * flags are set.
 */
package app.liveview;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.tracking.Analytics;
import app.camera.BitmapController;
import app.camera.CameraCommands;
import app.camera.MotionDetectionController;
import app.camera.RecordConfig;
import app.camera.RecordingController;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.host.PullRefreshListFragment;
import app.log.AppLog;
import app.net.Response;
import camera.connection.ComponentRegistry;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.common.DeviceListAdapter;
import com.drarano.mydlink.common.ItemState;
import com.drarano.mydlink.common.WaitDialogHelper;
import app.device.Device;
import app.device.DeviceModel;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.CameraSettings;
import app.device.MessageType;
import res.DrawableIds;
import res.StringIds;

public class MotionDetectionFragment extends PullRefreshListFragment {
    private static String TAG = "CamMotionDetection";
    /**
     * Shared settings object from CameraData; menu edits write into it at once, so between saves
     * it holds the edited values, not the saved ones.
     */
    private CameraSettings settings;
    /**
     * Per-camera command object looked up by camera id in onCreateView; loadMotionSettings does
     * nothing while it is null.
     */
    private CameraCommands cameraApi;
    /**
     * Replaced by the camera's alternate capability when isAltCapability is true; many branches
     * also null-check it before reading pir.
     */
    private Device.CameraCapability capability;
    /**
     * One slot shared by the error alert and the unsaved-changes confirm dialog, so creating
     * either one replaces the reference to the other.
     */
    private CustomDialog dialog;
    private DeviceListAdapter menuAdapter;
    private BottomBarFragment.BottomBarConfig bottomBar;
    private CameraData cameraData;
    private CameraInfo camera;
    private final String enabledValue = "1";
    private final String disabledValue = "0";
    /**
     * Created in createAdapter and handed to the adapter; buildMenuItems clears and refills this
     * same list, so it must exist before any rebuild.
     */
    private List menuItems = null;
    /**
     * Set by the back key so that confirming the unsaved-changes dialog calls onBackKey again and
     * actually leaves.
     */
    private boolean exitRequested = false;
    /**
     * Set in onPause and cleared only on a successful save; loadMotionSettings skips the fetch
     * only when this is true and motion values are already loaded.
     */
    private boolean paused = false;
    /**
     * Completion flags for the two parallel fetches; whichever callback finishes second is the one
     * expected to post MOTIONMODE.
     */
    private boolean thumbnailLoaded = false;
    private boolean motionLoaded = false;
    /**
     * True while edits differ from the saved state; it controls whether the bottom save bar is
     * shown and whether back asks to confirm.
     */
    private boolean pendingSave = false;
    /**
     * Last saved motion switch state as a boolean, compared against the edited int
     * settings.motionEnabled (1 on, 0 off).
     */
    private boolean motionEnabled = false;
    /**
     * Last saved record mode, where 1 means record on motion; compared with settings.recordMode in
     * isSettingsChanged.
     */
    private int recordByMotion = 0;
    /**
     * Sensitivity as last fetched from the camera; copyStateToSettings writes it back, which
     * undoes the reset to 30 made on first switch-on.
     */
    private int sensitivity = 30;
    private String maskValue = "";
    /**
     * Per-save completion flags; SAVE_SUCCESS needs both when recording is supported, or only
     * motionSaved otherwise, and both are cleared after success or failure.
     */
    private boolean motionSaved = false;
    private boolean recordSaved = false;
    /**
     * Set in onCreateView only when the capability allows recording and noRecordSchedule is false;
     * it gates the record row and the record part of saving.
     */
    private boolean recordSupported = false;
    /**
     * Last saved record-on state; turning the record row off restores settings.recordOn from this
     * value.
     */
    private boolean recordEnabled = false;
    /**
     * Allows exactly one reset of sensitivity to 30 per editing round; cleared on that reset and
     * set again after a save or a discard.
     */
    private boolean defaultSensitivityPending = true;
    /**
     * 1 while the motion switch row is on, 0 otherwise; chooses which record-config branch
     * onRightButtonClick2 takes.
     */
    private int recordModeIndex = 0;
    /**
     * 1 while the record-on-motion row is on; combined with recordModeIndex to pick the
     * record-config branch.
     */
    private int recordEnabledIndex = 0;
    /**
     * Receives every callback result as a message, so UI work runs on the handler's looper thread
     * and not on the callback's thread.
     */
    private final ActionHandler actionHandler = new ActionHandler(this);

    // An all-zero mask is replaced by a full mask in the model's format
    private void normalizeMask() {
        String ling = this.settings.maskValue;
        if (ling != null) {
            try {
                // The regex must match the whole string, so only masks made entirely of zeros are
                // rewritten; for example "000" becomes "111" on ALPHA and "FFF" on other models,
                // while "010" is left alone.
                if (ling.matches("[0]+")) {
                    if (this.camera.getDeviceModel() == DeviceModel.ALPHA) {
                        ling = ling.replaceAll("0", "1");
                    } else {
                        ling = ling.replaceAll("0", "F");
                    }
                    // Written back into the shared settings because the save requests read
                    // settings.maskValue, not the local maskValue field.
                    this.settings.maskValue = ling;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logStageB(TAG, "checkMaskIsValid", "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Asks the camera for its recording configuration and caches the result under
     * "id_camera_recordinfo" for the save path. It copies record-on, motion mode and sound mode
     * into settings and into the saved-state fields, then posts RECORDSUCCESS or RECORDFAIL;
     * ActionHandler handles both the same way, by rebuilding the rows and hiding the wait view.
     */
    private void loadRecordingInfo() {
        this.cameraApi.queryRecordInfo(new RecordingController.RecordInfoCallback() {
            @Override
            public void onResult(RecordConfig info) {
                if (info != null) {
                    try {
                        MotionDetectionFragment.this.setData("id_camera_recordinfo", info);
                        MotionDetectionFragment.this.settings.recordOn = info.isRecordEnabled();
                        MotionDetectionFragment.this.recordEnabled = MotionDetectionFragment.this.settings.recordOn;
                        if (MotionDetectionFragment.this.capability.motionSupported && MotionDetectionFragment.this.capability.motionSupported && info.getMotionMode() != null) {
                            // The mode strings must be decimal text; Integer.valueOf throws on
                            // anything else, the catch below logs it, and in that case no RECORD
                            // message is posted.
                            MotionDetectionFragment.this.settings.recordMode = Integer.valueOf(info.getMotionMode()).intValue();
                            MotionDetectionFragment.this.recordByMotion = MotionDetectionFragment.this.settings.recordMode;
                        }
                        if (MotionDetectionFragment.this.capability.soundSupported && info.getSoundMode() != null) {
                            MotionDetectionFragment.this.settings.soundMode = Integer.valueOf(info.getSoundMode()).intValue();
                        }
                        MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(0, MessageType.RECORDSUCCESS));
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logStageB(MotionDetectionFragment.TAG, "getRecordingStatus", e.getMessage());
                    }
                } else {
                    // With no result, the saved-state fields take the current settings values, so
                    // isSettingsChanged sees no record difference afterwards.
                    MotionDetectionFragment.this.recordByMotion = MotionDetectionFragment.this.settings.recordMode;
                    MotionDetectionFragment.this.recordEnabled = MotionDetectionFragment.this.settings.recordOn;
                    MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(0, MessageType.RECORDFAIL));
                }
            }
        });
    }

    /**
     * Rebuilds the rows from the edited settings: row 0 is the motion switch; when motion is on,
     * row 1 sensitivity, row 2 mask and, if recording is supported, row 3 record on motion. The
     * tags 0 to 3 are the same numbers the listener and the save path pass to findItemById.
     */
    private void buildMenuItems() {
        this.menuItems.clear();
        ListItem item;
        // In the simple layout, offset 1 shifts each ListItem's first constructor argument by one
        // (0 becomes 1, 4 becomes 5) and the list dividers are removed.
        int offset = 0;
        if (this.cameraData.isSimpleLayout()) {
            offset = 0 + 1;
        }
        if (offset == 1) {
            getListView().setDivider(null);
            getListView().setDividerHeight(0);
        }
        ItemState data = new ItemState();
        if (this.capability == null || !this.capability.pir) {
            data.setTitle(getString(StringIds.titleMotion));
        } else {
            data.setTitle(getString(StringIds.titleMotionPir));
        }
        data.setSubtitle("");
        // The icon shows the edited value in settings, not the saved motionEnabled field; the save
        // path later reads this icon back to decide on or off.
        if (this.settings.motionEnabled == 1) {
            data.setRightImageRes(DrawableIds.iconOn);
        } else {
            data.setRightImageRes(DrawableIds.iconOff);
        }
        data.setVisible(false);
        item = new ListItem(4 + offset, data);
        item.setTag(0);
        this.menuItems.add(item);
        if (this.settings.motionEnabled == 1) {
            data = new ItemState();
            data.setTitle(getString(StringIds.sensitivityTitle));
            data.setEnabled(false);
            item = new ListItem(offset, data);
            item.setTag(1);
            this.menuItems.add(item);
            data = new ItemState();
            data.setTitle(getString(StringIds.maskTitle));
            data.setSubtitle("");
            data.setRightImageRes(DrawableIds.iconMask);
            data.setVisible(false);
            item = new ListItem(4 + offset, data);
            item.setTag(2);
            this.menuItems.add(item);
            if (this.recordSupported) {
                data = new ItemState();
                if (this.capability == null || !this.capability.pir) {
                    data.setTitle(getString(StringIds.titleRecord));
                } else {
                    data.setTitle(getString(StringIds.titleRecordPir));
                }
                data.setSubtitle("");
                // The row shows on only when recording is on and its mode is 1; for example,
                // recordOn true with recordMode 0 shows the off icon.
                if (this.settings.recordOn && this.settings.recordMode == 1) {
                    data.setRightImageRes(DrawableIds.iconOn);
                } else {
                    data.setRightImageRes(DrawableIds.iconOff);
                }
                data.setVisible(false);
                item = new ListItem(4 + offset, data);
                item.setTag(3);
                this.menuItems.add(item);
            }

        }
    }

    private void loadMotionSettings() {
        // A fetch runs when the fragment is not paused or nothing has loaded yet, and only when
        // cameraApi exists.
        if ((!this.paused || !this.motionLoaded) && this.cameraApi != null) {
            // Records the camera-reported switch state as the saved state before any editing.
            if (this.settings.motionEnabled == 1) {
                this.motionEnabled = true;
            } else {
                this.motionEnabled = false;
            }
            // On timeout the wait view posts WaitView_Timeout, which shows an error dialog through
            // ActionHandler.
            WaitDialogHelper.showWaitView(this.getActivity(), true, this.getString(StringIds.loadingMessage), WaitDialogHelper.timeoutMs, new DialogFactory.TimeoutCallback() {
                @Override
                public void onTimeout() {
                    MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(0, MessageType.WaitView_Timeout));
                }
            });
            this.cameraApi.fetchMotionDetection(new MotionDetectionController.MotionMapCallback() {
                @Override
                public void onResult(Map motionData) {
                    // A null map still posts MOTIONMODE so that the record-info load or the hiding
                    // of the wait view still happens.
                    if (motionData == null) {
                        AppLog.logStageC(MotionDetectionFragment.TAG, "getMotionDetection", "return null");
                        MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(0, MessageType.MOTIONMODE));
                        return;
                    }
                    // The mask is read under one of two key names, trying maskKey first and
                    // motionBlockSetKey second; sensitivity below follows the same pattern.
                    String maskVal = (String) motionData.get(MotionDetectionController.maskKey);
                    if (maskVal == null) {
                        maskVal = (String) motionData.get(MotionDetectionController.motionBlockSetKey);
                    }
                    if (maskVal != null) {
                        MotionDetectionFragment.this.settings.maskValue = maskVal;
                        MotionDetectionFragment.this.maskValue = maskVal;
                        // On a first load where the thumbnail finishes first, the mask branch sets
                        // motionLoaded without posting, and the sensitivity branch then sees both
                        // flags and posts MOTIONMODE. If the thumbnail finishes last, its own
                        // callback posts instead.
                        if (MotionDetectionFragment.this.motionLoaded && MotionDetectionFragment.this.thumbnailLoaded) {
                            MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(0, MessageType.MOTIONMODE));
                        }
                        MotionDetectionFragment.this.motionLoaded = true;
                    }
                    String sensitivityVal = (String) motionData.get(MotionDetectionController.sensitivityKey);
                    if (sensitivityVal == null) {
                        sensitivityVal = (String) motionData.get(MotionDetectionController.motionSensitivityKey);
                    }
                    if (sensitivityVal != null) {
                        // Sensitivity must be decimal text, because Integer.valueOf throws on
                        // anything else.
                        MotionDetectionFragment.this.settings.sensitivity = Integer.valueOf(sensitivityVal).intValue();
                        MotionDetectionFragment.this.sensitivity = Integer.valueOf(sensitivityVal).intValue();
                        if (MotionDetectionFragment.this.motionLoaded && MotionDetectionFragment.this.thumbnailLoaded) {
                            MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(0, MessageType.MOTIONMODE));
                        }
                        MotionDetectionFragment.this.motionLoaded = true;
                    }
                }
            });
            this.cameraApi.getThumbnailAsync(new BitmapController.BitmapCallback() {
                @Override
                public void onFailure() {
                    AppLog.logStageC(MotionDetectionFragment.TAG, "getBitmap", "GetBitmapFail");
                    MotionDetectionFragment.this.setData("id_camera_thumnail", null);
                    // This callback posts only if motion values have already arrived; otherwise
                    // the motion callback posts once it sees thumbnailLoaded.
                    if (MotionDetectionFragment.this.motionLoaded) {
                        MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(0, MessageType.MOTIONMODE));
                    }
                    MotionDetectionFragment.this.thumbnailLoaded = true;
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    AppLog.logStageC(MotionDetectionFragment.TAG, "getBitmap", "GetBitmapSuccess");
                    MotionDetectionFragment.this.setData("id_camera_thumnail", bitmap);
                    if (MotionDetectionFragment.this.motionLoaded) {
                        MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(0, MessageType.MOTIONMODE));
                    }
                    MotionDetectionFragment.this.thumbnailLoaded = true;
                }
            });
        }
    }

    // Compares the edited settings with the last saved state
    private boolean isSettingsChanged() {
        // When both the saved and the edited switch are off, any record difference is ignored and
        // nothing counts as changed.
        if (!this.motionEnabled && this.settings.motionEnabled == 0) {
            return false;
        }
        if (this.settings.changed) {
            return true;
        }
        if (this.recordEnabled != this.settings.recordOn) {
            return true;
        }
        if (this.motionEnabled && this.settings.motionEnabled == 0) {
            return true;
        }
        // Reached with both switches on, or with saved off and edited on, which returns true. With
        // both on, the result is true only when recording is on and its mode differs from the
        // saved one; for example, recordOn true, recordMode 1 and recordByMotion 0 gives true.
        if (this.motionEnabled || this.settings.motionEnabled != 1) {
            return this.settings.recordOn && this.settings.recordMode != this.recordByMotion;
        } else {
            return true;
        }
    }

    /**
     * Discards edits by overwriting settings with the saved-state fields and clearing the save
     * flags; onLeftButtonClick2 calls it before rebuilding the rows so they show the restored
     * values.
     */
    private void copyStateToSettings() {
        this.pendingSave = false;
        this.motionSaved = false;
        this.recordSaved = false;
        this.settings.changed = false;
        if (this.motionEnabled) {
            this.settings.motionEnabled = 1;
        } else {
            this.settings.motionEnabled = 0;
        }
        this.settings.sensitivity = this.sensitivity;
        this.settings.maskValue = this.maskValue;
        this.settings.recordMode = this.recordByMotion;
        this.settings.recordOn = this.recordEnabled;
        this.defaultSensitivityPending = true;
    }

    private void showErrorDialog(String title, String message) {
        Dialog shown = this.dialog;
        // A new alert is built only when none is showing, so a timeout that follows a failure does
        // not stack a second dialog.
        if (shown == null || !shown.isShowing()) {
            this.dialog = ((HostActivity) this.getActivity()).createAlertDialog(this.getString(StringIds.dialogTitle), title, message, new CustomDialog.DialogActionListener() {
                @Override
                public void onViewClick(View view) {
                    // Only the OK button dismisses the dialog; the other listener hooks are left
                    // empty.
                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_BUTTON_OK) {
                        MotionDetectionFragment.this.dialog.dismiss();
                    }
                }

                @Override
                public void onCheckedChange(CompoundButton buttonView, boolean b) {
                }

                @Override
                public void onItemClick2(AdapterView adapterView, View view, int position, long id) {
                }
            }, false);
            this.dialog.show();
        }
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig data = new FragmentBase.ToolbarConfig();
        data.backgroundColor = this.cameraData.getBackgroundColor();
        data.titleColor = this.cameraData.getTitleColor();
        // The PIR title is used only when a capability is present and pir is set; the same choice
        // is made for the switch row title.
        if (this.capability == null || !this.capability.pir) {
            data.title = this.getString(StringIds.titleMotion);
        } else {
            data.title = this.getString(StringIds.titleMotionPir);
        }
        return data;
    }

    @Override
    public void onBackKey() {
        // Set before the check, so that if the confirm dialog saves and clears pendingSave,
        // onBackKey runs again and falls through to super.
        this.exitRequested = true;
        if (this.pendingSave) {
            this.onLeftButtonClick2();
        } else {
            super.onBackKey();
        }
    }
    protected void onLoadStart() {
    }
    protected void onLoadEnd() {
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        // Null means no bottom bar at first; applyBottomBarConfig later shows the prepared
        // bottomBar while edits are pending.
        return null;
    }
    protected boolean isFooterEnabled() {
        return false;
    }

    /**
     * Shows the unsaved-changes confirm dialog. Cancel keeps the edits and clears exitRequested.
     * Confirm hides the bar, restores the saved state, rebuilds the rows, and leaves if back
     * triggered the dialog. pendingSave is already false by then, so the second onBackKey does not
     * reopen the dialog.
     */
    @Override
    protected void onLeftButtonClick2() {
        // Dismisses whatever dialog the shared slot holds before the reference is replaced.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        this.dialog = ((HostActivity) this.getActivity()).createConfirmDialog(this.getString(StringIds.saveTitle), this.getString(StringIds.unsavedMessage), null, this.getString(StringIds.saveButton), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_BUTTON_CANCEL) {
                    MotionDetectionFragment.this.exitRequested = false;
                    MotionDetectionFragment.this.dialog.dismiss();
                } else if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_BUTTON_CONFIRM) {
                    MotionDetectionFragment.this.applyBottomBarConfig(null);
                    MotionDetectionFragment.this.copyStateToSettings();
                    MotionDetectionFragment.this.buildMenuItems();
                    MotionDetectionFragment.this.menuAdapter.setItems(MotionDetectionFragment.this.menuItems);
                    MotionDetectionFragment.this.dialog.dismiss();
                    if (MotionDetectionFragment.this.exitRequested) {
                        MotionDetectionFragment.this.onBackKey();
                    }
                }
            }

            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean b) {
            }

            @Override
            public void onItemClick2(AdapterView adapterView, View view, int position, long id) {
            }
        }, false);
        this.dialog.show();
        // The back key on the dialog acts like Cancel; returning true consumes every key, so other
        // keys do nothing while it is open.
        this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    MotionDetectionFragment.this.exitRequested = false;
                    MotionDetectionFragment.this.dialog.dismiss();
                }
                return true;
            }
        });
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Saves the edits: it shows a wait view, reads on or off from row 0's icon, sends the record
     * configuration when recording is supported, and then sends the motion settings. The callbacks
     * set recordSaved and motionSaved and post SAVE_SUCCESS when their completion check passes, or
     * SAVE_FAIL otherwise. Nothing is sent if row 0 or its state is missing.
     */
    @Override
    protected void onRightButtonClick2() {
        WaitDialogHelper.showWaitView(this.getActivity(), true, this.getString(StringIds.savingMessage), WaitDialogHelper.timeoutMs, new DialogFactory.TimeoutCallback() {
            @Override
            public void onTimeout() {
                MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(0, MessageType.WaitView_Timeout));
            }
        });
        ListItem item = this.menuAdapter.findItemById(0);
        if (item != null) {
            ItemState state = (ItemState) item.getItemState();
            if (state != null) {
                boolean isOn;
                if (state.getRightImageRes() == DrawableIds.iconOn) {
                    // The mask is normalized only when switching on, so an all-zero mask is never
                    // sent with motion enabled.
                    this.normalizeMask();
                    isOn = true;
                } else {
                    isOn = false;
                }

                if (this.recordSupported) {
                    RecordConfig recordInfo = (RecordConfig) this.getData("id_camera_recordinfo");
                    if (recordInfo != null) {
                        // Motion off: recording stays on only if it was sound-triggered and
                        // enabled; for example, sound "1" and enabled keeps it on, sound "0" turns
                        // it off. Motion, continuous and schedule modes are cleared either way.
                        if (this.recordModeIndex == 0) {
                            if (this.capability.soundSupported) {
                                if (recordInfo.getSoundMode() != null) {
                                    if (recordInfo.getSoundMode().equals("1") && recordInfo.isRecordEnabled()) {
                                        recordInfo.setSoundMode("1");
                                        recordInfo.setRecordEnabled(true);
                                    } else {
                                        recordInfo.setSoundMode("0");
                                        recordInfo.setRecordEnabled(false);
                                    }
                                } else {
                                    recordInfo.setRecordEnabled(false);
                                }
                            } else {
                                recordInfo.setRecordEnabled(false);
                            }
                            recordInfo.setMotionMode("0");
                            recordInfo.setContinuousMode("0");
                            recordInfo.setScheduleEnabled(false);
                            this.settings.recordMode = 0;
                            this.settings.recordOn = this.recordEnabled;
                        } else if (this.recordModeIndex == 1 && this.recordEnabledIndex == 1) {
                            recordInfo.setMotionMode("1");
                            recordInfo.setSoundMode("0");
                            recordInfo.setContinuousMode("0");
                            recordInfo.setRecordEnabled(true);
                            recordInfo.setScheduleEnabled(false);
                        } else if (this.recordModeIndex == 1 && this.recordEnabledIndex == 0) {
                            if ("1".equals(recordInfo.getSoundMode())) {
                                recordInfo.setSoundMode("1");
                                recordInfo.setMotionMode("0");
                                if (recordInfo.isRecordEnabled()) {
                                    recordInfo.setRecordEnabled(true);
                                } else {
                                    recordInfo.setRecordEnabled(false);
                                }
                            } else if ("0".equals(recordInfo.getSoundMode())) {
                                recordInfo.setSoundMode("0");
                                recordInfo.setMotionMode("0");
                                recordInfo.setRecordEnabled(false);
                            }
                            recordInfo.setContinuousMode("0");
                            recordInfo.setScheduleEnabled(false);
                        }
                        // The camera receives the config's query string with SD and USB targets
                        // appended.
                        String queryString = recordInfo.toQueryString() + "&toSD=1&toUSB=1";
                        Log.i("tag", "setSDcardRecordInfo = " + queryString);
                        this.cameraApi.setRecordInfo(queryString, new RecordingController.RecordInfoCallback() {
                            @Override
                            public void onResult(RecordConfig info) {
                                if (info != null) {
                                    AppLog.logStageC(MotionDetectionFragment.TAG, "onBottomBarRightButtonClick", "setSDcardRecordInfo success: ByMotion = " + info.getMotionMode());
                                    MotionDetectionFragment.this.recordSaved = true;
                                    if (MotionDetectionFragment.this.motionSaved && MotionDetectionFragment.this.recordSaved) {
                                        MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(1, MessageType.SAVE_SUCCESS));
                                    }
                                } else {
                                    // With no parsed result, the raw response for the set-record
                                    // command is checked; a sequence of 200 posts SAVE_SUCCESS at
                                    // once, without checking motionSaved.
                                    Response raw = MotionDetectionFragment.this.cameraApi.getResponse(CameraCommands.CMD_SET_RECORD_INFO);
                                    if (raw != null && raw.sequence == 200) {
                                        MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(1, MessageType.SAVE_SUCCESS));
                                    } else {
                                        MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(0, MessageType.SAVE_FAIL));
                                    }
                                }
                            }
                        });
                    } else {
                        // With no cached record info, the record part counts as done, so the
                        // motion result alone can complete the save.
                        this.recordSaved = true;
                    }
                }

                try {
                    // Puts 500 ms between the record request and the motion request; the sleep
                    // blocks the thread that runs this click.
                    Thread.sleep(500L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // PIR-capable cameras get a key/value request; all other cameras go through
                // sendHttpAlarm with the on flag, sensitivity and mask.
                if (this.capability != null && this.capability.pir) {
                    Map req = new HashMap();
                    if (isOn) {
                        // ALPHA models use the motionEnable, motionSensitivity and motionBlockSet
                        // keys with one/zero values; other models use enable, sensitivity, mask
                        // and pir keys with yes/no values.
                        if (this.camera.getDeviceModel() == DeviceModel.ALPHA) {
                            req.put(MotionDetectionController.motionEnableKey, MotionDetectionController.oneValue);
                            req.put(MotionDetectionController.motionSensitivityKey, "" + this.settings.sensitivity);
                            req.put(MotionDetectionController.motionBlockSetKey, this.settings.maskValue);
                        } else {
                            req.put(MotionDetectionController.enableKey, MotionDetectionController.yesValue);
                            req.put(MotionDetectionController.sensitivityKey, "" + this.settings.sensitivity);
                            req.put(MotionDetectionController.maskKey, this.settings.maskValue);
                            req.put(MotionDetectionController.pirKey, MotionDetectionController.yesValue);
                        }
                    } else if (this.camera.getDeviceModel() == DeviceModel.ALPHA) {
                        req.put(MotionDetectionController.motionEnableKey, MotionDetectionController.zeroValue);
                    } else {
                        req.put(MotionDetectionController.enableKey, MotionDetectionController.noValue);
                        req.put(MotionDetectionController.pirKey, MotionDetectionController.noValue);
                    }

                    this.cameraApi.setMotionDetection(req, new MotionDetectionController.MotionStateCallback() {
                        @Override
                        public void onResult(boolean success, Map data) {
                            // Only a null map counts as failure; the success flag is not checked,
                            // and any non-null map marks motion as saved.
                            if (data == null) {
                                MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(-1, MessageType.SAVE_FAIL));
                            } else {
                                MotionDetectionFragment.this.motionSaved = true;
                                if (!MotionDetectionFragment.this.recordSupported) {
                                    MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(1, MessageType.SAVE_SUCCESS));
                                } else if (MotionDetectionFragment.this.motionSaved && MotionDetectionFragment.this.recordSaved) {
                                    MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(1, MessageType.SAVE_SUCCESS));
                                }
                            }

                            AppLog.logStageC(MotionDetectionFragment.TAG, "onBottomBarRightButtonClick", "setMotionDetection: map=" + data);
                        }
                    });
                } else {
                    this.cameraApi.sendHttpAlarm(isOn, this.settings.sensitivity, this.settings.maskValue, new MotionDetectionController.MotionLevelCallback() {
                        @Override
                        public void onResult(int level) {
                            // The camera's reported level must equal the requested
                            // settings.motionEnabled; for example, requesting 1 and getting 0
                            // posts SAVE_FAIL with what set to 0, and -1 always fails.
                            if (level == -1 || level != MotionDetectionFragment.this.settings.motionEnabled) {
                                MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(level, MessageType.SAVE_FAIL));
                                return;
                            }
                            MotionDetectionFragment.this.motionSaved = true;
                            MotionDetectionFragment.this.settings.motionEnabled = level;
                            if (!MotionDetectionFragment.this.recordSupported) {
                                MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(1, MessageType.SAVE_SUCCESS));
                            } else if (MotionDetectionFragment.this.motionSaved && MotionDetectionFragment.this.recordSaved) {
                                MotionDetectionFragment.this.actionHandler.sendMessage(MotionDetectionFragment.this.actionHandler.obtainMessage(1, MessageType.SAVE_SUCCESS));
                            }

                        }
                    });
                }
            }
        }

    }

    @Override
    public void onOkClick() {
    }

    @Override
    protected ListAdapter createAdapter() {
        // The list and adapter are created only once; each call re-attaches a fresh listener and
        // rebuilds the rows into the same list.
        if (this.menuAdapter == null) {
            this.menuItems = new ArrayList();
            this.menuAdapter = new DeviceListAdapter(this.getActivity(), this.menuItems);
        }

        this.menuAdapter.setEventListener(new MenuItemActionListener());
        this.buildMenuItems();
        return this.menuAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects "id_camera_data" to have been stored before this view is created; the camera,
        // settings and command object are all derived from it.
        this.cameraData = (CameraData) this.getData("id_camera_data");
        this.camera = this.cameraData.getCameraInfo();
        this.settings = this.cameraData.getCameraSettings();
        this.cameraApi = ComponentRegistry.getInstance().get(this.camera.getId());
        this.capability = this.camera.capability;
        if (this.camera.isAltCapability()) {
            this.capability = this.camera.altCapability;
        }

        // Recording support needs both recordCapable and the absence of noRecordSchedule; this
        // must be settled before rows are built or saved.
        if (this.capability.recordCapable && !this.capability.noRecordSchedule) {
            this.recordSupported = true;
        }

        View res = super.onCreateView(inflater, container, savedInstanceState);
        // The bar config is prepared here but stays hidden until applyBottomBarConfig receives it
        // while edits are pending.
        if (this.bottomBar == null) {
            this.bottomBar = new BottomBarFragment.BottomBarConfig();
        }

        this.bottomBar.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
        this.bottomBar.leftText = this.getString(StringIds.saveTitle);
        this.bottomBar.rightText = this.getString(StringIds.rightButtonText);
        this.loadMotionSettings();
        // The branch indices start from the current settings, so a camera that already records on
        // motion opens with both indices at 1.
        if (this.settings.motionEnabled == 1) {
            this.recordModeIndex = 1;
        } else {
            this.recordModeIndex = 0;
        }

        if (this.settings.recordOn && this.settings.recordMode == 1) {
            this.recordEnabledIndex = 1;
        } else {
            this.recordEnabledIndex = 0;
        }

        return res;
    }

    @Override
    public void onDestroy() {
        // Dismisses any open dialog so it does not outlive the fragment's window.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        this.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Before the first load finishes the bar is left alone; afterwards, a settings.changed
        // flag found on return marks edits as pending and shows the save bar.
        if (this.motionLoaded) {
            if (this.settings.changed) {
                this.pendingSave = true;
            }

            if (this.pendingSave) {
                this.applyBottomBarConfig(this.bottomBar);
            } else {
                this.applyBottomBarConfig(null);
            }
        }
        super.onResume();
    }

    @Override
    protected PullRefreshListFragment.ListPageConfig createListConfig() {
        return null;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * fragment alive; a cleared reference just drops the message. It dispatches on the MessageType
     * in msg.obj, ignores msg.what, and logs any exception instead of letting it propagate.
     */
    private static class ActionHandler extends Handler {
        private final WeakReference fragmentRef;

        public ActionHandler(MotionDetectionFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                MotionDetectionFragment fragment = (MotionDetectionFragment) this.fragmentRef.get();
                if (fragment != null) {
                    MessageType type = (MessageType) msg.obj;
                    switch (type) {
                        // With recording supported, MOTIONMODE chains into the record-info load,
                        // whose RECORD message later hides the wait view; otherwise the wait view
                        // is hidden here.
                        case MOTIONMODE:
                            if (fragment.recordSupported) {
                                fragment.loadRecordingInfo();
                                break;
                            }
                            WaitDialogHelper.showWaitView(fragment.getActivity(), false, "", 0, null);
                            break;
                        case RECORDFAIL:
                        case RECORDSUCCESS:
                            fragment.buildMenuItems();
                            fragment.menuAdapter.notifyDataSetChanged();
                            WaitDialogHelper.showWaitView(fragment.getActivity(), false, "", 0, null);
                            break;
                        // Success turns the edited settings into the new saved state, clears every
                        // save flag, hides the bar, and logs the switch state as a PIR or plain
                        // motion-detection event.
                        case SAVE_SUCCESS:
                            WaitDialogHelper.showWaitView(fragment.getActivity(), false, "", 0, null);
                            if (fragment.settings.motionEnabled == 1) {
                                fragment.motionEnabled = true;
                                if (fragment.capability != null && fragment.capability.pir) {
                                    Analytics.getInstance(fragment.getActivity()).logEvent("MDPIR_Main", "MDPIR_Switch", "1", 1L);
                                } else {
                                    Analytics.getInstance(fragment.getActivity()).logEvent("MD_Main", "MD_Switch", "1", 1L);
                                }
                            } else {
                                fragment.motionEnabled = false;
                                if (fragment.capability != null && fragment.capability.pir) {
                                    Analytics.getInstance(fragment.getActivity()).logEvent("MDPIR_Main", "MDPIR_Switch", "0", 1L);
                                } else {
                                    Analytics.getInstance(fragment.getActivity()).logEvent("MD_Main", "MD_Switch", "0", 1L);
                                }
                            }

                            fragment.settings.changed = false;
                            fragment.recordByMotion = fragment.settings.recordMode;
                            fragment.recordEnabled = fragment.settings.recordOn;
                            fragment.motionSaved = false;
                            fragment.recordSaved = false;
                            fragment.paused = false;
                            fragment.pendingSave = false;
                            fragment.defaultSensitivityPending = true;
                            fragment.applyBottomBarConfig(null);
                            break;
                        // Clearing both flags makes the next save start fresh; the edits stay in
                        // settings so the user can retry.
                        case SAVE_FAIL:
                            fragment.motionSaved = false;
                            fragment.recordSaved = false;
                            WaitDialogHelper.showWaitView(fragment.getActivity(), false, "", 0, null);
                            fragment.showErrorDialog(fragment.getString(StringIds.errorTitle), fragment.getString(StringIds.saveFailMessage));
                            break;
                        // The timeout only shows an error dialog; it does not hide the wait view
                        // itself.
                        case WaitView_Timeout:
                            fragment.showErrorDialog(fragment.getString(StringIds.errorTitle), fragment.getString(StringIds.timeoutMessage));
                            break;
                        default:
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

    /**
     * Handles row events: a right-image click on row 0 toggles motion, any event on row 2 opens
     * LullabyFragment, and a right-image click on row 3 toggles record on motion. Toggle branches
     * recompute pendingSave, update the bar and rebuild the rows.
     */
    private class MenuItemActionListener implements ItemEventListener {
        @Override
        public void onItemEvent(ListItem.ListItemEvent event, int itemId, Object data) {
            ListItem item = MotionDetectionFragment.this.menuAdapter.findItemById(itemId);
            if (item != null) {
                ItemState state = (ItemState) item.getItemState();
                if (state != null) {
                    if (itemId == 0) {
                        if (event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
                            // Cleared first and then recomputed by isSettingsChanged, so toggling
                            // back to the saved state hides the save bar again.
                            MotionDetectionFragment.this.pendingSave = false;
                            if (state.getRightImageRes() == DrawableIds.iconOff) {
                                state.setRightImageRes(DrawableIds.iconOn);
                                MotionDetectionFragment.this.settings.motionEnabled = 1;
                                MotionDetectionFragment.this.recordModeIndex = 1;
                            } else {
                                state.setRightImageRes(DrawableIds.iconOff);
                                MotionDetectionFragment.this.settings.motionEnabled = 0;
                                MotionDetectionFragment.this.recordModeIndex = 0;
                            }

                            // First switch-on resets the sensitivity to its default
                            if (MotionDetectionFragment.this.defaultSensitivityPending && !MotionDetectionFragment.this.motionEnabled && MotionDetectionFragment.this.settings.motionEnabled == 1) {
                                MotionDetectionFragment.this.defaultSensitivityPending = false;
                                MotionDetectionFragment.this.settings.sensitivity = 30;
                            }

                            if (MotionDetectionFragment.this.isSettingsChanged()) {
                                MotionDetectionFragment.this.pendingSave = true;
                            }

                            if (MotionDetectionFragment.this.pendingSave) {
                                MotionDetectionFragment.this.applyBottomBarConfig(MotionDetectionFragment.this.bottomBar);
                            } else {
                                MotionDetectionFragment.this.applyBottomBarConfig(null);
                            }
                            MotionDetectionFragment.this.buildMenuItems();
                            MotionDetectionFragment.this.menuAdapter.setItems(MotionDetectionFragment.this.menuItems);
                        }
                    } else {
                        if (itemId == 2) {
                            MotionDetectionFragment.this.openFragment(new LullabyFragment(), "CamMotionActiveArea");
                            return;
                        }

                        if (itemId == 3 && event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
                            // Creates and caches an empty config when none was loaded, so later
                            // edits and the save path have one to work with.
                            RecordConfig cfg = (RecordConfig) MotionDetectionFragment.this.getData("id_camera_recordinfo");
                            MotionDetectionFragment.this.pendingSave = false;
                            if (cfg == null) {
                                cfg = new RecordConfig();
                                MotionDetectionFragment.this.setData("id_camera_recordinfo", cfg);
                            }

                            if (state.getRightImageRes() == DrawableIds.iconOff) {
                                cfg.setMotionMode("1");
                                cfg.setSoundMode("0");
                                MotionDetectionFragment.this.settings.recordMode = 1;
                                MotionDetectionFragment.this.settings.recordOn = true;
                                MotionDetectionFragment.this.recordEnabledIndex = 1;
                            } else {
                                cfg.setMotionMode("0");
                                MotionDetectionFragment.this.settings.recordMode = 0;
                                // Turning record on motion off restores the saved record-on value
                                // rather than forcing recording off.
                                MotionDetectionFragment.this.settings.recordOn = MotionDetectionFragment.this.recordEnabled;
                                MotionDetectionFragment.this.recordEnabledIndex = 0;
                            }

                            if (MotionDetectionFragment.this.isSettingsChanged()) {
                                MotionDetectionFragment.this.pendingSave = true;
                            }

                            if (MotionDetectionFragment.this.pendingSave) {
                                MotionDetectionFragment.this.applyBottomBarConfig(MotionDetectionFragment.this.bottomBar);
                            } else {
                                MotionDetectionFragment.this.applyBottomBarConfig(null);
                            }
                            MotionDetectionFragment.this.buildMenuItems();
                            MotionDetectionFragment.this.menuAdapter.setItems(MotionDetectionFragment.this.menuItems);
                        }
                    }
                }
            }
        }
    }
}
