/*
 * Shows the screen used when no device is available, with a retry button that starts device setup
 * and a bottom bar of menu and tab actions. onCreateView builds the base view first, then finds
 * the retry button in it, wires the button and creates the alert dialog, so rootView and
 * alertDialog are set before any click. Retry checks Wi-Fi: on a connected network with an IP it
 * sets wizard mode 0 and opens a setup step, and otherwise it shows the dialog.
 */
package app.liveview;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;

import account.MenuFragment;
import app.dialog.CustomDialog;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.session.SessionManager;
import app.wifi.WifiUtil;
import app.wizard.QrcodeFragment;
import app.wizard.SelectModelFragment;
import com.drarano.mydlink.lite20.LiteUtils;

public class NoDeviceFragment extends BottomBarFragment {
    private CustomDialog alertDialog;
    private View rootView;
    private Button retryButton;
    private final String tag = "FgmtNoDevice";

    private void createDialog() {
        // Requires the activity to be a HostActivity; the dialog cancels itself only when the
        // clicked view has the one id checked below.
        this.alertDialog = ((HostActivity) getActivity()).createAlertDialog(getString(2131755304), getString(2131756186), getString(2131756185), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                if (view.getId() == 2131296481) {
                    NoDeviceFragment.this.alertDialog.cancel();
                }
            }

            @Override
            public void onCheckedChange(CompoundButton button, boolean checked) {
            }

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            }
        }, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        findViews();
        setupRetryButton();
        createDialog();
        return this.rootView;
    }

    private void findViews() {
        this.retryButton = (Button) this.rootView.findViewById(2131296342);
    }

    private void setupRetryButton() {
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WifiUtil.isWifiConnectedWithIp(NoDeviceFragment.this.getActivity())) {
                    SessionManager.setWizardMode(0);
                    // One fixed package name switches the first setup step to model selection,
                    // with a manual bundle from DeviceUtils; any other package opens the QR code
                    // step.
                    if (NoDeviceFragment.this.getActivity().getPackageName().equalsIgnoreCase("com.example.babycam")) {
                        Fragment f = new SelectModelFragment();
                        f.setArguments(DeviceUtils.createManualBundle(NoDeviceFragment.this.getDataManager()));
                        NoDeviceFragment.this.openFragment(f, "Wizard_SelectDeviceModel");
                        return;
                    }
                    NoDeviceFragment.this.openFragment(new QrcodeFragment(), "Wizard_QrcodeReminding");
                    return;
                }
                NoDeviceFragment.this.alertDialog.show();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return 2131493096;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void onOkClick() {
    }

    @Override
    protected void onLeftButtonClick() {
        // In landscape nothing happens; in portrait a MenuFragment with MenuEntry TabLocal is
        // opened as MenuList and registered with SessionManager.
        if (!LiteUtils.isLandscape(getActivity())) {
            Bundle bundle = new Bundle();
            bundle.putString("MenuEntry", "TabLocal");
            Fragment f = new MenuFragment();
            f.setArguments(bundle);
            openFragment(f, "MenuList");
            SessionManager.setMenuFragment(f);
        }
    }

    @Override
    protected void onRightButtonClick() {
        // Hands the listener tab arguments for index 0 named FragmentLocal, built by
        // DevTabFragment.newTabArgs.
        this.dataListener.onFragmentData(this, DevTabFragment.newTabArgs(0, "FragmentLocal"));
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        // Landscape gets only the background colour; portrait also gets the title, title colour
        // and left and right icons.
        if (LiteUtils.isLandscape(getActivity())) {
            config.backgroundColor = getResources().getColor(2131099676);
            return config;
        }
        config.title = getResources().getString(2131755678);
        config.titleColor = getResources().getColor(2131099679);
        config.backgroundColor = getResources().getColor(2131099676);
        config.leftIconRes = 2131231194;
        config.rightIconRes = 2131231202;
        return config;
    }
}
