/*
 * Abstract page that loads a web document into a WebView, with subclasses supplying the URL and
 * the phone-only title through getUrl and getTitle. The constructor sets up the view, starts the
 * load and shows a cancelable loading dialog, which MyWebViewClient closes once the page finishes.
 * The back key rewinds the WebView history to its first entry; when there is no history, the page
 * is left by notifying the responder on tablets or by stopping the page on phones.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;

public abstract class WebPageView extends PageView {
	protected WebView mWebPage;
	private CustomProgressDialog mLoadingDialog;
	private TextView titleView;
	
	public WebPageView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		View page = LayoutInflater.from(getContext()).inflate(
				R.layout.page_help, null);
		this.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// The WebView is looked up through this view after the inflated layout has been added, so
		// the search reaches the child.
		mWebPage = (WebView) findViewById(R.id.awesomepager_help);
		WebSettings mSettings = mWebPage.getSettings();
		mSettings.setJavaScriptEnabled(true);
		mSettings.setAllowFileAccess(true);
		
		// The title view is only touched on phones; on tablets titleView stays null.
		if (!DeviceInfo.isTablet(context)) {
			titleView = (TextView) page.findViewById(R.id.page_title);
			titleView.setText(getTitle(context));
		}
		
		mLoadingDialog = new CustomProgressDialog(context);
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog leaves the page on phones; on tablets it only closes the dialog.
		mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (!DeviceInfo.isTablet(getContext())) {
					stopPage();
				}
			}
		});
		mWebPage.setWebViewClient(new MyWebViewClient(context));
		mWebPage.loadUrl(getUrl(context));		
		
		showProgressDialog();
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
	  
   @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Example with three history entries, current at the third: canGoBackOrForward(-1) and
        // (-2) hold, (-3) fails, so i ends at -3 and goBackOrForward(-2) lands on the first entry.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebPage.canGoBack()) {
        	// jump back to the first page of the history
        	int i = -1;
			while (mWebPage.canGoBackOrForward(i)) {
				--i;
			}
			mWebPage.goBackOrForward(i + 1);
        } else {
        	if (DeviceInfo.isTablet(getContext())) {
        		Bundle bundle = new Bundle();
    			bundle.putBoolean("settingsPage", true);
    			notifyResponder(bundle);
    		} else {
    			stopPage();
    		}
        }
        return result;
    }
   
    /**
     * Both abstract methods run inside WebPageView's constructor, before a subclass's own field
     * initializers, so implementations should rely only on the context argument.
     */
    public abstract String getUrl(Context context);
    
    public abstract String getTitle(Context context);
	 
	 private class MyWebViewClient extends WebViewClient {
			private final Context context;
			
			public MyWebViewClient(Context context) {
				this.context = context;
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// Cancelling stops the load of any page whose certificate check fails.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Closes the loading dialog opened at the end of initView.
				dismissProgressDialog();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Only a short toast is shown here; this method does not dismiss the loading
				// dialog.
				String text = getResources().getString(
						R.string.network_setting_errmsg);
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		}

}
