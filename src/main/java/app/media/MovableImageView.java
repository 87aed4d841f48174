/*
 * An ImageView that is repositioned from code while keeping its current size.
 */
package app.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MovableImageView extends ImageView {
    public MovableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * dx and dy are used as the new absolute left and top, not added to the current position.
     */
    public void moveBy(int dx, int dy) {
        int newLeft = dx;
        int newTop = dy;
        int newRight = dx + getWidth();
        int newBottom = dy + getHeight();
        layout(newLeft, newTop, newRight, newBottom);
        invalidate();
    }
}
