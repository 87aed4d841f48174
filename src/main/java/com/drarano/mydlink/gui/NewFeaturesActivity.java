/*
 * Shows the new-feature guide page in a WebView behind a progress dialog. A bundled 404 page
 * replaces it when loading reports an error or runs past mTimeOut. Each page start schedules a
 * Timer task that posts MSG_PAGE_TIMEOUT to mHandler, so the fallback runs on the main thread;
 * each page finish cancels that timer and closes the dialog. The done button opens the next screen
 * based on a tablet check and finishes this activity.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.parameterized.MobilePages;

import java.util.Timer;
import java.util.TimerTask;

public class NewFeaturesActivity extends Activity {

	private Button mDeviceBtn;
	private WebView mWebView;
	private ProgressDialog progressBar;
	private Timer mTimer;
	/**
	 * Milliseconds: 20000 means the 404 page appears after 20 seconds without a finished load.
	 */
	private long mTimeOut = 20000l;
	private int MSG_PAGE_TIMEOUT = 1;
	private final String mUrl404 = "file:///android_asset/page404/404.htm";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_feature_view);
		initViews();
		initListener();
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs where the WebView may be
	 * touched; the Timer thread only posts to it.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PAGE_TIMEOUT) {
				// Progress below 100 means the page is still loading; a page that already finished
				// skips the fallback.
				if (mWebView != null && mWebView.getProgress() < 100) {
					if (progressBar != null) {
						progressBar.dismiss();
					}
					// Loading the 404 page starts a new page, which schedules a fresh timer in
					// onPageStarted.
					mWebView.loadUrl(mUrl404);
				}
			}
		}
	};

	private void initViews() {
		mDeviceBtn = (Button) findViewById(R.id.done_btn);
		mWebView = (WebView) findViewById(R.id.awesomepager);
		WebSettings mSettings = mWebView.getSettings();
		mSettings.setJavaScriptEnabled(true);
		mSettings.setAllowFileAccess(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		progressBar = ProgressDialog.show(NewFeaturesActivity.this, null,
				getResources().getString(R.string.progressLoadSettings));
		progressBar.setCanceledOnTouchOutside(false);
		progressBar.setCancelable(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links load inside this WebView instead of being handed to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling makes any page with a certificate error fail to load rather than
				// continue.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// This cancels the timer of the latest page start, so a finished load never gets
				// the timeout fallback.
				mTimer.cancel();
				mTimer.purge();
				if (progressBar != null) {
					progressBar.dismiss();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Show the 404 page if loading takes longer than mTimeOut
				mTimer = new Timer();
				TimerTask mTask = new TimerTask() {
					@Override
					public void run() {
						Message m = new Message();
						m.what = MSG_PAGE_TIMEOUT;
						mHandler.sendMessage(m);
						mTimer.cancel();
						mTimer.purge();
					}
				};
				mTimer.schedule(mTask, mTimeOut);
			}

			// This is the older error callback that takes an int code; it shows the bundled 404
			// page and a network error toast.
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mWebView.loadUrl(mUrl404);
				Toast.makeText(NewFeaturesActivity.this.getApplicationContext(),
						getResources().getString(R.string.network_setting_errmsg),
						Toast.LENGTH_SHORT).show();
				return;
			}
		});
		mWebView.loadUrl(getNewFeatureUrl());
	}

	@Override
	protected void onResume() {
		if (DeviceInfo.isTablet(NewFeaturesActivity.this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	/**
	 * Get the url for new feature guide page
	 */
	private String getNewFeatureUrl() {
		String[] url = MobilePages.getInstance().mNewAppIntro;
		// Joins the first three entries of mNewAppIntro, so that array needs at least three
		// elements.
		return url[0] + url[1] + url[2];
	}

	private void initListener() {
		mDeviceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tablets go to LoginActivity with a slide-up animation. Within the else branch
				// the first tablet check returned false, so the inner check normally picks
				// MainActivityForPhone.
				if (DeviceInfo.isTablet(NewFeaturesActivity.this)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					Intent intent = new Intent();
					intent.setClass(NewFeaturesActivity.this,
							LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					Intent intent = new Intent();
					if (DeviceInfo.isTablet(NewFeaturesActivity.this)) {
						intent.setClass(NewFeaturesActivity.this,
								MainActivityForPad.class);
					} else {
						intent.setClass(NewFeaturesActivity.this,
								MainActivityForPhone.class);
					}
					startActivity(intent);
				}
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Closes the dialog before the window goes away, so it is not left attached to a destroyed
		// activity.
		if (progressBar != null) {
			progressBar.dismiss();
		}
		super.onDestroy();
	}

}
