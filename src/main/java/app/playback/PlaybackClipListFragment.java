/*
 * Shows the video clips stored in one date/time folder of a camera, fetched page by page from the
 * device, and lets the user download and play one clip or select several and delete them locally
 * and on the device. initViews resolves the camera objects and folder path, then loadClipList
 * requests pages whose callbacks post MessageType values to uiHandler, which rebuilds the list
 * through refreshClipList (sort, placeholder thumbnails, new ClipAdapter, new ThumbnailThread).
 * One clipList instance is changed by the page callbacks and deleteSelectedClips, read by the
 * adapter and click handlers, and handed to the thumbnail loader. editMode decides whether a row
 * click downloads a clip or toggles its selection. initViews must run before any load, download or
 * delete because those read cameraInfo, deviceApi, dateTimePath and localDir, and while onPause's
 * flag is set uiHandler drops results until onResume rebuilds from the retained list.
 */
package app.playback;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.R;
import app.camera.CameraCommands;
import app.dialog.CustomDialog;
import app.host.BottomBarFragment.BottomBarConfig;
import app.host.BottomBarFragment.BottomBarMode;
import app.host.FragmentBase.ToolbarConfig;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.MessageType;
import app.net.Callback;
import app.net.Response;
import app.tunnel.TunnelManager;
import camera.connection.ComponentRegistry;
import com.drarano.mydlink.common.DeviceUtils;
import com.drarano.mydlink.common.WaitDialogHelper;

public class PlaybackClipListFragment extends LiveviewDialogFragment {

    private String logTag = "PlaybackClipList";
    /**
     * Sent as "pagesize" in every page request; loadClipList keeps asking for the next page until
     * pageIndex reaches the total_page value the device reports.
     */
    public final int pageSize = 100;

    /**
     * Raw list of VideoItem. The same instance is passed to ClipAdapter and ThumbnailThread, so a
     * clear, add, remove or sort here changes what they see, and the adapter has to be notified or
     * rebuilt afterwards.
     */
    List clipList = new ArrayList();
    LinearLayout loadingLayout;
    ClipAdapter clipAdapter;
    ThumbnailThread thumbnailTask;
    CameraData cameraData;
    CameraInfo cameraInfo;
    CameraCommands deviceApi;
    TunnelManager cameraConfig;
    String dateTimePath;
    String localDir;
    /**
     * 1-based page requested next. loadClipList increments it while more pages remain and sets it
     * back to 1 after the last one, and onResume also resets it.
     */
    int pageIndex = 1;
    /**
     * Set when a row click starts a download. cancelPendingTasks cancels it and sets it to null,
     * and errorHandler cancels it but leaves the reference.
     */
    DownloadTask downloadTask;

    /**
     * Copied from the camera capability in initViews. When true, rows show the full file name and
     * classify the clip by its file-name suffix.
     */
    boolean newNaming = false;

    int thumbWidth;
    int thumbHeight;

    /**
     * Turned on by the edit button and off by exitEditMode. It decides whether a row click
     * downloads or toggles the checkbox, and whether rows show checkboxes.
     */
    boolean editMode = false;
    /**
     * Set by onResume when it forces portrait orientation. While set, getView ignores recycled
     * rows and inflates fresh ones until it reaches position 20 or the last item.
     */
    boolean adapterNeedsRefresh = false;
    /**
     * True only in the fling scroll state. Used to stop a fling before the list's adapter is
     * replaced or reloaded.
     */
    boolean isScrolling = false;

    LinearLayout settingsButton;
    LinearLayout editButton;
    ImageView editIcon;
    ImageButton refreshButton;
    ListView clipListView;
    TextView titleView;
    LinearLayout toolbarLayout;
    TextView emptyTextView;
    LinearLayout emptyLayout;

    /**
     * Receives a MessageType in msg.obj and a status or size in msg.what. The network callbacks
     * post here instead of touching views directly. The no-argument Handler constructor binds it
     * to the looper of the thread that constructs the fragment.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while paused are dropped, not deferred; onResume rebuilds the
            // screen from clipList instead.
            if (PlaybackClipListFragment.this.paused) {
                return;
            }

            MessageType messageType = (MessageType) msg.obj;
            switch (messageType) {
                // SDREFRESHDATA and SDSHOWDATA are handled the same way: rebuild the list and hide
                // the wait dialog. loadClipList picks between them by its isRun flag.
                case SDREFRESHDATA:
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### Receive SDREFRESHDATA");
                    refreshClipList();
                    WaitDialogHelper.showWait(getActivity(), false, "");
                    break;
                // Another page remains. pageIndex was already incremented, and show=true makes the
                // next response append to clipList instead of clearing it.
                case SDSHOWMORE:
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### Receive SDSHOWMORE");
                    loadClipList(false, true);
                    break;
                case SDSHOWDATA:
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### Receive SDSHOWDATA");
                    refreshClipList();
                    WaitDialogHelper.showWait(getActivity(), false, "");
                    break;
                // The storage status messages from here through SDCARDFORMATSTATUS are only
                // logged.
                case SDCARDINVALID:
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### Receive SDCARDINVALID");
                    break;
                case SDCARDISRECORDING:
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### Receive SDCARDISRECORDING");
                    break;
                case SDCARDNEED_REINIT:
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### Receive SDCARDNEED_REINIT");
                    break;
                case SDCARDOK:
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### Receive SDCARDOK");
                    break;
                case SDCARDFREESIZE:
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### Receive SDCARDFREESIZE = " + msg.what);
                    break;
                case SDCARDFULLSTATUS: {
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### Receive SDCARDFULLSTATUS");
                    // The status comes in msg.what: 0 logs "full stop", 1 logs "full overwrite",
                    // and any other value logs only the receive line.
                    int fullStatus = msg.what;
                    if (fullStatus != 0) {
                        if (fullStatus == 1) {
                            TunnelSettings.logStageA(logTag, "handleMessage",
                                    "Trace: ### full overwrite");
                        }
                        break;
                    }
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### full stop");
                    break;
                }
                case SDCARDFORMATSTATUS:
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### Receive SDCARDFORMATSTATUS");
                    break;
                // msg.what 0 means the device reported a payload for the video delete, and 1 means
                // it did not. Both cases only hide the wait dialog and log, because
                // deleteSelectedClips already removed the items from clipList.
                case SDCARD_DELETE:
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### Receive SDCARD_DELETE");
                    WaitDialogHelper.showWait(getActivity(), false, "");
                    if (msg.what == 0) {
                        TunnelSettings.logStageA(logTag, "handleMessage",
                                "Trace: Delete files success.");
                        break;
                    }
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: Delete files failed.");
                    break;
                case CONNECT_FAIL:
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### Receive CONNECT_FAIL");
                    WaitDialogHelper.showWait(getActivity(), false, "");
                    // showDialog is inherited; it runs after the wait dialog is hidden so the two
                    // do not overlap.
                    showDialog();
                    break;
                case CONNECT_SUCCESS:
                    TunnelSettings.logStageA(logTag, "handleMessage",
                            "Trace: ### Receive CONNECT_SUCCESS");
                    break;
            }
        }
    };

    /**
     * msg.what carries an error code: -1 when there is no device API, otherwise the code from the
     * download listener. The handler stops the download and restarts the thumbnail loader that was
     * cancelled when the download began. For example, code 5 shows the playback_error text
     * followed by "(5)".
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (PlaybackClipListFragment.this.downloadTask != null) {
                PlaybackClipListFragment.this.downloadTask.cancel();
                PlaybackClipListFragment.this.downloadTask.cancel(true);
            }
            PlaybackClipListFragment.this.startThumbnailLoader();
            WaitDialogHelper.showWait(getActivity(), false, "");
            Toast.makeText(getActivity(), "" + getString(R.string.playback_error) + "("
                    + msg.what + ")", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * ThumbnailThread posts here. Only what == 100 triggers a redraw, so rows re-read their
     * VideoItem fields, thumbnails included.
     */
    private Handler thumbHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 100) {
                return;
            }
            PlaybackClipListFragment.this.clipAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Called at the start of every list load and on pause and destroy. The thumbnail loader keeps
     * its reference so onResume can tell that one existed and start a new one. The download
     * reference is cleared and its wait dialog hidden.
     */
    protected void cancelPendingTasks() {
        if (this.thumbnailTask != null) {
            this.thumbnailTask.cancel();
        }
        if (this.downloadTask != null) {
            this.downloadTask.cancel();
            this.downloadTask.cancel(true);
            this.downloadTask = null;
            WaitDialogHelper.showWait(getActivity(), false, "");
        }
    }

    /**
     * Cancels any previous loader, then starts a new one over the current clipList. It needs
     * cameraInfo, dateTimePath and localDir, which initViews sets.
     */
    protected void startThumbnailLoader() {
        if (this.thumbnailTask != null) {
            this.thumbnailTask.cancel();
        }
        this.thumbnailTask = new ThumbnailThread(getActivity(), this.thumbHandler, this.clipList);
        this.thumbnailTask.init(this.cameraInfo, this.dateTimePath, this.localDir,
                getResources().getDimensionPixelSize(R.dimen.album_item_width));
        this.thumbnailTask.start();
    }

    /**
     * With items, the list is sorted in place, items without a thumbnail get the placeholder, a
     * new adapter replaces the old one and a new thumbnail loader starts. With an empty list only
     * the edit controls are disabled; the previous adapter and the empty view's visibility stay as
     * they were.
     */
    protected void refreshClipList() {
        if (this.clipList.size() > 0) {
            this.emptyLayout.setVisibility(View.GONE);
            this.clipListView.setVisibility(View.VISIBLE);
            if (this.isScrolling) {
                // Stops the fling before the adapter is swapped underneath the list.
                DeviceUtils.stopFling(this.clipListView);
            }
            // Collections.sort needs VideoItem to be Comparable. Because the shared list is
            // reordered, click positions afterwards refer to the sorted order.
            Collections.sort(this.clipList);
            setDefaultThumbnail(this.clipList);
            this.clipAdapter = new ClipAdapter(this.clipList);
            this.clipListView.setAdapter(this.clipAdapter);
            setControlsEnabled(true);
            TunnelSettings.logStageA(logTag, "updateClipList", "Trace: Get clip list");
            startThumbnailLoader();
            return;
        }
        setControlsEnabled(false);
        TunnelSettings.logStageA(logTag, "updateClipList", "Trace: Clip list empty");
    }

    protected void setControlsEnabled(boolean enabled) {
        this.editButton.setEnabled(enabled);
        this.editIcon.setEnabled(enabled);
    }

    /**
     * The placeholder is decoded once, scaled to thumbWidth, and the same Bitmap instance is given
     * to every item whose thumbnail is still null. An exception is logged, and items not yet
     * reached keep a null thumbnail.
     */
    protected void setDefaultThumbnail(List clips) {
        Bitmap defaultBitmap;
        try {
            defaultBitmap = DeviceUtils.shrinkBitmap(this.thumbWidth,
                    BitmapFactory.decodeResource(getActivity().getResources(),
                            R.drawable.thumb_recording));
            for (int i = 0; i < clips.size(); i++) {
                if (((VideoItem) clips.get(i)).thumbnail == null) {
                    ((VideoItem) clips.get(i)).thumbnail = defaultBitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TunnelSettings.logStageB(logTag, "setDefaultBitmap", e.getMessage());
        }
    }

    /**
     * Returns at the first checked item, and false for an empty list.
     */
    protected boolean hasSelectedClips() {
        for (int i = 0; i < this.clipList.size(); i++) {
            if (((VideoItem) this.clipList.get(i)).checked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false at the first unchecked item. An empty list gives true because the loop never
     * runs, and deleteSelectedClips relies on that.
     */
    protected boolean isAllSelected() {
        try {
            for (int i = 0; i < this.clipList.size(); i++) {
                if (!((VideoItem) this.clipList.get(i)).checked) {
                    return false;
                }
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the page request. For example, path "d/t" and page 2 give type=video, pagesize=100,
     * page=2, path="/d/t". With a null path the "path" key is left out. The map and listener are
     * passed to deviceApi.sendPtzPreset.
     */
    protected void requestClipPage(String path, int pageNum, Callback listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "video");
        params.put("pagesize", Integer.valueOf(this.pageSize));
        params.put("page", Integer.valueOf(pageNum));
        if (path != null) {
            params.put("path", "/" + path);
        }
        this.deviceApi.sendPtzPreset(params, listener);
    }

    /**
     * isRun picks the message posted after the last page (SDREFRESHDATA or SDSHOWDATA). show=false
     * clears clipList before adding the first page's items, and show=true appends. Pending tasks
     * are cancelled first, so the thumbnail loader and any download stop before the response
     * changes the list.
     */
    private void loadClipList(final boolean isRun, final boolean show) {
        cancelPendingTasks();
        requestClipPage(this.dateTimePath, this.pageIndex, new Callback() {
            @Override
            public void onResult(Response response) {
                if (response != null) {
                    // Only sequence 200 counts as success. Any other value is logged and posts
                    // CONNECT_FAIL with what=1.
                    if (response.sequence == 200) {
                        Map ret = (Map) response.payload;
                        if (ret != null) {
                            TunnelSettings.logStageC(logTag, "onSDCardListener",
                                    "Trace: onSDPlaybackList ret = " + ret);
                            // Integer.valueOf throws NumberFormatException when total_page is
                            // missing or not numeric, and the exception ends this callback without
                            // posting a message.
                            int totalPage = Integer.valueOf((String) ret.get("total_page")).intValue();
                            // When totalPage is 0, nothing is cleared or added, and the code falls
                            // through to post the final message with the list unchanged.
                            if (totalPage != 0) {
                                // Items are separated by ':', the fields of an item by '|'
                                String[] videoItems = ((String) ret.get("items")).split(":");
                                // Only the first page of a load replaces the list; later pages
                                // arrive with show=true and are appended.
                                if (!show) {
                                    PlaybackClipListFragment.this.clipList.clear();
                                }
                                for(int i=0;i<videoItems.length;i++) {
                                    String[] item = videoItems[i].split("\\|");
                                    addItem(item);
                                }
                                // Trace with totalPage 3: page 1 sets pageIndex to 2 and posts
                                // SDSHOWMORE, page 2 sets it to 3 and posts SDSHOWMORE, and on
                                // page 3 the test 3 > 3 fails, so pageIndex goes back to 1. Later
                                // pages are loaded with isRun=false, so a multi-page refresh ends
                                // with SDSHOWDATA, which is handled the same as SDREFRESHDATA.
                                if (totalPage > PlaybackClipListFragment.this.pageIndex) {
                                    PlaybackClipListFragment.this.pageIndex++;
                                    PlaybackClipListFragment.this.uiHandler.sendMessage(PlaybackClipListFragment.this.uiHandler
                                            .obtainMessage(0, MessageType.SDSHOWMORE));
                                    return;
                                }
                                PlaybackClipListFragment.this.pageIndex = 1;
                            }
                        }
                        // Also reached when the payload is null or totalPage is 0.
                        if (isRun) {
                            PlaybackClipListFragment.this.uiHandler.sendMessage(PlaybackClipListFragment.this.uiHandler
                                    .obtainMessage(0, MessageType.SDREFRESHDATA));
                            return;
                        } else {
                            PlaybackClipListFragment.this.uiHandler.sendMessage(PlaybackClipListFragment.this.uiHandler
                                    .obtainMessage(0, MessageType.SDSHOWDATA));
                            return;
                        }
                    }
                    TunnelSettings.logStageA(logTag, "onCmdRcv",
                            "Trace: response = " + response.sequence);
                    PlaybackClipListFragment.this.uiHandler.sendMessage(PlaybackClipListFragment.this.uiHandler
                            .obtainMessage(1, MessageType.CONNECT_FAIL));
                    return;
                }
                // A null response is only logged, and no message is posted.
                TunnelSettings.logStageB(logTag, "onCmdRcv", "Error empty result (getSDCardClipList)");
            }

            // Keeps an entry only if its first field contains ".mp4". For example, "clip01.mp4"
            // gives name "clip01", type "mp4" and videoPath "clip01.mp4". Every occurrence of
            // ".mp4" is removed from the name, and the other fields are ignored.
            private void addItem(String[] values) {
                if (values[0].contains(".mp4")) {
                    PlaybackClipListFragment.this.clipList.add(new VideoItem(values[0].replace(".mp4", ""), "mp4", values[0]));
                }
            }
        });
    }

    /**
     * Only marks every item as checked. With isChecked false it leaves existing selections as they
     * are and does not notify the adapter.
     */
    protected void selectAllClips(boolean isChecked) {
        if (isChecked) {
            for (int i = 0; i < this.clipList.size(); i++) {
                ((VideoItem) this.clipList.get(i)).checked = true;
            }
            this.clipAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on every view creation. It binds views and listeners first, adds the list header, then
     * resolves cameraInfo, the tunnel manager, deviceApi (looked up in ComponentRegistry by the
     * camera's device key), dateTimePath and localDir, and finally loads or redraws the list.
     */
    protected void initViews(View view) {
        this.cameraData = (CameraData) getData("id_camera_data");
        this.emptyLayout = (LinearLayout) view.findViewById(R.id.playback_list_empty);
        this.settingsButton = (LinearLayout) view.findViewById(R.id.btn_clip_settings);
        this.editButton = (LinearLayout) view.findViewById(R.id.btn_delete_edit_mode);
        this.editIcon = (ImageView) view.findViewById(R.id.ic_delete);
        this.loadingLayout = (LinearLayout) view.findViewById(R.id.list_loading_msg_layout);
        this.clipListView = (ListView) view.findViewById(R.id.list_clips);
        this.titleView = (TextView) view.findViewById(R.id.tv_playback_title);
        this.toolbarLayout = (LinearLayout) view.findViewById(R.id.tool_bar_layout);
        this.emptyTextView = (TextView) view.findViewById(R.id.tv_empty_msg);
        this.refreshButton = (ImageButton) view.findViewById(R.id.btn_refresh);
        if (this.cameraData != null) {
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rl_menu_bar_playback);
            // In toolbar mode the in-layout menu bar is hidden and createBarConfig supplies the
            // bar. Otherwise the menu bar takes the camera's bar color.
            if (this.cameraData.isToolbarMode()) {
                layout.setVisibility(View.GONE);
            } else {
                layout.setBackgroundColor(this.cameraData.getBarColor());
            }
            if (this.cameraData.getCameraInfo() != null) {
                if (this.cameraData.getCameraInfo().getCapability().newFileNaming) {
                    this.newNaming = true;
                } else {
                    this.newNaming = false;
                }
            }
        }
        String title = getArguments().getString("title");
        this.titleView.setText(title);
        this.loadingLayout.setVisibility(View.GONE);
        // The edit controls stay disabled until refreshClipList finds at least one clip.
        setControlsEnabled(false);
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WaitDialogHelper.showWait(PlaybackClipListFragment.this.getActivity(), true, PlaybackClipListFragment.this.getString(R.string.loading));
                if (PlaybackClipListFragment.this.isScrolling) {
                    DeviceUtils.stopFling(PlaybackClipListFragment.this.clipListView);
                }
                PlaybackClipListFragment.this.loadClipList(true, false);
            }
        });
        this.clipListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scroll state 0 is idle and 2 is fling in AbsListView. State 1 (touch scroll)
                // leaves the flag unchanged.
                if (scrollState == 0) {
                    PlaybackClipListFragment.this.isScrolling = false;
                } else if (scrollState == 2) {
                    PlaybackClipListFragment.this.isScrolling = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        this.clipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    // List positions count header views. With the select-all header added,
                    // position 0 is the header and is skipped here, because the header has its own
                    // click listener; position 1 maps to clipList index 0.
                    int headViewCount = PlaybackClipListFragment.this.clipListView.getHeaderViewsCount();
                    if (position > headViewCount - 1) {
                        int adjustedIndex = position - headViewCount;
                        if (!PlaybackClipListFragment.this.editMode) {
                            // The local file path and both device queries use the same URI-encoded
                            // videoPath, so the downloaded file name matches the remote name.
                            final String localPath = PlaybackClipListFragment.this.localDir + DeviceUtils.encodeUri(((VideoItem) PlaybackClipListFragment.this.clipList.get(adjustedIndex)).videoPath);
                            if (PlaybackClipListFragment.this.deviceApi == null) {
                                // Without a device API the click ends in a toast showing code -1.
                                PlaybackClipListFragment.this.errorHandler.sendMessage(Message.obtain(PlaybackClipListFragment.this.errorHandler, -1));
                                return;
                            }
                            final String remotePath = PlaybackClipListFragment.this.deviceApi.queryDeviceModel(
                                    PlaybackClipListFragment.this.dateTimePath, DeviceUtils.encodeUri(((VideoItem) PlaybackClipListFragment.this.clipList.get(adjustedIndex)).videoPath));
                            final String playName = PlaybackClipListFragment.this.deviceApi.queryDeviceName(
                                    PlaybackClipListFragment.this.dateTimePath, DeviceUtils.encodeUri(((VideoItem) PlaybackClipListFragment.this.clipList.get(adjustedIndex)).videoPath));
                            PlaybackClipListFragment.this.downloadTask = new DownloadTask(
                                    PlaybackClipListFragment.this.cameraData.getCameraInfo(), remotePath, localPath);
                            PlaybackClipListFragment.this.downloadTask.setListener(new DownloadListener() {
                                @Override
                                public void onFinish() {
                                    WaitDialogHelper.showWait(PlaybackClipListFragment.this.getActivity(), false, "");
                                    Fragment playerFragment = new PlaybackFragment2();
                                    Bundle args = new Bundle();
                                    File f = new File(localPath);
                                    String playURI = localPath;
                                    if (f.exists()) {
                                        playURI = f.toURI().toString();
                                    }
                                    args.putString("file", playURI);
                                    playerFragment.setArguments(args);
                                    TunnelSettings.logStageC(logTag, "onFinish",
                                            "Trace: Playing  >>>>>  " + playURI);
                                    PlaybackClipListFragment.this.getActivity().setRequestedOrientation(0);
                                    PlaybackClipListFragment.this.openFragment(playerFragment, "PlaybackVideopage");
                                }

                                @Override
                                public void onError(int errorCode) {
                                    if (errorCode == 307 || errorCode == 401 || errorCode == -1) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent("android.intent.action.VIEW");
                                                intent.setDataAndType(Uri.parse(playName), "video/*");
                                                PlaybackClipListFragment.this.startActivity(intent);
                                            }
                                        }).start();
                                    } else {
                                        PlaybackClipListFragment.this.errorHandler.sendMessage(Message.obtain(PlaybackClipListFragment.this.errorHandler, errorCode));
                                    }
                                }
                            });
                            // The last argument is a timeout passed to the wait dialog helper. The
                            // thumbnail loader is cancelled for the duration of the download;
                            // errorHandler or the next refresh starts it again.
                            WaitDialogHelper.showWaitDialog(PlaybackClipListFragment.this.getActivity(), true,
                                    PlaybackClipListFragment.this.getString(R.string.loading), 1800000);
                            if (PlaybackClipListFragment.this.thumbnailTask != null) {
                                PlaybackClipListFragment.this.thumbnailTask.cancel();
                            }
                            PlaybackClipListFragment.this.downloadTask.execute(new String[]{remotePath});
                        } else {
                            // Edit mode toggles the row checkbox and the item's checked flag
                            // together. Unchecking any row also clears the select-all box, but
                            // checking every row one by one does not set it.
                            ItemViewHolder holder = (ItemViewHolder) view.getTag();
                            if (!holder.checkBox.isChecked()) {
                                holder.checkBox.setChecked(true);
                                ((VideoItem) PlaybackClipListFragment.this.clipList.get(adjustedIndex)).checked = true;
                            } else {
                                holder.checkBox.setChecked(false);
                                ((VideoItem) PlaybackClipListFragment.this.clipList.get(adjustedIndex)).checked = false;
                                PlaybackClipListFragment.this.selectAllBox.setChecked(false);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    TunnelSettings.logStageB(logTag, "onItemClick", e.getMessage());
                }
            }
        });

        // The header is added once here, hidden, so edit mode only has to make it visible.
        addHeaderView();

        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment segment = new PlaybackSettingFragment();
                PlaybackClipListFragment.this.openFragment(segment, "PlaybackSetting");
            }
        });
        // Has an effect only when not already editing. It hides the refresh control (toolbar icon
        // set to 0, or the in-layout button), sets a two-button bottom bar for cancel and delete,
        // shows the select-all header and rebuilds the list so rows show checkboxes.
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PlaybackClipListFragment.this.editMode) {
                    if (PlaybackClipListFragment.this.cameraData.isToolbarMode()) {
                        ToolbarConfig barConfig = PlaybackClipListFragment.this.createBarConfig();
                        barConfig.rightIconRes = 0;
                        PlaybackClipListFragment.this.setBarConfig(barConfig);
                    } else {
                        PlaybackClipListFragment.this.refreshButton.setVisibility(View.GONE);
                    }
                    BottomBarConfig bottomConfig = PlaybackClipListFragment.this.new BottomBarConfig();
                    bottomConfig.mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
                    bottomConfig.leftText = PlaybackClipListFragment.this.getString(R.string.edit_cancel);
                    bottomConfig.rightText = PlaybackClipListFragment.this.getString(R.string.edit_delete);
                    PlaybackClipListFragment.this.applyBottomBarConfig(bottomConfig);
                    PlaybackClipListFragment.this.toolbarLayout.setVisibility(View.GONE);
                    PlaybackClipListFragment.this.headerView.setVisibility(View.VISIBLE);
                    PlaybackClipListFragment.this.editMode = true;
                    PlaybackClipListFragment.this.addHeaderView();
                    PlaybackClipListFragment.this.refreshClipList();
                }
            }
        });
        this.cameraInfo = this.cameraData.getCameraInfo();
        this.cameraConfig = this.cameraData.getTunnelManager();
        this.deviceApi = ComponentRegistry.getInstance().get(this.cameraInfo.getDeviceKey());
        // For date "d" and time "t" this is "d/t". It is the path for page, download and delete
        // requests, and deleteSelectedClips splits it at the first "/".
        this.dateTimePath = getArguments().getString("date") + "/" + getArguments().getString("time");
        this.localDir = DeviceUtils.getPlaybackDir(getActivity());
        this.thumbWidth = getResources().getDimensionPixelSize(R.dimen.album_item_width);
        this.thumbHeight = getResources().getDimensionPixelSize(R.dimen.album_item_height);
        // On first creation the list is empty, so a full load starts behind a wait dialog. When
        // the view is recreated, clipList still holds items and is only redrawn.
        if (this.clipList == null || this.clipList.size() == 0) {
            WaitDialogHelper.showWait(getActivity(), true, getString(R.string.loading));
            loadClipList(false, false);
            return;
        }
        refreshClipList();
    }

    /**
     * Clears every checked flag, restores the toolbar icon or refresh button, removes the bottom
     * bar by passing null, unchecks select-all, hides the header and rebuilds the list without
     * checkboxes.
     */
    protected void exitEditMode() {
        this.editMode = false;
        for (int i = 0; i < this.clipList.size(); i++) {
            ((VideoItem) this.clipList.get(i)).checked = false;
        }
        if (this.cameraData.isToolbarMode()) {
            setBarConfig(createBarConfig());
        } else {
            this.refreshButton.setVisibility(View.VISIBLE);
        }
        applyBottomBarConfig(null);
        this.selectAllBox.setChecked(false);
        this.headerView.setVisibility(View.GONE);
        this.toolbarLayout.setVisibility(View.VISIBLE);
        refreshClipList();
    }

    /**
     * Created once by addHeaderView and reused. headerLayout wraps headerView, so only
     * headerView's visibility changes while the wrapper stays in the list.
     */
    LinearLayout headerLayout;
    CheckBox selectAllBox;
    View headerView;
    TextView headerText;

    /**
     * The first call inflates the select-all row, wires its listeners and adds the wrapper as a
     * header. Later calls add the same wrapper again only when the list reports no header, so
     * entering edit mode does not add a second header.
     */
    protected void addHeaderView() {
        TunnelSettings.logStageC(logTag, "createCustomHeaderView",
                "Trace: HeaderViewsCount = " +
                this.clipListView.getHeaderViewsCount());
        try {
            if (this.headerLayout == null) {
                this.headerLayout = new LinearLayout(getActivity());
                this.headerLayout.setOrientation(LinearLayout.VERTICAL);
                this.headerView = LayoutInflater
                        .from(getActivity()).inflate(R.layout.header_item, null);
                this.headerText = (TextView) this.headerView.findViewById(R.id.item_name);
                this.selectAllBox = (CheckBox) this.headerView.findViewById(R.id.cb_mark);
                this.headerText.setText(getString(R.string.select_all));
                this.headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the row outside the box flips the box first, then applies the
                        // new state.
                        PlaybackClipListFragment.this.selectAllBox.setChecked(!PlaybackClipListFragment.this.selectAllBox.isChecked());
                        PlaybackClipListFragment.this.selectAllClips(PlaybackClipListFragment.this.selectAllBox.isChecked());
                    }
                });
                // A tap on the box has already toggled it, so only the new state is applied.
                this.selectAllBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PlaybackClipListFragment.this.selectAllClips(PlaybackClipListFragment.this.selectAllBox.isChecked());
                    }
                });
                this.headerLayout.addView(this.headerView);
                this.clipListView.addHeaderView(this.headerLayout);
                this.headerView.setVisibility(View.GONE);
            }
            if (this.clipListView.getHeaderViewsCount() == 0) {
                this.clipListView.addHeaderView(this.headerLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TunnelSettings.logStageB(logTag, "createCustomHeaderView", e.getMessage());
        }
    }

    /**
     * Built on first use and reused for later delete confirmations.
     */
    Dialog deleteDialog;

    protected void showDeleteConfirm() {
        if (this.deleteDialog == null) {
            String title = getString(R.string.delete_title);
            String content = getString(R.string.delete_confirm);
            String okString = getString(R.string.ok);
            String cancelString = getString(R.string.back);
            this.deleteDialog = ((HostActivity) getActivity()).createConfirmDialog(title, content,
                    okString, cancelString, new CustomDialog.DialogActionListener() {
                        @Override
                        public void onViewClick(View v) {
                            // Cancel closes the dialog and leaves edit mode without deleting. OK
                            // deletes first, then leaves edit mode, so the rebuild shows the
                            // shortened list.
                            if (((Integer) v.getTag()).intValue() == CustomDialog.BUTTON_TAG_CANCEL) {
                                PlaybackClipListFragment.this.deleteDialog.dismiss();
                                PlaybackClipListFragment.this.exitEditMode();
                                return;
                            }
                            if (((Integer) v.getTag()).intValue() == CustomDialog.BUTTON_TAG_OK) {
                                PlaybackClipListFragment.this.deleteDialog.dismiss();
                                PlaybackClipListFragment.this.deleteSelectedClips();
                                PlaybackClipListFragment.this.exitEditMode();
                            }
                        }

                        @Override
                        public void onItemClick2(AdapterView parent, View view, int position, long id) {
                        }

                        @Override
                        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                        }
                    }, false);
        }
        this.deleteDialog.setCanceledOnTouchOutside(false);
        this.deleteDialog.show();
    }

    /**
     * Collects the checked items into colon-joined ".mp4" and ".jpg" name lists and removes those
     * items from clipList. For example, with [a, b, c] and a and c checked, videoList is
     * "a.mp4:c.mp4", cvrPicList is "a.jpg:c.jpg" and the list becomes [b]. Local copies are
     * deleted, then the device is asked to delete them.
     */
    protected void deleteSelectedClips() {
        WaitDialogHelper.showWait(getActivity(), true, getString(R.string.deleting));
        String videoList = "";
        String cvrPicList = "";
        for (int i = 0; i < this.clipList.size(); i++) {
            VideoItem cilp = (VideoItem) this.clipList.get(i);
            if (cilp.checked) {
                TunnelSettings.logStageC(logTag, "doDeleteClip",
                        "Trace: clipList delete selected, name = " + cilp.name);
                videoList = videoList.concat(cilp.name + ".mp4:");
                cvrPicList = cvrPicList.concat(cilp.name + ".jpg:");
                // After a removal the next item shifts into index i, so i-- makes the loop test
                // that index again.
                this.clipList.remove(i);
                i--;
            }
        }
        if (videoList.length() > 0) {
            // Drops the trailing colon left by the last concat.
            videoList = videoList.substring(0, videoList.length() - 1);
        }
        if (cvrPicList.length() > 0) {
            cvrPicList = cvrPicList.substring(0, cvrPicList.length() - 1);
        }
        TunnelSettings.logStageC(logTag, "doDeleteClip",
                "Trace: clipList delete videoList = " + videoList);
        TunnelSettings.logStageC(logTag, "doDeleteClip",
                "Trace: clipList delete picList = " + cvrPicList);
        deleteLocalFiles(videoList);
        deleteLocalFiles(cvrPicList);
        // Items left in the list are all unchecked, so this is true only when the list is now
        // empty, meaning every clip was selected. Then the whole folder is removed: "d/t" is sent
        // as path "/d" with name "t". On sequence 200 the fragment flags id_del_all_refresh and
        // goes back. Another status falls back to per-item deletes, and a null response does
        // nothing more.
        if (isAllSelected()) {
            final String folder = dateTimePath.substring(0, dateTimePath.indexOf("/"));
            final String subfolder = dateTimePath.substring(
                    this.dateTimePath.indexOf("/") + 1, this.dateTimePath.length());
            Map params = new HashMap();
            params.put("type", "video");
            params.put("path", "/" + folder);
            params.put("name", subfolder);
            final String cvrVideoListToSend = videoList;
            final String cvrPicListToSend = cvrPicList;
            this.deviceApi.queryDeviceInfo(params, new Callback() {
                @Override
                public void onResult(Response response) {
                    if (response == null) {
                        return;
                    }
                    if (response.sequence == 200) {
                        WaitDialogHelper.showWait(PlaybackClipListFragment.this.getActivity(), false, "");
                        PlaybackClipListFragment.this.setData("id_del_all_refresh", Boolean.valueOf(true));
                        PlaybackClipListFragment.this.onBackKey();
                        return;
                    }
                    PlaybackClipListFragment.this.deleteRemoteItems(
                            PlaybackClipListFragment.this.dateTimePath, cvrVideoListToSend, "video");
                    PlaybackClipListFragment.this.deleteRemoteItems(
                            PlaybackClipListFragment.this.dateTimePath, cvrPicListToSend, "picture");
                }
            });
            return;
        }
        deleteRemoteItems(this.dateTimePath, videoList, "video");
        deleteRemoteItems(this.dateTimePath, cvrPicList, "picture");
    }

    /**
     * Sends type, path "/" + folder and the colon-joined names through deviceApi.queryDeviceInfo.
     * Only a successful video delete posts SDCARD_DELETE with what=0, and a successful picture
     * delete is silent. Sequence 200 with a null payload posts what=1, and other sequences post
     * CONNECT_FAIL.
     */
    protected void deleteRemoteItems(String folder, final String items, final String type) {
        Map<String, Object> params = new HashMap();
        params.put("type", type);
        params.put("path", "/" + folder);
        params.put("name", items);
        TunnelSettings.logStageC(this.logTag, "deleteItemsFromPlaybackList",
                "Trace: ### deleteItemsFromPlaybackList param = " + params);
        this.deviceApi.queryDeviceInfo(params, new Callback() {
            @Override
            public void onResult(Response response) {
                if (response != null) {
                    if (response.sequence == 200) {
                        Map ret = (Map) response.payload;
                        if (ret != null) {
                            TunnelSettings.logStageC(logTag, "deleteItemsFromPlaybackList",
                                    "Trace: onSDCardListener ret = " + ret);
                            if (type.equals("video")) {
                                PlaybackClipListFragment.this.uiHandler.sendMessage(PlaybackClipListFragment.this.uiHandler
                                        .obtainMessage(0, MessageType.SDCARD_DELETE));
                            }
                            return;
                        }
                        PlaybackClipListFragment.this.uiHandler.sendMessage(PlaybackClipListFragment.this.uiHandler
                                .obtainMessage(1, MessageType.SDCARD_DELETE));
                        return;
                    }
                    TunnelSettings.logStageA(logTag, "onCmdRcv",
                            "Trace: response = " + response.sequence);
                    PlaybackClipListFragment.this.uiHandler.sendMessage(PlaybackClipListFragment.this.uiHandler
                            .obtainMessage(1, MessageType.CONNECT_FAIL));
                    return;
                }
                TunnelSettings.logStageB(logTag,
                        "onCmdRcv", "Error empty result (deleteFilesFromSDPlaybackList)");
            }
        });
    }

    @Override
    protected void onOkClick() {
    }

    @Override
    protected void onLeftButtonClick() {
    }

    /**
     * Reloads from page pageIndex with isRun=true behind a wait dialog.
     */
    @Override
    protected void onRightButtonClick() {
        WaitDialogHelper.showWait(getActivity(), true, getString(R.string.loading));
        loadClipList(true, false);
    }

    @Override
    protected void onLeftButtonClick2() {
        exitEditMode();
    }

    @Override
    protected void onRightButtonClick2() {
        // With nothing selected, delete just leaves edit mode without asking.
        if (hasSelectedClips()) {
            showDeleteConfirm();
        } else {
            exitEditMode();
        }
    }

    /**
     * No bottom bar by default; entering edit mode sets one.
     */
    @Override
    protected BottomBarConfig createBottomBarConfig() {
        return null;
    }

    /**
     * Re-reads cameraData from the shared data. It returns null unless toolbar mode is on, and
     * otherwise returns the camera's colors, the title argument and the refresh icon. Edit mode
     * takes this config and sets the icon to 0.
     */
    @Override
    protected ToolbarConfig createBarConfig() {
        this.cameraData = (CameraData) getData("id_camera_data");
        if (this.cameraData == null || !this.cameraData.isToolbarMode()) {
            return null;
        }
        String title = getArguments().getString("title");
        ToolbarConfig barConfig = new ToolbarConfig();
        barConfig.backgroundColor = this.cameraData.getBarColor();
        barConfig.titleColor = this.cameraData.getTitleColor();
        barConfig.title = title;
        barConfig.rightIconRes = R.drawable.btn_top_refresh;
        return barConfig;
    }

    @Override
    protected int getLayoutId() {
        // API level 35 and above uses a separate layout; initViews looks up the same view ids in
        // either one.
        if (Build.VERSION.SDK_INT >= 35) {
            return R.layout.activity_emui_playback;
        }
        return R.layout.activity_playback;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Listeners and the header are set up again for each newly created view.
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Clears queued uiHandler messages so no list rebuild runs after destroy.
        this.uiHandler.removeCallbacksAndMessages(null);
        cancelPendingTasks();
        super.onDestroy();
    }

    boolean paused = false;

    @Override
    public void onPause() {
        // The flag makes uiHandler ignore results that arrive while the fragment is in the
        // background.
        this.paused = true;
        cancelPendingTasks();
        WaitDialogHelper.showWait(getActivity(), false, "");
        super.onPause();
    }

    @Override
    public void onResume() {
        this.paused = false;
        // Page requests after resume start from page 1 again.
        if (this.pageIndex > 1) {
            this.pageIndex = 1;
        }
        if (this.clipList != null && this.clipList.size() > 0) {
            refreshClipList();
        }
        // A loader reference exists only if one was started before, and cancelPendingTasks keeps
        // it, so thumbnails resume only for a list that already had them.
        if (this.thumbnailTask != null) {
            startThumbnailLoader();
        }
        // Orientation 1 is portrait. Setting adapterNeedsRefresh makes getView inflate fresh rows
        // instead of reusing ones laid out for landscape.
        if (getActivity().getRequestedOrientation() != 1) {
            this.adapterNeedsRefresh = true;
            getActivity().setRequestedOrientation(1);
        }
        super.onResume();
    }

    /**
     * Splits a colon-joined name list and resolves each name under localDir. It skips names whose
     * canonical path falls outside that directory and deletes the files that exist. An exception
     * on one name is logged and the loop goes on.
     */
    protected void deleteLocalFiles(String filelist) {
        String p = "";
        String[] fileArray = filelist.split(":");
        for (int i = 0; i < fileArray.length; i++) {
            try {
                p = this.localDir + fileArray[i];
                File f = new File(p);
                if (!isInLocalDir(f)) {
                    TunnelSettings.logStageB(logTag, "deleteLocalFile", "Skip path outside playback dir: " + fileArray[i]);
                    continue;
                }
                if (f.exists()) {
                    f.delete();
                    TunnelSettings.logStageC(logTag,
                            "deleteLocalFile", "Trace: deleteLocalFile = " + fileArray[i]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                TunnelSettings.logStageB(logTag, "deleteLocalFile", e.getMessage());
            }
        }
    }

    /**
     * Appending "x" and taking the parent of the canonical file makes the base the directory that
     * localDir + name lands in, whether or not localDir ends with a separator. For example,
     * "/base/clips/" gives base "/base/clips". Canonical paths resolve "..", so "../a.mp4" fails
     * the check.
     */
    private boolean isInLocalDir(File f) throws IOException {
        File base = new File(this.localDir + "x").getCanonicalFile().getParentFile();
        if (base == null) {
            return false;
        }
        String basePath = base.getPath();
        // The trailing separator stops a sibling such as "/base/clips2/a.mp4" from matching the
        // prefix "/base/clips".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Wraps the list it is given without copying it, so it reflects later changes to clipList once
     * notified.
     */
    public class ClipAdapter extends BaseAdapter {
        List clips;

        public ClipAdapter(List clips) {
            this.clips = clips;
        }

        @Override
        public int getCount() {
            if (this.clips == null) {
                return 0;
            }
            return this.clips.size();
        }

        @Override
        public Object getItem(int position) {
            if (this.clips == null) {
                return null;
            }
            return this.clips.get(position);
        }

        @Override
        public long getItemId(int position) {
            if (this.clips == null) {
                return -1;
            }
            // Ids are positions, so they change whenever the list is sorted or items are removed.
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // A position past the end returns null instead of a row.
                if (this.clips.size() > position) {
                    VideoItem videoItem = (VideoItem) this.clips.get(position);
                    // Recycled rows are rebound field by field, because a reused row still shows
                    // whatever item it last displayed.
                    if (convertView != null && !PlaybackClipListFragment.this.adapterNeedsRefresh) {
                        ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
                        if (PlaybackClipListFragment.this.newNaming) {
                            holder.titleView.setText(videoItem.videoPath);
                            // Suffix rules: "c1_m.mp4" or "c1_ms.mp4" shows the manual label and
                            // icon, "c1_s.mp4" shows the system ones, and any other name shows the
                            // folder with no play icon.
                            String videoPathLowcase = videoItem.videoPath.toLowerCase();
                            if (videoPathLowcase.contains("_m.mp4") || videoPathLowcase.contains("_ms.mp4")) {
                                holder.subtitleView.setText(PlaybackClipListFragment.this.getActivity().getString(R.string.clip_manual));
                                holder.playView.setVisibility(View.VISIBLE);
                                holder.playView.setBackgroundResource(R.drawable.btn_list_playmanual);
                            } else if (videoPathLowcase.contains("_s.mp4")) {
                                holder.subtitleView.setText(PlaybackClipListFragment.this.getActivity().getString(R.string.clip_system));
                                holder.playView.setVisibility(View.VISIBLE);
                                holder.playView.setBackgroundResource(R.drawable.btn_list_playsystem);
                            } else {
                                holder.subtitleView.setText(videoItem.folder);
                                holder.playView.setVisibility(View.GONE);
                            }
                        } else {
                            holder.titleView.setText(videoItem.name);
                            holder.subtitleView.setText(videoItem.folder);
                            holder.playView.setVisibility(View.GONE);
                        }
                        holder.checkBox.setChecked(videoItem.checked);
                        holder.thumbView.setVisibility(View.VISIBLE);
                        holder.thumbView.setImageBitmap(videoItem.thumbnail);
                        holder.progressBar.setVisibility(View.INVISIBLE);
                        if (PlaybackClipListFragment.this.editMode) {
                            holder.checkBox.setVisibility(View.VISIBLE);
                            return convertView;
                        }
                        holder.checkBox.setVisibility(View.GONE);
                        return convertView;
                    }
                    // Clears the refresh flag once a fresh row is built at position 20 or later,
                    // or at the last item. With 50 clips that is position 20, and with 5 clips it
                    // is position 4.
                    if (PlaybackClipListFragment.this.adapterNeedsRefresh && (position >= getCount() - 1 || position >= 20)) {
                        PlaybackClipListFragment.this.adapterNeedsRefresh = false;
                    }
                    LayoutInflater inflater = LayoutInflater.from(PlaybackClipListFragment.this.getActivity());
                    convertView = inflater.inflate(R.layout.file_item, null);
                    TextView titleView = (TextView) convertView.findViewById(R.id.playback_title_view);
                    TextView subtitleView = (TextView) convertView.findViewById(R.id.playback_subtitle_view);
                    ImageView playView = (ImageView) convertView.findViewById(R.id.play_system);
                    CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_clip_mark);
                    ImageView thumbView = (ImageView) convertView.findViewById(R.id.playback_thumb_view);
                    ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.playback_progress_bar);
                    if (PlaybackClipListFragment.this.newNaming) {
                        titleView.setText(videoItem.videoPath);
                        String videoPath = videoItem.videoPath;
                        if (videoPath.contains("_m.mp4") || videoPath.contains("_ms.mp4")) {
                            subtitleView.setText(PlaybackClipListFragment.this.getActivity().getString(R.string.clip_manual));
                            playView.setVisibility(View.VISIBLE);
                            playView.setBackgroundResource(R.drawable.btn_list_playmanual);
                        } else if (videoPath.contains("_s.mp4")) {
                            subtitleView.setText(PlaybackClipListFragment.this.getActivity().getString(R.string.clip_system));
                            playView.setVisibility(View.VISIBLE);
                            playView.setBackgroundResource(R.drawable.btn_list_playsystem);
                        } else {
                            subtitleView.setText(videoItem.folder);
                            playView.setVisibility(View.GONE);
                        }
                    } else {
                        titleView.setText(videoItem.name);
                        subtitleView.setText(videoItem.folder);
                        playView.setVisibility(View.GONE);
                    }
                    checkBox.setChecked(videoItem.checked);
                    if (PlaybackClipListFragment.this.editMode) {
                        checkBox.setVisibility(View.VISIBLE);
                    } else {
                        checkBox.setVisibility(View.GONE);
                    }
                    thumbView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    // The holder caches the row's child views so the recycled branch can rebind
                    // them without findViewById.
                    ItemViewHolder holder = new ItemViewHolder();
                    holder.titleView = titleView;
                    holder.subtitleView = subtitleView;
                    holder.checkBox = checkBox;
                    holder.thumbView = thumbView;
                    holder.progressBar = progressBar;
                    holder.playView = playView;
                    convertView.setTag(holder);
                    // The row ends with the item's thumbnail visible and the progress bar hidden,
                    // showing the placeholder until ThumbnailThread provides a picture.
                    thumbView.setVisibility(View.VISIBLE);
                    thumbView.setImageBitmap(videoItem.thumbnail);
                    progressBar.setVisibility(View.INVISIBLE);
                    return convertView;
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                TunnelSettings.logStageB(PlaybackClipListFragment.this.logTag, "getView", e.getMessage());
                return null;
            }
        }

    }
}
