/*
 * Walks the user through setup pictures chosen by the setup mode, then starts the matching camera
 * connection when OK is pressed on the last page. onCreateView reads the arguments and shared
 * wizard data, records the phone's current Wi-Fi details, and builds the SetupFlow, pages and
 * dialogs in that order. Scans and connections report back through one of three
 * SetupFlow.StatusListener classes. sendWifiInfoToDevice passes router credentials to the camera
 * through WirelessController, whose callbacks post 2901 or 2902 to SetupStepHandler; on 2901 the
 * camera's AP mode is closed and the phone rejoins the router, watched by MyWifiStatusListener.
 */
package app.wizard;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsHelper;
import app.camera.WirelessController;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.CustomDialog.DialogListener;
import app.dialog.DialogView;
import app.device.DeviceInfo;
import app.device.DeviceModel;
import app.host.BottomBarFragment.BottomBarConfig;
import app.host.BottomBarFragment.BottomBarMode;
import app.host.FragmentBase.ToolbarConfig;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.net.Response;
import app.net.ServerConfig;
import app.wifi.WifiUtil;
import app.wizard.QrcSetupData.DeviceSelectData;
import app.wizard.QrcSetupData.QrCodeData;
import app.wizard.QrcSetupData.RouterWifiInfo;
import app.wizard.WizardConfig.CameraEntry;
import com.drarano.framework.ui.control.PageViewAdapter;
import com.drarano.mydlink.gui.component.PageIndicator;
import dcp.DcpController;
import dcp.DcpDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SetupStepFragment extends BaseWizardFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    // 日志标签
    final String TAG = "Wizard_SetupStep";

    // ==================== 常量定义 ====================

    /** Wi-Fi 加密类型常量 */
    private final int ENCRYPTION_NONE = 9000;
    /**
     * ENCRYPTION_TKIP and ENCRYPTION_AES, together with ENCRYPTION_NONE above, are the values
     * getWifiSecurityType returns; saveRouterInfo stores that result in routerWifiInfo.wpaVersion,
     * which sendWifiInfoToDevice compares against these constants.
     */
    private final int ENCRYPTION_TKIP = 9001;
    private final int ENCRYPTION_AES = 9002;

    /** BLE 模式 */
    private final int BT_MODE = 5;

    // ==================== 成员变量 ====================

    /** UI 组件 */
    private View rootView;
    private TextView titleText;
    private TextView tvSetupStep;
    private TextView descriptionText;
    private ImageView btnPrev;
    private ImageView btnNext;
    private ViewPager viewPager;
    private PageIndicator indicator;
    private PageViewAdapter vpAdapter;
    /**
     * Working copy of the pager position; Prev, Next and onOkClick each reload it from viewPager
     * before reading it, so a stale value is never used.
     */
    private int currPage;

    /** 设备相关 */
    private DcpController dcpController;
    /**
     * Shared wizard state from WizardFlow.getInstance; it is given the found DcpDevice before the
     * device password step opens.
     */
    private WizardFlow wizardFlow;
    /**
     * Camera catalog taken from shared data "WizardLIBDataDef", or an empty WizardConfig when that
     * entry is missing; SetupFlow is built from it and findCameraWithModelName searches its
     * cameras list.
     */
    private WizardConfig wizardLibData;
    /**
     * Assigned only in saveData from the matched catalog entry; when it is ALPHA,
     * sendWifiInfoToDevice uses numeric security codes, and any other value, including null, takes
     * the text-code branch.
     */
    private DeviceModel deviceModel;

    /** WiFi 信息 */
    private SetupFlow wifiMonitor;
    /**
     * Snapshot of the phone's current Wi-Fi, refreshed in every onCreateView and shared as
     * "RouterWifiInfo"; its SSID is both sent to the camera and used to rejoin the router
     * afterwards.
     */
    private RouterWifiInfo routerWifiInfo;
    /**
     * Device chosen earlier, read from "SelectDeviceData" or created empty; its camera.setupSteps
     * map supplies the page list, and its model and version are handed to SetupFlow.
     */
    private DeviceSelectData deviceSelectData;
    /**
     * Read from "QRCODE_SETTINGS" only when the fragment has arguments, so it stays null otherwise
     * and every QR branch checks for that.
     */
    private QrCodeData qrCodeSettings;
    /**
     * Router password typed in passwordInputDialog; it is sent to the camera and reused by
     * disconnectWifi to rejoin the router.
     */
    private String password;

    /** 列表 */
    private List pageViewList = new ArrayList();

    /** 对话框 */
    private CustomDialog noBabyCameraDialog;
    /**
     * Its OK button starts disabled (end of createDialogs) and afterTextChanged2 enables it only
     * while the text is non-empty.
     */
    private CustomDialog passwordInputDialog;
    private CustomDialog noBabyCamReDialog;
    /**
     * Shown by onOkClick in setupMode BT_MODE when the package manager reports no Bluetooth LE
     * feature.
     */
    private CustomDialog noBlemoduleDialog;
    /**
     * Shown by ConnectToDibListener when the phone fails to join the camera; Cancel falls back to
     * ApInputFragment and OK retries the connection.
     */
    private CustomDialog noInternetDialog;

    /** Handler */
    private Handler handler;

    /** 标志 */
    private boolean retryRequested;
    /**
     * Set true just before the dcpScanDialog retry calls onOkClick, and cleared in onCreateView
     * and when an onOkClick final-page branch runs to its end.
     */
    private boolean retryDialogRequested = false;
    /**
     * Overwritten with PAGE_CONTROL each time createPageViews runs.
     */
    private int dataFrom = QrcSetupData.DATA_FROM_DEFAULT;
    /**
     * Created in onCreateView; shown while a scan, connection or wireless request runs and
     * dismissed by the listeners, the handler, the retry dialogs and onPause.
     */
    DialogView progressDialog;
    /**
     * Must be set before setupViews runs, because createPageViews inflates every page with it.
     */
    LayoutInflater mInflater;
    /**
     * Defaults to "manual" and is replaced by the shared "OP_MODE" string; the QR branches in
     * onOkClick run only when it equals "qrcode", ignoring case.
     */
    private String operation_Mode = "manual";
    /**
     * True once the last page is showing (or the single page of an AP or BLE flow); onOkClick only
     * advances pages while it is false and starts the connection once it is true.
     */
    private boolean isFinished = false;

    /** LED 图标 */
    int[] led_img_id = {
        ImageRes.l,
        ImageRes.m,
        ImageRes.n,
        ImageRes.o
    };

    /** Model */
    CameraEntry _model = null;

    /** 设置模式 */
    private int setupMode;

    // ==================== Handler ====================

    /**
     * 弱引用 Handler
     */
    static class SetupStepHandler extends Handler {
        /**
         * Weak reference so a message still queued does not keep the fragment reachable after it
         * is gone.
         */
        private final WeakReference mActivity;

        public SetupStepHandler(SetupStepFragment activity) {
            mActivity = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SetupStepFragment outer = (SetupStepFragment) mActivity.get();
            try {
                // 2901 is posted by sendWifiInfoToDevice's onSuccess and starts disconnectWifi;
                // 2902 comes from onFailure or onError and offers the retry dialog.
                switch (msg.what) {
                    case 2901: // 成功
                        outer.disconnectWifi();
                        break;
                    case 2902: // 失败
                        if (outer.progressDialog != null) {
                            outer.progressDialog.dismiss();
                        }
                        // The OK button of this dialog calls sendWifiInfoToDevice again with the
                        // same SSID and password.
                        outer.deviceConnectedDialog.show();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    }

    // ==================== 监听器 ====================

    /**
     * 密码对话框监听器
     */
    private class MyDialogListener implements CustomDialog.InputDialogListener {

        @Override
        public void onTextChanged2(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onViewClick(View v) {
            // The dialog is closed first, whichever button was pressed.
            passwordInputDialog.cancel();
            // Buttons tagged neither Cancel nor OK do nothing; Cancel shows cancelSetupDialog only
            // when retryRequested is set, and onCreateView sets it to false.
            if ((Integer) v.getTag() != CustomDialog.TAG_ID_CANCEL) {
                if ((Integer) v.getTag() == CustomDialog.TAG_ID_OK) {
                    try {
                        // If the field cannot be read, the exception is logged and password keeps
                        // its earlier value, yet the send below still runs.
                        EditText editText = (EditText) passwordInputDialog.findViewById(ViewIds.n);
                        password = editText.getText().toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 将 Wi-Fi 信息发送到摄像头
                    sendWifiInfoToDevice();
                }
            } else if (retryRequested) {
                cancelSetupDialog.show();
            }
        }

        @Override
        public void beforeTextChanged2(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged2(Editable s) {
            // 密码不为空时才可点击确定
            View okView = passwordInputDialog.findViewByTag(CustomDialog.TAG_ID_OK);
            if (okView != null) {
                okView.setEnabled(s.toString().length() > 0);
            }
        }

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
        }

        @Override
        public void onItemClick2(AdapterView parent, View view, int position, long id) {
        }
    }

    /**
     * Wi-Fi 路由器状态监听器
     */
    private class MyWifiStatusListener implements SetupFlow.StatusListener {

        @Override
        public void onStatus(int status, Object userData) {
            // 保存当前连接的 Wi-Fi 信息（路由器）
            WifiConfiguration configuredAp = wifiMonitor.getWifiConfig();
            if (configuredAp != null) {
                setData("ConnRouterConfig", configuredAp);
            }

            // 9006 and 9002 both lead to NoBabyCamFragment, but only 9006 stops the setup flow;
            // 9005 advances to the device password step; 9007 stops and asks for confirmation;
            // 9001, 9003 and 9004 are ignored.
            switch (status) {
                // 连接路由器成功但无法找到摄像头
                case 9006:
                    TunnelSettings.logStageA(TAG, "ConnectToRouterListener", " mobile connect to router and can't find device");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (wifiMonitor != null) {
                        wifiMonitor.stopSetup();
                    }
                    openFragment(new NoBabyCamFragment(), "Wizard_NoBabyCamView");
                    break;

                // 成功找到摄像头
                case 9005:
                    TunnelSettings.logStageA(TAG, "ConnectToRouterListener", " mobile connect to router and find device");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (wifiMonitor != null) {
                        wifiMonitor.stopSetup();
                    }
                    // The instanceof test already rejects null; without a DcpDevice the flow has
                    // been stopped and the user stays on this page.
                    if (userData == null || !(userData instanceof DcpDevice)) {
                        break;
                    }
                    DcpDevice device = (DcpDevice) userData;
                    // 设置连接的摄像头信息
                    dcpController.setDevice(device);
                    // The controller and wizardFlow both get the device before
                    // DevicePasswordWizard opens, so that step can read it from either.
                    wizardFlow.setDeviceInfo(device);
                    // 记录步骤
                    connectionManager.trackStep(16);
                    openFragment(new DevicePasswordWizard(), "Wizard_SetDevicePassword");
                    break;

                case 9001:
                    break;

                case 9004:
                    break;

                // 连接失败
                case 9002:
                    TunnelSettings.logStageA(TAG, "ConnectToRouterListener", " mobile connect to router fail");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    openFragment(new NoBabyCamFragment(), "Wizard_NoBabyCamView");
                    break;

                case 9003:
                    break;

                case 9007:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (wifiMonitor != null) {
                        wifiMonitor.stopSetup();
                    }
                    if (backConfirmDialog != null) {
                        backConfirmDialog.show();
                    }
                    break;
            }
        }
    }

    /**
     * 扫描设备监听器
     */
    private class ScanDeviceListener implements SetupFlow.StatusListener {

        @Override
        public void onStatus(int status, Object userData) {
            // Used by the scan started in onOkClick for modes other than 2 and BT_MODE; only 9006
            // and 9005 act, and every other status is ignored.
            switch (status) {
                // 找不到设备
                case 9006:
                    TunnelSettings.logStageA(TAG, "ScanDeviceListener", " find device fail");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The one-button dialog only closes itself, leaving the user on this page to
                    // press OK and scan again.
                    noBabyCameraDialog.show();
                    if (wifiMonitor != null) {
                        wifiMonitor.stopSetup();
                    }
                    break;

                case 9004:
                    break;

                case 9003:
                    break;

                // 成功找到摄像头
                case 9005:
                    TunnelSettings.logStageA(TAG, "ScanDeviceListener", " find device success");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (wifiMonitor != null) {
                        wifiMonitor.stopSetup();
                    }
                    if (userData == null || !(userData instanceof DcpDevice)) {
                        break;
                    }
                    DcpDevice device = (DcpDevice) userData;
                    // 设置连接的摄像头信息
                    dcpController.setDevice(device);
                    // handleDeviceFound reads the device back from dcpController, so setDevice
                    // must come first.
                    handleDeviceFound(device);
                    break;

                case 9002:
                    break;

                case 9001:
                    break;
            }
        }
    }

    /**
     * 连接到设备的状态监听器（AP 模式）
     */
    private class ConnectToDibListener implements SetupFlow.StatusListener {

        @Override
        public void onStatus(int status, Object userData) {
            // Used for the QR connection in mode 2; on 9002 the progress is dismissed and
            // noInternetDialog offers Cancel or a retry, while the setup flow is left running.
            switch (status) {
                // 连接失败
                case 9002:
                    TunnelSettings.logStageA(TAG, "ConnectToDeviceListener", " mobile connect to device fail");
                    noInternetDialog.show();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;

                case 9001:
                    break;

                case 9004:
                    break;

                case 9003:
                    break;

                // 成功找到摄像头
                case 9005:
                    TunnelSettings.logStageA(TAG, "ConnectToDeviceListener", " mobile connect to device and find it");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (wifiMonitor != null) {
                        wifiMonitor.stopSetup();
                    }
                    if (userData == null || !(userData instanceof DcpDevice)) {
                        break;
                    }
                    DcpDevice device = (DcpDevice) userData;
                    // 设置连接的摄像头信息
                    dcpController.setDevice(device);
                    // 存储 AP IP
                    WifiManager wifiMan = (WifiManager) getActivity().getSystemService("wifi");
                    WifiInfo wifiInf = wifiMan.getConnectionInfo();
                    // Kept under "DEVICE_APMODE_IP" only when intToIp returns a non-null string.
                    String ip = DialogFactory.intToIp(wifiInf.getIpAddress());
                    if (ip != null)
                        setData("DEVICE_APMODE_IP", ip);

                    handleDeviceFound(device);
                    break;

                // 找不到设备
                case 9006:
                    TunnelSettings.logStageA(TAG, "ConnectToDeviceListener", " mobile connect to device, but can't find device");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // dcpScanDialog offers Cancel, which only dismisses progress, or OK, which
                    // reruns onOkClick.
                    dcpScanDialog.show();
                    if (wifiMonitor != null) {
                        wifiMonitor.stopSetup();
                    }
                    break;

                case 9007:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Unlike MyWifiStatusListener, the setup flow is not stopped here before the
                    // confirmation dialog.
                    if (backConfirmDialog != null) {
                        backConfirmDialog.show();
                    }
                    break;
            }
        }
    }

    // ==================== 核心方法 ====================

    /**
     * 处理发现设备后的逻辑
     *
     * @param device 发现的设备
     */
    private void handleDeviceFound(DcpDevice device) {
        // Outside mode 2 the device goes straight to the password step; in mode 2 the catalog
        // entry must be found first, since saveData needs _model to pick the DeviceModel, and
        // without a match the user stays on this page with progress already dismissed.
        if (setupMode != 2) {
            wizardFlow.setDeviceInfo(device);
            connectionManager.trackStep(16);
            openFragment(new DevicePasswordWizard(), "Wizard_SetDevicePassword");
        } else {
            // Cleared so a match from an earlier device cannot carry over when
            // findCameraWithModelName finds nothing.
            _model = null;
            findCameraWithModelName();
            saveData(device);
            if (_model != null) {
                connectionManager.trackStep(14);
                openFragment(new WifiSelectFragment(), "Wizard_SelectWifi");
            }
        }
    }

    /**
     * 保存设备数据
     *
     * @param device 设备对象
     */
    private void saveData(DcpDevice device) {
        try {
            // The whole DcpDevice is shared as "AttachDevice" for later steps.
            setData("AttachDevice", device);

            // WirelessController is pointed at the found device's IP with user "admin", the
            // device's password and HTTPS only; later calls such as applyWirelessConfig and
            // disableApMode talk to it through this config.
            ServerConfig server = new ServerConfig();
            server.username = "admin";
            server.host = device.getIp();
            try {
                // Integer.valueOf throws on a non-numeric or null port; the catch logs it and
                // leaves the port fields as the new ServerConfig set them, and a failed HTTP port
                // also skips the HTTPS parse.
                server.port = Integer.valueOf(device.getHttpPort());
                server.httpsPort = Integer.valueOf(device.getHttpsPort());
            } catch (Exception e) {
                e.printStackTrace();
            }
            server.password = device.getPassword();
            server.protocol = ServerConfig.Protocol.ONLY_HTTPS;
            WirelessController.getInstance().setServerConfig(server);

            // The three support checks run in order and the first true one sets both the
            // controller model and deviceModel; with no match, or no _model, deviceModel keeps its
            // previous value.
            if (_model != null) {
                // 判断当前 Model 属于哪一个厂牌
                if (_model.supportsMode302(device.getDeviceId())) {
                    WirelessController.getInstance().setModel(DeviceModel.NIPCA);
                    deviceModel = DeviceModel.NIPCA;
                } else if (_model.supportsMode303(device.getDeviceId())) {
                    WirelessController.getInstance().setModel(DeviceModel.ALPHA);
                    deviceModel = DeviceModel.ALPHA;
                } else if (_model.supportsMode304(device.getDeviceId())) {
                    WirelessController.getInstance().setModel(DeviceModel.APPRO);
                    deviceModel = DeviceModel.APPRO;
                }
            }

        } catch (Exception e) {
            // Any failure here is logged and the caller continues to the next step regardless.
            e.printStackTrace();
            TunnelSettings.logStageA(TAG, "saveData", e.getMessage());
        }
    }

    /**
     * 在不同页面显示对应的 Title 和 Description
     *
     * @param position 页面位置
     */
    private void updateNavigation(int position) {
        // 在第一个页面
        if (position == 0 && position != pageViewList.size() - 1) {
            // 设置不可视
            btnPrev.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
            applyBottomBarConfig(createBottomBarInfo(getResources().getString(ResIds.z0)));
            isFinished = false;

        } else if (position == pageViewList.size() - 1 && position != 0) { // 在最后一个页面
            // 设置不可视
            btnPrev.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
            applyBottomBarConfig(createBottomBarInfo(getResources().getString(ResIds.R0)));
            // 最后一个页面
            isFinished = true;

        } else if (position == 0 && position == pageViewList.size() - 1) { // 在第 1 个页面，只有 1 页
            // 设置不可视
            btnPrev.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
            applyBottomBarConfig(createBottomBarInfo(getResources().getString(ResIds.z0)));
            isFinished = false;

        } else {
            // 中间页面
            btnPrev.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
            applyBottomBarConfig(createBottomBarInfo(getResources().getString(ResIds.z0)));
            isFinished = false;
        }
    }

    /**
     * 创建页面视图列表
     *
     * @return 页面视图列表
     */
    private List createPageViews() {
        List list = new ArrayList();
        ArrayList picturelist = new ArrayList();

        // pageViewList is rebuilt from scratch so repeated calls do not append duplicate pages.
        dataFrom = QrcSetupData.PAGE_CONTROL;

        pageViewList.clear();

        // 依不同设置状态，取得要显示的页面
        switch (setupMode) {
            // 网络线
            case 1:
                picturelist = (ArrayList) deviceSelectData.camera.setupSteps.get("ethernet");
                break;

            // 直连 AP 模式
            case 2:
                picturelist = (ArrayList) deviceSelectData.camera.setupSteps.get("direct");
                break;

            // 电力线模式
            case 3:
                picturelist = (ArrayList) deviceSelectData.camera.setupSteps.get("plc");
                break;

            // WPS 按键
            case 4:
                picturelist = (ArrayList) deviceSelectData.camera.setupSteps.get("wps");
                break;

            // 蓝牙配置
            case BT_MODE:
                picturelist = (ArrayList) deviceSelectData.camera.setupSteps.get("ble");
                break;
        }

        // 转换页面代码到页面图片
        if (picturelist != null) {
            int size = picturelist.size();
            for (int i = 0; i < size; i++) {
                int resid = -1;
                String description = (String) picturelist.get(i);

                // The first matching token wins, which is why "conn_eth_telescope" is tested
                // before "conn_eth": a step "conn_eth_telescope_1" contains both and must map to
                // ImageRes.g, not ImageRes.f.
                if (description.contains("led_ap_babycam")) {
                    resid = ImageRes.q;

                } else if (description.contains("led_ap_old")) {
                    resid = ImageRes.s;

                } else if (description.contains("led_ap_new")) {
                    resid = ImageRes.r;

                } else if (description.contains("led_ap_935")) {
                    resid = ImageRes.p;

                } else if (description.contains("conn_plc")) {
                    resid = ImageRes.h;

                } else if (description.contains("led_general")) {
                    resid = ImageRes.t;

                } else if (description.contains("conn_eth_telescope")) {
                    resid = ImageRes.g;

                } else if (description.contains("conn_eth")) {
                    resid = ImageRes.f;

                } else if (description.contains("conn_wps1")) {
                    resid = ImageRes.i;

                } else if (description.contains("conn_wps2")) {
                    resid = ImageRes.j;

                } else if (description.contains("led_wps")) {
                    resid = ImageRes.u;

                } else if (description.contains("unplug_ethernet_outdoor")) {
                    resid = ImageRes.V;
                }

                // Add step if find page
                if (resid != -1)
                    pageViewList.add(Integer.valueOf(resid));
            }
        }

        // 依设定结果显示页面
        int slcount = 0;
        // list and pageViewList stay parallel only while every inflation succeeds.
        Iterator localIterator = pageViewList.iterator();
        while (localIterator.hasNext()) {
            int pageindex = ((Integer) localIterator.next()).intValue();
            try {
                View mPageViews = mInflater.inflate(LayoutIds.v, null);
                ImageView mImage = (ImageView) mPageViews.findViewById(ViewIds.y);
                ImageView mLed = (ImageView) mPageViews.findViewById(ViewIds.z);
                mImage.setImageResource(pageindex);
                // Page i gets led_img_id[i], and that array has four entries; any exception for a
                // page is caught below, logged, and that page view is left out of list.
                mLed.setImageResource(led_img_id[slcount]);
                list.add(mPageViews);
                slcount += 1;
            } catch (Exception e) {
                e.printStackTrace();
                TunnelSettings.logStageA(TAG, "getPageViews", e.getMessage());
            }
        }
        return list;
    }

    /**
     * 创建各种对话框
     */
    private void createDialogs() {
        // If the activity is not a HostActivity the method returns before building any dialog.
        HostActivity activity = null;
        try {
            activity = (HostActivity) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Dialog - 扫描未找到设备
        noBabyCameraDialog = DialogFactory.createOneButtonDialog(activity,
                getString(ResIds.t),
                getString(ResIds.d1),
                getString(ResIds.c1),
                new DialogListener() {
                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1) {
                    }

                    @Override
                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                    }

                    @Override
                    public void onViewClick(View v) {
                        // Only closes itself; the user retries by pressing OK again.
                        noBabyCameraDialog.cancel();
                    }
                }
        );

        // Dialog - 连接到设备后未找到设备
        dcpScanDialog = DialogFactory.createTwoButtonDialog(activity,
                getString(ResIds.J),
                getString(ResIds.W0),
                getString(ResIds.S),
                getString(ResIds.R),
                new DialogListener() {
                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1) {
                    }

                    @Override
                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                    }

                    @Override
                    public void onViewClick(View v) {
                        dcpScanDialog.cancel();

                        // Cancel only dismisses progress; OK shows progress and reruns onOkClick,
                        // which on this final page disconnects DCP and restarts the QR connection
                        // from the beginning.
                        if ((Integer) v.getTag() == CustomDialog.TAG_ID_CANCEL) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                        } else if ((Integer) v.getTag() == CustomDialog.TAG_ID_OK) {
                            // 重试
                            if (!progressDialog.isProgressShowing()) {
                                progressDialog.showProgress();
                            }
                            retryDialogRequested = true;
                            onOkClick();
                        }
                    }
                }
        );

        // Dialog - 手机连接到设备失败
        noInternetDialog = DialogFactory.createTwoButtonDialog(activity,
                getString(ResIds.t0),
                getString(ResIds.W0),
                getString(ResIds.Q),
                getString(ResIds.v0),
                new DialogListener() {
                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1) {
                    }

                    @Override
                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                    }

                    @Override
                    public void onViewClick(View v) {
                        noInternetDialog.cancel();

                        // Cancel switches to entering the device AP details by hand, the same step
                        // as the non-QR mode-2 branch of onOkClick.
                        if ((Integer) v.getTag() == CustomDialog.TAG_ID_CANCEL) {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            connectionManager.trackStep(12);
                            openFragment(new ApInputFragment(), "Wizard_ApInput");

                        } else if ((Integer) v.getTag() == CustomDialog.TAG_ID_OK) {
                            // 重试
                            wifiMonitor.statusHandler.setRemainingChecks(5);
                            // The retry reuses the listener already set, with null credentials; if
                            // the connect cannot start, progress is dismissed and the method
                            // returns before showing it again.
                            if (!wifiMonitor.connectToDevice(null, null, 0)) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    return;
                                }
                            }
                            progressDialog.showProgress();
                        }
                    }
                }
        );

        // Dialog - 设置设备无线信息失败
        deviceConnectedDialog = DialogFactory.createTwoButtonDialog(activity,
                getString(ResIds.J),
                getString(ResIds.W0),
                getString(ResIds.U),
                getString(ResIds.T),
                new DialogListener() {
                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1) {
                    }

                    @Override
                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                    }

                    @Override
                    public void onViewClick(View v) {
                        deviceConnectedDialog.cancel();
                        // Cancel simply closes; OK repeats the wireless configuration with the
                        // stored SSID and password.
                        if ((Integer) v.getTag() != CustomDialog.TAG_ID_CANCEL) {
                            if ((Integer) v.getTag() == CustomDialog.TAG_ID_OK) {
                                sendWifiInfoToDevice();
                            }
                        }
                    }
                }
        );

        // Dialog - 输入 Wi-Fi 密码
        passwordInputDialog = DeviceUtils.sendRequest(activity,
                getString(ResIds.E),
                getString(ResIds.Y),
                getString(ResIds.e1),
                getString(ResIds.X0),
                getString(ResIds.y1),
                this.new MyDialogListener(),
                false);

        // One-button dialog that only closes itself when tapped.
        noBabyCamReDialog = DialogFactory.createOneButtonDialog(activity,
                getString(ResIds.B0),
                getString(ResIds.b0),
                getString(ResIds.d),
                new DialogListener() {
                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1) {
                    }

                    @Override
                    public void onItemClick2(AdapterView arg0, View dialogView, int position, long id) {
                    }

                    @Override
                    public void onViewClick(View v) {
                        noBabyCamReDialog.cancel();
                    }
                }
        );

        // Dialog - 设备不支持蓝牙
        noBlemoduleDialog = DialogFactory.createOneButtonDialog(activity,
                getString(ResIds.B0),
                getString(ResIds.b0),
                getString(ResIds.c),
                new DialogListener() {
                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1) {
                    }

                    @Override
                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3) {
                    }

                    @Override
                    public void onViewClick(View v) {
                        noBlemoduleDialog.cancel();
                    }
                }
        );

        // Starts with OK disabled so the user must type something before afterTextChanged2 enables
        // it.
        View tagview = passwordInputDialog.findViewByTag(CustomDialog.TAG_ID_OK);
        if (tagview != null)
            tagview.setEnabled(false);
    }

    /**
     * 发送 WiFi 信息到摄像头
     */
    private void sendWifiInfoToDevice() {
        TunnelSettings.logStageA(TAG, "setWifiInfoToBabyCamAndConnectWifi", "  ");

        DeviceInfo deviceInfo = new DeviceInfo();

        // The SSID comes from the router snapshot taken in onCreateView and the password from the
        // dialog.
        deviceInfo.setSsid(routerWifiInfo.ssid);
        deviceInfo.setPassword(password);

        // 安全性协定及加密形式
        String securitySet = "0";
        // wpaVersion holds getWifiSecurityType's ENCRYPTION_* value, so Protocol is compared
        // against those constants below.
        int Protocol = routerWifiInfo.wpaVersion;
        if (deviceModel == DeviceModel.ALPHA) {
            // ALPHA devices get numeric codes: no cipher or securityType 0 gives "0", securityType
            // 1 gives "1", anything else gives "3".
            if (Protocol == ENCRYPTION_NONE || routerWifiInfo.securityType == 0)
                securitySet = "0";
            else if (routerWifiInfo.securityType == 1)
                securitySet = "1";
            else
                securitySet = "3";
            deviceInfo.setAlphaSecurity(securitySet);
        } else {
            // For other models the chain gives "none", "WEP", "TKIP" or "", and the AES check
            // after it replaces any earlier result; securityType 3 with ENCRYPTION_TKIP sends
            // "TKIP", with ENCRYPTION_AES sends "AES".
            if (Protocol == ENCRYPTION_NONE || routerWifiInfo.securityType == 0)
                securitySet = "none";
            else if (routerWifiInfo.securityType == 1)
                securitySet = "WEP";
            else if (Protocol == ENCRYPTION_TKIP)
                securitySet = "TKIP";
            else
                securitySet = "";

            if (Protocol == ENCRYPTION_AES)
                securitySet = "AES";
            deviceInfo.setSecurityMode(securitySet);
        }

        // 验证协定及加密形式：WPA-PSK/Open
        int Encryption = routerWifiInfo.encryptionType;
        String Authentication = "open";
        // Only securityType 3 gets a PSK mode: ENCRYPTION_AES gives "WPA2-PSK", any other cipher
        // "WPA-PSK"; every other type is sent as "open".
        if (routerWifiInfo.securityType == 3) {
            if (Protocol == ENCRYPTION_AES)
                Authentication = "WPA2-PSK";
            else
                Authentication = "WPA-PSK";
        }
        deviceInfo.setEncryptionMode(Authentication);

        // Progress is shown before the asynchronous request; the 2902 path in the handler
        // dismisses it, while success leads on through disconnectWifi.
        if (progressDialog != null)
            progressDialog.showProgress();

        TunnelSettings.logStageA(TAG, "setWifiInfoToBabyCamAndConnectWifi", " setDevice Wireless");
        WirelessController.getInstance().applyWirelessConfig(deviceInfo, new WirelessController.WirelessSetCallback() {

            @Override
            public void onSuccess() {
                TunnelSettings.logStageA(TAG, "setWifiInfoToBabyCamAndConnectWifi", " setDevice Wireless success");
                // The result goes through the handler so the dialog and AP-mode work run in
                // handleMessage rather than inside this callback.
                if (handler != null)
                    handler.sendEmptyMessage(2901);
                // The controller's last response is recorded in connectionManager after the
                // message is posted.
                Response resp = WirelessController.getInstance().getResult();
                if (resp != null) {
                    connectionManager.recordBody(resp.body);
                    connectionManager.setUrl(resp.url, true);
                }
            }

            @Override
            public void onFailure() {
                TunnelSettings.logStageA(TAG, "setWifiInfoToBabyCamAndConnectWifi", " setDevice Wireless fail");
                if (handler != null)
                    handler.sendEmptyMessage(2902);
                Response resp = WirelessController.getInstance().getResult();
                if (resp != null) {
                    connectionManager.recordBody(resp.body);
                    connectionManager.setUrl(resp.url, true);
                }
            }

            // Unlike onSuccess and onFailure, this path records no response.
            @Override
            public void onError() {
                TunnelSettings.logStageA(TAG, "setWifiInfoToBabyCamAndConnectWifi", " setDevice Wireless error params");
                if (handler != null)
                    handler.sendEmptyMessage(2902);
            }

        });
    }

    @Override
    protected ToolbarConfig createBarConfig() {
        // setupMode 4 gets title ResIds.z1 and every other mode ResIds.D; onCreateView applies the
        // same choice for mode 4.
        if (setupMode == 4)
            getTitleBarConfig().title = getResources().getString(ResIds.z1);
        else
            getTitleBarConfig().title = getResources().getString(ResIds.D);
        return getTitleBarConfig();
    }

    @Override
    public void onClick(View arg0) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    /**
     * Required by View.OnClickListener; clicks are handled by the listeners set in
     * setNavigationListeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 由上一页面传递进来的参数
        Bundle bundle = getArguments();
        // Without arguments setupMode keeps its current value and qrCodeSettings is never read.
        if (bundle != null) {
            setupMode = bundle.getInt(QrcSetupData.ARG_SETUP_MODE, 0);
            // setStepIndex sets the step for every mode, and the switch below overrides it for
            // modes 1, 2 and 4 with 10, 11 and 9; modes 3 and BT_MODE keep the setStepIndex value.
            setStepIndex(setupMode);
            // QRCODE 讯息
            Object objqrcode = getData("QRCODE_SETTINGS");
            if (objqrcode != null && objqrcode instanceof QrCodeData) {
                qrCodeSettings = (QrCodeData) objqrcode;
            }
        }

        // 修正 STEP
        switch (setupMode) {
            // 网络线
            case 1:
                stepIndex = 10;
                break;

            // 直连 AP 模式
            case 2:
                stepIndex = 11;
                break;

            // WPS 按键
            case 4:
                stepIndex = 9;
                break;
        }

        // The base class inflates the root, whose content comes from getContentLayoutId;
        // setupViews looks every view up inside it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        retryDialogRequested = false;
        retryRequested = false;
        // The inflater is taken here, before setupViews calls createPageViews, which needs it.
        mInflater = getActivity().getLayoutInflater();
        // A fresh handler per view creation; SetupStepHandler holds the fragment only weakly.
        handler = new SetupStepHandler(this);

        // 取得已连接到路由器的 Wi-Fi 信息
        if (routerWifiInfo == null) {
            routerWifiInfo = new RouterWifiInfo();
        }
        // Called on every view creation, so returning to this step re-reads the phone's current
        // network.
        saveRouterInfo();

        // 取出当前选取的设备数据
        Object objdata = getData("SelectDeviceData");
        // The instanceof check also rejects null, so deviceSelectData is never null afterwards.
        if (objdata != null && objdata instanceof DeviceSelectData) {
            deviceSelectData = (DeviceSelectData) objdata;
        } else
            deviceSelectData = new DeviceSelectData();

        wizardFlow = WizardFlow.getInstance(getActivity());
        dcpController = DcpController.getInstance(getActivity().getApplicationContext());

        // 进度对话框
        progressDialog = DialogFactory.createProgressDialog(getActivity(), "", 500000, null);

        Object tempObldatadata = getData("WizardLIBDataDef");
        if (null != tempObldatadata && tempObldatadata instanceof WizardConfig) {
            wizardLibData = (WizardConfig) tempObldatadata;
        }
        if (wizardLibData == null) {
            wizardLibData = new WizardConfig();
        }

        // 取得操作模式
        Object modeobj = getData("OP_MODE");
        if (modeobj != null && modeobj instanceof String) {
            operation_Mode = (String) modeobj;
        }
        // 连接使用者的 Wi-Fi 环境
        wifiMonitor = new SetupFlow(getActivity(), wizardLibData);
        wifiMonitor.setScreen(connectionManager);

        // WPS 模式时更新标题
        if (setupMode == 4) {
            getTitleBarConfig().title = getResources().getString(ResIds.z1);
            setBarConfig(getTitleBarConfig());
        }

        // 初始化视图
        setupViews();

        // 设置 PreButton, NextButton 事件
        setNavigationListeners();

        // 设定各对话框
        createDialogs();

        return rootView;
    }

    @Override
    public void onPageSelected(int position) {
        // updateNavigation runs first so OK text and isFinished match the new page even when the
        // description lookup below is skipped.
        updateNavigation(position);
        // 更新说明字串
        if (position < pageViewList.size()) {
            int src = ResIds.n0;
            int pageRes = ((Integer) pageViewList.get(position)).intValue();
            // Same image-to-text mapping as in setupViews, and both must be kept in sync when a
            // step is added; ImageRes.f and ImageRes.g share ResIds.K, and an unknown image keeps
            // ResIds.n0.
            if (pageRes == ImageRes.q)
                src = ResIds.l0;
            else if (pageRes == ImageRes.p)
                src = ResIds.k0;
            else if (pageRes == ImageRes.r)
                src = ResIds.m0;
            else if (pageRes == ImageRes.s)
                src = ResIds.n0;
            else if (pageRes == ImageRes.f)
                src = ResIds.K;
            else if (pageRes == ImageRes.g)
                src = ResIds.K;
            else if (pageRes == ImageRes.t)
                src = ResIds.o0;
            else if (pageRes == ImageRes.h)
                src = ResIds.L;
            else if (pageRes == ImageRes.i)
                src = ResIds.M;
            else if (pageRes == ImageRes.j)
                src = ResIds.N;
            else if (pageRes == ImageRes.u)
                src = ResIds.p0;
            else if (pageRes == ImageRes.V)
                src = ResIds.A;
            descriptionText.setText(src);
            // 更新 pageindicator 索引值
            try {
                // The indicator is hidden in setupViews, but its position is still kept current
                // here.
                indicator.setCurrentPage(position);
            } catch (Exception e) {
                e.printStackTrace();
                TunnelSettings.logStageB(TAG, "onPageSelected", " change pageindicator Exception ");
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {

    }

    @Override
    public void onPause() {
        // Leaving the screen stops any scan or connection and hides progress; on return the user
        // must press OK again to restart it.
        super.onPause();
        try {
            // 停止设置流程
            if (wifiMonitor != null) {
                wifiMonitor.stopSetup();
            }
            // 停止 ProgressDialog
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * BottomBar OK 按钮点击事件
     * 未到最后一页时切换页面
     */
    @Override
    protected void onOkClick() {
        // Before the last page, OK only moves forward one page: with 3 pages at position 0 it
        // shows position 1, and on the last index it does nothing.
        if (!isFinished) {
            currPage = viewPager.getCurrentItem();
            if (currPage >= 0 && currPage < pageViewList.size()) {
                if (currPage + 1 < pageViewList.size())
                    viewPager.setCurrentItem(currPage + 1);
            }
            return;
        }

        // 关闭 DCP 侦测
        try {
            // DCP detection is stopped before any new scan or connection starts; a failure is
            // logged and the flow continues.
            DcpController service = DcpController.getInstance(getActivity());
            service.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            TunnelSettings.logStageB(TAG, "onBottomBarOKButtonClick", " stopDCP Exception!! ");
        }

        // The QR route needs qrCodeSettings, a model, and operation mode "qrcode"; otherwise mode
        // 2 opens manual AP entry.
        if (setupMode == 2) {
            // QRCode 模式
            if ((qrCodeSettings != null) && (qrCodeSettings.model != "") && (operation_Mode.compareToIgnoreCase("qrcode") == 0)) {
                // 连接到设备并扫描
                TunnelSettings.logStageA(TAG, "onBottomBarOKButtonClick", " QRCode Mode: connect to device and scan it");

                // The QR model, version and mode overwrite the selected device data so SetupFlow
                // looks for the QR-identified camera.
                deviceSelectData.model = qrCodeSettings.model;
                deviceSelectData.version = qrCodeSettings.version;
                deviceSelectData.mode = 2;

                if (progressDialog != null)
                    progressDialog.showProgress();

                // The earlier run is stopped before the listener is swapped, so its statuses
                // cannot reach ConnectToDibListener.
                wifiMonitor.stopSetup();
                wifiMonitor.setListener(new ConnectToDibListener());
                wifiMonitor.setScanTimeout(90000);
                wifiMonitor.setDeviceInfo(deviceSelectData.model, deviceSelectData.version, qrCodeSettings.mac);
                wifiMonitor.statusHandler.setRemainingChecks(5);
                // Connects the phone to the camera's own network using the SSID and password read
                // from the QR code.
                wifiMonitor.scheduleCheck(qrCodeSettings.ssid, qrCodeSettings.password, 3, 10);

            } else {
                // 记录步骤
                connectionManager.trackStep(12);
                openFragment(new ApInputFragment(), "Wizard_ApInput");
            }

        } else if (setupMode == BT_MODE) {
            // Without Bluetooth LE the dialog is shown and the method returns; if the dialog was
            // never built, the flow continues below.
            if (!this.getActivity().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                connectionManager.trackEvent("NOT_SUPPORT_BLE");
                if (noBlemoduleDialog != null) {
                    noBlemoduleDialog.show();
                    return;
                }
            }
            // The default adapter can be null; then the Bluetooth-off test is skipped and only the
            // location check decides.
            BluetoothAdapter btadapter = BluetoothAdapter.getDefaultAdapter();
            // 切换蓝牙配置页面
            if ((qrCodeSettings != null) && (qrCodeSettings.model != "") && (operation_Mode.compareToIgnoreCase("qrcode") == 0)) {
                deviceSelectData.model = qrCodeSettings.model;
                deviceSelectData.version = qrCodeSettings.version;
                deviceSelectData.mode = BT_MODE;

                // Bluetooth off leads to TurnOnBluetoothFragment first; with it on, location
                // services must be enabled, or locationDialog is shown instead of the next step.
                if (btadapter != null && !btadapter.isEnabled())
                    openFragment(new TurnOnBluetoothFragment(), "Wizard_BLE_TurnOnBT");
                else if (AnalyticsHelper.isLocationEnabled(getActivity()))
                    openFragment(new SelectWifiQrcFragment(), "Wizard_BLE_SelectWifiQRC");
                else {
                    if (locationDialog != null)
                        locationDialog.show();
                }

            } else {
                // Same checks as the QR branch, but the manual route continues to
                // BleWizardFragment instead of SelectWifiQrcFragment.
                if (btadapter != null && !btadapter.isEnabled())
                    openFragment(new TurnOnBluetoothFragment(), "Wizard_BLE_TurnOnBT");
                else if (AnalyticsHelper.isLocationEnabled(getActivity()))
                    openFragment(new BleWizardFragment(), "Wizard_BLE_InputPIN");
                else {
                    if (locationDialog != null)
                        locationDialog.show();
                }
            }
        } else {
            TunnelSettings.logStageA(TAG, "onBottomBarOKButtonClick", " scan new device");

            if (progressDialog != null)
                progressDialog.showProgress();

            // A MAC filter is passed only in QR mode; otherwise null, and the scan matches on
            // model and version alone.
            String macstring = null;
            // QRCode 模式
            if ((qrCodeSettings != null) && (qrCodeSettings.model != "") && (operation_Mode.compareToIgnoreCase("qrcode") == 0))
                macstring = qrCodeSettings.mac;
            // Any previous run is stopped before the listener changes, so stale statuses cannot
            // reach ScanDeviceListener.
            wifiMonitor.stopSetup();
            wifiMonitor.setListener(new ScanDeviceListener());
            wifiMonitor.setScanTimeout(90000);
            wifiMonitor.setDeviceInfo(deviceSelectData.model, deviceSelectData.version, macstring);
            wifiMonitor.startDeviceScan();
        }

        retryDialogRequested = false;
    }

    @Override
    protected boolean isWeightedLayoutEnabled() {
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.w;
    }

    /**
     * 创建底部工具栏配置
     *
     * @return 底部工具栏配置
     */
    @Override
    protected BottomBarConfig createBottomBarConfig() {
        // Initial bar with ResIds.n1; setupViews replaces it through updateNavigation once the
        // pages exist.
        return createBottomBarInfo(getResources().getString(ResIds.n1));
    }

    /**
     * 创建底部工具栏信息
     *
     * @param okTxt OK 按钮文字
     * @return 底部工具栏配置
     */
    private BottomBarConfig createBottomBarInfo(String okTxt) {
        BottomBarConfig bottomBarInfo = new BottomBarConfig();
        // Every bar built here has only an OK button, so the wizard moves forward only through
        // onOkClick.
        bottomBarInfo.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
        bottomBarInfo.okText = okTxt;
        return bottomBarInfo;
    }

    /**
     * 初始化视图
     */
    private void setupViews() {
        // 创建页面指示器
        indicator = (PageIndicator) this.rootView.findViewById(ViewIds.N);
        indicator.setCurrentPage(0);
        indicator.setMarginWidth(10);//间距像素值
        // The indicator is hidden, although setupViews and onPageSelected still give it the page
        // count and position.
        indicator.setVisibility(View.GONE);

        titleText = (TextView) this.rootView.findViewById(ViewIds.u);
        tvSetupStep = (TextView) this.rootView.findViewById(ViewIds.P);
        descriptionText = (TextView) this.rootView.findViewById(ViewIds.O);
        btnPrev = (ImageView) this.rootView.findViewById(ViewIds.G);
        btnNext = (ImageView) this.rootView.findViewById(ViewIds.R);

        // The title is hidden; only the description text and, for one image, tvSetupStep are
        // shown.
        titleText.setVisibility(View.INVISIBLE);
        // 设置页面
        List list = createPageViews();
        viewPager = (ViewPager) this.rootView.findViewById(ViewIds.a0);
        vpAdapter = new PageViewAdapter(list);

        viewPager.setAdapter(vpAdapter);
        viewPager.setOnPageChangeListener(this);
        // Every touch is consumed, so swiping cannot change pages; only OK and the hidden arrows
        // move the pager.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            // 屏蔽手势滑动
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        updateNavigation(viewPager.getCurrentItem());

        // 直连 AP 模式或蓝牙模式只有一页时，直接显示最后一页的 BottomBar
        if ((setupMode == 2) || (setupMode == BT_MODE)) {
            // A single page leaves updateNavigation with isFinished false, and OK could then never
            // advance past index 0; this override makes the first OK start the connection.
            if ((pageViewList != null) && (pageViewList.size() == 1)) {
                applyBottomBarConfig(createBottomBarInfo(getResources().getString(ResIds.R0)));
                isFinished = true;
            }
        }

        int src = ResIds.n0;
        // tvSetupStep stays hidden unless the first page is ImageRes.r; onPageSelected never
        // changes its visibility.
        tvSetupStep.setVisibility(View.INVISIBLE);

        // 设定第 1 页的内容
        if (pageViewList.size() > 0) {
            int pageRes = ((Integer) pageViewList.get(0)).intValue();
            if (pageRes == ImageRes.q) {
                src = ResIds.l0;
            } else if (pageRes == ImageRes.p) {
                src = ResIds.k0;
            } else if (pageRes == ImageRes.r) {
                tvSetupStep.setVisibility(View.VISIBLE);
                src = ResIds.m0;
            } else if (pageRes == ImageRes.s) {
                src = ResIds.n0;
            } else if (pageRes == ImageRes.f) {
                src = ResIds.K;
            } else if (pageRes == ImageRes.g) {
                src = ResIds.K;
            } else if (pageRes == ImageRes.t) {
                src = ResIds.o0;
            } else if (pageRes == ImageRes.h) {
                src = ResIds.L;
            } else if (pageRes == ImageRes.i) {
                src = ResIds.M;
            } else if (pageRes == ImageRes.j) {
                src = ResIds.N;
            } else if (pageRes == ImageRes.u) {
                src = ResIds.p0;
            } else if (pageRes == ImageRes.V) {
                src = ResIds.A;
            }
            descriptionText.setText(src);
        }

        // The indicator gets a page count only when there is more than one page.
        if (pageViewList.size() > 1) {
            indicator.setPageCount(pageViewList.size());
        }
    }

    /**
     * 设置导航监听器
     */
    private void setNavigationListeners() {
        btnPrev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Prev does nothing on the first page; the bounds check also rejects an index
                // outside pageViewList.
                currPage = viewPager.getCurrentItem();
                if (currPage >= 0 && currPage < pageViewList.size()) {
                    if (currPage - 1 >= 0)
                        viewPager.setCurrentItem(currPage - 1);
                }
            }

        });

        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Next does nothing on the last page, for the same bounds reason.
                currPage = viewPager.getCurrentItem();
                if (currPage >= 0 && currPage < pageViewList.size()) {
                    if (currPage + 1 < pageViewList.size())
                        viewPager.setCurrentItem(currPage + 1);
                }
            }

        });
    }

    /**
     * 获取当前 Wi-Fi 的协定
     *
     * @param context 上下文
     * @return 1 表示 RSN，否则为 0
     */
    public int getWpaVersion(Context context) {
        // Looks for the configured network whose status is CURRENT and reads its allowedProtocols
        // bits: bit 1 (RSN) gives 1 and bit 0 (WPA) gives 0, checked in that order; no current
        // network, or neither bit set, also gives 0.
        WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");

        if (wifiManager.getConnectionInfo() != null) {
            List wifiConfigurationList = wifiManager.getConfiguredNetworks();
            WifiConfiguration curConfig;

            for (int idx = 0; idx < wifiConfigurationList.size(); idx++) {
                curConfig = (WifiConfiguration) wifiConfigurationList.get(idx);
                if (curConfig.status == WifiConfiguration.Status.CURRENT) {
                    if (curConfig.allowedProtocols.get(1)) {
                        return 1;
                    } else if (curConfig.allowedProtocols.get(0)) {
                        return 0;
                    }
                }
            }

            return 0;
        } else
            return 0;
    }

    /**
     * 获取当前 Wi-Fi 的加密方式
     *
     * @param context 上下文
     * @return 加密方式（TKIP / AES / 无）
     */
    public int getWifiSecurityType(Context context) {
        // For the CURRENT configured network, TKIP in the pairwise (bit 1) or group (bit 2)
        // ciphers is checked before CCMP (pairwise bit 2, group bit 3), so a network allowing both
        // reports ENCRYPTION_TKIP; with no match, ENCRYPTION_NONE.
        WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");

        if (wifiManager.getConnectionInfo() != null) {
            List wifiConfigurationList = wifiManager.getConfiguredNetworks();
            WifiConfiguration curConfig;

            for (int idx = 0; idx < wifiConfigurationList.size(); idx++) {
                curConfig = (WifiConfiguration) wifiConfigurationList.get(idx);
                if (curConfig.status == WifiConfiguration.Status.CURRENT) {
                    if (curConfig.allowedPairwiseCiphers.get(1) ||
                            curConfig.allowedGroupCiphers.get(2)) {
                        return ENCRYPTION_TKIP;
                    } else if (curConfig.allowedPairwiseCiphers.get(2) ||
                            curConfig.allowedGroupCiphers.get(3)) {
                        return ENCRYPTION_AES;
                    }
                }
            }

            return ENCRYPTION_NONE;
        } else
            return ENCRYPTION_NONE;
    }

    /**
     * 查找摄像机型号名称
     * 根据当前设备的型号和版本匹配对应的型号配置
     */
    public void findCameraWithModelName() {
        // Reads the device dcpController currently holds, so handleDeviceFound's callers set it
        // first; if cameras is null, _model is left as the caller set it.
        DcpDevice device = dcpController.getDevice();
        if (wizardLibData.cameras != null) {
            String deviceId = device.getModel();
            String ver = device.getLocation();
            TunnelSettings.logStageA(TAG, "getParameter", " model " + deviceId + " ver " + ver);
            // Reset so a failed search ends with null, which handleDeviceFound treats as no
            // supported camera.
            _model = null;
            for (CameraEntry model : (List<CameraEntry>) wizardLibData.cameras) {
                TunnelSettings.logStageA(TAG, "getParameter", " model " + model.model + " ver " + model.hardware + " category " + model.type);
                // An exact model match with sameVariant wins at once; otherwise, when the version
                // string contains "B", matchVariant may supply an entry, and the first entry that
                // yields one ends the loop.
                if (deviceId.equals(model.model) && model.sameVariant(deviceId, ver)) {
                    _model = model;
                    model.setLabel(device.getRegion());
                    break;
                }
                if (ver.contains("B")) {
                    _model = model.matchVariant(deviceId, ver, model);
                    if (_model != null) {
                        _model.setLabel(device.getRegion());
                        break;
                    }
                }
            }
        }
    }

    /**
     * 保存 Wi-Fi 路由器信息
     */
    private void saveRouterInfo() {
        // The SSID and securityType come from WifiUtil, wpaVersion gets the ENCRYPTION_* value of
        // getWifiSecurityType, and encryptionType gets getWpaVersion's 0 or 1;
        // sendWifiInfoToDevice relies on wpaVersion holding the ENCRYPTION_* value.
        routerWifiInfo.ssid = WifiUtil.getSsid(getActivity());
        routerWifiInfo.securityType = WifiUtil.getWifiSecurityType(getActivity());
        routerWifiInfo.wpaVersion = getWifiSecurityType(getActivity());
        routerWifiInfo.encryptionType = getWpaVersion(getActivity());
        // Shared as "RouterWifiInfo" so later wizard steps can read the same snapshot.
        setData("RouterWifiInfo", routerWifiInfo);
    }

    /**
     * 关闭设备 AP 模式，重连到原 WiFi
     */
    private void disconnectWifi() {
        TunnelSettings.logStageA(TAG, "closeAPMode", "  ");

        // Asks the camera, through the config set in saveData, to leave AP mode; the callback's
        // success flag is not consulted, so the phone always tries to rejoin the router.
        WirelessController.getInstance().disableApMode(new WirelessController.ApModeCallback() {

            @Override
            public void onResult(boolean success) {
                Response resp = WirelessController.getInstance().getResult();
                if (resp != null) {
                    connectionManager.recordBody(resp.body);
                    connectionManager.setUrl(resp.url, true);
                }

                TunnelSettings.logStageA(TAG, "onCloseAPModeResult",
                        "connect to " + routerWifiInfo.ssid);

                // connectToRouter and listen the result
                wifiMonitor.setListener(new MyWifiStatusListener());
                wifiMonitor.setScanTimeout(300000);
                wifiMonitor.setDeviceInfo(deviceSelectData.model, deviceSelectData.version, qrCodeSettings.mac);
                wifiMonitor.statusHandler.setRemainingChecks(5);
                wifiMonitor.scheduleCheck(routerWifiInfo.ssid, password, routerWifiInfo.securityType, 10);
            }
        });
    }
}
