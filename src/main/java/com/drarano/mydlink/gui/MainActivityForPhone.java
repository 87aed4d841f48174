/*
 * Hosts a stack of page views for the phone layout and picks the first page from the launching
 * intent. An external caller gets a live camera page, a push notification that names a device
 * opens the device list straight to that device, and any other launch gets the login page. Two tab
 * buttons switch between local and remote views. They forward to whatever object was registered
 * through setHandleDeviceListListener, or rebuild the stack with a fresh page when there is none.
 * Pages report back through onRespond with bundle flags that show or hide the tab bar and move the
 * stack. Receivers and the firmware upgrade service start in onCreate and are torn down in
 * onDestroy, which also logs the current user out.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.drarano.mydlink.FwUpgradeService;
import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageContainer;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.gui.page.CamlivePage;
import com.drarano.mydlink.gui.page.DeviceListPage;
import com.drarano.mydlink.gui.page.LoginPage;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.parameterized.AppParameters;
import com.drarano.mydlinkbase.util.NetWorkReceiver;

import java.util.List;

public class MainActivityForPhone extends Activity implements
        PageContainer.OnResponderListener, NetWorkReceiver.ILocalConnectionListener {

    private PageContainer mDeviceListContainer;
    private LinearLayout mSwtichControllerView;
    private Button mLocalBtn;
    private Button mRemoteBtn;

    private NetWorkReceiver myReceiver;
    /**
     * Request code that onActivityResult matches, together with result code 96, before returning
     * the stack to the device list.
     */
    public static final int FULL_SCREEN = 10;
    /**
     * Overwritten by initPage from the intent's "isThirdCall" extra. When true, the tab bar is
     * kept hidden, and a back press that empties the stack relaunches the calling app.
     */
    private Boolean isThirdCall;
    /**
     * These four values come from the launching intent and are read back only in onKeyDown to
     * build the return intent. Each initPage call replaces them, so an intent without them sets
     * them to null.
     */
    private String lidFrom3Party;
    private String tokenFrom3Party;
    private String accountFrom3Party;
    private String passwordFrom3Party;

    /**
     * Null until setHandleDeviceListListener is called. The tab handlers and the receivers check
     * for null and fall back to starting a new page. onNewIntent's first two branches,
     * clearSelectedSettings and updateDeviceListForPhone call it without a check, so they need it
     * set.
     */
    private IHandleDeviceListListener iHandleDeviceListListener;
    private IHandleRouterListener iHandleRouterListener;

    public static final String UPDATE_LIST_ACTION = "com.drarano.mydlink.updateList";

    /**
     * Forwards a list-update broadcast only when a listener is registered; otherwise the broadcast
     * is dropped.
     */
    private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ( iHandleDeviceListListener != null ) {
                updateDeviceListForPhone();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_port);
        // Both receivers are registered before the views exist. Their callbacks reach pages only
        // through iHandleDeviceListListener, which each checks for null first.
        registerNetWorkChangeReceiver();
        registerUpgradeReceiver();
        initViews();
        initListeners();
        startFwUpgradeService();
    }

    private void initViews() {
        mDeviceListContainer = (PageContainer)findViewById(R.id.device_list_container);
        mDeviceListContainer.setOnResponderListener(this);
        mSwtichControllerView = (LinearLayout)findViewById(R.id.main_tab_view);
        mLocalBtn = (Button)findViewById(R.id.main_tab_local);
        mRemoteBtn = (Button)findViewById(R.id.main_tab_remote);
        // The remote tab starts selected, matching the login page that initPage shows by default.
        setLocalButtonSelected(false);
        initPage(getIntent());
    }

    /**
     * Runs on creation and again from onNewIntent for notification or external-caller intents. It
     * reads every extra before branching, so the saved credential fields always reflect the latest
     * such intent.
     */
    private void initPage(Intent mIntent) {
        boolean pushNotificationFlag = mIntent.getBooleanExtra("notification", false);
        isThirdCall = mIntent.getBooleanExtra("isThirdCall", false);
        lidFrom3Party = mIntent.getStringExtra("lid");
        tokenFrom3Party = mIntent.getStringExtra("token");
        accountFrom3Party = mIntent.getStringExtra("account");
        passwordFrom3Party = mIntent.getStringExtra("password");
        // The external-caller path hides the tabs and replaces the whole stack with a single
        // camera page.
        if (isThirdCall) {
            mSwtichControllerView.setVisibility(View.GONE);
            startPage(new CamlivePage(this));
        } else {
            // The notification shortcut is taken only when the device number extra is non-empty,
            // the device list has entries, and the current user has both an account and a
            // password. Any failed check, or a stack of two or more pages with no listener, falls
            // through to the login page below.
            if (pushNotificationFlag) {
                String mydlinkNo = mIntent.getStringExtra("mydlink_no");
                if (!TextUtils.isEmpty(mydlinkNo)) {
                    List<AdvancedDevice> deviceList = DeviceProvider.getInstance().getDeviceList();
                    if (deviceList.size() > 0) {
                        if (!TextUtils.isEmpty(Users.getCurrentUser().getAccount()) && !TextUtils.isEmpty(Users.getCurrentUser().getPassword())) {
                            // Sets the same state value, 49154, that the tab handlers test before
                            // delegating to the listener.
                            Users.getCurrentUser().setState(49154);
                            // With a listener and two or more pages, the stack is trimmed back to
                            // the existing device list page and the remote tab is selected. The
                            // listener then switches to remote mode and opens the named device.
                            if (iHandleDeviceListListener != null && mDeviceListContainer.size() >= 2) {
                                setLocalButtonSelected(false);
                                mSwtichControllerView.setVisibility(View.VISIBLE);
                                toDeviceListPage();
                                iHandleDeviceListListener.handleRemoteActionForPhone();
                                iHandleDeviceListListener.handleRemoteClickDevice(mydlinkNo);
                                return;
                            } else if (mDeviceListContainer.size() == 1) {//there is no DeviceListPage
                                pushPage(new DeviceListPage(this));
                                iHandleDeviceListListener.handleRemoteClickDevice(mydlinkNo);
                                return;
                            } else if (mDeviceListContainer.size() == 0){
                                startPage(new LoginPage(this, false));
                                pushPage(new DeviceListPage(this));
                                iHandleDeviceListListener.handleRemoteClickDevice(mydlinkNo);
                                return;
                            }
                        }
                    }
                }
            }
            startPage(new LoginPage(this));
        }
    }

    /**
     * Paired with stopFwUpgradeService in onDestroy, so the service runs for as long as this
     * activity exists.
     */
    private void startFwUpgradeService() {
        startService(new Intent(this, FwUpgradeService.class));
    }

    private void initListeners() {
        // Selects the local tab. It delegates to the listener only when the account exists and the
        // user state is 49154; otherwise it replaces the stack with a new device list page.
        mLocalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocalButtonSelected(true);
                if ( iHandleDeviceListListener == null ) {
                    startPage(new DeviceListPage(MainActivityForPhone.this));
                } else {
                    if ( Users.getCurrentUser().isCurrentAccountExisted(MainActivityForPhone.this)
                    && Users.getCurrentUser().getState() == 49154 ) {
                        iHandleDeviceListListener.handleLocalActionForPhone();
                    } else {
                        startPage(new DeviceListPage(MainActivityForPhone.this));
                    }
                }
            }
        });

        // Mirror of the local tab. It delegates a remote action under the same conditions, or else
        // resets the stack to a new login page.
        mRemoteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocalButtonSelected(false);
                if ( iHandleDeviceListListener == null ) {
                    startPage(new LoginPage(MainActivityForPhone.this));
                } else {
                    if ( Users.getCurrentUser().isCurrentAccountExisted(MainActivityForPhone.this)
                    && Users.getCurrentUser().getState() == 49154 ) {
                        iHandleDeviceListListener.handleRemoteActionForPhone();
                    } else {
                        startPage(new LoginPage(MainActivityForPhone.this));
                    }
                }
            }
        });
    }

    private void registerNetWorkChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Priority affects only ordered broadcasts, where higher values are delivered first.
        filter.setPriority(1000);
        myReceiver= new NetWorkReceiver();
        myReceiver.setiConnectionListener(this);
        registerReceiver(myReceiver, filter);
    }

    private void registerUpgradeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_LIST_ACTION);
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(updateListReceiver, filter);
    }

    /**
     * Returns null until registerNetWorkChangeReceiver has run in onCreate.
     */
    public NetWorkReceiver getNetworkReceiver() {
        return (myReceiver != null) ? myReceiver : null;
    }

    private void unregisterNetworkChangeReceiver() {
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
    }

    /**
     * The selected tab is disabled so it cannot be clicked again. For example, true gives local
     * selected and disabled, and remote unselected and enabled.
     */
    private void setLocalButtonSelected(boolean isSelected) {
        mLocalBtn.setSelected(isSelected);
        mLocalBtn.setEnabled(!isSelected);
        mRemoteBtn.setSelected(!isSelected);
        mRemoteBtn.setEnabled(isSelected);
    }

    @Override
    protected void onResume() {
        // Page lifecycle is forwarded only after initViews has assigned the container.
        if (mDeviceListContainer != null) {
            mDeviceListContainer.onResume();
        }
        super.onResume();
    }

    /**
     * Clears the whole stack before pushing, whereas pushPage keeps earlier pages for back
     * navigation.
     */
    private void startPage(PageView view){
        mDeviceListContainer.popAllViews();
        mDeviceListContainer.pushView(view);
    }

    private void pushPage(PageView view) {
        mDeviceListContainer.pushView(view);
    }

    /**
     * Extras are tested in a fixed order and only the first true flag acts. The discovery branch
     * repeats the local tab's logic. Notification and external-caller intents rebuild the stack
     * through initPage.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("playLocalVideo", false)) {
            iHandleDeviceListListener.playLocalVideo();
        } else if (intent.getBooleanExtra("bindDevice", false)) {
            String account = intent.getStringExtra("account");
            String password = intent.getStringExtra("password");
            iHandleDeviceListListener.bindDeviceToAccount(account, password);
        } else if (intent.getBooleanExtra("discoveryDevices", false)) {
            setLocalButtonSelected(true);
            if ( iHandleDeviceListListener == null ) {
                startPage(new DeviceListPage(MainActivityForPhone.this));
            } else {
                if ( Users.getCurrentUser().isCurrentAccountExisted(MainActivityForPhone.this)
                        && Users.getCurrentUser().getState() == 49154 ) {
                    iHandleDeviceListListener.handleLocalActionForPhone();
                } else {
                    startPage(new DeviceListPage(MainActivityForPhone.this));
                }
            }
        } else if (intent.getBooleanExtra("notification", false)) {
            initPage(intent);
        } else if (intent.getBooleanExtra("isThirdCall", false)) {
            initPage(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDeviceListContainer != null) {
            mDeviceListContainer.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDeviceListContainer != null) {
            mDeviceListContainer.onStop();
        }
    }

    /**
     * The flags are evaluated in sequence and later ones can override earlier ones. For example,
     * hideSwitchButton false with settingsPage true first shows the tab bar, then hides it. A true
     * hideSwitchButton hides the bar despite its local variable name.
     */
    @Override
    public void onRespond(Bundle bundle) {
        if (bundle != null) {
            boolean isTabHostVisible = bundle.getBoolean("hideSwitchButton");
            if (isTabHostVisible) {
                mSwtichControllerView.setVisibility(View.GONE);
            } else if (!isThirdCall) {
                mSwtichControllerView.setVisibility(View.VISIBLE);
            }


            boolean isSettingsPage = bundle.getBoolean("settingsPage");
            if (isSettingsPage) {
                mSwtichControllerView.setVisibility(View.GONE);
            } else {
                boolean isResetPage = bundle.getBoolean("defaultPage");
                // A reset to the default page shows the tabs (except for an external caller) and
                // asks the listener to clear its selections.
                if (isResetPage) {
                    if (!isThirdCall) {
                        mSwtichControllerView.setVisibility(View.VISIBLE);
                    }
                    clearSelectedSettings();
                } else {
                    boolean flag = bundle.getBoolean("deviceListPage");
                    // Shows the tabs and pops back to the device list page.
                    if (flag) {
                        mSwtichControllerView.setVisibility(View.VISIBLE);
                        toDeviceListPage();
                    } else {
                        boolean bindDeviceSuccess = bundle.getBoolean("bindDeviceSuccess");
                        // After a successful bind, the remote list is refreshed through the
                        // listener if one is set, and the tabs stay hidden.
                        if (bindDeviceSuccess) {
                            handleRemoteDeviceListRefresh();
                            mSwtichControllerView.setVisibility(View.GONE);
                        } else {
                            boolean loginPage = bundle.getBoolean("loginPage");
                            // Returns to a fresh login page with the remote tab selected.
                            if (loginPage) {
                                setLocalButtonSelected(false);
                                startPage(new LoginPage(MainActivityForPhone.this));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFinish() {
        finish();
    }

    /**
     * Removes pages until a device list page is on top. If none exists, the stack ends up empty.
     * For example, [Login, DeviceList, Camlive] loses only Camlive.
     */
    private void toDeviceListPage() {
        PageView peekView = mDeviceListContainer.peekView();
        while (peekView != null && !(peekView instanceof DeviceListPage)) {
            mDeviceListContainer.removeTopView();
            peekView = mDeviceListContainer.peekView();
        }
    }

    /**
     * Hides the tabs, trims the stack to the device list, then pushes a camera page whose bundle
     * carries the bind flag and the given credentials.
     */
    public void bindDeviceToAccount(String account, String password) {
        mSwtichControllerView.setVisibility(View.GONE);
        toDeviceListPage();
        Bundle bundle = new Bundle();
        bundle.putBoolean("bindDevice", true);
        bundle.putString("account", account);
        bundle.putString("password", password);
        pushPage(new CamlivePage(this, bundle));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if (requestCode == FULL_SCREEN && resultCode == 96) {
            mSwtichControllerView.setVisibility(View.VISIBLE);
            toDeviceListPage();
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    protected void onDestroy() {
        // Pages are popped before the receivers are unregistered, the user is logged out and the
        // service is stopped.
        if (mDeviceListContainer != null) {
            mDeviceListContainer.popAllViews();
        }
        unregisterNetworkChangeReceiver();
        // updateListReceiver is registered unconditionally in onCreate, so it is unregistered here
        // without a check.
        unregisterReceiver(updateListReceiver);
        signOut();
        stopFwUpgradeService();
        super.onDestroy();
    }

    private void stopFwUpgradeService() {
        stopService(new Intent(this, FwUpgradeService.class));
    }

    public void clearSelectedSettings() {
        iHandleDeviceListListener.clearSelectedSettings();
    }

    public void updateDeviceListForPhone() {
        iHandleDeviceListListener.updateDeviceListForPhone();
    }

    private void signOut() {
        Users user = Users.getCurrentUser();
        user.logOut();
    }

    @Override
    public void handleWifiConnected(boolean isConnectedWifi) {
        if ( iHandleDeviceListListener != null ) {
            iHandleDeviceListListener.handleWifiStatus(isConnectedWifi);
        }
    }

    public void setHandleDeviceListListener(IHandleDeviceListListener listener) {
        this.iHandleDeviceListListener = listener;
    }

    public void handleRemoteDeviceListRefresh() {
        if ( iHandleDeviceListListener != null ) {
            iHandleDeviceListListener.handleRemoteDeviceListRefresh();
        }
    }

    public void setHandleRouterListener(IHandleRouterListener listener) {
        this.iHandleRouterListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue;
        // onKeyBack returning true means the container consumed the back press. Any other key, or
        // an unconsumed back press, goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mDeviceListContainer.onKeyBack(keyCode, event)) {
            // Last page closed while launched by a third-party app: hand control back to it
            if (isThirdCall && mDeviceListContainer.size() <= 0) {
                try {
                    // The return intent is built from the saved credentials and token, and the
                    // action is looked up by the saved lid. Any exception is printed, and the
                    // finally block ends the activity either way.
                    String arg = ThirdPartyActivity.encodeCredentials(accountFrom3Party, passwordFrom3Party, "");
                    String arg2 = ThirdPartyActivity.encodeLoginUrl("", tokenFrom3Party, "lite", "back", "");
                    String action = AppParameters.getAppParametersByLID(lidFrom3Party).mAction;
                    Intent to = ThirdPartyActivity.buildLaunchIntent(action, arg, arg2);
                    startActivity(to);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    finish();
                }
            }
            // A consumed back press is reported as handled so the activity is not closed by the
            // default behaviour.
            retValue = true;
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    public interface IHandleRouterListener {
        void rebootRouter();
    }

    /**
     * Implemented by whatever registers through setHandleDeviceListListener. The activity forwards
     * tab clicks, connectivity changes, list-update broadcasts and intent actions to it.
     */
    public interface IHandleDeviceListListener {

        void handleWifiStatus(boolean isConnectedWifi);

        void handleRemoteActionForPhone();

        void handleLocalActionForPhone();

        void handleRemoteDeviceListRefresh();

        void updateDeviceListForPhone();

        void clearSelectedSettings();

        void bindDeviceToAccount(String account, String password);

        void playLocalVideo();

        void discoveryDevices();

        /**
         * Receives the device number taken from a notification intent in initPage.
         */
        void handleRemoteClickDevice(String mydlinkNo);
    }

}
