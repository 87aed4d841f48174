/*
 * Builds the landscape settings screen for the current router. It binds a 2.4 GHz block (suffix E)
 * and a 5 GHz block (suffix F), plus WAN and notification rows that open WanFragment and
 * NotifySettingFragment. Each wireless block is filled from RouterSettings when the device feature
 * list includes that radio type. bindViews wires every listener and then calls
 * updateControlsEnabled, which enables the SSID, authentication and password rows only while the
 * device's tunnel is in LOCAL mode. The toolbar is replaced by an inflated title bar with a status
 * button. The wireless fields and dialog helpers used here are inherited from
 * WirelessSettingsFragment.
 */
package ui.router;

import com.drarano.mydlink.lite20.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.device.Device;
import app.host.FragmentBase.ToolbarConfig;
import app.host.HostActivity;
import app.log.AppLog;
import app.device.DeviceInfo;
import app.router.RouterController;
import app.router.RouterSettings;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class SettingsLandFragment extends WirelessSettingsFragment {
    /**
     * Tag passed to the AppLog tunnel-settings calls in this class.
     */
    private String logTag = "RTSettingFgmtLand";

    /**
     * Rows that open the WAN and notification screens; updateControlsEnabled disables them only
     * when its tunnel check throws.
     */
    RelativeLayout wanRow;
    RelativeLayout notifyRow;

    /**
     * The "id_device_features" data must be present, because contains is called on it without a
     * null check. A block whose radio type is absent is not made visible here and keeps whatever
     * visibility the layout gives it.
     */
    protected void loadSettings() {
        List<Integer> features = (List<Integer>)getData("id_device_features");
        if(features.contains(RouterController.TYPE_WIRELESS)) {
            AppLog.TunnelSettings.logStageA(logTag, "updateLanInfo", "Trace: 2.4GHz support");
            wirelessBlockE.setVisibility(View.VISIBLE);
            // The 2.4 GHz toggle is checked only when WIRELESS_STA is exactly "1".
            if(RouterSettings.getInstance().getWireless24Value(RouterSettings.Wireless24Field.WIRELESS_STA).equals("1")) {
                wirelessCheckE.setChecked(true);
            } else {
                wirelessCheckE.setChecked(false);
            }
            // After the toggle is set, the dependent rows and the SSID and authentication labels
            // are refreshed for the same radio type.
            updateWirelessRows(RouterController.TYPE_WIRELESS);
            refreshSsidLabel(RouterController.TYPE_WIRELESS);
            refreshAuthLabel(RouterController.TYPE_WIRELESS);
        }
        if(features.contains(RouterController.TYPE_WIRELESS_5G)) {
            AppLog.TunnelSettings.logStageA(logTag, "updateLanInfo", "Trace: 5GHz support");
            wirelessBlockF.setVisibility(View.VISIBLE);
            // The 5 GHz toggle uses the same rule: checked only when its WIRELESS_STA value is
            // exactly "1".
            if(RouterSettings.getInstance().getWireless5Value(RouterSettings.Wireless5Field.WIRELESS_STA).equals("1")) {
                wirelessCheckF.setChecked(true);
            } else {
                wirelessCheckF.setChecked(false);
            }
            updateWirelessRows(RouterController.TYPE_WIRELESS_5G);
            refreshSsidLabel(RouterController.TYPE_WIRELESS_5G);
            refreshAuthLabel(RouterController.TYPE_WIRELESS_5G);
        }
    }

    @Override
    protected ToolbarConfig createBarConfig() {
        // The title is the current device's name, or an empty string when no current device is
        // stored.
        DeviceInfo device = (DeviceInfo) getData("id_current_device");
        ToolbarConfig config = new ToolbarConfig();
        if (device != null) {
            config.title = device.getName();
            return config;
        }
        config.title = "";
        return config;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rt_fragment_setting_land;
    }

    /**
     * Replaces the base toolbar with a landscape title bar. It returns early when the fragment has
     * no activity, because inflating the bar and handling its status button both need one.
     */
    protected void setBarConfig(ToolbarConfig config) {
        if ((getActivity() == null))
            return;
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.rt_component_bar_title_land, null);
        ViewGroup cc = this.getContentContainer();
        ImageButton statusButton = (ImageButton) v.findViewById(R.id.settingStatusButton);
        ImageButton settingButton = (ImageButton)v.findViewById(R.id.settingSettingButton);
        TextView titleText = (TextView)v.findViewById(R.id.titleText);
        // The status button asks the hosting activity to navigate to the landscape status screen
        // by its tag.
        statusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((HostActivity) getActivity()).navigateTo("RTStatusFgmtLand");
            }
        });
        // Marks the settings button as selected, so the bar shows this screen as the current one.
        settingButton.setSelected(true);

        if (config != null) {
            titleText.setText(config.title);
            // A color of 0 counts as unset and falls back to the setting resource colors. A null
            // config leaves the default title text and colors of the inflated bar.
            if(config.titleColor == 0) {
                titleText.setTextColor(getResources().getColor(R.color.RT_SETTING_DARK_TEXT_COLOR));
            } else {
                titleText.setTextColor(config.titleColor);
            }
            if(config.backgroundColor == 0) {
                v.setBackgroundColor(getResources().getColor(R.color.RT_SETTING_BG_COLOR));
            } else {
                v.setBackgroundColor(config.backgroundColor);
            }
        }

        // Any earlier bar is removed first, so repeated calls leave exactly one title bar in the
        // container.
        cc.removeAllViews();
        cc.addView(v);
        cc.setVisibility(View.VISIBLE);
    }

    /**
     * Enables the wireless detail rows only for a local connection. Example: device present and a
     * tunnel found, but its mode is not LOCAL, so connected_local becomes false and all six rows
     * are disabled.
     */
    @Override
    protected void updateControlsEnabled() {
        TunnelManager tc = (TunnelManager) getData("id_tunnel_ctrl");
        DeviceInfo device = (DeviceInfo)getData("id_current_device");
        try {
            TunnelWorker tw = null;
            if(tc != null && device != null) {
                Integer deviceId = device.getDeviceId();
                tw = tc.getTunnel(deviceId);
            }
            // Starts true and is cleared when there is no device, no tunnel for its id, or a
            // tunnel mode other than LOCAL.
            boolean connected_local = true;

            if(device == null || tw == null || tw.getMode() != TunnelWorker.TunnelMode.LOCAL) {
                connected_local = false;
            }

            if(!connected_local) {
                ssidRowE.setEnabled(false);
                authRowE.setEnabled(false);
                passwordRowE.setEnabled(false);

                ssidRowF.setEnabled(false);
                authRowF.setEnabled(false);
                passwordRowF.setEnabled(false);
            } else {
                ssidRowE.setEnabled(true);
                authRowE.setEnabled(true);
                passwordRowE.setEnabled(true);

                ssidRowF.setEnabled(true);
                authRowF.setEnabled(true);
                passwordRowF.setEnabled(true);
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            AppLog.TunnelSettings.logStageB(logTag, "checkConnectStatus", e.getMessage());
            ssidRowE.setEnabled(false);
            authRowE.setEnabled(false);
            passwordRowE.setEnabled(false);

            ssidRowF.setEnabled(false);
            authRowF.setEnabled(false);
            passwordRowF.setEnabled(false);

            notifyRow.setEnabled(false);
            wanRow.setEnabled(false);
        }
    }

    /**
     * Binds the landscape layout's views into the inherited fields and attaches all listeners. It
     * must finish before updateControlsEnabled, which runs at the end and uses the row fields.
     */
    @Override
    protected void bindViews(View container) {
        wirelessBlockE = (LinearLayout) container.findViewById(R.id.wirelessBlockE);
        titleText = (TextView) container.findViewById(R.id.wirelessTitleE);
        wirelessToggleRowE = (RelativeLayout) container.findViewById(R.id.wirelessToggleRowE);
        ssidRowE = (RelativeLayout) container.findViewById(R.id.ssidRowE);
        authRowE = (RelativeLayout) container.findViewById(R.id.authRowE);
        passwordRowE = (RelativeLayout) container.findViewById(R.id.passwordRowE);
        wirelessCheckE = (CheckBox) container.findViewById(R.id.wirelessCheckE);
        ssidValueE = (TextView) container.findViewById(R.id.ssidValueE);
        authValueE = (TextView) container.findViewById(R.id.authValueE);

        wirelessBlockF = (LinearLayout) container.findViewById(R.id.wirelessBlockF);
        // The inherited hintText field holds the 5 GHz block's heading, just as titleText holds
        // the 2.4 GHz heading.
        hintText = (TextView) container.findViewById(R.id.hintText);
        wirelessToggleRowF = (RelativeLayout) container.findViewById(R.id.wirelessToggleRowF);
        ssidRowF = (RelativeLayout) container.findViewById(R.id.ssidRowF);
        authRowF = (RelativeLayout) container.findViewById(R.id.authRowF);
        passwordRowF = (RelativeLayout) container.findViewById(R.id.passwordRowF);
        wirelessCheckF = (CheckBox) container.findViewById(R.id.wirelessCheckF);
        ssidValueF = (TextView) container.findViewById(R.id.ssidValueF);
        authValueF = (TextView) container.findViewById(R.id.authValueF);

        wanRow = (RelativeLayout) container.findViewById(R.id.wanRow);
        notifyRow = (RelativeLayout) container.findViewById(R.id.notifyRow);

        titleText.setText(getString(R.string.RT_STRING_TITLE_2_4));
        hintText.setText(getString(R.string.RT_STRING_TITLE_5));

        // Row and checkbox share a CheckRowListener keyed by radio type, so both map to the same
        // 2.4 GHz toggle.
        wirelessToggleRowE.setOnClickListener(new CheckRowListener(RouterController.TYPE_WIRELESS));
        wirelessCheckE.setOnClickListener(new CheckRowListener(RouterController.TYPE_WIRELESS));
        ssidRowE.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSsidDialog(RouterController.TYPE_WIRELESS);
            }
        });
        authRowE.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAuthDialog(RouterController.TYPE_WIRELESS);
            }
        });

        passwordRowE.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the authentication choice kept in selectedAuthE when it is not negative.
                // Otherwise it derives the index from the stored 2.4 GHz F_AUTHENTICATION code, so
                // the password dialog matches the current mode.
                int authIndex = selectedAuthE;
                if (authIndex < 0) {
                    String authValue = RouterSettings.getInstance().getWireless24Value(RouterSettings.Wireless24Field.F_AUTHENTICATION);
                    authIndex = authIndexFromCode(authValue);
                }
                showPasswordDialog(RouterController.TYPE_WIRELESS, authIndex);
            }
        });

        wirelessToggleRowF.setOnClickListener(new CheckRowListener(RouterController.TYPE_WIRELESS_5G));
        wirelessCheckF.setOnClickListener(new CheckRowListener(RouterController.TYPE_WIRELESS_5G));

        ssidRowF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSsidDialog(RouterController.TYPE_WIRELESS_5G);
            }
        });
        authRowF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAuthDialog(RouterController.TYPE_WIRELESS_5G);
            }
        });

        passwordRowF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same fallback for 5 GHz: a negative selectedAuthF is replaced by the index from
                // the stored 5 GHz authentication code.
                int authIndex = selectedAuthF;
                if (authIndex < 0) {
                    String authValue = RouterSettings.getInstance().getWireless5Value(RouterSettings.Wireless5Field.F_AUTHENTICATION);
                    authIndex = authIndexFromCode(authValue);
                }
                showPasswordDialog(RouterController.TYPE_WIRELESS_5G, authIndex);
            }
        });

        // Each tap creates a fresh NotifySettingFragment and opens it under its tag.
        notifyRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NotifySettingFragment fragment = new NotifySettingFragment();
                openFragment(fragment, "RTNotifySettingFgmt");
            }
        });
        wanRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WanFragment fragment = new WanFragment();
                openFragment(fragment, "RTWanFgmt");
            }
        });

        // Applies the tunnel-based enabled state as soon as the rows exist.
        updateControlsEnabled();
    }

    /**
     * Only delegates to the inherited dialog for the given radio type.
     */
    @Override
    protected void showAuthDialog(int radio) {
        super.showAuthDialog(radio);
    }
}
