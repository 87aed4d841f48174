/*
 * Asks the user for the device password and binds the current device through DcpController.
 * Pressing the right button reads the password, shows a progress dialog and starts the bind. The
 * outcome decides the next step: success or a bind timeout start the wizard flow, while a wrong
 * password or an error save the device account and show an error dialog. If the progress dialog's
 * own 120-second limit runs out, a no-network dialog appears instead. When destroyed, the fragment
 * posts "id_clearselection" to the host activity.
 */
package app.liveview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;

import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.openapi.OpenApiHelper;
import app.session.AccountStore;
import app.session.SessionManager;
import app.wizard.WizardFlow;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;
import dcp.DcpController;
import dcp.DcpDevice;

public class JoinMydlinkFragment extends BottomBarFragment implements DialogFactory.TimeoutCallback {
    private final String tag = "FgmtJoinToMydlink";
    private View rootView;
    /**
     * The alert and progress dialogs are all built in initDialogs during onCreateView, so they
     * exist before any bind callback can use them.
     */
    private CustomDialog passwordWrongDialog;
    private CustomDialog timeoutDialog;
    private CustomDialog noResponseDialog;
    private DialogView progressDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_join_mydlink;
    }

    @Override
    protected ToolbarConfig createBarConfig() {
        ToolbarConfig barConfig = new ToolbarConfig();
        barConfig.title = getResources().getString(R.string.register_btn_mydlink);
        barConfig.titleColor = getResources().getColor(R.color.info_text);
        barConfig.backgroundColor = getResources().getColor(R.color.white);
        return barConfig;
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        BottomBarFragment.BottomBarConfig barConfig = new BottomBarFragment.BottomBarConfig();
        barConfig.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
        barConfig.leftText = getResources().getString(R.string.common_ui_cancel);
        barConfig.rightText = getResources().getString(R.string.common_ui_ok);
        return barConfig;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void onOkClick() {
    }

    @Override
    protected void onLeftButtonClick2() {
        // The left (Cancel) button just goes back, with no binding.
        navigateBack();
    }

    @Override
    protected void onRightButtonClick2() {
        // The password is sent exactly as typed, even if empty. The progress dialog is shown first
        // so every bind callback can dismiss it.
        String password = ((EditText) rootView.findViewById(R.id.editPassword)).getText().toString();
        showProgress();
        checkPasswordAndGetMydlinkNo(password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        initDialogs();
        return rootView;
    }

    @Override
    public void onDestroy() {
        ((HostActivity)getActivity()).postData("id_clearselection", null);
        super.onDestroy();
    }

    /**
     * Marks the session signed out and tags the local device item with the current orientation. A
     * null item is only logged and is still passed to createRequest. The request is stored under
     * "WizardLIBDataDef" before enableMydlink is called, and the session state is set to 0
     * afterwards.
     */
    private void launchWizardFlow() {
        SessionManager.setSignedIn(false);
        WizardFlow wizardFlow = WizardFlow.getInstance(getActivity());
        DeviceItem deviceItem = (DeviceItem) getData("localDevTag");
        if (deviceItem!=null) deviceItem.deviceInfo.landscape = LiteUtils.isLandscape(getActivity());
        else {
            TunnelSettings.logStageB(tag, "callWizFlowEnableMydlink", "localDevTag=null");
        }
        setData("WizardLIBDataDef", DeviceUtils.createRequest(getActivity(), deviceItem, (OpenApiHelper)getData("id_openapi_ctrl"), false));
        wizardFlow.enableMydlink();
        SessionManager.setSessionState(0);
    }

    private void checkPasswordAndGetMydlinkNo(String password) {
        // The device is fetched before binding so the failure and error callbacks can save its
        // account.
        DcpDevice device = DcpController.getInstance(getActivity()).getDevice();
        DcpController.getInstance(getActivity()).bindDevice(password, new DcpController.BindCallback() {
            @Override
            public void onSuccess() {
                TunnelSettings.logStageA(tag, "checkPasswordAndGetMydlinkNO", "onPasswordCorrect");
                dismissProgress();
                launchWizardFlow();
            }

            @Override
            public void onFailure() {
                TunnelSettings.logStageA(tag, "checkPasswordAndGetMydlinkNO", "onPasswordWrong");
                dismissProgress();
                AccountStore.save(getActivity(), device.getAccount());
                passwordWrongDialog.show();
            }

            // A bind timeout is handled like success: the wizard flow starts. The log entry calls
            // this case an unregistered device with no number.
            @Override
            public void onTimeout() {
                TunnelSettings.logStageA(tag, "checkPasswordAndGetMydlinkNO", "onUnregistedDeviceNoMydlinkNO");
                dismissProgress();
                launchWizardFlow();
            }

            // A bind error saves the account like a wrong password does, but shows the network
            // error dialog instead.
            @Override
            public void onError() {
                TunnelSettings.logStageA(tag, "checkPasswordAndGetMydlinkNO", "onCheckPasswordTimeout");
                dismissProgress();
                AccountStore.save(getActivity(), device.getAccount());
                timeoutDialog.show();
            }
        });
    }

    /**
     * Each alert reacts only to its button_cancel view, by cancelling itself. The final false
     * argument is passed unchanged to createAlertDialog for every dialog.
     */
    private void initDialogs() {
        progressDialog = ((HostActivity)getActivity()).createProgressDialog(getString(R.string.bind_device_to_mydlink), 120000, this);
        passwordWrongDialog = ((HostActivity)getActivity()).createAlertDialog(getString(R.string.common_ui_error), getString(R.string.join_mydlink_error_password), getString(R.string.common_ui_close), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                if (view.getId() == R.id.button_cancel) {
                    passwordWrongDialog.cancel();
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        }, false);
        timeoutDialog = ((HostActivity)getActivity()).createAlertDialog(getString(R.string.common_ui_error), getString(R.string.network_error_reboot), getString(R.string.say_ok), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                if (view.getId() == R.id.button_cancel) {
                    timeoutDialog.cancel();
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        }, false);
        noResponseDialog = ((HostActivity)getActivity()).createAlertDialog(getString(R.string.common_ui_error), getString(R.string.no_network), getString(R.string.no_network), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                if (view.getId() == R.id.button_cancel) {
                    noResponseDialog.cancel();
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        }, false);
        noResponseDialog = ((HostActivity)getActivity()).createAlertDialog(getString(R.string.common_ui_error), getString(R.string.no_network), getString(R.string.no_network), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                if (view.getId() == R.id.button_cancel) {
                    noResponseDialog.cancel();
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        }, false);
    }

    /**
     * Dismisses only when the dialog is showing, so calling it twice is harmless.
     */
    protected void dismissProgress(){
        if (progressDialog!=null && progressDialog.isDialogShowing()) progressDialog.dismiss();
    }
    /**
     * Shows only when the dialog is hidden, so repeated presses don't stack dialogs.
     */
    protected void showProgress() {
        if (progressDialog!=null && !progressDialog.isDialogShowing()) progressDialog.showDialog();
    }

    @Override
    public void onTimeout() {
        try {
            if (noResponseDialog!=null && !noResponseDialog.isShowing()) noResponseDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
