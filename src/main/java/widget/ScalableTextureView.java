package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.TextureView;
import android.view.ViewGroup;

/** A video surface that MediaView places and scales: by layout bounds, or by a matrix over the whole view. */
public class ScalableTextureView extends TextureView {
    private boolean useMatrix;
    private final Matrix zoomMatrix = new Matrix();
    private float scale = 1f, minScale = 1f, maxScale = 1f;

    public ScalableTextureView(Context context) {
        super(context);
    }

    public void setUseMatrix(boolean useMatrix) {
        this.useMatrix = useMatrix;
    }

    /** Places the view at the given box of its parent. */
    public void setBounds(int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMargins(left, top, 0, 0);
        }
        if (lp != null) {
            lp.width = right - left;
            lp.height = bottom - top;
            setLayoutParams(lp);
        }
    }

    /** With the matrix in use, scales the video of the given size to fit the view, centred. */
    public void resize(boolean h264, int videoWidth, int videoHeight) {
        if (!useMatrix || videoWidth <= 0 || videoHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
        Matrix m = new Matrix();
        m.setScale(videoWidth * scale / getWidth(), videoHeight * scale / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(m);
    }

    /** Paints the surface black. */
    public void reset() {
        Canvas c = lockCanvas();
        if (c != null) {
            c.drawColor(Color.BLACK);
            unlockCanvasAndPost(c);
        }
    }

    /** The scale limits of the zoom gestures. */
    public void zoom(float min, float max) {
        minScale = min;
        maxScale = max;
    }

    /** Scales the picture to the given factor (within the limits) around the focus point. */
    public void rotate(float newScale, float focusX, float focusY) {
        newScale = Math.max(minScale, Math.min(maxScale, newScale));
        zoomMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        scale = newScale;
        setTransform(zoomMatrix);
    }

    public void pan(float dx, float dy) {
        zoomMatrix.postTranslate(dx, dy);
        setTransform(zoomMatrix);
    }

    public float getCurrentScale() {
        return scale;
    }
}
