/*
 * Loads a help address assembled from MobilePages into a WebView and records a "/help" page view
 * with the tracker, which onDestroy stops. A cancelable loading dialog is shown right after the
 * load starts and dismissed when the page finishes. SSL errors abort the load, and other load
 * errors show a toast. The back key first rewinds the WebView to the first history entry.
 * Otherwise it hands control to the responder on tablets or stops the page on phones.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.parameterized.MobilePages;
import com.drarano.mydlinkbase.util.GATrackerUtil;

public class HelpPage extends PageView {

	private CustomProgressDialog mLoadingDialog;
	private WebView mWebPage;
	/**
	 * Kept for the tracker, the dialog and the toast, which all need it after construction.
	 */
	private Context context;
	
	public HelpPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}
	
	public HelpPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}
	
	public HelpPage(Context context) {
		super(context);
		this.context = context;
		initView();
	}
	
	private void initView() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.page_help, null);
		addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Started here and paired with GATrackerUtil.stop in onDestroy.
		GATrackerUtil.start(context);
		GATrackerUtil.trackPageView("/help");
		
		mWebPage = (WebView) findViewById(R.id.awesomepager_help);
		WebSettings mSettings = mWebPage.getSettings();
		mSettings.setJavaScriptEnabled(true);
		mSettings.setAllowFileAccess(true);
		
		mLoadingDialog = new CustomProgressDialog(context);
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
				@Override
				public void onCancel(DialogInterface dialog) {
					// On phones, cancelling the loading dialog also closes the page; on tablets
					// only the dialog goes away.
					if (!DeviceInfo.isTablet(getContext())) {
						HelpPage.this.stopPage();
				}
			}
		});
		
		mWebPage.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// Cancelling the handler abandons the request for any certificate error instead of
				// proceeding with the load.
				handler.cancel();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// dismissProgressDialog checks only for null, so this runs for every finished
				// load.
				dismissProgressDialog();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(
						context,
						HelpPage.this.getResources().getString(
								R.string.network_setting_errmsg),
						Toast.LENGTH_SHORT).show();
			}
		});

		mWebPage.loadUrl(getHelpUrl());
		// showProgressDialog does nothing if the dialog is already showing.
		showProgressDialog();
	}
	
	@Override
    public void onDestroy() {
        GATrackerUtil.stop();
        super.onDestroy();
    }

	/**
	 * Concatenates the first four entries of mAppHelp in order, so the array must hold at least
	 * four elements or indexing throws.
	 */
	private String getHelpUrl() {
		String[] s = MobilePages.getInstance().mAppHelp;
		String url = s[0] + s[1] + s[2] + s[3];
		return url;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebPage.canGoBack()) {
			// Jump back to the first page in the history
			int stepSize = -1;
			// Walks back until no earlier entry exists. With three entries and the current one
			// last, -1 and -2 succeed and -3 fails, so stepSize ends at -3 and goBackOrForward(-2)
			// reaches the first entry.
			while (mWebPage.canGoBackOrForward(stepSize))
				stepSize--;
			mWebPage.goBackOrForward(stepSize + 1);
		} else {
			if (DeviceInfo.isTablet(getContext())) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("settingsPage",true);
				notifyResponder(bundle);
			} else {
				stopPage();
			}
		}
		// The key is always consumed, so back never falls through to the superclass.
		return true;
	}

	private void showProgressDialog() {
		if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}

	private void dismissProgressDialog() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}
}
