/*
 * Turns a tap on a SeekBar into a discrete zoom level. When a touch ends over the bar, progress is
 * set to the slice under the finger and reported to the registered OnZoomBarChangedListener.
 * onProgressChanged forwards user-driven progress changes to the same listener.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class ZoomBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    
    public interface OnZoomBarChangedListener {
        void onZoomChanged(int level);
    }
    
    private OnZoomBarChangedListener mOnZoomBarChangedListener;
    
    public void setOnZoomBarChangedListener(OnZoomBarChangedListener listener) {
        mOnZoomBarChangedListener = listener;
    }

    public ZoomBar(Context context, AttributeSet set, int defStyle) {

        super(context, set, defStyle);
    }

    public ZoomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ZoomBar(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isEnabled()) {
            // Consuming the down event is what makes Android deliver the later up event to this
            // view.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                float w = getWidth();
                
                int max = getMax();
                if(max >= 0) {
                    // each zoom level takes an equal slice of the bar's width
                    float step = w / (max + 1);
                    // For example, a width of 300 and a max of 2 give a step of 100, so a release
                    // at x 250 yields level 2.
                    int progress = (int) (event.getX() / step);
                    setProgress(progress);
                    notifyZoomChanged(progress);
                    return true;
                }
            }
        }
        // Disabled bars and all other actions, such as moves, go to the normal SeekBar handling.
        return super.onTouchEvent(event);
    }
    
    private void notifyZoomChanged(int level) {
        // With no listener set, level changes are dropped silently.
        if(mOnZoomBarChangedListener != null) {
            mOnZoomBarChangedListener.onZoomChanged(level);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if(fromUser) {
            notifyZoomChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
