package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows are put in another order by dragging: a long press on a row (itemLongClick)
 * picks it up, moving the finger shifts it over the other rows, lifting it drops it. The
 * DragAndDropListAdapter reorders its data as told.
 */
public class ReorderListView extends ListView {
	private boolean dragging;
	private int dragPosition = INVALID_POSITION;

	public ReorderListView(Context context) {
		super(context);
	}

	public ReorderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isDragging() {
		return dragging;
	}

	public void itemLongClick(AdapterView<?> parent, View view, int position) {
		DragAndDropListAdapter adapter = dragAdapter();
		int row = position - getHeaderViewsCount();
		if (adapter == null || row < 0 || row >= adapter.getCount()) {
			return;
		}
		dragging = true;
		dragPosition = row;
		adapter.startDrag(row);
		invalidateViews();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		DragAndDropListAdapter adapter = dragAdapter();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int row = pointToPosition((int) ev.getX(), (int) ev.getY()) - getHeaderViewsCount();
			if (row >= 0 && row < adapter.getCount() && row != dragPosition) {
				adapter.shift(row);
				dragPosition = row;
				invalidateViews();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			dragPosition = INVALID_POSITION;
			adapter.stopDrag();
			invalidateViews();
			return true;
		default:
			return true;
		}
	}

	private DragAndDropListAdapter dragAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof android.widget.HeaderViewListAdapter) {
			adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof DragAndDropListAdapter ? (DragAndDropListAdapter) adapter : null;
	}
}
