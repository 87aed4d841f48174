/*
 * Shows a vertical, scrollable timeline of recorded spans and event spots for one device id, with
 * a fixed cursor, a preview image panel and four scale buttons. loadTimeline or restoreLayout
 * pulls timelines and events from timelineData.target. setTimeRange then picks a calendar range
 * around playPointTime, and updateData or restoreEventData turns times into pixel rows (TimeSpan,
 * TrackedFrame) for TimelineView. Each scroll starts a polling runnable that waits for the scroll
 * to stop and converts the scroll Y into a play time. It then either asks the host handler for a
 * new range or snaps to the nearest spot and fetches a preview. MessageHandler applies spot
 * touches, preview images and clip opening on the UI thread; setHandler must be called before any
 * method that sends to handler.
 */
package com.drarano.mydlink.timeline;

import app.dialog.CustomDialog;
import app.download.DownloadParams;
import app.download.BitmapCallback;
import app.download.SnapshotImageFetcher;
import eventdb.EventItem;
import eventdb.TimelineItem;
import app.host.HostActivity;
import app.log.AppLog;
import app.media.BoundedLinearLayout;
import app.media.DurationSplitter;
import app.media.EditableValue;
import app.media.MovableImageView;
import app.media.TrackedFrame;
import app.media.VideoTimeView;
import app.model.SessionRecord;
import app.res3.ColorIds;
import app.res3.DrawableRes;
import app.res3.LayoutRes;
import app.res3.StringRes;
import res.ViewIds;
import app.sylelix.ui.NvrShowClip;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TimelineViewGroup extends RelativeLayout {

    String TAG = "TimelineViewGroup";
    Context context;
    /**
     * Positions the cursor once the layout has real sizes; onLayout posts to it whenever the
     * layout changes.
     */
    private LinePositionHandler linePositionHandler = new LinePositionHandler();
    BoundedLinearLayout boundedLayout;
    MovableImageView cursorView;
    TimelineView timelineView;
    ScrollView scrollView;
    RelativeLayout timelineContainer;
    /**
     * Holds source (the download session), target (the store with open, getTimelines, queryEvents
     * and close), text (the id string used for store queries), number (returned by getMydlinkID)
     * and dirty (passed to open).
     */
    EditableValue timelineData;
    ScrollListener scrollListener;
    VideoTimeView videoTimeView;
    SnapshotImageFetcher snapshotFetcher;
    float scaleFactor;
    /**
     * Total scrollable content height in pixels, always derived as (timeScaleCount + 11) *
     * timelineView.rowStep.
     */
    int lineHeight;

    List pendingEvents;

    /**
     * Only used in init: 18 * 25 gives an initial cursor y offset of 450 px until
     * LinePositionHandler measures the real one.
     */
    final int rowOffset = 18;
    /**
     * Largest vertical pixel distance between the cursor and a spot centre at which findNearSpot
     * still counts the spot as hit.
     */
    final int nearSpotRange = 150;
    /**
     * Caps on timeScaleCount, each 1440: maxDayRange is applied for scale 34, maxWeekRange for 32
     * and maxMonthRange for 33.
     */
    final long maxDayRange = 24 * 60;
    final long maxWeekRange = 24 * 60;
    final long maxMonthRange = 24 * 60;
    final int spotSize = 75 * 2 + 3;
    /**
     * Half the side of the square hit box set on each TrackedFrame, so every box is 150 px wide
     * around its centre.
     */
    final int spotHalfSize = 75;

    /**
     * Bottom (earliest) end of the visible range; rows run downward from endCalendar at row 5
     * toward earlier times.
     */
    Calendar startCalendar;
    Calendar endCalendar;
    /**
     * Row count of the visible range for the current scale, computed by computeTimeScaleCount; it
     * sizes the content and the scroll clamps.
     */
    Long timeScaleCount;
    /**
     * Host handler that receives messages 105 (with a bundle of MydlinkID, StartTime and EndTime),
     * 107, 200 and 103 (with a fragment); it is used without null checks.
     */
    Handler handler;
    public List eventItems;
    List timelineItems;
    /**
     * Event spots with pixel centres and bounds, rebuilt by updateData and appended to by
     * restoreEventData.
     */
    List trackedFrames;
    /**
     * Recorded spans with top and bottom positions that are handed to TimelineView.
     */
    List timeSpans;

    /**
     * Cursor offset inside timelineContainer: adding y to the scroll Y gives the content y under
     * the cursor, which is how computePlayTime, findNearSpot and computeScrollY line up time with
     * the cursor.
     */
    PointF scrollOffset;
    int previousScaleType;
    // 31: 1 day per row, 32: 1 hour, 33: 10 minutes, 34: 10 seconds
    int scaleType;

    /**
     * The four scale ImageViews; their view ids equal the scale values 31 to 34, so a clicked view
     * id can be compared with or assigned to scaleType directly.
     */
    List scaleButtons;
    ImageView dayButton;
    ImageView weekButton;
    ImageView monthButton;
    ImageView yearButton;
    MessageHandler messageHandler;
    TimeScaleListener timeScaleListener;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());
    SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss a", Locale.getDefault());
    BitmapCallback bitmapCallback;
    /**
     * Last spot chosen by findNearSpot; read only while spotFound is true.
     */
    TrackedFrame nearestSpot;
    /**
     * Epoch milliseconds under the cursor; 0 means unset, and refresh and refreshTimeline then
     * replace it with enterTime.
     */
    long playPointTime;
    /**
     * Earliest date the date picker allows, when later than the plan's 7 or 30 day limit.
     */
    long subscribeTime;
    /**
     * Polling makes a check every 50 ms, up to 20 times, so about one second of continuous motion
     * is tracked before polling gives up.
     */
    int scrollDelay = 50;
    int scrollRetries = 20;
    boolean spotFound;
    /**
     * Gate for opening a clip on image touch (message 104): each image update sets it true, and it
     * is set false when the over-recording image is shown.
     */
    boolean touchEnabled = false; 
    public AsyncTask  asyncTask = null;
    /**
     * Scroll Y seen on the previous polling tick; restoreLayout also seeds it from layout.zoom,
     * and getScrollPos returns it.
     */
    int scrollPos;
    // true if the scroller is currently moving, false otherwise;
    boolean scrolling ;
    /**
     * Set by updateScrollSize; the first stop afterwards clears it and may snap to computeScrollY.
     */
    boolean scrollSettling ;
    boolean queryEnabled = true;
    /** Trim is offered everywhere, or only with the cursor inside a recorded span. */
    public boolean trimAlwaysEnabled;
    public boolean trimEnabled;
    /**
     * Time window last requested from the host; a stop with play time outside it triggers a new
     * request instead of a spot search.
     */
    long windowStart = 0;
    long windowEnd = 0;
    /**
     * 1 marks that findNearSpot started its own snap scroll, so the stop that follows only updates
     * cursor visibility instead of searching again.
     */
    int scrollState;
    Runnable scrollRunnable;
    /**
     * Plan code that picks a 7 or 30 day date picker range in updateDatePicker.
     */
    int planType = 0;


    /**
     * Long epoch times merged by setEventQuotaFullTime; loadEvents marks an event valid only if it
     * falls after one of these in the same half-day.
     */
    List quotaFullTimes = new ArrayList();
    DatePicker datePicker;
    CustomDialog datePickerDialog;
    View datePickerView;
    /**
     * Newest time the timeline can show and the end of every default or clamped window; it is set
     * at construction unless setEnterTime changes it.
     */
    long enterTime = 0;
    /**
     * When true, the next refreshTimeline runs updateScrollSize and returns early, then clears the
     * flag.
     */
    boolean needsRedraw = false;
    /**
     * Set by pause and cleared by setData and loadTimeline; while true, the scroll listener starts
     * no polling and a running poll stops rescheduling.
     */
    boolean detached;
    /**
     * One-shot scroll target applied by the scroll listener on the next scroll change.
     */
    boolean pendingScroll;
    int pendingScrollY;
    /**
     * Set on every scroll change; while true updateScrollSize does not jump the scroll view, and a
     * range request clears it again.
     */
    boolean userScrolled = false;

    public TimelineViewGroup(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    /**
     * Builds the whole view tree and all state; a null context returns at once and leaves every
     * field unset, so every later call would fail.
     */
    private void init(Context context) {
        if(context ==null)
            return;


        timeScaleCount =0L;
        scrollListener = new ScrollListener();
        pendingScroll = false;
        pendingScrollY = 0;
        scrollSettling = false;
        scaleFactor = 0.0f;
        spotFound = false;
        detached = false;
        timelineData = new EditableValue();
        lineHeight = 1500;
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        scrollState = 0;
        scrolling = false;
        anchorX = -1;
        this.context = context;
        pendingEvents = new ArrayList();
        trackedFrames = new ArrayList();
        timeSpans = new ArrayList();
        scrollOffset = new PointF();
        // Placeholder cursor offset of 450 px, used until LinePositionHandler computes the real
        // one from the video time view.
        scrollOffset.set(0.0f, rowOffset * 25.0f);

        // Starts at 33 (10-minute rows), which matches the focused drawable given to monthButton
        // below.
        scaleType = 33;
        scaleButtons = new ArrayList();
        messageHandler = new MessageHandler(this);
        timeScaleListener = new TimeScaleListener();

        if(enterTime==0)
            enterTime = System.currentTimeMillis();

        // Polling loop: each tick compares the current scroll Y with the previous sample, and
        // equality means the scroll has stopped.
        scrollRunnable = new Runnable() {
            @Override
            public void run() {

                int y = scrollView.getScrollY();
                
                int differenceY = Math.abs(y - scrollPos);
                // Decrements the shared counter on every tick; startScrollTimer and each stop
                // reset it to 20.
                int  retries = --scrollRetries;
                //We have stopped
                if (differenceY == 0){
                    startCalendar.getTimeInMillis();
                    startCalendar.getTime();
                    endCalendar.getTimeInMillis();
                    endCalendar.getTime();
                    

                    // The first stop after updateScrollSize snaps to computeScrollY and skips the
                    // query and spot search, but only if it stopped at exactly that pixel value;
                    // otherwise it falls through to normal handling.
                    if(scrollSettling){
                        scrollSettling = false;
                        //Calculate newPosition 
                        int newYPosition = computeScrollY();
                        AppLog.info(TAG, "scrollerTask", ">>>>>>>>>>>>Scroller Stop at "+y);
                        if(y==23890){
                            AppLog.info(TAG, "scrollerTask", ">>>>>>>>>>>>newScrollYPosition() "+newYPosition);
							scrollView.scrollTo(0,newYPosition);
                            scrollRetries = 20;
                            playPointTime = computePlayTime(scaleType);
                            scrolling = false;
                            return;
                        }
                    }
                    scrollRetries = 20;
                    AppLog.info(TAG, "scrollerTask", "================>Scroller Stop at "+scrollView.getScrollY());

                    // Converts the stopped scroll Y into epoch milliseconds at the cursor for the
                    // current scale.
                    playPointTime = computePlayTime(scaleType);
                    AppLog.info(TAG, "scrollerTask", timeFormat.format(new Date(playPointTime)));
                    // scrolling is still true during a poll started by the listener;
                    // stopScrollTimer and pause clear it, and then no range query is made.
                    if(queryEnabled && scrolling) {

                        //check time range
                        if (windowStart > playPointTime || windowEnd < playPointTime) {

                            // An id of 0 means no device number is set; then no request is sent,
                            // but polling still ends and no spot search runs.
                            if (getMydlinkID() != 0) {

                                // Half windows around the play time: scale 32 gives 8 h each side,
                                // 33 gives 80 min and 34 gives 80 s; any other scale is forced to
                                // 33. For example, a play time 1 h before enterTime at scale 33
                                // gives start = enterTime - 2 h 20 min and end = enterTime + 20
                                // min, which is then clamped to enterTime.
                                long startTime = 0;
                                long endTime = enterTime;

                                if(scaleType==32){
                                    startTime = playPointTime - 28800000;
                                    endTime = playPointTime + 28800000;
                                }
                                else if(scaleType==33){
                                    startTime = playPointTime - 4800000;
                                    endTime = playPointTime + 4800000;
                                }
                                else if(scaleType==34){
                                    startTime = playPointTime - 80000;
                                    endTime = playPointTime + 80000;

                                }
                                else{
                                    scaleType = 33;
                                    startTime = playPointTime - 4800000;
                                    endTime = playPointTime + 4800000;

                                }

                                if(endTime>enterTime)
                                {
                                    endTime = enterTime;

                                }

                                // Same three keys as refresh and the date picker, so the host
                                // reads every range request the same way.
                                Bundle bundle = new Bundle();
                                bundle.putString("MydlinkID", String.valueOf(getMydlinkID()));
                                bundle.putLong("StartTime", startTime);
                                bundle.putLong("EndTime", endTime);

                                timelineData.target.getTimelines(String.valueOf(getMydlinkID()), startTime, endTime, false);
                                timelineData.target.queryEvents(String.valueOf(getMydlinkID()), startTime, endTime, false);

                                // If the play time is earlier than the visible range, the next
                                // refreshTimeline must recompute the content size and scroll
                                // position.
                                if(playPointTime<startCalendar.getTimeInMillis()){
                                    needsRedraw =true;

                                }

                                // Records the requested window so that later stops inside it snap
                                // to spots instead of querying again.
                                windowStart = startTime;
                                windowEnd = endTime;
                                userScrolled = false;
                                // query event items for the new range
                                Message message = Message.obtain(null, 105);
                                message.setData(bundle);
                                handler.sendMessage(message);
                            }
                            scrolling = false;
                            return;
                        }

                    }
                    // Play time is inside the current window: search for the nearest spot, then
                    // notify the host with 200.
                    AppLog.info(TAG, "scrollerTask", "playpointtime (findNearSpot)" + timeFormat.format(new Date(playPointTime)));
                    queryEnabled = true;
                    findNearSpot();
                    Message m = Message.obtain(null, 200);
                    handler.sendMessage(m);
                    scrolling = false;
                    return;
                }

                //if we are scrolling and retries remaining, retry;
                if (scrolling && retries > 0 && !detached) {
                    scrollPos = scrollView.getScrollY();
                    postDelayed(scrollRunnable, scrollDelay);
                } else {
                    scrolling = false;
                    scrollRetries = 20;
                }

            }
        };


        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


        LinearLayout layout = new LinearLayout(context);
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // No view in this tree has id 99, so the BELOW rule has nothing to attach to among this
        // layout's siblings.
        relParams.addRule(BELOW, 99);
        layout.setLayoutParams(relParams);


        RelativeLayout layout1 = new RelativeLayout(context);

        layoutParam.weight = 1;
        layout1.setLayoutParams(layoutParam);
        // Left panel holding the scale buttons and the video time view; LinearLayout weights 1
        // here and 2.5 on timelineContainer share the row.
        layout1.setId(91);

        timelineView = new TimelineView(context);
        // Fixed 550 by 325000 px view; the height actually used is limited through
        // boundedLayout.setBounds and setViewport with lineHeight.
        timelineView.setLayoutParams(new RelativeLayout.LayoutParams(550, 325000));

        LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        boundedLayout = new BoundedLinearLayout(context);
        boundedLayout.setLayoutParams(layoutParam2);
        boundedLayout.addView(timelineView);

        param1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        scrollView = new ScrollView(context);
        scrollView.setLayoutParams(param1);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(boundedLayout);
        scrollView.setId(11);
        // Makes the content fill the viewport even when lineHeight is shorter than the scroll
        // view.
        scrollView.setFillViewport(true);

        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cursorView =  new MovableImageView(context, null);
        cursorView .setLayoutParams(lp4);
        cursorView.setImageResource(DrawableRes.line_cursor);
        // Cursor stays hidden until the first scroll change or a 201 message shows it.
        cursorView.setVisibility(View.INVISIBLE);

        layoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParam.weight = 2.5f;

        // Holds the scroll view with the cursor overlaid on it; the cursor does not scroll, so
        // scrollOffset maps it onto content rows.
        timelineContainer = new RelativeLayout(context);
        timelineContainer.setLayoutParams(layoutParam);
        timelineContainer.addView(scrollView);
        timelineContainer.addView(cursorView);
        timelineContainer.setId(92);


        param1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // RelativeLayout rules only match siblings, so id 92 here resolves to buttonsContainer
        // inside layout1, placing the time view 50 px below the buttons.
        param1.addRule(RelativeLayout.ALIGN_LEFT, 92);
        param1.addRule(RelativeLayout.BELOW, 92);
        param1.setMargins(10, 50, 0, 0);
        videoTimeView = new VideoTimeView(context);
        videoTimeView.setLayoutParams(param1);
        videoTimeView.setId(22);
        // The time view sends its touch messages (such as 104) to messageHandler.
        videoTimeView.setHandler(messageHandler);

        LinearLayout buttonsContainer = new LinearLayout(context);
        param1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param1.setMargins(0,150,0,0);
        buttonsContainer.setLayoutParams(param1);
        buttonsContainer.setId(92);

        LinearLayout.LayoutParams buttonLayoutparam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonLayoutparam.weight = 1;

        dayButton = new ImageView(context);
        dayButton.setLayoutParams(buttonLayoutparam);
        // Each button id equals its scale value (31 day, 32 hour, 33 ten minutes, 34 ten seconds),
        // which TimeScaleListener relies on.
        dayButton.setId(31);
        dayButton.setOnClickListener(timeScaleListener);
        dayButton.setImageResource(DrawableRes.btn_day);


        weekButton = new ImageView(context);
        weekButton.setLayoutParams(buttonLayoutparam);
        weekButton.setId(32);
        weekButton.setOnClickListener(timeScaleListener);
        weekButton.setImageResource(DrawableRes.btn_week_hover);

        monthButton = new ImageView(context);
        monthButton.setLayoutParams(buttonLayoutparam);
        monthButton.setId(33);
        monthButton.setOnClickListener(timeScaleListener);
        monthButton.setImageResource(DrawableRes.btn_month_focus);


        yearButton = new ImageView(context);
        yearButton.setLayoutParams(buttonLayoutparam);
        yearButton.setId(34);
        yearButton.setOnClickListener(timeScaleListener);
        yearButton.setImageResource(DrawableRes.btn_year_hover);

        scaleButtons.add(dayButton);
        scaleButtons.add(weekButton);
        scaleButtons.add(monthButton);
        scaleButtons.add(yearButton);

        buttonsContainer.addView(dayButton);
        buttonsContainer.addView(weekButton);
        buttonsContainer.addView(monthButton);
        buttonsContainer.addView(yearButton);

        layout1.addView(buttonsContainer);
        layout1.addView(videoTimeView);


        layout.addView(layout1);
        layout.addView(timelineContainer);
       	// Clears any children before adding the single built layout.
       	removeAllViews();
       addView(layout);

        layout1.setBackgroundColor(getResources().getColor(ColorIds.timeline_background));
        timelineContainer.setBackgroundColor(getResources().getColor(ColorIds.timeline_background));

        timelineView.setHandler(messageHandler);



        // Every scroll of the timeline reaches ScrollListener; pause removes this registration.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        
        datePickerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutRes.date_picker_dialog, null);
        datePicker = (DatePicker)datePickerView.findViewById(ViewIds.date_picker);

        datePicker.setCalendarViewShown(false);

        // The context must be a HostActivity or this cast throws; the dialog is built once and
        // reused, with DatePickerListener handling its buttons.
        datePickerDialog = ((HostActivity) this.context).createDialog(datePickerView,getResources().getString(StringRes.date_picker_title),getResources().getString(StringRes.date_picker_ok),getResources().getString(StringRes.date_picker_cancel), new DatePickerListener(),true);

    }


    /**
     * Sets the newest visible time; call it before refresh, loadTimeline or the range methods,
     * since they all measure from enterTime.
     */
    public void setEnterTime(long t){
        enterTime = t;
    }

    /**
     * Asks the host for the last 9600000 ms (160 minutes) ending at enterTime and records that as
     * the current window; setHandler must have been called first.
     */
    public void refresh(){
        AppLog.info(TAG, "refresh", "----------TimelineViewGroup------refresh() ");
        long startTime;
        long endTime;
        windowEnd = enterTime;
        startTime = windowEnd - 9600000;
        windowStart = startTime;
        endTime =  windowEnd;

        if(playPointTime==0)
            playPointTime = enterTime;


        Bundle bundle = new Bundle();
        bundle.putString("MydlinkID", String.valueOf(getMydlinkID()));
        bundle.putLong("StartTime", startTime);
        bundle.putLong("EndTime", endTime);
        Message message = Message.obtain(null, 105);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Clears frames and spans, rebuilds the default 160 minute range, then refreshTimeline
     * recentres on playPointTime. If rowStep were 100 and timeScaleCount 16, the content height
     * would be (16 + 11) * 100 = 2700 px.
     */
    public void resetTimeline(){
        AppLog.info(TAG, "resetTimeline", "----------TimelineViewGroup------resetTimeline() ");
        timeScaleCount =0L;
        cursorView.setVisibility(View.INVISIBLE);
        videoTimeView.setVideoImage(null);
        if (trackedFrames != null)
            trackedFrames.clear();

        if (timelineItems != null)
            timelineItems.clear();

        // restoreEventData appends to trackedFrames, so the list is cleared just above before this
        // call.
        restoreDefaultRange();

        timelineView.setData(trackedFrames, timeSpans);
        timelineView.setTimeRange(startCalendar, endCalendar, scaleType);
        timelineView.hourOffset = timeScaleCount;
        windowStart = startCalendar.getTimeInMillis();
        windowEnd = endCalendar.getTimeInMillis();


        refreshTimeline();
        lineHeight = (int) (((timeScaleCount + 11) * (timelineView.rowStep )));
        boundedLayout.setBounds(0, 0, scrollView.getWidth(), lineHeight);
        timelineView.setViewport(0, 0, scrollView.getWidth(), lineHeight, scrollView.getHeight());
        timelineView.invalidate();


    }



    //restore to an old layout
    public void restoreLayout(TimelineLayout layout) {

        // Layout field mapping: endRow is the scale (0 becomes 33), zoom is the scroll position (0
        // or less becomes five rows), startTime is the play point, startRow is the id number, and
        // endTime and duration are passed as the range start and end.
        if (layout.endRow == 0) {
            layout.endRow = 33;
        }
        if (layout.zoom <= 0.0f) {
            layout.zoom = timelineView.rowStep * 5;
        }

        if(layout.startTime>0){
            playPointTime = layout.startTime;
            videoTimeView.setVideoTime(playPointTime);
        }

        timelineData.setNumber(layout.startRow);

        // Store calls use timelineData.text, which this method does not set; setData and an
        // earlier loadTimeline provide target and text.
        timelineData.target.open(timelineData.text, timelineData.dirty);

        timelineItems = timelineData.target.getTimelines(timelineData.text, 0L, 0L, false);
        // Saved segments take priority; the store is only queried for events when the layout has
        // none.
        if(layout.segments!=null&& layout.segments.size()>0)
            eventItems = layout.segments;
        else {
            eventItems = loadEvents(timelineData.text);
        }

        timelineData.target.close(timelineData.text);
        previousScaleType = layout.endRow;
        scaleType = layout.endRow;
        scrollPos = (int) (layout.zoom);
        updateScaleButtons();


        // The range is restored from layout.endTime as start and layout.duration as end, then
        // handed to the view with updateScrollSize repositioning.
        restoreEventData(layout.endTime, layout.duration);

        timelineView.setData(trackedFrames, timeSpans);
        timelineView.setTimeRange(startCalendar, endCalendar, scaleType);
        timelineView.hourOffset = timeScaleCount;
        updateScrollSize();

    }

    /**
     * Copies source, target and dirty only, leaving text and number as they were; null data or a
     * null part is ignored without notice.
     */
    public void setData(EditableValue data) {
        if (isDataValid(data)) {
            timelineData.source = data.source;
            timelineData.target = data.target;
            timelineData.dirty = data.dirty;
            AppLog.info(TAG, "setData", "----------------setData(TLData ctrl) ");
            detached = false;
        }
    }

    private boolean isDataValid(EditableValue data) {
        return data != null && data.source != null && data.target != null;
    }



    /**
     * Runs on every scroll change: moves the cursor, applies a pending target once, clamps the
     * cursor to the drawn rows and starts polling if it is not already running.
     */
    private class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
        @Override
        public void onScrollChanged() {

            userScrolled = true;

            cursorView.setVisibility(View.VISIBLE);
            cursorView.moveBy((int)scrollOffset.x, (int)scrollOffset.y);


            if(pendingScroll){
                pendingScroll = false;
                float epsilon = Math.abs(pendingScrollY - scrollView.getScaleY());
                if(!(epsilon < 2)){
                    scrollView.smoothScrollTo(0,pendingScrollY);
                }
            }

            // keep the cursor within the drawn rows
            if(scrollView.getScrollY()+scrollOffset.y<timelineView.rowStep*4.5){
                scrollView.smoothScrollTo(0,(int)((timelineView.rowStep*4.5) - scrollOffset.y));
           }
           else if (scrollView.getScrollY() + scrollOffset.y >(timeScaleCount+5+.5) * timelineView.rowStep) {
                scrollView.smoothScrollTo(0, (int)((timeScaleCount+5+.5) * timelineView.rowStep - scrollOffset.y));
            }

            // Only one polling loop runs at a time, since scrolling stays true until the loop
            // ends.
            if(!scrolling) {
                if (!detached)
                    startScrollTimer();
            }


        }


    }



    /***** Positioning Handler *****/
    class LinePositionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            RelativeLayout.LayoutParams cParams = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
            scrollOffset.x = timelineContainer.getWidth()*0.2f - cursorView.getWidth()/2;

            Bitmap bitmap = videoTimeView.getBackgroundBitmap();
            if(bitmap!=null){
                scrollOffset.y = videoTimeView.getTop()+bitmap.getHeight()/2 - cursorView.getHeight()/2 - 5;
            }
            cParams.setMargins((int)scrollOffset.x, (int)scrollOffset.y, 0, 0);
            cursorView.setLayoutParams(cParams);

            cursorView.invalidate();
            super.handleMessage(msg);
        }
    }

    /**
     * Recomputes the content height, then asks for a scroll to the play time; the jump happens now
     * only if the user has not scrolled, otherwise the scroll listener applies it.
     */
    private void updateScrollSize() {
        lineHeight = (timeScaleCount.intValue() + 11) * timelineView.rowStep;
        boundedLayout.setBounds(0, 0, scrollView.getWidth(), lineHeight);
        timelineView.setViewport(0, 0, scrollView.getWidth(), lineHeight, scrollView.getHeight());
        timelineView.invalidate();
        scrollSettling = true;
        pendingScroll = true;
        pendingScrollY = computeScrollY();
        if (!userScrolled) {
            scrollView.scrollTo(0, pendingScrollY);
        }
        AppLog.info(TAG, "updateScrollSize", "----------------updateScrollSize   w=" + scrollView.getWidth() + "  H=" + lineHeight);
    }

    /**
     * Walks down from the range end one row interval at a time until the row holding playPointTime
     * is found. At scale 33 with end 12:00 and play 11:35, rows ending 12:00 and 11:50 miss and i
     * = 2 (ending 11:40) hits, giving 7 * rowStep - scrollOffset.y. It returns 0 if no row holds
     * the time.
     */
    private int computeScrollY() {
        long start = 0;
        long end = 0;
        long time = 0;
        long interval = 0;
        int pos = 0;
        int index = 0;
        end = endCalendar.getTimeInMillis();
        start = startCalendar.getTimeInMillis();
        time = playPointTime;

        switch (scaleType) {
            case 31:
                interval = 86400000;
                break;
            case 32:
                interval = 3600000;
                break;
            case 33:
                interval = 600000;
                break;
            case 34:
                interval = 10000;
                break;
            default:
                // Any other scale uses 1 ms rows, so nCount becomes the range length in
                // milliseconds.
                interval = 1;
                break;
        }
        int nCount = (int) ((end - start) / interval) + 1;
        for(int i=0;i<nCount;i++){

            if (time <= end && time>=end-interval) {
                AppLog.debug(TAG, "newScrollYPosition", "playpointtime " + timeFormat.format(new Date(time)));
                AppLog.debug(TAG, "newScrollYPosition", "endTime " + timeFormat.format(new Date(end)));
                AppLog.debug(TAG, "newScrollYPosition", "endTime-interval " + timeFormat.format(new Date(end-interval)));

                // Row 5 is the top of drawn time; the integer division adds one extra row only
                // when the time sits exactly on the row's lower edge. scrollOffset.y is subtracted
                // so the cursor, not the viewport top, lands on the row.
                pos = (int) (timelineView.rowStep*(5+i)+((end - time) / interval) * (timelineView.rowStep));
                pos -= scrollOffset.y;
                index = i;
                break;
            }
            end -= interval;
        }

        AppLog.info(TAG, "newScrollYPosition"," playPointTime "+timeFormat.format(new Date(time))+" posy "+pos+" interval "+index);
        return pos;
    }


    /**
     * Fills spans and spots for an explicit range. Interval is half a row (for example, 5 min at
     * scale 33 with its 10 minute rows), so spots advance half a row per interval. Spans here
     * store row indexes offset by 5, not pixels as in updateData.
     */
    private void restoreEventData(long startTime, long endTime) {
        long interval = 0;
        // scaleType must be 31 to 34 here; otherwise interval stays 0 and the nCount division
        // throws ArithmeticException.
        switch (scaleType) {
            case 31:
                interval = 43200000;
                break;
            case 32:
                interval = 1800000;
                break;
            case 33:
                interval = 300000;
                break;
            case 34:
                interval = 5000;
                break;
        }

        startCalendar.setTimeInMillis(startTime);
        endCalendar.setTimeInMillis(endTime);

        computeTimeScaleCount();
        int nCount = (int) ((endTime - startTime) / interval) + 1;
        
        AppLog.info(TAG, "restoreVideoEventData", "==================restoreVideoEventData=========================================");
        AppLog.info(TAG, "restoreVideoEventData", "nCount " + nCount + "  mTimeScalecount " + timeScaleCount);
        AppLog.info(TAG, "restoreVideoEventData", "================================================================================");


        if (timelineItems != null) {
            if (timeSpans == null) {
                timeSpans = new ArrayList();
            } else {
                timeSpans.clear();
            }

            for (int i = 0; i < timelineItems.size(); i++) {
                TimeSpan span = new TimeSpan();
                TimelineItem item = (TimelineItem) timelineItems.get(i);
                span.setStart(item.getStartTime());
                span.setEnd(item.getEndTime());

                long time = endTime;

                // Steps back two intervals (one row) per j; the last row whose block holds the
                // span's start or end becomes its top or bottom index.
                for (int j = 0; j < nCount; j++) {

                    if (item.getStartTime() <= time && item.getStartTime() >= (time - interval*2)) {
                        span.top = j;
                    }
                    if (item.getEndTime() <= time && item.getEndTime() >= (time - interval*2)) {
                        span.bottom = j;
                    }
                    time -= interval * 2;
                }
                span.top += 5;
                span.bottom += 5;
                timeSpans.add(span);
            }
        }



        // The first spot row starts 5 rows down, matching the five-row header that computeScrollY
        // and computePlayTime assume.
        float baseDrawY = timelineView.rowStep * 5;

        for (int i = 0; i < nCount; i++) {
            TrackedFrame frame = new TrackedFrame();

            // eventItems must be non-null here; every event whose start lies in this interval
            // joins the same frame.
            for (int j = 0; j < eventItems.size(); j++) {
                SessionRecord info = ((EventItem)eventItems.get(j)).getDeviceInfo();

                if(info!=null) {
                    long time = info.getStartTime();
                    if (time <= endTime && time >= (endTime - interval)) {
                        frame.entries.add((EventItem)eventItems.get(j));
                    }
                }
            }
            endTime -= interval;
            if (frame.entries.size() > 0) {
                frame.center.x = timelineView.originX;
                frame.center.y = baseDrawY;
                frame.bounds.set(frame.center.x - spotHalfSize, frame.center.y - spotHalfSize, frame.center.x + spotHalfSize, frame.center.y + spotHalfSize);
                // Only intervals that hold events produce a frame, but baseDrawY still advances so
                // positions stay tied to time.
                trackedFrames.add(frame);
            }
            baseDrawY += (timelineView.rowStep / 2 );
        }
    }


    /**
     * Queries all events for the id and marks each one valid only if isAfterQuotaFull holds, so
     * with no quota times every event is invalid. A null query result becomes an empty list. Each
     * event's device info must be non-null.
     */
    private List loadEvents(String aMydlinkId) {
        List events = timelineData.target.queryEvents(aMydlinkId, 0L, 0L, false);

        if(events==null)
            events = new ArrayList();
        else{
            for(int i=0;i<events.size();i++){
                EventItem item = (EventItem)events.get(i);
                long itemStartTime = item.getDeviceInfo().getStartTime();
                boolean validEntry = isAfterQuotaFull(itemStartTime);
                item.setValid(validEntry);
            }
        }


        return events;
    }


    public void setSubscribTime(long time){
        subscribeTime = time;
    }





    /**
     * Returns 0 when no data is held, which the range request code treats as no device.
     */
    public int getMydlinkID() {
        if (timelineData != null)
            return timelineData.getNumber();
        return 0;
    }

    /**
     * Returns true only if some quota time lies in the same half-day as time and time is strictly
     * later. For example, quota 09:15 with an event at 11:00 the same day gives true, while events
     * at 13:00 or 09:00 give false.
     */
    private boolean isAfterQuotaFull(long time){

        for(int i=0;i<quotaFullTimes.size();i++) {
            long quotaTime = ((Long) quotaFullTimes.get(i)).longValue();
            long q = truncateToHour(quotaTime);
            if (q == truncateToHour(time) && time > quotaTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters: the range is set first, then buttons and data are rebuilt for it, pushed to
     * the view, and the host is notified before the size and position are recomputed.
     */
    public void refreshTimeline() {
        if(playPointTime==0){
            playPointTime = enterTime;

        }
          // setTimeRange writes the startCalendar and endCalendar fields itself and only reads its
          // calendar arguments, so their order does not affect the result.
          setTimeRange(endCalendar,startCalendar,playPointTime);
        updateScaleButtons();
        updateData();
        timelineView.setData(trackedFrames, timeSpans);
        timelineView.setTimeRange(startCalendar, endCalendar, scaleType);
        timelineView.hourOffset = timeScaleCount;

        Message message = Message.obtain(null, 200);
        handler.sendMessage(message);



        if (timeScaleCount != null) {
            // A pending redraw recomputes the size and scrolls to the play time, skipping the
            // plain resize below.
            if(needsRedraw){
                updateScrollSize();
                needsRedraw = false;
                return;
            }

            lineHeight = (int) (((timeScaleCount + 11) * (timelineView.rowStep )));
            boundedLayout.setBounds(0, 0, scrollView.getWidth(), lineHeight);
            timelineView.setViewport(0, 0, scrollView.getWidth(), lineHeight, scrollView.getHeight());
            timelineView.invalidate();

            // When the range ends before enterTime, the view was recentred into the past, so the
            // scroll position must follow the play time.
            if(endCalendar.getTimeInMillis()<enterTime) {
                updateScrollSize();
            }

        }
    }


    /**
     * Reloads events from the store, then rebuilds spots and spans for the given range without
     * clearing trackedFrames first.
     */
    public void restoreRange(long startTime, long endTime) {
        eventItems = loadEvents(timelineData.text);
        restoreEventData(startTime, endTime);
    }

    /**
     * Default range is the 9600000 ms (160 minutes) before enterTime.
     */
    public void restoreDefaultRange() {
        long endTime = enterTime;
        long startTime = endTime - 9600000;

        restoreEventData(startTime, endTime);
    }


    /**
     * Opens the store for the id, loads spans and events, then closes it. A scale of 0 becomes 33,
     * and a non-positive play time keeps the current one. setData must have supplied target first,
     * and getTimelines must not return null.
     */
    public void loadTimeline(String aMydlinkId, int anEndRow, float aZoom, long playPointTime) {
        int type = anEndRow;
        if (type == 0) {
            type = 33;
        }
        if(playPointTime>0){
            this.playPointTime = playPointTime;
            videoTimeView.setVideoTime(playPointTime);
        }
        detached = false;

        timelineData.setText(aMydlinkId);

        timelineData.target.open(timelineData.text, timelineData.dirty);

        timelineItems = timelineData.target.getTimelines(timelineData.text, 0L, 0L, false);
        eventItems = loadEvents(timelineData.text);
        timelineData.target.close(timelineData.text);
        scaleType = type;
        previousScaleType = type;

        // With no spans and no events, shows the empty default range and asks the host for the
        // latest 160 minutes instead.
        if(timelineItems.size()==0 && eventItems.size()==0){
            resetTimeline();
            refresh();
            return;
        }

        cursorView.setVisibility(View.INVISIBLE);
        refreshTimeline();

    }


    Bitmap currentBitmap;
    /**
     * Frees the previous preview; the 102 handler calls it after the new bitmap is already on the
     * view.
     */
    private void recycleBitmap(){
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
    }


    /**
     * Calendar.HOUR is the 12-hour field, so zeroing it with the minutes, seconds and milliseconds
     * yields the start of the half-day (00:00 or 12:00), not the start of the hour.
     */
    private long truncateToHour(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    int anchorX;

    /**
     * Stops polling and detaches the scroll listener; a poll already queued sees detached and does
     * not reschedule.
     */
    public void pause() {
        detached = true;
        stopScrollTimer();
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);

    }

    public void setPlan(int aPlanType){
        planType = aPlanType;
    }

    /**
     * Merges new quota-full times into the list and ignores null; only events loaded afterwards
     * through loadEvents see the change.
     */
    public void setEventQuotaFullTime(long[] times){

        if(times!=null){
            if(quotaFullTimes==null)
                quotaFullTimes= new ArrayList();


            List dataList = new ArrayList();
            for(int i=0;i<times.length;i++){
                dataList.add(times[i]);
            }

            filterQuotaTimes(dataList);
        }
            
    }

    /**
     * Skips values already present; contains uses Long equality, so duplicates are matched by
     * value.
     */
    private void filterQuotaTimes(List data){

        for (Long d : (List<Long>) data) {
            if(!quotaFullTimes.contains(d)){

                AppLog.debug(TAG, "filterTheSameData", "<mEventQuotaFullTime>"+dateFormat.format(d));
                // Insert the unseen item into the original.
                quotaFullTimes.add(d);
            }
        }
    }


    /**
     * Rebuilds spots and pixel spans for the visible range. time starts at the top (endCalendar)
     * and endTime is the bottom (startCalendar), or windowStart at scale 34. Returns at once if
     * eventItems is null.
     */
    private void updateData(){

        if (eventItems == null)
            return;

        if (trackedFrames != null) {
            trackedFrames.clear();
        } else
            trackedFrames = new ArrayList();

        long interval = 0;

        switch (scaleType) {
            case 31:
                interval = 43200000;
                break;
            case 32:
                interval = 1800000;
                break;
            case 33:
                interval = 300000;
                break;
            case 34:
                interval = 5000;
                break;
        }

        long time = endCalendar.getTimeInMillis();
        long endTime = startCalendar.getTimeInMillis();

        if(scaleType==34){
            time = endCalendar.getTimeInMillis();
            endTime = windowStart;
        }

        // Reloads spans from the store on every call, so the store must still answer after
        // loadTimeline closed it.
        timelineItems = timelineData.target.getTimelines(timelineData.text, 0L, 0L, false);
        computeTimeScaleCount();
        long duration = time - endTime;
        int nCount = (int) ((time - endTime) / interval) + 1;

        AppLog.info(TAG, "updateData", "================================================================================");
        AppLog.info(TAG, "updateData", "nCount " + nCount + "  mTimeScalecount " + timeScaleCount);
        AppLog.info(TAG, "updateData", "================================================================================");


        if (timelineItems != null) {
            if (timeSpans == null) {
                timeSpans = new ArrayList();
            } else {
                timeSpans.clear();
            }
            for (int i = 0; i < timelineItems.size(); i++) {
                TimelineItem item = (TimelineItem)timelineItems.get(i);
                // Spans entirely above the top or below the bottom are skipped.
                if(item.getStartTime()>time || item.getEndTime()<endTime)
                    continue;

                TimeSpan span = new TimeSpan();
                span.setStart(item.getStartTime());
                span.setEnd(item.getEndTime());
                long minutesFromEnd = 0;


                if (item.getEndTime() > time) {
                    minutesFromEnd = 0;
                } else {
                    minutesFromEnd = time - item.getEndTime();
                }

                // each row covers two intervals
                long startPos = (long) (minutesFromEnd / (interval * 2));
                startPos *= timelineView.rowStep;

                double addToStart = (minutesFromEnd % (interval*2));
                addToStart /= (interval*2);
                addToStart *= timelineView.rowHeight;
                span.top = startPos + (long) addToStart;



                // A span that starts before the bottom is clipped to the range length, so its
                // bottom stops at the last row.
                if(item.getStartTime()<endTime)
                    minutesFromEnd = duration;
                else
                    minutesFromEnd = time - item.getStartTime();

                startPos = (long) (minutesFromEnd / (interval*2));

                startPos *= timelineView.rowStep;
                addToStart = minutesFromEnd % (interval*2);
                addToStart /= (interval*2);

                addToStart *= timelineView.rowHeight;
                span.bottom = startPos + (long) addToStart;

                span.top += timelineView.rowStep*5;
                span.bottom += timelineView.rowStep*5;

                timeSpans.add(span);

            }
        }

        float baseDrawY = timelineView.rowStep * 5;

        for (int i = 0; i < nCount; i++) {
            TrackedFrame frame = new TrackedFrame();
            for (int j = 0; j < eventItems.size(); j++) {
                EventItem event = (EventItem)eventItems.get(j);
                SessionRecord info = event.getDeviceInfo();

                if(info!=null) {
                    long frameTime = info.getStartTime();
                        if (frameTime <= time && frameTime >= (time - interval)) {

                            frame.entries.add((EventItem) eventItems.get(j));
                            // Each match overwrites visible, so the frame takes the validity of
                            // the last matching event.
                            frame.visible = event.isValid();
                        }
                }
            }
            time -= interval;

            if (frame.entries.size() > 0) {
                frame.center.x = timelineView.originX;
                frame.center.y = baseDrawY;


                frame.bounds.set(frame.center.x - spotHalfSize, frame.center.y - spotHalfSize, frame.center.x + spotHalfSize, frame.center.y + spotHalfSize);
                trackedFrames.add(frame);
            }
            baseDrawY += (timelineView.rowStep / 2 );
        }
    }

    /**
     * Shows the focus drawable for the current scale and the hover drawable for the others; an
     * unselected day button keeps the plain btn_day.
     */
    private void updateScaleButtons() {
        if (scaleButtons != null) {
            for (int i = 0; i < scaleButtons.size(); i++) {
                ImageView v = (ImageView) scaleButtons.get(i);
                int nDrawable = DrawableRes.btn_day;
                if (scaleType != v.getId()) {
                    switch (v.getId()) {
                    case 32:
                        nDrawable = DrawableRes.btn_week_hover;
                        break;
                    case 33:
                        nDrawable = DrawableRes.btn_month_hover;
                        break;
                    case 34:
                        nDrawable = DrawableRes.btn_year_hover;
                        break;
                    }
                } else {
                    switch (v.getId()) {
                    case 31:
                        nDrawable = DrawableRes.btn_day_focus;
                        break;
                    case 32:
                        nDrawable = DrawableRes.btn_week_focus;
                        break;
                    case 33:
                        nDrawable = DrawableRes.btn_month_focus;
                        break;
                    case 34:
                        nDrawable = DrawableRes.btn_year_focus;
                        break;
                    }
                }
                v.setImageResource(nDrawable);
            }
        }
    }

    

    /**
     * Counts rows for the current range from the DAYS, HOURS, MINUTES and SECONDS entries of
     * splitDuration. At scale 33 the count is (d*24 + h)*60 + m*10, so d=0, h=2, m=40 gives 520.
     * Scale 31 counts days with a minimum of 1, and scales 32 to 34 are capped at 1440. Other
     * scales leave the value unchanged.
     */
    private void computeTimeScaleCount() {

        Map dateDiff = DurationSplitter.splitDuration(startCalendar.getTime(), endCalendar.getTime());

        switch (scaleType) {
            case 31:
                timeScaleCount = (Long)dateDiff.get(TimeUnit.DAYS);
                if(timeScaleCount==0)
                    timeScaleCount = timeScaleCount+1;
                break;
            case 32:
                timeScaleCount = ((Long) dateDiff.get(TimeUnit.DAYS) * 24) + (Long) dateDiff.get(TimeUnit.HOURS);
                if(timeScaleCount>=maxWeekRange)
                    timeScaleCount = maxWeekRange;
                break;

            case 33:
                timeScaleCount = ((Long) dateDiff.get(TimeUnit.DAYS) * 24) + (Long) dateDiff.get(TimeUnit.HOURS);
                timeScaleCount *= 60;
                timeScaleCount += (Long)dateDiff.get(TimeUnit.MINUTES)*10;
                if(timeScaleCount>maxMonthRange)
                    timeScaleCount = maxMonthRange;
                break;

            case 34:
                timeScaleCount = ((Long) dateDiff.get(TimeUnit.DAYS) * 24) + (Long) dateDiff.get(TimeUnit.HOURS);
                timeScaleCount *= 60;
                timeScaleCount += (Long)dateDiff.get(TimeUnit.MINUTES);
                timeScaleCount *= 60;
                timeScaleCount += (Long)dateDiff.get(TimeUnit.SECONDS)*10;
                if(timeScaleCount>maxDayRange)
                    timeScaleCount = maxDayRange;
                break;
            default:
                break;
        }
    }

    /**
     * Switching to 32, 33 or 34 first reads the play time under the old scale, so refreshTimeline
     * recentres the new scale on the same moment. The day button opens the date picker instead and
     * leaves scaleType as it is.
     */
    private class TimeScaleListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (scaleType != v.getId()) {
                AppLog.info(TAG, "TimeScaleListener", "mnScaleType:" + scaleType + "v.getId():" + v.getId());
                needsRedraw = true;

                if (v.getId() != 31) {

                    playPointTime = computePlayTime(scaleType);
                    previousScaleType = scaleType;
                    scaleType = v.getId();
                    refreshTimeline();

                } else {
                    updateDatePicker();
                    datePickerDialog.show();
                }
            }

        }

    }

    /*
     * Returns the time at the cursor position for the given scale
     */

    public long computePlayTime(int aScaleType) {

        long end = 0;
        long time = 0;
        int yOffset=0;
        end = endCalendar.getTimeInMillis();

        yOffset = scrollView.getScrollY() - (timelineView.rowStep*5);
        yOffset += cursorView.getHeight()/2;

        switch (aScaleType) {
            case 31:
                time = (long) ((yOffset + scrollOffset.y) / timelineView.rowStep * 24.0f * 60.0f * 60.0f * 1000.0f);
                break;
            case 32:
                time = (long) ((yOffset + scrollOffset.y) / timelineView.rowStep * 60.0f * 60.0f * 1000.0f);
                break;
            case 33:
                time = (long) ((yOffset + scrollOffset.y) / timelineView.rowStep * 10.0f * 60.0f * 1000.0f);
                break;
            case 34:
                time = (long) ((yOffset + scrollOffset.y) / timelineView.rowStep * 10.0f * 1000.0f);
                break;
            default:
                time = end;
                break;
        }

        return (end-time);

    }

    /*
     * Finds the event spot closest to the cursor
     */
    public void findNearSpot() {
        boolean needsPreview = false;
        // State 1 means this stop came from the snap scroll started below, so only cursor
        // visibility is updated; state 2 just resets.
        switch (scrollState) {
            case 1:
                if (spotFound) {
                    cursorView.setVisibility(View.INVISIBLE);
                } else {
                    cursorView.setVisibility(View.VISIBLE);
                }
                scrollState = 0;
                return;

            case 2:
                scrollState = 0;
                return;

            default:
                break;
        }

        if (trackedFrames == null)
            return;

        Message message = Message.obtain(null, 107);
        handler.sendMessage(message);

        spotFound = false;
        // Starting at nearSpotRange, the loop keeps the closest spot whose centre is within 150 px
        // of the cursor's content y.
        float distance = nearSpotRange;

        for (int i = 0; i < trackedFrames.size(); i++) {
            TrackedFrame spot = (TrackedFrame) trackedFrames.get(i);
            float diff = Math.abs(spot.center.y - scrollView.getScrollY() - scrollOffset.y);
            if (diff < distance) {
                spotFound = true;
                nearestSpot = spot;
                distance = diff;
            }
        }
        if (spotFound) {
            cursorView.setVisibility(View.INVISIBLE);
        } else {
            cursorView.setVisibility(View.VISIBLE);
        }
        // The snap below has not happened yet, so this play time is read at the current scroll
        // position.
        long pos = playPointTime;
        if(spotFound){
            pos = computePlayTime(scaleType);
            playPointTime = pos;
        }

        // Without a spot, a preview is fetched only if the play time falls inside a recorded span;
        // with a spot, only if its first event has no local image path.
        if(!spotFound) {
            if (timelineItems != null) {

                for (int i = 0; i < timelineItems.size(); i++) {
                    TimelineItem timelineItem = (TimelineItem) timelineItems.get(i);

                    if (timelineItem.getStartTime() <= pos && timelineItem.getEndTime() >= pos) {
                        needsPreview = true;
                    }

                }
            }
        }else{
            EventItem item = (EventItem)nearestSpot.entries.get(0);

            if(item.getLocalPath().length()>0){
                new File(item.getLocalPath());
            }else{
                needsPreview = true;
            }

            pos = item.getDeviceInfo().getStartTime();
        }


        // Updates the image at once from a local file or placeholder; a fetched bitmap arrives
        // later as another 102 carrying the bitmap.
        Message m = Message.obtain(null, 102);
        messageHandler.sendMessage(m);

        // The fetcher is created once and then stopped and reconfigured for each request;
        // exceptions while starting it are swallowed.
        if(needsPreview){
            DownloadParams params = new DownloadParams();
            params.session = timelineData.source;
            params.url = timelineData.text;

            try{
                params.name = String.valueOf(pos);
                if(bitmapCallback==null)
                    bitmapCallback = new BitmapCallback();
                if(snapshotFetcher == null){
                    snapshotFetcher = new SnapshotImageFetcher(params, bitmapCallback);
                }else{
                    snapshotFetcher.stop();
                    snapshotFetcher.setParams(params);
                    snapshotFetcher.setListener(bitmapCallback);

                }
                snapshotFetcher.start();
            }catch (Exception ex){}
        }


        // A distance of exactly 0 means the spot is already under the cursor, so no snap is made;
        // otherwise state 1 marks the stop that follows the snap.
        if (distance > 0 && distance < nearSpotRange) {
            scrollState = 1;
            scrollView.smoothScrollTo((int) nearestSpot.center.x, (int) (nearestSpot.center.y - scrollOffset.y));
            AppLog.info(TAG, "findNearSpot", "``````````smoothScrollTo x   " + (int) nearestSpot.center.x + "  y  " + (int) ( nearestSpot.center.y-scrollOffset.y));
        }
    }


    /**
     * Forwards each downloaded bitmap as message 102 so the image is applied on messageHandler's
     * thread.
     */
    class BitmapCallback extends app.download.BitmapCallback {

        @Override
        public void onBitmap(Bitmap bitmap) {

             Message message = Message.obtain(null, 102);
             message.obj = bitmap;
             messageHandler.sendMessage(message);

        }

    }

    /**
     * Holds the view through a WeakReference so queued messages do not keep it alive; if it is
     * gone, the null dereference is caught by the catch-all below.
     */
    static class MessageHandler extends Handler {

        private final WeakReference timelineViewGroup;

        public MessageHandler(TimelineViewGroup act){
            timelineViewGroup = new WeakReference(act);
        }

        @Override
        public void handleMessage(Message msg) {

            try{
                TimelineViewGroup mTimelineViewGroup = (TimelineViewGroup)timelineViewGroup.get();

                switch (msg.what) {
                case 101: {

                    AppLog.info(mTimelineViewGroup.TAG, "MSGHandler","------------MSGHandler---EVENT_SPOT_TOUCH--");
                    if (msg.obj instanceof TrackedFrame) {
                        TrackedFrame spot = (TrackedFrame) msg.obj;
                        // Several events in one spot step the scale one level finer (32 to 33, 33
                        // to 34); 31 and 34 keep their scale but still refresh.
                        if (spot.entries.size() > 1) {
                            // several events in one spot: zoom into a finer scale
                            if (mTimelineViewGroup.scaleType == 32) {
                                mTimelineViewGroup.scaleType = 33;
                            } else if (mTimelineViewGroup.scaleType == 33) {
                                mTimelineViewGroup.scaleType = 34;
                            }

                            mTimelineViewGroup.refreshTimeline();

                        } else {
                            // A single event becomes the play point, and the view smooth-scrolls
                            // so the cursor sits on its row.
                            mTimelineViewGroup.playPointTime = ((EventItem)spot.entries.get(0)).getDeviceInfo().getStartTime();
                            int newYPosition = mTimelineViewGroup.computeScrollY();
                            mTimelineViewGroup.pendingScrollY = newYPosition;
                            mTimelineViewGroup.scrollView.smoothScrollTo(0, newYPosition);

                        }
                    }

                    break;
                }

                case 102: {

                    AppLog.info(mTimelineViewGroup.TAG, "MSGHandler","------------MSGHandler---EVENT_UPDATE_IMAGE--");
                    long pos =  0;
                    boolean hasEvent = false;
                    Bitmap bitmap = null;

                    // Image priority: a bitmap carried by the message, then the spot's local file,
                    // then a placeholder.
                    if(mTimelineViewGroup.spotFound){
                        EventItem event = (EventItem)mTimelineViewGroup.nearestSpot.entries.get(0);
                        pos = event.getDeviceInfo().getStartTime();
                        hasEvent = event.isValid();


                        if (event.getLocalPath().length() > 0) {
                            if(new File(event.getLocalPath()).exists())
                                bitmap = BitmapFactory.decodeFile(event.getLocalPath());
                        }
                    }

                    mTimelineViewGroup.touchEnabled = true;

                    if(msg.obj!=null && msg.obj instanceof Bitmap) {
                        bitmap = (Bitmap) msg.obj;
                    }

                    // With no image, an invalid event (or no spot) shows no_preview, while a valid
                    // event shows over_recording and disables clip opening.
                    if(bitmap==null){
                        if(!hasEvent){
                            bitmap = BitmapFactory.decodeResource(mTimelineViewGroup.getResources(), DrawableRes.no_preview);
                        }else{
                            bitmap = BitmapFactory.decodeResource(mTimelineViewGroup.getResources(), DrawableRes.over_recording);
                            mTimelineViewGroup.touchEnabled = false;
                            mTimelineViewGroup.videoTimeView.setOverRecording(true);
                        }
                    }
                    if(pos==0)
                        pos = mTimelineViewGroup.playPointTime;


                    // The new image is set before the old bitmap is recycled, so the view never
                    // shows a freed bitmap.
                    if(bitmap!=null) {
                        mTimelineViewGroup.videoTimeView.setVideoImage(bitmap);
                        mTimelineViewGroup.recycleBitmap();
                        mTimelineViewGroup.currentBitmap = bitmap;
                        mTimelineViewGroup.videoTimeView.setVideoTime(pos);
                    }

                    break;
                }

                case 104: {

                    AppLog.info(mTimelineViewGroup.TAG, "MSGHandler","------------MSGHandler---EVENT_TOUCH_IMAGE--");
                    String mydlinkId = String.valueOf(mTimelineViewGroup.getMydlinkID());
                    // The clip starts 5000 ms before the play point, and only when the last image
                    // update left touch enabled.
                    if(mTimelineViewGroup.touchEnabled) {
                        try {

                           Fragment fragment = new NvrShowClip();

                            Bundle args = new Bundle();
                            args.putString("mydlinkid", mydlinkId);
                            args.putString("starttime", "" + (mTimelineViewGroup.getPlayPointTime() - 5000));
                            fragment.setArguments(args);

                            // show the clip fragment
                            Message m = Message.obtain(null, 103);
                            m.obj = fragment;
                            mTimelineViewGroup.handler.sendMessage(m);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }

                case 201: {

                        // Shows the cursor at its offset and runs the same spot search as a scroll
                        // stop.
                        mTimelineViewGroup.cursorView.moveBy((int)mTimelineViewGroup.scrollOffset.x,(int)mTimelineViewGroup.scrollOffset.y);
                        mTimelineViewGroup.cursorView.setVisibility(View.VISIBLE);
                        mTimelineViewGroup.findNearSpot();
                     break;
                }

                default: {

                    AppLog.info(mTimelineViewGroup.TAG, "MSGHandler","------------MSGHandler---EVENT_TEST--");
                    break;
                }
                }
            }

            catch (Exception ex) {
            }
            super.handleMessage(msg);
        }

    }

    /**
     * Limits selectable dates to 7 days before enterTime, or 30 days for plans 11, 13, 21 and 23,
     * but never before subscribeTime, and preselects enterTime's date. A 30-day plan gives an
     * offset of 2592000000 ms.
     */
    private void updateDatePicker(){

        long end = enterTime;
        int days = 7;
        if(planType==11||planType==13||planType==21||planType==23)
            days = 30;

        Long offset = Long.parseLong(String.valueOf(days))*86400000;
        long begin=0;
        long proposedBegin = end - offset;

        if(proposedBegin<subscribeTime)
            begin = subscribeTime;
        else
            begin = proposedBegin;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(end);

        datePicker.setMinDate(begin);
        datePicker.setMaxDate(end);
        datePicker.updateDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
        datePicker.setSpinnersShown(true);
    }

    @Override
    protected void onLayout(boolean changed, int sl, int st, int sr, int sb) {
        super.onLayout(changed, sl, st, sr, sb);


        if (!changed) {
            boundedLayout.setBounds(0, 0, scrollView.getWidth(), lineHeight);
            timelineView.setViewport(0, 0, scrollView.getWidth(), lineHeight, (scrollView.getHeight()));
            AppLog.info(TAG, "onLayout", "scrollTimeline   w=" + scrollView.getWidth() + "   h=" + scrollView.getHeight());
        } else {

            timelineView.setViewport(0, 0, scrollView.getWidth(), lineHeight, (scrollView.getHeight()));
            AppLog.info(TAG, "onLayout", "mLineHeight   w=" + lineHeight + "   h=" + scrollView.getHeight());

            linePositionHandler.obtainMessage(1, null).sendToTarget();
        }
    }

    private class DatePickerListener implements CustomDialog.DialogListener{

        @Override
        public void onViewClick(View v) {

            if(v.getId()== ViewIds.btn_ok) {

                Calendar c = Calendar.getInstance();
                c.set(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth(),0,0,0);
                c.set(Calendar.MILLISECOND,0);
                playPointTime = c.getTimeInMillis();

                // Two buffers per side give the same half windows as the scroll poll: 8 h at scale
                // 32, 80 min at 33 and 80 s at 34, with other scales forced to 33.
                byte bufferCount = 2;
                if(getMydlinkID()!=0) {
                    long lastAvailableTime = enterTime;

                    long startTime = 0;
                    long endTime = lastAvailableTime;



                    if(scaleType==32){
                        startTime = playPointTime - (bufferCount*14400000);
                        endTime = playPointTime + (bufferCount*14400000);
                    }
                    else if(scaleType==33){
                        startTime = playPointTime - (bufferCount*2400000);
                        endTime = playPointTime + (bufferCount*2400000);
                    }
                    else if(scaleType==34){
                        startTime = playPointTime - (bufferCount*40000);
                        endTime = playPointTime + (bufferCount*40000);

                    }
                    else{
                        scaleType = 33;
                        startTime = playPointTime - (bufferCount*2400000);
                        endTime = playPointTime + (bufferCount*2400000);

                    }

                    // The requested window never extends past enterTime.
                    if(endTime>lastAvailableTime){

                        c = Calendar.getInstance();
                        c.setTimeInMillis(lastAvailableTime);
                        c.set(Calendar.SECOND,0);
                        c.set(Calendar.MILLISECOND,0);
                        endTime = lastAvailableTime;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("MydlinkID", String.valueOf(getMydlinkID()));
                    bundle.putLong("StartTime", startTime);
                    bundle.putLong("EndTime", endTime);
                    windowStart = startTime;
                    windowEnd = endTime;

                    if(playPointTime>endCalendar.getTimeInMillis()&&playPointTime<startCalendar.getTimeInMillis()) {
                        pendingScroll = true;
                        pendingScrollY = computeScrollY();
                        scrollView.scrollTo(0, pendingScrollY);
                    }else{
                        // Recentres the visible range on the new play point before the host is
                        // asked for its data.
                        refreshTimeline();
                    }
                    Message message = Message.obtain(null, 105);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
                datePickerDialog.dismiss();

                return;
            }

            if(v.getId()== ViewIds.btn_cancel) {
                datePickerDialog.dismiss();
            }

        }

        /**
         * These callbacks are required by DialogListener and do nothing, since the date dialog has
         * no text, check or list input.
         */
        @Override
        public void beforeTextChanged2(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

        }

        @Override
        public void onTextChanged2(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged2(Editable s) {

        }

        @Override
        public void onItemClick2(AdapterView parent, View view, int position, long id) {

        }
    }

    /**
     * Sets the visible time range around the given position and the query window around the play point.
     */
    public void setTimeRange(Calendar start, Calendar end, long position) {

        long rangeEnd = enterTime;
        if(position==0)
            position = rangeEnd;

        DateFormat.getDateTimeInstance();
        start.getTimeInMillis();
        end.getTimeInMillis();

        long diff = enterTime-position;
        long range;
        if (scaleType == 32) {
            range = 2592000000L;
        } else if (scaleType == 33) {
            range = 432000000L;
        } else if (scaleType == 34) {
            range = 10800000L;
        } else {
            range = 0L;
        }

        long halfRange = range / 2;
        long rangeStart;
        boolean shiftEnd;
        if (diff >= halfRange) {
            rangeEnd = position + halfRange;
            rangeStart = position - halfRange;
            shiftEnd = false;
        } else {
            // Both branches come to enterTime - range, since position - (range - diff) equals
            // enterTime - range.
            rangeStart = diff <= 0 ? rangeEnd - range : position - (range - diff);
            shiftEnd = true;
        }

        endCalendar.setTimeInMillis(rangeEnd);
        startCalendar.setTimeInMillis(rangeStart);

        // In the pinned case the play time is not centred, so the view scrolls to it now.
        if(shiftEnd){
            int newYPosition = computeScrollY();
            scrollView.scrollTo(0, newYPosition);
        }

        long offset;
        if (scaleType == 32) {
            offset = 28800000L;
        } else if (scaleType == 33) {
            offset = 4800000L;
        } else if (scaleType == 34) {
            offset = 80000L;
        } else {
            scaleType = 33;
            offset = 4800000L;
        }

        // The query window is centred on playPointTime, not on the position argument, using the
        // same half windows as the scroll poll.
        windowStart =  playPointTime-offset;
        windowEnd =   playPointTime+offset;
    }

    public long getPlayPointTime () {
        return playPointTime;
    }

    public float getScrollPos () {
        return scrollPos;
    }

    /**
     * Must be called before refresh, refreshTimeline, loadTimeline or any scroll stop, since they
     * send to this handler without a null check.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Resets the retry counter and samples the scroll Y, so the first comparison happens 50 ms
     * later.
     */
    private void startScrollTimer(){
        scrolling = true;
        scrollRetries = 20;
        scrollPos = scrollView.getScrollY();
        postDelayed(scrollRunnable, scrollDelay);
    }

    /**
     * A runnable already queued is not removed; with scrolling false it no longer requests ranges
     * or reschedules.
     */
    private void stopScrollTimer(){
        scrolling = false;
        scrollRetries = 20;
    }

}
