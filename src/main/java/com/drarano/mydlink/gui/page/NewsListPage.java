/*
 * Builds a news page that fetches a news list in the background, shows it in a list, and opens a
 * tapped item's link in an embedded WebView inside the same page. The constructors lay out the
 * views, then start GetNewsTask, whose onPostExecute fills the shared list field and either binds
 * a NewsAdapter or shows the empty-news text. One loading dialog covers both the fetch and each
 * article load. The isNewsView flag records which of the two views is showing, and onKeyDown uses
 * it so that Back first returns from an article to the list and only then leaves the page.
 */
package com.drarano.mydlink.gui.page;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.adapter.NewsAdapter;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.util.GATrackerUtil;
import com.drarano.mydlinkbase.util.GetNewsListUtil;

import java.util.ArrayList;
import java.util.Map;

public class NewsListPage extends PageView {
	private LinearLayout mNewsLayout;
	private ListView mListView;
	private WebView webViewNews;
	private TextView titleTxt;
	private TextView noNews;

	/**
	 * True only while an article is shown in the WebView. It is set in openNews and cleared when
	 * Back returns to the list.
	 */
	private boolean isNewsView = false;

	private GetNewsTask mTask;

	private NewsAdapter mAdapter;
	/**
	 * Stays null until GetNewsTask.onPostExecute assigns it, so the item click handler checks it
	 * before reading a row.
	 */
	ArrayList<Map<String, String>> list;
	private CustomProgressDialog mLoadingDialog;

	private Context mContext;
	@Override
	public void onResume() {
		super.onResume();
		// Records the page view again on each resume, in addition to the one recorded when the
		// view is built.
		GATrackerUtil.trackPageView("/newsList");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the loading dialog in case the fetch or a page load is still running when the
		// page goes away.
		dismissProgressDialog();
		GATrackerUtil.stop();
	}

	public NewsListPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// initView must run before initData because GetNewsTask.onPostExecute writes to mListView
		// and noNews, which initView looks up.
		initView();
		initData();
	}

	public NewsListPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
		initData();
	}

	public NewsListPage(Context context) {
		super(context);
		mContext = context;
		initView();
		initData();
	}

	private void initView() {

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.newsview_list,
				null);
		LinearLayout.LayoutParams pp;
		pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		addView(view, pp);


		// Tracking starts here and is stopped in onDestroy.
		GATrackerUtil.start(mContext);
		GATrackerUtil.trackPageView("/newsList");

		mNewsLayout = (LinearLayout)view.findViewById(R.id.news_layout);
		mListView = (ListView) view.findViewById(R.id.news_list);
		titleTxt = (TextView) view.findViewById(R.id.news_title);
		noNews =(TextView) view.findViewById(R.id.noNews);
		noNews.setVisibility(View.GONE);

		webViewNews = (WebView) view.findViewById(R.id.webviewNews);

		// The cast requires the page to be created with an Activity context; any other context
		// throws ClassCastException.
		mLoadingDialog = new CustomProgressDialog((Activity)mContext);

		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog, for example with Back while it is loading, closes the whole page
		// on phones. On tablets it only closes the dialog.
		mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
                if (!DeviceInfo.isTablet(getContext())) {
                    NewsListPage.this.stopPage();
                }
			}
		});
		WebSettings mSettings = webViewNews.getSettings();
		mSettings.setDefaultTextEncodingName("UTF-8");
		mSettings.setJavaScriptEnabled(true);
		mSettings.setAllowFileAccess(true);
		// Shown while the news list loads; GetNewsTask.onPostExecute dismisses it.
		showProgressDialog();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long arg3) {

				// Opens the row at pos only after the list has loaded and is non-empty; otherwise
				// it reveals the no-news text.
				if (list != null && list.size() != 0) {
					Map<String, String> mapTmp = list.get(pos);
					String url = mapTmp.get("newsLink");
					String title = mapTmp.get("newsTitle");
					if (!TextUtils.isEmpty(title)) {
						// Titles longer than 16 characters are cut to their first 16 and given
						// "..." at the end, so a 20-character title shows 16 characters plus the
						// dots. A null or empty title leaves the header unchanged.
						if (title.length() > 16) {
							titleTxt.setText(title.substring(0, 16)
									.concat("..."));
						} else {
							titleTxt.setText(title);
						}
					}
					if (!TextUtils.isEmpty(url)) {
						openNews(url);
					}
				}else{
					noNews.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Swaps the list for the WebView, sets isNewsView so Back can undo the swap, and installs a
	 * fresh WebViewClient on each call before loading the URL.
	 */
	private void openNews(String url) {
		mNewsLayout.setVisibility(View.GONE);
		webViewNews.setVisibility(View.VISIBLE);
		isNewsView = true;
		webViewNews.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The dialog is dismissed by onPageFinished in the client below.
		showProgressDialog();

		webViewNews.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(
					WebView view,
					String url) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setData(uri);
				return super.shouldOverrideUrlLoading(view, url);
			}
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling makes the WebView stop loading any page whose certificate fails, so
				// such a page is never displayed.
				handler.cancel();
			}
			@Override
			public void onPageFinished(
					WebView view,
					String url) {
				super.onPageFinished(view, url);
				dismissProgressDialog();
			}
			@Override
			public void onPageStarted(
					WebView view,
					String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				// Shows a network error toast but leaves the WebView visible; Back still returns
				// to the list.
				Toast.makeText(mContext, getResources().getString(R.string.network_setting_errmsg), Toast.LENGTH_SHORT).show();
				return;
			}
		});
		webViewNews.loadUrl(url);
	}

	private void initData() {
		// Cancels any earlier fetch before starting a new one, so only one task writes to list.
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		mTask = new GetNewsTask();
		mTask.execute();
	}

	private void showProgressDialog() {
		// The isShowing check keeps show from running again while the dialog is already up, for
		// example when an article is opened before the list finishes loading.
		if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}

	private void dismissProgressDialog() {
		if (mLoadingDialog != null ) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts as true so a Back press is consumed on every branch; only other keys go to the
		// superclass.
		boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			// From an article, Back restores the list and resets the header to the default news
			// title.
			if (isNewsView) {
				isNewsView = false;
				titleTxt.setText(R.string.menu_option_news_text);
				mNewsLayout.setVisibility(View.VISIBLE);
				webViewNews.setVisibility(View.GONE);
			} else {
                // With the list showing, tablets send the responder a bundle with "settingsPage"
                // set to true instead of closing; phones stop the page.
                if (DeviceInfo.isTablet(getContext())) {
                    Bundle pageDataBundle = new Bundle();
                    pageDataBundle.putBoolean("settingsPage", true);
                    notifyResponder(pageDataBundle);
                } else {
                    stopPage();
                }
            }

        } else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Fetches on a background thread into the shared GetNewsListUtil instance and returns null.
	 * The list is read back on the UI thread in onPostExecute.
	 */
	private class GetNewsTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Void... params) {
			GetNewsListUtil.getInstance().setNewsList();
			return null;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			list = GetNewsListUtil.getInstance().getNewsList();

			dismissProgressDialog();
			// A null or empty result leaves the list without an adapter and shows the no-news text
			// instead.
			if (list != null && list.size() != 0) {
				mAdapter = new NewsAdapter(mContext, list);
				mListView.setAdapter(mAdapter);
			}else{
				noNews.setVisibility(View.VISIBLE);
			}
		}
	}
}
