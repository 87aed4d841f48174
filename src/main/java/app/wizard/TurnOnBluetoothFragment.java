/*
 * A wizard step that asks the user to turn on Bluetooth before the device setup continues. On view
 * creation it reads the operation mode, QR code settings and selected device passed in by earlier
 * steps, and logs power state 21. Pressing OK checks the Bluetooth adapter and location services,
 * then opens the QR code Wi-Fi step or the BLE wizard step, shows the location dialog, or asks the
 * system to enable Bluetooth. onTimeout shows the inherited permission dialog.
 */
package app.wizard;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import app.dialog.DialogFactory;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.log.AppLog;
import app.analytics.AnalyticsHelper;

public class TurnOnBluetoothFragment extends BaseWizardFragment implements DialogFactory.TimeoutCallback
{
    private final String logTag = "Wizard_BLE_TurnOnBT";
    /**
     * Stays "manual" unless an OP_MODE value is passed in, and only the value "qrcode" leads to
     * the QR code route.
     */
    private String operationMode = "manual";
    private QrcSetupData.QrCodeData qrCodeSettings;
    private QrcSetupData.DeviceSelectData selectedDevice = null;
    private View rootView;

    @Override
    protected boolean isWeightedLayoutEnabled()
    {
        // Opts in to the narrower 0.7 content weight, which the base class applies only when
        // isDualLens is true.
        return true;
    }

    @Override
    public void onTimeout()
    {
        // The dialog is null when the base class could not build its dialogs, so it is checked
        // before use.
        if (this.permissionDialog != null)
        {
            this.permissionDialog.show();
        }
    }

    @Override
    protected int getContentLayoutId()
    {
        return LayoutIds.turnOnBluetooth;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base class creates the logger and dialogs first, so connectionManager is ready for
        // the log call below.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.readArguments();
        this.connectionManager.logPowerState(21);
        return this.rootView;
    }

    private void readArguments()
    {
        // Each value is used only when present, and the two object values also only when they have
        // the expected type; otherwise the field keeps its default.
        String opMode = (String) getData("OP_MODE");
        if (opMode != null)
        {
            operationMode = opMode;
        }
        Object qrData = getData("QRCODE_SETTINGS");
        if (qrData != null && qrData instanceof QrcSetupData.QrCodeData)
        {
            qrCodeSettings = (QrcSetupData.QrCodeData) qrData;
        }
        Object deviceData = getData("SelectDeviceData");
        if (deviceData != null && deviceData instanceof QrcSetupData.DeviceSelectData)
        {
            selectedDevice = (QrcSetupData.DeviceSelectData) deviceData;
        }
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig()
    {
        // Writes the title into the shared config each time the parent requests it, then returns
        // that same object.
        this.getTitleBarConfig().title = this.getResources().getString(ResIds.turnOnBluetoothTitle);
        return this.getTitleBarConfig();
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig()
    {
        // Shows only the OK button, so onOkClick is this step's single action.
        this.getBottomBarConfig().mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
        this.getBottomBarConfig().okText = this.getResources().getString(ResIds.turnOnBluetoothOk);
        return this.getBottomBarConfig();
    }

    @Override
    protected void onOkClick()
    {
        boolean isBluetoothEnabled = false;
        String navigateTo = "";
        // A null default adapter means the device has no Bluetooth; the step then only logs and
        // stays where it is.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // device has no Bluetooth
        if (adapter == null)
        {
            this.connectionManager.log("NOT_SUPPORT_BT");
            AppLog.logStageA(this.logTag, "onBottomBarOKButtonClick", "not support bt");
        }
        else if (adapter.isEnabled())
        {
            // Bluetooth being on is not enough; location services must also be enabled before the
            // step moves on.
            if (AnalyticsHelper.isLocationEnabled(this.getActivity()))
            {
                // The QR code route needs settings with content other than "" and a mode of
                // "qrcode" in any letter case. For example, mode "QRCode" with content present
                // opens SelectWifiQrcFragment, while the default "manual" falls through to the PIN
                // step.
                if (qrCodeSettings != null && !"".equals(qrCodeSettings.content) && operationMode
                        .compareToIgnoreCase("qrcode") == 0)
                {
                    navigateTo = "Wizard_BLE_SelectWifiQRC";
                    openFragment(new SelectWifiQrcFragment(), navigateTo);
                    return;
                }
                isBluetoothEnabled = true;
                navigateTo = "Wizard_BLE_InputPIN";
            }
            else
            {
                // The location dialog may be null if dialog creation failed, in which case
                // pressing OK does nothing visible.
                if (this.locationDialog != null)
                {
                    this.locationDialog.show();
                }
                return;
            }
            // isBluetoothEnabled is always true when this point is reached; navigateTo is only the
            // tag the BLE wizard fragment is opened under.
            if (isBluetoothEnabled)
            {
                openFragment(new BleWizardFragment(), navigateTo);
            }
        }
        else
        {
            // The system enable request is started without waiting for a result, so after enabling
            // Bluetooth the user must press OK again to continue.
            Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            startActivity(enableBtIntent);
        }
    }

}
