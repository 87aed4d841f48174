/*
 * List adapter for playback videos that shows, for each PlaybackListItem, a title, a checkbox, a
 * format label and a thumbnail. A loading spinner shows while the item has no thumbnail. Rows are
 * reused through a holder kept in the view tag, and edit mode decides whether the checkboxes are
 * visible. The list is kept as passed, so new items or thumbnails appear after the list view is
 * refreshed.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.page.CameraPlaybackPage;

import java.util.ArrayList;

public class CameraPlaybackVideoAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private ArrayList<PlaybackListItem> mVideoList;
	private boolean mDeleteFlag;

	public CameraPlaybackVideoAdapter(Context context, ArrayList<PlaybackListItem> videoList) {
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
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CameraPlaybackPage.ViewHolder mHolder = null;
		// Five holder fields are looked up once per inflated row; recycled rows take them from the
		// tag.
		if (convertView == null) {
			mHolder = new CameraPlaybackPage.ViewHolder();
			convertView = mInflater.inflate(R.layout.camera_playback_video_item,null);
			mHolder.itemTitle = (TextView) convertView.findViewById(R.id.playback_video_title);
			mHolder.itemCheck = (CheckBox) convertView.findViewById(R.id.playback_video_check);
			mHolder.itemFormat = (TextView) convertView.findViewById(R.id.playback_video_format);
			mHolder.itemThumbnail = (ImageView) convertView.findViewById(R.id.playback_video_thumbnail);
			mHolder.itemProgressBar = (ProgressBar) convertView.findViewById(R.id.playback_video_loading);
			convertView.setTag(mHolder);
		} else {
			mHolder = (CameraPlaybackPage.ViewHolder) convertView.getTag();
		}
		mHolder.itemTitle.setText(mVideoList.get(position).getmTitle());
		// Every field is reset on each bind, since a recycled row still shows the previous item.
		mHolder.itemCheck.setChecked(mVideoList.get(position).getmCheckFlag());
		mHolder.itemFormat.setText(mVideoList.get(position).getmVideoType());
		// A null thumbnail is still passed in so the recycled row's old image is cleared. The
		// spinner then stays visible until the item gets a bitmap and the row is bound again.
		Bitmap thumbnail = mVideoList.get(position).getmThumbnial();
		mHolder.itemThumbnail.setImageBitmap(thumbnail);
		if(thumbnail != null) {
			mHolder.itemProgressBar.setVisibility(View.GONE);
		} else {
			mHolder.itemProgressBar.setVisibility(View.VISIBLE);
		}
		// Checkboxes are gone outside edit mode, taking no room in the row.
		if(mDeleteFlag) {
			mHolder.itemCheck.setVisibility(View.VISIBLE);
		} else {
			mHolder.itemCheck.setVisibility(View.GONE);
		}
		return convertView;
	}
}
