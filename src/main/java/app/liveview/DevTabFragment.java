/*
 * Hosts a two-tab screen where tab 0 shows local devices and tab 1 shows remote devices when
 * signed in, or a login page otherwise. Child fragments send data back through onFragmentData,
 * either a TabArgs asking for the fragment in a tab to be swapped or a String asking for the tab
 * bar to be hidden or shown. The selected tab is saved in onPause and used as the default tab when
 * the tabs are rebuilt. When the view is torn down, a stored notification flag is cleared.
 */
package app.liveview;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.TabBaseFragment;
import app.log.TunnelSettings;
import app.session.SessionManager;
import com.drarano.mydlink.lite20.R;

public class DevTabFragment extends TabBaseFragment implements FragmentBase.DataListener {
    private final String tag = "FgmtDevTab";
    /**
     * Payload a child sends to ask for a tab change: index is the tab to replace and name says
     * which fragment should appear there.
     */
    protected static class TabArgs{
        int index;
        String name;
    }
    /**
     * Set to the newest child fragment built, whether in createTabFragment or during a swap in
     * onFragmentData.
     */
    FragmentBase currentFragment = null;
    /**
     * Holds whatever replaceTabFragment returns, cast to FragmentBase.
     */
    FragmentBase pendingFragment = null;
    /**
     * Starts at 1, so the first display opens the remote/login tab until onPause records another
     * choice.
     */
    int currentTab = 1;
    protected static TabArgs newTabArgs(int index, String name){
        TabArgs tabArgs = new TabArgs();
        tabArgs.index = index;
        tabArgs.name = name;
        return tabArgs;
    }
    /**
     * Stores the flag under "notification_in_list" in the private "mydlink_fcm" preferences;
     * commit writes synchronously.
     */
    private void setNotificationInList(boolean notification) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean("notification_in_list", notification).commit();
        }
    }
    /**
     * The action depends on both the sender's type and the requested name. For example, a
     * LoginFragment sending TabArgs(1, "FragmentRemote") puts a new RemoteDeviceFragment in tab 1,
     * while "FragmentLocal" from the login page only switches to tab 0. Any pair not listed here
     * is ignored.
     */
    @Override
    public void onFragmentData(Fragment fragment, Object obj) {
        try {
            if (obj instanceof TabArgs) {
                TabArgs tabArgs = (TabArgs) obj;
                if (fragment instanceof LoginFragment) {
                    if (tabArgs.name.equals("FragmentLocal")) {
                        setTabIndex(0);
                    } else if (tabArgs.name.equals("FragmentRemote")) {
                        currentFragment = new RemoteDeviceFragment();
                        // The listener is set before the swap so the new child can report back to
                        // this host in turn.
                        currentFragment.setDataListener(this);
                        pendingFragment = (FragmentBase) replaceTabFragment(tabArgs.index, currentFragment);
                    }
                } else if (fragment instanceof LocalDeviceFragment) {
                    if (tabArgs.name.equals("FragmentNodev")) {
                        currentFragment = new NoDeviceFragment();
                        currentFragment.setDataListener(this);
                        pendingFragment = (FragmentBase) replaceTabFragment(tabArgs.index, currentFragment);
                    }
                } else if (fragment instanceof NoDeviceFragment) {
                    if (tabArgs.name.equals("FragmentLocal")) {
                        currentFragment = new LocalDeviceFragment();
                        currentFragment.setDataListener(this);
                        pendingFragment = (FragmentBase) replaceTabFragment(tabArgs.index, currentFragment);
                    }
                }
            } else if (obj instanceof String) {
                String data = (String) obj;
                if (data.equals("key_hideTabHost")) {
                    setTabWidgetVisible(false);
                } else if (data.equals("key_showTabHost")) {
                    setTabWidgetVisible(true);
                }
            }
        } catch (Exception e) {
            TunnelSettings.logStageB(tag, "onFragmentCallback", "onFragmentCallback exception, msg=");
            TunnelSettings.logStageB(tag, "onFragmentCallback", e.getMessage());
            return;
        }
    }

    public DevTabFragment() {

    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void onTabSelected(int index) {
    }

    @Override
    protected void onOkClick() {
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    public void onDestroyView() {
        // Clears the flag before the base class tears the view down.
        setNotificationInList(false);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Read before super.onPause so getDefaultTabIndex can restore this tab when the tabs are
        // rebuilt.
        currentTab = getCurrentTabIndex();
        TunnelSettings.logStageA(tag, "onPause", "getCurrentSel Page=" + currentTab);
        super.onPause();
    }

    @Override
    protected int getDefaultTabIndex() {
        return currentTab;
    }

    @Override
    protected int getTabCount() {
        return 2;
    }

    /**
     * Tab 1 is chosen at creation time from SessionManager.isSignedIn(). Every fragment built here
     * gets this host as its data listener.
     */
    @Override
    protected Fragment createTabFragment(int index) {
        switch (index) {
            case 0:
                currentFragment = new LocalDeviceFragment();
                break;
            case 1:
                if (SessionManager.isSignedIn()) {
                    currentFragment = new RemoteDeviceFragment();
                } else {
                    currentFragment = new LoginFragment();
                }
                break;
        }
        currentFragment.setDataListener(this);
        return currentFragment;
    }

    @Override
    protected View createTabIndicator(int index) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Index 0 gets the local indicator, and every other index gets the remote one.
        if (index == 0) return inflater.inflate(R.layout.tab_local, null);
        return inflater.inflate(R.layout.tab_remote, null);
    }
}
