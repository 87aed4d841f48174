/*
 * Feeds a list view with news rows. Each item is a Map whose "newsDate" and "newsTitle" values are
 * copied into two text views of an inflated row layout. Rows are recycled through the view tag,
 * which holds the looked-up text views, so findViewById runs only when a new row is inflated.
 */
package com.drarano.mydlink.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class NewsAdapter extends BaseAdapter
{
    private ArrayList items;
    private LayoutInflater inflater;
    private NewsViewHolder holder;

    /**
     * The context is cast to Activity before getting the inflater, so passing any other Context
     * type throws ClassCastException.
     */
    public NewsAdapter(Context context, ArrayList items)
    {
        inflater = (LayoutInflater)((Activity)context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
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
    public View getView(final int position, View convertView, ViewGroup parent)
    {
            if (convertView == null) {

                // A freshly inflated row gets a new holder stored as its tag; a recycled row (else
                // branch) reuses the holder from its tag.
                convertView = inflater.inflate(2131493052, null);

                holder = new NewsViewHolder();
                holder.dateView = (TextView) convertView.findViewById(2131297067);
                holder.titleView = (TextView) convertView.findViewById(2131297070);

                convertView.setTag(holder);

            } else {

                holder = (NewsViewHolder) convertView.getTag();
            }

            holder.dateView.setText((CharSequence) ((Map) items.get(position)).get("newsDate"));
            holder.titleView.setText((CharSequence) ((Map) items.get(position)).get("newsTitle"));

        return convertView;
    }


    public class NewsViewHolder {

        public TextView titleView;
        public TextView dateView;

    }

}
