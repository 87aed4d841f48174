/*
 * Shows which hours of the "date" argument have recorded video on the camera's card, as a list of
 * one-hour ranges, and opens the clip list for an hour when it is tapped. bindViews wires the
 * views and starts the first load. requestSdPlaybackList asks for one page of entries, and
 * parseTimeListResponse adds each new hour to timeItems and advances pageIndex. The callback then
 * posts a MessageType to the handler, which either fetches the next page or redraws through
 * updateTimeList. timeItems, pageIndex and hasMoreItems are shared by the callback, the handler
 * and the lifecycle methods, and paused makes the handler drop messages while the fragment is
 * paused.
 */
package app.playback;

import android.app.Fragment;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.camera.CameraCommands;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.log.TunnelSettings;
import app.net.Callback;
import app.net.Response;
import app.tunnel.TunnelManager;
import camera.connection.ComponentRegistry;
import com.drarano.mydlink.common.DeviceUtils;
import com.drarano.mydlink.common.WaitDialogHelper;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.MessageType;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

public class PlaybackTimeFragment extends LiveviewDialogFragment {

    
    CameraInfo cameraInfo;
    TunnelManager cameraSettings;
    /**
     * Looked up in bindViews by the camera's device key. Every page request goes through it, so it
     * must be set before requestSdPlaybackList runs.
     */
    CameraCommands playbackApi;

    LinearLayout emptyLayout;
    ListView timeListView;
    LinearLayout prevLayout;
    ImageView prevIcon;
    LinearLayout settingLayout;
    LinearLayout progressLayout;

    ImageButton refreshButton;
    private String tag = "PlaybackTimeList";

    /**
     * Set in onPause and cleared in onResume. While it is true the handler ignores every message,
     * so results that arrive in the background neither redraw the list nor close the wait dialog.
     */
    boolean paused = false;
    /**
     * One-based page number for the next request. parseTimeListResponse moves it forward while
     * pages remain and back to 1 after the last page, and onResume also resets it to 1.
     */
    int pageIndex = 1;
    /**
     * True when the last parsed response reported more pages than pageIndex had reached; the
     * callback then asks the handler for the next page instead of redrawing.
     */
    boolean hasMoreItems = false;

    /**
     * Holds NumberedItem entries, one per distinct hour string. The adapter and the item click
     * handler index this same list, so its order is the displayed order.
     */
    List timeItems = new ArrayList();
    CameraData cameraData;
    TextView titleView;

    /**
     * Tracks whether the list is flinging, so a redraw or refresh can first stop the fling through
     * DeviceUtils.stopFling.
     */
    boolean isScrolling = false;

    /**
     * Uses only the first field of an entry as the hour. Non-numeric text makes Integer.valueOf
     * throw, which is caught and printed, so a bad entry is skipped without ending the parse;
     * negative hours are skipped too. Example: fields {"7", ...} adds hour "7".
     */
    private void addTimeItems(String[] fields) {
        try {
            if (Integer.valueOf(fields[0]).intValue() >= 0) {
                this.addTimeItem(fields[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the camera data and builds a toolbar only when the camera asks for a custom one,
     * titled from the "title" argument with a refresh icon on the right; otherwise it returns
     * null. bindViews hides the in-layout header in the same custom-toolbar case.
     */
    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        cameraData = (CameraData)this.getData("id_camera_data");
        if (cameraData != null && cameraData.hasCustomToolbar()) {
            String title = this.getArguments().getString("title");
            FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
            config.backgroundColor = cameraData.getBackgroundColor();
            config.titleColor = cameraData.getTitleColor();
            config.title = title;
            config.rightIconRes = DrawableIds.refresh_icon;
            return config;
        } else {
            return null;
        }
    }

    @Override
    protected int getLayoutId() {
        // API level 35 and above gets its own layout variant; both layouts must contain every view
        // id that bindViews looks up and uses.
        return Build.VERSION.SDK_INT >= 35 ? LayoutIds.playback_time_list_v35 : LayoutIds.playback_time_list;
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
        // Reloads as a refresh that replaces the current items, with the wait dialog shown until
        // the handler receives the result.
        WaitDialogHelper.showWait(this.getActivity(), true, this.getString(StringIds.wait_message));
        requestSdPlaybackList(true, false);
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onOkClick() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    /**
     * Linear scan that keeps hours unique: if any stored item's number equals hour ignoring case,
     * nothing is added; otherwise a new NumberedItem is appended and its formatted range is
     * logged.
     */
    protected void addTimeItem(String hour) {
        int index = 0;

        while(true) {
            if (index >= this.timeItems.size()) {
                this.timeItems.add(new NumberedItem(hour));
                String timeRange = this.formatTimeRange(hour);
                TunnelSettings.logStageC(this.tag, "setListItem", "Trace: Add TimeItem = " + timeRange);
                return;
            }

            if (((NumberedItem)this.timeItems.get(index)).number.equalsIgnoreCase(hour)) {
                return;
            }

            ++index;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Drops any queued result messages so none are handled after the fragment is destroyed.
        this.handler.removeCallbacksAndMessages((Object)null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        this.paused = true;
        // Closes the wait dialog here, since the handler will ignore the result message that would
        // normally close it.
        WaitDialogHelper.showWait(this.getActivity(), false, "");
        super.onPause();
    }

    @Override
    public void onResume() {
        this.paused = false;
        // Paging always restarts from the first page when the fragment returns.
        if (this.pageIndex > 1) {
            this.pageIndex = 1;
        }

        List items = this.timeItems;
        // Redraws from items already loaded, without a new request.
        if (items != null && items.size() > 0) {
            this.updateTimeList();
        }

        // Stores an explicit false when the shared flag is missing, so the Boolean unboxing in the
        // next check cannot hit null.
        if (this.getData("id_del_all_refresh") == null) {
            this.setData("id_del_all_refresh", Boolean.FALSE);
        }

        // Another screen can set this flag to force a full reload here; it is cleared right after
        // the request starts so the reload runs once.
        if ((Boolean)this.getData("id_del_all_refresh")) {
            WaitDialogHelper.showWait(this.getActivity(), true, this.getString(StringIds.wait_message));
            this.requestSdPlaybackList(true, false);
            this.setData("id_del_all_refresh", Boolean.FALSE);
        }

        super.onResume();
    }

    /**
     * bindViews calls this with false, leaving both the row and its icon disabled.
     */
    protected void setNavEnabled(boolean enabled) {
        this.prevLayout.setEnabled(enabled);
        this.prevIcon.setEnabled(enabled);
    }

    /**
     * Turns an hour of the day into a 12-hour label. The value is first taken modulo 24, so 24
     * becomes 0. Examples: 12 gives "12:00 PM", 13 gives "01:00 PM", 0 gives "00:00 AM". A
     * negative input stays negative after % and gets null.
     */
    protected String formatHour(int hour) {
        hour %= 24;
        if (hour >= 12 && hour < 24) {
            if (hour == 12) {
                return String.format("%02d", hour) + ":00 PM";
            } else {
                int hour12 = hour - 12;
                return String.format("%02d", hour12) + ":00 PM";
            }
        } else if (hour >= 0 && hour < 12) {
            return String.format("%02d", hour) + ":00 AM";
        } else {
            return null;
        }
    }

    /**
     * Builds the label for the hour starting at hour. Example: "23" gives "11:00 PM", and 24 wraps
     * to "00:00 AM", so the result is "11:00 PM - 00:00 AM". A string that is not an integer makes
     * the parse throw and yields an empty string.
     */
    protected String formatTimeRange(String hour) {
        String result;
        try {
            result = this.formatHour(Integer.valueOf(hour)) + " - " + this.formatHour(Integer.valueOf(hour) + 1);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
            return result;
        }
    }

    /**
     * Builds the query for one page of video entries, 100 per page, and sends it through
     * playbackApi with the callback. With a null date no path is sent; otherwise the path is the
     * date prefixed with a slash.
     */
    protected void requestPlaybackPage(String date, int page, Callback callback) {
        HashMap params = new HashMap();
        params.put("type", "video");
        params.put("pagesize", 100);
        params.put("page", page);
        if (date != null) {
            params.put("path", "/" + date);
        }

        this.playbackApi.sendPtzPreset(params, callback);
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates the fragment. Request
     * callbacks hand their outcome here as a MessageType in obj, so list and dialog updates run on
     * this handler's thread. Only CONNECT_FAIL, SDREFRESHDATA, SDSHOWMORE and SDSHOWDATA act; the
     * other cases only log.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (!PlaybackTimeFragment.this.paused) {
                switch ((MessageType)message.obj) {
                    case CONNECT_SUCCESS:
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### Receive CONNECT_SUCCESS");
                        break;
                    case CONNECT_FAIL:
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### Receive CONNECT_FAIL");
                        // The wait dialog is closed before the failure dialog is shown.
                        WaitDialogHelper.showWait(PlaybackTimeFragment.this.getActivity(), false, "");
                        PlaybackTimeFragment.this.showDialog();
                        break;
                    case SDCARDFREESIZE:
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDFREESIZE = " + message.what);
                        break;
                    case SDCARDFULLSTATUS:
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDFULLSTATUS");
                        // Here what holds the full-status code, with 0 and 1 logged as stop and
                        // overwrite; these cases return directly instead of breaking.
                        switch (message.what) {
                            case 0:
                                TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### full stop");
                                return;
                            case 1:
                                TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### full overwrite");
                                return;
                            default:
                                return;
                        }
                    case SDCARDFORMATSTATUS:
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDFORMATSTATUS");
                        break;
                    case SDCARDISRECORDING:
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDISRECORDING");
                        break;
                    case SDCARDINVALID:
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDINVALID");
                        break;
                    case SDCARDOK:
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDOK");
                        break;
                    case SDCARDNEED_REINIT:
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDNEED_REINIT");
                        break;
                    case SDCARD_DELETE:
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARD_DELETE");
                        break;
                    case SDREFRESHDATA:
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### Receive SDREFRESHDATA");
                        PlaybackTimeFragment.this.updateTimeList();
                        WaitDialogHelper.showWait(PlaybackTimeFragment.this.getActivity(), false, "");
                        break;
                    case SDSHOWMORE:
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### Receive SDSHOWMORE");
                        // Fetches the next page and appends it; parseTimeListResponse has already
                        // advanced pageIndex.
                        PlaybackTimeFragment.this.requestSdPlaybackList(false, true);
                        break;
                    case SDSHOWDATA:
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "handleMessage", "Trace: ### Receive SDSHOWDATA");
                        PlaybackTimeFragment.this.updateTimeList();
                        WaitDialogHelper.showWait(PlaybackTimeFragment.this.getActivity(), false, "");
                }

            }
        }
    };

    /**
     * refresh picks which message ends the load, and append keeps the current items instead of
     * clearing them. The date comes from the fragment arguments and the page from pageIndex. A
     * non-200 sequence is posted as CONNECT_FAIL, while a null response is only logged.
     */
    protected void requestSdPlaybackList(boolean refresh, boolean append) {
        String date = this.getArguments().getString("date");
        TunnelSettings.logStageC(this.tag, "getSDPlaybackData", "Trace: date = " + date);
        this.requestPlaybackPage(date, this.pageIndex, new Callback() {
            @Override
            public void onResult(final Response response) {
                if (response != null) {
                    if (response.sequence != 200) {
                        TunnelSettings.logStageA(PlaybackTimeFragment.this.tag, "onCmdRcv", "Trace: response = " + response.sequence);
                        PlaybackTimeFragment.this.handler.sendMessage(PlaybackTimeFragment.this.handler.obtainMessage(1, MessageType.CONNECT_FAIL));
                    } else {
                        final Map result = (Map)response.payload;
                        
                        if (result != null) {
                            TunnelSettings.logStageC(PlaybackTimeFragment.this.tag, "onSDCardListener", "Trace: onSDPlaybackList ret = " + result);
                            // A first page or refresh replaces the list; a following page adds to
                            // it.
                            if (!append) {
                            	PlaybackTimeFragment.this.timeItems.clear();
                            }

                            PlaybackTimeFragment.this.parseTimeListResponse(result);
                        } else {
                            TunnelSettings.logStageC(PlaybackTimeFragment.this.tag, "onSDCardListener", "Trace: onSDPlaybackList ret = null");
                            // A 200 response without a payload ends paging.
                            PlaybackTimeFragment.this.hasMoreItems = false;
                        }

                        // More pages take priority over finishing, so a multi-page load shows the
                        // list only after its last page. Example: total_page 3 with pageIndex 1
                        // posts SDSHOWMORE for page 2, then for page 3, and the last page posts
                        // SDSHOWDATA because follow-up requests pass refresh as false.
                        if (PlaybackTimeFragment.this.hasMoreItems) {
                            PlaybackTimeFragment.this.handler.sendMessage(PlaybackTimeFragment.this.handler.obtainMessage(0, MessageType.SDSHOWMORE));
                        } else if (refresh) {
                            PlaybackTimeFragment.this.handler.sendMessage(PlaybackTimeFragment.this.handler.obtainMessage(0, MessageType.SDREFRESHDATA));
                        } else {
                            PlaybackTimeFragment.this.handler.sendMessage(PlaybackTimeFragment.this.handler.obtainMessage(0, MessageType.SDSHOWDATA));
                        }
                    }

                } else {
                    TunnelSettings.logStageB(PlaybackTimeFragment.this.tag, "onCmdRcv", "Error empty result (getSDCardTimeList)");
                }
            }
        });
    }

    
    /**
     * Reads total_page and the items string. When total_page is 0, nothing is added, and
     * hasMoreItems and pageIndex keep their values. Example: items "5|a:7|b" yields entries "5|a"
     * and "7|b", adding hours 5 and 7.
     */
    public void parseTimeListResponse(Map result) {
        int totalPages = Integer.valueOf((String)result.get("total_page")).intValue();
        if (totalPages != 0) {
            String items = (String)result.get("items");
            // Entries are separated by ':', the fields of an entry by '|'
            if (items.contains(":")) {
                String[] entries = items.split(":");
                for (String entry : entries) {
                    this.addTimeItems(entry.split("\\|"));
                }
            } else {
                // Without a colon the whole string is a single entry.
                this.addTimeItems(items.split("\\|"));
            }

            // Example: total_page 3 while pageIndex is 3 means this was the last page, so paging
            // stops and pageIndex goes back to 1.
            if (totalPages > this.pageIndex) {
                this.hasMoreItems = true;
                ++this.pageIndex;
            } else {
                this.hasMoreItems = false;
                this.pageIndex = 1;
            }
        }

    }

    /**
     * Finds every view, then colors the header, or hides it when the toolbar replaces it, and
     * installs all listeners before the first load. The load at the end comes after playbackApi is
     * looked up, since requestPlaybackPage uses it. Items kept from an earlier view are redrawn
     * without a request.
     */
    protected void bindViews(View rootView) {
        this.cameraData = (CameraData)this.getData("id_camera_data");
        this.emptyLayout = (LinearLayout) rootView.findViewById(ViewIds.empty_layout);
        this.settingLayout = (LinearLayout) rootView.findViewById(ViewIds.setting_layout);
        this.prevLayout = (LinearLayout) rootView.findViewById(ViewIds.prev_layout);
        this.prevIcon = (ImageView)rootView.findViewById(ViewIds.prev_icon);
        this.progressLayout = (LinearLayout) rootView.findViewById(ViewIds.progress_layout);
        this.timeListView = (ListView) rootView.findViewById(ViewIds.time_list);
        this.titleView = (TextView) rootView.findViewById(ViewIds.title_text);
        this.refreshButton = (ImageButton) rootView.findViewById(ViewIds.refresh_button);
        if (this.cameraData != null) {
            RelativeLayout headerLayout = (RelativeLayout)rootView.findViewById(ViewIds.header_layout);
            if (this.cameraData.hasCustomToolbar()) {
                // 8 is View.GONE.
                headerLayout.setVisibility(8);
            } else {
                headerLayout.setBackgroundColor(this.cameraData.getBackgroundColor());
            }
        }

        String title = this.getArguments().getString("title");
        this.titleView.setText(title);
        this.progressLayout.setVisibility(8);
        this.setNavEnabled(false);
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                WaitDialogHelper.showWait(PlaybackTimeFragment.this.getActivity(), true, PlaybackTimeFragment.this.getString(StringIds.wait_message));
                // A fling in progress is stopped before the list is reloaded.
                if (PlaybackTimeFragment.this.isScrolling) {
                    DeviceUtils.stopFling(PlaybackTimeFragment.this.timeListView);
                }

                PlaybackTimeFragment.this.requestSdPlaybackList(true, false);
            }
        });
        this.timeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                // 0 is SCROLL_STATE_IDLE and 2 is SCROLL_STATE_FLING; touch scrolling (1) leaves
                // the flag unchanged.
                if (scrollState == 0) {
                    PlaybackTimeFragment.this.isScrolling = false;
                } else if (scrollState == 2) {
                    PlaybackTimeFragment.this.isScrolling = true;
                }

            }
            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        this.timeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                try {
                    // position matches timeItems because the adapter wraps this same list. The
                    // clip list gets the date, the hour string and the formatted range as its
                    // title. Any exception is printed and the tap is ignored.
                    NumberedItem item = (NumberedItem)PlaybackTimeFragment.this.timeItems.get(position);
                    Fragment fragment = new PlaybackClipListFragment();
                    Bundle args = new Bundle();
                    args.putString("date", PlaybackTimeFragment.this.getArguments().getString("date"));
                    args.putString("time", item.number);
                    args.putString("title", PlaybackTimeFragment.this.formatTimeRange(item.number));
                    fragment.setArguments(args);
                    PlaybackTimeFragment.this.openFragment(fragment, "PlaybackClipList");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        this.settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                PlaybackSettingFragment fragment = new PlaybackSettingFragment();
                PlaybackTimeFragment.this.openFragment(fragment, "PlaybackSetting");
            }
        });
        this.prevLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
            }
        });

        // cameraData is dereferenced here without the null check used above, so the camera data
        // must be present when the view is built.
        cameraInfo = cameraData.getCameraInfo();

        cameraSettings = cameraData.getTunnelManager();
        playbackApi = ComponentRegistry.getInstance().get(cameraInfo.getDeviceKey());
        
        if (this.timeItems != null && this.timeItems.size() != 0) {
            this.updateTimeList();
        } else {
            WaitDialogHelper.showWait(this.getActivity(), true, this.getString(StringIds.wait_message));
            this.requestSdPlaybackList(false, false);
        }
    }

    /**
     * Sorts timeItems in place with Collections.sort, which needs its NumberedItem elements to be
     * mutually comparable, then sets a new adapter over the same list. With no items it still sets
     * an adapter over the empty list, so earlier rows are removed.
     */
    protected void updateTimeList() {
        if (this.timeItems.size() > 0) {
            this.emptyLayout.setVisibility(8);
            this.timeListView.setVisibility(0);
            if (this.isScrolling) {
                DeviceUtils.stopFling(this.timeListView);
            }

            Collections.sort(this.timeItems);

            TimeListAdapter adapter = new TimeListAdapter(this.timeItems);
            this.timeListView.setAdapter(adapter);
            TunnelSettings.logStageC(this.tag, "updateTimeList", "Trace: Get time list");
        } else {
            if (this.timeItems != null && this.timeItems.size() == 0) {
                TimeListAdapter emptyAdapter = new TimeListAdapter(this.timeItems);
                this.timeListView.setAdapter(emptyAdapter);
            } else {
                TunnelSettings.logStageC(this.tag, "updateTimeList", "Trace: Time list empty");
            }
        }

    }

    /**
     * Adapter over a list it does not copy, so it shows timeItems exactly as passed in. Each row
     * shows the formatted range for one hour, with its checkbox hidden.
     */
    public class TimeListAdapter extends BaseAdapter {
        List items;

        public TimeListAdapter(List items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long)position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Out-of-range positions give null.
            if (this.items.size() <= position) {
                return null;
            } else {
                NumberedItem item = (NumberedItem)this.items.get(position);
                // A new row view is inflated once, with its title and checkbox kept in a
                // SimpleRowHolder tag. A recycled view only gets its title reset, because its
                // checkbox is already hidden.
                if (convertView == null) {
                    convertView = LayoutInflater.from(PlaybackTimeFragment.this.getActivity()).inflate(LayoutIds.playback_time_item, (ViewGroup)null);
                    TextView itemTitle = (TextView) convertView.findViewById(ViewIds.item_title);
                    CheckBox itemCheckBox = (CheckBox) convertView.findViewById(ViewIds.item_checkbox);
                    itemTitle.setText(PlaybackTimeFragment.this.formatTimeRange(item.number));
                    itemCheckBox.setVisibility(8);
                    SimpleRowHolder holder = new SimpleRowHolder();
                    holder.titleView = itemTitle;
                    holder.checkBox = itemCheckBox;
                    convertView.setTag(holder);
                } else {
                    ((SimpleRowHolder)convertView.getTag()).titleView.setText(PlaybackTimeFragment.this.formatTimeRange(item.number));
                }

                return convertView;
            }
        }
    }
}
