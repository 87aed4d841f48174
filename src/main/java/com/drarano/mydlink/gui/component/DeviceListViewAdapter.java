/*
 * Binds a list of AdvancedDevice entries to reusable list rows and supports drag reordering
 * through the DragAndDropListAdapter calls. getView fills each row from the device at its
 * position: a thumbnail, a name cut to 16 characters, model and number, and either a reorder icon
 * in edit mode or an online, upgrading or offline icon with a selection background. startDrag
 * records the dragged index, shift moves entries as the drag passes rows and notifies the one
 * stored observer, and stopDrag clears the index and notifies again. The row at the drag index is
 * drawn invisible, leaving an empty slot.
 */
package com.drarano.mydlink.gui.component;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceImg;
import com.drarano.mydlinkbase.app.MydlinkApp;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;

import java.util.List;

public class DeviceListViewAdapter extends BaseAdapter implements DragAndDropListAdapter {
	
	public static String TAG = "com.drarano.mydlink.gui.DeviceListViewAdapter";
	
	private List<AdvancedDevice> mDeviceList = null;
	/**
	 * Index of the highlighted row, where -1 means none; it is compared with positions only
	 * outside edit mode.
	 */
	private int selectItem = -1;
	private LayoutInflater inflater;
	private AdvancedDevice mDevice;
	DataSetObserver mDataSetObserver = null;
	/**
	 * Index of the row being dragged; -100 marks no drag, a value no row position can equal, so
	 * every row stays visible.
	 */
	int mDragPosition = -100;
	private Context context = null;
	
	public DeviceListViewAdapter(Context context, List<AdvancedDevice> deviceList) {
		this.context = context;
		this.mDeviceList = deviceList;
		
		// The cast requires the context passed in to be an Activity; any other Context throws
		// ClassCastException here.
		this.inflater = (LayoutInflater) ((Activity) context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		// A null list is shown as zero rows instead of failing.
		return mDeviceList == null ? 0 : mDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions themselves, so they change whenever shift reorders the list.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Only one observer is kept: a second registration replaces the first, and shift and
		// stopDrag notify only this one.
		mDataSetObserver = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// The argument is ignored; whatever observer is passed, the stored one is cleared.
		mDataSetObserver = null;
	}
	
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}
	
	public void clearSelectItems() {
		this.selectItem = -1;
	}
	

	/**
	 * Holder of the row bound last; it is a shared field, reassigned at the start of each getView
	 * call.
	 */
	private ItemViewHolder holder;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated without a parent, and its child views are looked up once and kept
		// in the tag so recycled rows skip the lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_single_cam, null);

			holder = new ItemViewHolder();

			holder.imageView = (ImageView) convertView
					.findViewById(R.id.mydlink_ipcam_list_item_thumb);
			holder.deviceName = (TextView) convertView
					.findViewById(R.id.list_text_nick_name);
			holder.deviceNumber = (TextView) convertView
					.findViewById(R.id.list_text_number);
			holder.deviceIP = (TextView) convertView
					.findViewById(R.id.list_text_ip);
			holder.imgStatus = (ImageView) convertView
					.findViewById(R.id.mydlink_ipcam_list_item_status);
			
			convertView.setTag(holder);

		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		
		try {
			// A position past the end of the list throws here; the catch below then returns the
			// row without binding new data.
			mDevice = mDeviceList.get(position);

			// Get device bitmap from SD card.
			Bitmap bmp = DeviceImg.getBitmapFromSD(mDevice);
			// A bitmap stored on the SD card wins; otherwise DeviceImg supplies a thumbnail for
			// the device.
			if (bmp != null) {
				BitmapDrawable mBmp = new BitmapDrawable(bmp);
				holder.imageView.setImageDrawable(mBmp);
			} else {
				holder.imageView.setImageDrawable(DeviceImg
						.getDeviceThumbnail(mDevice, context));
			}
			
			String deviceName = mDevice.getDeviceName();
			
			// An empty or null name falls back to the model.
			if(TextUtils.isEmpty(deviceName)) {
				deviceName = mDevice.getDeviceModel();
			}
			
			// A 20-character name shows its first 16 characters plus "...", 19 characters in all;
			// 16 or fewer are shown whole.
			if(!TextUtils.isEmpty(deviceName) && deviceName.length() > 16) {
				holder.deviceName.setText(deviceName.substring(0, 16) + "...");
			}
			else {
				holder.deviceName.setText(deviceName);
			}
			
			holder.deviceNumber.setText(mDevice.getDeviceModel() + "/" + mDevice.getMydlinkno());
			
			MydlinkApp app = (MydlinkApp) context.getApplicationContext();
			if(app.isDebugInfoEnabled()) {
				if(mDevice.getLocalIP() != null && !"".equals(mDevice.getLocalIP())) {}
				if(mDevice.getUpnpIP() != null && !"".equals(mDevice.getUpnpIP())) {}
				// The IP line is hidden in both branches.
				holder.deviceIP.setVisibility(View.GONE);
			}
			else {
				holder.deviceIP.setVisibility(View.GONE);
			}
			
			boolean isEditMode = DeviceProvider.getInstance().getEditMode();
			
			if(isEditMode) {
				holder.imgStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.change_order_transparent));
				// In edit mode the parent must be a ReorderListView or this cast fails; the row
				// background depends on whether that list is dragging.
				ReorderListView listview = (ReorderListView) parent;
				if(listview.isDragging()) {
					convertView.setBackgroundResource(R.drawable.all_listentry_left_normal);
				}
				else {
					convertView.setBackgroundResource(R.drawable.lstview);
				}
			}
			else {				
				// An upgrading firmware icon takes priority over the online icon; offline devices
				// get the offline icon whatever their upgrade flag.
				if (mDevice.getOnline()){
					if(mDevice.is_fw_upgrading()) {
						holder.imgStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.device_upgrade_icon));
					}
					else {
						holder.imgStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.online_camera_sign_in));
					}
				}	
				else {
					holder.imgStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.device_offline_icon));
				}
				
				// Select background effect
				if (selectItem == position)
					convertView.setBackgroundResource(R.drawable.all_listentry_left_selected);
				else
					convertView.setBackgroundResource(R.drawable.lstview);
			}
			
			// Hiding the dragged row leaves a gap where the item will land.
			convertView.setVisibility(position == mDragPosition ? View.INVISIBLE : View.VISIBLE);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return convertView;
	}
	
	protected class ItemViewHolder {
		public ImageView imageView;
		public TextView deviceName;
		public TextView deviceNumber;
		public TextView deviceIP;
		public ImageView imgStatus;
	}

	@Override
	public void shift(int position) {
		// With a drag at 2 moving to 3, start is 3 and end is 2: the item at 3 is removed and
		// reinserted at 2, so the two neighbours swap.
		int start = Math.max(position, mDragPosition);
		int end = Math.min(position, mDragPosition);
		
		// A target at or past the list size changes nothing and sends no notification.
		if(start < mDeviceList.size()) {
			AdvancedDevice startItem = mDeviceList.remove(start);
			mDeviceList.add(end, startItem);
			
			AdvancedDevice endItem = null;
			
			if(end == mDeviceList.size()) {
				endItem = mDeviceList.remove(end);
			}
			
			if(endItem != null) {
				mDeviceList.add(start, endItem);
			}
			
			// The drag index follows the moved slot so the next shift and getView use the new gap.
			mDragPosition = position;
			
			// An observer must be registered before shift runs, or this call throws
			// NullPointerException.
			mDataSetObserver.onChanged();
		}
	}

	@Override
	public void startDrag(int position) {
		mDragPosition = position;
	}

	@Override
	public void stopDrag() {
		mDragPosition = -100;
		// As with shift, an observer must be registered; notifying redraws all rows visible again.
		mDataSetObserver.onChanged();
	}
}
