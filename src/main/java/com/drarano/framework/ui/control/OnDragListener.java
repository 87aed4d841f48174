package com.drarano.framework.ui.control;

import android.view.View;

/** Told by MyScrollList when a row is dragged and dropped at another position. */
public interface OnDragListener {
    void onMove(int start, int end);

    void onDragStart(View view);

    void onDragEnd(View view);
}
