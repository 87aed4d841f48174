/*
 * Runs the subscription management screen for the currently selected NVR device. It fills a device
 * selector and asks OpenApiHelper for that device's subscription records (request id 1310), then
 * shows the record with the largest id and shows or hides the action rows to match its fields. Row
 * taps post message codes to SubscriptionHandler, which opens confirmation dialogs; these either
 * launch a browser URL or start further API calls. API replies come back through onApiResult,
 * which posts more handler messages or opens a browser. initViews must run before loadData,
 * because loadData uses the cached views and the handler that initViews creates.
 */
package app.order;

import app.model.Category;
import app.model.FormatSpec;
import app.model.ScheduleRecord;

import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;

import app.dialog.CustomDialog;

import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.openapi.UserAccount;

import app.res3.LayoutRes;
import app.res3.StringRes;
import app.res3.ViewIds;

import app.base.BaseNvrFragment;
import app.base.CommonUtils;

import app.cloud.CloudNvrData;
import app.sylelix.ui.NvrPageRouterFragment;

import app.download.CloudRecordingUtils;

import app.log.AppLog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.cnvr.NvrDeviceView;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ManageSubscriptionFragment
        extends BaseNvrFragment
        implements ApiCallback, HostActivity.FragmentEventListener
{

    private final String tag = "FragmentManageSubscription";
    private RelativeLayout subLayout;
    private RelativeLayout mBillingInfoLayout;
    /**
     * Created in initViews as a SubscriptionHandler. Row clicks, API replies, device selection and
     * activity results all reach the screen's logic only by posting message codes to it.
     */
    private Handler handler;
    /**
     * Taken from openApi on the first loadData call. Dialog URLs use its site host, access token
     * and user id.
     */
    private UserAccount account;
    /**
     * The account email, URL-encoded once in loadData and appended as the email query parameter of
     * the change, refund and new-subscription URLs.
     */
    private String strEmail;
    private OpenApiHelper openApi;
    /**
     * The hosting activity cast to HostActivity. It registers and removes this fragment as an
     * event listener and builds every confirmation dialog.
     */
    private HostActivity callbackHost;
    private View rootView8;
    private ImageView planImage;
    private TextView planName;
    private TextView planDetail;
    private TextView planStatus;
    private TextView nameText1;
    private TextView planStatusVal1;
    private TextView planStatusVal3;
    private TextView planStatusVal2;
    private RelativeLayout mUpgradeLayout;
    private RelativeLayout mChangePlanLayout;
    private RelativeLayout mModifyPlanLayout;
    private RelativeLayout mCancelNowLayout;
    private RelativeLayout mLetExpiredLayout;
    /**
     * Holds the task returned by the most recent openApi request started from this screen.
     */
    private AsyncTask mUiTask;
    /**
     * Raw list of ScheduleRecord objects from a successful 1310 reply. updatePlanInfo reads it to
     * choose mPlanObj.
     */
    private List subscriptionList;
    /**
     * Stays null until updatePlanInfo has chosen a record. The change, refund and let-expire
     * dialogs read its name when confirmed, so those actions depend on a plan having been loaded.
     */
    private ScheduleRecord mPlanObj = null;
    /**
     * Each dialog is built on the first tap of its row and then reused. A later tap only shows it
     * again, and only if it is not already showing.
     */
    private CustomDialog supportDialog;
    private CustomDialog changePlanDialog;
    private CustomDialog letExpiredDialog;
    private CustomDialog refundDialog;
    private CustomDialog subscribeDialog;
    private CustomDialog upgradeDialog;
    private NvrDeviceView deviceView;

    /**
     * The what code of the last message SubscriptionHandler processed. initViews resets it to 0.
     */
    private int lastMessageWhat;

    public ManageSubscriptionFragment()
    {
    }

    /**
     * Null views are skipped, so a layout without one of these rows still works. Hidden rows use
     * GONE, so they take up no space.
     */
    private void setViewVisible(View view, boolean visible)
    {
        if (view == null) {
            return;
        }
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Reached through message 3008 after a successful type 1 event. It writes 3000 under the
     * router's page index key and then leaves the screen.
     */
    private void scheduleRefresh()
    {
        setData(NvrPageRouterFragment.pageIndexKey, 3000);
        navigateBack();
    }

    /**
     * The six flags apply in this fixed order: billing, modify, let-expire, cancel, subscribe,
     * upgrade. The change-plan row is not in the list, so it keeps whatever visibility the layout
     * gives it.
     */
    private void setLayoutsVisible(boolean billingVisible, boolean modifyVisible,
                                   boolean letExpiredVisible, boolean cancelVisible,
                                   boolean subVisible, boolean upgradeVisible)
    {
        setViewVisible(mBillingInfoLayout, billingVisible);
        setViewVisible(mModifyPlanLayout, modifyVisible);
        setViewVisible(mLetExpiredLayout, letExpiredVisible);
        setViewVisible(mCancelNowLayout, cancelVisible);
        setViewVisible(subLayout, subVisible);
        setViewVisible(mUpgradeLayout, upgradeVisible);
    }

    /**
     * The Alt subclass overrides this to inflate a different layout. The rest of the logic is
     * shared.
     */
    @Override
    protected int getLayoutId()
    {
        return LayoutRes.manageSubscriptionLayout;
    }

    /**
     * Reads the title through getActivity(), so this must be called while the fragment is
     * attached.
     */
    @Override
    protected FragmentBase.ToolbarConfig createBarConfig()
    {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.title = getActivity().getResources().getString(StringRes.manageSubscriptionTitle);
        return config;
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig()
    {
        return null;
    }

    /**
     * The toolbar button callbacks on this screen all do nothing.
     */
    @Override
    protected void onLeftButtonClick()
    {
    }

    @Override
    protected void onRightButtonClick2()
    {
    }

    @Override
    protected void onRightButtonClick()
    {
    }

    @Override
    protected void onLeftButtonClick2()
    {
    }

    @Override
    protected void onOkClick()
    {
    }

    /**
     * Reports the top bar as hidden for this screen.
     */
    @Override
    protected boolean isTopBarVisible()
    {
        return false;
    }

    /**
     * Writes 3003 under the same key that scheduleRefresh uses with 3000, then leaves the screen.
     */
    @Override
    public void onBackKey()
    {
        setData(NvrPageRouterFragment.pageIndexKey, 3003);
        navigateBack();
    }

    @Override
    public void navigateBack()
    {
        super.navigateBack();
    }

    /**
     * Removes the listener that onResume adds each time the fragment resumes.
     */
    @Override
    public void onDestroy()
    {
        callbackHost.removeFragmentEventListener(this);
        super.onDestroy();
    }

    /**
     * Unregisters while paused so API replies stop reaching this fragment. onResume registers it
     * again.
     */
    @Override
    public void onPause()
    {
        if (openApi != null) {
            openApi.unregisterCallback(this);
        }
        super.onPause();
    }

    /**
     * openApi is null until loadData creates it, and loadData then registers the callback itself.
     */
    @Override
    public void onResume()
    {
        if (openApi != null) {
            openApi.registerCallback(this);
        }
        callbackHost.addFragmentEventListener(this);
        super.onResume();
    }

    /**
     * Caches every view from the inflated content and creates the handler. loadData relies on
     * both.
     */
    @Override
    protected void initViews()
    {
        rootView8 = getContentView();
        handler = new SubscriptionHandler(this);
        lastMessageWhat = 0;

        // The hosting activity must be a HostActivity; any other activity makes this cast throw.
        callbackHost = (HostActivity) getActivity();
        deviceView = (NvrDeviceView) rootView8.findViewById(ViewIds.deviceView);
        planImage = (ImageView) rootView8.findViewById(ViewIds.planImage);
        planName = (TextView) rootView8.findViewById(ViewIds.planName);
        planDetail = (TextView) rootView8.findViewById(ViewIds.planDetail);

        planStatus = (TextView) rootView8.findViewById(ViewIds.planStatus);
        nameText1 = (TextView) rootView8.findViewById(ViewIds.nameText);
        planStatusVal1 = (TextView) rootView8.findViewById(ViewIds.planStatusValue1);
        planStatusVal2 = (TextView) rootView8.findViewById(ViewIds.planStatusValue2);
        planStatusVal3 = (TextView) rootView8.findViewById(ViewIds.planStatusValue3);

        mChangePlanLayout = (RelativeLayout) rootView8.findViewById(ViewIds.changePlanLayout);
        mBillingInfoLayout = (RelativeLayout) rootView8.findViewById(ViewIds.billingInfoLayout);
        mModifyPlanLayout = (RelativeLayout) rootView8.findViewById(ViewIds.modifyPlanLayout);
        mLetExpiredLayout = (RelativeLayout) rootView8.findViewById(ViewIds.letExpiredLayout);
        mCancelNowLayout = (RelativeLayout) rootView8.findViewById(ViewIds.cancelNowLayout);
        subLayout = (RelativeLayout) rootView8.findViewById(ViewIds.subLayout);
        mUpgradeLayout = (RelativeLayout) rootView8.findViewById(ViewIds.upgradeLayout);

        // Clears the three plan text fields so they stay empty until updatePlanInfo fills them.
        planStatusVal2.setText("");
        planStatusVal3.setText("");
        nameText1.setText("");
    }

    /**
     * The first call creates openApi, registers the callback and prepares the account and encoded
     * email. Later calls reuse them and only rebind the views.
     */
    @Override
    protected void loadData()
    {
        if (openApi == null) {
            openApi = getDeviceInfo();
            openApi.registerCallback(this);
            account = openApi.getAccount();
            try {
                strEmail = URLEncoder.encode(account.getEmail(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logStageB("FragmentManageSubscription", "regRes", "encode email Exception!!");
                strEmail = account.getEmail();
            }
        }

        // Picking a device in the selector posts 2903 through DeviceClickListener, and that
        // message loads the chosen device's plan.
        deviceView.setDevices(getNvrDevices());
        deviceView.setSelection(getCurrentNvrDeviceIndex());
        deviceView.setOnItemSelectedListener(new DeviceClickListener());

        // Each row posts its own message code with a 10 ms delay. The dialog or request then runs
        // from the handler's message loop rather than inside the click callback.
        mChangePlanLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLog.logStageA("FragmentManageSubscription", "regRes", " mChangePlanLayout.onClick ");
                // Code 3001 shows the progress dialog and fetches an API token under request id
                // 1023. The chain continues in onApiResult.
                handler.sendEmptyMessageDelayed(3001, 10L);
            }
        });


        mBillingInfoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLog.logStageA("FragmentManageSubscription", "regRes", " mBillingInfoLayout.onClick ");
                handler.sendEmptyMessageDelayed(3002, 10L);
            }
        });


        // The modify row posts 3003, which opens the dialog leading to the /change URL. Its log
        // text reuses the change-plan label.
        mModifyPlanLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLog.logStageA("FragmentManageSubscription", "regRes", " mChangePlanLayout.onClick ");
                handler.sendEmptyMessageDelayed(3003, 10L);
            }
        });


        mLetExpiredLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLog.logStageA("FragmentManageSubscription", "regRes", " mLetExpiredLayout.onClick ");
                // Code 3004 opens the let-expire confirmation, which cancels the subscription
                // through the API.
                handler.sendEmptyMessageDelayed(3004, 10L);
            }
        });


        mCancelNowLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLog.logStageA("FragmentManageSubscription", "regRes", " mCancelNowLayout.onClick ");
                // Code 3005 opens the confirmation that leads to the /refund URL.
                handler.sendEmptyMessageDelayed(3005, 10L);
            }
        });

        subLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLog.logStageA("FragmentManageSubscription", "regRes", " mSubLayout.onClick ");
                // Codes 3006 and 3007, from the subscribe and upgrade rows, both lead to the
                // new-subscription URL.
                handler.sendEmptyMessageDelayed(3006, 10L);
            }
        });


        mUpgradeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLog.logStageA("FragmentManageSubscription", "regRes", " mUpgradeLayout.onClick ");
                handler.sendEmptyMessageDelayed(3007, 10L);
            }
        });


        // Hides every action row until updatePlanInfo decides which ones apply.
        setLayoutsVisible(false, false, false, false, false, false);
    }

    /**
     * Dispatches on the request id that was given when each call was started. A null response is
     * ignored, and any other response is cast to OpenApiUtils.ApiResponse.
     */
    @Override
    public void onApiResult(int id, Object response)
    {
        AppLog.logStageA("FragmentManageSubscription", "onOpenApiRcv", "-----");

        if (response == null) {
            return;
        }

        OpenApiUtils.ApiResponse apiResponse = (OpenApiUtils.ApiResponse) response;
        AppLog.logStageA("FragmentManageSubscription", "onOpenApiRcv", "--OpenApiHelper.id---" + id);

        // Reply to the subscription query from loadSelectedPlan. On status 200 it stores the list
        // and posts 2904 to render it. On every status the progress dialog is hidden.
        if (id == 1310) {

            if (apiResponse.getStatusCode().intValue() == 200) {
                try {
                    subscriptionList = (ArrayList) apiResponse.getData();
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(2904, 10L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.logStageB("FragmentManageSubscription", "onOpenApiRcv", " get SubscriptionInfo Exception!! ");
                }
            }
            setDialogVisible(false, null);
            return;
        }

        // Reply to cancelSubscription. Status 200 posts 2903 to reload the plan; any other status
        // ends the method without further action.
        if (id == 1311) {
            if (apiResponse.getStatusCode().intValue() == 200) {
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(2903, 10L);
                }
                return;
            }
        } else if (id == 1023) {
            if (apiResponse.getStatusCode().intValue() == 200) {
                openApi.getProductsList("en", 1306);
                return;
            }
            setDialogVisible(false, null);
            AppLog.logStageA("FragmentManageSubscription", "onOpenApiRcv", apiResponse.getStatusCode().toString());
            return;
        } else if (id == 1306) {

            if (apiResponse.getStatusCode().intValue() == 200) {
                List data = (List) apiResponse.getData();
                // The stored CloudNVRDataDef value must be a CloudNvrData. If it is not, no
                // browser opens, but the progress dialog is still hidden.
                Object renewPricingData = getData("CloudNVRDataDef");
                CloudNvrData cloudNvrData = null;
                if (renewPricingData instanceof CloudNvrData) {
                    cloudNvrData = (CloudNvrData) renewPricingData;
                }
                if (cloudNvrData != null) {
                    // currency of the first product, USD if none
                    String strPurUrl = "USD";
                    if (data != null && data.size() > 0) {
                        strPurUrl = ((FormatSpec) data.get(0)).getMeasure();
                    }
                    String strUrl = CloudRecordingUtils.getIntroUrl(cloudNvrData.getWebUrl(), strPurUrl);
                    try {
                        // Failure to start the browser activity is caught and logged, so the
                        // dialog below is still hidden.
                        Intent i = new Intent("android.intent.action.VIEW", Uri.parse(strUrl));
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logStageB("FragmentManageSubscription", "onOpenApiRcv", " start activity Exception!! ");
                    }
                }
                setDialogVisible(false, null);
                return;
            }
            setDialogVisible(false, null);
            AppLog.logStageA("FragmentManageSubscription", "onOpenApiRcv", apiResponse.getStatusCode().toString());
            return;
        } else if (id == 1211) {

            if (apiResponse.getStatusCode().intValue() == 200) {

                // The outer try also covers the cast of the reply data, so a reply of the wrong
                // type is logged and the progress dialog still closes.
                try {
                    Category categoryObj = (Category) apiResponse.getData();
                    Object siteData = getData("CloudNVRDataDef");
                    CloudNvrData cloudNvrData = null;
                    if (siteData instanceof CloudNvrData) {
                        cloudNvrData = (CloudNvrData) siteData;
                    }
                    if (cloudNvrData != null) {
                        String strPurUrl = "USD";
                        if (categoryObj != null) {
                            if (!categoryObj.getColorHex().isEmpty()) {
                                strPurUrl = categoryObj.getColorHex();
                            }
                        }
                        String strUrl = CloudRecordingUtils.getIntroUrl(cloudNvrData.getWebUrl(), strPurUrl);
                        try {
                            Intent i = new Intent("android.intent.action.VIEW", Uri.parse(strUrl));
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.logStageB("FragmentManageSubscription", "onOpenApiRcv", " start activity Exception!! ");
                        }
                    }
                } catch (Exception e) {
                    AppLog.logStageB("FragmentManageSubscription", "onOpenApiRcv", "id_siteInformation Exception:" + e.getMessage());
                }

                setDialogVisible(false, null);
                return;
            }
            setDialogVisible(false, null);
            Log.d(getTag(), apiResponse.getStatusCode().toString());
            return;
        }
    }

    /**
     * Reads the result flags from the BROADCAST_CNVR bundle extra, so data and that bundle must be
     * present. Nothing happens unless the event reports success.
     */
    @Override
    public void onBaseActivityResult(int requestCode, int resultCode, Intent data)
    {
        Bundle bundle = data.getBundleExtra("BROADCAST_CNVR");
        int eventType = bundle.getInt("CNVR_DL_EVENT");
        boolean eventResult = bundle.getBoolean("CNVR_DL_SUCCESS");
        AppLog.logStageA("FragmentManageSubscription", "onBaseActivityResult", "event = " + eventType + "success = " + eventResult);
        if (eventResult) {
            // Events 2 and 3 reload the plan after 500 ms. Event 1 posts 3008, which leaves the
            // screen. Other event types are ignored.
            if ((eventType == 2) || (eventType == 3)) {
                handler.sendEmptyMessageDelayed(2903, 500L);
            } else if (eventType == 1) {
                handler.sendEmptyMessageDelayed(3008, 500L);
            }
        }

    }

    /**
     * Shows the current device's icon, name and id, then queries its subscription under request id
     * 1310. The progress dialog stays up until onApiResult handles that reply.
     */
    private void loadSelectedPlan()
    {
        List devList = getNvrDevices();
        // With no device list there is nothing to query, so the previous display stays as it was.
        if (devList == null) {
            return;
        }

        // The current device index must lie within the device list.
        CloudNvrData.DeviceBinding deviceBinding = (CloudNvrData.DeviceBinding) devList.get(getCurrentNvrDeviceIndex());
        Bitmap bmp = CommonUtils.loadDeviceIcon(getActivity(), deviceBinding.info.getName(), deviceBinding.icon);
        if (bmp != null) {
            planImage.setImageBitmap(bmp);
        }
        planName.setText(deviceBinding.info.getName());
        planDetail.setText(deviceBinding.info.getDeviceId());

        List ids = new ArrayList();
        ids.add(deviceBinding.info.getDeviceId());

        // Creates and registers openApi if this runs before loadData has set it up.
        if (openApi == null) {
            openApi = getDeviceInfo();
            openApi.registerCallback(this);
        }
        setDialogVisible(true, null);
        String currentLang = Locale.getDefault().getLanguage();
        // The id list holds only the selected device, and the query uses the device's default
        // language code.
        mUiTask = openApi.querySubscription(ids, currentLang, 1310);
    }

    /**
     * Static, holding the fragment only through a WeakReference, so messages waiting in the queue
     * do not keep a strong reference to the fragment.
     */
    static class SubscriptionHandler
            extends Handler
    {
        private final WeakReference fragmentRef;

        public SubscriptionHandler(ManageSubscriptionFragment fragment)
        {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // If the fragment has been collected, get() returns null. The first field access then
            // throws, and the catch below absorbs it.
            ManageSubscriptionFragment fragment = (ManageSubscriptionFragment) fragmentRef.get();
            try {
                fragment.lastMessageWhat = msg.what;
                switch (msg.what) {
                    case 3001:
                        fragment.setDialogVisible(true, null);
                        fragment.mUiTask = fragment.openApi.fetchApiToken(fragment.account.getUserId(), 1023, false);
                        break;
                    case 3002:
                        // Code 3002 builds the billing dialog once. Confirming opens a fixed page
                        // in the browser.
                        if (fragment.supportDialog == null) {
                            fragment.supportDialog = fragment.callbackHost.showDialog(fragment.getString(StringRes.dialogCancel),
                                                                                      fragment.getString(StringRes.dialogOk),
                                                                                      fragment.getString(StringRes.billingDialogTitle),
                                                                                      fragment.getString(StringRes.billingDialogMessage), new CustomDialog.DialogActionListener()
                            {

                                @Override
                                public void onItemClick2(AdapterView parent, View view, int i, long id)
                                {
                                }

                                @Override
                                public void onCheckedChange(CompoundButton button, boolean checked)
                                {
                                }

                                @Override
                                public void onViewClick(View view)
                                {
                                    // The dialog is cancelled before the button is checked, so any
                                    // tap closes it. TAG_ID_1701 does nothing more, and
                                    // TAG_ID_1700 runs the action.
                                    fragment.supportDialog.cancel();
                                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1701) {
                                        return;
                                    }
                                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1700) {
                                        String ccclinkUrl = "http://ccc.shareit.com/ccc/index.html?cccid=CCC_ID_PLACEHOLDER&sessionid=SESSION_ID_PLACEHOLDER&random=RANDOM_TOKEN_PLACEHOLDER";
                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(ccclinkUrl));
                                        fragment.startActivity(intent);
                                        return;
                                    }
                                }
                            }, false);
                            fragment.supportDialog.show();
                        } else if (!fragment.supportDialog.isShowing()) {
                            fragment.supportDialog.show();
                        }
                        break;
                    // The plan's name becomes the path segment between /cnvr/ and /change. The
                    // access token and the encoded email follow as query parameters.
                    case 3003: {
                        if (fragment.changePlanDialog == null) {
                            fragment.changePlanDialog = fragment.callbackHost.showDialog(fragment.getString(StringRes.dialogCancel),
                                                                                         fragment.getString(StringRes.dialogOk), fragment.getString(StringRes.changePlanDialogTitle),
                                                                                         fragment.getString(StringRes.changePlanDialogMessage), new CustomDialog.DialogActionListener()
                            {

                                @Override
                                public void onCheckedChange(CompoundButton button, boolean checked)
                                {
                                }

                                @Override
                                public void onItemClick2(AdapterView parent, View view, int i, long id)
                                {
                                }

                                @Override
                                public void onViewClick(View view)
                                {
                                    fragment.changePlanDialog.cancel();
                                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1701) {
                                        return;
                                    }
                                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1700) {
                                        // Built only when confirmed, so it reads the current
                                        // mPlanObj at that moment, not the one present when the
                                        // dialog was first created.
                                        String url
                                                = String.format("https://%s/cnvr/%s/change?access_token=%s&email=%s",
                                                                fragment.account.getSiteHost(),
                                                                fragment.mPlanObj.getName(), fragment.account.getAccessToken(), fragment.strEmail);


                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                        fragment.startActivity(intent);
                                        return;
                                    }
                                }
                            }, false);
                            fragment.changePlanDialog.show();
                        } else if (!fragment.changePlanDialog.isShowing()) {
                            fragment.changePlanDialog.show();
                        }
                    }
                    break;
                    // On confirmation, cancels the plan by name with payment type "cnvr" under
                    // request id 1311. A 200 reply then triggers a reload through 2903.
                    case 3004: {
                        if (fragment.letExpiredDialog == null) {
                            fragment.letExpiredDialog = fragment.callbackHost.showDialog(fragment.getString(StringRes.dialogCancel),
                                                                                         fragment.getString(StringRes.dialogOk), fragment.getString(StringRes.letExpireDialogTitle),
                                                                                         fragment.getString(StringRes.letExpireDialogMessage), new CustomDialog.DialogActionListener()
                            {

                                @Override
                                public void onCheckedChange(CompoundButton button, boolean checked)
                                {
                                }

                                @Override
                                public void onItemClick2(AdapterView parent, View view, int i, long id)
                                {
                                }

                                @Override
                                public void onViewClick(View view)
                                {
                                    fragment.letExpiredDialog.cancel();

                                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1701) {
                                        return;
                                    }
                                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1700) {
                                        String tsId = fragment.mPlanObj.getName();
                                        String paymentType = "cnvr";
                                        fragment.mUiTask = fragment.openApi.cancelSubscription(tsId, paymentType, 1311);
                                        return;
                                    }

                                }
                            }, false);
                            fragment.letExpiredDialog.show();
                        } else if (!fragment.letExpiredDialog.isShowing()) {
                            fragment.letExpiredDialog.show();
                        }
                    }
                    break;
                    // Same URL form as the change dialog, but with /refund after the plan's name.
                    case 3005: {
                        if (fragment.refundDialog == null) {
                            fragment.refundDialog = fragment.callbackHost.showDialog(fragment.getString(StringRes.dialogCancel),
                                                                                     fragment.getString(StringRes.dialogOk), fragment.getString(StringRes.refundDialogTitle),
                                                                                     fragment.getString(StringRes.refundDialogMessage), new CustomDialog.DialogActionListener()
                            {

                                @Override
                                public void onCheckedChange(CompoundButton button, boolean checked)
                                {
                                }

                                @Override
                                public void onItemClick2(AdapterView parent, View view, int i, long id)
                                {
                                }

                                @Override
                                public void onViewClick(View view)
                                {
                                    fragment.refundDialog.cancel();
                                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1701) {
                                        return;
                                    }
                                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1700) {
                                        String strURL
                                                = String.format("https://%s/cnvr/%s/refund?access_token=%s&email=%s",
                                                                fragment.account.getSiteHost(),
                                                                fragment.mPlanObj.getName(), fragment.account.getAccessToken(), fragment.strEmail);


                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(strURL));
                                        fragment.startActivity(intent);
                                        return;
                                    }

                                }
                            }, false);
                            fragment.refundDialog.show();
                        } else if (!fragment.refundDialog.isShowing()) {
                            fragment.refundDialog.show();
                        }
                    }
                    break;
                    // The new-subscription URL has no plan segment, so this works even when no
                    // plan has been loaded.
                    case 3006: {
                        if (fragment.subscribeDialog == null) {
                            fragment.subscribeDialog = fragment.callbackHost.showDialog(fragment.getString(StringRes.dialogCancel),
                                                                                        fragment.getString(StringRes.dialogOk), fragment.getString(StringRes.subscribeDialogTitle),
                                                                                        fragment.getString(StringRes.subscribeDialogMessage), new CustomDialog.DialogActionListener()
                            {

                                @Override
                                public void onCheckedChange(CompoundButton button, boolean checked)
                                {
                                }

                                @Override
                                public void onItemClick2(AdapterView parent, View view, int i, long id)
                                {
                                }

                                @Override
                                public void onViewClick(View view)
                                {
                                    fragment.subscribeDialog.cancel();
                                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1701) {
                                        return;
                                    }
                                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1700) {
                                        String strURL = String.format("https://%s/cnvr/new?access_token=%s&email=%s",
                                                                      fragment.account.getSiteHost(),
                                                                      fragment.account.getAccessToken(), fragment.strEmail);


                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(strURL));
                                        fragment.startActivity(intent);
                                        return;
                                    }

                                }
                            }, false);
                            fragment.subscribeDialog.show();
                        } else if (!fragment.subscribeDialog.isShowing()) {
                            fragment.subscribeDialog.show();
                        }
                    }
                    break;
                    // Builds exactly the same URL as the subscribe dialog. Only the title and
                    // message texts differ.
                    case 3007: {
                        if (fragment.upgradeDialog == null) {
                            fragment.upgradeDialog = fragment.callbackHost.showDialog(fragment.getString(StringRes.dialogCancel),
                                                                                      fragment.getString(StringRes.dialogOk), fragment.getString(StringRes.upgradeDialogTitle),
                                                                                      fragment.getString(StringRes.upgradeDialogMessage), new CustomDialog.DialogActionListener()
                            {

                                @Override
                                public void onCheckedChange(CompoundButton button, boolean checked)
                                {
                                }

                                @Override
                                public void onItemClick2(AdapterView parent, View view, int i, long id)
                                {
                                }

                                @Override
                                public void onViewClick(View view)
                                {
                                    fragment.upgradeDialog.cancel();
                                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1701) {
                                        return;
                                    }
                                    if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_ID_1700) {
                                        String strURL = String.format("https://%s/cnvr/new?access_token=%s&email=%s",
                                                                      fragment.account.getSiteHost(),
                                                                      fragment.account.getAccessToken(), fragment.strEmail);

                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(strURL));
                                        fragment.startActivity(intent);
                                        return;
                                    }

                                }
                            }, false);
                            fragment.upgradeDialog.show();
                        } else if (!fragment.upgradeDialog.isShowing()) {
                            fragment.upgradeDialog.show();
                        }
                    }
                    break;
                    // Code 2903 reloads the selected device's plan, 2904 renders the stored
                    // records, and 3008 leaves the screen.
                    case 2903:
                        fragment.loadSelectedPlan();
                        break;
                    case 2904:
                        fragment.updatePlanInfo();
                        break;
                    case 3008:
                        fragment.scheduleRefresh();
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Chooses a plan, fills the plan text fields, and then picks which action rows to show from
     * the plan's count, level, expiry, active flag and rank.
     */
    private void updatePlanInfo()
    {
        try {

            // use the plan with the highest id
            if (subscriptionList != null) {
                // Ids are compared as longs. For example, ids "7", "12" and "9" select the record
                // with "12". An empty list or a non-numeric id throws and lands in the catch,
                // which logs the failure.
                mPlanObj = (ScheduleRecord) subscriptionList.get(0);
                for (int iIndex = 1; iIndex < subscriptionList.size(); iIndex++) {
                    ScheduleRecord planItem = (ScheduleRecord) subscriptionList.get(iIndex);
                    if (Long.parseLong(planItem.getId()) > Long.parseLong(mPlanObj.getId())) {
                        mPlanObj = planItem;
                    }
                }
            }
            // If subscriptionList is null, the previously chosen plan, if there is one, is shown
            // again.
            if (mPlanObj != null) {
                mPlanObj.getTagInfo();


                String tmpName = mPlanObj.getCode();

                // Level 2 disables the modify row and uses a different status text. Every other
                // level enables the row. Both branches set the same expires-on label.
                int tier = mPlanObj.getLevel();
                if (tier == 2) {
                    planStatusVal1.setText(resources.getString(StringRes.planStatusLevelTwo));
                    String expiresOnLabel = resources.getString(StringRes.expiresOnLabel);
                    planStatusVal3.setText(expiresOnLabel);
                    mModifyPlanLayout.setEnabled(false);

                } else {
                    planStatusVal1.setText(resources.getString(StringRes.planStatusDefault));
                    String expiresOnLabel = resources.getString(StringRes.expiresOnLabel);
                    planStatusVal3.setText(expiresOnLabel);
                    mModifyPlanLayout.setEnabled(true);
                }
                nameText1.setText(tmpName);
                // getUpdatedAt is in seconds and is multiplied by 1000 for milliseconds. For
                // example, 86400 becomes 86,400,000 and is then formatted as MM/dd/yyyy.
                planStatusVal2.setText(dateFormat.format(Long.valueOf(1000L * mPlanObj.getUpdatedAt())));


                int dayFrom = mPlanObj.getCount();
                int iTier = mPlanObj.getLevel();
                long dayTo = mPlanObj.getExpiresAt();
                boolean isActive = mPlanObj.isActive();
                int rank = mPlanObj.getRank();

                // A count of 0 shows only the subscribe row, whatever the level.
                if (dayFrom == 0) {
                    setLayoutsVisible(false, false, false, false, true, false);

                } else if (iTier == 1) {
                    // For level 1, an expiry of 0 shows billing, modify, let-expire and cancel,
                    // and a positive expiry shows billing and cancel. A negative expiry leaves the
                    // rows as they were.
                    if (dayTo == 0L) {
                        setLayoutsVisible(true, true, true, true, false, false);
                    } else if (dayTo > 0L) {
                        setLayoutsVisible(true, false, false, true, false, false);
                    }


                    // These checks run after the expiry checks and replace their result. For
                    // example, level 1 with expiry 5, active and rank 0 ends with only billing and
                    // let-expire visible.
                    if ((isActive) && (rank == 0)) {
                        setLayoutsVisible(true, false, true, false, false, false);
                    }
                    if ((isActive) && (rank > 0)) {
                        setLayoutsVisible(true, true, true, true, false, false);
                    }

                } else if (iTier == 2) {
                    // For level 2, an expiry of 0 shows only the upgrade row, and any other value
                    // shows only the subscribe row.
                    if (dayTo == 0L) {
                        setLayoutsVisible(false, false, false, false, false, true);

                    } else {
                        setLayoutsVisible(false, false, false, false, true, false);
                    }
                } else {
                    // Any level other than 1 or 2 hides every action row.
                    setLayoutsVisible(false, false, false, false, false, false);
                }
            }
            // Returning here means the failure log below is written only after an exception.
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.logStageB("FragmentManageSubscription", "UpdatePlanInfo", " ");
    }

    /**
     * Forwards selector changes to the shared current-device index and schedules a plan reload.
     */
    public class DeviceClickListener
            implements AdapterView.OnItemSelectedListener
    {

        public DeviceClickListener()
        {
        }


        @Override
        public void onItemSelected(AdapterView parent, View view, int pos, long id)
        {
            try {
                // The index is set before 2903 is posted so that loadSelectedPlan reads the new
                // device.
                setCurrentNvrDevice(pos);
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(2903, 10L);
                    return;
                }
            } catch (Exception e) {
                AppLog.logStageB("FragmentManageSubscription", "DeviceClickListener", "DeviceClickListener Exception");
            }
        }


        @Override
        public void onNothingSelected(AdapterView adapterview)
        {
        }
    }

    /**
     * Created with the device's default locale when the fragment is built, and read by
     * updatePlanInfo to format the last update time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());


}
