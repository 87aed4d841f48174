/*
 * Abstract base for wizard steps with a bottom bar. onCreateView reads the wizard settings and
 * data from the host activity, prepares the shared logger and builds a fixed set of reusable
 * dialogs. It then inflates the subclass's content layout into the parent's content container,
 * sizing it by a layout weight. Subclasses supply the content layout id and whether the weighted
 * layout applies, and they edit and return the single title-bar and bottom-bar config objects. The
 * screen stays on between resume and pause, and the setup-flow flag in the data manager is set on
 * view creation and cleared in onDestroy.
 */
package app.wizard;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import app.dialog.CustomDialog;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.AppLog;

public abstract class BaseWizardFragment extends BottomBarFragment
{
    final String logTag = "Wizard_BaseEx";
    protected CustomDialog cancelSetupDialog;
    protected CustomDialog networkDialog;
    protected CustomDialog dcpScanDialog;
    protected CustomDialog apNotConnectedDialog;
    protected CustomDialog apRetryDialog;
    protected CustomDialog deviceConnectedDialog;
    protected CustomDialog deviceListDialog;
    protected CustomDialog permissionDialog;
    protected CustomDialog locationDialog;
    protected CustomDialog exitConfirmDialog;
    protected CustomDialog backConfirmDialog;
    public SetupLogger connectionManager;
    private View contentView;
    protected int stepIndex;
    int wifiPollCount = 4;
    int wifiPollInterval = 5;
    protected boolean isDualLens = false;
    protected boolean isSimplified = false;
    /**
     * Each config is created once and reused, so subclasses change fields on the same object and
     * return it from their create hooks.
     */
    private FragmentBase.ToolbarConfig titleBarConfig = new FragmentBase.ToolbarConfig();
    private BottomBarFragment.BottomBarConfig bottomBarConfig = new BottomBarFragment.BottomBarConfig();
    private View baseView;
    protected final int shortTimeoutMs = 15000;
    protected final int longTimeoutMs = 30000;
    protected int pendingStep = 0;

    /**
     * Builds every dialog on each view creation, before the parent view is inflated, so later
     * button handlers can show them. Each listener refers back to its own field to cancel its
     * dialog; this works because the field is assigned before any click can reach the listener.
     */
    private void createDialogs()
    {
        HostActivity activity;
        try
        {
            // If the activity is not a HostActivity, the cast throws, the error is logged and no
            // dialog is built. That is why subclass code checks a dialog for null before calling
            // show().
            activity = (HostActivity) getActivity();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLog.logStageA(logTag, "initListener", e.getMessage());
            return;
        }
        // A single-button notice that closes only when the clicked view's tag equals TAG_ID_1702;
        // clicks carrying other tags leave it open. Each listener below unboxes the tag, so
        // clicked views must carry an Integer tag.
        cancelSetupDialog = DeviceUtils.sendSimpleRequest(activity, getString(ResIds.setupDialogTitle),
                getString(ResIds.cancelSetupMessage), getString(ResIds.cancelSetupButton),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View view)
                    {
                        if ((Integer) view.getTag() == CustomDialog.TAG_ID_1702)
                        {
                            cancelSetupDialog.cancel();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton button, boolean isChecked)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id)
                    {
                    }
                });

        // A two-button dialog. Any click closes it first; then TAG_ID_1701 opens the AP input step
        // and TAG_ID_1700 only shows a reconnect toast. A tag matching neither just closes it.
        apNotConnectedDialog = DeviceUtils.sendAuthRequest(activity,
                getString(ResIds.apNotConnectedTitle), getString(ResIds.wifiConnectMessage),
                getString(ResIds.apInputButton), getString(ResIds.apNotConnectedButton),
                new CustomDialog.DialogActionListener() {
                    public void onViewClick(View view)
                    {
                        // Cancelling before branching dismisses the dialog before a new fragment
                        // is opened over it.
                        apNotConnectedDialog.cancel();
                        if ((Integer) view.getTag() == CustomDialog.TAG_ID_1701)
                        {
                            openFragment(new ApInputFragment(), "Wizard_ApInput");
                        }
                        else if ((Integer) view.getTag() == CustomDialog.TAG_ID_1700)
                        {
                            Toast.makeText(getActivity().getBaseContext(),
                                    "do connect mobile and camera ssid again", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton button, boolean isChecked)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id)
                    {
                    }
                });

        // Handles clicks the same way as apNotConnectedDialog and differs only in its title and
        // second button text.
        apRetryDialog = DeviceUtils.sendAuthRequest(activity, getString(ResIds.wifiSetupTitle),
                getString(ResIds.wifiConnectMessage), getString(ResIds.apInputButton),
                getString(ResIds.apRetryButton), new CustomDialog.DialogActionListener() {
                    public void onViewClick(View view)
                    {
                        apRetryDialog.cancel();
                        if ((Integer) view.getTag() == CustomDialog.TAG_ID_1701)
                        {
                            openFragment(new ApInputFragment(), "Wizard_ApInput");
                        }
                        else if ((Integer) view.getTag() == CustomDialog.TAG_ID_1700)
                        {
                            Toast.makeText(getActivity().getBaseContext(),
                                    "do connect mobile and camera ssid again", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton button, boolean isChecked)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id)
                    {
                    }
                });

        // Any click closes it, and only a TAG_ID_1700 click adds the rescan toast.
        deviceConnectedDialog = DeviceUtils.sendAuthRequest(activity, getString(ResIds.wifiSetupTitle),
                getString(ResIds.wifiConnectMessage), getString(ResIds.deviceConnectedLeftButton),
                getString(ResIds.deviceConnectedRightButton),
                new CustomDialog.DialogActionListener() {
                    public void onViewClick(View view)
                    {
                        deviceConnectedDialog.cancel();
                        if ((Integer) view.getTag() != CustomDialog.TAG_ID_1701
                                && (Integer) view.getTag() == CustomDialog.TAG_ID_1700)
                        {
                            Toast.makeText(getActivity().getBaseContext(), "dcp scan again",
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton button, boolean isChecked)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id)
                    {
                    }
                });

        // Any click closes it, and only a TAG_ID_1700 click goes on to onWifiSetupSuccess.
        // Subclasses can override that method to change where a successful setup leads.
        dcpScanDialog = DeviceUtils.sendAuthRequest(activity, getString(ResIds.wifiSetupTitle),
                getString(ResIds.wifiConnectMessage), getString(ResIds.dcpScanLeftButton),
                getString(ResIds.dcpScanRightButton),
                new CustomDialog.DialogActionListener() {
                    public void onViewClick(View view)
                    {
                        dcpScanDialog.cancel();
                        if ((Integer) view.getTag() != CustomDialog.TAG_ID_1701
                                && (Integer) view.getTag() == CustomDialog.TAG_ID_1700)
                        {
                            onWifiSetupSuccess();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton button, boolean isChecked)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id)
                    {
                    }
                });

        // Any click closes it and stores null under the WizardDeviceList key through setHostData.
        deviceListDialog = DeviceUtils.sendSimpleRequest(activity, getString(ResIds.noticeTitle),
                getString(ResIds.deviceListMessage), getString(ResIds.deviceListButton),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View view)
                    {
                        deviceListDialog.cancel();
                        setHostData("WizardDeviceList", null);
                    }

                    @Override
                    public void onCheckedChange(CompoundButton button, boolean isChecked)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id)
                    {
                    }
                });

        // The permission and location notices only close when clicked; the step that showed them
        // decides what happens next.
        permissionDialog = DeviceUtils.sendSimpleRequest(activity, getString(ResIds.noticeTitle),
                getString(ResIds.permissionMessage), getString(ResIds.permissionButton),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View view)
                    {
                        permissionDialog.cancel();
                    }

                    @Override
                    public void onCheckedChange(CompoundButton button, boolean isChecked)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id)
                    {
                    }
                });

        locationDialog = DeviceUtils.sendSimpleRequest(activity, getString(ResIds.noticeTitle),
                getString(ResIds.locationMessage), getString(ResIds.locationButton),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View view)
                    {
                        locationDialog.cancel();
                    }

                    @Override
                    public void onCheckedChange(CompoundButton button, boolean isChecked)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id)
                    {
                    }
                });

        // Built by the host activity rather than DeviceUtils, with false passed as the last
        // argument. Its listener tests the view id, not the tag, so only the cancelButton view
        // closes it and other buttons leave it open.
        exitConfirmDialog = ((HostActivity) getActivity()).createConfirmDialog(getString(ResIds.setupDialogTitle),
                getString(ResIds.exitConfirmMessage), getString(ResIds.exitConfirmButton),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View view)
                    {
                        if (view.getId() == ViewIds.cancelButton)
                        {
                            exitConfirmDialog.cancel();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton button, boolean isChecked)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id)
                    {
                    }
                }, false);

        // Behaves like exitConfirmDialog, but shows the back-confirm message and button text.
        backConfirmDialog = ((HostActivity) getActivity()).createConfirmDialog(getString(ResIds.setupDialogTitle),
                getString(ResIds.backConfirmMessage), getString(ResIds.backConfirmButton),
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View view)
                    {
                        if (view.getId() == ViewIds.cancelButton)
                        {
                            backConfirmDialog.cancel();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton button, boolean isChecked)
                    {
                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id)
                    {
                    }
                }, false);
    }

    /**
     * Adds or clears the keep-screen-on window flag. Exceptions, such as a null activity after
     * detach, are printed and ignored so lifecycle calls continue.
     */
    private void setKeepScreenOn(boolean keepOn)
    {
        try
        {
            if (keepOn)
            {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                getActivity().getWindow()
                        .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId()
    {
        // isSimplified starts false and this class never changes it, so a subclass gets the
        // simplified layout only by setting it before the parent view is created.
        if (!isSimplified)
        {
            return LayoutIds.baseWizard;
        }
        return LayoutIds.baseWizardSimplified;
    }

    /**
     * The subclass opts in to the 0.7 content weight here. The opt-in only takes effect when
     * isDualLens is true, which onCreateView copies from the settings' enabled flag.
     */
    protected abstract boolean isWeightedLayoutEnabled();

    private boolean useWeightedLayout()
    {
        return isDualLens && isWeightedLayoutEnabled();
    }

    /**
     * onCreateView inflates this layout into the content container, so it must be a valid layout
     * id.
     */
    protected abstract int getContentLayoutId();

    @Override
    protected void onLeftButtonClick()
    {

    }

    @Override
    protected void onRightButtonClick()
    {

    }

    @Override
    protected void onLeftButtonClick2()
    {

    }

    @Override
    protected void onRightButtonClick2()
    {

    }

    @Override
    protected void onOkClick()
    {

    }

    /**
     * Returns the shared config object unchanged; subclasses fill it in through getBottomBarConfig
     * before returning it, as the Bluetooth step does.
     */
    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig()
    {
        return bottomBarConfig;
    }

    @Override
    protected boolean isTopBarVisible()
    {
        return false;
    }

    /**
     * The default success path, reached from dcpScanDialog, shows a short toast and opens the
     * no-baby-cam step.
     */
    protected void onWifiSetupSuccess()
    {
        Toast.makeText(this.getActivity(), "device 2 wifi success", Toast.LENGTH_SHORT)
                .show();
        openFragment(new NoBabyCamFragment(), "Wizard_NoBabyCamView");
    }

    public FragmentBase.ToolbarConfig getTitleBarConfig()
    {
        return this.titleBarConfig;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        WizardConfig.Settings2 productState = DeviceUtils
                .getWizardSettings((HostActivity) getActivity());
        // When no settings are stored, isDualLens keeps its false default. It must be set before
        // useWeightedLayout is checked further down.
        if (productState != null)
        {
            isDualLens = productState.enabled;
        }
        WizardConfig wizardData = DeviceUtils.getWizardData((HostActivity) getActivity());
        this.connectionManager = SetupLogger.getInstance(getActivity(),
                wizardData.getClient(), wizardData.getProductType());
        this.connectionManager.init(getActivity(), wizardData.getClient(),
                wizardData.getProductType());
        // Dialogs are built before the parent view, so they exist even if the parent returns no
        // view.
        this.createDialogs();
        this.baseView = super.onCreateView(inflater, container, savedInstanceState);
        // With a null parent view, content inflation, the setup-flow flag and keep-screen-on are
        // all skipped. onDestroy still writes false and clears the flag later.
        if (this.baseView == null)
        {
            return null;
        }
        // The base layout must hold contentLayout inside a LinearLayout, or the cast fails. Weight
        // is relative to weighted siblings: next to a sibling of weight 0.3, a weight of 0.7 gives
        // a 70/30 split, while 1.0 would give about 77/23.
        LinearLayout contentLayout = baseView.findViewById(ViewIds.contentLayout);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentLayout
                .getLayoutParams();
        if (useWeightedLayout())
        {
            layoutParams.weight = 0.7F;
        }
        else
        {
            layoutParams.weight = 1.0F;
        }
        contentLayout.setLayoutParams(layoutParams);
        FrameLayout contentContainer = baseView.findViewById(ViewIds.contentContainer);
        // Inflating with attachToRoot false gives the content view the container's layout params
        // without attaching it, so the explicit addView below adds it exactly once.
        this.contentView = LayoutInflater.from(this.getActivity())
                .inflate(getContentLayoutId(), contentContainer, false);
        if (!isSimplified)
        {
            // Color 0 is fully transparent, so in the full layout the base view's background shows
            // through behind the content.
            this.contentView.setBackgroundColor(0);
        }
        contentContainer.addView(this.contentView);
        // Set only after a view exists; onDestroy resets it to false.
        this.getDataManager().put("id_isSetupFlow", true);
        this.setKeepScreenOn(true);
        return this.baseView;
    }

    @Override
    public void onDestroy()
    {
        // The flag and the window flag are reset before the parent tears down, while the activity
        // is still reachable.
        this.getDataManager().put("id_isSetupFlow", false);
        this.setKeepScreenOn(false);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Pause and resume toggle the flag so the screen stays on only while this step is in
        // front.
        this.setKeepScreenOn(false);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        this.setKeepScreenOn(true);
        super.onResume();
    }

    public BottomBarFragment.BottomBarConfig getBottomBarConfig()
    {
        return this.bottomBarConfig;
    }

    /**
     * The base class stores stepIndex for subclasses but never reads it itself.
     */
    protected int getStepIndex()
    {
        return this.stepIndex;
    }

    public ConnectivityManager getConnectivityManager()
    {
        // Looks up the connectivity service by its string name through the application context, so
        // an attached activity is required.
        return (ConnectivityManager) this.getActivity().getApplicationContext()
                .getSystemService("connectivity");
    }

    protected void setStepIndex(int stepIndex)
    {
        this.stepIndex = stepIndex;
    }

    protected void setConnectionState(int state)
    {
        // connectionManager is only set in onCreateView, so calls made before the view is created
        // are silently dropped.
        if (this.connectionManager != null)
        {
            this.connectionManager.logPowerState(state);
        }
    }
}
