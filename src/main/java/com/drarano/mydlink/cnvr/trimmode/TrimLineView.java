/*
 * Draws a vertical time line for one device and converts between timestamps and vertical pixel
 * positions. The range runs loadTime either side of centerTime and is split into three equal time
 * steps above the centre and three below, each drawn as one section of sectionHeight plus 5
 * pixels. timeToY and yToTimeNotify both use that mapping, and yToTimeNotify reports each result
 * to the listener. setCenterTime fixes the range and device, layoutBounds then sizes the paints
 * and rebuilds the tick labels, and refreshRecords loads recordings and events from the event
 * database for onDraw, which draws events as clustered markers.
 */
package com.drarano.mydlink.cnvr.trimmode;

import app.media.TrackedFrame;
import app.res3.DrawableRes;
import app.log.TunnelSettings;

import com.drarano.mydlink.timeline.TimeSpan;

import eventdb.EventDatabase;
import eventdb.EventItem;
import eventdb.TimelineItem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrimLineView extends View {
    /**
     * Device whose recordings and events refreshRecords queries; setCenterTime sets it.
     */
    String deviceIdForLine = "";
    int viewWidth;
    int viewHeight;
    /**
     * onDraw, timeToY and layoutBounds use these same numbers as literals (x 60, stroke 15, gap 5,
     * text 35), so only defSection among these fields is read by that code.
     */
    final int centerX = 60;
    final String logTag = "TrimLineView";
    /**
     * Pixel height of one section; layoutBounds sets it to viewHeight / 8, and one time step spans
     * this plus the 5-pixel gap.
     */
    float sectionHeight = 100.0f;
    final float baseLineWidth = 15.0f;
    final float sectionGap = 5.0f;
    final float baseTextSize = 35.0f;
    final float baseOffset = 50.0f;
    final float defSection = 8.0f;
    Paint dashPaint = new Paint();
    Paint baseLinePaint = new Paint();
    Paint eventPaint = new Paint();
    Paint labelPaint = new Paint();
    Paint dateLabelPaint = new Paint();
    TextPaint textPaint = new TextPaint();
    /**
     * Bounds width divided by 308, applied to stroke widths and text sizes.
     */
    float scale = 1.0f;
    int greyColor = Color.rgb(204, 204, 204);
    int accentColor = Color.rgb(0, 176, 208);
    int mutedColor = Color.rgb(146, 146, 146);
    int secondaryColor = Color.rgb(70, 175, 206);
    /**
     * Range in milliseconds; the distance from centerTime to each end, divided by three, is the
     * time covered by one section on that side.
     */
    long rangeStart = 0;
    long rangeEnd = 0;
    long centerTime = 0;
    /**
     * Half-width of the range, 600000 ms, so the line spans 20 minutes.
     */
    long loadTime = 600000;
    /**
     * layoutBounds fills nine entries: text placeholders at indices 0 and 8, formatted times at 1
     * to 7; onDraw draws only indices 1 to 7.
     */
    List<String> timeLabels = new ArrayList();
    long lineStartTime = 0;
    long lineEndTime = 0;
    String dateLabel = "";
    /**
     * One more than the index of the label where the day of month changes, or -1; onDraw puts
     * dateLabel above label dateMarkerIndex - 1.
     */
    int dateMarkerIndex = -1;
    List timelineData;
    /**
     * Marker images chosen in onDraw by group size, event type value and the group's visible flag.
     */
    Bitmap singleAlertBitmap;
    Bitmap multiBitmap;
    Bitmap multiAlertBitmap;
    Bitmap singleSelectedBitmap;
    Bitmap multiSelectedBitmap;
    Bitmap singleAlertSelectedBitmap;
    Bitmap multiAlertSelectedBitmap;
    Bitmap singleBitmap;
    public Rect bounds;
    TimeLinePosChangeListener timeListener;
    long currentTime;
    int topPadding = 0;
    EventDatabase recordingDatabase;
    /**
     * recordings holds spans drawn as accent bars, rawClips the queried events and groupedClips
     * their clusters; refreshRecords replaces all of them.
     */
    List recordings = new ArrayList();
    List recordingsCopy = new ArrayList();
    List rawClips = new ArrayList();
    List unusedClips = new ArrayList();
    List groupedClips = new ArrayList();

    /**
     * Receives each timestamp yToTimeNotify computes when notification is on.
     */
    public interface TimeLinePosChangeListener {
        void onTimeChanged(Long l);
    }

    // An event joins the last group while it is later than 90 s before that group's first event.
    private List groupClips(List eventList) {
        // Each group is created holding one event, so no group built here is empty and onDraw can
        // read entry 0 of any group.
        List<TrackedFrame> grouped = new ArrayList<>();
        for (int i = 0; i < eventList.size(); i++) {
            EventItem eventItem = (EventItem) eventList.get(i);
            if (grouped.size() != 0) {
                if (((TrackedFrame) grouped.get(grouped.size() - 1)).entries.size() > 0) {
                    // Example: if the last group's first event starts at 1,000,000 ms, an event at
                    // 950,000 joins it (910,000 < 950,000) and one at 900,000 opens a new group.
                    if (((EventItem) ((TrackedFrame) grouped.get(grouped.size() - 1)).entries.get(0)).getDeviceInfo().getStartTime() - 90000 < ((EventItem) eventList.get(i)).getDeviceInfo().getStartTime()) {
                        ((TrackedFrame) grouped.get(grouped.size() - 1)).entries.add(eventItem);
                    } else {
                        TrackedFrame tf = new TrackedFrame();
                        tf.entries.add(eventItem);
                        grouped.add(tf);
                    }
                } else {
                    TrackedFrame tf2 = new TrackedFrame();
                    tf2.entries.add(eventItem);
                    grouped.add(tf2);
                }
            } else {
                TrackedFrame tf3 = new TrackedFrame();
                tf3.entries.add(eventItem);
                grouped.add(tf3);
            }
        }
        return grouped;
    }

    /**
     * The range is not built around timestamp here; setCenterTime or setTime does that.
     */
    public TrimLineView(Context context, int padding, long timestamp) {
        super(context);
        this.topPadding = padding;
        this.centerTime = timestamp;
        initResources(context);
    }

    private void initResources(Context context) {
        setBackgroundColor(-12303292);
        long j = this.loadTime;
        // Starts the range at loadTime either side of a fixed constant until setCenterTime or
        // setTime replaces it.
        this.rangeStart = -92546048 - j;
        this.rangeEnd = j + -92546048;
        this.baseLinePaint.setStyle(Paint.Style.STROKE);
        this.baseLinePaint.setStrokeWidth(15.0f);
        this.baseLinePaint.setColor(this.greyColor);
        this.eventPaint.setStyle(Paint.Style.STROKE);
        this.eventPaint.setStrokeWidth(15.0f);
        this.eventPaint.setColor(this.accentColor);
        this.dashPaint.setStrokeWidth(15.0f);
        this.dashPaint.setStyle(Paint.Style.STROKE);
        this.dashPaint.setColor(-1);
        this.singleBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableRes.eventSingle);
        this.multiBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableRes.eventMulti);
        this.singleAlertBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableRes.eventSingleAlert);
        this.multiAlertBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableRes.eventMultiAlert);
        this.singleSelectedBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableRes.eventSingle);
        this.multiSelectedBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableRes.eventMulti);
        this.singleAlertSelectedBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableRes.eventSingleAlert);
        this.multiAlertSelectedBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableRes.eventMultiAlert);
        this.bounds = new Rect();
        // Closes a database left open by an earlier call before opening one bound to the
        // application context.
        if (this.recordingDatabase != null) {
            this.recordingDatabase.close();
        }
        this.recordingDatabase = new EventDatabase(context.getApplicationContext());
    }

    /**
     * Centre time sits four sections down; later times move up and earlier times down by one
     * section per third of the distance to rangeEnd or rangeStart, whole steps by long division
     * and the remainder scaled by h / d. Example, loadTime 600000, sectionHeight 100, no padding:
     * d = 200000, h = 105, start = 420; 300000 ms after centre gives 105 + 52.5, cast to 157, so y
     * = 263. Each side needs at least 3 ms of range, or d is zero and the long division throws.
     */
    public int timeToY(long time) {
        int y;
        float h = this.sectionHeight + 5.0f;
        int start = (int) (4.0f * h);
        if (time - this.centerTime > 0) {
            long d = (this.rangeEnd - this.centerTime) / 3;
            long diff = time - this.centerTime;
            y = start - ((int) ((diff / d) * h + (diff % d) * (h / d)));
        } else if (time - this.centerTime < 0) {
            long d2 = (this.centerTime - this.rangeStart) / 3;
            long diff = this.centerTime - time;
            y = start + ((int) ((diff / d2) * h + (diff % d2) * (h / d2)));
        } else {
            return start;
        }
        return y - (this.topPadding / 2);
    }

    /**
     * Same as yToTimeNotify with the listener notified.
     */
    public long yToTime(int y) {
        return yToTimeNotify(y, true);
    }

    /**
     * Adds back half the top padding, splits the offset into a section index and a pixel
     * remainder, and counts up from the centre above half the view height, down below it; the
     * per-pixel rate d / h is truncated to whole milliseconds. Example with d = 200000, h = 105 in
     * an 800-pixel view: offset 210 gives index 2, remainder 0, so centre + 200000 + 105 × 1904 =
     * centre + 399920.
     */
    public long yToTimeNotify(int y, boolean notifyListener) {
        long timestamp;
        int offsetY = y + (this.topPadding / 2);
        float h = this.sectionHeight + 5.0f;
        int index = offsetY / ((int) h);
        int remaining_y = offsetY % ((int) h);
        if (offsetY < this.viewHeight / 2) {
            long d = (this.rangeEnd - this.centerTime) / 3;
            timestamp = this.centerTime + (long) (3.0f - index) * d + (long) (h - remaining_y) * (long) (d / h);
            if (notifyListener && this.timeListener != null) {
                this.timeListener.onTimeChanged(Long.valueOf(timestamp));
            }
        } else if (offsetY == this.viewHeight / 2) {
            timestamp = 0;
        } else {
            long d2 = (this.centerTime - this.rangeStart) / 3;
            // Offset 4h (420 with h = 105) gives index 4, remainder 0 and maps back to centerTime;
            // each further section subtracts d2, each remainder pixel a truncated d2 / h.
            timestamp = this.centerTime - (long) (index - 3.0f - 1.0f) * d2 - (long) remaining_y * (long) (d2 / h);
            if (notifyListener && this.timeListener != null) {
                this.timeListener.onTimeChanged(Long.valueOf(timestamp));
            }
        }
        return timestamp;
    }

    /**
     * Labels and records follow the new range only after layoutBounds and refreshRecords run.
     */
    public void setCenterTime(long timestamp, String deviceIdForLine) {
        this.centerTime = timestamp;
        this.rangeStart = this.centerTime - this.loadTime;
        this.rangeEnd = this.centerTime + this.loadTime;
        this.deviceIdForLine = deviceIdForLine;
    }

    /**
     * Derives every size from the new bounds, scale from width and sectionHeight as one eighth of
     * height, then rebuilds the labels from the current range; call it after setCenterTime so the
     * labels match.
     */
    public void layoutBounds(int left, int top, int right, int bottom) {
        this.bounds.left = left;
        this.bounds.top = top;
        this.bounds.right = right;
        this.bounds.bottom = bottom;
        this.scale = this.bounds.width() / 308.0f;
        this.eventPaint.setStrokeWidth(15.0f * this.scale);
        this.baseLinePaint.setStrokeWidth(15.0f * this.scale);
        this.viewHeight = bottom - top;
        this.viewWidth = right - left;
        this.sectionHeight = this.viewHeight / this.defSection;
        this.dateLabelPaint.setTextSize(this.scale * 35.0f);
        this.dateLabelPaint.setColor(this.accentColor);
        this.labelPaint.setTextSize(this.scale * 35.0f);
        this.labelPaint.setColor(this.greyColor);
        this.timeLabels.clear();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dfDate = new SimpleDateFormat("MMM dd", Locale.getDefault());
        this.timeLabels.add("Header");
        Date d = new Date(this.rangeEnd);
        this.timeLabels.add(df.format(d));
        long around_non_last = (this.rangeEnd - this.centerTime) / 3;
        int lastDate = 0;
        // Labels 2 to 4 are centre + 2d, centre + d and centre; with d = 200000 that is +400000,
        // +200000 and 0 ms.
        for (int m = 0; m < 3; m++) {
            Date d2 = new Date(this.centerTime + (((3 - m) - 1) * around_non_last));
            // getDate is the day of month, so only that number marks a day change; lastDate starts
            // at 0, so the first label just sets dateLabel.
            if (lastDate != d2.getDate()) {
                if (lastDate != 0 && lastDate != d2.getDate()) {
                    // Set before the label is added, so it is the new label's index plus one.
                    this.dateMarkerIndex = this.timeLabels.size() + 1;
                }
                lastDate = d2.getDate();
                this.dateLabel = dfDate.format(d2);
            }
            this.timeLabels.add(df.format(d2));
        }
        // Drawn line end: rangeEnd minus any remainder lost dividing by three.
        this.lineEndTime = this.centerTime + (3 * around_non_last);
        long around_non_last2 = (this.centerTime - this.rangeStart) / 3;
        // Starts at 1 because label 4 is already the centre; labels 5 and 6 are centre - d2 and
        // centre - 2 × d2.
        for (int m2 = 1; m2 < 3; m2++) {
            Date d3 = new Date(this.centerTime - (around_non_last2 * m2));
            if (lastDate != d3.getDate()) {
                if (lastDate != 0 && lastDate != d3.getDate()) {
                    this.dateMarkerIndex = this.timeLabels.size() + 1;
                }
                lastDate = d3.getDate();
                this.dateLabel = dfDate.format(d3);
            }
            this.timeLabels.add(df.format(d3));
        }
        this.lineStartTime = this.centerTime - (3 * around_non_last2);
        Date d4 = new Date(this.rangeStart);
        this.timeLabels.add(df.format(d4));
        this.timeLabels.add("Footer");
        // Applies the bounds to the view itself once the labels exist.
        layout(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom);
    }

    public long getLineEndTime() {
        return this.lineEndTime;
    }

    public float getDefSection() {
        return this.defSection;
    }

    public float getLineSectionLength() {
        return this.sectionHeight + 5.0f;
    }

    public long getLineStartTime() {
        return this.lineStartTime;
    }

    public float getLineWidth() {
        return 15.0f * this.scale;
    }

    public long getLoadTime() {
        return this.loadTime;
    }

    /**
     * Returns scale.
     */
    public float getOffset() {
        return this.scale;
    }

    /**
     * Widens the event query by one sixth of the range on each side: a 1200000 ms range is queried
     * 200000 ms past each end. invalidate only schedules a redraw, so a draw that runs after this
     * method returns reads the new lists.
     */
    public void refreshRecords() {
        invalidate();
        long start = this.rangeStart - ((this.rangeEnd - this.rangeStart) / 6);
        long end = this.rangeEnd + ((this.rangeEnd - this.rangeStart) / 6);
        this.recordings = this.recordingDatabase.getTimelines(this.deviceIdForLine, 0L, 0L, false);
        // Same list object, not a copy.
        this.recordingsCopy = this.recordings;
        this.rawClips = this.recordingDatabase.queryEvents(this.deviceIdForLine, start, end, false);
        this.groupedClips = groupClips(this.rawClips);
        String logBuilder = "start time => " + start + " end time => " + end + " size => " + this.recordings.size();
        TunnelSettings.logStageA("TrimLineView", "update", logBuilder);
    }

    /**
     * Draws in layers: grey base line at x 60, accent bars for recordings, white dash ticks,
     * labels, then event markers on top.
     */
    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float eventScaleWidth = this.singleBitmap.getWidth() * 0.46f;
        float eventScaleTop = this.singleBitmap.getHeight() * 0.39f;
        Path line = new Path();
        line.moveTo(60.0f, 0.0f);
        line.lineTo(60.0f, this.viewHeight + this.topPadding);
        canvas.drawPath(line, this.baseLinePaint);
        for (int i = 0; i < this.recordings.size(); i++) {
            Path eventPath = new Path();
            // A recording's end maps to its top y and its start to its bottom y; both are clamped
            // because timeToY returns values outside the view.
            int start_y = timeToY(((TimelineItem) this.recordings.get(i)).getEndTime());
            int end_y = timeToY(((TimelineItem) this.recordings.get(i)).getStartTime());
            if (start_y < 0) {
                start_y = 0;
            }
            if (end_y > this.viewHeight + this.topPadding) {
                end_y = this.viewHeight + this.topPadding;
            }
            eventPath.moveTo(60.0f, start_y);
            eventPath.lineTo(60.0f, end_y);
            canvas.drawPath(eventPath, this.eventPaint);
        }
        this.dashPaint.setStrokeWidth(15.0f * this.scale);
        // 5-pixel dashes separated by sectionHeight repeat every sectionHeight + 5 pixels, the
        // same spacing as one time step, so they mark section boundaries.
        DashPathEffect outLine = new DashPathEffect(new float[]{5.0f, this.sectionHeight, 5.0f, this.sectionHeight}, 1.0f);
        this.dashPaint.setPathEffect(outLine);
        canvas.drawPath(line, this.dashPaint);
        // The date label sits one text size above the label where the day changes.
        for (int i2 = 1; i2 < this.defSection; i2++) {
            if (this.dateMarkerIndex != -1 && i2 == this.dateMarkerIndex - 1) {
                canvas.drawText(this.dateLabel, 100.0f, ((this.sectionHeight + 5.0f) * i2) - (this.scale * 35.0f), this.dateLabelPaint);
            }
            canvas.drawText(this.timeLabels.get(i2), 100.0f, (this.sectionHeight + 5.0f) * i2, this.labelPaint);
        }
        for (int i3 = 0; i3 < this.groupedClips.size(); i3++) {
            TrackedFrame trackedFrame = (TrackedFrame) this.groupedClips.get(i3);
            int eventType = 0;
            try {
                // If reading the value throws, the type stays 0 and plain markers are used.
                eventType = ((EventItem) trackedFrame.entries.get(0)).getDeviceInfo().getRetryCount();
            } catch (Exception e) {
            }
            // More than one event gets multi images; 512 and 513 pick alert images, every other
            // value the plain ones, and visible picks the selected variant. The offsets use the
            // single bitmap's size so 46% across and 39% down lands on the line at the group's
            // first start.
            if (trackedFrame.entries.size() > 1) {
                canvas.drawBitmap(eventType == 256 || eventType == 257 ? !trackedFrame.visible ? this.multiBitmap : this.multiSelectedBitmap : eventType == 512 || eventType == 513 ? !trackedFrame.visible ? this.multiAlertBitmap : this.multiAlertSelectedBitmap : !trackedFrame.visible ? this.multiBitmap : this.multiSelectedBitmap, 60.0f - eventScaleWidth, timeToY(((EventItem) trackedFrame.entries.get(0)).getDeviceInfo().getStartTime()) - eventScaleTop, (Paint) null);
            } else {
                canvas.drawBitmap(eventType == 256 || eventType == 257 ? !trackedFrame.visible ? this.singleBitmap : this.singleSelectedBitmap : eventType == 512 || eventType == 513 ? !trackedFrame.visible ? this.singleAlertBitmap : this.singleAlertSelectedBitmap : !trackedFrame.visible ? this.singleBitmap : this.singleSelectedBitmap, 60.0f - eventScaleWidth, timeToY(((EventItem) trackedFrame.entries.get(0)).getDeviceInfo().getStartTime()) - eventScaleTop, (Paint) null);
            }
        }
    }

    /**
     * Reuses the existing list and keeps only non-null spans; a null argument leaves the current
     * data untouched.
     */
    public void setData(List<TimeSpan> timeSpanList) {
        if (timeSpanList != null) {
            if (this.timelineData != null) {
                this.timelineData.clear();
            } else {
                this.timelineData = new ArrayList();
            }
            for (int i = 0; i < timeSpanList.size(); i++) {
                TimeSpan item = timeSpanList.get(i);
                if (item != null) {
                    this.timelineData.add(item);
                }
            }
        }
    }

    /**
     * Leaves centerTime, the device and the labels unchanged, and does not redraw.
     */
    public void setTime(long time) {
        this.currentTime = time;
        this.rangeStart = this.currentTime - this.loadTime;
        this.rangeEnd = this.currentTime + this.loadTime;
    }

    public void setTimeLinePosChangeListener(TimeLinePosChangeListener listener) {
        this.timeListener = listener;
    }
}
