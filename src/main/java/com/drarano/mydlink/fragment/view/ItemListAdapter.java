/*
 * Shows a list of PtzPreset objects as rows that display each preset's name, with at most one
 * row's icon drawn as selected. getView reuses recycled rows through a ViewHolder stored as the
 * row's tag. selectedPosition is set by setSelectedPosition and reset by clearSelection, and it
 * decides which row's icon is selected when the rows are next redrawn. Every item must be a
 * PtzPreset, or the cast in getView throws ClassCastException.
 */
package com.drarano.mydlink.fragment.view;

import app.device.PtzPreset;
import res.LayoutIds;
import res.ViewIds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ItemListAdapter extends BaseAdapter{
	
	private LayoutInflater inflater = null;
	private List items;
	/**
	 * -1 matches no row index, so no icon is shown as selected until a position is set.
	 */
	private int selectedPosition = -1;
	private ViewHolder holder;
	private Context context;
	public ItemListAdapter(Context context, List inItems)
	{
		this.inflater = LayoutInflater.from(context);
		this.items = inItems;
		this.context = context;
	}
	
	public void clearSelection() {
        selectedPosition = -1;
    }
	
	public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
	
	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.items.get(position);	
	}

	public long getItemId(int position) {
		return position;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView =this.inflater.inflate(LayoutIds.itemList, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(ViewIds.icon);
			holder.title = (TextView) convertView.findViewById(ViewIds.title);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		PtzPreset preset = (PtzPreset) this.items.get(position);
		holder.title.setText(preset.getName());
		
		// Both branches are needed because a recycled row may still carry the selected state of
		// the row it showed before.
		if (selectedPosition == position) {
			holder.icon.setSelected(true);
		}else{
			holder.icon.setSelected(false);
		}
	    return convertView; 
	}

	static class ViewHolder
	{
		public ImageView icon;
		public TextView title;
	}	
}
