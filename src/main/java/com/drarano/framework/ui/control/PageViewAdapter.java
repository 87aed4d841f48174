/*
 * Serves a fixed list of prebuilt views as ViewPager pages. instantiateItem attaches the view for
 * a position and returns that view as the page key, and isViewFromObject matches the key by
 * identity. destroyItem detaches the view, but the list keeps it for the next time that page is
 * shown.
 */
package com.drarano.framework.ui.control;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/** Shows a fixed list of views as the pages of a ViewPager. */
public class PageViewAdapter extends PagerAdapter {
    private final List<View> pages;

    public PageViewAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
