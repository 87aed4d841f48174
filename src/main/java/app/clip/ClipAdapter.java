/*
 * Backs a list view of ClipItem rows. getView inflates one of two row layouts and keeps the row's
 * child views in a ViewHolder stored as the row's tag. It then binds each item's thumbnail, title,
 * subtitle, badge and progress spinner according to the item's state. Rows in state 1 get a click
 * handler on their image that passes the row's name to onItemSelected. That method finds the name
 * in the list again and calls MyClipFragment with the matching index.
 */
package app.clip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.log.TunnelSettings;

import app.res3.DrawableRes;
import app.res3.LayoutRes;
import app.res3.ViewIds;

import java.util.List;

public class ClipAdapter extends BaseAdapter {
    /**
     * Receives the callbacks from onItemSelected, each carrying an index into items.
     */
    MyClipFragment listener;
    /**
     * Counts the getView calls that bound a non-null item, so it is a running tally and not the
     * row index. A newly inflated holder copies the current count into itemPosition; after three
     * binds, the next new holder gets 3.
     */
    int position = 0;
    String sourceName;
    /**
     * Chooses layoutItemAlt instead of layoutItem when rows are inflated.
     */
    boolean useAltLayout = false;
    /**
     * Holds the caller's list itself rather than a copy, and its elements are cast to ClipItem.
     */
    List items;
    LayoutInflater inflater;

    /**
     * Holds the child views of one row, looked up once when the row is inflated. Any of them is
     * null if the chosen layout lacks that id, which is why getView checks each one. key holds the
     * name of the item bound to the row last.
     */
    public final class ViewHolder {
        public ImageView badge;
        public ImageView image;
        public int itemPosition;
        public String key;
        public ImageView overlay;
        public ProgressBar progress;
        public TextView subtitle;
        public TextView title;
    }

    public ClipAdapter(List list, MyClipFragment myClipFragment, String sourceName, LayoutInflater layoutInflater, boolean useAltLayout) {
        if (list != null) {
            items = list;
        }
        listener = myClipFragment;
        this.sourceName = sourceName;
        inflater = layoutInflater;
        position = 0;
        this.useAltLayout = useAltLayout;
    }

    // Finds the item with the given key and dispatches by its state.
    private void onItemSelected(String str) {
        // Scans the list in order and stops at the first match, so with duplicate names only the
        // lowest index is used. For names ["a","b","c"] and str "b", i2 becomes 1.
        int i = 0;
        int i2 = -1;
        while (i < items.size()) {
            if (((ClipItem) items.get(i)).name.equals(str)) {
                i2 = i;
                break;
            }
            i++;
        }
        // Nothing happens when no name matches or when the state is neither 0 nor 1.
        if (i2 != -1) {
            if (((ClipItem) items.get(i2)).state == 1) {
                listener.openPlayer(i2);
            } else if (((ClipItem) items.get(i2)).state == 0) {
                listener.showClipMenu(i2);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row index doubles as the id.
        return (long) i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View itemView;
        // It is final so the click listener below can capture it.
        final ViewHolder clickedHolder;
        itemView = view;
        // A null view means there is no row to reuse, so the layout is inflated and its holder
        // built. A reused row already carries its holder as its tag.
        if (itemView == null) {
            if (useAltLayout) {
                itemView = inflater.inflate(LayoutRes.layoutItemAlt, viewGroup, false);
            } else {
                itemView = inflater.inflate(LayoutRes.layoutItem, viewGroup, false);
            }
            clickedHolder = new ViewHolder();
            clickedHolder.image = (ImageView) itemView.findViewById(ViewIds.itemImage);
            clickedHolder.overlay = (ImageView) itemView.findViewById(ViewIds.itemOverlay);
            clickedHolder.title = (TextView) itemView.findViewById(ViewIds.itemTitle);
            clickedHolder.subtitle = (TextView) itemView.findViewById(ViewIds.itemSubtitle);
            clickedHolder.progress = (ProgressBar) itemView.findViewById(ViewIds.itemProgress);
            clickedHolder.badge = (ImageView) itemView.findViewById(ViewIds.itemBadge);
            clickedHolder.itemPosition = position;
            clickedHolder.key = "";
            itemView.setTag(clickedHolder);
        } else {
            clickedHolder = (ViewHolder) itemView.getTag();
        }
        ClipItem clipItem = (ClipItem) items.get(i);
        if (clipItem != null) {
            clickedHolder.key = clipItem.name;
            ImageView imageView = clickedHolder.image;
            if (imageView != null) {
                // State -1 shows the locked drawable. Any other state shows the thumbnail, or the
                // placeholder when the thumbnail is null.
                if (clipItem.state != -1) {
                    if (clipItem.thumbnail != null) {
                        imageView.setImageBitmap(clipItem.thumbnail);
                    } else {
                        imageView.setImageResource(DrawableRes.placeholder);
                    }
                } else {
                    imageView.setImageResource(DrawableRes.locked);
                }
            }
            // Visibility 0 is View.VISIBLE, and 4 is View.INVISIBLE, which hides a view but keeps
            // its space. State 0 shows the spinner, state 1 hides it and makes the image
            // clickable, and any other state only hides it.
            if (clipItem.state == 0) {
                if (clickedHolder.progress != null) {
                    clickedHolder.progress.setVisibility(0);
                }
                if (clickedHolder.overlay != null) {
                    clickedHolder.overlay.setVisibility(4);
                }
            } else if (clipItem.state == 1) {
                if (clickedHolder.progress != null) {
                    clickedHolder.progress.setVisibility(4);
                }
                // The listener is set on the image, but only when the row's layout has an overlay.
                if (clickedHolder.overlay != null) {
                    clickedHolder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The key is read from the holder at click time, so a reused row
                            // reports whichever item was bound to it last.
                            TunnelSettings.logStageA("ClipAdapter", "onClick", "PosID:" + clickedHolder.key + "deive:" + clickedHolder.title);
                            onItemSelected(clickedHolder.key);
                        }
                    });
                }
            } else if (clickedHolder.progress != null) {
                clickedHolder.progress.setVisibility(4);
            }
            if (clickedHolder.title != null) {
                clickedHolder.title.setText(clipItem.name);
            }
            if (clickedHolder.subtitle != null) {
                clickedHolder.subtitle.setText(clipItem.subtitle);
            }
            if (clickedHolder.badge != null) {
                // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
                // shift.
                if (clipItem.badgeHidden) {
                    clickedHolder.badge.setVisibility(4);
                } else {
                    clickedHolder.badge.setVisibility(0);
                }
            }
            position++;
        }
        return itemView;
    }
}
