/*
 * Shows motion, sound and temperature detection rows, each only when the account's features
 * contain that row's tag code. A tap records the tag in selectedTag and asks the AddressResolver
 * for the device address, showing the dialog through setDialogVisible; onResult then stores the
 * address and sends the matching request through a CameraCommands client that ensureCloudClient
 * builds or refreshes. The client's callback posts the level to TriggerHandler, which hides the
 * dialog and passes the level and a NavigationData on through setData and setHostData under a
 * per-detection page key.
 */
package app.sylelix.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import app.base.BaseNvrFragment;
import app.camera.CameraCommands;
import app.camera.MotionDetectionController;
import app.camera.SoundDetectionController;
import app.camera.TempDetectionController;
import app.cloud.CloudNvrData;
import app.device.DeviceInfo;
import app.device.NavigationData;
import app.dialog.CustomDialog;
import app.download.CloudRecordingUtils;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.device.DeviceModel;
import app.net.ServerConfig;
import app.res3.LayoutRes;
import app.res3.StringRes;
import app.res3.ViewIds;
import app.tunnel.TunnelManager;
import eventdb.AddressResolver;
import eventdb.ResultCallback;

public class CloudEventTriggerSettingFragment extends BaseNvrFragment implements ResultCallback {
    CloudNvrData nvrDataHolder;
    View rootView2;
    DeviceInfo deviceInfo = null;
    private TunnelManager tunnelInfo = null;
    /**
     * Address from the latest resolver callback, set to null after a failed resolve;
     * ensureCloudClient reads its host, port and HTTPS port, so a successful resolve must come
     * before any detection request.
     */
    protected AddressResolver.ResolvedAddress tunnelCtrlResult = null;
    private AddressResolver tunnelController = null;
    private CameraCommands cloudClient = null;
    /**
     * These tags serve both as message codes for TriggerHandler and as feature codes checked with
     * containsCode in initViews; selectedTag holds whichever one the user tapped last.
     */
    private int motionTag = 7;
    private int soundTag = 11;
    private int tempTag = 18;
    private int selectedTag;
    /**
     * onResult treats this tag as a save request: on success it only sets the log text, on failure
     * it returns without logging.
     */
    private int saveTag = 99;
    private RelativeLayout motionLayout = null;
    private RelativeLayout soundLayout = null;
    private RelativeLayout tempLayout = null;
    private BottomBarFragment.BottomBarConfig bottomBarConfig = null;
    private FragmentBase.ToolbarConfig headerConfig = null;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the fragment, and posts from detection callbacks are handled on that thread.
     */
    private TriggerHandler messageHandler = new TriggerHandler();
    private CustomDialog noticeDialog = null;
    private CustomDialog confirmDialog = null;

    /**
     * Does nothing when initViews created no resolver; otherwise shows the progress dialog and
     * starts an address request whose outcome arrives in onResult. Exceptions are logged, not
     * rethrown.
     */
    public void connectToDevice(DeviceInfo info) {
        try {
            if (this.tunnelController != null) {
                setDialogVisible(true, null);
                this.tunnelController.requestAddress(info);
            }
        } catch (Exception e) {
            TunnelSettings.logStageC("CloudEventTriggerSetting", "getIpPortByDeviceNo", e.getMessage());
        }
    }

    /**
     * Turns a posted detection result into navigation: what carries the tag and obj carries the
     * boxed Integer level.
     */
    class TriggerHandler extends Handler {
        TriggerHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                int tag = msg.what;
                // A null obj makes intValue throw, and the catch below logs it.
                Integer isON = (Integer) msg.obj;
                isON.intValue();
                // The dialog is hidden before routing, so it closes even for a tag that matches no
                // branch. Example: a motion reply of level 1 arrives as what 7 with obj Integer 1.
                CloudEventTriggerSettingFragment.this.setDialogVisible(false, null);
                NavigationData data = new NavigationData();
                data.client = CloudEventTriggerSettingFragment.this.cloudClient;
                data.account = CloudEventTriggerSettingFragment.this.deviceInfo.account;
                data.address = CloudEventTriggerSettingFragment.this.deviceInfo.address;
                // Each branch uses one key for both the level through setData and the connection
                // data through setHostData; a tag matching none of the three is dropped after the
                // dialog is hidden.
                if (tag == CloudEventTriggerSettingFragment.this.motionTag) {
                    TunnelSettings.logStageA("CloudEventTriggerSetting", "goBackByTag", "nextto_motion");
                    CloudEventTriggerSettingFragment.this.setData("CNVR_NextToMotionPage", isON);
                    CloudEventTriggerSettingFragment.this.setHostData("CNVR_NextToMotionPage", data);
                } else if (tag == CloudEventTriggerSettingFragment.this.soundTag) {
                    TunnelSettings.logStageA("CloudEventTriggerSetting", "goBackByTag", "nextto_sound");
                    CloudEventTriggerSettingFragment.this.setData("CNVR_NextToSoundPage", isON);
                    CloudEventTriggerSettingFragment.this.setHostData("CNVR_NextToSoundPage", data);
                } else if (tag == CloudEventTriggerSettingFragment.this.tempTag) {
                    TunnelSettings.logStageA("CloudEventTriggerSetting", "goBackByTag", "nextto_temperature");
                    CloudEventTriggerSettingFragment.this.setData("CNVR_NextToTemperaturePage", isON);
                    CloudEventTriggerSettingFragment.this.setHostData("CNVR_NextToTemperaturePage", data);
                }
            } catch (Exception e2) {
                TunnelSettings.logStageB("CloudEventTriggerSetting", "TiggerHandle", e2.getMessage());
            }
        }
    }

    /**
     * Builds two dialogs sharing title and message but differing in button text; each listener's
     * only action is dismissing its own dialog on a view click. The hosting activity must be a
     * HostActivity for the casts to succeed.
     */
    private void createDialogs() {
        this.noticeDialog = ((HostActivity) getActivity()).createCustomDialog(getString(StringRes.dialogTitle), getString(StringRes.dialogMessage), getString(StringRes.noticeButton), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                CloudEventTriggerSettingFragment.this.noticeDialog.dismiss();
            }

            @Override
            public void onCheckedChange(CompoundButton view, boolean isChecked) {
            }

            @Override
            public void onItemClick2(AdapterView<?> adapterView, View view, int position, long id) {
            }
        }, false);
        this.confirmDialog = ((HostActivity) getActivity()).createCustomDialog(getString(StringRes.dialogTitle), getString(StringRes.dialogMessage), getString(StringRes.confirmButton), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                CloudEventTriggerSettingFragment.this.confirmDialog.dismiss();
            }

            @Override
            public void onCheckedChange(CompoundButton view, boolean isChecked) {
            }

            @Override
            public void onItemClick2(AdapterView<?> adapterView, View view, int position, long id) {
            }
        }, false);
    }

    /**
     * Every detection request follows one pattern: refresh the client, send the call, and on a
     * level of -1 log and hide the dialog; any other level is posted to messageHandler under the
     * matching tag.
     */
    private void requestMotionDetection() {
        ensureCloudClient();
        this.cloudClient.sendDdnsConfig(new MotionDetectionController.MotionLevelCallback() {
            @Override
            public void onResult(int level) {
                if (level == -1) {
                    TunnelSettings.logStageC("CloudEventTriggerSetting", "getMotionDetectionSwitch", "unknown");
                    CloudEventTriggerSettingFragment.this.setDialogVisible(false, null);
                    return;
                }
                // obtainMessage puts the tag in what and the boxed level in obj, which
                // handleMessage unpacks.
                CloudEventTriggerSettingFragment.this.messageHandler.obtainMessage(CloudEventTriggerSettingFragment.this.motionTag, Integer.valueOf(level)).sendToTarget();
            }
        });
    }

    /**
     * Same pattern as the motion request, posting under soundTag (11).
     */
    private void requestSoundDetection() {
        ensureCloudClient();
        this.cloudClient.sendAlarmConfig(new SoundDetectionController.IntResultListener() {
            @Override
            public void onResult(int level) {
                if (level == -1) {
                    TunnelSettings.logStageC("CloudEventTriggerSetting", "getSoundDetectionSwitch", "unknown");
                    CloudEventTriggerSettingFragment.this.setDialogVisible(false, null);
                    return;
                }
                CloudEventTriggerSettingFragment.this.messageHandler.obtainMessage(CloudEventTriggerSettingFragment.this.soundTag, Integer.valueOf(level)).sendToTarget();
            }
        });
    }

    /**
     * Same pattern, posting under tempTag (18).
     */
    private void requestTempDetection() {
        ensureCloudClient();
        this.cloudClient.sendPppoeConfig(new TempDetectionController.TempSwitchListener() {
            @Override
            public void onResult(int level) {
                if (level == -1) {
                    TunnelSettings.logStageC("CloudEventTriggerSetting", "getTempDetectionSwitch", "unknown");
                    CloudEventTriggerSettingFragment.this.setDialogVisible(false, null);
                    return;
                }
                CloudEventTriggerSettingFragment.this.messageHandler.obtainMessage(CloudEventTriggerSettingFragment.this.tempTag, Integer.valueOf(level)).sendToTarget();
            }
        });
    }

    /**
     * Builds a client on first use from the resolved address and account password; later calls
     * reuse it and push the current values through its setters, so a re-resolved address takes
     * effect. HTTPS only is chosen when isRecordable accepts the address, plain HTTP otherwise.
     * The model is recomputed from the account features on every call.
     */
    private void ensureCloudClient() {
        DeviceModel model = CloudRecordingUtils.resolveModel(this.deviceInfo.account.getFeatures());
        if (this.cloudClient == null) {
            ServerConfig info = new ServerConfig();
            info.host = this.tunnelCtrlResult.host;
            info.port = this.tunnelCtrlResult.port;
            info.httpsPort = this.tunnelCtrlResult.httpsPort;
            info.username = "admin";
            info.password = this.deviceInfo.account.getPassword();
            if (CloudRecordingUtils.isRecordable(this.tunnelCtrlResult)) {
                info.protocol = ServerConfig.Protocol.ONLY_HTTPS;
            } else {
                info.protocol = ServerConfig.Protocol.ONLY_HTTP;
            }
            this.cloudClient = new CameraCommands(info, model);
            return;
        }
        // The setters receive, in order, host, port, HTTPS port, user name, password and protocol,
        // the same values the ServerConfig fields get above.
        this.cloudClient.setSettingsAddress(this.tunnelCtrlResult.host);
        this.cloudClient.setSettingsBitrate(this.tunnelCtrlResult.port);
        this.cloudClient.setSettingsFrameRate(this.tunnelCtrlResult.httpsPort);
        this.cloudClient.setSettingsName("admin");
        this.cloudClient.setSettingsFirmware(this.deviceInfo.account.getPassword());
        if (CloudRecordingUtils.isRecordable(this.tunnelCtrlResult)) {
            this.cloudClient.setSettingsDevice(ServerConfig.Protocol.ONLY_HTTPS);
        } else {
            this.cloudClient.setSettingsDevice(ServerConfig.Protocol.ONLY_HTTP);
        }
        this.cloudClient.setModel(model);
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        // Creates the toolbar config once and reuses it, refreshing its title on each call.
        if (this.headerConfig == null) {
            this.headerConfig = new FragmentBase.ToolbarConfig();
        }
        this.headerConfig.title = getString(StringRes.toolbarTitle);
        return this.headerConfig;
    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.cloudEventTrigger;
    }

    @Override
    public void navigateBack() {
        // Cancels any pending address request before the base class navigates away.
        this.tunnelController.cancel();
        super.navigateBack();
    }

    @Override
    protected void initViews() {
        this.rootView2 = getContentView();
        // Reads the device info and NVR data stored under these keys; the tunnel manager from the
        // NVR data decides whether a resolver exists at all.
        this.deviceInfo = (DeviceInfo) getData("SAVE_DEVICE_INFO");
        Object data = getData("CloudNVRDataDef");
        if (data instanceof CloudNvrData) {
            this.nvrDataHolder = (CloudNvrData) data;
        }
        this.tunnelInfo = this.nvrDataHolder.getTunnelManager();
        // Without a tunnel manager no resolver is created, and item taps pass through
        // connectToDevice doing nothing.
        if (this.tunnelInfo != null) {
            this.tunnelController = new AddressResolver();
            // Registers this fragment as the ResultCallback, so onResult receives each resolve
            // outcome.
            this.tunnelController.resolve(this.tunnelInfo, this);
        }
        applyBottomBarConfig(createBottomBarConfig());
        this.motionLayout = (RelativeLayout) this.rootView2.findViewById(ViewIds.motionDetectionItem);
        this.motionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudEventTriggerSettingFragment.this.selectedTag = CloudEventTriggerSettingFragment.this.motionTag;
                CloudEventTriggerSettingFragment ct = CloudEventTriggerSettingFragment.this;
                ct.connectToDevice(ct.deviceInfo);
            }
        });
        // A row whose tag code is absent from the account features is hidden with visibility 8
        // (View.GONE); for example, features lacking 7 hide the motion row, though its listener
        // stays attached.
        if (!CloudRecordingUtils.containsCode(this.motionTag, this.deviceInfo.account.getFeatures())) {
            this.motionLayout.setVisibility(8);
        }
        this.soundLayout = (RelativeLayout) this.rootView2.findViewById(ViewIds.soundDetectionItem);
        this.soundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudEventTriggerSettingFragment.this.selectedTag = CloudEventTriggerSettingFragment.this.soundTag;
                CloudEventTriggerSettingFragment ct = CloudEventTriggerSettingFragment.this;
                ct.connectToDevice(ct.deviceInfo);
            }
        });
        if (!CloudRecordingUtils.containsCode(this.soundTag, this.deviceInfo.account.getFeatures())) {
            this.soundLayout.setVisibility(8);
        }
        this.tempLayout = (RelativeLayout) this.rootView2.findViewById(ViewIds.tempDetectionItem);
        this.tempLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudEventTriggerSettingFragment.this.selectedTag = CloudEventTriggerSettingFragment.this.tempTag;
                CloudEventTriggerSettingFragment ct = CloudEventTriggerSettingFragment.this;
                ct.connectToDevice(ct.deviceInfo);
            }
        });
        if (!CloudRecordingUtils.containsCode(this.tempTag, this.deviceInfo.account.getFeatures())) {
            this.tempLayout.setVisibility(8);
        }
        createDialogs();
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        // Reused like the toolbar config; the mode is OK-only, and OK ends in navigateBack through
        // onOkClick.
        if (this.bottomBarConfig == null) {
            this.bottomBarConfig = new BottomBarFragment.BottomBarConfig();
        }
        this.bottomBarConfig.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
        this.bottomBarConfig.okText = getString(StringRes.okText);
        return this.bottomBarConfig;
    }

    @Override
    protected void onOkClick() {
        navigateBack();
    }

    /**
     * Called by the resolver. On success it stores the address and dispatches on selectedTag; on
     * failure it clears the address and, unless the tag is saveTag, logs an empty string.
     * Exceptions from a request hide the dialog and are logged.
     */
    @Override
    public void onResult(boolean result, AddressResolver.ResolvedAddress resultAddress) {
        try {
            if (result) {
                this.tunnelCtrlResult = resultAddress;
            } else {
                this.tunnelCtrlResult = null;
            }
            String str = "";
            if (result) {
                if (this.selectedTag == this.motionTag) {
                    str = "get Motion Detection";
                    requestMotionDetection();
                } else if (this.selectedTag == this.soundTag) {
                    str = "get Sound Detection";
                    requestSoundDetection();
                } else if (this.selectedTag == this.tempTag) {
                    str = "get Temp Detection";
                    requestTempDetection();
                } else if (this.selectedTag == this.saveTag) {
                    str = "save Config";
                }
            } else if (this.selectedTag == this.saveTag) {
                return;
            }
            TunnelSettings.logStageC("CloudEventTriggerSetting", "onTunnelCtrlRcv", str);
        } catch (Exception e) {
            setDialogVisible(false, null);
            TunnelSettings.logStageB("CloudEventTriggerSetting", "onTunnelCtrlRcv", e.getMessage());
        }
    }
}
