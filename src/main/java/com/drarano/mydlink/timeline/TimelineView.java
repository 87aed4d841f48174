/*
 * Draws a vertical timeline: a column of grey row lines with white ticks, accent lines where span
 * pixel ranges overlap the middle rows, time or date labels counting back from endCalendar, and
 * bitmap markers for tracked frames. setData fills the spot and span lists and records the min and
 * max span times. setViewport derives a scale from a 308 px design width and places the view, and
 * setTimeRange sets the calendars and label step. After each draw a 201 message is posted to the
 * handler, and a tap inside a spot's bounds posts 101 with that frame, so setHandler must come
 * before the first draw.
 */
package com.drarano.mydlink.timeline;

import app.log.AppLog;
import app.media.TrackedFrame;
import app.res3.DrawableRes;
import eventdb.EventItem;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimelineView extends View {
    /**
     * Width the sizes were designed for: setViewport sets scale to the view width over 308, e.g.,
     * 616 px gives scale 2, 30 px strokes and 70 px text.
     */
    final int designWidth = 308;
    final int designHeight = 1539;
    /**
     * The initial timeScale is modeMonth; onDraw's label stepping tests only the values 31 to 34,
     * and every other value shows time labels that do not step.
     */
    final int modeDay = 11;
    final int modeWeek = 12;
    final int modeMonth = 13;
    final int modeYear = 14;

    final int columnCount = 3;

    final float strokeWidthBase = 15;
    final float textSizeBase = 35;
    final float textSizeLarge = 50;
    float scale = 1;
    public int tickLength = 5;
    public int rowHeight = 145;
    /**
     * Computed once at construction as 145 + 5 = 150 px per row; later changes to rowHeight or
     * tickLength update neither this nor maxScroll.
     */
    public int rowStep = rowHeight + tickLength;
    public float labelPadding = 37;

    /**
     * Default of 400 by 2500 px until setViewport replaces it.
     */
    public Rect bounds;

    Paint accentPaint;
    Paint linePaint;
    TextPaint textPaint;
    Paint largeLabelPaint;
    Paint highlightTextPaint;
    Paint gridPaint;

    /**
     * Raw lists: spans holds TimeSpan objects and spots holds TrackedFrame objects, cast on each
     * read.
     */
    List spans;
    List spots;
    int timeScale;
    int pixelOffset;

    /**
     * Eight marker variants: single spot or group, normal or alert, each with a selected form used
     * when the frame's visible flag is set.
     */
    Bitmap spotBitmap;
    Bitmap spotAlertBitmap;
    Bitmap groupBitmap;
    Bitmap groupAlertBitmap;
    Bitmap spotBitmapSelected;
    Bitmap spotAlertBitmapSelected;
    Bitmap groupBitmapSelected;
    Bitmap groupAlertBitmapSelected;

    int lightGrayColor;
    int accentColor;
    int textColor;
    int highlightColor;


    public TimelineView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        lightGrayColor = Color.rgb(204, 204, 204);
        accentColor = Color.rgb(0, 176, 208);
        textColor = Color.rgb(146, 146, 146);
        highlightColor = Color.rgb(70, 175, 206);

        Resources resources = context.getResources();
        spotBitmap = BitmapFactory.decodeResource(resources, DrawableRes.timelineSpot);
        groupBitmap = BitmapFactory.decodeResource(resources, DrawableRes.timelineGroup);

        spotAlertBitmap = BitmapFactory.decodeResource(resources, DrawableRes.timelineSpotAlert);
        groupAlertBitmap = BitmapFactory.decodeResource(resources, DrawableRes.timelineGroupAlert);

        spotBitmapSelected = BitmapFactory.decodeResource(resources, DrawableRes.timelineSpotSelected);
        groupBitmapSelected = BitmapFactory.decodeResource(resources, DrawableRes.timelineGroupSelected);

        spotAlertBitmapSelected = BitmapFactory.decodeResource(resources, DrawableRes.timelineSpotAlertSelected);
        groupAlertBitmapSelected = BitmapFactory.decodeResource(resources, DrawableRes.timelineGroupAlertSelected);

        pixelOffset = 500;
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        cursorCalendar = Calendar.getInstance();
        // Number of middle rows that draw spans; onDraw draws 11 + hourOffset rows, which is 31
        // with this value.
        hourOffset = 20L;

        bounds = new Rect(0, 0, 400, 2500);

        spans = new ArrayList();
        spots = new ArrayList();
        timeScale = modeMonth;

        accentPaint = new Paint();
        accentPaint.setColor(accentColor);
        accentPaint.setAntiAlias(true);
        accentPaint.setStrokeWidth(strokeWidthBase);

        linePaint = new Paint();
        linePaint.setColor(lightGrayColor);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(strokeWidthBase);

        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSizeBase);

        largeLabelPaint = new Paint();
        largeLabelPaint.setColor(Color.WHITE);
        largeLabelPaint.setTextSize(textSizeLarge);

        highlightTextPaint = new Paint();
        highlightTextPaint.setColor(highlightColor);
        highlightTextPaint.setTextSize(textSizeBase);

        gridPaint = new Paint();
        gridPaint.setColor(Color.GRAY);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(10.0f);

    }

    /**
     * A null list leaves the old data in place; otherwise both lists are rebuilt, skipping null
     * items, and the caller's objects are stored by reference. minTime and maxTime treat 0 as
     * unset; e.g., spans 100-200 and 50-150 give min 50 and max 200.
     */
    public void setData(List frames, List times) {

        if (frames == null || times == null)
            return;

        if (spots != null)
            spots.clear();
        else
            spots = new ArrayList();

        if (spans != null)
            spans.clear();
        else
            spans = new ArrayList();

        for (int i = 0; i < frames.size(); i++) {
            TrackedFrame frame = (TrackedFrame) frames.get(i);
            if (frame == null)
                continue;

            spots.add(frame);

        }

        minTime = 0;
        maxTime = 0;
        for (int i = 0; i < times.size(); i++) {

            TimeSpan span = (TimeSpan) times.get(i);
            if (span == null)
                continue;

            spans.add(span);

            if (minTime == 0 || minTime > span.start)
                minTime = span.start;
            if (maxTime == 0 || maxTime < span.end)
                maxTime = span.end;
        }

    }

    public void setViewport(int left, int top, int right, int bottom, int pixelOffset) {
        bounds.left = left;
        bounds.right = right;
        bounds.top = top;
        bounds.bottom = bottom;
        // Only the stroke and base text paints are rescaled; layout() then places the view at the
        // given bounds directly.
        scale = (float) bounds.width() / designWidth;
        accentPaint.setStrokeWidth(strokeWidthBase * scale);
        linePaint.setStrokeWidth(strokeWidthBase * scale);
        textPaint.setTextSize(textSizeBase * scale);
        highlightTextPaint.setTextSize(textSizeBase * scale);
        this.pixelOffset = pixelOffset;

        layout(
                bounds.left,
                bounds.top,
                bounds.right,
                bounds.bottom);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setTimeScale(int timeScale) {
        this.timeScale = timeScale;
    }

    /**
     * Stores the calendars by reference; onDraw only copies endCalendar's time into
     * cursorCalendar, so drawing does not change the caller's objects.
     */
    public void setTimeRange(Calendar startCalendar, Calendar endCalendar, int timeScale) {
        setTimeScale(timeScale);

        this.startCalendar = startCalendar;
        this.endCalendar = endCalendar;
    }

    Long hourOffset;
    Calendar startCalendar;
    Calendar endCalendar;
    Calendar cursorCalendar;
    long maxTime;
    long minTime;
    boolean pressed = false;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", java.util.Locale.getDefault());
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault());
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd\r\nHH:mm:ss", java.util.Locale.getDefault());
    public float originX = 0;
    /**
     * 150 * 5 = 750, fixed at construction.
     */
    float maxScroll = rowStep * 5;

    /**
     * Returns the index of the first spot whose bounds contain the point, edges included, so among
     * overlapping spots the lowest index wins; returns -1 when there is no hit or spots is null.
     */
    public int findSpotAt(float x, float y) {
        if (spots != null) {
            for (int i = 0; i < spots.size(); i++) {
                TrackedFrame spot = (TrackedFrame) spots.get(i);
                if (x <= spot.bounds.right && x >= spot.bounds.left && y <= spot.bounds.bottom && y >= spot.bounds.top) {
                    AppLog.debug("TimelineView", "checkSpotTouchArea", String.format("checkSpotTouchArea   spot n = %d ", i));
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The timeline column sits at 20% of the view width, e.g., 61.6 px for a 308 px view;
        // spots are placed on the same x through originX.
        float sideTickLength = 0.2f * bounds.width();
        float sideTickLength2 = sideTickLength;

        // The marker anchor sits at 46% by 39% of the single-spot bitmap, and it is applied to all
        // eight variants.
        float imageCenterX = spotBitmap.getWidth() * 0.46f;
        float imageCenterY = spotBitmap.getHeight() * 0.39f;
        float textIndentX = 55 * scale;

        Paint whitePaint = new Paint();
        whitePaint.setStrokeWidth(15 * scale);
        whitePaint.setColor(Color.WHITE);

        originX = sideTickLength;
        cursorCalendar.setTime(endCalendar.getTime());

        // Date of the previous label, used to detect when labels cross into another day.
        long cursorYear = cursorCalendar.get(Calendar.YEAR);
        long cursorMonth = cursorCalendar.get(Calendar.MONTH);
        long cursorDay = cursorCalendar.get(Calendar.DAY_OF_MONTH);

        int originY = 0;

        // With hourOffset null, nothing is drawn and no 201 message is posted.
        if (hourOffset == null)
            return;

        // Row i spans y = i * 150 to i * 150 + 145, plus a 5 px white tick. Rows below 5, and from
        // 5 + hourOffset on, draw a plain grey line; rows in between also draw the overlapping
        // span parts. With hourOffset 20, rows 0-4 and 25-30 are plain and rows 5-24 carry spans.
        for (long i = 0; i < 11 + hourOffset; i++) {
            int lineEndY = originY + rowHeight;

            if (i < 5 || i >= 5 + hourOffset) {
                canvas.drawLine(sideTickLength2, originY, sideTickLength2, lineEndY, linePaint);
                canvas.drawLine(sideTickLength2, lineEndY, sideTickLength2, lineEndY + tickLength, whitePaint);

                // outside the span rows only the row right after them gets a label
                if (i != 5 + hourOffset) {
                    // Skipped rows leave cursorCalendar unchanged, so labels step only across the
                    // labelled rows: the span rows and the one after them.
                    originY += rowStep;
                    continue;
                }
            } else {
                canvas.drawLine(sideTickLength2, originY, sideTickLength2, lineEndY, linePaint);
                canvas.drawLine(sideTickLength2, lineEndY, sideTickLength2, lineEndY + tickLength, whitePaint);
                if (spans != null && spans.size() > 0) {
                    for (int j = 0; j < spans.size(); j++) {
                        TimeSpan span = (TimeSpan) spans.get(j);
                        // The overlap test is inclusive; e.g., a span 250-400 against row 300-445
                        // is drawn from 300 to 400.
                        if (span.bottom >= originY && span.top <= lineEndY) {
                            // clip the span to the current row
                            int spanTop = span.top > originY ? (int) span.top : originY;
                            int spanBottom = span.bottom > lineEndY ? lineEndY : (int) span.bottom;
                            canvas.drawLine(sideTickLength2, spanTop, sideTickLength2, spanBottom, accentPaint);
                            // The white tick is drawn again after each span line so it stays on
                            // top.
                            canvas.drawLine(sideTickLength2, lineEndY, sideTickLength2, lineEndY + tickLength, whitePaint);
                        }

                    }

                }
            }

            // drawText places the baseline at y, so the first row's label is pushed down by 30 *
            // scale to keep it inside the view.
            float dateLabelOffsetY = 5;
            if (i == 0) {
                dateLabelOffsetY = 5 + 30 * scale;
            }
            // 31 shows date labels going back one day per row. Any other value shows times,
            // stepping back 1 hour for 32, 10 minutes for 33, 10 seconds for 34, and not at all
            // otherwise.
            if (timeScale == 31) {
                canvas.drawText(
                        dateFormat.format(cursorCalendar.getTime()),
                        sideTickLength2 + textIndentX,
                        originY + dateLabelOffsetY,
                        textPaint);
                cursorCalendar.add(Calendar.DATE, -1);
            } else {

                // On the same day as the previous label, only the time is shown. On a new day, the
                // date is drawn in the highlight colour 30 * scale above and the time 10 * scale
                // below. The first label always compares equal, since the tracked date was read
                // from the same time.
                if (cursorYear == cursorCalendar.get(Calendar.YEAR) &&
                        cursorMonth == cursorCalendar.get(Calendar.MONTH) &&
                        cursorDay == cursorCalendar.get(Calendar.DAY_OF_MONTH)) {

                    canvas.drawText(
                            timeFormat.format(cursorCalendar.getTime()),
                            sideTickLength2 + textIndentX,
                            originY + dateLabelOffsetY,
                            textPaint);

                } else {

                    canvas.drawText(
                            dateFormat.format(cursorCalendar.getTime()),
                            sideTickLength2 + textIndentX,
                            originY + dateLabelOffsetY - 30 * scale,
                            highlightTextPaint);

                    canvas.drawText(
                            timeFormat.format(cursorCalendar.getTime()),
                            sideTickLength2 + textIndentX,
                            originY + dateLabelOffsetY + 10 * scale,
                            textPaint);
                }
                // The label's date is recorded before stepping, for the next row's comparison.
                cursorYear = cursorCalendar.get(Calendar.YEAR);
                cursorMonth = cursorCalendar.get(Calendar.MONTH);
                cursorDay = cursorCalendar.get(Calendar.DAY_OF_MONTH);

                if (timeScale == 32) {
                    cursorCalendar.add(Calendar.HOUR_OF_DAY, -1);
                } else if (timeScale == 33) {
                    cursorCalendar.add(Calendar.MINUTE, -10);
                } else if (timeScale == 34) {
                    cursorCalendar.add(Calendar.SECOND, -10);
                }
            }
            originY += rowStep;
        }

        // A spot with more than one entry gets a group bitmap, otherwise a single one. Type 512 or
        // 513 picks the alert form, any other type the normal form, and visible picks the selected
        // form. The bitmap's anchor is placed on the column at the spot's centre y.
        if (spots != null) {
            for (int i = 0; i < spots.size(); i++) {
                TrackedFrame spot = (TrackedFrame) spots.get(i);

                int eventType;
                // Any failure reading the first entry's type, such as an empty entry list, falls
                // back to type 0 and the normal bitmap.
                try {
                    eventType = ((EventItem) spot.entries.get(0)).getDeviceInfo().getRetryCount();

                } catch (Exception e) {
                    eventType = 0;
                }
                if (spot.entries.size() > 1) {
                    Bitmap spotBitmap;
                    if (eventType == 256 || eventType == 257) {
                        if (spot.visible)
                            spotBitmap = groupBitmapSelected;
                        else
                            spotBitmap = this.groupBitmap;
                    } else if (eventType == 512 || eventType == 513) {
                        if (spot.visible)
                            spotBitmap = groupAlertBitmapSelected;
                        else
                            spotBitmap = this.groupAlertBitmap;
                    } else {
                        if (spot.visible)
                            spotBitmap = groupBitmapSelected;
                        else
                            spotBitmap = this.groupBitmap;

                    }
                    canvas.drawBitmap(spotBitmap, originX - imageCenterX, spot.center.y - imageCenterY, null);
                } else {
                    Bitmap spotBitmap;
                    if (eventType == 256 || eventType == 257) {
                        if (spot.visible)
                            spotBitmap = spotBitmapSelected;
                        else
                            spotBitmap = this.spotBitmap;

                    } else if (eventType == 512 || eventType == 513) {
                        if (spot.visible)
                            spotBitmap = spotAlertBitmapSelected;
                        else
                            spotBitmap = this.spotAlertBitmap;
                    } else {
                        if (spot.visible)
                            spotBitmap = spotBitmapSelected;
                        else
                            spotBitmap = this.spotBitmap;

                    }
                    canvas.drawBitmap(spotBitmap, originX - imageCenterX, spot.center.y - imageCenterY, null);
                }
            }

        }

        // Posted after every completed draw with a 100 ms delay; the handler is used without a
        // null check, so it must be set before the first draw.
        Message message = new Message();
        message.what = 201;
        handler.sendMessageDelayed(message, 100);
    }

    Handler handler;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        // Only single-pointer events are handled; with two or more pointers the event is not
        // consumed.
        int touchCount = ev.getPointerCount();
        switch (touchCount) {
            case 1: {
                final int index = ev.getActionIndex();
                final int actionMasked = ev.getActionMasked();
                switch (actionMasked) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true on down is what makes the view receive the matching up.
                        pressed = true;
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // pressed is set only by a down on this view, so an up without a prior
                        // down skips the click but still hit-tests.
                        if (pressed) {
                            pressed = false;
                            performClick();
                        }
                        int spotIndex = findSpotAt(ev.getX(), ev.getY());
                        // A hit posts message 101 with the tapped frame after 100 ms; with no
                        // handler, no message is sent.
                        if (spotIndex > -1 && handler != null) {
                            TrackedFrame frame = (TrackedFrame) spots.get(spotIndex);
                            Message m = new Message();
                            m.what = 101;
                            m.obj = frame;
                            handler.sendMessageDelayed(m, 100);
                        }
                        result = true;
                        break;
                }
                break;
            }


            default:
                break;
        }
        return result;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

}
