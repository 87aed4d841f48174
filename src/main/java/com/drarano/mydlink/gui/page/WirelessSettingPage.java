/*
 * Lets the user switch a camera's wireless on or off and choose a network for it to join. The
 * constructor reads the current device and its AP mode map, sets the checkbox, SSID label and
 * password field from that map, and may start loading the network list. Clicks on the checkbox,
 * list rows, Save, Cancel and refresh call controller methods, and their callbacks post a Message
 * to mHandler whose obj is an AppEnum and whose what is a result code. The handler dismisses the
 * shared progress dialog mConnPd, then updates the views or opens another page or activity. The
 * list, chosen network, setwifi flag, phone SSID and password are fields shared across these
 * steps.
 */
package com.drarano.mydlink.gui.page;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.gui.component.WifiListAdapter;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.controller.WirelessController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.WirelessInfo;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.util.DlinkUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * All setup runs from the constructor, and every later change is driven by listeners and by
 * mHandler.
 */
public class WirelessSettingPage extends PageView {
    private AdvancedDevice mDevice;
    private WifiListAdapter mWifiListAdapter;
    private ListView mWifiListView;
    private RelativeLayout wirelistLay;
    private RelativeLayout wifiConnectSwitchLayout;
    private View wifiListFooterView;
    /**
     * Created empty and handed to the adapter in initView. getWirelessList replaces this reference
     * with the list the controller returns, and the GETWIFILIST branch of mHandler passes that new
     * list to the adapter with setData.
     */
    private ArrayList<WirelessInfo> mWifiInfoList;

    /**
     * The network to send to the camera, picked from the list or found by SSID in
     * setWifiInfoToBabyCamAndConnectWifi. Its password is set before setDeviceWireless sends it.
     */
    private WirelessInfo mCurrentWireless;
    private Button mPsdSaveBtn;
    /**
     * Set to true once a network and its password are ready. In the Save handler, true leads to a
     * full network setup and false, on devices without wifi5g, leads to openWireless.
     */
    private boolean setwifi = false;
    private CheckBox mWirelessDetection;
    private TextView mEnableTips;

    private Button mWifiSaveBtn, mWifiCancelBtn;
    private Dialog mConnPd;

    private ImageView mRefresh;
    private ImageButton mRefreshForPad;

    private RelativeLayout mTitleBar;

    private CustomOneDialog mErrorDialog, mVerifyDialog, mWarnDialog;
    private LinearLayout mBtnLayout;

    /**
     * The on/off state read from the AP mode map in handleAPModeInfo. The SET_DEVICE_WIRELESS
     * success branch uses it to decide whether to open WirelessOtherSettingPage.
     */
    private boolean wifiOnOffStatusAtFirst = false;
    private TextView mSSIDTxt;
    /**
     * Read from the device. ALPHA cameras use the keys "WirelessDisable" and "SSID", while NIPCA
     * and APPRO cameras use "enable" and "essid". A null map sends handleAPModeInfo to its error
     * path.
     */
    private Map<String, String> mAPModeList;
    private Dialog inputPasswordDialog;
    private EditText mInputPasswordTxt;
    private TextView mSsid;
    private CameraController mController;
    private TextView mEnableTxt;

    private TextView otherWifes;
    private LinearLayout wifipwdLayout;
    private EditText wifipwdEt;
    /**
     * The SSID the phone is connected to, from DlinkUtils. On wifi5g devices it is shown in the
     * label and matched in setWifiInfoToBabyCamAndConnectWifi.
     */
    private String ssid;
    /**
     * Filled from wifipwdEt only in the wifi5g branch of the Save handler.
     */
    private String pwd;

    private Context mContext;

    /**
     * The no-argument Handler is bound to the Looper of the thread that builds the page, so
     * controller callbacks reach the views through this handler. msg.obj selects the operation and
     * msg.what carries its result code.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = new Bundle();
            // Every message here is built by obtainMessage(what, obj) with an AppEnum as obj,
            // which this cast relies on.
            switch ((AppEnum) msg.obj) {
                case SET_DEVICE_WIRELESS:
                    // mConnPd is created in showConnectingProgressDialog, and each sender calls
                    // that before starting its request, so the dialog exists when a result
                    // arrives.
                    if (mConnPd.isShowing()) {
                        mConnPd.dismiss();
                    }
                    // The codes come from setDeviceWireless: 1 for finished, 0 for failed and -1
                    // for bad parameters. Both -1 and 0 fall into the same failure branch.
                    switch (msg.what) {
                        case -1:
                        case 0:
                            // On failure the refresh control and tip are shown again so the user
                            // can retry.
                            mRefresh.setVisibility(View.VISIBLE);
                            mEnableTips.setVisibility(View.VISIBLE);
                            if (DeviceInfo.isTablet(getContext())) {
                                mRefreshForPad.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 1: {
                            mRefresh.setVisibility(View.GONE);
                            mEnableTips.setVisibility(View.GONE);
                            if (DeviceInfo.isTablet(getContext())) {
                                mRefreshForPad.setVisibility(View.GONE);

                            }
                            // A remote device is flagged as connecting, since the new network
                            // setting will drop its current link.
                            AdvancedDevice device = DeviceProvider.getInstance()
                                    .getCurrentDevice();
                            if (!device.isLocalDevice()) {
                                device.setmConnecting(true);
                            }
                            // Only an ethernet-capable device without wifi5g whose wireless was
                            // off when the page opened goes to WirelessOtherSettingPage with
                            // setWifi=open. For example, ethernet true, wifi5g false and
                            // wifiOnOffStatusAtFirst true takes the else branch and restarts the
                            // main activity.
                            if (device.features.ethernet && !device.features.wifi5g
                                    && !wifiOnOffStatusAtFirst) {
                                bundle.putString("setWifi", "open");
                                startPage(new WirelessOtherSettingPage(getContext(), bundle));
                            } else {
                                // A local device restarts the main activity with a flag to
                                // rediscover local devices. A remote device also passes its
                                // mydlink number as a string so that device can be found again.
                                if (device.isLocalDevice()) {
                                    Intent intent = new Intent();
                                    if (DeviceInfo.isTablet(getContext())) {
                                        intent.setClass(getContext(), MainActivityForPad.class);
                                    } else {
                                        intent.setClass(getContext(), MainActivityForPhone.class);
                                    }
                                    intent.putExtra("wifiSettingdiscoveryDevices", true);
                                    getContext().startActivity(intent);

                                } else {
                                    Intent intent = new Intent();
                                    if (DeviceInfo.isTablet(getContext())) {
                                        intent.setClass(getContext(), MainActivityForPad.class);
                                    } else {
                                        intent.setClass(getContext(), MainActivityForPhone.class);

                                    }
                                    intent.putExtra("wifiSettingdiscoveryRemoteDevices", true);
                                    intent.putExtra("wifisettingmydlinkno",
                                            String.valueOf(mDevice.getMydlinkno()));
                                    getContext().startActivity(intent);
                                }

                            }
                            break;
                        }
                    }
                    break;
                // The result of closeWireless. rep is forwarded unchanged as what, with -1 and 0
                // treated as failure and 1 as success.
                case CLOSEWIRELESS:
                    if (mConnPd.isShowing()) {
                        mConnPd.dismiss();
                    }
                    switch (msg.what) {
                        case -1:
                        case 0:
                            mRefresh.setVisibility(View.VISIBLE);
                            mEnableTips.setVisibility(View.VISIBLE);
                            if (DeviceInfo.isTablet(getContext())) {
                                mRefreshForPad.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 1: {
                            mRefresh.setVisibility(View.GONE);
                            mEnableTips.setVisibility(View.GONE);
                            if (DeviceInfo.isTablet(getContext())) {
                                mRefreshForPad.setVisibility(View.GONE);
                            }
                            AdvancedDevice device1 = DeviceProvider.getInstance()
                                    .getCurrentDevice();
                            if (!device1.isLocalDevice()) {
                                device1.setmConnecting(true);
                            }

                            // This branch reads wifi5g from mDevice rather than device1 and does
                            // not check wifiOnOffStatusAtFirst. It passes setWifi=close.
                            if (device1.features.ethernet && !mDevice.features.wifi5g) {
                                bundle.putString("setWifi", "close");
                                startPage(new WirelessOtherSettingPage(getContext(), bundle));
                            } else {
                                if (device1.isLocalDevice()) {

                                    Intent intent1 = new Intent();
                                    if (DeviceInfo.isTablet(getContext())) {
                                        intent1.setClass(getContext(), MainActivityForPad.class);
                                    } else {
                                        intent1.setClass(getContext(), MainActivityForPhone.class);
                                    }
                                    intent1.putExtra("wifiSettingdiscoveryDevices", true);
                                    getContext().startActivity(intent1);

                                } else {
                                    Intent intent2 = new Intent();
                                    if (DeviceInfo.isTablet(getContext())) {
                                        intent2.setClass(getContext(), MainActivityForPad.class);

                                    } else {
                                        intent2.setClass(getContext(), MainActivityForPhone.class);
                                    }
                                    intent2.putExtra("wifiSettingdiscoveryRemoteDevices", true);
                                    intent2.putExtra("wifisettingmydlinkno",
                                            String.valueOf(mDevice.getMydlinkno()));
                                    getContext().startActivity(intent2);
                                }

                            }
                            break;
                        }
                    }
                    break;
                // The footer row for manual setup is shown whether or not the list arrived. what
                // is 1 when a list was returned and 0 when the callback got null.
                case GETWIFILIST:
                    wifiListFooterView.setVisibility(View.VISIBLE);
                    if (mConnPd.isShowing()) {
                        mConnPd.dismiss();
                    }
                    switch (msg.what) {
                        case 0:
                            mTitleBar.invalidate();
                            mRefresh.setVisibility(View.VISIBLE);
                            if (DeviceInfo.isTablet(getContext())) {
                                mRefreshForPad.setVisibility(View.VISIBLE);
                            }
                            mEnableTips.setVisibility(View.GONE);
                            // setChecked does not fire the OnClickListener, so this uncheck and
                            // recheck does not start another list request.
                            mWirelessDetection.setChecked(false);
                            mSSIDTxt.setVisibility(View.GONE);
                            mWirelessDetection.setChecked(true);
                            break;
                        case 1:
                            mTitleBar.invalidate();
                            mRefresh.setVisibility(View.VISIBLE);
                            if (DeviceInfo.isTablet(getContext())) {
                                mRefreshForPad.setVisibility(View.VISIBLE);
                            }
                            mEnableTips.setVisibility(View.VISIBLE);
                            // Hands the list reassigned in getWirelessList to the adapter, because
                            // the adapter still holds the earlier list object.
                            mWifiListAdapter.setData(mWifiInfoList);
                            mWifiListAdapter.notifyDataSetChanged();
                            mSSIDTxt.setVisibility(View.VISIBLE);
                            mWirelessDetection.setChecked(true);
                            break;
                    }
                    break;
                // The result of openWireless. On -1 or 0 the list and its controls are cleared and
                // hidden.
                case OPENWIRELESS:
                    if (mConnPd.isShowing()) {
                        mConnPd.dismiss();
                    }
                    switch (msg.what) {
                        case -1:
                            mWifiInfoList.clear();
                            mWifiListAdapter.notifyDataSetChanged();
                            mRefresh.setVisibility(View.GONE);
                            if (DeviceInfo.isTablet(getContext())) {
                                mRefreshForPad.setVisibility(View.GONE);
                            }
                            mEnableTips.setVisibility(View.GONE);
                            mSSIDTxt.setVisibility(View.GONE);
                            break;
                        case 0:
                            mWifiInfoList.clear();
                            mWifiListAdapter.notifyDataSetChanged();
                            mRefresh.setVisibility(View.GONE);
                            if (DeviceInfo.isTablet(getContext())) {
                                mRefreshForPad.setVisibility(View.GONE);
                            }
                            mEnableTips.setVisibility(View.GONE);
                            mSSIDTxt.setVisibility(View.GONE);
                            break;
                        case 1:
                            mRefresh.setVisibility(View.VISIBLE);
                            mEnableTips.setVisibility(View.VISIBLE);
                            if (DeviceInfo.isTablet(getContext())) {
                                mRefreshForPad.setVisibility(View.VISIBLE);
                            }
                            // On success the Save button row is hidden, and the AP mode map is
                            // fetched again so the device holds the new state.
                            mBtnLayout.setVisibility(View.GONE);
                            mController.getAPMode(new WirelessController.OnAPModeListener() {

                                @Override
                                public void onAPModeResult(Map<String, String> mAPModeList) {
                                    // The parameter shadows the field, so only the device's copy
                                    // is updated here. The checkbox listener re-reads the field
                                    // from the device on the next click.
                                    if (mAPModeList != null) {
                                        mDevice.setmAPModeList(mAPModeList);
                                    }
                                }
                            });
                            break;
                    }
                    break;
            }
        }

    };

    /**
     * initView must run before initListeners because the listeners are attached to views it finds.
     * handleAPModeInfo may start a list request inside initView before any listener exists.
     */
    public WirelessSettingPage(Context context) {
        super(context);

        this.mContext = context;
        initView();
        initListeners();

    }

    /**
     * Inflates the layout and finds every view, then sets the initial state from the AP mode map
     * as the last step, since that step touches most of the views.
     */
    private void initView() {
        View page = LayoutInflater.from(getContext()).inflate(R.layout.camera_setting_wireless_setting, null);
        addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        mTitleBar = (RelativeLayout) findViewById(R.id.wireless_setting_title_layout);
        // The title bar is hidden on tablets. The tablet refresh button mRefreshForPad is used
        // there in its place.
        if (DeviceInfo.isTablet(getContext()))
            mTitleBar.setVisibility(View.GONE);
        else
            mTitleBar.setVisibility(View.VISIBLE);
        wifiConnectSwitchLayout = (RelativeLayout) findViewById(R.id.wireless_setting_layout);
        wirelistLay = (RelativeLayout) findViewById(R.id.wirelist_ll);

        // The controller is looked up by the device's MAC address. The AP mode map may be null if
        // it could not be read.
        mDevice = DeviceProvider.getInstance().getCurrentDevice();
        mAPModeList = mDevice.getmAPModeList();
        mController = CameraControllerProvider.getInstance().getCameraControllerByMac(mDevice.getMac());
        wifiListFooterView = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.manual_set_wifi, null,
                false);

        mWifiListView = (ListView) findViewById(R.id.wireless_setting_ssid_list);
        mSSIDTxt = (TextView) findViewById(R.id.latestSSID_tv);
        mEnableTxt = (TextView) findViewById(R.id.wireless_setting_enable_text);

        otherWifes = (TextView) findViewById(R.id.otherwifes);

        mWifiInfoList = new ArrayList<WirelessInfo>();
        mWifiListAdapter = new WifiListAdapter(getContext(), mWifiInfoList);
        // The footer is added as not selectable and sits after the items, so list positions 0 to
        // n-1 match indices in mWifiInfoList.
        mWifiListView.addFooterView(wifiListFooterView, null, false);
        mWifiListView.setAdapter(mWifiListAdapter);
        // The footer stays hidden until the first GETWIFILIST result arrives.
        wifiListFooterView.setVisibility(View.GONE);
        mEnableTips = (TextView) findViewById(R.id.wireless_setting_list_tip);
        mWirelessDetection = (CheckBox) findViewById(R.id.wireless_detection);
        mWifiSaveBtn = (Button) findViewById(R.id.wifi_settings_save);
        mWifiCancelBtn = (Button) findViewById(R.id.wifi_settings_cancel);

        mBtnLayout = (LinearLayout) findViewById(R.id.wifi_settings_popup_bottom);
        wifipwdLayout = (LinearLayout) findViewById(R.id.password_ll);
        wifipwdEt = (EditText) findViewById(R.id.passwordEt);

        mErrorDialog = new CustomOneDialog(getContext());

        mVerifyDialog = new CustomOneDialog(getContext());

        mWarnDialog = new CustomOneDialog(getContext());
        mRefresh = (ImageView) findViewById(R.id.refresh);
        mRefreshForPad = (ImageButton) findViewById(R.id.refreshButton_pad);

        //重置mRefresh refreshpad
        mRefresh.setVisibility(View.INVISIBLE);
        mRefreshForPad.setVisibility(View.INVISIBLE);

        // The on/off switch row is shown only for ethernet devices without wifi5g.
        if (mDevice.features.ethernet && !mDevice.features.wifi5g) {

            wifiConnectSwitchLayout.setVisibility(View.VISIBLE);
        } else {

            wifiConnectSwitchLayout.setVisibility(View.GONE);
        }

        handleAPModeInfo();
    }

    private void initListeners() {


        // isChecked() already reflects the state after the click.
        mWirelessDetection.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mWirelessDetection.isChecked()) {//勾选

                    // The label is filled only when it is empty, so an SSID set earlier, for
                    // example by the password dialog, is kept.
                    if (mSSIDTxt.getText().toString() == null || mSSIDTxt.getText().toString().equals("")) {

                        if (mDevice.features.wifi5g) {
                            mSSIDTxt.setText(getResources().getString(R.string.assigned_wifi) + ":" + ssid);
                        } else {

                            mSSIDTxt.setText(getResources().getString(R.string.assigned_wifi) + ":" + mAPModeList.get("SSID"));
                        }
                    }
                    getWirelessList();

                } else {
                    // Unchecking empties the list and hides everything tied to it, including the
                    // manual-setup footer.
                    mWifiInfoList.clear();
                    mWifiListAdapter.notifyDataSetChanged();
                    mRefresh.setVisibility(View.GONE);
                    if (DeviceInfo.isTablet(getContext())) {
                        mRefreshForPad.setVisibility(View.GONE);
                    }
                    mEnableTips.setVisibility(View.GONE);
                    mSSIDTxt.setVisibility(View.GONE);
                    wifiListFooterView.setVisibility(View.GONE);

                }
                // The map is re-read from the device because the OPENWIRELESS branch may have
                // replaced it there.
                mAPModeList = mDevice.getmAPModeList();

                // The Save and Cancel row is shown only when the checkbox differs from the
                // device's current state. For ALPHA, "WirelessDisable"="0" means wireless is on,
                // so checked hides the row and unchecked shows it. With "1", checked shows the
                // row.
                if (mDevice.get_camera_type() == CameraType.ALPHA) {
                    if ("0".equals(mAPModeList.get("WirelessDisable"))) {
                        if (mWirelessDetection.isChecked()) {
                            mBtnLayout.setVisibility(View.GONE);
                        } else {
                            mBtnLayout.setVisibility(View.VISIBLE);
                        }
                    } else if ("1".equals(mAPModeList.get("WirelessDisable"))) {
                        if (mWirelessDetection.isChecked()) {
                            mBtnLayout.setVisibility(View.VISIBLE);
                        } else {
                            mBtnLayout.setVisibility(View.GONE);
                        }
                    }
                } else if (mDevice.get_camera_type() == CameraType.APPRO
                        || mDevice.get_camera_type() == CameraType.NIPCA) {

                    // NIPCA and APPRO report the state in "enable": "off" or "no" means off and
                    // "on" or "yes" means on. The row is shown only when the checkbox state
                    // differs from that value.
                    if ("off".equals(mAPModeList.get("enable")) || "no".equals(mAPModeList.get("enable"))) {
                        if (mWirelessDetection.isChecked()) {
                            mBtnLayout.setVisibility(View.VISIBLE);
                        } else {
                            mBtnLayout.setVisibility(View.GONE);
                        }
                    } else if ("on".equals(mAPModeList.get("enable")) || "yes".equals(mAPModeList.get("enable"))) {
                        if (mWirelessDetection.isChecked()) {
                            mBtnLayout.setVisibility(View.GONE);
                        } else {
                            mBtnLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        // Acts only while the password layout is visible, which happens on the wifi5g path. It
        // swaps the password entry for the scanned network list.
        otherWifes.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (wifipwdLayout.getVisibility() == View.VISIBLE) {
                    wifipwdLayout.setVisibility(View.GONE);
                    getWirelessList();
                }

            }
        });
        // The position indexes mWifiInfoList directly because the footer comes after every item
        // and is not selectable.
        mWifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCurrentWireless = mWifiInfoList.get(position);
                // The chosen network is also stored in the WirelessController singleton and
                // highlighted in the adapter.
                WirelessController.getInstance().setCurrentWifi(mCurrentWireless);
                mWifiListAdapter.setmCurrentWifi(position);
                mWifiListAdapter.notifyDataSetChanged();
                if (mDevice.get_camera_type() == CameraType.ALPHA) {
                    // An encryption value of "0" is treated as needing no password: the password
                    // is set empty, setwifi is set, and Save is offered straight away. Any other
                    // value opens the password dialog.
                    if (mCurrentWireless.getEncryption().equals("0")) {
                        setwifi = true;
                        mCurrentWireless.setPassword("");
                        mBtnLayout.setVisibility(View.VISIBLE);
                    } else {
                        mBtnLayout.setVisibility(View.GONE);
                        showInputDevicePwdDialog();
                    }
                } else if (mDevice.get_camera_type() == CameraType.APPRO
                        || mDevice.get_camera_type() == CameraType.NIPCA) {
                    // Because && binds tighter than ||, this is true for encryption "0", for nipca
                    // encryption "none", or for a null encryption together with nipca "null".
                    if ("0".equals(mCurrentWireless.getEncryption())
                            || "none".equals(mCurrentWireless.getEncryption_nipca())
                            || mCurrentWireless.getEncryption() == null
                            && "null".equals(mCurrentWireless.getEncryption_nipca())) {
                        setwifi = true;
                        mCurrentWireless.setPassword("");
                        mBtnLayout.setVisibility(View.VISIBLE);
                    } else {
                        mBtnLayout.setVisibility(View.GONE);
                        showInputDevicePwdDialog();
                    }
                }


            }
        });

        // After the flag updates, the outcome follows this table. Checked with setwifi:
        // setWifiInfoToBabyCamAndConnectWifi on wifi5g devices, otherwise setDeviceWireless.
        // Checked without setwifi: setDeviceWireless on wifi5g devices, otherwise openWireless.
        // Unchecked: closeWireless.
        mWifiSaveBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mDevice.features.wifi5g) {
                    if (wifipwdLayout.getVisibility() == View.VISIBLE) {
                        // Concatenating with "" turns the Editable into a String.
                        pwd = "" + wifipwdEt.getText();
                        if (!"".equals(pwd)) {
                            setwifi = true;
                        }
                    } else {
                        setwifi = false;
                    }
                }

                // Runs for every device type. On devices without wifi5g, pwd keeps whatever value
                // it held before this click.
                if (wifipwdLayout.getVisibility() == View.VISIBLE) {
                    if (!"".equals(pwd)) {
                        setwifi = true;
                    }
                }

                if (mWirelessDetection.isChecked()) {//选中并连接wifi
                    if (setwifi) {
                        if (mDevice.features.wifi5g) {
                            setWifiInfoToBabyCamAndConnectWifi();
                        } else {
                            setDeviceWireless();
                        }
                    } else {
                        if (mDevice.features.wifi5g) {
                            setDeviceWireless();
                        } else {
                            openWireless();
                        }

                    }
                } else {//取消选中，关闭wifi
                    closeWireless();
                }
            }
        });

        // On wifi5g devices Cancel only clears the password and hides the buttons. Otherwise an
        // open network just hides the buttons and returns. In any other case the checkbox is put
        // back to its previous state.
        mWifiCancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mDevice.features.wifi5g) {
                    wifipwdEt.setText("");
                    mBtnLayout.setVisibility(View.GONE);
                } else {
                    if (mCurrentWireless != null) {
                        if (mDevice.get_camera_type() == CameraType.ALPHA) {
                            if (mCurrentWireless.getEncryption().equals("0")) {
                                mBtnLayout.setVisibility(View.GONE);
                                return;
                            }
                        } else if (mDevice.get_camera_type() == CameraType.APPRO
                                || mDevice.get_camera_type() == CameraType.NIPCA) {
                            if ("0".equals(mCurrentWireless.getEncryption())
                                    || "none".equals(mCurrentWireless.getEncryption_nipca())
                                    || mCurrentWireless.getEncryption() == null
                                    && "null".equals(mCurrentWireless.getEncryption_nipca())) {
                                mBtnLayout.setVisibility(View.GONE);
                                return;
                            }
                        }
                    }

                    // When checked, this unchecks the box and clears the list. When unchecked, it
                    // rechecks the box and reloads the list, which mirrors the checkbox click
                    // handling.
                    if (mWirelessDetection.isChecked()) {
                        mWifiInfoList.clear();
                        mWifiListAdapter.notifyDataSetChanged();
                        mRefresh.setVisibility(View.GONE);
                        if (DeviceInfo.isTablet(getContext())) {
                            mRefreshForPad.setVisibility(View.GONE);
                        }
                        mEnableTips.setVisibility(View.GONE);
                        mSSIDTxt.setVisibility(View.GONE);
                        wifiListFooterView.setVisibility(View.GONE);
                        mWirelessDetection.setChecked(false);
                    } else {
                        if (mSSIDTxt.getText().toString() == null || mSSIDTxt.getText().toString().equals("")) {
                            if (mDevice.features.wifi5g) {
                                mSSIDTxt.setText(getResources().getString(R.string.assigned_wifi) + ":" + ssid);
                            } else {

                                mSSIDTxt.setText(getResources().getString(R.string.assigned_wifi) + ":" + mAPModeList.get("SSID"));
                            }
                        }
                        getWirelessList();
                        mWirelessDetection.setChecked(true);
                    }
                    mBtnLayout.setVisibility(View.GONE);
                }

            }

        });

        // temp is captured in onTextChanged. The Save row is shown and enabled while the field
        // holds at least one character and hidden when it is emptied.
        wifipwdEt.addTextChangedListener(new TextWatcher() {

            private CharSequence temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (temp.length() > 0) {
                    mBtnLayout.setVisibility(View.VISIBLE);
                    mWifiSaveBtn.setEnabled(true);
                    mWifiSaveBtn.setBackgroundResource(R.drawable.dialog_two_button_selector);
                } else {
                    mBtnLayout.setVisibility(View.GONE);
                }

            }
        });

        // Refresh hides the Save row and reloads the list, which also clears the current
        // selection.
        mRefresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mTitleBar.invalidate();
                mBtnLayout.setVisibility(View.GONE);
                getWirelessList();
            }
        });
        mRefreshForPad.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mBtnLayout.setVisibility(View.GONE);
                getWirelessList();
            }
        });

        // The footer row opens ManualSetWifiPage for entering a network by hand.
        wifiListFooterView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startPage(new ManualSetWifiPage(getContext()));
            }
        });

    }


    /**
     * Uses the WirelessController singleton rather than mController to scan. It looks for the
     * entry whose SSID with "123" appended equals the phone's SSID; for example, entry "Home"
     * matches a phone SSID of "Home123". The first match gets pwd as its password and is sent with
     * setDeviceWireless, which shows the same progress dialog again and reports to mHandler.
     */
    private void setWifiInfoToBabyCamAndConnectWifi() {
        showConnectingProgressDialog(R.string.progressLoadSettings);
        WirelessController.getInstance().getWirelessList(new WirelessController.OnGetWirelessListListener() {

            @Override
            public void onGetWirelessList(ArrayList<WirelessInfo> mWifiInfoList) {
                boolean isSSidEqual = false;
                if (mWifiInfoList != null) {

                    for (WirelessInfo list : mWifiInfoList) {
                        if (ssid.equals(list.getSsid() + "123")) {
                            isSSidEqual = true;
                            WirelessController.getInstance().setCurrentWifi(list);
                            mCurrentWireless = list;

                            mCurrentWireless.setPassword(pwd);
                            setDeviceWireless();
                            break;
                        } else {
                            // A later non-matching entry cannot clear the flag, because the loop
                            // breaks on the first match.
                            isSSidEqual = false;
                        }
                    }
                    // With no match, or a null list, the progress dialog is dismissed and no
                    // message is sent, so the screen stays as it was.
                    if (!isSSidEqual) {
                        if (mConnPd.isShowing()) {
                            mConnPd.dismiss();
                        }
                    }
                } else {
                    if (mConnPd.isShowing()) {
                        mConnPd.dismiss();
                    }
                }
            }
        });
    }

    /**
     * open Wireless
     */
    private void openWireless() {
        showConnectingProgressDialog(R.string.wireless_setting_open_wireless);
        mController.openWireless(new WirelessController.OnSetWirelessResultListener() {

            public void onSetWirelessResult(int rep) {
                // rep becomes msg.what, which the OPENWIRELESS branch reads as -1, 0 or 1.
                mHandler.sendMessage(mHandler.obtainMessage(rep, AppEnum.OPENWIRELESS));

            }
        });

    }

    /**
     * close Wireless
     */
    private void closeWireless() {
        showConnectingProgressDialog(R.string.wireless_setting_close_wireless);
        // The list is emptied before the request is sent, so it is already cleared whatever result
        // comes back.
        mWifiInfoList.clear();
        mWifiListAdapter.notifyDataSetChanged();
        mController.closeWireless(new WirelessController.OnSetWirelessResultListener() {

            public void onSetWirelessResult(int rep) {
                mHandler.sendMessage(mHandler.obtainMessage(rep, AppEnum.CLOSEWIRELESS));
            }
        });
    }

    /**
     * Sends mCurrentWireless with whatever password was set on it. The three callbacks map to what
     * codes 1, 0 and -1 for the SET_DEVICE_WIRELESS branch.
     */
    private void setDeviceWireless() {
        showConnectingProgressDialog(R.string.progressLoadSettings);
        mController.setDeviceWireless(mCurrentWireless, new WirelessController.OnSetWirelessListener() {

            @Override
            public void onSetWirelessFinish() {
                mHandler.sendMessage(mHandler.obtainMessage(1,
                        AppEnum.SET_DEVICE_WIRELESS));
            }

            @Override
            public void onSetWirelessFail() {
                mHandler.sendMessage(mHandler.obtainMessage(0,
                        AppEnum.SET_DEVICE_WIRELESS));
            }

            @Override
            public void onErrorParams() {
                mHandler.sendMessage(mHandler.obtainMessage(-1,
                        AppEnum.SET_DEVICE_WIRELESS));
            }

        });
    }


    /**
     * Handle AP mode info
     */
    private void handleAPModeInfo() {
        // The phone's SSID is read only when the map is present. Map values other than those
        // tested leave the checkbox and views in their layout defaults.
        if (mAPModeList != null) {
            ssid = DlinkUtils.getCurrentConnectionSSID();
            if (mDevice.get_camera_type() == CameraType.ALPHA) {
                String apmode = mAPModeList.get("WirelessDisable");
                // For ALPHA, "1" means wireless is off, so the SSID label, password field and list
                // area are hidden.
                if ("1".equals(apmode)) {
                    wifiOnOffStatusAtFirst = false;
                    mWirelessDetection.setChecked(false);
                    mSSIDTxt.setVisibility(View.GONE);
                    wifipwdLayout.setVisibility(View.GONE);
                    wirelistLay.setVisibility(View.GONE);
                } else if ("0".equals(apmode)) {
                    mSSIDTxt.setVisibility(View.VISIBLE);
                    wifiOnOffStatusAtFirst = true;
                    mWirelessDetection.setChecked(true);
                    // A wifi5g device asks for a password for the phone's current network instead
                    // of showing a scanned list. Otherwise the device's SSID is shown and a scan
                    // is started.
                    if (mDevice.features.wifi5g) {
                        mSSIDTxt.setText(getResources().getString(R.string.assigned_wifi) + ":" + ssid);
                        wifipwdLayout.setVisibility(View.VISIBLE);
                        wifipwdEt.setFocusable(true);
                        wifipwdEt.setFocusableInTouchMode(true);
                        wirelistLay.setVisibility(View.GONE);
                    } else {

                        mSSIDTxt.setText(getResources().getString(R.string.assigned_wifi) + ":" + mAPModeList.get("SSID"));
                        wifipwdLayout.setVisibility(View.GONE);
                        getWirelessList();
                    }
                }
            } else if (mDevice.get_camera_type() == CameraType.NIPCA || mDevice.get_camera_type() == CameraType.APPRO) {
                // NIPCA and APPRO take the state from "enable" and the SSID from "essid". The off
                // branch here leaves the list area's visibility unchanged.
                String apmode = mAPModeList.get("enable");
                if ("off".equals(apmode) || "no".equals(apmode)) {
                    wifiOnOffStatusAtFirst = false;
                    mWirelessDetection.setChecked(false);
                    mSSIDTxt.setVisibility(View.GONE);
                    wifipwdLayout.setVisibility(View.GONE);
                } else if ("on".equals(apmode) || "yes".equals(apmode)) {
                    wifiOnOffStatusAtFirst = true;
                    mSSIDTxt.setVisibility(View.VISIBLE);
                    mWirelessDetection.setChecked(true);
                    if (mDevice.features.wifi5g) {
                        mSSIDTxt.setText(getResources().getString(R.string.assigned_wifi) + ":" + ssid);
                        wifipwdLayout.setVisibility(View.VISIBLE);
                        wifipwdEt.setFocusable(true);
                        wifipwdEt.setFocusableInTouchMode(true);
                    } else {

                        mSSIDTxt.setText(getResources().getString(R.string.assigned_wifi) + ":" + mAPModeList.get("essid"));
                        wifipwdLayout.setVisibility(View.GONE);
                        getWirelessList();
                    }
                }
            }

        } else {
            // Without a map the checkbox is locked unchecked, its label is greyed out, and an
            // error dialog is shown.
            mWirelessDetection.setChecked(false);
            mWirelessDetection.setClickable(false);
            mEnableTxt.setTextColor(Color.GRAY);
            showDialog(mErrorDialog, R.string.toast_connection_failed,
                    R.string.wireless_setting_getMode_fail_tips);
        }

    }

    /**
     * The message is always set, but the dialog is shown only when isAlive() returns true.
     */
    private void showDialog(CustomOneDialog customDialog, int titleId, int errorMsgId) {
        customDialog.setMessage(titleId, errorMsgId);
        if (isAlive()) {
            customDialog.show();
        }
    }

    /**
     * get Wireless List
     */
    private void getWirelessList() {
        // Shows the list area and the progress dialog, empties the list, and clears the highlight
        // with -1 before requesting a scan. The callback replaces the field with the returned
        // list, and the handler then hands it to the adapter.
        wirelistLay.setVisibility(View.VISIBLE);
        showConnectingProgressDialog(R.string.progressLoadSettings);
        mWifiInfoList.clear();
        mWifiListAdapter.notifyDataSetChanged();
        mWifiListAdapter.setmCurrentWifi(-1);
        mController.getWIFIList(new WirelessController.OnGetWirelessListListener() {

            @Override
            public void onGetWirelessList(ArrayList<WirelessInfo> arrayList) {
                if (arrayList != null) {
                    mWifiInfoList = arrayList;
                    mHandler.sendMessage(mHandler.obtainMessage(1,
                            AppEnum.GETWIFILIST));
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(0, AppEnum.GETWIFILIST));
                }
            }
        });

    }

    /**
     * show Connecting Progress Dialog
     *
     * @param msgId the Id of string resource
     */

    private void showConnectingProgressDialog(int msgId) {
        // A single loading dialog is created on first use and reused; only its text changes on
        // each call. A tap outside does not cancel it, but cancelling it with back leaves the
        // page: tablets notify the responder with defaultPage=true, and phones call stopPage.
        if (mConnPd == null) {
            mConnPd = new Dialog(getContext(), R.style.custom_loading_progress_dialog);
            mConnPd.setContentView(R.layout.loading_dialog_view);
            mConnPd.setCanceledOnTouchOutside(false);
            mConnPd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (DeviceInfo.isTablet(getContext())) {
                        Bundle params = new Bundle();
                        params.putBoolean("defaultPage", true);
                        notifyResponder(params);
                    } else {
                        stopPage();
                    }
                }
            });

            mConnPd.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes the search key so it cannot act while the dialog is
                    // up. Every other key gets default handling.
                    if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                        return true;
                    }
                    return false;
                }

            });
        }
        TextView msgTxt = (TextView) mConnPd.findViewById(R.id.loading_progress_text);
        msgTxt.setText(msgId);
        mConnPd.show();
    }

    /**
     * show Input Password Dialog
     */
    private void showInputDevicePwdDialog() {
        // The password dialog is built once, and its listeners read the fields at click time, so
        // they always use the current mCurrentWireless.
        if (inputPasswordDialog == null) {
            inputPasswordDialog = new Dialog(getContext(), R.style.popupDialog);
            inputPasswordDialog.setContentView(R.layout.custom_two_button_input_devicepwd_dialog2);
            final TextView title = (TextView) inputPasswordDialog.findViewById(R.id.customTitle);
            mSsid = (TextView) inputPasswordDialog.findViewById(R.id.wifiname_txt);
            mInputPasswordTxt = (EditText) inputPasswordDialog.findViewById(R.id.input_device_password);
            mPsdSaveBtn = (Button) inputPasswordDialog.findViewById(R.id.buttonDone);
            Button cancelBtn = (Button) inputPasswordDialog.findViewById(R.id.buttonCancel);

            title.setText(R.string.setup_connect_device_wireless_title);
            mPsdSaveBtn.setText(R.string.doneSet);
            cancelBtn.setText(R.string.cancel);
            mPsdSaveBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is hidden before dismissing. The entered password is then
                    // stored on the chosen network, the SSID label is updated, and setwifi is set
                    // so that Save sends this network.
                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mInputPasswordTxt.getWindowToken(), 0);
                    inputPasswordDialog.dismiss();
                    mCurrentWireless.setPassword(mInputPasswordTxt.getText().toString() + "");
                    mInputPasswordTxt.setText("");
                    mBtnLayout.setVisibility(View.VISIBLE);
                    mSSIDTxt.setText(getResources().getString(R.string.assigned_wifi) + ":" + mCurrentWireless.getSsid());
                    setwifi = true;
                }
            });
            cancelBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    mInputPasswordTxt.setText("");
                    inputPasswordDialog.dismiss();
                    // Cancel clears the list highlight with -1 and hides Save, so the row picked
                    // earlier no longer counts as chosen.
                    mWifiListAdapter.setmCurrentWifi(-1);
                    mWifiListAdapter.notifyDataSetChanged();
                    mBtnLayout.setVisibility(View.GONE);
                }
            });

            inputPasswordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning false leaves the back key to the dialog's default handling, which
                    // dismisses it. This listener only hides the Save row first.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        mBtnLayout.setVisibility(View.GONE);
                    }
                    return false;
                }

            });
            mInputPasswordTxt.addTextChangedListener(new TextWatcher() {

                private CharSequence temp;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    temp = s;
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (mCurrentWireless != null) {
                        if (DlinkUtils.verfiyWifiPasswordFormat(mDevice, mCurrentWireless, temp)) {
                            mPsdSaveBtn.setEnabled(true);
                            mPsdSaveBtn.setBackgroundResource(R.drawable.dialog_two_button_selector);

                        } else {
                            mPsdSaveBtn.setEnabled(false);
                            mPsdSaveBtn.setBackgroundResource(R.drawable.dialog_two_button_gray);
                        }
                    }
                }
            });
        }
        // Each time the dialog opens, the field is cleared and Done is disabled and greyed until
        // valid input is typed.
        mInputPasswordTxt.setText("");
        mSsid.setText(mCurrentWireless.getSsid());
        mPsdSaveBtn.setEnabled(false);
        mPsdSaveBtn.setBackgroundResource(R.drawable.dialog_two_button_gray);
        if (isAlive()) {
            inputPasswordDialog.show();
        }
    }
}
