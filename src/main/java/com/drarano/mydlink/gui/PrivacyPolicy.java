/*
 * Shows the terms of use in a WebView while a cancelable loading dialog covers it. Agreeing opens
 * CreateAccountActivity and declining simply closes; both finish this screen. Cancelling the
 * dialog while the page loads also finishes the activity. The page address comes from the
 * MobilePages base entry plus the device's local language.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.parameterized.MobilePages;
import com.drarano.mydlinkbase.util.DlinkUtils;

public class PrivacyPolicy extends Activity {

	private WebView mWebView;
	private Button mAgreeBtn;
	private Button mDecineBtn;
	private CustomProgressDialog mLoadingDialog;
	private String defaultUrl = "http://terms.example/termsOfUse/en/termsOfUse.html";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_policy);
		initViews();
		initListeners();
	}

	private void initViews() {
		mAgreeBtn = (Button) findViewById(R.id.privacy_agree);
		mDecineBtn = (Button) findViewById(R.id.privacy_decline);
		mWebView = (WebView) findViewById(R.id.privacy_view);
		WebSettings mSettings = mWebView.getSettings();
		mSettings.setJavaScriptEnabled(true);
		mSettings.setAllowFileAccess(true);

		mLoadingDialog = new CustomProgressDialog(PrivacyPolicy.this);
		// Back can cancel the dialog but an outside touch cannot, and a cancel closes the whole
		// screen through the listener below.
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				PrivacyPolicy.this.finish();
			}
		});

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The dialog goes up before loadUrl and stays up until onPageFinished dismisses it.
		showProgressDialog();

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling makes a page with a certificate error fail instead of loading.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dismissProgressDialog();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Only a toast is shown; no fallback page is loaded here.
				Toast.makeText(PrivacyPolicy.this.getApplicationContext(),
						getResources().getString(R.string.network_setting_errmsg),
						Toast.LENGTH_SHORT).show();
				return;
			}
		});
		mWebView.loadUrl(getTermsOfUseUrl());
	}

	/**
	 * Get the url for the terms of use page in the local language
	 */
	private String getTermsOfUseUrl() {
		String[] url = MobilePages.getInstance().mTeamsOfUse;
		// The language code goes between the base entry and the file name; only url[0] is read, so
		// the array needs at least one element.
		return url[0] + DlinkUtils.getLocalLanguage() + "/termsOfUse.html";
	}

	@Override
	protected void onResume() {
		if (DeviceInfo.isTablet(PrivacyPolicy.this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	private void initListeners() {
		mAgreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish after starting the next screen, so pressing back there does not return to
				// these terms.
				Intent intent = new Intent();
				intent.setClass(PrivacyPolicy.this, CreateAccountActivity.class);
				startActivity(intent);
				finish();
			}
		});
		mDecineBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showProgressDialog() {
		// Skips showing while the activity is finishing or when the dialog is already visible, so
		// it is never shown twice.
		if (!isFinishing() && mLoadingDialog != null
				&& !mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}

	private void dismissProgressDialog() {
		// The isFinishing check skips the dismiss once finish has been called, including in
		// onDestroy after finish.
		if (!isFinishing() && mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		super.onDestroy();
	}

}
