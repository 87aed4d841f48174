/*
 * Screen shown when no camera is available. Its two handlers return a result code to the calling
 * activity and close it, and setOrientation locks tablets to landscape and phones to portrait.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceInfo;

public class NoCamActivity extends Activity {

	/**
	 * The two codes differ so the caller's onActivityResult can tell a rescan request from a
	 * request for the local list.
	 */
	public final static int RESULT_CODE_SCAN = 11;
	public final static int RESULT_CODE_LOCAL_LIST = 22;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_babycam_view);
		setOrientation();
	}

	/**
	 * Landscape on tablets, portrait on phones
	 */
	private void setOrientation() {
		if (DeviceInfo.isTablet(NoCamActivity.this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Takes a View argument, the form a layout's onClick handler needs; nothing in this class
	 * calls it.
	 */
	public void rescan(View v) {
		setResult(RESULT_CODE_SCAN);
		finish();
	}

	public void locallist(View v) {
		setResult(RESULT_CODE_LOCAL_LIST);
		finish();
	}
}
