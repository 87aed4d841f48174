/*
 * Supplies one row per preset, showing the preset's name and an icon whose selected state marks
 * the chosen row. Rows are recycled through a ViewHolder kept in each view's tag. setSelectItem
 * and clearSelectItems only change the stored index, so the list must be refreshed before rows
 * show the change.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlinkbase.entity.PtzPreset;

import java.util.List;

public class PtzPresetAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private ViewHolder mViewHolder;
    /**
     * The list is held by reference, so changes made elsewhere appear on the next layout pass.
     */
    private List<PtzPreset> mPresetList;
    /**
     * Position of the highlighted row; -1 means no row, since no position is negative.
     */
    private int selectItem = -1;
    private Context mContext;

    public PtzPresetAdapter(Context context, List<PtzPreset> presetList) {
        mInflater = LayoutInflater.from(context);
        mPresetList = presetList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mPresetList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPresetList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectItem(int selectedIndex) {
        selectItem = selectedIndex;
    }
    
    public void clearSelectItems(){
    	selectItem = -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // New rows look up their children once and store them in the tag; recycled rows read
            // them back from it.
            convertView = mInflater.inflate(R.layout.ptz_preset_namelist_item, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mIcon = (ImageView)convertView.findViewById(R.id.ptz_item_icon);
            mViewHolder.mName = (TextView)convertView.findViewById(R.id.ptz_item_name);
            convertView.setTag(mViewHolder);
        }else {
            mViewHolder = (ViewHolder)convertView.getTag();
        }
        mViewHolder.mName.setText(mPresetList.get(position).getPresetName());
        // Both branches set the state explicitly, because a recycled row may still carry the
        // selection of another position.
        if(selectItem == position){
        	mViewHolder.mIcon.setSelected(true);
        }
        else{
        	mViewHolder.mIcon.setSelected(false);
        }
        return convertView;
    }

    static class ViewHolder {
        public ImageView mIcon;
        public TextView mName;
    }
}
