/*
 * Shows the failed-camera screen; tapping retry opens the tablet or phone main screen with a flag
 * asking it to discover devices.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceInfo;

public class FailedCamActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.failed_cam);
	}
	/**
	 * 点击开始重新连接摄像头
	 * */
	public void next(View v) {
		
		Intent intent = new Intent();
		if (DeviceInfo.isTablet(this)) {
			intent.setClass(this, MainActivityForPad.class);
		} else {
			intent.setClass(this, MainActivityForPhone.class);
		}
		
		intent.putExtra("discoveryDevices", true);
		startActivity(intent);
		// Finishing right after starting the main screen removes this page from the back stack, so
		// Back does not return here.
		finish();
	}

}
