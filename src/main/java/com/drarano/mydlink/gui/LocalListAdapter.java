/*
 * List adapter that turns a list of locally discovered DCP devices into camera rows. Each row
 * shows a thumbnail, name, model, an IP shown only in debug mode, and a status icon. The thumbnail
 * is read from storage, with a default image if none is found. The status icon comes from the
 * device's registration state and from comparing its MAC with the online devices held by
 * DeviceProvider. That comparison also updates the device's sign-in flag as a side effect. Row
 * views are reused through a ViewHolder kept as the view's tag, and one selected position is
 * highlighted.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceImg;
import com.drarano.mydlinkbase.app.MydlinkApp;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;

import java.util.ArrayList;
import java.util.List;

public class LocalListAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so changes the caller makes to this list appear after the
     * list is redrawn.
     */
    private ArrayList<DCPDevice> mLocalList;
    private LayoutInflater mInflater;
    /**
     * Holds whichever row getView bound last; it is reassigned on every call and is not tied to
     * one row.
     */
    private ViewHolder mHolder;

    private Context mContext;
    /**
     * -1 means no row is highlighted, and any position outside the list likewise highlights
     * nothing.
     */
    private int selectItem = -1;

    public LocalListAdapter(Context context, ArrayList<DCPDevice> localList){
        mContext = context;
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        mInflater = (LayoutInflater) ((Activity)context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLocalList = localList;
    }

    @Override
    public int getCount() {
        return mLocalList.size();
    }

    @Override
    public Object getItem(int position) {
        return mLocalList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs are not stable if the list is reordered.
        return position;
    }

    public void setSelectItem(int position) {
        this.selectItem = position;
    }
    public void clearSelectItems() {
        this.selectItem = -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row inflates the layout and caches its child views in the tag; a recycled row
        // reuses that holder instead of looking the views up again.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.list_item_single_cam, null);
            mHolder = new ViewHolder();
            mHolder.deviceThumbnial = (ImageView) convertView.findViewById(R.id.mydlink_ipcam_list_item_thumb);
            mHolder.deviceName = (TextView)convertView.findViewById(R.id.list_text_nick_name);
            mHolder.deviceModel = (TextView) convertView.findViewById(R.id.list_text_number);
            mHolder.deviceIP = (TextView) convertView.findViewById(R.id.list_text_ip);
            mHolder.deviceStatusIcon = (ImageView) convertView.findViewById(R.id.mydlink_ipcam_list_item_status);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        DCPDevice device = mLocalList.get(position);
        AdvancedDevice mDevice = device.dcpDeviceToAdvancedDevice();
        mDevice.isLocalDevice();
        mDevice.getMydlinkno();
        Bitmap ava = DeviceImg.getBitmapFromSD(mDevice);
        // A stored bitmap takes priority; without one, DeviceImg supplies a default thumbnail for
        // the model.
        if (ava != null) {
            BitmapDrawable drawable = new BitmapDrawable(ava);
            mHolder.deviceThumbnial.setImageDrawable(drawable);
        } else {
            mHolder.deviceThumbnial.setImageDrawable(DeviceImg.getDeviceThumbnail(mDevice, mContext));
        }

        mHolder.deviceModel.setText(mLocalList.get(position).getModelName());
        mHolder.deviceName.setText(mLocalList.get(position).getDeviceName());

        MydlinkApp mydlinkApp = (MydlinkApp)(mContext.getApplicationContext());
        if(mydlinkApp.isDebugInfoEnabled()) {
            mHolder.deviceIP.setText(mLocalList.get(position).getIp());
        } else {
            // In non-debug mode the IP view is removed from the layout rather than left blank.
            mHolder.deviceIP.setVisibility(View.GONE);
        }
        mHolder.deviceStatusIcon.setImageDrawable(getCameraStatusIcon(mLocalList.get(position)));
        // Every row sets its background explicitly, so a recycled row that was once selected does
        // not keep the highlight.
        if(selectItem == position) {
            convertView.setBackgroundResource(R.drawable.all_listentry_left_selected);
        } else {
            convertView.setBackgroundResource(R.drawable.lstview);
        }

        return convertView;
    }

    /**
     * Decision order: a registered, signed-in device shows the upgrade icon if its online match is
     * upgrading firmware, and the signed-in icon otherwise. A registered device that is not signed
     * in shows the not-signed-in icon. An unregistered device shows the new-camera icon if it is
     * new, and the join icon otherwise.
     */
    private Drawable getCameraStatusIcon(DCPDevice camera){
        Drawable cameraIcon;
        if(camera.isRegistered()){
            if(isSignedInAccount(camera)) {
                AdvancedDevice remoteCamera = getCameraByMac(camera.getMac());
                if(remoteCamera != null && remoteCamera.is_fw_upgrading()) {
                    cameraIcon = mContext.getResources().getDrawable(R.drawable.device_upgrade_icon);
                } else {
                    cameraIcon = mContext.getResources().getDrawable(R.drawable.online_camera_sign_in);
                }
            } else {
                cameraIcon = mContext.getResources().getDrawable(R.drawable.online_camera_not_sign_in);
                camera.setSignined(false);
            }
        } else {
            if(camera.isNewDevice()) {
                Loger.d("unregistered new icon:" + camera.getModelName());
                cameraIcon = mContext.getResources().getDrawable(R.drawable.new_cameras_icon);
            } else {
                cameraIcon = mContext.getResources().getDrawable(R.drawable.join_no_registered_btn);
            }
        }

        return cameraIcon;
    }

    private AdvancedDevice getCameraByMac(String mac){
        List<AdvancedDevice> deviceList = DeviceProvider.getInstance().getDeviceList();
        if(deviceList != null){
            for(int i = 0; i < deviceList.size(); i++){
                // The local MAC goes through formatMacAddress while the online MAC is only
                // upper-cased and trimmed, and the equalsIgnoreCase comparison absorbs any case
                // difference.
                String LocalMac = DlinkUtils.formatMacAddress(mac.trim());
                String onlineMac = deviceList.get(i).getMac().toUpperCase().trim();
                if(LocalMac != null && onlineMac != null
                        && LocalMac.equalsIgnoreCase(onlineMac)
                        && deviceList.get(i).getOnline()){
                    AdvancedDevice camera = deviceList.get(i);
                    return camera;
                }
            }
        }

        return null;
    }

    /**
     * Returns false when the stored account or password is empty. Otherwise it returns true only
     * when an online device in DeviceProvider has the same MAC. In every non-empty-credential case
     * it records the result on the camera through setSignined.
     */
    private boolean isSignedInAccount(DCPDevice camera){
        boolean result = true;

        SharedPreferences setting = mContext.getSharedPreferences("dlink", 0);
        String username = setting.getString("account", "");
        String password = DlinkUtils.showString(setting.getString("password", ""));

        if("".equals(username) || "".equals(password)){
            result = false;
        } else {
            try{
                List<AdvancedDevice> deviceList = DeviceProvider.getInstance().getDeviceList();
                if(deviceList != null){
                    for(int i = 0; i < deviceList.size(); i++){
                        String LocalMac = DlinkUtils.formatMacAddress(camera.getMac().trim());
                        AdvancedDevice deviceTemp = deviceList.get(i);
                        String onlineMac = deviceTemp.getMac().toUpperCase().trim();
                        if(LocalMac != null && onlineMac != null
                                && LocalMac.equalsIgnoreCase(onlineMac)
                                && deviceTemp.getOnline()){
                            camera.setSignined(result);
                            return result;
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            result = false;
            camera.setSignined(result);
        }

        return result;
    }

    /**
     * Caches one row's child views so getView does not call findViewById for recycled rows.
     */
    class ViewHolder{
        private ImageView deviceThumbnial;
        private TextView deviceName;
        private TextView deviceModel;
        private TextView deviceIP;
        private ImageView deviceStatusIcon;
    }
}
