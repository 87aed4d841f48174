/*
 * A LinearLayout whose position and size can be set directly by passing all four edges to
 * layout().
 */
package app.media;

import android.content.Context;
import android.widget.LinearLayout;

public class BoundedLinearLayout extends LinearLayout {
    public BoundedLinearLayout(Context context) {
        super(context);
    }

    public void setBounds(int left, int top, int right, int bottom) {
        layout(left, top, right, bottom);
    }
}
