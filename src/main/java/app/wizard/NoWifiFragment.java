/*
 * Wizard page shown when no Wi-Fi networks are available. The right toolbar button reruns the site
 * survey behind a loading dialog. A non-empty result is stored in WirelessController and moves the
 * user on to Wi-Fi selection, while tapping the layout opens manual Wi-Fi connection instead. Back
 * navigation depends on the OP_MODE stored earlier in the wizard.
 */
package app.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.camera.WirelessController;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.wifi.WifiUtil;

public class NoWifiFragment extends BaseWizardFragment {
    final String pageTag = "Wizard_NoWifiNetwork";

    View rootView;
    RelativeLayout noWifiLayout;
    DialogView loadingDialog;

    private void loadWifiList() {
        WirelessController.getInstance().fetchSiteSurvey(new WirelessController.WirelessListCallback() {
            @Override
            public void onResult(ArrayList arrayList) {
                // The dialog is dismissed on every result, including null; a null or empty list
                // leaves the user on this page.
                if (loadingDialog != null)
                    loadingDialog.dismiss();

                if (arrayList != null) {
                    // A non-null list is stored even when empty, replacing any earlier one.
                    WirelessController.getInstance().setWirelessList(arrayList);

                    if (arrayList.size() > 0) {
                        openFragment(new WifiSelectFragment(), "Wizard_SelectWifi");

                    }
                }
            }
        });
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        getTitleBarConfig().title = getResources().getString(ResIds.noWifiTitle);
        getTitleBarConfig().rightIconRes = ImageRes.noWifiIcon;
        return getTitleBarConfig();
    }

    @Override
    protected void onRightButtonClick() {
        // With mobile data connected, the back-confirm dialog takes over and no survey starts, as
        // long as that dialog exists.
        if (WifiUtil.isMobileConnected(getActivity())) {
            if (backConfirmDialog != null) {
                backConfirmDialog.show();
                return;
            }
        }

        if (loadingDialog != null)
            loadingDialog.showLoading();

        loadWifiList();
    }

    @Override
    public void onBackKey() {
        Object data = getData("OP_MODE");
        // A string containing qrcode returns to the setup step page and any other string goes to
        // AP input. A missing or non-string value falls back to navigateBack.
        if (data != null && data instanceof String) {
            String mode = (String) data;
            if (mode.contains("qrcode")) {
                ((HostActivity) getActivity()).navigateTo("Wizard_SetupStep");
            } else {
                ((HostActivity) getActivity()).navigateTo("Wizard_ApInput");
            }
        } else {
            navigateBack();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.layoutNoWifi;
    }

    @Override
    protected boolean isWeightedLayoutEnabled() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the base view is built, and the loading dialog is likewise ready before any
        // button click.
        wifiPollCount = 14;
        loadingDialog = DialogFactory.createLoadingDialog(getActivity(), "", 0, null);

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        noWifiLayout = (RelativeLayout) rootView.findViewById(ViewIds.noWifiLayout);

        if (noWifiLayout != null)
            noWifiLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFragment(new WifiConnectPage(), "Wizard_ConnectToWifi");
                }
            });


        return rootView;
    }
}
