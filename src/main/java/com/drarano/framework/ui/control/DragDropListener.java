package com.drarano.framework.ui.control;

import android.view.View;

/** What MyScrollList reports while a row is dragged to another place. */
public interface DragDropListener {
    void onItemMoved(int from, int to);

    void onDragStart(View view);

    void onDragEnd(View view);
}
