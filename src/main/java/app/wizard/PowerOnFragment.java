/*
 * Wizard page that shows how to power the selected device and then routes to its setup path.
 * onCreateView reads OP_MODE and the SelectDeviceData stored by earlier pages, then picks a
 * product image and text from the first power setup step. The OK button runs checkDeviceSupport,
 * which tests connection methods in a fixed order. It hands the first supported one to goToStep,
 * which opens the matching page.
 */
package app.wizard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.log.TunnelSettings;

public class PowerOnFragment extends BaseWizardFragment {
    View rootView;
    ImageView productImage;
    TextView productText;
    final String pageTag = "Wizard_PowerOn";

    QrcSetupData.DeviceSelectData selectData;
    /**
     * Replaced by the OP_MODE value in onCreateView and passed to the camera's support checks.
     */
    String opMode = "manual";
    final int stepWps = 2001,  stepEthernet = 1002,  stepWifiAp = 1003,  stepPlc = 1004, stepBle = 1005;

    /**
     * For Ethernet, PLC and BLE the switch only records analytics and the setup type. The shared
     * check after it opens SetupStepFragment for those three, with the type in its arguments.
     */
    private void goToStep(int stepId)
    {
        Fragment fragment = null;
        String action = "";
        Bundle args = new Bundle();

        switch (stepId)
        {
            case stepWps:
                connectionManager.trackEvent(8);
                fragment = new WpsConnectionFragment();
                action = "Wizard_WPSConnection";
                break;
            case stepEthernet:
                connectionManager.trackEvent(10);
                args.putInt(QrcSetupData.KEY_SETUP_TYPE, 1);
                break;
            // A Wi-Fi AP camera that also supports Ethernet in this mode goes to device-type
            // selection. Otherwise stepId is rewritten to stepEthernet, so the check below opens
            // the setup step page with type 2 instead of Ethernet's 1, and without the Ethernet
            // analytics event.
            case stepWifiAp:
                if (selectData.camera.supportsEthernet(opMode)){
                    fragment = new SelectDeviceTypeFragment();
                    action = "Wizard_SelectDeviceType";
                } else {
                    setConnectionState(11);
                    args.putInt(QrcSetupData.KEY_SETUP_TYPE, 2);
                    stepId = stepEthernet;
                }
                break;
            case stepPlc:
                args.putInt(QrcSetupData.KEY_SETUP_TYPE, 3);
                break;
            case stepBle:
                args.putInt(QrcSetupData.KEY_SETUP_TYPE, 5);
                break;
            // Any other ID falls back to device-type selection.
            default:

                fragment = new SelectDeviceTypeFragment();
                action = "Wizard_SelectDeviceType";
                break;
        }

        // Runs after the switch so that the rewritten Wi-Fi AP case is caught too; for example,
        // stepPlc gives SetupStepFragment with setup type 3.
        if (stepId == stepEthernet || stepId == stepPlc || stepId == stepBle) {
            fragment = new SetupStepFragment();
            fragment.setArguments(args);
            action = "Wizard_SetupStep";
        }

        openFragment(fragment, action);
    }

    /**
     * The priority is BLE, WPS, Wi-Fi AP, Ethernet, then PLC, and the first match wins, so a
     * camera supporting both WPS and Ethernet goes to WPS. If none match, the OK click does
     * nothing. Only the WPS check ignores opMode.
     */
    private void checkDeviceSupport()
    {
        if (selectData.camera.supportsBle(opMode))
        {
            TunnelSettings.logStageA(pageTag, "checkSelectModelParam", " support BLE ");
            goToStep(stepBle);
            return;
        }

        if (selectData.camera.supportsWps())
        {
            TunnelSettings.logStageA(pageTag, "checkSelectModelParam", " support WPS ");
            goToStep(stepWps);
            return;
        }

        if (selectData.camera.supportsDirect(opMode))
        {
            TunnelSettings.logStageA(pageTag, "checkSelectModelParam", " support WiFi AP ");
            goToStep(stepWifiAp);
            return;
        }

        if (selectData.camera.supportsEthernet(opMode))
        {
            TunnelSettings.logStageA(pageTag, "checkSelectModelParam", " support Ethernet ");
            goToStep(stepEthernet);
            return;
        }

        if (selectData.camera.supportsPlc(opMode))
        {
            TunnelSettings.logStageA(pageTag, "checkSelectModelParam", " support PLC ");
            goToStep(stepPlc);
            return;
        }
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        getTitleBarConfig().title = getResources().getString(ResIds.powerOnTitle);
        return getTitleBarConfig();
    }

    @Override
    public BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        getBottomBarConfig().mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
        getBottomBarConfig().okText = getResources().getString(ResIds.powerOnOkText);
        return getBottomBarConfig();
    }

    @Override
    protected void onOkClick() {
        checkDeviceSupport();
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.layoutPowerOn;
    }

    @Override
    protected boolean isWeightedLayoutEnabled() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the base view is created.
        wifiPollCount = 7;
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        productImage = (ImageView)rootView.findViewById(ViewIds.productImageView);
        productText = (TextView)rootView.findViewById(ViewIds.productTextView);

        // OP_MODE keeps the manual default when it is missing.
        Object data = getData("OP_MODE");
        if (data != null)
            opMode = (String)data;

        //load data
        data = getData("SelectDeviceData");
        // Without stored device data an empty DeviceSelectData is used, so the image lookup below
        // may fail and fall into the catch.
        if (data != null && data instanceof QrcSetupData.DeviceSelectData)
            selectData = (QrcSetupData.DeviceSelectData) data;
        else
            selectData = new QrcSetupData.DeviceSelectData();


        try {
            // Only the first entry of the power step list picks the artwork. A missing camera, key
            // or entry throws and is caught below, leaving both views unchanged.
            ArrayList<String> typeList = (ArrayList<String>) selectData.camera.setupSteps.get("power");
            String powerType = typeList.get(0);
            // Defaults used when the power type matches none of the names below.
            int resId = ImageRes.defaultDevice;
            int textId = ResIds.powerDefaultText;

            // Matching uses contains, so the first name found anywhere in the value wins;
            // poe_bullet_v2 picks poeBullet.
            if (powerType.contains("poe_bullet")) {
                resId = ImageRes.poeBullet;
                textId = ResIds.poeBulletText;
            } else if (powerType.contains("poe_cube")) {
                resId = ImageRes.poeCube;
                textId = ResIds.poeCubeText;
            } else if (powerType.contains("poe_dome")) {
                resId = ImageRes.poeDome;
                textId = ResIds.poeDomeText;
            } else if (powerType.contains("power_bullet")) {
                resId = ImageRes.powerBullet;
                textId = ResIds.powerBulletText;
            } else if (powerType.contains("power_cube")) {
                resId = ImageRes.powerCube;
                textId = ResIds.powerCubeText;
            } else if (powerType.contains("power_dome")) {
                resId = ImageRes.powerDome;
                textId = ResIds.powerDomeText;
            } else if (powerType.contains("power_sopher")) {
                resId = ImageRes.powerSopher;
                textId = ResIds.powerSopherText;
            }
            else if (powerType.contains("power_cylinder")) {
                resId = ImageRes.powerCylinder;
                textId = ResIds.powerCubeText;
            }
            else if (powerType.contains("power_telescope")) {
                resId = ImageRes.powerTelescope;
                textId = ResIds.powerCubeText;
            }
            else if (powerType.contains("power_lollipop")) {
                resId = ImageRes.powerLollipop;
                textId = ResIds.powerCubeText;
            }
            else if (powerType.contains("power_powderbox")) {
                resId = ImageRes.powerPowderbox;
                textId = ResIds.powerCubeText;
            }

            productImage.setImageResource(resId);
            productText.setText(textId);

        } catch (Exception e)
        {
            e.printStackTrace();
            TunnelSettings.logStageA(pageTag, "onCreateView", e.getMessage());
        }


        return rootView;
    }
}
