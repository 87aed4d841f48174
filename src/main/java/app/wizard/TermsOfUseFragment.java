/*
 * Shows a terms page in a WebView, loaded from a URL, with decline and accept buttons that report
 * to a TermsListener. The URL comes from the "WebKey" fragment argument, and setListener must be
 * called before either button is pressed.
 */
package app.wizard;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.host.BottomBarFragment.BottomBarConfig;
import app.host.BottomBarFragment.BottomBarMode;
import app.host.FragmentBase.ToolbarConfig;

public class TermsOfUseFragment extends BaseWizardFragment
{  
  View rootView;
  private WebView webView;  
  private Bundle arguments;
  
  final String pageTag = "Wizard_TermsOfUse";
  protected String url = "";
  private TermsListener listener;
  
  public interface TermsListener
  {
    public void onAccept();
    public void onDecline();
  }
  
  public void setListener(TermsListener aListener)
  {
    listener = aListener;
  }  
    
  @Override
  protected ToolbarConfig createBarConfig()
  {
    // This page provides no toolbar configuration.
    ToolbarConfig config = null;    

    return config;
  }
  
  @Override
  protected BottomBarConfig createBottomBarConfig()
  {
    getBottomBarConfig().mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
    getBottomBarConfig().leftText = getResources().getString(ResIds.termsDeclineText);
    getBottomBarConfig().rightText = getResources().getString(ResIds.termsAcceptText);
    return getBottomBarConfig();
  }
  
  /**
   * Decline notifies the listener and then leaves the page; accept only notifies the listener and
   * leaves navigation to it.
   */
  @Override
  protected void onLeftButtonClick2()
  {    
    listener.onDecline();    
    this.navigateBack();
  }
  
  @Override
  protected void onRightButtonClick2()
  {
    listener.onAccept();
  }
  
  /**
   * The hardware back key is ignored on this page.
   */
  @Override
  public void onBackKey()
  {
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    
    this.webView = (WebView) rootView.findViewById(ViewIds.termsWebView);
    this.webView.setWebViewClient(new WebViewClient()
    {
      // Returning false keeps link navigation inside this WebView.
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        return false;
      }
    });
      
    WebSettings webSettings = this.webView.getSettings();
    webSettings.setJavaScriptEnabled(true);

    arguments = this.getArguments();
    // The arguments must hold "WebKey"; the page has no other source for its URL.
    url = arguments.getString("WebKey");
    this.webView.loadUrl(url);    
    
    return rootView;
  }

  @Override
  protected boolean isWeightedLayoutEnabled()
  {    
    return false;
  }

  @Override
  protected int getContentLayoutId()
  {       
    return LayoutIds.termsOfUse;
  }
}
