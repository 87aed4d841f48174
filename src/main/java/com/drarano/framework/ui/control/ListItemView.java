package com.drarano.framework.ui.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Row view of a ListItem: inflates the layout the subclass names, looks up its views once, then
 * binds listeners and data each time an item is set.
 */
public abstract class ListItemView extends FrameLayout {
    protected Context context;
    protected Context viewContext;
    protected ListItem listItem;
    protected int position;
    protected View rootView;
    protected View itemView;
    protected boolean viewReady;
    protected ItemEventListener listener;
    protected ItemEventListener eventListener;
    private boolean viewsFound;

    public ListItemView(Context context, ListItem item, int position) {
        super(context);
        this.context = context;
        this.viewContext = context;
        this.listItem = item;
        this.position = position;
        rootView = LayoutInflater.from(context).inflate(getLayoutRes(), this, false);
        itemView = rootView;
        addView(rootView);
        viewReady = true;
    }

    protected abstract void findViews();

    protected abstract int getLayoutRes();

    public void setListeners() {
        bindListeners();
    }

    public void bindListeners() {
    }

    public void refresh() {
        updateView();
    }

    public void updateView() {
    }

    /** The row's own layout, for adapters that place it in the list themselves. */
    public View getContentView() {
        if (rootView.getParent() == this) {
            removeView(rootView);
        }
        return rootView;
    }

    public void setItem(ListItem item) {
        listItem = item;
        if (!viewsFound) {
            findViews();
            viewsFound = true;
        }
        setListeners();
        refresh();
    }

    public void setGaryout(boolean grayOut) {
        setAlpha(grayOut ? 0.5f : 1f);
    }

    public void setEventListener(ItemEventListener listener) {
        this.listener = listener;
        this.eventListener = listener;
    }
}
