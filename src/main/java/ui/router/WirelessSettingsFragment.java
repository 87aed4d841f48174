/*
 * Shows a router's wireless settings for the 2.4G and 5G bands (the E and F views) and lets the
 * user edit the SSID, the authentication type and the key through three dialogs. Values are read
 * from the RouterSettings singleton, and every edit is written straight back into it. bindViews
 * runs from onViewCreated, before onResume calls loadSettings, so the views and listeners exist
 * before they are filled. Each show…Dialog method first stores its band in the shared currentBand
 * field. saveSsid, saveKey, saveAuthType and setPasswordRowVisible read that field later, so they
 * only reach the right band once a dialog has set it.
 */
package ui.router;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.device.Device;
import app.dialog.CustomDialog;
import app.dialog.CustomDialog.DialogListener;
import app.host.BottomBarFragment;
import app.log.TunnelSettings;
import app.device.DeviceInfo;
import app.router.RouterController;
import app.router.RouterSettings;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;

/**
 * 无线设置（2.4G / 5G），包含 SSID、认证方式与密码弹窗
 */
public class WirelessSettingsFragment extends BottomBarFragment {
    /**
     * Log tag passed to every TunnelSettings log call in this fragment.
     */
    private String TAG = "RTLanFgmt";

    /**
     * Set by loadSettings from the LAN_NETWROK_ADDRESS network field.
     */
    TextView lanAddressText;
    /**
     * Container for the 2.4G rows; loadSettings sets it to visible only when the device features
     * list contains TYPE_WIRELESS, and nothing here ever hides it.
     */
    LinearLayout wirelessBlockE;
    TextView titleText;
    RelativeLayout wirelessToggleRowE;
    RelativeLayout ssidRowE;
    RelativeLayout authRowE;
    RelativeLayout passwordRowE;
    /**
     * Mirrors the 2.4G WIRELESS_STA value: checked for "1", unchecked for anything else;
     * updateWirelessRows writes it back as "1" or "0".
     */
    CheckBox wirelessCheckE;
    TextView ssidValueE;
    TextView authValueE;

    /**
     * 5G counterpart of wirelessBlockE, made visible only when the features list contains
     * TYPE_WIRELESS_5G.
     */
    LinearLayout wirelessBlockF;
    TextView hintText;
    RelativeLayout wirelessToggleRowF;
    RelativeLayout ssidRowF;
    RelativeLayout authRowF;
    RelativeLayout passwordRowF;
    CheckBox wirelessCheckF;
    TextView ssidValueF;
    TextView authValueF;

    /**
     * Each dialog is rebuilt every time it opens, and its listener, checkSsid and checkPassword
     * look up child views through these fields, so they always act on the most recently built
     * dialog.
     */
    CustomDialog ssidDialog;
    CustomDialog authDialog;
    CustomDialog passwordDialog;
    /**
     * Raw list of HashMap rows with a "text" and a "pic" key, one per authNames entry. It is built
     * on the first showAuthDialog call and shared by both bands; while it is null,
     * updateAuthSelection and refreshAuthIcons return at once.
     */
    ArrayList authOptions;
    /**
     * Band key of the dialog in progress; it keeps the int default 0 until a dialog sets it, and
     * it outlives the dialog.
     */
    int currentBand;

    /**
     * Auth indices, which also equal the row positions in authNames and authOptions: 0 None, 1
     * WEP, 2 WPA/WPA2. authIndexFromCode and saveAuthType convert between these and the router's
     * numeric codes.
     */
    final int modeNone = 0;
    final int modeWep = 1;
    final int modeWpa = 2;
    final String authWep = "WEP";
    final String authWpa = "WPA";
    final String authWpa2 = "WPA2";
    final String authWpaWpa2 = "WPA/WPA2";
    /**
     * Row labels for the auth list; showAuthDialog replaces the first entry with the localized
     * "none" string.
     */
    String[] authNames = {"None","WEP","WPA/WPA2"};
    /**
     * Auth index chosen for each band during this fragment's life. -1 means nothing has been
     * chosen yet, so callers fall back to the router's stored code. A value is set only when None
     * is picked or when a password is accepted.
     */
    int selectedAuthE = -1;
    int selectedAuthF = -1;
    /**
     * Last row tapped in the auth list, handed to the password dialog.
     */
    int selectedAuthIndex = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.wireless_settings;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected BottomBarConfig createBottomBarConfig() {
        return null;
    }

    /**
     * The bar button callbacks do nothing; edits reach RouterSettings through the dialogs instead.
     */
    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    protected void onOkClick() {
    }

    /**
     * Runs on every return to the foreground, so the labels and checkboxes are refilled from
     * RouterSettings each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
    }

    /**
     * Views are bound once per view creation, before onResume runs loadSettings.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /**
     * Fills both band blocks from RouterSettings. The features list is fetched from the base class
     * data store and is assumed to be non-null. A band whose type is absent from it keeps its
     * block as the layout left it, and none of its values are read.
     */
    protected void loadSettings() {
        
        List features = (List)getData("id_device_features");
        
        //LAN IP address
        lanAddressText.setText(RouterSettings.getInstance().getNetworkField(RouterSettings.RouterField.LAN_NETWROK_ADDRESS));
        
        if(features.contains(RouterController.TYPE_WIRELESS)){
            wirelessBlockE.setVisibility(View.VISIBLE);
        
            // Only the exact string "1" counts as enabled; "0" or any other value unchecks the
            // box.
            if(RouterSettings.getInstance().getWireless24Value(RouterSettings.Wireless24Field.WIRELESS_STA).equals("1")){
                wirelessCheckE.setChecked(true);
            }
            else{
                wirelessCheckE.setChecked(false);
            }
            // The checkbox must be set first, because updateWirelessRows reads isChecked. With a
            // stored "1", this writes "1" back and shows the SSID, auth and password rows.
            updateWirelessRows(RouterController.TYPE_WIRELESS);
            refreshSsidLabel(RouterController.TYPE_WIRELESS);
            // The label comes from the stored code, so a stored "4" reads "WPA2" here.
            refreshAuthLabel(RouterController.TYPE_WIRELESS);
        }
        
        if(features.contains(RouterController.TYPE_WIRELESS_5G)){
            wirelessBlockF.setVisibility(View.VISIBLE);
            
            // Same rule as the 2.4G branch: only "1" checks the box.
            if(RouterSettings.getInstance().getWireless5Value(RouterSettings.Wireless5Field.WIRELESS_STA).equals("1")){
                wirelessCheckF.setChecked(true);
            }
            else{
                wirelessCheckF.setChecked(false);
            }
            // As for 2.4G, the checkbox state is set before the rows are updated from it.
            updateWirelessRows(RouterController.TYPE_WIRELESS_5G);
            refreshSsidLabel(RouterController.TYPE_WIRELESS_5G);
            refreshAuthLabel(RouterController.TYPE_WIRELESS_5G);
        }
    }

    /**
     * Finds every view, sets the fixed title and hint texts, and attaches the click listeners. It
     * ends by setting the enabled state of the edit rows once, which stays fixed for this view.
     */
    protected void bindViews(View view) {
        lanAddressText = (TextView)view.findViewById(R.id.text_lan_address);
        wirelessBlockE = (LinearLayout)view.findViewById(R.id.wireless_block_e);
        titleText = (TextView)view.findViewById(R.id.title_text);
        wirelessToggleRowE = (RelativeLayout)view.findViewById(R.id.wireless_toggle_row_e);
        ssidRowE = (RelativeLayout)view.findViewById(R.id.ssid_row_e);
        authRowE = (RelativeLayout)view.findViewById(R.id.wireless_auth_row_e);
        passwordRowE = (RelativeLayout)view.findViewById(R.id.wireless_password_row_e);
        wirelessCheckE = (CheckBox)view.findViewById(R.id.wireless_check_e);
        ssidValueE = (TextView)view.findViewById(R.id.value_ssid);
        authValueE = (TextView)view.findViewById(R.id.value_none);

        wirelessBlockF = (LinearLayout)view.findViewById(R.id.wireless_block_f);
        hintText = (TextView)view.findViewById(R.id.text_hint);
        wirelessToggleRowF = (RelativeLayout)view.findViewById(R.id.wireless_toggle_row_f);
        ssidRowF = (RelativeLayout)view.findViewById(R.id.ssid_row_f);
        authRowF = (RelativeLayout)view.findViewById(R.id.wireless_auth_row_f);
        passwordRowF = (RelativeLayout)view.findViewById(R.id.wireless_password_row_f);
        wirelessCheckF = (CheckBox)view.findViewById(R.id.wireless_check_f);
        ssidValueF = (TextView)view.findViewById(R.id.no_wireless_f);
        authValueF = (TextView)view.findViewById(R.id.value_none_f);

        titleText.setText(getString(R.string.mydlink_lite_wirelessBasic_header));
        hintText.setText(getString(R.string.mydlink_lite_wirelessBasic_hint_msg));

        // The row and its checkbox share one listener type, which tells the two apart by checking
        // whether the clicked view is a CheckBox.
        wirelessToggleRowE.setOnClickListener(new CheckRowListener(RouterController.TYPE_WIRELESS));
        wirelessCheckE.setOnClickListener(new CheckRowListener(RouterController.TYPE_WIRELESS));
        ssidRowE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSsidDialog(RouterController.TYPE_WIRELESS);
            }
        });
        authRowE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAuthDialog(RouterController.TYPE_WIRELESS);
            }
        });
        passwordRowE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses this band's choice from this session if there is one, otherwise the index
                // derived from the stored code. For example, a stored "4" gives modeWpa, so a WPA
                // key dialog opens; a None result makes showPasswordDialog return without opening
                // anything.
                int authIndex = selectedAuthE >= 0 ? selectedAuthE : authIndexFromCode(RouterSettings.getInstance().getWireless24Value(RouterSettings.Wireless24Field.F_AUTHENTICATION));
                showPasswordDialog(RouterController.TYPE_WIRELESS, authIndex);
            }
        });

        wirelessToggleRowF.setOnClickListener(new CheckRowListener(RouterController.TYPE_WIRELESS_5G));
        wirelessCheckF.setOnClickListener(new CheckRowListener(RouterController.TYPE_WIRELESS_5G));
        ssidRowF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSsidDialog(RouterController.TYPE_WIRELESS_5G);
            }
        });
        authRowF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAuthDialog(RouterController.TYPE_WIRELESS_5G);
            }
        });
        passwordRowF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 5G counterpart of the 2.4G password row: the in-session choice wins over the
                // stored code.
                int authIndex = selectedAuthF >= 0 ? selectedAuthF : authIndexFromCode(RouterSettings.getInstance().getWireless5Value(RouterSettings.Wireless5Field.F_AUTHENTICATION));
                showPasswordDialog(RouterController.TYPE_WIRELESS_5G, authIndex);
            }
        });

        // Runs last so that every row it touches is already bound.
        updateControlsEnabled();
    }

    /**
     * Turns a stored auth code into a list index. All WPA variants collapse into one index: "2",
     * "4" and "6" all give modeWpa, "1" gives modeWep, and "0" or any unknown number gives
     * modeNone. Integer.valueOf throws NumberFormatException on null or non-numeric input, and
     * this method does not catch it.
     */
    protected int authIndexFromCode(String authCode) {
        int code = Integer.valueOf(authCode).intValue();

        switch (code) {
            case 0:
                return modeNone;
            case 1:
                return modeWep;
            case 2:
            case 4:
            case 6:
                return modeWpa;
            default:
                return modeNone;
        }
    }

    /**
     * Label for a list index. Every WPA variant is shown as "WPA/WPA2"; an index outside 0..2
     * gives an empty string.
     */
    protected String authName(int authIndex) {
        switch (authIndex) {
            case modeNone:
                return getString(R.string.mydlink_lite_wirelessBasic_content_none);
            case modeWep:
                return authWep;
            case modeWpa:
                return authWpaWpa2;
            default:
                return "";
        }
    }

    /**
     * Label for a stored code. Unlike authName, it keeps the WPA variants apart: "2" gives "WPA",
     * "4" gives "WPA2", "6" gives "WPA/WPA2", and an unknown number gives an empty string.
     */
    protected String authNameFromCode(String authCode) {
    	int code = Integer.valueOf(authCode).intValue();

        switch (code) {
            case 0:
                return getString(R.string.mydlink_lite_wirelessBasic_content_none);
            case 1:
                return authWep;
            case 2:
                return authWpa;
            case 4:
                return authWpa2;
            case 6:
                return authWpaWpa2;
            default:
                return "";
        }
    }

    /**
     * Copies the stored SSID of the given band into its label; any other key changes nothing.
     */
    protected void refreshSsidLabel(int bandKey) {
        if (bandKey == RouterController.TYPE_WIRELESS.intValue()) {
            ssidValueE.setText(RouterSettings.getInstance().getWireless24Value(RouterSettings.Wireless24Field.SSID));
        } else if (bandKey == RouterController.TYPE_WIRELESS_5G.intValue()) {
            ssidValueF.setText(RouterSettings.getInstance().getWireless5Value(RouterSettings.Wireless5Field.SSID));
        }
    }

    /**
     * Reads the band's code and shows its label. After saveAuthType has stored "6", a reload shows
     * "WPA/WPA2", the same text authName produced.
     */
    protected void refreshAuthLabel(int bandKey) {
        if (bandKey == RouterController.TYPE_WIRELESS.intValue()) {
        	String authCode = RouterSettings.getInstance().getWireless24Value(RouterSettings.Wireless24Field.F_AUTHENTICATION);

            String authName = authNameFromCode(authCode);
            authValueE.setText(authName);
        } else if (bandKey == RouterController.TYPE_WIRELESS_5G.intValue()) {
        	String authCode = RouterSettings.getInstance().getWireless5Value(RouterSettings.Wireless5Field.F_AUTHENTICATION);

            String authName = authNameFromCode(authCode);
            authValueF.setText(authName);
        }
    }

    /**
     * Enables the SSID, auth and password rows of both bands only when a tunnel exists for the
     * current device and is in LOCAL mode. A missing tunnel manager, device or tunnel, or any
     * exception on the way, disables them. The on/off toggle rows are not touched.
     */
    protected void updateControlsEnabled() {
        TunnelManager tunnelMngr = (TunnelManager)getData("id_tunnel_ctrl");
        DeviceInfo currentDev = (DeviceInfo)getData("id_current_device");
        TunnelWorker ctrl = null;
        boolean connected = false;

        try {
            // Both lookups must be present before a tunnel is requested; otherwise ctrl stays null
            // and the rows end up disabled.
            if (tunnelMngr != null && currentDev != null) {
                ctrl = tunnelMngr.getTunnel(currentDev.getDeviceId());
            }
            if (currentDev != null && ctrl != null && ctrl.getMode() == TunnelWorker.TunnelMode.LOCAL) {
                connected = true;
            } else {
                connected = false;
            }
        }
        catch (Exception e) {
            // Any failure while querying the tunnel is logged and treated as not connected.
            e.printStackTrace();
            TunnelSettings.logStageB(TAG, "checkConnectStatus", e.getMessage());
            connected = false;
        }
        if (connected) {
            ssidRowE.setEnabled(true);
            authRowE.setEnabled(true);
            passwordRowE.setEnabled(true);
            ssidRowF.setEnabled(true);
            authRowF.setEnabled(true);
            passwordRowF.setEnabled(true);
        } else {
            ssidRowE.setEnabled(false);
            authRowE.setEnabled(false);
            passwordRowE.setEnabled(false);
            ssidRowF.setEnabled(false);
            authRowF.setEnabled(false);
            passwordRowF.setEnabled(false);
        }
    }

    /**
     * Writes the band's checkbox state to WIRELESS_STA at once ("1" or "0") and shows or collapses
     * its three edit rows. A band key that is neither type changes nothing.
     */
    protected void updateWirelessRows(int bandKey) {
        if (bandKey == RouterController.TYPE_WIRELESS.intValue()) {
            if (wirelessCheckE.isChecked()) {
                RouterSettings.getInstance().setWireless24Value(RouterSettings.Wireless24Field.WIRELESS_STA, "1");
                ssidRowE.setVisibility(View.VISIBLE);
                authRowE.setVisibility(View.VISIBLE);
                passwordRowE.setVisibility(View.VISIBLE);
            } else {
                // GONE removes the rows from the layout, so a disabled band shows only its toggle
                // row.
                RouterSettings.getInstance().setWireless24Value(RouterSettings.Wireless24Field.WIRELESS_STA, "0");
                ssidRowE.setVisibility(View.GONE);
                authRowE.setVisibility(View.GONE);
                passwordRowE.setVisibility(View.GONE);
            }
        } else if (bandKey == RouterController.TYPE_WIRELESS_5G.intValue()) {
            if (wirelessCheckF.isChecked()) {
                RouterSettings.getInstance().setWireless5Value(RouterSettings.Wireless5Field.WIRELESS_STA, "1");
                ssidRowF.setVisibility(View.VISIBLE);
                authRowF.setVisibility(View.VISIBLE);
                passwordRowF.setVisibility(View.VISIBLE);
            } else {
                RouterSettings.getInstance().setWireless5Value(RouterSettings.Wireless5Field.WIRELESS_STA, "0");
                ssidRowF.setVisibility(View.GONE);
                authRowF.setVisibility(View.GONE);
                passwordRowF.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts on whichever band currentBand names, so it must run after a dialog has set that field.
     */
    protected void setPasswordRowVisible(boolean visible) {
    	int show = visible ? View.VISIBLE : View.GONE;
        if (currentBand == RouterController.TYPE_WIRELESS.intValue()) {
            passwordRowE.setVisibility(show);
        } else if (currentBand == RouterController.TYPE_WIRELESS_5G.intValue()) {
            passwordRowF.setVisibility(show);
        }
    }

    /**
     * WEP gets a fixed length hint; every other index uses the localized password hint.
     */
    protected String passwordHint(int authIndex) {
        if (authIndex == modeWep) {
            return "(5 or 13 ASCII)";
        }
        return getString(R.string.mydlink_lite_wirelessBasic_hint_password);
    }

    /**
     * WEP keys must be exactly 5 or 13 characters: "abcde" passes, and 6 characters fail. WPA keys
     * must be 8 to 63 characters inclusive. Any other index is never invalid. The password is
     * assumed to be non-null.
     */
    protected boolean isPasswordInvalid(int authIndex, String password) {
        if (authIndex == modeWep) {
            return password.length() != 5 && password.length() != 13;
        }
        if (authIndex == modeWpa) {
            return password.length() < 8 || password.length() > 63;
        }
        return false;
    }

    protected boolean isSsidEmpty(String ssid) {
        return ssid.length() == 0;
    }

    /**
     * Marks row authIndex as selected and every other row as unselected. Because the list is
     * shared, the marks show the last band that was updated until refreshAuthIcons runs again.
     */
    protected void updateAuthSelection(int authIndex) {
        if (authOptions == null) {
            return;
        }
        for (int i = 0; i < authOptions.size(); i++) {
            HashMap item = (HashMap)authOptions.get(i);
            if (authIndex == i) {
                item.put("pic", R.drawable.select);
            } else {
                item.put("pic", R.drawable.unselect);
            }
        }
    }

    /**
     * Stores the key for the current band. For WEP, a 13-character key gives a length flag of "1"
     * together with the key; for WPA, the key goes to F_WPS_PSK. modeNone or any other index
     * writes nothing.
     */
    protected void saveKey(int authIndex, String password) {
        if (currentBand == RouterController.TYPE_WIRELESS.intValue()) {
            if (authIndex == modeWep) {
                // WEP key length flag: "0" for a 5-character key, otherwise "1"
                String keyType = (password.length() == 5) ? "0" : "1";
                RouterSettings.getInstance().setWireless24Value(RouterSettings.Wireless24Field.F_WEP_LEN, keyType);
                RouterSettings.getInstance().setWireless24Value(RouterSettings.Wireless24Field.F_WEP, password);
            } else if (authIndex == modeWpa) {
                RouterSettings.getInstance().setWireless24Value(RouterSettings.Wireless24Field.F_WPS_PSK, password);
            }
        } else if (currentBand == RouterController.TYPE_WIRELESS_5G.intValue()) {
            if (authIndex == modeWep) {
                String keyType = (password.length() == 5) ? "0" : "1";
                RouterSettings.getInstance().setWireless5Value(RouterSettings.Wireless5Field.F_WEP_LEN, keyType);
                RouterSettings.getInstance().setWireless5Value(RouterSettings.Wireless5Field.F_WEP, password);
            } else if (authIndex == modeWpa) {
                RouterSettings.getInstance().setWireless5Value(RouterSettings.Wireless5Field.F_WPS_PSK, password);
            }
        }
    }

    /**
     * Marks the shared rows for the given band, using that band's in-session choice or else its
     * stored code. For example, with no 5G choice and a stored "1", row 1 (WEP) is marked.
     */
    protected void refreshAuthIcons(int bandKey) {
        if (authOptions == null) {
            return;
        }
        int selected = -1;
        if (bandKey == RouterController.TYPE_WIRELESS.intValue()) {
            selected = selectedAuthE >= 0 ? selectedAuthE : authIndexFromCode(RouterSettings.getInstance().getWireless24Value(RouterSettings.Wireless24Field.F_AUTHENTICATION));
        } else if (bandKey == RouterController.TYPE_WIRELESS_5G.intValue()) {
            selected = selectedAuthF >= 0 ? selectedAuthF : authIndexFromCode(RouterSettings.getInstance().getWireless5Value(RouterSettings.Wireless5Field.F_AUTHENTICATION));
        }
        for (int i = 0; i < authOptions.size(); i++) {
            HashMap item = (HashMap)authOptions.get(i);
            if (selected == i) {
                item.put("pic", R.drawable.select);
            } else {
                item.put("pic", R.drawable.unselect);
            }
        }
    }

    /**
     * Turns a list index into a router code and stores it, together with the label, for the
     * current band. Any index outside 0..2 is stored as "0".
     */
    protected void saveAuthType(int authIndex) {
        // Router authentication codes: 0 none, 1 WEP, 6 WPA/WPA2
        String value;
        switch (authIndex) {
            case modeNone:
                value = String.valueOf(0);
                break;
            case modeWep:
                value = String.valueOf(1);
                break;
            case modeWpa:
                value = String.valueOf(6);
                break;
            default:
                value = "0";
                break;
        }
        // A currentBand that matches neither band leaves both the label and the stored code
        // untouched.
        if (currentBand == RouterController.TYPE_WIRELESS.intValue()) {
            authValueE.setText(authName(authIndex));
            RouterSettings.getInstance().setWireless24Value(RouterSettings.Wireless24Field.F_AUTHENTICATION, value);
        } else if (currentBand == RouterController.TYPE_WIRELESS_5G.intValue()) {
            authValueF.setText(authName(authIndex));
            RouterSettings.getInstance().setWireless5Value(RouterSettings.Wireless5Field.F_AUTHENTICATION, value);
        }
    }

    /**
     * Opens the SSID editor, pre-filled with the band's stored SSID. currentBand is set before the
     * dialog is built so that saveSsid later writes to the right band.
     */
    protected void showSsidDialog(int bandKey) {
    	String ssidHint = "";
        currentBand = bandKey;
        if (bandKey == RouterController.TYPE_WIRELESS.intValue()) {
            ssidHint = RouterSettings.getInstance().getWireless24Value(RouterSettings.Wireless24Field.SSID);
        } else if (bandKey == RouterController.TYPE_WIRELESS_5G.intValue()) {
            ssidHint = RouterSettings.getInstance().getWireless5Value(RouterSettings.Wireless5Field.SSID);
        }
        ssidDialog = LiteUtils.buildEditDialog(getActivity(),
            getString(R.string.mydlink_lite_button_edit),
            getString(R.string.mydlink_lite_edit_wireless),
            getString(R.string.mydlink_lite_wirelessBasic_message_ssid_hint),
            getString(R.string.mydlink_lite_button_save),
            new DialogListener() {
                @Override
                public void onViewClick(View view) {
                    try {
                        // Cancel closes the dialog without saving anything.
                        if (view.getId() == R.id.btn_confirm_Cancel) {
                            ssidDialog.dismiss();
                        } else if (view.getId() == R.id.btn_confirm_Ok) {
                            // The SSID dialog's input field shares the txt_confirm_password id; if
                            // it is not found, the dialog just closes.
                            EditText edit = (EditText)ssidDialog.findViewById(R.id.txt_confirm_password);
                            if (edit == null) {
                                ssidDialog.dismiss();
                                return;
                            }
                            String ssid = edit.getText().toString();
                            TunnelSettings.logStageC(TAG, "onAlertBtnClick", "Trace:  get input SSID = " + ssid);
                            // An empty SSID leaves the dialog open with nothing saved.
                            if (!isSsidEmpty(ssid)) {
                                saveSsid(ssid);
                                ssidDialog.dismiss();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        TunnelSettings.logStageB(TAG, "onAlertBtnClick", e.getMessage());
                    }
                }

                @Override
                public void onTextChanged2(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void onItemClick2(AdapterView parent, View view, int position, long id) {
                }

                @Override
                public void onCheckedChange(CompoundButton button, boolean checked) {
                }

                @Override
                public void afterTextChanged2(Editable s) {
                    // Each edit re-checks the text so that the OK button is enabled only while the
                    // SSID is non-empty.
                    checkSsid(s.toString(), false);
                }

                @Override
                public void beforeTextChanged2(CharSequence s, int start, int before, int count) {
                }
            });
        // This must come after ssidDialog is assigned, because checkSsid reads that field. It
        // fills the field with the stored SSID and sets the OK button's state.
        checkSsid(ssidHint, true);
        // Back or outside taps cannot close the dialog; only Cancel or a non-empty save closes it.
        ssidDialog.setCancelable(false);
        ssidDialog.show();
    }

    /**
     * Opens the list of auth types for the given band; choosing a type either saves it at once
     * (None) or moves on to the password dialog.
     */
    protected void showAuthDialog(int bandKey) {
        currentBand = bandKey;
        // Built once; row 0 gets the localized "none" text and starts as selected, and the other
        // rows start unselected.
        if (authOptions == null) {
            authOptions = new ArrayList();
            for (int i = 0; i < authNames.length; i++) {
                HashMap item = new HashMap();
                item.put("text", authNames[i]);
                if (i == 0) {
                    item.put("text", getString(R.string.mydlink_lite_wirelessBasic_content_none));
                    item.put("pic", R.drawable.select);
                } else {
                    item.put("pic", R.drawable.unselect);
                }
                authOptions.add(item);
            }
        }
        // The shared rows are re-marked for this band before the adapter is built, so the list
        // shows this band's current choice.
        refreshAuthIcons(bandKey);
        // The "text" and "pic" values of each row are bound to the item's text and image views.
        ProviderAdapter adapter = new ProviderAdapter(
            getActivity(),
            authOptions,
            R.layout.spinner,
            new String[]{"text", "pic"},
            new int[]{R.id.spinner_item, R.id.spinner_image});

        authDialog = LiteUtils.buildListDialog(getActivity(),
            getString(R.string.mydlink_lite_edit_authentication),
            getString(R.string.mydlink_lite_button_cancel),
            adapter,
            new DialogListener() {
                @Override
                public void onViewClick(View view) {
                    // Any button in the list dialog just closes it, leaving the settings
                    // unchanged.
                    try {
                        authDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        TunnelSettings.logStageB(TAG, "onAlertBtnClick", e.getMessage());
                    }
                }

                @Override
                public void onTextChanged2(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void onItemClick2(AdapterView parent, View view, int position, long id) {
                    try {
                        // The row position equals the auth index, since the list follows the
                        // authNames order.
                        selectedAuthIndex = position;
                        authDialog.dismiss();
                        // A WEP or WPA pick only opens the password dialog; the type, the key and
                        // the band's choice are stored once a valid password is confirmed. If that
                        // dialog does not save, the band keeps its earlier type.
                        if (position != 0) {
                            showPasswordDialog(currentBand, selectedAuthIndex);
                        } else {
                            // None needs no key, so it is stored at once and the password row is
                            // hidden.
                            if (currentBand == RouterController.TYPE_WIRELESS.intValue()) {
                                selectedAuthE = position;
                            } else if (currentBand == RouterController.TYPE_WIRELESS_5G.intValue()) {
                                selectedAuthF = position;
                            }
                            updateAuthSelection(position);
                            saveAuthType(position);
                            setPasswordRowVisible(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        TunnelSettings.logStageB(TAG, "onAlertItemSelected", e.getMessage());
                    }
                }

                @Override
                public void onCheckedChange(CompoundButton button, boolean checked) {
                }

                @Override
                public void afterTextChanged2(Editable s) {
                }

                @Override
                public void beforeTextChanged2(CharSequence s, int start, int before, int count) {
                }
            });
        authDialog.setCancelable(false);
        authDialog.show();
    }

    /**
     * Opens the key editor for the given auth index. currentBand is set even when None makes the
     * method return early, so later saves still target this band.
     */
    protected void showPasswordDialog(int bandKey, final int authIndex) {
        currentBand = bandKey;
        if (authIndex == modeNone) {
            return;
        }
        String hint = passwordHint(authIndex);
        passwordDialog = LiteUtils.buildPasswordDialog(getActivity(),
            getString(R.string.mydlink_lite_edit_wireless),
            getString(R.string.mydlink_lite_wirelessBasic_edit_authentication),
            hint,
            new DialogListener() {
                @Override
                public void onViewClick(View view) {
                    try {
                        // If the input field is not found, the dialog closes without saving.
                        EditText edit = (EditText)passwordDialog.findViewById(R.id.txt_confirm_password);
                        if (edit == null) {
                            passwordDialog.dismiss();
                            return;
                        }
                        String password = edit.getText().toString();
                        // Only the length of the password is logged, never its text.
                        TunnelSettings.logStageC(TAG, "onAlertBtnClick", "Trace: get input password, length = " + password.length());
                        // An invalid length leaves the dialog open. A valid one stores the key,
                        // then the band's choice and its code, for example WEP with a 13-character
                        // key gives a length flag of "1", the key, and code "1".
                        if (!isPasswordInvalid(authIndex, password)) {
                            saveKey(authIndex, password);
                            if (currentBand == RouterController.TYPE_WIRELESS.intValue()) {
                                selectedAuthE = authIndex;
                                updateAuthSelection(selectedAuthE);
                                saveAuthType(selectedAuthE);
                            } else if (currentBand == RouterController.TYPE_WIRELESS_5G.intValue()) {
                                selectedAuthF = authIndex;
                                updateAuthSelection(selectedAuthF);
                                saveAuthType(selectedAuthF);
                            }
                            // A key-based auth type always shows the password row again, since
                            // picking None may have hidden it.
                            setPasswordRowVisible(true);
                            passwordDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        TunnelSettings.logStageB(TAG, "onAlertBtnClick", e.getMessage());
                    }
                }

                @Override
                public void onTextChanged2(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void onItemClick2(AdapterView parent, View view, int position, long id) {
                }

                @Override
                public void onCheckedChange(CompoundButton button, boolean checked) {
                }

                @Override
                public void afterTextChanged2(Editable s) {
                    // Each edit re-checks the length so that OK is enabled only for a valid key.
                    checkPassword(authIndex, s.toString(), false);
                }

                @Override
                public void beforeTextChanged2(CharSequence s, int start, int before, int count) {
                }
            });
        // Starts from an empty string, which fails both the WEP and WPA checks, so OK begins
        // disabled and the hint is set to match the type.
        checkPassword(authIndex, "", true);
        passwordDialog.show();
    }

    /**
     * Enables the password dialog's OK button only for a valid key, and sets the hint when asked.
     * It does nothing before any password dialog exists, and it logs instead of throwing on
     * failure.
     */
    protected void checkPassword(int authIndex, String password, boolean updateHint) {
        try {
            if (passwordDialog == null) {
                return;
            }
            EditText edit = (EditText)passwordDialog.findViewById(R.id.txt_confirm_password);
            TunnelSettings.logStageC(TAG, "checkPassword", "Trace: Password changed");
            if (edit == null) {
                return;
            }
            Button okBtn = (Button)passwordDialog.findViewById(R.id.btn_password_ok);
            if (okBtn != null) {
                if (isPasswordInvalid(authIndex, password)) {
                    okBtn.setEnabled(false);
                } else {
                    okBtn.setEnabled(true);
                }
            }
            if (updateHint) {
                edit.setHint(passwordHint(authIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
            TunnelSettings.logStageB(TAG, "checkPassword", e.getMessage());
        }
    }

    /**
     * Enables the SSID OK button only for a non-empty SSID. When updateText is true, it also puts
     * the SSID into the field and moves the cursor to its end. Any exception, including one from a
     * null ssidDialog, is logged and swallowed.
     */
    protected void checkSsid(String ssid, boolean updateText) {
        try {
            EditText edit = (EditText)ssidDialog.findViewById(R.id.txt_confirm_password);
            TunnelSettings.logStageC(TAG, "checkSSID", "Trace: SSID change = " + ssid);
            if (edit == null) {
                return;
            }
            Button okBtn = (Button)ssidDialog.findViewById(R.id.btn_confirm_Ok);
            if (okBtn != null) {
                if (ssid != null && ssid.length() != 0) {
                    okBtn.setEnabled(true);
                } else {
                    okBtn.setEnabled(false);
                }
            }
            if (updateText) {
                edit.setText(ssid);
                edit.setSelection(ssid.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
            TunnelSettings.logStageB(TAG, "checkSSID", e.getMessage());
        }
    }

    /**
     * Stores the SSID for the current band and refreshes that band's label straight away.
     */
    protected void saveSsid(String ssid) {
        if (currentBand == RouterController.TYPE_WIRELESS.intValue()) {
            RouterSettings.getInstance().setWireless24Value(RouterSettings.Wireless24Field.SSID, ssid);
        } else if (currentBand == RouterController.TYPE_WIRELESS_5G.intValue()) {
            RouterSettings.getInstance().setWireless5Value(RouterSettings.Wireless5Field.SSID, ssid);
        }
        refreshSsidLabel(currentBand);
    }

    /**
     * Handles clicks on both the toggle row and its checkbox for one band; any band key other than
     * TYPE_WIRELESS_5G is treated as 2.4G.
     */
    public class CheckRowListener implements View.OnClickListener {
        int band;

        public CheckRowListener(int band) {
            this.band = band;
        }

        @Override
        public void onClick(View view) {
            CheckBox checkBox = null;
            if (band == RouterController.TYPE_WIRELESS_5G.intValue()) {
                checkBox = wirelessCheckF;
            } else {
                checkBox = wirelessCheckE;
            }
            if (checkBox != null) {
                // A click on the row (not the checkbox itself) toggles the checkbox
                if (!(view instanceof CheckBox)) {
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    } else {
                        checkBox.setChecked(true);
                    }
                }
                // Either way, the new checkbox state is written to WIRELESS_STA and the band's
                // edit rows are shown or hidden.
                updateWirelessRows(band);
            }
        }
    }
}
