/*
 * Binds a list of CameraInfo entries to ListView rows that share one layout. getView inflates or
 * recycles a row, caches its child views in a ViewHolder stored as the row's tag, and sets the
 * name from the play URL or the stream name. The icon, channel and status views are filled but
 * then hidden. Each bind attaches a new click listener holding that row's position, and a click
 * passes the position to the ItemSelectListener given to the constructor.
 */
package app.camera.ui;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ViewIds;
import app.rentefen.CameraInfo;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for displaying cameras in a list.
 */
public class CameraListAdapter extends BaseAdapter {

    private List items;
    private LayoutInflater inflater;
    private Context context;

    DataSetObserver observer = null;
    /**
     * Position of the row shown as INVISIBLE while still taking its space; the default -100
     * matches no position, so every row is visible.
     */
    int hiddenPosition = -100;

    private ItemSelectListener listener = null;
    /**
     * Holder and current item are shared fields that getView overwrites on every call; they are
     * not per-row state.
     */
    private ViewHolder holder;
    private CameraInfo currentItem;

    protected class ViewHolder {
        public TextView name;
        public TextView count;
        public ImageView icon;
        public ImageView status;
    }

    /**
     * Constructor for the camera list adapter.
     */
    public CameraListAdapter(Context context, List items, ItemSelectListener listener2) {
        this.context = context;
        this.items = items;
        // The context is cast to Activity, so passing any other Context fails here with a
        // ClassCastException.
        inflater = (LayoutInflater) ((Activity) this.context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listener = listener2;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.camera_list_item, null);

            holder = new ViewHolder();
            holder.icon          = (ImageView)convertView.findViewById(ViewIds.camera_item_icon);
            holder.name          = (TextView)convertView.findViewById(ViewIds.camera_item_name);
            holder.count         = (TextView)convertView.findViewById(ViewIds.camera_item_channel);
            holder.status        = (ImageView) convertView.findViewById(ViewIds.camera_item_status);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A new listener is set on every bind because a recycled row may now show a different
        // position; keeping the old one would report the old row.
        ItemClickListener itemClickListener = new ItemClickListener(position);
        convertView.setOnClickListener(itemClickListener);

        currentItem = (CameraInfo) items.get(position);

        holder.icon.setImageDrawable(convertView.getResources().getDrawable(DrawableIds.camera_icon));

        String title = ((CameraInfo) items.get(position)).getPlayUrl();
        // Falls back to the stream name when the play URL is null or empty.
        if (TextUtils.isEmpty(title)) title = currentItem.getStreamName();

        // Titles over 16 characters are cut: a 20-character URL shows its first 16 characters plus
        // "...", 19 characters in all; null or empty titles are set as they are.
        if (TextUtils.isEmpty(title) || title.length() <= 16) holder.name.setText(title);
        else holder.name.setText(title.substring(0, 16) + "...");

        Integer count = ((CameraInfo) items.get(position)).getChannelId();
        holder.count.setText(String.valueOf(count));

        boolean status = ((CameraInfo) items.get(position)).isOnline();
        if (status) holder.status.setImageDrawable(convertView.getResources().getDrawable(DrawableIds.status_online));
        else holder.status.setImageDrawable(convertView.getResources().getDrawable(DrawableIds.status_offline));

        // Centers the name inside its RelativeLayout parent at wrap-content size, replacing any
        // rules from the row layout.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        holder.name.setLayoutParams(lp);

        // Icon, channel and status were filled above but are hidden here, so only the centered
        // name shows.
        holder.icon.setVisibility(View.GONE);
        holder.count.setVisibility(View.GONE);
        holder.status.setVisibility(View.GONE);

        // Visibility is reset on every bind because a recycled row may have been the hidden one.
        convertView.setVisibility(position == hiddenPosition ? View.INVISIBLE : View.VISIBLE);

        return convertView;
    }

    /**
     * Disable all items.
     *
     * @return True if all list items are enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only one view type is used.
     *
     * @return Number of view types.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Item ids are positions and not stable.
     *
     * @return False, ids are not stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Always display elements.
     *
     * @return False, always display elements.
     */
    @Override
    public boolean isEmpty() {
        // Reports non-empty even when getCount is 0, so the ListView does not switch to an empty
        // view for this adapter.
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Keeps a single observer in this field instead of the base class's observer list; a
        // second registration replaces the first.
        this.observer = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observer = null;
    }

    /**
     * Private class to listen for click events.
     */
    private class ItemClickListener implements View.OnClickListener {

        int position;

        /**
         * Constructor for the item click listener.
         *
         * @param position Position of the clicked item.
         */
        public ItemClickListener(int position) {
            this.position = position;
        }

        /**
         * Method called when an item is clicked.
         *
         * @param view View that was clicked.
         */
        @Override
        public void onClick(View view) {
            // Forwards the position captured at bind time; the listener from the constructor must
            // be non-null, or the click throws.
            listener.onItemSelected(position);
        }
    }
}
