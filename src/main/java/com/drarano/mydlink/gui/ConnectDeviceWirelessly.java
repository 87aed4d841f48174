/*
 * Runs the step of camera setup where the user chooses to move the current DCP device onto the
 * phone's Wi-Fi network or keep it wired. onCreate attaches the current DCP device, builds every
 * dialog, wires the views and registers a connectivity receiver. The Next button checks that the
 * phone is on Wi-Fi, then takes one of three paths: a wireless setup (search for the phone's SSID,
 * send the setup command, maybe restart the device network, ask to unplug the cable), a wired
 * setup (ask to plug the cable in), or a jump straight to the account step. Both setup paths end
 * in an internet check that leads to the join dialog or EnableMydlinkActivity. Closing the
 * progress dialog also stops DCP, so every failure or cancel ends the discovery session.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CommonDialogUtils;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.dialog.LoadingProgressDialog;
import com.drarano.mydlink.util.DebugToast;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.entity.WirelessInfo;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.NetWorkReceiver;
import com.drarano.mydlinkbase.util.PhoneStateUtil;

/**
 * Implements the receiver's listener so that connectivity broadcasts reach handleWifiConnected
 * while this screen is alive.
 */
public class ConnectDeviceWirelessly extends Activity implements NetWorkReceiver.ILocalConnectionListener{

    private CheckBox mWirelessCheckBox;
    private LinearLayout mWirelessPasswordLayout;
    private TextView txtInternetConnectionHint;
    private Button mNextButton;
    /**
     * Built from the DCP device in initAdvanceDevice; its jsonFeatures decide in initView whether
     * the wireless option can be picked.
     */
    private AdvancedDevice camera;

    private EditText mPassword;
    /**
     * SSID the phone is joined to; it is the network the device is told to search for, and
     * handleWifiConnected refreshes it.
     */
    private String currentSsid;
    private TextView mWirelessSSID;
    private CustomOneDialog failConnectWirelessDialog;
    private CustomOneDialog failConnectDeviceDialog;
    private CustomOneDialog drawLineDialog;
    private CustomOneDialog putInLineDialog;
    private CustomOneDialog noInternetForLocalDialog;
    private CustomTwoDialog joinDialog;
    private NetWorkReceiver myReceiver;
    private DCPDevice mDcpDevice;
    private CustomTwoDialog airModeDialog;
    private CustomOneDialog failConnectMydlinkDialog;
    /**
     * Set only in onWirelessFind, carrying the password typed at that moment;
     * setDeviceNetworkWireless builds its command from it.
     */
    private WirelessInfo mWirelessInfo;
    /**
     * Becomes true on the first toggle of the wireless box in either direction and is never reset,
     * so an unchecked box goes through the cable prompt only if the user toggled it at some point.
     */
    private boolean isWireStateChange;
    private LinearLayout connectDeviceWirelesslyCheckLayout;
    /**
     * Looked up from the same view id as mWirelessCheckBox, so both fields refer to one checkbox.
     */
    private CheckBox wirelesslyCheck;
    private TextView wirelesslyCheckText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_device_wirelessly);
        // initAdvanceDevice must run before initView, which reads camera.jsonFeatures, and views
        // must exist before initListener attaches to them and before the receiver can call back
        // into mWirelessSSID.
        initAdvanceDevice();
        initDialogs();
        initView();
        initListener();
        setViewOrientation();
        registerNetWorkChangeReceiver();
    }

    private void initAdvanceDevice() {
        // The device is attached to the controller, and the derived camera gets the DCP device's
        // password set on it.
        mDcpDevice = DCPController.getInstance().getCurrentDCPDevice();
        DCPController.getInstance().attach(mDcpDevice);
        camera = mDcpDevice.dcpDeviceToAdvancedDevice();
        camera.setDevicePassword(mDcpDevice.getPassword());
    }
    private void initView() {
        mWirelessCheckBox = (CheckBox) findViewById(R.id.connect_device_wirelessly_check);
        mWirelessPasswordLayout = (LinearLayout) findViewById(R.id.wireless_password_layout);
        connectDeviceWirelesslyCheckLayout = (LinearLayout) findViewById(R.id.connect_device_wirelessly_check_layout);
        mNextButton = (Button) findViewById(R.id.connect_wirelessly_next);
        mWirelessSSID = (TextView) findViewById(R.id.wireless_name);
        wirelesslyCheckText = (TextView) findViewById(R.id.connect_device_wirelessly_check_text);
        txtInternetConnectionHint = (TextView) findViewById(R.id.txt_internet_connection_hint);
        mPassword = (EditText) findViewById(R.id.wireless_password);
        wirelesslyCheck = (CheckBox) findViewById(R.id.connect_device_wirelessly_check);
        // The password row stays hidden until the wireless box is checked.
        mWirelessPasswordLayout.setVisibility(View.GONE);

        // Without Wi-Fi support the row is made unclickable, its text greyed and the checkbox
        // disabled, so the user cannot check it and the hint explains why.
        if(!camera.jsonFeatures.supportWifi){
        	connectDeviceWirelesslyCheckLayout.setClickable(false);
        	int color = getResources().getColor(R.color.lightgray);
        	wirelesslyCheckText.setTextColor(color);
        	wirelesslyCheck.setEnabled(false);
        	txtInternetConnectionHint.setText(R.string.device_wireless_unsupport);
        } 

        currentSsid = DlinkUtils.getCurrentConnectionSSID();
        mWirelessSSID.setText(currentSsid);
    }
    private void setViewOrientation() {
        // Tablets are locked to landscape and phones to portrait.
        if(DeviceInfo.isTablet(this)){
            ConnectDeviceWirelessly.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
        }
        else{
            ConnectDeviceWirelessly.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        }
    }
    private void registerNetWorkChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        // Listens for the connectivity-change broadcast with a high filter priority; the listener
        // is set right after registration so callbacks reach handleWifiConnected.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.setPriority(1000);
        myReceiver = new NetWorkReceiver();
        registerReceiver(myReceiver, filter);
        myReceiver.setiConnectionListener(this);
    }

    private void startWireNetworkSetup(){
        // The wired path does no device work here; the plug-in dialog's Done button starts the
        // progress dialog and the internet check.
        showDialogs(putInLineDialog);
    }
    private void startWirelessNetworkSetup(){
        // The progress dialog opens before the search and stays up through the later device calls;
        // cancelling it stops DCP.
        showProgressDialog();
        DCPController.getInstance().searchWirelessNetwork(currentSsid, new DCPController.OnSearchWirelessListener(){

            @Override
            public void onWirelessFind(WirelessInfo wirelessInfo) {
                DebugToast.showToast(ConnectDeviceWirelessly.this, getResources().getString(R.string.find_wireless_network), false);
                // The password is read from the field when the network is found, not when Next was
                // tapped, and stored with the found network info.
                wirelessInfo.setPassword(mPassword.getText().toString());
                mWirelessInfo = wirelessInfo;
                setDeviceNetworkWireless();
                
            }

            @Override
            public void onSearchWirelessTimeout() {
                dismissProgressDialog();
                DebugToast.showToast(ConnectDeviceWirelessly.this, getResources().getString(R.string.not_find_wireless_network), false);
            }

        });
    }
    private void setDeviceNetworkWireless(){
        // Sends the device the setup command built from mWirelessInfo; a timeout shows the device
        // failure dialog and stops DCP.
        DCPController.getInstance().setNetworkInfo(mWirelessInfo.getWirelessSetupCommand()
                , new DCPController.OnNetworkListener(){

                    @Override
                    public void onNetworkTimeout() {
                        showFailToConnectCameraAndStopDCP();
                    }

                    @Override
                    public void onFinish() {
                        // The rest of the chain runs only if the wireless box is still checked
                        // when the command finishes.
                        if (mWirelessCheckBox.isChecked()) {
                            // connection mode 1: device is currently wired
                            if(mDcpDevice.getConnectionMode() == 1
                                    && camera.get_camera_type() == CameraType.NIPCA){
                                dismissProgressDialog();
                                showDialogs(drawLineDialog);
                            }else{
                                restartNetwork();
                            }
                        }
                    }

        });
    }
    private void restartNetwork() {
        // Timeout and failure both end in the same device failure dialog; success closes the
        // progress dialog and, if the box is still checked, asks the user to unplug the cable.
        DCPController.getInstance().restartServer( false, true, new DCPController.OnRestartServerListener(){

            @Override
            public void onRestartServerTimeout() {
                showFailToConnectCameraAndStopDCP();
                
            }

            @Override
            public void onRestartServerFail() {
                showFailToConnectCameraAndStopDCP();
                
            }

            @Override
            public void onRestartServerSuccess() {
                dismissProgressDialog();
                if (mWirelessCheckBox.isChecked()) {
                    showDialogs(drawLineDialog);
                }
                
            }
        });
    }
    /**
     * Runs after the user confirms a cable dialog. On timeout the dialog shown depends on the box:
     * checked gives the wireless failure, unchecked the mydlink failure. On success an existing
     * account in state 49154 gets the join dialog, the same test the Next button uses, and
     * otherwise EnableMydlinkActivity opens.
     */
    private void checkInternetConnection(){
        DCPController.getInstance().checkInternetConnection(new DCPController.OnCheckInternetConnectionListener(){

            @Override
            public void onConnectionTimeout() {
                dismissProgressDialog();
                if(mWirelessCheckBox.isChecked()){
                    showDialogs(failConnectWirelessDialog);
                }else{
                    showDialogs(failConnectMydlinkDialog);
                }
            }

            @Override
            public void onConnectionSuccess() {
                dismissProgressDialog();
                if (DlinkUtils.isCurrentAccountExisted()
                        && Users.getCurrentUser().getState() == 49154) {
                    showDialogs(joinDialog);
                } else {
                    goToEnableMydlinkActivity(); 
                }
                
            }
            
        });
    }

    private void goToEnableMydlinkActivity() {
        Intent intent = new Intent();
        intent.setClass(ConnectDeviceWirelessly.this, EnableMydlinkActivity.class);
        startActivity(intent);
    }
    /**
     * Because dismissProgressDialog also stops DCP, every device-side failure ends the DCP session
     * before the dialog appears.
     */
    private void showFailToConnectCameraAndStopDCP() {
        dismissProgressDialog();
        showDialogs(failConnectDeviceDialog);  
    }

    private void initListener() {
        mWirelessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Set on every toggle, including unchecking, which is what sends a later unchecked
                // Next through the cable prompt.
                isWireStateChange=true;
                if (isChecked) {
                	// Checked: the hint hides, the password row shows and the button reads as the
                	// Wi-Fi setup step.
                	txtInternetConnectionHint.setVisibility(View.GONE);
                    mWirelessPasswordLayout.setVisibility(View.VISIBLE);
                    mNextButton.setText(getResources().getString(R.string.wifi_setup_next));
                }else{
                	// Unchecked: the hint returns, the button becomes Skip and is re-enabled, and
                	// the typed password is cleared so it is not reused.
                	txtInternetConnectionHint.setVisibility(View.VISIBLE);     	
                    mWirelessPasswordLayout.setVisibility(View.GONE);
                    mNextButton.setText(getResources().getString(R.string.skip));
                    setNextBtnEnable(true);
                    mPassword.setText("");
                }
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // isNetworkAvailableForLocal shows its own dialog when the phone is not on Wi-Fi,
                // so a false result simply ends the click.
                if (isNetworkAvailableForLocal()) {
                    if (!mWirelessCheckBox.isChecked()) {
                        // With the box unchecked and never toggled, the user is skipping setup and
                        // goes straight to the account step.
                        if(isWireStateChange){
                        	startWireNetworkSetup();
                        }else{
                            if (DlinkUtils.isCurrentAccountExisted()
                                    && Users.getCurrentUser().getState() == 49154) {
                                showDialogs(joinDialog);
                            } else {
                                goToEnableMydlinkActivity(); 
                            }
                        }
                    }else{
                        startWirelessNetworkSetup();
                    }
                }
            }
            
        });

        mPassword.addTextChangedListener(new TextWatcher(){

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // While the box is checked, an empty text only logs and leaves the button state
                // unchanged; any other text, or an unchecked box, enables the button.
                if(mWirelessCheckBox.isChecked()){
                    if ("".equals(s.toString()) && s.toString().length() == 0) {          
                        Loger.i("ConnectDeviceWirelessly", s.toString() + s.length());  
                    }else {  
                        setNextBtnEnable(true);
                    }
                }else{
                    setNextBtnEnable(true);
                }


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // Same rule as onTextChanged, applied to the text as it was before the edit.
                if(mWirelessCheckBox.isChecked()){
                    if ("".equals(s) && s.toString().length() == 0) {          
                        Loger.i("ConnectDeviceWirelessly", s.toString() + s.length());  
                    }else{  
                        setNextBtnEnable(true);
                    }
                }else {
                    setNextBtnEnable(true);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {


            } 

        });
    }
    /**
     * An enabled button gets the selector drawable back, since the disabled state replaces it with
     * a flat gray colour.
     */
    private void setNextBtnEnable(boolean enable) {
        mNextButton.setEnabled(enable);
        if (enable) {
            mNextButton.setBackgroundResource(R.drawable.bottom_button_selector);
        } else {
            mNextButton.setBackgroundColor(getResources().getColor(R.color.main_tab_gray));
        }
    }
    /**
     * Returns true only when the phone is on Wi-Fi. Otherwise it shows a dialog and returns false;
     * for example on mobile data with airplane mode off it shows noInternetForLocalDialog, and
     * with airplane mode on it shows airModeDialog.
     */
    private boolean isNetworkAvailableForLocal() {
        boolean result = true;
        if (!PhoneStateUtil.isWifi(this)) {
            if (PhoneStateUtil.isAirplaneModeOn(this)) {
                showDialogs(airModeDialog);
            } else {
                showDialogs(noInternetForLocalDialog);
            }
            result= false;
        }
        return result;
    }

    /**
     * Every dialog is built once in onCreate and reused, because the async callbacks and click
     * handlers refer to these fields.
     */
    private void initDialogs() {
        initFailToConnectDevice();
        initDrawLineDialog();
        initPutInLineDialog();
        initNoInternetDialog();
        initAirModeDialog();
        initJoinCameraToAccountDialog();
        initFailToConnectMydlink();
        initFailToConnectWireless();
    }

    /**
     * Device callbacks can arrive after the activity starts finishing, so showing is skipped then.
     */
    private void showDialogs(Dialog dialog) {
        if(!isFinishing()){
            dialog.show();
        }
    }

    private void initFailToConnectDevice() {
        failConnectDeviceDialog = CommonDialogUtils.createFailToConnectDevice(this);
    }

    private void initFailToConnectMydlink() {
        failConnectMydlinkDialog = CommonDialogUtils.createFailToConnectMydlink(this);
    }
    private void initFailToConnectWireless() {
        failConnectWirelessDialog = CommonDialogUtils.createFailToConnectWireless(this);
    }
    
    private void initDrawLineDialog() {
        drawLineDialog = new CustomOneDialog(this);
        drawLineDialog.setMessage(R.string.alert, R.string.unplug_the_Ethernet_cable_content);
        // Done closes the prompt, shows a loading dialog with the network-restart message and then
        // runs the internet check.
        drawLineDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawLineDialog.dismiss();
                LoadingProgressDialog.showLoadingProgress(ConnectDeviceWirelessly.this,
                        getResources().getString(R.string.network_restart), false);
                checkInternetConnection();
            }
        });
    }
    
    private void initPutInLineDialog() {
        putInLineDialog = new CustomOneDialog(this);
        putInLineDialog.setMessage(R.string.alert, R.string.put_in_the_Ethernet_cable_content);
        putInLineDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                putInLineDialog.dismiss();
                // Unlike the unplug prompt, this opens the cancellable progress dialog, whose
                // cancel stops DCP.
                showProgressDialog();
                checkInternetConnection();
            }
        });
    }
    
    private void initNoInternetDialog() {
        noInternetForLocalDialog = CommonDialogUtils.createNoInternetForLocalDialog(this);
    }
    
    private void initAirModeDialog() {
        airModeDialog = CommonDialogUtils.createAirModeDialog(this);
    }
    
    private void initJoinCameraToAccountDialog() {
        joinDialog = new CustomTwoDialog(this);
        joinDialog.setMessage(getResources()
                .getString(R.string.join_device_to_account_title),
                getResources().getString(R.string.join_device_to_account_content));
        joinDialog.setButtonText(R.string.No, R.string.Yes);
        // No: the device is not bound to the account; the user goes to EnableMydlinkActivity and
        // this screen finishes.
        joinDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinDialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(ConnectDeviceWirelessly.this, EnableMydlinkActivity.class);
                startActivity(intent);
                finish();
            }
        });
        joinDialog.getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinDialog.dismiss();
                // Yes: the saved account and the password, passed through DlinkUtils.showString,
                // are read from the private "dlink" preferences and handed with bindDevice to the
                // main activity for the device type; this screen then finishes.
                SharedPreferences sp = getSharedPreferences("dlink", 0);
                String account = sp.getString("account", "");
                String password =DlinkUtils.showString(sp.getString("password", "")) ;

                Intent intent = new Intent();
                if(DeviceInfo.isTablet(ConnectDeviceWirelessly.this)){
                    intent.setClass(ConnectDeviceWirelessly.this, MainActivityForPad.class);
                }else{
                    intent.setClass(ConnectDeviceWirelessly.this, MainActivityForPhone.class);
                }
                intent.putExtra("bindDevice", true);
                intent.putExtra("account", account);
                intent.putExtra("password", password);
                startActivity(intent);
                finish();

            }
        });
    }
    private void showProgressDialog() {
        if (!isFinishing()) {
            // A user cancel goes through dismissProgressDialog, so cancelling also stops DCP.
            LoadingProgressDialog.showLoadingProgress(this, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissProgressDialog();
                }
            });
        }
    }
    
    /**
     * Closing the loading dialog always stops DCP as well, unless the activity is finishing, in
     * which case neither happens.
     */
    private void dismissProgressDialog() {
        if (!isFinishing()) {
            LoadingProgressDialog.dismissDialog();
            DCPController.getInstance().stopDCP();
        }
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The receiver is registered in onCreate; the null check covers a receiver that was never
        // created.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
    }
    @Override
    public void handleWifiConnected(boolean isConnected) {
        if(isConnected){
            String ssid=DlinkUtils.getCurrentConnectionSSID();
            // The label changes only when both the new SSID and the stored one are non-null, so a
            // null SSID from onCreate is never replaced here.
            if (ssid!=null && currentSsid!=null) {
                currentSsid = DlinkUtils.getCurrentConnectionSSID();
                mWirelessSSID.setText(currentSsid);
            }
        }else{
            // Losing Wi-Fi during a running operation closes the loading dialog, which stops DCP,
            // and reruns the network check only to show the airplane-mode or no-Wi-Fi dialog.
            if(LoadingProgressDialog.isDialogShowing()){
                dismissProgressDialog();
                isNetworkAvailableForLocal();
            }
            
            
        }        
    }
}
