/*
 * Adapts a list of time-zone maps for a list view. Each row reads the "name" and "gmt" values of
 * its map into the two text fields of a TimeZoneItemView. Position serves as the item id.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

/** Rows of time zones (maps with "name" and "gmt"), each a checkable TimeZoneItemView. */
public class TimeZoneAdapter extends BaseAdapter {
	private final Context context;
	private final List<HashMap> zones;

	public TimeZoneAdapter(Context context, List<HashMap> zones) {
		this.context = context;
		this.zones = zones;
	}

	public int getCount() { return zones.size(); }
	public Object getItem(int position) { return zones.get(position); }
	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row only when it is a TimeZoneItemView; otherwise it builds a new
		// one.
		TimeZoneItemView row = convertView instanceof TimeZoneItemView ? (TimeZoneItemView) convertView : new TimeZoneItemView(context);
		// String.valueOf turns a missing key into the text "null" rather than failing.
		row.getTimezone_name().setText(String.valueOf(zones.get(position).get("name")));
		row.getTimezone_gmt().setText(String.valueOf(zones.get(position).get("gmt")));
		return row;
	}
}
