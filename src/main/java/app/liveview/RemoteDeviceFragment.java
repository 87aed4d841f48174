/*
 * Shows the account's remote devices as a reorderable list and sends a tap to live view, a
 * settings menu, a router page, an external companion app or the add-device wizard. Loading is a
 * chain of open-API requests handled in onApiResult. The device list (1007) is filtered to
 * supported models, then device details (1008) are fetched, then push registration (1015) or
 * user-service info (1204), then one certificate query (1503) per device that needs one;
 * pendingCount decides when the chain is done. Device-list, device-info, order and upgrade replies
 * are accepted only if their task equals pendingTask, so starting a new request makes older
 * replies be ignored. Firmware-upgrade and Wi-Fi-change progress arrive through host listeners,
 * which edit lists shared under data keys such as id_upfw_devs and id_chlat_devs and then rebuild
 * the rows with buildDeviceItems.
 */
package app.liveview;

import app.model.AppInfo;
import app.model.Caption;
import app.model.DeviceInfo;
import app.model.ItemQueue;
import app.model.StatusInfo;
import app.model.TaskDetail;
import app.rentefen.CameraInfo;
import app.device.CameraData;
import app.camera.ui.CameraLoginFragment;
import app.tracking.Analytics;
import app.analytics.AnalyticsHelper;
import app.device.Device.DeviceType;
import app.session.LibType;
import session.LinkBuilder;
import app.session.SessionManager;
import app.device.Device;
import app.device.FwDevice;
import app.device.LatDevice;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BaseListFragment;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.net.ImageLoader;
import app.nvr.NvrConstants;
import app.nvr.SessionState;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.openapi.UserAccount;
import app.push.PushTokenManager;
import app.wifi.WifiUtil;
import app.wizard.QrcodeFragment;
import app.wizard.SelectModelFragment;
import app.wizard.SetupLogger;
import account.MenuFragment;
import account.MyAppsFragment;
import account.WebPageFragment;
import config.LiteConfig;
import config.StatusHolder;
import ui.router.RouterStatusFragment;
import ui.router.RouterStatusFragmentLand;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ListItem;
import com.drarano.framework.ui.control.MyScrollList;
import com.drarano.framework.ui.control.DragDropListener;
import com.drarano.mydlink.adapter.ItemData;
import com.drarano.mydlink.adapter.ItemViewFactory;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the open-API callback for the requests it starts and as the timeout callback of its
 * wait dialog. Registration with the helper happens in initViews and onResume and is removed in
 * onPause, so replies are handled here only while the fragment is between those calls.
 */
public class RemoteDeviceFragment extends BaseListFragment implements ApiCallback, DialogFactory.TimeoutCallback {

    private final String logTag = "FgmtRemoteDevice";
    /**
     * Kept so that showBadgeIcon and hideBadgeIcon can change only its right icon and reapply it
     * without building a new toolbar config.
     */
    private FragmentBase.ToolbarConfig actionBarConfig;
    private ItemViewFactory deviceAdapter;
    private OpenApiHelper openApiController;
    /**
     * Identifies the request whose reply is current. Device-list, device-info, order and upgrade
     * replies are dropped unless their task equals this one, and a certificate reply is dropped
     * while it is null.
     */
    private AsyncTask pendingTask;
    /**
     * Device details (TaskDetail) from the 1008 reply; openDeviceDetail and openCameraMenu look
     * entries up here by list position.
     */
    private ArrayList deviceInfos;
    /**
     * Supported-model table from LiteConfig, used in buildDeviceItems only to pick an icon URL for
     * the current density value.
     */
    private ArrayList supportedDevices;
    private ArrayList appList;
    /**
     * Wi-Fi-change and firmware-upgrade entries shared under id_chlat_devs and id_upfw_devs;
     * buildDeviceItems re-reads both on every call, and the host listeners remove entries when an
     * operation ends.
     */
    private List latDevices;
    private List upgradeDevices;
    /**
     * Devices that still need a certificate, collected on the 1204 reply; its size becomes the
     * starting value of pendingCount.
     */
    private ArrayList cameraDevices;
    private View rootView;
    private View headerView;
    /**
     * Measured header height; the header is hidden by a top padding of this value times -2.
     */
    private int headerHeight;
    /**
     * Built once in initViews and reused: retryDialog after the wait-dialog timeout, connectDialog
     * when a camera still has no certificate, cancelDialog when adding a device without Wi-Fi.
     */
    private CustomDialog retryDialog;
    private CustomDialog connectDialog;
    private CustomDialog cancelDialog;
    private FwMessageHandler messageHandler;
    private FwStatusListener fwStatusListener;
    private ChlatStatusListener chlatListener;
    private MyScrollList deviceList;
    /**
     * Filtered AppInfo list from the last 1007 reply, or the cached id_getDeviceList; every
     * rebuild of displayItems starts from it.
     */
    private ArrayList deviceItems = null;
    SetupLogger setupLogging;
    /**
     * ListItem rows currently in the adapter, in on-screen order; during drag mode DragListener
     * reorders this list in place, and onRightButtonClick2 saves that order.
     */
    private ArrayList displayItems = null;
    boolean isPlusApp = false;
    private List favoriteList = new ArrayList();
    /**
     * Wait dialog created once with a 60-second timeout that calls onTimeout; cancelPendingTask
     * shows it and dismissLoading hides it.
     */
    private DialogView loadingDialog = null;
    private boolean dragMode = false;
    /**
     * selectedItem, waitingCertificate and selectedIndex hold a camera tap that is put off until
     * fresh certificates arrive; processNextCamera completes it once pendingCount reaches zero.
     */
    private RemoteDeviceItem selectedItem;
    private boolean waitingCertificate = false;
    private int selectedIndex = 0;
    // number of certificate queries still waiting for an answer
    private int pendingCount = 0;

    /**
     * Starts a new device-list request and forgets any deferred camera tap. cancelPendingTask runs
     * first, so the wait dialog is up before the request goes out. The new task replaces
     * pendingTask, so a late reply to an older request fails the task check and is ignored.
     */
    public void resetState() {
        cancelPendingTask();
        pendingTask = openApiController.getDeviceList(1007);
        selectedItem = null;
        waitingCertificate = false;
        selectedIndex = 0;
    }

    /**
     * Shows a one-button message dialog for message codes 1 to 5, each carrying a MessageData. The
     * listeners below post codes 1 and 2 for upgrade results and 4 and 5 for Wi-Fi-change results
     * through sendMessage; any other code does nothing. Exceptions are printed.
     */
    class FwMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    MessageData data = (MessageData) msg.obj;
                    new MessageDialogHelper().show2(data.title, data.message, data.buttonText);
                } else if (msg.what == 2) {
                    MessageData data = (MessageData) msg.obj;
                    new MessageDialogHelper().show2(data.title, data.message, data.buttonText);
                } else if (msg.what == 4) {
                    MessageData data = (MessageData) msg.obj;
                    new MessageDialogHelper().show2(data.title, data.message, data.buttonText);
                } else if (msg.what == 5) {
                    MessageData data = (MessageData) msg.obj;
                    new MessageDialogHelper().show2(data.title, data.message, data.buttonText);
                } else if (msg.what == 3) {
                    MessageData data = (MessageData) msg.obj;
                    new MessageDialogHelper().show2(data.title, data.message, data.buttonText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles list taps, long presses and left-image clicks. A tap is ignored in drag mode, and
     * also while the id_camera_recording data value is "true" (case is ignored).
     */
    public class ItemClickListener implements ItemEventListener {
        public ItemClickListener() {
        }

        @Override
        public void onItemEvent(ListItem.ListItemEvent event, int idx, Object data) {
            if (event == ListItem.ListItemEvent.EVENT_ITEM_CLICK) {
                if (dragMode == false) {
                    boolean isRecording = false;
                    String recording = (String) getData("id_camera_recording");
                    if (recording != null && recording.equalsIgnoreCase("true")) {
                        isRecording = true;
                    }
                    if (isRecording) {
                        return;
                    }
                    // idx is the position in displayItems; the tag set by buildDeviceItems tells
                    // which kind of row was tapped.
                    ListItem item = (ListItem) displayItems.get(idx);
                    RemoteDeviceItem tag = (RemoteDeviceItem) item.getItemTag();
                    // Only the add-new row, or a device that LiteUtils does not report as matching
                    // a local one, is handled; a tap on any other row falls through and does
                    // nothing.
                    if (tag.type == DeviceType.ADDNEW_DEVICE || LiteUtils.isDeviceMatchingLocal(getActivity(), tag.mac) == false) {
                        // One specific model whose firmware string is non-empty and does not start
                        // with "A" is handed to a separate app instead. An empty firmware string
                        // gives indexOf -1, so the isEmpty test is what excludes that case.
                        if (tag.model.equals("DNR-322L") && (tag.firmware.indexOf("A") != 0) && (!TextUtils.isEmpty(tag.firmware))) {
                            launchDeviceApp("mydlink View-NVR", tag.mydlinkNo);
                            return;
                        }
                        // An offline device (enabled false) of a real kind opens the camera
                        // settings menu. Placeholder kinds (add-new, unknown, unsupported,
                        // upgrading, Wi-Fi-changing) skip this test and reach their own branches
                        // below.
                        if (tag.enabled == false
                                && (tag.type != DeviceType.ADDNEW_DEVICE && tag.type != DeviceType.UNKNOWN_DEVICE
                                && tag.type != DeviceType.UNSUPPORT_DEVICE && tag.type != DeviceType.UPGRADING_DEVICE
                                && tag.type != DeviceType.WIFICHANGE_DEVICE)) {
                            SessionManager.setPendingAction(-1);
                            // Clearing the focus and then setting it to the colon-free MAC
                            // rebuilds the rows once without and once with the focus; both calls
                            // return at once in portrait.
                            updateFocusAdapter("");
                            updateFocusAdapter(tag.mac.replace(":", ""));
                            openCameraMenu(idx);
                            return;
                        }

                        // If LiteUtils maps this model and firmware to an external app name for
                        // this package, that app is launched and no in-app screen opens.
                        String displayName = LiteUtils.getDeviceDisplayName(tag.model, tag.firmware, getActivity().getPackageName());
                        if (TextUtils.isEmpty(displayName) == false) {
                            launchDeviceApp(displayName, tag.mydlinkNo);
                            return;
                        }
                        SessionManager.setPendingAction(-1);
                        updateFocusAdapter("");
                        // A camera whose feature items lack LiteUtils.deviceTypeFilter opens at
                        // once; otherwise it needs a stored certificate first.
                        if (tag.type == DeviceType.CAMERA_DEVICE) {
                            TaskDetail detail = LiteUtils.getDeviceInfoByMydlinkId(getDataManager(), tag.mydlinkNo);
                            if (detail.getItems().contains(LiteUtils.deviceTypeFilter) == false) {
                                updateFocusAdapter(tag.mac.replace(":", ""));
                                cancelPendingTask();
                                openDeviceDetail(idx);
                                return;
                            }
                            if (LiteUtils.hasCertificate(getActivity(), getDataManager(), detail)) {
                                updateFocusAdapter(tag.mac.replace(":", ""));
                                cancelPendingTask();
                                openDeviceDetail(idx);
                            } else {
                                // With no certificate, the first tap clears the cert_time
                                // preferences, reloads the device list and remembers the tap. The
                                // whole request chain then ends in processNextCamera, which opens
                                // the camera or shows the error dialog. A second tap while still
                                // waiting goes straight to the error dialog.
                                cancelPendingTask();
                                if (waitingCertificate) {
                                    showErrorDialog();
                                } else {
                                    // refresh the device list and retry once the certificates are updated
                                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("cert_time", Context.MODE_PRIVATE).edit();
                                    editor.clear();
                                    editor.commit();
                                    pendingTask = openApiController.getDeviceList(1007);
                                    waitingCertificate = true;
                                    selectedItem = tag;
                                    selectedIndex = idx;
                                }
                                return;
                            }
                        } else if (tag.type == DeviceType.GATEWAY_DEVICE) {
                            launchDeviceApp("mydlink Home", tag.mydlinkNo);
                        } else if (tag.type == DeviceType.NAS_DEVICE) {
                            launchDeviceApp("mydlink Access-NAS", tag.mydlinkNo);
                        } else if (tag.type == DeviceType.NVR_DEVICE) {
                            updateFocusAdapter(tag.mac.replace(":", ""));
                            openDeviceDetail(idx);
                        } else if (tag.type == DeviceType.ROUTER_DEVICE) {
                            // The tracking label grows to
                            // "Enter_Router_Setting,<model>,<firmware>"; for model R and firmware
                            // F it reads Enter_Router_Setting,R,F.
                            String trackMap = "Enter_Router_Setting,";

                            updateFocusAdapter(tag.mac.replace(":", ""));

                            openRouterPage(tag.model, idx);

                            trackMap += tag.model + ",";
                            trackMap += tag.firmware;
                            Analytics.getInstance(getActivity()).trackEvent("Router_Setting", "Enter_Router_Setting", trackMap, 1L);
                        } else if (tag.type == DeviceType.SENSOR_DEVICE) {
                            launchDeviceApp("mydlink Home", tag.mydlinkNo);
                        } else if (tag.type == DeviceType.SMARTPLUG_DEVICE) {
                            launchDeviceApp("mydlink Home", tag.mydlinkNo);
                        } else if (tag.type == DeviceType.UPGRADING_DEVICE) {
                            // Rows that buildDeviceItems marks as upgrading or changing Wi-Fi only
                            // show an information dialog; the device itself does not open.
                            new MessageDialogHelper().show2(getResources().getString(2131755300), getResources().getString(2131755596), getResources().getString(2131755577));
                        } else if (tag.type == DeviceType.WIFICHANGE_DEVICE) {
                            new MessageDialogHelper().show2(getResources().getString(2131756142), getResources().getString(2131756190), getResources().getString(2131755819));
                        } else if (tag.type == DeviceType.UNSUPPORT_DEVICE) {
                            // Unsupported and unknown models get the coming-soon page in portrait,
                            // or a host notification in landscape.
                            openComingSoon();
                        } else if (tag.type == DeviceType.UNKNOWN_DEVICE) {
                            openComingSoon();
                        } else if (tag.type == DeviceType.ADDNEW_DEVICE) {
                            // Adding a device needs Wi-Fi with an IP address; without one,
                            // cancelDialog is shown and nothing else changes.
                            if (WifiUtil.isWifiConnectedWithIp(getActivity())) {
                                if (LiteUtils.isLandscape(getActivity())) {
                                    clearDetailBackStack();
                                }
                                // Starts setup logging, which stopSetup later sends. The logger is
                                // null if initViews found no OpenApiHelper or its creation threw.
                                if (setupLogging != null) {
                                    setupLogging.logInit();
                                    setupLogging.logPowerState(1);
                                    setupLogging.logPowerState(4);
                                }
                                updateFocusAdapter("");

                                // Pending action 1 and remote mode are set, and a wizard request
                                // object is stored under WizardLIBDataDef, before the wizard
                                // fragment opens.
                                SessionManager.setPendingAction(1);
                                SessionManager.setLocalMode(false);
                                setData("WizardLIBDataDef", DeviceUtils.createRequest(getActivity(), null, (OpenApiHelper) getData("id_openapi_ctrl"), false));

                                Analytics.getInstance(getActivity()).trackEvent("Remote_Device_List", "Add_Cameras", "Add_Cameras", 1L);

                                // One specific package starts at manual model selection with a
                                // bundle from DeviceUtils; every other package starts on the
                                // QR-code screen.
                                if (getActivity().getPackageName().equalsIgnoreCase("com.drarano.mydlinkbaby")) {
                                    Fragment newFragment = new SelectModelFragment();
                                    Bundle arguments = DeviceUtils.createManualBundle(getDataManager());
                                    newFragment.setArguments(arguments);
                                    openFragment(newFragment, "Wizard_SelectDeviceModel");

                                } else {
                                    openFragment(new QrcodeFragment(), "Wizard_QrcodeReminding");
                                }
                            } else {
                                cancelDialog.show();
                                return;
                            }
                        }
                    }
                }
            } else if (event == ListItem.ListItemEvent.EVENT_ITEM_LONGCLICK) {
                // A long press on a device row enters drag mode unless displayItems has exactly
                // two entries. With one device plus the add-new row the size is 2, so nothing
                // happens.
                if (displayItems != null) {
                    ListItem listItem = (ListItem) displayItems.get(idx);
                    RemoteDeviceItem rdi = (RemoteDeviceItem) listItem.getItemTag();
                    if (rdi.type != DeviceType.ADDNEW_DEVICE && displayItems.size() != 2) {
                        if (dragMode == false) {
                            setDragMode(true);
                            // count runs over view-type-1 (device) rows while totalCount is the
                            // full list size, so a device gets the drag icon unless its count
                            // equals the full size. With 3 devices and the add-new row, totalCount
                            // is 4 and all three get it; with 3 devices and no add-new row, the
                            // third keeps its icon.
                            int totalCount = displayItems.size();
                            int count = 1;
                            Iterator<ListItem> itera = displayItems.iterator();
                            while (itera.hasNext()) {
                                ListItem item = itera.next();
                                if (item.getViewType() == 1) {
                                    ItemData data1 = (ItemData) item.getItemData();
                                    if (count != totalCount) {
                                        data1.setImageResId(2131231043);
                                    }
                                    count++;
                                }
                            }
                            // The drag range starts at position 2, matching the offset
                            // DragListener subtracts when it maps list positions back to
                            // displayItems indexes.
                            deviceList.setDragDropSelectRectbyId(2131296825);
                            deviceList.setDragRange(2, deviceAdapter.getCount());
                            deviceList.setDragDropMode(dragMode);
                            deviceAdapter.setItems(displayItems);
                        }
                    }
                }
            } else if (event == ListItem.ListItemEvent.EVENT_IMG_LEFT_CLICK) {
            }
        }
    }

    @Override
    protected ListAdapter createAdapter() {
        // Header visible and editing off; every item event from this adapter goes to
        // ItemClickListener.
        deviceAdapter = new ItemViewFactory(getActivity(), null);
        deviceAdapter.setHeaderVisible(true);
        deviceAdapter.setEditable(false);
        ItemClickListener listener = new ItemClickListener();
        deviceAdapter.setItemEventListener(listener);
        return deviceAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The value under id_IsPlusApp is cast and unboxed, so it must be stored as a non-null
        // Boolean before this view is created.
        isPlusApp = (Boolean) getDataManager().get("id_IsPlusApp");
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        initViews();
        // When this boolean resource is true, the host is asked to hide the tab host as soon as
        // the view exists.
        if (getResources().getBoolean(2131034117)) {
            dataListener.onFragmentData(this, "key_hideTabHost");
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stores notification_in_list as false. openFragment and openFragmentAnimated do the same
        // when leaving, and onResume sets it back to true.
        setNotificationInList(false);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Marks the list inactive, hides the wait dialog, stops receiving open-API replies,
        // cancels the running task and unregisters the firmware checker. Any exception is only
        // logged, so super.onPause still runs.
        try {
            LiteUtils.setRemoteListActive(false);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (openApiController != null) {
                openApiController.unregisterCallback(this);
            }
            if (pendingTask != null) {
                pendingTask.cancel(true);
                pendingTask = null;
            }
            ((HostActivity) getActivity()).unregFWCheckerListener();
        } catch (Exception e) {
            TunnelSettings.logStageB(logTag, "onPause", "onPause Exception");
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Re-syncs device data, clears notifications, leaves the setup flow, and re-registers
            // the API callback and both host listeners. It does this before acting on the lib type
            // and action that the previous screen left in MainActivity.
            LiteUtils.syncDeviceData(getDataManager(), getActivity());
            LiteUtils.clearNotifications(getActivity());
            getDataManager().put("id_isSetupFlow", Boolean.FALSE);
            setNotificationInList(true);
            LiteUtils.setRemoteListActive(true);
            if (openApiController != null) {
                openApiController.registerCallback(this);
            }
            addHostListener(fwStatusListener);
            ((HostActivity) getActivity()).regLATCheckerListener(chlatListener);
            // If another screen changed the upgrade or latency list, the rows are rebuilt from the
            // cached deviceItems so that progress bars and status images match.
            if (DeviceUtils.isUpgradeListChanged(getDataManager()) && displayItems != null) {
                if (deviceItems != null && deviceAdapter != null) {
                    displayItems = buildDeviceItems(deviceItems);
                    deviceAdapter.setItems(displayItems);
                }
            }
            if (DeviceUtils.isLatencyListChanged(getDataManager()) && displayItems != null) {
                if (deviceItems != null && deviceAdapter != null) {
                    displayItems = buildDeviceItems(deviceItems);
                    deviceAdapter.setItems(displayItems);
                }
            }
            // After the wizard, a result of 1 clears the lib state and reloads the list; in
            // landscape, id_dcp_dev_list is cleared as well. Any other result leaves the lib type
            // set.
            if (MainActivity.getLibType() == LibType.Lib_Wizard) {
                SessionManager.getWizardResult();
                if (LiteUtils.isLandscape(getActivity())) {
                    if (SessionManager.getWizardResult() == 1) {
                        MainActivity.setLibType(LibType.Lib_None);
                        MainActivity.setLibAction("");
                        resetState();
                        setData("id_dcp_dev_list", null);
                    }
                } else if (SessionManager.getWizardResult() == 1) {
                    MainActivity.setLibType(LibType.Lib_None);
                    MainActivity.setLibAction("");
                    resetState();
                }
            } else if (MainActivity.getLibType() == LibType.Lib_Camera) {
                // id_firmwareupgrade sends the upgrade request, and doUpgradeFirmware clears the
                // lib state only when it does send. id_updatedevice_clearselection reloads and
                // clears only in portrait. The remaining two actions clear the state here.
                if (MainActivity.getLibAction().equals("id_firmwareupgrade")) {
                    doUpgradeFirmware();
                } else if (MainActivity.getLibAction().equals("id_updatedevice_clearselection")) {
                    if (!LiteUtils.isLandscape(getActivity())) {
                        resetState();
                        MainActivity.setLibType(LibType.Lib_None);
                        MainActivity.setLibAction("");
                    }
                } else if (MainActivity.getLibAction().equals("id_change_camera_password")) {
                    // After a camera password change, the reload is requested 2000 ms later, while
                    // cancelPendingTask shows the wait dialog at once.
                    cancelPendingTask();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pendingTask = openApiController.getDeviceList(1007);
                        }
                    }, 2000L);
                    MainActivity.setLibType(LibType.Lib_None);
                    MainActivity.setLibAction("");
                } else if (MainActivity.getLibAction().equals("id_change_wifi")) {
                    applyWifiChange();
                    MainActivity.setLibType(LibType.Lib_None);
                    MainActivity.setLibAction("");
                }
            } else {
                try {
                    // Outside wizard and camera returns, a renamed-device flag of "1" triggers a
                    // delayed reload, and a bind-refresh flag of "1" triggers an immediate reset.
                    // Each flag is set back to "0" first, so it fires only once.
                    String bindRefresh = (String) getData("id_bind_refresh");
                    String nameChanged = (String) getDataManager().get("changed_device_name_remote");
                    if (nameChanged != null && nameChanged.equals("1")) {
                        setData("changed_device_name_remote", "0");
                        cancelPendingTask();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pendingTask = openApiController.getDeviceList(1007);
                            }
                        }, 2000L);
                    } else if (bindRefresh != null && bindRefresh.equals("1")) {
                        setData("id_bind_refresh", "0");
                        resetState();
                        MainActivity.setLibType(LibType.Lib_None);
                        MainActivity.setLibAction("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            TunnelSettings.logStageB(logTag, "onResume", "onResume Exception");
            e.printStackTrace();
        }
        // The toolbar config is rebuilt on each resume, so the promotion icon is current and
        // actionBarConfig is set for the badge methods.
        createBarConfig();
        super.onResume();
    }

    @Override
    public void openFragment(Fragment fragment, String tag) {
        // Leaving this list for another fragment clears notification_in_list before the
        // transaction starts.
        setNotificationInList(false);
        super.openFragment(fragment, tag);
    }

    @Override
    public void openFragmentAnimated(Fragment fragment, String tag, int enter, int exit, int popEnter, int popExit) {
        setNotificationInList(false);
        super.openFragmentAnimated(fragment, tag, enter, exit, popEnter, popExit);
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        // Landscape shows a single OK button, which onOkClick turns into a switch to the local
        // device list; portrait has no bottom bar.
        if (LiteUtils.isLandscape(getActivity())) {
            BottomBarFragment.BottomBarConfig config = new BottomBarFragment.BottomBarConfig();
            config.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
            config.okText = getString(2131755678);
            return config;
        } else {
            return null;
        }
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        // The left icon has two variants, depending on whether LiteUtils reports an unseen
        // promotion. The extra icon appears only in portrait for the plus app, and tapping it goes
        // to onExtraButtonClick.
        FragmentBase.ToolbarConfig cfg = new FragmentBase.ToolbarConfig();
        cfg.titleColor = getResources().getColor(2131099679);
        cfg.backgroundColor = getResources().getColor(2131099676);
        cfg.title = getResources().getString(2131755972);

        List info = SessionManager.getPromotionList();
        if (LiteUtils.hasUnseenPromotion(getActivity(), info)) {
            cfg.leftIconRes = 2131231195;
        } else {
            cfg.leftIconRes = 2131231194;
        }
        cfg.rightIconRes = 2131231202;
        if (LiteUtils.isLandscape(getActivity()) == false) {
            if ((Boolean) getDataManager().get("id_IsPlusApp")) {
                cfg.extraIconRes = 2131231200;
            } else {
                cfg.extraIconRes = 0;
            }
        } else {
            cfg.extraIconRes = 0;
        }

        actionBarConfig = cfg;
        return cfg;
    }

    @Override
    protected void onOkClick() {
        // Acts only in landscape, where the OK button exists. It switches to local mode, clears
        // the focus, slides in the local device list and tells the host.
        if (LiteUtils.isLandscape(getActivity())) {
            SessionManager.setLocalMode(true);
            updateFocusAdapter("");
            openFragmentAnimated(new LocalDeviceFragment(), "FgmtLocalDevice", com.drarano.mydlink.R.anim.anim_7f010025, com.drarano.mydlink.R.anim.anim_7f010026, com.drarano.mydlink.R.anim.anim_7f01001f, com.drarano.mydlink.R.anim.anim_7f010020);
            if (dataListener != null) {
                dataListener.onFragmentData(this, "key_toLandStart");
            }
        }
    }

    @Override
    protected void onLeftButtonClick() {
        // Opens the menu with MenuEntry TabRemote. Landscape clears the focus, uses the animated
        // transition and notifies the host; portrait uses a plain transaction. In both cases the
        // new fragment is registered with SessionManager.
        Bundle arguments = new Bundle();
        arguments.putString("MenuEntry", "TabRemote");
        Fragment newFragment = new MenuFragment();
        newFragment.setArguments(arguments);
        if (LiteUtils.isLandscape(getActivity())) {
            updateFocusAdapter("");
            openFragmentAnimated(newFragment, "MenuList", com.drarano.mydlink.R.anim.anim_7f010021, com.drarano.mydlink.R.anim.anim_7f010022, com.drarano.mydlink.R.anim.anim_7f010023, com.drarano.mydlink.R.anim.anim_7f010024);
            if (dataListener != null) {
                dataListener.onFragmentData(this, "key_changeToMenuList");
            }
        } else {
            openFragment(newFragment, "MenuList");
        }
        SessionManager.setMenuFragment(newFragment);
    }

    @Override
    protected void onLeftButtonClick2() {
        // Discards the on-screen drag order: leaves drag mode and rebuilds displayItems from
        // deviceItems, which still has the order from before the drag.
        setDragMode(false);
        deviceList.setDragDropMode(false);
        deviceAdapter.setItems(null);
        displayItems = buildDeviceItems(deviceItems);
        deviceAdapter.setItems(displayItems);
    }

    @Override
    protected void onRightButtonClick() {
        // Manual reload. It is ignored in drag mode, so an unsaved order is not replaced. Clearing
        // waitingCertificate drops any deferred camera tap, so processNextCamera will simply
        // finish loading.
        if (dragMode) {
            return;
        }
        cancelPendingTask();
        waitingCertificate = false;
        pendingTask = this.openApiController.getDeviceList(1007);
    }

    @Override
    protected void onRightButtonClick2() {
        // Saves the drag order by collecting mydlinkNo values in displayItems order, skipping rows
        // with a negative index or an empty number. The add-new row has index 0 but an empty
        // number, so the empty test leaves it out. The 1017 reply then leaves drag mode and
        // reloads.
        if (dragMode) {
            cancelPendingTask();
            List<String> orderList = new ArrayList<String>();
            Iterator<ListItem> itera = displayItems.iterator();
            while (itera.hasNext()) {
                ListItem item = itera.next();
                RemoteDeviceItem rdi = (RemoteDeviceItem) item.getItemTag();
                if (rdi != null && rdi.index >= 0) {
                    String mydlinkNo = rdi.mydlinkNo;
                    if (mydlinkNo.equals("") == false) {
                        orderList.add(mydlinkNo);
                    }
                }
            }
            pendingTask = openApiController.setDeviceOrder(orderList, 1017);
        }
    }

    @Override
    protected void onExtraButtonClick() {
        TunnelSettings.logStageC(logTag, "onActionBarRightPlusButtonClick", "");

        openCameraMultiview();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onTimeout() {
        try {
            // Runs when the wait dialog's 60-second timeout from initViews expires; shows the
            // retry dialog unless it is already up.
            if (retryDialog != null && !retryDialog.isShowing()) {
                retryDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds CameraData from the first active device whose type is camera; if there is none,
     * nothing opens.
     */
    private void openCameraMultiview() {
        ArrayList deviceInfos = this.deviceInfos;
        CameraData cd = null;
        for (int i = 0; i < deviceInfos.size(); i++) {
            TaskDetail device = (TaskDetail) deviceInfos.get(i);
            if (device.getActive() == false) {
                continue;
            }
            DeviceType type = LiteUtils.getDeviceType(device.getNickname());
            if (type == DeviceType.CAMERA_DEVICE) {
                cd = DeviceUtils.buildCameraData(getActivity(), getDataManager(), device);
                break;
            }

        }
        if (cd == null) {
            return;
        }

        this.setData("id_camera_data", cd);

        // The start page is the selected camera's position divided by 4 images per page, using
        // integer division. A camera at position 9 opens page 2, one at position 3 opens page 0,
        // and page 0 is used if no id matches.
        int startPosition = 0;
        app.device.CameraInfo curCam = cd.getSelectedCamera();
        List cams = cd.getCameras();
        final int count = cams.size();
        for (int i = 0; i < count; i++) {
            app.device.CameraInfo cam = (app.device.CameraInfo) cams.get(i);
            if (cam.getId() == curCam.getId()) {
                int idx = i;
                final int imagePerPage = 4;
                startPosition = idx / imagePerPage;
                break;
            }
        }
        MultiviewPagerFragment fgmt = new MultiviewPagerFragment(cd);
        fgmt.setActivePage(startPosition);
        openFragment(fgmt, "CamMultiviewPager");
    }

    private void setNotificationInList(boolean inList) {
        // Uses commit, so the flag is written before the method returns.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean("notification_in_list", inList).commit();
        }
    }

    /**
     * Hides the wait dialog, then shows connectDialog unless it is already showing.
     */
    private void showErrorDialog() {
        try {
            dismissLoading();
            if (connectDialog != null && !connectDialog.isShowing()) {
                connectDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackDeviceListEntry() {
        Analytics.getInstance(getActivity()).trackEvent("Device_List", "Enter_Device_List", "Enter_Device_List", 1L);
    }

    /**
     * Called after each certificate reply; it acts only once pendingCount is zero. If a camera tap
     * was deferred, it opens that camera when a certificate is now stored and otherwise shows the
     * error dialog; waitingCertificate stays set until resetState or a manual reload clears it.
     * With no deferred tap, it ends the load: clears pendingTask, hides the wait dialog, sends
     * setup logs and records the list entry.
     */
    private void processNextCamera() {
        if (pendingCount == 0) {
            if (waitingCertificate) {
                TaskDetail detail = LiteUtils.getDeviceInfoByMydlinkId(getDataManager(), selectedItem.mydlinkNo);
                if (LiteUtils.hasCertificate(getActivity(), getDataManager(), detail)) {
                    updateFocusAdapter(selectedItem.mac.replace(":", ""));
                    cancelPendingTask();
                    openDeviceDetail(selectedIndex);
                    return;
                }
                showErrorDialog();
                return;
            }
            pendingTask = null;
            dismissLoading();
            stopSetup();
            trackDeviceListEntry();
        }
    }

    /**
     * Landscape only. It stores the focused MAC in SessionManager and rebuilds the rows from the
     * cached id_getDeviceList, so the background highlight is worked out again. In portrait it
     * returns at once, and an empty string clears the focus.
     */
    public void updateFocusAdapter(String string) {
        try {
            if (LiteUtils.isLandscape(getActivity()) == false) {
                return;
            }
            SessionManager.setFocusDevice(string);
            ArrayList deviceInfos = (ArrayList) this.getData("id_getDeviceList");
            displayItems = buildDeviceItems(deviceInfos);
            deviceAdapter.setItems(displayItems);
        } catch (Exception e) {
            TunnelSettings.logStageB(logTag, "updateRemoteFocusAdapter", "updateRemoteFocusAdapter exception");
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. getList must come before the header is added, the API helper must be set
     * before any request, and the wait dialog must exist before cancelPendingTask shows it. A
     * cached id_getDeviceList is shown directly; without one, the full request chain starts.
     */
    private void initViews() {
        deviceList = this.getList();
        deviceList.setDragDropListener(new DragListener());
        addHeaderView2();
        supportedDevices = LiteConfig.getDevices();

        Object openApiObj = this.getData("id_openapi_ctrl");
        if (openApiObj instanceof OpenApiHelper) {

            openApiController = (OpenApiHelper) openApiObj;
            // If DeviceUtils returns a stored account, it is set on the shared helper before this
            // fragment registers for replies.
            UserAccount account = DeviceUtils.getUserData(getActivity(), getDataManager());
            if (account != null) {
                openApiController.setAccount(account);
            }
            openApiController.registerCallback(this);
            try {
                setupLogging = SetupLogger.getInstance(getActivity(), (OpenApiHelper) getData("id_openapi_ctrl"), LiteUtils.getLogDirectory(getActivity()));
                setupLogging.init(getActivity(), (OpenApiHelper) getData("id_openapi_ctrl"), LiteUtils.getLogDirectory(getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
                TunnelSettings.logStageB(logTag, "onCreateView", "new SetupLoggingMech Exception!!");
            }
        }

        if (loadingDialog == null) {
            loadingDialog = ((HostActivity) getActivity()).showWaitDialog(getString(2131755963), 60 * 1000, this);
        }

        deviceItems = (ArrayList) this.getData("id_getDeviceList");
        deviceInfos = (ArrayList) this.getData("id_getDeviceInfo");

        if (deviceItems == null) {
            cancelPendingTask();
            pendingTask = openApiController.getDeviceList(1007);
        } else {
            if (deviceItems.size() >= 0) {
                displayItems = buildDeviceItems(deviceItems);
                deviceAdapter.setItems(displayItems);
            }
        }
        // The handler and listeners are created once and reused when the view is recreated, while
        // the host registrations are repeated on every call.
        if (messageHandler == null) {
            messageHandler = new FwMessageHandler();
        }
        if (fwStatusListener == null) {
            fwStatusListener = new FwStatusListener();
        }
        addHostListener(fwStatusListener);

        if (chlatListener == null) {
            chlatListener = new ChlatStatusListener();
        }
        ((HostActivity) getActivity()).regLATCheckerListener(chlatListener);

        // Each dialog callback reacts only to the view with this id: it clears the focus and
        // cancels its own dialog. Checkbox and list events are ignored.
        CustomDialog.itemCallback cancelCallBack = new CustomDialog.itemCallback() {
            @Override
            public void onViewClick(View v) {
                if (v.getId() == 2131296481) {
                    updateFocusAdapter("");
                    cancelDialog.cancel();
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            }

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            }
        };
        cancelDialog = ((HostActivity) getActivity()).showDialog(getString(2131755304), getString(2131756186), getString(2131756185), cancelCallBack, false);

        CustomDialog.itemCallback retryCallBack = new CustomDialog.itemCallback() {
            @Override
            public void onViewClick(View v) {
                if (v.getId() == 2131296481) {
                    updateFocusAdapter("");
                    retryDialog.cancel();
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            }

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            }
        };
        retryDialog = ((HostActivity) getActivity()).showDialog(getString(2131755304), getString(2131755255), getString(2131755255), retryCallBack, false);

        CustomDialog.itemCallback liveViewCallBack = new CustomDialog.itemCallback() {
            @Override
            public void onViewClick(View v) {
                if (v.getId() == 2131296481) {
                    updateFocusAdapter("");
                    connectDialog.cancel();
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            }

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            }
        };
        connectDialog = ((HostActivity) getActivity()).showDialog(getString(2131755304), getString(2131755494), getString(2131755614), liveViewCallBack, false);
    }

    /**
     * Data for the add-new row: text only, with no subtitle and no status image (resource id 0).
     */
    private ItemData createAddNewItem() {
        Resources resource = getResources();
        ItemData item = new ItemData();
        item.setText(resource.getString(2131755531));
        item.setSubTextVisible(false);
        item.setImageResId(0);
        return item;
    }

    /**
     * Copies TaskDetail fields into a CameraInfo for the NVR login. The channel id is parsed from
     * getName(), so a non-numeric name throws NumberFormatException.
     */
    private CameraInfo buildDeviceInfo(TaskDetail detail) {
        CameraInfo deviceInfo = new CameraInfo();
        deviceInfo.setChannelId(Integer.valueOf(detail.getName()));
        deviceInfo.setAddress(detail.getLabel());
        deviceInfo.setModel(detail.getIcon());
        deviceInfo.setVendor(detail.getCategory());
        deviceInfo.setResponse(detail.getSummary());
        deviceInfo.setStreamName(detail.getNickname());
        deviceInfo.setPlayUrl(detail.getCaption());

        return deviceInfo;
    }

    /**
     * Zero padding shows the header (drag mode), and negative padding pushes it out of view; for a
     * measured height of 48 px the hiding padding is -96.
     */
    private void setHeaderPadding(boolean enable) {
        if (enable) {
            headerView.setPadding(0, 0, 0, 0);
        } else {
            int h = headerHeight * -2;
            headerView.setPadding(0, h, 0, 0);
        }
    }

    /**
     * Finds the TaskDetail whose name equals the selected AppInfo's user agent, then stores its
     * feature items under id_device_features and a router Device under id_current_device. idx
     * indexes id_getDeviceList directly. Returns false when either cached list is missing or
     * nothing matches.
     */
    protected boolean saveRouterData(int idx) {
        ArrayList<AppInfo> devices = (ArrayList<AppInfo>) this.getData("id_getDeviceList");
        List<TaskDetail> details = (List<TaskDetail>) this.getData("id_getDeviceInfo");
        Device rd = null;
        AppInfo info;
        if (devices != null && details != null) {
            info = devices.get(idx);
            Iterator<TaskDetail> itera = details.iterator();
            TaskDetail detail;
            while (itera.hasNext()) {
                detail = itera.next();
                if (info.getUserAgent().equals(detail.getName())) {
                    this.setData("id_device_features", detail.getItems());
                    rd = buildRouterInfo(info, detail);
                    break;
                }
            }
            if (rd == null) {
                TunnelSettings.logStageC("FgmtRemoteDevice", "saveRouterDatas", "Cannot get selected device and feasture");
                return false;
            }
            this.setData("id_current_device", rd);
            return true;
        }
        return false;
    }

    /**
     * Maps a device-list entry and its details onto a router Device. The MAC comes from the
     * entry's session id and everything else from the details. Ids and ports are parsed with
     * Integer.valueOf, so a non-numeric string throws.
     */
    protected Device buildRouterInfo(AppInfo info, TaskDetail detail) {
        Device device = new app.device.DeviceInfo();
        device.setCaption(detail.getCaption());
        device.setDescription(detail.getDescription());
        device.setNickname(detail.getNickname());
        device.setMydlinkId(Integer.valueOf(detail.getName()));
        device.setMydlinkId(Integer.valueOf(detail.getName()));
        device.setMac(info.getSessionId());
        device.setCategory(detail.getCategory());
        device.setPort(Integer.valueOf(detail.getPort()));
        device.setPort(Integer.valueOf(detail.getPort()));
        device.setSummary(detail.getSummary());
        device.setSecurePort(Integer.valueOf(detail.getSecurePort()));
        device.setSecurePort(Integer.valueOf(detail.getSecurePort()));
        device.setVersion(detail.getVersion());
        device.setIcon(detail.getIcon());
        device.setActive(detail.getActive());
        device.setLabel(detail.getLabel());
        device.setHardwareVersion(detail.getHardwareVersion());
        device.setAddress(detail.getAddress());
        device.setHost(detail.getHost());
        device.setKind(Device.Kind.ROUTER_DEVICE);
        return device;
    }

    /**
     * No pull-to-refresh; reloading goes through the toolbar's right button instead.
     */
    @Override
    protected boolean isRefreshable() {
        return false;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected ListConfig createListConfig() {
        return null;
    }

    /**
     * Turns AppInfo entries into ListItem rows: view type 1 for each device and type 2 for the
     * add-new row. It shows the empty message when the list is null or empty. It re-reads the
     * shared upgrade and latency lists on each call, so a rebuild after changing those keys
     * updates the rows.
     */
    private ArrayList buildDeviceItems(ArrayList devices) {
        ArrayList items = new ArrayList();
        if ((devices == null) || (devices.size() == 0)) {
            setEmptyView(true);
        } else {
            setEmptyView(false);
        }

        upgradeDevices = (ArrayList) this.getData("id_upfw_devs");
        latDevices = (ArrayList) this.getData("id_chlat_devs");
        if (devices != null) {
            AppInfo info;
            FwDevice fw;
            boolean isUpgrading;
            LatDevice lat;
            boolean isLatency;
            // Each device is matched to an upgrade entry and to a latency entry by comparing the
            // entry's numeric id, as a string, with the device's user agent; the first match wins.
            for (int i = 0; i < devices.size(); i++) {
                info = (AppInfo) devices.get(i);

                fw = null;
                if (upgradeDevices != null) {
                    for (int j = 0; j < upgradeDevices.size(); j++) {
                        if (String.valueOf(((FwDevice) upgradeDevices.get(j)).getMydlinkId()).equals(info.getUserAgent())) {
                            fw = (FwDevice) upgradeDevices.get(j);

                            break;
                        }
                    }
                }
                lat = null;
                if (latDevices != null) {
                    for (int j = 0; j < latDevices.size(); j++) {
                        if (String.valueOf(((LatDevice) latDevices.get(j)).getMydlinkId()).equals(info.getUserAgent())) {
                            lat = (LatDevice) latDevices.get(j);
                            break;
                        }
                    }
                }

                ItemData itemData = new ItemData();
                // The cached thumbnail path is the cache directory plus the lower-case MAC without
                // colons, so AA:BB:CC:DD:EE:FF becomes <cache>/aabbccddeeff.png.
                String mac = info.getSessionId().replace(":", "");
                String lowerCase = mac.toLowerCase();
                String cacheDir = ImageLoader.getInstance(getActivity()).getCacheDirectory(getActivity());
                if (cacheDir != null) {
                    itemData.setLocalPath(cacheDir + "/" + lowerCase + ".png");
                }
                try {
                    if (supportedDevices != null) {
                        for (int j = 0; j < supportedDevices.size(); j++) {
                            LiteConfig.Device dev = (LiteConfig.Device) supportedDevices.get(j);
                            if (dev.name.equalsIgnoreCase(info.getLocale())) {
                                // The icon URL depends on the StatusHolder value: up to 160 gives
                                // the mdpi URL, up to 240 the hdpi URL, and above 240 the xhdpi
                                // URL, so 320 picks xhdpi. An exception here only loses the remote
                                // icon.
                                int screenDensity = StatusHolder.getInstance().getValue();
                                if (screenDensity <= 160) {
                                    itemData.setRemoteUrl(dev.mdpiIcon);
                                } else if (screenDensity <= 240) {
                                    itemData.setRemoteUrl(dev.hdpiIcon);
                                } else if (screenDensity > 240) {
                                    itemData.setRemoteUrl(dev.xhdpiIcon);
                                }

                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    TunnelSettings.logStageA(logTag, "getRemoteDevListAdapter", "set Left online Bmp Path Exception");
                }

                itemData.setThumbnail(LiteUtils.getDeviceDefaultImage(getActivity(), info.getLocale()));
                itemData.setText(info.getRegion());
                itemData.setSubTextVisible(true);
                itemData.setSubText(info.getLocale() + "/" + info.getUserAgent()); // model / mydlink number
                itemData.setProgressVisible(false);
                itemData.setLoading(false);

                isUpgrading = false;
                isLatency = false;
                // Status applies only to enabled devices: an upgrade entry wins over a latency
                // entry, which wins over the plain status image. Disabled devices get a different
                // image and keep the type derived from their model.
                if (info.getDebugEnabled()) {
                    if (fw != null) {
                        isUpgrading = true;
                        // Upgrading shows a progress bar, but a progress of -2 (set by onFwStatus
                        // when no number came) replaces it with a loading spinner. Stalled and
                        // pending rows also show the spinner, each with its own subtitle.
                        if (fw.getStatus() == FwDevice.STATUS_UPGRADING) {
                            itemData.setProgressVisible(true);
                            itemData.setSubText(getString(2131755543));
                            if (fw.getProgress() == -2) {
                                itemData.setProgressVisible(false);
                                itemData.setLoading(true);
                            }
                        } else if (fw.getStatus() == FwDevice.STATUS_STALLED) {
                            itemData.setLoading(true);
                            itemData.setSubText(getString(2131755635));
                        } else if (fw.getStatus() == FwDevice.STATUS_PENDING) {
                            itemData.setLoading(true);
                            itemData.setSubText(getString(2131756167));
                        }
                        itemData.setImageResId(0);
                        itemData.setProgressPercent(fw.getProgress());
                    } else if (lat != null) {
                        isLatency = true;
                        itemData.setImageResId(2131231187);
                    } else {
                        itemData.setImageResId(2131231570);
                    }
                } else {
                    itemData.setImageResId(2131231183);
                }

                itemData.setBackgroundResId(2131230814);
                String temp = info.getSessionId().replace(":", "");
                // In landscape, the row whose colon-free MAC equals
                // SessionManager.getCurrentMac(), ignoring case, gets the selected background.
                if (((LiteUtils.isLandscape(getActivity()) == true) && (temp.equalsIgnoreCase(SessionManager.getCurrentMac())))) {
                    itemData.setBackgroundResId(2131230815);
                }

                ListItem listItem = new ListItem(1, itemData);
                RemoteDeviceItem rdi = new RemoteDeviceItem();
                // index records the position in devices; onRightButtonClick2 uses index >= 0 to
                // choose which rows to save.
                rdi.index = i;
                rdi.mydlinkNo = info.getUserAgent();
                if (isUpgrading == true) {
                    rdi.type = DeviceType.UPGRADING_DEVICE;
                } else if (isLatency == true) {
                    rdi.type = DeviceType.WIFICHANGE_DEVICE;
                } else {
                    rdi.type = LiteUtils.getDeviceType(info.getLocale());
                }
                rdi.model = info.getLocale();
                rdi.firmware = info.getCarrier();
                rdi.deviceName = info.getRegion();
                rdi.enabled = info.getDebugEnabled();
                rdi.mac = info.getSessionId();
                listItem.setItemTag(rdi);
                items.add(listItem);

                TunnelSettings.logStageC(logTag, "getRemoteDevListAdapter", "model_name=" + rdi.model + "device_name=" + rdi.deviceName + "mac=" + rdi.mac + "mydlinkno=" + rdi.mydlinkNo);
            }
        }
        SharedPreferences prefs = getActivity().getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE);
        String appVersion = prefs.getString("id_APPVer", "");
        // The add-new row is added last, and only when the stored id_APPVer names one of these
        // four editions; with any other value, or none, no add-new row appears.
        if (appVersion.equals(OpenApiHelper.AppEdition.LITE_RETAIL.name()) || appVersion.equals(OpenApiHelper.AppEdition.PLUS_RETAIL.name())
                || appVersion.equals(OpenApiHelper.AppEdition.LITE_MOBILCOM.name())
                || appVersion.equals(OpenApiHelper.AppEdition.BABYCAM_RETAIL.name())) {

            ListItem listItem = new ListItem(2, this.createAddNewItem());
            RemoteDeviceItem rdi = new RemoteDeviceItem();
            rdi.type = DeviceType.ADDNEW_DEVICE;
            rdi.enabled = true;
            listItem.setItemTag(rdi);
            items.add(listItem);
        }
        return items;
    }

    /**
     * In landscape, asks the host to show the coming-soon content; in portrait, opens a web page
     * fragment keyed WebCommingSoon.
     */
    private void openComingSoon() {
        if (LiteUtils.isLandscape(getActivity()) == true) {
            if (dataListener != null) {
                dataListener.onFragmentData(this, "key_toCommingSoon");
            }
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putString("WebKey", "WebCommingSoon");
        Fragment newFragment = new WebPageFragment();
        newFragment.setArguments(arguments);
        openFragment(newFragment, "WebPage");
    }

    /**
     * Measures a view that is not yet attached, so its height is known before layout. The width
     * spec comes from an unspecified parent spec of size 0. The height is exact when the layout
     * params give a positive size; otherwise it is unspecified, so the view reports its natural
     * height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Shows or hides the top-bar container. The first removeAllViews empties it either way, and
     * only the visible case refills it with a newly inflated message view.
     */
    void setEmptyView(boolean isVisible) {
        ViewGroup container = getTopBar();
        container.removeAllViews();
        if (isVisible == true) {
            headerView = getActivity().getLayoutInflater().inflate(2131493053, null);
            TextView text = (TextView) headerView.findViewById(2131297081);
            text.setText(2131755776);
            container.removeAllViews();
            container.addView(headerView);
        }
        if (isVisible) {
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the list header, measures it to get headerHeight, and adds it hidden by a negative
     * top padding; the final false makes the header not selectable.
     */
    void addHeaderView2() {
        headerView = getActivity().getLayoutInflater().inflate(2131493035, null);
        TextView headerTextView;
        headerTextView = (TextView) headerView.findViewById(2131296542);
        headerTextView.setText(2131755766);
        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        int h = headerHeight * -2;
        headerView.setPadding(0, h, 0, 0);
        headerView.invalidate();
        deviceList.addHeaderView(headerView, null, false);
    }

    /**
     * Receives firmware status objects from the host. The title is the device's mydlinkNo, the
     * code says done or failed, the label names the step, and the detail carries the progress
     * number.
     */
    class FwStatusListener implements HostActivity.FirmwareCallback {
        @Override
        public void onFwStatus(Object obj) {
            TunnelSettings.logStageA(logTag, "FW_StatusUpdate", "<<Enter>>");
            try {
                StatusInfo statusInfo = (StatusInfo) obj;
                // Progress stays -2 when the detail is empty or not a number, which
                // buildDeviceItems shows as a spinner.
                int progress = -2;
                try {
                    if (TextUtils.isEmpty(statusInfo.getDetail()) == false) {
                        progress = Integer.parseInt(statusInfo.getDetail());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FwDevice fw = null;
                // upgradeDevices must be non-null here; a status for a device that is not in it is
                // ignored.
                for (int j = 0; j < upgradeDevices.size(); j++) {
                    FwDevice item = (FwDevice) upgradeDevices.get(j);
                    if (String.valueOf(item.getMydlinkId()).equals(statusInfo.getTitle())) {
                        fw = item;
                        break;
                    }
                }
                if (fw == null) {
                    return;
                }

                // Done sets progress 100, removes the entry, rebuilds the rows, reloads the list
                // and posts a success dialog with code 1. Failed does the same without the reload
                // and posts code 2.
                if (statusInfo.getCode().compareToIgnoreCase(StatusInfo.statusDone) == 0) {
                    fw.setProgress(100);
                    fw.setStatus(FwDevice.STATUS_COMPLETE);
                    DeviceUtils.setUpgradeStatus(true, fw.getMydlinkId());
                    upgradeDevices.remove(fw);
                    setData("id_upfw_devs", upgradeDevices);
                    displayItems = buildDeviceItems(deviceItems);
                    deviceAdapter.setItems(displayItems);
                    cancelPendingTask();
                    pendingTask = openApiController.getDeviceList(1007);
                    String desc = LiteUtils.getDescriptionByMydlinkId(getDataManager(), statusInfo.getTitle());
                    desc = desc + "\n" + "\n" + getResources().getString(2131755188);

                    Message msg = new Message();
                    msg.what = 1;
                    String title = getResources().getString(2131755189);
                    String button = getResources().getString(2131755819);
                    msg.obj = new MessageData(title, desc, button);
                    messageHandler.sendMessage(msg);
                } else if (statusInfo.getCode().compareToIgnoreCase(StatusInfo.statusFail) == 0) {
                    fw.setProgress(0);
                    fw.setStatus(FwDevice.STATUS_FAILED);
                    DeviceUtils.setUpgradeStatus(true, fw.getMydlinkId());
                    upgradeDevices.remove(fw);
                    setData("id_upfw_devs", upgradeDevices);
                    displayItems = buildDeviceItems(deviceItems);
                    deviceAdapter.setItems(displayItems);
                    String desc = LiteUtils.getDescriptionByMydlinkId(getDataManager(), statusInfo.getTitle());
                    desc = desc + "\n" + "\n" + getResources().getString(2131755586);
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = new MessageData(getResources().getString(2131755585), desc, getResources().getString(2131755819));
                    messageHandler.sendMessage(msg);
                } else {
                    // Any other code is an in-progress update: step two means upgrading with the
                    // parsed progress, step three means stalled, and anything else means pending,
                    // with the progress left unchanged.
                    if (statusInfo.getLabel().compareToIgnoreCase(StatusInfo.stepTwo) == 0) {
                        fw.setStatus(FwDevice.STATUS_UPGRADING);
                        fw.setProgress(progress);
                    } else if (statusInfo.getLabel().compareToIgnoreCase(StatusInfo.stepThree) == 0) {
                        fw.setStatus(FwDevice.STATUS_STALLED);
                        fw.setProgress(progress);
                    } else {
                        fw.setStatus(FwDevice.STATUS_PENDING);
                    }

                    setData("id_upfw_devs", upgradeDevices);
                    displayItems = buildDeviceItems(deviceItems);
                    deviceAdapter.setItems(displayItems);
                }
            } catch (Exception e) {
                e.printStackTrace();
                TunnelSettings.logStageB(logTag, "FW_StatusUpdate", "FW_StatusUpdate Exception!!");
            }
        }

        /**
         * Numeric progress for one device: 100 or more completes it, a negative value fails it,
         * and anything in between only updates the bar. Completion and failure remove the entry
         * and post codes 1 and 2, as onFwStatus does. For 57 only the rows are redrawn; for 100
         * the list is also reloaded.
         */
        @Override
        public void onFwProgress(int mydlinkNo, int progress) {
            FwDevice item;
            for (int i = 0; i < upgradeDevices.size(); i++) {
                item = (FwDevice) upgradeDevices.get(i);
                if (item.getMydlinkId() == mydlinkNo) {
                    if (progress >= 100) {
                        item.setProgress(100);
                        DeviceUtils.setUpgradeStatus(true, item.getMydlinkId());
                        upgradeDevices.remove(item);
                        setData("id_upfw_devs", upgradeDevices);
                        displayItems = buildDeviceItems(deviceItems);
                        deviceAdapter.setItems(displayItems);
                        cancelPendingTask();
                        pendingTask = openApiController.getDeviceList(1007);
                        String desc = LiteUtils.getDescriptionByMydlinkId(getDataManager(), String.valueOf(mydlinkNo));
                        desc = desc + "\n" + "\n" + getResources().getString(2131755188);

                        Message msg = new Message();
                        msg.what = 1;
                        String title = getResources().getString(2131755189);
                        String button = getResources().getString(2131755819);
                        msg.obj = new MessageData(title, desc, button);
                        messageHandler.sendMessage(msg);
                    } else if (progress < 0) {
                        item.setProgress(0);
                        DeviceUtils.setUpgradeStatus(true, item.getMydlinkId());
                        upgradeDevices.remove(item);
                        setData("id_upfw_devs", upgradeDevices);
                        displayItems = buildDeviceItems(deviceItems);
                        deviceAdapter.setItems(displayItems);
                        String desc = LiteUtils.getDescriptionByMydlinkId(getDataManager(), String.valueOf(mydlinkNo));
                        desc = desc + "\n" + "\n" + getResources().getString(2131755586);
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = new MessageData(getResources().getString(2131755585), desc, getResources().getString(2131755819));
                        messageHandler.sendMessage(msg);
                    } else {
                        item.setProgress(progress);
                        displayItems = buildDeviceItems(deviceItems);
                        deviceAdapter.setItems(displayItems);
                    }
                }
            }
            TunnelSettings.logStageA("FgmtRemoteDevice", "FWupdateEvent", "remote page, mydlink no:" + mydlinkNo + " progress:" + progress);
        }
    }

    class ChlatStatusListener implements HostActivity.HostEventListener {
        /**
         * Ends a Wi-Fi change for the matching latency entry. It marks the status done, removes
         * the entry, rebuilds the rows, reloads the list and posts code 5. onChlatFailure does the
         * same with code 4 and a failure text. A null latDevices throws inside the try and is only
         * printed.
         */
        @Override
        public void onChlatSuccess(int mydlinkNo) {
            LatDevice item;
            try {
                for (int i = 0; i < latDevices.size(); i++) {
                    item = (LatDevice) latDevices.get(i);
                    if (item.getMydlinkId() == mydlinkNo) {
                        DeviceUtils.setLatencyStatus(true, item.getMydlinkId());
                        latDevices.remove(item);
                        setData("id_chlat_devs", latDevices);
                        displayItems = buildDeviceItems(deviceItems);
                        deviceAdapter.setItems(displayItems);
                        cancelPendingTask();
                        pendingTask = openApiController.getDeviceList(1007);
                        String title = getResources().getString(2131755584);
                        String desc = item.getModel() + getString(2131755481);

                        Message msg = new Message();
                        msg.what = 5;
                        msg.obj = new MessageData(title, desc, getResources().getString(2131755819));
                        messageHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onChlatFailure(int mydlinkNo) {
            LatDevice item;
            try {
                for (int i = 0; i < latDevices.size(); i++) {
                    item = (LatDevice) latDevices.get(i);
                    if (item.getMydlinkId() == mydlinkNo) {
                        DeviceUtils.setLatencyStatus(true, item.getMydlinkId());
                        latDevices.remove(item);
                        setData("id_chlat_devs", latDevices);
                        displayItems = buildDeviceItems(deviceItems);
                        deviceAdapter.setItems(displayItems);
                        cancelPendingTask();
                        pendingTask = openApiController.getDeviceList(1007);
                        String title = getResources().getString(2131756107);
                        String desc = item.getModel() + " " + getString(2131756203);

                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = new MessageData(title, desc, getResources().getString(2131755819));
                        messageHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the wait dialog unless it is already up, and switches the portrait toolbar to the
     * badge icon. The running task is left alone; callers then assign a new pendingTask, so the
     * old reply fails the task check.
     */
    public void cancelPendingTask() {
        if (loadingDialog != null) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
        showBadgeIcon();
    }

    /**
     * Moves rows in displayItems while a drag is active. List positions count two leading rows, so
     * start - 2 is the displayItems index of the dragged row.
     */
    public class DragListener implements DragDropListener {
        private boolean dragging = false;

        @Override
        public void onItemMoved(int start, int end) {
            if (dragging == false) {
                return;
            }
            ListItem itemData = (ListItem) displayItems.get(start - 2);
            TunnelSettings.logStageC(logTag, "onMoveTo", "start=" + start + " end=" + end);
            // Moving down inserts at end - 1 first. The source index start - 2 is lower, so the
            // removal still hits the original row. For example, start 3 and end 5 take index 1,
            // insert it at 4, then remove index 1.
            if (start < end) {
                displayItems.add(end - 1, itemData);
                displayItems.remove(start - 2);
            } else if (start > end) {
                if (end <= 2) {
                    displayItems.add(0, itemData);
                } else {
                    displayItems.add(end - 2, itemData);
                }
                displayItems.remove(start - 1);
            }
            deviceAdapter.setItems(displayItems);
        }

        @Override
        public void onDragStart(View view) {
            dragging = true;
        }

        @Override
        public void onDragEnd(View view) {
            dragging = false;
        }
    }

    /**
     * Entering drag mode shows the header and a two-button bottom bar, and hides the tab host when
     * the boolean resource is false; leaving reverses each step. dragMode is checked by the tap
     * handler and the button handlers.
     */
    private void setDragMode(boolean enable) {
        if (enable) {
            dragMode = true;
            setHeaderPadding(true);
            setBottomBar(true);

            if (dataListener != null) {
                if (getResources().getBoolean(2131034117) == false) {
                    dataListener.onFragmentData(this, "key_hideTabHost");
                }
            }
        } else {
            dragMode = false;
            setHeaderPadding(false);
            setBottomBar(false);

            if (dataListener != null) {
                if (getResources().getBoolean(2131034117) == false) {
                    dataListener.onFragmentData(this, "key_showTabHost");
                }
            }
        }
    }

    /**
     * Drag mode gets separate left and right buttons; otherwise landscape gets back its single OK
     * button and portrait gets no bottom bar.
     */
    private void setBottomBar(boolean enable) {
        if (enable) {
            BottomBarFragment.BottomBarConfig config = new BottomBarFragment.BottomBarConfig();
            config.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
            config.leftText = getString(2131755429);
            config.rightText = getString(2131755542);
            applyBottomBarConfig(config);
        } else {
            if (LiteUtils.isLandscape(getActivity()) == true) {
                BottomBarFragment.BottomBarConfig config = new BottomBarFragment.BottomBarConfig();
                config.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
                config.okText = getString(2131755678);
                applyBottomBarConfig(config);
            } else {
                applyBottomBarConfig(null);
            }
        }
    }

    /**
     * Asks the host to clear the detail back stack; does nothing without a data listener.
     */
    private void clearDetailBackStack() {
        if (dataListener != null) {
            dataListener.onFragmentData(this, "key_clearDetailBackStack");
        }
    }

    /**
     * Starts tracking a Wi-Fi change for the camera stored under id_chlat_camera. A LatDevice is
     * added to id_chlat_devs only if that list exists, with LAT_TICKCOUNT set to now so the
     * 6-minute expiry on a later device-info load can clear it. The host receives the entry, and
     * the row switches to the Wi-Fi-changing state. id_chlat_camera is cleared even when no list
     * exists.
     */
    public void applyWifiChange() {
        Object obj = getData("id_chlat_camera");
        if (obj != null) {
            app.device.CameraInfo camera = (app.device.CameraInfo) obj;
            String mydlinkId = String.valueOf(camera.getId());
            String mac = camera.getMac();
            String model = camera.getModelName();
            long latency = camera.getLatency();
            List latList = (ArrayList) getDataManager().get("id_chlat_devs");
            LatDevice lat = new LatDevice();
            lat.setMydlinkId(Integer.valueOf(mydlinkId));
            lat.setMac(mac);
            lat.setModel(model);
            if (latList != null) {
                latList.add(lat);
                if (SessionManager.getPrefs() != null) {
                    String time = String.valueOf(System.currentTimeMillis());
                    SessionManager.getPrefs().putValue("LAT_TICKCOUNT", mydlinkId, time);
                    SessionManager.getPrefs().putValue("LAT_VALUE", mydlinkId, "0");
                }
                Log.d("tag", "TriggerLAT lat=" + latency);
                postHostMsg(0, lat);
                DeviceUtils.setLatencyStatus(false, lat.getMydlinkId());
                displayItems = buildDeviceItems(deviceItems);
                deviceAdapter.setItems(displayItems);
                getDataManager().put("id_chlat_devs", latList);
            }
            setData("id_chlat_camera", null);
        }
    }

    /**
     * Starts an upgrade for the id stored under id_upfw_mydlinkid. Only a MAC of exactly 12
     * characters plus an existing helper send the 1006 request and clear the lib state; any other
     * length does nothing. A null id is only logged.
     */
    public void doUpgradeFirmware() {
        String mydlinkId = (String) getData("id_upfw_mydlinkid");
        if (mydlinkId != null) {
            String mac = LiteUtils.getMacByMydlinkId(getDataManager(), mydlinkId);
            if (openApiController != null && mac.length() == 12) {
                MainActivity.setLibType(LibType.Lib_None);
                MainActivity.setLibAction("");
                cancelPendingTask();
                pendingTask = openApiController.upgradeFirmware(mydlinkId, mac, 1006);
            }
            return;
        }
        TunnelSettings.logStageA("FgmtRemoteDevice", "doUpgradeFW", "KeyDef.id_upfw_mydlinkid is null");
    }

    /**
     * index is used directly on deviceInfos, so deviceInfos must be in the same order as the
     * displayed rows. Portrait opens camera settings; landscape asks the host to show them.
     */
    public void openCameraMenu(int index) {
        TaskDetail detail = (TaskDetail) deviceInfos.get(index);
        DeviceType type = LiteUtils.getDeviceType(detail.getNickname());

        CameraData cd = DeviceUtils.buildCameraData(getActivity(), getDataManager(), detail);
        if (cd == null) {
            return;
        }
        cd.setApiClient(openApiController);
        this.setData("id_camera_data", cd);
        if (LiteUtils.isLandscape(getActivity()) == false) {
            openFragment(new CameraSettingsFragment(), "CamMenu");
        } else {
            if (dataListener != null) {
                dataListener.onFragmentData(this, "key_showCamFirmware");
            }
        }
    }

    /**
     * Inactive devices open nothing. Cameras go to live view in portrait or to the host in
     * landscape, and the wait dialog is hidden. NVRs get a SessionState that names the data keys
     * for the tunnel controller and the password data, then open the login fragment.
     */
    public void openDeviceDetail(int index) {
        TaskDetail detail = (TaskDetail) deviceInfos.get(index);
        if (detail.getActive() == false) {
            return;
        }
        DeviceType type = LiteUtils.getDeviceType(detail.getNickname());

        if (type == DeviceType.CAMERA_DEVICE) {
            CameraData cd = DeviceUtils.buildCameraData(getActivity(), getDataManager(), detail);
            if (cd == null) {
                return;
            }
            cd.setApiClient(openApiController);
            this.setData("id_camera_data", cd);
            if (LiteUtils.isLandscape(getActivity()) == false) {
                LiveviewFragment fgmt = new LiveviewFragment(cd);
                SessionManager.setLiveviewFragment(fgmt);
                openFragment(fgmt, "CamLiveview");
            } else {
                if (dataListener != null) {
                    dataListener.onFragmentData(this, "key_showCamView");
                }
            }
            dismissLoading();
        } else if (type == DeviceType.NVR_DEVICE) {
            CameraInfo deviceInfo = buildDeviceInfo(detail);
            SessionState state = new SessionState();
            state.setListener(getDataManager());
            state.setTitle("id_tunnel_ctrl");
            state.setSubtitle("id_nvrPwdData");
            state.setActive(LiteUtils.isLandscape(getActivity()));
            AppInfo it;
            // The NVR's MAC comes from the device-list entry whose user agent equals the detail's
            // name; if several match, the last one wins.
            Iterator<AppInfo> itera = deviceItems.iterator();
            while (itera.hasNext()) {
                it = itera.next();
                if (it.getUserAgent().equals(detail.getName())) {
                    deviceInfo.setName(it.getSessionId());  // mac
                }
            }
            state.setSelectedItem(deviceInfo);
            SessionManager.setSessionState(state);
            if (LiteUtils.isLandscape(getActivity())) {
                if (dataListener != null) {
                    dataListener.onFragmentData(this, "key_clearDetailBackStack");
                }
            }
            Bundle arguments = new Bundle();
            setData(NvrConstants.infoDataKey, state);
            openFragment(new CameraLoginFragment(), "NvrLoginFgmt");
        }
    }

    /**
     * Tag that buildDeviceItems attaches to each row. The add-new row keeps index 0, an empty
     * mydlinkNo and MAC, and enabled set to true.
     */
    public class RemoteDeviceItem {
        public RemoteDeviceItem() {
        }

        int index;
        String mydlinkNo = "";
        DeviceType type = DeviceType.UNKNOWN_DEVICE;
        String model = "";
        String firmware = "";
        String deviceName = "";
        String mac = "";
        boolean enabled;
    }

    @Override
    public void onApiResult(int cmd, Object obj) {
        // Request code for the user-service call, which both the 1008 path and the 1015 path send.
        Integer userServiceCmd = 1204;
        try {
            OpenApiUtils.ApiResponse resp = (OpenApiUtils.ApiResponse) obj;
            // 533: service in maintenance, 431: service shut down
            if (resp != null && resp.getStatusCode().intValue() == 533) {
                dismissLoading();
                ((HostActivity) getActivity()).notifyHostEvent("id_maintenance", null);
                return;
            } else if (resp != null && (resp.getStatusCode().intValue() == 431)
                    && (cmd != 1213) && (cmd != 1214)
                    && ((getActivity().getPackageName().compareToIgnoreCase("com.drarano.mydlinkbaby") != 0)
                    || (cmd != 1060))) {
                // A 431 is reported as a shutdown except for requests 1213 and 1214, and except
                // for request 1060 under one specific package name.
                dismissLoading();
                ((HostActivity) getActivity()).notifyHostEvent("id_service_shutdown", null);
                return;
            }

            // Each request's code comes back as the response's error code, and each branch below
            // handles one code this fragment sends. A null response throws here and lands in the
            // final catch.
            int command = resp.getErrorCode();
            if (command == 1007) {
                // device list
                AsyncTask task = pendingTask;
                if (task != null && task.equals(resp.getTask())) {
                    pendingTask = null;
                    if (resp.getStatusCode().intValue() == 200) {
                        deviceItems = (ArrayList) resp.getData();
                        deviceAdapter.setItems(null);

                        ArrayList itemList1 = new ArrayList();
                        ArrayList devices = LiteConfig.getDevices();
                        // Keeps only entries whose normalized model matches a supported device
                        // name (ignoring case) and whose build code is 1. With 5 entries of which
                        // 3 qualify, 3 remain. An empty reply, or an empty model table, leaves
                        // nothing.
                        if (deviceItems != null && deviceItems.size() > 0 && devices != null && devices.size() > 0) {
                            TunnelSettings.logStageC(logTag, "onOpenApiRcv", "cmd=id_getDeviceList, not filter device count=" + deviceItems.size());
                            TunnelSettings.logStageC(logTag, "onOpenApiRcv", "cmd=id_getDeviceList, not filter list:");
                            for (int i = 0; i < deviceItems.size(); i++) {
                                String model = LiteConfig.normalizeModel(((AppInfo) deviceItems.get(i)).getLocale());
                                for (int j = 0; j < devices.size(); j++) {
                                    LiteConfig.Device item = (LiteConfig.Device) devices.get(j);
                                    if (model.equalsIgnoreCase(item.name)
                                            && ((AppInfo) deviceItems.get(i)).getBuildCode() == 1) {
                                        itemList1.add((AppInfo) deviceItems.get(i));
                                        break;
                                    }
                                }
                            }
                        }
                        // The filtered list replaces deviceItems and the shared id_getDeviceList,
                        // so later rebuilds, lookups and trackLaunch see only supported devices.
                        deviceItems.clear();
                        deviceItems = itemList1;
                        setData("id_getDeviceList", itemList1);

                        List o2 = new ArrayList();
                        TunnelSettings.logStageC(logTag, "onOpenApiRcv", "filter device count=" + deviceItems.size());
                        TunnelSettings.logStageC(logTag, "onOpenApiRcv", "filter list:");
                        // Each kept device becomes a Caption holding the MAC, model and mydlinkNo;
                        // these are the input of the 1008 device-info request.
                        Iterator<AppInfo> iter = deviceItems.iterator();
                        Caption o;
                        while (iter.hasNext()) {
                            AppInfo info = iter.next();
                            o = new Caption();
                            o.setHint(info.getSessionId());
                            o.setText(info.getLocale());
                            o.setCode(info.getUserAgent());
                            o2.add(o);
                            TunnelSettings.logStageC(logTag, "Remote onOpenApiRcv", "device_model=" + info.getLocale()
                                    + " device_name=" + info.getRegion() + " mac=" + info.getSessionId() + " mydlinkno=" + info.getUserAgent());
                        }
                        SessionManager.setDeviceListLoaded(true);
                        pendingTask = openApiController.queryDeviceInfo(o2, 1008);
                    } else {
                        // A failed list load hides the wait dialog, marks the list as not loaded,
                        // notifies the host and sends setup logs.
                        TunnelSettings.logStageA(logTag, "onOpenApiRcv", "cme=id_getDeviceList, errcode=" + resp.getStatusCode());
                        dismissLoading();
                        SessionManager.setDeviceListLoaded(false);
                        if (dataListener != null) {
                            dataListener.onFragmentData(this, "key_getDeviceListFail");
                        }
                        stopSetup();
                    }
                }
            } else if (resp.getErrorCode().intValue() == 1008) {
                // device info
                AsyncTask task = pendingTask;
                if (task != null && task.equals(resp.getTask())) {
                    pendingTask = null;
                    if (resp.getStatusCode().intValue() == 200) {
                        deviceInfos = (ArrayList) resp.getData();
                        setData("id_getDeviceInfo", resp.getData());
                        // When push is ready and the stored id_mpnChanged flag is false, every
                        // device is registered for push with the current token, and the 1015 reply
                        // moves on to 1204. Otherwise 1204 is requested at once. Either way, the
                        // certificate step follows.
                        SharedPreferences sp = getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
                        boolean isUpdateMPN = sp.getBoolean("id_mpnChanged", false);

                        SessionManager.isPushReady();
                        if (SessionManager.isPushReady() && (isUpdateMPN == false)) {
                            List devices = new ArrayList();
                            PushTokenManager tkm = PushTokenManager.getInstance();
                            String pushToken = tkm.getToken();
                            Iterator itera = deviceInfos.iterator();
                            while (itera.hasNext()) {
                                DeviceInfo deviceInfo = null;
                                TaskDetail detail = (TaskDetail) itera.next();
                                deviceInfo = new DeviceInfo();
                                deviceInfo.setScreenDensity(1);
                                deviceInfo.setModel(detail.getName());
                                deviceInfo.setOsVersion(pushToken);
                                deviceInfo.setPlatform("android");
                                devices.add(deviceInfo);
                            }
                            this.openApiController.enablePushNotify(devices, 1015);
                        } else {
                            this.openApiController.getUserService(userServiceCmd);
                        }

                        upgradeDevices = (ArrayList) getData("id_upfw_devs");
                        latDevices = (ArrayList) getData("id_chlat_devs");
                        // Upgrade entries are rebuilt from the FW_* preferences only when the
                        // shared list exists and is empty, so entries already tracked in memory
                        // are not added twice.
                        if (upgradeDevices != null && upgradeDevices.size() == 0) {
                            Iterator itera = deviceInfos.iterator();
                            TaskDetail detail;
                            while (itera.hasNext()) {
                                detail = (TaskDetail) itera.next();
                                String mydlinkId = detail.getName();
                                String fwStatus = SessionManager.getPrefs().getValue("FW_STATUS", mydlinkId);
                                try {
                                    // drop a stale "upgrading" mark left from an earlier run
                                    if (upgradeDevices.size() == 0) {
                                        if ((fwStatus != null) && (fwStatus.equals("1"))) {
                                            String tickcount = SessionManager.getPrefs().getValue("FW_TICKCOUNT", mydlinkId);
                                            if ((tickcount == null) || (tickcount.equals(""))) {
                                                SessionManager.getPrefs().putValue("FW_STATUS", mydlinkId, "0");
                                                fwStatus = SessionManager.getPrefs().getValue("FW_STATUS", mydlinkId);
                                            } else {
                                                long now = System.currentTimeMillis();
                                                long time = Long.valueOf(tickcount);
                                                // A saved upgrading mark ("1") is reset to "0" when
                                                // it has no tick count or when more than 16 whole
                                                // minutes have passed. 20 minutes gives 20 > 16 and
                                                // resets it; 16 minutes 50 seconds divides to 16 and
                                                // keeps it.
                                                if ((now - time) / 60000L > 16L) {
                                                    SessionManager.getPrefs().putValue("FW_STATUS", mydlinkId, "0");
                                                    fwStatus = SessionManager.getPrefs().getValue("FW_STATUS", mydlinkId);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    TunnelSettings.logStageA(logTag, "onOpenApiRcv", "check over then 15 min run app again fw icon");
                                }

                                // A status still not "0" recreates the FwDevice with the saved
                                // FW_COUNTER progress, so the row shows as upgrading again.
                                String fwProgress = SessionManager.getPrefs().getValue("FW_COUNTER", mydlinkId);
                                if (fwStatus != null && (!fwStatus.equals("0"))) {
                                    FwDevice fw = new FwDevice();
                                    fw.setMydlinkId(Integer.valueOf(mydlinkId));
                                    fw.setModel(detail.getNickname());
                                    String mac = LiteUtils.getMacByMydlinkId(getDataManager(), mydlinkId);
                                    fw.setMac(mac);
                                    fw.setProgress(Integer.valueOf(fwProgress));
                                    upgradeDevices.add(fw);
                                }
                            }
                            setData("id_upfw_devs", upgradeDevices);
                        }
                        if (latDevices != null && latDevices.size() == 0) {
                            Iterator itera = deviceInfos.iterator();
                            TaskDetail detail;
                            while (itera.hasNext()) {
                                detail = (TaskDetail) itera.next();
                                String mydlinkId = detail.getName();
                                String latStatus = SessionManager.getPrefs().getValue("LAT_STATUS", mydlinkId);
                                try {
                                    // drop a stale "changing Wi-Fi" mark left from an earlier run
                                    if (latDevices.size() == 0) {
                                        if ((latStatus != null) && (latStatus.equals("1"))) {
                                            String tickcount = SessionManager.getPrefs().getValue("LAT_TICKCOUNT", mydlinkId);
                                            if ((tickcount == null) || (tickcount.equals(""))) {
                                                SessionManager.getPrefs().putValue("LAT_STATUS", mydlinkId, "0");
                                                latStatus = SessionManager.getPrefs().getValue("LAT_STATUS", mydlinkId);
                                            } else {
                                                long now = System.currentTimeMillis();
                                                long time = Long.valueOf(tickcount);
                                                // Same expiry for Wi-Fi changes, with a 6-minute
                                                // limit: 7 whole minutes reset the mark, while 6
                                                // minutes 59 seconds keep it.
                                                if ((now - time) / 60000L > 6L) {
                                                    SessionManager.getPrefs().putValue("LAT_STATUS", mydlinkId, "0");
                                                    latStatus = SessionManager.getPrefs().getValue("LAT_STATUS", mydlinkId);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                SessionManager.getPrefs().getValue("LAT_COUNTER", mydlinkId);
                                if (latStatus != null && (!latStatus.equals("0"))) {
                                    LatDevice lat = new LatDevice();
                                    lat.setMydlinkId(Integer.valueOf(mydlinkId));
                                    lat.setModel(detail.getNickname());
                                    String mac = LiteUtils.getMacByMydlinkId(getDataManager(), mydlinkId);
                                    lat.setMac(mac);
                                    latDevices.add(lat);
                                }
                            }
                            setData("id_chlat_devs", latDevices);
                        }
                        // The refresh helpers run again after the rows are built; with no details,
                        // only that later pair runs.
                        if (deviceInfos != null && deviceInfos.size() > 0) {
                            DeviceUtils.refreshUpgradingDevices(this, getDataManager());
                            DeviceUtils.refreshLatencyDevices(this, getDataManager());
                        }
                        displayItems = buildDeviceItems(deviceItems);

                        DeviceUtils.refreshUpgradingDevices(this, getDataManager());
                        DeviceUtils.refreshLatencyDevices(this, getDataManager());
                        deviceAdapter.setItems(displayItems);
                        DeviceUtils.refreshCameraList(getActivity(), getDataManager());
                    } else {
                        TunnelSettings.logStageA(logTag, "onOpenApiRcv", "cme=id_getDeviceInfo, errcode=" + resp.getStatusCode());
                        dismissLoading();
                        Toast.makeText(getActivity(), "id_getDeviceInfo fail", Toast.LENGTH_SHORT).show();
                        stopSetup();
                    }
                }
            } else if (resp.getErrorCode().intValue() == 1015) {
                // push notification registered
                this.openApiController.getUserService(userServiceCmd);
            } else if (resp.getErrorCode().intValue() == 1204) {
                // user service info
                if (resp.getStatusCode().intValue() == 200) {
                    setData("id_userServiceInfo", (ItemQueue) resp.getData());
                }
                TaskDetail detail;
                cameraDevices = new ArrayList();
                Iterator itera = deviceInfos.iterator();
                while (itera.hasNext()) {
                    detail = (TaskDetail) itera.next();
                    if (LiteUtils.findCertificateToUpdate(getActivity(), getDataManager(), detail) != null) {
                        cameraDevices.add(detail);
                    }
                }
                // User-service info is stored only on status 200, but the certificate scan runs
                // either way. pendingCount is set to the number of devices that need a certificate
                // before any query goes out, and each 1503 reply counts it down.
                pendingCount = cameraDevices.size();
                if ((cameraDevices != null) && (cameraDevices.size() > 0)) {
                    for (int i = 0; i < cameraDevices.size(); i++) {
                        TaskDetail device = (TaskDetail) cameraDevices.get(i);
                        // Each query reassigns pendingTask, so after the loop it holds the last
                        // query; the 1503 branch only checks that it is non-null.
                        pendingTask = openApiController.queryDeviceCert(device.getName(), 1503);
                    }
                } else {
                    // With nothing to query, loading ends here the same way processNextCamera ends
                    // it at zero.
                    dismissLoading();
                    stopSetup();
                    trackDeviceListEntry();
                }
            } else if (resp.getErrorCode().intValue() == 1503) {
                // device certificate
                if (pendingTask != null) {
                    // A reply is counted even when its status is not 200, so one failed query
                    // cannot keep pendingCount above zero; only successful replies store a
                    // certificate.
                    if (resp.getStatusCode().intValue() == 200) {
                        LiteUtils.saveCertificate(getActivity(), getDataManager(), resp);
                    }
                    pendingCount--;
                    processNextCamera();
                }
            } else if (resp.getErrorCode().intValue() == 1017) {
                // device order saved
                AsyncTask task = pendingTask;
                if (task != null && task.equals(resp.getTask())) {
                    pendingTask = null;
                    // setDragMode(false) must run before onRightButtonClick, which returns early
                    // in drag mode. A non-200 status only adds a toast.
                    setDragMode(false);
                    deviceList.setDragDropMode(false);
                    this.onRightButtonClick();

                    if (resp.getStatusCode().intValue() != 200) {
                        TunnelSettings.logStageA(logTag, "onOpenApiRcv", "cme=id_setDeviceOrder, errcode=" + resp.getStatusCode());
                        String desc = "setDeviceOrder Error[" + resp.getStatusCode().toString() + "]";
                        Toast.makeText(getActivity(), desc, Toast.LENGTH_SHORT).show();
                    }
                    DeviceUtils.refreshCameraList(getActivity(), getDataManager());
                }
            } else if (resp.getErrorCode().intValue() == 1006) {
                // firmware upgrade started
                AsyncTask task = pendingTask;
                if (task != null && task.equals(resp.getTask())) {
                    pendingTask = null;
                    if (resp.getStatusCode().intValue() == 200) {
                        // On success, the firmware listener is added again and a FwDevice for the
                        // stored id is tracked. FW_TICKCOUNT is set to now for the 16-minute
                        // expiry, the entry is handed to controlHost, and the row switches to
                        // upgrading. If id_upfw_devs is missing, nothing is tracked and the wait
                        // dialog stays.
                        addHostListener(fwStatusListener);
                        String mydlinkId = (String) getData("id_upfw_mydlinkid");
                        String mac = LiteUtils.getMacByMydlinkId(getDataManager(), mydlinkId);
                        TaskDetail detail = LiteUtils.getDeviceInfoByMydlinkId(getDataManager(), mydlinkId);
                        String model = detail.getNickname();

                        List upgradeDevs = (ArrayList) getData("id_upfw_devs");
                        FwDevice fw = new FwDevice();
                        fw.setMydlinkId(Integer.valueOf(mydlinkId));
                        fw.setMac(mac);
                        fw.setModel(model);
                        if (upgradeDevs != null) {
                            upgradeDevs.add(fw);
                            if (SessionManager.getPrefs() != null) {
                                long time = System.currentTimeMillis();
                                SessionManager.getPrefs().putValue("FW_TICKCOUNT", mydlinkId, String.valueOf(time));
                            }
                            controlHost(0, fw);
                            DeviceUtils.setUpgradeStatus(false, fw.getMydlinkId());
                            displayItems = buildDeviceItems(deviceItems);
                            deviceAdapter.setItems(displayItems);
                            setData("id_upfw_devs", upgradeDevs);
                            dismissLoading();
                        }
                    } else {
                        TunnelSettings.logStageA(logTag, "onOpenApiRcv", "cme=id_upgradeFW, errcode=" + resp.getStatusCode());
                        dismissLoading();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from a null response, hides the wait dialog and is
            // logged.
            dismissLoading();
            TunnelSettings.logStageB(logTag, "onOpenApiRcv", "onOpenApiRcv Exception");
            e.printStackTrace();
        }
    }

    /**
     * Finds the app entry by name (ignoring case) in the tablet or phone app list. If its package
     * is not installed, the joined intro-page pairs are opened as a URI. Otherwise the package's
     * launch intent is started with CLEAR_TOP, the entry's action and two extras that LinkBuilder
     * builds from the helper's account tokens and mydlinkNo. Missing account data gives empty
     * strings.
     */
    private void launchDeviceApp(String deviceName, String mydlinkNo) {
        String productComponent = "";
        String productAction = "";
        String[] introPages = null;

        if (LiteUtils.isLandscape(getActivity()) == true) {
            appList = LiteConfig.getTabletApps();
        } else {
            appList = LiteConfig.getPhoneApps();
        }

        if (appList != null) {

            for (int i = 0; i < appList.size(); i++) {
                LiteConfig.App item = (LiteConfig.App) appList.get(i);
                if (item.name.equalsIgnoreCase(deviceName)) {
                    productComponent = item.component;
                    productAction = item.action;
                    introPages = item.introPages;

                    break;
                }
            }

            boolean isInstalled = AnalyticsHelper.isPackageInstalled(getActivity(), productComponent);
            if (isInstalled == false) {
                Uri uri;
                try {
                    uri = Uri.parse(MyAppsFragment.concatPair(introPages));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // Launch tracking happens only when the package has a launch intent; without one,
            // nothing starts.
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(productComponent);
            if (intent != null) {
                trackLaunch(deviceName, mydlinkNo);
            } else {
                return;
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(productAction);
            String accountId = "";
            String email = "";
            String accessToken = "";
            String refreshToken = "";
            String arg;
            String arg2;
            UserAccount account = null;
            OpenApiHelper helper = (OpenApiHelper) getDataManager().get("id_openapi_ctrl");

            if (helper != null) {
                account = helper.getAccount();
            }

            if (account != null) {
                accountId = account.getAccountId();
                email = account.getAccountName();
                accessToken = account.getAccessToken();
                refreshToken = account.getRefreshToken();
            }
            arg = LinkBuilder.buildDeviceArg(accessToken, refreshToken, mydlinkNo);
            arg2 = LinkBuilder.buildTrackingArg(accountId, email, "lite", "launch", "");
            Bundle extras = new Bundle();
            extras.putString("arg", arg);
            extras.putString("arg2", arg2);
            intent.putExtras(extras);

            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the device by mydlinkNo in deviceItems and sends "name,model,firmware" as the
     * label; for an unknown number no event is sent.
     */
    private void trackLaunch(String name, String mydlinkNo) {
        AppInfo target = null;
        Iterator it;
        AppInfo item;
        if (deviceItems != null) {
            it = deviceItems.iterator();
            while (it.hasNext()) {
                item = (AppInfo) it.next();
                if (item.getUserAgent().equals(mydlinkNo)) {
                    target = item;
                    break;
                }
            }
        }
        if (target == null) {
            return;
        }

        String model = target.getLocale();
        String fw = target.getCarrier();
        String label = name + "," + model + "," + fw;
        Analytics.getInstance(getActivity()).trackEvent("Launcher", "Launcher_App_Type", label, 1L);
    }

    /**
     * Portrait only: swaps the toolbar's right icon between two resources. cancelPendingTask shows
     * this one while loading, and dismissLoading restores the other. Nothing changes until
     * createBarConfig has stored actionBarConfig.
     */
    private void showBadgeIcon() {
        if (LiteUtils.isLandscape(getActivity()) == true) {
            return;
        }
        if (actionBarConfig != null) {
            actionBarConfig.rightIconRes = 2131231201;
            setBarConfig(actionBarConfig);
        }
    }

    private void hideBadgeIcon() {
        if (LiteUtils.isLandscape(getActivity()) == true) {
            return;
        }
        if (actionBarConfig != null) {
            actionBarConfig.rightIconRes = 2131231202;
            setBarConfig(actionBarConfig);
        }
    }

    /**
     * Payload that the listeners carry in Message.obj to FwMessageHandler.
     */
    class MessageData {
        public String title;
        public String message;
        public String buttonText;

        public MessageData(String title, String message, String buttonText) {
            this.title = title;
            this.message = message;
            this.buttonText = buttonText;
        }
    }

    /**
     * Builds a new dialog on each call, hides the wait dialog, then shows it; tapping the view
     * with this id dismisses it.
     */
    class MessageDialogHelper {
        CustomDialog dialog;

        public void show2(String title, String message, String button) {
            CustomDialog.itemCallback callback = new CustomDialog.itemCallback() {
                @Override
                public void onViewClick(View v) {
                    if (v.getId() == 2131296481) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }

                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                }

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                }
            };
            dialog = ((HostActivity) getActivity()).showDialog(button, title, message, callback, false);
            try {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                if (dialog != null) {
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counterpart of cancelPendingTask: hides the wait dialog if it is showing and restores the
     * normal right icon.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {

                loadingDialog.dismiss();
            }
        }
        hideBadgeIcon();
    }


    /**
     * Sends the collected setup logs unless a send is already running. setupLogging must have been
     * created in initViews, or the first line throws.
     */
    void stopSetup() {

        if (setupLogging.isSending() == true) {
            return;
        }

        try {
            setupLogging.startSendingLogs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only models that LiteConfig lists as routers go ahead, and only after saveRouterData stores
     * the device. Landscape clears the detail back stack and opens the landscape layout; portrait
     * opens the regular one. A failed save is logged.
     */
    private void openRouterPage(String model, int position) {
        if (LiteConfig.isRouter(model) == true) {
            if (saveRouterData(position)) {
                if (LiteUtils.isLandscape(getActivity()) == false) {
                    openFragment(new RouterStatusFragment(), "RTStatusFgmt");
                } else {
                    if (dataListener != null) {
                        dataListener.onFragmentData(this, "key_clearDetailBackStack");
                    }
                    openFragment(new RouterStatusFragmentLand(), "RTStatusFgmtLand");
                }
            } else {
                TunnelSettings.logStageC(logTag, "gotoRouterPage", "saveRouterDatas failed.");
            }
        }
    }
}
