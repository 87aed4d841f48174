/*
 * Builds a vertical scrolling timeline of one device's local recordings. It shows scale buttons, a
 * preview image with its time and, in the large layout, an embedded player. setCurrentRecordInfo
 * picks the time to show and asks the host handler for events around it; updatefi then turns the
 * stored clips and events into ruler segments and event spots, with newer time at the top.
 * Scrolling is polled until it stops. The time under the fixed pointer then drives snapping to a
 * nearby spot, a preview-image request, and a new event fetch when the pointer strays far from the
 * window centre. Touching the preview logs in, fetches a playlist and plays it.
 */
package com.drarano.mydlink.localrecording.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarano.framework.protocol.event.model.EventInfo;
import com.drarano.framework.protocol.recording.local.LocalRecordingClient;
import com.drarano.framework.protocol.recording.local.LocalRecordingProtocol;
import com.drarano.framework.protocol.recording.local.LocalRecordingResponse;
import com.drarano.framework.util.log.Logger;
import com.drarano.mydlink.localrecording.ClipVideoFragment;
import com.drarano.mydlink.localrecording.MediaPlayerView;
import com.drarano.mydlink.localrecording.MediaPlayerView.PlaybackCallback;
import com.drarano.mydlink.localrecording.config.LocalRecordingConfig;
import com.drarano.mydlink.localrecording.data.RecordingClip;
import com.drarano.mydlink.localrecording.data.RecordingEntry;
import com.drarano.mydlink.localrecording.data.source.RecordingSource;
import com.drarano.mydlink.localrecording.request.RecordingRequests;
import com.drarano.mydlink.localrecording.request.model.RecordingDevice;
import com.drarano.mydlink.localrecording.timeline.picker.DatePickerDialog;
import com.drarano.ui.resources.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Receives the responses to its login, preview-image and playlist requests in
 * onRecvLocalRecording, because each of those requests passes this object as the listener.
 */
public class TimelineViewGroup extends RelativeLayout implements LocalRecordingProtocol.ResponseListener {
    /**
     * Set from recordInfo.timeScale and again each time GetEventList sends a request, so it holds
     * the scale in force at the last event fetch.
     */
    int savedTimeScale;
    /**
     * Given to the ruler and the preview view through setHandler, and also used for the view's own
     * delayed messages 102 and 108.
     */
    TimelineHandler timelineHandler;
    /**
     * Top-left of the pointer image within scrollLayout. Its y is also the viewport offset at
     * which the play point time is read and spots are matched. It starts at (0, 450) until
     * PointerHandler measures the real layout.
     */
    PointF pointPosition;
    /**
     * Nearest spot found by the last findValidSpot search. While spotFocused is true, its first
     * event replaces the pointer time in getPreImage and GetEventList.
     */
    TimelineSpot selectedSpot;
    int selectedIndex;
    List<TimelineSegment> segments;
    List<RecordingClip> clips;
    List<TimelineSpot> spots;
    /**
     * Scroll position at the previous poll; two equal consecutive readings mean the scroll has
     * stopped.
     */
    int lastPosY;
    Runnable executeRunnable;
    /**
     * True while executeRunnable keeps polling; ScrollListener starts a new poll only while it is
     * false.
     */
    boolean tochFlag;
    /**
     * Set to 1 when findValidSpot has started a smooth scroll onto a spot. The next settle then
     * only updates the pointer and resets it to 0, instead of snapping again.
     */
    int spotState;
    /**
     * Bottom of the ruler window; endTime is its top and is clamped to the current time by
     * updateData.
     */
    Calendar startTime;
    Calendar endTime;
    /**
     * Pixel offset below the header where selectedTime sat when the ruler was last built: half of
     * slotCount cells, less any part cut off by clamping endTime to now. The settle logic compares
     * the pointer against it to decide on a refetch.
     */
    long centerOffset;
    /**
     * Scroll content height in pixels, (slotCount + footer cells) * cellHeight after
     * updateScrollViewSize; 1500 before the first rebuild.
     */
    int lineHeight;
    List<RecordingEntry> events;
    boolean isLargeLayout;
    boolean spotFocused;
    /**
     * While true, getEventList sends no request; it is cleared each time a scroll settles.
     */
    boolean needToUpdateEvents;
    /**
     * True from GetEventList until finishedFetching. While it is true, a settled scroll skips
     * updating the selected time, snapping, refetching and the preview image.
     */
    boolean fetchingEvents;
    /**
     * Refreshed through RecordingRequests.getClient before each request, with the current instance
     * passed back in.
     */
    LocalRecordingClient m3u8Client;
    DatePickerDialog datePicker;
    /**
     * Blocks scroll tracking. pause sets it, including at the end of initViews;
     * setCurrentRecordInfo and refreshViewGroup clear it.
     */
    boolean suspended;
    RecordingData recordingData;
    MediaPlayerView mediaPlayerView;
    CViewPlaybackListener vPlayListener;
    Runnable refreshRunnable;
    /**
     * Pixels cut from the top of the ruler when endTime was clamped to now; zero when the whole
     * window lies in the past.
     */
    private long scrollDistance;
    Context context;
    RecordInfo recordInfo;
    ScrollView scrollView;
    ImageView pointerImg;
    TimelineContainer scrollContent;
    RelativeLayout scrollLayout;
    TimelineRuler scrollBgImage;
    List<ImageView> scaleButtons;
    ImageView mImageViewDay;
    ImageView mImageViewHour;
    ImageView mImageViewMin;
    ImageView mImageViewSec;
    TextView mVideoTimeText;
    TimelineVideoView mVideoView;
    /**
     * Preview bitmap currently in mVideoView; recycled when the next preview replaces it.
     */
    Bitmap currentBitmap;
    TimeScaleListener scaleListener;
    /**
     * Time the ruler is centred on, in epoch milliseconds. It is updated when a scroll settles and
     * when a record or spot is chosen.
     */
    long selectedTime;
    boolean updatingView;
    Handler eventHandler;
    int preScale;
    // Current time scale: 32 hour, 33 minute, 34 second
    int timeScale;
    String logTag = "TimelineViewGroup";
    /**
     * Half-size in pixels of the square bounds given to each spot.
     */
    final int spotRadius = 75;
    final long timeoffset = 57600000L; // 16 hours
    SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());
    SimpleDateFormat debugFormat = new SimpleDateFormat("MM/dd HH:mm:ss a", Locale.getDefault());
    /**
     * Milliseconds between scroll polls, and the delay before a scale change is applied.
     */
    int executeDelay = 50;
    /**
     * Polls left before tracking gives up while the view keeps moving: 20 polls at 50 ms is about
     * one second.
     */
    int retryCount = 20;
    /**
     * Cells in the ruler window. After updateData has run it is 24 at hour scale and 240 at minute
     * or second scale.
     */
    Long slotCount = 24L;
    /**
     * Moves the pointer once layout has produced measured widths and heights.
     */
    private PointerHandler pHandler = new PointerHandler();

    /**
     * All three constructors build the same child views through initViews.
     */
    public TimelineViewGroup(Context context) {
        super(context);
        initViews(context);
    }

    public TimelineViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TimelineViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * When the bounds did not change, resizes both the container and the ruler to lineHeight. When
     * they changed, it resizes only the ruler and hands pointer placement to pHandler.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!changed) {
            scrollContent.updateSize(0, 0, scrollView.getWidth(), lineHeight);
            scrollBgImage.updateSize(0, 0, scrollView.getWidth(), lineHeight, scrollView.getHeight());
            Logger.debug(logTag, "onLayout", "scrollTimeline   w=" + scrollView.getWidth() + "   h=" + scrollView.getHeight());
        } else {
            scrollBgImage.updateSize(0, 0, scrollView.getWidth(), lineHeight, scrollView.getHeight());
            Logger.debug(logTag, "onLayout", "mLineHeight   w=" + lineHeight + "   h=" + scrollView.getHeight());
            // Posted rather than run here, so the pointer is positioned from sizes measured by
            // this layout pass.
            pHandler.obtainMessage(1, null).sendToTarget();
        }
    }

    /**
     * Host handler that receives progress (107 show, 106 hide), event-window (105) and
     * video-fragment (103) messages. Every send goes through it, and without it each send ends in
     * a logged exception.
     */
    public void setHandler(Handler handler) {
        this.eventHandler = handler;
    }

    /**
     * Copies info, store and filter only when newdata and its info are non-null. deviceId is left
     * alone; setCurrentRecordInfo sets it.
     */
    public void setData(RecordingData newdata) {
        Logger.debug(logTag, "setData", "entry");
        if (isValidData(newdata)) {
            recordingData.info = newdata.info;
            recordingData.store = newdata.store;
            recordingData.filter = newdata.filter;
        }
    }

    /**
     * Restarts the view for a record. The display time is selectedTime if set, else eventEndTime,
     * else clipEndTime, else now, with zero meaning unset. It then adopts the record's scale,
     * requests events ±8 hours around that time, asks for a preview and rebuilds the ruler from
     * the store. It needs a store from setData and a device profile on the record; any failure is
     * only logged.
     */
    public void setCurrentRecordInfo(RecordInfo recordInfo) {
        Logger.debug(logTag, "setCurrentRecordInfo", "entry");
        if (recordInfo == null)
            return;

        try {
            m3u8Client = RecordingRequests.getClient(m3u8Client, recordInfo, false);
            this.recordInfo = recordInfo;
            spotFocused = false;
            suspended = false;

            // Clears the ruler before the new record's data is drawn into it.
            if (scrollBgImage != null) scrollBgImage.reset();
            Calendar.getInstance();

            long displayTime;
            if (recordInfo.selectedTime != 0)
            {
                displayTime = recordInfo.selectedTime;
            }
            else if (recordInfo.eventEndTime != 0)
            {
                // Only a starting value: updateData recalculates endTime around selectedTime
                // during the rebuild below.
                endTime.setTimeInMillis(recordInfo.eventEndTime);
                displayTime = recordInfo.eventEndTime;
            }
            else if (recordInfo.clipEndTime != 0)
            {
                endTime.setTimeInMillis(recordInfo.clipEndTime);
                displayTime = recordInfo.clipEndTime;
            }
            else
            {
                // Replaces the Calendar object rather than setting it, so the field now points to
                // a fresh instance holding the current time.
                endTime = Calendar.getInstance();
                displayTime = endTime.getTimeInMillis();
            }

            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            String timestamp = dateFormat.format(recordInfo.eventEndTime);
            Logger.debug(logTag, "setCurrentRecordInfo", "EventEndTime = " + timestamp + " (" + recordInfo.eventEndTime + ")");

            timestamp = dateFormat.format(recordInfo.clipEndTime);
            Logger.debug(logTag, "setCurrentRecordInfo", "ClipEndTime = " + timestamp + " (" + recordInfo.clipEndTime + ")");

            timeScale = recordInfo.timeScale;
            savedTimeScale = recordInfo.timeScale;

            String sDeviceId = recordInfo.device.profile.getDeviceId();
            // loadData later queries the store by this id.
            recordingData.setDeviceId(sDeviceId);

            selectedTime = displayTime;
            timestamp = dateFormat.format(selectedTime);
            Logger.debug(logTag, "setCurrentRecordInfo", "ClipEndTime = " + timestamp + " (" + selectedTime + ")");

            // Marks fetchingEvents before the store is read in updateUINData.
            GetEventList(displayTime);
            getPreImage();
            // Keeps getEventList from repeating the request just sent, until the next settled
            // scroll clears this flag.
            needToUpdateEvents = true;
            updateUINData();
        } catch (Exception ex) {
            this.ShowExceptionErr("setCurrentRecordInfo", ex);
        }
    }

    /**
     * Reads the store and scrolls to the middle of the previous window. It then rebuilds with
     * updatefi(true, true), which resizes the ruler and scrolls again to the cell holding
     * selectedTime.
     */
    private void updateUINData() {
        try {

            loadData();

            // At hour scale with 24 slots, this is the header cells plus 12 cells down.
            long posY = TimelineMetrics.getHeaderCells(isLargeLayout) * scrollBgImage.cellHeight
                    + slotCount / 2L * scrollBgImage.cellHeight;

            scrollView.scrollTo(0, (int) posY);

            updatefi(true, true);
        } catch (Exception e) {
            this.ShowExceptionErr("UpdateUINData", e);
        }
    }

    /**
     * Stops playback and polling. ScrollListener starts no new poll until suspended is cleared
     * again.
     */
    public void pause() {
        suspended = true;
        stopMedia();
        stopScrollTracking();
    }

    private boolean isValidData(RecordingData data) {
        if (data == null) {
            return false;
        } else if (data.info == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called only after mVideoView has been handed the new preview.
     */
    private void recycleBitmap() {
        if (this.currentBitmap != null) {
            currentBitmap.recycle();
            this.currentBitmap = null;
        }
    }

    /**
     * Opens the store for the device with the current filter, copies its clips and events into the
     * fields, then closes it. updateData turns those two lists into segments and spots.
     */
    private void loadData() {
        recordingData.store.load(recordingData.deviceId, recordingData.filter);
        clips = recordingData.store.getClips(recordingData.deviceId, 0L, 0L, true);
        events = recordingData.store.getEvents(recordingData.deviceId, 0L, 0L, true);
        recordingData.store.close(recordingData.deviceId);
    }

    /**
     * Shows the time in bold white, using the "MMM dd, yyyy HH:mm:ss" pattern in the default
     * locale.
     */
    private void setVideoTime(long time) {
        try {
            SpannableString videoTimeShow = new SpannableString(format.format(time));
            videoTimeShow.setSpan(new StyleSpan(Typeface.BOLD), 0, videoTimeShow.length(), 0);
            mVideoTimeText.setText(videoTimeShow);
            mVideoTimeText.setTextColor(Color.WHITE);
        } catch (Exception e) {
            ShowExceptionErr("setVideoTime", e);
        }
    }

    /**
     * Builds the whole view tree in code. smallLayout holds topLayout (button row, preview, time
     * text and, in the large layout, the player) and scrollLayout (the scroll view with the ruler
     * and the pointer image drawn over it). Numeric ids let RelativeLayout rules refer to
     * siblings: 93 is the button row, 22 the preview, 35 the time text and 99 the bottom strip.
     * The method ends with pause, so nothing is tracked until a record is set.
     */
    private void initViews(Context context) {

        // With no context nothing is built, and every later call that touches the child views
        // fails.
        if (context == null) {
            return;
        }
        try {

            // The large layout is chosen only when the setting is a LocalRecordingConfig;
            // otherwise the small layout is used.
            Object config = RecordingRequests.getSetting(context, "LocalRecordingDataDef");
            if (config != null && config instanceof LocalRecordingConfig) {
                isLargeLayout = ((LocalRecordingConfig) config).isLargeLayout();
            }

            needToUpdateEvents = false;
            updatingView = false;
            spotFocused = false;
            suspended = false;

            recordingData = new RecordingData();
            lineHeight = 1500;

            startTime = Calendar.getInstance();
            endTime = Calendar.getInstance();

            spotState = 0;
            tochFlag = false;
            selectedIndex = -1;
            this.context = context;
            spots = new ArrayList<TimelineSpot>();
            segments = new ArrayList<TimelineSegment>();

            pointPosition = new PointF();
            pointPosition.set(0.0f, 450.0f);
            // Hour scale at start, matching the hour button, which is the one given its focus
            // image below.
            timeScale = 32;
            scaleButtons = new ArrayList<ImageView>();
            timelineHandler = new TimelineHandler(this);

            scaleListener = new TimeScaleListener();
            // Runs after a scale button click. It rebuilds with isScaleChanged false, so the ruler
            // is redrawn and scrolled to selectedTime, but no new sizes are passed to the
            // container and ruler here.
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    needToUpdateEvents = true;
                    updatefi(false, true);
                    ShowProgress(false);
                }
            };

            // Polls the scroll position until scrolling stops, then updates the selection.
            executeRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        int posY = scrollView.getScrollY();

                        // Each poll uses up one retry, whether or not the view has moved.
                        retryCount--;
                        // Same position as one poll ago: the scroll has settled.
                        if (lastPosY - posY == 0) {
                            tochFlag = false;

                            if (fetchingEvents == false) {
                                // Saves the time under the pointer in recordInfo too, so a later
                                // setCurrentRecordInfo reopens at this time.
                                selectedTime = getPlayPointTime();

                                recordInfo.selectedTime = selectedTime;
                                // A snap starts a new scroll, so the image and event updates wait
                                // until that scroll settles.
                                if (findValidSpot()) {
                                    return;
                                }

                                // Refetch once the pointer, measured below the header, is more
                                // than exceedPointDistance away from centerOffset: 4 cells at hour
                                // scale, 100 cells otherwise.
                                if (Math.abs(Math.abs((long) posY + (long) pointPosition.y
                                        - TimelineMetrics.getHeaderCells(isLargeLayout) * scrollBgImage.cellHeight)
                                        - centerOffset) > exceedPointDistance(timeScale)) {
                                    getEventList();
                                    Log.i(logTag, "Get Event List");
                                }

                                getPreImage();
                            }
                            needToUpdateEvents = false;
                        } else {
                            // Still moving: poll again while tracking is on, retries remain and
                            // the view is active. Otherwise give up and restore the retry budget,
                            // so the next scroll event can start over.
                            if (tochFlag && retryCount > 0 && !suspended) {
                                lastPosY = scrollView.getScrollY();
                                postDelayed(executeRunnable, executeDelay);
                            } else {
                                tochFlag = false;
                                retryCount = 20;
                            }
                        }
                    } catch (Exception ex) {

                    }

                }
            };
            RelativeLayout.LayoutParams mLayParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            LinearLayout.LayoutParams scrollLayoutPara = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);

            LinearLayout smallLayout = new LinearLayout(context);
            RelativeLayout.LayoutParams smallLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Places smallLayout below id 99, the bottom strip that only the large layout creates.
            smallLayoutParams.addRule(RelativeLayout.BELOW, 99);
            smallLayout.setLayoutParams(smallLayoutParams);

            RelativeLayout topLayout = new RelativeLayout(context);
            scrollLayoutPara.weight = 1.0f;
            topLayout.setLayoutParams(scrollLayoutPara);
            topLayout.setId(91);

            scrollBgImage = new TimelineRuler(context);
            // Starting size only; onLayout and updateScrollViewSize later pass new dimensions
            // through updateSize.
            scrollBgImage.setLayoutParams(new RelativeLayout.LayoutParams(550, 25000));
            scrollLayoutPara = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            scrollContent = new TimelineContainer(context);
            scrollContent.setLayoutParams(scrollLayoutPara);
            scrollContent.addView(scrollBgImage);

            RelativeLayout.LayoutParams scrollViewPara = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            scrollViewPara.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            scrollView = new ScrollView(context);
            scrollView.setLayoutParams(scrollViewPara);
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.addView(scrollContent);
            scrollView.setId(11);
            scrollView.setFillViewport(true);

            mLayParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            pointerImg = new ImageView(context);
            pointerImg.setLayoutParams(mLayParams);
            // The pointer is a sibling drawn over scrollView, so it stays fixed while the content
            // scrolls; PointerHandler sets its margins.
            pointerImg.setImageResource(R.drawable.timeline_point);

            LinearLayout.LayoutParams mLayParas = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The timeline column gets a larger weight in the large layout.
            if (isLargeLayout) {
                mLayParas.weight = 4.5f;
            } else {
                mLayParas.weight = 2.5f;
            }

            scrollLayout = new RelativeLayout(context);
            scrollLayout.setLayoutParams(mLayParas);
            scrollLayout.addView(scrollView);
            scrollLayout.addView(pointerImg);
            scrollLayout.setId(92);

            mVideoView = new TimelineVideoView(context);
            // The preview's size comes from its background image.
            int mcompatTextViewWidth = mVideoView.backgroundImage.getWidth();
            int mcompatTextViewHeight = mVideoView.backgroundImage.getHeight();

            mLayParams = new RelativeLayout.LayoutParams(mcompatTextViewWidth, mcompatTextViewHeight);
            // Large layout: preview in the top-right corner. Small layout: below the button row
            // (id 93) and left-aligned with it.
            if (isLargeLayout) {
                mLayParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                mLayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mLayParams.setMargins(0, 5, 0, 0);
            } else {
                mLayParams.addRule(RelativeLayout.ALIGN_LEFT, 93);
                mLayParams.addRule(RelativeLayout.BELOW, 93);
                mLayParams.setMargins(10, 50, 0, 0);
            }

            mVideoView.setLayoutParams(mLayParams);
            mVideoView.setId(22);
            mVideoView.setHandler(timelineHandler);

            mLayParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mLayParams.addRule(RelativeLayout.BELOW, 22);
            mLayParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (isLargeLayout) {
                mLayParams.addRule(RelativeLayout.ALIGN_LEFT, 22);
                mLayParams.addRule(RelativeLayout.ALIGN_RIGHT, 22);
                mLayParams.setMargins(10, 10, 0, 0);
            } else {
                mLayParams.setMargins(10, 50, 0, 0);
            }
            mVideoTimeText = new TextView(context);
            mVideoTimeText.setLayoutParams(mLayParams);
            mVideoTimeText.setId(35);

            SpannableString videoTimeShow;
            String s = "10/24 09:08 AM";
            videoTimeShow = new SpannableString(s);
            videoTimeShow.setSpan(new StyleSpan(Typeface.BOLD), 0, videoTimeShow.length(), 0);
            mVideoTimeText.setText(videoTimeShow);
            mVideoTimeText.setTextColor(Color.WHITE);

            LinearLayout llayout = new LinearLayout(context);
            RelativeLayout.LayoutParams llayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            llayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (isLargeLayout) {
                llayoutParams.setMargins(0, 10, 0, 0);
            } else {
                llayoutParams.setMargins(0, 150, 0, 0);

            }
            llayout.setLayoutParams(llayoutParams);
            llayout.setId(93);

            // Scale button tags: 31 opens the date picker, 32 hour, 33 minute, 34 second.
            LinearLayout.LayoutParams mLayPara = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mLayPara.weight = 1.0f;
            mImageViewDay = new ImageView(context);
            mImageViewDay.setLayoutParams(mLayPara);
            mImageViewDay.setTag(Integer.valueOf(31));
            mImageViewDay.setOnClickListener(scaleListener);
            mImageViewDay.setImageResource(R.drawable.timeline_time_day_normal);


            mImageViewHour = new ImageView(context);
            mImageViewHour.setLayoutParams(mLayPara);
            mImageViewHour.setTag(Integer.valueOf(32));
            mImageViewHour.setOnClickListener(scaleListener);
            // updatefi later resets all four button images from timeScale.
            mImageViewHour.setImageResource(R.drawable.timeline_time_hour_focus);


            mImageViewMin = new ImageView(context);
            mImageViewMin.setLayoutParams(mLayPara);
            mImageViewMin.setTag(Integer.valueOf(33));
            mImageViewMin.setOnClickListener(scaleListener);
            mImageViewMin.setImageResource(R.drawable.timeline_time_min_normal);

            mImageViewSec = new ImageView(context);
            mImageViewSec.setLayoutParams(mLayPara);
            mImageViewSec.setTag(Integer.valueOf(34));
            mImageViewSec.setOnClickListener(scaleListener);
            mImageViewSec.setImageResource(R.drawable.timeline_time_sec_normal);

            scaleButtons.add(mImageViewDay);
            scaleButtons.add(mImageViewHour);
            scaleButtons.add(mImageViewMin);
            scaleButtons.add(mImageViewSec);
            llayout.addView(mImageViewDay);
            llayout.addView(mImageViewHour);
            llayout.addView(mImageViewMin);
            llayout.addView(mImageViewSec);

            topLayout.addView(llayout);
            topLayout.addView(mVideoView);
            topLayout.addView(mVideoTimeText);

            // Only the large layout embeds a MediaPlayerView. It sits between the button row and a
            // 20-pixel bottom strip (id 99), left of the preview. With it, playlists play in place
            // instead of being handed to the host as a fragment.
            if (isLargeLayout) {
                mLayParams = new LayoutParams(LayoutParams.MATCH_PARENT, 20);
                mLayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                RelativeLayout mRelativeLayout = new RelativeLayout(context);
                mRelativeLayout.setLayoutParams(mLayParams);
                mRelativeLayout.setId(99);
                topLayout.addView(mRelativeLayout);

                mLayParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                mLayParams.addRule(RelativeLayout.BELOW, 93);
                mLayParams.addRule(RelativeLayout.ABOVE, 99);
                mLayParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mLayParams.addRule(RelativeLayout.LEFT_OF, 22);
                mLayParams.setMargins(20, 20, 20, 0);
                mediaPlayerView = new MediaPlayerView(context);
                mediaPlayerView.setBackgroundColor(Color.BLACK);
                mediaPlayerView.setLayoutParams(mLayParams);


                // The listener hides the progress indicator when playback starts or stops.
                if (vPlayListener == null)
                    vPlayListener = new CViewPlaybackListener();
                mediaPlayerView.setMediaPlayListener(vPlayListener);

                topLayout.addView(mediaPlayerView);
            }

            smallLayout.addView(topLayout);
            smallLayout.addView(scrollLayout);

            this.addView(smallLayout);

            topLayout.setBackgroundColor(Color.rgb(32, 32, 36));
            scrollLayout.setBackgroundColor(Color.rgb(32, 32, 36));
            smallLayout.setBackgroundColor(Color.rgb(32, 32, 36));

            // The ruler gets timelineHandler so it can post to it, as mVideoView can.
            scrollBgImage.setHandler(timelineHandler);

            // Every scroll change goes through ScrollListener, whether it comes from the user or
            // from smoothScrollTo.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollListener());
            // Leaves the group suspended, so scrolls before a record is set start no polling.
            pause();
        } catch (Exception ex) {
            ShowExceptionErr("init", ex);
        }
    }

    /**
     * Starts a poll chain: takes a snapshot of the position and checks again after executeDelay
     * ms.
     */
    private void startScrollTracking() {
        tochFlag = true;
        retryCount = 20;
        lastPosY = scrollView.getScrollY();
        postDelayed(executeRunnable, executeDelay);
    }

    /**
     * A poll already posted still runs once. With tochFlag false it either settles or stops,
     * instead of posting again.
     */
    private void stopScrollTracking() {
        tochFlag = false;
        retryCount = 20;
    }

    /**
     * Returns true only when it has started a smooth scroll that centres a spot on the pointer.
     * Right after such a snap (spotState 1), the call only sets pointer visibility and clears the
     * state. Otherwise it picks the spot whose centre is nearest the pointer line, within half a
     * cell; a found spot hides the pointer image. A spot exactly on the line is focused but not
     * scrolled to, so the caller goes on to load the preview.
     */
    private boolean findValidSpot() {

        boolean result = false;
        try {
            result = false;
            if (spotState == 1) {
                if (spotFocused) {
                    pointerImg.setVisibility(View.INVISIBLE);
                } else {
                    pointerImg.setVisibility(View.VISIBLE);
                }
                spotState = 0;
            } else if (spots != null && spots.size() != 0) {
                float distance = scrollBgImage.cellHeight / 2;
                spotFocused = false;
                for (int i = 0; i < spots.size(); i++) {
                    TimelineSpot spot = spots.get(i);
                    // Pixel distance between the spot centre and the pointer line, both in content
                    // coordinates.
                    float deltaY = Math.abs(spot.center.y - scrollView.getScrollY() - pointPosition.y);
                    if (deltaY < distance) {
                        spotFocused = true;
                        distance = deltaY;
                        selectedSpot = spot;
                    }
                }
                if (spotFocused && distance >= 0) {
                    pointerImg.setVisibility(View.INVISIBLE);
                } else {
                    pointerImg.setVisibility(View.VISIBLE);
                }
                // With no spot in range, distance stays at half a cell and fails this test.
                if (distance > 0 && distance < scrollBgImage.cellHeight / 2) {
                    spotState = 1;
                    result = true;
                    // Scrolls so that the spot centre lands at pointPosition.y in the viewport.
                    scrollView.smoothScrollTo((int) selectedSpot.center.x, (int) (selectedSpot.center.y - pointPosition.y));
                    Log.i(logTag, "``````````smoothScrollTo x   " + (int) selectedSpot.center.x + "  y  " + (int) (selectedSpot.center.y - pointPosition.y));
                } else {
                    result = false;
                }
            }

        } catch (Exception ex) {
            ShowExceptionErr("findNearSpot", ex);
        }
        return result;
    }

    /**
     * First step of playback. The login response arrives in onRecvLocalRecording, which on success
     * calls getPlayList.
     */
    private void loginLRRouter() {
        Logger.debug(logTag, "lrRouterLogin", "login");
        m3u8Client = RecordingRequests.getClient(m3u8Client, recordInfo, false);

        m3u8Client.login(this);
    }

    /**
     * Requests a playlist for the device, with F_END_TIME set to the time under the pointer and
     * F_START_TIME to the current clock time. The device id must parse as an integer; otherwise
     * the exception is logged and nothing is sent.
     */
    private void getPlayList() {
        try {
            m3u8Client = RecordingRequests.getClient(m3u8Client, recordInfo, true);

            long targetTime = getPlayPointTime();
            HashMap<String, Object> data = new HashMap<String, Object>();

            String sDeviceId = recordInfo.device.profile.getDeviceId();
            data.put(LocalRecordingProtocol.F_DEVICEID, Integer.valueOf(sDeviceId));
            data.put(LocalRecordingProtocol.F_END_TIME, "" + targetTime);
            String sRecordId = "" + System.currentTimeMillis();
            data.put(LocalRecordingProtocol.F_START_TIME, sRecordId);
            Logger.debug(logTag, "getPlayList", "getPlayListInfo : " + sDeviceId);

            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            String timestamp = dateFormat.format(targetTime);
            Logger.debug(logTag, "getPlayList", "targerTime : " + timestamp + " (" + targetTime + ")");
            m3u8Client.getPlayList(data, this);
        } catch (Exception ex) {
            ShowExceptionErr("getPlayList", ex);
        }
    }

    /**
     * Requests events around the pointer time only when needToUpdateEvents is false, so a fetch
     * already asked for by setCurrentRecordInfo or a refresh is not repeated.
     */
    private void getEventList() {
        if (needToUpdateEvents == false) {
            GetEventList(getPlayPointTime());
        }
    }

    /**
     * Asks for the preview image at the pointer time, or at the first event of the focused spot.
     * The time is sent in whole seconds: 90061500 ms becomes "90061". The reply is handled in
     * onRecvLocalRecording.
     */
    private void getPreImage() {
        try {
            long time;
            m3u8Client = RecordingRequests.getClient(m3u8Client, recordInfo, false);

            time = getPlayPointTime();

            if (spotFocused && selectedSpot != null && selectedSpot.events != null) {
                time = selectedSpot.events.get(0).getEventInfo().getTime();
            }

            HashMap<String, Object> data = new HashMap<String, Object>();

            String sDeviceId = recordInfo.device.profile.getDeviceId();
            Logger.debug(logTag, "getPreimage", "getPreimage : " + sDeviceId);

            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            String timestamp = dateFormat.format(time);
            Logger.debug(logTag, "getPreImage", "Time : " + timestamp + " (" + time + ")");

            int nDeviceId = Integer.valueOf(sDeviceId);
            data.put(LocalRecordingProtocol.F_DEVICEID, nDeviceId);
            time = time / 1000;
            data.put(LocalRecordingProtocol.FI_TIME, String.valueOf(time));
            m3u8Client.getPreImage(data, this);
        } catch (Exception ex) {
            ShowExceptionErr("getPreImage", ex);
        }

    }

    /**
     * Small-layout playback. Puts the URL and every playlist parameter as string arguments on a
     * new ClipVideoFragment and passes it to the host handler as message 103. Null or empty URLs
     * are ignored.
     */
    private void playVideo(String url, HashMap<String, String> params) {
        if (url != null && url.isEmpty() == false) {
            try {
                ClipVideoFragment videoActivity = new ClipVideoFragment();

                Bundle data = new Bundle();
                data.putString("URL", url);
                Iterator<String> iter = params.keySet().iterator();
                String key = null;
                String value = null;
                while (iter.hasNext()) {
                    key = iter.next();
                    value = params.get(key);
                    data.putString(key, value);
                }
                videoActivity.setArguments(data);

                Message msg = Message.obtain(null, 103);
                msg.obj = videoActivity;
                this.eventHandler.sendMessage(msg);
            } catch (Exception ex) {
                ShowExceptionErr("showClipVideo", ex);
            }
        }
    }

    /**
     * Sets lineHeight to slotCount plus footer cells, resizes container and ruler only when
     * isScaleChanged, redraws, and with init scrolls to the cell holding selectedTime.
     * centerOffset is the selected time's offset below the header: with 24 slots, 12 cells minus
     * scrollDistance.
     */
    private void updateScrollViewSize(boolean isScaleChanged, boolean init) {

        lineHeight = (slotCount.intValue() + TimelineMetrics.getFooterCells(isLargeLayout)) * scrollBgImage.cellHeight;
        // posY only feeds the log line below; the init scroll calls getNewScrollTop again.
        int posY = getNewScrollTop();
        if (isScaleChanged) {
            scrollContent.updateSize(0, 0, scrollView.getWidth(), lineHeight);
            scrollBgImage.updateSize(0, 0, scrollView.getWidth(), lineHeight, scrollView.getHeight());
        }
        scrollBgImage.invalidate();
        if (init) {
            this.updatingView = true;
            scrollView.scrollTo(0, this.getNewScrollTop());
        }
        centerOffset = slotCount * scrollBgImage.cellHeight / 2L - scrollDistance;

        Logger.debug(logTag, "updateScrollSize", "w=" + scrollView.getWidth() + "  H=" + lineHeight + "  newpos=" + posY);
    }

    /**
     * Finds the scroll position that brings the cell containing selectedTime to the pointer. It
     * walks endTime down one interval at a time (1 h, 3 min or 1 s per cell) until selectedTime
     * lies in [endTime - interval, endTime]. At hour scale, endTime 12:00 and selectedTime 09:30
     * stop after two steps at 10:00, giving (header + 2) cells minus pointPosition.y. If no cell
     * matches, it returns 0.
     */
    private int getNewScrollTop() {
        int posY = 0;
        long startTime = this.startTime.getTimeInMillis();
        long endTime = this.endTime.getTimeInMillis();
        long playPointTime = selectedTime;
        long interval = 1;
        switch (timeScale) {
            case 32:
                interval = 3600000L;
                break;
            case 33:
                interval = 180000L;
                break;
            case 34:
                interval = 1000L;
                break;
            default:
                break;
        }

        // One more than the whole cells in the range, so a partial last cell is searched too.
        int cellNum = (int) ((endTime - startTime) / interval) + 1;

        int i = 0;
        while (true) {
            if (i >= cellNum) {
                i = 0;
                break;
            }
            if (playPointTime > endTime || playPointTime < endTime - interval) {
                endTime -= interval;
                i++;
                continue;
            }
            Logger.debug(logTag, "newScrollYPosition", "playpointtime " + debugFormat.format(new Date(playPointTime)));
            Logger.debug(logTag, "newScrollYPosition", "endTime " + debugFormat.format(new Date(endTime)));
            Logger.debug(logTag, "newScrollYPosition", "endTime-interval " + debugFormat.format(new Date(endTime - interval)));
            long baseLine = (TimelineMetrics.getHeaderCells(isLargeLayout) + i) * scrollBgImage.cellHeight;
            // The time division is integer division, so the offset inside the cell is dropped. One
            // cell is added only when selectedTime equals endTime - interval.
            posY = (int) ((int) ((endTime - playPointTime) / interval * scrollBgImage.cellHeight + baseLine) - pointPosition.y);
            break;
        }
        Logger.debug(logTag, "newScrollYPosition", " playPointTime " + debugFormat.format(new Date(playPointTime)) + " posy " + posY + " interval " + i);
        return posY;

    }

    /**
     * Converts the pointer position into a time. Pixels below the header divided by cellHeight
     * give cells; times the milliseconds per cell, that amount is subtracted from endTime. At hour
     * scale, a pointer 1.5 cells below the header gives endTime minus 5,400,000 ms. For an unknown
     * scale it returns 0.
     */
    private long getPlayPointTime() {

        long endTime = this.endTime.getTimeInMillis();
        int scrollY = this.scrollView.getScrollY() - TimelineMetrics.getHeaderCells(isLargeLayout) * scrollBgImage.cellHeight;
        long interval;
        switch (timeScale) {
            case 32:
                interval = (long) ((scrollY + pointPosition.y) / scrollBgImage.cellHeight * 3.6E06F);
                break;
            case 33:
                interval = (long) ((scrollY + pointPosition.y) / scrollBgImage.cellHeight * 180000.0F);
                break;
            case 34:
                interval = (long) ((scrollY + pointPosition.y) / scrollBgImage.cellHeight * 1000.0F);
                break;
            default:
                interval = endTime;
                break;
        }
        return endTime - interval;
    }

    /**
     * Routes responses by command. A successful login continues to getPlayList. Preview replies
     * always post message 102, with the bitmap when one arrived and without it otherwise, so the
     * default image appears on failure. A successful playlist plays in the embedded player, where
     * progress stays up until the playback callback hides it, or goes to playVideo. Every other
     * playlist path hides progress.
     */
    @Override
    public void onRecvLocalRecording(LocalRecordingResponse response) {
        if (response != null) {
            if (response.command.compareTo("/localrecording/form_login") == 0) {
                if (response.success) {
                    Logger.debug(logTag, "OnRecvLocalRecording", "FORM_LOGIN : success");
                    getPlayList();
                } else {
                    Logger.debug(logTag, "OnRecvLocalRecording", "FORM_LOGIN : fail");
                }

            } else if (response.command.compareTo("/localrecording/preimage") == 0) {
                boolean isUpdateImg = false;
                if (response.success) {
                    Logger.debug(logTag, "OnRecvLocalRecording", "GET_PREIMAGE : success");
                    Object obImg = response.data.get("data");
                    if (obImg instanceof Bitmap) {
                        Message msg = Message.obtain(null, 102);
                        msg.obj = obImg;
                        timelineHandler.sendMessage(msg);
                        isUpdateImg = true;
                    }
                } else {
                    Logger.debug(logTag, "OnRecvLocalRecording", "GET_PREIMAGE : fail");
                }
                if (isUpdateImg == false) {
                    Message msg = Message.obtain(null, 102);
                    timelineHandler.sendMessage(msg);
                }

            } else if (response.command.compareTo("m3u8") == 0) {
                if (response.success) {
                    Logger.debug(logTag, "OnRecvLocalRecording", "GET_PLAYLISTINFO : success");
                    String url = (String) response.data.get(LocalRecordingProtocol.F_URL);
                    HashMap<String, String> params = (HashMap<String, String>) response.data.get(LocalRecordingProtocol.F_PARAMS);

                    if (isLargeLayout) {
                        if (mediaPlayerView != null) {
                            ShowProgress(true);
                            mediaPlayerView.setVideoPath(url, params);
                            mediaPlayerView.start();
                            return;
                        }
                    } else {
                        playVideo(url, params);
                    }
                } else {
                    Logger.debug(logTag, "OnRecvLocalRecording", "GET_PLAYLISTINFO : fail");
                }
                ShowProgress(false);
            }
        }

    }

    /**
     * Sets the selected time and requests events around it. Unlike setCurrentRecordInfo, it
     * neither rebuilds the ruler nor asks for a preview.
     */
    public void initMedia(long time) {
        selectedTime = time;
        GetEventList(time);
    }

    // Requests the events within eight hours around the given time.
    private void GetEventList(long time) {

        // Stays true until finishedFetching runs, which pauses the settle work in executeRunnable.
        fetchingEvents = true;
        long pos = time;
        // While a spot is focused, the window centres on the spot's first event instead of on
        // time.
        if (spotFocused && selectedSpot != null && selectedSpot.events != null) {

            pos = selectedSpot.events.get(0).getEventInfo().getTime();
        }


        // A 16-hour window: 8 * 60 * 60 * 1000 = 28,800,000 ms on each side.
        long startTime = pos - 8 * 60 * 60 * 1000;
        long endTime = pos + 8 * 60 * 60 * 1000;

        try {
            Bundle data = new Bundle();
            data.putLong("StartTime", startTime);
            data.putLong("EndTime", endTime);

            // Message 105 carries the window to the host handler in StartTime and EndTime.
            Message msg = Message.obtain(null, 105);
            msg.setData(data);
            this.eventHandler.sendMessage(msg);

            savedTimeScale = timeScale;
        } catch (Exception ex) {
            ShowExceptionErr("GetEventList", ex);
        }

    }

    /**
     * Sends 106, the same code ShowProgress(false) sends, and clears fetchingEvents so settled
     * scrolls do their full work again.
     */
    private void finishedFetching() {
        try {

            Message msg = Message.obtain(null, 106);
            this.eventHandler.sendMessage(msg);
            fetchingEvents = false;
        } catch (Exception ex) {
            ShowExceptionErr("showFinish", ex);
        }

    }

    /**
     * Reloads clips and events from the store, rebuilds the ruler scrolled to selectedTime and
     * ends the fetch state. It re-enables scroll tracking even if one of those steps threw.
     */
    public void refreshViewGroup() {
        Logger.debug(logTag, "refresh", "entry");
        try {
            needToUpdateEvents = true;
            loadData();
            if (savedTimeScale != timeScale) {
            }
            updatefi(false, true);

            finishedFetching();
        } catch (Exception ex) {
            ShowExceptionErr("refresh", ex);
        }
        suspended = false;
    }

    /**
     * Refreshes the scale button images, recalculates the window, segments and spots, hands them
     * and the time range to the ruler, and resizes the content. The date button (tag 31) always
     * keeps the day-normal image, since no case covers its tag. The button whose tag equals
     * timeScale gets its focus image; the others get their normal image.
     */
    public void updatefi(boolean isScaleChanged, boolean init) {
        if (scaleButtons != null) {
            ImageView bt;
            for (int i = 0; i < scaleButtons.size(); i++) {

                bt = scaleButtons.get(i);
                int resources = R.drawable.timeline_time_day_normal;

                Object obj = bt.getTag();
                int scale = 0;
                if (obj != null
                        && Integer.class.isInstance(obj)) {

                    scale = Integer
                            .valueOf(obj.toString());
                }
                if (this.timeScale != scale) {
                    switch (scale) {
                        case 32:
                            resources = R.drawable.timeline_time_hour_normal;
                            break;
                        case 33:
                            resources = R.drawable.timeline_time_min_normal;
                            break;
                        case 34:
                            resources = R.drawable.timeline_time_sec_normal;
                            break;
                    }

                } else {
                    switch (scale) {
                        case 32:
                            resources = R.drawable.timeline_time_hour_focus;
                            break;
                        case 33:
                            resources = R.drawable.timeline_time_min_focus;
                            break;
                        case 34:
                            resources = R.drawable.timeline_time_sec_focus;
                            break;
                    }

                }
                bt.setImageResource(resources);
            }

        }

        updateData(init);
        scrollBgImage.setItems(this.spots, segments);
        scrollBgImage.setTimeRange(startTime, endTime, timeScale);
        scrollBgImage.cellCount = slotCount;
        if (slotCount != null)
            updateScrollViewSize(isScaleChanged, init);
    }


    /**
     * Builds the ruler window and its contents. deltaValue is half a cell: 30 min, 90 s or 500 ms.
     * The window spans slotCount cells centred on selectedTime (±12 h with 24 hour cells); endTime
     * is then clamped to now, with the part cut off kept in scrollDistance. Overlapping clips
     * become segments and events become spots, positioned down from endTime below the header
     * cells.
     */
    private void updateData(boolean resetTime) {
        try {
            long deltaValue;

            switch (this.timeScale) {
                case 32:
                    deltaValue = 1800000L;
                    break;
                case 33:
                    deltaValue = 90000L;
                    break;
                case 34:
                    deltaValue = 500L;
                    break;
                default:
                    deltaValue = 0L;
                    break;
            }
            long startTime;
            long endTime;

            slotCount = exceedPointTime(this.timeScale);
            endTime = selectedTime + slotCount * deltaValue;
            startTime = selectedTime - slotCount * deltaValue;

            this.startTime.setTimeInMillis(startTime);
            this.endTime.setTimeInMillis(endTime);

            Calendar curTime = Calendar.getInstance();
            curTime.setTimeInMillis(System.currentTimeMillis());

            if (this.endTime.compareTo(curTime) > 0) {

                // At hour scale, an endTime 2.5 h ahead of now gives 9,000,000 / 3,600,000 = 2.5
                // cells cut off.
                scrollDistance = (long) (Double
                        .valueOf(this.endTime.getTimeInMillis()
                                - curTime.getTimeInMillis()) / Double
                        .valueOf(2L * deltaValue) * scrollBgImage.cellHeight);

                this.endTime.setTimeInMillis(curTime.getTimeInMillis());
            } else {
                scrollDistance = 0L;
            }
            endTime = this.endTime.getTimeInMillis();
            int cellCount = slotCount.intValue() + 1;

            long recordInfoEnd;
            long recordInfoBegin;

            // Segments are rebuilt only when clips have been loaded.
            if (clips != null) {
                if (segments == null) {
                    segments = new ArrayList<TimelineSegment>();
                } else {
                    segments.clear();
                }
                TimelineSegment segment;
                RecordingClip clipData;
                for (int i = 0; i < clips.size(); i++) {
                    clipData = clips.get(i);
                    if (clipData.getStartTime() <= endTime
                            && clipData.getEndTime() >= startTime) {

                        segment = new TimelineSegment();
                        segment.setStartTime(clipData.getStartTime());
                        segment.setEndTime(clipData.getEndTime());
                        // top is the offset of the clip end below endTime, zero if the clip runs
                        // past it. It is whole cells times cellHeight plus the leftover fraction
                        // of a cell times unitHeight.
                        recordInfoBegin = clipData.getEndTime() > endTime ? 0L
                                : endTime - clipData.getEndTime();
                        recordInfoEnd = recordInfoBegin / (2L * deltaValue) * scrollBgImage.cellHeight;
                        segment.top = (long) (Double.valueOf(recordInfoBegin % (2L * deltaValue))
                                / Double.valueOf(2L * deltaValue) * scrollBgImage.unitHeight) + recordInfoEnd;
                        // bottom is the offset of the clip start, clamped to startTime, computed
                        // the same way.
                        recordInfoBegin = clipData.getStartTime() < startTime ? endTime - startTime
                                : endTime - clipData.getStartTime();
                        recordInfoEnd = recordInfoBegin / (2L * deltaValue) * scrollBgImage.cellHeight;
                        segment.bottom = (long) (Double.valueOf(recordInfoBegin % (2L * deltaValue))
                                / Double.valueOf(2L * deltaValue) * scrollBgImage.unitHeight) + recordInfoEnd;
                        segment.top += (long) (TimelineMetrics.getHeaderCells(isLargeLayout) * scrollBgImage.cellHeight);
                        segment.bottom += (long) (TimelineMetrics.getHeaderCells(isLargeLayout) * scrollBgImage.cellHeight);
                        segments.add(segment);
                    }
                }
            }
            if (spots != null) {
                spots.clear();
            } else {
                spots = new ArrayList<TimelineSpot>();
            }
            // Spots are grouped in half-cell buckets walking down from endTime, each covering
            // (endTime - deltaValue, endTime]. The 3 × (slotCount + 1) buckets reach past the
            // bottom of the window.
            int nspotto = cellCount * 3;
            TimelineSpot spot = null;

            for (int i = 0; i < nspotto; i++) {

                spot = new TimelineSpot();
                // All events are scanned for each bucket; an event exactly on a bucket's lower
                // bound falls into the next bucket.
                for (int j = 0; j < events.size(); j++) {

                    EventInfo eventInfo = events.get(j).getEventInfo();
                    if (eventInfo != null) {
                        recordInfoEnd = eventInfo.getTime();
                        if (recordInfoEnd <= endTime
                                && recordInfoEnd > endTime - deltaValue) {
                            if (spot == null) {
                                spot = new TimelineSpot();
                            }
                            spot.events.add(events.get(j));
                        }
                    }
                }
                endTime = endTime - deltaValue;
                if (spot != null
                        && spot.events.size() > 0) {
                    spot.center.x = scrollBgImage.spotX;
                    // Each bucket is half a cell down, so bucket 4 sits at header + 2 cells.
                    spot.center.y = (float) ((i * 0.5 + TimelineMetrics.getHeaderCells(isLargeLayout)) * scrollBgImage.cellHeight);
                    spot.bounds.set(spot.center.x - spotRadius,
                            spot.center.y - spotRadius, spot.center.x + spotRadius,
                            spot.center.y + spotRadius);
                    spots.add(spot);
                }
            }
        } catch (Exception ex) {
            ShowExceptionErr("updateData", ex);
        }

    }

    public void setDatePickerDialog(DatePickerDialog datePickerDialog) {
        this.datePicker = datePickerDialog;
    }

    /**
     * Cells per window: 24 at hour scale, 240 for any other scale.
     */
    private long exceedPointTime(int timeScale) {
        return timeScale == 32 ? 12 * 2
                : (timeScale == 33 ? 120 * 2 : 120 * 2);
    }

    /**
     * Pointer drift, in pixels, that triggers an event refetch. It is 4 cells at hour scale (4 h)
     * and 100 cells otherwise: 300 min at minute scale, 100 s at second scale.
     */
    private long exceedPointDistance(int timeScale) {
        long distance = timeScale == 32 ? scrollBgImage.cellHeight * 4
                : (timeScale == 33 ? (long) (scrollBgImage.cellHeight * 100)
                : scrollBgImage.cellHeight * 100);

        return distance;
    }

    /**
     * Only the large layout has a player to stop.
     */
    public void stopMedia() {
        if (mediaPlayerView != null) {
            mediaPlayerView.stop();
        }
    }

    /**
     * The host handler shows and hides progress: 107 shows it, 106 hides it.
     */
    public void ShowProgress(boolean bVisible) {
        try {

            Message msg = null;
            if (bVisible) {
                msg = Message.obtain(null, 107);
            } else {
                msg = Message.obtain(null, 106);
            }
            this.eventHandler.sendMessage(msg);
        } catch (Exception ex) {
            ShowExceptionErr("ShowProgress", ex);
        }
    }

    /**
     * Logs the error's message, or its toString when it is not an Exception, and never rethrows.
     * Every catch in this class ends here, so failures only appear in the log.
     */
    protected void ShowExceptionErr(String tag, Object error) {
        String excepMsg = "get Exception message fail";
        try {
            excepMsg = error != null ? (Exception.class.isInstance(error) ? "Exception : "
                    + ((Exception) error).getMessage()
                    : "Exception : " + error.toString())
                    : "Exception : " + "error object = null";
        } catch (Exception ex) {

        }
        Logger.error(logTag, tag, excepMsg);

    }

    /**
     * Hides the progress shown while the embedded player was loading, when playback starts or
     * stops; the end of playback changes nothing.
     */
    public class CViewPlaybackListener implements PlaybackCallback {

        @Override
        public void onPlayStart() {
            ShowProgress(false);
        }

        @Override
        public void onPlayStop() {
            ShowProgress(false);
        }

        @Override
        public void onPlayEnd() {
        }

    }

    /**
     * Holds the view weakly, so queued messages do not keep it alive. Codes: 101 spot touched, 102
     * show preview, 104 preview touched (start playback), 108 reopen the current record.
     */
    static class TimelineHandler extends android.os.Handler {

        private final WeakReference<TimelineViewGroup> weakReference;

        public TimelineHandler(TimelineViewGroup linearLayout) {
            weakReference = new WeakReference<TimelineViewGroup>(linearLayout);
        }

        @Override
        public void handleMessage(Message msg) {
            TimelineViewGroup li = weakReference.get();
            try
            {
                switch (msg.what) {
                case 101:
                    Logger.debug(li.logTag, "MSGHandler", "EVENT_SPOT_TOUCH");
                    // Event spot selected.
                    if ((msg.obj instanceof TimelineSpot)) {
                        TimelineSpot spot = (TimelineSpot) msg.obj;
                        li.spotFocused = true;
                        if (spot.events.size() > 1) {
                            // Multiple events: zoom in one scale and reload.
                            Logger.debug(li.logTag, "MSGHandler", "Event count > 1");
                            if (spot.events.get(0) != null
                                    && spot.events.get(0).getEventInfo() != null) {
                                li.ShowProgress(true);
                                EventInfo eventInfo = spot.events.get(0).getEventInfo();
                                RecordInfo recordInfo = li.recordInfo;
                                recordInfo.selectedTime = eventInfo.getTime();

                                // Zooms in one step: hour to minute, any other scale to second.
                                if (recordInfo.timeScale == 32){
                                    recordInfo.timeScale = 33;
                                }
                                else{
                                    recordInfo.timeScale = 34;
                                }

                                Message message = new Message();
                                message.what = 108;
                                message.obj = spot;
                                // After 100 ms, message 108 reopens the record with the new scale
                                // and time through setCurrentRecordInfo.
                                li.timelineHandler.sendMessageDelayed(message, 100L);
                            }
                        } else {
                            // Only one event or no event.
                            if (spot.events.size() > 0) {
                                Logger.debug(li.logTag, "MSGHandler", "Event count = 1");
                                if (spot.events.get(0) != null
                                        && spot.events.get(0).getEventInfo() != null) {
                                    // A single event centres the view on it and requests events
                                    // around it.
                                    li.initMedia(spot.events.get(0).getEventInfo().getTime());
                                }
                            }
                        }
                    }
                    break;
                case 102:
                    Logger.debug(li.logTag, "MSGHandler", "EVENT_UPDATE_IMAGE");
                    try {
                        Bitmap b;
                        long imageTime;
                        if (msg.obj != null && msg.obj instanceof Bitmap) {
                            b = (Bitmap) msg.obj;
                            // The caption shows the pointer time, even when the preview was
                            // requested for a focused spot's event time.
                            imageTime = li.getPlayPointTime();
                        } else {
                            b = BitmapFactory.decodeResource(
                                    li.getResources(),
                                    R.drawable.timeline_view_default);
                            imageTime = li.getPlayPointTime();
                        }
                        // The old bitmap is recycled only after mVideoView has been handed the new
                        // one.
                        if (b != null) {
                            li.mVideoView.setVideoImage(b);
                            li.recycleBitmap();
                            li.currentBitmap = b;
                            li.setVideoTime(imageTime);
                        }
                    } catch (Exception ex) {
                        li.ShowExceptionErr("EVENT_UPDATE_IMAGE", ex);
                    }
                    break;
                case 104:
                    Logger.debug(li.logTag, "MSGHandler", "EVENT_TOUCH_IMAGE");
                    // Progress stays visible until the playlist response, or the embedded player's
                    // callback, hides it.
                    li.ShowProgress(true);
                    if (li.isLargeLayout && li.mediaPlayerView != null) {
                        // In the large layout, the player is prepared before the login round trip
                        // starts.
                        li.mediaPlayerView.prepare();
                    }
                    li.loginLRRouter();
                    break;

                case 108:
                    li.setCurrentRecordInfo(li.recordInfo);
                    break;

                default:
                    Logger.debug(li.logTag, "MSGHandler", "default");
                    break;
                }
            }
            catch (Exception ex)
            {
                li.ShowExceptionErr("MSGHandler", ex);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Tag 31 opens the date picker if one was set. Any other tag that differs from the current
     * scale becomes the new scale and is saved in recordInfo, so a reload keeps it. After
     * executeDelay ms, refreshRunnable rebuilds the ruler around selectedTime and hides the
     * progress shown here.
     */
    private class TimeScaleListener implements
            View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                Object obj = v.getTag();
                if (obj != null
                        && Integer.class.isInstance(obj)) {

                    int scale = Integer.valueOf(obj.toString());
                    if (scale == 31) {
                        if (datePicker != null) {
                            datePicker.show();
                        }
                    } else if (timeScale != scale) {
                        ShowProgress(true);
                        preScale = timeScale;
                        timeScale = scale;
                        // Record the current timescale status.
                        recordInfo.timeScale = timeScale;
                        postDelayed(refreshRunnable, executeDelay);
                    }
                }
            } catch (Exception ex) {
                ShowExceptionErr("TimeScaleListener", ex);
            }
        }

    }

    /**
     * Runs on every scroll change. It shows the pointer (findValidSpot may hide it again), keeps
     * the pointer line below the header, and starts polling when none is active and the view is
     * not suspended.
     */
    private class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
        @Override
        public void onScrollChanged() {
            pointerImg.setVisibility(View.VISIBLE);
            // Keep the pointer from moving above the first cell.
            if (scrollView.getScrollY() + pointPosition.y <
                    TimelineMetrics.getHeaderCells(isLargeLayout) * scrollBgImage.cellHeight) {
                scrollView.smoothScrollTo(0, (int) (TimelineMetrics.getHeaderCells(isLargeLayout) * scrollBgImage.cellHeight -
                        pointPosition.y));
            }
            if (!tochFlag && !suspended) {
                startScrollTracking();
            }
        }
    }

    /**
     * Places the pointer at 20% of the timeline column width, centred on its own width. Vertically
     * it sits level with the middle of the preview's background bitmap, 5 px higher. pointPosition
     * is updated too, so time readings and spot snapping use the new line. If the preview has no
     * bitmap, y keeps its earlier value.
     */
    class PointerHandler extends android.os.Handler {

        @Override
        public void handleMessage(Message msg) {

            RelativeLayout.LayoutParams layPointParams = (RelativeLayout.LayoutParams) pointerImg.getLayoutParams();
            pointPosition.x = scrollLayout.getWidth() * 0.2f - pointerImg.getWidth() / 2;
            Bitmap bitmap = mVideoView.getBackgroundBitmap();
            if (bitmap != null) {
                pointPosition.y = (float) (bitmap.getHeight() / 2 + mVideoView.getTop()
                        - pointerImg.getHeight() / 2 - 5);
            }
            layPointParams.setMargins((int) pointPosition.x,
                    (int) pointPosition.y, 0, 0);
            pointerImg.setLayoutParams(layPointParams);
            pointerImg.invalidate();
            super.handleMessage(msg);
        }

    }

    /**
     * Describes the record to show. The view writes selectedTime and timeScale back into it as the
     * user scrolls or zooms, so reopening it restores position and scale. setCurrentRecordInfo
     * treats zero times as unset.
     */
    public static class RecordInfo {
        public RecordingSource source;
        public int index = -1;
        public RecordingDevice device = null;
        public RecordingDevice router = null;
        public long clipStartTime = 0L;
        public long clipEndTime = 0L;
        public long eventStartTime = 0L;
        public long eventEndTime = 0L;
        public long selectedTime = 0L;
        /**
         * 32 hour, 33 minute, 34 second, as in timeScale.
         */
        public int timeScale = 32;
    }
}
