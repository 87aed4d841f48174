/*
 * Shows a landscape router status screen and lets the user change which devices the router lets
 * in. The screen has five status rows and three device sections (connected, suspect and blocked),
 * all filled from the RouterSettings singleton. Each section is backed by a cached list of
 * HashMaps with the keys "name", "address" and "iconstate". Clicking a row turns its view id back
 * into an index into that list and into RouterSettings, then opens a dialog that adds or removes
 * MAC filter and wireless ACL entries. After an edit the row's "iconstate" flips, the sections are
 * redrawn from the caches, and the reset/save bottom bar appears while RouterSettings reports
 * unsaved changes. bindViews must run before updateViews, because it assigns every container and
 * the Handler that router events arrive on.
 */
package ui.router;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.device.Device;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.liveview.DeviceUtils;
import app.log.AppLog;
import app.device.DeviceInfo;
import app.router.RouterController;
import app.router.RouterSettings;
import app.tunnel.TunnelManager;
import app.wifi.WifiUtil;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Landscape subclass of RouterStatusFragment. It supplies its own layout, toolbar, status rows,
 * device sections and event handler, and relies on base-class fields such as deviceFeatures,
 * routerController and progressDialog.
 */
public class RouterStatusFragmentLand extends RouterStatusFragment {

    /**
     * Container for the connected-device rows, assigned in bindViews. Each refresh removes all of
     * its children before adding new ones.
     */
    private LinearLayout connectedSection;
    /**
     * Container for the suspect-device rows, built from the router's unwelcome-device list.
     */
    private LinearLayout suspectSection;
    /**
     * Container for the blocked-device rows, built from the MAC filter table.
     */
    private LinearLayout blockedSection;

    /**
     * Cached rows for the connected section. Null means refreshDeviceLists rebuilds it from
     * RouterSettings; otherwise the cached maps are reused, so flipped icons survive a redraw.
     * Each map holds "name", "address" in the form "ip/ mac", and "iconstate" set to "0" or "1".
     */
    ArrayList connectedDevices = null;
    /**
     * Cached rows for the suspect section; null means rebuild on the next refresh.
     */
    ArrayList suspectDevices = null;
    /**
     * Cached rows for the blocked section. It stays null while the MAC filter mode is "1", so
     * every refresh checks the mode again.
     */
    ArrayList blockedDevices = null;
    /**
     * Holds the status rows. Each row is tagged with its status index 0 to 4.
     */
    private LinearLayout statusContainer;
    /**
     * MAC of the device whose History button was tapped. It is stored before the DNS log request
     * goes out and read when ROUTER_HISTORY_REFRESH arrives.
     */
    private String selectedMac;


    /**
     * Log tag
     */
    private String logTag = "RTStatusFgmtLand";

    /**
     * Gives the list a fixed height so that at most seven rows show. It measures the first
     * min(count, 7) rows, adds the divider height times (count - 1), and adds 40 pixels. Example:
     * 10 rows of 50 px with 2 px dividers gives 350 + 18 + 40 = 408. With no adapter the height is
     * left unchanged.
     */
    private static void setListViewHeight(ListView listView) {
        int maxitem = 7;
        ArrayAdapter listAdapter = (ArrayAdapter) listView.getAdapter();
        if(listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        // The seven-row cap limits the measured rows only. The divider term below still uses the
        // full count.
        int adaptCount = Math.min(listAdapter.getCount(),maxitem);
        for (int i = 0; i < adaptCount; i++) {
            // A null convertView makes the adapter inflate a new row for each measurement.
            // measure(0, 0) passes UNSPECIFIED for both axes, so each row reports its natural
            // height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Replaces the height from the layout params with the computed pixel value, then sets the
        // params again so the list is laid out with it.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1))
                + 40;
        listView.setLayoutParams(params);
    }

    /**
     * Opens the action dialog for a row in the connected section. The title is the DHCP host name
     * at intPos. History is hidden unless deviceFeatures includes TYPE_INTERNET. Block is hidden
     * when that DHCP entry's MAC matches this phone's own MAC, compared without regard to case.
     * Close only dismisses.
     */
    private void showConnectedDeviceDialog(final ArrayList connectedDevices, final int intPos){
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.dialog_view_rt_device_list);

        TextView txtTitle = (TextView)dialog.getWindow().findViewById(R.id.txt_title);
        String deviceName = RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.HOST_NAME, intPos);
        // Long names are cut to 16 characters plus "...". A 20-character name shows its first 16
        // characters followed by "...".
        if(deviceName.length() >16) {
            txtTitle.setText(deviceName.substring(0, 16).concat("..."));
        } else  {
            txtTitle.setText(deviceName);
        }

        Button btnHistory = (Button) dialog.getWindow().findViewById(R.id.history);
        Button btnClose = (Button)dialog.getWindow().findViewById(R.id.btn_cancel);
        if (!deviceFeatures.contains(RouterController.TYPE_INTERNET)) {
            btnHistory.setVisibility(View.GONE);
        }
        btnHistory.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Saves the MAC first, because the handler's ROUTER_HISTORY_REFRESH case opens the
                // history dialog for selectedMac. Any progress dialog already showing is replaced,
                // a command timeout of 30 is scheduled, and the DNS query log is requested, tagged
                // with the ROUTER_HISTORY_REFRESH ordinal.
                selectedMac = RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.MAC, intPos);
                dismissProgress();
                progressDialog = ((HostActivity)getActivity()).createProgressDialog(getString(R.string.msg_please_wait), 180000, null);
                progressDialog.show();
                scheduleCommandTimeout(30);
                routerController.refreshDnsQueryLog(RouterController.RouterEvent.ROUTER_HISTORY_REFRESH.ordinal());
                dialog.dismiss();
            }
        });

        Button btnBlock = (Button) dialog.getWindow().findViewById(R.id.btn_block);
        if (RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.MAC,
                intPos).equalsIgnoreCase(WifiUtil.getMacAddress2(getActivity()))) {
            btnBlock.setVisibility(View.GONE);
        }
        btnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New entries go at the current count of each table, which is the end of the MAC
                // filter table and the end of the WLAN ACL table.
                int intFilterIndex = RouterSettings.getInstance().getMacFilterCount();
                int intAclIndex = RouterSettings.getInstance().getWlanAclCount();

                // Nothing is written unless isDeviceConnected returns false for this MAC.
                // Otherwise the click only closes the dialog.
                if (!isDeviceConnected(RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.MAC,
                                intPos))) {
                    // The MAC filter entry is written only while the table is below
                    // getMaxDhcpClients. The ACL entry is checked separately against
                    // getMaxWlanAclEntries. A full table is skipped without notice, and the icon
                    // still flips.
                    if (intFilterIndex < RouterSettings.getInstance().getMaxDhcpClients()) {
                        RouterSettings.getInstance().setMacFilterEntry(intFilterIndex,
                                RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.MAC,intPos),
                                RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.HOST_NAME,intPos), "1");
                    }
                    if (intAclIndex < RouterSettings.getInstance().getMaxWlanAclEntries()) {
                        RouterSettings.getInstance().setWlanAclEntry(intAclIndex,
                                RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.MAC,intPos), "1");
                    }

                    // Toggles the cached row between "0" and "1". refreshDeviceLists reuses the
                    // cache, so the new icon appears, and updateBottomBar shows the reset/save bar
                    // once RouterSettings has unsaved changes.
                    HashMap hashMap = (HashMap) connectedDevices.get(intPos);
                    if (hashMap.get("iconstate").equals("0")){
                        hashMap.put("iconstate","1");
                    } else  {
                        hashMap.put("iconstate","0");
                    }

                    refreshDeviceLists();
                    updateBottomBar();
                }

                // Dismisses only if the dialog is still showing.
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Opens the action dialog for a suspect row. Unwelcome entries carry only a MAC, so the title
     * is "--" and History is always hidden. The Block button is relabelled to add the MAC to the
     * router access list.
     */
    private void showSuspectDeviceDialog(final ArrayList suspectDevices, final int intPos){
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.dialog_view_rt_device_list);

        TextView txtTitle = (TextView)dialog.getWindow().findViewById(R.id.txt_title);
        txtTitle.setText("--");
        Button btnHistory = (Button) dialog.getWindow().findViewById(R.id.history);
        btnHistory.setVisibility(View.GONE);

        Button btnBlock = (Button) dialog.getWindow().findViewById(R.id.btn_block);
        btnBlock.setText(R.string.msg_add_router_access_list);
        btnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ACL slot is the current ACL count, which is the end of the table.
                int intAcl = RouterSettings.getInstance().getWlanAclCount();

                // Both conditions must hold: isDeviceConnected returns false and the ACL has room.
                // The MAC filter entry is added through addMacFilterEntry with host name "--" and
                // flag "1", without an explicit index, and the ACL entry is written at the end of
                // its table.
                if (!isDeviceConnected(RouterSettings.getInstance().getUnwelcomeDevice(intPos)) &&
                        intAcl < RouterSettings.getInstance().getMaxWlanAclEntries()) {
                    RouterSettings.getInstance().addMacFilterEntry(RouterSettings.getInstance().getUnwelcomeDevice(intPos), "--", "1");
                    RouterSettings.getInstance().setWlanAclEntry(intAcl,
                            RouterSettings.getInstance().getUnwelcomeDevice(intPos), "1");

                    // Flips the cached suspect row so its icon changes from alert to block on the
                    // redraw.
                    HashMap hashMap = (HashMap) suspectDevices.get(intPos);
                    if (hashMap.get("iconstate").equals("0")){
                        hashMap.put("iconstate","1");
                    } else  {
                        hashMap.put("iconstate","0");
                    }

                    refreshDeviceLists();
                    updateBottomBar();
                }

                // Closes the dialog whether or not anything was written.
                dialog.dismiss();
            }
        });

        Button btnClose = (Button)dialog.getWindow().findViewById(R.id.btn_cancel);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens a confirmation that removes strMacAddress from both the MAC filter table and the WLAN
     * ACL table, then flips the row's icon in the given list. The title is the filter's host name
     * when the MAC is in the filter table, otherwise "--".
     */
    private void showBlockToggleDialog(final ArrayList devices, final int intPos, final String strMacAddress){
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.dialog_access_settings);
        Button btnOK = (Button) dialog.getWindow().findViewById(R.id.btn_ok);
        Button btnCancel = (Button)dialog.getWindow().findViewById(R.id.btn_access_cancel);
        TextView txtTitle = (TextView)dialog.getWindow().findViewById(R.id.txt_title);

        boolean bolFilterFound;
        int intFilterIndex;
        boolean bolWlanAclFound;
        int intWlanAclIndex;

        bolFilterFound = false;
        bolWlanAclFound = false;
        int intIndex;
        // Linear scan for the first filter entry whose address matches, ignoring case.
        for (intIndex = 0; intIndex < RouterSettings.getInstance().getMacFilterCount(); intIndex++) {
            if (RouterSettings.getInstance().getMacFilterAddr(intIndex).equalsIgnoreCase(strMacAddress)) {
                bolFilterFound = true;
                break;
            }
        }
        // After the loop the index is either the match or the table count. Only the found flag
        // decides whether it is used.
        intFilterIndex = intIndex;
        // The same scan over the WLAN ACL table.
        for (intIndex = 0; intIndex < RouterSettings.getInstance().getWlanAclCount(); intIndex++) {
            if (RouterSettings.getInstance().getWlanAclAddr(intIndex).equalsIgnoreCase(strMacAddress)) {
                bolWlanAclFound = true;
                break;
            }
        }
        intWlanAclIndex = intIndex;

        if (bolFilterFound) {
            txtTitle.setText(RouterSettings.getInstance().getMacFilterHostname(intFilterIndex));
        } else  {
            txtTitle.setText("--");
        }
        // The dialog is shown before its buttons get listeners. Both steps run in this one
        // UI-thread call, so no click can be handled in between.
        dialog.show();

        // The flags and indexes above are assigned more than once, so the anonymous listener
        // cannot capture them. These final copies hold their values at the moment the dialog
        // opened.
        final boolean finalBolFilterFound = bolFilterFound;
        final int finalIntFilterIndex = intFilterIndex;
        final boolean finalBolWlanAclFound = bolWlanAclFound;
        final int finalIntWlanAclIndex = intWlanAclIndex;
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each removal runs only when the MAC was found in that table, and the two
                // removals do not depend on each other. The indexes date from when the dialog
                // opened.
                if (finalBolFilterFound) {
                    RouterSettings.getInstance().removeMacFilterEntry(finalIntFilterIndex);
                }

                if (finalBolWlanAclFound) {
                    RouterSettings.getInstance().removeWlanAclEntry(finalIntWlanAclIndex);
                }

                // Flips the row's icon even when neither table held the MAC.
                HashMap hashMap = (HashMap) devices.get(intPos);
                if (hashMap.get("iconstate").equals("0")){
                    hashMap.put("iconstate","1");
                } else  {
                    hashMap.put("iconstate","0");
                }

                refreshDeviceLists();
                updateBottomBar();

                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    //Show the DNS query history of the given MAC address.
    private void showHistoryDialog(String macAddress) {
        // Builds the DNS history dialog for one MAC.
        Dialog d = new Dialog(getActivity(), R.style.CustomDialogTheme);
        d.setContentView(R.layout.dialog_history);

        ListView lst = (ListView) d.getWindow()
                .findViewById(R.id.history_list);

        // The adapter shows the strings returned by getDnsQueryResults for the MAC. The localized
        // no_history text is passed in as the second argument.
        lst.setAdapter(new ArrayAdapter(getActivity(),
                R.layout.listview_history, RouterSettings
                .getInstance().getDnsQueryResults(macAddress, this
                        .getResources().getString(R.string.no_history))));
        // Sizes the list to at most seven visible rows; see setListViewHeight.
        setListViewHeight(lst);

        Button btnOK = (Button) d.getWindow().findViewById(
                R.id.btn_history_close);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Opens the action dialog for a blocked row. The title is always "--". Block appends
     * macAddress to the MAC filter table with host name "--" and flag "1", writes no ACL entry,
     * and flips the row's icon.
     */
    private void showBlockedDeviceDialog(final ArrayList blockDevices, final int intPos, final String macAddress){
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.dialog_view_rt_device_list);

        TextView txtTitle = (TextView)dialog.getWindow().findViewById(R.id.txt_title);
        txtTitle.setText("--");

        Button btnHistory = (Button) dialog.getWindow().findViewById(R.id.history);
        Button btnClose = (Button)dialog.getWindow().findViewById(R.id.btn_cancel);
        // The feature check here is followed by an unconditional hide, so History stays hidden in
        // this dialog whatever deviceFeatures holds.
        if (!deviceFeatures.contains(RouterController.TYPE_INTERNET)) {
            btnHistory.setVisibility(View.GONE);
        }
        btnHistory.setVisibility(View.GONE);

        Button btnBlock = (Button) dialog.getWindow().findViewById(R.id.btn_block);
        btnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int intFilterIndex = RouterSettings.getInstance().getMacFilterCount();

                // The entry is written at the current filter count only while that count is below
                // getMaxDhcpClients. The icon flips in either case.
                if (intFilterIndex < RouterSettings.getInstance().getMaxDhcpClients()) {
                    RouterSettings.getInstance().setMacFilterEntry(intFilterIndex, macAddress, "--", "1");
                }

                HashMap hashMap = (HashMap) blockDevices.get(intPos);
                if (hashMap.get("iconstate").equals("0")){
                    hashMap.put("iconstate","1");
                } else  {
                    hashMap.put("iconstate","0");
                }

                refreshDeviceLists();
                updateBottomBar();

                // Dismisses only if the dialog is still showing.
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
     }

    /**
     * Wires the speed refresh area.
     */
    @Override
    protected void setClickListeners() {
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap reloads router data only after CONNECT_SUCCESS has set routerConnected and
                // verifyNetworkState passes.
                if (routerConnected && verifyNetworkState()) {
                    refreshRouter();
                }
            }
        });
    }

    /**
     * Create config object for fragment bar
     * @return config data
     */
    @Override
    protected FragmentBase.ToolbarConfig createBarConfig(){
        // Reads the device the host stored under "id_current_device". The title is empty when
        // there is none.
        final DeviceInfo currentDevice = (DeviceInfo) getData("id_current_device");
        final FragmentBase.ToolbarConfig toolbarConfig = new FragmentBase.ToolbarConfig();
        if (null != currentDevice) {
            toolbarConfig.title = currentDevice.getDisplayName();
        } else {
            toolbarConfig.title = "";
        }
        return toolbarConfig;
    }

    /**
     * Update status rows, device lists and bottom bar UI
     */
    @Override
    protected void updateViews(){
        // Redraws in this order: wireless icon, speed (only when deviceFeatures includes
        // TYPE_INTERNET), status rows, device sections, bottom bar. Any exception is logged and
        // swallowed, and the steps after it are skipped.
        try {
            updateWirelessIcon();
            if (deviceFeatures.contains(RouterController.TYPE_INTERNET)) {
                updateSpeed();
            }
            populateStatusRows();
            refreshDeviceLists();
            updateBottomBar();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(logTag, "updateTextField", e.getMessage());
        }
    }

    /**
     * Return landscape layout id
     * @return layout id
     */
    @Override
    protected int getLayoutId(){
        // Layout inflated for this landscape screen.
        return R.layout.fragment_router_status_land;
    }

    /**
     * Reset previous selection when click back button
     */
    @Override
    public void navigateBack(){
        ((HostActivity) getActivity()).setData("id_clearselection", null);
        // Runs after the host's "id_clearselection" data has been reset to null.
        super.navigateBack();
    }

    /**
     * Shows the bar configured in bindViews, with reset on the left and save-and-reboot on the
     * right, when RouterSettings has unsaved changes. Otherwise it passes null, which hides the
     * bar.
     */
    protected void updateBottomBar() {
        if (RouterSettings.getInstance().hasUnsavedChanges()) {
            AppLog.debug(logTag, "checkBottomBar", "Trace: getSettingsChanged = true");
            applyBottomBarConfig(bottomBarConfig);
        } else {
            AppLog.debug(logTag, "checkBottomBar", "Trace: getSettingsChanged = false");
            applyBottomBarConfig(null);
        }
    }

    /**
     * Update title bar UI
     * @param mConfig config object
     */
    @Override
    protected void setBarConfig(FragmentBase.ToolbarConfig mConfig) {
        // Returns when the fragment has no activity, because inflation and resources need it.
        if (getActivity() == null) return;

        // Inflates the landscape toolbar without a parent. It is added to the content container
        // below.
        final View mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_toolbar_landscape, null);
        ViewGroup mParent = getContentContainer();
        ImageButton mBtnHome = (ImageButton)mView.findViewById(R.id.btn_mydlink_home_view);
        ImageButton mBtnSetting = (ImageButton)mView.findViewById(R.id.btn_setting);
        ImageButton mBtnReboot = (ImageButton)mView.findViewById(R.id.btn_reboot);
        TextView mBarTitleView = (TextView)mView.findViewById(R.id.title_name);

        mBtnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the landscape settings screen under the tag "RTSettingFgmtLand".
                openFragment(new SettingsLandFragment(), "RTSettingFgmtLand");
            }
        });

        mBtnReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers reboot-with-save only when verifyNetworkState passes.
                if (verifyNetworkState()){
                    showRebootWithSaveDialog();
                }
            }
        });

        // The home button is always shown as selected on this screen.
        mBtnHome.setSelected(true);
        if(null != mConfig){
            mBarTitleView.setText(mConfig.title);
            // A color of 0 counts as unset, so the title falls back to black and the background to
            // white. With a null config the toolbar keeps its layout defaults and no title.
            if(mConfig.titleColor == 0){
                mBarTitleView.setTextColor(getResources().getColor(R.color.black));
            }
            else{
                mBarTitleView.setTextColor(mConfig.titleColor);
            }

            if(mConfig.backgroundColor == 0){
                mView.setBackgroundColor(getResources().getColor(R.color.white));
            }
            else{
                mView.setBackgroundColor(mConfig.backgroundColor);
            }
        }
        // Removing the existing children first keeps repeated calls from stacking toolbars in the
        // container.
        mParent.removeAllViews();
        mParent.addView(mView);
        mParent.setVisibility(View.VISIBLE);

    }

    /**
     * Empties each cache and sets it to null. A null cache is what makes the next
     * refreshDeviceLists reread RouterSettings instead of reusing rows with flipped icons.
     */
    protected void clearDeviceLists() {
        if (null != connectedDevices) {
            connectedDevices.clear();
            connectedDevices = null;
        }
        if (null != suspectDevices) {
            suspectDevices.clear();
            suspectDevices = null;
        }
        if (null != blockedDevices) {
            blockedDevices.clear();
            blockedDevices = null;
        }
    }

    /**
     * Display section header
     */
    protected void addDeviceSectionHeaders() {
        // Fills each section with just its title header, which is also what refreshDeviceLists
        // shows for an empty section.
        connectedSection.removeAllViews();
        suspectSection.removeAllViews();
        blockedSection.removeAllViews();
        // Index 0 is connected, 1 is suspect, 2 is blocked.
        for(int i=0; i<3; i++){
            // The inflater comes from the activity, so this needs an attached fragment.
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View sectionHeader = inflater.inflate(R.layout.section_header_row, null);
            // Every header gets the same R.id.section id. They sit in different containers.
            sectionHeader.setId(R.id.section);
            TextView txtTitle = (TextView)sectionHeader.findViewById(R.id.txt_header);
            txtTitle.setVisibility(View.VISIBLE);
            switch(i){
                case 0:
                    txtTitle.setText(getString(R.string.msg_connected));
                    connectedSection.addView(sectionHeader);
                    break;
                case 1:
                    txtTitle.setText(getString(R.string.msg_suspect));
                    suspectSection.addView(sectionHeader);
                    break;
                case 2:
                    txtTitle.setText(getString(R.string.router_access_empty_hint));
                    blockedSection.addView(sectionHeader);
                    break;
            }
        }
    }

    /**
     * Display router status rows
     */
    protected void addStatusRows() {
        // Adds five titled rows with empty values as placeholders until populateStatusRows
        // replaces them. Each row is tagged with its index 0 to 4.
        statusContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        for (int intStatus = 0; intStatus < 5; intStatus++) {
            View rowFrame = inflater.inflate(R.layout.routerstringitem, null);
            TextView txtTitle = (TextView) rowFrame.findViewById(R.id.txt_title);
            TextView txtValue = (TextView) rowFrame.findViewById(R.id.txt_value);

            switch (intStatus) {
                case 0:
                    txtTitle.setText(getString(R.string.msg_device_name));
                    break;
                case 1:
                    // The band suffix is appended to the localized Wi-Fi label.
                    txtTitle.setText(getString(R.string.message_wifi_setting) + "(2.4GHz)");
                    break;
                case 2:
                    txtTitle.setText(getString(R.string.message_wifi_setting) + "(5GHz)");
                    break;
                case 3:
                    txtTitle.setText(getString(R.string.msg_wan_ip));
                    break;
                case 4:
                    txtTitle.setText(getString(R.string.msg_lan_address));
                    break;
            }
            txtValue.setText("");
            rowFrame.setTag(intStatus);
            statusContainer.addView(rowFrame);
        }
    }

    /**
     * Build the device lists from router data and show them in their sections
     */
    protected void refreshDeviceLists() {
        // Rebuilds all three sections. Every existing child view is dropped, and each cache is
        // either reused or rebuilt from RouterSettings.
        connectedSection.removeAllViews();
        suspectSection.removeAllViews();
        blockedSection.removeAllViews();

        ArrayList arrConnectedDev = new ArrayList();
        ArrayList arrSuspectDev = new ArrayList();
        ArrayList arrBlockDev = new ArrayList();

        // The connected cache is built only when null. Until clearDeviceLists runs, later
        // refreshes show the same maps, including any flipped icons, and do not reread the DHCP
        // table.
        if (null == connectedDevices) {
            int intIndex = 0;
            HashMap mapDev;
            String strDeviceName;
            int intDhcp = RouterSettings.getInstance().getDhcpClientCount();
            while (intIndex < intDhcp) {

                // Only DHCP entries whose MAC gets false from isDeviceConnected become rows, so a
                // cache index can differ from the DHCP index it came from.
                if (!isDeviceConnected(RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.MAC, intIndex))) {
                    strDeviceName = RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.HOST_NAME, intIndex);
                    // An empty host name shows as "--". A name over 16 characters becomes its
                    // first 16 characters plus "...".
                    if (strDeviceName.equalsIgnoreCase(""))
                        strDeviceName = "--";
                    if(strDeviceName.length() >16) {
                        strDeviceName = strDeviceName.substring(0, 16).concat("...");
                    }
                    mapDev = new HashMap();
                    mapDev.put("name", strDeviceName);
                    mapDev.put("address", RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.IP_ADDRESS, intIndex) +
                            "/ " + RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.MAC, intIndex));
                    // "0" is the starting icon state for every freshly built row.
                    mapDev.put("iconstate", "0");
                    arrConnectedDev.add(mapDev);
                    AppLog.debug(logTag, "getDeviceLists", "Trace: arrConnectedDev add name = " + mapDev.get("name") + " ,address = " + mapDev.get("address"));

                }
                intIndex++;
            }
            connectedDevices = arrConnectedDev;
        } else {
            arrConnectedDev = connectedDevices;
        }

        // The suspect cache is built from the unwelcome list, using the same isDeviceConnected
        // filter and the same rebuild-only-when-null rule.
        if (null == suspectDevices) {
            int intIndex = 0;
            int intUnwelcome = RouterSettings.getInstance().getUnwelcomeCount();

            while (intIndex < intUnwelcome) {
                if (!isDeviceConnected(RouterSettings.getInstance().getUnwelcomeDevice(intIndex))) {
                    HashMap mapDev = null;
                    mapDev = new HashMap();
                    // Unwelcome entries carry no host name or IP, so the name is "--" and the
                    // address starts with a dashed placeholder before "/ " and the MAC.
                    mapDev.put("name", "--");
                    mapDev.put("address", "-  .  -  .  -  .  -/ " +
                            RouterSettings.getInstance().getUnwelcomeDevice(intIndex));
                    mapDev.put("iconstate", "0");
                    arrSuspectDev.add(mapDev);
                    AppLog.debug(logTag, "getDeviceLists", "Trace: arrSuspectDev add name = " + mapDev.get("name") + " ,address = " + mapDev.get("address"));

                }

                intIndex++;
            }
            suspectDevices = arrSuspectDev;
        } else  {
            arrSuspectDev = suspectDevices;
        }

        if (null == blockedDevices){
            String strDeviceName;
            int intIndex = 0;
            HashMap mapDev;

            // The blocked list is kept only when the MAC filter mode is not "1"
            if (!RouterSettings.getInstance().getMacFilterMode().equals("1")) {
                // Every filter entry becomes a row here, with no connection check.
                int intCount = RouterSettings.getInstance().getMacFilterCount();


                while (intIndex < intCount) {
                        strDeviceName = RouterSettings.getInstance().getMacFilterHostname(intIndex);
                        if (strDeviceName.equalsIgnoreCase(""))
                            strDeviceName = "--";
                        if(strDeviceName.length() >16) {
                            strDeviceName = strDeviceName.substring(0, 16).concat("...");
                        }

                        mapDev = new HashMap();
                        mapDev.put("name", strDeviceName);
                        // The placeholder IP stands in front of "/ ", and
                        // BlockedDeviceClickListener splits on "/ " to get the MAC back.
                        mapDev.put("address", "-  .  -  .  -  .  -/ " + RouterSettings.getInstance().getMacFilterAddr(intIndex));
                        mapDev.put("iconstate", "0");

                        arrBlockDev.add(mapDev);
                        AppLog.debug(logTag, "getDeviceLists", "Trace: arrBlockDev add name = " + mapDev.get("name") + " ,address = " + mapDev.get("address"));

                    intIndex++;
                }
                // Assigned only inside the mode check. When the mode is "1" the cache stays null
                // and arrBlockDev stays empty.
                blockedDevices = arrBlockDev;
            }
        } else  {
            arrBlockDev = blockedDevices;
        }

        // Draws the sections in the order connected, suspect, blocked. An empty list gets its
        // title header; otherwise there is one row per cached map and no header.
        for (int j = 0; j < 3; j++) {

            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View sectionHeader;

            switch (j) {
                case 0:
                    int intCount = arrConnectedDev.size();
                    if (intCount == 0) {
                        sectionHeader = inflater.inflate(R.layout.section_header_row, null);
                        sectionHeader.setId(R.id.section);
                        TextView txtTitle = (TextView)sectionHeader.findViewById(R.id.txt_header);
                        txtTitle.setVisibility(View.VISIBLE);
                        txtTitle.setText(getString(R.string.msg_connected));
                        connectedSection.addView(sectionHeader);
                    } else {
                        View deviceItem;

                        ImageView ivIcon;
                        TextView txtNameField;
                        TextView txtNameValue;
                        ImageView ivLastArrow;

                        HashMap mapDev = null;
                        for (int intIndex = 0; intIndex < arrConnectedDev.size(); intIndex++) {
                            // Rows are inflated anew on each refresh without a parent, and the
                            // right arrow is hidden on each one.
                            deviceItem = inflater.inflate(R.layout.device_rt_listitem, null);

                            ivIcon = (ImageView) deviceItem.findViewById(R.id.device_type);
                            txtNameField = (TextView) deviceItem.findViewById(R.id.stringtitle);
                            txtNameValue = (TextView) deviceItem.findViewById(R.id.stringvalue);
                            ivLastArrow = (ImageView) deviceItem.findViewById(R.id.icon_arrow_right);
                            ivLastArrow.setVisibility(View.GONE);

                            mapDev = (HashMap) arrConnectedDev.get(intIndex);
                            txtNameField.setText((String) mapDev.get("name"));
                            txtNameValue.setText((String) mapDev.get("address"));
                            // Connected icons: "0" shows allow and "1" shows block.
                            if (mapDev.get("iconstate").equals("0")){
                                ivIcon.setImageResource(R.drawable.rt_access_allow);
                            } else  {
                                ivIcon.setImageResource(R.drawable.rt_access_block);
                            }

                            // The list index becomes the view id. DeviceItemClickListener reads it
                            // back with getId. The same ids repeat across sections, which works
                            // because each section has its own listener class.
                            deviceItem.setId(intIndex);
                            deviceItem.setOnClickListener(new DeviceItemClickListener());
                            connectedSection.addView(deviceItem);
                        }
                    }
                    break;
                case 1:
                    int intSuspectCount = arrSuspectDev.size();
                    if (intSuspectCount == 0) {
                        sectionHeader = inflater.inflate(R.layout.section_header_row, null);
                        sectionHeader.setId(R.id.section);
                        TextView txtTitle = (TextView)sectionHeader.findViewById(R.id.txt_header);
                        txtTitle.setVisibility(View.VISIBLE);
                        txtTitle.setText(getString(R.string.msg_suspect));
                        suspectSection.addView(sectionHeader);
                    } else {
                        View deviceItem;

                        ImageView ivIcon;
                        TextView txtNameField;
                        TextView txtNameValue;
                        ImageView ivLastArrow;

                        HashMap mapDev;
                        for (int intIndex = 0; intIndex < arrSuspectDev.size(); intIndex++) {
                            deviceItem = inflater.inflate(R.layout.device_rt_listitem, null);

                            ivIcon = (ImageView) deviceItem.findViewById(R.id.device_type);
                            txtNameField = (TextView) deviceItem.findViewById(R.id.stringtitle);
                            txtNameValue = (TextView) deviceItem.findViewById(R.id.stringvalue);
                            ivLastArrow = (ImageView) deviceItem.findViewById(R.id.icon_arrow_right);
                            ivLastArrow.setVisibility(View.GONE);

                            mapDev = (HashMap) arrSuspectDev.get(intIndex);
                            txtNameField.setText((String) mapDev.get("name"));
                            txtNameValue.setText((String) mapDev.get("address"));

                            // Suspect icons: "0" shows alert and "1" shows block.
                            if (mapDev.get("iconstate").equals("0")){
                                ivIcon.setImageResource(R.drawable.rt_access_alert);
                            } else  {
                                ivIcon.setImageResource(R.drawable.rt_access_block);
                            }

                            deviceItem.setId(intIndex);
                            // SuspectDeviceClickListener reads the index back from this id.
                            deviceItem.setOnClickListener(new SuspectDeviceClickListener());
                            suspectSection.addView(deviceItem);
                        }
                    }
                    break;
                case 2:
                    int intCountBlock = arrBlockDev.size();
                    if (intCountBlock == 0) {
                        sectionHeader = inflater.inflate(R.layout.section_header_row, null);
                        sectionHeader.setId(R.id.section);
                        TextView txtTitle = (TextView)sectionHeader.findViewById(R.id.txt_header);
                        txtTitle.setVisibility(View.VISIBLE);
                        txtTitle.setText(getString(R.string.router_access_empty_hint));
                        blockedSection.addView(sectionHeader);
                    } else {
                        View deviceItem;

                        ImageView ivIcon;
                        TextView txtNameField;
                        TextView txtNameValue;
                        ImageView ivLastArrow;

                        HashMap mapDev;
                        for (int intIndex = 0; intIndex < arrBlockDev.size(); intIndex++) {
                            deviceItem = inflater.inflate(R.layout.device_rt_listitem, null);

                            ivIcon = (ImageView) deviceItem.findViewById(R.id.device_type);
                            txtNameField = (TextView) deviceItem.findViewById(R.id.stringtitle);
                            txtNameValue = (TextView) deviceItem.findViewById(R.id.stringvalue);
                            ivLastArrow = (ImageView) deviceItem.findViewById(R.id.icon_arrow_right);
                            ivLastArrow.setVisibility(View.GONE);

                            mapDev = (HashMap) arrBlockDev.get(intIndex);
                            txtNameField.setText((String) mapDev.get("name"));
                            txtNameValue.setText((String) mapDev.get("address"));
                            // Blocked icons are reversed: "0" shows block and "1" shows allow.
                            if (mapDev.get("iconstate").equals("0")){
                                ivIcon.setImageResource(R.drawable.rt_access_block);
                            } else  {
                                ivIcon.setImageResource(R.drawable.rt_access_allow);
                            }

                            deviceItem.setId(intIndex);
                            // BlockedDeviceClickListener reads the index back from this id and
                            // looks up the blocked cache.
                            deviceItem.setOnClickListener(new BlockedDeviceClickListener());
                            blockedSection.addView(deviceItem);
                        }

                    }
                    break;
            }
        }
    }

    /**
     * Replaces the placeholder rows with real values: model name, 2.4 GHz SSID, 5 GHz SSID, WAN IP
     * and LAN address. A wireless row is left out when deviceFeatures lacks that band. The tags
     * keep the original index, so a router without 5 GHz gets rows tagged 0, 1, 3 and 4.
     */
    protected void populateStatusRows() {
        statusContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        for (int intStatus = 0; intStatus < 5; intStatus++) {
            View statusRow = null;
            View rowFrame = inflater.inflate(R.layout.routerstringitem, null);
            rowFrame.setBackgroundResource(R.drawable.abs__list_longpressed_holo);
            TextView txtTitle = (TextView)rowFrame.findViewById(R.id.txt_title);
            TextView txtValue = (TextView)rowFrame.findViewById(R.id.txt_value);
            switch (intStatus) {
                case 0:
                    txtTitle.setText(getString(R.string.msg_device_name));
                    // currentDevice is assigned in bindViews and must not be null here.
                    txtValue.setText(currentDevice.getModelName() );
                    statusRow = rowFrame;
                    break;
                case 1:
                    txtTitle.setText(getString(R.string.message_wifi_setting) + "(2.4GHz)");
                    if (deviceFeatures.contains(RouterController.TYPE_WIRELESS)) {
                        // The SSID value is converted with toString, then cut to 16 characters
                        // plus "..." when longer.
                        String strSSID24 = RouterSettings.getInstance().getWireless24Value(RouterSettings.Wireless24Field.SSID).toString();
                        if(strSSID24.length() >16) {
                            strSSID24 = strSSID24.substring(0, 16).concat("...");
                        }
                        txtValue.setText(strSSID24);
                        statusRow = rowFrame;
                    }
                    break;
                case 2:
                    txtTitle.setText(getString(R.string.message_wifi_setting) + "(5GHz)");
                    if (deviceFeatures.contains(RouterController.TYPE_WIRELESS_5G)) {
                        // The 5 GHz SSID is shortened the same way, to 16 characters plus "...".
                        String strSSID5 = RouterSettings.getInstance().getWireless5Value(RouterSettings.Wireless5Field.SSID);
                        if(strSSID5.length() >16) {
                            strSSID5 = strSSID5.substring(0, 16).concat("...");
                        }
                        txtValue.setText(strSSID5);
                        statusRow = rowFrame;
                    }
                    break;

                case 3:
                    txtTitle.setText(getString(R.string.msg_wan_ip));
                    txtValue.setText(RouterSettings.getInstance().getInternetValue(RouterSettings.InternetField.IP_ADDRESS));
                    statusRow = rowFrame;
                    break;

                case 4:
                    txtTitle.setText(getString(R.string.msg_lan_address));
                    // The LAN network address, read from RouterSettings under the field name as
                    // spelled there.
                    txtValue.setText(RouterSettings.getInstance().getNetworkField(RouterSettings.RouterField.LAN_NETWROK_ADDRESS));
                    statusRow = rowFrame;
                    break;
                default:
                    statusRow = rowFrame;
                    break;
            }
            // Wireless rows are shown only when the router supports that band
            if (statusRow != null) {
                // statusRow stays null for an unsupported band, so that row is neither tagged nor
                // added.
                statusRow.setTag(intStatus);
                statusContainer.addView(statusRow);
            }
        }
    }

    /**
     * Event lifecycle handler
     */
    @Override
    public void onDestroy() {
        // Runs the base teardown first, then drops the cached rows and calls the base
        // releaseResources.
        super.onDestroy();
        clearDeviceLists();
        releaseResources();
    }

    @Override
    protected void resetRouter() {
        // restoreSaved reverts RouterSettings. The caches are cleared so updateViews rebuilds rows
        // from the restored data. The last call hides the bar even if updateBottomBar showed it
        // during updateViews. Exceptions are logged and swallowed.
        try {
            RouterSettings.getInstance().restoreSaved();
            clearDeviceLists();
            updateViews();
            applyBottomBarConfig(null);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(logTag, "doReset", e.getMessage());
        }
    }

    @Override
    protected void saveAndReboot() {
        try {
            // The save and reboot runs on a new background thread. This method does not wait for
            // it, so the sections are rebuilt from RouterSettings at once. Exceptions thrown on
            // that thread are not caught by this try.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    routerController.saveAndReboot();
                }
            });
            thread.start();
            clearDeviceLists();
            refreshDeviceLists();
            // The bottom bar is hidden straight after the thread starts.
            applyBottomBarConfig(null);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(logTag, "doSaveReboot", e.getMessage());
        }
    }

    @Override
    protected void bindViews(View viewRoot) {
       // A Handler built with no arguments attaches to the looper of the thread running bindViews,
       // so these cases run on that thread.
       routerHandler = new Handler() {
           @Override
           public void handleMessage(Message msg) {
               super.handleMessage(msg);
               try {
                   // msg.obj must be a RouterController.RouterEvent. Any other object throws
                   // ClassCastException and a null throws NullPointerException; both are caught
                   // and logged below.
                   switch ((RouterController.RouterEvent) msg.obj) {
                       case CONNECT_SUCCESS:
                           AppLog.info(logTag, "handleMessage", "Trace: CONNECT_SUCCESS");
                           // routerConnected gates the refresh tap set in setClickListeners.
                           routerConnected = true;
                           updateViews();
                           dismissProgress();
                           break;

                       // Only logged; the screen does not change.
                       case ROUTER_API_CHANGE:
                           AppLog.info(logTag, "handleMessage", "Trace: ROUTER_API_CHANGE");
                           break;

                       case ROUTER_ERROR:
                           AppLog.info(logTag, "handleMessage", "Trace: ROUTER_ERROR");
                           dismissProgress();
                           // The progress dialog is removed before the reconnect prompt opens.
                           showReconnectDialog();
                           break;

                       case ROUTER_COMMAND_TIMEOUT:
                           AppLog.info(logTag, "handleMessage", "Trace: ROUTER_COMMAND_TIMEOUT");
                           dismissProgress();
                           break;

                       case ROUTER_HISTORY_REFRESH:
                           AppLog.info(logTag, "handleMessage", "Trace: ROUTER_HISTORY_REFRESH");
                           dismissProgress();
                           // Opens the DNS history for the MAC saved when History was tapped.
                           showHistoryDialog(selectedMac);
                           break;
                       case ROUTER_SPEED_REFRESHED:
                           AppLog.info(logTag, "handleMessage", "Trace: ROUTER_SPEED_REFRESHED");
                           // Only the speed fields are redrawn for this event.
                           updateSpeed();
                           dismissProgress();
                           break;

                       default:
                           break;
                   }
               } catch (Exception e) {
                   e.printStackTrace();
                   AppLog.error(logTag, "handleMessage", e.getMessage());
               }

           }
       };

        wirelessIcon = (ImageView) viewRoot.findViewById(R.id.wireless_icon);
        deviceImage = (ImageView) viewRoot.findViewById(R.id.device_image);
        refreshLayout = (LinearLayout) viewRoot.findViewById(R.id.linearlayout_refresh_speed);
        uploadSpeedValue = (TextView) viewRoot.findViewById(R.id.textview_upload_value);
        downloadSpeedValue = (TextView) viewRoot.findViewById(R.id.textview_download_value);

        uploadSpeedUnit = (TextView) viewRoot.findViewById(R.id.textview_upload_value_unit);
        downloadSpeedUnit = (TextView) viewRoot.findViewById(R.id.textview_download_value_unit);



        // Assigned before addStatusRows, which clears and fills this container.
        statusContainer = (LinearLayout)viewRoot.findViewById(R.id.container_rt_fixed_items);
        addStatusRows();

        // All three sections are assigned before addDeviceSectionHeaders, which writes to each of
        // them.
        connectedSection = (LinearLayout) viewRoot.findViewById(R.id.section_connected_devices);
        suspectSection = (LinearLayout) viewRoot.findViewById(R.id.section_suspect_devices);
        blockedSection = (LinearLayout) viewRoot.findViewById(R.id.section_blocked_devices);
        addDeviceSectionHeaders();

        // Reads shared objects the host stored under these keys: the tunnel manager, the current
        // device and the feature list. Later methods dereference currentDevice and deviceFeatures
        // without null checks.
        tunnelManager = (TunnelManager)getData("id_tunnel_ctrl");
        currentDevice = (DeviceInfo)getData("id_current_device");
        deviceFeatures = (List)getData("id_device_features");

        // Loads the icon for the model and icon key. When that returns null, the default image for
        // the model is used.
        Bitmap deviceImageBitmap = DeviceUtils.loadDeviceIcon(getActivity(),
                currentDevice.getModelName(), currentDevice.getIconKey());
        if (null == deviceImageBitmap) {
            deviceImageBitmap = LiteUtils.getDeviceDefaultImage(
                    getActivity(), currentDevice.getModelName());
            AppLog.info(logTag, "initView","Trace: Use default device image.");
        }
        deviceImage.setImageBitmap(deviceImageBitmap);

        //Initialize bottom bar configuration
        bottomBarConfig = new BottomBarFragment.BottomBarConfig();
        // Two-button mode, with reset on the left and save-and-reboot on the right.
        // updateBottomBar passes this config to show the bar.
        bottomBarConfig.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
        bottomBarConfig.leftText = getString(R.string.router_reset_settings);
        bottomBarConfig.rightText = getString(R.string.router_save_and_reboot);


        // A progress dialog is created here so dismissProgress has one to act on before any
        // command is sent. The 180000 argument is passed to createProgressDialog.
        progressDialog = ((HostActivity) getActivity()).createProgressDialog(
                getString(R.string.msg_please_wait), 180000, null);
        // Gives RouterSettings the activity as its context.
        RouterSettings.getInstance().setContext(getActivity());
    }

    /**
     * Click handler for suspect rows. It takes the view id as the row index and reads the MAC at
     * that index from the WLAN ACL table. It opens the suspect dialog when isDeviceConnected
     * returns false, otherwise the removal confirmation.
     */
    public class SuspectDeviceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int intPos = v.getId();
            String macAddress = RouterSettings.getInstance().getWlanAclAddr(intPos);

            if (!isDeviceConnected(macAddress)) {
                showSuspectDeviceDialog(suspectDevices, intPos);
            } else  {
                showBlockToggleDialog(suspectDevices, intPos, macAddress);
            }
        }
    }

    /**
     * Click handler for connected rows. It reads the MAC from the DHCP table at the row's view id,
     * then picks the dialog the same way as the suspect handler.
     */
    public class DeviceItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int intPos = v.getId();
            String macAddress = RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.MAC, intPos);

            if (!isDeviceConnected(macAddress)) {
                showConnectedDeviceDialog(connectedDevices, intPos);
            } else {
                showBlockToggleDialog(connectedDevices, intPos, macAddress);
            }
        }
    }

    /**
     * Click handler for blocked rows. It takes the MAC from the cached row's address by splitting
     * on "/ " and keeping the second part, so "-  .  -  .  -  .  -/ 00:11:22:33:44:55" gives
     * "00:11:22:33:44:55".
     */
    public class BlockedDeviceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int intPos = v.getId();
            HashMap mapDev = (HashMap) blockedDevices.get(intPos);
            String macAddress = ((String) mapDev.get("address")).split("/ ")[1];

            if(!isDeviceConnected(macAddress)){
                showBlockedDeviceDialog(blockedDevices, intPos, macAddress);
            } else {
                showBlockToggleDialog(blockedDevices, intPos, macAddress);
            }
        }
    }

}
