/*
 * Shows a horizontal row of dot images, one per screen, where the dot at the current index uses a
 * different drawable from the rest. setSize rebuilds the whole row and moves the highlight back to
 * index 0, so callers should call setCurrentScreen after setSize, not before.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlinkbase.util.Loger;

public class ScreenIndicatorView extends LinearLayout {

    private ImageView[] imageDots;
    private static final int RES_CURRENT_DOT = R.drawable.dot_white;
    private static final int RES_OTHER_DOTS = R.drawable.dot_dark;
    /**
     * Padding applied on all four sides of each dot, in pixels, since setPadding takes pixel
     * values.
     */
    private static final int PADDING = 5;
    /**
     * Starts at 1 so the constructors build a single highlighted dot.
     */
    int mSize = 1;
    int mCurrentScreen = 0;

    public ScreenIndicatorView(Context context) {
        super(context);
        init(context);
    }
    public ScreenIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        imageDots = new ImageView[mSize];
        mCurrentScreen = 0;
        // Clears the previous dots so repeated calls from setSize replace the row rather than
        // append to it.
        removeAllViews();
        for (int i = 0; i < mSize; ++i) {
            imageDots[i] = new ImageView(context);
            imageDots[i].setImageResource(RES_OTHER_DOTS);
            imageDots[i].setPadding(PADDING, PADDING, PADDING, PADDING);
            addView(imageDots[i]);
        }
        imageDots[mCurrentScreen].setImageResource(RES_CURRENT_DOT);
    }

    public void setCurrentScreen(int current) {
        // Indexes outside 0 to mSize-1 are ignored and the highlight stays where it was; with 3
        // dots, for example, 3 or -1 does nothing.
        if (current < 0 || current >= mSize) {
            return;
        }
        imageDots[mCurrentScreen].setImageResource(RES_OTHER_DOTS);
        this.mCurrentScreen = current;
        imageDots[mCurrentScreen].setImageResource(RES_CURRENT_DOT);
    }

    public void setSize(int size) {
        Loger.d("size = " + size);
        // Zero or negative sizes are ignored, keeping the existing dots.
        if (size > 0) {
            mSize = size;
            init(getContext());
        }
    }

    public void show() {
        // Calls the fade only when the view is not already visible, so a visible view is left as
        // it is.
        if(getVisibility() != View.VISIBLE) {
            AnimUtils.fadeIn(this);
        }
    }

    public void hide() {
        if(getVisibility() == View.VISIBLE) {
            AnimUtils.fadeOut(this);
        }

    }

    public void toggleVisibility() {
        if(getVisibility() != View.VISIBLE) {
            show();
        } else {
            hide();
        }
    }
}
