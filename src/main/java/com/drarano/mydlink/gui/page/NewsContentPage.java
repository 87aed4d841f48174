/*
 * Shows one news article in a WebView, found by its position in the shared news list, with
 * JavaScript and file access enabled. Construction inflates the view, starts the tracker and logs
 * a page view. It then loads the article while a cancelable progress dialog waits for the page to
 * finish; cancelling the dialog closes the page. Back steps through the WebView history before
 * falling back to PageView.
 */
package com.drarano.mydlink.gui.page;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.drarano.mydlinkbase.util.GATrackerUtil;
import com.drarano.mydlinkbase.util.GetNewsListUtil;

import java.util.List;
import java.util.Map;

public class NewsContentPage extends PageView {
	private WebView mWebPage;
	private Context context;
	/**
	 * Index into GetNewsListUtil's list. -1 skips the lookup and loads an empty URL. Constructors
	 * without a position leave it at 0, the first article.
	 */
	private int mPosition;
	private ProgressDialog progressBar;
	public NewsContentPage(Context context) {
		super(context);
		this.context = context;
		initView();
		initData();
	}

	public NewsContentPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
		initData();
	}

	public NewsContentPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
		initData();
	}
	
	public NewsContentPage(Context context, int position) {
		super(context);
        this.mPosition = position;
        this.context = context;
		initView();
		initData();
	}

	private void initView() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.newsview_content, null);
		addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		GATrackerUtil.start(context);
		GATrackerUtil.trackPageView("/help"); 	
		mWebPage = (WebView)findViewById(R.id.webviewNews);
		WebSettings mSettings = mWebPage.getSettings();
		mSettings.setJavaScriptEnabled(true);
		mSettings.setAllowFileAccess(true);
	}
	
	private void initData(){
		
		String news_url = "";
		// Any position other than -1 must lie inside the news list, or get throws.
		if(mPosition != -1){
		List<Map<String, String>> list = GetNewsListUtil.getInstance().getNewsList();
		Map<String,String> mapTmp = list.get(mPosition);
		news_url = mapTmp.get("newsLink");
		String str =  mapTmp.get("newsTitle");
		
		}
		mWebPage.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Shown before loadUrl so it is up for the whole load; onPageFinished dismisses it.
		progressBar = ProgressDialog.show(context, null, getResources().getString(R.string.progressLoadSettings));
        progressBar.setCancelable(true);
        progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	@Override
			public void onCancel(DialogInterface dialog) {
				stopPage();
			}
		});
		mWebPage.setWebViewClient(new WebViewClient() {
			@Override  
	         public boolean shouldOverrideUrlLoading(WebView view, String url) {  
				boolean result = false; 
				// For position -1 every navigation is reported as handled, so the WebView does not
				// load it. Other positions keep WebViewClient's default behaviour.
				if (mPosition == -1) {
			        Intent intent = new Intent();   
			        intent.setAction(Intent.ACTION_VIEW);   
			        Uri content_url = Uri.parse(url);   
			        intent.setData(content_url);
			        result = true;
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
				return result;
	       } 
		  
		    @Override  
		    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {  
		        // Any SSL error cancels the load instead of proceeding.
		        handler.cancel();
		    }
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// onPageFinished can fire more than once, for example on redirects, so the dialog
				// is dismissed only while it is still showing.
				if(progressBar.isShowing()) {
					progressBar.dismiss();
				}
			};
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Load errors only show a toast; the progress dialog is still left to
				// onPageFinished.
				Toast.makeText(context, getResources().getString(R.string.network_setting_errmsg), Toast.LENGTH_SHORT).show();
			};
			
		});
		
		mWebPage.loadUrl(news_url);
	}

	@Override
	public void onDestroy() {
		// Stops the tracker started in initView.
		GATrackerUtil.stop();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page in the WebView while it has history. After that, back is
		// handled by PageView.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebPage.canGoBack()) {  
			mWebPage.goBack();
			return true;
	    } else {
		   return super.onKeyDown(keyCode, event);
	    }
		
	}

	

	
}
