/*
 * Draws three rows from a WheelAdapter around currentItem and turns vertical drags into whole-row
 * steps through setCurrentItem. Changed listeners hear each real change of item. Scroll listeners
 * hear when a touch starts and when it ends. Cyclic mode wraps indexes for both drawing and
 * stepping.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker wheel: shows the current item of its adapter between its neighbours; dragging up or
 * down turns it an item per row height (round the ends when cyclic) and tells the listeners.
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 3;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private WheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private float lastY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Clamps the current item into the new range. An empty adapter leaves it at -1.
		if (currentItem >= adapter.getItemsCount()) currentItem = adapter.getItemsCount() - 1;
		invalidate();
	}

	public WheelAdapter getAdapter() { return adapter; }
	public void setCyclic(boolean cyclic) { this.cyclic = cyclic; }
	public int getCurrentItem() { return currentItem; }
	public void addChangingListener(OnWheelChangedListener l) { changingListeners.add(l); }
	public void addScrollingListener(OnWheelScrollListener l) { scrollingListeners.add(l); }

	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) return;
		if (index < 0 || index >= count) {
			if (!cyclic) return;
			// Wraps into range, negatives included. Example with 10 items: -1 becomes 9 and 12
			// becomes 2. A non-cyclic wheel ignores out-of-range indexes.
			index = ((index % count) + count) % count;
		}
		// Listeners hear only real changes, with the old and new index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) l.onChanged(this, old, currentItem);
			invalidate();
		}
	}

	private float rowHeight() {
		// Example: 18sp at scaled density 1 gives a text size of 18 and a row height of 28.8 px.
		return paint.getTextSize() * 1.6f;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Width is the width of "0" times the adapter's maximum length plus two, or times 6 with
		// no adapter.
		int w = (int) (paint.measureText("0") * ((adapter == null ? 4 : adapter.getMaximumLength()) + 2));
		setMeasuredDimension(resolveSize(w, widthSpec), resolveSize((int) (rowHeight() * VISIBLE_ITEMS), heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null) return;
		float row = rowHeight(), cx = getWidth() / 2f, cy = getHeight() / 2f;
		// With three visible items, i runs from -1 to 1, i.e. above, current and below.
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			int count = adapter.getItemsCount(), index = currentItem + i;
			if (cyclic && count > 0) index = ((index % count) + count) % count;
			String text = adapter.getItem(index);
			// On a non-cyclic wheel, the neighbours past either end come back null from an adapter
			// such as NumericWheelAdapter and are skipped.
			if (text == null) continue;
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// Offsetting the baseline by a third of the text size roughly centres each row on its
			// slot.
			canvas.drawText(text, cx, cy + i * row + paint.getTextSize() / 3, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
			return true;
		case MotionEvent.ACTION_MOVE:
			// Dragging up gives positive steps, truncated toward zero. Example: rows of 28.8 px
			// and a 100 px drag give 3 steps.
			int steps = (int) ((lastY - event.getY()) / rowHeight());
			if (steps != 0) {
				setCurrentItem(currentItem + steps);
				// Keeps the leftover part of a row, e.g. 100 - 86.4 = 13.6 px, for the next move.
				lastY -= steps * rowHeight();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
