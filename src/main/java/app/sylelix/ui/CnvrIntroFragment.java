/*
 * Shows a cloud NVR intro web page in a WebView and offers a button that opens the service page in
 * an external browser. loadData asks for an API token (1023); success requests site information
 * (1211), and the 1211 or 1306 handlers build the intro URL from the NVR web URL and a
 * currency-like code, then load it. The button opens "/cnvr/new" with the account's token and
 * email when a base URL is known, otherwise it logs in, and a 1019 response stores the account and
 * opens the page. CnvrResultReceiver records a successful download reported back to the host
 * activity, and onResume then writes the router page index and navigates back. Every failed
 * response shows the error dialog built in initViews.
 */
package app.sylelix.ui;

import app.base.BaseNvrFragment;
import app.cloud.CloudNvrData;
import app.dialog.CustomDialog;
import app.download.CloudRecordingUtils;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.model.Category;
import app.model.FormatSpec;
import app.openapi.AccountServiceBase;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.openapi.UserAccount;
import app.res3.LayoutRes;
import app.res3.StringRes;
import app.res3.ViewIds;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;

import java.util.List;

public class CnvrIntroFragment extends BaseNvrFragment implements ApiCallback {
    /**
     * Receives the intro URL built in onApiResult; its client ends the loading state once a page
     * finishes.
     */
    WebView webView;
    CloudNvrData nvrDataDef;
    /**
     * Error dialog built once in initViews; shown when a request fails or the account has no base
     * URL, and dismissed by any click through CnvrDismissListener.
     */
    private CustomDialog loadingDialog2;
    private OpenApiHelper presenter;
    private Button openButton;
    /**
     * Written by CnvrResultReceiver and read in onResume and navigateBack; downloadFlagged is
     * meaningful only while downloadDone is true.
     */
    boolean downloadDone = false;
    boolean downloadFlagged = false;
    private CnvrResultReceiver resultReceiver;

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        new FragmentBase.ToolbarConfig();

        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.title = getResources().getString(StringRes.introTitle);
        return config;
    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.fragmentIntro;
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;

    }

    @Override
    protected void onLeftButtonClick2() {

    }

    @Override
    protected void onOkClick() {

    }

    @Override
    protected void onRightButtonClick2() {

    }

    /**
     * Every view click in the error dialog just closes it; check and list events are ignored.
     */
    private class CnvrDismissListener implements CustomDialog.DialogActionListener {

        @Override
        public void onViewClick(View view) {
            loadingDialog2.dismiss();
        }

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
        }

        @Override
        public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
        }
    }

    @Override
    public void navigateBack() {

        // Without a finished download, the router index is rewritten before leaving: 1001 becomes
        // 2001, any other Integer becomes 1002, and a missing or non-Integer value is left alone.
        // After a download, onResume has already set the index.
        if (!downloadDone) {
            Object jumpToPage_obj = null;
            try {
                jumpToPage_obj = getData(NvrPageRouterFragment.pageIndexKey);
            } catch (Exception exp) {
                TunnelSettings.logStageB("FragmentGateway", "navigateBack", exp.getMessage());
            }

            if (jumpToPage_obj != null) {
                if (jumpToPage_obj instanceof Integer) {
                    int jumpToPage = (Integer) jumpToPage_obj;

                    if (jumpToPage == 1001) {
                        try {
                            setData(NvrPageRouterFragment.pageIndexKey, 2001);
                        } catch (Exception exp) {
                            TunnelSettings.logStageB("FragmentGateway", "navigateBack", exp.getMessage());
                        }
                    } else {
                        try {
                            setData(NvrPageRouterFragment.pageIndexKey, 1002);
                        } catch (Exception exp) {
                            TunnelSettings.logStageB("FragmentGateway", "navigateBack", exp.getMessage());
                        }
                    }
                }
            }
        }
        // The base navigation runs in every case, after the index is updated.
        super.navigateBack();
    }



    @Override
    public void onApiResult(int responseType, Object responseObj) {
        try
        {
            OpenApiUtils.ApiResponse apiResponse = (OpenApiUtils.ApiResponse)
                    responseObj;

            // Any exception while handling a response, such as a failed cast, ends this method
            // silently.
            if (responseType == 1019)
            {
                // For 1019 the loading dialog is hidden whatever the status; only status 200
                // stores the account, both persistently and in memory under "id_user_data", and
                // then opens the page or shows the error dialog when the base URL is empty.
                setDialogVisible(false, null);

                if (apiResponse.getStatusCode() == 200)
                {
                    // get User Account Info
                    UserAccount account = presenter.getAccount();
                    //
                    // Persist
                    getDataManager().saveData(getActivity(),
                            "id_user_data", account);

                    getDataManager().putData("id_user_data", account);
                    if (!account.getBaseUrl().isEmpty()) {
                        openNewCnvrPage(account.getBaseUrl(), account.getAccessToken(), account.getEmail());
                    }
                    else {
                        loadingDialog2.show();
                    }
                }
            }
            else if (responseType == 1023)
            {
                // A token lets the flow continue to the site information request; failure hides
                // loading, shows the error dialog and logs the status code.
                if (apiResponse.getStatusCode() == 200)
                {
                    presenter.getSiteInformation(1211);
                }
                else {
                    setDialogVisible(false, null);
                    loadingDialog2.show();
                    Log.d(getTag(), apiResponse.getStatusCode().toString());
                }
            }
            else if (responseType == 1211) {
                if (apiResponse.getStatusCode() == 200) {
                    String url_str = "";
                    try {
                        Category cat = (Category) apiResponse.getData();
                        if (cat != null) {
                            // "USD" is the fallback when the category is null or its value is
                            // empty; otherwise the category's value is passed to getIntroUrl.
                            String colorHex = "USD";

                            if (!cat.getColorHex().isEmpty()) {
                                colorHex = cat.getColorHex();
                            }
                            url_str = CloudRecordingUtils.getIntroUrl(nvrDataDef.getWebUrl(), colorHex);
                        } else {
                            String colorHex = "USD";
                            url_str = CloudRecordingUtils.getIntroUrl(nvrDataDef.getWebUrl(), colorHex);
                        }
                        // If loading the built URL throws, an empty URL is loaded instead.
                        try {
                            webView.loadUrl(url_str);
                        } catch (Exception e) {
                            webView.loadUrl("");
                        }
                    } catch (Exception ex) {
                        TunnelSettings.logStageB("FragmentIntro", "onOpenApiRcv",
                                "id_siteInformation Exception:" + ex.getMessage());
                    }
                }
                else {
                    setDialogVisible(false, null);
                    loadingDialog2.show();
                    Log.d(getTag(), apiResponse.getStatusCode().toString());
                }
            }
            else if (responseType == 1306) {
                if (apiResponse.getStatusCode() == 200) {
                    String url_str = "";
                    try {
                        List<FormatSpec> fmtSpec = (List<FormatSpec>) apiResponse.getData();
                        String colorCode = "USD";
                        // The code comes from the first FormatSpec's measure, or "USD" when the
                        // list is null or empty.
                        if (fmtSpec != null && fmtSpec.size() > 0) {
                            colorCode = fmtSpec.get(0).getMeasure();
                        }
                        url_str = CloudRecordingUtils.getIntroUrl(nvrDataDef.getWebUrl(), colorCode);
                        try {
                            webView.loadUrl(url_str);
                        } catch (Exception e) {
                            webView.loadUrl("");
                        }
                    } catch (Exception e) {
                    }
                }
                else {
                    setDialogVisible(false, null);
                    loadingDialog2.show();
                    Log.d(getTag(), apiResponse.getStatusCode().toString());
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the receiver that initViews added, so the host activity stops calling a
        // destroyed fragment.
        if (resultReceiver!=null) {
            ((HostActivity) getActivity()).removeResultListener(resultReceiver);
        }
        setDialogVisible(false, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        AccountServiceBase api = presenter;
        if (api != null) {
            api.unregisterCallback(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AccountServiceBase api = presenter;
        if (api != null) {
            api.registerCallback(this);
        }

        // A successful download sends the router to 3000 when flagged and 1002 otherwise;
        // navigateBack then leaves that index untouched because downloadDone is true.
        if (downloadDone) {
            if (downloadFlagged) {
                setData(NvrPageRouterFragment.pageIndexKey, 3000);
            }
            else {
                setData(NvrPageRouterFragment.pageIndexKey, 1002);
            }
            navigateBack();
        }
    }

    @Override
    protected void initViews() {
        View rootView = getContentView();

        loadingDialog2 = ((HostActivity)getActivity()).createDialog(getString(StringRes.errorDialogTitle),
                getString(StringRes.errorDialogMessage),
                getString(StringRes.errorDialogButton), new CnvrDismissListener(), true);

        setOkEnabled(false);

        presenter = getDeviceInfo();
        presenter.registerCallback(this);

        webView = (WebView) rootView.findViewById(ViewIds.webView);
        openButton = (Button) rootView.findViewById(ViewIds.openButton);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null account does nothing; a non-empty base URL opens the page with the saved
                // token; otherwise a password login starts under a loading dialog.
                UserAccount currentUserAccount= presenter.getAccount();

                if (currentUserAccount!=null) {
                    String baseurl =  currentUserAccount.getBaseUrl();
                    if (baseurl!=null&&!baseurl.isEmpty()) {
                        String savedToken = currentUserAccount.getSavedToken();
                        String savedEmail = currentUserAccount.getEmail();
                        openNewCnvrPage(baseurl, savedToken, savedEmail);
                    }
                    else {
                        presenter.loginWithPassword(currentUserAccount.getUserId(),
                                currentUserAccount.getEmail(), currentUserAccount.getPassword(), 0);
                        setDialogVisible(true, null);
                    }
                }

            }
        });

        // Loading stays visible until the WebView finishes a page or a failed response hides it.
        setDialogVisible(true, null);

        // data
        Object iobj = getData("CloudNVRDataDef");
        if (iobj!=null) {
            if (iobj instanceof CloudNvrData) {
                nvrDataDef = (CloudNvrData)iobj;
            }
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The page can finish after the fragment has been detached, so the UI is touched
                // only while an activity is attached.
                if (getActivity()!=null) {
                    setDialogVisible(false ,null);
                    setOkEnabled(true);
                }
            }

            // Returning false lets the WebView load every navigation itself instead of handing it
            // to another app.
            public boolean shouldOverrideUrlLoading(WebView web, String url) {

                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        // The same receiver instance is reused across view rebuilds, so onDestroy removes exactly
        // what was added.
        if (resultReceiver == null) {
            resultReceiver = new CnvrResultReceiver();
        }
        ((HostActivity)getActivity()).addResultListener(resultReceiver);
    }

    @Override
    protected void loadData() {
        // getAccount must return an account here, because its user id is read without a null
        // check.
        presenter = getDeviceInfo();
        if (presenter !=null) {
            presenter.registerCallback(this);
            UserAccount currentUserAccount = presenter.getAccount();
            String userId = currentUserAccount.getUserId();
            presenter.fetchApiToken(userId, 1023, false);
        }
    }

    private void openNewCnvrPage(String baseurl, String savedToken, String savedEmail) {

        String url = "https://" + baseurl + "/cnvr/new?access_token="
                + savedToken
                + "&email="
                + savedEmail;

        // The URL is handed to whichever activity handles ACTION_VIEW, typically a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    private class CnvrResultReceiver implements HostActivity.FragmentEventListener
    {
        @Override
        public void onBaseActivityResult(int requestCode, int resultCode, Intent data)
        {
            TunnelSettings.logStageA("FragmentIntro", "FragmentIntro",
                    "CallBackFromActivity");

            try
            {
                if (data!=null)
                {
                    // A missing "BROADCAST_CNVR" bundle throws and is only logged; otherwise only
                    // an event value of 1 with CNVR_DL_SUCCESS true changes any state.
                    Bundle bundle = data.getBundleExtra("BROADCAST_CNVR");

                    if (bundle.getInt("CNVR_DL_EVENT") == 1) {

                        boolean status = bundle.getBoolean("CNVR_DL_SUCCESS");

                        if (status) {
                            // The stored page index must be an Integer; 3003 marks the download as
                            // flagged and any other value clears the flag, and a failed download
                            // leaves both flags untouched.
                            int jumpToPage = (Integer)getData(NvrPageRouterFragment.pageIndexKey);
                            TunnelSettings.logStageA("FragmentIntro", "FragmentIntro",
                                    "CallBackFromActivity jumpToPage " + "FragmentGateway");
                            downloadDone = true;

                            if (jumpToPage==3003) {
                                downloadFlagged = true;
                            }
                            else {
                                downloadFlagged = false;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                TunnelSettings.logStageB("FragmentIntro", "onBaseActivityResult",
                        "onBaseActivityResult:Exception" +e.getMessage());
            }
        }
    }
}
