/*
 * Shows a page in a WebView under a wizard toolbar, with a loading dialog and a load timeout.
 * onCreateView builds the base layout, then initWebView enables JavaScript and file access, opens
 * the dialog and loads pageUrl. Each page start schedules a Timer that posts timeoutWhat to
 * timeoutHandler after timeoutMillis. A page finish cancels that timer and dismisses the dialog. A
 * timeout with progress under 100, or a load error, replaces the page with the bundled error page.
 */
package app.wizard;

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
import app.host.FragmentBase;
import app.host.HostActivity;

import java.util.Timer;
import java.util.TimerTask;

public class WebBaseFragment extends BaseWizardFragment implements DialogFactory.TimeoutCallback {
    protected View rootView;
    protected WebView webView;
    private final String tag = "WebBase";
    protected DialogView loadingDialog;
    protected Timer timeoutTimer;
    /**
     * Milliseconds before an unfinished page is replaced; 60000 is one minute.
     */
    protected long timeoutMillis = 60000L;
    protected int timeoutWhat = 1;
    protected String pageUrl = "";
    /**
     * Bundled page shown on timeouts and load errors; timeoutHandler and onReceivedError load the
     * same path as a literal.
     */
    protected final String errorPageUrl = "file:///android_asset/page404/404.htm";

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.title = "";
        config.titleColor = getResources().getColor(ThemeColors.titleColor);
        config.backgroundColor = getResources().getColor(ThemeColors.backgroundColor);
        return config;
    }

    @Override
    protected boolean isWeightedLayoutEnabled() {
        return false;
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.webPage;
    }

    /**
     * Called by the loading dialog when its 60000 ms limit passes; any exception, such as from a
     * fragment no longer attached, is printed instead of thrown.
     */
    @Override
    public void onTimeout() {
        try {
            Toast.makeText(getActivity(), getString(ResIds.timeoutToastText), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Example: with four history entries and the newest showing, offsets -1 to -3 are reachable
     * and -4 is not, so the loop stops at -4 and goBackOrForward(-3) returns to the first page in
     * one step.
     */
    @Override
    public void onBackKey() {
        if (webView.canGoBack()) {
            // Jump back to the oldest page in the history
            int historyOffset = -1;
            while (webView.canGoBackOrForward(historyOffset)) {
                historyOffset--;
            }
            webView.goBackOrForward(historyOffset + 1);
            return;
        }
        super.onBackKey();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        initWebView();
        return rootView;
    }

    /**
     * Receives the timer's message on the thread that created this fragment; a page already at 100
     * progress is left alone.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == timeoutWhat && webView != null && webView.getProgress() < 100) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                webView.loadUrl("file:///android_asset/page404/404.htm");
            }
        }
    };

    public void initWebView() {
        webView = (WebView) rootView.findViewById(ViewIds.webViewId);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webView.setScrollBarStyle(0);
        loadingDialog = ((HostActivity) getActivity()).showDialog(getString(ResIds.cancelPluginSetupText), 60000, this);
        loadingDialog.showLoading();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeoutTimer = new Timer();
                TimerTask timeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread, so the WebView is only touched through
                        // timeoutHandler; the timer then stops itself.
                        Message m = new Message();
                        m.what = timeoutWhat;
                        timeoutHandler.sendMessage(m);
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                };
                timeoutTimer.schedule(timeoutTask, timeoutMillis);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Null until the first page start.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs containing both "http" and "localhost" close this page through
                // navigateBack; any other URL is loaded in this same WebView and true is returned.
                if (url != null && url.contains("http") && url.contains("localhost")) {
                    WebBaseFragment.this.navigateBack();
                    return false;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                WebBaseFragment.this.webView.loadUrl("file:///android_asset/page404/404.htm");
                Toast.makeText(WebBaseFragment.this.getActivity(), WebBaseFragment.this.getResources().getString(ResIds.pageLoadErrorText), Toast.LENGTH_SHORT).show();
            }
        });
        webView.loadUrl(pageUrl);
    }

    @Override
    public void onDestroy() {
        // Stopping the load and removing the client keeps page callbacks from reaching the
        // fragment after it is destroyed.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
        }
        super.onDestroy();
    }
}
