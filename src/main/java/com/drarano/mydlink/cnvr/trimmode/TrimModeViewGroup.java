/*
 * Picks a clip window of at most ten minutes on a vertical TrimLineView. The upper marker sets
 * endTime, the lower marker sets startTime, and the bar between them can be dragged to shift both
 * together. After a one-time intro animation in onLayout, TouchHandler moves the markers and
 * passes time changes to TimeLineListener, which refreshes the time and duration labels, stops
 * playback and enables or disables confirm through refreshConfirmState; a picker dialog offers the
 * same edits by minute and second. Playback and quota come from OpenApiHelper results handled in
 * OpenApiCallback, and thumbnails arrive through ThumbnailCallback and MessageHandler. setData
 * with a negative quota uses openApi, and the touch, label and playback paths use the views from
 * bindTimeViews and bindMediaViews, so those setters need to run first.
 */
package com.drarano.mydlink.cnvr.trimmode;

import app.openapi.ApiCallback;
import app.openapi.OpenApiUtils;
import app.openapi.OpenApiHelper;

import app.model.ExpiringValue;
import app.model.Size;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.clip.ClipImageView;
import app.clip.TransparentOverlayView;
import app.dialog.CustomDialog;
import app.download.BitmapCallback;
import app.download.DownloadParams;
import app.download.SnapshotImageFetcher;
import app.host.HostActivity;
import app.log.AppLog;
import app.res3.ColorIds;
import app.res3.DrawableRes;
import app.res3.LayoutRes;
import app.res3.StringRes;
import res.ViewIds;

import com.drarano.media.ui.MediaConfig;
import com.drarano.media.ui.MediaView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TrimModeViewGroup extends RelativeLayout {
    
    /**
     * Created in initViews on the constructing thread; it carries thumbnail bitmaps from
     * ThumbnailCallback and uploadClip to thumbnailView.
     */
    MessageHandler handler;
    
    Context context;
    
    Button cancelButton;
    
    Button confirmButton;
    
    LinearLayout infoLayout;
    
    TextView startTimeText;
    
    TextView endTimeText;
    
    TextView durationText;
    
    TextView quotaText;
    
    /**
     * Position of the upper marker, 40 px tall, whose center (top + 20) maps to endTime on the
     * time line.
     */
    Rect startRect;
    
    /**
     * Position of the lower marker, 40 px tall, whose center maps to startTime.
     */
    Rect endRect;
    
    /**
     * Bounds of the bar between the markers, kept 20 px beyond each given edge by
     * updateSliderRect; onLayout lays timeSection out from it once animationDone is set.
     */
    Rect sliderRect;
    
    /**
     * Replaced by setData, which also resets startTime and endTime to the same value.
     */
    long defaultTime = 1451606400l;
    
    ClipImageView startMarker;
    
    ClipImageView endMarker;
    
    View timeSection;
    
    View seekIndicatorView;
    
    TrimLineView timeLine;
    
    TimeLineListener timeLineListener;
    
    /**
     * 0 means idle, 1 the upper marker, 2 the lower marker, 3 the whole bar and -1 a touch on none
     * of them; onTimeChanged reads it to decide which label and which time field a new time
     * belongs to.
     */
    int dragMode = 0;
    
    float zoomRatio = 0;
    
    int viewHeight = 0;
    
    int viewWidth = 0;
    
    float touchStartY = 0;
    
    float maxY = 0;
    
    long tempTime = 0;
    
    long lineStartTime = 0;
    
    long lineEndTime = 0;
    
    /**
     * Set once the intro animation ends or a time is picked; from then on onLayout places the
     * markers from startRect and endRect instead of resetting them to the center.
     */
    boolean animationDone = false;
    
    long startTime = 0;
    
    long endTime = 0;
    
    /**
     * Span endTime minus startTime, recomputed on every nonzero onTimeChanged; a bar drag (mode 3)
     * keeps it fixed and derives startTime from it.
     */
    long durationMillis = 0;
    
    /**
     * Bar length in pixels from the time line's section length; a fifth of it is how far each
     * marker moves from the center in the intro animation.
     */
    float sliderLength = 0;
    
    /**
     * 0 while the dialog edits startTime, 1 while it edits endTime; set by the label click
     * handlers and read by the dialog and picker listeners.
     */
    int editingEnd = 0;
    
    CustomDialog timeDialog;
    
    CustomDialog tipDialog;
    
    /**
     * Lower bound for the picked start time, endTime minus ten minutes, and the base the dialog
     * adds minutes to when editing the start.
     */
    long pickerMinTime = 0;
    
    /**
     * Upper bound for the picked end time, startTime plus ten minutes.
     */
    long pickerMaxTime = 0;
    
    long lastTime = 0;
    
    View pickerView;
    
    NumberPicker hourPicker;
    
    NumberPicker minutePicker;
    
    NumberPicker secondPicker;
    
    TextView dateText;
    
    String deviceId;
    
    MediaView mediaView;
    
    MediaController mediaController;
    
    ProgressBar progressBar;
    
    ThumbnailCallback bitmapCallback;
    
    /**
     * Set when a marker drag ends; uploadClip only fetches a snapshot while it is true.
     */
    boolean playPending = false;
    
    /**
     * Clip allowance in seconds; -1 until setData or a 1209 result supplies it, and while it is -1
     * any non-negative span exceeds it, so confirm stays disabled.
     */
    int clipQuota = -1;
    
    ImageView thumbnailView;
    
    ImageView playButton;
    
    /**
     * Guards the intro animation so later onLayout passes before it ends do not start it again.
     */
    boolean animationStarted = false;
    
    /**
     * When true, setVideoPlayStatus keeps the thumbnail visible during playback.
     */
    boolean tableMode = false;
    
    /**
     * Builds every child and both dialogs at once, so context must be a HostActivity for the
     * dialog casts in initViews to succeed.
     */
    public TrimModeViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }
    
    /**
     * Receives fetched snapshots and posts them as message 102, so thumbnailView is updated in
     * MessageHandler on the handler's looper rather than on the calling thread.
     */
    class ThumbnailCallback extends BitmapCallback {
        
        @Override
        public void onBitmap (Bitmap bmp) {
            Message msg = Message.obtain(null, 102);
            msg.obj = bmp;
            handler.sendMessage(msg);
        }
    }
    
    SnapshotImageFetcher clipUploader;
    
    OpenApiCallback openApiCallback;
    
    OpenApiHelper openApi;
    
    /**
     * Registers a new callback on each call; unregisterOpenApi removes the most recent one.
     */
    public void setOpenApi (OpenApiHelper openApi) {
        this.openApi = openApi;
        openApiCallback = new OpenApiCallback();
        this.openApi.addCallback(openApiCallback);
    }
    
    TransparentOverlayView touchView;
    
    /**
     * Children are added in z-order with touchView last, so the transparent overlay lies on top
     * and receives all touches; it stays disabled until the intro animation ends. Width and height
     * are still 0 here because no layout has happened yet, so the real bounds come from onLayout.
     */
    private void initViews() {
        LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        startMarker = new ClipImageView(getContext());
        startMarker.setLayoutParams(markerParams);
        startMarker.setBackgroundResource(DrawableRes.markerNormal);
        
        endMarker = new ClipImageView(getContext());
        endMarker.setLayoutParams(markerParams);
        endMarker.setBackgroundResource(DrawableRes.markerNormal);
        
        timeSection = new View(getContext());
        timeSection.setLayoutParams(markerParams);
        timeSection.setBackgroundColor(getResources().getColor(ColorIds.timeSection));
        
        timeLine = new TrimLineView(getContext(), 100, defaultTime);
        timeLine.setLayoutParams(new RelativeLayout.LayoutParams(this.getWidth(),this.getHeight()));
        timeLineListener = new TimeLineListener();
        timeLine.setTimeLinePosChangeListener(timeLineListener);
        
        // The extra 47 px is added to the time line's section span; the result sets how far apart
        // the markers end up after the intro animation.
        sliderLength = timeLine.getLineSectionLength() * timeLine.getDefSection() + 47.0f;
        
        touchView = new TransparentOverlayView(getContext());
        touchView.setLayoutParams(new RelativeLayout.LayoutParams(this.getWidth(),this.getHeight()));
        touchView.setOnTouchListener(new TouchHandler());
        touchView.setEnabled(false);
        
        seekIndicatorView = new View(getContext());
        seekIndicatorView.setLayoutParams(markerParams);
        seekIndicatorView.setBackgroundColor(0xFFFFFFFF);
        // With viewHeight still 0 this places the indicator at the top; onLayout moves it to the
        // lower marker's center once the animation is done.
        seekIndicatorView.layout(25, viewHeight/2, 100, viewHeight/2 + 5);
        seekIndicatorView.setVisibility(View.INVISIBLE);
        
        this.addView(timeLine);
        this.addView(timeSection);
        this.addView(startMarker);
        this.addView(endMarker);
        this.addView(seekIndicatorView);
        this.addView(touchView);
        
        startRect = new Rect();
        endRect = new Rect();
        sliderRect = new Rect();
        
        startTime = defaultTime;
        endTime = defaultTime;
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        
        // The picker view is inflated once and reused by every time dialog, so its three
        // NumberPickers keep their settings between openings until setupPickers resets them.
        pickerView = inflater.inflate(LayoutRes.timePickerDialog, null);
        hourPicker = (NumberPicker) pickerView.findViewById(ViewIds.hourPicker);
        minutePicker = (NumberPicker) pickerView.findViewById(ViewIds.minutePicker);
        secondPicker = (NumberPicker) pickerView.findViewById(ViewIds.secondPicker);
        
        handler = new MessageHandler(this);
        
        timeDialog = ((HostActivity) context).createViewDialog(pickerView,
                "title", getResources().getString(StringRes.selectTimeTitle), 
                getResources().getString(StringRes.trimTitle), new TimeDialogListener(), true);
        
        // The date label lives in the dialog, found by its tag rather than in pickerView.
        dateText = (TextView) timeDialog.findViewByTag(CustomDialog.TAG_ID_1705);
        
        // Shown by refreshConfirmState when the selection is shorter than 15 seconds; its button
        // only dismisses it.
        tipDialog = ((HostActivity) context).createMessageDialog(
                getResources().getString(StringRes.trimTitle),
                getResources().getString(StringRes.clipTooShortMessage),
                getResources().getString(StringRes.okText),
                new CancelDialogListener(), true);
    
    }
    
    /**
     * Only the button click matters; the other dialog hooks are required by the interface and do
     * nothing.
     */
    private class CancelDialogListener implements CustomDialog.DialogListener {

        @Override
        public void beforeTextChanged2(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged2(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void afterTextChanged2(Editable editable) {       
        }

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
        }

        @Override
        public void onViewClick(View v) {
            tipDialog.dismiss();                
        }

        @Override
        public void onItemClick2(AdapterView<?> parent, View view, int position,
                long id) {
        }
        
    }
    
    /**
     * Applies the picked minute and second to whichever end the dialog was opened for; the hour
     * picker value is not read here, since hours follow from the minute count.
     */
    private class TimeDialogListener implements CustomDialog.DialogListener {

        @Override
        public void beforeTextChanged2(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged2(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void afterTextChanged2(Editable editable) {
        }

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
        }

        @Override
        public void onViewClick(View v) {
            // Only the OK button applies the values; any click, OK included, falls through to the
            // dismiss at the end.
            if (v.getId() == ViewIds.dialogOk) {                
                Calendar calendar;
                calendar = Calendar.getInstance();
                
                int hour = hourPicker.getValue();
                int minute = minutePicker.getValue();
                int second = secondPicker.getValue();
                long time;
                int targetPos;
                
                // The minute picker counts minutes after a base: startTime when editing the end,
                // pickerMinTime when editing the start. For example, with startTime 10:02:30,
                // minute index 3 and second 15, the end becomes 10:05:15.
                if (editingEnd == 1) {
                    calendar.setTimeInMillis(startTime);
                } else {
                    calendar.setTimeInMillis(pickerMinTime);
                }
                
                calendar.set(Calendar.SECOND, second);
                // Calendar.set is lenient by default, so a minute sum past 59 rolls into the next
                // hour, e.g. 55 + 7 gives minute 2 of the following hour.
                calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + minute);
                
                time = calendar.getTimeInMillis();
                // endTime belongs to the upper marker, so this branch moves startRect and
                // startMarker; dragMode is set to 1 so onTimeChanged updates the end label and
                // endTime, and it stays at that value until the next touch down.
                if (editingEnd == 1) {                
                    endTime = time; 
                    targetPos = timeLine.timeToY(time); 
                    startRect.top = targetPos - 20;
                    startRect.bottom = targetPos + 20;
                    timeLine.yToTimeNotify(targetPos, false);
                    dragMode = 1;
                    timeLineListener.onTimeChanged(time);
                    startMarker.setPosTop(startRect.top);
                    updateSliderRect(startRect.bottom, endMarker.getPosTop());
                    refreshConfirmState();
                } else {
                    // startTime belongs to the lower marker, so this branch moves endRect and
                    // endMarker and uses dragMode 2 to update the start label.
                    startTime = time;
                    targetPos = timeLine.timeToY(time);
                    endRect.top = targetPos - 20;             
                    endRect.bottom = targetPos + 20;
                    timeLine.yToTimeNotify(targetPos, false);
                    dragMode = 2;
                    timeLineListener.onTimeChanged(time);
                    
                    endMarker.setPosTop(endRect.top);
                    updateSliderRect(startMarker.getPosTop() + 40.0f, endRect.top);
                    refreshConfirmState();
                }
            }
            
            timeDialog.dismiss();
        }

        @Override
        public void onItemClick2(AdapterView<?> parent, View view, int position,
                long id) {
        }
    }
    
    /**
     * Checks the span in order: first against the quota in seconds, then against a 15-second
     * minimum, otherwise enables confirm. For example, with quota 300, a 240-second span enables
     * confirm; a 10-second span shows tipDialog; a 400-second span shows infoLayout and disables
     * confirm.
     */
    private void refreshConfirmState () {
        if ((endTime - startTime) / 1000L > clipQuota) {
            infoLayout.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);
        } else if (endTime - startTime < 15000L) {
            tipDialog.show();
            confirmButton.setEnabled(false);
        } else {
            infoLayout.setVisibility(View.INVISIBLE);
            confirmButton.setEnabled(true);
        }
    }
    
    private class OpenApiCallback implements ApiCallback {
        @Override
        public void onApiResult (int resultType, Object result) {
            // Every result is cast to ApiResponse before the type is checked, so any result type
            // registered here must carry that class.
            final OpenApiUtils.ApiResponse res = (OpenApiUtils.ApiResponse) result;
            
            // A successful 1200 result holds an ExpiringValue whose value is passed on to
            // requestClipUrl, tagged so its answer returns here as 1208.
            if (resultType == 1200) {
                if (res.getStatusCode() != 200) {
                    setVideoPlayStatus(false);
                } else {
                    ExpiringValue ev = (ExpiringValue) res.getData();
                    openApi.requestClipUrl(ev.getValue(), 1208);
                }
            } else if (resultType == 1208) {
                if (res.getStatusCode() != 200) {
                    setVideoPlayStatus(false);
                } else {
                    // The playable URL arrives in the response's error-message field; an empty or
                    // missing URL, like a non-200 status, resets the play controls.
                    String url = res.getErrorMessage();
                    if (url != null && !url.isEmpty()) {
                        Log.i("tag", "URL " + url);
                        MediaConfig config = new MediaConfig();
                        // The URL is played with the FILE source type.
                        config.setSourceType(MediaConfig.SourceType.FILE);
                        mediaView.setConfig(config);
                        mediaView.play(url);
                    } else {
                        setVideoPlayStatus(false);
                    }
                }
            } else if (resultType == 1209) {
                if (res.getStatusCode() == 200) {
                    try {
                        Size clipSize = (Size) res.getData();
                        // Quota is the Size's width minus its height, e.g. 600 and 120 give 480
                        // seconds; any exception while reading it is logged and leaves the
                        // previous quota.
                        clipQuota = clipSize.getWidth() - clipSize.getHeight();
                        quotaText.setText(formatQuota(clipQuota));
                    } catch (Exception e) {
                        AppLog.error("TrimModeViewGroup", "OnRcvOpenApi",
                                "id_queryClipQuota error:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Spans x 25 to 100 and extends 20 px past each edge, e.g. edges 200 and 400 give a rect from
     * 180 to 420.
     */
    private void updateSliderRect(float upperY, float lowerY) {
        sliderRect.set(25, (int)upperY - 20, 100, (int)lowerY + 20);
    }

    /**
     * Used by the cursor animation, whose end needs no handling because setVideoPlayStatus(false)
     * clears it.
     */
    private class EmptyAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
    /**
     * Each marker animation gets its own instance, so this runs once per marker; both runs compute
     * the same positions, so the second repeats the first.
     */
    private class SliderAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
           
            // The markers land a fifth of sliderLength from the center. For example, viewHeight
            // 800 and sliderLength 500 give 300 and 500, so the upper marker's top is 260, the
            // lower marker's top is 500, endTime is read at y 280 and startTime at y 520.
            int upperAdjusted =  (int) (viewHeight / 2 - sliderLength / 5); 
            int lowerAdjusted =  (int) (viewHeight / 2 + sliderLength / 5);
            
            startMarker.setPosTop(upperAdjusted - 40.0f);
            endMarker.setPosTop(lowerAdjusted);

            startRect.set(0, upperAdjusted - 40, 100, upperAdjusted);
            endRect.set(0, lowerAdjusted, 100, lowerAdjusted + 40);
            // Time falls as y grows here: the upper center gives endTime and the lower center
            // gives startTime.
            endTime = timeLine.yToTime(upperAdjusted - 20);
            startTime = timeLine.yToTime(lowerAdjusted + 20);
            animationDone = true;
           
            updateSliderRect(startMarker.getPosTop() + 40.0f, endMarker.getPosTop());
            // Touches are accepted only from here on, so no drag can fight the intro animation.
            touchView.setEnabled(true);
            refreshConfirmState();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
    
    /**
     * Single entry point for time changes from the time line, dragging and the dialog; dragMode
     * decides which label is highlighted and which field takes the new time.
     */
    class TimeLineListener implements TrimLineView.TimeLinePosChangeListener {
     
        @Override
        public void onTimeChanged(Long time) {
            String pattern = "HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            String chooseDate = sdf.format(new Date(time));
            // In modes 1 and 2 a null label means bindTimeViews has not run yet, and the change is
            // dropped entirely, field update included.
            if (dragMode == 1) {
                if (startTimeText != null) {
                    animationDone = true;
                    endTimeText.setText(chooseDate);
                    startTimeText.setBackgroundResource(DrawableRes.timeTextNormal);
                    endTimeText.setBackgroundResource(DrawableRes.timeTextSelected);
                    
                    endTime = time;
                    
                    refreshConfirmState();
                }
             } else if (dragMode == 2){
                 if (endTimeText != null) {
                    animationDone = true;
                    startTimeText.setText(chooseDate);
                    startTimeText.setBackgroundResource(DrawableRes.timeTextSelected);
                    endTimeText.setBackgroundResource(DrawableRes.timeTextNormal);
                    
                    startTime = time;
                    
                    refreshConfirmState();
                 }
             } else if (dragMode == 3) {
                 startTimeText.setBackgroundResource(DrawableRes.timeTextSelected);
                 endTimeText.setBackgroundResource(DrawableRes.timeTextSelected);
                 String starttime = sdf.format(new Date(startTime));
                 startTimeText.setText(starttime);
                 String endtime = sdf.format(new Date(endTime));
                 endTimeText.setText(endtime);     
             }  else if (dragMode == 0) {
                 String starttime = sdf.format(new Date(startTime));
                 startTimeText.setText(starttime);
                 String endtime = sdf.format(new Date(endTime));
                 endTimeText.setText(endtime);
                 
             }
             // A bar drag passes 0 so the fixed span is not recomputed from the fields it derived
             // from that span.
             if (time != 0) {
                 durationMillis = endTime - startTime;
             }
            
             // Builds the duration text from the minute and second fields of a Calendar set to the
             // span; e.g. 90,500 ms rounds up to 1 minute 31 seconds.
             Calendar cal = Calendar.getInstance();
             cal.setTimeInMillis(durationMillis);
             // round a partial second up
             if (cal.get(Calendar.MILLISECOND) > 0) {
                 cal.set(Calendar.SECOND, cal.get(Calendar.SECOND) + 1);
             }
             
             // Any change to the selection stops a running preview and restores the play button,
             // because the playing clip no longer matches the window.
             if (mediaView != null) {
                 mediaView.stopVideo();
                 setVideoPlayStatus(false);
             } 
             durationText.setText(
                     cal.get(Calendar.MINUTE) + " " +
                     getResources().getString(StringRes.minuteUnit) +
                     cal.get(Calendar.SECOND) + " " +
                     getResources().getString(StringRes.secondUnit));
        } 
    }
    
    /**
     * Handles one finger only; gestures with more pointers are consumed and ignored, and a touch
     * that starts outside both markers and the bar (mode -1) moves nothing.
     */
    private class TouchHandler implements OnTouchListener {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getPointerCount() != 1)
                return true;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = getTouchTarget(event.getY());

                if (dragMode == 3) {
                    // Only a bar drag needs the previous y, since it moves by deltas rather than
                    // to the finger's position.
                    touchStartY = (int) event.getY();
                }
                break; 
            case MotionEvent.ACTION_MOVE:
                if (dragMode == 1) { 
                    int targetPos;
                    // The upper marker is kept between the top edge and 40 px above the lower
                    // marker, so the two never overlap.
                    if (event.getY() + 40 >= endMarker.getPosTop()) {
                        startRect.set(0, (int)endMarker.getPosTop() - 40, 100, (int)endMarker.getPosTop());
                        targetPos = (int)endMarker.getPosTop() - 40;
                    } else if (event.getY() <= 0) {
                        startRect.set(0, 0, 100, 40);
                        targetPos = 0;
                    } else {
                        startRect.set(0, (int) event.getY(), 100, (int)event.getY() + 40);
                        targetPos = (int) event.getY();
                    }
                    startMarker.setPosTop(targetPos);
                    startMarker.setBackgroundResource(DrawableRes.markerPressed);
                    // The time is read at the marker center, 20 px below its top.
                    long time = timeLine.yToTime(targetPos + 20); 
                    // keep the selection within ten minutes
                    long maxTime = startTime + 600000L;
                    // Only when the cap is exceeded is the marker snapped back and the listener
                    // called with the cap. For example, with startTime 10:00:00, a drag reaching
                    // 10:12:00 snaps the marker to 10:10:00, centered on that time's y.
                    if (time > maxTime) {
                        int toPos = timeLine.timeToY(maxTime); 
                        startRect.top = toPos - 20;
                        startRect.bottom = toPos + 20;
                        timeLine.yToTime(toPos);
                        timeLineListener.onTimeChanged(maxTime);
                        startMarker.setPosTop(toPos - 20);
                    }
                    updateSliderRect(startRect.bottom, endMarker.getPosTop());
                } else if (dragMode == 2) {
                    int targetPos;
                    // The lower marker is kept between 40 px below the upper marker and the bottom
                    // edge.
                    if (event.getY() <= startMarker.getPosTop() + 40) {
                        endRect.set(0, (int)startMarker.getPosTop() + 40, 100, (int)startMarker.getPosTop() + 80);
                        targetPos = (int)startMarker.getPosTop() + 40;
                    } else if (event.getY() + 40 >= viewHeight) {
                        endRect.set(0, viewHeight - 40, 100, viewHeight);
                        targetPos = viewHeight - 40;
                    } else {
                        endRect.set(0, (int)event.getY(), 100, (int)event.getY() + 40);
                        targetPos = (int) event.getY();
                    }
                    endMarker.setPosTop(targetPos);
                    endMarker.setBackgroundResource(DrawableRes.markerPressed);
                    long time = timeLine.yToTime(targetPos + 20); 
                    // keep the selection within ten minutes
                    long minTime = endTime - 600000L;
                    // Mirrors the upper cap: a start earlier than endTime minus ten minutes is
                    // snapped to that bound.
                    if (time < minTime) {
                        int toPos = timeLine.timeToY(minTime); 
                        endRect.top = toPos - 20;
                        endRect.bottom = toPos + 20;
                        timeLine.yToTime(toPos);
                        timeLineListener.onTimeChanged(minTime);
                        endMarker.setPosTop(toPos - 20);
                    }
                    updateSliderRect(startMarker.getPosTop() + 40.0f, endRect.top);
                } else if (dragMode == 3) {
                    // The bar follows the finger by the change since the last move; no bounds are
                    // applied, so the markers can be dragged past the edges.
                    float deltaY = touchStartY - event.getY();
                    touchStartY = event.getY();
                    float targetPos = startMarker.getPosTop() - deltaY;
                    startRect.set(0, (int)targetPos, 100, (int)targetPos+ 40);
                    startMarker.setPosTop(targetPos);
        
                    // The upper marker's center sets endTime, and startTime follows at the fixed
                    // span, so the lower marker is placed by converting that time back to y; this
                    // keeps the duration unchanged.
                    endTime = timeLine.yToTimeNotify((int)targetPos + 20, false);
                    startTime = endTime - durationMillis;    
                    float endpos = timeLine.timeToY(startTime);
                    endRect.set(0, (int)endpos - 20, 100, (int)endpos + 20);  
                    endMarker.setPosTop(endpos - 20);
                    
                    startMarker.setBackgroundResource(DrawableRes.markerPressed);
                    endMarker.setBackgroundResource(DrawableRes.markerPressed);
                    
                    timeLineListener.onTimeChanged(0L);
                    updateSliderRect(startMarker.getPosTop() + 40.0f, endRect.top);
                }               
                break;
                
            case MotionEvent.ACTION_UP:            
                startMarker.setBackgroundResource(DrawableRes.markerNormal);
                endMarker.setBackgroundResource(DrawableRes.markerNormal);
                
                startTimeText.setBackgroundResource(DrawableRes.timeTextNormal);
                endTimeText.setBackgroundResource(DrawableRes.timeTextNormal);
                
                // Only a marker drag chooses a snapshot time: the end time for the upper marker
                // and the start time for the lower. A bar drag leaves it at 0 and playPending
                // unchanged.
                long reloadTime = 0;
                
                if (dragMode == 1) {
                    reloadTime = endTime;
                    playPending = true;
                } else if (dragMode == 2) {
                    reloadTime = startTime;
                    playPending = true;
                }
                
                dragMode = 0;
                // Runs on every release, which at least resets the thumbnail to the default image.
                uploadClip(reloadTime);
                
                break;
           }
           return true;
        }
    }
    
    /**
     * Moves the indicator from the lower marker (start time) up to the upper marker (end time)
     * over the clip's length in milliseconds, so it tracks playback; e.g. markers 200 px apart and
     * a 60 s clip give 200 px over 60,000 ms.
     */
    private void startCursorAnimation () {
        float progressEnd = endMarker.getPosTop() - startMarker.getPosTop();
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 0 - progressEnd);
        animation.setDuration(endTime - startTime);
        animation.setFillAfter(true);
        animation.setAnimationListener(new EmptyAnimationListener());
        seekIndicatorView.setVisibility(View.VISIBLE);
        seekIndicatorView.setAnimation(animation);
    }
    
    /**
     * Selects which pickers setupPickers rebuilds; refreshPickers always uses PICK_ALL.
     */
    abstract static class PickerMode {
        static int PICK_ALL = 0;
        
        static int PICK_HOUR = 1;
        
        static int PICK_MINUTE = 2;
        
        static int PICK_SECOND = 3;
    }
    
    /**
     * Limits the pickers to the ten-minute window. limitTop means editing the start: the lower
     * bound is time, the current value is startTime, and the other bound is endTime. Otherwise the
     * end is edited: the lower bound is startTime, the upper bound is time, and the current value
     * is endTime.
     */
    private void setupPickers(long time, boolean limitTop, int pickerMode) {
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        Calendar currentCalendar = Calendar.getInstance();
        long now;
        if (limitTop) {
            now = startTime;
            endCalendar.setTimeInMillis(endTime);
            startCalendar.setTimeInMillis(time);
            currentCalendar.setTimeInMillis(now);
            System.out.println("Current start time: "
                    + currentCalendar.get(Calendar.HOUR_OF_DAY) + ":"
                    + currentCalendar.get(Calendar.MINUTE) + ":"
                    + currentCalendar.get(Calendar.SECOND));
            System.out.println("Current limit time: "
                    + startCalendar.get(Calendar.HOUR_OF_DAY) + ":"
                    + startCalendar.get(Calendar.MINUTE) + ":"
                    + startCalendar.get(Calendar.SECOND));
            System.out.println("Current end time: "
                    + endCalendar.get(Calendar.HOUR_OF_DAY) + ":"
                    + endCalendar.get(Calendar.MINUTE) + ":"
                    + endCalendar.get(Calendar.SECOND));
        } else {
            now = endTime;
            endCalendar.setTimeInMillis(startTime);
            startCalendar.setTimeInMillis(time);
            currentCalendar.setTimeInMillis(now);
            
        }
        
        // Hour entries are labeled from the first hour of the window, wrapping past 23, and the
        // picker starts on its last entry.
        if (pickerMode == PickerMode.PICK_ALL || pickerMode == PickerMode.PICK_HOUR) {            
            int curHour = currentCalendar.get(Calendar.HOUR_OF_DAY);
            int timerStartHour = 0;
            int maxVal;
            if (!limitTop) {
                timerStartHour = endCalendar.get(Calendar.HOUR_OF_DAY);
                int timerEndHour = startCalendar.get(Calendar.HOUR_OF_DAY);
                if (timerEndHour >= timerStartHour) {
                    maxVal = timerEndHour - timerStartHour;
                } else {
                    maxVal = 24 - timerStartHour + curHour;
                }
            } else {
                int timerStartHour2 = endCalendar.get(Calendar.HOUR_OF_DAY);
                timerStartHour = startCalendar.get(Calendar.HOUR_OF_DAY);
                if (timerStartHour2 >= timerStartHour) {
                    maxVal = timerStartHour2 - timerStartHour;
                } else {
                    maxVal = curHour + (24 - timerStartHour);
                }
            }

            hourPicker.setMaxValue(maxVal);
            hourPicker.setMinValue(0);
            // Labels are offset and wrapped, e.g. a start hour of 23 and maxVal 1 give "23" and
            // "00".
            String hourValues[] = new String[maxVal + 1];
            for (int i = 0; i < maxVal + 1; i++) {
                int val = timerStartHour + i;
                if (val >= 24) {
                    val = val - 24;
                }
                hourValues[i] = String.format("%02d", val);
                
            }
            hourPicker.setDisplayedValues(hourValues);
            
            hourPicker.setOnValueChangedListener(new PickerValueListener(PickerMode.PICK_HOUR));
            hourPicker.setValue(Math.abs(maxVal));
        }

        if (pickerMode == PickerMode.PICK_ALL || pickerMode == PickerMode.PICK_MINUTE) {            
            // The minute index counts minutes after the window's lower bound, wrapping at 60. For
            // example, with a bound of 09:55 and a current start of 10:02, 2 is below 55, so
            // maxVal is 2 + 5 = 7 and the label at index 7 reads "02".
            int curMin = currentCalendar.get(Calendar.MINUTE);
            int timerEndMin = 0;
            int maxVal;
            int timerStartMin = 0;
            if (!limitTop) {
                timerEndMin = endCalendar.get(Calendar.MINUTE);
                timerStartMin = startCalendar.get(Calendar.MINUTE);
                if (curMin >= timerEndMin) {
                    maxVal = curMin - timerEndMin;
                } else {
                    maxVal = curMin + (60 - timerEndMin);
                }
            } else {
                timerStartMin = endCalendar.get(Calendar.MINUTE);
                timerEndMin = startCalendar.get(Calendar.MINUTE);
                if (curMin >= timerEndMin) {
                    maxVal = curMin - timerEndMin;
                } else {
                    maxVal = curMin + (60 - timerEndMin);
                }
            }
            
            int span = Math.abs(timerStartMin - timerEndMin);
            // The range is fixed at 0 to 10, matching the ten-minute cap, while the labels cover
            // only the minutes from the bound to the other end of the window.
            minutePicker.setMaxValue(10);
            minutePicker.setMinValue(0);
            String minuteValues[] = new String[span + 1];
            for (int i = 0; i < span + 1; i++) {
                int val = timerEndMin + i;
                if (val >= 60) {
                    val = val - 60;
                }
                minuteValues[i] = String.format("%02d", val);
            }
            minutePicker.setDisplayedValues(minuteValues);
            minutePicker.setOnValueChangedListener(new PickerValueListener(PickerMode.PICK_MINUTE));
            minutePicker.setValue(Math.abs(maxVal));
        }

        // Only an explicit PICK_SECOND request builds a window-limited second list; with PICK_ALL
        // the full 0–59 list below is used instead.
        if (pickerMode == PickerMode.PICK_SECOND) {            
            int curSec = currentCalendar.get(Calendar.SECOND);
            int timerEndSec = 0;
            int maxVal;
            int timerStartSec = 0;
            if (!limitTop) {
                timerEndSec = endCalendar.get(Calendar.SECOND);
                timerStartSec = startCalendar.get(Calendar.SECOND);
                if (curSec >= timerEndSec) {
                    maxVal = curSec - timerEndSec;
                } else {
                    maxVal = curSec + (60 - timerEndSec);
                }
            } else {
                timerStartSec = endCalendar.get(Calendar.SECOND);
                timerEndSec = startCalendar.get(Calendar.SECOND);
                if (curSec >= timerEndSec) {
                    maxVal = curSec - timerEndSec;
                } else {
                    maxVal = curSec + (60 - timerEndSec);
                }
            }
            int span = Math.abs(timerStartSec - timerEndSec);
            secondPicker.setMaxValue(span);
            secondPicker.setMinValue(0);
            String secondValues[] = new String[span + 2];
            for (int i = 0; i < span + 1; i++) {
                int val = timerEndSec + i;
                if (val >= 60) {
                    val = val - 60;
                }
                secondValues[i] = String.format("%02d", val);
                
            }
            secondPicker.setDisplayedValues(secondValues);
            secondPicker.setOnValueChangedListener(new PickerValueListener(PickerMode.PICK_SECOND));
            secondPicker.setValue(Math.abs(maxVal));
        }
        
        // With PICK_ALL the second picker offers every second and starts on the current value's
        // second; the dialog then applies it as an absolute second.
        if (pickerMode == PickerMode.PICK_ALL) {
            String secondValues[] = new String[61];
            for (int i = 0; i < 61; i++) {
                secondValues[i] = String.format("%02d", i);
            }
            secondPicker.setMaxValue(59);
            secondPicker.setMinValue(0);
            secondPicker.setDisplayedValues(secondValues);
            secondPicker.setOnValueChangedListener(new PickerValueListener(PickerMode.PICK_SECOND));
            secondPicker.setValue(currentCalendar.get(Calendar.SECOND));
        }
        
        String pattern = "MMM dd, yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern,Locale.getDefault());
        String chooseDate = sdf.format(new Date(now));
        // refreshPickers overwrites this label right after, so the dialog ends up showing the date
        // of the picker bound.
        dateText.setText(chooseDate);
        
    }
    
    /**
     * Keeps the hour and minute pickers consistent, since the dialog derives the hour only from
     * the minute count.
     */
    private class PickerValueListener implements NumberPicker.OnValueChangeListener {
        int pickerMode;
        
        public PickerValueListener (int pickerMode) {
            this.pickerMode = pickerMode;
        }

        @Override
        public void onValueChange(NumberPicker picker,
                int oldVal, int newVal) {

            if (pickerMode == PickerMode.PICK_HOUR) {
                // Moving the hour back jumps minutes to the first entry; moving it forward jumps
                // to the last.
                if (oldVal > newVal) {
                    minutePicker.setValue(0);
                } else {
                    minutePicker.setValue(minutePicker.getMaxValue());
                }
            } else if (pickerMode == PickerMode.PICK_MINUTE) {
                // Adds the new minute count to the same base the dialog uses and sets the hour
                // index to 1 or 0 by whether the hour changed. For example, base 09:55 plus 7
                // gives 10:02, so the index becomes 1. Crossing midnight gives a smaller hour, and
                // then neither branch changes the hour.
                if (editingEnd == 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(pickerMinTime);
                    int originalHour = calendar.get(Calendar.HOUR_OF_DAY);
                    calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + newVal);
                    
                    if (calendar.get(Calendar.HOUR_OF_DAY) > originalHour) {
                        hourPicker.setValue(1);
                    } else if (calendar.get(Calendar.HOUR_OF_DAY) == originalHour) {
                        hourPicker.setValue(0);
                    }
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(startTime);
                    int originalHour = calendar.get(Calendar.HOUR_OF_DAY);
                    calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + newVal);
                    if (calendar.get(Calendar.HOUR_OF_DAY) > originalHour) {
                        hourPicker.setValue(1);
                    } else if (calendar.get(Calendar.HOUR_OF_DAY) == originalHour) {
                        hourPicker.setValue(0);
                    }
                } 
            }
        }
        
    }
    
    /**
     * Holds the view only weakly, so a pending message does not keep it alive; if it has been
     * collected, the null dereference is swallowed by the catch below.
     */
    static class MessageHandler extends Handler {
        private final WeakReference groupRef; 

        public MessageHandler(TrimModeViewGroup group) {
            groupRef = new WeakReference(group);
        }
        @Override
        public void handleMessage(Message msg) {
            try {
                TrimModeViewGroup group = (TrimModeViewGroup)groupRef.get();  
                switch(msg.what) {
                case 104:
                     Log.i("TrimModeViewGroup", "------------MSGHandler---EVENT_TOUCH_IMAGE--");
                     break;
                case 102:
                    Log.i("TrimModeViewGroup", "------------MSGHandler---EVENT_UPDATE_IMAGE--");
                    Bitmap bitmap = null;
                    Object obj = msg.obj;
                    // A 102 message without a Bitmap, as uploadClip sends, shows the default
                    // thumbnail.
                    if (obj != null && (obj instanceof Bitmap)) {
                        bitmap = (Bitmap) obj;
                    }
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(group.getResources(), DrawableRes.defaultThumbnail);
                    }
                                       
                    if (bitmap != null)
                        group.thumbnailView.setImageBitmap(bitmap);
                    break;
                default:
                    Log.i("TrimModeViewGroup", "------------MSGHandler---EVENT_TEST--");
                    break;
                 }
              } catch (Exception e) {
              }
            super.handleMessage(msg);
        }
    }
    
    /**
     * Centers the time line on curTime with both ends at that time. A negative quota asks the
     * server for one, whose answer arrives as a 1209 result; otherwise the given quota is shown at
     * once.
     */
    public void setData(long curTime, String did, int clipQuota) {
        this.deviceId = did;
        
        this.defaultTime = curTime;
        this.startTime = curTime;
        this.endTime = curTime;
        
        timeLine.setCenterTime(curTime, did);
        timeLine.refreshRecords();
        
        AppLog.info("TrimModeViewGroup", "setData", "<==Quota==>" + clipQuota);

        if (clipQuota < 0) {
            openApi.queryClipQuota(deviceId, 2);
        } else {
            this.clipQuota = clipQuota;
            quotaText.setText(formatQuota(clipQuota));
        }
    }
    
    /**
     * A null container leaves all media fields unset, so the play paths in setVideoPlayStatus
     * cannot run until a container is bound.
     */
    public void bindMediaViews (RelativeLayout container, MediaController mediaController) {
        if (container == null) 
            return;
        
        mediaView = (MediaView) container.findViewById(ViewIds.mediaView);
        this.mediaController = mediaController;
        progressBar = (ProgressBar) container.findViewById(ViewIds.progressBar);
        thumbnailView = (ImageView) container.findViewById(ViewIds.thumbnail);
        playButton = (ImageView) container.findViewById(ViewIds.playButton);
        
        playButton.setOnClickListener (new OnClickListener () {

            @Override
            public void onClick(View view) {
                // Shows loading state first, then asks for the clip between the two selected times
                // sent as millisecond strings; the answers return through OpenApiCallback.
                setVideoPlayStatus(true);
                if (openApi != null) {
                    openApi.requestClip(deviceId, String.valueOf(startTime), String.valueOf(endTime), 0);
                } else {
                    setVideoPlayStatus(false);
                }
            }
        });
        
        mediaView.setListener(new MediaView.MediaListener() {

            @Override
            public void onMediaEvent(int event, Object extra) {
                // Event 1891 hides the spinner and starts the cursor sweep; 1892 and 1893 both
                // reset the play controls.
                switch (event) {
                case 1891:
                    progressBar.setVisibility(View.INVISIBLE);
                    startCursorAnimation();
                    break;
                    
                case 1892:
                    setVideoPlayStatus(false);
                    break;
                    
                case 1893:
                    setVideoPlayStatus(false);
                    break;
                }
            }
        });
    }
    
    /**
     * Removes only the callback created by the last setOpenApi call.
     */
    public void unregisterOpenApi () {
        if (openApi != null)
            openApi.removeCallback(openApiCallback);
    }
    
    /**
     * Both labels open the same time dialog with the same ten-minute bounds; only editingEnd
     * differs, choosing which end the OK button will set.
     */
    public void bindTimeViews (TextView startTxt, TextView endTxt, TextView durationTxt, LinearLayout info,
            Button confirm, Button cancel) {
        startTimeText = startTxt;
        endTimeText = endTxt;
        durationText = durationTxt;
        infoLayout = info;
        quotaText = (TextView) info.findViewById(ViewIds.quotaText);
        confirmButton = confirm;
        cancelButton = cancel;
        
        startTimeText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String pattern = "MMM dd, yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(pattern,Locale.getDefault());
                String chooseDate = sdf.format(new Date(startTime));
                dateText.setText(chooseDate);
                
                // For example, a start of 10:02 and an end of 10:05 give a pickerMaxTime of 10:12
                // and a pickerMinTime of 09:55.
                pickerMaxTime = startTime + 600000L;
                pickerMinTime = endTime - 600000L;
                
                editingEnd = 0;
                // Picker setup failures are logged and the dialog still opens with whatever the
                // pickers last held.
                try {
                    refreshPickers();
                } catch (Exception e) {
                    AppLog.info("TrimModeViewGroup", "setOnClickListener",
                            "mStartTimeTxt setOnClickListener Exception:" + e.getMessage());
                }
                
                timeDialog.show();
            }
        });

        endTimeText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String pattern = "MMM dd, yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(pattern,Locale.getDefault());
                String chooseDate = sdf.format(new Date(endTime));
                dateText.setText(chooseDate);
                
                pickerMinTime = endTime - 600000L;
                pickerMaxTime = startTime + 600000L;
                
                editingEnd = 1;
                try {
                    refreshPickers();
                } catch (Exception e) {
                    AppLog.info("TrimModeViewGroup", "setOnClickListener",
                            "mEndTimeTxt setOnClickListener Exception:" + e.getMessage());
                }
                
                timeDialog.show();
            }
            
        });
        
    }
    /**
     * Uses pickerMinTime as the window bound when editing the start and pickerMaxTime when editing
     * the end, then labels the dialog with that bound's date.
     */
    private void refreshPickers() {
        Calendar calendar = Calendar.getInstance();
        long now = editingEnd == 0 ? pickerMinTime : pickerMaxTime;
        calendar.setTimeInMillis(now);
                
        if (editingEnd == 0)
            setupPickers(now, true, PickerMode.PICK_ALL);
        else
            setupPickers(now, false, PickerMode.PICK_ALL);
        String pattern = "MMM dd, yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern,Locale.getDefault());
        String chooseDate = sdf.format(new Date(now));
        dateText.setText(chooseDate);
    }
    
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The time line extends 50 px above and below the group; touches are caught only on the
        // left half, where the markers sit.
        timeLine.layoutBounds(0, -50, this.getWidth(), this.getHeight() + 50); 
        touchView.placeAt(0, 0, (this.getWidth()) / 2 , this.getHeight());
        
        viewHeight = bottom - top;
        viewWidth = right - left;
        
        // Until the intro animation ends, each pass puts both markers back to touch at the center
        // line and lays the bar out at its final span, which the scale animation grows from zero
        // height.
        if (!animationDone) {
            timeLine.layoutBounds(0, -50, this.getWidth(), this.getHeight() + 50); 
            touchView.placeAt(0, 0, (this.getWidth()) / 2 , this.getHeight());
            timeSection.layout(25, 
                    (int)(viewHeight / 2 - sliderLength / 5.0f - 20), 
                    100, 
                    (int)(viewHeight / 2 + sliderLength / 5.0f + 20));
            maxY = viewHeight + 100;
            lineStartTime = timeLine.getLineStartTime();
            lineEndTime = timeLine.getLineEndTime();
            
            startRect.set(0, viewHeight / 2 - 40,  100, viewHeight / 2);
            startMarker.layout(0, viewHeight / 2 - 40,  100, viewHeight / 2);
            startMarker.setPosTop(viewHeight / 2 - 40);
            startMarker.setPosLeft(0);
            
            endRect.set(0, viewHeight / 2,  100, viewHeight / 2 + 40);
            endMarker.layout(0, viewHeight / 2,  100, viewHeight / 2 + 40);
            endMarker.setPosTop(viewHeight / 2);
            endMarker.setPosLeft(0);

            // The upper marker moves up and the lower moves down by a fifth of sliderLength over
            // one second; fill-after keeps them there, and SliderAnimationListener then records
            // their final rects.
            TranslateAnimation upperAnim = new TranslateAnimation(
                    0, 0, 
                    0, (float) (0 - sliderLength) / 5); 
            upperAnim.setDuration(1000);
            upperAnim.setFillAfter(true);
            upperAnim.setAnimationListener(new SliderAnimationListener());
            
            TranslateAnimation lowerAnim = new TranslateAnimation(
                    0, 0, 
                    0, (float) sliderLength / 5); 
            lowerAnim.setDuration(1000);
            lowerAnim.setFillAfter(true);
            lowerAnim.setAnimationListener(new SliderAnimationListener());
            
            ScaleAnimation scaleAnim = new ScaleAnimation(
                    1f, 1f,
                    0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f); 
            scaleAnim.setDuration(900);
            
            if (!animationStarted) {
                animationStarted = true;
                startMarker.startAnimation(upperAnim);
                endMarker.startAnimation(lowerAnim);
                timeSection.setAnimation(scaleAnim);
            }
        } else {
            // The filled-after animations still translate each marker by sliderLength/5, so layout
            // shifts them the opposite way to draw them at startRect and endRect.
            int deltaY = (int) (sliderLength / 5.0f);
            
            startMarker.layout(startRect.left, startRect.top + deltaY, 
                    startRect.right, startRect.bottom + deltaY);
            endMarker.layout(endRect.left, endRect.top - deltaY,
                    endRect.right, endRect.bottom - deltaY);
            timeSection.layout(sliderRect.left, sliderRect.top, sliderRect.right, sliderRect.bottom);
            // Parks the sweep indicator at the lower marker's center, where startCursorAnimation
            // begins.
            seekIndicatorView.layout(25, endRect.top + 20, endRect.right, endRect.top + 25);
        }
    }
    
    public void stopPlayback () {
        if (mediaView != null)
            mediaView.stopVideo();
    }
    
    /**
     * Hit zones are each marker's 40 px band, tested in this order, so an overlap favors the upper
     * marker; the bar counts only outside both bands. Edges themselves do not count because the
     * comparisons are strict.
     */
    private int getTouchTarget( float touchY ) {
        if( (touchY > startMarker.getPosTop()) && (touchY < startMarker.getPosTop() + 40.0f) ) { 
            return 1; 
        } else if( (touchY > endMarker.getPosTop()) && (touchY < endMarker.getPosTop() + 40.0f) ) { 
            return 2; 
        } else if(touchY > timeSection.getTop() && touchY < timeSection.getBottom()){
            return 3;
        } else { 
            return -1;  
        }
    }

    /**
     * Switching off also hides the sweep indicator and clears its animation, so a stopped or
     * failed playback leaves no moving cursor.
     */
    private void setVideoPlayStatus (boolean on) {
        if (on) {
            playButton.setVisibility(View.INVISIBLE);
            
            if(tableMode){                
                thumbnailView.setVisibility(View.VISIBLE);
            } else{
                thumbnailView.setVisibility(View.INVISIBLE);
            }
            
            mediaView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            thumbnailView.setVisibility(View.VISIBLE);
            mediaView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            seekIndicatorView.setVisibility(View.INVISIBLE);
            seekIndicatorView.clearAnimation();
        }
    }

    /**
     * Splits seconds into minutes and seconds with their unit strings, e.g. 125 gives 2, the
     * minute unit, 5, the second unit; zero or negative gives "0" with the second unit.
     */
    public String formatQuota (int clipQuota) {
        String hour = getResources().getString(StringRes.minuteUnit);
        String min= getResources().getString(StringRes.secondUnit);
        if (clipQuota > 0)
            return clipQuota / 60 + hour + clipQuota % 60 + min;
        return "0" + min;
    }
    
    /**
     * The flag decides whether the thumbnail stays visible while playing.
     */
    public void setIsTable(boolean trimMode){
        tableMode = trimMode;
    }
    
    /**
     * Always posts an empty 102 message to reset the thumbnail, then, while playPending is set,
     * fetches a snapshot at the given time. One fetcher is reused: it is stopped and given the new
     * listener and parameters before restarting. Any exception here is ignored, leaving the
     * default image.
     */
    private void uploadClip (long startTime) {
        Message msg = Message.obtain(null, 102);
        handler.sendMessage(msg);
        if (playPending) {            
            DownloadParams params = new DownloadParams();
            params.session = openApi;
            params.url = deviceId;
            try {
                params.name = String.valueOf(startTime);
                if (bitmapCallback == null)
                    bitmapCallback = new ThumbnailCallback();
                if (clipUploader == null)
                    clipUploader = new SnapshotImageFetcher(params, bitmapCallback);
                else {
                    clipUploader.stop();
                    clipUploader.setListener(bitmapCallback);
                    clipUploader.setParams(params);
                }
                clipUploader.start();
                
            } catch (Exception e) {
            }
        }
    }
}
