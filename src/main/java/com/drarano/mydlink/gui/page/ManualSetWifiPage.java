/*
 * Lets the user enter an SSID and password and choose a security mode and cipher from
 * single-choice dialogs, then sends these settings to the current camera. The constructor must run
 * initViews before initData, because updateWireless reads the text views. Text watchers and dialog
 * listeners all call updateDoneBtn, which enables Done only when both the SSID check and the
 * password check pass. On Done, updateWireless copies the displayed values into the shared
 * wirelessInfo, in a format chosen by camera type. The controller's callbacks then post to
 * mHandler, which dismisses the progress dialog and opens WirelessOtherSettingPage on success.
 */
package com.drarano.mydlink.gui.page;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.controller.WirelessController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.WirelessInfo;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.util.DlinkUtils;

/**
 * 以太网摄像机手动设置wifi的Page
 */
public class ManualSetWifiPage extends PageView implements View.OnClickListener {

    private EditText ssidEt, pwdEt;
    private TextView security, cipher;
    private RelativeLayout securityLayout, cipherLayout;
    private LinearLayout pwdLayout;
    private Button done;
    /**
     * Labels for the security dialog. Index 0, "None", is the only mode that hides the password
     * row, and updateWireless matches the displayed text against these exact strings.
     */
    private static final String[] securityModes = {"None", "WEP", "WPA-PSK", "WPA2-PSK"};
    /**
     * WPA cipher choices. For NIPCA and APPRO cameras the chosen label itself becomes the
     * encryption value.
     */
    private static final String[] cipherTypes = {"AES", "TKIP"};
    /**
     * WEP authentication choices. updateWireless maps "Open" to auth "open" and "Shared Key" to
     * auth "shared".
     */
    private static final String[] cipherTypes_wep = {"Open", "Shared Key"};
    /**
     * Each listener keeps the last chosen index, so its dialog reopens with that item checked. All
     * three start at 0.
     */
    private SecurityRadioOnClick securityOnClick = new SecurityRadioOnClick(0);
    private CipherRadioOnClick cipherOnClick = new CipherRadioOnClick(0);
    private CipherForWPARadioOnClick cipherWpaOnClick = new CipherForWPARadioOnClick(0);
    /**
     * Created on the first Done press and reused afterwards. The handler dismisses it when the
     * controller reports back.
     */
    private Dialog mConnPd;
    private CameraController mController;
    /**
     * One instance, rewritten by updateWireless. It is also passed to every password check, so the
     * security listener refreshes it before validating.
     */
    private WirelessInfo wirelessInfo;
    private AdvancedDevice mDevice;
    private RelativeLayout mTitleBar;

    public ManualSetWifiPage(Context context) {
        super(context);
        // Views must exist first, because initData's updateWireless reads the text fields and
        // labels.
        initViews();
        initData();
        initListener();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Requires a current device. Its MAC selects the controller used when Done is pressed.
        this.mDevice = DeviceProvider.getInstance().getCurrentDevice();
        this.wirelessInfo = new WirelessInfo();
        this.mController = CameraControllerProvider.getInstance().getCameraControllerByMac(mDevice.getMac());
        // Seeds wirelessInfo from whatever the inflated layout shows at start.
        updateWireless();
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.camera_manual_set_wireless, null);
        addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ssidEt = (EditText) findViewById(R.id.ssid_et);
        pwdEt = (EditText) findViewById(R.id.passwordEt);
        security = (TextView) findViewById(R.id.security_mode_name);
        cipher = (TextView) findViewById(R.id.cipher_tpye_name);
        securityLayout = (RelativeLayout) findViewById(R.id.security_mode);
        cipherLayout = (RelativeLayout) findViewById(R.id.cipher_type);
        mTitleBar = (RelativeLayout) findViewById(R.id.wireless_setting_title_layout);
        pwdLayout = (LinearLayout) findViewById(R.id.password_ll);
        done = (Button) findViewById(R.id.done_btn);
        // Done starts disabled and grayed until both checks pass.
        this.updateDoneBtn(false, false);
        // On tablets this page hides its own title bar. On phones the bar is shown.
        if (DeviceInfo.isTablet(getContext())) {
            mTitleBar.setVisibility(View.GONE);
        } else {
            this.mTitleBar.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        securityLayout.setOnClickListener(this);
        cipherLayout.setOnClickListener(this);
        done.setOnClickListener(this);
        //如果文本改变在beforeTextChanged方法中进行的话，则会输出修改前的文本内容，所以要在afterTextChanged方法中进行
        ssidEt.addTextChangedListener(new TextWatcher() {

            // Keeps the latest text from onTextChanged. afterTextChanged uses its length as the
            // SSID check.
            private CharSequence temp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While the password row is hidden (security None), the password check counts as
                // passed, so only the SSID decides.
                if (pwdLayout.getVisibility() == View.VISIBLE) {
                    //Update Done button
                    updateDoneBtn(temp.length() > 0 ? true : false, DlinkUtils.verfiyWifiPasswordFormat(mDevice, wirelessInfo, pwdEt.getText()));
                } else {
                    //Update Done button
                    updateDoneBtn(temp.length() > 0 ? true : false, true);
                }
            }
        });
        pwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Update Done button
                updateDoneBtn(!TextUtils.isEmpty(ssidEt.getText()), DlinkUtils.verfiyWifiPasswordFormat(mDevice, wirelessInfo, s));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_btn:
                // Second guard on the SSID: only a non-empty one shows the progress dialog and
                // sends the settings.
                if (!"".equals(ssidEt.getText() + "")) {
                    // The dialog is shown before the request, so mConnPd exists when the handler
                    // later checks isShowing.
                    showConnectingProgressDialog(R.string.progressLoadSettings);
                    setDeviceWireless();
                }
                break;
            case R.id.security_mode:
                //show dailog
                showSecurityDialog();
                break;
            case R.id.cipher_type:
                // Which cipher list opens depends on the displayed security text. For "None"
                // nothing opens.
                if ("WPA-PSK".equals(security.getText() + "") || "WPA2-PSK".equals(security.getText() + "")) {
                    //show dailog
                    showCipherDialog();
                } else if ("WEP".equals(security.getText() + "")) {
                    showCipherForWEPDialog();
                }
                break;
            default:
                break;
        }
    }

    private void showCipherForWEPDialog() {
        // Passes cipherOnClick's stored index so the previous WEP choice stays checked.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(R.string.cipher_type).setSingleChoiceItems(cipherTypes_wep, cipherOnClick.getIndex(), cipherOnClick).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }

    /**
     * Copies the form into wirelessInfo: SSID and password always, then encryption fields by
     * camera type. Example: a NIPCA camera with WPA2-PSK and AES gets encryption "AES" and auth
     * "WPA2-PSK". WEP with Shared Key gets encryption "WEP" and auth "shared". Camera types other
     * than ALPHA, NIPCA and APPRO get only SSID and password.
     */
    private void updateWireless() {
        String security_mode = "";
        String cipher_tpye = "";
        security_mode = security.getText() + "";
        // 0 is View.VISIBLE. The cipher text counts only while visible, otherwise it stays empty.
        if (this.cipher.getVisibility() == 0)
            cipher_tpye = cipher.getText() + "";
        wirelessInfo.setPassword(pwdEt.getText() + "");
        wirelessInfo.setSsid(ssidEt.getText() + "");
        // ALPHA cameras take a code string per security mode. WPA-PSK and WPA2-PSK share the same
        // code.
        if (mDevice.get_camera_type() == CameraType.ALPHA) {
            // Lowercased so the "None" label matches.
            if ("none".equals(security_mode.toLowerCase())) {
                wirelessInfo.setEncryption("0");
            } else if ("WEP".equals(security_mode)) {
                wirelessInfo.setEncryption("1");
            } else if ("WPA-PSK".equals(security_mode) || "WPA2-PSK".equals(security_mode)) {
                wirelessInfo.setEncryption("3");
            }
        } else if (mDevice.get_camera_type() == CameraType.NIPCA || mDevice.get_camera_type() == CameraType.APPRO) {
            if ("none".equals(security_mode.toLowerCase())) {
                wirelessInfo.setEncryption_nipca("none");
            } else if ("WEP".equals(security_mode)) {
                wirelessInfo.setEncryption_nipca("WEP");
                if ("Open".equals(cipher_tpye)) {
                    wirelessInfo.setAuth("open");
                } else if ("Shared Key".equals(cipher_tpye)) {
                    wirelessInfo.setAuth("shared");
                }
            } else if ("WPA-PSK".equals(security_mode)) {
                wirelessInfo.setEncryption_nipca(cipher_tpye);
                wirelessInfo.setAuth("WPA-PSK");
            } else if ("WPA2-PSK".equals(security_mode)) {
                wirelessInfo.setEncryption_nipca(cipher_tpye);
                wirelessInfo.setAuth("WPA2-PSK");
            }
        }
    }

    /**
     * Refreshes wirelessInfo from the form and hands it to the controller. Each callback posts
     * SET_DEVICE_WIRELESS to mHandler with what 1 for success, 0 for failure or -1 for bad
     * parameters, so UI work runs on the handler's thread.
     */
    private void setDeviceWireless() {
        updateWireless();
        mController.setDeviceWireless(wirelessInfo,
                new WirelessController.OnSetWirelessListener() {
                    @Override
                    public void onSetWirelessFinish() {
                        mHandler.sendMessage(mHandler.obtainMessage(1, AppEnum.SET_DEVICE_WIRELESS));
                    }

                    @Override
                    public void onSetWirelessFail() {
                        mHandler.sendMessage(mHandler.obtainMessage(0, AppEnum.SET_DEVICE_WIRELESS));
                    }

                    @Override
                    public void onErrorParams() {
                        mHandler.sendMessage(mHandler.obtainMessage(-1, AppEnum.SET_DEVICE_WIRELESS));
                    }
                });
    }

    /**
     * Built without an explicit looper, so it uses the looper of the thread that constructs the
     * page.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            //-1:ERROR,0: FAIL,1:SUCCESS
            Bundle bundle = new Bundle();
            // msg.obj must be an AppEnum. Only SET_DEVICE_WIRELESS is handled.
            switch ((AppEnum) msg.obj) {
                case SET_DEVICE_WIRELESS:
                    // The progress dialog closes for every result code before the code is
                    // examined.
                    if (mConnPd.isShowing()) {
                        mConnPd.dismiss();
                    }
                    switch (msg.what) {
                        // Errors and failures only close the dialog and leave the form as it is.
                        case -1:
                            //Do nothing
                            break;
                        case 0:
                            //Do nothing
                            break;
                        case 1:
                            {
                                // Reads the current device again. Unless it is local, it is marked
                                // as connecting before moving on.
                                AdvancedDevice new_device = DeviceProvider.getInstance().getCurrentDevice();
                                if (!new_device.isLocalDevice()) {
                                    new_device.setmConnecting(true);
                                }
                                // Tells WirelessOtherSettingPage that it was reached with setWifi
                                // set to "open".
                                bundle.putString("setWifi", "open");
                                startPage(new WirelessOtherSettingPage(getContext(), bundle));
                            }
                            break;
                    }
                    break;
            }
        }
    };

    private void showConnectingProgressDialog(int strId) {
        // Built once. Later calls only replace the message text and show it again.
        if (null == mConnPd) {
            mConnPd = new Dialog(getContext(), R.style.custom_loading_progress_dialog);
            mConnPd.setContentView(R.layout.loading_dialog_view);
            // Not cancelable by back or outside touch, so only the handler closes it.
            mConnPd.setCancelable(false);
            mConnPd.setCanceledOnTouchOutside(false);
        }
        TextView msgTxt = (TextView) mConnPd.findViewById(R.id.loading_progress_text);
        msgTxt.setText(strId);
        mConnPd.show();
    }

    private void showCipherDialog() {
        // The WPA list uses its own listener and index, separate from the WEP list.
        AlertDialog dialog = new AlertDialog.Builder(this.getContext()).setTitle(R.string.cipher_type).setSingleChoiceItems(cipherTypes, cipherWpaOnClick.getIndex(),
                cipherWpaOnClick).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }

    private void showSecurityDialog() {
        // Reopens with the last chosen security mode checked, taken from securityOnClick.
        AlertDialog dialog = new AlertDialog.Builder(this.getContext()).setTitle(R.string.security_mode).setSingleChoiceItems(securityModes, securityOnClick.getIndex(),
                securityOnClick).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }

    /**
     * Applies a picked security mode. For APPRO or NIPCA cameras, WEP and WPA modes show the
     * cipher row with a default label: TKIP for WPA-PSK, AES for WPA2-PSK and Open for WEP. All
     * other cases hide the cipher row.
     */
    class SecurityRadioOnClick implements DialogInterface.OnClickListener {

        private int index;

        public SecurityRadioOnClick(int index) {
            this.index = index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void onClick(DialogInterface dialog, int positon) {
            String securityMode = securityModes[positon];
            security.setText(securityMode);
            setIndex(positon);
            if (mDevice.get_camera_type() == CameraType.APPRO || mDevice.get_camera_type() == CameraType.NIPCA) {
                if ("WPA-PSK".equals(securityMode) || "WPA2-PSK".equals(securityMode) || "WEP".equals(securityMode)) {
                    cipherLayout.setVisibility(View.VISIBLE);
                    if ("WPA-PSK".equals(securityMode)) {
                        cipher.setText("TKIP");
                    } else if ("WPA2-PSK".equals(securityMode)) {
                        cipher.setText("AES");
                    } else if ("WEP".equals(securityMode)) {
                        cipher.setText("Open");
                    }
                } else {
                    cipherLayout.setVisibility(View.GONE);
                }
            } else {
                cipherLayout.setVisibility(View.GONE);
            }
            // wirelessInfo is refreshed before the password check so the check sees the new mode.
            updateWireless();
            // "None" hides the password row and checks the literal "empty" instead of the field's
            // text.
            if (securityModes[0].equals(securityMode)) {
                pwdLayout.setVisibility(View.GONE);
                updateDoneBtn(TextUtils.isEmpty(ssidEt.getText()) ? false : true, DlinkUtils.verfiyWifiPasswordFormat(mDevice, wirelessInfo, "empty"));
            } else {
                pwdLayout.setVisibility(View.VISIBLE);
                updateDoneBtn(TextUtils.isEmpty(ssidEt.getText()) ? false : true, DlinkUtils.verfiyWifiPasswordFormat(mDevice, wirelessInfo, pwdEt.getText()));
            }
            dialog.dismiss();
        }
    }

    /**
     * Handles the WEP authentication list. Both choices keep the password row visible; "Open"
     * checks the literal "empty", while "Shared Key" checks the field's text.
     */
    class CipherRadioOnClick implements DialogInterface.OnClickListener {

        private int index;

        public CipherRadioOnClick(int index) {
            this.index = index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void onClick(DialogInterface dialog, int positon) {
            String ciphertype = cipherTypes_wep[positon];
            cipher.setText(ciphertype);
            setIndex(positon);
            if ("Open".equals(ciphertype)) {
                pwdLayout.setVisibility(View.VISIBLE);
                updateDoneBtn(TextUtils.isEmpty(ssidEt.getText()) ? false : true, DlinkUtils.verfiyWifiPasswordFormat(mDevice, wirelessInfo, "empty"));
            } else if ("Shared Key".equals(ciphertype)) {
                pwdLayout.setVisibility(View.VISIBLE);
                updateDoneBtn(TextUtils.isEmpty(ssidEt.getText()) ? false : true, DlinkUtils.verfiyWifiPasswordFormat(mDevice, wirelessInfo, pwdEt.getText()));
            }
            dialog.dismiss();
        }
    }

    /**
     * Only updates the cipher label and index. wirelessInfo takes the new value at the next
     * updateWireless, which Done triggers.
     */
    class CipherForWPARadioOnClick implements DialogInterface.OnClickListener {

        private int index;

        public CipherForWPARadioOnClick(int index) {
            this.index = index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void onClick(DialogInterface dialog, int positon) {
            String ciphertype = cipherTypes[positon];
            cipher.setText(ciphertype);
            setIndex(positon);
            dialog.dismiss();
        }
    }

    /**
     * 更新完成按钮
     */
    private void updateDoneBtn(boolean ssid_right, boolean pwd_right) {
        if (ssid_right && pwd_right) {
            this.done.setEnabled(true);
            this.done.setBackgroundResource(R.drawable.dialog_two_button_selector);
        } else {
            this.done.setEnabled(false);
            this.done.setBackgroundResource(R.drawable.dialog_two_button_gray);
        }
    }

}
