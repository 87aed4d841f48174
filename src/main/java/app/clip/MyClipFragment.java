/*
 * Shows the cloud clips stored for the selected NVR device in a grid, with a storage-usage bar, a
 * month filter and a per-clip delete menu. Loading is a chain of callbacks through onApiResult:
 * picking a device queries the subscription, its reply queries the quota, and the quota reply
 * clears the lists and requests the clip list. Each clip-list page is turned into ClipItem rows
 * and more pages are requested while the server reports them. ImageDownloadTask then fetches each
 * thumbnail and reports back through DownloadImageHandler on the UI thread. Only the reply to the
 * task stored in pendingTask is handled, so each request must replace pendingTask before its reply
 * arrives.
 */
package app.clip;

import app.R;
import app.model.ListQuery;
import app.model.RowGroup;
import app.model.ScheduleRecord;
import app.model.Size;
import app.model.TaskItem;

import app.base.BaseNvrFragment;
import app.cloud.CloudNvrData;
import app.cloud.CloudNvrData2;
import app.sylelix.ui.NvrPageRouterFragment;
import app.dialog.CustomDialog;
import app.dialog.DialogView;
import app.download.CloudRecordingUtils;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.AppLog;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.cnvr.NvrDeviceView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself as the ApiCallback on the device's OpenApiHelper while resumed, and drives the
 * grid from the two clip lists below.
 */
public class MyClipFragment extends BaseNvrFragment implements ApiCallback {
    /**
     * Clips currently bound to the grid; either the full list or the rows of the last
     * date-filtered query.
     */
    List clips;
    ClipAdapter clipAdapter;
    /**
     * Unfiltered clip list used to restore the grid after leaving date-filter mode; selectedIndex
     * indexes into this list, not into clips.
     */
    List allClips;
    OpenApiHelper cloudApi;
    private CloudNvrData2 cloudNvrData;
    GridView clipGrid;
    ProgressBar progressBar;
    ProgressBar warningProgressBar;
    /**
     * Number of thumbnail results received in the current round, compared with clips.size() to
     * decide when to rebuild the grid.
     */
    int loadedCount = 0;
    TextView totalMinutesText;
    TextView remainingMinutesText;
    TextView remainingLabel;
    FragmentBase.DataListener callback;
    String hourUnit;
    String minuteUnit;
    /**
     * Passed to ListQuery.setLimit when requesting the next page, incremented before each
     * follow-up request and reset to 1 after the last page.
     */
    int pageNumber = 1;
    /**
     * Cleared when a page arrives without more to follow; the handler only rebuilds the grid once
     * this is false.
     */
    boolean hasMorePages = true;
    protected boolean filterByDate = false;
    private boolean selectionPending = false;
    private boolean reselectPending = false;
    NvrDeviceView deviceView;

    boolean deleteMode = false;
    MyClipFragment fragment;
    CustomDialog deviceDialog;
    View deviceDialogView;
    RelativeLayout toolbarLayout;

    LayoutInflater layoutInflater;
    private String mydlinkNo = "";
    DialogView loadingDialog6;
    boolean isPremium = false;
    RelativeLayout dateFilterLayout;
    protected ImageView stateIcon;
    View dateView;
    DatePicker datePicker;
    /**
     * Creation time of the matching subscription record in seconds (multiplied by 1000 before use
     * as milliseconds), used as the date picker's lower bound.
     */
    long subscriptionStartTime = 0;
    /**
     * Latest request whose reply onApiResult will handle; replies carrying any other task are
     * dropped.
     */
    AsyncTask pendingTask = null;
    /**
     * Set by showClipMenu and read by the delete buttons and the delete reply to pick a clip from
     * allClips.
     */
    int selectedIndex = 0;
    DownloadImageHandler handler;
    CustomDialog dateDialog;
    boolean isLargeScreen = false;

    /**
     * Runs on the thread whose Looper created it (the UI thread, as it is built in initViews) and
     * holds the fragment weakly so queued messages do not keep it alive.
     */
    class DownloadImageHandler extends Handler {
        private final WeakReference fragmentRef;

        public DownloadImageHandler(MyClipFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MyClipFragment fragment = (MyClipFragment)fragmentRef.get();
            try {
                switch (msg.what) {
                    // Thumbnail result posted by ImageDownloadTask.onPostExecute, whether or not a
                    // bitmap was decoded.
                    case 102:
                        // Counted before matching, so a failed download (null bitmap) still moves
                        // the round toward completion.
                        fragment.loadedCount++;
                        Bitmap bitmap = (msg.obj != null && msg.obj instanceof Bitmap) ?
                                (Bitmap) msg.obj : null;
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            for (ClipItem clip : (List<ClipItem>) fragment.clips) {
                                // Matches on both name and URL; every clip with that pair receives
                                // the same bitmap.
                                if (bundle.get("NAME").equals(clip.name) && bundle.get("URL").equals(clip.url)) {
                                    clip.thumbnail = bitmap;
                                }
                            }
                        }

                        // Rebuild the grid once every thumbnail of the last page has arrived
                        if (fragment.loadedCount >= fragment.clips.size()) {
                            if (!fragment.hasMorePages) {
                                if (fragment.clipAdapter != null) {
                                    // A fresh adapter over the same list makes the grid redraw
                                    // with the thumbnails now stored in each ClipItem.
                                    fragment.clipAdapter = new ClipAdapter(fragment.clips, fragment.fragment, fragment.mydlinkNo, fragment.layoutInflater, fragment.isLargeScreen);
                                    fragment.clipGrid.setAdapter(fragment.clipAdapter);

                                    fragment.loadingDialog6.dismiss();

                                    // Reset so the next round of downloads counts from zero.
                                    fragment.loadedCount = 0;
                                }
                            }
                        }

                        break;
                }
            } catch (Exception e) {
                // On any failure the same completion check runs, so one bad message cannot leave
                // the loading dialog open forever.
                AppLog.logStageB("FragmentMyClip", "DownloadImageHandler", e.getMessage());

                fragment.loadedCount++;

                if (fragment.clips == null) {
                    fragment.clips = new ArrayList<>();
                }

                if (fragment.loadedCount >= fragment.clips.size()) {
                    if (!fragment.hasMorePages) {
                        fragment.clipAdapter = new ClipAdapter(fragment.clips, fragment.fragment, fragment.mydlinkNo, fragment.layoutInflater, fragment.isLargeScreen);
                        fragment.clipGrid.setAdapter(fragment.clipAdapter);

                        fragment.loadingDialog6.dismiss();

                        fragment.loadedCount = 0;
                    }
                }
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected boolean isTopBarVisible() { return false; }
    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.title = getActivity().getResources().getString(R.string.content_description_tab_clips_title);
        return config;
    }
    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() { return null; }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recording;
    }

    @Override
    public void navigateBack() {
        try {
            cloudApi.removeCallback(this);
            setData(NvrPageRouterFragment.pageIndexKey, 2001);
        } catch (Exception e) {
        }
        popToFragment("FragmentGateway");
    }

    @Override
    protected void onLeftButtonClick() {

    }

    @Override
    protected void onRightButtonClick() {
        clipAdapter = new ClipAdapter(allClips, fragment, mydlinkNo, layoutInflater, isLargeScreen);
        clipGrid.setAdapter(clipAdapter);

        setDateFilterMode(false);
    }

    /**
     * In filter mode the toolbar gets a back icon and the device picker and tool bar are hidden;
     * leaving it restores them and removes the right icon (0).
     */
    protected void setDateFilterMode(boolean filterMode) {
        filterByDate = filterMode;
        if (filterMode) {
            FragmentBase.ToolbarConfig config = this.createBarConfig();
            config.rightIconRes = R.drawable.go_back;
            setBarConfig(config);

            deviceView.setVisibility(View.GONE);
            toolbarLayout.setVisibility(View.GONE);
        } else {
            FragmentBase.ToolbarConfig config = this.createBarConfig();
            config.rightIconRes = 0;
            setBarConfig(config);

            deviceView.setVisibility(View.VISIBLE);
            toolbarLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setDataListener(FragmentBase.DataListener listener) {
        this.callback = listener;
    }

    /**
     * With no clips there is nothing to wait for, so the dialog is closed here; otherwise it is
     * closed by the handler after the last thumbnail.
     */
    public void startThumbnailDownloads() {
        if (clips.size() == 0) {
            loadingDialog6.dismiss();

            return;
        }

        // Starts one task per clip on the shared thread pool so downloads run in parallel; results
        // arrive in any order and are matched by name and URL.
        Iterator it = clips.iterator();
        while (it.hasNext()) {
            ClipItem clip = (ClipItem)it.next();

            new ImageDownloadTask(handler, clip).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, clip.url);
        }
    }

    /**
     * The player gets the whole current list and the tapped index through setData, and the device
     * number through its arguments bundle; large screens use the simpler player.
     */
    public void openPlayer(int index) {
        Fragment playerFrag;

        if (isLargeScreen) {
            playerFrag = new ClipPlayerSimpleFragment();
        } else {
            playerFrag = new ClipPlayerFragment();
        }

        Bundle options = new Bundle();
        options.putString("MYDLINKNO", mydlinkNo);

        setData("CLIPDATA", clips);
        setData("SEL_CLIP", index);

        playerFrag.setArguments(options);

        openFragment(playerFrag, "FragmentCRPlayer");
    }

    /**
     * Only records the index and opens the menu dialog; the action chosen there reads
     * selectedIndex.
     */
    public void showClipMenu(int index) {
        selectedIndex = index;
        deviceDialog.show();
    }

    /**
     * Splits seconds into minute and second parts joined with the unit strings loaded in
     * initViews, e.g. 125 gives "2" + hourUnit + "5" + minuteUnit; zero or negative input yields
     * "0" + minuteUnit.
     */
    public String formatDuration(int sec) {
        if (sec > 0) {
            int minute = sec / 60;
            int second = sec % 60;

            return minute + hourUnit + second + minuteUnit;
        }

        return "0" + minuteUnit;
    }

    @Override
    public void onPause() {
        cloudApi.removeCallback(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        cloudApi.addCallback(this);

        super.onResume();
    }

    @Override
    protected void initViews() {
        // Self-reference used by listeners and the handler when building adapters.
        fragment = this;

        CloudNvrData cloudData = this.cloudData;
        if (cloudData != null) {
            isLargeScreen = cloudData.largeScreen;
        }

        clipGrid = (GridView) getContentView().findViewById(R.id.clipGrid);
        // Large screens get four columns with wider spacing; others get three.
        if (isLargeScreen) {
            clipGrid.setNumColumns(4);
            clipGrid.setHorizontalSpacing(10);
            clipGrid.setColumnWidth(30);
        } else {
            clipGrid.setNumColumns(3);
            clipGrid.setHorizontalSpacing(5);
        }

        cloudApi = this.getDeviceInfo();
        cloudApi.addCallback(this);

        isPremium = CloudRecordingUtils.isPremium(getActivity());

        // One loading dialog shared by all requests; it has a 60000 timeout argument.
        loadingDialog6 = ((HostActivity)getActivity()).createLoadingDialog("", 60000, null);
        clips = new ArrayList<>();
        allClips = new ArrayList<>();

        deviceView = (NvrDeviceView)getContentView().findViewById(R.id.selNVR);

        // Reuses a CloudNvrData2 left in shared data by an earlier visit, otherwise starts a new
        // one; the device listener writes it back after each selection.
        Object savedData = this.getData("CloudNvrData");
        if (savedData != null && savedData instanceof CloudNvrData2) {
            cloudNvrData = (CloudNvrData2)savedData;
        } else {
            cloudNvrData = new CloudNvrData2();
        }

        handler = new DownloadImageHandler(this);

        progressBar = (ProgressBar)getContentView().findViewById(R.id.progressBarStorage);
        warningProgressBar = (ProgressBar)getContentView().findViewById(R.id.progressBarStorageWarning);
        remainingMinutesText = (TextView)getContentView().findViewById(R.id.txtRemainMinuteVal);
        totalMinutesText = (TextView)getContentView().findViewById(R.id.txtTotalMinuteVal);
        remainingLabel = (TextView)getContentView().findViewById(R.id.txt_minute_literal);

        toolbarLayout = (RelativeLayout)getContentView().findViewById(R.id.tool_bar);

        // hourUnit holds the R.string.minute text and minuteUnit the R.string.second text;
        // formatDuration and the quota display use them in that order.
        hourUnit = getString(R.string.minute);
        minuteUnit = getString(R.string.second);

        layoutInflater = LayoutInflater.from(getActivity());
        dateView = layoutInflater.inflate(R.layout.dialog_datetime, null);

        datePicker = (DatePicker)dateView.findViewById(R.id.datePickerFR);
        datePicker.setCalendarViewShown(false);

        // Hide the day column so only month and year can be picked
        int monthDayResourceId = Resources.getSystem().getIdentifier("day", "id", "android");
        if (monthDayResourceId != 0)
        {
            final View monthDayNumberPicker = datePicker.findViewById(monthDayResourceId);
            if (monthDayNumberPicker != null)
            {
                monthDayNumberPicker.setVisibility(View.GONE);
            }
        }

        // OK in this dialog is handled by DatePickerListener, which runs the month query.
        dateDialog = ((HostActivity)getActivity()).createDialog(dateView,
                getResources().getString(R.string.dialog_date_message_title),
                getResources().getString(R.string.ok),
                getResources().getString(R.string.cancel),
                new DatePickerListener(), true);

        deviceDialogView = layoutInflater.inflate(R.layout.dialog_selection_view, null);
        // All three menu buttons share one listener type, which branches on the view id.
        deviceDialogView.findViewById(R.id.btnDelete).setOnClickListener(new ButtonClickListener());
        deviceDialogView.findViewById(R.id.btnDeleteMulti).setOnClickListener(new ButtonClickListener());
        deviceDialogView.findViewById(R.id.btnDownload).setOnClickListener(new ButtonClickListener());

        deviceDialog = ((HostActivity) getActivity()).createDialog(deviceDialogView, null, null, null,null, false);

        stateIcon = (ImageView)getContentView().findViewById(R.id.date_picker_image_view);

        dateFilterLayout = (RelativeLayout)getContentView().findViewById(R.id.FR_Lite_filter);

        // Both the icon and, when the layout has it, the filter bar open the month picker.
        stateIcon.setOnClickListener(new DateFilterClickListener());
        if (dateFilterLayout != null) {
            dateFilterLayout.setOnClickListener(new DateFilterClickListener());
        }
    }

    @Override
    protected void loadData() {
        // Setting the selection before the listener is attached; the listener's first callback
        // then loads the current device.
        deviceView.setDevices(getNvrDevices());
        deviceView.setSelection(getCurrentNvrDeviceIndex());
        deviceView.setOnItemSelectedListener(new DeviceSelectListener());
    }

    public class DeviceSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
            // A repeat selection of the current device while selectionPending is set is ignored.
            if (selectionPending && getCurrentNvrDeviceIndex() == index) {
                reselectPending = false;
                return;
            }

            try {
                // When reselectPending is set and another device was chosen, the spinner is put
                // back on the current device and that device is loaded instead.
                if (getCurrentNvrDeviceIndex() != index && reselectPending) {
                    deviceView.setSelection(getCurrentNvrDeviceIndex());
                    index = getCurrentNvrDeviceIndex();
                }

                reselectPending = false;
                MyClipFragment.this.setCurrentNvrDevice(index);

                List<CloudNvrData.DeviceBinding> devices = (List<CloudNvrData.DeviceBinding>) getNvrDevices();
                if (devices != null) {
                    CloudNvrData.DeviceBinding info = (CloudNvrData.DeviceBinding) devices.get((int) getCurrentNvrDeviceIndex());
                    // The selected device's number keys every later request and is stored in
                    // shared data for other screens.
                    mydlinkNo = info.info.getMyDlinkNo();

                    cloudNvrData.setMydlinkId(mydlinkNo);
                    MyClipFragment.this.setData("CloudNvrData", cloudNvrData);

                    Log.i("FragmentMyClip", " == START HERE ==" + mydlinkNo);

                    loadingDialog6.showProgress();

                    List<String> entryList = new ArrayList<>();
                    entryList.add(mydlinkNo);

                    // Cleared so the date picker does not use the previous device's start if no
                    // subscription record matches this one.
                    subscriptionStartTime = 0;
                    // First step of the load chain; its reply triggers the quota query, whose
                    // reply triggers the clip list query.
                    pendingTask = cloudApi.querySubscription(entryList, "en", 1310);
                }

                // Empties the grid at once while the new device's data loads.
                clips.clear();
                clipAdapter = new ClipAdapter(clips, fragment, mydlinkNo, layoutInflater, isLargeScreen);
                clipGrid.setAdapter(clipAdapter);
            } catch (Exception e) {
                Log.e("FragmentMyClip", "DeviceClickListener Exception" + e.getMessage());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
    public void onApiResult(int id, Object data) {
        OpenApiUtils.ApiResponse response = (OpenApiUtils.ApiResponse)data;
        // A null reply only closes the loading dialog.
        if (response == null) {
            loadingDialog6.dismiss();

            return;
        }

        // Replies to superseded requests, for example from a device chosen earlier, are ignored
        // here.
        if (response.getTask() == pendingTask) {
            pendingTask = null;

            if (id == 1302) {
                // On a failed status the chain stops: the dialog is hidden and no thumbnails are
                // fetched.
                if (response.getStatusCode() != 200) {
                    setDialogVisible(false, null);

                    return;
                }

                try {
                    RowGroup rowGroup = (RowGroup) response.getData();
                    List rows = rowGroup.getRows();

                    // Error code 100 marks a full-list reply: allClips is reset and refilled
                    // alongside clips; other replies only append to clips.
                    if (response.getErrorCode() == 100) {
                        allClips.clear();
                    }

                    if (rows != null) {
                        Iterator it = rows.iterator();
                        while (it.hasNext()) {
                            TaskItem info = (TaskItem) it.next();
                            ClipItem clip = new ClipItem();
                            clip.url = info.getIcon();
                            clip.count = info.getCount();
                            clip.subtitle = formatDuration(clip.count);
                            clip.state = info.getColor();
                            clip.streamUrl = info.getStream();
                            clip.name = info.getCategory();
                            clip.timestamp = info.getTimestamp();
                            clip.title = info.getTitle();
                            clip.duration = info.getDuration();
                            clip.enabled = info.isEnabled();

                            // With exactly two items they give startTime and endTime; the offsets
                            // are taken from the same positions whenever present, e.g. items [a]
                            // set only startOffset, items [a, b] set all four fields to a and b.
                            if (info.getItems() != null && info.getItems().size() == 2) {
                                clip.startTime = (Long)info.getItems().get(0);
                                clip.endTime = (Long)info.getItems().get(1);
                            }

                            if (info.getItems() != null) {
                                if (info.getItems().size() > 0) {
                                    clip.startOffset = (Long)info.getItems().get(0);
                                }

                                if (info.getItems().size() > 1) {
                                    clip.endOffset = (Long)info.getItems().get(1);
                                }
                            }

                            clips.add(clip);

                            if (response.getErrorCode() == 100) {
                                allClips.add(clip);
                            }
                        }

                        // More pages are available, request the next one
                        if (rowGroup.isActive()) {
                            hasMorePages = true;
                            pageNumber++;

                            List<String> entryList = new ArrayList<>();
                            entryList.add(mydlinkNo);

                            ListQuery query = new ListQuery();
                            query.setEntries(entryList);
                            query.setLimit(pageNumber);
                            query.setSortField("created_at");
                            query.setSortOrder("DECS");

                            pendingTask = cloudApi.queryClipList(query, 100);
                        } else {
                            pageNumber = 1;
                            hasMorePages = false;
                        }
                    }
                } catch (Exception e) {
                    AppLog.logStageB("FragmentMyClip", "onOpenApiRcv == ", "id_queryClipList Exception:" + e.getMessage());
                }

                // Starts downloads for every clip in the list, including those from earlier pages,
                // after each page and even after a parsing failure.
                startThumbnailDownloads();
            } else if (id == 1209) {
                AppLog.logStageA("FragmentMyClip", "onOpenApiRcv", "id_queryClipQuota");

                if (response.getStatusCode() != 200) {
                    setDialogVisible(false, null);

                    return;
                }

                try {
                    // Width carries the total and height the used amount, both in seconds; e.g.
                    // 3600 total and 3000 used give 83 percent, a total of 60 minutes and 10
                    // remaining minutes.
                    Size size = (Size) response.getData();
                    int total = size.getWidth();
                    int used = size.getHeight();
                    // A total of zero throws here, and the catch below hides the dialog and skips
                    // the clip list request.
                    int usedPercentage = used * 100 / total;

                    totalMinutesText.setText(String.valueOf(total / 60));
                    progressBar.setProgress(usedPercentage);
                    warningProgressBar.setProgress(usedPercentage);

                    int remainingSeconds = (total - used);
                    int remainingMinutes = remainingSeconds / 60;
                    remainingMinutesText.setText(String.valueOf(remainingMinutes));

                    // Below one remaining minute the label shows the plain unit text instead of
                    // the estimate text.
                    if (remainingMinutes < 1) {
                        remainingLabel.setText(hourUnit);
                    } else {
                        String text = getResources().getString(R.string.minute_est);
                        remainingLabel.setText(text);
                    }

                    // Above 80 percent the warning bar replaces the normal one and the remaining
                    // minutes turn red.
                    if (usedPercentage > 80) {
                        progressBar.setVisibility(View.INVISIBLE);
                        warningProgressBar.setVisibility(View.VISIBLE);
                        remainingMinutesText.setTextColor(Color.RED);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        warningProgressBar.setVisibility(View.INVISIBLE);
                        remainingMinutesText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }

                    List<String> entryList = new ArrayList<>();
                    entryList.add(mydlinkNo);

                    // Both lists are cleared before the list request so its reply rebuilds them
                    // from scratch.
                    clips.clear();
                    allClips.clear();

                    pendingTask = cloudApi.queryClipListByIds(entryList, 100);
                } catch (Exception e) {
                    AppLog.logStageB("FragmentMyClip", "onOpenApiRcv == ", "id_queryClipQuota Exception:" + e.getMessage());

                    setDialogVisible(false, null);
                }
            } else if (id == 1310) {
                AppLog.logStageA("FragmentMyClip", "onOpenApiRcv", "id_querySubscription");

                if (response.getStatusCode() != 200) {
                    setDialogVisible(false, null);

                    return;
                }

                try {
                    List<ScheduleRecord> subscriptions = (List<ScheduleRecord>) response.getData();
                    if (subscriptions != null) {
                        Iterator it = subscriptions.iterator();
                        while (it.hasNext()) {
                            ScheduleRecord rec = (ScheduleRecord) it.next();
                            // Takes the creation time of the first record named after this device;
                            // with no match the value stays 0.
                            if (rec.getName().equals(mydlinkNo)) {
                                subscriptionStartTime = rec.getCreatedAt();
                                break;
                            }
                        }
                    }

                    // Quota is requested even when no record matched.
                    pendingTask = cloudApi.queryClipQuota(mydlinkNo, 1209);
                } catch (Exception e) {
                    AppLog.logStageB("FragmentMyClip", "onOpenApiRcv == ", "id_querySubscription Exception:" + e.getMessage());

                    setDialogVisible(false, null);
                }
            } else if (id == 1301) {
                AppLog.logStageA("FragmentMyClip", "onOpenApiRcv", "id_deleteClip");

                if (response.getStatusCode() != 200) {

                } else {
                    // After a successful delete, deleteMode true re-queries the quota (which
                    // reloads the list); otherwise the same clip's name and time range are saved
                    // again as a normal clip.
                    if (deleteMode) {
                        pendingTask = cloudApi.queryClipQuota(mydlinkNo, 1209);
                    } else {
                        pendingTask = cloudApi.saveClip(mydlinkNo,
                                ((ClipItem) allClips.get(selectedIndex)).name,
                                String.valueOf(((ClipItem) allClips.get(selectedIndex)).startTime),
                                String.valueOf(((ClipItem) allClips.get(selectedIndex)).endTime),
                                OpenApiHelper.ClipType.normal,
                                null,
                                0);
                    }
                }
            } else if (id == 1300) {
                AppLog.logStageA("FragmentMyClip", "onOpenApiRcv", "id_saveClip");

                if (response.getStatusCode() != 200) {

                } else {
                    // A successful save reloads quota and clips through the quota reply.
                    pendingTask = cloudApi.queryClipQuota(mydlinkNo, 1209);
                }
            }
        }
    }

    @Override
    protected void onRightButtonClick2() {

    }

    @Override
    protected void onLeftButtonClick2() {

    }

    @Override
    protected void onOkClick() {

    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Both delete buttons send the selected clip's title; they differ only in deleteMode,
            // which decides what the delete reply does next.
            if (view.getId() == R.id.btnDelete) {
                deleteMode = false;

                loadingDialog6.showProgress();

                List<String> entryList = new ArrayList<>();
                entryList.add(((ClipItem) allClips.get(selectedIndex)).title);

                pendingTask = cloudApi.deleteClip(mydlinkNo,
                        entryList,
                        0);
            } else if (view.getId() == R.id.btnDeleteMulti) {
                deleteMode = true;

                loadingDialog6.showProgress();

                List<String> entryList = new ArrayList<>();
                entryList.add(((ClipItem) allClips.get(selectedIndex)).title);

                pendingTask = cloudApi.deleteClip(mydlinkNo,
                        entryList,
                        0);
            }

            // Any other button, including download, only closes the dialog.
            deviceDialog.dismiss();
        }
    }

    private class DateFilterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // On large screens the filter icon also acts as the way back: while filtering it
            // restores the full list instead of opening the picker.
            if (filterByDate && isLargeScreen) {
                clipAdapter = new ClipAdapter(allClips, fragment, mydlinkNo, layoutInflater, isLargeScreen);
                clipGrid.setAdapter(clipAdapter);

                setDateFilterMode(false);

                return;
            }

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // The upper bound is the current time with day, hour, minute, second and millisecond
            // pushed to their Calendar maxima.
            cal.set(Calendar.DAY_OF_MONTH, cal.getMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
            cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));

            datePicker.setMaxDate(cal.getTimeInMillis());

            cal = Calendar.getInstance();
            // The lower bound is the first day at midnight of the month containing
            // subscriptionStartTime, converted from seconds to milliseconds; with 0 it falls in
            // the month of the Unix epoch.
            cal.setTimeInMillis(subscriptionStartTime * 1000L);
            cal.set(Calendar.DAY_OF_MONTH, cal.getMinimum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
            cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));

            datePicker.setMinDate(cal.getTimeInMillis());

            dateDialog.show();
        }
    }

    /**
     * Fetches one thumbnail in the background and hands it to the handler with the clip's name and
     * URL as the match key.
     */
    public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        Handler handler;
        ClipItem clip;

        public ImageDownloadTask(Handler handler, ClipItem clip) {
            this.handler = handler;
            this.clip = clip;
        }

        private Bitmap downloadImageData(String url) {
            // Empty or null URLs and any connection or decode failure return null rather than
            // throwing.
            if (url != null && !url.isEmpty()) {
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection)new URL(url).openConnection();
                    InputStream in = urlConnection.getInputStream();
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e("DownloadImagesTask", "get Bitmap execption, msg=" + e.getMessage());
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            if (params == null || params.length == 0) {
                return null;
            }

            return downloadImageData(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread; a null result is still sent so the handler's count advances.
            Message msg = Message.obtain(null, 102);

            msg.obj = result;

            Bundle bundle = new Bundle();
            bundle.putString("NAME", clip.name);
            bundle.putString("URL", clip.url);

            msg.setData(bundle);

            handler.sendMessage(msg);
        }
    }

    private class DatePickerListener implements CustomDialog.DialogListener {
        @Override
        public void onViewClick(View view){
            if (view.getId() == R.id.btnOK) {
                // Query the whole selected month
                Calendar calStart = Calendar.getInstance();
                // Start is the first day of the picked month at 00:00:00.000 local time.
                calStart.set(datePicker.getYear(), datePicker.getMonth(), 1, 0, 0, 0);
                calStart.set(Calendar.MILLISECOND, 0);

                long start = calStart.getTimeInMillis();

                Calendar calEnd = Calendar.getInstance();
                // End is one millisecond before the first day of the next month; month index 11
                // plus 1 rolls into January of the following year because Calendar is lenient.
                calEnd.set(datePicker.getYear(), datePicker.getMonth() + 1, 1, 0, 0, 0);
                calEnd.set(Calendar.MILLISECOND, 0);

                long end = calEnd.getTimeInMillis() - 1;

                List<String> entryList = new ArrayList<>();
                entryList.add(mydlinkNo);

                ListQuery query = new ListQuery();
                query.setEntries(entryList);
                query.setStart(start);
                query.setEnd(end);
                query.setSortField("created_at");
                query.setSortOrder("DECS");

                pendingTask = cloudApi.queryClipList(query, 101);

                // Grid is emptied and filter mode entered before any reply arrives.
                clips.clear();
                clipAdapter = new ClipAdapter(clips, fragment, mydlinkNo, layoutInflater, isLargeScreen);
                clipGrid.setAdapter(clipAdapter);

                setDateFilterMode(true);

                dateDialog.dismiss();
            } else {
                dateDialog.dismiss();
            }
        }

        @Override
        public void beforeTextChanged2(CharSequence s2, int s, int v, int c) {
        }

        @Override
        public void onTextChanged2(CharSequence seq, int s, int v, int c) {
        }

        @Override
        public void afterTextChanged2(Editable ee) {
        }

        @Override
        public void onCheckedChange(CompoundButton button, boolean checked) {
        }

        @Override
        public void onItemClick2(AdapterView<?> parent, View view, int pos, long id) {
        }
    }
}
