/*
 * Shows a web page in a WebView, choosing the URL from the page type and an optional device.
 * Construction inflates the layout and hides the title on tablets. Only when MobilePages exists
 * and its coming-soon array is non-empty does it set up the WebView, show a cancelable progress
 * dialog and start the load; onPageFinished then dismisses that dialog. Any link the loaded page
 * navigates to is handed to an external ACTION_VIEW activity. The back key sends a "defaultPage"
 * bundle to the responder and also stops the page on phones.
 */
package com.drarano.mydlink.gui.page;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.parameterized.MobilePages;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;

public class CommingSoonPage extends PageView {

	private TextView mTitle;
	private WebView mWebPage;
	private ProgressDialog progressBar;
	
	/**
	 * Fallback address, returned by getComingsoonUrl whenever every lookup leaves the URL null or
	 * empty.
	 */
	private final String comingStr = "http://content.example/mobileWeb/comingsoon.html";

	public static final String ALL_APP_URL = "all";
	public static final String DEVICE_APP_URL = "device";

	/**
	 * Set only by the type-taking constructors; null or empty behaves like ALL_APP_URL, and any
	 * other unrecognised value matches no branch, so the fallback URL is used.
	 */
	private String type;
	/**
	 * Read only when type equals DEVICE_APP_URL.
	 */
	private AdvancedDevice device;

	public CommingSoonPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public CommingSoonPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CommingSoonPage(Context context, String type) {
		super(context);
		this.type = type;
		initView();
	}

	public CommingSoonPage(Context context, String type, AdvancedDevice ad) {
		super(context);
		this.type = type;
		device = ad;
		initView();
	}

	public CommingSoonPage(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.comming_soon_page, null);
		addView(view, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTitle = (TextView) findViewById(R.id.comming_soon_title);
		if (DeviceInfo.isTablet(getContext())) {
			mTitle.setVisibility(View.GONE);
		} else {
			mTitle.setVisibility(View.VISIBLE);
		}
		mWebPage = (WebView) findViewById(R.id.comming_soon);
		MobilePages mp = MobilePages.getInstance();
		// If this guard fails, the WebView gets no settings or client, nothing is loaded and
		// progressBar stays null.
		if (mp != null && mp.mAppComingSoon.length != 0) {
			WebSettings settings = mWebPage.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setAllowFileAccess(true);
			// Shown before loadUrl so it covers the whole load; onPageFinished closes it.
			progressBar = ProgressDialog.show(getContext(), null,
					getResources().getString(R.string.progressLoadSettings));
			progressBar.setCancelable(true);
			progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// On tablets, cancelling the dialog returns to the default page through the
					// responder; on phones it only closes the dialog and the page stays.
					if (DeviceInfo.isTablet(getContext())) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("defaultPage", true);
						notifyResponder(bundle);
					}
				}
			});
			mWebPage.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The isShowing check skips dismiss when the user already cancelled the dialog
					// or the callback fires again for a later load.
					if (progressBar.isShowing()) {
						progressBar.dismiss();
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Open links in an external viewer
					Intent inIntent = new Intent();
					inIntent.setAction(Intent.ACTION_VIEW);
					Uri url_ = Uri.parse(url);
					inIntent.setData(url_);
					getContext().startActivity(inIntent);
					// Returning true stops the WebView from following the link itself, so the same
					// page stays on screen while the link opens elsewhere.
					return true;
				}
			});
			mWebPage.loadUrl(getComingsoonUrl());
		}
	}

	/**
	 * Resolves the URL by type, then falls back to comingStr. For example, type "device" with a
	 * non-null device but null deviceParameters leaves url as "" and returns comingStr.
	 */
	private String getComingsoonUrl() {
		String url = "";
		if (TextUtils.isEmpty(type)) {
			MobilePages mp = MobilePages.getInstance();
			url = mp.getComingSoonUrl();
		} else if (ALL_APP_URL.equals(type)) {
			MobilePages mp = MobilePages.getInstance();
			url = mp.getComingSoonUrl();
		} else if (DEVICE_APP_URL.equals(type)) {
			// For device pages the URL comes from the device's model and hardware version; without
			// a device the global coming-soon URL is used instead.
			if (device != null) {
				if (ParameterizedSupportDeviceHelper.deviceParameters != null) {
					url = ParameterizedSupportDeviceHelper.deviceParameters
							.getComingsoonString(device.getDeviceModel(),
									device.get_hw_ver());
				}
			} else {
				MobilePages mp = MobilePages.getInstance();
				url = mp.getComingSoonUrl();
			}
		}

		// isEmpty covers both a null and an empty result from the lookups.
		if (TextUtils.isEmpty(url)) {
			url = comingStr;
		}
		return url;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Bundle bundle = new Bundle();
			bundle.putBoolean("defaultPage", true);
			notifyResponder(bundle);
			// Only phones stop the page here; on tablets the responder receives the same
			// "defaultPage" bundle and the page is not stopped.
			if (!DeviceInfo.isTablet(getContext())) {
				stopPage();
			}
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

}
