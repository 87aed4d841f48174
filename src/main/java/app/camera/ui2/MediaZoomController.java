/*
 * Turns touch gestures on a MediaView into pans and pinch zooms, keeping the zoom between minScale
 * 1 and maxScale 4 and recording it on the CameraInfo. setSettings and setMediaView must be called
 * before setup, and setup before any touch event, since setup creates the gesture detector and
 * resets the view to the minimum scale. onTouchEvent feeds every event to the detector, whose
 * ScaleListener switches to pinch mode and applies the scale, while onTouchEvent itself handles
 * dragging.
 */
package app.camera.ui2;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import app.device.CameraInfo;

import com.drarano.media.ui.MediaView;

public class MediaZoomController {
    private ScaleGestureDetector scaleDetector;
    private CameraInfo settings;
    // 0: idle, 1: dragging, 2: pinching
    private int touchMode = 0;
    private PointF lastTouch = new PointF();
    private float maxScale = 4.0f;
    private float minScale = 1.0f;
    private MediaView mediaView;

    public MediaZoomController() {

    }

    /**
     * Always returns true, so the view consumes every event; exceptions, including those before
     * setup, are printed and swallowed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        try {
            this.scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                // ACTION_DOWN (0) starts a drag from this point; ACTION_POINTER_DOWN (5) below
                // switches to pinching.
                case 0:
                    this.lastTouch.set(event.getX(), event.getY());
                    this.touchMode = 1;
                    return true;
                case 1:
                    break;
                case 2:
                    if (this.touchMode == 1) {
                        // Pans by the movement since the previous event and then moves the
                        // reference point, so a drag from x 100 to 130 pans 30.
                        this.mediaView.panView(event.getX() - this.lastTouch.x, event.getY() - this.lastTouch.y);
                        this.lastTouch.set(event.getX(), event.getY());
                        return true;
                    } else if (this.touchMode == 2) {
                        float matrixScale = this.mediaView.getMatrixScale();
                        float f = this.minScale;
                        // While pinching, a scale at or below the minimum snaps back to exactly
                        // minScale, anchored at 0,0.
                        if (matrixScale <= f) {
                            this.mediaView.rotateView(f, 0.0f, 0.0f);
                            this.settings.setZoomScale(this.minScale);
                            return true;
                        }
                        return true;
                    }
                    return true;
                case 5:
                    this.lastTouch.set(event.getX(), event.getY());
                    this.touchMode = 2;
                    return true;
                case 6:
                    break;
                default:
                    return true;
            }
            // ACTION_UP (1) and ACTION_POINTER_UP (6) both reach this line and return to idle.
            this.touchMode = 0;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void setup(Context context) {
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.settings.setZoomScale(this.minScale);
        this.mediaView.zoomView(this.minScale, this.maxScale);
        this.mediaView.clearCurrentView();
    }

    public void setSettings(CameraInfo cameraInfo) {
        this.settings = cameraInfo;
    }

    public void setMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Frames in which the finger span did not change are skipped.
            if (scaleGestureDetector.getCurrentSpan() - scaleGestureDetector.getPreviousSpan() != 0.0f) {
                // Multiplies the current matrix scale by the gesture factor and clamps it, for
                // example 3.0 times 1.5 gives 4.5, which is capped to 4.0.
                float scale = Math.min(maxScale, Math.max(mediaView.getMatrixScale() * scaleGestureDetector.getScaleFactor(), minScale));
                mediaView.rotateView(scale, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
                settings.setZoomScale(settings.getZoomScale() + scale);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            touchMode = 2;
            return true;
        }
    }
}
