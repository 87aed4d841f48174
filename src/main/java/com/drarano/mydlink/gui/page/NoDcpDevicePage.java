/*
 * Shows a placeholder layout whose add button leads to device selection only while the phone is on
 * Wi-Fi. When it is not, the button shows one of two prebuilt dialogs, one for airplane mode and
 * one for having no local connection, and does not navigate. The page also implements a
 * connection-listener callback that recolours the no-Wi-Fi text when the Wi-Fi state changes.
 */
package com.drarano.mydlink.gui.page;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CommonDialogUtils;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.UiHelper;
import com.drarano.mydlinkbase.util.NetWorkReceiver;
import com.drarano.mydlinkbase.util.PhoneStateUtil;

public class NoDcpDevicePage extends PageView implements NetWorkReceiver.ILocalConnectionListener {
    private Button mAddButton;
    private TextView mNoWifiText;

    private NetWorkReceiver myReceiver;

    /**
     * Both dialogs are built once in initDialogs and reused on each click.
     */
    private CustomOneDialog noInternetForLocalDialog;
    private CustomTwoDialog airModeDialog;
    public NoDcpDevicePage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Dialogs are created before the view so they exist before the add button can be clicked.
        initDialogs();
        initView(context);
    }

    public NoDcpDevicePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDialogs();
        initView(context);
    }

    public NoDcpDevicePage(Context context) {
        super(context);
        initDialogs();
        initView(context);
    }

    private void initView(final Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.no_dcpdevice_page, null);
        LinearLayout.LayoutParams pp;
        pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        addView(view, pp);

        mNoWifiText = (TextView) view.findViewById(R.id.no_wifi_connect_text);
        mAddButton = (Button) view.findViewById(R.id.add_camera_btn);

        if (myReceiver != null) {
            myReceiver.setiConnectionListener(this);
        }

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewTemp) {
                // Navigates only when the check passes; a failed check has already shown a dialog.
                if (isNetworkAvailableForLocal()) {
                    UiHelper.goSelectDevice(context);
                }
            }
        });

    }

    private void initDialogs() {
        noInternetForLocalDialog = CommonDialogUtils.createNoInternetForLocalDialog(getContext());
        airModeDialog = CommonDialogUtils.createAirModeDialog(getContext());
    }

    private void showDialogs(Dialog dialog) {
        // Shows the dialog only while the activity is not finishing and the page is alive, because
        // showing a dialog over a finishing activity can fail.
        if (!isActivityFinishing() && isAlive()) {
            dialog.show();
        }
    }

    /**
     * Only Wi-Fi counts as available. With no Wi-Fi, airplane mode on picks airModeDialog, any
     * other state picks noInternetForLocalDialog, and both cases return false.
     */
    private boolean isNetworkAvailableForLocal() {
        boolean networkAvailable = true;
        if(!PhoneStateUtil.isWifi(getContext())){
            if(PhoneStateUtil.isAirplaneModeOn(getContext())){
                showDialogs(airModeDialog);
            }else{
                showDialogs(noInternetForLocalDialog);
            }
            networkAvailable = false;
        }
        return networkAvailable;
    }

    @Override
    public void handleWifiConnected(boolean isConnected) {
        try {
            if (isConnected) {
                mNoWifiText.setTextColor(this.getResources().getColor(R.color.black));
            } else {
                mNoWifiText.setTextColor(this.getResources().getColor(R.color.main_tab_blue));
            }
        } catch (Exception e) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
