/*
 * Draws a horizontal row of buttons, one per page, where the current page's button uses a separate
 * background drawable. setPageCount rebuilds the row and moves the selection back to page 0.
 * setCurrentPage moves the highlight between two buttons without rebuilding. setDrawables swaps
 * both backgrounds on the buttons already built. The count and selection start at 1 and 0 before
 * initialize builds the first row.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class PageIndicator extends LinearLayout implements View.OnClickListener
{
	private List<Button> mPageItems;
	private int mPageCount;
	private int mCurrentPage;
	private Drawable mIndicatorDrawable;
	private Drawable mCurrentDrawable;
	private LayoutParams mLayoutParams;
	private int mMarginWidth;
	
	
	
	public PageIndicator(Context context) {
		super(context);
		mPageCount = 1;
		mCurrentPage = 0;
		mMarginWidth = 3;
		initialize();
	}
	
	public PageIndicator(Context context, AttributeSet attr)
	{
		super(context, attr);
		mPageCount = 1;
		mCurrentPage = 0;
		mMarginWidth = 3;
		initialize();
	}
	
	public void setPageCount(int count)
	{
		// A count of zero or less, or equal to the current count, is ignored. So the row is never
		// emptied, and a repeated call does not reset the selection.
		if(count == mPageCount || count <= 0)
			return;
		this.mPageCount = count;
		this.mCurrentPage = 0;
		generateIndicators();
	}
	
	public int getPageCount()
	{
		return mPageCount;
	}
	
	public void setCurrentPage(int index)
	{
		// Out-of-range indexes are ignored. The old button gets the plain drawable first, so
		// passing the current index leaves that button highlighted.
		if(index < 0 || index >= mPageCount)
			return;
		Button btnItem = mPageItems.get(mCurrentPage);
		btnItem.setBackgroundDrawable(mIndicatorDrawable);
		Button btnCurrentItem = mPageItems.get(index);
		btnCurrentItem.setBackgroundDrawable(mCurrentDrawable);
		mCurrentPage = index;
	}
	
	public int getCurrentPage()
	{
		return mCurrentPage;
	}
	
	@Override
	public void onClick(View item) 
	{
	}
	
	private void initialize()
	{
		setOrientation(LinearLayout.HORIZONTAL);
		mIndicatorDrawable = new ShapeDrawable();
		mCurrentDrawable = new ShapeDrawable();
		mLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mLayoutParams.leftMargin = mMarginWidth;
		mLayoutParams.rightMargin = mMarginWidth;
		mPageItems = new ArrayList<Button>();
		generateIndicators();
	}
	
	private void generateIndicators()
	{
		removeAllViews();
		mPageItems.clear();
		// Each button's tag holds its index. Buttons are sized to the plain drawable's intrinsic
		// size, and the one at mCurrentPage gets the current drawable.
		for(int i = 0; i < mPageCount; i++)
		{
			Button btnItem = new Button(getContext());
			mPageItems.add(btnItem);
			btnItem.setBackgroundDrawable(mIndicatorDrawable);
			btnItem.setClickable(true);
			btnItem.setEnabled(true);
			if(mIndicatorDrawable != null)
			{
				btnItem.setWidth(mIndicatorDrawable.getIntrinsicWidth());
				btnItem.setHeight(mIndicatorDrawable.getIntrinsicHeight());
			}
			if(i == mCurrentPage)
			{
				btnItem.setBackgroundDrawable(mCurrentDrawable);
			}
			btnItem.setTag(Integer.valueOf(i));
			btnItem.setOnClickListener(this);
			addView(btnItem, mLayoutParams);
		}
	}
	
	public void setMarginWidth(int width)
	{
		mMarginWidth = width;
		// Changes the margins only of buttons already built, updating them in place.
		for(Button item : mPageItems)
		{
			LayoutParams lp = (LayoutParams)item.getLayoutParams();
			lp.leftMargin = mMarginWidth;
			lp.rightMargin = mMarginWidth;
			item.setLayoutParams(lp);
		}
	}
	
	public int getMarginWidth()
	{
		return mMarginWidth;
	}
	
	@SuppressWarnings("deprecation")
	public void setDrawables(int indicator, int current)
	{
		// The resource ids are resolved at once. The loop then reapplies sizes and backgrounds by
		// the same rules as generateIndicators, keeping the highlight on mCurrentPage.
		mIndicatorDrawable = getResources().getDrawable(indicator);
		mCurrentDrawable = getResources().getDrawable(current);
		int index = 0;
		for(Button btnItem : mPageItems)
		{
			btnItem.setBackgroundDrawable(mIndicatorDrawable);
			if(mIndicatorDrawable != null)
			{
				btnItem.setWidth(mIndicatorDrawable.getIntrinsicWidth());
				btnItem.setHeight(mIndicatorDrawable.getIntrinsicHeight());
			}
			if(index == mCurrentPage)
			{
				btnItem.setBackgroundDrawable(mCurrentDrawable);
			}
			index += 1;
		}
	}
}
