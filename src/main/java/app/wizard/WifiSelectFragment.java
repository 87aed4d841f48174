/*
 * Runs the Wi-Fi step of a camera setup wizard: it lists the networks the camera reports, collects
 * a password for secured ones, sends the chosen network to the camera, then reconnects the phone
 * and looks for the camera over DCP. WirelessController supplies the network survey and applies
 * the settings. Three Handlers drive the steps in order: WifiStepHandler reacts to the camera's
 * reply, StatusCheckHandler retries the phone's connection on a budget, and InitHandler starts the
 * first scan. Shared wizard data ("AttachDevice", "CAMERA_TYPE", "DEVICE_APMODE_IP" and others)
 * comes in and goes out through getData and setData. Success opens the device password page;
 * running out of retries or a discovery timeout opens the no-camera page.
 */
package app.wizard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.camera.WirelessController;
import app.device.DeviceInfo;
import app.device.DeviceModel;
import app.dialog.CustomDialog;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.host.PullRefreshListFragment;
import app.log.TunnelSettings;
import app.net.Response;
import app.wifi.WifiUtil;
import dcp.DcpController;
import dcp.DcpDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main path: onOkClick → connectSelectedWifi → reply code 2901 → closeApMode → StatusCheckHandler
 * → connectToRouter → StatusCheckHandler → code 2904 → startDeviceSearch. A failed apply posts
 * 2902 instead, which opens noWifiDialog, and that dialog can restart the same path.
 */
public class WifiSelectFragment extends BaseListWizardFragment {
    final String TAG = "Wizard_SelectWifi";

    /**
     * The network chosen on OK, taken from wirelessList by connectSelectedWifi; connectToRouter
     * and StatusCheckHandler read its SSID, security type and encryption from here.
     */
    DeviceInfo device;

    ListView wifiList;

    /**
     * Posts the delayed first scan when the controller has no cached survey yet.
     */
    InitHandler initHandler;

    /**
     * Set true by onPause, so a delayed first scan that fires after the fragment has paused is
     * skipped.
     */
    boolean paused;

    CustomDialog passwordDialog;
    CustomDialog noWifiDialog;
    CustomDialog retryDialog;

    DcpController deviceManager;

    /**
     * Passwords typed into the password dialog, keyed by SSID; written by PasswordDialogListener.
     */
    HashMap passwords;

    // wireless access point list, which is identified as AP
    List wirelessList;

    // wifi list data, will be updated with AP list.
    List adapterData = new ArrayList();

    // wifi list adapter
    WifiListAdapter adapter;

    // network manager
    WifiManager wifiManager;

    /**
     * WifiStepHandler: it turns the camera reply codes 2901/2902, the list refresh code 2903 and
     * the device search code 2904 into calls on this fragment.
     */
    Handler stepHandler;

    /**
     * Index into both wirelessList and adapterData of the highlighted row, or -1 when none is
     * chosen; a value equal to wirelessList.size() is the manual-entry row.
     */
    int selectedIndex;

    /**
     * Wizard configuration from shared data, or a new default one when none is stored.
     */
    WizardConfig dataDef;

    DialogView loadingDialog;

    View rootView13;

    /**
     * Set once the attached camera is found, so later discovery callbacks neither open the next
     * page again nor report a timeout.
     */
    boolean deviceFound;

    /**
     * Row whose password is being asked for; it becomes selectedIndex only after the password
     * dialog is confirmed.
     */
    int pendingIndex;

    /**
     * Last password confirmed in the dialog; connectSelectedWifi gives it to the camera and
     * connectToRouter uses it for the phone's connection.
     */
    String wifiPassword;

    /**
     * Wait between connection status checks while the phone joins the router or is still on the
     * camera's AP-mode address.
     */
    private final int retryDelayMs = 7000;
    /**
     * Number of status checks allowed for the life of this view; see StatusCheckHandler.
     */
    private final int maxRetries = 5;

    /**
     * Created once per onCreateView, so every scheduleStatusCheck call draws on the same retry
     * budget.
     */
    private StatusCheckHandler statusHandler;
    /**
     * Network request callback for API 29 and above; kept so a new request can unregister the
     * previous one first.
     */
    ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Holds the fragment through a WeakReference, so a delayed message does not keep the fragment
     * alive.
     */
    static class InitHandler extends Handler {

        private final WeakReference owner;

        public InitHandler(WifiSelectFragment activity) {
            this.owner = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WifiSelectFragment fragment = (WifiSelectFragment) owner.get();

            // Shows the loading dialog before scanning; scanWifiList's callback dismisses it.
            if (fragment.paused == false) {
                fragment.loadingDialog.show();
                fragment.scanWifiList();
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Checks the phone's Wi-Fi state once per message and decides the next step; each message uses
     * up one retry. With the budget of 5, messages arriving at counts 5 down to 1 act on the
     * connection state, the message at 0 opens the no-camera page, and any later message only
     * dismisses the loading dialog.
     */
    static class StatusCheckHandler extends Handler {

        private final WeakReference owner;
        /**
         * Replaced by the constructor argument; the initial 5 is only the default.
         */
        private int retryCount = 5;
        public StatusCheckHandler(WifiSelectFragment fragment, int retryMax) {
            this.owner = new WeakReference(fragment);
            retryCount = retryMax;
        }

        @Override
        public void handleMessage(Message msg) {

            WifiSelectFragment fragment = (WifiSelectFragment) owner.get();

            // Budget already used up, for example a late callback after the give-up message: only
            // the spinner is closed.
            if (retryCount < 0) {
                if (fragment.loadingDialog != null)
                    fragment.loadingDialog.dismiss();
                return;
            }

            // Shows the spinner again, because earlier steps such as the failure dialog path may
            // have dismissed it.
            if (fragment.loadingDialog != null) {
                if (fragment.loadingDialog.isShowing() == false)
                    fragment.loadingDialog.show();
            }

            // check connection status.
            // if not connected, connect to AP repeat.
            WifiInfo info = fragment.wifiManager.getConnectionInfo();
            // Android reports the SSID in double quotes, so both names are unquoted before they
            // are compared below.
            String strSSID = info.getSSID();
            // The phone's current IPv4 address, converted from the int that WifiInfo reports.
            String ipAddress = DeviceUtils.intToIp(info.getIpAddress());

            // The single-pass do/while lets a branch break out early and still reach the retry
            // decrement below.
            do {
                if (WifiUtil.isConnectedToAp(fragment.wifiManager) == true && retryCount > 0) {
                    String wireless = fragment.device.getSsid();
                    // The selected network's SSID without quotes; "Home" from the survey and
                    // "\"Home\"" from WifiInfo both become Home.
                    String strSSID2 = wireless.replace("\"", "");
                    strSSID = strSSID.replace("\"", "");
                    TunnelSettings.logStageA(fragment.TAG, "CheckStatusHandler", "wifi ssid = " + strSSID + "  strSSID = " + strSSID2 + "  ip=  " + ipAddress);

                    String apmodeIP;
                    // Address the phone gets while on the camera's own access point; while the
                    // phone still holds it, the router has not handed out a new address.
                    Object obj = fragment.getData("DEVICE_APMODE_IP");
                    if (obj != null && obj instanceof String)
                        apmodeIP = (String)obj;
                    else
                        apmodeIP = "";

                    // on the selected network with an address other than the AP mode one: scan for the device.
                    if (strSSID != null && strSSID.compareTo(strSSID2) == 0) {
                        TunnelSettings.logStageA(fragment.TAG, "CheckStatusHandler", " scan device");
                        // On the right SSID but with no address, or still with the AP-mode one, so
                        // the check runs again after retryDelayMs; otherwise device discovery is
                        // posted to start 5 seconds later.
                        if (ipAddress.length() <= 0 || apmodeIP.compareTo(ipAddress) == 0) {
                            TunnelSettings.logStageA(fragment.TAG, "CheckStatusHandler", " connect to router (retry) " + retryCount);
                            fragment.scheduleStatusCheck(fragment.retryDelayMs);
                            break;
                        }

                        // scan for the camera by DCP
                        fragment.stepHandler.sendEmptyMessageDelayed(2904, 5000);
                    }
                    else {
                        // Joined to some other network, so the phone is pointed at the selected
                        // router.
                        TunnelSettings.logStageA(fragment.TAG, "CheckStatusHandler", " connect to router");
                        fragment.connectToRouter();
                    }
                }
                else if (WifiUtil.isConnectedToAp(fragment.wifiManager) == false && retryCount > 0) {
                    // No Wi-Fi connection at all, so a connection to the selected router is
                    // requested.
                    TunnelSettings.logStageA(fragment.TAG, "CheckStatusHandler", " connect to router");
                    fragment.connectToRouter();
                }
                else if (retryCount > 0) {
                    // Reached only if the two isConnectedToAp calls disagree; the check is simply
                    // repeated.
                    TunnelSettings.logStageA(fragment.TAG, "CheckStatusHandler", " connect to router (retry) " + retryCount);
                    fragment.scheduleStatusCheck(fragment.retryDelayMs);
                }
                else {
                    // Retry budget used up: the wizard moves to the no-camera page.
                    fragment.openFragment(new NoBabyCamFragment(),
                            "Wizard_NoBabyCamView");
                }
            } while (false);

            // Decremented on every path, including the early break, so each message costs exactly
            // one retry.
            retryCount--;
            super.handleMessage(msg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        stepIndex = 14;

        rootView13 = super.onCreateView(inflater, container, savedInstanceState);

        loadingDialog = DeviceUtils.fetchDevices(getActivity(), "", 500000, null);

        // -1 in both indices means no row is selected or waiting for a password.
        selectedIndex = -1;
        pendingIndex = -1;

        deviceFound = false;

        wifiPassword = "";
        addLoadingView();

        // Must exist before any scan is posted, because scanWifiList's callback sends code 2903 to
        // it.
        stepHandler = new WifiStepHandler(this);

        // Keeps the passwords typed earlier if the fragment instance creates its view again.
        if (passwords == null)
            passwords = new HashMap();

        // Falls back to a default config when the stored value is missing or of another type.
        Object obj = getData("WizardLIBDataDef");
        if (obj != null && obj instanceof WizardConfig)
            dataDef = (WizardConfig)obj;

        if (dataDef == null)
            dataDef = new WizardConfig();

        // A new handler per view resets the retry budget to maxRetries.
        statusHandler = new StatusCheckHandler(this, maxRetries);

        deviceManager = DcpController.getInstance(getActivity().getApplicationContext());
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        adapterData = new ArrayList();

        // The adapter is attached elsewhere through createAdapter; here only item clicks are
        // wired.
        wifiList = getListView();
        if (wifiList != null) {
            wifiList.setOnItemClickListener(new ItemClickListener());
        }

        initHandler = new InitHandler(this);

        // A survey cached by the controller from an earlier visit is shown at once; otherwise a
        // first scan is posted after 100 ms.
        List list = WirelessController.getInstance().getWirelessList();

        if (list != null && list.size() != 0)
            updateWifiList();
        else {
            // Clears a paused flag left by an earlier onPause so the posted scan is not skipped.
            paused = false;

            // do first wifi list scan
            initHandler.sendEmptyMessageDelayed(0, 100);
        }

        // The dialogs are created after the handlers and lists they use.
        initDialogs();

        return rootView13;
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.title = getResources().getString(StringRes.TITLE_SELECT_WIFI);
        config.rightIconRes = ImageRes.IC_REFRESH;
        return config;
    }

    @Override
    public void onBackKey() {
        // "OP_MODE" picks the page to go back to: any value containing "qrcode" returns to the
        // setup step page, any other string to the AP input page, and a missing or non-string
        // value falls back to normal back navigation.
        Object obj = getData("OP_MODE");

        if (obj != null && obj instanceof String) {
            if (((String)obj).contains("qrcode"))
                ((HostActivity) getActivity()).navigateTo("Wizard_SetupStep");
            else
                ((HostActivity) getActivity()).navigateTo("Wizard_ApInput");
        }
        else
            navigateBack();
    }

    @Override
    protected boolean isTopBarVisible() { return true; }

    @Override
    protected void onLeftButtonClick() {

    }

    @Override
    protected void onRightButtonClick() {
        // With mobile data on, the retry dialog is shown instead of scanning; the scan only runs
        // if that dialog was never created.
        if (WifiUtil.isMobileConnected(getActivity()) == true) {
            if (retryDialog != null) {
                retryDialog.show();
                return;
            }
        }

        // The site survey callback dismisses this spinner on every outcome.
        if (loadingDialog != null)
            loadingDialog.show();

        scanWifiList();
    }

    @Override
    protected void onLeftButtonClick2() { }

    @Override
    protected void onRightButtonClick2() { }

    @Override
    protected void onOkClick() {

        // No usable selection, or the manual-entry row (index equal to wirelessList.size()), leads
        // to the page for typing a network in by hand.
        if (selectedIndex < 0 || wirelessList == null || selectedIndex >= wirelessList.size()) {
            connectionManager.logStep(14);
            openFragment(new WifiConnectPage(),
                    "Wizard_ConnectToWifi");
            return;
        }

        // The chosen network is also published as "SelectWireless" for later wizard pages.
        Object obj = wirelessList.get(selectedIndex);
        setData("SelectWireless", obj);
        connectSelectedWifi();
    }

    @Override
    public void onRefresh() { }

    @Override
    protected ListAdapter createAdapter() {
        // Builds adapterData and the adapter; when the controller has no survey yet the adapter is
        // still null and the later code 2903 creates it.
        updateWifiList();
        return adapter;
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        BottomBarFragment.BottomBarConfig config = new BottomBarFragment.BottomBarConfig();
        config.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
        config.okText = getResources().getString(StringRes.TXT_CONNECT_WIFI);
        return config;
    }

    @Override
    protected PullRefreshListFragment.ListPageConfig createListConfig() {
        return null;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    @Override
    public void onPause() {
        // Blocks a first scan that is still pending; onResume leaves the flag set.
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Renders adapterData rows, each a HashMap with "ssid", "lock" and "signal"; "lock" and
     * "signal" hold drawable ids, with 0 meaning the icon is hidden.
     */
    class WifiListAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;

        private List items = null;

        public WifiListAdapter(Context context, List data) {
            inflater = LayoutInflater.from(context);
            this.items = data;
        }

        /**
         * A null list is ignored, so the old rows stay on screen.
         */
        public void updateItems(List data) {
            if (data != null) {
                this.items = data;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(
                        LayoutRes.LAYOUT_WIFI_LIST, null);
                holder.title = (TextView) convertView.findViewById(ViewIds.TXT_TITLE);
                holder.lockIcon = (ImageView) convertView.findViewById(ViewIds.IMG_PIC_LOCK);
                holder.signalIcon = (ImageView) convertView.findViewById(ViewIds.IMG_PIC_SIGNAL);
                holder.selectIcon = (ImageView) convertView.findViewById(ViewIds.IMG_PIC_SELECT);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled row views come with their holder already set, so only the contents are
            // rewritten.
            holder.title.setText((String) ((HashMap) items.get(position)).get("ssid"));

            Integer picID = (Integer) ((HashMap) items.get(position)).get("lock");
            // The manual-entry row and open networks store 0, so the icon is hidden instead of
            // set.
            if (picID == 0) {
                holder.lockIcon.setVisibility(View.INVISIBLE);
            }
            else {
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.lockIcon.setImageResource(picID);
            }

            picID = (Integer) ((HashMap) items.get(position)).get("signal");
            if (picID == 0) {
                holder.signalIcon.setVisibility(View.INVISIBLE);
            }
            else {
                holder.signalIcon.setVisibility(View.VISIBLE);
                holder.signalIcon.setImageResource(picID);
            }

            // Marks the selected row; the click and password handlers call notifyDataSetChanged so
            // this runs again.
            if (selectedIndex == position)
                holder.selectIcon.setImageResource(ImageRes.IC_SELECTED);
            else
                holder.selectIcon.setImageResource(ImageRes.IC_UNSELECTED);

            return convertView;
        }

        class ViewHolder
        {
            public TextView title;

            public ImageView lockIcon;
            public ImageView signalIcon;
            public ImageView selectIcon;
        } // class

    }

    /**
     * Asks the camera to leave AP mode; whatever the result, the connection checks start 50 ms
     * later.
     */
    private void closeApMode() {

        TunnelSettings.logStageA(TAG, "closeAPMode", " WirelessController closeAPMode");
        WirelessController.getInstance().disableApMode(new WirelessController.ApModeCallback() {
            @Override
            public void onResult(boolean success) {
                Response res = WirelessController.getInstance().getResult();
                if (res != null) {
                    connectionManager.logValue(res.body);
                    connectionManager.logUrl(res.url, true);
                }

                // Called on success and on failure alike, so the wizard always moves on to
                // checking the phone's connection.
                scheduleStatusCheck(50);
            }
        });
    }

    /**
     * Asks the camera for its site survey; the callback runs the list refresh through stepHandler
     * and sends an empty or missing result to the no-Wi-Fi page.
     */
    private void scanWifiList() {

        TunnelSettings.logStageA(TAG, "getWirelessList", " ");

        WirelessController.getInstance().fetchSiteSurvey(new WirelessController.WirelessListCallback() {
            @Override
            public void onResult(ArrayList wirelessList) {

                // Dismissed first so no exit path leaves the spinner showing.
                if (loadingDialog != null)
                    loadingDialog.dismiss();

                Response res = WirelessController.getInstance().getResult();
                if (res != null) {
                    connectionManager.logValue(res.body);
                    connectionManager.logUrl(res.url, true);
                }

                // The callback parameter hides the field of the same name, so the field is written
                // through WifiSelectFragment.this below.
                if (wirelessList == null) {
                    try {
                        TunnelSettings.logStageA(TAG, "getWirelessList", " No Wifi Network");
                        openFragment(new NoWifiFragment(),
                                "Wizard_NoWifiNetwork");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return;
                }

                TunnelSettings.logStageA(TAG, "getWirelessList", " update wireless List ");

                // Caches the survey in the controller; updateWifiList reads it back from there,
                // not from the field.
                WirelessController.getInstance().setWirelessList(wirelessList);

                WifiSelectFragment.this.wirelessList = wirelessList;
                // Code 2903 rebuilds the rows through WifiStepHandler, which calls updateWifiList.
                if (WifiSelectFragment.this.wirelessList.size() > 0)
                    stepHandler.sendEmptyMessage(2903);
                else {
                    TunnelSettings.logStageA(TAG, "getWirelessList", " get No wifi Network ");

                    openFragment(new NoWifiFragment(),
                            "Wizard_NoWifiNetwork");
                }
            }
        });
    }

    /**
     * Creates the password, no-Wi-Fi and retry dialogs once per view; ItemClickListener,
     * onRightButtonClick and WifiStepHandler show them later.
     */
    private void initDialogs() {

        HostActivity activity;

        // A host that is not a HostActivity makes the cast throw, and then no dialogs are created.
        try {
            activity = (HostActivity) getActivity();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // create check pass dialog
        passwordDialog = DeviceUtils.sendRequest(activity,
                getString(StringRes.TXT_YOUR_WIFI_PASS),
                getString(StringRes.TXT_OK),
                getString(StringRes.TXT_CANCEL_U1),
                getString(StringRes.TXT_WIFI_ACCOUNT),
                getString(StringRes.TXT_INPUT_PASS),
                new PasswordDialogListener(),
                false);

        // The TAG_ID_1700 view stays disabled until afterTextChanged2 sees a non-empty password.
        View tmpView = passwordDialog.findViewByTag(CustomDialog.TAG_ID_1700);
        if (tmpView != null)
            tmpView.setEnabled(false);

        // create continue dialog
        noWifiDialog = DeviceUtils.sendAuthRequest(activity,
                getString(StringRes.TXT_NO_WIFI),
                getString(StringRes.TXT_NO_WIFI_CANCEL),
                getString(StringRes.TXT_YES_U),
                getString(StringRes.TXT_NO),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        // The dialog is closed before acting, for both the TAG_ID_1700 and
                        // TAG_ID_1701 views.
                        noWifiDialog.cancel();
                        // TAG_ID_1701 only closes the dialog; TAG_ID_1700 sends the same selected
                        // network to the camera again.
                        if ((Integer)v.getTag() == CustomDialog.TAG_ID_1701) {
                        }
                        else if ((Integer)v.getTag() == CustomDialog.TAG_ID_1700) {
                            connectSelectedWifi();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton view, boolean checked) {
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id) {
                    }
                });

        // create retry dialog
        retryDialog = ((HostActivity) getActivity()).showDialog(getString(StringRes.TXT_TRY_TITLE),
                getString(StringRes.TXT_RETRY_CONTENT),
                getString(StringRes.TXT_TRY_OK),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        // The single OK button only closes the dialog; no scan follows.
                        if (v.getId() == ViewIds.BTN_DIALOG_OK)
                            retryDialog.cancel();
                    }

                    @Override
                    public void onCheckedChange(CompoundButton view, boolean checked) {
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id) {
                    }
                },
                false);
    }

    /**
     * Adds the loading layout to the top bar when there is one; nothing is added otherwise.
     */
    private void addLoadingView() {

        ViewGroup bar = getTopBar();
        if (bar != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View loadingView = inflater.inflate(LayoutRes.LAYOUT_LOADING, null);

            bar.addView(loadingView);
        }
    }

    /**
     * Handles a row tap: locked networks open the password dialog, and other rows become the
     * selection right away.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            // The ListView position is one ahead of adapterData, so a raw position of 1 maps to
            // adapterData index 0.
            position--;
            if (position < 0 || position > adapterData.size())
                return;

            // A position one past the last row, the manual-entry row included, or an empty list
            // opens the manual network page directly.
            if (adapterData.size() == 0 || position == adapterData.size()) {
                connectionManager.logStep(14);
                openFragment(new WifiConnectPage(),
                        "Wizard_ConnectToWifi");
                return;
            }

            // Recorded before the dialog opens so the password listener knows which network the
            // password belongs to.
            pendingIndex = position;
            HashMap map = (HashMap) adapterData.get(position);

            if (passwordDialog != null) {
                // The manual-entry row and open networks have lock 0 and skip the dialog; if the
                // dialog was never created, locked rows are selected without a password.
                if ((Integer) map.get("lock") != 0) {
                    EditText edit = (EditText) passwordDialog.findViewById(ViewIds.EDIT_PASSWORD);
                    edit.setText("");

                    String strSSID = getString(StringRes.TXT_WIFI_ACCOUNT) + " : " + map.get("ssid");
                    ((TextView) passwordDialog.findViewById(ViewIds.TXT_WIFI_NAME)).setText(strSSID);
                    passwordDialog.show();
                    return;
                }
            }

            // Only rows that need no password reach here; locked rows are selected by
            // PasswordDialogListener.
            selectedIndex = position;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles the password dialog: confirming saves the typed password and selects pendingIndex,
     * and afterTextChanged2 enables confirming only for non-empty input.
     */
    private class PasswordDialogListener implements CustomDialog.DialogListener {

        @Override
        public void onViewClick(View v) {

            // Closed before reading the field; the EditText stays reachable after cancel.
            passwordDialog.cancel();
            if ((Integer)v.getTag() == CustomDialog.TAG_ID_1701) {
            }
            else if ((Integer)v.getTag() == CustomDialog.TAG_ID_1700) {

                try {
                    EditText edit = (EditText) passwordDialog.findViewById(ViewIds.EDIT_PASSWORD);
                    // Saved in wifiPassword for connectSelectedWifi and connectToRouter, and below
                    // in passwords under the SSID.
                    wifiPassword = edit.getText().toString();

                    DeviceInfo wireInfo = (DeviceInfo)wirelessList.get(pendingIndex);
                    String strSSID = wireInfo.getSsid();
                    // pendingIndex is a valid wirelessList index here, because locked rows come
                    // from wirelessList in the same order and the manual row is never locked.
                    passwords.put(strSSID, edit.getText().toString());

                    // The selection changes only on confirm; cancelling leaves the earlier
                    // selection as it was.
                    selectedIndex = pendingIndex;
                    adapter.notifyDataSetChanged();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCheckedChange(CompoundButton view, boolean checked) {
        }

        @Override
        public void onItemClick2(AdapterView parent, View view, int position, long id) {
        }

        @Override
        public void beforeTextChanged2(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged2(CharSequence s, int start, int count, int before) {
        }

        /**
         * Typing "a" enables the TAG_ID_1700 view; clearing the field disables it again.
         */
        @Override
        public void afterTextChanged2(Editable s) {

            View view = passwordDialog.findViewByTag(CustomDialog.TAG_ID_1700);
            if (view != null) {
                String strPassword = s.toString();
                if (strPassword.length() > 0)
                    view.setEnabled(true);
                else
                    view.setEnabled(false);
            }
        }
    }

    /**
     * Sends the selected network and wifiPassword to the camera; every outcome is passed to
     * WifiStepHandler as code 2901 (success) or 2902 (failure or error).
     */
    private void connectSelectedWifi() {
        device = (DeviceInfo)wirelessList.get(selectedIndex);
        if (device == null || device.getSsid() == null)
            return;

        TunnelSettings.logStageA(TAG, "setWifiInfoToBabyCamAndConnectWifi", " WirelessController setDeviceWireless");
        // Open networks also receive whatever password was confirmed last.
        device.setPassword(wifiPassword);

        if (loadingDialog != null)
            loadingDialog.show();

        try {
            // The callbacks only post codes, so the follow-up steps run through stepHandler's
            // message queue.
            WirelessController.getInstance().applyWirelessConfig(device, new WirelessController.WirelessSetCallback() {
                @Override
                public void onSuccess() {
                    TunnelSettings.logStageA(TAG, "setWifiInfoToBabyCamAndConnectWifi", " WirelessController setDeviceWireless success");
                    // Code 2901 makes WifiStepHandler turn off the camera's AP mode.
                    if (stepHandler != null)
                        stepHandler.sendEmptyMessage(2901);

                    Response res = WirelessController.getInstance().getResult();
                    if (res != null) {
                        connectionManager.logValue(res.body);
                        connectionManager.logUrl(res.url, true);
                    }
                }
                @Override
                public void onFailure() {
                    TunnelSettings.logStageA(TAG, "setWifiInfoToBabyCamAndConnectWifi", " WirelessController setDeviceWireless fail");
                    // Code 2902 dismisses the spinner and shows noWifiDialog, whose confirm
                    // retries this method.
                    if (stepHandler != null)
                        stepHandler.sendEmptyMessage(2902);

                    Response res = WirelessController.getInstance().getResult();
                    if (res != null) {
                        connectionManager.logValue(res.body);
                        connectionManager.logUrl(res.url, true);
                    }
                }
                @Override
                public void onError() {
                    TunnelSettings.logStageA(TAG, "setWifiInfoToBabyCamAndConnectWifi", " WirelessController setDeviceWireless error params");
                    // A parameter error is handled the same way as a failure.
                    if (stepHandler != null)
                        stepHandler.sendEmptyMessage(2902);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            // An exception from applyWirelessConfig also ends in the failure dialog.
            if (stepHandler != null)
                stepHandler.sendEmptyMessage(2902);
        }
    }

    /**
     * Turns posted codes into fragment calls on its own Looper; an exception in any case is caught
     * and printed, so one failing step does not escape handleMessage.
     */
    static class WifiStepHandler extends Handler {

        private final WeakReference owner;

        public WifiStepHandler(WifiSelectFragment fragment) {
            owner = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            WifiSelectFragment fragment = (WifiSelectFragment)owner.get();

            try {
                // Codes not listed here are ignored.
                switch (msg.what) {
                    // update wifi list
                    case 2903:
                        fragment.updateWifiList();
                        break;
                    // setting wifi info failed
                    case 2902:
                        if (fragment.loadingDialog != null)
                            fragment.loadingDialog.dismiss();

                        fragment.noWifiDialog.show();
                        break;
                    // close AP mode
                    case 2901:
                        fragment.closeApMode();
                        break;
                    // scan for the camera by DCP
                    case 2904:
                        fragment.startDeviceSearch();
                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Rebuilds adapterData from the controller's cached survey: one row per network in survey
     * order, then one manual-entry row, which keeps row indices equal to wirelessList indices.
     */
    private void updateWifiList() {

        int position = 0;

        wirelessList = WirelessController.getInstance().getWirelessList();
        if (wirelessList == null)
            return;

        // The same list object is cleared and refilled, so an adapter already holding it sees the
        // new rows.
        adapterData.clear();

        while (true) {

            if (position >= wirelessList.size())
                break;

            HashMap map = new HashMap();

            DeviceInfo wire = (DeviceInfo)wirelessList.get(position);
            String strSSID = wire.getSsid();

            // Locked by default; a security type of "none" in any case or the text "null" marks it
            // open, and only when the type is null does an encryption of "0" mark it open.
            Integer pic = ImageRes.IC_LOCK;
            if (wire.getSecurityType() != null) {
                if (wire.getSecurityType().compareToIgnoreCase("none") == 0 || wire.getSecurityType().equals("null"))
                    pic = 0;
            }
            else if (wire.getEncryption() != null && wire.getEncryption().compareToIgnoreCase("0") == 0)
                pic = 0;

            Integer pic2;
            int signal = wire.getSignal();
            // Signal maps to four bars in steps of 25: for example 40 fails the first test (40 >
            // 25) and passes the second (40 ≤ 50), so two bars.
            if (signal <= 25)
                pic2 = ImageRes.IC_SIGNAL_1;
            else if (signal <= 50)
                pic2 = ImageRes.IC_SIGNAL_2;
            else if (signal <= 75)
                pic2 = ImageRes.IC_SIGNAL_3;
            else
                pic2 = ImageRes.IC_SIGNAL_4;

            TunnelSettings.logStageC(TAG, "updateList", wire.getSsid() + " " +  wire.getSecurityType() + "  " + wire.getSignal() + "  " + wire.getMac());

            map.put("ssid", strSSID);
            map.put("lock", pic);
            map.put("signal", pic2);

            adapterData.add(map);

            position++;
        }

        // Manual-entry row with both icons at 0 so the adapter hides them; ItemClickListener and
        // onOkClick send it to the manual network page.
        HashMap map = new HashMap();

        map.put("ssid", getString(StringRes.TXT_WIFI_MANUAL));
        map.put("lock", (Integer)0);
        map.put("signal", (Integer)0);

        adapterData.add(map);

        // The adapter is created on the first build only; later builds swap in the rows and notify
        // the ListView.
        if (adapter == null)
            adapter = new WifiListAdapter(getActivity(), adapterData);
        else
            adapter.updateItems(adapterData);
    }

    /**
     * All status checks go through the one statusHandler, so each call uses up part of its retry
     * budget.
     */
    public void scheduleStatusCheck(int delayMs) {
        statusHandler.sendEmptyMessageDelayed(1, delayMs);
    }

    /**
     * True when the camera stored as "AttachDevice" is among the DCP devices seen so far; accounts
     * match ignoring case, so "ABC123" equals "abc123".
     */
    public boolean isDeviceAttached() {
        ArrayList devices = deviceManager.getDevices();

        List camList = dataDef.cameras;
        DcpDevice dcpDev = null;
        Object obj = getData("AttachDevice");
        if (obj != null && obj instanceof DcpDevice)
            dcpDev = (DcpDevice)obj;

        // With no attached camera recorded, nothing can match.
        if (dcpDev == null)
            return false;

        TunnelSettings.logStageA(TAG, "getBabyCam", "////////////>>>>>>>>>>>> attach device " + dcpDev.getAccount());

        for (Object device: devices) {
            DcpDevice cam = (DcpDevice)device;

            TunnelSettings.logStageA(TAG, "getBabyCam", "////////////>>>>>>>>>>>> device " + cam.getAccount());

            // Returns on the first match; duplicates among the discovered devices change nothing.
            if (cam.getAccount().compareToIgnoreCase(dcpDev.getAccount()) == 0)
                return true;
        }

        return false;
    }

    /**
     * Points the phone at the router chosen in device, after picking a Wi-Fi config from its
     * security type; it does nothing when device is null.
     */
    public void connectToRouter() {
        TunnelSettings.logStageA(TAG, "mobileConnectWifi", "mobileConnectWifi");
        String secType = "";
        try {
            do {
                if (device == null)
                    break;

                // NIPCA is the default when "CAMERA_TYPE" is not stored.
                DeviceModel model = DeviceModel.NIPCA;
                Object obj = getData("CAMERA_TYPE");
                if (obj != null && obj instanceof DeviceModel)
                    model = (DeviceModel)obj;

                // for alpha, the security type is taken from the encryption of wifi information.
                if (model == DeviceModel.ALPHA) {
                    try {
                        // for encryption
                        // "0" : No Security
                        // "1" : WEP
                        int encryption = Integer.parseInt(device.getEncryption());
                        // Encryption 1 gives WEP and 0 gives open; any other value, or text that
                        // fails to parse, leaves secType empty, which the checks below treat as
                        // WPA.
                        if (encryption == 1)
                            secType = "WEP";
                        else if (encryption == 0)
                            secType = "none";
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                    secType = device.getSecurityType();

                WifiConfiguration wifiConf;
                int securityFlag = 0;

                // A missing type also ends in the WPA branch.
                if (secType == null)
                    secType = "";

                // "none" in any case gives an open config; "WEP" gives a WEP config; every other
                // value gives a WPA config.
                if (secType.compareToIgnoreCase("none") == 0)
                    wifiConf = WifiUtil.createOpenConfig(device.getSsid());
                else if (secType.compareToIgnoreCase("WEP") == 0) {
                    securityFlag = 3;
                    wifiConf = WifiUtil.createWepConfig(device.getSsid(), wifiPassword);
                }
                else {
                    securityFlag = 3;
                    wifiConf = WifiUtil.createWpaConfig(device.getSsid(), wifiPassword);
                }

                // Stored for other wizard pages before the null check, so a failed build also
                // stores null.
                setData("ConnRouterConfig", wifiConf);
                if (wifiConf == null)
                    break;

                if (wifiManager == null)
                    break;

                // Before API 29 the saved config is joined through WifiManager and checked after
                // retryDelayMs; from API 29 a network request is made and its callback starts the
                // check.
                if (Build.VERSION.SDK_INT < 29) {
                    WifiUtil.connectWifi(wifiManager, wifiConf);
                    scheduleStatusCheck(retryDelayMs);
                } else {

                    String ssid = device.getSsid();
                    String pwd = wifiPassword;
                    int finalSecurityFlag = securityFlag;

                    ConnectivityManager connectivityManager = getConnectivityManager();
                    if (connectivityManager != null) {
                        // Only one request callback is kept registered; a new attempt removes the
                        // previous one first.
                        if (networkCallback != null) {
                            connectivityManager.unregisterNetworkCallback(networkCallback);
                            networkCallback = null;
                        }
                    }

                    // onAvailable runs once the requested network is up; onUnavailable runs when
                    // it cannot be joined.
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);

                            // Binds the whole process to this network so later requests to the
                            // camera go over it and not mobile data.
                            connectivityManager.bindProcessToNetwork(network);

                            // A 1 ms delay makes the status check run almost at once on the
                            // handler's thread.
                            scheduleStatusCheck(1);
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();

                            // Unregisters on failure but keeps the field set, so the next
                            // connectToRouter call unregisters it again.
                            if (connectivityManager != null && networkCallback != null) {
                                connectivityManager.unregisterNetworkCallback(networkCallback);
                            }

                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                        }
                    };

                    WifiUtil.requestSpecifiedNetwork(connectivityManager, networkCallback,
                            ssid, pwd, finalSecurityFlag);

                    // Shared so other wizard pages can reach the same callback.
                    setData("NetworkCallback", networkCallback);
                }
            } while (false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs DCP discovery for the attached camera; the first match opens the device password page,
     * and a timeout without a match opens the no-camera page.
     */
    public void startDeviceSearch() {
        deviceFound = false;
        // 180000 ms is a three-minute discovery window.
        int timeout = 180000;
        deviceManager.startDiscoveryWithTimeout(new DcpController.DiscoveryListener() {

            @Override
            public void onDiscovered() {

                // deviceFound stops repeated discovery callbacks from opening the next page more
                // than once.
                if (isDeviceAttached() && deviceFound == false) {

                    connectionManager.logController(deviceManager);

                    DcpController.getInstance(getActivity()).stopScanBabyCam();
                    DcpController.getInstance(getActivity()).disconnect();

                    // Set before the page opens so onDiscoveryDone treats the search as finished.
                    deviceFound = true;

                    TunnelSettings.logStageA(TAG, "onAddDCPDevices", "////////////>>>>>>>>>>>> find device ");

                    try {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        DcpDevice dcpDev = null;
                        Object obj = getData("AttachDevice");
                        if (obj != null && obj instanceof DcpDevice)
                            dcpDev = (DcpDevice)obj;

                        // The attached camera is handed to WizardFlow for the device password
                        // page.
                        WizardFlow.getInstance(getActivity()).setDeviceInfo(dcpDev);

                        connectionManager.logStep(16);

                        openFragment(new DevicePasswordWizard(),
                                "Wizard_SetDevicePassword");
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        TunnelSettings.logStageA(TAG, "onAddDCPDevices", e.getMessage());
                    }
                }
            }

            @Override
            public void onDiscoveryDone() {

                // The window ended with no match seen in onDiscovered; the list is checked once
                // more before giving up.
                if (deviceFound == false) {
                    connectionManager.logController(deviceManager);

                    DcpController.getInstance(getActivity()).stopScanBabyCam();
                    DcpController.getInstance(getActivity()).disconnect();

                    // Not attached even now: log TIMEOUT and open the no-camera page; otherwise
                    // carry on exactly as a match in onDiscovered would.
                    if (isDeviceAttached() == false) {

                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        connectionManager.logResult("TIMEOUT");

                        openFragment(new NoBabyCamFragment(),
                                "Wizard_NoBabyCamView");

                        return;
                    }
                    else {

                        TunnelSettings.logStageA(TAG, "toScanCamByDCP", "////////////>>>>>>>>>>>> find device ");

                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        DcpDevice dcpDev = null;

                        Object obj = getData("AttachDevice");
                        if (obj != null && obj instanceof DcpDevice)
                            dcpDev = (DcpDevice)obj;

                        WizardFlow.getInstance(getActivity()).setDeviceInfo(dcpDev);

                        connectionManager.logStep(16);

                        openFragment(new DevicePasswordWizard(),
                                "Wizard_SetDevicePassword");
                    }
                }
            }
        }, timeout);

        // Logs the controller's device address right after discovery starts, not when it ends.
        connectionManager.logValue(deviceManager.getDeviceAddress());
    }
}
