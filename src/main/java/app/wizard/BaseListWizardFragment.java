/*
 * Sets up a list-based wizard page on top of the pull-to-refresh list fragment. When its view is
 * built, it reads the wizard settings and data from the host activity, prepares the shared setup
 * logger, and sets the setup-flow flag in the data manager; onDestroy clears the flag again. The
 * screen stays on while the fragment is resumed. The list, refresh and bar hooks do nothing or
 * return null or false, so subclasses supply what they need.
 */
package app.wizard;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import app.host.BottomBarFragment;
import app.host.PullRefreshListFragment;
import app.host.HostActivity;

public class BaseListWizardFragment extends PullRefreshListFragment {
    public SetupLogger connectionManager;
    protected WizardConfig.Settings2 deviceState;
    private View rootView;

    int wifiPollCount = 4;
    int wifiPollInterval = 5;
    protected int stepIndex;

    /**
     * Adds or clears the window's keep-screen-on flag. Any exception, such as a null activity once
     * the fragment is detached, is printed and swallowed so the lifecycle callbacks that call this
     * still run.
     */
    private void setKeepScreenOn(boolean keepOn) {
        try {
            if (keepOn) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        // While deviceState is null, as it is before onCreateView assigns it, the parent's layout
        // is used; the wizard list layout needs settings that are present and enabled.
        if (deviceState != null && deviceState.enabled) {
            return LayoutIds.baseListWizard;
        }
        return super.getLayoutId();
    }

    @Override
    protected ListAdapter createAdapter() {
        return null;
    }

    @Override
    public void onRefresh() {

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
    protected void onOkClick() {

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
    protected PullRefreshListFragment.ListPageConfig createListConfig() {
        return null;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // deviceState is read before the parent view is built, so getLayoutId can see it if the
        // parent asks for the layout id during view creation.
        this.deviceState = DeviceUtils.getWizardSettings((HostActivity) getActivity());
        WizardConfig wizardData = DeviceUtils.getWizardData((HostActivity) getActivity());
        this.connectionManager = SetupLogger.getInstance(getActivity(), wizardData.getClient(), wizardData.getProductType());
        // init runs on every view creation with the same activity, client and product type given
        // to getInstance, not only when the instance is first made.
        this.connectionManager.init(getActivity(), wizardData.getClient(), wizardData.getProductType());
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        // onDestroy writes false back under the same key.
        this.getDataManager().put("id_isSetupFlow", true);
        this.setKeepScreenOn(true);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        this.getDataManager().put("id_isSetupFlow", false);
        this.setKeepScreenOn(false);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pause and resume toggle the flag so the screen only stays on while this page is in
        // front.
        this.setKeepScreenOn(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        this.setKeepScreenOn(true);
        super.onResume();
    }

    public ConnectivityManager getConnectivityManager() {
        // Looks up the connectivity service by its string name through the application context, so
        // an attached activity is required.
        return (ConnectivityManager) this.getActivity().getApplicationContext().getSystemService("connectivity");
    }
}
