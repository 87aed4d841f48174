package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.drarano.mydlink.R;

/**
 * First step of the direct (Wi-Fi) set-up: reminds the user of the device's label and goes on to
 * picking the device model.
 */
public class QrcodeReminding extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_reminding);
		((Button) findViewById(R.id.qrcode_next)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(QrcodeReminding.this, SelectDeviceActivity.class));
			}
		});
	}
}
