/*
 * SeekBar subclass that can be inflated from layout XML through its two-argument constructor; its
 * drawing is entirely that of SeekBar.
 */
package com.drarano.mydlink.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class RoundSeekBar extends SeekBar {

    private Paint paint = new Paint();
    private RectF rect = new RectF();

    public RoundSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
