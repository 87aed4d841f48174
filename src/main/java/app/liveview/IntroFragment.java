/*
 * Shows an introduction web page in a WebView, picking the URL from screen orientation and the
 * plus-app flag, with a LiteConfig entry allowed to override it. A progress dialog stays up until
 * the page finishes. Each page start also arms a Timer that, after 60 seconds, posts to a
 * main-thread Handler, which loads the bundled 404 page if loading is still incomplete. The intro
 * ends when a URL containing "index_final.html" starts loading or when OK is pressed. In either
 * case removeFragment is passed a MasterDetailFragment in landscape or a DevTabFragment in
 * portrait.
 */
package app.liveview;

import android.graphics.Bitmap;
import android.os.Build;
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

import java.util.Timer;
import java.util.TimerTask;

import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.HostActivity;
import app.log.TunnelSettings;
import config.LiteConfig;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;

public class IntroFragment extends BottomBarFragment implements DialogFactory.TimeoutCallback {
    private final String tag = "FgmtIntro";
    private String introUrl = "";
    private String introPage = "";
    private View rootView;
    private DialogView progressDialog;
    private WebView webView;
    /**
     * Delay in milliseconds between a page starting and the timeout check, 60 seconds.
     */
    private long timeoutMillis = 60000;
    private int timeoutWhat = 1;
    /**
     * A new Timer is made on each non-final page start, and onPageFinished cancels it.
     */
    private Timer timeoutTimer;
    private final String notFoundUrl = "file:///android_asset/page404/404.htm";
    /**
     * Filled in onCreateView from the "id_IsPlusApp" data entry before initViews runs.
     */
    private boolean isPlusApp = false;
    // Shows the local 404 page when the intro page has not finished loading in time
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress check leaves alone a page that reached 100% just as the timer fired.
            if (msg.what == timeoutWhat && webView != null && webView.getProgress() < 100) {
                if (progressDialog != null) progressDialog.dismiss();
                TunnelSettings.logStageC(tag, "handleMessage", "WebView MSG_PAGE_TIMEOUT,load url path=" + notFoundUrl);
                webView.loadUrl(notFoundUrl);
            }
        }
    };
    /**
     * Picks one of four page keys and default URLs from orientation and app flavour. The
     * LiteConfig value for that key replaces the default only if it is non-null and contains
     * "http".
     */
    private void initViews() {
        if (LiteUtils.isLandscape(getActivity())) {
            if (isPlusApp) {
                introPage = "APPpages.Plus_aOS.NewAppIntro_Landscape";
                introUrl = "http://intro.example/NewFeatures/Tablet/Plus/Android/NewFeatures_aPlus_t01.html";
            } else {
                introPage = "APPpages.Lite_aOS.NewAppIntro_Landscape";
                introUrl = "http://intro.example/NewFeatures/Tablet/Lite/Android/NewFeatures_aLite_t01.html";
            }
        } else {
            if (isPlusApp) {
                introPage = "APPpages.Plus_aOS.NewAppIntro_Portrait";
                introUrl = "http://intro.example/NewFeatures/Phone/Plus/Android/NewFeatures_aPlus_p01.html";
            } else {
                introPage = "APPpages.Lite_aOS.NewAppIntro_Portrait";
                introUrl = "http://intro.example/NewFeatures/Phone/Lite/Android/NewFeatures_aLite_p01.html";
            }
        }
        String lite_url_path = (String) LiteConfig.getValue(introPage);
        if (lite_url_path != null && lite_url_path.contains("http")) introUrl = lite_url_path;
        TunnelSettings.logStageA(tag, "initViews", "url Intro path=" + introUrl);
        webView = (WebView) rootView.findViewById(R.id.webContent);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // File access is turned off, but the 404 page still loads because it is a bundled asset
        // under android_asset.
        webSettings.setAllowFileAccess(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // The dialog's own 120-second limit calls onTimeout on this fragment, separate from the
        // 60-second page timer.
        progressDialog = ((HostActivity)getActivity()).createProgressDialog(getString(R.string.alert_wizard_flow_loading), 120000, this);
        progressDialog.showDialog();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this WebView, and returning true keeps the
                // navigation here.
                view.loadUrl(url);
                TunnelSettings.logStageC(tag, "initViews", "WebView shouldOverrideUrlLoading");
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reaching the final intro page closes the intro the same way the OK button does,
                // and no timer is armed for it.
                if (url.contains("index_final.html")) {
                    if (LiteUtils.isLandscape(getActivity())) {
                        removeFragment(new MasterDetailFragment());
                    } else {
                        removeFragment(new DevTabFragment());
                    }
                } else {
                    timeoutTimer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = timeoutWhat;
                            timeoutHandler.sendMessage(msg);
                            timeoutTimer.cancel();
                            timeoutTimer.purge();
                            TunnelSettings.logStageC(tag, "initViews", "WebView MSG_PAGE_TIMEOUT");
                        }
                    };
                    timeoutTimer.schedule(timerTask, timeoutMillis);
                    TunnelSettings.logStageC(tag, "initViews", "WebView onPageStarted");
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stops the pending timeout for this page so the 404 page is not loaded after a
                // successful load.
                timeoutTimer.cancel();
                timeoutTimer.purge();
                if (progressDialog != null) progressDialog.dismiss();
                TunnelSettings.logStageC(tag, "initViews", "WebView onPageFinished");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error swaps in the 404 page and shows a network error toast. The 404
                // load starts a new timer through onPageStarted.
                webView.loadUrl(notFoundUrl);
                TunnelSettings.logStageC(tag, "initViews", "WebView onReceivedError");
                Toast.makeText(getActivity(), getResources().getString(R.string.network_error_msg), Toast.LENGTH_SHORT).show();
            }

        });
        TunnelSettings.logStageC(tag, "initViews", "WebView load url, path=" + introUrl);
        webView.loadUrl(introUrl);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_intro;
    }

    @Override
    protected ToolbarConfig createBarConfig() {
        // Only on API level 35 and above is a toolbar config with a white background returned;
        // older levels get null.
        if (Build.VERSION.SDK_INT >= 35) {
            ToolbarConfig barConfig = new ToolbarConfig();
            barConfig.backgroundColor = getResources().getColor(R.color.white);
            return barConfig;
        }
        return null;
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        BottomBarFragment.BottomBarConfig barConfig = new BottomBarFragment.BottomBarConfig();
        barConfig.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
        barConfig.okText = getResources().getString(R.string.register_done);
        return barConfig;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void onOkClick() {
        if (LiteUtils.isLandscape(getActivity())) {
            removeFragment(new MasterDetailFragment());
        } else {
            removeFragment(new DevTabFragment());
        }
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // This unboxes the data entry, so it must hold a Boolean; a null entry would throw
        // NullPointerException here.
        isPlusApp = (boolean) getData("id_IsPlusApp");
        // Must run after rootView is set, because initViews looks up the WebView in it.
        initViews();
        return rootView;
    }

    @Override
    public void onTimeout() {
        // Reached when the progress dialog times out. Exceptions from showing the toast are
        // printed and not rethrown.
        try {
            Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
