package com.drarano.mydlink.cnvr.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Event list whose adapter marks section header rows, and which reports when the user has scrolled
 * to the last row so the next page can be loaded.
 */
public class MySectionList extends ListView implements AbsListView.OnScrollListener {
    /** Adapters tell which rows are section headers. */
    public interface SectionHeaderProvider {
        boolean isSectionHeader(int position);
    }

    public interface OnScrollToBottomListener {
        void onScrolledToBottom();
    }

    private OnScrollToBottomListener scrollToBottomListener;
    private boolean atBottom;

    public MySectionList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnScrollToBottomListener(OnScrollToBottomListener listener) {
        scrollToBottomListener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        atBottom = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && atBottom && scrollToBottomListener != null) {
            scrollToBottomListener.onScrolledToBottom();
        }
    }
}
