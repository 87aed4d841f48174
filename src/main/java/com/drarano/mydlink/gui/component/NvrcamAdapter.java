/*
 * Lists AdvancedDevice entries in rows from the list_item_single_cam layout, each with a fixed
 * thumbnail, a display name, a number and an online or offline icon. The holder for a row is kept
 * in its view's tag and reloaded into the shared mHolder field on every getView call.
 */
package com.drarano.mydlink.gui.component;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlinkbase.entity.AdvancedDevice;

import java.util.List;

public class NvrcamAdapter extends BaseAdapter {

	private Context				mCtx;
	private LayoutInflater 		mInflater;
	private List<AdvancedDevice> 	mDevices;
	private ItemViewHolder		mHolder;

	public NvrcamAdapter(Context context, List<AdvancedDevice> data) {
		mCtx	 		= context;
		mDevices 		= data;
		// The cast means the context passed in has to be an Activity.
		mInflater 		= (LayoutInflater) ((Activity)context).getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override
	public int getCount() {
		return mDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.list_item_single_cam, null);
			mHolder = new ItemViewHolder();
			mHolder.imageView    = (ImageView)convertView.findViewById(R.id.mydlink_ipcam_list_item_thumb);
			mHolder.deviceName   = (TextView)convertView.findViewById(R.id.list_text_nick_name);
			mHolder.deviceNumber = (TextView)convertView.findViewById(R.id.list_text_number);
			mHolder.imgStatus = (ImageView)convertView.findViewById(R.id.mydlink_ipcam_list_item_status);
			convertView.setTag( mHolder );
		} else {
			mHolder = (ItemViewHolder) convertView.getTag();			
		}
		
		// The thumbnail is reset to the same drawable for every row, overwriting whatever a
		// recycled row showed.
		mHolder.imageView.setImageDrawable( mCtx.getResources().getDrawable( R.drawable.a_nvr_nopic_bt ) );

		String name = mDevices.get(position).getDeviceName();
		// A null or empty name shows as three dashes.
		if(null == name || name.equals("")) {
			name = "---";
		}
		
		// Names over 16 characters are cut to their first 16 plus an ellipsis, e.g. a 20-character
		// name becomes 19 characters.
		if( name.length() > 16 ) {
			mHolder.deviceName.setText( name.substring(0,16) + "..." );
		} else {
			mHolder.deviceName.setText( name );
		}
		// Concatenating with an empty string turns the number into its text form.
		mHolder.deviceNumber.setText( "" + mDevices.get(position).getMydlinkno() ); 		
		AdvancedDevice mDevice = mDevices.get(position);
		 if( mDevice.getOnline() ) {
			 mHolder.imgStatus.setImageDrawable( mCtx.getResources().getDrawable( R.drawable.online_camera_sign_in) );
		 } else {
			 mHolder.imgStatus.setImageDrawable( mCtx.getResources().getDrawable( R.drawable.device_offline_icon) );
		 }

		
		return convertView;
	}
	
	protected class ItemViewHolder {
        public ImageView imageView;
        public TextView deviceName;
        public TextView deviceNumber;
        public ImageView imgStatus;
	}

}
