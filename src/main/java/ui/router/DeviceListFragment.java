/*
 * Lists the devices a router knows about in three expandable groups, built from the RouterSettings
 * singleton: DHCP clients not in the filter lists, unwelcome devices, and MAC filter or WLAN ACL
 * entries. getGroups creates each group's header, footer and SimpleAdapter, then calls
 * refreshDeviceLists, which fills the row lists, caches them with setData and shows each empty
 * group's footer message. onGroupsRebuilt puts click listeners on the rows, which open either a
 * block dialog or an options dialog that removes entries. The internet button starts a DNS log
 * refresh with code 200, and the handler answers it by showing the query history for pendingMac.
 * The resumed and progressPending flags keep dialogs in step with the lifecycle.
 */
package ui.router;

import com.drarano.mydlink.lite20.R;
import app.host.ExpandableScrollFragment;
import app.log.TunnelSettings;
import app.router.RouterController;
import app.router.RouterSettings;
import app.router.RouterSettings.DhcpClientField;
import app.wifi.WifiUtil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the devices known to the router in three expandable groups:
 * connected, suspect and blocked devices.
 *
 * Tapping a row opens a dialog to block or unblock the device, or to
 * view its DNS query history.
 */
public class DeviceListFragment extends ExpandableScrollFragment {

    /**
     * Group indices are fixed: 0 is connected, 1 is suspect and 2 is blocked. getGroups,
     * onGroupsRebuilt and updateGroupVisibility branch on these values.
     */
    private static final int GROUP_COUNT = 3;

    /**
     * Tag passed to TunnelSettings.logStageC by onGroupToggled and the row click listeners.
     */
    private String logTag16 = "RTListFgmt";

    /**
     * Read from getData in onCreateView and checked for RouterController.TYPE_INTERNET to decide
     * whether the internet button stays visible.
     */
    private List deviceFeatures;
    /**
     * Also read from getData in onCreateView. Its handler is set to this fragment's handler, so
     * the reply to refreshDnsQueryLog arrives here.
     */
    private RouterController routerController;

    /** True while the fragment is resumed; gates showing dialogs. */
    boolean resumed;
    /** Last MAC the user picked; persists across the DNS-history fetch. */
    String pendingMac;
    /** True if the progress dialog was showing when paused and is shown again on resume. */
    private boolean progressPending;
    /**
     * Rebuilt by each getGroups call with one ExpandableGroup per index. updateGroupVisibility and
     * onGroupToggled index it by group id.
     */
    List groups2;

    /**
     * Each element is a HashMap with imgConnectedDevice (a drawable id), iconstate ("0" or "1"),
     * txtConnectedDeviceName and txtConnectedIpAddress (text ending in "/ " plus an address). On
     * first build, createAdapter creates the list, so the adapter, this field and the cached data
     * hold the same list object.
     */
    private ArrayList connectedDevices;
    private SimpleAdapter connectedAdapter;
    private ArrayList suspectDevices;
    private SimpleAdapter suspectAdapter;
    private ArrayList blockedDevices;
    private SimpleAdapter blockedAdapter;
    private ProgressDialog progressDialog;
    /**
     * Message code 200 matches the code that showProgress passes to refreshDnsQueryLog. Clearing
     * progressPending stops onResume from showing the progress again after the reply.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    progressDialog.dismiss();
                    progressPending = false;
                    // pendingMac was set by the internet button before showProgress was called.
                    showDeviceListDialog(pendingMac);
                    break;
            }
        }
    };

    /**
     * Fills the three device lists from the router settings, or takes
     * them from the cached data when present, then reloads the groups
     * and shows the empty message of each empty group.
     */
    private void refreshDeviceLists() {
        // Each group's branch sets its own flag. updateGroupVisibility then uses the flags to show
        // the empty message footers.
        boolean isConnectedListEmpty = false;
        boolean isSuspectListEmpty = false;
        boolean isBlockedListEmpty = false;
        int icon_0=R.drawable.ic_host;
        int icon_1=R.drawable.ic_block;

        // Build the list on first load; otherwise reuse the cached one.
        if (getData("key_connectedDevices") == null) {
            // The list counts as empty until a row is added, so a DHCP count of zero, or only
            // known devices, leaves it true.
            isConnectedListEmpty = true;
            int count = RouterSettings.getInstance().getDhcpClientCount();
            for (int i = 0; i < count; i++) {
                // A client whose MAC is already in the MAC filter or WLAN ACL list is skipped
                // here. Such a device is listed only in the blocked group.
                if (isKnownDevice(RouterSettings.getInstance().getDhcpClientField(DhcpClientField.MAC, i))) {
                    continue;
                }
                isConnectedListEmpty = false;
                HashMap deviceAlias = new HashMap();
                deviceAlias.put("imgConnectedDevice", icon_0);
                deviceAlias.put("iconstate", "0");
                String deviceName = RouterSettings.getInstance().getDhcpClientField(DhcpClientField.HOST_NAME, i);
                // An empty host name is shown as "--".
                if (deviceName.equalsIgnoreCase("")) {
                    deviceName = "--";
                }
                // Truncate long host names.
                if (deviceName.length() > 16) {
                    // A 20-character name becomes its first 16 characters plus "...", 19
                    // characters in total. A name of exactly 16 characters is kept whole.
                    deviceName = deviceName.substring(0, 16).concat("...");
                }
                deviceAlias.put("txtConnectedDeviceName", deviceName);
                deviceAlias.put("txtConnectedIpAddress", RouterSettings.getInstance().getDhcpClientField(DhcpClientField.IP_ADDRESS, i) + "/ " + RouterSettings.getInstance().getDhcpClientField(DhcpClientField.MAC, i));
                connectedDevices.add(deviceAlias);
            }
            // Caching the list lets createAdapter and later calls take it instead of reading
            // RouterSettings again.
            setData("key_connectedDevices", connectedDevices);
        } else {
            // With a cached list, emptiness comes only from its size. RouterSettings is not read
            // for this group.
            ArrayList tmpList = (ArrayList) getData("key_connectedDevices");
            connectedDevices = tmpList;
            if (tmpList.size() > 0) {
                isConnectedListEmpty = false;
            } else {
                isConnectedListEmpty = true;
            }
        }

        // Suspect devices: unwelcome devices reported by the router that
        // are neither blocked nor already listed.
        if (getData("key_suspectDevices") == null) {
            isSuspectListEmpty = true;
            int count = RouterSettings.getInstance().getUnwelcomeCount();

            for (int i = 0; i < count; i++) {
                // The unwelcome entry is checked against the MAC lists by isKnownDevice and is
                // shown after "/ " in the row text.
                String ip = RouterSettings.getInstance().getUnwelcomeDevice(i);

                if (isKnownDevice(ip)) {
                    continue;
                }

                // Stops the same address from producing two rows. When the router reports one
                // address twice, the second copy matches the first row's text and is skipped.
                if (isSuspectListed(ip)) {
                    continue;
                }

                isSuspectListEmpty = false;
                HashMap deviceAlias = new HashMap();
                deviceAlias.put("imgConnectedDevice", R.drawable.ic_suspect_host);
                deviceAlias.put("iconstate", "0");
                deviceAlias.put("txtConnectedDeviceName", "--");
                // A dash placeholder takes the place of the IP, and the unwelcome address follows
                // "/ ".
                deviceAlias.put("txtConnectedIpAddress", "-  .  -  .  -  .  -/ " + RouterSettings.getInstance().getUnwelcomeDevice(i));
                suspectDevices.add(deviceAlias);
            }

            setData("key_suspectDevices", suspectDevices);
        } else {
            ArrayList tmpList = (ArrayList) getData("key_suspectDevices");
            suspectDevices = tmpList;
            if (tmpList.size() > 0) {
                isSuspectListEmpty = false;
            } else {
                isSuspectListEmpty = true;
            }
        }

        if (getData("key_blockDevices") == null) {
            isBlockedListEmpty = true;

            // Blocked entries are only listed when the MAC filter mode is not "1".
            if (!RouterSettings.getInstance().getMacFilterMode().equals("1")) {
                // When the mode is "1" this block is skipped entirely, so the blocked list stays
                // empty and its footer message shows.
                int count = RouterSettings.getInstance().getMacFilterCount();
                for (int i = 0; i < count; i++) {
                    // Every MAC filter entry makes a row, including one whose host name is empty,
                    // which then shows as "--".
                    isBlockedListEmpty = false;
                    HashMap deviceAlias = new HashMap();
                    deviceAlias.put("imgConnectedDevice", icon_1);
                    deviceAlias.put("iconstate", "0");
                    String deviceName = RouterSettings.getInstance().getMacFilterHostname(i);
                    if (deviceName.equalsIgnoreCase("")) {
                        deviceName = "--";
                    }
                    if (deviceName.length() > 16) {
                        deviceName = deviceName.substring(0, 16).concat("...");
                    }
                    deviceAlias.put("txtConnectedDeviceName", deviceName);
                    deviceAlias.put("txtConnectedIpAddress", "-  .  -  .  -  .  -/ " + RouterSettings.getInstance().getMacFilterAddr(i));
                    blockedDevices.add(deviceAlias);
                }

                // WLAN ACL entries not already in the MAC filter list are
                // listed as blocked too.
                count = RouterSettings.getInstance().getWlanAclCount();

                for (int i = 0; i < count; i++) {

                    boolean found = false;

                    // Compares against every MAC filter address without regard to case, so a MAC
                    // stored in both lists with different letter case still makes only one row.
                    for (int j = 0; j < RouterSettings.getInstance().getMacFilterCount(); j++) {
                        if (RouterSettings.getInstance().getMacFilterAddr(j).equalsIgnoreCase(RouterSettings.getInstance().getWlanAclAddr(i))) {
                            found = true;
                            break;
                        }
                    }

                    if (found == true) {
                        continue;
                    }

                    HashMap deviceAlias = new HashMap();
                    deviceAlias.put("imgConnectedDevice", icon_1);
                    deviceAlias.put("iconstate", "0");
                    deviceAlias.put("txtConnectedDeviceName", "--");
                    String data = RouterSettings.getInstance().getWlanAclAddr(i);

                    // A null or blank ACL address makes no row and does not clear the empty flag.
                    if (data != null && !data.trim().equals("")) {
                        deviceAlias.put("txtConnectedIpAddress", "-  .  -  .  -  .  -/ " + RouterSettings.getInstance().getWlanAclAddr(i));
                        blockedDevices.add(deviceAlias);
                        isBlockedListEmpty = false;
                    }
                }
            }
            // The list is stored even when the mode is "1" and the list is empty, so later calls
            // reuse that empty list.
            setData("key_blockDevices", blockedDevices);
        } else {
            ArrayList tmpList = (ArrayList) getData("key_blockDevices");
            blockedDevices = tmpList;
            if (tmpList.size() > 0) {
                isBlockedListEmpty = false;
            } else {
                isBlockedListEmpty = true;
            }
        }

        // Footer visibility is set after reload, from the flags worked out above.
        reload();
        updateGroupVisibility(isConnectedListEmpty, isSuspectListEmpty, isBlockedListEmpty);
    }

    /**
     * Lazily creates the adapter of the given group over its cached
     * device list.
     */
    private SimpleAdapter createAdapter(int groupId) {

        // Each adapter is created once and kept in its field, so later getGroups calls return the
        // same adapter. A cached list is reused as the adapter's data, and any group id other than
        // 0, 1 or 2 returns null.
        if (0 == groupId) {
            if (connectedAdapter == null) {
                ArrayList tmpList = (ArrayList) getData("key_connectedDevices");
                if (tmpList == null) {
                    connectedDevices = new ArrayList();
                } else {
                    connectedDevices = (ArrayList) tmpList;
                }
                // The three keys bind in order to the icon, name and address views. iconstate is
                // not displayed; only updateIcons reads it.
                connectedAdapter = new SimpleAdapter(getActivity(), connectedDevices, R.layout.devicelist_item, new String[]{"imgConnectedDevice", "txtConnectedDeviceName", "txtConnectedIpAddress"},
                        new int[]{R.id.imgConnectedDevice, R.id.txtConnectedDeviceName, R.id.txtConnectedIpAddress});
            }
            return connectedAdapter;
        } else if (1 == groupId) {
            if (suspectAdapter == null) {
                ArrayList tmpList = (ArrayList) getData("key_suspectDevices");
                if (tmpList == null) {
                    suspectDevices = new ArrayList();
                } else {
                    suspectDevices = (ArrayList) tmpList;
                }
                suspectAdapter = new SimpleAdapter(getActivity(), suspectDevices, R.layout.devicelist_item, new String[]{"imgConnectedDevice", "txtConnectedDeviceName", "txtConnectedIpAddress"},
                        new int[]{R.id.imgConnectedDevice, R.id.txtConnectedDeviceName, R.id.txtConnectedIpAddress});
            }
            return suspectAdapter;
        } else if (2 == groupId) {
            if (blockedAdapter == null) {
                ArrayList tmpList = (ArrayList) getData("key_blockDevices");
                if (tmpList == null) {
                    blockedDevices = new ArrayList();
                } else {
                    blockedDevices = (ArrayList) tmpList;
                }
                blockedAdapter = new SimpleAdapter(getActivity(), blockedDevices, R.layout.devicelist_item, new String[]{"imgConnectedDevice", "txtConnectedDeviceName", "txtConnectedIpAddress"},
                        new int[]{R.id.imgConnectedDevice, R.id.txtConnectedDeviceName, R.id.txtConnectedIpAddress});
            }
            return blockedAdapter;
        }

        return null;
    }

    /**
     * Returns true if {@code str} appears as a MAC in either the MAC
     * filter or the WLAN ACL lists. Always false when the MAC filter
     * mode is "1".
     */
    private boolean isKnownDevice(String str) {
        // Returns true on the first match in the MAC filter list, then in the WLAN ACL list.
        // Matching ignores case, and a null argument never matches, because equalsIgnoreCase(null)
        // is false.
        boolean ret = true;

        if (!RouterSettings.getInstance().getMacFilterMode().equals("1")) {

            int macFilterCount = RouterSettings.getInstance().getMacFilterCount();
            int wlanAclCount = RouterSettings.getInstance().getWlanAclCount();

            for (int i = 0; i < macFilterCount; i++) {
                if (RouterSettings.getInstance().getMacFilterAddr(i).equalsIgnoreCase(str)) {
                    return ret;
                }
            }

            for (int i = 0; i < wlanAclCount; i++) {
                if (RouterSettings.getInstance().getWlanAclAddr(i).equalsIgnoreCase(str)) {
                    return ret;
                }
            }

        }
        return false;
    }

    /**
     * Does a substring test on each suspect row's display text, "-  .  -  .  -  .  -/ " plus the
     * address. A shorter string that is a prefix of a listed address also counts as listed.
     */
    private boolean isSuspectListed(String str) {
        int listSize = suspectDevices.size();

        for (int i = 0; i < listSize; i++) {
            String ip = ((HashMap) suspectDevices.get(i)).get("txtConnectedIpAddress").toString();

            if (ip.contains(str)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether a dialog may be shown now: the fragment is attached to an
     * activity and resumed.
     */
    private boolean canShowDialog() {
        if (this.getActivity() == null) {
            return false;
        }

        return resumed;
    }

    private void showProgress() {
        // Returns early while the progress dialog is showing, so a second tap does not send
        // another request.
        if (progressDialog.isShowing()) {
            return;
        }
        if (canShowDialog()) {
            progressDialog.show();
        }
        // The request is sent even when the progress dialog cannot be shown. The reply with code
        // 200 goes to the handler, which shows the history.
        routerController.refreshDnsQueryLog(200);
    }

    /**
     * Limits the height of a list with more than seven rows to the
     * height of its first seven rows plus the dividers and a small pad.
     */
    private static void setListHeight(ListView listView) {
        // The adapter must be an ArrayAdapter; showDeviceListDialog sets one before calling this.
        ArrayAdapter la = (ArrayAdapter) listView.getAdapter();
        if (la == null) {
            return;
        }
        int count = la.getCount();
        int maxRows = 7;
        // A list of seven or fewer rows keeps the height from its layout.
        if (count <= maxRows) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < maxRows; i++) {
            View listItem = la.getView(i, null, listView);
            // measure(0, 0) passes MeasureSpec.UNSPECIFIED for both sides, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: 10 rows of 50 px with a 2 px divider give 7 × 50 + 2 × 9 + 40 = 408 px.
        params.height = totalHeight + (listView.getDividerHeight() * (la.getCount() - 1)) + 40;
        listView.setLayoutParams(params);
    }

    private void showConnectedDeviceDialog(final ArrayList list, final int position) {
        // Builds a dialog for a connected device that is in neither filter list. The title is the
        // DHCP host name at position, cut to 16 characters plus "...".
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogThemeLight);
        dialog.setContentView(R.layout.block_device_dialog2);
        TextView txtIp = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
        String str = RouterSettings.getInstance().getDhcpClientField(DhcpClientField.HOST_NAME, position);
        if (str.length() > 16) {
            txtIp.setText(str.substring(0, 16).concat("..."));
        } else {
            txtIp.setText(str);
        }
        Button btnDisAllowInternet = (Button) dialog.getWindow().findViewById(R.id.btnDisAllowInternet);
        Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
        // The internet button shows only when deviceFeatures contains TYPE_INTERNET.
        if (!deviceFeatures.contains(RouterController.TYPE_INTERNET)) {
            btnDisAllowInternet.setVisibility(View.GONE);
        }

        btnDisAllowInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The MAC is saved in pendingMac so the handler can show its DNS history after the
                // refresh reply. The dialog closes as soon as the request is sent.
                String mac = RouterSettings.getInstance().getDhcpClientField(DhcpClientField.MAC, position);
                pendingMac = mac;
                showProgress();
                dialog.dismiss();
            }
        });
        Button btnDisAllowConnect = (Button) dialog.getWindow().findViewById(R.id.btnDisAllowConnect);
        String devMac = RouterSettings.getInstance().getDhcpClientField(DhcpClientField.MAC, position);
        // Hides the block-connection button when the row's MAC equals this phone's MAC as given by
        // WifiUtil.getMacAddress2.
        if (devMac.equalsIgnoreCase(WifiUtil.getMacAddress2(getActivity()))) {
            btnDisAllowConnect.setVisibility(View.GONE);
        }
        btnDisAllowConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counts are read before any write, so each count is the next free index and
                // the set calls add at the end of each list.
                int macFilterCount = RouterSettings.getInstance().getMacFilterCount();
                int maxWlanAclCount = RouterSettings.getInstance().getWlanAclCount();

                // A device that is already known gets no writes, and the dialog just closes.
                if (!isKnownDevice(RouterSettings.getInstance().getDhcpClientField(DhcpClientField.MAC, position))) {
                    String macAddr = RouterSettings.getInstance().getDhcpClientField(DhcpClientField.MAC, position);
                    // Both the MAC filter add and the WLAN ACL add are checked against
                    // getMaxWlanAclEntries. When a list is full, its write is skipped on its own.
                    if (macFilterCount < RouterSettings.getInstance().getMaxWlanAclEntries()) {
                        RouterSettings.getInstance().setMacFilterEntry(macFilterCount, macAddr, RouterSettings.getInstance().getDhcpClientField(DhcpClientField.HOST_NAME, position), "1");
                    }

                    if (maxWlanAclCount < RouterSettings.getInstance().getMaxWlanAclEntries()) {
                        RouterSettings.getInstance().setWlanAclEntry(maxWlanAclCount, macAddr, "1");
                    }

                    // Flipping iconstate from "0" to "1" makes updateIcons show the block icon on
                    // this connected row.
                    HashMap deviceAlias = (HashMap) list.get(position);
                    if (deviceAlias.get("iconstate").equals("0")) {
                        deviceAlias.put("iconstate", "1");
                    } else {
                        deviceAlias.put("iconstate", "0");
                    }
                    updateIcons();
                    // refreshDeviceLists runs after updateIcons, so the reloaded groups show the
                    // new icon ids.
                    refreshDeviceLists();
                }

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (canShowDialog()) {
            dialog.show();
        }
    }

    private void showSuspectDeviceDialog(final ArrayList list, final int position) {
        // Builds the block dialog for a suspect device. The title is always "--", the internet
        // button is always hidden and the connect button is relabelled to block the device.
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogThemeLight);
        dialog.setContentView(R.layout.block_device_dialog2);
        TextView txtIp = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
        txtIp.setText("--");
        Button btnDisAllowInternet = (Button) dialog.getWindow().findViewById(R.id.btnDisAllowInternet);
        btnDisAllowInternet.setVisibility(View.GONE);
        Button btnDisAllowConnect = (Button) dialog.getWindow().findViewById(R.id.btnDisAllowConnect);
        btnDisAllowConnect.setText(R.string.block_device);

        btnDisAllowConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One capacity check on the WLAN ACL count guards both writes. The MAC filter
                // entry is appended with host name "--", and the ACL entry goes at index count.
                // When the ACL is full, nothing is written and the row is left as it was.
                int maxWlanAclCount = RouterSettings.getInstance().getWlanAclCount();

                if (!isKnownDevice(RouterSettings.getInstance().getUnwelcomeDevice(position))) {
                    if (maxWlanAclCount < RouterSettings.getInstance().getMaxWlanAclEntries()) {
                        RouterSettings.getInstance().addMacFilterEntry(RouterSettings.getInstance().getUnwelcomeDevice(position), "--", "1");
                        RouterSettings.getInstance().setWlanAclEntry(maxWlanAclCount, RouterSettings.getInstance().getUnwelcomeDevice(position), "1");

                        HashMap deviceAlias = (HashMap) list.get(position);
                        if (deviceAlias.get("iconstate").equals("0")) {
                            deviceAlias.put("iconstate", "1");
                        } else {
                            deviceAlias.put("iconstate", "0");
                        }
                        updateIcons();
                        refreshDeviceLists();
                    }
                }

                // The dialog closes whether or not anything was written.
                dialog.dismiss();

            }
        });

        Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (canShowDialog()) {
            dialog.show();
        }
    }

    private void showDeviceOptionsDialog(final ArrayList list, final int position, final String ip) {
        // Opens for an address already in a filter list and offers to remove it. The title is the
        // MAC filter host name when the address is found there, and "--" otherwise.
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogThemeLight);
        dialog.setContentView(R.layout.device_options_dialog);
        Button btnBlockDevice = (Button) dialog.getWindow().findViewById(R.id.PromptNo);
        Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnOptionsCancel);
        TextView tv = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);

        boolean macFilterFound = false;
        boolean wlanAclFound = false;

        int i;
        // When a match is found, the loop breaks with i on its index. Otherwise i ends equal to
        // the count and is not used, because macFilterFound stays false.
        for (i = 0; i < RouterSettings.getInstance().getMacFilterCount(); i++) {
            String addr = RouterSettings.getInstance().getMacFilterAddr(i);
            if (addr.equalsIgnoreCase(ip)) {
                macFilterFound = true;
                break;
            }
        }

        int j;
        // Same search in the WLAN ACL list. j holds the matching index only when wlanAclFound is
        // true.
        for (j = 0; j < RouterSettings.getInstance().getWlanAclCount(); j++) {
            String addr = RouterSettings.getInstance().getWlanAclAddr(j);
            if (addr.equalsIgnoreCase(ip)) {
                wlanAclFound = true;
                break;
            }
        }

        if (macFilterFound) {
            tv.setText(RouterSettings.getInstance().getMacFilterHostname(i));
        } else {
            tv.setText("--");
        }

        // The dialog is shown before its listeners are set, but no click can arrive until this
        // method returns.
        if (canShowDialog()) {
            dialog.show();
        }

        // The indices are captured when the dialog opens. A click removes the entries at those
        // indices in both lists.
        final boolean finalMacFilterFound = macFilterFound;
        final boolean finalWlanAclFound = wlanAclFound;
        final int finalI = i;
        final int finalJ = j;

        btnBlockDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalMacFilterFound) {
                    RouterSettings.getInstance().removeMacFilterEntry(finalI);
                }
                if (finalWlanAclFound) {
                    RouterSettings.getInstance().removeWlanAclEntry(finalJ);
                }

                // Flips iconstate. For a blocked row, "1" makes updateIcons show the host icon.
                HashMap deviceAlias = (HashMap) list.get(position);
                if (deviceAlias.get("iconstate").equals("0")) {
                    deviceAlias.put("iconstate", "1");
                } else {
                    deviceAlias.put("iconstate", "0");
                }
                updateIcons();
                refreshDeviceLists();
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

    private void showDeviceListDialog(String mac) {
        // Called by the handler after the DNS log refresh. getDnsQueryResults builds the rows for
        // mac and takes the unknown_dev string as its fallback text.
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogThemeLight);
        final String unknownDevice =  getResources().getString(R.string.unknown_dev);
        dialog.setContentView(R.layout.device_visited_sites_dialog);
        ListView lst = (ListView) dialog.getWindow().findViewById(R.id.lstHistory);
        final String[] visited = RouterSettings.getInstance().getDnsQueryResults(mac, unknownDevice);

        ArrayAdapter dataAdapter = new ArrayAdapter(getActivity(), R.layout.visited_sites_item, visited);
        lst.setAdapter(dataAdapter);
        // Must come after setAdapter, because setListHeight reads the adapter to limit the list to
        // seven rows.
        setListHeight(lst);

        Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnHistoryClose);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (canShowDialog()) {
            dialog.show();
        }
    }

    private void showUnknownDeviceDialog(final ArrayList list, final int position, final String ip) {
        // Opens for a blocked row whose address is in neither filter list. The title is "--" and
        // the internet button ends up hidden in every case.
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogThemeLight);
        dialog.setContentView(R.layout.block_device_dialog2);
        TextView txtIp = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
        txtIp.setText("--");
        Button btnDisAllowInternet = (Button) dialog.getWindow().findViewById(R.id.btnDisAllowInternet);
        Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
        if (!deviceFeatures.contains(RouterController.TYPE_INTERNET)) {
            btnDisAllowInternet.setVisibility(View.GONE);
        }
        btnDisAllowInternet.setVisibility(View.GONE);
        Button btnDisAllowConnect = (Button) dialog.getWindow().findViewById(R.id.btnDisAllowConnect);
        btnDisAllowConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes only a MAC filter entry at the next free index, with host name "--", and
                // only while the count is below getMaxWlanAclEntries. The WLAN ACL list is left
                // alone.
                int macFilterCount = RouterSettings.getInstance().getMacFilterCount();
                if (macFilterCount < RouterSettings.getInstance().getMaxWlanAclEntries()) {
                    RouterSettings.getInstance().setMacFilterEntry(macFilterCount, ip, "--", "1");
                }

                // The row's iconstate flips even when the list is full and nothing was written.
                HashMap deviceAlias = (HashMap) list.get(position);
                if (deviceAlias.get("iconstate").equals("0")) {
                    deviceAlias.put("iconstate", "1");
                } else {
                    deviceAlias.put("iconstate", "0");
                }
                updateIcons();
                refreshDeviceLists();

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_list;
    }

    /**
     * Each group's footer holds its empty message. The footer is made visible only when that
     * group's flag is true, a null footer is skipped and indices above 2 are ignored.
     */
    protected void updateGroupVisibility(boolean isConnectedListEmpty, boolean isSuspectListEmpty, boolean isBlockedListEmpty) {
        for (int i = 0; i < groups2.size(); i++) {
            ExpandableGroup eg = (ExpandableGroup) groups2.get(i);
            if (i == 0) {
                View footer = eg.footerView;
                if (footer != null) {
                    if (isConnectedListEmpty) {
                        footer.setVisibility(View.VISIBLE);
                    } else {
                        footer.setVisibility(View.GONE);
                    }
                }
            } else if (i == 1) {
                View footer = eg.footerView;
                if (footer != null) {
                    if (isSuspectListEmpty) {
                        footer.setVisibility(View.VISIBLE);
                    } else {
                        footer.setVisibility(View.GONE);
                    }
                }
            } else if (i == 2) {
                View footer = eg.footerView;
                if (footer != null) {
                    if (isBlockedListEmpty) {
                        footer.setVisibility(View.VISIBLE);
                    } else {
                        footer.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Sets each row's drawable from iconstate, where any value other than "0" counts as set.
     * Connected rows show the host icon for "0" and the block icon otherwise. Suspect rows show
     * the suspect icon for "0" and the block icon otherwise. Blocked rows are the other way round:
     * the block icon for "0" and the host icon for "1".
     */
    protected void updateIcons() {
        Integer icon_0 = R.drawable.ic_host;
        Integer icon_1 = R.drawable.ic_block;

        if (connectedDevices != null) {
            for (int i = 0; i < connectedDevices.size(); i++) {
                HashMap deviceAlias = (HashMap) connectedDevices.get(i);
                boolean state = deviceAlias.get("iconstate").equals("0") ? false : true;

                if (!state) {
                    deviceAlias.put("imgConnectedDevice", icon_0);
                } else {
                    deviceAlias.put("imgConnectedDevice", icon_1);
                }
            }
        }
        if (suspectDevices != null) {
            for (int i = 0; i < suspectDevices.size(); i++) {
                HashMap deviceAlias = (HashMap) suspectDevices.get(i);
                boolean state = deviceAlias.get("iconstate").equals("0") ? false : true;

                if (!state) {
                    deviceAlias.put("imgConnectedDevice", R.drawable.ic_suspect_host);
                } else {
                    deviceAlias.put("imgConnectedDevice", icon_1);
                }
            }
        }
        if (blockedDevices != null) {
            for (int i = 0; i < blockedDevices.size(); i++) {
                HashMap deviceAlias = (HashMap) blockedDevices.get(i);
                boolean state = deviceAlias.get("iconstate").equals("0") ? false : true;

                if (state) {
                    deviceAlias.put("imgConnectedDevice", icon_0);
                } else {
                    deviceAlias.put("imgConnectedDevice", icon_1);
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the shared controller and feature list, then points the controller at this handler
        // before the view is built.
        deviceFeatures = (List) getData("id_device_features");
        routerController = (RouterController) getData("id_router_ctrl");
        routerController.setHandler(handler);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.dns_query_request) + "...");
        // The progress dialog cannot be cancelled, so it stays up until the handler receives code
        // 200 or the fragment pauses.
        progressDialog.setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Removes queued messages so a late code 200 cannot run showDeviceListDialog after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // resumed is cleared first, so canShowDialog refuses while the fragment is paused. A
        // showing progress dialog is noted in progressPending so onResume can show it again.
        resumed = false;
        if (progressDialog.isShowing()) {
            progressPending = true;
        }
        progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // When the reply arrives during a pause, the handler clears progressPending and
        // canShowDialog blocks the history dialog, so neither dialog shows on resume.
        if (progressPending) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Row click listeners are set once the view exists, because onGroupsRebuilt looks up each
        // group's child views.
        onGroupsRebuilt();
    }

    @Override
    public List getGroups() {
        // Each call builds new header and footer views and replaces groups2. The adapters come
        // from createAdapter and stay the same across calls.
        groups2 = new ArrayList();

        for (int i = 0; i < GROUP_COUNT; i++) {
            ExpandableGroup eg = new ExpandableGroup();
            LayoutInflater li1 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View header = li1.inflate(R.layout.device_list_header, null);
            TextView txtTitle = (TextView) header.findViewById(R.id.txtTitle);

            View footer = li1.inflate(R.layout.device_list_footer, null);

            // Each footer starts with its empty message visible. refreshDeviceLists then hides the
            // message for any group that has rows.
            footer.setId(R.id.footer_view);
            TextView empty = (TextView) footer.findViewById(R.id.empty);
            empty.setVisibility(View.VISIBLE);

            if (txtTitle != null) {
                if (i == 0) {
                    txtTitle.setText(getString(R.string.connected_devices));
                    empty.setText(getString(R.string.empty_msg_connected));
                } else if (i == 1) {
                    txtTitle.setText(getString(R.string.suspect_devices));
                    empty.setText(getString(R.string.empty_msg_suspect));
                } else if (i == 2) {
                    txtTitle.setText(getString(R.string.blocked_devices));
                    empty.setText(getString(R.string.empty_msg_blocked));
                }
            }

            eg.headerView = header;
            eg.footerView = footer;
            // The adapter is created before refreshDeviceLists runs, so on first build the rows go
            // into the list the adapter already shows.
            eg.adapter = createAdapter(i);
            eg.groupId = i;
            eg.scrollViewId = R.id.scroll_view;

            groups2.add(eg);
        }

        // Runs after groups2 is filled, because updateGroupVisibility walks groups2 to set the
        // footers.
        refreshDeviceLists();

        return groups2;
    }

    @Override
    public boolean isExpandedByDefault() {
        return true;
    }

    @Override
    public void onGroupToggled(int groupId, boolean isExpanded) {

        // groupId is used directly as an index into groups2. The header arrow points up when the
        // group is expanded and down when it is collapsed.
        TunnelSettings.logStageC(logTag16,"onExpanded","Trace: id="+groupId+"expanded="+(isExpanded?"open":"close"));
        if (groups2!=null){
            ExpandableGroup exGroup=(ExpandableGroup) groups2.get(groupId);
            if (exGroup!=null){
                ImageView ivForExp = (ImageView) exGroup.headerView.findViewById(R.id.btnExpand);
                if (isExpanded){
                    ivForExp.setImageResource(R.drawable.ic_arrow_up);
                }else{
                    ivForExp.setImageResource(R.drawable.ic_arrow_down);
                }
            }
        }
    }

    @Override
    protected void onGroupsRebuilt() {
        // Each group's child view is cast to a LinearLayout, and every child gets a click
        // listener. A row's tag must hold its Integer position, because a null tag would throw
        // when unboxed.
        for (int i = 0; i < GROUP_COUNT; i++) {
            View cv = findChildView(i);
            final LinearLayout ll = (LinearLayout) cv;
            for (int j = 0; j < ll.getChildCount(); j++) {
                View objChild = ll.getChildAt(j);
                objChild.setClickable(true);
                if (i == 0) {
                    objChild.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position=(Integer) v.getTag();

                            TunnelSettings.logStageC(logTag16,"setListener","Trace: Group 1 item "+position+"is clicked");
                            // Connected rows take the MAC of the DHCP client at the row position.
                            // An unknown MAC opens the block dialog, and a known one opens the
                            // remove options.
                            String mac = RouterSettings.getInstance().getDhcpClientField(DhcpClientField.MAC, position);

                            if (!isKnownDevice(mac)) {
                                showConnectedDeviceDialog(connectedDevices, position);
                            }else {
                                showDeviceOptionsDialog(connectedDevices, position,mac);
                            }
                        }
                    });
                } else if (i == 1) {
                    objChild.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position=(Integer)v.getTag();

                            TunnelSettings.logStageC(logTag16,"setListener","Trace: Group 2 item "+position+"is clicked");
                            // Suspect rows take the address from the WLAN ACL list at the row
                            // position. The dialog is then chosen the same way as for connected
                            // rows.
                            String mac = RouterSettings.getInstance().getWlanAclAddr(position);

                            if (!isKnownDevice(mac)) {
                                showSuspectDeviceDialog(suspectDevices, position);
                            }else {
                                showDeviceOptionsDialog(suspectDevices, position,mac);
                            }
                        }
                    });
                } else if (i == 2) {
                    objChild.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position=(Integer)v.getTag();
                            TunnelSettings.logStageC(logTag16,"setListener","Trace: Group 3 item "+position+"is clicked");
                            // Every blocked row built by refreshDeviceLists contains "/ ", so
                            // element 1 of the split is the address after it. For example, "-  .
                            // -  .  -  .  -/ 00:11:22:33:44:55" gives "00:11:22:33:44:55".
                            String ipMac = ((HashMap) blockedDevices.get(position)).get("txtConnectedIpAddress").toString();
                            String ip = ipMac.split("/ ")[1];

                            if (!isKnownDevice(ip)) {
                                showUnknownDeviceDialog(blockedDevices, position, ip);
                            }else {
                                showDeviceOptionsDialog(blockedDevices, position,ip);
                            }
                        }
                    });
                }
            }
        }
    }

}
