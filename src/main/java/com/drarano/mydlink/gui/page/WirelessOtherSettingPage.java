/*
 * Shows an Ethernet-cable instruction after the camera's Wi-Fi setting has changed, then returns
 * the user to the main screen. The bundle's "setWifi" value picks the text and image: "open" asks
 * to unplug the cable, while any other value or a missing key asks to plug it in. Both the done
 * button and the back key start the tablet or phone main activity with an extra asking it to
 * rediscover devices, local or remote depending on the current device; for a remote device its
 * number is added as a string.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;

public class WirelessOtherSettingPage extends PageView {
    private TextView ethernetTips;
    private ImageView ethernetImg;
    private Button done;
    private AdvancedDevice mDevice;

    public WirelessOtherSettingPage(Context context, Bundle bundle) {
        super(context);
        // mBundle must be set before initView, which reads it; done is also only assigned there,
        // so the listener can be attached only afterwards.
        mBundle = bundle;
        initView();
        // mDevice is read after initView, which does not use it, but before any click can reach
        // the listener.
        mDevice = DeviceProvider.getInstance().getCurrentDevice();
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local devices get only the discovery flag; remote ones also carry the device
                // number, converted with String.valueOf, under a second extra.
                if (mDevice.isLocalDevice()) {
                    Intent intent = new Intent();
                    if (DeviceInfo.isTablet(getContext())) {
                        intent.setClass(getContext(), MainActivityForPad.class);
                    } else {
                        intent.setClass(getContext(), MainActivityForPhone.class);
                    }
                    intent.putExtra("wifiSettingdiscoveryDevices", true);
                    getContext().startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    if (DeviceInfo.isTablet(getContext())) {
                        intent.setClass(getContext(), MainActivityForPad.class);
                    } else {
                        intent.setClass(getContext(), MainActivityForPhone.class);
                    }
                    intent.putExtra("wifiSettingdiscoveryRemoteDevices", true);
                    intent.putExtra("wifisettingmydlinkno", String.valueOf(mDevice.getMydlinkno()));
                    getContext().startActivity(intent);
                }
            }
        });
    }

    private void initView() {
        View page = LayoutInflater.from(getContext()).inflate(R.layout.camera_setting_wireless_ohtersetting, null);
        this.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ethernetImg = (ImageView) findViewById(R.id.ethernet_img);
        ethernetTips = (TextView) findViewById(R.id.ethernet_tips);
        // A missing key yields null, which "open".equals treats as unequal, so that case takes the
        // plug-in branch.
        String status = mBundle.getString("setWifi");
        if ("open".equals(status)) {
            ethernetTips.setText(R.string.enable_wifi_description);
            ethernetImg.setImageResource(R.drawable.unplug_ethernet_cable_img);
        } else {
            ethernetTips.setText(R.string.disable_wifi_description);
            ethernetImg.setImageResource(R.drawable.plug_ethernet_cable_img);
        }
        done = (Button) findViewById(R.id.done_btn);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same navigation as the done button; afterwards the key still goes to super.onKeyDown, so
        // the base class handling also runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDevice.isLocalDevice()) {
                Intent intent = new Intent();
                if (DeviceInfo.isTablet(getContext())) {
                    intent.setClass(getContext(), MainActivityForPad.class);
                } else {
                    intent.setClass(getContext(), MainActivityForPhone.class);
                }
                intent.putExtra("wifiSettingdiscoveryDevices", true);
                getContext().startActivity(intent);
            } else {
                Intent intent = new Intent();
                if (DeviceInfo.isTablet(getContext())) {
                    intent.setClass(getContext(), MainActivityForPad.class);
                } else {
                    intent.setClass(getContext(), MainActivityForPhone.class);
                }
                intent.putExtra("wifiSettingdiscoveryRemoteDevices", true);
                intent.putExtra("wifisettingmydlinkno", String.valueOf(mDevice.getMydlinkno()));
                getContext().startActivity(intent);
            }
        }
        // The base handler's result decides whether the event counts as consumed, for back and for
        // every other key.
        return super.onKeyDown(keyCode, event);
    }

}
