/*
 * Turns a list of ListItem rows into row views. getView asks the subclass's createItemView for a
 * new view on every call. For ListItemView rows it routes events through a check on clickEnabled,
 * binds the item, and makes a tap or long press report the row's position. isEditMode is true when
 * either edit mode or editable is set. Only setItems and setEditMode refresh the list.
 */
package com.drarano.framework.ui.control;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over ListItem rows; subclasses make the row view for each view type. Row events go
 * to the item event listener while clicks are enabled.
 */
public abstract class ListItemAdapter extends BaseAdapter {
    protected Context context;
    /**
     * Raw list: getView casts each element to ListItem, so every element must be one.
     */
    protected List items;
    private ItemEventListener itemEventListener;
    private boolean clickEnabled = true;
    private boolean editMode;
    private boolean editable;
    private boolean headerVisible;

    public ListItemAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    protected abstract View createItemView(int viewType, ListItem item, int position);

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setItemEventListener(ItemEventListener listener) {
        this.itemEventListener = listener;
    }

    public void setClickEnabled(Boolean enabled) {
        this.clickEnabled = enabled;
    }

    public void setEditMode(Boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setHeaderVisible(boolean visible) {
        this.headerVisible = visible;
    }

    public boolean isEditMode() {
        return editMode || editable;
    }

    @Override
    public int getCount() {
        // A null list counts as empty here, although getItem and getView would still fail on it.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = (ListItem) items.get(position);
        View view = createItemView(item.getViewType(), item, position);
        if (view instanceof ListItemView) {
            ListItemView row = (ListItemView) view;
            // clickEnabled and the outside listener are read when each event fires, so changing
            // either later also affects rows already on screen.
            row.setEventListener((event, id, data) -> {
                if (clickEnabled && itemEventListener != null) {
                    itemEventListener.onItemEvent(event, id, data);
                }
            });
            row.setItem(item);
            // A tap or long press on the row itself reports the row's position.
            row.setOnClickListener(v -> row.eventListener.onItemEvent(ListItem.ListItemEvent.EVENT_ITEM_CLICK, position, null));
            // Returning true consumes the long press, so no click is reported after it.
            row.setOnLongClickListener(v -> { row.eventListener.onItemEvent(ListItem.ListItemEvent.EVENT_ITEM_LONGCLICK, position, null); return true; });
        }
        return view;
    }
}
