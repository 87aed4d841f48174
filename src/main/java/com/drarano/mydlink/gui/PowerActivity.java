/*
 * Shows a power-on picture and description chosen from the model name and hardware version in the
 * intent, then passes the same model, version and code to the WPS setup flow when next is called.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.ResourceUtils;
import com.drarano.mydlink.util.UiHelper;
import com.drarano.mydlinkbase.entity.DlinkCode;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;

public class PowerActivity extends Activity {
	private DlinkCode dlinkCode;
	private String model;
	private String hw;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.power_on);
		// Tablets are locked to landscape and phones to portrait.
		setRequestedOrientation(DeviceInfo.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initView();
	}
	private void initView() {
		Intent intent = getIntent();
		dlinkCode = (DlinkCode) intent.getSerializableExtra("DLINK_CODE");
		model = intent.getStringExtra("MODEL_NAME");
		hw = intent.getStringExtra("HW_VERSION");
		
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		// One name from getPower selects both a drawable and a string by resource name, with
		// device_unknown and empty passed as the defaults.
		String power = ParameterizedSupportDeviceHelper.getPower(model, hw);
		int drawableId = ResourceUtils.getDrawableId(this, power, R.drawable.device_unknown);
		imageView.setImageResource(drawableId);
		
		TextView tvPowerDesc = (TextView) findViewById(R.id.tv_power_desc);
		int stringId = ResourceUtils.getStringId(this, power, R.string.empty);
		tvPowerDesc.setText(stringId);
	}
	
	/**
	 * Relies on initView having read these values during onCreate.
	 */
	public void next(View view) {
		UiHelper.goSetupsFromWpsFlow(this, model, hw, dlinkCode);
	}
	

}
