/*
 * Shows three tappable layouts for choosing how a device is connected, then opens the next setup
 * screen for the chosen one. onCreate inflates the layout, locks the orientation, looks up the
 * three layouts and registers the activity as their click listener. onClick maps the tapped view
 * id to a destination. The Ethernet and power-line choices open SetupStepsActivity with an int
 * extra under SELECTED_DEVICE_TYPE, while the direct choice opens QrcodeReminding with no extra.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceInfo;

public class SelectDeviceTypeActivity extends Activity implements View.OnClickListener {

	/**
	 * Extra key under which onClick stores the chosen type index.
	 */
	public static final String SELECTED_DEVICE_TYPE = "style";
	public static final int ETHERNET_INDEX = 1;
	public static final int POWER_LINE_INDEX = 2;
	public static final int DIRECT_INDEX = 3;
	private LinearLayout ethernetLayout;
	private LinearLayout powerLineLayout;
	private LinearLayout directLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_device_type);
		// Tablets are held in landscape and other devices in portrait.
		setOrientation();

		initViews();
		// Must run after initViews, because it dereferences the fields that initViews fills; in
		// the reverse order it would throw a NullPointerException.
		initListener();
	}

	private void initViews() {
		ethernetLayout = (LinearLayout)findViewById(R.id.device_type_ethernet_port);
		directLayout = (LinearLayout)findViewById(R.id.device_type_direct);
		powerLineLayout = (LinearLayout)findViewById(R.id.device_type_power_line);
	}

	private void setOrientation() {
		if (DeviceInfo.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}			
	}

	// 监听listener
	private void initListener() {
		ethernetLayout.setOnClickListener(this);
		directLayout.setOnClickListener(this);
		powerLineLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// A fresh Intent is built per click, so no extra from an earlier tap carries over.
		switch(v.getId()) {
		//有线设备
		case R.id.device_type_ethernet_port:
			intent.putExtra(SELECTED_DEVICE_TYPE, ETHERNET_INDEX);
			intent.setClass(this, SetupStepsActivity.class);	
			startActivity(intent);	
			break;
			
		case R.id.device_type_power_line:
			intent.putExtra(SELECTED_DEVICE_TYPE, POWER_LINE_INDEX);
			intent.setClass(this, SetupStepsActivity.class);	
			startActivity(intent);	
			break;
			
		//扫二维码
		case R.id.device_type_direct:
			// No type index is put here, unlike the two SetupStepsActivity cases.
			intent.setClass(this, QrcodeReminding.class);
			startActivity(intent);
			break;
		}			
	}

}
