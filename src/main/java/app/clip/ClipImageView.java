/*
 * Plain ImageView subclass that holds a left position, a top position and a width for callers to
 * set and read; the class does not use these values itself.
 */
package app.clip;

import android.content.Context;
import android.widget.ImageView;

public class ClipImageView extends ImageView {
    private float posLeft = 0.0f;
    private float posTop = 0.0f;
    private int viewWidth = 0;

    public ClipImageView(Context context) {
        super(context);
    }

    public float getPosLeft() {
        return posLeft;
    }

    public float getPosTop() {
        return posTop;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void setPosLeft(float posLeft) {
        this.posLeft = posLeft;
    }

    public void setPosTop(float posTop) {
        this.posTop = posTop;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }
}
