/*
 * Wizard page that starts setup from a scanned QR code or sends the user to manual model
 * selection. The right bottom button checks for a camera and then launches the scanner. The result
 * arrives in onBaseActivityResult; the fragment registers with HostActivity in onCreateView and
 * unregisters in onDestroy. A valid code is checked against the unsupported-model lists, stored
 * with OP_MODE qrcode and matched against the cameras in WizardConfig. On a match it is saved as
 * SelectDeviceData before PowerOnFragment opens. The dialogs built in showDialogs cover a missing
 * camera, a malformed code and an unmatched model.
 */
package app.wizard;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashMap;

import app.analytics.AnalyticsHelper;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.scan.ScanResult2;
import app.scan.ScannerLauncher;

public class QrcodeFragment extends BaseWizardFragment
        implements HostActivity.FragmentEventListener {
    final String pageTag = "Wizard_QrcodeReminding";

    /**
     * Loaded in onCreateView from WizardLIBDataDef, or a new empty WizardConfig when that is
     * absent.
     */
    WizardConfig wizardConfig;
    QrcSetupData.QrCodeData qrCodeData;
    /**
     * Set by findSupportedModel; null means the scanned model has no entry.
     */
    WizardConfig.CameraEntry matchedCamera;
    /**
     * Kept so onDestroy unregisters from the same activity it registered with, even if getActivity
     * no longer returns it.
     */
    private Activity attachedActivity;
    private CustomDialog mydlinkDialog, noCameraDialog, invalidQrDialog, unsupportedModelDialog;

    /**
     * The manual path marks OP_MODE as manual and opens model selection with setup type 2.
     */
    private void goManualPage() {
        TunnelSettings.logStageA(pageTag, "goManualPage", " click Manual to Wizard_SelectDeviceModel");
        connectionManager.trackEvent(6);

        // OP_MODE manual makes a later back key on the no-Wi-Fi page go to AP input instead of the
        // setup step.
        setData("OP_MODE", "manual");
        Bundle args = new Bundle();
        args.putInt(QrcSetupData.KEY_SETUP_TYPE,2);
        Fragment nextFragment = new SelectModelFragment();
        nextFragment.setArguments(args);
        openFragment(nextFragment, "Wizard_SelectDeviceModel");

    }

    /**
     * Builds the three fixed dialogs each time the view is created; if the activity cannot be cast
     * to HostActivity, none is built.
     */
    private void showDialogs() {
        HostActivity activity = null;
        try {
            activity = (HostActivity) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Its single button only closes it.
        noCameraDialog = DialogFactory.createMessageDialog(activity,
                getString(ResIds.cameraFailedTitle), "Camera failed", getString(
                        ResIds.cameraFailedButton), new CustomDialog.DialogActionListener() {

                    @Override
                    public void onViewClick(View buttonView) {
                        noCameraDialog.cancel();
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView,
                                                boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view,
                                             int position, long id) {

                    }
                });
        invalidQrDialog = DialogFactory.createConfirmDialog(
                activity,
                getString(ResIds.qrDialogTitle),
                getString(ResIds.qrDialogMessage),
                getString(ResIds.qrDialogLeftText),
                getString(ResIds.invalidQrRightText),

                new CustomDialog.DialogActionListener() {

                    @Override
                    public void onViewClick(View buttonView) {
                        // Both buttons close the dialog first, and the tag then picks manual setup
                        // or a new scan.
                        invalidQrDialog.cancel();

                        if ((Integer) buttonView.getTag() == CustomDialog.TAG_ID_1701) {
                            goManualPage();
                        } else if ((Integer) buttonView.getTag() == CustomDialog.TAG_ID_1700) {
                            new ScannerLauncher(getActivity()).launch(ScannerLauncher.REQUEST_SCAN);
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView,
                                                boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view,
                                             int position, long id) {

                    }
                });
        unsupportedModelDialog = DialogFactory.createConfirmDialog(activity,
                getString(ResIds.qrDialogTitle),
                getString(ResIds.qrDialogMessage),
                getString(ResIds.qrDialogLeftText),
                getString(ResIds.unsupportedModelRightText),

                new CustomDialog.DialogActionListener() {

                    @Override
                    public void onViewClick(View buttonView) {
                        // Offers the same choice as the invalid-code dialog: manual setup or
                        // scanning again.
                        unsupportedModelDialog.cancel();

                        if ((Integer) buttonView.getTag() == CustomDialog.TAG_ID_1701) {
                            goManualPage();
                        } else if ((Integer) buttonView.getTag() == CustomDialog.TAG_ID_1700) {
                            new ScannerLauncher(getActivity()).launch(ScannerLauncher.REQUEST_SCAN);
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView,
                                                boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view,
                                             int position, long id) {

                    }
                });
    }

    /**
     * Checks two lists in the data manager, each a map with a models list and an android link.
     * Names are uppercased and compared exactly to modelId, which the caller also uppercases, so
     * abc matches ABC but not ABC-1. A match shows the redirect dialog with that list's label and
     * returns true even if the dialog fails.
     */
    private boolean isUnsupportedModel(String modelId) {
        try {

            Object dataObj = getDataManager().get("id_unsupported_mydlink");
            // A missing list map is skipped rather than treated as an error.
            if (dataObj != null)
            {
                HashMap hMap = (HashMap)dataObj;
                ArrayList<String> list = (ArrayList<String>) hMap.get("models");
                String link = (String)hMap.get("android");

                for (String modelPattern : list) {
                    String pattern = modelPattern.toUpperCase();
                    if (pattern.equals(modelId)) {
                        try {
                            showMydlinkDialog("[mydlink]", link);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            }

            dataObj = getDataManager().get("id_unsupported_myhome");
            if (dataObj != null)
            {
                HashMap hMap = (HashMap)dataObj;
                ArrayList<String> list = (ArrayList<String>) hMap.get("models");
                String link = (String)hMap.get("android");

                for (String modelPattern : list) {
                    String pattern = modelPattern.toUpperCase();
                    if (pattern.equals(modelId)) {
                        try {
                            showMydlinkDialog("[mydlink Home]", link);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            }


        } catch (Exception e) {
            // Any failure, such as a map without models, returns false and the scan carries on as
            // a supported model. A failure in the first list also skips the second.
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Reads modelId, deviceName and matchedCamera, so it must run after the scan result has set
     * them and findSupportedModel has run.
     */
    private void saveDeviceData()
    {
        QrcSetupData.DeviceSelectData selectData = new QrcSetupData.DeviceSelectData();
        selectData.model = modelId;
        selectData.deviceName = deviceName;
        selectData.camera = matchedCamera;
        setData("SelectDeviceData", selectData);
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        getTitleBarConfig().title = getResources().getString(ResIds.qrcodeTitle);
        return getTitleBarConfig();
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        // The left button goes to manual setup and the right button to scanning.
        getBottomBarConfig().mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
        getBottomBarConfig().leftText = getResources().getString(ResIds.qrcodeLeftText);
        getBottomBarConfig().rightText = getResources().getString(ResIds.qrcodeRightText);
        return getBottomBarConfig();
    }

    @Override
    protected boolean isWeightedLayoutEnabled() {
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.layoutQrcode;
    }

    final int stepWps = 2001,  stepEthernet = 1002,  stepWifiAp = 1003,  stepPlc = 1004;
    /**
     * Empty until a valid scan fills them.
     */
    String deviceName = "", modelId = "";

    @Override
    public void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        // A null from parseResult leaves the page as it is.
        ScanResult2 source = ScannerLauncher.parseResult(requestCode, resultCode, data);
        if (source != null) {

            String qrcode = source.getContent();
            TunnelSettings.logStageA(pageTag, "onBaseActivityResult", " scan result =" + qrcode);
            if (qrcode != null) {
                // The fields, in order, are model, device name, serial number, version, firmware
                // version and an optional product code. split drops trailing empty fields, so
                // abc,Kitchen,S1,A1,1.02, counts 5 and has no product code. Four fields open the
                // invalid-code dialog.
                String[] values = qrcode.split(",");
                if (values.length == 6 || values.length == 5 ) {

                    // Runs before anything is stored, so a redirected model leaves earlier QR data
                    // and OP_MODE untouched.
                    if (isUnsupportedModel(values[0].toUpperCase())) {
                        return;
                    }

                    TunnelSettings.logStageA(pageTag, "onBaseActivityResult", " (qr code format correct) and parse data");

                    qrCodeData = new QrcSetupData.QrCodeData();
                    qrCodeData.content = qrcode;
                    qrCodeData.model = values[0].toUpperCase();
                    qrCodeData.deviceName = values[1];
                    qrCodeData.serialNumber = values[2];
                    qrCodeData.version = values[3];
                    qrCodeData.firmwareVersion = values[4];
                    // The version field is kept as text for model matching and is also hashed into
                    // hardwareCode.
                    qrCodeData.hardwareCode = AnalyticsHelper.hash(values[3]);
                    if (values.length == 6)
                        qrCodeData.productCode = values[5];

                    // QRCODE_SETTINGS and OP_MODE are stored before matching, so they stay set
                    // even when the unsupported-model dialog follows.
                    setData("QRCODE_SETTINGS", qrCodeData);

                    // modelId must be set before findSupportedModel, which compares against it.
                    modelId = values[0].toUpperCase();
                    deviceName = values[1];

                    // OP_MODE qrcode later sends the back key on the no-Wi-Fi page to the setup
                    // step page.
                    setData("OP_MODE", "qrcode");

                    findSupportedModel();

                    if (matchedCamera == null)
                    {
                        TunnelSettings.logStageA(pageTag, "onBaseActivityResult", " not support model");
                        // The code itself was readable, so this dialog offers manual setup or
                        // another scan.
                        unsupportedModelDialog.show();
                        return;
                    }

                    TunnelSettings.logStageA(pageTag, "onBaseActivityResult", " toNextPage Wizard_PowerOn");
                    // Saving before openFragment lets PowerOnFragment read the match as
                    // SelectDeviceData; without it, that page falls back to an empty object.
                    saveDeviceData();
                    openFragment(new PowerOnFragment(), "Wizard_PowerOn");
                }
                else
                {
                    // Any field count other than 5 or 6 lands here.
                    TunnelSettings.logStageA(pageTag, "onBaseActivityResult", " qr code format INcorrect");
                    invalidQrDialog.show();
                }

            } else
            {
                TunnelSettings.logStageB(pageTag, "onBaseActivityResult", " qr code null");
            }
        }
    }

    @Override
    protected void onLeftButtonClick2() {
        goManualPage();
    }

    @Override
    protected void onRightButtonClick2() {
        TunnelSettings.logStageA(pageTag, "onBottomBarRightButtonClick", " check camera number");
        // Devices without any camera get the no-camera dialog instead of the scanner.
        if (Camera.getNumberOfCameras() > 0)
        {
            TunnelSettings.logStageA(pageTag, "onBottomBarRightButtonClick", " launch scan qr code activity");
            // Passes the poll interval of 5 set in onCreateView.
            setConnectionState(wifiPollInterval);
            setData("FromQRCode", true);
            new ScannerLauncher(getActivity()).launch(ScannerLauncher.REQUEST_SCAN);
        } else {
            TunnelSettings.logStageA(pageTag, "onBottomBarRightButtonClick", " camera number == 0");
            noCameraDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The poll settings are set before the base view is created.
        wifiPollCount = 4;
        wifiPollInterval = 5;
        attachedActivity = getActivity();

        // Registers only when attached, and onDestroy removes the listener through the same stored
        // activity.
        if (attachedActivity != null)
            ((HostActivity) attachedActivity).addFragmentEventListener(this);

        Object data = getData("WizardLIBDataDef");
        if (data != null && data instanceof WizardConfig)
            wizardConfig = (WizardConfig) data;

        if (wizardConfig == null)
            wizardConfig = new WizardConfig();

        // The dialogs must exist before the scan result or a bottom-bar click can show them.
        showDialogs();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Resetting first means a failed lookup never keeps an earlier match. The first camera whose
     * model equals modelId ignoring case and whose sameVariant accepts the model and the QR code's
     * hardware version wins.
     */
    private void findSupportedModel()
    {
        matchedCamera = null;
        WizardConfig.CameraEntry camera = null;

        // An empty camera list leaves matchedCamera null, which leads to the unsupported-model
        // dialog.
        for (int i = 0; i < wizardConfig.cameras.size(); i++) {
            camera = wizardConfig.cameras.get(i);

            if (camera.model.compareToIgnoreCase(modelId) == 0)
            {
                if(camera.sameVariant(modelId, qrCodeData.version)) {
                    matchedCamera = camera;
                    break;
                }
            }
        }
    }

    void showMydlinkDialog(String name, final String link) {
        String message = getString(ResIds.appRedirectMessage);
        // Replaces the [name] placeholder with the label passed in; a message without the
        // placeholder is used as is.
        if (message.contains("[name]"))
            message = message.replace("[name]", name);

        mydlinkDialog = ((HostActivity) getActivity()).showDialog(
                getString(ResIds.appRedirectTitle),
                getString(ResIds.appRedirectLeftText),
                getString(ResIds.appRedirectRightText),
                message,
                new CustomDialog.DialogActionListener() {

                    @Override
                    public void onViewClick(View buttonView) {
                        // Both buttons clear the WizardDeviceList host data. Only the link button
                        // also opens the android link in a viewer, and any failure there is caught
                        // and printed.
                        if (buttonView.getId() == ViewIds.dialogOkButton) {
                            mydlinkDialog.dismiss();
                            setHostData("WizardDeviceList", null);
                        } else if (buttonView.getId() == ViewIds.dialogLinkButton) {
                            try {
                                mydlinkDialog.dismiss();
                                setHostData("WizardDeviceList", null);

                                Uri uri = Uri.parse(link);
                                Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(webIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView,
                                                boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView parent, View view,
                                             int position, long id) {

                    }
                }, false);

        // Consuming every key, back included, means the dialog closes only through its buttons.
        mydlinkDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        
        if (mydlinkDialog != null)
            mydlinkDialog.show();
    }

    @Override
    public void onDestroy() {
        if (attachedActivity != null)
            ((HostActivity) attachedActivity).removeFragmentEventListener(this);
        super.onDestroy();
    }

    /**
     * Android recreates fragments through a public no-argument constructor.
     */
    public QrcodeFragment() {

    }

}
