/*
 * Draws a video entry card: a background bitmap, the video thumbnail scaled into a rectangle
 * derived from the background's size, an overlay bitmap, then a time caption below the thumbnail
 * and, when over-recording is set, a wrapped notice under the caption. setVideoTime turns a
 * timestamp into the caption and setVideoImage swaps the thumbnail. onDraw fills the shared bounds
 * rectangle, and onTouchEvent hit-tests a release against whatever the last draw stored there,
 * posting message 104 to the handler on a hit.
 */
package app.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import app.res3.DrawableRes;
import app.res3.StringRes;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class VideoTimeView extends View {
    Bitmap backgroundBitmap;
    Bitmap videoImage;
    Bitmap overlayBitmap;
    Paint paint;
    TextPaint overlayPaint;
    Rect bounds;
    long videoTime;
    String timeText;
    Context context;
    /**
     * Formats dates older than yesterday, and onDraw also measures its full output to size the
     * caption font, whatever caption is shown.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    Handler handler;
    boolean touchPressed = false;
    /**
     * Lowered only in onDraw, in steps of 5, and the lowered value persists across draws and also
     * sizes the over-recording text.
     */
    float textSize = 80.0f;
    String overlayText;
    boolean overRecording = false;

    public VideoTimeView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Returns 2 whenever the year or month differs, so a result of 1 comes only within one month.
     * For example, today the 15th and a video on the 14th give 1. A timestamp later in the same
     * month gives a negative value.
     */
    private int dayDifference() {
        Calendar now = Calendar.getInstance();
        Calendar videoCal = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        videoCal.setTimeInMillis(videoTime);
        if (now.get(Calendar.YEAR) != videoCal.get(Calendar.YEAR)) {
            // differ by year
            return 2;
        }
        if (now.get(Calendar.MONTH) != videoCal.get(Calendar.MONTH)) {
            // differ by month
            return 2;
        }
        return now.get(Calendar.DAY_OF_MONTH) - videoCal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * With a null context nothing is created, so the paints, bounds and bitmaps stay null.
     */
    private void init(Context context) {
        if (context == null)
            return;
        // A single space rather than null, so onDraw's caption branch runs even before
        // setVideoTime is called.
        this.timeText = " ";
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(45.0f);
        overlayText = context.getResources().getString(StringRes.overRecordingText);
        overlayPaint = new TextPaint();
        overlayPaint.setColor(Color.GRAY);
        overlayPaint.setTypeface(Typeface.DEFAULT_BOLD);
        overlayPaint.setTextSize(45.0f);
        bounds = new Rect();
        this.context = context;
        Resources resources = context.getResources();
        backgroundBitmap = BitmapFactory.decodeResource(resources, DrawableRes.background);
        overlayBitmap = BitmapFactory.decodeResource(resources, DrawableRes.overlay);
        videoImage = BitmapFactory.decodeResource(resources, DrawableRes.defaultVideoImage);
    }

    /**
     * Edges count as inside. Before any draw with a video image, bounds is still all zeros, so
     * only the point (0,0) matches.
     */
    public boolean isInside(float x, float y) {
        Rect r = bounds;
        return x >= r.left && x <= r.right &&
                y >= r.top && y <= r.bottom;
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (backgroundBitmap != null)
            canvas.drawBitmap(backgroundBitmap, 0.0f, 0.0f, null);
        if (videoImage != null) {
            // Left and top insets are 4% of the background width, right is at 88%, and bottom
            // mirrors the top inset. A 500x300 background gives left=top=20, right=440,
            // bottom=280.
            bounds.left = (int) (backgroundBitmap.getWidth() * 0.04);
            bounds.top = bounds.left;
            bounds.right = (int) (backgroundBitmap.getWidth() * 0.88);
            bounds.bottom = backgroundBitmap.getHeight() - bounds.top;
            canvas.drawBitmap(videoImage, null, bounds, null);

        }
        if (overlayBitmap != null)
            canvas.drawBitmap(overlayBitmap, 0.0f, 0.0f, null);
        if (timeText != null) {
            String fullText = dateFormat.format(videoTime);
            float width = paint.measureText(fullText);
            // Shrinks the font by 5 until the full date string fits the thumbnail width. For
            // example, with a width of 420 and a measured 450, one or more steps run until the
            // text is no wider than 420.
            while(width > bounds.width()) {
                textSize -= 5.0f;
                paint.setTextSize(textSize);
                width = paint.measureText(fullText);
            }

            // Centres the measured full-date width under the thumbnail. The shorter today or
            // yesterday caption then starts at that same x, 80 px below the thumbnail.
            float x = bounds.left + (bounds.width() - width) / 2.0f;
            canvas.drawText(timeText, x, bounds.bottom + 80, paint);
            if (overRecording) {
                overlayPaint.setTextSize(textSize + 3);
                // Bounds width minus half the side margin. For example, bounds 420 and text 380
                // give 420 - 20 = 400.
                int capturedBoundWidth = bounds.width() - (int)(bounds.width() - width)/2;
                StaticLayout staticLayout = new StaticLayout(overlayText, overlayPaint, capturedBoundWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                // The translation comes after all other drawing, so it only moves the wrapped
                // notice to the caption's x, 100 px below the thumbnail.
                canvas.translate(x, bounds.bottom + 100);
                staticLayout.draw(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch gestures are ignored and left to other handlers.
        if (event.getPointerCount() != 1) {
            return false;
        }

        // Get the pointer index
        int pointerIndex = event.getActionIndex();
        int action = event.getActionMasked();

        switch (action) {
            // Consuming the down event is what lets this view receive the matching up event.
            case MotionEvent.ACTION_DOWN:
                touchPressed = true;
                return true;
            case MotionEvent.ACTION_UP:
            {
                if (touchPressed == true) {
                    touchPressed = false;
                    performClick();
                }
                // The click fires wherever the finger lifts. The message is only sent when the
                // release point is inside the thumbnail bounds and a handler has been set, using a
                // fresh Message delayed by 10 ms.
                if (isInside(event.getX(), event.getY()) && handler != null) {
                    Message message = new Message();
                    message.what = 104;
                    handler.sendMessageDelayed(message, 10);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setOverRecording(boolean recording) {
        overRecording = recording;
    }

    /**
     * The previous bitmap is recycled, so a caller must not keep using a bitmap it passed in
     * earlier. Passing null reloads the default image, which needs a context from construction.
     */
    public void setVideoImage(Bitmap b) {
        if (videoImage != null)
            videoImage.recycle();

        if (b == null)
            videoImage = BitmapFactory.decodeResource(context.getResources(), DrawableRes.defaultVideoImage);
        else
            videoImage = b;
        invalidate();
    }

    /**
     * Does not invalidate, so a new caption appears on the next draw. Any exception, such as a
     * missing context, leaves an empty caption.
     */
    public void setVideoTime(long t) {
        videoTime = t;
        try {
            int daysPassed = dayDifference();
            // The today form is padded with leading spaces. Only the full date form fixes the
            // width used for font sizing.
            if (daysPassed == 0) {
                timeText = "      " + context.getString(StringRes.today) + ",    " + timeFormat.format(videoTime);
            } else if (daysPassed == 1) {
                timeText = context.getString(StringRes.yesterday) + ",    " + timeFormat.format(videoTime);
            } else
			    timeText = dateFormat.format(videoTime);
        } catch (Exception e) {
            timeText = "";
        }
    }
}
