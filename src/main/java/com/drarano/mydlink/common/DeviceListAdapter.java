/*
 * Backs an Android list with a List of ListItem objects. Each row is drawn by an ItemControl,
 * which is created once per new row view and rebound on every getView call. Rows are found either
 * by position or by the integer id each ListItem returns, while the adapter's own getItemId just
 * returns the position. The one ItemEventListener set on the adapter is passed to each row as it
 * is bound, so rows bound before a new listener is set keep the old one until they are drawn
 * again.
 */
package com.drarano.mydlink.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ListItem;

public class DeviceListAdapter extends BaseAdapter {
    private Context context;
    private ItemEventListener eventListener = null;
    /**
     * Raw list that must hold only ListItem elements: every accessor casts elements to ListItem
     * and their getId() results to Integer, so any other type fails with ClassCastException.
     */
    private List items;

    public DeviceListAdapter(Context ctx, List listItems) {
        this.context = ctx;
        this.items = listItems;
    }

    /**
     * Linear scan that returns the first item whose id matches, or null when none does; with
     * duplicate ids, later items are never found.
     */
    public ListItem findItemById(int id) {
        for (ListItem item : (List<ListItem>) this.items) {
            if (id == ((Integer) item.getId()).intValue()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same scan as findItemById, but it returns the position, or -1 when no item has the id.
     */
    public int indexOfItemId(int id) {
        for (int i = 0; i < this.items.size(); i++) {
            if (id == ((Integer) ((ListItem) this.items.get(i)).getId()).intValue()) {
                return i;
            }
        }
        return -1;
    }

    public void setEventListener(ItemEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Keeps the given list reference and redraws the list.
     */
    // The names the settings pages use for the three methods above and for getItem.
    public ListItem getItemById(int id) { return findItemById(id); }
    public int indexOfId(int id) { return indexOfItemId(id); }
    public void setItemEventListener(ItemEventListener listener) { setEventListener(listener); }
    public ListItem getListItem(int position) { return (ListItem) getItem(position); }

    /**
     * Stores the caller's list reference itself and asks attached views to redraw; later edits to
     * that list are read by the adapter but only redrawn after another notifyDataSetChanged.
     */
    public void setItems(List newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.items.size();
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public long getItemId(int position) {
        return position;
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public int getViewTypeCount() {
        // Android requires each getItemViewType result to lie between 0 and this count minus one,
        // so every ListItem view type must be below 14.
        return 14;
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter, android.widget.SpinnerAdapter
    public int getItemViewType(int position) {
        // BaseAdapter's default type is the fallback when the position is out of range or the
        // element is not a ListItem.
        int itemType = super.getItemViewType(position);
        try {
            return ((ListItem) this.items.get(position)).getViewType();
        } catch (Exception e) {
            e.printStackTrace();
            return itemType;
        }
    }

    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemControl itemView;
        final ListItem item = (ListItem) this.items.get(position);
        // A new row builds its ItemControl and keeps it in a ViewHolder tag. A recycled row, which
        // Android passes only for the same view type, reuses the stored ItemControl and only
        // refreshes the holder's id.
        if (convertView == null) {
            itemView = new ItemControl(this.context, item, position);
            convertView = itemView.getContentView();
            ViewHolder holder = new ViewHolder();
            holder.itemId = ((Integer) item.getId()).intValue();
            holder.itemView = itemView;
            convertView.setTag(holder);
        } else {
            ViewHolder holder2 = (ViewHolder) convertView.getTag();
            holder2.itemId = ((Integer) item.getId()).intValue();
            itemView = holder2.itemView;
        }
        // Binding runs on both branches, so a reused ItemControl shows this position's item, its
        // gray-out state and the current listener.
        itemView.setItem(item);
        itemView.setGaryout(item.isGrayedOut());
        itemView.setEventListener(this.eventListener);
        return convertView;
    }

    public final class ViewHolder {
        int itemId;
        ItemControl itemView;

        public ViewHolder() {
        }
    }
}
