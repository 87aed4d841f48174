/*
 * Shows a recording timeline for one of several cloud NVR devices and keeps it filled with events.
 * The device list comes from the account API, and the chosen device's timeline is drawn by
 * TimelineViewGroup from a local EventDatabase. A bound service is asked through Messenger
 * messages to fetch events for a time window. Service replies arrive on IncomingHandler and
 * timeline-view events on TimelineViewHandler; both drive the mode field, which sets the refresh
 * icon. initViews must run before loadData, because it creates the store, API client, messengers
 * and views that the later steps use. The static savedState carries the timeline position across
 * pauses and is also stored in CloudNvrData under "RestoreData".
 */
package com.drarano.mydlink.timeline;

import app.model.Size;
import app.model.ItemQueue;
import app.model.ListQuery;
import app.model.RowGroup;
import app.model.ScheduleRecord;
import app.model.TaskItem;

import app.host.BottomBarFragment.BottomBarConfig;
import app.host.FragmentBase.DataListener;
import app.host.FragmentBase.ToolbarConfig;
import app.host.HostActivity;

import app.sylelix.ui.NvrPageRouterFragment;
import app.sylelix.ui.NvrShowClip;

import app.base.BaseNvrFragment;

import app.dialog.CustomDialog;
import app.dialog.CustomDialog.DialogActionListener;
import app.dialog.CustomDialog.DialogConfig;
import app.dialog.CustomDialog.DialogListener;

import app.download.CloudRecordingUtils;

import app.log.AppLog;

import app.media.EditableValue;

import app.openapi.AccountServiceBase;
import app.openapi.ApiCallback;
import app.openapi.OpenApiUtils.ApiResponse;
import app.openapi.OpenApiHelper;
import app.openapi.UserAccount;

import app.res3.DrawableRes;
import app.res3.LayoutRes;
import app.res3.StringIds;
import app.res3.StringRes;
import res.ViewIds;

import eventdb.EventDatabase;
import eventdb.TimelineItem;

import app.cloud.CloudNvrData;
import app.cloud.CloudNvrData.DeviceBinding;
import app.cloud.CloudNvrData2;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.drarano.mydlink.cnvr.NvrDeviceView;
import com.drarano.mydlink.cnvr.trimmode.TrimModeFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimelineFragment extends BaseNvrFragment implements ApiCallback {
    /**
     * Messenger to the event service, taken from getMessenger() in initViews; sendTimelineRequest,
     * registerWithService and unregisterFromService all do nothing when it is null.
     */
    Messenger serviceMessenger;
    /**
     * Wraps an IncomingHandler and is sent as replyTo with the register (what 11) and unregister
     * (what 12) messages, so the service knows where to post its results.
     */
    Messenger replyMessenger;
    /**
     * Set from the getUserService reply; onApiResult only checks it for null before loading
     * devices.
     */
    ItemQueue userInfo;
    private CloudNvrData2 nvrData;
    /**
     * Read from "CloudNVRDataDef" in initViews; its bindings list is both the device list shown
     * after the user-service reply and the list pruned in navigateBack.
     */
    CloudNvrData nvrDataDef;
    /**
     * initViews puts an empty placeholder here when null; it is replaced by the real binding when
     * a device is selected or the user-service reply arrives.
     */
    DeviceBinding selectedItem;
    private ToolbarConfig dataSource;
    /**
     * Latest OpenApi task; onApiResult drops any reply whose task is not this one, so each new
     * request makes the previous one's reply ignored.
     */
    AsyncTask pendingTask;
    List<DeviceBinding> bindings;
    /**
     * Created in initViews and closed in both navigateBack and onDestroyView.
     */
    EventDatabase eventStore;
    protected View rootView10;
    NvrDeviceView deviceView;
    private CustomDialog errorDialog;
    protected CustomDialog firstTimeDialog;
    private ImageView modeIcon;
    private Button trimButton;
    protected DataListener pageCallback;
    /**
     * Newest stored event time for the selected device, captured when the device is chosen; the
     * handlers compare it with the store's current value to tell whether the service added newer
     * events.
     */
    long lastEventTime;
    // Timeline position kept across pauses and device switches
    private static TimelineLayout savedState = new TimelineLayout();
    private final String tag = "FragmentTimeline";
    OpenApiHelper openApiClient;
    /**
     * Starts empty, which sendTimelineRequest rejects, so no service request goes out until a
     * device has been chosen.
     */
    String selectedMydlinkId = "";
    TimelineViewGroup timelineView;
    /**
     * Set by onPause and cleared by onResume; loadData and the spinner listener use it to take the
     * restore path instead of a fresh load.
     */
    private boolean paused = false;
    /**
     * Set by onResume and cleared by the next spinner callback, so only the first selection after
     * resuming is treated as a possible stale re-report.
     */
    private boolean resumed = false;
    // 0: idle, 1: fetching events, 2: reload pending
    private int mode = 0;
    /**
     * One-shot flag set after the user-service reply loads a device; the first positive event
     * status that brings nothing new then triggers one window request with what 13.
     */
    private boolean awaitingEvents = false;
    /**
     * Stays -1 until a successful quota reply; passed unchanged to trim mode, so trim mode can
     * receive -1.
     */
    int clipQuota = -1;
    int planType;
    /**
     * Milliseconds, converted from the record's createdAt seconds in the subscription branch of
     * onApiResult.
     */
    long subscribeTime;
    /**
     * Set only while zero, so the first initViews time survives later view re-creations of the
     * same fragment instance.
     */
    long enterTime;
    /**
     * Reset to 1 on each quota reply and incremented once per follow-up clip-list request.
     */
    int clipPage = 1;
    boolean hasLoaded = false;

    /**
     * Hook reached from onApiResult for command 1200; empty here, so such replies have no effect
     * unless a subclass overrides it.
     */
    protected void onApiReply1200(ApiResponse response) {
    }

    /**
     * Hook reached from onApiResult for command 1208; empty here.
     */
    protected void onApiReply1208(ApiResponse response) {
    }

    /**
     * Handles the first-time tip dialog: a click records that the tip was seen and closes it; the
     * other callbacks are unused.
     */
    private class FirstTimeTipListener implements DialogActionListener {
        @Override
        public void onViewClick(View v) {
            // Mode 0 is Context.MODE_PRIVATE; the same "CLOUD_RECORDING" file is read in loadData
            // to decide whether to show the tip.
            SharedPreferences settings = TimelineFragment.this.getActivity().getSharedPreferences("CLOUD_RECORDING", 0);
            if (settings != null) {
                // Once FIRST_TIMELINE is false, loadData stops showing the tip on later visits.
                settings.edit().putBoolean("FIRST_TIMELINE", false).commit();
            }
            TimelineFragment.this.firstTimeDialog.dismiss();
        }

        @Override
        public void onCheckedChange(CompoundButton compoundButton, boolean isChecked) {
        }

        @Override
        public void onItemClick2(AdapterView<?> adapterView, View view, int i, long l) {
        }
    }

    /**
     * Receives service replies; the weak reference keeps queued messages from holding the fragment
     * alive, and any exception, including one from a cleared reference, is swallowed by the
     * catch-all so the message is dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<TimelineFragment> fragmentRef;

        public IncomingHandler(TimelineFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            TimelineFragment fragment = (TimelineFragment) this.fragmentRef.get();
            try {
                int i = msg.what;
                // what 51 is only logged; every other id goes through the switch below.
                if (i != 51) {
                    switch (i) {
                        case 31:
                            Log.i("FragmentTimeline", "IncomingHandler MSG_GET_EVENT_DONE");
                            if (msg.getData() != null) {
                                String mydlinkID = msg.getData().getString("MydlinkID");
                                // Replies for any device other than the selected one are ignored,
                                // since the service can still be answering for a device the user
                                // switched away from.
                                if (mydlinkID != null && mydlinkID.compareTo(fragment.selectedMydlinkId) == 0) {
                                    // All three outcomes end idle; only a reply where nothing was
                                    // stored before (lastEventTime 0) and the store now holds a
                                    // newer time reloads the timeline at the current scale. For
                                    // example, lastEventTime 0 with a store value of 1000 reloads,
                                    // while a store value of 0 does not.
                                    if (fragment.eventStore.getLastEventTime(fragment.selectedMydlinkId) <= fragment.lastEventTime) {
                                        fragment.setMode(0);
                                    } else if (fragment.lastEventTime == 0) {
                                        fragment.timelineView.loadTimeline(fragment.selectedItem.info.getMydlinkId(), fragment.timelineView.scaleType, 0.0f, 0);
                                        fragment.setMode(0);
                                    } else {
                                        fragment.setMode(0);
                                    }
                                    // Re-enables timeline queries, which updateTimeline turns off
                                    // after each what-37 update.
                                    fragment.timelineView.queryEnabled = true;
                                    return;
                                }
                                return;
                            }
                            return;
                        case 32:
                            Log.i("FragmentTimeline", "IncomingHandler MSG_GET_EVENT_FAIL");
                            if (msg.getData() != null) {
                                String mydlinkID2 = msg.getData().getString("MydlinkID");
                                if (mydlinkID2 != null && mydlinkID2.compareTo(fragment.selectedMydlinkId) == 0) {
                                    fragment.setMode(0);
                                    fragment.setDialogVisible(false, null);
                                    return;
                                }
                                return;
                            }
                            return;
                        case 33:
                            Log.i("FragmentTimeline", "IncomingHandler MSG_FAIL");
                            if (msg.getData() != null) {
                                String mydlinkID3 = msg.getData().getString("MydlinkID");
                                if (mydlinkID3 != null && mydlinkID3.compareTo(fragment.selectedMydlinkId) == 0) {
                                    fragment.setMode(0);
                                    fragment.setDialogVisible(false, null);
                                    return;
                                }
                                return;
                            }
                            return;
                        case 34:
                            Log.i("FragmentTimeline", "IncomingHandler MSG_EVENT_STATUS");
                            if (msg.getData() != null) {
                                String mydlinkID4 = msg.getData().getString("MydlinkID");
                                if (mydlinkID4 != null && mydlinkID4.compareTo(fragment.selectedMydlinkId) == 0) {
                                    int status = msg.getData().getInt("Status", 0);
                                    // Statuses of zero or below are ignored; 992 keeps the icon
                                    // busy and does nothing else.
                                    if (status > 0) {
                                        if (status == 992) {
                                            fragment.setMode(1);
                                            return;
                                        }
                                        // The service already stored newer events than the ones
                                        // captured at selection, so the fragment only goes idle
                                        // and hides the progress dialog.
                                        if (fragment.eventStore.getLastEventTime(fragment.selectedMydlinkId) > fragment.lastEventTime) {
                                            fragment.setMode(0);
                                            fragment.setDialogVisible(false, null);
                                            return;
                                        }
                                        fragment.setMode(0);
                                        // The one-shot after device load: it asks for the current
                                        // window with what 13 and shows busy state only if the
                                        // send succeeded, otherwise it stays idle.
                                        if (fragment.awaitingEvents) {
                                            fragment.awaitingEvents = false;
                                            if (fragment.requestTimelineWindow(13)) {
                                                fragment.setMode(1);
                                                fragment.setDialogVisible(true, null);
                                            }
                                            return;
                                        }
                                        // Nothing new and no pending one-shot, so the view is just
                                        // redrawn from stored data.
                                        fragment.timelineView.refreshTimeline();
                                        fragment.setDialogVisible(false, null);
                                        return;
                                    }
                                }
                                return;
                            }
                            return;
                        case 35:
                            Log.i("FragmentTimeline", "IncomingHandler MSG_GET_IMAGE_DONE");
                            if (msg.getData() != null) {
                                String mydlinkID5 = msg.getData().getString("MydlinkID");
                                if (mydlinkID5 != null) {
                                    mydlinkID5.compareTo(fragment.selectedMydlinkId);
                                    return;
                                }
                                return;
                            }
                            return;
                        default:
                            // Nested switch for ids outside 31–35: what 37 passes the range and
                            // the quota-full times to updateTimeline; all others go to Handler's
                            // default handling.
                            switch (i) {
                                case 37:
                                    Log.i("FragmentTimeline", "IncomingHandler MSG_TIMELINE_UPDATE");
                                    msg.getData().getString("MydlinkID");
                                    fragment.updateTimeline(msg.getData().getLong("StartTime"), msg.getData().getLong("EndTime"), msg.getData().getLongArray("EventQuotaFull"));
                                    fragment.setDialogVisible(false, null);
                                    break;
                                default:
                                    super.handleMessage(msg);
                                    return;
                            }
                    }
                } else {
                    Log.i("FragmentTimeline", "------------FragmentTrimMode------IncomingHandler---MSG_TEST--");
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tapping the mode icon always shows busy state and asks the timeline view to refresh,
     * whatever the current mode is.
     */
    private class ModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TimelineFragment.this.setMode(1);
            TimelineFragment.this.timelineView.refresh();
        }
    }

    /**
     * Opens trim mode only when the play point lies inside a clip or the view allows trimming
     * anywhere; the bundle carries the device id, clip quota and play-point time.
     */
    private class TrimModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (TimelineFragment.this.isCursorInClip() || TimelineFragment.this.timelineView.trimAlwaysEnabled) {
                Bundle bundle = new Bundle();
                bundle.putString("mydlinkNo", TimelineFragment.this.selectedMydlinkId);
                bundle.putInt("ClipQuota", TimelineFragment.this.clipQuota);
                bundle.putLong("CurrentTime", TimelineFragment.this.timelineView.getPlayPointTime());
                TimelineFragment.this.openTrimMode(bundle);
            }
        }
    }

    /**
     * Switches the timeline to the device chosen in the spinner and starts a fresh event fetch for
     * it.
     */
    public class DeviceItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int index2, long id) {
            // After a pause the spinner re-reports the stored index; that callback is swallowed so
            // the restored timeline is kept.
            if (TimelineFragment.this.paused && TimelineFragment.this.getCurrentNvrDeviceIndex() == index2) {
                TimelineFragment.this.resumed = false;
                return;
            }
            try {
                List<DeviceBinding> devices = TimelineFragment.this.getNvrDevices();
                if (TimelineFragment.this.getCurrentNvrDeviceIndex() != index2) {
                    TimelineFragment.this.setDialogVisible(true, "");
                }
                // Right after resume a different index than the stored one is treated as stale:
                // the stored index wins, an out-of-range one falls back to 0, and the spinner is
                // forced back to it.
                if (TimelineFragment.this.getCurrentNvrDeviceIndex() != index2 && TimelineFragment.this.resumed) {
                    TimelineFragment.this.timelineView.resetTimeline();
                    index2 = TimelineFragment.this.getCurrentNvrDeviceIndex();
                    if (index2 < 0 || index2 >= devices.size()) {
                        TimelineFragment.this.setCurrentNvrDevice(0);
                        index2 = 0;
                    }
                    TimelineFragment.this.deviceView.setSelection(index2);
                }
                TimelineFragment.this.resumed = false;
                // Stores the index that was finally chosen, which the code above may have replaced
                // with the stored one.
                TimelineFragment.this.setCurrentNvrDevice(index2);
                if (devices != null) {
                    // 4 is View.INVISIBLE; the cursor stays hidden until the new device's timeline
                    // is drawn.
                    TimelineFragment.this.timelineView.cursorView.setVisibility(4);
                    DeviceBinding device = devices.get(index2);
                    TimelineFragment.this.selectedMydlinkId = device.info.getMydlinkId();
                    TimelineFragment.this.nvrData.setMydlinkId(TimelineFragment.this.selectedMydlinkId);
                    TimelineFragment.this.setData("CloudNvrData", TimelineFragment.this.nvrData);
                    // Captured before pruning, so later comparisons use the newest stored event at
                    // selection time.
                    TimelineFragment.this.lastEventTime = TimelineFragment.this.eventStore.getLastEventTime(TimelineFragment.this.selectedMydlinkId);
                    // Each selection prunes with an age of 7; navigateBack prunes with 365.
                    TimelineFragment.this.eventStore.removeOldEvents(TimelineFragment.this.selectedMydlinkId, 7);
                    TimelineFragment.this.eventStore.removeOldTimelines(TimelineFragment.this.selectedMydlinkId, 7, false);
                    TimelineFragment.this.selectedItem = (DeviceBinding) devices.get(index2);
                    // savedState.endRow holds the scale type saved in onPause, so the new device
                    // opens at the previous zoom, or at scale 0 without saved state.
                    int reqRow = 0;
                    if (TimelineFragment.savedState != null) {
                        reqRow = TimelineFragment.savedState.endRow;
                    }
                    TimelineFragment.this.timelineView.loadTimeline(TimelineFragment.this.selectedItem.info.getMydlinkId(), reqRow, 0.0f, 0);
                    // what 16 carries only the device id; the window computed in
                    // requestTimelineWindow is not sent with it.
                    TimelineFragment.this.requestTimelineWindow(16);
                    return;
                }
                TimelineFragment.this.setDialogVisible(false, null);
            } catch (Exception e) {
                Log.e("FragmentTimeline", "DeviceClickListener Exception" + e.getMessage());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends start and end 0, so with what 13 the service gets an explicit 0–0 range plus the
     * QueryTimeLine flag.
     */
    private boolean sendEventRequest(String mydlinkID, int msg_id) {
        return sendTimelineRequest(mydlinkID, 0, 0, msg_id);
    }

    /**
     * Only what 13 and 16 build a message; any other id sends nothing but still returns true.
     */
    private boolean sendTimelineRequest(String mydlinkID, long startTime, long endTime, int msg_id) {
        // Returns false for a null or empty id or a missing service messenger, and callers then
        // leave the icon idle.
        if (mydlinkID != null && !mydlinkID.isEmpty() && this.serviceMessenger != null) {
            try {
                if (msg_id == 13) {
                    Message msg = Message.obtain((Handler) null, msg_id);
                    Bundle bundle = new Bundle();
                    bundle.putString("MydlinkID", mydlinkID);
                    bundle.putLong("StartTime", startTime);
                    bundle.putLong("EndTime", endTime);
                    bundle.putBoolean("QueryTimeLine", true);
                    msg.setData(bundle);
                    this.serviceMessenger.send(msg);
                } else if (msg_id == 16) {
                    Message msg2 = Message.obtain((Handler) null, msg_id);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("MydlinkID", mydlinkID);
                    msg2.setData(bundle2);
                    this.serviceMessenger.send(msg2);
                }
                return true;
            } catch (RemoteException e) {
                Log.i("FragmentTimeline", "getEventFromService Execption");
                return false;
            }
        } else {
            return false;
        }
    }

    // Requests the time window around the current center, sized by the zoom level
    private boolean requestTimelineWindow(int what) {
        // The window is centred on the play time computed for the current scale, and its
        // half-width depends on the scale type.
        long id = this.timelineView.computePlayTime(this.timelineView.scaleType);
        long currentTime = System.currentTimeMillis();
        int i = this.timelineView.scaleType;
        long startTime = 0;
        long endTime = 0;
        // Scale 32 gives ±28,800,000 ms (8 h), 33 gives ±4,800,000 ms (80 min) and 34 gives
        // ±80,000 ms (80 s); any other scale is first reset to 33 and gets its window.
        if (i != 32) {
            if (i != 33) {
                if (i != 34) {
                    this.timelineView.scaleType = 33;
                    startTime = id - 4800000;
                    endTime = id + 4800000;
                } else {
                    startTime = id - 80000;
                    endTime = id + 80000;
                }
            } else {
                startTime = id - 4800000;
                endTime = id + 4800000;
            }
        } else {
            startTime = id - 28800000;
            endTime = id + 28800000;
        }
        // Only the end is clamped to now. With the centre at now−3,600,000 at scale 33, the start
        // is now−8,400,000 and the end, which would be now+1,200,000, becomes now.
        if (endTime > currentTime) {
            endTime = currentTime;
        }
        return sendTimelineRequest(this.selectedMydlinkId, startTime, endTime, what);
    }

    /**
     * 0 idle, 1 busy and 2 ready each set their icon; other values are stored without changing the
     * icon, and the bar config is re-applied on every call.
     */
    private void setMode(int m) {
        this.mode = m;
        if (m == 0) {
            this.modeIcon.setImageDrawable(getResources().getDrawable(DrawableRes.refreshIdle));
        } else if (m == 1) {
            this.modeIcon.setImageDrawable(getResources().getDrawable(DrawableRes.refreshBusy));
        } else if (m == 2) {
            this.modeIcon.setImageDrawable(getResources().getDrawable(DrawableRes.refreshReady));
        }
        setBarConfig(this.dataSource);
    }

    /**
     * A play point of 0 counts as no cursor; both clip bounds are inclusive, so a point of 2000 is
     * inside a clip running from 1000 to 2000.
     */
    private boolean isCursorInClip() {
        if (this.timelineView.playPointTime != 0) {
            for (TimelineItem item : (List<TimelineItem>) this.timelineView.timelineItems) {
                if (this.timelineView.playPointTime >= item.getStartTime() && this.timelineView.playPointTime <= item.getEndTime()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected ToolbarConfig createBarConfig() {
        return null;
    }

    /**
     * Keeps the button and the view's trimEnabled flag equal; TimelineViewHandler calls it on what
     * 200.
     */
    public void updateTrimButton() {
        if (this.timelineView.trimAlwaysEnabled) {
            this.trimButton.setEnabled(true);
            this.timelineView.trimEnabled = true;
            return;
        }
        boolean isCursorInClip = isCursorInClip();
        this.trimButton.setEnabled(isCursorInClip);
        this.timelineView.trimEnabled = isCursorInClip;
    }

    /**
     * Builds the tip dialog with one clickable view and no cancel, so only the listener's click
     * closes it; it is dismissed at once and loadData shows it when needed.
     */
    protected void showFirstTimeTip(DialogActionListener listener) {
        DialogConfig config = new DialogConfig();
        config.setLayoutRes(LayoutRes.firstTimelineTip);
        List<Integer> viewIds = new ArrayList<>();
        viewIds.add(Integer.valueOf(ViewIds.firstTipButton));
        config.setItemIds(viewIds);
        this.firstTimeDialog = new CustomDialog(getActivity(), config, StringIds.stringId);
        this.firstTimeDialog.regAlertListener(listener);
        this.firstTimeDialog.setCancelable(false);
        this.firstTimeDialog.dismiss();
    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.fragmentTimeline;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onOkClick() {
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    /**
     * The right bar button follows the mode: idle asks the service for events, ready reloads the
     * stored timeline and goes idle, and busy is ignored, so no duplicate request is sent while
     * one is running.
     */
    @Override
    public void onRightButtonClick() {
        int i = this.mode;
        if (i == 0) {
            if (sendEventRequest(this.selectedMydlinkId, 13)) {
                setMode(1);
            }
        } else if (i == 2) {
            // Refreshes the baseline first, so later service replies compare against the data just
            // loaded.
            this.lastEventTime = this.eventStore.getLastEventTime(this.selectedMydlinkId);
            TimelineViewGroup timelineViewGroup = this.timelineView;
            timelineViewGroup.loadTimeline(this.selectedItem.info.getMydlinkId(), this.timelineView.scaleType, 0.0f, 0);
            setMode(0);
        }
    }

    /**
     * Leaves the page: it stops the view, detaches from the service, prunes each device's stored
     * data, closes the store and tells the router page 2001. Any exception is swallowed so
     * super.navigateBack still runs.
     */
    @Override
    public void navigateBack() {
        try {
            if (this.timelineView != null) {
                this.timelineView.pause();
            }
            unregisterFromService();
            for (DeviceBinding item : this.bindings) {
                long now = System.currentTimeMillis();
                this.eventStore.removeOldEvents(item.info.getMydlinkId().toString(), 365);
                this.eventStore.removeOldTimelines(item.info.getMydlinkId().toString(), 365, false);
                // 31,536,000,000 ms is 365 × 86,400,000, so these calls cover the range from one
                // year ago up to now.
                this.eventStore.removeTimelines(item.info.getMydlinkId().toString(), now - 31536000000L, now, false);
                this.eventStore.removeEvents(item.info.getMydlinkId().toString(), now - 31536000000L, now, false);
            }
            if (this.eventStore != null) {
                this.eventStore.close();
            }
            // The router key is also read by initViews and loadData, which act only for 1002 or
            // 3000.
            setData(NvrPageRouterFragment.pageIndexKey, 2001);
        } catch (Exception e) {
        }
        super.navigateBack();
    }

    @Override
    public void setDataListener(DataListener callback) {
        this.pageCallback = callback;
    }

    @Override
    public void onBackKey() {
        navigateBack();
    }

    /**
     * Same page-index guard as initViews. It passes the store and API client to the view, then
     * registers with the service and API. Returning from a pause restores the saved device and
     * position; otherwise it shows progress and starts the getUserService chain, which continues
     * in onApiResult.
     */
    @Override
    protected void loadData() {
        Object eventService = getData(NvrPageRouterFragment.pageIndexKey);
        if (Integer.class.isInstance(eventService)) {
            int pageIndex = ((Integer) eventService).intValue();
            // A missing or non-Integer index passes the guard; only an Integer other than 1002 or
            // 3000 stops it.
            if (pageIndex != 1002 && pageIndex != 3000) {
                return;
            }
        }
        EditableValue param = new EditableValue();
        param.source = this.openApiClient;
        param.target = this.eventStore;
        param.dirty = this.hasLoaded;
        TimelineViewGroup timelineViewGroup = this.timelineView;
        if (timelineViewGroup != null) {
            timelineViewGroup.setData(param);
            this.timelineView.setHandler(new TimelineViewHandler(this));
        }
        registerWithService();
        this.openApiClient.registerListener(this);
        this.deviceView.setDevices(getNvrDevices());
        this.deviceView.setOnItemSelectedListener(new DeviceItemSelectedListener());
        boolean isPausing = false;
        try {
            Object g = getData("TimelinePause");
            // TimelinePause is set by showClipPlayer and reset here, so it affects only the next
            // load.
            if (g != null && (g instanceof Boolean)) {
                isPausing = ((Boolean) g).booleanValue();
                setData("TimelinePause", false);
            }
        } catch (Exception e) {
        }
        // Restore path: it reselects the stored device without asking the API for the device list
        // again.
        if (this.paused || isPausing) {
            List<DeviceBinding> devices = getNvrDevices();
            if (devices != null && devices.size() > 0) {
                int macthIndex = getCurrentNvrDeviceIndex();
                // An out-of-range stored index, such as -1 before any selection, falls back to the
                // first device.
                if (macthIndex < 0 || macthIndex >= devices.size()) {
                    setCurrentNvrDevice(0);
                    macthIndex = 0;
                }
                this.deviceView.setSelection(macthIndex);
                DeviceBinding device = devices.get(macthIndex);
                String i = device.info.getMydlinkId();
                this.selectedMydlinkId = i;
                this.nvrData.setMydlinkId(i);
                this.lastEventTime = this.eventStore.getLastEventTime(this.selectedMydlinkId);
                this.selectedItem = devices.get(macthIndex);
                // planType comes from the binding's plan name and is passed to the view before any
                // restore.
                this.planType = CloudRecordingUtils.getPlanCode(device.service.plan.getName());
            }
            if (!(this.timelineView == null || this.selectedItem == null)) {
                TimelineLayout timelineLayout = savedState;
                if (timelineLayout != null) {
                    this.timelineView.setPlan(this.planType);
                    // savedState.startRow holds the device id saved in onPause; it is compared
                    // case-insensitively as a string.
                    if (this.selectedItem.info.getMydlinkId().compareToIgnoreCase("" + savedState.startRow) == 0) {
                        TimelineLayout timelineLayout2 = savedState;
                        // endTime and duration hold the start and end calendar times saved in
                        // onPause; the layout is restored only when they differ, otherwise the
                        // timeline is reloaded at the saved scale.
                        if (timelineLayout2.endTime != timelineLayout2.duration) {
                            this.timelineView.restoreLayout(savedState);
                        } else {
                            this.timelineView.loadTimeline(this.selectedItem.info.getMydlinkId(), savedState.endRow, 0.0f, 0);
                        }
                    } else {
                        this.timelineView.loadTimeline(this.selectedItem.info.getMydlinkId(), savedState.endRow, 0.0f, 0);
                    }
                }
            }
        } else {
            // Fresh start: the dialog stays up until the user-service reply path hides it or hands
            // over to the service.
            setDialogVisible(true, null);
            this.pendingTask = this.openApiClient.getUserService(1204);
        }
        // FIRST_TIMELINE defaults to true, so the tip appears until FirstTimeTipListener stores
        // false.
        SharedPreferences settings = getActivity().getSharedPreferences("CLOUD_RECORDING", 0);
        if (settings != null && settings.getBoolean("FIRST_TIMELINE", true)) {
            AppLog.logStageA("FragmentTimeline", "regRes", "First enter");
            this.firstTimeDialog.show();
        }
    }

    /**
     * what 12 with replyTo detaches this fragment's handler; it is called from onPause,
     * navigateBack and onDestroyView, and does nothing without both messengers.
     */
    public void unregisterFromService() {
        if (this.serviceMessenger != null && this.replyMessenger != null) {
            try {
                Message msg = Message.obtain((Handler) null, 12);
                msg.replyTo = this.replyMessenger;
                this.serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.i("FragmentTimeline", "FragmentTrimMode unregGetEventService Exception");
            }
        }
    }

    /**
     * what 11 with replyTo attaches the handler; until it is sent, service replies have nowhere to
     * go. It is called from loadData and onResume.
     */
    public void registerWithService() {
        if (this.serviceMessenger != null && this.replyMessenger != null) {
            try {
                Message msg = Message.obtain((Handler) null, 11);
                msg.replyTo = this.replyMessenger;
                this.serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.i("FragmentTimeline", "FragmentTrimMode regGetEventService Exception");
            }
        }
    }

    /**
     * Handles a chain of API calls, with each step replacing pendingTask: getUserService loads
     * devices and starts queryClipQuota, whose reply starts querySubscription. A null response
     * only hides the dialog.
     */
    @Override
    public void onApiResult(int commandId, Object result) {
        boolean needLogin = false;
        boolean WATCHED;
        ApiResponse response = (ApiResponse) result;
        if (response == null) {
            setDialogVisible(false, null);
            return;
        }
        AsyncTask asyncTask = this.pendingTask;
        // Replies to superseded tasks fall through untouched, even for a matching command id.
        if (asyncTask != null && asyncTask.equals(response.getTask())) {
            AppLog.logStageA("FragmentTimeline", "onOpenApiRcv", "OpenApi:" + commandId);
            if (commandId == 1209) {
                if (response.getStatusCode().intValue() == 200) {
                    Size quota = (Size) response.getData();
                    // Example: width 50 and height 20 give a quota of 30.
                    this.clipQuota = quota.getWidth() - quota.getHeight();
                    AppLog.logStageA("FragmentTimeline", "onOpenApiRcv", "<==Quota==>" + this.clipQuota);
                    List<String> device_cameras = new ArrayList<>();
                    device_cameras.add(this.selectedItem.info.getMydlinkId());
                    this.clipPage = 1;
                    // The page callback receives 1 when CloudRecordingUtils reports a new clip,
                    // otherwise 2, before the subscription query is sent.
                    if (CloudRecordingUtils.hasNewClip(getActivity())) {
                        this.pageCallback.onFragmentData(this, 1);
                    } else {
                        this.pageCallback.onFragmentData(this, 2);
                    }
                    this.pendingTask = this.openApiClient.querySubscription(device_cameras, "en", 2);
                }
            } else if (commandId == 1302) {
                if (response.getStatusCode().intValue() == 200) {
                    try {
                        RowGroup p = (RowGroup) response.getData();
                        List<TaskItem> t = p.getRows();
                        if (t != null) {
                            // The scan stops at the first item that is not enabled; such an item,
                            // or an inactive group, ends paging and moves on to the subscription
                            // query.
                            boolean noWatchCount = false;
                            Iterator<TaskItem> it = t.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                TaskItem t2 = it.next();
                                if (!t2.isEnabled()) {
                                    WATCHED = false;
                                    AppLog.logStageA("FragmentTimeline", "onOpenApiRcv", "WATCHED = " + WATCHED);
                                    noWatchCount = true;
                                    break;
                                }
                            }
                            // 1 is reported when a disabled item was found, otherwise 2 because
                            // the group is inactive.
                            if (noWatchCount || !p.isActive()) {
                                if (noWatchCount) {
                                    this.pageCallback.onFragmentData(this, 1);
                                } else {
                                    this.pageCallback.onFragmentData(this, 2);
                                }
                                List list2 = new ArrayList();
                                list2.add(this.selectedItem.info.getMydlinkId());
                                this.pendingTask = this.openApiClient.querySubscription(list2, "en", 2);
                                return;
                            }
                            // All clips watched and more pages remain: fetch the next page
                            this.clipPage++;
                            // The ListQuery built here is not passed on; queryClipListByIds
                            // receives only the id list and 0.
                            List<String> device_cameras2 = new ArrayList<>();
                            device_cameras2.add(this.selectedItem.info.getMydlinkId());
                            ListQuery param = new ListQuery();
                            param.setEntries(device_cameras2);
                            param.setLimit(this.clipPage);
                            this.pendingTask = this.openApiClient.queryClipListByIds(device_cameras2, 0);
                            return;
                        }
                    } catch (Exception e2) {
                        AppLog.logStageB("FragmentTimeline", "onOpenApiRcv", "id_queryClipList exception:" + e2.getMessage());
                    }
                }
            } else if (commandId == 1310) {
                if (response.getStatusCode().intValue() == 200) {
                    try {
                        // The full list is shared under "id_cnvr_subscription"; subscribeTime is
                        // taken only from records whose count is 1.
                        List<ScheduleRecord> items = (List) response.getData();
                        if (items != null) {
                            setData("id_cnvr_subscription", items);
                            for (ScheduleRecord record : items) {
                                if (record.getCount() == 1) {
                                    // Seconds to milliseconds, e.g. 1,600,000,000 becomes
                                    // 1,600,000,000,000; with several matching records the last
                                    // one wins.
                                    this.subscribeTime = record.getCreatedAt() * 1000L;
                                    this.timelineView.setSubscribTime(this.subscribeTime);
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logStageB("FragmentTimeline", "onOpenApiRcv", "id_querySubscription exception:" + e.getMessage());
                    }
                }
            } else if (commandId == 1204) {
                // A non-200 reply hides the dialog and ends the chain without loading devices.
                if (response.getStatusCode().intValue() != 200) {
                    setDialogVisible(false, null);
                    Log.i("FragmentTimeline", "id_getUserService fail: (" + response.getStatusCode() + ") " + response.getBody());
                    return;
                }
                List<DeviceBinding> myDevices;
                this.userInfo = (ItemQueue) response.getData();
                // The device list comes from nvrDataDef.bindings, not from the reply; the reply
                // only has to be non-null.
                if (this.userInfo != null && (myDevices = this.nvrDataDef.bindings) != null && myDevices.size() > 0) {
                    setNvrDevices(myDevices);
                    // Reselects the device whose id matches the one remembered in nvrData; with no
                    // match the current index is kept and clamped below.
                    for (int i = 0; i < myDevices.size(); i++) {
                        String myDevice = myDevices.get(i).info.getMydlinkId();
                        String lastDevice = this.nvrData.getMydlinkId();
                        if (lastDevice.equals(myDevice)) {
                            setCurrentNvrDevice(i);
                            break;
                        }
                    }
                    int macthIndex = getCurrentNvrDeviceIndex();
                    if (macthIndex < 0 || macthIndex >= myDevices.size()) {
                        setCurrentNvrDevice(0);
                        macthIndex = 0;
                    }
                    this.deviceView.setDevices(getNvrDevices());
                    this.deviceView.setSelection(macthIndex);
                    this.deviceView.setOnItemSelectedListener(new DeviceItemSelectedListener());
                    DeviceBinding selected = myDevices.get(macthIndex);
                    this.selectedItem = selected;
                    // Loads at scale 0, arms the one-shot event request, hands pendingTask to the
                    // quota query, and asks the service for the device with what 16.
                    this.timelineView.loadTimeline(selected.info.getMydlinkId(), 0, 0.0f, 0);
                    this.awaitingEvents = true;
                    this.pendingTask = this.openApiClient.queryClipQuota(this.selectedItem.info.getMydlinkId(), 0);
                    requestTimelineWindow(16);
                } else {
                    needLogin = true;
                }
                // With devices loaded the dialog stays up while the service works; if no devices
                // were found it is hidden.
                setDialogVisible(!needLogin, null);
            } else if (commandId == 1200) {
                onApiReply1200(response);
            } else if (commandId == 1208) {
                onApiReply1208(response);
            }
        }
    }

    /**
     * Same page-index guard as loadData. It binds the views, reads the shared NVR data, opens the
     * event store, creates both messengers and sends the service the user token and API site with
     * what 18. Without a service it shows an error dialog.
     */
    @Override
    protected void initViews() {
        AppLog.logStageA("FragmentTimeline", "initRes", "initRes");
        // enterTime is set before the page guard, so it is recorded even when the rest of
        // initViews is skipped.
        if (this.enterTime == 0) {
            this.enterTime = System.currentTimeMillis();
        }
        Object eventService = getData(NvrPageRouterFragment.pageIndexKey);
        if (Integer.class.isInstance(eventService)) {
            int pageIndex = ((Integer) eventService).intValue();
            if (pageIndex != 1002 && pageIndex != 3000) {
                return;
            }
        }
        this.rootView10 = getContentView();
        this.deviceView = (NvrDeviceView) this.rootView10.findViewById(ViewIds.nvrDeviceView);
        ImageView imageView = (ImageView) this.rootView10.findViewById(ViewIds.modeIcon);
        this.modeIcon = imageView;
        imageView.setOnClickListener(new ModeClickListener());
        Button button = (Button) this.rootView10.findViewById(ViewIds.trimButton);
        this.trimButton = button;
        button.setOnClickListener(new TrimModeClickListener());
        Object obj = getData("CloudNVRDataDef");
        if (obj != null && (obj instanceof CloudNvrData)) {
            this.nvrDataDef = (CloudNvrData) obj;
        }
        this.bindings = this.nvrDataDef.bindings;
        this.eventStore = new EventDatabase(getActivity().getApplicationContext());
        if (this.selectedItem == null) {
            this.selectedItem = new DeviceBinding();
        }
        this.openApiClient = getDeviceInfo();
        TimelineViewGroup timelineViewGroup = (TimelineViewGroup) this.rootView10.findViewById(ViewIds.timelineView);
        this.timelineView = timelineViewGroup;
        if (timelineViewGroup != null) {
            timelineViewGroup.setEnterTime(this.enterTime);
            // -1 is the ARGB value 0xFFFFFFFF, opaque white.
            this.timelineView.setBackgroundColor(-1);
        }
        if (savedState == null) {
            savedState = new TimelineLayout();
        }
        CloudNvrData2 cloudNvrData2 = (CloudNvrData2) getData("CloudNvrData");
        this.nvrData = cloudNvrData2;
        if (cloudNvrData2 == null) {
            AppLog.logStageA("FragmentTimeline", "initRes", "MyNvrData == null");
            this.nvrData = new CloudNvrData2();
        } else {
            AppLog.logStageA("FragmentTimeline", "initRes", "MyNvrData != null");
            // A layout saved by an earlier onPause replaces the static savedState, so restore uses
            // the copy held in CloudNvrData.
            Object layout = this.nvrData.get("RestoreData");
            if (layout != null && (layout instanceof TimelineLayout)) {
                savedState = (TimelineLayout) layout;
            }
        }
        // The reply messenger must exist before loadData or onResume send the register message.
        this.replyMessenger = new Messenger(new IncomingHandler(this));
        this.serviceMessenger = getMessenger();
        // The service gets the account's token and API site before any event request, so it can
        // call the API for this user.
        if (this.serviceMessenger != null) {
            try {
                Bundle parameters = new Bundle();
                UserAccount account = this.openApiClient.getAccount();
                parameters.putString("UserToken", account.getUserToken());
                parameters.putString("ApiSite", account.getApiSite());
                Message msg = Message.obtain((Handler) null, 18);
                msg.setData(parameters);
                this.serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else {
            HostActivity ownerActivity = (HostActivity) getActivity();
            String string = getResources().getString(StringRes.serviceErrorTitle);
            String string2 = getResources().getString(StringRes.serviceErrorMessage);
            String string3 = getResources().getString(StringRes.serviceErrorButton);
            // Only afterTextChanged2 acts: it dismisses the error and leaves the page; the other
            // callbacks are empty.
            this.errorDialog = ownerActivity.createAlertDialog(string, string2, string3, new DialogListener() {
                @Override
                public void onViewClick(View v) {
                }

                @Override
                public void beforeTextChanged2(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onCheckedChange(CompoundButton compoundButton, boolean isChecked) {
                }

                @Override
                public void onTextChanged2(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged2(Editable s) {
                    TimelineFragment.this.errorDialog.dismiss();
                    TimelineFragment.this.navigateBack();
                }

                @Override
                public void onItemClick2(AdapterView<?> adapterView, View view, int i, long l) {
                }
            }, false);
            this.errorDialog.show();
        }
        // The tip dialog is rebuilt, hidden, on every initViews; loadData decides whether to show
        // it.
        showFirstTimeTip(new FirstTimeTipListener());
    }

    protected void onNoData() {
    }

    /**
     * Receives events from the timeline view; the weak reference lets the fragment be collected
     * while messages are queued. Every message is also passed to Handler's default handling at the
     * end.
     */
    static class TimelineViewHandler extends Handler {
        private final WeakReference<TimelineFragment> fragmentRef;

        public TimelineViewHandler(TimelineFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            TimelineFragment fragment = (TimelineFragment) this.fragmentRef.get();
            int i = msg.what;
            // what 103 opens the clip player with an NvrShowClip, 200 refreshes the trim button,
            // 105 forwards a window to the service as what 13, 106 shows progress and 107 calls
            // onNoData.
            if (i != 103) {
                if (i != 200) {
                    switch (i) {
                        case 105:
                            // Rebuilds the bundle with the same keys as sendTimelineRequest, so
                            // the service treats view-driven queries like the fragment's own
                            // what-13 requests.
                            if (msg.getData() != null) {
                                Bundle bundle = new Bundle();
                                String mydlinkID = msg.getData().getString("MydlinkID");
                                long startTime = msg.getData().getLong("StartTime");
                                long endTime = msg.getData().getLong("EndTime");
                                bundle.putString("MydlinkID", mydlinkID);
                                bundle.putLong("StartTime", startTime);
                                bundle.putLong("EndTime", endTime);
                                bundle.putBoolean("QueryTimeLine", true);
                                Message evtMsg = Message.obtain((Handler) null, 13);
                                evtMsg.setData(bundle);
                                try {
                                    fragment.serviceMessenger.send(evtMsg);
                                    break;
                                } catch (Exception e) {
                                    break;
                                }
                            }
                            break;
                        case 106:
                            fragment.setDialogVisible(true, null);
                            break;
                        case 107:
                            fragment.onNoData();
                            break;
                    }
                } else {
                    fragment.updateTrimButton();
                }
            } else {
                Object target = msg.obj;
                if (target instanceof NvrShowClip) {
                    fragment.showClipPlayer((NvrShowClip) target);
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Opens the clip player and then calls onPause directly, which saves savedState and detaches
     * from the service. It also sets TimelinePause so the next loadData takes the restore path.
     */
    protected void showClipPlayer(NvrShowClip fragment) {
        openFragment(fragment, "NvrShowClipPlayer");
        // This runs before setData, so the saved layout is written before the pause flag.
        onPause();
        setData("TimelinePause", true);
    }

    protected void openTrimMode(Bundle bundle) {
        TrimModeFragment trimFrag = new TrimModeFragment();
        trimFrag.setArguments(bundle);
        openFragment(trimFrag, "FragmentTrimMode");
    }

    /**
     * Re-attaches to the service and the API listener, and marks the next spinner callback as
     * possibly stale.
     */
    @Override
    public void onResume() {
        AppLog.logStageA("FragmentTimeline", "TLF======onResume", "onResume");
        // Consumed by DeviceItemSelectedListener, which clears it after the first callback.
        this.resumed = true;
        registerWithService();
        AccountServiceBase accountServiceBase = this.openApiClient;
        if (accountServiceBase != null) {
            accountServiceBase.registerListener(this);
        }
        if (this.paused) {
            this.paused = false;
        }
        super.onResume();
    }

    /**
     * Detaches from the service and the API, then saves the view state into savedState and stores
     * it in nvrData under "RestoreData". Any exception while saving is swallowed so super.onPause
     * still runs.
     */
    @Override
    public void onPause() {
        AppLog.logStageA("FragmentTimeline", "TLF======onPause", "onPause");
        this.paused = true;
        this.resumed = false;
        unregisterFromService();
        AccountServiceBase accountServiceBase = this.openApiClient;
        if (accountServiceBase != null) {
            accountServiceBase.unregisterListener(this);
        }
        try {
            // startRow holds the device id, endRow the scale type, zoom the scroll position,
            // startTime the play time, endTime and duration the start and end calendar times;
            // loadData reads them back with this mapping.
            savedState.startRow = this.timelineView.getMydlinkID();
            savedState.endRow = this.timelineView.scaleType;
            savedState.zoom = this.timelineView.getScrollPos();
            savedState.startTime = this.timelineView.computePlayTime(savedState.endRow);
            savedState.endTime = this.timelineView.startCalendar.getTimeInMillis();
            savedState.duration = this.timelineView.endCalendar.getTimeInMillis();
            savedState.segments = this.timelineView.eventItems;
            if (this.nvrData != null) {
                this.nvrData.put("RestoreData", savedState);
                setData("CloudNvrData", this.nvrData);
            }
        } catch (Exception e) {
        }
        super.onPause();
    }

    /**
     * Releases what initViews set up: it stops the view, detaches from the service and closes the
     * event store.
     */
    @Override
    public void onDestroyView() {
        if (this.timelineView != null) {
            this.timelineView.pause();
        }
        unregisterFromService();
        EventDatabase eventDatabase = this.eventStore;
        if (eventDatabase != null) {
            eventDatabase.close();
        }
        super.onDestroyView();
    }

    /**
     * Applies a what-37 update from the service: it sets the quota-full times and the visible
     * range, then redraws.
     */
    public void updateTimeline(long startTime, long endTime, long[] eventQuota) {
        this.timelineView.setEventQuotaFullTime(eventQuota);
        this.timelineView.restoreRange(startTime, endTime);
        // Queries stay off until the next matching MSG_GET_EVENT_DONE reply turns them back on.
        this.timelineView.queryEnabled = false;
        this.timelineView.refreshTimeline();
    }
}
