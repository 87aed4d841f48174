/*
 * First screen of the mydlink choice: create an account through PrivacyPolicy, sign in with an
 * existing one through JoinLoginActivity, or skip and play local video in the phone or tablet main
 * activity. It closes itself when DCPController has no current device. Any key press also starts
 * local video.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.dcp.DCPDevice;

public class EnableMydlinkActivity extends Activity {
	private LinearLayout mCreateMydlinkAccount;
	private LinearLayout mAlreadyHaveAccount;
	private LinearLayout mNotEnableMydlink;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enable_mydlink_page);
		initViews();
		initListeners();
	}

	private void initViews() {
		mCreateMydlinkAccount = (LinearLayout) findViewById(R.id.create_mydlink_account);
		mAlreadyHaveAccount = (LinearLayout) findViewById(R.id.already_have_account);
		mNotEnableMydlink = (LinearLayout) findViewById(R.id.not_enable_mydlink);

		// finish() only schedules closing, so onCreate still goes on to attach the listeners.
		DCPDevice mDcpDevice = DCPController.getInstance().getCurrentDCPDevice();
		if (mDcpDevice == null) {
			finish();
		}
	}

	private void initListeners() {
		mCreateMydlinkAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(EnableMydlinkActivity.this,
						PrivacyPolicy.class);
				startActivity(intent);

			}
		});

		mAlreadyHaveAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Both branches start JoinLoginActivity the same way.
				if (DeviceInfo.isTablet(EnableMydlinkActivity.this)) {

					Intent intent = new Intent();
					intent.setClass(EnableMydlinkActivity.this,
							JoinLoginActivity.class);
					startActivity(intent);

				} else {
					Intent intent = new Intent();
					intent.setClass(EnableMydlinkActivity.this,
							JoinLoginActivity.class);
					startActivity(intent);

				}
			}
		});

		mNotEnableMydlink.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				playLocalVideo();
			}
		});
	}

	@Override
	protected void onResume() {
		if (DeviceInfo.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	/**
	 * This activity is not finished here, so it stays on the back stack under the main activity.
	 */
	private void playLocalVideo() {
		Intent intent = new Intent();
		if (DeviceInfo.isTablet(this)) {
			intent.setClass(this, MainActivityForPad.class);
		} else {
			intent.setClass(this, MainActivityForPhone.class);
		}
		intent.putExtra("playLocalVideo", true);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs for every key, not only back, then passes the key on to default handling, which for
		// back closes this activity.
		playLocalVideo();
		return super.onKeyDown(keyCode, event);
	}
}
