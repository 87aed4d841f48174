/*
 * Draws a sound-level chart. It shows up to 30 recent samples as bars on a 0–100 grid, plus a
 * draggable handle that sets the alarm threshold. initialize must be called first: it creates the
 * paints and sample list, captures the camera settings, and starts a SoundPoller thread that reads
 * the camera's sound stream one byte per sample and invalidates after each one. onDraw recomputes
 * the chart geometry from the current view size on every frame. Until the handle is dragged, it
 * also reloads the threshold from settings.soundLevel; after a drag, the dragged value is kept and
 * written back to those settings.
 */
package com.drarano.mydlink.fragment.view;

import app.device.DeviceModel;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.CameraSettings;
import res.ColorIds;
import res.DrawableIds;
import res.StringIds;
import app.log.AppLog;
import app.net.HttpConnector;
import app.net.ServerConfig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class SoundDetection extends ImageView implements View.OnTouchListener {
    private final String TAG = "SoundDetection";
    CameraSettings settings;
    private Paint textPaint;
    private float barWidth;
    private Bitmap iconBitmap;
    private float lineY;
    private float graphLeft;
    private float graphRight;
    private float graphTop;
    private float graphBottom;
    /**
     * Pixels per 10 units on the vertical scale, because the 0–100 axis is split into ten grid
     * steps. A value v sits at graphBottom − v × pixelsPerDb / 10.
     */
    private float pixelsPerDb;
    private boolean touching;
    private Rect touchArea;
    private Paint linePaint;
    private CameraData provider;
    private String host;
    private int port;
    private ArrayList samples;
    private boolean running;
    private InputStream stream;
    private boolean followDevice;
    /**
     * Static, so every instance shares one threshold, which starts at 70.
     */
    private static float dbValue = 70;


    public SoundDetection(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stays null until initialize. A draw before that throws inside drawChart, and onDraw
        // catches and logs the error.
        this.samples = null;
        this.running = true;
        this.stream = null;
        this.followDevice = true;
        this.graphLeft = 60.0f;
        this.graphRight = 700.0f;
        this.graphTop = 80.0f;
        this.graphBottom = 520.0f;
        this.pixelsPerDb = 0.0f;
        this.touchArea = new Rect();
        this.iconBitmap = null;
    }

    public int getNewDBValue() {
        return Math.round(dbValue);
    }


    public void drawChart(Canvas canvas) {
        int i;
        float y;
        canvas.drawColor(-1);
        this.linePaint.setAntiAlias(true);
        this.linePaint.setColor(-7829368);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setTextSize(26.0f);
        canvas.drawRect(this.graphLeft, this.graphTop, this.graphRight, this.graphBottom, this.linePaint);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setColor(-12303292);
        int i2 = 0;
        // Draws 11 grid lines for 0..100. The counter i2 counts steps, so each line is one
        // pixelsPerDb higher, and the axis title goes above the 100 line.
        for (i = 0; i <= 100; i += 10) {
            y = this.graphBottom - (((float) i2) * this.pixelsPerDb);
            canvas.drawText("" + i, 10.0f, y, this.linePaint);
            canvas.drawLine(this.graphLeft - 4.0f, y, this.graphRight, y, this.linePaint);
            if (i == 100) {
                canvas.drawText(getContext().getString(StringIds.soundLevelAxis), 10.0f, (this.graphBottom - (((float) i2) * this.pixelsPerDb)) - 40.0f, this.linePaint);
            }
            i2++;
        }
        i = 0;
        // Labels the time axis at 5, 10, …, 30, centered under bar i; 0 is skipped.
        while (i <= 30) {
            if (i != 0) {
                canvas.drawText("" + i, (this.graphLeft + (((float) i) * this.barWidth)) - (this.barWidth / 2.0f), this.graphBottom + 30.0f, this.linePaint);
                if (i == 30) {
                    canvas.drawText(getContext().getString(StringIds.soundTimeAxis), ((this.graphLeft + (((float) (i + 1)) * this.barWidth)) - (this.barWidth / 2.0f)) + 15.0f, this.graphBottom + 30.0f, this.linePaint);
                }
            }
            i += 5;
        }
        // This 120 px square is both where the handle icon is drawn and the hit box onTouch tests.
        // It is only set here, so touches before the first draw test an empty rectangle and miss.
        this.touchArea.left = (int) (this.graphRight - 10);
        this.touchArea.right = this.touchArea.left + 120;
        this.touchArea.top = (int) (this.lineY - 55);
        this.touchArea.bottom = this.touchArea.top + 120;
        canvas.drawBitmap(this.iconBitmap, null, this.touchArea, this.linePaint);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(-12303292);
        this.textPaint.setStyle(Paint.Style.STROKE);
        Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        this.textPaint.setTypeface(font);
        this.textPaint.setTextSize(38.0f);
        String valueString = Integer.toString(Math.round(this.dbValue));
        canvas.drawText(valueString, this.touchArea.centerX() - 13, this.touchArea.centerY() + 13, this.textPaint);
        float f = this.graphLeft;
        float x2 = (this.barWidth + f) - 1.0f;
        float bottom = this.graphBottom;
        this.linePaint.setStyle(Paint.Style.FILL);
        if (this.samples.size() != 0) {
            // The newest sample (last in the list) is drawn at the left edge. With 30 samples,
            // index 29 is at offset 0 and index 0 is at 29 × barWidth. Each bar is 1 px narrower
            // than its slot.
            for (int i3 = this.samples.size() - 1; i3 >= 0; i3--) {
                // Bar height uses the same scale as the grid. For example, a sample of 50 with
                // pixelsPerDb 46 gives a bar 230 px tall.
                float y2 = this.graphBottom - ((((float) ((Integer) this.samples.get(i3)).intValue()) * this.pixelsPerDb) / 10.0f);
                if (((float) ((Integer) this.samples.get(i3)).intValue()) > this.dbValue) {
                    this.linePaint.setColor(-65536);
                } else {
                    this.linePaint.setColor(getResources().getColor(ColorIds.soundBar));
                }
                canvas.drawRect(f + ((float) ((this.samples.size() - 1) - i3)) * this.barWidth, y2, x2 + (((float) ((this.samples.size() - 1) - i3)) * this.barWidth), bottom, this.linePaint);
                this.linePaint.setColor(getResources().getColor(ColorIds.soundBar));
                // The threshold line is redrawn after each bar so that it stays on top. It is
                // drawn only when there is at least one sample.
                canvas.drawLine(f, this.lineY, this.graphRight - 10.0f, this.lineY, this.linePaint);
            }
        }
    }

    public void initialize(CameraData data, String host, int port) {
        this.provider = data;
        this.host = host;
        this.port = port;
        this.iconBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.soundLevelHandle);
        setOnTouchListener(this);
        this.samples = new ArrayList(10);
        this.linePaint = new Paint();
        this.textPaint = new Paint();
        // The settings object is captured once here, and dragging the handle writes its soundLevel
        // directly.
        settings = this.provider.getSettings();
        new Thread(new SoundPoller()).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            // Leaves 120 px on the right for the handle and 60 px at the bottom for labels. For
            // example, a height of 600 gives graphBottom 540, pixelsPerDb (540 − 80) / 10 = 46,
            // and a threshold of 70 at lineY = 540 − 322 = 218.
            this.graphRight = (float) (getWidth() - 120);
            this.graphBottom = ((float) getHeight()) - 60.0f;
            this.pixelsPerDb = (this.graphBottom - this.graphTop) / 10.0f;
            this.barWidth = (this.graphRight - this.graphLeft) / 30.0f;
            // Cleared by the first drag. From then on, the threshold and line position change only
            // through touch or setNewDBValue.
            if (this.followDevice) {
                this.dbValue = (float) provider.getSettings().soundLevel;
                this.lineY = this.graphBottom - ((this.dbValue * this.pixelsPerDb) / 10.0f);
            }
            drawChart(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(TAG, "onDraw", e.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // KEYCODE_BACK stops the poller, but only after it reads its next sample.
        if (keyCode == 4) {
            this.running = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Action 0 is DOWN, 1 is UP and 2 is MOVE. A drag counts only if it starts inside the
        // handle's box.
        switch (event.getAction()) {
            case 0:
                if (this.touchArea.contains((int) event.getX(), (int) event.getY())) {
                    this.touching = true;
                    break;
                }
                break;
            case 1:
                this.touching = false;
                postInvalidate();
                break;
            case 2:
                if (this.touching) {
                    // Clamps the line to thresholds 50..90. maxY is the lower y on screen, for 50.
                    // With bottom 540 and pixelsPerDb 46, y stays within 126..310.
                    float maxY = this.graphBottom - ((50.0f * this.pixelsPerDb) / 10.0f);
                    float minY = this.graphBottom - ((90.0f * this.pixelsPerDb) / 10.0f);
                    this.lineY = (float) ((int) event.getY());
                    if (this.lineY < minY) {
                        this.lineY = minY;
                    } else if (this.lineY > maxY) {
                        this.lineY = maxY;
                    }
                    // Inverse of the line position. For example, (540 − 218) × 10 / 46 = 70.
                    this.dbValue = (float) ((this.graphBottom - this.lineY) * 10.0f);
                    this.dbValue /= this.pixelsPerDb;
                    this.followDevice = false;

                    // Truncated, not rounded, so the stored level can be 1 below the value drawn
                    // on the handle.
                    settings.soundLevel = (int) dbValue;
                    postInvalidate();
                    break;
                }
                break;
        }
        // Returns true for every action, so this view consumes all touches even outside the
        // handle.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * While followDevice is still true, the next onDraw overwrites this value with
     * settings.soundLevel.
     */
    public void setNewDBValue(int newDBValue) {
        this.dbValue = (float) newDBValue;
        postInvalidate();
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Runs once per initialize. It streams samples until the stream ends, an IOException occurs,
     * or running is false when a sample arrives.
     */
    class SoundPoller implements Runnable {
        SoundPoller() {
        }

        public void run() {
            CameraInfo cameraInfo = provider.getCameraInfo();
            String urlString = "http://" + host + ":" + port;
            // The request path depends on the device model.
            if (cameraInfo.getDeviceModel() == DeviceModel.ALPHA) {
                urlString = urlString + "/dgsounddb.cgi";
            } else {
                urlString = urlString + "/dev2/dgsounddb.cgi";
            }

            HttpConnector connector = new HttpConnector();
            ServerConfig cfg = new ServerConfig();
            cfg.username = "admin"; //使用預設admin帳號
            cfg.password = cameraInfo.getPassword();
            cfg.protocol = ServerConfig.Protocol.ONLY_HTTP;
            connector.setConfig(cfg);

            try {

                HttpURLConnection con  = connector.openRequest(urlString, null, null, HttpConnector.getMethod);

                // Only a 200 response is read. Any other code falls through to the single-sample
                // placeholder below.
                if (con.getResponseCode() == 200) {
                    stream = connector.getResponseStream(con);
                    while (true) {
                        // Each byte is one sample, so values range from 0 to 255. Values above 100
                        // draw above the grid.
                        int sample = stream.read();
                        if (sample == -1) {
                            break;
                        }
                        // Keeps a sliding window of the latest 30 samples by dropping the oldest.
                        if (samples.size() < 30) {
                            samples.add(sample);
                        } else if (samples.size() >= 30) {
                            samples.remove(0);
                            samples.add(sample);
                        }
                        postInvalidate();
                        // running is checked only after a byte arrives, so a read that is waiting
                        // is not stopped by setRunning(false).
                        if (!running && stream != null) {
                            stream.close();
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                AppLog.error("SoundDetection", "DrawGetter", "IOException: " + e.getMessage());
            }
            // When nothing was received, one sample of 60 is added so the chart draws a bar and
            // the threshold line.
            if (samples.size() == 0) {
                samples.add(60);
                postInvalidate();
            }

        }
    }
}
