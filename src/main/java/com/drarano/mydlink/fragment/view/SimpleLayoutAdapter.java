/*
 * Extends SimpleAdapter so that rows with no recycled view are inflated from LayoutIds.simpleItem
 * instead of the constructor's resource; the base class then binds the from/to data into whichever
 * view it receives.
 */
package com.drarano.mydlink.fragment.view;

import res.LayoutIds;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;

public class SimpleLayoutAdapter extends SimpleAdapter{
	Context context;

	public SimpleLayoutAdapter(Context context, List data,
            int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;  
		
		if (view == null && this.context != null) {
			// The context is cast to Activity, so a non-Activity context throws ClassCastException
			// here.
			LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
			view = inflater.inflate(LayoutIds.simpleItem, null);
		}
		return super.getView(position, view, parent);
	}
}
