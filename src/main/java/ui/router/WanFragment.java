/*
 * Lets the user allow HTTP access to the router's web server from the WAN and choose its WAN port
 * from four fixed values, reading and writing admin values in RouterSettings. onViewCreated binds
 * the views, and every onResume redraws the IP address, the allow toggle and the port summary
 * through refreshWanState. Switching the toggle on stores "true", shows the port row and opens the
 * port dialog. Choosing an item there stores the port, updates the "IP : port" summary and the
 * radio marks, then closes the dialog. The dialog's item list is built once, kept in wanPortItems
 * while the fragment lives, and cleared in onDestroy.
 */
package ui.router;

import com.drarano.mydlink.lite20.R;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.dialog.CustomDialog;
import app.host.BottomBarFragment;
import app.host.BottomBarFragment.BottomBarConfig;
import app.host.FragmentBase.ToolbarConfig;
import app.log.AppLog;
import app.router.RouterSettings;
import com.drarano.mydlink.lite20.LiteUtils;

public class WanFragment extends BottomBarFragment {
    /**
     * Tag passed to AppLog when handling a port choice fails.
     */
    private String logTag = "RTWanFgmt";

    RelativeLayout wanHeaderRow;
    TextView wanHeaderText;
    TextView ipAddressText;
    RelativeLayout allowWanRow;
    CheckBox allowWanCheck;
    RelativeLayout portRow;
    TextView portSummaryText;

    /**
     * List of maps, each with a "text" key (port string) and a "pic" key (radio drawable id). It
     * is built lazily by showPortDialog and remarked by updatePortList.
     */
    ArrayList wanPortItems;
    /**
     * Holds the open port dialog so its listener callbacks can dismiss it.
     */
    CustomDialog portDialog;

    /**
     * The selectable WAN ports; index 0 ("80") is the default wherever no port is stored.
     */
    String[] portOptions = {
            "80", "88", "1080", "8080"
    };

    @Override
    protected BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected ToolbarConfig createBarConfig() {
        // Landscape gets a toolbar config with an empty title; portrait gets none.
        if (LiteUtils.isLandscape(getActivity())) {
            ToolbarConfig config = new ToolbarConfig();
            config.title = "";
            return config;
        } else {
            return null;
        }
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        if(LiteUtils.isLandscape(getActivity())) {
            return R.layout.rt_fragment_settings_wan_land;
        } else {
            return R.layout.rt_fragment_settings_wan;
        }
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    protected void onOkClick() {
    }

    /**
     * Binds views from the given container and wires the listeners. In landscape, both the header
     * text and the header row are removed from layout.
     */
    protected void bindViews(View container) {
        wanHeaderText = (TextView) container.findViewById(R.id.wanHeaderText);
        wanHeaderRow = (RelativeLayout) container.findViewById(R.id.wanHeaderRow);
        ipAddressText = (TextView) container.findViewById(R.id.ipAddressText);
        allowWanRow = (RelativeLayout) container.findViewById(R.id.allowWanRow);
        allowWanCheck = (CheckBox) container.findViewById(R.id.allowWanCheck);
        portRow = (RelativeLayout) container.findViewById(R.id.portRow);
        portSummaryText = (TextView) container.findViewById(R.id.portSummaryText);

        // The same listener class goes on both the row and the checkbox; it flips the box by hand
        // only for row taps.
        allowWanRow.setOnClickListener(new WanAllowClickListener());
        allowWanCheck.setOnClickListener(new WanAllowClickListener());

        portRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPortDialog();
            }
        });

        if (LiteUtils.isLandscape(getActivity())) {
            wanHeaderText.setVisibility(View.GONE);
            wanHeaderRow.setVisibility(View.GONE);
        }
    }

    /**
     * Empties the cached port items when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(wanPortItems != null) {
            wanPortItems.clear();
        }
    }

    /**
     * Redraws from RouterSettings on every resume, including the first one, which follows
     * bindViews in onViewCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshWanState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
    }

    /**
     * Builds the item list only on the first call. Later calls reuse the cached list, whose marks
     * show the last choice made in this dialog. Example: stored port "8080", so index 3 gets the
     * checked drawable and the others unchecked; a stored value that matches no option leaves all
     * four unchecked.
     */
    protected void showPortDialog() {
        if (wanPortItems == null) {
            wanPortItems = new ArrayList();
            String portCode = RouterSettings.getInstance().getAdminValue(RouterSettings.AdminField.WEB_SERVER_WAN_PORT_HTTP);
            // With no stored port, the first option, "80", is shown as selected; nothing is
            // written back here.
            if (portCode == null) {
                portCode = portOptions[0];
            }

            for (int i = 0; i < portOptions.length; i++) {
                HashMap<String, Object> m = new HashMap<String, Object>();
                m.put("text", portOptions[i]);

                if (portOptions[i].equals(portCode)) {
                    m.put("pic", R.drawable.rt_radio_checked);
                } else {
                    m.put("pic", R.drawable.rt_radio_unchecked);
                }

                wanPortItems.add(m);
            }
        }

        // The adapter maps the "text" and "pic" keys onto the label and image views of each
        // selection row.
        ProviderAdapter adapter = new ProviderAdapter(getActivity(), wanPortItems, R.layout.rt_list_item_selection,
                new String[]{"text", "pic"},
                new int[]{R.id.alertSelectionText, R.id.alertSelectionImage});

        // A titled list dialog with a cancel button; the listener below handles item clicks and
        // the cancel click.
        portDialog = LiteUtils.buildListDialog(getActivity(),
                getString(R.string.RT_STRING_SETTING_1_1_3),
                getString(R.string.CANCEL),
                adapter,
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id) {
                        try {
                            ListView lv = (ListView) parent;

                            // Save new settings
                            if (position < portOptions.length) {
                                // The new port is stored before the summary is rebuilt, because
                                // updatePortSummary reads it back from RouterSettings.
                                RouterSettings.getInstance().setAdminValue(RouterSettings.AdminField.WEB_SERVER_WAN_PORT_HTTP, portOptions[position]);
                            } else {
                                // A position past the option list falls back to option 0.
                                RouterSettings.getInstance().setAdminValue(RouterSettings.AdminField.WEB_SERVER_WAN_PORT_HTTP, portOptions[0]);
                            }
                            updatePortSummary();

                            updatePortList(lv, position);
                            portDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.TunnelSettings.logStageB(logTag, "onAlertItemSelected", e.getMessage());
                        }
                    }

                    @Override
                    public void onViewClick(View v) {
                        // The cancel button closes the dialog without changing the stored port.
                        if (portDialog != null) {
                            portDialog.dismiss();
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });

        // Not cancelable, so the dialog closes only through an item choice or the cancel button.
        portDialog.setCancelable(false);
        portDialog.show();
    }

    /**
     * Moves the checked drawable to the chosen index and puts a new adapter on the list so the
     * marks redraw. Example: position 2 marks "1080" and unmarks the other three. It does nothing
     * if the item list has not been built yet.
     */
    protected void updatePortList(ListView lv, int position) {
        if (wanPortItems == null) {
            return;
        }

        for (int i = 0; i < wanPortItems.size(); i++) {
            HashMap<String, Object> m = (HashMap<String, Object>) wanPortItems.get(i);
            if (position == i) {
                m.put("pic", R.drawable.rt_radio_checked);
            } else {
                m.put("pic", R.drawable.rt_radio_unchecked);
            }
        }

        ProviderAdapter adapter = new ProviderAdapter(getActivity(), wanPortItems, R.layout.rt_list_item_selection,
                new String[] {"text", "pic"},
                new int[] { R.id.alertSelectionText, R.id.alertSelectionImage });
        lv.setAdapter(adapter);
    }

    protected void refreshWanState() {
        // The internet IP address is shown whether or not WAN access is allowed.
        ipAddressText.setText(RouterSettings.getInstance().getInternetValue(RouterSettings.InternetField.IP_ADDRESS));

        // WAN access counts as allowed only when the value is exactly "true". The value must not
        // be null, since equals is called on it. When access is not allowed, the port row is
        // hidden and the summary is not refreshed.
        if(RouterSettings.getInstance().getAdminValue(RouterSettings.AdminField.WEB_SERVER_ALLOW_WAN_HTTP).equals("true")) {
            allowWanCheck.setChecked(true);
            portRow.setVisibility(View.VISIBLE);
            updatePortSummary();
        } else {
            allowWanCheck.setChecked(false);
            portRow.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the IP address and the stored port joined by " : ", for example ending in " : 8080".
     * When no port is stored, "80" is both shown and written back to RouterSettings.
     */
    protected void updatePortSummary() {
        String portCode = RouterSettings.getInstance().getAdminValue(RouterSettings.AdminField.WEB_SERVER_WAN_PORT_HTTP);
        if (portCode == null) {
            portCode = portOptions[0];
            RouterSettings.getInstance().setAdminValue(RouterSettings.AdminField.WEB_SERVER_WAN_PORT_HTTP, portOptions[0]);
        }
        portSummaryText.setText(RouterSettings.getInstance().getInternetValue(RouterSettings.InternetField.IP_ADDRESS)+" : "+portCode);
    }

    /**
     * Keeps WEB_SERVER_ALLOW_WAN_HTTP in step with allowWanCheck for clicks on the row or the
     * checkbox.
     */
    public class WanAllowClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if(allowWanCheck != null) {
                // A CheckBox has already toggled itself before onClick, so only a row tap flips it
                // here.
                if (!(v instanceof CheckBox)) {
                    if (allowWanCheck.isChecked()) {
                        allowWanCheck.setChecked(false);
                    } else {
                        allowWanCheck.setChecked(true);
                    }
                }
                // Enabling stores "true", updates the summary before showing the port row, then
                // opens the port dialog at once. Disabling stores "false" and hides the row but
                // keeps the stored port value.
                if (allowWanCheck.isChecked()) {
                    RouterSettings.getInstance().setAdminValue(RouterSettings.AdminField.WEB_SERVER_ALLOW_WAN_HTTP, "true");
                    updatePortSummary();
                    portRow.setVisibility(View.VISIBLE);
                    showPortDialog();
                } else {
                    RouterSettings.getInstance().setAdminValue(RouterSettings.AdminField.WEB_SERVER_ALLOW_WAN_HTTP, "false");
                    portRow.setVisibility(View.GONE);
                }
            }
        }
    }
}
