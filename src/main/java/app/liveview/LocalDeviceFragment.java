/*
 * Shows the cameras found on the local network and turns a tap on one into a password check, the
 * live view, a join flow or the setup wizard. DcpController discovery feeds onDiscovered and
 * onDiscoveryDone, which keep the latest DcpDevice list in scannedDevices and cache it under
 * "id_dcp_dev_list". buildDeviceItems turns any such list into adapter rows, merging the
 * firmware-upgrade and Wi-Fi-change tracking lists and cached cloud info, and always appends an
 * add-new row. onResume reads MainActivity's lib type and last action to choose between rebuilding
 * from the cache, rescanning and fetching the cloud device list (actions 1007 then 1008 in
 * onApiResult). openCamLiveview converts the selected device into CameraData stored in
 * SessionManager. displayedItems must always be the list last given to deviceAdapter, because
 * ItemClickListener indexes it by row position.
 */
package app.liveview;

import account.MenuFragment;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.Device;
import app.device.FwDevice;
import app.device.LatDevice;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.host.PullRefreshListFragment;
import app.tracking.Analytics;
import app.log.AppLog;
import app.model.AppInfo;
import app.model.Caption;
import app.model.StatusInfo;
import app.model.TaskDetail;
import app.net.ImageLoader;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.openapi.UserAccount;
import app.push.PushTokenManager;
import app.session.DeviceStatus;
import app.device.Device.DeviceType;
import app.session.DevicePrefs;
import app.session.LibType;
import app.session.SessionManager;
import app.wifi.WifiUtil;
import app.wizard.QrcodeFragment;
import app.wizard.SelectModelFragment;
import app.wizard.SetupLogger;
import app.wizard.WizardConfig;
import app.wizard.WizardFlow;
import config.LiteConfig;
import config.StatusHolder;
import dcp.DcpController;
import dcp.DcpDevice;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.adapter.ItemData;
import com.drarano.mydlink.adapter.ItemViewFactory;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class LocalDeviceFragment extends PullRefreshListFragment implements DcpController.DiscoveryListener, ApiCallback,
        DialogFactory.TimeoutCallback, HostActivity.FragmentEventListener
{
    /**
     * Log tag passed to every AppLog call here; the tablet branch of onResume declares a local
     * String of the same name that shadows it.
     */
    private final String tag = "FgmtLocalDevice";

    /**
     * Toolbar config built by createBarConfig; showScanIcon and hideScanIcon change its
     * rightIconRes and reapply it, so until createBarConfig has run both do nothing.
     */
    private FragmentBase.ToolbarConfig actionBarState;
    private View rootView;
    private View headerView;
    /**
     * Top-bar container from getTopBar that holds headerView. initListContainer makes it visible
     * before a scan or rebuild, and it is hidden once results are shown; onRightButtonClick starts
     * a rescan only while it is hidden.
     */
    private ViewGroup listContainer;

    private CustomDialog wifiDisabledDialog;
    private CustomDialog passwordDialog;
    private CustomDialog passwordInputDialog;
    private CustomDialog wrongPasswordDialog;
    private CustomDialog joinDialog;
    /**
     * Progress dialog created in initViews with a 120000 ms (two minute) limit and this fragment
     * as its TimeoutCallback, so when it expires onTimeout shows joinDialog.
     */
    private DialogView progressDialog;

    private DcpController dcpController;
    /**
     * Rows currently handed to deviceAdapter. Every rebuild replaces this field and calls setItems
     * with the same list, because ItemClickListener looks up the clicked row by position in it.
     */
    private ArrayList displayedItems = null;
    private ArrayList deviceModelList;
    /**
     * Upgrade and Wi-Fi-change tracking lists, reloaded from "id_upfw_devs" and "id_chlat_devs" at
     * the start of every buildDeviceItems call. UpgradeCallback and ChlatCallback remove finished
     * entries and write the lists back under the same keys.
     */
    private List upfwDevices;
    private List chlatDevices;
    /**
     * Latest full device list from dcpController.getDevices(), replaced on each onDiscovered call
     * and stored as the cache in onDiscoveryDone and when a camera row is tapped.
     */
    private List scannedDevices = null;
    /**
     * True from startDcpScan until a stop; onDiscoveryDone ignores a completion that arrives while
     * it is false.
     */
    private boolean scanning = false;
    /**
     * Set in onPause and cleared in onResume; the delayed runnable posted by scheduleWifiScan
     * checks it so that no scan starts on a paused page.
     */
    private boolean paused;

    /**
     * Colon-free MAC of the unsigned device being opened; the password dialog uses it as the key
     * for the remember-disabled flag.
     */
    private String pendingMac = "";
    private ScanHandler messageHandler;
    private UpgradeCallback upgradeCallback;
    private ChlatCallback chlatCallback;
    /**
     * Set by onHostActivityResult for request code 49374; the next onResume sees it, clears it and
     * skips all list handling once.
     */
    boolean resultReceived = false;
    SetupLogger setupLogging;

    private List pendingTasks = new ArrayList<>();
    private OpenApiHelper openApiController;
    /**
     * OpenApi request now in flight. onApiResult accepts a response only when its task equals this
     * one, and onPause cancels it and sets it to null, so a response that arrives later is
     * dropped.
     */
    private AsyncTask apiTask;
    private ItemViewFactory deviceAdapter;
    /**
     * Account saved under "id_old_user_data", loaded in the wizard branch of onResume; NotifyTask
     * gives it to a fresh OpenApiHelper.
     */
    private UserAccount oldUserData;
    /**
     * Created and executed at most once per fragment instance, because onResume starts it only
     * while the field is null.
     */
    private NotifyTask notifyTask;

    public LocalDeviceFragment()
    {

    }

    /**
     * Looks up a stored password keyed by the device account. If there is none, it dismisses
     * progress and opens the password dialog with the remember box preset; otherwise
     * verifyDevicePassword checks the stored password against the selected device. Exceptions are
     * only logged.
     */
    private void checkUnsignedDevPassword(DeviceItem deviceItem)
    {
        try
        {
            // Despite the name, this holds the remember-disabled flag, and setPasswordRemembered
            // unchecks the box when it is true.
            boolean saved = DevicePrefs.isRememberDisabled(getActivity(), deviceItem.deviceModel.getAccount());
            String pw = DevicePrefs.getPassword(getActivity(), deviceItem.deviceModel.getAccount());
            if (TextUtils.isEmpty(pw))
            {
                dismissProgress();
                setPasswordRemembered(saved);
                return;
            }
            verifyDevicePassword(pw);
        }
        catch (Exception e)
        {
            AppLog.e(tag, "checkDevPwAndPlayLocalVideo_UnsignDev", "checkDevPwAndPlayLocalVideo_UnsignDev Exception");
        }
    }

    /**
     * Checks a password already known for a bound device against the device selected on the
     * DcpController singleton. A wrong password or a timeout deletes the stored password, so the
     * next attempt asks the user again. A wrong password shows passwordDialog and a timeout shows
     * wrongPasswordDialog, each only while the fragment is resumed so that no dialog pops up over
     * another screen.
     */
    private void checkSignedDevPassword(String pwd)
    {
        // Captured before the asynchronous check so that the callbacks refer to the device
        // selected at request time, even if another row is tapped meanwhile.
        final DcpDevice device = DcpController.getInstance(getActivity()).getSelectedDevice();
        DcpController.getInstance(getActivity()).checkPassword(pwd, new DcpController.BindCallback()
        {
            @Override
            public void onPasswordCorrect() {
                AppLog.i(tag, "checkPasswordAndGetMydlinkNO_SignDev", "onPasswordCorrect");

                dismissProgress();
                stopDcpScan();
                if (device != null)
                {
                    onPasswordCheckDone();
                }
                else
                {
                    AppLog.e(tag, "checkPasswordAndGetMydlinkNO_SignDev", "onPasswordCorrect, dcp device is null");
                }
            }

            @Override
            public void onPasswordWrong() {
                AppLog.i(tag, "checkPasswordAndGetMydlinkNO_SignDev", "onPasswordWrong");
                dismissProgress();
                stopDcpScan();
                DevicePrefs.removePassword(getActivity(), device.getAccount());

                if (isResumed())
                {
                    passwordDialog.show();
                }
            }

            // Called when the controller reports the device ready; it skips the number lookup and
            // goes straight to the live view.
            @Override
            public void onReady() {
                openCamLiveview();
                dismissProgress();
            }

            @Override
            public void onCheckPasswordTimeout() {
                AppLog.i(tag, "checkPasswordAndGetMydlinkNO_SignDev", "onCheckPasswordTimeout");
                dismissProgress();
                stopDcpScan();
                DevicePrefs.removePassword(getActivity(), device.getAccount());

                if (isResumed())
                {
                    wrongPasswordDialog.show();
                }
            }
        });
    }

    /**
     * Same password check as checkSignedDevPassword, but on success it also makes sure the device
     * has a number from getMydlinkNo. If isMydlinkDevice is true and the number is missing, it
     * asks the controller for it and leaves progress running until MydlinkInfoListener reports.
     * Wrong passwords and timeouts behave as in the signed-device check.
     */
    private void verifyDevicePassword(String pwd)
    {
        final DcpDevice device = DcpController.getInstance(getActivity()).getSelectedDevice();
        DcpController.getInstance(getActivity()).checkPassword(pwd, new DcpController.BindCallback()
        {
            @Override
            public void onPasswordCorrect() {
                AppLog.i(tag, "checkPasswordAndGetMydlinkNO_UnsignDev", "onPasswordCorrect");
                stopDcpScan();
                if (device != null)
                {
                    String mydlink_no = device.getMydlinkNo();
                    if (device.isMydlinkDevice() && (mydlink_no == null || mydlink_no.length() == 0))
                    {
                        // progress stays until the mydlink info listener reports back
                        DcpController.getInstance(getActivity()).getMydlinkInfo(new MydlinkInfoListener());
                        return;
                    }
                    else if (device.isMydlinkDevice() || device.getModel().equals("DCS-940L"))
                    {
                        onPasswordCheckDone();
                    }
                    else if (!device.isMydlinkDevice())
                    {
                        onPasswordCheckFailed();
                    }
                }
                else
                {
                    AppLog.e(tag, "checkPasswordAndGetMydlinkNO_UnsignDev", "onPasswordCorrect, dcp device is null");
                }

                // Reached after every branch except the one that waits for number info, including
                // a null selected device, so progress is always dismissed here.
                dismissProgress();
            }

            @Override
            public void onPasswordWrong() {
                AppLog.i(tag, "checkPasswordAndGetMydlinkNO_UnsignDev", "onPasswordWrong");
                dismissProgress();
                stopDcpScan();

                DevicePrefs.removePassword(getActivity(), device.getAccount());

                if (isResumed())
                {
                    passwordDialog.show();
                }
            }

            @Override
            public void onReady() {
                openCamLiveview();
                dismissProgress();
            }

            @Override
            public void onCheckPasswordTimeout() {
                AppLog.i(tag, "checkPasswordAndGetMydlinkNO_UnsignDev", "onCheckPasswordTimeout");
                dismissProgress();
                stopDcpScan();

                DevicePrefs.removePassword(getActivity(), device.getAccount());

                if (isResumed())
                {
                    wrongPasswordDialog.show();
                }

            }
        });
    }

    /**
     * Waits 100 ms and then starts a discovery scan, or shows the Wi-Fi dialog when Wi-Fi is off.
     * The Handler binds to the calling thread's looper, so the runnable runs on that thread. The
     * paused check drops a scan requested just before onPause.
     */
    private void scheduleWifiScan()
    {
        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                if (paused == false)
                {
                    AppLog.i(tag, "checkWifiAndScanDCP", "checkWifiAndScanDCP");

                    if (WifiUtil.isWifiConnected(getActivity()))
                    {
                        startDcpScan();
                    }
                    else
                    {
                        hideListContainer();
                        wifiDisabledDialog.show();
                    }
                }
            }
        }, 100);
    }

    /**
     * Empties the cached list in place rather than replacing it, so any other holder of the same
     * list object also sees it empty; the key itself stays set.
     */
    private void clearDcpDeviceList()
    {
        AppLog.i(tag, "clearDcpDeviceList", "clearDcpDeviceList");
        List tmpList = (List) this.getData("id_dcp_dev_list");
        if(tmpList != null && tmpList.size() > 0)
            tmpList.clear();
    }

    /**
     * Asks the host, through the "key_clearDetailBackStack" key, to clear its detail pane; this is
     * only called on tablets.
     */
    private void clearDetailBackStack()
    {
        if (dataListener != null)
        {
            dataListener.onFragmentData(this, "key_clearDetailBackStack");
        }
    }

    /**
     * Builds the CameraInfo that the live view needs from a discovered DcpDevice. The MAC is the
     * account with colons removed and upper-cased (for example "00:1a:2b:3c:4d:5e" becomes
     * "001A2B3C4D5E") and is used as the uid too. When the device carries no password, the cloud
     * lists supply one. The device is always marked registered, signed in, supported and not
     * blocked.
     */
    private CameraInfo convertToAdvDevice(DcpDevice dev)
    {
        CameraInfo cam = new app.device.CameraDevice();
        cam.setMac(dev.getAccount().replace(":", "").toUpperCase());
        cam.setUid(cam.getMac());
        cam.setModel(dev.getModel());
        cam.setLocation(dev.getLocation());
        if (!TextUtils.isEmpty(dev.getMydlinkNo())) {
            // Integer.valueOf throws NumberFormatException on a value that is not numeric, and the
            // exception leaves this method.
            cam.setMydlinkNo(Integer.valueOf(dev.getMydlinkNo()));
            cam.setMydlinkNo(Integer.valueOf(dev.getMydlinkNo()));
        }

        cam.setName(dev.getName());

        // With no local password, the account is matched against "id_getDeviceList" (AppInfo
        // entries from onApiResult) to find its number. That number is then matched in
        // "id_getDeviceInfo" (TaskDetail entries) to copy the password, features and start time.
        if (TextUtils.isEmpty(dev.getPassword()))
        {
            List devices = (ArrayList) this.getData("id_getDeviceList");
            if (devices == null || devices.size() == 0)
            {
                cam.setDeviceInfo(null);
            }
            else
            {
                boolean found = false;
                String sessionKey = "";
                for (Object obj : devices)
                {
                    AppInfo d = (AppInfo) obj;
                    // Both sides are normalised the same way (colons stripped, upper case), so
                    // "aa:bb:..." on one side and "AABB..." on the other still match.
                    if (dev.getAccount().replace(":", "").toUpperCase().equals(d.getMac().replace(":", "").toUpperCase()))
                    {
                        sessionKey = d.getMydlinkNo();
                        found = true;
                        break;
                    }
                }

                if (found)
                {
                    List infoList = (ArrayList) this.getData("id_getDeviceInfo");
                    if (infoList == null || infoList.size() == 0)
                    {
                        cam.setDeviceInfo(null);
                    }
                    else
                    {
                        for (Object obj : infoList)
                        {
                            TaskDetail info = (TaskDetail) obj;
                            if (sessionKey.equals(info.getMydlinkNo()))
                            {
                                cam.setPassword(info.getPassword());
                                // The password is also written back into the DcpDevice, so later
                                // conversions of the same object take the else branch below and
                                // skip the lookup.
                                dev.setPassword(info.getPassword());
                                // The TaskDetail features go through
                                // DeviceUtils.applyFeatureFlags, and its result replaces
                                // featureCapability.
                                cam.featureCapability = DeviceUtils.applyFeatureFlags(info.getFeatures(), cam.featureCapability);
                                cam.setStartedAt(info.getStartedAt());
                                break;
                            }
                        }
                    }
                }
            }
        }
        else
        {
            cam.setPassword(dev.getPassword());
        }

        if (TextUtils.isEmpty(cam.getPassword()))
            AppLog.e(tag, "convertToAdvDevice", "no password!");

        cam.setIp(dev.getIp());
        // A port of zero means the device reported none, so the defaults apply: for example 0
        // becomes 80 and 443, while 8080 is kept for both httpPort and port.
        if (dev.getHttpPort() != 0)
        {
            cam.setHttpPort(Integer.valueOf(dev.getHttpPort()));
            cam.setPort(Integer.valueOf(dev.getHttpPort()));
        }
        else
        {
            cam.setHttpPort(80);
            cam.setPort(80);
        }
        if (dev.getHttpsPort() != 0)
            cam.setHttpsPort(Integer.valueOf(dev.getHttpsPort()));
        else
            cam.setHttpsPort(443);
        cam.setDeviceId(dev.getDeviceId());
        cam.setRegion(dev.getRegion());
        cam.setRegistered(Boolean.TRUE);
        cam.setSignedIn(true);
        cam.setLocalOnly(false);
        cam.setSupported(true);
        cam.setBlocked(false);
        return cam;
    }

    /**
     * Resets the visible list to just the add-new row, then either rescans or shows the cached
     * list. It rescans when there is no cached list, or when "changed_device_name_local" is "1";
     * in that case the flag is reset to "0" first so that it triggers only one rescan. Otherwise
     * it hides the container and shows the cache. The lib type is reset to Lib_None before each
     * rescan. Exceptions are printed and swallowed.
     */
    private void refreshDeviceList()
    {
        try
        {
            String needUpDateLocal = (String) getDataManager().getValue("changed_device_name_local");
            List tmpList = (List) this.getData("id_dcp_dev_list");

            initListContainer();

            if (tmpList == null || tmpList.size() == 0)
            {
                MainActivity.setCurrentLibType(LibType.Lib_None);
                scheduleWifiScan();
            }
            else
            {
                if (needUpDateLocal != null && needUpDateLocal.equals("1"))
                {
                    setData("changed_device_name_local", "0");
                    MainActivity.setCurrentLibType(LibType.Lib_None);
                    scheduleWifiScan();
                }
                else
                {
                    if (tmpList.size() > 0)
                    {
                        hideListContainer();
                        displayedItems = buildDeviceItems(tmpList);
                        deviceAdapter.setItems(displayedItems);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * One-time setup for each created view: registers for host fragment events (undone in
     * onDestroyView), loads the supported model list, adds the header to the top bar, takes the
     * shared DcpController from "id_dcp_ctrl", and builds every dialog. The handler and the two
     * callbacks are created only when still null, so a recreated view reuses them. Because
     * messageHandler is created here on the UI thread, dialogs requested through it are shown on
     * that thread.
     */
    private void initViews()
    {
        ((HostActivity) getActivity()).addFragmentListener(this);
        deviceModelList = LiteConfig.getDevices();
        listContainer = getTopBar();
        headerView = getActivity().getLayoutInflater().inflate(2131493059, null);
        ((TextView) headerView.findViewById(2131297276)).setText(2131755690);
        listContainer.addView(headerView);
        dcpController = (DcpController) getData("id_dcp_ctrl");

        if (messageHandler == null)
        {
            messageHandler = new ScanHandler();
        }
        if (upgradeCallback == null)
        {
            upgradeCallback = new UpgradeCallback();
        }
        if (chlatCallback == null)
        {
            chlatCallback = new ChlatCallback();
        }

        try
        {
            // getInstance and init receive the same helper and app version; any failure is logged
            // and leaves setupLogging as it was, and later code checks it for null.
            setupLogging = SetupLogger.getInstance(getActivity(), (OpenApiHelper) getData("id_openapi_ctrl"),
                    LiteUtils.getAppVersion(getActivity()));
            setupLogging.init(getActivity(), (OpenApiHelper) getData("id_openapi_ctrl"),
                    LiteUtils.getAppVersion(getActivity()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLog.e(tag, "onCreateView", "new SetupLoggingMech Exception!!");
        }

        progressDialog = ((HostActivity) getActivity()).createProgressDialog(getString(2131755694), 120000, this);

        wifiDisabledDialog = ((HostActivity) getActivity()).createCustomDialog(
                getString(2131755304),
                getString(2131756186),
                getString(2131756185),
                new CustomDialog.Callback()
                {
                    @Override
                    public void onViewClick(View v)
                    {
                        // Only the view with this id reacts, and it also clears the tablet focus
                        // highlight through updateLocalFocusAdapter(""). The other callbacks below
                        // do nothing. The next three dialogs use the same pattern.
                        if (v.getId() == 2131296481)
                        {
                            updateLocalFocusAdapter("");
                            wifiDisabledDialog.cancel();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3)
                    {
                    }
                },
                false);

        passwordDialog = ((HostActivity) getActivity()).createCustomDialog(
                getString(2131755304),
                getString(2131755680),
                getString(2131755679),
                new CustomDialog.Callback()
                {
                    @Override
                    public void onViewClick(View v)
                    {
                        if (v.getId() == 2131296481)
                        {
                            updateLocalFocusAdapter("");
                            passwordDialog.cancel();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3)
                    {
                    }
                },
                false);

        wrongPasswordDialog = ((HostActivity) getActivity()).createCustomDialog(
                getString(2131755304),
                getString(2131756176),
                getString(2131755581),
                new CustomDialog.Callback()
                {
                    @Override
                    public void onViewClick(View v)
                    {
                        if (v.getId() == 2131296481)
                        {
                            updateLocalFocusAdapter("");
                            wrongPasswordDialog.cancel();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3)
                    {
                    }
                },
                false);

        passwordInputDialog = LiteUtils.createPasswordDialog(getActivity(),
                getString(2131755302),
                getString(2131755542),
                getString(2131755565),
                new CustomDialog.Callback()
                {
                    @Override
                    public void onViewClick(View v)
                    {
                        // The entered text and the checkbox are read before cancel(), so the
                        // values are taken while the dialog is still open.
                        EditText passwordInput = (EditText) passwordInputDialog.findViewById(2131296854);
                        CheckBox cbRemember = (CheckBox) passwordInputDialog.findViewById(2131297234);
                        String password = passwordInput.getText().toString();
                        passwordInputDialog.cancel();

                        // This button abandons the whole attempt: progress is dismissed, the scan
                        // is stopped and the focus highlight is cleared.
                        if (v.getId() == 2131296483)
                        {
                            dismissProgress();
                            stopDcpScan();
                            updateLocalFocusAdapter("");
                            return;
                        }

                        // The confirm path. An empty string still passes, because only null is
                        // rejected here, so verifyDevicePassword is called with "" in that case.
                        if (v.getId() == 2131296485 && dcpController != null && password != null)
                        {
                            if (LiteUtils.isTablet(getActivity()))
                            {
                                clearDetailBackStack();
                            }

                            if (progressDialog != null && !progressDialog.isRunning())
                            {
                                progressDialog.start();
                            }

                            // The remember-disabled flag is keyed by pendingMac, while the
                            // password itself is saved under the selected device's account and
                            // only when the box is checked.
                            if (cbRemember.isChecked())
                            {
                                DevicePrefs.setRememberDisabled(getActivity(), pendingMac, false);
                                DevicePrefs.savePassword(getActivity(), dcpController.getSelectedDevice().getAccount(), password);
                            }
                            else
                            {
                                DevicePrefs.setRememberDisabled(getActivity(), pendingMac, true);
                            }

                            verifyDevicePassword(password);
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3)
                    {
                    }
                });

        joinDialog = ((HostActivity) getActivity()).createCustomDialog(
                getString(2131755304),
                getString(2131755255),
                getString(2131755255),
                new CustomDialog.Callback()
                {
                    @Override
                    public void onViewClick(View v)
                    {
                        if (v.getId() == 2131296481)
                        {
                            updateLocalFocusAdapter("");
                            joinDialog.cancel();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3)
                    {
                    }
                },
                false);

        getDataManager();

        UserAccount stored = DeviceUtils.getUserData(getActivity(), getDataManager());
        String userName = stored == null ? null : stored.getUserName();
        // Sends the "Unsigned_Local_Users" analytics event when no user name is stored and the
        // session is not logged in.
        if ((userName == null || userName.equals("")) && !SessionManager.isLoggedIn())
        {
            Analytics.getInstance(getActivity()).sendEvent("Local_Mode", "Unsigned_Local_Users", "Unsigned_Local_Users", 1L);
        }
    }

    /**
     * Opens the live view first and then dismisses progress; MydlinkInfoListener and both password
     * checks finish through here.
     */
    private void onPasswordCheckDone()
    {
        openCamLiveview();
        dismissProgress();
    }

    private void onPasswordCheckFailed()
    {
        openCamLiveview();
        dismissProgress();
    }

    /**
     * Writes "notification_in_list" with a synchronous commit to the private "mydlink_fcm"
     * preferences (mode 0). It is true while this list is shown (onResume) and false once another
     * fragment opens or the view is destroyed.
     */
    private void setNotificationInList(boolean inList)
    {
        SharedPreferences prefs = getActivity().getSharedPreferences("mydlink_fcm", 0);
        if (prefs != null)
        {
            prefs.edit().putBoolean("notification_in_list", inList).commit();
        }
    }

    /**
     * Shows the container and sets the adapter to buildDeviceItems(null), which holds only the
     * add-new row. deviceAdapter must already exist, which createAdapter ensures.
     */
    private void initListContainer()
    {
        if (!listContainer.isShown())
        {
            listContainer.setVisibility(View.VISIBLE);
        }
        displayedItems = buildDeviceItems(null);
        deviceAdapter.setItems(displayedItems);
    }

    /**
     * Does nothing while the dialog is already on screen, so a second tap cannot reset text being
     * typed. Otherwise it clears the field, checks the remember box unless remembering is
     * disabled, and shows the dialog.
     */
    private void setPasswordRemembered(boolean rememberDisabled)
    {
        if (passwordInputDialog != null && !passwordInputDialog.isShowing())
        {
            ((EditText) passwordInputDialog.findViewById(2131296854)).setText("");
            CheckBox cbRemember = (CheckBox) passwordInputDialog.findViewById(2131297234);
            if (rememberDisabled)
            {
                cbRemember.setChecked(false);
            }
            else
            {
                cbRemember.setChecked(true);
            }
            passwordInputDialog.show();
        }
    }

    /**
     * Phone only: swaps the right toolbar icon to the scanning image; tablets keep their toolbar
     * unchanged.
     */
    private void showScanIcon()
    {
        if (!LiteUtils.isTablet(getActivity()))
        {
            FragmentBase.ToolbarConfig cfg = actionBarState;
            if (cfg != null)
            {
                cfg.rightIconRes = 2131231201;
                setBarConfig(cfg);
            }
        }
    }

    /**
     * Phone only: restores the idle right icon, the same value createBarConfig sets.
     */
    private void hideScanIcon()
    {
        if (!LiteUtils.isTablet(getActivity()))
        {
            FragmentBase.ToolbarConfig cfg = actionBarState;
            if (cfg != null)
            {
                cfg.rightIconRes = 2131231202;
                setBarConfig(cfg);
            }
        }
    }

    /**
     * Uses the password from deviceItem.mydlinkInfo, which buildDeviceItems fills only for bound
     * devices with cached info. Any exception is logged and nothing else happens.
     */
    private void checkSignedDevice(DeviceItem deviceItem)
    {
        try
        {
            checkSignedDevPassword(deviceItem.mydlinkInfo.getPassword());
        }
        catch (Exception e)
        {
            AppLog.e(tag, "checkDevPwAndPlayLocalVideo_SignDev", "checkPasswordAndGetMydlinkNO_SignDev Exception");
        }
    }

    /**
     * Guarded by isRunning, so repeated calls do nothing extra; showProgress below mirrors this.
     */
    protected void dismissProgress()
    {
        if (progressDialog != null && progressDialog.isRunning())
        {
            progressDialog.dismiss();
        }
    }

    protected void showProgress()
    {
        if (progressDialog != null && !progressDialog.isRunning())
        {
            progressDialog.start();
        }
    }

    /**
     * Converts the selected device and, unless its type resolves to UNKNOWN_DEVICE, fills a
     * CameraData and stores it in SessionManager. On a phone it opens a new LiveviewFragment,
     * which is also registered in SessionManager. On a tablet it only sends "key_showCamView" to
     * the host. With no controller or no selected device nothing happens.
     */
    public void openCamLiveview()
    {
        DcpController controller = this.dcpController;
        if (controller != null)
        {
            DcpDevice device = controller.getSelectedDevice();
            if (device != null)
            {
                CameraInfo cam = DeviceUtils.resolveDeviceType(convertToAdvDevice(device));
                if (cam.getDeviceType() != Device.DeviceType.UNKNOWN_DEVICE)
                {
                    CameraData cameraData = new CameraData();
                    // The group type is PLUS only when "id_IsPlusApp" holds Boolean.TRUE; a
                    // missing value or any other value gives LITE.
                    cameraData.setGroupType(Boolean.TRUE.equals(getData("id_IsPlusApp")) ? CameraData.GroupType.PLUS : CameraData.GroupType.LITE);
                    cameraData.setTablet(LiteUtils.isTablet(getActivity()));
                    cameraData.setBackgroundColor(getActivity().getResources().getColor(2131099676));
                    cameraData.setTitleColor(getActivity().getResources().getColor(2131099679));
                    cameraData.setEdition(CameraData.Edition.LITE);
                    cameraData.setCameraInfo(cam);
                    cameraData.setDevice((app.device.CameraDevice) cam);
                    cameraData.setTunnelManager((app.tunnel.TunnelManager) getData("id_tunnel_ctrl"));
                    cameraData.setExtraInfo(null);
                    cameraData.setStreamInfo(cam.getStreamInfo());
                    // Refreshes the openApiController field as a side effect, so onPause later
                    // removes this fragment's callback from this helper.
                    openApiController = (OpenApiHelper) getDataManager().getValue("id_openapi_ctrl");
                    cameraData.setOpenApiHelper(openApiController);
                    cameraData.setSelectedImage(LiteUtils.getModelIcon(getActivity(), cam.getModelName()));
                    SessionManager.setCameraData(cameraData);

                    if (!LiteUtils.isTablet(getActivity()))
                    {
                        LiveviewFragment liveview = new LiveviewFragment(cameraData);
                        SessionManager.setLiveviewFragment(liveview);
                        openFragment(liveview, "CamLiveview");
                        return;
                    }

                    if (dataListener != null)
                    {
                        dataListener.onFragmentData(this, "key_showCamView");
                    }
                }
            }
        }
    }

    /**
     * On tablets the bottom bar has only an OK button, whose press reaches onOkClick; phones get
     * no config.
     */
    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig()
    {
        if (LiteUtils.isTablet(getActivity()))
        {
            BottomBarFragment.BottomBarConfig bottomBarConfig = new BottomBarFragment.BottomBarConfig();
            bottomBarConfig.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
            bottomBarConfig.okText = this.getString(2131755972);

            return bottomBarConfig;
        }
        else
        {
            return null;
        }
    }

    protected boolean shouldShowBottomBar()
    {
        return true;
    }

    /**
     * Assigns deviceAdapter, which every later setItems call relies on. Rows are clickable and not
     * in edit mode, and clicks go to ItemClickListener.
     */
    @Override
    protected ListAdapter createAdapter()
    {
        deviceAdapter = new ItemViewFactory(getActivity(), null);
        deviceAdapter.setClickEnabled(Boolean.TRUE);
        deviceAdapter.setEditMode(Boolean.FALSE);
        deviceAdapter.setItemEventListener(new ItemClickListener());

        return this.deviceAdapter;
    }

    @Override
    protected PullRefreshListFragment.ListPageConfig createListConfig() {
        return null;
    }

    protected void onLayoutReady() {
    }

    /**
     * Stops any scan. On a tablet it then clears the highlight and moves to the remote device list
     * when logged in, or asks the host for the login screen otherwise. On a phone only the scan
     * stop happens.
     */
    @Override
    protected void onOkClick() {
        if (dcpController != null)
        {
            dcpController.stopScan();
            dcpController.reset();
            hideScanIcon();
        }
        scanning = false;

        if (LiteUtils.isTablet(getActivity()))
        {
            updateLocalFocusAdapter("");

            if (SessionManager.isLoggedIn())
            {
                RemoteDeviceFragment landStar = new RemoteDeviceFragment();
                this.openFragmentAnimated(landStar, "FgmtRemoteDevice", com.drarano.mydlink.R.anim.anim_7f010025, com.drarano.mydlink.R.anim.anim_7f010026, com.drarano.mydlink.R.anim.anim_7f01001f, com.drarano.mydlink.R.anim.anim_7f010020);
                if (dataListener != null)
                {
                    dataListener.onFragmentData(this, "key_toLandStart");
                }
            }
            else
            {
                if (dataListener != null)
                {
                    dataListener.onFragmentData(this, "key_gotoLogin");
                }
            }
        }
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Pull-to-refresh is off, which is why onRefresh is empty; rescans start from the toolbar
     * button instead.
     */
    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    /**
     * Dropping the cached list makes refreshDeviceList take its rescan branch.
     */
    public void reloadDeviceList()
    {
        this.setData("id_dcp_dev_list", null);
        refreshDeviceList();
    }

    /**
     * Starts a fresh scan only when none is running and the container is hidden, which blocks
     * repeated taps while a scan is visibly in progress.
     */
    @Override
    protected void onRightButtonClick()
    {
        if (!scanning && listContainer.isShown() == false)
        {
            clearDcpDeviceList();
            initListContainer();
            scheduleWifiScan();
        }
    }

    /**
     * Opens the menu with "MenuEntry" set to "TabLocal". Tablets use animated transitions and
     * notify the host, phones use a plain transition. Either way the menu is recorded in
     * SessionManager.
     */
    @Override
    protected void onLeftButtonClick()
    {
        Fragment menuFragment = new MenuFragment();
        Bundle bundle = new Bundle();
        bundle.putString("MenuEntry", "TabLocal");
        menuFragment.setArguments(bundle);

        if (LiteUtils.isTablet(getActivity()))
        {
            updateLocalFocusAdapter("");
            openFragmentAnimated(menuFragment, "MenuList", com.drarano.mydlink.R.anim.anim_7f010021, com.drarano.mydlink.R.anim.anim_7f010022, com.drarano.mydlink.R.anim.anim_7f010023, com.drarano.mydlink.R.anim.anim_7f010024);
            if (dataListener != null)
            {
                dataListener.onFragmentData(this, "key_changeToMenuList");
            }
        }
        else
        {
            openFragment(menuFragment, "MenuList");
        }

        SessionManager.setMenuFragment(menuFragment);
    }

    /**
     * Resets the three push flags, each with its own synchronous commit, and disables push in
     * SessionManager. Any exception is printed and ignored.
     */
    void clearFcmPrefs()
    {
        try
        {
            SharedPreferences prefs = getActivity().getSharedPreferences("mydlink_fcm", getActivity().MODE_PRIVATE);
            prefs.edit().putBoolean("openState", false).commit();
            prefs.edit().putBoolean("openSound", false).commit();
            prefs.edit().putBoolean("id_mpnChanged", false).commit();
            SessionManager.setMpnEnabled(false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the toolbar with the unread-notice left icon when LiteUtils.hasUnreadNotices is true
     * and the idle scan icon on the right, and keeps the result in actionBarState. onResume calls
     * it again and discards the return value, so there only actionBarState is refreshed.
     */
    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig cfg = new FragmentBase.ToolbarConfig();

        cfg.title = this.getResources().getString(2131755678);
        cfg.titleColor = getResources().getColor(2131099679);
        cfg.backgroundColor = getResources().getColor(2131099676);

        List tmpList = SessionManager.getNotices();
        if (LiteUtils.hasUnreadNotices(getActivity(), tmpList))
        {
            cfg.leftIconRes = 2131231195;
        }
        else
        {
            cfg.leftIconRes = 2131231194;
        }

        cfg.rightIconRes = 2131231202;

        actionBarState = cfg;
        return actionBarState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is created first, because initViews attaches the header to getTopBar().
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        ((HostActivity) getActivity()).removeFragmentListener(this);
        setNotificationInList(false);

        super.onDestroyView();
    }

    /**
     * Marks the local page inactive, detaches from the API helper and cancels its request, and
     * stops discovery. paused is set before the scan stop so that a pending delayed scan is
     * skipped. scanning is cleared so that a late onDiscoveryDone is ignored.
     */
    @Override
    public void onPause() {

        LiteUtils.setLocalPageActive(false);

        if (openApiController != null)
        {
            openApiController.removeCallback(this);
        }

        if (apiTask != null)
        {
            apiTask.cancel(true);
            apiTask = null;
        }

        paused = true;

        if (dcpController != null)
        {
            dcpController.stopScan();
            dcpController.reset();
            hideScanIcon();
        }

        finishHost();

        scanning = false;

        super.onPause();
    }

    /**
     * Chooses what to show from the lib type and last action that MainActivity records. Lib_Wizard
     * means setup has just ended, so the cloud lists are reloaded. Lib_Camera chooses by the last
     * camera action. Any other type rebuilds from the cache or rescans.
     */
    @Override
    public void onResume() {

        paused = false;
        getDataManager().setValue("id_isSetupFlow", Boolean.FALSE);

        boolean mustReturn = false;
        if (resultReceived) {
            mustReturn = true;
            resultReceived = false;
        }

        // Resuming just after host result 49374 skips everything below once.
        if (mustReturn) {

            super.onResume();
            return;
        }

        if (SessionManager.isLoggedIn()) {
            LiteUtils.refreshAccountState(getActivity());
        }

        // Any dialog or scan left from before the pause is cleared before the list is rebuilt.
        dismissProgress();
        stopDcpScan();
        LiteUtils.setLocalPageActive(true);

        addHostListener(upgradeCallback);
        removeHostListener(chlatCallback);

        List tmpList;

        // Rebuilds from the cache only when rows were already shown; a first resume leaves this to
        // the branches below.
        if (DeviceUtils.isUpgradeListChanged(getDataManager())) {

            tmpList = (List) this.getData("id_dcp_dev_list");
            if (tmpList != null && (displayedItems != null) && (deviceAdapter != null)) {

                displayedItems = buildDeviceItems(tmpList);
                deviceAdapter.setItems(displayedItems);
            }
        }

        if (DeviceUtils.isWifiChangeListChanged(getDataManager())) {

            tmpList = (List) this.getData("id_dcp_dev_list");
            if (tmpList != null && (displayedItems != null) && (deviceAdapter != null)) {
                displayedItems = buildDeviceItems(tmpList);
                deviceAdapter.setItems(displayedItems);
            }
        }

        setNotificationInList(true);

        MainActivity.getLastAction();

        if (MainActivity.getCurrentLibType() == LibType.Lib_Wizard) {
            initListContainer();
            openApiController = (OpenApiHelper) getDataManager().getValue("id_openapi_ctrl");
            UserAccount userAccount = DeviceUtils.getUserData(getActivity(), getDataManager());

            oldUserData = (UserAccount) getDataManager().loadValue(getActivity(), "id_old_user_data");

            // Cloud calls run only with a helper and a stored account that has a non-empty token
            // and a non-zero expiry time.
            if (openApiController != null && userAccount != null && !userAccount.getToken().equals("") && userAccount.getExpireTime() != 0) {

                String oldUserId = "", oldUserToken = "";
                if (oldUserData != null) {
                    oldUserId = oldUserData.getUserId();
                    oldUserToken = oldUserData.getToken();
                }

                // With no saved old account oldUserId is "", so any non-empty current id counts as
                // a change and the current account is saved. NotifyTask runs only when the
                // previous account had both an id and a token.
                if (!openApiController.getUserData().getUserId().equalsIgnoreCase(oldUserId)) {
                    getDataManager().saveValue(getActivity(), "id_old_user_data", userAccount);
                    if (!oldUserId.equals("") && !oldUserToken.equals("")) {
                        try {
                            if (notifyTask == null) {
                                notifyTask = new NotifyTask();
                                notifyTask.execute();
                            }
                        } catch (Exception e) {
                            AppLog.i(tag, "onResume", "clear notify exception");
                            e.printStackTrace();
                        }
                    }
                }

                openApiController.addCallback(this);
                MainActivity.setCurrentLibType(LibType.Lib_None);
                MainActivity.setLastAction("");
                // Action id 1007 asks for the device list; onApiResult stores the filtered list
                // and then sends 1008 for its details.
                apiTask = openApiController.getDeviceList(1007);
            }

            // One second later, when SessionManager reports zero cameras, the cache is dropped and
            // a rescan runs; the first getCameraCount call's result is unused.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    SessionManager.getCameraCount();

                    if (SessionManager.getCameraCount() == 0)
                    {
                        setData("id_dcp_dev_list", null);
                        refreshDeviceList();
                        MainActivity.setCurrentLibType(LibType.Lib_None);
                        MainActivity.setLastAction("");
                    }
                }
            }, 1000);
        }
        else if (MainActivity.getCurrentLibType() == LibType.Lib_Camera)
        {
            // After binding a device, a tablet reloads its list from the cache and a phone opens
            // the join screen. The lib type and action are then cleared.
            if (MainActivity.getLastAction().equals("id_binddevice"))
            {
                if (LiteUtils.isTablet(getActivity()))
                {
                    loadDevicesFromCache();
                }
                else
                {
                    JoinMydlinkFragment cfg = new JoinMydlinkFragment();
                    openFragment(cfg, "FgmtJoinToMydlink");
                }

                MainActivity.setCurrentLibType(LibType.Lib_None);
                MainActivity.setLastAction("");
            }
            else if (MainActivity.getLastAction().equals("id_updatedevice"))
            {
                if (LiteUtils.isTablet(getActivity()))
                {
                    refreshDeviceList();
                }
                else
                {
                    loadDevicesFromCache();
                }

                MainActivity.setCurrentLibType(LibType.Lib_None);
                MainActivity.setLastAction("");
            }
            else if (MainActivity.getLastAction().equals("id_firmwareupgrade"))
            {
                MainActivity.setCurrentLibType(LibType.Lib_Camera);
                MainActivity.setLastAction("id_firmwareupgrade");
            }
            else if (MainActivity.getLastAction().equals("id_change_wifi"))
            {
                MainActivity.setCurrentLibType(LibType.Lib_Camera);
                MainActivity.setLastAction("id_change_wifi");

                tmpList = (List) this.getData("id_dcp_dev_list");
                // A null cache here produces just the add-new row.
                displayedItems = buildDeviceItems(tmpList);
                deviceAdapter.setItems(displayedItems);
            }
            else if (MainActivity.getLastAction().equals("id_updatedevice_clearselection"))
            {
                // On a phone the cache is dropped and the action is kept; on a tablet the cache is
                // only refreshed.
                if (!LiteUtils.isTablet(getActivity()))
                {
                    setData("id_dcp_dev_list", null);
                    refreshDeviceList();
                    MainActivity.setCurrentLibType(LibType.Lib_Camera);
                    MainActivity.setLastAction("id_updatedevice_clearselection");

                }
                else
                {
                    refreshDeviceList();
                }
            }
            else if (MainActivity.getLastAction().equals("id_change_camera_password"))
            {
                if (!LiteUtils.isTablet(getActivity()))
                {
                    setData("id_dcp_dev_list", null);
                    refreshDeviceList();
                    MainActivity.setCurrentLibType(LibType.Lib_Camera);
                    MainActivity.setLastAction("id_change_camera_password");
                }
                else
                {
                    refreshDeviceList();
                }
            }
            else if (MainActivity.getLastAction().equals("id_clearselection"))
            {
                refreshDeviceList();
            }
        }
        else
        {
            // A tablet rescans when the top fragment is the master/detail one or a camera activity
            // is open, and otherwise reuses the cache when present. When there is no top fragment
            // nothing is rebuilt. A phone always goes through refreshDeviceList.
            if (LiteUtils.isTablet(getActivity()))
            {
                Fragment topFragment = getCurrentFragment();
                if (topFragment != null)
                {
                    String tag = topFragment.getTag();
                    boolean camActivity = SessionManager.isCameraActivityOpen();

                    if(tag.equals("FgmtMasterDetailEx") || camActivity == true)
                    {
                        refreshDeviceList();
                    }
                    else
                    {
                        tmpList = (List) this.getData("id_dcp_dev_list");
                        if(tmpList == null)
                        {
                            refreshDeviceList();
                        }
                        else
                        {
                            displayedItems = buildDeviceItems(tmpList);
                            deviceAdapter.setItems(displayedItems);
                        }
                    }
                }

            }
            else
            {
                refreshDeviceList();
            }
        }

        createBarConfig();

        super.onResume();
    }

    /**
     * Shows the cached list and hides the container, or falls back to refreshDeviceList when
     * nothing is cached.
     */
    public void loadDevicesFromCache()
    {
        try
        {
            List tmpList = (List) this.getData("id_dcp_dev_list");
            if (tmpList != null)
            {
                displayedItems = buildDeviceItems(tmpList);
                deviceAdapter.setItems(displayedItems);

                hideListContainer();
            }
            else
            {
                refreshDeviceList();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Both overrides clear the "notification in list" flag before leaving this page; onResume sets
     * it again.
     */
    @Override
    public void openFragment(Fragment fragment, String tag)
    {
        setNotificationInList(false);
        super.openFragment(fragment, tag);
    }

    @Override
    public void openFragmentAnimated(Fragment fragment, String tag, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim)
    {
        setNotificationInList(false);
        super.openFragmentAnimated(fragment, tag, enterAnim, exitAnim, popEnterAnim, popExitAnim);
    }

    /**
     * Tablet only. It stores the colon-free MAC as the focused device and rebuilds the rows from
     * the cache, so buildDeviceItems gives the matching row the highlighted background; "" clears
     * the highlight. On a phone it does nothing.
     */
    public void updateLocalFocusAdapter(String mac)
    {
        try
        {
            if (LiteUtils.isTablet(getActivity()))
            {
                SessionManager.setFocusMac(mac);

                List tmpList = (List) this.getData("id_dcp_dev_list");

                displayedItems = buildDeviceItems(tmpList);
                deviceAdapter.setItems(displayedItems);
            }
        }
        catch (Exception e)
        {
            AppLog.e(tag, "updateLocalFocusAdapter", "updateLocalFocusAdapter exception");
            e.printStackTrace();
        }
    }

    public void onDeviceChanged() {
    }

    /**
     * Each discovery update replaces the rows with the controller's whole current list, not only
     * the newly found device. On an exception the scan is stopped, and the container and icon are
     * hidden only when LiteUtils.getSecondaryFlag() is set.
     */
    @Override
    public void onDiscovered()
    {
        try
        {
            scannedDevices = dcpController.getDevices();

            displayedItems = buildDeviceItems(scannedDevices);
            deviceAdapter.setItems(displayedItems);

            AppLog.i(tag, "onAddDCPDevices", "onAddDCPDevices");
        }
        catch (Exception e)
        {
            if (dcpController != null)
            {
                dcpController.stopScan();
                dcpController.reset();
                scanning = false;

                if (LiteUtils.getSecondaryFlag())
                {
                    hideListContainer();
                    hideScanIcon();
                }
            }
            AppLog.e(tag, "onAddDCPDevices", "onAddDCPDevices Exception");
            e.printStackTrace();
        }
    }

    /**
     * Completes a scan. It is ignored when scanning is false, and on a tablet also when the
     * fragment is not visible. It restores the upgrade and Wi-Fi-change lists, caches
     * scannedDevices, and with no devices prepares a wizard request and tells the host that
     * nothing was found. When no onDiscovered call came first, scannedDevices is still null and
     * the catch block below handles it.
     */
    @Override
    public void onDiscoveryDone() {
        try
        {
            if (scanning == false)
            {
                return;
            }

            if (LiteUtils.isTablet(getActivity()))
            {
                if (!this.isVisible())
                {
                    return;
                }
            }

            AppLog.i(tag, "onScanFinish", "onScanFinish");

            DeviceUtils.restoreUpgradeDevices(this, getDataManager());
            DeviceUtils.restoreWifiChangeDevices(this, getDataManager());

            setData("id_dcp_dev_list", scannedDevices);

            if (scannedDevices.size() == 0)
            {
                setData("WizardLIBDataDef", DeviceUtils.createRequest(getActivity(), null, (OpenApiHelper) getData("id_openapi_ctrl"), false));

                if (dataListener != null)
                {
                    if (LiteUtils.isTablet(getActivity()) == true)
                    {
                        dataListener.onFragmentData(LocalDeviceFragment.this, "key_dcpScanFinish");
                    }
                    else
                    {
                        dataListener.onFragmentData(LocalDeviceFragment.this,
                                DevTabFragment.newTabArgs(0, "FragmentNodev"));

                    }
                }

                if (LiteUtils.isTablet(getActivity()))
                {
                    hideListContainer();
                }

            }
            else if (scannedDevices.size() > 0)
            {
                hideListContainer();
            }

            // Cleared after the checks above, so the early returns leave scanning true and a later
            // completion is still handled.
            scanning = false;
            hideScanIcon();
        }
        catch (Exception e)
        {
            if (dcpController != null)
            {
                dcpController.stopScan();
                dcpController.reset();
                scanning = false;
                if (LiteUtils.getSecondaryFlag())
                {
                    hideListContainer();
                    hideScanIcon();
                }
            }
            AppLog.e(tag, "onScanFinish", "onScanFinish Exception");
            e.printStackTrace();
        }
    }

    private void hideListContainer()
    {
        if (listContainer != null)
        {
            listContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Stops any current scan and then starts one only if "id_dcp_ctrl" still holds a
     * DcpController, which also replaces the field. The upgrade and Wi-Fi-change lists are
     * restored before the scan so the first rows can show their state.
     */
    private void startDcpScan()
    {
        AppLog.i(tag, "doScanDCP", "doScanDCP");

        if (dcpController != null)
        {
            dcpController.stopScan();
            dcpController.reset();
        }

        Object obj = this.getData("id_dcp_ctrl");
        if (obj instanceof DcpController)
        {
            DeviceUtils.restoreUpgradeDevices(this, getDataManager());
            DeviceUtils.restoreWifiChangeDevices(this, getDataManager());

            dcpController = (DcpController) obj;
            dcpController.startScan(this);

            scanning = true;
            showScanIcon();
        }
    }

    /**
     * The container is hidden even when there is no controller.
     */
    private void stopDcpScan()
    {
        try
        {
            if (dcpController != null)
            {
                AppLog.i(tag, "doStopScan", "doStopScan");

                dcpController.stopScan();
                dcpController.reset();
                scanning = false;
                hideScanIcon();
            }

            hideListContainer();
        }
        catch (Exception e)
        {
            AppLog.e(tag, "doStopScan", "doStopScan exception");
            e.printStackTrace();
        }
    }

    /**
     * Turns DcpDevice objects into list rows and always appends the add-new row, so the result is
     * never empty. Devices that are null, of an unsupported model, or hidden and not reporting
     * isMydlinkDevice are skipped. When the config model list is null or empty, every model
     * passes.
     */
    private ArrayList buildDeviceItems(final List<DcpDevice> devices)
    {
        ArrayList items = new ArrayList();
        upfwDevices = (ArrayList) this.getData("id_upfw_devs");
        chlatDevices = (ArrayList) this.getData("id_chlat_devs");

        if (devices != null)
        {
            for (int index = 0; index < devices.size(); index++)
            {
                DcpDevice device = devices.get(index);

                if(device == null)
                    continue;

                ArrayList list = LiteConfig.getDevices();

                // Skip devices whose model is not in the supported list.
                if (list != null && list.size() > 0)
                {
                    boolean supported = false;
                    for (Object obj : list)
                    {
                        LiteConfig.Device d = (LiteConfig.Device) obj;
                        String model = LiteConfig.normalizeModel(device.getModel());
                        if (d.name.equalsIgnoreCase(model))
                        {
                            supported = true;
                            break;
                        }
                    }

                    if (!supported)
                        continue;
                }

                FwDevice upfwDevice = null;

                // Upgrade and Wi-Fi-change entries are matched by MAC with colons removed and case
                // ignored, and the first match wins.
                if (upfwDevices != null)
                {
                    String deviceMac = device.getAccount().replace(":", "");
                    for (int i = 0; i < upfwDevices.size(); i++)
                    {
                        String upfwMac = ((FwDevice) upfwDevices.get(i)).getMac().replace(":", "");
                        if (upfwMac.equalsIgnoreCase(deviceMac))
                        {
                            upfwDevice = (FwDevice) upfwDevices.get(i);
                            break;
                        }
                    }
                }

                LatDevice latDevice = null;

                if (chlatDevices != null)
                {
                    String deviceMac = device.getAccount().replace(":", "");
                    for (int i = 0; i < chlatDevices.size(); i++)
                    {
                        String chlatMac = ((LatDevice) chlatDevices.get(i)).getMac().replace(":", "");
                        if (chlatMac.equalsIgnoreCase(deviceMac))
                        {
                            latDevice = (LatDevice) chlatDevices.get(i);
                            break;
                        }
                    }
                }

                DeviceItem deviceItem = new DeviceItem();

                ItemData itemData = new ItemData();

                String mac = device.getAccount().replace(":", "").toLowerCase();
                String filePath = ImageLoader.getInstance(getActivity()).getCacheDirectory(getActivity());
                if (filePath != null)
                {
                    // Custom photo path is cacheDir + "/" + the lower-case colon-free MAC +
                    // ".png", for example ".../001a2b3c4d5e.png".
                    filePath += "/" + mac + ".png";
                    itemData.setPhotoPath(filePath);
                    AppLog.i(tag, "getLocalListAdapter", "custom photo path="+filePath);
                }

                try
                {
                    if (deviceModelList != null)
                    {
                        for (Object obj : deviceModelList)
                        {
                            LiteConfig.Device d = (LiteConfig.Device) obj;
                            // Matches the raw model, not the normalised one. With density 160 or
                            // less the mdpi icon is used, up to 240 the hdpi icon, and above that
                            // the xhdpi icon; for example 320 gives xhdpi.
                            if (d.name.equalsIgnoreCase(device.getModel()))
                            {
                                int runningDensity = StatusHolder.getInstance().getValue();

                                if (runningDensity <= DisplayMetrics.DENSITY_MEDIUM)
                                {
                                    itemData.setIconPath(d.mdpiIcon);
                                }
                                else if (runningDensity <= DisplayMetrics.DENSITY_HIGH)
                                {
                                    itemData.setIconPath(d.hdpiIcon);
                                }
                                else if (runningDensity > DisplayMetrics.DENSITY_HIGH)
                                {
                                    itemData.setIconPath(d.xhdpiIcon);
                                }
                                break;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    AppLog.e(tag, "getLocalListAdapter", "set Left online Bmp Path Exception");
                }

                itemData.setIcon(LiteUtils.getModelIcon(getActivity(), device.getModel()));
                itemData.setTitle(device.getName());

                itemData.setArrowVisible(true);
                itemData.setSubtitle(device.getModel());
                itemData.setProgressVisible(false);
                itemData.setProgressVisible(false);
                itemData.setWarningVisible(false);

                // Status order for a bound device is: upgrading first, then Wi-Fi change, then
                // signed in. A device that is not bound is unsigned. A device without
                // isMydlinkDevice is offered for joining.
                if (device.isMydlinkDevice() == true)
                {
                    if (LiteUtils.isBoundDevice(getDataManager(), device))
                    {
                        String sNO = LiteUtils.getMydlinkNoByMac(getDataManager(), device.getAccount());

                        TaskDetail mydlinkInfo = LiteUtils.getMydlinkInfo(getDataManager(), sNO);

                        if (upfwDevice != null)
                        {
                            itemData.setProgress(upfwDevice.getProgress());

                            deviceItem.status = DeviceStatus.DEVICE_UPGRADING;

                            if (upfwDevice.getState() == FwDevice.STATE_STEP_TWO)
                            {
                                itemData.setProgressVisible(true);
                                itemData.setSubtitle(getString(2131755543));

                                // Progress -2 is also the default that onUpgradeResult stores when
                                // no number can be parsed; during step two it replaces the bar
                                // with a warning.
                                if (upfwDevice.getProgress() == -2)
                                {
                                    itemData.setProgressVisible(false);
                                    itemData.setWarningVisible(true);
                                }

                            }
                            else if (upfwDevice.getState() == FwDevice.STATE_STEP_THREE)
                            {
                                itemData.setWarningVisible(true);
                                itemData.setSubtitle(getString(2131755635));
                            }
                            else if (upfwDevice.getState() == FwDevice.STATE_FAILED)
                            {
                                itemData.setWarningVisible(true);
                                itemData.setSubtitle(getString(2131756167));
                            }
                        }
                        else if (latDevice != null)
                        {
                            deviceItem.status = DeviceStatus.DEVICE_WIFICHANGE;

                            itemData.setRightIcon(2131231187);
                        }
                        else
                        {
                            deviceItem.status = DeviceStatus.DEVICE_SIGNINED;
                            itemData.setRightIcon(2131231570);
                        }

                        if (mydlinkInfo != null)
                        {
                            deviceItem.mydlinkInfo = mydlinkInfo;
                        }
                    }
                    else
                    {
                        deviceItem.status = DeviceStatus.DEVICE_UNSIGNIN;
                        itemData.setRightIcon(2131231569);
                    }
                }
                else if (device.isHidden() == false)
                {
                    deviceItem.status = DeviceStatus.DEVICE_JOIN;
                    itemData.setRightIcon(2131231330);
                }
                else
                {
                    continue;
                }

                itemData.setBackground(2131230814);

                if (LiteUtils.isTablet(getActivity()) && (device.getAccount().replace(":", "").equals(SessionManager.getFocusMac())))
                {
                    itemData.setBackground(2131230815);
                }

                ListItem item = new ListItem(1, itemData);
                // index is the position in the input list, not the row position, because skipped
                // devices leave gaps.
                deviceItem.index = index;

                deviceItem.category = LiteUtils.getDeviceType(device.getModel());

                deviceItem.deviceInfo.name = device.getName();
                deviceItem.deviceInfo.model = device.getModel();
                deviceItem.deviceInfo.mac = device.getAccount();
                deviceItem.deviceInfo.location = device.getLocation();
                deviceItem.deviceInfo.password = device.getPassword();
                deviceItem.deviceInfo.mydlinkNo = device.getMydlinkNo();
                deviceItem.deviceInfo.mydlinkEnabled = device.isMydlinkDevice();

                // Setup mode 0 maps to 1 and 1 maps to 3; any other value leaves the default from
                // DeviceItem.
                if (device.getSetupMode() == 0)
                {
                    deviceItem.deviceInfo.setupMode = 1;
                }
                else if (device.getSetupMode() == 1)
                {
                    deviceItem.deviceInfo.setupMode = 3;
                }

                deviceItem.deviceInfo.appEdition = OpenApiHelper.AppEdition.LITE_RETAIL;
                deviceItem.deviceInfo.setupFlags = device.getSetupFlags();
                deviceItem.deviceInfo.deviceId = device.getDeviceId();

                deviceItem.deviceModel = device;

                item.setTag(deviceItem);

                items.add(item);

                AppLog.d(tag, "getLocalListAdapter", "model_name=" + deviceItem.deviceInfo.model + "device_name=" + deviceItem.deviceInfo.name
                    + "mac=" + deviceItem.deviceInfo.mac + "mydlinkno=" + deviceItem.deviceInfo.mydlinkNo);

            }
        }

        // ItemClickListener recognises this trailing row by the ADDNEW_DEVICE category.
        ListItem itemAdd = new ListItem(1, createAddNewItem());
        DeviceItem deviceItemAdd = new DeviceItem();
        deviceItemAdd.category = DeviceType.ADDNEW_DEVICE;
        itemAdd.setTag(deviceItemAdd);
        items.add(itemAdd);

        return items;
    }

    /**
     * The add-new row has no arrow and no right icon.
     */
    private ItemData createAddNewItem()
    {
        ItemData item = new ItemData();

        item.setTitle(this.getResources().getString(2131755531));
        item.setIcon(BitmapFactory.decodeResource(this.getResources(), 2131231190));
        item.setArrowVisible(false);
        item.setRightIcon(0);

        return item;
    }

    /**
     * Carries a dialog title, message and button label through Message.obj to ScanHandler.
     */
    class DialogInfo
    {
        public String title;
        public String message;
        public String button;

        public DialogInfo(String title, String msg, String strbtn)
        {
            this.title = title;
            this.message = msg;
            this.button = strbtn;
        }
    }

    /**
     * Builds a new dialog on each call, dismisses any running progress dialog and then shows it;
     * the view id checked below closes it. Exceptions while showing are printed and ignored.
     */
    class AlertHelper
    {
        CustomDialog dialog;

        public void show(String title, String msg, String strbtn)
        {
            dialog = ((HostActivity) getActivity()).createCustomDialog(
                strbtn,
                title,
                msg,
                new CustomDialog.Callback()
            {
                @Override
                public void onViewClick(View v)
                {
                    if (v.getId() == 2131296481)
                    {
                        if (dialog != null)
                        {
                            dialog.dismiss();
                        }
                    }
                }

                @Override
                public void onCheckedChange(CompoundButton arg0, boolean arg1)
                {
                }

                @Override
                public void onItemClick2(AdapterView arg0, View arg1, int arg2, long arg3)
                {
                }
            },
            false);

            try
            {
                if (progressDialog != null && progressDialog.isRunning())
                    progressDialog.dismiss();

                if (dialog != null)
                    dialog.show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every message code from 1 to 5 is handled the same way. The senders use 1 for a finished
     * upgrade, 2 for a failed upgrade, 4 for a failed Wi-Fi change and 5 for a finished Wi-Fi
     * change; other codes are ignored.
     */
    class ScanHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            try
            {
                DialogInfo info;

                switch (msg.what)
                {
                case 1:
                    info = (DialogInfo) msg.obj;
                    new AlertHelper().show(info.title, info.message, info.button);
                    break;
                case 2:
                    info = (DialogInfo) msg.obj;
                    new AlertHelper().show(info.title, info.message, info.button);
                    break;
                case 3:
                    info = (DialogInfo) msg.obj;
                    new AlertHelper().show(info.title, info.message, info.button);
                    break;
                case 4:
                    info = (DialogInfo) msg.obj;
                    new AlertHelper().show(info.title, info.message, info.button);
                    break;
                case 5:
                    info = (DialogInfo) msg.obj;
                    new AlertHelper().show(info.title, info.message, info.button);
                    break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    class UpgradeCallback implements HostActivity.FirmwareCallback
    {
        /**
         * Finds the tracked upgrade whose number, as a string, equals info.getTitle(); without a
         * match it returns. A done status sets progress to 100 and queues code 1, and a failed
         * status sets it to 0 and queues code 2. In both cases the entry is marked finished,
         * removed and written back. Any other status updates state and progress by step, and every
         * change rebuilds the rows.
         */
        @Override
        public void onUpgradeResult(Object obj)
        {
            if (obj != null)
            {
                StatusInfo info = (StatusInfo) obj;

                // For example a detail of "45" gives 45, while an empty detail or "abc" keeps -2
                // because the parse exception is caught.
                int detail = -2;
                try
                {
                    if (!TextUtils.isEmpty(info.getDetail()))
                    {
                        detail = Integer.parseInt(info.getDetail());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                List tmpList = (List) LocalDeviceFragment.this.getData("id_dcp_dev_list");

                FwDevice tmpFwDevice = null;

                for (int i = 0; i < upfwDevices.size(); i++)
                {
                    FwDevice d = (FwDevice) upfwDevices.get(i);
                    String mac = String.valueOf(d.getMydlinkNo());
                    if (mac.equals(info.getTitle()))
                    {
                        tmpFwDevice = d;
                        break;
                    }
                }

                if (tmpFwDevice == null)
                    return;

                if (info.getCode().compareToIgnoreCase(StatusInfo.statusDone) == 0)
                {
                    tmpFwDevice.setProgress(100);
                    DeviceUtils.setUpgradeFinished(true, tmpFwDevice.getMydlinkNo());
                    upfwDevices.remove(tmpFwDevice);
                    LocalDeviceFragment.this.setData("id_upfw_devs", upfwDevices);

                    displayedItems = buildDeviceItems(tmpList);
                    deviceAdapter.setItems(displayedItems);

                    String tmpTitle = LiteUtils.getDeviceNameByMydlinkNo(getDataManager(), info.getTitle());
                    String tmpMsg = tmpTitle + "\n\n" + getResources().getString(2131755188);

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = new DialogInfo(getResources().getString(2131755189), tmpMsg, getResources().getString(2131755819));
                    messageHandler.sendMessage(msg);
                }
                else if (info.getCode().compareToIgnoreCase(StatusInfo.statusFail) == 0)
                {
                    tmpFwDevice.setProgress(0);
                    DeviceUtils.setUpgradeFinished(true, tmpFwDevice.getMydlinkNo());
                    upfwDevices.remove(tmpFwDevice);
                    LocalDeviceFragment.this.setData("id_upfw_devs", upfwDevices);

                    displayedItems = buildDeviceItems(tmpList);
                    deviceAdapter.setItems(displayedItems);

                    String tmpTitle = LiteUtils.getDeviceNameByMydlinkNo(getDataManager(), info.getTitle());
                    String tmpMsg = tmpTitle + "\n\n" + getResources().getString(2131755586);
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = new DialogInfo(getResources().getString(2131755585), tmpMsg, getResources().getString(2131755819));
                    messageHandler.sendMessage(msg);
                }
                else
                {
                    if (info.getStep().compareToIgnoreCase(StatusInfo.stepTwo) == 0)
                    {
                        tmpFwDevice.setState(FwDevice.STATE_STEP_TWO);
                        tmpFwDevice.setProgress(detail);
                    }
                    else if (info.getStep().compareToIgnoreCase(StatusInfo.stepThree) == 0)
                    {
                        tmpFwDevice.setState(FwDevice.STATE_STEP_THREE);
                        tmpFwDevice.setProgress(detail);
                    }
                    else
                    {
                        tmpFwDevice.setState(FwDevice.STATE_FAILED);
                    }
                    LocalDeviceFragment.this.setData("id_upfw_devs", upfwDevices);

                    displayedItems = buildDeviceItems(tmpList);
                    deviceAdapter.setItems(displayedItems);

                }
            }
        }

        @Override
        public void onUpgradeProgress(int mydlinkNO, int progress)
        {
            for (int i = 0; i < upfwDevices.size(); i++)
            {
                FwDevice d = (FwDevice) upfwDevices.get(i);
                List tmpList = (List) LocalDeviceFragment.this.getData("id_dcp_dev_list");
                if (d.getMydlinkNo() == mydlinkNO)
                {
                    FwDevice tmpFwDevice = d;

                    if (progress >= 100)
                    {
                        tmpFwDevice.setProgress(100);
                        DeviceUtils.setUpgradeFinished(true, tmpFwDevice.getMydlinkNo());
                        upfwDevices.remove(tmpFwDevice);
                        LocalDeviceFragment.this.setData("id_upfw_devs", upfwDevices);

                        displayedItems = buildDeviceItems(tmpList);
                        deviceAdapter.setItems(displayedItems);

                        String tmpTitle = LiteUtils.getDeviceNameByMydlinkNo(getDataManager(), String.valueOf(mydlinkNO));
                        String tmpMsg = tmpTitle + "\n\n" + getResources().getString(2131755188);

                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = new DialogInfo(getResources().getString(2131755189), tmpMsg, getResources().getString(2131755819));
                        messageHandler.sendMessage(msg);
                    }
                    else if (progress < 0)
                    {
                        tmpFwDevice.setProgress(0);
                        DeviceUtils.setUpgradeFinished(true, tmpFwDevice.getMydlinkNo());
                        upfwDevices.remove(tmpFwDevice);
                        LocalDeviceFragment.this.setData("id_upfw_devs", upfwDevices);

                        displayedItems = buildDeviceItems(tmpList);
                        deviceAdapter.setItems(displayedItems);

                        String tmpTitle = LiteUtils.getDeviceNameByMydlinkNo(getDataManager(), String.valueOf(mydlinkNO));
                        String tmpMsg = tmpTitle + "\n\n" + getResources().getString(2131755586);

                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = new DialogInfo(getResources().getString(2131755585), tmpMsg, getResources().getString(2131755819));
                        messageHandler.sendMessage(msg);
                    }
                    else
                    {
                        tmpFwDevice.setProgress(progress);

                        displayedItems = buildDeviceItems(tmpList);
                        deviceAdapter.setItems(displayedItems);
                    }
                }
            }

            // Logged both to the platform Log, under the literal tag "tag", and to AppLog.
            Log.i("tag", "local page, mydlink no:" + mydlinkNO + " progress:" + progress);
            AppLog.i(tag, "FWupdateEvent", "local page, mydlink no:" + mydlinkNO + " progress:" + progress);
        }
    }

    class ChlatCallback implements HostActivity.HostEventListener
    {

        @Override
        public void onChlatDone(int mydlinkNO)
        {
            try
            {
                List tmpList;

                for (int i = 0; i < chlatDevices.size(); i++)
                {
                    LatDevice d = (LatDevice) chlatDevices.get(i);
                    tmpList = (List) LocalDeviceFragment.this.getData("id_dcp_dev_list");
                    if (d.getMydlinkNo() == mydlinkNO)
                    {
                        LatDevice tmpLatDevice = d;

                        DeviceUtils.setWifiChangeFinished(true, tmpLatDevice.getMydlinkNo());
                        chlatDevices.remove(tmpLatDevice);
                        LocalDeviceFragment.this.setData("id_chlat_devs", chlatDevices);

                        displayedItems = buildDeviceItems(tmpList);
                        deviceAdapter.setItems(displayedItems);

                        String tmpTitle = LocalDeviceFragment.this.getResources().getString(2131755584);
                        String tmpMsg = d.getName() + LocalDeviceFragment.this.getString(2131755481);

                        Message msg = new Message();
                        msg.what = 5;
                        msg.obj = new DialogInfo(tmpTitle, tmpMsg, getResources().getString(2131755819));
                        messageHandler.sendMessage(msg);
                    }
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onChlatFailed(int mydlinkNO)
        {
            try
            {
                List tmpList;

                for (int i = 0; i < chlatDevices.size(); i++)
                {
                    LatDevice d = (LatDevice) chlatDevices.get(i);
                    tmpList = (List) LocalDeviceFragment.this.getData("id_dcp_dev_list");
                    if (d.getMydlinkNo() == mydlinkNO)
                    {
                        LatDevice tmpLatDevice = d;

                        DeviceUtils.setWifiChangeFinished(true, tmpLatDevice.getMydlinkNo());
                        chlatDevices.remove(tmpLatDevice);
                        LocalDeviceFragment.this.setData("id_chlat_devs", chlatDevices);

                        displayedItems = buildDeviceItems(tmpList);
                        deviceAdapter.setItems(displayedItems);

                        String tmpTitle = LocalDeviceFragment.this.getResources().getString(2131756107);
                        String tmpMsg = d.getName() + " " + LocalDeviceFragment.this.getString(2131756203);

                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = new DialogInfo(tmpTitle, tmpMsg, getResources().getString(2131755819));
                        messageHandler.sendMessage(msg);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onHostActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 49374 is handled; it sets resultReceived so that the next onResume
        // returns early.
        switch (requestCode)
        {
        case 49374:
            resultReceived = true;
            break;
        }
    }

    class OpenApiListener implements MpnUpdateTask.Callback
    {
        /**
         * Success clears the push preferences. Failure or error first drops the saved push token
         * and then clears them. Any other result is ignored.
         */
        @Override
        public void onResult(int result)
        {
            if (result == MpnUpdateTask.STATE_SUCCESS)
            {
                clearFcmPrefs();
            }
            else if (result == MpnUpdateTask.STATE_FAILURE || result == MpnUpdateTask.STATE_ERROR)
            {
                PushTokenManager.getInstance().saveToken(getActivity(), null);
                clearFcmPrefs();
            }
        }
    }

    /**
     * Maintenance (533) and service-shutdown (431) statuses are passed to the host before anything
     * else. A null response passes those two checks and is then caught by the handler below.
     * Responses for 1007 and 1008 are used only when their task is the current apiTask.
     */
    @Override
    public void onApiResult(int resId, Object obj)
    {
        try
        {
            OpenApiUtils.ApiResponse data = (OpenApiUtils.ApiResponse) obj;

            if (data != null && data.getStatusCode() == 533)
            {
                dismissProgress();
                ((HostActivity) this.getActivity()).setHostData("id_maintenance", null);
                return;
            }

            if (data != null && data.getStatusCode() == 431)
            {
                dismissProgress();
                ((HostActivity) this.getActivity()).setHostData("id_service_shutdown", null);
                return;
            }

            if (data.getActionId() == 1007)
            {
                if (apiTask != null && apiTask.equals(data.getTask()))
                {
                    apiTask = null;

                    if (data.getStatusCode() == 200)
                    {
                        ArrayList devices = (ArrayList) data.getData();
                        ArrayList checkedList = new ArrayList();
                        ArrayList list = LiteConfig.getDevices();

                        // Keeps only devices whose normalised model is in the supported list and
                        // whose status is 1; with either list empty, nothing is kept.
                        if (devices != null && devices.size() > 0 && list != null && list.size() > 0)
                        {
                            for (int i = 0; i < devices.size(); i++)
                            {
                                String check = LiteConfig.normalizeModel(((AppInfo) devices.get(i)).getModel());

                                for (int s = 0; s < list.size(); s++)
                                {
                                    if (check.equalsIgnoreCase(((LiteConfig.Device) list.get(s)).name) && ((AppInfo) devices.get(i)).getStatus() == 1)
                                    {
                                        checkedList.add((AppInfo) devices.get(i));
                                        break;
                                    }
                                }
                            }
                        }

                        // The response list is emptied after filtering; checkedList still holds
                        // the same AppInfo objects.
                        devices.clear();

                        setData("id_getDeviceList", checkedList);

                        List tempCloudList = new ArrayList();
                        for (int i = 0; i < checkedList.size(); i++)
                        {
                            AppInfo preItem = (AppInfo) checkedList.get(i);
                            Caption caption = new Caption();
                            caption.setMac(preItem.getMac());
                            caption.setModel(preItem.getModel());
                            caption.setMydlinkNo(preItem.getMydlinkNo());

                            tempCloudList.add(caption);

                            AppLog.d("FgmtLocalDevice", "Local onOpenApiRcv",
                                "device_model=" + preItem.getModel() + " device_name=" + preItem.getName() + " mac=" + preItem.getMac() + " mydlinkno=" + preItem.getMydlinkNo());
                        }

                        SessionManager.setDeviceListLoaded(true);

                        AppLog.i("FgmtLocalDevice", "onOpenApiRcv", "id_getDeviceList success");

                        // The details request for the kept devices replaces apiTask, so only its
                        // 1008 response is accepted next; convertToAdvDevice later reads what it
                        // stores.
                        apiTask = openApiController.getDeviceInfo(tempCloudList, 1008);
                    }
                    else
                    {
                        AppLog.i("FgmtLocalDevice", "onOpenApiRcv", "id_getDeviceList fail, errcode=" + data.getStatusCode());
                    }
                }
            }
            else if (data.getActionId() == 1008)
            {
                if (apiTask != null && apiTask.equals(data.getTask()))
                {
                    apiTask = null;
                    if (data.getStatusCode() == 200)
                    {
                        setData("id_getDeviceInfo", data.getData());

                        AppLog.i("FgmtLocalDevice", "onOpenApiRcv", "id_getDeviceInfo success");

                    }
                    else
                    {
                        AppLog.i("FgmtLocalDevice", "onOpenApiRcv", "id_getDeviceInfo fail, errcode=" + data.getStatusCode());
                    }
                }
            }
        }
        catch (Exception e)
        {
            AppLog.e(tag, "onOpenApiRcv", "onOpenApiRcv Exception");
            e.printStackTrace();
        }
    }

    /**
     * Runs when progressDialog reaches its 120000 ms limit; joinDialog is shown unless it is
     * already on screen.
     */
    @Override
    public void onTimeout()
    {
        try
        {
            if (this.joinDialog != null && !this.joinDialog.isShowing())
            {
                this.joinDialog.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public class ItemClickListener implements ItemEventListener
    {

        @Override
        public void onItemEvent(ListItem.ListItemEvent evtName, int position, Object data)
        {
            String recording = null;

            if (displayedItems != null)
            {
                DeviceItem deviceItem = (DeviceItem) ((ListItem) displayedItems.get(position)).getTag();
                deviceItem.deviceInfo.tablet = LiteUtils.isTablet(getActivity());

                DcpController controller = dcpController;
                DcpController.getInstance(getActivity()).setDevice(deviceItem.deviceModel);

                if (evtName == ListItem.ListItemEvent.EVENT_ITEM_CLICK)
                {
                    recording = (String) getData("id_camera_recording");
                    if (recording != null && recording.equalsIgnoreCase("true"))
                        return;

                    // The add step is reset to -1 for every row click; only the wizard paths set
                    // it to 0.
                    SessionManager.setAddStep(-1);
                    WizardFlow wizard = WizardFlow.getInstance(getActivity());

                    if (deviceItem.category == DeviceType.CAMERA_DEVICE)
                    {

                        if (WifiUtil.isWifiConnected(getActivity()) == false)
                        {
                            hideListContainer();
                            wifiDisabledDialog.show();
                        }
                        else
                        {
                            // The scan stops before any device flow, and a non-empty scanned list
                            // is kept as the cache so the list can be rebuilt on return.
                            stopDcpScan();

                            if (scannedDevices != null && scannedDevices.size() > 0)
                            {
                                setData("id_dcp_dev_list", scannedDevices);
                            }

                            // Locked devices get no response. For other devices the status chooses
                            // the path: the wizard for new devices, a password check for join,
                            // signed-in and unsigned devices, and an information dialog for
                            // devices busy with an upgrade or Wi-Fi change.
                            if (!LiteUtils.isDeviceLocked(getActivity(), deviceItem.deviceModel.getAccount()))
                            {
                                showProgress();
                                updateLocalFocusAdapter("");

                                if (deviceItem.status == DeviceStatus.DEVICE_NEW)
                                {
                                    if (LiteUtils.isTablet(getActivity()) == true)
                                    {
                                        clearDetailBackStack();
                                    }

                                    SessionManager.setAddStep(0);
                                    setData("WizardLIBDataDef", DeviceUtils.createRequest(getActivity(), deviceItem, (OpenApiHelper) getData("id_openapi_ctrl"), false));

                                    wizard.start();
                                    dismissProgress();
                                }
                                else if (deviceItem.status == DeviceStatus.DEVICE_JOIN)
                                {
                                    showProgress();
                                    updateLocalFocusAdapter(deviceItem.deviceModel.getAccount().replace(":", ""));
                                    setData("localDevTag", deviceItem);
                                    checkUnsignedDevPassword(deviceItem);
                                }
                                else if (deviceItem.status == DeviceStatus.DEVICE_SIGNINED)
                                {
                                    showProgress();
                                    updateLocalFocusAdapter(deviceItem.deviceModel.getAccount().replace(":", ""));
                                    checkSignedDevice(deviceItem);
                                }
                                else if (deviceItem.status == DeviceStatus.DEVICE_UNSIGNIN)
                                {
                                    updateLocalFocusAdapter(deviceItem.deviceModel.getAccount().replace(":", ""));
                                    // Stored before the password check so that the password
                                    // dialog's remember flag is keyed to this device.
                                    pendingMac = deviceItem.deviceModel.getAccount().replace(":", "");
                                    checkUnsignedDevPassword(deviceItem);
                                }
                                else if (deviceItem.status == DeviceStatus.DEVICE_UPGRADING)
                                {
                                    dismissProgress();
                                    AlertHelper alert = new AlertHelper();
                                    alert.show(LocalDeviceFragment.this.getResources().getString(2131755300),
                                            LocalDeviceFragment.this.getResources().getString(2131755596), LocalDeviceFragment.this.getResources().getString(2131755577));
                                }
                                else if (deviceItem.status == DeviceStatus.DEVICE_WIFICHANGE)
                                {
                                    dismissProgress();
                                    AlertHelper alert = new AlertHelper();
                                    alert.show(LocalDeviceFragment.this.getResources().getString(2131756142),
                                            LocalDeviceFragment.this.getResources().getString(2131756190), LocalDeviceFragment.this.getResources().getString(2131755819));
                                }
                            }
                        }
                    }
                    else if (deviceItem.category == DeviceType.ADDNEW_DEVICE)
                    {
                        // Starting the add flow needs Wi-Fi. It stops discovery, clears logger
                        // steps 2 and 4, marks the add as not done, and prepares the wizard
                        // request. Then it opens model selection when the app's package name
                        // equals the one compared here, and the QR code screen otherwise.
                        if (WifiUtil.isWifiConnected(getActivity()) == false)
                        {
                            hideListContainer();
                            wifiDisabledDialog.show();
                        }
                        else
                        {
                            showProgress();
                            updateLocalFocusAdapter("");

                            if (dcpController != null)
                            {
                                dcpController.stopScan();
                                dcpController.reset();
                            }

                            if (LiteUtils.isTablet(getActivity()) == true)
                            {
                                clearDetailBackStack();
                            }

                            if (setupLogging != null)
                            {
                                setupLogging.reset();
                                setupLogging.clearStep(2);
                                setupLogging.clearStep(4);
                            }

                            SessionManager.setAddCameraDone(false);
                            setData("WizardLIBDataDef", DeviceUtils.createRequest(getActivity(), deviceItem,
                                        (OpenApiHelper) getData("id_openapi_ctrl"), false));
                            SessionManager.setAddStep(0);

                            Analytics.getInstance(getActivity()).sendEvent("Local_Device_List", "Add_Cameras", "Add_Cameras", 1L);

                            if (getActivity().getPackageName().equalsIgnoreCase("com.example.babycam"))
                            {
                                SelectModelFragment wcfg = new SelectModelFragment();
                                Bundle bundle;
                                bundle = DeviceUtils.createWizardArgs(getDataManager());
                                wcfg.setArguments(bundle);
                                openFragment(wcfg, "Wizard_SelectDeviceModel");
                            }
                            else
                            {
                                QrcodeFragment wcfg = new QrcodeFragment();
                                openFragment(wcfg, "Wizard_QrcodeReminding");
                            }
                            dismissProgress();
                        }
                    }
                }
                else if (evtName == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK)
                {
                    // A tap on the right icon of a joinable, unlocked device opens the join flow:
                    // on a tablet through the host key, on a phone with JoinMydlinkFragment.
                    if (deviceItem.status == DeviceStatus.DEVICE_JOIN)
                    {
                        if (!LiteUtils.isDeviceLocked(getActivity(), deviceItem.deviceModel.getAccount()))
                        {
                            showProgress();
                            setData("localDevTag", deviceItem);
                            if (LiteUtils.isTablet(getActivity()))
                            {
                                if (dataListener != null)
                                {
                                    dataListener.onFragmentData(LocalDeviceFragment.this, "key_toJoinAccount");
                                }
                                updateLocalFocusAdapter(deviceItem.deviceModel.getAccount().replace(":", ""));
                            }
                            else
                            {
                                JoinMydlinkFragment cfg = new JoinMydlinkFragment();
                                openFragment(cfg, "FgmtJoinToMydlink");
                            }
                            dismissProgress();
                        }
                    }
                }
            }
        }
    }

    class NotifyTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Runs off the UI thread. It builds a new OpenApiHelper for the edition in "id_APPVer", or
         * LITE_RETAIL when that value is missing or of another type, gives it the old account, and
         * starts MpnUpdateTask with the current push token. OpenApiListener handles the result.
         */
        @Override
        protected Void doInBackground(Void... arg0)
        {
            String mpnToken = PushTokenManager.getInstance().getToken();
            OpenApiHelper.AppEdition defaultEdition = OpenApiHelper.AppEdition.LITE_RETAIL;
            Object appVer = getData("id_APPVer");
            OpenApiHelper.AppEdition edition = appVer != null && appVer instanceof OpenApiHelper.AppEdition
                    ? (OpenApiHelper.AppEdition) appVer : defaultEdition;
            OpenApiHelper helper = new OpenApiHelper(getActivity(), edition);
            helper.setUserData(oldUserData);
            OpenApiListener listener = new OpenApiListener();
            new MpnUpdateTask(getActivity(), mpnToken, helper, listener).start();
            return null;
        }
    }

    private class MydlinkInfoListener implements DcpController.MydlinkCallback
    {
        /**
         * An error or a timeout while fetching number info ends the attempt the same way: progress
         * is dismissed, the scan is stopped and wrongPasswordDialog is shown only while the
         * fragment is resumed. Success goes on to the live view.
         */
        @Override
        public void onAccessMydlinkInfoError() {
            AppLog.i(tag, "GetMydlinkInfoLisener", "onAccessMydlinkInfoError");
            dismissProgress();
            stopDcpScan();

            if (isResumed()){
                wrongPasswordDialog.show();
            }
        }

        @Override
        public void onAccessMydlinkInfoTimeout()
        {

            AppLog.i(tag, "GetMydlinkInfoLisener", "onAccessMydlinkInfoTimeout");
            dismissProgress();
            stopDcpScan();

            if (isResumed()){
                wrongPasswordDialog.show();
            }
        }

        @Override
        public void onAccessMydlinkInfoSuccess()
        {
            onPasswordCheckDone();
        }
    }
}
