/*
 * Adapts a list of LinkList.Link entries to rows that show each link's title and an arrow icon.
 * Tapping a row opens its URL with an ACTION_VIEW intent. getView reuses a recycled row through a
 * ViewHolder kept in the row's tag.
 */
package com.drarano.mydlink.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.drarano.mydlink.R;

import java.util.List;

import links.LinkList;

public class ItemAdapter extends BaseAdapter {
    /**
     * Caches a row's child views so a recycled row skips findViewById.
     */
    class ViewHolder {
        private ConstraintLayout container;
        private TextView titleView;
        private ImageView iconView;
    }

    private Context context;
    private List items;
    /**
     * Holder of the row bound most recently; it is reassigned on every getView call.
     */
    private ViewHolder holder;
    private LayoutInflater inflater;

    public ItemAdapter(Context context, List items){
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are the positions themselves, so an id changes when items shift.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try{
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.manual_list_item, null);
                holder = new ViewHolder();
                holder.container = convertView.findViewById(R.id.containerView);
                holder.titleView = convertView.findViewById(R.id.itemTitle);
                holder.iconView = convertView.findViewById(R.id.itemIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Every element must be a LinkList.Link. Any other type throws, and the catch below
            // prints the error before the row is returned.
            holder.titleView.setText(((LinkList.Link) items.get(position)).title);
            holder.iconView.setBackgroundResource(R.drawable.next_arrow_icon);

            // A new listener is set on each bind, so a recycled row opens the link at its current
            // position.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String link = ((LinkList.Link) items.get(position)).url;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    // startActivity throws ActivityNotFoundException when no installed app can
                    // handle the URI; this call is outside the try block.
                    context.startActivity(intent);
                }
            });
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return convertView;
    }
}
