/*
 * A page that hosts a WebView loading an address built from the first three entries of
 * MobilePages' mSharePort. Loading happens only when that instance exists and the array is
 * non-empty. A cancelable progress dialog stays up until a page finishes loading. Clicked links
 * open through an external VIEW intent, and the back key steps back through web history before
 * falling to PageView.
 */
package com.drarano.mydlink.gui.page;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlinkbase.parameterized.MobilePages;

public class WebPage extends PageView {
	private WebView mWebPage;
	private ProgressDialog progressBar;

	public WebPage(Context context) {
		super(context);
		initView();
	}

	public WebPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public WebPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		View view = null;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		view = inflater.inflate(R.layout.web_page, null);
		this.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT));

		mWebPage = (WebView) findViewById(R.id.web_page_content);
		MobilePages mobilePages = MobilePages.getInstance();

		// When this check fails, the WebView is left unconfigured and empty. When it passes,
		// indexes 0 to 2 are read, so the array must then hold at least three entries.
		if (mobilePages != null && mobilePages.mSharePort.length != 0) {
			WebSettings wSettings = mWebPage.getSettings();
			wSettings.setJavaScriptEnabled(true);
			wSettings.setAllowFileAccess(true);
			wSettings.setBuiltInZoomControls(true);
			
			// The dialog is shown before loadUrl, and onPageFinished dismisses it only if it is
			// still showing, because the user may have cancelled it.
			progressBar = ProgressDialog.show(getContext(), null, getResources().getString(R.string.progressLoadSettings));
			progressBar.setCancelable(true);

			mWebPage.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (progressBar.isShowing()) {
						progressBar.dismiss();
					}
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Links are opened in an external viewer
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri conentUrl = Uri.parse(url);
					intent.setData(conentUrl);
					getContext().startActivity(intent);
					return true;
				}
			});
			mWebPage.loadUrl(mobilePages.mSharePort[0] + mobilePages.mSharePort[1] + mobilePages.mSharePort[2]);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// With no web history, back falls through to PageView's handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebPage.canGoBack()) {
			mWebPage.goBack();
			ret = true;
		} else
			ret = super.onKeyDown(keyCode, event);

		return ret;
	}
}
