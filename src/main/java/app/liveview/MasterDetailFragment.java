/*
 * Hosts the app's master/detail layout on top of the base app.host.MasterDetailFragment. It picks
 * a remote or a local device list as the master pane and routes string events from child fragments
 * to new detail screens. onCreateView settles the remoteMode flag from the fragment arguments or
 * from the session's connection mode, and createMasterFragment reads that flag. onFragmentData
 * dispatches first on the sending fragment's type and then on the event string, and most branches
 * pop back to this fragment before showing the next detail. The last local and remote fragments
 * that reported are kept for the two getters.
 */
package app.liveview;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.drarano.mydlink.R;

import account.AboutChinaFragment;
import account.AboutFragment;
import account.AboutMobileComFragment;
import account.DeviceListFragment;
import account.MenuFragment;
import account.MyAppsFragment;
import account.MyProfileFragment;
import account.NewsFragment;
import account.NotificationFragment;
import account.SavedNewsListFragment;
import account.SettingsFragment;
import account.WebPageFragment;
import app.camera.ui.CameraLoginFragment;
import app.device.CameraData;

import app.log.AppLog;
import app.nvr.NvrConstants;
import app.nvr.SessionState;
import app.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class MasterDetailFragment extends app.host.MasterDetailFragment {
    private final String logTag = "FgmtMasterDetailEx";
    /**
     * Last LocalDeviceFragment that sent an event through onFragmentData, replaced on each such
     * event; null until one does, and likewise for remoteFragment below.
     */
    LocalDeviceFragment localFragment;
    RemoteDeviceFragment remoteFragment;
    /**
     * True selects RemoteDeviceFragment as the master pane; it starts true, is rewritten in
     * onCreateView and is cleared when the remote list reports key_getDeviceListFail.
     */
    boolean remoteMode = true;
    /**
     * Arguments for the most recent WebPageFragment; each web branch makes a new Bundle whose
     * WebKey value names the page content.
     */
    private Bundle webBundle;

    @Override
    protected String getDefaultTag() {
        return "FgmtStart";
    }

    @Override
    protected Fragment createMasterFragment() {
        // Reads remoteMode, so the flag must be settled before the master pane is built; after
        // key_getDeviceListFail a later call yields the local list.
        return this.remoteMode ? new RemoteDeviceFragment() : new LocalDeviceFragment();
    }

    @Override
    protected View createTopView() {
        return null;
    }

    @Override
    protected View createSidebarView() {
        return null;
    }

    @Override
    protected List createDetailTags() {
        ArrayList<String> str = new ArrayList<>();
        str.add("FgmtLocalDevice");
        str.add("FgmtRemoteDevice");
        str.add("MenuList");
        return str;
    }

    @Override
    protected List createMasterTags() {
        ArrayList<String> str = new ArrayList<>();
        str.add("CamMenu");
        str.add("CamSettings");
        str.add("CamSoundDetection");
        str.add("CamMotionDetection");
        str.add("CamTempDetection");
        str.add("CamSoundDetectLevel");
        str.add("CamMotionActiveArea");
        str.add("CamTemperature");
        str.add("CamTimezone");
        str.add("CamWiFiWarning");
        str.add("CamWiFiSetting");
        str.add("CamWifiManual");
        str.add("CamWifiReminding");
        str.add("CamMultiviewPager");
        str.add("CamFirmware");
        str.add("CamRemoveDevice");
        str.add("CamChangePassword");
        str.add("PlaybackMainpage");
        str.add("PlaybackMainpageLand");
        str.add("PlaybackTimeList");
        str.add("PlaybackClipList");
        str.add("PlaybackVideopage");
        str.add("PlaybackSetting");
        str.add("NvrLoginFgmt");
        str.add("NvrListFgmt");
        str.add("CamLiveview");
        str.add("RTStatusFgmt");
        str.add("RTWanFgmt");
        str.add("RTLanFgmt");
        str.add("RTListFgmt");
        str.add("RTEmailSettingFgmt");
        str.add("RTNotifySettingFgmt");
        str.add("RTStatusFgmtLand");
        str.add("RTSettingFgmtLand");
        str.add("ChangeEmail");
        str.add("ChangePassword");
        str.add("MyProfileInfo");
        str.add("SelectCountry");
        str.add("DeleteAccountDesc");
        str.add("FgmtJoinToMydlink");
        return str;
    }

    @Override
    public void onFragmentData(Fragment fragment, Object obj) {
        Fragment fragment2;
        // The event object is cast to String, so a non-String or null event throws inside the try
        // and is only logged; no screen changes.
        try {
            // Local device list events; key_changeToMenuList and key_toLandStart both lead to the
            // same start screen.
            if (fragment instanceof LocalDeviceFragment) {
                this.localFragment = (LocalDeviceFragment) fragment;
                String str = (String) obj;
                // A finished scan puts NoDeviceFragment in the detail pane.
                if (str.equals("key_dcpScanFinish")) {
                    showDetailFragment(new NoDeviceFragment(), "FgmtNoDevice");
                } else if (str.equals("key_gotoLogin")) {
                    // Login is opened with its own animation set rather than as a detail screen.
                    openFragmentAnimated(new LoginLandFragment(), "FgmtLoginLand", R.anim.anim_7f010025, R.anim.anim_7f010026, R.anim.anim_7f01001f, R.anim.anim_7f010020);
                } else if (str.equals("key_changeToMenuList")) {
                    popBackStackToThis();
                    // The same fragment and tag as createDefaultFragment, so the pane returns to
                    // its default start screen.
                    replaceDetail(new StartFragment(2131756056), false, "FgmtStart");
                } else if (str.equals("key_toLandStart")) {
                    popBackStackToThis();
                    replaceDetail(new StartFragment(2131756056), false, "FgmtStart");
                } else if (str.equals("key_showCamView")) {
                    // With no selected camera nothing happens, not even the back-stack pop;
                    // otherwise the new LiveviewFragment is registered with SessionManager before
                    // it is shown.
                    CameraData camera = SessionManager.getSelectedCamera();
                    if (camera != null) {
                        LiveviewFragment liveviewFragment = new LiveviewFragment(camera);
                        SessionManager.setLiveviewFragment(liveviewFragment);
                        popBackStackToThis();
                        showDetailFragment(liveviewFragment, "CamLiveview");
                    }
                } else if (str.equals("key_toJoinAccount")) {
                    popBackStackToThis();
                    showDetailFragment(new JoinMydlinkFragment(), "FgmtJoinToMydlink");
                } else if (str.equals("key_clearDetailBackStack")) {
                    popBackStackToThis();
                }
            } else if (fragment instanceof RemoteDeviceFragment) {
                this.remoteFragment = (RemoteDeviceFragment) fragment;
                String str2 = (String) obj;
                // A failed device-list fetch opens login and clears remoteMode, so the next master
                // pane built is LocalDeviceFragment.
                if (str2.equals("key_getDeviceListFail")) {
                    openFragmentAnimated(new LoginLandFragment(), "FgmtLoginLand", R.anim.anim_7f010025, R.anim.anim_7f010026, R.anim.anim_7f01001f, R.anim.anim_7f010020);
                    this.remoteMode = false;
                } else if (str2.equals("key_showCamView")) {
                    CameraData camera2 = SessionManager.getSelectedCamera();
                    if (camera2 != null) {
                        LiveviewFragment liveviewFragment2 = new LiveviewFragment(camera2);
                        SessionManager.setLiveviewFragment(liveviewFragment2);
                        popBackStackToThis();
                        showDetailFragment(liveviewFragment2, "CamLiveview");
                    }
                } else if (str2.equals("key_showCamFirmware")) {
                    CameraData camera3 = SessionManager.getSelectedCamera();
                    if (camera3 != null) {
                        FirmwareFragment firmwareFragment = new FirmwareFragment(camera3);
                        popBackStackToThis();
                        showDetailFragment(firmwareFragment, "CamFirmware");
                    }
                } else if (str2.equals("key_changeToMenuList")) {
                    popBackStackToThis();
                    replaceDetail(new StartFragment(2131756056), false, "FgmtStart");
                } else if (str2.equals("key_toLandStart")) {
                    popBackStackToThis();
                    replaceDetail(new StartFragment(2131756056), false, "FgmtStart");
                } else if (str2.equals("key_showNVRView")) {
                    // The selected NVR session is stored with setData under
                    // NvrConstants.infoDataKey before CameraLoginFragment is shown as
                    // NvrLoginFgmt; with no NVR selected nothing changes.
                    SessionState nvrSession = SessionManager.getSelectedNvr();
                    if (nvrSession != null) {
                        setData(NvrConstants.infoDataKey, nvrSession);
                        fragment2 = new CameraLoginFragment();
                        popBackStackToThis();
                        showDetailFragment(fragment2, "NvrLoginFgmt");
                    }
                } else if (str2.equals("key_clearDetailBackStack")) {
                    popBackStackToThis();
                } else if (str2.equals("key_toCommingSoon")) {
                    popBackStackToThis();
                    this.webBundle = new Bundle();
                    this.webBundle.putString("WebKey", "WebCommingSoon");
                    fragment2 = new WebPageFragment();
                    fragment2.setArguments(this.webBundle);
                    showDetailFragment(fragment2, "WebPage");
                }
            } else if (fragment instanceof MenuFragment) {
                String str3 = (String) obj;
                if (str3.equals("key_toLocalDevice") || str3.equals("key_toRemoteDevice")) {
                    popBackStackToThis();
                    replaceDetail(new StartFragment(2131756056), false, "FgmtStart");
                } else if (str3.equals("key_toMyApps")) {
                    popBackStackToThis();
                    showDetailFragment(new MyAppsFragment(), "MyApps");
                } else if (str3.equals("key_toNotification")) {
                    popBackStackToThis();
                    showDetailFragment(new NotificationFragment(), "Notification");
                } else if (str3.equals("key_toSettings")) {
                    popBackStackToThis();
                    showDetailFragment(new SettingsFragment(), "Settings");
                } else if (str3.equals("key_toNews")) {
                    popBackStackToThis();
                    showDetailFragment(new NewsFragment(), "News");
                } else if (str3.equals("key_toNewsOffers")) {
                    // Only this branch registers the sending MenuFragment with SessionManager,
                    // before the saved news list is shown.
                    SessionManager.setMenuFragment(fragment);
                    popBackStackToThis();
                    showDetailFragment(new SavedNewsListFragment(), "NewsOffers");
                } else if (str3.equals("key_toEShop")) {
                    popBackStackToThis();
                    showDetailFragment(new DeviceListFragment(), "EShop");
                } else if (str3.equals("key_toMyprofile")) {
                    popBackStackToThis();
                    showDetailFragment(new MyProfileFragment(), "MyProfile");
                } else if (str3.equals("key_toAbout")) {
                    popBackStackToThis();
                    showDetailFragment(new AboutFragment(), "About");
                } else if (str3.equals("key_toAboutChina")) {
                    popBackStackToThis();
                    showDetailFragment(new AboutChinaFragment(), "About");
                } else if (str3.equals("key_toAboutMobileCom")) {
                    popBackStackToThis();
                    showDetailFragment(new AboutMobileComFragment(), "About");
                } else if (str3.equals("key_toFeatures")) {
                    // Five menu keys build a fresh webBundle, with WebKey set to WebNewFeatures,
                    // WebHowToUse, WebFAQ, WebTermsOfUse or WebPrivacyPolicy.
                    popBackStackToThis();
                    this.webBundle = new Bundle();
                    this.webBundle.putString("WebKey", "WebNewFeatures");
                    fragment2 = new WebPageFragment();
                    fragment2.setArguments(this.webBundle);
                    showDetailFragment(fragment2, "WebPage");
                } else if (str3.equals("key_toHowtouse")) {
                    popBackStackToThis();
                    this.webBundle = new Bundle();
                    this.webBundle.putString("WebKey", "WebHowToUse");
                    fragment2 = new WebPageFragment();
                    fragment2.setArguments(this.webBundle);
                    showDetailFragment(fragment2, "WebPage");
                } else if (str3.equals("key_toFAQ")) {
                    popBackStackToThis();
                    this.webBundle = new Bundle();
                    this.webBundle.putString("WebKey", "WebFAQ");
                    fragment2 = new WebPageFragment();
                    fragment2.setArguments(this.webBundle);
                    showDetailFragment(fragment2, "WebPage");
                } else if (str3.equals("key_toTermsOfUse")) {
                    popBackStackToThis();
                    this.webBundle = new Bundle();
                    this.webBundle.putString("WebKey", "WebTermsOfUse");
                    fragment2 = new WebPageFragment();
                    fragment2.setArguments(this.webBundle);
                    showDetailFragment(fragment2, "WebPage");
                } else if (str3.equals("key_toPrivacyPolicy")) {
                    popBackStackToThis();
                    this.webBundle = new Bundle();
                    this.webBundle.putString("WebKey", "WebPrivacyPolicy");
                    fragment2 = new WebPageFragment();
                    fragment2.setArguments(this.webBundle);
                    showDetailFragment(fragment2, "WebPage");
                }
            } else if (fragment instanceof NewsFragment) {
                this.webBundle = new Bundle();
                this.webBundle.putString("WebKey", "WebNewsContent");
                fragment2 = new WebPageFragment();
                fragment2.setArguments(this.webBundle);
                showDetailFragment(fragment2, "WebPage");
            }
        } catch (Exception e) {
            AppLog.error("FgmtMasterDetailEx", "onFragmentCallback", "onFragmentCallback exception, msg=");
            AppLog.error("FgmtMasterDetailEx", "onFragmentCallback", e.getMessage());
        }
    }

    @Override
    protected Fragment createDefaultFragment() {
        return new StartFragment(2131756056);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments take priority, with id_IsRemoteMode defaulting to true. Without arguments the
        // connection mode decides: 1 gives remote, 0 gives local and any other value gives remote.
        // Example: no arguments and mode 0 set remoteMode to false, so createMasterFragment
        // returns LocalDeviceFragment.
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.remoteMode = arguments.getBoolean("id_IsRemoteMode", true);
        } else if (arguments == null) {
            if (SessionManager.getConnectionMode() == 1) {
                this.remoteMode = true;
            } else if (SessionManager.getConnectionMode() == 0) {
                this.remoteMode = false;
            } else {
                this.remoteMode = true;
            }
        }
        AppLog.info("FgmtMasterDetailEx", "onCreateView", "isRemoteMode=" + this.remoteMode);
        // The flag is fixed before the base class builds its view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public LocalDeviceFragment getLocalFragment() {
        return this.localFragment;
    }

    public RemoteDeviceFragment getRemoteFragment() {
        return this.remoteFragment;
    }

    @Override
    public void onRootBack() {
    }
}
