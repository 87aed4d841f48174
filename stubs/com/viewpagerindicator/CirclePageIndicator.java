// Stand-in for ViewPagerIndicator's CirclePageIndicator (the served library is built on the old
// support ViewPager, which this build does not have): one dot per page, the current one filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int current;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The library's setViewPager throws when the pager has no adapter, but this stub accepts any
	 * pager.
	 */
	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		pager.addOnPageChangeListener(this);
		invalidate();
	}

	/**
	 * With no pager bound the library throws, but this stub only stores the item.
	 */
	public void setCurrentItem(int item) {
		current = item;
		if (viewPager != null) viewPager.setCurrentItem(item);
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
		listener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		float r = getHeight() / 4f, step = r * 3, x0 = (getWidth() - step * (count - 1)) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setStyle(i == current ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x0 + i * step, getHeight() / 2f, r, paint);
		}
	}

	public void onPageScrolled(int position, float offset, int offsetPixels) {
		if (listener != null) listener.onPageScrolled(position, offset, offsetPixels);
	}

	public void onPageSelected(int position) {
		current = position;
		invalidate();
		if (listener != null) listener.onPageSelected(position);
	}

	public void onPageScrollStateChanged(int state) {
		if (listener != null) listener.onPageScrollStateChanged(state);
	}
}
