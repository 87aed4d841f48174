/*
 * Shows a password-recovery web page in a WebView, fixed to landscape on tablets and portrait on
 * phones. initView sets up the WebView and a cancelable progress dialog, then loads a fixed portal
 * address. The inner client shows the dialog when each page starts and hides it when each
 * finishes. On the second finished load it opens a recovery path built from that URL and the
 * device language. Load errors show a toast, and certificate errors stop the load.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.util.Loger;

import java.util.Locale;

public class ForgotPasswordActivity extends Activity {
	public static final String URL = "https://www.account-portal.example";
	protected WebView mWebPage;
	private TextView titleView;
	private CustomProgressDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_help);

		setRequestedOrientation(DeviceInfo.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		initView(this);

	}

	private void initView(final Context context) {
		mWebPage = (WebView) this.findViewById(R.id.awesomepager_help);
		WebSettings mSettings = mWebPage.getSettings();
		mSettings.setJavaScriptEnabled(true);
		
		mSettings.setAllowFileAccess(true);
		
		// Both branches bind the same title view and text, but only the tablet branch forces it
		// visible; on phones its visibility comes from the layout.
		if (DeviceInfo.isTablet(context)) {
			titleView = (TextView) findViewById(R.id.page_title);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.forgot_password_title);
		} else {
			titleView = (TextView) findViewById(R.id.page_title);
			titleView.setText(R.string.forgot_password_title);
		}

		mLoadingDialog = new CustomProgressDialog(context);
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Backing out of the dialog closes the whole page on phones, while on tablets it
				// only hides the dialog and keeps the page open.
				if (!DeviceInfo.isTablet(context)) {
					ForgotPasswordActivity.this.finish();
				}
			}
		});
		
		
		mWebPage.setWebViewClient(new MyWebViewClient(context));
		//加载页面
		mWebPage.loadUrl(URL);
	}

	// 显示进度对话框方法
	private void showProgressDialog() {
		if (null != mLoadingDialog && !mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}

	// 取消，隐藏进度对话框方法
	private void dismissProgressDialog() {
		if (null != mLoadingDialog) {
			mLoadingDialog.dismiss();
		}
	}

	// 内部类，WebView加载，参数Url修改
	private class MyWebViewClient extends WebViewClient {
		private final Context context;
		// 为修改URL而声明变量
		private int count = 0;

		public MyWebViewClient(Context context) {
			this.context = context;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling the handler stops the load on any certificate error instead of
			// proceeding.
			handler.cancel();// 拒绝无效证书
		}

		// 为修改URL而复写的方法onPageFinished
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissProgressDialog();
			Loger.d(url);
			
			// count belongs to this client and is never reset, so the redirect happens at most
			// once: the first two finishes reach 1 and 2, and the recovery page's own finish makes
			// it 3.
			count++;
			if (count == 2) {
				// 第二次加载完毕之后使用 view.loadUrl 方法加载找回密码页面
				Locale locale = context.getResources().getConfiguration().locale;
				String lang = getLang(locale);
				
				// The path is appended to the finished URL exactly as given; for example, with a
				// zh_TW locale the query ends in lang=zh_TW.
				view.loadUrl(url + "request_password?lang=" + lang);
			}
		}
		
		
		/**
		 * 获取lang
		 * @param locale 手机语言locale
		 * @return  语言代码，如en；葡萄牙语和中文附加国家代码，如zh_TW；locale为null时返回null
		 */
		public String getLang(final Locale locale) {
			String lang = null;
			if (locale != null) {
				lang = locale.getLanguage();
				// Only Portuguese and Chinese get a country suffix: pt with BR gives pt_BR, while
				// en with US stays en.
				if ("pt".equals(lang) || "zh".equals(lang)) {
					lang += "_" + locale.getCountry();
				}
			}
			return lang;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// 打开URL所需显示的进度对话框
			showProgressDialog();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// 打开URL地址失败时所给出的提示消息
			String text = getResources().getString(R.string.network_setting_errmsg);
			// Every reported load error shows the same network-settings toast; the dialog is left
			// for onPageFinished to dismiss.
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

}
