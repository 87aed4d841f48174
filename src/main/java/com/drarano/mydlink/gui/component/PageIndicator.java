/*
 * Draws a horizontal row with one button per page. The button at the current page shows the
 * current drawable and every other button shows the indicator drawable. The constructors set
 * defaults and call initialize, which builds the layout params and then calls generateIndicators
 * to create the buttons. setPageCount rebuilds the row, setCurrentPage swaps two backgrounds, and
 * setDrawables and setMarginWidth restyle the existing buttons in place. mPageItems mirrors the
 * child views in order, so list index i is page i.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class PageIndicator extends LinearLayout implements View.OnClickListener {

    /**
     * The same object is passed to addView for every button; its margins are taken from
     * mMarginWidth when initialize runs.
     */
    private LinearLayout.LayoutParams mLayoutParams;
    private int mPageCount;
    /**
     * Zero-based index of the highlighted page. setCurrentPage keeps it in 0..mPageCount-1, and
     * every rebuild resets it to 0.
     */
    private int mCurrentPage;
    private int mMarginWidth;

    /**
     * Buttons in page order; the button at index i carries tag i.
     */
    private List<Button> mPageItems;

    private Drawable mIndicatorDrawable;
    private Drawable mCurrentDrawable;

    public PageIndicator(Context context) {
        super(context);
        // The defaults must be set before initialize, because it reads mMarginWidth and mPageCount
        // to build the first one-button row.
        mPageCount = 1;
        mCurrentPage = 0;
        mMarginWidth = 3;

        initialize();
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses the same defaults as the one-argument constructor, set before initialize for the
        // same reason.
        mPageCount = 1;
        mCurrentPage = 0;
        mMarginWidth = 3;

        initialize();
    }

    // page count
    public void setPageCount(int pageCount) {
        // An unchanged count or any count below 1 is ignored, so the row always has at least one
        // button. For example, going from 5 to 3 pages rebuilds three buttons and moves the
        // selection back to page 0.
        if (pageCount != mPageCount && pageCount > 0) {
            mPageCount = pageCount;
            mCurrentPage = 0;
            generateIndicators();
        }
    }

    public int getPageCount() {
        return mPageCount;
    }

    // current page
    public void setCurrentPage(int pageIndex) {
        // Out-of-range indices are ignored. Only two buttons change: moving from 1 to 3 gives
        // button 1 the indicator drawable and button 3 the current drawable. When both indices are
        // equal, the current drawable ends up applied.
        if (pageIndex >= 0 && pageIndex < mPageCount) {
            Button btnItem = mPageItems.get(mCurrentPage);
            btnItem.setBackgroundDrawable(mIndicatorDrawable);

            Button btnCurrentItem = mPageItems.get(pageIndex);
            btnCurrentItem.setBackgroundDrawable(mCurrentDrawable);

            mCurrentPage = pageIndex;
        }
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }


    private void initialize() {
        this.setOrientation(HORIZONTAL);

        // Initialize drawable.
        mIndicatorDrawable = new ShapeDrawable();
        // These empty shapes are used until setDrawables supplies resource drawables.
        mCurrentDrawable = new ShapeDrawable();

        // Initialize layout parameter.
        mLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The same margin goes on both sides, so neighbouring buttons end up twice mMarginWidth
        // apart.
        mLayoutParams.leftMargin = mMarginWidth;
        mLayoutParams.rightMargin = mMarginWidth;

        // Initialize page items.
        mPageItems = new ArrayList<Button>();

        generateIndicators();
    }

    private void generateIndicators() {
        // Clears the child views and the list together so they stay in step before the loop
        // re-adds mPageCount buttons.
        removeAllViews();
        mPageItems.clear();

        for (int i = 0; i < mPageCount; ++ i) {
            Button btnItem = new Button(getContext());
            mPageItems.add(btnItem);

            btnItem.setBackgroundDrawable(mIndicatorDrawable);

            // Initialize button.
            btnItem.setClickable(true);
            btnItem.setEnabled(true);
            // Each button is sized to the indicator drawable's intrinsic size; the current
            // drawable's size is never used.
            if (mIndicatorDrawable != null) {
                btnItem.setWidth(mIndicatorDrawable.getIntrinsicWidth());
                btnItem.setHeight(mIndicatorDrawable.getIntrinsicHeight());
            }

            if (i == mCurrentPage) {
                btnItem.setBackgroundDrawable(mCurrentDrawable);
            }

            // The tag records the page index this button stands for.
            btnItem.setTag(i);
            btnItem.setOnClickListener(this);

            addView(btnItem, mLayoutParams);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Changes the left and right margins on each existing button's params and reapplies them so
     * the row is laid out again.
     */
    public void setMarginWidth(int margin) {
        mMarginWidth = margin;
        for (Button item : mPageItems) {
            LayoutParams lp = (LayoutParams) item.getLayoutParams();
            lp.leftMargin = margin;
            lp.rightMargin = margin;

            item.setLayoutParams(lp);
        }
    }

    public int getMarginWidth() {
        return mMarginWidth;
    }

    /**
     * Loads both drawables by resource id and keeps them for later rebuilds and for
     * setCurrentPage. Every existing button first gets the indicator background and size, then the
     * button at mCurrentPage switches to the current drawable.
     */
    public void setDrawables(int indicatorRes, int currentRes) {

        mIndicatorDrawable = getResources().getDrawable(indicatorRes);
        mCurrentDrawable = getResources().getDrawable(currentRes);

        int index = 0;
        for (Button btnItem : mPageItems) {
            btnItem.setBackgroundDrawable(mIndicatorDrawable);
            // Initialize button.
            if (mIndicatorDrawable != null) {
                btnItem.setWidth(mIndicatorDrawable.getIntrinsicWidth());
                btnItem.setHeight(mIndicatorDrawable.getIntrinsicHeight());
            }

            if (index == mCurrentPage) {
                btnItem.setBackgroundDrawable(mCurrentDrawable);
            }

            ++ index;
        }
    }
}
