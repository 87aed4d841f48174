/*
 * Shows and edits the router's wireless settings for a 2.4 GHz and a 5 GHz radio: on/off switches,
 * SSID, security type and password, with the LAN address shown as text. onCreate looks up the
 * current device and its RouterController, initView fills the views from the shared RouterSettings
 * singleton, and setListener then wires the row and switch listeners. Each edit is written
 * straight into RouterSettings through its wireless field setters, so the page keeps no copy of
 * the settings beyond two backup security codes. Picking a protected type in a security list
 * writes that type first and then opens the password dialog, which restores the backup code when a
 * passphrase outside 8 to 63 characters is submitted or the dialog is cancelled with an empty
 * field. Dialogs are shown only while isPageViewShow() reports the page alive.
 */
package com.drarano.mydlink.gui.page;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.RouterController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.RouterControllerProvider;
import com.drarano.mydlinkbase.entity.RouterInfo;
import com.drarano.mydlinkbase.entity.RouterSettings;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.PhoneStateUtil;

/**
 * A PageView whose whole state lives in RouterSettings; the fields below are view references plus
 * the two backup security codes that the list and password dialogs share.
 */
public class RouterLanNewPage extends PageView {
    /**
     * Context given to the constructor; used for dialogs, toasts, PhoneStateUtil checks and
     * RouterSettings.setCurrentContext, while the tablet cast in initView uses getContext()
     * instead.
     */
    private Context context;

    /**
     * Controller for the current router, found by MAC in onCreate; security() reads its connection
     * type to decide whether the SSID, security and password rows can be tapped.
     */
    private RouterController routerController;
    /**
     * Current device from DeviceProvider; its features flags wifi2_4g and wifi5g decide which
     * radio sections initView fills in. It stays null until onCreate runs.
     */
    private AdvancedDevice mRouter = null;
    /**
     * Section headers for the two radios; initView puts the band in front of the localized
     * wifiSettings string, e.g. "5GHz " followed by that string.
     */
    private TextView lanSettings;
    private TextView lan5gSettings;
    /**
     * Summary texts on the page rows: the LAN address, the SSIDs cut to 16 characters plus "...",
     * and the security type names set by setAuthenticationType and setAuthenticationType_5g.
     */
    private TextView txtLanIpHint;
    private TextView txtWifiSsidHint;
    private TextView txt5gWifiSsidHint;
    private TextView txtWifiSecurityHint;
    private TextView txt5gWifiSecurityHint;
    /**
     * Tappable rows that open the SSID, security list and password dialogs; security() enables or
     * disables all six together, and the password rows are hidden while the radio's security code
     * is SECURITY_NONE.
     */
    private RelativeLayout rWifiSsid;
    private RelativeLayout r5gWifiSsid;
    private RelativeLayout rWifiSecurity;
    private RelativeLayout r5gWifiSecurity;
    private RelativeLayout rWifiPassword;
    private RelativeLayout r5gWifiPassword;
    /**
     * Radio on/off switches; their listeners write "1" or "0" to WIRELESS_STA and show or hide the
     * matching settings block.
     */
    private CheckBox chkEnableWifi;
    private CheckBox chkEnable5gWifi;
    /**
     * Blocks holding each radio's SSID, security and password rows; shown while the matching
     * switch is checked and hidden when it is unchecked.
     */
    private LinearLayout lWifiSettings;
    private LinearLayout lWifi5gSettings;
    /**
     * Rows that wrap the switches; a tap anywhere on the row flips the switch.
     */
    private RelativeLayout rEnableWifi;
    private RelativeLayout rEnable5gWifi;
    /**
     * Divider images: the enable-row divider is shown when the radio is off and hidden when it is
     * on, and the password divider follows the password row's visibility.
     */
    private ImageView imgSplitEnableWifi;
    private ImageView imgSplit5gWifiPassword;
    private ImageView imgSplitEnable5gWifi;

    /**
     * Security codes as stored, in decimal text, in each radio's F_AUTHENTICATION field. The
     * values are not consecutive (0, 1, 2, 4, 6); tests written as "> SECURITY_WEP" or "> 1" mean
     * any of the three WPA codes, which share the 8 to 63 character passphrase rule and the
     * F_WPS_PSK field.
     */
    private static final int SECURITY_NONE = 0;
    private static final int SECURITY_WEP = 1;
    private static final int SECURITY_WPA = 2;
    private static final int SECURITY_WPA2 = 4;
    private static final int SECURITY_WPA_WPA2 = 6;
    /**
     * Compared with the stored WEP key in the password dialogs; a stored key equal to this
     * constant is shown as an empty field, which leaves OK disabled until a new key is typed.
     */
    private static final String DEFAULT_F_WEP = "00000000000000000000000000";

    /**
     * Code in force before the last pick in the 2.4 GHz security list; the password dialog passes
     * it to setAuthenticationType to undo that pick. It starts as SECURITY_NONE, so an undo before
     * any list pick sets the type to none.
     */
    private int securityTypeBackup = SECURITY_NONE;
    /**
     * Same role for the 5 GHz radio, restored through setAuthenticationType_5g.
     */
    private int securityTypeBackup_5g = SECURITY_NONE;
    private ImageView imgSplitWifiPassword;
    /**
     * Dropdown arrow images; security() makes all six INVISIBLE, keeping their layout space, when
     * the connection is not local.
     */
    private ImageView dropdown1, dropdown2, dropdown3, dropdown4, dropdown5, dropdown6;
    /**
     * Container for the 5 GHz section; initView sets it VISIBLE when the device reports 5 GHz
     * support and otherwise leaves its layout default.
     */
    private LinearLayout gSetting;
    private String model;

    /**
     * Constructors only store the context; views and listeners are built later in onCreate, so no
     * other field can be used before then.
     */
    public RouterLanNewPage(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Layout-inflation constructor; like the one above it only keeps the context.
     */
    public RouterLanNewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Styled-inflation constructor; like the others it only keeps the context.
     */
    public RouterLanNewPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public void onCreate() {
        // Needs DeviceProvider to hold a current device: mRouter is dereferenced on the next line
        // for its MAC, so a null device throws here.
        mRouter = DeviceProvider.getInstance().getCurrentDevice();
        this.routerController = RouterControllerProvider.getInstance().getRouterControllerByMac(this.mRouter.getMac());
        // This flag is the same one initView checks again through mRouter.features.wifi5g; the
        // parameter decides whether the 5 GHz group is shown.
        boolean wireless5g = mRouter.features.wifi5g;
        model = mRouter.getDeviceModel();
        // Order matters: initView calls setChecked on both switches, and because no listeners are
        // attached yet those calls only change the UI. Running setListener first would make them
        // write WIRELESS_STA back into RouterSettings during setup.
        initView(wireless5g);
        setListener();
        RouterSettings.Instance().setCurrentContext(context);
    }

    /**
     * Attaches every page-level listener; it must run after initView because all the views it
     * touches are found there, otherwise each call would hit a null reference.
     */
    private void setListener() {
        chkEnableWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The string written here is the one initView compares with "1" when it restores
                // the switch, so any other stored value reads back as off.
                if (isChecked) {
                    RouterSettings.Instance().setWirelessField(RouterSettings.WirelessFields.WIRELESS_STA, "1");
                    lWifiSettings.setVisibility(View.VISIBLE);
                    imgSplitEnableWifi.setVisibility(View.GONE);
                } else {
                    RouterSettings.Instance().setWirelessField(RouterSettings.WirelessFields.WIRELESS_STA, "0");
                    lWifiSettings.setVisibility(View.GONE);
                    imgSplitEnableWifi.setVisibility(View.VISIBLE);
                }
            }
        });

        // Same behaviour for the 5 GHz switch, writing through setWireless5gField into the 5 GHz
        // WIRELESS_STA field.
        chkEnable5gWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    RouterSettings.Instance().setWireless5gField(RouterSettings.Wireless5gFields.WIRELESS_STA,
                            "1");
                    lWifi5gSettings.setVisibility(View.VISIBLE);
                    imgSplitEnable5gWifi.setVisibility(View.GONE);
                } else {
                    RouterSettings.Instance().setWireless5gField(RouterSettings.Wireless5gFields.WIRELESS_STA,
                            "0");
                    lWifi5gSettings.setVisibility(View.GONE);
                    imgSplitEnable5gWifi.setVisibility(View.VISIBLE);
                }
            }
        });

        // security() disables these rows for non-local connections, and a disabled view does not
        // pass taps to its click listener, so the dialogs open from taps only on a local
        // connection.
        rWifiSsid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWirelessNameDialog();
            }
        });

        r5gWifiSsid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show5gWirelessNameDialog();
            }
        });

        // Opens the security list; a pick there writes the new code at once, before any password
        // is entered.
        rWifiSecurity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWirelessSecurityList();
            }
        });

        r5gWifiSecurity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show5gWirelessSecurityList();
            }
        });

        // The password rows open the dialog directly, not through the security list, so
        // securityTypeBackup keeps whatever the last list pick left, or SECURITY_NONE if there was
        // none.
        rWifiPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordDialog();
            }
        });

        r5gWifiPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show5gPasswordDialog();
            }
        });

        // Flipping the switch always changes its state, so setChecked fires the
        // OnCheckedChangeListener above, which does the setting write and the visibility change.
        rEnableWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chkEnableWifi.setChecked(!chkEnableWifi.isChecked());
            }
        });

        rEnable5gWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chkEnable5gWifi.setChecked(!chkEnable5gWifi.isChecked());
            }
        });
    }

    /**
     * Inflates the page, finds every view, then fills them from RouterSettings. It writes nothing
     * back: the setAuthenticationType calls pass the stored code in again, and those methods write
     * only when the code differs from the stored one.
     */
    private void initView(boolean wireless5g) {
        // Inflating with a null root drops the layout root's own layout params, so the page is
        // added with explicit MATCH_PARENT params in both directions.
        View page = LayoutInflater.from(getContext()).inflate(R.layout.router_lan, null);
        addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // On tablets the page must be hosted by MainActivityForPad, since getContext() is cast to
        // it to hide the navigator bar.
        if (DeviceInfo.isTablet(context)) {
            ((MainActivityForPad) this.getContext()).setNavigatorBarVisible(false);
        }
        gSetting = (LinearLayout) findViewById(R.id.gSetting);
        // The 5 GHz group is revealed only for devices reporting 5 GHz support.
        if (wireless5g) {
            gSetting.setVisibility(View.VISIBLE);
        }
        lanSettings = (TextView) findViewById(R.id.lansettings);
        lanSettings.setText("2.4GHz " + getResources().getString(R.string.wifiSettings));
        lan5gSettings = (TextView) findViewById(R.id.lan5gsettings);
        lan5gSettings.setText("5GHz " + getResources().getString(R.string.wifiSettings));
        // Ids with a g prefix are assigned to the 5 GHz fields; the plain ids belong to the 2.4
        // GHz fields.
        txtLanIpHint = (TextView) findViewById(R.id.txtLanIpHint);
        txtWifiSsidHint = (TextView) findViewById(R.id.txtWifiSsidHint);
        txt5gWifiSsidHint = (TextView) findViewById(R.id.gtxtWifiSsidHint);
        txtWifiSecurityHint = (TextView) findViewById(R.id.txtWifiSecurityHint);
        txt5gWifiSecurityHint = (TextView) findViewById(R.id.gtxtWifiSecurityHint);
        chkEnableWifi = (CheckBox) findViewById(R.id.chkEnableWifi);
        chkEnable5gWifi = (CheckBox) findViewById(R.id.gchkEnableWifi);
        lWifiSettings = (LinearLayout) findViewById(R.id.lWifiSettings);
        lWifi5gSettings = (LinearLayout) findViewById(R.id.glWifiSettings);
        imgSplitEnableWifi = (ImageView) findViewById(R.id.imgSplitEnableWifi);
        imgSplitEnable5gWifi = (ImageView) findViewById(R.id.gimgSplitEnableWifi);
        rWifiSsid = (RelativeLayout) findViewById(R.id.rWifiSsid);
        r5gWifiSsid = (RelativeLayout) findViewById(R.id.grWifiSsid);
        rWifiSecurity = (RelativeLayout) findViewById(R.id.rWifiSecurity);
        r5gWifiSecurity = (RelativeLayout) findViewById(R.id.grWifiSecurity);
        rWifiPassword = (RelativeLayout) findViewById(R.id.rWifiPassword);
        r5gWifiPassword = (RelativeLayout) findViewById(R.id.grWifiPassword);
        rEnableWifi = (RelativeLayout) findViewById(R.id.rEnableWifi);
        rEnable5gWifi = (RelativeLayout) findViewById(R.id.grEnableWifi);
        imgSplitWifiPassword = (ImageView) findViewById(R.id.imgSplitWifiPassword);
        imgSplit5gWifiPassword = (ImageView) findViewById(R.id.gimgSplitWifiPassword);
        // The LAN address is shown in full, with no 16-character cut and no null check before
        // setText.
        txtLanIpHint.setText(RouterSettings.Instance().getNetworkField(RouterSettings.NetworkFields.LAN_NETWROK_ADDRESS));

        // A null SSID leaves the hint at its layout text. Example: a 20-character SSID shows its
        // first 16 characters followed by "...", 19 characters in all.
        String wifiSsidHintTxt = RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.SSID);
        if (wifiSsidHintTxt != null) {
            if (wifiSsidHintTxt.length() > 16) {
                txtWifiSsidHint.setText(wifiSsidHintTxt.substring(0, 16).concat("..."));
            } else {
                txtWifiSsidHint.setText(wifiSsidHintTxt);
            }
        }
        dropdown1 = (ImageView) findViewById(R.id.dropdown1);
        dropdown2 = (ImageView) findViewById(R.id.dropdown2);
        dropdown3 = (ImageView) findViewById(R.id.dropdown3);
        dropdown4 = (ImageView) findViewById(R.id.dropdown4);
        dropdown5 = (ImageView) findViewById(R.id.dropdown5);
        dropdown6 = (ImageView) findViewById(R.id.dropdown6);
        // security() needs routerController from onCreate and the rows and dropdown images found
        // above, so it must come after them.
        security();
        // The radio sections are filled when the phone has internet or airplane mode is off; with
        // airplane mode on and no internet, the switches, the 5 GHz SSID hint and both security
        // hints keep their layout defaults.
        if (PhoneStateUtil.hasInternet(context) || (!PhoneStateUtil
                .isAirplaneModeOn(context))) {
            // A device without 2.4 GHz hides the whole 2.4 GHz section; the 5 GHz fill sits inside
            // the else branch, so such a device skips it as well.
            if (!mRouter.features.wifi2_4g) {
                lanSettings.setVisibility(View.GONE);
                rEnableWifi.setVisibility(View.GONE);
                lWifiSettings.setVisibility(View.GONE);
            } else {
                // Only the exact string "1" counts as on. The getter result is dereferenced, so
                // WIRELESS_STA must be non-null when 2.4 GHz is supported.
                if (RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.WIRELESS_STA).equals("1")) {
                    chkEnableWifi.setChecked(true);
                    lWifiSettings.setVisibility(View.VISIBLE);
                    imgSplitEnableWifi.setVisibility(View.GONE);
                } else {
                    chkEnableWifi.setChecked(false);
                    lWifiSettings.setVisibility(View.GONE);
                    imgSplitEnableWifi.setVisibility(View.VISIBLE);
                }

                // A null code skips the hint update; a non-numeric code would make Integer.valueOf
                // throw NumberFormatException.
                String securityType = RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION);
                if (securityType != null) {
                    setAuthenticationType(Integer.valueOf(securityType));
                }
                // Both the device flag and the wireless5g parameter must be true for the 5 GHz
                // fill; they come from the same field in onCreate.
                if (mRouter.features.wifi5g) {
                    if (wireless5g) {
                        String ssid5gStr = RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.SSID);
                        // Unlike the 2.4 GHz SSID, this value is not null-checked, so the 5 GHz
                        // SSID must be present whenever the device reports 5 GHz support.
                        if (ssid5gStr.length() > 16) {
                            txt5gWifiSsidHint.setText(ssid5gStr.substring(0, 16).concat("..."));
                        } else {
                            txt5gWifiSsidHint.setText(ssid5gStr);
                        }
                        // Same rule as the 2.4 GHz switch: only "1" counts as on, and the field
                        // must be non-null.
                        if (RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.WIRELESS_STA)
                                .equals("1")) {
                            chkEnable5gWifi.setChecked(true);
                            lWifi5gSettings.setVisibility(View.VISIBLE);
                            imgSplitEnable5gWifi.setVisibility(View.GONE);
                        } else {
                            chkEnable5gWifi.setChecked(false);
                            lWifi5gSettings.setVisibility(View.GONE);
                            imgSplitEnable5gWifi.setVisibility(View.VISIBLE);
                        }
                        // The 5 GHz security code must be present and numeric here, since it is
                        // parsed without a null check.
                        setAuthenticationType_5g(Integer.valueOf(RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.F_AUTHENTICATION)));
                    }
                } else {
                    // A device with 2.4 GHz but no 5 GHz hides the 5 GHz settings block.
                    lWifi5gSettings.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Edit access depends on the connection type: only ConnType.LOCAL enables the six editable
     * rows. Any other type disables them and hides all six dropdown arrows, while the LOCAL branch
     * leaves the arrows at their layout visibility.
     */
    private void security() {
        if (routerController.getConnType() == TunnelWorker.ConnType.LOCAL) {
            rWifiSecurity.setEnabled(true);
            rWifiPassword.setEnabled(true);
            rWifiSsid.setEnabled(true);
            r5gWifiSecurity.setEnabled(true);
            r5gWifiPassword.setEnabled(true);
            r5gWifiSsid.setEnabled(true);
        } else {
            rWifiSecurity.setEnabled(false);
            rWifiPassword.setEnabled(false);
            rWifiSsid.setEnabled(false);
            r5gWifiSecurity.setEnabled(false);
            r5gWifiPassword.setEnabled(false);
            r5gWifiSsid.setEnabled(false);
            dropdown1.setVisibility(View.INVISIBLE);
            dropdown2.setVisibility(View.INVISIBLE);
            dropdown3.setVisibility(View.INVISIBLE);
            dropdown4.setVisibility(View.INVISIBLE);
            dropdown5.setVisibility(View.INVISIBLE);
            dropdown6.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Edits the 2.4 GHz SSID in the shared input dialog layout. OK writes the text to
     * RouterSettings, and to RouterInfo when an instance exists, then refreshes the truncated
     * hint; Cancel only dismisses. While typing, OK is disabled for empty text or text with a
     * space or a character above code 127.
     */
    private void showWirelessNameDialog() {
        final Dialog dialog = new Dialog(context, R.style.popupDialog);
        dialog.setContentView(R.layout.router_wan_input_dialog);
        // Touches outside the dialog do not dismiss it, so the user must leave through OK or
        // Cancel.
        dialog.setCanceledOnTouchOutside(false);
        TextView title = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
        title.setText(R.string.wifiSsid);

        final EditText input = (EditText) dialog.getWindow().findViewById(R.id.input);
        input.setText(RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.SSID));
        final Button btnOK = (Button) dialog.getWindow().findViewById(R.id.btnOk);
        // Disable OK while the stored SSID contains non-ASCII characters or spaces
        String wifiSsidHintStr = RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.SSID);
        // This check runs once, on opening; after the first edit the TextWatcher below decides.
        // Example: a stored SSID "Home Net" has a space, so OK starts disabled and gray. The
        // stored SSID must be non-null, since its length is read here.
        for (int i = 0; i < wifiSsidHintStr.length(); i++) {
            char c = wifiSsidHintStr.charAt(i);

            if ((c > 127 || c == ' ')) {
                btnOK.setEnabled(false);
                btnOK.setBackgroundColor(getResources().getColor(R.color.gray));
            }
        }
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored SSID before writing so it can be compared and used as the hint
                // fallback below.
                String inputName = input.getText().toString();
                String wifiSsidHintTxt = RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.SSID);
                // The SSID is written only when the text differs from the stored one, so
                // confirming an unchanged name calls no setter.
                if (!inputName.equals(wifiSsidHintTxt)) {
                    RouterSettings.Instance().setWirelessField(RouterSettings.WirelessFields.SSID, inputName);
                }
                // A non-empty name becomes the hint; an empty one falls back to wifiSsidHintTxt,
                // the value read before the write above.
                if (inputName != null && !"".equals(inputName)) {
                    // RouterInfo is updated only when an instance exists; a missing instance skips
                    // it without error.
                    if (RouterInfo.getInstance() != null) {
                        RouterInfo.getInstance().setWirelessName(inputName);
                    }
                    // Example: "ABCDEFGHIJKLMNOPQRS" (19 characters) is shown as
                    // "ABCDEFGHIJKLMNOP...".
                    if (inputName.length() > 16) {
                        txtWifiSsidHint.setText(inputName.substring(0, 16).concat("..."));
                    } else {
                        txtWifiSsidHint.setText(inputName);
                    }
                } else {
                    if (wifiSsidHintTxt.length() > 16) {
                        txtWifiSsidHint.setText(wifiSsidHintTxt.substring(0, 16).concat("..."));
                    } else {
                        txtWifiSsidHint.setText(wifiSsidHintTxt);
                    }
                }
                dialog.dismiss();
            }
        });

        // Cancel discards the typed text; nothing is written.
        final Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // On focus the text turns black and the cursor moves to the end of the prefilled text, so
        // typing continues after the existing name.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    input.setTextColor(Color.BLACK);
                    CharSequence text = input.getText();
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText, text.length());
                    }
                }
            }
        });

        // Re-evaluates OK after every edit. temp keeps the CharSequence passed to
        // beforeTextChanged, and afterTextChanged inspects temp rather than its Editable argument.
        input.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each allowed character enables OK, and the first space or character above 127
                // disables it and returns, so OK ends enabled only if every character passes.
                // Example: "Cafe1" enables OK, "Cafe 1" disables it at the space.
                if (temp.length() != 0) {
                    for (int i = 0; i < temp.length(); i++) {
                        char c = temp.charAt(i);
                        if (c > 127 || c == ' ') {
                            btnOK.setEnabled(false);
                            btnOK.setBackgroundColor(getResources().getColor(R.color.gray));
                            // The background resource set right after the gray color replaces that
                            // color with the disabled selector drawable.
                            btnOK.setBackgroundResource(R.drawable.dialog_button_disable_selector);
                            return;
                        } else {
                            btnOK.setEnabled(true);
                            btnOK.setBackgroundResource(R.drawable.dialog_two_button_selector);
                        }
                    }
                } else {
                    // Empty text disables OK, so an empty SSID cannot be confirmed once the user
                    // has edited the field.
                    btnOK.setEnabled(false);
                    btnOK.setBackgroundResource(R.drawable.dialog_button_disable_selector);
                }
            }
        });
        // The dialog is built either way but shown only while the page is alive.
        if (isPageViewShow()) {
            dialog.show();
        }
    }

    /**
     * 5 GHz version of showWirelessNameDialog, writing through setWireless5gField and
     * RouterInfo.setWireless5gName and updating txt5gWifiSsidHint. No character check is made on
     * opening; the TextWatcher applies the space and above-127 rules from the first edit.
     */
    private void show5gWirelessNameDialog() {
        final Dialog dialog = new Dialog(context, R.style.popupDialog);
        dialog.setContentView(R.layout.router_wan_input_dialog);

        TextView title = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
        title.setText(R.string.wifiSsid);

        final EditText input = (EditText) dialog.getWindow().findViewById(R.id.input);
        input.setText(RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.SSID));
        final Button btnOK = (Button) dialog.getWindow().findViewById(R.id.btnOk);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputName = input.getText().toString();
                String ssid5gStr = RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.SSID);
                // Written only when the text differs from the stored 5 GHz SSID.
                if (!inputName.equals(ssid5gStr)) {
                    RouterSettings.Instance().setWireless5gField(RouterSettings.Wireless5gFields.SSID, inputName);
                }
                // An empty name keeps showing ssid5gStr, the value read before the write above.
                if (inputName != null && !"".equals(inputName)) {
                    if (RouterInfo.getInstance() != null) {
                        RouterInfo.getInstance().setWireless5gName(inputName);
                    }
                    // Same 16-character cut as the 2.4 GHz hint.
                    if (inputName.length() > 16) {
                        txt5gWifiSsidHint.setText(inputName.substring(0, 16).concat("..."));
                    } else {
                        txt5gWifiSsidHint.setText(inputName);
                    }
                } else {
                    if (ssid5gStr.length() > 16) {
                        txt5gWifiSsidHint.setText(ssid5gStr.substring(0, 16).concat("..."));
                    } else {
                        txt5gWifiSsidHint.setText(ssid5gStr);
                    }
                }
                dialog.dismiss();
            }
        });

        final Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Same focus handling as the 2.4 GHz dialog: black text and cursor at the end.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    input.setTextColor(Color.BLACK);
                    CharSequence text = input.getText();
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText, text.length());
                    }
                }
            }
        });

        input.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rules as the 2.4 GHz watcher: the first space or character above 127
                // disables OK and returns, otherwise OK ends enabled; empty text disables it.
                if (temp.length() != 0) {
                    for (int i = 0; i < temp.length(); i++) {
                        char c = temp.charAt(i);
                        if (c > 127 || c == ' ') {
                            btnOK.setEnabled(false);
                            btnOK.setBackgroundResource(R.drawable.dialog_button_disable_selector);
                            return;
                        } else {
                            btnOK.setEnabled(true);
                            btnOK.setBackgroundResource(R.drawable.dialog_two_button_selector);
                        }
                    }
                } else {
                    btnOK.setEnabled(false);
                    btnOK.setBackgroundResource(R.drawable.dialog_button_disable_selector);
                }
            }
        });
        // Shown only while the page is alive.
        if (isPageViewShow()) {
            dialog.show();
        }
    }

    /**
     * Lets the user pick one of three 2.4 GHz options: none (box one), WEP (box two) or WPA/WPA2
     * mixed (box three). A pick saves the current code in securityTypeBackup, writes the new code
     * at once, updates the hint and closes the list; WEP and WPA/WPA2 then open the password
     * dialog.
     */
    private void showWirelessSecurityList() {
        final Dialog dialog = new Dialog(context, R.style.popupDialog);
        dialog.setContentView(R.layout.securitymode_dialog);

        // Cancel closes the list without writing anything.
        Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final CheckBox one = (CheckBox) dialog.getWindow().findViewById(R.id.one);
        final CheckBox two = (CheckBox) dialog.getWindow().findViewById(R.id.two);
        final CheckBox three = (CheckBox) dialog.getWindow().findViewById(R.id.three);
        // Pre-checks the box for the stored code before any checked-change listener is attached,
        // so this causes no write. Codes 0, 2 and 4 all map to box one; e.g. a stored "4" opens
        // with box one checked. An unknown code leaves all boxes unchecked, and a null or
        // non-numeric code makes Integer.valueOf throw.
        switch (Integer.valueOf(RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION))) {
            case SECURITY_NONE:
                one.setChecked(true);
                break;
            case SECURITY_WEP:
                two.setChecked(true);
                break;
            case SECURITY_WPA:
                one.setChecked(true);
                break;
            case SECURITY_WPA2:
                one.setChecked(true);
                break;
            case SECURITY_WPA_WPA2:
                three.setChecked(true);
                break;
            default:
                break;
        }

        RelativeLayout itemone = (RelativeLayout) dialog.getWindow().findViewById(R.id.itemone);
        RelativeLayout itemtwo = (RelativeLayout) dialog.getWindow().findViewById(R.id.itemtwo);
        RelativeLayout itemthree = (RelativeLayout) dialog.getWindow().findViewById(R.id.itemthree);

        // Row taps leave exactly one box checked; the box that turns on fires its listener below,
        // and boxes turned off get isChecked false and do nothing. Tapping the row of the box
        // already checked changes no state, so no listener fires and the list stays open.
        itemone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                one.setChecked(true);
                two.setChecked(false);
                three.setChecked(false);
            }
        });
        itemtwo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                one.setChecked(false);
                two.setChecked(true);
                three.setChecked(false);
            }
        });
        itemthree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                one.setChecked(false);
                two.setChecked(false);
                three.setChecked(true);
            }
        });

        // The listeners act only when their box turns on.
        one.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The backup is read before the write, so it holds the code in force before
                    // this pick. Example: stored "6", pick none: securityTypeBackup becomes 6 and
                    // the field becomes "0".
                    securityTypeBackup = Integer.valueOf(RouterSettings.Instance().getWirelessField(
                            RouterSettings.WirelessFields.F_AUTHENTICATION));
                    RouterSettings.Instance().setWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION, Integer.toString(SECURITY_NONE));
                    txtWifiSecurityHint.setText(R.string.securityType0);
                    // The value read back is the "0" just written, so this branch hides the
                    // password row and its divider.
                    if (RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION)
                            .equals(String.valueOf(SECURITY_NONE))) {
                        rWifiPassword.setVisibility(View.GONE);
                        imgSplitWifiPassword.setVisibility(View.GONE);
                    } else {
                        rWifiPassword.setVisibility(View.VISIBLE);
                        imgSplitWifiPassword.setVisibility(View.VISIBLE);
                    }
                    // Re-setting the boxes inside the listener causes no loop: this box is already
                    // checked and the others only fire with isChecked false.
                    one.setChecked(true);
                    two.setChecked(false);
                    three.setChecked(false);
                    dialog.dismiss();
                }
            }
        });
        // WEP pick: writes code 1 and opens the password dialog, which reads that code to show the
        // WEP hint and require 5 or 13 characters.
        two.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    securityTypeBackup = Integer.valueOf(RouterSettings.Instance().getWirelessField(
                            RouterSettings.WirelessFields.F_AUTHENTICATION));
                    RouterSettings.Instance().setWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION, Integer.toString(SECURITY_WEP));
                    txtWifiSecurityHint.setText(R.string.securityType1);
                    // showPasswordDialog returns once the dialog is shown, so the code read just
                    // below is still the "1" written above and the password row is made visible.
                    showPasswordDialog();

                    if (RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION)
                            .equals(String.valueOf(SECURITY_NONE))) {
                        rWifiPassword.setVisibility(View.GONE);
                        imgSplitWifiPassword.setVisibility(View.GONE);
                    } else {
                        rWifiPassword.setVisibility(View.VISIBLE);
                        imgSplitWifiPassword.setVisibility(View.VISIBLE);
                    }
                    one.setChecked(false);
                    two.setChecked(true);
                    three.setChecked(false);
                    dialog.dismiss();
                }
            }
        });
        // WPA/WPA2 pick: writes code 6. Codes 2 and 4 are never written by this list; they are
        // only displayed by setAuthenticationType when already stored.
        three.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    securityTypeBackup = Integer.valueOf(RouterSettings.Instance().getWirelessField(
                            RouterSettings.WirelessFields.F_AUTHENTICATION));
                    RouterSettings.Instance().setWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION,
                            Integer.toString(SECURITY_WPA_WPA2));
                    txtWifiSecurityHint.setText(R.string.securityType6);
                    // The password dialog opens with the WPA hint and the 8 to 63 character rule,
                    // since it reads the code 6 written just above.
                    showPasswordDialog();

                    if (RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION)
                            .equals(String.valueOf(SECURITY_NONE))) {
                        rWifiPassword.setVisibility(View.GONE);
                        imgSplitWifiPassword.setVisibility(View.GONE);
                    } else {
                        rWifiPassword.setVisibility(View.VISIBLE);
                        imgSplitWifiPassword.setVisibility(View.VISIBLE);
                    }

                    one.setChecked(false);
                    two.setChecked(false);
                    three.setChecked(true);
                    dialog.dismiss();
                }
            }
        });
        // Shown only while the page is alive.
        if (isPageViewShow()) {
            dialog.show();
        }
    }

    /**
     * 5 GHz version of showWirelessSecurityList using the same layout ids: disableCheck, wepCheck
     * and wapCheck write codes 0, 1 and 6, save the prior code in securityTypeBackup_5g and, for 1
     * and 6, open show5gPasswordDialog.
     */
    private void show5gWirelessSecurityList() {
        final Dialog dialog = new Dialog(context, R.style.popupDialog);
        dialog.setContentView(R.layout.securitymode_dialog);

        Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final CheckBox disableCheck = (CheckBox) dialog.getWindow().findViewById(R.id.one);
        final CheckBox wepCheck = (CheckBox) dialog.getWindow().findViewById(R.id.two);
        final CheckBox wapCheck = (CheckBox) dialog.getWindow().findViewById(R.id.three);

        // Same mapping as the 2.4 GHz list: 0, 2 and 4 check disableCheck, 1 checks wepCheck, 6
        // checks wapCheck; set before the listeners exist, so nothing is written.
        switch (Integer.valueOf(RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.F_AUTHENTICATION))) {
            case SECURITY_NONE:
                disableCheck.setChecked(true);
                break;
            case SECURITY_WEP:
                wepCheck.setChecked(true);
                break;
            case SECURITY_WPA:
                disableCheck.setChecked(true);
                break;
            case SECURITY_WPA2:
                disableCheck.setChecked(true);
                break;
            case SECURITY_WPA_WPA2:
                wapCheck.setChecked(true);
                break;
            default:
                break;
        }

        RelativeLayout itemone = (RelativeLayout) dialog.getWindow().findViewById(R.id.itemone);
        RelativeLayout itemtwo = (RelativeLayout) dialog.getWindow().findViewById(R.id.itemtwo);
        RelativeLayout itemthree = (RelativeLayout) dialog.getWindow().findViewById(R.id.itemthree);
        // Row taps leave exactly one box checked; only the box that turns on runs its listener.
        itemone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableCheck.setChecked(true);
                wepCheck.setChecked(false);
                wapCheck.setChecked(false);
            }
        });

        itemtwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableCheck.setChecked(false);
                wepCheck.setChecked(true);
                wapCheck.setChecked(false);
            }
        });

        itemthree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableCheck.setChecked(false);
                wepCheck.setChecked(false);
                wapCheck.setChecked(true);
            }
        });

        disableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Backup taken before writing code 0; no password dialog follows, so this
                    // backup is used only if the password dialog is later opened from its row.
                    securityTypeBackup_5g = Integer.valueOf(RouterSettings.Instance().getWireless5gField(
                            RouterSettings.Wireless5gFields.F_AUTHENTICATION));
                    RouterSettings.Instance().setWireless5gField(RouterSettings.Wireless5gFields.F_AUTHENTICATION,
                            Integer.toString(SECURITY_NONE));
                    txt5gWifiSecurityHint.setText(R.string.securityType0);
                    // The read-back is the "0" just written, so the 5 GHz password row and divider
                    // are hidden.
                    if (RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.F_AUTHENTICATION)
                            .equals(String.valueOf(SECURITY_NONE))) {
                        r5gWifiPassword.setVisibility(View.GONE);
                        imgSplit5gWifiPassword.setVisibility(View.GONE);
                    } else {
                        r5gWifiPassword.setVisibility(View.VISIBLE);
                        imgSplit5gWifiPassword.setVisibility(View.VISIBLE);
                    }

                    disableCheck.setChecked(true);
                    wepCheck.setChecked(false);
                    wapCheck.setChecked(false);
                    dialog.dismiss();
                }
            }
        });

        wepCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Backup taken before writing code 1 (WEP).
                    securityTypeBackup_5g = Integer.valueOf(RouterSettings.Instance().getWireless5gField(
                            RouterSettings.Wireless5gFields.F_AUTHENTICATION));
                    RouterSettings.Instance().setWireless5gField(RouterSettings.Wireless5gFields.F_AUTHENTICATION, Integer.toString(SECURITY_WEP));
                    txt5gWifiSecurityHint.setText(R.string.securityType1);
                    // The 5 GHz password dialog opens without blocking, so the read-back below
                    // sees "1" and shows the password row.
                    show5gPasswordDialog();

                    if (RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.F_AUTHENTICATION)
                            .equals(String.valueOf(SECURITY_NONE))) {
                        r5gWifiPassword.setVisibility(View.GONE);
                        imgSplit5gWifiPassword.setVisibility(View.GONE);
                    } else {
                        r5gWifiPassword.setVisibility(View.VISIBLE);
                        imgSplit5gWifiPassword.setVisibility(View.VISIBLE);
                    }

                    disableCheck.setChecked(false);
                    wepCheck.setChecked(true);
                    wapCheck.setChecked(false);
                    dialog.dismiss();
                }
            }
        });

        wapCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Backup taken before writing code 6 (WPA/WPA2).
                    securityTypeBackup_5g = Integer.valueOf(RouterSettings.Instance().getWireless5gField(
                            RouterSettings.Wireless5gFields.F_AUTHENTICATION));
                    RouterSettings.Instance().setWireless5gField(RouterSettings.Wireless5gFields.F_AUTHENTICATION,
                            Integer.toString(SECURITY_WPA_WPA2));
                    txt5gWifiSecurityHint.setText(R.string.securityType6);
                    show5gPasswordDialog();

                    if (RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.F_AUTHENTICATION)
                            .equals(String.valueOf(SECURITY_NONE))) {
                        r5gWifiPassword.setVisibility(View.GONE);
                        imgSplit5gWifiPassword.setVisibility(View.GONE);
                    } else {
                        r5gWifiPassword.setVisibility(View.VISIBLE);
                        imgSplit5gWifiPassword.setVisibility(View.VISIBLE);
                    }

                    // Re-setting the boxes here causes no loop, since only an unchecked-to-checked
                    // change runs the pick logic.
                    disableCheck.setChecked(false);
                    wepCheck.setChecked(false);
                    wapCheck.setChecked(true);
                    dialog.dismiss();
                }
            }
        });
        // Shown only while the page is alive.
        if (isPageViewShow()) {
            dialog.show();
        }
    }

    /**
     * Edits the 2.4 GHz key for the currently stored security code in the shared input dialog,
     * masked as a password. WEP keys must be 5 or 13 characters and go to F_WEP with F_WEP_LEN;
     * WPA-family passphrases must be 8 to 63 characters and go to F_WPS_PSK. While typing, OK is
     * enabled only when every character also lies between '!' and '~'.
     */
    private void showPasswordDialog() {
        final Dialog dialog = new Dialog(context, R.style.popupDialog);
        dialog.setContentView(R.layout.router_wan_input_dialog);
        final Button btnOk = (Button) dialog.getWindow().findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
        TextView title = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
        final TextView inputTip = (TextView) dialog.getWindow().findViewById(R.id.input_tip);
        title.setText(R.string.wifiPassword);

        final EditText input = (EditText) dialog.getWindow().findViewById(R.id.input);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputFilter[] filters = new InputFilter[1];
        // Typed text is capped at 63 characters, the upper passphrase bound; the WEP limit of 13
        // is left to the OK checks.
        filters[0] = new InputFilter.LengthFilter(63);
        input.setFilters(filters);

        // The field is prefilled from the key that matches the stored code; SECURITY_NONE prefills
        // nothing.
        if (Integer.valueOf(RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION)) == SECURITY_WEP) {

            String f_wep = RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.F_WEP);
            // Keeps a placeholder key out of the field so the user starts from empty.
            if (f_wep.equals(DEFAULT_F_WEP))
                f_wep = "";
            input.setText(f_wep);

        } else if (Integer.valueOf(RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION)) > SECURITY_WEP) {
            // Codes 2, 4 and 6 share the F_WPS_PSK passphrase.
            String showText = RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.F_WPS_PSK);
            input.setText(showText);
        }
        // An empty field on opening disables OK. With SECURITY_NONE the watcher below has no
        // branch for code 0, so OK stays disabled whatever is typed.
        if (input.getText().toString().equals("") || input.getText() == null) {
            btnOk.setEnabled(false);
            btnOk.setBackgroundResource(R.drawable.dialog_button_disable_selector);
        }

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    input.setTextColor(Color.BLACK);
                    CharSequence text = input.getText();
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText, text.length());
                    }
                }
            }
        });
        // Sets both the input hint and the tip line from the code; codes 2, 4 and 6 share one hint
        // string, and an unknown code leaves the layout text.
        switch (Integer.valueOf(RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION))) {
            case SECURITY_NONE:
                input.setHint("");
                inputTip.setText("");
                break;
            case SECURITY_WEP:
                input.setHint(R.string.securityType1Hint);
                inputTip.setText(R.string.securityType1Hint);
                break;
            case SECURITY_WPA:
                input.setHint(R.string.securityType246Hint);
                inputTip.setText(R.string.securityType246Hint);
                break;
            case SECURITY_WPA2:
                input.setHint(R.string.securityType246Hint);
                inputTip.setText(R.string.securityType246Hint);
                break;
            case SECURITY_WPA_WPA2:
                input.setHint(R.string.securityType246Hint);
                inputTip.setText(R.string.securityType246Hint);
                break;
            default:
                break;
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputPW = input.getText().toString();
                // The code is read at click time, so it reflects any pick made in the security
                // list before the dialog opened.
                int authType = Integer.valueOf(RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION));

                if (authType == SECURITY_WEP) { // WEP
                    // Example: "abcde" (5) stores F_WEP_LEN "0", "abcdefghijklm" (13) stores "1".
                    // Any other length writes nothing and the dialog just closes.
                    if (inputPW.length() == 5 || inputPW.length() == 13) {
                        if (inputPW.length() == 5) {
                            RouterSettings.Instance().setWirelessField(RouterSettings.WirelessFields.F_WEP_LEN, "0");
                        } else {
                            RouterSettings.Instance().setWirelessField(RouterSettings.WirelessFields.F_WEP_LEN, "1");
                        }
                        RouterSettings.Instance().setWirelessField(RouterSettings.WirelessFields.F_WEP, inputPW);
                        // The code is unchanged, so this call writes nothing and only refreshes
                        // the hint and password row.
                        setAuthenticationType(authType);
                    }
                } else if (authType > 1) {// WPA & WPA2 & WPA/WPA2
                    // Lengths 8 through 63 are accepted. Example: "secret1" (7 characters) shows
                    // invalidPassword and restores securityTypeBackup, e.g. back to 0 after a pick
                    // that moved from none to WPA/WPA2.
                    if (!(inputPW.length() < 8 || inputPW.length() > 63)) {
                        RouterSettings.WirelessFields useEnum = RouterSettings.WirelessFields.F_WPS_PSK;
                        RouterSettings.Instance().setWirelessField(useEnum, inputPW);
                        setAuthenticationType(authType);
                    } else {
                        Toast.makeText(context, R.string.invalidPassword, Toast.LENGTH_SHORT).show();
                        setAuthenticationType(securityTypeBackup);
                    }
                }
                dialog.dismiss();
            }
        });
        // Cancel undoes the type only when the field is empty; cancelling with text in the field
        // keeps the newly written code and the previously stored key.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().toString().equals("")) {
                    setAuthenticationType(securityTypeBackup);
                }
                dialog.dismiss();
            }
        });

        if (input != null) {
            if (input.getText().toString().equals("")) {
                btnOk.setEnabled(false);
            }
        }

        // Same temp capture as the SSID watchers; here temp feeds checkSecurityASCII while the
        // length comes from the Editable.
        input.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The code is read on every change, so the length rule follows whatever code is
                // stored right now.
                final int authType = Integer.valueOf(RouterSettings.Instance().getWirelessField(
                        RouterSettings.WirelessFields.F_AUTHENTICATION));
                String inputString = s.toString();

                // Example: "ab cd" has length 5 but contains a space, so OK stays disabled;
                // "ab!cd" enables it.
                if (authType == SECURITY_WEP) { // WEP
                    if (checkSecurityASCII(temp.toString())
                            && (inputString.length() == 5 || inputString.length() == 13)) {
                        btnOk.setEnabled(true);
                        btnOk.setBackgroundResource(R.drawable.dialog_two_button_selector);
                    } else {
                        btnOk.setEnabled(false);
                        btnOk.setBackgroundResource(R.drawable.dialog_button_disable_selector);
                    }
                } else if (authType > SECURITY_WEP) {// WPA & WPA2 & WPA/WPA2
                    // Example: "password" (8) enables OK, "passwor" (7) disables it, and "pass
                    // word" fails the character check.
                    if (checkSecurityASCII(temp.toString()) && inputString.length() >= 8
                            && inputString.length() <= 63) {
                        btnOk.setEnabled(true);
                        btnOk.setBackgroundResource(R.drawable.dialog_two_button_selector);
                    } else {
                        btnOk.setEnabled(false);
                        btnOk.setBackgroundResource(R.drawable.dialog_button_disable_selector);
                    }
                }
            }
        });
        // Shown only while the page is alive; when it is not, nothing else happens and the code
        // written by the list stays.
        if (isPageViewShow()) {
            dialog.show();
        }
    }

    /**
     * 5 GHz version of showPasswordDialog using the 5 GHz fields and securityTypeBackup_5g. One
     * difference on OK: an accepted WPA-family passphrase is stored without calling
     * setAuthenticationType_5g, so the 5 GHz hint and password row stay as the security list left
     * them.
     */
    private void show5gPasswordDialog() {
        final Dialog dialog = new Dialog(context, R.style.popupDialog);
        dialog.setContentView(R.layout.router_wan_input_dialog);
        final Button btnOk = (Button) dialog.getWindow().findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
        TextView title = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);
        final TextView inputTip = (TextView) dialog.getWindow().findViewById(R.id.input_tip);
        title.setText(R.string.wifiPassword);
        final EditText input = (EditText) dialog.getWindow().findViewById(R.id.input);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(63);
        input.setFilters(filters);

        // Prefill follows the stored 5 GHz code: WEP key for 1, passphrase for 2 and above,
        // nothing for 0.
        if (Integer.valueOf(RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.F_AUTHENTICATION)) == SECURITY_WEP) {

            String f_wep = RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.F_WEP);
            if (f_wep.equals(DEFAULT_F_WEP))
                f_wep = "";
            input.setText(f_wep);

        } else if (Integer.valueOf(RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.F_AUTHENTICATION)) > SECURITY_WEP) {
            String showText = RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.F_WPS_PSK);
            input.setText(showText);
        }
        // An empty field on opening disables OK; with code 0 the watcher has no branch, so OK
        // stays disabled.
        if (input.getText().toString().equals("") || input.getText() == null) {
            btnOk.setEnabled(false);
            btnOk.setBackgroundResource(R.drawable.dialog_button_disable_selector);
        }
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    input.setTextColor(Color.BLACK);
                    CharSequence text = input.getText();
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText, text.length());
                    }
                }
            }
        });
        switch (Integer.valueOf(RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.F_AUTHENTICATION))) {
            case SECURITY_NONE:
                input.setHint("");
                inputTip.setText("");
                break;
            case SECURITY_WEP:
                input.setHint(R.string.securityType1Hint);
                inputTip.setText(R.string.securityType1Hint);
                break;
            case SECURITY_WPA:
                input.setHint(R.string.securityType246Hint);
                inputTip.setText(R.string.securityType246Hint);
                break;
            case SECURITY_WPA2:
                input.setHint(R.string.securityType246Hint);
                inputTip.setText(R.string.securityType246Hint);
                break;
            case SECURITY_WPA_WPA2:
                input.setHint(R.string.securityType246Hint);
                inputTip.setText(R.string.securityType246Hint);
                break;
            default:
                break;
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputPW = input.getText().toString();
                int authType = Integer.valueOf(RouterSettings.Instance().getWireless5gField(
                        RouterSettings.Wireless5gFields.F_AUTHENTICATION));
                if (authType == SECURITY_WEP) { // WEP
                    // Example: a 13-character key stores F_WEP_LEN "1", a 5-character key "0";
                    // other lengths write nothing.
                    if (inputPW.length() == 5 || inputPW.length() == 13) {
                        if (inputPW.length() == 5) {
                            RouterSettings.Instance().setWireless5gField(RouterSettings.Wireless5gFields.F_WEP_LEN, "0");
                        } else {
                            RouterSettings.Instance().setWireless5gField(RouterSettings.Wireless5gFields.F_WEP_LEN, "1");
                        }
                        RouterSettings.Instance().setWireless5gField(RouterSettings.Wireless5gFields.F_WEP, inputPW);
                        setAuthenticationType_5g(authType);
                    }
                } else if (authType > 1) {// WPA & WPA2 & WPA/WPA2
                    // Accepted lengths are 8 through 63; anything else shows invalidPassword and
                    // restores securityTypeBackup_5g.
                    if (!(inputPW.length() < 8 || inputPW.length() > 63)) {
                        RouterSettings.Wireless5gFields useEnum = RouterSettings.Wireless5gFields.F_WPS_PSK;
                        RouterSettings.Instance().setWireless5gField(useEnum, inputPW);
                    } else {
                        Toast.makeText(context, R.string.invalidPassword, Toast.LENGTH_SHORT).show();
                        setAuthenticationType_5g(securityTypeBackup_5g);
                    }
                }
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field restores the backup code on cancel.
                if (input.getText().toString().equals("")) {
                    setAuthenticationType_5g(securityTypeBackup_5g);
                }
                dialog.dismiss();
            }
        });

        if (input != null) {
            if (input.getText().toString().equals("")) {
                btnOk.setEnabled(false);
            }
        }

        input.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // As in the 2.4 GHz watcher, the code is re-read on every change.
                final int authType = Integer.valueOf(RouterSettings.Instance().getWireless5gField(
                        RouterSettings.Wireless5gFields.F_AUTHENTICATION));
                String inputString = s.toString();

                if (authType == SECURITY_WEP) { // WEP
                    if (checkSecurityASCII(temp.toString())
                            && (inputString.length() == 5 || inputString.length() == 13)) {
                        btnOk.setEnabled(true);
                        btnOk.setBackgroundResource(R.drawable.dialog_two_button_selector);
                    } else {
                        btnOk.setEnabled(false);
                        btnOk.setBackgroundResource(R.drawable.dialog_button_disable_selector);
                    }
                } else if (authType > SECURITY_WEP) {// WPA & WPA2 & WPA/WPA2
                    if (checkSecurityASCII(temp.toString()) && inputString.length() >= 8
                            && inputString.length() <= 63) {
                        btnOk.setEnabled(true);
                        btnOk.setBackgroundResource(R.drawable.dialog_two_button_selector);
                    } else {
                        btnOk.setEnabled(false);
                        btnOk.setBackgroundResource(R.drawable.dialog_button_disable_selector);
                    }
                }
            }
        });
        // Shown only while the page is alive.
        if (isPageViewShow()) {
            dialog.show();
        }
    }

    /**
     * Accepts only printable ASCII from '!' (33) to '~' (126); space, control characters and
     * anything above 126 return false at the first hit. Empty text returns true, so callers pair
     * it with a length check. Example: "abc~" is true, "ab c" is false.
     */
    private boolean checkSecurityASCII(String text) {
        boolean result = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c <= ' ' || c > '~') {
                result = false;
                return result;
            }
            result = true;
        }
        return result;
    }

    /**
     * Brings the stored 2.4 GHz code, the security hint and the password row in line with sType.
     * The field is written only when the parsed stored code differs, so passing the stored code
     * back writes nothing. Codes outside the five constants are still written but leave the hint
     * text unchanged.
     */
    private void setAuthenticationType(int sType) {
        if (sType != Integer.parseInt(RouterSettings.Instance().getWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION))) {
            RouterSettings.Instance().setWirelessField(RouterSettings.WirelessFields.F_AUTHENTICATION, Integer.toString(sType));
        }
        switch (sType) {
            case SECURITY_NONE:
                txtWifiSecurityHint.setText(getResources().getString(R.string.securityType0));
                break;
            case SECURITY_WEP:
                txtWifiSecurityHint.setText(R.string.securityType1);
                break;
            case SECURITY_WPA:
                txtWifiSecurityHint.setText(R.string.securityType2);
                break;
            case SECURITY_WPA2:
                txtWifiSecurityHint.setText(R.string.securityType4);
                break;
            case SECURITY_WPA_WPA2:
                txtWifiSecurityHint.setText(R.string.securityType6);
                break;
            default:
                break;
        }
        // Only code 0 hides the password row; every other code, including unknown ones, shows it.
        if (sType == SECURITY_NONE) {
            rWifiPassword.setVisibility(View.GONE);
            imgSplitWifiPassword.setVisibility(View.GONE);
        } else {
            rWifiPassword.setVisibility(View.VISIBLE);
            imgSplitWifiPassword.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 5 GHz version of setAuthenticationType: writes the 5 GHz code only when it differs, sets
     * txt5gWifiSecurityHint for the five known codes and hides the 5 GHz password row only for
     * code 0.
     */
    private void setAuthenticationType_5g(int sType) {
        if (sType != Integer.parseInt(RouterSettings.Instance().getWireless5gField(RouterSettings.Wireless5gFields.F_AUTHENTICATION))) {
            RouterSettings.Instance().setWireless5gField(RouterSettings.Wireless5gFields.F_AUTHENTICATION, Integer.toString(sType));
        }
        switch (sType) {
            case SECURITY_NONE:
                txt5gWifiSecurityHint.setText(R.string.securityType0);
                break;
            case SECURITY_WEP:
                txt5gWifiSecurityHint.setText(R.string.securityType1);
                break;
            case SECURITY_WPA:
                txt5gWifiSecurityHint.setText(R.string.securityType2);
                break;
            case SECURITY_WPA2:
                txt5gWifiSecurityHint.setText(R.string.securityType4);
                break;
            case SECURITY_WPA_WPA2:
                txt5gWifiSecurityHint.setText(R.string.securityType6);
                break;
            default:
                break;
        }
        if (sType == SECURITY_NONE) {
            r5gWifiPassword.setVisibility(View.GONE);
            imgSplit5gWifiPassword.setVisibility(View.GONE);
        } else {
            r5gWifiPassword.setVisibility(View.VISIBLE);
            imgSplit5gWifiPassword.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gate used before every dialog.show(): false when there is no context, otherwise the result
     * of the page's isAlive(), which is also logged.
     */
    private boolean isPageViewShow() {
        if (this.getContext() == null) {
            return false;
        }
        Loger.d("relayDuration=" + this.isAlive());
        return this.isAlive();
    }
}
