/*
 * Creates the row view for each list item by view type: type 1 gives a DownloadItemView and type 2
 * an ImageItemView.
 */
package com.drarano.mydlink.adapter;

import android.content.Context;
import android.view.View;

import com.drarano.framework.ui.control.ListItem;
import com.drarano.framework.ui.control.ListItemAdapter;

import java.util.ArrayList;

public class ItemViewFactory extends ListItemAdapter {
    View currentView = null;
    Context context;

    public ItemViewFactory(Context context, ArrayList items){
        super(context, items);
        this.context = context;
    }

    @Override
    protected View createItemView(int viewType, ListItem item, int position) {
        switch (viewType){
            // download item
            case 1:
                currentView = new DownloadItemView(context, item, position);
                break;

            // image item
            case 2:
                currentView = new ImageItemView(context, item, position);
                break;
        }
        // Any other type leaves currentView unchanged, so the view from the previous call, or null
        // before any call, is returned.
        return currentView;
    }
}
