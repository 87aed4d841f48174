package com.drarano.mydlink.gui;

import android.app.Activity;
import android.os.Bundle;

import com.drarano.mydlink.gui.page.CommingSoonPage;

/** Shows the coming-soon page (partner apps not out yet) as a screen of its own. */
public class ComingSoon extends Activity {
	private CommingSoonPage page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page = new CommingSoonPage(this);
		setContentView(page);
		page.onCreate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		page.onResume();
	}

	@Override
	protected void onDestroy() {
		page.onDestroy();
		super.onDestroy();
	}
}
