/*
 * A wizard screen whose two bottom buttons choose the next setup screen from the selected camera's
 * capabilities under the current operation mode. Both buttons act only while Wi-Fi is connected
 * with an IP address, and otherwise show exitConfirmDialog when it exists. The left button runs
 * resolveStep and the right one goes to step 2001. onCreateView reads "OP_MODE", the wizard config
 * and "SelectDeviceData" from shared data, falling back to "manual" and new empty objects.
 */
package app.wizard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.wifi.WifiUtil;

public class WpsConnectionFragment extends BaseWizardFragment {
    final String pageName = "Wizard_WPSConnection";
    /**
     * Step codes handed to showStep; showStep and resolveStep use the same numbers as literals.
     */
    final int stepRetry = 1002;
    final int stepSelectType = 1003;
    final int stepSetupNext = 1004;
    final int stepUnsupported = 2001;
    View rootView;
    ImageView logoView;
    /**
     * Operation mode passed to every capability check; it stays "manual" when no "OP_MODE" is
     * stored.
     */
    String opMode = "manual";
    WizardConfig wizardConfig;
    QrcSetupData.DeviceSelectData selectDeviceData;

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        getTitleBarConfig().title = getResources().getString(ResIds.titleTextId);
        return getTitleBarConfig();
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        getBottomBarConfig().mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
        getBottomBarConfig().leftText = getResources().getString(ResIds.cancelButtonId);
        getBottomBarConfig().rightText = getResources().getString(ResIds.unableToSeePluginButtonId);
        return getBottomBarConfig();
    }

    @Override
    protected boolean isWeightedLayoutEnabled() {
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.wpsConnection;
    }

    @Override
    protected void onLeftButtonClick2() {
        if (WifiUtil.isWifiConnectedWithIp(getActivity())) {
            resolveStep();
        } else {
            if (exitConfirmDialog != null) {
                exitConfirmDialog.show();
            }
        }
    }

    @Override
    protected void onRightButtonClick2() {
        if (WifiUtil.isWifiConnectedWithIp(getActivity())) {
            showStep(2001);
        } else {
            if (exitConfirmDialog != null) {
                exitConfirmDialog.show();
            }
        }
    }

    /**
     * Ethernet with direct goes to 1003, and Ethernet alone to 1002. Without Ethernet, PLC goes to
     * 1004 and direct to 1003. A camera with none of these opens nothing.
     */
    private void resolveStep() {
        if (selectDeviceData.camera.supportsEthernet(opMode)) {
            if (selectDeviceData.camera.supportsDirect(opMode)) {
                showStep(1003);
            } else {
                showStep(1002);
            }
        } else if (selectDeviceData.camera.supportsPlc(opMode)) {
            showStep(1004);
        } else if (selectDeviceData.camera.supportsDirect(opMode)) {
            showStep(1003);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        wifiPollCount = 8;
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        logoView = (ImageView) rootView.findViewById(ViewIds.logoImage);
        Object mode = getData("OP_MODE");
        if (mode != null) {
            opMode = (String) mode;
        }
        // An already loaded config with cameras is kept; otherwise the stored one is used, or a
        // new empty config when none is stored.
        if (wizardConfig == null || wizardConfig.cameras == null) {
            Object lib = getData("WizardLIBDataDef");
            if (lib != null && lib instanceof WizardConfig) {
                wizardConfig = (WizardConfig) lib;
            }
            if (wizardConfig == null) {
                wizardConfig = new WizardConfig();
            }
        }
        Object selectData = getData("SelectDeviceData");
        // Missing or wrongly typed selection data is replaced by a new DeviceSelectData.
        if (selectData == null || !(selectData instanceof QrcSetupData.DeviceSelectData)) {
            selectDeviceData = new QrcSetupData.DeviceSelectData();
        } else {
            selectDeviceData = (QrcSetupData.DeviceSelectData) selectData;
        }
        return rootView;
    }

    /**
     * 2001 tracks 9 and opens setup step 4, 1002 tracks 10 and opens step 1, and 1004 opens step 3
     * without tracking.
     */
    private void showStep(int setupStep) {
        Fragment targetFragment = null;
        String fragTag = "";
        Bundle args = new Bundle();
        switch (setupStep) {
            case 2001:
                connectionManager.trackStep(9);
                args.putInt(QrcSetupData.stepKey, 4);
                break;
            case 1002:
                connectionManager.trackStep(10);
                args.putInt(QrcSetupData.stepKey, 1);
                break;
            case 1003:
                // Only with Ethernet support does 1003 open the device-type screen; without it,
                // 1003 tracks 11, sets step 2 and becomes 1002.
                if (selectDeviceData.camera.supportsEthernet(opMode)) {
                    targetFragment = new SelectDeviceTypeFragment();
                    fragTag = "Wizard_SelectDeviceType";
                    break;
                } else {
                    connectionManager.trackStep(11);
                    args.putInt(QrcSetupData.stepKey, 2);
                    setupStep = 1002;
                }
                break;
            case 1004:
                args.putInt(QrcSetupData.stepKey, 3);
                break;
            default:
                targetFragment = new SelectDeviceTypeFragment();
                fragTag = "Wizard_SelectDeviceType";
                break;
        }
        // Every code that did not stay 1003 ends in a SetupStepFragment carrying the args built
        // above.
        if (setupStep != 1003) {
            targetFragment = new SetupStepFragment();
            targetFragment.setArguments(args);
            fragTag = "Wizard_SetupStep";
        }
        openFragment(targetFragment, fragTag);
    }
}
