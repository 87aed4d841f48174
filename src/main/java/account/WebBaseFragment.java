/*
 * Hosts a WebView that loads url when the view is created and guards each page load with a
 * timeout. onPageStarted schedules a Timer task that, after timeoutMillis, posts a message to
 * timeoutHandler. If the page is still below 100% progress, the handler dismisses the progress
 * dialog and loads the bundled 404 page. onPageFinished cancels that timer, and load errors go
 * straight to the 404 page with a toast. url must be set before initWebView runs.
 */
package account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.FragmentBase.ToolbarConfig;
import app.host.BottomBarFragment;
import app.host.HostActivity;
import com.drarano.mydlink.lite20.R;

import java.util.Timer;
import java.util.TimerTask;

public class WebBaseFragment extends BottomBarFragment implements DialogFactory.TimeoutCallback {
	private final String tag = "WebBase";
	protected WebView webView;
	protected View rootView;
	protected Timer timeoutTimer;
	protected DialogView progressDialog;
	/**
	 * 1 × 60 × 1000 = 60 000 ms before a page that is still loading is replaced.
	 */
	protected long timeoutMillis = 1 * 60 * 1000;
	protected int timeoutWhat = 1;
	protected String url = "";

	protected final String errorPageUrl = "file:///android_asset/page404/404.htm";
	/**
	 * Timer callbacks post here, so the WebView is touched from this Handler's looper thread and
	 * not from the timer thread.
	 */
	Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == timeoutWhat) {
				// Progress below 100 at the deadline means the page has not finished loading.
				if (webView != null && webView.getProgress() < 100) {
					if (progressDialog != null) {progressDialog.dismiss();}
					webView.loadUrl(errorPageUrl);// 404 default page.
				}
			}
		}
	};
	
	@Override
	protected ToolbarConfig createBarConfig() {
		ToolbarConfig config = new ToolbarConfig();
		config.title = "";
		config.titleColor = getResources().getColor(R.color.color_main);
		config.backgroundColor = getResources().getColor(R.color.white);
		return config;
	}
	
	@Override
	protected void onLeftButtonClick() {
		
	}

	@Override
	protected void onRightButtonClick() {
		
	}
	
	@Override
	protected void onOkClick() {
		
	}
	
	@Override
	protected void onLeftButtonClick2() {}
	
	@Override
	protected void onRightButtonClick2() {
		
	}
	
	@Override
	public void onBackKey() {
		// Walks to the oldest history entry. i ends one step past the earliest reachable entry, so
		// goBackOrForward(i + 1) jumps there in one move. With three entries behind the current
		// one, i stops at -4 and the jump is -3.
		if (webView.canGoBack()) {
			int i = -1;
			while (webView.canGoBackOrForward(i)) {
				i--;
			}
			webView.goBackOrForward(i + 1);
		} else {
			super.onBackKey();
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_web;
	}

	@Override
	protected BottomBarConfig createBottomBarConfig() {
		return null;
	}

	@Override
	protected boolean isTopBarVisible() {
		return false;
	}
	
	public void initWebView() {
		webView = (WebView) rootView.findViewById(R.id.web_page);
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// JavaScript is on and local file access is off.
		settings.setAllowFileAccess(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		progressDialog = ((HostActivity) getActivity()).createProgressDialog(getString(R.string.img_handler_msg_1),
				120 * 1000, WebBaseFragment.this);
		// Shown at once and dismissed on page finish or on load timeout.
		progressDialog.display();
		
        webView.setWebViewClient(new WebViewClient(){
        	
        	@Override    
            public void onPageFinished(WebView view, String url) {    
                super.onPageFinished(view, url);
                if (timeoutTimer != null) {
					timeoutTimer.cancel();// cancel page time out count.
					timeoutTimer.purge();
				}
				if (progressDialog != null) { progressDialog.dismiss(); }
            }  
			
			@Override
			public void onPageStarted(WebView view, String u, Bitmap favicon) {
				super.onPageStarted(view, u, favicon);
				// Each page start creates a new Timer, and onPageFinished cancels whichever one is
				// current.
				timeoutTimer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = timeoutWhat;
						timeoutHandler.sendMessage(msg);
						// The timer cancels itself after posting, so its thread ends.
						timeoutTimer.cancel();// stop page time count.
						timeoutTimer.purge();
					}
				};
				timeoutTimer.schedule(task, timeoutMillis);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				webView.loadUrl(errorPageUrl);
				Toast.makeText(getActivity(), getResources().getString(R.string.Web_hint_Network_error), Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// An http URL containing "localhost" ends the web flow: the fragment navigates
				// back and returns false. Any other URL is loaded in this same WebView and
				// reported as handled.
				if (url != null && url.contains("http") && url.contains("localhost")) {
					navigateBack();
					return false;
				} else {
					view.loadUrl(url);
				}
				return true;
			}
        });
        
        webView.loadUrl(url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		initWebView();
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.stopLoading();
			// Detaching the client stops page callbacks from reaching this fragment after it is
			// destroyed.
			webView.setWebViewClient(null);
		}
		super.onDestroy();
	}

	@Override
	public void onTimeout() {
		try {
			Toast.makeText(getActivity(), getString(R.string.COMMON_MSG_OK), Toast.LENGTH_SHORT)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
