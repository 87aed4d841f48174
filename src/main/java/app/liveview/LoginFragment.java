/*
 * Drives the login screen. It loads device configuration, restores the saved account and push
 * token, then either resumes a stored session through checkAccount or signs in with the typed
 * email and password through the shared OpenApiHelper controller. Every server reply comes back
 * through onApiResult, which chains the next request from the command code of the reply: password
 * login, device list, user service info, push-token cleanup, promotions, then sub-token retries,
 * ending in enterHome. The fragment, the account and the pending task are the shared state. The
 * callback is registered in bindApiController and onResume and removed in onPause, so replies that
 * arrive while paused are not seen.
 */
package app.liveview;

import app.tracking.Analytics;
import app.analytics.AnalyticsHelper;
import app.session.ImageUtils;
import app.session.LibType;
import loader.PromotionLoader;
import app.session.SessionManager;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.DataManager;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.model.Announcement;
import app.model.DeviceInfo;
import app.model.ItemBatch;
import app.model.ItemQueue;
import app.model.Telemetry;
import app.openapi.AccountServiceBase;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.openapi.UserAccount;
import app.push.PushTokenListener;
import app.push.PushTokenManager;
import app.wifi.WifiUtil;
import app.wizard.QrcodeFragment;
import app.wizard.SelectModelFragment;
import app.wizard.SetupLogger;
import app.wizard.TermsOfUseFragment;
import account.WebPageFragment;
import config.LiteConfig;

import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.lite20.AnnouncementListener;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.lite20.NewsDownloadTask;
import com.drarano.mydlink.lite20.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself with the API controller as the ApiCallback and passes itself to the progress
 * dialog as the TimeoutCallback, so server replies land in onApiResult and a stalled progress
 * dialog ends in onTimeout.
 */
public class LoginFragment extends BottomBarFragment implements ApiCallback, DialogFactory.TimeoutCallback{
    /**
     * Created and initialised in onCreateView from the shared controller and the log directory. It
     * stays null if that setup throws, and onRegisterClick checks for that before resetting it.
     */
    SetupLogger setupLogging;
    private final String logTag7 = "FgmtLoginPort";

    protected View rootView;
    protected EditText emailInput;
    protected EditText passwordInput;
    protected Button loginButton;
    protected TextView forgotPasswordLink;
    protected TextView helpLink;
    protected TextView registerLink;
    protected DialogView progressDialog;
    protected OpenApiHelper openApiController;
    /**
     * Task of the latest password-login, device-list or resend-email request. The login branch of
     * onApiResult drops any reply whose task differs from this one, and onPause cancels it and
     * sets it to null.
     */
    protected AsyncTask pendingTask;
    /**
     * The dialogs are all built once in initViews. Their listeners call back into this fragment,
     * so they assume the fragment is still attached when a button is pressed.
     */
    protected CustomDialog pushDialog;
    protected CustomDialog accountErrorDialog;
    protected CustomDialog passwordErrorDialog;
    protected CustomDialog offlineDialog;
    protected CustomDialog noNetworkDialog;
    protected CustomDialog updateDialog;
    protected CustomDialog registerDialog;
    protected CustomDialog blockedDialog;
    protected CustomDialog upgradeDialog;
    protected CustomDialog upgradeTermsDialog;
    protected CustomDialog announcementDialog;
    /**
     * Loaded from DataManager in onCreateView or CfgLoadTask. It is replaced by the server's
     * UserAccount after a successful password login, and read by the delayed runnables and the
     * sub-token retries.
     */
    protected UserAccount account;
    private NewsDownloadTask announcementTask;

    private SharedPreferences prefs;
    private Context context;
    /**
     * Looked up first in the app's files directory. If it is not there, readCfgData loads it
     * through AnalyticsHelper.readFile.
     */
    private final String cfgFileName = "cfg_devices.json";

    /**
     * While true, checkAccount may start one delayed server sync. Both that sync and a successful
     * device-list reply set it to false, so the sync runs once per fragment instance.
     */
    boolean firstLogin;
    /**
     * Filled in onCreateView from LiteConfig and mirrored into DataManager. termsUrl also becomes
     * the base of the terms page address built after login.
     */
    String termsUrl ="", publishedUrl="", androidUrl="";
    /**
     * Remaining sub-token retries. A successful reply sets it to 0, which also means "done". Trace
     * with every reply failing: reply 1 sees 2, retries and drops to 1; reply 2 sees 1, retries
     * and drops to 0; reply 3 sees 0 and calls enterHome. So at most three replies come before
     * home is entered.
     */
    private int subTokenRetry = 2;

    /**
     * Resets the per-login state: no account yet, no 414 retries used, first login pending, and
     * empty URL strings until onCreateView reads the config.
     */
    public LoginFragment() {
        super();
        account = null;
        listRetryCount = 0;
        firstLogin = true;
        termsUrl ="";
        publishedUrl="";
        androidUrl="";

    }

    /**
     * Returns no bottom-bar config, and createBarConfig below returns no toolbar config. The four
     * button callbacks and onOkClick that follow are left empty, so bar buttons do nothing on this
     * screen.
     */
    @Override
    protected BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    protected ToolbarConfig createBarConfig() {
        return null;
    }

    @Override
    protected void onLeftButtonClick() {

    }

    @Override
    protected void onLeftButtonClick2() {

    }

    @Override
    protected void onRightButtonClick() {

    }

    @Override
    protected void onRightButtonClick2() {

    }

    @Override
    protected void onOkClick() {

    }

    @Override
    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * Must run after bindViews, because it calls loginButton.setOnClickListener and the button is
     * only assigned there. Apart from the click handler it builds every CustomDialog that the
     * login flow later shows.
     */
    protected void initViews() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only input that passes validateInput starts a login. The library type, last
                // action and user mode are reset first. Setting the user mode to -1 rather than 1
                // makes enterHome apply its activation check to this login.
                if (validateInput()) {

                    // Show progress dialog during login operation
                    showProgress();

                    MainActivity.setCurrentLibType(LibType.Lib_None);
                    MainActivity.setLastAction("");
                    SessionManager.setUserMode(-1);
                    startLogin();
                }
            }
        });

        // Adapts the new-user tip to the app edition. The default edition name in the text is
        // replaced when the plus-app flag is set, when the edition stored under id_APPVer is
        // LITE_MOBILCOM, or for one specific package name. An exception leaves the replacements
        // made so far and is only logged.
        String stritem = getString(R.string.new_user_tips);
        // Replace the product name according to the app edition
        try {
            Object obj = getData("id_IsPlusApp");
            if (obj != null && obj instanceof Boolean) {
                boolean b = (Boolean) obj;
                if (b) {
                    stritem = stritem.replace("mydlink Lite", "mydlink+");
                }
            }

            SharedPreferences sharedPref = getActivity().getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE);
            String stOpenappType = sharedPref.getString("id_APPVer", "");
            if (stOpenappType.equals(OpenApiHelper.AppEdition.LITE_MOBILCOM.name())) {
                stritem = stritem.replace("mydlink Lite", getString(R.string.mydlinkwisdom_lite));
            }

            if (getActivity().getPackageName().equalsIgnoreCase("com.drarano.mydlinkbaby")) {
                stritem = stritem.replace("mydlink Lite", getString(R.string.mydlink_baby));
            }
        } catch (Exception e) {
            e.printStackTrace();
            TunnelSettings.logStageB(logTag7,"initViews", "replace string exception ");
        }

        // Asks about push notifications. Button 1 saves openState=true both in the push
        // preferences and in SessionManager, and button 2 only closes the dialog. Both paths then
        // call checkAccount, so login goes on whatever the choice. openState later decides whether
        // the device-list reply asks for user service info or for promotions.
        pushDialog = ((HostActivity) getActivity()).createTwoButtonDialog(getString(R.string.push_title),
                getString(R.string.push_messages), getString(R.string.push_question_again), stritem, new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.button_2) {
                            pushDialog.dismiss();
                        } else if (v.getId() == R.id.button_1) {
                            Context context = LoginFragment.this.getActivity();

                            SharedPreferences sharedPref = context.getSharedPreferences("mydlink_fcm",
                                    Context.MODE_PRIVATE);
                            sharedPref.edit().putBoolean("openState", true).commit();
                            SessionManager.setOpenState(true);

                            pushDialog.dismiss();
                        }
                        checkAccount();
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }
                }, false);

        // This dialog and the other one-button dialogs built below (password error, offline,
        // register, update, blocked, announcement) only cancel themselves on button 1. Each one is
        // shown by a different branch of the login flow.
        accountErrorDialog = ((HostActivity) getActivity()).createOneButtonDialog(getString(R.string.menu_item_internet),
                getString(R.string.account_prompt), getString(R.string.menu_item_renew), new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.button_1) {
                            accountErrorDialog.cancel();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }
                }, false);

        passwordErrorDialog = ((HostActivity) getActivity()).createOneButtonDialog(getString(R.string.menu_item_internet),
                getString(R.string.account_prompt), getString(R.string.logininvalidfeedback), new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.button_1) {
                            passwordErrorDialog.cancel();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }
                }, false);

        offlineDialog = ((HostActivity) getActivity()).createOneButtonDialog(getString(R.string.menu_item_internet),
                getString(R.string.app_offline), getString(R.string.network_unavailable), new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.button_1) {
                            offlineDialog.cancel();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }
                }, false);

        // Shown when the account needs activation. Button 1 asks for the email to be resent
        // through requestUserData, and either button closes the progress dialog. onApiResult has
        // no branch for command code 1001, so the resend reply is not acted on here.
        noNetworkDialog = ((HostActivity) getActivity()).createTwoButtonDialog(getString(R.string.menu_item_internet),
                getString(R.string.activate_title), getString(R.string.back_to_home), getString(R.string.resend),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        noNetworkDialog.cancel();
                        if (v.getId() == R.id.button_2) {
                        } else if (v.getId() == R.id.button_1) {
                            requestUserData();
                        }
                        LoginFragment.this.dismissProgress();
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }
                }, false);

        // Shown when the email is not verified. Like the dialog above, button 1 resends the email,
        // but every button press then goes on to showMasterDetail. The user reaches the main
        // screen either way.
        upgradeTermsDialog = ((HostActivity) getActivity()).createTwoButtonDialog(getString(R.string.menu_item_internet),
                getString(R.string.activate_title), getString(R.string.text_no_reset_pwd), getString(R.string.text_yes_reset_pwd),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        upgradeTermsDialog.cancel();
                        if (v.getId() == R.id.button_2) {
                        } else if (v.getId() == R.id.button_1) {
                            requestUserData();
                        }
                        LoginFragment.this.dismissProgress();
                        showMasterDetail();
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }
                }, false);
        registerDialog = ((HostActivity) getActivity()).createOneButtonDialog(getString(R.string.menu_item_internet),
                getString(R.string.connect_router_hint), getString(R.string.got_it), new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.button_1) {
                            registerDialog.cancel();
                        }
                    }
                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }
                }, false);

        updateDialog = ((HostActivity) getActivity()).createOneButtonDialog(getString(R.string.menu_item_internet),
                getString(R.string.update_messages), getString(R.string.update_messages), new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.button_1) {
                            updateDialog.cancel();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }
                }, false);

        blockedDialog = ((HostActivity) getActivity()).createOneButtonDialog(getString(R.string.menu_item_internet),
                getString(R.string.blocked_messages), getString(R.string.cancel_create), new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.button_1) {
                            blockedDialog.cancel();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }
                }, false);

        // Buttons here are told apart by their Integer tag rather than by view id, and the cast
        // unboxes that tag. TAG_ID_1700 opens the store page with ACTION_VIEW. TAG_ID_1701 only
        // closes the dialog.
        upgradeDialog = ((HostActivity) getActivity()).createTwoButtonDialog(getString(R.string.menu_item_maintaining),
                getString(R.string.maintain_messages), getString(R.string.btn_upgrade), getString(R.string.cancel_delete),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        upgradeDialog.cancel();
                        if ((int) v.getTag() == CustomDialog.TAG_ID_1701) {
                        } else if ((int) v.getTag() == CustomDialog.TAG_ID_1700) {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.drarano.mydlinkunified"));
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }
                }, false);

        announcementDialog = ((HostActivity) getActivity()).createOneButtonDialog(getString(R.string.menu_item_internet),
                getString(R.string.announcement_messages), getString(R.string.okbtn), new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.button_1) {
                            announcementDialog.cancel();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }
                }, false);

    }

    /**
     * Central dispatcher for every controller reply. The command code is read from getErrorCode
     * and picks a branch; getStatusCode gives the outcome, with 200 as success. The command codes
     * are local constants, so they must match the codes passed to the controller calls in
     * startLogin, syncPushToken, bindApiController's callers and onCreateView. Any exception is
     * only logged, which can leave the progress dialog open until its timeout.
     */
    @Override
    public void onApiResult(int cmdCode, Object data) {
        int nGetTokenByUserPwd = 1019;
        int nGetPushTokenByUserPwd = 1007;
        int nUpdatePushToken = 1061;
        int nUpdatePromotion = 1016;
        int nGetPromotion = 1213;
        int nUpdateFcmToken = 1060;
        int nGetUserServiceInfo = 1204;
        int nCmd_GetSubTokenByAuthCode = 1214;


        try {
            // The current field contents. Only the login-success branch uses them, to save the
            // credentials and to overwrite the fields of the returned account.
            String stEmail = emailInput.getText().toString();
            String stPwd = passwordInput.getText().toString();

            OpenApiUtils.ApiResponse cmdRet = (OpenApiUtils.ApiResponse) data;
            // Status 533 on any command shows the announcement and the blocked dialog and stops
            // handling. If blockedDialog has not been built, handling falls through to the command
            // branches.
            if ((cmdRet != null) && ((int) cmdRet.getStatusCode() == 533)) {
                LiteUtils.showAnnouncement(getDataManager(), getActivity());
                if (blockedDialog != null) {
                    dismissProgress();
                    blockedDialog.show();
                    return;
                }
            }

            if (cmdRet.getErrorCode() == nGetTokenByUserPwd) {
                // Drops login replies that do not belong to the current request. This happens
                // after onPause has nulled pendingTask, or when a newer startLogin has replaced
                // it.
                if (pendingTask == null || !pendingTask.equals(cmdRet.getTask())) {
                    return;
                }

                pendingTask = null;
                // On success the credentials are saved, the account is adopted and cached, the
                // terms URLs are set and the announcement and promotion loads start. The remaining
                // checks wait 2000 ms on a Handler.
                if (cmdRet.getStatusCode() == 200) {
                    // Save account into DataManager
                    DataManager dataManager = getDataManager();
                    dataManager.saveAccount(context, stEmail);
                    dataManager = getDataManager();
                    dataManager.savePassword(getActivity(), stPwd);


                    // The server's account object replaces the cached one. Its email, login name
                    // and password are overwritten with what the user typed.
                    account = (UserAccount) cmdRet.getData();
                    account.setEmail(stEmail);
                    account.setLoginName(stEmail);
                    account.setPassword(stPwd);

                    DeviceUtils.saveUserData(getActivity(), getDataManager(), account);

                    // Setup terms urls
                    loadTermsUrls(account);

                    loadAnnouncement();
                    preloadPromotion();
                    // After the delay, an inactive account stops at noNetworkDialog and an
                    // unverified email stops at upgradeTermsDialog. Otherwise syncPushToken starts
                    // the device-list step, and a terms status of 0 also opens the terms page.
                    // Both go ahead together.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Not activated
                            if (account.needsActivation()) {
                                noNetworkDialog.show();
                                return;
                            }

                            // Email not verified
                            if (!account.isEmailVerified()) {
                                upgradeTermsDialog.show();
                                return;
                            }

                            syncPushToken();

                            if (account.getTermsStatus() == 0) {
                                Bundle bundleTerms = new Bundle();

                                Object ipLibdata = DeviceUtils.createRequest(
                                        getActivity(),
                                        null,
                                        (OpenApiHelper) getData("id_openapi_ctrl"),
                                        false
                                );
                                setData("WizardLIBDataDef", ipLibdata);
                                // Builds the terms page address as termsUrl plus a lang query. For
                                // example, termsUrl "T" and locale tag "x" give "T?lang=x". The
                                // wizard request stored just above is there for the terms flow to
                                // use.
                                bundleTerms.putString("WebKey", termsUrl + "?lang=" + com.drarano.mydlink.common.DeviceUtils.getLocaleTag());
                                Fragment fragment = new TermsOfUseFragment();
                                ((TermsOfUseFragment) fragment).setListener(createTermsListener());
                                fragment.setArguments(bundleTerms);
                                openFragment(fragment, "Wizard_TermsOfUse");
                            }
                        }
                    }, 2000);
                } else if (cmdRet.getStatusCode() == 101) {
                    TunnelSettings.logStageA(logTag7, "onOpenApiRcv", "cmd=id_getTokenByUserPwd, errcode=" + cmdRet.getStatusCode());
                    clearAccountData();
                    dismissProgress();
                    passwordErrorDialog.show();
                } else if (cmdRet.getStatusCode() == 413) {
                    dismissProgress();
                    accountErrorDialog.show();
                    clearAccountData();
                } else if (cmdRet.getStatusCode() == 431) {
                    showUpgradeDialog();
                    return;
                } else {
                    TunnelSettings.logStageA(logTag7, "onOpenApiRcv", "cmd=id_getTokenByUserPwd, errcode=" + cmdRet.getStatusCode());
                    scheduleAnnouncement();
                }

            } else if (cmdRet.getErrorCode() == nGetPushTokenByUserPwd) {
                if (pendingTask.equals(cmdRet.getTask())) {
                    pendingTask = null;
                    if (cmdRet.getStatusCode() == 200) {
                        firstLogin = false;
                        SharedPreferences sharedPref = getActivity().getSharedPreferences("mydlink_fcm",
                                Context.MODE_PRIVATE);
                        boolean openState = sharedPref.getBoolean("openState", false);
                        SessionManager.setOpenState(openState);
                        if (openState) {
                            openApiController.getUserService(nGetUserServiceInfo);
                        } else {
                            openApiController.getPromotion(nGetPromotion);
                        }

                    } else if (cmdRet.getStatusCode() == 431) {
                        showUpgradeDialog();
                        return;
                    } else if (cmdRet.getStatusCode() == 413) {
                        dismissProgress();
                        accountErrorDialog.show();
                        clearAccountData();
                    } else if (cmdRet.getStatusCode() == 414) {
                        if (listRetryCount < 1) {
                            startLogin();
                            listRetryCount++;
                        } else {
                            dismissProgress();
                            clearAccountData();
                            accountErrorDialog.show();
                            listRetryCount = 0;
                        }
                    } else {
                        TunnelSettings.logStageA(logTag7, "onOpenApiRcv", "cmd=id_getDeviceList, errcode=" + cmdRet.getStatusCode());
                        scheduleAnnouncement();
                    }
                }
            } else if (cmdRet.getErrorCode() == nGetUserServiceInfo) {
                ItemQueue itemQueue = null;
                if (cmdRet.getStatusCode() == 200) {
                    itemQueue = (ItemQueue) cmdRet.getData();
                    setData("id_userServiceInfo", itemQueue);
                } else if (cmdRet.getStatusCode() == 431) {
                    showUpgradeDialog();
                    return;
                }

                // Get saved push token and current push token
                SharedPreferences sharedPref = getActivity().getSharedPreferences("mydlink_fcm",
                        Context.MODE_PRIVATE);
                boolean bRemoveOldToken = sharedPref.getBoolean("remove_old_token", false);
                String stSavedOldToken = sharedPref.getString("fcm_token", "");
                String stCurrentToken = PushTokenManager.getInstance().getToken();

                // Picks the token sent with any cleanup. A non-empty saved token is used when the
                // current token is empty or the two are equal. Examples: saved "A", current ""
                // gives "A"; saved "A", current "B" keeps "B"; saved "" keeps the current token.
                if ((stSavedOldToken.isEmpty() || stCurrentToken.isEmpty() || stSavedOldToken.equals(stCurrentToken))
                        && !stSavedOldToken.equals("")) {
                    stCurrentToken = stSavedOldToken;
                }
                // Remove Old push token from server if needed
                if (bRemoveOldToken && itemQueue != null) {
                    // Get session Id of old token
                    List<Telemetry.Session> listSession = new ArrayList<Telemetry.Session>();
                    final List<ItemBatch<Telemetry>> listItemBatch;
                    // Filter out sessions of this phone
                    listItemBatch = itemQueue.getPending();
                    for (ItemBatch<Telemetry> it : listItemBatch) {
                        for (Telemetry t : it.getItems()) {
                            Telemetry.Session session = t.session;
                            if (session.getToken().equals(stSavedOldToken)) {
                                listSession.add(session);
                            }
                        }
                    }
                    // The current token is saved before the decision, so the next syncPushToken
                    // compares against it and clears the remove flag unless the token changes
                    // again.
                    sharedPref.edit().putString("fcm_token", PushTokenManager.getInstance().getToken()).commit();
                    // No old token exists on server or APP get old-token never
                    if (listSession.size() == 0) {
                        // Need update promotion
                        openApiController.getPromotion(nGetPromotion);
                        return;
                    }

                    // Builds one DeviceInfo for each matching session. The sequence goes into
                    // setScreenDensity, the session id into setModel and the chosen token into
                    // setOsVersion. The update reply, code 1061, leads to the promotion request in
                    // the next branch.
                    List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
                    for (Telemetry.Session session : listSession) {
                        DeviceInfo deviceInfo = new DeviceInfo();
                        deviceInfo.setScreenDensity(session.getSequence());
                        deviceInfo.setModel(session.getSessionId());
                        deviceInfo.setOsVersion(stCurrentToken);
                        deviceInfo.setPlatform("android");
                        deviceInfoList.add(deviceInfo);
                    }

                    // Remove servers session of old tokens
                    openApiController.updatePushNotify(deviceInfoList, nUpdatePushToken);
                    return;
                }

                sharedPref.edit().putString("fcm_token", PushTokenManager.getInstance().getToken()).commit();
                openApiController.getPromotion(nGetPromotion);
            } else if (cmdRet.getErrorCode() == nUpdatePromotion || cmdRet.getErrorCode() == nUpdatePushToken) {
                openApiController.getPromotion(nGetPromotion);
            } else if (cmdRet.getErrorCode() == nUpdateFcmToken) {
                try {
                    if (cmdRet.getStatusCode() == 200) {
                        HostActivity hostActivity = (HostActivity) getActivity();
                        DataManager dataManager   = hostActivity.getDataManager();

                        Object temp = LiteConfig.getSettings().urls.get("tos");
                        Object temp_policy_url = LiteConfig.getSettings().urls.get("privacy");

                        if(temp != null)
                            dataManager.putValue("GDPR_Tos_Url"   , (String) temp);
                        if(temp_policy_url != null)
                            dataManager.putValue("GDPR_Policy_url", (String) temp_policy_url);
                        String siteName = "" ;
                        siteName = (String)cmdRet.getData();
                        if(siteName.toLowerCase().contains("cn")) {
                            temp = LiteConfig.getSettings().urls.get("tos_cn");
                            temp_policy_url = LiteConfig.getSettings().urls.get("privacy_cn");
                            dataManager.putValue("GDPR_Tos_Url"   , (String) temp);
                            dataManager.putValue("GDPR_Policy_url", (String) temp_policy_url);
                        }
                    }
                    else if(cmdRet.getStatusCode() == 431){
                        if (getActivity().getPackageName().compareToIgnoreCase("com.drarano.mydlinkbaby") == 0){
                        }else{
                            showUpgradeDialog();
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (cmdRet.getErrorCode() == nGetPromotion) {
                if (cmdRet.getStatusCode() == 200) {
                    String promotionPath = context.getFilesDir().getPath() + "/Promotion";
                    deleteRecursive(new File(promotionPath));
                    ensureDirectory(promotionPath);

                    List<Announcement> promotions = (List<Announcement>) cmdRet.getData();
                    Collections.sort(promotions, new Comparator<Announcement>() {
                        @Override
                        public int compare(Announcement announcement, Announcement t1) {

                            return (int) t1.getStartedAt() - (int) announcement.getStartedAt();

                        }
                    });

                    // Update session manager promotions
                    SessionManager.setPromotions(promotions);
                    String title;
                    for (int i = 0; i < promotions.size(); i++) {
                        title = promotions.get(i).getTitle();

                        ImageUtils imageUtils = new ImageUtils(context, title, promotions.get(i));
                        imageUtils.execute();
                    }


                }
                // Runs for every promotion status, so a failed promotion request does not stop the
                // flow. After 2000 ms it requests the sub token from the account's auth code and
                // site.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openApiController.loginWithAuthCode(
                                account.getAuthCode(),
                                account.getSite(),
                                nCmd_GetSubTokenByAuthCode);
                    }
                }, 2000);
            } else if (cmdRet.getErrorCode() == nCmd_GetSubTokenByAuthCode) {

                // A valid result is stored in SessionManager, with the account's site passed to
                // setSubAccessToken, and sets subTokenRetry to 0. Failed or empty replies use up
                // retries as traced at the field, and the last one enters home anyway.
                if (cmdRet.getStatusCode() == 200) {
                    Object temp = cmdRet.getData();

                    if (cmdRet.getData() != null && temp instanceof OpenApiUtils.SubAccessTokenResult) {
                        OpenApiUtils.SubAccessTokenResult subAccessTokenResult = (OpenApiUtils.SubAccessTokenResult) temp;
                        subAccessTokenResult.setSubAccessToken(account.getSite());
                        SessionManager.setSubTokenResult(subAccessTokenResult);
                        subTokenRetry = 0;
                    }
                }

                if (subTokenRetry == 0) {
                    enterHome();
                } else {
                    TunnelSettings.logStageB(logTag7, "onOpenApiRcv", "nSubTokenRetry=" + subTokenRetry);

                    openApiController.loginWithAuthCode(
                            account.getAuthCode(),
                            account.getSite(),
                            nCmd_GetSubTokenByAuthCode);
                    subTokenRetry--;
                }
            }
        } catch (Exception e) {
            TunnelSettings.logStageB(logTag7, "onOpenApiRcv", "onOpenApiRcv Exception");
        }
    }

    /**
     * Must run before initViews and before any showProgress call, because it assigns the login
     * button and the progress dialog. It also wires the show/hide toggle on the password field and
     * the two clickable links.
     */
    protected void bindViews() {
        emailInput = (EditText) rootView.findViewById(R.id.account_input);
        passwordInput = (EditText) rootView.findViewById(R.id.password_input);


        // Handles taps on the right-hand compound drawable, which is index 2 in the left, top,
        // right, bottom order. Only ACTION_UP inside that icon's area counts: with width 600,
        // right padding 20 and an icon 48 wide, x must be above 532. The visibility state lives in
        // the listener, and returning false lets the field still handle the touch for focus and
        // cursor.
        passwordInput.setOnTouchListener(new View.OnTouchListener() {
            boolean mPwdVisible = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Drawable drawable = passwordInput.getCompoundDrawables()[2];
                if (drawable == null) {
                    return false;
                }

                // Only handle the release event
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                if (event.getX() > passwordInput.getWidth() - passwordInput.getPaddingRight()
                        - drawable.getIntrinsicWidth()) {
                    if (mPwdVisible) {
                        passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.pw_eye,
                                0);
                        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                        mPwdVisible = false;
                    } else {
                        passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.pw_eye_open,
                                0);
                        // A null transformation method shows the password as plain text. The
                        // branch above restores a PasswordTransformationMethod to mask it again.
                        passwordInput.setTransformationMethod(null);
                        mPwdVisible = true;
                    }
                }

                return false;
            }
        });


        loginButton = (Button) rootView.findViewById(R.id.btn_login);


        forgotPasswordLink = (TextView) rootView.findViewById(R.id.forgot_password);
        String text = getActivity().getString(R.string.forgot_password);
        SpannableString ss = new SpannableString(text);

        // The span covers the whole string, so any tap on the text opens the forgot-password page.
        // ClickableSpan only gets clicks once the LinkMovementMethod set below is in place.
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                onForgotPasswordClick();
            }
        }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // make the text clickable by setting a MovementMethod:
        forgotPasswordLink.setText(ss);
        forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());


        helpLink = (TextView) rootView.findViewById(R.id.login_help);
        helpLink.setVisibility(View.GONE);

        registerLink = (TextView) rootView.findViewById(R.id.login_register);
        text = getActivity().getString(R.string.txt_createaccount);
        ss = new SpannableString(text);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                onRegisterClick();
            }
        }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // make the text clickable by setting a MovementMethod:
        registerLink.setText(ss);
        registerLink.setMovementMethod(LinkMovementMethod.getInstance());

        // The 120000 ms timeout calls onTimeout.
        progressDialog = ((HostActivity) getActivity()).createTimeoutDialog(getString(R.string.wizard_process), 120000, this);

        // The resource flags hide these links as INVISIBLE, so they keep their layout space, while
        // helpLink above is always GONE.
        if (getResources().getBoolean(R.bool.hide_true_login_account)) {
            forgotPasswordLink.setVisibility(View.INVISIBLE);
        }

        if (getResources().getBoolean(R.bool.hide_true_create_account)) {
            registerLink.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    /**
     * Needs some network connection, otherwise it shows a toast. The progress dialog is shown and
     * dismissed around a synchronous fragment transaction, so it only flashes. A failure to open
     * the page is logged and the progress dialog is still dismissed.
     */
    protected void onForgotPasswordClick() {
        if (WifiUtil.isNetworkAvailable(getActivity())) {
            showProgress();
            try {
                Bundle bundle = new Bundle();
                bundle.putString("WebKey", "WebForgotPW");
                Fragment fragment = new WebPageFragment();
                fragment.setArguments(bundle);
                openFragment(fragment, "WebPage");
            } catch (Exception e) {
                TunnelSettings.logStageB(logTag7, "onForgotPasswordClick", "onForgotPasswordClick exception");
            }
            dismissProgress();
            return;
        }
        Toast.makeText(getActivity(), getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores a fresh wizard request, then needs Wi-Fi with an IP address. Without it,
     * registerDialog is shown instead. Setup logs 3 and 4 are cleared and the session is marked
     * logged out with user mode 1, which makes enterHome skip its activation check. One package
     * goes to model selection, every other one to the QR-code reminder.
     */
    protected void onRegisterClick() {
        setData("WizardLIBDataDef", DeviceUtils.createRequest(getActivity(), null, (OpenApiHelper) getData("id_openapi_ctrl"), false));
        Analytics.getInstance(getActivity());
        if (WifiUtil.isWifiConnectedWithIp(getActivity())) {
            SetupLogger logger = setupLogging;
            if (logger != null) {
                logger.reset();
                setupLogging.clearLog(3);
                setupLogging.clearLog(4);
            }
            SessionManager.setLoggedIn(false);
            SessionManager.setUserMode(1);
            if (prefs != null)
                prefs.edit().putBoolean("notification_show", true).commit();
            Analytics.getInstance(getActivity()).sendEvent("Launch", "Enter_New_User_Link", "Enter_New_User_Link", 1L);
            if (getActivity().getPackageName().equalsIgnoreCase("com.drarano.mydlinkbaby")) {
                Fragment fragment = new SelectModelFragment();
                fragment.setArguments(DeviceUtils.createWizardArgs(getDataManager()));
                openFragment(fragment, "Wizard_SelectDeviceModel");
                return;
            }
            openFragment(new QrcodeFragment(), "Wizard_QrcodeReminding");
            return;
        }
        registerDialog.show();
    }

    //================================================================================
    private class CfgLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            String stCfgDevices = readCfgData();
            LiteConfig.getInstance().load(stCfgDevices);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            try {
                super.onPostExecute(o);
                progressDialog.dismiss();
                account = DeviceUtils.getUserData(getActivity(), getDataManager());
                bindApiController();

                initPushNotification(PushTokenManager.getInstance().getToken());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }//--------------------------------------------------------------------------------
    /**
     * Used as the fallback when checkAccount throws. It refills the fields from the saved
     * credentials when the saved email contains "@". It then always shows progress and starts a
     * password login with whatever the fields hold.
     */
    void autoFillAccount() {
        String stEmail = getDataManager().getSavedAccount(context);
        String stPwd = getDataManager().getSavedPassword(context);

        // Auto fill email input
        if (stEmail != null && stEmail.contains("@")) {
            // Auto fill password
            if (stPwd != null || !stPwd.equals("")) {
                emailInput.setText(stEmail);
                passwordInput.setText(stPwd);
            }
        }

        // Open progress dialog
        showProgress();

        startLogin();
    }

    //--------------------------------------------------------------------------------
    void checkAccount() {
        try {
            if (account != null) {
                // Get auth code
                String stAuthCode = account.getAuthCode();

                // Email status
                String stEmail = "";
                // The saved email is used when the account's email has no "@". The saved password
                // is used only when the email is valid and the account's password is empty.
                if (!account.getEmail().contains("@"))
                    stEmail = getDataManager().getSavedAccount(context);
                else
                    stEmail = account.getEmail();

                // Password status
                String stPwd = account.getPassword();
                if (stEmail != null && stEmail.contains("@")) {
                    if (stPwd.equals(""))
                        stPwd = getDataManager().getSavedPassword(context);
                }

                // Set email and password
                emailInput.setText(stEmail);
                passwordInput.setText(stPwd);

                // Save updated account to cache
                DeviceUtils.saveUserData(getActivity(), getDataManager(), account);

                // Setup terms urls
                loadTermsUrls(account);

                // Auth code validation
                if (stAuthCode != null && !stAuthCode.isEmpty()) {
                    // Update controller account
                    openApiController.setAccount(account);

                    loadAnnouncement();
                    preloadPromotion();
                    // A pending maintenance action is used up here. The action is cleared and no
                    // sync starts on this call.
                    if (MainActivity.getLastAction().equals("id_maintenance")) {
                        MainActivity.setLastAction("");
                        return;
                    }
                    // And then login API server
                    if (firstLogin && !stEmail.isEmpty()) {
                        firstLogin = false;

                        // Account information is displayed after update account done
                        showProgress();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (account != null && !account.isEmailVerified()) {
                                    startLogin();
                                } else {
                                    syncPushToken();
                                }
                            }
                        }, 2000);
                    }
                }
            }

        } catch (Exception e) {
            TunnelSettings.logStageB(logTag7, "checkAccount", "checkAccount exception");
            autoFillAccount();
            e.printStackTrace();
        }
    }
    //******************************************************************************
    //* Methods
    //******************************************************************************

    /**
     * Synchronize push token with server
     */
    private void syncPushToken() {
        // Load saved push token from preferences
        SharedPreferences sharedPref = context.getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String stSavedToken = sharedPref.getString("fcm_token", "");
        String stCurrentToken = PushTokenManager.getInstance().getToken();

        // Check if old token need remove from server later
        if (!stSavedToken.equals(stCurrentToken) && !stCurrentToken.isEmpty() && !stSavedToken.isEmpty()) {
            editor.putBoolean("remove_old_token", true).commit();
        } else {
            editor.putBoolean("remove_old_token", false).commit();
        }

        int nGetPushTokenByUserPwd = 1007;
        pendingTask = openApiController.getDeviceList(nGetPushTokenByUserPwd);
    }

    /**
     * Validate user input
     */
    private boolean validateInput() {
        Integer nMINChar = 6;
        Integer nMAXChar = 30;
        String stAccount = emailInput.getText().toString();
        String stPassword = passwordInput.getText().toString();
        if (stAccount.equals("")) {
            emailInput.setError(getResources().getString(R.string.email_registry));
            return false;
        }

        stAccount = trimSpaces(stAccount);
        emailInput.setText(stAccount);

        // The email is lowercased before matching, so the a-z classes also accept upper-case
        // input. The field itself keeps the original case.
        String regEx = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9\n](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
        if (!matchesRegex(regEx, stAccount.toLowerCase())) {
            emailInput.setError(getResources().getString(R.string.email_registry));
            return false;
        }

        if (stPassword.equals("")) {
            passwordInput.setError(getResources().getString(R.string.password_registry));
            return false;
        }

        String sCharTerm2 = "^[\\x21-\\x7E]{"+nMINChar+","+nMAXChar+"}$";
        regEx = sCharTerm2;
        // The message depends on why the password failed. "abc" fails on length and gets
        // passerror. "abc def" has a valid length but contains a space and gets password_registry.
        if (!matchesRegex(regEx, stPassword)) {
            if (stPassword.length() < nMINChar || stPassword.length() > nMAXChar)
                passwordInput.setError(getResources().getString(R.string.passerror));
            else
                passwordInput.setError(getResources().getString(R.string.password_registry));
            return false;
        }

        return true;
    }// end of validateInput function

    /**
     * Reads the list stored under key + ".app_type". Returns true only when the list has an entry
     * equal to "android", ignoring case, and some entry contains term. For example,
     * ["android","lite"] with "lite" gives true and ["ios","lite"] gives false. A missing list or
     * a cast failure gives false.
     */
    private boolean hasAppType(String key, String term) {
        boolean bFound = false;
        try {
            List<String> subStringList = new ArrayList();
            LiteConfig.getInstance();
            String extFind = key + ".app_type";
            subStringList = (ArrayList<String>) LiteConfig.getExtra(extFind);

            if (subStringList != null && subStringList.size() > 0) {
                for (String s : subStringList) {
                    if (s.equalsIgnoreCase("android")) {
                        for (String str : subStringList) {
                            if (str.contains(term)) {
                                bFound = true;
                                break;
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bFound;
    }

    /**
     * Reads the list stored under key + ".site". Returns true when userSite contains any listed
     * entry as a substring; for example, site "abc.cn" matches ["cn"]. A missing list gives false,
     * and an exception, including a null userSite, is caught and gives false.
     */
    private boolean matchesSite(String key, String userSite) {
        boolean bMatch = false;
        try {
            List<String> subStringList = new ArrayList();
            LiteConfig.getInstance();
            String extFind = key + ".site";
            subStringList = (ArrayList<String>) LiteConfig.getExtra(extFind);

            if (subStringList != null && subStringList.size() > 0) {
                for (String s : subStringList) {
                    if (userSite.contains(s)) {
                        bMatch = true;
                        break;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bMatch;
    }

    /**
     * Uses matches(), so the whole value must fit the pattern rather than just part of it. A null
     * pattern or value gives false, and the pattern is compiled again on every call.
     */
    private boolean matchesRegex(String patternStr, String value) {
        boolean bRet = false;
        if (patternStr == null || value == null)
            return bRet;

        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(value);
        bRet = matcher.matches();
        return bRet;
    }

    /**
     * Blanks the auth code and identity on the controller's shared account and removes the cached
     * user data, so the next launch has no session to resume. Exceptions are only printed.
     */
    private void clearAccountData() {
        try {
            OpenApiHelper controller = (OpenApiHelper) getData("id_openapi_ctrl");
            if (controller.getAccount().getAuthCode() != null)
                controller.getAccount().setAuthCode("");
            if (controller.getAccount() != null) {
                controller.getAccount().setEmail("");
                controller.getAccount().setLoginName("");
                controller.getAccount().setPassword(null);
            }
            DataManager dataManager = getDataManager();
            dataManager.removeValue(getActivity(), "id_user_data");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only on API 26 and later. Creates the push and recording notification channels from string
     * resources, then deletes the channels with the fixed ids notify_channel_id and
     * record_channel_id. A failed delete is only printed.
     */
    private void createNotificationChannels() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Create channel to show notifications.
            String channelId = getString(R.string.notify_push_channel_id);
            String channelName = getString(R.string.notify_push_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(getString(R.string.notify_push_channel_descrip));

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            try {
                notificationManager.deleteNotificationChannel("notify_channel_id");
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            //--------------------------------------------------------------------
            channelId = getString(R.string.push_record_notify_title);
            channelName = getString(R.string.push_record_notify_description);
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(getString(R.string.push_record_notify_channel_descrip));

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            try {
                notificationManager.deleteNotificationChannel("record_channel_id");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Creates only the last path segment. It is used right after deleteRecursive, so the folder
     * normally does not exist yet.
     */
    private void ensureDirectory(String path) {
        File folder = new File(path);

        if (!folder.exists() || folder.isFile()) {
            folder.mkdir();
        }
    }

    /**
     * Deletes depth-first, children before their parent directory. Any exception, for example when
     * a directory listing fails, is printed and ends that level of the walk.
     */
    private void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            fileOrDirectory.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the verification email to be resent with the account's site and auth code. It does
     * nothing without an account and replaces pendingTask.
     */
    private void requestUserData() {
        int nResendEmail = 1001;
        if (account != null) {
            pendingTask = openApiController.resendEmail(account.getSite(), account.getAuthCode(), nResendEmail);
        }
    }

    void showPushDialog() {
        if (pushDialog != null && !pushDialog.isShowing()) {
            pushDialog.show();
        }
    }

    /**
     * Expects bindViews to have created progressDialog. Showing is skipped when the dialog is
     * already visible, so repeated calls do not stack.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Closes the progress dialog before offering the upgrade. Nothing happens if initViews has not
     * built the dialog.
     */
    private void showUpgradeDialog() {
        if (upgradeDialog != null) {
            dismissProgress();
            if (!upgradeDialog.isShowing()) {
                upgradeDialog.show();
            }
        }
    }

    private String trimSpaces(String accountText) {
        if (accountText == null)
            return "";
        String filteredStr = accountText;
        try {
            int s = 0;
            int e = accountText.length() - 1;
            for (int i = 0; i < accountText.length(); i++) {
                char c = accountText.charAt(i);
                if (c != ' ') {
                    s = i;
                    break;
                }
            }

            for (int i = accountText.length() - 1; i >= 0; i--) {
                char c = accountText.charAt(i);
                if (c != ' ') {
                    e = i;
                    break;
                }
            }

            filteredStr = accountText.substring(s, e + 1);
        } catch (Exception e) {
            e.printStackTrace();
            TunnelSettings.logStageB(logTag7, "filterSpaceChar", e.getMessage());
        }

        return filteredStr;
    }

    /**
     * Counts 414 retries from the device-list branch and is limited to one extra login.
     */
    private int listRetryCount = 0;


    /**
     * Joins the file's lines with no separators, which keeps JSON content parseable. If reading
     * fails the result stays empty, because stCfgData is only assigned after the loop finishes.
     */
    private String readCfgData() {
        String stCfgData = "";
        String path = getActivity().getFilesDir().getPath();
        String stCfgFileName = path + File.separator + cfgFileName;
        File fileCfg = new File(stCfgFileName);
        String sTemp = "";

        if (fileCfg.exists()) {
            try {
                StringBuilder builder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new FileReader(fileCfg));
                while ((sTemp = bufferedReader.readLine()) != null) {
                    builder.append(sTemp);
                }
                stCfgData = builder.toString();
                bufferedReader.close();
            } catch (Exception ex) {
                TunnelSettings.logStageB(logTag7, "getCfgData", "BufferedReader exception");
                ex.printStackTrace();
            }
        } else {
            stCfgData = AnalyticsHelper.readFile(cfgFileName, getActivity());
        }

        return stCfgData;
    }

    /**
     * Final step of the login chain. It re-reads the cached account, checks activation (skipped in
     * user mode 1) and email verification, clears cached device data, and opens the master-detail
     * view in landscape or the remote tab otherwise. It saves the site that findAnnouncementCfg
     * falls back to.
     */
    private void enterHome() {
        // Check need activation first
        UserAccount useraccount = DeviceUtils.getUserData(getActivity(), getDataManager());
        if ((SessionManager.getUserMode() != 1) && useraccount.needsActivation()) {
            noNetworkDialog.show();
            return;
        }

        if (!useraccount.isEmailVerified()) {
            upgradeTermsDialog.show();
            return;
        }

        setData("id_getDeviceList", null);
        setData("id_getDeviceInfo", null);
        setData("id_advance_devices", null);

        if (LiteUtils.isLandscape(getActivity())) {
            Fragment fragment = new MasterDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("id_IsRemoteMode", true);
            fragment.setArguments(bundle);

            if (prefs != null)
                prefs.edit().putBoolean("notification_show", true).commit();

            openFragmentAnimated(
                    fragment,
                    "FgmtMasterDetailEx",
                    R.anim.slide_in_from_right,
                    R.anim.slide_out_to_right,
                    R.anim.slide_pop_in,
                    R.anim.slide_pop_out);
        } else {
            gotoRemoteFragment();
        }

        saveData("id_old_user_data", useraccount);

        SharedPreferences fcmSharedPreferences = context.getSharedPreferences("news_keep_server", Context.MODE_PRIVATE);
        fcmSharedPreferences.edit().putString("news_keep_server", useraccount.getSite()).commit();

        dismissProgress();
    }

    /**
     * Starts an announcement download only when findAnnouncementCfg finds a matching file. The
     * result is written to id_announcement, with null when there is no file, and onComplete also
     * writes null.
     */
    private void loadAnnouncement() {
        String path = findAnnouncementCfg();
        if (path != null && !path.equals("")) {
            announcementTask = new NewsDownloadTask(path);
            announcementTask.setCallback(new AnnouncementListener() {
                @Override
                public void onComplete() {
                    setData("id_announcement", null);
                }

                @Override
                public void onAnnouncement(NewsDownloadTask.NewsItem news) {
                    setData("id_announcement", news);
                }
            });
            announcementTask.execute();
        } else {
            setData("id_announcement", null);
        }
    }

    /**
     * Waits 3000 ms for the announcement download, then closes progress. Timestamps are in
     * seconds; for example, start "100" and end "200" give a window of 100000 to 200000 ms. Inside
     * that window the item is handed to the activity as id_announcement_login; outside it, or with
     * no item, announcementDialog is shown.
     */
    private void scheduleAnnouncement() {
        loadAnnouncement();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();

                DataManager dataManager = getDataManager();
                NewsDownloadTask.NewsItem announcement = (NewsDownloadTask.NewsItem) dataManager.getValue("id_announcement");
                // Check start time and end time before showing the announcement
                if (announcement != null) {
                    long startTime = Long.valueOf(announcement.startTimestamp) * 1000;
                    long endTime = Long.valueOf(announcement.endTimestamp) * 1000;
                    long nowTime = System.currentTimeMillis();
                    if (nowTime > startTime && nowTime < endTime) {
                        HostActivity act = (HostActivity) getActivity();
                        act.putData("id_announcement_login", announcement);
                    } else
                        announcementDialog.show();
                } else
                    announcementDialog.show();
            }
        }, 3000);
    }

    /**
     * Picks the terms and privacy URLs by site: a site containing "cn" in any case uses the _cn
     * entries. Without an account or site, the stored URLs are left as they were.
     */
    private void loadTermsUrls(UserAccount account) {
        if (account == null || account.getSite() == null)
            return;

        Object objTosUrl, objPolicyUrl;
        if (account.getSite().toLowerCase().contains("cn")) {
            objTosUrl = LiteConfig.getSettings().urls.get("tos_cn");
            objPolicyUrl = LiteConfig.getSettings().urls.get("privacy_cn");
            setData("GDPR_Tos_Url", (String) objTosUrl);
            setData("GDPR_Policy_url", (String) objPolicyUrl);
        } else {
            objTosUrl = LiteConfig.getSettings().urls.get("tos");
            objPolicyUrl = LiteConfig.getSettings().urls.get("privacy");
            setData("GDPR_Tos_Url", (String) objTosUrl);
            setData("GDPR_Policy_url", (String) objPolicyUrl);
        }
    }

    /**
     * Sends the password login with code 1019, held in the variable named for the push token, so
     * its reply lands in the login branch of onApiResult. The API host is chosen by the stored
     * edition, and the LITE_CMXJ edition also appends a fixed mail suffix to the account name.
     */
    private void startLogin() {
        Integer nGetTokenByUserPwd = 1019;
        Analytics.getInstance(getActivity());

        String stAccount = emailInput.getText().toString();
        String stPassword = passwordInput.getText().toString();
        int nGetPushTokenByUserPwd = nGetTokenByUserPwd;

        // Redirect API site by app edition; the CMXJ edition logs in with an @139.com account
        String stOpenappType = context.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).getString("id_APPVer", "");
        String stSite = "api.auto.service.example";
        if (stOpenappType.equals(OpenApiHelper.AppEdition.LITE_CMSD.name())) {
            stSite = "cmsdapi.service.example";
        } else if (stOpenappType.equals(OpenApiHelper.AppEdition.LITE_CMXJ.name())) {
            stSite = "cmxjapi.service.example";
            stAccount += "@139.com";
        }
        pendingTask = openApiController.loginWithPassword(stSite, stAccount, stPassword, nGetPushTokenByUserPwd);
    }

    /**
     * Accepting sends the account update with code 1054 and leaves the terms page. Declining
     * clears the stored account. No branch of onApiResult handles 1054.
     */
    private TermsOfUseFragment.TermsListener createTermsListener() {
        return new TermsOfUseFragment.TermsListener() {
            @Override
            public void onAccept() {
                int nUpdateAccountDetail = 1054;
                openApiController.updateAccountDetail(account, null, false, true, nUpdateAccountDetail);
                navigateBack();
            }

            @Override
            public void onDecline() {
                clearAccountData();
            }
        };
    }

    /**
     * Site comes from the account, then from the site saved by enterHome, or a fixed placeholder
     * when there is no account. App type is "plus" or "baby" when the package name contains it,
     * else "lite". The first urgent file is returned only if its key, the file name without
     * ".json", matches both the app type and the site; otherwise the result is "".
     */
    private String findAnnouncementCfg() {
        String stSite;
        if (account != null) {
            stSite = account.getSite();
            if (stSite.equals("")) {
                SharedPreferences fcmSharedPreferences = context.getSharedPreferences("news_keep_server", Context.MODE_PRIVATE);
                stSite = fcmSharedPreferences.getString("news_keep_server", "");
            }

        } else
            stSite = "unknow site";
        //--------------------------------------------------------------------
        String stAppType = "lite";
        String stPkgName = getActivity().getPackageName().toLowerCase();

        if (stPkgName.contains("plus"))
            stAppType = "plus";
        else if (stPkgName.contains("baby"))
            stAppType = "baby";

        /*
        *
        *   To find download json url if urgent mark and terms match device`s urls settings
        *
        * */

        LiteConfig.getInstance();
        HashMap extraConfs = LiteConfig.getExtraConfig();
        String stTarget = "";

        stTarget = findUrgentFile(extraConfs);
        //--------------------------------------------------------------------
        if (stTarget != null && !stTarget.equals("")) {
            String stKey = stTarget.replace(".json", "");
            boolean bAppType = hasAppType(stKey, stAppType);
            boolean bSite = matchesSite(stKey, stSite);
            if (bAppType && bSite)
                return stTarget;
        }
        return "";
    }

    /**
     * Goes through the extra-config keys in HashMap order, which is not fixed. For the first key
     * whose ".urgent" value equals "1" and whose ".files" list has an entry containing ".json",
     * that entry is returned. A key without an urgent value throws inside the try and is skipped.
     */
    private String findUrgentFile(HashMap extraConfs) {
        String type = "";

        if (extraConfs != null && extraConfs.size() > 0) {
            List<String> listAllKeys = new ArrayList<String>();
            Set<String> keys = extraConfs.keySet();
            for (String key : keys) {
                listAllKeys.add(key);
            }

            if (listAllKeys.size() > 0) {
                for (String key : listAllKeys) {
                    try {
                        String extFind = key + ".urgent";
                        String url = (String) LiteConfig.getExtra(extFind);
                        if (url.equalsIgnoreCase("1")) {
                            List<String> subStringList = new ArrayList();
                            LiteConfig.getInstance();
                            extFind = key + ".files";
                            subStringList = (ArrayList<String>) LiteConfig.getExtra(extFind);
                            if (subStringList != null && subStringList.size() > 0) {
                                for (String s : subStringList) {
                                    if (s.contains(".json"))
                                        return s;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return type;
    }

    /**
     * On the first call ever, the first-show flag is cleared. A non-empty token then shows the
     * push dialog, whose buttons go on to checkAccount, while an empty token returns without
     * continuing. On later calls checkAccount runs only when some network is connected.
     */
    private void initPushNotification(String stToken) {
        SharedPreferences fcmSharedPreferences = context.getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);

        try {
            SharedPreferences.Editor editor = fcmSharedPreferences.edit();
            if (fcmSharedPreferences.getBoolean("is_first_show_dialog", true)) {
                // Mark is not first time to show dialog
                editor.putBoolean("is_first_show_dialog", false).commit();

                if (stToken == null || stToken.isEmpty()) // Token is empty
                {
                    return;
                } else // Show notification set dialog for user
                {
                    showPushDialog();
                    return;
                }

            } else if (WifiUtil.isWifiConnectedWithIp(getActivity()) ||
                    WifiUtil.isAnyNetworkConnected(getActivity())) {
                checkAccount();
                return;
            }
        } catch (Exception e) {
            TunnelSettings.logStageB(logTag7, "initPushNotification", "initPushNotification exception");
            e.printStackTrace();
        }

    }

    /**
     * Takes the shared controller from the host data and registers this fragment for replies. If
     * no controller is stored, openApiController stays as it was and later calls on it are skipped
     * or fail.
     */
    void  bindApiController() {
        Object obj = (getData("id_openapi_ctrl"));

        if (obj instanceof OpenApiHelper) {
             openApiController = (OpenApiHelper) obj;
             openApiController.registerCallback(this);
        }
    }

    /**
     * Used after the unverified-email dialog. It opens the same screens as enterHome, but without
     * the remote-mode argument and without clearing cached device data.
     */
    void showMasterDetail() {
        if (LiteUtils.isLandscape(getActivity())) {
            if (prefs != null)
                prefs.edit().putBoolean("notification_show", true).commit();

            Fragment newFragment = new MasterDetailFragment();
            openFragmentAnimated(
                    newFragment,
                    "FgmtMasterDetailEx",
                    R.anim.slide_in_from_right,
                    R.anim.slide_out_to_right,
                    R.anim.slide_pop_in,
                    R.anim.slide_pop_out);
        } else {
            gotoRemoteFragment();
        }
    }

    /**
     * Starts the promotion download only when SessionManager has none cached, so repeated logins
     * do not fetch them again.
     */
    private void preloadPromotion() {
        if (SessionManager.getPromotions() == null || SessionManager.getPromotions().size() == 0) {
            new PromotionLoader(context).execute();
        }
    }

    /**
     * Closes the whole host activity, not just this fragment.
     */
    public void onDialogCancel() {
        getActivity().finish();
    }

    /**
     * The order matters. bindViews must come before initViews and before progressDialog.show, and
     * the controller is bound before the push-token step and the redirect-site request. The
     * notification flag is set false here and set true again in onResume, which runs afterward.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        context = getActivity();

        try {
            DataManager dataManager = ((HostActivity) getActivity()).getDataManager();
            Object result = LiteConfig.getSettings().urls.get("term_of_use");
            if (result != null)
                termsUrl = (String) result;
            dataManager.putValue("term_of_use", termsUrl);

            result = LiteConfig.getSettings().links.get("published");
            if (result != null)
                publishedUrl = (String) result;
            dataManager.putValue("published", publishedUrl);

            result = LiteConfig.getSettings().links.get("Android");
            if (result != null)
                androidUrl = (String) result;
            dataManager.putValue("Android", androidUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bindViews();
        initViews();

        try {
            setupLogging = SetupLogger.getInstance(context, (OpenApiHelper) getData("id_openapi_ctrl"), LiteUtils.getLogDirectory(getActivity()));
            setupLogging.init(context, (OpenApiHelper) getData("id_openapi_ctrl"), LiteUtils.getLogDirectory(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
            TunnelSettings.logStageB(logTag7, "onCreateView", "new SetupLoggingMech Exception!!");
        }

        prefs = context.getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
        if (prefs != null)
            prefs.edit().putBoolean("notification_show", false).commit();

        LiteConfig.getInstance();
        Object devices = LiteConfig.getDevices();
        // With no parsed configuration yet, it shows progress and loads it in CfgLoadTask, which
        // continues the setup when it finishes. Otherwise the account and controller are set up at
        // once.
        if (devices == null) {
            progressDialog.show();
            new CfgLoadTask().execute();
            TunnelSettings.logStageA(logTag7, "onCreateView", "LiteCfg getDevicesList is null, CfgParser execute");
        } else {
            // Get account data from data manager
            account = DeviceUtils.getUserData(getActivity(), getDataManager());

            bindApiController();
            String stToken = PushTokenManager.getInstance().getToken();

            // A missing token is requested asynchronously, and TokenCallback continues the flow. A
            // present token marks Play services as supported and goes straight to
            // initPushNotification.
            if (stToken == null || stToken.isEmpty()) {
                TokenCallback tokenCallback = new TokenCallback();
                PushTokenManager.getInstance().requestToken(context, tokenCallback);
            } else {
                SharedPreferences sharedPreferences1 = context.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE);
                sharedPreferences1.edit().putBoolean("isGooglePlayServiceSupported", true).commit();
                initPushNotification(stToken);
                createNotificationChannels();
            }

        }

        // Hide the tab host when configured
        if (getResources().getBoolean(R.bool.hide_top_customactionbartoaster)) {
            dataListener.onFragmentData(this, "key_hideTabHost");
        }

        // Without a known site, it asks the server for the redirect site with code 1060, handled
        // in the 1060 branch of onApiResult. In the CfgLoadTask path the controller is not bound
        // yet, so this request is skipped.
        if (account == null || account.getSite() == null || account.getSite().equals("")) {
            if (this.openApiController != null) {
                int nUpdateFcmToken = 1060;
                this.openApiController.getRedirectApiSite(nUpdateFcmToken);
            }
        }
        return rootView;
    }


    /**
     * Stops the progress dialog, unregisters from the controller and cancels the pending request.
     * Setting pendingTask to null also makes the login branch drop a stale login reply.
     */
    @Override
    public void onPause() {
        dismissProgress();
        AccountServiceBase controller = openApiController;
        if (controller != null)
            controller.unregisterCallback(this);
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        super.onPause();
    }

    /**
     * Shows the offline dialog when neither Wi-Fi with an IP nor any network is connected, and
     * registers for controller replies again after onPause removed it.
     */
    @Override
    public void onResume() {
        if (prefs != null) {
            prefs.edit().putBoolean("notification_show", true).commit();
        }
        if (!WifiUtil.isWifiConnectedWithIp(getActivity()) &&
                !WifiUtil.isAnyNetworkConnected(getActivity()))
            offlineDialog.show();

        AccountServiceBase controller = openApiController;
        if (controller != null)
            controller.registerCallback(this);
        super.onResume();
    }

    /**
     * Called when the progress dialog hits its 120000 ms limit. It shows the update dialog once,
     * without closing the progress dialog.
     */
    @Override
    public void onTimeout() {
        try {
            if (updateDialog != null && !updateDialog.isShowing()) {
                updateDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Continues onCreateView after an asynchronous token request. A valid token is saved and
     * follows the same path as an existing one. An empty token marks Play services as unsupported
     * and calls checkAccount directly, with no push dialog.
     */
    private class TokenCallback implements PushTokenListener {
        @Override
        public void onResult(boolean success) {
            // Do nothing
        }

        @Override
        public void onToken(String token) {
            if (token != null && !token.isEmpty()) {
                // save push token
                PushTokenManager.getInstance().saveToken(token);
                initPushNotification(token);
                createNotificationChannels();
            } else {
                SharedPreferences sharedPreferences1 = context.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE);
                sharedPreferences1.edit().putBoolean("isGooglePlayServiceSupported", false).commit();
                checkAccount();
            }
        }
    }

    /**
     * Asks the host, through dataListener, to show tab 1 with the remote fragment. Nothing happens
     * when no listener has been set.
     */
    private void gotoRemoteFragment(){
        if(dataListener != null)
        {
            DevTabFragment.TabArgs bundle = DevTabFragment.newTabArgs(1, "FragmentRemote");
            dataListener.onFragmentData(this, bundle);
        }
    }
}
