/*
 * Backs a list of Wi-Fi networks by turning each WirelessInfo into a row. Each row shows the SSID,
 * a signal icon chosen from four strength bands, and a lock icon when the network is encrypted. On
 * non-tablet devices it also shows a radio button marking the network that WirelessController
 * reports as current. Rows are recycled through a ViewHolder stored in each view's tag. The list
 * passed in is kept by reference and is read directly on every getCount and getView call.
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
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.WirelessController;
import com.drarano.mydlinkbase.entity.WirelessInfo;

import java.util.List;

public class WifiListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<WirelessInfo> wifiList;
    private Context context;
    public WifiListAdapter(Context context, List<WirelessInfo> list) {
        /*
         * 构造函数，初始化
         */
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.wifiList = list;
    }

    @Override
    public int getCount() {
        return wifiList.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so an id follows the slot in the list rather than
        // the network in it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder mHolder;
        // A new row is inflated and its child views are looked up once; recycled rows reuse the
        // holder from their tag and skip the findViewById calls.
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.babycam_wifi_list_item, null);
            mHolder.ssid = (TextView) convertView.findViewById(R.id.wifi_ssid);
            mHolder.wifiCheckbox = (ImageView) convertView.findViewById(R.id.wifi_checkbox);
            mHolder.wifiSignal = (ImageView) convertView.findViewById(R.id.wifi_signal);
            mHolder.wifiLock = (ImageView) convertView.findViewById(R.id.wifi_lock);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        WirelessInfo wifiInfo = wifiList.get(position);
        WirelessInfo currentInfo = WirelessController.getInstance().getCurrentWifi();
        if(DeviceInfo.isTablet(context)) {
            mHolder.wifiCheckbox.setVisibility(View.INVISIBLE);
        } else {
            // Compares by reference, so the row is marked only when the list holds the very object
            // returned by getCurrentWifi, not an equal copy.
            if((currentInfo != null) && (wifiInfo == currentInfo)) {
                mHolder.wifiCheckbox.setBackgroundResource(R.drawable.radio_button_selected);
            } else {
                mHolder.wifiCheckbox.setBackgroundResource(R.drawable.radio_button_unselected);
            }
        }

        mHolder.ssid.setText(wifiInfo.getSsid());
        int signal = wifiInfo.getSignal();
        // Bands are exclusive at their lower edge: 81 and above is full, 71 to 80 medium, and 61
        // to 70 low. A value of 60 or less, including any negative value, gets the lowest icon.
        if (signal > 80) {
            // 很强
            mHolder.wifiSignal.setBackgroundResource(R.drawable.wifi_signal_full_icon);
        } else if (signal > 70) {
            // 中等
            mHolder.wifiSignal.setBackgroundResource(R.drawable.wifi_signal_medium_icon);
        } else if (signal > 60) {
            // 较弱
            mHolder.wifiSignal.setBackgroundResource(R.drawable.wifi_signal_low_icon);
        } else {
            // 弱
            mHolder.wifiSignal.setBackgroundResource(R.drawable.wifi_signal_lower_icon);
        }
        String encryption = wifiInfo.getEncryption();

        // Only the exact string "0" hides the lock; any other value, including null, shows it.
        if ("0".equals(encryption)) {
            mHolder.wifiLock.setVisibility(View.INVISIBLE);

        } else {
            mHolder.wifiLock.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches the row's child views so getView can fill a recycled row without searching its layout
     * again.
     */
    class ViewHolder {
        public TextView ssid;
        public ImageView wifiCheckbox;
        public ImageView wifiSignal;
        public ImageView wifiLock;
    }



}
