/*
 * ViewPager whose swiping can be switched off and which animates page changes over a fixed 300 ms
 * with an accelerating curve. The touch overrides gate swiping on one flag. The scroller is
 * swapped once, in the constructor, through reflection.
 */
package com.drarano.mydlink.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class MyViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If ViewPager has no field named "m", or it cannot be set, the exceptions are ignored and
        // the pager keeps its default scroller and timing.
        try {
            Interpolator sInterpolator = new AccelerateInterpolator();
            // Replace ViewPager's internal scroller so page changes use a fixed duration
            Field mScroller = ViewPager.class.getDeclaredField("m");
            mScroller.setAccessible(true);
            mScroller.set(this, new FixedSpeedScroller(getContext(), sInterpolator));
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e2) {
        } catch (IllegalAccessException e3) {
        }
    }

    public boolean getPagingEnabled() {
        return this.pagingEnabled;
    }

    @Override // androidx.viewpager.widget.ViewPager
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, this returns false without calling super, so ViewPager never starts a
        // drag and touches go to the page's children.
        if (!this.pagingEnabled || !super.onInterceptTouchEvent(ev)) {
            return false;
        }
        return true;
    }

    @Override // androidx.viewpager.widget.ViewPager
    public boolean onTouchEvent(MotionEvent ev) {
        // Same gate for touches already delivered to the pager: when disabled it consumes nothing
        // and does not move.
        if (!this.pagingEnabled || !super.onTouchEvent(ev)) {
            return false;
        }
        return true;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    private class FixedSpeedScroller extends Scroller {
        private int duration = 300;

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override // android.widget.Scroller
        public void startScroll(int startX, int startY, int dx, int dy, int duration2) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override // android.widget.Scroller
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
