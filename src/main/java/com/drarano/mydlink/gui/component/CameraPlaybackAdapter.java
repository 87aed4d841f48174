/*
 * List adapter that shows a title and a checkbox for each PlaybackListItem in the list it is
 * given. The list is kept as passed, so the caller's later changes appear once the list view is
 * refreshed. Edit mode only decides whether the checkboxes are shown.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.page.CameraPlaybackPage;

import java.util.ArrayList;

public class CameraPlaybackAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private ArrayList<PlaybackListItem> mVideoList;
	/**
	 * Edit mode flag; changing it affects rows as they are next bound, so existing rows need a
	 * refresh to show or hide checkboxes.
	 */
	private boolean mDeleteFlag;

	public CameraPlaybackAdapter(Context context, ArrayList<PlaybackListItem> videoList) {
		mInflater = LayoutInflater.from(context);
		this.mVideoList = videoList;
	}
	public void setEditMode(boolean flag) {
		mDeleteFlag = flag;
	}
	public boolean getEditMode() {
		return mDeleteFlag;
	}
	
	@Override
	public int getCount() {
		return mVideoList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mVideoList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The row position doubles as its id.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CameraPlaybackPage.ViewHolder mHolder = null;
		// New rows are inflated once and their views cached in a holder stored in the tag;
		// recycled rows reuse that holder instead of searching again.
		if (convertView == null) {
			mHolder = new CameraPlaybackPage.ViewHolder();
			convertView = mInflater.inflate(R.layout.camera_playback_list_item,null);
			mHolder.itemTitle = (TextView) convertView.findViewById(R.id.playback_item_title);
			mHolder.itemCheck = (CheckBox) convertView.findViewById(R.id.playback_item_check);
			convertView.setTag(mHolder);
		} else {
			mHolder = (CameraPlaybackPage.ViewHolder) convertView.getTag();
		}
		mHolder.itemTitle.setText(mVideoList.get(position).getmTitle());
		// Check state is set on every bind because a recycled row still shows the previous item's
		// state.
		mHolder.itemCheck.setChecked(mVideoList.get(position).getmCheckFlag());
		if(mDeleteFlag) {
			mHolder.itemCheck.setVisibility(View.VISIBLE);
		} else {
			mHolder.itemCheck.setVisibility(View.GONE);
		}
		return convertView;
	}
}
