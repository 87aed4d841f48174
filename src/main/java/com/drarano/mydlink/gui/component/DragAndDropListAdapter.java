package com.drarano.mydlink.gui.component;

import android.widget.ListAdapter;

/**
 * Adapter for lists whose rows can be reordered by dragging. Calls arrive as startDrag, then shift
 * zero or more times, then stopDrag.
 */
public interface DragAndDropListAdapter extends ListAdapter {

    /**
     * Call when the user touch the drag element and drag start.
     * @param position of list item that user touch
     */
    void startDrag(int position);

    /**
     * When user move item up/down, notify this adapter do shift.
     * @param position The current empty position
     */
    void shift(int position);

    /**
     * Notify that user finished drag list item.
     */
    void stopDrag();
}
