/*
 * Shows a web page inside the app's page stack. The page address comes from the saved "redirect"
 * preference, or the default when none is stored. A progress dialog covers loading until the web
 * client reports the page finished, and load errors show a short toast. The back key steps through
 * the web view's history before it falls back to the base page's handling.
 */
package com.drarano.mydlink.gui.page;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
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
import com.drarano.mydlink.gui.component.PageView;

/********************************************************************
 * About -> About LINK
 **/
public class AboutLinkPage extends PageView {

	private Context context;
	private WebView mWebPage;
	/**
	 * Static, so every instance shares it; each initView call overwrites it, and onKeyDown reads
	 * it to build the "/mobile" address.
	 */
	private static String LINK_URL;
	private ProgressDialog progressBar;
	private static final String defaultURL = "https://us.portal.example";

	public AboutLinkPage(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public AboutLinkPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public AboutLinkPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	private void initView() {
		View page = LayoutInflater.from(getContext()).inflate(
				R.layout.page_help, null);
		this.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mWebPage = (WebView) this.findViewById(R.id.awesomepager_help);
		// Reads "redirect" from the private "dlink" preferences, so a stored value replaces the
		// default on every page creation.
		LINK_URL = context.getSharedPreferences("dlink", context.MODE_PRIVATE).getString("redirect", defaultURL);
		// One stored address is swapped for the same address as defaultURL, so both values load
		// the same page.
		if(LINK_URL.equals("https://www.portal.example")) {
			LINK_URL = "https://us.portal.example";
		}
	
		WebSettings mSettings = mWebPage.getSettings();
		mSettings.setJavaScriptEnabled(true);
		mSettings.setAllowFileAccess(true);
		// Shown before loading starts and dismissed only in onPageFinished; it can be cancelled,
		// so the isShowing check there avoids a second dismiss.
		progressBar = ProgressDialog.show(context, null, getResources()
				.getString(R.string.progressLoadSettings));
		progressBar.setCancelable(true);
		mWebPage.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling the handler stops any load whose certificate check fails, so such a
				// page never displays.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (progressBar.isShowing()) {
					progressBar.dismiss();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Only a short toast is shown here; the progress dialog is still dismissed through
				// onPageFinished.
				Toast.makeText(
						context,
						getResources().getString(R.string.network_setting_errmsg),
						Toast.LENGTH_SHORT).show();
			}
		});
		mWebPage.loadUrl(LINK_URL);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back goes to the web view's previous page while it has history; any other key, or back
		// with no history, goes to PageView. Returning true marks the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebPage.canGoBack()) {
			if (mWebPage.getUrl().equals(LINK_URL.concat("/mobile"))) {
			}
			mWebPage.goBack();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
